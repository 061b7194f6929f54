/*
 * Read-only cart line loaded from storage, with every value kept as text. addToHash turns a set of
 * items into parallel lists keyed by field. getTotal recomputes the line total from the stored
 * amount, discount and tax.
 */
package com.ralnovex.paynet.entity;

import com.ralnovex.paynet.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

public class TransactionCartItem {

	private String productName;
	private String quantity;
	private String amount;
	private String tax;
	private String taxDescription;
	private String imageUrl;
	private String discount;

	public TransactionCartItem(String productName, String quantity, String amount, String tax, String taxDescription, String imageUrl, String discount) {
		this.productName = productName;
		this.quantity = quantity;
		this.amount = amount;
		this.tax = tax;
		this.taxDescription = taxDescription;
		this.imageUrl = imageUrl;
		this.discount = discount;
	}
	
	/**
	 * Each call appends one value to each of seven lists, so calling it for every item in order
	 * builds parallel arrays where index i is the same item.
	 */
	public void addToHash(HashMap<String, Object> h) {
		addToHashHelper("CartProductName[]", productName, h);
		addToHashHelper("CartProductQuantity[]", quantity, h);
		addToHashHelper("CartProductAmount[]", amount, h);
		addToHashHelper("CartProductTax[]", tax, h);
		addToHashHelper("CartProductTaxDescription[]", taxDescription, h);
		addToHashHelper("CartProductImageUrl[]", imageUrl, h);
		addToHashHelper("CartProductDiscount[]", discount, h);
	}

	@SuppressWarnings("unchecked")
	private void addToHashHelper(String key, String value, HashMap<String, Object> h) {
		// Creates each list on first use. A non-ArrayList value already under the key would throw
		// ClassCastException at the cast.
		if (!h.containsKey(key)) {
			h.put(key, new ArrayList<String>());
		}
		ArrayList<String> arr = (ArrayList<String>) h.get(key);
		arr.add(value);
	}

	public String getProductName() {
		return productName;
	}

	public String getQuantity() {
		return quantity;
	}

	public String getAmount() {
		return amount;
	}

	public String getTax() {
		return tax;
	}

	public String getTaxDescription() {
		return taxDescription;
	}

	public String getTotal() {
		// Amount 20, discount 5 and tax 1.2 give 16.2. The floor at zero applies only after tax is
		// added.
		double amt = Util.parseDouble(getAmount()) - Util.parseDouble(getDiscount()) + Util.parseDouble(getTax());
		if (amt < 0) {
			amt = 0.0;
		}
		return Util.formatAmountAsString(amt);
	}

	public String getImageUrl() {
		return imageUrl;
	}
	
	public String getDiscount() {
		return discount;
	}
}
