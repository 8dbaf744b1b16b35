package com.seltavel.snowchannel.source;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 네트워크 자원 인터페이스.
 * 현재는 Filter 에서 SnowChannel의 read/write 시 필요에 따라 이용.
 */
public interface ChannelSource {
	public Object getSourceChannel();
		
	public void setTimeout(long sec);
	
	/**
	 * Moves the buffer's remaining bytes with no filtering and returns the count.
	 */
	public int readRaw(ByteBuffer dst) throws IOException;

	public int writeRaw(ByteBuffer src) throws IOException;
	
	public void close() throws IOException;
}
