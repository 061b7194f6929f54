/*
 * Feeds an Android list of transaction log entries, showing each TransactionLogItem's id, date,
 * status, type, card number and amount. Status and type text are coloured through Util, and the
 * card-number label is hidden for cash entries. Rows come in through setTransactionLogItems and
 * are read by getCount, getItem, getView and getItemId.
 */
package com.ralnovex.paynet.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralnovex.paynet.R;
import com.ralnovex.paynet.util.Util;

import java.util.ArrayList;
import java.util.List;

public class TransactionLogAdapter extends BaseAdapter {
	private List<TransactionLogItem> items = new ArrayList<TransactionLogItem>();
	private LayoutInflater inflater = null;
	
	public TransactionLogAdapter(LayoutInflater inflater) {
		this.inflater = inflater;
	}
	
	/**
	 * Keeps the caller's list by reference, without copying it or notifying the list widget.
	 */
	public void setTransactionLogItems(List<TransactionLogItem> items) {
		this.items = items;
	}

	public View getView(int pos, View view, ViewGroup parent) {
		TransactionLogItem item = (TransactionLogItem)getItem(pos);
		
		// A recycled row may still carry the last row's colours and label visibility, which is why
		// every one of them is reset below.
		if (view == null) {
			view = inflater.inflate(R.layout.transaction_log_list_item, null);
		}
		
		((TextView) view.findViewById(R.id.transaction_log_list_item_trans_id)).setText(item.getId());
		((TextView) view.findViewById(R.id.transaction_log_list_item_date)).setText(item.getDate());
		((TextView) view.findViewById(R.id.transaction_log_list_item_status)).setText(item.getStatus());
		((TextView) view.findViewById(R.id.transaction_log_list_item_status)).setTextColor(Util.getColorForTransactionReason(item.getReason()));
		((TextView) view.findViewById(R.id.transaction_log_list_item_type)).setText(item.getType());
		((TextView) view.findViewById(R.id.transaction_log_list_item_type)).setTextColor(Util.getColorForTransactionType(item.getType()));
		((TextView) view.findViewById(R.id.transaction_log_list_item_ccnum)).setText(item.getCcNum());
		((TextView) view.findViewById(R.id.transaction_log_list_item_amount)).setText(item.getAmount());

		// A card number of exactly "CASH" (case-sensitive) hides the card-number label; any other
		// value shows it. Both branches are needed because a recycled view keeps its earlier
		// visibility, and ccNum must not be null here or equals throws.
		if(item.getCcNum().equals("CASH"))		view.findViewById(R.id.transaction_log_cc_num_lbl).setVisibility(View.GONE);
		else 	view.findViewById(R.id.transaction_log_cc_num_lbl).setVisibility(View.VISIBLE);

		return view;		
	}

	public int getCount() {
		return items.size();
	}	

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
	 * Holds one log row's display values as given, with no conversion. Fields are set only by the
	 * constructor.
	 */
	public static class TransactionLogItem {
		private String id;
		private String status;
		private String ccNum;
		private String date;
		private String type;
		private String amount;
		private String reason;
		private long entryNum = 0;
		
		public TransactionLogItem(String id, String status, String ccNum,
				String date, String type, String amount, String reason, long entryNum) {
			this.id = id;
			this.status = status;
			this.ccNum = ccNum;
			this.date = date;
			this.type = type;
			this.amount = amount;
			this.reason = reason;
			this.entryNum = entryNum;
		}

		public String getId() { return id; }

		public String getStatus() {
			return status;
		}

		public String getCcNum() {
			return ccNum;
		}

		public String getDate() {
			return date;
		}

		public String getType() {
			return type;
		}

		public String getAmount() {
			return amount;
		}
		
		public String getReason() {
			return reason;
		}

		public long getEntryNum() {
			return entryNum;
		}		
	}
}
