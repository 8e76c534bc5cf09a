/*
 * Sends one clock-sync command to a socket and turns its reply, or the lack of one, into a
 * csResult call for the subclass. syncClock registers a receiver for the Cmd.CS reply of that uid
 * and sends the command from a worker thread. The base class then drives resend and timeout
 * through handleMsg, and receive reads the result byte. A timeout with isReconnect set reconnects
 * once and retries without it.
 */
package com.zenlavex.irhost.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.zenlavex.irhost.R;
import com.zenlavex.irhost.application.IrHostApp;
import com.zenlavex.irhost.constants.What;
import com.zenlavex.irhost.constants.WiwoError;
import com.zenlavex.irhost.core.Cmd;
import com.zenlavex.irhost.data.SocketModelCahce;
import com.zenlavex.irhost.mina.MinaService;
import com.zenlavex.irhost.util.BroadcastUtil;
import com.zenlavex.irhost.util.CmdUtil;
import com.zenlavex.irhost.util.NetUtil;
import com.zenlavex.irhost.util.StringUtil;
import com.zenlavex.irhost.util.ToastUtil;

/**
 * 同步时钟
 */
public abstract class SyncClockControl extends BaseControl {

    private static final String LOG = "SyncClockControl";

    private BroadcastReceiver receiver;
    private byte[] csCmd = null;
    /**
     * Code 1 runs the reconnect on this handler's thread instead of inside handleMsg.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:// 重连
                reconnect.reconnect(context, uid, false);
                break;
            default:
                break;
            }
        };
    };

    /**
     * If the reconnect succeeds, the sync is retried with isReconnect false, so a second timeout
     * reports CS_TIMEOUT and does not reconnect again.
     */
    private Reconnect reconnect = new Reconnect() {
        
        @Override
        public void reconnectResult(String uid, int result) {
            // Any nonzero reconnect result is passed on as the csResult code, and listening for
            // the reply stops.
            if (uid != null && uid.equals(SyncClockControl.this.uid)) {
                switch (result) {
                case 0:
                    SyncClockControl.this.syncClock(SyncClockControl.this.context, uid, false);
                    break;
                default:
                    SyncClockControl.this.csResult(SyncClockControl.this.uid, result);
                    BroadcastUtil.unregisterBroadcast(SyncClockControl.this.receiver, SyncClockControl.this.context);
                    break;
                }
            }
        }
    };

    public SyncClockControl() {
        receiver = getReceiver();
    }

    public void syncClock(final Context context, final String uid, final boolean isReconnect) {
        // When checkNet returns -1, a toast is shown and the method returns without calling
        // csResult, so the caller gets no result for this uid.
        if (NetUtil.checkNet(context) == -1) {
            ToastUtil.show(context, R.string.net_not_connect, Toast.LENGTH_LONG);
            return;
        }
        if (uid == null || uid.length() == 0) {
            return;
        }
        this.context = context;
        this.uid = uid;
        this.isReconnect = isReconnect;
        // Unregistering before registering keeps one registration of the receiver, listening for
        // the latest uid.
        BroadcastUtil.unregisterBroadcast(receiver, context);
        BroadcastUtil.recBroadcast(receiver, context, Cmd.CS + uid);
        new Thread() {
            public void run() {
                // 手机时间，从1900年起算的秒数
                long phoneTime = System.currentTimeMillis() / 1000 + 2208988800L;
                csCmd = CmdUtil.getClockSynchronizationCmd(uid, IrHostApp.getInstance().getSessionId(context), phoneTime);
                // The pending "cs" entry drives handleMsg: CS_RESEND_WHAT resends the command and
                // CS_TIMEOUT_WHAT handles the timeout. It is set before the send, so that an early
                // answer is taken.
                sendMsg(csCmd, Cmd.CS, SocketModelCahce.getModel(context, uid));
                MinaService.mSend(context, csCmd, uid);
            };
        }.start();
    }

    @Override
    public void handleMsg(byte[] cmd, int what) {
        switch (what) {
        case What.CS_RESEND_WHAT:
            if (hasWhat(Cmd.CS)) {
                MinaService.mSend(context, cmd, uid);
            }
            break;
        case What.CS_TIMEOUT_WHAT:
            if (isReconnect){
                mHandler.sendEmptyMessage(1);
            }else {
                // A timeout without reconnect is reported as result CS_TIMEOUT.
                csResult(uid, WiwoError.CS_TIMEOUT);
                BroadcastUtil.unregisterBroadcast(receiver, context);
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void receive(byte[] cmd, String uid, int len, int flag) {
        if (uid != null && uid.equals(this.uid)) {
            // A reply counts only while the cs entry is still pending. Byte 22, read as unsigned
            // (0 to 255), becomes the result, and SyncClock treats 0 as success.
            String cmdType = StringUtil.bytesToString(cmd, 2, 4);
            if (Cmd.CS.equals(cmdType) && hasWhat(cmdType)) {
                removeMsg(cmdType);
                csResult(this.uid, cmd[22] & 0xFF);
                BroadcastUtil.unregisterBroadcast(receiver, context);
            }
        }
    }

    @Override
    public void mFinish() {
        // Stops listening for the cs reply of this uid.
        BroadcastUtil.unregisterBroadcast(receiver, context);
    }

    /**
     * 同步时钟返回
     * 
     * @param uid
     * @param result
     */
    public abstract void csResult(String uid, int result);

}
