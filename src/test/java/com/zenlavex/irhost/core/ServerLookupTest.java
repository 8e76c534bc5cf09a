/*
 * Tests, under Robolectric, the app's HTTP look-ups against an HttpServerStub on port 80: the
 * server host and host list ObtainServerHost saves and the sends that use them, the place id
 * ObtainPlaceId derives from the phone's last known GPS location and geocoded city, the position
 * report, and what happens when the server is down. A Geocoder shadow returns a static address
 * list filled by locate, and the LocationManager shadow of a created activity supplies the
 * location. Stubs made by gateway() are collected so tearDown stops them along with the service,
 * server and activity. Results arrive through callbacks into arrays that the tests poll with
 * waitFor.
 */
package com.zenlavex.irhost.core;

import static com.zenlavex.irhost.TestSupport.UID;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;

import com.zenlavex.irhost.TestSupport;
import com.zenlavex.irhost.data.ServerHostCache;
import com.zenlavex.irhost.data.ServerHostListCache;
import com.zenlavex.irhost.mina.MinaService;
import com.zenlavex.irhost.stubs.GatewayStub;
import com.zenlavex.irhost.stubs.HttpServerStub;
import com.zenlavex.irhost.util.CmdUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Server look-ups through the app's own HTTP calls to the server stand-in (the app's host names reach 127.0.0.1
 * through stubs/hosts): server host and host list, place id of the phone's city, position report.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerLookupTest.CityGeocoder.class)
public class ServerLookupTest {

    /** The geocoder answer: Robolectric's own ShadowGeocoder keeps it per instance, and the code makes its own. */
    @Implements(Geocoder.class)
    public static class CityGeocoder {
        /**
         * Static, so every Geocoder the code creates sees the same answer; setUp replaces it
         * before each test.
         */
        static List<Address> addresses = new ArrayList<Address>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Returns a copy, so a later change to the list leaves an answer already handed out
            // unchanged.
            return new ArrayList<Address>(addresses);
        }
    }

    /**
     * The host the server reports as current; it is neither GATEWAY_HOST nor the tcpHost fallback.
     */
    private static final String HOST = "127.0.0.3";

    private HttpServerStub server;
    private final List<GatewayStub> gateways = new ArrayList<GatewayStub>();
    private ServiceController<MinaService> service;
    private ActivityController<Activity> activity;
    private LocationManager locationManager;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // Clears addresses left over from an earlier test in the static field.
        CityGeocoder.addresses = new ArrayList<Address>();
        // The current host comes first and once more at the end of the list: the saved list keeps it once.
        server = new HttpServerStub(80, Arrays.asList(HOST, TestSupport.GATEWAY_HOST, HOST));
        server.start();
        // Only created, not resumed: enough for a context and the location service.
        activity = Robolectric.buildActivity(Activity.class).create();
        locationManager = (LocationManager) activity.get().getSystemService(Context.LOCATION_SERVICE);
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        for (GatewayStub gateway : gateways) {
            gateway.stop();
        }
        server.stop();
        activity.destroy();
    }

    @Test
    public void serverHostAndListAreSavedAndUsedForSends() throws Exception {
        Context context = TestSupport.app();
        final String[] host = {null};
        obtainServerHost(host);
        // The callback and the saved list arrive separately, so the wait covers both.
        assertTrue(TestSupport.waitFor(() -> host[0] != null && ServerHostListCache.getServerHostCount(context) > 0,
                5000));
        assertEquals(HOST, host[0]);
        assertEquals(HOST, ServerHostCache.getServerHost(context));
        // Two entries, not three: the repeat of HOST at the end of the served list is dropped.
        assertEquals(2, ServerHostListCache.getServerHostCount(context));
        assertEquals(HOST, ServerHostListCache.getServerHost(context, 0));
        assertEquals(TestSupport.GATEWAY_HOST, ServerHostListCache.getServerHost(context, 1));

        // HOST is not the tcpHost fallback, so only the saved hosts lead there.
        GatewayStub current = gateway(HOST);
        GatewayStub second = gateway(TestSupport.GATEWAY_HOST);
        service = TestSupport.startService();
        // A send without a uid goes to the saved server host, so the cs reaches current.
        assertEquals(0, MinaService.mSend(context, CmdUtil.getClockSynchronizationCmd(UID, 0, 0)));
        BaseReq hb = new BaseReq();
        hb.setCmd("hb");
        hb.setUid(UID);
        hb.setLen(hb.getDefaultLen());
        // The trailing 1 picks entry 1 of the saved list, so the heartbeat reaches second.
        assertEquals(0, MinaService.mSend(context, hb.getReq(), UID, 1));
        assertTrue(TestSupport.waitFor(() -> current.received().contains("cs") && second.received().contains("hb"),
                3000));
    }

    @Test
    public void placeIdOfThePhonesCity() {
        locate("DE", "Berlin");
        // Place id 202 with result 0, the server's answer for Berlin in DE.
        assertArrayEquals(new int[] {202, 0}, placeId(5000));
    }

    @Test
    public void reportPositionSendsTheCityToTheServer() {
        locate("US", "New York"); // two words, as in ObtainPlaceId
        ReportPosition report = new ReportPosition(activity.get());
        report.report();
        // report() posts the look-up with a 1 ms delay to its own looper, which runs on the shared paused clock.
        assertTrue(TestSupport.waitFor(() -> {
            TestSupport.advance(1);
            return server.requestCount("/getPlaceId") == 1;
        }, 5000));
        Thread looper = ((Handler) TestSupport.getField(report, "mHandler")).getLooper().getThread();
        // The looper thread ending shows the report quit it after finding the city.
        assertTrue(TestSupport.waitFor(() -> !looper.isAlive(), 3000)); // its looper quits once the city is found
    }

    @Test
    public void placeIdFailures() {
        locate("US", "Los Angeles"); // a space in the city must not break the request
        // Result 3 means the server was reached but has no id for the city.
        assertArrayEquals("city the server does not know", new int[] {-1, 3}, placeId(5000));

        CityGeocoder.addresses.clear();
        // With no address the look-up stops before any request, so a short wait is enough; the
        // result is 2.
        assertArrayEquals("no address for the location", new int[] {-1, 2}, placeId(1000));

        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        // With no last known location the result is 1.
        assertArrayEquals("no location", new int[] {-1, 1}, placeId(1000));
        // Only the first of the three cases reached the server.
        assertEquals(1, server.requestCount("/getPlaceId"));
    }

    @Test
    public void serverDown() {
        Context context = TestSupport.app();
        // A saved host is present before the server goes away.
        ServerHostCache.saveServerHost(context, HOST);
        server.stop();
        final String[] host = {null};
        obtainServerHost(host);
        locate("US", "Boston");
        final int[] result = startPlaceId();
        // Both requests must fail over the network before reporting, hence the long wait.
        assertTrue(TestSupport.waitFor(() -> host[0] != null && result[1] != -100, 20000));
        // ObtainServerHost falls back to the saved host when the server cannot be reached.
        assertEquals(HOST, host[0]);
        // A server that cannot be reached gives result 1 with place id -1, the same code as no
        // location.
        assertArrayEquals(new int[] {-1, 1}, result);
        // No host list is saved from a failed request.
        assertEquals(0, ServerHostListCache.getServerHostCount(context));
    }

    private void obtainServerHost(final String[] host) {
        new ObtainServerHost() {
            @Override
            public void onServerHost(String ip) {
                host[0] = ip;
            }
        }.obtain(TestSupport.app());
    }

    private GatewayStub gateway(String address) throws Exception {
        GatewayStub gateway = new GatewayStub(address, UID);
        gateway.start();
        // Registered so tearDown stops it even if the test fails.
        gateways.add(gateway);
        return gateway;
    }

    private void locate(String countryCode, String city) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(52.5);
        location.setLongitude(13.4);
        // The provider has to be enabled as well as given a location; the coordinates themselves
        // are ignored by the geocoder shadow.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        Address address = new Address(Locale.US);
        address.setCountryCode(countryCode);
        address.setLocality(city);
        CityGeocoder.addresses.add(address);
    }

    private int[] placeId(long ms) {
        final int[] result = startPlaceId();
        assertTrue(TestSupport.waitFor(() -> result[1] != -100, ms));
        return result;
    }

    /** ObtainPlaceId started as an activity starts it: {placeId, result}, result -100 until onPlaceId. */
    private int[] startPlaceId() {
        // placeId starts at 0 and the result at -100 until onPlaceId runs.
        final int[] result = {0, -100};
        new ObtainPlaceId(activity.get()) {
            @Override
            public void onPlaceId(int placeId, int code) {
                result[0] = placeId;
                result[1] = code;
            }
        }.start();
        return result;
    }
}
