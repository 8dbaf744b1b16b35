/*
 * Signals a filter failure, such as a malformed handshake frame, optionally carrying the
 * underlying exception as its cause.
 */
package com.seltavel.snowchannel.filter;

import com.seltavel.snowchannel.SnowChannelException;

public class FilterException extends SnowChannelException {
	private static final long serialVersionUID = 3548230235199479237L;

	public FilterException(String message, Exception e) {
		super(message, e);
	}
	
	public FilterException(String message) {
		super(message);
	}
}
