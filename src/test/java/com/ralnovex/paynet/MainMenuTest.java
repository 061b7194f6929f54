/*
 * Robolectric tests of the app's navigation: main menu rows when logged out, the options menu and
 * process-card toolbar, the info screens' web pages, the reference guide's dialogs and links, and
 * the contact list's outside intents. Each check taps something through Screens and reads the
 * intent the screen started. Reading pops that intent from the shadow's queue, so each tap is
 * checked once before the next one.
 */
package com.ralnovex.paynet;

import static com.ralnovex.paynet.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnovex.paynet.activity.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
	@Test
	public void eachLoggedOutRowLeadsToItsScreen() {
		MainMenuActivity menu = open(MainMenuActivity.class);
		// Pairs each list position with the screen it must start. Positions absent here, such as 5
		// and 13, are not checked, and 14 starts a web intent rather than a screen.
		Object[][] rows = {
				{ 1, AboutUsActivity.class }, { 2, BusinessInfoActivity.class }, { 3, DemoProcessCardActivity.class },
				{ 4, OpenAccountActivity.class }, { 6, ActivateAccountActivity.class }, { 7, SettingsActivity.class },
				{ 8, TaxRateListActivity.class }, { 9, LoginActivity.class }, { 10, TransactionLogActivity.class },
				{ 11, CustomerListActivity.class }, { 12, ProductListActivity.class }, { 15, FeedbackActivity.class },
				{ 16, ContactUsActivity.class } };
		for (Object[] row : rows) {
			tapRow(menu, (Integer) row[0]);
			assertEquals(row[1], started(menu));
		}
		// Row 14 is checked by action and data because its intent names no component, so started()
		// could not resolve a class from it.
		tapRow(menu, 14);
		Intent support = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, support.getAction());
		assertEquals("http://vendor.example/mobile/android-support", support.getDataString());
	}

	@Test
	public void optionsMenuAndToolbarOpenTheirScreens() {
		CustomerListActivity list = open(CustomerListActivity.class);
		int[][] items = { { R.id.menu_home }, { R.id.menu_process }, { R.id.menu_log }, { R.id.menu_customers },
				{ R.id.menu_products }, { R.id.menu_invoices }, { R.id.menu_quotes } };
		Class<?>[] screens = { MainMenuActivity.class, DemoProcessCardActivity.class, TransactionLogActivity.class,
				CustomerListActivity.class, ProductListActivity.class, InvoiceListActivity.class, QuoteListActivity.class };
		for (int i = 0; i < items.length; i++) {
			// clickMenuItem hands the item to the activity's handler and returns whether it was
			// handled, so an unhandled id fails here before the screen check.
			assertTrue(shadowOf(list).clickMenuItem(items[i][0]));
			assertEquals(screens[i], started(list));
		}

		DemoProcessCardActivity card = open(DemoProcessCardActivity.class);
		int[] buttons = { R.id.process_toolbar_house, R.id.process_toolbar_log, R.id.process_toolbar_customers,
				R.id.process_toolbar_products, R.id.process_toolbar_invoices, R.id.process_toolbar_quotes };
		Class<?>[] targets = { MainMenuActivity.class, TransactionLogActivity.class, CustomerListActivity.class,
				ProductListActivity.class, InvoiceListActivity.class, QuoteListActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			tap(card, buttons[i]);
			Intent next = shadowOf(card).getNextStartedActivity();
			// Compares class names taken straight from the component, which is the same test
			// started() makes.
			assertEquals(targets[i].getName(), next.getComponent().getClassName());
		}
		// No swiper: no swipe button, and no swipe item in the menu.
		assertEquals(View.GONE, card.findViewById(R.id.process_toolbar_swipe).getVisibility());
		// Builds a fresh menu and fills it with onCreateOptionsMenu, so the check sees exactly the
		// items the screen adds. Finding the home item proves inflation ran, so the missing swipe
		// item is not just an empty menu.
		org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(card);
		card.onCreateOptionsMenu(menu);
		assertEquals(null, menu.findItem(R.id.menu_swipe));
		assertTrue(menu.findItem(R.id.menu_home) != null);
	}

	@Test
	public void infoScreensLoadTheirPages() {
		// Each screen loads a page from the app's assets into its WebView when it is created.
		assertEquals("file:///android_asset/about_us.html",
				shadowOf((WebView) open(AboutUsActivity.class).findViewById(R.id.webview)).getLastLoadedUrl());
		assertEquals("file:///android_asset/apply_now.html",
				shadowOf((WebView) open(OpenAccountActivity.class).findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void referenceGuideOpensEachPageAndFollowsLocalLinks() {
		ReferenceGuideActivity guide = open(ReferenceGuideActivity.class);
		ListView list = (ListView) guide.findViewById(R.id.list);
		// The guide lists 19 topics, and each tap opens a dialog titled with that row's adapter
		// item.
		assertEquals(19, list.getAdapter().getCount());
		for (int i = 0; i < 19; i++) {
			tapRow(guide, i);
			assertEquals(list.getAdapter().getItem(i), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		}
		// Void's page links to Refund's, which replaces the text in place.
		tapRow(guide, 11);
		// The dialog's view is the TextView holding the page. Its text is a Spanned, so the link
		// inside is found as a ClickableSpan.
		TextView message = (TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertTrue(message.getText().toString().startsWith("Void"));
		android.text.Spanned spanned = (android.text.Spanned) message.getText();
		android.text.style.ClickableSpan[] links = spanned.getSpans(0, spanned.length(), android.text.style.ClickableSpan.class);
		assertEquals(1, links.length);
		// Clicking the span by hand, as a tap on the link would, swaps in the linked page.
		links[0].onClick(message);
		assertTrue(message.getText().toString().startsWith("Refund"));
	}

	@Test
	public void contactUsStartsMapMailAndCall() {
		ContactUsActivity contact = open(ContactUsActivity.class);
		// Four rows, of which only the first three start anything.
		assertEquals(4, ((ListView) contact.findViewById(R.id.list)).getAdapter().getCount());
		String[] expected = { Intent.ACTION_VIEW + " http://maps.google.com/maps?q=100+Example+Street+Suite+1+Springfield+XX+00000",
				Intent.ACTION_VIEW + " mailto:info@company.example", Intent.ACTION_CALL + " tel:18005550100" };
		for (int i = 0; i < 3; i++) {
			tapRow(contact, i);
			Intent intent = shadowOf(contact).getNextStartedActivity();
			// Action and data are joined into one string so each row is checked by a single
			// assertion.
			assertEquals(expected[i], intent.getAction() + " " + intent.getDataString());
		}
		tapRow(contact, 3);
		// The fourth row starts no activity, so the queue stays empty.
		assertEquals(null, shadowOf(contact).getNextStartedActivity());
	}
}
