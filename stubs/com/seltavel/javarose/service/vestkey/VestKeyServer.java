/*
 * Stand-in for the javarose crypto library (com.seltavel.javarose), which can't be had: only the
 * members that SnowChannel calls, with the work done by the JDK's own crypto.
 *
 * The server checks that it was given an X.509 certificate, but does not decrypt its private key:
 * the key's format is not one the JDK reads, and the passwords in the code are placeholders. The
 * handshake's key agreement is therefore not bound to the certificate.
 */
package com.seltavel.javarose.service.vestkey;

import com.seltavel.javarose.SGException;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

/**
 * Server side of the handshake: keyInit answers the client's public key with its own ephemeral one
 * and agrees on the session key; keyFinal decrypts the client's proof and answers it.
 */
public class VestKeyServer extends VestKey {

	public VestKeyServer(byte[] cert, byte[] privateKey, String password) throws SGException {
		try {
			CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert));
		} catch (CertificateException e) {
			throw new SGException("not an X.509 certificate", e);
		}
	}

	public VestKeyServer(VestKey negotiated) throws SGException {
		super(negotiated);
	}

	public byte[] keyInit(byte[] connReq) throws SGException {
		KeyPair keyPair = generateKeyPair();
		agree(keyPair, connReq);
		return keyPair.getPublic().getEncoded();
	}

	public byte[] keyFinal(byte[] bindReq) throws SGException {
		return encrypt(hash(decrypt(bindReq)));
	}
}
