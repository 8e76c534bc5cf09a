/*
 * Tracks a sent packet per command type until its answer arrives. sendMsg posts a resend message
 * and a timeout message on a main-looper Handler and marks the type as waiting. When either
 * message fires, handleMessage clears the mark on timeout and passes the packet and What code to
 * the subclass's handleMsg. The subclass's receive, fed by the receiver from getReceiver, checks
 * hasWhat and calls removeMsg when its answer arrives. Each type has at most one pending pair,
 * because a new sendMsg cancels the earlier one first.
 */
package com.zenlavex.irhost.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zenlavex.irhost.constants.DelayTime;
import com.zenlavex.irhost.constants.What;
import com.zenlavex.irhost.data.SocketModelCahce;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 指令发送控制：每条已发送的指令按类型记录，到重发时间与超时时间时交给 handleMsg。
 */
public abstract class BaseControl {

    /**
     * Subclasses fill in context, uid and isReconnect before they send.
     */
    protected Context context;
    protected String uid;
    protected boolean isReconnect;

    /**
     * Resend and timeout What codes of each command type.
     */
    private static final Map<String, int[]> WHATS = new HashMap<String, int[]>();

    static {
        // Only these five types are known. sendMsg with any other type fails with a
        // NullPointerException on whats, while removeMsg just clears its waiting mark.
        WHATS.put("cs", new int[]{What.CS_RESEND_WHAT, What.CS_TIMEOUT_WHAT});
        WHATS.put("ts", new int[]{What.TS_RESEND_WHAT, What.TS_TIMEOUT_WHAT});
        WHATS.put("hb", new int[]{What.HB_RESEND_WHAT, What.HB_TIMEOUT_WHAT});
        WHATS.put("tm", new int[]{What.TM_RESEND_WHAT, What.TM_TIMEOUT_WHAT});
        WHATS.put("ic", new int[]{What.IC_RESEND_WHAT, What.IC_TIMEOUT_WHAT});
    }

    /**
     * Command types sent and still waiting for their answer.
     */
    private final Set<String> waiting = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Messages run on the main looper whichever thread posted them, so handleMsg always runs on
     * the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // msg.obj is the {cmdType, cmd} array that sendMsg built.
            String cmdType = (String) ((Object[]) msg.obj)[0];
            byte[] cmd = (byte[]) ((Object[]) msg.obj)[1];
            // A timeout ends the wait, so an answer coming later is no longer taken.
            if (msg.what == WHATS.get(cmdType)[1]) {
                waiting.remove(cmdType);
            }
            // Both the resend and the timeout reach handleMsg, and subclasses decide whether to
            // resend by checking hasWhat.
            handleMsg(cmd, msg.what);
        }
    };

    public BroadcastReceiver getReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // An intent without a "buf" byte array is ignored. A missing "len" defaults to the
                // array's length, and a missing "flag" defaults to 0.
                byte[] buf = intent.getByteArrayExtra("buf");
                if (buf != null) {
                    receive(buf, intent.getStringExtra("uid"), intent.getIntExtra("len", buf.length), intent.getIntExtra("flag", 0));
                }
            }
        };
    }

    /**
     * Waits for the answer of cmd: one resend and then the timeout, with the delays of the socket model.
     */
    public void sendMsg(byte[] cmd, String cmdType, int model) {
        int[] whats = WHATS.get(cmdType);
        // Cancels earlier resend and timeout messages of this type, so only the latest packet of
        // the type is resent or timed out.
        removeMsg(cmdType);
        boolean tcp = model == SocketModelCahce.TCP;
        Object[] obj = new Object[]{cmdType, cmd};
        // The delays are in milliseconds, as sendMessageDelayed takes them. The TCP model uses the
        // TCP pair of delays, and any other model uses the UDP pair.
        handler.sendMessageDelayed(handler.obtainMessage(whats[0], obj), tcp ? DelayTime.RESEND_TCP_TIME : DelayTime.RESEND_UDP_TIME);
        handler.sendMessageDelayed(handler.obtainMessage(whats[1], obj), tcp ? DelayTime.TIMEOUT_TCP_TIME : DelayTime.TIMEOUT_UDP_TIME);
        // marked once its resend and timeout exist, so hasWhat means both are posted
        waiting.add(cmdType);
    }

    public boolean hasWhat(String cmdType) {
        return waiting.contains(cmdType);
    }

    public void removeMsg(String cmdType) {
        waiting.remove(cmdType);
        int[] whats = WHATS.get(cmdType);
        // For an unknown type, only the waiting mark is cleared.
        if (whats != null) {
            handler.removeMessages(whats[0]);
            handler.removeMessages(whats[1]);
        }
    }

    public void removeAllMsg() {
        waiting.clear();
        // The null token removes every pending message of this handler, across all types at once.
        handler.removeCallbacksAndMessages(null);
    }

    public abstract void handleMsg(byte[] cmd, int what);

    public abstract void receive(byte[] cmd, String uid, int len, int flag);

    public abstract void mFinish();
}
