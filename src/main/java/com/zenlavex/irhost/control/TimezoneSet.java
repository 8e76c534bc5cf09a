/*
 * Sends a time zone command built by the caller to one socket and reports the reply, or a timeout,
 * through onTSResult. setTimezone clears pending entries, listens for the Cmd.TS reply of that uid
 * and sends from a worker thread. handleMsg resends while the ts entry is pending and reports
 * TS_TIMEOUT when it expires.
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
import com.zenlavex.irhost.util.StringUtil;

/**
 * 设置插座时区
 */
public abstract class TimezoneSet extends BaseControl {

    private BroadcastReceiver receiver;

    /**
     * The context is fixed at construction; only uid changes with each setTimezone call.
     */
    public TimezoneSet(Context context) {
        this.context = context;
        receiver = getReceiver();
    }

    /**
     * 设置时区
     * 
     * @param uid
     * @param tsCmd
     */
    public void setTimezone(final String uid, final byte[] tsCmd) {
        this.uid = uid;
        // There is no reconnect path here: a timeout is always reported as TS_TIMEOUT.
        isReconnect = false;
        // Clearing pending entries first keeps a resend or timeout left from an earlier call from
        // acting on this one.
        removeAllMsg();
        BroadcastUtil.unregisterBroadcast(receiver, context);
        BroadcastUtil.recBroadcast(receiver, context, Cmd.TS + uid);
        new Thread() {
            public void run() {
                // 发送指令
                sendMsg(tsCmd, Cmd.TS, SocketModelCahce.getModel(context, uid));
                MinaService.mSend(context, tsCmd, uid);
            };
        }.start();
    }

    @Override
    public void handleMsg(byte[] cmd, int what) {
        switch (what) {
        case What.TS_RESEND_WHAT:
            if (hasWhat(Cmd.TS)) {
                // 重发指令
                MinaService.mSend(context, cmd, uid);
            }
            break;
        case What.TS_TIMEOUT_WHAT:
            // 移除对应指令
            removeMsg(Cmd.TS);
            onTSResult(uid, WiwoError.TS_TIMEOUT);
            // 取消注册
            BroadcastUtil.unregisterBroadcast(receiver, context);
            break;
        default:
            break;
        }

    }

    @Override
    public void receive(byte[] cmd, String uid, int len, int flag) {
        if (StringUtil.isEmpty(uid)) {
            return;
        }
        // Requiring a pending "ts" entry drops replies that arrive after the timeout.
        if (uid.equals(this.uid) && hasWhat(Cmd.TS)) {
            removeMsg(Cmd.TS);
            BroadcastUtil.unregisterBroadcast(receiver, context);
            // Byte 22, read as unsigned (0 to 255), is passed on as the result.
            onTSResult(uid, cmd[22] & 0xFF);
        }
    }

    @Override
    public void mFinish() {
        // Clears pending entries and stops listening for the ts reply.
        removeAllMsg();
        BroadcastUtil.unregisterBroadcast(receiver, context);
    }

    /**
     * 接收时区设置返回
     * 
     * @param uid
     * @param result
     */
    public abstract void onTSResult(String uid, int result);
}
