/*
 * Converts between byte arrays and lower-case hex text, writing two characters per byte with the
 * high nibble first.
 */
package au.gov.welsarix.childsupport.security.utils;

/**
 * Converts bytes to and from the lower-case hex text that SecurityUtils stores.
 */
public class HexEncoder {

	private static final String HEX = "0123456789abcdef";

	public static String toHex(byte[] buf) {
		StringBuilder result = new StringBuilder(2 * buf.length);
		for (byte b : buf) {
			// Masking with 0x0f after the shift drops the sign bits of a negative byte. For
			// example, -1 becomes "ff".
			result.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
		}
		return result.toString();
	}

	public static byte[] toByte(String hexString) {
		// Integer division halves the length, so a trailing odd character is ignored.
		// Integer.parseInt throws for a non-hex pair.
		int len = hexString.length() / 2;
		byte[] result = new byte[len];
		for (int i = 0; i < len; i++) {
			result[i] = (byte) Integer.parseInt(hexString.substring(2 * i, 2 * i + 2), 16);
		}
		return result;
	}
}
