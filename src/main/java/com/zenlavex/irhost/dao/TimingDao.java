/*
 * Keeps the timing rows of gateways in the helper's database. delAllTimingsByUid removes every row
 * for one uid, and insTimings adds a batch in a single transaction. Both log a null database and
 * skip their work.
 */
package com.zenlavex.irhost.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.zenlavex.irhost.bo.Timing;
import com.zenlavex.irhost.db.DBHelper;
import com.zenlavex.irhost.util.AppTool;
import com.zenlavex.irhost.util.LogUtil;

import java.util.List;

/**
 * The timing table. The shared database is never closed here.
 */
public class TimingDao {

	private static final String TAG = "TimingDao";
	private static final String TABLE = "timing";

	private DBHelper helper;

	public TimingDao(Context context) {
		helper = DBHelper.GetInstance(context);
	}

	public void delAllTimingsByUid(String uid) {
		// Matching uses the upper-cased uid, so rows stored in another case stay.
		uid = AppTool.toUpper(uid);
		if (uid == null) {
			return;
		}
		SQLiteDatabase db = helper.getWriteDb();
		if (db == null) {
			LogUtil.e(TAG, "delAllTimingsByUid()-no database");
			return;
		}
		int rows = db.delete(TABLE, "uid = ?", new String[] { uid });
		LogUtil.d(TAG, "delAllTimingsByUid()-uid:" + uid + ",rows:" + rows);
	}

	/**
	 * Inserts every timing in one transaction: all rows or none.
	 */
	public void insTimings(List<Timing> timings) {
		// A null or empty list returns before any database work or log.
		if (timings == null || timings.isEmpty()) {
			return;
		}
		SQLiteDatabase db = helper.getWriteDb();
		if (db == null) {
			LogUtil.e(TAG, "insTimings()-no database");
			return;
		}
		db.beginTransaction();
		try {
			for (Timing timing : timings) {
				ContentValues values = new ContentValues();
				values.put("timingNo", timing.getTimingNo());
				values.put("name", timing.getName());
				values.put("value", timing.getValue());
				values.put("year", timing.getYear());
				values.put("month", timing.getMonth());
				values.put("day", timing.getDay());
				values.put("hour", timing.getHour());
				values.put("minute", timing.getMinute());
				values.put("second", timing.getSecond());
				values.put("week", timing.getWeek());
				values.put("deviceIndex", timing.getDeviceIndex());
				values.put("activeFlag", timing.getActiveFlag());
				values.put("command", timing.getCommand());
				values.put("data", timing.getData());
				values.put("rfid", timing.getRfid());
				// The uid column takes timing.getUid() unchanged, so delAllTimingsByUid finds
				// these rows only when that value is upper-case.
				values.put("uid", timing.getUid());
				// insertOrThrow raises an SQLException when a row fails. setTransactionSuccessful
				// is then skipped, endTransaction rolls back every row this call already inserted,
				// and the exception reaches the caller.
				db.insertOrThrow(TABLE, null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// This is logged only after a committed batch, since a failure leaves through the
		// exception.
		LogUtil.d(TAG, "insTimings()-count:" + timings.size());
	}
}
