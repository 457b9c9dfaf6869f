/*
 * Converts between a long and its big-endian byte form.
 */
package base.tina.external.io;

public final class ByteUtil {

	/** The 8 bytes of the value, most significant first. */
	public static byte[] toBytes(long value) {
		byte[] b = new byte[8];
		for (int i = 7; i >= 0; i--) {
			b[i] = (byte) value;
			value >>>= 8;
		}
		return b;
	}

	/** The value of up to 8 bytes, most significant first; null gives 0. */
	public static long toLong(byte[] b) {
		long value = 0;
		if (b != null) {
			for (int i = 0; i < b.length && i < 8; i++) {
				// Masking with 0xff stops sign extension. Example: {0x01, 0xFF} gives 0x01FF =
				// 511. Bytes past the eighth are ignored.
				value = (value << 8) | (b[i] & 0xff);
			}
		}
		return value;
	}
}
