/*
 * Stand-in server paths for SFA sales reports and saved searches (part of StandInServer, the stand-in for the app's server).
 * Reports are the rows of table sfa_reports (stubs/data/sales_report.json); customers, contact persons, deals,
 * contracts, inquiries and solutions are p-cust's and p-deal's tables, ToDos the gw_todo table, next schedules
 * the schedules table.
 */
package standin;

import static standin.StandInServer.el;
import static standin.StandInServer.enc;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import standin.StandInServer.Reply;
import standin.StandInServer.Request;

final class SalesReportRoutes {

    /** Rows per page of the report list. */
    static final int PAGE_SIZE = 5;

    private SalesReportRoutes() {
    }

    private StandInServer s;

    static void register(StandInServer server) {
        SalesReportRoutes r = new SalesReportRoutes();
        r.s = server;
        server.table("sfa_reports").forEach(r::visit);
        server.on("url_sfa_report_list", r::list);
        server.on("url_sfa_report_detail", r::detail);
        server.on("url_sfa_report_confirm", r::confirm);
        server.on("url_sfa_report_cancel_report_lock", r::cancelLock);
        server.on("url_sfa_report_edit", r::edit);
        server.on("url_sfa_report_register", r::register);
        server.on("url_sfa_search_list_get", r::searchList);
    }

    // ---- shared pieces ----

    static String v(Map<String, String> row, String field) {
        if (row == null) {
            return "";
        }
        String value = row.get(field);
        return value == null ? "" : value;
    }

    /** Seed dates may carry a space between the date and the time ("@today-1 1800"). */
    static String dt(String value) {
        return value == null ? "" : value.replace(" ", "");
    }

    static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmm"));
    }

    String userName(String id) {
        return v(s.find("users", "user_id", id), "name");
    }

    static List<String> ids(String commaList) {
        List<String> out = new ArrayList<>();
        for (String id : commaList == null ? new String[0] : commaList.split(",")) {
            if (!id.trim().isEmpty()) {
                out.add(id.trim());
            }
        }
        return out;
    }

    String head(String title) {
        return "<result>" + el("today", StandInServer.today()) + el("display_title", enc(title));
    }

    Map<String, String> confirmOf(String reportId, String userId) {
        for (Map<String, String> c : s.table("sfa_report_confirms")) {
            if (reportId.equals(c.get("daily_report_id")) && userId.equals(c.get("user_id"))) {
                return c;
            }
        }
        return null;
    }

    /** Whether the user may see the report: his own, or a submitted one. */
    static boolean visible(Map<String, String> rep, String uid) {
        return uid.equals(v(rep, "report_user_id")) || "1".equals(v(rep, "status_id"));
    }

    static boolean canEdit(Map<String, String> rep, String uid) {
        String lock = v(rep, "lock_user_id");
        return uid.equals(v(rep, "report_user_id")) && (lock.isEmpty() || lock.equals(uid));
    }

    /** The params of a saved search condition (cmn_t_search_condition_id) added to the request's own. */
    static void applySavedCondition(StandInServer server, Request r) {
        if (r.param("cmn_t_search_condition_id").isEmpty()) {
            return;
        }
        Map<String, String> c = server.find("sfa_search_conditions", "cmn_t_search_condition_id", r.param("cmn_t_search_condition_id"));
        Map<String, String> saved = new java.util.LinkedHashMap<>();
        StandInServer.parseForm(v(c, "params"), saved);
        saved.forEach(r.params::putIfAbsent);
    }

    // ---- list ----

    Reply list(Request r) {
        applySavedCondition(s, r);
        String uid = r.user.get("user_id");
        String today = StandInServer.today();
        String from = !r.param("from_date").isEmpty() ? r.param("from_date") : r.param("estimated_date_from");
        String to = !r.param("to_date").isEmpty() ? r.param("to_date") : r.param("estimated_date_to");
        String since = LocalDate.now().minusDays(14).format(DateTimeFormatter.BASIC_ISO_DATE);
        Predicate<Map<String, String>> p = rep -> visible(rep, uid);
        p = p.and(rep -> !r.param("type").equals("self") || uid.equals(v(rep, "report_user_id")));
        p = p.and(rep -> r.param("status").isEmpty() || r.param("status").equals(v(rep, "status_id")));
        p = p.and(rep -> !r.param("confirmed").equals("0")
                || (ids(v(rep, "r_members")).contains(uid) && confirmOf(v(rep, "daily_report_id"), uid) == null));
        p = p.and(rep -> from.isEmpty() || dt(v(rep, "report_date")).substring(0, 8).compareTo(from) >= 0);
        p = p.and(rep -> to.isEmpty() || dt(v(rep, "report_date")).substring(0, 8).compareTo(to) <= 0);
        p = p.and(rep -> !r.param("dailyreport14").equals("1") || dt(v(rep, "report_date")).compareTo(since) >= 0);
        p = p.and(rep -> !r.param("not_close").equals("1") || !"1".equals(v(rep, "closed")));
        for (String[] key : new String[][] {{"project_id", "project_id"}, {"user_id", "report_user_id"},
                {"cmn_m_customer_id", "cmn_m_customer_id"}, {"cmn_m_manager_id", "cmn_m_manager_id"}, {"evaluation", "evaluation_id"}}) {
            p = p.and(rep -> r.param(key[0]).isEmpty() || r.param(key[0]).equals(v(rep, key[1])));
        }
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> rep : s.table("sfa_reports")) {
            if (p.test(rep)) {
                rows.add(rep);
            }
        }
        rows.sort(Comparator.comparing((Map<String, String> rep) -> dt(v(rep, "report_date"))).reversed());
        int page = Math.max(1, DealContractRoutes.num(r.param("page"), 1));
        int start = Math.min(rows.size(), (page - 1) * PAGE_SIZE);
        int end = Math.min(rows.size(), start + PAGE_SIZE);
        StringBuilder sb = new StringBuilder(head("営業報告")).append(el("page", String.valueOf(page)))
                .append(el("next_page", String.valueOf(end < rows.size()))).append("<sfa_report_list>");
        int i = 0;
        for (Map<String, String> rep : rows.subList(start, end)) {
            String id = v(rep, "daily_report_id");
            String cust = v(rep, "cmn_m_customer_id");
            String mgr = v(rep, "cmn_m_manager_id");
            sb.append("<sfa_report_head>").append(el("index", String.valueOf(i++))).append(el("daily_report_id", id))
                    .append(el("self", String.valueOf(uid.equals(v(rep, "report_user_id")))))
                    .append(el("checked", String.valueOf(confirmOf(id, uid) != null)))
                    .append(el("can_edit", String.valueOf(canEdit(rep, uid))))
                    .append(el("status_id", v(rep, "status_id"))).append(el("status_label", enc(v(rep, "status_label"))))
                    .append(el("evaluation_id", v(rep, "evaluation_id").isEmpty() ? "0" : v(rep, "evaluation_id")))
                    .append(el("report_user_id", v(rep, "report_user_id")))
                    .append(el("report_user_name", enc(userName(v(rep, "report_user_id")))))
                    .append(el("report_date", dt(v(rep, "report_date")))).append(el("schedule_date", dt(v(rep, "schedule_date"))))
                    .append(el("schedule_title", enc(v(rep, "schedule_title"))))
                    .append(el("cmn_m_customer_id", cust))
                    .append(el("customer_name", enc(v(s.find("customers", "cmn_m_customer_id", cust), "customer_name"))))
                    .append(el("cmn_m_manager_id", mgr))
                    .append(el("manager_name", enc(v(s.find("managers", "cmn_m_manager_id", mgr), "manager_name"))))
                    .append("</sfa_report_head>");
        }
        return Reply.xml(sb.append("</sfa_report_list></result>").toString());
    }

    // ---- detail ----

    String memberList(String list, String commaIds, boolean confirms, String reportId) {
        StringBuilder sb = new StringBuilder("<" + list + ">");
        int i = 0;
        for (String id : ids(commaIds)) {
            Map<String, String> c = confirms ? confirmOf(reportId, id) : null;
            sb.append("<member>").append(el("index", String.valueOf(i++))).append(el("user_id", id))
                    .append(el("name", enc(userName(id))));
            if (confirms) {
                sb.append(el("confirmed", String.valueOf(c != null))).append(el("updated_at", dt(v(c, "confirmed_at"))));
            }
            sb.append("</member>");
        }
        return sb.append("</" + list + ">").toString();
    }

    Reply detail(Request r) {
        Map<String, String> rep = s.find("sfa_reports", "daily_report_id", r.param("daily_report_id"));
        String uid = r.user.get("user_id");
        if (rep == null || !visible(rep, uid)) {
            return Reply.error(StandInServer.ERROR, "営業報告が見つかりません");
        }
        String id = v(rep, "daily_report_id");
        String cust = v(rep, "cmn_m_customer_id");
        String mgr = v(rep, "cmn_m_manager_id");
        Map<String, String> customer = s.find("customers", "cmn_m_customer_id", cust);
        Map<String, String> type = s.find("schedule_types", "type_id", v(rep, "ps_type_id"));
        Map<String, String> eval = s.find("sfa_report_evaluations", "evaluation_id", v(rep, "evaluation_id"));
        Map<String, String> project = s.find("divisions", "project_id", v(rep, "r_project_id"));
        boolean recipient = ids(v(rep, "r_members")).contains(uid);
        StringBuilder sb = new StringBuilder(head("営業報告")).append("<sfa_report>")
                .append(el("daily_report_id", id)).append(el("report_date", dt(v(rep, "report_date"))))
                .append(el("report_user_id", v(rep, "report_user_id")))
                .append(el("report_user_name", enc(userName(v(rep, "report_user_id")))))
                .append(el("status_id", v(rep, "status_id"))).append(el("status_label", enc(v(rep, "status_label"))))
                .append(el("self", String.valueOf(uid.equals(v(rep, "report_user_id")))))
                .append(el("checked", String.valueOf(confirmOf(id, uid) != null)))
                .append(el("can_edit", String.valueOf(canEdit(rep, uid))))
                .append(el("can_confirm", String.valueOf(recipient && "1".equals(v(rep, "status_id")))))
                .append(el("can_comment", "true"))
                .append(el("can_cancel_report_lock", String.valueOf(!v(rep, "lock_user_id").isEmpty()
                        && (uid.equals(v(rep, "report_user_id")) || uid.equals(v(rep, "lock_user_id"))))))
                .append(el("message_id", v(rep, "message_id")))
                .append(el("ps_title", enc(v(rep, "ps_title")))).append(el("ps_event_start", dt(v(rep, "ps_event_start"))))
                .append(el("ps_event_end", dt(v(rep, "ps_event_end")))).append(el("ps_all_day", v(rep, "ps_all_day")))
                .append(el("ps_type_name", enc(v(type, "type_label")))).append(el("ps_whole", v(rep, "ps_whole")))
                .append(el("ps_google_detail_flag", String.valueOf(!v(rep, "google_description").isEmpty())))
                .append(el("ps_google_detail", enc(v(rep, "google_description"))))
                .append(memberList("ps_member_list", v(rep, "ps_members"), false, id))
                .append(el("r_project_id", v(rep, "r_project_id"))).append(el("r_project_name", enc(v(project, "project_name"))))
                .append(memberList("r_member_list", v(rep, "r_members"), true, id))
                .append(el("cmn_m_customer_id", cust)).append(el("customer_name", enc(v(customer, "customer_name"))))
                .append(el("customer_link", String.valueOf(!cust.isEmpty())))
                .append(el("cmn_m_manager_id", mgr))
                .append(el("manager_name", enc(v(s.find("managers", "cmn_m_manager_id", mgr), "manager_name"))))
                .append(el("manager_link", String.valueOf(!mgr.isEmpty())))
                .append(el("cognitive_route", enc(v(customer, "cognitive_route"))))
                .append(el("district", enc(CustomerGoodsRoutes.levelTitles("area", v(customer, "area")))))
                .append(el("evaluation_id", v(rep, "evaluation_id"))).append(el("evaluation_label", enc(v(eval, "evaluation_label"))))
                .append(el("memo", enc(v(rep, "memo"))));
        Map<String, String> deal = s.find("negotiations", "negotiation_id", v(rep, "negotiation_id"));
        sb.append(el("negotiation_flag", String.valueOf(deal != null)));
        if (deal != null) {
            sb.append("<negotiation>").append(el("negotiation_id", v(deal, "negotiation_id")))
                    .append(el("hide_n_goods", "1")).append(el("hide_n_manager", "1"))
                    .append("<display_item>").append(el("index", "0")).append(el("table_id", "4")).append(el("item_id", "101"))
                    .append(el("item_disp_name", enc("商談名"))).append(el("view_disp_name", enc("商談名")))
                    .append(el("item_type", "0")).append(el("input_type", "text"))
                    .append(el("value", enc(v(deal, "negotiation_name")))).append(el("view_name", enc(v(deal, "negotiation_name"))))
                    .append("</display_item></negotiation>");
        }
        Map<String, String> contract = s.find("contracts", "contract_id", v(rep, "contract_id"));
        sb.append(el("contract_flag", String.valueOf(contract != null)));
        if (contract != null) {
            sb.append("<contract>").append(el("contract_id", v(contract, "contract_id")))
                    .append(el("classify_label", enc(v(contract, "classify_name")))).append(el("status_label", enc(v(contract, "status_name"))))
                    .append(el("date_from", v(contract, "contract_date_from"))).append(el("date_to", v(contract, "contract_date_to")))
                    .append(el("payment_method_label", enc(v(contract, "payment_method_name"))))
                    .append(el("notice_information", enc(v(contract, "notice_information")))).append("</contract>");
        }
        boolean custcase = !v(rep, "case_id").isEmpty() || !v(rep, "custcase_subject").isEmpty() || !v(rep, "solution_detail").isEmpty();
        sb.append(el("custcase_flag", String.valueOf(custcase)));
        if (custcase) {
            sb.append("<custcase>").append(el("case_id", v(rep, "case_id")))
                    .append(el("custcase_subject", enc(v(rep, "custcase_subject"))))
                    .append(el("custcase_description", enc(v(rep, "custcase_description"))))
                    .append(el("solution_id", v(rep, "solution_id"))).append(el("solution_detail", enc(v(rep, "solution_detail"))))
                    .append("</custcase>");
        }
        List<String> todos = ids(v(rep, "todos"));
        sb.append(el("todo_flag", String.valueOf(!todos.isEmpty()))).append("<todo_list>");
        int i = 0;
        for (String tid : todos) {
            Map<String, String> t = s.find("gw_todo", "todo_id", tid);
            if (t != null) {
                sb.append("<todo>").append(el("index", String.valueOf(i++))).append(el("todo_id", tid))
                        .append(el("todo_name", enc(v(t, "name"))))
                        .append(el("todo_timelimit", enc("true".equals(v(t, "timelimit_flag")) ? "期限なし"
                                : v(t, "timelimit_date").replaceFirst("(\\d{4})(\\d{2})(\\d{2})", "$1/$2/$3"))))
                        .append("</todo>");
            }
        }
        sb.append("</todo_list><attachment_list></attachment_list>");
        Map<String, String> fs = s.find("schedules", "schedule_id", v(rep, "fs_schedule_id"));
        sb.append(el("fs_flag", String.valueOf(fs != null)));
        if (fs != null) {
            sb.append(el("fs_title", enc(v(fs, "title")))).append(el("fs_event_start", dt(v(fs, "start_time"))))
                    .append(el("fs_event_end", dt(v(fs, "end_time"))))
                    .append(el("fs_all_day", "true".equals(v(fs, "allday")) ? "1" : "0"))
                    .append(el("fs_whole", "false")).append("<fs_member_list>");
            int j = 0;
            for (String m : ids(v(fs, "members"))) {
                sb.append("<member>").append(el("index", String.valueOf(j++))).append(el("user_id", m))
                        .append(el("name", enc(userName(m)))).append("</member>");
            }
            sb.append("</fs_member_list>");
        }
        return Reply.xml(sb.append("</sfa_report></result>").toString());
    }

    // ---- confirm, edit lock ----

    Reply confirm(Request r) {
        Map<String, String> rep = s.find("sfa_reports", "daily_report_id", r.param("daily_report_id"));
        String uid = r.user.get("user_id");
        if (rep == null || !ids(v(rep, "r_members")).contains(uid) || !"1".equals(v(rep, "status_id"))) {
            return Reply.error(StandInServer.ERROR, "この営業報告は確認できません");
        }
        Map<String, String> c = confirmOf(v(rep, "daily_report_id"), uid);
        if (c == null) {
            c = new ConcurrentHashMap<>(Map.of("daily_report_id", v(rep, "daily_report_id"), "user_id", uid, "confirmed_at", now()));
            s.table("sfa_report_confirms").add(c);
        }
        return Reply.xml("<result>" + el("message", enc("確認しました")) + el("user_id", uid)
                + el("confirm_date", v(c, "confirmed_at")) + "</result>");
    }

    Reply cancelLock(Request r) {
        Map<String, String> rep = s.find("sfa_reports", "daily_report_id", r.param("daily_report_id"));
        String uid = r.user.get("user_id");
        if (rep == null || v(rep, "lock_user_id").isEmpty()
                || !(uid.equals(v(rep, "report_user_id")) || uid.equals(v(rep, "lock_user_id")))) {
            return Reply.error(StandInServer.ERROR, "編集ロックを解除できません");
        }
        rep.put("lock_user_id", "");
        return Reply.xml("<result>" + el("message", enc("編集ロックを解除しました")) + el("user_id", uid)
                + el("cancel_report_lock_date", now()) + "</result>");
    }

    // ---- edit form, register ----

    String options(String list, String item, String idTag, String nameTag, String table, String idField, String nameField) {
        StringBuilder sb = new StringBuilder("<" + list + ">");
        int i = 0;
        for (Map<String, String> row : s.table(table)) {
            sb.append("<" + item + ">").append(el("index", String.valueOf(i++))).append(el(idTag, v(row, idField)))
                    .append(el(nameTag, enc(v(row, nameField)))).append(el("value", v(row, "value"))).append("</" + item + ">");
        }
        return sb.append("</" + list + ">").toString();
    }

    /**
     * The option lists of the contract choices of p-deal's table choices (list = contract_classify etc.), after a
     * leading 指定なし with an empty id: the edit screen takes position 0 as "not chosen".
     */
    String choices(String list, String item, String idTag, String nameTag, String choiceList) {
        StringBuilder sb = new StringBuilder("<" + list + ">").append("<" + item + ">").append(el("index", "0"))
                .append(el(idTag, "")).append(el(nameTag, enc("指定なし"))).append("</" + item + ">");
        int i = 1;
        for (Map<String, String> row : s.table("choices")) {
            if (choiceList.equals(v(row, "list"))) {
                sb.append("<" + item + ">").append(el("index", String.valueOf(i++))).append(el(idTag, v(row, "id")))
                        .append(el(nameTag, enc(v(row, "title")))).append("</" + item + ">");
            }
        }
        return sb.append("</" + list + ">").toString();
    }

    /** The id of the choice of that list with that title (contracts keep the titles). */
    String choiceId(String choiceList, String title) {
        for (Map<String, String> row : s.table("choices")) {
            if (choiceList.equals(v(row, "list")) && title.equals(v(row, "title"))) {
                return v(row, "id");
            }
        }
        return "";
    }

    /**
     * The id of the schedule the report's visit stands as. A typed or Google visit has none until the stand-in
     * makes it from the report's visit (title, times, type, participants), as the edit screen expects of every
     * visit: for the seeded reports when the records are loaded, for a saved one when it is registered.
     */
    String visit(Map<String, String> rep) {
        if (s.find("schedules", "schedule_id", v(rep, "past_schedule_id")) == null && !v(rep, "ps_event_start").isEmpty()) {
            Map<String, String> type = s.find("schedule_types", "type_id", v(rep, "ps_type_id"));
            boolean allday = "1".equals(v(rep, "ps_all_day"));
            Map<String, String> sc = new ConcurrentHashMap<>();
            sc.put("schedule_id", String.valueOf(nextId(s.table("schedules"), "schedule_id")));
            sc.put("title", v(rep, "ps_title"));
            sc.put("type_id", v(rep, "ps_type_id"));
            sc.put("type", v(type, "type_label"));
            sc.put("color", type == null ? "757575" : v(type, "color"));
            sc.put("start_time", allday ? dt(v(rep, "ps_event_start")).substring(0, 8) : dt(v(rep, "ps_event_start")));
            sc.put("end_time", allday ? dt(v(rep, "ps_event_end")).substring(0, 8) : dt(v(rep, "ps_event_end")));
            sc.put("allday", String.valueOf(allday));
            sc.put("members", v(rep, "ps_members").isEmpty() ? v(rep, "report_user_id") : v(rep, "ps_members"));
            for (String field : new String[] {"facilities", "memo", "address"}) {
                sc.put(field, "");
            }
            sc.put("created_by", v(rep, "report_user_id"));
            sc.put("updated_by", v(rep, "report_user_id"));
            sc.put("created_at", now());
            sc.put("updated_at", sc.get("created_at"));
            s.table("schedules").add(sc);
            rep.put("past_schedule_id", sc.get("schedule_id"));
        }
        return v(rep, "past_schedule_id");
    }

    /** The sections the edit screen shows (sfa_report_headers: header_id, header_name, required). */
    String headers() {
        StringBuilder sb = new StringBuilder("<header_list>");
        int i = 0;
        for (Map<String, String> h : s.table("sfa_report_headers")) {
            sb.append("<header>").append(el("index", String.valueOf(i++))).append(el("header_id", v(h, "header_id")))
                    .append(el("header_name", enc(v(h, "header_name")))).append(el("value", v(h, "required"))).append("</header>");
        }
        return sb.append("</header_list>").toString();
    }

    /** Which optional sections are open (report_setting_list: setting_id = header id, value "true"). */
    String settings() {
        StringBuilder sb = new StringBuilder("<report_setting_list>");
        int i = 0;
        for (Map<String, String> h : s.table("sfa_report_headers")) {
            sb.append("<report_setting>").append(el("index", String.valueOf(i++))).append(el("setting_id", v(h, "header_id")))
                    .append(el("setting_name", enc(v(h, "header_name")))).append(el("value", v(h, "open"))).append("</report_setting>");
        }
        return sb.append("</report_setting_list>").toString();
    }

    Reply edit(Request r) {
        String uid = r.user.get("user_id");
        Map<String, String> rep;
        if (r.param("daily_report_id").isEmpty()) {
            Map<String, String> division = s.find("user_divisions", "user_id", uid);
            rep = new ConcurrentHashMap<>(Map.of("report_user_id", uid, "status_id", "0", "ps_members", uid,
                    "r_project_id", v(division, "project_id"), "ps_all_day", "0", "ps_whole", "false", "ps_type_id", "2",
                    "report_date", StandInServer.today(), "ps_event_start", StandInServer.today() + "0900",
                    "ps_event_end", StandInServer.today() + "1000"));
        } else {
            rep = s.find("sfa_reports", "daily_report_id", r.param("daily_report_id"));
            if (rep == null || !uid.equals(v(rep, "report_user_id"))) {
                return Reply.error(StandInServer.ERROR, "営業報告が見つかりません");
            }
            if (!v(rep, "lock_user_id").isEmpty() && !uid.equals(v(rep, "lock_user_id"))) {
                return Reply.error(StandInServer.ERROR, userName(v(rep, "lock_user_id")) + "さんが編集中です");
            }
            rep.put("lock_user_id", uid);
        }
        Map<String, String> division = s.find("user_divisions", "user_id", uid);
        String cust = v(rep, "cmn_m_customer_id");
        String mgr = v(rep, "cmn_m_manager_id");
        Map<String, String> contract = s.find("contracts", "contract_id", v(rep, "contract_id"));
        StringBuilder sb = new StringBuilder(head(r.param("daily_report_id").isEmpty() ? "営業報告の作成" : "営業報告の編集"))
                .append(el("user_id", uid)).append(el("user_name", enc(r.user.get("name")))).append(el("google_flag", String.valueOf(s.find("google_accounts", "user_id", uid) != null)))
                .append(el("dft_project_id", v(division, "project_id")))
                .append(el("dft_project_name", enc(v(s.find("divisions", "project_id", v(division, "project_id")), "project_name"))))
                .append(options("type_list", "type", "type_id", "type_name", "schedule_types", "type_id", "type_label"))
                .append(options("project_list", "project", "project_id", "project_name", "divisions", "project_id", "project_name"))
                .append(options("evaluation_list", "evaluation", "evaluation_id", "evaluation_label", "sfa_report_evaluations",
                        "evaluation_id", "evaluation_label"))
                .append(options("role_list", "role", "role_id", "role_name", "negotiation_roles", "role_id", "role_label"))
                .append(choices("contract_classify_list", "contract_classify", "classify_id", "classify_name", "contract_classify"))
                .append(choices("contract_status_list", "contract_status", "status_id", "status_name", "contract_status"))
                .append(choices("payment_method_list", "payment_method", "payment_method_id", "payment_method_name", "payment_method"))
                .append(headers())
                .append(settings())
                .append("<sfa_report>")
                .append(el("daily_report_id", v(rep, "daily_report_id"))).append(el("report_date", dt(v(rep, "report_date"))))
                .append(el("status_id", v(rep, "status_id")))
                .append(el("past_schedule_id", v(rep, "past_schedule_id")))
                .append(el("ps_title", enc(v(rep, "ps_title"))))
                .append(el("ps_event_start", dt(v(rep, "ps_event_start")))).append(el("ps_event_end", dt(v(rep, "ps_event_end"))))
                .append(el("ps_all_day", v(rep, "ps_all_day"))).append(el("ps_type_id", v(rep, "ps_type_id")))
                .append(el("ps_project_id", v(division, "project_id"))).append(el("ps_whole", v(rep, "ps_whole")))
                .append(memberList("ps_member_list", v(rep, "ps_members"), false, ""))
                .append(el("r_project_id", v(rep, "r_project_id")))
                .append(memberList("r_member_list", v(rep, "r_members"), false, ""))
                .append(el("cmn_m_customer_id", cust))
                .append(el("customer_name", enc(v(s.find("customers", "cmn_m_customer_id", cust), "customer_name"))))
                .append(el("cmn_m_manager_id", mgr))
                .append(el("manager_name", enc(v(s.find("managers", "cmn_m_manager_id", mgr), "manager_name"))))
                .append(el("evaluation_id", v(rep, "evaluation_id"))).append(el("memo", enc(v(rep, "memo"))))
                .append(el("memo_limit", "1000"))
                .append(el("negotiation_flag", "false"))
                .append(el("contract_flag", "true")).append(el("contract_id", v(rep, "contract_id")))
                .append(el("contract_classify", choiceId("contract_classify", v(contract, "classify_name"))))
                .append(el("contract_status", choiceId("contract_status", v(contract, "status_name"))))
                .append(el("contract_payment_method", choiceId("payment_method", v(contract, "payment_method_name"))))
                .append(el("contract_date_from", v(contract, "contract_date_from"))).append(el("contract_date_to", v(contract, "contract_date_to")))
                .append(el("contract_notice", enc(v(contract, "notice_information"))))
                .append(el("custcase_flag", "true")).append(el("case_id", v(rep, "case_id")))
                .append(el("custcase_subject", enc(v(rep, "custcase_subject"))))
                .append(el("custcase_description", enc(v(rep, "custcase_description"))))
                .append(el("solution_id", v(rep, "solution_id"))).append(el("solution_detail", enc(v(rep, "solution_detail"))))
                .append(el("fs_flag", "true")).append(el("future_schedule_id", v(rep, "fs_schedule_id")));
        Map<String, String> fs = s.find("schedules", "schedule_id", v(rep, "fs_schedule_id"));
        if (fs != null) {
            sb.append(el("fs_title", enc(v(fs, "title")))).append(el("fs_event_start", dt(v(fs, "start_time"))))
                    .append(el("fs_event_end", dt(v(fs, "end_time")))).append(el("fs_all_day", "true".equals(v(fs, "allday")) ? "1" : "0"))
                    .append(el("fs_whole", "false")).append(memberList("fs_member_list", v(fs, "members"), false, ""));
        }
        sb.append(el("todo_flag", "true")).append("<todo_list>");
        int i = 0;
        for (String tid : ids(v(rep, "todos"))) {
            Map<String, String> t = s.find("gw_todo", "todo_id", tid);
            if (t != null) {
                sb.append("<todo>").append(el("index", String.valueOf(i++))).append(el("todo_id", tid))
                        .append(el("todo_name", enc(v(t, "name")))).append(el("todo_timelimit", v(t, "timelimit_date")))
                        .append(el("todo_timelimit_flag", v(t, "timelimit_flag"))).append(el("todo_rank", v(t, "rank_id")))
                        .append(el("todo_body", enc(v(t, "body")))).append("</todo>");
            }
        }
        return Reply.xml(sb.append("</todo_list></sfa_report></result>").toString());
    }

    static int nextId(List<Map<String, String>> rows, String field) {
        int max = 0;
        for (Map<String, String> row : rows) {
            max = Math.max(max, DealContractRoutes.num(v(row, field), 0));
        }
        return max + 1;
    }

    Reply register(Request r) {
        String uid = r.user.get("user_id");
        Map<String, String> rep;
        if (r.param("daily_report_id").isEmpty()) {
            rep = new ConcurrentHashMap<>();
            rep.put("daily_report_id", String.valueOf(nextId(s.table("sfa_reports"), "daily_report_id")));
            rep.put("report_user_id", uid);
            rep.put("project_id", v(s.find("user_divisions", "user_id", uid), "project_id"));
        } else {
            rep = s.find("sfa_reports", "daily_report_id", r.param("daily_report_id"));
            if (rep == null || !canEdit(rep, uid)) {
                return Reply.error(StandInServer.ERROR, "この営業報告は編集できません");
            }
        }
        if (r.param("r_user_id").isEmpty()) {
            return Reply.error(StandInServer.ERROR, "報告先を指定してください。");
        }
        String status = r.param("status");
        Map<String, String> st = s.find("sfa_report_statuses", "status_id", status);
        rep.put("status_id", status);
        rep.put("status_label", v(st, "status_label"));
        rep.put("report_date", now());
        String start = r.param("ps_event_start");
        rep.put("ps_event_start", start);
        rep.put("ps_event_end", r.param("ps_event_end"));
        rep.put("ps_all_day", r.param("ps_allday_flag"));
        rep.put("ps_type_id", r.param("ps_type_id"));
        rep.put("ps_whole", r.param("ps_whole").equals("1") ? "true" : "false");
        rep.put("ps_members", r.param("ps_user_id"));
        rep.put("past_schedule_id", r.param("past_schedule_id"));
        // The edit screen sends the Google detail only while the visit is filled from a Google event.
        if (r.params.containsKey("google_description")) {
            rep.put("google_description", r.param("google_description"));
        }
        rep.putIfAbsent("google_description", "");
        rep.put("cmn_m_customer_id", r.param("cmn_m_customer_id"));
        rep.put("cmn_m_manager_id", r.param("cmn_m_manager_id"));
        rep.put("evaluation_id", r.param("evaluation"));
        rep.put("memo", r.param("memo"));
        rep.put("r_project_id", r.param("r_project_id"));
        rep.put("r_members", r.param("r_user_id"));
        Map<String, String> past = s.find("schedules", "schedule_id", r.param("past_schedule_id"));
        String title = !r.param("title").isEmpty() || past == null ? r.param("title") : v(past, "title");
        rep.put("ps_title", title);
        rep.put("schedule_title", title);
        rep.put("schedule_date", start.length() >= 8 ? start.substring(0, 8) : "");
        visit(rep);
        if (!r.param("negotiation_id").isEmpty()) {
            rep.put("negotiation_id", r.param("negotiation_id"));
        }
        if (r.params.containsKey("contract_id")) {
            rep.put("contract_id", r.param("contract_id"));
        }
        if (r.params.containsKey("custcase_subject")) {
            String caseId = r.param("case_id");
            if (caseId.isEmpty() && r.param("custcase_register_flag").equals("1")) {
                caseId = String.valueOf(nextId(s.table("custcases"), "case_id"));
                Map<String, String> c = new ConcurrentHashMap<>(Map.of("case_id", caseId, "display_id", caseId,
                        "project_id", v(rep, "project_id"), "owner_user_id", uid, "cmn_m_customer_id", r.param("cmn_m_customer_id"),
                        "detail_subject", r.param("custcase_subject"), "detail_description", r.param("custcase_description"),
                        "opened_at", now(), "created_by", uid, "updated_by", uid));
                s.table("custcases").add(c);
            }
            String solutionId = r.param("solution_id");
            if (solutionId.isEmpty() && r.param("solution_register_flag").equals("1")) {
                solutionId = String.valueOf(nextId(s.table("solutions"), "solution_id"));
                s.table("solutions").add(new ConcurrentHashMap<>(Map.of("solution_id", solutionId, "display_id", solutionId,
                        "project_id", v(rep, "project_id"), "solution_name", r.param("custcase_subject"),
                        "solution_detail", r.param("solution_detail"), "created_by", uid, "updated_by", uid)));
            }
            rep.put("case_id", caseId);
            rep.put("custcase_subject", r.param("custcase_subject"));
            rep.put("custcase_description", r.param("custcase_description"));
            rep.put("solution_id", solutionId);
            rep.put("solution_detail", r.param("solution_detail"));
        }
        List<String> todos = new ArrayList<>();
        int count = DealContractRoutes.num(r.param("count_of_todos"), 0);
        for (int n = 1; n <= count; n++) {
            Map<String, String> t = s.find("gw_todo", "todo_id", r.param("todo_id_" + n));
            if (t == null) {
                t = new ConcurrentHashMap<>(Map.of("todo_id", String.valueOf(nextId(s.table("gw_todo"), "todo_id")),
                        "project_id", v(rep, "project_id"), "user_id", uid, "created_by", uid, "todo_category_id", "",
                        "alarm_flag", "false", "complete", "false"));
                s.table("gw_todo").add(t);
            }
            t.put("name", r.param("todo_name_" + n));
            t.put("body", r.param("todo_body_" + n));
            t.put("rank_id", r.param("todo_rank_" + n));
            // The report posts the no-limit flag as 1/0; ToDo rows keep true/false.
            t.put("timelimit_flag", String.valueOf(r.param("todo_timelimit_flag_" + n).equals("1")));
            t.put("timelimit_date", r.param("todo_timelimit_date_" + n));
            todos.add(t.get("todo_id"));
        }
        rep.put("todos", String.join(",", todos));
        rep.put("fs_schedule_id", r.param("future_schedule_id"));
        rep.put("lock_user_id", "");
        rep.putIfAbsent("message_id", "");
        rep.putIfAbsent("closed", "");
        if (r.param("daily_report_id").isEmpty()) {
            s.table("sfa_reports").add(rep);
        }
        return Reply.xml("<result>" + el("today", StandInServer.today())
                + el("message", enc(status.equals("1") ? "営業報告を提出しました" : "営業報告を保存しました")) + "</result>");
    }

    // ---- saved searches ----

    Reply searchList(Request r) {
        String uid = r.user.get("user_id");
        StringBuilder sb = new StringBuilder(head("絞り込み条件一覧"));
        for (String flag : new String[] {"company", "user"}) {
            sb.append("<" + flag + "_search_list>");
            for (Map<String, String> c : s.table("sfa_search_conditions")) {
                if (flag.equals(v(c, "flag")) && (flag.equals("company") || uid.equals(v(c, "owner_user_id")))) {
                    sb.append("<search_list>").append(el("id", v(c, "module"))).append(el("name", enc(v(c, "name"))))
                            .append(el("cmn_t_search_condition_id", v(c, "cmn_t_search_condition_id")))
                            .append(el("cmn_t_search_condition_flag", flag)).append(el("sort", v(c, "sort")))
                            .append("</search_list>");
                }
            }
            sb.append("</" + flag + "_search_list>");
        }
        return Reply.xml(sb.append("</result>").toString());
    }
}
