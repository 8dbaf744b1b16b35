/*
 * Stand-in for the javarose crypto library (com.seltavel.javarose), which can't be had: only the
 * members that SnowChannel calls, with the work done by the JDK's own crypto.
 */
package com.seltavel.javarose.util;

import java.util.HexFormat;

public final class SGLogWriter {

	private SGLogWriter() {
	}

	/** Prints the bytes as one line of hex on standard output. */
	public static void printHex(byte[] data) {
		System.out.println(HexFormat.of().formatHex(data));
	}
}
