package com.zenlavex.irhost.util;

import android.content.Context;
import android.content.Intent;

import com.zenlavex.irhost.application.IrHostApp;

/**
 * Model strings are a 3-letter product prefix and a number: "SOC002" is a socket of device
 * version 2, "IRD013" an allone with irdNumber 13.
 */
public class AppTool {

	private static final String TAG = "AppTool";

	public static String toUpper(String s) {
		return s == null ? null : s.toUpperCase();
	}

	/**
	 * @return 0 socket ("SOC"), 1 allone ("IRD"), -1 anything else
	 */
	public static int obtainProduct(String model) {
		if (model == null) {
			return -1;
		}
		String m = model.toUpperCase();
		if (m.startsWith("SOC")) {
			return 0;
		} else if (m.startsWith("IRD")) {
			return 1;
		}
		return -1;
	}

	/**
	 * @return the number after the prefix of a socket model, 0 otherwise
	 */
	public static int getDeviceVersion(String model) {
		return obtainProduct(model) == 0 ? modelNumber(model) : 0;
	}

	/**
	 * @return the number after "IRD" of an allone model, 0 otherwise
	 */
	public static int obtainIrdNumber(String model) {
		return obtainProduct(model) == 1 ? modelNumber(model) : 0;
	}

	private static int modelNumber(String model) {
		try {
			return Integer.parseInt(model.substring(3).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Marks the application as exiting and sends the "exit" broadcast HeartbeetTask stops on.
	 */
	public static void exitApp(Context context) {
		LogUtil.d(TAG, "exitApp()");
		IrHostApp.getInstance().setExitApp(true);
		BroadcastUtil.sendBroadcast(context, new Intent("exit"));
	}
}
