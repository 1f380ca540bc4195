/*
 * Stand-in server paths for daily reports and ToDo (part of StandInServer, the stand-in for the app's server).
 * Records (stubs/data/report_todo.json): "gw_report" (members = recipients, unread = recipients who
 * have not confirmed yet, which the menu counts), "gw_report_confirms", "gw_report_attachments",
 * "gw_report_subjects", "gw_report_importants", "gw_report_limits"; "gw_todo" (user_id = assignee,
 * timelimit_flag "true" = no deadline), "gw_todo_history", "gw_todo_categories", "gw_todo_ranks",
 * "gw_todo_limits". Projects are the "groups" of the schedule records (those without a list_id);
 * url_gw_user_list, which the member pickers post, is served by ScheduleRoutes.
 */
package standin;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.StandInServer.Reply;
import standin.StandInServer.Request;

import static standin.StandInServer.el;
import static standin.StandInServer.enc;
import static standin.StandInServer.member;

final class ReportTodoRoutes {

    /** Reports and ToDos per page of the lists. */
    static final int PER_PAGE = 10;

    private ReportTodoRoutes() {
    }

    static void register(StandInServer server) {
        server.on("url_gw_report_list", r -> reportList(server, r));
        server.on("url_gw_report_edit", r -> reportEdit(server, r));
        server.on("url_gw_report_register", r -> reportRegister(server, r));
        server.on("url_gw_report_detail", r -> reportDetail(server, r));
        server.on("url_gw_report_confirm", r -> reportConfirm(server, r));
        server.on("url_gw_todo_list", r -> todoList(server, r));
        server.on("url_gw_todo_detail", r -> todoDetail(server, r));
        server.on("url_gw_todo_edit", r -> todoEdit(server, r));
        server.on("url_gw_todo_register", r -> todoRegister(server, r));
        server.on("url_gw_todo_complete", r -> todoComplete(server, r));
        server.on("url_gw_todo_delete", r -> todoDelete(server, r));
    }

    // ---------------------------------------------------------------- shared

    static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
    }

    /** Seed dates (yyyyMMdd, yyyyMMddHHmm) padded to the 14 digits the screens format. */
    static String stamp(String v) {
        StringBuilder sb = new StringBuilder(v == null ? "" : v);
        while (sb.length() < 14) {
            sb.append('0');
        }
        return sb.toString();
    }

    static String userName(StandInServer s, String userId) {
        Map<String, String> u = s.find("users", "user_id", userId == null ? "" : userId);
        return u == null ? "" : u.get("name");
    }

    static String menuTitle(StandInServer s, String id) {
        Map<String, String> m = s.find("menus", "id", id);
        return m == null ? "" : m.get("title");
    }

    static String projectName(StandInServer s, String projectId) {
        Map<String, String> p = s.find("groups", "project_id", projectId == null ? "" : projectId);
        return p == null ? "" : p.get("project_name");
    }

    /** The projects (groups without a list id) the user belongs to. */
    static List<Map<String, String>> projects(StandInServer s, String userId) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> g : s.table("groups")) {
            if (g.getOrDefault("list_id", "").isEmpty() && member(g, userId)) {
                list.add(g);
            }
        }
        return list;
    }

    static int nextId(StandInServer s, String table, String field) {
        int max = 0;
        for (Map<String, String> row : s.table(table)) {
            max = Math.max(max, Integer.parseInt(row.get(field)));
        }
        return max + 1;
    }

    static int page(Request r) {
        return r.param("page").isEmpty() ? 1 : Integer.parseInt(r.param("page"));
    }

    static Reply done(String message) {
        return Reply.xml("<result>" + el("message", enc(message)) + "</result>");
    }

    // ---------------------------------------------------------------- daily reports

    static Map<String, String> confirmOf(StandInServer s, String reportId, String userId) {
        for (Map<String, String> c : s.table("gw_report_confirms")) {
            if (reportId.equals(c.get("report_id")) && userId.equals(c.get("user_id"))) {
                return c;
            }
        }
        return null;
    }

    /** For a recipient whether he confirmed it; for the writer whether every recipient did. */
    static boolean checked(StandInServer s, Map<String, String> report, String userId) {
        if (member(report, userId)) {
            return confirmOf(s, report.get("report_id"), userId) != null;
        }
        return report.getOrDefault("unread", "").isEmpty();
    }

    static String importantName(StandInServer s, String id) {
        Map<String, String> i = s.find("gw_report_importants", "important_id", id == null ? "" : id);
        return i == null ? "" : i.get("important_name");
    }

    static Reply reportList(StandInServer s, Request r) {
        String uid = r.user.get("user_id");
        String filter = r.param("checked");
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> rep : s.table("gw_report")) {
            if (!uid.equals(rep.get("created_by")) && !member(rep, uid)) {
                continue;
            }
            boolean checked = checked(s, rep, uid);
            if ((filter.equals("0") && checked) || (filter.equals("1") && !checked)) {
                continue;
            }
            rows.add(rep);
        }
        rows.sort(Comparator.comparing((Map<String, String> m) -> stamp(m.get("created_at"))).reversed());
        int page = page(r);
        int first = Math.min(rows.size(), (page - 1) * PER_PAGE);
        int last = Math.min(rows.size(), first + PER_PAGE);
        StringBuilder sb = new StringBuilder("<result>").append(el("today", StandInServer.today()))
                .append(el("display_title", enc(menuTitle(s, "gw_report")))).append(el("page", String.valueOf(page)))
                .append(el("next_page", String.valueOf(last < rows.size()))).append("<report_list>");
        for (int i = first; i < last; i++) {
            Map<String, String> rep = rows.get(i);
            boolean attached = s.find("gw_report_attachments", "report_id", rep.get("report_id")) != null;
            sb.append("<report_head>").append(el("index", String.valueOf(i - first)))
                    .append(el("report_id", rep.get("report_id"))).append(el("subject", enc(rep.get("subject"))))
                    .append(el("subtitle", enc(rep.get("subtitle")))).append(el("important_id", rep.get("important_id")))
                    .append(el("important_name", enc(importantName(s, rep.get("important_id")))))
                    .append(el("attachment", String.valueOf(attached)))
                    .append(el("checked", String.valueOf(checked(s, rep, uid))))
                    .append(el("self", String.valueOf(uid.equals(rep.get("created_by")))))
                    .append(el("created_by", enc(userName(s, rep.get("created_by")))))
                    .append(el("created_at", stamp(rep.get("created_at"))))
                    .append(el("project_name", enc(projectName(s, rep.get("project_id"))))).append("</report_head>");
        }
        return Reply.xml(sb.append("</report_list></result>").toString());
    }

    static Reply reportEdit(StandInServer s, Request r) {
        List<Map<String, String>> projects = projects(s, r.user.get("user_id"));
        Map<String, String> limits = s.table("gw_report_limits").get(0);
        StringBuilder sb = new StringBuilder("<result>").append(el("today", StandInServer.today()))
                .append(el("display_title", enc(menuTitle(s, "gw_report")))).append("<project_list>");
        for (int i = 0; i < projects.size(); i++) {
            sb.append("<project>").append(el("index", String.valueOf(i)))
                    .append(el("project_id", projects.get(i).get("project_id")))
                    .append(el("project_name", enc(projects.get(i).get("project_name")))).append("</project>");
        }
        sb.append("</project_list><subject_list>");
        List<Map<String, String>> subjects = s.table("gw_report_subjects");
        for (int i = 0; i < subjects.size(); i++) {
            sb.append("<subject>").append(el("index", String.valueOf(i)))
                    .append(el("subject_id", subjects.get(i).get("subject_id")))
                    .append(el("subject_name", enc(subjects.get(i).get("subject_name")))).append("</subject>");
        }
        sb.append("</subject_list><important_list>");
        List<Map<String, String>> importants = s.table("gw_report_importants");
        for (int i = 0; i < importants.size(); i++) {
            sb.append("<important>").append(el("index", String.valueOf(i)))
                    .append(el("important_id", importants.get(i).get("important_id")))
                    .append(el("important_name", enc(importants.get(i).get("important_name")))).append("</important>");
        }
        sb.append("</important_list><report_edit>")
                .append(el("project_id", projects.isEmpty() ? "" : projects.get(0).get("project_id")))
                .append("<subject>").append(el("type", "select")).append(el("value", subjects.get(0).get("subject_id"))).append("</subject>")
                .append("<subtitle>").append(el("type", "text")).append(el("limit", limits.get("subtitle_limit"))).append("</subtitle>")
                .append("<body>").append(el("type", "textarea")).append(el("limit", limits.get("body_limit"))).append("</body>")
                .append("<important>").append(el("type", "select")).append(el("value", importants.get(0).get("important_id"))).append("</important>")
                .append("</report_edit>");
        return Reply.xml(sb.append("</result>").toString());
    }

    static Reply reportRegister(StandInServer s, Request r) {
        Map<String, String> limits = s.table("gw_report_limits").get(0);
        String subtitle = r.param("subtitle");
        if (r.param("user_id").isEmpty()) {
            return Reply.error(StandInServer.ERROR, "報告先を選択してください");
        }
        if (subtitle.isEmpty() || subtitle.length() > Integer.parseInt(limits.get("subtitle_limit"))) {
            return Reply.error(StandInServer.ERROR, "表題を" + limits.get("subtitle_limit") + "文字以内で入力してください");
        }
        if (r.param("body").length() > Integer.parseInt(limits.get("body_limit"))) {
            return Reply.error(StandInServer.ERROR, "報告内容を" + limits.get("body_limit") + "文字以内で入力してください");
        }
        if (s.find("groups", "project_id", r.param("project_id")) == null) {
            return Reply.error(StandInServer.ERROR, "グループが見つかりません");
        }
        for (String id : r.param("user_id").split(",")) {
            if (s.find("users", "user_id", id) == null) {
                return Reply.error(StandInServer.ERROR, "報告先のユーザーが見つかりません");
            }
        }
        Map<String, String> rep = new ConcurrentHashMap<>();
        rep.put("report_id", String.valueOf(nextId(s, "gw_report", "report_id")));
        rep.put("project_id", r.param("project_id"));
        rep.put("subject", r.param("subject"));
        rep.put("subtitle", subtitle);
        rep.put("body", r.param("body"));
        rep.put("important_id", r.param("important_id"));
        rep.put("created_by", r.user.get("user_id"));
        rep.put("created_at", now());
        rep.put("members", r.param("user_id"));
        rep.put("unread", r.param("user_id"));
        s.table("gw_report").add(rep);
        return done("日報「" + subtitle + "」を登録しました");
    }

    static Reply reportDetail(StandInServer s, Request r) {
        String uid = r.user.get("user_id");
        Map<String, String> rep = s.find("gw_report", "report_id", r.param("report_id"));
        if (rep == null || (!uid.equals(rep.get("created_by")) && !member(rep, uid))) {
            return Reply.error(StandInServer.ERROR, "日報が見つかりません");
        }
        String id = rep.get("report_id");
        boolean canConfirm = member(rep, uid);
        StringBuilder sb = new StringBuilder("<result>").append(el("today", StandInServer.today()))
                .append(el("display_title", enc(menuTitle(s, "gw_report")))).append("<report>")
                .append(el("report_id", id)).append(el("project_id", rep.get("project_id")))
                .append(el("project_name", enc(projectName(s, rep.get("project_id")))))
                .append(el("subject", enc(rep.get("subject")))).append(el("subtitle", enc(rep.get("subtitle"))))
                .append(el("text_body", enc(rep.get("body"))))
                .append(el("important_name", enc(importantName(s, rep.get("important_id"))))).append("<attachment_list>");
        int a = 0;
        for (Map<String, String> att : s.table("gw_report_attachments")) {
            if (id.equals(att.get("report_id"))) {
                sb.append("<attachment>").append(el("index", String.valueOf(a++)))
                        .append(el("attachment_id", att.get("attachment_id"))).append(el("can_open", "true"))
                        .append(el("file_info", enc(att.get("file_name") + " (" + att.get("size") + ")"))).append("</attachment>");
            }
        }
        sb.append("</attachment_list>").append(el("can_confirm", String.valueOf(canConfirm)))
                .append(el("self", String.valueOf(uid.equals(rep.get("created_by")))))
                .append(el("created_by", enc(userName(s, rep.get("created_by")))))
                .append(el("created_at", stamp(rep.get("created_at"))))
                .append(el("checked", String.valueOf(checked(s, rep, uid))))
                .append(el("limit", s.table("gw_report_limits").get(0).get("body_limit"))).append("<member_confirm_list>");
        // With can_confirm the viewer's own entry comes first (the screen takes entry 0 as his own).
        List<String> ids = new ArrayList<>(List.of(rep.getOrDefault("members", "").split(",")));
        if (canConfirm) {
            ids.remove(uid);
            ids.add(0, uid);
        }
        int i = 0;
        for (String m : ids) {
            Map<String, String> c = confirmOf(s, id, m);
            sb.append("<member_confirm>").append(el("index", String.valueOf(i++))).append(el("user_id", m))
                    .append(el("has_photo", "false")).append(el("name", enc(userName(s, m))))
                    .append(el("comment", enc(c == null ? "" : c.get("comment"))))
                    .append(el("commented_at", c == null ? "" : stamp(c.get("commented_at"))))
                    .append(el("confirm", String.valueOf(c != null))).append("</member_confirm>");
        }
        return Reply.xml(sb.append("</member_confirm_list></report></result>").toString());
    }

    static Reply reportConfirm(StandInServer s, Request r) {
        String uid = r.user.get("user_id");
        Map<String, String> rep = s.find("gw_report", "report_id", r.param("report_id"));
        if (rep == null || !member(rep, uid)) {
            return Reply.error(StandInServer.ERROR, "この日報は確認できません");
        }
        Map<String, String> c = confirmOf(s, rep.get("report_id"), uid);
        if (c == null) {
            c = new ConcurrentHashMap<>();
            c.put("report_id", rep.get("report_id"));
            c.put("user_id", uid);
            s.table("gw_report_confirms").add(c);
        }
        c.put("comment", r.param("comment"));
        c.put("commented_at", now());
        List<String> unread = new ArrayList<>(List.of(rep.getOrDefault("unread", "").split(",")));
        unread.remove(uid);
        rep.put("unread", String.join(",", unread));
        return done("日報「" + rep.get("subtitle") + "」を確認済にしました");
    }

    // ---------------------------------------------------------------- ToDo

    static boolean involved(Map<String, String> todo, String uid) {
        return uid.equals(todo.get("user_id")) || uid.equals(todo.get("created_by"));
    }

    static List<Map<String, String>> history(StandInServer s, String todoId) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> h : s.table("gw_todo_history")) {
            if (todoId.equals(h.get("todo_id"))) {
                list.add(h);
            }
        }
        return list;
    }

    static String historyXml(StandInServer s, String todoId) {
        StringBuilder sb = new StringBuilder("<todo_history_list>");
        int i = 0;
        for (Map<String, String> h : history(s, todoId)) {
            sb.append("<todo_history>").append(el("index", String.valueOf(i++))).append(el("user_id", h.get("user_id")))
                    .append(el("user_name", enc(userName(s, h.get("user_id")))))
                    .append(el("created_at", stamp(h.get("created_at")))).append("</todo_history>");
        }
        return sb.append("</todo_history_list>").toString();
    }

    static String todoXml(StandInServer s, Map<String, String> t, int index, String uid) {
        Map<String, String> rank = s.find("gw_todo_ranks", "rank_id", t.getOrDefault("rank_id", ""));
        Map<String, String> category = s.find("gw_todo_categories", "todo_category_id", t.getOrDefault("todo_category_id", ""));
        boolean complete = "true".equals(t.get("complete"));
        boolean mine = involved(t, uid);
        return new StringBuilder("<todo>").append(el("index", String.valueOf(index))).append(el("todo_id", t.get("todo_id")))
                .append(el("timelimit_date", t.get("timelimit_date"))).append(el("timelimit_flag", t.get("timelimit_flag")))
                .append(el("todo_name", enc(t.get("name")))).append(el("body", enc(t.get("body"))))
                .append(el("rank_color", rank == null ? "" : rank.get("rank_color")))
                .append(el("rank", enc(rank == null ? "" : rank.get("rank_name")))).append(el("user_id", t.get("user_id")))
                .append(el("user_name", enc(userName(s, t.get("user_id")))))
                .append(el("todo_category", enc(category == null || "0".equals(category.get("todo_category_id")) ? "" : category.get("name"))))
                .append(el("project_id", t.get("project_id"))).append(el("project_name", enc(projectName(s, t.get("project_id")))))
                .append(el("complete", enc(complete ? "完了" : "未完了")))
                .append(el("can_edit", String.valueOf(mine))).append(el("can_delete", String.valueOf(mine)))
                .append(el("can_cancel", String.valueOf(mine && complete)))
                .append(el("can_change_todo_user", String.valueOf(uid.equals(t.get("created_by")))))
                .append(el("can_complete", String.valueOf(mine && !complete))).append(el("company_address", ""))
                .append(historyXml(s, t.get("todo_id"))).append("</todo>").toString();
    }

    static Reply todoList(StandInServer s, Request r) {
        String uid = r.user.get("user_id");
        boolean completed = r.param("type").equals("complete");
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> t : s.table("gw_todo")) {
            if (involved(t, uid) && completed == "true".equals(t.get("complete"))) {
                rows.add(t);
            }
        }
        // Deadlines first (earliest first), then those without one.
        rows.sort(Comparator.comparing((Map<String, String> t) -> "true".equals(t.get("timelimit_flag")) ? "99999999" : t.get("timelimit_date"))
                .thenComparing(t -> Integer.parseInt(t.get("todo_id"))));
        int page = page(r);
        int first = Math.min(rows.size(), (page - 1) * PER_PAGE);
        int last = Math.min(rows.size(), first + PER_PAGE);
        StringBuilder sb = new StringBuilder("<result>").append(el("today", StandInServer.today()))
                .append(el("display_title", enc(menuTitle(s, "gw_todo")))).append(el("page", String.valueOf(page)))
                .append(el("next_page", String.valueOf(last < rows.size()))).append("<todo_list>");
        for (int i = first; i < last; i++) {
            sb.append(todoXml(s, rows.get(i), i - first, uid));
        }
        return Reply.xml(sb.append("</todo_list></result>").toString());
    }

    static Map<String, String> visibleTodo(StandInServer s, Request r) {
        Map<String, String> t = s.find("gw_todo", "todo_id", r.param("todo_id"));
        return t != null && involved(t, r.user.get("user_id")) ? t : null;
    }

    static Reply todoDetail(StandInServer s, Request r) {
        Map<String, String> t = visibleTodo(s, r);
        if (t == null) {
            return Reply.error(StandInServer.ERROR, "ToDoが見つかりません");
        }
        return Reply.xml("<result>" + el("today", StandInServer.today()) + el("display_title", enc(menuTitle(s, "gw_todo")))
                + todoXml(s, t, 0, r.user.get("user_id")) + "</result>");
    }

    static String field(String name, String type, String limit, String value, String required) {
        StringBuilder sb = new StringBuilder("<" + name + ">");
        if (type != null) {
            sb.append(el("type", type));
        }
        if (limit != null) {
            sb.append(el("limit", limit));
        }
        sb.append(el("value", enc(value)));
        if (required != null) {
            sb.append(el("required", required));
        }
        return sb.append("</" + name + ">").toString();
    }

    static Reply todoEdit(StandInServer s, Request r) {
        String uid = r.user.get("user_id");
        Map<String, String> t = null;
        if (!r.param("todo_id").isEmpty()) {
            t = visibleTodo(s, r);
            if (t == null) {
                return Reply.error(StandInServer.ERROR, "ToDoが見つかりません");
            }
        }
        List<Map<String, String>> projects = projects(s, uid);
        Map<String, String> limits = s.table("gw_todo_limits").get(0);
        StringBuilder sb = new StringBuilder("<result>").append(el("today", StandInServer.today()))
                .append(el("display_title", enc(menuTitle(s, "gw_todo")))).append("<project_list>");
        for (int i = 0; i < projects.size(); i++) {
            sb.append("<project>").append(el("index", String.valueOf(i)))
                    .append(el("project_id", projects.get(i).get("project_id")))
                    .append(el("project_name", enc(projects.get(i).get("project_name")))).append("</project>");
        }
        sb.append("</project_list><category_list>");
        List<Map<String, String>> categories = s.table("gw_todo_categories");
        for (int i = 0; i < categories.size(); i++) {
            sb.append("<category>").append(el("index", String.valueOf(i)))
                    .append(el("todo_category_id", categories.get(i).get("todo_category_id")))
                    .append(el("name", enc(categories.get(i).get("name")))).append("</category>");
        }
        sb.append("</category_list><rank_list>");
        List<Map<String, String>> ranks = s.table("gw_todo_ranks");
        for (int i = 0; i < ranks.size(); i++) {
            sb.append("<rank>").append(el("index", String.valueOf(i))).append(el("rank_id", ranks.get(i).get("rank_id")))
                    .append(el("rank_name", enc(ranks.get(i).get("rank_name")))).append("</rank>");
        }
        sb.append("</rank_list><todo_edit>");
        if (t == null) {
            // A new ToDo: the user himself in his first project, no deadline, the middle rank.
            sb.append(el("todo_id", "")).append(el("todo_category_id", categories.get(0).get("todo_category_id")))
                    .append(field("name", "text", limits.get("name_limit"), "", "true"))
                    .append(el("project_id", projects.isEmpty() ? "" : projects.get(0).get("project_id")))
                    .append(el("user_id", uid)).append(el("user_name", enc(r.user.get("name"))))
                    .append(el("can_change_todo_user", "true")).append("<todo_history_list></todo_history_list>")
                    .append(field("timelimit_date", null, null, "", null)).append(field("timelimit_flag", null, null, "true", null))
                    .append(field("rank", null, null, ranks.get(ranks.size() / 2).get("rank_id"), null))
                    .append(field("body", "textarea", limits.get("body_limit"), "", null))
                    .append(field("alarm_flag", null, null, "false", null));
        } else {
            sb.append(el("todo_id", t.get("todo_id"))).append(el("todo_category_id", t.getOrDefault("todo_category_id", "")))
                    .append(field("name", "text", limits.get("name_limit"), t.get("name"), "true"))
                    .append(el("project_id", t.get("project_id"))).append(el("user_id", t.get("user_id")))
                    .append(el("user_name", enc(userName(s, t.get("user_id")))))
                    .append(el("can_change_todo_user", String.valueOf(uid.equals(t.get("created_by")))))
                    .append(historyXml(s, t.get("todo_id")))
                    .append(field("timelimit_date", null, null, t.get("timelimit_date"), null))
                    .append(field("timelimit_flag", null, null, t.get("timelimit_flag"), null))
                    .append(field("rank", null, null, t.get("rank_id"), null))
                    .append(field("body", "textarea", limits.get("body_limit"), t.get("body"), null))
                    .append(field("alarm_flag", null, null, t.get("alarm_flag"), null));
        }
        return Reply.xml(sb.append("</todo_edit></result>").toString());
    }

    static Reply todoRegister(StandInServer s, Request r) {
        String uid = r.user.get("user_id");
        Map<String, String> limits = s.table("gw_todo_limits").get(0);
        Map<String, String> t = null;
        if (!r.param("todo_id").isEmpty()) {
            t = visibleTodo(s, r);
            if (t == null) {
                return Reply.error(StandInServer.ERROR, "ToDoが見つかりません");
            }
        }
        String name = r.param("name");
        if (name.isEmpty() || name.length() > Integer.parseInt(limits.get("name_limit"))) {
            return Reply.error(StandInServer.ERROR, "ToDo名を" + limits.get("name_limit") + "文字以内で入力してください");
        }
        if (s.find("users", "user_id", r.param("user_id")) == null) {
            return Reply.error(StandInServer.ERROR, "登録先が指定されていません");
        }
        if (s.find("groups", "project_id", r.param("project_id")) == null) {
            return Reply.error(StandInServer.ERROR, "プロジェクトが見つかりません");
        }
        if (s.find("gw_todo_ranks", "rank_id", r.param("rank_id")) == null) {
            return Reply.error(StandInServer.ERROR, "重要度が正しくありません");
        }
        boolean noLimit = r.param("timelimit_flag").equals("1");
        if (!noLimit && !r.param("timelimit_date").matches("\\d{8}")) {
            return Reply.error(StandInServer.ERROR, "期限を指定してください");
        }
        boolean added = t == null;
        if (added) {
            t = new ConcurrentHashMap<>();
            t.put("todo_id", String.valueOf(nextId(s, "gw_todo", "todo_id")));
            t.put("created_by", uid);
            t.put("complete", "false");
        }
        t.put("name", name);
        t.put("body", r.param("body"));
        t.put("project_id", r.param("project_id"));
        t.put("user_id", r.param("user_id"));
        t.put("todo_category_id", r.param("todo_category_id").isEmpty() ? "0" : r.param("todo_category_id"));
        t.put("rank_id", r.param("rank_id"));
        t.put("timelimit_flag", String.valueOf(noLimit));
        t.put("timelimit_date", noLimit ? "" : r.param("timelimit_date"));
        t.put("alarm_flag", String.valueOf(r.param("alarm_flag").equals("1")));
        if (added) {
            s.table("gw_todo").add(t);
        }
        Map<String, String> h = new ConcurrentHashMap<>();
        h.put("todo_id", t.get("todo_id"));
        h.put("user_id", uid);
        h.put("created_at", now());
        s.table("gw_todo_history").add(h);
        return done("ToDo「" + name + "」を" + (added ? "登録" : "更新") + "しました");
    }

    static Reply todoComplete(StandInServer s, Request r) {
        Map<String, String> t = visibleTodo(s, r);
        if (t == null) {
            return Reply.error(StandInServer.ERROR, "ToDoが見つかりません");
        }
        boolean complete = r.param("status").equals("complete");
        t.put("complete", String.valueOf(complete));
        return done("ToDo「" + t.get("name") + "」を" + (complete ? "完了にしました" : "未完了に戻しました"));
    }

    static Reply todoDelete(StandInServer s, Request r) {
        Map<String, String> t = visibleTodo(s, r);
        if (t == null) {
            return Reply.error(StandInServer.ERROR, "ToDoが見つかりません");
        }
        s.table("gw_todo").remove(t);
        s.table("gw_todo_history").removeIf(h -> t.get("todo_id").equals(h.get("todo_id")));
        return done("ToDo「" + t.get("name") + "」を削除しました");
    }
}
