package com.zenlavex.irhost.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Shared access to the "wiwo" preferences file for the caches that extend it.
 */
public class BaseCache {

	private static final String FILE_NAME = "wiwo";

	public static SharedPreferences getSharedPreferences(Context context) {
		return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}

	public static SharedPreferences.Editor getEditor(Context context) {
		return getSharedPreferences(context).edit();
	}

}
