/*
 * Fills itself from an XML stream. parse walks the document with a pull parser and stores the
 * today text, a URL-decoded display title, and two lists built from project_list and type_list
 * elements. Each project becomes a ProjectEntry wrapping a Member and each type a ProjectType, and
 * each is inserted into its list at the position given by its own index element. The count and
 * getter methods only read what parse left behind, so parse must run first. Names and the title
 * pass through the session's urlDecode, while ids, indexes and today are stored as read.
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

public class ProjectCatalog {
    
    /**
     * Null until parse meets a project_list element, so projectCount and getProject need such an
     * element to have been parsed first.
     */
    public List<ProjectEntry> projects = null;
    public List<ProjectType> types = null;
    public String today = "";
    public String displayTitle = "";
    
    public ProjectCatalog() {
        super();
    }
    
    public int projectCount() {
        return projects.size();
    }

    /**
     * Looks up by list position, not by the index element's value; the two differ when indices
     * arrive out of order or past the end. An out-of-range position makes get throw
     * IndexOutOfBoundsException.
     */
    public ProjectEntry getProject(int aIndex) {
        return projects.get(aIndex);
    }

    /**
     * 0 until parse has met a type_list element.
     */
    public int typeCount() {
        return types == null ? 0 : types.size();
    }

    /**
     * Same position-based lookup as getProject, and types is likewise null until a type_list
     * element has been parsed.
     */
    public ProjectType getType(int aIndex) {
        return types.get(aIndex);
    }

    public String getToday() {
        return today;
    }

    public String getDisplayTitle() {
        return displayTitle;
    }

    /**
     * Returns false only when reading or parsing fails with IOException or XmlPullParserException,
     * and fields set before the failure keep their new values. A document with neither list still
     * returns true and leaves both lists null. A non-numeric index makes Integer.parseInt throw
     * NumberFormatException, which is not caught here and leaves parse.
     */
    public boolean parse(final LoginSession aSession, final InputStream aStream) {
        boolean l_result = true;
        XmlPullParser l_parser;
        int l_eventType;
        
        String l_tag_index;             // project, type共用
        String l_tag_project_id;
        String l_tag_project_name;      // project_name
        String l_tag_type_id;
        String l_tag_type_name;         // type_name
        
        int l_index;
        
        try {
            l_parser = Xml.newPullParser();
            l_parser.setInput(aStream, "UTF-8");
            l_eventType = l_parser.getEventType();
            // Each branch leaves l_eventType on the last event it consumed, and the next call at
            // the bottom of the loop moves past it. Because the list checks are plain ifs, they
            // test that same event, which after a today or display_title read is TEXT or END_TAG
            // and so never matches.
            while (l_eventType != XmlPullParser.END_DOCUMENT) {
                // 開始タグ
                if (l_eventType == XmlPullParser.START_TAG && "today".equals(l_parser.getName())) {
                    // Takes the first event after the start tag; an empty element gives END_TAG
                    // here, so the field keeps its previous value.
                    l_eventType = l_parser.next();
                    if (l_eventType == XmlPullParser.TEXT) {
                        today = l_parser.getText();
                    }
                }
                else if (l_eventType == XmlPullParser.START_TAG && "display_title".equals(l_parser.getName())) {
                    l_eventType = l_parser.next();
                    if (l_eventType == XmlPullParser.TEXT) {
                        displayTitle = aSession.urlDecode(l_parser.getText());
                    }
                }
                if (l_eventType == XmlPullParser.START_TAG && "project_list".equals(l_parser.getName())) {
                    // A later project_list replaces the list, dropping entries from any earlier
                    // one in the same stream.
                    projects = new ArrayList<>();
                    // The inner loops consume events up to the matching end tag, so a today or
                    // display_title element inside a list is never read.
                    while (l_eventType != XmlPullParser.END_DOCUMENT) {
                        l_eventType = l_parser.next();
                        if (l_eventType == XmlPullParser.END_TAG && "project_list".equals(l_parser.getName())) break;
                        if (l_eventType == XmlPullParser.START_TAG && "project".equals(l_parser.getName())) {
                            // Reset for each project, so a missing child leaves its value empty
                            // instead of carrying over the previous project's value.
                            l_tag_index = "";
                            l_tag_project_id = "";
                            l_tag_project_name = "";
                            // Children are matched by name at any depth until the closing project
                            // tag; a repeated child overwrites the earlier value.
                            while (l_eventType != XmlPullParser.END_DOCUMENT) {
                                l_eventType = l_parser.next();
                                if (l_eventType == XmlPullParser.END_TAG && "project".equals(l_parser.getName())) break;
                                if (l_eventType == XmlPullParser.START_TAG && "index".equals(l_parser.getName())) {
                                    l_eventType = l_parser.next();
                                    if (l_eventType == XmlPullParser.TEXT) {
                                        l_tag_index = l_parser.getText();
                                    }
                                }
                                if (l_eventType == XmlPullParser.START_TAG && "project_id".equals(l_parser.getName())) {
                                    l_eventType = l_parser.next();
                                    if (l_eventType == XmlPullParser.TEXT) {
                                        l_tag_project_id = l_parser.getText();
                                    }
                                }
                                if (l_eventType == XmlPullParser.START_TAG && "project_name".equals(l_parser.getName())) {
                                    l_eventType = l_parser.next();
                                    if (l_eventType == XmlPullParser.TEXT) {
                                        l_tag_project_name = aSession.urlDecode(l_parser.getText());
                                    }
                                }
                            }
                            // A project needs an index and a name; an empty project_id is still
                            // accepted. A skipped project adds nothing and moves no other entry.
                            if (!l_tag_index.equals("") && !l_tag_project_name.equals("")) {
                                Member l_project = new Member();
                                l_project.setIndex(Integer.parseInt(l_tag_index));
                                l_project.setId(l_tag_project_id);
                                l_project.setName(l_tag_project_name);
                                ProjectEntry l_entry = new ProjectEntry();
                                l_entry.setProject(l_project);
                                l_index = l_project.getIndex();
                                // The index is used as the insertion position. Past the end it is
                                // appended: with 3 entries, index 7 goes to position 3, after the
                                // last entry. With 0 entries it goes to position 0. An index equal
                                // to the size appends. A negative index makes add throw
                                // IndexOutOfBoundsException.
                                if (l_index > projects.size()) {
                                    l_index = projects.size();
                                }
                                // add shifts later entries right, so the list follows index order
                                // only when indices arrive ascending. Indices 2, 1, 0 in that
                                // order go to positions 0, 1 and then 0, ending as 0, 2, 1 by
                                // index.
                                projects.add(l_index, l_entry);
                            }
                        }
                    }
                }
                if (l_eventType == XmlPullParser.START_TAG && "type_list".equals(l_parser.getName())) {
                    // As with projects, a later type_list discards the types read from an earlier
                    // one.
                    types = new ArrayList<>();
                    while (l_eventType != XmlPullParser.END_DOCUMENT) {
                        l_eventType = l_parser.next();
                        if (l_eventType == XmlPullParser.END_TAG && "type_list".equals(l_parser.getName())) break;
                        if (l_eventType == XmlPullParser.START_TAG && "type".equals(l_parser.getName())) {
                            // Reset for each type, for the same reason as the project values
                            // above.
                            l_tag_index = "";
                            l_tag_type_id = "";
                            l_tag_type_name = "";
                            while (l_eventType != XmlPullParser.END_DOCUMENT) {
                                l_eventType = l_parser.next();
                                if (l_eventType == XmlPullParser.END_TAG && "type".equals(l_parser.getName())) break;
                                if (l_eventType == XmlPullParser.START_TAG && "index".equals(l_parser.getName())) {
                                    l_eventType = l_parser.next();
                                    if (l_eventType == XmlPullParser.TEXT) {
                                        l_tag_index = l_parser.getText();
                                    }
                                }
                                if (l_eventType == XmlPullParser.START_TAG && "type_id".equals(l_parser.getName())) {
                                    l_eventType = l_parser.next();
                                    if (l_eventType == XmlPullParser.TEXT) {
                                        l_tag_type_id = l_parser.getText();
                                    }
                                }
                                if (l_eventType == XmlPullParser.START_TAG && "type_name".equals(l_parser.getName())) {
                                    l_eventType = l_parser.next();
                                    if (l_eventType == XmlPullParser.TEXT) {
                                        l_tag_type_name = aSession.urlDecode(l_parser.getText());
                                    }
                                }
                            }
                            // Unlike a project, a type is skipped when its type_id is empty as
                            // well.
                            if (!l_tag_index.equals("") && !l_tag_type_id.equals("") && !l_tag_type_name.equals("")) {
                                ProjectType l_type = new ProjectType();
                                l_type.setIndex(Integer.parseInt(l_tag_index));
                                l_type.setTypeId(l_tag_type_id);
                                l_type.setTypeName(l_tag_type_name);
                                l_index = l_type.getIndex();
                                // The clamping is the same as for projects: with 2 types, index 9
                                // goes to position 2.
                                if (l_index > types.size()) {
                                    l_index = types.size();
                                }
                                types.add(l_index, l_type);
                            }
                        }
                    }
                }
                // Also steps past the closing list tag that the inner loops break on, since none
                // of the checks above match an END_TAG.
                l_eventType = l_parser.next();
            }
        }
        catch (IOException ex) {
            l_result = false;
        }
        catch (XmlPullParserException ex) {
            l_result = false;
        }
        
        return l_result;
    }

    //
    //  内部クラス定義
    //
    public class ProjectEntry {
       
        /**
         * Starts as a fresh Member, so getProject does not return null before setProject runs;
         * parse replaces it. Being a non-static inner class, each ProjectEntry belongs to a
         * ProjectCatalog, and outside code creates one with catalog.new ProjectEntry().
         */
        public Member project = new Member();
        
        public Member getProject() {
            return this.project;
        }
        
        public void setProject(final Member aProject) {
            this.project = aProject;
        }
    }

    //
    //  内部クラス定義
    //
    public class ProjectType {
       
        /**
         * -1 until setIndex runs; parse always sets it from the index element before inserting the
         * type, so parsed types never keep -1.
         */
        public int index = -1;
        
        public int getIndex() {
            return this.index;
        }
        
        public void setIndex(final int aIndex) {
            this.index = aIndex;
        }
        
        public String typeId = "";
        public String typeName = "";

        public void setTypeName(final String aTypeName) {
            this.typeName = aTypeName;
        }

        public void setTypeId(final String aTypeId) {
            this.typeId = aTypeId;
        }

        public String getTypeId() {
            return this.typeId;
        }

        public String getTypeName() {
            return this.typeName;
        }
    }
}
