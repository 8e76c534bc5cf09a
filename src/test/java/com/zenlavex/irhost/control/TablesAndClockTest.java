/*
 * Exercises, under Robolectric, reading a gateway's tables, syncing its clock, setting its time
 * zone and the clock-sync popup, all against a GatewayStub on the loopback. Each test starts from
 * TestSupport.reset, a UTC default zone, a started stub and a started MinaService, and puts the
 * stub's address in ipsMap for UID so that sends to UID reach it. readTables registers a receiver
 * on "rt"+UID and a main-looper handler, and the tests poll the counters those two update.
 * tearDown unregisters that receiver and clears its handler before it destroys the service, stops
 * the stub and restores the zone.
 */
package com.zenlavex.irhost.control;

import static com.zenlavex.irhost.TestSupport.UID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.PopupWindow;

import com.zenlavex.irhost.R;
import com.zenlavex.irhost.TestSupport;
import com.zenlavex.irhost.application.IrHostApp;
import com.zenlavex.irhost.bo.Gateway;
import com.zenlavex.irhost.bo.Version;
import com.zenlavex.irhost.core.BaseReq;
import com.zenlavex.irhost.core.ReadTableManage;
import com.zenlavex.irhost.dao.GatewayDao;
import com.zenlavex.irhost.dao.VersionDao;
import com.zenlavex.irhost.data.Global;
import com.zenlavex.irhost.db.DBHelper;
import com.zenlavex.irhost.mina.MinaService;
import com.zenlavex.irhost.stubs.GatewayStub;
import com.zenlavex.irhost.util.CmdUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * Reading a gateway's tables, clock sync, time zone set and the clock-sync popup, against the gateway stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TablesAndClockTest {

    /**
     * The stub every send in this class reaches; it is started in setUp and stopped in tearDown.
     */
    private GatewayStub gateway;
    private ServiceController<MinaService> service;
    private Context context;
    /**
     * TimeZone.setDefault is JVM-wide, so the zone in force before the test is kept here and put
     * back in tearDown, where it would otherwise leak into later tests.
     */
    private TimeZone savedZone;
    /**
     * Set only by readTables; tearDown takes a non-null receiver as the sign that both it and
     * rtHandler need releasing.
     */
    private BroadcastReceiver rtReceiver;
    private Handler rtHandler;
    /**
     * rtAnswers counts broadcasts on "rt"+UID, one per answer packet, and rtFinished counts
     * message 255. Both are written on the main looper and polled through waitFor.
     */
    private int rtAnswers;
    private int rtFinished;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        savedZone = TimeZone.getDefault();
        // A fixed phone offset of 0 makes the zone comparison in the popup tests (gateway zone 3
        // against phone 0) the same on any machine.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC")); // phone zone 0, no DST
        gateway = new GatewayStub(TestSupport.GATEWAY_HOST, UID);
        gateway.start();
        service = TestSupport.startService();
        context = service.get();
        // Recording the stub as UID's address lets the controls and mSend reach it without a
        // look-up first.
        MinaService.ipsMap.put(UID, TestSupport.GATEWAY_HOST);
    }

    @After
    public void tearDown() {
        if (rtReceiver != null) {
            // Unregistering the receiver and dropping any pending 9 or 255 message keeps a late
            // answer from running checkLosePackets or counting a finish after the service is gone.
            context.unregisterReceiver(rtReceiver);
            rtHandler.removeCallbacksAndMessages(null);
        }
        service.destroy();
        gateway.stop();
        TimeZone.setDefault(savedZone);
    }

    @Test
    public void readTablesStoresTimingsGatewayAndVersions() {
        // The gateway row has to exist before the read, because
        // gatewayRowOfUnknownUidStoresNoGateway shows that without one no gateway row is stored
        // from the answer.
        TestSupport.insertGateway(UID, "SOC000", 0, 0, 0, 1);
        gateway.setTimings(3); // table 3 in two pages

        readTables();
        // rtFinished reaches 1 only when the handler gets message 255, after every table has been
        // handled.
        assertTrue(TestSupport.waitFor(() -> rtFinished == 1, 3000));

        // The query orders by timingNo, so the three names also show that both pages of table 3
        // were stored in order.
        assertEquals(List.of("Timing 1", "Timing 2", "Timing 3"), timingNames());
        Gateway g = new GatewayDao(context).queryGatewayByUid(UID);
        assertEquals("IrHost", g.getName());
        assertEquals("A1EB4B9E4212444AB93E3C65", g.getLocalPassword());
        assertEquals("888888", g.getRemotePassword());
        assertEquals(20, g.getFirmwareVersion());
        assertEquals(1, g.getVersionID());
        assertEquals("service.example", g.getDomainName());
        assertEquals("7F000002", g.getLocalStaticIP());
        assertEquals("SOC000", g.getModel());
        // One entry in tableNo:tableVersion form: table 3 at version 1, written once the table is
        // complete.
        assertEquals(List.of("3:1"), versions());
    }

    @Test
    public void lostPageIsAskedAgainAndTheTableCompletes() {
        readTablesLosingPageOnce(1); // checkLosePackets asks for page 1
        // The first four answers arrive before message 9 (see readTablesLosingPageOnce); the fifth
        // is page 1 sent again after checkLosePackets asked for it.
        assertTrue(TestSupport.waitFor(() -> rtAnswers == 5, 3000));
        // The re-sent page completes the read with a single 255, not a second finish.
        assertEquals(1, rtFinished);
        assertEquals(List.of("Timing 1", "Timing 2", "Timing 3", "Timing 4", "Timing 5"), timingNames());
        assertEquals(List.of("3:1"), versions());
        // Four "rt" requests reached the stub in all, the request for the lost page among them.
        assertEquals(4, Collections.frequency(gateway.received(), "rt"));
    }

    @Test
    public void lostLastPageIsAskedForAndTheTableCompletesWithItsVersion() {
        readTablesLosingPageOnce(3); // no last-page marker, so the page after the largest is asked for
        assertTrue(TestSupport.waitFor(() -> rtFinished == 1, 3000));
        assertEquals(5, timingNames().size());
        assertEquals(List.of("3:1"), versions());
    }

    @Test
    public void gatewayRowOfUnknownUidStoresNoGateway() {
        // No insertGateway here, so the gateway row in the answer has no stored row to go into.
        readTables();
        assertTrue(TestSupport.waitFor(() -> rtFinished == 1, 3000));
        assertTrue(new GatewayDao(context).queryallGateways().isEmpty());
    }

    @Test
    public void syncClockSetsTheGatewayClock() {
        // The clock counts seconds since 1900 (see now1900) and is set to a point near that epoch,
        // so a successful sync shows as a jump to the present.
        gateway.setClock(GatewayStub.EPOCH_1900 + 1000);
        // -100 marks no callback yet; csResult reports 0 on success.
        final int[] result = {-100};
        new SyncClockControl() {
            @Override
            public void csResult(String uid, int r) {
                result[0] = r;
            }
        }.syncClock(context, UID, false);

        assertTrue(TestSupport.waitFor(() -> result[0] != -100, 3000));
        assertEquals(0, result[0]);
        // Two seconds of slack cover the wall clock moving between the send and this check.
        assertTrue(Math.abs(gateway.clock() - now1900()) <= 2);
    }

    @Test
    public void syncClockWithoutNetworkToastsAndReportsNothing() {
        // Marks the phone as having no network connection.
        TestSupport.network(-1);
        final int[] result = {-100};
        new SyncClockControl() {
            @Override
            public void csResult(String uid, int r) {
                result[0] = r;
            }
        }.syncClock(context, UID, false);

        // Moving the clock 4 s on lets any timeout that had been posted run out; the result still
        // at -100 then shows csResult was never called.
        TestSupport.advance(4000);
        assertEquals(context.getString(R.string.net_not_connect), ShadowToast.getTextOfLatestToast());
        assertEquals(-100, result[0]);
        // The check stops the control before anything is sent, so the stub never sees a "cs".
        assertFalse(gateway.received().contains("cs"));
    }

    @Test
    public void timezoneSetChangesTheZoneOrTimesOut() {
        final int[] result = {-100};
        TimezoneSet ts = new TimezoneSet(context) {
            @Override
            public void onTSResult(String uid, int r) {
                result[0] = r;
            }
        };
        // Zone -5 with DST on; the stub reports both back once it has applied the packet.
        ts.setTimezone(UID, tsPacket(-5, 1));
        assertTrue(TestSupport.waitFor(() -> result[0] != -100, 3000));
        assertEquals(0, result[0]);
        assertEquals(-5, gateway.timeZone());
        assertEquals(1, gateway.dst());

        gateway.setSilent(true);
        result[0] = -100;
        ts.setTimezone(UID, tsPacket(8, 0));
        // The control posts its timeout from its own thread; waiting for hasWhat("ts") keeps
        // advance from moving the clock before that timeout exists.
        assertTrue(TestSupport.waitFor(() -> ts.hasWhat("ts"), 2000));
        // 3.1 s passes the timeout, which reports -29; the stub's zone stays at the earlier -5.
        TestSupport.advance(3100);
        assertEquals(-29, result[0]);
        assertEquals(-5, gateway.timeZone());

        // The owning screen finishes while a set is pending: no callback, no receiver left.
        result[0] = -100;
        ts.setTimezone(UID, tsPacket(8, 0));
        assertTrue(TestSupport.waitFor(() -> ts.hasWhat("ts"), 2000));
        // Finishing while the timeout is still pending must cancel it and release the receiver.
        ts.mFinish();
        TestSupport.advance(3100);
        assertEquals(-100, result[0]);
        // No receiver on "ts"+UID is left registered, so mFinish unregistered it.
        assertTrue(shadowOf(TestSupport.app()).getRegisteredReceivers().stream()
                .noneMatch(w -> w.getIntentFilter().hasAction("ts" + UID)));
    }

    @Test
    public void popupSyncsTheClockOrIsDeclined() {
        // The popup and the progress dialog need an activity window to show in.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The stored time and the stub's clock are both 1000 s behind now, so the check finds the
        // clock out of sync and shows the popup.
        TestSupport.insertGateway(UID, "SOC000", now1900() - 1000, 0, 0, 1);
        gateway.setClock(now1900() - 1000);
        // Puts UID in state 3 first, which the popup's sync relies on.
        online();
        List<Integer> msgs = new ArrayList<>();
        Handler handler = recorder(msgs);
        SyncClock syncClock = new SyncClock(activity);

        // From the assertions, message 36 is posted when the popup shows, 39 when it is declined
        // and 38 after a successful sync.
        syncClock.checkSyncClock(handler);
        PopupWindow popup = popup(syncClock, msgs, 1);
        popup.getContentView().findViewById(R.id.no_btn).performClick();
        // Runs the messages and dismissals the click posted to the main looper.
        TestSupport.advance(100);
        assertEquals(List.of(36, 39), msgs);
        assertFalse(popup.isShowing());

        syncClock.checkSyncClock(handler);
        popup = popup(syncClock, msgs, 2);
        popup.getContentView().findViewById(R.id.yes_btn).performClick();
        // Pressing yes puts up a progress dialog while the sync runs.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The stored time moving to within 10 s of now shows the sync finished and was saved.
        assertTrue(TestSupport.waitFor(() -> storedTime() > now1900() - 10, 3000));
        TestSupport.advance(100);
        assertEquals(List.of(36, 39, 36, 38), msgs);
        assertEquals(activity.getString(R.string.clock_synchronization_success), ShadowToast.getTextOfLatestToast());
        assertFalse(popup.isShowing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The stub's clock was reset to now as well, not only the stored copy.
        assertTrue(Math.abs(gateway.clock() - now1900()) <= 2);
    }

    @Test
    public void popupSyncPressedAgainRetriesTheGatewayThatFailed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TestSupport.insertGateway(UID, "SOC000", now1900() - 1000, 0, 0, 1);
        online();
        List<Integer> msgs = new ArrayList<>();
        SyncClock syncClock = new SyncClock(activity);
        syncClock.checkSyncClock(recorder(msgs));
        PopupWindow popup = popup(syncClock, msgs, 1);

        gateway.setSilent(true); // cs times out, and so does the reconnect's heartbeat
        popup.getContentView().findViewById(R.id.yes_btn).performClick();
        // Once the cs has gone out, 3 s lets its timeout run, after which the reconnect sends
        // heartbeats.
        assertTrue(TestSupport.waitFor(() -> gateway.received().contains("cs"), 3000));
        TestSupport.advance(3000);
        // Two heartbeats, and 3.1 s more lets the reconnect time out and end the attempt.
        assertTrue(TestSupport.waitFor(() -> Collections.frequency(gateway.received(), "hb") == 2, 3000));
        TestSupport.advance(3100);
        assertEquals(activity.getString(R.string.clock_synchronization_all_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // After a failed sync the popup stays open so yes can be pressed again, while the progress
        // dialog closes.
        assertTrue(popup.isShowing());

        gateway.setSilent(false);
        // The second press goes to the same gateway, which now answers.
        popup.getContentView().findViewById(R.id.yes_btn).performClick();
        assertTrue(TestSupport.waitFor(() -> storedTime() > now1900() - 10, 3000));
        TestSupport.advance(100);
        // A single 36 shows the popup was not shown again, and the 38 shows the retry succeeded.
        assertEquals(List.of(36, 38), msgs);
        assertFalse(popup.isShowing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void popupSetsTheZoneThroughTmThenSyncsTheClock() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TestSupport.insertGateway(UID, "SOC000", now1900() - 1000, 3, 0, 1); // zone 3, phone 0
        gateway.setTimeZone(3);
        online();
        List<Integer> msgs = new ArrayList<>();
        SyncClock syncClock = new SyncClock(activity);

        syncClock.checkSyncClock(recorder(msgs));
        popup(syncClock, msgs, 1).getContentView().findViewById(R.id.yes_btn).performClick();
        assertTrue(TestSupport.waitFor(() -> storedTime() > now1900() - 10, 3000));
        TestSupport.advance(100);
        assertEquals(List.of(36, 38), msgs);

        List<String> sent = gateway.received();
        // The zone has to be set with tm before the clock sync is sent; the list itself is the
        // failure message.
        assertTrue(sent.toString(), sent.indexOf("tm") >= 0 && sent.indexOf("tm") < sent.indexOf("cs"));
        assertEquals(0, gateway.timeZone());
        // The new zone is also written to the stored gateway row.
        assertEquals(0, new GatewayDao(context).queryGatewayByUid(UID).getTimeZone());
    }

    // ---- helpers ----

    /** Reading the tables as a caller does it: a receiver on "rt"+uid, a handler for 9 and 255. */
    private void readTables() {
        // Shared between the receiver and the handler, so checkLosePackets sees the pages
        // progressRTData has recorded.
        final HashMap<Integer, HashMap<Integer, Integer>> tables = new HashMap<>();
        rtHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // 9 asks for the lost-page check, which sends new read requests for missing pages;
                // 255 marks the end of the read.
                if (msg.what == 9) {
                    ReadTableManage.checkLosePackets(context, tables, this, UID);
                } else if (msg.what == 255) {
                    rtFinished++;
                }
            }
        };
        rtReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                rtAnswers++;
                // Each broadcast carries one raw answer packet under "buf".
                ReadTableManage.progressRTData(context, rtHandler, intent.getByteArrayExtra("buf"), tables);
            }
        };
        // The receiver is registered before the request goes out, so no answer broadcast is
        // missed.
        context.registerReceiver(rtReceiver, new IntentFilter("rt" + UID));
        int session = IrHostApp.getInstance().getSessionId(context);
        // mSend returns 0 when the read request was sent.
        assertEquals(0, MinaService.mSend(context, CmdUtil.getReadTableCmd(UID, session, 1, 0, 0, 0), UID));
    }

    /** Reads the tables with one page of table 3 (five timings, three pages) lost once, up to message 9. */
    private void readTablesLosingPageOnce(int page) {
        TestSupport.insertGateway(UID, "SOC000", 0, 0, 0, 1);
        gateway.setTimings(5);
        gateway.dropPageOnce(3, page);
        readTables();
        assertTrue(TestSupport.waitFor(() -> rtAnswers == 4, 3000)); // versions, the other two pages, table 4
        // No 255 may arrive while a page is still missing.
        assertEquals(0, rtFinished);
        TestSupport.advance(2000); // message 9: checkLosePackets
    }

    /** A heartbeat answered on the LAN records the gateway's state 3. */
    private void online() {
        // The callback is left empty; success is read from statusMap instead.
        new HbControl() {
            @Override
            public void hbResult(String uid, int result) {
            }
        }.heartbeat(context, UID, false);
        assertTrue(TestSupport.waitFor(() -> Integer.valueOf(3).equals(Global.statusMap.get(UID)), 3000));
    }

    /**
     * Collects each message's what in arrival order on the main looper.
     */
    private static Handler recorder(final List<Integer> msgs) {
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                msgs.add(msg.what);
            }
        };
    }

    private static PopupWindow popup(SyncClock syncClock, List<Integer> msgs, int shown) {
        // Waits until 36 has been posted the given number of times, which tells a second showing
        // of the popup from the first.
        assertTrue(TestSupport.waitFor(() -> Collections.frequency(msgs, 36) == shown, 3000));
        // Reads the private field syncPopop through TestSupport.getField to reach the popup's
        // buttons.
        PopupWindow popup = (PopupWindow) TestSupport.getField(syncClock, "syncPopop");
        assertTrue(popup.isShowing());
        return popup;
    }

    /**
     * Builds a 24-byte "ts" request: BaseReq's first 22 bytes with length 24, then the zone and
     * the DST flag as single bytes, so a zone of -5 goes out as 0xFB.
     */
    private static byte[] tsPacket(int timeZone, int dst) {
        BaseReq req = new BaseReq();
        req.setCmd("ts");
        req.setUid(UID);
        req.setLen(24);
        byte[] packet = new byte[24];
        System.arraycopy(req.getReq(), 0, packet, 0, 22);
        packet[22] = (byte) timeZone;
        packet[23] = (byte) dst;
        return packet;
    }

    private static long now1900() {
        // Unix seconds plus EPOCH_1900 gives seconds since 1900, the scale of the stub's clock and
        // of the stored time.
        return System.currentTimeMillis() / 1000 + GatewayStub.EPOCH_1900;
    }

    private long storedTime() {
        return new GatewayDao(context).queryGatewayByUid(UID).getTime();
    }

    private List<String> timingNames() {
        List<String> names = new ArrayList<>();
        // try-with-resources closes the cursor even when a read fails.
        try (Cursor c = DBHelper.GetInstance(context).getReadDb()
                .rawQuery("SELECT name FROM timing WHERE uid = ? ORDER BY timingNo", new String[] {UID})) {
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
        }
        return names;
    }

    private List<String> versions() {
        List<String> list = new ArrayList<>();
        for (Version v : new VersionDao(context).queryVerionByUid(UID)) {
            // Renders each version as tableNo:tableVersion for comparison with a list.
            list.add(v.getTableNo() + ":" + v.getTableVersion());
        }
        return list;
    }
}
