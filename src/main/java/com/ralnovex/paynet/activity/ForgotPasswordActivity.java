/*
 * Asks for a SecurePay ID and a username, sends them to lostpass.php, and shows the server's reply
 * text to the user.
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

public class ForgotPasswordActivity extends BaseActivity implements PaynetHttpListener {
    EditText securePayIdText = null;
    EditText usernameText = null;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.forgot_password);
        setTitle(R.string.title_forgot_password);
        Button submitButton = (Button) findViewById(R.id.forgot_submitbtn);
        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Checked in order: the first empty field raises its alert and stops the request.
                if (securePayIdText.getText().length() == 0) showAlert("Please enter your SecurePay ID");
                else if (usernameText.getText().length() == 0) showAlert("Please enter your Username");
                else {
                    // "m" carries the SecurePay ID and "u" carries the username.
                    HashMap<String,Object> h = new HashMap();
                    h.put("m", securePayIdText.getText().toString());
                    h.put("u", usernameText.getText().toString());
                    Util.invokeHttp(getPaynetApplication(), "lostpass.php", h, ForgotPasswordActivity.this);
                }
            }
        });

        securePayIdText = (EditText) findViewById(R.id.forgot_securepay);
        usernameText = (EditText) findViewById(R.id.forgot_username);
    }

    @Override
    public void processFailure(String errMsg) {

    }

    @Override
    public void processResponse(String response) {
        // A reply containing "mismatched" anywhere, such as "id mismatched", is replaced by "User
        // not found". Any other reply is shown unchanged.
        if (response.indexOf("mismatched") >= 0) response = "User not found";
        showAlert(response);
    }
}
