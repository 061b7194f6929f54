/*
 * Holds one invoice line as plain strings and converts it to and from a string map for the entity
 * base class. getParams writes nine named keys and updateParams reads the same nine back, so a map
 * built by one round-trips through the other. The id travels outside the map and is passed on its
 * own. Quantity, amount, tax and discount stay as text and are never parsed here.
 */
package com.ralnovex.paynet.entity;

import java.util.HashMap;

/**
 * A product line of an invoice or quote in "invoice_products".
 */
public class InvoiceProducts extends EntityBase {
	private static final long serialVersionUID = 4817196093476390277L;

	/**
	 * Starts null rather than empty; only setId or updateParams gives it a value.
	 */
	private String id = null;
	private String invoiceId = "";
	private String productId = "";
	private String productName = "";
	private String quantity = "";
	private String amount = "";
	private String tax = "";
	private String taxDescription = "";
	private String discount = "";
	private String username = "";

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getTableName() {
		return "invoice_products";
	}

	@Override
	public String getIdentityColumnName() {
		return "ID";
	}

	@Override
	public HashMap<String, String> getParams() {
		// Key spelling and case must match updateParams exactly, because HashMap lookups are
		// case-sensitive; a mismatch would silently drop the field on the way back in.
		HashMap<String, String> retHash = new HashMap<String, String>();
		retHash.put("InvoiceID", getInvoiceId());
		retHash.put("ProductID", getProductId());
		retHash.put("ProductName", getProductName());
		retHash.put("Quantity", getQuantity());
		retHash.put("Amount", getAmount());
		retHash.put("Tax", getTax());
		retHash.put("TaxDescription", getTaxDescription());
		retHash.put("Discount", getDiscount());
		retHash.put("Username", getUsername());
		return retHash;
	}

	@Override
	public void updateParams(String id, HashMap<String, String> ht) {
		// Every field is overwritten. A key absent from ht makes HashMap.get return null, so a
		// field that started as "" can be null after this call.
		this.id = id;
		setInvoiceId(ht.get("InvoiceID"));
		setProductId(ht.get("ProductID"));
		setProductName(ht.get("ProductName"));
		setQuantity(ht.get("Quantity"));
		setAmount(ht.get("Amount"));
		setTax(ht.get("Tax"));
		setTaxDescription(ht.get("TaxDescription"));
		setDiscount(ht.get("Discount"));
		setUsername(ht.get("Username"));
	}

	public String getInvoiceId() {
		return invoiceId;
	}

	public void setInvoiceId(String invoiceId) {
		this.invoiceId = invoiceId;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getQuantity() {
		return quantity;
	}

	public void setQuantity(String quantity) {
		this.quantity = quantity;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getTax() {
		return tax;
	}

	public void setTax(String tax) {
		this.tax = tax;
	}

	public String getTaxDescription() {
		return taxDescription;
	}

	public void setTaxDescription(String taxDescription) {
		this.taxDescription = taxDescription;
	}

	public String getDiscount() {
		return discount;
	}

	public void setDiscount(String discount) {
		this.discount = discount;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
