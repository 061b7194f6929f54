/*
 * Base for stored transactions. Beyond the abstract accessors, it names the image columns and
 * reads back the cart lines saved for this transaction into TransactionCartItem objects.
 */
package com.ralnovex.paynet.entity;

import android.database.Cursor;

import com.ralnovex.paynet.PaynetApplication;

import java.util.ArrayList;

public abstract class TransactionBase extends EntityBase {
	private static final long serialVersionUID = -4181103196183928808L;

	public abstract String getType();

	public abstract void setType(String type);

	public abstract String getReason();

	public abstract String getCreditCard();

	public abstract String getAmount();

	public abstract void setAmount(String amount);

	public String getSignatureImageColumn() {
		return "SignatureImage";
	}

	public String getMapImageColumn() {
		return "MAPImage";
	}

	public String getSignatureUrl() {
		return null;
	}

	public ArrayList<TransactionCartItem> loadCartProducts(PaynetApplication application) {
		ArrayList<TransactionCartItem> cartProducts = new ArrayList<TransactionCartItem>();

		// The left outer join keeps lines whose product no longer exists, leaving ImageUrl null.
		// Rows are limited to the logged-in user and this transaction's id. The column order must
		// match the TransactionCartItem constructor's parameters.
		Cursor c = application.getDB().rawQuery("select tp.ProductName, tp.Quantity, tp.Amount, tp.Tax, tp.TaxDescription, p.ImageUrl, tp.Discount from trans_products tp "
				+ "left outer join product p on p.Username = tp.Username and p.ID = tp.ProductID "
				+ "where tp.Username = ? and tp.TransID = ?", 
				new String[] {application.getLoggedInUsername(), getId()});
		// moveToFirst returns false when there are no rows, which yields an empty list.
		if (c.moveToFirst()) {
			do {
				cartProducts.add(new TransactionCartItem(c.getString(0), c.getString(1),
						c.getString(2), c.getString(3), c.getString(4),
						c.getString(5), c.getString(6)));
			} while (c.moveToNext());
		}
		// The cursor is closed before returning; an exception while reading rows would skip this.
		c.close();
		return cartProducts;
	}
}
