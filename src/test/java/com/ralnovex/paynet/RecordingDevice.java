/*
 * Robolectric shadow of BluetoothDevice that lets the real socket be created and adds it to a
 * static list, which a test reads to act as the device on each connection. bond() empties that
 * list and makes the default adapter, switched on, report one bonded device with the given name.
 */
package com.ralnovex.paynet;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Robolectric's Bluetooth device, remembering the sockets the app opens to it so that a test can
 * play the device's side of each.
 */
@Implements(BluetoothDevice.class)
public class RecordingDevice extends ShadowBluetoothDevice {
	/**
	 * Static so tests can read it without the shadow, and synchronized because sockets may be
	 * opened off the test thread. It outlives each test until bond() clears it.
	 */
	static final List<BluetoothSocket> sockets = Collections.synchronizedList(new ArrayList<BluetoothSocket>());

	@Implementation
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		BluetoothSocket socket = super.createRfcommSocketToServiceRecord(uuid);
		sockets.add(socket);
		return socket;
	}

	/** Bonds one device of that name to the phone's adapter, which is on. */
	static BluetoothDevice bond(String name) {
		sockets.clear();
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(device).setName(name);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		return device;
	}
}
