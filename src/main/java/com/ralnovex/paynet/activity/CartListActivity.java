/*
 * Shows the current cart and lets the user edit each line through chained dialogs. The cart
 * contents live in the CartListenerActivity obtained from the application. Every edit goes through
 * it and is followed by reloadData, which rebuilds the display rows from that listener and
 * refreshes the adapter. Tapping a row stores its position in selIndex, which the later quantity,
 * amount, tax and discount dialogs read when their Ok button or list choice fires. Tax choices are
 * loaded once in onCreate from the tax_rates table for the logged-in user into two parallel
 * arrays.
 */
package com.ralnovex.paynet.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.ralnovex.paynet.BaseActivity;
import com.ralnovex.paynet.CartListenerActivity;
import com.ralnovex.paynet.R;
import com.ralnovex.paynet.adapter.CartProductListAdapter;
import com.ralnovex.paynet.entity.CartProduct;
import com.ralnovex.paynet.entity.TaxRate;
import com.ralnovex.paynet.entity.TransactionCartItem;
import com.ralnovex.paynet.ui.PaynetDecimalEditText;
import com.ralnovex.paynet.util.Util;

import java.util.ArrayList;

public class CartListActivity extends BaseActivity {
	
	/**
	 * Display rows, replaced with a new list on each reloadData.
	 */
	ArrayList<TransactionCartItem> items = null;
	
	CartProductListAdapter adapter = null;
	
	/**
	 * Holds the cart contents; this activity reads and updates items through it only by index.
	 */
	CartListenerActivity cartListener = null;
	
	/**
	 * Position of the last tapped row, shared by every follow-up dialog opened from that tap.
	 */
	int selIndex = 0;
	
	/**
	 * Each prompt creates a fresh input and stores it here so its Ok handler can read it. The
	 * quantity and discount-percent prompts share quantityInput, and the two amount prompts share
	 * amountInput.
	 */
	EditText quantityInput = null;
	PaynetDecimalEditText amountInput = null;
	
	/**
	 * taxIds and taxNames are parallel: entry i of the names shown in the tax dialog maps to entry
	 * i of the ids, and index 0 pairs "None" with an empty id.
	 */
	ArrayList<String> taxIds;
	
	String[] taxNames;
	
	@Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.cart_list);
        setTitle(
        		(getPaynetApplication().isLoggedIn()
        				? R.string.title_cart : R.string.title_demo_cart));

    	cartListener = getPaynetApplication().getCartListenerActivity();
    	
    	adapter = new CartProductListAdapter(getLayoutInflater());
    	
    	Button bAdd = (Button)findViewById(R.id.cart_list_add);
    	bAdd.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View view) {
				addProduct();
			}

    	});
    	
    	// Checkout only closes this screen.
    	Button bCheckout = (Button)findViewById(R.id.cart_list_checkout);
    	bCheckout.setOnClickListener(new Button.OnClickListener() {
			
			public void onClick(View view) {
				finish();
			}
			
		});

    	ListView lv = (ListView) findViewById(R.id.list);
    	lv.setAdapter(adapter);
        lv.setOnItemClickListener(
        		new AdapterView.OnItemClickListener() {
    				public void onItemClick(AdapterView<?> parent, View view,
    						int position, long id) {
    					selIndex = position;
    					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    					// Choices map by position: 0 remove, 1 quantity, 2 amount, 3 tax rate, 4
    					// discount. Reordering this array means reordering the switch below.
    					String[] items = {"Remove", "Quantity", "Amount", "Tax Rate", "Discount"};
    					builder.setItems(items, new DialogInterface.OnClickListener() {
    						public void onClick(DialogInterface dialog, int which) {
    							switch (which) {
    								case 0:
    									// Removal applies at once, with no confirmation.
    									cartListener.removeItemFromCart(selIndex);
    									reloadData();
    									break;
    								case 1:
    									promptQuantity();
    									break;
    								case 2:
    									promptAmount();
    									break;
    								case 3:
    									promptTaxRate();
    									break;
    								case 4:
    								    // Discount opens a second dialog; "No Discount" clears the
    								    // item's discount by passing null for both the value and
    								    // its kind.
    								    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    									String[] items = {"Amount", "Percent", "No Discount"};
    									builder.setItems(items, new DialogInterface.OnClickListener() {
    										public void onClick(DialogInterface dialog, int which) {
    									        switch (which) {
		    										case 0:
		    											promptDiscountAmount();
		    											break;
    									        	case 1:
		    											promptDiscountPercent();
		    											break;
    									        	case 2:
		    											cartListener.updateItemDiscount(selIndex, null, null);
		    											reloadData();
		    											break;
    									        }
    										}
    									});
    									builder.show();
    									break;
    							}
    						}
    					});
    					builder.show();
    				}

            	}
            );
    
        // Rows are shown before the tax query runs; taxNames is needed only once a row is tapped
        // and the tax option is chosen.
        reloadData();
        
        taxIds = new ArrayList<String>();
        taxIds.add("");
        ArrayList<String> arr = new ArrayList<String>();
        arr.add("None");
        
		Cursor c = getPaynetApplication().getDB().
				rawQuery("select ID, Description, Rate from tax_rates where Username = ? order by upper(Description)",
						new String[]{getPaynetApplication().getLoggedInUsername()});
		// Each row adds a display label built from its description and rate, plus its ID. With no
		// rows, the tax dialog lists only "None".
		if(c.moveToFirst()) {
			do {
				arr.add(TaxRate.getTaxRateForDisplay(c.getString(1), c.getString(2)));
				taxIds.add(c.getString(0));
			} while(c.moveToNext());
		}
		c.close();
		taxNames = arr.toArray(new String[]{});
    }
	
	/**
	 * The typed text, not the parsed number, is passed to the listener. For example, "12.50"
	 * parses to 12.5, which is positive, so "12.50" is stored. A value that does not parse above
	 * zero is dropped silently when Ok is pressed.
	 */
	private void promptAmount() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Amount");

		amountInput = new PaynetDecimalEditText(this);
		amountInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		alert.setView(amountInput);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				double amount = Util.parseDouble(amountInput.getText().toString());
				if (amount > 0) {
					cartListener.updateItemAmount(selIndex, amountInput.getText().toString());
					reloadData();
				}
			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

		alert.show();
	}

	/**
	 * Follows the same flow as promptAmount, but the value goes to updateItemDiscount tagged "$"
	 * rather than "%".
	 */
	private void promptDiscountAmount() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Discount Amount");

		amountInput = new PaynetDecimalEditText(this);
		amountInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		alert.setView(amountInput);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				double amount = Util.parseDouble(amountInput.getText().toString());
				if (amount > 0) {
					cartListener.updateItemDiscount(selIndex, amountInput.getText().toString(), "$");
					reloadData();
				}
			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

		alert.show();
	}
	
	/**
	 * Accepts whole numbers only. For example, typing 15 parses to 15, so the discount becomes
	 * "15" with kind "%"; entering 0 leaves the item unchanged.
	 */
	private void promptDiscountPercent() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Discount Percent");

		quantityInput = new EditText(this);
		quantityInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		alert.setView(quantityInput);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				int discountPercent = Util.parseInt(quantityInput.getText().toString());
				if (discountPercent > 0) {
					cartListener.updateItemDiscount(selIndex, quantityInput.getText().toString(), "%");
					reloadData();
				}
			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

		alert.show();
	}
	
	/**
	 * Unlike the other prompts, this one passes the parsed double on, and the decimal flag allows
	 * fractional quantities such as 1.5.
	 */
	private void promptQuantity() {
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Quantity");

		quantityInput = new EditText(this);
		quantityInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		alert.setView(quantityInput);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				double quantity = Util.parseDouble(quantityInput.getText().toString());
				if (quantity > 0) {
					cartListener.updateItemQuantity(selIndex, quantity);
					reloadData();
				}
			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

		alert.show();
	    
	}
	
	private void promptTaxRate() {
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Tax Rate");

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		
		// The tapped list position indexes taxIds directly, so position 0 ("None") sends the empty
		// id to Util.initFromDB, and the result becomes the item's rate.
		alert.setItems(taxNames, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				cartListener.updateItemTaxRate(selIndex,
				Util.initFromDB(getPaynetApplication(), TaxRate.class, taxIds.get(item)));
				reloadData();
			}
		});
		
		alert.show();
		
	}
	
	/**
	 * Builds one TransactionCartItem for each cart index from 0 to getNumItemsInCart()-1. It
	 * formats the subtotal, tax and discount as amount strings and passes null for the rate when
	 * an item has none, then hands the new list to the adapter and notifies it. For example, a
	 * two-item cart yields rows for indices 0 and 1.
	 */
	private void reloadData() {

		int tot = cartListener.getNumItemsInCart();

		items = new ArrayList<TransactionCartItem>();
		for (int i = 0; i < tot; i++) {
			CartProduct cp = cartListener.getCartItem(i);
			items.add(new TransactionCartItem(
				cp.getProduct().getName(),
				cp.getFormattedQuantity(),
				Util.formatAmountAsString(cp.getSubTotal()),
				Util.formatAmountAsString(cp.getTaxTotal()),
				cp.getRate() == null ? null : cp.getRate().toString(),
				cp.getProduct().getImageUrl(),
				Util.formatAmountAsString(cp.getDiscountTotal())
			));
		}
		adapter.setTransactionCartItems(items);
		adapter.notifyDataSetChanged();

	}

	/**
	 * The product list opens only if the user confirms the dialog from promptAddProduct; this
	 * screen then closes.
	 */
	private void addProduct() {
		promptAddProduct(new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				startActivity(ProductListActivity.class);
				finish();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_process:
			finish();
			return true;
		// Opening customers also closes the cart screen.
		case R.id.menu_customers:
			startActivity(CustomerListActivity.class);
			finish();
			return true;
		case R.id.menu_products:
			addProduct();
			return true;
		default:
		}
		return super.onOptionsItemSelected(item);
	}
}
