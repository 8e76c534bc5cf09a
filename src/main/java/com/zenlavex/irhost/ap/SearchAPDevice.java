/*
 * Looks for a device on the current network by sending a fixed probe to the broadcast address and
 * waiting for a reply that arrives as an Android broadcast. search registers the receiver, then a
 * worker sends up to six probes, alternating two APSocket send methods. The first reply carrying
 * both uid and ip, or the failure message posted after the last wait, goes through callback, which
 * stops the search and notifies the listener. enterCmd separately sends a fixed payload to a found
 * device's ip.
 */
package com.zenlavex.irhost.ap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zenlavex.irhost.ap.net.APSocket;
import com.zenlavex.irhost.ap.util.ApBroadcastUtil;
import com.zenlavex.irhost.util.LogUtil;

public class SearchAPDevice {
    private static final String TAG = SearchAPDevice.class.getSimpleName();
    private Context mContext;
    private Thread mSearchThread;
    /**
     * Set by callback; the worker reads it after each wait, so a reply ends the sending loop.
     */
    private volatile boolean mIsApReturn = false;
    /**
     * Six attempts: five 500 ms pauses and one final 2000 ms wait, about 4.5 s in total before
     * failure is reported.
     */
    private static final int search_count = 6;
    private static final int search_time = 500;
    private static final int search_timeout = 2000;

    public SearchAPDevice(Context context) {
        mContext = context;
    }

    private SearchListener mSearchListener;

    public void search(SearchListener searchListener) {
        mSearchListener = searchListener;
        // Stops a previous search and clears its pending failure message before the new one
        // starts.
        if (mSearchThread != null) {
            mSearchThread.interrupt();
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        // Unregistering first keeps repeated searches from registering the same receiver twice.
        ApBroadcastUtil.unregisterBroadcast(mReceiver, mContext);
        ApBroadcastUtil.recBroadcast(mReceiver, mContext, ApBroadcastUtil.getAction("HF-A11ASSISTHREAD"));
        mIsApReturn = false;
        mSearchThread = new Thread() {
            @Override
            public void run() {
                WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
                byte[] data = "HF-A11ASSISTHREAD".getBytes();
                String ipAddress = "255.255.255.255";
                int i = 0;
                while (i < search_count && !mIsApReturn) {
                    LogUtil.d(TAG, "search()-Start to search " + i + " count");
                    if (i % 2 == 0) {
                        APSocket.mSendBroadcastByLocalIp(ipAddress, data);
                    } else {
                        APSocket.mSendBroadcast(wifiManager, data);
                    }
                    try {
                        if (i < search_count - 1) {
                            Thread.sleep(search_time);
                        } else {
                            Thread.sleep(search_timeout);
                        }

                        // A reply that arrived during the wait skips the failure report.
                        if (mIsApReturn) {
                            break;
                        }
                        // Failure code 3 is posted only after the final 2 s wait with no reply,
                        // and the handler passes it to callback.
                        if (i == search_count - 1) {
                            //最后一次仍未获取到uid,通知搜索失败
                            mHandler.sendEmptyMessage(3);
                        }
                    } catch (InterruptedException e) {
                        break;
                    }
                    i++;
                }
            }
        };
        mSearchThread.start();
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String uid = intent.getStringExtra("uid");
            String ip = intent.getStringExtra("ip");
            LogUtil.i(TAG, "onReceive()-uid:" + uid + ",ip:" + ip);
            // Replies missing either extra are ignored, and sending continues.
            if (uid != null && ip != null) {
                callback(ip, uid, 0);
            }
        }
    };

    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 3) {
                callback(null, null, 3);
            }
        }
    };

    public interface SearchListener {
        void onSearchFailure(int errorCode);

        void onSearchSuccess(String ip, String uid);
    }

    /**
     * Sends on a thread of its own; ip is normally the one passed to onSearchSuccess.
     */
    public void enterCmd(String ip) {
        new Thread() {
            @Override
            public void run() {
                LogUtil.d(TAG, "enterCmd()-ip:" + ip);
                APSocket.mSend(ip, "+ok".getBytes());
            }
        }.start();
    }

    private void callback(String ip, String uid, final int errorCode) {
        // The flag and interrupt stop further sends before the listener runs, a failure already
        // posted is dropped, and the receiver is unregistered so later replies are ignored.
        mIsApReturn = true;
        mSearchThread.interrupt();
        mHandler.removeMessages(3);
        ApBroadcastUtil.unregisterBroadcast(mReceiver, mContext);
        if (mSearchListener != null) {
            // Code 0 means success and carries ip and uid; any other code goes to onSearchFailure.
            if (errorCode == 0) {
                mSearchListener.onSearchSuccess(ip, uid);
            } else {
                mSearchListener.onSearchFailure(errorCode);
            }
        }
    }
}
