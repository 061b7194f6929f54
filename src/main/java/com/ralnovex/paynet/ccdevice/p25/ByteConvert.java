/*
 * Formats byte buffers for logging: a label, an optional [length]: and space-separated two-digit
 * lowercase hex. A null buffer gives the label with length 0 and no bytes.
 */
package com.ralnovex.paynet.ccdevice.p25;

/**
 * Labelled hex dumps of byte buffers, for the log.
 */
public class ByteConvert {
	public static String buf2String(String label, byte[] buf) {
		return buf2String(label, buf, 0, buf == null ? 0 : buf.length, true);
	}

	public static String buf2String(String label, byte[] buf, boolean withLength) {
		return buf2String(label, buf, 0, buf == null ? 0 : buf.length, withLength);
	}

	/** For example "data" and 41 c0 give "data[2]: 41 c0". */
	public static String buf2String(String label, byte[] buf, int offset, int len, boolean withLength) {
		StringBuilder sb = new StringBuilder(label);
		if (withLength) {
			sb.append('[').append(len).append("]:");
		}
		// offset + len must stay inside buf.
		for (int i = offset; buf != null && i < offset + len; i++) {
			// Masking with 0xff keeps signed bytes positive, so -64 prints as c0.
			sb.append(String.format(" %02x", buf[i] & 0xff));
		}
		return sb.toString();
	}
}
