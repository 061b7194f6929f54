package com.ralnovex.paynet;

import static com.ralnovex.paynet.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.ralnovex.paynet.activity.*;
import com.ralnovex.paynet.entity.Product;
import com.ralnovex.paynet.util.Util;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class InvoiceTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Before
	public void loginWithACustomerAndProducts() {
		StandIn.login("merchant", "secret1", false);
		CustomerEditActivity customer = open(CustomerEditActivity.class);
		type(customer, R.id.customer_edit_lastname, "Reed");
		type(customer, R.id.customer_edit_firstname, "Kim");
		type(customer, R.id.customer_edit_email, "kim@mail.example");
		tap(customer, R.id.customer_edit_save_btn);
		SyncTest.next(customer);
		product("Jar Candle", "10.00");
		product("Wax Melt", "2.50");
	}

	static String product(String name, String amount) {
		Product p = new Product();
		p.setName(name);
		p.setAmount(amount);
		p.setUsername("merchant");
		// Returns whatever saveToDB gives back; callers here ignore it.
		return Util.saveToDB(app(), p);
	}

	/** Picks a list row's entity and hands it back to the editor with Transact. */
	static Activity pick(Activity editor, int toolbarButton, int row, int transactButton) {
		tap(editor, toolbarButton);
		Activity list = follow(editor);
		tapRow(list, row);
		Activity view = follow(list);
		tap(view, transactButton);
		// Transact returns to a new editor screen, so callers must carry on with the returned
		// activity.
		return follow(view);
	}

	/** Makes a record through the editor: the customer, one Jar Candle and one Wax Melt. */
	static Activity create(Activity editor, String number, String date) {
		// Row 1 picks the customer and then Jar Candle. After the product pick the editor has
		// started the cart, which adds the second product from row 5 of its list.
		editor = pick(editor, R.id.invoice_toolbar_customers, 1, R.id.customer_view_transact_btn);
		editor = pick(editor, R.id.invoice_toolbar_products, 1, R.id.product_view_transact_btn);
		Activity cart = follow(editor);
		tap(cart, R.id.cart_list_add);
		ok();
		Activity list = follow(cart);
		tapRow(list, 5);
		Activity view = follow(list);
		tap(view, R.id.product_view_transact_btn);
		editor = follow(view);
		// After the second product the editor has started the cart again, as it did after the
		// first.
		assertEquals(CartListActivity.class, started(editor));
		type(editor, R.id.invoice_edit_number, number);
		type(editor, R.id.invoice_edit_description, "Order " + number);
		type(editor, R.id.invoice_edit_date, date);
		tap(editor, R.id.invoice_edit_save_btn);
		// The screen reached once the save has synced is returned, a view screen for both invoices
		// and quotes.
		return SyncTest.next(editor);
	}

	@Test
	public void newInvoiceWithItsChecksPickersAndCart() {
		InvoiceListActivity list = open(InvoiceListActivity.class);
		tap(list, R.id.list_new_button);
		Activity editor = follow(list);
		// A new invoice is dated today in month/day/year form.
		assertEquals(new SimpleDateFormat("MM/dd/yyyy").format(new Date()), text(editor, R.id.invoice_edit_date));
		tap(editor, R.id.invoice_edit_save_btn);
		// The save checks run in this order: customer, number, title, date format, then amount.
		// Each step below fixes the previous fault to reach the next one.
		assertAlert("Please select a customer");
		type(editor, R.id.invoice_edit_number, "INV-1");
		editor = pick(editor, R.id.invoice_toolbar_customers, 1, R.id.customer_view_transact_btn);
		assertEquals("Kim Reed", text(editor, R.id.invoice_edit_customer));
		// The number typed before picking the customer survives the round trip through the picker.
		assertEquals("INV-1", text(editor, R.id.invoice_edit_number));
		type(editor, R.id.invoice_edit_number, "");
		tap(editor, R.id.invoice_edit_save_btn);
		assertAlert("Please enter the number");
		type(editor, R.id.invoice_edit_number, "INV-1");
		tap(editor, R.id.invoice_edit_save_btn);
		assertAlert("Please enter the title");
		type(editor, R.id.invoice_edit_description, "Candles");
		type(editor, R.id.invoice_edit_date, "2020-01-31");
		tap(editor, R.id.invoice_edit_save_btn);
		assertAlert("Please enter the the date in MM/DD/YYYY format.");
		type(editor, R.id.invoice_edit_date, "01/31/2020");
		tap(editor, R.id.invoice_edit_save_btn);
		assertAlert("Please enter the amount");

		editor = pick(editor, R.id.invoice_toolbar_products, 1, R.id.product_view_transact_btn);
		assertEquals(CartListActivity.class, started(editor));
		assertEquals("Candles", text(editor, R.id.invoice_edit_description));
		assertEquals("10.00", text(editor, R.id.invoice_edit_total_amount));
		// Jar Candle is added a second time through its view screen, opened by id, taking the
		// total from 10.00 to 20.00.
		Activity again = open(ProductViewActivity.class, bundle("id", StartTest.scalar(app(), "select ID from product where Name = 'Jar Candle'")));
		tap(again, R.id.product_view_transact_btn);
		editor = follow(again);
		assertEquals("20.00", text(editor, R.id.invoice_edit_total_amount));
		Activity cart = follow(editor);
		// Choosing the second option on the cart row and entering 3 sets the quantity, so the
		// total becomes 3 times 10.00. The server then holds a single line with quantity 3.
		tapRow(cart, 0);
		choose(1);
		CartTest.enter("3");
		assertEquals("30.00", text(editor, R.id.invoice_edit_total_amount));
		assertEquals("30.00", text(editor, R.id.invoice_edit_balance_amount));

		tap(editor, R.id.invoice_edit_save_btn);
		Activity view = SyncTest.next(editor);
		assertTrue(view instanceof InvoiceViewActivity);
		assertEquals("01/31/2020", text(view, R.id.invoice_view_date));
		assertEquals("Kim Reed", text(view, R.id.invoice_view_customer));
		String id = StartTest.scalar(app(), "select ID from invoice where InvoiceNumber = 'INV-1'");
		// The server keeps the date in year-month-day order, while the screens show
		// month/day/year.
		assertEquals("2020-01-31", standIn.server.rows("merchant", "invoice").get(id).get("InvoiceDate"));
		assertEquals(1, standIn.server.rows("merchant", "invoice_products").size());
		assertEquals("3", standIn.server.rows("merchant", "invoice_products").values().iterator().next().get("Quantity"));
	}

	static Bundle bundle(String key, String value) {
		Bundle b = new Bundle();
		b.putString(key, value);
		return b;
	}

	@Test
	public void listsViewAndQuotes() {
		create(open(InvoiceEditActivity.class), "INV-7", "03/01/2021");
		create(open(InvoiceEditActivity.class), "INV-8", "04/01/2021");
		Activity quote = create(open(QuoteEditActivity.class), "Q-1", "05/01/2021");
		assertTrue(quote instanceof QuoteViewActivity);
		// The quote view hides the balance and closed rows and still lists both product lines.
		assertEquals(View.GONE, quote.findViewById(R.id.invoice_balance_row).getVisibility());
		assertEquals(View.GONE, quote.findViewById(R.id.invoice_closed_row).getVisibility());
		tap(quote, R.id.invoice_view_products_btn);
		assertEquals(2, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter().getCount());

		InvoiceListActivity invoices = open(InvoiceListActivity.class);
		ListView list = (ListView) invoices.findViewById(R.id.list);
		// The invoice list holds only the two invoices, with INV-8 in row 0. Row 1 opens INV-7
		// with its 12.50 total.
		assertEquals(2, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("INV-8", ((android.widget.TextView) first.findViewById(R.id.invoice_list_item_number)).getText().toString());
		assertEquals("Kim Reed", ((android.widget.TextView) first.findViewById(R.id.invoice_list_item_customer)).getText().toString());
		tapRow(invoices, 1);
		Activity view = follow(invoices);
		assertEquals("INV-7", text(view, R.id.invoice_view_number));
		assertEquals("03/01/2021", text(view, R.id.invoice_view_date));
		assertEquals("12.50", text(view, R.id.invoice_view_total));

		QuoteListActivity quotes = open(QuoteListActivity.class);
		// Quotes have their own list, and its row opens a quote view.
		assertEquals(1, ((ListView) quotes.findViewById(R.id.list)).getAdapter().getCount());
		tapRow(quotes, 0);
		assertEquals(QuoteViewActivity.class, started(quotes));
	}

	@Test
	public void editBringsTheLinesBackAndRemovedLinesGo() {
		Activity view = create(open(InvoiceEditActivity.class), "INV-2", "02/02/2022");
		String id = StartTest.scalar(app(), "select ID from invoice where InvoiceNumber = 'INV-2'");
		// The Wax Melt product is deleted before editing, yet the editor still shows its name and
		// amount, so the lines come back from the invoice's own data.
		app().getDB().execSQL("delete from product where Name = 'Wax Melt'");
		tap(view, R.id.invoice_view_edit_btn);
		InvoiceEditActivity editor = (InvoiceEditActivity) follow(view);
		assertEquals(2, editor.getNumItemsInCart());
		// Cart order is not relied on: the index of Wax Melt is found, and the other line is
		// removed.
		int melt = editor.getCartItem(0).getProduct().getName().equals("Wax Melt") ? 0 : 1;
		assertEquals("Wax Melt", editor.getCartItem(melt).getProduct().getName());
		assertEquals("2.50", editor.getCartItem(melt).getProduct().getAmount());
		editor.removeItemFromCart(1 - melt);
		tap(editor, R.id.invoice_edit_save_btn);
		SyncTest.next(editor);
		// After saving, one line remains both locally and on the server, and the server total
		// drops to 2.50.
		assertEquals(1, StartTest.count(app(), "select count(*) from invoice_products where InvoiceID = '" + id + "'"));
		assertEquals(1, standIn.server.rows("merchant", "invoice_products").size());
		assertEquals("2.50", standIn.server.rows("merchant", "invoice").get(id).get("TotalAmount"));
	}

	@Test
	public void deleteAfterConfirmation() {
		Activity view = create(open(InvoiceEditActivity.class), "INV-3", "02/02/2022");
		tap(view, R.id.invoice_view_delete_btn);
		// Confirming deletes the invoice and its lines both locally and on the server. The checks
		// wait until the view finishes.
		answer(DialogInterface.BUTTON_POSITIVE);
		waitFor(view::isFinishing);
		assertEquals(0, StartTest.count(app(), "select count(*) from invoice"));
		assertEquals(0, StartTest.count(app(), "select count(*) from invoice_products"));
		assertTrue(standIn.server.rows("merchant", "invoice").isEmpty());
		assertTrue(standIn.server.rows("merchant", "invoice_products").isEmpty());
	}

	@Test
	public void emailAndPreview() throws Exception {
		Activity view = create(open(InvoiceEditActivity.class), "INV-4", "02/02/2022");
		tap(view, R.id.invoice_view_email_btn);
		Activity email = follow(view);
		// The email address comes from the customer picked in create.
		assertEquals("kim@mail.example", text(email, R.id.invoice_email));
		type(email, R.id.invoice_message, "Thanks!");
		tap(email, R.id.invoice_submitbtn);
		waitForAlert();
		assertAlert("Sent successfully");
		assertTrue(email.isFinishing());
		Map<String, String> mail = standIn.server.outbox.get(0);
		assertEquals("Thanks!", mail.get("Message"));

		tap(email, R.id.invoice_previewbtn);
		Activity preview = follow(email);
		String url = shadowOf((WebView) preview.findViewById(R.id.webview)).getLastLoadedUrl();
		assertEquals("http://127.0.0.1:" + standIn.server.getPort() + "/db/view_invoice.php?Username=merchant&id=" + mail.get("id"), url);
		String page = new String(new java.net.URL(url).openStream().readAllBytes());
		assertTrue(page.contains("Invoice INV-4") && page.contains("Kim Reed") && page.contains("Jar Candle") && page.contains("12.50"));
	}
}
