/*
 * Shows the details of one payment transaction and offers email, void, print, ePrint, signature
 * and cart-item actions on it. Subclasses supply each displayed value and the underlying
 * TransactionBase through the abstract getters. onCreate only inflates the layout and finds the
 * email field; setup() fills the views, wires the buttons, shows the approve or deny alert and may
 * send an automatic receipt email. Every receipt email and ePrint request runs through the
 * sendEmailTo overloads, which build one parameter map and post it with Util.invokeHttp. The
 * suppressEmailAlert field is shared with EmailHttpListener so that the reply to the automatic
 * email is not shown.
 */
package com.ralnovex.paynet;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnovex.paynet.activity.ClientSignatureActivity;
import com.ralnovex.paynet.adapter.CartProductListAdapter;
import com.ralnovex.paynet.entity.DemoTransaction;
import com.ralnovex.paynet.entity.Transaction;
import com.ralnovex.paynet.entity.TransactionBase;
import com.ralnovex.paynet.entity.TransactionCartItem;
import com.ralnovex.paynet.ui.ReceiptPrinterProcess;
import com.ralnovex.paynet.util.DrawableManager;
import com.ralnovex.paynet.util.StringUtils;
import com.ralnovex.paynet.util.Util;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public abstract class TransactionDetailCommonActivity extends BaseActivity {
	/**
	 * Request code that onActivityResult matches to recognise the return from
	 * ClientSignatureActivity.
	 */
	private static final int SIGNATURE_RESULT = 1;

	EditText emailField = null;

	ArrayList<TransactionCartItem> cartProducts = null;

	/**
	 * Starts true so that the first HTTP reply after an automatic email stays silent; setup() sets
	 * it to false when no automatic email is sent, and the listener clears it after any reply.
	 */
	boolean suppressEmailAlert = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.transaction_details);

		emailField = (EditText) findViewById(R.id.transaction_details_email);
	}

	public void setup() {
		((TextView) findViewById(R.id.transaction_details_status))
				.setText(getStatus());
		((TextView) findViewById(R.id.transaction_details_status))
				.setTextColor(Util.getColorForTransactionReason(getReason()));

		((TextView) findViewById(R.id.transaction_details_type))
				.setText(getType());
		((TextView) findViewById(R.id.transaction_details_type))
				.setTextColor(Util.getColorForTransactionType(getType()));

		((TextView) findViewById(R.id.transaction_details_trans_id))
				.setText(getTransId());
		((TextView) findViewById(R.id.transaction_details_auth_code))
				.setText(getAuthCode());
		((TextView) findViewById(R.id.transaction_details_amount))
				.setText(getAmount());
		((TextView) findViewById(R.id.transaction_details_date))
				.setText(getDateTime());
		((TextView) findViewById(R.id.transaction_details_ccnum))
				.setText(getCreditCard());
		((TextView) findViewById(R.id.transaction_details_avs))
				.setText(getAvsResponse());
		((TextView) findViewById(R.id.transaction_details_reason))
				.setText(getReason());
		((TextView) findViewById(R.id.transaction_details_name)).setText(getName());
		((TextView) findViewById(R.id.transaction_details_address))
				.setText(getAddress());
		((TextView) findViewById(R.id.transaction_details_city)).setText(getCity());
		((TextView) findViewById(R.id.transaction_details_state))
				.setText(getStateProvince());
		((TextView) findViewById(R.id.transaction_details_zip)).setText(getZip());
		((TextView) findViewById(R.id.transaction_details_tip)).setText(getTip());

		// This text becomes InputEmail for the automatic email further down, so it must be set
		// before that call.
		emailField.setText(getEmail());

		((Button) findViewById(R.id.transaction_details_email_btn))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Each action button runs only when preventOfflineModification() returns
						// false.
						if (preventOfflineModification() == false) {
							sendEmail();
						}
					}
				});

		// The void button is hidden when Util.isCreditOrVoid reports the type as a credit or a
		// void.
		if (Util.isCreditOrVoid(getType()) == false) {
			((Button) findViewById(R.id.transaction_details_void_btn))
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (preventOfflineModification() == false) {
								handleVoid();
							}
						}
					});
		} else {
			((Button) findViewById(R.id.transaction_details_void_btn))
					.setVisibility(View.GONE);
		}

		// //////////////////////////////////////////////////
		// PrintReceipt
		// //////////////////////////////////////////////////

		if (getPaynetApplication().hasPrinterConnected() == false
				&& StringUtils.isEmpty(Util.getSetting(getPaynetApplication(),
						"ePrintReceiptsTo")) == true) {
			((Button) findViewById(R.id.transaction_details_print_btn))
					.setVisibility(View.GONE);
		} else {
			((Button) findViewById(R.id.transaction_details_print_btn))
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (preventOfflineModification() == false) {
								// There are three outcomes. With both a printer and an ePrint
								// target, a chooser is shown; with a printer only, a yes/no print
								// prompt appears; otherwise a yes/no ePrint prompt appears.
								if (getPaynetApplication()
										.hasPrinterConnected()) {
									if (!StringUtils.isEmpty(Util.getSetting(
											getPaynetApplication(),
											"ePrintReceiptsTo"))) {
										// both a printer and ePrint are available: let the user choose
										AlertDialog.Builder builder = new AlertDialog.Builder(
												getActivity());
										builder.setItems(new String[] {
												"BlueBamboo", "ePrint",
												"Cancel" },
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														// Index 0 prints and index 1 ePrints; "Cancel"
														// (index 2) matches no case, so picking it just
														// closes the list.
														switch (which) {
														case 0:
															handlePrint();
															break;
														case 1:
															handleEPrint();
															break;
														}
													}
												});
										builder.show();
									} else {
										showYesNo("Would you like to Print a receipt?",
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														handlePrint();
													}
												});
									}
								} else {
									showYesNo("Would you like to ePrint a receipt?",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													handleEPrint();
												}
											});
								}
							}
						}
					});
		}

		// //////////////////////////////////////////////////
		// Sign
		// //////////////////////////////////////////////////

		if (loadSignImage() == false) {
			((Button) findViewById(R.id.transaction_details_sign_btn))
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (preventOfflineModification() == false) {
								final Bundle b = new Bundle();
								// The raw transaction is serialized under "trans"; a non-cancelled
								// result comes back through onActivityResult with
								// SIGNATURE_RESULT.
								b.putSerializable("trans", getRawTrans());
								Intent i = new Intent(getActivity(),
										ClientSignatureActivity.class);
								i.putExtras(b);
								startActivityForResult(i, SIGNATURE_RESULT);
							}
						}
					});
		}
		// //////////////////////////////////////////////////
		// Details
		// //////////////////////////////////////////////////

		cartProducts = getRawTrans().loadCartProducts(getPaynetApplication());
		// When the cart is empty the details button is hidden. The same list is later read by
		// sendEmailTo for demo transactions and returned by getProducts().
		if (cartProducts.isEmpty()) {
			((Button) findViewById(R.id.transaction_details_details_btn))
					.setVisibility(View.GONE);
		} else {
			(findViewById(R.id.transaction_details_details_btn))
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									getActivity());
							CartProductListAdapter cpl = new CartProductListAdapter(
									getLayoutInflater());
							cpl.setTransactionCartItems(cartProducts);

							// The item listener is empty, so the rows are for display only; the
							// Close button cancels the dialog.
							builder.setAdapter(cpl,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int item) {
										}

									});
							builder.setPositiveButton("Close",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int item) {
											dialog.cancel();
										}
									});

							builder.show();
						}
					});
		}

		// //////////////////////////////////////////////////
		// email
		// //////////////////////////////////////////////////
		final String emailRec = Util.getSetting(getPaynetApplication(),
				"AutoEmailReceiptsTo");

		Bundle extra = getIntent().getExtras();
		// The mere presence of the "skipReceiptEmail" key, whatever its value, suppresses both the
		// result alert and the automatic email.
		if (extra.containsKey("skipReceiptEmail") == false) {
			String resp = Util.getApproveDenyText(getRawTrans().getReason());
			// Non-cash transactions viewed while not logged in get a notice that they are
			// demonstration only.
			if (getCreditCard().equals("CASH") == false
					&& getPaynetApplication().isLoggedIn() == false) {
				resp += "\n\n";
				resp += "This transaction is for demonstration only and NOT a live transaction.";
			}
			showAlert(resp);
		}
		// the automatic receipt email is sent once per new transaction; its response alert stays suppressed
		if (Util.transactionAutoEmailCalled == false
				&& extra.containsKey("skipReceiptEmail") == false
				&& StringUtils.isEmpty(emailRec) == false) {
			// The static flag is set before the request is made, and nothing in this class clears
			// it. Later setups therefore skip the automatic email and take the else branch.
			Util.transactionAutoEmailCalled = true;
			// The automatic email goes straight to email_receipt.php without the Facebook prompt.
			// Its recipient is the AutoEmailReceiptsTo setting, and InputEmail is the field text.
			sendEmailTo("email_receipt.php", emailField.getText().toString(),
					emailRec);
		} else {
			// With no automatic email pending, the reply to any email the user sends is shown.
			suppressEmailAlert = false;
		}
	}

	/**
	 * Uses the same map building as email receipts, but posts to eprint.php with the
	 * ePrintReceiptsTo setting as the recipient.
	 */
	protected final void handleEPrint() {
		sendEmailTo("eprint.php", emailField.getText().toString(),
				Util.getSetting(getPaynetApplication(),
						"ePrintReceiptsTo"));
	}

	protected abstract void handleVoid();

	protected abstract void handlePrint();

	protected final void sendEmail() {
		// An empty or invalid address is rejected before the confirmation prompt is shown.
		if (emailField.getText().length() == 0
				|| Util.isValidEmail(emailField.getText().toString()) == false) {
			showAlert("Please enter a valid Email Address");
		} else {

			showYesNo("Email receipt to " + emailField.getText() + "?",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The field text is used both as InputEmail and as the Email
							// recipient.
							sendEmailTo(emailField.getText().toString(),
									emailField.getText().toString());
						}
					});
		}
	}

	private void sendEmailTo(final String email, final String to) {

		// When EnableFacebookFeedback is on, the user is asked first. Yes adds facebookFeedback=1
		// to the map, no sends the plain request, and both post to email_receipt.php.
		if (Util.getSettingBool(getPaynetApplication(),
				"EnableFacebookFeedback")) {
			showYesNo("Enable Facebook Referral?",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							HashMap<String, Object> additionalParams = new HashMap<String, Object>();
							additionalParams.put("facebookFeedback", "1");
							sendEmailTo("email_receipt.php", email, to,
									additionalParams);
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							sendEmailTo("email_receipt.php", email, to);
						}
					});
		} else {
			sendEmailTo("email_receipt.php", email, to);
		}
	}
	
	private void sendEmailTo(final String url, final String email,
			final String to) {
		sendEmailTo(url, email, to, null);
	}

	private void sendEmailTo(final String url, String email, final String to,
			HashMap<String, Object> additionalParams) {
		// A null or empty address is replaced by a single space before it goes into the map.
		if (email == null || email.length() == 0) {
			email = " "; // guard against empty string
		}

		PaynetApplication app = getPaynetApplication();
		HashMap<String, Object> h = new HashMap<String, Object>();

		if (additionalParams != null) {
			// The extra parameters are copied first, so the fixed keys put below overwrite any
			// entries with the same name.
			h.putAll(additionalParams);
		}

		// When no user is logged in, the Username sent is "paynet".
		h.put("Username", app.isLoggedIn() ? getPaynetApplication()
				.getLoggedInUsername() : "paynet");
		h.put("InputEmail", email);
		h.put("Email", to);

		// Demo transactions send every field, both images and the cart items. Other transactions
		// send only TransID_CDB. The "file" and "map" values are null when getBlobEntity finds no
		// usable blob.
		if (getRawTrans() instanceof DemoTransaction) {
			h.put("TransID", getTransId());
			h.put("AuthCode", getAuthCode());
			h.put("Type", getType());
			h.put("AVS_Response", getAvsResponse());
			h.put("Reason", getReason());
			h.put("DateTime", getDateTime());
			h.put("Total_Charge", getAmount());
			h.put("Credit_Card_No", getCreditCard());
			h.put("Name", getName());
			h.put("Address", getAddress());
			h.put("City", getCity());
			h.put("State", getStateProvince());
			h.put("Zip", getZip());
			h.put("Status", getStatus());
			h.put("Tip", getTip());

			h.put("file", getSignatureImage());
			h.put("map", getMapImage());

			// The business name and phone number from settings are sent only when no user is
			// logged in.
			if (app.isLoggedIn() == false) {
				h.put("BusinessName",
						Util.getSetting(app, "businessName"));
				h.put("PhoneNumber",
						Util.getSetting(app, "phoneNumber"));
			}

			Iterator<TransactionCartItem> cpi = cartProducts.iterator();
			while (cpi.hasNext()) {
				TransactionCartItem item = cpi.next();
				// Each cart item writes its own keys into the same map.
				item.addToHash(h);
			}
		} else {
			h.put("TransID_CDB", getTransId());
		}

		Util.invokeHttp(app, url, h, new EmailHttpListener(getActivity()));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case SIGNATURE_RESULT:
			// For a stored Transaction, the signature URL is reloaded from the database by id so
			// that loadSignImage can see the new signature.
			if (resultCode != RESULT_CANCELED) {
				TransactionBase tb = getRawTrans();
				if (tb instanceof Transaction) {
					Transaction stored = Util.initFromDB(
							getPaynetApplication(), Transaction.class,
							tb.getId());
					((Transaction) tb).setSignatureUrl(stored.getSignatureUrl());
				}

				// If a signature is now found, loadSignImage also hides the sign button.
				loadSignImage();
			}

			break;

		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	/**
	 * Prefers the signature URL, which DrawableManager fetches into the view; otherwise it decodes
	 * the stored signature blob. It returns true and hides the sign button if either source
	 * exists, and setup() wires the sign button only when it returns false.
	 */
	private boolean loadSignImage() {
		
		boolean result = false;
		ImageView signImg = (ImageView) findViewById(R.id.transaction_details_signature_img);
		
		
		String url = getSignatureUrl();
		if (StringUtils.isEmpty(url)) {
			ByteArrayInputStream bis = getSignatureImage();
			if (bis != null) {
				result = true;
				Bitmap bm = BitmapFactory.decodeStream(bis);
				signImg.setImageBitmap(bm);
			}
		} else {
			result = true;
			DrawableManager.getInstance().fetchDrawable(url, signImg);
		}
		if (result) {
			((Button) findViewById(R.id.transaction_details_sign_btn))
					.setVisibility(View.GONE);
		}
		return result;
	}

	private String getSignatureUrl() {
		return getRawTrans().getSignatureUrl();
	}

	private ByteArrayInputStream getSignatureImage() {
		return getBlobEntity(getRawTrans().getSignatureImageColumn());
	}

	private ByteArrayInputStream getMapImage() {
		return getBlobEntity(getRawTrans().getMapImageColumn());
	}

	/**
	 * Returns a stream only when the blob has more than one byte. A null, empty or one-byte blob
	 * yields null, so a one-byte signature counts as no signature.
	 */
	private ByteArrayInputStream getBlobEntity(String column) {
		ByteArrayInputStream bis = null;
		byte[] b = Util
				.getBlobFromDB(getPaynetApplication(), getRawTrans(), column);
		if (b != null && b.length > 1) {
			bis = new ByteArrayInputStream(b);
		}
		return bis;
	}

	/**
	 * Returns the transaction type
	 */
	public abstract String getType();

	public abstract String getAmount();

	public abstract String getDateTime();

	public abstract String getCreditCard();

	public abstract String getAvsResponse();

	public abstract String getReason();

	public abstract String getName();

	public abstract String getAddress();

	public abstract String getCity();

	public abstract String getZip();

	public abstract String getTransId();

	public abstract String getAuthCode();

	public abstract String getEmail();

	/**
	 * Supplies the signature URL, the blob lookups and the cart products, decides the demo branch
	 * in sendEmailTo, and is passed to the signature activity.
	 */
	public abstract TransactionBase getRawTrans();

	public abstract String getTip();

	public abstract String  getStateProvince();
	
	public abstract String getStatus();
	
	/**
	 * Receives the reply to every request from sendEmailTo and shows it, unless suppressEmailAlert
	 * is set.
	 */
	private class EmailHttpListener implements PaynetHttpListener {
		BaseActivity activity;

		public EmailHttpListener(BaseActivity activity) {
			this.activity = activity;
		}

		@Override
		public BaseActivity getActivity() {
			return activity;
		}

		@Override
		public void processResponse(String response) {
			// "SUCCESS" is shown as "Receipt sent"; any other reply text is shown unchanged.
			if (response.equals("SUCCESS")) {
				response = "Receipt sent";
			}
			
			if (suppressEmailAlert == false) {
				showAlert(response);
			}
			
			// The flag is cleared after every reply, so only the first reply after an automatic
			// email is hidden.
			suppressEmailAlert = false;
		}

		/**
		 * Failures produce no alert.
		 */
		@Override
		public void processFailure(String msg) {
		}
	}

	/**
	 * Prints using the businessName and phoneNumber settings.
	 */
	protected void printReceipt() {
		printReceipt(
				Util.getSetting(getPaynetApplication(),
						"businessName"),
				Util.getSetting(getPaynetApplication(),
						"phoneNumber"));
	}

	/**
	 * Does nothing when no printer is connected. Otherwise it shows a cancelable "Printing..."
	 * dialog and starts a ReceiptPrinterProcess that is given the dialog.
	 */
	protected void printReceipt(String business, String phone) {

		ProgressDialog pd;
		ReceiptPrinterProcess printProcess;
		if (getPaynetApplication().hasPrinterConnected()) {
			pd = ProgressDialog.show(this, "", "Printing...", false, true);

			printProcess = new ReceiptPrinterProcess(getPaynetApplication(),
					this, business, phone, pd);
			printProcess.start();
			// Cancelling the dialog asks the running print process to stop.
			pd.setOnCancelListener(new PrintDialogCancelledListener(
					printProcess));
		}
	}

	/**
	 * Returns null until setup() has loaded the cart.
	 */
	public ArrayList<TransactionCartItem> getProducts() {
		return cartProducts;
	}

	/**
	 * Connects the cancelable print dialog to its ReceiptPrinterProcess so that cancelling the
	 * dialog calls requestStop().
	 */
	private class PrintDialogCancelledListener implements
			DialogInterface.OnCancelListener {

		ReceiptPrinterProcess printProcess = null;

		public PrintDialogCancelledListener(ReceiptPrinterProcess printProcess) {
			this.printProcess = printProcess;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			printProcess.requestStop();
		}
	}

}
