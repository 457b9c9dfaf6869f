/*
 * Holds a single TinaCrypt instance in a public static final field, shared by every caller in the
 * process.
 */
package com.pelnelor.sdk.push;

import base.tina.external.encrypt.TinaCrypt;

public final class CryptHolder {
    public static final TinaCrypt tinaCrypt = new TinaCrypt();
}
