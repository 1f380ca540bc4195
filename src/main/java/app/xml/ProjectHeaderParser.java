/*
 * Reads header values from an XML stream into seven string fields that callers read through the
 * getters. parse walks the pull-parser events once. today and display_title are caught anywhere
 * outside a header element. customer_name, owner, project_id, addr1 and phone_number are read only
 * between a header start tag and its end tag. Each value is the text event directly after the
 * start tag, and all but today go through session.urlDecode first; a field keeps its old value
 * when its element is missing or empty, and a later element overwrites an earlier one.
 */
package app.xml;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.form.LoginSession;

public class ProjectHeaderParser
{
  /**
   * Every field starts as an empty string, so a getter returns "" rather than null when the
   * document lacked that element, unless a setter was given null.
   */
  public String address1 = "";
  public String customerName = "";
  public String displayTitle = "";
  public String owner = "";
  public String phoneNumber = "";
  public String projectId = "";
  public String today = "";
  
  public final void setAddress1(String value)
  {
    this.address1 = value;
  }
  
  public final void setCustomerName(String value)
  {
    this.customerName = value;
  }
  
  public final void setDisplayTitle(String value)
  {
    this.displayTitle = value;
  }
  
  public final void setOwner(String value)
  {
    this.owner = value;
  }
  
  public final void setPhoneNumber(String value)
  {
    this.phoneNumber = value;
  }
  
  public final void setProjectId(String value)
  {
    this.projectId = value;
  }
  
  public final void setToday(String value)
  {
    this.today = value;
  }
  
  public String getAddress1()
  {
    return this.address1;
  }
  
  public String getCustomerName()
  {
    return this.customerName;
  }
  
  public String getDisplayTitle()
  {
    return this.displayTitle;
  }
  
  public String getOwner()
  {
    return this.owner;
  }
  
  public String getPhoneNumber()
  {
    return this.phoneNumber;
  }
  
  public String getProjectId()
  {
    return this.projectId;
  }
  
  public String getToday()
  {
    return this.today;
  }
  
  /**
   * Returns false when the parser throws IOException or XmlPullParserException; fields set before
   * that point keep their new values. The stream is not closed here. session must be non-null once
   * a decoded element is reached, because a NullPointerException is not among the caught
   * exceptions.
   */
  public boolean parse(LoginSession session, InputStream stream)
  {
    boolean ok;
    try
    {
      ok = true;
      XmlPullParser parser = Xml.newPullParser();
      parser.setInput(stream, "UTF-8");
      for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next())
      {
        if ((eventType == XmlPullParser.START_TAG) && ("today".equals(parser.getName())))
        {
          // For an empty element the next event is its end tag; continue then moves past it and
          // today stays unchanged.
          if (parser.next() != XmlPullParser.TEXT) {
            continue;
          }
          // today is stored as raw text, without session.urlDecode.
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
        if ((eventType != XmlPullParser.START_TAG) || (!"header".equals(parser.getName()))) {
          continue;
        }
        // Reads until the header end tag or the end of the document. today and display_title
        // inside the header are not looked for in this loop, so they are ignored there.
        while (eventType != XmlPullParser.END_DOCUMENT)
        {
          eventType = parser.next();
          if ((eventType == XmlPullParser.END_TAG) && ("header".equals(parser.getName())))
          {
            break;
          }
          if ((eventType == XmlPullParser.START_TAG) && ("customer_name".equals(parser.getName())))
          {
            eventType = parser.next();
            if (eventType != XmlPullParser.TEXT) {
              continue;
            }
            setCustomerName(session.urlDecode(parser.getText()));
            continue;
          }
          if ((eventType == XmlPullParser.START_TAG) && ("owner".equals(parser.getName())))
          {
            eventType = parser.next();
            if (eventType != XmlPullParser.TEXT) {
              continue;
            }
            setOwner(session.urlDecode(parser.getText()));
            continue;
          }
          if ((eventType == XmlPullParser.START_TAG) && ("project_id".equals(parser.getName())))
          {
            eventType = parser.next();
            if (eventType != XmlPullParser.TEXT) {
              continue;
            }
            setProjectId(session.urlDecode(parser.getText()));
            continue;
          }
          if ((eventType == XmlPullParser.START_TAG) && ("addr1".equals(parser.getName())))
          {
            eventType = parser.next();
            if (eventType != XmlPullParser.TEXT) {
              continue;
            }
            setAddress1(session.urlDecode(parser.getText()));
            continue;
          }
          if ((eventType != XmlPullParser.START_TAG) || (!"phone_number".equals(parser.getName()))) {
            continue;
          }
          eventType = parser.next();
          if (eventType != XmlPullParser.TEXT) {
            continue;
          }
          setPhoneNumber(session.urlDecode(parser.getText()));
        }
      }
    }
    catch (IOException|XmlPullParserException e)
    {
      ok = false;
    }
    return ok;
  }
}
