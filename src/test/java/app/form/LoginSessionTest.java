/*
 * Checks LoginSession against the local server that StandIn.start brings up before each test and
 * StandIn.stop ends after it. The tests cover result codes mapped to statuses, the logged-out
 * flag, URL building, and a request made with a rejected session.
 */
package app.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;

import jp.ne.lanretix.ks.android.StandIn;
import page.PageInfo;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LoginSessionTest {

    private Context context;
    private LoginSession session;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        session = new LoginSession(context, context.getPackageManager());
        server = StandIn.start(context);
    }

    @After
    public void tearDown() throws Exception {
        StandIn.stop(server);
    }

    @Test
    public void resultHeaderMapsToStatus() {
        String[] codes = {"0001", "2001", "2002", "5001", "7001", "9001", "9999", "0000", ""};
        // Paired with codes by index; "0000" and the empty code both give 0.
        int[] expected = {9, 2, 10, 4, 6, 7, 8, 0, 0};
        for (int i = 0; i < codes.length; i++) {
            assertEquals(codes[i], expected[i], session.mapResultCode(context, codes[i]));
        }
    }

    @Test
    public void endedSessionCodeForgetsStoredSession() {
        session.saveSessionId(context, "abc");
        // Code 5001 maps to 4 and also marks the saved session as ended, which isLoggedOut reports
        // as 1.
        session.mapResultCode(context, "5001");
        assertEquals(1, session.isLoggedOut(context));
    }

    @Test
    public void urlsArePrefixedOnlyWhenRelative() {
        assertEquals("http://localhost:18089/ks/gw_menu", session.buildUrl("/ks/gw_menu"));
        assertEquals("https://other.example/x", session.buildUrl("https://other.example/x"));
        // In the SSO domain mode with a stored subdomain, the subdomain is put in front of the
        // host, as "acme.localhost" shows.
        session.saveUserInfoValue(context, "userinfo", "SSOSUBDOMAIN", "acme");
        session.setDomainMode(context, "sso");
        assertEquals("http://acme.localhost:18089/p", session.buildUrl("/p"));
    }

    @Test
    public void requestWithEndedSessionReturnsNoStream() {
        // With a session ID the server does not know, fetchStreamWithRetry gives no stream and
        // leaves the logged-out flag set.
        session.saveSessionId(context, "stale");
        PageInfo info = new PageInfo(0, 0, 0);
        assertNull(session.fetchStreamWithRetry(context, info,
                session.buildUrl(context.getString(jp.ne.lanretix.ks.android.R.string.url_gw_menu)),
                new LinkedHashMap<>(), 3));
        assertEquals(1, session.isLoggedOut(context));
    }
}
