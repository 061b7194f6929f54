/*
 * Feeds an Android list of invoices, showing each InvoiceItem's balance, total, customer, date and
 * number as text. Callers build InvoiceItem rows, which fix the customer name and date format at
 * construction, and pass them in through setInvoiceItems. getCount, getItem, getView and getItemId
 * then read that same list, so a row's id comes from the entry number it was built with.
 */
package com.ralnovex.paynet.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralnovex.paynet.R;
import com.ralnovex.paynet.entity.Invoice;

import java.util.ArrayList;
import java.util.List;

public class InvoiceAdapter extends BaseAdapter {
	private List<InvoiceItem> items = new ArrayList<InvoiceItem>();
	private LayoutInflater inflater = null;
	
	public InvoiceAdapter(LayoutInflater inflater) {
		this.inflater = inflater;
	}
	
	/**
	 * Stores the caller's list by reference. Later changes to that list show up in getCount and
	 * getView, and no change notification is sent from here.
	 */
	public void setInvoiceItems(List<InvoiceItem> items) {
		this.items = items;
	}

	public View getView(int pos, View view, ViewGroup parent) {
		InvoiceItem item = (InvoiceItem)getItem(pos);
		
		// A recycled row is reused as is, which is safe because all five text fields are
		// overwritten below.
		if (view == null) {
			view = inflater.inflate(R.layout.invoice_list_item, null);
		}
		
		((TextView) view.findViewById(R.id.invoice_list_item_balance)).setText(item.getBalanceAmount());
		((TextView) view.findViewById(R.id.invoice_list_item_total)).setText(item.getTotalAmount());
		((TextView) view.findViewById(R.id.invoice_list_item_customer)).setText(item.getCustomerName());
		((TextView) view.findViewById(R.id.invoice_list_item_date)).setText(item.getInvoiceDate());
		((TextView) view.findViewById(R.id.invoice_list_item_number)).setText(item.getInvoiceNumber());

		return view;		
	}

	public int getCount() {
		return items.size();
	}	

	/**
	 * Out-of-range positions throw, as List.get does.
	 */
	public Object getItem(int pos) {
		return items.get(pos);
	}

	/**
	 * Row ids are the entry numbers, each row's index into the screen's list of record ids.
	 */
	public long getItemId(int pos) {
		return items.get(pos).getEntryNum();
	}
	
	/**
	 * Holds one invoice row's display values. Every field is fixed by the constructor and only
	 * read afterwards.
	 */
	public static class InvoiceItem {
		private String id;
		private String status;
		private String customerName;
		private String invoiceNumber;
		private String invoiceDate;
		private String totalAmount;
		private String balanceAmount;
		private String isClosed;
		private long entryNum = 0;
		
		public InvoiceItem(String id, String customerFirstName, String customerLastName,
				String invoiceNumber, String status, String invoiceDate, String totalAmount, String balanceAmount, String isClosed, long entryNum) {
			this.id = id;
			this.status = status;
			// Joins first and last name with one space, so "Ana" and "Ruiz" give "Ana Ruiz". A
			// null part is joined as the text "null", as Java string concatenation does.
			this.customerName = customerFirstName + " " + customerLastName;
			this.invoiceNumber = invoiceNumber;
			// The date is passed through Invoice.dbToGui once, here, so getInvoiceDate returns the
			// converted form and not the value given.
			this.invoiceDate = Invoice.dbToGui(invoiceDate);
			this.totalAmount = totalAmount;
			this.balanceAmount = balanceAmount;
			this.isClosed = isClosed;
			this.entryNum = entryNum;
		}

		public String getId() { return id; }

		public String getStatus() {
			return status;
		}

		public String getCustomerName() {
			return customerName;
		}

		public String getInvoiceNumber() {
			return invoiceNumber;
		}

		public String getInvoiceDate() {
			return invoiceDate;
		}

		public String getTotalAmount() {
			return totalAmount;
		}

		public String getBalanceAmount() {
			return balanceAmount;
		}

		public String getIsClosed() {
			return isClosed;
		}

		public long getEntryNum() {
			return entryNum;
		}
	}
}
