/*
 * Handles the server's reply after login. On a "success" status it applies the sync data, saves
 * last_sync_time, reopens ProcessCardActivity from the root and finishes the current screen. On
 * any other status, or when the reply can't be parsed, it shows an alert and logs off once the
 * alert is dismissed. A transport failure logs off at once.
 */
package com.ralnovex.paynet.util;

import android.content.DialogInterface;

import com.ralnovex.paynet.BaseActivity;
import com.ralnovex.paynet.PaynetApplication;
import com.ralnovex.paynet.PaynetHttpListener;
import com.ralnovex.paynet.activity.ProcessCardActivity;

import org.json.JSONObject;
import org.json.JSONTokener;

public class PostLoginHandler implements PaynetHttpListener
{
	PaynetApplication application;
	BaseActivity activity;
	public PostLoginHandler(PaynetApplication application, BaseActivity activity) {
		this.application = application;
		this.activity = activity;
	}

	public BaseActivity getActivity() {
		
		return activity;
	}

	public void processResponse(String response) {
		try
		{
			
			JSONTokener json = new JSONTokener(response);
			// A reply that is not a JSON object fails this cast and ends up in the catch below.
			JSONObject object = (JSONObject) json.nextValue();
			if(StringUtils.equals(object.getString("status"), "success"))
			{

			    // handleSyncData applies the synced data and returns the time that is stored as
			    // last_sync_time.
			    String syncTime = application.handleSyncData(object);
				Util.saveSetting(application, "last_sync_time", syncTime);
				// ProcessCardActivity is reopened from the root before this screen finishes.
				activity.reloadActivityFromRoot(ProcessCardActivity.class);
				
				activity.finish();
			}
			else
			{
				String error = object.getString("error");
				if(error == null)
					error = "An unknown error occurred";
				// Logoff and finish run only after the user dismisses the alert.
				activity.showAlert(error,  new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						application.logoff(activity);
						activity.finish();
					}
				});
			}
			
		}catch(Exception ex)
		{
			ex.printStackTrace();
				activity.showAlert(ex.getMessage(), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						application.logoff(activity);
						activity.finish();
					}
				});
		}
	}

		public void processFailure(String error) {
			application.logoff(activity);
			activity.finish();
		}
}
