/*
 * Brings the phone back to the user's own Wi-Fi after device setup. connect registers for network
 * changes and starts a worker that scans every second until some network without "WiWo" in its
 * name is visible, then calls ApWifiHelper.connectUserWifi once and stops. Success is reported
 * only by onNetChanged, when the current SSID is non-empty and lacks "WiWo"; it posts to a
 * main-thread handler that calls onWifiConnected. cancelConnect stops both the worker and the
 * listener.
 */
package com.zenlavex.irhost.ap;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zenlavex.irhost.core.NetChangeHelper;
import com.zenlavex.irhost.util.LogUtil;
import com.zenlavex.irhost.util.NetUtil;
import com.zenlavex.irhost.util.StringUtil;

import java.util.List;

/**
 * 连接用户之前的WIFI。
 */
public abstract class UserWifi implements NetChangeHelper.OnNetChangedListener {
    private static final String TAG = UserWifi.class.getSimpleName();
    /**
     * Handler codes that map to onWifiConnected and onConnectFailure.
     */
    private static final int WHAT_CONNECTED_WIFI = 0;
    private static final int WHAT_CONNECT_FAIL = 1;
    /**
     * volatile because the worker reads them while cancelConnect and onNetChanged write them from
     * other threads.
     */
    private volatile boolean mIsScanCanceled = false;
    private volatile boolean mIsConnectedWifi = false;
    private Context mContext;
    private WifiManager mWifiManager;
    private Thread mScanThread;

    /**
     * The Context is stored on every call, and cancelConnect passes mContext to NetChangeHelper,
     * so it relies on connect having set it.
     */
    public void connect(Context context) {
        mContext = context;
        mIsScanCanceled = false;
        mIsConnectedWifi = false;
        // The WifiManager is created once under the instance lock and reused by later connects.
        synchronized (this) {
            if (mWifiManager == null) {
                mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            }
        }
        //wifi状态改变检测
        NetChangeHelper.getInstance(mContext).doCheck(this);
        //扫描到非WiWo的WIFI后，就连接用户之前的WIFI
        doScan();
    }

    private void doScan() {
        // Interrupting an earlier worker keeps two scan loops from running at once over the shared
        // flags.
        if (mScanThread != null) {
            mScanThread.interrupt();
        }
        mScanThread = new Thread() {
            @Override
            public void run() {
                ScanResult scanResult;
                ApWifiHelper apWifiHelper = ApWifiHelper.getInstance(mContext);
                // The loop ends on cancel, on connection, at the first scan that shows a non-"WiWo"
                // network, or on an interrupt during the 1 s sleep.
                while (!mIsScanCanceled && !mIsConnectedWifi) {
                    //wifi扫描
                    scanResult = scanWifi();
                    // The result itself is not used; it only shows that a non-"WiWo" network is in
                    // range, and connectUserWifi then picks the saved network. Example: results
                    // ["WiWo_1", "Home"] match "Home", so connectUserWifi is called and the loop
                    // ends.
                    if (scanResult != null) {
                        //连接WIFI
                        apWifiHelper.connectUserWifi();
                        break;
                    }
                    try {
                        sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
            }
        };
        mScanThread.start();
    }

    private ScanResult scanWifi() {
        ScanResult scanResult = null;
        // Returns null when the scan request is refused, when the result list is null, or when
        // every SSID contains "WiWo".
        if (mWifiManager.startScan()) {
            List<ScanResult> scanResultList = mWifiManager.getScanResults();
            if (scanResultList == null) {
                return null;
            }
            for (ScanResult tempScanResult : scanResultList) {
                String ssid = tempScanResult.SSID;
                // Any SSID without "WiWo" matches, an empty one included.
                if (ssid.indexOf("WiWo") < 0) {
                    scanResult = tempScanResult;
                    break;
                }
            }
        } else {
            LogUtil.e(TAG, "scanWifi()-scan fail");
        }
        return scanResult;
    }

    public void cancelConnect() {
        mIsScanCanceled = true;
        if (mScanThread != null) {
            mScanThread.interrupt();
        }
        NetChangeHelper.getInstance(mContext).cancelCheck(this);
    }

    @Override
    public void onNetChanged() {
        int net = NetUtil.checkNet(mContext);
        if (net == 1) {
            NetUtil netUtil = new NetUtil(mContext);
            String ssid = netUtil.getCurrentSSID();
            LogUtil.d(TAG, "onNetChanged()-curSSID:" + ssid);
            if (!StringUtil.isEmpty(ssid)) {
                // While the phone is still on the device network, nothing is reported and the flag
                // stays false, so a worker that is still running keeps scanning.
                if (ssid.contains("WiWo")) {
                    LogUtil.w(TAG, "onNetChanged()-Connected ap,wait for user's wifi connected.");
                } else {
                    // Setting the flag stops a running worker at its next loop check.
                    mIsConnectedWifi = true;
                    sendMessage(WHAT_CONNECTED_WIFI, ssid);
                }
            }
        } else {
            LogUtil.w(TAG, "onNetChanged()-Please connect wifi.");
        }
    }

    private void sendMessage(int what, Object object) {
        Message message = mHandler.obtainMessage();
        message.what = what;
        if (object != null) {
            message.obj = object;
        }
        mHandler.sendMessage(message);
    }

    /**
     * Uses the main looper, so onWifiConnected runs on the main thread whichever thread calls
     * onNetChanged.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_CONNECTED_WIFI:
                    onWifiConnected();
                    break;
                case WHAT_CONNECT_FAIL:
                    onConnectFailure();
                    break;
            }
        }
    };

    /**
     * 成功连接上WIFI
     */
    public abstract void onWifiConnected();

    /**
     * 连接WIFI失败，开发者可以提供错误信息告知用户或重新连接
     */
    public abstract void onConnectFailure();
}
