/*
 * Turns the XML responses for one message into a mutable model held in this object. parseDetail
 * walks a detail document with a pull parser, storing top-level values in fields and handing each
 * comment element inside comment_list to parseComment, which hands each attachment element inside
 * attachment_list to parseAttachment. Those two nested readers receive the shared parser sitting
 * on an opening tag and return with it on the matching closing tag, so the caller's loop picks up
 * right after that element. parseMessageIds reads a second response and writes only messageBody
 * and lookupMessageId. Titles, names, bodies and attachment info go through
 * LoginSession.urlDecode, numbers through LoginSession.parseIntOrDefault with -1 as the fallback
 * argument, and ids, dates and flags are read as raw text.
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

/**
 * Serves as both parser and result: the parse methods write into this instance, so running
 * parseDetail twice on one object appends the second response's comments after the first's and
 * replaces only the scalar fields the second response contains.
 */
public class MessageDetail {
    public String displayTitle = "";
    public boolean nextPage = false;
    public String userId = "";
    public boolean hasPhoto = false;
    public String messageId = "";
    public String messageTitle = "";
    public boolean noComment = false;
    /**
     * Stays -1 until a comment_num element with text is read; parseDetail also passes -1 as the
     * fallback argument to parseIntOrDefault.
     */
    public int commentNum = -1;
    public boolean messageFlag = false;
    public String dailyReportId = "";
    /**
     * Set only from a limit element inside a comment element that lies outside any comment_list;
     * -1 otherwise, the same fallback handed to parseIntOrDefault.
     */
    public int limit = -1;
    public String messageBody = "";
    /**
     * Written by parseMessageIds from its message_id element, kept apart from messageId so the
     * detail response and the second response do not overwrite each other's id.
     */
    public String lookupMessageId = "";
    /**
     * One entry per comment element found inside a comment_list, appended in document order;
     * nothing in this class removes entries.
     */
    public List<Comment> comments = new ArrayList();

    public int getLimit() {
        return this.limit;
    }

    public final void setLimit(int i) {
        this.limit = i;
    }

    public int getCommentNum() {
        return this.commentNum;
    }

    public final void setCommentNum(int i) {
        this.commentNum = i;
    }

    public String getMessageBody() {
        return this.messageBody;
    }

    public final void setMessageBody(String str) {
        this.messageBody = str;
    }

    public String getLookupMessageId() {
        return this.lookupMessageId;
    }

    public final void setLookupMessageId(String str) {
        this.lookupMessageId = str;
    }

    public String getDisplayTitle() {
        return this.displayTitle;
    }

    public final void setDisplayTitle(String str) {
        this.displayTitle = str;
    }

    /**
     * Hands out the list itself, so additions or removals by the caller change this object's
     * comments.
     */
    public List<Comment> getComments() {
        return this.comments;
    }

    public boolean getHasPhoto() {
        return this.hasPhoto;
    }

    public final void setHasPhoto(boolean z) {
        this.hasPhoto = z;
    }

    public boolean getMessageFlag() {
        return this.messageFlag;
    }

    public final void setMessageFlag(boolean z) {
        this.messageFlag = z;
    }

    public String getMessageId() {
        return this.messageId;
    }

    public final void setMessageId(String str) {
        this.messageId = str;
    }

    public String getMessageTitle() {
        return this.messageTitle;
    }

    public final void setMessageTitle(String str) {
        this.messageTitle = str;
    }

    public final void setType(String str) {

    }

    public boolean getNextPage() {
        return this.nextPage;
    }

    public final void setNextPage(boolean z) {
        this.nextPage = z;
    }

    public boolean getNoComment() {
        return this.noComment;
    }

    public final void setNoComment(boolean z) {
        this.noComment = z;
    }

    public final void setToday(String str) {

    }

    public String getDailyReportId() {
        return this.dailyReportId;
    }

    public final void setDailyReportId(String str) {
        this.dailyReportId = str;
    }

    public String getUserId() {
        return this.userId;
    }

    public final void setUserId(String str) {
        this.userId = str;
    }

    public final void setPage(int i) {

    }

    public final void setCreatedAt(String str) {
    }

    public final void setUserName(String str) {

    }

    /**
     * Fills this object from a detail response. Returns false on an I/O or parse error. Fields set
     * before the error keep their values and later ones keep their defaults. The stream is left
     * open for the caller.
     */
    public boolean parseDetail(LoginSession loginSession, InputStream inputStream) {
        try {
            XmlPullParser newPullParser = Xml.newPullParser();
            // The bytes are decoded as UTF-8 whatever encoding the response declares.
            newPullParser.setInput(inputStream, "UTF-8");
            int eventType = newPullParser.getEventType();

            // Element names are matched at any depth, not just under the root, and a repeated
            // element replaces the value stored from the earlier one. Elements inside a
            // comment_list, and inside a comment element outside one, are the exceptions, because
            // those cases consume their element before the switch sees the children.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String name = newPullParser.getName();

                    // Each single-value case advances once onto the element's content: with text
                    // the setter runs, while an empty element such as an empty message_title
                    // yields its END_TAG, no setter runs and the field keeps its value; the
                    // advance at the bottom of the loop then steps past that event.
                    switch (name) {
                        case "today":
                            if (newPullParser.next() == XmlPullParser.TEXT) {
                                setToday(newPullParser.getText());
                                break;
                            }
                            break;
                        case "display_title":
                            if (newPullParser.next() == XmlPullParser.TEXT) {
                                setDisplayTitle(loginSession.urlDecode(newPullParser.getText()));
                                break;
                            }
                            break;
                        case "page":
                            if (newPullParser.next() == XmlPullParser.TEXT) {
                                setPage(loginSession.parseIntOrDefault(newPullParser.getText(), -1));
                                break;
                            }
                            break;
                        case "next_page":
                            if (newPullParser.next() == XmlPullParser.TEXT) {
                                // The comparison ignores case, so TRUE or True give true, while 1
                                // or yes give false.
                                setNextPage("true".equalsIgnoreCase(newPullParser.getText()));
                                break;
                            }
                            break;
                        case "user_id":
                            if (newPullParser.next() == XmlPullParser.TEXT) {
                                setUserId(newPullParser.getText());
                                break;
                            }
                            break;
                        case "user_name":
                            if (newPullParser.next() == XmlPullParser.TEXT) {
                                setUserName(loginSession.urlDecode(newPullParser.getText()));
                                break;
                            }
                            break;
                        case "has_photo":
                            if (newPullParser.next() == XmlPullParser.TEXT) {
                                setHasPhoto("true".equalsIgnoreCase(newPullParser.getText()));
                                break;
                            }
                            break;
                        case "message_id":
                            if (newPullParser.next() == XmlPullParser.TEXT) {
                                setMessageId(newPullParser.getText());
                                break;
                            }
                            break;
                        case "message_title":
                            if (newPullParser.next() == XmlPullParser.TEXT) {
                                setMessageTitle(loginSession.urlDecode(newPullParser.getText()));
                                break;
                            }
                            break;
                        case "created_at":
                            if (newPullParser.next() == XmlPullParser.TEXT) {
                                setCreatedAt(newPullParser.getText());
                                break;
                            }
                            break;
                        case "no_comment":
                            if (newPullParser.next() == XmlPullParser.TEXT) {
                                setNoComment("true".equalsIgnoreCase(newPullParser.getText()));
                                break;
                            }
                            break;
                        case "comment_num":
                            if (newPullParser.next() == XmlPullParser.TEXT) {
                                setCommentNum(loginSession.parseIntOrDefault(newPullParser.getText(), -1));
                                break;
                            }
                            break;
                        case "message_flag":
                            if (newPullParser.next() == XmlPullParser.TEXT) {
                                setMessageFlag("true".equalsIgnoreCase(newPullParser.getText()));
                                break;
                            }
                            break;
                        case "daily_report_id":
                            if (newPullParser.next() == XmlPullParser.TEXT) {
                                setDailyReportId(newPullParser.getText());
                                break;
                            }
                            break;
                        case "comment_list":
                            // The loop reuses the outer eventType, starting on the comment_list
                            // START_TAG and stopping on its END_TAG, so the advance at the bottom
                            // of the outer loop then moves past the whole list. Since comment
                            // children such as user_id, has_photo and created_at are read by
                            // parseComment, they never reach the top-level cases and cannot
                            // overwrite this object's own fields.
                            while (eventType != XmlPullParser.END_TAG || !"comment_list".equals(newPullParser.getName())) {
                                if (eventType == XmlPullParser.START_TAG && "comment".equals(newPullParser.getName())) {
                                    // parseComment returns with the parser on the comment's
                                    // END_TAG while eventType still holds START_TAG, so the next()
                                    // below is what moves on. A comment is added only after its
                                    // end tag is reached; an exception in between skips the add
                                    // and the whole parse returns false.
                                    this.comments.add(parseComment(loginSession, newPullParser, eventType));
                                }
                                eventType = newPullParser.next();
                            }
                            break;
                        case "comment":
                            // Only comment elements outside any comment_list get here. The loop
                            // runs to that element's END_TAG, reading type and limit; any other
                            // event, including the opening tag on the first pass, just advances.
                            while (eventType != XmlPullParser.END_TAG || !"comment".equals(newPullParser.getName())) {
                                if (eventType == XmlPullParser.START_TAG && "type".equals(newPullParser.getName())) {
                                    // After a type or limit tag the loop comes round with
                                    // eventType on the text, so the else branch steps over it on
                                    // the next pass.
                                    eventType = newPullParser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        setType(newPullParser.getText());
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && "limit".equals(newPullParser.getName())) {
                                    eventType = newPullParser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        // If a second such comment element appears, its limit
                                        // replaces the first one's.
                                        setLimit(loginSession.parseIntOrDefault(newPullParser.getText(), -1));
                                    }
                                } else {
                                    eventType = newPullParser.next();
                                }
                            }
                            break;
                    }
                }

                eventType = newPullParser.next();
            }

        } catch (IOException e) {
            return false;
        } catch (XmlPullParserException unused) {
            return false;
        }
        return true;
    }

    /**
     * Reads one attachment element. The parser must sit on its START_TAG with that event type
     * passed as i; the method returns a new Attachment once it reaches an END_TAG named
     * attachment, leaving the parser on that tag for the caller to advance. Unknown child tags are
     * skipped, and I/O or parse errors are not caught here but pass through parseComment up to
     * parseDetail, which returns false.
     */
    public final Attachment parseAttachment(LoginSession loginSession, XmlPullParser xmlPullParser, int i) throws IOException, XmlPullParserException {
        Attachment attachment = new Attachment();
        int eventType = i;

        while (true) {
            // Only END_TAG events are checked for the exit name; END_TAGs of children such as
            // attachment_id just advance, and the opening attachment tag passed in falls through
            // the switch unmatched.
            if (eventType != XmlPullParser.END_TAG) {
                if (eventType == XmlPullParser.START_TAG) {
                    String name = xmlPullParser.getName();

                    switch (name) {
                        case "attachment_id":
                            // The text event read by next() is not stored in eventType; the
                            // advance at the bottom moves from that text to the child's END_TAG,
                            // which does not end the loop.
                            if (xmlPullParser.next() == XmlPullParser.TEXT) {
                                attachment.setAttachmentId(xmlPullParser.getText());
                                break;
                            }
                            break;
                        case "file_info":
                            if (xmlPullParser.next() == XmlPullParser.TEXT) {
                                attachment.setFileInfo(loginSession.urlDecode(xmlPullParser.getText()));
                                break;
                            }
                            break;
                        case "can_open":
                            if (xmlPullParser.next() == XmlPullParser.TEXT) {
                                // Kept as decoded text rather than compared with true like the
                                // flags in Comment.
                                attachment.setCanOpen(loginSession.urlDecode(xmlPullParser.getText()));
                                break;
                            }
                            break;
                        case "index":
                            if (xmlPullParser.next() == XmlPullParser.TEXT) {
                                attachment.setIndex(loginSession.parseIntOrDefault(xmlPullParser.getText(), -1));
                                break;
                            }
                            break;
                    }
                }
            } else if ("attachment".equals(xmlPullParser.getName())) {
                return attachment;
            }
            eventType = xmlPullParser.next();
        }
    }

    /**
     * Reads one comment element the way parseAttachment reads an attachment: it starts from the
     * START_TAG whose event type is passed as i and returns on the first END_TAG named comment,
     * leaving the parser there. A nested element also named comment would end the read at its own
     * end tag. Errors propagate to the caller.
     */
    public final Comment parseComment(LoginSession loginSession, XmlPullParser xmlPullParser, int i) throws IOException, XmlPullParserException {
        Comment comment = new Comment();
        int eventType = i;

        while (true) {
            if (eventType != XmlPullParser.END_TAG) {
                if (eventType == XmlPullParser.START_TAG) {
                    String name = xmlPullParser.getName();

                    switch (name) {
                        case "message_comment_id":
                            if (xmlPullParser.next() == XmlPullParser.TEXT) {
                                comment.setMessageCommentId(xmlPullParser.getText());
                                break;
                            }
                            break;
                        case "user_id":
                            if (xmlPullParser.next() == XmlPullParser.TEXT) {
                                comment.setUserId(xmlPullParser.getText());
                                break;
                            }
                            break;
                        case "user_name":
                            if (xmlPullParser.next() == XmlPullParser.TEXT) {
                                comment.setUserName(loginSession.urlDecode(xmlPullParser.getText()));
                                break;
                            }
                            break;
                        case "self":
                            if (xmlPullParser.next() == XmlPullParser.TEXT) {
                                comment.setSelf("true".equalsIgnoreCase(xmlPullParser.getText()));
                                break;
                            }
                            break;
                        case "has_photo":
                            if (xmlPullParser.next() == XmlPullParser.TEXT) {
                                comment.setHasPhoto("true".equalsIgnoreCase(xmlPullParser.getText()));
                                break;
                            }
                            break;
                        case "can_delete":
                            if (xmlPullParser.next() == XmlPullParser.TEXT) {
                                comment.setCanDelete("true".equalsIgnoreCase(xmlPullParser.getText()));
                                break;
                            }
                            break;
                        case "body":
                            if (xmlPullParser.next() == XmlPullParser.TEXT) {
                                comment.setBody(loginSession.urlDecode(xmlPullParser.getText()));
                                break;
                            }
                            break;
                        // Consuming the list here keeps attachment children out of this switch;
                        // without it an attachment's index element would also be handled as the
                        // comment's index.
                        case "attachment_list":
                            // Each attachment START_TAG inside the list starts an attachment parse
                            while (eventType != XmlPullParser.END_TAG || !"attachment_list".equals(xmlPullParser.getName())) {
                                if (eventType == XmlPullParser.START_TAG && "attachment".equals(xmlPullParser.getName())) {
                                    // parseAttachment leaves the parser on the attachment's
                                    // END_TAG, so the next() below moves on from there, and the
                                    // finished attachment is appended in document order.
                                    comment.attachments.add(parseAttachment(loginSession, xmlPullParser, eventType));
                                }
                                eventType = xmlPullParser.next();
                            }
                            // The inner loop leaves eventType on the attachment_list END_TAG; the
                            // advance at the bottom of the outer loop steps past it without
                            // testing it against comment.
                            break;
                        case "created_at":
                            if (xmlPullParser.next() == XmlPullParser.TEXT) {
                                comment.setCreatedAt(xmlPullParser.getText());
                                break;
                            }
                            break;
                        case "read_flag":
                            if (xmlPullParser.next() == XmlPullParser.TEXT) {
                                // Stored as raw text, not converted to a boolean.
                                comment.setReadFlag(xmlPullParser.getText());
                                break;
                            }
                            break;
                        case "index":
                            if (xmlPullParser.next() == XmlPullParser.TEXT) {
                                comment.setIndex(loginSession.parseIntOrDefault(xmlPullParser.getText(), -1));
                                break;
                            }
                            break;
                    }
                }
            } else if ("comment".equals(xmlPullParser.getName())) {
                return comment;
            }
            eventType = xmlPullParser.next();
        }
    }

    /**
     * Reads a separate response for its message and message_id elements only. Either may appear
     * anywhere in the document, and a later occurrence overwrites an earlier one. Errors are
     * swallowed, and no other field is touched.
     */
    public void parseMessageIds(LoginSession loginSession, InputStream inputStream) {
        try {
            XmlPullParser newPullParser = Xml.newPullParser();
            newPullParser.setInput(inputStream, "UTF-8");
            // Here the advance sits in the for header, so after a matched tag it moves from the
            // text to the element's END_TAG; an empty message element yields END_TAG at once and
            // leaves messageBody as it was.
            for (int eventType = newPullParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = newPullParser.next()) {
                if (eventType == XmlPullParser.START_TAG) {
                    if ("message".equals(newPullParser.getName())) {
                        if (newPullParser.next() == XmlPullParser.TEXT) {
                            setMessageBody(loginSession.urlDecode(newPullParser.getText()));
                        }
                    } else if ("message_id".equals(newPullParser.getName()) && newPullParser.next() == XmlPullParser.TEXT) {
                        setLookupMessageId(newPullParser.getText());
                    }
                }
            }
        } catch (IOException ex) {
        } catch (XmlPullParserException ex) {

        }
    }

    /**
     * An inner, not static, class: each instance keeps a reference to the MessageDetail that
     * created it, so code outside this class needs an existing MessageDetail to create one.
     */
    public class Attachment {
        public String attachmentId = "";
        /**
         * Holds the decoded can_open text as given, not a boolean.
         */
        public String canOpen = "";
        public String fileInfo = "";

        public String getAttachmentId() {
            return this.attachmentId;
        }

        public void setAttachmentId(String str) {
            this.attachmentId = str;
        }

        public String getCanOpen() {
            return this.canOpen;
        }

        public void setCanOpen(String str) {
            this.canOpen = str;
        }

        public String getFileInfo() {
            return this.fileInfo;
        }

        public void setFileInfo(String str) {
            this.fileInfo = str;
        }

        public void setIndex(int i) {

        }
    }

    /**
     * Also an inner class tied to its MessageDetail; parseComment builds one per comment element
     * and fills its attachments in document order.
     */
    public class Comment {
        public List<Attachment> attachments = new ArrayList();
        public String body = "";
        public boolean canDelete = false;
        public String createdAt = "";
        public boolean hasPhoto = false;
        public String messageCommentId = "";
        public String readFlag = "";
        public String userId = "";
        public String userName = "";

        public String getMessageCommentId() {
            return this.messageCommentId;
        }

        public void setMessageCommentId(String str) {
            this.messageCommentId = str;
        }

        public String getUserId() {
            return this.userId;
        }

        public void setUserId(String str) {
            this.userId = str;
        }

        public String getUserName() {
            return this.userName;
        }

        public void setUserName(String str) {
            this.userName = str;
        }

        public void setSelf(boolean z) {

        }

        public boolean getHasPhoto() {
            return this.hasPhoto;
        }

        public void setHasPhoto(boolean z) {
            this.hasPhoto = z;
        }

        public boolean getCanDelete() {
            return this.canDelete;
        }

        public void setCanDelete(boolean z) {
            this.canDelete = z;
        }

        public String getBody() {
            return this.body;
        }

        public void setBody(String str) {
            this.body = str;
        }

        public List<Attachment> getAttachments() {
            return this.attachments;
        }

        public String getCreatedAt() {
            return this.createdAt;
        }

        public final void setCreatedAt(String str) {
            this.createdAt = str;
        }

        public String getReadFlag() {
            return this.readFlag;
        }

        public final void setReadFlag(String str) {
            this.readFlag = str;
        }

        public void setIndex(int i) {

        }
    }
}
