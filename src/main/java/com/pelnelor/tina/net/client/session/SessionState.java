/*
 * Integer constants for the session stages, numbered 1 to 5 with no gaps.
 */
package com.pelnelor.tina.net.client.session;

/**
 * The stages of a push session, from 1.
 */
public final class SessionState {
	public static final int INIT = 1;
	public static final int CONNECTED = 2;
	public static final int ENCRYPTING = 3;
	public static final int ENCRYPTED = 4;
	public static final int PLAIN_TEXT = 5;
}
