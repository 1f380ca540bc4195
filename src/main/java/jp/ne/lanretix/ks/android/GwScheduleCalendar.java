/*
 * Shows one month of schedules as a grid of day cells, loads that month from the server in the
 * background, and opens the daily, list, edit or member-selection screens from it. The activity
 * starts on a blank layout, and MonthView.loadMonth starts a MonthlyLoadTask whose background step
 * fetches and parses the month into MonthView.monthSchedule. On the UI thread, handleResult then
 * chooses between an error path and initView, which inflates the real layout, wires the controls
 * and calls renderMonth. The shared year, month and day fields hold the date that the grid and the
 * outgoing screens use. MonthView.loading works as a lock: it is cleared when a load starts and
 * set again when a result is handled. renderMonth needs headerHeight, which onWindowFocusChanged
 * measures once the real layout exists before it re-renders the grid.
 */
package jp.ne.lanretix.ks.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.event.ProgressDialog;
import app.form.LoginSession;
import app.form.XmlParser;
import page.PageInfo;
import app.xml.CalendarData;
import app.xml.Member;

import androidx.core.view.ViewCompat;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own gesture listener, so the GestureDetector built in onCreate reports swipes and
 * scrolls straight back into this activity.
 */
public class GwScheduleCalendar extends Activity 
	implements GestureDetector.OnGestureListener {

	/** ローカルデータ */
	// ライブラリ
	public static LoginSession libCommon = null;
	/**
	 * Static and created only when still null in onCreate, so later instances reuse the same
	 * client; each load task disconnects it after its request.
	 */
	public static PageInfo apiClient = null;
	// 予定取得タスク
	public MonthlyLoadTask monthlyTask = null;
	// 月情報
	public MonthView monthView = null;
	// 対象年
	public int year = 0;
	// 対象月
	public int month = 0;
	// 検索日
	public int day = 0;
	// 現在日付
	public static String today = "";
	// 対象ユーザーID
	public String userId = "";
	// 対象ユーザー氏名
	public String userName = "";
	// 対象プロジェクトID
	public String projectId = "";
	// 対象プロジェクト名
	public String projectName = "";
	// 更新要求フラグ
	public boolean reloadRequired = false;
	// gestureインスタンス
	public GestureDetector gestureDetector = null;
	// カレンダー
	public TableLayout calendarTable = null;
	// 移動フラグ
	public int slideDirection = 0;
	// カレンダーExプロパティ：ヘッダーの高さ
	public int headerHeight = 0;
	// 算出フラグ
	public boolean layoutReady = false;

	/**
	 * Passes each event to the views first, so a day cell sees ACTION_DOWN and ACTION_UP before
	 * the gesture detector acts on them. The detector then sees the same event. The return value
	 * comes from the activity's own onTouchEvent, not from the views. Because onScroll clears the
	 * selected day before the cell checks it on ACTION_UP, dragging across the grid stops the tap
	 * from opening a screen.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// スーパーメソッドのタッチイベントリスナーをコール
		super.dispatchTouchEvent(ev);

		// ジェスチャーイベントのリスナーメソッドを実行(onFling,onDown等)
		gestureDetector.onTouchEvent(ev);

		// デフォルトのタッチイベントを実行
		return onTouchEvent(ev);
	}

	/**
	 * Merges what a returning screen sends into this activity's state and then acts on it. A
	 * logout flag goes to showError, a changed user marks the month for reload and passes
	 * RESULT_OK up to the caller, and RESULT_OK from the child reloads the month. Missing extras
	 * leave the matching fields as they were.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean logoutflg = false;
		// Stays empty unless the child sends ErrorMsg, so a logout without a message passes an
		// empty string to showError.
		String errormsg = "";

		if (data != null) {
			// 共通クラスの取得
			LoginSession parcelableExtra = (LoginSession)data.getSerializableExtra("LibCommon");
			// A result without LibCommon keeps the current session object.
			if (parcelableExtra != null) {
				libCommon = parcelableExtra;
			}
			// エラーメッセージをローカルへセット
			if (data.getCharSequenceExtra("ErrorMsg") != null) {
				errormsg = data.getCharSequenceExtra("ErrorMsg").toString();
			}
			// ログアウトフラグをローカルへセット
			logoutflg = data.getBooleanExtra("LogoutFlag", false);
			
			// メッセージ表示
			String resultMessage = "";
			if (data.getCharSequenceExtra("resultMessage") != null) {
				resultMessage = data.getCharSequenceExtra("resultMessage").toString();

				// An empty message shows no toast.
				if (!resultMessage.equals("")) {
					Toast.makeText(this, resultMessage, Toast.LENGTH_SHORT).show();
				}
			}

			// 現在日付を取得
			if (data.getCharSequenceExtra("Today") != null) {
				String calToday = data.getCharSequenceExtra("Today").toString();

				// An empty Today is ignored, so the date used for the today highlight and for the
				// current-month jump stays intact.
				if (!calToday.equals("")) {
					// 現在日付
					today = calToday;
				}
			}

			// ユーザーIDの取得
			if (data.getCharSequenceExtra("UserId") != null) {
				String tmpUserId = data.getCharSequenceExtra("UserId").toString();
				// 前の画面で別のユーザIDを指定された場合、更新処理を行う
				if (!tmpUserId.equals(userId)) {
					userId = tmpUserId;
					reloadRequired = true;
				}
			}
			// ユーザー氏名の取得
			if (data.getCharSequenceExtra("UserName") != null) {
				// The name is taken even when the id is unchanged; setupModeButtons shows it on
				// the next initView.
				userName = data.getCharSequenceExtra("UserName").toString();
				
			}

		}
		if (monthView != null) {
			// ログアウトの場合
			if (logoutflg) {
				// ログアウトする場合はhome画面に戻し、エラーメッセージを表示
				monthView.showError(errormsg);
			} else {
				// 更新フラグがtrueの場合、データ更新を実施
				if (reloadRequired) {

					// Returning to the own schedule also resets the project index, so the next
					// setupProjectSpinner selects the first entry, the own schedule.
					if (userId.equals("")) {
						monthView.setProjectIndex(0);
					}

					// Sets this activity's own result, so the screen that opened it receives
					// RESULT_OK when the user leaves.
					monthView.finishWithResult(RESULT_OK);
				}

				// resultCode here is the child's result, not this activity's.
				if (resultCode == RESULT_OK) {
					// 正常にデータが返却された場合は、月表示データを更新
					monthView.loadMonth();
				} else {
					// 他ユーザ・プロジェクト選択後、選択が戻って来た時にユーザ・プロジェクト選択オプションメニュー有効化用
					if (requestCode == 11 && userId.equals("")) {
						// Request code 11 is the member-selection screen opened by
						// openMemberSelect. When it comes back without RESULT_OK while the own
						// schedule is shown, the spinner is put back on its first entry with
						// spinnerEnabled off. The listener's position-0 branch then skips the
						// reload and only turns spinnerEnabled back on.
						monthView.resetProjectSpinner();
					}
				}

			}
		}
	}

	/** 画面遷移制御 */
	/* Activity起動時処理 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Reads the launch extras into fields, fills defaults for missing ones, derives year,
		// month and day from today and starts the first load on the blank noview layout. The
		// calendar layout appears only when initView runs after a successful load.
		super.onCreate(savedInstanceState);
		// タイトルバーなし
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Viewをセット
		setContentView(R.layout.noview);
		// Intent情報取得
		Intent intent = getIntent();
		// 共通クラスの取得
		libCommon = (LoginSession)intent.getSerializableExtra("LibCommon");

		// apiClient is static, so later instances reuse the one built here.
		if (apiClient == null) {
			apiClient = new PageInfo(0,0,0);
		}

		// 現在日付
		today = intent.getStringExtra("Today");
		// Without a Today extra, the device date is formatted as eight digits. Calendar.MONTH
		// counts from zero, hence the +1, so the third month becomes 03.
		if (today == null) {
			// 現在日付取得
			Calendar calendar = Calendar.getInstance();
			today = String.format(Locale.getDefault(), "%04d%02d%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
		}

		// 対象ユーザーID
		userId = intent.getStringExtra("UserId");
		// Null ids and names become empty strings, because the rest of the class tests them with
		// equals(""), and an empty userId means the own schedule.
		if (userId == null) {
			userId = "";
		}
		// 対象ユーザー氏名
		userName = intent.getStringExtra("UserName");
		if (userName == null) {
			userName = "";
		}
		// 対象プロジェクトID
		projectId = intent.getStringExtra("ProjectId");
		if (projectId == null) {
			projectId = "";
		}
		// 対象プロジェクト名
		projectName = intent.getStringExtra("ProjectName");
		if (projectName == null) {
			projectName = "";
		}

		// 現在日付移行
		year = Integer.parseInt(today.substring(0, 4));
		// today must hold at least eight digits in year, month, day order, read from positions
		// 0–4, 4–6 and 6–8. A shorter value throws from substring and a non-numeric one throws
		// from parseInt.
		month = Integer.parseInt(today.substring(4, 6));
		day = Integer.parseInt(today.substring(6, 8));

		// インスタンス化
		gestureDetector = new GestureDetector(this, this);		
		// The constructor also sets a RESULT_CANCELED result carrying the current extras, since
		// reloadRequired is still false on a new instance, so leaving at once hands them back to
		// the caller.
		if (monthView == null) {
			monthView = new MonthView(GwScheduleCalendar.this);
		}

		// 未ログインの場合、ログインチェックを行う
		if (libCommon == null) {
			// ログインチェックエラー
			String error = getText(R.string.emsg_0002).toString();
			// With no session the month is never loaded; showError passes the error to
			// LoginSession.setLogoutResult instead.
			monthView.showError(error);
		} else {

			// データ読み込み
			monthView.loadMonth();
		}
	}

	/* メニュー生成メソッド */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		// Runs before each menu display, so clearing and inflating again keeps the menu in line
		// with the current userId. The own schedule gets the calendar menu, and another user's
		// schedule gets the nodaily variant.
		super.onPrepareOptionsMenu(menu);
		
		// menuをクリア
		menu.clear();
		
		// 作成
		MenuInflater inflater = getMenuInflater();
		
		// 基本メニュー生成
		inflater.inflate(R.menu.basis, menu);

		if (userId.equals("")) {
			// 自分のスケジュール表示時
			inflater.inflate(R.menu.schedule_calendar, menu);
		} else {
			// 他ユーザのスケジュール表示時
			inflater.inflate(R.menu.schedule_calendar_nodaily, menu);
		}

		return true;
	}

	/* メニュー選択メソッド */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Each branch checks monthView before using it. Logout first clears the stored SSO cookie
		// and domain, then showError("") clears the session and sets the logout result. The method
		// returns true for any item, including ids not listed.
		switch (id) {
		// ログアウトボタン
		case R.id.menu_logout:
			// ログアウト制御
			if (monthView != null) {
				// Cookieクリア
				libCommon.saveSsoCookie(monthView.activity, "");
				libCommon.saveSsoDomain(monthView.activity, "");
				// stateをクリア
				monthView.showError("");
			}
			break;
		// 再読み込みボタン
		case R.id.menu_reload:
			if (monthView != null) {
				monthView.loadMonth();
			}
			break;
		// 日単位ボタン
		case R.id.calendar_daily:
			if (monthView != null) {
				monthView.openDaily();
			}
			break;
		// リストボタン
		case R.id.calendar_list:
			if (monthView != null) {
				monthView.openList();
			}
			break;
		// 新規登録ボタン
		case R.id.calendar_new:
			if (monthView != null) {
				monthView.openNewEdit();
			}
			break;
		}
		return true;
	}

	/* キー押下時処理 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// back button of the device will execute the following code
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Cancels a running load, so onCancelled closes its dialog and onPostExecute builds no
			// views for a closing screen.
			cancelMonthlyTask();
		}
		return super.onKeyDown(keyCode, event);  // Needed to keep original behaviour of the back key
	}

	/** アクション制御 */
	/* このメソッドでfling(画面スワイプ)イベント処理を行う */
	@Override
	public boolean onFling(MotionEvent startMotionEvent, MotionEvent endMotionEvent, float velocityX, float velocityY) {
		// 横スクロール動作判定
		float diff = endMotionEvent.getRawX() - startMotionEvent.getRawX();
		// A swipe counts only when the finger moved at least 400 raw pixels sideways; a move of
		// 399 in either direction returns here. The month direction then comes from the sign of
		// velocityX, not from the sign of this distance.
		if(-400f < diff && diff < 400f) {
			// 横移動量が少ない場合はスクロールとして認識しない
			return false;
		}
		// loading is false while a load is in flight, and calendarTable is null until the first
		// renderMonth, so swipes during a load or before the grid exists do nothing.
		if (!monthView.loading || calendarTable == null) {
			return false;
		}
		// 選択状態解除
		monthView.setActive(false);

		Animation motionAnime = null;
		// 右方向（前月）
		if (velocityX > 0) {
			// 右スライドアウトアニメーション設定
			motionAnime = AnimationUtils.loadAnimation(this,R.anim.slide_out_right);
			// 月度情報更新
			monthView.changeMonth(false);
			// slideDirection 1 (previous month) and 2 (next month) tell the next renderMonth which
			// slide-in animation to play; renderMonth resets it to 0 afterwards.
			slideDirection = 1;
		} else {
			// 左スライドアウトアニメーション設定
			motionAnime = AnimationUtils.loadAnimation(this,R.anim.slide_out_left);
			// 月度情報更新
			monthView.changeMonth(true);
			slideDirection = 2;
		}
		// アニメーション設定値を保持
		motionAnime.setFillAfter(true);
		// スライドアウトアニメーションを開始
		calendarTable.startAnimation(motionAnime);

		// 月表示データ更新
		final Timer timer = new Timer();
		// The load starts 300 ms later so the slide-out can play first, and fill-after keeps the
		// old table in its final position meanwhile. The Handler is created when this TimerTask is
		// built, on the UI thread inside onFling, so posting to it moves loadMonth from the timer
		// thread back to the UI thread.
		timer.schedule(new TimerTask() {
			public Handler handler = new Handler();
			@Override
			public void run() {
				// One-shot timer: cancelling it from inside its task ends the timer's thread after
				// this run.
				timer.cancel();
				handler.post(new Runnable() {
					public void run() {
						// 月表示データ読み込み
						monthView.loadMonth();
					}
				});
			}
		}, 300);

		// The result does not matter, because dispatchTouchEvent ignores what the detector
		// returns.
		return false;
	}

	/* 長押し時は処理なし */
	@Override
	public void onLongPress(MotionEvent e) {
	}

	/* 画面スクロールアクション */
	@Override
	public boolean onScroll(MotionEvent arg0,
			MotionEvent arg1,
			float arg2,
			float arg3) {
		// 選択状態解除
		monthView.setSelectedDay("");
		// Clearing selectedDay makes both the long-press runnable and the cell's ACTION_UP stop
		// early, so a drag opens no screen. The highlighted background stays until another cell is
		// pressed.
		return false;
	}

	/* 押下表示時は処理なし */
	@Override
	public void onShowPress(MotionEvent e) {
	}

	/* 短いタップ(画面を軽く押す)が起こった時に実行する */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/* タッチ開始時は処理なし */
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	// ウィンドウフォーカス変更時の処理
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Runs on each focus change until the header has been measured once. While the blank
		// layout is showing, the header views are missing and the method returns early, so the
		// measurement happens on the first focus change that finds the calendar layout.
		super.onWindowFocusChanged(hasFocus);
		if (layoutReady) return;

		// ヘッダー部取得
		ConstraintLayout layoutNavigation = (ConstraintLayout)findViewById(R.id.navi_id);
		LinearLayout layoutModeButton = (LinearLayout)findViewById(R.id.gw_schedule_calendar_button);
		View layoutYearMonth = (View)findViewById(R.id.gw_schedule_calendar_ctrlmonth);
		FrameLayout layoutMode = (FrameLayout)findViewById(R.id.layout_project);

		if (layoutNavigation == null
				|| layoutModeButton == null
				|| layoutYearMonth == null
				|| layoutMode == null ) {
			// All four header parts must be present; returning here leaves layoutReady false, so a
			// later focus change tries again.
			return;
		}

		// ヘッダー部分の高さを取得
		headerHeight += layoutNavigation.getHeight();
		headerHeight += layoutModeButton.getHeight();
		headerHeight += layoutYearMonth.getHeight();
		headerHeight += layoutMode.getHeight();

		// 月表示初期化
		monthView.renderMonth();
		layoutReady = true;
	}

	// 予定取得タスクのキャンセル
	public final void cancelMonthlyTask() {
		// cancel(true) may interrupt the background thread. The field is cleared either way, so a
		// later loadMonth starts a fresh task.
		if (monthlyTask != null) {
			monthlyTask.cancel(true);
		}
		monthlyTask = null;
	}

	// 予定取得通信処理
	@SuppressLint("StaticFieldLeak")
	public class MonthlyLoadTask extends AsyncTask<String, Integer, Integer> {

		// activity
		public Activity activity = null;
		// ローディングダイアログ
		public ProgressDialog progressDialog = null;
		// 処理結果
		public boolean execResult = true;
		// URL
		public String url = "";

		/**
		 * Inner, non-static class: the background step reads userId, libCommon, apiClient and
		 * monthView of the enclosing activity directly, so those must be set before execute.
		 * loadMonth builds url from a string resource.
		 */
		public MonthlyLoadTask(final Activity activity, final String url) {
			this.activity = activity;
			this.url = url;
		}

		/* onPreExecuteメソッド */
		@Override
		public void onPreExecute() {
			// ローディングダイアログ表示
			progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage(getText(R.string.msg_nowloading).toString());
			progressDialog.show();
		}

		/* doInBackgroundメソッド */
		@Override
		public Integer doInBackground(String... params) {
			// Stays -1, which handleResult treats as a parse failure, when monthView is null.
			int resultCode = -1;
			// リクエストパラメータ
			final LinkedHashMap<String, String> param = new LinkedHashMap<>();
			// Parameters are sent in insertion order: type, year, month and, only when another
			// user's schedule is shown, user_id. params[0] and params[1] are the year and month
			// strings passed by loadMonth.
			param.put("type","monthly");
			param.put("year",params[0]);
			param.put("month",params[1]);
			if (!userId.equals("")) {
				param.put("user_id",userId);
			}
			// 予定データ取得
			InputStream response = libCommon.fetchStreamWithRetry(activity, apiClient, url, param, 3);
			// parseResponse runs on this background thread and replaces monthSchedule and message
			// before onPostExecute reads them on the UI thread. It also handles a null stream by
			// returning -1.
			if (monthView != null) {
				resultCode = monthView.parseResponse(response);
			}
			// Runs after parseResponse has read and closed the response stream.
			apiClient.disconnect();
			return resultCode;
		}

		/* onPostExecuteメソッド */
		@Override
		public void onPostExecute(Integer resultCode) {
			// execResult is false only after onCancelled, so a cancelled task changes no state
			// here.
			if (!execResult) return;
			if (monthView != null) {
				// 結果判定
				if (monthView.handleResult(resultCode)) {
					// 月表示部出力
					monthView.initView();
				} else {
					// On failure, handleResult has already shown the error and loading is reopened
					// here. On success, initView reopens it itself, so both paths let the next
					// loadMonth run.
					monthView.loading = true;
				}
			}
			// ローディングダイアログ解除
			if (progressDialog != null) {
				// The dialog is dismissed after initView, so it stays up while the calendar layout
				// is built.
				progressDialog.dismiss();
			}
		}

		/* onCancelledメソッド */
		@Override
		public void onCancelled() {
			// Only the dialog is closed here; the fields that onPostExecute would change keep
			// their values.
			execResult = false;
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
	}

	// 月表示用内部クラス
	public class MonthView {

		// Activity
		public Activity activity = null;
		// ターゲットURL
		public String url = "";
		// メッセージ
		public String message = "";
		// カレンダー情報
		public CalendarData monthSchedule = null;
		// 選択プロジェクト
		public int projectIndex = 0;
		// スピナー有効フラグ
		public boolean spinnerEnabled = true;
		// 日付セルの幅(平日)
		public int dayWidth = 0;
		// 日付セルの幅(土・日)
		public int weekendWidth = 0;
		// 日付セルの高さ
		public int rowHeight = 0;
		// 日付フォントサイズ
		public int dayTextSize = 0;
		// 予定フォントサイズ
		public int itemTextSize = 0;
		// 超過表示フォントサイズ
		public int overTextSize = 0;
		// 選択日部品
		public TextView selectedView = null;
		// 前状態の保存
		public Drawable savedBackground = null;
		// 選択日
		public String selectedDay = "";
		// アクティブ状態 選択、スクロール等使用可能
		public boolean active = false;
		// ローディング可能
		public boolean loading = true;
		
		/**
		 * Keeps the activity that owns the views and sets an initial result, so the caller gets
		 * the current Today, UserId and UserName back. The result is RESULT_OK only if a reload
		 * was already requested.
		 */
		public MonthView(Activity activity) {
			this.activity = activity;
			// 処理結果を設定
			finishWithResult(reloadRequired ? RESULT_OK : RESULT_CANCELED);
		}

		// プロジェクト選択スピナー初期選択状態に戻す
		public final void resetProjectSpinner() {
			// spinnerEnabled false makes the spinner listener's position-0 branch skip its reload
			// once.
			spinnerEnabled = false;
			Spinner projectspinner = (Spinner)activity.findViewById(R.id.gw_schedule_calendar_project);
			projectspinner.setSelection(0);
		}

		// 戻るボタンリスナー設定
		public final void setupBackButton() {
			Button btnBack = (Button)activity.findViewById(R.id.gw_schedule_calendar_back);
			// NavButtonListener actions: 0 closes the screen, 1 opens a new entry, 2 opens the
			// list and 3 opens the daily view.
			btnBack.setOnClickListener(new NavButtonListener(0));
		}

		// 新規追加ボタンリスナー設定
		public final void setupNewButton() {
			Button btnNew = (Button)activity.findViewById(R.id.gw_schedule_calendar_new);
			btnNew.setOnClickListener(new NavButtonListener(1));
		}

		// 週単位ボタンリスナー設定
		public final void setupWeeklyButton() {
			Button btnWeekly = (Button)activity.findViewById(R.id.gw_schedule_calendar_weekly);
			// The weekly button uses action 2, which opens GwScheduleList for the shared date.
			btnWeekly.setOnClickListener(new NavButtonListener(2));
		}

		// 日単位ボタンリスナー設定
		public final void setupDailyButton() {
			Button btnDaily = (Button)activity.findViewById(R.id.gw_schedule_calendar_daily);
			// The daily view is offered only for the own schedule, in line with the menu that
			// drops the daily entry for another user.
			if (userId.equals("")) {
				btnDaily.setOnClickListener(new NavButtonListener(3));
			} else {
				btnDaily.setVisibility(View.GONE);
			}
		}

		/* 年月に対する部品の制御 */
		// 前月ボタンリスナー設定
		public final void setupPrevButton() {
			ImageView btnPrev = (ImageView)activity.findViewById(R.id.gw_schedule_calendar_prev);
			// Clears the active flag so the next render does not re-highlight a cell, then steps
			// the month and loads. While a load is in flight, both changeMonth and loadMonth
			// return without doing anything.
			btnPrev.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// 状態を非選択に変更
					setActive(false);
					// 月度更新
					changeMonth(false);
					// 前月のデータ読み込み
					loadMonth();
				}
			});
		}

		// 次月ボタンリスナー設定
		public final void setupNextButton() {
			ImageView btnNext = (ImageView)activity.findViewById(R.id.gw_schedule_calendar_next);
			// Same as the previous-month button, one month forward; December moves to January of
			// the next year.
			btnNext.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// 状態を非選択に変更
					setActive(false);
					// 月度更新
					changeMonth(true);
					// 翌月のデータ読み込み
					loadMonth();
				}
			});
		}


		/** 年月文字部分 */
		@SuppressLint("ClickableViewAccessibility")
		public final void setupYearMonthView() {
			TextView label = (TextView)activity.findViewById(R.id.gw_schedule_calendar_yearmonth);
			// The month gets a leading zero: a month of "3" shows as year/03 and "11" as year/11.
			label.setText(String.format("%s%s%s", monthSchedule.getYear(), monthSchedule.getMonth().length() == 1 ?"/0" : "/", monthSchedule.getMonth()));
			// Touching the label jumps back to today's month and leaves day as it was. The
			// listener runs for each touch event, not only for a tap, but once the first call has
			// cleared loading, loadMonth drops the rest until that load ends. Returning false lets
			// the event continue to other handlers.
			label.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					// 当月に戻す
					year = Integer.parseInt(today.substring(0,4));
					month = Integer.parseInt(today.substring(4,6));
					// 当月のデータ読み込み
					loadMonth();
					return false;
				}
			});
		}

		// 月表示データの読み込み
		public final void loadMonth() {
			// ロード可能の場合、データ読み込み
			if (loading) {
				// loading stays false until the load ends, so calls made while a load is in
				// flight are dropped.
				loading = false;

				// ログアウトになっているか判定
				int result = libCommon.isLoggedOut(activity);
				// 未ログインの場合、ログインチェックを行う
				if (result != 0) {
					// A logged-out session skips the request and goes to the logout result;
					// loading is not reopened on this path.
					showError("");
				} else {

					// 前データの取得処理が有効時は処理をキャンセル（二重送信防止）
					if (monthlyTask != null) {
						monthlyTask.cancel(true);
					}
					monthlyTask = null;

					// 対象URL
					url = libCommon.buildUrl(activity.getText(R.string.url_gw_schedule_get).toString());

					// 月表示データ取得
					monthlyTask = new MonthlyLoadTask(activity, url);
					// 通信時パラメータ（年・月）
					monthlyTask.execute(String.valueOf(year), String.valueOf(month));
				}
			}
		}

		/* 制御 */
		// 状態を取得 (true:選択可能 false:非選択)
		public final boolean isActive() {
			return active;
		}

		// プロジェクトインデックスの取得
		public final int getProjectIndex() {
			return projectIndex;
		}

		// セルサイズを計算
		public final boolean computeLayoutSizes() {
			// Returns whether the header height is known. Sizes are still computed with a zero
			// header, so the first render can lay out its hidden table.
			boolean bHeaderReady = (headerHeight != 0);

			// 画面サイズの取得
			Display display = activity.getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			dayWidth = size.x / 7;
			weekendWidth = dayWidth;
			// The width is split into seven equal columns, and part of the remainder goes to the
			// weekday columns. At 720 px each column gets 102; the remainder 6 adds 6/5 = 1, so
			// the weekdays are 103 and the weekend pair stays 102, 719 px in all. A remainder
			// under 5 adds nothing.
			dayWidth += size.x % 7 / 5;

			// 日付部品の高さを取得
			rowHeight = (size.y - headerHeight) / ((monthSchedule.getDisplayMax() / 7) + 1);

			// 日付テキストサイズを取得
			dayTextSize = size.y >= 960 ? 10: 12;

			// 予定フォントサイズ
			itemTextSize = 7;
			// 超過表示フォントサイズ
			overTextSize = 8;

			// rowHeight shares the height below the header among the week rows plus the weekday
			// header row. With 35 cells that is 35/7 + 1 = 6 rows, so a 1920 px screen with a 400
			// px header gives 253 px per row. Day numbers use size 10 on screens at least 960 px
			// tall and 12 otherwise.
			return bHeaderReady;
		}

		// 選択日の取得
		public final String getSelectedDay() {
			return selectedDay;
		}

		// エラー処理
		public final void showError(String error) {
			// Both branches pass the error to LoginSession.setLogoutResult; when a session exists,
			// its data is cleared first. The error may be empty, as for a logout from the menu.
			if (libCommon == null) {
				LoginSession.setLogoutResult(activity, null, error);
				return;
			}
			// ログアウトする場合はhome画面に戻し、エラーメッセージを表示
			libCommon.clearAllSessionData(activity);
			libCommon.setLogoutResult(activity, libCommon, error);
		}

		// 月表示部出力
		public final void renderMonth() {

			// サイズ計算
			boolean bHeaderReady = computeLayoutSizes();

			/* ヘッダー部 */
			TextView yearMonth = (TextView)activity.findViewById(R.id.gw_schedule_calendar_yearmonth);
			yearMonth.setText(String.format("%s%s%s", monthSchedule.getYear(), monthSchedule.getMonth().length() == 1 ? "/0" : "/", monthSchedule.getMonth()));

			/* カレンダー部 */
			// カレンダーテーブルの取得
			calendarTable = (TableLayout)activity.findViewById(R.id.gw_schedule_calendar_table);
			// Removing all rows lets renderMonth run repeatedly on the same table. The table stays
			// GONE until headerHeight is known, so the unmeasured first layout is never shown.
			calendarTable.removeAllViews();
			calendarTable.setVisibility(bHeaderReady ? View.VISIBLE : View.GONE);

			TableRow row = new TableRow(activity);

			// 月から日までの曜日を出力
			int column = 0;

			// 土曜日部品
			int satColumn = 0;
			// 日曜日部品
			int sunColumn = 0;
			// Builds the weekday header row and records the Saturday and Sunday columns by
			// comparing the labels with string resources. Both start at 0, so if either label is
			// not found, column 0 takes the weekend width.
			for (column = 0; column < 7; column++) {
				TextView name = new TextView(activity);
				name.setTextSize(14);
				name.setGravity(Gravity.CENTER);
				name.setBackgroundResource(R.drawable.border_calendar_dayofweek);
				name.setTextColor(Color.WHITE);
				String strWeekDay = monthSchedule.getWeekday(column).getLabel();
				name.setText(strWeekDay);
				int cellWidth = dayWidth;
				if (strWeekDay.equals(getString(R.string.gw_schedule_saturday))) {
					cellWidth = weekendWidth;
					satColumn = column;
				} else if (strWeekDay.equals(getString(R.string.gw_schedule_sunday))) {
					cellWidth = weekendWidth;
					sunColumn = column;
				}
				row.addView(name, cellWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
			}

			// 曜日行追加
			calendarTable.addView(row);
			// 日付
			row = null;
			// 現在日付比較対象
			int calYear = Integer.parseInt(today.substring(0, 4));
			// 現在月比較対象
			int calMonth = Integer.parseInt(today.substring(4, 6));
			// 現在日比較対象
			int calDay = Integer.parseInt(today.substring(6, 8));

			// データ展開
			int nScheduleNum;
			StringBuilder scheduleList;
			boolean jugOver;
			String curYmd;
			int curYear;
			int curMonth;
			int curDay;
			int textColor;
			int todayFlag;
			String retDayTyleType;
			int cellWidth;
			CalendarData.DayInfo day;
			CalendarData.ScheduleItem schedule;

			// Cells are read in grid order, seven per row, and a row is added to the table when
			// the next multiple of seven starts. With 35 cells the loop runs to i = 35, adds the
			// fifth week there and breaks before reading a cell at index 35.
			int displayMax = monthSchedule.getDisplayMax();
			for (int i = 0; i <= displayMax; i++) {
				if ((i % 7) == 0) {
					if (row != null) {
						// テーブル追加
						calendarTable.addView(row);
						// 表示が最終だった場合、ループを抜ける
						if (i == displayMax) break;
					}
					// 行を作成
					row = new TableRow(activity);
				}

				day = monthSchedule.getDay(i);

				// 年月日を取得
				curYmd = day.getDateText();
				curYear = Integer.parseInt(curYmd.substring(0, 4));
				curMonth = Integer.parseInt(curYmd.substring(4, 6));
				curDay = Integer.parseInt(curYmd.substring(6, 8));

				// 日スペースに対する色を設定
				textColor = Color.BLACK;
				// Days that CalendarData marks as outside the current month are drawn grey.
				if (!day.isInCurrentMonth()) {
					textColor = Color.GRAY;
				}

				// 日付種別の取得
				retDayTyleType = day.getDayType();

				// 現在日付判定
				todayFlag = 0;
				// 今日
				if (curYear == calYear &&
						curMonth == calMonth &&
						curDay == calDay) {
					todayFlag = 1;
				}

				// 背景を設定
				int background;
				// Today's border wins over the day type, even on a Saturday or holiday.
				if (todayFlag == 0) {
					// 日付種別
					if (retDayTyleType.equals("saturday")) {
						background = R.drawable.border_calendar_saturday;
					} else if (retDayTyleType.equals("sunday")
							|| retDayTyleType.equals("holiday")) {
						background = R.drawable.border_calendar_holiday;
					} else {
						background = R.drawable.border_schedule_normal;
					}
				} else {
					// 今日
					background = R.drawable.border_calendar_today;
				}

				cellWidth = dayWidth;
				// Weekend width follows the header's column positions, not the day type, so a
				// holiday on a weekday keeps the weekday width.
				if ((i % 7) == satColumn || (i % 7) == sunColumn) {
					cellWidth = weekendWidth;
				}

				scheduleList = new StringBuilder();
				nScheduleNum = day.getScheduleCount();
				jugOver = false;
				for (int j = 0; j < nScheduleNum; j++) {
					// A cell lists at most three entries, separated by newlines. On the fourth,
					// index 3, the loop stops and jugOver makes buildDayCell add the over label.
					if (j > 2) {
						jugOver = true;
						break;
					}

					if (j > 0) {
						scheduleList.append("\n");
					}

					schedule = day.getSchedule(j);

					// 1日
					if (schedule.isAllDay()) {
						// All-day entries show the all-day label before the type. Timed entries
						// show characters 8–9 and 10–11 of the start time as hours and minutes, so
						// a value whose characters 8 to 11 read 0930 shows 09:30, followed by the
						// type.
						scheduleList.append(String.format("%s  %s", getString(R.string.gw_schedule_allday), schedule.getType()));
					} else {
						scheduleList.append(String.format("%s %s",
								schedule.getStartTime().substring(8, 10) + ":" + schedule.getStartTime().substring(10, 12),
								schedule.getType()));
					}
				}

				// row is non-null throughout the loop, because the first pass creates it.
				if (row != null) {
					// 項目を作成
					row.addView(buildDayCell(curDay, scheduleList.toString(), jugOver, cellWidth, background, textColor, curYmd));
				}
			}

			// データ無しの場合
			if (row == null) {
				// エラーメッセージの表示してアクティビティを終了
				Toast.makeText(activity, "月表示データの取得に失敗しました", Toast.LENGTH_SHORT).show();
				// row stays null only when the loop never ran, that is when displayMax is
				// negative; the screen then closes with a failure toast.
				activity.finish();
			}

			// Plays the slide-in that matches the preceding fling. After a swipe to the previous
			// month the table enters from the left, and after a swipe to the next month it enters
			// from the right. Loads from the buttons and the label leave slideDirection at 0 and
			// play nothing.
			Animation motionAnime = null;
			// スライドイン設定
			if(slideDirection == 1) {
				// スライドインするアニメーションを設定
				motionAnime = AnimationUtils.loadAnimation(activity,R.anim.slide_in_left);
				// スライドインアニメーションを開始
				calendarTable.startAnimation(motionAnime);
			} else if(slideDirection == 2) {
				// スライドインするアニメーションを設定
				motionAnime = AnimationUtils.loadAnimation(activity,R.anim.slide_in_right);
				// スライドインアニメーションを開始
				calendarTable.startAnimation(motionAnime);
			}
			slideDirection = 0;
			// Cells become selectable only after a render with a measured header; the hidden first
			// render leaves active unchanged.
			if (bHeaderReady) {
				// 選択可能状態に設定
				setActive(true);
			}
		}

		// プロジェクト選択スピナー設定
		public final void setupProjectSpinner(List<Member> projects) {
			// スピナーを表示
			Spinner projectSpinner = (Spinner)findViewById(R.id.gw_schedule_calendar_project);
			// スピナー生成
			ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(R.layout.common_dropdown_item);
			// 対象ユーザー指定されている場合
			if (!userId.equals("")) {
				// For another user's schedule, the spinner is hidden without a listener or items;
				// setupModeButtons shows the member controls instead.
				projectSpinner.setVisibility(View.GONE);
				return;
			}

			// リスナーを設定
			projectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				// 初回実行判定
				public boolean isFirst = true;
				// isFirst drops the first callback, which comes from setting the adapter and
				// selection below rather than from the user. Position 0 is the own schedule and
				// reloads unless resetProjectSpinner has just turned spinnerEnabled off. Any other
				// position opens member selection for that project.
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// 端末の初期化直後にonItemSelectedが実行されるのを回避
					if (isFirst)
						isFirst = false;
					else {
						// 選択したプロジェクトインデックスを保持
						setProjectIndex(position);
						if (position == 0) {
							// 自分のスケジュール選択時は更新
							if (spinnerEnabled) {
								loadMonth();
							}
							spinnerEnabled = true;
						} else {
							pickProject();
						}
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			// 前回情報より、選択値を設定
			adapter.add(getString(R.string.gw_schedule_common_myschedule));
			// Item 0 is the own schedule and project i sits at position i + 1, which is why
			// pickProject subtracts 1.
			for (int i = 0; i < projects.size(); i++) {
				adapter.add(projects.get(i).getName());
			}

			projectSpinner.setAdapter(adapter);
			// Restores the previous choice, since initView rebuilds the layout and this spinner on
			// each successful load.
			projectSpinner.setSelection(getProjectIndex());
		}

		// ユーザ選択ボタン設定
		public final void setupModeButtons() {

			// メンバーボタンレイアウト
			LinearLayout layoutModeButton = (LinearLayout)activity.findViewById(R.id.gw_schedule_calendar_mode_layout);

			// 対象ユーザー指定がある場合
			if (!userId.equals("")) {

				layoutModeButton.setVisibility(View.VISIBLE);

				 // ユーザ名表示
				TextView userNameView = (TextView)activity.findViewById(R.id.mode_name);
				userNameView.setText(userName);

				// 自分に戻すボタン
				Button btnMySchedule = (Button)activity.findViewById(R.id.mode_self);
				btnMySchedule.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// userId is cleared before finishWithResult, so the result carries an
						// empty UserId with RESULT_OK.
						setProjectIndex(0);

						// 自分のスケジュールに戻す
						userId = "";

						// 処理結果をリロードに設定
						finishWithResult(RESULT_OK);

						// データを再読み込み
						loadMonth();

					}
				});

				// ユーザー選択ボタン
				Button btnMemberChange = (Button)activity.findViewById(R.id.mode_change);
				// With the spinner hidden in this mode, pickProject reuses the stored projectId
				// and projectName.
				btnMemberChange.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// ユーザー選択処理
						pickProject();
					}
				});
			}
		}

		// 月表示初期化
		public final void initView() {
			// カレンダー情報が取得できた場合、表示可能
			if (monthSchedule != null && !monthSchedule.getDisplayTitle().equals("")) {
				// setContentView below discards the old cells, so the selection references are
				// cleared and no stale view is restyled on the next press.
				selectedView = null;
				savedBackground = null;
				setSelectedDay("");

				// Viewをセット
				activity.setContentView(R.layout.gw_schedule_calendar);
				// ナビゲーションフレームの表示設定
				libCommon.setNaviContents(activity, BitmapFactory.decodeResource(getResources(), R.drawable.icon_gw_schedule), monthSchedule.getDisplayTitle(), 0);
				// The first listener opens the home screen with FLAG_ACTIVITY_CLEAR_TOP; the
				// second reloads the month.
				libCommon.setNaviListeners(activity, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent homeintent = new Intent(GwScheduleCalendar.this, GwHome.class);
						homeintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						libCommon.startActivityForResultChecked(activity, homeintent, 0, true);
					}
				},
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								loadMonth();
							}
						});

				// 「戻る」ボタンリスナー
				setupBackButton();
				// 「新規追加」ボタンリスナー
				setupNewButton();
				// 「週単位」ボタンリスナー
				setupWeeklyButton();
				// 「日単位」ボタンリスナー
				setupDailyButton();
				/* プロジェクト選択スピナー*/
				setupProjectSpinner(monthSchedule.getProjects());

				// 他ユーザー指定されている場合
				setupModeButtons();
				// 前月ボタン
				setupPrevButton();
				// 次月ボタン
				setupNextButton();
				// 月表示
				setupYearMonthView();

				// 月表示表示部出力
				renderMonth();
			} else {
				// データ取得エラーメッセージ表示
				libCommon.showErrorPage(activity, libCommon.getResultCode(), "スケジュール", message);
				// エラー
				libCommon.onLoginResult(4, "データ取得エラー", message);
			}

			// Reopens loading on both the success path and the error path. The error path is
			// reached with a null monthSchedule after codes 2, 9 or 10, whose replies carry only a
			// message, or with an empty title, and it shows message on the error page.
			loading = true;
		}

		// プロジェクト選択処理
		public final void pickProject() {
			// スピナー表示時は選択プロジェクトを取得
			if (!(((Spinner)activity.findViewById(R.id.gw_schedule_calendar_project)).getVisibility() == View.GONE)) {
				// Spinner position 0 is the own schedule, so project data is read at the index
				// minus one. Callers reach this only with a spinner position of 1 or more, or with
				// the spinner hidden, in which case the stored project id and name are used
				// unchanged.
				projectId = monthSchedule.getProjectId(getProjectIndex() - 1);
				projectName = monthSchedule.getProjectName(getProjectIndex() - 1);
			}

			// メンバー選択ページ
			openMemberSelect(projectId, projectName);
		}

		// 選択状態
		public final void setActive(boolean active) {
			this.active = active;
		}

		// 月度変更
		public final void changeMonth(boolean isNext) {
			// Ignored while a load runs, so the fields never move past what is loading. The month
			// wraps across years, December to January of the next year and January to December of
			// the previous. day resets to 1, so a 31st never carries into a shorter month.
			if (!loading) {
				return;
			}
			if (isNext) {
				month++;
				if (month > 12) {
					year++;
					month = 1;
				}
			} else {
				month--;
				if (month < 1) {
					year--;
					month = 12;
				}
			}
			day = 1;
		}

		// プロジェクトインデックスをセット
		public final void setProjectIndex(int idx) {
			projectIndex = idx;
		}

		// 結果
		public final void finishWithResult(int resultCode) {
			// 更新フラグで処理
			Intent intent = new Intent();
			// Uses the same keys that onActivityResult reads, with LogoutFlag false and an empty
			// ErrorMsg, so the caller gets the session, today and the shown user back.
			intent.putExtra("LogoutFlag", false);
			intent.putExtra("ErrorMsg", "");
			intent.putExtra("LibCommon", libCommon);
			// 前回ページから引き継ぎ
			intent.putExtra("Today", today);
			intent.putExtra("UserId", userId);
			intent.putExtra("UserName", userName);
			activity.setResult(resultCode, intent);

		}

		// 選択日をセット
		public final void setSelectedDay(String str) {
			selectedDay = str;
		}

		/** 日付リスナ*/
		public class DayCellTouchListener implements View.OnTouchListener {
			// 長押し実行済みフラグ
			public boolean longPressFired = false;
			// 長押し用タイマー
			public Timer longPressTimer = null;
			// 長押し処理用ハンドラ
			public Handler handler = new Handler();

			/**
			 * Tracks one press on a day cell. ACTION_DOWN selects the cell and starts a 500 ms
			 * timer, and the timer opens a one-item dialog for a new entry. ACTION_UP either ends
			 * after a long press or opens the list or new-entry screen. Returning true keeps this
			 * cell receiving the rest of the gesture.
			 */
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				RelativeLayout rl = (RelativeLayout)view;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {

					// 前に選択していたセルは非選択に変更
					if (selectedView != null) {
						// Restores the previous cell's saved background before another cell takes
						// the highlight.
						ViewCompat.setBackground(selectedView, savedBackground);
					}

					// 選択したセルを選択状態に変更
					selectedView = (TextView)rl.getChildAt(0);

					// 選択日を保持
					setSelectedDay(selectedView.getText().toString());
					// 前状態を保存
					savedBackground = selectedView.getBackground();
					// 選択状態に変更
					selectedView.setBackgroundResource(R.drawable.border_calendar_select);

					// 年月日をセット
					String setymd = String.valueOf(rl.getId());
					// The container's id is the cell's date as an eight-digit number, so its
					// decimal digits split back into year, month and day. These fields then feed
					// openList, openNewEdit and openDaily.
					year = Integer.parseInt(setymd.substring(0,4));
					month = Integer.parseInt(setymd.substring(4,6));
					day = Integer.parseInt(setymd.substring(6,8));

					// The handler was created on the UI thread together with this listener, so the
					// timer thread posts the dialog back there.
					longPressTimer = new Timer();
					longPressTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							handler.post(new Runnable() {
								@Override
								public void run() {
									// longPressFired is set before the empty-day check, so the
									// following ACTION_UP does nothing even when no dialog was
									// shown.
									longPressFired = true;
									// 選択日が空の場合
									if (getSelectedDay().equals("")) {
										return;
									}

									if (monthView != null) {
										AlertDialog.Builder dialogView = new AlertDialog.Builder(activity);
										dialogView.setTitle(monthSchedule.getDisplayTitle());
										// The dialog offers a single item, new entry, which is
										// index 0. Cancel closes the dialog without any action.
										final String[] menu = { getString(R.string.common_new) };
										dialogView.setNegativeButton(getString(R.string.common_cancel), new DialogInterface.OnClickListener(){
											@Override
											public void onClick(DialogInterface dialog, int which) {
											}
										}
										);
										dialogView.setItems(menu, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												if (which == 0) {
													dialog.dismiss();
													openNewEdit();
												}
											}
										});
										AlertDialog dialog = dialogView.create();
										dialog.show();
									}
								}
							});
						}
					}, 500);
					break;
				}
				case MotionEvent.ACTION_UP:
					// Stops a long press that has not fired yet. If it already fired,
					// longPressFired ends the handling here and is reset for the next press.
					longPressTimer.cancel();

					if (longPressFired) {
						longPressFired = false;
						break;
					}

					// 選択日が空の場合
					if (getSelectedDay().equals("")) {
						break;
					}

					// 選択セルのテキスト要素を取得
					TextView textView = (TextView)rl.getChildAt(1);
					// Child 1 is the schedule text: a day with entries opens the list for that
					// date, and an empty day opens a new entry.
					if (!textView.getText().equals("")) {
						// 当日リストページ
						openList();
					} else {
						// 新規追加ページ
						openNewEdit();
					}
					break;
				}
				return true;
			}

		}

		// ボタン遷移リスナー
		public class NavButtonListener implements View.OnClickListener {

			// 0:戻る
			// 1:新規
			// 2:週単位
			// 3:日単位
			public int action = 0;

			public NavButtonListener(int action) {
				this.action = action;
			}

			@Override
			public void onClick(View view) {
				switch (action) {
				// 戻るボタン
				case 0:
					// Back finishes with whatever result was last set through finishWithResult.
					activity.finish();
					break;
				case 1:
					openNewEdit();
					break;
				case 2:
					openList();
					break;
				case 3:
					openDaily();
					break;
				}
			}
		}

		// 日単位画面遷移
		public final void openDaily() {
			Intent intent = new Intent(GwScheduleCalendar.this, GwScheduleDaily.class);
			// The date comes from the shared year, month and day, set by the last pressed cell or
			// by month changes. %02d pads, so month 3 and day 7 become 03 and 07.
			intent.putExtra("Date", String.format(Locale.getDefault(), "%04d%02d%02d", year, month, day));
			intent.putExtra("Today", today);
			libCommon.startActivityForResultChecked(activity, intent, 0, true);
		}

		// 新規画面遷移
		public final void openNewEdit() {
			Intent intent = new Intent(GwScheduleCalendar.this, GwScheduleEdit.class);
			// New entries carry the current projectId, which stays empty unless a project was
			// picked or passed in.
			intent.putExtra("Type", "new");
			intent.putExtra("Date", String.format(Locale.getDefault(), "%04d%02d%02d", year, month, day));
			intent.putExtra("Today", today);
			intent.putExtra("ProjectId", projectId);
			libCommon.startActivityForResultChecked(activity, intent, 0, true);
		}

		// チームメンバー選択画面遷移
		public final void openMemberSelect(String projectId, String projectName) {
			Intent intent = new Intent(GwScheduleCalendar.this, GwScheduleSelectMember.class);
			intent.putExtra("Called", "List");
			intent.putExtra("ProjectId", projectId);
			intent.putExtra("ProjectName", projectName);
			// Request code 11 identifies this screen's result in onActivityResult, where a
			// cancelled pick resets the project spinner.
			libCommon.startActivityForResultChecked(activity, intent, 11, true);
		}

		// 当日リスト画面遷移
		public final void openList() {
			Intent intent = new Intent(GwScheduleCalendar.this, GwScheduleList.class);
			// The list screen also gets the shown user and project, so it lists the same schedule.
			intent.putExtra("Date", String.format(Locale.getDefault(), "%04d%02d%02d", year, month, day));
			intent.putExtra("Today", today);
			intent.putExtra("UserId", userId);
			intent.putExtra("UserName", userName);
			intent.putExtra("ProjectId", projectId);
			intent.putExtra("ProjectName", projectName);
			libCommon.startActivityForResultChecked(activity, intent, 0, true);
		}

		// 解析処理
		public final int parseResponse(InputStream responseStream) {
			// Maps the connection's result code through libCommon and resets monthSchedule and
			// message, so nothing from an earlier month survives a failed load. Codes 2, 9, 10 and
			// 7 read only the result's message element; other codes parse the whole month. A
			// failed parse or a null stream turns the code into -1.
			int nResultCode = libCommon.mapResultCode(activity, libCommon.getResultCode());

			// 月表示データ初期化
			monthSchedule = null;
			message = activity.getText(R.string.msg_data_default).toString();

			// 受信データ解析処理
			if (responseStream != null) {
				// 解析処理
				if(nResultCode == 9
						|| nResultCode == 2
						|| nResultCode == 10) {
					XmlParser messageParser = new XmlParser();
					message = libCommon.urlDecode(messageParser.parseText(responseStream, "UTF-8", "result", "message"));
				} else if(nResultCode == 7) {
					XmlParser messageParser = new XmlParser();
					message = libCommon.urlDecode(messageParser.parseText(responseStream, "UTF-8", "result", "message"));
				} else {
					// データの解析
					monthSchedule = new CalendarData();
					if (!monthSchedule.parseXml(libCommon, responseStream)) {
						nResultCode = -1;
					}
				}
			} else {
				// データ無しの場合はエラーとしてマーク
				nResultCode = -1;
			}

			if (responseStream != null) {

				try {
					// Closes the stream after parsing on each path that received one.
					responseStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return nResultCode;
		}

		/**
		 * Returns true only when initView should run: for 2 and for any code not handled below. -1
		 * and 8 show the error page with different messages. 4 and 7 log out, 4 with the login
		 * error text and 7 with the server message read by parseResponse.
		 */
		public final boolean handleResult(int resultCode) {
			// 解析エラーの場合
			if (resultCode == -1) {
				// データ取得エラーメッセージ表示
				libCommon.showErrorPage(activity, libCommon.getResultCode(), getText(R.string.emsg_0000).toString(), getText(R.string.emsg_1001).toString());
				return false;
			}

			// 処理継続
			if (resultCode == 2) {
				return true;
			}

			// ログインチェックエラー
			if (resultCode == 4) {
				String error = getText(R.string.emsg_0002).toString();
				showError(error);
				return false;
			}
			// メッセージ付きエラーの場合
			if (resultCode == 7) {
				showError(message);
				return false;
			}
			// その他異常
			if (resultCode == 8) {
				// データ取得エラーメッセージ表示
				libCommon.showErrorPage(activity, libCommon.getResultCode(), getText(R.string.emsg_0000).toString(), getText(R.string.emsg_1000).toString());
				return false;
			}
			return true;
		}

		// 日スペースを作成
		@SuppressLint("ClickableViewAccessibility")
		public final RelativeLayout buildDayCell(int day, String item, boolean overFlg, int cellWidth, int background, int textColor, String targetymd) {
			// 日付リスナー
			DayCellTouchListener listener = new DayCellTouchListener();

			// 1行作成
			RelativeLayout container = new RelativeLayout(activity);
			// The date as an int becomes the view id, so DayCellTouchListener can read the date
			// back; eight digits fit in an int.
			container.setId(Integer.parseInt(targetymd));
			container.setOnTouchListener(listener);
			container.setBackgroundResource(background);

			// 選択日設定
			String selectedymd = String.format(Locale.getDefault(), "%04d%02d%02d", year, month, GwScheduleCalendar.this.day);

			// 日付スペース
			TextView dayView = new TextView(activity);
			// day is the method parameter and hides the activity's day field, which is why the
			// selected date above reads GwScheduleCalendar.this.day. A day of 0 leaves the number
			// blank.
			if (day != 0) {
				dayView.setText(String.valueOf(day));
			}
			dayView.setGravity(Gravity.TOP | Gravity.START);
			dayView.setTextSize(dayTextSize);
			dayView.setTextColor(textColor);
            dayView.setPadding(2, 0, 0, 0);

			// The selected date is highlighted again only while active is true, that is, after an
			// earlier render with a measured header and with no setActive(false) from navigation
			// since then. savedBackground holds the fresh TextView's own background, which the
			// next press restores.
			if (targetymd.equals(selectedymd) && isActive()) {
				// 選択した日の場合は前状態を保存
				savedBackground = dayView.getBackground();
				// 選択後の背景へ変更
				dayView.setBackgroundResource(R.drawable.border_calendar_select);
				// 選択日を保存
				setSelectedDay(String.valueOf(day));

				// 選択日
				selectedView = dayView;
			}

			// 日付スペースに対する設定
			RelativeLayout.LayoutParams dayLayout = new RelativeLayout.LayoutParams(cellWidth, rowHeight - 2);
			container.addView(dayView, dayLayout);

			// 予定を表示
			TextView itemView = new TextView(activity);
			if (item != null)
				itemView.setText(item);
			itemView.setGravity(Gravity.LEFT);
            itemView.setPadding(2, 0, 0, 0);

			itemView.setTextSize(itemTextSize);
			itemView.setTextColor(textColor);

			// 予定スペースに対する設定
			RelativeLayout.LayoutParams itemLayout = new RelativeLayout.LayoutParams(cellWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// The schedule text starts 30% down the cell and the over label 74% down. With a 253
			// px row that is 75 px and 187 px, because integer division drops the fractions. The
			// day number spans the full row height minus 2 px.
			itemLayout.setMargins(0, (rowHeight * 30) / 100, 0, 0);
			container.addView(itemView, itemLayout);

			// Overを表示
			if (overFlg) {
				TextView overView = new TextView(activity);
				overView.setText(getString(R.string.gw_schedule_over));
				overView.setGravity(Gravity.CENTER_HORIZONTAL);
				overView.setTextSize(overTextSize);
				overView.setTextColor(textColor);

				// 超過表示に対する設定
				RelativeLayout.LayoutParams overlayout = new RelativeLayout.LayoutParams(cellWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
				overlayout.setMargins(0, (rowHeight * 74) / 100, 0, 0);
				container.addView(overView, overlayout);
			}
			return container;
		}

	}
}
