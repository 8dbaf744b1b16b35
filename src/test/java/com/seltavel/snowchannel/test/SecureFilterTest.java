/*
 * Tests the encrypting filter on loopback channel pairs: a client filter talks to a server filter
 * built from a test certificate and key, and the server side echoes one message back. The tests
 * check that the plaintext never shows in the client's traffic dump, that the handshake survives a
 * header split across reads, and that a wrong first handshake frame, or a filter derived from one
 * that has not shaken hands, is refused.
 */
package com.seltavel.snowchannel.test;

import static com.seltavel.snowchannel.TcpChannelTest.connectedPair;
import static com.seltavel.snowchannel.TcpChannelTest.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.seltavel.snowchannel.SnowChannel;
import com.seltavel.snowchannel.SnowMessage;
import com.seltavel.snowchannel.TcpChannelTest;
import com.seltavel.snowchannel.filter.FilterException;
import com.seltavel.snowchannel.filter.SecureFilter;
import com.seltavel.snowchannel.source.SocketSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;

/**
 * The server filters take the certificate and key of the first commit's SecureChannelTest.
 */
public class SecureFilterTest {

	private static SecureFilter serverFilter() throws Exception {
		SecureChannelTest keys = new SecureChannelTest();
		return new SecureFilter(keys.cert, keys.privateKey, keys.password);
	}

	/** Gives pair[1] a server filter, has it echo sent back to pair[0], then closes both. */
	private static void assertEchoed(SnowChannel[] pair, SnowMessage sent) throws Exception {
		// The server filter is added before the echo thread starts, so that thread's first read
		// already goes through it.
		pair[1].addFilter(serverFilter());
		TcpChannelTest.echo(pair[1], 1);
		pair[0].write(sent);
		assertEquals(sent.toString(), pair[0].read().toString());
		pair[0].close();
		pair[1].close();
	}

	@Test(timeout = 10000)
	public void encryptsTheTrafficAfterTheHandshake() throws Exception {
		SnowChannel[] pair = connectedPair();
		ByteArrayOutputStream dump = new ByteArrayOutputStream();
		pair[0].setDump(new PrintStream(dump, true));
		pair[0].addFilter(new SecureFilter());
		assertEchoed(pair, message(SnowMessage.Command.CONF_UPDATE, "a secret setting"));
		assertTrue(dump.toString().contains("[Write]:"));
		// The dump is compared against the hex form of the plaintext, which must be absent from
		// the bytes written.
		assertFalse(dump.toString().contains(TcpServerTest.byteArrayToHex("a secret setting".getBytes(StandardCharsets.UTF_8))));
	}

	@Test(timeout = 10000)
	public void handshakesWhenAFrameHeaderArrivesInTwoReads() throws Exception {
		SnowChannel[] pair = connectedPair();
		SecureFilter client = new SecureFilter();
		pair[0].addFilter(client);
		// The client's handshake frames go out with a pause after their first byte.
		client.setChannelSource(new SocketSource((SocketChannel) pair[0].getSourceChannel()) {
			@Override
			public int writeRaw(ByteBuffer src) throws IOException {
				int written = super.writeRaw(ByteBuffer.wrap(new byte[] { src.get() }));
				LockSupport.parkNanos(100_000_000L);
				return written + super.writeRaw(src);
			}
		});
		assertEchoed(pair, message(SnowMessage.Command.LIVE_CHECK, "split"));
	}

	@Test(timeout = 10000)
	public void refusesAWrongHandshakeFrameAndASubChannelBeforeTheHandshake() throws Exception {
		SnowChannel[] pair = connectedPair();
		// A bind request where the connection request belongs.
		((SocketChannel) pair[0].getSourceChannel()).write(ByteBuffer.wrap(new byte[] { (byte) 0xe2, 0, 0, 0, 0 }));
		pair[1].addFilter(serverFilter());
		// The server filter meets the wrong frame on its first read and fails with
		// FilterException.
		assertThrows(FilterException.class, pair[1]::read);
		pair[0].close();
		pair[1].close();

		// A filter that has not finished a handshake has no session to pass on, so deriving a
		// filter from it throws IllegalStateException.
		assertThrows(IllegalStateException.class, () -> new SecureFilter(new SecureFilter()));
	}
}
