/*
 * Tests MinaService's receive thread, send forms, timed heartbeat, reconnects and exit under
 * Robolectric. Each test resets TestSupport, starts a GatewayStub for UID on GATEWAY_HOST, starts
 * the service and stores a gateway row, then drives the service through its static maps (ipsMap
 * for LAN addresses, rIpsMap, timeMap, Global.statusMap), its static send methods and broadcasts.
 * HbControl and Reconnect report through callbacks into one-element arrays seeded with NONE.
 * Timers run on the paused main looper that advance moves, while sends and the receive thread run
 * on real threads, so the tests bridge the two with waitFor and awaitSentAndTimer.
 */
package com.zenlavex.irhost.mina;

import static com.zenlavex.irhost.TestSupport.GATEWAY_HOST;
import static com.zenlavex.irhost.TestSupport.UID;
import static com.zenlavex.irhost.TestSupport.advance;
import static com.zenlavex.irhost.TestSupport.app;
import static com.zenlavex.irhost.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.zenlavex.irhost.TestSupport;
import com.zenlavex.irhost.application.IrHostApp;
import com.zenlavex.irhost.constants.WiwoError;
import com.zenlavex.irhost.control.HbControl;
import com.zenlavex.irhost.control.Reconnect;
import com.zenlavex.irhost.core.BaseReq;
import com.zenlavex.irhost.data.Global;
import com.zenlavex.irhost.data.ServerHostCache;
import com.zenlavex.irhost.data.ServerHostListCache;
import com.zenlavex.irhost.data.SocketModelCahce;
import com.zenlavex.irhost.stubs.GatewayStub;
import com.zenlavex.irhost.util.BroadcastUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * MinaService's receive thread, its sends, the heartbeat, reconnects and exit, each from its own entry
 * point with the service started as the app starts it, against the gateway stand-in on 127.0.0.2.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    /**
     * A second loopback address, used for a second stub or as the sender of hand-made packets.
     */
    private static final String SECOND_HOST = "127.0.0.3";
    /** A loopback address where nothing listens: settings the code must not fall back to. */
    private static final String DEAD_HOST = "127.0.0.9";
    /**
     * Marks a callback that has not run yet.
     */
    private static final int NONE = -100;

    private GatewayStub gateway;
    private GatewayStub second;
    private ServiceController<MinaService> service;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        gateway = new GatewayStub(GATEWAY_HOST, UID);
        gateway.start();
        service = TestSupport.startService();
        ctx = service.get();
        // A stored row for UID, which the connectivity and screen-on reconnects act on.
        TestSupport.insertGateway(UID, "SOC002", 0, 8, 0, 0);
    }

    @After
    public void tearDown() {
        service.destroy();
        gateway.stop();
        if (second != null) {
            second.stop();
        }
    }

    @Test
    public void receiveThreadHandsAnswerToWaitingControlAndRecordsSender() {
        ServerHostCache.saveServerHost(ctx, GATEWAY_HOST); // no LAN address known yet
        int[] result = heartbeat();
        assertTrue(waitFor(() -> result[0] != NONE, 3000));
        assertEquals(0, result[0]);
        // The receive thread stored the answer's sender as UID's LAN address.
        assertEquals(GATEWAY_HOST, MinaService.ipsMap.get(UID));
        assertEquals(4, (int) Global.statusMap.get(UID)); // answered through the server model
    }

    @Test
    public void sendFormsReachTheAddressTheirSettingGives() throws Exception {
        gateway.setSilent(true); // no answers, so the receive thread records no LAN address
        // Any send that fell back to tcpHost would reach nothing and fail the count check below.
        MinaService.tcpHost = DEAD_HOST;
        byte[] hb = hbPacket(UID);

        MinaService.ipsMap.put(UID, GATEWAY_HOST); // LAN address
        // With a LAN address in ipsMap the packet goes there.
        assertEquals(0, MinaService.mSend(ctx, hb, UID));
        assertSent(gateway, 1);
        MinaService.ipsMap.clear();
        MinaService.rIpsMap.put(UID, GATEWAY_HOST); // no LAN address: assigned remote address, server model
        assertEquals(0, MinaService.mSend(ctx, hb, UID));
        assertSent(gateway, 2);
        // Sending through rIpsMap also switches UID's model to TCP, the server model.
        assertEquals(SocketModelCahce.TCP, SocketModelCahce.getModel(ctx, UID));
        MinaService.ipsMap.put(UID, DEAD_HOST); // server model skips the LAN address
        MinaService.rIpsMap.clear();
        ServerHostCache.saveServerHost(ctx, GATEWAY_HOST);
        assertEquals(0, MinaService.mSend(ctx, hb, UID));
        assertSent(gateway, 3);
        // The form without a uid goes to the saved server host.
        assertEquals(0, MinaService.mSend(ctx, hb));
        assertSent(gateway, 4);

        ServerHostCache.saveServerHost(ctx, DEAD_HOST);
        ServerHostListCache.saveServerHostList(ctx, new ArrayList<>(Arrays.asList(DEAD_HOST, GATEWAY_HOST)));
        // The index picks entry 1 of the saved list; entry 0 and the saved host are dead, so
        // reaching the stub shows the index is used.
        assertEquals(0, MinaService.mSend(ctx, hb, UID, 1));
        assertSent(gateway, 5);
        assertEquals(0, MinaService.mSend(ctx, hb, UID, GATEWAY_HOST));
        assertSent(gateway, 6);
        assertEquals(0, MinaService.mSendBroadcast(GATEWAY_HOST, hb, UID));
        assertSent(gateway, 7);

        // phone 127.0.0.1/30: the subnet broadcast is 127.0.0.3 (DhcpInfo holds addresses little-endian)
        second = new GatewayStub(SECOND_HOST, UID);
        second.setSilent(true);
        second.start();
        DhcpInfo dhcp = new DhcpInfo();
        // Worked out: the inverse of the mask is 0x03000000, and OR-ing it with 0x0100007F gives
        // 0x0300007F, read little-endian as 127.0.0.3.
        dhcp.ipAddress = 0x0100007F;
        dhcp.netmask = 0xFCFFFFFF;
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setDhcpInfo(dhcp);
        assertEquals(0, MinaService.mSendBroadcast(wifi, hb, UID));
        assertSent(second, 1);
        // The main stub's count is unchanged, so the broadcast went only to the subnet address.
        assertSent(gateway, 7);
    }

    @Test
    public void heartbeatStartedByServiceBroadcastStampsEachAnswerEvery30s() {
        MinaService.ipsMap.put(UID, GATEWAY_HOST);
        // -1000 is far in the past, so the gateway counts as due for a heartbeat at the first
        // check.
        MinaService.timeMap.put(UID, -1000); // last contact long ago
        BroadcastUtil.sendBroadcast(app(), MinaService.START_HEARTBEET_FLAG, MinaService.ME);
        // Nothing is sent before the 30 s check comes round.
        advance(29000);
        assertSent(gateway, 0);
        advance(1000);
        assertTrue(waitFor(() -> MinaService.timeMap.get(UID) != -1000, 3000));
        assertSent(gateway, 1);
        // State 3: answered on the LAN.
        assertEquals(3, (int) Global.statusMap.get(UID));
        // timeMap holds wall-clock seconds, which advance() does not move: date the answer 30 s back
        int stamped = MinaService.timeMap.get(UID) - 30;
        // Only the wall-clock stamp is moved, so the next check at 30 s finds the answer old
        // enough to send again.
        MinaService.timeMap.put(UID, stamped);
        advance(30000);
        assertSent(gateway, 2);
        assertTrue(waitFor(() -> MinaService.timeMap.get(UID) > stamped, 3000));
    }

    @Test
    public void lockedScreenPutsOffTheCheckOfEachGateway() throws Exception {
        String other = "0102030405060708090A0B0C";
        second = new GatewayStub(SECOND_HOST, other);
        second.start();
        TestSupport.insertGateway(other, "SOC002", 0, 8, 0, 0);
        for (String uid : new String[] {UID, other}) {
            // Each uid gets its own stub's address.
            MinaService.ipsMap.put(uid, uid.equals(UID) ? GATEWAY_HOST : SECOND_HOST);
            MinaService.timeMap.put(uid, -1000);
        }
        BroadcastUtil.sendBroadcast(app(), MinaService.START_HEARTBEET_FLAG, MinaService.ME);
        advance(30000); // both answer, and each gets its own check 30 s on
        assertTrue(waitFor(() -> MinaService.timeMap.get(UID) != -1000 && MinaService.timeMap.get(other) != -1000, 3000));

        KeyguardManager keyguard = (KeyguardManager) app().getSystemService(Context.KEYGUARD_SERVICE);
        // The shadow's method name is used as it stands.
        shadowOf(keyguard).setinRestrictedInputMode(true);
        advance(30000); // both checks are put off while the screen is locked
        shadowOf(keyguard).setinRestrictedInputMode(false);
        // Both stamps are dated 30 s back so the checks after unlocking find both gateways due.
        MinaService.timeMap.replaceAll((uid, time) -> time - 30);
        advance(30000);
        // Exactly two each: nothing was sent while the screen was locked.
        assertSent(gateway, 2);
        assertSent(second, 2);
    }

    @Test
    public void connectivityChangeAndScreenOnReconnectStoredGateways() {
        MinaService.ipsMap.put(UID, GATEWAY_HOST);
        // A mobile connection, then the broadcast the service listens for.
        TestSupport.network(ConnectivityManager.TYPE_MOBILE);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Lets any delayed work posted by the broadcast run.
        advance(200);
        assertTrue(waitFor(() -> Global.statusMap.get(UID) != null, 3000));
        assertEquals(3, (int) Global.statusMap.get(UID)); // answered on the LAN
        assertSent(gateway, 1);

        Global.statusMap.clear();
        // Screen-on alone triggers a second reconnect, seen as a second heartbeat.
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(waitFor(() -> Global.statusMap.get(UID) != null, 3000));
        assertEquals(3, (int) Global.statusMap.get(UID));
        assertSent(gateway, 2);
    }

    @Test
    public void exitFlagMarksExitEndsServiceAndStopsHeartbeat() {
        BroadcastUtil.sendBroadcast(app(), MinaService.START_HEARTBEET_FLAG, MinaService.ME);
        // Runs the main looper so the receivers registered on heartbeat start are in place.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(registered("exit"));
        BroadcastUtil.sendBroadcast(app(), MinaService.EXIT_APP_FLAG, MinaService.ME);
        // Exit marks the app as exiting, unregisters "exit" and stops the service, all off the
        // main thread, hence the wait.
        assertTrue(waitFor(() -> IrHostApp.getInstance().isExitApp() && !registered("exit")
                && shadowOf(service.get()).isStoppedBySelf(), 3000));
        assertTrue(registered(MinaService.ME)); // torn down once Android destroys the stopped service
        service.destroy();
        assertFalse(registered(MinaService.ME));
        assertFalse(registered(Intent.ACTION_SCREEN_ON));
        advance(30000);
        // No heartbeat reaches the stub after the service is destroyed; waitFor returning false
        // shows that.
        assertFalse(waitFor(() -> !gateway.received().isEmpty(), 300));
    }

    @Test
    public void heartbeatWithoutAnswerTimesOutAndAnswerForAnotherUidIsIgnored() throws Exception {
        gateway.setSilent(true);
        MinaService.ipsMap.put(UID, GATEWAY_HOST);
        int[] result = heartbeat();
        // The heartbeat and its timers must both be in place before the clock is moved.
        awaitSentAndTimer(gateway, 1);

        String other = "0102030405060708090A0B0C";
        // A 23-byte heartbeat answer for another uid, with byte 2 rewritten to match the shortened
        // length.
        byte[] answer = Arrays.copyOf(hbPacket(other), 23); // status 0 at 22
        answer[2] = 23;
        byte[] tooShort = Arrays.copyOf(hbPacket(UID), 20); // ours, but it ends before the status
        tooShort[2] = 20;
        // Bound to SECOND_HOST so the receive thread sees that address as sender; port 0 takes any
        // free port.
        try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(SECOND_HOST, 0))) {
            s.send(new DatagramPacket(tooShort, tooShort.length, InetAddress.getByName("127.0.0.1"), MinaService.udpPort));
            s.send(new DatagramPacket(answer, answer.length, InetAddress.getByName("127.0.0.1"), MinaService.udpPort));
        }
        assertTrue(waitFor(() -> SECOND_HOST.equals(MinaService.ipsMap.get(other)), 3000)); // read, and not ours
        assertEquals(GATEWAY_HOST, MinaService.ipsMap.get(UID)); // the short one was dropped, not handed on
        assertEquals(NONE, result[0]);

        // 1.8 s brings one resend, while the answer for the other uid and the short packet left
        // the callback untouched.
        advance(1800); // one resend
        assertSent(gateway, 2);
        assertEquals(NONE, result[0]);
        // 3 s in all reaches the heartbeat timeout.
        advance(1200);
        assertEquals(WiwoError.HB_TIMEOUT, result[0]);
    }

    @Test
    public void reconnectWithoutLanAnswerSwitchesToServerThenTimesOut() throws Exception {
        second = new GatewayStub(SECOND_HOST, UID); // the gateway's LAN address, silent
        second.setSilent(true);
        second.start();
        gateway.setSilent(true); // the server, silent at first
        MinaService.ipsMap.put(UID, SECOND_HOST);
        ServerHostCache.saveServerHost(ctx, GATEWAY_HOST);
        // Reconnects to UID with the flag set to true.
        int[] result = reconnect();
        awaitSentAndTimer(second, 1);
        advance(3000); // UDP resend and timeout
        assertSent(second, 2);
        // After the UDP timeout the model for UID is switched to TCP and the next try goes to the
        // server.
        assertEquals(SocketModelCahce.TCP, SocketModelCahce.getModel(ctx, UID));
        awaitSentAndTimer(gateway, 1);
        assertEquals(NONE, result[0]);
        advance(6000); // TCP resend and timeout
        assertSent(gateway, 2);
        assertEquals(WiwoError.HB_TIMEOUT, result[0]);
        assertEquals(2, (int) Global.statusMap.get(UID)); // offline

        gateway.setSilent(false); // the gateway answers again
        int[] again = reconnect();
        assertTrue(waitFor(() -> again[0] != NONE, 3000));
        assertEquals(0, again[0]);
        assertEquals(4, (int) Global.statusMap.get(UID));
        // The second reconnect stays on the server model, so the silent LAN address gets nothing
        // more.
        assertSent(second, 2);
    }

    @Test
    public void withoutNetworkNothingIsSent() {
        MinaService.ipsMap.put(UID, GATEWAY_HOST);
        TestSupport.network(-1);
        // With no network, neither broadcast nor the heartbeat start sends anything.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        BroadcastUtil.sendBroadcast(app(), MinaService.START_HEARTBEET_FLAG, MinaService.ME);
        advance(30000);
        assertTrue(waitFor(() -> MinaService.timeMap.containsKey(UID), 3000)); // stamped instead of sent
        assertFalse(waitFor(() -> !gateway.received().isEmpty(), 300));
    }

    private int[] heartbeat() {
        final int[] result = {NONE};
        new HbControl() {
            @Override
            public void hbResult(String uid, int resultCode) {
                result[0] = resultCode;
            }
        }.heartbeat(ctx, UID, false);
        return result;
    }

    private int[] reconnect() {
        final int[] result = {NONE};
        new Reconnect() {
            @Override
            public void reconnectResult(String uid, int resultCode) {
                result[0] = resultCode;
            }
        }.reconnect(ctx, UID, true);
        return result;
    }

    private static byte[] hbPacket(String uid) {
        BaseReq req = new BaseReq();
        req.setCmd("hb");
        req.setUid(uid);
        req.setLen(req.getDefaultLen());
        return req.getReq();
    }

    /**
     * The wait's result is ignored, and the exact count that follows also fails on extra sends.
     */
    private static void assertSent(GatewayStub stub, int n) {
        waitFor(() -> stub.received().size() >= n, 3000);
        assertEquals(n, stub.received().size());
    }

    /** The control sets its resend/timeout timers on the main looper, then sends from its own thread. */
    private static void awaitSentAndTimer(GatewayStub stub, int n) {
        // A non-zero next scheduled time on the main looper means the control's resend or timeout
        // timer has been posted.
        assertTrue(waitFor(() -> stub.received().size() == n
                && shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() != 0, 3000));
    }

    /**
     * True when any registered receiver's filter has the action.
     */
    private static boolean registered(String action) {
        for (ShadowApplication.Wrapper w : shadowOf(app()).getRegisteredReceivers()) {
            if (w.getIntentFilter().hasAction(action)) {
                return true;
            }
        }
        return false;
    }
}
