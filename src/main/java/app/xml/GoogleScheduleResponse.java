/*
 * Reads one schedule event from an XML response stream into six string fields that start empty.
 * parse scans the events for a google_schedule element and, inside it, copies each known child's
 * text into the matching field. The today and display_title tags are matched, but their setters
 * store nothing. Fields whose tags are absent from the response stay empty. A tag that appears
 * twice, or a second google_schedule element, overwrites the earlier value.
 */
package app.xml;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.form.LoginSession;

public class GoogleScheduleResponse {
	public String eventId = "";
	public String startTime = "";
	public String endTime = "";
	public String allDayFlag = "";
	public String title = "";
	public String googleDetail = "";

	/**
	 * Both setters are empty, so the today and display_title texts are read and then dropped.
	 */
	public final void setToday(String value){}
	public final void setDisplayTitle(String value){}
	public final void setEventId(String value){eventId = value;}
	public final void setStartTime(String value){startTime = value;}
	public final void setEndTime(String value){endTime = value;}
	public final void setAllDayFlag(String value){allDayFlag = value;}
	public final void setTitle(String value){title = value;}
	public final void setGoogleDetail(String value){googleDetail = value;}
	
	public String getEventId(){return eventId;}
	public String getStartTime(){return startTime;}
	public String getEndTime(){return endTime;}
	public String getAllDayFlag(){return allDayFlag;}
	public String getTitle(){return title;}
	public String getGoogleDetail(){return googleDetail;}

	public boolean parse(LoginSession session, InputStream inputStream) {
		
		boolean success = true;
		//XML 読み込み
        try {
        	XmlPullParser parser = Xml.newPullParser();
        	parser.setInput(inputStream, "UTF-8");
        	
        	int eventType = parser.getEventType();
        	// The outer loop acts only on start tags. Every other event, and every tag with no
        	// branch below, is passed over by the next call at the bottom of the loop.
        	while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                	if ("today".equals(parser.getName())) {
                		eventType = parser.next();//Text
                		if(eventType == XmlPullParser.TEXT){
                			setToday(parser.getText());
                		}
                    }else if ("display_title".equals(parser.getName())) {
                		eventType = parser.next();//Text
                		if(eventType == XmlPullParser.TEXT){
                			setDisplayTitle(session.urlDecode(parser.getText()));
                		}
                	}else if ("google_schedule".equals(parser.getName())) {
                    	// This inner loop consumes the whole google_schedule element and stops on
                    	// its closing tag, so the outer next call moves past that tag.
                    	while (eventType != XmlPullParser.END_DOCUMENT) {
                        	eventType = parser.next();
                        	if (eventType == XmlPullParser.END_TAG) {
                        		if("google_schedule".equals(parser.getName())) break;
                        	}else if (eventType == XmlPullParser.START_TAG) {
                        		if ("event_id".equals(parser.getName())) {
                            		eventType = parser.next();//Text
                            		if(eventType == XmlPullParser.TEXT){
                                		setEventId(session.urlDecode(parser.getText()));
                            		}
                            	}else if ("start_time".equals(parser.getName())) {
                            		eventType = parser.next();//Text
                            		if(eventType == XmlPullParser.TEXT){
                                		setStartTime(session.urlDecode(parser.getText()));
                            		}
                            	}else if ("end_time".equals(parser.getName())) {
                            		eventType = parser.next();//Text
                            		if(eventType == XmlPullParser.TEXT){
                                		setEndTime(session.urlDecode(parser.getText()));
                            		}
                            	}else if ("allday_flag".equals(parser.getName())) {
                            		eventType = parser.next();//Text
                            		if(eventType == XmlPullParser.TEXT){
                                		// allday_flag is the only child stored without urlDecode,
                                		// so its text is kept exactly as it appears in the XML.
                                		setAllDayFlag(parser.getText());
                            		}
                            	}else if ("title".equals(parser.getName())) {
                            		eventType = parser.next();//Text
                            		if(eventType == XmlPullParser.TEXT){
                                		setTitle(session.urlDecode(parser.getText()));
                            		}
                            	}else if ("google_detail".equals(parser.getName())) {
                            		eventType = parser.next();//Text
                            		if(eventType == XmlPullParser.TEXT){
                                		setGoogleDetail(session.urlDecode(parser.getText()));
                            		}
                            	}
                        	}
                    	}
                    }
                }
	            eventType = parser.next();
	        }
        } catch (IOException | XmlPullParserException e) {
        	// On a read or parse error the fields keep what was read so far and the caller sees
        	// only false. Unchecked exceptions from the session calls are not caught here.
        	success = false;
        }
        return success;
    }
}
