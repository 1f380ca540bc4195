/*
 * Shows one groupware schedule entry and lets the user go back, create, edit or delete it, or
 * follow links to the customer, manager, daily report and attachments. onCreate reads the intent
 * extras and creates a ScheduleViewController. If no XML was passed in, the controller fetches the
 * entry through a LoadTask, whose background step parses the response with parseStreamBody; its
 * main-thread step either reports the result code with showResultError or draws the screen with
 * renderView. If XML was passed in, parseXmlBody and renderView run at once. Deleting goes through
 * a confirmation dialog to a SubmitTask; success, like a RESULT_OK from any child screen, closes
 * this screen with RESULT_OK. The static today value, the controller's busy flag and the single
 * tracked load and submit tasks are shared across these paths.
 */
package jp.ne.lanretix.ks.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;

import androidx.core.view.ViewCompat;

import app.event.ProgressDialog;
import app.form.LoginSession;
import app.form.XmlParser;
import popup.PopupHelper;
import app.xml.ScheduleItem;
import androidx.core.content.res.ResourcesCompat;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * Builds on BaseViewActivity, from which it takes libCommon (the session object passed between
 * screens), the static cache and showErrorMessage.
 */
public class GwScheduleView extends BaseViewActivity {
	/**
	 * Holds the loaded ScheduleItem, the last server message and the date handed to the edit
	 * screen; it binds views and handles network results. As an inner class it reads the outer
	 * screen's id, date, mode and task fields directly.
	 */
	private class ScheduleViewController {

		/**
		 * Sets a default RESULT_CANCELED result carrying the session and today, so the caller
		 * still gets them if the screen closes before any other result is set. onCreate sets today
		 * before it builds the controller, so that value is the one stored here.
		 */
		ScheduleViewController(Activity activity) {
			this.activity = activity;
			Intent result = new Intent();
			result.putExtra("LogoutFlag", false);
			result.putExtra("ErrorMsg", "");
			result.putExtra("LibCommon", libCommon);
			result.putExtra("Today", getToday());
			activity.setResult(RESULT_CANCELED, result);
		}

		/** 実行中のActivity */
		private Activity activity = null;
		/** 現在のURL */
		private String url = "";
		/** 実行結果メッセージ */
		private String message = "";
		/** スケジュール */
		private ScheduleItem schedule = null;
		/** スケジュール日時 */
		private String scheduleDate = "";
		/** コマンド受付状態 */
		private boolean busy = true;

		/**
		 * Only finishes, so the caller receives whichever result was last set, by default the one
		 * from the constructor.
		 */
		private void bindBackButton() {
			Button button;

			button = (Button) activity.findViewById(R.id.gw_schedule_view_back);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					activity.finish();
				}
			});
		}

		/**
		 * Only the exact string "true" keeps the button; any other value, or minutes mode, hides
		 * it. renderView inflates a new layout first, so every button starts in its layout state
		 * on each render.
		 */
		private void bindDeleteButton(String canDelete) {
			Button button;

			button = (Button) activity
					.findViewById(R.id.gw_schedule_view_delete);
			if (!canDelete.equals("true") || GwScheduleView.this.isMinutesMode()) {
				button.setVisibility(View.GONE);
			} else {
				button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						ScheduleViewController.this.deleteSchedule();
					}
				});
			}
		}

		private void bindEditButton(String canEdit) {
			Button button;

			button = (Button) activity.findViewById(R.id.gw_schedule_view_edit);
			if (!canEdit.equals("true") || GwScheduleView.this.isMinutesMode()) {
				button.setVisibility(View.GONE);
			} else {
				button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						ScheduleViewController.this.editSchedule();
					}
				});
			}
		}

		/**
		 * Unlike edit and delete, this button does not depend on a permission flag; only minutes
		 * mode hides it.
		 */
		private void bindNewButton() {
			Button button;

			button = (Button) activity.findViewById(R.id.gw_schedule_view_new);
			if (GwScheduleView.this.isMinutesMode()) {
				button.setVisibility(View.GONE);
			} else {
				button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						ScheduleViewController.this.createSchedule();
					}
				});
			}
		}

		/**
		 * スケジュールデータを取得する.
		 */
		public void fetchSchedule() {
			// The flag is true when commands are accepted. It is cleared here and set again at
			// the end of renderView, or when a load finishes without rendering.
			if (this.busy) {
				// Clearing the flag makes repeated reload taps a no-op until this load finishes.
				this.busy = false;
				// 既にログアウトしているかをチェック
				if (libCommon.isLoggedOut(activity) != 0) {
					// A nonzero logout check skips the request and passes an empty message to the
					// base-class handler.
					showErrorMessage("");
				} else {
					// データの取得
					if (getLoadTask() != null) {
						// Cancels any earlier load before replacing it, so only the newest
						// LoadTask can reach renderView.
						getLoadTask().cancel(true);
					}
					setLoadTask(null);
					// グループウェア スケジュール取得
					this.url = libCommon.buildUrl(activity.getText(
							R.string.url_gw_schedule_get).toString());
					// Insertion order is kept: type, schedule_id, then from_date. from_date is the
					// Date extra, or today when that extra was missing or empty.
					LinkedHashMap<String, String> parameters = new LinkedHashMap<String, String>();
					parameters.put("type", "schedule");
					parameters.put("schedule_id", getScheduleId());
					parameters.put("from_date", getDate());
					// Runs with no arguments, because LoadTask takes its URL and parameters from
					// the constructor.
					setLoadTask(new LoadTask(activity, url, parameters));
					getLoadTask().execute();
				}
			}
		}

		/**
		 * 添付ファイルリストを表示する.
		 * 
		 * @param attachments
		 *            添付ファイルリスト
		 */
		private void showAttachments(List<ScheduleItem.Attachment> attachments) {
			ConstraintLayout tableView = (ConstraintLayout) activity
					.findViewById(R.id.gw_schedule_view_table_attachment);

			// The first real item is chained below this placeholder, which is never added to the
			// layout; each later item is chained below the one before it.
			TextView prevItem = new TextView(activity);
			if (attachments != null && attachments.size() > 0) {
				// 添付ファイルリストを表示
				List<ScheduleItem.Attachment> list = attachments;
				ScheduleItem.Attachment attachment;
				TextView item;
				int size = list.size();
				for (int i = 0; i < size; ++i) {
					attachment = list.get(i);

					item = new TextView(activity);
					item.setText(attachment.getFileInfo());
					item.setTextColor(ResourcesCompat.getColor(activity.getResources(), R.color.black, null));
					// The first row gets top padding 10 and no bottom padding; every later row
					// gets 15 above and below.
					if (i == 0)
						item.setPadding(5, 10, 5, 0);
					else
						item.setPadding(5, 15, 5, 15);

					// Only attachments whose flag is exactly "true" become links. The span's
					// target is the file info text, but the click goes to AttachmentClickListener
					// with the attachment id.
					if (attachment.getCanOpen().equals("true")) {
						// リンクの設定
						Spannable span = Spannable.Factory.getInstance()
								.newSpannable(item.getText());
						URLSpan url = new URLSpan(attachment.getFileInfo());
						// The span covers the whole text. getSpanFlags on a span that is not yet
						// attached returns 0.
						span.setSpan(url, 0, item.getText().length(),
								span.getSpanFlags(url));
						item.setText(span, TextView.BufferType.SPANNABLE);
						item.setOnClickListener(GwScheduleView.this.new AttachmentClickListener(attachment.getId()));
					}
					// ConstraintLayout constraints refer to views by id, so each added row needs
					// its own id.
					item.setId(ViewCompat.generateViewId());
					// A width of 0 inside ConstraintLayout means the constraints decide the width.
					tableView.addView(item, new ViewGroup.LayoutParams(
							0, ViewGroup.LayoutParams.WRAP_CONTENT));
					// 制約設定
					libCommon.constrainViewBelow(tableView, item, prevItem);
					prevItem = item;
				}
			} else {
				// 添付ファイルがない場合
				TextView item = new TextView(activity);
				item.setTextSize(15);
				item.setTextColor(ResourcesCompat.getColor(activity.getResources(), R.color.black, null));
				item.setText("");
				item.setPadding(5, 15, 0, 15);
				tableView.addView(item);
			}
		}

		/**
		 * スケジュール内容を表示する.
		 */
		private void renderView() {
			// 表示するのデータ無い場合
			if (this.schedule == null) {
				// With no schedule, for example when result code 2 stored only a server message,
				// the error page shows that message, and onLoginResult is called with code 4.
				libCommon.showErrorPage(activity, libCommon.getResultCode(),
						activity.getString(R.string.gw_schedule_title),
						this.message);
				libCommon.onLoginResult(4,
						activity.getString(R.string.emsg_0004), this.message);
			}
			// 表示するデータがある場合
			else {
				// 画面を初期化
				activity.setContentView(R.layout.gw_schedule_view);
				// ナビゲーション制御
				String title = this.schedule.getDisplayTitle();
				// An empty display title falls back to the default screen title.
				if (title.equals(""))
					title = activity.getString(R.string.gw_schedule_view_title);
				libCommon.setNaviContents(
						activity,
						BitmapFactory.decodeResource(
								activity.getResources(),
								R.drawable.icon_gw_schedule), title, 0);
				// The first listener returns to GwHome and clears the activities above it; the
				// second reloads, and it is ignored while a load is running.
				libCommon.setNaviListeners(activity, new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(GwScheduleView.this,
								GwHome.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						libCommon.startActivityForResultChecked(activity, intent,
								RESULT_CANCELED, true);
					}
				}, new View.OnClickListener() {
					public void onClick(View v) {
						ScheduleViewController.this.fetchSchedule();
					}
				});
				// ボタン制御
				bindBackButton();
				bindNewButton();
				bindEditButton(this.schedule.getCanEdit());
				bindDeleteButton(this.schedule.getCanDelete());
				// 画面にデータをセット
				bindFields();
			}
			// Set again in both branches, so reload is accepted after an error page as well as
			// after a normal render.
			this.busy = true;
		}

		/**
		 * スケジュール内容をセットする.
		 */
		private void bindFields() {
			String text;
			TextView field;

			text = schedule.getTitle();
			field = (TextView) activity
					.findViewById(R.id.gw_schedule_view_list_title);
			field.setText(text);
			
			text = schedule.getStartTime();
			// For all-day entries only the first 8 characters, the same yyyymmdd shape onCreate
			// builds for today, are shown with two slashes and the all-day label. Timed entries
			// pass the full value with slash, slash, space, colon, colon separators.
			if (schedule.isAllDay()) {
				// scheduleDate is set only for all-day entries and is then overwritten with the
				// end date, so it ends up holding the end day. For timed entries it keeps its
				// earlier value, initially empty, and that value is passed as Date to the edit
				// screen.
				scheduleDate = schedule.getStartTime().substring(0, 8);
				text = libCommon.insertSeparators(text.substring(0, 8), 
						"/", "/", null, null, null, null) + " " + getString(R.string.gw_schedule_allday);
			} else {
				text = libCommon.insertSeparators(text,
						"/", "/", " ", ":", ":", null);
			}
			field = (TextView) activity
					.findViewById(R.id.gw_schedule_view_list_startdatetime);
			field.setText(text);

			text = schedule.getEndTime();
			if (schedule.isAllDay()) {
				scheduleDate = schedule.getEndTime().substring(0, 8);
				text = libCommon.insertSeparators(text.substring(0, 8), 
						"/", "/", null, null, null, null) + " " + activity.getString(R.string.gw_schedule_allday);
			} else {
				text = libCommon.insertSeparators(text,
						"/", "/", " ", ":", ":", null);
			}
			field = (TextView) activity
					.findViewById(R.id.gw_schedule_view_list_enddatetime);
			field.setText(text);

			text = schedule.getType();
			field = (TextView) activity
					.findViewById(R.id.gw_schedule_view_list_type);
			field.setText(text);

			text = schedule.getManagerName();
			field = (TextView) activity
					.findViewById(R.id.gw_schedule_view_list_manager);
			field.setText(text);
			// The manager name becomes clickable only when the link flag is "true" and both id and
			// name are non-empty; the click opens the manager screen by id.
			if (schedule.getManagerLink().equals("true") && !schedule.getManagerId().equals("") && !schedule.getManagerName().equals("")) {
				Spannable span = Spannable.Factory.getInstance().newSpannable(field.getText());
				URLSpan url = new URLSpan("dummy");	// URLSpanの引数にはリンクのURLが入るが使わないのでダミー文字列にしておく
				span.setSpan(url, 0, field.getText().length(), span.getSpanFlags(url));
				field.setText(span, TextView.BufferType.SPANNABLE);				
				field.setOnClickListener(new ManagerClickListener(schedule.getManagerId()));
			}


			text = schedule.getCustomerName();
			field = (TextView) activity
					.findViewById(R.id.gw_schedule_view_list_customer);
			field.setText(text);
			// The same rule as for the manager, here for the customer link and its id.
			if (schedule.getCustomerLink().equals("true") && !schedule.getCustomerId().equals("") && !schedule.getCustomerName().equals("")) {
				Spannable span = Spannable.Factory.getInstance().newSpannable(field.getText());
				URLSpan url = new URLSpan("dummy");	// URLSpanの引数にはリンクのURLが入るが使わないのでダミー文字列にしておく
				span.setSpan(url, 0, field.getText().length(), span.getSpanFlags(url));
				field.setText(span, TextView.BufferType.SPANNABLE);				
				field.setOnClickListener(new CustomerClickListener(schedule.getCustomerId()));
			}

			// The daily report row stays hidden unless a report id exists. Its text is the
			// schedule title, and it links to the report by id.
			if (!schedule.getDailyReportId().equals("")) {
				Group group = (Group) activity
						.findViewById(R.id.gw_schedule_daily_report);
				group.setVisibility(View.VISIBLE);
				field = (TextView) activity
						.findViewById(R.id.gw_schedule_view_daily_report);
				field.setText(schedule.getTitle());
				if (schedule.getDailyReportLink().equals("true") && !schedule.getTitle().equals("")) {
					Spannable span = Spannable.Factory.getInstance().newSpannable(field.getText());
					URLSpan url = new URLSpan("dummy");	// URLSpanの引数にはリンクのURLが入るが使わないのでダミー文字列にしておく
					span.setSpan(url, 0, field.getText().length(), span.getSpanFlags(url));
					field.setText(span, TextView.BufferType.SPANNABLE);				
					field.setOnClickListener(new ReportClickListener(schedule.getDailyReportId()));
				}
			}

			text = schedule.getMemberGroup();
			field = (TextView) activity
					.findViewById(R.id.gw_schedule_view_list_group);
			field.setText(text);

			text = schedule.getMemberNames();
			// When the all-members flag is set, the member names are replaced by a fixed label.
			if (schedule.isAllMembers()) {
				text = "全員";
			}
			field = (TextView) activity
					.findViewById(R.id.gw_schedule_view_list_member);
			field.setText(text);

			text = schedule.getFacilityNames();
			field = (TextView) activity
					.findViewById(R.id.gw_schedule_view_list_facility);
			field.setText(text);

			text = schedule.getAddress();
			field = (TextView) activity
					.findViewById(R.id.gw_schedule_view_list_place);
			PopupHelper popup = new PopupHelper(activity);
			popup.setText(text);
			popup.applyTo(field);

			text = schedule.getMemo();
			field = (TextView) activity
					.findViewById(R.id.gw_schedule_view_list_memo);
			// autoLink is applied when text is set, so the mask must come before PopupHelper sets
			// the memo text.
			field.setAutoLinkMask(Linkify.EMAIL_ADDRESSES | Linkify.WEB_URLS);
			popup = new PopupHelper(activity, libCommon);
			popup.setText(text);
			popup.applyTo(field);

			// The passed separator list ends in "" here, not null as in the start and end fields.
			// Each line reads as name / timestamp.
			text = libCommon.insertSeparators(schedule.getCreatedAt(), "/", "/", " ", ":", ":", "");
			String updatedAt = libCommon.insertSeparators(schedule.getUpdatedAt(), "/", "/", " ", ":", ":", "");
			field = (TextView) activity
					.findViewById(R.id.gw_schedule_view_list_created);
			String createText = String.format("%s / %s", schedule.getCreatedBy(), text);
			field.setText(createText);
			field = (TextView) activity
					.findViewById(R.id.gw_schedule_view_list_updated);
			String updText = String.format("%s / %s", schedule.getUpdatedBy(), updatedAt);
			field.setText(updText);

			// 添付ファイルリストを表示
			showAttachments(this.schedule.getAttachments());
		}

		/**
		 * スケジュールを削除する.
		 */
		private void deleteSchedule() {
			// Checked again here because the options menu calls this directly, even when the
			// delete button is hidden.
			if (this.schedule != null && this.schedule.getCanDelete().equals("true")) {
				// Both delete buttons follow the same steps and differ only in the notify
				// argument: "0" for plain delete, "1" for the neutral delete-and-notify button.
				// The arguments go in the order schedule id, notify, date, matching the indexes
				// SubmitTask reads.
				AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
				dialog.setTitle(activity.getText(R.string.common_confirm)
						.toString());
				dialog.setMessage(activity.getText(R.string.msg_confirm_delete)
						.toString());
				dialog.setPositiveButton(R.string.common_delete,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								if (getSubmitTask() != null) {
									getSubmitTask().cancel(true);
								}
								setSubmitTask(null);
								// グループウェア スケジュール削除
								ScheduleViewController.this.url = libCommon
										.buildUrl(ScheduleViewController.this.activity
												.getText(R.string.url_gw_schedule_delete)
												.toString());
								setSubmitTask(new SubmitTask(
										ScheduleViewController.this.activity,
										ScheduleViewController.this.url));
								getSubmitTask().execute(getScheduleId(), "0", getDate());
							}
						});
				dialog.setNeutralButton(R.string.gw_schedule_delete_notify,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								if (getSubmitTask() != null) {
									getSubmitTask().cancel(true);
								}
								setSubmitTask(null);
								// グループウェア スケジュール削除
								ScheduleViewController.this.url = libCommon
										.buildUrl(ScheduleViewController.this.activity
												.getText(R.string.url_gw_schedule_delete)
												.toString());
								setSubmitTask(new SubmitTask(
										ScheduleViewController.this.activity,
										ScheduleViewController.this.url));
								getSubmitTask().execute(getScheduleId(), "1", getDate());
							}
						});
				dialog.setNegativeButton(R.string.common_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// ダイアログを閉じる
							}
						});
				AlertDialog dialog2 = dialog.create();
				dialog2.show();
				// getButton returns null until the dialog is shown, so the text size can only be
				// changed after show.
				dialog2.getButton(DialogInterface.BUTTON_NEUTRAL).setTextSize(10);// Size=10
			} else {
				// Reached from the options menu when the schedule is not loaded or delete
				// permission is not exactly "true".
				Toast.makeText(activity, "削除する権限がありません。", Toast.LENGTH_SHORT)
						.show();
			}
		}

		/**
		 * Opens the customer screen in view mode with request code 2; onActivityResult handles it
		 * by result code only.
		 */
		class CustomerClickListener implements View.OnClickListener {
			String customerId = "";

			public CustomerClickListener(String customerId) {
				this.customerId = customerId;
			}

			public void onClick(View v) {
				Intent intent = new Intent(GwScheduleView.this, SfaCustomerView.class);
				intent.putExtra("CustomerId", this.customerId);
				intent.putExtra("Change", false);
				libCommon.startActivityForResultChecked(activity, intent, 2, true);
			}
		}

		/**
		 * Same as the customer listener, for the manager screen, also with request code 2.
		 */
		class ManagerClickListener implements View.OnClickListener {
			String managerId = "";

			public ManagerClickListener(String managerId) {
				this.managerId = managerId;
			}

			public void onClick(View v) {
				Intent intent = new Intent(GwScheduleView.this, SfaManagerView.class);
				intent.putExtra("ManagerId", this.managerId);
				intent.putExtra("Change", false);
				libCommon.startActivityForResultChecked(activity, intent, 2, true);
			}
		}

		/**
		 * Opens the report screen with request code 19 and passes no Change flag.
		 */
		class ReportClickListener implements View.OnClickListener {
			String reportId = "";

			public ReportClickListener(String reportId) {
				this.reportId = reportId;
			}

			public void onClick(View v) {
				Intent intent = new Intent(GwScheduleView.this, SfaReportView.class);
				intent.putExtra("ReportId", this.reportId);
				libCommon.startActivityForResultChecked(activity, intent, 19, true);
			}
		}

		/**
		 * スケジュールを編集する.
		 */
		private void editSchedule() {
			// Passes ScheduleId, the Date worked out in bindFields and today. RESULT_CANCELED (0)
			// is used as the request code.
			if (this.schedule != null && this.schedule.getCanEdit().equals("true")) {
				Intent intent = new Intent(GwScheduleView.this,
						GwScheduleEdit.class);
				intent.putExtra("Type", "edit");
				intent.putExtra("ScheduleId", getScheduleId());
				intent.putExtra("Date", this.scheduleDate);
				intent.putExtra("Today", getToday());
				libCommon.startActivityForResultChecked(activity, intent,
						RESULT_CANCELED, true);
			} else {
				Toast.makeText(activity, "編集する権限がありません。", Toast.LENGTH_SHORT)
						.show();
			}
		}

		/**
		 * スケジュールを新規作成する.
		 */
		private void createSchedule() {
			// Sends no ScheduleId. Date is scheduleDate, which is empty unless an all-day entry
			// was rendered.
			Intent intent = new Intent(GwScheduleView.this, GwScheduleEdit.class);
			intent.putExtra("Type", "new");
			intent.putExtra("Date", this.scheduleDate);
			intent.putExtra("Today", getToday());
			libCommon.startActivityForResultChecked(activity, intent, RESULT_CANCELED, true);
		}

		/**
		 * InputStreamの内容を解析する.
		 * 
		 * @param stream
		 *            InputStream
		 * 
		 * @return 解析結果
		 */
		private int parseStreamBody(InputStream stream) {
			// Runs on the LoadTask background thread. It sets schedule and message, which
			// onPostExecute later reads on the main thread. The code comes from the session's last
			// result code, mapped by libCommon.
			int rcode = libCommon.mapResultCode(activity, libCommon
					.getResultCode());
			this.schedule = null;
			this.message = activity.getText(R.string.msg_data_default)
					.toString();
			if (stream != null) {
				// 解析
				switch (rcode) {
				// These codes mean the body is a result/message document. schedule stays null, so
				// code 2, which showResultError accepts, renders the error page with this message,
				// and code 7 shows the message through showErrorMessage.
				case 2:
				case 7:
				case 9:
				case 10:
					// 解析
					XmlParser parser = new XmlParser();
					this.message = parser.parseText(stream, "UTF-8", "result",
							"message");
					this.message = libCommon.urlDecode(this.message);
					break;
				default:
					// 文字列解析
					this.schedule = new ScheduleItem();
					if (!this.schedule.parseStream(libCommon, stream)) {
						// XML解析エラー
						rcode = -1;
					} else {
						// The server's today replaces the shared value, and later results and edit
						// intents pass it on.
						setToday(schedule.getToday());
					}
					break;
				}
			} else {
				// ストリームエラー
				rcode = -1;
			}

			// InputStream解放
			if (stream != null) {
				// The stream is closed here whichever branch ran; a failure to close is only
				// printed.
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return rcode;
		}

		/**
		 * Stringの内容を解析する.
		 * 
		 * @param xml
		 *            XML文字列
		 * 
		 * @return 解析結果
		 */
		private boolean parseXmlBody(String xml) {
			// Used for the Xml extra from onCreate. On false nothing is rendered, and busy keeps
			// its initial true.
			boolean ret = false;
			if (xml != null) {
				// 解析実行
				this.schedule = new ScheduleItem();
				ret = this.schedule.parseString(libCommon, xml);
				if (ret) {
					// Unlike the stream path, a schedule passed in as XML also replaces the
					// schedule id with the parsed one, and the later edit and delete requests use
					// it.
					setScheduleId(schedule.getScheduleId());
					setToday(schedule.getToday());
				}
			}
			return ret;
		}

		/**
		 * 結果処理を行う.
		 */
		private boolean showResultError(int rcode) {
			// Returns true, meaning render, for 2 and any unlisted code, for example 0. Codes 8
			// and -1 show a fixed error page, 4 and 7 go to showErrorMessage, and all four return
			// false.
			boolean ret = true;
			switch (rcode) {
			case 2:
				break;
			case 8:
				libCommon.showErrorPage(activity, libCommon.getResultCode(),
						activity.getText(R.string.emsg_0000).toString(),
						activity.getText(R.string.emsg_1000).toString());
				ret = false;
				break;
			case 4:
				showErrorMessage(activity.getText(R.string.emsg_0002)
						.toString());
				ret = false;
				break;
			case -1:
				libCommon.showErrorPage(activity, libCommon.getResultCode(),
						activity.getText(R.string.emsg_0000).toString(),
						activity.getText(R.string.emsg_1001).toString());
				ret = false;
				break;
			case 7:
				showErrorMessage(this.message);
				ret = false;
				break;
			default:
				break;
			}
			return ret;
		}
	}

	/**
	 * An inner class, so it can reach the controller and the session. completed lets onPostExecute
	 * skip its work after onCancelled has run.
	 */
	@SuppressLint("StaticFieldLeak")
	class LoadTask extends AsyncTask<String, Integer, Integer> {
		/** 処理中ダイアログ */
		private ProgressDialog progressDialog = null;
		/** 実行中のActivity */
		private Activity activity = null;
		/** リクエストURL */
		private String url = "";
		/** リクエストパラメータ */
		LinkedHashMap<String, String> params = null;
		/** 実行結果 */
		boolean completed = true;

		/**
		 * First：処理実行前にメインスレッドで処理される.
		 */
		@Override
		protected void onPreExecute() {
			// Runs on the main thread before the fetch, so the dialog is up while doInBackground
			// runs.
			progressDialog = new ProgressDialog(this.activity);
			progressDialog.setMessage(getText(R.string.msg_nowloading)
					.toString());
			progressDialog.show();
		}

		/**
		 * Second：別スレッドで処理される
		 * 
		 * この中でActivityやViewを直接操作した場合、"Only the original thread that created a view hierarchy can touch its views." という例外が発生する。
		 */
		@Override
		protected Integer doInBackground(String... strings) {
			//
			// 別スレッドで実行される
			//
			InputStream stream = libCommon.fetchStreamWithRetry(
					this.activity, BaseViewActivity.cache, this.url, this.params, 3);

			// データを解析.
			int ret = -1;
			// When there is no controller the result stays -1.
			if (getController() != null) {
				ret = getController().parseStreamBody(stream);
			}
			// キャッシュ解放
			cache.disconnect();
			return ret;
		}

		/**
		 * Third：処理実行後にメインスレッドで処理される.
		 */
		@Override
		protected void onPostExecute(Integer ret) {
			if (this.completed) {
				//
				// メイン・スレッドで実行される
				//
				if (getController() != null
						&& getController().showResultError(ret)) {
					// 表示
					getController().renderView();
				} else if (getController() != null) {
					// No render happened, so the flag is set back here; otherwise reload would
					// stay blocked.
					getController().busy = true;
				}

				// ダイアログを閉じる
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}

		/**
		 * Marks the task as not completed and closes the dialog; doInBackground may still be
		 * running.
		 */
		@Override
		protected void onCancelled() {
			this.completed = false;

			// ダイアログを閉じる
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}

		public LoadTask(Activity activity, String url,
				LinkedHashMap<String, String> params) {
			this.activity = activity;
			this.url = url;
			this.params = params;
		}
	}

	/**
	 * Sends the delete request. It takes exactly three strings: schedule id, notify flag and date.
	 */
	@SuppressLint("StaticFieldLeak")
	class SubmitTask extends AsyncTask<String, Integer, Void> {
		/** 処理中ダイアログ */
		private ProgressDialog progressDialog = null;
		/** 実行中のActivity */
		private Activity activity = null;
		/** リクエストURL */
		private String url = "";
		/** 実行結果メッセージ */
		private String resultMessage = "";

		/**
		 * First：処理実行前にメインスレッドで処理される.
		 */
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(this.activity);
			progressDialog.setMessage(getText(R.string.msg_nowact).toString());
			progressDialog.show();
		}

		/**
		 * Second：別スレッドで処理される
		 * 
		 * この中でActivityやViewを直接操作した場合、"Only the original thread that created a view hierarchy can touch its views." という例外が発生する。
		 */
		@Override
		protected Void doInBackground(String... strings) {
			//
			// 別スレッドで実行される
			//
			LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
			params.put("schedule_id", strings[0]);
			params.put("notify", strings[1]);
			params.put("from_date", strings[2]);
			InputStream stream = libCommon.fetchStreamWithRetry(activity,
					BaseViewActivity.cache, this.url, params, 3);
			// A null stream leaves resultMessage empty; the code mapped in onPostExecute still
			// decides what happens.
			if (stream != null) {
				// XMLを解析
				XmlParser parser = new XmlParser();
				resultMessage = parser
						.parseText(stream, "UTF-8", "result", "message");
				this.resultMessage = libCommon.urlDecode(this.resultMessage);
			}
			// キャッシュ解放
			cache.disconnect();
			return null;
		}

		/**
		 * Third：処理実行後にメインスレッドで処理される.
		 */
		@Override
		protected void onPostExecute(Void result) {

			//
			// メイン・スレッドで実行される
			//

			// ダイアログを閉じる
			if (this.progressDialog != null) {
				this.progressDialog.dismiss();
			}

			// 実行結果
			if (getController() != null) {
				// 実行結果制御
				int rcode = libCommon.mapResultCode(this.activity, libCommon
						.getResultCode());
				// Code 0 closes the screen with RESULT_OK and the server message, without Today.
				// Any other code shows the message in a dialog and keeps the screen open.
				switch (rcode) {
				case 0:
					// 閉じる
					Intent result2 = new Intent();
					result2.putExtra("LogoutFlag", false);
					result2.putExtra("ErrorMsg", "");
					result2.putExtra("LibCommon", libCommon);
					result2.putExtra("resultMessage", this.resultMessage);
					this.activity.setResult(RESULT_OK, result2);
					this.activity.finish();
					break;
				default:
					libCommon.showDialog(this.activity, "スケジュール",
							this.resultMessage);
				}
			}
		}

		public SubmitTask(Activity activity, String url) {
			this.activity = activity;
			this.url = url;
		}
	}

	/**
	 * today is static, so every instance of this screen shares it. Each onCreate sets the values
	 * from its intent.
	 */
	private String scheduleId = "";
	private static String today = "";
	private String date = "";
	/**
	 * A boxed Boolean; it is unboxed wherever isMinutesMode is used in a condition.
	 */
	private Boolean minutesMode = false;

	/**
	 * Only the most recent task of each kind is tracked; it is cancelled before being replaced and
	 * when the back key is pressed.
	 */
	private LoadTask loadTask = null;
	private SubmitTask submitTask = null;
	private ScheduleViewController controller = null;

	/** @return the today */
	private static String getToday() {
		return today;
	}

	/**
	 * @param today
	 *            the today to set
	 */
	private static void setToday(String today) {
		GwScheduleView.today = today;
	}

	/**
	 * @return the submitTask
	 */
	GwScheduleView.SubmitTask getSubmitTask() {
		return submitTask;
	}

	/**
	 * @return the loadTask
	 */
	GwScheduleView.LoadTask getLoadTask() {
		return loadTask;
	}

	/**
	 * @return the controller
	 */
	private GwScheduleView.ScheduleViewController getController() {
		return controller;
	}

	/**
	 * @param loadTask
	 *            the loadTask to set
	 */
	private void setLoadTask(GwScheduleView.LoadTask loadTask) {
		this.loadTask = loadTask;
	}

	/**
	 * @param submitTask
	 *            the submitTask to set
	 */
	private void setSubmitTask(GwScheduleView.SubmitTask submitTask) {
		this.submitTask = submitTask;
	}

	private String getDate() {
		return date;
	}

	private Boolean isMinutesMode() {
		return minutesMode;
	}

	private String getScheduleId() {
		return scheduleId;
	}

	/**
	 * @param scheduleId
	 *            the scheduleId to set
	 */
	private void setScheduleId(String scheduleId) {
		this.scheduleId = scheduleId;
	}

	/**
	 * Nothing to do after an attachment opens.
	 */
	@Override
	public void onAttachmentOpened() {
	}

	/**
	 * Allows a download for any URL.
	 */
	@Override
	public boolean canDownload(String url) {
		return true;
	}

	/**
	 * onActivityResult -callbackActivityから戻った際に呼び出される.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The session is replaced only when the child sent one, and today is updated before the
		// controller check, so both apply even to a screen without a controller.
		String message = "";
		boolean logout = false;
		String errorMsg = "";
		if (intent != null) {
			LoginSession session = (LoginSession) intent.getSerializableExtra("LibCommon");
			if (session != null)
				libCommon = session;
			if (intent.getCharSequenceExtra("ErrorMsg") != null)
				errorMsg = intent.getCharSequenceExtra("ErrorMsg").toString();
			logout = intent.getBooleanExtra("LogoutFlag", false);
			if (intent.getCharSequenceExtra("resultMessage") != null)
				message = intent.getCharSequenceExtra("resultMessage")
						.toString();
			String today = intent.getStringExtra("Today");
			if (today != null) {
				setToday(today);
			}
		}

		// コントローラが未生成の場合は何もしない
		if (this.controller == null) {
			return;
		}

		// ログアウト処理を実行
		if (logout) {
			// ログアウト異常
			showErrorMessage(errorMsg);
		} else {
			// 終了時の処理
			switch (resultCode) {
			// A child's success is passed up with its message, and this screen closes. Cancel and
			// first-user results leave the screen as it is and do not reload it.
			case RESULT_OK:
				Intent result = new Intent();
				result.putExtra("LogoutFlag", false);
				result.putExtra("ErrorMsg", "");
				result.putExtra("LibCommon", libCommon);
				result.putExtra("Today", getToday());
				result.putExtra("resultMessage", message);
				setResult(RESULT_OK, result);
				finish();
				break;
			case RESULT_CANCELED:
				break;
			case RESULT_FIRST_USER:
				break;
			default:
			}
		}
	}

	/**
	 * onCreate -画面生成.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a session nothing is set up, and the other handlers skip their work because the
		// controller stays null.
		if (libCommon == null) {
			return;
		}
		Intent intent = getIntent();

		// UI初期化前にパラメータ取得
		setScheduleId(intent.getStringExtra("ScheduleId"));
		String xml = intent.getStringExtra("Xml");
		// May set null when the extra is missing; the check below then fills it in.
		setToday(intent.getStringExtra("Today"));
		date = intent.getStringExtra("Date");
		minutesMode = intent.getBooleanExtra("isMinutes", false);

		// 本日の取得ができていない場合は、本日を設定
		if (getToday() == null) {
			Calendar calendar = Calendar.getInstance();
			// Calendar months start at 0, so adding 1 turns January's 0 into "01". The result is
			// an 8-digit yyyymmdd string.
			setToday(String.format(Locale.getDefault(), "%04d%02d%02d", calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH) + 1, calendar
							.get(Calendar.DAY_OF_MONTH)));
		}
		// 開始日が設定されていない場合は本日に
		if (date == null || date.equals("")) {
			date = getToday();
		}
		
		// コントローラを生成
		if (this.controller == null)
			this.controller = new ScheduleViewController(this);

		// A missing or empty Xml extra means a network fetch; otherwise the passed XML is parsed
		// and rendered straight away.
		if (xml == null || xml.equals("")) {
			this.controller.fetchSchedule();
		} else {
			// XMLをパース
			if (this.controller.parseXmlBody(xml)) {
				// 画面に内容を表示
				this.controller.renderView();
			}
		}
	}

	/**
	 * onCreateOptionsMenu -バーオプションメニュー生成.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		// The basis menu and the schedule view menu are inflated into the same menu.
		inflater.inflate(R.menu.basis, menu);
		inflater.inflate(R.menu.schedule_view, menu);
		return true;
	}

	/**
	 * onKeyDown -キーダウン処理.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Backキーの制御
		switch (keyCode) {
		// Cancels and forgets both tasks, then lets the default handling close the screen.
		case KeyEvent.KEYCODE_BACK:
			if (getLoadTask() != null) {
				getLoadTask().cancel(true);
			}
			setLoadTask(null);
			if (getSubmitTask() != null) {
				getSubmitTask().cancel(true);
			}
			setSubmitTask(null);
			break;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * onOptionsItemSelected -オプションメニュー選択処理.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Clears the stored SSO cookie and domain with empty strings, then passes an empty message
		// to the base-class handler. This happens only when a controller exists.
		case R.id.menu_logout: // バーメニュー[ログアウト]
			// データ初期化
			if (this.controller != null) {
				libCommon.saveSsoCookie(controller.activity, "");
				libCommon.saveSsoDomain(controller.activity, "");
				showErrorMessage("");
			}
			break;
		case R.id.menu_reload:
			if (this.controller != null) {
				this.controller.fetchSchedule();
			}
			break;
		// The new, edit and delete items do nothing in minutes mode. edit and delete still check
		// the schedule's own permission flags.
		case R.id.view_new:
			if (this.controller != null && !isMinutesMode()) {
				controller.createSchedule();
			}
			break;
		case R.id.view_edit:
			if (this.controller != null && !isMinutesMode()) {
				controller.editSchedule();
			}
			break;
		case R.id.view_delete:
			if (this.controller != null && !isMinutesMode()) {
				controller.deleteSchedule();
			}
			break;
		default:
			break;
		}
		// Returns true for every item, including unknown ones, so the superclass is never
		// consulted.
		return true;
	}
}
