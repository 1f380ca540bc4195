/*
 * Reads an XML report list response, pulled from a stream as UTF-8 by Android's XmlPullParser,
 * into a display title, a next-page string and a list of Report rows. parse walks the events once.
 * Inside report_list, each report_head start tag appends a blank Report and makes it current, and
 * every later field tag in the list writes into that current row through a bounds-checked private
 * setter. A field therefore belongs to whichever report_head came last, not to an enclosing
 * element. The list is created with the instance and only appended to, so a second parse adds rows
 * after the first parse's rows.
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

public class ReportListParser {
	/**
	 * One report row. Strings start as "" and index as -1, so a field missing from the XML reads
	 * back as those defaults. Only values with a getter are kept.
	 */
	public class Report {
		private int index = -1;
		private String reportId = "";
		private String subject = "";
		private String subtitle = "";
		private String checked = "";
		private String createdBy = "";
		private String createdAt = "";

		public String getChecked() {
			return checked;
		}

		public String getCreatedAt() {
			return createdAt;
		}

		public String getCreatedBy() {
			return createdBy;
		}

		public int getIndex() {
			return index;
		}

		public String getReportId() {
			return reportId;
		}

		public String getSubject() {
			return subject;
		}

		public String getSubtitle() {
			return subtitle;
		}

		protected void setAttachment(String attachment) {
		}

		protected void setChecked(String checked) {
			this.checked = checked;
		}

		protected void setCreatedAt(String createdAt) {
			this.createdAt = createdAt;
		}

		protected void setCreatedBy(String createdBy) {
			this.createdBy = createdBy;
		}

		protected void setImportantId(int importantId) {
		}

		protected void setImportantName(String importantName) {
		}

		protected void setIndex(int index) {
			this.index = index;
		}

		protected void setProjectName(String projectName) {
		}

		protected void setReportId(String reportId) {
			this.reportId = reportId;
		}

		protected void setSelf(String self) {
		}

		protected void setSubject(String subject) {
			this.subject = subject;
		}

		protected void setSubtitle(String subtitle) {
			this.subtitle = subtitle;
		}
	}

	/**
	 * Both change only when parse meets the element with text, and otherwise keep the last value
	 * seen. display_title is urlDecoded, while next_page is stored as received.
	 */
	private String displayTitle = "";
	private String nextPage = "";
	/**
	 * getReports hands out this same list, so rows a caller adds or removes change getReportCount
	 * and the positions that later parses write to.
	 */
	private List<Report> reports = new ArrayList<Report>();

	/**
	 * Appends a row holding only defaults; parse then fills it by its position, getReportCount() -
	 * 1.
	 */
	private void addReport() {
		Report report = new Report();
		reports.add(report);
	}

	public List<Report> getReports() {
		return reports;
	}

	/**
	 * Returns false on IOException or XmlPullParserException. Parsing stops there and the reports
	 * read so far stay in the list.
	 */
	public boolean parse(LoginSession loginSession, InputStream is) {
		try {
			int iEventType = 0;
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");
			iEventType = parser.getEventType();

			while (iEventType != XmlPullParser.END_DOCUMENT) {

				// today 要素を読み飛ばす
				if (iEventType == XmlPullParser.START_TAG
						&& "today".equals(parser.getName())) {
					// Single-value elements step exactly one event, so an empty element gives
					// END_TAG instead of TEXT and sets nothing. Text from today and page is
					// fetched and then discarded.
					iEventType = parser.next();
					if (iEventType == XmlPullParser.TEXT) {
						parser.getText();
					}
				}
				// 表示タイトルをデコード
				else if (iEventType == XmlPullParser.START_TAG
						&& "display_title".equals(parser.getName())) {
					iEventType = parser.next();
					if (iEventType == XmlPullParser.TEXT) {
						displayTitle = loginSession.urlDecode(parser.getText());
					}
				}
				// ページ番号を読み飛ばす
				else if (iEventType == XmlPullParser.START_TAG
						&& "page".equals(parser.getName())) {
					iEventType = parser.next();
					if (iEventType == XmlPullParser.TEXT) {
						parser.getText();
					}
				}
				else if (iEventType == XmlPullParser.START_TAG && "next_page".equals(parser.getName())) {
					iEventType = parser.next();
					if (iEventType == XmlPullParser.TEXT) {
						nextPage = parser.getText();
					}
				}
				// 日報一覧をデコード
				else if (iEventType == XmlPullParser.START_TAG
						&& "report_list".equals(parser.getName())) {
					// i is the position of the current row. It starts at 0, so a field tag before
					// the first report_head writes into row 0 if an earlier parse left one. When
					// the list is empty, the bounds check drops it.
					int i = 0;

					// まだパース中のXML要素
					while (iEventType != XmlPullParser.END_DOCUMENT) {
						// This nested loop consumes every event up to the closing report_list tag,
						// so tags inside the list never reach the outer branches.
						iEventType = parser.next();
						if (iEventType == XmlPullParser.END_TAG
								&& "report_list".equals(parser.getName())) {
							// 終了タグに到達
							break;
						} else if (iEventType == XmlPullParser.START_TAG
								&& "report_head".equals(parser.getName())) {
							// 日報結果の新規インスタンス化
							addReport();
							// i always points at the newest row: with three rows left from an
							// earlier parse, the first report_head here makes i = 3.
							i = getReportCount() - 1;
						} else if (iEventType == XmlPullParser.START_TAG
								&& "index".equals(parser.getName())) {
							// 日報：index
							iEventType = parser.next();
							if (iEventType == XmlPullParser.TEXT) {
								// index is stored only as data, with -1 passed as the
								// parseIntOrDefault fallback. Row position comes from report_head
								// order alone, and a repeated field tag overwrites the earlier
								// value.
								setIndex(i,
										loginSession.parseIntOrDefault(parser
												.getText(), -1));
							}
						} else if (iEventType == XmlPullParser.START_TAG
								&& "report_id".equals(parser.getName())) {
							// 日報：report_id
							iEventType = parser.next();
							if (iEventType == XmlPullParser.TEXT) {
								setReportId(i, parser.getText());
							}
						} else if (iEventType == XmlPullParser.START_TAG
								&& "subject".equals(parser.getName())) {
							// 日報：件名
							iEventType = parser.next();
							if (iEventType == XmlPullParser.TEXT) {
								// subject, subtitle, important_name, created_by and project_name
								// pass through loginSession.urlDecode. report_id, attachment,
								// checked, self and created_at are stored as received.
								setSubject(i, loginSession.urlDecode(parser.getText()));
							}
						} else if (iEventType == XmlPullParser.START_TAG
								&& "subtitle".equals(parser.getName())) {
							// 日報：subtitle 概要
							iEventType = parser.next();
							if (iEventType == XmlPullParser.TEXT) {
								setSubtitle(i, loginSession.urlDecode(parser.getText()));
							}
						}
						else if (iEventType == XmlPullParser.START_TAG
								&& "important_id".equals(parser.getName())) {
							// 日報：重要度id
							iEventType = parser.next();
							if (iEventType == XmlPullParser.TEXT) {
								setImportantId(i,
										loginSession.parseIntOrDefault(parser
												.getText(), -1));
							}
						}
						else if (iEventType == XmlPullParser.START_TAG
								&& "important_name".equals(parser.getName())) {
							// 日報：重要度name
							iEventType = parser.next();
							if (iEventType == XmlPullParser.TEXT) {
								setImportantName(i, loginSession.urlDecode(parser.getText()));
							}
						}
						// attachment 添付ファイル
						else if (iEventType == XmlPullParser.START_TAG
								&& "attachment".equals(parser.getName())) {
							// 日報：添付ファイル
							iEventType = parser.next();
							if (iEventType == XmlPullParser.TEXT) {
								setAttachment(i, parser.getText());
							}
						}
						// checked チェック済みか否か
						else if (iEventType == XmlPullParser.START_TAG
								&& "checked".equals(parser.getName())) {
							// 日報：チェック済み／未チェック
							iEventType = parser.next();
							if (iEventType == XmlPullParser.TEXT) {
								setChecked(i, parser.getText());
							}
						}
						// self 自分自身の日報か否か
						else if (iEventType == XmlPullParser.START_TAG
								&& "self".equals(parser.getName())) {
							// 日報：自分の／他人の
							iEventType = parser.next();
							if (iEventType == XmlPullParser.TEXT) {
								setSelf(i, parser.getText());
							}
						}
						// created_by 作成者
						else if (iEventType == XmlPullParser.START_TAG
								&& "created_by".equals(parser.getName())) {
							// 日報：作成者
							iEventType = parser.next();
							if (iEventType == XmlPullParser.TEXT) {
								setCreatedBy(i, loginSession.urlDecode(parser.getText()));
							}
						}
						// created_at 作成日
						else if (iEventType == XmlPullParser.START_TAG
								&& "created_at".equals(parser.getName())) {
							// 日報：作成日
							iEventType = parser.next();
							if (iEventType == XmlPullParser.TEXT) {
								setCreatedAt(i, parser.getText());
							}
						}
						// project_name プロジェクト名
						else if (iEventType == XmlPullParser.START_TAG
								&& "project_name".equals(parser.getName())) {
							// 日報：プロジェクト名
							iEventType = parser.next();
							if (iEventType == XmlPullParser.TEXT) {
								setProjectName(i, loginSession.urlDecode(parser.getText()));
							}
						}
					}
				}

				// Steps past the event just handled; after the list branch, that is the closing
				// report_list tag.
				iEventType = parser.next();
			}

		} catch (IOException e) {
			return false;
		} catch (XmlPullParserException e) {
			return false;
		}

		// Reached when the loop ends at END_DOCUMENT. A document with no report_list still returns
		// true and adds no rows.
		return true;
	}

	/**
	 * Each per-field setter writes into the row at position i and silently ignores any i outside
	 * 0..size-1.
	 */
	private void setAttachment(int i, String attachment) {
		if (i >= 0 && i < reports.size()) {
			Report report = reports.get(i);
			report.setAttachment(attachment);
		}
	}

	private void setChecked(int i, String checked) {
		if (i >= 0 && i < reports.size()) {
			Report report = reports.get(i);
			report.setChecked(checked);
		}
	}

	private void setCreatedAt(int i, String createdAt) {
		if (i >= 0 && i < reports.size()) {
			Report report = reports.get(i);
			report.setCreatedAt(createdAt);
		}
	}

	private void setCreatedBy(int i, String createdBy) {
		if (i >= 0 && i < reports.size()) {
			Report report = reports.get(i);
			report.setCreatedBy(createdBy);
		}
	}

	private void setImportantId(int i, int importantId) {
		if (i >= 0 && i < reports.size()) {
			Report report = reports.get(i);
			report.setImportantId(importantId);
		}
	}

	private void setImportantName(int i, String importantName) {
		if (i >= 0 && i < reports.size()) {
			Report report = reports.get(i);
			report.setImportantName(importantName);
		}
	}

	private void setIndex(int i, int index) {
		if (i >= 0 && i < reports.size()) {
			Report report = reports.get(i);
			report.setIndex(index);
		}
	}

	private void setProjectName(int i, String projectName) {
		if (i >= 0 && i < reports.size()) {
			Report report = reports.get(i);
			report.setProjectName(projectName);
		}
	}

	private void setReportId(int i, String reportId) {
		if (i >= 0 && i < reports.size()) {
			Report report = reports.get(i);
			report.setReportId(reportId);
		}
	}

	private void setSelf(int i, String self) {
		if (i >= 0 && i < reports.size()) {
			Report report = reports.get(i);
			report.setSelf(self);
		}
	}

	private void setSubject(int i, String subject) {
		if (i >= 0 && i < reports.size()) {
			Report report = reports.get(i);
			report.setSubject(subject);
		}
	}

	private void setSubtitle(int i, String subtitle) {
		if (i >= 0 && i < reports.size()) {
			Report report = reports.get(i);
			report.setSubtitle(subtitle);
		}
	}

	/**
	 * Counts rows from every parse on this instance, since nothing here clears the list.
	 */
	public int getReportCount() {
		return reports.size();
	}

	public String getDisplayTitle() {
		return displayTitle;
	}

	public String getNextPage() {
		return nextPage;
	}
}
