/*
 * Generates one RSA key pair and uses it for both halves of the exchange. createKeyExchange
 * publishes the public key and records its id in the session's SecureContext, and decryptSeedKey
 * later opens the peer's reply with the private key. KeyCipher is the other side's half: it
 * derives a 16-byte key from seed text and seals it. Only createKeyExchange on a non-plain crypto
 * creates the pair, so decryptSeedKey returns null until that has run.
 */
package com.pelnelor.tina.net.security.cipher;

import base.tina.external.io.Session;

import com.pelnelor.tina.net.protocol.link.secure.SecureContext;
import com.pelnelor.tina.net.protocol.packet.handshake.KeyExchange;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * The key side of the encryption handshake: the side that is asked for encryption offers an RSA
 * public key (KeyExchange), the other side seals a fresh RC4 key with it (SeedKey), and both then
 * use that RC4 key on the frames. A crypto made plain declines encryption.
 */
public final class HandshakeCrypto {
    /**
     * PKCS#1 v1.5 padding lets a 2048-bit key seal up to 245 bytes, which is ample for the 16-byte
     * key.
     */
    private static final String RSA = "RSA/ECB/PKCS1Padding";

    public final SecureRandom random = new SecureRandom();

    public final KeyCipher keyCipher = new KeyCipher();

    private final int pubKeyId;

    private final boolean plain;

    /**
     * getKeyPair creates this lazily and keeps it for the life of the object, so every KeyExchange
     * from it offers the same key.
     */
    private KeyPair keyPair;

    public HandshakeCrypto(int pubKeyId, boolean plain) {
        this.pubKeyId = pubKeyId;
        this.plain = plain;
    }

    /**
     * The public key offered to the peer; its id is kept in the session context, so a SeedKey
     * sealed with another key is refused.
     */
    public KeyExchange createKeyExchange(int peerKeyId, Session channel) {
        KeyExchange x01 = new KeyExchange();
        x01.encrypt = !plain;
        if (!plain) {
            x01.pubKey = getKeyPair().getPublic().getEncoded();
            x01.pubKeyId = pubKeyId;
            ((SecureContext) channel.getContext()).pubKeyId = pubKeyId;
        }
        return x01;
    }

    /**
     * Returns null when the key id is not ours or the cipher does not open.
     */
    public byte[] decryptSeedKey(int keyId, byte[] cipher) {
        if (keyId != pubKeyId || keyPair == null || cipher == null) {
            return null;
        }
        try {
            Cipher rsa = Cipher.getInstance(RSA);
            rsa.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
            return rsa.doFinal(cipher);
        } catch (GeneralSecurityException e) {
            // Bad padding or a wrong key also ends here, so callers cannot tell a corrupt cipher
            // from a foreign one.
            return null;
        }
    }

    private synchronized KeyPair getKeyPair() {
        if (keyPair == null) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048, random);
                keyPair = generator.generateKeyPair();
            } catch (GeneralSecurityException e) {
                // The checked exception is rethrown unchecked, so createKeyExchange fails at once
                // if RSA is unavailable.
                throw new SecurityException(e);
            }
        }
        return keyPair;
    }

    public static final class KeyCipher {
        /**
         * Room for one block sealed with a 2048-bit RSA key.
         */
        public byte[] getCipherBuf() {
            return new byte[256];
        }

        /**
         * Derives a 16-byte RC4 key from the seed text, seals it with the peer's public key into
         * buf and returns the key.
         */
        public byte[] _getRc4Key(String seed, byte[] pubKey, byte[] buf) {
            try {
                // SHA-256 yields 32 bytes, of which only the first 16 are kept as the key.
                byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8")), 16);
                Cipher rsa = Cipher.getInstance(RSA);
                rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(pubKey)));
                byte[] sealed = rsa.doFinal(key);
                // The sealed block is as long as the peer's modulus, 256 bytes for a 2048-bit key,
                // so a buffer from getCipherBuf fits it exactly; a larger key would not fit.
                System.arraycopy(sealed, 0, buf, 0, sealed.length);
                return key;
            } catch (Exception e) {
                throw new SecurityException(e);
            }
        }
    }
}
