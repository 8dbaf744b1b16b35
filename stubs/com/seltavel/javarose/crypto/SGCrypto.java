/*
 * Stand-in for the javarose crypto library (com.seltavel.javarose), which can't be had: only the
 * members that SnowChannel calls, with the work done by the JDK's own crypto.
 */
package com.seltavel.javarose.crypto;

public final class SGCrypto {

	private SGCrypto() {
	}

	/**
	 * Ignores the mode: the stand-in has one set of algorithms (X25519, SHA-256, AES-GCM), so the
	 * mode chooses none.
	 */
	public static void setOperationMode(int mode) {
	}
}
