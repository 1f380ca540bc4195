/*
 * Fills a MemberListParser from member list XML in a single forward pass over pull events.
 * Top-level leaf elements set the title and the declared number directly. Inside
 * message_member_list, each message_member start tag appends a blank entry, and later child values
 * go to the newest entry through setters that check the position against the list size. The
 * declared number is stored as read and is never compared with the number of entries.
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

/**
 * Reads a message member list document into a title, a declared member number and member entries.
 * parse returns false on I/O and XML errors; parsing ends there, and the entries read so far are
 * kept.
 */
public class MemberListParser {
	/**
	 * Stays -1 until a message_member_num element with text is read; -1 is also the fallback
	 * passed when that text is parsed.
	 */
	private int memberNum;
	private List<MemberListParser.MemberEntry> members;
	private String title;

	public MemberListParser() {
		title = "";
		memberNum = -1;
		members = new ArrayList<>();
	}

	private void addMember() {
		MemberListParser.MemberEntry entry = new MemberListParser.MemberEntry();
		members.add(entry);
	}

	public String getTitle() {
		return title;
	}

	public int getMemberNum() {
		return memberNum;
	}

	/**
	 * Returns the internal list itself, so caller changes are visible to the parser and are kept
	 * through later parse calls.
	 */
	public List<MemberListParser.MemberEntry> getMembers() {
		return members;
	}

	public boolean parse(LoginSession session, InputStream is) {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");
			for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
				// today
				if (eventType == XmlPullParser.START_TAG && "today".equals(parser.getName())) {
					eventType = parser.next();
					if (eventType == XmlPullParser.TEXT) {
						onToday(parser.getText());
					}
				}
				// display_title
				else if (eventType == XmlPullParser.START_TAG && "display_title".equals(parser.getName())) {
					eventType = parser.next();
					if (eventType == XmlPullParser.TEXT) {
						setTitle(session.urlDecode(parser.getText()));
					}
				}
				// message_member_num
				else if (eventType == XmlPullParser.START_TAG && "message_member_num".equals(parser.getName())) {
					eventType = parser.next();
					if (eventType == XmlPullParser.TEXT) {
						setMemberNum(session.parseIntOrDefault(parser.getText(), -1));
					}
				}
				// message_member_list
				else if (eventType == XmlPullParser.START_TAG && "message_member_list".equals(parser.getName())) {
					// index is 0 before the first message_member; with no entry yet, the size
					// checks in the setters drop such values. index never goes below 0 here, since
					// after addMember the count is at least 1.
					int index = 0;
					while (eventType != XmlPullParser.END_DOCUMENT) {
						eventType = parser.next();
						if (eventType == XmlPullParser.END_TAG && "message_member_list".equals(parser.getName())) {
							break;
						}
						// message_member
						if (eventType == XmlPullParser.START_TAG && "message_member".equals(parser.getName())) {
							addMember();
							// The new entry is last; for example, the second message_member gives
							// a count of 2 and an index of 1.
							index = getMemberCount() - 1;
						}
						// index
						else if (eventType == XmlPullParser.START_TAG && "index".equals(parser.getName())) {
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT && index >= 0) {
								setIndex(index, session.parseIntOrDefault(parser.getText(), -1));
							}
						}
						// user_id
						else if (eventType == XmlPullParser.START_TAG && "user_id".equals(parser.getName())) {
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT && index >= 0) {
								setUserId(index, parser.getText());
							}
						}
						// user_name
						else if (eventType == XmlPullParser.START_TAG && "user_name".equals(parser.getName())) {
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT && index >= 0) {
								setUserName(index, session.urlDecode(parser.getText()));
							}
						}
						// has_photo
						else if (eventType == XmlPullParser.START_TAG && "has_photo".equals(parser.getName())) {
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT && index >= 0) {
								setHasPhoto(index, parser.getText());
							}
						}
						// read_flag
						else if (eventType == XmlPullParser.START_TAG && "read_flag".equals(parser.getName())) {
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT && index >= 0) {
								setReadFlag(index, parser.getText());
							}
						}
					}
				}
			}
		} catch (IOException | XmlPullParserException err) {
			return false;
		}
		return true;
	}

	private void setTitle(String title) {
		this.title = title;
	}

	private void setMemberNum(int memberNum) {
		this.memberNum = memberNum;
	}

	/**
	 * Writes only when the position lies inside the list; with two entries, positions 0 and 1 are
	 * written and 2 is ignored. The other member setters below follow the same rule.
	 */
	private void setHasPhoto(int index, String hasPhoto) {
		if(members.size() > index) {
			members.get(index).setHasPhoto(hasPhoto);
		}
	}

	private void setIndex(int index, int idx) {
		if(members.size() > index) {
			members.get(index).setIndex(idx);
		}
	}

	private void setReadFlag(int index, String readFlag) {
		if(members.size() > index) {
			members.get(index).setReadFlag(readFlag);
		}
	}

	private void setUserId(int index, String userId) {
		if(members.size() > index) {
			members.get(index).setUserId(userId);
		}
	}

	private void setUserName(int index, String userName) {
		if(members.size() > index) {
			members.get(index).setUserName(userName);
		}
	}

	/**
	 * Called with the raw, undecoded today text for each today element that has text; it does
	 * nothing here and can be overridden by a subclass.
	 */
	protected void onToday(String today) {

	}

	public int getMemberCount() {
		return members.size();
	}

	/**
	 * Inner non-static class tied to its MemberListParser. Its strings start empty and stay empty
	 * when their element is missing or empty, since only a TEXT event sets them.
	 */
	public class MemberEntry {
		private String userId;
		private String userName;
		private String readFlag;

		protected MemberEntry() {
			userId = "";
			userName = "";
			readFlag = "";
		}

		public String getReadFlag() {
			return readFlag;
		}

		public String getUserId() {
			return userId;
		}

		public String getUserName() {
			return userName;
		}

		protected void setHasPhoto(String hasPhoto) {

		}

		protected void setIndex(int index) {

		}

		protected void setReadFlag(String readFlag) {
			this.readFlag = readFlag;
		}

		protected void setUserId(String userId) {
			this.userId = userId;
		}

		protected void setUserName(String userName) {
			this.userName = userName;
		}
	}
}
