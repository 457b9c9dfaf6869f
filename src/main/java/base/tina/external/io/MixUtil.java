/*
 * Converts between an index and an 8-byte big-endian token through ByteUtil, so
 * mixIndex(mixToken(n)) gives back n for every long.
 */
package base.tina.external.io;

/**
 * Client and user indexes as the tokens of the wire (X10's tokens, X07's and X11's): the same
 * 8 bytes that ByteUtil gives for the newer packets that carry them.
 */
public final class MixUtil {

	public static byte[] mixToken(long index) {
		return ByteUtil.toBytes(index);
	}

	public static long mixIndex(byte[] token) {
		return ByteUtil.toLong(token);
	}
}
