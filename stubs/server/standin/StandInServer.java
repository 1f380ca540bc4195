/*
 * Stand-in for the app's server, which can't be had here. A small working replacement on
 * com.sun.net.httpserver, listening on 127.0.0.1: it keeps records seeded from stubs/data/seed.json,
 * checks the login and the PHPSESSID session cookie, and answers each url_* path of
 * src/main/res/values/strings.xml in the XML format the app's parsers read. Started by the tests and
 * by the start command; each screen's paths are registered in route().
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class StandInServer {

    /** The reply header LoginSession maps to its status codes (mapResultCode). */
    public static final String RESULT_HEADER = "X-GRIDY-RESULT";
    public static final String OK = "0000";
    public static final String ERROR = "0001";
    public static final String SESSION_ENDED = "5001";
    public static final String LOGOUT = "9001";
    /** Paths answered without a session: they sign in themselves or need none. */
    static final List<String> OPEN = List.of("url_login", "url_info", "url_gw_n_mail");
    static final String MAIL_DOWNLOAD = "/webmail/pool/File/download/";

    /** One request: its posted and query parameters and the signed-in user (null when none). */
    public static class Request {
        public final Map<String, String> params = new LinkedHashMap<>();
        public Map<String, String> user;
        public String sessionId = "";

        public String param(String name) {
            String v = params.get(name);
            return v == null ? "" : v;
        }
    }

    /** One reply: the result code for the result header, a content type and a body. */
    public static class Reply {
        String code = OK;
        String contentType = "text/xml; charset=UTF-8";
        byte[] body = new byte[0];
        public String cookie;

        public static Reply xml(String xml) {
            Reply r = new Reply();
            r.body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8);
            return r;
        }

        public static Reply error(String code, String message) {
            Reply r = xml("<result><message>" + enc(message) + "</message></result>");
            r.code = code;
            return r;
        }

        public static Reply bytes(String contentType, byte[] body) {
            Reply r = new Reply();
            r.contentType = contentType;
            r.body = body;
            return r;
        }
    }

    public interface Route {
        Reply handle(Request request) throws IOException;
    }

    private final HttpServer http;
    private final Map<String, String> paths = new LinkedHashMap<>();
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** The records: table name → rows of field → value. */
    public final Map<String, List<Map<String, String>>> tables;

    public StandInServer(int port, Path base) throws IOException {
        paths.putAll(readUrlPaths(base.resolve("src/main/res/values/strings.xml")));
        tables = new ConcurrentHashMap<>();
        try (java.util.stream.Stream<Path> files = Files.list(base.resolve("stubs/data"))) {
            for (Path file : (Iterable<Path>) files.sorted()::iterator) {
                try (Reader reader = Files.newBufferedReader(file)) {
                    Map<String, List<Map<String, String>>> part = new Gson().fromJson(reader,
                            new TypeToken<Map<String, List<Map<String, String>>>>() {}.getType());
                    part.forEach((k, v) -> tables.merge(k, v, (a, b) -> {
                        List<Map<String, String>> all = new ArrayList<>(a);
                        all.addAll(b);
                        return all;
                    }));
                }
            }
        }
        tables.replaceAll((name, rows) -> {
            List<Map<String, String>> copy = new CopyOnWriteArrayList<>();
            for (Map<String, String> row : rows) {
                Map<String, String> r = new ConcurrentHashMap<>(row);
                r.replaceAll((k, v) -> relativeDate(v));
                copy.add(r);
            }
            return copy;
        });
        routes();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
    }

    public StandInServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Today as the app's servers write it, yyyyMMdd. */
    public static String today() {
        return LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
    }

    /**
     * Seed values "@today+N" (optionally followed by hhmm) become the date N days from today;
     * "@now-Nm" (times something was written) becomes yyyyMMddHHmm N minutes before the stand-in starts.
     */
    static String relativeDate(String v) {
        Matcher w = Pattern.compile("@now-(\\d+)m").matcher(v);
        if (w.find()) {
            return w.replaceFirst(LocalDateTime.now().minusMinutes(Long.parseLong(w.group(1)))
                    .format(DateTimeFormatter.ofPattern("yyyyMMddHHmm")));
        }
        Matcher m = Pattern.compile("@today([+-]\\d+)?").matcher(v);
        if (!m.find()) {
            return v;
        }
        long days = m.group(1) == null ? 0 : Long.parseLong(m.group(1));
        return m.replaceFirst(LocalDate.now().plusDays(days).format(DateTimeFormatter.BASIC_ISO_DATE));
    }

    public static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    /** The posted list page (1 when none or not a number). */
    static int page(Request r) {
        try {
            return Math.max(1, Integer.parseInt(r.param("page")));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    /** An element whose text is escaped for XML. */
    public static String el(String name, String text) {
        String t = text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + name + ">" + t + "</" + name + ">";
    }

    public List<Map<String, String>> table(String name) {
        return tables.computeIfAbsent(name, k -> new CopyOnWriteArrayList<>());
    }

    public Map<String, String> find(String table, String field, String value) {
        for (Map<String, String> row : table(table)) {
            if (value.equals(row.get(field))) {
                return row;
            }
        }
        return null;
    }

    public void on(String urlName, Route route) {
        routes.put(urlName, route);
    }

    private void routes() {
        on("url_login", this::login);
        on("url_info", r -> {
            StringBuilder sb = new StringBuilder("<result>");
            for (Map<String, String> row : table("info")) {
                sb.append("<info>").append(el("index", row.get("index"))).append(el("message", enc(row.get("message"))))
                        .append(el("url", row.get("url"))).append("</info>");
            }
            return Reply.xml(sb.append("</result>").toString());
        });
        on("url_common_getcompanyimage", r -> Reply.bytes("image/png",
                png(Color.decode(find("company", "company_id", r.user.get("company_id")).get("color")))));
        on("url_sfa_report_getevaluationimage", r -> {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                for (Map<String, String> row : table("evaluations")) {
                    zip.putNextEntry(new ZipEntry("icon_sfa_evaluation_" + row.get("kbn") + ".png"));
                    zip.write(png(Color.decode(row.get("color"))));
                    zip.closeEntry();
                }
            }
            return Reply.bytes("application/zip", out.toByteArray());
        });
        on("url_gw_menu", this::menu);
        AddressBulletinRoutes.register(this);
        MessageMinutesRoutes.register(this);
        ReportTodoRoutes.register(this);
        ScheduleRoutes.register(this);
        TopicUserRoutes.register(this);
        CustomerGoodsRoutes.register(this);
        DealContractRoutes.register(this);
        SalesReportRoutes.register(this);
        GoogleScheduleRoutes.register(this);
    }

    private Reply login(Request r) {
        String name = r.param("name");
        String pass = r.param("pass");
        Map<String, String> user;
        if (name.isEmpty() && pass.isEmpty()) {
            user = r.user;
            if (user == null) {
                Reply reply = Reply.error(ERROR, "ログインしてください");
                reply.cookie = UUID.randomUUID().toString();
                return reply;
            }
        } else {
            user = find("users", "login_id", name);
            if (user == null || !pass.equals(user.get("password"))) {
                Reply reply = Reply.error(ERROR, "ログインIDまたはパスワードが正しくありません");
                reply.cookie = UUID.randomUUID().toString();
                return reply;
            }
        }
        String sid = openSession(user);
        Map<String, String> company = find("company", "company_id", user.get("company_id"));
        Reply reply = Reply.xml("<result>" + el("has_company_image", company != null ? "true" : "false")
                + el("user_id", user.get("user_id")) + "</result>");
        reply.cookie = sid;
        return reply;
    }

    /** Opens a session for the user; the reply sets its id as the PHPSESSID cookie. */
    public String openSession(Map<String, String> user) {
        String sid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sid, user.get("user_id"));
        return sid;
    }

    /** Counts rows of the menu's table that still wait on this user (their "unread" list names him). */
    private int unread(String table, String userId) {
        int n = 0;
        for (Map<String, String> row : table(table)) {
            String waiting = "," + row.getOrDefault("unread", "") + ",";
            if (waiting.contains("," + userId + ",")) {
                n++;
            }
        }
        return n;
    }

    /** The user's sales reports in the status; for "1" (submitted) those that wait for his confirmation. */
    private int reports(String status, String userId) {
        int n = 0;
        for (Map<String, String> rep : table("sfa_reports")) {
            boolean his = status.equals("1") ? ("," + rep.get("r_members") + ",").contains("," + userId + ",")
                    && table("sfa_report_confirms").stream().noneMatch(c -> userId.equals(c.get("user_id"))
                            && rep.get("daily_report_id").equals(c.get("daily_report_id")))
                    : userId.equals(rep.get("report_user_id"));
            if (his && status.equals(rep.get("status_id"))) {
                n++;
            }
        }
        return n;
    }

    Reply menu(Request r) {
        String uid = r.user.get("user_id");
        long todos = table("gw_todo").stream().filter(t -> uid.equals(t.get("user_id")) && !"true".equals(t.get("complete"))).count();
        StringBuilder sb = new StringBuilder("<result>").append(el("today", today())).append("<menu_list>");
        for (Map<String, String> m : table("menus")) {
            boolean report = m.get("id").equals("sfa_report");
            int count = report ? reports("1", uid) : unread(m.get("id"), uid);
            sb.append("<menu>").append(el("type", m.get("type"))).append(el("id", m.get("id")))
                    .append(el("title", enc(m.get("title")))).append(el("order", m.get("order")))
                    .append(el("unread_count", String.valueOf(count)))
                    .append(el("unfinished_count", String.valueOf(m.get("id").equals("gw_todo") ? todos : 0)))
                    .append(el("notsubmit_count", String.valueOf(report ? reports("2", uid) : 0)))
                    .append(el("draft_count", String.valueOf(report ? reports("0", uid) : 0))).append("</menu>");
        }
        return Reply.xml(sb.append("</menu_list></result>").toString());
    }

    /** Whether the comma list of user ids in the row's "members" names the user. */
    static boolean member(Map<String, String> row, String userId) {
        return ("," + row.getOrDefault("members", "") + ",").contains("," + userId + ",");
    }

    static byte[] png(Color color) throws IOException {
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 32; x++) {
            for (int y = 0; y < 32; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static Map<String, String> readUrlPaths(Path strings) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        Matcher m = Pattern.compile("<string name=\"(url_\\w+)\"[^>]*>([^<]*)</string>").matcher(Files.readString(strings));
        while (m.find()) {
            map.put(m.group(2), m.group(1));
        }
        return map;
    }

    static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            into.put(k, v);
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        Request request = new Request();
        parseForm(ex.getRequestURI().getRawQuery(), request.params);
        try (InputStream in = ex.getRequestBody()) {
            parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8), request.params);
        }
        String cookies = String.join(";", ex.getRequestHeaders().getOrDefault("Cookie", List.of()));
        Matcher m = Pattern.compile("PHPSESSID=([^;\\s]*)").matcher(cookies);
        if (m.find()) {
            request.sessionId = m.group(1);
            String uid = sessions.get(request.sessionId);
            request.user = uid == null ? null : find("users", "user_id", uid);
        }
        String path = ex.getRequestURI().getPath();
        String name = paths.get(path);
        if (name == null && path.startsWith(MAIL_DOWNLOAD)) {
            // Web mail attachments are linked by the mail page under their file name.
            name = "url_gw_n_mail_download";
            request.params.put("file_name", path.substring(path.lastIndexOf('/') + 1));
        }
        Route route = name == null ? null : routes.get(name);
        Reply reply;
        if (route == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        } else if (request.user == null && !OPEN.contains(name)) {
            reply = Reply.error(SESSION_ENDED, "セッションの有効期限が切れました");
        } else {
            reply = route.handle(request);
        }
        ex.getResponseHeaders().set(RESULT_HEADER, reply.code);
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        if (reply.cookie != null) {
            ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + reply.cookie + "; path=/");
        }
        ex.sendResponseHeaders(200, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    /** Runs the stand-in on the given port (default 18089) until the process ends. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18089;
        new StandInServer(port, Path.of(".")).start();
        System.out.println("stand-in server on 127.0.0.1:" + port);
    }
}
