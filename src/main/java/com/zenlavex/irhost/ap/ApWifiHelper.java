/*
 * Wraps the system WifiManager so the app can find a nearby network whose SSID starts with "WiWo"
 * and join it, remember the user's own network beforehand, and switch back to it later. One shared
 * instance is built lazily from the first Context passed to getInstance, and every method works
 * through its single WifiManager. The expected order is saveUserWifi before joining the "WiWo"
 * network, then connectUserWifi afterwards, which reads back what saveUserWifi stored in
 * WifiInfoCache.
 */
package com.zenlavex.irhost.ap;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.zenlavex.irhost.ap.data.WifiInfoCache;
import com.zenlavex.irhost.ap.util.ApUtil;
import com.zenlavex.irhost.util.LogUtil;

import java.util.List;

/**
 * AP设备有关的WIFI操作帮助类。
 */
public class ApWifiHelper {

    private static final String TAG = ApWifiHelper.class.getSimpleName();
    /**
     * Process-wide instance; once it is set, later getInstance calls ignore their Context
     * argument.
     */
    private static ApWifiHelper sApWifiHelper;
    private WifiManager mWifiManager;
    private Context mContext;

    private ApWifiHelper(Context context) {
        mContext = context;
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * The unlocked null check skips the lock on the common path, and initHelper repeats the check
     * under the class lock so that concurrent first calls construct only one instance.
     */
    public static ApWifiHelper getInstance(Context context) {
        if (sApWifiHelper == null) {
            initHelper(context);
        }
        return sApWifiHelper;
    }

    private static synchronized void initHelper(Context context) {
        if (sApWifiHelper == null) {
            sApWifiHelper = new ApWifiHelper(context);
        }
    }



    /**
     * Returns true only when a fresh scan lists a "WiWo"-prefixed network and connectAp manages to
     * enable it and reconnect; a refused scan or no match gives false.
     */
    public boolean connectWiwoAp() {
        return scanWifi();
    }

    public void disConnectWifi() {
        mWifiManager.disconnect();
    }

    /**
     * setWifiEnabled only requests the change, so this returns without waiting for the radio to
     * come up.
     */
    public void enableWifi() {
        if (mWifiManager != null && !mWifiManager.isWifiEnabled()) {
            mWifiManager.setWifiEnabled(true);
        }
    }

    /**
     * 获取当前连接的WIFI SSID
     *
     * @return 没有连接WIFI, 返回null
     */
    public String getCurrentSSID() {
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        String ssid;
        if (wifiInfo != null) {
            ssid = wifiInfo.getSSID();
            // getSSID wraps named networks in double quotes, and stripping them lets callers
            // compare against plain names.
            ssid = ApUtil.removeDoubleQuotes(ssid);
        } else {
            ssid = null;
        }
        return ssid;
    }

    /**
     * 保存用户当前WIFI
     */
    public void saveUserWifi() {
        if (mWifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
            String ssid = wifiInfo.getSSID();
            // Skips an empty SSID and any SSID containing "WiWo", so being joined to the device
            // network never overwrites the stored user network; the SSID is stored unstripped,
            // exactly as getSSID returned it.
            if (ssid != null && ssid.length() > 0 && ssid.indexOf("WiWo") < 0) {
                int networkId = wifiInfo.getNetworkId();
                WifiInfoCache.save(mContext, ssid, networkId);
                LogUtil.i(TAG, "saveUserWifi()-ssid:" + ssid + ",networkId:" + networkId);
            }
        }
    }

    private boolean scanWifi() {
        boolean result = false;
        if (mWifiManager.startScan()) {
            List<ScanResult> scanResultList = mWifiManager.getScanResults();
            if (scanResultList != null) {
                String ssid = null;
                // Takes the first result whose unquoted SSID starts with "WiWo" and stops there;
                // later matches are not tried even if the connect fails.
                for (ScanResult scanResult : scanResultList) {
                    ssid = scanResult.SSID;
                    ssid = ApUtil.removeDoubleQuotes(ssid);
                    if (ssid.indexOf("WiWo") == 0) {
                        result = connectAp(ssid);
                        break;
                    }
                }
            }
        } else {
            LogUtil.e(TAG, "scanWifi()-scan fail");
        }
        return result;
    }

    private boolean connectAp(String ssid) {
        LogUtil.i(TAG, "connectAp()-ssid:" + ssid);
        // -1 marks "not saved yet" and is also what addNetwork returns on failure, so both cases
        // end in connect, which rejects -1.
        int networkId = -1;
        //查询已保存网络的networkId
        List<WifiConfiguration> netWorkList = mWifiManager.getConfiguredNetworks();
        if (netWorkList != null && !netWorkList.isEmpty()) {
            for (WifiConfiguration wifiConfiguration : netWorkList) {
                String tempSSID = wifiConfiguration.SSID;
                tempSSID = ApUtil.removeDoubleQuotes(tempSSID);
                if (tempSSID.equals(ssid)) {
                    networkId = wifiConfiguration.networkId;
                    break;
                }
            }
        }

        // An unsaved network is added as open (KeyMgmt.NONE) with the highest priority. Example:
        // saved list holds only "Home" and ssid is "WiWo_1", so networkId stays -1 and a new
        // config "\"WiWo_1\"" is added.
        if (networkId == -1) {
            WifiConfiguration config = new WifiConfiguration();
            // WifiConfiguration expects a plain-text SSID wrapped in double quotes.
            config.SSID = "\"" + ssid + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.priority = Integer.MAX_VALUE;
            int netID = mWifiManager.addNetwork(config);
            LogUtil.d(TAG, "connectAp()-add Network returned " + netID);
            if (netID != -1 && mWifiManager.enableNetwork(netID, true)) {
                LogUtil.i(TAG, "connectAp()-enableNetwork returned true");
                return mWifiManager.reconnect();
            }
        }
        // Reached when the network was already saved, or when adding or enabling the new one
        // failed; in the failure case networkId is still -1 and connect returns false.
        LogUtil.e(TAG, "connectAp()-networkId:" + networkId + ",enableNetwork:" + (networkId != -1));
        return connect(networkId);
    }

    /**
     * Enables the given saved network with disableOthers set to true, then asks for a reconnect;
     * returns false for -1 or when enabling fails.
     */
    private boolean connect(int networkID) {
        boolean result = false;
        LogUtil.d(TAG, "connect()-add Network returned " + networkID);
        if (networkID != -1 && mWifiManager.enableNetwork(networkID, true)) {
            LogUtil.i(TAG, "connect()-enableNetwork returned true");
            result = mWifiManager.reconnect();
        }
        return result;
    }

    /**
     * 连接用户之前WIFI
     */
    public void connectUserWifi() {
        // Both values come from saveUserWifi, where the SSID keeps its quotes; that is why the
        // already-connected check compares raw getSSID output, while the saved-network match below
        // strips quotes on both sides.
        String userWifiSSID = WifiInfoCache.getSSID(mContext);
        int networkId = WifiInfoCache.getNetworkId(mContext);
        LogUtil.d(TAG, "connectUserWifi()-userWifiSSID:" + userWifiSSID + ",networkId:" + networkId);
        if (!mWifiManager.isWifiEnabled()) {
            mWifiManager.setWifiEnabled(true);
        }
        // With nothing saved, reconnect leaves the system to pick a network on its own.
        if (userWifiSSID == null || userWifiSSID.length() == 0) {
            mWifiManager.reconnect();
        } else {
            //如果已连接用户Wifi,则不再操作
            WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
            if (wifiInfo == null || wifiInfo.getSSID() == null || !wifiInfo.getSSID().equals(userWifiSSID)) {
                mWifiManager.disconnect();
                List<WifiConfiguration> netWorkList = mWifiManager.getConfiguredNetworks();
                if (netWorkList != null) {
                    WifiConfiguration finalWifiConfiguration = null;
                    WifiConfiguration wifiConfigurationWithINetworkId = null;
                    WifiConfiguration wifiConfigurationWithSSID = null;
                    boolean isWithINetworkId;
                    boolean isWithSSID;
                    // A config matching both the stored id and the SSID wins at once; otherwise
                    // the last id-only match is used, then the last SSID-only match. Example:
                    // stored ("Home", 5) with configs {5, "Office"} and {7, "Home"} gives no full
                    // match, so id 5 is enabled.
                    for (WifiConfiguration wifiConfiguration : netWorkList) {
                        isWithINetworkId = wifiConfiguration.networkId == networkId;
                        String tempSSID = wifiConfiguration.SSID;
                        isWithSSID = ApUtil.removeDoubleQuotes(tempSSID).equals(ApUtil.removeDoubleQuotes(userWifiSSID));
                        if (isWithINetworkId && isWithSSID) {
                            finalWifiConfiguration = wifiConfiguration;
                            break;
                        } else if (isWithINetworkId) {
                            wifiConfigurationWithINetworkId = wifiConfiguration;
                        } else if (isWithSSID) {
                            wifiConfigurationWithSSID = wifiConfiguration;
                        }
                    }
                    // enableNetwork with disableOthers set to true leaves the chosen network as
                    // the only one enabled; if no config matched, nothing is enabled.
                    if (finalWifiConfiguration != null) {
                        mWifiManager.enableNetwork(finalWifiConfiguration.networkId, true);
                    } else if (wifiConfigurationWithINetworkId != null) {
                        mWifiManager.enableNetwork(wifiConfigurationWithINetworkId.networkId, true);
                    } else if (wifiConfigurationWithSSID != null) {
                        mWifiManager.enableNetwork(wifiConfigurationWithSSID.networkId, true);
                    }
                }
            }
        }
    }

    /**
     * Returns null when the scan request is refused; otherwise the system's latest results, which
     * may predate this request because startScan only asks for a scan.
     */
    public List<ScanResult> getScanResults() {
        List<ScanResult> resultList = null;
        if (mWifiManager.startScan()) {
            resultList = mWifiManager.getScanResults();
        }
        return resultList;
    }

}
