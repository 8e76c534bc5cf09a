/*
 * Shows toasts from a string resource, either at once on the calling thread or posted to a
 * handler's thread; showToast uses the short duration.
 */
package com.zenlavex.irhost.util;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

public class ToastUtil {

	public static void show(Context context, int resId, int duration) {
		Toast.makeText(context, resId, duration).show();
	}

	/**
	 * For callers on worker threads: the toast is shown from the handler's thread.
	 */
	public static void show(final Context context, Handler handler, final int resId, final int duration) {
		// Without a handler, the toast is shown at once on the calling thread.
		if (handler == null) {
			show(context, resId, duration);
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				show(context, resId, duration);
			}
		});
	}

	public static void showToast(Context context, int resId) {
		show(context, resId, Toast.LENGTH_SHORT);
	}
}
