/*
 * Prints a transaction receipt line by line to the connected printer on a background thread,
 * reading the date, transaction fields, cart items, tip and total from the detail activity. A
 * volatile stop flag is checked after most sends, so requestStop from another thread ends printing
 * at the next check, without dismissing the dialog. After a full print the progress dialog is
 * dismissed on the UI thread; a device exception dismisses it and shows the error. With no printer
 * connected, run returns without touching the dialog.
 */
package com.ralnovex.paynet.ui;

import android.app.ProgressDialog;

import com.ralnovex.paynet.CCDeviceException;
import com.ralnovex.paynet.CCDeviceHandler;
import com.ralnovex.paynet.PaynetApplication;
import com.ralnovex.paynet.TransactionDetailCommonActivity;
import com.ralnovex.paynet.entity.TransactionCartItem;
import com.ralnovex.paynet.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ReceiptPrinterProcess extends Thread implements Runnable {
	String business = null;
	String phone = null;
	ProgressDialog dialog = null;
	PaynetApplication app = null;
    TransactionDetailCommonActivity activity;
    /**
     * Volatile so a stop requested from another thread is seen by the printing thread.
     */
    private volatile boolean isStopped = false;
    private String msg = null;
	
	public ReceiptPrinterProcess(PaynetApplication app, TransactionDetailCommonActivity activity,
			String business, String phone, ProgressDialog dialog) {
		this.activity = activity;
		this.business = business;
		this.phone = phone;
		this.dialog = dialog;
		this.app = app;
	}
	
    /**
     * Only sets the flag; output stops at the next check inside run, after the send in progress.
     */
    public void requestStop() {
        isStopped = true;
    }	
	
	@Override
	public void run() {
		try {
			if (app.hasPrinterConnected()) {				
				final CCDeviceHandler bb = app.getBBDeviceHandler();
				if (isStopped) return;
				//has any pending transactions
				bb.skipToEnd();
				if (isStopped) return;
				if (business != null && business.length() > 0)
					bb.sendString(CCDeviceHandler.center(business));
				if (isStopped) return;
				if (phone != null && phone.length() > 0) 
					bb.sendString(CCDeviceHandler.center(phone));
				if (isStopped) return;
				// A blank line follows the header only when a business or phone line was printed.
				if ((business != null && business.length() > 0) ||
						(phone != null && phone.length() > 0)) {
					bb.sendString("\n");
				}
				if (isStopped) return;				
				bb.sendString(CCDeviceHandler.center(this.activity.getDateTime()));
				if (isStopped) return;				
				bb.sendString("\n");
				if (isStopped) return;				
				bb.sendString(CCDeviceHandler.nameLeftValueRightJustify("Trans #", this.activity.getTransId()));
				if (isStopped) return;				
				bb.sendString(CCDeviceHandler.nameLeftValueRightJustify("Trans Type", this.activity.getType()));				
				if (isStopped) return;
				bb.sendString(CCDeviceHandler.nameLeftValueRightJustify("Card #", this.activity.getCreditCard()));		
				if (isStopped) return;				
				bb.sendString(CCDeviceHandler.nameLeftValueRightJustify("Response", this.activity.getStatus()));
				if (isStopped) return;
				bb.sendString("\n");
				if (isStopped) return;				
				ArrayList<TransactionCartItem> products = activity.getProducts();
				Iterator<TransactionCartItem> it = products.iterator();
				
				// Tax is totalled per tax description, so items sharing one print a single line;
				// for example, two items described State with tax 0.50 and 0.25 give one State
				// line of 0.75.
				HashMap<String, Double> taxTot = new HashMap<String, Double>();
				
				while (it.hasNext()) {
					TransactionCartItem tc = it.next();
					// A product name may wrap to several lines, each sent separately, before its
					// quantity and amount line.
					Iterator<String> iter = CCDeviceHandler.processWrappedText(tc.getProductName()).iterator();
					while (iter.hasNext()) {
						bb.sendString(iter.next());
						if (isStopped) return;
					}					
					bb.sendString(CCDeviceHandler.nameLeftValueRightJustify(tc.getQuantity(), tc.getAmount()));	
					if (isStopped) return;
					bb.sendString("\n");
					if (isStopped) return;
					
					if (!taxTot.containsKey(tc.getTaxDescription())) {
						taxTot.put(tc.getTaxDescription(), Util.parseDouble(tc.getTax()));
					} else {
						taxTot.put(tc.getTaxDescription(), taxTot.get(tc.getTaxDescription()) + Util.parseDouble(tc.getTax()));
					}
					
				}
				
				//print any individual tax names
				if (!taxTot.isEmpty()) {
					Iterator<String> keys = taxTot.keySet().iterator();
					while (keys.hasNext()) {
						String key = keys.next();
						// A null or empty description, which HashMap accepts as a key, prints
						// under the label Tax.
						String taxDesc = key != null && key.length() != 0 ? key : "Tax";
						Iterator<String> iter = CCDeviceHandler.processWrappedText(taxDesc).iterator();
						while (iter.hasNext()) {
							bb.sendString(iter.next());
							if (isStopped) return;
						}					
						bb.sendString(CCDeviceHandler.nameLeftValueRightJustify("", Util.formatAmountAsString(taxTot.get(key))));	
						if (isStopped) return;
						bb.sendString("\n");
						if (isStopped) return;						
					}					
				}
				

				// A tip that is missing, empty or exactly the text 0.00 is left off; any other
				// text is printed as given.
				if (activity.getTip() != null && activity.getTip().length() > 0 && !activity.getTip().equals("0.00")) {
					bb.sendString(CCDeviceHandler.nameLeftValueRightJustify("Tip", activity.getTip()));				
					if (isStopped) return;
					bb.sendString("\n");
				}
				
				bb.sendString(CCDeviceHandler.nameLeftValueRightJustify("Total", activity.getAmount()));				
				if (isStopped) return;
				bb.sendString("\n");
				if (isStopped) return;				
				// The agreement text is wrapped, and each wrapped line is centered on its own.
				Iterator<String> iter = CCDeviceHandler.processWrappedText("I Agree to Pay Above Total Amount According to Card Issuer Agreement (Merchant Agreement if Credit Voucher)").iterator();
				while (iter.hasNext()) {
					bb.sendString(CCDeviceHandler.center(iter.next()));
					if (isStopped) return;
				}					
				if (isStopped) return;
				bb.sendString("\n\n\n");
				if (isStopped) return;
				// The signature area is an X padded with dots, followed by a centered caption.
				bb.sendString(CCDeviceHandler.rightPad("X", '.'));
				if (isStopped) return;
				bb.sendString(CCDeviceHandler.center("SIGNATURE"));
				if (isStopped) return;
				bb.sendString("\n\n\n\n");
				if (isStopped) return;
				
				// The dialog must be dismissed on the UI thread, so the call is posted there from
				// this worker thread.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();							
					}			
				});
				
			}
		} catch (CCDeviceException ex) {
			// On a device error the dialog is dismissed and the alert shown on the UI thread.
			msg = ex.getMessage();
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dialog.dismiss();
					activity.showAlert("An error occurred: " + msg);
				}			
			});
		}
	}
}
