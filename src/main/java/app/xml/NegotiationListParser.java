/*
 * Turns an XML negotiation list response, pulled from a stream as UTF-8 by Android's
 * XmlPullParser, into a display title, a next-page string and an ordered list of Negotiation rows
 * that callers read back through the getters. parse walks the events once. A known single-value
 * start tag takes the text event right after it. A list start tag hands control to a nested loop
 * that gathers each item's child values into locals and builds one row at the item's closing tag.
 * Each row is inserted at its own index, clamped to the list's current size, and parse and the
 * getters share the instance fields.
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
 * Reads a negotiation list response: display title, next page, and the project and negotiation
 * lists. A value missing from a later document keeps what an earlier parse set on this instance.
 */
public class NegotiationListParser {
	/**
	 * Holds only the item's index from the XML; getIndex returns -1 until setIndex runs.
	 */
	public class Project {
		private int index = -1;

		public int getIndex() {
			return index;
		}

		protected void setIndex(int index) {
			this.index = index;
		}

		protected void setProjectId(String projectId) {
		}

		protected void setProjectName(String projectName) {
		}
	}

	/**
	 * One negotiation row as parse built it. Every String field starts as "" and index as -1, so a
	 * child element missing from the XML reads back as those defaults. Only values that have a
	 * getter are kept.
	 */
	public class Negotiation {
		private int index = -1;
		private String negotiationId = "";
		private String negotiationName = "";
		private String amount = "";
		private String phaseName = "";
		private String estimatedDate = "";
		private String ownerUserName = "";
		private String customerName = "";
		private String projectName = "";

		public String getCustomerName() {
			return customerName;
		}

		public String getEstimatedDate() {
			return estimatedDate;
		}

		public int getIndex() {
			return index;
		}

		public String getNegotiationId() {
			return negotiationId;
		}

		public String getNegotiationName() {
			return negotiationName;
		}

		public String getOwnerUserName() {
			return ownerUserName;
		}

		public String getPhaseName() {
			return phaseName;
		}

		public String getProjectName() {
			return projectName;
		}

		protected void setAmount(String amount) {
			this.amount = amount;
		}

		protected void setCertaintyId(String certaintyId) {
		}

		protected void setCustomerName(String customerName) {
			this.customerName = customerName;
		}

		protected void setDetailInformation(String detailInformation) {
		}

		protected void setEstimatedDate(String estimatedDate) {
			this.estimatedDate = estimatedDate;
		}

		protected void setImportant(String important) {
		}

		protected void setIndex(int index) {
			this.index = index;
		}

		protected void setNegotiationId(String negotiationId) {
			this.negotiationId = negotiationId;
		}

		protected void setNegotiationName(String negotiationName) {
			this.negotiationName = negotiationName;
		}

		protected void setOwnerUserName(String ownerUserName) {
			this.ownerUserName = ownerUserName;
		}

		protected void setPhaseDate(String phaseDate) {
		}

		protected void setPhaseId(String phaseId) {
		}

		protected void setPhaseName(String phaseName) {
			this.phaseName = phaseName;
		}

		protected void setProjectName(String projectName) {
			this.projectName = projectName;
		}

		public String getAmount() {
			return amount;
		}
	}

	/**
	 * Both start as "" and change only when parse meets the element with text. next_page is stored
	 * as received, while display_title is stored after urlDecode.
	 */
	private String displayTitle = "";
	private String nextPage = "";;
	/**
	 * Replaced by a fresh list at every project_list start tag, and null until the first one.
	 */
	private List<Project> projects = null;
	/**
	 * Null until parse meets a negotiation_list start tag. Each such tag replaces the list, so if
	 * one response holds two lists, only the second list's rows remain.
	 */
	private List<Negotiation> negotiations = null;

	public NegotiationListParser() {
	}

	/**
	 * Empties the current list in place and leaves it non-null, so getNegotiationCount returns 0.
	 * Before any negotiation_list has been parsed there is no list, and the call does nothing.
	 */
	public void clearNegotiations() {
		if (null != negotiations) {
			negotiations.clear();
		}
	}

	public String getDisplayTitle() {
		return displayTitle;
	}

	/**
	 * Returns the stored row itself. Call it only after a negotiation_list has been parsed and
	 * with 0 <= i < getNegotiationCount(). Before that the list is null, and an index out of range
	 * makes the list throw.
	 */
	public Negotiation getNegotiation(int i) {
		return negotiations.get(i);
	}

	/**
	 * Returns 0 both before any negotiation_list is parsed and after clearNegotiations, so callers
	 * can loop up to it without a null check.
	 */
	public int getNegotiationCount() {
		if (null == negotiations) {
			return 0;
		} else {
			return negotiations.size();
		}
	}

	public String getNextPage() {
		return nextPage;
	}

	/**
	 * Returns true only when the loop reaches END_DOCUMENT. An IOException or
	 * XmlPullParserException is caught and gives false, and every field or row set before it
	 * stays, including a replacement list that is only partly filled. loginSession does the URL
	 * decoding and integer parsing of text values, so it must be non-null once such an element
	 * appears.
	 */
	public boolean parse(LoginSession loginSession, InputStream is) {
		boolean blParseOK = false;

		try {
			int iEventType = 0;
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");
			// The first event is START_DOCUMENT, which no branch matches; the next() at the loop's
			// end moves past it.
			iEventType = parser.getEventType();

			while (iEventType != XmlPullParser.END_DOCUMENT) {
				// today 要素をデコード
				if (iEventType == XmlPullParser.START_TAG
						&& "today".equals(parser.getName())) {
					// Each single-value element is read by stepping exactly one event. An empty
					// element such as <today/> gives END_TAG rather than TEXT, and nothing is set.
					// The element's own END_TAG is then passed by the next() at the bottom of the
					// loop.
					iEventType = parser.next();
					if (iEventType == XmlPullParser.TEXT) {
						setToday(parser.getText());
					}
				}
				// 表示タイトルをデコード
				else if (iEventType == XmlPullParser.START_TAG
						&& "display_title".equals(parser.getName())) {
					iEventType = parser.next();
					if (iEventType == XmlPullParser.TEXT) {
						setDisplayTitle(loginSession.urlDecode(parser.getText()));
					}
				}
				// ページ番号をデコード
				else if (iEventType == XmlPullParser.START_TAG
						&& "page".equals(parser.getName())) {
					iEventType = parser.next();
					if (iEventType == XmlPullParser.TEXT) {
						setPage(loginSession.parseIntOrDefault(parser.getText(), -1));
					}
				}
				// 次ページをデコード
				else if (iEventType == XmlPullParser.START_TAG
						&& "next_page".equals(parser.getName())) {
					iEventType = parser.next();
					if (iEventType == XmlPullParser.TEXT) {
						setNextPage(parser.getText());
					}
				}
				// 案件一覧をデコード
				else if (iEventType == XmlPullParser.START_TAG
						&& "project_list".equals(parser.getName())) {
					// 案件配列
					this.projects = new ArrayList<Project>();

					// scheduleで関心のある案件要素
					while (iEventType != XmlPullParser.END_DOCUMENT) {
						// This nested loop pulls events itself until the closing project_list tag,
						// so nothing inside the list reaches the outer branches. A page element
						// inside the list, for example, is not read as the page number.
						iEventType = parser.next();
						if (iEventType == XmlPullParser.END_TAG
								&& "project_list".equals(parser.getName())) {
							// 終了タグに到達
							break;
						} else if (iEventType == XmlPullParser.START_TAG
								&& "project".equals(parser.getName())) {
							// 案件要素をデコード
							String index = "";
							// Child values collect in these locals, and the Project is built only
							// after the closing project tag. So child order does not matter, a
							// repeated child keeps its last text, and children are matched by name
							// at any depth inside the item.
							String project_id = "";
							String project_name = "";

							// まだパース中のXML要素
							while (iEventType != XmlPullParser.END_DOCUMENT) {
								iEventType = parser.next();
								if (iEventType == XmlPullParser.END_TAG
										&& "project".equals(parser.getName())) {
									// 終了タグに到達
									break;
								} else if (iEventType == XmlPullParser.START_TAG
										&& "index".equals(parser.getName())) {
									// 案件：index をデコード
									iEventType = parser.next();
									if (iEventType == XmlPullParser.TEXT) {
										index = parser.getText();
									}
								} else if (iEventType == XmlPullParser.START_TAG
										&& "project_id".equals(parser.getName())) {
									// 案件：project_id をデコード
									iEventType = parser.next();
									if (iEventType == XmlPullParser.TEXT) {
										project_id = parser.getText();
									}
								} else if (iEventType == XmlPullParser.START_TAG
										&& "project_name".equals(parser.getName())) {
									// 案件：project_name をデコード
									iEventType = parser.next();
									if (iEventType == XmlPullParser.TEXT) {
										project_name = loginSession.urlDecode(parser.getText());
									}
								}
							}
							// 案件のインスタンスを生成
							if (!index.equals("") && !project_name.equals("")) {
								// An item with no index text or no project_name text is dropped;
								// project_id may be empty.
								Project project = new Project();
								project.setIndex(loginSession.parseIntOrDefault(index, -1));
								project.setProjectId(project_id);
								project.setProjectName(project_name);

								// 件数を超えるインデックスは末尾側に丸めて挿入
								int projectIndex = project.getIndex();
								// The index becomes the insertion position, clamped to 0..size,
								// while getIndex keeps the unclamped value. With two projects
								// held, index 5 appends at position 2, and index 1 goes between
								// them and shifts the second back. A negative index, including the
								// -1 fallback passed to parseIntOrDefault, goes to the front.
								int projectCount = projects.size();
								if (projectIndex < 0) {
									projectIndex = 0;
								} else if (projectIndex > projectCount) {
									projectIndex = projectCount;
								}
								projects.add(projectIndex, project);
							}
						}
					}
				}
				// 商談一覧をデコード
				else if (iEventType == XmlPullParser.START_TAG && "negotiation_list".equals(parser.getName())) {
					// 商談配列
					negotiations = new ArrayList<Negotiation>();
					// scheduleで関心のある商談要素
					while (iEventType != XmlPullParser.END_DOCUMENT) {
						// This follows the same pattern as the project list: the loop consumes
						// every event up to the closing negotiation_list tag.
						iEventType = parser.next();
						if (iEventType == XmlPullParser.END_TAG
								&& "negotiation_list".equals(parser.getName())) {
							// 終了タグに到達
							break;
						} else if (iEventType == XmlPullParser.START_TAG
								&& "negotiation".equals(parser.getName())) {
							// 商談要素をデコード
							String index = "";
							// All fourteen child values start as "" and are filled in any order
							// until the closing negotiation tag; a repeated child keeps its last
							// text.
							String negotiation_id = "";
							String negotiation_name = "";
							String important = "";
							String amount = "";
							String phase_id = "";
							String phase_name = "";
							String phase_date = "";
							String estimated_date = "";
							String certainty_id = "";
							String detail_information = "";
							String owner_user_name = "";
							String customer_name = "";
							String project_name = "";

							while (iEventType != XmlPullParser.END_DOCUMENT) {
								iEventType = parser.next();
								if (iEventType == XmlPullParser.END_TAG
										&& "negotiation".equals(parser.getName())) {
									// 終了タグに到達
									break;
								} else if (iEventType == XmlPullParser.START_TAG
										&& "index".equals(parser.getName())) {
									// 商談：index をデコード
									iEventType = parser.next();
									if (iEventType == XmlPullParser.TEXT) {
										index = parser.getText();
									}
								} else if (iEventType == XmlPullParser.START_TAG
										&& "negotiation_id".equals(parser.getName())) {
									// 商談：negotiation_id をデコード
									iEventType = parser.next();
									if (iEventType == XmlPullParser.TEXT) {
										negotiation_id = parser.getText();
									}
								} else if (iEventType == XmlPullParser.START_TAG
										&& "negotiation_name".equals(parser.getName())) {
									// 商談：negotiation_name をデコード
									iEventType = parser.next();
									if (iEventType == XmlPullParser.TEXT) {
										// Names, amount, phase name and date, estimated date,
										// detail and the owner, customer and project names pass
										// through loginSession.urlDecode. index, negotiation_id,
										// important, phase_id and certainty_id are kept as
										// received.
										negotiation_name = loginSession.urlDecode(parser.getText());
									}
								} else if (iEventType == XmlPullParser.START_TAG
										&& "important".equals(parser.getName())) {
									// 商談：important をデコード
									iEventType = parser.next();
									if (iEventType == XmlPullParser.TEXT) {
										important = parser.getText();
									}
								} else if (iEventType == XmlPullParser.START_TAG
										&& "amount".equals(parser.getName())) {
									// 商談：amount をデコード
									iEventType = parser.next();
									if (iEventType == XmlPullParser.TEXT) {
										amount = loginSession.urlDecode(parser.getText());
									}
								} else if (iEventType == XmlPullParser.START_TAG
										&& "phase_id".equals(parser.getName())) {
									// 商談：phase_id をデコード
									iEventType = parser.next();
									if (iEventType == XmlPullParser.TEXT) {
										phase_id = parser.getText();
									}
								} else if (iEventType == XmlPullParser.START_TAG
										&& "phase_name".equals(parser.getName())) {
									// 商談：phase_name をデコード
									iEventType = parser.next();
									if (iEventType == XmlPullParser.TEXT) {
										phase_name = loginSession.urlDecode(parser.getText());
									}
								} else if (iEventType == XmlPullParser.START_TAG
										&& "phase_date".equals(parser.getName())) {
									// 商談：phase_date をデコード
									iEventType = parser.next();
									if (iEventType == XmlPullParser.TEXT) {
										phase_date = loginSession.urlDecode(parser.getText());
									}
								} else if (iEventType == XmlPullParser.START_TAG
										&& "estimated_date".equals(parser.getName())) {
									// 商談：estimated_date をデコード
									iEventType = parser.next();
									if (iEventType == XmlPullParser.TEXT) {
										estimated_date = loginSession.urlDecode(parser.getText());
									}
								} else if (iEventType == XmlPullParser.START_TAG
										&& "certainty_id".equals(parser.getName())) {
									// 商談：certainty_id をデコード
									iEventType = parser.next();
									if (iEventType == XmlPullParser.TEXT) {
										certainty_id = parser.getText();
									}
								} else if (iEventType == XmlPullParser.START_TAG
										&& "detail_information".equals(parser.getName())) {
									// 商談：detail_information をデコード
									iEventType = parser.next();
									if (iEventType == XmlPullParser.TEXT) {
										detail_information = loginSession.urlDecode(parser.getText());
									}
								} else if (iEventType == XmlPullParser.START_TAG
										&& "owner_user_name".equals(parser.getName())) {
									// 商談：owner_user_name をデコード
									iEventType = parser.next();
									if (iEventType == XmlPullParser.TEXT) {
										owner_user_name = loginSession.urlDecode(parser.getText());
									}
								} else if (iEventType == XmlPullParser.START_TAG
										&& "customer_name".equals(parser.getName())) {
									// 商談：customer_name をデコード
									iEventType = parser.next();
									if (iEventType == XmlPullParser.TEXT) {
										customer_name = loginSession.urlDecode(parser.getText());
									}
								} else if (iEventType == XmlPullParser.START_TAG
										&& "project_name".equals(parser.getName())) {
									// 商談：project_name をデコード
									iEventType = parser.next();
									if (iEventType == XmlPullParser.TEXT) {
										project_name = loginSession.urlDecode(parser.getText());
									}
								}

							}
							// 商談のインスタンスを生成
							if (!index.equals("")
									&& !negotiation_id.equals("")
									&& !negotiation_name.equals("")) {
								// A row needs index, negotiation_id and negotiation_name text,
								// with the name checked after decoding. Every other field may stay
								// empty.
								Negotiation negotiation = new Negotiation();
								negotiation.setIndex(loginSession.parseIntOrDefault(index, -1));
								negotiation.setNegotiationId(negotiation_id);
								negotiation.setNegotiationName(negotiation_name);
								negotiation.setImportant(important);
								negotiation.setAmount(amount);
								negotiation.setPhaseId(phase_id);
								negotiation.setPhaseName(phase_name);
								negotiation.setPhaseDate(phase_date);
								negotiation.setEstimatedDate(estimated_date);
								negotiation.setCertaintyId(certainty_id);
								negotiation.setDetailInformation(detail_information);
								negotiation.setOwnerUserName(owner_user_name);
								negotiation.setCustomerName(customer_name);
								negotiation.setProjectName(project_name);

								// 件数を超えるインデックスは末尾側に丸めて挿入
								int negotiationIndex = negotiation.getIndex();
								// Rows keep index order only when indexes arrive ascending. Take
								// indexes 2, 1, 0 in that order: 2 goes to position 0 (clamped,
								// since the list is empty), 1 is appended at position 1, and then
								// 0 goes to the front. The rows end up ordered 0, 2, 1.
								int negotiationCount = negotiations.size();
								if (negotiationIndex < 0) {
									negotiationIndex = 0;
								} else if (negotiationIndex > negotiationCount) {
									negotiationIndex = negotiationCount;
								}
								negotiations.add(negotiationIndex, negotiation);
							}
						}
					}
				}

				// Steps past the event just handled. After a list branch that is the closing list
				// tag; after a single-value branch it is the element's text.
				iEventType = parser.next();
			}
			blParseOK = true;
		} catch (IOException e) {

		} catch (XmlPullParserException e) {

		}

		return blParseOK;
	}

	private void setDisplayTitle(String displayTitle) {
		this.displayTitle = displayTitle;
	}

	private void setNextPage(String nextPage) {
		this.nextPage = nextPage;
	}

	private void setPage(int page) {
	}

	private void setToday(String today) {
	}

}
