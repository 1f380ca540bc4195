/*
 * Turns an XML schedule response into an object tree. The whole input stream is read into one
 * string, walked with an Android pull parser, and then scanned again as raw text. parse fills the
 * page-level fields, the project list and a list of UserSchedule entries, and hands each schedule
 * element to parseSchedule. parseSchedule builds a Schedule with its facilities and members and
 * attaches it to a user schedule chosen by list position. Nested loops consume each list element
 * up to its own end tag, so a shared tag name such as index is read in the context of the
 * innermost open element. Afterwards mapSchedules keys the raw text of each schedule element by
 * its schedule_id, and LoginSession does all URL decoding and integer parsing.
 */
package app.xml;

import android.util.Xml;

import app.form.LoginSession;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds the parsed result. Every String field starts as "" and every list starts empty, so an
 * element that is absent from the XML, or present but empty, leaves that default in place.
 */
public class ScheduleResponse {
    /**
     * One schedule entry. Its String fields keep "" when their tag is missing or empty. index
     * stays -1 when missing, and -1 is also the fallback passed to parseIntOrDefault when the
     * index text is read.
     */
    public class Schedule {
        public String allDay = "";
        public String canDelete = "";
        public String canEdit = "";
        public String canView = "";
        public String color = "";
        public String endTime = "";
        public List<Member> facilities = new ArrayList<>();
        public int index = -1;
        public List<Member> members = new ArrayList<>();
        public String scheduleId = "";
        public String startTime = "";
        public String title = "";
        public String type = "";

        /**
         * Static forms that parseSchedule calls when a facility or member element closes. Both
         * append, so facilities and members keep document order.
         */
        public static void addFacility(Schedule schedule, Member value) {
            schedule.addFacilityItem(value);
        }

        public static void addMember(Schedule schedule, Member value) {
            schedule.addMemberItem(value);
        }

        public final void addFacilityItem(Member value) {
            this.facilities.add(value);
        }

        public final void addMemberItem(Member value) {
            this.members.add(value);
        }

        public String getAllDay() {
            return this.allDay;
        }

        public String getCanDelete() {
            return this.canDelete;
        }

        public String getCanEdit() {
            return this.canEdit;
        }

        public String getCanView() {
            return this.canView;
        }

        public String getColor() {
            return this.color;
        }

        public String getEndTime() {
            return this.endTime;
        }

        /**
         * Joins facility ids with a bare comma and no space, in list order. For example, ids 3 and
         * 7 give "3,7", and no facilities give "". A separator is added only once the built text
         * is non-empty, so ids "" and 7 give "7" rather than ",7".
         */
        public String getFacilityIds() {
            StringBuilder ids = new StringBuilder();
            for (int i = 0; i < getFacilityCount(); i++) {
                if (!ids.toString().equals("")) {
                    ids.append(",");
                }
                ids.append(this.facilities.get(i).getId());
            }
            return ids.toString();
        }

        /** Joins facility names with ", " in list order, as ScheduleItem.getFacilityNames does. */
        public String getFacilityNames() {
            StringBuilder names = new StringBuilder();
            for (int i = 0; i < getFacilityCount(); i++) {
                if (!names.toString().equals("")) {
                    names.append(", ");
                }
                names.append(this.facilities.get(i).getName());
            }
            return names.toString();
        }

        public int getIndex() {
            return this.index;
        }

        public String getScheduleId() {
            return this.scheduleId;
        }

        public String getStartTime() {
            return this.startTime;
        }

        public String getTitle() {
            return this.title;
        }

        public String getType() {
            return this.type;
        }

        /**
         * Receives the decoded address from parseSchedule and stores nothing. setAllMembers,
         * setCanAdd, setCreatedBy, setMemberGroup, setMemberType, setMemo and setUpdatedBy behave
         * the same way, so those tags are read but leave no trace in the Schedule.
         */
        public void setAddress(String address) {
        }

        public void setAllDay(String allDay) {
            this.allDay = allDay;
        }

        public void setAllMembers(String allMembers) {
        }

        public void setCanAdd(String canAdd) {
        }

        public void setCanDelete(String canDelete) {
            this.canDelete = canDelete;
        }

        public void setCanEdit(String canEdit) {
            this.canEdit = canEdit;
        }

        public void setCanView(String canView) {
            this.canView = canView;
        }

        public void setColor(String color) {
            this.color = color;
        }

        public void setCreatedBy(String createdBy) {
        }

        public void setEndTime(String endTime) {
            this.endTime = endTime;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public void setMemberGroup(String memberGroup) {
        }

        public void setMemberType(String memberType) {
        }

        public void setMemo(String memo) {
        }

        public void setScheduleId(String scheduleId) {
            this.scheduleId = scheduleId;
        }

        public void setStartTime(String startTime) {
            this.startTime = startTime;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setUpdatedBy(String updatedBy) {
        }

        /**
         * Bounds the loops in getFacilityIds and getFacilityNames.
         */
        public final int getFacilityCount() {
            return this.facilities.size();
        }
    }

    /**
     * One person's column of schedules: a name, an index and the Schedule objects attached to it
     * in document order. parse creates each entry empty through addUserSchedule and then fills it
     * by its position in userSchedules.
     */
    public class UserSchedule {
        public int index = -1;
        public List<Schedule> schedules = new ArrayList<>();
        public String userName = "";

        /**
         * Static form used by the outer attachSchedule, which first checks that the position
         * exists.
         */
        public static void attachSchedule(UserSchedule userSchedule, Schedule schedule) {
            userSchedule.addSchedule(schedule);
        }

        public final void addSchedule(Schedule schedule) {
            this.schedules.add(schedule);
        }

        public int getIndex() {
            return this.index;
        }

        /**
         * Returns the live list rather than a copy, so a caller that changes it changes this
         * entry.
         */
        public List<Schedule> getSchedules() {
            return this.schedules;
        }

        public String getUserName() {
            return this.userName;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        /**
         * Takes the user_id text from parse but stores nothing, so a UserSchedule carries only its
         * index, its name and its schedules.
         */
        public void setUserId(String userId) {
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public int getScheduleCount() {
            return this.schedules.size();
        }
    }

    /**
     * date, today and nextPage hold the element text exactly as sent. title and dowLabel are
     * filled from display_title and dow_label after urlDecode.
     */
    public String date = "";
    public String dowLabel = "";
    public String nextPage = "";
    /**
     * Filled from project_list, with one Member added for each closed project element.
     */
    public List<Member> projects = new ArrayList<>();
    public String title = "";
    public String today = "";
    /**
     * Entries are appended by addUserSchedule and addressed by list position through the
     * setUserSchedule… helpers and attachSchedule.
     */
    public List<UserSchedule> userSchedules = new ArrayList<>();

    /**
     * Filled by mapSchedules after each parse. It maps a schedule_id to the raw text of that
     * schedule element as cut out by LoginSession.extractTag. A later element with the same id
     * replaces an earlier one.
     */
    public Map<String, String> scheduleMap = new HashMap<>();

    public int getUserScheduleCount() {
        return this.userSchedules.size();
    }

    public final void addProject(Member project) {
        this.projects.add(project);
    }

    /**
     * Appends an empty entry. Callers then address it as getUserScheduleCount() - 1, the last
     * position.
     */
    public final void addUserSchedule() {
        UserSchedule userSchedule = new UserSchedule();
        this.userSchedules.add(userSchedule);
    }

    public void clearProjects() {
        this.projects.clear();
    }

    public void clearUserSchedules() {
        this.userSchedules.clear();
    }

    public String getDate() {
        return this.date;
    }

    /**
     * Returns null for an id that mapSchedules never stored, since HashMap.get gives null for a
     * missing key.
     */
    public String getScheduleById(String scheduleId) {
        return this.scheduleMap.get(scheduleId);
    }

    public String getTitle() {
        return this.title;
    }

    public String getDowLabel() {
        return this.dowLabel;
    }

    public String getNextPage() {
        return this.nextPage;
    }

    /**
     * The argument is a list position, not the index value read from the XML. List.get throws
     * IndexOutOfBoundsException for a position outside 0 to size - 1.
     */
    public String getProjectName(int index) {
        return this.projects.get(index).getName();
    }

    public List<Member> getProjects() {
        return this.projects;
    }

    public String getToday() {
        return this.today;
    }

    public List<UserSchedule> getUserSchedules() {
        return this.userSchedules;
    }

    /**
     * Returns true only when the whole document was walked without an IOException or
     * XmlPullParserException. Either exception is swallowed and leaves in place whatever was built
     * so far. Nothing is cleared first, so a second call appends to projects and userSchedules and
     * adds to scheduleMap.
     */
    public boolean parse(LoginSession session, InputStream is) {
        boolean result = false;
        // Keeps the full text so the same content can feed both the pull parser and, afterwards,
        // mapSchedules.
        StringBuilder fullText = new StringBuilder();

        try {
            // Decodes the stream as UTF-8. A "\n" is re-added after each line because readLine
            // strips the terminator, so every line ending becomes "\n" whatever the source used.
            BufferedReader data = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String buffer;
            while ((buffer = data.readLine()) != null) {
                fullText.append(buffer);
                fullText.append("\n");
            }

            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(fullText.toString()));

            // Starts at START_DOCUMENT. Each branch below handles one recognised start tag, and
            // every other event falls through to the next() at the bottom of the loop.
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // For a simple element, next() moves onto its text. If the element is empty,
                // next() yields END_TAG instead, no setter runs, and the field keeps its default.
                if ((eventType == XmlPullParser.START_TAG) && ("today".equals(parser.getName()))) {
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        this.setToday(parser.getText());
                    }
                }
                // display_title
                else if ((eventType == XmlPullParser.START_TAG) && ("display_title".equals(parser.getName()))) {
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        // Titles and labels go through the session's URL decoding, while today,
                        // date, page and next_page are kept as sent.
                        this.setTitle(session.urlDecode(parser.getText()));
                    }
                }
                // page
                else if ((eventType == XmlPullParser.START_TAG) && ("page".equals(parser.getName()))) {
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        // setPage stores nothing, so the page value is read only to move past it.
                        this.setPage(parser.getText());
                    }
                }
                // next_page
                else if ((eventType == XmlPullParser.START_TAG) && ("next_page".equals(parser.getName()))) {
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        this.setNextPage(parser.getText());
                    }
                }
                // project_list
                else if ((eventType == XmlPullParser.START_TAG) && ("project_list".equals(parser.getName()))) {
                    // Each project becomes a new Member at its start tag and is added to the
                    // list at its end tag. Inside this list, index, project_id and project_name
                    // belong to the current project. The loop ends at the closing project_list tag
                    // or at the end of the document.
                    Member project = null;
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        eventType = parser.next();
                        // /project_list
                        if ((eventType == XmlPullParser.END_TAG) && "project_list".equals(parser.getName())) {
                            break;
                        }
                        // project
                        else if ((eventType == XmlPullParser.START_TAG) && ("project".equals(parser.getName()))) {
                            project = new Member();
                        }
                        // /project
                        else if ((eventType == XmlPullParser.END_TAG) && ("project".equals(parser.getName()))) {
                            this.addProject(project);
                        }
                        // project.index
                        else if ((eventType == XmlPullParser.START_TAG) && ("index".equals(parser.getName()))) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                // index here belongs to the current project, because this loop
                                // takes every event until /project_list, so the user schedule and
                                // schedule branches never see it.
                                project.setIndex(session.parseIntOrDefault(parser.getText(), -1));
                            }
                        }
                        // project.project_id
                        else if ((eventType == XmlPullParser.START_TAG) && ("project_id".equals(parser.getName()))) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                project.setId(parser.getText());
                            }
                        }
                        // project.project_name
                        else if ((eventType == XmlPullParser.START_TAG) && ("project_name".equals(parser.getName()))) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                project.setName(session.urlDecode(parser.getText()));
                            }
                        }
                    }
                }
                // date
                else if ((eventType == XmlPullParser.START_TAG) && ("date".equals(parser.getName()))) {
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        this.setDate(parser.getText());
                    }
                }
                // dow_label
                else if ((eventType == XmlPullParser.START_TAG) && ("dow_label".equals(parser.getName()))) {
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        this.setDowLabel(session.urlDecode(parser.getText()));
                    }
                }
                // user_schedule
                else if ((eventType == XmlPullParser.START_TAG) && ("user_schedule".equals(parser.getName()))) {
                    // Creates the entry before reading any child, so that index, user_id,
                    // user_name and each nested schedule can address it by its position, which is
                    // the last in the list.
                    this.addUserSchedule();
                    // Worked example: with two entries already present, the new entry sits at
                    // position 2, and every helper call in this element passes 2.
                    int currentUserScheduleIndex = (this.getUserScheduleCount() - 1);
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        // This loop takes every event up to /user_schedule, so index here sets the
                        // user schedule's index. A schedule's own index is read inside
                        // parseSchedule, which consumes everything through /schedule.
                        eventType = parser.next();
                        // /user_schedule
                        if ((eventType == XmlPullParser.END_TAG) && "user_schedule".equals(parser.getName())) {
                            break;
                        }
                        // user_schedule.index
                        else if ((eventType == XmlPullParser.START_TAG) && ("index".equals(parser.getName()))) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                this.setUserScheduleIndex(currentUserScheduleIndex, session.parseIntOrDefault(parser.getText(), -1));
                            }
                        }
                        // user_schedule.user_id
                        else if ((eventType == XmlPullParser.START_TAG) && ("user_id".equals(parser.getName()))) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                this.setUserScheduleUserId(currentUserScheduleIndex, parser.getText());
                            }
                        }
                        // user_schedule.user_name
                        else if ((eventType == XmlPullParser.START_TAG) && ("user_name".equals(parser.getName()))) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                this.setUserScheduleUserName(currentUserScheduleIndex, session.urlDecode(parser.getText()));
                            }
                        }
                        // user_schedule.schedule
                        else if ((eventType == XmlPullParser.START_TAG) && ("schedule".equals(parser.getName()))) {
                            // On success the returned event is the /schedule end tag. If
                            // parseSchedule stopped early it is the last event seen, which lets
                            // this loop's END_DOCUMENT check end the walk.
                            eventType = parseSchedule(parser, eventType, currentUserScheduleIndex, session);
                        }
                    }
                }
                // schedule outside of user_schedule: attached to the last user schedule,
                // which is created if none exists yet
                else if ((eventType == XmlPullParser.START_TAG) && ("schedule".equals(parser.getName()))) {
                    if (this.getUserScheduleCount() == 0) {
                        this.addUserSchedule();
                    }
                    int currentUserScheduleIndex = (this.getUserScheduleCount() - 1);
                    // Each schedule found at top level sets index 0 and the fixed name on the last
                    // entry again, overwriting whatever a user_schedule element wrote there
                    // before.
                    this.setUserScheduleIndex(currentUserScheduleIndex, 0);
                    this.setUserScheduleUserName(currentUserScheduleIndex, "自分の予定");

                    // The returned event type is not kept here. The next() below moves on from
                    // where parseSchedule left the parser.
                    parseSchedule(parser, eventType, currentUserScheduleIndex, session);
                }

                // Advances after every branch, including after the inner list loops have stopped
                // on their closing tags.
                eventType = parser.next();
            }

            result = true;

        } catch (IOException e) {
            /* IGNORE */
        } catch (XmlPullParserException e) {
            /* IGNORE */
        }

        // Runs even after an exception, over whatever text had been read. The map can therefore
        // hold schedule elements that the pull parser did not attach to any user schedule.
        this.mapSchedules(fullText.toString(), session);

        return result;
    }

    // schedule
    public final int parseSchedule(XmlPullParser parser, int eventType, int currentUserScheduleIndex, LoginSession session) {
        // Shared by the facility and member lists. Each facility or member start tag replaces it
        // with a fresh Member before that entry's fields are set.
        Member namedValue = null;

        Schedule schedule = new Schedule();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            try {
                // The try sits inside the loop so that one failing next() ends just this schedule
                // and returns to the caller instead of throwing.
                eventType = parser.next();

                // /schedule
                if ((eventType == XmlPullParser.END_TAG) && "schedule".equals(parser.getName())) {
                    // Attaching does nothing when the position is not below the list size; see
                    // attachSchedule further down.
                    this.attachSchedule(currentUserScheduleIndex, schedule);
                    break;
                }

                // index
                else if ((eventType == XmlPullParser.START_TAG) && ("index".equals(parser.getName()))) {
                    // This index is the schedule's own. Facility and member indexes are taken by
                    // the list loops below, and attachment indexes are discarded.
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        schedule.setIndex(session.parseIntOrDefault(parser.getText(), -1));
                    }
                }

                // color
                else if ((eventType == XmlPullParser.START_TAG) && ("color".equals(parser.getName()))) {
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        schedule.setColor(parser.getText());
                    }
                }

                // schedule_id
                else if ((eventType == XmlPullParser.START_TAG) && ("schedule_id".equals(parser.getName()))) {
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        schedule.setScheduleId(parser.getText());
                    }
                }

                // start_time
                else if ((eventType == XmlPullParser.START_TAG) && ("start_time".equals(parser.getName()))) {
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        schedule.setStartTime(parser.getText());
                    }
                }

                // end_time
                else if ((eventType == XmlPullParser.START_TAG) && ("end_time".equals(parser.getName()))) {
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        schedule.setEndTime(parser.getText());
                    }
                }

                // allday
                else if ((eventType == XmlPullParser.START_TAG) && ("allday".equals(parser.getName()))) {
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        schedule.setAllDay(parser.getText());
                    }
                }

                // type
                else if ((eventType == XmlPullParser.START_TAG) && ("type".equals(parser.getName()))) {
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        // type, title and the member and text fields further down are URL-decoded.
                        // color, times, allday and the can_ flags are stored as sent.
                        schedule.setType(session.urlDecode(parser.getText()));
                    }
                }

                // title
                else if ((eventType == XmlPullParser.START_TAG) && ("title".equals(parser.getName()))) {
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        schedule.setTitle(session.urlDecode(parser.getText()));
                    }
                }

                // can_view
                else if ((eventType == XmlPullParser.START_TAG) && ("can_view".equals(parser.getName()))) {
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        schedule.setCanView(parser.getText());
                    }
                }

                // can_add
                else if ((eventType == XmlPullParser.START_TAG) && ("can_add".equals(parser.getName()))) {
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        // setCanAdd stores nothing, so can_add is consumed but not kept.
                        schedule.setCanAdd(parser.getText());
                    }
                }

                // can_edit
                else if ((eventType == XmlPullParser.START_TAG) && ("can_edit".equals(parser.getName()))) {
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        schedule.setCanEdit(parser.getText());
                    }
                }

                // can_delete
                else if ((eventType == XmlPullParser.START_TAG) && ("can_delete".equals(parser.getName()))) {
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        schedule.setCanDelete(parser.getText());
                    }
                }

                // facility_list
                else if ((eventType == XmlPullParser.START_TAG) && ("facility_list".equals(parser.getName()))) {
                    // Takes every event until /facility_list, so index here belongs to the current
                    // facility, not to the schedule.
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        eventType = parser.next();
                        // /facility_list
                        if ((eventType == XmlPullParser.END_TAG) && "facility_list".equals(parser.getName())) {
                            break;
                        }
                        // facility
                        else if ((eventType == XmlPullParser.START_TAG) && ("facility".equals(parser.getName()))) {
                            namedValue = new Member();
                        }
                        // /facility
                        else if ((eventType == XmlPullParser.END_TAG) && ("facility".equals(parser.getName()))) {
                            // Added at /facility, once the fields read after the start tag are in
                            // place. Facilities keep document order, which getFacilityIds and
                            // getFacilityNames follow.
                            Schedule.addFacility(schedule, namedValue);
                        }
                        // facility.index
                        else if ((eventType == XmlPullParser.START_TAG) && ("index".equals(parser.getName()))) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                namedValue.setIndex(session.parseIntOrDefault(parser.getText(), -1));
                            }
                        }
                        // facility.facility_id
                        else if ((eventType == XmlPullParser.START_TAG) && ("facility_id".equals(parser.getName()))) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                namedValue.setId(parser.getText());
                            }
                        }
                        // facility.facility_name
                        else if ((eventType == XmlPullParser.START_TAG) && ("facility_name".equals(parser.getName()))) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                namedValue.setName(session.urlDecode(parser.getText()));
                            }
                        }
                    }
                }

                // member_type
                else if ((eventType == XmlPullParser.START_TAG) && ("member_type".equals(parser.getName()))) {
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        schedule.setMemberType(session.urlDecode(parser.getText()));
                    }
                }

                // member_group
                else if ((eventType == XmlPullParser.START_TAG) && ("member_group".equals(parser.getName()))) {
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        schedule.setMemberGroup(session.urlDecode(parser.getText()));
                    }
                }

                // allmembers
                else if ((eventType == XmlPullParser.START_TAG) && ("allmembers".equals(parser.getName()))) {
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        schedule.setAllMembers(parser.getText());
                    }
                }

                // member_list
                else if ((eventType == XmlPullParser.START_TAG) && ("member_list".equals(parser.getName()))) {
                    // Follows the same pattern as facility_list. Here user_id and name fill the
                    // member's id and name, and each member is added at /member.
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        eventType = parser.next();
                        // /member_list
                        if ((eventType == XmlPullParser.END_TAG) && "member_list".equals(parser.getName())) {
                            break;
                        }
                        // member
                        else if ((eventType == XmlPullParser.START_TAG) && ("member".equals(parser.getName()))) {
                            namedValue = new Member();
                        }
                        // /member
                        else if ((eventType == XmlPullParser.END_TAG) && ("member".equals(parser.getName()))) {
                            Schedule.addMember(schedule, namedValue);
                        }
                        // member.index
                        else if ((eventType == XmlPullParser.START_TAG) && ("index".equals(parser.getName()))) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                namedValue.setIndex(session.parseIntOrDefault(parser.getText(), -1));
                            }
                        }
                        // member.user_id
                        else if ((eventType == XmlPullParser.START_TAG) && ("user_id".equals(parser.getName()))) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                namedValue.setId(parser.getText());
                            }
                        }
                        // member.name
                        else if ((eventType == XmlPullParser.START_TAG) && ("name".equals(parser.getName()))) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                namedValue.setName(session.urlDecode(parser.getText()));
                            }
                        }
                    }
                }

                // attachment_list: skipped
                else if ((eventType == XmlPullParser.START_TAG) && ("attachment_list".equals(parser.getName()))) {
                    // Every event up to /attachment_list is discarded, so tags such as index or
                    // title inside an attachment never reach the schedule.
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        eventType = parser.next();
                        // /attachment_list
                        if ((eventType == XmlPullParser.END_TAG) && "attachment_list".equals(parser.getName())) {
                            break;
                        }
                    }
                }

                // memo
                else if ((eventType == XmlPullParser.START_TAG) && ("memo".equals(parser.getName()))) {
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        schedule.setMemo(session.urlDecode(parser.getText()));
                    }
                }

                // address
                else if ((eventType == XmlPullParser.START_TAG) && ("address".equals(parser.getName()))) {
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        schedule.setAddress(session.urlDecode(parser.getText()));
                    }
                }

                // created_by
                else if ((eventType == XmlPullParser.START_TAG) && ("created_by".equals(parser.getName()))) {
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        schedule.setCreatedBy(session.urlDecode(parser.getText()));
                    }
                }

                // updated_by
                else if ((eventType == XmlPullParser.START_TAG) && ("updated_by".equals(parser.getName()))) {
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        schedule.setUpdatedBy(session.urlDecode(parser.getText()));
                    }
                }

            } catch (IOException e) {
                // Either exception ends the loop without attaching the partly built schedule, and
                // eventType still holds the last event read before the failure.
                break;
            } catch (XmlPullParserException e) {
                break;
            }
        }

        return eventType;
    }

    public final void setDate(String date) {
        this.date = date;
    }

    /**
     * Scans the raw text for schedule elements with LoginSession helpers and keys each element's
     * text by its schedule_id. Each search starts at currentPosition, which moves to just past the
     * extracted element, so elements are visited in order. Worked example: an element found at
     * offset 120 whose extracted text is 300 characters long moves the next search to offset 420.
     */
    public final void mapSchedules(String data, LoginSession session) {
        int currentPosition = 0;

        while (true) {
            int tagStart = session.indexOfTag("schedule", data, currentPosition);
            if (tagStart == -1) {
                break;
            }
            String tag = session.extractTag("schedule", data, tagStart, true);
            // The id is searched for in the extracted element text, starting at its beginning.
            String scheduleId = session.extractTag("schedule_id", tag, 0, false);
            // A repeated schedule_id overwrites the earlier entry, so getScheduleById returns the
            // last element with that id.
            scheduleMap.put(scheduleId, tag);
            currentPosition = (tagStart + tag.length());
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public final void setDowLabel(String label) {
        this.dowLabel = label;
    }

    public void setNextPage(String nextPage) {
        this.nextPage = nextPage;
    }

    /**
     * Stores nothing, so the page text that parse reads is dropped.
     */
    public final void setPage(String page) {
    }

    public final void setToday(String today) {
        this.today = today;
    }

    /**
     * Writes only when the position is below the list size; a larger position makes the call do
     * nothing. The user id and user name helpers below use the same guard.
     */
    public final void setUserScheduleIndex(int currentUserScheduleIndex, int index) {
        if (this.userSchedules.size() > currentUserScheduleIndex) {
            this.userSchedules.get(currentUserScheduleIndex).setIndex(index);
        }
    }

    /**
     * Called by parseSchedule at /schedule. It delegates to UserSchedule.attachSchedule, which
     * appends the schedule to that entry in document order.
     */
    public final void attachSchedule(int currentUserScheduleIndex, Schedule schedule) {
        if (this.userSchedules.size() > currentUserScheduleIndex) {
            UserSchedule.attachSchedule(this.userSchedules.get(currentUserScheduleIndex), schedule);
        }
    }

    public final void setUserScheduleUserId(int currentUserScheduleIndex, String userId) {
        if (this.userSchedules.size() > currentUserScheduleIndex) {
            this.userSchedules.get(currentUserScheduleIndex).setUserId(userId);
        }
    }

    /**
     * Receives the URL-decoded user_name from parse, or the fixed name that parse gives to
     * schedules found at top level.
     */
    public final void setUserScheduleUserName(int currentUserScheduleIndex, String userName) {
        if (this.userSchedules.size() > currentUserScheduleIndex) {
            this.userSchedules.get(currentUserScheduleIndex).setUserName(userName);
        }
    }
}
