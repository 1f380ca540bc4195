/*
 * Stand-in server paths for topics, users and workflow (part of StandInServer, the stand-in for the app's server).
 * Records come from stubs/data/topic_user.json: topic_types, topics, topic_comments, topic_attachments,
 * user_profiles (profile fields and photo colour of the seeded users, by user_id), workflows,
 * workflow_fields, workflow_attachments and workflow_routes. Projects are the groups of
 * stubs/data/schedule.json (those without a list_id), whose members lists name their users.
 */
package standin;

import static standin.StandInServer.el;
import static standin.StandInServer.enc;
import static standin.StandInServer.page;

import java.awt.Color;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.StandInServer.Reply;
import standin.StandInServer.Request;

final class TopicUserRoutes {

    /** Topics per list page, comments per detail page, users per directory page, workflows per page. */
    static final int TOPIC_PAGE = 5;
    static final int COMMENT_PAGE = 5;
    static final int USER_PAGE = 2;
    static final int WORKFLOW_PAGE = 10;
    /** Longest comment the topic and workflow screens may send. */
    static final int COMMENT_LIMIT = 200;

    private TopicUserRoutes() {
    }

    static void register(StandInServer server) {
        new TopicUserRoutes().routes(server);
    }

    private StandInServer s;

    private void routes(StandInServer server) {
        s = server;
        s.on("url_gw_topic_list", this::topicList);
        s.on("url_gw_topic_filter", this::topicFilter);
        s.on("url_gw_topic_detail", this::topicDetail);
        s.on("url_gw_topic_register", this::topicRegister);
        s.on("url_gw_topic_delete", this::topicDelete);
        s.on("url_gw_user_list", this::userList);
        s.on("url_gw_user_detail", this::userDetail);
        s.on("url_common_getuserimage", this::userImage);
        s.on("url_gw_workflow_list", this::workflowList);
        s.on("url_gw_workflow_detail", this::workflowDetail);
        s.on("url_gw_workflow_process", this::workflowProcess);
    }

    static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmm"));
    }

    private String nextId(String table, String field) {
        int max = 0;
        for (Map<String, String> row : s.table(table)) {
            try {
                max = Math.max(max, Integer.parseInt(row.getOrDefault(field, "0")));
            } catch (NumberFormatException e) {
                // ids that are not numbers don't count
            }
        }
        return String.valueOf(max + 1);
    }

    private String userName(String userId) {
        Map<String, String> u = s.find("users", "user_id", userId);
        return u == null ? "" : u.get("name");
    }

    private Map<String, String> profile(String userId) {
        Map<String, String> p = s.find("user_profiles", "user_id", userId);
        return p == null ? Map.of() : p;
    }

    /** The projects (groups without a list_id, which are personal lists). */
    private List<Map<String, String>> projects() {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> g : s.table("groups")) {
            if (g.getOrDefault("list_id", "").isEmpty()) {
                list.add(g);
            }
        }
        return list;
    }

    private String projectName(String projectId) {
        Map<String, String> p = s.find("groups", "project_id", projectId);
        return p == null ? "" : p.get("project_name");
    }

    /** The first project the user belongs to ("" when none). */
    private String projectOf(String userId) {
        for (Map<String, String> g : projects()) {
            if (StandInServer.member(g, userId)) {
                return g.get("project_id");
            }
        }
        return "";
    }

    private String typeName(String typeId) {
        Map<String, String> t = s.find("topic_types", "type_id", typeId);
        return t == null ? "" : t.get("name");
    }

    private static Reply message(String text) {
        return Reply.xml("<result>" + el("message", enc(text)) + "</result>");
    }

    // ---------------------------------------------------------------- topics

    private List<Map<String, String>> comments(String topicId) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> c : s.table("topic_comments")) {
            if (topicId.equals(c.get("topic_id"))) {
                list.add(c);
            }
        }
        list.sort(Comparator.comparing(c -> c.get("created_at")));
        return list;
    }

    Reply topicList(Request r) {
        String projectId = r.param("project_id");
        String typeId = r.param("type_id");
        String keyword = r.param("search_string");
        List<Map<String, String>> hits = new ArrayList<>();
        for (Map<String, String> t : s.table("topics")) {
            if ((projectId.isEmpty() || projectId.equals(t.get("project_id")))
                    && (typeId.isEmpty() || typeId.equals(t.get("type_id")))
                    && (keyword.isEmpty() || t.get("title").contains(keyword) || t.get("body").contains(keyword))) {
                hits.add(t);
            }
        }
        hits.sort(Comparator.comparing((Map<String, String> t) -> t.get("updated_at"))
                .thenComparing(t -> Integer.parseInt(t.get("topic_id"))).reversed());
        int page = page(r);
        int from = Math.min((page - 1) * TOPIC_PAGE, hits.size());
        int to = Math.min(from + TOPIC_PAGE, hits.size());
        StringBuilder sb = new StringBuilder("<result>").append(el("today", StandInServer.today()))
                .append(el("display_title", enc("トピック"))).append(el("page", String.valueOf(page)))
                .append(el("next_page", to < hits.size() ? "true" : "false")).append("<topic_list>");
        for (int i = from; i < to; i++) {
            Map<String, String> t = hits.get(i);
            boolean attached = s.find("topic_attachments", "topic_id", t.get("topic_id")) != null;
            sb.append("<topic_head>").append(el("index", String.valueOf(i - from)))
                    .append(el("topic_id", t.get("topic_id")))
                    .append(el("project_name", enc(projectName(t.get("project_id")))))
                    .append(el("title", enc(t.get("title")))).append(el("type_id", t.get("type_id")))
                    .append(el("type_name", enc(typeName(t.get("type_id")))))
                    .append(el("no_comment", t.get("no_comment"))).append(el("anonymous", t.get("anonymous")))
                    .append(el("comment_num", String.valueOf(comments(t.get("topic_id")).size())))
                    .append(el("attachment", attached ? "true" : "false"))
                    .append(el("updated_by", enc(userName(t.get("updated_by")))))
                    .append(el("updated_at", t.get("updated_at"))).append("</topic_head>");
        }
        return Reply.xml(sb.append("</topic_list></result>").toString());
    }

    Reply topicFilter(Request r) {
        StringBuilder sb = new StringBuilder("<result>").append(el("today", StandInServer.today()))
                .append(el("display_title", enc("トピック"))).append("<project_list>")
                .append("<project>").append(el("index", "0")).append(el("project_id", ""))
                .append(el("project_name", enc("すべて"))).append("</project>");
        int i = 1;
        for (Map<String, String> p : projects()) {
            sb.append("<project>").append(el("index", String.valueOf(i++))).append(el("project_id", p.get("project_id")))
                    .append(el("project_name", enc(p.get("project_name")))).append("</project>");
        }
        sb.append("</project_list><type_list>");
        i = 0;
        for (Map<String, String> t : s.table("topic_types")) {
            sb.append("<type>").append(el("index", String.valueOf(i++))).append(el("type_id", t.get("type_id")))
                    .append(el("type_name", enc(t.get("name")))).append("</type>");
        }
        return Reply.xml(sb.append("</type_list></result>").toString());
    }

    Reply topicDetail(Request r) {
        Map<String, String> t = s.find("topics", "topic_id", r.param("topic_id"));
        if (t == null) {
            return Reply.error(StandInServer.ERROR, "トピックが見つかりません");
        }
        String uid = r.user.get("user_id");
        List<Map<String, String>> all = comments(t.get("topic_id"));
        int page = page(r);
        int from = Math.min((page - 1) * COMMENT_PAGE, all.size());
        int to = Math.min(from + COMMENT_PAGE, all.size());
        StringBuilder sb = new StringBuilder("<result>").append(el("today", StandInServer.today()))
                .append(el("display_title", enc("トピック"))).append(el("user_id", uid))
                .append(el("user_name", enc(r.user.get("name"))))
                .append(el("has_photo", profile(uid).getOrDefault("has_photo", "false")))
                .append(el("page", String.valueOf(page))).append(el("next_page", to < all.size() ? "true" : "false"))
                .append("<topic>").append(el("topic_id", t.get("topic_id"))).append(el("project_id", t.get("project_id")))
                .append(el("project_name", enc(projectName(t.get("project_id"))))).append(el("title", enc(t.get("title"))))
                .append(el("type_id", t.get("type_id"))).append(el("type_name", enc(typeName(t.get("type_id")))))
                .append(el("topic_body", enc(t.get("body")))).append(el("no_comment", t.get("no_comment")))
                .append(el("anonymous", t.get("anonymous"))).append(el("comment_num", String.valueOf(all.size())))
                .append(el("updated_by", enc(userName(t.get("updated_by"))))).append(el("updated_at", t.get("updated_at")))
                .append(el("limit", String.valueOf(COMMENT_LIMIT))).append("<attachment_list>");
        int i = 0;
        for (Map<String, String> a : s.table("topic_attachments")) {
            if (t.get("topic_id").equals(a.get("topic_id"))) {
                sb.append("<attachment>").append(el("index", String.valueOf(i++)))
                        .append(el("attachment_id", a.get("attachment_id"))).append(el("file_info", enc(a.get("file_info"))))
                        .append(el("can_open", "true")).append("</attachment>");
            }
        }
        sb.append("</attachment_list><comment_list>");
        for (int c = from; c < to; c++) {
            Map<String, String> row = all.get(c);
            boolean anonymous = "1".equals(row.get("anonymous"));
            boolean self = uid.equals(row.get("user_id"));
            sb.append("<comment>").append(el("index", String.valueOf(c - from))).append(el("comment_id", row.get("comment_id")))
                    .append(el("user_id", anonymous ? "" : row.get("user_id")))
                    .append(el("has_photo", anonymous ? "false" : profile(row.get("user_id")).getOrDefault("has_photo", "false")))
                    .append(el("name", enc(anonymous ? "匿名" : userName(row.get("user_id")))))
                    .append(el("self", String.valueOf(self))).append(el("can_delete", String.valueOf(self)))
                    .append(el("body", enc(row.get("body")))).append("<attachment_list></attachment_list>")
                    .append(el("created_at", row.get("created_at"))).append("</comment>");
        }
        return Reply.xml(sb.append("</comment_list></topic></result>").toString());
    }

    /** A comment on topic_id; with an empty topic_id a new topic (first line the title, the rest its body). */
    Reply topicRegister(Request r) {
        String text = r.param("comment");
        String uid = r.user.get("user_id");
        if (text.trim().isEmpty()) {
            return Reply.error(StandInServer.ERROR, "本文を入力してください");
        }
        if (text.length() > COMMENT_LIMIT) {
            return Reply.error(StandInServer.ERROR, "本文は" + COMMENT_LIMIT + "文字以内で入力してください");
        }
        if (r.param("topic_id").isEmpty()) {
            int nl = text.indexOf('\n');
            if (nl >= 0 && text.substring(0, nl).trim().isEmpty()) {
                return Reply.error(StandInServer.ERROR, "1行目にタイトルを入力してください");
            }
            Map<String, String> t = new ConcurrentHashMap<>();
            t.put("topic_id", nextId("topics", "topic_id"));
            t.put("project_id", projectOf(uid));
            t.put("type_id", "1");
            t.put("title", nl < 0 ? text : text.substring(0, nl));
            t.put("body", nl < 0 ? "" : text.substring(nl + 1));
            t.put("no_comment", "false");
            t.put("anonymous", "false");
            t.put("created_by", uid);
            t.put("updated_by", uid);
            t.put("updated_at", now());
            s.table("topics").add(t);
            return message("トピックを登録しました");
        }
        Map<String, String> t = s.find("topics", "topic_id", r.param("topic_id"));
        if (t == null) {
            return Reply.error(StandInServer.ERROR, "トピックが見つかりません");
        }
        if ("true".equals(t.get("no_comment"))) {
            return Reply.error(StandInServer.ERROR, "このトピックにはコメントできません");
        }
        String anonymous = "1".equals(r.param("anonymous")) && "true".equals(t.get("anonymous")) ? "1" : "0";
        Map<String, String> c = new ConcurrentHashMap<>();
        c.put("comment_id", nextId("topic_comments", "comment_id"));
        c.put("topic_id", t.get("topic_id"));
        c.put("user_id", uid);
        c.put("body", text);
        c.put("anonymous", anonymous);
        c.put("created_at", now());
        s.table("topic_comments").add(c);
        t.put("updated_by", uid);
        t.put("updated_at", c.get("created_at"));
        return message("コメントを投稿しました");
    }

    /** Deletes the user's own comment; with an empty comment_id the user's own topic and its comments. */
    Reply topicDelete(Request r) {
        String uid = r.user.get("user_id");
        Map<String, String> t = s.find("topics", "topic_id", r.param("topic_id"));
        if (t == null) {
            return Reply.error(StandInServer.ERROR, "トピックが見つかりません");
        }
        if (r.param("comment_id").isEmpty()) {
            if (!uid.equals(t.get("created_by"))) {
                return Reply.error(StandInServer.ERROR, "このトピックは削除できません");
            }
            s.table("topics").remove(t);
            s.table("topic_comments").removeIf(c -> t.get("topic_id").equals(c.get("topic_id")));
            return message("トピックを削除しました");
        }
        Map<String, String> c = s.find("topic_comments", "comment_id", r.param("comment_id"));
        if (c == null || !t.get("topic_id").equals(c.get("topic_id")) || !uid.equals(c.get("user_id"))) {
            return Reply.error(StandInServer.ERROR, "このコメントは削除できません");
        }
        s.table("topic_comments").remove(c);
        return message("コメントを削除しました");
    }

    // ---------------------------------------------------------------- users

    private String userXml(Map<String, String> u, int index) {
        Map<String, String> p = profile(u.get("user_id"));
        String projectId = projectOf(u.get("user_id"));
        Map<String, String> company = s.find("company", "company_id", u.get("company_id"));
        return "<user>" + el("index", String.valueOf(index)) + el("user_id", u.get("user_id"))
                + el("project_id", projectId) + el("project_name", enc(projectName(projectId)))
                + el("has_photo", p.getOrDefault("has_photo", "false"))
                + el("self_introduction", enc(p.get("self_introduction"))) + el("name", enc(u.get("name")))
                + el("kana", enc(p.get("kana"))) + el("employee_id", p.get("employee_id"))
                + el("phone_number", p.get("phone_number")) + el("extension", p.get("extension"))
                + el("keitai_number", p.get("keitai_number")) + el("pc_mail_address", enc(p.get("pc_mail_address")))
                + el("keitai_mail_flag", p.getOrDefault("keitai_mail_flag", "false"))
                + el("keitai_mail_address", enc(p.get("keitai_mail_address")))
                + el("company_name", enc(company == null ? "" : company.get("name")))
                + el("department", enc(projectName(projectId)))
                + el("position", enc(p.get("position"))) + "</user>";
    }

    /** GwUserList's directory (type=list); the member pickers' requests (type=select) go to ScheduleRoutes. */
    Reply userList(Request r) {
        if (!r.param("type").equals("list")) {
            return ScheduleRoutes.userList(s, r);
        }
        Map<String, String> group = s.find("groups", "project_id", r.param("project_id"));
        String keyword = r.param("search_string");
        List<Map<String, String>> hits = new ArrayList<>();
        for (Map<String, String> u : s.table("users")) {
            Map<String, String> p = profile(u.get("user_id"));
            if ((group == null || StandInServer.member(group, u.get("user_id")))
                    && (keyword.isEmpty() || u.get("name").contains(keyword) || p.getOrDefault("kana", "").contains(keyword))) {
                hits.add(u);
            }
        }
        int page = page(r);
        int from = Math.min((page - 1) * USER_PAGE, hits.size());
        int to = Math.min(from + USER_PAGE, hits.size());
        StringBuilder sb = new StringBuilder("<result>").append(el("today", StandInServer.today()))
                .append(el("display_title", enc("ユーザー"))).append(el("page", String.valueOf(page)))
                .append(el("next_page", to < hits.size() ? "true" : "false")).append("<project_list>");
        int i = 0;
        for (Map<String, String> p : projects()) {
            sb.append("<project>").append(el("index", String.valueOf(i++))).append(el("project_id", p.get("project_id")))
                    .append(el("project_name", enc(p.get("project_name")))).append("</project>");
        }
        sb.append("</project_list><user_list>");
        for (int u = from; u < to; u++) {
            sb.append(userXml(hits.get(u), u - from));
        }
        return Reply.xml(sb.append("</user_list></result>").toString());
    }

    Reply userDetail(Request r) {
        Map<String, String> u = s.find("users", "user_id", r.param("user_id"));
        if (u == null) {
            return Reply.error(StandInServer.ERROR, "ユーザーが見つかりません");
        }
        return Reply.xml("<result>" + el("today", StandInServer.today()) + el("display_title", enc("ユーザー"))
                + userXml(u, 0) + "</result>");
    }

    /** The user's photo: a PNG in the colour of the profile (grey for users without one). */
    Reply userImage(Request r) throws java.io.IOException {
        if (s.find("users", "user_id", r.param("user_id")) == null) {
            return Reply.error(StandInServer.ERROR, "ユーザーが見つかりません");
        }
        return Reply.bytes("image/png", StandInServer.png(Color.decode(profile(r.param("user_id")).getOrDefault("photo_color", "#9E9E9E"))));
    }

    // ---------------------------------------------------------------- workflow

    private List<Map<String, String>> route(String formId) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> row : s.table("workflow_routes")) {
            if (formId.equals(row.get("form_id"))) {
                list.add(row);
            }
        }
        list.sort(Comparator.comparing(row -> Integer.parseInt(row.get("index"))));
        return list;
    }

    /** The route step that waits now: the first without a decision, while the request is still open. */
    private Map<String, String> ball(Map<String, String> wf) {
        if (!wf.get("status").endsWith("待ち")) {
            return null;
        }
        for (Map<String, String> step : route(wf.get("form_id"))) {
            if (step.getOrDefault("decision", "").isEmpty()) {
                return step;
            }
        }
        return null;
    }

    private boolean holds(Map<String, String> wf, String userId) {
        Map<String, String> step = ball(wf);
        return step != null && userId.equals(step.get("user_id"));
    }

    Reply workflowList(Request r) {
        String uid = r.user.get("user_id");
        String type = r.param("type");
        List<Map<String, String>> hits = new ArrayList<>();
        for (Map<String, String> wf : s.table("workflows")) {
            boolean open = wf.get("status").endsWith("待ち");
            boolean mine = uid.equals(wf.get("user_id"));
            if (("duty".equals(type) && holds(wf, uid)) || ("sentprogress".equals(type) && mine && open)
                    || ("sentresult".equals(type) && mine && !open)) {
                hits.add(wf);
            }
        }
        hits.sort(Comparator.comparing((Map<String, String> wf) -> wf.get("applied_at")).reversed());
        int page = page(r);
        int from = Math.min((page - 1) * WORKFLOW_PAGE, hits.size());
        int to = Math.min(from + WORKFLOW_PAGE, hits.size());
        StringBuilder sb = new StringBuilder("<result>").append(el("today", StandInServer.today()))
                .append(el("display_title", enc("ワークフロー"))).append(el("page", String.valueOf(page)))
                .append(el("next_page", to < hits.size() ? "true" : "false")).append("<wf_list>");
        for (int i = from; i < to; i++) {
            Map<String, String> wf = hits.get(i);
            sb.append("<wf_head>").append(el("index", String.valueOf(i - from))).append(el("form_id", wf.get("form_id")))
                    .append(el("form_name", enc(wf.get("form_name")))).append(el("subject", enc(wf.get("subject"))))
                    .append(el("project_id", wf.get("project_id"))).append(el("project_name", enc(projectName(wf.get("project_id")))))
                    .append(el("status_color", "")).append(el("status", enc(wf.get("status"))))
                    .append(el("user_id", wf.get("user_id"))).append(el("user_name", enc(userName(wf.get("user_id")))))
                    .append(el("applied_at", wf.get("applied_at"))).append("</wf_head>");
        }
        return Reply.xml(sb.append("</wf_list></result>").toString());
    }

    Reply workflowDetail(Request r) {
        Map<String, String> wf = s.find("workflows", "form_id", r.param("form_id"));
        if (wf == null) {
            return Reply.error(StandInServer.ERROR, "申請が見つかりません");
        }
        boolean acting = "1".equals(r.param("duty")) && holds(wf, r.user.get("user_id"));
        StringBuilder sb = new StringBuilder("<result>").append(el("today", StandInServer.today()))
                .append(el("display_title", enc("ワークフロー"))).append("<wf_form>")
                .append(el("form_id", wf.get("form_id"))).append(el("form_name", enc(wf.get("form_name"))))
                .append(el("subject", enc(wf.get("subject")))).append(el("user_name", enc(userName(wf.get("user_id")))))
                .append(el("applied_at", wf.get("applied_at"))).append(el("can_approve", String.valueOf(acting)))
                .append(el("can_reject", String.valueOf(acting))).append(el("limit", String.valueOf(COMMENT_LIMIT)))
                .append("<layout>");
        for (Map<String, String> f : s.table("workflow_fields")) {
            if (wf.get("form_id").equals(f.get("form_id"))) {
                sb.append("<part>").append(el("index", f.get("index"))).append(el("title", enc(f.get("title"))))
                        .append(el("type", "text")).append(el("value", enc(f.get("value")))).append("</part>");
            }
        }
        sb.append("</layout><attachment_list>");
        int i = 0;
        for (Map<String, String> a : s.table("workflow_attachments")) {
            if (wf.get("form_id").equals(a.get("form_id"))) {
                sb.append("<attachment>").append(el("index", String.valueOf(i++)))
                        .append(el("attachment_id", a.get("attachment_id"))).append(el("file_info", enc(a.get("file_info"))))
                        .append(el("can_open", "true")).append("</attachment>");
            }
        }
        sb.append("</attachment_list><wf_route_list>");
        Map<String, String> current = ball(wf);
        for (Map<String, String> step : route(wf.get("form_id"))) {
            sb.append("<wf_route>").append(el("index", step.get("index")))
                    .append(el("has_ball", String.valueOf(step == current)))
                    .append(el("approve_type", enc(step.get("approve_type")))).append(el("post_name", enc(step.get("post_name"))))
                    .append(el("route_user_name", enc(userName(step.get("user_id")))))
                    .append(el("decision", enc(step.getOrDefault("decision", ""))))
                    .append(el("comment", enc(step.getOrDefault("comment", ""))))
                    .append(el("approved_at", step.getOrDefault("approved_at", ""))).append("</wf_route>");
        }
        return Reply.xml(sb.append("</wf_route_list></wf_form></result>").toString());
    }

    /** approve moves the request to the next step (決裁済 after the last); reject and passback end it. */
    Reply workflowProcess(Request r) {
        Map<String, String> wf = s.find("workflows", "form_id", r.param("form_id"));
        if (wf == null || !holds(wf, r.user.get("user_id"))) {
            return Reply.error(StandInServer.ERROR, "この申請は処理できません");
        }
        String comment = r.param("comment");
        if (comment.length() > COMMENT_LIMIT) {
            return Reply.error(StandInServer.ERROR, "コメントは" + COMMENT_LIMIT + "文字以内で入力してください");
        }
        Map<String, String> step = ball(wf);
        String done;
        switch (r.param("type")) {
            case "approve":
                done = "決裁".equals(step.get("approve_type")) ? "決裁" : "承認";
                break;
            case "reject":
                done = "却下";
                break;
            case "passback":
                done = "差し戻し";
                break;
            default:
                return Reply.error(StandInServer.ERROR, "処理の種類が正しくありません");
        }
        step.put("decision", done);
        step.put("comment", comment);
        step.put("approved_at", now());
        if (!done.equals("承認") && !done.equals("決裁")) {
            wf.put("status", done);
        } else {
            Map<String, String> next = ball(wf);
            wf.put("status", next == null ? "決裁済" : ("決裁".equals(next.get("approve_type")) ? "決裁待ち" : "承認待ち"));
        }
        return message(done + "しました");
    }
}
