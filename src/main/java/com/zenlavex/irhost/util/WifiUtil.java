package com.zenlavex.irhost.util;

import android.content.Context;

public class WifiUtil {

	/**
	 * Returns the current Wi-Fi SSID from NetUtil, with quotes removed, or null.
	 */
	public static String getWifiSSID(Context context) {
		return new NetUtil(context).getCurrentSSID();
	}
}
