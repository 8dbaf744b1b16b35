/*
 * Runs two loopback echo round trips through SnowChannels protected by SecureFilter. The first
 * uses a fresh client filter and a server filter built from the certificate and key, so it
 * performs the full handshake; the second uses filters derived from that handshaked pair, which
 * skip it. Each server thread accepts one connection, echoes one message and closes; the client
 * writes, reads the reply and closes. Round two depends on round one finishing its handshake on
 * both sides, since the copying constructor rejects filters that have not.
 */
package com.seltavel.snowchannel.test;

import biz.source_code.base64Coder.Base64Coder;
import com.seltavel.javarose.SGException;
import com.seltavel.snowchannel.SnowChannel;
import com.seltavel.snowchannel.SnowChannelException;
import com.seltavel.snowchannel.SnowChannelFactory;
import com.seltavel.snowchannel.SnowMessage;
import com.seltavel.snowchannel.filter.SecureFilter;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import junit.framework.TestCase;

/**
 * SecureFilter 서브 채널 테스트
 * 
 */
@SuppressWarnings("restriction")
public final class SecureChannelTest extends TestCase {
	/**
	 * Server credentials, decoded once per test instance and handed only to the server filter.
	 */
	final byte[] cert;
	final byte[] privateKey;
	final String password; 

	public SecureChannelTest() {
		String certStr = "MIIFqTCCBJGgAwIBAgIDPYYEMA0GCSqGSIb3DQEBCwUAMFcxCzAJBgNVBAYTAmtyMRAwDgYDVQQKDAd5ZXNzaWduMRUwEwYDVQQLDAxBY2NyZWRpdGVkQ0ExHzAdBgNVBAMMFnllc3NpZ25DQS1UZXN0IENsYXNzIDEwHhcNMTIwNzA2MTUwMDAwWhcNMTIwODA3MTQ1OTU5WjBrMQswCQYDVQQGEwJrcjEQMA4GA1UECgwHeWVzc2lnbjEUMBIGA1UECwwLcGVyc29uYWw0SUIxEjAQBgNVBAsMCVNPRlRGT1JVTTEgMB4GA1UEAwwXcG9sODA4OCgpMDA5MDA0NnBvbDgwODgwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQCbxwLxJ+z0pMTSVTL4G5Ul/eO8KNvYGq56HviNV7wJw5AWCZO0o4WRakqg+Zvq/YDdHTO92jLbNdBU2bY07TkNRLGDJI4X0h2vU0urZBarxJALH6DmiQY+CUCsTnp46vx3p6PNJa7TL8Ix0oRFyvr2brIdE7KnoqaEMjLgjVwH/+Ag7N4PyRYhuOs2BOL1Wi51Toxj9nSOMue8A4JPSyc1s7ZgQcXc8V8YYCY8c9dY2DJ9SrYi9aO5talE/wDYdchKbxeH0uRxRjmJEhd4Gj3dKm2L29l5CwUqtFJY1xleBqrgeTvphszzB41p8JfKyp/IVjTnyUNVGqkM+apslImJAgMBAAGjggJoMIICZDCBkwYDVR0jBIGLMIGIgBQgYu3VCBBffdKUCcoet1FUJkasIaFtpGswaTELMAkGA1UEBhMCS1IxDTALBgNVBAoMBEtJU0ExLjAsBgNVBAsMJUtvcmVhIENlcnRpZmljYXRpb24gQXV0aG9yaXR5IENlbnRyYWwxGzAZBgNVBAMMEktpc2EgVGVzdCBSb290Q0EgNYIBBjAdBgNVHQ4EFgQUyPAMGEgcwA7KFivCIL+TZfypjkkwDgYDVR0PAQH/BAQDAgbAMH4GA1UdIAEB/wR0MHIwcAYJKoMajJpFAQEEMGMwMAYIKwYBBQUHAgIwJB4ix3QAIMd4yZ3BHLKUACDC3NXYxqkAIMd4yZ3BHMeFssiy5DAvBggrBgEFBQcCARYjaHR0cDovL3Nub29weS55ZXNzaWduLm9yLmtyL2Nwcy5odG0wZgYDVR0RBF8wXaBbBgkqgxqMmkQKAQGgTjBMDAdwb2w4MDg4MEEwPwYKKoMajJpECgEBATAxMAsGCWCGSAFlAwQCAaAiBCDhxof2pn7ac3CyufA/0QYTF/Z+r9Ntbc8pPVmiPpzulDB3BgNVHR8EcDBuMGygaqBohmZsZGFwOi8vc25vb3B5Lnllc3NpZ24ub3Iua3I6NjAyMC9vdT1kcDEzcDYzMzAsb3U9QWNjcmVkaXRlZENBLG89eWVzc2lnbixjPWtyP2NlcnRpZmljYXRlUmV2b2NhdGlvbkxpc3QwPAYIKwYBBQUHAQEEMDAuMCwGCCsGAQUFBzABhiBodHRwOi8vc25vb3B5Lnllc3NpZ24ub3Iua3I6NDYxMjANBgkqhkiG9w0BAQsFAAOCAQEAXOi2qiMz+qaL99iM9qlrADAQNB8ZMRLwwV07yl5lPbNzIiTRU9qMBPfdpTLe9MPmlhMjpIAJDmtyj/CzF++gViVEF4FOb64kLzCGxYytYkRuiUC0L0kWTL/OHMdnrsW6aQa2chcTkAFB5hI8EVI4OjVvFg1C/yf3lagwaqAklr7aSU58/oc466EXcmrzdwIEl2XPz1tDHVYlgf9H16TavpiazunZoiGvSyEHzYLrA+anA55MTZWnCwyARQvIk+TdnE3vIAKlHGXoyo/H+9TYyBQ/vg2N4DtNVuK3R3HO18SXobvCrouVaD5ckpvpc0YAQx1K0kMOlSaYlrQEMxf+/w==";
		String keyStr = "MIIFEDAaBggqgxqMmkQBDzAOBAgP8Rj7EZwhGgICCAAEggTwJjIADTVIPY9KIay+Yb8opvIA/CbMeBl8mrbEfTAsE2//p2xX1qtzGbeCzRBVctHaEHz7zvzRsiwXf9Q4BDXnDRB0cT10IbTaJfxuk5HsSNG2jjAQZPkTH42bD7dCVaJ/IDdvfhcTRwlN4IGAyKwU356kersRhisA9Wel4ei5RM+4MoKu7CtoLpDUPjLLMBfUgxKD7dmPTw90a5TUlKbhueBrYXab5b+EJYRVIcwuPdtCMp6yGmVT92qyfzKi5Qy4p8vmeKuiL5RXLY5Y3VbFgYNaEUGwkH7jxftZosYtXyn/bNHfxnseE0Q+uCye6kzuWBRqNgVo+/rK1+te1Z5e8DAz9xkxR4eQPBuRLjFXcS34q4maOU+TxZA8DM48hnNK85d7mQOSTVjzUy8TaNB+FvBO3Z0UxBmiS+HlYAvCXxIo0b3M7xGA9rVexEPbL05uDAKg1L7jmnnLNJC7Is8WB70FCSLRWBPkWFvNYQtJpBX48GHQPXY5Ehty5+YTHSvaMBE4RjuIa4qjtCsT5jS3wDGFUFeBBkiysvaf/yFW7IHZKCtw7I2loNTxUaVGaWM9Iajx33bwQzVg4xYAWQKcNfHEsO6Zp73bS9/VkU8gokG9gB407w/ekAKVgKlGDe5t2a7vjnE1ZRqz+olADDxhQQ4gjTAmuHkFEJilk4kTXzk1zvhGGasQCHpITmn4Xwo2bRhRwVY3lL7RZBhI/6yqP7qyZPk5ba525OA4RiqXnYljbIhTUM0/yBBizfJ12KCELTpqofgKzQltZMsbKE8L1AvrHjYtTXATGBk65nzlYU9n+VlibAHhluJZ3wUDsLR2PwowmXRkErKfgw0maWjKoxTfrfz+0kKoW6ZR2ryFy3nfqJi6Ca09YxhQw1nOWDvtQszA4gEjvPlijPprJg4dildJiDvnaAMXGwLV1GuuyXKfEM++o8w23lSiQDOdMAiTKV6IMNkHBavcIT7D/KN1XlFmwU56gzfKVTKhBUkLiShnZWdksEaTcj1kjhi/r+Iqt6XIN60PL+2dhBoPg1f3GaNoJnqHA7KuZLm2Y3RV9PhR8AIEPmM4AZZRBW9pc3d5vAiadFt/mlmBboZ5JZOxET7MLmgd4uco2NwmwnwXcd5J7Ym0lv0YCUebAeMn3NvAfzM+aI+EmS1yp4eGQL1wHbfoZyeCnK2y5SG7yHnDKDPKirc3oJ2s8ML5KXV2R/AaRGJmOxPkkQBMkos7IYDY+4f54mePehmRFkX8VyryEsoiXP66f3dCwbTKgxgHE0rBvFmudHBdwF7vWSpi1TxJ1YliaWT4DX45e5HeINYhBlAbjkL+XJSjpLx0kN8DVkMWNkUSrWvnKigCIkmd5XBQi7ViTVJn8Da+DML/jYLsxhfuJgRz7lkwC5T9saHiGSwRnFMsczzG/pzMQt+KL0mA+gZdd+RvWL90gPCopLVSmb4UhppeYOEf1yJIKrem7IPU7amU2uTMVfIH/irS5ROAXVYoRykrrQIlY9UoFaVVWe+7YNAFxd0c4ccqBQCD0nNlt9DO1Pvr2376IPqGwYwyp2Rbwd1rPJjbFnVt9oBsORDtiq1wZKe3/EiPnqUNytSm12ezxT0nCTbVgqponhCSY5Ptm3NjfwDcTtezWrppz8W+JMFV5sTeptbf+Jo+DksTmg1bElq7hGkPXX+LWY8DRw==";
		cert = Base64Coder.decode(certStr);
		privateKey = Base64Coder.decode(keyStr);
		// Password passed together with the private key to the server-side VestKey.
		password = "PASSWORD_PLACEHOLDER";
	}

	public void testSubChannel() throws InterruptedException, IOException, SGException, SnowChannelException
	{
		// Both servers' ports are bound here, before their threads start, on free loopback ports
		// that the system picks, so no client connects before its server has bound.
		final ServerSocketChannel serverChannelA = ServerSocketChannel.open(), serverChannelB = ServerSocketChannel.open();
		serverChannelA.socket().bind(new InetSocketAddress("127.0.0.1", 0));
		serverChannelB.socket().bind(new InetSocketAddress("127.0.0.1", 0));
		// Binding to port 0 lets the system choose free ports; the chosen ports are read back so
		// the clients know where to connect.
		final int portA = serverChannelA.socket().getLocalPort(), portB = serverChannelB.socket().getLocalPort();
		final SecureFilter serverFilterA = new SecureFilter(cert, privateKey,
				password);
		// Needs no credentials because it plays the client side of the handshake.
		SecureFilter clientFilterA = new SecureFilter();

		// 테스트를 위한 서버 돌리고
		Thread serverA = new Thread() {
			@Override
			public void run() {
				try {
					try {
						// Blocks until the client below connects; this thread serves only that one
						// connection.
						SocketChannel socketChannel = serverChannelA.accept();
						SnowChannel channel = SnowChannel
								.CreateChannel(socketChannel);
						channel.addFilter(serverFilterA);
						// Echoes whatever arrives; the first read is what triggers the server side
						// of the handshake.
						channel.write(channel.read());
						channel.close();
					} catch (IOException e) {
						// Failures are only printed, so the test notices them only through the
						// client's own calls.
						e.printStackTrace();
					} catch (SnowChannelException e) {
						e.printStackTrace();
					}
					
					// The listening socket is closed after the single connection, including after
					// a caught IOException or SnowChannelException.
					serverChannelA.close();

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		serverA.start();

		// 클라이언트로 접속
		SnowMessage message = new SnowMessage();
		message.setCommand(SnowMessage.Command.CONF_UPDATE);
		message.addValue("test");

		SnowChannel channel = SnowChannel.CreateChannel("127.0.0.1", portA);
		channel.addFilter(clientFilterA);
		// clientFilterA has not handshaked yet, so its first write or read runs the client
		// handshake.
		channel.write(message);
		// Getting the echo means the server has written, and its filter sets the handshake flag
		// before it can write, so both A filters are handshaked after this.
		channel.read();
		channel.close();
		
		// Roles flip here: serverFilterB is a server derived from the client's key, and
		// clientFilterB is a client derived from the server's key; both start handshaked, so round
		// two sends no handshake frames.
		SecureFilter serverFilterB = new SecureFilter(clientFilterA);
		SecureFilter clientFilterB = new SecureFilter(serverFilterA);
		
		// Waits for server A to close its channel and listening socket before round two starts.
		serverA.join();
		
		// 테스트를 위한 서버 돌리고
		Thread serverB = new Thread() {
			@Override
			public void run() {
				try {
					try {
						SocketChannel socketChannel = serverChannelB.accept();
						SnowChannel channel = SnowChannelFactory
								.CreateChannel(socketChannel);
						channel.addFilter(serverFilterB);
						// Same echo as server A, but serverFilterB is already handshaked, so no
						// handshake frames are read first.
						channel.write(channel.read());
						channel.close();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (SnowChannelException e) {
						e.printStackTrace();
					}
					
					serverChannelB.close();

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		serverB.start();

		// 클라이언트로 접속
		channel = SnowChannel.CreateChannel("127.0.0.1", portB);
		channel.addFilter(clientFilterB);
		// The message is encrypted with the derived client key and must be decrypted by the
		// derived server key; the echo comes back the opposite way.
		channel.write(message);
		channel.read();
		channel.close();

		// Waits for server B so that its exchange and socket closing finish before the test
		// returns.
		serverB.join();
	}

	public void testServerHandshake() {

	}

	public void testClientHandshake() {

	}
}
