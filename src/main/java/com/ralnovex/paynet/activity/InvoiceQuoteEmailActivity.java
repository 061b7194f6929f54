/*
 * Emails an invoice or quote. It loads the record named by the "id" extra and prefills the
 * customer's email address. On submit it posts the email, message, username and invoice id to the
 * billing service's email endpoint. The reply comes back through PaynetHttpListener: "SUCCESS"
 * shows a confirmation whose button closes the screen, and any other text is shown as an error.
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
import com.ralnovex.paynet.entity.Customer;
import com.ralnovex.paynet.entity.Invoice;
import com.ralnovex.paynet.util.Util;

import java.util.HashMap;

public abstract class InvoiceQuoteEmailActivity extends BaseActivity implements PaynetHttpListener
{
	Invoice invoice = null;
	EditText email = null;
	EditText message = null;
	String invoiceId = null; 
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);

    	setContentView(R.layout.invoice_email);
	    // The screen needs an "id" extra naming the record to send.
	    invoiceId = getIntent().getExtras().getString("id");
	    invoice = Util.initFromDB(getPaynetApplication(),Invoice.class, invoiceId);
            
	    Customer cus = Util.initFromDB(getPaynetApplication(),Customer.class, invoice.getCustomerId());
        
        email = (EditText) findViewById(R.id.invoice_email);
        message = (EditText) findViewById(R.id.invoice_message);        
        email.setText(cus.getEmail());
        
        Button submitButton = (Button) findViewById(R.id.invoice_submitbtn);
        submitButton.setOnClickListener(new View.OnClickListener()
		{
            public void onClick(View v) 
            {
            	if (preventOfflineModification())
            		return;
            	
            	// Only an empty address is rejected. The message may be left empty.
            	if (email.getText().length() == 0)
	            		showAlert("Please enter your Email");
	            	else
	            	{
	            		HashMap<String,Object> h = new HashMap<String, Object>();	            		
	            		h.put("Email", email.getText().toString());
	            		h.put("Message", message.getText().toString());
	            		h.put("Username", getPaynetApplication().getLoggedInUsername());
	                    h.put("id", invoice.getId());
	                    
	                    // This activity is passed as the listener, so the reply arrives in
	                    // processResponse or processFailure.
	                    Util.invokeHttpFullUrl(getPaynetApplication(),"https://m.billing.example/db/email_invoice.php", h, InvoiceQuoteEmailActivity.this );
	            	}
            	
            }
        });
    }

	@Override
	public void processFailure(String error) 
	{
	}

	@Override
	public void processResponse(String message) 
	{		
		// The response must equal "SUCCESS" exactly. Only then does dismissing the alert finish
		// the activity; other replies leave the form open for another try.
		if ( message.equals("SUCCESS") )
			showAlert("Sent successfully", new DialogInterface.OnClickListener()
			{
					public void onClick(DialogInterface arg0, int arg1) 
					{
						InvoiceQuoteEmailActivity.this.finish();
					}
			});
		else
			showAlert("An error occurred: " + message);
	}

}
