/*
 * Parses a menu XML stream into two lists of menu entries, one for groupware menus and one for SFA
 * menus, plus the today text. parseXml first reads the whole stream into a string, keeps it as
 * rawXml and parses that string. Each menu's child values are gathered into locals. When the
 * menu's end tag is reached, they become a MenuEntry: an add method appends a blank entry and the
 * indexed setters fill it, so the calls have to come in that order. Neither list is cleared, so
 * repeated parses append to it.
 */
package app.xml;

import android.util.Xml;

import app.form.LoginSession;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MenuList {

    /**
     * Holds one menu's values; the counts stay as the raw text from the XML and only order is
     * numeric.
     */
    public class MenuEntry {
        public String draftCount = "";
        public String id = "";
        public String notsubmitCount = "";
        /**
         * -1 until set. parseXml only builds entries whose parsed order is zero or more, but SFA
         * orders can turn negative once made relative.
         */
        public int order = -1;
        public String title = "";
        public String unreadCount = "";

        /**
         * These static setters forward to the instance setters of the given entry; MenuList calls
         * them with entries taken from its own lists.
         */
        public static void setDraftCount(MenuEntry menuItem2, String draftCount) {
            menuItem2.setDraftCount(draftCount);
        }

        public static void setNotsubmitCount(MenuEntry menuItem2, String notsubmitCount) {
            menuItem2.setNotsubmitCount(notsubmitCount);
        }

        public static void setOrder(MenuEntry menuItem2, int order) {
            menuItem2.setOrder(order);
        }

        public static void setUnfinishedCount(MenuEntry menuItem2, String str) {
            menuItem2.setUnfinishedCount(str);
        }

        public static void setUnreadCount(MenuEntry menuItem2, String unreadCount) {
            menuItem2.setUnreadCount(unreadCount);
        }

        public String getDraftCount() {
            return this.draftCount;
        }

        public String getId() {
            return this.id;
        }

        public String getNotsubmitCount() {
            return this.notsubmitCount;
        }

        public int getOrder() {
            return this.order;
        }

        public String getTitle() {
            return this.title;
        }

        public String getUnreadCount() {
            return this.unreadCount;
        }

        public final void setDraftCount(String draftCount) {
            this.draftCount = draftCount;
        }

        public void setId(String id) {
            this.id = id;
        }

        public final void setNotsubmitCount(String notsubmitCount) {
            this.notsubmitCount = notsubmitCount;
        }

        public final void setOrder(int order) {
            this.order = order;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        // The unfinished count is not stored.
        public final void setUnfinishedCount(String str) {
        }

        public final void setUnreadCount(String unreadCount) {
            this.unreadCount = unreadCount;
        }
    }

    /**
     * Filled in the order the groupware menus appear in the document, not sorted by their order
     * value.
     */
    public List<MenuEntry> groupwareItems = new ArrayList<>();
    /**
     * Holds the document text as parseXml read it, with a newline after each line.
     */
    public String rawXml = "";
    public List<MenuEntry> sfaItems = new ArrayList<>();
    public String today = "";

    /**
     * Appends a blank entry for the setGroupwareItem methods to fill by position afterwards.
     */
    public final void addGroupwareItem() {
        MenuEntry menuItem2 = new MenuEntry();
        this.groupwareItems.add(menuItem2);
    }

    public final void addSfaItem() {
        MenuEntry menuItem2 = new MenuEntry();
        this.sfaItems.add(menuItem2);
    }

    public final void setGroupwareItemId(int location, String id) {
        // Every indexed setter does nothing when location is at or past the list size, so a write
        // to a missing entry is skipped without any error.
        if (this.groupwareItems.size() > location) {
            this.groupwareItems.get(location).setId(id);
        }
    }

    public final void setGroupwareItemOrder(int location, int order) {
        if (this.groupwareItems.size() > location) {
            MenuEntry.setOrder(this.groupwareItems.get(location), order);
        }
    }

    public final void setGroupwareItemTitle(int location, String title) {
        if (this.groupwareItems.size() > location) {
            this.groupwareItems.get(location).setTitle(title);
        }
    }

    public final void setGroupwareItemUnfinishedCount(int location, String str) {
        if (this.groupwareItems.size() > location) {
            MenuEntry.setUnfinishedCount(this.groupwareItems.get(location), str);
        }
    }

    public final void setGroupwareItemUnreadCount(int location, String unreadCount) {
        if (this.groupwareItems.size() > location) {
            MenuEntry.setUnreadCount(this.groupwareItems.get(location), unreadCount);
        }
    }

    /**
     * Draft and not-submitted counts are kept only for SFA entries; no groupware setter writes
     * them.
     */
    public final void setSfaItemDraftCount(int location, String draftCount) {
        if (this.sfaItems.size() > location) {
            MenuEntry.setDraftCount(this.sfaItems.get(location), draftCount);
        }
    }

    public final void setSfaItemId(int location, String id) {
        if (this.sfaItems.size() > location) {
            this.sfaItems.get(location).setId(id);
        }
    }

    public final void setSfaItemNotsubmitCount(int location, String notsubmitCount) {
        if (this.sfaItems.size() > location) {
            MenuEntry.setNotsubmitCount(this.sfaItems.get(location), notsubmitCount);
        }
    }

    public final void setSfaItemOrder(int location, int order) {
        if (this.sfaItems.size() > location) {
            MenuEntry.setOrder(this.sfaItems.get(location), order);
        }
    }

    public final void setSfaItemTitle(int location, String title) {
        if (this.sfaItems.size() > location) {
            this.sfaItems.get(location).setTitle(title);
        }
    }

    public final void setSfaItemUnfinishedCount(int location, String str) {
        if (this.sfaItems.size() > location) {
            MenuEntry.setUnfinishedCount(this.sfaItems.get(location), str);
        }
    }

    public final void setSfaItemUnreadCount(int location, String unreadCount) {
        if (this.sfaItems.size() > location) {
            MenuEntry.setUnreadCount(this.sfaItems.get(location), unreadCount);
        }
    }

    public final void setToday(String today) {
        this.today = today;
    }

    public int getGroupwareItemCount() {
        return this.groupwareItems.size();
    }

    public List<MenuEntry> getGroupwareItems() {
        return this.groupwareItems;
    }

    public String getRawXml() {
        return this.rawXml;
    }

    public int getSfaItemCount() {
        return this.sfaItems.size();
    }

    public List<MenuEntry> getSfaItems() {
        return this.sfaItems;
    }

    public String getToday() {
        return this.today;
    }

    /**
     * Returns false, after printing the stack trace, when reading or parsing throws an IOException
     * or XmlPullParserException. Entries added before the failure stay in the lists.
     */
    public boolean parseXml(LoginSession loginSession, InputStream input) {
        int menuOrder;
        BufferedReader reader;
        StringBuilder builder = new StringBuilder();
        boolean complete = true;
        try {
            // Reading line by line drops the original line endings and adds a newline after every
            // line, including the last, so rawXml can differ from the exact input.
            reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                builder.append(line).append("\n");
            }
            XmlPullParser parser = Xml.newPullParser();
            // The whole document is already in memory as a string, so no encoding is passed to the
            // parser here.
            parser.setInput(new StringReader(builder.toString()));

            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                // The today text is stored as is, without the urlDecode applied to menu titles.
                if (eventType == XmlPullParser.START_TAG && "today".equals(parser.getName())) {
                    if (parser.next() == XmlPullParser.TEXT) {
                        setToday(parser.getText());
                    }
                } else if (eventType == XmlPullParser.START_TAG && "menu_list".equals(parser.getName())) {
                    // SFA orders are stored relative to the first SFA menu in the list
                    int sfaOrder = -1;
                    // Reads menus until menu_list closes; sfaOrder is reset for each menu_list
                    // element, so a second list gets its own base.
                    while (eventType != XmlPullParser.END_DOCUMENT && ((eventType = parser.next()) != XmlPullParser.END_TAG || !"menu_list".equals(parser.getName()))) {
                        if (eventType == XmlPullParser.START_TAG && "menu".equals(parser.getName())) {
                            // Values for one menu; each starts empty (or -1 for the order) and is
                            // checked after the menu's end tag.
                            String type = "";
                            String id = "";
                            String title = "";
                            menuOrder = -1;
                            String unreadCount = "";
                            String unfinishedCount = "";
                            String notsubmitCount = "";
                            String draftCount = "";
                            while (eventType != XmlPullParser.END_DOCUMENT && ((eventType = parser.next()) != XmlPullParser.END_TAG || !"menu".equals(parser.getName()))) {
                                // The nested checks test the tag name in turn and read the text in
                                // the matching else branch: order, title, id, unread_count,
                                // unfinished_count, notsubmit_count, draft_count and finally type.
                                // For an empty tag, next() returns an end tag, so the value keeps
                                // its default.
                                if (eventType != XmlPullParser.START_TAG || !"order".equals(parser.getName())) {
                                    if (eventType != XmlPullParser.START_TAG || !"title".equals(parser.getName())) {
                                        if (eventType != XmlPullParser.START_TAG || !"id".equals(parser.getName())) {
                                            if (eventType != XmlPullParser.START_TAG || !"unread_count".equals(parser.getName())) {
                                                if (eventType != XmlPullParser.START_TAG || !"unfinished_count".equals(parser.getName())) {
                                                    if (eventType != XmlPullParser.START_TAG || !"notsubmit_count".equals(parser.getName())) {
                                                        if (eventType != XmlPullParser.START_TAG || !"draft_count".equals(parser.getName())) {
                                                            if (eventType == XmlPullParser.START_TAG && "type".equals(parser.getName()) && (eventType = parser.next()) == XmlPullParser.TEXT) {
                                                                type = parser.getText();
                                                            }
                                                        } else if ((eventType = parser.next()) == XmlPullParser.TEXT) {
                                                            draftCount = parser.getText();
                                                        }
                                                    } else if ((eventType = parser.next()) == XmlPullParser.TEXT) {
                                                        notsubmitCount = parser.getText();
                                                    }
                                                } else if ((eventType = parser.next()) == XmlPullParser.TEXT) {
                                                    unfinishedCount = parser.getText();
                                                }
                                            } else if ((eventType = parser.next()) == XmlPullParser.TEXT) {
                                                unreadCount = parser.getText();
                                            }
                                        } else if ((eventType = parser.next()) == XmlPullParser.TEXT) {
                                            id = parser.getText();
                                        }
                                    } else if ((eventType = parser.next()) == XmlPullParser.TEXT) {
                                        title = loginSession.urlDecode(parser.getText());
                                    }
                                } else if ((eventType = parser.next()) == XmlPullParser.TEXT) {
                                    // The order goes through parseIntOrDefault with -1 as its
                                    // second argument; any result below zero makes the check below
                                    // drop the menu.
                                    menuOrder = loginSession.parseIntOrDefault(parser.getText(), -1);
                                }
                            }
                            // A menu is kept only with a non-negative order and non-empty title,
                            // id and type; a type other than groupware or sfa is dropped even when
                            // all of these are present.
                            if (menuOrder >= 0 && !title.equals("") && !id.equals("") && !type.equals("")) {
                                if (type.equals("groupware")) {
                                    addGroupwareItem();
                                    // location is the index of the entry just appended, so the
                                    // bounds checks in the setters always pass here.
                                    int location = getGroupwareItemCount() - 1;
                                    setGroupwareItemOrder(location, menuOrder);
                                    setGroupwareItemTitle(location, title);
                                    setGroupwareItemId(location, id);
                                    setGroupwareItemUnreadCount(location, unreadCount);
                                    setGroupwareItemUnfinishedCount(location, unfinishedCount);
                                } else if (type.equals("sfa")) {
                                    addSfaItem();
                                    int location2 = getSfaItemCount() - 1;
                                    // The first SFA menu kept fixes the base. Example: SFA orders
                                    // 5, 7, 6 are stored as 0, 2, 1, and a later order of 3 would
                                    // be stored as -2.
                                    if (sfaOrder == -1) {
                                        sfaOrder = menuOrder;
                                    }
                                    setSfaItemOrder(location2, menuOrder - sfaOrder);
                                    setSfaItemTitle(location2, title);
                                    setSfaItemId(location2, id);
                                    setSfaItemUnreadCount(location2, unreadCount);
                                    setSfaItemUnfinishedCount(location2, unfinishedCount);
                                    setSfaItemNotsubmitCount(location2, notsubmitCount);
                                    setSfaItemDraftCount(location2, draftCount);
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            complete = false;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            complete = false;
        }
        // This runs after the try, so rawXml holds whatever was read even when reading or parsing
        // failed part way.
        this.rawXml = builder.toString();
        return complete;
    }
}
