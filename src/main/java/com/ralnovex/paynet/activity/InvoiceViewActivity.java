/*
 * Shows one invoice using the shared detail logic and wires its buttons: delete asks for
 * confirmation and then runs deleteAndSync, edit and email open their screens with the invoice ID,
 * and products lists the loaded line items in a dialog. The record is reloaded on every resume, so
 * changes made on those screens show when the user returns.
 */
package com.ralnovex.paynet.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.ralnovex.paynet.R;
import com.ralnovex.paynet.adapter.CartProductListAdapter;

public class InvoiceViewActivity extends InvoiceQuoteViewActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invoice_view);
		setTitle(R.string.title_invoice_view);
		
		((Button) findViewById(R.id.invoice_view_delete_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Delete, edit and email go ahead only when preventOfflineModification returns
				// false; the products dialog has no such check.
				if (!preventOfflineModification())
					showYesNo(R.string.invoice_delete_confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							deleteAndSync();
						}
					});
			}
		});
		
		((Button) findViewById(R.id.invoice_view_edit_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!preventOfflineModification()) {
					Bundle b = new Bundle();
					// The invoice ID is passed under the key "id", the same key onResume reads
					// from this screen's own extras.
					b.putString("id", invoice.getId());
					startActivity(InvoiceEditActivity.class, b);
				}
			}
		});
		
		((Button) findViewById(R.id.invoice_view_email_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!preventOfflineModification()) {
					Bundle b = new Bundle();
					b.putString("id", invoice.getId());
					startActivity(InvoiceEmailActivity.class, b);
				}
			}
		});
		
		((Button) findViewById(R.id.invoice_view_products_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				CartProductListAdapter cpl = new CartProductListAdapter(getLayoutInflater());
				cpl.setTransactionCartItems(products);
				builder.setAdapter(cpl, 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int item) {
							}
						});
				
				builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						dialog.cancel();
					}
				});

				builder.show();				
			}
		});
	}
	
	@Override 
	public void onResume() {
		super.onResume();
		
		// Assumes the launching intent carries extras with an "id"; loading in onResume rather
		// than onCreate refreshes the fields after an edit.
		Bundle extras = getIntent().getExtras();
    	String id = extras.getString("id");
    	
    	loadRec(id);
    	
	}

}
