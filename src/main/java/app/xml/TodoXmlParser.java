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
 * Results live in public fields that start as empty strings, empty lists or blank Members, so a
 * response that lacks a tag leaves a default rather than null.
 */
public class TodoXmlParser {

    public String todoCategoryId = "";
    public List<TodoHistory> todoHistories = new ArrayList<>();
    public String userId = "";
    public String userName = "";
    public String displayTitle = "";
    /**
     * projects, categories and ranks hold the choices listed in project_list, category_list and
     * rank_list; each Member carries an index, an id and a name.
     */
    public List<Member> projects = new ArrayList<>();
    public List<Member> categories = new ArrayList<>();
    public List<Member> ranks = new ArrayList<>();
    /**
     * This Member and the other Member fields below are replaced whole by parseTodoField results;
     * the initial blank Member is what remains when the response has no such element.
     */
    public Member todoName = new Member();
    public String projectId = "";
    /**
     * Kept as the raw text of can_change_todo_user; no conversion to a boolean happens here.
     */
    public String canChangeTodoUser = "";
    public Member timelimitDate = new Member();
    public Member timelimitFlag = new Member();
    public Member rank = new Member();
    public Member body = new Member();
    public Member alarmFlag = new Member();

    /**
     * Returns true once END_DOCUMENT is reached without a parser or I/O error, otherwise false;
     * loginSession supplies only urlDecode and parseIntOrDefault. Every branch tests for START_TAG
     * plus a tag name, so whitespace text and unknown tags fall through to the shared next() at
     * the bottom of the loop.
     */
    public boolean parse(LoginSession loginSession, InputStream in) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && "today".equals(parser.getName())) {
                    // Only the event right after the start tag is read; an empty element such as
                    // <today/> yields END_TAG here, so nothing is set.
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        String today = parser.getText();
                        setToday(today);
                    }
                } else if (eventType == XmlPullParser.START_TAG && ("display_title".equals(parser.getName()))) {
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        // The title is URL-decoded before storage, unlike the id tags.
                        setDisplayTitle(loginSession.urlDecode(parser.getText()));
                    }
                } else if (eventType == XmlPullParser.START_TAG && ("project_list".equals(parser.getName()))) {
                    // position points at the project appended last. It starts at 0, so an index or
                    // id seen before the first project tag targets slot 0, and the setter drops it
                    // because the list is still empty (size 0 > 0 is false).
                    int position = 0;
                    // This inner loop owns every event up to </project_list>, so index, project_id
                    // and project_name are recognised only here and cannot clash with same-named
                    // tags in the other lists.
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.END_TAG && ("project_list".equals(parser.getName()))) {
                            // Breaking leaves the parser on the closing tag; the next() at the
                            // bottom of the outer loop then moves past it.
                            break;
                        }
                        if (eventType == XmlPullParser.START_TAG && ("project".equals(parser.getName()))) {
                            addProject();
                            // Example: the second <project> makes the size 2, so position becomes
                            // 1 and the following index, project_id and project_name fill that
                            // entry.
                            position = getProjectCount() - 1;
                        } else if (eventType == XmlPullParser.START_TAG && ("index".equals(parser.getName()))) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                // -1 is passed as the default for index text that is not a number.
                                setProjectIndex(position, loginSession.parseIntOrDefault(parser.getText(), -1));
                            }
                        } else if (eventType == XmlPullParser.START_TAG && ("project_id".equals(parser.getName()))) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                setProjectItemId(position, parser.getText());
                            }
                        } else if (eventType == XmlPullParser.START_TAG && ("project_name".equals(parser.getName()))) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                setProjectItemName(position, loginSession.urlDecode(parser.getText()));
                            }
                        }
                    }
                } else if (eventType == XmlPullParser.START_TAG && ("category_list".equals(parser.getName()))) {
                    int position = 0;
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.END_TAG && ("category_list".equals(parser.getName()))) {
                            break;
                        }
                        if (eventType == XmlPullParser.START_TAG && ("category".equals(parser.getName()))) {
                            addCategory();
                            position = getCategoryCount() - 1;
                        } else if (eventType == XmlPullParser.START_TAG && ("index".equals(parser.getName()))) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                setCategoryIndex(position, loginSession.parseIntOrDefault(parser.getText(), -1));
                            }
                        } else if (eventType == XmlPullParser.START_TAG && ("todo_category_id".equals(parser.getName()))) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                setCategoryId(position, parser.getText());
                            }
                        } else if (eventType == XmlPullParser.START_TAG && ("name".equals(parser.getName()))) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                setCategoryName(position, loginSession.urlDecode(parser.getText()));
                            }
                        }
                    }
                } else if (eventType == XmlPullParser.START_TAG && ("rank_list".equals(parser.getName()))) {
                    int position = 0;
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.END_TAG && ("rank_list".equals(parser.getName()))) {
                            break;
                        }
                        if (eventType == XmlPullParser.START_TAG && ("rank".equals(parser.getName()))) {
                            addRank();
                            position = getRankCount() - 1;
                        } else if (eventType == XmlPullParser.START_TAG && ("index".equals(parser.getName()))) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                setRankIndex(position, loginSession.parseIntOrDefault(parser.getText(), -1));
                            }
                        } else if (eventType == XmlPullParser.START_TAG && ("rank_id".equals(parser.getName()))) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                setRankId(position, parser.getText());
                            }
                        } else if (eventType == XmlPullParser.START_TAG && ("rank_name".equals(parser.getName()))) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                setRankName(position, loginSession.urlDecode(parser.getText()));
                            }
                        }
                    }
                } else if (eventType == XmlPullParser.START_TAG && ("todo_edit".equals(parser.getName()))) {
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.END_TAG && ("todo_edit".equals(parser.getName()))) {
                            break;
                        }
                        if (eventType == XmlPullParser.START_TAG && ("todo_id".equals(parser.getName()))) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                setTodoId(parser.getText());
                            }
                        } else if (eventType == XmlPullParser.START_TAG && ("todo_category_id".equals(parser.getName()))) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                setTodoCategoryId(parser.getText());
                            }
                        } else if (eventType == XmlPullParser.START_TAG && ("name".equals(parser.getName()))) {
                            // parseTodoField consumes events through </name> itself. Its local
                            // eventType is not written back, so this loop still holds START_TAG
                            // and simply calls next() from where the parser now stands.
                            setTodoName(parseTodoField(parser, eventType, parser.getName(), loginSession));
                        } else if (eventType == XmlPullParser.START_TAG && ("project_id".equals(parser.getName()))) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                setProjectId(parser.getText());
                            }
                        } else if (eventType == XmlPullParser.START_TAG && ("user_id".equals(parser.getName()))) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                setUserId(parser.getText());
                            }
                        } else if (eventType == XmlPullParser.START_TAG && ("user_name".equals(parser.getName()))) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                setUserName(loginSession.urlDecode(parser.getText()));
                            }
                        } else if (eventType == XmlPullParser.START_TAG && ("can_change_todo_user".equals(parser.getName()))) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                setCanChangeTodoUser(parser.getText());
                            }
                        } else if (eventType == XmlPullParser.START_TAG && ("todo_history_list".equals(parser.getName()))) {
                            int position = 0;
                            while (eventType != XmlPullParser.END_DOCUMENT) {
                                eventType = parser.next();
                                if (eventType == XmlPullParser.END_TAG && ("todo_history_list".equals(parser.getName()))) {
                                    break;
                                }
                                if (eventType == XmlPullParser.START_TAG && ("todo_history".equals(parser.getName()))) {
                                    addTodoHistory();
                                    position = getTodoHistoryCount() - 1;
                                } else if (eventType == XmlPullParser.START_TAG && ("index".equals(parser.getName()))) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        setTodoHistoryIndex(position, loginSession.parseIntOrDefault(parser.getText(), -1));
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && ("user_id".equals(parser.getName()))) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        setTodoHistoryUserId(position, parser.getText());
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && ("user_name".equals(parser.getName()))) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        setTodoHistoryUserName(position, loginSession.urlDecode(parser.getText()));
                                    }
                                } else if (eventType == XmlPullParser.START_TAG && ("created_at".equals(parser.getName()))) {
                                    eventType = parser.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        // created_at is URL-decoded and stored as text; no date
                                        // parsing happens here.
                                        setTodoHistoryCreatedAt(position, loginSession.urlDecode(parser.getText()));
                                    }
                                }
                            }
                        } else if (eventType == XmlPullParser.START_TAG && ("timelimit_date".equals(parser.getName()))) {
                            setTimelimitDate(parseTodoField(parser, eventType, parser.getName(), loginSession));
                        } else if (eventType == XmlPullParser.START_TAG && ("timelimit_flag".equals(parser.getName()))) {
                            setTimelimitFlag(parseTodoField(parser, eventType, parser.getName(), loginSession));
                        } else if (eventType == XmlPullParser.START_TAG && ("rank".equals(parser.getName()))) {
                            setRank(parseTodoField(parser, eventType, parser.getName(), loginSession));
                        } else if (eventType == XmlPullParser.START_TAG && ("body".equals(parser.getName()))) {
                            setBody(parseTodoField(parser, eventType, parser.getName(), loginSession));
                        } else if (eventType == XmlPullParser.START_TAG && ("alarm_flag".equals(parser.getName()))) {
                            setAlarmFlag(parseTodoField(parser, eventType, parser.getName(), loginSession));
                        }
                    }
                }
                // Moves on from whatever event the branch stopped at, such as the text just read
                // or a list's closing tag.
                eventType = parser.next();
            }
        } catch (IOException | XmlPullParserException io) {
            // A broken response keeps whatever was parsed before the error
            return false;
        }
        // Reached only after END_DOCUMENT, so true means the whole input was consumed.
        return true;
    }

    public String getBodyValue() {
        return body.getId();
    }

    public String getBodyType() {
        return body.getName();
    }

    public List<TodoHistory> getTodoHistories() {
        return todoHistories;
    }

    /**
     * parse calls this right after addTodoHistory, so the count minus one is the entry just
     * appended.
     */
    public int getTodoHistoryCount() {
        return todoHistories.size();
    }

    @SuppressWarnings("EmptyMethod")
    public void setToday(String today) {
    }

    /**
     * The null check covers the public field being set to null from outside; within parse an
     * addCategory always comes first, so the count is at least 1 here.
     */
    public final int getCategoryCount() {
        return categories == null ? 0 : categories.size();
    }

    /**
     * Appends a blank Member; parse then fills it through the position-based setters.
     */
    public final void addCategory() {
        Member c = new Member();
        categories.add(c);
    }

    /**
     * Like every position setter here, a position at or past the list size is ignored rather than
     * throwing, so child tags arriving before their item tag are lost without failing the parse.
     */
    public void setCategoryIndex(int position, int categoryIndex) {
        if (categories.size() > position) {
            categories.get(position).setIndex(categoryIndex);
        }
    }

    public void setCategoryId(int position, String categoryId) {
        if (categories.size() > position) {
            categories.get(position).setId(categoryId);
        }
    }

    public void setCategoryName(int position, String categoryName) {
        if (categories.size() > position) {
            categories.get(position).setName(categoryName);
        }
    }

    public void setTodoHistoryIndex(int position, int i) {
        if (todoHistories.size() > position) {
            todoHistories.get(position).setIndex(i);
        }
    }

    public final void addProject() {
        Member p = new Member();
        projects.add(p);
    }

    public void setTodoHistoryUserId(int position, String s) {
        if (todoHistories.size() > position) {
            todoHistories.get(position).setUserId(s);
        }
    }

    public final void addRank() {
        Member r = new Member();
        ranks.add(r);
    }

    public void setTodoHistoryUserName(int position, String s) {
        if (todoHistories.size() > position) {
            todoHistories.get(position).setUserName(s);
        }
    }

    public void setTodoHistoryCreatedAt(int position, String s) {
        if (todoHistories.size() > position) {
            todoHistories.get(position).setCreatedAt(s);
        }
    }

    /**
     * The new entry keeps index -1 and empty strings until its child tags arrive.
     */
    public final void addTodoHistory() {
        TodoHistory th = new TodoHistory();
        todoHistories.add(th);
    }


    @SuppressWarnings("EmptyMethod")
    public void setTodoId(String todoId) {
    }


    public void setTodoCategoryId(String categoryId) {
        this.todoCategoryId = categoryId;
    }

    @SuppressWarnings("WeakerAccess")
    public String getTodoCategoryId() {
        return todoCategoryId;
    }

    public void setTodoName(Member todoName) {
        this.todoName = todoName;
    }

    public String getTodoName() {
        return todoName.getId();
    }

    public String getTodoNameRequired() {
        return todoName.getRequired();
    }

    public String getTodoNameType() {
        return todoName.getName();
    }

    public String getTodoNameLimit() {
        return todoName.getValue();
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @SuppressWarnings("WeakerAccess")
    public String getUserId() {
        return userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }

    public void setDisplayTitle(String displayTitle) {
        this.displayTitle = displayTitle;
    }

    public String getDisplayTitle() {
        return displayTitle;
    }

    /**
     * Returns an empty string for a position past the end, so a caller looping up to
     * getProjectCount never gets an exception from this getter.
     */
    public String getProjectItemId(int position) {
        if (projects.size() > position) {
            return projects.get(position).getId();
        }
        return "";
    }

    public List<Member> getProjects() {
        return projects;
    }

    public void setProjectIndex(int position, int projectIndex) {
        if (projects.size() > position) {
            projects.get(position).setIndex(projectIndex);
        }
    }

    /**
     * parse calls this right after addProject to find the slot the following child tags fill.
     */
    public final int getProjectCount() {
        return projects == null ? 0 : projects.size();
    }

    public String getProjectItemName(int position) {
        if (projects.size() > position) {
            return projects.get(position).getName();
        }
        return "";
    }

    public void setProjectItemId(int position, String projectItemId) {
        if (projects.size() > position) {
            projects.get(position).setId(projectItemId);
        }
    }

    public void setProjectItemName(int position, String projectItemName) {
        if (projects.size() > position) {
            projects.get(position).setName(projectItemName);
        }
    }

    public void setCanChangeTodoUser(String canChangeTodoUser) {
        this.canChangeTodoUser = canChangeTodoUser;
    }

    public String getCanChangeTodoUser() {
        return canChangeTodoUser;
    }

    public List<Member> getCategories() {
        return categories;
    }

    /**
     * Same out-of-range rule as getProjectItemName: an empty string instead of an exception.
     */
    public String getCategoryName(int position) {
        return categories.size() > position ? categories.get(position).getName() : "";
    }

    public List<Member> getRanks() {
        return ranks;
    }

    public String getRankName(int position) {
        return ranks.size() > position ? ranks.get(position).getName() : "";
    }

    /**
     * parse calls this right after addRank; the null check only matters if the public field was
     * replaced.
     */
    public final int getRankCount() {
        return ranks == null ? 0 : ranks.size();
    }

    public void setRankIndex(int position, int rankIndex) {
        if (ranks.size() > position) {
            ranks.get(position).setIndex(rankIndex);
        }
    }

    public void setRankId(int position, String rankId) {
        if (ranks.size() > position) {
            ranks.get(position).setId(rankId);
        }
    }

    public void setRankName(int position, String rankName) {
        if (ranks.size() > position) {
            ranks.get(position).setName(rankName);
        }
    }

    /**
     * This and the following Member setters store the object as given; parse always passes a fresh
     * Member from parseTodoField, so these fields stay non-null during parsing.
     */
    public void setTimelimitDate(Member timelimitDate) {
        this.timelimitDate = timelimitDate;
    }

    public void setTimelimitFlag(Member timelimitFlag) {
        this.timelimitFlag = timelimitFlag;

    }

    public void setRank(Member rank) {
        this.rank = rank;
    }

    public void setBody(Member body) {
        this.body = body;
    }

    public void setAlarmFlag(Member alarmFlag) {
        this.alarmFlag = alarmFlag;
    }

    /**
     * Returns the value slot of the Member that parseTodoField built from the value child of
     * timelimit_date.
     */
    @SuppressWarnings("WeakerAccess")
    public String getTimelimitDate() {
        return timelimitDate.getValue();
    }

    @SuppressWarnings("WeakerAccess")
    public String getTimelimitFlag() {
        return timelimitFlag.getValue();
    }

    public String getRank() {
        return rank.getValue();
    }

    public String getBodyLimit() {
        return body.getValue();
    }

    public String getAlarmFlag() {
        return alarmFlag.getValue();
    }

    // Reads the type, limit, value and required children of the element up to its end tag
    public final Member parseTodoField(XmlPullParser parser, int eventType, String tagName, LoginSession loginSession) {
        // A new Member is made on every call, so parse never sets the Member fields to
        // null. A missing child leaves that part at its default.
        Member result = new Member();

        // The loop ends at the end tag named tagName, at end of input, or on any exception, and in
        // each case returns what was read so far.
        while (eventType != XmlPullParser.END_DOCUMENT) {
            try {
                eventType = parser.next();
                // Only an end tag with the field's own name stops the loop, so the closing tags of
                // children such as </type> or </value> do not end it early.
                if (eventType == XmlPullParser.END_TAG && (tagName.equals(parser.getName()))) {
                    break;
                } else if (eventType == XmlPullParser.START_TAG && ("type".equals(parser.getName()))) {
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        // type goes into the id slot, limit into name, value into value and
                        // required into required; the getters for each field read these slots.
                        result.setId(loginSession.urlDecode(parser.getText()));
                    }
                } else if (eventType == XmlPullParser.START_TAG && ("limit".equals(parser.getName()))) {
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        result.setName(loginSession.urlDecode(parser.getText()));
                    }
                } else if (eventType == XmlPullParser.START_TAG && ("value".equals(parser.getName()))) {
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        result.setValue(loginSession.urlDecode(parser.getText()));
                    }
                } else if (eventType == XmlPullParser.START_TAG && ("required".equals(parser.getName()))) {
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        result.setRequired(loginSession.urlDecode(parser.getText()));
                    }
                }
            } catch (Exception e) {
                // An exception from next() or urlDecode ends this field quietly. parse is not
                // told, so its own loop carries on from wherever the parser now stands.
                break;
            }
        }
        return result;
    }

    public class TodoHistory {
        /**
         * -1 marks an entry whose index tag never arrived, and is also the default parse passes
         * when the index text is not a number.
         */
        public int index = -1;
        public String userName = "";
        public String createdAt = "";

        public void setIndex(int index) {
            this.index = index;
        }

        @SuppressWarnings("EmptyMethod")
        public void setUserId(String userId) {
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public void setCreatedAt(String createdAt) {
            this.createdAt = createdAt;
        }

        public int getIndex() {
            return index;
        }

        public String getUserName() {
            return userName;
        }

        public String getCreatedAt() {
            return createdAt;
        }
    }

}
