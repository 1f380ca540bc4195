/*
 * Reads a calendar month from an XML stream into lists of days, weekday headers and projects,
 * along with the title, year, month and display maximum. parseXml does all the work in one
 * pull-parser loop. Each block element (project_list, dow_list, day and the schedules inside a
 * day) gets its own inner loop that runs to that element's end tag. This keeps child tags with
 * shared names, such as index or type, in the right context. Days are sorted by number once the
 * document is read, and the nested classes hold the values parseXml gives them.
 */
package app.xml;

import android.util.Xml;

import app.form.LoginSession;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CalendarData {
    public String displayTitle = "";
    /**
     * Stays 0 until a display_max text is parsed; parseXml then stores whatever
     * loginSession.parseIntOrDefault returns for it, called with -1 as its second argument.
     */
    public int displayMax = 0;
    /**
     * Created once with the object and only ever appended to, so each parseXml call adds its
     * projects after any from an earlier call.
     */
    public List<Member> projects = new ArrayList<>();
    /**
     * Null until parseXml runs, so getDay throws NullPointerException before the first parse.
     */
    public List<DayInfo> days = null;
    /**
     * Stays null unless the document has a dow_list element, so getWeekday needs such a list to
     * have been parsed.
     */
    public List<WeekdayItem> weekdays = null;
    /**
     * Month and year keep the raw element text, with no number conversion.
     */
    public String month = "";
    public String year = "";

    /**
     * Holds one schedule of a day as built by parseXml from a schedule element; its index also
     * fixes where it sits within the day's list.
     */
    public class ScheduleItem {
        public boolean allDay = false;
        public int index = 0;
        public String startTime = "";
        public String type = "";

        public void setCanAdd(String str) {
        }

        public void setCanDelete(String str) {
        }

        public final void setCanEdit(String str) {
        }

        /**
         * Static form that parseXml calls; it only forwards to the instance setter of the given
         * item.
         */
        public static void setCanEdit(ScheduleItem scheduleItem, String str) {
            scheduleItem.setCanEdit(str);
        }

        public void setCanView(String str) {
        }

        public int getIndex() {
            return this.index;
        }

        public String getStartTime() {
            return this.startTime;
        }

        public String getType() {
            return this.type;
        }

        public boolean isAllDay() {
            return this.allDay;
        }

        public void setAllDay(boolean allDay) {
            this.allDay = allDay;
        }

        public void setIndex(int i) {
            this.index = i;
        }

        public void setPlaceholder(String str) {
        }

        public void setStartTime(String str) {
            this.startTime = str;
        }

        public void setType(String str) {
            this.type = str;
        }
    }

    /**
     * One weekday header built from a dow element: index is the requested slot in weekdays and
     * label is the decoded dow_label text.
     */
    public class WeekdayItem {
        public int index = 0;
        public String label = "";

        public int getIndex() {
            return this.index;
        }

        public String getLabel() {
            return this.label;
        }

        public void setIndex(int i) {
            this.index = i;
        }

        public void setLabel(String str) {
            this.label = str;
        }
    }

    /**
     * One calendar cell built from a day element; dayNumber is the date text parsed as an int and
     * is the key that sortDays orders by.
     */
    public class DayInfo {
        public String dateText = "";
        public int dayNumber = 0;
        public String dayType = "";
        public boolean inCurrentMonth = false;
        /**
         * Null until setSchedules is called; getScheduleCount treats null as zero, while
         * getSchedule reads the list directly.
         */
        public List<ScheduleItem> schedules = null;

        public String getDateText() {
            return this.dateText;
        }

        public int getDayNumber() {
            return this.dayNumber;
        }

        public String getDayType() {
            return this.dayType;
        }

        public boolean isInCurrentMonth() {
            return this.inCurrentMonth;
        }

        public int getScheduleCount() {
            if (this.schedules == null) {
                return 0;
            }
            return this.schedules.size();
        }

        public ScheduleItem getSchedule(int i) {
            return this.schedules.get(i);
        }

        public void setDateText(String str) {
            this.dateText = str;
        }

        public void setDayNumber(int i) {
            this.dayNumber = i;
        }

        public void setDayType(String str) {
            this.dayType = str;
        }

        public void setInCurrentMonth(boolean inCurrentMonth) {
            this.inCurrentMonth = inCurrentMonth;
        }

        public void setSchedules(List<ScheduleItem> list) {
            this.schedules = list;
        }
    }

    /**
     * Called by parseXml at each closing project tag with the Member built since the matching
     * opening tag.
     */
    public final void addProject(Member member) {
        this.projects.add(member);
    }

    // Orders the days by day number.
    public final List<DayInfo> sortDays(List<DayInfo> list) {
        // Builds a new list by insertion and leaves the input list untouched; an empty input gives
        // an empty list.
        List<DayInfo> arrayList = new ArrayList<>();
        int size = list.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                int dayNumber = list.get(i).getDayNumber();
                int position = 0;
                for (int j = 0; j < arrayList.size(); j++) {
                    // Because arrayList stays sorted, position ends just past the last entry whose
                    // number is less than or equal to this one, so equal numbers keep their input
                    // order. Example: inputs 3, 1, 3 give [3]; then 1 goes to position 0, giving
                    // [1, 3]; then the second 3 matches j 0 and j 1 and goes to position 2, after
                    // the first 3.
                    if (dayNumber >= arrayList.get(j).getDayNumber()) {
                        position = j + 1;
                    }
                }
                arrayList.add(position, list.get(i));
            }
        }
        return arrayList;
    }

    public DayInfo getDay(int i) {
        return this.days.get(i);
    }

    public int getDisplayMax() {
        return this.displayMax;
    }

    public String getDisplayTitle() {
        return this.displayTitle;
    }

    public String getMonth() {
        return this.month;
    }

    /**
     * i counts projects in the order parseXml added them, not by the Member index field.
     */
    public String getProjectId(int i) {
        return this.projects.get(i).getId();
    }

    public List<Member> getProjects() {
        return this.projects;
    }

    public String getYear() {
        return this.year;
    }

    public WeekdayItem getWeekday(int i) {
        return this.weekdays.get(i);
    }

    public String getProjectName(int i) {
        return this.projects.get(i).getName();
    }

    /**
     * Returns true only when the loop reaches the end of the document without an IOException or
     * XmlPullParserException. On such a failure, fields already set during this call keep their
     * partly parsed values. Other exceptions are not caught here.
     */
    public boolean parseXml(LoginSession loginSession, InputStream xmlStream) {
        boolean parseSuccess = false;
        try {
            XmlPullParser parser = Xml.newPullParser();
            // The encoding is passed explicitly as UTF-8 rather than left for the parser to
            // detect.
            parser.setInput(xmlStream, "UTF-8");

            int dayIndex;
            int eventType = parser.getEventType();
            // days is replaced at the start of every call, unlike projects, so days from an
            // earlier parse are dropped.
            this.days = new ArrayList<>();

            // Each branch below checks only start tags. When a branch has read its element's text,
            // the next() call in this loop moves past it, and elements not listed are passed over.
            for (; eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                if (eventType == XmlPullParser.START_TAG && "today".equals(parser.getName())) {
                    if (parser.next() == XmlPullParser.TEXT) {
                        parser.getText();
                    }
                } else if (eventType == XmlPullParser.START_TAG && "display_title".equals(parser.getName())) {
                    if (parser.next() == XmlPullParser.TEXT) {
                        // An empty display_title element makes next() return an end tag rather
                        // than text, so the previous title stays.
                        this.displayTitle = loginSession.urlDecode(parser.getText());
                    }
                } else if (eventType == XmlPullParser.START_TAG && "project_list".equals(parser.getName())) {
                    Member member = null;
                    // Runs until the closing project_list tag or the end of the document; storing
                    // each next() result in eventType lets the outer loop see END_DOCUMENT if the
                    // list is never closed.
                    while (eventType != XmlPullParser.END_DOCUMENT && ((eventType = parser.next()) != XmlPullParser.END_TAG || !"project_list".equals(parser.getName()))) {
                        if (eventType == XmlPullParser.START_TAG && "project".equals(parser.getName())) {
                            // A new Member starts at each opening project tag, and the index,
                            // project_id and project_name branches write into it, so those tags
                            // need to sit inside a project element.
                            member = new Member();
                        } else if (eventType == XmlPullParser.END_TAG && "project".equals(parser.getName())) {
                            // The member is appended when its project closes, so a project missing
                            // a child element still gives an entry, just without that value set.
                            addProject(member);
                        } else if (eventType == XmlPullParser.START_TAG && "index".equals(parser.getName())) {
                            if ((eventType = parser.next()) == XmlPullParser.TEXT) {
                                member.setIndex(loginSession.parseIntOrDefault(parser.getText(), -1));
                            }
                        } else if (eventType == XmlPullParser.START_TAG && "project_id".equals(parser.getName())) {
                            if ((eventType = parser.next()) == XmlPullParser.TEXT) {
                                member.setId(parser.getText());
                            }
                        } else if (eventType == XmlPullParser.START_TAG && "project_name".equals(parser.getName())) {
                            if ((eventType = parser.next()) == XmlPullParser.TEXT) {
                                member.setName(loginSession.urlDecode(parser.getText()));
                            }
                        }
                    }
                } else if (eventType == XmlPullParser.START_TAG && "type".equals(parser.getName())) {
                    parser.next();
                } else if (eventType == XmlPullParser.START_TAG && "year".equals(parser.getName())) {
                    if (parser.next() == XmlPullParser.TEXT) {
                        this.year = parser.getText();
                    }
                } else if (eventType == XmlPullParser.START_TAG && "month".equals(parser.getName())) {
                    if (parser.next() == XmlPullParser.TEXT) {
                        this.month = parser.getText();
                    }
                } else if (eventType == XmlPullParser.START_TAG && "display_max".equals(parser.getName())) {
                    if (parser.next() == XmlPullParser.TEXT) {
                        this.displayMax = loginSession.parseIntOrDefault(parser.getText(), -1);
                    }
                } else if (eventType == XmlPullParser.START_TAG && "dow_list".equals(parser.getName())) {
                    // A fresh weekdays list is made for each dow_list, so a second dow_list in the
                    // same document replaces the first.
                    this.weekdays = new ArrayList<>();
                    while (eventType != XmlPullParser.END_DOCUMENT && ((eventType = parser.next()) != XmlPullParser.END_TAG || !"dow_list".equals(parser.getName()))) {
                        // index and label are reset on every event of this loop; a dow's values
                        // are used before the next event arrives, so nothing carries over between
                        // dow elements.
                        String index = "";
                        String label = "";
                        if (eventType == XmlPullParser.START_TAG && "dow".equals(parser.getName())) {
                            while (eventType != XmlPullParser.END_DOCUMENT && ((eventType = parser.next()) != XmlPullParser.END_TAG || !"dow".equals(parser.getName()))) {
                                if (eventType == XmlPullParser.START_TAG && "index".equals(parser.getName())) {
                                    if ((eventType = parser.next()) == XmlPullParser.TEXT) {
                                        index = parser.getText();
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "dow_label".equals(parser.getName())) {
                                    if ((eventType = parser.next()) == XmlPullParser.TEXT) {
                                        label = loginSession.urlDecode(parser.getText());
                                    }
                                }
                            }
                            // A dow is kept only when both index and label text were found, and
                            // the index text has to be a decimal integer for Integer.parseInt.
                            if (!index.equals("") && !label.equals("")) {
                                WeekdayItem weekdayItem = new WeekdayItem();
                                weekdayItem.setIndex(Integer.parseInt(index));
                                weekdayItem.setLabel(label);
                                dayIndex = weekdayItem.getIndex();
                                // Out-of-range indexes are clamped before inserting
                                if (dayIndex > this.weekdays.size()) {
                                    dayIndex = this.weekdays.size();
                                }
                                // The final order depends on the order in which items arrive.
                                // Indexes 0, 1, 2 in order simply append. Indexes 1 then 0 give
                                // [A] first, because 1 is clamped to 0, and then [B, A]. An index
                                // of 5 arriving when the list holds 2 items lands at position 2.
                                this.weekdays.add(dayIndex, weekdayItem);
                            }
                        }
                    }
                } else if (eventType == XmlPullParser.START_TAG && "day".equals(parser.getName())) {
                    // These locals collect one day's values, which are checked after the day's
                    // closing tag.
                    String date = "";
                    String nowMonth = "";
                    String dayType = "";
                    // A fresh schedule list for each day; it becomes the day's schedules even when
                    // it stays empty.
                    List<ScheduleItem> scheduleList = new ArrayList<>();
                    while (eventType != XmlPullParser.END_DOCUMENT && ((eventType = parser.next()) != XmlPullParser.END_TAG || !"day".equals(parser.getName()))) {
                        if (eventType == XmlPullParser.START_TAG && "date".equals(parser.getName())) {
                            if ((eventType = parser.next()) == XmlPullParser.TEXT) {
                                date = parser.getText();
                            }
                        } else if (eventType == XmlPullParser.START_TAG && "now_month".equals(parser.getName())) {
                            if ((eventType = parser.next()) == XmlPullParser.TEXT) {
                                nowMonth = parser.getText();
                            }
                        } else if (eventType == XmlPullParser.START_TAG && "day_type".equals(parser.getName())) {
                            if ((eventType = parser.next()) == XmlPullParser.TEXT) {
                                dayType = parser.getText();
                            }
                        } else if (eventType == XmlPullParser.START_TAG && "schedule".equals(parser.getName())) {
                            String startTime = "";
                            String index = "";
                            String allDay = "";
                            String canEdit = "";
                            String canDelete = "";
                            String canView = "";
                            String scheduleType = "";
                            String canAdd = "";
                            // Stops at this schedule's own end tag; each recognised child is
                            // consumed here, so its tag names never reach the day loop above.
                            while (eventType != XmlPullParser.END_DOCUMENT && ((eventType = parser.next()) != XmlPullParser.END_TAG || !"schedule".equals(parser.getName()))) {
                                if (eventType == XmlPullParser.START_TAG && "index".equals(parser.getName())) {
                                    if ((eventType = parser.next()) == XmlPullParser.TEXT) {
                                        index = parser.getText();
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "color".equals(parser.getName())) {
                                    // Children whose values are not kept are passed by moving one
                                    // event on, past their text.
                                    eventType = parser.next();
                                } else if (eventType == XmlPullParser.START_TAG && "schedule_id".equals(parser.getName())) {
                                    eventType = parser.next();
                                } else if (eventType == XmlPullParser.START_TAG && "start_time".equals(parser.getName())) {
                                    if ((eventType = parser.next()) == XmlPullParser.TEXT) {
                                        startTime = parser.getText();
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "end_time".equals(parser.getName())) {
                                    eventType = parser.next();
                                } else if (eventType == XmlPullParser.START_TAG && "allday".equals(parser.getName())) {
                                    if ((eventType = parser.next()) == XmlPullParser.TEXT) {
                                        allDay = parser.getText();
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "type".equals(parser.getName())) {
                                    if ((eventType = parser.next()) == XmlPullParser.TEXT) {
                                        scheduleType = loginSession.urlDecode(parser.getText());
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "title".equals(parser.getName())) {
                                    eventType = parser.next();
                                } else if (eventType == XmlPullParser.START_TAG && "can_add".equals(parser.getName())) {
                                    if ((eventType = parser.next()) == XmlPullParser.TEXT) {
                                        canAdd = parser.getText();
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "can_view".equals(parser.getName())) {
                                    if ((eventType = parser.next()) == XmlPullParser.TEXT) {
                                        canView = parser.getText();
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "can_edit".equals(parser.getName())) {
                                    if ((eventType = parser.next()) == XmlPullParser.TEXT) {
                                        canEdit = parser.getText();
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "can_delete".equals(parser.getName())) {
                                    if ((eventType = parser.next()) == XmlPullParser.TEXT) {
                                        canDelete = parser.getText();
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "facility_list".equals(parser.getName())) {
                                    // The facility, member and attachment lists are skipped up to
                                    // their matching end tag, so nested tags inside them, such as
                                    // any index or type, are not taken as the schedule's own
                                    // fields.
                                    while (eventType != XmlPullParser.END_DOCUMENT) {
                                        eventType = parser.next();
                                        if (eventType == XmlPullParser.END_TAG && "facility_list".equals(parser.getName())) {
                                            break;
                                        }
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "member_list".equals(parser.getName())) {
                                    while (eventType != XmlPullParser.END_DOCUMENT) {
                                        eventType = parser.next();
                                        if (eventType == XmlPullParser.END_TAG && "member_list".equals(parser.getName())) {
                                            break;
                                        }
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "attachment_list".equals(parser.getName())) {
                                    while (eventType != XmlPullParser.END_DOCUMENT) {
                                        eventType = parser.next();
                                        if (eventType == XmlPullParser.END_TAG && "attachment_list".equals(parser.getName())) {
                                            break;
                                        }
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "memo".equals(parser.getName())) {
                                    eventType = parser.next();
                                } else if (eventType == XmlPullParser.START_TAG && "address".equals(parser.getName())) {
                                    eventType = parser.next();
                                } else if (eventType == XmlPullParser.START_TAG && "created_by".equals(parser.getName())) {
                                    eventType = parser.next();
                                } else if (eventType == XmlPullParser.START_TAG && "updated_by".equals(parser.getName())) {
                                    eventType = parser.next();
                                }
                            }
                            // A schedule needs both index and decoded type text; otherwise it is
                            // dropped along with all its other values.
                            if (!index.equals("") && !scheduleType.equals("")) {
                                ScheduleItem scheduleItem = new ScheduleItem();
                                scheduleItem.setIndex(Integer.parseInt(index));
                                scheduleItem.setPlaceholder("");
                                // Boolean.parseBoolean gives true only for the text true in any
                                // letter case, so a missing allday element gives false.
                                scheduleItem.setAllDay(Boolean.parseBoolean(allDay));
                                scheduleItem.setStartTime(startTime);
                                scheduleItem.setType(scheduleType);
                                scheduleItem.setCanView(canView);
                                scheduleItem.setCanAdd(canAdd);
                                ScheduleItem.setCanEdit(scheduleItem, canEdit);
                                scheduleItem.setCanDelete(canDelete);
                                dayIndex = scheduleItem.getIndex();
                                // Out-of-range indexes are clamped before inserting
                                if (dayIndex > scheduleList.size()) {
                                    dayIndex = scheduleList.size();
                                }
                                // Same ordering rule as the weekday list: each schedule goes to
                                // its index within the list built so far, or to the end when the
                                // index is larger than the list.
                                scheduleList.add(dayIndex, scheduleItem);
                            }
                        }
                    }
                    // A day is kept only when both date and now_month text were present; the date
                    // text becomes dayNumber through Integer.parseInt, so it has to be a plain
                    // integer such as 14.
                    if (!date.equals("") && !nowMonth.equals("")) {
                        DayInfo dayInfo = new DayInfo();
                        dayInfo.setDateText(date);
                        dayInfo.setDayNumber(Integer.parseInt(date));
                        // now_month is read with Boolean.parseBoolean, so only the text true in
                        // any case marks the day as inside the current month.
                        dayInfo.setInCurrentMonth(Boolean.parseBoolean(nowMonth));
                        dayInfo.setDayType(dayType);
                        dayInfo.setSchedules(scheduleList);
                        this.days.add(dayInfo);
                    }
                }
            }

            // Sorting runs only when days were found; sortDays returns a new list, which replaces
            // the one filled above.
            if (this.days.size() > 0) {
                this.days = sortDays(this.days);
            }
            // Reached only when the loop ended at END_DOCUMENT without a caught exception.
            parseSuccess = true;
        } catch (IOException | XmlPullParserException e) {
            // Parse error, return false
        }
        return parseSuccess;
    }
}
