/*
 * Parses a solution-list XML response from a stream into a display title, a next-page flag and two
 * lists, one of Project records and one of Solution records. parse walks the events once and reads
 * the plain tags in place. project_list and solution_list each run a nested loop that gathers one
 * record's child values into local strings, drops the record if its index, id or name is empty,
 * and inserts the rest at the slot its index names. Both lists stay null until their list element
 * has been seen, and each list element replaces the list it fills. getSolutionCount and
 * getSolution read only the solutions list.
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

public class SolutionListParser {

    /**
     * Stays empty unless a display_title element with text is read.
     */
    public String displayTitle = "";
    public boolean nextPage = false;
    /**
     * Null until a project_list start tag is read; each project_list element replaces it with a
     * new list.
     */
    public List<Project> projects = null;
    /**
     * Null until a solution_list start tag is read; each solution_list element replaces it with a
     * new list.
     */
    public List<Solution> solutions = null;


    public void clearSolutions() {
        // Empties the solutions list in place and leaves projects untouched; a null list stays
        // null.
        if( solutions != null ) solutions.clear();
    }

    public String getDisplayTitle() {
        return displayTitle;
    }

    public boolean isNextPage() {
        return nextPage;
    }

    public Solution getSolution( int position ) {
        // Precondition: solutions is non-null and position lies from 0 to the count minus one;
        // otherwise the call throws.
        return solutions.get( position );
    }

    public int getSolutionCount() {
        // Returns 0 while no solution_list has been parsed.
        return solutions == null ? 0 : solutions.size();
    }

    /**
     * Returns true only after END_DOCUMENT. An I/O or XML error is swallowed and false is
     * returned, leaving whatever was stored before it, including a partly filled list.
     */
    public boolean parse( LoginSession session, InputStream in ) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput( in, "UTF-8" );
            int eventType = parser.getEventType();
            while( eventType != XmlPullParser.END_DOCUMENT ) {
                // Each branch reads its element's text by advancing one event. An empty element
                // gives END_TAG instead, nothing is stored, and the next() at the bottom of the
                // loop steps past that event.
                if( eventType == XmlPullParser.START_TAG && "today".equals( parser.getName() ) ) {
                    if( parser.next() == XmlPullParser.TEXT ) {
                        String today = parser.getText();
                        setToday( today );
                    }
                } else if( eventType == XmlPullParser.START_TAG && "display_title".equals( parser.getName() ) ) {
                    if( parser.next() == XmlPullParser.TEXT ) {
                        String displayTitle = parser.getText();
                        setDisplayTitle( session.urlDecode( displayTitle ) );
                    }
                } else if( eventType == XmlPullParser.START_TAG && "page".equals( parser.getName() ) ) {
                    if( parser.next() == XmlPullParser.TEXT ) {
                        String page = parser.getText();
                        setPage( session.parseIntOrDefault( page, -1 ) );
                    }
                } else if( eventType == XmlPullParser.START_TAG && "next_page".equals( parser.getName() ) ) {
                    if( parser.next() == XmlPullParser.TEXT ) {
                        // Boolean.parseBoolean is true only for the text "true" in any letter
                        // case.
                        setNextPage( Boolean.parseBoolean( parser.getText() ) );
                    }
                } else if( eventType == XmlPullParser.START_TAG && "project_list".equals( parser.getName() ) ) {
                    // A second project_list in the same document discards the projects read from
                    // the first.
                    projects = new ArrayList<Project>();
                    // Stops on the project_list end tag; the END_DOCUMENT test ends the loop if
                    // the document stops first.
                    while( eventType != XmlPullParser.END_DOCUMENT ) {
                        eventType = parser.next();
                        if( eventType == XmlPullParser.END_TAG && "project_list".equals( parser.getName() ) ) {
                            break;
                        } else if( eventType == XmlPullParser.START_TAG && "project".equals( parser.getName() ) ) {
                            // These locals are reset for each project, so no value carries over
                            // from the previous record.
                            String sIndex = "";
                            String projectId = "";
                            String projectName = "";
                            // Gathers child values until the project end tag; child tags not
                            // listed here are ignored.
                            while( eventType != XmlPullParser.END_DOCUMENT ) {
                                eventType = parser.next();
                                if( eventType == XmlPullParser.END_TAG && "project".equals( parser.getName() ) ) {
                                    break;
                                } else if( eventType == XmlPullParser.START_TAG  && "index".equals( parser.getName() ) ) {
                                    // eventType is reassigned so that the loop condition also sees
                                    // an END_DOCUMENT reached here.
                                    eventType = parser.next();
                                    if( eventType == XmlPullParser.TEXT ) {
                                        sIndex = parser.getText();
                                    }
                                } else if( eventType == XmlPullParser.START_TAG && "project_id".equals( parser.getName() ) ) {
                                    eventType = parser.next();
                                    if( eventType == XmlPullParser.TEXT ) {
                                        projectId = parser.getText();
                                    }
                                } else if( eventType == XmlPullParser.START_TAG && "project_name".equals( parser.getName() ) ) {
                                    eventType = parser.next();
                                    if( eventType == XmlPullParser.TEXT ) {
                                        projectName = parser.getText();
                                        projectName = session.urlDecode( projectName );
                                    }
                                }
                            }
                            // continue returns to the project_list loop, so a project with an
                            // empty index, id or decoded name is skipped.
                            if( sIndex.equals( "" ) ) continue;
                            if( projectId.equals( "" ) ) continue;
                            if( projectName.equals( "" ) ) continue;
                            Project projectItem = new Project();
                            // -1 is the fallback handed to parseIntOrDefault, and a negative
                            // result appends the project.
                            int index = session.parseIntOrDefault( sIndex, -1 );
                            projectItem.setIndex( index );
                            projectItem.setProjectId( projectId );
                            projectItem.setProjectName( projectName );
                            // A negative index appends, an index up to the size inserts at that
                            // slot, and an index past the size is appended. With 2
                            // projects held, index 2 appends at 2, index 4 lands at 2 and index 0
                            // inserts at the front.
                            int position = projectItem.getIndex();
                            if( position < 0 ) {
                                position = projects.size();
                            } else if( position > projects.size() ) {
                                position = projects.size();
                            }
                            projects.add( position, projectItem );
                        }
                    }
                } else if( eventType == XmlPullParser.START_TAG && "solution_list".equals( parser.getName() ) ) {
                    // Replaces any earlier solutions list, so results from a previous parse call
                    // on this instance are dropped once a solution_list is reached.
                    solutions = new ArrayList<Solution>();
                    // Stops on the solution_list end tag, or at END_DOCUMENT if the document ends
                    // first.
                    while( eventType != XmlPullParser.END_DOCUMENT ) {
                        eventType = parser.next();
                        if( eventType == XmlPullParser.END_TAG && "solution_list".equals( parser.getName() ) ) {
                            break;
                        } else if( eventType == XmlPullParser.START_TAG && "solution".equals( parser.getName() ) ) {
                            // These locals are reset for each solution, so an absent child leaves
                            // its field empty instead of reusing the previous record's value.
                            String sIndex = "";
                            String solutionId = "";
                            String solutionName = "";
                            String solutionDetail = "";
                            String statusName = "";
                            String createUserName = "";
                            String updatedAt = "";
                            // Collects child values until the solution end tag; unrecognised
                            // children are ignored.
                            while( eventType != XmlPullParser.END_DOCUMENT ) {
                                eventType = parser.next();
                                if( eventType == XmlPullParser.END_TAG && "solution".equals( parser.getName() ) ) {
                                    break;
                                } else if( eventType == XmlPullParser.START_TAG  && "index".equals( parser.getName() ) ) {
                                    eventType = parser.next();
                                    if( eventType == XmlPullParser.TEXT ) {
                                        sIndex = parser.getText();
                                    }
                                } else if( eventType == XmlPullParser.START_TAG && "solution_id".equals( parser.getName() ) ) {
                                    eventType = parser.next();
                                    if( eventType == XmlPullParser.TEXT ) {
                                        solutionId = parser.getText();
                                    }
                                } else if( eventType == XmlPullParser.START_TAG && "solution_name".equals( parser.getName() ) ) {
                                    eventType = parser.next();
                                    if( eventType == XmlPullParser.TEXT ) {
                                        solutionName = parser.getText();
                                        solutionName = session.urlDecode( solutionName );
                                    }
                                } else if( eventType == XmlPullParser.START_TAG && "solution_detail".equals( parser.getName() ) ) {
                                    eventType = parser.next();
                                    if( eventType == XmlPullParser.TEXT ) {
                                        solutionDetail = parser.getText();
                                        solutionDetail = session.urlDecode( solutionDetail );
                                    }
                                } else if( eventType == XmlPullParser.START_TAG && "status_name".equals( parser.getName() ) ) {
                                    eventType = parser.next();
                                    if( eventType == XmlPullParser.TEXT ) {
                                        statusName = parser.getText();
                                        statusName = session.urlDecode( statusName );
                                    }
                                } else if( eventType == XmlPullParser.START_TAG && "create_user_name".equals( parser.getName() ) ) {
                                    eventType = parser.next();
                                    if( eventType == XmlPullParser.TEXT ) {
                                        createUserName = parser.getText();
                                        createUserName = session.urlDecode( createUserName );
                                    }
                                } else if( eventType == XmlPullParser.START_TAG && "updated_at".equals( parser.getName() ) ) {
                                    eventType = parser.next();
                                    if( eventType == XmlPullParser.TEXT ) {
                                        updatedAt = parser.getText();
                                        // Unlike the bulletin parser's updated_at, this timestamp
                                        // is URL-decoded.
                                        updatedAt = session.urlDecode( updatedAt );
                                    }
                                }
                            }
                            // continue returns to the solution_list loop and drops a solution
                            // whose index, id or decoded name is empty; the detail, status,
                            // creator and time may be empty.
                            if( sIndex.equals( "" ) ) continue;
                            if( solutionId.equals( "" ) ) continue;
                            if( solutionName.equals( "" ) ) continue;
                            Solution solutionItem = new Solution();
                            // -1 is the fallback handed to parseIntOrDefault.
                            int index = session.parseIntOrDefault( sIndex, -1 );
                            solutionItem.setIndex( index );
                            solutionItem.setSolutionId( solutionId );
                            solutionItem.setSolutionName( solutionName );
                            solutionItem.setSolutionDetail( solutionDetail );
                            solutionItem.setStatusName( statusName );
                            solutionItem.setCreateUserName( createUserName );
                            solutionItem.setUpdatedAt( updatedAt );
                            // Same placement rule as for projects. With 5 solutions held, index 9
                            // lands at 5, just after the current last.
                            int position = solutionItem.getIndex();
                            if( position < 0 ) {
                                position = solutions.size();
                            } else if( position > solutions.size() ) {
                                position = solutions.size();
                            }
                            solutions.add( position, solutionItem );
                        }
                    }
                }
                // After a list element this steps past its end tag; otherwise it steps past the
                // event just handled.
                eventType = parser.next();
            }
            // Reached only once the outer loop sees END_DOCUMENT.
            return true;
        } catch( IOException e ) {
        } catch( XmlPullParserException e ) {
        }
        return false;
    }

    public final void setDisplayTitle( String displayTitle ) {
        this.displayTitle = displayTitle;
    }

    public final void setToday( String today ) {
    }

    public final void setPage( int page ) {
    }

    public final void setNextPage( boolean nextPage ) {
        this.nextPage = nextPage;
    }

    /**
     * Inner class whose index decides where parse places each project in the projects list.
     */
    public class Project {
        public int index = -1;
        public int getIndex() {
            return index;
        }
        public void setIndex(int index) {
            this.index = index;
        }
        public void setProjectId(String projectId) {
        }
        public void setProjectName(String projectName) {
        }
    }
    /**
     * Inner (non-static) class, so each instance needs an enclosing SolutionListParser. The fields
     * start at -1 and empty strings, and parse sets each one once per record.
     */
    public class Solution {
        public int index = -1;
        public String solutionId = "";
        public String solutionName = "";
        public String solutionDetail = "";
        public String statusName = "";
        public String createUserName = "";
        public String updatedAt = "";

        public String getCreateUserName() {
            return createUserName;
        }
        public int getIndex() {
            return index;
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
        public String getUpdatedAt() {
            return updatedAt;
        }
        public void setCreateUserName(String createUserName) {
            this.createUserName = createUserName;
        }
        public void setIndex(int index) {
            this.index = index;
        }
        public void setSolutionDetail(String solutionDetail) {
            this.solutionDetail = solutionDetail;
        }
        public void setSolutionId(String solutionId) {
            this.solutionId = solutionId;
        }
        public void setSolutionName(String solutionName) {
            this.solutionName = solutionName;
        }
        public void setStatusName(String statusName) {
            this.statusName = statusName;
        }
        public void setUpdatedAt(String updatedAt) {
            this.updatedAt = updatedAt;
        }
    }


}
