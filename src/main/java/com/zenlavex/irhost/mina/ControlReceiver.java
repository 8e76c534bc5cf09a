/*
 * Receives control broadcasts and starts either a scene run or a custom infrared command, keeping
 * each running controller in a static map until its result callback arrives. onReceive reads the
 * intent extras, runs the scene path when sceneIndex is positive, and otherwise runs the device
 * path when deviceIndex is positive. Both extras default to -1, so an intent with neither does
 * nothing. Each result callback removes its own entry. When its map becomes empty while the app's
 * isDoubleBack flag is set, doExit broadcasts the finish and exit signals. scenesIsRunning lets
 * other code ask whether any tracked scene still reports running.
 */
package com.zenlavex.irhost.mina;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenlavex.irhost.application.IrHostApp;
import com.zenlavex.irhost.constants.What;
import com.zenlavex.irhost.control.BaseSceneControl;
import com.zenlavex.irhost.control.CustomInfraredControl;
import com.zenlavex.irhost.control.SceneControl;
import com.zenlavex.irhost.util.BroadcastUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 控制接受（场景、自定义红外）
 */
public class ControlReceiver extends BroadcastReceiver {
    private static final String TAG = "ControlReceiver";
    /**
     * Keyed by scene index, so a second start for the same index replaces the earlier entry and
     * only the latest controller is tracked.
     */
    private static Map<Integer, SceneControl> sceneMap = new HashMap<Integer, SceneControl>();
    /**
     * Entries are put under the cmd string but removed under the callback's flag argument, so an
     * entry is cleared only when that flag equals the cmd used here.
     */
    private static Map<String, BaseSceneControl> controlMap = new HashMap<String, BaseSceneControl>();

    @Override
    public void onReceive(final Context context, Intent intent) {
        int scene = intent.getIntExtra("sceneIndex", -1);
        String uid = intent.getStringExtra("uid");
        int deviceIndex = intent.getIntExtra("deviceIndex", -1);
        String cmd = intent.getStringExtra("cmd");
        boolean isToast = intent.getBooleanExtra("toast", false);
        // The scene path wins: with sceneIndex 3 and deviceIndex 2, only the scene runs.
        if (scene > 0) {
            sceneControl(context, scene, isToast);
        } else if (deviceIndex > 0) {
            customInfraredControl(context, uid, deviceIndex, cmd, isToast);
        }
    }

    /**
     * 场景控制
     *
     * @param context
     * @param sceneIndex
     */
    private void sceneControl(final Context context, final int sceneIndex, boolean isToast) {
        final SceneControl sceneControl = new SceneControl() {
            @Override
            public void sceneResult(int sceneIndex, Map<Integer, Integer> resultMap) {
                if (sceneMap != null) {
                    sceneMap.remove(sceneIndex);
                    // Only the scene map is checked here, so controllers still held in controlMap
                    // do not delay the exit.
                    if (sceneMap.size() == 0 && IrHostApp.getInstance().isDoubleBack()) {
                        doExit(context);
                    }
                }
            }
        };
        // The entry is added after start returns, and it stays in the map until sceneResult
        // removes it.
        sceneControl.start(context, sceneIndex, isToast);
        sceneMap.put(sceneIndex, sceneControl);
    }

    /**
     * 自定义红外控制
     *
     * @param context
     * @param cmd
     */
    private void customInfraredControl(final Context context, final String uid, final int deviceIndex, final String cmd, boolean isToast) {
        // A missing context or uid returns before any controller is created, so nothing is added
        // to controlMap.
        if (context == null || uid == null) {
            return;
        }
        final CustomInfraredControl customInfraredControl = new CustomInfraredControl() {
            @Override
            public void onControlResult(String flag, Map<Integer, Integer> resultMap) {
                // The superclass result handling runs before this entry is removed and the exit
                // check is made.
                super.onControlResult(flag, resultMap);
                if (controlMap != null) {
                    controlMap.remove(flag);
                    if (controlMap.size() == 0 && IrHostApp.getInstance().isDoubleBack()) {
                        doExit(context);
                    }
                }
            }
        };
        customInfraredControl.start(context, uid, deviceIndex, cmd, isToast);
        controlMap.put(cmd, customInfraredControl);
    }

    /**
     * 场景是否在执行中
     *
     * @return
     */
    public static boolean scenesIsRunning() {
        // Returns true if at least one non-null controller reports running. The loop does not stop
        // early, and an empty map yields false.
        boolean isRunning = false;
        if (sceneMap != null) {
            for (Map.Entry<Integer, SceneControl> entry : sceneMap.entrySet()) {
                SceneControl sceneControl = entry.getValue();
                if (sceneControl != null
                        && sceneControl.sceneIsRunning()) {
                    isRunning = true;
                }
            }
        }
        return isRunning;
    }

    private void doExit(Context context) {
        // The "Load" action with flag FINISH goes out first. Then MinaService's own action with
        // EXIT_APP_FLAG follows, which its receiver handles by exiting the app and destroying the
        // service.
        Intent load_intent = new Intent("Load");
        load_intent.putExtra("flag", What.FINISH);
        BroadcastUtil.sendBroadcast(context, load_intent);

        Intent mina_intent = new Intent(MinaService.ME);
        mina_intent.putExtra("flag", MinaService.EXIT_APP_FLAG);
        BroadcastUtil.sendBroadcast(context, mina_intent);
    }
}
