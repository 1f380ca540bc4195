/*
 * Stand-in server paths for messages, minutes, phone memos and web mail (part of StandInServer, the stand-in for the app's server).
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import standin.StandInServer.Reply;
import standin.StandInServer.Request;

import static standin.StandInServer.ERROR;
import static standin.StandInServer.el;
import static standin.StandInServer.enc;
import static standin.StandInServer.page;
import static standin.StandInServer.member;

/**
 * Messages (threads of comments among members), minutes with participants, phone memos and the
 * web-mail page. A user's unread state is the comma list "unread" of user ids on each row (the
 * menu counts it); "flagged" lists the users who flagged a message.
 */
final class MessageMinutesRoutes {

    static final int MESSAGES_PER_PAGE = 5;
    static final int COMMENTS_PER_PAGE = 25;
    static final int MINUTES_PER_PAGE = 5;
    static final int MEMOS_PER_PAGE = 5;

    private MessageMinutesRoutes() {
    }

    static void register(StandInServer server) {
        server.on("url_gw_message_list", r -> messageList(server, r));
        server.on("url_gw_message_detail", r -> messageDetail(server, r));
        server.on("url_gw_message_edit", r -> messageEdit(server, r));
        server.on("url_gw_message_register", r -> messageRegister(server, r));
        server.on("url_gw_message_delete", r -> messageDelete(server, r));
        server.on("url_gw_message_memberlist", r -> messageMembers(server, r));
        server.on("url_gw_minutes_list", r -> minutesList(server, r));
        server.on("url_gw_minutes_detail", r -> minutesDetail(server, r));
        server.on("url_gw_minutes_memberlist", r -> minutesMembers(server, r));
        server.on("url_gw_phonememo_list", r -> memoList(server, r));
        server.on("url_gw_phonememo_detail", r -> memoDetail(server, r));
        server.on("url_gw_phonememo_confirm", r -> memoConfirm(server, r));
        server.on("url_gw_phonememo_delete", r -> memoDelete(server, r));
        server.on("url_gw_n_mail", r -> nMail(server, r));
        server.on("url_gw_n_mail_download", r -> nMailDownload(server, r));
    }

    // ---------------------------------------------------------------- helpers

    /** A seeded time ("yyyyMMdd hhmmss" after the relative date) as the app reads it, yyyyMMddhhmmss. */
    static String ts(Map<String, String> row, String field) {
        return row.getOrDefault(field, "").replace(" ", "");
    }

    static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
    }

    static String name(StandInServer server, String userId) {
        Map<String, String> u = server.find("users", "user_id", userId == null ? "" : userId);
        return u == null ? "" : u.get("name");
    }

    static boolean listed(Map<String, String> row, String field, String userId) {
        return ("," + row.getOrDefault(field, "") + ",").contains("," + userId + ",");
    }

    static void unlist(Map<String, String> row, String field, String userId) {
        Set<String> ids = new LinkedHashSet<>(List.of(row.getOrDefault(field, "").split(",")));
        ids.remove(userId);
        ids.remove("");
        row.put(field, String.join(",", ids));
    }

    static int nextId(StandInServer server, String table, String field) {
        int max = 0;
        for (Map<String, String> row : server.table(table)) {
            max = Math.max(max, Integer.parseInt(row.get(field)));
        }
        return max + 1;
    }

    static String attachments(StandInServer server, String table, String ids) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (String id : ids == null ? new String[0] : ids.split(",")) {
            Map<String, String> a = server.find(table, "attachment_id", id);
            if (a != null) {
                sb.append("<attachment>").append(el("index", String.valueOf(i++))).append(el("attachment_id", id))
                        .append(el("can_open", "true")).append(el("file_info", enc(a.get("file_name") + " (" + a.get("content").getBytes(StandardCharsets.UTF_8).length + "B)")))
                        .append("</attachment>");
            }
        }
        return "<attachment_list>" + sb + "</attachment_list>";
    }

    static String uid(Request r) {
        return r.user.get("user_id");
    }

    // ---------------------------------------------------------------- messages

    /** The message's members: its "members" list, or for older rows its sender and those who have not read it. */
    static String members(Map<String, String> m) {
        String members = m.get("members");
        if (members == null || members.isEmpty()) {
            members = m.getOrDefault("from_user_id", "") + "," + m.getOrDefault("unread", "");
            m.put("members", members);
        }
        return members;
    }

    static List<Map<String, String>> comments(StandInServer server, String messageId) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> c : server.table("gw_message_comments")) {
            if (messageId.equals(c.get("message_id"))) {
                list.add(c);
            }
        }
        // Newest first.
        list.sort(Comparator.comparing((Map<String, String> c) -> ts(c, "created_at"))
                .thenComparing(c -> Integer.parseInt(c.get("message_comment_id"))).reversed());
        return list;
    }

    static String lastCommentedAt(StandInServer server, Map<String, String> m) {
        List<Map<String, String>> cs = comments(server, m.get("message_id"));
        return cs.isEmpty() ? ts(m, "created_at") : ts(cs.get(0), "created_at");
    }

    static Reply messageList(StandInServer server, Request r) {
        String uid = uid(r);
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> m : server.table("gw_message")) {
            if (!member(Map.of("members", members(m)), uid)) {
                continue;
            }
            boolean read = !listed(m, "unread", uid);
            boolean flagged = listed(m, "flagged", uid);
            if ((r.param("status").equals("0") && read) || (r.param("status").equals("1") && !read)
                    || (r.param("flag").equals("1") && !flagged) || (r.param("flag").equals("0") && flagged)) {
                continue;
            }
            found.add(m);
        }
        found.sort(Comparator.comparing((Map<String, String> m) -> lastCommentedAt(server, m)).reversed());
        int page = page(r);
        int first = Math.min(found.size(), (page - 1) * MESSAGES_PER_PAGE);
        int last = Math.min(found.size(), first + MESSAGES_PER_PAGE);
        StringBuilder sb = new StringBuilder("<result>").append(el("today", StandInServer.today()))
                .append(el("display_title", enc("伝言・メッセージ"))).append(el("page", String.valueOf(page)))
                .append(el("next_page", String.valueOf(last < found.size()))).append("<message_list>");
        for (int i = first; i < last; i++) {
            Map<String, String> m = found.get(i);
            List<Map<String, String>> cs = comments(server, m.get("message_id"));
            String lastUser = cs.isEmpty() ? m.get("from_user_id") : cs.get(0).get("user_id");
            sb.append("<message_head>").append(el("index", String.valueOf(i - first)))
                    .append(el("message_id", m.get("message_id"))).append(el("message_title", enc(m.get("title"))))
                    .append(el("daily_report_id", m.getOrDefault("daily_report_id", "")))
                    .append(el("message_flag", String.valueOf(listed(m, "flagged", uid))))
                    .append(el("read_flag", String.valueOf(!listed(m, "unread", uid))))
                    .append(el("last_comment_user_id", lastUser)).append(el("last_comment_user_name", enc(name(server, lastUser))))
                    .append(el("last_commented_at", lastCommentedAt(server, m)))
                    .append(el("message_member_num", String.valueOf(members(m).split(",").length)))
                    .append("</message_head>");
        }
        return Reply.xml(sb.append("</message_list></result>").toString());
    }

    /** The thread asked for: by message id, or the thread of a daily report. */
    static Map<String, String> thread(StandInServer server, Request r) {
        if (!r.param("message_id").isEmpty()) {
            return server.find("gw_message", "message_id", r.param("message_id"));
        }
        if (!r.param("daily_report_id").isEmpty()) {
            return server.find("gw_message", "daily_report_id", r.param("daily_report_id"));
        }
        return null;
    }

    static Map<String, String> limits(StandInServer server) {
        List<Map<String, String>> rows = server.table("gw_message_limits");
        return rows.isEmpty() ? Map.of("title_limit", "50", "comment_limit", "1000") : rows.get(0);
    }

    static Reply messageDetail(StandInServer server, Request r) {
        String uid = uid(r);
        Map<String, String> m = thread(server, r);
        if (m == null || !member(Map.of("members", members(m)), uid)) {
            return Reply.error(ERROR, "メッセージが見つかりません");
        }
        List<Map<String, String>> cs = comments(server, m.get("message_id"));
        int page = page(r);
        int first = Math.min(cs.size(), (page - 1) * COMMENTS_PER_PAGE);
        int last = Math.min(cs.size(), first + COMMENTS_PER_PAGE);
        StringBuilder sb = new StringBuilder("<result>").append(el("today", StandInServer.today()))
                .append(el("display_title", enc(m.getOrDefault("daily_report_id", "").isEmpty() ? "メッセージ詳細" : "日報コメント")))
                .append(el("page", String.valueOf(page))).append(el("next_page", String.valueOf(last < cs.size())))
                .append(el("user_id", uid)).append(el("user_name", enc(r.user.get("name")))).append(el("has_photo", "false"))
                .append(el("message_id", m.get("message_id"))).append(el("message_title", enc(m.get("title"))))
                .append(el("created_at", ts(m, "created_at"))).append(el("no_comment", "false"))
                .append(el("comment_num", String.valueOf(cs.size())))
                .append(el("message_flag", String.valueOf(listed(m, "flagged", uid))))
                .append(el("daily_report_id", m.getOrDefault("daily_report_id", "")))
                .append("<comment>").append(el("type", "text")).append(el("limit", limits(server).get("comment_limit")))
                .append("</comment><comment_list>");
        for (int i = first; i < last; i++) {
            Map<String, String> c = cs.get(i);
            boolean self = uid.equals(c.get("user_id"));
            sb.append("<comment>").append(el("message_comment_id", c.get("message_comment_id")))
                    .append(el("user_id", c.get("user_id"))).append(el("user_name", enc(name(server, c.get("user_id")))))
                    .append(el("self", String.valueOf(self))).append(el("has_photo", "false"))
                    .append(el("can_delete", String.valueOf(self))).append(el("body", enc(c.get("body"))))
                    .append(attachments(server, "gw_message_attachments", c.get("attachments")))
                    .append(el("created_at", ts(c, "created_at")))
                    .append(el("read_flag", self ? "self" : String.valueOf(!listed(c, "unread", uid))))
                    .append(el("index", String.valueOf(i - first))).append("</comment>");
            unlist(c, "unread", uid);
        }
        unlist(m, "unread", uid);
        return Reply.xml(sb.append("</comment_list></result>").toString());
    }

    static Reply messageEdit(StandInServer server, Request r) {
        Map<String, String> limits = limits(server);
        StringBuilder sb = new StringBuilder("<result>").append(el("today", StandInServer.today()))
                .append(el("display_title", enc("メッセージ作成"))).append(el("user_id", uid(r)))
                .append(el("user_name", enc(r.user.get("name")))).append(el("has_photo", "false"))
                .append("<message_edit><title>").append(el("type", "text")).append(el("limit", limits.get("title_limit")))
                .append("</title><comment>").append(el("type", "text")).append(el("limit", limits.get("comment_limit")))
                .append("</comment></message_edit>");
        // The form opens on the group type "all": the same groups url_common_getgrouplist gives for it.
        String groups = new String(ScheduleRoutes.groupList(server, r, false).body, StandardCharsets.UTF_8);
        sb.append(groups, groups.indexOf("<project_list>"), groups.indexOf("</project_list>") + "</project_list>".length());
        return Reply.xml(sb.append("</result>").toString());
    }

    static Reply messageRegister(StandInServer server, Request r) {
        String uid = uid(r);
        String comment = r.param("comment");
        Map<String, String> limits = limits(server);
        if (comment.isEmpty() || comment.length() > Integer.parseInt(limits.get("comment_limit"))) {
            return Reply.error(ERROR, "メッセージを" + limits.get("comment_limit") + "文字以内で入力してください");
        }
        Map<String, String> m = thread(server, r);
        String done = "書き込みました";
        if (m == null && !r.param("message_id").isEmpty()) {
            return Reply.error(ERROR, "メッセージが見つかりません");
        }
        if (m == null) {
            String title = r.param("title");
            if (r.param("daily_report_id").isEmpty()
                    && (title.isEmpty() || title.length() > Integer.parseInt(limits.get("title_limit")))) {
                return Reply.error(ERROR, "タイトルを" + limits.get("title_limit") + "文字以内で入力してください");
            }
            Set<String> members = new LinkedHashSet<>();
            members.add(uid);
            for (String id : r.param("user_id").split(",")) {
                if (server.find("users", "user_id", id) != null) {
                    members.add(id);
                }
            }
            if (members.size() < 2 && r.param("daily_report_id").isEmpty()) {
                return Reply.error(ERROR, "送信先を選択してください");
            }
            m = new ConcurrentHashMap<>();
            m.put("message_id", String.valueOf(nextId(server, "gw_message", "message_id")));
            m.put("title", title);
            m.put("from_user_id", uid);
            m.put("members", String.join(",", members));
            m.put("flagged", "");
            m.put("daily_report_id", r.param("daily_report_id"));
            m.put("created_at", now());
            server.table("gw_message").add(m);
            done = "メッセージを送信しました";
        } else if (!member(Map.of("members", members(m)), uid)) {
            return Reply.error(ERROR, "メッセージが見つかりません");
        }
        Set<String> waiting = new LinkedHashSet<>(List.of(members(m).split(",")));
        waiting.remove(uid);
        m.put("unread", String.join(",", waiting));
        Map<String, String> c = new ConcurrentHashMap<>();
        c.put("message_comment_id", String.valueOf(nextId(server, "gw_message_comments", "message_comment_id")));
        c.put("message_id", m.get("message_id"));
        c.put("user_id", uid);
        c.put("body", comment);
        c.put("created_at", now());
        c.put("unread", String.join(",", waiting));
        c.put("attachments", "");
        server.table("gw_message_comments").add(c);
        return Reply.xml("<result>" + el("message", enc(done)) + el("message_id", m.get("message_id")) + "</result>");
    }

    static Reply messageDelete(StandInServer server, Request r) {
        Map<String, String> c = server.find("gw_message_comments", "message_comment_id", r.param("message_comment_id"));
        if (c == null || !c.get("message_id").equals(r.param("message_id"))) {
            return Reply.error(ERROR, "コメントが見つかりません");
        }
        if (!uid(r).equals(c.get("user_id"))) {
            return Reply.error(ERROR, "このコメントは削除できません");
        }
        server.table("gw_message_comments").remove(c);
        return Reply.xml("<result>" + el("message", enc("コメントを削除しました")) + "</result>");
    }

    static Reply messageMembers(StandInServer server, Request r) {
        Map<String, String> m = thread(server, r);
        if (m == null || !member(Map.of("members", members(m)), uid(r))) {
            return Reply.error(ERROR, "メッセージが見つかりません");
        }
        String[] ids = members(m).split(",");
        StringBuilder sb = new StringBuilder("<result>").append(el("today", StandInServer.today()))
                .append(el("display_title", enc("参加者一覧"))).append(el("message_member_num", String.valueOf(ids.length)))
                .append("<message_member_list>");
        int i = 0;
        for (String id : ids) {
            sb.append("<message_member>").append(el("index", String.valueOf(i++))).append(el("user_id", id))
                    .append(el("user_name", enc(name(server, id)))).append(el("has_photo", "false"))
                    .append(el("read_flag", String.valueOf(!listed(m, "unread", id)))).append("</message_member>");
        }
        return Reply.xml(sb.append("</message_member_list></result>").toString());
    }

    // ---------------------------------------------------------------- minutes

    static Reply minutesList(StandInServer server, Request r) {
        String word = r.param("search_string");
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> m : server.table("gw_minutes")) {
            if (member(m, uid(r)) && (m.get("name").contains(word) || m.get("description").contains(word))) {
                found.add(m);
            }
        }
        found.sort(Comparator.comparing((Map<String, String> m) -> ts(m, "created_at")).reversed());
        int page = page(r);
        int first = Math.min(found.size(), (page - 1) * MINUTES_PER_PAGE);
        int last = Math.min(found.size(), first + MINUTES_PER_PAGE);
        StringBuilder sb = new StringBuilder("<result>").append(el("today", StandInServer.today()))
                .append(el("display_title", enc("議事録"))).append(el("page", String.valueOf(page)))
                .append(el("next_page", String.valueOf(last < found.size()))).append("<minutes_list>");
        for (int i = first; i < last; i++) {
            Map<String, String> m = found.get(i);
            sb.append("<minutes>").append(el("minutes_id", m.get("minutes_id")))
                    .append(el("created_by", enc(name(server, m.get("created_by"))))).append(el("name", enc(m.get("name"))))
                    .append(el("created_at", ts(m, "created_at"))).append("</minutes>");
        }
        return Reply.xml(sb.append("</minutes_list></result>").toString());
    }

    static Map<String, String> minutes(StandInServer server, Request r) {
        Map<String, String> m = server.find("gw_minutes", "minutes_id", r.param("minutes_id"));
        return m != null && member(m, uid(r)) ? m : null;
    }

    static Reply minutesDetail(StandInServer server, Request r) {
        Map<String, String> m = minutes(server, r);
        if (m == null) {
            return Reply.error(ERROR, "議事録が見つかりません");
        }
        Map<String, String> s = server.find("schedules", "schedule_id", m.getOrDefault("schedule_id", ""));
        Map<String, String> g = server.find("groups", "project_id", m.getOrDefault("project_id", ""));
        StringBuilder sb = new StringBuilder("<result>").append(el("today", StandInServer.today()))
                .append(el("display_title", enc("議事録詳細"))).append("<minutes>")
                .append(el("minutes_id", m.get("minutes_id")))
                .append(el("schedule_id", s == null ? "" : s.get("schedule_id")))
                .append(el("schedule_title", enc(s == null ? "" : s.get("title"))))
                .append(el("start_time", s == null ? "" : s.get("start_time")))
                .append(el("user_id", m.get("created_by"))).append(el("user_name", enc(name(server, m.get("created_by")))))
                .append(el("name", enc(m.get("name")))).append(el("description", enc(m.get("description"))))
                .append(el("project_id", g == null ? "" : g.get("project_id")))
                .append(el("project_name", enc(g == null ? "" : g.get("project_name"))))
                .append(el("created_at", ts(m, "created_at"))).append(el("updated_at", ts(m, "updated_at")))
                .append(attachments(server, "gw_minutes_attachments", m.get("attachments")));
        unlist(m, "unread", uid(r));
        return Reply.xml(sb.append("</minutes></result>").toString());
    }

    static Reply minutesMembers(StandInServer server, Request r) {
        Map<String, String> m = minutes(server, r);
        if (m == null) {
            return Reply.error(ERROR, "議事録が見つかりません");
        }
        String[] ids = m.get("members").split(",");
        StringBuilder sb = new StringBuilder("<result>").append(el("today", StandInServer.today()))
                .append(el("display_title", enc("議事録参加者"))).append(el("minutes_member_num", String.valueOf(ids.length)))
                .append("<minutes_member_list>");
        int i = 0;
        for (String id : ids) {
            sb.append("<minutes_member>").append(el("index", String.valueOf(i++))).append(el("user_id", id))
                    .append(el("user_name", enc(name(server, id)))).append("</minutes_member>");
        }
        return Reply.xml(sb.append("</minutes_member_list></result>").toString());
    }

    // ---------------------------------------------------------------- phone memos

    static String memoXml(Map<String, String> m, int index) {
        return "<phone_memo>" + el("index", String.valueOf(index)) + el("memo_id", m.get("memo_id"))
                + el("caller_time", ts(m, "caller_time")) + el("confirm", m.get("confirm"))
                + el("reason", enc(m.get("reason"))) + el("reason_long", enc(m.get("reason_long")))
                + el("title", enc(m.get("title"))) + el("caller_number", enc(m.get("caller_number")))
                + el("body", enc(m.get("body"))) + el("sender_name", enc(m.get("sender_name"))) + "</phone_memo>";
    }

    static Reply memoList(StandInServer server, Request r) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> m : server.table("gw_phonememo")) {
            if (uid(r).equals(m.get("to_user_id"))) {
                found.add(m);
            }
        }
        found.sort(Comparator.comparing((Map<String, String> m) -> ts(m, "caller_time")).reversed());
        int page = page(r);
        int first = Math.min(found.size(), (page - 1) * MEMOS_PER_PAGE);
        int last = Math.min(found.size(), first + MEMOS_PER_PAGE);
        StringBuilder sb = new StringBuilder("<result>").append(el("today", StandInServer.today()))
                .append(el("display_title", enc("電話メモ"))).append(el("page", String.valueOf(page)))
                .append(el("next_page", String.valueOf(last < found.size()))).append("<phone_memo_list>");
        for (int i = first; i < last; i++) {
            sb.append(memoXml(found.get(i), i - first));
        }
        return Reply.xml(sb.append("</phone_memo_list></result>").toString());
    }

    static Map<String, String> memo(StandInServer server, Request r) {
        Map<String, String> m = server.find("gw_phonememo", "memo_id", r.param("memo_id"));
        return m != null && uid(r).equals(m.get("to_user_id")) ? m : null;
    }

    static Reply memoDetail(StandInServer server, Request r) {
        Map<String, String> m = memo(server, r);
        if (m == null) {
            return Reply.error(ERROR, "電話メモが見つかりません");
        }
        unlist(m, "unread", uid(r));
        return Reply.xml("<result>" + el("today", StandInServer.today()) + el("display_title", enc("電話メモ詳細"))
                + memoXml(m, 0) + "</result>");
    }

    static Reply memoConfirm(StandInServer server, Request r) {
        Map<String, String> m = memo(server, r);
        if (m == null) {
            return Reply.error(ERROR, "電話メモが見つかりません");
        }
        m.put("confirm", "1");
        unlist(m, "unread", uid(r));
        return Reply.xml("<result>" + el("message", enc("確認済みにしました")) + "</result>");
    }

    static Reply memoDelete(StandInServer server, Request r) {
        Map<String, String> m = memo(server, r);
        if (m == null) {
            return Reply.error(ERROR, "電話メモが見つかりません");
        }
        server.table("gw_phonememo").remove(m);
        return Reply.xml("<result>" + el("message", enc("電話メモを削除しました")) + "</result>");
    }

    // ---------------------------------------------------------------- web mail

    /** The web-mail inbox page: signs in with the posted mail ID and password, lists the user's mails. */
    static Reply nMail(StandInServer server, Request r) {
        Map<String, String> user = server.find("users", "login_id", r.param("name"));
        Map<String, String> account = user == null ? null : server.find("n_mail_accounts", "user_id", user.get("user_id"));
        if (account == null || !r.param("pass").equals(user.get("password"))) {
            return Reply.bytes("text/html; charset=UTF-8",
                    "<html><body><p>メールIDまたはパスワードが正しくありません</p></body></html>".getBytes(StandardCharsets.UTF_8));
        }
        StringBuilder sb = new StringBuilder("<html><body><h1>Nメール</h1><ul>");
        for (Map<String, String> f : server.table("n_mail_files")) {
            if (listed(account, "mails", f.get("mail"))) {
                sb.append("<li><form method=\"post\" action=\"/webmail/pool/File/download/").append(enc(f.get("file_name")))
                        .append("\"><input type=\"hidden\" name=\"usrkey\" value=\"").append(f.get("usrkey"))
                        .append("\"><input type=\"checkbox\" name=\"keyid_seq\" value=\"").append(f.get("keyid_seq"))
                        .append("\" checked>").append(f.get("file_name")).append("</form></li>");
            }
        }
        Reply reply = Reply.bytes("text/html; charset=UTF-8", sb.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8));
        reply.cookie = server.openSession(user);
        return reply;
    }

    /** A mail attachment of the signed-in user, picked by the posted ppf_usrkey_psf0 / ppf_keyid_seq_psf0. */
    static Reply nMailDownload(StandInServer server, Request r) {
        Map<String, String> account = server.find("n_mail_accounts", "user_id", uid(r));
        for (Map<String, String> f : server.table("n_mail_files")) {
            if (account != null && listed(account, "mails", f.get("mail"))
                    && f.get("usrkey").equals(r.param("ppf_usrkey_psf0")) && f.get("keyid_seq").equals(r.param("ppf_keyid_seq_psf0"))) {
                return Reply.bytes("text/plain; charset=UTF-8", f.get("content").getBytes(StandardCharsets.UTF_8));
            }
        }
        return Reply.error(ERROR, "ファイルが見つかりません");
    }
}
