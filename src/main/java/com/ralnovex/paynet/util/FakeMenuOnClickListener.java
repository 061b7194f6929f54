/*
 * Lets any view act as a menu entry: a click passes the stored FakeMenuItem to the activity's
 * onOptionsItemSelected, as a real menu selection would.
 */
package com.ralnovex.paynet.util;

import android.app.Activity;
import android.view.View;

public class FakeMenuOnClickListener implements View.OnClickListener {

	FakeMenuItem item = null;

	Activity activity = null;

	public FakeMenuOnClickListener(Activity activity, FakeMenuItem item) {
		this.item = item;
		this.activity = activity;
	}

	public void onClick(View v) {
		activity.onOptionsItemSelected(item);
	}

}
