/*
 * Records per uid whether a socket is reached over the local network (UDP, 1) or the wide-area
 * network (TCP, 2), storing the int under the uid itself in the "wiwo" preferences file. The three
 * save methods differ only in where the uids come from, and each writes all of them in one commit.
 * getModel gives UDP when nothing is saved.
 */
package com.zenlavex.irhost.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenlavex.irhost.bo.Gateway;
import com.zenlavex.irhost.util.LogUtil;
import com.zenlavex.irhost.util.NetUtil;

import java.util.List;

public class SocketModelCahce {

	private static final String TAG = SocketModelCahce.class.getSimpleName();

	/**
	 * 局域网标识
	 */
	public static final int UDP = 1;
	
	/**
	 * 广域网标识
	 */
	public static final int TCP = 2;

	public static void saveModel(Context context, String uid, int model) {
		if (context == null) {
			LogUtil.e(TAG, "saveModel: context is null");
		} else {
			SharedPreferences sp = context.getSharedPreferences(
					"wiwo", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt(uid, model);
			editor.commit();
		}
	}

	/**
	 * Every uid in the array gets the same model; an empty array still commits, with no changes.
	 */
	public static void saveModels(Context context, String[] uids, int model) {
		if (context == null) {
			LogUtil.e(TAG, "saveModels: context is null");
		} else {
			SharedPreferences sp = context.getSharedPreferences(
					"wiwo", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			for (String uid : uids) {
				editor.putInt(uid, model);
			}
			editor.commit();
		}
	}
	
	/**
	 * Each gateway's uid becomes a key, so two gateways with the same uid share one entry.
	 */
	public static void saveModels(Context context, List<Gateway> gatewayList, int model) {
		if (context == null) {
			LogUtil.e(TAG, "saveModels: context is null");
		} else {
			SharedPreferences sp = context.getSharedPreferences(
					"wiwo", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			for (Gateway socket : gatewayList) {
				editor.putInt(socket.getUid(), model);
			}
			editor.commit();
		}
	}

	public static int getModel(Context context, String uid) {
		// UDP is also the result for a null context or uid, after an error is logged.
		int model = UDP;
		if (context == null || uid == null) {
			LogUtil.e(TAG, "getModel: context or uid is null");
		} else {
			SharedPreferences sp = context.getSharedPreferences(
					"wiwo", Context.MODE_PRIVATE);
			// The network check chooses the model only when no preferences object is returned: UDP
			// when NetUtil.checkNet reports 1, TCP otherwise.
			if (sp == null) {
				// 1: wifi network
				if (NetUtil.checkNet(context) == 1) {
					model = UDP;
				} else {
					model = TCP;
				}
			} else {
				model = sp.getInt(uid, UDP);
			}
		}
		return model;
	}
}
