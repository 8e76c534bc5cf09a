/*
 * Runs the actions bound to one scene, reading uid, deviceIndex, command and delay from scenebind,
 * and reports the per-device results with the scene's index through sceneResult.
 */
package com.zenlavex.irhost.control;

import android.content.Context;

import java.util.Map;

/**
 * 场景控制：按场景绑定表（scenebind）依次发送各设备的红外码。
 */
public abstract class SceneControl extends BaseSceneControl {

    private int sceneIndex;

    public void start(Context context, int sceneIndex, boolean isToast) {
        this.sceneIndex = sceneIndex;
        run(context, isToast, "select uid, deviceIndex, command, delay from scenebind where sceneIndex = ?",
                String.valueOf(sceneIndex));
    }

    /**
     * Delegates to isRunning, so it is false both before any start and after every action has
     * reported.
     */
    public boolean sceneIsRunning() {
        return isRunning();
    }

    @Override
    protected void onResult(Map<Integer, Integer> resultMap) {
        sceneResult(sceneIndex, resultMap);
    }

    /**
     * @param sceneIndex
     * @param resultMap deviceIndex -> 0 成功，其他为错误码
     */
    public abstract void sceneResult(int sceneIndex, Map<Integer, Integer> resultMap);
}
