/*
 * Shows the card number and subtotal passed in the launching intent, and lets the customer add a
 * tip as a percentage or as an amount while the total follows. Editing the percentage recomputes
 * the tip amount, and any change to the tip amount recomputes the total. The OK button shows a
 * hand-back prompt, and dismissing it passes the parsed tip amount to confirmProcessActivity.
 */
package com.ralnovex.paynet.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralnovex.paynet.DatabaseActivity;
import com.ralnovex.paynet.R;
import com.ralnovex.paynet.util.Util;

public class ConfirmTransactionActivity extends DatabaseActivity {
	TextView totalTxt = null;
	EditText tipPercTxt = null;
	EditText tipAmtTxt = null;
	/**
	 * Kept as the text received under "amount"; every tip and total calculation parses it again.
	 */
	String subtotal = null;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getPaynetApplication().isLoggedIn() ? R.string.title_confirm_transaction : R.string.title_demo_confirm_transaction);
        setContentView(R.layout.confirm_transaction);
        
        Bundle b = getIntent().getExtras();
        
		subtotal = b.getString("amount");
		
       	totalTxt = (TextView)findViewById(R.id.confirm_trans_total);
        ((TextView)findViewById(R.id.confirm_trans_cc_num)).setText(b.getString("cc"));
        ((TextView)findViewById(R.id.confirm_trans_subtotal)).setText(subtotal);
    	totalTxt.setText(subtotal);
    	tipPercTxt = (EditText)findViewById(R.id.confirm_trans_tip_perc);
    	tipAmtTxt = (EditText)findViewById(R.id.confirm_trans_tip_amt);
    	// Key events and text changes both trigger a recompute, so one keystroke can update twice;
    	// the equality checks in the update methods keep repeat runs from rewriting unchanged
    	// text.
    	tipPercTxt.setOnKeyListener(new View.OnKeyListener() { 
    		@Override
    		public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
    			updateTipAmount();
    			return false;
    		}
    	});
    	tipPercTxt.addTextChangedListener(new TextWatcher() {
    		@Override
    		public void afterTextChanged(Editable editable) {
    			updateTipAmount();
    		}
    		@Override
    		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
    		@Override
    		public void onTextChanged(CharSequence s, int start, int before, int count) { }
    	});
    	tipAmtTxt.setOnKeyListener(new View.OnKeyListener() { 
    		@Override
    		public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
    			updateTotalAmount();
    			return false;
    		}
    	});
    	tipAmtTxt.addTextChangedListener(new TextWatcher() {
    		@Override
    		public void afterTextChanged(Editable editable) {
    			updateTotalAmount();
    		}
    		@Override
    		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
    		@Override
    		public void onTextChanged(CharSequence s, int start, int before, int count) { }
    	});
    	
    	showAlert("Please hand device to customer");
    	((Button)findViewById(R.id.confirm_trans_ok_btn)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				showAlert("Please hand device back", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The tip passed on is whatever the amount field holds now, whether typed
						// directly or derived from the percentage.
						double tipAmt = Util.parseDouble(tipAmtTxt.getText().toString());
						confirmProcessActivity(tipAmt);
					}
				});
			}
    	});
    }

    /**
     * Tip is subtotal times percentage over 100; for example, 20.00 at 15 percent gives 3.0 before
     * formatting, and then the total is refreshed.
     */
    private void updateTipAmount() {
    	String currentText = tipAmtTxt.getText().toString();
    	String newText = Util.formatAmountAsString(Util.parseDouble(subtotal) * Util.parseDouble(tipPercTxt.getText().toString()) / 100);
    	// Setting the text fires the amount field's watcher, which recomputes the total, so the
    	// write is skipped when nothing changed.
    	if(!currentText.equals(newText)) { tipAmtTxt.setText(newText); }
    	updateTotalAmount();
    }
    
    /**
     * Total is the subtotal plus the amount field, not the percentage, so a directly typed tip is
     * honored; for example, 20.00 plus 3.00 gives 23.0 before formatting.
     */
    private void updateTotalAmount() {
    	String currentText = totalTxt.getText().toString();
    	String newText = Util.formatAmountAsString(Util.parseDouble(subtotal) + Util.parseDouble(tipAmtTxt.getText().toString()));
    	if(!currentText.equals(newText)) { totalTxt.setText(newText); }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }
    
}
