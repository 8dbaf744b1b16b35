/*
 * Stand-in for the javarose crypto library (com.seltavel.javarose), which can't be had: only the
 * members that SnowChannel calls, with the work done by the JDK's own crypto.
 */
package com.seltavel.javarose.service.vestkey;

import com.seltavel.javarose.SGException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds the session key that a handshake negotiated (X25519 agreement, hashed with SHA-256 into an
 * AES-256 key) and encrypts with it: AES-GCM, a fresh random 12-byte IV sent before each
 * ciphertext.
 */
public abstract class VestKey {
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;
	protected static final SecureRandom random = new SecureRandom();

	private SecretKey sessionKey;

	protected VestKey() {
	}

	/** Takes the session key already negotiated by the given key. */
	protected VestKey(VestKey negotiated) {
		sessionKey = negotiated.sessionKey;
	}

	public byte[] encrypt(byte[] data) throws SGException {
		byte[] iv = new byte[IV_LENGTH];
		random.nextBytes(iv);
		try {
			byte[] sealed = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(data);
			byte[] result = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
			System.arraycopy(sealed, 0, result, IV_LENGTH, sealed.length);
			return result;
		} catch (GeneralSecurityException e) {
			throw new SGException("encryption failed", e);
		}
	}

	/** Throws SGException for data sealed under another key, or altered. */
	public byte[] decrypt(byte[] data) throws SGException {
		if (data.length < IV_LENGTH)
			throw new SGException("ciphertext is too short");
		try {
			return cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(data, IV_LENGTH))
					.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
		} catch (GeneralSecurityException e) {
			throw new SGException("decryption failed", e);
		}
	}

	private Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, sessionKey, new GCMParameterSpec(TAG_BITS, iv));
		return cipher;
	}

	protected static KeyPair generateKeyPair() throws SGException {
		try {
			return KeyPairGenerator.getInstance("X25519").generateKeyPair();
		} catch (GeneralSecurityException e) {
			throw new SGException("key pair generation failed", e);
		}
	}

	/** Agrees on the session key from this side's key pair and the peer's encoded public key. */
	protected void agree(KeyPair own, byte[] peerPublicKey) throws SGException {
		try {
			PublicKey peer = KeyFactory.getInstance("X25519")
					.generatePublic(new X509EncodedKeySpec(peerPublicKey));
			KeyAgreement agreement = KeyAgreement.getInstance("X25519");
			agreement.init(own.getPrivate());
			agreement.doPhase(peer, true);
			sessionKey = new SecretKeySpec(hash(agreement.generateSecret()), "AES");
		} catch (GeneralSecurityException e) {
			throw new SGException("key agreement failed", e);
		}
	}

	/** SHA-256: derives the session key, and is the server's answer to a client's bind proof. */
	protected static byte[] hash(byte[] data) throws SGException {
		try {
			return MessageDigest.getInstance("SHA-256").digest(data);
		} catch (GeneralSecurityException e) {
			throw new SGException("hash failed", e);
		}
	}
}
