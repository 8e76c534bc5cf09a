package com.zenlavex.irhost.application;

import static com.zenlavex.irhost.TestSupport.UID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;

import com.zenlavex.irhost.TestSupport;
import com.zenlavex.irhost.control.HbControl;
import com.zenlavex.irhost.mina.MinaService;
import com.zenlavex.irhost.stubs.GatewayStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.nio.channels.DatagramChannel;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

/**
 * The app as Android creates it from its manifest: crash handler, MinaService started, its channel bound on
 * udpPort with the receive thread running, its receivers registered, and a first exchange with the gateway.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private GatewayStub gateway;
    private ServiceController<MinaService> service;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        gateway = new GatewayStub(TestSupport.GATEWAY_HOST, UID);
        gateway.start();
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        gateway.stop();
    }

    @Test
    public void appStartsServiceThatTalksToGateway() {
        assertTrue(TestSupport.app() instanceof IrHostApp);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);

        service = TestSupport.startService();

        // receiveChannel is a private static field of MinaService, read by reflection.
        DatagramChannel channel = (DatagramChannel) TestSupport.getStatic(MinaService.class, "receiveChannel");
        assertTrue(channel.isOpen());
        assertEquals(MinaService.udpPort, ((InetSocketAddress) channel.socket().getLocalSocketAddress()).getPort());
        Thread receiveThread = (Thread) TestSupport.getField(service.get(), "nioReceiveThread");
        assertTrue(receiveThread.isAlive());

        Set<String> actions = new HashSet<String>();
        // Actions are gathered from every receiver registered on the application, whichever
        // registered it.
        for (ShadowApplication.Wrapper wrapper : shadowOf(TestSupport.app()).getRegisteredReceivers()) {
            for (int i = 0; i < wrapper.getIntentFilter().countActions(); i++) {
                actions.add(wrapper.getIntentFilter().getAction(i));
            }
        }
        assertTrue(actions.toString(), actions.contains(MinaService.ME));
        assertTrue(actions.contains("control"));
        assertTrue(actions.contains(Intent.ACTION_SCREEN_ON));

        // The heartbeat finds the gateway's address through ipsMap, keyed by uid.
        MinaService.ipsMap.put(UID, TestSupport.GATEWAY_HOST);
        // -100 marks that no result has come yet.
        final int[] result = {-100};
        new HbControl() {
            @Override
            public void hbResult(String uid, int resultCode) {
                result[0] = resultCode;
            }
        }.heartbeat(service.get(), UID, false);
        // waitFor keeps idling the main looper while waiting, so a result posted to it is
        // delivered.
        assertTrue(TestSupport.waitFor(() -> result[0] != -100, 3000));
        assertEquals(0, result[0]);
    }
}
