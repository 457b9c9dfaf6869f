/*
 * Computes the SHA-256 digest of a byte array and turns the checked missing-algorithm exception
 * into an unchecked one.
 */
package base.tina.external.encrypt;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class TinaCrypt {

	public byte[] sha256(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
