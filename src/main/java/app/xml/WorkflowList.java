/*
 * Builds a list of workflow entries, plus a few page-level values, from a list response.
 * parseWorkflows reads today, display_title, page, next_page and message wherever they appear, and
 * inside wf_list creates a new WorkflowItem at each wf_head start tag. The field elements that
 * follow are written to the most recently created item through index-based setters, which ignore
 * an index past the end of the list. Form names, subjects, project names, statuses, user names,
 * titles and messages pass through LoginSession.urlDecode, while ids, colors, dates and next_page
 * are kept raw.
 */
package app.xml;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.form.LoginSession;

public class WorkflowList {
    public String displayTitle = "";
    /**
     * Raw next_page text, not parsed into a boolean; an absent or empty next_page leaves the empty
     * string.
     */
    public String nextPage = "";
    /**
     * Grows by one item per wf_head, in document order.
     */
    public List<WorkflowItem> workflows = new ArrayList();

    public String getNextPage() {
        return this.nextPage;
    }

    public final void setNextPage(String str) {
        this.nextPage = str;
    }

    public final void setMessage(String str) {

    }

    /**
     * Appends a blank item; parseWorkflows then addresses it as getWorkflowCount() - 1.
     */
    public final void addWorkflow() {
        this.workflows.add(new WorkflowItem());
    }

    /**
     * Every index-based setter here follows the same rule: an index equal to or past the list size
     * is dropped without error, so a call made before the matching addWorkflow has no effect.
     */
    public final void setAppliedAt(int i, String str) {
        if (this.workflows.size() > i) {
            this.workflows.get(i).setAppliedAt(str);
        }
    }

    public final void setFormId(int i, String str) {
        if (this.workflows.size() > i) {
            this.workflows.get(i).setFormId(str);
        }
    }

    public final void setFormName(int i, String str) {
        if (this.workflows.size() > i) {
            this.workflows.get(i).setFormName(str);
        }
    }

    public final void setIndex(int i, int j) {
        if (this.workflows.size() > i) {
            this.workflows.get(i).setIndex(j);
        }
    }

    public final void setProjectId(int i, String str) {
        if (this.workflows.size() > i) {
            this.workflows.get(i).setProjectId(str);
        }
    }

    public final void setProjectName(int i, String str) {
        if (this.workflows.size() > i) {
            this.workflows.get(i).setProjectName(str);
        }
    }

    public final void setStatus(int i, String str) {
        if (this.workflows.size() > i) {
            this.workflows.get(i).setStatus(str);
        }
    }

    public final void setStatusColor(int i, String str) {
        if (this.workflows.size() > i) {
            this.workflows.get(i).setStatusColor(str);
        }
    }

    public final void setSubject(int i, String str) {
        if (this.workflows.size() > i) {
            this.workflows.get(i).setSubject(str);
        }
    }

    public final void setUserId(int i, String str) {
        if (this.workflows.size() > i) {
            this.workflows.get(i).setUserId(str);
        }
    }

    public final void setUserName(int i, String str) {
        if (this.workflows.size() > i) {
            this.workflows.get(i).setUserName(str);
        }
    }

    public String getDisplayTitle() {
        return this.displayTitle;
    }

    public final void setDisplayTitle(String str) {
        this.displayTitle = str;
    }

    /**
     * Returns the list itself, so changes made by the caller show up in this object and in
     * getWorkflowCount.
     */
    public List<WorkflowItem> getWorkflows() {
        return this.workflows;
    }

    /**
     * Counts every item, including any left from earlier parseWorkflows calls.
     */
    public int getWorkflowCount() {
        return this.workflows.size();
    }

    public final void setPage(String str) {

    }

    public final void setToday(String str) {

    }

    /**
     * Fills this object from a workflow list response. On I/O and parse errors it returns false,
     * and whatever was read before them is kept. Items accumulate across calls, since the list is
     * never cleared.
     */
    public boolean parseWorkflows(LoginSession loginSession, InputStream inputStream) {
        // Holds the text of whichever single-value element matched, decoded or raw depending on
        // the element.
        String str;
        try {
            XmlPullParser newPullParser = Xml.newPullParser();
            newPullParser.setInput(inputStream, "UTF-8");
            int eventType = newPullParser.getEventType();
            // A repeated element such as a second display_title replaces the first value, and a
            // second wf_list keeps appending items after those of the first.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // The negated tests form an if/else chain over today, display_title, page,
                // next_page, wf_list and message, with each match handled in the else parts
                // further down; any other event falls through to the advance at the bottom.
                if (eventType != XmlPullParser.START_TAG || !"today".equals(newPullParser.getName())) {
                    if (eventType != XmlPullParser.START_TAG || !"display_title".equals(newPullParser.getName())) {
                        if (eventType != XmlPullParser.START_TAG || !"page".equals(newPullParser.getName())) {
                            if (eventType != XmlPullParser.START_TAG || !"next_page".equals(newPullParser.getName())) {
                                if (eventType == XmlPullParser.START_TAG && "wf_list".equals(newPullParser.getName())) {
                                    // i names the item that field tags write into, and starts at 0
                                    // before any wf_head. On a fresh object the setters then find
                                    // an empty list and drop those early fields, but if a previous
                                    // call left items they land in item 0: after a first call with
                                    // two items, a second response whose wf_list shows form_id
                                    // before its first wf_head overwrites the first item's formId.
                                    int i = 0;
                                    while (eventType != XmlPullParser.END_DOCUMENT) {
                                        // Advancing before testing skips the wf_list START_TAG
                                        // itself; the loop also ends at END_DOCUMENT when the list
                                        // is never closed.
                                        eventType = newPullParser.next();
                                        if (eventType == XmlPullParser.END_TAG && "wf_list".equals(newPullParser.getName())) {
                                            break;
                                        } else if (eventType == XmlPullParser.START_TAG && "wf_head".equals(newPullParser.getName())) {
                                            addWorkflow();
                                            // Since earlier items are kept, the new index counts
                                            // them too; with two items left from a previous call,
                                            // the first wf_head here gives i = 2.
                                            i = getWorkflowCount() - 1;
                                        } else if (eventType == XmlPullParser.START_TAG && "index".equals(newPullParser.getName())) {
                                            eventType = newPullParser.next();
                                            // An empty element such as an empty form_id yields
                                            // END_TAG here, so no setter runs and the item keeps
                                            // its default.
                                            if (eventType == XmlPullParser.TEXT) {
                                                setIndex(i, loginSession.parseIntOrDefault(newPullParser.getText(), -1));
                                            }
                                        } else if (eventType == XmlPullParser.START_TAG && "form_id".equals(newPullParser.getName())) {
                                            eventType = newPullParser.next();
                                            if (eventType == XmlPullParser.TEXT) {
                                                setFormId(i, newPullParser.getText());
                                            }
                                        } else if (eventType == XmlPullParser.START_TAG && "form_name".equals(newPullParser.getName())) {
                                            eventType = newPullParser.next();
                                            if (eventType == XmlPullParser.TEXT) {
                                                setFormName(i, loginSession.urlDecode(newPullParser.getText()));
                                            }
                                        } else if (eventType == XmlPullParser.START_TAG && "subject".equals(newPullParser.getName())) {
                                            eventType = newPullParser.next();
                                            if (eventType == XmlPullParser.TEXT) {
                                                setSubject(i, loginSession.urlDecode(newPullParser.getText()));
                                            }
                                        } else if (eventType == XmlPullParser.START_TAG && "project_id".equals(newPullParser.getName())) {
                                            eventType = newPullParser.next();
                                            if (eventType == XmlPullParser.TEXT) {
                                                setProjectId(i, newPullParser.getText());
                                            }
                                        } else if (eventType == XmlPullParser.START_TAG && "project_name".equals(newPullParser.getName())) {
                                            eventType = newPullParser.next();
                                            if (eventType == XmlPullParser.TEXT) {
                                                setProjectName(i, loginSession.urlDecode(newPullParser.getText()));
                                            }
                                        } else if (eventType == XmlPullParser.START_TAG && "status_color".equals(newPullParser.getName())) {
                                            eventType = newPullParser.next();
                                            if (eventType == XmlPullParser.TEXT) {
                                                setStatusColor(i, newPullParser.getText());
                                            }
                                        } else if (eventType == XmlPullParser.START_TAG && "status".equals(newPullParser.getName())) {
                                            eventType = newPullParser.next();
                                            if (eventType == XmlPullParser.TEXT) {
                                                setStatus(i, loginSession.urlDecode(newPullParser.getText()));
                                            }
                                        } else if (eventType == XmlPullParser.START_TAG && "user_id".equals(newPullParser.getName())) {
                                            eventType = newPullParser.next();
                                            if (eventType == XmlPullParser.TEXT) {
                                                setUserId(i, newPullParser.getText());
                                            }
                                        } else if (eventType == XmlPullParser.START_TAG && "user_name".equals(newPullParser.getName())) {
                                            eventType = newPullParser.next();
                                            if (eventType == XmlPullParser.TEXT) {
                                                setUserName(i, loginSession.urlDecode(newPullParser.getText()));
                                            }
                                        } else if (eventType == XmlPullParser.START_TAG && "applied_at".equals(newPullParser.getName())) {
                                            eventType = newPullParser.next();
                                            if (eventType == XmlPullParser.TEXT) {
                                                setAppliedAt(i, newPullParser.getText());
                                            }
                                        }
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "message".equals(newPullParser.getName()) && newPullParser.next() == XmlPullParser.TEXT) {
                                    str = loginSession.urlDecode(newPullParser.getText());
                                    setMessage(str);
                                }
                            } else if (newPullParser.next() == XmlPullParser.TEXT) {
                                str = newPullParser.getText();
                                setNextPage(str);
                            }
                        } else if (newPullParser.next() == XmlPullParser.TEXT) {
                            str = newPullParser.getText();
                            setPage(str);
                        }
                    } else if (newPullParser.next() == XmlPullParser.TEXT) {
                        str = loginSession.urlDecode(newPullParser.getText());
                        setDisplayTitle(str);
                    }
                } else if (newPullParser.next() == XmlPullParser.TEXT) {
                    str = newPullParser.getText();
                    setToday(str);
                }
                // After the wf_list loop this steps past the wf_list END_TAG; after a single-value
                // match it steps from the text to that element's end tag.
                eventType = newPullParser.next();
            }
        } catch (IOException ex) {
            // Items added before the error stay in the list, along with any page-level values
            // already read.
            return false;
        } catch (XmlPullParserException ex) {
            return false;
        }
        return true;
    }

    /**
     * An inner, not static, class, so each item holds a reference to the WorkflowList that created
     * it; addWorkflow is where parsing creates them.
     */
    public class WorkflowItem {
        public String appliedAt = "";
        public String formId = "";
        public String formName = "";
        public String projectName = "";
        public String status = "";
        public String subject = "";
        public String userName = "";

        public String getFormId() {
            return this.formId;
        }

        public void setFormId(String str) {
            this.formId = str;
        }

        public String getFormName() {
            return this.formName;
        }

        public void setFormName(String str) {
            this.formName = str;
        }

        public String getProjectName() {
            return this.projectName;
        }

        public void setProjectName(String str) {
            this.projectName = str;
        }

        public String getStatus() {
            return this.status;
        }

        public void setStatus(String str) {
            this.status = str;
        }

        public String getSubject() {
            return this.subject;
        }

        public void setSubject(String str) {
            this.subject = str;
        }

        public String getUserName() {
            return this.userName;
        }

        public void setUserName(String str) {
            this.userName = str;
        }

        public String getAppliedAt() {
            return this.appliedAt;
        }

        public void setAppliedAt(String str) {
            this.appliedAt = str;
        }

        public void setIndex(int i) {

        }

        public void setProjectId(String str) {

        }

        public void setStatusColor(String str) {

        }

        public void setUserId(String str) {

        }
    }
}
