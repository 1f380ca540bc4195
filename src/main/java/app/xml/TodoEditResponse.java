package app.xml;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.form.LoginSession;

public class TodoEditResponse {
	public String displayTitle = "";
	
	/**
	 * Filled by rank_list parsing and never cleared here, so a second rank_list, or a second parse
	 * on the same object, appends after the earlier ranks.
	 */
	public List<Member> ranks = new ArrayList<Member>();
	/**
	 * Each field-item Member starts empty and is replaced, not updated, when parseItem returns for
	 * its tag. A tag absent from the response therefore leaves the empty default in place.
	 */
	public Member name = new Member();
	public Member timelimitDate = new Member();
	public Member timelimitFlag = new Member();
	public Member rankItem = new Member();
	public Member body = new Member();
	/**
	 * Value setters change the Member object held at the moment of the call, so after parse they
	 * act on the item parseItem returned, not on the initial default.
	 */
	public void setRankItemValue(String value){rankItem.setValue(value);}
	public final void setRankItem(Member _rankItem){rankItem = _rankItem;}
	public final void setTimelimitDate(Member _timelimitDate){timelimitDate = _timelimitDate;}
	public void setTimelimitDateValue(String value){timelimitDate.setValue(value);}
	public final void setTimelimitFlag(Member _timelimitFlag){timelimitFlag = _timelimitFlag;}
	public void setTimelimitFlagValue(String value){timelimitFlag.setValue(value);}
	
	public final void setCanChangeTodoUser(String canChangeTodoUser){}

	/**
	 * Returns 0 when ranks is null; the other rank methods read ranks without this check.
	 */
	public final int getRankCount(){
		if(this.ranks == null){
			return 0;
		}
		return ranks.size();
	}
	/**
	 * Writes only when rankIndex is below the size; with 2 ranks, index 2 is ignored. A negative
	 * index passes the check and makes get throw.
	 */
	public final void setRankIndex(int rankIndex, int value){
		if(ranks.size() > rankIndex){
			ranks.get(rankIndex).setIndex(value);
		}
	}
	/**
	 * Same bounds rule as setRankIndex. The rank_id text is kept as the Member's code, which
	 * getRankId reads back.
	 */
	public final void setRankId(int rankIndex, String value){
		if(ranks.size() > rankIndex){
			ranks.get(rankIndex).setCode(value);
		}
	}
	public final void setRankName(int rankIndex, String value){
		if(ranks.size() > rankIndex){
			ranks.get(rankIndex).setName(value);
		}
	}
	public final void addRank(){
		Member member = new Member();
		ranks.add(member);
	}
	
	public final void setName(Member name){this.name = name;}
	public void setNameValue(String value){name.setValue(value);}
	
	public final void setBody(Member body){this.body = body;}
	public void setBodyValue(String value){body.setValue(value);}

	public final void setTodoId(String value){}
	public final void setUserId(String value){}
	public final void setUserName(String value){}
	public final void setToday(String value){}

    /**
     * Consumes child events up to the closing tag named thisName, copying type into the Member's
     * code, limit into its name, value into its value and required into its required flag.
     * eventType is a local copy, so the caller's variable still holds START_TAG afterwards, and
     * the caller's own next call resumes after this element. Any exception ends the loop and
     * returns the Member filled so far, and parse is not told of the error.
     */
    public final Member parseItem(XmlPullParser parser, int eventType, String thisName, LoginSession session){
		
		Member item = new Member();
		
		try{
			while (eventType != XmlPullParser.END_DOCUMENT) {
				eventType = parser.next();
				if (eventType == XmlPullParser.END_TAG) {
					if(thisName.equals(parser.getName())) break;
				} else if (eventType == XmlPullParser.START_TAG) {
					if("type".equals(parser.getName())){
						eventType = parser.next();
						if(eventType == XmlPullParser.TEXT){
							item.setCode(session.urlDecode(parser.getText()));
						}
						// continue skips the remaining tag checks, so these four if blocks act as
						// an else-if chain, and an unknown child tag is passed over.
						continue;
					}
					if("limit".equals(parser.getName())){
						eventType = parser.next();
						if(eventType == XmlPullParser.TEXT){
							item.setName(session.urlDecode(parser.getText()));
						}
						continue;
					}
					if("value".equals(parser.getName())){
						eventType = parser.next();
						if(eventType == XmlPullParser.TEXT){
							item.setValue(session.urlDecode(parser.getText()));
						}
						continue;
					}
					if("required".equals(parser.getName())){
						eventType = parser.next();
						if(eventType == XmlPullParser.TEXT){
							item.setRequired(session.urlDecode(parser.getText()));
						}
						continue;
					}
				}
			}
		}catch(Exception ex){
        	
        }
		return item;
	}
	/**
	 * Parse errors end the parse with a false return, and fields keep whatever was read before
	 * the failure. Exceptions other than the two caught ones pass to the caller.
	 */
	public boolean parse(LoginSession session, InputStream inputStream) {
        try {
        	XmlPullParser parser = Xml.newPullParser();
        	parser.setInput(inputStream, "UTF-8");
        	
        	int eventType = parser.getEventType();
        	while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                	
                	if ("today".equals(parser.getName())) {
                		eventType = parser.next();//Text
                		if(eventType == XmlPullParser.TEXT){
                			setToday(parser.getText());
                		}
                    }else if("display_title".equals(parser.getName())) {
                		eventType = parser.next();//Text
                		if(eventType == XmlPullParser.TEXT){
                			setDisplayTitle(session.urlDecode(parser.getText()));
                		}
                	}else if ("project_list".equals(parser.getName())) {
                    	//スキップ
                    	while (eventType != XmlPullParser.END_DOCUMENT) {
                    		//何もしない
                        	eventType = parser.next();
                        	// Every event up to the closing project_list tag is discarded,
                        	// including its text and nested tags.
                        	if (eventType == XmlPullParser.END_TAG) {
                        		if("project_list".equals(parser.getName())) break;
                            }
                    	}
                    }else if ("category_list".equals(parser.getName())) {
                    	//スキップ
                    	while (eventType != XmlPullParser.END_DOCUMENT) {
                    		//何もしない
                        	eventType = parser.next();
                        	if (eventType == XmlPullParser.END_TAG) {
                        		if("category_list".equals(parser.getName())) break;
                            }
                    	}
                    }else if ("rank_list".equals(parser.getName())) {
                    	//ランクリストはタグを解析
                    	int rankIndex = 0;
                    	while (eventType != XmlPullParser.END_DOCUMENT) {
                        	eventType = parser.next();
                        	if (eventType == XmlPullParser.END_TAG) {
                        		if("rank_list".equals(parser.getName())) break;
                        	}else if (eventType == XmlPullParser.START_TAG) {
                        		// Each rank start tag appends an empty Member and points rankIndex
                        		// at it, so the index, rank_id and rank_name tags that follow fill
                        		// the newest rank. Before the first rank, rankIndex is 0, which
                        		// writes into the first entry only if ranks already holds entries
                        		// from earlier.
                        		if ("rank".equals(parser.getName())) {
                        			addRank();
                        			rankIndex = getRankCount() - 1;
                        		}else if ("index".equals(parser.getName())) {
                            		eventType = parser.next();//Text
                            		if(eventType == XmlPullParser.TEXT){
                                		setRankIndex(rankIndex, session.parseIntOrDefault(parser.getText(), -1));
                            		}
                            	}else if ("rank_id".equals(parser.getName())) {
                            		eventType = parser.next();//Text
                            		if(eventType == XmlPullParser.TEXT){
                                		// Unlike rank_name, rank_id is stored without urlDecode.
                                		setRankId(rankIndex, parser.getText());
                            		}
                            	}else if ("rank_name".equals(parser.getName())) {
                            		eventType = parser.next();//Text
                            		if(eventType == XmlPullParser.TEXT){
                                		setRankName(rankIndex, session.urlDecode(parser.getText()));
                            		}
                            	}
                        	}
                    	}
                    }else if ("todo_edit".equals(parser.getName())) {
                    	while (eventType != XmlPullParser.END_DOCUMENT) {
                        	eventType = parser.next();
                        	if (eventType == XmlPullParser.END_TAG) {
                        		if("todo_edit".equals(parser.getName())) break;
                        	}else if (eventType == XmlPullParser.START_TAG) {
                        		if ("todo_id".equals(parser.getName())) {
                            		eventType = parser.next();//Text
                            		if(eventType == XmlPullParser.TEXT){
                                		setTodoId(parser.getText());
                            		}
                        		}else if ("todo_category_id".equals(parser.getName()) ||
                        				  "project_id".equals(parser.getName())) {
                            		//無効
                            		eventType = parser.next();//Text
                            	}else if ("name".equals(parser.getName())) {
                            		// Passing parser.getName() while the parser sits on the name
                            		// start tag tells parseItem which closing tag ends the item.
                            		setName(parseItem(parser, eventType, parser.getName(), session));
                            	}else if ("user_id".equals(parser.getName())) {
                            		eventType = parser.next();//Text
                            		if(eventType == XmlPullParser.TEXT){
                                		setUserId(parser.getText());
                            		}
                            	}else if ("user_name".equals(parser.getName())) {
                            		eventType = parser.next();//Text
                            		if(eventType == XmlPullParser.TEXT){
                                		setUserName(session.urlDecode(parser.getText()));
                            		}
                            	}else if ("can_change_todo_user".equals(parser.getName())) {
                            		eventType = parser.next();//Text
                            		if(eventType == XmlPullParser.TEXT){
                                		setCanChangeTodoUser(parser.getText());
                            		}
                            	}else if ("todo_history_list".equals(parser.getName())) {
                            		// The history list is skipped entirely, and none of its
                            		// entries are stored.
                            		while (eventType != XmlPullParser.END_DOCUMENT) {
                            			eventType = parser.next();
                            			if (eventType == XmlPullParser.END_TAG) {
                            				if("todo_history_list".equals(parser.getName())) break;
                                        }
                            		}
                            	}else if ("timelimit_date".equals(parser.getName())) {
                            		setTimelimitDate(parseItem(parser, eventType, parser.getName(), session));
                            	}else if ("timelimit_flag".equals(parser.getName())) {
                            		setTimelimitFlag(parseItem(parser, eventType, parser.getName(), session));
                            	}else if ("rank".equals(parser.getName())) {
                            		setRankItem(parseItem(parser, eventType, parser.getName(), session));
                            	}else if ("body".equals(parser.getName())) {
                            		setBody(parseItem(parser, eventType, parser.getName(), session));
                            	}else if ("alarm_flag".equals(parser.getName())) {
                            		
                            		//使用していない
                            		while (eventType != XmlPullParser.END_DOCUMENT) {
                            			// Everything inside alarm_flag is consumed up to its
                            			// closing tag, and nothing is kept.
                            			eventType = parser.next();
                            			if (eventType == XmlPullParser.END_TAG) {
                            				if("alarm_flag".equals(parser.getName())) break;
                                        }
                            		}
                            	}
                        	}
                    	}
                    }
                }
	            eventType = parser.next();
	        }
        } catch (IOException | XmlPullParserException e) {
            return false;
        }
        return true;
	}
	/**
	 * Returns the code of the rank at that position, which is the rank_id text. An index at or
	 * past the size gives an empty string; for example, with 3 ranks, index 3 returns "".
	 */
	public String getRankId(int index){
		if(ranks.size() > index){
			return ranks.get(index).getCode();
		}else{
			return "";
		}
	}
	public String getRankValue(){
		return rankItem.getValue();
	}
	public String getTimelimitDateValue(){
		return timelimitDate.getValue();
	}
	public String getTimelimitFlagValue(){
		return timelimitFlag.getValue();
	}
	public List<Member> getRanks(){return ranks;}
	/**
	 * The length limit, which parseItem keeps as the item's name (from <limit>).
	 */
	public String getNameId(){return name.getName();}
	/** The required flag (from <required>). */
	public String getNameType(){return name.getRequired();}
	/**
	 * The label comes from the item's code, which parseItem fills from the type tag.
	 */
	public String getNameLabel(){return name.getCode();}
	public String getNameValue(){return name.getValue();}
	
	/**
	 * The body getters use the same mapping as the name item: the limit text for the id and the
	 * type text for the name.
	 */
	public String getBodyId(){return body.getName();}
	public String getBodyName(){return body.getCode();}
	public String getBodyValue(){return body.getValue();}
	
	public String getDisplayTitle(){return displayTitle;}
	/**
	 * parse calls this with the url-decoded display_title text.
	 */
	public final void setDisplayTitle(String _displayTitle){this.displayTitle = _displayTitle;}
}
