/*
 * Watches connectivity broadcasts and tells registered listeners, on the main thread, when the
 * device moves between Wi-Fi, mobile data and no network, or when it joins a different Wi-Fi
 * network. One process-wide instance registers a receiver when it is built. The receiver compares
 * each broadcast with the stored state and SSID and, on a change, posts a delayed message whose
 * handler calls the listeners. doCheck and cancelCheck(listener) manage the listeners, while
 * cancelCheck() and reCheck() unregister and re-register the receiver.
 */
package com.zenlavex.irhost.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zenlavex.irhost.util.BroadcastUtil;
import com.zenlavex.irhost.util.LogUtil;
import com.zenlavex.irhost.util.NetUtil;
import com.zenlavex.irhost.util.StringUtil;
import com.zenlavex.irhost.util.WifiUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Network status helper class
 *
 */
public class NetChangeHelper  {

	private static final String TAG = NetChangeHelper.class.getSimpleName();
	private static final String RECEIVER_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";

	private static final int WHAT_NET_CHANGED = 0;
	/**
	 * Delay in milliseconds before listeners hear of a change. noticeNetChange drops any pending
	 * message first, so several broadcasts within 200 ms give one callback.
	 */
	private static final int TIME_NET_CHANGED_NEW = 200;

	private final Set<OnNetChangedListener> mListeners;
	private Context mContext;
	private BroadcastReceiver mNetReceiver;

	/**
	 * Written by the receiver and also by initReceiver, which resets both to the current network
	 * each time it registers. A reCheck therefore does not report the state it starts in.
	 */
	private static volatile NetState sLastNetState;
	private static volatile String sLastWifiSsid;

	private static NetChangeHelper sCheckNetChangeHelper;

	private Handler mHandler;

	private NetChangeHelper(Context context) {
		mContext = context;
		initHandeler();
		initReceiver();
		mListeners = new HashSet<OnNetChangedListener>();
	}

	/**
	 * Checks without a lock, then init checks again under the class lock, so only one instance is
	 * built. Later registrations use the first caller's context.
	 */
	public static NetChangeHelper getInstance(Context context) {
		if (null == sCheckNetChangeHelper) {
			init(context);
		}
		return sCheckNetChangeHelper;
	}

	private static synchronized void init(Context context) {
		if (null == sCheckNetChangeHelper) {
			sCheckNetChangeHelper = new NetChangeHelper(context);
		}
	}

    /**
     * Listeners live in a HashSet, so adding the same one twice keeps a single copy, which is
     * called once per change; null is ignored.
     */
    public void doCheck(OnNetChangedListener onNetChangedListener) {
        if (onNetChangedListener != null) {
            mListeners.add(onNetChangedListener);
        }
    }

    public void cancelCheck(OnNetChangedListener onNetChangedListener) {
        if (onNetChangedListener != null) {
            mListeners.remove(onNetChangedListener);
        }
    }

	public void reCheck(){
		cancelCheck();
		initReceiver();
	}
	
	/**
	 * Unregisters the receiver but keeps the listeners; reCheck calls this and then registers a
	 * fresh receiver.
	 */
	public void cancelCheck() {
		BroadcastUtil.unregisterBroadcast(mNetReceiver, mContext);
	}
    
	private void initReceiver() {
		mNetReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				final String action = intent.getAction();
				if (RECEIVER_ACTION.equals(action)) {
					NetUtil.checkNet(context);
					final int curNetType = NetUtil.judgeNetConnect(context);
					final NetState curNetState = getNetState(curNetType);
					String ssid = WifiUtil.getWifiSSID(mContext);
					LogUtil.d(TAG, "onReceive()-ssid:" + ssid + ",curNetState:" + curNetState);
					// A change between WIFI, GPRS and DISCONNECT always notifies and stores the
					// new SSID, even when that SSID is empty.
					if (sLastNetState != curNetState) {
						sLastNetState = curNetState;
						sLastWifiSsid = ssid;
						noticeNetChange();
					} else if (curNetState == NetState.WIFI) {
						LogUtil.d(TAG, "onReceive()-sLastWifiSsid:" + sLastWifiSsid + ",curSsid:" + ssid);
						// 仍为 WIFI 时，仅在之前没有 SSID 或获取到不同的非空 SSID 时通知
						if (sLastWifiSsid == null || (!StringUtil.isEmpty(ssid) && !ssid.equals(sLastWifiSsid))) {
							sLastNetState = curNetState;
							sLastWifiSsid = ssid;
							noticeNetChange();
						}
					}
				}
			}
		};

                
                // 获取设备连接网络
		final int netType = NetUtil.judgeNetConnect(mContext);
		sLastNetState = getNetState(netType);
		// 获取设备连接网络 SSID
		sLastWifiSsid = WifiUtil.getWifiSSID(mContext);

		final IntentFilter filter = new IntentFilter();
		filter.addAction(RECEIVER_ACTION);
		mContext.registerReceiver(mNetReceiver, filter);
		LogUtil.d(TAG, "initReceiver()-Register Network change broadcast receiver.");
	}

	/**
	 * Maps NetUtil's codes: 1 gives WIFI, 2 gives GPRS, and any other value gives DISCONNECT.
	 */
	private NetState getNetState(int netType) {
		NetState netState = NetState.DISCONNECT;
		if (netType == 1) {
			netState = NetState.WIFI;
		} else if (netType == 2) {
			netState = NetState.GPRS;
		}
		return netState;
	}

	/**
	 * Notifies the network status changes.
	 */
	private void noticeNetChange() {
		mHandler.removeMessages(WHAT_NET_CHANGED);
		mHandler.sendEmptyMessageDelayed(WHAT_NET_CHANGED, TIME_NET_CHANGED_NEW);
	}

	private void initHandeler() {
		// Bound to the main looper, so listeners run on the UI thread whichever thread sends the
		// message.
		mHandler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				if (msg.what == WHAT_NET_CHANGED) {
					handle();
				}
			}
		};
	}

	private void handle() {
		callBack();
	}

	private void callBack() {
        LogUtil.d(TAG, "callBack()-mListeners:" + mListeners);
		// Iterates the live set. A listener that adds or removes listeners inside onNetChanged
		// makes HashSet's iterator throw ConcurrentModificationException.
		for (final Iterator<? extends OnNetChangedListener> iterator = mListeners.iterator(); iterator.hasNext(); ) {
			OnNetChangedListener netChangedListener = iterator.next();
			if(netChangedListener != null){
				netChangedListener.onNetChanged();
			}
		}
	}

	public interface OnNetChangedListener {
		/**
		 * Net is changed.
		 */
		void onNetChanged();
	}

	enum NetState {
		/**
		 * WIFI
		 */
		WIFI,
		/**
		 * Mobile (GPRS) network
		 */
		GPRS,
		/**
		 * No network
		 */
		DISCONNECT
	}

}
