/*
 * Turns the XML response of a card-processing request into a Transaction, saves it locally, queues
 * and syncs it, and after a sync without error opens the transaction detail screen. If a cash
 * transaction was set beforehand, that object is used and the response is not parsed into a new
 * one. The flags given to the constructor decide whether card fields for a direct void go into the
 * detail screen's bundle, and whether the activity's postTransactionComplete runs before finishUp.
 * Control flows from processResponse to the SyncSender callback, through an optional shopping-cart
 * save, then to beginNextActivity and finishUp.
 */
package com.ralnovex.paynet.ui;

import android.os.Bundle;

import com.ralnovex.paynet.BaseActivity;
import com.ralnovex.paynet.PaynetHttpListener;
import com.ralnovex.paynet.ProcessEditActivity;
import com.ralnovex.paynet.TransactionEditActivity;
import com.ralnovex.paynet.activity.TransactionDetailActivity;
import com.ralnovex.paynet.entity.Transaction;
import com.ralnovex.paynet.util.GenericCallbackListener;
import com.ralnovex.paynet.util.SyncSender;
import com.ralnovex.paynet.util.Util;

/**
 * Handles the http response of when an attemp is made to process a credit card. 
 * 
 */
public class ProcessCardHttpListener implements PaynetHttpListener {
	BaseActivity activity = null;
	String transType = null;
	/**
	 * Cleared by setCashTransaction, so a cash transaction never puts card fields into the detail
	 * screen's bundle.
	 */
	boolean allowDirectVoid = false;
	/**
	 * When true, beginNextActivity hands completion to the activity's postTransactionComplete and
	 * calls finishUp from its callback; otherwise it clears the edit form itself.
	 */
	boolean callPostTransComplete = false;
	
	//this should only be set once a cash transaction is performed
	Transaction cashTransaction = null;
	
	/**
	 * Constructor. 
	 * 
	 * @param activity Activity to display messages
	 * @param transType Type of transaction (sale, auth, refund, etc)
	 * @param allowDirectVoid If true, show direct void buttons
	 * @param callPostTransComplete If true, call postTransactionComplete on the activity once the details are shown
	 */
	public ProcessCardHttpListener(BaseActivity activity, String transType, boolean allowDirectVoid, boolean callPostTransComplete) {
		this.activity = activity;
		this.transType = transType;
		this.allowDirectVoid = allowDirectVoid;
		this.callPostTransComplete = callPostTransComplete;
	}
	
	@Override
	public BaseActivity getActivity() {
		return this.activity;
	}	

	/**
	 * Keep a copy of the filled details of the transaction. This is needed for completing a transaction of cash amount
	 * @param trans The filled cash transaction details
	 */
	public void setCashTransaction(Transaction trans) {
		cashTransaction = trans;
		// With direct void off, syncFinished adds no month, year, CVV2, card number or magnetic
		// data to the bundle for this transaction.
		allowDirectVoid = false;
	}
	
	@Override
	public void processFailure(String resp) {
		//nothing to do here
	}
	

	@Override
	public void processResponse(final String response) {
		Transaction trans = null;
		// A stored cash transaction takes priority, so the response is not checked for an Activate
		// element and populateObj is not called.
		if (cashTransaction != null) {
			trans = cashTransaction;
		} else {
			// An Activate element in the response is shown as an alert and ends handling, so
			// nothing is saved, synced or opened.
			String actStr = Util.getElementFromXML("Activate", response);
			if (actStr != null) {
				activity.showAlert(actStr);
				return;
			}			
			trans = new Transaction();
			populateObj(response, trans, activity.getPaynetApplication().getLoggedInUsername());
		}
		
		// The type is set on both paths, replacing any type already on a cash transaction, and
		// before the save so the stored record carries it.
		trans.setType(transType);
		// Save the transaction locally
		Util.saveToDB(activity.getPaynetApplication(), trans);

		// Add the object to a list for synchronization
		final Transaction lTrans = trans;
		SyncSender ss = new SyncSender(activity.getPaynetApplication(), getActivity(), new SyncSender.SyncListener() {
			@Override
			public BaseActivity getBaseActivity() {
				return getActivity();
			}

			@Override
			public void syncFinished(boolean didError) {
				// On a sync error nothing more happens: the detail screen does not open and the
				// form is not cleared.
				if (!didError) {
					final Bundle b = new Bundle();
					if (allowDirectVoid) {
						b.putBoolean("allowDirectVoid", true);
						// Card fields are read again from the raw response, because the
						// Transaction holds only the starred-out card number set in populateObj.
						b.putString("Month", Util.getElementFromXML("Month", response));
						b.putString("Year", Util.getElementFromXML("Year", response));
						b.putString("CVV2", Util.getElementFromXML("CVV2", response));
						b.putString("CC_Number", Util.getElementFromXML("CC_Number", response));
						
						// This cast needs the activity to be a TransactionEditActivity whenever
						// direct void is allowed.
						b.putString("MagData", ((TransactionEditActivity) activity).getMagData());
					}

					b.putString("id", lTrans.getId());
					// For a ProcessEditActivity the cart is saved first and the next screen starts
					// only from that save's callback, so the detail screen opens after the cart
					// info is stored.
					if (activity instanceof ProcessEditActivity) {
						((ProcessEditActivity)activity).saveShoppingCartInfo(
								lTrans, activity, lTrans.getId(), new GenericCallbackListener() {
									public void callback() {
										beginNextActivity(b);
									}
								});
					} else {
						beginNextActivity(b);
					}
				}
			}
		});
		// The transaction is queued before sync starts; syncFinished above runs when the sync
		// ends.
		ss.addToSync(trans);
		ss.sync();
	}
	
	private void beginNextActivity(Bundle b) {
		// A new transaction's detail screen sends its own automatic receipt once.
		Util.transactionAutoEmailCalled = false;
		activity.startActivity(TransactionDetailActivity.class, b);
		// This path casts to TransactionEditActivity, so callPostTransComplete needs that activity
		// type; finishUp then runs only from its callback.
		if (callPostTransComplete) {
			((TransactionEditActivity) activity).postTransactionComplete(
				new GenericCallbackListener() {
					public void callback() {
						finishUp();
					}
				}			
			);
		} else {
			if (activity instanceof TransactionEditActivity) {
				((TransactionEditActivity) activity).clearAll();
			}
			finishUp();
		}
	}
	
	private void finishUp() {
		// Only a TransactionDetailActivity closes itself here; an edit activity stays open after
		// starting the detail screen.
		if (activity instanceof TransactionDetailActivity) {
			activity.finish();
		}		
	}
	
	/**
	 * Copies fields from the XML response onto trans by element name; being static, it fills a
	 * Transaction without a listener. A returnCode of Y gives the approved reason, and any other
	 * value gives the rejection text.
	 */
	public static void populateObj(String response, Transaction trans, String loggedInUserName) {
		trans.setReason(Util.getElementFromXML("returnCode", response).equals("Y") ? "Transaction was approved" : "Transaction Rejected.  Please check your SecureGuard settings.");
		trans.setAuthCode(Util.getElementFromXML("approvNum", response));
		
		trans.setDateTime(Util.getElementFromXML("Time", response));
		
		// Single-character AVS codes are replaced by readable text; a code not listed, for example
		// B, is stored unchanged.
		String avsResponse = Util.getElementFromXML("avsResponse", response);
		
		if (avsResponse.equals("A")) {
			avsResponse = "Address (Street) matches, Zip does not.";
		} else if (avsResponse.equals("E")) {
			avsResponse = "AVS Error.";
		} else if (avsResponse.equals("G")) {
			avsResponse = "Issuing bank does not subscribe to the AVS System.";
		} else if (avsResponse.equals("N")) {
			avsResponse = "No match on Address or Zip Code.";
		} else if (avsResponse.equals("R")) {
			avsResponse = "Retry, system unavailable or timed out.";
		} else if (avsResponse.equals("S")) {
			avsResponse = "Service not supported by issuer.";
		} else if (avsResponse.equals("U")) {
			avsResponse = "Address information unavailable.";
		} else if (avsResponse.equals("W")) {
			avsResponse = "9 digit Zip matches, Address does not.";
		} else if (avsResponse.equals("X")) {
			avsResponse = "Exact AVS match.";
		} else if (avsResponse.equals("Y")) {
			avsResponse = "Address and 5 digit zip code match.";
		} else if (avsResponse.equals("Z")) {
			avsResponse = "5 digit Zip code matches, Address does not.";
		} else if (avsResponse.equals("0")) {
			avsResponse = "No Address match.";
		} 
		trans.setAvsResponse(avsResponse);
		trans.setStatus(Util.getElementFromXML("cardResponse", response));
		trans.setRecordNumber(Util.getElementFromXML("recordNumber", response));
		// The username comes from the caller, not from the response.
		trans.setUsername(loggedInUserName);
		trans.setAmount(Util.getElementFromXML("Amount", response));
		trans.setCreditCard(Util.getStarredOutCCNum(Util.getElementFromXML("CC_Number", response)));
		trans.setName(Util.getElementFromXML("Name", response));
		trans.setAddress(Util.getElementFromXML("Street", response));
		trans.setCity(Util.getElementFromXML("City", response));
		trans.setState(Util.getElementFromXML("State", response));
		trans.setZip(Util.getElementFromXML("Zip", response));
		trans.setEmail(Util.getElementFromXML("Email", response));
		trans.setTip(Util.getElementFromXML("Tip", response));
	}
}
