/*
 * Catalogue product whose fields, including price, are all held as strings. getParams and
 * updateParams use the same seven keys, so a map from one restores the other. The id stays out of
 * the map and is passed separately.
 */
package com.ralnovex.paynet.entity;

import java.util.HashMap;

public class Product extends EntityBase {
	private static final long serialVersionUID = -4154583303932449533L;

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	private String id;
	private String name = "";
	private String sku = "";
	private String upc = "";
	/**
	 * Price as text; CartProduct parses it with Double.parseDouble, so it must hold a plain
	 * number.
	 */
	private String amount = "";
	private String username = "";
	private String defaultTaxId = "";
	private String imageUrl = "";

	public Product() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSku() {
		return sku;
	}

	public void setSku(String sku) {
		this.sku = sku;
	}

	public String getUpc() {
		return upc;
	}

	public void setUpc(String upc) {
		this.upc = upc;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	@Override
	public String getTableName() {
		return "product";
	}

	@Override
	public String getIdentityColumnName() {
		return "ID";
	}

	@Override
	public HashMap<String, String> getParams() {
		HashMap<String, String> retHash = new HashMap<String, String>();
		retHash.put("Name", getName());
		retHash.put("Amount", getAmount());
		retHash.put("SKU", getSku());
		retHash.put("UPC", getUpc());
		retHash.put("Username", getUsername());
		retHash.put("DefaultTaxId", getDefaultTaxId());
		retHash.put("ImageUrl", getImageUrl());
		return retHash;
	}

	@Override
	public void updateParams(String id, HashMap<String, String> ht) {
		this.id = id;
		// Keys missing from ht set fields to null, because HashMap.get returns null, replacing the
		// "" defaults.
		setName(ht.get("Name"));
		setAmount(ht.get("Amount"));
		setSku(ht.get("SKU"));
		setUpc(ht.get("UPC"));
		setUsername(ht.get("Username"));
		setDefaultTaxId(ht.get("DefaultTaxId"));
		setImageUrl(ht.get("ImageUrl"));
	}
	
	public void setDefaultTaxId(String defaultTaxId) {
		this.defaultTaxId = defaultTaxId;
	}

	public String getDefaultTaxId() {
		return defaultTaxId;
	}
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	
	public String getImageUrl() {
		return imageUrl;
	}
}
