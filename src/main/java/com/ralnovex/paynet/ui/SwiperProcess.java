/*
 * Reads one card swipe from whichever reader the application has and hands the result to the edit
 * activity on the UI thread. In run the reader is chosen in order: none connected closes out at
 * once, then the BB handler, then IDTech Bluetooth, else the IMAG reader, which replies later
 * through the UnimagSwipeListener callbacks. Each path calls closeOut when it is done, which sets
 * swipeCompleted and dismisses the progress dialog on the UI thread.
 */
package com.ralnovex.paynet.ui;

import android.app.ProgressDialog;

import com.ralnovex.paynet.CCDeviceException;
import com.ralnovex.paynet.CCDeviceHandler;
import com.ralnovex.paynet.CCSwipe;
import com.ralnovex.paynet.PaynetApplication;
import com.ralnovex.paynet.TransactionEditActivity;
import com.ralnovex.paynet.util.UnimagDeviceHandler;

/**
 * Handle the input from the swipe to populate the credit card info
 * 
 */
public class SwiperProcess extends Thread implements Runnable, UnimagDeviceHandler.UnimagSwipeListener {
	ProgressDialog dialog = null;
	PaynetApplication app = null;
	TransactionEditActivity activity = null;
	boolean swipeCompleted = false;
	String msg = null;
	CCSwipe swipe = null;
	
	public SwiperProcess(PaynetApplication app, ProgressDialog dialog, TransactionEditActivity activity) {
		this.app = app;
		this.dialog = dialog;
		this.activity = activity;		
	}
	
	public boolean isSwipeCompleted() {
		return swipeCompleted;
	}
	
	public void run() {
		if (!this.app.hasSwiperConnected()) {
			closeOut();
		} else if (this.app.getBBDeviceHandler() != null) {
			beginBBSwipe();
		} else if (this.app.getIDTechBTDeviceHandler() != null) {
			beginIDTechBTSwipe();
		} else {
			beginIMAGSwipe();
		}
	}		
	
	public void beginIMAGSwipe() {
		boolean success = this.app.getIMAGDeviceHandler().beginSwipe(this);
		// If the IMAG swipe cannot start, no callback will arrive, so the dialog is closed here.
		if (!success) {
			closeOut();
		}
	}
	
	public void beginIDTechBTSwipe() {
		// No card is read on this path; the dialog is closed and the user is prompted to swipe.
		closeOut();
		this.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.showAlert("Swipe card when ready");		
			}		
		});			
	}
	
	public void beginBBSwipe() {
		try {					
			final CCDeviceHandler bb = this.app.getBBDeviceHandler();
			// Pending device input is skipped before the tracks are read.
			bb.skipToEnd();
			swipe = bb.readTracks();									
			this.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.updateSwipeInfo(swipe);						
				}			
			});			
		} catch (CCDeviceException ex) {
			msg = ex.getMessage();
			if (msg == null) msg = "";
			boolean recoverableError = false;
			// Only these three exact messages count as recoverable and just show an alert; any
			// other message, including a null one turned into empty text, goes to
			// SwiperDisconnectProcess.
			if (msg.equals("Please Swipe again. Card Read Error. Possible Scratched Card.") || 
				msg.equals("Swipe Card timeout.") || 
				msg.equals("Your card is not supported")) {
				recoverableError = true;
			}
			
			if (recoverableError) {
				this.activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						activity.showAlert(msg);								
					}			
				});
			} else {
				this.activity.runOnUiThread(new SwiperDisconnectProcess(msg, app, activity));					
			}
		}				
		
		// Reached after success or a device exception, so the dialog is dismissed on both.
		closeOut();				
	}
	
	public void closeOut() {
		swipeCompleted = true;
		this.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dialog.dismiss();							
			}			
		});		
	}

	@Override
	public void onUnimagDataReceived(CCSwipe swipeData) {
		// Kept in a field so the runnable posted to the UI thread can read it.
		swipe = swipeData;
		this.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.updateSwipeInfo(swipe);						
			}			
		});			
		
		closeOut();
	}

	@Override
	public void onUnimagError(Exception ex) {
		msg = ex.getMessage();
		this.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.showAlert(msg);								
			}			
		});		
		
		closeOut();		
	}
}
