package com.zenlavex.irhost.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Plain Context broadcasts (not LocalBroadcastManager).
 */
public class BroadcastUtil {

	public static void recBroadcast(BroadcastReceiver receiver, Context context, String action) {
		context.registerReceiver(receiver, new IntentFilter(action));
	}

	/**
	 * A null receiver or context, or a receiver that was never registered, is ignored.
	 */
	public static void unregisterBroadcast(BroadcastReceiver receiver, Context context) {
		if (receiver == null || context == null) {
			return;
		}
		try {
			context.unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
			// not registered
		}
	}

	public static void sendBroadcast(Context context, Intent intent) {
		context.sendBroadcast(intent);
	}

	/**
	 * Sends action with the int extra "flag".
	 */
	public static void sendBroadcast(Context context, int flag, String action) {
		Intent intent = new Intent(action);
		intent.putExtra("flag", flag);
		context.sendBroadcast(intent);
	}
}
