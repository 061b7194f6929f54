/*
 * Named tax rate stored as a percentage string, with the same map round trip as the other
 * entities. Its display form, "description (rate%)", is what CartProduct writes as the line's tax
 * description.
 */
package com.ralnovex.paynet.entity;

import java.util.HashMap;

public class TaxRate extends EntityBase {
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
	private String description = "";
	/**
	 * A percentage as text: "8" means 8%, which CartProduct divides by 100.
	 */
	private String rate = "";
	private String username = "";

	public TaxRate() {
	}

	@Override
	public String getTableName() {
		return "tax_rates";
	}

	@Override
	public String getIdentityColumnName() {
		return "ID";
	}

	@Override
	public HashMap<String, String> getParams() {
		HashMap<String, String> retHash = new HashMap<String, String>();
		retHash.put("Description", getDescription());
		retHash.put("Rate", getRate());
		retHash.put("Username", getUsername());
		return retHash;
	}

	@Override
	public void updateParams(String id, HashMap<String, String> ht) {
		this.id = id;
		setDescription(ht.get("Description"));
		setRate(ht.get("Rate"));
		setUsername(ht.get("Username"));
	}
	
	public String toString() {
		return getTaxRateForDisplay(description, rate);
	}
	
	public static String getTaxRateForDisplay(String description, String rate) {
		// "Sales" and "8" give "Sales (8%)". A null or empty description gives "", so a rate with
		// no description shows nothing.
		return description == null || description.length() == 0 ? "" : description + " (" + rate + "%)";
	}


	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public void setRate(String rate) {
		this.rate = rate;
	}

	public String getRate() {
		return rate;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getUsername() {
		return username;
	}
}
