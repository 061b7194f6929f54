/*
 * Edits the business name and phone number, either on the server or on the device. When a user is
 * logged in, the values go to settings.php and the reply comes back to processResponse. Otherwise
 * they are stored with Util.saveSetting, and processResponse is called directly with "Updated" so
 * both paths show the same confirmation. For a signed-out user the stored values are loaded into
 * the fields when the screen opens.
 */
package com.ralnovex.paynet.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ralnovex.paynet.BaseActivity;
import com.ralnovex.paynet.PaynetHttpListener;
import com.ralnovex.paynet.R;
import com.ralnovex.paynet.util.Util;

import java.util.HashMap;

public class BusinessInfoActivity extends BaseActivity implements PaynetHttpListener {
	
	EditText businessNameText = null;
	EditText phoneNumberText = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.business_info);
		setTitle(R.string.title_business_info);
		Button submitButton = (Button)findViewById(R.id.business_info_submit);
		submitButton.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {
				// When preventOfflineModification returns true, the click does nothing further
				// here.
				if (!preventOfflineModification()) {
					//validate
					if (businessNameText.getText().length() == 0) {
						showAlert("Please enter your Business Name");
					} else if (phoneNumberText.getText().length() == 0) {
						showAlert("Please enter your Phone #");
					} else {
						if (getPaynetApplication().isLoggedIn()) {
		    				HashMap<String, Object> h = new HashMap<String, Object>();
		    				h.put("u", getPaynetApplication().getLoggedInUsername());
		    				h.put("b", businessNameText.getText().toString());
		    				h.put("p", phoneNumberText.getText().toString());
						
		    				Util.invokeHttp(getPaynetApplication(), "settings.php", h, BusinessInfoActivity.this);
						} else {
							Util.saveSetting(getPaynetApplication(),
									"businessName", businessNameText.getText().toString());
							Util.saveSetting(getPaynetApplication(),
									"phoneNumber", phoneNumberText.getText().toString());
							processResponse("Updated");
						}
					}
				}
			}

		});
		
		businessNameText = (EditText) findViewById(R.id.business_info_name);
		phoneNumberText = (EditText) findViewById(R.id.business_info_phone);
		
		// Stored values are prefilled only when signed out, which matches the branch above that
		// saves them locally.
		if (!getPaynetApplication().isLoggedIn()) {
			businessNameText.setText(Util.getSetting(getPaynetApplication(), "businessName"));
			phoneNumberText.setText(Util.getSetting(getPaynetApplication(), "phoneNumber"));
		}
	}

	public void processFailure(String message) {}

	public void processResponse(String message) {
		// These are substring checks, not equality: a reply containing both words counts as
		// success, and one containing neither shows no alert.
		if (message.indexOf("Updated") >= 0) {
			showAlert("Your information has been saved.");
		} else if (message.indexOf("Error") >= 0) {
			showAlert("Your Information could not be updated.");
		}
	}
}
