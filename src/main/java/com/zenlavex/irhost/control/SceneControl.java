package com.zenlavex.irhost.control;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenlavex.irhost.db.DBHelper;

import java.util.Map;

/**
 * 场景控制：按场景绑定表（scenebind）依次发送各设备的红外码。
 */
public abstract class SceneControl extends BaseSceneControl {

    private int sceneIndex;

    public void start(Context context, int sceneIndex, boolean isToast) {
        this.sceneIndex = sceneIndex;
        SQLiteDatabase db = DBHelper.GetInstance(context).getReadDb();
        Cursor cursor = db.rawQuery("select uid, deviceIndex, command, delay from scenebind where sceneIndex = ?",
                new String[]{String.valueOf(sceneIndex)});
        try {
            begin(context, cursor.getCount(), isToast);
            while (cursor.moveToNext()) {
                send(cursor.getString(0), cursor.getInt(1), cursor.getString(2), cursor.getInt(3));
            }
        } finally {
            cursor.close();
        }
    }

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
