/*
 * Three-value enum for whether session frames are encrypted.
 */
package com.pelnelor.tina.net.crypt;

/**
 * Whether the frames of a session are encrypted: UNKNOWN until the handshake ends, then
 * ENCRYPTED, or PLAIN when a peer declined.
 */
public enum CryptMode {
	UNKNOWN, ENCRYPTED, PLAIN
}
