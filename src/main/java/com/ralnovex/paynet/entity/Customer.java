/*
 * Maps a customer between its fields and a HashMap keyed by column name, in the pattern EntityBase
 * sets. getParams leaves the id out, since the id lives in the identity column "ID". updateParams
 * takes the id separately and reads each field from the map. The keys used in getParams and
 * updateParams must match, or values are lost on the round trip.
 */
package com.ralnovex.paynet.entity;

import java.util.HashMap;

/**
 * A customer row in "customer".
 */
public class Customer extends EntityBase {
	/**
	 * Entities are passed between screens as Serializable Bundle extras, so this value must change
	 * whenever the field layout stops being compatible.
	 */
	private static final long serialVersionUID = -2370452372468734613L;

	/**
	 * Null until the customer is given an id; the other fields start as "" so getParams never
	 * yields null for a new customer.
	 */
	private String id = null;
	private String lastName = "";
	private String firstName = "";
	private String personalStreet = "";
	private String personalCity = "";
	private String personalState = "";
	private String personalZip = "";
	private String email = "";
	private String homePhone = "";
	private String mobilePhone = "";
	private String notes = "";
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
		return "customer";
	}

	@Override
	public String getIdentityColumnName() {
		return "ID";
	}

	@Override
	public HashMap<String, String> getParams() {
		// A new map is built on each call, so changing it leaves the customer as it was.
		HashMap<String, String> retHash = new HashMap<String, String>();
		retHash.put("LastName", getLastName());
		retHash.put("FirstName", getFirstName());
		retHash.put("PersonalStreet", getPersonalStreet());
		retHash.put("PersonalCity", getPersonalCity());
		retHash.put("PersonalState", getPersonalState());
		retHash.put("PersonalZip", getPersonalZip());
		retHash.put("Email", getEmail());
		retHash.put("HomePhone", getHomePhone());
		retHash.put("MobilePhone", getMobilePhone());
		retHash.put("Notes", getNotes());
		retHash.put("Username", getUsername());
		return retHash;
	}

	@Override
	public void updateParams(String id, HashMap<String, String> ht) {
		this.id = id;
		// HashMap.get returns null for a missing key, so a map without a column sets that field to
		// null instead of keeping its old value.
		setLastName(ht.get("LastName"));
		setFirstName(ht.get("FirstName"));
		setPersonalStreet(ht.get("PersonalStreet"));
		setPersonalCity(ht.get("PersonalCity"));
		setPersonalState(ht.get("PersonalState"));
		setPersonalZip(ht.get("PersonalZip"));
		setEmail(ht.get("Email"));
		setHomePhone(ht.get("HomePhone"));
		setMobilePhone(ht.get("MobilePhone"));
		setNotes(ht.get("Notes"));
		setUsername(ht.get("Username"));
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getPersonalStreet() {
		return personalStreet;
	}

	public void setPersonalStreet(String personalStreet) {
		this.personalStreet = personalStreet;
	}

	public String getPersonalCity() {
		return personalCity;
	}

	public void setPersonalCity(String personalCity) {
		this.personalCity = personalCity;
	}

	public String getPersonalState() {
		return personalState;
	}

	public void setPersonalState(String personalState) {
		this.personalState = personalState;
	}

	public String getPersonalZip() {
		return personalZip;
	}

	public void setPersonalZip(String personalZip) {
		this.personalZip = personalZip;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getHomePhone() {
		return homePhone;
	}

	public void setHomePhone(String homePhone) {
		this.homePhone = homePhone;
	}

	public String getMobilePhone() {
		return mobilePhone;
	}

	public void setMobilePhone(String mobilePhone) {
		this.mobilePhone = mobilePhone;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
