/*
 * Adapts a RandomAccessFile's FileChannel to ChannelSource, so raw reads and writes go straight to
 * the file at the channel's current position; the constructor's mode string decides whether
 * writing is allowed.
 */
package com.seltavel.snowchannel.source;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * 읽기, 쓰기 모드 모두 지원.
 */
public final class FileSource implements ChannelSource {
	RandomAccessFile raf;
	FileChannel channel;

	public FileSource(File file, String mode) throws IOException {
		raf = new RandomAccessFile(file, mode);
		channel = raf.getChannel();
	}

	@Override
	public Object getSourceChannel() {
		return channel;
	}

	@Override
	public void close() throws IOException {
		channel.close();
		raf.close();
	}
	
	@Override
	public int readRaw(ByteBuffer dst) throws IOException {
		return channel.read(dst);
	}

	@Override
	public int writeRaw(ByteBuffer src) throws IOException {
		return channel.write(src);
	}

	/**
	 * A file has no readiness wait, so the timeout is ignored.
	 */
	@Override
	public void setTimeout(long sec) {
		return;
	}
}
