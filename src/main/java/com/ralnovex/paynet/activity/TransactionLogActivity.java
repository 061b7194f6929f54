/*
 * Lists past transactions from the local database, newest first, and opens a detail screen for the
 * tapped row. The list is rebuilt in onResume each time the screen returns, from the logged-in
 * user's securepay_payment rows or, when logged out, from the demo table. Each query fills ids in
 * the same order as the adapter items, so the click handler can turn an item id back into the
 * database id it passes on.
 */
package com.ralnovex.paynet.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralnovex.paynet.BaseActivity;
import com.ralnovex.paynet.PaynetApplication;
import com.ralnovex.paynet.R;
import com.ralnovex.paynet.adapter.TransactionLogAdapter;
import com.ralnovex.paynet.adapter.TransactionLogAdapter.TransactionLogItem;

import java.util.ArrayList;
import java.util.List;

public class TransactionLogActivity extends BaseActivity {
	// database ids of the listed transactions, indexed by the adapter item id
	public ArrayList<String> ids = new ArrayList<String>();

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.simple_list);
		
		setTitle(getPaynetApplication().isLoggedIn() ? R.string.title_transactions : R.string.title_demo_transactions);

		ListView lv = (ListView) findViewById(R.id.list);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
				Bundle b = new Bundle();
				// ids was rebuilt by the same query that built the visible items, so the item id
				// picks the matching database id.
				b.putString("id", ids.get((int) id));
				b.putBoolean("skipReceiptEmail", true);
				// The login state at tap time picks the detail screen, matching the table the list
				// was read from.
				if (getPaynetApplication().isLoggedIn())
					startActivity(TransactionDetailActivity.class, b);
				else
					startActivity(DemoTransactionDetailActivity.class, b);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		// A fresh adapter and query on every resume make changes made on other screens show up
		// when the user comes back.
		TransactionLogAdapter adapter = new TransactionLogAdapter(
				getLayoutInflater());

		List<TransactionLogItem> items;

		if (getPaynetApplication().isLoggedIn())
			items = getRecs();
		else
			items = getDemoRecs();

		adapter.setTransactionLogItems(items);

		ListView lv = (ListView) findViewById(R.id.list);
		lv.setAdapter(adapter);

		adapter.notifyDataSetChanged();
	}

	public List<TransactionLogItem> getRecs() {
		// A new list replaces the old one so ids stays aligned with the items about to be built.
		ids = new ArrayList<String>();

		List<TransactionLogItem> items = new ArrayList<TransactionLogItem>();

		// Parameterised query for the logged-in user's rows, newest transDateTime first; column 7
		// (ID) is the lookup key, and the others fill the item as recordNumber, cardResponse,
		// CC_Number, datetime, Type, Amount, Reason.
		Cursor c = getPaynetApplication()
				.getDB()
				.rawQuery(
						"select recordNumber, Type, cardResponse, datetime, Amount, CC_Number, Reason, ID from securepay_payment"
								+ " where Username = ? order by transDateTime desc",
						new String[] { getPaynetApplication()
								.getLoggedInUsername() });
				
		// An empty result makes moveToFirst false, leaving both lists empty; the cursor is closed
		// either way.
		if (c.moveToFirst()) {
			// i counts rows from 0, so the third row gets index 2, the same position its id holds
			// in ids.
			int i = 0;
			do {
				ids.add(c.getString(7));
				items.add(new TransactionLogItem(c.getString(0), c
						.getString(2), c.getString(5), c.getString(3), c
						.getString(1), c.getString(4), c.getString(6), i));
				i += 1;
			} while (c.moveToNext());
		}

		c.close();

		return items;
	}

	public List<TransactionLogItem> getDemoRecs() {
		ids = new ArrayList<String>();

		List<TransactionLogItem> items = new ArrayList<TransactionLogItem>();

		PaynetApplication app = getPaynetApplication();
		// Demo rows use TransID as both the shown number and the lookup id, ordered by TransID
		// instead of by date.
		Cursor c = app
				.getDB()
				.rawQuery(
						"select TransID, Type, Status, DateTime, Amount, CreditCard, Reason from securepay_payment_Demo"
								+ " order by TransID desc", null);
		if (c.moveToFirst()) {
			int i = 0;
			do {
				// TransID is read as a long and turned into a string because the detail screens
				// receive the id as a string extra.
				ids.add(Long.toString(c.getLong(0)));
				items.add(new TransactionLogItem(Long.toString(c.getLong(0)),
						c.getString(2), c.getString(5), c.getString(3), c
								.getString(1), c.getString(4), c.getString(6), i));
				i += 1;
			} while (c.moveToNext());
		}
		c.close();

		return items;
	}
}
