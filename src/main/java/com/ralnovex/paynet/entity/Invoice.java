/*
 * Maps an invoice or quote between its fields and a HashMap keyed by column name. getParams leaves
 * the id out, since it is the "ID" identity column, and updateParams sets it along with every
 * field. Every getParams key has a matching updateParams key, so the round trip keeps all values.
 * guiToDB and dbToGui convert dates between the entry format and the stored format. Both go
 * through convert, which parses strictly and falls back to a value chosen by the caller.
 */
package com.ralnovex.paynet.entity;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import java.util.HashMap;

/**
 * An invoice or quote (IsInvoice "Y" or "N") in "invoice". InvoiceDate is stored as yyyy-MM-dd so
 * that lists sort on it.
 */
public class Invoice extends EntityBase {
	/**
	 * A month-first date such as 03/07/2021 is stored as 2021-03-07.
	 */
	private static final String GUI_FORMAT = "MM/dd/yyyy";
	private static final String DB_FORMAT = "yyyy-MM-dd";
	private static final long serialVersionUID = -5125436617734367011L;

	/**
	 * Null until assigned; the other fields start as "" so a new invoice gives no null params.
	 */
	private String id = null;
	private String invoiceNumber = "";
	private String customerId = "";
	private String invoiceDescription = "";
	private String invoiceStatus = "";
	private String invoiceDate = "";
	private String totalAmount = "";
	private String paidAmount = "";
	private String balanceAmount = "";
	private String isClosed = "";
	private String isInvoice = "";
	private String publicNotes = "";
	private String privateNotes = "";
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
		return "invoice";
	}

	@Override
	public String getIdentityColumnName() {
		return "ID";
	}

	@Override
	public HashMap<String, String> getParams() {
		HashMap<String, String> retHash = new HashMap<String, String>();
		retHash.put("InvoiceNumber", getInvoiceNumber());
		retHash.put("CustomerID", getCustomerId());
		retHash.put("InvoiceDescription", getInvoiceDescription());
		retHash.put("InvoiceStatus", getInvoiceStatus());
		retHash.put("InvoiceDate", getInvoiceDate());
		retHash.put("TotalAmount", getTotalAmount());
		retHash.put("PaidAmount", getPaidAmount());
		retHash.put("BalanceAmount", getBalanceAmount());
		retHash.put("IsClosed", getIsClosed());
		retHash.put("IsInvoice", getIsInvoice());
		retHash.put("PublicNotes", getPublicNotes());
		retHash.put("PrivateNotes", getPrivateNotes());
		retHash.put("Username", getUsername());
		return retHash;
	}

	@Override
	public void updateParams(String id, HashMap<String, String> ht) {
		this.id = id;
		setInvoiceNumber(ht.get("InvoiceNumber"));
		setCustomerId(ht.get("CustomerID"));
		setInvoiceDescription(ht.get("InvoiceDescription"));
		setInvoiceStatus(ht.get("InvoiceStatus"));
		// The date is stored as given, so callers convert it with guiToDB beforehand; this setter
		// does not.
		setInvoiceDate(ht.get("InvoiceDate"));
		setTotalAmount(ht.get("TotalAmount"));
		setPaidAmount(ht.get("PaidAmount"));
		setBalanceAmount(ht.get("BalanceAmount"));
		setIsClosed(ht.get("IsClosed"));
		setIsInvoice(ht.get("IsInvoice"));
		// A key missing from the map sets that field to null.
		setPublicNotes(ht.get("PublicNotes"));
		setPrivateNotes(ht.get("PrivateNotes"));
		setUsername(ht.get("Username"));
	}

	/** The screen's MM/dd/yyyy as the stored yyyy-MM-dd, or "" when it does not parse. */
	public static String guiToDB(String date) {
		// The "" fallback means a date that does not parse is stored empty rather than in the
		// wrong format.
		return convert(date, GUI_FORMAT, DB_FORMAT, "");
	}

	/** The stored yyyy-MM-dd as MM/dd/yyyy; text that does not parse is returned as it is. */
	public static String dbToGui(String date) {
		// Returning the input keeps a date from a different source readable on screen.
		return convert(date, DB_FORMAT, GUI_FORMAT, date);
	}

	private static String convert(String date, String from, String to, String otherwise) {
		// New formatters on each call, because SimpleDateFormat keeps parse state and cannot be
		// shared between threads.
		SimpleDateFormat parser = new SimpleDateFormat(from);
		// Strict parsing rejects dates such as 13/40/2021 rather than rolling them over into a
		// later month; DateFormat.parse still ignores text after a valid date.
		parser.setLenient(false);
		try {
			return new SimpleDateFormat(to).format(parser.parse(date));
		} catch (ParseException | NullPointerException ex) {
			return otherwise;
		}
	}

	public String getInvoiceNumber() {
		return invoiceNumber;
	}

	public void setInvoiceNumber(String invoiceNumber) {
		this.invoiceNumber = invoiceNumber;
	}

	public String getCustomerId() {
		return customerId;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	public String getInvoiceDescription() {
		return invoiceDescription;
	}

	public void setInvoiceDescription(String invoiceDescription) {
		this.invoiceDescription = invoiceDescription;
	}

	public String getInvoiceStatus() {
		return invoiceStatus;
	}

	public void setInvoiceStatus(String invoiceStatus) {
		this.invoiceStatus = invoiceStatus;
	}

	public String getInvoiceDate() {
		return invoiceDate;
	}

	public void setInvoiceDate(String invoiceDate) {
		this.invoiceDate = invoiceDate;
	}

	public String getTotalAmount() {
		return totalAmount;
	}

	public void setTotalAmount(String totalAmount) {
		this.totalAmount = totalAmount;
	}

	public String getPaidAmount() {
		return paidAmount;
	}

	public void setPaidAmount(String paidAmount) {
		this.paidAmount = paidAmount;
	}

	public String getBalanceAmount() {
		return balanceAmount;
	}

	public void setBalanceAmount(String balanceAmount) {
		this.balanceAmount = balanceAmount;
	}

	public String getIsClosed() {
		return isClosed;
	}

	public void setIsClosed(String isClosed) {
		this.isClosed = isClosed;
	}

	public String getIsInvoice() {
		return isInvoice;
	}

	public void setIsInvoice(String isInvoice) {
		this.isInvoice = isInvoice;
	}

	public String getPublicNotes() {
		return publicNotes;
	}

	public void setPublicNotes(String publicNotes) {
		this.publicNotes = publicNotes;
	}

	public String getPrivateNotes() {
		return privateNotes;
	}

	public void setPrivateNotes(String privateNotes) {
		this.privateNotes = privateNotes;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
