/*
 * Runs a background search for a "WiWo" network and reports progress on the main thread through
 * four abstract callbacks that a subclass implements. startScan first checks whether the phone is
 * already on such a network; if it is not, a worker thread repeats a cycle every 3 seconds: check
 * the current SSID, scan, and ask ApWifiHelper to join a "WiWo" network once one is seen. A
 * delayed message acts as a timeout that the subclass may renew, and network-change events from
 * NetChangeHelper can also end the search. Three volatile flags, shared by the worker, the
 * main-thread handler and the change listener, decide when the loop stops.
 */
package com.zenlavex.irhost.ap;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zenlavex.irhost.ap.util.ApUtil;
import com.zenlavex.irhost.core.NetChangeHelper;
import com.zenlavex.irhost.util.LogUtil;
import com.zenlavex.irhost.util.NetUtil;
import com.zenlavex.irhost.util.StringUtil;

import java.util.List;

/**
 * 扫描和连接WiWo AP帮助类。
 */
public abstract class ScanAndConnectAP implements NetChangeHelper.OnNetChangedListener {
    private static final String TAG = ScanAndConnectAP.class.getSimpleName();
    /**
     * Message codes handled by mHandler; WHAT_NOT_FOUND_AP is the timeout.
     */
    private static final int WHAT_START_SCAN = 0;
    private static final int WHAT_START_CONNECT_AP = 1;
    private static final int WHAT_CONNECTED_AP = 2;
    private static final int WHAT_NOT_FOUND_AP = 3;
    /**
     * The worker reads these on every pass, while cancelScan, the handler and onNetChanged write
     * them from other threads, hence volatile.
     */
    private volatile boolean mIsScanCanceled = false;
    private volatile boolean mIsConnectedAP = false;
    private volatile boolean mIsScanTimeout = false;
    private Context mContext;
    private WifiManager mWifiManager;
    private Thread mScanThread;
    /**
     * Timeout in milliseconds; with the 3 s sleep, the loop gets roughly two or three passes
     * before onScanTimeout is asked.
     */
    private static final int TIME_SCAN = 6000;

    public ScanAndConnectAP(Context context) {
        this.mContext = context;
    }

    /**
     * The flags are reset first so that an earlier cancel or timeout does not stop the new loop.
     */
    public void startScan() {
        mIsScanCanceled = false;
        mIsConnectedAP = false;
        mIsScanTimeout = false;
        // Creates the WifiManager once under the instance lock; scanWifi needs it to be set before
        // doScan runs.
        synchronized (this) {
            if (mWifiManager == null) {
                mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            }
        }
        //wifi状态改变检测
        NetChangeHelper.getInstance(mContext).doCheck(this);
        NetUtil netUtil = new NetUtil(mContext);
        //检测是否已连接WiWo AP
        String ssid = netUtil.getCurrentSSID();
        // Here any SSID containing "WiWo" counts, while the scan loop and onNetChanged require it
        // at the start; onConnectedAP runs directly on the caller's thread, and no timeout is
        // armed.
        if (!StringUtil.isEmpty(ssid) && ssid.contains("WiWo")) {
            mIsConnectedAP = true;
            onConnectedAP(ssid);
        } else {
            doScan();
        }
    }

    private void doScan() {
        // An interrupted previous worker ends at its next sleep; because the flags are shared, it
        // would otherwise keep looping alongside the new one.
        if (mScanThread != null) {
            mScanThread.interrupt();
            mScanThread = null;
        }
        mScanThread = new Thread() {
            @Override
            public void run() {
                // Arms the timeout at the start of every run, replacing any pending one.
                sendScanTimeoutMessage();
                ScanResult scanResult;
                String ssid;
                ApWifiHelper apWifiHelper = ApWifiHelper.getInstance(mContext);
                // On each pass the loop stops if the phone is already on a "WiWo" network;
                // otherwise it scans, and on a match it drops the current link, reports the SSID
                // and connects through ApWifiHelper, which rescans and picks its own first match.
                while (!mIsScanCanceled && !mIsConnectedAP && !mIsScanTimeout) {
                    LogUtil.d(TAG, "doScan()-Scan wifi after 3 sec.");
                    ssid = isConnectedAP();
                    if (ssid != null) {
                        LogUtil.i(TAG, "doScan()-Has been connected wiwo ap.");
                        mIsConnectedAP = true;
                        // The pending timeout is removed before the connected report, so it is not
                        // reported after success.
                        mHandler.removeMessages(WHAT_NOT_FOUND_AP);
                        sendMessage(WHAT_CONNECTED_AP, ssid);
                        break;
                    }
                    //开始扫描wifi
                    sendMessage(WHAT_START_SCAN, null);
                    //wifi扫描
                    scanResult = scanWifi();
                    if (scanResult != null) {
                        LogUtil.d(TAG, "doScan()-scanResult:" + scanResult);
                        ssid = scanResult.SSID;
                        // Unquoting only changes the reported name; scanWifi matched on the raw
                        // SSID.
                        ssid = ApUtil.removeDoubleQuotes(ssid);
                        apWifiHelper.disConnectWifi();
                        sendMessage(WHAT_START_CONNECT_AP, ssid);
                        //连接AP
                        if (apWifiHelper.connectWiwoAp()) {
                            // A successful connect leaves mIsConnectedAP false; the connected
                            // report then comes from onNetChanged once the new network is up.
                            mHandler.removeMessages(WHAT_NOT_FOUND_AP);
                            break;
                        } else {
                            LogUtil.w(TAG, "doScan()-Fail to connect wiwo ap.Wait for 3 second to reconnect ap.");
                        }
                    }

                    try {
                        // An interrupt here, from cancelScan, the timeout or a new doScan, ends
                        // the loop.
                        sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
                LogUtil.e(TAG, "doScan()-end.mIsScanCanceled:" + mIsScanCanceled + ",mIsConnectedAP:" + mIsConnectedAP + ",mIsScanTimeout:" + mIsScanTimeout);
            }
        };
        mScanThread.start();
    }

    /**
     * Returns the current SSID when it contains "WiWo" anywhere, otherwise null.
     */
    private String isConnectedAP() {
        ApWifiHelper apWifiHelper = ApWifiHelper.getInstance(mContext);
        String ssid = apWifiHelper.getCurrentSSID();
        if (StringUtil.isEmpty(ssid) || ssid.indexOf("WiWo") < 0) {
            ssid = null;
        }
        return ssid;
    }

    private ScanResult scanWifi() {
        ScanResult scanWiWoResult = null;
        // Results are read right after the scan request, so they may come from an earlier scan;
        // the first raw SSID starting with "WiWo" wins.
        if (mWifiManager.startScan()) {
            List<ScanResult> scanResultList = mWifiManager.getScanResults();
            if (scanResultList == null) {
                return null;
            }
            for (ScanResult scanResult : scanResultList) {
                String ssid = scanResult.SSID;
                if (ssid.indexOf("WiWo") == 0) {
                    scanWiWoResult = scanResult;
                    break;
                }
            }
        } else {
            LogUtil.e(TAG, "scanWifi()-scan fail");
        }
        return scanWiWoResult;
    }

    private void sendScanTimeoutMessage() {
        mHandler.removeMessages(WHAT_NOT_FOUND_AP);
        mHandler.sendEmptyMessageDelayed(WHAT_NOT_FOUND_AP, TIME_SCAN);
    }

    /**
     * The flag is set before the interrupt, so a worker that is not sleeping still exits at its
     * next loop check; this also stops listening for network changes.
     */
    public void cancelScan() {
        mIsScanCanceled = true;
        if (mScanThread != null) {
            mScanThread.interrupt();
        }
        mHandler.removeMessages(WHAT_NOT_FOUND_AP);
        NetChangeHelper.getInstance(mContext).cancelCheck(this);
    }

    /**
     * Bound to the main looper, so every callback except the direct onConnectedAP in startScan
     * runs on the main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_START_SCAN:
                    onScanAP();
                    break;
                case WHAT_START_CONNECT_AP:
                    onStartConnectAP((String) msg.obj);
                    break;
                case WHAT_CONNECTED_AP:
                    onConnectedAP((String) msg.obj);
                    break;
                case WHAT_NOT_FOUND_AP:
                    // a timeout the scan thread armed after a cancel is not reported
                    if (mIsScanCanceled) {
                        break;
                    }
                    // The subclass decides: true re-arms another full TIME_SCAN wait, while false
                    // sets the timeout flag and interrupts the worker so that it stops.
                    if (onScanTimeout()) {
                        sendScanTimeoutMessage();
                    } else {
                        mIsScanTimeout = true;
                        try {
                            mScanThread.interrupt();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }
    };

    /**
     * 开始扫描AP
     */
    public abstract void onScanAP();

    /**
     * AP扫描超时。还没找到WiWo设备，提示用户
     *
     * @return true, 继续扫描。false, 停止扫描
     */
    public abstract boolean onScanTimeout();

    public abstract void onConnectedAP(String apSSID);

    public abstract void onStartConnectAP(String apSSID);

    @Override
    public void onNetChanged() {
        int net = NetUtil.checkNet(mContext);
        if (net == 1) {
            NetUtil netUtil = new NetUtil(mContext);
            String ssid = netUtil.getCurrentSSID();
            LogUtil.d(TAG, "onNetChanged()-curSSID:" + ssid);
            // Unlike the check in startScan, the SSID must start with "WiWo"; setting the flag
            // stops the worker at its next loop check.
            if (ssid != null && ssid.indexOf("WiWo") == 0) {
                mIsConnectedAP = true;
                mHandler.removeMessages(WHAT_NOT_FOUND_AP);
                sendMessage(WHAT_CONNECTED_AP, ssid);
            }
        } else {
            LogUtil.w(TAG, "onNetChanged()-Please connect wifi.");
        }
    }

    /**
     * obtainMessage takes a pooled message; obj stays unset for null payloads such as
     * WHAT_START_SCAN.
     */
    private void sendMessage(int what, Object object) {
        Message message = mHandler.obtainMessage();
        message.what = what;
        if (object != null) {
            message.obj = object;
        }
        mHandler.sendMessage(message);
    }
}
