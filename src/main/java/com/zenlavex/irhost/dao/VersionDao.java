/*
 * Keeps one table version per gateway uid and table number. queryVerionByUid lists a gateway's
 * rows, and updVersion writes one, inserting it when the update touches no row. Both upper-case
 * the uid first and skip their work on a null uid or database.
 */
package com.zenlavex.irhost.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenlavex.irhost.bo.Version;
import com.zenlavex.irhost.db.DBHelper;
import com.zenlavex.irhost.util.AppTool;
import com.zenlavex.irhost.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The version table: one row per (uid, tableNo). Only cursors are closed here.
 */
public class VersionDao {

	private static final String TAG = "VersionDao";
	private static final String TABLE = "version";

	private DBHelper helper;

	public VersionDao(Context context) {
		helper = DBHelper.GetInstance(context);
	}

	/**
	 * Never null: an empty list when the gateway has no versions.
	 */
	public List<Version> queryVerionByUid(String uid) {
		List<Version> list = new ArrayList<Version>();
		uid = AppTool.toUpper(uid);
		if (uid == null) {
			return list;
		}
		SQLiteDatabase db = helper.getReadDb();
		if (db == null) {
			LogUtil.e(TAG, "queryVerionByUid()-no database");
			return list;
		}
		Cursor cursor = null;
		try {
			// The column order in this SELECT fixes the indexes 0 to 3 read below.
			cursor = db.rawQuery(
					"SELECT tableNo, tableVersion, rfid, uid FROM version WHERE uid = ?",
					new String[] { uid });
			while (cursor.moveToNext()) {
				Version version = new Version();
				version.setTableNo(cursor.getInt(0));
				version.setTableVersion(cursor.getInt(1));
				version.setRfid(cursor.getInt(2));
				version.setUid(cursor.getString(3));
				list.add(version);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * Updates the (uid, tableNo) row, or inserts it when there is none.
	 */
	public void updVersion(String uid, int tableNo, int version) {
		uid = AppTool.toUpper(uid);
		if (uid == null) {
			return;
		}
		SQLiteDatabase db = helper.getWriteDb();
		if (db == null) {
			LogUtil.e(TAG, "updVersion()-no database");
			return;
		}
		ContentValues values = new ContentValues();
		values.put("tableVersion", version);
		// Example: updVersion("ab12", 2, 5) sets version 5 on rows with uid "AB12" and tableNo 2.
		// If there are none, tableNo 2 and uid "AB12" are added to the same values and a new row
		// is inserted.
		int rows = db.update(TABLE, values, "uid = ? AND tableNo = ?",
				new String[] { uid, String.valueOf(tableNo) });
		if (rows == 0) {
			values.put("tableNo", tableNo);
			values.put("uid", uid);
			// SQLiteDatabase.insert reports a failure by returning -1 rather than throwing, and
			// that result is not checked.
			db.insert(TABLE, null, values);
		}
		LogUtil.d(TAG, "updVersion()-uid:" + uid + ",tableNo:" + tableNo + ",version:" + version);
	}
}
