/*
 * Fills a parser object from an XML stream that holds a date string, a display title and a list of
 * projects, each with its own member list. parse walks one XmlPullParser from start to end; on a
 * project_list start tag it enters nested loops that each read events up to their own closing tag,
 * so every level consumes its children before control returns to the level above. Names and the
 * title pass through the session's urlDecode, and indices through its parseIntOrDefault. Results
 * are read afterwards through the getters, where each ProjectEntry pairs a project's own Member
 * record with its members.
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

public class ProjectListParser {

    /**
     * Empty strings until parse finds the matching element with text content.
     */
    public String today;
    public String displayTitle;
    /**
     * Stays null unless a project_list element was parsed, so getProjectCount and getProject need
     * that to have happened first.
     */
    public List<ProjectEntry> projects;

    public ProjectListParser() {
        today = "";
        displayTitle = "";
        projects = null;
    }

    public final void setToday(String newToday) {
        today = newToday;
    }

    public final void setDisplayTitle(String newDisplayTitle) {
        displayTitle = newDisplayTitle;
    }

    public String getDisplayTitle() {
        return displayTitle;
    }

    public int getProjectCount() {
        return projects.size();
    }

    public ProjectEntry getProject(int pos) {
        return projects.get(pos);
    }

    public String getToday() {
        return today;
    }

    /**
     * Returns false if reading or XML parsing throws; fields set before the failure keep their
     * values, including a partly built projects list.
     */
    public boolean parse(LoginSession session, InputStream is) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(is, "UTF-8");

            for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {

                if (e == XmlPullParser.START_TAG && "today".equals(parser.getName())) {
                    // Text is read only when the very next event is TEXT; for an empty element the
                    // next event is END_TAG and the field stays as it was. The result is not
                    // stored in e, so the loop's own next() then lands on the end tag, which
                    // matches no branch.
                    if (parser.next() == XmlPullParser.TEXT)
                        setToday(parser.getText());

                } else if (e == XmlPullParser.START_TAG && "display_title".equals(parser.getName())) {
                    if (parser.next() == XmlPullParser.TEXT)
                        setDisplayTitle(session.urlDecode(parser.getText()));

                } else if (e == XmlPullParser.START_TAG && "project_list".equals(parser.getName())) {
                    // A fresh list on each project_list start tag, so a later project_list
                    // replaces any earlier one.
                    projects = new ArrayList<>();

                    while (e != XmlPullParser.END_DOCUMENT) {
                        if ((e = parser.next()) == XmlPullParser.END_TAG
                                        && "project_list".equals(parser.getName())) {
                            break;

                        } else if (e == XmlPullParser.START_TAG && "project".equals(parser.getName())) {
                            // Per-project values start empty for each project element, so values
                            // never carry over from one project to the next.
                            List<Member> members = new ArrayList<>();
                            String xml_index = "";
                            String xml_id = "";
                            String xml_name = "";

                            // Child tags are matched by name only within this loop; the index tags
                            // inside members are consumed by the member loop below and never reach
                            // these branches.
                            while (e != XmlPullParser.END_DOCUMENT) {
                                if ((e = parser.next()) == XmlPullParser.END_TAG
                                                && "project".equals(parser.getName())) {
                                    break;

                                } else if (e == XmlPullParser.START_TAG
                                                && "index".equals(parser.getName())) {
                                    // An index element with no text leaves xml_index empty, which
                                    // later drops the whole project.
                                    if ((e = parser.next()) == XmlPullParser.TEXT)
                                        xml_index = parser.getText();

                                } else if (e == XmlPullParser.START_TAG
                                                && "project_id".equals(parser.getName())) {
                                    if ((e = parser.next()) == XmlPullParser.TEXT)
                                        xml_id = parser.getText();

                                } else if (e == XmlPullParser.START_TAG
                                                && "project_name".equals(parser.getName())) {
                                    if ((e = parser.next()) == XmlPullParser.TEXT)
                                        xml_name = session.urlDecode(parser.getText());

                                } else if (e == XmlPullParser.START_TAG
                                                && "project_member_list".equals(parser.getName())) {
                                    while (e != XmlPullParser.END_DOCUMENT) {
                                        if ((e = parser.next()) == XmlPullParser.END_TAG
                                                        && "project_member_list".equals(parser.getName())) {
                                            break;

                                        } else if (e == XmlPullParser.START_TAG
                                                        && "member".equals(parser.getName())) {
                                            // Member values start empty for each member element;
                                            // all three must be found before the member end tag
                                            // for the member to be kept.
                                            String member_xml_index = "";
                                            String member_xml_id = "";
                                            String member_xml_name = "";

                                            while (e != XmlPullParser.END_DOCUMENT) {
                                                if ((e = parser.next()) == XmlPullParser.END_TAG
                                                                && "member".equals(parser.getName())) {
                                                    break;
                                                } else if (e == XmlPullParser.START_TAG
                                                                && "index".equals(parser.getName())) {
                                                    if ((e = parser.next()) == XmlPullParser.TEXT)
                                                        member_xml_index = parser.getText();
                                                } else if (e == XmlPullParser.START_TAG
                                                                && "user_id".equals(parser.getName())) {
                                                    if ((e = parser.next()) == XmlPullParser.TEXT)
                                                        member_xml_id = parser.getText();
                                                } else if (e == XmlPullParser.START_TAG
                                                                && "name".equals(parser.getName())) {
                                                    if ((e = parser.next()) == XmlPullParser.TEXT)
                                                        member_xml_name = session.urlDecode(parser.getText());
                                                }
                                            }

                                            if ( ! member_xml_index.equals("")
                                                    && ! member_xml_id.equals("")
                                                    && ! member_xml_name.equals("")) {
                                                Member member = new Member();
                                                // -1 is passed as the default to parseIntOrDefault;
                                                // a negative result is moved to position 0 by the
                                                // clamp below.
                                                member.setIndex(session.parseIntOrDefault(member_xml_index, -1));
                                                member.setUserId(member_xml_id);
                                                member.setName(member_xml_name);

                                                int pos = member.getIndex();
                                                int size = members.size();
                                                // Clamp the insertion position: a negative value
                                                // goes to the front, and a value past the end goes
                                                // at the end. Example: with 3 members,
                                                // index 3 appends at 3, index 7 appends at 3, and
                                                // index -1 inserts at 0.
                                                if (pos < 0) {
                                                    pos = 0;
                                                }
                                                if (pos > size) {
                                                    pos = size;
                                                }
                                                members.add(pos, member);
                                            }
                                        }
                                    }
                                }
                            }

                            // A project missing its index, id or name text is skipped along with
                            // any members already collected for it.
                            if ( ! xml_index.equals("")
                                    && ! xml_id.equals("")
                                    && ! xml_name.equals("")) {
                                Member info = new Member();
                                // The project's own index, id and name are stored in a Member, the
                                // same type used for its members.
                                info.setIndex(session.parseIntOrDefault(xml_index, -1));
                                info.setUserId(xml_id);
                                info.setName(xml_name);

                                ProjectEntry project = new ProjectEntry();
                                project.setInfo(info);
                                project.setMembers(members);

                                // Same clamp as for members, and arrival order matters: projects
                                // arriving with indices 1 then 0 go to position 0 (size 0) and
                                // then position 0 again, giving [0, 1]; indices 0 then 5 go to
                                // positions 0 and 1, giving [0, 5].
                                int pos = info.getIndex();
                                int size = projects.size();
                                if (pos < 0) {
                                    pos = 0;
                                }
                                if (pos > size) {
                                    pos = size;
                                }
                                projects.add(pos, project);
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            // Only IOException and XmlPullParserException are caught; other exceptions, for
            // example from session calls, propagate to the caller.
            return false;
        } catch (XmlPullParserException e) {
            return false;
        }

        // True means the stream was read to END_DOCUMENT; it does not mean any project or title
        // was found.
        return true;
    }

    /**
     * Inner, non-static class, so each instance is tied to a ProjectListParser; parse replaces
     * both defaults through setInfo and setMembers.
     */
    public class ProjectEntry {
        public Member info = new Member();
        public List<Member> members = new ArrayList<>();

        public Member getInfo() {
            return info;
        }

        public int getMemberCount() {
            return members.size();
        }

        /**
         * Position follows the clamped insertion order from parse, not necessarily the member's
         * index value.
         */
        public Member getMember(int pos) {
            return members.get(pos);
        }

        /**
         * Stores the given list itself, so later changes to that list show through getMember and
         * getMemberCount.
         */
        public void setMembers(List<Member> newMembers) {
            members = newMembers;
        }

        public void setInfo(Member newInfo) {
            info = newInfo;
        }
    }
}
