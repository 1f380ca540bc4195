/*
 * Tests PageInfo against an in-process JDK HttpServer bound to a free loopback port. The /echo
 * handler stores the method, body, Cookie and Content-Type of the last request in fields and
 * answers 200 with a Set-Cookie, an X-Result header and a short XML body. The tests check what
 * PageInfo sent and what its header, cookie and stream getters read back, and the codes it returns
 * for an unknown path (404) and a stopped server (999).
 */
package page;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;

public class PageInfoTest {

    private HttpServer server;
    private String base;
    private String seenBody;
    private String seenCookie;
    private String seenType;
    private String seenMethod;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; base is built from the port actually bound at
        // 429.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler runs on the server's thread; the test reads the seen fields only after post
        // has returned the reply, which comes after they are set.
        server.createContext("/echo", ex -> {
            seenMethod = ex.getRequestMethod();
            seenBody = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            seenCookie = ex.getRequestHeaders().getFirst("Cookie");
            seenType = ex.getRequestHeaders().getFirst("Content-Type");
            ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=s1; path=/");
            ex.getResponseHeaders().add("X-Result", "2001");
            byte[] body = "<result/>".getBytes(StandardCharsets.UTF_8);
            // Giving the exact length sends the body with a Content-Length; closing the stream
            // ends the exchange.
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void postSendsFormAndHeadersAndReadsReply() throws Exception {
        PageInfo info = new PageInfo(0, 0, 0);
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("name", "山田 太郎");
        params.put("a&b", "1=2");
        LinkedHashMap<String, String> headers = new LinkedHashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        headers.put("Cookie", "PHPSESSID=old;");
        assertEquals(200, info.post(base + "/echo", params, headers));
        assertEquals("POST", seenMethod);
        // Form encoding is UTF-8 percent-encoding with a space as "+", and "&" and "=" inside
        // names and values escaped; the LinkedHashMap keeps name before a&b.
        assertEquals("name=%E5%B1%B1%E7%94%B0+%E5%A4%AA%E9%83%8E&a%26b=1%3D2", seenBody);
        // The Cookie header passed in headers is sent as given, including the trailing semicolon.
        assertEquals("PHPSESSID=old;", seenCookie);
        assertEquals("application/x-www-form-urlencoded", seenType);
        assertEquals("2001", info.getHeader("X-Result"));
        // getCookie takes the value from the reply's Set-Cookie without its path attribute.
        assertEquals("s1", info.getCookie("PHPSESSID"));
        assertEquals("<result/>", new String(info.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        info.disconnect();
    }

    @Test
    public void absentHeaderAndCookieAreEmpty() {
        PageInfo info = new PageInfo(0, 0, 0);
        // No context matches /none, so the server answers 404; a header or cookie the reply lacks
        // reads as an empty string, not null.
        assertEquals(404, info.connect(base + "/none"));
        assertEquals("", info.getHeader("X-Result"));
        assertEquals("", info.getCookie("PHPSESSID"));
    }

    @Test
    public void postWithCookieSendsIt() {
        PageInfo info = new PageInfo(0, 0, 0);
        // The HttpCookie is sent in name=value form as the request's Cookie header.
        assertEquals(200, info.postWithCookie(base + "/echo", new LinkedHashMap<>(), new HttpCookie("PHPSESSID", "abc")));
        assertEquals("PHPSESSID=abc", seenCookie);
    }

    @Test
    public void unreachableServerGives999() {
        // Stopping the server first makes the connection fail; connect reports this as 999 instead
        // of throwing.
        server.stop(0);
        assertEquals(999, new PageInfo(0, 0, 0).connect(base + "/echo"));
    }
}
