/*
 * Turns the shared invoice/quote editor into a quote editor. isInvoice returns false, and the
 * status choices are limited to three values. After the parent builds the screen, onCreate hides
 * the paid, balance and closed rows.
 */
package com.ralnovex.paynet.activity;

import android.os.Bundle;
import android.view.View;

import com.ralnovex.paynet.R;

import java.util.Arrays;
import java.util.List;

public class QuoteEditActivity extends InvoiceQuoteEditActivity
{
	@Override
	public boolean isInvoice()
	{
		return false;
	}

	/**
	 * Backs getStatusOptions; Arrays.asList returns a fixed-size list view over this array.
	 */
	private static final String[] statuses =
			new String[] { "Draft", "Approved", "Sent" };

	@Override public List<String> getStatusOptions() { return Arrays.asList(statuses); }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setTitle(R.string.title_quote_edit);

		// hide the paid, balance and closed rows
		findViewById(R.id.invoice_edit_paid_row).setVisibility(View.GONE);
		findViewById(R.id.invoice_edit_balance_row).setVisibility(View.GONE);
		findViewById(R.id.invoice_edit_closed_row).setVisibility(View.GONE);
	}
}
