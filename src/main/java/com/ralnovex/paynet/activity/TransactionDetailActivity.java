/*
 * Shows one stored transaction, loaded from the local database by the "id" extra, and hands its
 * fields to the base class through the getter overrides. A confirmed void first fetches the server
 * time and compares it with the transaction's date; a transaction from another day is offered as a
 * refund instead. On the same day, a caller that passed the allowDirectVoid key and card data gets
 * the void sent straight to process.php; otherwise VoidActivity is opened. Printing fetches the
 * business name and phone from the server settings before printing the receipt.
 */
package com.ralnovex.paynet.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.ralnovex.paynet.BaseActivity;
import com.ralnovex.paynet.PaynetHttpListener;
import com.ralnovex.paynet.R;
import com.ralnovex.paynet.TransactionDetailCommonActivity;
import com.ralnovex.paynet.entity.Transaction;
import com.ralnovex.paynet.entity.TransactionBase;
import com.ralnovex.paynet.ui.ProcessCardHttpListener;
import com.ralnovex.paynet.util.Util;

import java.util.HashMap;

public class TransactionDetailActivity extends TransactionDetailCommonActivity {
	/**
	 * Set once in onCreate; every getter below dereferences it, so none of them may run before it
	 * is loaded.
	 */
	Transaction trans = null;
	
	// card data passed in for a direct void
	String expMo = null;
	String expYr = null;
	String magData = null;
	String cvv = null;
	String cc = null;
	
	/**
	 * Set whenever the starting intent carries the allowDirectVoid key, whatever its value; it
	 * then also reads the card fields above and makes handleVoid submit the void itself.
	 */
	boolean allowDirectVoid = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle(R.string.title_transaction_details);	
		Bundle extras = getIntent().getExtras();
		// The extras bundle and its "id" key are required; TransactionLogActivity supplies this id
		// from its ids list.
		trans = Util.initFromDB(getPaynetApplication(),
				Transaction.class, extras.getString("id"));
		
		if(extras.containsKey("allowDirectVoid")) {
			allowDirectVoid = true;
			
			expMo = extras.getString("Month");
			expYr = extras.getString("Year");
			cvv = extras.getString("CVV2");
			cc = extras.getString("CC_Number");
			magData = extras.getString("MagData");
		}
		
		// Cash transactions get no void button, so handleVoid is not reachable from it for them.
		if(Util.isCashTransaction(trans))
			findViewById(R.id.transaction_details_void_btn).setVisibility(
					View.GONE);
		
		setup();
	}

	@Override
	public String getStatus() {
		return trans.getStatus();
	}
	
	@Override
	public String getTransId() {
		return trans.getRecordNumber();
	}
	
	@Override
	public String getDateTime() {
		return trans.getDateTime();
	}
	
	@Override
	public String getType() {
		return trans.getType();
	}
	
	@Override
	public String getCreditCard() {
		return trans.getCreditCard();
	}
	
	@Override
	public String getAvsResponse() {
		return trans.getAvsResponse();
	}
	
	@Override
	public String getReason() {
		return trans.getReason();
	}

	@Override
	public String getName() {
		return trans.getName();
	}

	@Override
	public String getEmail() {
		return trans.getEmail();
	}

	@Override
	public String getAddress() {
		return trans.getAddress();
	}

	@Override
	public String getCity() {
		return trans.getCity();
	}

	@Override
	public String getStateProvince() {
		return trans.getState();
	}

	@Override
	public String getZip() {
		return trans.getZip();
	}

	@Override
	public String getAmount() {
		return trans.getAmount();
	}

	@Override
	public String getAuthCode() {
		return trans.getAuthCode();
	}
	
	@Override
	public String getTip() {
		return trans.getTip();
	}

	@Override
	public TransactionBase getRawTrans() {
		return trans;
	}
	
	@Override
	protected void handleVoid() {
		showYesNo("Would you like to Void this Transaction?",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// compare against server time instead of local time
						Util.invokeHttp(getPaynetApplication(),
								"time.php",
								null, new PaynetHttpListener() {

									@Override
									public BaseActivity getActivity() {
										return TransactionDetailActivity.this;
									}

									@Override
									public void processResponse(String response) {
										// The stored transaction date/time is compared with the
										// server's time string, so a wrong device clock cannot
										// allow or block a void.
										if (Util.sameDay(getDateTime(),
												response)) {
											// With card data from the caller the void is submitted
											// here directly; without it the void screen is opened
											// to collect what it needs.
											if (allowDirectVoid)
												voidTrans();
											else
												reloadActivityFromRoot(VoidActivity.class);
										} else {
											// A transaction from a different day can no longer be
											// voided, so the user is asked whether to refund it
											// instead, which opens RefundActivity.
											getActivity()
													.showYesNo(
															R.string.cannot_void_ask_refund_instead,
															new DialogInterface.OnClickListener() {
																public void onClick(
																		DialogInterface dialog,
																		int which) {
																	reloadActivityFromRoot(RefundActivity.class);
																}
															});
										}
									}

									@Override
									public void processFailure(String error) {
									}
								});
					}

				});
	}
	
	/**
	 * Builds the VOID request from the stored customer fields plus the card data taken from the
	 * intent extras, posts it to process.php, and leaves the reply to ProcessCardHttpListener with
	 * type VOID.
	 */
	private void voidTrans() {
		HashMap<String, Object> h = new HashMap<String, Object>();
		h.put("Username", getPaynetApplication().getLoggedInUsername());
		h.put("Name", getName());
		h.put("Street", getAddress());
		h.put("City", getCity());
		h.put("State", getStateProvince());
		h.put("Zip", getZip());
		h.put("Email", getEmail());
		h.put("Amount", Util.formatSubmittionAmount(getAmount()));
		h.put("CC_Number", cc);
		h.put("Month", expMo);
		h.put("Year", expYr);
		h.put("CVV2", cvv);

		// Swipe data is added only when present and non-empty; otherwise the request carries only
		// the keyed card number, expiry and CVV.
		if (magData != null && magData.length() > 0) {
			h.put("swiped", "1");
			h.put("mag_data", magData);
		}

		h.put("id", "1");
		h.put("Tr_Type", "VOID");
		// The record number and approval code identify the original transaction that the void
		// reverses.
		h.put("recordNumber", getTransId());
		h.put("approvNum", getAuthCode());

		Util.invokeHttp(getPaynetApplication(), "process.php", h,
				new ProcessCardHttpListener(this, "VOID", false, false));
	}

	@Override
	protected void handlePrint() {
		HashMap<String, Object> h = new HashMap<String, Object>();
		h.put("u", getPaynetApplication().getLoggedInUsername());

		Util.invokeHttp(getPaynetApplication(), "get_settings.php", h,
				new PaynetHttpListener() {
					public BaseActivity getActivity() {
						return TransactionDetailActivity.this;
					}

					public void processResponse(String response) {
						printReceipt(
								Util.getElementFromXML("Business", response),
								Util.getElementFromXML("Phone", response));
					}

					public void processFailure(String error) {
					}
				});
	}
}
