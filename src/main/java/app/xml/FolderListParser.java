/*
 * Reads a folder-list XML stream into a date string, a URL-decoded title and a list of Folder
 * entries. parse walks the stream and switches on each start tag's name. At the folder list it
 * scans to the list's end tag and hands each folder start tag to parseFolder. parseFolder reads up
 * to that folder's end tag and returns the filled Folder, which parse appends. Results stay in the
 * instance fields, and the getters read them.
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

public class FolderListParser implements StreamParser {
    /**
     * Folders in document order. The list is never cleared, so repeated parse calls append.
     */
    public List<Folder> folders = new ArrayList();

    public String title = "";
    /**
     * Stored as the raw text, without the URL decoding the title gets.
     */
    public String today = "";

    public final void setTitle(String title) { this.title = title; }

    public final void setToday(String today) { this.today = today; }

    public String getTitle() {
        return title;
    }

    public String getToday() {
        return today;
    }

    public int getFolderCount() {
        return folders.size();
    }

    /**
     * Delegates to List.get, so an index outside 0 to getFolderCount() - 1 throws
     * IndexOutOfBoundsException.
     */
    public Folder getFolder(int index) {
        return folders.get(index);
    }

    @Override
    public boolean parse(LoginSession libc, InputStream input) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(input, "UTF-8");

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    // getName is non-null on a START_TAG, which the string switch needs. Tag names
                    // not listed below are skipped.
                    String name = parser.getName();
                    switch (name) {
                        case "today":
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                setToday(parser.getText());
                            }
                            break;
                        case "display_title":
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                setTitle(libc.urlDecode(parser.getText()));
                            }
                            break;
                        case "folder_list":
                            // The first pass sees the folder_list start tag itself, which is not a
                            // folder tag and is passed over. The loop stops on the folder_list end
                            // tag, and the outer next() steps past it.
                            for (; eventType != XmlPullParser.END_TAG || !"folder_list".equals(parser.getName()); eventType = parser.next()) {
                                if (eventType == XmlPullParser.START_TAG && "folder".equals(parser.getName())) {
                                    // parseFolder returns with the parser on the folder end tag,
                                    // so the loop's next() continues after that folder.
                                    Folder folder = parseFolder(libc, parser, eventType);
                                    folders.add(folder);
                                }
                            }
                            break;
                    }
                }
                eventType = parser.next();
            }
        } catch (IOException e) {
            return false;
        } catch (XmlPullParserException e2) {
            return false;
        }
        return true;
    }

    /**
     * Called with the parser on a folder start tag. That first event matches none of the cases,
     * and the loop only returns on a folder end tag. Other end tags, such as the close of
     * folder_name, are passed over.
     */
    public final Folder parseFolder(LoginSession libc, XmlPullParser parser, int eventType) throws IOException, XmlPullParserException {
        Folder folder = new Folder();
        while (true) {
            if (eventType == XmlPullParser.END_TAG) {
                if ("folder".equals(parser.getName())) {
                    return folder;
                }
            } else if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();
                switch (name) {
                    case "folder_name":
                        // One event after the start tag is read; an empty folder_name yields
                        // END_TAG and leaves the name null.
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT) {
                            folder.setName(libc.urlDecode(parser.getText()));
                        }
                        break;
                    case "folder_id":
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT) {
                            folder.setId(parser.getText());
                        }
                        break;
                    case "index":
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT) {
                            folder.setIndex(libc.parseIntOrDefault(parser.getText(), -1));
                        }
                        break;
                }
            }
            eventType = parser.next();
        }
    }

    /**
     * A non-static inner class, so each Folder is tied to the FolderListParser instance that
     * created it. The id and name fields stay null until their tags supply text.
     */
    public class Folder {
        public String id;
        public String name;

        public Folder() {}

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public final void setIndex(int index) {}

        public final void setId(String value) {
            id = value;
        }

        public final void setName(String value) {
            name = value;
        }
    }

}
