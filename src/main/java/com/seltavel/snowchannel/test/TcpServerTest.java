/*
 * Runs a TCP server that wraps each accepted socket in a SnowChannel with a SecureFilter and
 * serves it on a pool thread. Each worker answers every request in a read-then-write loop. When a
 * peer sends INITIALIZATION_NOTIFICATION, the worker starts a Commander thread that connects back
 * to that peer and sends status, start or stop requests typed on standard input. The constructor
 * must run before StartServer, because it loads the certificate, key and password and sets the
 * SGCrypto mode that each filter relies on.
 */
package com.seltavel.snowchannel.test;

import biz.source_code.base64Coder.Base64Coder;
import com.seltavel.javarose.crypto.SGCrypto;
import com.seltavel.snowchannel.SnowChannel;
import com.seltavel.snowchannel.SnowChannelFactory;
import com.seltavel.snowchannel.SnowMessage;
import com.seltavel.snowchannel.filter.Filter;
import com.seltavel.snowchannel.filter.SecureFilter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TcpServerTest {

	/**
	 * Created in StartServer as a pool of ten threads, so at most ten connections are served at
	 * once and later accepted sockets wait in the pool's queue.
	 */
	private ExecutorService executor;
	private ServerSocketChannel serverSocket = null;
	/**
	 * Holds only the latest accepted connection; each one is handed to its own worker immediately.
	 */
	private SocketChannel clientSocket;
	DataOutputStream dos = null;
	DataInputStream dis = null;

	private byte[] cert;
	private byte[] privateKey;
	private String password;

	/**
	 * Decodes the embedded certificate and private key once, so every SecureFilter made in
	 * StartServer reuses these same bytes, and sets the SGCrypto operation mode before any filter
	 * exists.
	 */
	public TcpServerTest() {
		String encoded = "MIIFqTCCBJGgAwIBAgIDPYYEMA0GCSqGSIb3DQEBCwUAMFcxCzAJBgNVBAYTAmtyMRAwDgYDVQQKDAd5ZXNzaWduMRUwEwYDVQQLDAxBY2NyZWRpdGVkQ0ExHzAdBgNVBAMMFnllc3NpZ25DQS1UZXN0IENsYXNzIDEwHhcNMTIwNzA2MTUwMDAwWhcNMTIwODA3MTQ1OTU5WjBrMQswCQYDVQQGEwJrcjEQMA4GA1UECgwHeWVzc2lnbjEUMBIGA1UECwwLcGVyc29uYWw0SUIxEjAQBgNVBAsMCVNPRlRGT1JVTTEgMB4GA1UEAwwXcG9sODA4OCgpMDA5MDA0NnBvbDgwODgwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQCbxwLxJ+z0pMTSVTL4G5Ul/eO8KNvYGq56HviNV7wJw5AWCZO0o4WRakqg+Zvq/YDdHTO92jLbNdBU2bY07TkNRLGDJI4X0h2vU0urZBarxJALH6DmiQY+CUCsTnp46vx3p6PNJa7TL8Ix0oRFyvr2brIdE7KnoqaEMjLgjVwH/+Ag7N4PyRYhuOs2BOL1Wi51Toxj9nSOMue8A4JPSyc1s7ZgQcXc8V8YYCY8c9dY2DJ9SrYi9aO5talE/wDYdchKbxeH0uRxRjmJEhd4Gj3dKm2L29l5CwUqtFJY1xleBqrgeTvphszzB41p8JfKyp/IVjTnyUNVGqkM+apslImJAgMBAAGjggJoMIICZDCBkwYDVR0jBIGLMIGIgBQgYu3VCBBffdKUCcoet1FUJkasIaFtpGswaTELMAkGA1UEBhMCS1IxDTALBgNVBAoMBEtJU0ExLjAsBgNVBAsMJUtvcmVhIENlcnRpZmljYXRpb24gQXV0aG9yaXR5IENlbnRyYWwxGzAZBgNVBAMMEktpc2EgVGVzdCBSb290Q0EgNYIBBjAdBgNVHQ4EFgQUyPAMGEgcwA7KFivCIL+TZfypjkkwDgYDVR0PAQH/BAQDAgbAMH4GA1UdIAEB/wR0MHIwcAYJKoMajJpFAQEEMGMwMAYIKwYBBQUHAgIwJB4ix3QAIMd4yZ3BHLKUACDC3NXYxqkAIMd4yZ3BHMeFssiy5DAvBggrBgEFBQcCARYjaHR0cDovL3Nub29weS55ZXNzaWduLm9yLmtyL2Nwcy5odG0wZgYDVR0RBF8wXaBbBgkqgxqMmkQKAQGgTjBMDAdwb2w4MDg4MEEwPwYKKoMajJpECgEBATAxMAsGCWCGSAFlAwQCAaAiBCDhxof2pn7ac3CyufA/0QYTF/Z+r9Ntbc8pPVmiPpzulDB3BgNVHR8EcDBuMGygaqBohmZsZGFwOi8vc25vb3B5Lnllc3NpZ24ub3Iua3I6NjAyMC9vdT1kcDEzcDYzMzAsb3U9QWNjcmVkaXRlZENBLG89eWVzc2lnbixjPWtyP2NlcnRpZmljYXRlUmV2b2NhdGlvbkxpc3QwPAYIKwYBBQUHAQEEMDAuMCwGCCsGAQUFBzABhiBodHRwOi8vc25vb3B5Lnllc3NpZ24ub3Iua3I6NDYxMjANBgkqhkiG9w0BAQsFAAOCAQEAXOi2qiMz+qaL99iM9qlrADAQNB8ZMRLwwV07yl5lPbNzIiTRU9qMBPfdpTLe9MPmlhMjpIAJDmtyj/CzF++gViVEF4FOb64kLzCGxYytYkRuiUC0L0kWTL/OHMdnrsW6aQa2chcTkAFB5hI8EVI4OjVvFg1C/yf3lagwaqAklr7aSU58/oc466EXcmrzdwIEl2XPz1tDHVYlgf9H16TavpiazunZoiGvSyEHzYLrA+anA55MTZWnCwyARQvIk+TdnE3vIAKlHGXoyo/H+9TYyBQ/vg2N4DtNVuK3R3HO18SXobvCrouVaD5ckpvpc0YAQx1K0kMOlSaYlrQEMxf+/w==";
		cert = Base64Coder.decode(encoded);
		encoded = "MIIFEDAaBggqgxqMmkQBDzAOBAgP8Rj7EZwhGgICCAAEggTwJjIADTVIPY9KIay+Yb8opvIA/CbMeBl8mrbEfTAsE2//p2xX1qtzGbeCzRBVctHaEHz7zvzRsiwXf9Q4BDXnDRB0cT10IbTaJfxuk5HsSNG2jjAQZPkTH42bD7dCVaJ/IDdvfhcTRwlN4IGAyKwU356kersRhisA9Wel4ei5RM+4MoKu7CtoLpDUPjLLMBfUgxKD7dmPTw90a5TUlKbhueBrYXab5b+EJYRVIcwuPdtCMp6yGmVT92qyfzKi5Qy4p8vmeKuiL5RXLY5Y3VbFgYNaEUGwkH7jxftZosYtXyn/bNHfxnseE0Q+uCye6kzuWBRqNgVo+/rK1+te1Z5e8DAz9xkxR4eQPBuRLjFXcS34q4maOU+TxZA8DM48hnNK85d7mQOSTVjzUy8TaNB+FvBO3Z0UxBmiS+HlYAvCXxIo0b3M7xGA9rVexEPbL05uDAKg1L7jmnnLNJC7Is8WB70FCSLRWBPkWFvNYQtJpBX48GHQPXY5Ehty5+YTHSvaMBE4RjuIa4qjtCsT5jS3wDGFUFeBBkiysvaf/yFW7IHZKCtw7I2loNTxUaVGaWM9Iajx33bwQzVg4xYAWQKcNfHEsO6Zp73bS9/VkU8gokG9gB407w/ekAKVgKlGDe5t2a7vjnE1ZRqz+olADDxhQQ4gjTAmuHkFEJilk4kTXzk1zvhGGasQCHpITmn4Xwo2bRhRwVY3lL7RZBhI/6yqP7qyZPk5ba525OA4RiqXnYljbIhTUM0/yBBizfJ12KCELTpqofgKzQltZMsbKE8L1AvrHjYtTXATGBk65nzlYU9n+VlibAHhluJZ3wUDsLR2PwowmXRkErKfgw0maWjKoxTfrfz+0kKoW6ZR2ryFy3nfqJi6Ca09YxhQw1nOWDvtQszA4gEjvPlijPprJg4dildJiDvnaAMXGwLV1GuuyXKfEM++o8w23lSiQDOdMAiTKV6IMNkHBavcIT7D/KN1XlFmwU56gzfKVTKhBUkLiShnZWdksEaTcj1kjhi/r+Iqt6XIN60PL+2dhBoPg1f3GaNoJnqHA7KuZLm2Y3RV9PhR8AIEPmM4AZZRBW9pc3d5vAiadFt/mlmBboZ5JZOxET7MLmgd4uco2NwmwnwXcd5J7Ym0lv0YCUebAeMn3NvAfzM+aI+EmS1yp4eGQL1wHbfoZyeCnK2y5SG7yHnDKDPKirc3oJ2s8ML5KXV2R/AaRGJmOxPkkQBMkos7IYDY+4f54mePehmRFkX8VyryEsoiXP66f3dCwbTKgxgHE0rBvFmudHBdwF7vWSpi1TxJ1YliaWT4DX45e5HeINYhBlAbjkL+XJSjpLx0kN8DVkMWNkUSrWvnKigCIkmd5XBQi7ViTVJn8Da+DML/jYLsxhfuJgRz7lkwC5T9saHiGSwRnFMsczzG/pzMQt+KL0mA+gZdd+RvWL90gPCopLVSmb4UhppeYOEf1yJIKrem7IPU7amU2uTMVfIH/irS5ROAXVYoRykrrQIlY9UoFaVVWe+7YNAFxd0c4ccqBQCD0nNlt9DO1Pvr2376IPqGwYwyp2Rbwd1rPJjbFnVt9oBsORDtiq1wZKe3/EiPnqUNytSm12ezxT0nCTbVgqponhCSY5Ptm3NjfwDcTtezWrppz8W+JMFV5sTeptbf+Jo+DksTmg1bElq7hGkPXX+LWY8DRw==";
		privateKey = Base64Coder.decode(encoded);
		password = "KEY_PASSWORD_PLACEHOLDER";
		SGCrypto.setOperationMode(1120);
	}

	/**
	 * Client side of a connection: it sends one request per recognised keystroke and blocks for
	 * one reply before reading the next key.
	 */
	public class Commander implements Runnable {
		SnowChannel channel;
		String ip;
		int port;
		Filter filter;

		public Commander(String ip, int port, Filter filter) {
			this.ip = ip;
			this.port = port;
			this.filter = filter;
		}

		/**
		 * Reads standard input one byte at a time. Only '1', '2' and '3' produce a request; any
		 * other byte, such as the newline after "2", hits default and is skipped without sending.
		 * End of input (-1) leaves the loop and closes the channel.
		 */
		public void run() {
			System.out.println("Commander start");
			SnowMessage message = new SnowMessage();
			try {
				channel = SnowChannelFactory.CreateChannel(ip, port);
				channel.addFilter(filter);

				while (true) {
					message.clear();
					int key = System.in.read();
					if (key == -1)
						break;
					char cmd = (char) key;
					switch (cmd) {
					case '1':
						message.setCommand(SnowMessage.Command.SERVICE_STATUS);
						message.addValue("FullScan");
						break;
					case '2':
						message.setCommand(SnowMessage.Command.SERVICE_START);
						message.addValue("FullScan");
						break;
					case '3':
						message.setCommand(SnowMessage.Command.SERVICE_STOP);
						message.addValue("FullScan");
						break;
					default:
						continue;
					}
					channel.write(message);
					// The reply replaces message, which is then cleared and reused at the top of
					// the next iteration.
					message = channel.read();

					System.out.println("got message:" + message.toString());

				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					// The channel stays null if CreateChannel threw, so close is only attempted on
					// a created channel.
					if (channel != null)
						channel.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			System.out.println("Commander end");
		}
	};

	public class ServerWorkerThread implements Runnable {
		SocketChannel soc;
		SnowChannel snowChannel = null;
		BufferedWriter bw = null;
		BufferedReader br = null;
		int errorCode = 0;
		Filter filter;

		/**
		 * Builds the channel and attaches the filter on the accepting thread. If this throws, the
		 * exception ends StartServer's accept loop, because that loop's catch is outside it.
		 */
		public ServerWorkerThread(SocketChannel soc, Filter filter) throws IOException,
				com.seltavel.snowchannel.SecurityException {
			this.soc = soc;
			this.snowChannel = SnowChannelFactory.CreateChannel(soc);
			this.snowChannel.addFilter(filter);
			this.filter = filter;
		}

		public void run() {
			SnowMessage req;
			SnowMessage rep = new SnowMessage();
			try {

				// The loop has no normal exit. A failing read or write, for example when the peer
				// disconnects, throws and reaches the finally block, which closes the channel.
				while (true) {
					long startTime = System.currentTimeMillis();

					rep.clear();
					req = snowChannel.read();

					if (req.getCommand() == SnowMessage.Command.LOGIN) {
						rep.setCommand(SnowMessage.Command.LOGIN);
						rep.setResponseCode(0);
					} else {
						// The reply echoes the request's command. For example, a SERVICE_STATUS
						// request gets SERVICE_STATUS with code 1234 and the single value "TEST".
						rep.setCommand(req.getCommand());
						rep.setResponseCode(1234);
						rep.addValue("TEST");
					}

					if (req.getCommand() == SnowMessage.Command.INITIALIZATION_NOTIFICATION) {
						System.out.println(req.getValueAsString(0) + " is connected.");

						// The callback address comes from the socket's remote end, while the port
						// is parsed from value index 2 of the message and value 0 is only printed.
						String ip = soc.socket().getInetAddress().getHostAddress();
						int port = req.getValueAsInteger(2);
						System.out.println("service ip:port(" + ip + ":" + port + ")");
						// The cast holds because StartServer always passes a SecureFilter. The
						// daemon flag keeps the Commander from holding the JVM open.
						Thread t = new Thread(new Commander(ip, port, new SecureFilter((SecureFilter) filter)));
						t.setDaemon(true);
						t.start();

					}
					// The reply is sent after the Commander thread is started, so its connect
					// attempt can run while this reply is in flight.
					snowChannel.write(rep);

					long endTime = System.currentTimeMillis();
					// Elapsed milliseconds are printed as a double, so 3 ms prints
					// "time(3.000000)".
					System.out.printf("time(%f)\n", (double) (endTime - startTime));

				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {

					System.out.printf("go for closing socket\n");
					snowChannel.close();

				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}
	}

	/**
	 * Returns null for null or empty input. Each byte is masked to 0..255, prefixed with "0", and
	 * its last two characters are kept. For example, 0x0A gives "0a" → "0a", and -1 gives "0ff" →
	 * "ff".
	 */
	public static String byteArrayToHex(byte[] ba) {
		if (ba == null || ba.length == 0) {
			return null;
		}

		StringBuffer sb = new StringBuffer(ba.length * 2);
		String hexNumber;
		for (int x = 0; x < ba.length; x++) {
			hexNumber = "0" + Integer.toHexString(0xff & ba[x]);

			sb.append(hexNumber.substring(hexNumber.length() - 2));
		}
		return sb.toString();
	}

	/**
	 * Blocks for as long as accepting succeeds. Address reuse is set before bind so a restarted
	 * server can rebind a port still held in TIME_WAIT.
	 */
	public void StartServer(int port) {
		executor = Executors.newFixedThreadPool(10);

		try {
			serverSocket = ServerSocketChannel.open();
			serverSocket.socket().setReuseAddress(true);
			serverSocket.socket().bind(new InetSocketAddress(port));
			System.out.println("waiting... port:" + port);
			while (true) {
				clientSocket = serverSocket.accept();
				System.out.println("connected...:" + clientSocket);
				// Each connection gets its own SecureFilter built from the shared certificate, key
				// and password.
				SecureFilter serverFilter = new SecureFilter(cert, privateKey, password);
				Runnable worker = new ServerWorkerThread(clientSocket, serverFilter);
				executor.execute(worker);
			}

		} catch (Exception e) {
			// Any exception from open, bind, accept or worker construction ends the accept loop,
			// and the method returns.
			System.out.println(e + e.getMessage() + e.getLocalizedMessage() + e.getCause());
		}
	}

	public static void main(String args[]) {
		TcpServerTest ts = new TcpServerTest();
		ts.StartServer(17788);

	}
}
