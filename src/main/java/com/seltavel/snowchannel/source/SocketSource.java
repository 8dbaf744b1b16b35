/*
 * Puts a SocketChannel into non-blocking mode and, before each raw read or write, waits on a
 * selector registered for that one operation, so callers get calls that wait until the socket is
 * ready. The timeout, in seconds, bounds each single wait, not the whole operation. Closing
 * releases both selectors along with the socket.
 */
package com.seltavel.snowchannel.source;

import java.io.IOException;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Set;

/**
 * 네트워크 자원 인터페이스. Non-block 소켓 지원하기 위해 Selector등 추가.
 */
public class SocketSource implements ChannelSource {
	private SocketChannel socketChannel = null;

	private Selector selectorForRead = null;
	private Selector selectorForWrite = null;
	
	private long timeoutForReadWrite;

	public SocketSource(SocketChannel socketChannel)
			throws IOException {
		this.socketChannel = socketChannel;
		this.socketChannel.configureBlocking(false);
		timeoutForReadWrite = 30; // 기본 30

		// Two selectors keep read and write readiness apart, so a wait for one interest never
		// returns because of the other.
		selectorForRead = Selector.open();
		selectorForWrite = Selector.open();
		socketChannel.register(selectorForRead, SelectionKey.OP_READ);
		socketChannel.register(selectorForWrite, SelectionKey.OP_WRITE);
	}

	@Override
	public Object getSourceChannel() {
		return socketChannel;
	}

	@Override
	public void setTimeout(long sec) {
		timeoutForReadWrite = sec;
	}

	@Override
	public void close() throws IOException {
		selectorForRead.close();
		selectorForWrite.close();
		socketChannel.socket().close();
		socketChannel.close();
	}

	
	/**
	 * 읽기 쓰기 가능한 select 함수. Timeout (초)를 적용
	 * 
	 * @param isForRead
	 *            읽기를 대상으로 선택할 것인지 쓰기를 대상으로 선택할 것인지
	 * @return selected count
	 * @throws IOException
	 */
	private int select(boolean isForRead) throws IOException 	{
		Selector selector = (isForRead)? selectorForRead : selectorForWrite;

		int selected = 0;
		boolean ready = false;
		while (!ready) {
			selector.selectedKeys().clear();
			// Seconds are converted to milliseconds, so 30 becomes 30000; a wait that times out
			// leaves no selected keys, and the loop waits again.
			selected = selector.select(timeoutForReadWrite * 1000);

			Set<SelectionKey> keySet = selector.selectedKeys();
			for (SelectionKey key : keySet) {
				// Only the key matching the requested direction ends the wait; the selected count
				// is returned to the caller but not used by readRaw or writeRaw.
				ready = isForRead & key.isReadable();
				if (ready) return selected;
				ready = !isForRead & key.isWritable();
				if (ready) return selected;
			}
		}

		return selected;
	}

	@Override
	public int writeRaw(ByteBuffer src) throws IOException {
		select(false);
		return socketChannel.write(src);
	}
	
	@Override
	public int readRaw(ByteBuffer dst) throws IOException 	{
		select(true);
		// An end-of-stream result of -1 closes the channel and becomes a SocketException, so
		// callers only ever see counts of zero or more.
		int readed = socketChannel.read(dst);
		if (readed < 0) {
			socketChannel.close();
			throw new SocketException("socket is closed");
		}
		
		return readed;
	}
}
