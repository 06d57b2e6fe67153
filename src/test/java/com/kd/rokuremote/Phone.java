package com.kd.rokuremote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import androidx.startup.InitializationProvider;

import com.connectsdk.discovery.provider.SSDPDiscoveryProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Does the phone's part that Robolectric leaves to the run, for the tests and the start alike:
 * Wi-Fi on 127.0.0.1 with its sticky broadcast, the startup provider's work, the SSDP address of
 * the device stand-in, each started activity built and resumed (and the one below resumed when the
 * top one finishes), and the main looper run with time moving on, as on the wall clock, while the
 * app waits.
 */
public class Phone {
    public final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** Intents for screens outside the app: chooser, store, web, mail, picker, system settings. */
    public final List<Intent> external = new ArrayList<>();
    /** Each screen of the app that opened, in order. */
    public final List<String> opened = new ArrayList<>();
    private long lastStep = System.nanoTime();
    private final WifiInfo wifiInfo = ShadowWifiInfo.newInstance();

    public Phone() throws Exception {
        System.setProperty(SSDPDiscoveryProvider.ADDRESS_PROPERTY, "127.0.0.1:1900");
        wifi(NetworkInfo.State.CONNECTED);
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifiInfo);
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
    }

    /** Wi-Fi connected or not: the active network, and the sticky broadcast that receivers get. */
    public void wifi(NetworkInfo.State state) {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()), ConnectivityManager.TYPE_WIFI, 0, true, state);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(state == NetworkInfo.State.CONNECTED ? wifi : null);
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
    }

    /** Starts the app from its launcher intent. */
    public void launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        app.startActivity(launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        settle(0);
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Runs the phone for this long, then until nothing is left to do now. */
    public void settle(long millis) {
        long end = System.nanoTime() + millis * 1_000_000;
        do {
            step();
        } while (System.nanoTime() < end);
        step();
    }

    /** The home button: the app's screen stops, and after a while the app counts as in the background. */
    public void background() {
        stack.get(stack.size() - 1).pause().stop();
        settle(800);
    }

    public void foreground() {
        stack.get(stack.size() - 1).restart().resume();
        settle(0);
    }

    /** Runs the phone until the condition holds, for ten seconds at most. */
    public void until(BooleanSupplier condition) {
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) throw new AssertionError("the phone never got there; on screen: " + top());
            step();
        }
    }

    private void step() {
        // The looper's clock follows the real one, as System.currentTimeMillis does.
        long now = System.nanoTime();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(Math.max(now - lastStep, 1_000_000)));
        lastStep = now;
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() == null || !next.getComponent().getPackageName().equals(app.getPackageName())) {
                external.add(next);
                continue;
            }
            Class<? extends Activity> type;
            try {
                type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                external.add(next);
                continue;
            }
            if (!stack.isEmpty()) stack.get(stack.size() - 1).pause().stop();
            opened.add(type.getSimpleName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, next);
            // Every context's WifiManager reports the one connection, as on a phone.
            shadowOf(controller.get().getSystemService(WifiManager.class)).setConnectionInfo(wifiInfo);
            stack.add(controller.setup());
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            if (controller.get().isFinishing()) {
                boolean wasTop = i == stack.size() - 1;
                if (wasTop) controller.pause();
                controller.stop().destroy();
                stack.remove(i);
                if (wasTop && !stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
            }
        }
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
