/*
 * Encrypts everything a SnowChannel writes and decrypts everything it reads: write encrypts with
 * the VestKey before passing data down the chain, and read decrypts what the chain returns. Before
 * the first read or write it runs a handshake directly over the ChannelSource, so setChannelSource
 * must be called first. The constructor fixes the side: the no-argument one makes a client, the
 * certificate one a server. The handshake is four framed messages in fixed order (connection
 * request, connection response, bind request, bind response) through one shared 64 KiB buffer. The
 * copying constructor derives an already handshaked filter of the opposite role.
 */
package com.seltavel.snowchannel.filter;

import com.seltavel.javarose.SGException;
import com.seltavel.javarose.crypto.SGCrypto;
import com.seltavel.javarose.service.vestkey.VestKey;
import com.seltavel.javarose.service.vestkey.VestKeyClient;
import com.seltavel.javarose.service.vestkey.VestKeyServer;
import com.seltavel.javarose.util.SGLogWriter;
import com.seltavel.snowchannel.SnowChannelException;
import com.seltavel.snowchannel.source.ChannelSource;

import java.io.IOException;
import java.net.SocketException;
import java.nio.ByteBuffer;

/**
 * SnowChannel을 통한 모든 데이터를 암호화된 채널로
 * SecureFilter는 다른 SecureFilter를 서브 채널로 동작하게 할 수 있다.
 */
public class SecureFilter implements Filter {
	/**
	 * Type bytes at the head of each handshake frame; receiving any type other than the expected
	 * one aborts the handshake.
	 */
	final private byte HANDSHAKE_CONNECTION_REQUEST = (byte) 0xe0;
	final private byte HANDSHAKE_CONNECTION_RESPONSE = (byte) 0xe1;
	final private byte HANDSHAKE_BIND_REQUEST = (byte) 0xe2;
	final private byte HANDSHAKE_BIND_RESPONSE = (byte) 0xe3;

	VestKey vestKey;
	ChannelSource source;
	/**
	 * Scratch buffer reused by every handshake read and write, so its contents are valid only
	 * until the next such call.
	 */
	ByteBuffer message;
	/**
	 * Set only after the final handshake message is handled, or by the copying constructor; while
	 * false, every read and write runs the handshake first.
	 */
	private boolean handshake = false;

	static {
		SGCrypto.setOperationMode(1120);
	}

	/**
	 * Client role: a VestKeyClient with no credentials; the library's SGException is rewrapped as
	 * SecurityException, as in the other constructors.
	 */
	public SecureFilter() throws com.seltavel.snowchannel.SecurityException {
		message = ByteBuffer.allocate(64 * 1024);
		try {
			vestKey = new VestKeyClient();
		} catch (SGException e) {
			throw new com.seltavel.snowchannel.SecurityException(e);
		}
	}

	public SecureFilter(byte[] cert, byte[] privateKey, String password)
			throws com.seltavel.snowchannel.SecurityException {
		message = ByteBuffer.allocate(64 * 1024);
		try {
			vestKey = new VestKeyServer(cert, privateKey, password);
		} catch (SGException e) {
			throw new com.seltavel.snowchannel.SecurityException(e);
		}
	}

	/**
	 * 기존에 만들어진 SecureFilter를 이용해 서브 채널을 만든다.
	 * 
	 * @param filter
	 */
	public SecureFilter(final SecureFilter filter) throws com.seltavel.snowchannel.SecurityException {
		// The new key is built from the source filter's key, so that filter must have finished its
		// handshake.
		if (filter.handshake == false)
			throw new IllegalStateException(
					"failed to generate sub channel - handshake is necessary.");

		handshake = true;
		message = ByteBuffer.allocate(64 * 1024);
		try {
			// Roles are swapped: a client key yields a server key, and any other key yields a
			// client key.
			if (filter.vestKey instanceof VestKeyClient)
				vestKey = new VestKeyServer(filter.vestKey);
			else
				vestKey = new VestKeyClient(filter.vestKey);

		} catch (SGException e) {
			throw new com.seltavel.snowchannel.SecurityException(e);
		}
	}

	
	public boolean isHandshaked() {
		return handshake;
	}
	
	public void setChannelSource(ChannelSource source) {
		this.source = source;
	}

	@Override
	public byte[] read(FilterChain chain) throws IOException, SnowChannelException {
		if (!handshake)
			handShake();

		// Lower filters run first, so msg is the data they return, which is decrypted only after
		// the handshake.
		byte[] msg = chain.read();

		try {
			msg = vestKey.decrypt(msg);
		} catch (SGException e) {
			throw new IOException(e.getMessage());
		}

		return msg;
	}

	@Override
	public int write(byte[] data, FilterChain chain)
			throws IOException, SnowChannelException {
		if (!handshake)
			handShake();

		byte[] msg = null;
		try {
			msg = vestKey.encrypt(data);
		} catch (SGException e) {
			throw new IOException(e.getMessage());
		}

		// Returns the byte count the lower chain reports for the ciphertext, which can differ from
		// data.length.
		return chain.write(msg);
	}

	/**
	 * 1. 클라이언트가 vestkeyClient를 통해 하나의 버퍼를 만들어 서버로 전달 
	 * 2. 서버가 이것을 가지고 vestkeyServer를 생성.
	 * @throws IOException
	 * @throws SnowChannelException
	 */
	private void handShake() throws IOException, SnowChannelException {
		// The key type chosen by the constructor picks the side, so the two ends must hold
		// opposite roles or the type check in handShakeRead fails.
		if (vestKey instanceof VestKeyClient)
			handShakeClient();
		else
			handShakeServer();
	}

	private byte[] handShakeRead(byte type) throws IOException,
			FilterException {
		// type
		message.clear();
		// The header is 5 bytes: type plus length. It may arrive over several reads, like the
		// payload.
		message.limit(5); // DataType + Int(msgLen)
		// readRaw may return fewer bytes than requested, so this loops until all 5 header bytes
		// are in; a result of 0 or less aborts.
		while (message.hasRemaining()) {
			if (source.readRaw(message) <= 0)
				throw new FilterException("data type and length is too short.");
		}
		message.rewind();
		// rewind moves position back to 0 but keeps limit 5, so the type byte and then the
		// big-endian int length are read in order.
		byte readType = message.get();
		if (readType != type)
			throw new FilterException("not expected message type (readType:"
					+ readType + " expectType:" + type + ")");

		// message
		int len = message.getInt();
		// The length must fit the 64 KiB buffer; for example, a frame declaring 70000 bytes is
		// rejected before any payload is read.
		if (len < 0 || len > message.capacity())
			throw new FilterException("invalid handshake data length (len:"
					+ len + ")");

		message.clear();
		message.limit(len);
		while (message.hasRemaining()) {
			if (source.readRaw(message) <= 0)
				throw new FilterException("handshake data is too short.");
		}
		// The payload is copied out because the buffer is overwritten by the next handshake read
		// or write.
		byte[] handshakeData = new byte[len];
		message.rewind();
		message.get(handshakeData);

		return handshakeData;
	}

	/**
	 * Sends one type byte and a 4-byte big-endian length, then the payload, in two writeRaw calls;
	 * for a 300-byte payload it returns 5 + 300 = 305 when both calls write fully.
	 */
	private int handShakeWrite(byte type, final byte[] data) throws IOException {
		int length = 0;

		message.clear();
		message.limit(5); // DataType + Int(msgLen)
		message.put(type);
		message.putInt(data.length);
		// rewind leaves the limit unchanged, so writeRaw sees exactly the bytes just put.
		message.rewind();
		length += source.writeRaw(message);

		message.clear();
		message.limit(data.length);
		message.put(data);
		message.rewind();
		length += source.writeRaw(message);

		return length;
	}

	/**
	 * Each response is handed to the key before the next request is built, so the steps must run
	 * in exactly this order.
	 */
	private void handShakeClient() throws IOException, SnowChannelException {
		VestKeyClient keyClient = (VestKeyClient) vestKey;
		try {
			byte[] connReq = keyClient.requestConnect();
			handShakeWrite(HANDSHAKE_CONNECTION_REQUEST, connReq);

			byte[] connRes = null;
			try {
				connRes = handShakeRead(HANDSHAKE_CONNECTION_RESPONSE);
			} catch (SocketException e) {
				// A socket closing while the client waits for the first response is reported as a
				// FilterException instead of a plain IOException.
				throw new FilterException("handshake failed.", e);
			}
			keyClient.responseConnect(connRes);

			byte[] bindReq = keyClient.requestBind();
			handShakeWrite(HANDSHAKE_BIND_REQUEST, bindReq);

			byte[] bindRes = handShakeRead(HANDSHAKE_BIND_RESPONSE);
			keyClient.responseBind(bindRes);

			// Reached only after the bind response is accepted; any earlier failure leaves the
			// flag false, so the next read or write restarts the handshake.
			handshake = true;

		} catch (SGException e) {
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Mirrors the client: it reads each request and answers it with the output of keyInit and then
	 * keyFinal, expecting the frames in that order.
	 */
	private void handShakeServer() throws IOException, FilterException {
		VestKeyServer keyServer = (VestKeyServer) vestKey;

		byte[] connReq = handShakeRead(HANDSHAKE_CONNECTION_REQUEST);

		byte[] connRes;
		try {
			// Dumps the raw connection request in hex through the library's log writer.
			SGLogWriter.printHex(connReq);
			connRes = keyServer.keyInit(connReq);
		} catch (SGException e) {
			throw new IOException(e.getMessage());
		}

		handShakeWrite(HANDSHAKE_CONNECTION_RESPONSE, connRes);

		byte[] bindReq = handShakeRead(HANDSHAKE_BIND_REQUEST);

		byte[] bindRes;
		try {
			bindRes = keyServer.keyFinal(bindReq);
		} catch (SGException e) {
			throw new IOException(e.getMessage());
		}

		handShakeWrite(HANDSHAKE_BIND_RESPONSE, bindRes);

		handshake = true;
	}
}
