package com.zenlavex.irhost.ap.util;

public class ApUtil {

    /**
     * "\"WiWo-1\"" gives "WiWo-1"; a name without surrounding quotes, or null, comes back as it is.
     */
    public static String removeDoubleQuotes(String ssid) {
        if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }
}
