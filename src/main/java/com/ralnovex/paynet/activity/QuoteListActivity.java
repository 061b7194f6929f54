package com.ralnovex.paynet.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.ralnovex.paynet.R;

public class QuoteListActivity extends InvoiceQuoteListActivity
{
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		// The layout is set after super.onCreate so the view lookups below can find it.
		setContentView(R.layout.simple_list_with_new);

		setTitle(R.string.title_quote_list);

		// listeners for clicking on a quote, as well as for "new quote"
		ListView lv = (ListView) findViewById(R.id.list);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id)
			{
				Bundle b = new Bundle();
				// ids belongs to the parent class and must match the adapter positions that
				// loadRecs fills.
				b.putString("id", ids.get(position));
				startActivity(QuoteViewActivity.class, b);
			}
	    });

		// Capture our button from layout
		Button newButton = (Button) findViewById(R.id.list_new_button);

		// register the "new quote" listener
		newButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (preventOfflineModification()) { return; }
				startActivity(QuoteEditActivity.class);
			}
		});
	}

	/**
	 * Reloaded on every resume, so new, edited or deleted quotes show up on return.
	 */
	@Override public void onResume()
	{
		super.onResume();

		// load the quote records from DB
		loadRecs(false);
	}

}
