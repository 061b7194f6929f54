package com.ralnovex.paynet.ui;

import android.app.Activity;

/**
 * Implementers supply their host Activity and receive onComplete.
 */
public abstract interface PaynetBluetoothListener {
	public abstract void onComplete();
	public abstract Activity getActivity();
}
