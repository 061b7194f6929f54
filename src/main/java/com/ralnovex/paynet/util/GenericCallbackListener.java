/*
 * A single no-argument, no-result callback for code that only needs to be told that something
 * happened.
 */
package com.ralnovex.paynet.util;

public interface GenericCallbackListener {

	public void callback();
	
}
