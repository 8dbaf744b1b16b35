/*
 * Tests the socket-backed channel over loopback and supplies helpers that other tests reuse:
 * connectedPair builds a client and an accepted server channel, echo runs a background thread that
 * returns each message it reads, and message builds a one-value message. The tests send frames
 * larger than the buffers at either end, split a length header across two TCP writes, and leave
 * the link idle past the read timeout, checking each time that the whole message arrives.
 */
package com.seltavel.snowchannel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Random;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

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

	/** Returns a connected client and server channel. */
	public static SnowChannel[] connectedPair() throws Exception {
		// Binding to port 0 lets the system pick a free port; the client connects before accept is
		// called and waits in the listener's backlog, and closing the listener on return leaves
		// the accepted connection open.
		try (ServerSocketChannel listener = ServerSocketChannel.open()) {
			listener.bind(new InetSocketAddress("127.0.0.1", 0));
			SnowChannel client = SnowChannelFactory.CreateChannel("127.0.0.1", listener.socket().getLocalPort());
			return new SnowChannel[] { client, SnowChannelFactory.CreateChannel(listener.accept()) };
		}
	}

	/** Starts a daemon thread on the server channel that writes back each of count messages. */
	public static void echo(SnowChannel server, int count) {
		// Errors, such as the peer closing mid-loop, are printed and not thrown, and the daemon
		// flag keeps a stuck echo thread from holding the JVM open after the tests.
		Thread thread = new Thread(() -> {
			try {
				for (int i = 0; i < count; i++) {
					server.write(server.read());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	@Before
	public void connect() throws Exception {
		SnowChannel[] pair = connectedPair();
		client = pair[0];
		server = pair[1];
	}

	@After
	public void close() throws Exception {
		client.close();
		server.close();
	}

	public static SnowMessage message(SnowMessage.Command command, Object value) {
		SnowMessage message = new SnowMessage();
		message.setCommand(command);
		message.addValue(value);
		return message;
	}

	@Test(timeout = 10000)
	public void exchangesSmallMessagesAndOnesLargerThanTheBuffer() throws Exception {
		ByteArrayOutputStream dump = new ByteArrayOutputStream();
		// Autoflush makes each dumped line visible at once to the contains checks at the end.
		client.setDump(new PrintStream(dump, true));
		echo(server, 2);

		SnowMessage small = message(SnowMessage.Command.LOGIN, "hello");
		small.addValue(5);
		client.write(small);
		assertEquals(small.toString(), client.read().toString());

		// 100 KiB of seeded random bytes, so the echoed value can be compared byte for byte and
		// the same data is used on every run.
		byte[] large = new byte[100 * 1024];
		new Random(1).nextBytes(large);
		client.write(message(SnowMessage.Command.MODULE_UPDATE, large));
		assertArrayEquals(large, client.read().getValueAsByteArray(0));
		assertTrue(dump.toString().contains("[Write]:"));
		assertTrue(dump.toString().contains("[ Read]:"));
	}

	@Test(timeout = 10000)
	public void sendsAWholeFrameThroughASendBufferSmallerThanIt() throws Exception {
		((SocketChannel) client.getSourceChannel()).setOption(StandardSocketOptions.SO_SNDBUF, 8192);
		byte[] value = new byte[60 * 1024];
		new Random(2).nextBytes(value);
		FutureTask<SnowMessage> read = new FutureTask<>(server::read);
		new Thread(read).start();
		client.write(message(SnowMessage.Command.LOG_FILE, value));
		assertArrayEquals(value, read.get(5, TimeUnit.SECONDS).getValueAsByteArray(0));
	}

	@Test(timeout = 10000)
	public void readsAFrameWhoseLengthHeaderArrivesInTwoReads() throws Exception {
		byte[] body = message(SnowMessage.Command.LIVE_CHECK, "split").toByteArray();
		// Builds the frame by hand as a four-byte length followed by the body, sends two header
		// bytes, pauses, then sends the rest, so the reader must gather the header across reads.
		ByteBuffer frame = ByteBuffer.allocate(4 + body.length).putInt(body.length).put(body);
		FutureTask<SnowMessage> read = new FutureTask<>(server::read);
		new Thread(read).start();
		SocketChannel peer = (SocketChannel) client.getSourceChannel();
		peer.write(ByteBuffer.wrap(frame.array(), 0, 2));
		Thread.sleep(100);
		peer.write(ByteBuffer.wrap(frame.array(), 2, frame.capacity() - 2));
		assertEquals("split", read.get().getValueAsString(0));
	}

	@Test(timeout = 10000)
	public void readsAMessageThatComesAfterAnIdleLongerThanTheTimeout() throws Exception {
		// The timeout is set to 1, which the two-second pause below outlasts, so the second read
		// must keep waiting through the idle gap rather than fail.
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
