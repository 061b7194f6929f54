/*
 * Carries one payment record as strings and maps it to and from a key/value map. Several keys
 * differ from the field names: status is stored as cardResponse, authCode as approvNum, creditCard
 * as CC_Number and address as Street. getParams writes every field plus transDateTime, which it
 * derives from dateTime through Util.dbDateToIso. updateParams reads every key except that derived
 * one, so the value is rebuilt on each write rather than kept in the object. The overrides of
 * getType, getReason, getAmount, getCreditCard and getSignatureUrl satisfy TransactionBase, so
 * code holding the base type reads these same fields.
 */
package com.ralnovex.paynet.entity;

import com.ralnovex.paynet.util.Util;

import java.util.HashMap;

/**
 * A live transaction in "securepay_payment", as the payment server answered it. transDateTime is the
 * sortable form of datetime.
 */
public class Transaction extends TransactionBase {
	private static final long serialVersionUID = 3391860735622316587L;

	/**
	 * Stays null until setId or updateParams supplies one; every other field starts as "".
	 */
	private String id = null;
	private String type = "";
	private String status = "";
	private String authCode = "";
	private String dateTime = "";
	private String avsResponse = "";
	private String reason = "";
	private String recordNumber = "";
	private String amount = "";
	private String creditCard = "";
	private String name = "";
	private String address = "";
	private String city = "";
	private String state = "";
	private String zip = "";
	private String email = "";
	private String tip = "";
	private String signatureUrl = "";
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
		return "securepay_payment";
	}

	@Override
	public String getIdentityColumnName() {
		return "ID";
	}

	@Override
	public HashMap<String, String> getParams() {
		// Keys must match the ones updateParams reads, mixed case included, for a record to
		// survive a round trip.
		HashMap<String, String> retHash = new HashMap<String, String>();
		retHash.put("Type", getType());
		retHash.put("cardResponse", getStatus());
		retHash.put("approvNum", getAuthCode());
		retHash.put("datetime", getDateTime());
		// Derived on every call from the current dateTime, so changing dateTime also changes this
		// value the next time the map is built.
		retHash.put("transDateTime", Util.dbDateToIso(getDateTime()));
		retHash.put("avsResponse", getAvsResponse());
		retHash.put("Reason", getReason());
		retHash.put("recordNumber", getRecordNumber());
		retHash.put("Amount", getAmount());
		retHash.put("CC_Number", getCreditCard());
		retHash.put("Name", getName());
		retHash.put("Street", getAddress());
		retHash.put("City", getCity());
		retHash.put("State", getState());
		retHash.put("Zip", getZip());
		retHash.put("Email", getEmail());
		retHash.put("Tip", getTip());
		retHash.put("SignatureUrl", getSignatureUrl());
		retHash.put("Username", getUsername());
		return retHash;
	}

	@Override
	public void updateParams(String id, HashMap<String, String> ht) {
		// A key missing from ht yields null from HashMap.get and replaces the field's "" default
		// with null.
		this.id = id;
		setType(ht.get("Type"));
		setStatus(ht.get("cardResponse"));
		setAuthCode(ht.get("approvNum"));
		// Only the raw datetime is read back; a transDateTime entry in ht is ignored.
		setDateTime(ht.get("datetime"));
		setAvsResponse(ht.get("avsResponse"));
		setReason(ht.get("Reason"));
		setRecordNumber(ht.get("recordNumber"));
		setAmount(ht.get("Amount"));
		setCreditCard(ht.get("CC_Number"));
		setName(ht.get("Name"));
		setAddress(ht.get("Street"));
		setCity(ht.get("City"));
		setState(ht.get("State"));
		setZip(ht.get("Zip"));
		setEmail(ht.get("Email"));
		setTip(ht.get("Tip"));
		setSignatureUrl(ht.get("SignatureUrl"));
		setUsername(ht.get("Username"));
	}

	@Override
	public String getType() {
		return type;
	}

	/**
	 * setType is an override too, so type can also be set through the base type.
	 */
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

	public String getAuthCode() {
		return authCode;
	}

	public void setAuthCode(String authCode) {
		this.authCode = authCode;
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

	public String getRecordNumber() {
		return recordNumber;
	}

	public void setRecordNumber(String recordNumber) {
		this.recordNumber = recordNumber;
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

	@Override
	public String getSignatureUrl() {
		return signatureUrl;
	}

	public void setSignatureUrl(String signatureUrl) {
		this.signatureUrl = signatureUrl;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
