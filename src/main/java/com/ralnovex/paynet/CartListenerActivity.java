package com.ralnovex.paynet;

import com.ralnovex.paynet.entity.CartProduct;
import com.ralnovex.paynet.entity.TaxRate;

import java.util.HashMap;

/**
 * CartListenerActivity is the interface class that listens for actions taken on 
 * the items in the shopping cart.
 * 
 */
public interface CartListenerActivity {
	/** remove Items from the currently active cart */
	public void removeItemFromCart (int itemNumber);
	/** Get total # of items in the currently active cart */
	public int getNumItemsInCart ();
	/** get an item from the active cart */
	public CartProduct getCartItem (int itemNumber);
	/** update the Discount Total (and method CASH / PERCENT) */
	public void updateItemDiscount(int itemNumber, String inputDiscount, String cashOrPercent);
	/** update the amount for the product. */
	void updateItemAmount(int index, String qty);
	/** update the quantity for an item */
	void updateItemQuantity(int index, double qty);
	/** update the taxRate for an item */
	void updateItemTaxRate(int index, TaxRate rate);
	
	/**
	 * This is declared to return HashMap rather than Map, so implementations must produce that
	 * type. Values are untyped, and callers must cast them.
	 */
	HashMap<String, Object> toHash();
}
