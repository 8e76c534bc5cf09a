/*
 * Runs a list of infrared actions read from the database and reports once every action has a
 * result. run stores the settings, resets the counters, and for each row of the query schedules a
 * task on the main looper. That task looks up the learned code in irLearn and sends it through a
 * new IcAction. result counts finished actions and calls finish when the count reaches the number
 * of rows. finish can show a success or failure toast, then passes the map to the subclass's
 * onResult. Results are keyed by deviceIndex, so two actions on the same device leave only the
 * later result.
 */
package com.zenlavex.irhost.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.zenlavex.irhost.R;
import com.zenlavex.irhost.constants.What;
import com.zenlavex.irhost.constants.WiwoError;
import com.zenlavex.irhost.core.BaseReq;
import com.zenlavex.irhost.core.Cmd;
import com.zenlavex.irhost.data.CommandCache;
import com.zenlavex.irhost.data.SocketModelCahce;
import com.zenlavex.irhost.db.DBHelper;
import com.zenlavex.irhost.mina.MinaService;
import com.zenlavex.irhost.util.AppTool;
import com.zenlavex.irhost.util.BroadcastUtil;
import com.zenlavex.irhost.util.LogUtil;
import com.zenlavex.irhost.util.StringUtil;
import com.zenlavex.irhost.util.ToastUtil;
import com.zenlavex.irhost.util.Tools;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * 发送一组红外动作（场景、自定义红外），每个动作在其延时后发送，全部有结果后回调。
 */
public abstract class BaseSceneControl {

    private static final String TAG = "BaseSceneControl";

    protected Context context;
    private boolean isToast;
    /**
     * count is the number of rows in the current run, and done is how many of those rows already
     * have a result.
     */
    private int count;
    private int done;
    /**
     * deviceIndex -> the answer's status, or a WiwoError code
     */
    private Map<Integer, Integer> resultMap = new HashMap<Integer, Integer>();
    /**
     * A main-looper handler, so the delayed sends and the empty-result finish run on the main
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Sends every action the query gives as (uid, deviceIndex, command, delay).
     */
    protected void run(Context context, boolean isToast, String sql, String... args) {
        this.context = context;
        this.isToast = isToast;
        done = 0;
        resultMap.clear();
        // The query's columns must come in the order uid, deviceIndex, command, delay, because
        // send reads them by position.
        Cursor cursor = DBHelper.GetInstance(context).getReadDb().rawQuery(sql, args);
        try {
            count = cursor.getCount();
            if (count == 0) {
                // reported after start() returns, as any other result, so that its caller has recorded it
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
            // Rows are read in query order, but each send waits out its own delay. So with delays
            // 2 and 0, the second action is sent first.
            while (cursor.moveToNext()) {
                send(cursor.getString(0), cursor.getInt(1), cursor.getString(2), cursor.getInt(3));
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Sends the stored infrared code of (uid, deviceIndex, command) after delay seconds.
     */
    private void send(final String uid, final int deviceIndex, final String command, int delay) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The code is looked up only when the delay expires, so a code learned in the
                // meantime is used.
                byte[] ir = getIr(uid, deviceIndex, command);
                if (ir == null) {
                    LogUtil.w(TAG, "send()-no code for " + uid + "," + deviceIndex + "," + command);
                    // A missing code counts as a finished action with IC_NOT_LEARNED, so the run
                    // can still reach finish.
                    result(deviceIndex, WiwoError.IC_NOT_LEARNED);
                    return;
                }
                // Each action gets its own IcAction, with its own receiver and its own timers.
                new IcAction(deviceIndex).send(uid, ir);
                // Called as soon as the send is started, whatever the gateway later answers.
                CommandCache.saveCommand(context, uid, deviceIndex, command);
            }
        }, delay * 1000L);
    }

    private byte[] getIr(String uid, int deviceIndex, String command) {
        SQLiteDatabase db = DBHelper.GetInstance(context).getReadDb();
        // The uid is passed through AppTool.toUpper before matching, and only the first matching
        // row is used.
        Cursor cursor = db.rawQuery("select ir from irLearn where uid = ? and deviceIndex = ? and command = ?",
                new String[]{AppTool.toUpper(uid), String.valueOf(deviceIndex), command});
        try {
            return cursor.moveToFirst() ? cursor.getBlob(0) : null;
        } finally {
            cursor.close();
        }
    }

    private void result(int deviceIndex, int result) {
        resultMap.put(deviceIndex, result);
        done++;
        // With count 3, the third result calls finish. A later result would make done 4 and would
        // not finish again.
        if (done == count) {
            finish();
        }
    }

    private void finish() {
        if (isToast) {
            boolean success = true;
            // The run counts as a success only if every stored value is 0. An empty map, from a
            // query with no rows, also counts as a success.
            for (int result : resultMap.values()) {
                success &= result == 0;
            }
            ToastUtil.showToast(context, success ? R.string.control_success : R.string.control_fail);
        }
        onResult(resultMap);
    }

    public boolean isRunning() {
        // False before any run, when both counters are 0, and false again once every action has
        // reported.
        return done < count;
    }

    protected abstract void onResult(Map<Integer, Integer> resultMap);

    /**
     * 红外发送："ic" + deviceIndex + 红外码长度 + 红外码，网关回复状态与 deviceIndex。
     */
    private class IcAction extends BaseControl {
        private int deviceIndex;
        private BroadcastReceiver receiver = getReceiver();

        IcAction(int deviceIndex) {
            this.deviceIndex = deviceIndex;
            this.context = BaseSceneControl.this.context;
        }

        void send(final String uid, byte[] ir) {
            this.uid = AppTool.toUpper(uid);
            BaseReq req = new BaseReq();
            req.setCmd(Cmd.IC);
            req.setUid(this.uid);
            // The 6 extra bytes are 4 for deviceIndex and 2 for the code length. For example, a
            // 100-byte code gives getDefaultLen() + 106.
            req.setLen(req.getDefaultLen() + 6 + ir.length);
            // The buffer is exactly getLen bytes, so if getReq returned more than getDefaultLen
            // bytes the puts would overflow.
            final byte[] icCmd = ByteBuffer.allocate(req.getLen()).put(req.getReq())
                    .put(Tools.itob(deviceIndex, 4)).put(Tools.itob(ir.length, 2)).put(ir).array();
            // The action name is Cmd.IC followed by the uid, so every IcAction for the same
            // gateway receives the same answers.
            BroadcastUtil.recBroadcast(receiver, context, Cmd.IC + this.uid);
            new Thread() {
                public void run() {
                    // sendMsg runs before mSend, so the waiting mark already exists when an answer
                    // arrives.
                    sendMsg(icCmd, Cmd.IC, SocketModelCahce.getModel(context, IcAction.this.uid));
                    MinaService.mSend(context, icCmd, IcAction.this.uid);
                }
            }.start();
        }

        @Override
        public void handleMsg(byte[] cmd, int what) {
            // The resend happens only while the wait is still open; after an answer, removeMsg has
            // already cleared the mark.
            if (what == What.IC_RESEND_WHAT && hasWhat(Cmd.IC)) {
                MinaService.mSend(context, cmd, uid);
            } else if (what == What.IC_TIMEOUT_WHAT) {
                // mFinish runs before result, so the receiver is gone before the run can finish.
                mFinish();
                result(deviceIndex, WiwoError.IC_TIMEOUT);
            }
        }

        @Override
        public void receive(byte[] cmd, String uid, int len, int flag) {
            // Because several IcActions can share one uid, the deviceIndex read from offset 23
            // tells which action the answer belongs to. A length of at least 27 is required before
            // offsets 22 and 23 are read.
            if (uid != null && uid.equals(this.uid) && len >= 27 && hasWhat(Cmd.IC)
                    && StringUtil.bytes2Int2(cmd, 23) == deviceIndex) {
                mFinish();
                // The status is read as unsigned (0 to 255), and finish treats 0 as success.
                result(deviceIndex, cmd[22] & 0xFF);
            }
        }

        @Override
        public void mFinish() {
            // Removing the timers first stops the timeout from also reporting this action.
            removeAllMsg();
            BroadcastUtil.unregisterBroadcast(receiver, context);
        }
    }
}
