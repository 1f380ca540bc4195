/*
 * Builds an ordered list of projects, each with its own member list, from a project list XML
 * response. parse stores today as read and display_title through urlDecode, and a project_list tag
 * creates a fresh list. Nested loops then collect each project's index, project_id and
 * project_name and each member's index, user_id and name into locals. A project or member is kept
 * only when all three of its values are non-empty, and it is inserted at its parsed index, clamped
 * to the current list size, rather than appended.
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

public class ProjectList  {
	public String today         =  "";
	public String displayTitle  =  "";

	/**
	 * Stays null until a project_list tag is seen, and each such tag replaces the previous list;
	 * getProjectCount reads projects.size() directly, so it needs a prior parse that contained
	 * one.
	 */
	public List<ProjectEntry> projects = null;
	
	
	public String getDisplayTitle() {
		return displayTitle;
	}

	public int getProjectCount() {
		return projects.size();
	}
	
	public ProjectEntry getProject(int inIndex) {
		return projects.get(inIndex);
	}
	
	public String getToday() {
		return today;
	}
	
	public boolean parse(LoginSession inSession, InputStream stream) {
		boolean result = true;
		
		try{
			XmlPullParser xmlParser = Xml.newPullParser();
			xmlParser.setInput(stream, "UTF-8");
			int eventType = xmlParser.getEventType();
			while(eventType != XmlPullParser.END_DOCUMENT){
				if(eventType == XmlPullParser.START_TAG && "today".equals(xmlParser.getName())){
					// eventType is updated here, so the project_list check below sees the TEXT
					// event and does not match on this pass.
					eventType = xmlParser.next();
					if (eventType == XmlPullParser.TEXT) {
						today = xmlParser.getText();
					}
				}else if(eventType == XmlPullParser.START_TAG && "display_title".equals(xmlParser.getName())){
					eventType = xmlParser.next();
					if (eventType == XmlPullParser.TEXT) {
						displayTitle = inSession.urlDecode(xmlParser.getText());
					}
				}
				
				// A separate if rather than else-if; after the branches above eventType is TEXT or
				// END_TAG, so only a project_list start tag entering this pass matches.
				if(eventType == XmlPullParser.START_TAG && "project_list".equals(xmlParser.getName())){
					projects =  new ArrayList<ProjectEntry>();
					
					while(eventType != XmlPullParser.END_DOCUMENT){
						eventType = xmlParser.next();
						if (eventType == XmlPullParser.END_TAG && "project_list".equals(xmlParser.getName())) {
							break;
						}
						
						if(eventType == XmlPullParser.START_TAG && "project".equals(xmlParser.getName())){
							// Locals are reset for each project element, so values never carry
							// from one project to the next; a missing child leaves its local empty
							// and the project is dropped below.
							List<Member> members = new ArrayList<Member>();
								String projectIndex = "";
								String projectId = "";
								String projectName = "";
							
								while(eventType != XmlPullParser.END_DOCUMENT){
								eventType = xmlParser.next();
								if (eventType == XmlPullParser.END_TAG && "project".equals(xmlParser.getName())) {
									break;
								}
								
								// These checks are separate ifs; once one has consumed its text,
								// eventType is TEXT, so the later checks in the same pass cannot
								// also match.
								if(eventType == XmlPullParser.START_TAG && "index".equals(xmlParser.getName())){
									eventType = xmlParser.next();
									if (eventType == XmlPullParser.TEXT) {
										projectIndex = xmlParser.getText();
									}
								}
								
								if(eventType == XmlPullParser.START_TAG && "project_id".equals(xmlParser.getName())){
									eventType = xmlParser.next();
									if (eventType == XmlPullParser.TEXT) {
										projectId = xmlParser.getText();
									}
								}
								
								if(eventType == XmlPullParser.START_TAG && "project_name".equals(xmlParser.getName())){
									eventType = xmlParser.next();
									if (eventType == XmlPullParser.TEXT) {
										projectName = inSession.urlDecode(xmlParser.getText());
									}
								}
								
								
								// Members are gathered into this project's list before the project
								// itself is checked, so if the project is dropped its members are
								// discarded with it.
								if(eventType == XmlPullParser.START_TAG && "project_member_list".equals(xmlParser.getName())){
									while(eventType != XmlPullParser.END_DOCUMENT){
										eventType = xmlParser.next();
										if (eventType == XmlPullParser.END_TAG && "project_member_list".equals(xmlParser.getName())) {
											break;
										}
										
										if(eventType == XmlPullParser.START_TAG && "member".equals(xmlParser.getName())){
												String memberIndex = "";
												String memberUserId = "";
												String memberName = "";
											
												while(eventType != XmlPullParser.END_DOCUMENT){
												eventType = xmlParser.next();
												if (eventType == XmlPullParser.END_TAG && "member".equals(xmlParser.getName())) {
													break;
												}
												
												if(eventType == XmlPullParser.START_TAG && "index".equals(xmlParser.getName())){
													eventType = xmlParser.next();
													if (eventType == XmlPullParser.TEXT) {
														memberIndex = xmlParser.getText();
													}
												}
												
												if(eventType == XmlPullParser.START_TAG && "user_id".equals(xmlParser.getName())){
													eventType = xmlParser.next();
													if (eventType == XmlPullParser.TEXT) {
														memberUserId = xmlParser.getText();
													}
												}
												
												if(eventType == XmlPullParser.START_TAG && "name".equals(xmlParser.getName())){
													eventType = xmlParser.next();
													if (eventType == XmlPullParser.TEXT) {
														memberName = inSession.urlDecode(xmlParser.getText());
													}
												}
											}
											
											if(memberIndex.equals("") == false
													&& memberUserId.equals("") == false
													&& memberName.equals("") == false){
												// メンバーを追加する
												// indexがリストの長さを超える場合は挿入位置を詰める
												Member m = new  Member();
												m.setIndex(inSession.parseIntOrDefault(memberIndex, -1));
												m.setId(memberUserId);
												m.setName(memberName);
												
												int newIndex = m.getIndex();
												int countMax = members.size();
												// Example: with 3 members and index 5, newIndex
												// becomes 3, so the member goes after the current
												// last one, at the end. An index equal to the
												// size appends. On an empty list any index lands at
												// 0.
												if(countMax < newIndex) newIndex = countMax;
												if(newIndex < 0) newIndex = 0;
												members.add(newIndex, m);
											}
										}
									}
								}
								
							}
							
							if(projectIndex.equals("") == false
									&& projectId.equals("") == false
									&& projectName.equals("") == false){
								// プロジェクトを追加する
								// indexがリストの長さを超える場合は挿入位置を詰める
								Member member = new  Member();
								member.setIndex(inSession.parseIntOrDefault(projectIndex, -1));
								member.setId(projectId);
								member.setName(projectName);
								
								ProjectEntry entry = new ProjectEntry();
								entry.setInfo(member);
								entry.setMembers(members);
								
								// Example: projects arriving with indexes 2, 0 and 1 land at 0 (2
								// is clamped to the empty size), then at 0, then at 1, giving the
								// final order 0, 1, 2.
								int newIndex = member.getIndex();
								int countMax = projects.size();
								if(countMax < newIndex) newIndex = countMax;
								if(newIndex < 0) newIndex = 0;
								projects.add(newIndex, entry);
							}
						}
					}
				}
				eventType = xmlParser.next();
			}
		}catch(IOException e){
			// A failure partway through keeps any projects already inserted and returns false.
			result = false;
		}catch(XmlPullParserException e){
			result = false;
		}
		
		
		
		return result;
	}
	

	
	
	/**
	 * Inner class pairing one project's info with its members, in the order they were inserted.
	 */
	public class ProjectEntry{
		public Member info = new Member();
		
		public List<Member> members = new  ArrayList<Member>();
		
		public void setInfo(Member m){
			info = m;
		}
		
		public Member getInfo() {
			return info;
		}
		
		public int getMemberCount() {
			return members.size();
		}
		
		public Member getMember(int inIndex) {
			return members.get(inIndex);
		}
		
		public void setMembers(List<Member> list){
			members = list;
		}
	}

}
