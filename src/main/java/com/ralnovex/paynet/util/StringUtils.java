/*
 * Static string helpers: an emptiness check, a null-tolerant equality test, literal replacement
 * and UTF-8 URL encoding.
 */
package com.ralnovex.paynet.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class StringUtils {
	/** Null or "". */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/** Two nulls are equal; null and a string are not. */
	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/** Replaces every occurrence of find, taken literally. */
	public static String replace(String s, String find, String with) {
		return s.replace(find, with);
	}

	public static String urlEncode(String s) throws UnsupportedEncodingException {
		// URLEncoder applies form encoding, so a space becomes "+" rather than "%20".
		return URLEncoder.encode(s, "UTF-8");
	}
}
