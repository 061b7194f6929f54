/*
 * Demo transaction record, mapped between its fields and a HashMap keyed by column name. getParams
 * sends every field but the id, which goes in the identity column TransID. updateParams sets the
 * id and then every field from the map. The type, reason, amount and card getters are overrides,
 * so code holding only a TransactionBase reads these same values.
 */
package com.ralnovex.paynet.entity;

import java.util.HashMap;

/**
 * A demo transaction in "securepay_payment_Demo", shared by all users. Its TransID is "0" until it
 * is saved, and stays "0" when no row matches the id it is loaded with.
 */
public class DemoTransaction extends TransactionBase {
	/**
	 * Transactions travel as Serializable Bundle extras, so this value must change whenever stored
	 * fields change incompatibly.
	 */
	private static final long serialVersionUID = -6480381578405478213L;

	/**
	 * Starts at "0" rather than null, unlike Customer and Invoice; clearId returns to this value.
	 */
	private String id = "0";
	private String authCode = "";
	private String type = "";
	private String status = "";
	private String dateTime = "";
	private String avsResponse = "";
	private String reason = "";
	private String amount = "";
	private String creditCard = "";
	private String name = "";
	private String address = "";
	private String city = "";
	private String state = "";
	private String zip = "";
	private String email = "";
	private String tip = "";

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
		return "securepay_payment_Demo";
	}

	@Override
	public String getIdentityColumnName() {
		return "TransID";
	}

	@Override
	public HashMap<String, String> getParams() {
		// A new map on every call; the keys must stay in step with updateParams, or a field is
		// lost on the round trip.
		HashMap<String, String> retHash = new HashMap<String, String>();
		retHash.put("AuthCode", getAuthCode());
		retHash.put("Type", getType());
		retHash.put("Status", getStatus());
		retHash.put("DateTime", getDateTime());
		retHash.put("AvsResponse", getAvsResponse());
		retHash.put("Reason", getReason());
		retHash.put("Amount", getAmount());
		retHash.put("CreditCard", getCreditCard());
		retHash.put("Name", getName());
		retHash.put("Address", getAddress());
		retHash.put("City", getCity());
		retHash.put("State", getState());
		retHash.put("Zip", getZip());
		retHash.put("Email", getEmail());
		retHash.put("Tip", getTip());
		return retHash;
	}

	@Override
	public void updateParams(String id, HashMap<String, String> ht) {
		// A key missing from the map sets that field to null, not "".
		this.id = id;
		setAuthCode(ht.get("AuthCode"));
		setType(ht.get("Type"));
		setStatus(ht.get("Status"));
		setDateTime(ht.get("DateTime"));
		setAvsResponse(ht.get("AvsResponse"));
		setReason(ht.get("Reason"));
		setAmount(ht.get("Amount"));
		setCreditCard(ht.get("CreditCard"));
		setName(ht.get("Name"));
		setAddress(ht.get("Address"));
		setCity(ht.get("City"));
		setState(ht.get("State"));
		setZip(ht.get("Zip"));
		setEmail(ht.get("Email"));
		setTip(ht.get("Tip"));
	}

	/** Makes the next save insert a new row. */
	public void clearId() {
		id = "0";
	}

	public String getAuthCode() {
		return authCode;
	}

	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public void setType(String type) {
		this.type = type;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getDateTime() {
		return dateTime;
	}

	public void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}

	public String getAvsResponse() {
		return avsResponse;
	}

	public void setAvsResponse(String avsResponse) {
		this.avsResponse = avsResponse;
	}

	@Override
	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	@Override
	public String getAmount() {
		return amount;
	}

	@Override
	public void setAmount(String amount) {
		this.amount = amount;
	}

	@Override
	public String getCreditCard() {
		return creditCard;
	}

	public void setCreditCard(String creditCard) {
		this.creditCard = creditCard;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getTip() {
		return tip;
	}

	public void setTip(String tip) {
		this.tip = tip;
	}
}
