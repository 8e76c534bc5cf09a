package com.zenlavex.irhost.application;

import android.content.Context;

import com.zenlavex.irhost.util.LogUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends every uncaught exception to "crash.log" in the app's files folder, then passes it on to
 * the handler that was installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "CrashHandler";
	private static final String FILE_NAME = "crash.log";
	private static CrashHandler instance;

	private Context context;
	private Thread.UncaughtExceptionHandler defaultHandler;

	private CrashHandler() {
	}

	public static synchronized CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}

	/**
	 * Keeps the application context and the current default handler, then installs this one.
	 * Calling it again does not make this handler its own successor.
	 */
	public void setCustomCrashHanler(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (current != this) {
			defaultHandler = current;
		}
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		LogUtil.e(TAG, "uncaughtException()-thread:" + thread.getName() + "," + ex);
		saveCrashInfo(thread, ex);
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}

	private void saveCrashInfo(Thread thread, Throwable ex) {
		if (context == null) {
			return;
		}
		File file = new File(context.getFilesDir(), FILE_NAME);
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
		PrintWriter writer = null;
		try {
			writer = new PrintWriter(new FileWriter(file, true));
			writer.println(time + " thread:" + thread.getName());
			ex.printStackTrace(writer);
			writer.println();
			writer.flush();
		} catch (IOException e) {
			LogUtil.e(TAG, "saveCrashInfo()-" + e);
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}
}
