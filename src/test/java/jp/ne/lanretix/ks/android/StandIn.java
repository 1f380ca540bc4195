package jp.ne.lanretix.ks.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import app.form.LoginSession;
import page.PageInfo;

import standin.StandInServer;

/** Starts the stand-in server where the app's domain resource points, and readies the device. */
public final class StandIn {

    private StandIn() {
    }

    private static FileLock lock;
    private static final AtomicInteger PENDING = new AtomicInteger();
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    /** Runs AsyncTasks one after another, as AsyncTask.execute does, and counts those not done. */
    private static final Executor TASKS = task -> {
        PENDING.incrementAndGet();
        WORKER.execute(() -> {
            try {
                task.run();
            } finally {
                PENDING.decrementAndGet();
            }
        });
    };

    /**
     * A fresh stand-in (records as seeded) on the port of R.string.domain. A file lock keeps
     * test runs of other builds on this machine off the port until {@link #stop} frees it.
     */
    public static StandInServer start(Context context) throws Exception {
        String domain = context.getString(R.string.domain);
        int port = Integer.parseInt(domain.substring(domain.indexOf(':') + 1));
        validateNetwork(context);
        ShadowPausedAsyncTask.overrideExecutor(TASKS);
        // FileProvider keeps its roots in a static cache; each test has a new data directory.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        if (lock == null) {
            lock = FileChannel.open(Path.of(System.getProperty("java.io.tmpdir"), "standin-" + port + ".lock"),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE).lock();
        }
        return new StandInServer(port, Path.of("")).start();
    }

    /** Stops the stand-in and lets other runs have the port. */
    public static void stop(StandInServer server) throws Exception {
        server.stop();
        lock.release();
        lock.channel().close();
        lock = null;
    }

    /** A session signed in as the seeded user, as Login hands it on in the "LibCommon" extra. */
    public static LoginSession signIn(Context context, String loginId, String password) {
        LoginSession session = new LoginSession(context, context.getPackageManager());
        if (session.login(context, new PageInfo(0, 0, 0), loginId, password) != 0) {
            throw new IllegalStateException(session.getErrorMessage());
        }
        return session;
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
        int quiet = 0;
        for (int i = 0; i < 400 && quiet < 3; i++) {
            ShadowLooper.idleMainLooper();
            boolean busy = PENDING.get() > 0 || !shadowOf(Looper.getMainLooper()).isIdle();
            quiet = busy ? 0 : quiet + 1;
            Thread.sleep(20);
        }
    }
}
