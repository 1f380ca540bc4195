/*
 * Reads a search-result XML stream into a display title and two lists of entries: one from the
 * company list and one from the user list. parse walks the stream once with a pull parser. When it
 * meets either list element, it scans to that list's end tag. Each search_list start tag inside is
 * handed to parseEntry, which reads up to the matching end tag and returns a SearchEntry or null.
 * The results stay in the public fields, which the getters hand out directly.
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

public final class CompanySearchParser {
    /**
     * Stays "" unless a display_title element with text appears; if several appear, the last one
     * wins.
     */
    public String title = "";
    /**
     * Neither result list is ever cleared, so a second parse on the same instance appends after
     * the earlier results.
     */
    public final List<SearchEntry> companyResults = new ArrayList();
    public final List<SearchEntry> userResults = new ArrayList();

    public final List<SearchEntry> getCompanyResults() {
        return companyResults;
    }

    public final String getTitle() {
        return title;
    }

    public final List<SearchEntry> getUserResults() {
        return userResults;
    }

    /**
     * Returns true only when the walk reaches END_DOCUMENT without an exception. On an IOException
     * or XmlPullParserException it returns false, and the title and any entries read before the
     * failure stay in the fields.
     */
    public final boolean parse(LoginSession libc, InputStream input) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(input, "UTF-8");

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && "today".equals(parser.getName())) {
                    // the date text is skipped
                    parser.next();
                } else if (eventType == XmlPullParser.START_TAG && "display_title".equals(parser.getName())) {
                    // Only the single event after the start tag is read. An empty display_title
                    // produces END_TAG here instead of TEXT, so the title keeps its previous
                    // value.
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        String decoded = libc.urlDecode(parser.getText());
                        this.title = decoded;
                    }
                } else if (eventType == XmlPullParser.START_TAG && "company_search_list".equals(parser.getName())) {
                    // Scans forward until the company_search_list end tag. The break leaves the
                    // parser on that end tag, and the shared next() at the bottom of the outer
                    // loop then steps past it.
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.END_TAG && "company_search_list".equals(parser.getName())) {
                            break;
                        }
                        if (eventType == XmlPullParser.START_TAG && "search_list".equals(parser.getName())) {
                            // parseEntry consumes events up to and including the search_list end
                            // tag, so the scan resumes after the whole entry.
                            SearchEntry entry = parseEntry(parser, libc);
                            if (entry != null) {
                                companyResults.add(entry);
                            }
                        }
                    }
                } else if (eventType == XmlPullParser.START_TAG && "user_search_list".equals(parser.getName())) {
                    // Same scan as the company branch, but entries go to userResults. A
                    // search_list that sits outside both list elements is never read.
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.END_TAG && "user_search_list".equals(parser.getName())) {
                            break;
                        }
                        if (eventType == XmlPullParser.START_TAG && "search_list".equals(parser.getName())) {
                            SearchEntry entry = parseEntry(parser, libc);
                            if (entry != null) {
                                userResults.add(entry);
                            }
                        }
                    }
                }
                eventType = parser.next();
            }
            return true;
        } catch (IOException ignored) {
            return false;
        } catch (XmlPullParserException ignored) {
            return false;
        }
    }

    /**
     * Must be called with the parser on a search_list start tag. Field tags are matched at any
     * depth until the search_list end tag. If a tag repeats, the later text overwrites the earlier
     * one. Returns null when the document ends before that end tag.
     */
    public final SearchEntry parseEntry(XmlPullParser parser, LoginSession libc) throws IOException, XmlPullParserException {
        int eventType = parser.getEventType();
        String name = null;
        String conditionId = null;
        String conditionFlag = null;
        String id = null;
        // Unlike the text fields, sort is not required. It stays 0 when no sort element with text
        // appears; the -1 is only the fallback handed to parseIntOrDefault.
        int sort = 0;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            eventType = parser.next();
            if (eventType == XmlPullParser.END_TAG && "search_list".equals(parser.getName())) {
                // an entry missing any of its text fields is dropped
                if (name == null || conditionId == null || conditionFlag == null || id == null) {
                    return null;
                }
                // Example: an entry with name, both condition fields and id but no sort element
                // comes back as a SearchEntry with sort 0.
                return new SearchEntry(name, conditionId, conditionFlag, sort, id);
            } else if (eventType == XmlPullParser.START_TAG && "name".equals(parser.getName())) {
                // An empty element such as <name/> yields END_TAG instead of TEXT, so name stays
                // null and the whole entry is dropped at the end tag.
                eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    // Only name is URL-decoded; the condition fields and id keep the raw text.
                    name = libc.urlDecode(parser.getText());
                }
            } else if (eventType == XmlPullParser.START_TAG && "cmn_t_search_condition_id".equals(parser.getName())) {
                eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    conditionId = parser.getText();
                }
            } else if (eventType == XmlPullParser.START_TAG && "cmn_t_search_condition_flag".equals(parser.getName())) {
                eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    conditionFlag = parser.getText();
                }
            } else if (eventType == XmlPullParser.START_TAG && "sort".equals(parser.getName())) {
                eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    sort = libc.parseIntOrDefault(parser.getText(), -1);
                }
            } else if (eventType == XmlPullParser.START_TAG && "id".equals(parser.getName())) {
                eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    id = parser.getText();
                }
            }
        }
        return null;
    }

    /**
     * Holds one search result. Its fields are public and can be changed after construction.
     */
    public static final class SearchEntry {
        public String name;
        public String conditionId;
        public String conditionFlag;
        public int sort;
        public String id;

        /**
         * The arguments run name, condition id, condition flag, sort, id, which is the order
         * parseEntry passes them.
         */
        public SearchEntry(String name, String cmnTSearchConditionId, String cmnTSearchConditionFlag, int sort, String id) {
            this.name = name;
            this.conditionId = cmnTSearchConditionId;
            this.conditionFlag = cmnTSearchConditionFlag;
            this.sort = sort;
            this.id = id;
        }

        public final String getName() {
            return name;
        }

        public final String getConditionId() {
            return conditionId;
        }

        public final String getConditionFlag() {
            return conditionFlag;
        }

        public final int getSort() {
            return sort;
        }

        public final String getId() {
            return id;
        }
    }
}
