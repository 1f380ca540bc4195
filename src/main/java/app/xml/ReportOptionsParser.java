/*
 * Fills a parser object from one XML stream that can hold a display title, three lists of
 * id-and-name entries (projects, subjects and important entries) and a report_edit block of edit
 * settings. parse runs one XmlPullParser loop; on each recognised start tag it enters nested loops
 * that consume events up to the matching end tag. The three list sections share one pattern:
 * collect index, id and name text, keep the entry only when all three are non-empty, and insert it
 * at its index clamped to the list size. Names and the title go through the session's urlDecode,
 * numbers through its parseIntOrDefault.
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

public class ReportOptionsParser {

    /**
     * Empty until a display_title element with text is read.
     */
    public String displayTitle;
    /**
     * Each list stays null unless its wrapping element appears in the stream, so callers of the
     * getters must handle null.
     */
    public List<ProjectItem> projects;
    public List<ReportOptionsParser.SubjectItem> subjects;
    public List<ImportantItem> importantList;
    /**
     * Null unless a report_edit element was seen; when it was, values not found keep ReportEdit's
     * defaults.
     */
    public ReportEdit reportEdit;

    public ReportOptionsParser() {
        displayTitle = "";
        projects = null;
        subjects = null;
        importantList = null;
        reportEdit = null;
    }

    public String getDisplayTitle() {
        return displayTitle;
    }

    public List<ImportantItem> getImportantItems() {
        return importantList;
    }

    public List<ProjectItem> getProjects() {
        return projects;
    }

    /**
     * Returns the same instance parse filled, so changes made by the caller are seen by later
     * getReportEdit calls.
     */
    public ReportEdit getReportEdit() {
        return reportEdit;
    }

    public List<SubjectItem> getSubjects() {
        return subjects;
    }

    /**
     * Returns false only when reading or XML parsing throws; anything filled before the failure
     * stays set. Calling parse again on the same object overwrites only the sections present in
     * the new stream.
     */
    public boolean parse(LoginSession session, InputStream is) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(is, "UTF-8");

            // One set of scratch variables serves all three list sections; each section clears
            // them at the start of every entry so values from the previous entry cannot carry
            // over.
            String xml_index = "";
            String xml_id = "";
            String xml_name = "";

            for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {

                // The today text is read and then discarded; no field keeps it.
                if (e == XmlPullParser.START_TAG
                         && "today".equals(parser.getName())) {
                    // e takes the TEXT event, so none of the section checks below match in this
                    // pass, and the loop's next() then moves on to the end tag.
                    if ((e = parser.next()) == XmlPullParser.TEXT)
                        parser.getText();

                } else if (e == XmlPullParser.START_TAG
                            && "display_title".equals(parser.getName())) {
                    if ((e = parser.next()) == XmlPullParser.TEXT)
                        displayTitle = session.urlDecode(parser.getText());
                }

                // The section checks are separate ifs, not else-ifs. After one section's loop
                // ends, e holds that section's END_TAG, so the following checks fail and the outer
                // loop advances.
                if (e == XmlPullParser.START_TAG && "project_list".equals(parser.getName())) {
                    // A new list on each project_list start tag, so a repeated project_list
                    // replaces the earlier one.
                    projects = new ArrayList<>();

                    while (e != XmlPullParser.END_DOCUMENT) {
                        if ((e = parser.next()) == XmlPullParser.END_TAG
                                        && "project_list".equals(parser.getName())) {
                            // Leaving here puts e on project_list's END_TAG, which matches none of
                            // the section checks below.
                            break;
                        } else if (e == XmlPullParser.START_TAG
                                        && "project".equals(parser.getName())) {
                            xml_index = "";
                            xml_id = "";
                            xml_name = "";

                            // Reads the children of one project element. The checks are plain ifs:
                            // after a text read e is TEXT, so later checks in the same pass do not
                            // fire, and the next pass starts with a fresh event.
                            while (e != XmlPullParser.END_DOCUMENT) {
                                if ((e = parser.next()) == XmlPullParser.END_TAG
                                                && "project".equals(parser.getName()))
                                    break;

                                // An index element with no text leaves xml_index empty, which
                                // drops the whole project below.
                                if (e == XmlPullParser.START_TAG
                                                && "index".equals(parser.getName())) {
                                    if ((e = parser.next()) == XmlPullParser.TEXT)
                                        xml_index = parser.getText();
                                }
                                if (e == XmlPullParser.START_TAG
                                                && "project_id".equals(parser.getName())) {
                                    if ((e = parser.next()) == XmlPullParser.TEXT)
                                        xml_id = parser.getText();
                                }
                                if (e == XmlPullParser.START_TAG
                                                && "project_name".equals(parser.getName())) {
                                    if ((e = parser.next()) == XmlPullParser.TEXT)
                                        xml_name = session.urlDecode(parser.getText());
                                }
                            }

                            // All three texts must be non-empty; a project missing any of them is
                            // skipped without error.
                            if (! xml_index.equals("")
                                    && ! xml_id.equals("")
                                    && ! xml_name.equals("")) {
                                ProjectItem projectItem = new ProjectItem();
                                // -1 is passed as the fallback for parseIntOrDefault; a negative
                                // value lands at the front through the clamp below.
                                projectItem.setSortIndex(session.parseIntOrDefault(xml_index, -1));
                                projectItem.setId(xml_id);
                                projectItem.setName(xml_name);

                                // Clamp: a negative value goes to the front, and a value past the
                                // end is appended. Example: with 2 items, sortIndex
                                // 5 appends at 2 and sortIndex 2 appends at 2. A list position can
                                // therefore differ from its sortIndex.
                                int pos = projectItem.getSortIndex();
                                int size = projects.size();
                                if (pos < 0)
                                    pos = 0;
                                if (pos > size)
                                    pos = size;

                                // List.add shifts later items right, so an item inserted at the
                                // front pushes earlier arrivals back one place.
                                projects.add(pos, projectItem);
                            }
                        }
                    }
                }

                // Same pattern as project_list, with subject_id and subject_name as the id and
                // name children.
                if (e == XmlPullParser.START_TAG && "subject_list".equals(parser.getName())) {
                    // Replaced, not appended to, if subject_list appears more than once.
                    subjects = new ArrayList<>();

                    while (e != XmlPullParser.END_DOCUMENT) {
                        if ((e = parser.next()) == XmlPullParser.END_TAG
                                        && "subject_list".equals(parser.getName())) {
                            break;

                        } else if (e == XmlPullParser.START_TAG
                                        && "subject".equals(parser.getName())) {
                            xml_index = "";
                            xml_id = "";
                            xml_name = "";

                            // A subject element is read here only inside subject_list; the subject
                            // child of report_edit is handled by the report_edit loop, which reads
                            // type and value instead.
                            while (e != XmlPullParser.END_DOCUMENT) {
                                if ((e = parser.next()) == XmlPullParser.END_TAG
                                                && "subject".equals(parser.getName()))
                                    break;

                                if (e == XmlPullParser.START_TAG
                                                && "index".equals(parser.getName())) {
                                    if ((e = parser.next()) == XmlPullParser.TEXT)
                                        xml_index = parser.getText();
                                }
                                if (e == XmlPullParser.START_TAG
                                                && "subject_id".equals(parser.getName())) {
                                    if ((e = parser.next()) == XmlPullParser.TEXT)
                                        xml_id = parser.getText();
                                }
                                if (e == XmlPullParser.START_TAG
                                                && "subject_name".equals(parser.getName())) {
                                    if ((e = parser.next()) == XmlPullParser.TEXT)
                                        xml_name = session.urlDecode(parser.getText());
                                }
                            }

                            // Kept only when index, id and name text were all found.
                            if (! xml_index.equals("")
                                    && ! xml_id.equals("")
                                    && ! xml_name.equals("")) {
                                SubjectItem subjectItem = new SubjectItem();
                                subjectItem.setSortIndex(session.parseIntOrDefault(xml_index, -1));
                                subjectItem.setId(xml_id);
                                subjectItem.setName(xml_name);

                                // Worked case: subjects arriving with indices 3, 1, 2 are inserted
                                // at positions 0 (3 clamped to size 0), 1 and 2, giving the order
                                // 3, 1, 2; the clamp keeps add from throwing but does not sort.
                                int pos = subjectItem.getSortIndex();
                                int size = subjects.size();
                                if (pos < 0) {
                                    pos = 0;
                                }
                                if (pos > size) {
                                    pos = size;
                                }

                                subjects.add(pos, subjectItem);
                            }
                        }
                    }
                }

                // Same pattern again for important entries, using important_id and important_name.
                if (e == XmlPullParser.START_TAG && "important_list".equals(parser.getName())) {
                    // Replaced on each important_list start tag.
                    importantList = new ArrayList<>();

                    // iterate over sub-elements until the </important_list> element is found
                    while (e != XmlPullParser.END_DOCUMENT) {
                        if ((e = parser.next()) == XmlPullParser.END_TAG
                                        && "important_list".equals(parser.getName())) {
                            break;

                        } else if (e == XmlPullParser.START_TAG
                                        && "important".equals(parser.getName())) {
                            xml_index = "";
                            xml_id = "";
                            xml_name = "";

                            // iterate over sub-elements until the </important> element is found
                            while (e != XmlPullParser.END_DOCUMENT) {
                                // This important element is only reached inside important_list; an
                                // important child of report_edit is consumed by the report_edit
                                // loop, which reads type and value instead.
                                if ((e = parser.next()) == XmlPullParser.END_TAG
                                                && "important".equals(parser.getName()))
                                    break;

                                if (e == XmlPullParser.START_TAG
                                                && "index".equals(parser.getName())) {
                                    if ((e = parser.next()) == XmlPullParser.TEXT)
                                        xml_index = parser.getText();
                                }
                                if (e == XmlPullParser.START_TAG
                                                && "important_id".equals(parser.getName())) {
                                    if ((e = parser.next()) == XmlPullParser.TEXT)
                                        xml_id = parser.getText();
                                }
                                if (e == XmlPullParser.START_TAG
                                                && "important_name".equals(parser.getName())) {
                                    if ((e = parser.next()) == XmlPullParser.TEXT)
                                        xml_name = session.urlDecode(parser.getText());
                                }
                            }

                            // Entries lacking index, id or name text are dropped.
                            if (! xml_index.equals("")
                                    && ! xml_id.equals("")
                                    && ! xml_name.equals("")) {
                                ImportantItem importantItem = new ImportantItem();
                                importantItem.setSortIndex(session.parseIntOrDefault(xml_index, -1));
                                importantItem.setId(xml_id);
                                importantItem.setName(xml_name);

                                // Clamped into 0..size before insertion, so add never gets an
                                // out-of-range position; for example, sortIndex -1 with 4 items
                                // goes to 0 and sortIndex 9 goes to 4.
                                int pos = importantItem.getSortIndex();
                                int size = importantList.size();
                                if (pos < 0) {
                                    pos = 0;
                                }
                                if (pos > size) {
                                    pos = size;
                                }

                                importantList.add(pos, importantItem);
                            }
                        }
                    }
                }

                // A new ReportEdit is made on each report_edit start tag, so a second block
                // replaces the first and values it lacks fall back to defaults.
                if (e == XmlPullParser.START_TAG && "report_edit".equals(parser.getName())) {
                    reportEdit = new ReportEdit();

                    // iterate over sub-elements until the </report_edit> element is found
                    while (e != XmlPullParser.END_DOCUMENT) {
                        // Children of report_edit are checked with separate ifs on the event just
                        // read, and a nested loop's closing END_TAG matches none of the later
                        // checks.
                        if ((e = parser.next()) == XmlPullParser.END_TAG
                                        && "report_edit".equals(parser.getName())) {
                            break;
                        }

                        // project_id is direct text here, unlike subject, subtitle, body and
                        // important, which carry type plus value or limit children.
                        if (e == XmlPullParser.START_TAG && "project_id".equals(parser.getName())) {
                            if ((e = parser.next()) == XmlPullParser.TEXT)
                                reportEdit.setProjectId(parser.getText());
                        }

                        // Reads type and value children up to the closing subject tag; only the
                        // value is stored.
                        if (e == XmlPullParser.START_TAG && "subject".equals(parser.getName())) {
                            // iterate over sub-elements until the </subject> element is found
                            while (e != XmlPullParser.END_DOCUMENT) {
                                if ((e = parser.next()) == XmlPullParser.END_TAG
                                                && "subject".equals(parser.getName())) {
                                    break;
                                }

                                if (e == XmlPullParser.START_TAG
                                                && "type".equals(parser.getName())) {
                                    if ((e = parser.next()) == XmlPullParser.TEXT)
                                        reportEdit.setSubjectType(parser.getText());
                                }
                                if (e == XmlPullParser.START_TAG
                                                && "value".equals(parser.getName())) {
                                    if ((e = parser.next()) == XmlPullParser.TEXT)
                                        reportEdit.setSubjectValue(parser.getText());
                                }
                            }
                        }

                        // Each child check starts with a plain if, so after the break test a
                        // matching type or limit tag is handled in the same pass.
                        if (e == XmlPullParser.START_TAG && "subtitle".equals(parser.getName())) {
                            // iterate over sub-elements until the </subtitle> element is found
                            while (e != XmlPullParser.END_DOCUMENT) {
                                if ((e = parser.next()) == XmlPullParser.END_TAG
                                                && "subtitle".equals(parser.getName())) {
                                    break;

                                }  if (e == XmlPullParser.START_TAG
                                                && "type".equals(parser.getName())) {
                                    if ((e = parser.next()) == XmlPullParser.TEXT)
                                        reportEdit.setSubtitleType(parser.getText());

                                }  if (e == XmlPullParser.START_TAG
                                                && "limit".equals(parser.getName())) {
                                    // -1 is passed as the fallback, matching subtitleLimit's
                                    // initial value.
                                    if ((e = parser.next()) == XmlPullParser.TEXT)
                                        reportEdit.setSubtitleLimit(session.parseIntOrDefault(parser.getText(), -1));
                                }
                            }
                        }

                        // Same type and limit layout as subtitle, written to the body fields.
                        if (e == XmlPullParser.START_TAG && "body".equals(parser.getName())) {
                            // iterate over sub-elements until the </body> element is found
                            while (e != XmlPullParser.END_DOCUMENT) {
                                if ((e = parser.next()) == XmlPullParser.END_TAG
                                                && "body".equals(parser.getName())) {
                                    break;

                                }  if (e == XmlPullParser.START_TAG
                                                && "type".equals(parser.getName())) {
                                    if ((e = parser.next()) == XmlPullParser.TEXT)
                                        reportEdit.setBodyType(parser.getText());

                                }  if (e == XmlPullParser.START_TAG
                                                && "limit".equals(parser.getName())) {
                                    // -1 is passed as the fallback, matching bodyLimit's initial
                                    // value.
                                    if ((e = parser.next()) == XmlPullParser.TEXT)
                                        reportEdit.setBodyLimit(session.parseIntOrDefault(parser.getText(), -1));
                                }
                            }
                        }

                        // Type and value children as for subject; the value is stored in
                        // importantValue.
                        if (e == XmlPullParser.START_TAG && "important".equals(parser.getName())) {
                            // iterate over sub-elements until the </important> element is found
                            while (e != XmlPullParser.END_DOCUMENT) {
                                if ((e = parser.next()) == XmlPullParser.END_TAG
                                                && "important".equals(parser.getName())) {
                                    break;

                                }  if (e == XmlPullParser.START_TAG
                                                && "type".equals(parser.getName())) {
                                    if ((e = parser.next()) == XmlPullParser.TEXT)
                                        reportEdit.setImportantType(parser.getText());

                                }  if (e == XmlPullParser.START_TAG
                                                && "value".equals(parser.getName())) {
                                    if ((e = parser.next()) == XmlPullParser.TEXT)
                                        reportEdit.setImportantValue(parser.getText());
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            // Only these two exceptions are caught; an exception thrown by a session call
            // propagates out of parse.
            return false;
        } catch (XmlPullParserException e) {
            return false;
        }

        // True only means the stream was read to END_DOCUMENT without those exceptions; any of the
        // lists and reportEdit may still be null.
        return true;
    }

    // Options parsed from the <report_edit> element; the type values are not kept.
    public class ReportEdit {
        /**
         * Set from report_edit's project_id text; stays empty if that child is absent or has no
         * text.
         */
        public String projectId;
        public String subjectValue;
        /**
         * -1 until a limit is parsed; bodyLimit follows the same rule.
         */
        public int subtitleLimit;
        public int bodyLimit;
        public String importantValue;

        /**
         * The defaults stand for absent children, since parse only calls setters for elements that
         * have text.
         */
        public ReportEdit() {
            projectId = "";
            subjectValue = "";
            subtitleLimit = -1;
            bodyLimit = -1;
            importantValue = "";
        }

        public int getBodyLimit() {
            return bodyLimit;
        }

        public String getImportantValue() {
            return importantValue;
        }

        public String getProjectId() {
            return projectId;
        }

        public int getSubtitleLimit() {
            return subtitleLimit;
        }

        public String getSubjectValue() {
            return subjectValue;
        }

        public void setBodyLimit(int newBodyLimit) {
            bodyLimit = newBodyLimit;
        }

        public void setBodyType(String newBodyType) {
        }

        public void setImportantType(String newImportantType) {
        }

        public void setImportantValue(String newImportantValue) {
            importantValue = newImportantValue;
        }

        public void setProjectId(String newProjectId) {
            projectId = newProjectId;
        }

        public void setSubtitleLimit(int newSubtitleLimit) {
            subtitleLimit = newSubtitleLimit;
        }

        public void setSubtitleType(String newSubtitleType) {
        }

        public void setSubjectType(String newSubjectType) {
        }

        public void setSubjectValue(String newSubjectValue) {
            subjectValue = newSubjectValue;
        }
    }

    // A project ID and name with the index parsed from the XML packet.
    public class ProjectItem {
        public int sortIndex;
        public String id;
        public String name;

        /**
         * parse always overwrites id with non-empty text and sets sortIndex and name before adding
         * an item, so these defaults remain only on items built elsewhere.
         */
        public ProjectItem() {
            sortIndex = -1;
            id = "";
            name = "";
        }

        public int getSortIndex() {
            return sortIndex;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public void setSortIndex(int newIndex) {
            sortIndex = newIndex;
        }

        public void setId(String newId) {
            id = newId;
        }

        public void setName(String newName) {
            name = newName;
        }
    }

    // A subject ID and name with the index parsed from the XML packet.
    public class SubjectItem {
        /**
         * sortIndex keeps the parsed value even when it is negative or past the list end; only the
         * insertion position is clamped.
         */
        public int sortIndex;
        public String id;
        public String name;

        public SubjectItem() {
            sortIndex = -1;
            id = "";
            name = "";
        }

        public int getSortIndex() {
            return sortIndex;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public void setSortIndex(int newIndex) {
            sortIndex = newIndex;
        }

        public void setId(String newId) {
            id = newId;
        }

        public void setName(String newName) {
            name = newName;
        }
    }

    // An important ID and name with the index parsed from the XML packet.
    public class ImportantItem {
        /**
         * Holds one entry of important_list; report_edit's important settings go to ReportEdit
         * instead.
         */
        public int sortIndex;
        public String id;
        public String name;

        public ImportantItem() {
            sortIndex = -1;
            id = "";
            name = "";
        }

        public int getSortIndex() {
            return sortIndex;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public void setSortIndex(int index) {
            sortIndex = index;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
