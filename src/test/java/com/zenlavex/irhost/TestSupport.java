package com.zenlavex.irhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.zenlavex.irhost.ap.ApWifiHelper;
import com.zenlavex.irhost.core.NetChangeHelper;
import com.zenlavex.irhost.data.Global;
import com.zenlavex.irhost.db.DBHelper;
import com.zenlavex.irhost.application.IrHostApp;
import com.zenlavex.irhost.mina.MinaService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: fresh singletons, the network state, the service as the app starts it, and waiting on
 * the main looper while the stand-ins answer for real.
 */
public final class TestSupport {

    public static final String GATEWAY_HOST = "127.0.0.2";
    /**
     * GatewayStub is built with this uid; ApSetupTest expects search answers to carry only its
     * first 12 characters.
     */
    public static final String UID = "ACCF23A1B2C3ACCF23A1B2C3";

    private TestSupport() {
    }

    /**
     * Every test gets a new application context, so singletons holding an earlier one are dropped; the server
     * host setting points at the gateway stand-in on this machine.
     */
    public static void reset() {
        // Field names must match the declared static fields exactly, or setStatic throws an
        // AssertionError and the test fails before it starts.
        setStatic(DBHelper.class, "helper", null);
        setStatic(NetChangeHelper.class, "sCheckNetChangeHelper", null);
        setStatic(ApWifiHelper.class, "sApWifiHelper", null);
        setStatic(IrHostApp.class, "instance", null);
        // The static maps are cleared in place rather than replaced, so entries a previous test
        // left behind are gone while every holder of the map keeps the same instance.
        MinaService.ipsMap.clear();
        MinaService.rIpsMap.clear();
        MinaService.timeMap.clear();
        Global.statusMap.clear();
        MinaService.tcpHost = GATEWAY_HOST;
        // A connected Wi-Fi network is the baseline; tests that need mobile data or no network
        // call network again afterwards.
        network(ConnectivityManager.TYPE_WIFI);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * type -1: no network.
     */
    public static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Any negative type leaves no active network at all, for example network(-1); otherwise
        // the network reports CONNECTED with the given type.
        NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /**
     * Creates MinaService from the intent IrHostApp.onCreate started, as Android would.
     */
    public static ServiceController<MinaService> startService() {
        // getNextStartedService pops the queued start intent, so a second call returns the next
        // queued one or null; the class check fails the test if some other service was started
        // first.
        Intent started = shadowOf(app()).getNextStartedService();
        if (started == null || !MinaService.class.getName().equals(started.getComponent().getClassName())) {
            throw new AssertionError("IrHostApp did not start MinaService: " + started);
        }
        ServiceController<MinaService> controller = Robolectric.buildService(MinaService.class, started);
        // Flags 0 and start id 1 match a service's first start, as Android would deliver it.
        controller.create().startCommand(0, 1);
        return controller;
    }

    public static void insertGateway(String uid, String model, long time, int timeZone, int dst, int newFlag) {
        ContentValues values = new ContentValues();
        values.put("uid", uid);
        values.put("model", model);
        values.put("name", "gw");
        values.put("time", time);
        values.put("timeZone", timeZone);
        values.put("DST", dst);
        values.put("newFlag", newFlag);
        values.put("status", 0);
        // insertOrThrow makes a rejected row fail the test where it is inserted instead of
        // surfacing later as a missing gateway.
        DBHelper.GetInstance(app()).getWriteDb().insertOrThrow("gateway", null, values);
    }

    /**
     * Runs the main looper until the condition holds, for at most about ms of real time.
     */
    public static boolean waitFor(BooleanSupplier condition, long ms) {
        // One round idles the looper, checks, then sleeps 10 ms, so ms = 3000 gives up to 300
        // rounds; each idle also takes time, so the real wait can run longer, and ms below 10
        // skips the loop entirely.
        for (long i = 0; i < ms / 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            sleep(10);
        }
        // One last idle and check after the final sleep, so work that finished during it still
        // counts.
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    /**
     * Moves the main looper's clock on, so that resends and timeouts fire.
     */
    public static void advance(long ms) {
        // idleFor runs the tasks that fall due within the span on the paused looper without
        // sleeping; it does not wait for other threads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupt becomes a test failure instead of being swallowed.
            throw new AssertionError(e);
        }
    }

    public static Object getStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static Object getField(Object target, String name) {
        try {
            // getDeclaredField on the runtime class sees only fields declared in that exact class,
            // not inherited ones.
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
