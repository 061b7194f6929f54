/*
 * Checked exception for reader and printer failures: timeouts, a lost connection and unreadable
 * swipes.
 */
package com.ralnovex.paynet;

/**
 * A failure of a card reader or printer; the message is shown to the user.
 */
public class CCDeviceException extends Exception {
	private static final long serialVersionUID = 1L;

	public CCDeviceException() {
		super();
	}

	public CCDeviceException(String message) {
		super(message);
	}
}
