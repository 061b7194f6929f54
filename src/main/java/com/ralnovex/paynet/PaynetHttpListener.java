/*
 * Callback for HTTP calls: reply body, failure message and owning activity.
 */
package com.ralnovex.paynet;

import android.app.Activity;

public interface PaynetHttpListener {
	public void processResponse(String html);
	public void processFailure(String message);
	public Activity getActivity();
}
