package jp.ne.lanretix.ks.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.nio.file.Path;

import standin.StandInServer;

/** Starts the stand-in server where the app's domain resource points, and readies the device. */
public final class StandIn {

    private StandIn() {
    }

    /** A fresh stand-in (records as seeded) on the port of R.string.domain. */
    public static StandInServer start(Context context) throws Exception {
        String domain = context.getString(R.string.domain);
        int port = Integer.parseInt(domain.substring(domain.indexOf(':') + 1));
        validateNetwork(context);
        return new StandInServer(port, Path.of("")).start();
    }

    /** The device's network is the host's part: mark it unrestricted and validated. */
    public static void validateNetwork(Context context) {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        for (Network network : cm.getAllNetworks()) {
            shadowOf(cm).setNetworkCapabilities(network, caps);
        }
    }

    /** Waits for background work (AsyncTasks) and runs what it posted to the main looper. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            org.robolectric.Robolectric.flushBackgroundThreadScheduler();
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }
}
