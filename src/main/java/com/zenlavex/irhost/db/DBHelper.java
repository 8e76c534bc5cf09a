/*
 * Opens the app's SQLite database "irhost.db" through one shared helper, creates its tables at
 * schema version 11 and migrates older files step by step. onCreate builds every table at the
 * current layout. onUpgrade adds columns, creates the custom infrared tables where they are
 * absent, rebuilds the gateway table and then adds its time zone columns, with checkColumnExist
 * guarding columns that may already exist. getReadDb and getWriteDb wrap the open calls in a short
 * retry loop, and close releases a database and a cursor together.
 */
package com.zenlavex.irhost.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenlavex.irhost.util.LogUtil;

public class DBHelper extends SQLiteOpenHelper {

	/**
	 * 包含所有表的创建信息、数据库版本信息
	 * 
	 * */

	/**
	 * 数据库版本
	 */
	private static final int DATABASE_VERSION = 11;

	/**
	 * A public interned string that other classes can synchronize on; nothing in this class locks
	 * on it.
	 */
	public static final String LOCK = "lock";

	public static final String DATABASE_NAME = "irhost.db";
	private static DBHelper helper = null;
	private static String TAG = "DBHelder";

	/**
	 * Returns the one helper kept in a static field; once it exists, the context passed on later
	 * calls is ignored.
	 */
	public static DBHelper GetInstance(Context context) {

		if (helper == null) {
			helper = new DBHelper(context);
		}
		return helper;
	}

	private DBHelper(Context context) {
		// Version 11 makes the framework call onCreate for a new file and onUpgrade with
		// newVersion 11 for an older one.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * tableNO:数据库表的序列号 tableVersion:表的版本
	 * 
	 * */

	public void onCreate(SQLiteDatabase db) {
		LogUtil.d(TAG, "onCreate()-创建数据库表");
		String sb1 = "create table version (tableNo integer, tableVersion integer, rfid integer,uid text );";
		db.execSQL(sb1);

		String sb2 = "create table timing (timingNo integer ,name text ,value integer ,year integer ,month integer ,day integer ,hour integer ,minute integer ,second integer ,week integer, deviceIndex integer, activeFlag integer, taskType integer, command text, data integer, ir blob, rfid integer,uid text );";
		db.execSQL(sb2);

		// These columns are the same set that an upgraded file reaches after addVersion10 rebuilds
		// gateway and updateTo11 adds placeId through dstEndTime, though in a different order.
		String sb3 = "create table if not exists  gateway (gatewayIndex integer ,versionID text "
				+ ",uid text primary key not null , localPassword text, remotePassword text "
				+ ",name text ,operateType integer ,hardwVersion integer ,firmwareVersion integer"
				+ ", CC3000FirmwareVersion text ,staticServerPort integer ,staticServerIP text "
				+ ",domainServerPort integer ,domainName text ,localStaticIP text "
				+ ",localGateway text ,localNetMask text ,DST integer ,discoverMode integer, "
				+ "timeZoneSet integer, timeZone integer, countdownType integer, command integer, "
				+ "second integer, placeId integer, zoneYear integer, zoneOffset integer, "
				+ "dstTotalOffset integer, dstStartTime text, dstEndTime text, "
				+ "model text, udpIp text,  udpPort integer,  time long,  status integer,  newFlag integer,  rfid integer);";
		// model:用字段，用于与平台通讯的方式。设置局域网还是广域网
		db.execSQL(sb3);

		String sb4 = "create table device (deviceIndex integer, deviceName text , deviceType integer "
				// 添加RFKey来关联红外学习值
				+ ",RFKey integer, value integer ,rfid integer,model text, icontype integer,"
				+ " standardIRFlag integer,filename text, uid text );";
		db.execSQL(sb4);

		String sb5 = "create table irLearn (irIndex integer, deviceIndex integer, command text , length integer ,ir blob,"
				+ " rfid integer,turn integer,turnStatus integer,previousStatus integer,uid text );";
		db.execSQL(sb5);

		// The custom infrared tables come from the same helper that onUpgrade uses for files older
		// than version 6.
		createCustomInfrared(db);

		String sb6 = "create table scene (sceneIndex integer ,sceneName text "
				+ " ,picId integer );";
		db.execSQL(sb6);

		String sb7 = "create table scenebind (scenebindIndex integer ,sceneIndex integer ,deviceIndex "
				+ "integer ,deviceName text , command text ,delay integer ,rfid integer ,uid text );";
		db.execSQL(sb7);

		String sb8 = "create table countdown (uid text  primary key not null , operation integer, "
				+ "command integer ,second integer, rfid integer,"
				+ "startTime long );";
		db.execSQL(sb8);
	}

	/**
	 * A file at version 6 or below takes its own branch first; every file below 10 then gets
	 * addVersion10, and every file updateTo11.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		LogUtil.e(TAG, "onUpgrade()-oldVersion:" + oldVersion + ",newVersion:"
				+ newVersion);
		// Unlike the older-version branch, this one alters the customInfrared tables instead of
		// creating them, and adds turnStatus only where it is missing.
		if (oldVersion == 6) {
			String sql = "";
			sql = "ALTER TABLE gateway ADD column icontype integer";
			db.execSQL(sql);

			sql = "ALTER TABLE device ADD column icontype integer";
			db.execSQL(sql);

			sql = "ALTER TABLE irLearn ADD column turn integer";
			db.execSQL(sql);
			// turnStatus may already exist in a version 6 file, and ALTER TABLE fails when the
			// column is already present.
			if (!checkColumnExist(db, "irLearn", "turnStatus")) {
				sql = "ALTER TABLE irLearn ADD column turnStatus integer";
				db.execSQL(sql);
			}
			
			sql = "ALTER TABLE customInfrared ADD column cmd text";
			db.execSQL(sql);
			sql = "ALTER TABLE customInfrared ADD column tag text";
			db.execSQL(sql);
			
			sql = "ALTER TABLE customInfraredAction ADD column cmd text";
			db.execSQL(sql);
		} else if (oldVersion < 6) {
			String sql = "";
			sql = "ALTER TABLE gateway ADD column icontype integer";
			db.execSQL(sql);

			sql = "ALTER TABLE device ADD column icontype integer";
			db.execSQL(sql);

			sql = "ALTER TABLE irLearn ADD column turn integer";
			db.execSQL(sql);

			sql = "ALTER TABLE irLearn ADD column turnStatus integer";
			db.execSQL(sql);

			createCustomInfrared(db);
		}
		if (oldVersion <= 9) {
			addVersion10(db);
		}
		// newVersion is always 11 here, because the constructor passes DATABASE_VERSION, so this
		// step runs on every upgrade; with a DATABASE_VERSION above 11 it would no longer run.
		if (newVersion == 11) {
			updateTo11(db);
		}
	}

	/**
	 * Each column is added only when checkColumnExist reports it missing, so this step works on
	 * files coming from either earlier branch.
	 */
	private void addVersion10(SQLiteDatabase db) {
		// All changes sit in one transaction and are kept only if setTransactionSuccessful is
		// reached before endTransaction.
		db.beginTransaction();
		String sql = "";
		if (!checkColumnExist(db, "gateway", "icontype")) {
			sql = "ALTER TABLE gateway ADD column icontype integer";
			db.execSQL(sql);
		}
		if (!checkColumnExist(db, "device", "icontype")) {
			sql = "ALTER TABLE device ADD column icontype integer";
			db.execSQL(sql);
		}
		
		if(!checkColumnExist(db, "customInfrared", "cmd")){
			sql = "ALTER TABLE customInfrared ADD column cmd text";
			db.execSQL(sql);
		}
		
		if(!checkColumnExist(db, "customInfrared", "tag")){
			sql = "ALTER TABLE customInfrared ADD column tag text";
			db.execSQL(sql);
		}
		
		if(!checkColumnExist(db, "customInfraredAction", "cmd")){
			sql = "ALTER TABLE customInfraredAction ADD column cmd text";
			db.execSQL(sql);
		}

		// rebuild gateway table via a temporary copy
		sql = "ALTER TABLE gateway RENAME TO __temp__gateway;";
		db.execSQL(sql);
		sql = "create table if not exists  gateway (gatewayIndex integer ,versionID text "
				+ ",uid text primary key not null , localPassword text, remotePassword text "
				+ ",name text ,operateType integer ,hardwVersion integer ,firmwareVersion integer"
				+ ", CC3000FirmwareVersion text ,staticServerPort integer ,staticServerIP text "
				+ ",domainServerPort integer ,domainName text ,localStaticIP text "
				+ ",localGateway text ,localNetMask text ,DST integer ,discoverMode integer, "
				+ "timeZoneSet integer, timeZone integer, countdownType integer, command integer, "
				+ "second integer, model text, udpIp text,  udpPort integer,  time long,  status integer,  newFlag integer, "
				+ " rfid integer);";
		// model:用字段，用于与平台通讯的方式。设置局域网还是广域网
		db.execSQL(sql);
		// INSERT ... SELECT fills columns by position, so the select list must name as many
		// columns as the new table has and in its order; DHCPmode from the old table lands in DST.
		sql = "INSERT INTO gateway SELECT "
				+ "gatewayIndex,versionID,uid,localPassword,remotePassword,name,operateType,hardwVersion,"
				+ "firmwareVersion,CC3000FirmwareVersion,staticServerPort,staticServerIP,domainServerPort,"
				+ "domainName,localStaticIP,localGateway,localNetMask,DHCPmode,discoverMode,timeZoneSet,"
				+ "timeZone, countdownType,command,second,model,udpIp,udpPort,time,status, "
				+ "newFlag,rfid" + " FROM __temp__gateway;";
		db.execSQL(sql);
		sql = "DROP TABLE __temp__gateway;";
		db.execSQL(sql);

		if (!checkColumnExist(db, "irLearn", "previousStatus")) {
			sql = "ALTER TABLE irLearn ADD column previousStatus integer";
			db.execSQL(sql);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	private void updateTo11(SQLiteDatabase db) {
		db.beginTransaction();
		String sql = "";
		// Adds the six time zone columns that onCreate defines but the rebuilt gateway table
		// lacks. Each is checked first, so a file that already holds them is left as it is.
		if (!checkColumnExist(db, "gateway", "placeId")) {
			sql = "ALTER TABLE gateway ADD column placeId integer";
			db.execSQL(sql);
		}
		if (!checkColumnExist(db, "gateway", "zoneYear")) {
			sql = "ALTER TABLE gateway ADD column zoneYear integer";
			db.execSQL(sql);
		}
		if (!checkColumnExist(db, "gateway", "zoneOffset")) {
			sql = "ALTER TABLE gateway ADD column zoneOffset integer";
			db.execSQL(sql);
		}
		if (!checkColumnExist(db, "gateway", "dstTotalOffset")) {
			sql = "ALTER TABLE gateway ADD column dstTotalOffset integer";
			db.execSQL(sql);
		}
		if (!checkColumnExist(db, "gateway", "dstStartTime")) {
			sql = "ALTER TABLE gateway ADD column dstStartTime text";
			db.execSQL(sql);
		}
		if (!checkColumnExist(db, "gateway", "dstEndTime")) {
			sql = "ALTER TABLE gateway ADD column dstEndTime text";
			db.execSQL(sql);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Reads only the header of a zero-row query and looks the column up by name. A missing table
	 * or any other query error is logged and gives false.
	 */
	private boolean checkColumnExist(SQLiteDatabase db, String tableName,
			String columnName) {
		boolean result = false;
		Cursor cursor = null;

		try {
			String sql = "SELECT * FROM " + tableName + " LIMIT 0";
			cursor = db.rawQuery(sql, null);

			if (cursor != null && cursor.getColumnIndex(columnName) != -1) {
				result = true;
			}
		} catch (Exception e) {
			LogUtil.e(TAG, "checkColumnExists1..." + e.getMessage());
		} finally {
			// The cursor is closed in finally, so a failed lookup does not leave it open.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return result;
	}

	/**
	 * Tries up to 3 times with 200 ms pauses, so at most about 600 ms of sleep, printing each
	 * failure's stack trace. Returns null if every attempt fails. An interrupt during a pause is
	 * swallowed and the loop continues.
	 */
	public SQLiteDatabase getReadDb() {
		SQLiteDatabase db = null;
		for (int i = 0; i < 3; i++){
			try {
				db = getReadableDatabase();
			} catch (Exception e) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e1) {
				}
				e.printStackTrace();
				continue;
			}
			break;
		}
		return db;
	}

	/**
	 * Uses the same three-attempt retry with 200 ms pauses as getReadDb, but for a writable
	 * database; returns null if every attempt fails.
	 */
	public SQLiteDatabase getWriteDb() {
		SQLiteDatabase db = null;
		for (int i = 0; i < 3; i++){
			try {
				db = getWritableDatabase();
			} catch (Exception e) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e1) {
				}
				e.printStackTrace();
				continue;
			}
			break;
		}
		return db;
	}

	/**
	 * Creates both custom infrared tables with plain create table, so it must run only where they
	 * do not yet exist.
	 */
	private void createCustomInfrared(SQLiteDatabase db) {
		String sb9 = "create table customInfrared (customInfraredIndex integer , name text , "
				+ "deviceIndex integer, deviceType integer, rfid integer,button integer,tag integer,uid text,cmd text);";
		db.execSQL(sb9);

		String sb10 = "create table customInfraredAction (customInfraredActionIndex integer, customInfraredIndex integer , "
				+ "deviceIndex integer, button integer,command text , cmd text , relay integer,uid text );";
		db.execSQL(sb10);
	}

	/**
	 * Either argument may be null; the database is closed before the cursor.
	 */
	public static void close(SQLiteDatabase db, Cursor c) {

		if (db != null) {
			db.close();
		}
		if (c != null) {
			c.close();
		}
	}
}
