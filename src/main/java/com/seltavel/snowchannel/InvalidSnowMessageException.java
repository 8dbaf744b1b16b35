/*
 * Unchecked exception for message bytes that cannot be decoded, such as an unknown tag, a wrong
 * magic code or a negative binary length.
 */
package com.seltavel.snowchannel;

public class InvalidSnowMessageException extends RuntimeException {

	private static final long serialVersionUID = 8932291419832592028L;

	public InvalidSnowMessageException(){}
	
	public InvalidSnowMessageException(String message) {
		super(message);
	}

	public InvalidSnowMessageException(Throwable e) {
		super(e);
	}

	public InvalidSnowMessageException(String message, Throwable cause) {
		super(message, cause);
	}

}
