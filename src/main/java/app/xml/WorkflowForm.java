/*
 * Builds an in-memory workflow form from one XML stream: header strings, a list of layout parts
 * whose lines hold further parts, attachments and approval routes. parseForm walks the document
 * with an XmlPullParser. Inside wf_form it runs one nested loop per section, and each loop ends on
 * that section's end tag. For list sections it appends a blank entry when an item's start tag
 * opens, remembers the position of that entry, and then writes each child value through setters
 * that check the position against the list size. maxLineSize keeps the widest line seen across all
 * layout parts.
 */
package app.xml;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import app.form.LoginSession;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WorkflowForm {
    /**
     * Each part has a title, type and value. Parts in layoutParts can also hold lines, and each
     * line is a list of parts built from part elements nested inside a line element.
     */
    public class LayoutPart {
        private String title;
        private String type;
        private String value;
        private List<List<LayoutPart>> lines;

        /**
         * Uses List.get, so num outside 0 to getLineCount()-1 throws IndexOutOfBoundsException.
         */
        public List<LayoutPart> getLine(int num) {
            return lines.get(num);
        }

        public int getLineCount() {
            return lines.size();
        }

        public int getLineSize(int num) {
            return lines.get(num).size();
        }

        /**
         * Stores the given list itself; parseForm builds a new list for every line, so no two
         * lines share one.
         */
        private void addLine(List<LayoutPart> parts) {
            lines.add(parts);
        }

        private void setIndex(int num) {

        }
        private void setTitle(String str) {
            title = str;
        }
        private void setType(String str) {
            type = str;
        }

        private void setValue(String str) {
            value = str;
        }

        public String getTitle() {
            return title;
        }
        public String getType() {
            return type;
        }
        public String getValue() {
            return value;
        }

        /**
         * Starts with empty strings and no lines, so a part whose XML omits a field reports "" for
         * it.
         */
        LayoutPart()
        {
            title = "";
            type = "";
            value = "";
            lines = new ArrayList<>();
        }
    }
    private String displayTitle;
    private String formId;
    private String subject;
    private String userName;
    private String appliedAt;
    /**
     * Both flags are kept as the text read from the XML, not converted to booleans, and stay ""
     * when the tags are absent.
     */
    private String canApprove;
    private String canReject;
    private List<LayoutPart> layoutParts;
    /**
     * Largest number of parts closed inside any single line, taken across every layout part. It
     * stays -1 until a line element closes.
     */
    private int maxLineSize;

    /**
     * Filled by parseForm from attachment elements. Its setters are reached through the static
     * helpers below.
     */
    public class Attachment {
        private String attachmentId;
        private String fileInfo;
        private String canOpen;

        public String getAttachmentId() {
            return attachmentId;
        }

        public String getCanOpen() {
            return canOpen;
        }

        public String getFileInfo() {
            return fileInfo;
        }

        private void setAttachmentId(String str) {
            attachmentId = str;
        }
        private void setCanOpen(String str) {
            canOpen = str;
        }
        private void setFileInfo(String str) {
            fileInfo = str;
        }
        private void setIndex(int num) {

        }

        /**
         * Each helper passes the value to the matching private setter of the given attachment. The
         * outer class calls them through its own setters, which check the position first.
         */
        private static void assignId(Attachment attachment, String str) {
            attachment.setAttachmentId(str);
        }
        private static void assignCanOpen(Attachment attachment, String str) { attachment.setCanOpen(str); }
        private static void assignFileInfo(Attachment attachment, String str) {
            attachment.setFileInfo(str);
        }
        private static void assignIndex(Attachment attachment, int num) {
            attachment.setIndex(num);
        }

        Attachment()
        {
            attachmentId = "";
            fileInfo = "";
            canOpen = "";
        }
    }

    /**
     * One step of the approval route. index is copied from the step's index tag and stays -1 if
     * the tag is missing. It is separate from the step's position in routes.
     */
    public class Route {
        private int index;
        private String hasBall;
        private String approveType;
        private String postName;
        private String routeUserName;
        private String decision;
        private String comment;
        private String approvedAt;

        public String getApproveType() {
            return approveType;
        }

        public String getApprovedAt() {
            return approvedAt;
        }

        public String getComment() {
            return comment;
        }

        public String getDecision() {
            return decision;
        }

        public String getHasBall() {
            return hasBall;
        }

        public int getIndex() {
            return index;
        }

        public String getPostName() {
            return postName;
        }

        public String getRouteUserName() {
            return routeUserName;
        }

        private void setApproveType(String str) {
            approveType = str;
        }
        private void setApprovedAt(String str) {
            approvedAt = str;
        }
        private void setComment(String str) {
            comment = str;
        }
        private void setDecision(String str) {
            decision = str;
        }
        private void setHasBall(String str) {
            hasBall = str;
        }
        private void setIndex(int num) {
            index = num;
        }
        private void setPostName(String str) {
            postName = str;
        }
        private void setRouteUserName(String str) {
            routeUserName = str;
        }
        Route()
        {
            index = -1;
            hasBall = "";
            approveType = "";
            postName = "";
            routeUserName = "";
            decision = "";
            comment = "";
            approvedAt = "";
        }
    }


    /**
     * Filled in document order from attachment_list.
     */
    private List<Attachment> attachments;

    /**
     * Filled in document order from wf_route_list.
     */
    private List<Route> routes;
    /**
     * Read from the limit tag, with -1 as the fallback passed to parseIntOrDefault. It is also -1
     * when the tag is absent.
     */
    private int limit;


    public String getAppliedAt() {
        return appliedAt;
    }

    public List<Attachment> getAttachments() {
        return attachments;
    }

    public String getCanApprove() {
        return canApprove;
    }

    public String getCanReject() {
        return canReject;
    }

    public String getDisplayTitle() {
        return displayTitle;
    }

    public String getFormId() {
        return formId;
    }

    public List<LayoutPart> getLayoutParts() {
        return layoutParts;
    }

    public int getLimit() {
        return limit;
    }

    public int getMaxLineSize() {
        return maxLineSize;
    }

    public String getSubject() {
        return subject;
    }
    public String getUserName() {
        return userName;
    }

    public List<Route> getRoutes() {
        return routes;
    }

    /**
     * Appends a blank attachment; parseForm then fills it by its position, which is always the
     * last one.
     */
    private void addAttachment() {
        Attachment attachment = new Attachment();
        attachments.add(attachment);
    }
    /**
     * Adds the line only when partIndex names an existing part. A line that comes before any part
     * element gives partIndex 0 against an empty list, and 0 > 0 is false, so that line is
     * dropped.
     */
    private void addLayoutLine(int partIndex, List<LayoutPart> parts) {
        if (layoutParts.size() > partIndex) {
            layoutParts.get(partIndex).addLine(parts);
        }
    }
    private void addLayoutPart() {
        LayoutPart layoutPart = new LayoutPart();
        layoutParts.add(layoutPart);
    }
    private void addRoute() {
        Route route = new Route();
        routes.add(route);
    }

    /**
     * Returns false on the first stream or XML error and keeps whatever was filled before it.
     * Otherwise it returns true once the document end is reached. Lists append, so a second call
     * on the same object adds to the earlier entries.
     */
    public boolean parseForm(LoginSession session, InputStream in) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");

            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                // today and display_title are matched at any depth outside wf_form; inside wf_form
                // the nested loop owns the parser and skips them.
                if (event == XmlPullParser.START_TAG && "today".equals(parser.getName())) {
                    if (parser.next() == XmlPullParser.TEXT) {
                        setToday(parser.getText());
                    }
                } else if (event == XmlPullParser.START_TAG && "display_title".equals(parser.getName())) {
                    if (parser.next() == XmlPullParser.TEXT) {
                        setDisplayTitle(session.urlDecode(parser.getText()));
                    }
                } else if (event == XmlPullParser.START_TAG && "wf_form".equals(parser.getName())) {
                    // next() is called before any check, so the wf_form start tag itself is not
                    // handled again. The loop stops on </wf_form>, or at the document end if that
                    // tag never comes.
                    while (event != XmlPullParser.END_DOCUMENT) {
                        event = parser.next();
                        if (event == XmlPullParser.END_TAG && "wf_form".equals(parser.getName())) {
                            break;
                        }

                        // Each scalar field reads one event and stores it only when it is TEXT, so
                        // an empty element such as <subject/> keeps the constructor default of "".
                        if (event == XmlPullParser.START_TAG && "form_id".equals(parser.getName())) {
                            event = parser.next();
                            if (event == XmlPullParser.TEXT) {
                                setFormId(parser.getText());
                            }
                        } else if (event == XmlPullParser.START_TAG && "form_name".equals(parser.getName())) {
                            event = parser.next();
                            if (event == XmlPullParser.TEXT) {
                                setFormName(session.urlDecode(parser.getText()));
                            }

                        } else if (event == XmlPullParser.START_TAG && "subject".equals(parser.getName())) {
                            event = parser.next();
                            if (event == XmlPullParser.TEXT) {
                                // Subject, user name, titles, values, file info and most route
                                // texts are URL-decoded by the session; ids, flags, types and
                                // timestamps are stored raw.
                                setSubject(session.urlDecode(parser.getText()));
                            }

                        } else if (event == XmlPullParser.START_TAG && "user_name".equals(parser.getName())) {
                            event = parser.next();
                            if (event == XmlPullParser.TEXT) {
                                setUserName(session.urlDecode(parser.getText()));
                            }

                        } else if (event == XmlPullParser.START_TAG && "applied_at".equals(parser.getName())) {
                            event = parser.next();
                            if (event == XmlPullParser.TEXT) {
                                setAppliedAt(parser.getText());
                            }

                        } else if (event == XmlPullParser.START_TAG && "can_approve".equals(parser.getName())) {
                            event = parser.next();
                            if (event == XmlPullParser.TEXT) {
                                setCanApprove(parser.getText());
                            }

                        } else if (event == XmlPullParser.START_TAG && "layout".equals(parser.getName())) {
                            // partIndex starts at 0, so index, title, type or value tags before
                            // the first part aim at position 0. While the list is empty, the
                            // setters ignore them.
                            int partIndex = 0;
                            while (event != XmlPullParser.END_DOCUMENT) {
                                event = parser.next();
                                if (event == XmlPullParser.END_TAG && "layout".equals(parser.getName())) {
                                    break;
                                }
                                // Tag names such as part, index, title, type and value mean
                                // different fields depending on which section loop holds the
                                // parser at that moment.
                                if (event == XmlPullParser.START_TAG && "part".equals(parser.getName())) {
                                    addLayoutPart();
                                    // Points at the part just appended, so later field tags fill
                                    // that part. For example, a third part gives a count of 3 and
                                    // partIndex 2.
                                    partIndex = getLayoutPartCount() - 1;
                                } else if (event == XmlPullParser.START_TAG && "index".equals(parser.getName())) {
                                    event = parser.next();
                                    if (event == XmlPullParser.TEXT) {
                                        // -1 is the fallback passed to parseIntOrDefault for this
                                        // index text.
                                        setLayoutPartIndex(partIndex, session.parseIntOrDefault(parser.getText(), -1));
                                    }
                                } else if (event == XmlPullParser.START_TAG && "title".equals(parser.getName())) {
                                    event = parser.next();
                                    if (event == XmlPullParser.TEXT) {
                                        setLayoutPartTitle(partIndex, session.urlDecode(parser.getText()));
                                    }
                                } else if (event == XmlPullParser.START_TAG && "type".equals(parser.getName())) {
                                    event = parser.next();
                                    if (event == XmlPullParser.TEXT) {
                                        setLayoutPartType(partIndex, parser.getText());
                                    }
                                } else if (event == XmlPullParser.START_TAG && "value".equals(parser.getName())) {
                                    event = parser.next();
                                    if (event == XmlPullParser.TEXT) {
                                        setLayoutPartValue(partIndex, session.urlDecode(parser.getText()));
                                    }
                                } else if (event == XmlPullParser.START_TAG && "line".equals(parser.getName())) {
                                    // Parts inside a line are collected and attached to the current layout part when the line closes.
                                    List<LayoutPart> parts = new ArrayList<>();
                                    // Stays null until a part start tag inside the line creates
                                    // the part that the nested field tags below fill.
                                    LayoutPart layoutPart = null;
                                    // Counts parts closed in this line. It is compared with
                                    // maxLineSize when the line ends.
                                    int lineSize = 0;

                                    while (event != XmlPullParser.END_DOCUMENT) {
                                        event = parser.next();
                                        if (event == XmlPullParser.END_TAG && "line".equals(parser.getName())) {
                                            // Example: lines of 2 and then 3 parts raise
                                            // maxLineSize from -1 to 2 and then to 3. An empty
                                            // line raises -1 to 0.
                                            if (getMaxLineSize() < lineSize) {
                                                setMaxLineSize(lineSize);
                                            }

                                            // Parts of a line belong to the layout part that was
                                            // current when the line opened, the one at partIndex.
                                            addLayoutLine(partIndex, parts);
                                            break;
                                        }

                                        // Parts inside a line are built here and never added to
                                        // layoutParts. This loop reads through </line>, so the
                                        // outer part check never sees them.
                                        if (event == XmlPullParser.START_TAG && "part".equals(parser.getName())) {
                                            layoutPart = new LayoutPart();
                                        } else if (event == XmlPullParser.END_TAG && "part".equals(parser.getName())) {
                                            // Added at the closing tag, after all its fields are
                                            // set, so the line keeps document order.
                                            parts.add(layoutPart);
                                            lineSize++;
                                        } else if (event == XmlPullParser.START_TAG && "index".equals(parser.getName())) {
                                            event = parser.next();
                                            if (event == XmlPullParser.TEXT) {
                                                layoutPart.setIndex(session.parseIntOrDefault(parser.getText(), -1));
                                            }
                                        } else if (event == XmlPullParser.START_TAG && "title".equals(parser.getName())) {
                                            event = parser.next();
                                            if (event == XmlPullParser.TEXT) {
                                                layoutPart.setTitle(session.urlDecode(parser.getText()));
                                            }
                                        } else if (event == XmlPullParser.START_TAG && "type".equals(parser.getName())) {
                                            event = parser.next();
                                            if (event == XmlPullParser.TEXT) {
                                                layoutPart.setType(parser.getText());
                                            }
                                        } else if (event == XmlPullParser.START_TAG && "value".equals(parser.getName())) {
                                            event = parser.next();
                                            if (event == XmlPullParser.TEXT) {
                                                layoutPart.setValue(session.urlDecode(parser.getText()));
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (event == XmlPullParser.START_TAG && "attachment_list".equals(parser.getName())) {
                            // Same scheme as the layout section: attachmentIndex follows the last
                            // appended attachment, and field tags before the first attachment are
                            // ignored while the list is empty.
                            int attachmentIndex = 0;
                            while (event != XmlPullParser.END_DOCUMENT) {
                                event = parser.next();
                                if (event == XmlPullParser.END_TAG && "attachment_list".equals(parser.getName())) {
                                    break;
                                }
                                if (event == XmlPullParser.START_TAG && "attachment".equals(parser.getName())) {
                                    addAttachment();
                                    // Position of the attachment just appended, which receives the
                                    // following id, file info and flag tags.
                                    attachmentIndex = getAttachmentCount() - 1;
                                } else if (event == XmlPullParser.START_TAG && "index".equals(parser.getName())) {
                                    event = parser.next();
                                    if (event == XmlPullParser.TEXT) {
                                        setAttachmentIndex(attachmentIndex, session.parseIntOrDefault(parser.getText(), -1));
                                    }
                                } else if (event == XmlPullParser.START_TAG && "attachment_id".equals(parser.getName())) {
                                    event = parser.next();
                                    if (event == XmlPullParser.TEXT) {
                                        setAttachmentId(attachmentIndex, parser.getText());
                                    }
                                } else if (event == XmlPullParser.START_TAG && "file_info".equals(parser.getName())) {
                                    event = parser.next();
                                    if (event == XmlPullParser.TEXT) {
                                        setAttachmentFileInfo(attachmentIndex, session.urlDecode(parser.getText()));
                                    }
                                } else if (event == XmlPullParser.START_TAG && "can_open".equals(parser.getName())) {
                                    event = parser.next();
                                    if (event == XmlPullParser.TEXT) {
                                        setAttachmentCanOpen(attachmentIndex, parser.getText());
                                    }
                                }
                            }
                        } else if (event == XmlPullParser.START_TAG && "wf_route_list".equals(parser.getName())) {
                            // Same scheme again for routes: routeIndex is the list position of the
                            // route being filled.
                            int routeIndex = 0;
                            while (event != XmlPullParser.END_DOCUMENT) {
                                event = parser.next();
                                if (event == XmlPullParser.END_TAG && "wf_route_list".equals(parser.getName())) {
                                    break;
                                }
                                if (event == XmlPullParser.START_TAG && "wf_route".equals(parser.getName())) {
                                    addRoute();
                                    // Example: the second wf_route gives a count of 2, so its
                                    // fields go to position 1.
                                    routeIndex = getRouteCount() - 1;
                                } else if (event == XmlPullParser.START_TAG && "index".equals(parser.getName())) {
                                    event = parser.next();
                                    if (event == XmlPullParser.TEXT) {
                                        // Stores the number from the XML in the route itself, with
                                        // -1 as the fallback. This is distinct from routeIndex,
                                        // the position in the list.
                                        setRouteIndex(routeIndex, session.parseIntOrDefault(parser.getText(), -1));
                                    }
                                } else if (event == XmlPullParser.START_TAG && "has_ball".equals(parser.getName())) {
                                    event = parser.next();
                                    if (event == XmlPullParser.TEXT) {
                                        setRouteHasBall(routeIndex, parser.getText());
                                    }
                                } else if (event == XmlPullParser.START_TAG && "approve_type".equals(parser.getName())) {
                                    event = parser.next();
                                    if (event == XmlPullParser.TEXT) {
                                        setRouteApproveType(routeIndex, session.urlDecode(parser.getText()));
                                    }
                                } else if (event == XmlPullParser.START_TAG && "post_name".equals(parser.getName())) {
                                    event = parser.next();
                                    if (event == XmlPullParser.TEXT) {
                                        setRoutePostName(routeIndex, session.urlDecode(parser.getText()));
                                    }
                                } else if (event == XmlPullParser.START_TAG && "route_user_name".equals(parser.getName())) {
                                    event = parser.next();
                                    if (event == XmlPullParser.TEXT) {
                                        setRouteUserName(routeIndex, session.urlDecode(parser.getText()));
                                    }
                                } else if (event == XmlPullParser.START_TAG && "decision".equals(parser.getName())) {
                                    event = parser.next();
                                    if (event == XmlPullParser.TEXT) {
                                        setRouteDecision(routeIndex, session.urlDecode(parser.getText()));
                                    }
                                } else if (event == XmlPullParser.START_TAG && "comment".equals(parser.getName())) {
                                    event = parser.next();
                                    if (event == XmlPullParser.TEXT) {
                                        setRouteComment(routeIndex, session.urlDecode(parser.getText()));
                                    }
                                } else if (event == XmlPullParser.START_TAG && "approved_at".equals(parser.getName())) {
                                    event = parser.next();
                                    if (event == XmlPullParser.TEXT) {
                                        setRouteApprovedAt(routeIndex, parser.getText());
                                    }
                                }
                            }
                        } else if (event == XmlPullParser.START_TAG && "can_reject".equals(parser.getName())) {
                            event = parser.next();
                            if (event == XmlPullParser.TEXT) {
                                setCanReject(parser.getText());
                            }

                        } else if (event == XmlPullParser.START_TAG && "limit".equals(parser.getName())) {
                            event = parser.next();
                            if (event == XmlPullParser.TEXT) {
                                // -1 is passed as the fallback for limit text handed to
                                // parseIntOrDefault.
                                setLimit(session.parseIntOrDefault(parser.getText(), -1));
                            }
                        }
                    }
                }
                // After the wf_form loop stops on </wf_form>, this step moves past it so the outer
                // loop goes on scanning.
                event = parser.next();
            }
        }catch (IOException | XmlPullParserException e) {
            return false;
        }
        return true;
    }

    private void setAppliedAt(String str) {
        appliedAt = str;
    }
    /**
     * Each position-based setter below writes only when num is below the list size, so a value
     * arriving before any entry exists is dropped rather than throwing.
     */
    private void setAttachmentId(int num, String str) {
        if (attachments.size() > num) {
            Attachment.assignId(attachments.get(num), str);
        }
    }
    private void setAttachmentCanOpen(int num, String str) {
        if (attachments.size() > num) {
            Attachment.assignCanOpen(attachments.get(num), str);
        }
    }
    private void setAttachmentFileInfo(int num, String str) {
        if (attachments.size() > num) {
            Attachment.assignFileInfo(attachments.get(num), str);
        }
    }
    private void setAttachmentIndex(int num, int number) {
        if (attachments.size() > num) {
            Attachment.assignIndex(attachments.get(num), number);
        }
    }
    private void setCanApprove(String str) {
        canApprove = str;
    }
    private void setCanReject(String str) {
        canReject = str;
    }
    private void setDisplayTitle(String str) {
        displayTitle = str;
    }
    private void setFormId(String str) {
        formId = str;
    }
    private void setFormName(String str) {

    }
    private void setLayoutPartIndex(int num, int number) {
        if (layoutParts.size() > num) {
            layoutParts.get(num).setIndex(number);
        }
    }
    private void setLayoutPartTitle(int num, String str) {
        if (layoutParts.size() > num) {
            layoutParts.get(num).setTitle(str);
        }
    }
    private void setLayoutPartType(int num, String str) {
        if (layoutParts.size() > num) {
            layoutParts.get(num).setType(str);
        }
    }
    private void setLayoutPartValue(int num, String str) {
        if (layoutParts.size() > num) {
            layoutParts.get(num).setValue(str);
        }
    }
    private void setLimit(int num) {
        limit = num;
    }
    private void setMaxLineSize(int num) {
        maxLineSize = num;
    }
    private void setRouteApproveType(int num, String str) {
        if (routes.size() > num) {
            routes.get(num).setApproveType(str);
        }
    }
    private void setRouteApprovedAt(int num, String str) {
        if (routes.size() > num) {
            routes.get(num).setApprovedAt(str);
        }
    }
    private void setRouteComment(int num, String str) {
        if (routes.size() > num) {
            routes.get(num).setComment(str);
        }
    }
    private void setRouteDecision(int num, String str) {
        if (routes.size() > num) {
            routes.get(num).setDecision(str);
        }
    }
    private void setRouteHasBall(int num, String str) {
        if (routes.size() > num) {
            routes.get(num).setHasBall(str);
        }
    }
    /**
     * Public, unlike the other route setters. Only the upper bound is checked, so callers must
     * pass a non-negative num; a negative one passes the check and makes List.get throw.
     */
    public void setRouteIndex(int num, int number) {
        if (routes.size() > num) {
            routes.get(num).setIndex(number);
        }
    }
    private void setRoutePostName(int num, String str) {
        if (routes.size() > num) {
            routes.get(num).setPostName(str);
        }
    }
    private void setRouteUserName(int num, String str) {
        if (routes.size() > num) {
            routes.get(num).setRouteUserName(str);
        }
    }
    private void setSubject(String str) {
        subject = str;
    }
    private void setToday(String str) {

    }
    private void setUserName(String str) {
        userName = str;
    }

    /**
     * Strings start empty, lists start empty, and maxLineSize and limit start at -1, so callers
     * can tell "no data" from a real zero.
     */
    public WorkflowForm()
    {
        displayTitle = "";
        formId = "";
        subject = "";
        userName = "";
        appliedAt = "";
        canApprove = "";
        canReject = "";
        layoutParts = new ArrayList<>();
        maxLineSize = -1;
        attachments = new ArrayList<>();
        routes = new ArrayList<>();
        limit = -1;
    }

    /**
     * Together with the two counts below, used right after an append so that count minus 1 gives
     * the position of the newest entry.
     */
    private int getAttachmentCount() {
        return attachments.size();
    }

    private int getLayoutPartCount() {
        return layoutParts.size();
    }

    private int getRouteCount() {
        return routes.size();
    }
}
