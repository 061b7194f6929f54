/*
 * Stand-in for the IDTech Bluetooth card reader SDK (com.idtech.bluetooth), which cannot be had
 * here: only the members this app calls. It talks to the bonded reader over an RFCOMM socket.
 */
package com.idtech.bluetooth;

/** What the reader's connection reports. */
public interface OnReceiveListener {
	void onConnecting();
	void onConnected();
	void onConnectedError(int errorCode, String errorMessage);
	void onReceivedData(int funcType, byte[] reviewDatas);
	void onReceivedSuccess(int funcType);
	void onReceivedFailed(int funcType);
	void onDisconnected();
}
