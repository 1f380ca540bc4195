/*
 * Reads an XML stream with Android's pull parser and fills this object with the <today> text, the
 * decoded <display_title> text and an ordered list of projects. Each project has a head Member
 * built from its index, project_id and project_name, and a list of Members built from its <member>
 * entries. Callers run parse first and then read the results through the getters. Each
 * <project_list> start tag allocates a fresh list, so a second one in the stream discards the
 * projects gathered from the first.
 */
package app.xml;

import android.util.Xml;

import app.form.LoginSession;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ProjectList2 {

	// 今日
	public String today = "";
	
	// 画面タイトル（全体）
	public String title = "";
	
	// プロジェクトリスト
	public List<Project> projects = null;

	
	// ゲッタ

	public String getTitle() {
		return title;
	}
	/**
	 * Requires parse to have met a <project_list> start tag; until then projects is null and this
	 * call and getProject throw NullPointerException.
	 */
	public int getProjectCount() {
		return projects.size();
	}
	public Project getProject(int index) {
		return projects.get(index);
	}
	public String getToday() {
		return today;
	}

	// プロジェクト
	public class Project {
		// プロジェクト情報
		public Member head = new Member();
		// プロジェクトメンバーリスト
		public List<Member> members = new ArrayList<>();
		
		// ゲッタ
		
		public Member getHead() {
			return head;
		}
		public int getMemberCount() {
			return members.size();
		}
		public Member getMember(int index) {
			return members.get(index);
		}
		
		// セッタ

		public void setMembers(List<Member> members) {
			// Stores the given list itself, so parse hands over the list it filled while reading
			// the project's <member> entries.
			this.members = members;
		}
		public void setHead(Member head) {
			this.head = head;
		}
	}
	
	// XML解析
	public boolean parse(LoginSession loginSession, InputStream in) {
		
		// Only IOException and XmlPullParserException become a false result; a
		// NumberFormatException from Integer.parseInt or an IndexOutOfBoundsException from a
		// negative index leaves parse as an exception.
		try {
			// XMLオブジェクトを生成
			XmlPullParser parser = Xml.newPullParser();
			// The stream is decoded as UTF-8 regardless of any encoding named in the XML
			// declaration.
			parser.setInput(in, "UTF-8");
			
			// ドキュメント解析開始
			for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
				// TODAY
				if (type == XmlPullParser.START_TAG && "today".equals(parser.getName())) {
					// タグの終端の直前の開始タグの次のタイプを取得
					type = parser.next();
					// The value is taken only when the event right after the start tag is TEXT; an
					// empty element such as <today/> yields END_TAG and leaves today unchanged.
					if (type == XmlPullParser.TEXT) {
						setToday(parser.getText());
					}
				// 画面タイトル（全体）
				} else if (type == XmlPullParser.START_TAG && "display_title".equals(parser.getName())) {
					// タグの終端の直前の開始タグの次のタイプを取得
					type = parser.next();
					if (type == XmlPullParser.TEXT) {
						// デコードして設定
						setTitle(loginSession.urlDecode(parser.getText()));
					}
				// プロジェクトリスト
				} else if (type == XmlPullParser.START_TAG && "project_list".equals(parser.getName())) {
					// プロジェクトリストのアロケーション
					projects = new ArrayList<Project>();
					// プロジェクトリスト終了タグまで繰り返し
					while (type != XmlPullParser.END_DOCUMENT) {
						// 次のタグの開始タグか終了タグへ移動
						type = parser.next();
						// This loop consumes every event up to </project_list>, so the outer for
						// loop never sees tags nested inside the list.
						if (type == XmlPullParser.END_TAG && "project_list".equals(parser.getName())) {
							break;
						} 
						// プロジェクトを構成するプロジェクトの情報やプロジェクトに参加しているメンバの情報を取得（プロジェクトの終了タグまで繰り返し）
						else if (type == XmlPullParser.START_TAG && "project".equals(parser.getName())) {
							// メンバーリストのアロケーション
							List<Member> members = new ArrayList<Member>();
							// プロジェクト情報の仮変数
							String projectMemberIndex = ""; // 並び
							// All three must be non-empty at </project> for the project to be
							// kept.
							String projectHeadUserId = ""; // プロジェクトID
							String projectHeadName = ""; // プロジェクト名
							// プロジェクト終了タグまで繰り返す
							while (type != XmlPullParser.END_DOCUMENT) {
								// 次のタグの開始タグか終了タグへ移動
								type = parser.next();
								// An <index> tag reaching this chain belongs to the project
								// itself, because the loop below consumes member-level <index>
								// tags before control returns here.
								if (type == XmlPullParser.END_TAG && "project".equals(parser.getName())) {
									break;								
								} else if (type == XmlPullParser.START_TAG && "index".equals(parser.getName())) {
									type = parser.next();
									if (type == XmlPullParser.TEXT) {
										projectMemberIndex = parser.getText();
									}
								} else if (type == XmlPullParser.START_TAG && "project_id".equals(parser.getName())) {
									type = parser.next();
									if (type == XmlPullParser.TEXT) {
										projectHeadUserId = parser.getText();
									}
								} else if (type == XmlPullParser.START_TAG && "project_name".equals(parser.getName())) {
									type = parser.next();
									if (type == XmlPullParser.TEXT) {
										projectHeadName = loginSession.urlDecode(parser.getText());
									}
								} else if (type == XmlPullParser.START_TAG && "project_member_list".equals(parser.getName())) { 
									// Runs until </project_member_list>, collecting members into
									// the project's local list; tags outside <member> here are
									// skipped.
									while (type != XmlPullParser.END_DOCUMENT) {
										// 次のタグの開始タグか終了タグへ移動
										type = parser.next();
										if (type == XmlPullParser.END_TAG && "project_member_list".equals(parser.getName())) {
											break;								
										}
										else if (type == XmlPullParser.START_TAG && "member".equals(parser.getName())) {
											// メンバ情報の仮変数
											String memberIndex = ""; // 並び
											String memberId = ""; // メンバID
											String memberName = ""; // メンバ名
											while (type != XmlPullParser.END_DOCUMENT) {
												type = parser.next();
												if (type == XmlPullParser.END_TAG && "member".equals(parser.getName())) {
													break;
												}
												else if (type == XmlPullParser.START_TAG && "index".equals(parser.getName())) {
													type = parser.next();
													if (type == XmlPullParser.TEXT) {
														memberIndex = parser.getText();
													}
												}
												else if (type == XmlPullParser.START_TAG && "user_id".equals(parser.getName())) {
													type = parser.next();
													if (type == XmlPullParser.TEXT) {
														memberId = parser.getText();
													}
												}
												else if (type == XmlPullParser.START_TAG && "name".equals(parser.getName())) {
													type = parser.next();
													if (type == XmlPullParser.TEXT) {
														memberName = loginSession.urlDecode(parser.getText());
													}
												}
											}
											// 必須項目が値を格納していれば生成
											if (memberIndex.equals("") == false && memberId.equals("") == false
												&& memberName.equals("") == false) {
												// メンバ情報の生成
												Member member = new Member();
												// A non-numeric index throws NumberFormatException,
												// which the catch blocks of parse do not handle.
												member.setIndex(Integer.parseInt(memberIndex));
												member.setUserId(memberId);
												member.setName(memberName);
												// メンバーリストに追加（追加位置はサイズから算出）
												int index = member.getIndex();
												int size = members.size();
												// Clamps an out-of-range index: with 3 members and
												// index 7 the member goes to position 2, ahead of
												// the current last one; with an empty list any index
												// lands at 0; an index equal to the size appends.
												if (index > size) {
													index = (size > 0) ? size - 1 : size;
												}
												members.add(index, member);
											}
										}
									}
								}
							}
							// プロジェクト情報の内容が存在するかチェックする
							if (projectMemberIndex.equals("") == false && projectHeadUserId.equals("") == false
								&& projectHeadName.equals("") == false) {
								// プロジェクト情報の生成
								Member head = new Member();
								// Built only when index, project_id and project_name all had text;
								// otherwise the project and the members already collected for it
								// are dropped.
								head.setIndex(Integer.parseInt(projectMemberIndex));
								head.setUserId(projectHeadUserId);
								head.setName(projectHeadName);
								// プロジェクトの生成
								Project project = new Project();
								project.setHead(head);
								project.setMembers(members);
								// プロジェクトリストに追加（追加位置はサイズから算出）
								int index = head.getIndex();
								int size = projects.size();
								// Same clamping as for members: 2 projects and head index 9 give
								// insert position 1.
								if (index > size) {
									index = (size > 0) ? size - 1 : size;
								}
								projects.add(index, project);
							}
						}
					}
				}
			}
			// True once END_DOCUMENT is reached, even if no <project_list> was present and
			// projects is still null.
			return true;
		} catch (IOException e) {
			// Stream or malformed-XML failures give false; fields set before the failure keep
			// their values.
			return false;
		} catch (XmlPullParserException e) {
			return false;
		}
	}
	
	
	// セッタ
	
	public void setToday(String today) {
		this.today = today;			
	}
	public void setTitle(String title) {
		this.title = title;
	}
}
