/*
 * Parses a message-list XML response into a page title, a more-pages flag and an ordered list of
 * message headers. parse walks the pull-parser events once and, for each recognised start tag,
 * reads the single event that follows it. On message_list it passes each message_head start tag to
 * parseMessageHead, which consumes events up to that header's end tag on the same parser. Because
 * both methods share the parser's position, each one returns with the parser on the last event it
 * read, and the caller's next() moves past it. Text goes through the session for URL decoding or
 * integer parsing, and today, page and three header fields are read but then dropped.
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

public class MessageList {

	private String displayTitle = "";
	private boolean nextPage = false;
	/**
	 * Headers in document order. parse only appends and never clears, so two parse calls on one
	 * object leave the headers of both documents here.
	 */
	private List<MessageHead> messages = new ArrayList<>();

	/**
	 * An XML or IO error ends parsing and returns false. Headers completed before the error stay in
	 * messages, and a header cut off partway is never added.
	 */
	public boolean parse(LoginSession session,InputStream inputStream){
		try{
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(inputStream,"UTF-8");
			int i = parser.getEventType();
			// i holds the current event type. Each branch leaves the parser on the last event it
			// read, and the next() at the bottom of the loop steps past that event.
			while(i!=XmlPullParser.END_DOCUMENT){

				if(i == XmlPullParser.START_TAG){

					// Tags are matched by name wherever this loop sees them. Tags inside
					// message_list never reach this switch, because the inner loop consumes them,
					// and unknown tags are stepped over.
					switch(parser.getName()){
						case "today":
							// next() moves onto the element's content without updating i, and the
							// stale value is overwritten at the bottom of the loop. An empty
							// element gives END_TAG here, so the setter is not called.
							if (parser.next() == XmlPullParser.TEXT) {
								setToday(parser.getText());
							}
							break;
						case "display_title":
							if (parser.next() == XmlPullParser.TEXT) {
								setDisplayTitle(session.urlDecode(parser.getText()));
							}
							break;
						case "page":
							if (parser.next() == XmlPullParser.TEXT) {
								setPage(session.parseIntOrDefault(parser.getText(), -1));
							}
							break;
						case "next_page":
							if (parser.next() == XmlPullParser.TEXT) {
								// Only the text true, in any letter case, gives true, so 1 or yes
								// store false. An empty element leaves the previous value.
								setNextPage("true".equalsIgnoreCase(parser.getText()));
							}
							break;
						case "message_list":
							// Starts on the message_list start tag and runs until its matching end
							// tag. Text, whitespace and any tag other than message_head between
							// headers are skipped.
							while(i!=XmlPullParser.END_TAG || !"message_list".equals(parser.getName())){

								if(i==XmlPullParser.START_TAG && "message_head".equals(parser.getName())){
									// parseMessageHead returns with the parser on that header's
									// end tag. i still holds START_TAG here, but the next() below
									// replaces it with the event after the header.
									messages.add(parseMessageHead(session, parser, i));
								}

								i=parser.next();
							}
						break;
					}

				}
				i=parser.next();
			}
		}catch(IOException | XmlPullParserException e){
			return false;
		}

		return true;
	}

	/**
	 * Builds one header, starting on its message_head start tag (passed as i) and stopping on the
	 * matching end tag. A field tag that appears twice keeps its last text, and field names are
	 * matched at any depth inside the header.
	 */
	private MessageHead parseMessageHead(LoginSession session,XmlPullParser parser,int i) throws IOException, XmlPullParserException{
		MessageHead message = new MessageHead();

		// The first pass sees the message_head start tag itself, which matches no case and is
		// simply stepped over.
		while(i != XmlPullParser.END_TAG || !"message_head".equals(parser.getName())){

			if(i==XmlPullParser.START_TAG){

				switch(parser.getName()) {
					case "message_title":
						if(parser.next()==XmlPullParser.TEXT){
							message.setMessageTitle(session.urlDecode(parser.getText()));
						}
						break;
					case "daily_report_id":
						if(parser.next()==XmlPullParser.TEXT){
							message.setDailyReportId(parser.getText());
						}
						break;
					case "message_id":
						if(parser.next()==XmlPullParser.TEXT){
							message.setMessageId(parser.getText());
						}
						break;
					case "message_flag":
						if(parser.next()==XmlPullParser.TEXT){
							message.setMessageFlag("true".equalsIgnoreCase(parser.getText()));
						}
						break;
					case "read_flag":
						if(parser.next()==XmlPullParser.TEXT){
							message.setReadFlag("true".equalsIgnoreCase(parser.getText()));
						}
						break;
					case "last_comment_user_id":
						if(parser.next()==XmlPullParser.TEXT){
							message.setLastCommentUserId(parser.getText());
						}
						break;
					case "last_comment_user_name":
						if(parser.next()==XmlPullParser.TEXT){
							message.setLastCommentUserName(session.urlDecode(parser.getText()));
						}
						break;
					case "last_commented_at":
						if(parser.next()==XmlPullParser.TEXT){
							message.setLastCommentedAt(parser.getText());
						}
						break;
					case "index":
						if(parser.next()==XmlPullParser.TEXT){
							message.setIndex(session.parseIntOrDefault(parser.getText(), -1));
						}
						break;
					case "message_member_num":
						if(parser.next()==XmlPullParser.TEXT){
							message.setMemberNum(session.parseIntOrDefault(parser.getText(),-1));
						}
						break;
				}
			}

			i=parser.next();
		}
		return message;
	}

	// 値は保持しない
	private void setToday(String value){}

	private void setDisplayTitle(String value){
		displayTitle = value;
	}

	// 値は保持しない
	private void setPage(int value){}

	private void setNextPage(boolean value){
		nextPage = value;
	}

	public String getDisplayTitle() {
		return displayTitle;
	}

	public boolean isNextPage() {
		return nextPage;
	}

	public int getMessageCount(){
		return messages.size();
	}

	public List<MessageHead> getMessages() {
		// Returns the field itself, so callers that change the list change this object's contents.
		return messages;
	}

	/**
	 * Non-static inner class, so each header belongs to the MessageList that built it. A header
	 * missing a tag reports an empty string or false for that field.
	 */
	public class MessageHead{

		private String messageTitle = "";
		private String dailyReportId = "";
		private String messageId = "";
		private boolean messageFlag = false;
		private boolean readFlag = false;
		private String lastCommentUserName = "";
		private String lastCommentedAt = "";


		private void setMessageTitle(String value){
			this.messageTitle = value;
		}

		private void setDailyReportId(String value){
			this.dailyReportId = value;
		}

		public void setMessageId(String value){
			this.messageId = value;
		}

		public void setMessageFlag(boolean value){
			this.messageFlag = value;
		}

		public void setReadFlag(boolean value){
			this.readFlag = value;
		}

		// 値は保持しない
		public void setLastCommentUserId(String value){

		}

		public void setLastCommentUserName(String value){
			this.lastCommentUserName = value;
		}

		private void setLastCommentedAt(String value){
			this.lastCommentedAt = value;
		}

		// 値は保持しない
		public void setIndex(int value){

		}

		// 値は保持しない
		private void setMemberNum(int value){
		}

		public String getMessageTitle() {
			return messageTitle;
		}

		public String getDailyReportId() {
			return dailyReportId;
		}

		public String getMessageId() {
			return messageId;
		}

		public boolean isMessageFlag() {
			return messageFlag;
		}

		public boolean isReadFlag() {
			return readFlag;
		}

		public String getLastCommentUserName() {
			return lastCommentUserName;
		}

		public String getLastCommentedAt() {
			return lastCommentedAt;
		}
	}

}
