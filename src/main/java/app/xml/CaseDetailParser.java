/*
 * Reads a case detail document into this object's public string fields and into two lists,
 * solutions and histories, so the instance holds the result after parseDetail returns. parseDetail
 * attaches an Android pull parser to the stream and walks events in three nested levels. At the
 * top it reads today and display_title; inside custcase it reads the case fields; inside
 * solution_list and history_list it builds one entry per solution or history element. Each nested
 * level runs its own loop until its own closing tag, which keeps repeated names such as
 * status_name and index tied to the right level. Entries are appended by addSolution and
 * addHistory and filled through index-based setters aimed at the newest entry. The lists are never
 * cleared, so a second parse on the same instance appends to the entries of the first.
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
 * ケース詳細情報をXmlPullParser(Android標準)でパースする.
 *
 */
public class CaseDetailParser {

	/**
	 * Names are compared exactly against parser.getName(). SOLUTION_STATUS_NAME has the same value
	 * as STATUS_NAME, and SOLUTION_INDEX and HISTORY_INDEX are both "index". Which field such an
	 * element fills depends only on which nested loop is reading when it appears.
	 */
	private static final String TODAY = "today";

	private static final String DISPLAY_TITLE = "display_title";

	/**
	 * Case fields are filled only from elements inside this element; the same names found outside
	 * it match no branch and are skipped.
	 */
	private static final String CASE = "custcase";

	private static final String CASE_ID = "case_id";

	private static final String DISPLAY_ID = "display_id";

	private static final String DETAIL_SUBJECT = "detail_subject";

	private static final String STATUS_NAME = "status_name";

	private static final String SOURCE_NAME = "source_name";

	private static final String OPENED_AT = "opened_at";

	private static final String CLOSED_AT = "closed_at";

	private static final String PROJECT_NAME = "project_name";

	private static final String OWNER_USER_NAME = "owner_user_name";

	private static final String CUSTOMER_ID = "cmn_m_customer_id";

	private static final String CUSTOMER_NAME = "customer_name";

	private static final String CUSTOMER_LINK = "customer_link";

	private static final String MANAGER_ID = "cmn_n_manager_id";

	private static final String MANAGER_NAME = "manager_name";

	private static final String MANAGER_LINK = "manager_link";

	private static final String MANAGER_PHONE_NUMBER = "manager_phone_number";

	private static final String MANAGER_MAIL_ADDRESS = "manager_mail_address";

	private static final String PRIORITY_NAME = "priority_name";

	private static final String DETAIL_DESCRIPTION = "detail_description";

	private static final String CREATED_AT_FORMAT = "created_at_format";

	private static final String CREATED_BY_NAME = "created_by_name";

	private static final String UPDATED_AT_FORMAT = "updated_at_format";

	private static final String UPDATED_BY_NAME = "updated_by_name";

	private static final String SOLUTION_LIST = "solution_list";

	private static final String SOLUTION = "solution";

	private static final String SOLUTION_INDEX = "index";

	private static final String SOLUTION_ID = "solution_id";

	private static final String SOLUTION_NAME = "solution_name";

	private static final String SOLUTION_DETAIL = "solution_detail";

	private static final String SOLUTION_STATUS_NAME = "status_name";

	private static final String SOLUTION_CREATE_USER_NAME = "create_user_name";

	private static final String SOLUTION_UPDATED_AT = "updated_at";

	private static final String HISTORY_LIST = "history_list";

	private static final String HISTORY = "history";

	private static final String HISTORY_INDEX = "index";

	private static final String HISTORY_TITLE = "title";

	private static final String HISTORY_CREATED_AT = "created_at";

	private static final String HISTORY_ACTION_USER_NAME = "action_user_name";

	// データの格納先
	public String displayTitle = "", caseId = "", displayId = "", detailSubject = "", statusName = "", sourceName = "", openedAt = "", closedAt = "", projectName = "", ownerUserName = "", customerId = "", customerName = "", customerLink = "", managerId = "", managerName = "", managerLink = "", managerPhoneNumber = "", managerMailAddress = "", priorityName = "", detailDescription = "", createdAtFormat = "", createdByName = "", updatedAtFormat = "", updatedByName = "";
	/**
	 * Both lists are created once per instance and only appended to. getSolutions and getHistories
	 * return these same list objects, so callers see and share the live contents.
	 */
	public List<SolutionEntry> solutions = new ArrayList<SolutionEntry>();

	public List<HistoryEntry> histories = new ArrayList<HistoryEntry>();

	public CaseDetailParser() {
	}

	/**
	 * XMLを読み込む。
	 *
	 */
	public boolean parseDetail(LoginSession session, InputStream inputStream) {
		// Both parse exceptions are caught and end the parse with a false return.
		// Fields and entries set before the error keep their values, and everything after it stays
		// at its default.
		try {
			XmlPullParser parser = Xml.newPullParser();
			// Passing "UTF-8" fixes how the stream bytes are decoded instead of leaving it to the
			// parser's own detection.
			parser.setInput(inputStream, "UTF-8");
			// This loop reads one event per pass. The nested while loops below advance the same
			// parser on their own, and when they stop, this loop's next() continues from the event
			// they left current.
			for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
					.next()) {
				if ((eventType == XmlPullParser.START_TAG)
						&& TODAY.equals(parser.getName())) {
					// As in every branch, next() consumes one event and only a TEXT event supplies
					// a value; an empty element produces END_TAG and leaves the target unchanged.
					if (parser.next() == XmlPullParser.TEXT) { // テキストデータへ移動
						setToday(parser.getText());
					}
				} else if ((eventType == XmlPullParser.START_TAG)
						&& DISPLAY_TITLE.equals(parser.getName())) {
					if (parser.next() == XmlPullParser.TEXT) { // テキストデータへ移動
						// display_title is read only outside custcase. Inside the case loop no
						// branch matches it, so a display_title there is ignored.
						setDisplayTitle(session.urlDecode(parser.getText()));
					}
				} else if ((eventType == XmlPullParser.START_TAG)
							&& CASE.equals(parser.getName())) {
					// Reads the case body until custcase's end tag or END_DOCUMENT. eventType is
					// the outer loop's variable, so after the break it is END_TAG custcase and the
					// outer next() moves past it.
					while (eventType != XmlPullParser.END_DOCUMENT) {
						eventType = parser.next();
						// The closing-tag test comes first so that the loop ends on custcase's end
						// tag before any field branch is tried.
						if ((eventType == XmlPullParser.END_TAG)
								&& CASE.equals(parser.getName())) {
							break; // 個別のロジックを終了
						} else if ((eventType == XmlPullParser.START_TAG)
								&& CASE_ID.equals(parser.getName())) {
							eventType = parser.next(); // テキストデータへ移動
							if (eventType == XmlPullParser.TEXT) {
								// IDs, links and the opened_at and closed_at values are stored as
								// raw text. Subjects, names, the manager's phone and mail, the
								// priority, the description and the formatted created and updated
								// times pass through session.urlDecode.
								setCaseId(parser.getText());
							}
						} else if ((eventType == XmlPullParser.START_TAG)
								&& DISPLAY_ID.equals(parser.getName())) {
							eventType = parser.next(); // テキストデータへ移動
							if (eventType == XmlPullParser.TEXT) {
								setDisplayId(parser.getText());
							}
						} else if ((eventType == XmlPullParser.START_TAG)
								&& DETAIL_SUBJECT.equals(parser.getName())) {
							eventType = parser.next(); // テキストデータへ移動
							if (eventType == XmlPullParser.TEXT) {
								setDetailSubject(session.urlDecode(parser.getText()));
							}
						} else if ((eventType == XmlPullParser.START_TAG)
								&& STATUS_NAME.equals(parser.getName())) {
							eventType = parser.next(); // テキストデータへ移動
							if (eventType == XmlPullParser.TEXT) {
								// Only a status_name met while this case loop is reading lands
								// here. Those inside solution_list are consumed by the solution
								// loop first and go to the solution entry instead.
								setStatusName(session.urlDecode(parser.getText()));
							}
						} else if ((eventType == XmlPullParser.START_TAG)
								&& SOURCE_NAME.equals(parser.getName())) {
							eventType = parser.next(); // テキストデータへ移動
							if (eventType == XmlPullParser.TEXT) {
								setSourceName(session.urlDecode(parser.getText()));
							}
						} else if ((eventType == XmlPullParser.START_TAG)
								&& OPENED_AT.equals(parser.getName())) {
							eventType = parser.next(); // テキストデータへ移動
							if (eventType == XmlPullParser.TEXT) {
								setOpenedAt(parser.getText());
							}
						} else if ((eventType == XmlPullParser.START_TAG)
								&& CLOSED_AT.equals(parser.getName())) {
							eventType = parser.next(); // テキストデータへ移動
							if (eventType == XmlPullParser.TEXT) {
								setClosedAt(parser.getText());
							}
						} else if ((eventType == XmlPullParser.START_TAG)
								&& PROJECT_NAME.equals(parser.getName())) {
							eventType = parser.next(); // テキストデータへ移動
							if (eventType == XmlPullParser.TEXT) {
								setProjectName(session.urlDecode(parser.getText()));
							}
						} else if ((eventType == XmlPullParser.START_TAG)
								&& OWNER_USER_NAME.equals(parser.getName())) {
							eventType = parser.next(); // テキストデータへ移動
							if (eventType == XmlPullParser.TEXT) {
								setOwnerUserName(session.urlDecode(parser.getText()));
							}
						} else if ((eventType == XmlPullParser.START_TAG)
								&& CUSTOMER_ID.equals(parser.getName())) {
							eventType = parser.next(); // テキストデータへ移動
							if (eventType == XmlPullParser.TEXT) {
								setCustomerId(parser.getText());
							}
						} else if ((eventType == XmlPullParser.START_TAG)
								&& CUSTOMER_NAME.equals(parser.getName())) {
							eventType = parser.next(); // テキストデータへ移動
							if (eventType == XmlPullParser.TEXT) {
								setCustomerName(session.urlDecode(parser.getText()));
							}
						} else if ((eventType == XmlPullParser.START_TAG)
								&& CUSTOMER_LINK.equals(parser.getName())) {
							eventType = parser.next(); // テキストデータへ移動
							if (eventType == XmlPullParser.TEXT) {
								setCustomerLink(parser.getText());
							}
						} else if ((eventType == XmlPullParser.START_TAG)
								&& MANAGER_ID.equals(parser.getName())) {
							eventType = parser.next(); // テキストデータへ移動
							if (eventType == XmlPullParser.TEXT) {
								setManagerId(parser.getText());
							}
						} else if ((eventType == XmlPullParser.START_TAG)
								&& MANAGER_NAME.equals(parser.getName())) {
							eventType = parser.next(); // テキストデータへ移動
							if (eventType == XmlPullParser.TEXT) {
								setManagerName(session.urlDecode(parser.getText()));
							}
						} else if ((eventType == XmlPullParser.START_TAG)
								&& MANAGER_LINK.equals(parser.getName())) {
							eventType = parser.next(); // テキストデータへ移動
							if (eventType == XmlPullParser.TEXT) {
								setManagerLink(parser.getText());
							}
						} else if ((eventType == XmlPullParser.START_TAG)
								&& MANAGER_PHONE_NUMBER.equals(parser.getName())) {
							eventType = parser.next(); // テキストデータへ移動
							if (eventType == XmlPullParser.TEXT) {
								setManagerPhoneNumber(session.urlDecode(parser.getText()));
							}
						} else if ((eventType == XmlPullParser.START_TAG)
								&& MANAGER_MAIL_ADDRESS.equals(parser.getName())) {
							eventType = parser.next(); // テキストデータへ移動
							if (eventType == XmlPullParser.TEXT) {
								setManagerMailAddress(session.urlDecode(parser.getText()));
							}
						} else if ((eventType == XmlPullParser.START_TAG)
								&& PRIORITY_NAME.equals(parser.getName())) {
							eventType = parser.next(); // テキストデータへ移動
							if (eventType == XmlPullParser.TEXT) {
								setPriorityName(session.urlDecode(parser.getText()));
							}
						} else if ((eventType == XmlPullParser.START_TAG)
								&& DETAIL_DESCRIPTION.equals(parser.getName())) {
							eventType = parser.next(); // テキストデータへ移動
							if (eventType == XmlPullParser.TEXT) {
								setDetailDescription(session.urlDecode(parser.getText()));
							}
						} else if ((eventType == XmlPullParser.START_TAG)
								&& CREATED_AT_FORMAT.equals(parser.getName())) {
							eventType = parser.next(); // テキストデータへ移動
							if (eventType == XmlPullParser.TEXT) {
								setCreatedAtFormat(session.urlDecode(parser.getText()));
							}
						} else if ((eventType == XmlPullParser.START_TAG)
								&& CREATED_BY_NAME.equals(parser.getName())) {
							eventType = parser.next(); // テキストデータへ移動
							if (eventType == XmlPullParser.TEXT) {
								setCreatedByName(session.urlDecode(parser.getText()));
							}
						} else if ((eventType == XmlPullParser.START_TAG)
								&& UPDATED_AT_FORMAT.equals(parser.getName())) {
							eventType = parser.next(); // テキストデータへ移動
							if (eventType == XmlPullParser.TEXT) {
								setUpdatedAtFormat(session.urlDecode(parser.getText()));
							}
						} else if ((eventType == XmlPullParser.START_TAG)
								&& UPDATED_BY_NAME.equals(parser.getName())) {
							eventType = parser.next(); // テキストデータへ移動
							if (eventType == XmlPullParser.TEXT) {
								setUpdatedByName(session.urlDecode(parser.getText()));
							}
						} else if ((eventType == XmlPullParser.START_TAG)
								&& SOLUTION_LIST.equals(parser.getName())) {
							// solutionIndex is the entry that field elements write to. It is 0
							// until the first solution start tag and then always the last entry
							// appended. If a field comes before any solution tag, the setter's
							// size check drops it while the list is empty. If the list already has
							// entries, from an earlier solution_list or an earlier parse, the
							// field goes into entry 0.
							int solutionIndex = 0;
							// Runs until the matching solution_list end tag. The break returns
							// control to the case loop, which then reads the event after that tag.
							while (eventType != XmlPullParser.END_DOCUMENT) {
								eventType = parser.next();
								if ((eventType == XmlPullParser.END_TAG)
										&& SOLUTION_LIST.equals(parser.getName())) {
									break; // 個別のロジックを終了
								} else if ((eventType == XmlPullParser.START_TAG)
										&& SOLUTION.equals(parser.getName())) {
									// バッファ初期化
									addSolution();
									// Each solution start tag appends a blank entry and points the
									// index at it. Example: with two entries already present,
									// addSolution makes the size 3 and solutionIndex becomes 2.
									solutionIndex = getSolutionCount() - 1;
								} else if ((eventType == XmlPullParser.START_TAG)
										&& SOLUTION_INDEX.equals(parser.getName())) {
									eventType = parser.next(); // テキストデータへ移動
									if ((eventType == XmlPullParser.TEXT)
											&& (solutionIndex >= 0)) {
										// The index text goes through session.parseIntOrDefault
										// with -1 as the fallback argument before being handed to
										// setSolutionIndex.
										setSolutionIndex(solutionIndex, session.parseIntOrDefault(parser.getText(), -1));
									}
								} else if ((eventType == XmlPullParser.START_TAG)
										&& SOLUTION_ID.equals(parser.getName())) {
									eventType = parser.next(); // テキストデータへ移動
									if ((eventType == XmlPullParser.TEXT)
											&& (solutionIndex >= 0)) {
										// solution_id and updated_at are stored raw. The solution
										// name, detail, status name and creator name pass through
										// session.urlDecode.
										setSolutionId(solutionIndex, parser.getText());
									}
								} else if ((eventType == XmlPullParser.START_TAG)
										&& SOLUTION_NAME.equals(parser.getName())) {
									eventType = parser.next(); // テキストデータへ移動
									if ((eventType == XmlPullParser.TEXT)
											&& (solutionIndex >= 0)) {
										setSolutionName(solutionIndex, session.urlDecode(parser.getText()));
									}
								} else if ((eventType == XmlPullParser.START_TAG)
										&& SOLUTION_DETAIL.equals(parser.getName())) {
									eventType = parser.next(); // テキストデータへ移動
									if ((eventType == XmlPullParser.TEXT)
											&& (solutionIndex >= 0)) {
										setSolutionDetail(solutionIndex, session.urlDecode(parser.getText()));
									}
								} else if ((eventType == XmlPullParser.START_TAG)
										&& SOLUTION_STATUS_NAME.equals(parser.getName())) {
									eventType = parser.next(); // テキストデータへ移動
									if ((eventType == XmlPullParser.TEXT)
											&& (solutionIndex >= 0)) {
										setSolutionStatusName(solutionIndex, session.urlDecode(parser.getText()));
									}
								} else if ((eventType == XmlPullParser.START_TAG)
										&& SOLUTION_CREATE_USER_NAME.equals(parser.getName())) {
									eventType = parser.next(); // テキストデータへ移動
									if ((eventType == XmlPullParser.TEXT)
											&& (solutionIndex >= 0)) {
										setSolutionCreateUserName(solutionIndex, session.urlDecode(parser.getText()));
									}
								} else if ((eventType == XmlPullParser.START_TAG)
										&& SOLUTION_UPDATED_AT.equals(parser.getName())) {
									eventType = parser.next(); // テキストデータへ移動
									if ((eventType == XmlPullParser.TEXT)
											&& (solutionIndex >= 0)) {
										setSolutionUpdatedAt(solutionIndex, parser.getText());
									}
								}
							}
						} else if ((eventType == XmlPullParser.START_TAG)
								&& HISTORY_LIST.equals(parser.getName())) {
							// history_list follows the same scheme as solution_list: the index
							// starts at 0, moves to the newest entry on each history start tag,
							// and the loop ends at history_list's end tag.
							int historyIndex = 0;
							while (eventType != XmlPullParser.END_DOCUMENT) {
								eventType = parser.next();
								if ((eventType == XmlPullParser.END_TAG)
										&& HISTORY_LIST.equals(parser.getName())) {
									break; // 個別のロジックを終了
								} else if ((eventType == XmlPullParser.START_TAG)
										&& HISTORY.equals(parser.getName())) {
									// バッファ初期化
									addHistory();
									// Example: the first history tag on an empty list makes the
									// size 1, so historyIndex becomes 0.
									historyIndex = getHistoryCount() - 1;
								} else if ((eventType == XmlPullParser.START_TAG)
										&& HISTORY_INDEX.equals(parser.getName())) {
									eventType = parser.next(); // テキストデータへ移動
									if ((eventType == XmlPullParser.TEXT)
											&& (historyIndex >= 0)) {
										setHistoryIndex(historyIndex, session.parseIntOrDefault(parser.getText(), -1));
									}
								} else if ((eventType == XmlPullParser.START_TAG)
										&& HISTORY_TITLE.equals(parser.getName())) {
									eventType = parser.next(); // テキストデータへ移動
									if ((eventType == XmlPullParser.TEXT)
											&& (historyIndex >= 0)) {
										// Title and action user name are URL-decoded; created_at
										// is stored as raw text.
										setHistoryTitle(historyIndex, session.urlDecode(parser.getText()));
									}
								} else if ((eventType == XmlPullParser.START_TAG)
										&& HISTORY_CREATED_AT.equals(parser.getName())) {
									eventType = parser.next(); // テキストデータへ移動
									if ((eventType == XmlPullParser.TEXT)
											&& (historyIndex >= 0)) {
										setHistoryCreatedAt(historyIndex, parser.getText());
									}
								} else if ((eventType == XmlPullParser.START_TAG)
										&& HISTORY_ACTION_USER_NAME.equals(parser.getName())) {
									eventType = parser.next(); // テキストデータへ移動
									if ((eventType == XmlPullParser.TEXT)
											&& (historyIndex >= 0)) {
										setHistoryActionUserName(historyIndex, session.urlDecode(parser.getText()));
									}
								}
							}
						}
					}
				}
			}
		} catch (IOException e) {
			return false;
		} catch (XmlPullParserException e) {
			return false;
		}
		// Reached only when END_DOCUMENT arrives without an exception, so a document without any
		// custcase element still returns true.
		return true;
	}
	// 親タグ
	public final void setToday(String text) {
	}
	/**
	 * Setters are public and final and are the same ones the parse calls, so values set by hand
	 * are overwritten only by elements present in the next document.
	 */
	public final void setDisplayTitle(String text) {
		displayTitle = text;
	}
	public String getDisplayTitle() {
		return displayTitle;
	}

	public final void setCaseId(String text) {
		caseId = text;
	}

	public String getCaseId() {
		return caseId;
	}

	public final void setDisplayId(String text) {
		displayId = text;
	}

	public String getDisplayId() {
		return displayId;
	}

	public final void setDetailSubject(String text) {
		detailSubject = text;
	}

	public String getDetailSubject() {
		return detailSubject;
	}

	public final void setStatusName(String text) {
		statusName = text;
	}

	public String getStatusName() {
		return statusName;
	}

	public final void setSourceName(String text) {
		sourceName = text;
	}

	public String getSourceName() {
		return sourceName;
	}

	public final void setOpenedAt(String text) {
		openedAt = text;
	}

	public String getOpenedAt() {
		return openedAt;
	}

	public final void setClosedAt(String text) {
		closedAt = text;
	}

	public String getClosedAt() {
		return closedAt;
	}

	public final void setProjectName(String text) {
		projectName = text;
	}

	public String getProjectName() {
		return projectName;
	}

	public final void setOwnerUserName(String text) {
		ownerUserName = text;
	}

	public String getOwnerUserName() {
		return ownerUserName;
	}

	public final void setCustomerId(String text) {
		customerId = text;
	}

	public String getCustomerId() {
		return customerId;
	}

	public final void setCustomerName(String text) {
		customerName = text;
	}

	public String getCustomerName() {
		return customerName;
	}

	public final void setCustomerLink(String text) {
		customerLink = text;
	}

	public String getCustomerLink() {
		return customerLink;
	}

	public final void setManagerId(String text) {
		managerId = text;
	}

	public String getManagerId() {
		return managerId;
	}

	public final void setManagerName(String text) {
		managerName = text;
	}

	public String getManagerName() {
		return managerName;
	}

	public final void setManagerLink(String text) {
		managerLink = text;
	}

	public String getManagerLink() {
		return managerLink;
	}

	public final void setManagerPhoneNumber(String text) {
		managerPhoneNumber = text;
	}

	public String getManagerPhoneNumber() {
		return managerPhoneNumber;
	}

	public final void setManagerMailAddress(String text) {
		managerMailAddress = text;
	}

	public String getManagerMailAddress() {
		return managerMailAddress;
	}

	public final void setPriorityName(String text) {
		priorityName = text;
	}

	public String getPriorityName() {
		return priorityName;
	}

	public final void setDetailDescription(String text) {
		detailDescription = text;
	}

	public String getDetailDescription() {
		return detailDescription;
	}

	public final void setCreatedAtFormat(String text) {
		createdAtFormat = text;
	}

	public String getCreatedAtFormat() {
		return createdAtFormat;
	}

	public final void setCreatedByName(String text) {
		createdByName = text;
	}

	public String getCreatedByName() {
		return createdByName;
	}

	public final void setUpdatedAtFormat(String text) {
		updatedAtFormat = text;
	}

	public String getUpdatedAtFormat() {
		return updatedAtFormat;
	}

	public final void setUpdatedByName(String text) {
		updatedByName = text;
	}

	public String getUpdatedByName() {
		return updatedByName;
	}

	// 子タグ

	public final void addSolution() {
		// Appends an entry whose fields are all "", which the parse then fills through the index
		// setters using getSolutionCount() - 1.
		SolutionEntry sub = new SolutionEntry();
		solutions.add(sub);
	}

	/**
	 * Every index setter only checks that index is below the list size, so an index at or past the
	 * end is silently ignored. The index must be 0 or more; the parse only ever passes 0 or size -
	 * 1 after an append.
	 */
	public final void setSolutionIndex(int index, int value) {
		if (solutions.size() > index) {
			solutions.get(index).setIndex(value);
		}
	}

	public final void setSolutionId(int index, String value) {
		if (solutions.size() > index) {
			solutions.get(index).setSolutionId(value);
		}
	}

	public final void setSolutionName(int index, String value) {
		if (solutions.size() > index) {
			solutions.get(index).setSolutionName(value);
		}
	}

	public final void setSolutionDetail(int index, String value) {
		if (solutions.size() > index) {
			solutions.get(index).setSolutionDetail(value);
		}
	}

	public final void setSolutionStatusName(int index, String value) {
		if (solutions.size() > index) {
			solutions.get(index).setStatusName(value);
		}
	}

	public final void setSolutionCreateUserName(int index, String value) {
		if (solutions.size() > index) {
			solutions.get(index).setCreateUserName(value);
		}
	}

	public final void setSolutionUpdatedAt(int index, String value) {
		if (solutions.size() > index) {
			solutions.get(index).setUpdatedAt(value);
		}
	}

	/**
	 * The parse uses this count minus one to address the entry just appended.
	 */
	public final int getSolutionCount() {
		return solutions.size();
	}

	/**
	 * Returns the live list rather than a copy, so additions made through it also change what
	 * getSolutionCount reports.
	 */
	public List<SolutionEntry> getSolutions() {
		return solutions;
	}

	/**
	 * Same role as addSolution: a blank entry, addressed by getHistoryCount() - 1 while its child
	 * elements are read.
	 */
	public final void addHistory() {
		HistoryEntry sub = new HistoryEntry();
		histories.add(sub);
	}

	/**
	 * Same bounds rule as the solution setters: only an index below the size is written.
	 */
	public final void setHistoryIndex(int index, int value) {
		if (histories.size() > index) {
			histories.get(index).setIndex(value);
		}
	}

	public final void setHistoryTitle(int index, String value) {
		if (histories.size() > index) {
			histories.get(index).setTitle(value);
		}
	}

	public final void setHistoryCreatedAt(int index, String value) {
		if (histories.size() > index) {
			histories.get(index).setCreatedAt(value);
		}
	}

	public final void setHistoryActionUserName(int index, String value) {
		if (histories.size() > index) {
			histories.get(index).setActionUserName(value);
		}
	}

	public final int getHistoryCount() {
		return histories.size();
	}

	/**
	 * Returns the live list; entries appended by later parses on this instance also appear in it.
	 */
	public List<HistoryEntry> getHistories() {
		return histories;
	}

	//Entry
	public class SolutionEntry {

		/**
		 * Because SolutionEntry is an inner, non-static class, each entry keeps a reference to the
		 * parser that created it and can only be constructed through a parser instance, as
		 * addSolution does.
		 */
		public SolutionEntry() {
		}

		/**
		 * Each field stays "" when its element is missing, empty or appears before the first
		 * solution tag.
		 */
		public String solutionId = "";
		public String solutionName = "";
		public String statusName = "";
		public String createUserName = "";
		public String updatedAt = "";

		public String getSolutionId() {
			return solutionId;
		}

		public String getSolutionName() {
			return solutionName;
		}

		public String getStatusName() {
			return statusName;
		}

		public String getCreateUserName() {
			return createUserName;
		}

		public String getUpdatedAt() {
			return updatedAt;
		}

		public void setIndex(int value) {
		}

		public void setSolutionId(String value) {
			solutionId = value;
		}

		public void setSolutionName(String value) {
			solutionName = value;
		}

		public void setSolutionDetail(String value) {
		}

		public void setStatusName(String value) {
			statusName = value;
		}

		public void setCreateUserName(String value) {
			createUserName = value;
		}

		public final void setUpdatedAt(String value) {
			updatedAt = value;
		}

	}

	//Entry
	public class HistoryEntry {

		/**
		 * Also an inner class, so each history entry is tied to the parser instance whose
		 * addHistory created it.
		 */
		public HistoryEntry() {
		}

		/**
		 * Values stay "" unless a history child element with text was read while this entry was
		 * the newest one.
		 */
		public String title = "";
		public String createdAt = "";
		public String actionUserName = "";

		public String getTitle() {
			return title;
		}

		public String getCreatedAt() {
			return createdAt;
		}

		public String getActionUserName() {
			return actionUserName;
		}

		public void setIndex(int value) {
		}

		public void setTitle(String value) {
			title = value;
		}

		public void setCreatedAt(String value) {
			createdAt = value;
		}

		public void setActionUserName(String value) {
			actionUserName = value;
		}

	}

}
