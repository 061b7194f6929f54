/*
 * Edits an existing product or creates a new one. onCreate loads the record named by the "id"
 * extra, fills the text fields, and builds a tax-rate spinner from the user's tax_rates rows. The
 * spinner listener writes the chosen tax id straight into the shared product field, so the save
 * handler only copies the text fields before saving. Saving writes the product to the local
 * database first, then queues it on a SyncSender. Only a sync without error opens
 * ProductViewActivity on the record and closes this screen.
 */
package com.ralnovex.paynet.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralnovex.paynet.BaseActivity;
import com.ralnovex.paynet.DatabaseActivity;
import com.ralnovex.paynet.R;
import com.ralnovex.paynet.entity.Product;
import com.ralnovex.paynet.entity.TaxRate;
import com.ralnovex.paynet.util.SyncSender;
import com.ralnovex.paynet.util.Util;

import java.util.ArrayList;

public class ProductEditActivity extends DatabaseActivity
{
	/**
	 * The record being edited; set once in onCreate, then changed by both the spinner listener and
	 * the save handler.
	 */
	Product product = null;

	/**
	 * Tax rate IDs kept parallel to the spinner entries, so spinner position i maps to ids.get(i);
	 * index 0 is the "None" entry with an empty id.
	 */
	ArrayList<String> ids = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_edit);

		setTitle(getPaynetApplication().isLoggedIn() ?
						R.string.title_product_edit :
						R.string.title_demo_product_edit);

		// see if this is supposed to be a new product, or if this is supposed to edit an existing one
		String id = null;
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			if (extras.containsKey("id"))
			{
				id = extras.getString("id");
			}
		}

		// The id is still null when the intent has no "id" extra, so the same call serves both the
		// new and the edit case.
		product = Util.initFromDB(getPaynetApplication(), Product.class, id);


		((TextView) findViewById(R.id.product_edit_name)).setText(product.getName());
		((TextView) findViewById(R.id.product_edit_amount)).setText(product.getAmount());
		((TextView) findViewById(R.id.product_edit_sku)).setText(product.getSku());
		((TextView) findViewById(R.id.product_edit_upc)).setText(product.getUpc());

		// render the title text as HTML, with clickable links
		TextView tf = (TextView) findViewById(R.id.top_title);
		// Reparses the layout's title text as HTML and turns on link movement so links in it
		// respond to taps.
		tf.setText(Html.fromHtml(tf.getText().toString()));
		tf.setMovementMethod(LinkMovementMethod.getInstance());


		// load the tax rates for the user, and populate the tax spinner
		ArrayList<String> arr = new ArrayList<String>();
		// "None" and the empty id are added together so arr and ids stay aligned from index 0.
		arr.add("None");
		ids.add("");
		// Stays at 0 ("None") unless a row's ID equals the product's default tax id.
		int taxRateSel = 0;
		// Only the logged-in user's rates are read, sorted by upper-cased description, and each
		// row adds one entry to arr and one to ids.
		Cursor c = getPaynetApplication().getDB().rawQuery("select ID, Description, Rate from tax_rates " +
				"where Username = ? order by upper(Description)", new String[] { getPaynetApplication().getLoggedInUsername() });
		if (c.moveToFirst())
		{
			do
			{
				arr.add(TaxRate.getTaxRateForDisplay(c.getString(1), c.getString(2)));
				ids.add(c.getString(0));

				// The index is taken after the add, so it points at the new row: if the second
				// rate matches, ids is ["", r1, r2] and taxRateSel becomes 2.
				if (c.getString(0).equals(product.getDefaultTaxId()))
				{
					taxRateSel = ids.size() - 1;
				}
			} while (c.moveToNext());
		}
		c.close();

		Spinner spinner = (Spinner) findViewById(R.id.product_edit_tax_rate_spinner);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arr.toArray(new String[] {}));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// The preselection is applied before the listener is attached, so the spinner opens on the
		// stored default rate.
		spinner.setSelection(taxRateSel);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
			{
				// pos indexes ids directly, so choosing "None" stores the empty string.
				product.setDefaultTaxId(ids.get(pos));
			}

			public void onNothingSelected(AdapterView<?> arg0)
			{
				product.setDefaultTaxId("0");
			}
		});


		// add save button listener
		((Button) findViewById(R.id.product_edit_save_btn))
				.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Nothing is validated or saved when preventOfflineModification returns true.
				if (preventOfflineModification()) { return; }

				// name is required
				if (((TextView) findViewById(R.id.product_edit_name)).getText().length() == 0)
				{
					showAlert("Please enter the name");
					return;
				}

				// amount is required
				String amount = ((TextView) findViewById(R.id.product_edit_amount)).getText().toString();
				// Only emptiness is checked here; the amount is stored as the text was entered.
				if (amount.length() == 0)
				{
					showAlert("Please enter the amount");
					return;
				}

				// set all the values in the Product object
				product.setName(((TextView) findViewById(R.id.product_edit_name)).getText().toString());
				product.setAmount(((TextView) findViewById(R.id.product_edit_amount)).getText().toString());
				product.setSku(((TextView) findViewById(R.id.product_edit_sku)).getText().toString());
				product.setUpc(((TextView) findViewById(R.id.product_edit_upc)).getText().toString());
				// Sets the logged-in user on the record, which the Username filter in the product
				// list query depends on.
				product.setUsername(getPaynetApplication().getLoggedInUsername());

				// save to the db
				Util.saveToDB(getPaynetApplication(), product);

				// The local save has already happened at this point, so a failed sync leaves the
				// edits in the database and this screen open.
				SyncSender ss = new SyncSender(getPaynetApplication(), getActivity(), new SyncSender.SyncListener()
				{
					@Override
					public BaseActivity getBaseActivity()
					{
						return getActivity();
					}

					@Override
					public void syncFinished(boolean didError)
					{
						if (!didError)
						{
							// load the view activity showing the record
							Bundle b = new Bundle();
							// Passes the record id so ProductViewActivity can read it from its
							// extras in loadRec.
							b.putString("id", product.getId());
							reloadActivity(ProductViewActivity.class, b);
							finish();
						}
					}
				});
				ss.addToSync(product);
				// sync runs only after addToSync has queued the product; syncFinished then decides
				// whether to navigate.
				ss.sync();
			}
		});

	}
}
