/*
 * Reuses the shared invoice/quote document view and only sets the quote title.
 */
package com.ralnovex.paynet.activity;

import android.os.Bundle;

import com.ralnovex.paynet.R;

public class QuoteDocViewActivity extends InvoiceQuoteDocViewActivity
{
	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setTitle(R.string.title_quote_document_view);
	}
}
