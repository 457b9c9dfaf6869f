/*
 * Text helpers for the IO layer: hex output of bytes, and a split of a URL by position that does
 * no validation.
 */
package base.tina.external.io;

public final class IoUtil {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/** Lower-case hex of the bytes, two digits each. */
	public static String bin2Hex(byte[] b) {
		char[] c = new char[b.length << 1];
		for (int i = 0; i < b.length; i++) {
			// Example: byte -2 (0xFE) gives 'f' from the high nibble, masked after the arithmetic
			// shift, and 'e' from the low one.
			c[i << 1] = HEX[(b[i] >> 4) & 0xf];
			c[(i << 1) + 1] = HEX[b[i] & 0xf];
		}
		return new String(c);
	}

	/**
	 * Splits scheme://host:port/path into {scheme, host, port, path}; a part that is missing is
	 * null, for example "ws://203.0.113.10:5226" gives {"ws", "203.0.113.10", "5226", null}.
	 */
	public static String[] splitURL(String url) {
		String[] parts = new String[4];
		int start = url.indexOf("://");
		if (start >= 0) {
			parts[0] = url.substring(0, start);
			start += 3;
		} else {
			start = 0;
		}
		// The path starts at the first slash after the scheme, so a query stays in it.
		int slash = url.indexOf('/', start);
		String hostPort = slash < 0 ? url.substring(start) : url.substring(start, slash);
		if (slash >= 0) {
			parts[3] = url.substring(slash);
		}
		// The last colon separates host from port. With no colon the port stays null, and with no
		// scheme parts[0] stays null.
		int colon = hostPort.lastIndexOf(':');
		if (colon < 0) {
			parts[1] = hostPort;
		} else {
			parts[1] = hostPort.substring(0, colon);
			parts[2] = hostPort.substring(colon + 1);
		}
		return parts;
	}
}
