/*
 * Callback that pairs a completion notice with the Activity it belongs to.
 */
package com.ralnovex.paynet.ui;

import android.app.Activity;

public interface PaynetBluetoothListener {
	public void onComplete();
	public Activity getActivity();
}
