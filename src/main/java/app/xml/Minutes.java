/*
 * Turns a stream of XML about meeting minutes into a display title, a next-page flag and an
 * ordered list of MinuteEntry objects. parseMinutes runs an XmlPullParser over the whole document
 * and picks up header tags wherever they appear. It hands each minutes element inside minutes_list
 * to parseMinute, which fills one entry and returns with the parser on that element's end tag.
 * Names and creators go through the session's urlDecode, while ids and timestamps are kept as
 * read. All results live in the instance, so the getters show parsed data only after parseMinutes
 * has run.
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

public class Minutes {
    private String displayTitle;
    private boolean nextPage;
    /**
     * Filled only by parseMinutes, in document order. getMinutes hands out this same list, so
     * anything a caller adds or removes also changes getMinuteCount.
     */
    private List<MinuteEntry> minutes;

    /**
     * Inner class, so each entry is tied to the Minutes instance that created it. Only parseMinute
     * writes its fields, through the private setters.
     */
    public class MinuteEntry {
        private String minutesId;
        private String name;
        private String createdBy;
        private String createdAt;

        public String getCreatedAt() {
            return createdAt;
        }

        public String getCreatedBy() {
            return createdBy;
        }

        public String getMinutesId() {
            return minutesId;
        }

        public String getName() {
            return name;
        }

        private void setCreatedAt(String str) {
            createdAt = str;
        }

        private void setCreatedBy(String str) {
            createdBy = str;
        }

        private void setIndex(int num) {

        }

        private void setMinutesId(String str) {
            minutesId = str;
        }

        private void setName(String str) {
            name = str;
        }

        /**
         * Every field starts as an empty string, so an element that is missing or has no text
         * leaves its getter returning "" rather than null.
         */
        MinuteEntry() {
            minutesId = "";
            name = "";
            createdBy = "";
            createdAt = "";
        }
    }

    public String getDisplayTitle() {
        return displayTitle;
    }

    public List<MinuteEntry> getMinutes() {
        return minutes;
    }

    // Reads one <minutes> element, starting at its start tag, until its end tag.
    private MinuteEntry parseMinute(LoginSession session, XmlPullParser parser, int event) throws IOException, XmlPullParserException {
        MinuteEntry minuteEntry = new Minutes.MinuteEntry();

        // Child tags not named below are stepped over. Each named tag reads exactly one following
        // event, and only a TEXT event is stored, so <created_at/> leaves createdAt as "".
        while (true) {
            if (event == XmlPullParser.END_TAG) {
                if ("minutes".equals(parser.getName())) {
                    break;
                }
            } else if (event == XmlPullParser.START_TAG) {
                switch(parser.getName()) {
                    case "minutes_id":
                        if (parser.next() == XmlPullParser.TEXT) {
                            minuteEntry.setMinutesId(parser.getText());
                        }
                        break;
                    case "created_by":
                        if (parser.next() == XmlPullParser.TEXT) {
                            // Creator and name are URL-decoded by the session, while the id and
                            // timestamp keep the raw text.
                            minuteEntry.setCreatedBy(session.urlDecode(parser.getText()));
                        }
                        break;
                    case "name":
                        if (parser.next() == XmlPullParser.TEXT) {
                            minuteEntry.setName(session.urlDecode(parser.getText()));
                        }
                        break;
                    case "created_at":
                        if (parser.next() == XmlPullParser.TEXT) {
                            minuteEntry.setCreatedAt(parser.getText());
                        }
                        break;

                }
            }
            // After a field's text has been read, this step lands on the field's closing tag,
            // which the loop ignores because only the minutes end tag stops it.
            event = parser.next();
        }

        // Returns with the parser still on </minutes>; the caller's next() moves past it.
        return minuteEntry;
    }

    public boolean hasNextPage() {
        return nextPage;
    }

    /**
     * Returns false as soon as the stream or XML fails, and entries added before the failure stay
     * in the list. Each call appends to the same list, so parsing twice keeps the first batch of
     * entries.
     */
    public boolean parseMinutes(LoginSession session, InputStream in) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");

            int event = parser.getEventType();

            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    switch(parser.getName()) {
                        case "today":
                            if (parser.next() == XmlPullParser.TEXT) {
                                setToday(parser.getText());
                            }
                            break;
                        case "display_title":
                            if (parser.next() == XmlPullParser.TEXT) {
                                setDisplayTitle(session.urlDecode(parser.getText()));
                            }
                            break;
                        case "page":
                            if (parser.next() == XmlPullParser.TEXT) {
                                setPage(session.parseIntOrDefault(parser.getText(), -1));
                            }
                            break;
                        case "next_page":
                            if (parser.next() == XmlPullParser.TEXT) {
                                // The comparison ignores case, so "TRUE" gives true, while "yes",
                                // "1" or any other text gives false.
                                setNextPage("true".equalsIgnoreCase(parser.getText()));
                            }
                            break;

                        case "minutes_list":
                            // Starts on the minutes_list start tag itself and walks until its end
                            // tag. Each minutes start tag is handed to parseMinute, and the next()
                            // below then steps past the </minutes> it stopped on.
                            while (!(event == XmlPullParser.END_TAG && "minutes_list".equals(parser.getName()))) {
                                if (event == XmlPullParser.START_TAG && "minutes".equals(parser.getName())) {
                                    minutes.add(parseMinute(session, parser, event));
                                }
                                event = parser.next();
                            }
                            break;
                    }
                }
                // After minutes_list, this step moves past </minutes_list>, which the loop above
                // stopped on.
                event = parser.next();
            }

        } catch (IOException | XmlPullParserException e) {
            return false;
        }

        return true;
    }
    private void setDisplayTitle(String str) {
        displayTitle = str;
    }
    private void setNextPage(boolean bool) {
        nextPage = bool;
    }
    private void setPage(int num)
    {

    }
    private void setToday(String str) {

    }

    /**
     * Defaults hold until parsing sets them: an empty title, no next page and an empty list.
     */
    public Minutes()
    {
        displayTitle = "";
        nextPage = false;
        minutes = new ArrayList<>();
    }

    /**
     * Size of the live list returned by getMinutes.
     */
    public int getMinuteCount() {
        return minutes.size();
    }
}
