/*
 * Tests the settings and business info screens. Saved values are written per user and shown again
 * on reopening. Malformed receipt addresses keep the screen open and save nothing. Business
 * details are validated and kept in local settings when no one is logged in.
 */
package com.ralnovex.paynet;

import static com.ralnovex.paynet.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.ralnovex.paynet.activity.BusinessInfoActivity;
import com.ralnovex.paynet.activity.SettingsActivity;
import com.ralnovex.paynet.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Test
	public void settingsAreSavedForTheUserAndShownAgain() {
		SettingsActivity settings = open(SettingsActivity.class);
		int[] checks = { R.id.settings_add_to_db, R.id.settings_enable_tips, R.id.settings_hide_manual_transaction_warning };
		for (int id : checks) {
			((CheckBox) settings.findViewById(id)).setChecked(true);
		}
		type(settings, R.id.settings_email_receipt_txt, "owner@shop.example");
		type(settings, R.id.settings_eprint_receipt_txt, "printer@shop.example");
		tap(settings, R.id.settings_save_btn);
		// Saving with valid input closes the screen.
		assertTrue(settings.isFinishing());

		assertTrue(Util.getSettingBool(app(), "EnableTips"));
		assertEquals("owner@shop.example", Util.getSettingForUser(app(), "AutoEmailReceiptsTo", ""));
		SettingsActivity again = open(SettingsActivity.class);
		for (int id : checks) {
			assertTrue(((CheckBox) again.findViewById(id)).isChecked());
		}
		// The feedback box stays disabled here, even with the other boxes checked.
		assertFalse(((CheckBox) again.findViewById(R.id.settings_enable_facebook_feedback)).isEnabled());
		assertEquals("printer@shop.example", text(again, R.id.settings_eprint_receipt_txt));
	}

	@Test
	public void malformedAddressesAreRefused() {
		SettingsActivity settings = open(SettingsActivity.class);
		type(settings, R.id.settings_email_receipt_txt, "owner");
		tap(settings, R.id.settings_save_btn);
		assertAlert("Please enter a valid email address.");
		// Clearing the receipt address isolates the ePrint check; an address with no dot after the
		// @ is refused as well.
		type(settings, R.id.settings_email_receipt_txt, "");
		type(settings, R.id.settings_eprint_receipt_txt, "printer@shop");
		tap(settings, R.id.settings_save_btn);
		assertAlert("Please enter a valid email address.");
		// Both refusals leave the screen open and the ePrint setting unsaved.
		assertFalse(settings.isFinishing());
		assertEquals("", Util.getSetting(app(), "ePrintReceiptsTo"));
	}

	@Test
	public void businessInfoIsKeptLocallyWhenLoggedOut() {
		BusinessInfoActivity info = open(BusinessInfoActivity.class);
		assertEquals("Demo Merchant", text(info, R.id.business_info_name));
		assertEquals("800-555-0100", text(info, R.id.business_info_phone));

		type(info, R.id.business_info_phone, "");
		tap(info, R.id.business_info_submit);
		assertAlert("Please enter your Phone #");
		type(info, R.id.business_info_name, "");
		tap(info, R.id.business_info_submit);
		// With both fields empty the name message shows, so the name is checked before the phone.
		assertAlert("Please enter your Business Name");

		type(info, R.id.business_info_name, "Candle Shop");
		type(info, R.id.business_info_phone, "555-0199");
		tap(info, R.id.business_info_submit);
		assertAlert("Your information has been saved.");
		// Saved to the local settings that Util.getSetting reads.
		assertEquals("Candle Shop", Util.getSetting(app(), "businessName"));
		assertEquals("555-0199", Util.getSetting(app(), "phoneNumber"));
	}
}
