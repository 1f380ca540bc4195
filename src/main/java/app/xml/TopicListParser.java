/*
 * Reads a UTF-8 XML topic listing with an Android pull parser into a display title, a page value,
 * a next-page value and a list of TopicItem entries. parse walks the events once; inside
 * topic_list, each topic_head start tag appends a blank item, and the field tags that follow write
 * into that most recent item through the index-based setters at the end of the class. Items keep
 * the order in which their topic_head tags arrive, not the order of their index values. The list
 * lives as long as the parser, so a second parse call appends to the topics of the first.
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

public class TopicListParser {
	private String displayTitle = "";
	private String page = "";
	private String nextPage = "";
	/**
	 * Created once with the parser and never cleared by parse, so counts and positions span every
	 * parse call on this instance.
	 */
	private List<TopicItem> topics = new ArrayList<TopicItem>();
	
	/**
	 * One topic's values as text from the response; index is -1 until an index tag sets it, and
	 * values stay empty strings for tags that never appear.
	 */
	public class TopicItem {
		private int index = -1;
		private String topicId = "";
		private String title = "";
		private String typeName = "";
		private String noComment = "";
		private String anonymous = "";
		private String updatedBy = "";
		private String updatedAt = "";
		
		public int getIndex() { return index; }
		void setIndex(int index) { this.index = index; }
		public String getTopicId() { return topicId; }
		void setTopicId(String TopicId) { this.topicId = TopicId; }
		public String getTitle() { return title; }
		void setTitle(String title) { this.title = title; }
		void setTypeId(int typeId) {  }
		public String getTypeName() { return typeName; }
		void setTypeName(String typeName) { this.typeName = typeName; }
		public String getNoComment() { return noComment; }
		void setNoComment(String noComment) { this.noComment = noComment; }
		public String getAnonymous() { return anonymous; }
		void setAnonymous(String anonymous) { this.anonymous = anonymous; }
		void setCommentNum(int commentNum) { }
		void setAttachment(String attachment) { }
		public String getUpdatedBy() { return updatedBy; }
		void setUpdatedBy(String updatedBy) { this.updatedBy = updatedBy; }
		public String getUpdatedAt() { return updatedAt; }
		void setUpdatedAt(String updatedAt) { this.updatedAt = updatedAt; }
		void setProjectName(String projectName) { }
	}
	
	/**
	 * Appends an empty item for the field tags that follow to fill; parse relies on it being the
	 * last element.
	 */
	private void addTopic() {
		TopicItem item = new TopicItem();
		topics.add(item);
	}
	
	/**
	 * Any IOException or XmlPullParserException ends parsing and returns false. Topics read before
	 * the error stay in the list.
	 */
	public boolean parse(LoginSession session, InputStream xml) {
		try{
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(xml, "UTF-8");
			
			// eventType tracks the current event; each branch reads the text after a matched start
			// tag, and the next() at the bottom of the loop steps past what the branch left.
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG
						&& "today".equals(parser.getName())) {
					// One next() reaches the text; for an empty element it lands on END_TAG, and
					// the value is not changed.
					if (parser.next() == XmlPullParser.TEXT)
						setToday(parser.getText());
				} else if (eventType == XmlPullParser.START_TAG
						&& "display_title".equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT)
						setDisplayTitle(session.urlDecode(parser.getText()));
				} else if (eventType == XmlPullParser.START_TAG
						&& "page".equals(parser.getName())) {
					// page is kept as text, so no number parsing can fail here.
					if (parser.next() == XmlPullParser.TEXT)
						setPage(parser.getText());
				} else if (eventType == XmlPullParser.START_TAG
						&& "next_page".equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT)
						setNextPage(parser.getText());
				} else if (eventType == XmlPullParser.START_TAG
						&& "topic_list".equals(parser.getName())) {
					// tmpCount points at the item that field tags write into. It starts at 0 for
					// each topic_list, so fields before the first topic_head go to position 0, and
					// the setters ignore them only while the list is empty.
					int tmpCount = 0;
					while (eventType != XmlPullParser.END_DOCUMENT) {
						eventType = parser.next();
						// Only the topic_list end tag ends this loop; topic_head end tags need no
						// handling because the next topic_head moves tmpCount on.
						if (eventType == XmlPullParser.END_TAG
								&& "topic_list".equals(parser.getName())) {
							break;
						}
						if (eventType == XmlPullParser.START_TAG
								&& "topic_head".equals(parser.getName())) {
							addTopic();
							// The new item is the last one, at size minus 1: with two topics
							// already listed, the third topic_head sets tmpCount to 2.
							tmpCount = getTopicCount() - 1;
						} else if (eventType == XmlPullParser.START_TAG
								&& "index".equals(parser.getName())) {
							eventType = parser.next();
							// -1 is passed as the default, which matches the value of an unset
							// index.
							if (eventType == XmlPullParser.TEXT)
								setIndex(tmpCount, session.parseIntOrDefault(parser.getText(), -1));
						} else if (eventType == XmlPullParser.START_TAG
								&& "topic_id".equals(parser.getName())) {
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT)
								setTopicId(tmpCount, parser.getText());
						} else if (eventType == XmlPullParser.START_TAG
								&& "project_name".equals(parser.getName())) {
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT)
								setProjectName(tmpCount, session.urlDecode(parser.getText()));
						} else if (eventType == XmlPullParser.START_TAG
								&& "title".equals(parser.getName())) {
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT)
								setTitle(tmpCount, session.urlDecode(parser.getText()));
						} else if (eventType == XmlPullParser.START_TAG
								&& "type_id".equals(parser.getName())) {
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT)
								setTypeId(tmpCount, session.parseIntOrDefault(parser.getText(), -1));
						} else if (eventType == XmlPullParser.START_TAG
								&& "type_name".equals(parser.getName())) {
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT)
								setTypeName(tmpCount, session.urlDecode(parser.getText()));
						} else if (eventType == XmlPullParser.START_TAG
								&& "no_comment".equals(parser.getName())) {
							// title, type_name, project_name and updated_by pass through
							// session.urlDecode; topic_id, no_comment, anonymous, attachment and
							// updated_at are kept as received.
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT)
								setNoComment(tmpCount, parser.getText());
						} else if (eventType == XmlPullParser.START_TAG
								&& "anonymous".equals(parser.getName())) {
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT)
								setAnonymous(tmpCount, parser.getText());
						} else if (eventType == XmlPullParser.START_TAG
								&& "comment_num".equals(parser.getName())) {
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT)
								setCommentNum(tmpCount, session.parseIntOrDefault(parser.getText(), -1));
						} else if (eventType == XmlPullParser.START_TAG
								&& "attachment".equals(parser.getName())) {
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT)
								setAttachment(tmpCount, parser.getText());
						} else if (eventType == XmlPullParser.START_TAG
								&& "updated_by".equals(parser.getName())) {
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT)
								setUpdatedBy(tmpCount, 
										session.urlDecode(parser.getText()));
						} else if (eventType == XmlPullParser.START_TAG
								&& "updated_at".equals(parser.getName())) {
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT)
								setUpdatedAt(tmpCount, parser.getText());
						}
					}
				}
				// Also runs after the topic_list loop stops on its end tag, so scanning resumes
				// with the next event.
				eventType = parser.next();
			}
		} catch (IOException e) {
			return false;
		} catch (XmlPullParserException e) {
			return false;
		}
		return true;
	}
	
	public String getDisplayTitle() { return displayTitle; }
	void setDisplayTitle(String displayTitle) { this.displayTitle = displayTitle; }
	public String getPage() { return page; }
	void setPage(String page) { this.page = page; }
	void setToday(String today) {  }
	public String getNextPage() { return nextPage; }
	void setNextPage(String nextPage) { this.nextPage = nextPage; }
	
	public int getTopicCount() { return topics.size(); }
	/**
	 * Returns the list itself, not a copy, so changes made by a caller alter what this parser
	 * holds and reports.
	 */
	public List<TopicItem> getTopics() { return topics; }
	/**
	 * Each index-based setter below writes into the item at ix only when ix is below the list
	 * size. Out-of-range positions are ignored: ix 0 with an empty list does nothing.
	 */
	void setIndex(int ix, int index) {
		if (topics.size() > ix)
			topics.get(ix).setIndex(index);
	}
	void setTopicId(int ix, String topicId) { 
		if (topics.size() > ix)
			topics.get(ix).setTopicId(topicId);
	}
	void setTitle(int ix, String title) {
		if (topics.size() > ix)
			topics.get(ix).setTitle(title);
	}
	void setTypeId(int ix, int typeId) {
		if (topics.size() > ix)
			topics.get(ix).setTypeId(typeId);
	}
	void setTypeName(int ix, String typeName) {
		if (topics.size() > ix)
			topics.get(ix).setTypeName(typeName);
	}
	void setNoComment(int ix, String noComment) {
		if (topics.size() > ix)
			topics.get(ix).setNoComment(noComment);
	}
	void setAnonymous(int ix, String anonymous) {
		if (topics.size() > ix)
			topics.get(ix).setAnonymous(anonymous);
	}
	void setCommentNum(int ix, int commentNum) {
		if (topics.size() > ix)
			topics.get(ix).setCommentNum(commentNum);
	}
	void setAttachment(int ix, String attachment) {
		if (topics.size() > ix)
			topics.get(ix).setAttachment(attachment);
	}
	void setUpdatedBy(int ix, String updatedBy) {
		if (topics.size() > ix)
			topics.get(ix).setUpdatedBy(updatedBy);
	}
	void setUpdatedAt(int ix, String updatedAt) {
		if (topics.size() > ix)
			topics.get(ix).setUpdatedAt(updatedAt);
	}
	void setProjectName(int ix, String projectName) {
		if (topics.size() > ix)
			topics.get(ix).setProjectName(projectName);
	}
}
