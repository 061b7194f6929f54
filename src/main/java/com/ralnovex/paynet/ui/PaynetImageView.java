/*
 * Image view that shows the product placeholder until another image is set. The image is centred
 * and only scaled down to fit.
 */
package com.ralnovex.paynet.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ralnovex.paynet.R;

public class PaynetImageView extends ImageView {

	public PaynetImageView(Context context) {
		this(context, null);
	}

	public PaynetImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PaynetImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setImageDrawable(getResources().getDrawable(R.drawable.product_image_placeholder));	
		// Bounds stay fixed, so loading a real image does not resize the view.
		setAdjustViewBounds(false);
		setScaleType(ScaleType.CENTER_INSIDE);
	}
}
