/*
 * Shows a paged list of sales reports fetched from a server. onCreate reads the intent to pick one
 * of five fixed filter sources (cockpit key/value pairs, customer, manager, target status or saved
 * search), or falls back to saved filter preferences, and then asks the inner controller to load
 * page 1. The controller builds the request parameters and starts a ReportLoadTask, whose
 * background step fetches the response and parses it through the controller, and whose
 * post-execute step sends the result code either to an error path or to display(). display()
 * builds the card list with optional previous and next page rows, and tapping an item opens the
 * view or edit screens. A static stop flag, set when the progress dialog is cancelled, is checked
 * by parsing, result handling and list setup, and the controller's ready flag keeps only one load
 * running.
 */
package jp.ne.lanretix.ks.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.PaintDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import app.list.CardItem;
import app.list.CardListAdapter;
import app.form.LoginSession;
import app.form.XmlParser;
import page.PageInfo;
import app.event.ProgressDialog;
import androidx.core.content.res.ResourcesCompat;
import app.xml.SfaReportListPage;

public class SfaReportList extends Activity {
	/**
	 * Used only as the request code for the filter screen; the other screens are started with 1 or
	 * RESULT_CANCELED. onActivityResult ignores the request code and reloads on RESULT_OK from any
	 * screen.
	 */
	private static int requestCode = 11;

	private ReportLoadTask loadTask = null;
	private ReportListController controller = null;
	/**
	 * A yyyyMMdd string taken from the intent or the device clock. After each successful parse it
	 * is replaced by the page's own date, and it is passed to the edit screen.
	 */
	private String today = "";

	// コックピットからのリスト画面表示フラグ
	private boolean fromCockpit = false;
	/**
	 * Parallel to values: loadReports walks the length of keys and reads values at the same index,
	 * so values must be at least as long as keys.
	 */
	private String[] keys = null;
	private String[] values = null;

	// 顧客からのリスト画面表示フラグ
	private boolean isCustomer = false;
	/**
	 * Read only when isCustomer is set; the manager, target and search fields below follow the
	 * same rule with their own flags.
	 */
	private String customerId = null;

	// 上長からのリスト画面表示フラグ
	private boolean isManager = false;
	private String managerId = null;

	// 対象指定からのリスト画面表示フラグ
	private boolean isTarget = false;
	private String target = null;

	// 検索条件からのリスト画面表示フラグ
	private boolean isSearchList = false;
	private String searchConditionId = null;
	private String searchConditionFlag = null;

	/**
	 * Static, so every instance shares it. It is replaced by any result intent that carries a
	 * session, and it is null when the screen is opened without one.
	 */
	private static LoginSession libCommon = null;
	/**
	 * Created once on the first onCreate and reused by every load; it is disconnected after each
	 * fetch and when a load is stopped.
	 */
	private static PageInfo paging = null;
	/**
	 * Static and shared. It is set when the progress dialog is cancelled and read during parsing,
	 * result handling and display.
	 */
	private static boolean stopRequested = false;

	/**
	 * Holds the state of the last load: the parsed page, the ids collected so far, the current
	 * page number as a string, and a message to show once.
	 */
	private class ReportListController {
		private Activity activity = null;
		private String url = "";
		private String page = "";
		private String message = "";

		/**
		 * Comma-separated ids of every report parsed since the last clear. Each page appends its
		 * ids, so moving forward from page 1 to page 2 gives both pages' ids, and the whole list
		 * is passed to the view screen. It is cleared on reload, on RESULT_OK and when paging back
		 * to 1.
		 */
		private StringBuilder reportIds = new StringBuilder();

		private SfaReportListPage reportList = null;
		private CardListAdapter adapter = null;

		private boolean ready = true;

		/**
		 * Sets a default canceled result with no logout flag, so leaving before any load finishes
		 * still hands the session back to the caller.
		 */
		private ReportListController(Activity activity) {
			this.activity = activity;

			Intent data = new Intent();
			data.putExtra("LogoutFlag", false);
			data.putExtra("ErrorMsg", "");
			data.putExtra("LibCommon", libCommon);
			activity.setResult(RESULT_CANCELED, data);
		}

		private void setPage(String page) {
			this.page = page;
		}

		private String getPage() {
			return page;
		}

		private void clearReportIds() {
			reportIds.setLength(0);
		}

		private void loadReports() {
			// This guard drops overlapping requests. Only display() and handleResultCode() set
			// ready back to true, so any other path that returns early leaves later calls ignored.
			if (!ready) {
				return;
			}

			ready = false;

			// A nonzero value from isLoggedOut sends the user down the logout path with an empty
			// message, and no request is sent.
			if (libCommon.isLoggedOut(activity) != 0) {
				showErrorMessage("");
				return;
			}

			// 実行中のタスクをキャンセル
			if (getLoadTask() != null) {
				getLoadTask().cancel(true);
			}
			setLoadTask(null);

			url = libCommon.buildUrl(activity.getText(R.string.url_sfa_report_list).toString());

			LinkedHashMap<String, String> param = new LinkedHashMap<String, String>();

			// Only the first matching flag is used, in this order. The flags are read from the
			// intent independently, so if several are set, cockpit wins, then customer, manager,
			// target and search.
			if (isFromCockpit()) {
				for (int i = 0; i < getKeys().length; i++) {
					param.put(getKeys()[i], getValues()[i]);
				}
			} else if (isCustomer()) {
				param.put("cmn_m_customer_id", getCustomerId());
			} else if (isManager()) {
				param.put("cmn_m_manager_id", getManagerId());
			} else if (isTarget()) {
				// Target "2" adds type=self and "1" adds confirmed=0; any other value sends only
				// the status.
				param.put("status", getTarget());

				// 自分宛日報を表示
				if (getTarget().equals("2")) {
					param.put("type", "self");
				}
				// 承認待ちを表示
				else if (getTarget().equals("1")) {
					param.put("confirmed", "0");
				}
			} else if (isSearchList()) {
				param.put("cmn_t_search_condition_id", getSearchConditionId());
				param.put("cmn_t_search_condition_flag", getSearchConditionFlag());
			} else {
				// Anything other than exactly "self" becomes "all"; for example null, "" or "mine"
				// all send type=all.
				String type = getFilterValue("TYPE");
				if (type == null || type.equals("") || !type.equals("self")) {
					type = "all";
				}
				param.put("type", type);

				// 承認対象状態
				String target = getFilterValue("TARGET");
				// Empty preference values are left out, so the server receives only the filters
				// that were actually set.
				if (target != null && !target.equals("")) {
					param.put("status", target);

					// 承認待ちを表示
					if (target.equals("1")) {
						param.put("confirmed", "0");
					}
				}

				String from = getFilterValue("FROM");
				if (from != null && !from.equals("")) {
					param.put("from_date", from);
				}

				String to = getFilterValue("TO");
				if (to != null && !to.equals("")) {
					param.put("to_date", to);
				}

				String pjid = getFilterValue("PJID");
				if (pjid != null && !pjid.equals("")) {
					param.put("project_id", pjid);
				}

				String uid = getFilterValue("UID");
				if (uid != null && !uid.equals("")) {
					param.put("user_id", uid);
				}

				String mgid = getFilterValue("MGID");
				if (mgid != null && !mgid.equals("")) {
					param.put("cmn_m_manager_id", mgid);
				}

				String cmid = getFilterValue("CMID");
				if (cmid != null && !cmid.equals("")) {
					param.put("cmn_m_customer_id", cmid);
				}
			}

			// The page is always added last. LinkedHashMap keeps insertion order, so the
			// parameters go out in the order they were built.
			param.put("page", getPage());

			setLoadTask(new ReportLoadTask(activity, url, param));
			getLoadTask().execute();
		}

		private String getFilterValue(String key) {
			return libCommon.getPreference(activity, "sfa_report_filter", key);
		}

		/**
		 * Without a session it calls the static form with null. Otherwise it clears all session
		 * data first and then sets the logout result with the session. Both logout and fatal
		 * errors use this path.
		 */
		private void showErrorMessage(String message) {
			if (libCommon == null) {
				LoginSession.setLogoutResult(activity, null, message);
				return;
			}
			libCommon.clearAllSessionData(activity);
			libCommon.setLogoutResult(activity, libCommon, message);
		}

		/**
		 * Runs on the background thread, called from doInBackground. The mapped code is returned
		 * unchanged except when a response is missing or the list fails to parse, which both give
		 * -1. A non-null stream is closed on every path, including a stop.
		 */
		private int parseResponse(InputStream response) {
			int resultCode = libCommon.mapResultCode(activity, libCommon.getResultCode());

			reportList = new SfaReportListPage();
			// This default message is shown as a toast unless it is replaced, and it is cleared
			// after a successful parse.
			message = activity.getText(R.string.msg_data_default).toString();

			// 中断された場合は終了
			if (isStopRequested()) {
				// When stopped, the empty page and empty message let display() draw the stop
				// notice instead of an error.
				reportList.clear();
				message = "";
			} else {
				// レスポンスを解析
				if (response != null) {
					XmlParser parser = null;

					// For codes 2, 10 and 7 the body holds only result/message text, which is
					// URL-decoded. Code 7 then becomes a logout with this text, while 2 and 10 are
					// not handled by handleResultCode and so reach display() with an unparsed
					// page.
					if (resultCode == 2 || resultCode == 10 || resultCode == 7) {
						parser = new XmlParser();
						message = libCommon.urlDecode(parser.parseText(response, "UTF-8",
								"result", "message"));
					} else if (reportList.parse(libCommon, response)) {
						setToday(reportList.getToday());

						int size = reportList.getReportCount();
						for (int i = 0; i < size; i++) {
							// Joins ids with commas: after ids 5 and 7, appending 9 gives "5,7,9".
							if (reportIds.length() != 0) {
								reportIds.append(",");
							}
							reportIds.append(reportList.getReport(i).getDailyReportId());
						}
						message = "";
					} else {
						resultCode = -1;
					}
				} else {
					resultCode = -1;
				}
			}

			if (response != null) {
				try {
					response.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			return resultCode;
		}

		/**
		 * Returns false for codes 8, 4, 7 and -1 and sets ready back to true because display()
		 * will not run for them. While a stop is requested, every code goes on to display().
		 */
		private boolean handleResultCode(int resultCode) {
			boolean displayFlag = true;

			if (!isStopRequested()) {
				switch (resultCode) {
				case 8:
					// Codes 8 and -1 both show an error page and differ only in the detail text
					// (emsg_1000 against emsg_1001).
					libCommon.showErrorPage(activity, libCommon.getResultCode(),
							getText(R.string.emsg_0000).toString(), getText(R.string.emsg_1000)
									.toString());
					displayFlag = false;
					break;
				case 4:
					final String errmsg1 = getText(R.string.emsg_0002).toString();
					showErrorMessage(errmsg1);
					displayFlag = false;
					break;
				case 7:
					showErrorMessage(message);
					displayFlag = false;
					break;
				case -1:
					libCommon.showErrorPage(activity, libCommon.getResultCode(),
							getText(R.string.emsg_0000).toString(), getText(R.string.emsg_1001)
									.toString());
					displayFlag = false;
					break;
				}
			}

			if (!displayFlag) {
				ready = true;
			}

			return displayFlag;
		}

		/**
		 * When not stopped and the page is missing or has an empty title, it shows an error page
		 * under the fixed heading with the current message, reports it through onLoginResult with
		 * code 4, and leaves the noview layout in place.
		 */
		private void display() {
			if (!isStopRequested() && (reportList == null || reportList.getTitle().equals(""))) {
				libCommon.showErrorPage(activity, libCommon.getResultCode(),
						"営業報告", message);
				libCommon.onLoginResult(4, "データ取得エラー", message);

				ready = true;

				return;
			}

			// The whole layout is replaced on every successful load, so the buttons and the list
			// are bound again each time and the header and footer rows go onto the new ListView.
			activity.setContentView(R.layout.sfa_report_list);

			Bitmap icon = BitmapFactory.decodeResource(activity.getResources(),
					R.drawable.icon_sfa_report);

			// When stopped, the page has been cleared, so a fixed title is used instead of the
			// parsed one.
			String title = isStopRequested() ? "営業報告一覧" : reportList
					.getTitle();

			libCommon.setNaviContents(activity, icon, title, 0);

			// The first listener returns home with CLEAR_TOP; the second reloads page 1 from
			// scratch, just like the reload menu item.
			libCommon.setNaviListeners(activity, new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(SfaReportList.this, SfaHome.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					libCommon.startActivityForResultChecked(activity, intent, RESULT_CANCELED,
							true);
				}
			}, new View.OnClickListener() {
				public void onClick(View v) {
					clearReportIds();
					getController().setPage("1");
					loadReports();
				}
			});

			setupBackButton();
			setupNewButton();
			setupFilterButton();
			setupReportList();

			// The toast is shown once and the message is cleared so that a later redraw does not
			// repeat it.
			if (!message.equals("")) {
				Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
				message = "";
			}

			ready = true;
		}

		private void setupBackButton() {
			Button backButton = (Button) activity.findViewById(R.id.sfa_report_list_back);

			backButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Returns the page's date to the caller together with the session, using a
					// canceled result and no logout flag.
					Intent data = new Intent();
					data.putExtra("LogoutFlag", false);
					data.putExtra("ErrorMsg", "");
					data.putExtra("LibCommon", libCommon);
					data.putExtra("Today", reportList.getToday());
					activity.setResult(RESULT_CANCELED, data);

					activity.finish();
				}
			});
		}

		private void setupNewButton() {
			Button newButton = (Button) activity.findViewById(R.id.sfa_report_list_new);

			newButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(SfaReportList.this, SfaReportEdit.class);
					intent.putExtra("Today", reportList.getToday());
					intent.putExtra("Type", "New");

					libCommon.startActivityForResultChecked(activity, intent, RESULT_CANCELED,
							true);
				}
			});
		}

		private void setupFilterButton() {
			Button filterButton = (Button) activity.findViewById(R.id.sfa_report_list_fc);

			// The fixed filter sources never read the filter preferences, so the button is hidden
			// for them. Otherwise the filter screen returns with request code 11, and RESULT_OK
			// reloads page 1, which reads the preferences again.
			if (isFromCockpit() || isCustomer() || isManager() || isTarget() || isSearchList()) {
				filterButton.setVisibility(View.GONE);
			} else {
				filterButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(SfaReportList.this, SfaReportFilterCondition.class);

						libCommon.startActivityForResultChecked(activity, intent, getRequestCode(), true);
					}
				});
			}
		}

		private void setupReportList() {
			ListView list = (ListView) activity.findViewById(R.id.sfa_report_list);
			TextView empty = (TextView) activity.findViewById(R.id.sfa_report_list_empty);
			// The count is read before the stop check, so it comes from the cleared page when a
			// load was stopped.
			int size = reportList.getReportCount();

			// The stop flag is reset here, after the stop notice has been drawn, or when the back
			// key cancels the load. Until then every load treats itself as stopped.
			if (isStopRequested()) {
				list.setVisibility(View.GONE);
				empty.setVisibility(View.VISIBLE);
				empty.setText(activity.getString(R.string.common_stoprequest));

				setStopRequested(false);
			} else if (size == 0) {
				list.setVisibility(View.GONE);
				empty.setVisibility(View.VISIBLE);
				empty.setText(activity.getString(R.string.common_notfound));
			} else {
				List<CardItem> dataList = new ArrayList<CardItem>();

				for (int i = 0; i < size; i++) {
					SfaReportListPage.Report report = reportList.getReport(i);
					CardItem card = new CardItem();

					// Checked reports get the "off" image and unchecked reports get the "on"
					// image.
					if (report.isChecked()) {
						card.setImage(BitmapFactory.decodeResource(activity.getResources(),
								R.drawable.report_list_off_hdpi));
					} else {
						card.setImage(BitmapFactory.decodeResource(activity.getResources(),
								R.drawable.report_list_on_hdpi));
					}

					card.setIcon(libCommon.loadEvaluationIcon(String.valueOf(report
							.getEvaluationId())));
					card.setTitle(report.getStatusLabel());
					String subtitle = report.getScheduleTitle() + " ";
					card.setSubtitle(subtitle);
					card.setDetail(report.getCustomerName());
					card.setTextColor(ResourcesCompat.getColor(activity.getResources(), R.color.black, null));
					card.setNote(report.getReportUserName());
					// Uses the first eight characters of the report date (yyyyMMdd) with "/"
					// separators, so the date must be at least eight characters long.
					card.setFooter(libCommon.insertSeparators(
							report.getReportDate().substring(0, 8), "/", "/", "", "", "", ""));
					// The tag holds the report id, which is sent as the ReportId extra. The
					// visible flag is set from the editable flag and later chooses between the
					// menu dialog and direct viewing.
					card.setTag(report.getDailyReportId());
					card.setVisible(report.isCanEdit());

					dataList.add(card);
				}

				// A non-numeric page parses to 0, so no previous-page row is added. A next-page
				// row appears only when the server marks a next page.
				if (libCommon.parseIntOrDefault(getPage(), 0) > 1) {
					list.addHeaderView(createHeaderView());
				}
				if (reportList.isNextPage()) {
					list.addFooterView(createFooterView());
				}

				adapter = new CardListAdapter(activity, R.layout.sfa_report_list_line,
						R.id.sfa_report_list_flag, R.id.sfa_report_list_evaluation,
						R.id.sfa_report_list_status, R.id.sfa_report_list_title,
						R.id.sfa_report_list_customer, R.id.sfa_report_list_report_name,
						R.id.sfa_report_list_report_date, dataList);
				list.setAdapter(adapter);
				list.setSelector(new PaintDrawable(ResourcesCompat.getColor(activity.getResources(), R.color.darkgray, null)));
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					private CardItem selectedItem = null;

					@Override
					public void onItemClick(AdapterView<?> adapter, View view, int position,
							long id) {
						// Taps are ignored while a load task exists and has not finished.
						if (loadTask != null
								&& loadTask.getStatus() != AsyncTask.Status.FINISHED) {
							return;
						}

						ListView listView = (ListView) activity.findViewById(R.id.sfa_report_list);
						// Positions count the header row, so the item is taken from the ListView
						// rather than from dataList. A header added by view has null data, which
						// is why null returns early here.
						CardItem item = (CardItem) listView.getItemAtPosition(position);
						// Kept in a field because the dialog listener runs later and reads the
						// tapped item from it.
						selectedItem = item;
						if (item == null) {
							return;
						}

						if (item.isVisible()) {
							AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
							dialogBuilder.setTitle("営業報告");

							final String[] readAuthItems = { "詳細表示", "編集" };

							dialogBuilder.setNegativeButton("キャンセル",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// NOP
										}
									});

							// Choice 0 opens the view screen with the full id list and choice 1
							// opens the edit screen with today's date; both use request code 1.
							dialogBuilder.setItems(readAuthItems,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											switch (which) {
											case 0:
												dialog.dismiss();
												Intent intent = new Intent(activity,
														SfaReportView.class);
												intent.putExtra("LibCommon", libCommon);
												intent.putExtra("ReportId", selectedItem.getTag());
												intent.putExtra("ReportIds", reportIds.toString());

												libCommon.startActivityForResultChecked(activity,
														intent, 1, true);
												break;
											case 1:
												dialog.dismiss();
												Intent editIntent = new Intent(activity,
														SfaReportEdit.class);
												editIntent.putExtra("LibCommon", libCommon);
												editIntent.putExtra("ReportId", selectedItem.getTag());
												editIntent.putExtra("Today", getToday());

												libCommon.startActivityForResultChecked(activity,
														editIntent, 1, true);
												break;
											}
										}
									});
							AlertDialog alertDialog = dialogBuilder.create();
							alertDialog.show();
						} else {
							// 編集不可の場合は詳細表示のみ
							Intent intent = new Intent(activity, SfaReportView.class);
							intent.putExtra("LibCommon", libCommon);
							intent.putExtra("ReportId", selectedItem.getTag());
							intent.putExtra("ReportIds", reportIds.toString());

							libCommon.startActivityForResultChecked(activity, intent, 1, true);
						}
					}
				});
			}
		}

		/**
		 * The header row moves back one page and the footer row moves forward one page. For
		 * example, from "3" the header gives 2 and keeps the ids, from "2" it gives 1 and clears
		 * them, and from "1" the footer gives 2. A page of 0 (unparseable) stays 0 either way.
		 */
		private class PageButtonListener implements View.OnClickListener {
			private boolean header = false;

			private PageButtonListener(boolean header) {
				this.header = header;
			}

			@Override
			public void onClick(View v) {
				int pageNo = libCommon.parseIntOrDefault(getPage(), 0);

				if (header) {
					if (pageNo > 1) {
						pageNo--;
					}
					if (pageNo == 1) {
						clearReportIds();
					}
				} else {
					if (pageNo > 0) {
						pageNo++;
					}
				}

				setPage(String.valueOf(pageNo));
				// If a load is already running, the ready guard drops this call.
				loadReports();
			}
		}

		@SuppressLint("InflateParams")
		private View createHeaderView() {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.common_header, null);
			Button button = (Button) view.findViewById(R.id.btn_header);
			button.setText("前の営業報告");
			button.setOnClickListener(new PageButtonListener(true));

			return view;
		}

		@SuppressLint("InflateParams")
		private View createFooterView() {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.common_footer, null);
			Button button = (Button) view.findViewById(R.id.btn_footer);
			button.setText("次の営業報告");
			button.setOnClickListener(new PageButtonListener(false));

			return view;
		}
	}

	/**
	 * One task per load: it shows a progress dialog with a stop button, fetches and parses in the
	 * background, and applies the result on the UI thread.
	 */
	@SuppressLint("StaticFieldLeak")
	private class ReportLoadTask extends AsyncTask<String, Integer, Integer> implements
			DialogInterface.OnCancelListener {

		private Activity activity;
		private String url;
		private LinkedHashMap<String, String> params;
		ProgressDialog progressDialog = null;
		boolean active = true;

		private ReportLoadTask(Activity activity, String url, LinkedHashMap<String, String> param) {
			this.activity = activity;
			this.url = url;
			this.params = param;
		}

		@Override
		protected void onPreExecute() { // 処理前
			progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage(getText(R.string.msg_nowloading).toString());
			// The stop button calls onCancel itself and then dismisses the dialog. A back press on
			// the cancelable dialog reaches onCancel through the listener instead.
			progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "停止",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							onCancel(dialog);

							if (progressDialog != null) {
								progressDialog.dismiss();
							}
						}
					});
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(this);
			progressDialog.show();
		}

		@Override
		protected Integer doInBackground(String... args) { // 非同期処理
			// Passes 3 as the retry count. Parsing happens here, before paging is disconnected,
			// because the stream must be read first.
			InputStream response = libCommon.fetchStreamWithRetry(activity, paging, url, params, 3);

			int result = -1;
			if (getController() != null) {
				result = getController().parseResponse(response);
			}

			paging.disconnect();

			return result;
		}

		@Override
		protected void onPostExecute(Integer result) { // 処理後
			// onCancelled clears this flag, so a task cancelled by a newer load or by the back key
			// does not touch the screen.
			if (active) {
				if (getController() != null) {
					boolean ready = getController().handleResultCode(result);
					if (ready) {
						getController().display();
					}
				}
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// The disconnect runs on its own thread, so the UI thread that delivers the cancel
			// does not wait on the network.
			new Thread(new Runnable() {
				@Override
				public void run() {
					libCommon.disconnectHttp(paging);
				}
			}).start();

			// This does not cancel the task. The background work goes on, parseResponse sees the
			// flag and returns an empty page, and display() then shows the stop notice.
			setStopRequested(true);
		}

		@Override
		protected void onCancelled() {
			active = false;
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.noview);

		Intent intent = getIntent();

		// May be null, in which case no load starts and the error path runs instead.
		libCommon = (LoginSession) intent.getSerializableExtra("LibCommon");

		if (paging == null) {
			paging = new PageInfo(0, 0, 0);
		}

		// 本日の日付を設定
		today = intent.getStringExtra("Today");
		// Calendar months start at 0, hence the +1, so the fallback is a zero-padded yyyyMMdd
		// string.
		if (today == null) {
			Calendar cal = Calendar.getInstance();
			today = String.format(Locale.getDefault(), "%04d%02d%02d", cal.get(Calendar.YEAR), cal
					.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
		}

		fromCockpit = intent.getBooleanExtra("SfaCockpit", false);
		if (fromCockpit) {
			keys = intent.getStringArrayExtra("Keys");
			values = intent.getStringArrayExtra("Values");
		}

		isCustomer = intent.getBooleanExtra("isCustomer", false);
		if (isCustomer) {
			customerId = intent.getStringExtra("customerId");
		}

		isManager = intent.getBooleanExtra("isManager", false);
		if (isManager) {
			managerId = intent.getStringExtra("managerId");
		}

		isTarget = intent.getBooleanExtra("isTarget", false);
		if (isTarget) {
			target = intent.getStringExtra("target");
		}

		isSearchList = intent.getBooleanExtra("is_search_list", false);
		if (isSearchList) {
			searchConditionId = intent
					.getStringExtra("cmn_t_search_condition_id");
			searchConditionFlag = intent
					.getStringExtra("cmn_t_search_condition_flag");
		}

		// Created once per instance, so a later onCreate on the same object keeps the earlier
		// state.
		if (controller == null) {
			controller = new ReportListController(this);
		}

		if (libCommon == null) {
			getController().showErrorMessage(getText(R.string.emsg_0002).toString());
		} else {
			getController().setPage("1");
			getController().loadReports();
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.basis, menu);

		return true;
	}

	/**
	 * Back cancels any running task and clears the shared stop flag, so the next list screen does
	 * not start in a stopped state. Passing the key to super still lets the activity close.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (loadTask != null) {
				loadTask.cancel(true);
				setStopRequested(false);
			}
			loadTask = null;
		}

		return super.onKeyDown(keyCode, event);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Reload starts over from page 1 with a fresh id list.
		case R.id.menu_reload:
			if (getController() != null) {
				getController().clearReportIds();
				getController().setPage("1");
				getController().loadReports();
			}
			break;
		case R.id.menu_logout:
			if (getController() != null) {
				// Logging out first blanks the saved SSO cookie and domain, then follows the
				// logout path with no message.
				libCommon.saveSsoCookie(getController().activity, "");
				libCommon.saveSsoDomain(getController().activity, "");
				getController().showErrorMessage("");
			}
			break;
		}
		return true;
	}

	/**
	 * Adopts any session returned by the child screen and toasts a non-empty resultMessage. A
	 * logout flag ends this screen with the returned error text, and RESULT_OK from any request
	 * code reloads page 1; any other result leaves the list as it is.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		String errmsg = "";
		boolean logout = false;
		String resultMessage;
		if (data != null) {
			LoginSession lc = (LoginSession) data.getSerializableExtra("LibCommon");
			if (lc != null) {
				libCommon = lc;
			}

			errmsg = (data.getCharSequenceExtra("ErrorMsg") != null ? data.getCharSequenceExtra(
					"ErrorMsg").toString() : "");

			if (data.getCharSequenceExtra("resultMessage") != null) {
				resultMessage = data.getCharSequenceExtra("resultMessage").toString();
				if (!resultMessage.equals("")) {
					Toast.makeText(SfaReportList.this, resultMessage, Toast.LENGTH_SHORT).show();
				}
			}

			logout = data.getBooleanExtra("LogoutFlag", false);
		}

		if (getController() != null) {
			if (logout) {
				getController().showErrorMessage(errmsg);
			} else if (resultCode == RESULT_OK) {
				getController().clearReportIds();
				getController().setPage("1");
				getController().loadReports();
			}
		}
	}

	private String[] getKeys() {
		return keys;
	}

	private String[] getValues() {
		return values;
	}

	private boolean isFromCockpit() {
		return fromCockpit;
	}

	private ReportLoadTask getLoadTask() {
		return loadTask;
	}

	private void setLoadTask(ReportLoadTask loadTask) {
		this.loadTask = loadTask;
	}

	private ReportListController getController() {
		return controller;
	}

	private boolean isCustomer() {
		return isCustomer;
	}

	private String getCustomerId() {
		return customerId;
	}

	private boolean isManager() {
		return isManager;
	}

	private String getManagerId() {
		return managerId;
	}

	private boolean isTarget() {
		return isTarget;
	}

	private String getTarget() {
		return target;
	}

	private String getToday() {
		return today;
	}

	private void setToday(String today) {
		this.today = today;
	}

	private boolean isSearchList() {
		return isSearchList;
	}

	private String getSearchConditionId() {
		return searchConditionId;
	}

	private String getSearchConditionFlag() {
		return searchConditionFlag;
	}

	private static int getRequestCode() {
		return requestCode;
	}

	private static boolean isStopRequested() {
		return stopRequested;
	}

	private static void setStopRequested(boolean stopRequested) {
		SfaReportList.stopRequested = stopRequested;
	}
}
