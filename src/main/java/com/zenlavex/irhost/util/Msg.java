package com.zenlavex.irhost.util;

import android.os.Handler;

public class Msg {

	/**
	 * Removes every pending message and callback of the handler; null is ignored.
	 */
	public static void removeAll(Handler handler) {
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
	}
}
