/*
 * Sends a prepared table-modification packet to one gateway and reports the gateway's status byte
 * through tmResult. modify registers the receiver for this uid, then marks the wait and sends on a
 * worker thread, and BaseControl's timers resend once and then time out. On timeout with
 * isReconnect set, it runs a Reconnect and, if that succeeds, calls modify again with the same
 * packet and isReconnect false. So at most one extra attempt follows, and any other outcome is
 * reported as the timeout or the reconnect error.
 */
package com.zenlavex.irhost.control;

import android.content.BroadcastReceiver;
import android.content.Context;

import com.zenlavex.irhost.constants.What;
import com.zenlavex.irhost.constants.WiwoError;
import com.zenlavex.irhost.core.Cmd;
import com.zenlavex.irhost.data.SocketModelCahce;
import com.zenlavex.irhost.mina.MinaService;
import com.zenlavex.irhost.util.BroadcastUtil;

/**
 * 修改网关表
 */
public abstract class TmControl extends BaseControl {

    private BroadcastReceiver receiver = getReceiver();

    public void modify(final Context context, final String uid, final byte[] tmCmd, boolean isReconnect) {
        this.context = context;
        this.uid = uid;
        this.isReconnect = isReconnect;
        // Drops any earlier registration of this receiver before registering it for this uid.
        BroadcastUtil.unregisterBroadcast(receiver, context);
        BroadcastUtil.recBroadcast(receiver, context, Cmd.TM + uid);
        new Thread() {
            public void run() {
                // waiting before the send, so that an early answer is taken
                sendMsg(tmCmd, Cmd.TM, SocketModelCahce.getModel(context, uid));
                MinaService.mSend(context, tmCmd, uid);
            }
        }.start();
    }

    @Override
    public void handleMsg(final byte[] cmd, int what) {
        switch (what) {
        case What.TM_RESEND_WHAT:
            if (hasWhat(Cmd.TM)) {
                MinaService.mSend(context, cmd, uid);
            }
            break;
        case What.TM_TIMEOUT_WHAT:
            BroadcastUtil.unregisterBroadcast(receiver, context);
            if (isReconnect) {
                // one reconnect, then the same packet once more without reconnecting
                new Reconnect() {
                    @Override
                    public void reconnectResult(String reconnectUid, int result) {
                        if (result == 0) {
                            // context and uid here are this object's own fields, so modify writes
                            // the same values back.
                            modify(context, uid, cmd, false);
                        } else {
                            tmResult(uid, result);
                        }
                    }
                }.reconnect(context, uid, false);
            } else {
                tmResult(uid, WiwoError.TM_TIMEOUT);
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void receive(byte[] cmd, String uid, int len, int flag) {
        if (uid != null && uid.equals(this.uid) && hasWhat(Cmd.TM)) {
            removeMsg(Cmd.TM);
            BroadcastUtil.unregisterBroadcast(receiver, context);
            // Any status, 0 or not, ends the wait and is reported as an unsigned value.
            tmResult(uid, cmd[22] & 0xFF);
        }
    }

    @Override
    public void mFinish() {
        removeAllMsg();
        BroadcastUtil.unregisterBroadcast(receiver, context);
    }

    /**
     * @param uid
     * @param result 0 成功
     */
    public abstract void tmResult(String uid, int result);
}
