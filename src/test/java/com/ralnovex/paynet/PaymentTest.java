/*
 * End-to-end tests of card and cash payments, voids, refunds, the transaction log, receipts and
 * signatures, run against the server the StandIn rule provides. Before each test, login() signs in
 * as merchant and keeps the card screen it lands on. Tests reuse that screen for several sales,
 * because it clears itself after each one. sell() drives one sale to its detail screen,
 * localRecord() reads the newest local payment and serverPayment() finds the matching server row,
 * so a test can compare the screen, the local database and the server. Replies arrive later, so
 * every step that depends on the server goes through waitFor or waitForAlert.
 */
package com.ralnovex.paynet;

import static com.ralnovex.paynet.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnovex.paynet.activity.*;
import com.ralnovex.paynet.util.Util;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
	/**
	 * Public, as JUnit requires of rule fields; tests reach its server and accounts file through
	 * it.
	 */
	@Rule
	public StandIn standIn = new StandIn();

	/**
	 * The screen sales start from; it is reassigned when a test reaches the card screen another
	 * way.
	 */
	ProcessCardActivity card;

	@Before
	public void login() {
		card = (ProcessCardActivity) StandIn.login("merchant", "secret1", false);
	}

	/** Fills the card screen and submits; the manual-entry warning is accepted. */
	static Activity sell(Activity card, String number, String amount) {
		type(card, R.id.transaction_edit_amount, amount);
		DemoTest.typeCard(card, number, "12", DemoTest.nextYear());
		tap(card, R.id.transaction_edit_submit_btn);
		// Only a typed card number is a manual card sale that asks for confirmation; an empty
		// number makes a cash sale, which asks nothing.
		if (number.length() > 0) {
			assertEquals(app().getString(R.string.manual_transaction_warning_dlg), alert());
			ok();
		}
		// The detail screen may start only after the tap's work completes, so it is waited for
		// rather than expected at once.
		waitFor(() -> shadowOf(card).peekNextStartedActivity() != null);
		return follow(card);
	}

	static String localRecord() {
		// Orders by transDateTime, then rowid, so two sales stamped in the same second still yield
		// the later insert. For example, rows 4 and 5 with equal times give row 5's record.
		return StartTest.scalar(app(), "select recordNumber from securepay_payment where Username = 'merchant' order by transDateTime desc, rowid desc");
	}

	Map<String, Object> serverPayment(String recordNumber) {
		// Scans every server payment of merchant for the record number and returns null when none
		// matches.
		return standIn.server.rows("merchant", "securepay_payment").values().stream()
				.filter(r -> recordNumber.equals(r.get("recordNumber"))).findFirst().orElse(null);
	}

	@Test
	public void cardSaleIsApprovedStoredSyncedAndShown() {
		// Turned on so the typed buyer becomes a customer row, which is checked on the server
		// below.
		Util.saveSetting(app(), "AutoSaveNewCustomersToDB", true);
		com.ralnovex.paynet.entity.Product candle = new com.ralnovex.paynet.entity.Product();
		candle.setName("Candle");
		candle.setAmount("3.99");
		candle.setUsername("merchant");
		Bundle b = new Bundle();
		b.putString("id", Util.saveToDB(app(), candle));
		// Opens the product's screen by its saved id, as the product list would.
		ProductViewActivity view = open(ProductViewActivity.class, b);
		tap(view, R.id.product_view_transact_btn);
		card = (ProcessCardActivity) follow(view);
		// A card screen opened from a product starts the cart list at once. Reading that intent
		// here also removes it, so sell()'s wait cannot pass early and open the cart.
		assertEquals(CartListActivity.class, started(card));
		type(card, R.id.transaction_edit_name, "Jo Buyer");
		// The amount is whatever the product filled in, 3.99, not a typed value.
		Activity detail = sell(card, DemoTest.CARD, text(card, R.id.transaction_edit_amount));
		assertTrue(detail instanceof TransactionDetailActivity);
		assertAlert("Approved");
		// Only the first and last digits of the card are shown.
		assertEquals("4**********1111", text(detail, R.id.transaction_details_ccnum));
		assertEquals("3.99", text(detail, R.id.transaction_details_amount));
		assertTrue(text(detail, R.id.transaction_details_status).startsWith("APPROVED"));
		String record = text(detail, R.id.transaction_details_trans_id);
		assertEquals(record, localRecord());
		assertEquals("SALE", serverPayment(record).get("Type"));
		// One product line is synced, and the customer is stored by last name, which shows the
		// typed name was split.
		assertEquals(1, standIn.server.rows("merchant", "trans_products").size());
		assertTrue(standIn.server.rows("merchant", "customer").values().stream().anyMatch(c -> "Buyer".equals(c.get("LastName"))));
		// After a sale, the card screen's fields are emptied for the next one.
		assertEquals("", text(card, R.id.transaction_edit_cc_num));
		assertEquals("", text(card, R.id.transaction_edit_amount));
		tap(detail, R.id.transaction_details_details_btn);
		// The details dialog lists the single product sold.
		assertEquals(1, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter().getCount());
	}

	@Test
	public void declinesActivationAndTheManualWarningSetting() throws Exception {
		// The server declines a second void of the same sale.
		sell(card, DemoTest.CARD, "3.00");
		// Dismisses the Approved alert that sell leaves showing.
		ok();
		String record = localRecord();
		// Each pass opens a fresh void screen from the card screen and retypes every field for the
		// same record.
		for (int i = 0; i < 2; i++) {
			tap(card, R.id.transaction_edit_void_btn);
			Activity voidScreen = follow(card);
			type(voidScreen, R.id.transaction_edit_trans_id, record);
			DemoTest.typeCard(voidScreen, DemoTest.CARD, "12", DemoTest.nextYear());
			type(voidScreen, R.id.transaction_edit_amount, "3.00");
			tap(voidScreen, R.id.void_submit_btn);
			waitFor(() -> shadowOf(voidScreen).peekNextStartedActivity() != null);
			Activity detail = follow(voidScreen);
			assertAlert(i == 0 ? "Approved" : "Denied");
			// The status colour shows the outcome: rgb(0,100,0) when approved and red when denied.
			assertEquals(i == 0 ? Color.rgb(0, 100, 0) : Color.RED, ((TextView) detail.findViewById(R.id.transaction_details_status)).getCurrentTextColor());
		}

		Util.saveSetting(app(), "HideManualTransactionWarning", true);
		type(card, R.id.transaction_edit_amount, "3.00");
		DemoTest.typeCard(card, DemoTest.CARD, "12", DemoTest.nextYear());
		// With the warning hidden, no dialog comes between the tap and the detail screen, so no
		// ok() precedes the wait.
		tap(card, R.id.transaction_edit_submit_btn);
		waitFor(() -> shadowOf(card).peekNextStartedActivity() != null);
		follow(card);
		assertAlert("Approved");

		// An account not activated yet gets the server's word, and nothing is stored.
		java.nio.file.Files.writeString(standIn.accounts.toPath(), "merchant,secret1,12345,123456,N,N\n");
		// Restarted after the rewrite, so the new account line is in force for the next request.
		standIn.restart();
		// The row count is taken first, so the assertion below proves the refused sale stored
		// nothing.
		int stored = StartTest.count(app(), "select count(*) from securepay_payment");
		type(card, R.id.transaction_edit_amount, "3.00");
		DemoTest.typeCard(card, DemoTest.CARD, "12", DemoTest.nextYear());
		tap(card, R.id.transaction_edit_submit_btn);
		// No screen starts on a refusal, so the test waits for the reply's alert instead.
		waitForAlert();
		assertAlert("Please activate your account before processing transactions.");
		assertEquals(stored, StartTest.count(app(), "select count(*) from securepay_payment"));
	}

	@Test
	public void cashSaleIsStoredWithoutARequest() {
		// With no card number the sale is cash: no warning, no void button, and record number 0
		// both locally and on the server.
		Activity detail = sell(card, "", "8.00");
		assertAlert("Approved");
		assertEquals("CASH", text(detail, R.id.transaction_details_ccnum));
		assertEquals(View.GONE, detail.findViewById(R.id.transaction_details_void_btn).getVisibility());
		assertEquals("0", localRecord());
		assertEquals("CASH", serverPayment("0").get("CC_Number"));
	}

	@Test
	public void voidScreenVoidsTodayAndRefundsAnotherDay() {
		sell(card, DemoTest.CARD, "6.00");
		ok();
		String record = localRecord();
		tap(card, R.id.transaction_edit_void_btn);
		Activity voidScreen = follow(card);
		// A record number that matches no sale is refused right after the tap, with no wait,
		// before the right one is typed.
		type(voidScreen, R.id.transaction_edit_trans_id, "999");
		DemoTest.typeCard(voidScreen, DemoTest.CARD, "12", DemoTest.nextYear());
		type(voidScreen, R.id.transaction_edit_amount, "6.00");
		tap(voidScreen, R.id.void_submit_btn);
		assertAlert("Please enter a valid Transaction id to proceed.");
		type(voidScreen, R.id.transaction_edit_trans_id, record);
		tap(voidScreen, R.id.void_submit_btn);
		waitFor(() -> shadowOf(voidScreen).peekNextStartedActivity() != null);
		Activity detail = follow(voidScreen);
		assertAlert("Approved");
		assertEquals("VOID", text(detail, R.id.transaction_details_type));

		// A sale of another day is refunded instead.
		sell(card, DemoTest.CARD, "7.00");
		ok();
		String old = localRecord();
		// Backdates only the sale's datetime text, which decides between void and refund.
		// transDateTime, used for ordering, is left as it is.
		app().getDB().execSQL("update securepay_payment set datetime = '9:00 AM, Jan 02, 2020' where recordNumber = ?", new Object[] { old });
		// The earlier void screen is reused, with its fields typed again.
		type(voidScreen, R.id.transaction_edit_trans_id, old);
		DemoTest.typeCard(voidScreen, DemoTest.CARD, "12", DemoTest.nextYear());
		type(voidScreen, R.id.transaction_edit_amount, "7.00");
		tap(voidScreen, R.id.void_submit_btn);
		waitForAlert();
		assertEquals(app().getString(R.string.cannot_void_ask_refund_instead), alert());
		// Accepting the offer turns the void into a credit.
		answer(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> shadowOf(voidScreen).peekNextStartedActivity() != null);
		detail = follow(voidScreen);
		assertAlert("Approved");
		assertEquals("CREDIT", text(detail, R.id.transaction_details_type));
	}

	@Test
	public void refundScreenCreditsAMatchingSale() {
		sell(card, DemoTest.CARD, "9.00");
		ok();
		String record = localRecord();
		tap(card, R.id.transaction_edit_refund_btn);
		Activity refund = follow(card);
		type(refund, R.id.transaction_edit_trans_id, record);
		DemoTest.typeCard(refund, DemoTest.CARD, "12", DemoTest.nextYear());
		// One cent over the sale's 9.00 is refused, and the matching amount then goes through.
		type(refund, R.id.transaction_edit_amount, "9.01");
		tap(refund, R.id.refund_submit_btn);
		assertAlert("Please enter a valid amount to proceed.");
		type(refund, R.id.transaction_edit_amount, "9.00");
		tap(refund, R.id.refund_submit_btn);
		waitFor(() -> shadowOf(refund).peekNextStartedActivity() != null);
		Activity detail = follow(refund);
		assertAlert("Approved");
		assertEquals("CREDIT", text(detail, R.id.transaction_details_type));
		// The refund screen clears the record field after success.
		assertEquals("", text(refund, R.id.transaction_edit_trans_id));
	}

	@Test
	public void directVoidFromTheDetailScreen() {
		Activity detail = sell(card, DemoTest.CARD, "5.00");
		ok();
		tap(detail, R.id.transaction_details_void_btn);
		answer(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
		Activity voided = follow(detail);
		assertAlert("Approved");
		assertEquals("VOID", text(voided, R.id.transaction_details_type));
		// The detail screen closes itself once it has started the void's own detail screen.
		assertTrue(detail.isFinishing());

		Activity older = sell(card, DemoTest.CARD, "5.00");
		ok();
		// Backdating this sale makes the direct void become a refund offer, as on the void screen.
		app().getDB().execSQL("update securepay_payment set datetime = '9:00 AM, Jan 02, 2020' where recordNumber = ?", new Object[] { localRecord() });
		Bundle b = new Bundle();
		b.putString("id", StartTest.scalar(app(), "select ID from securepay_payment where recordNumber = '" + localRecord() + "'"));
		// Reopens the detail with its row ID plus the direct-void and skip-email flags.
		b.putBoolean("allowDirectVoid", true);
		b.putBoolean("skipReceiptEmail", true);
		Activity reopened = open(TransactionDetailActivity.class, b);
		tap(reopened, R.id.transaction_details_void_btn);
		answer(DialogInterface.BUTTON_POSITIVE);
		// The first answer confirms the void. The reply's alert then offers a refund, and
		// accepting it starts RefundActivity.
		waitForAlert();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(RefundActivity.class, started(reopened));
	}

	@Test
	public void logListsTheUsersTransactionsNewestFirst() {
		sell(card, "", "1.00");
		// Backdates the first cash sale's transDateTime, so the second one, stored after it, is
		// newest and heads the log.
		app().getDB().execSQL("update securepay_payment set transDateTime = '2020-01-02 09:00:00'");
		sell(card, "", "2.00");
		MainMenuActivity menu = open(MainMenuActivity.class);
		// When logged in, row 9 opens the log; when logged out, it opens the login screen.
		tapRow(menu, 9);
		Activity log = follow(menu);
		ListView list = (ListView) log.findViewById(R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		// Builds the first row's view straight from the adapter so its amount can be read.
		TextView amount = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.transaction_log_list_item_amount);
		assertEquals("2.00", amount.getText().toString());
		tapRow(log, 1);
		assertEquals("1.00", text(follow(log), R.id.transaction_details_amount));
	}

	@Test
	public void receiptsByEmailAutomaticallyAndByEPrint() throws Exception {
		Util.saveSetting(app(), "AutoEmailReceiptsTo", "books@shop.example");
		Util.saveSetting(app(), "EnableFacebookFeedback", true);
		Activity detail = sell(card, DemoTest.CARD, "4.00");
		ok();
		// The automatic receipt is sent later, so the outbox is polled until it holds one message.
		waitFor(() -> standIn.server.outbox.size() == 1);
		assertEquals("books@shop.example", standIn.server.outbox.get(0).get("Email"));
		String record = text(detail, R.id.transaction_details_trans_id);
		assertEquals(record, standIn.server.outbox.get(0).get("TransID_CDB"));
		// The next sale's receipt goes out too, once.
		Activity second = sell(card, DemoTest.CARD, "4.50");
		ok();
		waitFor(() -> standIn.server.outbox.size() == 2);
		assertEquals(text(second, R.id.transaction_details_trans_id), standIn.server.outbox.get(1).get("TransID_CDB"));

		type(detail, R.id.transaction_details_email, "buyer");
		tap(detail, R.id.transaction_details_email_btn);
		assertAlert("Please enter a valid Email Address");
		type(detail, R.id.transaction_details_email, "buyer@mail.example");
		tap(detail, R.id.transaction_details_email_btn);
		// A valid address first asks for confirmation.
		assertEquals("Email receipt to buyer@mail.example?", alert());
		answer(DialogInterface.BUTTON_POSITIVE);
		// This second prompt follows from the referral setting saved at the top.
		assertEquals("Enable Facebook Referral?", alert());
		answer(DialogInterface.BUTTON_POSITIVE);
		// Sending happens after both answers, so the Receipt sent alert is waited for.
		waitForAlert();
		assertAlert("Receipt sent");
		assertEquals(3, standIn.server.outbox.size());
		assertEquals("1", standIn.server.outbox.get(2).get("facebookFeedback"));

		// Print: hidden with no printer and no ePrint address; ePrint with the address.
		assertEquals(View.GONE, detail.findViewById(R.id.transaction_details_print_btn).getVisibility());
		Util.saveSetting(app(), "ePrintReceiptsTo", "printer@hp.example");
		Bundle b = new Bundle();
		b.putString("id", StartTest.scalar(app(), "select ID from securepay_payment where recordNumber = '" + record + "'"));
		// The count of four below relies on reopening adding nothing to the outbox.
		b.putBoolean("skipReceiptEmail", true);
		Activity again = open(TransactionDetailActivity.class, b);
		tap(again, R.id.transaction_details_print_btn);
		assertEquals("Would you like to ePrint a receipt?", alert());
		answer(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> standIn.server.outbox.size() == 4);
		assertEquals("ePrint", standIn.server.outbox.get(3).get("Kind"));
		assertEquals("printer@hp.example", standIn.server.outbox.get(3).get("Email"));

		// With a printer as well, the user chooses.
		app().setBBDeviceHandler(new CCDeviceHandler(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
				.createRfcommSocketToServiceRecord(UUID.randomUUID())));
		again = open(TransactionDetailActivity.class, b);
		tap(again, R.id.transaction_details_print_btn);
		assertEquals(3, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
		// Cleared so no later step sees a printer.
		app().setBBDeviceHandler(null);
	}

	@Test
	public void signingUploadsTheSignatureAndShowsIt() {
		Activity detail = sell(card, DemoTest.CARD, "11.00");
		ok();
		// The returned intent is passed to receiveResult below as the request the detail screen
		// made.
		Intent signIntent = DemoTest.sign(detail, "You will be charged $11.00");
		waitFor(DemoTest.signed::isFinishing);
		String record = text(detail, R.id.transaction_details_trans_id);
		String url = (String) serverPayment(record).get("SignatureUrl");
		// The server names the stored image after the record number, and the local row keeps the
		// same URL.
		assertTrue(url.endsWith("/files/signature-" + record + ".png"));
		assertEquals(url, StartTest.scalar(app(), "select SignatureUrl from securepay_payment where recordNumber = '" + record + "'"));

		ImageView image = (ImageView) detail.findViewById(R.id.transaction_details_signature_img);
		// Delivering RESULT_OK hides the sign button. The image loads later, so it is waited for.
		shadowOf(detail).receiveResult(signIntent, Activity.RESULT_OK, null);
		assertEquals(View.GONE, detail.findViewById(R.id.transaction_details_sign_btn).getVisibility());
		waitFor(() -> image.getDrawable() != null);
	}
}
