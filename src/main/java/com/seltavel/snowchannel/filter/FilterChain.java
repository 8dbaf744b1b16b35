package com.seltavel.snowchannel.filter;

import com.seltavel.snowchannel.SnowChannelException;

import java.io.IOException;

/**
 * 필터 순차 실행을 위한 필터 체인 인터페이스
 *
 */
public interface FilterChain {
	/**
	 * filterchain에 포함된 필터의 순서대로 read 인터페이스를 실행
	 * @return byte[]
	 */
	public byte[] read() throws IOException, SnowChannelException;
	
	/**
	 * filterchain에 포함된 필터의 순서대로 write 인터페이스를 실행.
	 * @param data 네트워크에 보낼 데이터
	 * @return stream에 쓰여진 길이 (bytes)
	 */
	//TODO: 실제 데이터 길이와 필터 체인에 의해 실제 stream에 쓰여진 데이터 길이는 서로 다를 수 있다. 이거 해결 고려
	public int write(byte[] data) throws IOException, SnowChannelException;
}
