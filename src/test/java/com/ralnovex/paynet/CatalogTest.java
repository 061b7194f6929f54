/*
 * Exercises the catalog screens under Robolectric. Tax rates, customers and products are each
 * created, checked for validation messages, viewed, edited and deleted. Customers and products are
 * then carried into the card screen. List screens are read through rows(), so alphabetical section
 * letters appear as rows of their own. The counts and positions below rest on the seeded data the
 * assertions reveal: one tax rate, two customers, and nine products under two letters.
 */
package com.ralnovex.paynet;

import static com.ralnovex.paynet.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.ralnovex.paynet.activity.*;
import com.ralnovex.paynet.entity.Product;
import com.ralnovex.paynet.entity.TaxRate;
import com.ralnovex.paynet.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
	/**
	 * Uses each item's toString, so headers and entries come back as plain text in display order.
	 */
	static List<String> rows(Activity a) {
		ListAdapter adapter = ((ListView) a.findViewById(R.id.list)).getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			rows.add(adapter.getItem(i).toString());
		}
		return rows;
	}

	static String demoTaxId() {
		return StartTest.scalar(app(), "select ID from tax_rates where Username = ''");
	}

	@Test
	public void taxRatesListNewViewEditDelete() {
		TaxRateListActivity list = open(TaxRateListActivity.class);
		tap(list, R.id.list_new_button);
		Activity edit = follow(list);
		tap(edit, R.id.tax_rate_edit_save_btn);
		assertAlert("Please enter the description");
		type(edit, R.id.tax_rate_edit_description, "City");
		tap(edit, R.id.tax_rate_edit_save_btn);
		assertAlert("Please enter the rate");
		type(edit, R.id.tax_rate_edit_rate, "2.5");
		tap(edit, R.id.tax_rate_edit_save_btn);
		Activity view = follow(edit);
		assertEquals("City", text(view, R.id.tax_rate_view_description));

		list = open(TaxRateListActivity.class);
		// Rows are in alphabetical order, which puts the new rate first.
		assertEquals(List.of("City (2.5%)", "Tax 5% (5.0000%)"), rows(list));

		tapRow(list, 1);
		view = follow(list);
		tap(view, R.id.tax_rate_view_edit_btn);
		edit = follow(view);
		type(edit, R.id.tax_rate_edit_rate, "6");
		tap(edit, R.id.tax_rate_edit_save_btn);
		// The view opened after saving shows the rate exactly as typed, with no added decimals.
		assertEquals("6", text(follow(edit), R.id.tax_rate_view_rate));

		tap(view, R.id.tax_rate_view_delete_btn);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(view.isFinishing());
		assertEquals(List.of("City (2.5%)"), rows(open(TaxRateListActivity.class)));
		// Once the rate is deleted, no product keeps a non-empty DefaultTaxId.
		assertEquals(0, StartTest.count(app(), "select count(*) from product where DefaultTaxId <> ''"));
	}

	@Test
	public void customersListNewViewEditDeleteAndTransact() {
		CustomerListActivity list = open(CustomerListActivity.class);
		assertEquals(List.of("D", "Davis, Joe", "S", "Smith, Mary"), rows(list));
		tap(list, R.id.list_new_button);
		Activity edit = follow(list);
		tap(edit, R.id.customer_edit_save_btn);
		assertAlert("Please enter the last name");
		type(edit, R.id.customer_edit_lastname, "Adams");
		tap(edit, R.id.customer_edit_save_btn);
		assertAlert("Please enter the first name");
		type(edit, R.id.customer_edit_firstname, "Ann");
		type(edit, R.id.customer_edit_email, "ann");
		tap(edit, R.id.customer_edit_save_btn);
		assertAlert("Invalid email format.");
		type(edit, R.id.customer_edit_email, "ann@mail.example");
		type(edit, R.id.customer_edit_address, "1 Elm St");
		type(edit, R.id.customer_edit_city, "Town");
		tap(edit, R.id.customer_edit_save_btn);
		Activity view = follow(edit);
		assertEquals("Adams, Ann", text(view, R.id.customer_view_name));

		list = open(CustomerListActivity.class);
		// Each new first letter brings its own header row.
		assertEquals(List.of("A", "Adams, Ann", "D", "Davis, Joe", "S", "Smith, Mary"), rows(list));
		// Index 3 is the second customer entry, now that the A header and its entry come first.
		tapRow(list, 3);
		view = follow(list);
		assertEquals("Davis, Joe", text(view, R.id.customer_view_name));
		tap(view, R.id.customer_view_edit_btn);
		edit = follow(view);
		type(edit, R.id.customer_edit_notes, "VIP");
		tap(edit, R.id.customer_edit_save_btn);
		assertEquals("VIP", text(follow(edit), R.id.customer_view_notes));

		tap(view, R.id.customer_view_delete_btn);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(view.isFinishing());
		assertEquals(List.of("A", "Adams, Ann", "S", "Smith, Mary"), rows(open(CustomerListActivity.class)));

		// Transact hands the customer to the card screen.
		DemoProcessCardActivity card = open(DemoProcessCardActivity.class);
		type(card, R.id.transaction_edit_amount, "12.00");
		list = open(CustomerListActivity.class);
		// Index 1 is the first entry, just after the A header.
		tapRow(list, 1);
		view = follow(list);
		tap(view, R.id.customer_view_transact_btn);
		Activity back = follow(view);
		assertTrue(back instanceof DemoProcessCardActivity);
		assertEquals("Ann Adams", text(back, R.id.transaction_edit_name));
		assertEquals("1 Elm St", text(back, R.id.transaction_edit_address));
		assertEquals("Town", text(back, R.id.transaction_edit_city));
		// The amount typed before picking the customer is kept; name, address and city come from
		// the customer.
		assertEquals("12.00", text(back, R.id.transaction_edit_amount));
	}

	@Test
	public void productsListNewViewEditDelete() {
		ProductListActivity list = open(ProductListActivity.class);
		List<String> rows = rows(list);
		// Nine products under two letter headers.
		assertEquals(11, rows.size());
		assertEquals("C", rows.get(0));
		assertEquals("Candle - Black", rows.get(1));
		assertEquals("M", rows.get(9));
		assertEquals("Miscellaneous", rows.get(10));

		tap(list, R.id.list_new_button);
		Activity edit = follow(list);
		tap(edit, R.id.product_edit_save_btn);
		assertAlert("Please enter the name");
		type(edit, R.id.product_edit_name, "Wick");
		tap(edit, R.id.product_edit_save_btn);
		assertAlert("Please enter the amount");
		type(edit, R.id.product_edit_amount, "1.25");
		Spinner taxes = (Spinner) edit.findViewById(R.id.product_edit_tax_rate_spinner);
		// Next on the keyboard in the last text field moves on to the tax rate.
		android.widget.TextView upc = (android.widget.TextView) edit.findViewById(R.id.product_edit_upc);
		upc.requestFocus();
		upc.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_NEXT);
		assertTrue(taxes.hasFocus());
		assertEquals(2, taxes.getCount());
		taxes.setSelection(1);
		idle();
		tap(edit, R.id.product_edit_save_btn);
		Activity view = follow(edit);
		assertEquals("Wick", text(view, R.id.product_view_name));
		assertEquals("1.25", text(view, R.id.product_view_price));
		assertEquals("Tax 5% (5.0000%)", text(view, R.id.product_view_tax_rate));

		tap(view, R.id.product_view_edit_btn);
		edit = follow(view);
		type(edit, R.id.product_edit_name, "Long Wick");
		tap(edit, R.id.product_edit_save_btn);
		assertEquals("Long Wick", text(follow(edit), R.id.product_view_name));
		// The new product brings its own letter header, so the list has two rows more than the 11
		// at the start.
		assertEquals(13, rows(open(ProductListActivity.class)).size());

		tap(view, R.id.product_view_delete_btn);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(view.isFinishing());
		assertEquals(11, rows(open(ProductListActivity.class)).size());
	}

	@Test
	public void productRowsShowTheirImages() throws Exception {
		// A 4 × 4 PNG in a temp file gives the product an image reachable through a file URI.
		java.io.File png = java.io.File.createTempFile("wick", ".png");
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888);
		java.io.FileOutputStream out = new java.io.FileOutputStream(png);
		bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		Product p = new Product();
		p.setName("Wick");
		p.setAmount("1.00");
		p.setUsername("");
		p.setImageUrl(png.toURI().toString());
		Util.saveToDB(app(), p);

		ProductListActivity list = open(ProductListActivity.class);
		ListView lv = (ListView) list.findViewById(R.id.list);
		// Index 12 is reached after the 11 seeded rows and the W header.
		android.widget.ImageView icon = (android.widget.ImageView) lv.getAdapter().getView(12, null, lv).findViewById(R.id.icon);
		android.graphics.drawable.Drawable placeholder = icon.getDrawable();
		// The image arrives later, so the test waits for the view's drawable to change from the
		// one first shown.
		waitFor(() -> icon.getDrawable() != placeholder);
		// A width of 4 shows that the drawable came from the written bitmap.
		assertEquals(4, icon.getDrawable().getIntrinsicWidth());
	}

	@Test
	public void transactingAProductPutsItInTheCardScreensCart() {
		open(DemoProcessCardActivity.class);
		String id = StartTest.scalar(app(), "select ID from product where Name = 'Candle - Red'");
		Bundle b = new Bundle();
		b.putString("id", id);
		ProductViewActivity view = open(ProductViewActivity.class, b);
		tap(view, R.id.product_view_transact_btn);
		Activity card = follow(view);
		// One unit at 3.99 plus 5% tax totals 4.19, and the card screen has started the cart list.
		assertEquals("4.19", text(card, R.id.transaction_edit_amount));
		assertEquals(CartListActivity.class, started(card));

		view = open(ProductViewActivity.class, b);
		tap(view, R.id.product_view_transact_btn);
		card = follow(view);
		// Transacting again raises that line to quantity 2 instead of adding a new line: 2 × 4.19
		// = 8.38.
		assertEquals("8.38", text(card, R.id.transaction_edit_amount));
		assertEquals(2.0, ((ProcessEditActivity) card).getCartItem(0).getQuantity(), 0);
	}
}
