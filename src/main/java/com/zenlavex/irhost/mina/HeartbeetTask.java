/*
 * Schedules per-gateway heartbeats on a main-thread Handler, using MinaService.timeMap (uid to
 * last heartbeat time in seconds) as shared state. startHb registers an "exit" receiver and posts
 * message 1 after 30 seconds. Message 1 runs done, which loads all gateways off the UI thread and
 * then, for each uid, sends a heartbeat if 30 or more seconds have passed or otherwise schedules
 * message 2 for that uid. Message 2 repeats the same check for its single uid, and each matching
 * heartbeat result stores the new time and schedules the next message 2, so every gateway keeps
 * its own cycle. mFinish, run on the exit broadcast, clears pending messages and drops the
 * handler, context and receiver, which ends every loop.
 */
package com.zenlavex.irhost.mina;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.zenlavex.irhost.bo.Gateway;
import com.zenlavex.irhost.control.HbControl;
import com.zenlavex.irhost.core.NetChangeHelper;
import com.zenlavex.irhost.dao.GatewayDao;
import com.zenlavex.irhost.util.BroadcastUtil;
import com.zenlavex.irhost.util.LogUtil;
import com.zenlavex.irhost.util.NetUtil;

import java.util.List;

/**
 * 心跳消息发送
 *
 */
public class HeartbeetTask implements NetChangeHelper.OnNetChangedListener {
    private static final String TAG = "HeartbeetTask";

    public static final String LOCK = TAG;
    /**
     * Delay before the first round over all gateways, and before a check put off by a locked screen.
     */
    private static final int TIME = 30 * 1000;

    /**
     * Set by startHb and cleared by mFinish. The handler and done both return early once it is
     * null.
     */
    private Context context;

    /**
     * 循环消息Handler
     */
    Handler mHandler = new Handler() {
        // Message 1 starts a full round over the stored gateways. Message 2 carries a uid in obj
        // and checks only that gateway. Handling stops once the handler or context has been nulled
        // or timeMap is null.
        @Override
        public void handleMessage(Message msg) {
            if (mHandler == null || context == null || MinaService.timeMap == null) {
                return;
            }
            switch (msg.what) {
                case 1:
                    done();
                    break;
                case 2:
                    String uid = (String) msg.obj;
                    if (uid == null) {
                        return;
                    }
                    // While the keyguard is showing, no heartbeat is sent and the check is retried
                    // in 30 seconds. Only this uid's pending what-2 messages are dropped.
                    if (screenLock()) {
                        removeMessages(2, uid);
                        Message message = obtainMessage();
                        message.obj = uid;
                        message.what = 2;
                        sendMessageDelayed(message, TIME);
                    } else {
                        // Times are whole seconds since the epoch, cast to int, matching the
                        // values that done and hbResult store.
                        int curTime = (int) (System.currentTimeMillis() / 1000);
                        if (MinaService.timeMap != null) {
                            int lastTime;
                            try {
                                // A uid absent from timeMap makes the unboxing throw. The
                                // exception is caught here and no further message 2 is scheduled
                                // for that uid.
                                lastTime = MinaService.timeMap.get(uid);
                            } catch (Exception e) {
                                e.printStackTrace();
                                return;
                            }

                            // Example: a last heartbeat at 1000 s and now 1031 s gives 31, so a
                            // heartbeat is sent. At 1012 s the difference of 12 only reschedules
                            // the check.
                            if (curTime - lastTime >= 30) {
                                // 发送心跳消息
                                new HbControl() {
                                    @Override
                                    public void hbResult(String uid, int resultCode) {
                                        // The result counts only when its uid equals this
                                        // HbControl's own uid field. A match records the time and
                                        // schedules the next check; any other result schedules
                                        // nothing for this uid.
                                        if (uid != null && uid.equals(this.uid)) {
                                            int curTime = (int) (System.currentTimeMillis() / 1000);
                                            MinaService.timeMap.put(uid, curTime);
                                            hbDevice(uid);
                                        }
                                    }
                                }.heartbeat(context, uid, true);
                            } else {
                                hbDevice(uid);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Any broadcast with the "exit" action ends the task through mFinish.
     */
    private BroadcastReceiver exitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mFinish();
        }
    };

    public void startHb(final Context context, int time) {
        LogUtil.d(TAG, "startHb()-Start heartbeat.");
        this.context = context;
        if (mHandler != null) {
            // Clearing messages first and unregistering before registering keeps repeated calls
            // from stacking rounds or receivers.
            mHandler.removeCallbacksAndMessages(null);
            BroadcastUtil.unregisterBroadcast(exitReceiver, context);
            BroadcastUtil.recBroadcast(exitReceiver, context, "exit");
            sendHbMsg();
        }
    }

    private void hbDevice(String uid) {
        if (mHandler == null || MinaService.timeMap == null) {
            return;
        }
        Message msg = mHandler.obtainMessage();
        msg.obj = uid;
        msg.what = 2;
        int curTime = (int) (System.currentTimeMillis() / 1000);
        int lastTime = MinaService.timeMap.get(uid);

        // The delay is the rest of the 30-second window. For example, a last time of 1000 s and
        // now 1012 s gives 30 - 12 = 18 s. Right after a heartbeat stores the current time, the
        // delay is the full 30 s.
        int time = 30 - (curTime - lastTime);
        mHandler.sendMessageDelayed(msg, time * 1000);
    }

    private void done() {
        if (context != null) {
            new AsyncTask<Void, Void, List<Gateway>>() {
                @Override
                protected List<Gateway> doInBackground(Void... params) {
                    GatewayDao gatewayDao = new GatewayDao(context);
                    List<Gateway> gatewayList = gatewayDao.queryallGateways();
                    return gatewayList;
                }

                @Override
                protected void onPostExecute(List<Gateway> result) {
                    if (MinaService.timeMap == null || context == null) {
                        return;
                    }
                    for (Gateway g : result) {
                        final String uid = g.getUid();
                        int curTime = (int) (System.currentTimeMillis() / 1000);
                        int netType = NetUtil.checkNet(context);
                        // With no network, the current time is stored first, so curTime - lastTime
                        // is 0 and the uid is only rescheduled, which puts its heartbeat off for
                        // 30 s.
                        if (netType == -1) {// 没网络的情况
                            MinaService.timeMap.put(uid, curTime);
                        }
                        int lastTime = 0;
                        try {
                            // With a network present, a uid not yet in timeMap gets the current
                            // time stored while lastTime stays 0. The difference is then far above
                            // 30, so a heartbeat goes out at once.
                            if (MinaService.timeMap.containsKey(uid)) {
                                lastTime = MinaService.timeMap.get(uid);
                            } else {
                                MinaService.timeMap.put(uid, curTime);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            continue;
                        }

                        if (curTime - lastTime >= 30) {
                            // 发送心跳消息
                            new HbControl() {
                                @Override
                                public void hbResult(String uid, int resultCode) {
                                    if (uid != null && uid.equals(this.uid)) {
                                        int curTime = (int) (System.currentTimeMillis() / 1000);
                                        MinaService.timeMap.put(uid, curTime);
                                        hbDevice(this.uid);
                                    }
                                }
                            }.heartbeat(context, uid, true);
                        } else {
                            hbDevice(uid);
                        }

                    }
                }
            }.execute();
        }
    }

    @Override
    public void onNetChanged() {

    }

    private void sendHbMsg() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            // Message 1 fires after TIME, so the first round waits 30 s from startHb.
            mHandler.sendEmptyMessageDelayed(1, TIME);
        }
    }

    private boolean screenLock() {
        KeyguardManager mKeyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // Reads the stored context, which handleMessage has already checked for null before
        // calling this.
        return mKeyguardManager.inKeyguardRestrictedInputMode();
    }

    /**
     * After mHandler is nulled, every later hbDevice and handleMessage call returns at once, so
     * heartbeat results that arrive later schedule nothing. The receiver is unregistered only
     * while the context is still set.
     */
    public void mFinish() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        if (context != null) {
            BroadcastUtil.unregisterBroadcast(exitReceiver, context);
            exitReceiver = null;
            context = null;
        }
    }
}
