/*
 * Robolectric test of the web mail screen: on setup it posts the saved mail ID and password, which
 * the shadow WebView keeps instead of loading. The helper replays that post against the local test
 * server, keeping its cookie, and reads the form values from the returned page. The test then
 * feeds the page's download request to the screen's WebViewClient and calls the JavaScript bridge
 * from its own thread. It checks the saved file and the content URI intent that opens it.
 */
package jp.ne.lanretix.ks.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


@RunWith(RobolectricTestRunner.class)
@Config(shadows = GwNMailTest.PostingWebView.class)
public class GwNMailTest extends StandInTest {

    /** The WebView can't load pages here: it keeps the form post it is given. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Static so the test can read what the activity posted during setup; set by postUrl, not
         * reset between tests.
         */
        static String postedUrl;
        static byte[] postedData;

        @Implementation
        protected void postUrl(String url, byte[] data) {
            postedUrl = url;
            postedData = data;
        }
    }

    @Before
    public void setUp() throws Exception {
        // The device's free storage is the host's part: give it some.
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getDataDirectory(), 100000, 100000, 100000);
        // Login keeps the ID and password for the web mail.
        session.saveMailId(context, "yamada");
        // Both values must be saved before the activity is built, since setup posts them at once.
        session.savePassword(context, "yamada123");
    }

    /** What the WebView does with the post: send it, keep the cookie, return the page. */
    private static String send(String url, byte[] data) throws Exception {
        // Plain HttpURLConnection stands in for the WebView's own network load.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(data);
        }
        // getHeaderField returns only the last Set-Cookie value when the server sends several.
        String cookie = c.getHeaderField("Set-Cookie");
        if (cookie != null) {
            // Stored under the posted URL, so CookieManager holds the session for later requests
            // to that address.
            CookieManager.getInstance().setCookie(url, cookie);
        }
        // getInputStream throws on an error status, so a failed sign-in fails the test here rather
        // than at the regex.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void signsInWithSavedIdAndDownloadsAttachment() throws Exception {
        GwNMail mail = Robolectric.buildActivity(GwNMail.class,
                StandIn.intent(context, GwNMail.class, session)).setup().get();
        assertEquals("http://localhost:18089/ks/gw_n_mail", PostingWebView.postedUrl);
        String post = new String(PostingWebView.postedData, StandardCharsets.UTF_8);
        // Only the fixed leading fields are checked; the terminal_id value varies and is left
        // open.
        assertTrue(post, post.startsWith("name=yamada&pass=yamada123&type=android&terminal_id="));

        String page = send(PostingWebView.postedUrl, PostingWebView.postedData);
        // Captures the form action, usrkey and keyid_seq in that order; "." does not match
        // newlines by default, so all three must sit on one line of the page.
        Matcher form = Pattern.compile("action=\"([^\"]+)\".*name=\"usrkey\" value=\"([^\"]+)\".*name=\"keyid_seq\" value=\"([^\"]+)\"")
                .matcher(page);
        assertTrue(page, form.find());
        // The action is a path on the test server, so the host and port are prefixed.
        String downloadUrl = "http://localhost:18089" + form.group(1);

        // The page's download request: the client injects its script, which calls the bridge
        // from the WebView's JavaBridge thread. A later request of the page (its style sheet) leaves
        // the download address as it is.
        WebView webView = mail.findViewById(R.id.gw_n_mail_webview);
        // The second URL checks that a non-download request does not overwrite the download
        // address kept from the first.
        for (String url : new String[] {downloadUrl, "http://localhost:18089/ks/webmail/style.css"}) {
            shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, new WebResourceRequest() {
                public Uri getUrl() { return Uri.parse(url); }
                public boolean isForMainFrame() { return true; }
                public boolean isRedirect() { return false; }
                public boolean hasGesture() { return true; }
                public String getMethod() { return "POST"; }
                public Map<String, String> getRequestHeaders() { return Map.of(); }
            });
        }
        // Fetched by its registered name and called by reflection, since the bridge's class is not
        // referenced here.
        Object bridge = shadowOf(webView).getJavascriptInterface("GetHtmlData");
        String usrkey = form.group(2);
        String keyid = form.group(3);
        // Runs on a separate thread and is joined, mimicking the call arriving from the WebView's
        // JavaBridge thread rather than the main thread.
        Thread javaBridge = new Thread(() -> {
            try {
                bridge.getClass().getMethod("doDownloadNMailFile", String.class, String.class).invoke(bridge, usrkey, keyid);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        javaBridge.start();
        javaBridge.join();
        StandIn.settle();

        // The file is saved under the session's attachment temp path with the name from the
        // download.
        Path saved = Path.of(session.getAttachTmpPath(), "請求書.txt");
        assertEquals("請求書の写し", Files.readString(saved));
        // The viewing intent is recorded on the application, not on the mail activity.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("content", open.getData().getScheme());
        // The URI's authority is the package name plus ".provider".
        assertEquals(context.getPackageName() + ".provider", open.getData().getAuthority());
    }
}
