/*
 * Stand-in server paths for the Google Calendar events picked into a sales report (part of
 * StandInServer, the stand-in for the app's server). Linked calendars are the rows of table
 * google_accounts, their events the rows of google_schedules (stubs/data/google_schedule.json).
 */
package standin;

import static standin.StandInServer.el;
import static standin.StandInServer.enc;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import standin.StandInServer.Reply;
import standin.StandInServer.Request;

final class GoogleScheduleRoutes {

    private static final String TITLE = "Googleカレンダー";

    private GoogleScheduleRoutes() {
    }

    private StandInServer s;

    static void register(StandInServer server) {
        GoogleScheduleRoutes g = new GoogleScheduleRoutes();
        g.s = server;
        server.on("url_google_schedule_getlist", g::list);
        server.on("url_google_schedule_getDetail", g::detail);
    }

    static String v(Map<String, String> row, String field) {
        return SalesReportRoutes.v(row, field);
    }

    /** The user's linked calendar, or the error reply when there is none or its link has expired. */
    private Reply checkAccount(Request r) {
        Map<String, String> account = s.find("google_accounts", "user_id", r.user.get("user_id"));
        if (account == null) {
            return Reply.error(StandInServer.ERROR, "Googleカレンダーと連携していません");
        }
        if ("true".equals(v(account, "expired"))) {
            return Reply.error(StandInServer.ERROR, "Googleカレンダーの認証の有効期限が切れています。再度連携してください。");
        }
        return null;
    }

    /** yyyyMMdd and hhmm as "yyyy/MM/dd HH:mm". */
    static String dateTime(String date, String time) {
        return date.substring(0, 4) + "/" + date.substring(4, 6) + "/" + date.substring(6, 8) + " "
                + time.substring(0, 2) + ":" + time.substring(2, 4);
    }

    private String head() {
        return "<result>" + el("today", StandInServer.today()) + el("display_title", enc(TITLE));
    }

    /** The week of 7 days from today moved by search_week weeks; the user's events in it whose title, place or note hold search_word. */
    Reply list(Request r) {
        Reply error = checkAccount(r);
        if (error != null) {
            return error;
        }
        int week = DealContractRoutes.num(r.param("search_week"), 0);
        String word = r.param("search_word");
        DateTimeFormatter basic = DateTimeFormatter.BASIC_ISO_DATE;
        LocalDate first = LocalDate.now().plusWeeks(week);
        String from = first.format(basic);
        String to = first.plusDays(6).format(basic);
        List<Map<String, String>> events = new ArrayList<>();
        for (Map<String, String> e : s.table("google_schedules")) {
            String date = v(e, "date");
            if (v(e, "user_id").equals(r.user.get("user_id")) && date.compareTo(from) >= 0 && date.compareTo(to) <= 0
                    && (word.isEmpty() || v(e, "title").contains(word) || v(e, "location").contains(word)
                            || v(e, "description").contains(word))) {
                events.add(e);
            }
        }
        events.sort(Comparator.comparing((Map<String, String> e) -> v(e, "date") + v(e, "start")));
        StringBuilder sb = new StringBuilder(head()).append(el("search_week", String.valueOf(week)))
                .append(el("fixed_week", enc(dateTime(from, "0000").substring(0, 10) + "～" + dateTime(to, "0000").substring(0, 10))))
                .append(el("search_word", enc(word))).append("<google_schedule_list>");
        int i = 0;
        for (Map<String, String> e : events) {
            String day = dateTime(v(e, "date"), v(e, "start"));
            String when = "true".equals(v(e, "allday")) ? day.substring(0, 10) + " 終日"
                    : day + "～" + dateTime(v(e, "date"), v(e, "end")).substring(11);
            sb.append("<google_schedule>").append(el("index", String.valueOf(i++))).append(el("event_id", enc(v(e, "event_id"))))
                    .append(el("datetime", enc(when))).append(el("title", enc(v(e, "title")))).append("</google_schedule>");
        }
        return Reply.xml(sb.append("</google_schedule_list></result>").toString());
    }

    /** One event of the user, with its place and note as the detail the report keeps. */
    Reply detail(Request r) {
        Reply error = checkAccount(r);
        if (error != null) {
            return error;
        }
        Map<String, String> e = s.find("google_schedules", "event_id", r.param("event_id"));
        if (e == null || !v(e, "user_id").equals(r.user.get("user_id"))) {
            return Reply.error(StandInServer.ERROR, "予定が見つかりません");
        }
        List<String> detail = new ArrayList<>();
        if (!v(e, "location").isEmpty()) {
            detail.add("場所：" + v(e, "location"));
        }
        if (!v(e, "description").isEmpty()) {
            detail.add(v(e, "description"));
        }
        return Reply.xml(new StringBuilder(head()).append("<google_schedule>")
                .append(el("event_id", enc(v(e, "event_id"))))
                .append(el("start_time", enc(dateTime(v(e, "date"), v(e, "start")))))
                .append(el("end_time", enc(dateTime(v(e, "date"), v(e, "end")))))
                .append(el("allday_flag", v(e, "allday"))).append(el("title", enc(v(e, "title"))))
                .append(el("google_detail", enc(String.join("\n", detail))))
                .append("</google_schedule></result>").toString());
    }
}
