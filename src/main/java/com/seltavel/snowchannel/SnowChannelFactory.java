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
		SnowChannel fc = null;
		SocketChannel sc;

		sc = SocketChannel.open();
		try {
			sc.connect(new InetSocketAddress(hostName, port));
		} catch (IOException | RuntimeException e) {
			sc.close();
			throw e;
		}

		fc = new SnowChannel();
		fc.llChannel = new SocketSource(sc);

		return fc;
	}

	public static SnowChannel CreateChannel(SocketChannel llChannel)
			throws IOException {
		SnowChannel fc = null;

		fc = new SnowChannel();
		fc.llChannel = new SocketSource(llChannel);

		return fc;
	}

	public static SnowChannel CreateFileChannel(File targetFile, String mode)
			throws IOException {
		SnowChannel fc = null;

		fc = new SnowChannel();
		fc.llChannel = new FileSource(targetFile, mode);

		return fc;
	}
}
