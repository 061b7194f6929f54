/*
 * Button whose theme attribute picks a colour tint for its background. Red and blue also switch
 * the text to white.
 */
package com.ralnovex.paynet.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.Button;

import com.ralnovex.paynet.R;

public class PaynetButton extends Button {

	public PaynetButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Read before recycle, because the TypedArray cannot be used afterwards.
		TypedArray arr = context.obtainStyledAttributes(attrs,
				R.styleable.PaynetButton);
		// Only "red", "blue" and "green" change the look; any other value leaves it default.
		String theme = arr.getString(R.styleable.PaynetButton_theme);
		arr.recycle();
		if (theme != null) {
			if (theme.equals("red")) {
				// MULTIPLY tints the existing background drawable instead of replacing it.
				getBackground().setColorFilter(Color.RED,
						PorterDuff.Mode.MULTIPLY);
				setTextColor(Color.WHITE);
			} else if (theme.equals("blue")) {
				getBackground().setColorFilter(Color.BLUE,
						PorterDuff.Mode.MULTIPLY);
				setTextColor(Color.WHITE);
			} else if (theme.equals("green")) {
				// Unlike red and blue, green keeps the default text colour.
				getBackground().setColorFilter(Color.GREEN,
						PorterDuff.Mode.MULTIPLY);
			}
		}
	}

	public PaynetButton(Context context, AttributeSet attrs) {
		// Passes the platform buttonStyle so the standard button look still applies.
		this(context, attrs, android.R.attr.buttonStyle);
	}

	public PaynetButton(Context context) {
		this(context, null);
	}
}
