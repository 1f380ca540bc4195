package jp.ne.lanretix.ks.android;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import app.form.LoginSession;
import standin.StandInServer;

/** Base of the screen tests: a fresh stand-in for each test, and a session signed in as the seeded user yamada. */
public abstract class StandInTest {

    protected Application context;
    protected StandInServer server;
    protected LoginSession session;

    @Before
    public void startStandIn() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = StandIn.start(context);
        session = StandIn.signIn(context, "yamada", "yamada123");
    }

    @After
    public void stopStandIn() throws Exception {
        StandIn.stop(server);
    }
}
