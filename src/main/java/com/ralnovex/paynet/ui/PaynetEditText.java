/*
 * Text field that turns off suggestions, can cap its length, and moves focus on when full. A full
 * field either sends Enter, when forceDoneIME is set, or moves to the next field. On focus, the
 * keyboard action becomes Next when a view exists to the right or below. autoTabNext tries the
 * explicit next-right id first, then the view to the right, then the view below.
 */
package com.ralnovex.paynet.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.ralnovex.paynet.R;

public class PaynetEditText extends EditText {

	/**
	 * 0 means no length cap and no auto-advance.
	 */
	int maxChars = 0;
	boolean forceDoneIME = false;

	public PaynetEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.PaynetEditText);
		forceDoneIME = arr.getBoolean(R.styleable.PaynetEditText_forceDoneIME, false);
		maxChars = arr.getInteger(R.styleable.PaynetEditText_maxChars, 0);
		arr.recycle();
		int inputFlags = getInputType();
		// ORs the flag in so the input type set in XML is kept.
		inputFlags |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
		setInputType(inputFlags);
		if (maxChars > 0) {
			InputFilter[] FilterArray = new InputFilter[1];
			FilterArray[0] = new InputFilter.LengthFilter(maxChars);
			// setFilters replaces any existing filters with the length filter alone.
			setFilters(FilterArray);
		}

		setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Handles Next with its own focus walk; returning false for other actions leaves
				// them to the default handling.
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					return autoTabNext(PaynetEditText.this);
				} else {
					return false;
				}
			}
		});
		if (forceDoneIME) {
			setImeOptions(EditorInfo.IME_ACTION_DONE);
		}
	}

	public PaynetEditText(Context context) {
		this(context, null);
	}

	public PaynetEditText(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.editTextStyle);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {

		if (focused) {
			// With forceDoneIME, the Done action set in the constructor is left as it is.
			if (!forceDoneIME) {
				boolean actionNext = false;
				if (focusSearch(FOCUS_RIGHT) != null) {
					actionNext = true;
				}
				if (focusSearch(FOCUS_DOWN) != null) {
					actionNext = true;
				}

				if (actionNext) {
					// If nothing is reachable, the current IME options are left unchanged.
					setImeOptions(EditorInfo.IME_ACTION_NEXT);
				}
			}
		}
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);

		// The hasFocus check stops text set on an unfocused field from moving focus.
		if (hasFocus() && maxChars > 0) {
			if (getText().length() >= maxChars) {
				if (forceDoneIME) {
					// Sends an Enter key-up to this view, so its editor action handling runs as if
					// Done were pressed.
					KeyEvent enterKey = new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER, 0, 0);	
					enterKey.dispatch(this);
				}
				else {
					autoTabNext(PaynetEditText.this);
				}
			}
		}
	}

	private boolean autoTabNextHelper(View v) {
		// Views not focusable in touch mode are passed over by walking on from them to their own
		// next view.
		if (v.isFocusableInTouchMode()) {
			return v.requestFocus(FOCUS_RIGHT);
		} else {
			return autoTabNext(v);
		}
	}

	protected boolean autoTabNext(View v) {
		boolean moved = false;
		View viewById = null;

		// First check if we have a custom "next field" id
		int id = v.getNextFocusRightId();
		// Only positive ids count; View.NO_ID is -1.
		if (id > 0) {
			// Assumes the context is an Activity; otherwise it throws ClassCastException.
			viewById = ((Activity) v.getContext()).findViewById(id);
		}

		if (viewById != null) {
			moved = autoTabNextHelper(viewById);
		} else {
			// Check if we have any views to the right
			View rightView = v.focusSearch(FOCUS_RIGHT);
			if (rightView != null) {
				moved = autoTabNextHelper(rightView);
			} else {
				// If we don't have views to the right, check below
				View downView = v.focusSearch(FOCUS_DOWN);
				if (downView != null) {
					moved = autoTabNextHelper(downView);
				}
			}
		}

		return moved;
	}
}
