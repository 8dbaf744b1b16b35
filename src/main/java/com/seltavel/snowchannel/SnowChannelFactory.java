/*
 * Builds SnowChannel instances by constructing the channel, which sets up its buffer and filter
 * chain, and then attaching a socket or file source to its llChannel field. The source has to be
 * attached before the channel is returned, because its timeout, read, write, close and addFilter
 * calls all go through llChannel.
 */
package com.seltavel.snowchannel;

import com.seltavel.snowchannel.source.FileSource;
import com.seltavel.snowchannel.source.SocketSource;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

public final class SnowChannelFactory {

	public static SnowChannel CreateChannel(String hostName, int port)
			throws IOException {
		SocketChannel sc = SocketChannel.open();
		// If connect fails, the freshly opened socket is closed before the original error is
		// rethrown, so a failed connection leaves no open socket behind.
		try {
			sc.connect(new InetSocketAddress(hostName, port));
		} catch (IOException | RuntimeException e) {
			sc.close();
			throw e;
		}

		SnowChannel channel = new SnowChannel();
		channel.llChannel = new SocketSource(sc);

		return channel;
	}

	public static SnowChannel CreateChannel(SocketChannel llChannel)
			throws IOException {
		SnowChannel channel = new SnowChannel();
		channel.llChannel = new SocketSource(llChannel);

		return channel;
	}

	public static SnowChannel CreateFileChannel(File targetFile, String mode)
			throws IOException {
		SnowChannel channel = new SnowChannel();
		channel.llChannel = new FileSource(targetFile, mode);

		return channel;
	}
}
