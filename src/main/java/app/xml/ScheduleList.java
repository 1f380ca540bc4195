/*
 * Parses a schedule list XML response into a display title, a fixed-week string and an ordered
 * list of ScheduleItem rows. The top-level tags today, search_week and search_word are read but
 * handed to setters that keep nothing. Each google_schedule_list tag replaces scheduleList with a
 * new list. Each google_schedule inside it becomes an item only when index, event_id, datetime and
 * title are all non-empty, and it is inserted at its parsed index, clamped to the list size.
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

public class ScheduleList  {
	
	public String displayTitle = "";
	public String fixedWeek = "";

	/**
	 * Null until a google_schedule_list tag is parsed; getScheduleCount treats null as zero, while
	 * getSchedule reads the list directly.
	 */
	public List<ScheduleItem> scheduleList = null;
	
	
	public String getDisplayTitle() {
		return displayTitle;
	}
	public String getFixedWeek() {
		return fixedWeek;
	}

	public int getScheduleCount() {
		return scheduleList == null? 0 : scheduleList.size();
	}
	
	public ScheduleItem getSchedule(int inIndex) {
		return scheduleList.get(inIndex);
	}
	
	
	public boolean parse(LoginSession inSession, InputStream stream) {
		boolean result = true;
		
		try{
			XmlPullParser xmlParser = Xml.newPullParser();
			xmlParser.setInput(stream, "UTF-8");
			int eventType = xmlParser.getEventType();
			while(eventType != XmlPullParser.END_DOCUMENT){
				
				if(eventType == XmlPullParser.START_TAG && "today".equals(xmlParser.getName())){
					// next() here is not stored in eventType; the bottom next() then steps past
					// the text, and the closing tag seen on the following pass matches no branch.
					if (xmlParser.next() == XmlPullParser.TEXT) {
						setToday(xmlParser.getText());
					}
				}else if(eventType == XmlPullParser.START_TAG && "display_title".equals(xmlParser.getName())){
					if (xmlParser.next() == XmlPullParser.TEXT) {
						setDisplayTitle(inSession.urlDecode(xmlParser.getText()));
					}
				}else if(eventType == XmlPullParser.START_TAG && "search_week".equals(xmlParser.getName())){
					if (xmlParser.next() == XmlPullParser.TEXT) {
						// The text is converted to int, with -1 as the fallback argument, before
						// being handed to setSearchWeek.
						setSearchWeek(inSession.parseIntOrDefault(xmlParser.getText(), -1));
					}
				}else if(eventType == XmlPullParser.START_TAG && "fixed_week".equals(xmlParser.getName())){
					if (xmlParser.next() == XmlPullParser.TEXT) {
						setFixedWeek(inSession.urlDecode(xmlParser.getText()));
					}
				}else if(eventType == XmlPullParser.START_TAG && "search_word".equals(xmlParser.getName())){
					if (xmlParser.next() == XmlPullParser.TEXT) {
						setSearchWord(inSession.urlDecode(xmlParser.getText()));
					}
				}else if(eventType == XmlPullParser.START_TAG && "google_schedule_list".equals(xmlParser.getName())){
					scheduleList =  new ArrayList<ScheduleItem>();

					while(eventType != XmlPullParser.END_DOCUMENT){
						eventType = xmlParser.next();
						if (eventType == XmlPullParser.END_TAG && "google_schedule_list".equals(xmlParser.getName())) {
							break;
						}
						
						if(eventType == XmlPullParser.START_TAG && "google_schedule".equals(xmlParser.getName())){
							// Reset for each google_schedule element, so a missing child leaves
							// its value empty and the item is dropped.
							String index = "";
							String eventId = "";
							String datetime = "";
							String title = "";
							
							while(eventType != XmlPullParser.END_DOCUMENT){
								eventType = xmlParser.next();
								if (eventType == XmlPullParser.END_TAG && "google_schedule".equals(xmlParser.getName())) {
									break;
								}

								if(eventType == XmlPullParser.START_TAG && "index".equals(xmlParser.getName())){
									eventType = xmlParser.next();
									if (eventType == XmlPullParser.TEXT) {
										index = xmlParser.getText();
									}
								}else if(eventType == XmlPullParser.START_TAG && "event_id".equals(xmlParser.getName())){
									eventType = xmlParser.next();
									if (eventType == XmlPullParser.TEXT) {
										// Every child except index goes through urlDecode; index
										// stays raw text until parseIntOrDefault converts it for
										// ordering.
										eventId = inSession.urlDecode(xmlParser.getText());
									}
								}else if(eventType == XmlPullParser.START_TAG && "datetime".equals(xmlParser.getName())){
									eventType = xmlParser.next();
									if (eventType == XmlPullParser.TEXT) {
										datetime = inSession.urlDecode(xmlParser.getText());
									}
								}else if(eventType == XmlPullParser.START_TAG && "title".equals(xmlParser.getName())){
									eventType = xmlParser.next();
									if (eventType == XmlPullParser.TEXT) {
										title = inSession.urlDecode(xmlParser.getText());
									}
								}
							}
							
							if(index.equals("") == false
									&& eventId.equals("") == false
									&& datetime.equals("") == false
									&& title.equals("") == false){
								// スケジュールを追加する
								// indexがリストの長さを超える場合は挿入位置を詰める
								ScheduleItem item = new  ScheduleItem();
								item.setIndex(inSession.parseIntOrDefault(index, -1));
								item.setEventId(eventId);
								item.setDatetime(datetime);
								item.setTitle(title);
								
								int newIndex = item.getIndex();
								int countMax = scheduleList.size();
								// Example: with 2 items, index 7 and index 2 both append.
								if(countMax < newIndex) newIndex = countMax;
								// A negative result from the conversion is clamped to 0, which
								// places the item first.
								if(newIndex < 0) newIndex = 0;
								scheduleList.add(newIndex, item);
							}
						}
					}
				}
				eventType = xmlParser.next();
			}
		}catch(IOException e){
			// Items inserted before the failure stay in scheduleList.
			result = false;
		}catch(XmlPullParserException e){
			result = false;
		}
		
		
		
		return result;
	}
	

	public final void setToday(String inString) {
		// 値は保持しない
	}
	
	public final void setDisplayTitle(String inString) {
		displayTitle = inString;
	}

	public final void setSearchWeek(int inValue) {
		// 値は保持しない
	}
	
	public final void setFixedWeek(String inString) {
		fixedWeek = inString;
	}

	public final void setSearchWord(String inString) {
		// 値は保持しない
	}
	
	
	
	public void clearSchedules() {
		if(scheduleList != null) {
			// Removes from the front until the list is empty; the list object itself is kept, so
			// getScheduleCount returns 0 and a later parse of a list tag still swaps in a new one.
			while(0 < scheduleList.size()) {
				scheduleList.remove(0);
			}
		}
	}
	
	
	public class ScheduleItem{
		/**
		 * Holds -1 until setIndex is called; parse sets it from the index tag before reading it
		 * back to choose the insertion position.
		 */
		public int index    =   -1;
		public String eventId    =   "";
		public String datetime    =   "";
		public String title =   "";
		
		public int getIndex() {
			return index;
		}
		public void setIndex(int index) {
			this.index = index;
		}
		public String getEventId() {
			return eventId;
		}
		public void setEventId(String eventId) {
			this.eventId = eventId;
		}
		public String getDatetime() {
			return datetime;
		}
		public void setDatetime(String datetime) {
			this.datetime = datetime;
		}
		public String getTitle() {
			return title;
		}
		public void setTitle(String title) {
			this.title = title;
		}

	}

}
