package com.zenlavex.irhost.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.zenlavex.irhost.ap.util.ApUtil;
import com.zenlavex.irhost.constants.NetType;

public class NetUtil {

	private Context context;

	public NetUtil(Context context) {
		this.context = context;
	}

	/**
	 * @return -1 no network, 1 Wi-Fi, 2 any other connected network
	 */
	public static int checkNet(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		if (info == null || !info.isConnected()) {
			return -1;
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
	}

	/**
	 * @return NetType.NET_ERROR, NetType.WIFI or NetType.GPRS
	 */
	public static int judgeNetConnect(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		if (info == null || !info.isConnected()) {
			return NetType.NET_ERROR;
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? NetType.WIFI : NetType.GPRS;
	}

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	/**
	 * @return the SSID of the current Wi-Fi connection without surrounding double quotes, or null
	 *         when there is no connection info
	 */
	public String getCurrentSSID() {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
		if (info == null) {
			return null;
		}
		return ApUtil.removeDoubleQuotes(info.getSSID());
	}
}
