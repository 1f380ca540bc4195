package page;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

/**
 * HTTP client used by LoginSession and the screens: one request at a time, whose reply
 * (status, headers, Set-Cookie values, body) stays readable until the next request or
 * {@link #disconnect()}.
 *
 * Status values: the HTTP status of the reply, 999 when the request fails with an I/O error,
 * 11 when the server certificate is not trusted (LoginSession.login).
 */
public class PageInfo {

    /** Status returned when the request could not be carried out. */
    public static final int STATUS_IO_ERROR = 999;
    /** Status returned when the SSL handshake fails (certificate not trusted). */
    public static final int STATUS_UNTRUSTED_CERTIFICATE = 11;

    private HttpURLConnection connection;
    private InputStream inputStream;
    private final Map<String, String> cookies = new HashMap<>();

    /**
     * Every caller passes (0, 0, 0); the values have no visible meaning and are not used.
     */
    public PageInfo(int arg1, int arg2, int arg3) {
    }

    /**
     * Posts the parameters form-encoded in UTF-8 with the given request headers.
     *
     * @return HTTP status, 999 on I/O failure, 11 on an untrusted certificate
     */
    public int post(String url, LinkedHashMap<String, String> params,
                    LinkedHashMap<String, String> headers) {
        return request(url, "POST", params, headers, null);
    }

    /**
     * Posts the parameters form-encoded in UTF-8, sending the given cookie (none when null).
     *
     * @return HTTP status, 999 on I/O failure, 11 on an untrusted certificate
     */
    public int postWithCookie(String url, LinkedHashMap<String, String> params, HttpCookie cookie) {
        return request(url, "POST", params, null, cookie);
    }

    /**
     * Plain GET of the URL.
     *
     * @return HTTP status, 999 on I/O failure, 11 on an untrusted certificate
     */
    public int connect(String url) {
        return request(url, "GET", null, null, null);
    }

    /**
     * @return the value of the header in the last reply, "" when absent
     */
    public String getHeader(String name) {
        if (connection == null) {
            return "";
        }
        String value = connection.getHeaderField(name);
        return value == null ? "" : value;
    }

    /**
     * @return the value of the cookie set by the last reply, "" when absent
     */
    public String getCookie(String name) {
        String value = cookies.get(name);
        return value == null ? "" : value;
    }

    /**
     * @return the body of the last reply, null when there is none
     */
    public InputStream getInputStream() {
        if (inputStream == null && connection != null) {
            try {
                inputStream = connection.getInputStream();
            } catch (IOException e) {
                inputStream = connection.getErrorStream();
            }
        }
        return inputStream;
    }

    /**
     * Ends the last request and closes its connection.
     */
    public void disconnect() {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            inputStream = null;
        }
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    private int request(String url, String method, LinkedHashMap<String, String> params,
                        LinkedHashMap<String, String> headers, HttpCookie cookie) {
        disconnect();
        cookies.clear();
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            connection = conn;
            conn.setRequestMethod(method);
            conn.setUseCaches(false);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (cookie != null) {
                conn.setRequestProperty("Cookie", cookie.getName() + "=" + cookie.getValue());
            }
            if ("POST".equals(method)) {
                StringBuilder body = new StringBuilder();
                if (params != null) {
                    for (Map.Entry<String, String> param : params.entrySet()) {
                        if (body.length() > 0) {
                            body.append('&');
                        }
                        body.append(URLEncoder.encode(param.getKey(), "UTF-8"))
                                .append('=')
                                .append(URLEncoder.encode(param.getValue(), "UTF-8"));
                    }
                }
                byte[] data = body.toString().getBytes("UTF-8");
                conn.setDoOutput(true);
                if (conn.getRequestProperty("Content-Type") == null) {
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                }
                conn.setFixedLengthStreamingMode(data.length);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(data);
                }
            }
            int status = conn.getResponseCode();
            for (Map.Entry<String, List<String>> field : conn.getHeaderFields().entrySet()) {
                if (!"Set-Cookie".equalsIgnoreCase(field.getKey())) {
                    continue;
                }
                for (String setCookie : field.getValue()) {
                    try {
                        for (HttpCookie c : HttpCookie.parse(setCookie)) {
                            cookies.put(c.getName(), c.getValue());
                        }
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
            }
            return status;
        } catch (SSLHandshakeException e) {
            e.printStackTrace();
            connection = null;
            return STATUS_UNTRUSTED_CERTIFICATE;
        } catch (IOException e) {
            e.printStackTrace();
            connection = null;
            return STATUS_IO_ERROR;
        }
    }
}
