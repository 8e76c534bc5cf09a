/*
 * Tests the app's local parts under Robolectric: the crash handler, the stored user, command and
 * server-host data, the SQLite schema and its upgrades from earlier versions, the brand and model
 * tables, device names and types, URLs, time zones and the request header. setUp resets shared
 * state through TestSupport and works on the Application it returns. The upgrade tests write an
 * old database file by hand with upgrade, let DBHelper open it, then read and update the gateway
 * row through GatewayDao. columns lists a table's column names for the checks.
 */
package com.zenlavex.irhost;

import static com.zenlavex.irhost.TestSupport.UID;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenlavex.irhost.application.CrashHandler;
import com.zenlavex.irhost.application.IrHostApp;
import com.zenlavex.irhost.bo.Device;
import com.zenlavex.irhost.bo.Gateway;
import com.zenlavex.irhost.bo.Icon;
import com.zenlavex.irhost.bo.UserInfo;
import com.zenlavex.irhost.constants.WUrl;
import com.zenlavex.irhost.core.BaseReq;
import com.zenlavex.irhost.dao.GatewayDao;
import com.zenlavex.irhost.data.CommandCache;
import com.zenlavex.irhost.data.ServerHostCache;
import com.zenlavex.irhost.data.ServerHostListCache;
import com.zenlavex.irhost.data.UserInfoCache;
import com.zenlavex.irhost.db.DBHelper;
import com.zenlavex.irhost.infrared.CompanyHelper;
import com.zenlavex.irhost.mina.MinaService;
import com.zenlavex.irhost.util.DateUtil;
import com.zenlavex.irhost.util.DeviceTool;
import com.zenlavex.irhost.util.StringUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Crash handler, stored data, the database, brands and models, names and types.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalPartsTest {

    private Application app;

    @Before
    public void setUp() {
        TestSupport.reset();
        app = TestSupport.app();
    }

    @Test
    public void crashIsRecordedBeforePreviousHandlerRuns() throws Exception {
        // The app installs CrashHandler as the default handler. The test reaches its private
        // defaultHandler by reflection to put a recorder in its place.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof CrashHandler);
        Field previousField = CrashHandler.class.getDeclaredField("defaultHandler");
        previousField.setAccessible(true);
        Object previous = previousField.get(handler);
        final File log = new File(app.getFilesDir(), "crash.log");
        final AtomicReference<String> seen = new AtomicReference<String>();
        // The recorder reads crash.log at the moment it is called. The assertion therefore shows
        // the log was written before the previous handler ran, not after.
        previousField.set(handler, (Thread.UncaughtExceptionHandler) (t, e) -> {
            try {
                seen.set(t.getName() + "|" + e.getMessage() + "|" + new String(Files.readAllBytes(log.toPath())));
            } catch (Exception io) {
                seen.set("unreadable: " + io);
            }
        });
        try {
            // An uncaught exception on a new thread goes to the default handler; join waits at
            // most 5 seconds, so a hang fails the assert instead of blocking.
            Thread worker = new Thread(() -> {
                throw new IllegalStateException("boom-i8");
            }, "worker-i8");
            worker.start();
            worker.join(5000);
        } finally {
            // The real previous handler is put back even when the thread fails, so later tests
            // keep the original chain.
            previousField.set(handler, previous);
        }
        String s = seen.get();
        // Checks the thread name and message, and that the log already holds the exception class
        // and message.
        assertTrue(s, s != null && s.startsWith("worker-i8|boom-i8|") && s.contains("IllegalStateException: boom-i8"));
    }

    @Test
    public void storedDataIsReadBack() {
        UserInfo user = new UserInfo();
        user.setName("alice");
        user.setMd5Password("5F4DCC3B");
        user.setSourcePassword("pw");
        user.setAutoLogin(0);
        user.setLoginStatus(0);
        user.setLogined(true);
        UserInfoCache.saveUser(app, user);
        // Every stored value holds the md5 form; the plain password is never stored.
        assertFalse(app.getSharedPreferences("UserInfoCache", 0).getAll().containsValue("pw")); // md5 only
        // A user without a name leaves the saved user unchanged.
        UserInfoCache.saveUser(app, new UserInfo()); // no name: ignored
        UserInfo read = UserInfoCache.getUser(app);
        assertEquals("alice", read.getName());
        assertEquals("5F4DCC3B", read.getMd5Password());
        assertEquals(0, read.getAutoLogin());
        assertTrue(read.isLogined());
        // Together these set loginStatus to 1 and clear logined, but keep the name.
        UserInfoCache.cancelAutoLogin(app);
        UserInfoCache.exit(app);
        read = UserInfoCache.getUser(app);
        assertEquals(1, read.getLoginStatus());
        assertFalse(read.isLogined());
        assertEquals("alice", read.getName());
        UserInfoCache.saveMD5Type(app, "alice", 2);
        assertEquals(2, UserInfoCache.getMD5Type(app, "alice"));

        // A second command saved for the same UID and key 3 moves the first one to previous; key 4
        // has nothing stored.
        CommandCache.saveCommand(app, UID, 3, "311001");
        CommandCache.saveCommand(app, UID, 3, "311004");
        assertEquals("311004", CommandCache.getCommand(app, UID, 3));
        assertEquals("311001", CommandCache.getPreviousCommand(app, UID, 3));
        assertNull(CommandCache.getCommand(app, UID, 4));

        // With nothing saved, the server host falls back to MinaService.tcpHost.
        assertEquals(MinaService.tcpHost, ServerHostCache.getServerHost(app)); // none saved
        ServerHostCache.saveServerHost(app, "127.0.0.5");
        ServerHostListCache.saveServerHostList(app, new ArrayList<String>(Arrays.asList("127.0.0.6", "127.0.0.7")));
        ServerHostListCache.saveServerHostList(app, new ArrayList<String>()); // empty: the saved list stays
        assertEquals(2, ServerHostListCache.getServerHostCount(app));
        // Index 2 is past the two saved hosts, so the saved server host is returned instead.
        assertEquals("127.0.0.5", ServerHostListCache.getServerHost(app, 2)); // past the list: the server host

        IrHostApp.getInstance().setSessionId(app, 0x12345678);
        // Clearing the static instance forces a new IrHostApp. Reading the same id back shows it
        // was stored, not only held in the old object.
        TestSupport.setStatic(IrHostApp.class, "instance", null);
        assertEquals(0x12345678, IrHostApp.getInstance().getSessionId(app));
    }

    @Test
    public void databaseIsCreatedWithSchemaTheDaoUses() {
        SQLiteDatabase db = DBHelper.GetInstance(app).getWriteDb();
        // A fresh database is created at schema version 11 with all ten tables listed below.
        assertEquals(11, db.getVersion());
        Set<String> tables = new HashSet<String>();
        Cursor c = db.rawQuery("select name from sqlite_master where type = 'table'", null);
        while (c.moveToNext()) {
            tables.add(c.getString(0));
        }
        c.close();
        assertTrue(tables.toString(), tables.containsAll(Arrays.asList("version", "timing", "gateway", "device",
                "irLearn", "customInfrared", "customInfraredAction", "scene", "scenebind", "countdown")));
        // The row is written directly, and GatewayDao must map the model and timeZone 8 back from
        // it.
        TestSupport.insertGateway(UID, "SOC002", 3900000000L, 8, 0, 1);
        Gateway gateway = new GatewayDao(app).queryGatewayByUid(UID);
        assertEquals("SOC002", gateway.getModel());
        assertEquals(8, gateway.getTimeZone());
    }

    @Test
    public void upgradeFromVersion6AddsItsColumnsAndThoseOfLaterVersions() {
        ContentValues row = oldGateway();
        // DHCPmode sits where the current layout has DST, and its value 1 must survive the
        // upgrade.
        row.put("DHCPmode", 1);
        SQLiteDatabase db = upgrade(6, row, OLD_GATEWAY,
                "create table device (deviceIndex integer, deviceName text, deviceType integer, uid text)",
                "create table irLearn (irIndex integer, deviceIndex integer, command text, ir blob, uid text)",
                "create table customInfrared (customInfraredIndex integer, name text, uid text)",
                "create table customInfraredAction (customInfraredActionIndex integer, command text, uid text)");
        // Upgrading from 6 runs every later step: icontype, the three irLearn columns, cmd and
        // tag.
        assertTrue(columns(db, "device").contains("icontype"));
        assertTrue(columns(db, "irLearn").containsAll(Arrays.asList("turn", "turnStatus", "previousStatus")));
        assertTrue(columns(db, "customInfrared").containsAll(Arrays.asList("cmd", "tag")));
        assertTrue(columns(db, "customInfraredAction").contains("cmd"));
        assertOldGatewayInCurrentLayout();
    }

    @Test
    public void upgradeFromVersion9RebuildsTheGatewayTable() {
        ContentValues row = oldGateway();
        row.put("DHCPmode", 1);
        SQLiteDatabase db = upgrade(9, row, OLD_GATEWAY,
                "create table device (deviceIndex integer, icontype integer, uid text)",
                "create table irLearn (irIndex integer, turn integer, turnStatus integer, uid text)",
                "create table customInfrared (customInfraredIndex integer, tag integer, uid text, cmd text)",
                "create table customInfraredAction (customInfraredActionIndex integer, cmd text, uid text)");
        // From 9, only the later steps apply: previousStatus and the gateway rebuild.
        assertTrue(columns(db, "irLearn").contains("previousStatus"));
        assertOldGatewayInCurrentLayout();
    }

    /** The earlier layout's DHCPmode column lands in DST; the columns of version 11 are there. */
    private void assertOldGatewayInCurrentLayout() {
        // Reading the name shows the row survived the rebuild. Updating placeId shows the version
        // 11 column exists and GatewayDao can write to it.
        Gateway gateway = new GatewayDao(app).queryGatewayByUid(UID);
        assertEquals("old", gateway.getName());
        assertEquals(1, gateway.getDST());
        gateway.setPlaceId(4321);
        new GatewayDao(app).updGateway(gateway);
        assertEquals(4321, new GatewayDao(app).queryGatewayByUid(UID).getPlaceId());
    }

    @Test
    public void upgradeOfVersion10GatewayLayoutAddsPlaceAndDstColumns() {
        ContentValues row = oldGateway();
        row.put("timeZone", 7);
        // The version 10 table already has DST and timeZone but none of the place and
        // daylight-rule columns; timeZone 7 must pass through unchanged.
        SQLiteDatabase db = upgrade(10, row, "create table gateway (gatewayIndex integer ,versionID text "
                + ",uid text primary key not null , localPassword text, remotePassword text "
                + ",name text ,operateType integer ,hardwVersion integer ,firmwareVersion integer"
                + ", CC3000FirmwareVersion text ,staticServerPort integer ,staticServerIP text "
                + ",domainServerPort integer ,domainName text ,localStaticIP text "
                + ",localGateway text ,localNetMask text ,DST integer ,discoverMode integer, "
                + "timeZoneSet integer, timeZone integer, countdownType integer, command integer, "
                + "second integer, model text, udpIp text,  udpPort integer,  time long,  status integer,"
                + "  newFlag integer,  rfid integer)");
        assertTrue(columns(db, "gateway").containsAll(Arrays.asList("placeId", "zoneYear", "zoneOffset",
                "dstTotalOffset", "dstStartTime", "dstEndTime")));
        GatewayDao dao = new GatewayDao(app);
        Gateway gateway = dao.queryGatewayByUid(UID);
        assertEquals(7, gateway.getTimeZone());
        gateway.setPlaceId(4321);
        dao.updGateway(gateway);
        assertEquals(4321, dao.queryGatewayByUid(UID).getPlaceId());
    }

    @Test
    public void brandsAndModelsOfAirConditionersAndTvs() {
        // The brand array depends on device type: 5 gives the air-conditioner brands and 6 the TV
        // brands, in the order the position arguments below index.
        assertArrayEquals(new String[] {"Gree", "Midea", "Haier", "Daikin", "Panasonic"},
                CompanyHelper.getAllCompanys(app, 5));
        assertArrayEquals(new String[] {"Sony", "Samsung", "LG", "TCL", "Hisense"},
                CompanyHelper.getAllCompanys(app, 6));
        assertEquals(Arrays.asList("midea_1", "midea_2"), CompanyHelper.getModelsByCompanyPosition(5, 1));
        // The TV brand at position 4 lists tcl_2 among its models, and getCompanyByModel then
        // returns two brands for that model.
        assertEquals(Arrays.asList("hisense_1", "tcl_2"), CompanyHelper.getModelsByCompanyPosition(6, 4));
        // For an air-conditioner model, the first entry is empty and the brand comes second.
        assertEquals(Arrays.asList("", "Haier"), CompanyHelper.getCompanyByModel(app, 5, "haier_2"));
        assertEquals(Arrays.asList("TCL", "Hisense"), CompanyHelper.getCompanyByModel(app, 6, "tcl_2"));
    }

    @Test
    public void namesTypesAndIcons() {
        // Every type from -1 to 255 that has a name must also have a default icon; types without a
        // name are skipped.
        for (int type = -1; type <= 255; type++) {
            if (DeviceTool.getTypeName(app, type) != null) {
                assertTrue("no icon for " + type, Icon.defaultMap.get(type) > 0);
            }
        }
        // Custom icons run without gaps from Icon_Allone to Icon_Curtain, each mapped to a
        // positive value.
        for (int icon = Icon.Icon_Allone; icon <= Icon.Icon_Curtain; icon++) {
            assertTrue("no icon " + icon, Icon.customMap.get(icon) > 0);
        }
        assertEquals("Air conditioner", DeviceTool.getTypeName(app, 5));

        Gateway gateway = new Gateway();
        gateway.setUid(UID);
        gateway.setModel("SOC002");
        // gateway2Device picks the device type from the model: SOC002 gives the Socket type, and
        // IRD013 gives a different one.
        Device device = DeviceTool.gateway2Device(gateway);
        assertEquals(UID, device.getUid());
        assertEquals("Socket", DeviceTool.getTypeName(app, device.getDeviceType()));
        gateway.setModel("IRD013");
        assertEquals("Allone", DeviceTool.getTypeName(app, DeviceTool.gateway2Device(gateway).getDeviceType()));

        // Types 5, 6 and 18 map to IR types 0, 1 and 2; only the first two have a cloud code
        // library.
        assertEquals(0, DeviceTool.deviceType2IrType(5));
        assertEquals(1, DeviceTool.deviceType2IrType(6));
        assertEquals(2, DeviceTool.deviceType2IrType(18));
        assertTrue(DeviceTool.hasCloudInfraredLib(5) && DeviceTool.hasCloudInfraredLib(6));
        assertFalse(DeviceTool.hasCloudInfraredLib(18));

        // deleteDevice must drop the UID from both MinaService maps.
        MinaService.ipsMap.put(UID, TestSupport.GATEWAY_HOST);
        MinaService.timeMap.put(UID, 5);
        DeviceTool.deleteDevice(UID);
        assertFalse(MinaService.ipsMap.containsKey(UID) || MinaService.timeMap.containsKey(UID));
    }

    @Test
    public void namesAreCheckedRuleByRule() {
        // Every case must be rejected; an unchanged name is rejected without a toast.
        String[][] cases = { // new name, old name, toast (null: none)
            {null, "a", "Please enter a name"},
            {"my tv", "a", "The name must not contain spaces"},
            {"", "a", "Please enter a name"},
            {"same", "same", null},
            {"abcdefghijklmnopq", "a", "The name is too long"},
            {"客厅电视机顶盒子灯", "a", "The name is too long"},
            {"tv<1>", "a", "The name contains illegal characters"},
            {"tv#1", "a", "The name contains illegal characters"},
        };
        for (String[] c : cases) {
            ShadowToast.reset();
            assertFalse(c[0], DeviceTool.checkName(app, c[0], c[1]));
            assertEquals(c[0], c[2], c[2] == null ? null : ShadowToast.getTextOfLatestToast());
            // Exactly one toast for each rejected name means checking stops at the first rule
            // broken.
            assertEquals(c[0], c[2] == null ? 0 : 1, ShadowToast.shownToastCount());
        }
        // Nine CJK characters above (18 GBK bytes) and 17 ASCII letters fail, so the limit is 16
        // bytes.
        assertTrue(DeviceTool.checkName(app, "客厅电视机顶盒子", "a")); // 16 GBK bytes
        // The # sign is not among the allowed punctuation, so tv#1 fails above, while - _ ( ) and
        // . pass here.
        assertTrue(DeviceTool.checkName(app, "TV_1-(a).b", "a"));
    }

    @Test
    public void urlsDatesAndRequestHeader() {
        // Air-conditioner files sit under irCode as the name plus .db. TV files go under tv with a
        // TV_ prefix, which is not added twice when the name already carries it and .db.
        assertEquals("http://service.example/irCode/gree_1.db", WUrl.getLoadIrURLByFileName("gree_1", 5));
        assertEquals("http://service.example/irCode/tv/TV_sony_1.db", WUrl.getLoadIrURLByFileName("sony_1", 6));
        assertEquals("http://service.example/irCode/tv/TV_lg_2.db", WUrl.getLoadIrURLByFileName("TV_lg_2.db", 6));
        assertEquals("http://service.example/getPlaceId?country=US&city=Boston",
                WUrl.getCityPlaceIdURL("US", "Boston"));

        // Half-hour zones keep the sign in the hours and give 5 as the fraction: +5:30 gives 5 and
        // 5, and -9:30 gives -9 and 5.
        assertZone("Asia/Kolkata", 5, 5);
        assertZone("Pacific/Marquesas", -9, 5);

        BaseReq req = new BaseReq();
        req.setLen(33);
        req.setCmd("rt");
        req.setUid(UID);
        // The header is 22 bytes: hd at 0, the length at 2 little-endian, the command at 4, the
        // UID's 12 bytes at 6 (compared as hex), and the session id at 18.
        byte[] b = req.getReq();
        assertEquals(22, b.length);
        assertEquals("hd", StringUtil.bytesToString(b, 2, 0));
        assertEquals(33, StringUtil.byte2Int(b, 2));
        assertEquals("rt", StringUtil.bytesToString(b, 2, 4));
        assertEquals(UID, StringUtil.bytesToHexString(b, 6, 12));
        // The session id bytes stay zero until set; 0x01020304 is then written lowest byte first.
        assertArrayEquals(new byte[4], Arrays.copyOfRange(b, 18, 22));
        req.setSessionId(0x01020304);
        assertArrayEquals(new byte[] {4, 3, 2, 1}, Arrays.copyOfRange(req.getReq(), 18, 22));

        // Half-hour zones, and daylight time: at any date one of St John's and Adelaide observes it.
        TimeZone saved = TimeZone.getDefault();
        try {
            for (String id : new String[] {"Asia/Kolkata", "America/St_Johns", "Australia/Adelaide"}) {
                TimeZone.setDefault(TimeZone.getTimeZone(id));
                // getOffsetTime must match each zone's full current offset in seconds, daylight
                // time included.
                assertEquals(id, TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000,
                        DateUtil.getOffsetTime(app));
            }
        } finally {
            // Restores the JVM default zone so later tests run in the original zone.
            TimeZone.setDefault(saved);
        }
    }

    private static void assertZone(String id, int hours, int half) {
        Map<String, Integer> zone = DateUtil.getTimeZoneMapById(id);
        // Checks the whole hours, the half-hour fraction, and a daylight value of 0 for the zone
        // found by id.
        assertEquals(id, hours, (int) zone.get("tzInteger"));
        assertEquals(id, half, (int) zone.get("tzdecimal"));
        assertEquals(id, 0, (int) zone.get("daylight"));
    }

    /** The gateway layout of versions before 10: DHCPmode where DST stands now. */
    private static final String OLD_GATEWAY = "create table gateway (gatewayIndex integer, versionID text,"
            + " uid text primary key not null, localPassword text, remotePassword text, name text, operateType integer,"
            + " hardwVersion integer, firmwareVersion integer, CC3000FirmwareVersion text, staticServerPort integer,"
            + " staticServerIP text, domainServerPort integer, domainName text, localStaticIP text, localGateway text,"
            + " localNetMask text, DHCPmode integer, discoverMode integer, timeZoneSet integer, timeZone integer,"
            + " countdownType integer, command integer, second integer, model text, udpIp text, udpPort integer,"
            + " time long, status integer, newFlag integer, rfid integer)";

    /** The gateway row of a database file of an earlier version. */
    private static ContentValues oldGateway() {
        // Only uid, name and model are set here; callers add DHCPmode or timeZone, and the other
        // columns stay null.
        ContentValues row = new ContentValues();
        row.put("uid", UID);
        row.put("name", "old");
        row.put("model", "SOC002");
        return row;
    }

    /**
     * Writes a database file of an earlier version with one gateway row, then opens it through DBHelper as the
     * app does.
     */
    private SQLiteDatabase upgrade(int version, ContentValues gateway, String... sql) {
        // The file goes to the path DBHelper uses, so DBHelper opens this hand-written file.
        File file = app.getDatabasePath(DBHelper.DATABASE_NAME);
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (String s : sql) {
            old.execSQL(s);
        }
        old.insertOrThrow("gateway", null, gateway);
        // The old version must be set and the handle closed before DBHelper opens the file, so its
        // upgrade runs from that version.
        old.setVersion(version);
        old.close();
        SQLiteDatabase db = DBHelper.GetInstance(app).getWriteDb();
        // Every upgrade path must end at version 11.
        assertEquals(11, db.getVersion());
        return db;
    }

    private static Set<String> columns(SQLiteDatabase db, String table) {
        // With limit 0 the query returns no rows, but the cursor still lists every column name.
        Cursor c = db.rawQuery("select * from " + table + " limit 0", null);
        Set<String> names = new HashSet<String>(Arrays.asList(c.getColumnNames()));
        c.close();
        return names;
    }
}
