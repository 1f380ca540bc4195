/*
 * Reads a member list from an XML stream. parseXml copies the title and the declared member count,
 * then appends a Member for each minutes_member element and fills its user id and name through the
 * position-based setters. The declared count and the real list size are kept apart, so
 * getMemberCount and getListSize can disagree. Members accumulate across parseXml calls, since
 * nothing here clears the list.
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

public class MemberList {

	// XMLファイルのデータを格納するメンバ
	public String displayTitle = "";
	/**
	 * Stays -1 until a minutes_member_num tag supplies a value. It is the count the XML declares,
	 * not the number of entries: a file declaring 5 but listing 3 members gives getMemberCount 5
	 * and getListSize 3.
	 */
	public int memberCount = -1;
	public List<Member> members;

	// メンバーリストのメンバーのデータを格納する内部クラス
	public class Member {
		public String userId = "";
		public String userName = "";

		public Member(){
		}

		public String getUserId() { return this.userId; }
		public String getUserName() { return this.userName; }
		
		// インデックスは保持しない
		public void setIndex(int idx) { }
		public void setUserId(String userId) { this.userId = userId; }
		public void setUserName(String userName) { this.userName = userName; }
	}

	public MemberList() {
		members = new ArrayList<Member>();
	}

	// 取得メソッド
	public String getDisplayTitle() { return this.displayTitle; }
	/**
	 * Returns the live list, so changes made by the caller show up in this object.
	 */
	public List<Member> getMembers() { return this.members; }
	public int getMemberCount() { return this.memberCount; }

	// データ取り込み用のセット用メソッド
	public final void setToday(String text) {
	}
	public final void setDisplayTitle(String text) {
		this.displayTitle = text;
	}
	public final void setMemberCount(int memberCount) {
		this.memberCount = memberCount;
	}
	public final void setMemberIndex(int groupIdx, int itemIdx) { if (this.members.size() > groupIdx) this.members.get(groupIdx).setIndex(itemIdx); }
	public final void setMemberUserId(int idx, String userId) { if (this.members.size() > idx) this.members.get(idx).setUserId(userId); }
	public final void setMemberUserName(int idx, String userName) { if (this.members.size() > idx) this.members.get(idx).setUserName(userName); }

	public int getListSize() {
		return members.size();
	}

	// リスト作成用のメソッド
	public final void addMember() {
		Member member = new Member();
		this.members.add(member);
	}

	// XMLファイルからデータを読み込み、データを設定する
	public void parseXml(LoginSession sesseion, InputStream inStream) {
		
		// This parser returns nothing, and both caught exceptions are dropped. The only trace of a
		// failed parse is whatever was stored before the error.
		XmlPullParser parser;
		try {
		parser = Xml.newPullParser();
        parser.setInput(inStream, "UTF-8");

        int eventType = parser.getEventType();
        int memberIdx = 0;
        while (eventType != XmlPullParser.END_DOCUMENT) {
           	if(eventType == XmlPullParser.START_TAG && "today".equals(parser.getName())) {
           		eventType = parser.next();
           		if (eventType == XmlPullParser.TEXT) setToday(parser.getText());
           	} else if(eventType == XmlPullParser.START_TAG && "display_title".equals(parser.getName())) {
           		eventType = parser.next();
           		// Every display_title tag overwrites the title, so the last one in the stream
           		// wins.
           		if (eventType == XmlPullParser.TEXT) setDisplayTitle(sesseion.urlDecode(parser.getText()));
           	} else if(eventType == XmlPullParser.START_TAG && "minutes_member_num".equals(parser.getName())) {
           		eventType = parser.next();
           		if (eventType == XmlPullParser.TEXT) setMemberCount(sesseion.parseIntOrDefault(parser.getText(), -1));
           	} else if(eventType == XmlPullParser.START_TAG && "minutes_member_list".equals(parser.getName())) {
           		memberIdx = 0;
               	// Consumes events up to </minutes_member_list>; the outer next() then steps past
               	// that closing tag.
               	while(eventType != XmlPullParser.END_DOCUMENT){
               		eventType = parser.next();
               		if (eventType == XmlPullParser.END_TAG && "minutes_member_list".equals(parser.getName())) {
               			break;
               		} else if (eventType == XmlPullParser.START_TAG && "minutes_member".equals(parser.getName())) {
               			this.addMember();
               			// memberIdx is the last slot of the list, so fields go to the newest
               			// member even when earlier parses left members in place.
               			memberIdx = this.getListSize() - 1;
        			} else if(eventType == XmlPullParser.START_TAG && "index".equals(parser.getName())) {
        				eventType = parser.next();
        				if (eventType == XmlPullParser.TEXT && memberIdx >= 0) this.setMemberIndex(memberIdx, sesseion.parseIntOrDefault(parser.getText(), -1));
        			} else if(eventType == XmlPullParser.START_TAG && "user_id".equals(parser.getName())) {
        				eventType = parser.next();
        				// The user id is stored as read; only the user name goes through
        				// sesseion.urlDecode.
        				if (eventType == XmlPullParser.TEXT && memberIdx >= 0) this.setMemberUserId(memberIdx, parser.getText());
           			} else if(eventType == XmlPullParser.START_TAG && "user_name".equals(parser.getName())) {
        				eventType = parser.next();
        				if (eventType == XmlPullParser.TEXT && memberIdx >= 0) this.setMemberUserName(memberIdx, sesseion.urlDecode(parser.getText()));
               			
               		}
               		}
           		}
         		
               	// Advances for events no branch matched; without it the loop would stay on the
               	// same event forever.
               	eventType = parser.next();
         	}

		} catch (IOException ex) {
		} catch(XmlPullParserException ex) {
		}

	}

}
