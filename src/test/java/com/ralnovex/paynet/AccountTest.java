/*
 * Drives the account screens under Robolectric. It covers activation, login with its first and
 * later syncs, remembered login at launch, error replies, offline mode, forgotten and changed
 * passwords, logout and business info. Each test types into fields and taps buttons through the
 * static helpers. It then checks the alert text, the activity started next, app preferences and
 * settings, or rows in the local database. The standIn rule holds the server, its accounts file
 * and its outbox, which several tests read or change directly.
 */
package com.ralnovex.paynet;

import static com.ralnovex.paynet.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.ralnovex.paynet.activity.*;
import com.ralnovex.paynet.util.Util;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * JUnit applies the rule around every test method; the tests reach the server and the accounts
	 * file through this field.
	 */
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void activateChecksDigitsAndShowsTheReply() throws Exception {
		ActivateAccountActivity activate = open(ActivateAccountActivity.class);
		// Four digits are rejected at once; no wait precedes the check.
		type(activate, R.id.act_acc_securepay, "1234");
		tap(activate, R.id.act_acc_submitbtn);
		assertAlert("Please enter 5 digits for your SecurePay ID");
		type(activate, R.id.act_acc_securepay, "54321");
		type(activate, R.id.act_acc_mobilepin, "65432");
		tap(activate, R.id.act_acc_submitbtn);
		assertAlert("Please enter 6 digits for your Mobile Pin");
		// Six digits pass the length checks, so this time a reply has to be waited for, and this
		// pair matches no account.
		type(activate, R.id.act_acc_mobilepin, "000000");
		tap(activate, R.id.act_acc_submitbtn);
		waitForAlert();
		assertAlert("The SecurePay ID and mobile PIN do not match an account.");
		type(activate, R.id.act_acc_mobilepin, "654321");
		tap(activate, R.id.act_acc_submitbtn);
		waitForAlert();
		assertAlert("Your account newbie is now active.");
		// Activation is confirmed in the accounts file itself, not only through the alert.
		assertTrue(Files.readString(standIn.accounts.toPath()).contains("newbie,temp99,54321,654321,Y,Y"));
	}

	@Test
	public void firstLoginUploadsTheDatabaseAndLaterOnesSync() {
		LoginActivity login = open(LoginActivity.class);
		tap(login, R.id.login_loginbtn);
		// Username is checked before password, so an empty form reports the username first.
		assertAlert("Please enter your Username");
		type(login, R.id.login_username, "Merchant");
		tap(login, R.id.login_loginbtn);
		assertAlert("Please enter your Password");

		Activity card = StandIn.login("Merchant", "secret1", true);
		assertTrue(card instanceof ProcessCardActivity);
		Intent root = card.getIntent();
		// The card screen is started with FLAG_ACTIVITY_CLEAR_TASK, so the login screen is not
		// left beneath it.
		assertTrue((root.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		// The session username is lower case, while the remembered preference keeps the case as
		// typed.
		assertEquals("merchant", app().getLoggedInUsername());
		assertEquals("Merchant", app().getPreference("username"));
		String firstSync = Util.getSetting(app(), "last_sync_time");
		assertFalse(firstSync.isEmpty());
		// After the first login exactly one MISC product exists for the user.
		assertEquals(1, StartTest.count(app(), "select count(*) from product where Username = 'merchant' and ID = 'MISC'"));

		// Another device added a customer: the next login brings it in.
		Map<String, Object> row = new java.util.LinkedHashMap<String, Object>();
		row.put("ID", "c-1");
		row.put("Username", "merchant");
		row.put("LastName", "Far");
		row.put("FirstName", "Away");
		// Stamped one second ahead, so the row is newer than the last sync time and the next login
		// pulls it in.
		standIn.server.upsertRow("merchant", "customer", row, System.currentTimeMillis() + 1000);
		// Clearing the session makes the next StandIn.login go through a full login again.
		app().setLoggedInUsername(null);
		StandIn.login("merchant", "secret1", false);
		assertEquals(1, StartTest.count(app(), "select count(*) from customer where Username = 'merchant' and LastName = 'Far'"));
		// This login passed false, so the remembered username is cleared to "".
		assertEquals("", app().getPreference("username"));
		assertTrue(Long.parseLong(Util.getSetting(app(), "last_sync_time")) > Long.parseLong(firstSync));
	}

	@Test
	public void aRememberedUserIsLoggedInAtStart() {
		StandIn.login("merchant", "secret1", true);
		app().setLoggedInUsername(null);
		Activity first = Launch.start();
		assertTrue(first instanceof ProcessCardActivity);
		assertEquals("merchant", app().getLoggedInUsername());
	}

	@Test
	public void loginRepliesAndOfflineMode() {
		LoginActivity login = open(LoginActivity.class);
		String[][] cases = { { "nobody", "x", "User not found" }, { "merchant", "wrong", "Invalid or expired password" } };
		for (String[] c : cases) {
			type(login, R.id.login_username, c[0]);
			type(login, R.id.login_password, c[1]);
			tap(login, R.id.login_loginbtn);
			waitForAlert();
			assertAlert(c[2]);
		}
		type(login, R.id.login_username, "newbie");
		type(login, R.id.login_password, "temp99");
		tap(login, R.id.login_loginbtn);
		// This account's login leads to the change-password screen instead of an alert, with the
		// username passed as an extra.
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		Intent change = shadowOf(login).getNextStartedActivity();
		assertEquals(ChangePasswordActivity.class.getName(), change.getComponent().getClassName());
		assertEquals("newbie", change.getStringExtra("username"));

		// The server goes away after a first sync: offline mode is offered.
		StandIn.login("merchant", "secret1", false);
		app().setLoggedInUsername(null);
		standIn.server.stop();
		LoginActivity again = open(LoginActivity.class);
		type(again, R.id.login_username, "merchant");
		type(again, R.id.login_password, "wrong");
		tap(again, R.id.login_loginbtn);
		waitForAlert();
		ok();
		// Offline mode is only for the password that last logged in online.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		type(again, R.id.login_password, "secret1");
		tap(again, R.id.login_loginbtn);
		waitForAlert();
		// With the right password the connection error comes first, and the offline-mode offer
		// follows after ok.
		assertEquals("An error occurred:\nUnable to connect.  Please ensure Internet connectivity.", alert());
		ok();
		assertEquals(app().getString(R.string.enter_offline_mode), alert());
		answer(DialogInterface.BUTTON_POSITIVE);
		Activity card = follow(again);
		assertTrue(card instanceof ProcessCardActivity);
		assertTrue(app().isOfflineMode());

		// Each screen pairs by index with a save button below; in offline mode every save is
		// refused with the same message.
		Activity[] screens = { open(CustomerEditActivity.class), open(ProductEditActivity.class), open(TaxRateEditActivity.class),
				open(SettingsActivity.class), open(BusinessInfoActivity.class) };
		int[] saves = { R.id.customer_edit_save_btn, R.id.product_edit_save_btn, R.id.tax_rate_edit_save_btn,
				R.id.settings_save_btn, R.id.business_info_submit };
		for (int i = 0; i < saves.length; i++) {
			tap(screens[i], saves[i]);
			assertAlert(app().getString(R.string.offline_mode_error));
		}
	}

	@Test
	public void forgotAndChangePassword() throws Exception {
		ForgotPasswordActivity forgot = open(ForgotPasswordActivity.class);
		tap(forgot, R.id.forgot_submitbtn);
		assertAlert("Please enter your SecurePay ID");
		type(forgot, R.id.forgot_securepay, "12345");
		tap(forgot, R.id.forgot_submitbtn);
		assertAlert("Please enter your Username");
		type(forgot, R.id.forgot_username, "nobody");
		tap(forgot, R.id.forgot_submitbtn);
		waitForAlert();
		assertAlert("User not found");
		type(forgot, R.id.forgot_username, "merchant");
		tap(forgot, R.id.forgot_submitbtn);
		waitForAlert();
		assertAlert("A new password has been sent to the e-mail address of merchant.");
		// The new password is read from the first message the server sent.
		String newPassword = standIn.server.outbox.get(0).get("Password");

		Bundle b = new Bundle();
		b.putString("username", "merchant");
		ChangePasswordActivity change = open(ChangePasswordActivity.class, b);
		// Each case is rejected with no wait; the last one uses the same text for current and new
		// password.
		String[][] cases = { { "", "", "", "Please enter your Current Password" }, { "x", "", "", "Please enter your New Password" },
				{ "x", "y", "", "Please Confirm your New Password" }, { "x", "y", "z", "Your new pasword and confirm password do not match!" },
				{ "x", "x", "x", "Your new pasword and old password cannot be the same." } };
		for (String[] c : cases) {
			type(change, R.id.change_password_current, c[0]);
			type(change, R.id.change_password_new, c[1]);
			type(change, R.id.change_password_confirm, c[2]);
			tap(change, R.id.change_password_submitbtn);
			assertAlert(c[3]);
		}
		type(change, R.id.change_password_current, "wrong");
		type(change, R.id.change_password_new, "fresh2");
		type(change, R.id.change_password_confirm, "fresh2");
		tap(change, R.id.change_password_submitbtn);
		waitForAlert();
		assertAlert("Incorrect Information");
		type(change, R.id.change_password_current, newPassword);
		tap(change, R.id.change_password_submitbtn);
		waitForAlert();
		assertAlert("Your Password has been changed.");
		// On success the screen finishes itself, and a later login accepts the new password.
		assertTrue(change.isFinishing());
		assertTrue(StandIn.login("merchant", "fresh2", false) instanceof ProcessCardActivity);
	}

	@Test
	public void logoutReturnsToTheLoggedOutMainMenu() {
		StandIn.login("merchant", "secret1", true);
		MainMenuActivity menu = open(MainMenuActivity.class);
		// Logged in, the menu has 18 rows; tapping row 8 logs out, and the menu that follows has
		// 17.
		assertEquals(18, ((android.widget.ListView) menu.findViewById(R.id.list)).getAdapter().getCount());
		tapRow(menu, 8);
		assertFalse(app().isLoggedIn());
		assertEquals("", app().getPreference("username"));
		Activity loggedOut = follow(menu);
		assertEquals(17, ((android.widget.ListView) loggedOut.findViewById(R.id.list)).getAdapter().getCount());
	}

	@Test
	public void businessInfoIsSentWhenLoggedIn() {
		StandIn.login("merchant", "secret1", false);
		BusinessInfoActivity info = open(BusinessInfoActivity.class);
		assertEquals("", text(info, R.id.business_info_name));
		type(info, R.id.business_info_name, "Wax Works");
		type(info, R.id.business_info_phone, "555-0123");
		tap(info, R.id.business_info_submit);
		waitForAlert();
		assertAlert("Your information has been saved.");
	}
}
