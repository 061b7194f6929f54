/*
 * Checks the cart in two ways. A screen-level test edits one cart line through its menus and
 * dialogs, watching both the cart row and the card screen's amount. A unit test checks
 * CartProduct's arithmetic. The screen test relies on a seeded product priced 3.99 with a 5% rate,
 * as its assertions show.
 */
package com.ralnovex.paynet;

import static com.ralnovex.paynet.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;

import com.ralnovex.paynet.activity.CartListActivity;
import com.ralnovex.paynet.activity.DemoProcessCardActivity;
import com.ralnovex.paynet.activity.ProductListActivity;
import com.ralnovex.paynet.activity.ProductViewActivity;
import com.ralnovex.paynet.entity.CartProduct;
import com.ralnovex.paynet.entity.Product;
import com.ralnovex.paynet.entity.TaxRate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CartTest {
	/** The card screen with one Candle - Red in its cart, and the cart screen over it. */
	static Activity[] cartWithOneCandle() {
		open(DemoProcessCardActivity.class);
		Bundle b = new Bundle();
		b.putString("id", StartTest.scalar(app(), "select ID from product where Name = 'Candle - Red'"));
		ProductViewActivity view = open(ProductViewActivity.class, b);
		tap(view, R.id.product_view_transact_btn);
		Activity card = follow(view);
		// follow(card) is the cart screen that the card screen started once the product was added.
		return new Activity[] { card, follow(card) };
	}

	/** A field of the cart's first line. */
	static String row(Activity cart, int id) {
		ListView list = (ListView) cart.findViewById(R.id.list);
		return ((android.widget.TextView) list.getAdapter().getView(0, null, list).findViewById(id)).getText().toString();
	}

	static void enter(String value) {
		// The value dialog's content view is filled in as an EditText before confirming.
		EditText input = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		input.setText(value);
		ok();
	}

	@Test
	public void cartLinesChangeAndTheCardScreenFollows() {
		Activity[] screens = cartWithOneCandle();
		Activity card = screens[0], cart = screens[1];
		assertEquals("1", row(cart, R.id.cart_product_list_quantity));
		assertEquals("3.99", row(cart, R.id.cart_product_list_subtotal));
		// 5% of 3.99 is 0.1995, shown as 0.20, so the total is 3.99 + 0.20 = 4.19.
		assertEquals("0.20", row(cart, R.id.cart_product_list_tax_amount));
		assertEquals("Tax 5% (5.0000%):", row(cart, R.id.cart_product_list_tax_description));
		assertEquals("4.19", row(cart, R.id.cart_product_list_total));

		tapRow(cart, 0);
		choose(1);
		enter("3");
		// At quantity 3, 11.97 plus 5% tax of 0.5985 is 12.5685, rounded to 12.57, and the card
		// screen's amount follows.
		assertEquals("12.57", row(cart, R.id.cart_product_list_total));
		assertEquals("12.57", text(card, R.id.transaction_edit_amount));

		tapRow(cart, 0);
		choose(2);
		enter("5.00");
		assertEquals("15.00", row(cart, R.id.cart_product_list_subtotal));

		tapRow(cart, 0);
		choose(4);
		choose(0);
		enter("1.00");
		assertEquals("1.00", row(cart, R.id.cart_product_list_discount));
		// A flat 1.00 off 15.00 leaves 14.00; 5% tax on that is 0.70, giving 14.70.
		assertEquals("14.70", row(cart, R.id.cart_product_list_total));

		tapRow(cart, 0);
		choose(4);
		choose(1);
		enter("10");
		// 10% of 15.00 is 1.50; 13.50 plus 0.675 tax is 14.175, shown as 14.18.
		assertEquals("1.50", row(cart, R.id.cart_product_list_discount));
		assertEquals("14.18", text(card, R.id.transaction_edit_amount));

		tapRow(cart, 0);
		choose(3);
		choose(0);
		// 13.50 is the discounted subtotal with no tax added.
		assertEquals("13.50", row(cart, R.id.cart_product_list_total));

		tapRow(cart, 0);
		choose(4);
		choose(2);
		// 15.00 is the subtotal with neither discount nor tax.
		assertEquals("15.00", text(card, R.id.transaction_edit_amount));

		tapRow(cart, 0);
		choose(0);
		assertEquals(0, ((ListView) cart.findViewById(R.id.list)).getAdapter().getCount());
		assertEquals("0.00", text(card, R.id.transaction_edit_amount));

		tap(cart, R.id.cart_list_add);
		ok();
		assertEquals(ProductListActivity.class, started(cart));
		tap(cart, R.id.cart_list_checkout);
		assertTrue(cart.isFinishing());
	}

	@Test
	public void cartArithmetic() {
		Product p = new Product();
		p.setAmount("25.00");
		TaxRate rate = new TaxRate();
		rate.setRate("8");
		CartProduct line = new CartProduct(p, rate);
		line.setQuantity(4);
		line.setDiscount("10");
		line.setDiscountType("%");
		// 4 × 25.00 = 100.00; 10% off is 10.00, and 8% of the remaining 90.00 is 7.20, for a total
		// of 97.20.
		assertEquals(10.0, line.getDiscountTotal(), 0.001);
		assertEquals(7.2, line.getTaxTotal(), 0.001);
		assertEquals(97.2, line.getTotal(), 0.001);
		line.setDiscount("150");
		line.setDiscountType("$");
		// A flat 150 exceeds the 100 subtotal, and the total stops at 0 instead of going negative.
		assertEquals(0.0, line.getTotal(), 0.001);
		line.setRate(null);
		line.setDiscountType(null);
		// With no rate and no discount type, neither tax nor discount applies, leaving 4 × 25.00.
		assertEquals(100.0, line.getTotal(), 0.001);
		assertEquals("4", line.getFormattedQuantity());
	}
}
