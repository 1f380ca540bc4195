package app.xml;

import android.util.Xml;

import app.form.LoginSession;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the user list page of url_gw_user_list for GwUserList: title, paging, the project list
 * and the users. The raw XML of each user element is kept by user_id, because the detail screen
 * (GwUserView) parses it again with UserProfile.parseString.
 */
public class ProjectUserParser {

	public String today = "";
	public String displayTitle = "";
	public String page = "";
	public String nextPage = "";
	public List<Member> projects = new ArrayList<Member>();
	/** Users in document order; GwUserList places them by getIndex. */
	public List<UserRecord> users = new ArrayList<UserRecord>();
	public Map<String, String> userXmlById = new HashMap<String, String>();

	public class UserRecord {
		public int index = -1;
		public String userId = "";
		public String hasPhoto = "";
		public String name = "";
		public String projectName = "";

		public int getIndex() { return index; }
		public String getUserId() { return userId; }
		public String getHasPhoto() { return hasPhoto; }
		public String getName() { return name; }
		public String getProjectName() { return projectName; }
	}

	public void clearUsers() {
		users.clear();
	}

	public void clearUserRefs() {
		userXmlById.clear();
	}

	public String getDisplayTitle() {
		return displayTitle;
	}

	public String getPage() {
		return page;
	}

	public String getNextPage() {
		return nextPage;
	}

	public int getProjectCount() {
		return projects.size();
	}

	public String getProjectName(int i) {
		return projects.get(i).getName();
	}

	public String getProjectId(int i) {
		return projects.get(i).getId();
	}

	public int getUserCount() {
		return users.size();
	}

	public List<UserRecord> getUsers() {
		return users;
	}

	/**
	 * The raw user element for the id, or "" when the id is unknown.
	 */
	public String findUserXml(String userId) {
		String xml = userXmlById.get(userId);
		return xml == null ? "" : xml;
	}

	/**
	 * Reads the whole stream first, because the text is used twice: by the pull parser and by
	 * indexUserXml. On a read or XML error, what was parsed before it is kept and false is returned.
	 */
	public boolean parse(LoginSession session, InputStream stream) {
		StringBuilder builder = new StringBuilder();
		boolean complete = true;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line);
				builder.append("\n");
			}
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(builder.toString()));
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				String tag = parser.getName();
				if (event == XmlPullParser.START_TAG && "today".equals(tag)) {
					if (parser.next() == XmlPullParser.TEXT) today = parser.getText();
				} else if (event == XmlPullParser.START_TAG && "display_title".equals(tag)) {
					if (parser.next() == XmlPullParser.TEXT) displayTitle = session.urlDecode(parser.getText());
				} else if (event == XmlPullParser.START_TAG && "page".equals(tag)) {
					if (parser.next() == XmlPullParser.TEXT) page = parser.getText();
				} else if (event == XmlPullParser.START_TAG && "next_page".equals(tag)) {
					if (parser.next() == XmlPullParser.TEXT) nextPage = parser.getText();
				} else if (event == XmlPullParser.START_TAG && "project_list".equals(tag)) {
					// Each parse replaces the project list.
					projects = new ArrayList<Member>();
					Member project = null;
					while (event != XmlPullParser.END_DOCUMENT) {
						event = parser.next();
						tag = parser.getName();
						if (event == XmlPullParser.END_TAG && "project_list".equals(tag)) break;
						if (event == XmlPullParser.START_TAG && "project".equals(tag)) {
							project = new Member();
						} else if (event == XmlPullParser.END_TAG && "project".equals(tag) && project != null) {
							// Inserted at its index, clamped to the list as the other parsers do.
							int at = project.getIndex();
							if (at < 0) at = 0;
							if (at > projects.size()) at = projects.size();
							projects.add(at, project);
							project = null;
						} else if (event == XmlPullParser.START_TAG && project != null) {
							if ("index".equals(tag)) {
								if ((event = parser.next()) == XmlPullParser.TEXT) project.setIndex(session.parseIntOrDefault(parser.getText(), -1));
							} else if ("project_id".equals(tag)) {
								if ((event = parser.next()) == XmlPullParser.TEXT) project.setId(parser.getText());
							} else if ("project_name".equals(tag)) {
								if ((event = parser.next()) == XmlPullParser.TEXT) project.setName(session.urlDecode(parser.getText()));
							}
						}
					}
				} else if (event == XmlPullParser.START_TAG && "user_list".equals(tag)) {
					UserRecord user = null;
					while (event != XmlPullParser.END_DOCUMENT) {
						event = parser.next();
						tag = parser.getName();
						if (event == XmlPullParser.END_TAG && "user_list".equals(tag)) break;
						if (event == XmlPullParser.START_TAG && "user".equals(tag)) {
							user = new UserRecord();
						} else if (event == XmlPullParser.END_TAG && "user".equals(tag) && user != null) {
							users.add(user);
							user = null;
						} else if (event == XmlPullParser.START_TAG && user != null) {
							if ("index".equals(tag)) {
								if ((event = parser.next()) == XmlPullParser.TEXT) user.index = session.parseIntOrDefault(parser.getText(), -1);
							} else if ("user_id".equals(tag)) {
								if ((event = parser.next()) == XmlPullParser.TEXT) user.userId = parser.getText();
							} else if ("has_photo".equals(tag)) {
								if ((event = parser.next()) == XmlPullParser.TEXT) user.hasPhoto = parser.getText();
							} else if ("name".equals(tag) || "user_name".equals(tag)) {
								if ((event = parser.next()) == XmlPullParser.TEXT) user.name = session.urlDecode(parser.getText());
							} else if ("project_name".equals(tag)) {
								if ((event = parser.next()) == XmlPullParser.TEXT) user.projectName = session.urlDecode(parser.getText());
							}
						}
					}
				}
				event = parser.next();
			}
		} catch (IOException e) {
			// Keep whatever was read and parsed before the failure.
			complete = false;
		} catch (XmlPullParserException e) {
			// Keep whatever was read and parsed before the failure.
			complete = false;
		}
		indexUserXml(builder.toString(), session);
		return complete;
	}

	/** Maps each user_id to the raw XML of its user element. */
	public final void indexUserXml(String xml, LoginSession session) {
		int offset = 0;
		for (;;) {
			int start = session.indexOfTag("user", xml, offset);
			if (start == -1) {
				return;
			}
			String userXml = session.extractTag("user", xml, start, true);
			if (userXml.equals("")) {
				return;
			}
			String userId = session.extractTag("user_id", userXml, 0, false);
			this.userXmlById.put(userId, userXml);
			offset = start + userXml.length();
		}
	}
}
