package com.zenlavex.irhost.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the session id in the "wiwo" file so it survives the in-memory value in IrHostApp.
 */
public class SessionIdCache extends BaseCache {

	private static final String TAG = "SessionIdCache";

	private static final String SESSION_ID = "sessionId";

	/**
	 * Returns 0 when context is null or no session id was saved.
	 */
	public static int getSessionId(Context context) {
		if (context == null) {
			return 0;
		}
		return getSharedPreferences(context).getInt(SESSION_ID, 0);
	}

	/**
	 * A null context saves nothing.
	 */
	public static void saveSessionId(Context context, int sessionId) {
		if (context == null) {
			return;
		}
		SharedPreferences.Editor editor = getEditor(context);
		editor.putInt(SESSION_ID, sessionId);
		editor.commit();
	}

}
