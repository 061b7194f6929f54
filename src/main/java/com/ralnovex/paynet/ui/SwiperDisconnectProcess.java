/*
 * Runs on the UI thread after a non-recoverable swipe error: if a swiper is connected it cancels
 * the swipe, and if the swiper is then no longer connected it shows the error message in an alert.
 */
package com.ralnovex.paynet.ui;

import android.app.ProgressDialog;

import com.ralnovex.paynet.BaseActivity;
import com.ralnovex.paynet.PaynetApplication;

public class SwiperDisconnectProcess implements Runnable {
	String msg = null;
	ProgressDialog pb = null;
	PaynetApplication app;
	BaseActivity activity;
	
	public SwiperDisconnectProcess(String msg, PaynetApplication app, BaseActivity activity) {
		this.msg = msg;
		this.app = app;
		this.activity = activity;
	}
	
	public void run() {
		if (app.hasSwiperConnected()) {
			app.cancelSwipe();
			if (!app.hasSwiperConnected()) {
				activity.showAlert("Swipe device disconnected (to reconnect, restart the application): " + this.msg);
			}				
		}					
	}
}
