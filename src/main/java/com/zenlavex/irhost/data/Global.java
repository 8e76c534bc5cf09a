/*
 * Holds a process-wide concurrent map of status integers keyed by string, and stores a single
 * restart integer in the "wiwo2" preferences file.
 */
package com.zenlavex.irhost.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.ConcurrentHashMap;

public class Global {

	/**
	 * Shared across threads; ConcurrentHashMap accepts no null keys or values.
	 */
	public static ConcurrentHashMap<String ,Integer> statusMap = new ConcurrentHashMap<String ,Integer>();
	
	private static final String RESTART = "restart";
	
	public static void saveRestart(Context context, int restart) {
		if (context != null) {
			SharedPreferences sp = context.getSharedPreferences("wiwo2", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt(RESTART, restart);
			editor.commit();
		}
	}

	/**
	 * Returns 0 when the context is null or no restart value was ever saved.
	 */
	public static int getRestart(Context context) {
		int restart = 0;
		if (context != null) {
			SharedPreferences sp = context
					.getSharedPreferences("wiwo2", Context.MODE_PRIVATE);
			restart = sp.getInt(RESTART, 0);
		}
		return restart;
	}
	
}
