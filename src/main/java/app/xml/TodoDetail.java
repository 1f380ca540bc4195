package app.xml;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import app.form.LoginSession;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TodoDetail {
	public String displayTitle="";
	public String todoId="";
	public String timelimitDate="";
	public String timelimitFlag="";
	public String todoName="";
	public String body="";
	public String rankColor="";
	public String rank="";
	public String userName="";
	public String todoCategory="";
	public String projectName="";
	public String complete="";
	public String canEdit="";
	public String canDelete="";
	public String canCancel="";
	public String canComplete="";
	public List<HistoryEntry> history =new ArrayList<HistoryEntry>();

	public TodoDetail(){}
	
	/**
	 * Creates a parser over the stream with an explicit UTF-8 encoding and delegates to it. An
	 * XmlPullParserException from setInput returns false, while read errors during parsing are
	 * caught inside the delegate.
	 */
	public boolean parse(LoginSession session, InputStream in){
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			return parse(session, parser);
		} catch (XmlPullParserException e) {
		}
		// Reached only when creating the parser or setting its input threw.
		return false;
	}
	
	/**
	 * Same as the stream overload, but reads a String through a StringReader, so no encoding is
	 * given: the characters are already decoded.
	 */
	public boolean parse(LoginSession session, String xml){
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			return parse(session, parser);
		} catch (XmlPullParserException e) {
		}
		return false;
	}

	/**
	 * Works on a parser that already has its input and starts from its current event. Returns true
	 * on reaching END_DOCUMENT and false on an IOException or XmlPullParserException, keeping
	 * whatever fields were set before the failure.
	 */
	public final boolean parse(LoginSession session, XmlPullParser parser){
		try {
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				// Tags are matched through a chain of name comparisons; the TEXT check after each
				// next() means an empty element leaves its field unchanged, which is "" on a fresh
				// object.
				if (event == XmlPullParser.START_TAG && "today".equals(parser.getName())) {
					event = parser.next();
					if (event == XmlPullParser.TEXT) {
						setToday(parser.getText());
					}
				} else if (event == XmlPullParser.START_TAG && "display_title".equals(parser.getName())) {
					event = parser.next();
					if (event == XmlPullParser.TEXT) {
						setDisplayTitle(session.urlDecode(parser.getText()));
					}
				} else if (event == XmlPullParser.START_TAG && "todo".equals(parser.getName())) {
					while (event != XmlPullParser.END_DOCUMENT) {
						event = parser.next();
						if (event == XmlPullParser.END_TAG && "todo".equals(parser.getName())) {
							break;
						}
						if (event == XmlPullParser.START_TAG && "index".equals(parser.getName())) {
							event = parser.next();
							if (event == XmlPullParser.TEXT) {
								setIndex(session.parseIntOrDefault(parser.getText(), -1));
							}
						} else if (event == XmlPullParser.START_TAG && "todo_id".equals(parser.getName())) {
							event = parser.next();
							if (event == XmlPullParser.TEXT) {
								setTodoId(parser.getText());
							}
						} else if (event == XmlPullParser.START_TAG && "timelimit_date".equals(parser.getName())) {
							event = parser.next();
							if (event == XmlPullParser.TEXT) {
								setTimelimitDate(parser.getText());
							}
						} else if (event == XmlPullParser.START_TAG && "timelimit_flag".equals(parser.getName())) {
							event = parser.next();
							if (event == XmlPullParser.TEXT) {
								setTimelimitFlag(parser.getText());
							}
						} else if (event == XmlPullParser.START_TAG && "todo_name".equals(parser.getName())) {
							event = parser.next();
							if (event == XmlPullParser.TEXT) {
								setTodoName(session.urlDecode(parser.getText()));
							}
						} else if (event == XmlPullParser.START_TAG && "body".equals(parser.getName())) {
							event = parser.next();
							if (event == XmlPullParser.TEXT) {
								setBody(session.urlDecode(parser.getText()));
							}
						} else if (event == XmlPullParser.START_TAG && "rank_color".equals(parser.getName())) {
							event = parser.next();
							if (event == XmlPullParser.TEXT) {
								setRankColor(parser.getText());
							}
						} else if (event == XmlPullParser.START_TAG && "rank".equals(parser.getName())) {
							event = parser.next();
							if (event == XmlPullParser.TEXT) {
								setRank(session.urlDecode(parser.getText()));
							}
						} else if (event == XmlPullParser.START_TAG && "user_id".equals(parser.getName())) {
							event = parser.next();
							if (event == XmlPullParser.TEXT) {
								setUserId(parser.getText());
							}
						} else if (event == XmlPullParser.START_TAG && "user_name".equals(parser.getName())) {
							event = parser.next();
							if (event == XmlPullParser.TEXT) {
								setUserName(session.urlDecode(parser.getText()));
							}
						} else if (event == XmlPullParser.START_TAG && "todo_category".equals(parser.getName())) {
							event = parser.next();
							if (event == XmlPullParser.TEXT) {
								setTodoCategory(session.urlDecode(parser.getText()));
							}
						} else if (event == XmlPullParser.START_TAG && "project_id".equals(parser.getName())) {
							event = parser.next();
							if (event == XmlPullParser.TEXT) {
								setProjectId(parser.getText());
							}
						} else if (event == XmlPullParser.START_TAG && "project_name".equals(parser.getName())) {
							event = parser.next();
							if (event == XmlPullParser.TEXT) {
								setProjectName(session.urlDecode(parser.getText()));
							}
						} else if (event == XmlPullParser.START_TAG && "complete".equals(parser.getName())) {
							event = parser.next();
							if (event == XmlPullParser.TEXT) {
								setComplete(session.urlDecode(parser.getText()));
							}
						} else if (event == XmlPullParser.START_TAG && "can_edit".equals(parser.getName())) {
							event = parser.next();
							if (event == XmlPullParser.TEXT) {
								setCanEdit(parser.getText());
							}
						} else if (event == XmlPullParser.START_TAG && "can_delete".equals(parser.getName())) {
							event = parser.next();
							if (event == XmlPullParser.TEXT) {
								setCanDelete(parser.getText());
							}
						} else if (event == XmlPullParser.START_TAG && "can_cancel".equals(parser.getName())) {
							event = parser.next();
							if (event == XmlPullParser.TEXT) {
								setCanCancel(parser.getText());
							}
						} else if (event == XmlPullParser.START_TAG && "can_change_todo_user".equals(parser.getName())) {
							event = parser.next();
							if (event == XmlPullParser.TEXT) {
								setCanChangeTodoUser(parser.getText());
							}
						} else if (event == XmlPullParser.START_TAG && "can_complete".equals(parser.getName())) {
							event = parser.next();
							if (event == XmlPullParser.TEXT) {
								setCanComplete(parser.getText());
							}
						} else if (event == XmlPullParser.START_TAG && "company_address".equals(parser.getName())) {
							event = parser.next();
							if (event == XmlPullParser.TEXT) {
								setCompanyAddress(session.urlDecode(parser.getText()));
							}
						} else if (event == XmlPullParser.START_TAG && "todo_history_list".equals(parser.getName())) {
							int mCounter = 0;
							while (event != XmlPullParser.END_DOCUMENT) {
								event = parser.next();
								if (event == XmlPullParser.END_TAG && "todo_history_list".equals(parser.getName())) {
									break;
								}
								if (event == XmlPullParser.START_TAG && "todo_history".equals(parser.getName())) {
									addHistoryEntry();
									mCounter = getHistorySize() - 1 ;
								} else if (event == XmlPullParser.START_TAG && "index".equals(parser.getName())) {
									event = parser.next();
									if (event == XmlPullParser.TEXT) {
										// parseIntOrDefault is given -1, matching the initial
										// value of HistoryEntry.index.
										setHistoryIndex(mCounter, session.parseIntOrDefault(parser.getText(), -1));
									}
								} else if (event == XmlPullParser.START_TAG && "user_id".equals(parser.getName())) {
									event = parser.next();
									if (event == XmlPullParser.TEXT) {
										setHistoryUserId(mCounter, parser.getText());
									}
								} else if (event == XmlPullParser.START_TAG && "user_name".equals(parser.getName())) {
									event = parser.next();
									if (event == XmlPullParser.TEXT) {
										setHistoryUserName(mCounter, session.urlDecode(parser.getText()));
									}
								} else if (event == XmlPullParser.START_TAG && "created_at".equals(parser.getName())) {
									event = parser.next();
									if (event == XmlPullParser.TEXT) {
										setHistoryCreatedAt(mCounter, parser.getText());
									}
								}
							}
						}
					}
				}
				event = parser.next();
			}
			// Reached only when END_DOCUMENT was seen without an exception.
			return true;
		} catch (IOException e) {
		} catch (XmlPullParserException e) {
		}
		// Reached after either exception; fields and history entries added before the failure
		// remain in place.
		return false;
	}
	
	/**
	 * @return the body
	 */
	public String getBody() {
		return body;
	}

	/**
	 * @return the canCancel
	 */
	public String getCanCancel() {
		return canCancel;
	}

	/**
	 * @return the canComplete
	 */
	public String getCanComplete() {
		return canComplete;
	}

	/**
	 * @return the canDelete
	 */
	public String getCanDelete() {
		return canDelete;
	}

	/**
	 * @return the canEdit
	 */
	public String getCanEdit() {
		return canEdit;
	}

	/**
	 * @return the complete
	 */
	public String getComplete() {
		return complete;
	}

	/**
	 * @return the displayTitle
	 */
	public String getDisplayTitle() {
		return displayTitle;
	}

	/**
	 * @return the projectName
	 */
	public String getProjectName() {
		return projectName;
	}

	/**
	 * @return the rank
	 */
	public String getRank() {
		return rank;
	}

	/**
	 * @return the rankColor
	 */
	public String getRankColor() {
		return rankColor;
	}

	/**
	 * @return the timelimitDate
	 */
	public String getTimelimitDate() {
		return timelimitDate;
	}

	/**
	 * @return the timelimitFlag
	 */
	public String getTimelimitFlag() {
		return timelimitFlag;
	}

	/**
	 * @return the todoCategory
	 */
	public String getTodoCategory() {
		return todoCategory;
	}
 

	/**
	 * @return the history
	 */
	public List<HistoryEntry> getHistory() {
		// Returns the field itself, so changes made by a caller are visible to later parsing,
		// which appends to it.
		return history;
	}

	/**
	 * @return the todoId
	 */
	public String getTodoId() {
		return todoId;
	}

	/**
	 * @return the todoName
	 */
	public String getTodoName() {
		return todoName;
	}

	/**
	 * @return the userName
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * Appends a fresh entry with index -1 and empty strings; parse then calls getHistorySize to
	 * find its position.
	 */
	public final void addHistoryEntry() {
		HistoryEntry entry = new HistoryEntry();
		history.add(entry);
	}

	/**
	 * @param body
	 *            the body to set
	 */
	public final void setBody(String body) {
		this.body = body;
	}

	/**
	 * @param canCancel
	 *            the canCancel to set
	 */
	public final void setCanCancel(String canCancel) {
		this.canCancel = canCancel;
	}


	/**
	 * Accepts the canChangeTodoUser value without storing it.
	 */
	public final void setCanChangeTodoUser(String canChangeTodoUser) {
	}


	/**
	 * @param canComplete
	 *            the canComplete to set
	 */
	public final void setCanComplete(String canComplete) {
		this.canComplete = canComplete;
	}

	/**
	 * @param canDelete
	 *            the canDelete to set
	 */
	public final void setCanDelete(String canDelete) {
		this.canDelete = canDelete;
	}

	/**
	 * @param canEdit
	 *            the canEdit to set
	 */
	public final void setCanEdit(String canEdit) {
		this.canEdit = canEdit;
	}

	/**
	 * @param complete
	 *            the complete to set
	 */
	public final void setComplete(String complete) {
		this.complete = complete;
	}

	/**
	 * Accepts the companyAddress value without storing it.
	 */
	public final void setCompanyAddress(String companyAddress) {
	}

	/**
	 * @param displayTitle
	 *            the displayTitle to set
	 */
	public final void setDisplayTitle(String displayTitle) {
		this.displayTitle = displayTitle;
	}

	/**
	 * Accepts the index value without storing it.
	 */
	public final void setIndex(int index){
	}

	/**
	 * @param createdAt
	 *            the createdAt to set
	 */
	public final void setHistoryCreatedAt(int mCounter, String createdAt) {
		// The size check turns an out-of-range mCounter into a no-op instead of an
		// IndexOutOfBoundsException: with an empty history and mCounter 0, 0 > 0 is false and the
		// value is discarded.
		if (history.size() > mCounter) {
			history.get(mCounter).setCreatedAt(createdAt);
		}
	}
	
	/**
	 * @param index
	 *            the index to set
	 */
	public final void setHistoryIndex(int mCounter, int index) {
		// Same bounds guard as setHistoryCreatedAt, so an index value with no entry to hold it is
		// dropped.
		if (history.size() > mCounter) {
			history.get(mCounter).setIndex(index);
		}
	}

	/**
	 * @param userId
	 *            the userId to set
	 */
	public final void setHistoryUserId(int mCounter, String userId) {
		if (history.size() > mCounter) {
			history.get(mCounter).setUserId(userId);
		}
	}
	
	/**
	 * @param userName
	 *            the userName to set
	 */
	public final void setHistoryUserName(int mCounter, String userName) {
		if (history.size() > mCounter) {
			history.get(mCounter).setUserName(userName);
		}
	}

	

	/**
	 * Accepts the projectId value without storing it.
	 */
	public final void setProjectId(String projectId) {
	}

	/**
	 * @param projectName
	 *            the projectName to set
	 */
	public final void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	/**
	 * @param rank
	 *            the rank to set
	 */
	public final void setRank(String rank) {
		this.rank = rank;
	}

	/**
	 * @param rankColor
	 *            the rankColor to set
	 */
	public final void setRankColor(String rankColor) {
		this.rankColor = rankColor;
	}

	/**
	 * @param timelimitDate
	 *            the timelimitDate to set
	 */
	public final void setTimelimitDate(String timelimitDate) {
		this.timelimitDate = timelimitDate;
	}

	/**
	 * @param timelimitFlag
	 *            the timelimitFlag to set
	 */
	public final void setTimelimitFlag(String timelimitFlag) {
		this.timelimitFlag = timelimitFlag;
	}

	/**
	 * Accepts the today value without storing it.
	 */
	public final void setToday(String today) {
	}

	/**
	 * @param todoCategory
	 *            the todoCategory to set
	 */
	public final void setTodoCategory(String todoCategory) {
		this.todoCategory = todoCategory;
	}

	/**
	 * @param todoId
	 *            the todoId to set
	 */
	public final void setTodoId(String todoId) {
		this.todoId = todoId;
	}

	/**
	 * @param todoName
	 *            the todoName to set
	 */
	public final void setTodoName(String todoName) {
		this.todoName = todoName;
	}

	/**
	 * Accepts the userId value without storing it.
	 */
	public final void setUserId(String userId) {
	}

	/**
	 * @param userName
	 *            the userName to set
	 */
	public final void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * Used by parse right after addHistoryEntry to work out the new entry's position, which is
	 * size minus one.
	 */
	public int getHistorySize() {
		return history.size();
	}

	public class HistoryEntry {
		public int index = -1;
		public String userName = "";
		public String createdAt = "";

		public HistoryEntry(){}
		
		/**
		 * @return the createdAt
		 */
		public String getCreatedAt() {
			return createdAt;
		}


		/**
		 * @return the index
		 */
		public int getIndex() {
			return index;
		}

		/**
		 * @return the userName
		 */
		public String getUserName() {
			return userName;
		}


		/**
		 * @param createdAt
		 *            the createdAt to set
		 */
		public void setCreatedAt(String createdAt) {
			this.createdAt = createdAt;
		}

		/**
		 * @param index
		 *            the index to set
		 */
		public void setIndex(int index) {
			this.index = index;
		}

		/**
		 * Accepts the userId value without storing it.
		 */
		public void setUserId(String userId) {
		}

		/**
		 * @param userName
		 *            the userName to set
		 */
		public void setUserName(String userName) {
			this.userName = userName;
		}
	}
}
