/*
 * Receives callbacks from an ID TECH Bluetooth card reader connection and routes them into the
 * app. A successful connection registers this handler with the application and shows an alert on
 * the current screen. Swipe data is converted with CCSwipe.convertRawToBB and passed on only when
 * the current screen is a TransactionEditActivity. The other status callbacks only log.
 */
package com.ralnovex.paynet.util;

import android.util.Log;

import com.idtech.bluetooth.IDTechOpenHelper;
import com.idtech.bluetooth.OnReceiveListener;
import com.ralnovex.paynet.BaseActivity;
import com.ralnovex.paynet.CCDeviceException;
import com.ralnovex.paynet.CCSwipe;
import com.ralnovex.paynet.PaynetApplication;
import com.ralnovex.paynet.R;
import com.ralnovex.paynet.TransactionEditActivity;

import java.io.IOException;

public class IDTechBTDeviceHandler implements  OnReceiveListener {

	IDTechOpenHelper conn = null;
	PaynetApplication app = null;
	
	public IDTechBTDeviceHandler(IDTechOpenHelper conn, PaynetApplication app) throws IOException {
		
		this.conn = conn;
		this.app = app;
	}

	public boolean isConnected()
	{
		// Returns false once close() has run, because close() clears conn.
		return conn != null && conn.isAvailable();
	}

	public void close() {
		if(conn != null)
		{

			conn.close();
			// Clearing conn makes a second close() do nothing and makes isConnected() report
			// false.
			conn = null;
		}
	}
	
	
	
	public void skipToEnd() {
		
		
	}

	public CCSwipe readTracks() throws CCDeviceException {
		
		
		return null;
	}
	public void onConnected() {
		// Registration happens on the calling thread; only the alert is posted to the UI thread.
		app.setIDTechBTDeviceHandler(this);
		final BaseActivity act = app.getCurrentActivity();
		act.runOnUiThread(new Runnable( ) {
			public void run() {
				act.showAlert(R.string.swiper_found);
				
			}
			
		});
	}
	public void onConnectedError(int errorCode, String errorMessage) {
		
		
		Log.i("Paynet", "idtechbt connected error ::: "+ errorMessage);
	}
	public void onConnecting() {
		
		Log.i("Paynet", "idtechbt connecting");
	}
	public void onDisconnected() {
		Log.i("Paynet", "idtechbt disconnected");
		
	}
	public void onReceivedData(int funcType, byte[] reviewDatas) {
		Log.i("Paynet", "Received swipe");
		
		// The raw bytes are decoded with the platform default charset and converted on the
		// callback thread; only the CCSwipe parsing and the field update go to the UI thread.
		final String ret = CCSwipe.convertRawToBB(new String(reviewDatas));
		BaseActivity act = app.getCurrentActivity();
		// A swipe that arrives while any other screen is current is logged and then dropped.
		if(act instanceof TransactionEditActivity)
		{
			final TransactionEditActivity tea = (TransactionEditActivity)act;
			// Like onConnected, this may be called on the reader's thread, so the fields are filled
			// on the UI thread.
			tea.runOnUiThread(new Runnable() {
				public void run() {
					try
					{
						tea.updateSwipeInfo(new CCSwipe(ret));
					}catch(Exception ex)
					{
						// Parse failures are logged and shown, and the card fields stay as they were.
						Log.i("Paynet", "Swipe exception : "+ex.getMessage());
						tea.showAlert(ex.getMessage());
					}
				}
			});
		}
		
		
	}
	public void onReceivedFailed(int funcType) {
		
	}
	public void onReceivedSuccess(int funcType) {
		
	}
}
