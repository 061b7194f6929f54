/*
 * Drives the demo payment screens through Robolectric. Each test opens a screen with the Screens
 * helpers, types into fields, taps buttons and follows the activity each tap starts, then checks
 * alerts, field text and stored rows. The static helpers here (demo, typeCard, detailAfterPause,
 * sign and the signed field) are also called from DeviceTest, so changing them changes both files.
 * A cash sale starts its detail screen at once, but a card sale starts it only after a pause. That
 * is why the two paths are followed differently.
 */
package com.ralnovex.paynet;

import static com.ralnovex.paynet.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnovex.paynet.activity.*;
import com.ralnovex.paynet.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DemoTest {
	/**
	 * Card number typed wherever an accepted card is needed. cardScreenChecks shows that a copy
	 * with the last digit changed is rejected.
	 */
	static final String CARD = "4111111111111111";

	/**
	 * Gives a two-digit year one past the current one, so the expiry check always sees a future
	 * date. The year is read as four digits, one is added and the first two characters are
	 * dropped, so a current year ending in 49 gives 50. It is worked out on each call, not cached.
	 */
	static String nextYear() {
		return Integer.toString(Calendar.getInstance().get(Calendar.YEAR) + 1).substring(2);
	}

	/** The demo card screen as the main menu's Demo row opens it. */
	static DemoProcessCardActivity demo() {
		MainMenuActivity menu = open(MainMenuActivity.class);
		// Row index 3 is the Demo row. follow hands back the screen that the tap started, cast
		// because callers need its type.
		tapRow(menu, 3);
		return (DemoProcessCardActivity) follow(menu);
	}

	static void typeCard(Activity card, String number, String month, String year) {
		type(card, R.id.transaction_edit_cc_num, number);
		type(card, R.id.transaction_edit_exp_mo, month);
		type(card, R.id.transaction_edit_exp_yr, year);
	}

	/** Waits out the demo's pause and opens the detail screen it lands on. */
	static Activity detailAfterPause(Activity card) {
		// Polls until the card screen has queued a start. Calling follow straight away would find
		// nothing, since the card path starts its detail screen only after the pause.
		waitFor(() -> shadowOf(card).peekNextStartedActivity() != null);
		return follow(card);
	}

	/**
	 * Last signature screen opened by sign. It is kept static so callers can check its finishing
	 * state and result code after sign has returned only the intent, and each call overwrites it.
	 */
	static ClientSignatureActivity signed;

	/**
	 * Taps Sign, draws a stroke on the signature screen and saves it; returns the screen's
	 * intent, for its result.
	 */
	static Intent sign(Activity detail, String amountText) {
		tap(detail, R.id.transaction_details_sign_btn);
		// The detail screen starts signing for a result, so the intent is taken from the
		// for-result queue and opened by hand. The same intent later lets the caller feed the
		// result back through receiveResult.
		Intent signIntent = shadowOf(detail).getNextStartedActivityForResult().intent;
		signed = (ClientSignatureActivity) open(signIntent);
		assertEquals(amountText, text(signed, R.id.signAmount));
		// The drawing view is taken as the first child of the signature layout.
		View pad = ((LinearLayout) signed.findViewById(R.id.signlayout)).getChildAt(0);
		long t = SystemClock.uptimeMillis();
		// Down, move and up with one timestamp make a single stroke from (10,10) to (60,40), so
		// the pad has something to save.
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 60, 40, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 60, 40, 0));
		tap(signed, R.id.signature_save);
		return signIntent;
	}

	@Test
	public void demoSalesCashAndCard() {
		DemoProcessCardActivity card = demo();
		// The first opening shows the features dialog. Ticking its do-not-show box before OK is
		// what stores SuppressDemoSplash, which is checked just after.
		assertEquals("Demo Features", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		((CheckBox) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(R.id.demo_features_do_not_show)).setChecked(true);
		ok();
		assertTrue(Util.getSettingBool(app(), "SuppressDemoSplash"));

		// A sale with only an amount and a name goes through as cash. The detail opens at once,
		// shows CASH and hides Void, and the card screen clears its fields for the next sale.
		type(card, R.id.transaction_edit_amount, "10.00");
		type(card, R.id.transaction_edit_name, "Pat Lee");
		tap(card, R.id.transaction_edit_submit_btn);
		Activity detail = follow(card);
		assertTrue(detail instanceof DemoTransactionDetailActivity);
		assertAlert("Approved");
		assertEquals("CASH", text(detail, R.id.transaction_details_ccnum));
		assertEquals("10.00", text(detail, R.id.transaction_details_amount));
		assertEquals(View.GONE, detail.findViewById(R.id.transaction_details_void_btn).getVisibility());
		assertEquals("", text(card, R.id.transaction_edit_amount));
		assertEquals("", text(card, R.id.transaction_edit_name));

		// Card fields are typed fresh after the cash sale cleared the screen. This sale shows its
		// detail only after the pause, with the demo notice in the alert and the number masked
		// except its first digit and last four.
		typeCard(card, CARD, "12", nextYear());
		type(card, R.id.transaction_edit_amount, "20.00");
		tap(card, R.id.transaction_edit_submit_btn);
		detail = detailAfterPause(card);
		assertAlert("Approved\n\nThis transaction is for demonstration only and NOT a live transaction.");
		assertEquals("4**********1111", text(detail, R.id.transaction_details_ccnum));
		assertEquals("SALE", text(detail, R.id.transaction_details_type));
		assertEquals("", text(card, R.id.transaction_edit_cc_num));

		// The features dialog is not shown again.
		ShadowAlertDialog.reset();
		// The dialog record was cleared just before, so a null latest dialog after reopening
		// proves the suppressed dialog never showed.
		demo();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void cardScreenChecks() {
		DemoProcessCardActivity card = open(DemoProcessCardActivity.class);
		// Each row holds card number, month, year, amount, email and the expected alert. Every
		// field is retyped each round, so no row depends on the one before. The rows also fix
		// which check wins: an invalid number is reported even with a good amount, and empty card
		// fields pass so that the amount and email checks are reached.
		String[][] cases = {
				{ "4111111111111112", "12", nextYear(), "5.00", "", "Please enter a valid credit card number." },
				{ CARD, "", nextYear(), "5.00", "", "Please enter the expiration month." },
				{ CARD, "12", "", "5.00", "", "Please enter the expiration year." },
				{ CARD, "13", nextYear(), "5.00", "", "Invalid or expired expiration date." },
				{ CARD, "01", "20", "5.00", "", "Invalid or expired expiration date." },
				{ "", "", "", "", "", "Please enter the amount." },
				{ "", "", "", "0.00", "", "Please enter a valid amount." },
				{ "", "", "", "0.01", "pat@", "Please enter a valid email address." } };
		for (String[] c : cases) {
			typeCard(card, c[0], c[1], c[2]);
			type(card, R.id.transaction_edit_amount, c[3]);
			type(card, R.id.transaction_edit_email, c[4]);
			tap(card, R.id.transaction_edit_submit_btn);
			assertAlert(c[5]);
		}
		// None of the failed submits may have started another screen.
		assertNull(started(card));
	}

	@Test
	public void tipIsAddedBeforeTheSaleAndNewCustomersAreSaved() {
		// With tips on, submitting asks about a tip first. With auto-save on, the name typed in
		// last-comma-first form is stored as a customer, which is counted at the end.
		Util.saveSetting(app(), "EnableTips", true);
		Util.saveSetting(app(), "AutoSaveNewCustomersToDB", true);
		DemoProcessCardActivity card = open(DemoProcessCardActivity.class);
		type(card, R.id.transaction_edit_amount, "40.00");
		type(card, R.id.transaction_edit_name, "Smith, Jane");
		tap(card, R.id.transaction_edit_submit_btn);
		assertEquals(app().getString(R.string.ask_for_tips_dlg), alert());
		answer(DialogInterface.BUTTON_POSITIVE);
		Activity tip = follow(card);
		assertAlert("Please hand device to customer");
		assertEquals("40.00", text(tip, R.id.confirm_trans_subtotal));
		// A tip typed as 500 is read as cents: 5.00 on 40.00 gives 45.00. Setting the percent then
		// recomputes the amount: 0 percent clears it, and 15 percent of 40.00 gives 6.00 and a
		// total of 46.00.
		type(tip, R.id.confirm_trans_tip_amt, "500");
		assertEquals("45.00", text(tip, R.id.confirm_trans_total));
		type(tip, R.id.confirm_trans_tip_perc, "0.00");
		assertEquals("0.00", text(tip, R.id.confirm_trans_tip_amt));
		assertEquals("40.00", text(tip, R.id.confirm_trans_total));
		type(tip, R.id.confirm_trans_tip_perc, "15");
		assertEquals("6.00", text(tip, R.id.confirm_trans_tip_amt));
		assertEquals("46.00", text(tip, R.id.confirm_trans_total));
		tap(tip, R.id.confirm_trans_ok_btn);
		assertAlert("Please hand device back");

		// After OK the tip screen returns to a card screen, which then starts the detail for the
		// total that includes the tip.
		Activity again = follow(tip);
		assertTrue(again instanceof DemoProcessCardActivity);
		Activity detail = follow(again);
		assertEquals("46.00", text(detail, R.id.transaction_details_amount));
		assertEquals("6.00", text(detail, R.id.transaction_details_tip));
		assertEquals(1, StartTest.count(app(), "select count(*) from customer where LastName = 'Smith' and FirstName = 'Jane'"));
	}

	@Test
	public void demoDetailVoidsAndSigns() {
		DemoProcessCardActivity card = open(DemoProcessCardActivity.class);
		typeCard(card, CARD, "12", nextYear());
		type(card, R.id.transaction_edit_amount, "7.50");
		tap(card, R.id.transaction_edit_submit_btn);
		Activity detail = detailAfterPause(card);
		ok();
		// The sale id read from the detail ties the stored signature row and the later void to
		// this sale.
		String saleId = text(detail, R.id.transaction_details_trans_id);

		Intent signIntent = sign(detail, "You will be charged $7.50");
		ClientSignatureActivity sign = signed;
		assertTrue(sign.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(sign).getResultCode());
		// Both images stored against the sale must have a length above one, so an empty value
		// fails.
		assertTrue(StartTest.count(app(), "select length(SignatureImage) from securepay_payment_Demo where TransID = " + saleId) > 1);
		assertTrue(StartTest.count(app(), "select length(MAPImage) from securepay_payment_Demo where TransID = " + saleId) > 1);
		// Feeding OK back to the detail, as the finished signature screen would, is what hides the
		// Sign button.
		shadowOf(detail).receiveResult(signIntent, Activity.RESULT_OK, null);
		assertEquals(View.GONE, detail.findViewById(R.id.transaction_details_sign_btn).getVisibility());

		// Confirming the void makes a new VOID transaction whose id is above the sale's, and that
		// detail offers no further void.
		tap(detail, R.id.transaction_details_void_btn);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertAlert("Void approved");
		Activity voided = follow(detail);
		assertEquals("VOID", text(voided, R.id.transaction_details_type));
		assertTrue(Integer.parseInt(text(voided, R.id.transaction_details_trans_id)) > Integer.parseInt(saleId));
		assertEquals(View.GONE, voided.findViewById(R.id.transaction_details_void_btn).getVisibility());
	}

	@Test
	public void demoRefundMatchesADemoTransaction() {
		DemoProcessCardActivity card = open(DemoProcessCardActivity.class);
		typeCard(card, CARD, "12", nextYear());
		type(card, R.id.transaction_edit_amount, "9.00");
		tap(card, R.id.transaction_edit_submit_btn);
		String saleId = text(detailAfterPause(card), R.id.transaction_details_trans_id);

		// Refund is opened from the same card screen after a demo sale exists, so saleId is a real
		// demo transaction to match against.
		tap(card, R.id.transaction_edit_refund_btn);
		Activity refund = follow(card);
		// Each case changes one thing from a correct refund (unknown id, different card, different
		// amount), and each gets its own alert.
		String[][] cases = { { "99999", CARD, "9.00", "Please enter a valid Transaction id to proceed." },
				{ saleId, "5555555555554444", "9.00", "Please enter a valid credit card number to proceed." },
				{ saleId, CARD, "8.00", "Please enter a valid amount to proceed." } };
		for (String[] c : cases) {
			type(refund, R.id.transaction_edit_trans_id, c[0]);
			typeCard(refund, c[1], "12", nextYear());
			type(refund, R.id.transaction_edit_amount, c[2]);
			tap(refund, R.id.refund_submit_btn);
			assertAlert(c[3]);
		}
		// The loop leaves the last case's id and card in the fields, so only the amount needs
		// retyping to make the refund match the sale.
		type(refund, R.id.transaction_edit_amount, "9.00");
		tap(refund, R.id.refund_submit_btn);
		Activity detail = detailAfterPause(refund);
		assertEquals("CREDIT", text(detail, R.id.transaction_details_type));
		assertEquals("9.00", text(detail, R.id.transaction_details_amount));
	}

	@Test
	public void logShowsDemoTransactionsNewestFirst() {
		DemoProcessCardActivity card = open(DemoProcessCardActivity.class);
		// Two cash sales are made in order, and the log must list the 2.00 one first.
		type(card, R.id.transaction_edit_amount, "1.00");
		tap(card, R.id.transaction_edit_submit_btn);
		type(card, R.id.transaction_edit_amount, "2.00");
		tap(card, R.id.transaction_edit_submit_btn);

		MainMenuActivity menu = open(MainMenuActivity.class);
		// Row 10 of the main menu opens the transaction log.
		tapRow(menu, 10);
		Activity log = follow(menu);
		ListView list = (ListView) log.findViewById(R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("2.00", ((TextView) first.findViewById(R.id.transaction_log_list_item_amount)).getText().toString());
		// The newest sale's type text is dark green. The card number label is hidden because a
		// cash sale has no card.
		assertEquals(Color.rgb(0, 100, 0), ((TextView) first.findViewById(R.id.transaction_log_list_item_type)).getCurrentTextColor());
		assertEquals(View.GONE, first.findViewById(R.id.transaction_log_cc_num_lbl).getVisibility());

		// Clearing the dialog record first means the null check below shows that opening a sale
		// from the log raises no alert.
		ShadowAlertDialog.reset();
		tapRow(log, 1);
		Activity detail = follow(log);
		assertEquals("1.00", text(detail, R.id.transaction_details_amount));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
