/*
 * Runs the app's UDP transport. A single non-blocking DatagramChannel bound to udpPort is shared
 * by a NioReceiveThread and by the static send methods. onCreate opens the channel, starts the
 * receive thread and registers receivers for its own ME action (heartbeat start and app exit), for
 * "control" (ControlReceiver) and for screen-on. onDestroy undoes these registrations and clears
 * the per-uid maps. The static maps hold LAN addresses, assigned remote addresses and last
 * heartbeat times, and they are shared with HeartbeetTask and other callers. When the network
 * comes back, onNetChanged notifies the current screen and asks every stored gateway to reconnect.
 */
package com.zenlavex.irhost.mina;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.zenlavex.irhost.ApActivity;
import com.zenlavex.irhost.application.IrHostApp;
import com.zenlavex.irhost.bo.Gateway;
import com.zenlavex.irhost.bo.UserInfo;
import com.zenlavex.irhost.broadcast.ScreenBroadcastReceiver;
import com.zenlavex.irhost.constants.Constant;
import com.zenlavex.irhost.control.Reconnect;
import com.zenlavex.irhost.core.NetChangeHelper;
import com.zenlavex.irhost.dao.GatewayDao;
import com.zenlavex.irhost.data.Global;
import com.zenlavex.irhost.data.ServerHostCache;
import com.zenlavex.irhost.data.ServerHostListCache;
import com.zenlavex.irhost.data.SocketModelCahce;
import com.zenlavex.irhost.data.UserInfoCache;
import com.zenlavex.irhost.util.AppTool;
import com.zenlavex.irhost.util.BroadcastUtil;
import com.zenlavex.irhost.util.LogUtil;
import com.zenlavex.irhost.util.NetUtil;
import com.zenlavex.irhost.util.StringUtil;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Description: 网络连接管理服务 网络接收服务，只用于接收网络广播数据
 */
public class MinaService extends Service implements NetChangeHelper.OnNetChangedListener {

    public static final String TAG = "MinaService";

    public Context context = this;
    public static String Name;
    public static String Pwd;

    /**
     * Version code read in onCreate. It stays 0 if the package lookup throws.
     */
    public static int Version;

    /**
     * Action string that mReceiver listens on. ControlReceiver's doExit sends to it.
     */
    public static final String ME = "MinaService";

    /**
     * Maps uid to the last heartbeat time in whole seconds since the epoch. HeartbeetTask reads
     * and writes it. It is a plain HashMap, unlike the two address maps.
     */
    public static Map<String, Integer> timeMap = new HashMap<String, Integer>();
    /**
     * Maps uid to its LAN address. mSend prefers it for non-TCP models, and isObtainLocalIp tests
     * it.
     */
    public static ConcurrentHashMap<String, String> ipsMap = new ConcurrentHashMap<String, String>();
    /**
     * Maps uid to an assigned remote address. It is used when the socket model is TCP or no LAN
     * address is known.
     */
    public static ConcurrentHashMap<String, String> rIpsMap = new ConcurrentHashMap<String, String>();
    /**
     * Single channel used for both receiving and sending. Every send method returns -1 while it is
     * null.
     */
    private static DatagramChannel receiveChannel = null;
    public static String tcpHost = "203.0.113.10";
    public static String SessionId = null;
    public static int tcpPort = 10000;
    public static final int Type = 1;


    public static String udpHost = "";
    /**
     * Used both as the local bind port and as the destination port of every send.
     */
    public static int udpPort = 10000;

    private static SocketType socketType = SocketType.UDP;

    private ControlReceiver controlReceiver = new ControlReceiver();

    private ScreenBroadcastReceiver screenReceiver = new ScreenBroadcastReceiver();

    private NioReceiveThread nioReceiveThread;

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts on the ME action carry a flag extra. Any other value, including the -1
            // default, is ignored.
            int flag = intent.getIntExtra("flag", -1);
            switch (flag) {
                case START_HEARTBEET_FLAG:
                    // Each start broadcast creates a new HeartbeetTask bound to this service as
                    // its context.
                    new HeartbeetTask().startHb(MinaService.this, 0);
                    break;
                case EXIT_APP_FLAG:
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... params) {
                            AppTool.exitApp(MinaService.this);
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            // once exitApp is done, the service stops, and its onDestroy clears it
                            stopSelf();
                        }


                    }.execute();
                    break;
            }
        }
    };

    public static final int START_HEARTBEET_FLAG = 1;
    public static final int EXIT_APP_FLAG = 2;


    @Override
    public void onCreate() {
        super.onCreate();
        // Registers this service for network-change callbacks, which arrive in onNetChanged.
        // onDestroy cancels the check.
        NetChangeHelper.getInstance(MinaService.this).doCheck(MinaService.this);
        try {
            Version = getVersionCode();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        IrHostApp.getInstance().setExitApp(false);
        Global.saveRestart(context, 0);
        // Closes any channel left in the static field by an earlier instance before a fresh one is
        // bound.
        closeSocket();
        try {
            bindSocket();
        } catch (IOException ex) {
            closeSocket();
            try {
                bindSocket();
            } catch (IOException e) {
                e.printStackTrace();
            }
            ex.printStackTrace();
        }
        // The receive thread takes the channel reference at construction, so it has to be created
        // after bindSocket.
        nioReceiveThread = new NioReceiveThread(context, receiveChannel);
        nioReceiveThread.start();
        // Unregister before registering, so a repeated onCreate does not register any receiver
        // twice.
        BroadcastUtil.unregisterBroadcast(mReceiver, context);
        BroadcastUtil.unregisterBroadcast(controlReceiver, context);
        BroadcastUtil.unregisterBroadcast(screenReceiver, context);
        BroadcastUtil.recBroadcast(mReceiver, context, ME);
        BroadcastUtil.recBroadcast(controlReceiver, context, "control");
        BroadcastUtil.recBroadcast(screenReceiver, context, Intent.ACTION_SCREEN_ON);
    }

    /**
     * Disconnect and close are tried separately, so a failing disconnect does not prevent the
     * close. The field keeps pointing at the closed channel until bindSocket replaces it.
     */
    private void closeSocket() {
        if (receiveChannel != null) {
            try {
                receiveChannel.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                receiveChannel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Non-blocking mode lets send return without waiting. Address reuse is set before bind so the
     * port can be bound again right after a previous channel closed. Broadcast permission lets
     * mSendBroadcast reach a subnet broadcast address. InetSocketAddress with only a port binds on
     * all local interfaces.
     */
    private void bindSocket() throws IOException {
        receiveChannel = DatagramChannel.open();
        receiveChannel.configureBlocking(false);
        DatagramSocket datagramSocket = receiveChannel.socket();
        if (datagramSocket != null) {
            datagramSocket.setReuseAddress(true);
            datagramSocket.setBroadcast(true);
            datagramSocket.bind(new InetSocketAddress(udpPort));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sets the standard java.net preferIPv6Addresses system property to false on every start
        // command, before delegating to the default handling.
        System.setProperty("java.net.preferIPv6Addresses", "false");
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onNetChanged() {
        int netType = NetUtil.checkNet(MinaService.this);
        if (netType != -1) {
            // The screen notifications go out before the reconnect starts. The second case also
            // requires checkNet to return 1, the same value that triggers the SSID read below.
            if (IrHostApp.getInstance().getActivityFlag() == 7) {
                Intent base_intent = new Intent(Constant.config_action);
                base_intent.putExtra("flag", 254);
                LocalBroadcastManager.getInstance(context).sendBroadcast(base_intent);
            } else if (IrHostApp.getInstance().getActivityFlag() == 14) {
                if (NetUtil.checkNet(context) == 1) {
                    BroadcastUtil.sendBroadcast(context, 14, ApActivity.TAG);
                }
            }
            if (netType == 1) {
                new NetUtil(context).getCurrentSSID();
            }
            // Every network that comes back triggers a reconnect with switchTcp true. A lost
            // network (-1) does nothing in this method.
            reconnect(true);
        }
    }

    /**
     * 重连接服务器
     *
     * @param switchTcp
     */
    private void reconnect(final boolean switchTcp) {
        LogUtil.w(TAG, "reconnect()-switchTcp:" + switchTcp);
        // Gateways are read from the database on a worker thread. Each non-null gateway then gets
        // its own Reconnect on the main thread, and the results are ignored. An empty list starts
        // nothing.
        new AsyncTask<Void, Void, List<Gateway>>() {
            @Override
            protected List<Gateway> doInBackground(Void... params) {
                return new GatewayDao(context).queryallGateways();
            }

            @Override
            protected void onPostExecute(List<Gateway> result) {
                if (result.size() > 0) {
                    for (Gateway g : result) {
                        if (g != null) {
                            new Reconnect() {
                                @Override
                                public void reconnectResult(String uid, int resultCode) {
                                }
                            }.reconnect(context, g.getUid(), switchTcp);
                        }
                    }
                }
            }
        }.execute();
    }

    /**
     * 是否已获得局域网IP
     *
     * @param uid
     * @return true:已获取
     */
    public static boolean isObtainLocalIp(String uid) {
        // True only when a LAN address is stored for this uid. ConcurrentHashMap does not accept a
        // null key, so uid must not be null.
        return ipsMap != null && ipsMap.get(uid) != null;
    }


    /**
     * 发送UDP消息
     *
     * @param out
     * @param uid
     * @return
     */
    public static int mSend(Context context, byte[] out, String uid) {
        // Result codes: 0 means handed to the channel, -1 means no channel or a send error, -2
        // means missing data or uid, and -3 means no address was found.
        int result = 0;
        // An empty uid counts as missing and gives -2.
        if (out != null && uid != null && uid.length() > 0) {
            String ip = ipsMap.get(uid);
            int model = SocketModelCahce.getModel(context, uid);
            // The TCP model uses the assigned remote address and falls back to the server host.
            // Other models use the LAN address. If that is missing, they fall back the same way and
            // the uid is switched to the TCP model, so later sends skip the LAN lookup.
            if (model == SocketModelCahce.TCP) {
                ip = rIpsMap.get(uid);
                LogUtil.d(TAG, "rIpsMap.get(uid) = " + ip);
                // 取服务器ip
                if (StringUtil.isEmpty(ip)) {
                    ip = ServerHostCache.getServerHost(context);
                    LogUtil.e(TAG, "mSend()-ServerHost ip:" + ip);
                } else {
                    LogUtil.e(TAG, "mSend()-assigned ip:" + ip);
                }
            } else if (StringUtil.isEmpty(ip)) {
                LogUtil.e(TAG, "mSend()-uid:" + uid + "'s ip is null,use server host");
                ip = rIpsMap.get(uid);
                // 取服务器ip
                if (StringUtil.isEmpty(ip)) {
                    ip = ServerHostCache.getServerHost(context);
                }
                SocketModelCahce.saveModel(context, uid, SocketModelCahce.TCP);
            }
            // The server host lookup can still yield null or empty, which ends in -3.
            if (ip != null && ip.length() > 0) {
                result = udpSend2(out, ip);
            } else {
                LogUtil.e(TAG, "mSend()-uid:" + uid + "'s ip is null");
                result = -3;
            }
        } else {
            LogUtil.e(TAG, "mSend()-uid:" + uid + ",out:" + out);
            result = -2;
        }
        return result;
    }

    /**
     * 发送UDP消息到服务器列表中的地址
     *
     * @param out
     * @param uid
     * @param ipNum 地址序位
     * @return
     */
    public static int mSend(Context context, byte[] out, String uid, int ipNum) {
        // Sends to the ipNum-th entry of the server host list. It returns -2 for null data and -3
        // when that entry is null or empty.
        LogUtil.d(TAG, "mSend() login ipNum = " + ipNum);
        int result = 0;
        if (out == null) {
            result = -2;
        } else {
            String ip = ServerHostListCache.getServerHost(context, ipNum);
            if (ip != null && ip.length() > 0) {
                result = udpSend2(out, ip);
            } else {
                result = -3;
            }
        }
        return result;
    }

    /**
     * 发送UDP消息到指定地址
     *
     * @param ip 指定ip地址
     * @param uid
     * @return
     */
    public static int mSend(Context context, byte[] out, String uid, String ip) {
        // Sends straight to the given address on udpPort without any lookup, using the same -2 and
        // -3 codes as the other overloads.
        LogUtil.d(TAG, "mSend() assigned login ip = " + ip);
        int result = 0;
        if (out == null) {
            result = -2;
        } else {
            if (ip != null && ip.length() > 0) {
                result = udpSend2(out, ip);
            } else {
                result = -3;
            }
        }
        return result;
    }

    /**
     * 发送UDP消息到服务器地址
     *
     * @param out
     * @return
     */
    public static int mSend(Context context, byte[] out) {
        // Sends only to the cached server host, using the same -2 and -3 codes.
        int result = 0;
        if (out == null) {
            result = -2;
        } else {
            // 取服务器ip
            String ip = ServerHostCache.getServerHost(context);
            if (ip != null && ip.length() > 0) {
                result = udpSend2(out, ip);
            } else {
                result = -3;
            }
        }
        return result;
    }


    /**
     * 发送UDP广播消息
     *
     * @param mWifi
     * @param buf
     * @param uid
     * @return
     */
    public static int mSendBroadcast(WifiManager mWifi, byte[] buf, String uid) {
        // Returns 0 when the datagram was handed to the channel, and -1 when the channel is null
        // or send throws.
        int res = -1;
        InetAddress local;
        try {
            if (receiveChannel != null) {
                // If getBroadcastAddress throws or returns null, the call on local fails inside
                // the inner try, and ip keeps this limited broadcast address.
                String ip = "255.255.255.255";
                try {
                    local = getBroadcastAddress(mWifi);
                    ip = local.getHostAddress();
                    LogUtil.i(TAG, "mSendBroadcast()-udpHost=" + ip.trim());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                LogUtil.i(TAG, "mSendBroadcast()-" + StringUtil.bytes2HexString(buf) + ",udpHost=" + ip.trim() + ",udpPort=" + udpPort
                );
                SocketAddress local_socketAddress = new InetSocketAddress(ip, udpPort);
                receiveChannel.send(ByteBuffer.wrap(buf), local_socketAddress);
                res = 0;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * 直接发送到指定地址
     *
     * @param buf
     * @param uid
     * @return
     */
    public static int mSendBroadcast(String ip, byte[] buf, String uid) {
        // Sends to the given address and udpPort on the shared channel. It returns 0 on success
        // and -1 for a null channel or an IOException.
        int res = -1;
        try {
            if (receiveChannel != null) {
                LogUtil.i(TAG, "mSendBroadcast(local)-" + StringUtil.bytes2HexString(buf) + ",udpHost=" + ip.trim() + ",udpPort=" + udpPort
                );
                SocketAddress local_socketAddress = new InetSocketAddress(ip, udpPort);
                receiveChannel.send(ByteBuffer.wrap(buf), local_socketAddress);
                res = 0;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Common send path behind every mSend overload. It wraps buf and sends it to ip on udpPort
     * through the shared channel.
     */
    public static int udpSend2(byte[] buf, String ip) {
        int res = -1;
        try {
            if (receiveChannel != null) {
                LogUtil.i(TAG, "udpSend()-" + StringUtil.bytes2HexString(buf) + ",udpHost=" + ip.trim() + ",udpPort=" + udpPort
                );
                // This InetSocketAddress constructor tries to resolve a host name, which can block
                // the calling thread.
                SocketAddress server_socketAddress = new InetSocketAddress(ip, udpPort);
                receiveChannel.send(ByteBuffer.wrap(buf), server_socketAddress);
                res = 0;
            } else {
                LogUtil.e(TAG, "udpSend()-receiveChannel is null.");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * 返回发送广播的地址
     *
     * @param wifi
     * @return
     * @throws IOException
     */
    public static InetAddress getBroadcastAddress(WifiManager wifi) throws IOException {

        DhcpInfo dhcp = wifi.getDhcpInfo();
        // Null DHCP info gives null, which mSendBroadcast turns into its fallback address.
        if (dhcp == null) {
            return null;
        }

        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++) {
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        }
        return InetAddress.getByAddress(quads);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestroy()");
        UserInfoCache.exit(this);
        NetChangeHelper.getInstance(this).cancelCheck();
        UserInfo userInfo = UserInfoCache.getUser(context);
        if (userInfo != null) {
            String name = userInfo.getName();
            String pwd = userInfo.getMd5Password();
            userInfo.setLogined(false);
            // The logged-in flag is cleared on the user object in all cases. The user is saved
            // with login status -1 only when the name or password hash is missing or empty.
            if (name == null || name.length() <= 0 || pwd == null || pwd.length() <= 0) {
                userInfo.setLoginStatus(-1);
                UserInfoCache.saveUser(context, userInfo);
            }
        }
        // Clearing the shared maps drops all learned addresses and heartbeat times, so a later
        // service instance starts over.
        if (ipsMap != null) {
            ipsMap.clear();
        }
        if (rIpsMap != null) {
            rIpsMap.clear();
        }
        if (timeMap != null) {
            timeMap.clear();
        }
        if (nioReceiveThread != null)
            try {
                // The receive thread is interrupted without waiting for it to end. The channel
                // itself stays open until the next onCreate calls closeSocket.
                nioReceiveThread.interrupt();
            } catch (Exception e) {
                e.printStackTrace();
            }
        nioReceiveThread = null;
        BroadcastUtil.unregisterBroadcast(controlReceiver, context);
        BroadcastUtil.unregisterBroadcast(mReceiver, context);
        BroadcastUtil.unregisterBroadcast(screenReceiver, context);
        // The context is nulled last, after the receivers that need it have been unregistered.
        context = null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means no client can bind, so the service runs only in started form.
        return null;
    }

    public static SocketType getSocketType() {
        return socketType;
    }

    public static void setSocketType(SocketType socketType, Context context) {
        MinaService.socketType = socketType;
    }

    /**
     * onCreate stores it in Version.
     */
    private int getVersionCode() throws Exception {
        PackageManager packageManager = getPackageManager();
        PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
        int version = packInfo.versionCode;
        return version;
    }
}
