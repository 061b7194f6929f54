/*
 * Amount field that fills from the right like a till. Each edit strips non-digits, then rebuilds
 * the text with the decimal point numDecimal places from the end. When the rebuilt value is all
 * zeros, the field is cleared instead. Typing "3" after "0.05" gives "0.53".
 */
package com.ralnovex.paynet.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import com.ralnovex.paynet.R;

public class PaynetDecimalEditText extends PaynetEditText {
	int numDecimal = 2;
	
	public PaynetDecimalEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (attrs != null) {
			TypedArray arr = context.obtainStyledAttributes(attrs,
					R.styleable.PaynetDecimalEditText);
			// Defaults to 2 when the XML attribute is absent.
			numDecimal = arr.getInteger(R.styleable.PaynetDecimalEditText_numDecimal, numDecimal);
			arr.recycle();
		}
		// Must run before the watcher fires, since zeroValue and zeroDigits start null.
		setNumDecimal(numDecimal);
		addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				String shifted = shiftDigits(s);
				// Replacing the text fires afterTextChanged again; the second pass finds the text
				// already shifted and stops there.
				if (!shifted.equals(s.toString())) {
					// Deleting down to "0.00" clears the field, so the empty field can show its
					// hint.
					if (shifted.equals(zeroValue)) {
						shifted = "";
					}
					s.replace(0, s.length(), shifted);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

	}

	public PaynetDecimalEditText(Context context) {
		this(context, null);
	}

	public PaynetDecimalEditText(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.editTextStyle);
	}

	String zeroValue = null;
	String zeroDigits = null;

	public void setNumDecimal(int numDecimal) {
		this.numDecimal = numDecimal;
		// With 2 decimals, zeroValue is "0.00" and zeroDigits is "000".
		zeroValue = String.format("0.%0" + numDecimal + "d", 0);
		zeroDigits = String.format("0%0" + numDecimal + "d", 0);
	}

	private String shiftDigits(Editable ed) {

		// The leading zeros make sure there are enough digits for a "0." before the fraction.
		// Typing "1" into an empty field gives "0001", then "0.01".
		String s = zeroDigits + ed.toString();

		StringBuffer buf = new StringBuffer();
		int len = s.length();
		// Drops every non-digit, including the old decimal point, so only the digit order counts.
		for (int i = 0; i < len; i++) {
			if (s.charAt(i) >= '0' && s.charAt(i) <= '9') {
				buf.append(s.charAt(i));
			}
		}
		s = buf.toString();

		buf = new StringBuffer();
		boolean started = false;
		len = s.length();
		for (int i = 0; i < len; i++) {
			// Leading zeros are skipped until either a non-zero digit or the last integer digit
			// before the point appears.
			if (i == len - (numDecimal + 1) || !started && (s.charAt(i) != '0')) {
				started = true;
			}

			if (s.charAt(i) != '0' || started) {
				buf.append(s.charAt(i));
				if (i == len - (numDecimal + 1)) {
					buf.append(".");
				}
			}
		}
		return buf.toString();

	}

}
