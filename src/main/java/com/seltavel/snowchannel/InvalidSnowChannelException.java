/*
 * Checked exception for a channel frame whose header cannot be read or whose length is out of
 * range.
 */
package com.seltavel.snowchannel;

public class InvalidSnowChannelException extends SnowChannelException {

	private static final long serialVersionUID = -3272655123539424172L;

	public InvalidSnowChannelException(){}
	
	public InvalidSnowChannelException(String message) {
		super(message);
	}
}
