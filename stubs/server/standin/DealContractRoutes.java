/*
 * Stand-in server paths for SFA deals, contracts, inquiries, solutions and cockpit (part of StandInServer, the stand-in for the app's server).
 */
package standin;

import static standin.StandInServer.el;
import static standin.StandInServer.enc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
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
    }

    // ---- shared pieces ----

    String userName(String id) {
        Map<String, String> u = s.find("users", "user_id", id == null ? "" : id);
        return u == null ? "" : u.get("name");
    }

    /** A field of p-cust's customer / contact-person records (stubs/data/customer_goods.json). */
    String customerName(String id) {
        Map<String, String> c = s.find("customers", "cmn_m_customer_id", id == null ? "" : id);
        return c == null ? "" : c.get("customer_name");
    }

    String managerName(String id) {
        Map<String, String> m = s.find("managers", "cmn_m_manager_id", id == null ? "" : id);
        return m == null ? "" : m.get("manager_name");
    }

    String projectName(String id) {
        Map<String, String> p = s.find("projects", "project_id", id == null ? "" : id);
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

    static int page(Request r) {
        try {
            return Math.max(1, Integer.parseInt(r.param("page")));
        } catch (NumberFormatException e) {
            return 1;
        }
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
        for (Map<String, String> p : s.table("projects")) {
            sb.append("<project>").append(el("index", String.valueOf(i++))).append(el("project_id", p.get("project_id")))
                    .append(el("project_name", enc(p.get("project_name")))).append("<project_member_list>");
            int j = 0;
            for (String uid : p.getOrDefault("members", "").split(",")) {
                if (!uid.isEmpty()) {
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
        for (Map<String, String> h : s.table("sfa_history")) {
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
                .and(eq(r, "cmn_m_manager_id", "cmn_m_manager_id")));
        StringBuilder sb = new StringBuilder(head("契約一覧"));
        List<Map<String, String>> page = pageOf(rows, r, sb);
        sb.append(projectList()).append("<contract_list>");
        int i = 0;
        for (Map<String, String> c : page) {
            sb.append("<contract>").append(el("index", String.valueOf(i++))).append(el("contract_id", c.get("contract_id")))
                    .append(el("display_id", c.get("display_id"))).append(el("classify_name", enc(c.get("classify_name"))))
                    .append(el("status_name", enc(c.get("status_name")))).append(el("contract_date_from", c.get("contract_date_from")))
                    .append(el("contract_date_to", c.get("contract_date_to")))
                    .append(el("payment_method_name", enc(c.get("payment_method_name"))))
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
                .append(el("source_name", enc(c.get("source_name")))).append(el("opened_at", c.get("opened_at")))
                .append(el("closed_at", c.get("closed_at"))).append(el("project_name", enc(projectName(c.get("project_id")))))
                .append(el("owner_user_name", enc(userName(c.get("owner_user_id")))))
                .append(el("cmn_m_customer_id", cust)).append(el("customer_name", enc(customerName(cust))))
                .append(el("customer_link", String.valueOf(!cust.isEmpty())))
                .append(el("cmn_n_manager_id", mgr)).append(el("manager_name", enc(managerName(mgr))))
                .append(el("manager_link", String.valueOf(!mgr.isEmpty())))
                .append(el("manager_phone_number", enc(m == null ? "" : m.getOrDefault("phone_number", ""))))
                .append(el("manager_mail_address", enc(m == null ? "" : m.getOrDefault("mail_address", ""))))
                .append(el("priority_name", enc(c.get("priority_name"))))
                .append(el("detail_description", enc(c.get("detail_description")))).append(stamps(c)).append("<solution_list>");
        int i = 0;
        for (String id : c.getOrDefault("solutions", "").split(",")) {
            Map<String, String> so = s.find("solutions", "solution_id", id);
            if (so != null) {
                sb.append("<solution>").append(el("index", String.valueOf(i++))).append(el("solution_id", id))
                        .append(el("solution_name", enc(so.get("solution_name")))).append(el("solution_detail", enc(so.get("solution_detail"))))
                        .append(el("status_name", enc(so.get("status_name")))).append(el("create_user_name", enc(userName(so.get("created_by")))))
                        .append(el("updated_at", enc(format(so.get("updated_at"))))).append("</solution>");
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
                    .append(el("updated_at", enc(format(so.get("updated_at"))))).append("</solution>");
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
}
