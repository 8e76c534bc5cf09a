/*
 * Finds gateways whose clock, time zone or DST flag differs from the phone's, asks the user in a
 * full-screen popup whether to fix them, then sends the fixes and reports the outcome.
 * checkSyncClock must run first. Its worker thread fills gateways and syncClockMap, then posts
 * CS_DO_WHAT or CS_NOT_DO_WHAT to mHandler. Pressing yes calls syncClock, which sends a time zone
 * table change through TmAction or a clock command through CsAction for each gateway. Each
 * callback writes the gateway's state into syncClockMap and calls checkFinish, which ends the run
 * once no entry is pending.
 */
package com.zenlavex.irhost.control;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.zenlavex.irhost.R;
import com.zenlavex.irhost.bo.Gateway;
import com.zenlavex.irhost.constants.What;
import com.zenlavex.irhost.core.TableManager;
import com.zenlavex.irhost.dao.GatewayDao;
import com.zenlavex.irhost.data.Global;
import com.zenlavex.irhost.data.SocketModelCahce;
import com.zenlavex.irhost.util.DateUtil;
import com.zenlavex.irhost.util.LogUtil;
import com.zenlavex.irhost.util.NetUtil;
import com.zenlavex.irhost.util.PopupWindowUtil;
import com.zenlavex.irhost.util.TableUtil;
import com.zenlavex.irhost.util.TimeZoneUtil;
import com.zenlavex.irhost.util.ToastUtil;
import com.zenlavex.irhost.view.MyDialog;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 同步时钟，判断时区或夏令时是否变换
 */
public class SyncClock implements View.OnClickListener {

    private static final String TAG = "SyncClock";
    private PopupWindow syncPopop;
    private List<Gateway> gateways;
    /**
     * Per-uid states shared by getGateways, syncClock, both callbacks and checkFinish: 0 means a
     * clock sync is to be sent and 2 a time zone sync is to be sent. 4 means the time zone is done
     * and a clock sync was sent. 1 means the clock sync succeeded, -1 that it failed, and 3 that
     * the time zone sync failed.
     */
    private Map<String, Integer> syncClockMap;// 各网关的时钟同步状态
    private Context context;
    private Dialog progDialog;
    /**
     * Static, so it is shared by every SyncClock instance; syncClock overwrites it with each
     * gateway's uid in turn.
     */
    private static String cUid;
    private static final String LOCK = "syncLock";
    /**
     * Compared with and written to each gateway's DST; the constructor sets it to 3 when the
     * fallback time zone has a nonzero decimal part.
     */
    private int DST;// 夏令时和半个时区混合标志
    private int phoneTimeZone;// 当前app时区
    /**
     * Caller's handler from checkSyncClock. While it is non-null, getGateways also skips gateways
     * whose new flag is not 1.
     */
    private Handler handler;

    public SyncClock(Context context) {
        this.context = context;
        if (syncClockMap != null) {
            syncClockMap.clear();
        } else {
            syncClockMap = new HashMap<String, Integer>();
        }
        // 当前app时区
        phoneTimeZone = TimeZoneUtil.getTimeZoneInt(context);
        // 夏令时和半个时区混合标志
        DST = TimeZoneUtil.getDST(context);
        // When getTimeZoneInt returns -13, the zone comes from the system default zone id instead:
        // tzInteger becomes phoneTimeZone, and a nonzero tzdecimal forces DST to 3 whatever getDST
        // returned.
        if (phoneTimeZone == -13) {
            String timeZoneIdDefault = DateUtil.getTimeZoneIdDefault();
            Map<String, Integer> timeZoneMapById = DateUtil.getTimeZoneMapById(timeZoneIdDefault);
            phoneTimeZone = timeZoneMapById.get("tzInteger");
            int timeZonedecimal = timeZoneMapById.get("tzdecimal");
            if (timeZonedecimal != 0) {
                DST = 3;
            }

        }
        LogUtil.d(TAG, "SyncClock() - 当前app时区为:" + phoneTimeZone + "夏令时和半个时区混合标志为" + DST);
    }

    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * constructs SyncClock. Posts from the worker thread and from the callbacks reach the popup
     * and dialog there. Codes 1 and 5 only log, 2 hides the progress dialog, 3 hides the popup,
     * and 4 starts a clock sync for the uid in msg.obj.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
            case 5:
                LogUtil.d(TAG, "handleMessage()-gateways[" + gateways + "]");
                break;
            case 2:// 隐藏加载弹窗
                MyDialog.dismiss(progDialog);
                break;
            case 3:// 隐藏时钟同步弹窗
                PopupWindowUtil.disPopup(syncPopop);
                break;
            case 4:// 开始对网关对象同步时钟
                String uid = (String) msg.obj;
                if (uid != null) {
                    // Reached after a successful time zone change; isReconnect is false, so a
                    // timeout here is reported as a failure without a reconnect attempt.
                    CsAction csAction = new CsAction(uid);
                    csAction.syncClock(context, uid, false);
                }
                break;
            // CS_DO_WHAT and CS_NOT_DO_WHAT are forwarded to the caller's handler. CS_FINISH_WHAT
            // (all succeeded) and CS_CANCLE_WHAT (user declined) are sent from elsewhere in this class.
            case What.CS_DO_WHAT:// 显示时钟同步
                showSyncClockView();
                if (handler != null) {
                    handler.sendEmptyMessage(What.CS_DO_WHAT);
                }
                break;
            case What.CS_NOT_DO_WHAT:// 没有需要时钟同步的网关
                if (handler != null) {
                    handler.sendEmptyMessage(What.CS_NOT_DO_WHAT);
                }
                break;

            default:
                break;
            }
        };
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.yes_btn:// 同步时钟
            // The progress dialog is reused across presses; a showing one is dismissed before it
            // is shown again.
            if (progDialog == null) {
                progDialog = MyDialog.getMyDialog(context);
            } else {
                if (progDialog.isShowing()) {
                    progDialog.dismiss();
                }
            }
            MyDialog.show(context, progDialog);
            syncClock();
            // 没有需要同步时钟的插座
            if (syncClockMap.size() < 1) {
                LogUtil.e(TAG, "onClick()-没有设备需要时钟同步");
                MyDialog.dismiss(progDialog);
            }
            break;
        case R.id.no_btn:// 以后再说
            PopupWindowUtil.disPopup(syncPopop);
            // 通知外部没有进行时钟同步
            if (handler != null) {
                handler.sendEmptyMessage(What.CS_CANCLE_WHAT);
            }
            break;

        default:
            break;
        }
    }

    /**
     * 检查时钟同步
     * 
     * @param handler
     */
    public void checkSyncClock(Handler handler) {
        this.handler = handler;
        // getGateways queries the database, so it runs off the calling thread, and only a message
        // goes back to mHandler.
        new Thread() {
            @Override
            public void run() {
                gateways = getGateways();
                if (gateways != null && gateways.size() > 0) {
                    // 弹出时钟同步框
                    if (mHandler != null) {
                        mHandler.sendEmptyMessage(What.CS_DO_WHAT);
                    }
                } else {
                    // 没有需要时钟同步的网关
                    if (mHandler != null) {
                        mHandler.sendEmptyMessage(What.CS_NOT_DO_WHAT);
                    }
                }
            }
        }.start();
    }

    /**
     * 显示时钟同步视图
     */
    private void showSyncClockView() {
        // A popup left from an earlier check is dismissed first so popups do not stack; an
        // exception from showAtLocation is only printed.
        PopupWindowUtil.disPopup(syncPopop);
        View syncClockView = LayoutInflater.from(context).inflate(R.layout.sync_clock_popup, null);
        syncClockView.findViewById(R.id.yes_btn).setOnClickListener(this);
        syncClockView.findViewById(R.id.no_btn).setOnClickListener(this);
        syncPopop = new PopupWindow(syncClockView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        PopupWindowUtil.initPopup(syncPopop, context.getResources().getDrawable(R.color.bg_common_popup),
                PopupWindow.INPUT_METHOD_NOT_NEEDED);
        LogUtil.d(TAG, "showSyncClockView()");
        try {
            syncPopop.showAtLocation(syncClockView, Gravity.NO_GRAVITY, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 批量同步时钟
     */
    private void syncClock() {
        // Only a checkNet result of 1 goes on; otherwise the progress dialog is hidden, nothing is
        // sent and the popup stays open for another try.
        if (NetUtil.checkNet(context) != 1) {
            mHandler.sendEmptyMessage(2);
            return;
        }
        LogUtil.e(TAG, "syncClock()-gateways[" + gateways + "]");
        if (gateways != null && gateways.size() > 0) {
            // 时钟同步
            if (gateways.size() > 0) {
                LogUtil.d(TAG, "需要时钟同步");
                LogUtil.e(TAG, "syncClock() - syncClockMap = " + syncClockMap);
                for (Gateway gateway : gateways) {
                    cUid = gateway.getUid();
                    int type = syncClockMap.get(cUid);
                    // a failed clock (-1) or time zone (3) step of an earlier press is tried again
                    if (type == -1 || type == 3) {
                        // Example: -1 becomes 0 and the clock command is resent; 3 becomes 2 and
                        // the time zone change is resent. A gateway in state 4 matches neither
                        // send branch and is left alone.
                        type = type == -1 ? 0 : 2;
                        syncClockMap.put(cUid, type);
                    }
                    LogUtil.e(TAG, "syncClock() - type = " + type);
                    if (type == 0) {
                        CsAction csAction = new CsAction(cUid);
                        // isReconnect true lets a first timeout trigger one reconnect before the
                        // failure is reported.
                        csAction.syncClock(context, cUid, true);
                    } else if (type == 2) {
                        // The phone's zone and DST are set on the in-memory gateway so that the
                        // modify command carries them; the stored copy is updated only in TmAction
                        // after the socket confirms.
                        gateway.setTimeZone(phoneTimeZone);
                        gateway.setDST(DST);
                       
                        LogUtil.w(TAG, "syncClock()-[" + cUid + "]插座时区不一样，先同步时区再修改时间gateway =" + gateway);
                        TableManager tableManager = new TableManager();
                        String gatewayName = TableUtil.getTableNameByTableNo(4);
                        try {
                            byte[] tmCmd = tableManager.getModifyTableCmd(1, gateway,
                                    gatewayName);
                            LogUtil.e(TAG, "syncClock() - tmCmd = " + tmCmd);
                            TmAction tmAction = new TmAction(cUid);
                            tmAction.modify(context, cUid, tmCmd, true);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }

                }
            } else {
                LogUtil.i(TAG, "init() - 时间一致，不需要时钟同步");
            }
        } else {
            LogUtil.e(TAG, "syncClock()-无网关对象可时钟同步。");
            mHandler.sendEmptyMessage(1);
            mHandler.sendEmptyMessage(2);
            mHandler.sendEmptyMessage(3);
            ToastUtil.show(context, mHandler, R.string.clock_synchronization_success, Toast.LENGTH_SHORT);
        }

    }

    /**
     * 获取需要时钟同步的网关对象集合
     */
    private List<Gateway> getGateways() {
        // Returns null when Global.statusMap is null, which checkSyncClock treats like an empty
        // list. A UDP-model gateway listed in statusMap with state 3 or 4 is returned and gets
        // state 2 when its zone or DST differs from the phone's, else state 0 when its time drifts
        // over 300 seconds.
        Map<String, Integer> statusMap = Global.statusMap;
        if (statusMap == null) {
            return null;
        }
        LogUtil.d(TAG, "getGateways()-statusMap[" + statusMap + "]");
        List<Gateway> gateways = new ArrayList<Gateway>();
        GatewayDao gatewayDao = new GatewayDao(context);

        List<Gateway> allGateways = gatewayDao.queryallGateways();
        LogUtil.d(TAG, "getGateways()-所有网关对象:" + allGateways);
        for (Gateway gateway : allGateways) {
            String uid = gateway.getUid();
            int model = SocketModelCahce.getModel(context, uid);
            LogUtil.i(TAG, "[" + uid + "],model[" + model + "]");
            try {
                // Only gateways that are present in Global.statusMap and have the UDP model are
                // considered.
                if (statusMap.containsKey(uid) && model == SocketModelCahce.UDP) {
                    if (handler != null && gateway.getNewFlag() != 1) {
                        LogUtil.w(TAG, "[" + uid + "]插座不是新插座");
                        continue;
                    }
                    int state = statusMap.get(uid);
                    // 插座时间从1900年起算，换算为从1970年起算的秒数
                    long socketTime = gateway.getTime() - 2208988800L;
                    // 仅对状态为3或4的网关对象进行时间同步
                    if (state != 3
                            && state != 4) {
                        continue;
                    }
                    long curTime = System.currentTimeMillis() / 1000;
                    LogUtil.w(TAG, "[" + uid + "]socketTime[" + socketTime + "],curTime[" + curTime + "]");
                    // 时区或夏令时是否一样
                    if (gateway.getTimeZone() != phoneTimeZone || gateway.getDST() != DST) {
                        LogUtil.w(TAG, "init() - [" + uid + "]时区或夏令时不一样，同步时区或夏令时");
                        syncClockMap.put(uid, 2);
                        gateways.add(gateway);
                    } else {
                        // Example: a socket time 400 s behind the phone gives a drift of 400 > 300
                        // and the gateway is added; a drift of exactly 300 s is not.
                        if (Math.abs(socketTime - curTime) > 300L) {
                            LogUtil.w(TAG, "syncClock()-[" + uid + "]时间偏差超过5min");
                            // 时区或夏令时是否一样
                            if (gateway.getTimeZone() != phoneTimeZone || gateway.getDST() != DST) {
                                LogUtil.w(TAG, "init() - [" + uid + "]时区或夏令时不一样，先同步时区或夏令时再修改时间");
                                syncClockMap.put(uid, 2);
                            } else {
                                syncClockMap.put(uid, 0);
                            }
                            gateways.add(gateway);

                        }
                    }
                } else {
                    continue;
                }
            } catch (Exception e) {
                // An exception for one gateway is printed and the loop moves on to the next.
                e.printStackTrace();
            }
        }
        return gateways;
    }

    /**
     * 检查同步时钟是否结束，结束后弹出toast提示结果
     */
    private void checkFinish() {
        // The run ends only when no entry is 0, 2 or 4. Example: A=1 and B=-1 give sum 2 and
        // successNum 1, so the some-fail toast shows and the popup stays open for another yes
        // press. A=1 and B=1 close the popup and send CS_FINISH_WHAT.
        synchronized (LOCK) {
            boolean finish = true;// 判断n个插座是否结束操作
            int successNum = 0;
            for (Map.Entry<String, Integer> entry : syncClockMap.entrySet()) {
                int result = entry.getValue();
                String uid = entry.getKey();
                if (result == 0 || result == 2 || result == 4) {
                    finish = false;
                    break;
                }
                if (result == 1) {
                    LogUtil.w(TAG, "checkFinish()-uid[" + uid + "],result[" + result + "]");
                    successNum++;
                }
            }
            LogUtil.e(TAG, "checkFinish()-是否已经结束时钟同步[" + finish + "],syncClockMap[" + syncClockMap + "]");
            if (finish) {
                // Hiding goes through mHandler with a 50 ms delay instead of touching the dialog
                // on the callback's thread.
                mHandler.sendEmptyMessageDelayed(2, 50L);
                int sum = syncClockMap.size();
                LogUtil.d(TAG, "checkFinish()-时钟同步结束,共[" + sum + "]个设备，成功[" + successNum + "]个。");
                if (successNum == sum) {
                    LogUtil.i(TAG, "checkFinish()-所有设备都时钟同步成功");
                    mHandler.sendEmptyMessageDelayed(3, 50L);
                    ToastUtil.show(context, mHandler, R.string.clock_synchronization_success, Toast.LENGTH_LONG);
                    // 通知外部时钟同步成功
                    if (handler != null) {
                        handler.sendEmptyMessageDelayed(What.CS_FINISH_WHAT, 50L);
                    }

                } else {
                    mHandler.sendEmptyMessageDelayed(5, 50L);
                    ToastUtil.show(context, mHandler, successNum == 0 ? R.string.clock_synchronization_all_fail
                            : R.string.clock_synchronization_some_fail, Toast.LENGTH_LONG);
                }
            }
        }
    }

    /**
     * 接收同步时钟返回
     */
    private class CsAction extends SyncClockControl {

        /**
         * Each instance keeps its own uid, so results for other gateways are ignored.
         */
        private String uid;

        public CsAction(String uid) {
            super();
            this.uid = uid;
        }

        @Override
        public void csResult(String csUid, int result) {
            LogUtil.d(TAG, "csResult()-csUid[" + csUid + "],result[" + result + "]");
            if (csUid != null && csUid.equals(uid)) {
                // Result 0 is success. The stored time is set to now in seconds since 1900, the
                // same offset getGateways subtracts. The gateway is removed from gateways so a
                // later yes press does not resend to it. Any other result, including a timeout
                // code, marks -1 for a retry.
                if (result == 0) {
                    GatewayDao gateDao = new GatewayDao(context);
                    gateDao.updTime(csUid, System.currentTimeMillis() / 1000 + 2208988800L);
                    // 从网关对象中将插座移除
                    for (int i = 0; i < gateways.size(); i++) {
                        Gateway gateway = gateways.get(i);
                        if (csUid.equals(gateway.getUid())) {
                            gateways.remove(i);
                            break;
                        }
                    }
                    syncClockMap.put(csUid, 1);
                } else {
                    syncClockMap.put(csUid, -1);
                }
                checkFinish();
            }
        }
    }

    /**
     * 接收同步时区返回
     */
    private class TmAction extends TmControl {

        private String uid;

        public TmAction(String uid) {
            super();
            this.uid = uid;
        }

        @Override
        public void tmResult(String tmUid, int result) {
            LogUtil.d(TAG, "tmResult()-tmUid[" + tmUid + "],result[" + result + "]");
            if (tmUid != null && tmUid.equals(uid)) {
                // On success the stored gateway takes the phone's zone and DST, and the clock sync
                // starts through message 4 on mHandler's thread. The state 4 then keeps
                // checkFinish from ending the run until CsAction reports. A failure marks 3 so the
                // next yes press resends the change.
                if (result == 0) {
                    GatewayDao gateDao = new GatewayDao(context);
                    Gateway queryGatewayByUid = gateDao.queryGatewayByUid(tmUid);
                    // 更新时区和夏令时标识
                    queryGatewayByUid.setDST(DST);
                    queryGatewayByUid.setTimeZone(phoneTimeZone);
                    LogUtil.d(TAG, "TmAction - tmResult()-uid[" + tmUid + "],result[" + result + "]");
                    gateDao.updGateway(queryGatewayByUid);
                    // 同步时间
                    Message msg = SyncClock.this.mHandler.obtainMessage();
                    msg.obj = uid;
                    msg.what = 4;
                    SyncClock.this.mHandler.sendMessage(msg);
                    syncClockMap.put(tmUid, 4);
                } else {
                    syncClockMap.put(tmUid, 3);
                }
                checkFinish();
            }
        }
    }

}
