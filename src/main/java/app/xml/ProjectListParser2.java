/*
 * Reads a project list from an XML stream into Member objects held in projects, plus the today and
 * display_title values. parse appends one Member for each project start tag. It routes the index,
 * project_id and project_name text that follows to the most recently added Member through the
 * position-based setters, which ignore positions at or past the end of the list.
 * project_member_list elements are read through and dropped. The list is never cleared here, so a
 * second parse call appends to the first call's projects.
 */
package app.xml;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.form.LoginSession;

public class ProjectListParser2
{
  public String today = "";
  public String displayTitle = "";
  public List<Member> projects = new ArrayList();
  
  public final void addProject()
  {
    Member project = new Member();
    this.projects.add(project);
  }
  
  public final void setDisplayTitle(String title)
  {
    this.displayTitle = title;
  }
  
  /**
   * Each position-based setter writes only when index is below the list size. parse passes 0
   * before any project start tag, which writes nothing only while the list is still empty.
   */
  public final void setProjectIndex(int index, int value)
  {
    if (this.projects.size() > index)
    {
      Member project = this.projects.get(index);
      project.setIndex(value);
    }
  }
  
  public final void setProjectId(int index, String value)
  {
    if (this.projects.size() > index)
    {
      Member project = this.projects.get(index);
      project.setProjectId(value);
    }
  }
  
  public final void setProjectName(int index, String value)
  {
    if (this.projects.size() > index)
    {
      Member project = this.projects.get(index);
      project.setProjectName(value);
    }
  }
  
  public final void setToday(String date)
  {
    this.today = date;
  }
  
  public String getDisplayTitle()
  {
    return this.displayTitle;
  }
  
  /**
   * Checks for null because projects is a public field that callers can reassign.
   */
  public int getProjectCount()
  {
    if (this.projects == null) {
      return 0;
    }
    return this.projects.size();
  }
  
  public List<Member> getProjects()
  {
    return this.projects;
  }
  
  /**
   * Returns "" instead of throwing when pos is at or past the end of the list.
   */
  public String getProjectName(int pos)
  {
    if (this.projects.size() > pos) {
      return this.projects.get(pos).getProjectName();
    }
    return "";
  }
  
  public String getToday()
  {
    return this.today;
  }
  
  /**
   * ok turns true only after the event loop reaches END_DOCUMENT. A parse exception leaves it
   * false but keeps any projects and fields already set. The stream is not closed here.
   */
  public boolean parse(LoginSession session, InputStream input)
  {
    boolean ok = false;
    try
    {
      XmlPullParser parser = Xml.newPullParser();
      parser.setInput(input, "UTF-8");
      for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next())
      {
        if ((eventType == XmlPullParser.START_TAG) && ("today".equals(parser.getName())))
        {
          if (parser.next() != XmlPullParser.TEXT) {
            continue;
          }
          setToday(parser.getText());
          continue;
        }
        if ((eventType == XmlPullParser.START_TAG) && ("display_title".equals(parser.getName())))
        {
          if (parser.next() != XmlPullParser.TEXT) {
            continue;
          }
          setDisplayTitle(session.urlDecode(parser.getText()));
          continue;
        }
        if ((eventType != XmlPullParser.START_TAG) || (!"project_list".equals(parser.getName()))) {
          continue;
        }
        int projectIndex = 0;
        while (eventType != XmlPullParser.END_DOCUMENT)
        {
          eventType = parser.next();
          if ((eventType == XmlPullParser.END_TAG) && ("project_list".equals(parser.getName()))) {
            break;
          }
          if ((eventType == XmlPullParser.START_TAG) && ("project".equals(parser.getName())))
          {
            addProject();
            // Example: with two projects already listed, addProject makes the count 3, so the
            // following fields go to position 2.
            projectIndex = getProjectCount() - 1;
          }
          else if ((eventType == XmlPullParser.START_TAG) && ("index".equals(parser.getName())))
          {
            eventType = parser.next();
            if (eventType == XmlPullParser.TEXT) {
              // index text goes through session.parseIntOrDefault with -1 as its fallback
              // argument; project_id is stored raw and project_name goes through
              // session.urlDecode.
              setProjectIndex(projectIndex, session.parseIntOrDefault(parser.getText(), -1));
            }
          }
          else if ((eventType == XmlPullParser.START_TAG) && ("project_id".equals(parser.getName())))
          {
            eventType = parser.next();
            if (eventType == XmlPullParser.TEXT) {
              setProjectId(projectIndex, parser.getText());
            }
          }
          else if ((eventType == XmlPullParser.START_TAG) && ("project_name".equals(parser.getName())))
          {
            eventType = parser.next();
            if (eventType == XmlPullParser.TEXT) {
              setProjectName(projectIndex, session.urlDecode(parser.getText()));
            }
          }
          else if ((eventType == XmlPullParser.START_TAG) && ("project_member_list".equals(parser.getName())))
          {
            // Member lists are skipped.
            while (eventType != XmlPullParser.END_DOCUMENT)
            {
              // Reading ahead to the member list's end tag keeps any index, project_id or
              // project_name tags nested in it from reaching the project setters.
              eventType = parser.next();
              if ((eventType == XmlPullParser.END_TAG) && ("project_member_list".equals(parser.getName()))) {
                break;
              }
            }
          }
        }
      }
      ok = true;
    }
    catch (IOException|XmlPullParserException e) {}
    return ok;
  }
}
