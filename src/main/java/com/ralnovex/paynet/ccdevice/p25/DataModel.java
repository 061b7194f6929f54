package com.ralnovex.paynet.ccdevice.p25;

/**
 * The P25's print settings and the last card read.
 */
public class DataModel {
	/** 1 is the printer's normal font; see Transfer.generateEsc. */
	public static int fontSize = 1;

	/** A hex dump of the last card's track bytes. */
	public static String trackData = null;
}
