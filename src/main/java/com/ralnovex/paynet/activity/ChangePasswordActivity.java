/*
 * Changes the password for the username passed in the launching intent. The submit handler checks
 * that all three fields are filled, that the new and confirm entries match, and that the new
 * password differs from the current one. It then posts the user, old and new passwords to
 * change_password.php. The reply arrives in processResponse, which closes the screen only after
 * the success alert is dismissed.
 */
package com.ralnovex.paynet.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ralnovex.paynet.BaseActivity;
import com.ralnovex.paynet.PaynetHttpListener;
import com.ralnovex.paynet.R;
import com.ralnovex.paynet.util.Util;

import java.util.HashMap;

public class ChangePasswordActivity extends BaseActivity implements PaynetHttpListener {

	EditText currentPassText = null;
	EditText newPassText = null;
	EditText confirmPassText = null;
	String username = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_password);
		setTitle(R.string.title_change_password);

		// The launching intent must carry extras with a "username" entry; if there are no extras,
		// getExtras() returns null and this line throws.
		username = getIntent().getExtras().getString("username");

		Button submitButton = (Button)findViewById(R.id.change_password_submitbtn);
		submitButton.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {
				// Checks run only when preventOfflineModification returns false, in the order
				// shown; the first failing check shows its alert and stops.
				if (!preventOfflineModification()) {
					// validate
					if (currentPassText.getText().length() == 0) {
						showAlert("Please enter your Current Password");
					} else if (newPassText.getText().length() == 0) {
						showAlert("Please enter your New Password");
					} else if (confirmPassText.getText().length() == 0) {
						showAlert("Please Confirm your New Password");
					} else if (!newPassText.getText().toString().equals(
							confirmPassText.getText().toString())) {
						showAlert("Your new pasword and confirm password do not match!");
					} else if (newPassText.getText().toString()
							.equals(currentPassText.getText().toString())) {
						showAlert("Your new pasword and old password cannot be the same.");
					} else {

						HashMap<String, Object> h = new HashMap<String, Object>();
						h.put("u", username);
						h.put("o", currentPassText.getText().toString());
						h.put("n", newPassText.getText().toString());

						Util.invokeHttp(getPaynetApplication(),
								"change_password.php", h,
								ChangePasswordActivity.this);

					}

				}
			}

		});
		
		currentPassText = (EditText) findViewById(R.id.change_password_current);
		newPassText = (EditText) findViewById(R.id.change_password_new);
		confirmPassText = (EditText) findViewById(R.id.change_password_confirm);
	}

	/**
	 * Request failures produce no alert here.
	 */
	public void processFailure(String message) {}

	public void processResponse(String message) {
		// Success requires an exact match on the server's text. Any other reply, including
		// differently worded success text, shows "Incorrect Information" and leaves the screen
		// open.
		if (message.equals("Your Password has been updated")) {
			showAlert("Your Password has been changed.",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
		} else {
			showAlert("Incorrect Information");
		}
	}
	
}
