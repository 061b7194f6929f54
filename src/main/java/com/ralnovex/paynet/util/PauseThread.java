/*
 * Holds a progress dialog up for about three seconds on a background thread. Then, on the UI
 * thread of the listener's activity, it dismisses the dialog and calls onStatusComplete(null).
 */
package com.ralnovex.paynet.util;

import android.app.ProgressDialog;

import com.ralnovex.paynet.ui.StatusListener;

public class PauseThread extends Thread implements Runnable {

	ProgressDialog pb = null;
	StatusListener listener = null;
	


	public PauseThread(ProgressDialog pb, StatusListener listener)
	{
		this.pb = pb;
		this.listener = listener;
		
		
	}
	
	public void run()
	{
		try
		{
		// An interruption or any other exception cuts the wait short, but the completion step
		// still runs.
		Thread.sleep(3000);
		}catch(Exception e){}
		listener.getActivity().runOnUiThread(new SuccessRunnable(listener));
	}

	private class SuccessRunnable implements Runnable {

		private StatusListener listener;

		public SuccessRunnable(StatusListener listener) {
			this.listener = listener;
		}

		public void run() {

			pb.dismiss();
			listener.onStatusComplete(null);
		}
	}


}
