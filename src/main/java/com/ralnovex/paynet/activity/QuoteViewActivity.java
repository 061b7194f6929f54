/*
 * Shows a quote through the shared invoice/quote view and hides the invoice-only rows. onResume
 * reloads the record from the "id" extra each time, and the edit, email and product handlers read
 * the invoice and products fields that this load fills. Delete asks for confirmation and then
 * calls deleteAndSync.
 */
package com.ralnovex.paynet.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.ralnovex.paynet.R;
import com.ralnovex.paynet.adapter.CartProductListAdapter;

public class QuoteViewActivity extends InvoiceQuoteViewActivity
{
	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The layout must be set before the findViewById calls below can find these rows and
		// buttons.
		setContentView(R.layout.invoice_view);

		// hide the closed and balance due rows
		findViewById(R.id.invoice_closed_row).setVisibility(View.GONE);
		findViewById(R.id.invoice_balance_row).setVisibility(View.GONE);

		setTitle(R.string.title_quote_view);

		// set the delete button listener
		((Button) findViewById(R.id.invoice_view_delete_btn))
				.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
					if (preventOfflineModification()) { return; }

					showYesNo(R.string.quote_delete_confirm, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							deleteAndSync();
						}
					});
				} });

		// edit button listener
		((Button) findViewById(R.id.invoice_view_edit_btn))
				.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
					if (preventOfflineModification()) { return; }

					// load the edit activity showing the record
					Bundle b = new Bundle();
					b.putString("id", invoice.getId());
					startActivity(QuoteEditActivity.class, b);
				} });

		// set the email button listener
		((Button) findViewById(R.id.invoice_view_email_btn))
				.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
					if (preventOfflineModification()) { return; }

				// load the email activity for the record
					Bundle b = new Bundle();
					b.putString("id", invoice.getId());
					startActivity(QuoteEmailActivity.class, b);
				} });

		((Button) findViewById(R.id.invoice_view_products_btn))
				.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						// Opens a read-only dialog listing the quote's products: tapping a row
						// does nothing and Close cancels the dialog.
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

						CartProductListAdapter cpl = new CartProductListAdapter(getLayoutInflater());
						// products is the parent's field, filled by loadRec in onResume.
						cpl.setTransactionCartItems(products);
						builder.setAdapter(cpl, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item)
							{
								// nothing
							}
						});

						builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) { dialog.cancel(); }
						});

						builder.show();
					}
				});
	}

	@Override public void onResume()
	{
		super.onResume();

		// Reloads on every resume, so changes saved in QuoteEditActivity show when the user comes
		// back.
		loadRec(getIntent().getExtras().getString("id"));
	}

}
