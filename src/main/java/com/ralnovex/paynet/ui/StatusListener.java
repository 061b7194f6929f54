package com.ralnovex.paynet.ui;

import com.ralnovex.paynet.BaseActivity;

/**
 * Callback for a finished status step; the param type is decided by each caller.
 */
public interface StatusListener {
	/**
	 * Get the activity reference
	 * 
	 * @return BaseActivity
	 */
	public BaseActivity getActivity();

	/**
	 * When status is complete, this method gets called
	 * 
	 */
	public void onStatusComplete(Object param);
}
