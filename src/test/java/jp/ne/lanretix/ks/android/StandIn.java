package jp.ne.lanretix.ks.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.Parcel;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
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
import java.util.function.Consumer;

import app.form.LoginSession;
import page.PageInfo;

import standin.StandInServer;

/** Starts the stand-in server where the app's domain resource points, and readies the device. */
public final class StandIn {

    private StandIn() {
    }

    private static FileLock lock;
    private static AtomicInteger pending = new AtomicInteger();
    private static ExecutorService worker;

    /**
     * Runs AsyncTasks one after another, as AsyncTask.execute does, and counts those not done.
     * Each test gets its own worker, so a task an earlier test left behind can't hold it up.
     */
    private static Executor newTaskExecutor() {
        if (worker != null) {
            worker.shutdownNow();
        }
        ExecutorService own = Executors.newSingleThreadExecutor();
        AtomicInteger count = new AtomicInteger();
        worker = own;
        pending = count;
        return task -> {
            count.incrementAndGet();
            own.execute(() -> {
                try {
                    task.run();
                } finally {
                    count.decrementAndGet();
                }
            });
        };
    }

    /**
     * A fresh stand-in (records as seeded) on the port of R.string.domain. A file lock keeps
     * test runs of other builds on this machine off the port until {@link #stop} frees it.
     */
    public static StandInServer start(Context context) throws Exception {
        String domain = context.getString(R.string.domain);
        int port = Integer.parseInt(domain.substring(domain.indexOf(':') + 1));
        validateNetwork(context);
        ShadowPausedAsyncTask.overrideExecutor(newTaskExecutor());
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
        // Requests still running end before the server does (at most a few seconds).
        for (int i = 0; i < 250 && pending.get() > 0; i++) {
            Thread.sleep(20);
        }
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
        for (int i = 0; i < 3000 && quiet < 3; i++) {
            ShadowLooper.idleMainLooper();
            boolean busy = pending.get() > 0 || !shadowOf(Looper.getMainLooper()).isIdle();
            quiet = busy ? 0 : quiet + 1;
            Thread.sleep(20);
        }
    }

    /** The intent a screen is opened with: the screen class and the session in the "LibCommon" extra. */
    public static Intent intent(Context context, Class<?> screen, LoginSession session) {
        return new Intent(context, screen).putExtra("LibCommon", session);
    }

    /** Builds the screen with the intent (created, started, resumed, visible) and settles. */
    public static <T extends Activity> T open(Class<T> screen, Intent intent) throws InterruptedException {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        settle();
        return activity;
    }

    /** The next intent the activity started; there must be one. */
    public static Intent nextStarted(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(next);
        return next;
    }

    /** The next intent the activity started, which must open the screen. */
    public static Intent nextStarted(Activity from, Class<?> screen) {
        Intent next = nextStarted(from);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Opens the screen the activity started next, with the intent it built (see {@link #nextStarted}). */
    public static <T extends Activity> T openNext(Activity from, Class<T> screen) throws InterruptedException {
        return open(screen, nextStarted(from, screen));
    }

    /** The next started intent that names a screen, skipping those without a component (null if none is left). */
    public static Intent nextScreenIntent(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        while (next != null && next.getComponent() == null) {
            next = shadowOf(from).getNextStartedActivity();
        }
        return next;
    }

    /** The intent as the receiving screen gets it on a device: extras copied through a Parcel (null stays null). */
    public static Intent parceled(Intent intent) {
        if (intent == null) {
            return null;
        }
        Parcel p = Parcel.obtain();
        intent.writeToParcel(p, 0);
        p.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(p);
        p.recycle();
        return copy;
    }

    /** Hands each intent, as it is started, parceled (see {@link #parceled}) to the consumer. */
    public static void onEachStart(Consumer<Intent> consumer) {
        InstrumentationRegistry.getInstrumentation().addMonitor(new Instrumentation.ActivityMonitor() {
            @Override
            public Instrumentation.ActivityResult onStartActivity(Intent intent) {
                consumer.accept(parceled(intent));
                return null;
            }
        });
    }

    /** Clicks the button (footer, header...) in the view the list's adapter makes at the position. */
    public static void clickInRow(ListView list, int position, int buttonId) {
        list.getAdapter().getView(position, null, list).findViewById(buttonId).performClick();
    }

    /** Clicks the footer button ({@code R.id.btn_footer}) of the list's last row. */
    public static void clickFooter(ListView list) {
        clickInRow(list, list.getAdapter().getCount() - 1, R.id.btn_footer);
    }

    /** Presses the button (e.g. {@link DialogInterface#BUTTON_POSITIVE}) of the latest alert dialog and settles. */
    public static void pressDialogButton(int which) throws InterruptedException {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        settle();
    }

    /** Taps the list row at the adapter position, with the view the adapter makes for it. */
    public static void clickRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
    }
}
