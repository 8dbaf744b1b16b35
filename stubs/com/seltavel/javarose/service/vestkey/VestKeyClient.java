/*
 * Stand-in for the javarose crypto library (com.seltavel.javarose), which can't be had: only the
 * members that SnowChannel calls, with the work done by the JDK's own crypto.
 */
package com.seltavel.javarose.service.vestkey;

import com.seltavel.javarose.SGException;

import java.security.KeyPair;
import java.security.MessageDigest;

/**
 * Client side of the handshake: connect sends its ephemeral public key and agrees on the session
 * key with the server's; bind sends a random proof under that key and checks the server's answer.
 */
public class VestKeyClient extends VestKey {
	private KeyPair keyPair;
	private byte[] proof;

	public VestKeyClient() throws SGException {
		keyPair = generateKeyPair();
	}

	public VestKeyClient(VestKey negotiated) throws SGException {
		super(negotiated);
	}

	public byte[] requestConnect() {
		return keyPair.getPublic().getEncoded();
	}

	public void responseConnect(byte[] res) throws SGException {
		agree(keyPair, res);
	}

	public byte[] requestBind() throws SGException {
		proof = new byte[32];
		random.nextBytes(proof);
		return encrypt(proof);
	}

	public void responseBind(byte[] res) throws SGException {
		if (!MessageDigest.isEqual(hash(proof), decrypt(res)))
			throw new SGException("bind response does not match");
	}
}
