/*
 * Fills list rows from the layout given at construction. Each row shows an item's text, resets its
 * icon to the placeholder, then has the shared DrawableManager load the image at the item's URL
 * into it. A view passed back by the list is reused.
 */
package com.ralnovex.paynet.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnovex.paynet.R;
import com.ralnovex.paynet.util.DrawableManager;

import java.util.List;

/**
 * Rows of a text and the image at a URL.
 */
public class ImageWithTextListAdapter extends ArrayAdapter<ImageWithTextListAdapter.ImageWithTextObject> {
	private final int rowLayout;

	public ImageWithTextListAdapter(Context context, int rowLayout, List<ImageWithTextObject> items) {
		super(context, rowLayout, items);
		this.rowLayout = rowLayout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The row layout must contain a TextView with id text1 and an ImageView with id icon.
		View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(rowLayout, parent, false);
		ImageWithTextObject item = getItem(position);
		((TextView) row.findViewById(R.id.text1)).setText(item.text);
		ImageView icon = (ImageView) row.findViewById(R.id.icon);
		// A recycled row starts from the placeholder, not the image of the product it showed before.
		icon.setImageResource(R.drawable.product_image_placeholder);
		DrawableManager.getInstance().fetchDrawable(item.imageUrl, icon);
		return row;
	}

	public static class ImageWithTextObject {
		final String text;
		final String imageUrl;

		public ImageWithTextObject(String text, String imageUrl) {
			this.text = text;
			this.imageUrl = imageUrl;
		}

		@Override
		public String toString() {
			// ArrayAdapter's default filter and text use toString, so items match on their text.
			return text;
		}
	}
}
