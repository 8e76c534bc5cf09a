/*
 * Reacts to screen-on broadcasts by reconnecting every stored gateway when NetUtil reports a
 * network. The gateway list is read from GatewayDao on a background thread, then each uid is
 * handed to a fresh Reconnect on the main thread; screen-off is ignored.
 */
package com.zenlavex.irhost.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.zenlavex.irhost.bo.Gateway;
import com.zenlavex.irhost.control.Reconnect;
import com.zenlavex.irhost.dao.GatewayDao;
import com.zenlavex.irhost.util.NetUtil;

import java.util.List;

/** 
 * 屏幕亮灭广播接收器 
 */  
public class ScreenBroadcastReceiver extends BroadcastReceiver {  
    private static final String TAG = "ScreenBroadcastReceiver";
    
	@Override  
    public void onReceive(Context context, Intent intent) {  
        String action = intent.getAction();  
        if (Intent.ACTION_SCREEN_ON.equals(action)) {  
        	int net = NetUtil.checkNet(context);
        	// Only -1 from checkNet skips reconnecting; any other value, 0 included, goes ahead.
        	if (net != -1) {
        		reconnect(context);// 屏幕开启变亮
        	}
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {  
            ;// 屏幕关闭
        }  
    }  
    
    private void reconnect(final Context context) {
    	new AsyncTask<Void, Void, List<Gateway>>() {
			@Override
			protected List<Gateway> doInBackground(Void... arg0) {
				return new GatewayDao(context).queryallGateways();
			}
			
			@Override
			protected void onPostExecute(List<Gateway> result) {
				for (Gateway gateway : result) {
					// The result callback is empty, so the outcome of each reconnect is not acted
					// on here.
					new Reconnect() {
						@Override
						public void reconnectResult(String reconnectUid, int result) {
						}
					}.reconnect(context, gateway.getUid(), true);
				}
			}
		}.execute();
    }
}
