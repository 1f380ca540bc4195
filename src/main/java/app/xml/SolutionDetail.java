/*
 * Turns one XML response, read as a pull stream, into string fields and two row lists that callers
 * read through public fields or getters. parse walks the events once: outside <solution> it takes
 * display_title, inside <solution> it fills the solution fields, and inside custcase_list and
 * history_list each row element appends an empty row that later child elements fill through the
 * index-based setters. The setters and the count methods work together on one rule: parse always
 * writes to the last row added. State lives on between calls, so a reused instance overwrites its
 * string fields and grows its lists.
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

/**
 * Solution detail read from one XML response: solution fields plus custcase and history rows. String
 * fields start empty. Both lists start empty in the constructor, and parse only appends to them.
 */
public class SolutionDetail {
    
    /**
     * Set from a <display_title> found outside <solution>, after urlDecode. If the element occurs
     * twice, the later text wins, since the setter just overwrites.
     */
    public String displayTitle = "";
    /**
     * parse sets this and the fields below only from elements nested in <solution>. Each keeps its
     * empty default when its element is absent or has no text, because the setters run only on a
     * TEXT event.
     */
    public String solutionId = "";
    public String displayId = "";
    public String solutionName = "";
    public String solutionDetail = "";
    public String statusName = "";
    public String projectName = "";
    /**
     * Kept as the decoded string; nothing here parses or checks it as a date.
     */
    public String createdAtFormat = "";
    public String createdByName = "";
    public String updatedAtFormat = "";
    public String updatedByName = "";
    
    /**
     * Rows keep document order. The index element read for each row does not reorder them.
     */
    public List<CustCase> custcases;
    /**
     * Filled from <history> rows inside <history_list>, the same way custcases is filled from
     * <custcase> rows.
     */
    public List<HistoryEntry> histories;
    
    public SolutionDetail() {
        super();
        // Both lists must exist before parse runs, since the add, count and row setter methods use
        // them without null checks.
        custcases = new ArrayList<>();
        histories = new ArrayList<>();
    }
    
    public String getCreatedAtFormat() {
        return createdAtFormat;
    }

    public String getCreatedByName() {
        return createdByName;
    }

    /**
     * Returns the live list, not a copy: a caller that adds or removes rows changes what
     * getCustcaseCount and the row setters see on a later parse.
     */
    public List<CustCase> getCustcases() {
        return custcases;
    }

    public String getDisplayId() {
        return displayId;
    }

    public String getDisplayTitle() {
        return displayTitle;
    }

    /**
     * Same live-list rule as getCustcases.
     */
    public List<HistoryEntry> getHistories() {
        return histories;
    }

    public String getProjectName() {
        return projectName;
    }

    public String getSolutionDetail() {
        return solutionDetail;
    }

    public String getSolutionId() {
        return solutionId;
    }

    public String getSolutionName() {
        return solutionName;
    }

    public String getStatusName() {
        return statusName;
    }

    public String getUpdatedAtFormat() {
        return updatedAtFormat;
    }

    public String getUpdatedByName() {
        return updatedByName;
    }

    /**
     * Failures while reading the stream or the XML end parsing and return false. Everything
     * read before the failure is kept. Rows are appended and never cleared, so a second call adds
     * to the rows of the first.
     */
    public boolean parse(final LoginSession aSession, final InputStream aStream) {
        XmlPullParser l_parser;
        int l_eventType;
        
        String l_tag_text;
        int l_cnt;
        
        // setInput and every next() run inside this try, so their IOException or
        // XmlPullParserException ends at the catch blocks below. Runtime exceptions from the
        // aSession calls are not caught and reach the caller.
        try {
            // A new parser per call, so no read position carries over from an earlier parse; only
            // the fields and lists do.
            l_parser = Xml.newPullParser();
            // The encoding is given explicitly rather than left to the parser to detect.
            l_parser.setInput(aStream, "UTF-8");
            // Starts at START_DOCUMENT; the loop then advances one event per pass through the
            // next() at its bottom.
            l_eventType = l_parser.getEventType();
            while (l_eventType != XmlPullParser.END_DOCUMENT) {
                // 開始タグ
                if (l_eventType == XmlPullParser.START_TAG && "today".equals(l_parser.getName())) {
                    // Only the event right after the start tag is read. For <today/> or
                    // <today></today> that is END_TAG, so nothing is set, and the bottom next()
                    // moves on from there.
                    l_eventType = l_parser.next();
                    if (l_eventType == XmlPullParser.TEXT) {
                        l_tag_text = l_parser.getText();
                        this.setToday(l_tag_text);
                    }
                }
                else if (l_eventType == XmlPullParser.START_TAG && "display_title".equals(l_parser.getName())) {
                    // A <display_title> inside <solution> never reaches this test, because the
                    // inner loop below consumes every event up to </solution>.
                    l_eventType = l_parser.next();
                    if (l_eventType == XmlPullParser.TEXT) {
                        l_tag_text = l_parser.getText();
                        this.setDisplayTitle(aSession.urlDecode(l_tag_text));
                    }
                }
                else if (l_eventType == XmlPullParser.START_TAG && "solution".equals(l_parser.getName())) {
                    // All solution fields and both lists are read only inside <solution>. The same
                    // element names outside it are ignored.
                    while (l_eventType != XmlPullParser.END_DOCUMENT) {
                        // Advances before testing, so the <solution> start tag is not seen again
                        // and each pass handles exactly one event.
                        l_eventType = l_parser.next();
                        // Breaking leaves the parser on </solution>, which the outer loop's bottom
                        // next() then steps past.
                        if (l_eventType == XmlPullParser.END_TAG && "solution".equals(l_parser.getName())) break;
                        // solution_id and display_id are stored as sent. The other solution fields
                        // go through urlDecode.
                        if (l_eventType == XmlPullParser.START_TAG && "solution_id".equals(l_parser.getName())) {
                            // This next() consumes the text event, and the following pass of this
                            // loop gets </solution_id> and ignores it. With an empty element the
                            // END_TAG is consumed here instead and the field keeps its value.
                            l_eventType = l_parser.next();
                            if (l_eventType == XmlPullParser.TEXT) {
                                l_tag_text = l_parser.getText();
                                this.setSolutionId(l_tag_text);
                            }
                        }
                        else if (l_eventType == XmlPullParser.START_TAG && "display_id".equals(l_parser.getName())) {
                            l_eventType = l_parser.next();
                            if (l_eventType == XmlPullParser.TEXT) {
                                l_tag_text = l_parser.getText();
                                // Overwrites on each occurrence, so with two <display_id> elements
                                // in one <solution> the second one's text is kept.
                                this.setDisplayId(l_tag_text);
                            }
                        }
                        else if (l_eventType == XmlPullParser.START_TAG && "solution_name".equals(l_parser.getName())) {
                            l_eventType = l_parser.next();
                            if (l_eventType == XmlPullParser.TEXT) {
                                l_tag_text = l_parser.getText();
                                // From here on aSession is used to decode, so it must be non-null
                                // whenever any decoded element is present; solution_id and
                                // display_id alone do not touch it.
                                this.setSolutionName(aSession.urlDecode(l_tag_text));
                            }
                        }
                        else if (l_eventType == XmlPullParser.START_TAG && "solution_detail".equals(l_parser.getName())) {
                            l_eventType = l_parser.next();
                            if (l_eventType == XmlPullParser.TEXT) {
                                l_tag_text = l_parser.getText();
                                this.setSolutionDetail(aSession.urlDecode(l_tag_text));
                            }
                        }
                        else if (l_eventType == XmlPullParser.START_TAG && "status_name".equals(l_parser.getName())) {
                            l_eventType = l_parser.next();
                            if (l_eventType == XmlPullParser.TEXT) {
                                l_tag_text = l_parser.getText();
                                this.setStatusName(aSession.urlDecode(l_tag_text));
                            }
                        }
                        else if (l_eventType == XmlPullParser.START_TAG && "project_name".equals(l_parser.getName())) {
                            l_eventType = l_parser.next();
                            if (l_eventType == XmlPullParser.TEXT) {
                                l_tag_text = l_parser.getText();
                                this.setProjectName(aSession.urlDecode(l_tag_text));
                            }
                        }
                        else if (l_eventType == XmlPullParser.START_TAG && "created_at_format".equals(l_parser.getName())) {
                            l_eventType = l_parser.next();
                            if (l_eventType == XmlPullParser.TEXT) {
                                l_tag_text = l_parser.getText();
                                // The text is only decoded; no date conversion happens here.
                                this.setCreatedAtFormat(aSession.urlDecode(l_tag_text));
                            }
                        }
                        else if (l_eventType == XmlPullParser.START_TAG && "created_by_name".equals(l_parser.getName())) {
                            l_eventType = l_parser.next();
                            if (l_eventType == XmlPullParser.TEXT) {
                                l_tag_text = l_parser.getText();
                                this.setCreatedByName(aSession.urlDecode(l_tag_text));
                            }
                        }
                        else if (l_eventType == XmlPullParser.START_TAG && "updated_at_format".equals(l_parser.getName())) {
                            l_eventType = l_parser.next();
                            if (l_eventType == XmlPullParser.TEXT) {
                                l_tag_text = l_parser.getText();
                                this.setUpdatedAtFormat(aSession.urlDecode(l_tag_text));
                            }
                        }
                        else if (l_eventType == XmlPullParser.START_TAG && "updated_by_name".equals(l_parser.getName())) {
                            l_eventType = l_parser.next();
                            if (l_eventType == XmlPullParser.TEXT) {
                                l_tag_text = l_parser.getText();
                                this.setUpdatedByName(aSession.urlDecode(l_tag_text));
                            }
                        }
                        else if (l_eventType == XmlPullParser.START_TAG && "custcase_list".equals(l_parser.getName())) {
                            // l_cnt is the position of the row that the following child elements
                            // fill in.
                            l_cnt = -1;
                            // Runs until </custcase_list>. Rows are created only from <custcase>
                            // starts, so a list with no <custcase> adds nothing.
                            while (l_eventType != XmlPullParser.END_DOCUMENT) {
                                l_eventType = l_parser.next();
                                // Breaking leaves the parser on </custcase_list>; the solution
                                // loop's next pass steps past it and goes on with the remaining
                                // solution fields.
                                if (l_eventType == XmlPullParser.END_TAG && "custcase_list".equals(l_parser.getName())) break;
                                // <custcase>要素単位で読込データを追加
                                if (l_eventType == XmlPullParser.START_TAG && "custcase".equals(l_parser.getName())) {
                                    // Each <custcase> adds a row, and l_cnt becomes its position.
                                    // After the third row the count is 3 and l_cnt is 2. Children
                                    // are matched by name alone and </custcase> is not checked, so
                                    // a child after the closing tag still fills the last row.
                                    addCustcase();
                                    l_cnt = getCustcaseCount() - 1;
                                }
                                else if (l_eventType == XmlPullParser.START_TAG && "index".equals(l_parser.getName())) {
                                    l_eventType = l_parser.next();
                                    if (l_eventType == XmlPullParser.TEXT) {
                                        // l_cnt is still -1 when a child comes before the first
                                        // <custcase> of this list, so that child is dropped rather
                                        // than written onto a row left from an earlier list.
                                        if (l_cnt >= 0){
                                            // -1 is the default passed to parseIntOrDefault.
                                            setCustcaseIndex(l_cnt, aSession.parseIntOrDefault(l_parser.getText(), -1));
                                        }
                                    }
                                }
                                else if (l_eventType == XmlPullParser.START_TAG && "case_id".equals(l_parser.getName())) {
                                    l_eventType = l_parser.next();
                                    if (l_eventType == XmlPullParser.TEXT) {
                                        if (l_cnt >= 0) {
                                            // case_id is stored as sent. The other custcase fields
                                            // go through urlDecode.
                                            setCustcaseCaseId(l_cnt, l_parser.getText());
                                        }
                                    }
                                }
                                else if (l_eventType == XmlPullParser.START_TAG && "detail_subject".equals(l_parser.getName())) {
                                    l_eventType = l_parser.next();
                                    if (l_eventType == XmlPullParser.TEXT) {
                                        if (l_cnt >= 0) {
                                            // Children may come in any order within a row, because
                                            // each is written to position l_cnt as soon as its
                                            // text is read.
                                            setCustcaseSubject(l_cnt, aSession.urlDecode(l_parser.getText()));
                                        }
                                    }
                                }
                                else if (l_eventType == XmlPullParser.START_TAG && "detail_description".equals(l_parser.getName())) {
                                    l_eventType = l_parser.next();
                                    if (l_eventType == XmlPullParser.TEXT) {
                                        if (l_cnt >= 0) {
                                            setCustcaseDescription(l_cnt, aSession.urlDecode(l_parser.getText()));
                                        }
                                    }
                                }
                                else if (l_eventType == XmlPullParser.START_TAG && "opened_at".equals(l_parser.getName())) {
                                    l_eventType = l_parser.next();
                                    if (l_eventType == XmlPullParser.TEXT) {
                                        if (l_cnt >= 0) {
                                            // Kept as decoded text, with no date handling, like
                                            // created_at_format.
                                            setCustcaseOpenedAt(l_cnt, aSession.urlDecode(l_parser.getText()));
                                        }
                                    }
                                }
                                else if (l_eventType == XmlPullParser.START_TAG && "priority_name".equals(l_parser.getName())) {
                                    l_eventType = l_parser.next();
                                    if (l_eventType == XmlPullParser.TEXT) {
                                        if (l_cnt >= 0) {
                                            setCustcasePriorityName(l_cnt, aSession.urlDecode(l_parser.getText()));
                                        }
                                    }
                                }
                                else if (l_eventType == XmlPullParser.START_TAG && "owner_user_name".equals(l_parser.getName())) {
                                    l_eventType = l_parser.next();
                                    if (l_eventType == XmlPullParser.TEXT) {
                                        if (l_cnt >= 0) {
                                            setCustcaseOwnerUserName(l_cnt, aSession.urlDecode(l_parser.getText()));
                                        }
                                    }
                                }
                            }
                        }
                        else if (l_eventType == XmlPullParser.START_TAG && "history_list".equals(l_parser.getName())) {
                            // This uses the same row scheme as custcase_list: each <history>
                            // appends a row, and later children fill the last one.
                            l_cnt = -1;
                            // Stops at </history_list>, the same way the custcase loop stops at
                            // its closing tag.
                            while (l_eventType != XmlPullParser.END_DOCUMENT) {
                                l_eventType = l_parser.next();
                                if (l_eventType == XmlPullParser.END_TAG && "history_list".equals(l_parser.getName())) break;
                                // <history>要素単位で読込データを追加
                                if (l_eventType == XmlPullParser.START_TAG && "history".equals(l_parser.getName())) {
                                    addHistory();
                                    // With two rows left from an earlier history_list, the next
                                    // <history> makes the count 3 and l_cnt 2, so new children
                                    // never touch the older rows.
                                    l_cnt = getHistoryCount() - 1;
                                }
                                else if (l_eventType == XmlPullParser.START_TAG && "index".equals(l_parser.getName())) {
                                    l_eventType = l_parser.next();
                                    if (l_eventType == XmlPullParser.TEXT) {
                                        if (l_cnt >= 0){
                                            setHistoryIndex(l_cnt, aSession.parseIntOrDefault(l_parser.getText(), -1));
                                        }
                                    }
                                }
                                else if (l_eventType == XmlPullParser.START_TAG && "title".equals(l_parser.getName())) {
                                    l_eventType = l_parser.next();
                                    if (l_eventType == XmlPullParser.TEXT) {
                                        if (l_cnt >= 0) {
                                            setHistoryTitle(l_cnt, aSession.urlDecode(l_parser.getText()));
                                        }
                                    }
                                }
                                else if (l_eventType == XmlPullParser.START_TAG && "created_at".equals(l_parser.getName())) {
                                    l_eventType = l_parser.next();
                                    if (l_eventType == XmlPullParser.TEXT) {
                                        if (l_cnt >= 0) {
                                            // created_at is stored as sent, unlike the other
                                            // history fields, which go through urlDecode.
                                            setHistoryCreatedAt(l_cnt, l_parser.getText());
                                        }
                                    }
                                }
                                else if (l_eventType == XmlPullParser.START_TAG && "action_user_name".equals(l_parser.getName())) {
                                    l_eventType = l_parser.next();
                                    if (l_eventType == XmlPullParser.TEXT) {
                                        if (l_cnt >= 0) {
                                            setHistoryActionUserName(l_cnt, aSession.urlDecode(l_parser.getText()));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Steps past the event the branches above stopped on. After a nested loop, that is
                // the closing tag the loop broke on.
                l_eventType = l_parser.next();
            }
        }
        catch (IOException ex) {
            // The exception is dropped here, so the caller learns only that parsing stopped, not
            // why.
            return false;
        }
        catch (XmlPullParserException ex) {
            // Malformed XML lands here. The parser stops at the bad event, so a row appended just
            // before it may be only partly filled.
            return false;
        }
        // true means the loop reached END_DOCUMENT; it does not mean <solution> or either list was
        // present, so every field may still be empty.
        return true;
    }

    public final void setCreatedAtFormat(final String aCreatedAtFormat) {
        createdAtFormat = aCreatedAtFormat;
    }

    public final void setCreatedByName(final String aCreatedByName) {
        createdByName = aCreatedByName;
    }

    /**
     * Writes onto the custcase row at position index. parse passes getCustcaseCount() - 1, the
     * last row added.
     */
    public final void setCustcaseCaseId(final int index, final String aCaseId) {
        // An index at or past the end is ignored. A negative index passes this test and makes
        // List.get throw IndexOutOfBoundsException, which parse avoids by checking l_cnt >= 0.
        if (custcases.size() > index) {
            custcases.get(index).setCaseId(aCaseId);
        }
    }

    public final void setCustcaseDescription(final int index, final String aDescription) {
        if (custcases.size() > index) {
            custcases.get(index).setDescription(aDescription);
        }
    }

    public final void setCustcaseSubject(final int index, final String aSubject) {
        if (custcases.size() > index) {
            custcases.get(index).setSubject(aSubject);
        }
    }

    /**
     * index is the row position; aIndex is the number parsed from the row's <index> element, or -1
     * when parseIntOrDefault falls back.
     */
    public final void setCustcaseIndex(final int index, final int aIndex) {
        if (custcases.size() > index) {
            custcases.get(index).setIndex(aIndex);
        }
    }

    public final void setCustcaseOpenedAt(final int index, final String aOpenedAt) {
        if (custcases.size() > index) {
            custcases.get(index).setOpenedAt(aOpenedAt);
        }
    }

    public final void setCustcaseOwnerUserName(final int index, final String aOwnerUserName) {
        if (custcases.size() > index) {
            custcases.get(index).setOwnerUserName(aOwnerUserName);
        }
    }

    public final void setCustcasePriorityName(final int index, final String aPriorityName) {
        if (custcases.size() > index) {
            custcases.get(index).setPriorityName(aPriorityName);
        }
    }

    public final void setDisplayId(final String aDisplayId) {
        displayId = aDisplayId;
    }

    public final void setDisplayTitle(final String aDisplayTitle) {
        displayTitle = aDisplayTitle;
    }

    /**
     * Writes onto the history row at position index. parse passes getHistoryCount() - 1, the last
     * row added.
     */
    public final void setHistoryActionUserName(final int index, final String aActionUserName) {
        // Same bounds rule as the custcase setters: a too-large index is ignored, a negative one
        // throws from List.get.
        if (histories.size() > index) {
            histories.get(index).setActionUserName(aActionUserName);
        }
    }

    public final void setHistoryCreatedAt(final int index, final String aCreatedAt) {
        if (histories.size() > index) {
            histories.get(index).setCreatedAt(aCreatedAt);
        }
    }

    public final void setHistoryIndex(final int index, final int aIndex) {
        if (histories.size() > index) {
            histories.get(index).setIndex(aIndex);
        }
    }

    public final void setHistoryTitle(final int index, final String aTitle) {
        if (histories.size() > index) {
            histories.get(index).setTitle(aTitle);
        }
    }

    public final void setProjectName(final String aProjectName) {
        projectName = aProjectName;
    }

    public final void setSolutionDetail(final String aSolutionDetail) {
        solutionDetail = aSolutionDetail;
    }

    public final void setSolutionId(final String aSolutionId) {
        solutionId = aSolutionId;
    }

    public final void setSolutionName(final String aSolutionName) {
        solutionName = aSolutionName;
    }

    public final void setStatusName(final String aStatusName) {
        statusName = aStatusName;
    }

    public final void setToday(final String aToday) {}

    public final void setUpdatedAtFormat(final String aUpdatedAtFormat) {
        updatedAtFormat = aUpdatedAtFormat;
    }

    public final void setUpdatedByName(final String aUpdatedByName) {
        updatedByName = aUpdatedByName;
    }

    //
    //  Custcaseの行数取得
    //
    public final int getCustcaseCount() {
        // parse reads this right after addCustcase to find the new row's position. Each <custcase>
        // seen by parse adds one, across calls.
        return custcases.size();
    }

    //
    //  Custcaseの行追加
    //
    public final void addCustcase() {
        // parse relies on the new row being last. Right after this call, getCustcaseCount() - 1 is
        // its position.
        CustCase l_entry = new CustCase();
        custcases.add(l_entry);
    }

    //
    //  Historyの行数取得
    //
    public final int getHistoryCount() {
        // Read by parse right after addHistory, like getCustcaseCount.
        return histories.size();
    }

    //
    //  Historyの行追加
    //
    public final void addHistory() {
        // parse relies on the new row being last. Right after this call, getHistoryCount() - 1 is
        // its position.
        HistoryEntry l_entry = new HistoryEntry();
        histories.add(l_entry);
    }

    //
    //  内部クラス定義（サポート一覧）
    //
    public class CustCase {
       
        /**
         * Every field starts empty and stays so when its element is missing from the row.
         */
        public String caseId = "";                 // 属性：CASE_ID
        public String subject = "";                // 属性：DETAIL_SUBJECT
        public String openedAt = "";               // 属性：OPENED_AT
        public String priorityName = "";           // 属性：PRIORITY_NAME
        public String ownerUserName = "";          // 属性：OWNER_USER_NAME
        
        public String getCaseId() {
            return this.caseId;
        }
        
        public String getSubject() {
            return this.subject;
        }
        
        public String getOpenedAt() {
            return this.openedAt;
        }
        
        public String getOwnerUserName() {
            return this.ownerUserName;
        }
        
        public String getPriorityName() {
            return this.priorityName;
        }
        
        public void setCaseId(final String aCaseId) {
            this.caseId = aCaseId;
        }
        
        public void setSubject(final String aSubject) {
            this.subject = aSubject;
        }
        
        public void setOpenedAt(final String aOpenedAt) {
            this.openedAt = aOpenedAt;
        }
        
        public void setOwnerUserName(final String aOwnerUserName) {
            this.ownerUserName = aOwnerUserName;
        }
        
        public void setPriorityName(final String aPriorityName) {
            this.priorityName = aPriorityName;
        }

        public void setDescription(final String aDescription) {
        }

        public void setIndex(final int aIndex) {
        }
    }
    
    //
    //  内部クラス定義（ヒストリー一覧）
    //
    public class HistoryEntry {
       
        /**
         * Every field starts empty and stays so when its element is missing from the row.
         */
        public String title = "";                 // 属性：TITLE
        public String createdAt = "";             // 属性：CREATED_AT
        public String actionUserName = "";        // 属性：ACTION_USER_NAME
        
        public String getActionUserName() {
            return actionUserName;
        }
        
        public String getCreatedAt() {
            return createdAt;
        }
                
        public String getTitle() {
            return this.title;
        }
        
        public void setActionUserName(final String aActionUserName) {
            this.actionUserName = aActionUserName;
        }
        
        public void setCreatedAt(final String aCreatedAt) {
            this.createdAt = aCreatedAt;
        }
        
        public void setTitle(final String aTitle) {
            this.title = aTitle;
        }

        public void setIndex(final int aIndex) {
        }
    }
}
