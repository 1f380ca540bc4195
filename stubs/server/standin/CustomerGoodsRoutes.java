/*
 * Stand-in server paths for SFA customers, contact persons and goods (part of StandInServer, the stand-in for the app's server).
 * Records: customers, managers (contact persons), goods, divisions (projects), user_divisions, choices (options of the
 * server-defined forms), customer_items / manager_items / goods_items (the forms' field definitions), sfa_history and
 * search_defaults, seeded from stubs/data/customer_goods.json.
 */
package standin;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import static standin.StandInServer.el;
import static standin.StandInServer.enc;
import static standin.StandInServer.page;

final class CustomerGoodsRoutes {

    /** Rows per list page. */
    static final int PAGE_SIZE = 5;

    private CustomerGoodsRoutes() {
    }

    static void register(StandInServer server) {
        CustomerGoodsRoutes.server = server;
        // customers
        server.on("url_sfa_customer_list", r -> customerList(r));
        server.on("url_sfa_customer_filter", r -> header("顧客", "customer_name", "顧客名", "owner", "担当者", "project_id", "部署",
                "addr1", "住所", "phone_number", "電話番号"));
        server.on("url_sfa_customer_detail", r -> customerDetail(r));
        server.on("url_sfa_customer_edit", r -> editForm(r, "customers", "cmn_m_customer_id", "customer_items", "customer_edit", "顧客"));
        server.on("url_sfa_customer_register", r -> register(r, "customers", "cmn_m_customer_id", "customer_items", "顧客"));
        server.on("url_sfa_customer_delete", r -> delete(r, "customers", "cmn_m_customer_id", "顧客"));
        server.on("url_sfa_customer_getsearchdefault", r -> searchDefault(r, "customer"));
        // contact persons
        server.on("url_sfa_manager_list", r -> managerList(r));
        server.on("url_sfa_manager_filter", r -> header("顧客担当者", "manager_name", "担当者名", "cmn_m_customer_id", "顧客",
                "owner", "担当者", "project_id", "部署", "department", "部門", "phone_number", "電話番号"));
        server.on("url_sfa_manager_detail", r -> managerDetail(r));
        server.on("url_sfa_manager_edit", r -> editForm(r, "managers", "cmn_m_manager_id", "manager_items", "manager_edit", "顧客担当者"));
        server.on("url_sfa_manager_register", r -> register(r, "managers", "cmn_m_manager_id", "manager_items", "顧客担当者"));
        server.on("url_sfa_manager_delete", r -> delete(r, "managers", "cmn_m_manager_id", "顧客担当者"));
        server.on("url_sfa_manager_getsearchdefault", r -> searchDefault(r, "manager"));
        server.on("url_sfa_manager_getmeishi", r -> image(find("managers", "meishi_front", r.param("id")) != null
                ? "meishi_front" : "meishi_back", "managers", r.param("id")));
        server.on("url_sfa_manager_getlatesthistoryid", r -> latestHistory("managers", r.param("cmn_m_manager_id")));
        // goods
        server.on("url_sfa_goods_list", r -> goodsList(r));
        server.on("url_sfa_goods_filter", r -> header("商品", "goods_name", "商品名", "goods_code", "商品コード", "goods_family",
                "商品分類", "owner", "担当者", "project_id", "部署", "customer_id", "顧客"));
        server.on("url_sfa_goods_detail", r -> goodsDetail(r));
        server.on("url_sfa_goods_getimage", r -> image("image", "goods", r.param("goods_id")));
        server.on("url_sfa_goods_getsearchdefault", r -> searchDefault(r, "goods"));
        server.on("url_sfa_goods_getlatesthistoryid", r -> latestHistory("goods", r.param("goods_id")));
        // shared SFA pickers and form parts
        server.on("url_sfa_common_getownerlist", r -> ownerList(r));
        server.on("url_sfa_common_getdivisionlist", r -> divisionList(r));
        server.on("url_sfa_common_getmultipleselectlist", r -> optionList(r));
    }

    private static StandInServer server;

    private static Map<String, String> find(String table, String field, String value) {
        return server.find(table, field, value);
    }

    private static List<Map<String, String>> table(String name) {
        return server.table(name);
    }

    private static String v(Map<String, String> row, String field) {
        return row == null ? "" : row.getOrDefault(field, "");
    }

    // ---- matching and paging

    /** Whether the comma list of wanted ids is empty or holds the value. */
    private static boolean inList(String wanted, String value) {
        return wanted.isEmpty() || ("," + wanted + ",").contains("," + value + ",");
    }

    private static boolean has(String text, String part) {
        return part.isEmpty() || text.contains(part);
    }

    /** The rows of the page, and whether a next page exists (as "true"/"false"). */
    private static List<Map<String, String>> slice(List<Map<String, String>> rows, int page, String[] next) {
        int from = Math.min(rows.size(), (page - 1) * PAGE_SIZE);
        int to = Math.min(rows.size(), from + PAGE_SIZE);
        next[0] = to < rows.size() ? "true" : "false";
        return rows.subList(from, to);
    }

    private static List<Map<String, String>> select(String table, Predicate<Map<String, String>> keep) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> row : table(table)) {
            if (keep.test(row)) {
                rows.add(row);
            }
        }
        return rows;
    }

    private static String userName(String userId) {
        return v(find("users", "user_id", userId), "name");
    }

    private static String divisionName(String projectId) {
        return v(find("divisions", "project_id", projectId), "project_name");
    }

    private static String customerName(String customerId) {
        return v(find("customers", "cmn_m_customer_id", customerId), "customer_name");
    }

    private static String listHead(String title, int page, String next) {
        return el("today", StandInServer.today()) + el("display_title", enc(title)) + el("page", String.valueOf(page))
                + el("next_page", next);
    }

    // ---- customers

    private static boolean customerMatches(StandInServer.Request r, Map<String, String> c) {
        return (has(v(c, "customer_name"), r.param("customer_name")) || has(v(c, "customer_kana"), r.param("customer_name")))
                && inList(r.param("owner"), v(c, "owner_user_id")) && inList(r.param("project_id"), v(c, "project_id"))
                && has(v(c, "addr1"), r.param("addr1")) && has(v(c, "phone_number"), r.param("phone_number"))
                // the cockpit's drill-down keys
                && (r.param("industry").isEmpty() || r.param("industry").equals(v(c, "industry")))
                && (!r.param("negotiation_not_close").equals("1")
                        || DealContractRoutes.hasOpenDeal(server, r, v(c, "cmn_m_customer_id")));
    }

    static StandInServer.Reply customerList(StandInServer.Request r) {
        SalesReportRoutes.applySavedCondition(server, r);
        int page = page(r);
        String[] next = new String[1];
        List<Map<String, String>> rows = slice(select("customers", c -> customerMatches(r, c)), page, next);
        StringBuilder sb = new StringBuilder("<result>").append(listHead("顧客", page, next[0])).append("<customer_list>");
        int i = 0;
        for (Map<String, String> c : rows) {
            sb.append("<customer>").append(el("index", String.valueOf(i++)))
                    .append(el("cmn_m_customer_id", v(c, "cmn_m_customer_id")))
                    .append(el("customer_name", enc(v(c, "customer_name"))))
                    .append(el("customer_address", enc(v(c, "addr1"))))
                    .append(el("owner_user_name", enc(userName(v(c, "owner_user_id")))))
                    .append(el("project_id", v(c, "project_id")))
                    .append(el("project_name", enc(divisionName(v(c, "project_id")))))
                    .append(el("department", enc(v(c, "department"))))
                    .append(el("daily_report_date", v(c, "daily_report_date"))).append("</customer>");
        }
        return StandInServer.Reply.xml(sb.append("</customer_list></result>").toString());
    }

    /** A filter screen's header: display title and the field labels, as name/label pairs. */
    static StandInServer.Reply header(String title, String... pairs) {
        StringBuilder sb = new StringBuilder("<result>").append(el("today", StandInServer.today()))
                .append(el("display_title", enc(title))).append("<header>");
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            sb.append(el(pairs[i], enc(pairs[i + 1])));
        }
        return StandInServer.Reply.xml(sb.append("</header></result>").toString());
    }

    static StandInServer.Reply customerDetail(StandInServer.Request r) {
        String id = r.param("cmn_m_customer_id");
        Map<String, String> c = find("customers", "cmn_m_customer_id", id);
        if (c == null) {
            return StandInServer.Reply.error(StandInServer.ERROR, "顧客が見つかりません");
        }
        StringBuilder sb = new StringBuilder("<result>").append(el("today", StandInServer.today()))
                .append(el("display_title", enc(v(c, "customer_name")))).append("<customer>")
                .append(el("cmn_m_customer_id", id)).append(el("can_edit", "true")).append(el("can_delete", "true"));
        sb.append(detailItems("customer_items", c));
        sb.append("<manager_list>");
        int i = 0;
        for (Map<String, String> m : select("managers", m -> id.equals(v(m, "cmn_m_customer_id")))) {
            sb.append("<manager>").append(el("index", String.valueOf(i++)))
                    .append(el("cmn_m_manager_id", v(m, "cmn_m_manager_id")))
                    .append(el("manager_name", enc(v(m, "manager_name"))))
                    .append(el("manager_department", enc(v(m, "department")))).append(el("manager_link", "true"))
                    .append("</manager>");
        }
        sb.append("</manager_list>");
        sb.append(related("cmn_m_customer_id", id));
        return StandInServer.Reply.xml(sb.append("</customer></result>").toString());
    }

    /** Reports, schedules, deals and the change history tied to a customer or contact person. */
    private static String related(String field, String id) {
        StringBuilder sb = new StringBuilder("<sfa_report_list>");
        int i = 0;
        for (Map<String, String> d : select("sfa_reports", d -> id.equals(v(d, field)))) {
            sb.append("<sfa_report_head>").append(el("index", String.valueOf(i++)))
                    .append(el("daily_report_id", v(d, "daily_report_id"))).append(el("self", "true"))
                    .append(el("can_edit", "false")).append(el("checked", "true"))
                    .append(el("status_id", v(d, "status_id"))).append(el("status_label", enc(v(d, "status_label"))))
                    .append(el("evaluation_id", v(d, "evaluation_id"))).append(el("report_user_id", v(d, "report_user_id")))
                    .append(el("report_user_name", enc(userName(v(d, "report_user_id")))))
                    .append(el("report_date", SalesReportRoutes.dt(v(d, "report_date")))).append(el("schedule_date", v(d, "schedule_date")))
                    .append(el("schedule_title", enc(v(d, "schedule_title"))))
                    .append(el("cmn_m_customer_id", v(d, "cmn_m_customer_id")))
                    .append(el("customer_name", enc(customerName(v(d, "cmn_m_customer_id")))))
                    .append(el("cmn_m_manager_id", v(d, "cmn_m_manager_id")))
                    .append(el("manager_name", enc(v(find("managers", "cmn_m_manager_id", v(d, "cmn_m_manager_id")), "manager_name"))))
                    .append("</sfa_report_head>");
        }
        sb.append("</sfa_report_list>").append(el("more_sfa_report", i > 0 ? "true" : "false")).append("<schedule_list>");
        i = 0;
        for (Map<String, String> s : select("schedules", s -> id.equals(v(s, field)))) {
            sb.append("<schedule>").append(el("index", String.valueOf(i++))).append(el("color", v(s, "color")))
                    .append(el("schedule_id", v(s, "schedule_id"))).append(el("start_time", v(s, "start_time")))
                    .append(el("end_time", v(s, "end_time"))).append(el("allday", v(s, "allday")))
                    .append(el("type", enc(v(s, "type")))).append(el("title", enc(v(s, "title"))))
                    .append(el("can_view", "true")).append(el("can_edit", "true")).append(el("can_delete", "true"))
                    .append(el("cmn_m_customer_id", v(s, "cmn_m_customer_id")))
                    .append(el("customer_name", enc(customerName(v(s, "cmn_m_customer_id")))))
                    .append("</schedule>");
        }
        sb.append("</schedule_list><negotiation_list>");
        i = 0;
        for (Map<String, String> n : select("negotiations", n -> id.equals(v(n, field)) || field.equals("cmn_m_manager_id")
                && !select("negotiation_managers", x -> id.equals(v(x, field))
                        && v(x, "negotiation_id").equals(v(n, "negotiation_id"))).isEmpty())) {
            sb.append("<negotiation>").append(el("index", String.valueOf(i++)))
                    .append(el("negotiation_id", v(n, "negotiation_id")))
                    .append(el("negotiation_name", enc(v(n, "negotiation_name"))))
                    .append(el("important", v(n, "important"))).append(el("amount", enc(v(n, "amount"))))
                    .append(el("estimated_date", v(n, "estimated_date")))
                    .append(el("owner_user_name", enc(userName(v(n, "owner_user_id"))))).append("</negotiation>");
        }
        sb.append("</negotiation_list>").append(el("more_negotiation", i > 0 ? "true" : "false"));
        return sb.append(history(field.equals("cmn_m_customer_id") ? "customers" : "managers", id)).toString();
    }

    private static String history(String table, String id) {
        StringBuilder sb = new StringBuilder("<history_list>");
        int i = 0;
        for (Map<String, String> h : select("sfa_history", h -> table.equals(v(h, "table")) && id.equals(v(h, "record_id")))) {
            sb.append("<history>").append(el("index", String.valueOf(i++))).append(el("modified", enc(v(h, "modified"))))
                    .append(el("updated_by_name", enc(userName(v(h, "user_id")))))
                    .append(el("updated_at_format", enc(v(h, "updated_at")))).append("</history>");
        }
        return sb.append("</history_list>").toString();
    }

    // ---- the server-defined forms

    /** The display name of a record's value for a form field (choice title, user, division, customer). */
    private static String viewName(Map<String, String> def, String value) {
        if (v(def, "field").equals("project_id")) {
            return divisionName(value);
        }
        switch (v(def, "input_type")) {
            case "1":
                return v(choice(v(def, "options"), value), "title");
            case "11":
                return userName(value);
            case "12":
                return customerName(value);
            case "13":
                return v(find("managers", "cmn_m_manager_id", value), "manager_name");
            default:
                return "";
        }
    }

    private static Map<String, String> choice(String list, String id) {
        for (Map<String, String> o : table("choices")) {
            if (list.equals(v(o, "list")) && id.equals(v(o, "id"))) {
                return o;
            }
        }
        return null;
    }

    private static List<Map<String, String>> choices(String list, String parent) {
        return select("choices", o -> list.equals(v(o, "list")) && (parent == null || parent.equals(v(o, "parent"))));
    }

    private static String itemHead(Map<String, String> def) {
        return el("table_id", v(def, "table_id")) + el("item_id", v(def, "item_id"))
                + el("item_disp_name", enc(v(def, "item_disp_name"))) + el("item_type", v(def, "input_type"))
                + el("required_flag", v(def, "required_flag")) + el("input_type", v(def, "input_type"))
                + el("validate_type", v(def, "validate_type")) + el("max_length", v(def, "max_length"))
                + el("min_length", v(def, "min_length")) + el("format_id", v(def, "format_id"))
                + el("money_unit_prefix", enc(v(def, "money_unit_prefix"))) + el("money_unit_suffix", enc(v(def, "money_unit_suffix")));
    }

    private static String option(int index, String id, String title, String value, boolean checked) {
        return "<item>" + el("index", String.valueOf(index)) + el("id", id) + el("title", enc(title))
                + el("value", enc(value)) + el("checked", checked ? "1" : "0") + "</item>";
    }

    /** The three-level value "a|b|c" as level lists: a placeholder first, titled with the level's name. */
    private static String levelOptions(Map<String, String> def, String tag, int level, String parent) {
        String list = v(def, "options") + level;
        StringBuilder sb = new StringBuilder("<" + tag + ">");
        String levelTitle = v(find("choices", "list", list + "_title"), "title");
        sb.append(option(0, "", levelTitle, "選択してください", false));
        int i = 1;
        for (Map<String, String> o : choices(list, parent)) {
            sb.append(option(i++, v(o, "id"), levelTitle, v(o, "title"), false));
        }
        return sb.append("</" + tag + ">").toString();
    }

    /** The option titles of a three-level value "a|b|c" of the lists list1..list3, e.g. "関東 東京都 千代田区". */
    static String levelTitles(String list, String value) {
        String[] ids = value.split("\\|");
        List<String> titles = new ArrayList<>();
        for (int level = 1; level <= ids.length; level++) {
            titles.add(v(choice(list + level, ids[level - 1]), "title"));
        }
        return String.join(" ", titles).trim();
    }

    /** Detail display items: the field definitions with the record's values. */
    private static String detailItems(String itemsTable, Map<String, String> rec) {
        StringBuilder sb = new StringBuilder();
        int index = 0;
        for (Map<String, String> def : table(itemsTable)) {
            String value = v(rec, v(def, "field"));
            // a multi-choice shows the titles of its checked options above their toggles
            String shown = !v(def, "input_type").equals("17") ? value : choices(v(def, "options"), null).stream()
                    .filter(o -> !value.isEmpty() && inList(value, v(o, "id"))).map(o -> v(o, "title"))
                    .collect(java.util.stream.Collectors.joining("、"));
            sb.append("<display_item>").append(el("index", String.valueOf(index++))).append(itemHead(def))
                    .append(el("value", enc(shown))).append(el("view_name", enc(viewName(def, value))));
            if (v(def, "input_type").equals("12")) {
                sb.append(el("customer_link", value));
            }
            if (v(def, "input_type").equals("17")) {
                sb.append("<option_select>");
                int i = 0;
                for (Map<String, String> o : choices(v(def, "options"), null)) {
                    sb.append(option(i++, v(o, "id"), v(o, "title"), v(o, "title"), inList(value, v(o, "id")) && !value.isEmpty()));
                }
                sb.append("</option_select>");
            } else if (v(def, "input_type").equals("18")) {
                sb.append("<option_select>");
                String[] ids = value.split("\\|");
                for (int level = 1; level <= 3; level++) {
                    String list = v(def, "options") + level;
                    String id = ids.length >= level ? ids[level - 1] : "";
                    sb.append(option(level - 1, id, v(find("choices", "list", list + "_title"), "title"),
                            v(choice(list, id), "title"), true));
                }
                sb.append("</option_select>");
            }
            sb.append("</display_item>");
        }
        return sb.toString();
    }

    /** The edit form (customer_edit / manager_edit): groups of display items with the record's values. */
    static StandInServer.Reply editForm(StandInServer.Request r, String table, String idField, String itemsTable, String root,
            String title) {
        String id = r.param(idField);
        Map<String, String> rec = id.isEmpty() ? new LinkedHashMap<>() : find(table, idField, id);
        if (rec == null) {
            return StandInServer.Reply.error(StandInServer.ERROR, title + "が見つかりません");
        }
        StringBuilder sb = new StringBuilder("<result>").append(el("today", StandInServer.today()))
                .append(el("display_title", enc(title + (id.isEmpty() ? "登録" : "編集")))).append("<project_list>");
        int i = 0;
        for (Map<String, String> p : table("divisions")) {
            sb.append("<project>").append(el("index", String.valueOf(i++))).append(el("project_id", v(p, "project_id")))
                    .append(el("project_name", enc(v(p, "project_name")))).append("</project>");
        }
        sb.append("</project_list><").append(root).append(">").append(el(idField, id))
                .append(el("lock_version", v(rec, "lock_version")));
        String group = null;
        int groupIndex = -1;
        int index = 0;
        for (Map<String, String> def : table(itemsTable)) {
            if (!v(def, "group_name").equals(group)) {
                if (group != null) {
                    sb.append("</group>");
                }
                group = v(def, "group_name");
                sb.append("<group>").append(el("index", String.valueOf(++groupIndex))).append(el("group_name", enc(group)));
                index = 0;
            }
            String value = v(rec, v(def, "field"));
            sb.append("<display_item>").append(el("index", String.valueOf(index++))).append(itemHead(def))
                    .append(el("value", enc(value))).append(el("view_name", enc(viewName(def, value))))
                    .append(el("display_sort", v(def, "table_id") + "_" + v(def, "item_id")));
            switch (v(def, "input_type")) {
                case "1":
                    if (!v(def, "field").equals("project_id")) {
                        sb.append("<option_select>");
                        int n = 0;
                        for (Map<String, String> o : choices(v(def, "options"), null)) {
                            sb.append(option(n++, v(o, "id"), v(o, "title"), v(o, "title"), v(o, "id").equals(value)));
                        }
                        sb.append("</option_select>");
                    } else if (r.param("call_module").equals("sfa_report")) {
                        // The deal editor fills the division choices from project_list; the report editor's deal pick reads them here.
                        sb.append("<option_select>");
                        int n = 0;
                        for (Map<String, String> p : table("divisions")) {
                            sb.append(option(n++, v(p, "project_id"), v(p, "project_name"), v(p, "project_name"), v(p, "project_id").equals(value)));
                        }
                        sb.append("</option_select>");
                    }
                    break;
                case "11":
                    // The report editor's deal pick clears a user item's value and shows the name from supplement_value.
                    if (r.param("call_module").equals("sfa_report")) {
                        sb.append(el("supplement_value", enc(viewName(def, value))));
                    }
                    break;
                case "17":
                    sb.append("<option_select>");
                    int n = 0;
                    for (Map<String, String> o : choices(v(def, "options"), null)) {
                        sb.append(option(n++, v(o, "id"), v(o, "title"), v(o, "title"), !value.isEmpty() && inList(value, v(o, "id"))));
                    }
                    sb.append("</option_select>");
                    break;
                case "18":
                    String[] ids = value.split("\\|");
                    sb.append(levelOptions(def, "option_select", 1, null));
                    sb.append(levelOptions(def, "option_select2", 2, ids[0]));
                    sb.append(levelOptions(def, "option_select3", 3, ids.length > 1 ? ids[1] : ""));
                    break;
                default:
                    break;
            }
            sb.append("</display_item>");
        }
        if (group != null) {
            sb.append("</group>");
        }
        return StandInServer.Reply.xml(sb.append("</").append(root).append("></result>").toString());
    }

    /** A posted item value in the record's form: multi-check JSON → checked ids, three-level JSON → "a|b|c". */
    private static String storedValue(Map<String, String> def, String posted) {
        if (v(def, "input_type").equals("17")) {
            StringBuilder ids = new StringBuilder();
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"([^\"]*)\"\\s*:\\s*\"1\"").matcher(posted);
            while (m.find()) {
                ids.append(ids.length() > 0 ? "," : "").append(m.group(1));
            }
            return ids.toString();
        }
        if (v(def, "input_type").equals("18")) {
            StringBuilder ids = new StringBuilder();
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"[012]\"\\s*:\\s*\"([^\"]*)\"").matcher(posted);
            while (m.find()) {
                if (!m.group(1).isEmpty()) {
                    ids.append(ids.length() > 0 ? "|" : "").append(m.group(1));
                }
            }
            return ids.toString();
        }
        return posted;
    }

    /** Register or update a record from the posted item_id[n] / item_value[n] pairs. */
    static StandInServer.Reply register(StandInServer.Request r, String table, String idField, String itemsTable, String title) {
        String id = r.param(idField);
        Map<String, String> rec;
        if (id.isEmpty()) {
            rec = new ConcurrentHashMap<>();
            int max = 0;
            for (Map<String, String> row : table(table)) {
                max = Math.max(max, Integer.parseInt(v(row, idField)));
            }
            id = String.valueOf(max + 1);
            rec.put(idField, id);
            rec.put("lock_version", "0");
        } else {
            rec = find(table, idField, id);
            if (rec == null) {
                return StandInServer.Reply.error(StandInServer.ERROR, title + "が見つかりません");
            }
            if (!r.param("lock_version").equals(v(rec, "lock_version"))) {
                return StandInServer.Reply.error(StandInServer.ERROR, "他のユーザにより更新されています");
            }
        }
        Map<String, String> values = new LinkedHashMap<>();
        for (int n = 0; r.params.containsKey("item_id[" + n + "]"); n++) {
            String column = r.param("item_id[" + n + "]");
            for (Map<String, String> def : table(itemsTable)) {
                if (column.equals("column_" + v(def, "table_id") + "_" + v(def, "item_id"))) {
                    String value = storedValue(def, r.param("item_value[" + n + "]"));
                    if (v(def, "required_flag").equals("1") && value.isEmpty()) {
                        return StandInServer.Reply.error(StandInServer.ERROR, v(def, "item_disp_name") + "を入力してください");
                    }
                    values.put(v(def, "field"), value);
                    if (r.params.containsKey("item_supplement_value[" + n + "]")) {
                        values.put(v(def, "field") + "_supplement", r.param("item_supplement_value[" + n + "]"));
                    }
                }
            }
        }
        boolean created = r.param(idField).isEmpty();
        rec.putAll(values);
        rec.put("lock_version", String.valueOf(Integer.parseInt(v(rec, "lock_version")) + 1));
        if (created) {
            rec.put("created", StandInServer.today());
            table(table).add(rec);
        }
        Map<String, String> h = new ConcurrentHashMap<>();
        h.put("table", table);
        h.put("record_id", id);
        h.put("modified", created ? "登録" : "更新");
        h.put("user_id", r.user.get("user_id"));
        h.put("updated_at", java.time.LocalDateTime.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm")));
        table("sfa_history").add(h);
        String customerId = table.equals("customers") ? id : v(rec, "cmn_m_customer_id");
        StringBuilder sb = new StringBuilder("<result>").append(el("message", enc(title + "を登録しました")))
                .append(el("cmn_m_customer_id", customerId)).append(el("customer_name", enc(customerName(customerId))));
        if (table.equals("managers")) {
            sb.append(el("cmn_m_manager_id", id)).append(el("manager_name", enc(v(rec, "manager_name"))));
        }
        return StandInServer.Reply.xml(sb.append("</result>").toString());
    }

    static StandInServer.Reply delete(StandInServer.Request r, String table, String idField, String title) {
        Map<String, String> rec = find(table, idField, r.param(idField));
        if (rec == null) {
            return StandInServer.Reply.error(StandInServer.ERROR, title + "が見つかりません");
        }
        table(table).remove(rec);
        return StandInServer.Reply.xml("<result>" + el("message", enc(title + "を削除しました")) + "</result>");
    }

    /** The user's default search condition of a module (search_defaults rows: user_id, module, name, owner_user_id as a comma list). */
    static StandInServer.Reply searchDefault(StandInServer.Request r, String module) {
        StringBuilder sb = new StringBuilder("<result><search_default_value>");
        for (Map<String, String> d : table("search_defaults")) {
            if (module.equals(v(d, "module")) && r.user.get("user_id").equals(v(d, "user_id"))) {
                sb.append(el(module + "_name", enc(v(d, "name")))).append("<owner_list>");
                int i = 0;
                for (String uid : v(d, "owner_user_id").split(",")) {
                    if (!uid.isEmpty()) {
                        sb.append("<owner>").append(el("index", String.valueOf(i++))).append(el("user_id", uid))
                                .append(el("user_name", enc(userName(uid)))).append("</owner>");
                    }
                }
                sb.append("</owner_list>");
            }
        }
        return StandInServer.Reply.xml(sb.append("</search_default_value></result>").toString());
    }

    // ---- contact persons

    static StandInServer.Reply managerList(StandInServer.Request r) {
        SalesReportRoutes.applySavedCondition(server, r);
        int page = page(r);
        String[] next = new String[1];
        List<Map<String, String>> rows = slice(select("managers", m -> has(v(m, "manager_name"), r.param("manager_name"))
                && inList(r.param("cmn_m_customer_id"), v(m, "cmn_m_customer_id"))
                && has(customerName(v(m, "cmn_m_customer_id")), r.param("customer_name"))
                && inList(r.param("owner"), v(m, "owner_user_id")) && inList(r.param("project_id"), v(m, "project_id"))
                && has(v(m, "department"), r.param("department")) && has(v(m, "phone_number"), r.param("phone_number"))),
                page, next);
        StringBuilder sb = new StringBuilder("<result>").append(listHead("顧客担当者", page, next[0])).append("<manager_list>");
        int i = 0;
        for (Map<String, String> m : rows) {
            Map<String, String> c = find("customers", "cmn_m_customer_id", v(m, "cmn_m_customer_id"));
            sb.append("<manager>").append(el("index", String.valueOf(i++)))
                    .append(el("cmn_m_manager_id", v(m, "cmn_m_manager_id")))
                    .append(el("manager_name", enc(v(m, "manager_name"))))
                    .append(el("cmn_m_customer_id", v(m, "cmn_m_customer_id")))
                    .append(el("customer_name", enc(v(c, "customer_name"))))
                    .append(el("customer_address", enc(v(c, "addr1"))))
                    .append(el("owner_user_name", enc(userName(v(m, "owner_user_id")))))
                    .append(el("department", enc(v(m, "department")))).append(el("position", enc(v(m, "position"))))
                    .append(el("project_name", enc(divisionName(v(m, "project_id"))))).append("</manager>");
        }
        return StandInServer.Reply.xml(sb.append("</manager_list></result>").toString());
    }

    static StandInServer.Reply managerDetail(StandInServer.Request r) {
        String id = r.param("cmn_m_manager_id");
        Map<String, String> m = find("managers", "cmn_m_manager_id", id);
        if (m == null) {
            return StandInServer.Reply.error(StandInServer.ERROR, "顧客担当者が見つかりません");
        }
        StringBuilder sb = new StringBuilder("<result>").append(el("today", StandInServer.today()))
                .append(el("display_title", enc(v(m, "manager_name")))).append("<manager>")
                .append(el("cmn_m_manager_id", id)).append(el("can_edit", "true")).append(el("can_delete", "true"));
        sb.append(detailItems("manager_items", m));
        boolean meishi = !v(m, "meishi_front").isEmpty();
        sb.append(el("meishi_flag", meishi ? "true" : "false"));
        if (meishi) {
            sb.append("<meishi>").append(el("id1", v(m, "meishi_front"))).append(el("w1", "91")).append(el("h1", "55"))
                    .append(el("id2", v(m, "meishi_back"))).append(el("w2", "91")).append(el("h2", "55")).append("</meishi>");
        }
        sb.append(related("cmn_m_manager_id", id));
        return StandInServer.Reply.xml(sb.append("</manager></result>").toString());
    }

    /** An image of a record: the row's colour field (e.g. "#3366cc") as a PNG. */
    static StandInServer.Reply image(String field, String table, String id) throws java.io.IOException {
        Map<String, String> row = null;
        for (Map<String, String> candidate : table(table)) {
            if (id.equals(v(candidate, "goods_id")) || id.equals(v(candidate, field))) {
                row = candidate;
            }
        }
        String color = v(row, field + "_color");
        if (color.isEmpty()) {
            return StandInServer.Reply.error(StandInServer.ERROR, "画像がありません");
        }
        return StandInServer.Reply.bytes("image/png", StandInServer.png(Color.decode(color)));
    }

    static StandInServer.Reply latestHistory(String table, String id) {
        int latest = 0;
        for (Map<String, String> h : table("sfa_history")) {
            if (table.equals(v(h, "table")) && id.equals(v(h, "record_id"))) {
                latest++;
            }
        }
        return StandInServer.Reply.xml("<result>" + el("history_id", String.valueOf(latest)) + "</result>");
    }

    // ---- goods

    static StandInServer.Reply goodsList(StandInServer.Request r) {
        SalesReportRoutes.applySavedCondition(server, r);
        int page = page(r);
        String[] next = new String[1];
        List<Map<String, String>> rows = slice(select("goods", g -> has(v(g, "goods_name"), r.param("goods_name"))
                && has(v(g, "goods_code"), r.param("goods_code")) && has(v(g, "goods_family"), r.param("goods_family"))
                && inList(r.param("owner"), v(g, "owner_user_id")) && inList(r.param("project_id"), v(g, "project_id"))
                && inList(r.param("cmn_m_customer_id"), v(g, "cmn_m_customer_id"))
                && has(customerName(v(g, "cmn_m_customer_id")), r.param("customer_name"))), page, next);
        StringBuilder sb = new StringBuilder("<result>").append(listHead("商品", page, next[0]))
                .append(el("cost_price_prefix", "")).append(el("cost_price_suffix", enc("円")))
                .append(el("sales_price_prefix", "")).append(el("sales_price_suffix", enc("円"))).append("<project_list>");
        int i = 0;
        for (Map<String, String> p : table("divisions")) {
            sb.append("<project>").append(el("index", String.valueOf(i++))).append(el("project_id", v(p, "project_id")))
                    .append(el("project_name", enc(v(p, "project_name")))).append("</project>");
        }
        sb.append("</project_list><goods_list>");
        i = 0;
        for (Map<String, String> g : rows) {
            sb.append("<goods>").append(el("index", String.valueOf(i++))).append(el("goods_id", v(g, "goods_id")))
                    .append(el("goods_name", enc(v(g, "goods_name")))).append(el("goods_code", enc(v(g, "goods_code"))))
                    .append(el("cost_price", enc(v(g, "cost_price") + "円"))).append(el("sales_price", enc(v(g, "sales_price") + "円")))
                    .append(el("goods_family", enc(v(g, "goods_family"))))
                    .append(el("project_name", enc(divisionName(v(g, "project_id")))))
                    .append(el("owner_user_name", enc(userName(v(g, "owner_user_id")))))
                    .append(el("customer_name", enc(customerName(v(g, "cmn_m_customer_id"))))).append("</goods>");
        }
        return StandInServer.Reply.xml(sb.append("</goods_list></result>").toString());
    }

    static StandInServer.Reply goodsDetail(StandInServer.Request r) {
        String id = r.param("goods_id");
        Map<String, String> g = find("goods", "goods_id", id);
        if (g == null) {
            return StandInServer.Reply.error(StandInServer.ERROR, "商品が見つかりません");
        }
        StringBuilder sb = new StringBuilder("<result>").append(el("today", StandInServer.today()))
                .append(el("display_title", enc(v(g, "goods_name")))).append("<goods>").append(el("goods_id", id));
        // the image slot is a display item of its own, after the fields
        sb.append(detailItems("goods_items", g)).append("<display_item>").append(el("index", String.valueOf(table("goods_items").size())))
                .append(el("item_disp_name", enc("商品画像"))).append(el("has_goods_image", v(g, "image_color").isEmpty() ? "false" : "true"))
                .append("</display_item>").append(history("goods", id));
        return StandInServer.Reply.xml(sb.append("</goods></result>").toString());
    }

    // ---- pickers

    static StandInServer.Reply ownerList(StandInServer.Request r) {
        int page = page(r);
        String[] next = new String[1];
        String project = r.param("project_id");
        List<Map<String, String>> rows = slice(select("users", u -> has(v(u, "name"), r.param("search_string"))
                && (project.isEmpty() || !select("user_divisions", d -> v(d, "user_id").equals(v(u, "user_id"))
                        && inList(project, v(d, "project_id"))).isEmpty())), page, next);
        StringBuilder sb = new StringBuilder("<result>").append(listHead("担当者", page, next[0])).append("<user_list>");
        int i = 0;
        for (Map<String, String> u : rows) {
            sb.append("<user>").append(el("index", String.valueOf(i++))).append(el("user_id", v(u, "user_id")))
                    .append(el("user_name", enc(v(u, "name")))).append("</user>");
        }
        return StandInServer.Reply.xml(sb.append("</user_list></result>").toString());
    }

    static StandInServer.Reply divisionList(StandInServer.Request r) {
        int page = page(r);
        String[] next = new String[1];
        List<Map<String, String>> rows = slice(select("divisions", p -> has(v(p, "project_name"), r.param("search_string"))),
                page, next);
        StringBuilder sb = new StringBuilder("<result>").append(listHead("部署", page, next[0])).append("<project_list>");
        int i = 0;
        for (Map<String, String> p : rows) {
            sb.append("<project>").append(el("index", String.valueOf(i++))).append(el("project_id", v(p, "project_id")))
                    .append(el("project_name", enc(v(p, "project_name")))).append("</project>");
        }
        return StandInServer.Reply.xml(sb.append("</project_list></result>").toString());
    }

    /** The options of the next level of a three-level pull-down, under the chosen parent option. */
    static StandInServer.Reply optionList(StandInServer.Request r) {
        String parent = r.param("parent_option_value");
        for (String itemsTable : new String[] {"customer_items", "manager_items", "goods_items"}) {
            for (Map<String, String> def : table(itemsTable)) {
                if (v(def, "table_id").equals(r.param("table_id")) && v(def, "item_id").equals(r.param("item_id"))) {
                    // the parent's level decides which list follows
                    int level = 2;
                    if (!parent.isEmpty() && choice(v(def, "options") + "2", parent) != null) {
                        level = 3;
                    }
                    return StandInServer.Reply.xml("<result>" + el("today", StandInServer.today())
                            + levelOptions(def, "option_select", level, parent) + "</result>");
                }
            }
        }
        return StandInServer.Reply.error(StandInServer.ERROR, "選択肢がありません");
    }
}
