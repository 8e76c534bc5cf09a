/*
 * Stores one server host string under "serverHost" in the "WiWo" preferences file and reads it
 * back, with MinaService.tcpHost as the fallback.
 */
package com.zenlavex.irhost.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenlavex.irhost.mina.MinaService;

public class ServerHostCache {

	private static final String SERVER_HOST = "serverHost";

	public static void saveServerHost(Context context, String ip) {
		if (context != null) {
			SharedPreferences sp = context.getSharedPreferences(
					"WiWo", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString(SERVER_HOST, ip);
			editor.commit();
		}
	}

	public static String getServerHost(Context context) {
		// MinaService.tcpHost is the result both for a null context and for a file with no saved
		// host.
		String host = MinaService.tcpHost;
		if (context != null) {
			SharedPreferences sp = context
					.getSharedPreferences("WiWo",
							Context.MODE_PRIVATE);
			host = sp.getString(SERVER_HOST, MinaService.tcpHost);
		}

		return host;
	}
}
