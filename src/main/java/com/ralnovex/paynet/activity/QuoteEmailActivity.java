/*
 * Adds a preview button to the shared invoice/quote email screen that opens QuoteDocViewActivity
 * for the current quote.
 */
package com.ralnovex.paynet.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.ralnovex.paynet.R;

public class QuoteEmailActivity extends InvoiceQuoteEmailActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setTitle(R.string.title_quote_email);

		// preview btn
		Button previewButton = (Button) findViewById(R.id.invoice_previewbtn);
		previewButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// load the invoice/quote preview activity
				Bundle b = new Bundle();
				// invoiceId is the parent's field and is read when the button is clicked, not when
				// the listener is created.
				b.putString("id", invoiceId);
				startActivity(QuoteDocViewActivity.class, b);
			}
		});
	}
}
