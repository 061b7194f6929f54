/*
 * Builds the list screen shared by invoices and quotes: loadRecs reads the logged-in user's rows
 * of one kind, joined to their customers, into an adapter on the list view, and keeps their IDs in
 * ids in the same order as the displayed rows.
 */
package com.ralnovex.paynet.activity;

import android.database.Cursor;
import android.widget.ListView;

import com.ralnovex.paynet.DatabaseActivity;
import com.ralnovex.paynet.R;
import com.ralnovex.paynet.adapter.InvoiceAdapter;
import com.ralnovex.paynet.adapter.InvoiceAdapter.InvoiceItem;

import java.util.ArrayList;
import java.util.List;

public abstract class InvoiceQuoteListActivity extends DatabaseActivity {
	/**
	 * Invoice IDs by list position; null until loadRecs runs, and replaced rather than appended to
	 * on each call.
	 */
	ArrayList<String> ids = null;
	
	protected void loadRecs(boolean is_invoice) {
		InvoiceAdapter adapter = new InvoiceAdapter(getLayoutInflater());		
		ids = new ArrayList<String>();
		List<InvoiceItem> items = new ArrayList<InvoiceItem>();
		
		Cursor c = getPaynetApplication().getDB().rawQuery("select cus.FirstName, cus.LastName, inv.InvoiceNumber, inv.InvoiceStatus, inv.InvoiceDate, inv.TotalAmount, " +
				"inv.BalanceAmount, inv.IsClosed, inv.ID from invoice inv, customer cus where inv.IsInvoice = ? and cus.Username = inv.Username" +
				" and cus.ID = inv.CustomerID and inv.Username = ? order by inv.InvoiceDate desc", new String[] {is_invoice?"Y":"N", getPaynetApplication().getLoggedInUsername()});
		
		if (c.moveToFirst()) {
			int entryNum = 0;
			do {
				// Column 8 is inv.ID; these indexes follow the select list, so reordering it means
				// renumbering every getString here.
				ids.add(c.getString(8));
				items.add(new InvoiceItem(c.getString(8), c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5), c.getString(6), c.getString(7), entryNum++));
			} while (c.moveToNext());
		}
		c.close();
		
		adapter.setInvoiceItems(items);
		
		ListView lv = (ListView) findViewById(R.id.list);
		lv.setAdapter(adapter);
		adapter.notifyDataSetChanged();		
	}
	
}
