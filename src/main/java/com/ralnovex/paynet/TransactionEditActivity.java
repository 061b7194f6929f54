/*
 * Base screen for entering a card payment: subclasses supply the layout and toggle options such as
 * a transaction-ID field, a card-number requirement and a card hint. Card data arrives by typing
 * or from a swiper through updateSwipeInfo, and customer data arrives from a loaded Customer
 * entity. validate gates submission, and populateProcessHash or populateDemoObj copy the fields
 * out. After a charge, postTransactionComplete may save and sync a new customer before clearing
 * the form. toHash and fromHash carry the whole form state across activity hops via the
 * "previousActivity" extra.
 */
package com.ralnovex.paynet;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.ralnovex.paynet.entity.Customer;
import com.ralnovex.paynet.entity.DemoTransaction;
import com.ralnovex.paynet.entity.EntityBase;
import com.ralnovex.paynet.entity.Transaction;
import com.ralnovex.paynet.ui.SwiperDisconnectProcess;
import com.ralnovex.paynet.ui.SwiperProcess;
import com.ralnovex.paynet.util.FakeMenuItem;
import com.ralnovex.paynet.util.FakeMenuOnClickListener;
import com.ralnovex.paynet.util.GenericCallbackListener;
import com.ralnovex.paynet.util.StringUtils;
import com.ralnovex.paynet.util.SyncSender;
import com.ralnovex.paynet.util.Util;

import java.util.Calendar;
import java.util.HashMap;

public abstract class TransactionEditActivity extends BaseActivity {
	protected EditText ccNum = null;
	EditText expMo = null;
	EditText expYr = null;
	EditText cvv = null;
	EditText amount = null;
	EditText transID = null;
	EditText name = null;
	EditText email = null;
	EditText street = null; 
	EditText city = null;	
	EditText state = null;
	EditText zip = null;
	
	/**
	 * Track-one data from the last swipe. Null or empty means the card was typed, and clearAll
	 * resets it.
	 */
	String magData = null;

	/**
	 * True until setCustomer fills the form from a stored Customer. Only manually entered
	 * customers are considered for auto-save in handleCustomerSave.
	 */
	boolean manualCustomerEntry = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(getContentView());

		ccNum = (EditText) findViewById(R.id.transaction_edit_cc_num);
		expMo = (EditText) findViewById(R.id.transaction_edit_exp_mo);
		expYr = (EditText) findViewById(R.id.transaction_edit_exp_yr);
		transID = (EditText) findViewById(R.id.transaction_edit_trans_id);
		amount = (EditText) findViewById(R.id.transaction_edit_amount);
		cvv = (EditText) findViewById(R.id.transaction_edit_cvv);
		name = (EditText) findViewById(R.id.transaction_edit_name);
		email = (EditText) findViewById(R.id.transaction_edit_email);
		street = (EditText) findViewById(R.id.transaction_edit_address);
		city = (EditText) findViewById(R.id.transaction_edit_city);	
		state = (EditText) findViewById(R.id.transaction_edit_state);
		zip = (EditText) findViewById(R.id.transaction_edit_zip);

		if (!showCCHint()) {
			findViewById(R.id.transaction_edit_cc_hint).setVisibility(View.GONE);
		}
		
		// Without a transaction ID the field is hidden, but clearAll and toHash still read it, so
		// the view must exist in every layout.
		if (!hasTransactionId()) {
			transID.setFocusableInTouchMode(false);
			transID.setVisibility( View.GONE ); 	
		}

		((Button) findViewById(R.id.transaction_edit_clear_btn)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clearAll();
			}
		});

		// The saved form state is restored before the customer is applied, so the loaded
		// customer's name, address and email override the values from the previous screen while
		// card and amount fields survive.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("loadEntity")) {
				if (extras.containsKey("previousActivity")) {
					fromHash((HashMap<String, Object>) extras.getSerializable("previousActivity"));
				}

				EntityBase entity = (EntityBase) extras.getSerializable("loadEntity");

				if (entity instanceof Customer) {
					setCustomer((Customer) entity);
				}
			}
		}

		setImageButton(R.id.process_toolbar_house, R.id.menu_home);
		setImageButton(R.id.process_toolbar_customers, R.id.menu_customers);
		setImageButton(R.id.process_toolbar_products, R.id.menu_products);
		setImageButton(R.id.process_toolbar_log, R.id.menu_log);
		setImageButton(R.id.process_toolbar_swipe, R.id.menu_swipe);
		setImageButton(R.id.process_toolbar_invoices, R.id.menu_invoices);
		setImageButton(R.id.process_toolbar_quotes, R.id.menu_quotes);

		// The swipe toolbar button only makes sense with a connected reader; onCreateOptionsMenu
		// applies the same rule to the swipe menu.
		if (!getPaynetApplication().hasSwiperConnected()) {
			View view = findViewById(R.id.process_toolbar_swipe);
			if (view != null) {
				view.setVisibility(View.GONE);
			}
		}

		initFocus();
	}

	private void initFocus() {
		amount.requestFocus();
	}

	/**
	 * The null check lets each subclass layout include only some of the toolbar buttons. Each
	 * button sends its menu id through the normal menu handling.
	 */
	private void setImageButton(int buttonId, int menuId) {
		ImageButton btn = (ImageButton)findViewById(buttonId);
		if (btn != null) {
			btn.setOnClickListener(new FakeMenuOnClickListener(this, new FakeMenuItem(menuId)));
		}
	}

	protected abstract int getContentView();

	protected boolean hasTransactionId() { 
		return false;
	}
	
	protected double getAmount() {
		return Util.parseDouble(amount.getText().toString());
	}

	/**
	 * The checks run in order, and only the first failure is shown before returning false. Card
	 * checks apply only when a card number is typed, so an empty card passes when requireCCNum is
	 * false. When a transaction ID is required, the stored transaction must match the starred-out
	 * card and the exact parsed amount.
	 */
	protected boolean validate() {
		boolean valid = false;
		
		if (requireCCNum() && ccNum.getText().length() == 0) {
			showAlert("Please enter the credit card number.");
		}
		else if (ccNum.getText().length() > 0 && !isValidCCNum(ccNum.getText().toString())) {
			showAlert("Please enter a valid credit card number.");
		}
		else if (ccNum.getText().length() > 0 && expMo.getText().length() == 0) {
			showAlert("Please enter the expiration month.");
		}
		else if (ccNum.getText().length() > 0 && expYr.getText().length() == 0) {
			showAlert("Please enter the expiration year.");
		}
		else if (ccNum.getText().length() > 0 && isExpired()) {
			showAlert("Invalid or expired expiration date.");
		}
		else if (amount.getText().length() == 0) {
			showAlert("Please enter the amount.");
		}
		else if (getAmount() <=	 0) {
			showAlert("Please enter a valid amount.");
		}
		else if (email.getText().length() > 0 && !Util.isValidEmail(email.getText().toString())) {
			showAlert("Please enter a valid email address.");
		}
		else if (hasTransactionId()) {
            if (transID.getText().length() == 0)
            {
                showAlert("Please enter the Transaction ID");
                return valid;
            }

            // Logged-in users are checked against the payment table through getPreviousTrans.
            // Otherwise the demo transaction store is used, and a lookup whose id equals "0" is
            // rejected.
            if (getPaynetApplication().isLoggedIn())
            {
                Transaction trans = getPreviousTrans();
                if (StringUtils.isEmpty(trans.getId()))
                {
                    showAlert("Please enter a valid Transaction id to proceed.");
                }
                else if (!trans.getCreditCard().equals(Util.getStarredOutCCNum(ccNum.getText().toString())))
                {
                    showAlert("Please enter a valid credit card number to proceed.");
                }
                else if (getAmount() != Util.parseDouble(trans.getAmount()))
                {
                    showAlert("Please enter a valid amount to proceed.");
                }
                else
                {
                    valid = true;
                }
            }

            else
            {
				DemoTransaction trans = Util.initFromDB(getPaynetApplication(), 
						 												  DemoTransaction.class, 
						 												  transID.getText().toString());
				
                if (StringUtils.equals(trans.getId() , "0"))
                {
                    showAlert("Please enter a valid Transaction id to proceed.");
                }
                else if (!trans.getCreditCard().equals(Util.getStarredOutCCNum(ccNum.getText().toString())))
                {
                    showAlert("Please enter a valid credit card number to proceed.");
                }
                else if (getAmount() != Util.parseDouble(trans.getAmount()))
                {
                    showAlert("Please enter a valid amount to proceed.");                    
                }
                else
                {
                	valid = true;
                }                
            }
        }
        else
        {
            valid = true;
        }
		
		return valid;
	}

	/**
	 * The result starts as expired, so a missing, over-long or out-of-range month or year fails.
	 * The card counts until the end of its month: with an entered year equal to the current
	 * two-digit year, month 7 passes in month 7 and fails in month 8. Any later year passes.
	 */
	protected boolean isExpired() {
		boolean expired = true;

		String monthS = getFormattedExpMonth();
		String yearS = getFormattedExpYear();

		if (monthS != null && yearS != null)	{
			int month = Util.parseInt(monthS);
			int year = Util.parseInt(yearS);

			if (month >= 1 && month <= 12) {
				Calendar calendar = Calendar.getInstance();
				// This keeps the last two digits of the four-digit year to match the two-digit
				// entry.
				int curYear = Integer.parseInt(Integer.toString(calendar.get(Calendar.YEAR)).substring(2));
				int curMonth = calendar.get(Calendar.MONTH) + 1;
				if (year >= curYear) {
					if (year > curYear) {
						expired = false;
					}
					else {
						if (month >= curMonth) {
							expired = false;
						}
					}
				}
			}
		}

		return expired;
	}

	/**
	 * Pads a single digit, so "3" becomes "03". An empty entry or one of three or more characters
	 * gives null, which isExpired treats as expired.
	 */
	protected String getFormattedExpMonth() {
		String month = expMo.getText().toString();
		if (month.length() == 0 || month.length() > 2) {
			month = null;
		}
		else if (month.length() == 1) {
			month = "0" + month;
		}
		
		return month;
	}

	protected String getFormattedExpYear() {
		String year = expYr.getText().toString();
		if (year.length() == 0 || year.length() > 2) {
			year = null;
		}
		else if (year.length() == 1) {
			year = "0" + year;
		}

		return year;
	}

	protected boolean requireCCNum() {
		return true;
	}
	
	protected boolean showCCHint() {
		return false;
	}

	/**
	 * Luhn check: from the rightmost digit, every second digit is doubled, with 9 taken off
	 * results above 9. The number is valid when the sum is a multiple of ten. Example "18": 8 adds
	 * 8, 1 doubled adds 2, sum 10, valid. Any non-digit such as a space or dash returns false at
	 * once. An empty string sums to 0 and returns true, but validate only calls this for a
	 * non-empty number.
	 */
	public static boolean isValidCCNum(String cardNumber) {
		boolean valid = false;
		int sum = 0;
		boolean timesTwo = false; // we need to start with the rightmost digit

		for(int i = cardNumber.length() - 1; i >= 0; --i) {
			String digitStr = cardNumber.substring(i, i + 1);
			if (digitStr.charAt(0) < '0' || digitStr.charAt(0) > '9') {
				return valid;
			}
			
            int digit = Integer.parseInt(cardNumber.substring(i, i + 1));   
			
			int addend;
			if (timesTwo) {
				addend = digit * 2;
				if (addend > 9) {
					addend -= 9;
				}
			}
			else {
				addend = digit;
			}
			sum += addend;
			if (timesTwo) {
				timesTwo = false;
			}
			else {
				timesTwo = true;
			}
		}

		int modulus = sum % 10;
		if (modulus == 0) {
			valid = true;
		}
		
		return valid;
	}

	/**
	 * Also unlocks the fields that updateSwipeInfo and fromHash make non-focusable, and drops
	 * swipe data so the next charge is treated as typed.
	 */
	public void clearAll() {
		ccNum.setText("");
		ccNum.setFocusableInTouchMode(true);
		expMo.setText("");
		expYr.setText("");
		cvv.setText("");
		amount.setText("");
		transID.setText("");
		name.setText("");
		email.setText("");
		street.setText("");
		city.setText("");
		state.setText("");
		zip.setText("");

		expMo.setFocusableInTouchMode(true);
		expYr.setFocusableInTouchMode(true);
		name.setFocusableInTouchMode(true);
		
		magData = null;
		manualCustomerEntry = true;
		
		initFocus();
	}

	/**
	 * Only the starred-out card number is stored on the demo record, which is the form validate
	 * compares against later.
	 */
	protected void populateDemoObj(DemoTransaction trans) {
		trans.setAmount(amount.getText().toString());
		trans.setCreditCard(Util.getStarredOutCCNum(ccNum.getText().toString()));
		trans.setName(name.getText().toString());
		trans.setAddress(street.getText().toString());
		trans.setCity(city.getText().toString());
		trans.setState(state.getText().toString());
		trans.setZip(zip.getText().toString());
		trans.setEmail(email.getText().toString());
	}
	
	/**
	 * The expiry month and year go through the formatters, so they may be null.
	 */
	protected void populateProcessHash(HashMap<String, Object> hash) {
		hash.put("Username", getPaynetApplication().getLoggedInUsername());
		hash.put("Name", name.getText().toString());
		hash.put("Street", street.getText().toString());
		hash.put("Zip", zip.getText().toString());
		hash.put("Email", email.getText().toString());
		hash.put("Amount", Util.formatSubmittionAmount(amount.getText().toString()));
		hash.put("CC_Number", ccNum.getText().toString());
		hash.put("Month", getFormattedExpMonth());
		hash.put("Year", getFormattedExpYear());
		hash.put("City", city.getText().toString());
		hash.put("State", state.getText().toString());
		hash.put("CVV2", cvv.getText().toString());
		
		if (hasMagData()) {
			hash.put("swiped", "1");
			hash.put("mag_data", magData);
		}
		
		// This must follow the CC_Number put above, since it overwrites that key to mark a charge
		// with no card number as cash.
		if (ccNum.getText().length() == 0) {
			hash.put("CC_Number", "CASH");
		}
	}
	
	public boolean hasMagData() {
		return magData != null && magData.length() > 0;
	}
	
	public String getMagData() {
		return magData;
	}
	
	/**
	 * Maps the typed record number to a payment ID for the logged-in user only. With no matching
	 * row, a null id is passed on, and validate rejects the result when its id is empty.
	 */
	protected Transaction getPreviousTrans() { 
		String transIDPrev = null;
		
		Cursor c = getPaynetApplication().getDB().rawQuery("select ID from securepay_payment where recordNumber = ? and Username = ?", 
							new String[] {transID.getText().toString(), getPaynetApplication().getLoggedInUsername()});	
		
		if (c.moveToFirst()) {
			transIDPrev = c.getString(0);
		}
		// The cursor is closed before loading the entity so the query does not hold it open.
		c.close();
		
		return Util.initFromDB(getPaynetApplication(), Transaction.class, transIDPrev );
	}
	
	/**
	 * Fills the name as first and last joined by a space, which handleCustomerSave would split
	 * back at the space. The customer is marked as not manual, so it is never auto-saved again.
	 */
	public void setCustomer(Customer customer) {
		name.setText(customer.getFirstName() + " " + customer.getLastName());
		street.setText(customer.getPersonalStreet());
		city.setText(customer.getPersonalCity());
		state.setText(customer.getPersonalState());
		zip.setText(customer.getPersonalZip());
		email.setText(customer.getEmail());
		manualCustomerEntry = false;
	}
	
	/**
	 * clearAll runs only after the save step, because handleCustomerSave reads the name and
	 * address fields that clearAll empties.
	 */
	public void postTransactionComplete(final GenericCallbackListener postComplete) {
		handleCustomerSave(new GenericCallbackListener() {
			public void callback() {
				clearAll();
				postComplete.callback();
			}
		});
	}
	
	/**
	 * Saving happens only for a manually entered customer with a non-empty name and the
	 * AutoSaveNewCustomersToDB setting on. Otherwise the callback runs at once.
	 */
	private void handleCustomerSave(final GenericCallbackListener postComplete) {
		boolean cont = true;
		
		if (!manualCustomerEntry) {
			cont = false;
		}
		else if (!Util.getSettingBool(getPaynetApplication(), "AutoSaveNewCustomersToDB")) {
			cont = false;
		}
		else if (name.getText().length() == 0) {
			cont = false;
		}
		
		if (!cont) { 
			postComplete.callback();
		}
		else {		
			Customer c = new Customer();
			
			String firstName, lastName;

			int pos;

			String fullName = name.getText().toString();
			firstName = "";

			// The name is split by the first '/' then ',' (last name first), else by the first
			// space (first name first). "LAST/FIRST" and "LAST, FIRST" give last LAST and first
			// FIRST, "FIRST LAST" gives first FIRST, and a single word becomes the last name with
			// an empty first name.
			pos = fullName.indexOf('/');
			if (pos >= 0) {
				lastName = fullName.substring(0, pos).trim();
				firstName = fullName.substring(pos + 1).trim();
			}
			else {
				pos = fullName.indexOf(',');
				if (pos >= 0) {
					lastName = fullName.substring(0, pos).trim();
					firstName = fullName.substring(pos + 1).trim();
				}
				else {
					pos = fullName.indexOf(' ');
					if (pos >= 0) {
						firstName = fullName.substring(0, pos).trim();
						lastName = fullName.substring(pos + 1).trim();
					}
					else {
						lastName = fullName;
					}
				}
			}
			c.setFirstName(firstName);
			c.setLastName(lastName);
			c.setPersonalStreet(street.getText().toString());
			c.setPersonalCity(city.getText().toString());
			c.setPersonalState(state.getText().toString());
			c.setPersonalZip(zip.getText().toString());
			c.setEmail(email.getText().toString());
			c.setUsername(getPaynetApplication().getLoggedInUsername());

			// The customer is stored locally first and then queued for sync. The callback waits
			// for the sync to finish and runs whether or not it reported an error.
			Util.saveToDB(getPaynetApplication(), c);

			SyncSender syncer = new SyncSender(getPaynetApplication(), this, new SyncSender.SyncListener() {
                @Override
                public BaseActivity getBaseActivity() {
                    return TransactionEditActivity.this;
                }

                @Override
				public void syncFinished(boolean didError) {
                    postComplete.callback();
				}
			});

			syncer.addToSync(c);
			syncer.sync();
		}
	}


	/**
	 * Field values are stored as strings, except manualCustomerEntry, which is a Boolean; fromHash
	 * casts each key back to those types.
	 */
	public HashMap<String, Object> toHash() {
		HashMap<String, Object> retHash = new HashMap<String, Object>();
		retHash.put("ccNum", ccNum.getText().toString());
		retHash.put("expMo", expMo.getText().toString());
		retHash.put("expYr", expYr.getText().toString());
		retHash.put("cvv", cvv.getText().toString());
		retHash.put("amount", amount.getText().toString());
		retHash.put("transID", transID.getText().toString());
		retHash.put("name", name.getText().toString());
		retHash.put("email", email.getText().toString());
		retHash.put("street", street.getText().toString());
		retHash.put("city", city.getText().toString());
		retHash.put("state", state.getText().toString());
		retHash.put("zip", zip.getText().toString());
		retHash.put("magData", magData);
		retHash.put("manualCustomerEntry", manualCustomerEntry);

		return retHash;
	}

	/**
	 * Expects a map built by toHash. manualCustomerEntry must be present because it is unboxed
	 * into a boolean.
	 */
	public void fromHash(HashMap<String, Object> h) {
		ccNum.setText((String)h.get("ccNum")); 		
		expMo.setText((String)h.get("expMo")); 		
		expYr.setText((String)h.get("expYr")); 		
		cvv.setText((String)h.get("cvv")); 			
		amount.setText((String)h.get("amount")); 	
		transID.setText((String)h.get("transID")); 	
		name.setText((String)h.get("name")); 		
		email.setText((String)h.get("email")); 		
		street.setText((String)h.get("street")); 	
		city.setText((String)h.get("city")); 		
		state.setText((String)h.get("state")); 		
		zip.setText((String)h.get("zip")); 			
		magData = (String)h.get("magData");
		
		manualCustomerEntry = (Boolean)h.get("manualCustomerEntry");
		
		// A non-null magData here relocks the swiped fields as updateSwipeInfo does, even when the
		// stored string is empty.
		if (magData != null) {
			ccNum.setFocusableInTouchMode(false);
			expMo.setFocusableInTouchMode(false);
			expYr.setFocusableInTouchMode(false);
			name.setFocusableInTouchMode(false);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean ret = super.onCreateOptionsMenu(menu);

		if (getPaynetApplication().hasSwiperConnected()) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.swipe_menu, menu);
		}

		return ret;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled =  true;

		switch (item.getItemId()) {
			case R.id.menu_swipe: {
				// The dialog is cancelable, so a back press fires the listener below while the
				// swiper process is still waiting.
				ProgressDialog progressDialog = ProgressDialog.show(this, "", "Waiting on swipe...", false, true);
				SwiperProcess swiperProcess = new SwiperProcess(getPaynetApplication(), progressDialog, this);
				progressDialog.setOnCancelListener(new SwipeDialogClosedListener(swiperProcess));
				swiperProcess.start();
				break;
			}
			default: {
				handled = super.onOptionsItemSelected(item);
			}
		}

		return handled;
	}

	/**
	 * The card fields are locked after a swipe so the shown number, expiry and name stay in line
	 * with magData. Only clearAll unlocks them.
	 */
	public void updateSwipeInfo(CCSwipe swipe) {
		ccNum.setText(swipe.getCardNum());
		expMo.setText(swipe.getCardExpMonth());
		expYr.setText(swipe.getCardExpYear());
		name.setText(swipe.getCardName());
		magData = swipe.getTrackOneData();
		
		expMo.setFocusableInTouchMode(false);
		expYr.setFocusableInTouchMode(false);
		name.setFocusableInTouchMode(false);
		ccNum.setFocusableInTouchMode(false);
	}

	private class SwipeDialogClosedListener implements DialogInterface.OnCancelListener {
		SwiperProcess swiperProcess = null;

		public SwipeDialogClosedListener(SwiperProcess swiperProcess) {
			this.swiperProcess = swiperProcess;
		}

		/**
		 * A disconnect runs only when the dialog is cancelled before a swipe is completed. The
		 * listener does nothing once the swipe is done.
		 */
		public void onCancel(DialogInterface dialog) {
			if (!swiperProcess.isSwipeCompleted()) {
				runOnUiThread(new SwiperDisconnectProcess("Swipe cancelled", getPaynetApplication(), getActivity()));
			}
		}
	}
}
