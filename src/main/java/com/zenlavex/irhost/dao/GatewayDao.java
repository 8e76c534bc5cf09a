/*
 * Reads and writes gateway rows, keyed by uid, in the database DBHelper provides. Queries select
 * the full COLUMNS list, and toGateway copies each cursor row into a new Gateway by column name.
 * Writes build ContentValues holding only the columns they change and pass them to update, which
 * matches the uid exactly and never inserts. updStatus also keeps Global.statusMap in step with
 * the status column. Each method gets its database from the helper on every call and treats a null
 * database as no data or no write.
 */
package com.zenlavex.irhost.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenlavex.irhost.bo.Gateway;
import com.zenlavex.irhost.data.Global;
import com.zenlavex.irhost.db.DBHelper;
import com.zenlavex.irhost.util.AppTool;
import com.zenlavex.irhost.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The gateway table. The database is shared between threads: only cursors are closed here.
 */
public class GatewayDao {

	private static final String TAG = "GatewayDao";
	private static final String TABLE = "gateway";

	/**
	 * Every column the table has on a new database. icontype, which only upgraded files carry, is
	 * never read.
	 */
	private static final String[] COLUMNS = { "gatewayIndex", "versionID", "uid",
			"localPassword", "remotePassword", "name", "operateType", "hardwVersion",
			"firmwareVersion", "CC3000FirmwareVersion", "staticServerPort", "staticServerIP",
			"domainServerPort", "domainName", "localStaticIP", "localGateway", "localNetMask",
			"DST", "discoverMode", "timeZoneSet", "timeZone", "countdownType", "command",
			"second", "placeId", "zoneYear", "zoneOffset", "dstTotalOffset", "dstStartTime",
			"dstEndTime", "model", "udpIp", "udpPort", "time", "status", "newFlag", "rfid" };

	private DBHelper helper;

	public GatewayDao(Context context) {
		helper = DBHelper.GetInstance(context);
	}

	/**
	 * Never null: an empty list when there is no gateway or no database.
	 */
	public List<Gateway> queryallGateways() {
		List<Gateway> list = new ArrayList<Gateway>();
		// Rows come back in whatever order SQLite returns them, since no ORDER BY is given.
		SQLiteDatabase db = helper.getReadDb();
		if (db == null) {
			LogUtil.e(TAG, "queryallGateways()-no database");
			return list;
		}
		Cursor cursor = null;
		try {
			// Because every COLUMNS name is selected, the query fails on a table that lacks any of
			// them, and toGateway relies on all of them being in the cursor.
			cursor = db.query(TABLE, COLUMNS, null, null, null, null, null);
			while (cursor.moveToNext()) {
				list.add(toGateway(cursor));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * Returns null when no row has that uid.
	 */
	public Gateway queryGatewayByUid(String uid) {
		// SQLite compares "uid = ?" case-sensitively by default, so a row is found only if its uid
		// is stored upper-case. With several matches, the first row returned wins.
		uid = AppTool.toUpper(uid);
		if (uid == null) {
			return null;
		}
		SQLiteDatabase db = helper.getReadDb();
		if (db == null) {
			LogUtil.e(TAG, "queryGatewayByUid()-no database");
			return null;
		}
		Gateway gateway = null;
		Cursor cursor = null;
		try {
			cursor = db.query(TABLE, COLUMNS, "uid = ?", new String[] { uid }, null, null, null);
			if (cursor.moveToFirst()) {
				gateway = toGateway(cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return gateway;
	}

	/**
	 * Writes the fields of a gateway record (and time) to the row of its uid. model, udpIp,
	 * udpPort, status, newFlag and rfid stay as they are.
	 */
	public void updGateway(Gateway gateway) {
		// A null gateway or uid writes nothing. The uid is passed to update as it is, not
		// upper-cased.
		if (gateway == null || gateway.getUid() == null) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("gatewayIndex", gateway.getGatewayIndex());
		// versionID and CC3000FirmwareVersion are put as decimal text, e.g. "3", while the other
		// numbers go in as integers.
		values.put("versionID", String.valueOf(gateway.getVersionID()));
		values.put("localPassword", gateway.getLocalPassword());
		values.put("remotePassword", gateway.getRemotePassword());
		values.put("name", gateway.getName());
		values.put("operateType", gateway.getOperateType());
		values.put("hardwVersion", gateway.getHardwVersion());
		values.put("firmwareVersion", gateway.getFirmwareVersion());
		values.put("CC3000FirmwareVersion", String.valueOf(gateway.getCC3000FirmwareVersion()));
		values.put("staticServerPort", gateway.getStaticServerPort());
		values.put("staticServerIP", gateway.getStaticServerIP());
		values.put("domainServerPort", gateway.getDomainServerPort());
		values.put("domainName", gateway.getDomainName());
		values.put("localStaticIP", gateway.getLocalStaticIP());
		values.put("localGateway", gateway.getLocalGateway());
		values.put("localNetMask", gateway.getLocalNetMask());
		values.put("DST", gateway.getDST());
		values.put("discoverMode", gateway.getDiscoverMode());
		values.put("timeZoneSet", gateway.getTimeZoneSet());
		values.put("timeZone", gateway.getTimeZone());
		values.put("countdownType", gateway.getCountdownType());
		values.put("command", gateway.getCommand());
		values.put("second", gateway.getSecond());
		values.put("placeId", gateway.getPlaceId());
		values.put("zoneYear", gateway.getZoneYear());
		values.put("zoneOffset", gateway.getZoneOffset());
		values.put("dstTotalOffset", gateway.getDstTotalOffset());
		values.put("dstStartTime", gateway.getDstStartTime());
		values.put("dstEndTime", gateway.getDstEndTime());
		// A row with no matching uid is left unchanged: update changes zero rows and nothing is
		// inserted.
		values.put("time", gateway.getTime());
		update(gateway.getUid(), values);
	}

	/**
	 * Writes the status column and Global.statusMap.
	 */
	public void updStatus(String uid, int status) {
		uid = AppTool.toUpper(uid);
		if (uid == null) {
			return;
		}
		// The map is keyed by the upper-cased uid and is written first, so it changes even when
		// the database write below is skipped for a missing database.
		Global.statusMap.put(uid, status);
		ContentValues values = new ContentValues();
		values.put("status", status);
		update(uid, values);
	}

	/**
	 * time counts seconds from 1900-01-01.
	 */
	public void updTime(String uid, long time) {
		ContentValues values = new ContentValues();
		values.put("time", time);
		// A null uid reaches update as null, where it is logged and dropped.
		update(AppTool.toUpper(uid), values);
	}

	private void update(String uid, ContentValues values) {
		SQLiteDatabase db = helper.getWriteDb();
		if (uid == null || db == null) {
			LogUtil.e(TAG, "update()-uid:" + uid + ",db:" + db);
			return;
		}
		// The count of changed rows is discarded, so callers cannot tell a missing uid from a
		// successful write.
		db.update(TABLE, values, "uid = ?", new String[] { uid });
	}

	private Gateway toGateway(Cursor c) {
		Gateway g = new Gateway();
		g.setGatewayIndex(getInt(c, "gatewayIndex"));
		g.setVersionID(getInt(c, "versionID"));
		g.setUid(getString(c, "uid"));
		g.setLocalPassword(getString(c, "localPassword"));
		g.setRemotePassword(getString(c, "remotePassword"));
		g.setName(getString(c, "name"));
		g.setOperateType(getInt(c, "operateType"));
		g.setHardwVersion(getInt(c, "hardwVersion"));
		g.setFirmwareVersion(getInt(c, "firmwareVersion"));
		g.setCC3000FirmwareVersion(getInt(c, "CC3000FirmwareVersion"));
		g.setStaticServerPort(getInt(c, "staticServerPort"));
		g.setStaticServerIP(getString(c, "staticServerIP"));
		g.setDomainServerPort(getInt(c, "domainServerPort"));
		g.setDomainName(getString(c, "domainName"));
		g.setLocalStaticIP(getString(c, "localStaticIP"));
		g.setLocalGateway(getString(c, "localGateway"));
		g.setLocalNetMask(getString(c, "localNetMask"));
		g.setDST(getInt(c, "DST"));
		g.setDiscoverMode(getInt(c, "discoverMode"));
		g.setTimeZoneSet(getInt(c, "timeZoneSet"));
		g.setTimeZone(getInt(c, "timeZone"));
		g.setCountdownType(getInt(c, "countdownType"));
		g.setCommand(getInt(c, "command"));
		g.setSecond(getInt(c, "second"));
		g.setPlaceId(getInt(c, "placeId"));
		g.setZoneYear(getInt(c, "zoneYear"));
		g.setZoneOffset(getInt(c, "zoneOffset"));
		g.setDstTotalOffset(getInt(c, "dstTotalOffset"));
		g.setDstStartTime(getString(c, "dstStartTime"));
		g.setDstEndTime(getString(c, "dstEndTime"));
		g.setModel(getString(c, "model"));
		g.setUdpIp(getString(c, "udpIp"));
		g.setUdpPort(getInt(c, "udpPort"));
		// time needs a long: seconds counted from 1900 pass the int limit of 2147483647 after
		// about 68 years, during 1968, so any current value would overflow getInt.
		g.setTime(c.getLong(c.getColumnIndexOrThrow("time")));
		g.setStatus(getInt(c, "status"));
		g.setNewFlag(getInt(c, "newFlag"));
		g.setRfid(getInt(c, "rfid"));
		return g;
	}

	private static int getInt(Cursor c, String column) {
		// getColumnIndexOrThrow throws IllegalArgumentException for a column that is not in the
		// cursor, so any name read here must also be in COLUMNS.
		return c.getInt(c.getColumnIndexOrThrow(column));
	}

	private static String getString(Cursor c, String column) {
		return c.getString(c.getColumnIndexOrThrow(column));
	}
}
