/*
 * Backs the detail screens for a single invoice or quote. loadRec must run first: it fills
 * invoice, the on-screen fields and the products list from the local database, and deleteAndSync
 * relies on invoice being set. deleteAndSync removes the record by first sending deletions to the
 * server through SyncSender, and deletes the local rows only once that sync ends without error.
 */
package com.ralnovex.paynet.activity;

import android.database.Cursor;
import android.widget.TextView;

import com.ralnovex.paynet.BaseActivity;
import com.ralnovex.paynet.DatabaseActivity;
import com.ralnovex.paynet.R;
import com.ralnovex.paynet.entity.Customer;
import com.ralnovex.paynet.entity.Invoice;
import com.ralnovex.paynet.entity.InvoiceProducts;
import com.ralnovex.paynet.entity.TransactionCartItem;
import com.ralnovex.paynet.util.SyncSender;
import com.ralnovex.paynet.util.Util;

import java.util.ArrayList;
import java.util.List;

public abstract class InvoiceQuoteViewActivity extends DatabaseActivity {
	Invoice invoice = null;
	/**
	 * Line items of the loaded record, rebuilt by each loadRec; subclasses read it to show the
	 * product list.
	 */
	List<TransactionCartItem> products = null;
	protected void deleteAndSync() {
		// Collected before syncing and final so the listener can delete the same rows once the
		// sync ends.
		final List<InvoiceProducts> invProds = new ArrayList<InvoiceProducts>();
		Cursor cur = getPaynetApplication().getDB().rawQuery("select ID from invoice_products where Username = ? and InvoiceID = ?", new String[] {getPaynetApplication().getLoggedInUsername(),invoice.getId()});
		if (cur.moveToFirst()) {
			do {
				invProds.add(Util.initFromDB(getPaynetApplication(),InvoiceProducts.class,cur.getString(0)));
			} while (cur.moveToNext());
		}
		cur.close();
		
		SyncSender ss = new SyncSender(getPaynetApplication(),getActivity(), new SyncSender.SyncListener() {
			@Override
			public BaseActivity getBaseActivity() {
				return getActivity();
			}

			@Override
			public void syncFinished(boolean didError) {
				// On a failed sync nothing is deleted locally and the screen stays open, so the
				// record and its lines remain in the local database.
				if (!didError) {
					Util.deleteFromDB(InvoiceQuoteViewActivity.this.getPaynetApplication(), invoice);
					for (InvoiceProducts invProd: invProds)
						Util.deleteFromDB(InvoiceQuoteViewActivity.this.getPaynetApplication(), invProd);
						
					finish();
				}				
			}
		});
		
		// The invoice and every line item are all marked before sync() is called, so a single sync
		// carries the whole deletion.
		ss.markForDeletion(invoice);
		for (InvoiceProducts invProd : invProds) {
			ss.markForDeletion(invProd);
		}
		
		ss.sync();
	}
	
	protected void loadRec(String id) {
		invoice = Util.initFromDB(getPaynetApplication(),Invoice.class,id);
		((TextView) findViewById(R.id.invoice_view_number)).setText(invoice.getInvoiceNumber());
		((TextView) findViewById(R.id.invoice_view_description)).setText(invoice.getInvoiceDescription());
		((TextView) findViewById(R.id.invoice_view_date)).setText(Invoice.dbToGui(invoice.getInvoiceDate()));
		((TextView) findViewById(R.id.invoice_view_status)).setText(invoice.getInvoiceStatus());
		((TextView) findViewById(R.id.invoice_view_total)).setText(invoice.getTotalAmount());
		((TextView) findViewById(R.id.invoice_view_balance)).setText(invoice.getBalanceAmount());
		((TextView) findViewById(R.id.invoice_view_closed)).setText(invoice.getIsClosed());
		((TextView) findViewById(R.id.invoice_view_public_notes)).setText(invoice.getPublicNotes());
		((TextView) findViewById(R.id.invoice_view_private_notes)).setText(invoice.getPrivateNotes());

		// The customer is looked up by the invoice's CustomerID and shown as first and last name
		// joined by a space.
		Customer c = Util.initFromDB(getPaynetApplication(),Customer.class,invoice.getCustomerId());
		((TextView) findViewById(R.id.invoice_view_customer)).setText(c.getFirstName() + " " + c.getLastName());
		
		products = new ArrayList<TransactionCartItem>();
		
		// The left outer join keeps line items whose product row is missing; for them the image
		// URL column comes back null.
		Cursor cur = getPaynetApplication().getDB().rawQuery("select tp.ProductName, tp.Quantity, tp.Amount, tp.Tax, tp.TaxDescription, p.ImageUrl, tp.Discount from invoice_products tp " +
				"left outer join product p on p.Username = tp.Username and p.ID = tp.ProductID " +
				"where tp.Username = ? and tp.InvoiceID = ?", new String[] {getPaynetApplication().getLoggedInUsername(),invoice.getId()});
		
		if (cur.moveToFirst()) {
			do {
				products.add(new TransactionCartItem(cur.getString(0),cur.getString(1),cur.getString(2),cur.getString(3),cur.getString(4),cur.getString(5),cur.getString(6)));
			} while (cur.moveToNext());
		}
		cur.close();
	}	
	
}
