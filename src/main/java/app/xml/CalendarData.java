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
    public int displayMax = 0;
    public List<Member> projects = new ArrayList<>();
    public List<DayInfo> days = null;
    public List<WeekdayItem> weekdays = null;
    public String month = "";
    public String year = "";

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

    public class DayInfo {
        public String dateText = "";
        public int dayNumber = 0;
        public String dayType = "";
        public boolean inCurrentMonth = false;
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

    public final void addProject(Member member) {
        this.projects.add(member);
    }

    // Orders the days by day number.
    public final List<DayInfo> sortDays(List<DayInfo> list) {
        List<DayInfo> arrayList = new ArrayList<>();
        int size = list.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                int dayNumber = list.get(i).getDayNumber();
                int position = 0;
                for (int j = 0; j < arrayList.size(); j++) {
                    if (dayNumber >= arrayList.get(j).getDayNumber()) {
                        position = j + 1;
                    }
                }
                if (position > arrayList.size()) {
                    position = arrayList.size();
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

    public boolean parseXml(LoginSession loginSession, InputStream xmlStream) {
        boolean parseSuccess = false;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(xmlStream, "UTF-8");

            int dayIndex;
            int eventType = parser.getEventType();
            this.days = new ArrayList<>();

            for (; eventType != 1; eventType = parser.next()) {
                if (eventType == 2 && "today".equals(parser.getName())) {
                    if (parser.next() == 4) {
                        parser.getText();
                    }
                } else if (eventType == 2 && "display_title".equals(parser.getName())) {
                    if (parser.next() == 4) {
                        this.displayTitle = loginSession.urlDecode(parser.getText());
                    }
                } else if (eventType == 2 && "project_list".equals(parser.getName())) {
                    Member member = null;
                    while (eventType != 1 && ((eventType = parser.next()) != 3 || !"project_list".equals(parser.getName()))) {
                        if (eventType == 2 && "project".equals(parser.getName())) {
                            member = new Member();
                        } else if (eventType == 3 && "project".equals(parser.getName())) {
                            addProject(member);
                        } else if (eventType == 2 && "index".equals(parser.getName())) {
                            if ((eventType = parser.next()) == 4) {
                                member.setIndex(loginSession.parseIntOrDefault(parser.getText(), -1));
                            }
                        } else if (eventType == 2 && "project_id".equals(parser.getName())) {
                            if ((eventType = parser.next()) == 4) {
                                member.setId(parser.getText());
                            }
                        } else if (eventType == 2 && "project_name".equals(parser.getName())) {
                            if ((eventType = parser.next()) == 4) {
                                member.setName(loginSession.urlDecode(parser.getText()));
                            }
                        }
                    }
                } else if (eventType == 2 && "type".equals(parser.getName())) {
                    parser.next();
                } else if (eventType == 2 && "year".equals(parser.getName())) {
                    if (parser.next() == 4) {
                        this.year = parser.getText();
                    }
                } else if (eventType == 2 && "month".equals(parser.getName())) {
                    if (parser.next() == 4) {
                        this.month = parser.getText();
                    }
                } else if (eventType == 2 && "display_max".equals(parser.getName())) {
                    if (parser.next() == 4) {
                        this.displayMax = loginSession.parseIntOrDefault(parser.getText(), -1);
                    }
                } else if (eventType == 2 && "dow_list".equals(parser.getName())) {
                    this.weekdays = new ArrayList<>();
                    while (eventType != 1 && ((eventType = parser.next()) != 3 || !"dow_list".equals(parser.getName()))) {
                        String index = "";
                        String label = "";
                        if (eventType == 2 && "dow".equals(parser.getName())) {
                            while (eventType != 1 && ((eventType = parser.next()) != 3 || !"dow".equals(parser.getName()))) {
                                if (eventType == 2 && "index".equals(parser.getName())) {
                                    if ((eventType = parser.next()) == 4) {
                                        index = parser.getText();
                                    }
                                } else if (eventType == 2 && "dow_label".equals(parser.getName())) {
                                    if ((eventType = parser.next()) == 4) {
                                        label = loginSession.urlDecode(parser.getText());
                                    }
                                }
                            }
                            if (!index.equals("") && !label.equals("")) {
                                WeekdayItem weekdayItem = new WeekdayItem();
                                weekdayItem.setIndex(Integer.parseInt(index));
                                weekdayItem.setLabel(label);
                                dayIndex = weekdayItem.getIndex();
                                // Out-of-range indexes are clamped before inserting
                                if (dayIndex > this.weekdays.size()) {
                                    dayIndex = this.weekdays.size();
                                }
                                this.weekdays.add(dayIndex, weekdayItem);
                            }
                        }
                    }
                } else if (eventType == 2 && "day".equals(parser.getName())) {
                    String date = "";
                    String nowMonth = "";
                    String dayType = "";
                    List<ScheduleItem> scheduleList = new ArrayList<>();
                    while (eventType != 1 && ((eventType = parser.next()) != 3 || !"day".equals(parser.getName()))) {
                        if (eventType == 2 && "date".equals(parser.getName())) {
                            if ((eventType = parser.next()) == 4) {
                                date = parser.getText();
                            }
                        } else if (eventType == 2 && "now_month".equals(parser.getName())) {
                            if ((eventType = parser.next()) == 4) {
                                nowMonth = parser.getText();
                            }
                        } else if (eventType == 2 && "day_type".equals(parser.getName())) {
                            if ((eventType = parser.next()) == 4) {
                                dayType = parser.getText();
                            }
                        } else if (eventType == 2 && "schedule".equals(parser.getName())) {
                            String startTime = "";
                            String index = "";
                            String allDay = "";
                            String canEdit = "";
                            String canDelete = "";
                            String canView = "";
                            String scheduleType = "";
                            String canAdd = "";
                            while (eventType != 1 && ((eventType = parser.next()) != 3 || !"schedule".equals(parser.getName()))) {
                                if (eventType == 2 && "index".equals(parser.getName())) {
                                    if ((eventType = parser.next()) == 4) {
                                        index = parser.getText();
                                    }
                                } else if (eventType == 2 && "color".equals(parser.getName())) {
                                    eventType = parser.next();
                                } else if (eventType == 2 && "schedule_id".equals(parser.getName())) {
                                    eventType = parser.next();
                                } else if (eventType == 2 && "start_time".equals(parser.getName())) {
                                    if ((eventType = parser.next()) == 4) {
                                        startTime = parser.getText();
                                    }
                                } else if (eventType == 2 && "end_time".equals(parser.getName())) {
                                    eventType = parser.next();
                                } else if (eventType == 2 && "allday".equals(parser.getName())) {
                                    if ((eventType = parser.next()) == 4) {
                                        allDay = parser.getText();
                                    }
                                } else if (eventType == 2 && "type".equals(parser.getName())) {
                                    if ((eventType = parser.next()) == 4) {
                                        scheduleType = loginSession.urlDecode(parser.getText());
                                    }
                                } else if (eventType == 2 && "title".equals(parser.getName())) {
                                    eventType = parser.next();
                                } else if (eventType == 2 && "can_add".equals(parser.getName())) {
                                    if ((eventType = parser.next()) == 4) {
                                        canAdd = parser.getText();
                                    }
                                } else if (eventType == 2 && "can_view".equals(parser.getName())) {
                                    if ((eventType = parser.next()) == 4) {
                                        canView = parser.getText();
                                    }
                                } else if (eventType == 2 && "can_edit".equals(parser.getName())) {
                                    if ((eventType = parser.next()) == 4) {
                                        canEdit = parser.getText();
                                    }
                                } else if (eventType == 2 && "can_delete".equals(parser.getName())) {
                                    if ((eventType = parser.next()) == 4) {
                                        canDelete = parser.getText();
                                    }
                                } else if (eventType == 2 && "facility_list".equals(parser.getName())) {
                                    while (eventType != 1) {
                                        eventType = parser.next();
                                        if (eventType == 3 && "facility_list".equals(parser.getName())) {
                                            break;
                                        }
                                    }
                                } else if (eventType == 2 && "member_list".equals(parser.getName())) {
                                    while (eventType != 1) {
                                        eventType = parser.next();
                                        if (eventType == 3 && "member_list".equals(parser.getName())) {
                                            break;
                                        }
                                    }
                                } else if (eventType == 2 && "attachment_list".equals(parser.getName())) {
                                    while (eventType != 1) {
                                        eventType = parser.next();
                                        if (eventType == 3 && "attachment_list".equals(parser.getName())) {
                                            break;
                                        }
                                    }
                                } else if (eventType == 2 && "memo".equals(parser.getName())) {
                                    eventType = parser.next();
                                } else if (eventType == 2 && "address".equals(parser.getName())) {
                                    eventType = parser.next();
                                } else if (eventType == 2 && "created_by".equals(parser.getName())) {
                                    eventType = parser.next();
                                } else if (eventType == 2 && "updated_by".equals(parser.getName())) {
                                    eventType = parser.next();
                                }
                            }
                            if (!index.equals("") && !scheduleType.equals("")) {
                                ScheduleItem scheduleItem = new ScheduleItem();
                                scheduleItem.setIndex(Integer.parseInt(index));
                                scheduleItem.setPlaceholder("");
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
                                scheduleList.add(dayIndex, scheduleItem);
                            }
                        }
                    }
                    if (!date.equals("") && !nowMonth.equals("")) {
                        DayInfo dayInfo = new DayInfo();
                        dayInfo.setDateText(date);
                        dayInfo.setDayNumber(Integer.parseInt(date));
                        dayInfo.setInCurrentMonth(Boolean.parseBoolean(nowMonth));
                        dayInfo.setDayType(dayType);
                        dayInfo.setSchedules(scheduleList);
                        this.days.add(dayInfo);
                    }
                }
            }

            if (this.days.size() > 0) {
                this.days = sortDays(this.days);
            }
            parseSuccess = true;
        } catch (IOException | XmlPullParserException e) {
            // Parse error, return false
        }
        return parseSuccess;
    }
}
