package com.zenlavex.irhost.ap.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenlavex.irhost.util.BroadcastUtil;

/**
 * Broadcasts of the AP set-up. The context of the last registration is kept, so that APSocket, which has none,
 * can deliver the module's answers.
 */
public class ApBroadcastUtil {

    private static Context sContext;

    public static String getAction(String name) {
        return "com.zenlavex.irhost.ap." + name;
    }

    public static void recBroadcast(BroadcastReceiver receiver, Context context, String action) {
        sContext = context.getApplicationContext();
        BroadcastUtil.recBroadcast(receiver, context, action);
    }

    public static void unregisterBroadcast(BroadcastReceiver receiver, Context context) {
        BroadcastUtil.unregisterBroadcast(receiver, context);
    }

    public static void sendBroadcast(Intent intent) {
        if (sContext != null) {
            BroadcastUtil.sendBroadcast(sContext, intent);
        }
    }
}
