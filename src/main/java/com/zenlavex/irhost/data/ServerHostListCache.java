/*
 * Stores an ordered host list in the "WiWo" file as a size entry plus one entry per index, such as
 * serverHostList0 and serverHostList1. A lookup for an unsaved index falls back to the single host
 * from ServerHostCache, so a loop from 0 to getServerHostCount always gets a string.
 */
package com.zenlavex.irhost.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

public class ServerHostListCache {

	private static final String TAG = ServerHostCache.class.getSimpleName();

	private static final String SERVER_HOST_LIST = "serverHostList";

	private static final String SERVER_HOST_LIST_SIZE = "serverHostListSize";

	public static void saveServerHostList(Context context,
			ArrayList<String> ipLists) {
		if (context != null) {
			// An empty list leaves the stored size and hosts unchanged.
			if (ipLists.size() == 0) {
				return;
			}
			SharedPreferences sp = context.getSharedPreferences(
					"WiWo", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			// A shorter list lowers the size but leaves the higher-index entries in the file; only
			// the count keeps them from being read in a loop.
			editor.putInt(SERVER_HOST_LIST_SIZE, ipLists.size());
			for (int i = 0; i < ipLists.size(); i++) {
				editor.remove(SERVER_HOST_LIST + i);
				editor.putString(SERVER_HOST_LIST + i, ipLists.get(i));
			}
			editor.commit();
		}
	}

	public static String getServerHost(Context context, int ipNum) {
		if (context != null) {
			SharedPreferences sp = context
					.getSharedPreferences("WiWo",
							Context.MODE_PRIVATE);
			String host = sp.getString(SERVER_HOST_LIST + ipNum,
					ServerHostCache.getServerHost(context));
			return host;
		} else {
			return ServerHostCache.getServerHost(context);
		}
	}

	public static int getServerHostCount(Context context) {
		int count = 0;
		if (context != null) {
			SharedPreferences sp = context
					.getSharedPreferences("WiWo",
							Context.MODE_PRIVATE);
			count = sp.getInt(SERVER_HOST_LIST_SIZE, 0);
		}
		return count;
	}

}
