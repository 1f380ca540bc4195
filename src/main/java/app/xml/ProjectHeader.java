/*
 * Reads a project header response into eight string fields held by this object. parseHeader walks
 * the document once: today and display_title are taken wherever they appear, while manager_name,
 * cmn_m_customer_id, owner, project_id, department and phone_number count only between a header
 * start tag and its end tag. Every stored value except today passes through
 * LoginSession.urlDecode, and a repeated element replaces the earlier value.
 */
package app.xml;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.form.LoginSession;

public class ProjectHeader {
    public String customerId = "";
    public String department = "";
    public String displayTitle = "";
    public String managerName = "";
    public String owner = "";
    public String phoneNumber = "";
    public String projectId = "";
    public String today = "";

    public String getProjectId() {
        return this.projectId;
    }

    public final void setProjectId(String str) {
        this.projectId = str;
    }

    public String getDisplayTitle() {
        return this.displayTitle;
    }

    public final void setDisplayTitle(String str) {
        this.displayTitle = str;
    }

    public String getToday() {
        return this.today;
    }

    public final void setToday(String str) {
        this.today = str;
    }

    public String getManagerName() {
        return this.managerName;
    }

    public final void setManagerName(String str) {
        this.managerName = str;
    }

    public String getCustomerId() {
        return this.customerId;
    }

    public String getOwner() {
        return this.owner;
    }

    public String getDepartment() {
        return this.department;
    }

    public String getPhoneNumber() {
        return this.phoneNumber;
    }


    public final void setCustomerId(String str) {
        this.customerId = str;
    }

    public final void setOwner(String str) {
        this.owner = str;
    }

    public final void setDepartment(String str) {
        this.department = str;
    }

    public final void setPhoneNumber(String str) {
        this.phoneNumber = str;
    }

    /**
     * Returns true once END_DOCUMENT is reached and false on an I/O or parse error; fields set
     * before the error keep their values, and fields never seen keep their empty-string defaults.
     * Each call writes into this same object.
     */
    public boolean parseHeader(LoginSession loginSession, InputStream inputStream) {
        try {
            XmlPullParser newPullParser = Xml.newPullParser();
            newPullParser.setInput(inputStream, "UTF-8");
            int eventType = newPullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // The negated tests form an if/else chain on today, display_title and header, with
                // the matching branches placed in the else parts further down; any other event
                // falls through to the advance at the bottom.
                if (eventType != XmlPullParser.START_TAG || !"today".equals(newPullParser.getName())) {
                    if (eventType != XmlPullParser.START_TAG || !"display_title".equals(newPullParser.getName())) {
                        if (eventType == XmlPullParser.START_TAG && "header".equals(newPullParser.getName())) {
                            // Ends on the header END_TAG or at END_DOCUMENT, so an unclosed header
                            // stops the inner loop. Each pass advances before testing, so the
                            // header START_TAG itself is never treated as a field, and today or
                            // display_title inside the header are skipped.
                            while (eventType != XmlPullParser.END_DOCUMENT && (eventType != XmlPullParser.END_TAG || !"header".equals(newPullParser.getName()))) {
                                eventType = newPullParser.next();
                                if (eventType == XmlPullParser.START_TAG && "manager_name".equals(newPullParser.getName())) {
                                    eventType = newPullParser.next();
                                    // An empty field such as an empty owner element yields its
                                    // END_TAG here, so no setter runs and the next pass steps on.
                                    if (eventType == XmlPullParser.TEXT) {
                                        String urlDecode = loginSession.urlDecode(newPullParser.getText());
                                        setManagerName(urlDecode);
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "cmn_m_customer_id".equals(newPullParser.getName())) {
                                    eventType = newPullParser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        setCustomerId(loginSession.urlDecode(newPullParser.getText()));
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "owner".equals(newPullParser.getName())) {
                                    eventType = newPullParser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        setOwner(loginSession.urlDecode(newPullParser.getText()));
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "project_id".equals(newPullParser.getName())) {
                                    eventType = newPullParser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        setProjectId(loginSession.urlDecode(newPullParser.getText()));
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "department".equals(newPullParser.getName())) {
                                    eventType = newPullParser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        setDepartment(loginSession.urlDecode(newPullParser.getText()));
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "phone_number".equals(newPullParser.getName())) {
                                    eventType = newPullParser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        setPhoneNumber(loginSession.urlDecode(newPullParser.getText()));
                                    }
                                }
                            }
                        }
                    } else if (newPullParser.next() == XmlPullParser.TEXT) {
                        setDisplayTitle(loginSession.urlDecode(newPullParser.getText()));
                    }
                } else if (newPullParser.next() == XmlPullParser.TEXT) {
                    // today is stored without urlDecode, unlike every other field.
                    setToday(newPullParser.getText());
                }
                // After the header loop this steps past the header END_TAG; after a today or
                // display_title match it steps from the text to that element's end tag.
                eventType = newPullParser.next();
            }
            // Reached only when the loop sees END_DOCUMENT.
            return true;
        } catch (IOException ex) {
        } catch (XmlPullParserException ex) {

        }
        // Reached after either caught exception, since both catch blocks are empty.
        return false;
    }
}
