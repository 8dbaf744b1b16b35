/*
 * Wraps a cause as a checked channel error; inside this package it shadows
 * java.lang.SecurityException.
 */
package com.seltavel.snowchannel;

public class SecurityException extends SnowChannelException {

	private static final long serialVersionUID = 6220782349415686040L;

	public SecurityException(Throwable e) {
		super(e);
	}
}
