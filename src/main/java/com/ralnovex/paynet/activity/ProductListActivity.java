/*
 * Shows the user's products grouped under first-letter headers and opens ProductViewActivity for
 * the tapped row. onCreate makes sure the misc product exists and sets up the listeners. onResume
 * rebuilds the whole list from the product table every time the screen comes back, so changes made
 * on other screens appear. The ids list mirrors the adapter's rows, headers included, so a click
 * position maps straight to an id.
 */
package com.ralnovex.paynet.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.ralnovex.paynet.DatabaseActivity;
import com.ralnovex.paynet.R;
import com.ralnovex.paynet.adapter.ImageWithTextListAdapter;
import com.ralnovex.paynet.adapter.TextHeaderAdapter;
import com.ralnovex.paynet.util.Util;

import java.util.ArrayList;

public class ProductListActivity extends DatabaseActivity
{
	/**
	 * Aligned with adapter positions: "" for each section header and a product ID for each product
	 * row; rebuilt in onResume.
	 */
	ArrayList<String> ids = null;

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		Util.ensureMiscProduct(getPaynetApplication());

		setContentView(R.layout.simple_list_with_new);

		setTitle(getPaynetApplication().isLoggedIn() ?
					 R.string.title_product_list :
					 R.string.title_demo_product_list);

		// listeners for clicking on a product, as well as for "new product"
		ListView lv = (ListView) findViewById(R.id.list);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id)
			{
				Bundle b = new Bundle();
				// position counts header rows as well, which is why ids holds a placeholder for
				// each header.
				b.putString("id", ids.get(position));
				startActivity(ProductViewActivity.class, b);
			}
	    });

		// Capture our button from layout
		Button newButton = (Button) findViewById(R.id.list_new_button);

		// register the "new product" listener
		newButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (preventOfflineModification()) { return; }
				startActivity(ProductEditActivity.class);
			}
		});
	}


	@Override
	public void onResume()
	{
		super.onResume();

		// load the product records from DB
		ids = new ArrayList<String>();
		TextHeaderAdapter adapter = new TextHeaderAdapter(getLayoutInflater());

		String lastCh = null;
		ArrayList<ImageWithTextListAdapter.ImageWithTextObject> arr = null;

		// The first letter is upper-cased as ch; ordering by ch, then name, keeps each letter's
		// products together, which the section-break logic below needs.
		Cursor c = getPaynetApplication().getDB().rawQuery("select upper(substr(Name, 1, 1)) as ch, ID, Name, Amount, ImageUrl from product " +
				"where Username = ? order by ch, upper(Name)",
				new String[] { getPaynetApplication().getLoggedInUsername() });
		if (c.moveToFirst())
		{
			do
			{
				// A letter change starts a new section: rows Apple, Avocado, Banana give sections
				// A and B, with ids ["", a1, a2, "", b1].
				if (lastCh == null || !lastCh.equals(c.getString(0)))
				{
					// add the section for the current letter
					if (arr != null)
					{
						// Flushes the previous letter's rows as a finished section before starting
						// the next one.
						adapter.addSection(lastCh, new ImageWithTextListAdapter(this, R.layout.listview_row_with_icon, arr));
					}

					// Placeholder for the header row that the new section adds.
					ids.add("");
					arr = new ArrayList<ImageWithTextListAdapter.ImageWithTextObject>();
					lastCh = c.getString(0);
				}

				arr.add(new ImageWithTextListAdapter.ImageWithTextObject(c.getString(2), c.getString(4)));
				ids.add(c.getString(1));
			} while (c.moveToNext());
		}
		// catch the last section
		if (arr != null)
		{
			// The loop flushes a section only when the letter changes, so the last one is added
			// here; with no products arr stays null and no section is added.
			adapter.addSection(lastCh, new ImageWithTextListAdapter(this, R.layout.listview_row_with_icon, arr));
		}
		c.close();

		ListView lv = (ListView) findViewById(R.id.list);
		lv.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

}
