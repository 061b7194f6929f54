/*
 * Stand-in for the IDTech Bluetooth card reader SDK (com.idtech.bluetooth), which cannot be had
 * here: only the members this app calls. It talks to the bonded reader over an RFCOMM socket.
 */
package com.idtech.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

/** The connection to one bonded reader. */
public class IDTechOpenHelper {
	/** Data read from the reader: one swipe. */
	public static final int FUNC_SWIPE = 0;
	public static final int ERROR_CONNECT = 1;

	private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final BluetoothDevice device;
	private volatile BluetoothSocket socket = null;

	public IDTechOpenHelper(BluetoothDevice device) {
		this.device = device;
	}

	/**
	 * Connects on its own thread and reports to the listener: connecting, then connected or the
	 * error, then each swipe's bytes as they are read, then disconnected.
	 */
	public void open(final OnReceiveListener listener) {
		new Thread() {
			public void run() {
				listener.onConnecting();
				InputStream in;
				try {
					socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
					socket.connect();
					in = socket.getInputStream();
				} catch (IOException ex) {
					socket = null;
					listener.onConnectedError(ERROR_CONNECT, ex.getMessage());
					return;
				}
				listener.onConnected();
				byte[] buffer = new byte[1024];
				try {
					int read;
					while ((read = in.read(buffer)) > 0) {
						listener.onReceivedData(FUNC_SWIPE, Arrays.copyOf(buffer, read));
					}
				} catch (IOException ex) {
					// the reader went away
				}
				close();
				listener.onDisconnected();
			}
		}.start();
	}

	public boolean isAvailable() {
		return socket != null;
	}

	public void close() {
		BluetoothSocket s = socket;
		socket = null;
		if (s != null) {
			try {
				s.close();
			} catch (IOException ex) {
				// already closed
			}
		}
	}
}
