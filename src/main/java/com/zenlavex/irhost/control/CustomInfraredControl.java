/*
 * Runs the actions of one custom infrared button through BaseSceneControl. The query joins
 * customInfraredAction to customInfrared on index and uid, picks the button by uid, deviceIndex
 * and cmd, and orders its actions by customInfraredActionIndex. The result is passed, with the
 * button's cmd, to onControlResult, which here only logs and can be overridden.
 */
package com.zenlavex.irhost.control;

import android.content.Context;

import com.zenlavex.irhost.util.AppTool;
import com.zenlavex.irhost.util.LogUtil;

import java.util.Map;

/**
 * 自定义红外按键：发送该按键的各个动作（customInfrared、customInfraredAction）。
 */
public class CustomInfraredControl extends BaseSceneControl {

    private static final String TAG = "CustomInfraredControl";
    private String cmd;

    public void start(Context context, String uid, int deviceIndex, String cmd, boolean isToast) {
        this.cmd = cmd;
        // The relay column fills the delay position, so each action waits relay seconds before its
        // send.
        run(context, isToast, "select a.uid, a.deviceIndex, a.command, a.relay from customInfraredAction a"
                        + " join customInfrared c on a.customInfraredIndex = c.customInfraredIndex and a.uid = c.uid"
                        + " where c.uid = ? and c.deviceIndex = ? and c.cmd = ? order by a.customInfraredActionIndex",
                AppTool.toUpper(uid), String.valueOf(deviceIndex), cmd);
    }

    @Override
    protected void onResult(Map<Integer, Integer> resultMap) {
        onControlResult(cmd, resultMap);
    }

    /**
     * @param flag the button's cmd
     * @param resultMap deviceIndex -> 0 成功，其他为错误码
     */
    public void onControlResult(String flag, Map<Integer, Integer> resultMap) {
        LogUtil.d(TAG, "onControlResult()-flag:" + flag + ",resultMap:" + resultMap);
    }
}
