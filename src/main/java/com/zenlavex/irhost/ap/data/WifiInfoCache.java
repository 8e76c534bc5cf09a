/*
 * Stores one SSID and network id pair in the private "wifiInfo" preferences file. save overwrites
 * both values together, and each getter reads its own key back, with a default when nothing was
 * ever saved.
 */
package com.zenlavex.irhost.ap.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's own Wi-Fi, kept while the phone is on a device's AP.
 */
public class WifiInfoCache {

    private static final String NAME = "wifiInfo";
    private static final String SSID = "ssid";
    private static final String NETWORK_ID = "networkId";

    public static void save(Context context, String ssid, int networkId) {
        SharedPreferences.Editor editor = context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit();
        editor.putString(SSID, ssid);
        editor.putInt(NETWORK_ID, networkId);
        // commit writes synchronously, so a getter called right after save already sees the new
        // values.
        editor.commit();
    }

    public static String getSSID(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(SSID, null);
    }

    public static int getNetworkId(Context context) {
        // -1 comes back when no network id was ever saved.
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getInt(NETWORK_ID, -1);
    }
}
