/*
 * Collects a feedback form, checks that the required fields are filled, and posts the values to
 * the server's feedback.php script through Util.invokeHttp. The text fields are looked up at the
 * end of onCreate, after the submit listener is attached, which works because the listener only
 * reads them on a later click. The server's reply arrives in processResponse, which shows a
 * confirmation and then closes the screen.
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

public class FeedbackActivity extends BaseActivity implements PaynetHttpListener {
    /**
     * These stay null until the end of onCreate assigns them; the click handler is the only
     * reader.
     */
    EditText name = null;
    EditText businessName = null;
    EditText phone = null;
    EditText email = null;
    EditText salesRep = null;
    EditText comments = null;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.feedback);
        setTitle(R.string.title_feedback);
        Button submitButton = (Button) findViewById(R.id.feedback_submitbtn);
        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Nothing is validated or sent unless preventOfflineModification returns false.
                if (!preventOfflineModification()) {
                    // The checks run in order, and only the first empty field gets an alert, with
                    // no request sent. For example, if the name is "Ann" and the business name is
                    // blank, the business-name alert shows. The sales rep field is never checked,
                    // so it may be empty.
                    if (name.getText().length() == 0) showAlert("Please enter your Name");
                    else if (businessName.getText().length() == 0) showAlert("Please enter your Business Name");
                    else if (phone.getText().length() == 0) showAlert("Please enter your Phone Number");
                    else if (email.getText().length() == 0) showAlert("Please enter your Email");
                    else if (comments.getText().length() == 0) showAlert("Please provide your comments to post");
                    else {
                        // The SecurePay ID comes from stored preferences rather than the form, and
                        // is sent as "m".
                        String securepayId = getPaynetApplication().getPreference("securepayId");
                        // The single-letter keys are the request parameter names that feedback.php
                        // receives.
                        HashMap<String,Object> h = new HashMap();
                        h.put("n", name.getText().toString());
                        h.put("b", businessName.getText().toString());
                        h.put("e", email.getText().toString());
                        h.put("p", phone.getText().toString());
                        h.put("c", comments.getText().toString());
                        h.put("f", salesRep.getText().toString());
                        h.put("m", securepayId);
                        // Passing this activity as the listener routes the reply to
                        // processResponse.
                        Util.invokeHttp(getPaynetApplication(), "feedback.php", h, FeedbackActivity.this);
                    }
                }
            }
        });

        // Safe to assign after the listener is set, because no click can happen before onCreate
        // returns.
        name = (EditText) findViewById(R.id.feedback_name);
        businessName = (EditText) findViewById(R.id.feedback_business_name);
        salesRep = (EditText) findViewById(R.id.feedback_sales_rep);
        email = (EditText) findViewById(R.id.feedback_email);
        phone = (EditText) findViewById(R.id.feedback_phone_number);
        comments = (EditText) findViewById(R.id.feedback_comments);
    }

    @Override
    public void processFailure(String errMsg) {

    }

    @Override
    public void processResponse(String response) {
        // Any reply is treated as success. Dismissing the alert finishes the activity.
        showAlert("Your feedback has been submitted to Acme Payments.", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

    }
}
