/*
 * Holds the setup for editing a message, read from XML: the title and comment length limits, the
 * display title, the user's id and name, and a list of selectable projects. parseResponse walks a
 * full response, passing the message_edit block to parseTitle and parseComment and each project
 * element in project_list to parseProject. parseProjects later appends projects from a further
 * response into the same list. The projects list is the shared state and is null until
 * parseResponse runs, so insertProject and clearProjects do nothing before that call, and
 * parseProjects expects the list to exist.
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

public class MessageEditForm {

	/**
	 * Stays -1 until a limit inside a comment element is read; titleLimit follows the same rule
	 * for title.
	 */
	public int commentLimit;
	public String displayTitle;
	public List<Project> projects;
	public int titleLimit;
	public String userId, userName;

	/**
	 * The index field is read from XML and kept apart from the project's position in projects;
	 * insertProject shifts it to keep the two in step.
	 */
	public class Project {

		public int index;
		public String projectId;
		public String listId;
		public String projectName;

		/**
		 * A project element missing a child still yields non-null strings and an index of -1.
		 */
		public Project() {
			index = -1;
			projectId = "";
			listId = "";
			projectName = "";
		}

		public int getIndex() {
			return index;
		}

		public String getListId() {
			return listId;
		}

		public String getProjectId() {
			return projectId;
		}

		public String getProjectName() {
			return projectName;
		}

		public void setIndex(int value) {
			index = value;
		}

		public void setListId(String value) {
			listId = value;
		}

		public void setProjectId(String value) {
			projectId = value;
		}

		public void setProjectName(String value) {
			projectName = value;
		}

	}

	public MessageEditForm() {
		commentLimit = -1;
		displayTitle = "";
		projects = null;
		titleLimit = -1;
		userId = "";
		userName = "";
	}

	/**
	 * Inserts a blank project at list position index and renumbers the rest: each project whose
	 * stored index is at least index has it raised by one. Example: stored indexes 0,1,2 with
	 * index 1 give a new entry at position 1 holding -1, and the old entries become 0,2,3; the
	 * caller then sets the new entry's index, e.g. to 1. Returns null and changes nothing when
	 * projects is null; an index below 0 or above the size makes the list's add throw
	 * IndexOutOfBoundsException.
	 */
	public Project insertProject(int index) {
		Project newProject = null;
		if (projects != null) {
			newProject = new Project();
			projects.add(index, newProject);

			// The loop also visits the new project, but its -1 is below any accepted index, so it
			// is never shifted.
			for (int i = 0; i < projects.size(); i++) {
				Project p = projects.get(i);
				int idx = p.getIndex();
				if (idx >= index) {
					idx++;
					p.setIndex(idx);
				}
			}
		}
		return newProject;
	}

	public void clearProjects() {
		if (projects != null) {
			projects.clear();
		}
	}

	/**
	 * Reads the children of a comment element from the event the caller is on, and returns with
	 * the parser on the matching end tag, which the caller's next() then steps past. Only type and
	 * limit children are read; other tags are passed over.
	 */
	public final void parseComment(final LoginSession session, XmlPullParser parser, int event) throws IOException, XmlPullParserException {
		while (true) {
			if (event == XmlPullParser.END_TAG && "comment".equals(parser.getName())) {
				break;
			}
			else if (event == XmlPullParser.START_TAG) {
				if ("type".equals(parser.getName())) {
					// Stepping onto the text means the loop's later next() lands on the child's
					// end tag; an empty child gives no TEXT and is left unread.
					if (parser.next() == XmlPullParser.TEXT) {
						setCommentType(parser.getText());
					}
				}
				else if ("limit".equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						// -1 is passed as the fallback, the same as the constructor default.
						setCommentLimit(session.parseIntOrDefault(parser.getText(), -1));
					}
				}
			}
			event = parser.next();
		}
	}

	public int getCommentLimit() {
		return commentLimit;
	}

	public String getDisplayTitle() {
		return displayTitle;
	}
	
	/**
	 * Builds one Project from the children of a project element and returns with the parser on its
	 * end tag. Only project_name is URL-decoded; the ids are kept as raw text, and absent children
	 * leave the constructor defaults.
	 */
	public final Project parseProject(final LoginSession session, XmlPullParser parser, int event) throws IOException, XmlPullParserException {
		Project newProject = new Project();
		while (true) {
			if (event == XmlPullParser.END_TAG && "project".equals(parser.getName())) {
				break;
			}
			else if (event == XmlPullParser.START_TAG) {
				switch (parser.getName()) {
					case "index":
						if (parser.next() == XmlPullParser.TEXT) {
							newProject.setIndex(session.parseIntOrDefault(parser.getText(), -1));
						}
						break;
					case "list_id":
						if (parser.next() == XmlPullParser.TEXT) {
							newProject.setListId(parser.getText());
						}
						break;
					case "project_id":
						if (parser.next() == XmlPullParser.TEXT) {
							newProject.setProjectId(parser.getText());
						}
						break;
					case "project_name":
						if (parser.next() == XmlPullParser.TEXT) {
							newProject.setProjectName(session.urlDecode(parser.getText()));
						}
						break;
				}
			}
			event = parser.next();
		}
		return newProject;
	}
	
	public List<Project> getProjects() {
		return projects;
	}

	/**
	 * The same walk as parseComment, ending at the title end tag and filling titleLimit.
	 */
	public final void parseTitle(final LoginSession session, XmlPullParser parser, int event) throws IOException, XmlPullParserException {
		while (true) {
			if (event == XmlPullParser.END_TAG && "title".equals(parser.getName())) {
				break;
			}
			else if (event == XmlPullParser.START_TAG) {
				if ("type".equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						setTitleType(parser.getText());
					}
				}
				else if ("limit".equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) {
						setTitleLimit(session.parseIntOrDefault(parser.getText(), -1));
					}
				}
			}
			event = parser.next();
		}
	}

	public int getTitleLimit() {
		return titleLimit;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}
	
	/**
	 * Each call starts a fresh list, dropping any earlier projects. I/O and XML errors end parsing
	 * and return false; fields read before the failure are kept.
	 */
	public boolean parseResponse(final LoginSession session, InputStream stream) {
		// Replacing the list also drops projects added earlier by insertProject or parseProjects.
		projects = new ArrayList<Project>();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(stream, "UTF-8");
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG) {
					// Each case reads only the text right after its start tag; display_title and
					// user_name are URL-decoded, and has_photo is compared with "true" ignoring
					// case.
					switch (parser.getName()) {
						case "today":
							if (parser.next() == XmlPullParser.TEXT) {
								setToday(parser.getText());
							}
							break;
						case "display_title":
							if (parser.next() == XmlPullParser.TEXT) {
								setDisplayTitle(session.urlDecode(parser.getText()));
							}
							break;
						case "user_id":
							if (parser.next() == XmlPullParser.TEXT) {
								setUserId(parser.getText());
							}
							break;
						case "user_name":
							if (parser.next() == XmlPullParser.TEXT) {
								setUserName(session.urlDecode(parser.getText()));
							}
							break;
						case "has_photo":
							if (parser.next() == XmlPullParser.TEXT) {
								setHasPhoto("true".equalsIgnoreCase(parser.getText()));
							}
							break;
						case "message_edit":
							// Starts on the message_edit start tag and runs to its end tag;
							// parseTitle and parseComment each return on their own end tag, and
							// the next() here steps past it.
							while (event != XmlPullParser.END_TAG || !"message_edit".equals(parser.getName())) {
								if (event == XmlPullParser.START_TAG && "title".equals(parser.getName())) {
									parseTitle(session, parser, event);
								}
								else if (event == XmlPullParser.START_TAG && "comment".equals(parser.getName())) {
									parseComment(session, parser, event);
								}
								event = parser.next();
							}
							break;
						case "project_list":
							// Project elements at any depth inside project_list are added in
							// document order.
							while (event != XmlPullParser.END_TAG || !"project_list".equals(parser.getName())) {
								if (event == XmlPullParser.START_TAG && "project".equals(parser.getName())) {
									projects.add(parseProject(session, parser, event));
								}
								event = parser.next();
							}
							break;
					}
				}
				event = parser.next();
			}
		}
		catch (IOException e) {
			return false;
		}
		catch (XmlPullParserException e) {
			return false;
		}
		return true;
	}
	
	/**
	 * Appends to the existing list rather than replacing it. projects must already be non-null,
	 * which a prior parseResponse call guarantees. Returns false on a read or XML error.
	 */
	public boolean parseProjects(final LoginSession session, InputStream stream) {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(stream, "UTF-8");
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				// Only project_list content is read, so header elements in this response leave the
				// fields from parseResponse unchanged.
				if (event == XmlPullParser.START_TAG && "project_list".equals(parser.getName())) {
					while (event != XmlPullParser.END_TAG || !"project_list".equals(parser.getName())) {
						if (event == XmlPullParser.START_TAG && "project".equals(parser.getName())) {
							projects.add(parseProject(session, parser, event));
						}
						event = parser.next();
					}
				}
				event = parser.next();
			}
		}
		catch (IOException e) {
			return false;
		}
		catch (XmlPullParserException e) {
			return false;
		}
		return true;
	}
	
	public final void setCommentLimit(int value) {
		commentLimit = value;
	}
	public final void setCommentType(String value) {
	}

	public final void setDisplayTitle(String value) {
		displayTitle = value;
	}
	public final void setHasPhoto(boolean value) {
	}

	public final void setTitleLimit(int value) {
		titleLimit = value;
	}

	public final void setTitleType(String value) {
	}

	public final void setToday(String value) {
	}

	public final void setUserId(String value) {
		userId = value;
	}

	public final void setUserName(String value) {
		userName = value;
	}

}
