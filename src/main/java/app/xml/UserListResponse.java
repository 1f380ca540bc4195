/*
 * Collects a page of users from an XML stream, together with a next-page marker. parse walks the
 * document with a pull parser and reads next_page text. It also reads today, page and message
 * text, but hands those to setters with empty bodies, so they are discarded. Inside user_list,
 * each user element becomes a Member with index, user id, URL-decoded name and optional project
 * name. Users are inserted at their index, clamped to the list end. The list is not cleared by
 * parse, so repeated calls append unless clearUsers runs first.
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

public class UserListResponse {
    /**
     * Starts empty and changes only when a next_page element carries text.
     */
    public String nextPage;
    /**
     * Shared across parse calls; entries from earlier documents remain until clearUsers is called.
     */
    public List<Member> users;

    public UserListResponse() {
        nextPage = "";
        users = new ArrayList<>();
    }

    public void clearUsers() {
        if (users != null) users.clear();
    }

    public String getNextPage() {
        return nextPage;
    }

    public List<Member> getUsers() {
        return users;
    }

    public int getUserCount() {
        return (users == null) ? 0 : users.size();
    }

    /**
     * These three setters have empty bodies, so the today, page and message values parse reads are
     * not kept anywhere.
     */
    public final void setToday(String today) {}

    public final void setPage(String page) {}

    public final void setNextPage(String nextpage) {
        nextPage = nextpage;
    }

    public final void setMessage(String message) {}

    /**
     * Returns false on IOException or XmlPullParserException. After such an error, the list holds
     * whatever was added before it. nextPage keeps its old value when a document has no next_page
     * element.
     */
    public boolean parse(LoginSession session, InputStream in) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                String tag = parser.getName();
                if (event == XmlPullParser.START_TAG && "today".equals(tag)) {
                    if (parser.next() == XmlPullParser.TEXT) {
                        setToday(parser.getText());
                    }
                }
                else if (event == XmlPullParser.START_TAG && "page".equals(tag)) {
                    if (parser.next() == XmlPullParser.TEXT) {
                        setPage(parser.getText());
                    }
                }
                else if (event == XmlPullParser.START_TAG && "next_page".equals(tag)) {
                    if (parser.next() == XmlPullParser.TEXT) {
                        setNextPage(parser.getText());
                    }
                }
                else if (event == XmlPullParser.START_TAG && "message".equals(tag)) {
                    if (parser.next() == XmlPullParser.TEXT) {
                        setMessage(session.urlDecode(parser.getText()));
                    }
                }
                else if (event == XmlPullParser.START_TAG && "user_list".equals(tag)) {
                    // Reads events up to the closing user_list tag; tags other than user are
                    // passed over.
                    while (event != XmlPullParser.END_DOCUMENT) {
                        event = parser.next();
                        tag = parser.getName();
                        if (event == XmlPullParser.END_TAG && "user_list".equals(tag)) break;
                        else if (event == XmlPullParser.START_TAG && "user".equals(tag)) {
                            String index = "";
                            String userid = "";
                            String username = "";
                            String projectname = "";
                            // Collects this user's child texts until its closing tag; a repeated
                            // child overwrites the earlier value.
                            while (event != XmlPullParser.END_DOCUMENT) {
                                event = parser.next();
                                tag = parser.getName();
                                if (event == XmlPullParser.END_TAG && "user".equals(tag)) break;
                                else if (event == XmlPullParser.START_TAG && "index".equals(tag)) {
                                    event = parser.next();
                                    if (event == XmlPullParser.TEXT) index = parser.getText();
                                }
                                else if (event == XmlPullParser.START_TAG && "user_id".equals(tag)) {
                                    event = parser.next();
                                    if (event == XmlPullParser.TEXT) userid = parser.getText();
                                }
                                else if (event == XmlPullParser.START_TAG && ("user_name".equals(tag) || "name".equals(tag))) {
                                    event = parser.next();
                                    if (event == XmlPullParser.TEXT) username = session.urlDecode(parser.getText());
                                }
                                else if (event == XmlPullParser.START_TAG && "project_name".equals(tag)) {
                                    event = parser.next();
                                    if (event == XmlPullParser.TEXT) projectname = session.urlDecode(parser.getText());
                                }
                            }
                            // Index, user id and name are required; project_name is optional and
                            // stays empty when absent.
                            if (!index.equals("") && !userid.equals("") && !username.equals("")) {
                                Member user = new Member();
                                user.setIndex(Integer.parseInt(index));
                                user.setUserId(userid);
                                user.setName(username);
                                user.setProjectName(projectname);
                                // add the user into list
                                int at = user.getIndex() > users.size()? users.size() : user.getIndex();
                                users.add(at, user);
                            }
                        }
                    }
                }
                // After a single-value element this moves past its text; after user_list it moves
                // past the closing tag.
                event = parser.next();
            }
        }
        catch (IOException ex) {
            return false;
        }
        catch (XmlPullParserException ex) {
            return false;
        }
        return true;
    }
}
