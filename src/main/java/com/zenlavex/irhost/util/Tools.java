package com.zenlavex.irhost.util;

import java.nio.charset.StandardCharsets;

public class Tools {

	/** Gap between two bases handed out by getIndex, room for the offsets callers add. */
	private static final int INDEX_STEP = 10000;

	private static int lastIndex;

	/**
	 * Writes value into n bytes, little-endian (the lowest byte first).
	 */
	public static byte[] itob(int value, int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n && i < 4; i++) {
			b[i] = (byte) (value >> (8 * i));
		}
		return b;
	}

	/**
	 * ASCII text up to the first 0x00 or 0xFF padding byte.
	 */
	public static String bytesToString(byte[] buf) {
		int len = 0;
		while (len < buf.length && buf[len] != 0 && buf[len] != (byte) 0xFF) {
			len++;
		}
		return new String(buf, 0, len, StandardCharsets.US_ASCII);
	}

	/**
	 * Base for new irIndex values: the current time in seconds, kept below 1e9 so callers can add
	 * offsets without overflow, and always at least INDEX_STEP above the previous base so two
	 * parses in a row do not overlap.
	 */
	public static synchronized int getIndex() {
		int index = (int) ((System.currentTimeMillis() / 1000) % 1000000000L);
		if (index < lastIndex + INDEX_STEP) {
			index = lastIndex + INDEX_STEP;
		}
		lastIndex = index;
		return index;
	}
}
