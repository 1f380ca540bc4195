/*
 * Holds a project listing read from an XML stream: a date string, a URL-decoded title and a list
 * of ProjectGroup entries, each pairing a project header with its members. parse walks the
 * document with a pull parser and, on reaching a project_list element, nests loops for project,
 * project_member_list and member elements, building each Member from its child text. Names and the
 * title go through the LoginSession's urlDecode. Projects and members are inserted at their own
 * index, clamped to the list end. The getters are meant for use after parse has run.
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

public class ProjectsResponse {
    public String today = "";
    public String displayTitle = "";
    /**
     * Stays null until parse meets a project_list element; each such element replaces it with a
     * fresh list.
     */
    public List<ProjectGroup> projects = null;

    /**
     * Uses a Member for the project itself (index, id in the user id slot, name) plus the list of
     * that project's members. It is an inner class, so it is only created through a
     * ProjectsResponse instance, as parse does.
     */
    public class ProjectGroup {
        public Member info;
        public List<Member> members;

        public ProjectGroup() {
            info = new Member();
            members = new ArrayList<Member>();
        }

        public Member getInfo() {
            return info;
        }

        public int getMemberCount() {
            return members.size();
        }

        public Member getMember(int index) {
            return members.get(index);
        }

        /**
         * Replaces the list reference itself; parse hands over the list it built for that project.
         */
        public void setMembers(List<Member> members) {
            this.members = members;
        }

        public void setInfo(Member info) {
            this.info = info;
        }
    }

    public String getDisplayTitle() {
        return displayTitle;
    }

    /**
     * Needs projects to be non-null, which only happens once parse has seen a project_list
     * element.
     */
    public int getProjectCount() {
        return projects.size();
    }

    public ProjectGroup getProject(int index) {
        return projects.get(index);
    }

    public String getToday() {
        return today;
    }

    public final void setToday(String today) {
        this.today = today;
    }

    public final void setDisplayTitle(String displayTitle) {
        this.displayTitle = displayTitle;
    }

    /**
     * Returns true only when the stream reaches END_DOCUMENT without an IOException or
     * XmlPullParserException. Either exception is swallowed and leaves whatever projects were
     * added up to that point.
     */
    public boolean parse(LoginSession session, InputStream in) {
        boolean result = false;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                String tag = parser.getName();
                if (event == XmlPullParser.START_TAG && "today".equals(tag)) {
                    // Only a TEXT event is stored; an empty element yields END_TAG instead and
                    // today keeps its previous value.
                    if (parser.next() == XmlPullParser.TEXT) {
                        setToday(parser.getText());
                    }
                }
                else if (event == XmlPullParser.START_TAG && "display_title".equals(tag)) {
                    if (parser.next() == XmlPullParser.TEXT) {
                        setDisplayTitle(session.urlDecode(parser.getText()));
                    }
                }
                else if (event == XmlPullParser.START_TAG && "project_list".equals(tag)) {
                    projects = new ArrayList<>();
                    // Consumes events up to the closing project_list tag, so the outer loop
                    // resumes after it.
                    while (event != XmlPullParser.END_DOCUMENT) {
                        event = parser.next();
                        tag = parser.getName();
                        if (event == XmlPullParser.END_TAG && "project_list".equals(tag)) break;
                        else if (event == XmlPullParser.START_TAG && "project".equals(tag)) {
                            // Each field starts empty and stays empty if its child element is
                            // missing or has no text; a repeated child overwrites the earlier
                            // value.
                            String projectindex = "";
                            String projectid = "";
                            String projectname = "";
                            List<Member> members = new ArrayList<>();
                            while (event != XmlPullParser.END_DOCUMENT) {
                                event = parser.next();
                                tag = parser.getName();
                                if (event == XmlPullParser.END_TAG && "project".equals(tag)) break;
                                else if (event == XmlPullParser.START_TAG && "index".equals(tag)) {
                                    event = parser.next();
                                    if (event == XmlPullParser.TEXT) projectindex = parser.getText();
                                }
                                else if (event == XmlPullParser.START_TAG && "project_id".equals(tag)) {
                                    event = parser.next();
                                    if (event == XmlPullParser.TEXT) {
                                        projectid = parser.getText();
                                    }
                                }
                                else if (event == XmlPullParser.START_TAG && "project_name".equals(tag)) {
                                    event = parser.next();
                                    if (event == XmlPullParser.TEXT) projectname = session.urlDecode(parser.getText());
                                }
                                else if (event == XmlPullParser.START_TAG && "project_member_list".equals(tag)) {
                                    // The member list ends only on its own closing tag; other tags
                                    // between members are skipped.
                                    while (event != XmlPullParser.END_DOCUMENT) {
                                        event = parser.next();
                                        tag = parser.getName();
                                        if (event == XmlPullParser.START_TAG && "member".equals(tag)) {
                                            String index = "";
                                            String userid = "";
                                            String username = "";
                                            while (event != XmlPullParser.END_DOCUMENT) {
                                                event = parser.next();
                                                tag = parser.getName();
                                                if (event == XmlPullParser.END_TAG && "member".equals(tag)) break;
                                                else if (event == XmlPullParser.START_TAG && "index".equals(tag)) {
                                                    event = parser.next();
                                                    if (event == XmlPullParser.TEXT) index = parser.getText();
                                                }
                                                else if (event == XmlPullParser.START_TAG && "user_id".equals(tag)) {
                                                    event = parser.next();
                                                    if (event == XmlPullParser.TEXT) userid = parser.getText();
                                                }
                                                else if (event == XmlPullParser.START_TAG && "name".equals(tag)) {
                                                    event = parser.next();
                                                    if (event == XmlPullParser.TEXT) username = session.urlDecode(parser.getText());
                                                }
                                            }
                                            // A member missing its index, user id or name is
                                            // dropped without error.
                                            if (!index.equals("") && !userid.equals("") && !username.equals("")) {
                                                Member user = new Member();
                                                user.setIndex(Integer.parseInt(index));
                                                user.setUserId(userid);
                                                user.setName(username);
                                                // add the user into list
                                                int at = user.getIndex() > members.size()? members.size() : user.getIndex();
                                                members.add(at, user);
                                            }
                                        }
                                        else if (event == XmlPullParser.END_TAG && "project_member_list".equals(tag)) break;
                                    }
                                }
                            }
                            // A project missing its index, id or name is dropped along with its
                            // members; a project with no valid members is still kept with an empty
                            // list.
                            if (!projectindex.equals("") && !projectid.equals("") && !projectname.equals("")) {
                                Member project = new Member();
                                project.setIndex(Integer.parseInt(projectindex));
                                project.setUserId(projectid);
                                project.setName(projectname);
                                ProjectGroup group = new ProjectGroup();
                                group.setInfo(project);
                                group.setMembers(members);
                                // add the group into list
                                int at = project.getIndex() > projects.size()? projects.size() : project.getIndex();
                                projects.add(at, group);
                            }
                        }
                    }
                }
                // For today and display_title this steps past the text event already read. For
                // project_list it moves past that element's closing tag.
                event = parser.next();
            }
            result = true;
        }
        catch (IOException ex) {
            //do nothing
        }
        catch (XmlPullParserException ex) {
            //do nothing
        }
        return result;
    }
}
