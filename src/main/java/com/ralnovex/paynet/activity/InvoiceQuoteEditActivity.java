/*
 * Shared editor for an invoice or a quote: subclasses choose which through isInvoice and supply
 * the status list. onCreate loads the record, or a blank one dated today, and rebuilds the cart
 * from its invoice_products rows. It can then restore state handed back in the extras and apply a
 * passed customer or product before filling the form. The cartProducts list is the shared state:
 * the cart callbacks edit it, and recomputeCartTotal writes the total and balance into both the
 * form and the invoice. Saving validates the form, writes the invoice and one row per cart line,
 * deletes rows whose products left the cart, and queues everything on one SyncSender.
 */
package com.ralnovex.paynet.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralnovex.paynet.BaseActivity;
import com.ralnovex.paynet.CartListenerActivity;
import com.ralnovex.paynet.DatabaseActivity;
import com.ralnovex.paynet.R;
import com.ralnovex.paynet.entity.CartProduct;
import com.ralnovex.paynet.entity.Customer;
import com.ralnovex.paynet.entity.EntityBase;
import com.ralnovex.paynet.entity.Invoice;
import com.ralnovex.paynet.entity.InvoiceProducts;
import com.ralnovex.paynet.entity.Product;
import com.ralnovex.paynet.entity.TaxRate;
import com.ralnovex.paynet.util.FakeMenuItem;
import com.ralnovex.paynet.util.FakeMenuOnClickListener;
import com.ralnovex.paynet.util.StringUtils;
import com.ralnovex.paynet.util.SyncSender;
import com.ralnovex.paynet.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public abstract class InvoiceQuoteEditActivity extends DatabaseActivity implements CartListenerActivity 
{
	/**
	 * Cart lines in display order. The pos and index arguments of the cart callbacks are positions
	 * in this list. toHash puts this same list into its map, and fromHash replaces it with the
	 * list from a map.
	 */
	ArrayList< CartProduct > cartProducts = new ArrayList< CartProduct >();
	Invoice invoice = null;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);

    	setContentView(R.layout.invoice_edit);        

        setImageButton(R.id.invoice_toolbar_customers, R.id.menu_customers);
        setImageButton(R.id.invoice_toolbar_products, R.id.menu_products);
        
		TextView tf = (TextView)this.findViewById(R.id.top_title);
		tf.setText(Html.fromHtml(tf.getText().toString()));
		tf.setMovementMethod(LinkMovementMethod.getInstance());
        
		// get args, see if this is an edit activity
		String id = null;
		Bundle extras = this.getIntent().getExtras();
		if (extras != null && extras.containsKey("id"))
			id = extras.getString("id");
		
		// An empty id on the loaded invoice marks a new record. Only a stored invoice gets its
		// lines and date reloaded below.
		invoice = Util.initFromDB(this.getPaynetApplication(),Invoice.class, id);
		if (!StringUtils.isEmpty(invoice.getId()) ) 
		{		
			// The loop reads columns by position, so this select order matters: 1 ProductID, 2
			// Discount, 3 quantity, 4 TaxDescription, 6 Amount, 7 ProductName.
			Cursor cur = this.getPaynetApplication().
					getDB().
		        	rawQuery(
		        		"select ID, ProductID, Discount, quantity, TaxDescription, Tax, Amount, ProductName from invoice_products where Username = ? and InvoiceID = ?",
		        		new String[] {
		        				this.getPaynetApplication().getLoggedInUsername(),
		        				invoice.getId()}
		        	);
			if (cur.moveToFirst())
			{
				do
				{
					Product p = Util.initFromDB(this.getPaynetApplication(),Product.class, cur.getString(1));
					// When the product has no local record, it is rebuilt from the row. Its unit
					// amount is the row Amount divided by quantity, so Amount "30.00" with
					// quantity "3" gives 10.00. A quantity text of exactly "1" copies the amount
					// text unchanged.
					if (StringUtils.isEmpty(p.getId()))
					{
						if (cur.getString(3).equals("1"))
							p.setAmount(cur.getString(6));
						else
							p.setAmount(Util.formatAmountAsString(
								Util.parseDouble(cur.getString(6)) / Util.parseDouble(cur.getString(3)) ));
						p.setName(cur.getString(7));
						p.setId(cur.getString(1));
					}
				
					TaxRate tr = null;
					String tax_description = cur.getString(4);
					if (! StringUtils.isEmpty(tax_description) )
					{
						// stored as "Description (Rate%)"
						tr = new TaxRate();
						// Splits "GST (5%)" into description "GST" and rate "5". The stored text
						// must contain " (" for parts[1] to exist.
						String [] parts = tax_description.split(Pattern.quote(" ("));
						tr.setDescription(parts[0]);
						tr.setRate(parts[1].split(Pattern.quote("%)"))[0]);
					}
				
					CartProduct cp = new CartProduct(p, tr);
					// The row holds no discount type, so the stored discount is reloaded as a "$"
					// amount.
					cp.setDiscount(cur.getString(2));
					cp.setDiscountType("$");
					cp.setQuantity(Util.parseDouble(cur.getString(3)));
					cartProducts.add(cp);
				} while (cur.moveToNext());
			}
			cur.close();
			// The stored date is converted to the form's format, so the save handler's guiToDB can
			// convert it back.
			invoice.setInvoiceDate(Invoice.dbToGui(invoice.getInvoiceDate()));
		}
		else
		{
			// New records default to today in MM/dd/yyyy, the format the save check asks the user
			// for.
			SimpleDateFormat sdf=new SimpleDateFormat("MM/dd/yyyy");
			invoice.setInvoiceDate(sdf.format(new Date()));
		}
        
        Customer cus = Util.initFromDB(this.getPaynetApplication(),Customer.class, invoice.getCustomerId());
        
        if (extras != null && extras.containsKey("loadEntity"))
        {
        	// The earlier editor state is restored from a map with toHash's keys before the passed
        	// entity is applied. The customer is reloaded because the restored customerId may
        	// differ from the one first loaded.
        	if (extras.containsKey("previousActivity"))
        	{
        		this.fromHash((HashMap<String, Object>) extras.getSerializable("previousActivity"));
        		cus = Util.initFromDB(this.getPaynetApplication(),Customer.class, invoice.getCustomerId());
        	}
        	        	
        	EntityBase eb = (EntityBase)extras.getSerializable("loadEntity");
        	// A passed customer overrides the restored customer id. A passed product is merged
        	// into the cart, which also recomputes totals and opens the cart list.
        	if (eb instanceof Customer)
        	{
        		invoice.setCustomerId( eb.getId() );
        		cus = (Customer)eb;
        	}
        	else if (eb instanceof Product)
        	{        		
        		this.addProductToCart((Product)eb);
        	}
        }
        
        List<String> statusOptions = this.getStatusOptions(); 
        
        // The spinner lists exactly getStatusOptions(). A stored status not in that list gives
        // indexOf -1 for setSelection below.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,statusOptions);
        
        Spinner spinner = (Spinner)findViewById(R.id.invoice_edit_status);
        spinner.setAdapter(adapter);

        ((TextView)findViewById(R.id.invoice_edit_number)).setText( invoice.getInvoiceNumber() );
        ((TextView)findViewById(R.id.invoice_edit_description)).setText( invoice.getInvoiceDescription() );
        ((Spinner)findViewById(R.id.invoice_edit_status)).setSelection( statusOptions.indexOf( invoice.getInvoiceStatus() ) );
        ((TextView)findViewById(R.id.invoice_edit_date)).setText( invoice.getInvoiceDate() );
        ((TextView)findViewById(R.id.invoice_edit_total_amount)).setText( invoice.getTotalAmount() );
        ((TextView)findViewById(R.id.invoice_edit_paid_amount)).setText( invoice.getPaidAmount() );
        ((TextView)findViewById(R.id.invoice_edit_balance_amount)).setText( invoice.getBalanceAmount() );
        ((CheckBox)findViewById(R.id.invoice_edit_is_closed)).setChecked( invoice.getIsClosed().equals("Y"));
        ((TextView)findViewById(R.id.invoice_edit_public_notes)).setText( invoice.getPublicNotes() );
        ((TextView)findViewById(R.id.invoice_edit_private_notes)).setText( invoice.getPrivateNotes() );
        ((TextView)findViewById(R.id.invoice_edit_customer)).setText(cus.getFirstName() + " " + cus.getLastName());
        
        ((Button)findViewById(R.id.invoice_edit_save_btn)).setOnClickListener(new View.OnClickListener()
		{
            public void onClick(View v) 
            {
            	// Checks run in order and stop at the first failure, so only one alert shows per
            	// tap.
            	if (preventOfflineModification())
            		return;
            	
            	if ( StringUtils.isEmpty( invoice.getCustomerId() ) )
            	{
            		showAlert("Please select a customer");
            		return;
            	}
            	
                if (((TextView)findViewById(R.id.invoice_edit_number)).getText().length() == 0)
                {
                	showAlert("Please enter the number");
                	return;
                }
                
                if (((TextView)findViewById(R.id.invoice_edit_description)).getText().length() == 0)
                {
                	showAlert("Please enter the title");
                	return;
                }
                	
                // An empty result from guiToDB is treated as a date that is not in MM/DD/YYYY
                // form.
                String invoiceDate = Invoice.guiToDB(((TextView)findViewById(R.id.invoice_edit_date)).getText().toString());
                
                if (StringUtils.isEmpty(invoiceDate))
                {
                    showAlert("Please enter the the date in MM/DD/YYYY format.");
                    return;
                }

                String amount = ((TextView)findViewById(R.id.invoice_edit_total_amount)).getText().toString();
                // The total field is filled by recomputeCartTotal, so a zero-value cart shows
                // "0.00" and is rejected here like an empty field.
                if (amount.length() == 0 || amount.equals("0.00"))
                {
                	showAlert("Please enter the amount");
                	return;
                }

                // The flag comes from the subclass, not from the stored record, so the same row
                // type serves both invoices and quotes.
                invoice.setIsInvoice(isInvoice()?"Y":"N");
                invoice.setInvoiceNumber( ((TextView)findViewById(R.id.invoice_edit_number)).getText().toString() );
                invoice.setInvoiceDescription( ((TextView)findViewById(R.id.invoice_edit_description)).getText().toString() );
                invoice.setInvoiceStatus( ((Spinner)findViewById(R.id.invoice_edit_status)).getSelectedItem().toString() );
                invoice.setInvoiceDate(invoiceDate);
                invoice.setTotalAmount( ((TextView)findViewById(R.id.invoice_edit_total_amount)).getText().toString() );
                invoice.setPaidAmount( ((TextView)findViewById(R.id.invoice_edit_paid_amount)).getText().toString() );
                invoice.setBalanceAmount( ((TextView)findViewById(R.id.invoice_edit_balance_amount)).getText().toString() );
                invoice.setIsClosed( ((CheckBox)findViewById(R.id.invoice_edit_is_closed)).isChecked()?"Y":"N" );
                invoice.setPublicNotes( ((TextView)findViewById(R.id.invoice_edit_public_notes)).getText().toString() );
                invoice.setPrivateNotes( ((TextView)findViewById(R.id.invoice_edit_private_notes)).getText().toString() );
                invoice.setUsername( getPaynetApplication().getLoggedInUsername() );
                
                // The invoice is saved first. The row lookup and each line's InvoiceId below use
                // invoice.getId() after this save.
                Util.saveToDB(getPaynetApplication(),invoice);
                
                Cursor cur = getPaynetApplication().
        				getDB().
    		        	rawQuery(
    		        		"select ID, ProductID from invoice_products where Username = ? and InvoiceID = ?",
    		        		new String[] {
    		        				getPaynetApplication().getLoggedInUsername(),
    		        				invoice.getId()}
    		        	);
    			
    			// product id -> existing invoice_products row id
    			Map<String,String> productToRowId = new HashMap<String,String>();
    			// Maps each existing line to its product so a cart line updates that row instead
    			// of adding another. If two rows share a product id, the later row's id wins.
    			if (cur.moveToFirst())
    			{
    				do
    				{
    					productToRowId.put(cur.getString(1),cur.getString(0));
    				} while (cur.moveToNext());
    			}
    			cur.close();
    			
    			// On a sync error the listener returns early, so the editor stays open with the
    			// form as entered.
    			SyncSender ss = new SyncSender(getPaynetApplication(),getActivity(), new SyncSender.SyncListener()
    			{
					@Override
					public BaseActivity getBaseActivity() {
						return InvoiceQuoteEditActivity.this.getActivity();
					}

					@Override
					public void syncFinished(boolean didError) {
						if ( didError )
							return;
						
						Bundle b = new Bundle();
		        			b.putString("id", invoice.getId());
		        		
						// On success the view screen for the saved invoice or quote replaces this editor.
						reloadActivity(isInvoice() ? InvoiceViewActivity.class : QuoteViewActivity.class, b);
						finish();
					}    				
    			});
    			
                ss.addToSync(invoice);
                
                for (CartProduct cp : cartProducts)
				{
					InvoiceProducts ip = new InvoiceProducts();
							
					HashMap<String,String> params = cp.getParams();
					// The id is null when this product has no existing row for the invoice.
					ip.setId( productToRowId.get( params.get("ProductID") ) );
					ip.setProductName( params.get("ProductName") );
					ip.setQuantity( params.get("Quantity") );
					ip.setAmount( params.get("Amount") );
					ip.setTax( params.get("Tax") );
					ip.setDiscount( params.get("Discount") );
					ip.setTaxDescription( params.get("TaxDescription") );
					ip.setUsername(getPaynetApplication().getLoggedInUsername());
					ip.setInvoiceId(invoice.getId());
					ip.setProductId(params.get("ProductID"));
					
					// Removing the entry marks that row as kept, so the deletion pass below skips
					// it.
					productToRowId.remove(params.get("ProductID"));
					
					Util.saveToDB(getPaynetApplication(),ip);
                    
                    ss.addToSync(ip);
				}
                
                // rows left over are products no longer in the cart
                for (String id : productToRowId.values())
                {
                	// Each leftover row is loaded, deleted locally and queued for deletion on the
                	// same sync as the saves.
                	InvoiceProducts ip = Util.initFromDB(getPaynetApplication(), InvoiceProducts.class, id);
                
                	Util.deleteFromDB(getPaynetApplication(), ip);
                	
                	ss.markForDeletion(ip);
                }
                
                // Sync starts only after the invoice, every line and every deletion are queued.
                ss.sync();
            }
        });
    }
    
	public abstract boolean isInvoice();
	public abstract List<String> getStatusOptions();
	
    /**
     * Makes a toolbar button act like the menu item with menu_id, through FakeMenuOnClickListener.
     * A button missing from the layout is skipped.
     */
    private void setImageButton(int btn_id, int menu_id)
    {
    	ImageButton btn = (ImageButton)findViewById(btn_id);
        if (btn != null)
        	btn.setOnClickListener(new FakeMenuOnClickListener(this,new FakeMenuItem(menu_id)));
    }
    
    /**
     * A product already in the cart is matched by id, with null matching null, and its quantity
     * goes up by one, for example 2 to 3. Otherwise a new line is added with the product's default
     * tax rate. Either way totals are recomputed and the cart list opens.
     */
    private void addProductToCart(Product product)
    {
    	boolean found = false;
        Iterator< CartProduct > it = cartProducts.iterator(); 
        while ( it.hasNext() )
        {
        	CartProduct cp = it.next();
        	String cartProductId = cp.getProduct().getId();
        	if ( cartProductId == null ? product.getId() == null : cartProductId.equals(product.getId()) )
        	{
        		found = true;
        		cp.setQuantity(cp.getQuantity() + 1);
        		break;
        	}
        }
        
        if ( !found )
        	cartProducts.add(new CartProduct(
        			product,
        			Util.initFromDB(getPaynetApplication(),TaxRate.class, product.getDefaultTaxId())));
        
        recomputeCartTotal();        
               	
        startActivity(CartListActivity.class);
    }
    
	/**
	 * The keys must match those toHash writes. The cart list is replaced by the stored list, not
	 * merged. Missing keys set the fields to null.
	 */
	public void fromHash(HashMap<String, Object> h) 
	{
		cartProducts = (ArrayList<CartProduct>)h.get("cartProducts");
		invoice.setId((String)h.get("id"));
		invoice.setCustomerId((String)h.get("customerId"));
		invoice.setInvoiceNumber((String)h.get("invoiceNumber"));
		invoice.setInvoiceDescription((String)h.get("invoiceDescription"));
		invoice.setInvoiceStatus((String)h.get("invoiceStatus"));
		invoice.setInvoiceDate((String)h.get("invoiceDate"));
		invoice.setTotalAmount((String)h.get("invoiceTotalAmount"));
		invoice.setBalanceAmount((String)h.get("invoiceBalanceAmount"));
		invoice.setPaidAmount((String)h.get("invoicePaidAmount"));
		invoice.setIsClosed((String)h.get("invoiceIsClosed"));
		invoice.setPublicNotes((String)h.get("invoicePublicNotes"));
		invoice.setPrivateNotes((String)h.get("invoicePrivateNotes"));		
	}

	/**
	 * Form fields are read instead of the invoice, so unsaved edits survive the round trip. id and
	 * customerId come from the invoice because they have no form field.
	 */
	@Override
	public HashMap<String, Object> toHash() 
	{
		HashMap<String,Object> retHash = new HashMap<String,Object>();
		retHash.put("id", invoice.getId());
		retHash.put("customerId", invoice.getCustomerId());
		retHash.put("invoiceNumber", ((TextView)findViewById(R.id.invoice_edit_number)).getText().toString());
		retHash.put("invoiceDescription", ((TextView)findViewById(R.id.invoice_edit_description)).getText().toString());
		retHash.put("invoiceStatus", ((Spinner)findViewById(R.id.invoice_edit_status)).getSelectedItem().toString());
		retHash.put("invoiceDate", ((TextView)findViewById(R.id.invoice_edit_date)).getText().toString());
		retHash.put("invoiceTotalAmount", ((TextView)findViewById(R.id.invoice_edit_total_amount)).getText().toString());
		retHash.put("invoiceBalanceAmount", ((TextView)findViewById(R.id.invoice_edit_balance_amount)).getText().toString());
		retHash.put("invoicePaidAmount", ((TextView)findViewById(R.id.invoice_edit_paid_amount)).getText().toString());
		retHash.put("invoiceIsClosed", ((CheckBox)findViewById(R.id.invoice_edit_is_closed)).isChecked()?"Y":"N");
		retHash.put("invoicePublicNotes", ((TextView)findViewById(R.id.invoice_edit_public_notes)).getText().toString());
		retHash.put("invoicePrivateNotes", ((TextView)findViewById(R.id.invoice_edit_private_notes)).getText().toString());
		retHash.put("cartProducts",cartProducts);
		
		return retHash;
	}
	
	@Override
	public void removeItemFromCart(int pos) 
	{
		// pos is a cartProducts index. Every cart change below ends with recomputeCartTotal, so
		// the form and invoice totals follow the cart.
		cartProducts.remove(pos);
       	
		recomputeCartTotal();
	}
	
	@Override
	public void updateItemTaxRate( int pos, TaxRate rate )
	{
		CartProduct prod = cartProducts.get(pos);
		
		prod.setRate(rate);
		
		recomputeCartTotal();
	}
	
	/**
	 * Balance is total minus the invoice's paid amount, for example 150.00 - 40.00 = 110.00. The
	 * paid amount is read from the invoice, not from the form field, so an unsaved edit in the
	 * paid field is not used here.
	 */
	private void recomputeCartTotal()
	{
	  	((TextView)findViewById(R.id.invoice_edit_total_amount)).setText(Util.formatAmountAsString(getTotal()));
	  	invoice.setTotalAmount(Util.formatAmountAsString(getTotal()));
    	
		String balanceAmount = Util.formatAmountAsString(Util.parseDouble(invoice.getTotalAmount()) - Util.parseDouble(invoice.getPaidAmount()));
		((TextView)findViewById(R.id.invoice_edit_balance_amount)).setText(balanceAmount);
		invoice.setBalanceAmount(balanceAmount);
	}

	/**
	 * Sums each line's own getTotal, so any line-level discount and tax apply before summing. An
	 * empty cart gives 0.
	 */
	private double getTotal()
	{
        Iterator< CartProduct > it = cartProducts.iterator(); 
        double ret = 0;
        while ( it.hasNext() )
        {
        	ret += it.next().getTotal();
        }
        
		return ret;
	}
	
	@Override
	public void updateItemDiscount( int pos, String discount, String discountType )
	{
		CartProduct prod = cartProducts.get(pos);
		
		prod.setDiscount(discount);
		prod.setDiscountType(discountType);

	  	recomputeCartTotal();
	}
	
	@Override
	public void updateItemQuantity( int pos, double quantity )
	{
       	cartProducts.get(pos).setQuantity( quantity );
       	
       	recomputeCartTotal();
	}
	
	@Override
	public void updateItemAmount( int pos, String amount )
	{
		// Sets the unit amount on this line's product object, which the line's total is computed
		// from.
		cartProducts.get(pos).getProduct().setAmount(amount);
		recomputeCartTotal();
	}
	
	@Override
	public CartProduct getCartItem(int index)
	{
		return cartProducts.get(index);
	}
	
	@Override
	public int getNumItemsInCart()
	{
		return cartProducts.size();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	  switch (item.getItemId())
	  {
	  case R.id.menu_products:
		  // With items in the cart, the products menu opens the cart list instead of the default
		  // menu handling.
		  if ( this.getNumItemsInCart() > 0 )
		  {
			  this.startActivity(CartListActivity.class);
			  return true;
		  }
		  // empty cart: handled like any other item
      default:
          return super.onOptionsItemSelected(item);
	  }
	}
}
