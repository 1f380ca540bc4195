/*
 * Stand-in server paths for SFA deals, contracts, inquiries, solutions and cockpit (part of StandInServer, the stand-in for the app's server).
 */
package standin;

import static standin.StandInServer.el;
import static standin.StandInServer.enc;
import static standin.StandInServer.page;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import standin.StandInServer.Reply;
import standin.StandInServer.Request;

final class DealContractRoutes {

    /** Rows per page of the contract, inquiry, solution and deal lists. */
    static final int PAGE_SIZE = 5;

    private DealContractRoutes() {
    }

    static void register(StandInServer server) {
        new DealContractRoutes().routes(server);
    }

    private StandInServer s;

    private void routes(StandInServer server) {
        s = server;
        s.on("url_sfa_report_filter", this::projectFilter);
        s.on("url_sfa_contract_list", this::contractList);
        s.on("url_sfa_contract_detail", this::contractDetail);
        s.on("url_sfa_custcase_list", this::caseList);
        s.on("url_sfa_custcase_detail", this::caseDetail);
        s.on("url_sfa_solution_list", this::solutionList);
        s.on("url_sfa_solution_detail", this::solutionDetail);
        s.on("url_sfa_negotiation_list", this::dealList);
        s.on("url_sfa_negotiation_filter", this::dealFilter);
        s.on("url_sfa_negotiation_getsearchdefault", r -> CustomerGoodsRoutes.searchDefault(r, "negotiation"));
        s.on("url_sfa_negotiation_detail", this::dealDetail);
        s.on("url_sfa_negotiation_edit", this::dealEdit);
        s.on("url_sfa_negotiation_register", this::dealRegister);
        s.on("url_sfa_cockpit_get", this::cockpit);
    }

    // ---- shared pieces ----

    String userName(String id) {
        Map<String, String> u = s.find("users", "user_id", id == null ? "" : id);
        return u == null ? "" : u.get("name");
    }

    /** Projects are p-cust's "divisions" (members in "user_divisions"). A field of p-cust's customer / contact-person records (stubs/data/customer_goods.json). */
    String customerName(String id) {
        Map<String, String> c = s.find("customers", "cmn_m_customer_id", id == null ? "" : id);
        return c == null ? "" : c.get("customer_name");
    }

    String managerName(String id) {
        Map<String, String> m = s.find("managers", "cmn_m_manager_id", id == null ? "" : id);
        return m == null ? "" : m.get("manager_name");
    }

    String projectName(String id) {
        Map<String, String> p = s.find("divisions", "project_id", id == null ? "" : id);
        return p == null ? "" : p.get("project_name");
    }

    /** Rows whose field equals the posted value; an empty posted value matches all. */
    static Predicate<Map<String, String>> eq(Request r, String param, String field) {
        String v = r.param(param);
        return row -> v.isEmpty() || v.equals(row.getOrDefault(field, ""));
    }

    static Predicate<Map<String, String>> contains(Request r, String param, String... fields) {
        String v = r.param(param);
        return row -> {
            if (v.isEmpty()) {
                return true;
            }
            for (String f : fields) {
                if (row.getOrDefault(f, "").contains(v)) {
                    return true;
                }
            }
            return false;
        };
    }

    static List<Map<String, String>> select(List<Map<String, String>> rows, Predicate<Map<String, String>> p) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> row : rows) {
            if (p.test(row)) {
                out.add(row);
            }
        }
        return out;
    }

    /** The rows of the posted page; appends page / next_page to the reply. */
    static List<Map<String, String>> pageOf(List<Map<String, String>> rows, Request r, StringBuilder sb) {
        int page = page(r);
        int from = Math.min(rows.size(), (page - 1) * PAGE_SIZE);
        int to = Math.min(rows.size(), from + PAGE_SIZE);
        sb.append(el("page", String.valueOf(page))).append(el("next_page", String.valueOf(to < rows.size())));
        return rows.subList(from, to);
    }

    String head(String title) {
        return "<result>" + el("today", StandInServer.today()) + el("display_title", enc(title));
    }

    String projectList() {
        StringBuilder sb = new StringBuilder("<project_list>");
        int i = 0;
        for (Map<String, String> p : s.table("divisions")) {
            sb.append("<project>").append(el("index", String.valueOf(i++))).append(el("project_id", p.get("project_id")))
                    .append(el("project_name", enc(p.get("project_name")))).append("<project_member_list>");
            int j = 0;
            for (Map<String, String> ud : s.table("user_divisions")) {
                String uid = ud.get("user_id");
                if (p.get("project_id").equals(ud.get("project_id"))) {
                    sb.append("<member>").append(el("index", String.valueOf(j++))).append(el("user_id", uid))
                            .append(el("name", enc(userName(uid)))).append("</member>");
                }
            }
            sb.append("</project_member_list></project>");
        }
        return sb.append("</project_list>").toString();
    }

    String historyList(String module, String id) {
        StringBuilder sb = new StringBuilder("<history_list>");
        int i = 0;
        for (Map<String, String> h : s.table("sfa_module_history")) {
            if (module.equals(h.get("module")) && id.equals(h.get("record_id"))) {
                sb.append("<history>").append(el("index", String.valueOf(i++))).append(el("title", enc(h.get("title"))))
                        .append(el("created_at", h.get("created_at"))).append(el("action_user_name", enc(userName(h.get("user_id")))))
                        .append("</history>");
            }
        }
        return sb.append("</history_list>").toString();
    }

    static String format(String digits) {
        if (digits == null || digits.length() < 12) {
            return digits == null ? "" : digits;
        }
        return digits.substring(0, 4) + "/" + digits.substring(4, 6) + "/" + digits.substring(6, 8) + " "
                + digits.substring(8, 10) + ":" + digits.substring(10, 12);
    }

    /**
     * An inquiry's opened_at / closed_at (yyyyMMddHHmm) as its detail formats it: the screen puts "/" into the date and
     * a space after it, and shows the rest as sent ("20261201 10:00" → 2026/12/01  10:00).
     */
    static String caseTime(String digits) {
        return digits == null ? "" : digits.replaceFirst("^(\\d{8})(\\d{2})(\\d{2})$", "$1 $2:$3");
    }

    /** created_at_format … updated_by_name of a record. */
    String stamps(Map<String, String> row) {
        return el("created_at_format", enc(format(row.get("created_at")))) + el("created_by_name", enc(userName(row.get("created_by"))))
                + el("updated_at_format", enc(format(row.get("updated_at")))) + el("updated_by_name", enc(userName(row.get("updated_by"))));
    }

    // ---- projects (the daily-report filter reply the SFA filters read) ----

    Reply projectFilter(Request r) {
        return Reply.xml(head("絞り込み") + projectList() + "</result>");
    }

    // ---- contracts ----

    Reply contractList(Request r) {
        List<Map<String, String>> rows = select(s.table("contracts"), eq(r, "project_id", "project_id")
                .and(eq(r, "user_id", "owner_user_id")).and(eq(r, "cmn_m_customer_id", "cmn_m_customer_id"))
                .and(eq(r, "cmn_m_manager_id", "cmn_m_manager_id"))
                .and(contains(r, "search_string", "display_id", "classify_name", "status_name", "notice_information", "detail_information")));
        StringBuilder sb = new StringBuilder(head("契約一覧"));
        List<Map<String, String>> page = pageOf(rows, r, sb);
        sb.append(projectList()).append("<contract_list>");
        int i = 0;
        for (Map<String, String> c : page) {
            sb.append("<contract>").append(el("index", String.valueOf(i++))).append(el("contract_id", c.get("contract_id")))
                    .append(el("display_id", c.get("display_id"))).append(el("classify_name", enc(c.get("classify_name"))))
                    .append(el("classify_id", choiceId("contract_classify", c.get("classify_name"))))
                    .append(el("status_name", enc(c.get("status_name")))).append(el("status_id", choiceId("contract_status", c.get("status_name"))))
                    .append(el("contract_date_from", c.get("contract_date_from")))
                    .append(el("contract_date_to", c.get("contract_date_to")))
                    .append(el("payment_method_name", enc(c.get("payment_method_name"))))
                    .append(el("payment_method_id", choiceId("payment_method", c.get("payment_method_name"))))
                    .append(el("notice_information", enc(c.get("notice_information"))))
                    .append(el("owner_user_name", enc(userName(c.get("owner_user_id"))))).append("</contract>");
        }
        return Reply.xml(sb.append("</contract_list></result>").toString());
    }

    Reply contractDetail(Request r) {
        Map<String, String> c = s.find("contracts", "contract_id", r.param("contract_id"));
        if (c == null) {
            return Reply.error(StandInServer.ERROR, "契約が見つかりません");
        }
        String cust = c.getOrDefault("cmn_m_customer_id", "");
        String mgr = c.getOrDefault("cmn_m_manager_id", "");
        StringBuilder sb = new StringBuilder(head("契約詳細")).append("<contract>")
                .append(el("contract_id", c.get("contract_id"))).append(el("display_id", enc(c.get("display_id"))))
                .append(el("cmn_m_customer_id", cust)).append(el("customer_name", enc(customerName(cust))))
                .append(el("customer_link", String.valueOf(!cust.isEmpty())))
                .append(el("status_name", enc(c.get("status_name"))))
                .append(el("contract_date_from", c.get("contract_date_from"))).append(el("contract_date_to", c.get("contract_date_to")))
                .append(el("project_name", enc(projectName(c.get("project_id")))))
                .append(el("owner_user_name", enc(userName(c.get("owner_user_id")))))
                .append(el("classify_name", enc(c.get("classify_name")))).append(el("payment_method_name", enc(c.get("payment_method_name"))))
                .append(el("cmn_n_manager_id", mgr)).append(el("manager_name", enc(managerName(mgr))))
                .append(el("manager_link", String.valueOf(!mgr.isEmpty())))
                .append(el("user_name", enc(c.get("user_name")))).append(el("contract_date", c.get("contract_date")))
                .append(el("company_contract_date", c.get("company_contract_date")))
                .append(el("notice_information", enc(c.get("notice_information"))))
                .append(el("detail_information", enc(c.get("detail_information"))))
                .append(el("billing_address", enc(c.get("billing_address")))).append(stamps(c))
                .append(historyList("contract", c.get("contract_id")));
        return Reply.xml(sb.append("</contract></result>").toString());
    }

    // ---- inquiries ----

    Reply caseList(Request r) {
        List<Map<String, String>> rows = select(s.table("custcases"), eq(r, "project_id", "project_id")
                .and(eq(r, "user_id", "owner_user_id")).and(eq(r, "cmn_m_customer_id", "cmn_m_customer_id"))
                .and(eq(r, "cmn_m_manager_id", "cmn_m_manager_id"))
                .and(contains(r, "search_string", "detail_subject", "detail_description")));
        StringBuilder sb = new StringBuilder(head("問合せ一覧"));
        List<Map<String, String>> page = pageOf(rows, r, sb);
        sb.append(projectList()).append("<custcase_list>");
        int i = 0;
        for (Map<String, String> c : page) {
            sb.append("<custcase>").append(el("index", String.valueOf(i++))).append(el("case_id", c.get("case_id")))
                    .append(el("detail_subject", enc(c.get("detail_subject"))))
                    .append(el("detail_description", enc(c.get("detail_description"))))
                    .append(el("opened_at", c.get("opened_at"))).append(el("priority_name", enc(c.get("priority_name"))))
                    .append(el("owner_user_name", enc(userName(c.get("owner_user_id"))))).append("</custcase>");
        }
        return Reply.xml(sb.append("</custcase_list></result>").toString());
    }

    Reply caseDetail(Request r) {
        Map<String, String> c = s.find("custcases", "case_id", r.param("case_id"));
        if (c == null) {
            return Reply.error(StandInServer.ERROR, "問合せが見つかりません");
        }
        String cust = c.getOrDefault("cmn_m_customer_id", "");
        String mgr = c.getOrDefault("cmn_m_manager_id", "");
        Map<String, String> m = s.find("managers", "cmn_m_manager_id", mgr);
        StringBuilder sb = new StringBuilder(head("問合せ詳細")).append("<custcase>")
                .append(el("case_id", c.get("case_id"))).append(el("display_id", enc(c.get("display_id"))))
                .append(el("detail_subject", enc(c.get("detail_subject")))).append(el("status_name", enc(c.get("status_name"))))
                .append(el("source_name", enc(c.get("source_name")))).append(el("opened_at", caseTime(c.get("opened_at"))))
                .append(el("closed_at", caseTime(c.get("closed_at")))).append(el("project_name", enc(projectName(c.get("project_id")))))
                .append(el("owner_user_name", enc(userName(c.get("owner_user_id")))))
                .append(el("cmn_m_customer_id", cust)).append(el("customer_name", enc(customerName(cust))))
                .append(el("customer_link", String.valueOf(!cust.isEmpty())))
                .append(el("cmn_n_manager_id", mgr)).append(el("manager_name", enc(managerName(mgr))))
                .append(el("manager_link", String.valueOf(!mgr.isEmpty())))
                .append(el("manager_phone_number", enc(m == null ? "" : m.getOrDefault("phone_number", ""))))
                .append(el("manager_mail_address", enc(m == null ? "" : m.getOrDefault("email", ""))))
                .append(el("priority_name", enc(c.get("priority_name"))))
                .append(el("detail_description", enc(c.get("detail_description")))).append(stamps(c)).append("<solution_list>");
        int i = 0;
        for (String id : c.getOrDefault("solutions", "").split(",")) {
            Map<String, String> so = s.find("solutions", "solution_id", id);
            if (so != null) {
                sb.append("<solution>").append(el("index", String.valueOf(i++))).append(el("solution_id", id))
                        .append(el("solution_name", enc(so.get("solution_name")))).append(el("solution_detail", enc(so.get("solution_detail"))))
                        .append(el("status_name", enc(so.get("status_name")))).append(el("create_user_name", enc(userName(so.get("created_by")))))
                        .append(el("updated_at", so.get("updated_at"))).append("</solution>");
            }
        }
        sb.append("</solution_list>").append(historyList("custcase", c.get("case_id")));
        return Reply.xml(sb.append("</custcase></result>").toString());
    }

    // ---- solutions ----

    Reply solutionList(Request r) {
        List<Map<String, String>> rows = select(s.table("solutions"), eq(r, "project_id", "project_id")
                .and(contains(r, "search_string", "solution_name", "solution_detail")));
        StringBuilder sb = new StringBuilder(head("ソリューション一覧"));
        List<Map<String, String>> page = pageOf(rows, r, sb);
        sb.append(projectList()).append("<solution_list>");
        int i = 0;
        for (Map<String, String> so : page) {
            sb.append("<solution>").append(el("index", String.valueOf(i++))).append(el("solution_id", so.get("solution_id")))
                    .append(el("solution_name", enc(so.get("solution_name")))).append(el("solution_detail", enc(so.get("solution_detail"))))
                    .append(el("status_name", enc(so.get("status_name")))).append(el("create_user_name", enc(userName(so.get("created_by")))))
                    .append(el("updated_at", so.get("updated_at"))).append("</solution>");
        }
        return Reply.xml(sb.append("</solution_list></result>").toString());
    }

    Reply solutionDetail(Request r) {
        Map<String, String> so = s.find("solutions", "solution_id", r.param("solution_id"));
        if (so == null) {
            return Reply.error(StandInServer.ERROR, "ソリューションが見つかりません");
        }
        String id = so.get("solution_id");
        StringBuilder sb = new StringBuilder(head("ソリューション詳細")).append("<solution>")
                .append(el("solution_id", id)).append(el("display_id", enc(so.get("display_id"))))
                .append(el("solution_name", enc(so.get("solution_name")))).append(el("solution_detail", enc(so.get("solution_detail"))))
                .append(el("status_name", enc(so.get("status_name")))).append(el("project_name", enc(projectName(so.get("project_id")))))
                .append(stamps(so)).append("<custcase_list>");
        int i = 0;
        for (Map<String, String> c : s.table("custcases")) {
            if (("," + c.getOrDefault("solutions", "") + ",").contains("," + id + ",")) {
                sb.append("<custcase>").append(el("index", String.valueOf(i++))).append(el("case_id", c.get("case_id")))
                        .append(el("detail_subject", enc(c.get("detail_subject"))))
                        .append(el("detail_description", enc(c.get("detail_description"))))
                        .append(el("opened_at", c.get("opened_at"))).append(el("priority_name", enc(c.get("priority_name"))))
                        .append(el("owner_user_name", enc(userName(c.get("owner_user_id"))))).append("</custcase>");
            }
        }
        sb.append("</custcase_list>").append(historyList("solution", id));
        return Reply.xml(sb.append("</solution></result>").toString());
    }

    // ---- deals ----

    String choiceTitle(String list, String id) {
        for (Map<String, String> o : s.table("choices")) {
            if (list.equals(o.get("list")) && id != null && id.equals(o.get("id"))) {
                return o.get("title");
            }
        }
        return "";
    }

    /** The id of the choice with that title (contract_classify / contract_status / payment_method lists of stubs/data/sales_report.json). */
    String choiceId(String list, String title) {
        for (Map<String, String> o : s.table("choices")) {
            if (list.equals(o.get("list")) && title != null && title.equals(o.get("title"))) {
                return o.get("id");
            }
        }
        return "";
    }

    boolean closed(Map<String, String> deal) {
        for (Map<String, String> o : s.table("choices")) {
            if ("negotiation_phase".equals(o.get("list")) && o.get("id").equals(deal.get("phase"))) {
                return "1".equals(o.get("closed"));
            }
        }
        return false;
    }

    static boolean inList(String wanted, String value) {
        return wanted.isEmpty() || ("," + wanted + ",").contains("," + value + ",");
    }

    static String ymd(LocalDate d) {
        return d.format(DateTimeFormatter.BASIC_ISO_DATE);
    }

    static int num(String s, int otherwise) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return otherwise;
        }
    }

    /** The expected-date range [from, to] (yyyyMMdd, "" = open) of the posted estimated_date[..] keys. */
    static String[] dateRange(Request r) {
        LocalDate today = LocalDate.now();
        int d = num(r.param("estimated_date[d]"), 0);
        int m = num(r.param("estimated_date[m]"), 1);
        int y = today.getYear() + num(r.param("estimated_date[y]"), 0);
        switch (r.param("estimated_date[c]")) {
            case "1":
                return new String[] {ymd(today), ymd(today.plusDays(d))};
            case "2":
                return new String[] {ymd(today.minusDays(d)), ymd(today)};
            case "3":
                return new String[] {ymd(today.plusDays(d)), ""};
            case "4":
                return new String[] {"", ymd(today.minusDays(d))};
            case "5":
            case "6":
                LocalDate first = LocalDate.of(today.getYear() + (r.param("estimated_date[c]").equals("6") ? 1 : 0), m, 1);
                return new String[] {ymd(first), ymd(first.plusMonths(1).minusDays(1))};
            case "7":
                LocalDate q = LocalDate.of(y, num(r.param("estimated_date[q]"), 1) * 3 - 2, 1);
                return new String[] {ymd(q), ymd(q.plusMonths(3).minusDays(1))};
            case "8":
                LocalDate h = LocalDate.of(y, num(r.param("estimated_date[h]"), 1) == 1 ? 1 : 7, 1);
                return new String[] {ymd(h), ymd(h.plusMonths(6).minusDays(1))};
            case "9":
                return new String[] {y + "0101", y + "1231"};
            default:
                return new String[] {r.param("estimated_date[f]"), r.param("estimated_date[t]")};
        }
    }

    static boolean inRange(String date, String[] range) {
        return (range[0].isEmpty() || date.compareTo(range[0]) >= 0) && (range[1].isEmpty() || date.compareTo(range[1]) <= 0);
    }

    boolean hasManager(Map<String, String> deal, String managerId) {
        for (Map<String, String> nm : s.table("negotiation_managers")) {
            if (deal.get("negotiation_id").equals(nm.get("negotiation_id")) && managerId.equals(nm.get("cmn_m_manager_id"))) {
                return true;
            }
        }
        return false;
    }

    /** The deals matching the posted list keys: filter screen, customer / contact person, cockpit. */
    List<Map<String, String>> deals(Request r) {
        String[] range = dateRange(r);
        return select(s.table("negotiations"), deal -> deal.getOrDefault("negotiation_name", "").contains(r.param("negotiation_name"))
                && customerName(deal.get("cmn_m_customer_id")).contains(r.param("customer_name"))
                && inList(r.param("cmn_m_customer_id"), deal.get("cmn_m_customer_id"))
                && inList(r.param("owner"), deal.get("owner_user_id")) && inList(r.param("user_id"), deal.get("owner_user_id"))
                && inList(r.param("project_id"), deal.get("project_id")) && inList(r.param("phase"), deal.get("phase"))
                && inList(r.param("certainty"), deal.get("certainty_id")) && inList(r.param("type"), deal.get("type_id"))
                && inList(r.param("important"), deal.get("important"))
                && (!r.param("not_close").equals("1") || !closed(deal))
                && (r.param("cmn_m_manager_id").isEmpty() || hasManager(deal, r.param("cmn_m_manager_id")))
                && inRange(deal.getOrDefault("estimated_date", ""), range));
    }

    static String money(String digits) {
        return digits == null || digits.isEmpty() ? "" : String.format("¥%,d", Long.parseLong(digits));
    }

    Reply dealList(Request r) {
        SalesReportRoutes.applySavedCondition(s, r);
        StringBuilder sb = new StringBuilder(head("商談一覧"));
        List<Map<String, String>> page = pageOf(deals(r), r, sb);
        sb.append(projectList()).append("<negotiation_list>");
        int i = 0;
        for (Map<String, String> n : page) {
            sb.append("<negotiation>").append(el("index", String.valueOf(i++))).append(el("negotiation_id", n.get("negotiation_id")))
                    .append(el("negotiation_name", enc(n.get("negotiation_name")))).append(el("important", n.get("important")))
                    .append(el("amount", enc(money(n.get("amount"))))).append(el("phase_id", n.get("phase")))
                    .append(el("phase_name", enc(choiceTitle("negotiation_phase", n.get("phase")))))
                    .append(el("phase_date", n.get("phase_date"))).append(el("estimated_date", n.get("estimated_date")))
                    .append(el("certainty_id", n.get("certainty_id"))).append(el("detail_information", enc(n.get("detail_information"))))
                    .append(el("owner_user_name", enc(userName(n.get("owner_user_id")))))
                    .append(el("customer_name", enc(customerName(n.get("cmn_m_customer_id")))))
                    .append(el("project_name", enc(projectName(n.get("project_id"))))).append("</negotiation>");
        }
        return Reply.xml(sb.append("</negotiation_list></result>").toString());
    }

    Reply dealFilter(Request r) {
        StringBuilder sb = new StringBuilder(head("商談")).append("<header>").append(el("negotiation_name", enc("商談名")))
                .append(el("customer_id", enc("顧客"))).append(el("owner", enc("担当者"))).append(el("project_id", enc("部署")))
                .append(el("phase", enc("フェーズ"))).append(el("estimated_date", enc("受注予定日"))).append("</header><phase_list>");
        int i = 0;
        for (Map<String, String> o : s.table("choices")) {
            if ("negotiation_phase".equals(o.get("list"))) {
                sb.append("<phase>").append(el("index", String.valueOf(i++))).append(el("value", o.get("id")))
                        .append(el("phase_name", enc(o.get("title")))).append("</phase>");
            }
        }
        return Reply.xml(sb.append("</phase_list></result>").toString());
    }

    /** Total, margin and margin rate of a goods row. */
    static long[] goodsFigures(Map<String, String> g) {
        long qty = num(g.getOrDefault("quantity", ""), 0);
        long sales = num(g.getOrDefault("sales_price", ""), 0);
        long standard = num(g.getOrDefault("standard_price", ""), 0);
        long total = qty * sales;
        long margin = qty * (sales - standard);
        return new long[] {total, margin, total == 0 ? 0 : margin * 100 / total};
    }

    List<Map<String, String>> rowsOf(String table, String dealId) {
        return select(s.table(table), row -> dealId.equals(row.get("negotiation_id")));
    }

    String goodsName(String id) {
        Map<String, String> g = s.find("goods", "goods_id", id == null ? "" : id);
        return g == null ? "" : g.get("goods_name");
    }

    String roleLabel(String id) {
        Map<String, String> role = s.find("negotiation_roles", "role_id", id == null ? "" : id);
        return role == null ? "" : role.get("role_label");
    }

    String detailItem(int index, Map<String, String> def, Map<String, String> deal) {
        String field = def.get("field");
        String value = deal.getOrDefault(field, "");
        String type = def.get("input_type");
        String view = "";
        StringBuilder sb = new StringBuilder("<display_item>").append(el("index", String.valueOf(index)))
                .append(el("table_id", def.get("table_id"))).append(el("item_id", def.get("item_id")))
                .append(el("item_disp_name", enc(def.get("item_disp_name")))).append(el("item_type", type))
                .append(el("input_type", type)).append(el("format_id", def.get("format_id")))
                .append(el("money_unit_prefix", enc(def.get("money_unit_prefix")))).append(el("money_unit_suffix", enc(def.get("money_unit_suffix"))));
        if (type.equals("12")) {
            sb.append(el("supplement_value", enc(customerName(value)))).append(el("customer_link", value));
        } else if (type.equals("11")) {
            view = userName(value);
        } else if (type.equals("1")) {
            view = field.equals("project_id") ? projectName(value) : choiceTitle(def.get("options"), value);
        } else if (def.get("format_id").equals("5") && !value.isEmpty()) {
            value = String.format("%,d", Long.parseLong(value));
        } else if (def.get("format_id").equals("4") && !value.isEmpty()) {
            value = LocalDate.parse(value, DateTimeFormatter.BASIC_ISO_DATE).toString();
        }
        return sb.append(el("value", enc(value))).append(el("view_name", enc(view))).append("</display_item>").toString();
    }

    Reply dealDetail(Request r) {
        Map<String, String> n = s.find("negotiations", "negotiation_id", r.param("negotiation_id"));
        if (n == null) {
            return Reply.error(StandInServer.ERROR, "商談が見つかりません");
        }
        String id = n.get("negotiation_id");
        StringBuilder sb = new StringBuilder(head(n.get("negotiation_name"))).append("<negotiation>").append(el("negotiation_id", id))
                .append(el("can_edit", "true")).append(el("can_delete", "false")).append(el("hide_n_goods", "0"))
                .append(el("hide_n_manager", "0"));
        int i = 0;
        for (Map<String, String> def : s.table("negotiation_items")) {
            sb.append(detailItem(i++, def, n));
        }
        sb.append("<n_manager_title>").append(el("role", enc("役割"))).append("</n_manager_title><n_manager_list>");
        i = 0;
        for (Map<String, String> nm : rowsOf("negotiation_managers", id)) {
            sb.append("<manager>").append(el("index", String.valueOf(i++))).append(el("cmn_m_manager_id", nm.get("cmn_m_manager_id")))
                    .append(el("name", enc(managerName(nm.get("cmn_m_manager_id"))))).append(el("role_id", nm.get("role_id")))
                    .append(el("role_name", enc(roleLabel(nm.get("role_id"))))).append(el("manager_link", "true")).append("</manager>");
        }
        sb.append("</n_manager_list><n_goods_title>").append(el("quantity", enc("数量"))).append(el("standard_price", enc("標準価格")))
                .append(el("sales_price", enc("販売価格"))).append(el("total_price", enc("合計"))).append(el("gross_margin", enc("粗利")))
                .append(el("rate", enc("粗利率"))).append("</n_goods_title><n_goods_list>");
        i = 0;
        for (Map<String, String> g : rowsOf("negotiation_goods", id)) {
            long[] f = goodsFigures(g);
            sb.append("<goods>").append(el("index", String.valueOf(i++))).append(el("goods_id", g.get("goods_id")))
                    .append(el("name", enc(goodsName(g.get("goods_id"))))).append(el("quantity", g.get("quantity")))
                    .append(el("standard_price", enc(money(g.get("standard_price"))))).append(el("sales_price", enc(money(g.get("sales_price")))))
                    .append(el("total_price", enc(money(String.valueOf(f[0]))))).append(el("gross_margin", enc(money(String.valueOf(f[1])))))
                    .append(el("rate", enc(f[2] + "%"))).append("</goods>");
        }
        sb.append("</n_goods_list><history_list>");
        i = 0;
        for (Map<String, String> h : rowsOf("negotiation_history", id)) {
            sb.append("<history>").append(el("index", String.valueOf(i++)))
                    .append(el("phase_name", enc(choiceTitle("negotiation_phase", h.get("phase")))))
                    .append(el("amount", enc(money(h.get("amount"))))).append(el("certainty_name", enc(choiceTitle("negotiation_certainty", h.get("certainty_id")))))
                    .append(el("estimated_date", h.get("estimated_date"))).append(el("updated_by_name", enc(userName(h.get("updated_by")))))
                    .append(el("updated_at_format", enc(format(h.get("updated_at")))))
                    .append(el("detail_information", enc(h.get("detail_information")))).append("</history>");
        }
        return Reply.xml(sb.append("</history_list></negotiation></result>").toString());
    }

    static String field(String tag, String title, String prefix) {
        return "<" + tag + ">" + el("value", enc(title)) + el("prefix", enc(prefix)) + el("suffix", "") + "</" + tag + ">";
    }

    /** The server-defined deal form (p-cust's form writer) with the roles, persons and goods rows. */
    Reply dealEdit(Request r) {
        Reply form = CustomerGoodsRoutes.editForm(r, "negotiations", "negotiation_id", "negotiation_items", "negotiation_edit", "商談");
        if (!form.code.equals(StandInServer.OK)) {
            return form;
        }
        String id = r.param("negotiation_id");
        StringBuilder roles = new StringBuilder("<role_list>");
        int i = 0;
        for (Map<String, String> role : s.table("negotiation_roles")) {
            roles.append("<role>").append(el("index", String.valueOf(i++))).append(el("role_id", role.get("role_id")))
                    .append(el("role_label", enc(role.get("role_label")))).append("</role>");
        }
        roles.append("</role_list>");
        StringBuilder sb = new StringBuilder(el("hide_n_goods", "0")).append(el("hide_n_manager", "0"))
                .append(field("manager_name", "顧客担当者", "")).append(field("role", "役割", "")).append("<n_manager_list>");
        // The report editor's deal pick (call_module=sfa_report, ReportForm.loadNegotiation) reads its labels from
        // n_manager_title / n_goods_title and the goods prices as sent, not URL-decoded.
        boolean report = r.param("call_module").equals("sfa_report");
        java.util.function.UnaryOperator<String> price = report ? p -> p : StandInServer::enc;
        i = 0;
        for (Map<String, String> nm : rowsOf("negotiation_managers", id)) {
            sb.append("<manager>").append(el("index", String.valueOf(i++))).append(el("negotiation_manager_id", nm.get("negotiation_manager_id")))
                    .append(el("cmn_n_manager_id", nm.get("negotiation_manager_id")))
                    .append(el("cmn_m_manager_id", nm.get("cmn_m_manager_id"))).append(el("manager_history_id", nm.getOrDefault("manager_history_id", "")))
                    .append(el("name", enc(managerName(nm.get("cmn_m_manager_id"))))).append(el("role_id", nm.get("role_id")))
                    .append(el("role_name", enc(roleLabel(nm.get("role_id"))))).append("</manager>");
        }
        sb.append("</n_manager_list>").append(field("goods_name", "商品", "")).append(field("quantity", "数量", ""))
                .append(field("standard_price", "標準価格", "¥")).append(field("sales_price", "販売価格", "¥"))
                .append(field("total_price", "合計", "¥")).append(field("gross_margin", "粗利", "¥")).append(field("rate", "粗利率", ""));
        if (report) {
            sb.append("<n_manager_title>").append(el("manager", enc("顧客担当者"))).append(el("role", enc("役割")))
                    .append("</n_manager_title><n_goods_title>").append(el("goods", enc("商品"))).append(el("quantity", enc("数量")));
            for (String[] t : new String[][] {{"standard_price", "標準価格"}, {"sales_price", "販売価格"}, {"total_price", "合計"}, {"gross_margin", "粗利"}}) {
                sb.append(el(t[0], enc(t[1]))).append(el(t[0] + "_prefix", enc("¥")));
            }
            sb.append(el("rate", enc("粗利率"))).append("</n_goods_title>");
        }
        sb.append("<n_goods_list>");
        i = 0;
        for (Map<String, String> g : rowsOf("negotiation_goods", id)) {
            long[] f = goodsFigures(g);
            sb.append("<goods>").append(el("index", String.valueOf(i++))).append(el("negotiation_goods_id", g.get("negotiation_goods_id")))
                    .append(el("goods_id", g.get("goods_id"))).append(el("goods_history_id", g.getOrDefault("goods_history_id", "")))
                    .append(el("name", enc(goodsName(g.get("goods_id"))))).append(el("quantity", g.get("quantity")))
                    .append(el("standard_price", price.apply(money(g.get("standard_price"))))).append(el("sales_price", price.apply(money(g.get("sales_price")))))
                    .append(el("total_price", price.apply(money(String.valueOf(f[0]))))).append(el("gross_margin", price.apply(money(String.valueOf(f[1])))))
                    .append(el("rate", price.apply(f[2] + "%"))).append("</goods>");
        }
        sb.append("</n_goods_list></negotiation_edit>");
        String xml = new String(form.body, java.nio.charset.StandardCharsets.UTF_8);
        xml = xml.replace("<result>", "<result>" + roles).replace("</negotiation_edit>", sb.toString());
        return Reply.xml(xml.substring(xml.indexOf("<result>")));
    }

    static int nextId(List<Map<String, String>> rows, String field) {
        int max = 0;
        for (Map<String, String> row : rows) {
            max = Math.max(max, num(row.getOrDefault(field, ""), 0));
        }
        return max + 1;
    }

    /** Saves the form through p-cust's register, then the deal's persons and goods rows, and a history line. */
    Reply dealRegister(Request r) {
        Reply reply = CustomerGoodsRoutes.register(r, "negotiations", "negotiation_id", "negotiation_items", "商談");
        if (!reply.code.equals(StandInServer.OK)) {
            return reply;
        }
        String id = r.param("negotiation_id");
        Map<String, String> deal = id.isEmpty() ? s.table("negotiations").get(s.table("negotiations").size() - 1)
                : s.find("negotiations", "negotiation_id", id);
        id = deal.get("negotiation_id");
        deal.put("estimated_date", deal.getOrDefault("estimated_date", "").replaceAll("[^0-9]", ""));
        deal.putIfAbsent("important", "0");
        String when = java.time.LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        deal.put("updated_by", r.user.get("user_id"));
        deal.put("updated_at", when);
        List<Map<String, String>> managers = s.table("negotiation_managers");
        managers.removeAll(rowsOf("negotiation_managers", id));
        for (int k = 1; r.params.containsKey("manager_id_" + k); k++) {
            Map<String, String> nm = new ConcurrentHashMap<>();
            nm.put("negotiation_manager_id", String.valueOf(nextId(managers, "negotiation_manager_id")));
            nm.put("negotiation_id", id);
            nm.put("cmn_m_manager_id", r.param("manager_id_" + k));
            nm.put("manager_history_id", r.param("manager_history_id_" + k));
            nm.put("role_id", r.param("role_id_" + k));
            managers.add(nm);
        }
        List<Map<String, String>> goods = s.table("negotiation_goods");
        goods.removeAll(rowsOf("negotiation_goods", id));
        for (int k = 1; r.params.containsKey("goods_id_" + k); k++) {
            Map<String, String> g = new ConcurrentHashMap<>();
            g.put("negotiation_goods_id", String.valueOf(nextId(goods, "negotiation_goods_id")));
            g.put("negotiation_id", id);
            g.put("goods_id", r.param("goods_id_" + k));
            g.put("goods_history_id", r.param("goods_history_id_" + k));
            g.put("quantity", r.param("goods_quantity_" + k).replace(",", ""));
            g.put("sales_price", r.param("goods_sales_price_" + k).replace(",", ""));
            g.put("standard_price", r.param("goods_standard_price_" + k).replace(",", ""));
            goods.add(g);
        }
        Map<String, String> h = new ConcurrentHashMap<>();
        for (String f : new String[] {"phase", "amount", "certainty_id", "estimated_date", "detail_information"}) {
            h.put(f, deal.getOrDefault(f, ""));
        }
        h.put("negotiation_id", id);
        h.put("updated_by", r.user.get("user_id"));
        h.put("updated_at", when);
        s.table("negotiation_history").add(h);
        return reply;
    }

    // ---- cockpit ----

    /** A request holding the given keys (as the cockpit's drill-down posts them to the lists). */
    static Request keys(String... pairs) {
        Request q = new Request();
        for (int k = 0; k + 1 < pairs.length; k += 2) {
            if (!pairs[k + 1].isEmpty()) {
                q.params.put(pairs[k], pairs[k + 1]);
            }
        }
        return q;
    }

    static long sum(List<Map<String, String>> deals) {
        long total = 0;
        for (Map<String, String> d : deals) {
            total += num(d.getOrDefault("amount", ""), 0);
        }
        return total;
    }

    /**
     * Whether the customer has a deal that is not closed (phase of choices negotiation_phase with closed=1)
     * matching the cockpit's negotiation_project_id / negotiation_user_id / estimated_date[f], [t] keys. For the
     * customer list's negotiation_not_close=1 drill-down.
     */
    static boolean hasOpenDeal(StandInServer server, Request r, String customerId) {
        DealContractRoutes d = new DealContractRoutes();
        d.s = server;
        return !d.deals(keys("not_close", "1", "cmn_m_customer_id", customerId, "project_id", r.param("negotiation_project_id"),
                "user_id", r.param("negotiation_user_id"), "estimated_date[f]", r.param("estimated_date[f]"),
                "estimated_date[t]", r.param("estimated_date[t]"))).isEmpty();
    }

    String data(int index, String title, String amount, int count, String... values) {
        StringBuilder sb = new StringBuilder("<data>").append(el("index", String.valueOf(index))).append(el("title", enc(title)))
                .append(el("amount", enc(amount))).append(el("count", enc(count + "件")));
        for (int k = 0; k + 1 < values.length; k += 2) {
            sb.append(el(values[k], enc(values[k + 1])));
        }
        return sb.append("</data>").toString();
    }

    String cockpitGroup(String name, String title, List<String> data) {
        StringBuilder sb = new StringBuilder("<cockpit>").append(el("name", name)).append(el("title", enc(title)));
        data.forEach(sb::append);
        return sb.append("</cockpit>").toString();
    }

    /** The figures of the seeded reports, deals and customers for the posted project, owner and period. */
    Reply cockpit(Request r) {
        String pj = r.param("project_id");
        String uid = r.param("user_id");
        String from = r.param("estimated_date_from");
        String to = r.param("estimated_date_to");
        StringBuilder sb = new StringBuilder(head("コックピット")).append("<cockpit_list>");
        // daily reports (the SFA sales-report records, table sfa_reports), counted as SalesReportRoutes lists them
        String uidSelf = r.user.get("user_id");
        String since = ymd(LocalDate.now().minusDays(14));
        Predicate<Map<String, String>> scoped = rep -> SalesReportRoutes.visible(rep, uidSelf) && inList(pj, rep.get("project_id"))
                && inList(uid, rep.get("report_user_id"))
                && (from.isEmpty() || SalesReportRoutes.dt(rep.get("report_date")).substring(0, 8).compareTo(from) >= 0)
                && (to.isEmpty() || SalesReportRoutes.dt(rep.get("report_date")).substring(0, 8).compareTo(to) <= 0);
        List<Map<String, String>> reports = select(s.table("sfa_reports"),
                scoped.and(rep -> SalesReportRoutes.dt(rep.get("report_date")).compareTo(since) >= 0));
        sb.append(cockpitGroup("daily_report_14days", "直近14日の営業日報", List.of(data(0, "営業日報", "営業日報", reports.size()))));
        List<String> rows = new ArrayList<>();
        for (Map<String, String> e : s.table("sfa_report_evaluations")) {
            String ev = e.get("evaluation_id");
            int n = select(s.table("sfa_reports"), scoped.and(rep -> ev.equals(rep.get("evaluation_id"))
                    && "1".equals(rep.get("status_id")) && !"1".equals(rep.get("closed")))).size();
            rows.add(data(rows.size(), e.get("evaluation_label"), e.get("evaluation_label"), n, "evaluation", ev));
        }
        sb.append(cockpitGroup("daily_report_evaluation", "評価別の営業日報", rows));
        // deals, counted exactly as the deal list filters the drill-down keys
        String[] scope = {"project_id", pj, "user_id", uid, "estimated_date[f]", from, "estimated_date[t]", to};
        String[][] groups = {{"negotiation_type", "種別別の商談", "negotiation_type", "type"},
            {"negotiation_certainty", "確度別の商談", "negotiation_certainty", "certainty"},
            {"negotiation_phase", "フェーズ別の商談", "negotiation_phase", "phase"}};
        for (String[] g : groups) {
            rows = new ArrayList<>();
            for (Map<String, String> o : s.table("choices")) {
                if (g[2].equals(o.get("list"))) {
                    List<String> k = new ArrayList<>(List.of(scope));
                    k.addAll(List.of(g[3], o.get("id")));
                    if (!g[3].equals("phase")) {
                        k.addAll(List.of("not_close", "1"));
                    }
                    List<Map<String, String>> found = deals(keys(k.toArray(new String[0])));
                    // the type rows show their label where the certainty and phase rows show the sum
                    String amount = g[3].equals("type") ? o.get("title") : money(String.valueOf(sum(found)));
                    rows.add(data(rows.size(), o.get("title"), amount, found.size(), g[3], o.get("id")));
                }
            }
            sb.append(cockpitGroup(g[0], g[1], rows));
        }
        rows = new ArrayList<>();
        for (String[] imp : new String[][] {{"1", "重要"}, {"0", "通常"}}) {
            List<String> k = new ArrayList<>(List.of(scope));
            k.addAll(List.of("not_close", "1", "important", imp[0]));
            List<Map<String, String>> found = deals(keys(k.toArray(new String[0])));
            rows.add(data(rows.size(), imp[1], imp[1], found.size(), "important", imp[0]));
        }
        sb.append(cockpitGroup("negotiation_status", "重要度別の商談", rows));
        // customers with open deals in scope
        Request c = keys("negotiation_project_id", pj, "negotiation_user_id", uid, "estimated_date[f]", from, "estimated_date[t]", to);
        List<Map<String, String>> open = select(s.table("customers"), cu -> hasOpenDeal(s, c, cu.get("cmn_m_customer_id")));
        sb.append(cockpitGroup("customer_negotiation_not_close", "商談中の顧客", List.of(data(0, "顧客", "商談中", open.size()))));
        rows = new ArrayList<>();
        for (Map<String, String> o : s.table("choices")) {
            if ("industry".equals(o.get("list"))) {
                int n = select(open, cu -> o.get("id").equals(cu.get("industry"))).size();
                rows.add(data(rows.size(), o.get("title"), o.get("title"), n, "industry", o.get("id")));
            }
        }
        sb.append(cockpitGroup("customer_industry", "業種別の商談中顧客", rows));
        return Reply.xml(sb.append("</cockpit_list></result>").toString());
    }
}
