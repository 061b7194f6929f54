/*
 * Feeds an Android list of cart lines, showing each TransactionCartItem's name, tax, subtotal,
 * discount, quantity and total as text, plus an image found by URL. getCount, getItem and getView
 * all read the list set through setTransactionCartItems; until it is set, the adapter holds an
 * empty list and shows no rows.
 */
package com.ralnovex.paynet.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnovex.paynet.R;
import com.ralnovex.paynet.entity.TransactionCartItem;
import com.ralnovex.paynet.util.DrawableManager;

import java.util.ArrayList;
import java.util.List;

public class CartProductListAdapter extends BaseAdapter {
	private List<TransactionCartItem> items = new ArrayList<TransactionCartItem>();
	private LayoutInflater inflater = null;
	
	public CartProductListAdapter(LayoutInflater inflater) {
		this.inflater = inflater;
	}
	
	/**
	 * Keeps the caller's list itself rather than a copy, and does not tell the list widget that
	 * anything changed.
	 */
	public void setTransactionCartItems(List<TransactionCartItem> items) {
		this.items = items;
	}

	public View getView(int pos, View view, ViewGroup parent) {
		TransactionCartItem item = (TransactionCartItem)getItem(pos);
		
		// Reuses the recycled row view when one is passed in, so each field below must be set on
		// every call.
		if (view == null) {
			view = inflater.inflate(R.layout.cart_product_list_item, null);
		}
		
		((TextView) view.findViewById(R.id.cart_product_list_product_name)).setText(item.getProductName());
		String taxDesc = item.getTaxDescription();
		// A null or empty tax description falls back to "Tax", and the colon is added in both
		// cases, so "VAT" shows as "VAT:" and null shows as "Tax:".
		if(taxDesc == null || taxDesc.length() == 0)	taxDesc = "Tax";
		taxDesc += ":";
		((TextView) view.findViewById(R.id.cart_product_list_tax_description)).setText(taxDesc);
		((TextView) view.findViewById(R.id.cart_product_list_tax_amount)).setText(item.getTax());
		((TextView) view.findViewById(R.id.cart_product_list_subtotal)).setText(item.getAmount());
		((TextView) view.findViewById(R.id.cart_product_list_discount)).setText(item.getDiscount());
		((TextView) view.findViewById(R.id.cart_product_list_quantity)).setText(item.getQuantity());
		((TextView) view.findViewById(R.id.cart_product_list_total)).setText(item.getTotal());
		
		// Hands the item's image URL and this row's image view to the shared DrawableManager
		// instance.
		DrawableManager.getInstance().fetchDrawable(item.getImageUrl(), 
				(ImageView)view.findViewById(R.id.cart_product_list_image)); 
				
		return view;		
	}

	public int getCount() {
		return items.size();
	}	

	public Object getItem(int pos) {
		return items.get(pos);
	}

	/**
	 * Every row reports the id 0.
	 */
	public long getItemId(int pos) {
		return 0;
	}
}
