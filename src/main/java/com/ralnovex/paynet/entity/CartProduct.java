/*
 * Models one cart line: a product, a quantity, an optional discount and an optional tax rate.
 * Money amounts are derived each time from the product's price string. The subtotal is quantity
 * times price, the discount is taken from that subtotal, and tax applies to the discounted amount.
 * getParams flattens these values into trans_products columns, so setTransParams should run before
 * it or transId stays null and Username stays empty.
 */
package com.ralnovex.paynet.entity;

import com.ralnovex.paynet.util.StringUtils;
import com.ralnovex.paynet.util.Util;

import java.util.HashMap;

public class CartProduct extends EntityBase {
	private static final long serialVersionUID = -4705970729158723291L;

	private String id = null;
	/**
	 * Starts at 0, but the constructor always sets it to 1.
	 */
	private double quantity = 0.0;
	/**
	 * Parsed as a number only when discountType is non-empty, so a null discount is harmless while
	 * the type is unset.
	 */
	private String discount = null;
	private String discountType = null;
	private Product product = null;
	private TaxRate rate = null;
	private String transId = null;
	private String username = "";

	public CartProduct(Product product, TaxRate rate) {
		this.product = product;
		this.rate = rate;
		this.quantity = 1;
	}

	public void setQuantity(double quantity) {
		this.quantity = quantity;
	}

	public double getQuantity() {
		return quantity;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public Product getProduct() {
		return product;
	}
	
	public void setRate(TaxRate rate) {
		this.rate = rate;
	}

	public TaxRate getRate() {
		return rate;
	}

	public double getSubTotal() {	
			// Parses the product price on every call; a non-numeric amount makes
			// Double.parseDouble throw NumberFormatException.
			return quantity * Double.parseDouble(product.getAmount());
	}
	public double getSubTotalPostDiscount() {	
		double subtotal = getSubTotal();
		double discount = getDiscountTotal();
		subtotal -= discount;
		// Floors at zero: a flat discount of 30 on a subtotal of 20 gives 0, not -10.
		if (subtotal < 0) {
			subtotal = 0;
		}
		return subtotal;
	}
	public double getDiscountTotal() {
		double subtotal = getSubTotal();
		if (!StringUtils.isEmpty(discountType)) {
			// "%" means a percentage of the subtotal; any other non-empty type is read as a flat
			// amount.
			if (discountType.equals("%")) {
				// Goes through Util.formatAmountAsString and back, so the percentage discount
				// equals its formatted amount, e.g. "10" on a subtotal of 25 starts as 2.5.
				return Double.parseDouble(Util.formatAmountAsString(Double.parseDouble(discount) / 100.0 * subtotal));
			}
			else {
				return Double.parseDouble(discount);
			}
		}
		else {
			return 0.0;
		}
	}


	public double getTaxTotal() {
		// A rate of "8" becomes 0.08, so a discounted subtotal of 50 gives tax of 4.0; without a
		// rate, tax is zero.
		double d = rate == null ? 0.0 : Util.parseDouble(rate.getRate()) / 100.0;
		return getSubTotalPostDiscount() * d;
	}

	public double getTotal() {
		return getSubTotalPostDiscount() + getTaxTotal();
	}

	public void setTransParams(String transId, String username) {
		this.transId = transId;
		this.username = username;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getIdentityColumnName() {
		return "ID";
	}

	@Override
	public String getTableName() {
		return "trans_products";
	}

	@Override
	public void updateParams(String id, HashMap<String, String> ht) {
		// Stores only the id and ignores the map, so a cart line is never reloaded from stored
		// columns.
		this.id = id;
	}

	public String getFormattedQuantity() {
		String q = Double.toString(quantity);		
		// Drops a trailing ".0", so 2.0 shows as "2" while 2.5 stays "2.5".
		if (q.endsWith(".0")) {
			q = q.replace(".0", "");
		}
		return q;
	}

	@Override
	public HashMap<String, String> getParams() {
		HashMap<String, String> ret = new HashMap<String, String>();
		ret.put("ProductName", product.getName());
		ret.put("Quantity", getFormattedQuantity());
		ret.put("Amount", Util.formatAmountAsString(getSubTotal()));
		ret.put("Tax", Util.formatAmountAsString(getTaxTotal()));
		ret.put("Discount", Util.formatAmountAsString(getDiscountTotal()));
		ret.put("TaxDescription", rate == null ? "" : rate.toString());
		ret.put("Username", username);
		ret.put("transId", transId);
		ret.put("ProductID", product.getId());
		return ret;
	}
	
	public void setDiscount(String discount) {
		this.discount = discount;
	}

	public String getDiscount() {
		return discount;
	}
	
	public void setDiscountType(String discountType) {
		this.discountType = discountType;
	}

	public String getDiscountType() {
		return discountType;
	}

}
