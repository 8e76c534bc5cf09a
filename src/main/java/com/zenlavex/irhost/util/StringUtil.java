package com.zenlavex.irhost.util;

import java.nio.charset.StandardCharsets;

/**
 * String checks and the little-endian byte helpers of the gateway protocol.
 */
public class StringUtil {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/** Characters that break the gateway's name field or SQL/markup. */
	private static final String INVALID_CHARS = "'\"\\<>&%";

	/** Punctuation allowed in a name besides letters and digits. */
	private static final String ALLOWED_PUNCTUATION = "-_.()";

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * True when the string contains any whitespace character. Null and "" give false, so
	 * DeviceTool.checkName reports those as an empty name, not as a name containing a blank.
	 */
	public static boolean isBlank(String s) {
		if (s == null) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			if (Character.isWhitespace(s.charAt(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return 0 when the string holds no invalid character, else the number of invalid
	 *         characters (quotes, backslash, &lt; &gt; &amp; % and control characters)
	 */
	public static int checkInvalidChars(String s) {
		int count = 0;
		if (s == null) {
			return count;
		}
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (INVALID_CHARS.indexOf(c) >= 0 || Character.isISOControl(c)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * @return true when the string is acceptable as a name: only letters (CJK included), digits
	 *         and the punctuation - _ . ( )
	 */
	public static boolean isConSpeCharacters(String s) {
		if (s == null) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (!Character.isLetterOrDigit(c) && ALLOWED_PUNCTUATION.indexOf(c) < 0) {
				return false;
			}
		}
		return true;
	}

	/** Reads 2 bytes little-endian, unsigned (the packet length at offset 2). */
	public static int byte2Int(byte[] buf, int off) {
		return (buf[off] & 0xFF) | ((buf[off + 1] & 0xFF) << 8);
	}

	/** Reads a 2-byte field little-endian, unsigned. */
	public static int byte2Int2(byte[] buf, int off) {
		return (buf[off] & 0xFF) | ((buf[off + 1] & 0xFF) << 8);
	}

	/** Reads a 4-byte field little-endian as an int. */
	public static int bytes2Int2(byte[] buf, int off) {
		return (buf[off] & 0xFF) | ((buf[off + 1] & 0xFF) << 8) | ((buf[off + 2] & 0xFF) << 16)
				| ((buf[off + 3] & 0xFF) << 24);
	}

	/** Reads a 4-byte field little-endian as an unsigned long. */
	public static long bytes2Long(byte[] buf, int off) {
		return bytes2Int2(buf, off) & 0xFFFFFFFFL;
	}

	/** Uppercase hex of buf[start..start+len), no separators. */
	public static String bytesToHexString(byte[] buf, int start, int len) {
		if (buf == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(len * 2);
		for (int i = start; i < start + len; i++) {
			sb.append(HEX[(buf[i] >> 4) & 0x0F]).append(HEX[buf[i] & 0x0F]);
		}
		return sb.toString();
	}

	/** Uppercase hex of the whole array, no separators. */
	public static String bytes2HexString(byte[] buf) {
		if (buf == null) {
			return null;
		}
		return bytesToHexString(buf, 0, buf.length);
	}

	/** Parses hex digits of either case, two per byte ("0A1b" gives 0x0A 0x1B). */
	public static byte[] hexStringToBytes(String hex) {
		if (hex == null) {
			return null;
		}
		int len = hex.length() / 2;
		byte[] b = new byte[len];
		for (int i = 0; i < len; i++) {
			int hi = Character.digit(hex.charAt(2 * i), 16);
			int lo = Character.digit(hex.charAt(2 * i + 1), 16);
			b[i] = (byte) ((hi << 4) | lo);
		}
		return b;
	}

	/** ASCII text of buf[start..start+len). */
	public static String bytesToString(byte[] buf, int len, int start) {
		return new String(buf, start, len, StandardCharsets.US_ASCII);
	}
}
