/*
 * Voids a chosen transaction, using the edit form supplied by TransactionEditActivity. On submit
 * it stops when offline changes are blocked or validation fails, then fetches the server time and
 * compares it with the original transaction's date. Same-day transactions are sent as VOID; for
 * others the user may confirm sending a CREDIT instead. voidHelper builds the process.php request
 * from the form fields plus the original record number and approval code.
 */
package com.ralnovex.paynet.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.ralnovex.paynet.BaseActivity;
import com.ralnovex.paynet.PaynetHttpListener;
import com.ralnovex.paynet.R;
import com.ralnovex.paynet.TransactionEditActivity;
import com.ralnovex.paynet.entity.Transaction;
import com.ralnovex.paynet.ui.ProcessCardHttpListener;
import com.ralnovex.paynet.util.Util;

import java.util.HashMap;

public class VoidActivity extends TransactionEditActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_void);
		Button b = (Button) findViewById(R.id.void_submit_btn);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// When offline modification is blocked the click does nothing further: no
				// validation and no request.
				if (preventOfflineModification())
					return;
				if (validate()) {
					// compare against server time instead of local time
					Util.invokeHttp(
							getPaynetApplication(),
							"time.php",
							null, new PaynetHttpListener() {								
								@Override
								public BaseActivity getActivity() {
									return VoidActivity.this;
								}
								
								@Override
								public void processFailure(String error) {}
								
								@Override
								public void processResponse(String response) {
									// The original transaction, whose date decides between void
									// and credit.
									Transaction previousTrans = getPreviousTrans();

									if (Util.sameDay(
											previousTrans.getDateTime(),
											response)) {
										voidHelper(previousTrans, "VOID");
									} else {
										// A void is refused on another day; if the user agrees,
										// the same transaction is sent as a CREDIT through
										// voidHelper.
										getActivity()
												.showYesNo(
														R.string.cannot_void_ask_refund_instead,
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																voidHelper(
																		getPreviousTrans(),
																		"CREDIT");
															}
														});
									}
								}
							});
					
				}
			}
		});
		
	}

	/**
	 * transType is VOID or CREDIT here; the form fields go in first, so the keys that point at the
	 * original transaction overwrite any same-named entries from populateProcessHash.
	 */
	public void voidHelper(Transaction previousTrans, String transType) {
		HashMap<String, Object> h = new HashMap<String, Object>();
		populateProcessHash(h);

		h.put("id", "1");
		h.put("Tr_Type", transType);
		h.put("recordNumber", previousTrans.getRecordNumber());
		h.put("approvNum", previousTrans.getAuthCode());
		
		Util.invokeHttp(
				getPaynetApplication(),
				"process.php",
				h, new ProcessCardHttpListener(this, transType, false, false));
	}

	@Override
	protected boolean hasTransactionId() {
		return true;
	}
	
	@Override
	protected int getContentView() {
		return R.layout.void_screen;
	}
}
