package com.zenlavex.irhost.control;

import static com.zenlavex.irhost.TestSupport.UID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.zenlavex.irhost.R;
import com.zenlavex.irhost.TestSupport;
import com.zenlavex.irhost.application.IrHostApp;
import com.zenlavex.irhost.constants.DelayTime;
import com.zenlavex.irhost.constants.WiwoError;
import com.zenlavex.irhost.data.CommandCache;
import com.zenlavex.irhost.db.DBHelper;
import com.zenlavex.irhost.mina.ControlReceiver;
import com.zenlavex.irhost.mina.MinaService;
import com.zenlavex.irhost.stubs.GatewayStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Scenes and custom infrared buttons, started by a broadcast on the "control" action MinaService registers:
 * each bound device's stored code goes to the gateway stand-in as "ic" after its delay; the results, toast and
 * app exit follow.
 */
@RunWith(RobolectricTestRunner.class)
public class SceneTest {

    /**
     * Distinct codes, so sent() shows which stored code went out for which device; device 4 and
     * device 1's other commands have none.
     */
    private static final byte[] ON_1 = {1, 2, 3}, OFF_1 = {4, 5}, ON_2 = {6, 7, 8, 9}, ON_3 = {10};

    private GatewayStub gateway;
    private ServiceController<MinaService> service;
    /** "ic" answers the app's receive thread handed on as broadcasts. */
    private final AtomicInteger answers = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        ((Map<?, ?>) TestSupport.getStatic(ControlReceiver.class, "sceneMap")).clear();
        gateway = new GatewayStub(TestSupport.GATEWAY_HOST, UID);
        gateway.start();
        service = TestSupport.startService();
        MinaService.ipsMap.put(UID, TestSupport.GATEWAY_HOST);
        TestSupport.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.incrementAndGet();
            }
        }, new IntentFilter("ic" + UID));
        learn(1, "on", ON_1);
        learn(1, "off", OFF_1);
        learn(2, "on", ON_2);
    }

    @After
    public void tearDown() {
        service.destroy();
        gateway.stop();
    }

    @Test
    public void sceneSendsEachBoundCodeAfterItsDelayAndReportsWhenAllAreIn() {
        // Delays are in seconds: device 1 is due at 1000 ms and device 2 at 3000 ms.
        bind(1, 1, "on", 1);
        bind(1, 2, "on", 3);
        learn(3, "on", ON_3);
        // Scene 2 binds device 3, so ON_3 must not be sent for scene 1.
        bind(2, 3, "on", 0); // another scene's bind
        control(new Intent("control").putExtra("sceneIndex", 1).putExtra("toast", true));
        assertTrue(ControlReceiver.scenesIsRunning());
        // At 999 ms nothing has been answered yet; at 1000 ms device 1's code goes out.
        TestSupport.advance(999);
        assertNull(CommandCache.getCommand(TestSupport.app(), UID, 1));

        TestSupport.advance(1);
        assertTrue(TestSupport.waitFor(() -> answers.get() == 1, 3000));
        assertEquals("on", CommandCache.getCommand(TestSupport.app(), UID, 1));
        assertTrue(ControlReceiver.scenesIsRunning());
        // 1000 + 1999 = 2999 ms, one short of device 2's 3000 ms delay.
        TestSupport.advance(1999);
        assertNull(CommandCache.getCommand(TestSupport.app(), UID, 2));

        TestSupport.advance(1);
        // Once the last answer is in, the scene is no longer running.
        assertTrue(TestSupport.waitFor(() -> !ControlReceiver.scenesIsRunning(), 3000));
        assertEquals("on", CommandCache.getCommand(TestSupport.app(), UID, 2));
        assertEquals(codes(1, ON_1, 2, ON_2), sent());
        assertEquals(TestSupport.app().getString(R.string.control_success),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void customButtonSendsItsActionsCodes() {
        SQLiteDatabase db = DBHelper.GetInstance(TestSupport.app()).getWriteDb();
        ContentValues button = new ContentValues();
        button.put("customInfraredIndex", 7);
        button.put("deviceIndex", 5);
        button.put("uid", UID);
        button.put("cmd", "tv-on");
        db.insertOrThrow("customInfrared", null, button);
        // Two buttons on device 5, index 7 for "tv-on" and index 8 for "tv-off".
        button.put("customInfraredIndex", 8);
        button.put("cmd", "tv-off");
        db.insertOrThrow("customInfrared", null, button);
        action(db, 1, 7, 1, "on");
        action(db, 2, 7, 2, "on");
        action(db, 3, 8, 1, "off");

        // The cmd picks button 7, so only its two actions, device 1 on and device 2 on, send
        // codes; OFF_1 from button 8 must not appear.
        control(new Intent("control").putExtra("uid", UID).putExtra("deviceIndex", 5).putExtra("cmd", "tv-on"));
        assertTrue(TestSupport.waitFor(() -> answers.get() == 2, 3000));
        assertEquals(codes(1, ON_1, 2, ON_2), sent());
    }

    @Test
    public void unlearnedAndSilentDevicesReportTheirErrors() {
        // Device 4 has no learned code, so no "ic" can go out for it; its error still waits for
        // the whole scene.
        bind(1, 4, "on", 0); // nothing learned for device 4
        bind(1, 2, "on", 0);
        gateway.setSilent(true);
        final Map<Integer, Integer> result = new HashMap<Integer, Integer>();
        final SceneControl scene = new SceneControl() {
            @Override
            public void sceneResult(int sceneIndex, Map<Integer, Integer> resultMap) {
                result.putAll(resultMap);
                result.put(-1, sceneIndex);
            }
        };
        scene.start(TestSupport.app(), 1, true);
        assertTrue(TestSupport.waitFor(() -> gateway.received().contains("ic"), 3000));
        // Nothing reported one millisecond before the UDP timeout: results come only when every
        // device is settled.
        TestSupport.advance(DelayTime.TIMEOUT_UDP_TIME - 1);
        assertTrue(result.isEmpty());
        assertTrue(scene.sceneIsRunning());

        TestSupport.advance(1);
        assertFalse(result.isEmpty());
        Map<Integer, Integer> expected = new HashMap<Integer, Integer>();
        expected.put(4, WiwoError.IC_NOT_LEARNED);
        expected.put(2, WiwoError.IC_TIMEOUT);
        // The callback's sceneIndex is stored under key -1 so one map comparison covers it.
        expected.put(-1, 1);
        assertEquals(expected, result);
        assertFalse(scene.sceneIsRunning());
        assertEquals(TestSupport.app().getString(R.string.control_fail),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appExitsAfterTheLastSceneWhenBackWasPressedTwice() {
        IrHostApp.getInstance().setDoubleBack(true);
        final AtomicInteger exits = new AtomicInteger();
        TestSupport.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                exits.incrementAndGet();
            }
        }, new IntentFilter("exit"));
        bind(1, 1, "on", 0);
        bind(2, 2, "on", 1);
        // Sent without idling, so scene 2 starts as well before scene 1's answer arrives.
        TestSupport.app().sendBroadcast(new Intent("control").putExtra("sceneIndex", 1));
        control(new Intent("control").putExtra("sceneIndex", 2)); // both start before scene 1's answer is in

        assertTrue(TestSupport.waitFor(() -> answers.get() == 1, 3000));
        assertTrue(MinaService.ipsMap.containsKey(UID)); // scene 2 still pending: no exit
        assertEquals(0, exits.get());

        // Scene 2's device is bound with a 1-second delay.
        TestSupport.advance(1000);
        assertTrue(TestSupport.waitFor(() -> exits.get() == 1 && shadowOf(service.get()).isStoppedBySelf(), 3000));
        // Robolectric does not destroy a service that stopped itself, so the test does, and
        // destroying it empties ipsMap.
        service.destroy(); // as Android does with a service that stopped itself
        assertTrue(MinaService.ipsMap.isEmpty());
        assertTrue(IrHostApp.getInstance().isExitApp());
    }

    private void control(Intent intent) {
        TestSupport.app().sendBroadcast(intent);
        // Idling the main looper delivers the broadcast, so the receiver has run before the
        // caller's next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void learn(int deviceIndex, String command, byte[] ir) {
        ContentValues values = new ContentValues();
        values.put("uid", UID);
        values.put("deviceIndex", deviceIndex);
        values.put("command", command);
        values.put("length", ir.length);
        values.put("ir", ir);
        DBHelper.GetInstance(TestSupport.app()).getWriteDb().insertOrThrow("irLearn", null, values);
    }

    private static void bind(int sceneIndex, int deviceIndex, String command, int delay) {
        ContentValues values = new ContentValues();
        values.put("sceneIndex", sceneIndex);
        values.put("uid", UID);
        values.put("deviceIndex", deviceIndex);
        values.put("command", command);
        values.put("delay", delay);
        DBHelper.GetInstance(TestSupport.app()).getWriteDb().insertOrThrow("scenebind", null, values);
    }

    private static void action(SQLiteDatabase db, int index, int button, int deviceIndex, String command) {
        ContentValues values = new ContentValues();
        values.put("customInfraredActionIndex", index);
        values.put("customInfraredIndex", button);
        values.put("uid", UID);
        values.put("deviceIndex", deviceIndex);
        values.put("command", command);
        values.put("relay", 0);
        db.insertOrThrow("customInfraredAction", null, values);
    }

    /** "deviceIndex:ir" of each "ic" the stand-in received, sorted. */
    private List<String> sent() {
        List<String> sent = new ArrayList<String>();
        for (int i = 0; i < gateway.icSent().size(); i++) {
            // icSent and icIr are read at the same index, so they must stay the same length and in
            // step.
            sent.add(gateway.icSent().get(i) + ":" + Arrays.toString(gateway.icIr().get(i)));
        }
        // Sorting makes the comparison independent of the order in which the sends arrived.
        Collections.sort(sent);
        return sent;
    }

    private static List<String> codes(int index1, byte[] ir1, int index2, byte[] ir2) {
        // Entries are not sorted here, so callers pass the smaller index first to match sent().
        return Arrays.asList(index1 + ":" + Arrays.toString(ir1), index2 + ":" + Arrays.toString(ir2));
    }
}
