package app.xml;

import android.util.Xml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.form.LoginSession;

public class TodoListParser
{
    public String displayTitle = "";
    /**
     * Raw next_page text, not passed through session.urlDecode. It stays empty when the element is
     * missing or has no text directly inside it.
     */
    public String nextPage = "";
    /**
     * Both collections accumulate across parse calls. parse clears neither, so clearTodos and
     * clearTodoIndex are how they are emptied.
     */
    public List<Todo> todos = new ArrayList();
    public Map<String, String> todoXmlById = new HashMap();
    
    public final void addTodo()
    {
        Todo todo = new Todo();
        this.todos.add(todo);
    }
    
    public final void addTodoHistory(int index)
    {
        if (this.todos.size() > index) {
            this.todos.get(index).addHistory();
        }
    }
    
    public void clearTodoIndex()
    {
        this.todoXmlById.clear();
    }
    
    public void clearTodos()
    {
        this.todos.clear();
    }
    
    public String getDisplayTitle()
    {
        return this.displayTitle;
    }
    
    public String getNextPage()
    {
        return this.nextPage;
    }
    
    public int getTodoCount()
    {
        return this.todos.size();
    }
    
    /**
     * Returns null for an id that was never indexed, as HashMap.get does.
     */
    public String getTodoXml(String todoId)
    {
        return this.todoXmlById.get(todoId);
    }
    
    public List<Todo> getTodos()
    {
        return this.todos;
    }
    
    public final int getTodoHistoryCount(int index)
    {
        if (this.todos.size() > index) {
            return ((Todo)this.todos.get(index)).getHistoryCount();
        }
        return -1;
    }
    
    /**
     * onPage and onToday receive raw page and today text and do nothing here. They are public and
     * not final, so a subclass can override them.
     */
    public void onPage(String value) {}
    
    public void onToday(String value) {}
    
    public boolean parse(LoginSession session, InputStream stream)
    {
        StringBuilder builder = new StringBuilder();
        boolean complete = true;
        try
        {
            // The whole stream is buffered as a string because indexTodoXml needs the same text
            // after the pull parser has consumed it.
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null)
            {
                builder.append(line);
                // readLine drops line terminators, so every line, the last one included, ends with
                // a single \n in the buffer; \r\n and \r endings become \n.
                builder.append("\n");
            }
            XmlPullParser parser = Xml.newPullParser();
            // No encoding is given here because the StringReader already supplies decoded
            // characters.
            parser.setInput(new StringReader(builder.toString()));
            // A continue in this for loop runs parser.next(), which moves past the text event a
            // branch has just read.
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next())
            {
                if ((eventType == XmlPullParser.START_TAG) && ("today".equals(parser.getName())))
                {
                    // The value must be the text event directly after the start tag. For an empty
                    // element the next event is the end tag, and continue steps past it without
                    // any callback.
                    if (parser.next() != XmlPullParser.TEXT) {
                        continue;
                    }
                    // today is handed raw to onToday; no field of this class holds it.
                    onToday(parser.getText());
                    continue;
                }
                if ((eventType == XmlPullParser.START_TAG) && ("display_title".equals(parser.getName())))
                {
                    if (parser.next() != XmlPullParser.TEXT) {
                        continue;
                    }
                    // display_title is the only top-level value passed through session.urlDecode;
                    // today, page and next_page stay raw.
                    setDisplayTitle(session.urlDecode(parser.getText()));
                    continue;
                }
                if ((eventType == XmlPullParser.START_TAG) && ("page".equals(parser.getName())))
                {
                    if (parser.next() != XmlPullParser.TEXT) {
                        continue;
                    }
                    // page text goes only to onPage, which stores nothing in this class.
                    onPage(parser.getText());
                    continue;
                }
                if ((eventType == XmlPullParser.START_TAG) && ("next_page".equals(parser.getName())))
                {
                    if (parser.next() != XmlPullParser.TEXT) {
                        continue;
                    }
                    setNextPage(parser.getText());
                    continue;
                }
                if ((eventType != XmlPullParser.START_TAG) || (!"todo_list".equals(parser.getName()))) {
                    continue;
                }
                int todoIndex = 0;
                while (eventType != XmlPullParser.END_DOCUMENT)
                {
                    eventType = parser.next();
                    if ((eventType == XmlPullParser.END_TAG) && ("todo_list".equals(parser.getName()))) {
                        break;
                    }
                    if ((eventType == XmlPullParser.START_TAG) && ("todo".equals(parser.getName())))
                    {
                        addTodo();
                        todoIndex = getTodoCount() - 1;
                        continue;
                    }
                    if ((eventType == XmlPullParser.START_TAG) && ("index".equals(parser.getName())))
                    {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT) {
                            setTodoIndex(todoIndex, session.parseIntOrDefault(parser.getText(), -1));
                        }
                    }
                    else if ((eventType == XmlPullParser.START_TAG) && ("todo_id".equals(parser.getName())))
                    {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT) {
                            setTodoId(todoIndex, parser.getText());
                        }
                    }
                    else if ((eventType == XmlPullParser.START_TAG) && ("timelimit_date".equals(parser.getName())))
                    {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT) {
                            setTodoTimelimitDate(todoIndex, parser.getText());
                        }
                    }
                    else if ((eventType == XmlPullParser.START_TAG) && ("timelimit_flag".equals(parser.getName())))
                    {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT) {
                            setTodoTimelimitFlag(todoIndex, parser.getText());
                        }
                    }
                    else if ((eventType == XmlPullParser.START_TAG) && ("todo_name".equals(parser.getName())))
                    {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT) {
                            setTodoName(todoIndex, session.urlDecode(parser.getText()));
                        }
                    }
                    else if ((eventType == XmlPullParser.START_TAG) && ("body".equals(parser.getName())))
                    {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT) {
                            setTodoBody(todoIndex, session.urlDecode(parser.getText()));
                        }
                    }
                    else if ((eventType == XmlPullParser.START_TAG) && ("rank_color".equals(parser.getName())))
                    {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT) {
                            setTodoRankColor(todoIndex, parser.getText());
                        }
                    }
                    else if ((eventType == XmlPullParser.START_TAG) && ("rank".equals(parser.getName())))
                    {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT) {
                            setTodoRank(todoIndex, session.urlDecode(parser.getText()));
                        }
                    }
                    else if ((eventType == XmlPullParser.START_TAG) && ("user_id".equals(parser.getName())))
                    {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT) {
                            setTodoUserId(todoIndex, parser.getText());
                        }
                    }
                    else if ((eventType == XmlPullParser.START_TAG) && ("user_name".equals(parser.getName())))
                    {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT) {
                            setTodoUserName(todoIndex, session.urlDecode(parser.getText()));
                        }
                    }
                    else if ((eventType == XmlPullParser.START_TAG) && ("todo_category".equals(parser.getName())))
                    {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT) {
                            setTodoCategory(todoIndex, session.urlDecode(parser.getText()));
                        }
                    }
                    else if ((eventType == XmlPullParser.START_TAG) && ("project_id".equals(parser.getName())))
                    {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT) {
                            setTodoProjectId(todoIndex, parser.getText());
                        }
                    }
                    else if ((eventType == XmlPullParser.START_TAG) && ("project_name".equals(parser.getName())))
                    {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT) {
                            setTodoProjectName(todoIndex, session.urlDecode(parser.getText()));
                        }
                    }
                    else if ((eventType == XmlPullParser.START_TAG) && ("complete".equals(parser.getName())))
                    {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT) {
                            setTodoComplete(todoIndex, session.urlDecode(parser.getText()));
                        }
                    }
                    else if ((eventType == XmlPullParser.START_TAG) && ("can_edit".equals(parser.getName())))
                    {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT) {
                            setTodoCanEdit(todoIndex, parser.getText());
                        }
                    }
                    else if ((eventType == XmlPullParser.START_TAG) && ("can_delete".equals(parser.getName())))
                    {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT) {
                            setTodoCanDelete(todoIndex, parser.getText());
                        }
                    }
                    else if ((eventType == XmlPullParser.START_TAG) && ("can_cancel".equals(parser.getName())))
                    {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT) {
                            setTodoCanCancel(todoIndex, parser.getText());
                        }
                    }
                    else if ((eventType == XmlPullParser.START_TAG) && ("can_change_todo_user".equals(parser.getName())))
                    {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT) {
                            setTodoCanChangeUser(todoIndex, parser.getText());
                        }
                    }
                    else if ((eventType == XmlPullParser.START_TAG) && ("can_complete".equals(parser.getName())))
                    {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT) {
                            setTodoCanComplete(todoIndex, parser.getText());
                        }
                    }
                    else if ((eventType == XmlPullParser.START_TAG) && ("company_address".equals(parser.getName())))
                    {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT) {
                            setTodoCompanyAddress(todoIndex, session.urlDecode(parser.getText()));
                        }
                    }
                    else
                    {
                        if ((eventType != XmlPullParser.START_TAG) || (!"todo_history_list".equals(parser.getName()))) {
                            continue;
                        }
                        int historyIndex = 0;
                        while (eventType != XmlPullParser.END_DOCUMENT)
                        {
                            eventType = parser.next();
                            if ((eventType == XmlPullParser.END_TAG) && ("todo_history_list".equals(parser.getName()))) {
                                break;
                            }
                            if ((eventType == XmlPullParser.START_TAG) && ("todo_history".equals(parser.getName())))
                            {
                                addTodoHistory(todoIndex);
                                historyIndex = getTodoHistoryCount(todoIndex) - 1;
                            }
                            else if ((eventType == XmlPullParser.START_TAG) && ("index".equals(parser.getName())))
                            {
                                eventType = parser.next();
                                if (eventType == XmlPullParser.TEXT) {
                                    setHistoryIndex(todoIndex, historyIndex, session.parseIntOrDefault(parser.getText(), -1));
                                }
                            }
                            else if ((eventType == XmlPullParser.START_TAG) && ("user_id".equals(parser.getName())))
                            {
                                eventType = parser.next();
                                if (eventType == XmlPullParser.TEXT) {
                                    setHistoryUserId(todoIndex, historyIndex, parser.getText());
                                }
                            }
                            else if ((eventType == XmlPullParser.START_TAG) && ("user_name".equals(parser.getName())))
                            {
                                eventType = parser.next();
                                if (eventType == XmlPullParser.TEXT) {
                                    setHistoryUserName(todoIndex, historyIndex, session.urlDecode(parser.getText()));
                                }
                            }
                            else if ((eventType == XmlPullParser.START_TAG) && ("created_at".equals(parser.getName())))
                            {
                                eventType = parser.next();
                                if (eventType == XmlPullParser.TEXT) {
                                    setHistoryCreatedAt(todoIndex, historyIndex, parser.getText());
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (IOException|XmlPullParserException e)
        {
            // Keep whatever was read and parsed before the failure.
            complete = false;
        }
        // Runs after the catch, so the raw-XML map is built even when parsing failed partway.
        indexTodoXml(builder.toString(), session);
        return complete;
    }
    
    // Maps each todo_id to the raw XML of its todo element.
    public final void indexTodoXml(String xml, LoginSession session)
    {
        int offset = 0;
        for (;;)
        {
            int start = session.indexOfTag("todo", xml, offset);
            // indexOfTag returning -1 is the loop's normal exit.
            if (start == -1) {
                return;
            }
            String todoXml = session.extractTag("todo", xml, start, true);
            String todoId = session.extractTag("todo_id", todoXml, 0, false);
            this.todoXmlById.put(todoId, todoXml);
            offset = start + todoXml.length();
        }
    }
    
    public void setDisplayTitle(String value)
    {
        this.displayTitle = value;
    }
    
    public final void setHistoryCreatedAt(int index, int historyIndex, String value)
    {
        if (this.todos.size() > index)
        {
            Todo todo = (Todo)this.todos.get(index);
            if (todo.getHistoryCount() > historyIndex) {
                todo.histories.get(historyIndex).setCreatedAt(value);
            }
        }
    }
    
    public final void setHistoryIndex(int index, int historyIndex, int value)
    {
        if (this.todos.size() > index)
        {
            Todo todo = (Todo)this.todos.get(index);
            if (todo.getHistoryCount() > historyIndex) {
                todo.histories.get(historyIndex).setIndex(value);
            }
        }
    }
    
    public final void setHistoryUserId(int index, int historyIndex, String value)
    {
        if (this.todos.size() > index)
        {
            Todo todo = (Todo)this.todos.get(index);
            if (todo.getHistoryCount() > historyIndex) {
                todo.histories.get(historyIndex).setUserId(value);
            }
        }
    }
    
    public final void setHistoryUserName(int index, int historyIndex, String value)
    {
        if (this.todos.size() > index)
        {
            Todo todo = (Todo)this.todos.get(index);
            if (todo.getHistoryCount() > historyIndex) {
                todo.histories.get(historyIndex).setUserName(value);
            }
        }
    }
    
    public final void setNextPage(String next)
    {
        this.nextPage = next;
    }
    
    public final void setTodoBody(int rank, String id)
    {
        if (this.todos.size() > rank) {
            ((Todo)this.todos.get(rank)).setBody(id);
        }
    }
    
    public final void setTodoCanCancel(int rank, String id)
    {
        if (this.todos.size() > rank) {
            ((Todo)this.todos.get(rank)).setCanCancel(id);
        }
    }
    
    public final void setTodoCanChangeUser(int rank, String id)
    {
        if (this.todos.size() > rank) {
            ((Todo)this.todos.get(rank)).setCanChangeTodoUser(id);
        }
    }
    
    public final void setTodoCanComplete(int rank, String id)
    {
        if (this.todos.size() > rank) {
            ((Todo)this.todos.get(rank)).setCanComplete(id);
        }
    }
    
    public final void setTodoCanDelete(int rank, String id)
    {
        if (this.todos.size() > rank) {
            ((Todo)this.todos.get(rank)).setCanDelete(id);
        }
    }
    
    public final void setTodoCanEdit(int rank, String id)
    {
        if (this.todos.size() > rank) {
            ((Todo)this.todos.get(rank)).setCanEdit(id);
        }
    }
    
    public final void setTodoCategory(int rank, String id)
    {
        if (this.todos.size() > rank) {
            ((Todo)this.todos.get(rank)).setCategory(id);
        }
    }
    
    public final void setTodoCompanyAddress(int rank, String id)
    {
        if (this.todos.size() > rank) {
            ((Todo)this.todos.get(rank)).setCompanyAddress(id);
        }
    }
    
    public final void setTodoComplete(int rank, String id)
    {
        if (this.todos.size() > rank) {
            ((Todo)this.todos.get(rank)).setComplete(id);
        }
    }
    
    public final void setTodoId(int rank, String id)
    {
        if (this.todos.size() > rank) {
            ((Todo)this.todos.get(rank)).setTodoId(id);
        }
    }
    
    public final void setTodoIndex(int rank, int id)
    {
        if (this.todos.size() > rank) {
            ((Todo)this.todos.get(rank)).setIndex(id);
        }
    }
    
    public final void setTodoName(int rank, String id)
    {
        if (this.todos.size() > rank) {
            ((Todo)this.todos.get(rank)).setTodoName(id);
        }
    }
    
    public final void setTodoProjectId(int rank, String id)
    {
        if (this.todos.size() > rank) {
            ((Todo)this.todos.get(rank)).setProjectId(id);
        }
    }
    
    public final void setTodoProjectName(int rank, String id)
    {
        if (this.todos.size() > rank) {
            ((Todo)this.todos.get(rank)).setProjectName(id);
        }
    }
    
    public final void setTodoRank(int rank, String id)
    {
        if (this.todos.size() > rank) {
            ((Todo)this.todos.get(rank)).setRank(id);
        }
    }
    
    public final void setTodoRankColor(int rank, String id)
    {
        if (this.todos.size() > rank) {
            ((Todo)this.todos.get(rank)).setRankColor(id);
        }
    }
    
    public final void setTodoTimelimitDate(int rank, String id)
    {
        if (this.todos.size() > rank) {
            ((Todo)this.todos.get(rank)).setTimelimitDate(id);
        }
    }
    
    public final void setTodoTimelimitFlag(int rank, String id)
    {
        if (this.todos.size() > rank) {
            ((Todo)this.todos.get(rank)).setTimelimitFlag(id);
        }
    }
    
    public final void setTodoUserId(int rank, String todoId)
    {
        if (this.todos.size() > rank) {
            ((Todo)this.todos.get(rank)).setUserId(todoId);
        }
    }
    
    public final void setTodoUserName(int rank, String todoUserName)
    {
        if (this.todos.size() > rank) {
            ((Todo)this.todos.get(rank)).setUserName(todoUserName);
        }
    }
    
    public class Todo
    {
        public String category = "";
        public List<TodoListParser.TodoHistory> histories = new ArrayList();
        /**
         * Stays -1 until an index element is read.
         */
        public int index = -1;
        public String rank = "";
        public String rankColor = "";
        public String timelimitDate = "";
        public String timelimitFlag = "";
        public String todoId = "";
        public String todoName = "";
        
        public Todo() {}
        
        public final void addHistory()
        {
            TodoListParser.TodoHistory history = new TodoListParser.TodoHistory();
            this.histories.add(history);
        }
        
        public final int getHistoryCount()
        {
            return this.histories.size();
        }
        
        public int getIndex()
        {
            return this.index;
        }
        
        public String getRank()
        {
            return this.rank;
        }
        
        public String getRankColor()
        {
            return this.rankColor;
        }
        
        public String getTimelimitDate()
        {
            return this.timelimitDate;
        }
        
        public String getTimelimitFlag()
        {
            return this.timelimitFlag;
        }
        
        public String getCategory()
        {
            return this.category;
        }
        
        public String getTodoId()
        {
            return this.todoId;
        }
        
        public String getTodoName()
        {
            return this.todoName;
        }
        
        /**
         * The setters with empty bodies accept values from parse and store nothing: body, the
         * can_* flags, company address, complete, project id and name, and user id and name.
         */
        public void setBody(String value) {}
        
        public void setCanCancel(String value) {}
        
        public void setCanChangeTodoUser(String value) {}
        
        public void setCanComplete(String value) {}
        
        public void setCanDelete(String value) {}
        
        public void setCanEdit(String value) {}
        
        public void setCategory(String value)
        {
            this.category = value;
        }
        
        public void setCompanyAddress(String value) {}
        
        public void setComplete(String value) {}
        
        public void setIndex(int value)
        {
            this.index = value;
        }
        
        public void setProjectId(String value) {}
        
        public void setProjectName(String value) {}
        
        public void setRank(String value)
        {
            this.rank = value;
        }
        
        public void setRankColor(String value)
        {
            this.rankColor = value;
        }
        
        public void setTimelimitDate(String value)
        {
            this.timelimitDate = value;
        }
        
        public void setTimelimitFlag(String value)
        {
            this.timelimitFlag = value;
        }
        
        public void setTodoId(String value)
        {
            this.todoId = value;
        }
        
        public void setTodoName(String value)
        {
            this.todoName = value;
        }
        
        public void setUserId(String value) {}
        
        public void setUserName(String value) {}
    }
    
    /**
     * Keeps no state, since all four setters have empty bodies; history entries only add to
     * getHistoryCount.
     */
    public class TodoHistory
    {
        public TodoHistory() {}
        
        public void setCreatedAt(String value) {}
        
        public void setIndex(int value) {}
        
        public void setUserId(String value) {}
        
        public void setUserName(String value) {}
    }
}
