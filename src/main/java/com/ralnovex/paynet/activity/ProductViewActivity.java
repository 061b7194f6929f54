/*
 * Shows one product, read from the "id" extra, with buttons to delete it, edit it or hand it to
 * the cart. loadRec runs in onResume, so returning from ProductEditActivity shows the saved
 * values. Every button handler reads the product field at click time. Deletion is synced first,
 * and the local row is removed only when the sync reports no error.
 */
package com.ralnovex.paynet.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnovex.paynet.BaseActivity;
import com.ralnovex.paynet.DatabaseActivity;
import com.ralnovex.paynet.R;
import com.ralnovex.paynet.entity.Product;
import com.ralnovex.paynet.entity.TaxRate;
import com.ralnovex.paynet.util.DrawableManager;
import com.ralnovex.paynet.util.SyncSender;
import com.ralnovex.paynet.util.Util;

public class ProductViewActivity extends DatabaseActivity
{
	/**
	 * Reloaded by loadRec on each resume; the click handlers use whatever record it holds at that
	 * moment.
	 */
	Product product = null;

	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.product_view);

		setTitle(getPaynetApplication().isLoggedIn() ?
						R.string.title_product_view :
						R.string.title_demo_product_view);

		// set the delete button listener
		((Button) findViewById(R.id.product_view_delete_btn))
				.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
					if (preventOfflineModification()) { return; }

					showYesNo(R.string.product_delete_confirm, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							// The deletion is sent through sync before anything local changes.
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
										// Reached only without a sync error; on error the row
										// stays in the database and the screen stays open.
										Util.deleteFromDB(getPaynetApplication(), product);
										finish();
									}
								}
							});
							ss.markForDeletion(product);
							ss.sync();
						}
					});
				} });

		// edit button listener
		((Button) findViewById(R.id.product_view_edit_btn))
				.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
					if (preventOfflineModification()) { return; }

					// load the edit activity showing the record
					Bundle b = new Bundle();
					// Passes the same id on, so the edit screen loads this record instead of
					// starting a new one.
					b.putString("id", product.getId());
					startActivity(ProductEditActivity.class, b);
				} });

		// transact button listener
		((Button) findViewById(R.id.product_view_transact_btn))
				.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
					// hand the product to the cart listener activity
					resumeCartListenerActivity(product);
				} });
	}

	@Override public void onResume()
	{
		super.onResume();

		loadRec();
	}

	private void loadRec()
	{
		// Requires the "id" extra: the getExtras() result is dereferenced without a check.
		product = Util.initFromDB(getPaynetApplication(), Product.class, getIntent().getExtras().getString("id"));

		((TextView) findViewById(R.id.product_view_name)).setText(product.getName());
		((TextView) findViewById(R.id.product_view_price)).setText(product.getAmount());
		((TextView) findViewById(R.id.product_view_sku)).setText(product.getSku());
		((TextView) findViewById(R.id.product_view_upc)).setText(product.getUpc());

		// Looks up the tax rate by the product's default tax id and shows its toString text.
		TaxRate tr = Util.initFromDB(getPaynetApplication(), TaxRate.class, product.getDefaultTaxId());
		((TextView) findViewById(R.id.product_view_tax_rate)).setText(tr.toString());

		// The product image is loaded into the image view through the shared DrawableManager
		// instance, using the record's image URL.
		DrawableManager.getInstance().fetchDrawable(product.getImageUrl(), (ImageView) findViewById(R.id.product_view_image));
	}
}
