package com.seltavel.snowchannel;

import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A client channel made with CreateChannel(host, port) and a server channel made on the accepted
 * socket, on a loopback port that the system picks.
 */
public class TcpChannelTest {
	private SnowChannel client;
	private SnowChannel server;

	@Before
	public void connect() throws Exception {
		try (ServerSocketChannel listener = ServerSocketChannel.open()) {
			listener.bind(new InetSocketAddress("127.0.0.1", 0));
			client = SnowChannelFactory.CreateChannel("127.0.0.1", listener.socket().getLocalPort());
			server = SnowChannelFactory.CreateChannel(listener.accept());
		}
	}

	@After
	public void close() throws Exception {
		client.close();
		server.close();
	}

	static SnowMessage message(SnowMessage.Command command, Object value) {
		SnowMessage message = new SnowMessage();
		message.setCommand(command);
		message.addValue(value);
		return message;
	}

	@Test(timeout = 10000)
	public void readsAMessageThatComesAfterAnIdleLongerThanTheTimeout() throws Exception {
		server.setReadWriteTimeout(1);
		Thread peer = new Thread(() -> {
			try {
				client.write(message(SnowMessage.Command.LIVE_CHECK, "first"));
				Thread.sleep(2000);
				client.write(message(SnowMessage.Command.LIVE_CHECK, "second"));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		peer.start();

		assertEquals("first", server.read().getValueAsString(0));
		assertEquals("second", server.read().getValueAsString(0));
		peer.join(5000);
	}
}
