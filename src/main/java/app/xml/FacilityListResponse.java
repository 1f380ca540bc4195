/*
 * Reads a facility list response from an XML stream into a title, a next-page flag and an ordered
 * list of Member entries. parse walks the pull parser's events once. Top-level text tags go
 * through setters. A facility_list element starts a nested loop that builds one Member per
 * complete facility and inserts it at the position its index asks for. Only the title, the flag
 * and the list are kept, because the today, page and message setters store nothing. Callers run
 * parse first and then read the results through the getters.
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

public class FacilityListResponse {
	public String displayTitle = "";
	public boolean nextPage = false;
	/**
	 * Stays null until a facility_list tag is parsed. Each facility_list tag replaces it with a
	 * new empty list, so a second list in one document discards the entries of the first.
	 */
	public List<Member> facilities = null;//これだけ特殊
	public final void setToday(String today){}
	public final void setDisplayTitle(String _disaplyTitle){
		this.displayTitle = _disaplyTitle;
	}
	public final void setPage(int value){}
	public final void setNextPage(boolean value){this.nextPage = value;}
	public void setMessage(String message){}
	public void clearFacilities(){
		if(this.facilities != null){
			this.facilities.clear();
		}
	}
	public List<Member> getFacilities(){return this.facilities;}
	/**
	 * Treats the null list of a response without facility_list as empty, so callers can count
	 * before checking getFacilities for null.
	 */
	public int getFacilityCount(){
		if(this.facilities == null){
			return 0;
		}
		return this.facilities.size();
	}
	public boolean hasNextPage(){return this.nextPage;}
	public boolean parse(LoginSession session, InputStream inputStream) {
		boolean success = true;
			
		//ＸＭＬ解析
        try {
        	XmlPullParser parser = Xml.newPullParser();
        	parser.setInput(inputStream, "UTF-8");
        	
        	int eventType = parser.getEventType();
        	while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                	
                	// Each text branch advances one event and stores the text only when that event
                	// is TEXT. An empty element yields END_TAG instead and leaves the field
                	// unchanged, and the next call at the bottom of the loop then moves past the
                	// closing tag.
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
                	}else if ("page".equals(parser.getName())) {
                		eventType = parser.next();//Text
                		if(eventType == XmlPullParser.TEXT){
                			setPage(session.parseIntOrDefault(parser.getText(), -1));
                		}
                	}else if ("next_page".equals(parser.getName())) {
                		eventType = parser.next();//Text
                		if(eventType == XmlPullParser.TEXT){
                			// Any casing of true sets the flag; every other text, including a
                			// misspelled value, sets it false.
                			setNextPage("true".equalsIgnoreCase(parser.getText()));
                		}
	            	}else if ("message".equals(parser.getName())) {
	            		eventType = parser.next();//Text
	            		if(eventType == XmlPullParser.TEXT){
	            			setMessage(session.urlDecode(parser.getText()));
	            		}
                	}else if ("facility_list".equals(parser.getName())) {
                		this.facilities = new ArrayList<>();
                    	while (eventType != XmlPullParser.END_DOCUMENT) {
                        	eventType = parser.next();
                        	if (eventType == XmlPullParser.END_TAG) {
                        		if("facility_list".equals(parser.getName())) break;
                        	}else if (eventType == XmlPullParser.START_TAG) {
                        		if ("facility".equals(parser.getName())) {
    	                    		// These are reset for each facility element, so values never
    	                    		// carry from one facility into the next. A child tag repeated
    	                    		// inside one facility keeps its last text.
    	                    		String index = "";
    	                    		String facilityId = "";
    	                    		String facilityName = "";
    	                        	while (eventType != XmlPullParser.END_DOCUMENT) {
    	                            	eventType = parser.next();
    	                            	if (eventType == XmlPullParser.END_TAG) {
    	                            		if("facility".equals(parser.getName())) break;
    	                            	}else if (eventType == XmlPullParser.START_TAG) {
    		                        		if ("index".equals(parser.getName())) {
    		                        			eventType = parser.next();//Text
    		                            		if(eventType == XmlPullParser.TEXT){
    		                            			index = parser.getText();
    		                            		}
    		                            	}else if ("facility_id".equals(parser.getName())) {
    		                            		eventType = parser.next();//Text
    		                            		if(eventType == XmlPullParser.TEXT){
    		                            			facilityId = parser.getText();
    		                            		}
    		                            	}else if ("facility_name".equals(parser.getName())) {
    		                            		eventType = parser.next();//Text
    		                            		if(eventType == XmlPullParser.TEXT){
    		                            			facilityName = session.urlDecode(parser.getText());
    		                            		}
    		                            	}
    	                            	}
    	                        	}
    	                        	// A facility that lacks any of the three values, or has an
    	                        	// empty one, is dropped without changing the return value.
    	                        	if(!index.equals("") &&
										   !facilityId.equals("") &&
										   !facilityName.equals("")
								){
    	                        		Member member = new Member();
    	                        		// Text that is not a decimal integer makes parseInt throw
    	                        		// NumberFormatException, which the catch below does not
    	                        		// cover, so it leaves parse.
    	                        		member.setIndex(Integer.parseInt(index));
    	                        		member.setId(facilityId);
    	                        		member.setName(facilityName);

										// An index past the end is clamped to size,
										// so the new entry is appended after the current last one.
										// For example, with 3 entries and index 5 the position is
										// 3; with 0 entries and index 2 it is 0. An index equal to
										// the size appends, so indices 0, 1, 2 in order keep
										// document order. A negative index makes add throw.
										int targetPosition = member.getIndex();
										int facilityCount = this.facilities.size();
										if(targetPosition > facilityCount){
											targetPosition = facilityCount;
										}
    	                        		// add shifts the entries at and after the position to the
    	                        		// right. For example, indices 2 then 0 end as [0, 2], and
    	                        		// two entries that both have index 0 end with the later
    	                        		// one first.
    	                        		this.facilities.add(targetPosition, member);//Index の位置に挿入
									}
                            	}
                        	}
                    	}
                	}
                }
                eventType = parser.next();
        	}
        }catch(IOException | XmlPullParserException ex) {
        	// Fields keep whatever was read before the failure, so on false the list may hold only
        	// some of the facilities.
        	success = false;
        }
        return success;
	}
	public String getDisplayTitle(){return this.displayTitle;}
}
