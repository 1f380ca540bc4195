/*
 * Reads one page of a report list from an XML stream with Android's pull parser, storing the
 * <today> text, the decoded <display_title>, the <next_page> flag and a list of Report objects.
 * Callers run parse and then read the results through the getters; clear empties the report list
 * between uses. Inside each <sfa_report_head> the field texts are gathered into local strings, and
 * a Report is built only when all the required ones are present. Each <sfa_report_list> start tag
 * replaces the list, so a later one discards reports gathered earlier.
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

public class SfaReportListPage {

	public String today = "";
	public String title = "";
	/**
	 * Stays false unless <next_page> text parses as true.
	 */
	public boolean nextPage = false;
	/**
	 * Null until parse meets <sfa_report_list>.
	 */
	public List<Report> reports = null;
	
	// クリア
	public void clear() {
		// Empties the existing list but keeps it non-null; a later parse replaces it anyway on the
		// next <sfa_report_list> tag.
		if (reports != null) {
			reports.clear();
		}
	}
	
	// ゲッタ

	public int getReportCount() {
		// Null-safe, returning 0 before any list has been parsed.
		return reports != null ? reports.size() : 0;
	}
	public Report getReport(int index) {
		// Unlike getReportCount, this throws NullPointerException while reports is null.
		return reports.get(index);
	}
	public String getTitle() {
		return title;
	}
	public boolean isNextPage() {
		return nextPage;
	}
	public String getToday() {
		return today;
	}
	
	// レポート
	
	public class Report {

		// レポートをレポートリストに追加した際のインデックス
		public int index = 0;
	
		// 日報ID
		public String dailyReportId = "";
	
		// 照会対象
		public boolean checked = false;
		
		// 作成・編集・削除が可能であるか
		public boolean canEdit = false;
	
		// ステータスラベル
		public String statusLabel = "";
	
		// 評価状態
		public int evaluationId = 0;
	
		// 報告者名
		public String reportUserName = "";
	
		// 報告日
		public String reportDate = "";
	
		// スケジュールタイトル
		public String scheduleTitle = "";
	
		// 顧客名
		public String customerName = "";

		// ゲッタ
		
		public String getCustomerName() {
			return customerName;
		}
		public String getDailyReportId() {
			return dailyReportId;
		}
		public int getEvaluationId() {
			return evaluationId;
		}
		public String getReportUserName() {
			return reportUserName;
		}
		/**
		 * Holds the <index> value given in the XML, which is the requested insert position; after
		 * clamping and later insertions the report's actual position in the list can differ.
		 */
		public int getIndex() {
			return index;
		}
		public String getReportDate() {
			return reportDate;
		}
		public String getScheduleTitle() {
			return scheduleTitle;
		}
		public String getStatusLabel() {
			return statusLabel;
		}
		public boolean isChecked() {
			return checked;
		}
		public boolean isCanEdit() {
			return canEdit;
		}
		
		// セッタ（値を保持しない項目は空実装）
		
		public void setCanEdit(boolean canEdit) {
			this.canEdit = canEdit;
		}
		public void setChecked(boolean checked) {
			this.checked = checked;
		}
		public void setCustomerId(String customerId) {
		}
		public void setManagerId(String managerId) {
		}
		public void setCustomerName(String customerName) {
			this.customerName = customerName;
		}
		public final void setDailyReportId(String dailyReportId) {
			this.dailyReportId = dailyReportId;
		}
		public void setEvaluationId(int evaluationId) {
			this.evaluationId = evaluationId;
		}
		public final void setIndex(int index) {
			this.index = index;
		}
		public void setManagerName(String managerName) {
		}
		public void setReportDate(String reportDate) {
			this.reportDate = reportDate;
		}
		public void setReportUserId(String reportUserId) {
		}
		public void setReportUserName(String reportUserName) {
			this.reportUserName = reportUserName;
		}
		public void setScheduleDate(String scheduleDate) {
		}
		public void setScheduleTitle(String scheduleTitle) {
			this.scheduleTitle = scheduleTitle;
		}
		public void setSelf(boolean self) {
		}
		public void setStatusId(int statusId) {
		}
		public void setStatusLabel(String statusLabel) {
			this.statusLabel = statusLabel;
		}
	}
	
	// XML解析
	public boolean parse(LoginSession loginSession, InputStream in) {
	
		// Only IOException and XmlPullParserException are caught; a NumberFormatException from
		// Integer.parseInt leaves parse as an exception.
		try {
	
			// XMLオブジェクトを生成
			XmlPullParser parser = Xml.newPullParser();
			// The stream is decoded as UTF-8 regardless of the XML declaration.
			parser.setInput(in, "UTF-8");
			
			// ドキュメント解析開始
			for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
				// TODAY
				if (type == XmlPullParser.START_TAG && "today".equals(parser.getName())) {
					// タグの終端の直前の開始タグの次のタイプを取得
					type = parser.next();;
					// The value is taken only if TEXT follows the start tag directly; an empty
					// <today/> leaves today unchanged.
					if (type == XmlPullParser.TEXT) {
						today = parser.getText();
					}
				// 画面タイトル
				} else if (type == XmlPullParser.START_TAG && "display_title".equals(parser.getName())) {
					// タグの終端の直前の開始タグの次のタイプを取得
					type = parser.next();;
					if (type == XmlPullParser.TEXT) {
						title = loginSession.urlDecode(parser.getText());
					}				
				// ページ
				} else if (type == XmlPullParser.START_TAG && "page".equals(parser.getName())) {
					// タグの終端の直前の開始タグの次のタイプを取得
					type = parser.next();;
					if (type == XmlPullParser.TEXT) {
						Integer.parseInt(parser.getText());
					}
				// 次ページ有無
				} else if (type == XmlPullParser.START_TAG && "next_page".equals(parser.getName())) {
					// タグの終端の直前の開始タグの次のタイプを取得
					type = parser.next();;
					if (type == XmlPullParser.TEXT) {
						// Boolean.parseBoolean gives true only for the text true in any letter
						// case; anything else, such as 1 or yes, gives false.
						nextPage = Boolean.parseBoolean(parser.getText());
					}
				// SFAレポートリスト
				} else if (type == XmlPullParser.START_TAG && "sfa_report_list".equals(parser.getName())) {
					// SFAレポートリストのアロケーション
					reports = new ArrayList<Report>();
					// SFAレポートリスト終了タグまで繰り返し
					while (type != XmlPullParser.END_DOCUMENT) {
						// 次のタグの開始タグか終了タグへ移動
						type = parser.next();
						// This loop consumes every event up to </sfa_report_list>, so the outer
						// for loop never sees tags nested inside the list.
						if (type == XmlPullParser.END_TAG && "sfa_report_list".equals(parser.getName())) {
							break;
						}
						// 日報の情報を取得（日報の終了タグまで繰り返し）
						else if (type == XmlPullParser.START_TAG && "sfa_report_head".equals(parser.getName())) {
							// 日報を構成する各変数を定義
							String memberIndex = ""; // インデックス
							String dailyReportId = ""; // 日報ID
							// Filled from the <self> tag.
							String accessible = ""; // Accessible
							String checked = ""; // 照会対象
							String editable = ""; // 編集可能
							String statusId = ""; // ステータス番号
							String statusLabel = ""; // ステータスラベル
							String evaluationId = ""; // 評価状態
							String reportUserId = ""; // 報告者ユーザID
							String reportUserName = ""; // 報告者ユーザ名前
							String reportDate = ""; // 報告日
							String scheduleDate = ""; // スケジュール日
							String scheduleTitle = ""; // スケジュールタイトル
							String customerId = ""; // 顧客ID
							String customerName = ""; // 顧客名
							String managerId = ""; // 担当者ID
							// All start empty, and a tag that is absent or has no direct text
							// leaves its variable empty.
							String managerName = ""; // 担当者名
							// 日報終了タグまで繰り返す
							while (type != XmlPullParser.END_DOCUMENT) {
								// 次のタグの開始タグか終了タグへ移動
								type = parser.next();
								// The field checks below are separate ifs rather than an else-if
								// chain; after a match advances the parser, type is TEXT or a tag
								// boundary, so a later check can fire only if the next event is a
								// start tag with one of the other names.
								if (type == XmlPullParser.END_TAG && "sfa_report_head".equals(parser.getName())) {
									break;
								} 
								// インデックス
								if (type == XmlPullParser.START_TAG && "index".equals(parser.getName())) {
									// Each check reads only the text event that comes directly
									// after its start tag.
									type = parser.next();
									if (type == XmlPullParser.TEXT) {
										memberIndex = parser.getText();
									}
								}
								// 日報ID
								if (type == XmlPullParser.START_TAG && "daily_report_id".equals(parser.getName())) {
									type = parser.next();
									if (type == XmlPullParser.TEXT) {
										dailyReportId = parser.getText();
									}
								}
								// 本人
								if (type == XmlPullParser.START_TAG && "self".equals(parser.getName())) {
									type = parser.next();
									if (type == XmlPullParser.TEXT) {
										accessible = parser.getText();
									}
								}
								// 照会対象
								if (type == XmlPullParser.START_TAG && "checked".equals(parser.getName())) {
									type = parser.next();
									if (type == XmlPullParser.TEXT) {
										checked = parser.getText();
									}
								}
								// 編集可能
								if (type == XmlPullParser.START_TAG && "can_edit".equals(parser.getName())) {
									type = parser.next();
									if (type == XmlPullParser.TEXT) {
										editable = parser.getText();
									}
								}
								// ステータス番号
								if (type == XmlPullParser.START_TAG && "status_id".equals(parser.getName())) {
									type = parser.next();
									if (type == XmlPullParser.TEXT) {
										statusId = parser.getText();
									}
								}
								// ステータスラベル
								if (type == XmlPullParser.START_TAG && "status_label".equals(parser.getName())) {
									type = parser.next();
									if (type == XmlPullParser.TEXT) {
										// Status label, user name, schedule title, customer name
										// and manager name go through loginSession.urlDecode; ids,
										// dates and flags are stored as read.
										statusLabel = loginSession.urlDecode(parser.getText());
									}
								}
								// 評価状態
								if (type == XmlPullParser.START_TAG && "evaluation_id".equals(parser.getName())) {
									type = parser.next();
									if (type == XmlPullParser.TEXT) {
										evaluationId = parser.getText();
									}
								}
								// 報告者ユーザID
								if (type == XmlPullParser.START_TAG && "report_user_id".equals(parser.getName())) {
									type = parser.next();
									if (type == XmlPullParser.TEXT) {
										reportUserId = parser.getText();
									}
								}
								// 報告者ユーザ名前
								if (type == XmlPullParser.START_TAG && "report_user_name".equals(parser.getName())) {
									type = parser.next();
									if (type == XmlPullParser.TEXT) {
										reportUserName = loginSession.urlDecode(parser.getText());
										
									}
								}
								// 報告日
								if (type == XmlPullParser.START_TAG && "report_date".equals(parser.getName())) {
									type = parser.next();
									if (type == XmlPullParser.TEXT) {
										reportDate = parser.getText();
									}
								}
								// スケジュール日
								if (type == XmlPullParser.START_TAG && "schedule_date".equals(parser.getName())) {
									type = parser.next();
									if (type == XmlPullParser.TEXT) {
										scheduleDate = parser.getText();
									}			
								}
								// スケジュールタイトル
								if (type == XmlPullParser.START_TAG && "schedule_title".equals(parser.getName())) {
									type = parser.next();
									if (type == XmlPullParser.TEXT) {
										scheduleTitle = loginSession.urlDecode(parser.getText());
									}		
								}
								// 顧客ID
								if (type == XmlPullParser.START_TAG && "cmn_m_customer_id".equals(parser.getName())) {
									type = parser.next();
									if (type == XmlPullParser.TEXT) {
										customerId = parser.getText();
									}		
								}
								// 顧客名
								if (type == XmlPullParser.START_TAG && "customer_name".equals(parser.getName())) {
									type = parser.next();
									if (type == XmlPullParser.TEXT) {
										customerName = loginSession.urlDecode(parser.getText());
									}		
								}
								// 顧客担当者ID 
								if (type == XmlPullParser.START_TAG && "cmn_m_manager_id".equals(parser.getName())) {
									type = parser.next();
									if (type == XmlPullParser.TEXT) {
										managerId = parser.getText();
									}		
								}
								// 顧客担当者名
								if (type == XmlPullParser.START_TAG && "manager_name".equals(parser.getName())) {
									type = parser.next();
									if (type == XmlPullParser.TEXT) {
										managerName = loginSession.urlDecode(parser.getText());
									}		
								}
							}
							// 必須項目が値を格納していれば生成
							if (memberIndex.equals("") == false &&
								dailyReportId.equals("") == false &&
								accessible.equals("") == false &&
								checked.equals("") == false &&
								editable.equals("") == false &&
								statusId.equals("") == false &&
								statusLabel.equals("") == false &&
								evaluationId.equals("") == false &&
								reportUserId.equals("") == false &&
								reportDate.equals("") == false) {
								// 日報の生成
								Report report = new Report();
								// Reached only when ten fields had text: index, daily_report_id,
								// self, checked, can_edit, status_id, status_label, evaluation_id,
								// report_user_id and report_date. A report missing any of them is
								// dropped without notice, while the name, schedule, customer and
								// manager fields may be empty.
								report.setIndex(Integer.parseInt(memberIndex));
								report.setDailyReportId(dailyReportId);
								// Boolean.parseBoolean makes each flag true only for the text true
								// in any letter case.
								report.setSelf(Boolean.parseBoolean(accessible));
								report.setChecked(Boolean.parseBoolean(checked));
								report.setCanEdit(Boolean.parseBoolean(editable));
								// status_id and evaluation_id must be integer text, or
								// NumberFormatException leaves parse.
								report.setStatusId(Integer.parseInt(statusId));
								report.setStatusLabel(statusLabel);
								report.setEvaluationId(Integer.parseInt(evaluationId));
								report.setReportUserId(reportUserId);
								report.setReportUserName(reportUserName);
								report.setReportDate(reportDate);
								report.setScheduleDate(scheduleDate);
								report.setScheduleTitle(scheduleTitle);
								report.setCustomerId(customerId);
								report.setCustomerName(customerName);
								report.setManagerId(managerId);
								report.setManagerName(managerName);
								// 日報リストに追加（追加位置はサイズから算出）
								int index = report.getIndex();
								int size = reports.size();
								// Clamps an out-of-range index: with 4 reports and index 10 the
								// report goes to position 3, ahead of the current last; with an
								// empty list it goes to 0; an index equal to the size appends.
								if (index > size) {
									index = (size > 0) ? size - 1 : size;
								}
								reports.add(index, report);
							}							
						}
					}
				}
			}
			// True when END_DOCUMENT is reached, even if no <sfa_report_list> appeared and reports
			// is still null.
			return true;
		} catch (IOException e) {
			// The stack trace is printed and control falls through to the false return below.
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		// Fields set before the failure keep their values.
		return false;
	}
}
