/*
 * Mutable per-session state shared by the handshake code and SecureFilter; every field is
 * volatile, so a write on one thread is seen on the others.
 */
package com.pelnelor.tina.net.protocol.link.secure;

import com.pelnelor.tina.net.crypt.CryptMode;

/**
 * The protocol state of one session, kept as its context: the status of the hello exchange
 * (780 once the peer answered the hello) and the encryption handshake (key id, seed, RC4 key,
 * mode). SecureFilter encrypts the frames it writes once the mode is ENCRYPTED.
 */
public class SecureContext {

	/** the status of the hello exchange: 780 once the peer has answered the hello */
	public static final int HELLO_DONE = 780;

	/**
	 * SecureFilter sets this to HELLO_DONE on the first hello it decodes; init resets it to 0, so
	 * the next hello counts again.
	 */
	public volatile int statusCode;

	public volatile int pubKeyId;

	private volatile int seed;

	private volatile byte[] encryptKey;

	private volatile CryptMode cryptMode = CryptMode.UNKNOWN;

	/** Starts the hello exchange and the handshake afresh. */
	public void init() {
		// Every field returns to its start value, including mode UNKNOWN, so no frame is encrypted
		// until the mode is set again.
		statusCode = 0;
		pubKeyId = 0;
		seed = 0;
		encryptKey = null;
		cryptMode = CryptMode.UNKNOWN;
	}

	public int getSeed() {
		return seed;
	}

	public void setSeed(int seed) {
		this.seed = seed;
	}

	public byte[] getEncryptKey() {
		return encryptKey;
	}

	public void setEncryptKey(byte[] encryptKey) {
		this.encryptKey = encryptKey;
	}

	public CryptMode getCryptMode() {
		return cryptMode;
	}

	public void setCryptMode(CryptMode cryptMode) {
		this.cryptMode = cryptMode;
	}
}
