package com.seltavel.snowchannel.filter;

import com.seltavel.snowchannel.SnowChannelException;
import com.seltavel.snowchannel.source.ChannelSource;

import java.io.IOException;

/**
 * SnowChannel에서 동작하는 필터 인터페이스
 * read, write 메서드를 대칭시키기 위해 read에서도 buffer를 받으면 좋았겠지만
 * SnowChannel 내부 로직이 복잡해지는 것을 막기 위해 read/write의 각각 독립적인 data buffer 사용
 * 
 */
public interface Filter {
	/**
	 * Set before read or write. SecureFilter uses this source directly for its handshake frames,
	 * outside the filter chain.
	 */
	public void setChannelSource(ChannelSource source);
	
	/**
	 * 네트워크 레이어로부터 raw byte[] 데이터를 가져와 전달.
	 * 필터 체인으로부터 다음 필터를 pick해 다시 read를 체인 순서대로 실행해야 한다.
	 * @param chain
	 * @return 
	 */
	public byte[] read(FilterChain chain) throws IOException, SnowChannelException;
	
	/**
	 * byte[] 데이터와 필터 체인을 이용해 다음 필터의 write를 실행하고
	 * stream에 데이터를 전달한 후 그 길이를 리턴한다.
	 * @param data
	 * @param chain
	 * @return 전달된 byte 길이
	 */
	public int write(byte[] data, FilterChain chain) throws IOException, SnowChannelException;
}
