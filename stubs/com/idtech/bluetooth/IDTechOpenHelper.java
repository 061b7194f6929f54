/*
 * Stand-in for the IDTech Bluetooth card reader SDK (com.idtech.bluetooth), which cannot be had
 * here: only the members this app calls. It talks to the bonded reader over an RFCOMM socket.
 */
package com.idtech.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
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
	 * Connects on its own thread and reports to the listener, on the main thread: connecting, then
	 * connected or the error, then each swipe's bytes as they are read, then disconnected.
	 */
	public void open(OnReceiveListener receiver) {
		final OnReceiveListener listener = onMainThread(receiver);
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

	/** A listener that passes each call on to the given one on the main thread. */
	private static OnReceiveListener onMainThread(final OnReceiveListener to) {
		final Handler main = new Handler(Looper.getMainLooper());
		return (OnReceiveListener) Proxy.newProxyInstance(OnReceiveListener.class.getClassLoader(),
				new Class<?>[] { OnReceiveListener.class }, new InvocationHandler() {
					public Object invoke(Object proxy, final Method method, final Object[] args) {
						main.post(new Runnable() {
							public void run() {
								try {
									method.invoke(to, args);
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						});
						return null;
					}
				});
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
