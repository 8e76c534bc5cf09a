package com.zenlavex.irhost.util;

public class CommandUtil {

	/**
	 * TV key number to command: keys 0..63 give "31" + (1000 + keynum), so key 4 is "311004".
	 *
	 * @return null for an unknown key
	 */
	public static String tvKeynum2Command(int keynum) {
		if (keynum < 0 || keynum > 63) {
			return null;
		}
		return "31" + (1000 + keynum);
	}
}
