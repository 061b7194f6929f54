/*
 * Activates an account from a 5-digit SecurePay ID and a 6-digit mobile PIN. The click handler
 * checks both lengths, then posts the values to activate.php through Util.invokeHttp with this
 * activity as the listener. The server's reply comes back in processResponse, which shows it in an
 * alert.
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

public class ActivateAccountActivity extends BaseActivity implements PaynetHttpListener {

	EditText securePayIdText = null;
	EditText mobilePinIdText = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activate_account);
		setTitle(R.string.title_activate_account);
		
		Button submitButton = (Button)findViewById(R.id.act_acc_submitbtn);
		// The handler reads the text fields assigned further down in onCreate; this works because
		// a click can only arrive after onCreate has returned.
		submitButton.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {
				// Lengths must match exactly, so an ID of 4 or 6 digits is rejected with an alert
				// and nothing is sent.
				if (securePayIdText.getText().length() != 5) {
					showAlert("Please enter 5 digits for your SecurePay ID");
				} else if (mobilePinIdText.getText().length() != 6) {
					showAlert("Please enter 6 digits for your Mobile Pin");
				} else {
					
    				HashMap<String, Object> h = new HashMap<String, Object>();
    				h.put("m", securePayIdText.getText().toString());
    				h.put("p", mobilePinIdText.getText().toString());
    				
    				Util.invokeHttp(getPaynetApplication(), "activate.php", h, ActivateAccountActivity.this);
				}
			}

		});
		
		securePayIdText = (EditText) findViewById(R.id.act_acc_securepay);
		mobilePinIdText = (EditText) findViewById(R.id.act_acc_mobilepin);
	}

	/**
	 * Failed requests are ignored and show no alert.
	 */
	public void processFailure(String message) {}

	public void processResponse(String message) {
		// An Active element takes priority over an Error element; when neither is found, the raw
		// reply text is shown as it is.
		String element = Util.getElementFromXML("Active", message);
		if (element != null) {
			message = element;
			// The server accepted this SecurePay ID; feedback sends it.
			getPaynetApplication().setPreference("securepayId", securePayIdText.getText().toString());
		} else {
			element = Util.getElementFromXML("Error", message);
			if (element != null) {
				message = element;
			}
		}
		showAlert(message);
	}
}
