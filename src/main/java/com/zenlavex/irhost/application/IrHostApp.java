/*
 * Keeps process-wide app state in one Application subclass: on start it sets up the crash handler
 * and starts MinaService, and the rest is mutable fields that other code reads and writes through
 * plain getters and setters. Only the session id outlives the process: getSessionId falls back to
 * SessionIdCache while the in-memory value is 0, and setSessionId writes to both.
 */
package com.zenlavex.irhost.application;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.zenlavex.irhost.bo.Table;
import com.zenlavex.irhost.data.SessionIdCache;
import com.zenlavex.irhost.mina.MinaService;

import java.util.Map;

public class IrHostApp extends Application {
	private static final String TAG = "IrHostApp";
	private static IrHostApp instance;
	private int activityFlag;
	private  String currentUid;
	private int currentAciton;
	private int currentTableNo;
	private Table currentTable;//当前使用的遥控器
	private boolean exitApp;//退出应用程序的标志
	/**
	 * A public static field, so it is set directly by other code rather than through a setter, and
	 * it is shared across all IrHostApp objects.
	 */
	public static boolean isEnter;
	private int sessionId;
	private int netStatus;
	/**
	 * The setter stores the caller's map itself and the getter returns that same reference, so a
	 * change made through any holder is seen by all of them.
	 */
	private Map<String, Integer> hasRtSockets_map;
	private int inputType;
	private int syncType; //同步方式
	private int reconnectType;
	private boolean isDoubleBack;
	
	/**
	 * Creates the object on the first call and returns that same object afterwards; being
	 * synchronized, two threads calling it together cannot both see null and build two.
	 */
	public static synchronized IrHostApp getInstance() {  
        if (instance == null) {  
            instance = new IrHostApp();  
        }  
        return instance;  
    }

	@Override
	public void onCreate() {
		super.onCreate();
		// Crash handling is set up first and the background service second; both run once per
		// process, since Android calls Application.onCreate once per process start.
		CrashHandler crashHandler = CrashHandler.getInstance();
        //注册crashHandler 
		crashHandler.setCustomCrashHanler(getApplicationContext());
		startService(new Intent(this, MinaService.class));
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
		// Runs only in emulated processes, never on a device: there MinaService stops itself on
		// the exit-app broadcast.
		this.stopService(new Intent(this, MinaService.class));
	}
	public int getActivityFlag() {
		return activityFlag;
	}
	public void setActivityFlag(int activityFlag) {
		this.activityFlag = activityFlag;
	}
	public String getCurrentUid() {
		return currentUid;
	}
	public void setCurrentUid(String currentUid) {
		this.currentUid = currentUid;
	}
	public int getCurrentAciton() {
		return currentAciton;
	}
	public void setCurrentAciton(int currentAciton) {
		this.currentAciton = currentAciton;
	}
	public int getCurrentTableNo() {
		return currentTableNo;
	}
	public void setCurrentTableNo(int currentTableNo) {
		this.currentTableNo = currentTableNo;
	}
	public Table getCurrentTable() {
		return currentTable;
	}
	public void setCurrentTable(Table currentTable) {
		this.currentTable = currentTable;
	}
	public boolean isExitApp() {
		return exitApp;
	}
	public void setExitApp(boolean exitApp) {
		this.exitApp = exitApp;
	}
	
	/**
	 * 如果sessionId=0尝试从SessionIdCache读一遍
	 */
	public int getSessionId(Context context) {
		// Zero also means "not known yet": if SessionIdCache returns 0 too, the field stays 0 and
		// every later call reads the cache again until a nonzero id is stored.
		if (sessionId == 0) {
			sessionId = SessionIdCache.getSessionId(context);
		}
		return this.sessionId;
	}
	public void setSessionId(Context context, int sessionId) {
		// Memory and SessionIdCache are written together, so a new process, whose field starts at
		// 0, recovers the id through getSessionId.
		this.sessionId = sessionId;
		SessionIdCache.saveSessionId(context, sessionId);
	}
	public int getNetStatus() {
		return netStatus;
	}
	public void setNetStatus(int netStatus) {
		this.netStatus = netStatus;
	}
	public Map<String, Integer> getHasRtSockets_map() {
		return hasRtSockets_map;
	}
	public void setHasRtSockets_map(Map<String, Integer> hasRtSockets_map) {
		this.hasRtSockets_map = hasRtSockets_map;
	}
	public int getInputType() {
		return inputType;
	}
	public void setInputType(int inputType) {
		this.inputType = inputType;
	}
	public int getSyncType() {
		return syncType;
	}
	public void setSyncType(int syncType) {
		this.syncType = syncType;
	}
	public int getReconnectType() {
		return reconnectType;
	}
	public void setReconnectType(int reconnectType) {
		this.reconnectType = reconnectType;
	}
	public boolean isDoubleBack() {
		return isDoubleBack;
	}
	public void setDoubleBack(boolean isDoubleBack) {
		this.isDoubleBack = isDoubleBack;
	}
}
