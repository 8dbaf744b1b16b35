/*
 * Stand-in for the javarose crypto library (com.seltavel.javarose), which can't be had: only the
 * members that SnowChannel calls, with the work done by the JDK's own crypto.
 */
package com.seltavel.javarose;

public class SGException extends Exception {

	private static final long serialVersionUID = 4417935029476514706L;

	public SGException(String message) {
		super(message);
	}

	public SGException(String message, Throwable cause) {
		super(message, cause);
	}
}
