/*
 * Base checked exception for channel failures; InvalidSnowChannelException and SecurityException
 * extend it, so one catch clause covers both.
 */
package com.seltavel.snowchannel;

public class SnowChannelException extends Exception {

	private static final long serialVersionUID = -9085029239516620474L;

	public SnowChannelException(){}
	
	public SnowChannelException(String message) {
		super(message);
	}

	public SnowChannelException(Throwable cause) {
		super(cause);
	}

	public SnowChannelException(String message, Throwable cause) {
		super(message, cause);
	}
}
