/*
 * Runs the sample server and client programs end to end, with standard output and input
 * redirected. The server is started once on a free loopback port and detected by its printed
 * waiting line. One test runs the sample client against it and looks for its success line. The
 * other plays a service that registers over a secure channel, checks the reply, then accepts the
 * connection the server makes back and reads the command chosen by a piped keypress.
 */
package com.seltavel.snowchannel.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seltavel.snowchannel.SnowChannel;
import com.seltavel.snowchannel.SnowChannelFactory;
import com.seltavel.snowchannel.SnowMessage;
import com.seltavel.snowchannel.filter.SecureFilter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.ServerSocketChannel;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * TcpServerTest runs on a free port in a daemon thread for the whole class.
 */
public class ProgramsTest {
	private static int port;

	@BeforeClass
	public static void startServer() throws Exception {
		// Opens and closes a socket on port 0 only to learn a free port number for the server to
		// use.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		String printed = printedWhile(output -> {
			Thread server = new Thread(() -> new TcpServerTest().StartServer(port));
			server.setDaemon(true);
			server.start();
			// Polls the captured output up to 100 times, 100 ms apart, about ten seconds, until
			// the server prints its waiting line; System.out must stay redirected until then.
			for (int i = 0; i < 100 && !output.toString().contains("waiting... port:"); i++) {
				Thread.sleep(100);
			}
		});
		assertTrue(printed, printed.contains("waiting... port:" + port));
	}

	interface Action {
		void run(ByteArrayOutputStream output) throws Exception;
	}

	/** Runs the action with standard output caught, and returns what was printed. */
	static String printedWhile(Action action) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush sends each println to the buffer at once, and the finally puts back the real
		// stream even if the action throws.
		System.setOut(new PrintStream(printed, true));
		try {
			action.run(printed);
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	@Test(timeout = 20000)
	public void clientGetsAnAnswerFromTheServer() throws Exception {
		String printed = printedWhile(output -> new TcpClientTest().TcpClient("127.0.0.1", port, 5));
		assertTrue(printed.contains("Tcp ok!!"));
	}

	@Test(timeout = 20000)
	public void commanderConnectsBackAndSendsTheTypedCommand() throws Exception {
		InputStream in = System.in;
		PipedOutputStream typed = new PipedOutputStream();
		System.setIn(new PipedInputStream(typed));
		// The '1' is already waiting in the pipe before anything reads standard input, so the
		// command prompt gets it without blocking.
		typed.write('1');
		try (ServerSocketChannel service = ServerSocketChannel.open()) {
			service.bind(new InetSocketAddress("127.0.0.1", 0));
			SnowChannel channel = SnowChannelFactory.CreateChannel("127.0.0.1", port);
			SecureFilter filter = new SecureFilter();
			channel.addFilter(filter);
			SnowMessage notification = new SnowMessage();
			notification.setCommand(SnowMessage.Command.INITIALIZATION_NOTIFICATION);
			notification.addValue("service");
			notification.addValue(0);
			notification.addValue(service.socket().getLocalPort());
			channel.write(notification);
			SnowMessage reply = channel.read();
			assertEquals(SnowMessage.Command.INITIALIZATION_NOTIFICATION, reply.getCommand());
			assertEquals("TEST", reply.getValueAsString(0));

			// The command connection's filter is made from the registered channel's filter, so it
			// takes the session negotiated there.
			SnowChannel commands = SnowChannelFactory.CreateChannel(service.accept());
			commands.addFilter(new SecureFilter(filter));
			SnowMessage command = commands.read();
			assertEquals(SnowMessage.Command.SERVICE_STATUS, command.getCommand());
			assertEquals("FullScan", command.getValueAsString(0));
			// Closing ends the Commander's wait for a reply, so it reads no more input.
			commands.close();
			channel.close();
		} finally {
			System.setIn(in);
		}
	}
}
