/*
 * Shows one day's schedules, for the user or for a selected project, as an expandable list grouped
 * by member. onCreate reads the session and dates from the Intent, creates a DailyController and
 * calls loadSchedules, which starts a LoadDailyTask. That task fetches and parses the data in the
 * background through handleResponse; on the UI thread it runs handleResultCode and then
 * showScreen, which replaces the layout and binds every listener again. Static fields hold the
 * session, today, the selected date and the connection record shared by all tasks, and the
 * controller's ready flag keeps loads from overlapping. Date changes come from the nav buttons or
 * horizontal flings, and a return from another screen with RESULT_OK reloads page 1.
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
import android.os.Handler;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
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
import java.util.Timer;
import java.util.TimerTask;

import app.event.ProgressDialog;
import app.form.LoginSession;
import app.form.XmlParser;
import app.list.ColorizedExpandableAdapter;
import page.PageInfo;
import app.xml.Member;
import app.xml.ScheduleResponse;

public class GwScheduleDaily extends Activity implements GestureDetector.OnGestureListener{
	// 遷移に必須データ
	private static LoginSession libCommon;			// 共通ライブラリ
	/**
	 * Both dates are "yyyyMMdd" strings; selectedDate is sent with every load and delete request
	 * and is the base for day navigation.
	 */
	private static String today = "";		// 今日
	private static String selectedDate = "";	// 現在選択中の日付
	/**
	 * Created once in onCreate if still null, passed to every fetch, and disconnected after each
	 * task's request.
	 */
	private static PageInfo timeRecord;

	private LoadDailyTask loadTask = null;				// xml取得タスク
	private DeleteScheduleTask deleteTask = null;		// スケジュール削除タスク
	private DailyController dailyController = null;		// 画面制御
	private GestureDetector gestureDetector = null;		// ジェスチャディテクタ
	/**
	 * 0 means no slide; 1 is set by a rightward fling and 2 by a leftward fling. showScreen plays
	 * the matching slide-in and resets it to 0, and child clicks are ignored while it is nonzero.
	 */
	private int slideDirection = 0;						// スライドの進行方向
	private ExpandableListView listView = null;			// リストビュー
	/**
	 * True after a leftward fling; it is passed to changeDate as movingRight, so a left fling
	 * moves to the next day and a right fling to the previous day.
	 */
	private boolean slideLeft = false;					// 左へスライドするかどうか

	/**
	 * 画面制御クラス
	 */
	public class DailyController {
		private Activity activity = null;									// アクティビティのインスタンス
		private ScheduleResponse scheduleData = new ScheduleResponse();		// スケジュールのレスポンスデータ
		private String requestUrl = "";										// 接続先のURL
		private String message = "";										// レスポンスされたメッセージ
		private String projectId = "";										// プロジェクトのID
		private int selectedProjectIndex = 0;								// 選択されたプロジェクトのindex
		/**
		 * Set by showDeleteConfirm and read when one of the dialog's delete buttons is pressed.
		 */
		private String pendingScheduleId = "";								// 削除要求されたスケジュールのID
		/**
		 * Page number kept as a string. Most reloads reset it to "1", and it is read with
		 * parseIntOrDefault.
		 */
		private String page = "";  										// 表示するページ番号
		private ColorizedExpandableAdapter listAdapter = null;				// リストビューに割り当てられるアダプタ
		/**
		 * Packed id of the long-pressed list item, stored before the long-press dialog is built.
		 */
		private long listItemId = 0;										// リストビューアイテムのID
		/**
		 * Cleared when a load starts. It is set back to true by showScreen (on success or on its
		 * error page) and by handleResultCode's error-page case.
		 */
		private boolean ready = true;										// すべての準備が完了しているかどうかのフラグ

		/**
		 * コンストラクタ
		 * @param context	アクティビティのインスタンス
		 */
		public DailyController(Activity context) {
			this.activity = context;

			// 結果返却のためのIntentを生成
			Intent intent = new Intent();

			// 正常時
			intent.putExtra("LogoutFlag", false);
			intent.putExtra("ErrorMsg", "");
			intent.putExtra("LibCommon", GwScheduleDaily.libCommon);
			intent.putExtra("Today", GwScheduleDaily.today);
			// Set up front, so leaving by the back key or the back button still hands the caller
			// the session and today's date without an explicit result.
			context.setResult(RESULT_CANCELED, intent);
		}

		//
		// 本クラスプライベートアクセス
		//
		/** 日付調整(+n) */
		private String addDays(String base, int n) {
			// 年月日の取得
			int bYear = Integer.parseInt(base.substring(0, 4));
			int bMonth = Integer.parseInt(base.substring(4, 6));
			int bDay = Integer.parseInt(base.substring(6, 8));
			int bDate = bDay + n;

			// その月の日数（＝最大日数）を取得
			int maxDate = daysInMonth(bYear, bMonth, bDay);
			if (bDate > maxDate) {
				// 月を進める
				if (++bMonth > 12) {
					// 月が12を超えた
					bMonth = 1;
					bYear++;
				}
				bDate -= maxDate;
			}

			// 結果を返却
			return String.format(Locale.getDefault(), "%04d%02d%02d", bYear, bMonth, bDate);
		}

		/** 日付調整(-n) */
		private String subtractDays(String base, int n) {
			// 年月日の取得
			int bYear = Integer.parseInt(base.substring(0, 4));
			int bMonth = Integer.parseInt(base.substring(4, 6));
			int bDate = Integer.parseInt(base.substring(6, 8)) - n;

			if (bDate < 1) {
				// 月を戻す
				if (--bMonth < 1 ) {
					// 月が1より小さい
					bMonth = 12;
					bYear--;
				}
				bDate += daysInMonth(bYear, bMonth, 1);
			}

			// 結果を返却
			return String.format(Locale.getDefault(), "%04d%02d%02d", bYear, bMonth, bDate);
		}

		/** 指定月の最大日数を取得 */
		private int daysInMonth(int year, int month, int date) {
			// Calendar months are zero-based, hence month - 1; getActualMaximum then gives the
			// length of that particular month, leap years included.
			Calendar calendar = Calendar.getInstance();
			calendar.set(year, month - 1, date);
			return calendar.getActualMaximum(Calendar.DATE);
		}

		/** ページ番号の取得 */
		private String getPage() {
			return page;
		}

		/** ページ番号の設定 */
		public void setPage(String page) {
			this.page = page;
		}

		/** 外側のアクティビティを取得 */
		GwScheduleDaily getOuterInstance() {
			return GwScheduleDaily.this;
		}

		/** アクティビティのインスタンスを取得 */
		Activity getActivity() {
			return this.activity;
		}

		/** スケジュールのレスポンスデータを取得 */
		ScheduleResponse getScheduleData() {
			return this.scheduleData;
		}

		/** リストビューのアダプタを取得 */
		ColorizedExpandableAdapter getListAdapter() {
			return this.listAdapter;
		}

		/** リストビューアイテムのIDを取得 */
		long getListItemId() {
			return this.listItemId;
		}

		/** リストビューアイテムのIDを設定 */
		void setListItemId(long listItemId) {
			this.listItemId = listItemId;
		}

		/**
		 * 指定メッセージを表示して終了
		 * @param message	表示するメッセージ
		 */
		private void finishWithMessage(String message) {
			// Without a session it falls back to the static logout result with no session.
			// Otherwise it clears the stored session data before setting the logout result.
			if (GwScheduleDaily.libCommon == null) {
				LoginSession.setLogoutResult(this.activity, null, message);
				return;
			}
			// settings消去
			GwScheduleDaily.libCommon.clearAllSessionData(this.activity);
			// 共通ライブラリをセットして終了処理を行う
			GwScheduleDaily.libCommon.setLogoutResult(this.activity, GwScheduleDaily.libCommon, message);
		}

		/**
		 * 戻るボタンの画面設定
		 */
		private void bindBackButton() {
			// 戻るボタンの押下時リスナー設定
			((Button) this.activity.findViewById(R.id.button_back)).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// 本アクティビティを終了
					GwScheduleDaily.this.finish();
				}

			});
		}

		/** 月ボタンの押下時リスナー設定 */
		private void bindMonthlyButton() {
			((Button) this.activity.findViewById(R.id.button_monthly)).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// 予定カレンダー画面を開く
					openCalendar();
				}

			});
		}

		/** 新規ボタンの押下時リスナー設定 */
		private void bindNewButton() {
			((Button) this.activity.findViewById(R.id.button_new)).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// 新規スケジュールを開く
					openNewSchedule();
				}

			});
		}

		/** 前後ページボタンの押下時リスナー設定 */
		private void bindNavButtons() {
			// 前ページボタン
			final ImageView imgPrev = (ImageView) this.activity.findViewById(R.id.gw_schedule_daily_prev_img);
			final TextView txtPrev = (TextView) this.activity.findViewById(R.id.gw_schedule_daily_prev_text);
			// Each listener keeps the date that was selected when it was bound. showScreen binds
			// them again after every load, so they follow the displayed date.
			DateNavClickListener dncListenerP = new DateNavClickListener(selectedDate, false);
			imgPrev.setOnClickListener(dncListenerP);
			txtPrev.setOnClickListener(dncListenerP);

			// 翌ページボタン
			final ImageView imgNext = (ImageView) this.activity.findViewById(R.id.gw_schedule_daily_next_img);
			final TextView txtNext = (TextView) this.activity.findViewById(R.id.gw_schedule_daily_next_text);
			DateNavClickListener dncListenerN = new DateNavClickListener(selectedDate, true);
			imgNext.setOnClickListener(dncListenerN);
			txtNext.setOnClickListener(dncListenerN);
		}

		/** 週ボタンの押下時リスナー設定 */
		private void bindWeeklyButton() {
			((Button) this.activity.findViewById(R.id.button_weekly)).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// リスト画面を開く
					openList();
				}

			});
		}

		/** フッタービューの作成 */
		@SuppressLint("InflateParams")
		private View createFooterView() {
			// inflaterからLayoutのインスタンス生成
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View footerView = inflater.inflate(R.layout.common_footer, null);

			// フッター文字列設定
			final Button nextBtn = (Button) footerView.findViewById(R.id.btn_footer);
			// The footer asks for the next page of members and the header (below) for the previous
			// one; both go through MenuPageClickListener.
			nextBtn.setText("次のメンバー");
			MenuPageClickListener mpcListener = new MenuPageClickListener(false);
			nextBtn.setOnClickListener(mpcListener);

			return footerView;
		}

		/** ヘッダービューの作成 */
		@SuppressLint("InflateParams")
		private View createHeaderView() {
			// inflaterからLayoutのインスタンス生成
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View headerView = inflater.inflate(R.layout.common_header, null);

			// ヘッダー文字列設定
			final Button nextBtn = (Button) headerView.findViewById(R.id.btn_header);
			nextBtn.setText("前のメンバー");
			MenuPageClickListener mpcListener = new MenuPageClickListener(true);
			nextBtn.setOnClickListener(mpcListener);

			return headerView;
		}

		/**
		 * スケジュールリストの画面設定
		 */
		private void bindScheduleList() {
			// スケジュールリスト展開
			GwScheduleDaily.this.setListView((ExpandableListView) this.activity.findViewById(R.id.gw_schedule_daily_list));

			List<Map<String, String>> groupData = new ArrayList<>();		// 名前データ
			List<List<Map<String, String>>> childData = new ArrayList<>();	// 予定データ

			List<ScheduleResponse.UserSchedule> uSchedules = this.scheduleData.getUserSchedules();
			int uCount = this.scheduleData.getUserScheduleCount();
			// Users are taken in order of getIndex 0..uCount-1, each found by a linear search. An
			// index with no matching user is skipped, so that user adds neither a group nor a
			// child list.
			for (int i = 0; i < uCount; i++) {
				// 該当インデックスユーザ取り出し
				ScheduleResponse.UserSchedule uSchedule = null;
				for (int cnt = 0; cnt < uCount; cnt++) {
					if (uSchedules.get(cnt).getIndex() == i) {
						// 該当index発見
						uSchedule = uSchedules.get(cnt);
						break;
					}
				}
				if (uSchedule == null) {
					continue;
				}

				// 名前データ生成
				Map<String, String> group = new HashMap<>();
				group.put("NAME", uSchedule.getUserName());
				groupData.add(group);

				// 予定データ生成
				List<Map<String, String>> children = new ArrayList<>();
				List<ScheduleResponse.Schedule> schedules = uSchedule.getSchedules();
				int sCount = uSchedule.getScheduleCount();
				// Each user's schedules are ordered by getIndex in the same way, and a missing
				// index is skipped.
				for (int j = 0; j < sCount; j++) {
					// 該当"スケジュール"データ取り出し
					ScheduleResponse.Schedule schedule = null;
					for (int cnt1 = 0; cnt1 < sCount; cnt1++) {
						if (schedules.get(cnt1).getIndex() == j) {
							// 該当index発見
							schedule = schedules.get(cnt1);
							break;
						}
					}
					if (schedule == null) {
						continue;
					}

					// 子階層の各要素を生成
					Map<String, String> child = new HashMap<>();
					String eventColor = schedule.getColor();
					// An empty color is replaced by the "NoColor" marker before it reaches the
					// adapter.
					if (eventColor.equals("")) {
						eventColor = "NoColor";
					}
					child.put("C_COLOR", eventColor);

					// 予定時刻
					if (schedule.getAllDay().equals("true")) {
						child.put("TIME", GwScheduleDaily.this.getString(R.string.gw_schedule_allday));
					} else {
						// 開始、終了時刻取得「yyyyMMddHHmm」
						String startTime = schedule.getStartTime();
						startTime = startTime.substring(8, 10) + ":" + startTime.substring(10, 12);
						String endTime = schedule.getEndTime();
						endTime = endTime.substring(8, 10) + ":" + endTime.substring(10, 12);

						// "HH:mm-HH:mm"とする
						child.put("TIME", String.format("%s-%s", startTime, endTime));
					}

					// 予定種別
					child.put("TYPE", schedule.getType());
					// 予定の概要
					String eventTitle = schedule.getTitle();
					if (eventTitle != null) {
						child.put("INFO", eventTitle);
					}
					// ファシリティ
					String facilities = schedule.getFacilityNames();
					// Facility names are blanked when the schedule cannot be viewed.
					if (!schedule.getCanView().equals("true")) {
						facilities = "";
					}
					// FACILITY is only put when a value exists. The INFO check above works the
					// same way for a null title.
					if (facilities != null) {
						child.put("FACILITY", facilities);
					}

					// スケジュールID
					child.put("ID", schedule.getScheduleId());
					// 閲覧可否
					child.put("VIEW", schedule.getCanView());
					// 編集可否
					child.put("EDIT", schedule.getCanEdit());
					// 削除可否
					child.put("DELETE", schedule.getCanDelete());

					// ひとつの予定を追加
					children.add(child);
				}
				// A member with no schedules gets one placeholder row whose TIME is "". The click
				// and long-press handlers use that empty TIME to offer a new schedule instead of
				// detail actions.
				if (sCount == 0) {
					// 予定が無い場合、フォーム表示
					Map<String, String> child = new HashMap<>();
					child.put("C_COLOR", "NoColor");
					child.put("TIME", "");
					child.put("TYPE", "");
					child.put("INFO", GwScheduleDaily.this.getString(R.string.common_new));
					child.put("FACILITY", "");

					child.put("ID", "");
					child.put("VIEW", "false");
					child.put("EDIT", "false");
					child.put("DELETE", "false");

					children.add(child);
				}

				// 名前の下に子階層で予定を追加
				childData.add(children);
			}

			// With no members, the list is hidden and the empty label is shown, with the server's
			// message if one was received.
			if (groupData.size() == 0) {
				// スケジュールデータがない場合、その旨を表示
				TextView emptyText = (TextView) this.activity.findViewById(R.id.gw_schedule_daily_empty);
				if (!message.equals("")) {
					emptyText.setText(message);
				}
				emptyText.setVisibility(View.VISIBLE);
				GwScheduleDaily.this.getListView().setVisibility(View.GONE);

				return;
			}

			// ◆メンバー送り前後ボタン生成
			// プロジェクト未選択時はメンバー送り非表示
			Spinner pSparent = (Spinner) this.activity.findViewById(R.id.gw_schedule_daily_project);
			// Position 0 is the user's own schedule, so member paging is offered only while a
			// project is selected.
			int sel = pSparent.getSelectedItemPosition();

			// 前ボタン
			if (GwScheduleDaily.libCommon.parseIntOrDefault(getPage(), 0) > 1 && sel != 0) {
				GwScheduleDaily.this.getListView().addHeaderView(createHeaderView());
			}
			// 次ボタン
			if (scheduleData.getNextPage().equals("true") && sel != 0) {
				GwScheduleDaily.this.getListView().addFooterView(createFooterView());
			}

			// ExpandableListAdapter作成
			String[] gKey = {"NAME"};
			// cv lists views for the first five keys only; ID, VIEW, EDIT and DELETE are read back
			// from the row maps by the click handlers.
			String[] cKey = {"C_COLOR", "TIME", "TYPE", "INFO", "FACILITY", "ID", "VIEW", "EDIT", "DELETE"};
			int[] gv = {R.id.gw_schedule_list_group_date};
			int[] cv = {R.id.gw_schedule_list_child_color, R.id.gw_schedule_list_child_time,
					R.id.gw_schedule_list_child_type, R.id.gw_schedule_list_child_info,
					R.id.gw_schedule_list_child_facility};

			this.listAdapter = new ColorizedExpandableAdapter(this.activity,
					groupData, R.layout.gw_schedule_list_group, gKey, gv, childData,
					R.layout.gw_schedule_list_child, cKey, cv);

			// アダプタをセット
			GwScheduleDaily.this.getListView().setAdapter(this.listAdapter);

			// リストを全展開
			for (int i = 0; i < uCount; i++) {
				GwScheduleDaily.this.getListView().expandGroup(i);
			}

			GwScheduleDaily.this.getListView().invalidateViews();
		}

		/**
		 * プロジェクトセレクタの画面設定
		 * @param resProjects	取得したプロジェクトリスト
		 */
		private void bindProjectSpinner(List<Member> resProjects) {
			// プロジェクトリストがある場合にはセレクタ生成
			if (resProjects != null && resProjects.size() != 0) {
				Spinner pSpinner = (Spinner) this.activity.findViewById(R.id.gw_schedule_daily_project);
				ArrayAdapter<String> pAdapter = new ArrayAdapter<>(this.activity,
						android.R.layout.simple_spinner_item);
				pAdapter.setDropDownViewResource(R.layout.common_dropdown_item);
				// The spinner is rebuilt on every showScreen.
				pSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					// 初回の選択通知を見送る
					private boolean isSkip;

					{
						isSkip = true;
					}

					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						if (isSkip) {
							isSkip = false;
							return;
						}

						// 選択されたプロジェクトを取得
						if (position == 0) {
							projectId = "";
						} else {
							projectId = scheduleData.getProjects().get(position - 1).getId();
						}
						// プロジェクト位置を保存
						selectedProjectIndex = position;

						// A new project starts again from the first page of members.
						setPage("1");
						loadSchedules();
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
						// 処理なし
					}

				});

				// "[自分のスケジュール]"，各プロジェクトをセット
				pAdapter.add(GwScheduleDaily.this.getString(R.string.gw_schedule_common_myschedule));
				for (int i = 0; i < resProjects.size(); i++) {
					pAdapter.add(resProjects.get(i).getName());
				}

				pSpinner.setAdapter(pAdapter);
				// Restores the previous choice, since the whole layout was replaced.
				pSpinner.setSelection(this.selectedProjectIndex);
			}
		}

		/**
		 * 日付表示の画面設定
		 * @param dataDate	表示する日付「yyyyMMdd」
		 * @param dowLabel	当日表示
		 */
		private void bindDateLabel(String dataDate, String dowLabel) {
			String dispInfo = "";

			// 日付が取得できた場合のみ整形表記する
			if (dataDate == null || dataDate.equals("") || dowLabel == null || dowLabel.equals("")) {
				dispInfo = GwScheduleDaily.selectedDate.substring(0, 4) + "/" + GwScheduleDaily.selectedDate.substring(4, 6) + "/" + GwScheduleDaily.selectedDate.substring(6, 8);
			} else {
				dispInfo = dataDate.substring(0, 4) + "/" + dataDate.substring(4, 6) + "/" + dataDate.substring(6, 8) + " ("+ dowLabel + ")";
			}

			// 格納
			((TextView) this.activity.findViewById(R.id.gw_schedule_daily_date)).setText(dispInfo);
		}

		/** 読み込みが終了したデータを画面にセットする */
		private void showScreen() {
			// An empty title marks a failed or unparsed response. Status 2 in handleResponse sets
			// the title on purpose, so that status reaches the empty-list view instead.
			if (this.scheduleData == null || this.scheduleData.getTitle().equals("")) {
				// ########## エラー時 ##########
				// エラーページ表示
				GwScheduleDaily.libCommon.showErrorPage(this.activity, GwScheduleDaily.libCommon.getResultCode(), "スケジュール", message);

				// エラーダイアログ表示
				GwScheduleDaily.libCommon.onLoginResult(4, "データ取得エラー", message);

				// Re-enabled so the retry button or the menu can start a new load.
				this.ready = true;
				return;
			}

			// スケジュール画面の表示
			this.activity.setContentView(R.layout.gw_schedule_daily);

			//========== 共通処理 ==========
			// ナビゲーション設定
			GwScheduleDaily.libCommon.setNaviContents(this.activity,
					BitmapFactory.decodeResource(GwScheduleDaily.this.getResources(), R.drawable.icon_gw_schedule),
					scheduleData.getTitle(), 0);

			// リスナー設定
			View.OnClickListener naviHomeClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// ホーム画面を開く
					Intent intent = new Intent(GwScheduleDaily.this, GwHome.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// The home screen is started with CLEAR_TOP.
					GwScheduleDaily.libCommon.startActivityForResultChecked(activity, intent, 0, true);
				}
			};

			View.OnClickListener naviRetryClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reload
					setPage("1");
					loadSchedules();
				}
			};

			GwScheduleDaily.libCommon.setNaviListeners(this.activity, naviHomeClickListener, naviRetryClickListener);
			//========== 共通処理 ==========

			// 画面部品のリスナーを設定
			this.bindBackButton();
			this.bindNewButton();
			this.bindWeeklyButton();
			this.bindMonthlyButton();
			this.bindNavButtons();

			//--------------- 画面データ表示 ---------------

			// プロジェクトセレクタ生成
			this.bindProjectSpinner(this.scheduleData.getProjects());

			// 日付表示
			this.bindDateLabel(scheduleData.getDate(), scheduleData.getDowLabel());

			// スケジュールリストの生成
			this.bindScheduleList();

			//--------------- リスト部分 ---------------

			// リストのクリックイベント
			this.bindListListeners();

			// スライドアニメーション
			LinearLayout listLayout = (LinearLayout) this.activity.findViewById(R.id.gw_schedule_daily_list_layout);
			// Plays the slide-in that matches the fling that started this load, then clears the
			// direction so child clicks work again.
			if (GwScheduleDaily.this.getSlideDirection() == 1) {
				// 右→左
				listLayout.startAnimation(AnimationUtils.loadAnimation(this.activity, R.anim.slide_in_left));
			}else if(GwScheduleDaily.this.getSlideDirection() == 2) {
				// 左→右
				listLayout.startAnimation(AnimationUtils.loadAnimation(this.activity, R.anim.slide_in_right));
			}
			GwScheduleDaily.this.setSlideDirection(0);

			this.ready = true;
		}

		/**
		 * スケジュールリストビューのリスナー設定
		 */
		private void bindListListeners() {
			// イベントリスナの登録
			if (this.listAdapter != null && this.listAdapter.getGroupCount() >= 1) {
				// グループのクリックイベント
				GwScheduleDaily.this.getListView().setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
					@Override
					public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
						// Returning false keeps the default expand and collapse on group taps.
						return false;
					}
				});

				// 子リストのクリックイベント
				GwScheduleDaily.this.getListView().setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
					@Override
					public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
						// Taps during a slide are ignored, so the list being animated away cannot
						// open a screen.
						if (GwScheduleDaily.this.getSlideDirection() != 0) {
							// スライドアニメーション中はキャンセル
							return false;
						}

						HashMap<String, String> child = (HashMap<String, String>) parent.getExpandableListAdapter().getChild(groupPosition, childPosition);
						// An empty TIME marks the placeholder row of a member with no schedules.
						if (child.get("TIME").equals("")) {
							// 時間が設定されていない場合、新規スケジュールを開く
							openNewSchedule();
						} else {
							String scheduleId = child.get("ID");
							String xml = getDetailXml(scheduleId);
							String view = child.get("VIEW");		// 閲覧権
							// Detail opens only when the schedule is present in the response and
							// the row has view permission; otherwise a toast explains it.
							if (xml == null || xml.equals("") || !view.equals("true")) {
								// 表示する権限がない場合
								Toast.makeText(GwScheduleDaily.DailyController.this.activity, "詳細表示する権限がありません", Toast.LENGTH_SHORT).show();
							} else {
								// 表示
								openScheduleView(scheduleId, xml);
							}
						}

						return false;
					}
				});

				// 子リストの長押しクリックイベント
				GwScheduleDaily.this.getListView().setOnItemLongClickListener(new ItemLongClickListener(this));

			}
		}

		/**
		 * リロード
		 */
		private void loadSchedules() {
			// Loads never overlap. ready is cleared here and set back to true when a load ends in
			// showScreen or the error page, so calls made before then are dropped.
			if (!this.ready) {
				return;
			}
			this.ready = false;

			//--------------- ログイン済みチェック ---------------
			if (GwScheduleDaily.libCommon.isLoggedOut(this.activity) != 0) {
				this.finishWithMessage("");
				return;
			}

			//--------------- 前処理 ---------------
			// タスク数チェック
			if (GwScheduleDaily.this.getLoadTask() != null) {
				GwScheduleDaily.this.getLoadTask().cancel(true);
			}
			GwScheduleDaily.this.setLoadTask(null);
			//--------------- 本処理 ---------------
			// URLの生成
			this.requestUrl = GwScheduleDaily.libCommon.buildUrl(this.activity.getText(R.string.url_gw_schedule_get).toString());
			// タスクのインスタンス化
			GwScheduleDaily.this.setLoadTask(GwScheduleDaily.this.new LoadDailyTask(this.activity, requestUrl));
			// タスク実行
			GwScheduleDaily.this.getLoadTask().execute(GwScheduleDaily.selectedDate, this.projectId, getPage());
		}

		/**
		 * 前後の日付を読み込む
		 * @param date			基準日
		 * @param movingRight	移動方向
		 */
		private void changeDate(String date, boolean movingRight) {
			// Ignored while a load is running, so repeated taps or flings cannot move more than
			// one day per load.
			if (!this.ready) {
				return;
			}
			GwScheduleDaily.selectedDate = movingRight ? this.addDays(date, 1) : this.subtractDays(date, 1);
			this.setPage("1");
			loadSchedules();
		}

		/**
		 * 詳細表示用XMLテキスト取得
		 * @param scheduleId	スケジュールID
		 * @return 構築したXMLデータ
		 */
		String getDetailXml(String scheduleId) {
			// 抽出
			String detailData = this.scheduleData.getScheduleById(scheduleId);
			if (detailData != null) {
				// 整形
				detailData = "<result>"
						+ "<today>" + this.scheduleData.getToday() + "</today>"
						+ "<display_title>詳細</display_title>" + detailData
						+ "</result>";
			} else {
				detailData = "";
			}

			return detailData;
		}

		/**
		 * スケジュール削除確認ダイアログ生成
		 * @param selScheduleId	スケジュールID
		 */
		void showDeleteConfirm(String selScheduleId) {
			// スケジュールIDを保持しておく
			this.pendingScheduleId = selScheduleId;

			// ダイアログを表示し、ユーザにその旨を通知
			AlertDialog.Builder b = new AlertDialog.Builder(this.activity);
			b.setTitle(this.activity.getText(R.string.common_confirm).toString());
			b.setMessage(this.activity.getText(R.string.msg_confirm_delete).toString());
			// Both delete buttons cancel any running delete task and start a new one with (id,
			// notify, date). The positive button sends notify "0" and the neutral button "1".
			b.setPositiveButton(R.string.common_delete, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// タスク数チェック
					if (GwScheduleDaily.this.getDeleteTask() != null) {
						GwScheduleDaily.this.getDeleteTask().cancel(true);
					}
					GwScheduleDaily.this.setDeleteTask(null);
					// 削除タスク生成
					requestUrl = GwScheduleDaily.libCommon.buildUrl(activity.getText(R.string.url_gw_schedule_delete).toString());
					GwScheduleDaily.this.setDeleteTask(GwScheduleDaily.this.new DeleteScheduleTask(activity, requestUrl));
					// 削除実行(notify=0)
					GwScheduleDaily.this.getDeleteTask().execute(pendingScheduleId, "0", GwScheduleDaily.selectedDate);
				}
			});
			// 通知して削除
			TextView textView = new TextView(this.activity);
			textView.setText(R.string.gw_schedule_delete_notify);
			textView.setTextScaleX(10.0f);
			b.setNeutralButton(textView.getText(), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// タスク数チェック
					if (GwScheduleDaily.this.getDeleteTask() != null) {
						GwScheduleDaily.this.getDeleteTask().cancel(true);
					}
					GwScheduleDaily.this.setDeleteTask(null);
					// 削除タスク生成
					requestUrl = GwScheduleDaily.libCommon.buildUrl(activity.getText(R.string.url_gw_schedule_delete).toString());
					GwScheduleDaily.this.setDeleteTask(GwScheduleDaily.this.new DeleteScheduleTask(activity, requestUrl));
					// 削除実行(notify=1)
					GwScheduleDaily.this.getDeleteTask().execute(pendingScheduleId, "1", GwScheduleDaily.selectedDate);
				}
			});
			b.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 処理なし
				}
			});

			// ダイアログ表示
			AlertDialog dialog = b.create();
			dialog.show();
			// AlertDialog buttons exist only after show(), so the neutral button's text size is
			// set here and not on the builder.
			Button button = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
			button.setTextSize(10.0f);
		}

		/**
		 * スケジュール編集画面を開く
		 * @param scheduleId	スケジュールID
		 */
		void openEditSchedule(String scheduleId) {
			// 編集画面を開く
			Intent intent = new Intent(GwScheduleDaily.this, GwScheduleEdit.class);

			// Each screen is started with request code 0, and onActivityResult reloads when it
			// returns RESULT_OK.
			intent.putExtra("ScheduleId", scheduleId);
			intent.putExtra("Type", "edit");
			intent.putExtra("Today", GwScheduleDaily.today);
			GwScheduleDaily.libCommon.startActivityForResultChecked(this.activity, intent, 0, true);
		}

		/**
		 * カレンダー画面を開く
		 */
		private void openCalendar() {
			// 予定のカレンダーを開く
			Intent intent = new Intent(GwScheduleDaily.this, GwScheduleCalendar.class);

			intent.putExtra("Today", GwScheduleDaily.selectedDate);
			GwScheduleDaily.libCommon.startActivityForResultChecked(this.activity, intent, 0, true);
		}

		/**
		 * 新規スケジュールアクティビティを開く
		 */
		void openNewSchedule() {
			// 現在選択中のプロジェクトを取得
			String projectId = "";
			// The spinner position minus 1 gives the index in the project list; position 0 (own
			// schedule) sends an empty project id.
			if (this.selectedProjectIndex > 0) {
				projectId = this.scheduleData.getProjects().get(this.selectedProjectIndex - 1).getId();
			}

			// 新規スケジュールを開く
			Intent intent = new Intent(GwScheduleDaily.this, GwScheduleEdit.class);
			intent.putExtra("Type", "new");
			intent.putExtra("Date", GwScheduleDaily.selectedDate);
			intent.putExtra("ProjectId", projectId);
			intent.putExtra("Today", GwScheduleDaily.today);
			GwScheduleDaily.libCommon.startActivityForResultChecked(this.activity, intent, 0, true);
		}

		/*
		 * スケジュール詳細を開く
		 */
		void openScheduleView(String scheduleId, String xml) {
			// 詳細表示画面を開く
			Intent intent = new Intent(GwScheduleDaily.this, GwScheduleView.class);

			intent.putExtra("ScheduleId", scheduleId);
			intent.putExtra("Xml", xml);
			intent.putExtra("Today", GwScheduleDaily.today);
			// Unlike the other screens, the detail screen is started with false as the last flag.
			GwScheduleDaily.libCommon.startActivityForResultChecked(this.activity, intent, 0, false);
		}

		/**
		 * リスト画面を開く
		 */
		private void openList() {
			// リスト画面を開く
			Intent intent = new Intent(GwScheduleDaily.this, GwScheduleList.class);
			intent.putExtra("Date", GwScheduleDaily.selectedDate);
			intent.putExtra("Today", GwScheduleDaily.today);
			GwScheduleDaily.libCommon.startActivityForResultChecked(this.activity, intent, 0, true);
		}

		/**
		 * サーバのレスポンスをハンドルする
		 * @param response		処理するレスポンス
		 */
		private int handleResponse(InputStream response) {
			// コード取得
			int resultCode = GwScheduleDaily.libCommon.mapResultCode(activity, GwScheduleDaily.libCommon.getResultCode());
			// The default message stays for the null-stream case; the parse branch clears it, and
			// statuses 2, 7, 9 and 10 replace it with the server's message.
			this.message = this.activity.getText(R.string.msg_data_default).toString();	// 共通メッセージ

			if (response == null) {
				// nullの場合は-1(異常終了)とする
				resultCode = -1;
			} else {
				XmlParser parser = null;
				switch (resultCode) {
				case 2:
					parser = new XmlParser();
					// メッセージ取得
					message = GwScheduleDaily.libCommon.urlDecode(parser.parseText(response, "UTF-8", "result", "message"));
					// 表示リセット
					this.scheduleData.clearUserSchedules();
					this.scheduleData.setTitle(GwScheduleDaily.this.getString(R.string.gw_schedule_daily));
					break;

				case 9: // fall through
				case 10: // fall through
				case 7:
					parser = new XmlParser();
					// メッセージのみ取得
					message = GwScheduleDaily.libCommon.urlDecode(parser.parseText(response, "UTF-8", "result", "message"));
					break;

				default:
					// それ以外はメッセージをクリアして、スケジュールデータを展開
					message = "";

					// 既存破棄
					this.scheduleData.clearProjects();
					this.scheduleData.clearUserSchedules();

					// データ構築
					if (!this.scheduleData.parse(GwScheduleDaily.libCommon, response)) {
						// データ構築でエラーが発生
						resultCode = -1;
					}
					break;
				}
			}

			// 受け取ったデータをクローズ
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
		 * コードに応じた処理を実行
		 *
		 * @param resultCode	ハンドルを実行する結果コード
		 * @return 処理継続フラグ
		 */
		private boolean handleResultCode(int resultCode) {
			// Returns false when the screen must not be shown. Status 4 and status 7 end the
			// session with a message, and status 8 shows the error page and allows new loads
			// again. Every other code, including -1, continues to showScreen.
			boolean ret = true;
			String message = "";

			// 処理振り分け
			switch (resultCode) {
			case 4:
				// エラーメッセージを表示して終了
				message = GwScheduleDaily.this.getText(R.string.emsg_0002).toString();
				this.finishWithMessage(message);
				ret = false;
				break;

			case 7:
				// レスポンスのメッセージを表示して終了
				message = this.message;
				this.finishWithMessage(message);
				ret = false;
				break;

			case 8:
				// ↓名称
				message = GwScheduleDaily.this.getText(R.string.emsg_0000).toString();
				// ↓詳細
				String detail = GwScheduleDaily.this.getText(R.string.emsg_1000).toString();

				GwScheduleDaily.libCommon.showErrorPage(this.activity, GwScheduleDaily.libCommon.getResultCode(), message, detail);
				this.ready = true;
				ret = false;
				break;
			}

			return ret;
		}

		//
		// [クラス]ページ更新用リスナー
		//
		private class MenuPageClickListener implements View.OnClickListener {
			// 逆順か順順か
			private boolean isReverse = false;

			/*
			 * @param checkReverse	逆順かのチェック
			 */
			public MenuPageClickListener(boolean checkReverse) {
				this.isReverse = checkReverse;
			}

			@Override
			public void onClick(View view) {
				// Previous steps down only from above 1, and next steps up only from above 0. For
				// example, page "3" goes to 2 or 4. A page that cannot be parsed reads as 0, so
				// next leaves it at 0.
				int dt = GwScheduleDaily.libCommon.parseIntOrDefault(getPage(), 0);
				if (this.isReverse) {
					// 前へ
					if (dt > 1) {
						dt--;
					}
				} else {
					// 次へ
					if (dt > 0) {
						dt++;
					}
				}
				setPage(String.valueOf(dt));
				loadSchedules();
			}
		}

		//
		// [クラス]日付操作のリスナー
		//
		private class DateNavClickListener implements View.OnClickListener {
			// 動作日付
			private String date;
			// 進行方向
			private boolean movingRight;

			/*
			 * @param selDate	選択されている日付
			 * @param rt		進行方向
			 */
			public DateNavClickListener(String selDate, boolean rt) {
				this.date = selDate;
				this.movingRight = rt;
			}

			@Override
			public void onClick(View view) {
				changeDate(this.date, this.movingRight);
			}
		}
	}

	/**
	 * スケジュール削除のAsyncタスク
	 */
	@SuppressLint("StaticFieldLeak")
	public class DeleteScheduleTask extends AsyncTask<String, Integer, Void>  {
		private Activity activity = null;			// 自身のアクティビティ
		private ProgressDialog progressDialog = null;	// 処理中ダイアログ
		private String requestUrl = "";				// リクエストURL
		private String resultMessage = "";			// 返却メッセージ

		/*
		 * @param activity		このタスクを起動した親のアクティビティ
		 * @param requestUrl	接続するURL
		 */
		public DeleteScheduleTask(Activity activity, String requestUrl) {
			this.activity = activity;
			this.requestUrl = requestUrl;
		}

		@Override
		public void onPreExecute() {
			// ダイアログ表示
			this.progressDialog = new ProgressDialog(this.activity);
			this.progressDialog.setMessage(GwScheduleDaily.this.getText(R.string.msg_nowact).toString());
			this.progressDialog.show();
		}

		/*
		 * @param args	スレッドに渡される引数リスト
		 */
		@Override
		public Void doInBackground(String... args) {
			// リクエストパラメータ
			LinkedHashMap<String, String> postParams = new LinkedHashMap<>();
			// The argument order matches the execute calls in showDeleteConfirm.
			postParams.put("schedule_id", args[0]);
			postParams.put("notify", args[1]);
			postParams.put("from_date", args[2]);

			// Uses the shared connection record, which is disconnected below whether or not a
			// stream came back.
			InputStream inputStream = GwScheduleDaily.libCommon.fetchStreamWithRetry(this.activity, GwScheduleDaily.timeRecord, this.requestUrl, postParams, 3);
			if (inputStream != null) {
				XmlParser parser = new XmlParser();
				this.resultMessage = GwScheduleDaily.libCommon.urlDecode(parser.parseText(inputStream, "UTF-8", "result", "message"));
			}

			GwScheduleDaily.timeRecord.disconnect();

			return null;
		}

		@Override
		public void onPostExecute(final Void arg) {
			if (this.progressDialog != null) {
				this.progressDialog.dismiss();
			}

			// 画面制御クラスを取得
			DailyController gdc = GwScheduleDaily.this.getDailyController();
			if (gdc != null) {
				// Success is judged from the session's stored result code after the fetch. On
				// success a toast shows the server's message and page 1 is reloaded; any other
				// code shows the message in a dialog.
				String resultCode = GwScheduleDaily.libCommon.getResultCode();
				if (GwScheduleDaily.libCommon.mapResultCode(this.activity, resultCode) == 0) {
					// 正常終了
					if (!this.resultMessage.equals("")) {
						Toast.makeText(this.activity, this.resultMessage, Toast.LENGTH_SHORT).show();
					}
					// リロード
					gdc.setPage("1");
					gdc.loadSchedules();
				} else {
					// 異常終了
					GwScheduleDaily.libCommon.showDialog(this.activity, "スケジュール", this.resultMessage);
				}
			}
		}
	}

	/**
	 * Daily取得のAsyncタスク
	 */
	@SuppressLint("StaticFieldLeak")
	public class LoadDailyTask extends AsyncTask<String, Integer, Integer>  {
		private Activity activity = null;				// 自身のアクティビティ
		private ProgressDialog progressDialog = null;	// プログレス
		private String requestUrl = "" ;				// リクエスト
		/**
		 * Cleared by onCancelled so a cancelled task never updates the screen.
		 */
		private boolean active = true;					// 活性フラグ

		/*
		 * @param activity		このタスクを起動した親のアクティビティ
		 * @param requestUrl	接続するURL
		 */
		public LoadDailyTask(Activity activity, String requestUrl) {
			this.activity = activity;
			this.requestUrl = requestUrl;
		}

		/*
		 * @param args	スレッドに渡される引数リスト(表示日付、プロジェクトID、ページ番号)
		 * @return 処理結果コード
		 */
		@Override
		public Integer doInBackground(final String... args) {
			// リクエストパラメータ
			LinkedHashMap<String, String> params = new LinkedHashMap<>();
			params.put("type", "daily");
			params.put("from_date", args[0]);
			// プロジェクトが選択されている場合
			if (!args[1].equals("")) {
				params.put("project_id", args[1]);
			}
			params.put("page", args[2]);

			// ----------------- API実行 -----------------
			int resultCode = -1;
			InputStream response = GwScheduleDaily.libCommon.fetchStreamWithRetry(this.activity, GwScheduleDaily.timeRecord, this.requestUrl, params, 3);
			// Parsing happens here, off the UI thread, and only the result code goes to
			// onPostExecute.
			if (GwScheduleDaily.this.getDailyController() != null) {
				resultCode = GwScheduleDaily.this.getDailyController().handleResponse(response);
			}

			GwScheduleDaily.timeRecord.disconnect();

			return resultCode;
		}

		@Override
		public void onPostExecute(final Integer resultCode) {
			if (!this.active) {
				return;
			}

			// showScreen runs only when handleResultCode lets processing continue; the progress
			// dialog is closed afterwards.
			if (GwScheduleDaily.this.getDailyController() != null && GwScheduleDaily.this.getDailyController().handleResultCode(resultCode)) {
				GwScheduleDaily.this.getDailyController().showScreen();
			}

			if (this.progressDialog != null) {
				this.progressDialog.dismiss();
			}
		}

		/*
		 * ダイアログを閉じる
		 */
		@Override
		public void onCancelled() {
			this.active = false;

			if (this.progressDialog != null) {
				this.progressDialog.dismiss();
			}
		}

		/*
		 * ダイアログを表示
		 */
		@Override
		public void onPreExecute() {
			// ダイアログ表示
			this.progressDialog = new ProgressDialog(this.activity);
			this.progressDialog.setMessage(GwScheduleDaily.this.getText(R.string.msg_nowloading).toString());
			this.progressDialog.show();
		}
	}

	//
	// このクラスプライベートアクセス
	//
	/**
	 * 各フィールドへのゲッターとセッター
	 */
	private DeleteScheduleTask getDeleteTask() {					return this.deleteTask; 			}
	private void setDeleteTask(DeleteScheduleTask t) {				this.deleteTask = t; 				}
	private int getSlideDirection() {								return this.slideDirection; 		}
	private void setSlideDirection(int i) {							this.slideDirection = i; 			}
	private LoadDailyTask getLoadTask() {							return this.loadTask; 				}
	private void setLoadTask(LoadDailyTask t) {						this.loadTask = t; 					}
	DailyController getDailyController() {							return this.dailyController; 		}
	private boolean isSlideLeft() {									return this.slideLeft; 				}
	ExpandableListView getListView() {								return this.listView; 				}
	private void setListView(ExpandableListView listView) {			this.listView = listView;			}

	/**
	 * 各画面からの復帰時のイベント
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 初期化
		String serr = "";
		boolean isLogout = false;
		DailyController dailyController = null;

		if (data != null) {
			// A returning screen may send back an updated session and today's date; either is kept
			// only when present.
			LoginSession tmpLibCommon = (LoginSession) data.getSerializableExtra("LibCommon");
			if (tmpLibCommon != null) {
				GwScheduleDaily.libCommon = tmpLibCommon;
			}
			serr = (data.getCharSequenceExtra("ErrorMsg") != null) ? data.getCharSequenceExtra("ErrorMsg").toString() : "";
			isLogout = data.getBooleanExtra("LogoutFlag", false);

			// toastが指定されている場合は表示
			if (data.getCharSequenceExtra("resultMessage") != null) {
				String toastMsg = data.getCharSequenceExtra("resultMessage").toString();
				if (!toastMsg.equals("")) {
					Toast.makeText(this, toastMsg, Toast.LENGTH_SHORT).show();
				}
			}

			// 今日データを更新
			String tmpToday = data.getStringExtra("Today");
			if (tmpToday != null) {
				GwScheduleDaily.today = tmpToday;
			}
		}

		if (GwScheduleDaily.this.getDailyController() != null) {
			dailyController = GwScheduleDaily.this.getDailyController();
		}

		// Logout from a child screen ends this screen with its error message, RESULT_OK reloads
		// page 1, and any other result keeps the current view.
		if (dailyController != null) {
			if (isLogout) {
				dailyController.finishWithMessage(serr);
			} else if (resultCode == Activity.RESULT_OK) {
				// リロード
				dailyController.setPage("1");
				dailyController.loadSchedules();
			}
		}
	}

	/**
	 * 画面初期化処理
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// ウィンドウ設定
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A blank layout stays until the first load's showScreen sets the real one.
		this.setContentView(R.layout.noview);

		// Intent取得
		Intent intent = getIntent();
		GwScheduleDaily.libCommon = (LoginSession) intent.getSerializableExtra("LibCommon");
		if (GwScheduleDaily.timeRecord == null) {
			GwScheduleDaily.timeRecord = new PageInfo(0, 0, 0);
		}

		// Without a "Today" extra the device date is used. Calendar.MONTH is zero-based, hence +
		// 1, so 1 May 2024 gives "20240501".
		if ((GwScheduleDaily.today = intent.getStringExtra("Today")) == null) {
			// 今日の日付を取得
			Calendar calendar = Calendar.getInstance();
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH) + 1;
			int day = calendar.get(Calendar.DATE);

			GwScheduleDaily.today = String.format(Locale.getDefault(), "%04d%02d%02d", year, month, day);
		}

		// The screen opens on the "Date" extra, or on today when it is absent.
		if ((GwScheduleDaily.selectedDate = intent.getStringExtra("Date")) == null) {
			GwScheduleDaily.selectedDate = GwScheduleDaily.today;
		}

		// インターフェース生成
		if (this.dailyController == null) {
			this.dailyController = this.new DailyController(this);
		}

		// ジェスチャ操作を初期化
		this.gestureDetector = new GestureDetector(this, this);

		// 共通ライブラリの検査，nullなら異常とする
		if (GwScheduleDaily.libCommon == null) {
			this.getDailyController().finishWithMessage(this.getText(R.string.emsg_0002).toString());
			return;
		}

		//--------------------- 共通前処理ここまで ---------------------

		// リロードする
		this.getDailyController().setPage("1");
		this.getDailyController().loadSchedules();
	}

	/**
	 * オプションメニューの生成
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.basis, menu);
		inflater.inflate(R.menu.schedule_daily, menu);

		return true;
	}

	/**
	 * オプションのアイテムを選択
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each entry acts only once a controller exists, and every item is reported as handled.
		switch (item.getItemId()) {
		case R.id.list_calendar:
			// 予定カレンダー画面
			if (this.getDailyController() != null) {
				this.getDailyController().openCalendar();
			}
			break;
		case R.id.list_weekly:
			// 週間リスト画面
			if (this.getDailyController() != null) {
				this.getDailyController().openList();
			}
			break;
		case R.id.list_new:
			// 新規スケジュール作成
			if (this.getDailyController() != null) {
				this.getDailyController().openNewSchedule();
			}
			break;
		case R.id.menu_logout:
			// ログアウト
			if (this.getDailyController() != null) {
				// ssoCookie消去
				GwScheduleDaily.libCommon.saveSsoCookie(this.getDailyController().activity, "");
				// sso_domain消去
				GwScheduleDaily.libCommon.saveSsoDomain(this.getDailyController().activity, "");
				this.getDailyController().finishWithMessage("");
			}
			break;
		case R.id.menu_reload:
			// リロード
			if (this.getDailyController() != null) {
				this.getDailyController().setPage("1");
				this.getDailyController().loadSchedules();
			}
			break;
		}

		return true;
	}

	/**
	 * タッチ処理
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent motionEvent) {
		// Views get the event first. The gesture detector then sees every event, so flings over
		// the list are caught even when the list consumes them.
		super.dispatchTouchEvent(motionEvent);

		this.gestureDetector.onTouchEvent(motionEvent);

		return this.onTouchEvent(motionEvent);
	}

	@Override
	public boolean onDown(MotionEvent motionEvent) {
		// タッチダウン
		return false;
	}

	@Override
	public void onLongPress(MotionEvent motionEvent) {
		// 長押し
	}

	@Override
	public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float distanceX, float distanceY) {
		// スクロール
		return false;
	}

	@Override
	public void onShowPress(MotionEvent motionEvent) {
		// タッチ状態(押してすぐ指をはなさない)
	}

	@Override
	public boolean onSingleTapUp(MotionEvent motionEvent) {
		// 押してすぐ指をはなす
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
		// flingアニメーション
		float deltaX = e2.getRawX() - e1.getRawX();
		// At least 400 px of horizontal travel in screen coordinates is required; a 300 px swipe
		// is ignored.
		if (deltaX > -400.0f && deltaX < 400.0f) {
			// 最低限のスライド量が無い場合は受付けない
			return false;
		}

		LinearLayout listLayout = (LinearLayout) this.findViewById(R.id.gw_schedule_daily_list_layout);
		if (listLayout == null) {
			return false;
		}

		Animation outAnim = null;
		// A positive velocity means a rightward fling: the list slides out to the right and the
		// previous day loads.
		if (velocityX > 0) {
			// 右⇒左アニメーション
			outAnim = AnimationUtils.loadAnimation(GwScheduleDaily.this, R.anim.slide_out_right);
			this.slideLeft = false;
			this.setSlideDirection(1);
		} else {
			// 左⇒右アニメーション
			outAnim = AnimationUtils.loadAnimation(GwScheduleDaily.this, R.anim.slide_out_left);
			this.slideLeft = true;
			this.setSlideDirection(2);
		}

		// 最終アニメーションを継続
		outAnim.setFillAfter(true);
		listLayout.startAnimation(outAnim);

		// アニメーションの進行が終わったら、次のデータ読み込みを行う
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			// スレッド間の通信用オブジェクト
			Handler handler = new Handler();

			@Override
			public void run() {
				// The one-shot timer is cancelled so its thread does not stay alive.
				timer.cancel();
				// 別スレッドでUI操作を行う場合に使用する
				handler.post(new Runnable() {
					@Override
					public void run() {
						// 日付変更を行う
						GwScheduleDaily.this.getDailyController().changeDate(GwScheduleDaily.selectedDate, GwScheduleDaily.this.isSlideLeft());
					}
				});
			}
		}, 300L);

		return false;
	}

	/**
	 * キー入力のイベント処理
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// 戻るキーが押下されたのでタスクをキャンセル
			this.cancelTasks();
			break;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * タスクのキャンセル
	 */
	private void cancelTasks() {
		// cancel(true) may interrupt the background fetch; LoadDailyTask's onCancelled closes its
		// progress dialog.
		if (this.loadTask != null) {
			this.loadTask.cancel(true);
			this.loadTask = null;
		}
		if (this.deleteTask != null) {
			this.deleteTask.cancel(true);
			this.deleteTask = null;
		}
	}
}
