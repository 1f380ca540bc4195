/*
 * Stand-in server paths for schedules (part of StandInServer, the stand-in for the app's server).
 * Records: "schedules" (times yyyyMMddhhmm, or yyyyMMdd for all-day entries; members and facilities
 * as comma lists of ids), "groups" (projects with their member ids), "facility_groups",
 * "facilities" and "schedule_types", seeded from stubs/data/seed.json and stubs/data/schedule.json.
 */
package standin;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.StandInServer.Reply;
import standin.StandInServer.Request;

import static standin.StandInServer.el;
import static standin.StandInServer.enc;
import static standin.StandInServer.member;

final class ScheduleRoutes {

    /** Members shown per page of the day view, users per page of the member picker, facilities per page. */
    static final int MEMBERS_PER_PAGE = 2;
    static final int USERS_PER_PAGE = 10;
    static final int FACILITIES_PER_PAGE = 10;

    /** The result code of a refused form (LoginSession maps it to 10: message shown, form kept). */
    static final String INPUT_ERROR = "2002";

    private static final DateTimeFormatter DAY = DateTimeFormatter.BASIC_ISO_DATE;
    private static final String[] DOW = {"月", "火", "水", "木", "金", "土", "日"};

    private ScheduleRoutes() {
    }

    static void register(StandInServer server) {
        server.on("url_gw_schedule_get", r -> get(server, r));
        server.on("url_gw_schedule_delete", r -> delete(server, r));
        server.on("url_gw_schedule_register", r -> register(server, r));
        server.on("url_gw_schedule_getfacilitylist", r -> facilityList(server, r));
        server.on("url_gw_schedule_getfacilityusage", r -> facilityUsage(server, r));
        server.on("url_gw_user_list", r -> userList(server, r));
        server.on("url_common_getmygroupmemberlist", r -> userList(server, r));
        server.on("url_common_getgrouplist", r -> groupList(server, r, false));
        server.on("url_common_getmygrouplist", r -> groupList(server, r, true));
    }

    // ---------------------------------------------------------------- records

    static LocalDate date(String yyyymmdd) {
        return LocalDate.parse(yyyymmdd.substring(0, 8), DAY);
    }

    /** Whether the schedule runs on the day (its start day up to its end day). */
    static boolean onDay(Map<String, String> s, String day) {
        String start = s.getOrDefault("start_time", "");
        String end = s.getOrDefault("end_time", "");
        if (start.length() < 8) {
            return false;
        }
        String last = end.length() < 8 ? start.substring(0, 8) : end.substring(0, 8);
        return start.substring(0, 8).compareTo(day) <= 0 && last.compareTo(day) >= 0;
    }

    /** The user's schedules on the day, in start-time order (all-day entries first). */
    static List<Map<String, String>> schedulesOf(StandInServer server, String userId, String day) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> s : server.table("schedules")) {
            if (member(s, userId) && onDay(s, day)) {
                list.add(s);
            }
        }
        list.sort((a, b) -> {
            String x = "true".equals(a.get("allday")) ? "" : a.get("start_time");
            String y = "true".equals(b.get("allday")) ? "" : b.get("start_time");
            return x.compareTo(y);
        });
        return list;
    }

    static String name(StandInServer server, String userId) {
        Map<String, String> u = server.find("users", "user_id", userId);
        return u == null ? "" : u.get("name");
    }

    static String typeId(StandInServer server, Map<String, String> s) {
        if (s.containsKey("type_id")) {
            return s.get("type_id");
        }
        Map<String, String> t = server.find("schedule_types", "type_label", s.getOrDefault("type", ""));
        return t == null ? "1" : t.get("type_id");
    }

    /** Whether the viewer may change the schedule: he takes part in it or wrote it. */
    static boolean canEdit(Map<String, String> s, String viewerId) {
        return member(s, viewerId) || viewerId.equals(s.get("created_by"));
    }

    /** One schedule in the form every schedule parser reads (list, calendar, day view, detail). */
    static String scheduleXml(StandInServer server, Map<String, String> s, int index, String viewerId) {
        String edit = String.valueOf(canEdit(s, viewerId));
        StringBuilder sb = new StringBuilder("<schedule>").append(el("index", String.valueOf(index)))
                .append(el("color", s.get("color"))).append(el("schedule_id", s.get("schedule_id")))
                .append(el("start_time", s.get("start_time"))).append(el("end_time", s.get("end_time")))
                .append(el("allday", s.get("allday"))).append(el("type", enc(s.get("type"))))
                .append(el("type_id", typeId(server, s))).append(el("title", enc(s.get("title"))))
                .append(el("can_view", "true")).append(el("can_add", "true"))
                .append(el("can_edit", edit)).append(el("can_delete", edit));
        sb.append("<facility_list>");
        int i = 0;
        for (String id : s.getOrDefault("facilities", "").split(",")) {
            Map<String, String> f = server.find("facilities", "facility_id", id);
            if (f != null) {
                sb.append("<facility>").append(el("index", String.valueOf(i++))).append(el("facility_id", id))
                        .append(el("facility_name", enc(f.get("facility_name")))).append("</facility>");
            }
        }
        sb.append("</facility_list>");
        Map<String, String> project = server.find("groups", "project_id", s.getOrDefault("project_id", ""));
        sb.append(el("member_type", project == null ? "user" : "group"))
                .append(el("member_group", enc(project == null ? "" : project.get("project_name"))))
                .append(el("allmembers", "false")).append("<member_list>");
        i = 0;
        for (String id : s.getOrDefault("members", "").split(",")) {
            Map<String, String> u = server.find("users", "user_id", id);
            if (u != null) {
                sb.append("<member>").append(el("index", String.valueOf(i++))).append(el("user_id", id))
                        .append(el("name", enc(u.get("name")))).append("</member>");
            }
        }
        String creator = s.getOrDefault("created_by", s.getOrDefault("members", "").split(",")[0]);
        String updater = s.getOrDefault("updated_by", creator);
        sb.append("</member_list>").append("<attachment_list></attachment_list>")
                .append(el("memo", enc(s.get("memo")))).append(el("address", enc(s.get("address"))))
                .append(el("created_by", enc(name(server, creator)))).append(el("updated_by", enc(name(server, updater))))
                .append(el("created_at", s.getOrDefault("created_at", ""))).append(el("updated_at", s.getOrDefault("updated_at", "")));
        if (project != null) {
            sb.append(el("project_id", project.get("project_id"))).append(el("project_name", enc(project.get("project_name"))));
        }
        return sb.append("</schedule>").toString();
    }

    /** The projects (groups) the user belongs to. */
    static List<Map<String, String>> groupsOf(StandInServer server, String userId) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> g : server.table("groups")) {
            if (member(g, userId)) {
                list.add(g);
            }
        }
        return list;
    }

    static String projectList(StandInServer server, String userId) {
        StringBuilder sb = new StringBuilder("<project_list>");
        int i = 0;
        for (Map<String, String> g : groupsOf(server, userId)) {
            sb.append("<project>").append(el("index", String.valueOf(i++))).append(el("project_id", g.get("project_id")))
                    .append(el("list_id", g.getOrDefault("list_id", ""))).append(el("project_name", enc(g.get("project_name"))))
                    .append("</project>");
        }
        return sb.append("</project_list>").toString();
    }

    static String dayXml(LocalDate d, String month) {
        DayOfWeek w = d.getDayOfWeek();
        String type = w == DayOfWeek.SUNDAY ? "sunday" : w == DayOfWeek.SATURDAY ? "saturday" : "weekday";
        return el("date", d.format(DAY)) + el("now_month", String.valueOf(d.format(DAY).startsWith(month)))
                + el("dow_label", enc(DOW[w.getValue() - 1])) + el("day_type", type);
    }

    // ---------------------------------------------------------------- url_gw_schedule_get

    static Reply get(StandInServer server, Request r) {
        String type = r.param("type");
        String viewer = r.user.get("user_id");
        String who = r.param("user_id").isEmpty() ? viewer : r.param("user_id");
        String from = r.param("from_date").isEmpty() ? StandInServer.today() : r.param("from_date");
        StringBuilder sb = new StringBuilder("<result>").append(el("today", StandInServer.today()));
        if (type.equals("monthly")) {
            return monthly(server, r, sb, viewer, who);
        } else if (type.equals("schedule")) {
            Map<String, String> s = server.find("schedules", "schedule_id", r.param("schedule_id"));
            if (s == null) {
                return Reply.error(StandInServer.ERROR, "スケジュールが見つかりません");
            }
            return Reply.xml(sb.append(el("display_title", enc("スケジュール詳細"))).append(scheduleXml(server, s, 0, viewer))
                    .append("</result>").toString());
        } else if (type.equals("new") || type.equals("edit")) {
            return editForm(server, r, sb, viewer, from);
        } else if (!r.param("to_date").isEmpty()) {
            // the four-week list: every day of the span with the user's schedules
            sb.append(el("display_title", enc(who.equals(viewer) ? "スケジュール" : name(server, who) + "のスケジュール")))
                    .append(projectList(server, viewer));
            for (LocalDate d = date(from); !d.isAfter(date(r.param("to_date"))); d = d.plusDays(1)) {
                sb.append("<day>").append(dayXml(d, d.format(DAY).substring(0, 6)));
                int i = 0;
                for (Map<String, String> s : schedulesOf(server, who, d.format(DAY))) {
                    sb.append(scheduleXml(server, s, i++, viewer));
                }
                sb.append("</day>");
            }
            return Reply.xml(sb.append("</result>").toString());
        }
        // the day view: one day of the signed-in user, or of the chosen project's members, paged
        List<String> users = new ArrayList<>();
        Map<String, String> project = server.find("groups", "project_id", r.param("project_id"));
        if (project == null) {
            users.add(viewer);
        } else {
            for (String id : project.getOrDefault("members", "").split(",")) {
                if (server.find("users", "user_id", id) != null) {
                    users.add(id);
                }
            }
        }
        int page = r.param("page").isEmpty() ? 1 : Integer.parseInt(r.param("page"));
        int first = project == null ? 0 : (page - 1) * MEMBERS_PER_PAGE;
        int last = project == null ? users.size() : Math.min(users.size(), first + MEMBERS_PER_PAGE);
        sb.append(el("display_title", enc("スケジュール"))).append(el("page", String.valueOf(page)))
                .append(el("next_page", project == null ? "0" : String.valueOf(last < users.size())))
                .append(projectList(server, viewer)).append(el("date", from))
                .append(el("dow_label", enc(DOW[date(from).getDayOfWeek().getValue() - 1])));
        for (int u = first; u < last; u++) {
            String uid = users.get(u);
            sb.append("<user_schedule>").append(el("index", String.valueOf(u - first))).append(el("user_id", uid))
                    .append(el("user_name", enc(name(server, uid))));
            int i = 0;
            for (Map<String, String> s : schedulesOf(server, uid, from)) {
                sb.append(scheduleXml(server, s, i++, viewer));
            }
            sb.append("</user_schedule>");
        }
        return Reply.xml(sb.append("</result>").toString());
    }

    static Reply monthly(StandInServer server, Request r, StringBuilder sb, String viewer, String who) {
        LocalDate now = LocalDate.now();
        int year = r.param("year").isEmpty() ? now.getYear() : Integer.parseInt(r.param("year"));
        int month = r.param("month").isEmpty() ? now.getMonthValue() : Integer.parseInt(r.param("month"));
        LocalDate firstDay = LocalDate.of(year, month, 1);
        LocalDate start = firstDay.minusDays(firstDay.getDayOfWeek().getValue() % 7);
        LocalDate lastDay = firstDay.plusMonths(1).minusDays(1);
        LocalDate end = lastDay.plusDays(6 - lastDay.getDayOfWeek().getValue() % 7);
        int cells = (int) (end.toEpochDay() - start.toEpochDay()) + 1;
        String ym = String.format("%04d%02d", year, month);
        sb.append(el("display_title", enc(who.equals(viewer) ? "スケジュール" : name(server, who) + "のスケジュール")))
                .append(el("type", "monthly")).append(el("year", String.valueOf(year)))
                .append(el("month", String.valueOf(month))).append(el("display_max", String.valueOf(cells)))
                .append(projectList(server, viewer)).append("<dow_list>");
        for (int i = 0; i < 7; i++) {
            sb.append("<dow>").append(el("index", String.valueOf(i))).append(el("dow_label", enc(DOW[(i + 6) % 7])))
                    .append("</dow>");
        }
        sb.append("</dow_list>");
        for (LocalDate d = start; !d.isAfter(end); d = d.plusDays(1)) {
            sb.append("<day>").append(dayXml(d, ym));
            int i = 0;
            for (Map<String, String> s : schedulesOf(server, who, d.format(DAY))) {
                sb.append(scheduleXml(server, s, i++, viewer));
            }
            sb.append("</day>");
        }
        return Reply.xml(sb.append("</result>").toString());
    }

    // ---------------------------------------------------------------- the editor's form

    static String field(String name, String type, String limit, String value) {
        return "<" + name + ">" + el("type", type) + (limit == null ? "" : el("limit", limit)) + el("value", value)
                + "</" + name + ">";
    }

    static Reply editForm(StandInServer server, Request r, StringBuilder sb, String viewer, String from) {
        boolean edit = r.param("type").equals("edit");
        Map<String, String> s;
        if (edit) {
            s = server.find("schedules", "schedule_id", r.param("schedule_id"));
            if (s == null) {
                return Reply.error(StandInServer.ERROR, "スケジュールが見つかりません");
            }
        } else {
            s = new ConcurrentHashMap<>();
            s.put("start_time", from + "0900");
            s.put("end_time", from + "1000");
            s.put("allday", "false");
            s.put("members", viewer);
            s.put("created_by", viewer);
        }
        sb.append(el("display_title", enc(edit ? "スケジュール編集" : "スケジュール登録"))).append("<type_list>");
        int i = 0;
        for (Map<String, String> t : server.table("schedule_types")) {
            sb.append("<type>").append(el("index", String.valueOf(i++))).append(el("type_id", t.get("type_id")))
                    .append(el("type_label", enc(t.get("type_label")))).append("</type>");
        }
        sb.append("</type_list><facility_group_list>");
        i = 0;
        for (Map<String, String> g : server.table("facility_groups")) {
            sb.append("<group>").append(el("index", String.valueOf(i++))).append(el("group_id", g.get("group_id")))
                    .append(el("group_name", enc(g.get("group_name")))).append("</group>");
        }
        sb.append("</facility_group_list><facility_list>");
        i = 0;
        for (Map<String, String> f : server.table("facilities")) {
            sb.append("<facility>").append(el("index", String.valueOf(i++))).append(el("facility_id", f.get("facility_id")))
                    .append(el("facility_name", enc(f.get("facility_name")))).append("</facility>");
        }
        sb.append("</facility_list><alarm_list>")
                .append("<selection>").append(el("index", "0")).append(el("unit", enc("分"))).append(el("time_list", enc("5,10,15,30"))).append("</selection>")
                .append("<selection>").append(el("index", "1")).append(el("unit", enc("時"))).append(el("time_list", enc("1,2,3,6,12"))).append("</selection>")
                .append("<selection>").append(el("index", "2")).append(el("unit", enc("日"))).append(el("time_list", enc("1,2,3,7"))).append("</selection>")
                .append("</alarm_list>").append(projectList(server, viewer));
        String start = s.get("start_time").length() == 8 ? s.get("start_time") + "0000" : s.get("start_time");
        String end = s.getOrDefault("end_time", "").length() == 8 ? s.get("end_time") + "2359" : s.get("end_time");
        sb.append("<schedule_edit>").append(el("schedule_id", s.getOrDefault("schedule_id", "")))
                .append(el("edit_type", edit ? "edit" : "new")).append(el("can_delete", String.valueOf(edit && canEdit(s, viewer))))
                .append(field("title", "text", "100", enc(s.getOrDefault("title", ""))))
                .append(field("start_time", "datetime", null, start)).append(field("end_time", "datetime", null, end))
                .append(field("allday", "checkbox", null, s.getOrDefault("allday", "false")))
                .append(field("type", "select", null, edit ? typeId(server, s) : server.table("schedule_types").get(0).get("type_id")))
                .append(field("memo", "textarea", "1000", enc(s.getOrDefault("memo", ""))))
                .append(el("release", s.getOrDefault("release", "3")))
                .append(el("cmn_m_manager_id", s.getOrDefault("cmn_m_manager_id", ""))).append(el("manager_name", ""))
                .append(el("cmn_m_customer_id", s.getOrDefault("cmn_m_customer_id", ""))).append(el("customer_name", ""));
        Map<String, String> project = server.find("groups", "project_id", s.getOrDefault("project_id", ""));
        if (project != null) {
            sb.append(el("project_id", project.get("project_id"))).append(el("project_name", enc(project.get("project_name"))));
        }
        sb.append("<project_member_list>");
        i = 0;
        for (String id : (project == null ? "" : project.getOrDefault("members", "")).split(",")) {
            if (server.find("users", "user_id", id) != null) {
                sb.append("<member>").append(el("index", String.valueOf(i++))).append(el("user_id", id))
                        .append(el("name", enc(name(server, id)))).append("</member>");
            }
        }
        sb.append("</project_member_list>").append(field("whole", "checkbox", null, s.getOrDefault("whole", "0")))
                .append(el("exclusive_flag", s.getOrDefault("exclusive", "false"))).append("<member_list>");
        i = 0;
        for (String id : s.getOrDefault("members", "").split(",")) {
            if (server.find("users", "user_id", id) != null) {
                sb.append("<member>").append(el("index", String.valueOf(i++))).append(el("user_id", id))
                        .append(el("name", enc(name(server, id)))).append("</member>");
            }
        }
        sb.append("</member_list><use_facility_list>");
        i = 0;
        for (String id : s.getOrDefault("facilities", "").split(",")) {
            if (server.find("facilities", "facility_id", id) != null) {
                sb.append("<facility>").append(el("index", String.valueOf(i++))).append(el("type", "list"))
                        .append(el("value", id)).append("</facility>");
            }
        }
        String creator = s.getOrDefault("created_by", viewer);
        sb.append("</use_facility_list>").append(field("place", "text", "200", enc(s.getOrDefault("address", ""))))
                .append("<alarm>").append(el("alarm_flag", s.getOrDefault("alarm_flag", "0")))
                .append(el("alarm_time", enc(s.getOrDefault("alarm_time", "10"))))
                .append(el("alarm_unit", enc(s.getOrDefault("alarm_unit", "分")))).append("</alarm>")
                .append(el("notify_flag", "0")).append(el("created_by", enc(name(server, creator))))
                .append(el("updated_by", enc(name(server, s.getOrDefault("updated_by", creator)))))
                .append("</schedule_edit>");
        return Reply.xml(sb.append("</result>").toString());
    }

    // ---------------------------------------------------------------- register / delete

    static Reply register(StandInServer server, Request r) {
        String viewer = r.user.get("user_id");
        String start = r.param("event_start");
        String end = r.param("event_end");
        // a mistake in the form: the app keeps the form and shows the message (2002)
        if (r.param("title").isEmpty()) {
            return Reply.error(INPUT_ERROR, "タイトルを入力してください");
        }
        if (start.length() != 12 || end.length() != 12 || end.compareTo(start) < 0) {
            return Reply.error(INPUT_ERROR, "終了日時が開始日時より前になっています");
        }
        Map<String, String> s;
        boolean edit = !r.param("schedule_id").isEmpty();
        if (edit) {
            s = server.find("schedules", "schedule_id", r.param("schedule_id"));
            if (s == null) {
                return Reply.error(StandInServer.ERROR, "スケジュールが見つかりません");
            }
        } else {
            int next = 0;
            for (Map<String, String> row : server.table("schedules")) {
                next = Math.max(next, Integer.parseInt(row.get("schedule_id")));
            }
            s = new ConcurrentHashMap<>();
            s.put("schedule_id", String.valueOf(next + 1));
            s.put("created_by", viewer);
            s.put("created_at", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmm")));
        }
        Map<String, String> type = server.find("schedule_types", "type_id", r.param("type"));
        boolean allday = r.param("allday_flag").equals("1");
        s.put("title", r.param("title"));
        s.put("start_time", allday ? start.substring(0, 8) : start);
        s.put("end_time", allday ? end.substring(0, 8) : end);
        s.put("allday", String.valueOf(allday));
        s.put("type_id", type == null ? r.param("type") : type.get("type_id"));
        s.put("type", type == null ? "" : type.get("type_label"));
        s.put("color", type == null ? "757575" : type.get("color"));
        s.put("memo", r.param("memo"));
        s.put("address", r.param("place"));
        s.put("release", r.param("release"));
        s.put("cmn_m_manager_id", r.param("cmn_m_manager_id"));
        s.put("cmn_m_customer_id", r.param("cmn_m_customer_id"));
        s.put("facilities", r.param("facility_id"));
        s.put("alarm_flag", r.param("alarm_flag"));
        s.put("alarm_time", r.param("alarm_time"));
        // the form posts minute / hour / day; the edit form reads the unit back as its alarm_list label
        s.put("alarm_unit", Map.of("minute", "分", "hour", "時", "day", "日").getOrDefault(r.param("alarm_unit"), "分"));
        s.put("exclusive", r.param("exclusive"));
        s.put("updated_by", viewer);
        s.put("updated_at", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmm")));
        String members = r.param("user_id");
        Map<String, String> project = server.find("groups", "project_id", r.param("project_id"));
        if (r.param("release").equals("2") && project != null) {
            s.put("project_id", project.get("project_id"));
            if (r.param("whole").equals("1")) {
                members = project.getOrDefault("members", "");
            }
        } else {
            s.remove("project_id");
        }
        s.put("members", members.isEmpty() ? viewer : members);
        if (!edit) {
            server.table("schedules").add(s);
        }
        return Reply.xml("<result>" + el("today", StandInServer.today())
                + el("message", enc(edit ? "スケジュールを更新しました" : "スケジュールを登録しました"))
                + el("schedule_id", s.get("schedule_id")) + "</result>");
    }

    static Reply delete(StandInServer server, Request r) {
        Map<String, String> s = server.find("schedules", "schedule_id", r.param("schedule_id"));
        if (s == null) {
            return Reply.error(StandInServer.ERROR, "スケジュールが見つかりません");
        }
        if (!canEdit(s, r.user.get("user_id"))) {
            return Reply.error(StandInServer.ERROR, "このスケジュールを削除する権限がありません");
        }
        server.table("schedules").remove(s);
        return Reply.xml("<result>" + el("today", StandInServer.today()) + el("message", enc("スケジュールを削除しました"))
                + "</result>");
    }

    // ---------------------------------------------------------------- users, groups, facilities

    static Reply userList(StandInServer server, Request r) {
        List<String> ids = new ArrayList<>();
        Map<String, String> project = server.find("groups", "project_id", r.param("project_id"));
        if (project == null && !r.param("list_id").isEmpty()) {
            project = server.find("groups", "list_id", r.param("list_id"));
        }
        // the SFA pickers post a division (p-cust's divisions, members in user_divisions)
        Map<String, String> division = server.find("divisions", "project_id", r.param("project_id"));
        if (project == null && division != null) {
            project = new java.util.HashMap<>(division);
            project.put("members", String.join(",", server.table("user_divisions").stream()
                    .filter(d -> d.get("project_id").equals(division.get("project_id"))).map(d -> d.get("user_id")).toList()));
        }
        for (Map<String, String> u : server.table("users")) {
            if ((project == null || member(project, u.get("user_id")))
                    && u.getOrDefault("name", "").contains(r.param("search_string"))) {
                ids.add(u.get("user_id"));
            }
        }
        boolean whole = r.param("whole").equals("1");
        int page = r.param("page").isEmpty() ? 1 : Integer.parseInt(r.param("page"));
        int first = whole ? 0 : Math.min(ids.size(), (page - 1) * USERS_PER_PAGE);
        int last = whole ? ids.size() : Math.min(ids.size(), first + USERS_PER_PAGE);
        StringBuilder sb = new StringBuilder("<result>").append(el("today", StandInServer.today()))
                .append(el("page", String.valueOf(page))).append(el("next_page", String.valueOf(last < ids.size())))
                .append("<user_list>");
        for (int i = first; i < last; i++) {
            sb.append("<user>").append(el("index", String.valueOf(i - first))).append(el("user_id", ids.get(i)))
                    .append(el("user_name", enc(name(server, ids.get(i)))));
            if (project != null) {
                sb.append(el("project_name", enc(project.get("project_name"))));
            }
            sb.append("</user>");
        }
        return Reply.xml(sb.append("</user_list></result>").toString());
    }

    static Reply groupList(StandInServer server, Request r, boolean mine) {
        StringBuilder sb = new StringBuilder("<result>").append(el("today", StandInServer.today())).append("<project_list>");
        int i = 0;
        for (Map<String, String> g : server.table("groups")) {
            boolean ok = mine ? !g.getOrDefault("list_id", "").isEmpty() && member(g, r.user.get("user_id"))
                    : g.getOrDefault("list_id", "").isEmpty()
                    && (!r.param("type").equals("division") || member(g, r.user.get("user_id")));
            if (ok) {
                sb.append("<project>").append(el("index", String.valueOf(i++))).append(el("project_id", g.get("project_id")))
                        .append(el("list_id", g.getOrDefault("list_id", ""))).append(el("project_name", enc(g.get("project_name"))))
                        .append("</project>");
            }
        }
        return Reply.xml(sb.append("</project_list></result>").toString());
    }

    static Reply facilityList(StandInServer server, Request r) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> f : server.table("facilities")) {
            if ((r.param("facility_group_id").isEmpty() || r.param("facility_group_id").equals(f.get("group_id")))
                    && f.get("facility_name").contains(r.param("search_string"))) {
                found.add(f);
            }
        }
        int page = r.param("page").isEmpty() ? 1 : Integer.parseInt(r.param("page"));
        int first = Math.min(found.size(), (page - 1) * FACILITIES_PER_PAGE);
        int last = Math.min(found.size(), first + FACILITIES_PER_PAGE);
        StringBuilder sb = new StringBuilder("<result>").append(el("today", StandInServer.today()))
                .append(el("display_title", enc("施設選択"))).append(el("page", String.valueOf(page)))
                .append(el("next_page", String.valueOf(last < found.size()))).append("<facility_list>");
        for (int i = first; i < last; i++) {
            sb.append("<facility>").append(el("index", String.valueOf(i - first)))
                    .append(el("facility_id", found.get(i).get("facility_id")))
                    .append(el("facility_name", enc(found.get(i).get("facility_name")))).append("</facility>");
        }
        return Reply.xml(sb.append("</facility_list></result>").toString());
    }

    /** The other schedules that hold any of the facilities in the span asked about. */
    static Reply facilityUsage(StandInServer server, Request r) {
        String from = r.param("starttime");
        String to = r.param("endtime");
        StringBuilder list = new StringBuilder();
        int i = 0;
        for (String id : r.param("facility_id").split(",")) {
            for (Map<String, String> s : server.table("schedules")) {
                if (s.get("schedule_id").equals(r.param("schedule_id"))
                        || !("," + s.getOrDefault("facilities", "") + ",").contains("," + id + ",")) {
                    continue;
                }
                String st = s.get("start_time").length() == 8 ? s.get("start_time") + "0000" : s.get("start_time");
                String en = s.get("end_time").length() == 8 ? s.get("end_time") + "2359" : s.get("end_time");
                if (st.compareTo(to) < 0 && en.compareTo(from) > 0) {
                    list.append("<reservation>").append(el("index", String.valueOf(i++))).append(el("facility_id", id))
                            .append(el("start_time", st)).append(el("end_time", en)).append("</reservation>");
                }
            }
        }
        return Reply.xml("<result>" + el("today", StandInServer.today()) + el("vacant", String.valueOf(i == 0))
                + (i == 0 ? "" : "<reservation_list>" + list + "</reservation_list>") + "</result>");
    }
}
