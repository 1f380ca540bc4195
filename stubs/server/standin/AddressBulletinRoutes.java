/*
 * Stand-in server paths for address book and bulletin board (part of StandInServer, the stand-in for the app's server).
 *
 * Address book: table gw_address (owner = user id, project_id "" = personal entry) and
 * address_projects (members = comma list of user ids). A user sees his own personal entries and
 * the entries of projects he is a member of; members may edit project entries, only the owner
 * deletes.
 *
 * Bulletin board: bulletin_folders, gw_bulletin (members = who may read it, unread = who has not
 * read it yet; the home menu counts the latter), bulletin_reads (who read when),
 * bulletin_comments and bulletin_attachments (comment_id "" = the bulletin's own files).
 * url_common_downloadfile hands out the attachments of every screen (see download).
 */
package standin;

import static standin.StandInServer.el;
import static standin.StandInServer.enc;
import static standin.StandInServer.page;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.StandInServer.Reply;
import standin.StandInServer.Request;

final class AddressBulletinRoutes {

    private AddressBulletinRoutes() {
    }

    static final int ADDRESS_PAGE = 10;
    static final int BULLETIN_PAGE = 10;
    static final int COMMENT_PAGE = 5;
    /** Result code the bulletin screens show on an error page with the message (mapped to 2). */
    static final String NOT_FOUND = "2001";

    /** The 21 fields of an entry: reply name, posted name (the register form names two differently). */
    static final String[][] FIELDS = {
        {"last_name", "last_name"}, {"first_name", "first_name"}, {"last_kana", "last_kana"},
        {"first_kana", "first_kana"}, {"mail_address_1", "mail_address1"}, {"mail_address_2", "mail_address2"},
        {"home_phone", "home_phone"}, {"company_phone", "company_phone"}, {"home_fax", "home_fax"},
        {"company_fax", "company_fax"}, {"cell_phone_1", "cell_phone1"}, {"cell_phone_2", "cell_phone2"},
        {"company_name", "company_name"}, {"company_department", "company_department"},
        {"company_position", "company_position"}, {"company_zipcode", "company_zipcode"},
        {"company_prefecture", "company_prefecture"}, {"company_municipality", "company_municipality"},
        {"company_block", "company_block"}, {"company_url", "company_url"}, {"memo", "memo"},
    };

    static void register(StandInServer server) {
        server.on("url_gw_address_list", r -> addressList(server, r));
        server.on("url_gw_address_detail", r -> addressDetail(server, r));
        server.on("url_gw_address_edit", r -> addressForm(server, r));
        server.on("url_gw_address_register", r -> addressRegister(server, r));
        server.on("url_gw_address_delete", r -> addressDelete(server, r));
        server.on("url_gw_bulletin_list", r -> bulletinList(server, r));
        server.on("url_gw_bulletin_filter", r -> folderList(server));
        server.on("url_gw_bulletin_detail", r -> bulletinDetail(server, r));
        server.on("url_gw_bulletin_register", r -> commentRegister(server, r));
        server.on("url_gw_bulletin_delete", r -> commentDelete(server, r));
        server.on("url_gw_bulletin_memberlist", r -> readers(server, r));
        server.on("url_common_downloadfile", r -> download(server, r));
        // url_common_getuserimage (the comment avatars) is served by TopicUserRoutes.
    }

    static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
    }

    /** Seeded dates carry only the day; the app shows yyyyMMddhhmmss. */
    static String stamp(String v) {
        return v != null && v.length() == 8 ? v + "090000" : v;
    }

    static int nextId(StandInServer server, String table, String field) {
        int max = 0;
        for (Map<String, String> row : server.table(table)) {
            max = Math.max(max, Integer.parseInt(row.get(field)));
        }
        return max + 1;
    }

    static String userName(StandInServer server, String userId) {
        Map<String, String> u = server.find("users", "user_id", userId);
        return u == null ? "" : u.get("name");
    }

    // ---------------------------------------------------------------- address book

    static boolean canSee(StandInServer server, Map<String, String> a, String uid) {
        String project = a.getOrDefault("project_id", "");
        if (project.isEmpty()) {
            return uid.equals(a.get("owner"));
        }
        Map<String, String> p = server.find("address_projects", "project_id", project);
        return p != null && StandInServer.member(p, uid);
    }

    static String projectList(StandInServer server, String uid) {
        StringBuilder sb = new StringBuilder("<project_list>");
        int i = 0;
        for (Map<String, String> p : server.table("address_projects")) {
            if (StandInServer.member(p, uid)) {
                sb.append("<project>").append(el("index", String.valueOf(i++))).append(el("project_id", p.get("project_id")))
                        .append(el("project_name", enc(p.get("project_name")))).append("</project>");
            }
        }
        return sb.append("</project_list>").toString();
    }

    static String addressXml(StandInServer server, Map<String, String> a, int index, String uid) {
        Map<String, String> p = server.find("address_projects", "project_id", a.getOrDefault("project_id", ""));
        boolean own = uid.equals(a.get("owner"));
        return "<address>" + el("index", String.valueOf(index)) + el("address_id", a.get("address_id"))
                + el("can_edit", "true") + el("can_delete", String.valueOf(own))
                + el("name", enc((a.get("last_name") + " " + a.get("first_name")).trim()))
                + el("kana", enc((a.get("last_kana") + " " + a.get("first_kana")).trim()))
                + el("mail_address_1", a.get("mail_address_1")) + el("mail_address_2", a.get("mail_address_2"))
                + el("home_phone", a.get("home_phone")) + el("company_phone", a.get("company_phone"))
                + el("cell_phone_1", a.get("cell_phone_1")) + el("cell_phone_2", a.get("cell_phone_2"))
                + el("home_fax", a.get("home_fax")) + el("company_fax", a.get("company_fax"))
                + el("company_name", enc(a.get("company_name")))
                + el("company_department", enc(a.get("company_department")))
                + el("company_position", enc(a.get("company_position")))
                + el("company_zipcode", a.get("company_zipcode"))
                + el("company_address", enc(a.get("company_prefecture") + a.get("company_municipality") + a.get("company_block")))
                + el("company_url", a.get("company_url")) + el("memo", enc(a.get("memo")))
                + el("category_name", enc(p == null ? "個人" : p.get("project_name"))) + "</address>";
    }

    static Reply addressList(StandInServer server, Request r) {
        String uid = r.user.get("user_id");
        String type = r.param("type");
        String word = r.param("search_string");
        List<Map<String, String>> hits = new ArrayList<>();
        for (Map<String, String> a : server.table("gw_address")) {
            if (!canSee(server, a, uid)) {
                continue;
            }
            String project = a.getOrDefault("project_id", "");
            if (type.equals("self") && !project.isEmpty()
                    || type.equals("project") && !project.equals(r.param("project_id"))) {
                continue;
            }
            String text = a.get("last_name") + a.get("first_name") + a.get("last_kana") + a.get("first_kana")
                    + a.get("company_name") + a.get("mail_address_1") + a.get("mail_address_2");
            if (!word.isEmpty() && !text.contains(word)) {
                continue;
            }
            hits.add(a);
        }
        hits.sort(Comparator.comparing((Map<String, String> a) -> a.get("last_kana") + a.get("first_kana")));
        int page = page(r);
        int from = (page - 1) * ADDRESS_PAGE;
        StringBuilder sb = new StringBuilder("<result>").append(el("today", StandInServer.today()))
                .append(el("display_title", enc("アドレス帳"))).append(el("page", String.valueOf(page)))
                .append(el("next_page", String.valueOf(hits.size() > from + ADDRESS_PAGE)))
                .append(projectList(server, uid)).append("<address_list>");
        for (int i = from; i < Math.min(hits.size(), from + ADDRESS_PAGE); i++) {
            sb.append(addressXml(server, hits.get(i), i - from, uid));
        }
        return Reply.xml(sb.append("</address_list></result>").toString());
    }

    static Map<String, String> visibleAddress(StandInServer server, Request r) {
        Map<String, String> a = server.find("gw_address", "address_id", r.param("address_id"));
        return a != null && canSee(server, a, r.user.get("user_id")) ? a : null;
    }

    static Reply addressDetail(StandInServer server, Request r) {
        Map<String, String> a = visibleAddress(server, r);
        if (a == null) {
            return Reply.error(StandInServer.ERROR, "指定されたアドレスは存在しません");
        }
        return Reply.xml("<result>" + el("display_title", enc("アドレス帳詳細"))
                + addressXml(server, a, 0, r.user.get("user_id")) + "</result>");
    }

    static String fieldType(String field) {
        if (field.startsWith("mail_address")) {
            return "mail_address";
        } else if (field.contains("phone") || field.contains("fax")) {
            return "phone_number";
        } else if (field.contains("kana")) {
            return "kana";
        } else if (field.equals("company_zipcode")) {
            return "zip_code";
        }
        return "text";
    }

    static Reply addressForm(StandInServer server, Request r) {
        String id = r.param("address_id");
        Map<String, String> a = id.isEmpty() ? null : visibleAddress(server, r);
        if (!id.isEmpty() && a == null) {
            return Reply.error(StandInServer.ERROR, "指定されたアドレスは存在しません");
        }
        StringBuilder sb = new StringBuilder("<result>")
                .append(el("display_title", enc(a == null ? "アドレス帳登録" : "アドレス帳編集")))
                .append(projectList(server, r.user.get("user_id")))
                .append(el("project_id", a == null ? "" : a.getOrDefault("project_id", "")));
        for (String[] f : FIELDS) {
            String limit = f[0].equals("memo") ? "1000" : f[0].startsWith("mail") || f[0].equals("company_url") ? "100" : "50";
            sb.append("<").append(f[0]).append(">").append(el("type", fieldType(f[0]))).append(el("limit", limit))
                    .append(el("value", enc(a == null ? "" : a.get(f[0]))))
                    .append(el("required", String.valueOf(f[0].equals("last_name")))).append("</").append(f[0]).append(">");
        }
        return Reply.xml(sb.append("</result>").toString());
    }

    static Reply addressRegister(StandInServer server, Request r) {
        String uid = r.user.get("user_id");
        if (r.param("last_name").isEmpty()) {
            return Reply.error(StandInServer.ERROR, "姓を入力してください。");
        }
        String project = r.param("project_id");
        if (!project.isEmpty()) {
            Map<String, String> p = server.find("address_projects", "project_id", project);
            if (p == null || !StandInServer.member(p, uid)) {
                return Reply.error(StandInServer.ERROR, "指定されたプロジェクトは存在しません");
            }
        }
        Map<String, String> a;
        String message;
        if (r.params.containsKey("address_id")) {
            a = visibleAddress(server, r);
            if (a == null) {
                return Reply.error(StandInServer.ERROR, "指定されたアドレスは存在しません");
            }
            message = "アドレス帳を更新しました";
        } else {
            a = new ConcurrentHashMap<>();
            a.put("address_id", String.valueOf(nextId(server, "gw_address", "address_id")));
            a.put("owner", uid);
            message = "アドレス帳を登録しました";
        }
        for (String[] f : FIELDS) {
            a.put(f[0], r.param(f[1]));
        }
        a.put("project_id", project);
        if (!server.table("gw_address").contains(a)) {
            server.table("gw_address").add(a);
        }
        return Reply.error(StandInServer.OK, message);
    }

    static Reply addressDelete(StandInServer server, Request r) {
        Map<String, String> a = visibleAddress(server, r);
        if (a == null) {
            return Reply.error(StandInServer.ERROR, "指定されたアドレスは存在しません");
        }
        if (!r.user.get("user_id").equals(a.get("owner"))) {
            return Reply.error(StandInServer.ERROR, "このアドレスを削除する権限がありません");
        }
        server.table("gw_address").remove(a);
        return Reply.error(StandInServer.OK, "アドレス帳を削除しました");
    }

    // ---------------------------------------------------------------- bulletin board

    static boolean unread(Map<String, String> b, String uid) {
        return ("," + b.getOrDefault("unread", "") + ",").contains("," + uid + ",");
    }

    static List<Map<String, String>> comments(StandInServer server, String bulletinId) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> c : server.table("bulletin_comments")) {
            if (bulletinId.equals(c.get("bulletin_id"))) {
                list.add(c);
            }
        }
        // newest first
        list.sort(Comparator.comparingInt((Map<String, String> c) -> Integer.parseInt(c.get("comment_id"))).reversed());
        return list;
    }

    static Reply bulletinList(StandInServer server, Request r) {
        String uid = r.user.get("user_id");
        String word = r.param("search_string");
        List<Map<String, String>> hits = new ArrayList<>();
        for (Map<String, String> b : server.table("gw_bulletin")) {
            if (!StandInServer.member(b, uid)
                    || !r.param("folder").isEmpty() && !r.param("folder").equals(b.get("folder_id"))
                    || r.param("unread").equals("1") && !unread(b, uid)) {
                continue;
            }
            if (!word.isEmpty()) {
                StringBuilder text = new StringBuilder(b.get("title"));
                if (r.param("search_type").equals("title_comment")) {
                    text.append(b.get("body"));
                    for (Map<String, String> c : comments(server, b.get("bulletin_id"))) {
                        text.append(c.get("body"));
                    }
                }
                if (!text.toString().contains(word)) {
                    continue;
                }
            }
            hits.add(b);
        }
        hits.sort(Comparator.comparing((Map<String, String> b) -> stamp(b.get("updated_at")))
                .thenComparingInt(b -> Integer.parseInt(b.get("bulletin_id"))).reversed());
        int page = page(r);
        int from = (page - 1) * BULLETIN_PAGE;
        StringBuilder sb = new StringBuilder("<result>").append(el("today", StandInServer.today()))
                .append(el("display_title", enc("掲示板"))).append(el("page", String.valueOf(page)))
                .append(el("next_page", String.valueOf(hits.size() > from + BULLETIN_PAGE))).append("<bulletin_list>");
        for (int i = from; i < Math.min(hits.size(), from + BULLETIN_PAGE); i++) {
            Map<String, String> b = hits.get(i);
            List<Map<String, String>> cs = comments(server, b.get("bulletin_id"));
            String by = cs.isEmpty() ? b.get("created_by") : cs.get(0).get("user_id");
            sb.append("<bulletin_head>").append(el("index", String.valueOf(i - from)))
                    .append(el("bulletin_id", b.get("bulletin_id"))).append(el("title", enc(b.get("title"))))
                    .append(el("read_flag", String.valueOf(!unread(b, uid))))
                    .append(el("comment_number", String.valueOf(cs.size())))
                    .append(el("updated_by", enc(userName(server, by))))
                    .append(el("updated_at", stamp(b.get("updated_at")))).append("</bulletin_head>");
        }
        return Reply.xml(sb.append("</bulletin_list></result>").toString());
    }

    static Reply folderList(StandInServer server) {
        StringBuilder sb = new StringBuilder("<result>").append(el("today", StandInServer.today()))
                .append(el("display_title", enc("掲示板"))).append("<folder_list>");
        int i = 0;
        for (Map<String, String> f : server.table("bulletin_folders")) {
            sb.append("<folder>").append(el("index", String.valueOf(i++))).append(el("folder_id", f.get("folder_id")))
                    .append(el("folder_name", enc(f.get("folder_name")))).append("</folder>");
        }
        return Reply.xml(sb.append("</folder_list></result>").toString());
    }

    static Map<String, String> visibleBulletin(StandInServer server, Request r) {
        Map<String, String> b = server.find("gw_bulletin", "bulletin_id", r.param("bulletin_id"));
        return b != null && StandInServer.member(b, r.user.get("user_id")) ? b : null;
    }

    static String attachmentsXml(StandInServer server, String bulletinId, String commentId) {
        StringBuilder sb = new StringBuilder("<attachment_list>");
        int i = 0;
        for (Map<String, String> a : server.table("bulletin_attachments")) {
            if (bulletinId.equals(a.get("bulletin_id")) && commentId.equals(a.getOrDefault("comment_id", ""))) {
                int size = a.get("content").getBytes(StandardCharsets.UTF_8).length;
                sb.append("<attachment>").append(el("index", String.valueOf(i++)))
                        .append(el("attachment_id", a.get("attachment_id")))
                        .append(el("file_info", enc(a.get("file_name") + " (" + size + "B)")))
                        .append(el("can_open", "true")).append("</attachment>");
            }
        }
        return sb.append("</attachment_list>").toString();
    }

    static Reply bulletinDetail(StandInServer server, Request r) {
        Map<String, String> b = visibleBulletin(server, r);
        if (b == null) {
            return Reply.error(NOT_FOUND, "指定された掲示は存在しません");
        }
        String uid = r.user.get("user_id");
        String id = b.get("bulletin_id");
        if (unread(b, uid)) {
            List<String> rest = new ArrayList<>();
            for (String u : b.get("unread").split(",")) {
                if (!u.equals(uid) && !u.isEmpty()) {
                    rest.add(u);
                }
            }
            b.put("unread", String.join(",", rest));
        }
        boolean seen = false;
        for (Map<String, String> read : server.table("bulletin_reads")) {
            seen |= id.equals(read.get("bulletin_id")) && uid.equals(read.get("user_id"));
        }
        if (!seen) {
            Map<String, String> read = new ConcurrentHashMap<>();
            read.put("bulletin_id", id);
            read.put("user_id", uid);
            read.put("time", now());
            server.table("bulletin_reads").add(read);
        }
        List<Map<String, String>> cs = comments(server, id);
        int page = page(r);
        int from = (page - 1) * COMMENT_PAGE;
        StringBuilder sb = new StringBuilder("<result>").append(el("today", StandInServer.today()))
                .append(el("display_title", enc("掲示板"))).append(el("user_id", uid))
                .append(el("user_name", enc(r.user.get("name")))).append(el("has_photo", "true"))
                .append(el("page", String.valueOf(page)))
                .append(el("next_page", String.valueOf(cs.size() > from + COMMENT_PAGE)))
                .append("<bulletin>").append(el("bulletin_id", id));
        Map<String, String> folder = server.find("bulletin_folders", "folder_id", b.get("folder_id"));
        sb.append(el("folder_name", enc(folder == null ? "" : folder.get("folder_name"))))
                .append(el("created_by", enc(userName(server, b.get("created_by")))))
                .append(el("created_at", stamp(b.get("created_at")))).append(el("title", enc(b.get("title"))))
                .append(el("body", enc(b.get("body")))).append(el("no_comment", b.get("no_comment")))
                .append(el("limit", b.get("limit"))).append(attachmentsXml(server, id, "")).append("<comment_list>");
        for (int i = from; i < Math.min(cs.size(), from + COMMENT_PAGE); i++) {
            Map<String, String> c = cs.get(i);
            boolean self = uid.equals(c.get("user_id"));
            sb.append("<comment>").append(el("index", String.valueOf(i - from)))
                    .append(el("comment_id", c.get("comment_id"))).append(el("body", enc(c.get("body"))))
                    .append(el("can_delete", String.valueOf(self || uid.equals(b.get("created_by")))))
                    .append(el("created_at", stamp(c.get("created_at")))).append(el("has_photo", "true"))
                    .append(el("self", String.valueOf(self))).append(el("user_id", c.get("user_id")))
                    .append(el("user_name", enc(userName(server, c.get("user_id")))))
                    .append(attachmentsXml(server, id, c.get("comment_id"))).append("</comment>");
        }
        return Reply.xml(sb.append("</comment_list></bulletin></result>").toString());
    }

    static Reply commentRegister(StandInServer server, Request r) {
        Map<String, String> b = visibleBulletin(server, r);
        if (b == null) {
            return Reply.error(StandInServer.ERROR, "指定された掲示は存在しません");
        }
        String body = r.param("comment");
        int limit = Integer.parseInt(b.get("limit"));
        if ("true".equals(b.get("no_comment"))) {
            return Reply.error(StandInServer.ERROR, "この掲示にはコメントできません");
        } else if (body.isEmpty() || body.length() > limit) {
            return Reply.error(StandInServer.ERROR, "コメントを" + limit + "文字以内で入力してください。");
        }
        Map<String, String> c = new ConcurrentHashMap<>();
        c.put("comment_id", String.valueOf(nextId(server, "bulletin_comments", "comment_id")));
        c.put("bulletin_id", b.get("bulletin_id"));
        c.put("user_id", r.user.get("user_id"));
        c.put("body", body);
        c.put("created_at", now());
        server.table("bulletin_comments").add(c);
        b.put("updated_at", c.get("created_at"));
        return Reply.error(StandInServer.OK, "コメントを登録しました");
    }

    static Reply commentDelete(StandInServer server, Request r) {
        Map<String, String> b = visibleBulletin(server, r);
        Map<String, String> c = server.find("bulletin_comments", "comment_id", r.param("comment_id"));
        if (b == null || c == null || !b.get("bulletin_id").equals(c.get("bulletin_id"))) {
            return Reply.error(StandInServer.ERROR, "指定されたコメントは存在しません");
        }
        String uid = r.user.get("user_id");
        if (!uid.equals(c.get("user_id")) && !uid.equals(b.get("created_by"))) {
            return Reply.error(StandInServer.ERROR, "このコメントを削除する権限がありません");
        }
        server.table("bulletin_comments").remove(c);
        server.table("bulletin_attachments").removeIf(a -> c.get("comment_id").equals(a.getOrDefault("comment_id", ""))
                && c.get("bulletin_id").equals(a.get("bulletin_id")));
        return Reply.error(StandInServer.OK, "コメントを削除しました");
    }

    static Reply readers(StandInServer server, Request r) {
        Map<String, String> b = visibleBulletin(server, r);
        if (b == null) {
            return Reply.error(NOT_FOUND, "指定された掲示は存在しません");
        }
        StringBuilder sb = new StringBuilder("<result>").append(el("today", StandInServer.today()))
                .append(el("display_title", enc("閲覧状況"))).append(el("bulletin_auth", "true")).append("<user_list>");
        int i = 0;
        for (String uid : b.get("members").split(",")) {
            String time = "0";
            for (Map<String, String> read : server.table("bulletin_reads")) {
                if (b.get("bulletin_id").equals(read.get("bulletin_id")) && uid.equals(read.get("user_id"))) {
                    time = stamp(read.get("time"));
                }
            }
            sb.append("<user>").append(el("index", String.valueOf(i++))).append(el("user_id", uid))
                    .append(el("user_name", enc(userName(server, uid))))
                    .append(el("auth", uid.equals(b.get("created_by")) ? "1" : "0")).append(el("time", time)).append("</user>");
        }
        return Reply.xml(sb.append("</user_list></result>").toString());
    }

    /**
     * One attachment of any screen, by attachment_id: rows of every "*attachments" table
     * (file_name or file_info, and content / content_type where the table keeps them). A bulletin's
     * files only go to the bulletin's readers.
     */
    static Reply download(StandInServer server, Request r) {
        String id = r.param("attachment_id");
        for (Map.Entry<String, List<Map<String, String>>> t : server.tables.entrySet()) {
            Map<String, String> a = t.getKey().endsWith("attachments") ? server.find(t.getKey(), "attachment_id", id) : null;
            if (a == null) {
                continue;
            }
            if (t.getKey().equals("bulletin_attachments")) {
                Map<String, String> b = server.find("gw_bulletin", "bulletin_id", a.get("bulletin_id"));
                if (b == null || !StandInServer.member(b, r.user.get("user_id"))) {
                    break;
                }
            }
            String name = a.getOrDefault("file_name", a.getOrDefault("file_info", "file").replaceAll(" \\(.*$", ""));
            String type = a.getOrDefault("content_type", java.net.URLConnection.guessContentTypeFromName(name));
            return Reply.bytes(type == null ? "application/octet-stream" : type,
                    a.getOrDefault("content", name).getBytes(StandardCharsets.UTF_8));
        }
        return Reply.error(StandInServer.ERROR, "指定されたファイルは存在しません");
    }
}
