/*
 * Shows the user's daily schedules as an expandable list and returns the schedule the user picks
 * to the calling activity. onCreate reads the session and dates from the intent and asks
 * ScheduleController to load a range from 21 days before to 7 days after the selected date. Each
 * request runs in a ScheduleFetchTask: its background parse fills controller fields, and its
 * onPostExecute uses the controller's mode to build the screen, merge an earlier or later month
 * into the list, or finish a picked schedule. Picking an entry fetches that schedule, and when it
 * carries a manager id a ManagerDetailTask looks up a customer before the activity finishes with
 * RESULT_OK. The session, page holder, today and the selected date are static, so they outlive one
 * instance and each onCreate overwrites them.
 */
package jp.ne.lanretix.ks.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.list.ColorizedExpandableAdapter;
import app.form.FormViewBuilder;
import app.form.LoginSession;
import app.form.XmlParser;
import app.xml.ScheduleItem;
import app.xml.ScheduleParser;
import app.xml.ManagerDetail;
import page.PageInfo;
import app.event.ProgressDialog;

// スケジュール一覧
public class SfaReportSchedule extends Activity {
	/**
	 * Static, so the session passed in LibCommon carries over to later instances. onCreate
	 * replaces it from the intent and onActivityResult replaces it from a returned result. Network
	 * calls and error handling go through it.
	 */
	private static LoginSession 			commonData = null;
	private static PageInfo		 			dateHolder = null;
	// 本日の日付保持
	private static String					today			= "";
	// 選択日付保持
	private static String					selectedDate	= "";

	/**
	 * Holds the one schedule request in flight. loadSchedules, the child-click handler and
	 * cancelTask cancel it before they replace or clear it, so an older response is not applied.
	 */
	private ScheduleFetchTask 				scheduleTask = null;
	private ScheduleController				controller = null;
	private String							selectColorLabel = "";
	// 前後のスケジュールを取得する日数
	private int								ofsCnt1 = 21;
	private int								ofsCnt2 = 7;
	
	/**
	 * Static accessors that take the outer instance; the inner classes use them to reach its task,
	 * its controller and its selection colour label.
	 */
	private static ScheduleFetchTask getScheduleTask(SfaReportSchedule instance) {
		return instance.scheduleTask;
	}

	private static ScheduleController getController(SfaReportSchedule instance) {
		return instance.controller;
	}

	private static String getSelectColorLabel(SfaReportSchedule instance) {
		return instance.selectColorLabel;
	}

	private static void setScheduleTask(SfaReportSchedule instance, ScheduleFetchTask value) {
		instance.scheduleTask = value;
	}
	
	private static LoginSession getCommonData() {
		return commonData;
	}
	
	private static PageInfo getDateHolder() {
		return dateHolder;
	}
	private static String getSelectedDate() {
		return selectedDate;
	}
	private static String getToday() {
		return today;
	}
	private static void setSelectedDate(String value) {
		selectedDate = value;
	}
	
	//=========================================
	// OSの戻るボタン
	//=========================================
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// [Back Key]の処理追加
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Cancels any running fetch before the default back handling, so its result is not
			// applied to a closing screen.
			cancelTask();
		}
        return super.onKeyDown(keyCode, event);
    }
	
	/**
	 * Cancels with interruption and then drops the reference. The task then runs onCancelled,
	 * which closes its progress dialog, and its onPostExecute does not run.
	 */
	private void cancelTask() {
		if (scheduleTask != null) {
			scheduleTask.cancel(true);
		}
		scheduleTask = null;
	}
	
	//=================================================
	// コントローラー
	//=================================================
	private class ScheduleController {
		/**
		 * Holds the URL built for the most recent request, whether that request is for the
		 * schedule list, a single schedule or a manager detail.
		 */
		private String 							forwardMonth = "";
		private String							errorMessage = "";
		/**
		 * parseScheduleStream writes this on the background thread, and the UI thread reads it
		 * after onPostExecute. It is replaced on each list or month fetch, while a single-schedule
		 * fetch fills schedule instead.
		 */
		private ScheduleParser 					scheduleData = null;
		private ScheduleItem				 	schedule = null;
		private ManagerDetail					managerDetail = null;
		private String							fromDate = "";
		private String							toDate = "";
		// 0:初期表示 1:前月取得 2:次月取得 3:スケジュール詳細取得
		private int								mode = 0;
		/**
		 * Direction of the last month change. updateView uses it to word the empty-range dialog
		 * and to pick which bound its OK button continues from.
		 */
		private boolean							nextMonth = false;

		private ExpandableListView				listView = null;
		private ColorizedExpandableAdapter 		adapter = null;
		/**
		 * DATE labels of the groups that were open before a month change, so restoreExpandedGroups
		 * can reopen them once the groups are rebuilt.
		 */
		private List<String>					expandedDates = null;
		/**
		 * Subtracted from the scroll target when updateView appends days.
		 */
		private int								scrollOffset = 0;

		private Activity activity = null;
		
		/**
		 * Sets a RESULT_CANCELED result carrying the session and today right away, so the caller
		 * gets these extras even if the user leaves with the system back key. A chosen schedule
		 * later overwrites it with RESULT_OK.
		 */
		public ScheduleController(Activity parent) {
			activity = parent;
			
			// 戻り値
			Intent intent = new Intent();
			intent.putExtra("LogoutFlag", false);
			intent.putExtra("ErrorMsg", "");
			intent.putExtra("LibCommon", SfaReportSchedule.getCommonData());
			intent.putExtra("Today", getToday());
			activity.setResult(Activity.RESULT_CANCELED, intent);
		}
		
		private int getMode() {
			return mode;
		}
	
		/**
		 * Adds days to a yyyyMMdd date with a single carry into the next month and year. Example:
		 * 20231228 plus 7 gives day 35; December has 31 days, so month 13 rolls over to January
		 * 2024 and day 35 - 31 = 4, which gives 20240104.
		 */
		private String addDays(String date, int days) {
			int year = Integer.parseInt(date.substring(0, 4));
			int month = Integer.parseInt(date.substring(4, 6));
			int day = Integer.parseInt(date.substring(6, 8));
			day += days;
			
			// The month length is taken for the original day so that Calendar does not roll an
			// out-of-range day into another month before measuring it.
			int endDay = daysInMonth(year, month, day - days);
			if (day > endDay) {
				month++;
				if (month > 12) {
					year++;
					month = 1;
				}
				day -= endDay;
			}
			
			return String.format(Locale.getDefault(), "%04d%02d%02d", year, month, day);
		}
	
		/**
		 * Subtracts days from a yyyyMMdd date and borrows once from the previous month and year.
		 * Example: 20240310 minus 21 gives day -11, which borrows February 2024's 29 days and
		 * yields 20240218.
		 */
		private String subtractDays(String date, int days) {
			int year = Integer.parseInt(date.substring(0, 4));
			int month = Integer.parseInt(date.substring(4, 6));
			int day = Integer.parseInt(date.substring(6, 8));
			day -= days;
			
			if (day < 1) {
				month--;
				if (month < 1) {
					year--;
					month = 12;
				}
				day += daysInMonth(year, month, 1);
			}
			
			return String.format(Locale.getDefault(), "%04d%02d%02d", year, month, day);
		}
		
		/**
		 * Requests the daily schedules for fromDate through toDate; the current mode decides how
		 * the response is used. A logged-out session ends in showError instead of a request. Any
		 * running fetch is cancelled first, so only this response reaches onPostExecute.
		 */
		private void loadSchedules() {
			if (commonData.isLoggedOut(activity) != 0) {
				showError("");
				return;
			}

			if (getScheduleTask(SfaReportSchedule.this) != null) {
				getScheduleTask(SfaReportSchedule.this).cancel(true);
			}
			setScheduleTask(SfaReportSchedule.this, null);

			forwardMonth = commonData.buildUrl(activity.getText(R.string.url_gw_schedule_get).toString());
			LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
			params.put("type", "daily");
			params.put("from_date", getFromDate());
			params.put("to_date", getToDate());
			params.put("call_module", "sfa_report");
			setScheduleTask(SfaReportSchedule.this,
					new ScheduleFetchTask(activity, forwardMonth, params));
			getScheduleTask(SfaReportSchedule.this).execute();
		}
		
		/**
		 * Records the DATE label of each open group and collapses it, because group positions
		 * shift when updateView inserts and removes groups. restoreExpandedGroups reopens them by
		 * label afterwards.
		 */
		private void collapseExpandedGroups() {
			expandedDates = new ArrayList<String>();
			for (int n = 0; n < listView.getCount(); n++) {
				if (listView.isGroupExpanded(n)) {
					HashMap<String,String> map = (HashMap<String,String>)adapter.getGroup(n);
					expandedDates.add(map.get("DATE"));
					listView.collapseGroup(n);
				}
			}
		}
		
		/**
		 * Returns the first day of the month before the given yyyyMMdd date; 20240115 gives
		 * 20231201.
		 */
		private String getPreviousMonthStart(String start) {
			int year = Integer.parseInt(start.substring(0, 4));
			int month = Integer.parseInt(start.substring(4, 6)) - 1;
			if (month < 1) {
				year--;
				month = 12;
			}
			return String.format(Locale.getDefault(), "%04d%02d%02d", year, month, 1);
		}
			
		private String getFromDate() {
			return fromDate;
		}
			
		/**
		 * Returns the number of days in the given month, counted from 1. The day argument only
		 * positions the calendar and should fall within that month.
		 */
		private int daysInMonth(int year, int month, int days) {
			Calendar calendar = Calendar.getInstance();
			calendar.set(year, month - 1, days);
			return calendar.getActualMaximum(Calendar.DATE);
		}
			
		/**
		 * Returns the last day, not the first, of the month after the given date. For 20240131 the
		 * month becomes 2 of 2024, which has 29 days, so the result is 20240229.
		 */
		private String getNextMonthStart(String start) {
			int year = Integer.parseInt(start.substring(0, 4));
			int month = Integer.parseInt(start.substring(4, 6)) + 1;
			if (month > 12) {
				year++;
				month = 1;
			}
			int days = daysInMonth(year, month, 1);
			return String.format(Locale.getDefault(), "%04d%02d%02d", year, month, days);
		}
			
		/**
		 * Loads the month before the first listed day when next is false, or the month after the
		 * last listed day when it is true. A DATE label such as 2024/01/05 followed by the weekday
		 * in parentheses becomes 20240105 once the slashes are dropped. loadMonth then sets both
		 * bounds from that date.
		 */
		private void changeMonth(boolean next) {
			collapseExpandedGroups();
			
			String date;
			ColorizedExpandableAdapter adapter = this.adapter;
			if (!next) {
				Map<String, String> map = (Map<String, String>)adapter.getGroup(0);
				String temp = map.get("DATE");
				date = temp.substring(0, 4) + temp.substring(5, 7) + temp.substring(8, 10);
				setFromDate(date);
			} else {
				int days = adapter.getGroupCount();
				Map<String, String> map = (Map<String, String>)adapter.getGroup(days - 1);
				String temp = map.get("DATE");
				date = temp.substring(0, 4) + temp.substring(5, 7) + temp.substring(8, 10);
				setToDate(date);
			}
			// Remembered for the empty-range dialog in updateView.
			nextMonth = next;
			loadMonth(next, date);
		}
		
		/**
		 * Completes a selection after the single-schedule fetch, and again after the manager
		 * lookup. A missing schedule or a failed step shows a toast and leaves the user on the
		 * list. The lookup calls back either with a customer map or with success false, so one
		 * pick never starts a second lookup.
		 */
		private void onScheduleSelected(boolean success, Map<String,String> map) {
			ScheduleItem schedule = this.schedule;
			if (schedule == null || !success) {
				// メッセージをtoastで表示
				Toast toast = Toast.makeText(activity, getResources().getText(R.string.sfa_report_failure_schedule).toString(), Toast.LENGTH_SHORT);
				toast.show();
				return;
			}
			
			// The fetched start and end keep their time part but take the date of the tapped
			// group. With selectedDate 20240117, a start of 202401150930 becomes 202401170930.
			String value = schedule.getStartTime();
			value = getSelectedDate() + value.substring(8, value.length());
			schedule.setStartTime(value);
			
			value = schedule.getEndTime();
			value = getSelectedDate() + value.substring(8, value.length());
			schedule.setEndTime(value);

			// Only the first call has a null map. A schedule with a manager id is sent off for its
			// customer, and ManagerDetailTask's onPostExecute calls back here with the result.
			if (!schedule.getManagerId().equals("") && map == null) {
				// 担当者IDが設定されており顧客IDは
				// まだ解決されていない場合には取得に行く
				if (commonData.isLoggedOut(activity) != 0) {
					showError("");
					return;
				}
				
				// Reuses forwardMonth for the manager-detail URL; the manager id goes to
				// ManagerDetailTask as its execute argument.
				forwardMonth = commonData.buildUrl(activity.getText(R.string.url_sfa_manager_detail).toString());
				new ManagerDetailTask(activity, forwardMonth).execute(schedule.getManagerId());
			} else {
				// 顧客IDが指定されているときはその値をセット
				if (map != null) {
					schedule.setCustomerId(map.get("cmn_m_customer_id"));
					schedule.setCustomerName(commonData.urlDecode(map.get("customer_name")));
				}

				// 終了通知
				Intent intent = new Intent();
				// Returns the chosen schedule, along with the session and today, as RESULT_OK and
				// closes the screen.
				intent.putExtra("LogoutFlag", false);
				intent.putExtra("ErrorMsg", "");
				intent.putExtra("LibCommon", SfaReportSchedule.getCommonData());
				intent.putExtra("Today", getToday());
				intent.putExtra("Schedule", schedule);
				activity.setResult(Activity.RESULT_OK, intent);
				activity.finish();
			}
		}
		
		private String getToDate() {
			return toDate;
		}
		
		/**
		 * Records a logout result carrying msg on the activity; when a session is present, its
		 * stored data is cleared first. It is used for logged-out sessions, result codes 4 and 7,
		 * and the logout menu.
		 */
		private void showError(String msg) {
			// セッションデータを削除
			if (commonData == null) {
				LoginSession.setLogoutResult(activity, null, msg);
				return;
			}
			commonData.clearAllSessionData(activity);
			// エラーを設定
			commonData.setLogoutResult(activity, commonData, msg);
		}
			
		/**
		 * The footer button loads the month after the last listed day. The layout is inflated
		 * without a parent, so its root layout parameters are not applied, and the lint warning
		 * for that is suppressed.
		 */
		@SuppressLint("InflateParams")
		private View createFooterView() {
			LayoutInflater inflater = (LayoutInflater)SfaReportSchedule.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Viewを作成
			View view = inflater.inflate(R.layout.common_footer, null);
			Button btn = (Button)view.findViewById(R.id.btn_footer);
			btn.setText("次の1か月");
			btn.setOnClickListener(new MonthNavListener(false));
			
			return view;
		}
		
		/**
		 * The header button loads the month before the first listed day.
		 */
		@SuppressLint("InflateParams")
		private View createHeaderView() {
			LayoutInflater inflater = (LayoutInflater)SfaReportSchedule.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Viewを作成
			View view = inflater.inflate(R.layout.common_header, null);
			Button btn = (Button)view.findViewById(R.id.btn_header);
			btn.setText("前の1か月");
			btn.setOnClickListener(new MonthNavListener(true));
			
			return view;
		}
		
		/**
		 * Builds the list on first display from scheduleData. Each day that has entries becomes a
		 * group labelled yyyy/MM/dd with the weekday, plus a G_COLOR value that is set for
		 * Saturdays, Sundays and holidays and empty otherwise. Each entry becomes one child map.
		 * The keys in each map line up with the from and to arrays given to the adapter. A range
		 * with no days hides the list and lets updateView ask about another month.
		 */
		private void buildList() {
			listView = (ExpandableListView)activity.findViewById(R.id.sfa_report_schedule_list);
			
			// リストデータを設定
			List<Map<String,String>> gDataList = new ArrayList<Map<String,String>>();
			List<List<Map<String,String>>> cDataList = new ArrayList<List<Map<String,String>>>();
			int days = scheduleData.getDayCount();
			if (days > 0) {
				String firstDate = "";
			
				for (int n = 0; n < days; n++) {
					// 子データ設定
					List<Map<String,String>> cData = new ArrayList<Map<String,String>>();
					int items = scheduleData.getDay(n).getItemCount();
					for (int m = 0; m < items; m++) {
						ScheduleParser.ScheduleItem schedule = scheduleData.getDay(n).getItem(m);
						Map<String,String> mp = new HashMap<String,String>();
						
						mp.put("C_COLOR", schedule.getColor());
						if (schedule.isAllDay()) {
							mp.put("TIME", getString(R.string.gw_schedule_allday));
						} else {
							// Hours and minutes come from characters 8-9 and 10-11 of the time
							// value, so 202401150930 shows as 09:30.
							mp.put("TIME", String.format("%s-%s", schedule.getStartTime().substring(8, 10) + ":" + schedule.getStartTime().substring(10, 12), 
																  schedule.getEndTime().substring(8, 10) + ":" + schedule.getEndTime().substring(10, 12)));
						}
						mp.put("TYPE", schedule.getType());
						// nullの場合は設定しない
						String value = schedule.getTitle();
						if (value != null) {
							mp.put("INFO", value);
						}
						value = schedule.getFacilityNames();
						if (value != null) {
							mp.put("FACILITY", value);
						}
						mp.put("ID", schedule.getScheduleId());
						
						cData.add(mp);
					}
					// Days with no entries get no group, so group indices do not match the day
					// indices in scheduleData.
					if (items == 0) {
						// 予定のない日はグループを追加しない
						continue;
					}
					
					cDataList.add(cData);
	
					// 親データ設定
					Map<String,String> gData = new HashMap<String,String>();
					String temp = scheduleData.getDay(n).getDate();
					// firstDate is set only when the first day has entries; otherwise it stays
					// empty when passed to setEmptyText.
					if (n == 0) {
						firstDate = temp;
					}
					// 20240105 becomes 2024/01/05 followed by the day label in parentheses.
					// changeMonth and the click handlers rely on these slash positions.
					temp = String.format("%s/%s/%s (%s)", 
								temp.substring(0, 4), temp.substring(4, 6), temp.substring(6, 8), 
								scheduleData.getDay(n).getDowLabel());
					gData.put("DATE", temp);
					temp = scheduleData.getDay(n).getDayType();
					String color = "";
					if (temp.equals("saturday")) {
						color = getString(R.string.gw_schedule_saturday_color);
					} else if (temp.equals("sunday") || temp.equals("holiday")) {
						color = getString(R.string.gw_schedule_holiday_color);
					}
					// 祝日と土日の場合の設定値
					gData.put("G_COLOR", color);
				
					gDataList.add(gData);
				}
				
				String[] gFrom = {"DATE", "G_COLOR"};
				String[] cFrom = {"C_COLOR", 
								  "TIME", 
								  "TYPE", 
								  "INFO",
					 			   "FACILITY",
								  "ID"};
				int[] gTo = {R.id.sfa_report_schedule_group_date, R.id.sfa_report_schedule_group_date};
				int[] cTo = {R.id.sfa_report_schedule_child_color, 
							 R.id.sfa_report_schedule_child_time, 
							 R.id.sfa_report_schedule_child_type, 
							 R.id.sfa_report_schedule_child_info, 
							 R.id.sfa_report_schedule_child_facility};
				
				// ヘッダーを追加
				listView.addHeaderView(createHeaderView());
				// フッターを追加
				listView.addFooterView(createFooterView());
				
				// The header and footer views are added before setAdapter, which ListView has long
				// required for such views.
				adapter = new ColorizedExpandableAdapter(activity, gDataList, R.layout.sfa_report_schedule_group, gFrom, gTo, cDataList, R.layout.sfa_report_schedule_child, cFrom, cTo);
				listView.setAdapter(adapter);
				// Scrolls to the top and opens the first group, so the earliest day's entries are
				// visible.
				listView.setSelectionFromTop(0, 0);
				// 先頭グループを展開
				listView.expandGroup(0);
				adapter.setDefaultColor(getSelectColorLabel(SfaReportSchedule.this));
				adapter.setEmptyText(firstDate);
				listView.invalidateViews();
			} else {
				// スケジュールが1件もない場合
				listView.setVisibility(View.GONE);
				// Shows the empty-state layout in place of the list. updateView then sees no days
				// and offers to fetch the previous month.
				LinearLayout layout = (LinearLayout)activity.findViewById(R.id.sfa_report_schedule_empty_layout);
				layout.setVisibility(View.VISIBLE);
				getController(SfaReportSchedule.this).updateView();
			}
		}
		
		/**
		 * Runs after the first fetch succeeds; a missing or untitled result shows an error page
		 * instead. Otherwise it swaps the placeholder layout for the real one, which must happen
		 * before buildList and the listener setup look up their views.
		 */
		private void setupView() {
			if (scheduleData == null || scheduleData.getDisplayTitle().equals("")) {
				commonData.showErrorPage(activity, commonData.getResultCode(),
									 "営業報告", errorMessage);
				commonData.onLoginResult(4, "データ取得エラー", errorMessage);
				return;
			}
			
			// 画面表示設定
			activity.setContentView(R.layout.sfa_report_schedule);

			// ナビ設定
			commonData.setNaviContents(activity,
					BitmapFactory.decodeResource(activity.getResources(), R.drawable.icon_sfa_report), scheduleData.getDisplayTitle(), 4);

			// The navigation button returns to SfaHome and clears the activities above it.
			commonData.setNaviListeners(activity, new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(SfaReportSchedule.this, SfaHome.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					commonData.startActivityForResultChecked(activity, intent, 0, true);
				}
			}, null);
			
			buildList();
			setupListListeners();
			setupBackButton();
		}
		
		/**
		 * Sets the mode and a one-month range next to date, then fetches it. Next: date 20240131
		 * gives from 20240201 and to 20240229. Previous: date 20240110 gives from 20231201 and to
		 * 20240109, so the new range ends the day before the first listed day.
		 */
		private void loadMonth(boolean next, String date) {
			if (next) {
				setMode(2);
				setFromDate(addDays(date, 1));
				date = getNextMonthStart(date);
			} else {
				setMode(1);
				setFromDate(getPreviousMonthStart(date));
				date = subtractDays(date, 1);
			}
			setToDate(date);
			loadSchedules();
		}
		
		private void setMode(int value) {
			mode = value;
		}
		
		/**
		 * Reopens each group whose DATE label collapseExpandedGroups recorded, then clears the
		 * record so later calls start empty.
		 */
		private void restoreExpandedGroups() {
			if (expandedDates != null && expandedDates.size() > 0) {
			
				int groupCnt = adapter.getGroupCount();
				for (int n = 0; n < groupCnt; n++) {
					HashMap<String,String> map = (HashMap<String,String>)adapter.getGroup(n);
					String date = map.get("DATE");
					int days = expandedDates.size();
					for (int m = 0; m < days; m++) {
						if (date.equals(expandedDates.get(m))) {
							listView.expandGroup(n);
							break;
						}
					}
				}
				
				expandedDates.clear();
			}
		}
		
		private void setFromDate(String value) {
			fromDate = value;
		}
		
		private void setToDate(String value) {
			toDate = value;
		}
		
		/**
		 * Runs on the background thread, starting from the session's mapped result code. Codes 2,
		 * 9, 10 and 7 mean an error body, whose message goes to errorMessage. Any other code
		 * parses the body: in mode 3 as a single ScheduleItem, giving 0 on success or 1 on
		 * failure, otherwise as a new ScheduleParser, giving -1 on failure. A null stream gives
		 * -1, and the stream is closed in every case.
		 */
		private int parseScheduleStream(InputStream stream) {
			int result = commonData.mapResultCode(activity, commonData.getResultCode());

			// Default text, kept unless an error body supplies a message.
			errorMessage = activity.getText(R.string.msg_data_default).toString();
			if (stream == null) {
				// データが取得出来ません
				result = -1;
			} else {
				if (result != 9 && result != 2 && result != 10) {
					if (result != 7) {
						ScheduleController controller = getController(SfaReportSchedule.this);
						if (controller.getMode() == 3) {
							schedule = new ScheduleItem();
							result = schedule.parseStream(commonData, stream) ? 0 : 1;
						} else {
							scheduleData = new ScheduleParser();
							if (!scheduleData.parse(commonData, stream)) {
								result = -1;
							}
						}
					} else {
						// エラー解析
						XmlParser xmlParser = new XmlParser();
						errorMessage = commonData.urlDecode(xmlParser.parseText(stream, "UTF-8", "result", "message"));
					}
				} else {
					// エラー解析
					XmlParser xmlParser = new XmlParser();
					errorMessage = commonData.urlDecode(xmlParser.parseText(stream, "UTF-8", "result", "message"));
				}
			}
			
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return result;
		}
		
		// 取得結果処理
		private boolean handleResultCode(int result) {
			// Turns a fetch result into an error screen or a logout. -1 and 8 show fixed error
			// pages, 4 logs out with a session message, 7 logs out with the server message, and 2,
			// 9 and 10 show the server message on an error page. Any other code returns true, so
			// the caller goes on to show the data.
			switch (result) {
				case	-1: {
					commonData.showErrorPage(activity, commonData.getResultCode(),
							getText(R.string.emsg_0000).toString(), getText(R.string.emsg_1001).toString());
					return false;
				}
				case	4: {
					String errorMessage = getText(R.string.emsg_0002).toString();
					showError(errorMessage);
					return false;
				}
				case	7: {
					showError(errorMessage);
					return false;
				}
				case	8: {
					commonData.showErrorPage(activity, commonData.getResultCode(),
							getText(R.string.emsg_0000).toString(), getText(R.string.emsg_1000).toString());
					return false;
				}
				case	2:
				case	9:
				case	10: {
					commonData.showErrorPage(activity, commonData.getResultCode(),
							"営業報告", errorMessage);
					return false;
				}
				default: {
					break;
				}
			}
			
			return true;
		}
		
		// 取得結果処理
		private HashMap<String, String> extractCustomerMap(int result) {
			// Handles the manager-detail result the same way, except that 2, 9 and 10 return null
			// without any screen; a null return also makes onScheduleSelected show its failure
			// toast. On success, the first display item with a non-empty memo supplies the
			// customer id and name.
			switch (result) {
				case	-1: {
					commonData.showErrorPage(activity, commonData.getResultCode(),
							getText(R.string.emsg_0000).toString(), getText(R.string.emsg_1001).toString());
					return null;
				}
				case	2: {
					return null;
				}
				case	4: {
					String errorMessage = getText(R.string.emsg_0002).toString();
					showError(errorMessage);
					return null;
				}
				case	7: {
					showError(errorMessage);
					return null;
				}
				case	8: {
					commonData.showErrorPage(activity, commonData.getResultCode(),
							getText(R.string.emsg_0000).toString(), getText(R.string.emsg_1000).toString());
					return null;
				}
				case	9:
				case	10: {
					return null;
				}
				default: {
					break;
				}
			}
			
			int cnt = managerDetail.getDisplayItemCount();
			for (int n = 0; n < cnt; n++) {
				FormViewBuilder.FormItem item = managerDetail.findDisplayItem(n);
				if (!item.getMemo().equals("")) {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("cmn_m_customer_id", item.getValue2());
					map.put("customer_name", item.getAltValue());
					return map;
				}
			}
			
			return null;
		}
		
		/**
		 * Mirrors parseScheduleStream for the manager detail response; managerDetail is replaced on
		 * every call before parsing.
		 */
		private int parseCustomerStream(InputStream stream) {
			int result = commonData.mapResultCode(activity, commonData.getResultCode());
			
			// Replaced before any early exit, so extractCustomerMap never reads the previous
			// lookup's items.
			managerDetail = new ManagerDetail();
			if (stream == null) {
				// 顧客が取得出来ません
				result = -1;
			} else {
				if (result != 9 && result != 2 && result != 10) {
					if (result != 7) {
						if (!managerDetail.parse(commonData, stream)) {
							result = -1;
						}
					} else {
						// エラー解析
						XmlParser xmlParser = new XmlParser();
						errorMessage = commonData.urlDecode(xmlParser.parseText(stream, "UTF-8", "result", "message"));
					}
				} else {
					// エラー解析
					XmlParser xmlParser = new XmlParser();
					errorMessage = commonData.urlDecode(xmlParser.parseText(stream, "UTF-8", "result", "message"));
				}
			}
			
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return result;
		}
		
		/**
		 * Merges a fetched month into the existing list. When the fetch found no days, it instead
		 * asks whether to fetch one more month in the same direction. Days are inserted one at a
		 * time at the same index, from last to first, so they end up in date order. Once the list
		 * holds over 100 groups, 40 groups are dropped first from the end away from the new days.
		 * The mode is reset to 0 on every exit.
		 */
		private void updateView() {
			int groupCnt;
			int startIndex;
			int incValue;
			int startPos;
			ScheduleParser.ScheduleItem schedule = null;

			if (scheduleData == null || scheduleData.getDayCount() == 0) {
				// スケジュールが存在しない場合
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
				alertDialogBuilder.setTitle(scheduleData.getDisplayTitle());
				String msg = "";
				// Names the empty month, taken from toDate after a forward move and from fromDate
				// otherwise; 20240229 shows as 2024/02.
				if (nextMonth) {
					msg = new StringBuilder().append(toDate.substring(0, 4)).append("/").append(toDate.substring(4, 6)).append("に" + 
					           "スケジュールがありません。\n" + 
					    	   "次月のスケジュールを取得しますか？").toString();
				} else {
					msg = new StringBuilder().append(fromDate.substring(0, 4)).append("/").append(fromDate.substring(4, 6)).append("に" +
					           "スケジュールがありません。\n" +
						       "前月のスケジュールを取得しますか？").toString();
				}
				alertDialogBuilder.setMessage(msg);

				//ネガティブボタン設定
				alertDialogBuilder.setNegativeButton(getString(R.string.common_cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								activity.finish();
							}
				});

				//ポジティブボタン設定
				alertDialogBuilder.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Continues from the empty month's outer bound, so each OK steps
								// one more month in the same direction.
								String date = nextMonth ? getToDate() : getFromDate();
								loadMonth(nextMonth, date);
								// With no list built yet (the first range was empty), the result builds the screen.
								if (adapter == null) {
									setMode(0);
								}
							}
				});

				//ダイアログ作成
				AlertDialog dialog = alertDialogBuilder.create();
				dialog.show();
				// Runs as soon as the dialog is shown, before either button is pressed; OK sets
				// its own mode through loadMonth.
				setMode(0);
				return;
			}
			
			int beforeCnt = adapter.getGroupCount();
			// Trimming starts only above 100 groups and always removes 40.
			boolean add30Groups = (beforeCnt > 100) ? true : false;
			// Previous month: removal walks back from the last group, new days go in at index 0,
			// and the scroll target is dayCount - 1. With 120 groups, groups 119 down to 80 are
			// removed.
			if (getMode() == 1) {
				groupCnt = adapter.getGroupCount() - 1;
				startIndex = 0;
				incValue = 1;
				startPos = scheduleData.getDayCount() - 1;
			} else {
				// Next month: removal repeats at index 0 because each removal shifts the rest up,
				// and new days are appended. With 120 groups, 40 are removed from the top and
				// insertion starts at 80, the old count less the removed groups; with scrollOffset
				// 0, the scroll target is 83.
				groupCnt = 0;
				startIndex = adapter.getGroupCount();
				if (add30Groups) {
					startIndex -= 40;
				}
				incValue = 0;
				startPos = startIndex - scrollOffset + 3;
			}
			
			// 登録済みの40日分を削除
			if (add30Groups) {
				int days = 40;
				for (int n = 0; n < days; n++) {
					listView.collapseGroup(groupCnt);
					adapter.removeGroupChildren(groupCnt);
					adapter.removeGroup(groupCnt);
					groupCnt -= incValue;
				}
			}
			
			int days = scheduleData.getDayCount();
			for (int n = days - 1; n >= 0; n--) {
				ScheduleParser.ScheduleDay day = scheduleData.getDay(n);
				
				// 一覧用データ設定
				List<Map<String,String>> cData = new ArrayList<Map<String,String>>();
				int items = day.getItemCount();
				for (int m = 0; m < items; m++) {
					schedule = day.getItem(m);
					Map<String,String> mp = new HashMap<String,String>();
					
					mp.put("C_COLOR", schedule.getColor());
					if (schedule.isAllDay()) {
						mp.put("TIME", getString(R.string.gw_schedule_allday));
					} else {
						mp.put("TIME", String.format("%s-%s", schedule.getStartTime().substring(8, 10) + ":" + schedule.getStartTime().substring(10, 12), 
																	  schedule.getEndTime().substring(8, 10) + ":" + schedule.getEndTime().substring(10, 12)));
					}
					mp.put("TYPE", schedule.getType());
					// nullの場合は設定しない
					String value = schedule.getTitle();
					if (value != null) {
						mp.put("INFO", schedule.getTitle());
					}
					value = schedule.getFacilityNames();
					if (value != null) {
						mp.put("FACILITY", schedule.getFacilityNames());
					}
					mp.put("ID", schedule.getScheduleId());
					
					cData.add(mp);
				}
				if (items == 0) {
					continue;
				}
		
				// 親データ設定
				Map<String,String> gData = new HashMap<String,String>();
				String temp = day.getDate();
				temp = String.format("%s/%s/%s (%s)", 
							temp.substring(0, 4), temp.substring(4, 6), temp.substring(6, 8), 
							day.getDowLabel());
				gData.put("DATE", temp);
				// 祝日と土日の場合の設定値
				temp = day.getDayType();
				String color = "";
				if (temp.equals("saturday")) {
					color = getString(R.string.gw_schedule_saturday_color);
				} else if (temp.equals("sunday") || temp.equals("holiday")) {
					color = getString(R.string.gw_schedule_holiday_color);
				}
				gData.put("G_COLOR", color);
				
				// Inserting each earlier day at the same index pushes the later ones down, which
				// keeps date order.
				adapter.addGroup(gData, startIndex, cData);
			}
			
			// 画面を再描画する
			listView.invalidateViews();
			// Groups are reopened after the inserts and before scrolling, so the scroll lands on
			// their final positions.
			restoreExpandedGroups();
			listView.setSelectionFromTop(startPos, 0);
					
			setMode(0);
		}
		
		/**
		 * The on-screen back button sets the same RESULT_CANCELED extras the constructor sets,
		 * then finishes.
		 */
		private void setupBackButton() {
			// 戻る
			Button btnBack = (Button)activity.findViewById(R.id.sfa_report_schedule_back);
			btnBack.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) {
					// 戻り値
					Intent intent = new Intent();
					intent.putExtra("LogoutFlag", false);
					intent.putExtra("ErrorMsg", "");
					intent.putExtra("LibCommon", SfaReportSchedule.getCommonData());
					intent.putExtra("Today", getToday());
					activity.setResult(Activity.RESULT_CANCELED, intent);
					activity.finish();
				}
			});
		}
		
		/**
		 * Group and child taps both record the tapped day as selectedDate in yyyyMMdd, using the
		 * DATE label's slash positions, and pass that label to setEmptyText. A child tap also
		 * fetches that schedule by id in mode 3, and the result goes to onScheduleSelected.
		 */
		private void setupListListeners() {
			listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
				@Override
				public boolean onGroupClick(ExpandableListView parent, View view, int groupPos, long id) {
					ColorizedExpandableAdapter adapter = (ColorizedExpandableAdapter)parent.getExpandableListAdapter();
					HashMap<String,String> dMap = (HashMap<String,String>)adapter.getGroup(groupPos);
					String date = dMap.get("DATE");
					adapter.setEmptyText(date);
					parent.invalidateViews();

					setSelectedDate(date.substring(0, 4) + date.substring(5, 7) + date.substring(8, 10));
					// Returning false lets the list expand or collapse the group as usual.
					return false;
				}
			});
			
			listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				@Override
				public boolean onChildClick(ExpandableListView parent, View view, int groupPos, int childPos, long id) {
					ColorizedExpandableAdapter adapter = (ColorizedExpandableAdapter)parent.getExpandableListAdapter();
					HashMap<String,String> dMap = (HashMap<String,String>)adapter.getGroup(groupPos);
					String date = dMap.get("DATE");
					adapter.setEmptyText(date);
					parent.invalidateViews();
					setSelectedDate(date.substring(0, 4) + date.substring(5, 7) + date.substring(8, 10));

					HashMap<String,String> schedule = (HashMap<String,String>)parent.getExpandableListAdapter().getChild(groupPos, childPos);
					
					// スケジュールを取得
					setMode(3);
					// Any running fetch is cancelled, so only this schedule's response is handled.
					if (getScheduleTask(SfaReportSchedule.this) != null) {
						getScheduleTask(SfaReportSchedule.this).cancel(true);
					}
					setScheduleTask(SfaReportSchedule.this, null);

					forwardMonth = commonData.buildUrl(activity.getText(R.string.url_gw_schedule_get).toString());
					LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
					params.put("type", "schedule");
					params.put("schedule_id", schedule.get("ID"));
					params.put("without", "true");
					params.put("call_module", "sfa_report");
					setScheduleTask(SfaReportSchedule.this,
							new ScheduleFetchTask(activity, forwardMonth, params));
					getScheduleTask(SfaReportSchedule.this).execute();
					
					return false;
				}
			});
		}
		
		/**
		 * Turns a header or footer click into a month change. forward true, used by the header,
		 * loads the earlier month; false, used by the footer, loads the later one.
		 */
		private class MonthNavListener implements View.OnClickListener {
			private boolean forward;
			
			MonthNavListener(boolean forward) {
				super();
				this.forward = forward;
			}
			
			@Override
			public void onClick(View view) {
				boolean next = forward ? false : true;
				changeMonth(next);
			}
		}
	}
	
	/**
	 * Fetches one schedule request and parses it off the UI thread, then acts on the controller's
	 * mode in onPostExecute. Modes 1 and 2 merge a month, 3 completes a selection, and anything
	 * else builds the screen. A progress dialog covers the whole request.
	 */
	class ScheduleFetchTask extends AsyncTask<String, Integer, Integer> {
		private Activity activity			= null;
		private String requestUrl			= null;
		private ProgressDialog progressDialog = null;
		/**
		 * Cleared in onCancelled, so a cancelled task applies no result.
		 */
		private boolean active				= true;
		private LinkedHashMap<String, String>	params;
		
		ScheduleFetchTask(Activity parent, String url, LinkedHashMap<String, String> data) {
			super();
			activity = parent;
			requestUrl = url;
			params = data;
		}
		
		@Override
		protected Integer doInBackground(String... sParam) {
			int ret;
			
			InputStream stream = getCommonData().fetchStreamWithRetry(activity, getDateHolder(), requestUrl, params, 3);
			
			ScheduleController controller = getController(SfaReportSchedule.this);
			// Parsing happens here in the background; without a controller the result is -1.
			ret = controller != null ? controller.parseScheduleStream(stream) : -1;
			
			// The page holder's connection is closed after the parser has read and closed the
			// stream.
			getDateHolder().disconnect();
			return ret;
		}
		
		@Override
		protected void onPreExecute() {
			// プログレスダイアログを開く
			progressDialog = new ProgressDialog(activity);
			String msg = getText(R.string.msg_nowloading).toString();
			progressDialog.setMessage(msg);
			progressDialog.show();
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			if (active) {
				ScheduleController controller = getController(SfaReportSchedule.this);
				boolean flag = true;
				
				if (controller != null) {
					switch (controller.getMode()) {
						case	1:
						case	2: {
							if (controller.handleResultCode(result)) {
								controller.updateView();
							}
							break;
						}
						case	3: {
							// Mode 3 skips handleResultCode: any result other than 0 is reported
							// as a failure toast.
							flag = (result == 0) ? true : false;
							controller.onScheduleSelected(flag, null);
							break;
						}
						default: {
							if (controller.handleResultCode(result)) {
								controller.setupView();
							}
							break;
						}
					}
				}
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}

		@Override
		protected void onCancelled() {
			active = false;
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
	}

	/**
	 * Looks up the manager passed as the first execute argument and hands any customer found to
	 * onScheduleSelected; a cancelled task applies nothing.
	 */
	class ManagerDetailTask extends AsyncTask<String, Integer, Integer> {
		private Activity activity			= null;
		private String requestUrl			= null;
		private ProgressDialog progressDialog = null;
		private boolean active				= true;
		
		ManagerDetailTask(Activity parent, String url) {
			super();
			activity = parent;
			requestUrl = url;
		}
		
		@Override
		protected Integer doInBackground(String... sParam) {
			int ret;
			
			LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
			params.put("cmn_m_manager_id", sParam[0]);

			InputStream stream = getCommonData().fetchStreamWithRetry(activity, getDateHolder(), requestUrl, params, 3);
			
			ScheduleController controller = getController(SfaReportSchedule.this);
			ret = controller != null ? controller.parseCustomerStream(stream) : -1;
			
			getDateHolder().disconnect();
			return ret;
		}
		
		@Override
		protected void onPreExecute() {
			// プログレスダイアログを開く
			progressDialog = new ProgressDialog(activity);
			String msg = getText(R.string.msg_nowloading).toString();
			progressDialog.setMessage(msg);
			progressDialog.show();
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			if (active) {
				ScheduleController controller = getController(SfaReportSchedule.this);
				if (controller != null) {
					HashMap<String, String> map = controller.extractCustomerMap(result);
					// A null map, whether from an error or from no matching item, counts as a
					// failure.
					controller.onScheduleSelected(map != null, map);
				}
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}

		@Override
		protected void onCancelled() {
			active = false;
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
	}

	//=====================
	// Activityイベント系
	//=====================
	@Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads the session, today and the selected date from the intent. Today falls back to the
        // device clock and the selected date to today, then the range from 21 days before to 7
        // days after the selected date is loaded. With no session, it records a logout result and
        // stops without a request.
        super.onCreate(savedInstanceState);
    	
    	// Window features must be requested before any content view is set; this placeholder
    	// layout stays until setupView installs the real one.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.noview);    	// デザインなしレイアウト取得
    	
		Intent intent = getIntent();
    	commonData = (LoginSession) intent.getSerializableExtra("LibCommon");
    	
		// Created only once and shared with later instances through the static field.
		if (dateHolder == null) {
			dateHolder = new PageInfo(0, 0, 0);
		}
		today = intent.getStringExtra("Today");
		// Calendar months count from 0, hence the + 1 when today is built from the device clock.
		if (today == null) {
			// カレンダーを取得
			Calendar calendar = Calendar.getInstance();
			// 今日の日付を設定
			today = String.format(Locale.getDefault(), "%04d%02d%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
		}
		// Defaults to today; group and child taps change it later.
		selectedDate = intent.getStringExtra("Date");
		if (selectedDate == null) {
			selectedDate = today;
		}
		selectColorLabel = getString(R.string.gw_schedule_select_color);
		
		// Controllerを作成
		if (controller == null) {
			controller = new ScheduleController(this);
		}

		// The controller is built first because showError runs through it even when there is no
		// session.
		if (commonData == null) {
			// ログアウト状態に設定
			String message = getText(R.string.emsg_0002).toString();
			// エラーを設定
			controller.showError(message);
			return;
		}
		
		// Load schedules
		controller.setFromDate(controller.subtractDays(selectedDate, ofsCnt1));
		controller.setToDate(controller.addDays(selectedDate, ofsCnt2));
		// For a selected date of 20240310, the range just set is 20240218 to 20240317.
		controller.loadSchedules();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.basis_noreload, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// ログアウト
			case R.id.menu_logout: {
				// Logging out clears the stored SSO cookie and domain, then records a logout
				// result.
				if (controller != null) {
					// ログアウト状態に設定
					getCommonData().saveSsoCookie(controller.activity, "");
					getCommonData().saveSsoDomain(controller.activity, "");
					// エラーを設定
					controller.showError("");
				}
				break;
			}
		}
		
		// Every item, handled or not, is reported as consumed.
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles results from activities started here, such as SfaHome from the navigation
		// button. A returned session replaces the static one. A logout flag records a logout with
		// the returned message; otherwise the default range around selectedDate is fetched again
		// under the current mode.
		String message = "";
		boolean logout = false;
		
		if (data != null) {
			LoginSession common = (LoginSession) data.getSerializableExtra("LibCommon");
			if (common != null) {
				commonData = common;
			}
			if (data.getCharSequenceExtra("ErrorMsg") != null) {
				message = data.getCharSequenceExtra("ErrorMsg").toString();
			}
			logout = data.getBooleanExtra("LogoutFlag", false);
		}

		if (controller != null) {
			if (logout) {
				// エラーを設定
				controller.showError(message);
			} else {
				// Load schedules
				controller.setFromDate(controller.subtractDays(selectedDate, ofsCnt1));
				controller.setToDate(controller.addDays(selectedDate, ofsCnt2));
				controller.loadSchedules();
			}
		}
	}
}
