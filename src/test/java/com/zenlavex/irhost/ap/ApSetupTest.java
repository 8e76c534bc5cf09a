package com.zenlavex.irhost.ap;

import static com.zenlavex.irhost.TestSupport.UID;
import static com.zenlavex.irhost.TestSupport.advance;
import static com.zenlavex.irhost.TestSupport.app;
import static com.zenlavex.irhost.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.zenlavex.irhost.ApActivity;
import com.zenlavex.irhost.TestSupport;
import com.zenlavex.irhost.ap.data.WifiInfoCache;
import com.zenlavex.irhost.ap.net.APSocket;
import com.zenlavex.irhost.ap.util.ApUtil;
import com.zenlavex.irhost.application.IrHostApp;
import com.zenlavex.irhost.core.NetChangeHelper;
import com.zenlavex.irhost.mina.MinaService;
import com.zenlavex.irhost.stubs.GatewayStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Setting up a device through its Wi-Fi AP: the phone's Wi-Fi on Robolectric's WifiManager and
 * ConnectivityManager, the device's Wi-Fi module from GatewayStub on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class ApSetupTest {

    private static final String MODULE_HOST = "127.0.0.3";
    private static final String AP = "WiWo-A1B2";

    private WifiManager wm;
    private ShadowWifiManager wifi;
    /**
     * Id that addNetwork gave Home; tests expect the helpers to come back to exactly this id.
     */
    private int homeId;
    private GatewayStub module;
    private ServiceController<MinaService> service;
    /**
     * Every scanner and user is listed here so tearDown cancels its thread even when an assertion
     * fails midway.
     */
    private final List<Scan> scans = new ArrayList<Scan>();
    private final List<User> users = new ArrayList<User>();

    /** Records the callbacks; onScanTimeout answers from timeoutAnswers (then false). */
    static class Scan extends ScanAndConnectAP {
        final List<String> events = new ArrayList<String>();
        final List<Boolean> timeoutAnswers = new ArrayList<Boolean>();
        /**
         * Counts onNetChanged calls before passing each to the superclass, whose handling produces
         * the "connected" report.
         */
        int netChanged;

        Scan() {
            super(app());
        }

        public void onScanAP() {
            events.add("scan");
        }

        public boolean onScanTimeout() {
            events.add("timeout");
            // Answers are used in order and an empty list answers false; scan(true) therefore
            // keeps scanning after the first timeout and stops after the second.
            return !timeoutAnswers.isEmpty() && timeoutAnswers.remove(0);
        }

        public void onConnectedAP(String apSSID) {
            events.add("connected " + apSSID);
        }

        public void onStartConnectAP(String apSSID) {
            events.add("connect " + apSSID);
        }

        public void onNetChanged() {
            netChanged++;
            super.onNetChanged();
        }

        int count(String event) {
            // Exact match only, so "connect X" and "connected X" are counted apart.
            return (int) events.stream().filter(event::equals).count();
        }

        boolean running() {
            // mScanThread is declared in ScanAndConnectAP, not in this subclass, so the declaring
            // class is passed explicitly.
            return ApSetupTest.running(this, ScanAndConnectAP.class);
        }
    }

    static class User extends UserWifi {
        int connected;
        int netChanged;

        public void onWifiConnected() {
            connected++;
        }

        public void onConnectFailure() {
        }

        public void onNetChanged() {
            netChanged++;
            super.onNetChanged();
        }

        boolean running() {
            return ApSetupTest.running(this, UserWifi.class);
        }
    }

    @Before
    public void setUp() {
        TestSupport.reset();
        wm = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        wifi = shadowOf(wm);
        WifiConfiguration home = new WifiConfiguration();
        // Configured SSIDs carry double quotes, while WifiInfo names in these tests do not;
        // networkIdOf adds the quotes when it compares.
        home.SSID = "\"Home\"";
        homeId = wm.addNetwork(home);
        joined("Home", homeId);
        scanResults("Home");
    }

    @After
    public void tearDown() {
        for (Scan s : scans) {
            // Cancelling stops scan threads from outliving the test and reacting to the next
            // test's network state.
            s.cancelScan();
        }
        for (User u : users) {
            u.cancelConnect();
        }
        if (service != null) {
            service.destroy();
        }
        if (module != null) {
            module.stop();
        }
        // searchFindsModuleAndEntersCommandMode changes this static field, so it goes back to the
        // limited broadcast address.
        APSocket.broadcastHost = "255.255.255.255";
    }

    private void joined(String ssid, int networkId) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setNetworkId(networkId);
        wifi.setConnectionInfo(info);
    }

    private void scanResults(String... ssids) {
        List<ScanResult> list = new ArrayList<ScanResult>();
        for (String ssid : ssids) {
            // Every result gets the same BSSID, a level of -50 dBm and 2412 MHz; only the SSID
            // differs.
            list.add(ShadowScanResult.newInstance(ssid, "00:11:22:33:44:55", "", -50, 2412));
        }
        wifi.setScanResults(list);
    }

    /** The system's connectivity broadcast; NetChangeHelper notifies after 200 ms. */
    private void connectivityChanged() {
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // 250 ms clears the 200 ms delay with 50 ms to spare, so any notification has arrived when
        // this returns.
        advance(250);
    }

    private Scan scan(Boolean... timeoutAnswers) {
        Scan s = new Scan();
        s.timeoutAnswers.addAll(Arrays.asList(timeoutAnswers));
        scans.add(s);
        return s;
    }

    private int networkIdOf(String ssid) {
        for (WifiConfiguration c : wm.getConfiguredNetworks()) {
            if (c.SSID.equals("\"" + ssid + "\"")) {
                return c.networkId;
            }
        }
        // -1 means no configured network has that SSID.
        return -1;
    }

    /** The scan thread of a ScanAndConnectAP or UserWifi is alive. */
    static boolean running(Object target, Class<?> type) {
        try {
            Field field = type.getDeclaredField("mScanThread");
            field.setAccessible(true);
            Thread t = (Thread) field.get(target);
            // A thread that was never started and one that has finished both count as not running.
            return t != null && t.isAlive();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static int leAddress(String host) throws Exception {
        return ByteBuffer.wrap(InetAddress.getByName(host).getAddress()).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    @Test
    public void apWifiHelperKeepsUserWifiJoinsWiWoApAndGoesBack() {
        ApWifiHelper helper = ApWifiHelper.getInstance(app());
        assertEquals("Home", helper.getCurrentSSID());
        helper.saveUserWifi();
        // The cache may store the SSID in quotes, so they are stripped before comparing.
        assertEquals("Home", ApUtil.removeDoubleQuotes(WifiInfoCache.getSSID(app())));
        assertEquals(homeId, WifiInfoCache.getNetworkId(app()));

        scanResults("Home", AP, "WiWo-C3D4");
        // getScanResults returns every result, WiWo or not.
        assertEquals(3, helper.getScanResults().size());
        // Two WiWo SSIDs are visible, yet only AP gets a configured network and is enabled;
        // WiWo-C3D4 gets no id.
        assertTrue(helper.connectWiwoAp());
        int apId = networkIdOf(AP);
        assertTrue(apId != -1 && apId != homeId);
        assertEquals(-1, networkIdOf("WiWo-C3D4"));
        assertEquals(apId, (int) wifi.getLastEnabledNetwork().first);

        // On the AP: its SSID is never kept as the user's.
        joined(AP, apId);
        assertEquals(AP, helper.getCurrentSSID());
        // saveUserWifi while joined to the AP must leave Home as the saved network, so
        // connectUserWifi still enables homeId, with other networks disabled (second of the pair
        // true).
        helper.saveUserWifi();
        helper.connectUserWifi();
        assertEquals(homeId, (int) wifi.getLastEnabledNetwork().first);
        assertTrue(wifi.getLastEnabledNetwork().second);
        // The cached id gone stale: the saved name alone finds the user's network.
        WifiInfoCache.save(app(), WifiInfoCache.getSSID(app()), 99);
        // Enabling the AP first means the following check cannot pass on the earlier enableNetwork
        // of homeId.
        wm.enableNetwork(apId, true);
        helper.connectUserWifi();
        assertEquals(homeId, (int) wifi.getLastEnabledNetwork().first);

        // When startScan fails, getScanResults gives null rather than old results.
        wifi.setStartScanSucceeds(false);
        assertNull(helper.getScanResults());
    }

    @Test
    public void scanJoinsWiWoApAndReportsItOnceConnected() {
        scanResults("Home", AP);
        Scan s = scan();
        s.startScan();
        // The scan thread ends once it has asked to join, before any connection report.
        assertTrue(waitFor(() -> s.events.contains("connect " + AP) && !s.running(), 3000));
        assertEquals("scan", s.events.get(0));
        assertEquals(networkIdOf(AP), (int) wifi.getLastEnabledNetwork().first);

        joined(AP, networkIdOf(AP));
        connectivityChanged();
        assertTrue(s.events.contains("connected " + AP));
        // 6000 ms is the span after which a timeout shows up in the next test; none may come once
        // the AP is reported.
        advance(6000);
        assertEquals(0, s.count("timeout"));

        // Joined while the loop scans, with no connectivity broadcast: the loop finds it, and no timeout follows.
        joined("Home", homeId);
        scanResults("Home");
        Scan t = scan();
        t.startScan();
        assertTrue(waitFor(() -> t.count("scan") > 0, 2000));
        joined(AP, networkIdOf(AP));
        assertTrue(waitFor(() -> t.events.contains("connected " + AP), 5000));
        advance(6000);
        assertEquals(0, t.count("timeout"));
    }

    @Test
    public void scanWithoutWiWoApTimesOutUntilToldToStopOrCancelled() {
        Scan s = scan(true);
        s.startScan();
        // Trace with answers [true]: first 6000 ms gives timeout 1, which answers true, so
        // scanning goes on; the next 6000 ms gives timeout 2, which answers false, so the thread
        // ends.
        assertTrue(waitFor(() -> s.count("scan") > 0, 2000));
        advance(6000);
        assertEquals(1, s.count("timeout"));
        assertTrue(s.running());
        advance(6000);
        assertEquals(2, s.count("timeout"));
        assertTrue(waitFor(() -> !s.running(), 1000));
        // Only Home stays configured, since no WiWo AP was ever seen.
        assertEquals(1, wm.getConfiguredNetworks().size());
        assertFalse(s.events.stream().anyMatch(e -> e.startsWith("connect")));

        // Started again, then cancelled: no more scans, timeouts or connection reports.
        s.startScan();
        assertTrue(waitFor(() -> s.count("scan") > 1, 2000));
        s.cancelScan();
        assertTrue(waitFor(() -> !s.running(), 1000));
        int events = s.events.size();
        // Network id 5 belongs to no configured network; after cancelScan no report may follow
        // even for the AP name.
        joined(AP, 5);
        connectivityChanged();
        advance(12000);
        assertEquals(s.events.toString(), events, s.events.size());
    }

    @Test
    public void searchFindsModuleAndEntersCommandMode() throws Exception {
        module = new GatewayStub(MODULE_HOST, UID);
        module.start();
        DhcpInfo dhcp = new DhcpInfo();
        // Netmask -1 is all ones, so a subnet broadcast worked out as address | ~netmask is
        // MODULE_HOST itself.
        dhcp.ipAddress = leAddress(MODULE_HOST);
        dhcp.netmask = -1;
        wifi.setDhcpInfo(dhcp);
        SearchAPDevice search = new SearchAPDevice(app());
        final List<String> found = new ArrayList<String>();
        SearchAPDevice.SearchListener listener = new SearchAPDevice.SearchListener() {
            public void onSearchFailure(int errorCode) {
                found.add("failure " + errorCode);
            }

            public void onSearchSuccess(String ip, String uid) {
                found.add(ip + " " + uid);
            }
        };
        // Limited broadcast (first send), then only the subnet broadcast from the DHCP info (second send).
        for (String broadcastHost : new String[] {MODULE_HOST, "127.0.0.9"}) {
            APSocket.broadcastHost = broadcastHost;
            found.clear();
            search.search(listener);
            assertTrue(waitFor(() -> !found.isEmpty(), 3000));
            // The listener gets the module's address and only the first 12 characters of its uid.
            assertEquals(MODULE_HOST + " " + UID.substring(0, 12), found.get(0));
        }

        search.enterCmd(MODULE_HOST);
        assertTrue(waitFor(() -> module.received().contains("+ok"), 2000));
        // found still holds only the second round's entry, so enterCmd calls the listener no
        // further.
        assertEquals(Arrays.asList(MODULE_HOST + " " + UID.substring(0, 12)), found);
    }

    @Test
    public void searchWithNoAnswerFailsAfterAllSends() throws Exception {
        module = new GatewayStub(MODULE_HOST, UID);
        module.setSilent(true);
        module.start();
        APSocket.broadcastHost = MODULE_HOST;
        final List<Integer> failures = new ArrayList<Integer>();
        long start = System.currentTimeMillis();
        new SearchAPDevice(app()).search(new SearchAPDevice.SearchListener() {
            public void onSearchFailure(int errorCode) {
                failures.add(errorCode);
            }

            public void onSearchSuccess(String ip, String uid) {
                failures.add(0);
            }
        });
        // A silent module gets every send, and the single failure must come only after more than
        // 4000 ms.
        assertTrue(waitFor(() -> !failures.isEmpty(), 6000));
        long elapsed = System.currentTimeMillis() - start;
        assertTrue("after " + elapsed, elapsed > 4000);
        // Exactly one callback, with error code 3; a success would have added 0.
        assertEquals(Arrays.asList(3), failures);
    }

    @Test
    public void userWifiGoesBackOnceUserNetworkShows() {
        // Saved while still on Home, so Home is the network UserWifi goes back to.
        ApWifiHelper.getInstance(app()).saveUserWifi();
        joined(AP, 7);
        scanResults(AP);
        User u = new User();
        users.add(u);
        u.connect(app());
        // Real sleep, since the user thread runs on its own; with only the AP visible it keeps
        // waiting.
        TestSupport.sleep(1200);
        assertTrue(u.running());
        u.cancelConnect();
        assertTrue(waitFor(() -> !u.running(), 1000));
        // Cancelled before Home appeared, so no network was enabled.
        assertNull(wifi.getLastEnabledNetwork());

        u.connect(app());
        scanResults(AP, "Home");
        // Once Home appears the thread enables homeId and ends, but onWifiConnected waits for
        // connectivity on Home.
        assertTrue(waitFor(() -> wifi.getLastEnabledNetwork() != null && !u.running(), 3000));
        assertEquals(homeId, (int) wifi.getLastEnabledNetwork().first);
        assertEquals(0, u.connected);
        joined("Home", homeId);
        connectivityChanged();
        assertEquals(1, u.connected);
    }

    @Test
    public void netChangeNotifiesServiceAndApListeners() {
        // Starting on mobile data makes the later switch to Wi-Fi a change.
        TestSupport.network(ConnectivityManager.TYPE_MOBILE);
        IrHostApp.getInstance().setActivityFlag(14);
        service = TestSupport.startService();
        // Counts the service's broadcasts on ApActivity.TAG carrying flag 14, the flag the
        // activity flag was set to.
        final int[] serviceFlag14 = {0};
        app().registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                serviceFlag14[0] += intent.getIntExtra("flag", 0) == 14 ? 1 : 0;
            }
        }, new IntentFilter(ApActivity.TAG));
        Scan s = scan();
        User u = new User();
        users.add(u);
        // doCheck(s) and u.connect register the two listeners whose counts follow.
        NetChangeHelper.getInstance(app()).doCheck(s);
        u.connect(app());

        TestSupport.network(ConnectivityManager.TYPE_WIFI);
        connectivityChanged();
        // Mobile to Wi-Fi notifies the scanner, the user and the service once each.
        assertEquals(Arrays.asList(1, 1, 1), Arrays.asList(s.netChanged, u.netChanged, serviceFlag14[0]));

        joined(AP, 3);
        connectivityChanged();
        // Joining the AP is a second change, and the scanner reports the AP once notified.
        assertEquals(Arrays.asList(2, 2, 2), Arrays.asList(s.netChanged, u.netChanged, serviceFlag14[0]));
        assertTrue(s.events.contains("connected " + AP));
    }

    @Test
    public void connectivityBroadcastWithoutChangeNotifiesNoOne() {
        Scan s = scan();
        User u = new User();
        users.add(u);
        NetChangeHelper.getInstance(app()).doCheck(s);
        u.connect(app());
        connectivityChanged();
        // Wi-Fi on Home both before and after the broadcast, so neither listener hears of it.
        assertEquals(0, s.netChanged + u.netChanged);
    }
}
