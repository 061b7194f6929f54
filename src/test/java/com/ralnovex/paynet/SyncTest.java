package com.ralnovex.paynet;

import static com.ralnovex.paynet.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ralnovex.paynet.activity.*;
import com.ralnovex.paynet.util.Util;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	@Rule
	public StandIn standIn = new StandIn();

	Map<String, Map<String, Object>> serverRows(String table) {
		return standIn.server.rows("merchant", table);
	}

	/** Waits for the saving screen to move on to the next one. */
	static Activity next(Activity from) {
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null || from.isFinishing());
		return shadowOf(from).peekNextStartedActivity() == null ? null : follow(from);
	}

	@Test
	public void changesAreSentToTheServer() {
		StandIn.login("merchant", "secret1", false);
		CustomerEditActivity edit = open(CustomerEditActivity.class);
		type(edit, R.id.customer_edit_lastname, "Stone");
		type(edit, R.id.customer_edit_firstname, "Al");
		tap(edit, R.id.customer_edit_save_btn);
		Activity view = next(edit);
		assertTrue(view instanceof CustomerViewActivity);
		String id = StartTest.scalar(app(), "select ID from customer where Username = 'merchant' and LastName = 'Stone'");
		assertEquals("Stone", serverRows("customer").get(id).get("LastName"));

		tap(view, R.id.customer_view_edit_btn);
		edit = (CustomerEditActivity) follow(view);
		type(edit, R.id.customer_edit_city, "Rockville");
		tap(edit, R.id.customer_edit_save_btn);
		next(edit);
		assertEquals("Rockville", serverRows("customer").get(id).get("PersonalCity"));

		tap(view, R.id.customer_view_delete_btn);
		answer(DialogInterface.BUTTON_POSITIVE);
		waitFor(view::isFinishing);
		assertFalse(serverRows("customer").containsKey(id));
		assertEquals(0, StartTest.count(app(), "select count(*) from customer where ID = '" + id + "'"));

		TaxRateEditActivity rate = open(TaxRateEditActivity.class);
		type(rate, R.id.tax_rate_edit_description, "County");
		type(rate, R.id.tax_rate_edit_rate, "1.5");
		tap(rate, R.id.tax_rate_edit_save_btn);
		assertTrue(next(rate) instanceof TaxRateViewActivity);
		assertEquals(1, serverRows("tax_rates").size());

		ProductEditActivity product = open(ProductEditActivity.class);
		type(product, R.id.product_edit_name, "Wick");
		type(product, R.id.product_edit_amount, "1.00");
		tap(product, R.id.product_edit_save_btn);
		assertTrue(next(product) instanceof ProductViewActivity);
		assertTrue(serverRows("product").values().stream().anyMatch(r -> "Wick".equals(r.get("Name"))));
	}

	@Test
	public void anErrorReplyIsShownAndTheScreenStays() {
		StandIn.login("merchant", "secret1", false);
		app().setLoggedInUsername("ghost");
		TaxRateEditActivity rate = open(TaxRateEditActivity.class);
		type(rate, R.id.tax_rate_edit_description, "County");
		type(rate, R.id.tax_rate_edit_rate, "1.5");
		tap(rate, R.id.tax_rate_edit_save_btn);
		waitForAlert();
		assertAlert("Unknown user ghost.");
		assertFalse(rate.isFinishing());
		assertEquals(null, started(rate));
	}

	@Test
	public void notificationsArePostedAndAskedFromTheLastTs() throws Exception {
		Launch.start();
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowNotificationManager shadow = shadowOf(nm);
		waitFor(() -> shadow.size() == 1 && !Util.getSettingForUser(app(), "last_notification_time", "").isEmpty());
		Notification n = shadow.getNotification(1);
		assertEquals("Welcome", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Thank you for using Paynet.", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("http://vendor.example/mobile/welcome", shadowOf(n.contentIntent).getSavedIntent().getDataString());
		assertEquals("1700000000000", Util.getSettingForUser(app(), "last_notification_time", ""));

		Files.write(standIn.messages.toPath(), "2|1700000005000|Sale|New rates.|http://vendor.example/rates\n".getBytes(), StandardOpenOption.APPEND);
		app().startNotificationPoller();
		waitFor(() -> Util.getSettingForUser(app(), "last_notification_time", "").equals("1700000005000"));
		assertEquals(2, shadow.size());
		assertEquals("Sale", shadow.getNotification(2).extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void feedbackIsSentWithTheActivatedSecurePayId() {
		ActivateAccountActivity activate = open(ActivateAccountActivity.class);
		type(activate, R.id.act_acc_securepay, "54321");
		type(activate, R.id.act_acc_mobilepin, "654321");
		tap(activate, R.id.act_acc_submitbtn);
		waitForAlert();
		ok();
		FeedbackActivity feedback = open(FeedbackActivity.class);
		int[] fields = { R.id.feedback_name, R.id.feedback_business_name, R.id.feedback_phone_number, R.id.feedback_email, R.id.feedback_comments };
		String[] alerts = { "Please enter your Name", "Please enter your Business Name", "Please enter your Phone Number",
				"Please enter your Email", "Please provide your comments to post" };
		for (int i = 0; i < fields.length; i++) {
			tap(feedback, R.id.feedback_submitbtn);
			assertAlert(alerts[i]);
			type(feedback, fields[i], "x" + i);
		}
		tap(feedback, R.id.feedback_submitbtn);
		waitForAlert();
		assertAlert("Your feedback has been submitted to Acme Payments.");
		assertTrue(feedback.isFinishing());
		assertEquals("x4", standIn.server.feedback.get(0).get("c"));
		assertEquals("54321", standIn.server.feedback.get(0).get("m"));
	}

	@Test
	public void theConversionPingIsSentOnce() {
		Launch.start();
		waitFor(() -> app().getPreference("jumptapLogged").equals("Y"));
		Launch.start();
		assertEquals(1, standIn.server.adPings);
	}
}
