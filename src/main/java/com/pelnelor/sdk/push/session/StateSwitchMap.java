package com.pelnelor.sdk.push.session;

import com.pelnelor.tina.net.client.session.SessionState;

/**
 * The branch of PushSession.onSessionEvent for each state, at index state - 1: 1 while the hello
 * is answered, 2 while the encryption handshake ends, 0 (nothing) otherwise.
 */
final class StateSwitchMap {
    static final int[] INDEX = new int[SessionState.PLAIN_TEXT];

    static {
        INDEX[SessionState.CONNECTED - 1] = 1;
        INDEX[SessionState.ENCRYPTING - 1] = 2;
    }
}
