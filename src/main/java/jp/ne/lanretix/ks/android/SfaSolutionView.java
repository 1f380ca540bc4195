/*
 * Shows one solution record fetched from the server and lets the user step to the previous or next
 * record. It does this with on-screen links or a horizontal fling. The presenter's load() starts a
 * SolutionLoadTask, which fetches the record in the background with up to three tries. The task
 * passes the stream to parseResponse. Back on the UI thread, checkResult decides whether render
 * fills the layout or an error or logout path runs instead. The activity's fields hold the
 * current, previous, next and fling-target IDs and the slide direction, and these are shared with
 * the presenter and listeners. A ready flag in the presenter lets only one load run at a time.
 */
package jp.ne.lanretix.ks.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.event.ProgressDialog;

import app.form.LoginSession;
import app.form.XmlParser;

import app.xml.SolutionDetail;

import page.PageInfo;

import popup.PopupHelper;

/**
 * The activity is its own gesture listener, passed to the GestureDetector in onCreate. Only
 * onFling acts on a gesture; the other callbacks do nothing or return false.
 */
public class SfaSolutionView extends Activity implements OnGestureListener
{
	/** セッション共通ライブラリ。*/
	public static LoginSession libCommon = null;

	/** 明細取得タスク。*/
	public SolutionLoadTask loadTask = null;
	/** 明細プレゼンター。*/
	public SolutionPresenter presenter = null;
	/** 現在選択中の番号です。*/
	public String currentSolutionId = "";
	/** 前へ、次へリンクに利用する番号リスト。*/
	public List<String> solutionIds = null;
	/** タッチジェスチャーを管理します。*/
	public GestureDetector gestureDetector = null;
	/** フリックイベントの方向を定義します。(0:なし, 1:前へ, 2:次へ)*/
	public int slideDirection = 0;
	/** 前へリンクに表示する番号。*/
	public String prevSolutionId = "";
	/** 次へリンクに表示する番号。*/
	public String nextSolutionId = "";
	/** フリック後に読み込む番号。*/
	public String targetSolutionId = "";

	/**
	 * Static and created at most once, in onCreate when still null. Every instance shares it, and
	 * the load task uses it both to fetch and to disconnect.
	 */
	public static PageInfo appConfig = null;

	/** 必須ライブラリクラス群を取得します。*/
	public static LoginSession getLibCommon() { return libCommon; }
	/** 必須ライブラリクラス群を取得します。*/
	public static PageInfo getAppConfig() { return appConfig; }

	/* （非 Javadoc）
	 * @see android.app.Activity#dispatchTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The superclass dispatches first, so child views such as the scroll view and the links
		// still get touches. The detector then sees the same event, so a fling is noticed even
		// when a child consumed it. The returned value comes from onTouchEvent, not from the
		// superclass dispatch.
		super.dispatchTouchEvent(event);

		gestureDetector.onTouchEvent(event);
		return onTouchEvent(event);
	}

	/* （非 Javadoc）
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// With no result intent, these defaults stand, so a child screen that returns nothing
		// never triggers a logout.
		boolean logoutFlg = false;
		String errorMsg = "";

		if (data != null)
		{
			// ライブラリ共通クラス
			LoginSession tmpCommon = (LoginSession)(data.getSerializableExtra("LibCommon"));
			// The stored session is replaced only by a non-null one, so a child screen that
			// returns no session keeps the current one.
			if (tmpCommon != null) libCommon = tmpCommon;
			// エラーメッセージ
			if (data.getCharSequenceExtra("ErrorMsg") != null) errorMsg = data.getCharSequenceExtra("ErrorMsg").toString();
			// ログアウトするか
			logoutFlg = data.getBooleanExtra("LogoutFlag", false);
		}

		if (presenter != null)
		{
			// Only the logout flag is acted on. The returned message goes to showErrorMessage,
			// which clears the session and sets the logout result; any other result is ignored.
			if (logoutFlg)
			{
				// ログアウトして再度ログインさせます。
				presenter.showErrorMessage(errorMsg);
				return;
			}
		}
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Requesting the window feature must come before any setContentView call.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A placeholder layout stays until render swaps in the detail layout once data arrives.
		this.setContentView(R.layout.noview);

		Intent wkIntent = getIntent();/*自画面に渡された*/
		// ライブラリ共通クラス
		libCommon = (LoginSession)(wkIntent.getSerializableExtra("LibCommon"));		/* LibCommon */
		if ( appConfig == null ) { appConfig = new PageInfo(0,0,0); }							/* AppConfig */

		// インテントに格納されている番号を取得
		currentSolutionId = wkIntent.getStringExtra("SolutionId");

		// 前へ、次へリンクのための番号リストを受けとる。
		String tmpStr = wkIntent.getStringExtra("SolutionIds") == null ? "" : wkIntent.getStringExtra("SolutionIds");
		// Example: "12,15,20" becomes the list [12, 15, 20]. A missing or empty extra leaves
		// solutionIds null, and bindNavigation then hides both links. Empty items from doubled
		// commas are skipped there.
		if (!tmpStr.equals(""))
		{
			solutionIds = new ArrayList<String>();
			String[] items = tmpStr.split(",");
			solutionIds.addAll(Arrays.asList(items));
		}

		// Must run after libCommon is assigned, because the constructor puts getLibCommon() into
		// the default result intent.
		if ( presenter == null ) presenter = new SolutionPresenter(this);

		// フリックイベントにより、コンテンツを変化させる
		gestureDetector = new GestureDetector(this, this);

		// With no session, showErrorMessage takes its null branch with message emsg_0002, and no
		// load is started.
		if (libCommon == null)
		{
			// セッションが存在しない場合。。。
			String msgErr = getText(R.string.emsg_0002).toString();
			presenter.showErrorMessage(msgErr);
		}
		else
		{
			presenter.load();
		}
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.basis, menu);
		return true;
	}

	/* (非 Javadoc)
	 * @see android.view.GestureDetector.OnGestureListener#onDown(android.view.MotionEvent)
	 */
	@Override
	public boolean onDown(MotionEvent e){return false;}

	/* (非 Javadoc)
	 * @see android.view.GestureDetector.OnGestureListener#onFling(android.view.MotionEvent, android.view.MotionEvent, float, float)
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		// Never reassigned, so onFling returns false on every path, even after a fling it handles.
		boolean ret = false;

		// X軸のフリック量を取得します。
		float distance = e2.getRawX() - e1.getRawX();

		// -400 > X > 400 の場合はフリックしたと判断
		if((distance > -400) && (distance < 400)) { return false; }

		// The distance is in raw screen pixels between the down and up events. For example, 350 is
		// ignored and 450 counts. Left or right is then chosen by the sign of velocityX, not of
		// the distance.
		Animation inAnime;
		// 右方向へのフリックの場合
		if(velocityX > 0)
		{
			// With no previous record, a right fling is ignored and no animation starts.
			if ( prevSolutionId.equals("") ) { return false; }

			inAnime = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
			targetSolutionId = prevSolutionId;
			// render reads this value to choose the slide-in animation, then resets it to 0.
			slideDirection = 1;
		}
		// 左方向へのフリックの場合
		else
		{
			if ( nextSolutionId.equals("") ) { return false; }

			inAnime = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
			targetSolutionId = nextSolutionId;
			slideDirection = 2;
		}
		// Fill-after keeps the content in its slid-out position until render replaces the layout.
		inAnime.setFillAfter(true);

		ScrollView targetScroll = (ScrollView) findViewById(R.id.sfa_solution_view_scroll);

		// アニメーションを開始
		targetScroll.startAnimation(inAnime);

		// The 300 ms delay lets the slide-out play before reloading. The Handler is created when
		// the task object is built on the UI thread, so the posted load runs on the main thread,
		// not the timer thread.
		final Timer timer = new Timer();
		TimerTask task = new TimerTask() {
			public Handler handler = new Handler();

			@Override
			public void run() {
				// Cancelling inside the single run ends the timer's thread once its only task has
				// fired.
				timer.cancel();
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The target is read when the timer fires, so a second fling within 300 ms
						// replaces the first target.
						currentSolutionId = targetSolutionId;
						presenter.load();
					}
				});
			}
		};
		timer.schedule(task, 300);

		return ret;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Cancelling makes the task call onCancelled instead of onPostExecute, which dismisses
			// the dialog. The superclass then handles the back key as usual.
			if (loadTask != null) loadTask.cancel(true);
			loadTask = null;
		}

		return super.onKeyDown(keyCode, event);
	}

	/* (非 Javadoc)
	 * @see android.view.GestureDetector.OnGestureListener#onLongPress(android.view.MotionEvent)
	 */
	@Override
	public void onLongPress(MotionEvent e){}

	/* (非 Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
		// Goes through load(), so the ready guard applies and a reload during a running fetch is
		// dropped.
		case R.id.menu_reload:
			if (presenter != null) presenter.load();
			break;
		case R.id.menu_logout:
			if (presenter != null) {
				// The stored SSO cookie and domain are blanked first. showErrorMessage("") then
				// clears the session and sets the logout result.
				libCommon.saveSsoCookie(presenter.activity, "");
				libCommon.saveSsoDomain(presenter.activity, "");
				presenter.showErrorMessage("");
			}
			break;
		default:
			// Unknown items are also reported as handled.
			return true;
		}

		return true;
	}

	/* (非 Javadoc)
	 * @see android.view.GestureDetector.OnGestureListener#onScroll(android.view.MotionEvent, android.view.MotionEvent, float, float)
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY){return false;}

	/* (非 Javadoc)
	 * @see android.view.GestureDetector.OnGestureListener#onShowPress(android.view.MotionEvent)
	 */
	@Override
	public void onShowPress(MotionEvent e){}

	/* (非 Javadoc)
	 * @see android.view.GestureDetector.OnGestureListener#onSingleTapUp(android.view.MotionEvent)
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e){return false;}

	/**
	 * 明細取得タスク。
	 */
	@SuppressLint("StaticFieldLeak")
	public class SolutionLoadTask extends AsyncTask<String, Integer, Integer> {

		/** 画面 */
		public Activity activity = null;
		/** 送信先URL */
		public String solutionUrl = "";
		/** プログレスダイアログ */
		public ProgressDialog progressDialog = null;
		/** 表示状態判定フラグ */
		public boolean window = true;

		/**
		 * コンストラクタ。
		 * @param activity 画面。
		 * @param url url。
		 */
		public SolutionLoadTask(Activity activity, String url) {
			// The activity is kept for the progress dialog and for the fetch call.
			this.activity = activity;
			this.solutionUrl = url;
		}

		/**
		 * バックグーランド処理。
		 */
		@Override
		public Integer doInBackground(String... param)
		{
			// A single solution_id parameter, taken from the execute argument, which is
			// currentSolutionId at load time.
			LinkedHashMap<String, String> strmap = new LinkedHashMap<>();
			strmap.put("solution_id", param[0]);

			// The stream may be null after the retries; parseResponse turns that into -1.
			InputStream readBuffer = getLibCommon().fetchStreamWithRetry(activity, getAppConfig(), solutionUrl, strmap, 3);

			// Stays -1 when there is no presenter, and checkResult shows the error page for -1.
			int resultCode = -1;
			if (presenter != null)
				resultCode = presenter.parseResponse(readBuffer);

			// Runs after parseResponse has read and closed the stream.
			getAppConfig().disconnect();
			return resultCode;
		}

		/**
		 * バックグランド処理終了。
		 */
		@Override
		public void onPostExecute(Integer resultCode) {
			// Cleared by onCancelled, so a cancelled task never touches the screen.
			if (window) {
				if (presenter != null) {
					// On success render shows the data and sets ready itself. On failure ready is
					// set here, so a later load() is not blocked.
					if (presenter.checkResult(resultCode)) presenter.render();
					else presenter.ready = true;
				}

				if (progressDialog != null) progressDialog.dismiss();
			}
		}

		/**
		 * バックグランド処理途中終了.
		 */
		@Override
		public void onCancelled() {
			window = false;

			if (progressDialog != null) progressDialog.dismiss();
		}

		/**
		 * バックグランド処理前処理。
		 */
		@Override
		public void onPreExecute() {
			// Created on the UI thread before the background work starts, and dismissed in
			// onPostExecute or onCancelled.
			progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage(getText(R.string.msg_nowloading).toString());
			progressDialog.show();
		}
	}

	/**
	 * データ表示 .
	 */
	public class SolutionPresenter {

		/** 画面。 */
		public Activity activity = null;
		/** 送信先URL */
		public String groupUrl = "";
		/** エラーメッセージ。 */
		public String errorMessage = "";

		/** チケット情報。 */
		public SolutionDetail detail = new SolutionDetail();
		/** レンダーが有効かどうか。*/
		public boolean ready = true;

		/**
		 * コンストラクタ。
		 * @param activity 画面
		 */
		public SolutionPresenter(Activity activity) {
			// The default result reports a cancel with no logout and the current session.
			// showErrorMessage can replace it later through setLogoutResult.
			this.activity = activity;
			/* 戻り値を設定 */
			Intent intent = new Intent();
			intent.putExtra("LogoutFlag", false);
			intent.putExtra("ErrorMsg", "");
			intent.putExtra("LibCommon", getLibCommon());
			activity.setResult(RESULT_CANCELED, intent);
		}

		/**
		 * データロード。
		 */
		public final void load()
		{
			/* renderが実行可能な場合のみ処理する */
			if (ready) {
				// ready works as a single-flight lock. load() sets it false, and it becomes true
				// again only in render or in onPostExecute after a failed checkResult. Calls made
				// in between do nothing.
				ready = false;
			} else {
				return;
			}

			// A nonzero logout state goes straight to the logout path without any network call.
			if (getLibCommon().isLoggedOut(activity) != 0) {
				this.showErrorMessage("");
			} else {
				// 送信先URLの生成
				groupUrl = getLibCommon().buildUrl(activity.getText(R.string.url_sfa_solution_detail).toString());

				// Each load makes a new task, because an AsyncTask can run only once. The field
				// keeps it so the back key can cancel it.
				loadTask = new SolutionLoadTask(this.activity, groupUrl);
				loadTask.execute(currentSolutionId);
			}
		}

		/**
		 * エラーメッセージのポップアップ。
		 */
		public final void showErrorMessage(String msgCd) {

			// With no session, the static logout result is set with a null session and nothing is
			// cleared.
			if (getLibCommon() == null) {
				LoginSession.setLogoutResult(activity, null, msgCd);
				return;
			}
			// Session data is cleared before the logout result is built from the same session
			// object.
			getLibCommon().clearAllSessionData(activity);

			/* 戻り値を設定 */
			getLibCommon().setLogoutResult(activity, getLibCommon(), msgCd);

		}

		/**
		 * 戻るボタン押下時に画面を終了させる。
		 */
		public final void bindBackButton() {
			((Button)activity.findViewById(R.id.button_back))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						activity.finish();
					}
				});
		}

		/**
		 * 次へ、前へリンクを制御します。
		 */
		public final void bindNavigation() {
			TextView item;
			ImageView itemBack;

			// Reset on every render, so stale neighbours from the previous record never survive.
			prevSolutionId = "";
			nextSolutionId = "";

			// 番号リストから前後の番号を求める
			if ( solutionIds != null )
			{
				boolean currentFlg = false;
				String tmpStr = "";
				// Trace for [A, B, C] with current B: A is stored in tmpStr, B matches and sets
				// prev to A, and C becomes next, ending the loop. If the current ID is absent,
				// both stay empty. Empty entries are skipped and do not count as neighbours.
				for(int i = 0; i < solutionIds.size(); i++)
				{
					if (solutionIds.get(i).equals("")) continue;

					if (solutionIds.get(i).equals(currentSolutionId))
					{
						currentFlg = true;
						prevSolutionId = tmpStr;
					}
					else
					{
						if (currentFlg)
						{
							nextSolutionId = solutionIds.get(i);
							break;
						}
						else
						{
							tmpStr = solutionIds.get(i);
						}
					}
				}
			}

			// 前へリンク
			itemBack = (ImageView)activity.findViewById(R.id.common_prev_image);
			item = (TextView)activity.findViewById(R.id.common_prev_text);
			// render inflates a fresh layout each time, so hiding here does not carry over. A
			// present neighbour keeps the layout's default visibility.
			if ( prevSolutionId.equals("") )
			{
				itemBack.setVisibility(View.GONE);
				item.setVisibility(View.GONE);
			}
			else
			{
				// 前へリンクの挙動。
				itemBack.setOnClickListener(new NavClickListener(prevSolutionId));
				item.setOnClickListener(new NavClickListener(prevSolutionId));
			}

			// 次へリンク
			itemBack = (ImageView)activity.findViewById(R.id.common_next_image);
			item = (TextView)activity.findViewById(R.id.common_next_text);
			if ( nextSolutionId.equals("") )
			{
				itemBack.setVisibility(View.GONE);
				item.setVisibility(View.GONE);
			}
			else
			{
				// 次へリンクの挙動。
				itemBack.setOnClickListener(new NavClickListener(nextSolutionId));
				item.setOnClickListener(new NavClickListener(nextSolutionId));
			}
		}

		/**
		 * 作成者名をセットします。
		 */
		public final void setMakerName(String name, String formatName)
		{
			// The name and the formatted time are joined with one space into one line.
			name += " " + formatName;

			TextView nameTextView = (TextView)activity.findViewById(R.id.sfa_solution_view_make_user);
			nameTextView.setText(name);
		}

		/**
		 * 関連する顧客案件一覧を描画します。
		 */
		@SuppressLint("InflateParams")
		public final void renderCustCases(List<SolutionDetail.CustCase> lst) {

			// An empty list hides the whole section and adds no rows.
			if (lst.size() <= 0) {
				((ConstraintLayout)activity.findViewById(R.id.sfa_solution_view_layout_custcase)).setVisibility(View.GONE);
				return;
			}


			LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout parent = (LinearLayout)activity.findViewById(R.id.sfa_solution_view_layout_custcaselist);

			for (int i = 0, len = lst.size(); i < len; i++)
			{
				String title = "";
				String status = "";
				String important = "";

				// Inflated without a parent, then added to the list container below.
				View ticket = inflater.inflate(R.layout.sfa_solution_view_custcase_item, null);
				// タイトル
				title = lst.get(i).getSubject();
				// status holds the case ID here. It is reused below for the opened date, which
				// keeps only the first 8 characters of getOpenedAt. A shorter value throws
				// StringIndexOutOfBoundsException.
				status = lst.get(i).getCaseId();

				TextView titleTxt = (TextView)ticket.findViewById(R.id.sfa_solution_view_custcase_item_title);
				titleTxt.setText(title, TextView.BufferType.NORMAL);

				// The link styling and click handler are set only when both the subject and the
				// case ID are non-empty. The span spans the whole title, and the click listener
				// does the navigation using the case ID.
				if ((!title.equals("")) && (!status.equals(""))) {
					Spannable span = (Spannable)(Spannable.Factory.getInstance().newSpannable(titleTxt.getText()));
					URLSpan link = new URLSpan("dummy");
					span.setSpan(link, 0, titleTxt.getText().length(), span.getSpanFlags(link));
					titleTxt.setText(span, TextView.BufferType.SPANNABLE);
					titleTxt.setOnClickListener(new CustCaseClickListener(status));
				}

				// 起票日
				// 日付は時間の情報を削除
				status = getLibCommon().insertSeparators(lst.get(i).getOpenedAt().substring(0, 8), "/", "/", " ", "", "", "");
				TextView opendTxt = (TextView)ticket.findViewById(R.id.sfa_solution_view_custcase_item_open);
				opendTxt.setText(String.format("%s%s", getString(R.string.sfa_custcase_open_date), status));

				// 重要度
				important = lst.get(i).getPriorityName();
				// The priority label is shown only when a priority name exists, so an empty value
				// leaves no bare label.
				status = important.equals("") ? "" : getString(R.string.sfa_custcase_priority);
				((TextView)ticket.findViewById(R.id.sfa_solution_view_custcase_item_important_value)).setText(important);	// without label
				((TextView)ticket.findViewById(R.id.sfa_solution_view_custcase_item_important)).setText(status);				// label only

				// 担当者
				important = lst.get(i).getOwnerUserName();
				((TextView)ticket.findViewById(R.id.sfa_solution_view_custcase_item_owner)).setText(String.format("%s%s", getString(R.string.sfa_custcase_manager), important));

				parent.addView(ticket);

				// Dividers go between rows only, 1 px high and full width. For example, 3 rows get
				// 2 dividers.
				if (len != (i + 1)) {
					TextView divider = (TextView)inflater.inflate(R.layout.common_divider, null);
					divider.setLayoutParams(new LayoutParams(
							LayoutParams.MATCH_PARENT, 1));
					parent.addView(divider);
				}
			}
		}

		/**
		 * 顧客案件画面へ移動するためのリスナ。
		 */
		public class CustCaseClickListener implements OnClickListener {

			/** 顧客案件ID */
			public String ticketId = "";

			/**
			 * コンストラクタ。
			 * @param id 顧客案件ID。
			 */
			public CustCaseClickListener(String id) {
				// The case ID is fixed when the row is built, so each row opens its own case.
				ticketId = id;
			}

			/**
			 * クリック動作。
			 */
			@Override
			public void onClick(View v) {
				// 顧客案件画面に遷移
				Intent intent = new Intent(SfaSolutionView.this, SfaCustCaseView.class);
				// 顧客案件番号を連携
				intent.putExtra("CustCaseId", ticketId);

				// 顧客案件画面に遷移させ、結果を呼び出し元で取得する
				getLibCommon().startActivityForResultChecked(activity, intent, 2, true);

			}
		}

		/**
		 * 対応履歴一覧を描画します。
		 */
		@SuppressLint("InflateParams")
		public final void renderHistory(List<SolutionDetail.HistoryEntry> lst) {

			// The section title is set before the empty check, so it is filled in even when the
			// section is then hidden.
			int count = lst.size();

			((TextView)activity.findViewById(R.id.sfa_common_view_layout_history_title)).setText(activity.getResources().getString(R.string.sfa_solution_view_layout_historylist));

			if (count <= 0) {
				((ConstraintLayout)activity.findViewById(R.id.sfa_common_view_layout_history)).setVisibility(View.GONE);
				return;
			}

			// 履歴一覧
			LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout parent = (LinearLayout)activity.findViewById(R.id.sfa_common_view_layout_history_list);

			for(int i = 0; i < count; i++) {
				View detail = inflater.inflate(R.layout.sfa_solution_view_history_item, null);

				// 履歴の概要
				String historyTitle = lst.get(i).getTitle();
				((TextView)detail.findViewById(R.id.sfa_solution_view_history_item_title)).setText(historyTitle);

				// 履歴の更新ユーザー
				String reniewUsr = lst.get(i).getActionUserName();
				((TextView)detail.findViewById(R.id.sfa_solution_view_history_item_username)).setText(String.format("%s%s", getString(R.string.sfa_solution_renew), reniewUsr));

				// 更新時間
				String reniewTime = lst.get(i).getCreatedAt();
				// 日時に区切り文字を挿入
				reniewTime = getLibCommon().insertSeparators(reniewTime, "/", "/", " ", ":", ":", null);
				((TextView)detail.findViewById(R.id.sfa_solution_view_history_item_updated_at)).setText(reniewTime);

				parent.addView(detail);

				// Same rule as for customer cases: a divider after every row except the last.
				if (count != (i + 1)) {
					TextView divider = (TextView)inflater.inflate(R.layout.common_divider, null);
					divider.setLayoutParams(new LayoutParams(
							LayoutParams.MATCH_PARENT, 1));
					parent.addView(divider);
				}
			}
		}

		/**
		 * グループを描画します。
		 */
		public final void setGroup(String value){
			((TextView)activity.findViewById(R.id.sfa_solution_view_group)).setText(value);
		}

		/**
		 * 内容を描画します。
		 */
		public final void setDetail(String value){
			TextView textView = (TextView)activity.findViewById(R.id.sfa_solution_view_detail);
			// The auto-link mask is set before PopupHelper applies the text, so web and email
			// links in the body become clickable.
			textView.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);

			PopupHelper dispConPop = new PopupHelper(activity, getLibCommon());
			dispConPop.setText(value);
			dispConPop.applyTo(textView);
		}

		/**
		 * 番号を描画します。
		 */
		public final void setSolutionId(String value) {
			((TextView)activity.findViewById(R.id.sfa_solution_view_solution_id)).setText(value);
		}

		/**
		 * 件名を描画します。
		 */
		public final void setTitle(String value){
			((TextView)activity.findViewById(R.id.sfa_solution_view_title)).setText(value);
		}

		/**
		 * ステータスを描画します。
		 */
		public final void setStatus(String value){
			((TextView)activity.findViewById(R.id.sfa_solution_view_status)).setText(value);
		}

		/**
		 * 更新者と更新日時を描画します。
		 */
		public final void setUpdateUser(String name, String formatName)
		{
			// Same joining as setMakerName: the name, a space, then the formatted time.
			name += " " + formatName;

			((TextView)activity.findViewById(R.id.sfa_solution_view_update_user)).setText(name);
		}

		/**
		 * 詳細画面を描画します。
		 * detailが未設定の場合、表示に必要なデータがない場合はエラー画面を表示します。
		 */
		public final void render() {

			// A missing or blank solution ID shows the error page with errorMessage from
			// parseResponse. This is how codes 2, 9 and 10 end up, because checkResult lets them
			// reach render with an empty detail.
			if ( detail == null || detail.getSolutionId().equals("") ) {
				getLibCommon().showErrorPage(activity, getLibCommon().getResultCode(), getString(R.string.sfa_solution_title), errorMessage);
			}
			else
			{
				// 明細画面を表示します。
				activity.setContentView(R.layout.sfa_solution_view);

				// 共通ナビゲーションを設定
				getLibCommon().setNaviContents(activity, BitmapFactory.decodeResource(activity.getResources(), R.drawable.icon_sfa_solution), detail.getDisplayTitle(), 0);
				// The first listener returns to the home screen with clear-top and request code 0;
				// the second reloads through load().
				getLibCommon().setNaviListeners(activity,
						new OnClickListener() {
							@Override
							public void onClick(View v)
							{
								Intent intent = new Intent(SfaSolutionView.this, SfaHome.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								getLibCommon().startActivityForResultChecked(activity, intent, 0, true);
							}
						},
						new OnClickListener() {
							@Override
							public void onClick(View v)
							{
								load();
							}
						}
				);

				// 各種ボタンを設定
				bindBackButton();

				// 前へ・次へリンク
				bindNavigation();

				// 提案管理番号
				setSolutionId(detail.getDisplayId());

				// タイトル
				setTitle(detail.getSolutionName());
				// 詳細
				setDetail(detail.getSolutionDetail());
				// ステータス
				setStatus(detail.getStatusName());
				// グループ
				setGroup(detail.getProjectName());
				// 作成者
				setMakerName(detail.getCreatedByName(), detail.getCreatedAtFormat());
				// 更新者
				setUpdateUser(detail.getUpdatedByName(), detail.getUpdatedAtFormat());

				// 顧客案件
				renderCustCases(detail.getCustcases());

				// 対応履歴一覧を描画します。
				renderHistory(detail.getHistories());

				// フリックイベントによるアニメーション
				ScrollView targetScroll = (ScrollView) activity.findViewById(R.id.sfa_solution_view_scroll);

				// Direction 1 means a fling toward the previous record, so the new content slides
				// in from the left; direction 2 slides in from the right.
				if (slideDirection == 1)
				{
					// 前のデータにスライドイン。
					targetScroll.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.slide_in_left));
				}
				else if (slideDirection == 2)
				{
					// 次のデータにスライドイン。
					targetScroll.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.slide_in_right));
				}
				// Reset so that a plain reload or a link tap renders without animation.
				slideDirection = 0;
			}

			// Set in both branches, so the next load() can run even after the error page.
			ready = true;
		}

		/**
		 * レスポンス情報をチケットクラスにセットする。
		 * @param readBuffer レスポンス情報。
		 * @return 結果コード。
		 */
		public final int parseResponse(InputStream readBuffer) {

			// 結果コードを取得。
			int resultCode = getLibCommon().mapResultCode(activity, getLibCommon().getResultCode());

			// 初期化
			detail = new SolutionDetail();

			// A null stream forces -1, whatever code the session reported.
			if (readBuffer == null) {
				// ストリームが取得できない場合はエラーとする
				resultCode = -1;
			}
			else
			{
				// Codes 9, 2 and 10 only read the server message. Code 7 does the same in the
				// inner branch, and every other code parses the detail. A failed parse becomes -1.
				// The detail was replaced just before, so an old record is never rendered again.
				if ( resultCode != 9 &&
					 resultCode != 2 &&
					 resultCode != 10) {
					if ( resultCode != 7 ) {
						// XMLを通常フォーマットに変換
						if (!detail.parse(getLibCommon(), readBuffer)) {
							resultCode = -1;
						}
					}
					else
					{
						final XmlParser parser = new XmlParser();
						errorMessage = getLibCommon().urlDecode( parser.parseText(readBuffer, "UTF-8", "result", "message") );
					}


				}
				else {
					final XmlParser parser = new XmlParser();
					errorMessage = getLibCommon().urlDecode( parser.parseText(readBuffer, "UTF-8", "result", "message") );
				}
			}

			// データ取得ストリームの解放
			if (readBuffer != null) {
				// The stream is closed here in every non-null case, after whichever parser read
				// it.
				try { readBuffer.close(); }
				catch (IOException e) { e.printStackTrace(); }
			}

			return resultCode;
		}

		/**
		 * 結果コードによる処理分岐処理。
		 */
		public final boolean checkResult(int resultCode)
		{
			boolean ret = true;

			// Only -1, 4, 7 and 8 stop rendering. For -1 and 8 an error page is shown, for 4 the
			// session message, and for 7 the server message read in parseResponse. All other
			// codes, 2 included, return true and go on to render.
			switch (resultCode) {
			case -1:
				getLibCommon().showErrorPage(activity, getLibCommon().getResultCode(), getText(R.string.emsg_0000).toString(), getText(R.string.emsg_1001).toString());
				ret = false;
				break;
			case 2:
				break;
			case 4:
				String msgCd = getText(R.string.emsg_0002).toString();
				showErrorMessage(msgCd);
				ret = false;
				break;
			case 7:
				showErrorMessage(errorMessage);
				ret = false;
				break;
			case 8:
				getLibCommon().showErrorPage(activity, getLibCommon().getResultCode(), getText(R.string.emsg_0000).toString(), getText(R.string.emsg_1000).toString());
				ret = false;
				break;
			default:
				break;
			}

			return ret;
		}
	}

	/**
	 * チケット切替。
	 */
	public class NavClickListener implements OnClickListener {

		/** 番号 */
		public String id = "";

		/**
		 * コンストラクタ。
		 * @param id 番号。
		 */
		public NavClickListener(String id) {
			// The target ID is fixed when render binds the link.
			this.id = id;
		}

		@Override
		public void onClick(View v) {
			// Same reload as a fling, but slideDirection stays 0, so the new record appears
			// without animation. The ready guard in load() still applies.
			currentSolutionId = id;
			presenter.load();
		}
	}
}
