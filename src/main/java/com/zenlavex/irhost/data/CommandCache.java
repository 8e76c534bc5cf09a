/*
 * Keeps, per socket uid and device index, the last command saved and a "previous" copy, in the
 * preferences that BaseCache supplies. saveCommand writes both slots in one commit, except for
 * "311004", which only replaces the current slot, so getPreviousCommand keeps returning the last
 * other command.
 */
package com.zenlavex.irhost.data;

import android.content.Context;
import android.content.SharedPreferences;

public class CommandCache extends BaseCache {

	private static final String TAG = "CommandCache";
	
	private static final String PREVIOUS = "previous";
	
	public static void saveCommand(Context context, String sockectUid,
			int devIndex, String command) {
		if (context == null || sockectUid == null || command == null) {
			return;
		}
		// Locks on the interned string "CommandCache", not on the class monitor that getCommand
		// takes, so the two do not exclude each other.
		synchronized (TAG) {			
			String key = getKey(sockectUid, devIndex, false);
			SharedPreferences.Editor editor = getEditor(context);
			editor.putString(key, command);
			if(!command.equals("311004")){
				key = getKey(sockectUid, devIndex, true);
				editor.putString(key, command);
			}
			
			editor.commit();			
		}
	}	
	
	public static String getPreviousCommand(Context context, String sockectUid,
			int devIndex) {
		String command = null;
		if (context == null || sockectUid == null) {
			return command;
		}	
		String key = getKey(sockectUid, devIndex, true);
		command = getSharedPreferences(context).getString(key, null);
		return command;
	}
	
	/**
	 * Example: uid "s1" and index 3 give "previouss13" with previous set, and "s13" without it.
	 */
	private static String getKey(String sockectUid,int devIndex, boolean previous){
		String key = null;
		if(previous){
			key = PREVIOUS + sockectUid + devIndex;
		}else{
			key = sockectUid + devIndex;
		}
		return key;
	}
	
	// 调用方法时加入线程同步
	public synchronized static String getCommand(Context context, String sockectUid,
			int devIndex) {
		String command = null;
		if (context == null || sockectUid == null) {
			return command;
		}
		String key = getKey(sockectUid, devIndex, false);
		command = getSharedPreferences(context).getString(key, null);
		return command;
	}

}
