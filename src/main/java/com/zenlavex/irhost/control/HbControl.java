/*
 * Sends a heartbeat packet to one gateway and reports the outcome through hbResult. heartbeat
 * registers the receiver for this uid, then marks the wait and sends on a worker thread, and
 * BaseControl's timers resend once and then time out. An answer with status 0 marks the gateway in
 * GatewayDao as 3 or 4, depending on its socket model. On timeout, it reports HB_TIMEOUT, or when
 * isReconnect is set hands over to Reconnect, whose result becomes this heartbeat's result.
 */
package com.zenlavex.irhost.control;

import android.content.BroadcastReceiver;
import android.content.Context;

import com.zenlavex.irhost.constants.What;
import com.zenlavex.irhost.constants.WiwoError;
import com.zenlavex.irhost.core.BaseReq;
import com.zenlavex.irhost.core.Cmd;
import com.zenlavex.irhost.dao.GatewayDao;
import com.zenlavex.irhost.data.SocketModelCahce;
import com.zenlavex.irhost.mina.MinaService;
import com.zenlavex.irhost.util.BroadcastUtil;

/**
 * 心跳：向网关发送 hb，网关回复即在线。
 */
public abstract class HbControl extends BaseControl {

    private BroadcastReceiver receiver = getReceiver();

    public void heartbeat(final Context context, final String uid, boolean isReconnect) {
        this.context = context;
        this.uid = uid;
        this.isReconnect = isReconnect;
        // Drops any earlier registration of this receiver before registering it for this uid.
        BroadcastUtil.unregisterBroadcast(receiver, context);
        BroadcastUtil.recBroadcast(receiver, context, Cmd.HB + uid);
        BaseReq req = new BaseReq();
        req.setCmd(Cmd.HB);
        req.setUid(uid);
        // The heartbeat carries nothing beyond the default header.
        req.setLen(req.getDefaultLen());
        final byte[] hbCmd = req.getReq();
        new Thread() {
            public void run() {
                // waiting before the send, so that an early answer is taken
                sendMsg(hbCmd, Cmd.HB, SocketModelCahce.getModel(context, uid));
                MinaService.mSend(context, hbCmd, uid);
            }
        }.start();
    }

    @Override
    public void handleMsg(byte[] cmd, int what) {
        switch (what) {
        case What.HB_RESEND_WHAT:
            if (hasWhat(Cmd.HB)) {
                MinaService.mSend(context, cmd, uid);
            }
            break;
        case What.HB_TIMEOUT_WHAT:
            BroadcastUtil.unregisterBroadcast(receiver, context);
            if (isReconnect) {
                // Reconnect runs its own heartbeat with isReconnect false, so this timeout path
                // cannot start another reconnect.
                new Reconnect() {
                    @Override
                    public void reconnectResult(String reconnectUid, int result) {
                        hbResult(reconnectUid, result);
                    }
                }.reconnect(context, uid, true);
            } else {
                hbResult(uid, WiwoError.HB_TIMEOUT);
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void receive(byte[] cmd, String uid, int len, int flag) {
        // Ignores answers for other uids, and answers that arrive after a timeout or removeMsg has
        // ended the wait.
        if (uid != null && uid.equals(this.uid) && hasWhat(Cmd.HB)) {
            removeMsg(Cmd.HB);
            BroadcastUtil.unregisterBroadcast(receiver, context);
            // Every status is reported, but only 0 updates the stored gateway status.
            int status = cmd[22] & 0xFF;
            if (status == 0) {
                // 3: answered on the LAN, 4: answered through the server
                new GatewayDao(context).updStatus(uid, SocketModelCahce.getModel(context, uid) == SocketModelCahce.TCP ? 4 : 3);
            }
            hbResult(uid, status);
        }
    }

    @Override
    public void mFinish() {
        removeAllMsg();
        BroadcastUtil.unregisterBroadcast(receiver, context);
    }

    /**
     * 心跳结果
     *
     * @param uid
     * @param result 0 成功
     */
    public abstract void hbResult(String uid, int result);
}
