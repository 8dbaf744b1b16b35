/*
 * Exercises SnowChannel with large MODULE_UPDATE messages over two transports: a TCP server that
 * answers one request read through SecureFilter, and a temporary file that receives a 5 MiB
 * message. JUnit runs setUp before each test, so the SGCrypto mode is set and the certificate, key
 * and password are filled before any channel or filter is built. Each test builds its own channel
 * and closes what it opened. Each test rethrows IOException and SnowChannelException as
 * AssertionError, so JUnit reports a failure that carries the original cause.
 */
package com.seltavel.snowchannel.test;

import biz.source_code.base64Coder.Base64Coder;
import com.seltavel.javarose.crypto.SGCrypto;
import com.seltavel.snowchannel.SnowChannel;
import com.seltavel.snowchannel.SnowChannelException;
import com.seltavel.snowchannel.SnowChannelFactory;
import com.seltavel.snowchannel.SnowMessage;
import com.seltavel.snowchannel.filter.SecureFilter;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;

import org.junit.Before;
import org.junit.Test;

public class SnowChannelTest {
	/**
	 * Set by setUp before each test and read only by testSocketHugeSize, which hands all three to
	 * SecureFilter.
	 */
	byte[] cert;
	byte[] privateKey;
	String password;

	/**
	 * Fills cert, privateKey and password, which testSocketHugeSize passes to SecureFilter, then
	 * sets the SGCrypto operation mode.
	 */
	@Before
	public void setUp()
	{
		String base64 = "MIIFqTCCBJGgAwIBAgIDPYYEMA0GCSqGSIb3DQEBCwUAMFcxCzAJBgNVBAYTAmtyMRAwDgYDVQQKDAd5ZXNzaWduMRUwEwYDVQQLDAxBY2NyZWRpdGVkQ0ExHzAdB"
				+"gNVBAMMFnllc3NpZ25DQS1UZXN0IENsYXNzIDEwHhcNMTIwNzA2MTUwMDAwWhcNMTIwODA3MTQ1OTU5WjBrMQswCQYDVQQGEwJrcjEQMA4GA1UECgwHeWVzc2lnb"
				+"jEUMBIGA1UECwwLcGVyc29uYWw0SUIxEjAQBgNVBAsMCVNPRlRGT1JVTTEgMB4GA1UEAwwXcG9sODA4OCgpMDA5MDA0NnBvbDgwODgwggEiMA0GCSqGSIb3DQEBAQU"
				+"AA4IBDwAwggEKAoIBAQCbxwLxJ+z0pMTSVTL4G5Ul/eO8KNvYGq56HviNV7wJw5AWCZO0o4WRakqg+Zvq/YDdHTO92jLbNdBU2bY07TkNRLGDJI4X0h2vU0urZBar"
				+"xJALH6DmiQY+CUCsTnp46vx3p6PNJa7TL8Ix0oRFyvr2brIdE7KnoqaEMjLgjVwH/+Ag7N4PyRYhuOs2BOL1Wi51Toxj9nSOMue8A4JPSyc1s7ZgQcXc8V8YYCY8c"
				+"9dY2DJ9SrYi9aO5talE/wDYdchKbxeH0uRxRjmJEhd4Gj3dKm2L29l5CwUqtFJY1xleBqrgeTvphszzB41p8JfKyp/IVjTnyUNVGqkM+apslImJAgMBAAGjggJoMII"
				+"CZDCBkwYDVR0jBIGLMIGIgBQgYu3VCBBffdKUCcoet1FUJkasIaFtpGswaTELMAkGA1UEBhMCS1IxDTALBgNVBAoMBEtJU0ExLjAsBgNVBAsMJUtvcmVhIENlcnRpZ"
				+"mljYXRpb24gQXV0aG9yaXR5IENlbnRyYWwxGzAZBgNVBAMMEktpc2EgVGVzdCBSb290Q0EgNYIBBjAdBgNVHQ4EFgQUyPAMGEgcwA7KFivCIL+TZfypjkkwDgYDVR"
				+"0PAQH/BAQDAgbAMH4GA1UdIAEB/wR0MHIwcAYJKoMajJpFAQEEMGMwMAYIKwYBBQUHAgIwJB4ix3QAIMd4yZ3BHLKUACDC3NXYxqkAIMd4yZ3BHMeFssiy5DAvBg"
				+"grBgEFBQcCARYjaHR0cDovL3Nub29weS55ZXNzaWduLm9yLmtyL2Nwcy5odG0wZgYDVR0RBF8wXaBbBgkqgxqMmkQKAQGgTjBMDAdwb2w4MDg4MEEwPwYKKoMajJp"
				+"ECgEBATAxMAsGCWCGSAFlAwQCAaAiBCDhxof2pn7ac3CyufA/0QYTF/Z+r9Ntbc8pPVmiPpzulDB3BgNVHR8EcDBuMGygaqBohmZsZGFwOi8vc25vb3B5Lnllc3Np"
				+"Z24ub3Iua3I6NjAyMC9vdT1kcDEzcDYzMzAsb3U9QWNjcmVkaXRlZENBLG89eWVzc2lnbixjPWtyP2NlcnRpZmljYXRlUmV2b2NhdGlvbkxpc3QwPAYIKwYBBQUHA"
				+"QEEMDAuMCwGCCsGAQUFBzABhiBodHRwOi8vc25vb3B5Lnllc3NpZ24ub3Iua3I6NDYxMjANBgkqhkiG9w0BAQsFAAOCAQEAXOi2qiMz+qaL99iM9qlrADAQNB8ZM"
				+"RLwwV07yl5lPbNzIiTRU9qMBPfdpTLe9MPmlhMjpIAJDmtyj/CzF++gViVEF4FOb64kLzCGxYytYkRuiUC0L0kWTL/OHMdnrsW6aQa2chcTkAFB5hI8EVI4OjVvFg1"
				+"C/yf3lagwaqAklr7aSU58/oc466EXcmrzdwIEl2XPz1tDHVYlgf9H16TavpiazunZoiGvSyEHzYLrA+anA55MTZWnCwyARQvIk+TdnE3vIAKlHGXoyo/H+9TYyBQ/vg"
				+"2N4DtNVuK3R3HO18SXobvCrouVaD5ckpvpc0YAQx1K0kMOlSaYlrQEMxf+/w==";
		// cert and privateKey hold the raw bytes decoded from the Base64 text above each assignment.
		cert = Base64Coder.decode(base64);

		base64 ="MIIFEDAaBggqgxqMmkQBDzAOBAgP8Rj7EZwhGgICCAAEggTwJjIADTVIPY9KIay+Yb8opvIA/CbMeBl8mrbEfTAsE2//p2xX1qtzGbeCzRBVctHaEHz7zvzRsiwXf9Q"
				+"4BDXnDRB0cT10IbTaJfxuk5HsSNG2jjAQZPkTH42bD7dCVaJ/IDdvfhcTRwlN4IGAyKwU356kersRhisA9Wel4ei5RM+4MoKu7CtoLpDUPjLLMBfUgxKD7dmPTw90a5"
				+"TUlKbhueBrYXab5b+EJYRVIcwuPdtCMp6yGmVT92qyfzKi5Qy4p8vmeKuiL5RXLY5Y3VbFgYNaEUGwkH7jxftZosYtXyn/bNHfxnseE0Q+uCye6kzuWBRqNgVo+/rK"
				+"1+te1Z5e8DAz9xkxR4eQPBuRLjFXcS34q4maOU+TxZA8DM48hnNK85d7mQOSTVjzUy8TaNB+FvBO3Z0UxBmiS+HlYAvCXxIo0b3M7xGA9rVexEPbL05uDAKg1L7jmnn"
				+"LNJC7Is8WB70FCSLRWBPkWFvNYQtJpBX48GHQPXY5Ehty5+YTHSvaMBE4RjuIa4qjtCsT5jS3wDGFUFeBBkiysvaf/yFW7IHZKCtw7I2loNTxUaVGaWM9Iajx33bwQ"
				+"zVg4xYAWQKcNfHEsO6Zp73bS9/VkU8gokG9gB407w/ekAKVgKlGDe5t2a7vjnE1ZRqz+olADDxhQQ4gjTAmuHkFEJilk4kTXzk1zvhGGasQCHpITmn4Xwo2bRhRwVY"
				+"3lL7RZBhI/6yqP7qyZPk5ba525OA4RiqXnYljbIhTUM0/yBBizfJ12KCELTpqofgKzQltZMsbKE8L1AvrHjYtTXATGBk65nzlYU9n+VlibAHhluJZ3wUDsLR2PwowmX"
				+"RkErKfgw0maWjKoxTfrfz+0kKoW6ZR2ryFy3nfqJi6Ca09YxhQw1nOWDvtQszA4gEjvPlijPprJg4dildJiDvnaAMXGwLV1GuuyXKfEM++o8w23lSiQDOdMAiTKV6I"
				+"MNkHBavcIT7D/KN1XlFmwU56gzfKVTKhBUkLiShnZWdksEaTcj1kjhi/r+Iqt6XIN60PL+2dhBoPg1f3GaNoJnqHA7KuZLm2Y3RV9PhR8AIEPmM4AZZRBW9pc3d5v"
				+"AiadFt/mlmBboZ5JZOxET7MLmgd4uco2NwmwnwXcd5J7Ym0lv0YCUebAeMn3NvAfzM+aI+EmS1yp4eGQL1wHbfoZyeCnK2y5SG7yHnDKDPKirc3oJ2s8ML5KXV2R/A"
				+"aRGJmOxPkkQBMkos7IYDY+4f54mePehmRFkX8VyryEsoiXP66f3dCwbTKgxgHE0rBvFmudHBdwF7vWSpi1TxJ1YliaWT4DX45e5HeINYhBlAbjkL+XJSjpLx0kN8DV"
				+"kMWNkUSrWvnKigCIkmd5XBQi7ViTVJn8Da+DML/jYLsxhfuJgRz7lkwC5T9saHiGSwRnFMsczzG/pzMQt+KL0mA+gZdd+RvWL90gPCopLVSmb4UhppeYOEf1yJIK"
				+"rem7IPU7amU2uTMVfIH/irS5ROAXVYoRykrrQIlY9UoFaVVWe+7YNAFxd0c4ccqBQCD0nNlt9DO1Pvr2376IPqGwYwyp2Rbwd1rPJjbFnVt9oBsORDtiq1wZKe3/EiP"
				+"nqUNytSm12ezxT0nCTbVgqponhCSY5Ptm3NjfwDcTtezWrppz8W+JMFV5sTeptbf+Jo+DksTmg1bElq7hGkPXX+LWY8DRw==";
		privateKey = Base64Coder.decode(base64);
		password= "qwer1234";

		// The mode is set after the key material and before any test body runs, so every
		// SecureFilter is built under the same SGCrypto mode.
		SGCrypto.setOperationMode(0x460);
	}

	@Test
	public void testSocketHugeSize() {
		// The server listens on this fixed port, and a client must connect to it or accept below
		// blocks forever; TcpClientTest can serve as that client when given this port as its
		// second argument.
		int port = 33115;
		SnowMessage request=new SnowMessage();
		request.setCommand(SnowMessage.Command.MODULE_UPDATE);
		try
		{
			ServerSocketChannel ssc = ServerSocketChannel.open();
			// Reuse must be enabled before bind to take effect; it lets a rerun bind the port
			// again while an earlier connection is still closing.
			ssc.socket().setReuseAddress(true);
			ssc.socket().bind(new InetSocketAddress(port));
			// accept blocks until exactly one client connects, and only that connection is served.
			SnowChannel sc = SnowChannelFactory.CreateChannel(ssc.accept());
			// The filter is attached before the first read, so the incoming message passes through
			// SecureFilter; the client has to use SecureFilter as well.
			sc.addFilter(new SecureFilter(cert, privateKey, password));
			request = sc.read();
			// The received message itself is sent back with code 0 and "ok", which TcpClientTest
			// prints as success.
			request.setResponseCode(0);
			request.setResponseMessage("ok");
			sc.write(request);
			// The accepted connection is closed before the listening socket.
			sc.close();
			ssc.close();
		}
		catch (IOException e)
		{
			throw new AssertionError(e);
		} catch (SnowChannelException e)
		{
			throw new AssertionError(e);
		}
	}

	@Test
	public void testFileHugeSize() {
		SnowChannel channel = null;
		SnowMessage request=new SnowMessage();
		request.setCommand(SnowMessage.Command.MODULE_UPDATE);
		
		File file = null;
		
		try
		{
			// The file goes in the default temporary directory with a generated name ending in
			// "ttttest".
			file = File.createTempFile("test", "ttttest");

	        // Create the channel.
			channel = SnowChannelFactory.CreateFileChannel(file,"rw");
			// 1024 * 1024 * 5 = 5,242,880 bytes, all zero, since a new array is not filled in.
			int size = 1024*1024*5;	//5M
			byte[] value = new byte[size];
			request.addValue(value);
			// The test passes if this write completes without an exception; nothing is read back.
			channel.write(request);
		}
		catch (IOException e)
		{
			throw new AssertionError(e);
		} catch (SnowChannelException e)
		{
			throw new AssertionError(e);
		} finally
		{
			// The channel is closed before the file is deleted; a failing close is only printed,
			// so deletion still runs.
			if(channel != null)
				try
				{
					channel.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			// file stays null when createTempFile throws, and then there is nothing to delete.
			if(file != null && file.exists())
			{
				file.delete();
			}
		}
	}

}
