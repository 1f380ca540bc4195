/*
 * Shows the detail of one phone memo, either parsed from XML handed in by the caller or fetched
 * from the server, and lets the user page to neighbouring memos by fling or prev/next controls,
 * mark the memo as confirmed, or delete it. onCreate reads the session, memo ID, comma-separated
 * ID list and optional XML from the intent. MemoViewHelper.loadMemo then starts LoadMemoTask,
 * whose background parseResponse fills memoDetail; onPostExecute passes the result code through
 * handleResultCode and, on success, calls showContent to swap in the real layout and bind every
 * view. The static commonData and connection are shared by all instances of this activity. The
 * loadAllowed flag keeps loads from overlapping, and the result intent starts as RESULT_CANCELED
 * until a confirm or delete succeeds.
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
import android.os.Handler;
import android.text.util.Linkify;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.event.ProgressDialog;

import app.form.LoginSession;
import app.form.XmlParser;

import androidx.core.content.res.ResourcesCompat;

import page.PageInfo;

import popup.PopupHelper;

import app.xml.MemoParser;

/**
 * GwPhoneMemoViewの本体
 *
 */
public class GwPhoneMemoView extends Activity implements OnGestureListener {

	/** メモ情報読み込み非同期処理クラスの具象化 */
	private LoadMemoTask loadTask = null;

	/** 折り返し確認非同期処理クラスの具象化 */
	private ConfirmMemoTask confirmTask = null;

	/** メモ情報削除非同期処理クラスの具象化 */
	private DeleteMemoTask deleteTask = null;

	/** ビューの割り当てなどを行うクラス */
	private MemoViewHelper  memoHelper = null;

	/** 共通ライブラリクラス */
	private static LoginSession commonData = null;

	/** 接続情報ライブラリクラス */
	private static PageInfo connection	= null;

	/** 表示するメモ情報ID */
	private String memoId = "";

	/** アイテムIDを持つメモIDリスト*/
	private List<String> memoIdList = null;

	/** ジェスチャ検出クラスの具象化 */
	private GestureDetector gestureDetector = null;

	/** ページめくり方向の定義	（0:無効 1:前ページ 2:次ページ） */
	private int slideDirection = 0;

	/** 読み込み中に使用する前後ページのメモID記憶用 */
	protected String prevMemoId = "";
	protected String nextMemoId = "";
	protected String pendingMemoId = "";

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Children such as the ScrollView and buttons get the event first, and the detector still
		// sees every event afterwards, so a fling is caught even when it starts over the scrolling
		// body. The value returned is onTouchEvent's, not super's.
		super.dispatchTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		return this.onTouchEvent(event);
	}

	/**
	 * Receives the result of activities started from here. It adopts any session they send back
	 * and, only when they report a logout, clears the session and passes the logout result on. A
	 * null intent leaves everything unchanged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		String errMsg = "";					// エラーメッセージ
		boolean logoutFlg	  = false;		// ログアウトフラグ

		if (resultIntent != null) {
			LoginSession newData = (LoginSession)resultIntent.getSerializableExtra("LibCommon");

			// The session is replaced only when one came back, so a child that returns no session
			// keeps the current one.
			if (newData != null) {											// 共通データ情報更新
				commonData = newData;
			}

			if (resultIntent.getCharSequenceExtra("ErrorMsg") != null) {	// エラーメッセージ設定
				errMsg = resultIntent.getCharSequenceExtra("ErrorMsg").toString();
			}

			logoutFlg = resultIntent.getBooleanExtra("LogoutFlag", false);	// ログアウトフラグ設定
		}

		// ログアウトフラグと、メモ情報が設定確認
		if ((null != memoHelper) && (true == logoutFlg)){
			memoHelper.showError(errMsg);	// エラー表示
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView, or Android rejects the
		// request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);	// ウィンドウタイトルを表示しない
		// This placeholder stays until showContent loads the memo layout, so views such as the
		// scroll view don't exist yet.
		setContentView(R.layout.noview);
		Intent rIntent = getIntent();
		commonData = (LoginSession)rIntent.getSerializableExtra("LibCommon");
		// connection is static, so it is created once and reused by later instances.
		if (connection == null) {
			connection = new PageInfo(0, 0, 0);
		}
		memoId = rIntent.getStringExtra("MemoId");
		memoIdList = new ArrayList<String>();
		// MemoIds is comma-separated; "12,15,20" gives the list [12, 15, 20]. Null or empty leaves
		// the list empty, so no prev/next controls appear.
		String idList = rIntent.getStringExtra("MemoIds");
		if ((idList != null) && (!idList.equals(""))) {
			String ids[] = idList.split(",");
			memoIdList.addAll(Arrays.asList(ids));
		}
		String memoXml = rIntent.getStringExtra("Xml");
		if (memoHelper == null) {
			// Building the helper also sets the default RESULT_CANCELED result, which carries the
			// session just read from the intent.
			memoHelper = new MemoViewHelper(this);
		}
		// ジェスチャ検出用のインスタンスを生成
		this.gestureDetector = new GestureDetector(this, this);
		if (commonData == null) {
			memoHelper.showError(getText(R.string.emsg_0002).toString());
			return;	// 共通データなし→エラー表示
		}
		// 引数でXMLを受け取っている場合は読み込み処理を行わず、そのまま解析する
		if ((memoXml != null) && (!memoXml.equals(""))) {
			if (memoHelper.parseMemoDetail(memoXml)) {
				memoHelper.showContent();		// 画面表示
			}
		}
		else {
			memoHelper.loadMemo();							// メモ情報読み込み
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.basis, menu);	// リソースファイルのレイアウトを割り当て
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		Animation animation = null;
		// 左右フリックの判定
		if (e2.getRawX() - e1.getRawX() >= 400 || e2.getRawX() - e1.getRawX() <= -400) {
			ScrollView sv = (ScrollView)findViewById(R.id.gw_phonememo_view_scroll);
			// The scroll view is missing while the placeholder layout is shown, so flings before
			// any memo is displayed are ignored.
			if (sv == null) {
				return false;
			}
			// 移動先のIDがあるようならアニメーションを開始する
			if (velocityX > 0) {	// 前ページへ
				// prevMemoId is empty when the current memo is first in the list or not in it at
				// all; the fling then does nothing.
				if (prevMemoId.equals("")) {
					return false;
				}
				animation = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
				pendingMemoId = prevMemoId;
				slideDirection = 1;
			} else {				// 次ページへ
				if (nextMemoId.equals("")) {
					return false;
				}
				animation = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
				pendingMemoId = nextMemoId;
				slideDirection = 2;
			}
			// Fill-after keeps the old content slid off screen until showContent replaces the
			// layout. slideDirection tells showContent which slide-in animation to play.
			animation.setFillAfter(true);
			sv.startAnimation(animation);
			// 300ms後にメモを切り替え（ウェイト処理）
			final java.util.Timer timer = new java.util.Timer();
			timer.schedule(
				new java.util.TimerTask() {
					// The Handler is built when the TimerTask is constructed inside onFling on the
					// UI thread, so it posts to the main thread. run() itself executes on the
					// timer thread, and the load must start from the UI thread.
					Handler handler = new Handler();
					@Override
					public void run() {
						// Cancelling ends the Timer's thread after this single run.
						timer.cancel();
						handler.post(
							new Runnable() {
								public void run() {
									memoId = pendingMemoId;
									memoHelper.loadMemo();	// メモ情報読み込み
								}
							}
						);
					}
				},
				300
			);
		}
		// The fling is never reported as consumed.
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {	// 戻ボタン押下
			// cancel(true) makes each task run onCancelled instead of onPostExecute, which
			// dismisses its progress dialog. Nulling the fields drops them before super finishes
			// the activity with whatever result is set.
			if (loadTask != null) {				// 読み込み処理中なら中断する。
				loadTask.cancel(true);
			}
			loadTask = null;
			if (confirmTask != null) {			// 確認処理中なら中断する。
				confirmTask.cancel(true);
			}
			confirmTask = null;
			if (deleteTask != null) {			// 削除処理中なら中断する。
				deleteTask.cancel(true);
			}
			deleteTask = null;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.menu_logout:		// ログアウト選択時
			if (memoHelper != null) {
				// Logout stores empty SSO cookie and domain values, then showError with no message
				// clears the session and sets the logout result.
				commonData.saveSsoCookie(memoHelper.getActivity(), "");
				commonData.saveSsoDomain(memoHelper.getActivity(), "");
				memoHelper.showError("");
			}
			break;
		case R.id.menu_reload:		// リロード選択時
			// loadMemo ignores the request while another load is in progress.
			if (memoHelper != null) {memoHelper.loadMemo();}
			break;
		}
		return true;				// メニュー選択項目の処理実行
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * メモ詳細情報取得非同期処理
	 *
	 */
	@SuppressLint("StaticFieldLeak")
	private class LoadMemoTask extends AsyncTask<String, Integer, Integer> {

		/** プログレスダイアログのインスタンス */
		private ProgressDialog progress = null;

		/**	呼び出し元を表すActivityクラス */
		private Activity activity = null;

		/** 中止指示フラグ */
		private boolean active = true;

		/** 接続先URL */
		private String url = "";

		/**
		 * A new task is built for every load, since an AsyncTask runs only once. The memo ID is
		 * the single argument to execute.
		 */
		public LoadMemoTask(Activity setup, String urlAtr) {
			activity = setup;
			url = urlAtr;
		}

		/**
		 * Posts memo_id as the only parameter and passes 3 to fetchStreamWithRetry. parseResponse
		 * runs here, off the UI thread; it fills memoDetail and closes the stream. The result is
		 * -1 when the helper is missing.
		 */
		@Override
		protected Integer doInBackground(String... conds) {
			int ret = -1;
			InputStream input = null;
			LinkedHashMap<String, String> para = null;

			para = new LinkedHashMap<String, String>();	// 送信パラメータ作成
			para.put("memo_id", conds[0]);

			input = commonData.fetchStreamWithRetry(activity, connection, url, para, 3);

			if (memoHelper != null) {
				ret = memoHelper.parseResponse(input);				// メモ情報解析
			}
			// The static connection is shared by all three tasks, so it is released once the
			// response has been read.
			connection.disconnect();	// 接続情報破棄
			return ret;
		}

		/**
		 * On success showContent runs and itself re-enables loading. On failure, handleResultCode
		 * has already shown the error, so loadAllowed is reset here to allow a retry.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			// 中止指示されている場合は何もしない。
			if (active == false) {return;}

			if (memoHelper != null) {
				if (memoHelper.handleResultCode(result)) {
					memoHelper.showContent();	// 画面表示
				} else {
					memoHelper.loadAllowed = true;
				}
			}
			if (progress != null) {
				progress.dismiss();		// プログレスダイアログの終了
			}
		}

		@Override
		protected void onCancelled () {
			this.active = false;
			if (memoHelper != null) {memoHelper.loadAllowed = true;}
			if (progress != null) {
				progress.dismiss();		// プログレスダイアログの終了
			}
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the dialog is visible for the whole
			// request.
			progress = new ProgressDialog(activity);
			progress.setMessage(getText(R.string.msg_nowloading).toString());
			progress.show();		// プログレスダイアログ表示
		}
	}

	/**
	 * 「確認済」登録非同期処理
	 *
	 */
	@SuppressLint("StaticFieldLeak")
	private class ConfirmMemoTask extends AsyncTask<String, Integer, Void> {

		/** プログレスダイアログのインスタンス */
		private ProgressDialog progress = null;

		/**	呼び出し元を表すActivityクラス */
		private Activity activity = null;

		/** 接続先URL */
		private String url = "";

		/** 結果メッセージ */
		private String resultMsg = "";

		public ConfirmMemoTask(Activity setupActivity, String setupUrl) {
			activity = setupActivity;
			url = setupUrl;
		}

		/**
		 * Sends memo_id and keeps only the URL-decoded text of the result/message element. When no
		 * response arrives, resultMsg stays empty.
		 */
		@Override
		protected Void doInBackground(String... conds) {
			InputStream input  = null;
			LinkedHashMap<String, String> para = null;

			para = new LinkedHashMap<String, String>();	// 送信パラメータ作成
			para.put("memo_id", conds[0]);

			input = commonData.fetchStreamWithRetry(activity, connection, url,  para, 3);

			if (input != null) {
				XmlParser parser = new XmlParser();
				resultMsg = commonData.urlDecode(parser.parseText(input, "UTF-8", "result", "message"));
			}
			connection.disconnect();	// 接続情報破棄
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (progress != null) {
				progress.dismiss();		// プログレスダイアログの終了
			}
			if (memoHelper != null) {
				// The outcome comes from the result code that commonData holds after the request,
				// mapped by mapResultCode; 0 means success.
				int status = commonData.mapResultCode(activity, commonData.getResultCode());
				if (status == 0) {
					// 成功→「確認済」状態に変更（成功メッセージを表示）
					Toast.makeText(GwPhoneMemoView.this, resultMsg, Toast.LENGTH_SHORT).show();
					MemoParser memo = memoHelper.getMemoDetail();
					// Passing "1" hides the confirm button, shows the delete button and turns the
					// status label black, so the screen updates without a reload.
					memoHelper.bindCommitButton(memo.getMemoId(), "1");
					memoHelper.bindDeleteButton(memo.getMemoId(), "1");
					memoHelper.bindStatus("1");
					// 結果を設定する
					Intent rIntent = new Intent();
					rIntent.putExtra("LogoutFlag", false);
					rIntent.putExtra("ErrorMsg", "");
					rIntent.putExtra("LibCommon", commonData);
					// RESULT_OK replaces the default cancelled result, so the caller learns that
					// the memo changed.
					memoHelper.getActivity().setResult(Activity.RESULT_OK, rIntent);
				} else {
					// 失敗→失敗メッセージを表示
					if (!resultMsg.equals("")) {
						Toast.makeText(activity, resultMsg, Toast.LENGTH_SHORT).show();
					}
				}
			}
		}

		@Override
		protected void onCancelled () {
			if (progress != null) {
				progress.dismiss();		// プログレスダイアログの終了
			}
		}

		@Override
		protected void onPreExecute() {
			progress = new ProgressDialog(activity);
			progress.setMessage(getText(R.string.msg_nowact).toString());
			progress.show();		// プログレスダイアログ表示
		}
	}

	/**
	 * 電話メモ削除非同期処理
	 *
	 */
	@SuppressLint("StaticFieldLeak")
	private class DeleteMemoTask extends AsyncTask<String, Integer, Void> {

		/** プログレスダイアログのインスタンス */
		private ProgressDialog progress = null;

		/**	呼び出し元を表すActivityクラス */
		private Activity activity = null;

		/** 接続先URL */
		private String url = "";

		/** 結果メッセージ */
		private String resultMsg = "";

		public DeleteMemoTask(Activity setupActivity, String setupUrl) {
			activity = setupActivity;
			url = setupUrl;
		}

		/**
		 * Same request shape as the confirm task, sent to the delete URL.
		 */
		@Override
		protected Void doInBackground(String... conds) {
			InputStream input  = null;
			LinkedHashMap<String, String> para = null;

			para = new LinkedHashMap<String, String>();	// 送信パラメータ作成
			para.put("memo_id", conds[0]);

			input = commonData.fetchStreamWithRetry(activity, connection, url,  para, 3);

			if (input != null) {
				XmlParser parser = new XmlParser();
				resultMsg = commonData.urlDecode(parser.parseText(input, "UTF-8", "result", "message"));
			}
			connection.disconnect();	// 接続情報破棄
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (progress != null) {
				progress.dismiss();		// プログレスダイアログの終了
			}
			if (memoHelper != null) {
				int status = commonData.mapResultCode(activity, commonData.getResultCode());
				if (status == 0) {
					// 成功→結果を設定して終了
					Intent rIntent = new Intent();
					rIntent.putExtra("LogoutFlag", false);
					rIntent.putExtra("ErrorMsg", "");
					rIntent.putExtra("LibCommon", commonData);
					rIntent.putExtra("resultMessage", resultMsg);
					activity.setResult(Activity.RESULT_OK, rIntent);
					activity.finish();
				} else {
					// 失敗→失敗メッセージを表示
					String errMsg = getText(R.string.gw_phonememo_delerr).toString();	// 指定文字列
					// On failure the error page uses the fixed delete-error text together with the
					// server's message.
					commonData.showErrorPage(activity, commonData.getResultCode(), errMsg, resultMsg);
				}
			}
		}

		@Override
		protected void onCancelled () {
			if (progress != null) {
				progress.dismiss();		// プログレスダイアログの終了
			}
		}

		@Override
		protected void onPreExecute() {
			progress = new ProgressDialog(activity);
			progress.setMessage(getText(R.string.msg_nowact).toString());
			progress.show();		// プログレスダイアログ表示
		}
	}

	/**
	 * メモ情報表示画面の作成クラス
	 *
	 */
	private class MemoViewHelper {

		/** 呼び出し元Activityクラス */
		private Activity activity = null;

		/** 詳細ページURL */
		private String detailUrl = "";

		/** メモ情報保持クラスのインスタンス */
		private MemoParser memoDetail = new MemoParser();

		/** エラーメッセージ */
		private String errorMessage = "";

		/** 電話メモ読み込み可否フラグ */
		private boolean loadAllowed = true;

		/**
		 * The default result sent back on Back or finish is RESULT_CANCELED, no logout, an empty
		 * error and the current session. onCreate has already assigned commonData when it builds
		 * the helper.
		 */
		public MemoViewHelper(Activity setup) {
			super();
			activity = setup;
			Intent rIntent = new Intent();
			rIntent.putExtra("LogoutFlag", false);
			rIntent.putExtra("ErrorMsg", "");
			rIntent.putExtra("LibCommon", commonData);
			activity.setResult(RESULT_CANCELED, rIntent);
		}

		/**
		 * 詳細ページ読み込み処理
		 */
		private void loadMemo() {

			// This guards against overlapping loads from flings, nav buttons and reload. The flag
			// is set back to true by showContent, or by the load task when a load fails or is
			// cancelled.
			if (loadAllowed == false) {return;}
			// Loading is disabled before the request is even checked, so a second fling,
			// navigation tap or reload that arrives meanwhile returns at the guard above.
			loadAllowed = false;

			// Reads the activity-level memoId, which flings and navigation clicks set just before
			// calling here.
			String memoId = GwPhoneMemoView.this.memoId;
			// A non-zero result from isLoggedOut means no valid session: the session is cleared
			// and the logout result is set instead of loading.
			if (commonData.isLoggedOut(activity) != 0) {
				showError("");
				return;
			}

			detailUrl = commonData.buildUrl(activity.getText(R.string.url_gw_phonememo_detail).toString());

			// The task is kept in loadTask so that the Back key can cancel it.
			loadTask = new LoadMemoTask(activity, detailUrl);
			loadTask.execute(memoId);
		}

		/**
		 * 電話メモ情報を取得する。
		 * @return MemoParser 電話メモ情報保持クラス
		 */
		private MemoParser getMemoDetail() {
			// Returns whichever memo was parsed last; each parse replaces the object.
			return memoDetail;
		}

		/**
		 * エラー表示を行う。
		 * @param errMsg エラーメッセージ
		 */
		private void showError(String errMsg) {
			// Without a session, the static setLogoutResult is used with null. Otherwise the
			// session data is cleared first, then the logout result is set from the same object.
			if (commonData == null) {
				LoginSession.setLogoutResult(activity, null, errMsg);
				return;
			}
			commonData.clearAllSessionData(activity);					// 共通データセッション情報破棄
			commonData.setLogoutResult(activity, commonData, errMsg);	// ログインセットアップ
		}

		/**
		 * ボタンに押下イベントを設定する。（一覧に戻るイベントを設定する。）
		 */
		private void bindBackButton() {
			Button button = (Button)activity.findViewById(R.id.button_back);
			button.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Finishing returns whatever result was last set: cancelled by default, OK
					// after a confirm.
					finish();
				}
			});
		}

		/**
		 * ボタンに押下イベントを設定する。（「確認済」ボタン）
		 * @param memoId メモ情報ID
		 * @param confirm ステータス（ 0:未確認 1:確認済）
		 */
		private void bindCommitButton(String memoId, String confirm) {
			// 「確認済」ボタンを設定
			Button button = (Button)activity.findViewById(R.id.button_commit);
			button.setOnClickListener(new ConfirmClickListener(memoId));
			// "1" hides the button; any other value, such as "0", shows it.
			button.setVisibility(confirm.equals("1") ? View.GONE : View.VISIBLE);
		}

		/**
		 * ボタンに押下イベントを設定する。（「削除」ボタン）
		 * @param memoId メモ情報ID
		 * @param confirm ステータス（ 0:未確認 1:確認済）
		 */
		private void bindDeleteButton(String memoId, String confirm) {
			// 「削除」ボタン
			Button button = (Button)activity.findViewById(R.id.button_delete);
			button.setOnClickListener(new DeleteClickListener(memoId));
			// The reverse of the confirm button: "0" hides delete, any other value shows it, so
			// delete appears only on a confirmed memo.
			button.setVisibility(confirm.equals("0") ? View.GONE : View.VISIBLE);
		}

		/**
		 * 前後ページ切り替えボタンやフリック操作の設定を行う。
		 */
		private void bindNavigation() {
			// IDリストから前後の値を検索
			prevMemoId = "";
			nextMemoId = "";
			if (memoIdList != null) {
				int i = 0;
				boolean pageMoved = false;
				String nextId = "";
				String prevId = "";
				for (i = 0; i < memoIdList.size(); i++) {
					nextId = memoIdList.get(i);
					if (!nextId.equals("")) {
						if (nextId.equals(memoId)) {
							prevMemoId = prevId;
							pageMoved = true;
						}
						else if (pageMoved == true) {
							nextMemoId = nextId;
							break;
						}
						else {
							prevId = nextId;
						}
					}
				}
			}
			// 前ページボタン
			ImageView prevImage = (ImageView)activity.findViewById(R.id.common_prev_image);
			TextView  prevText  = (TextView)activity.findViewById(R.id.common_prev_text);
			// Each side's controls are hidden when there is no neighbour. Otherwise they load that
			// neighbour without the slide animation, which is set only by flings.
			if (prevMemoId.equals("")) {
				prevImage.setVisibility(View.GONE);
				prevText.setVisibility(View.GONE);
			} else {
				prevImage.setOnClickListener(new NavClickListener(prevMemoId));
				prevText.setOnClickListener(new NavClickListener(prevMemoId));
			}
			// 次ページボタン
			ImageView nextImage = (ImageView)activity.findViewById(R.id.common_next_image);
			TextView  nextText  = (TextView)activity.findViewById(R.id.common_next_text);
			if (nextMemoId.equals("")) {
				nextImage.setVisibility(View.GONE);
				nextText.setVisibility(View.GONE);
			} else {
				nextImage.setOnClickListener(new NavClickListener(nextMemoId));
				nextText.setOnClickListener(new NavClickListener(nextMemoId));
			}
		}

		/**
		 * 電話メモ情報の表示を行う。
		 */
		private void showContent() {

			// A memo counts as loaded only when its parsed ID is non-empty; otherwise the error
			// page shows the message saved by parseResponse.
			if ((memoDetail != null) && (!memoDetail.getMemoId().equals(""))) {
				// Replacing the layout discards the earlier views, so every binding below must run
				// after this call.
				activity.setContentView(R.layout.gw_phonememo_view);	// リソースファイルのレイアウトを割り当て
				// ナビゲーションバーの表示
				String title = memoDetail.displayTitle;
				if (title.equals("")) {
					title = getString(R.string.gw_phonememo_view_title);
				}
				commonData.setNaviContents(
					activity,
					BitmapFactory.decodeResource(getResources(), R.drawable.icon_gw_phonememo),
					title, 0
				);
				// ナビゲーションバーのイベント設定
				commonData.setNaviListeners(
					activity,
					new OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent(GwPhoneMemoView.this, GwHome.class);
							// The home button opens GwHome with CLEAR_TOP and request code 0; the
							// second listener reloads the current memo.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							commonData.startActivityForResultChecked(getActivity(), intent, 0, true);
						}
					},
					new OnClickListener() {
						public void onClick(View v) {loadMemo();}
					}
				);
				// 「戻る」ボタン
				bindBackButton();
				// 「確認済」ボタンと「削除」ボタン
				bindCommitButton(memoDetail.getMemoId(), memoDetail.getConfirm());
				bindDeleteButton(memoDetail.getMemoId(), memoDetail.getConfirm());
				// 前後ページ切り替えボタンの設定とフリック操作の設定
				bindNavigation();
				// 通知日時
				bindDate(memoDetail.getCallerTime());
				// ステータス
				bindStatus(memoDetail.getConfirm());
				// 発信者
				bindCaller(memoDetail.getSenderName());
				// 発信先
				bindClient(memoDetail.getTitle());
				// 対応状況と電話番号
				bindCorrespondence(memoDetail.getReason(), memoDetail.getCallerNumber());
				// 用件本文
				bindBody(memoDetail.getBody());
				// ページスライド処理
				ScrollView sv = (ScrollView)activity.findViewById(R.id.gw_phonememo_view_scroll);
				// 1 (previous) slides in from the left and 2 (next) from the right, matching the
				// slide-out in onFling. Resetting to 0 stops later reloads from animating.
				if (slideDirection == 1) {
					sv.startAnimation(AnimationUtils.loadAnimation( activity, R.anim.slide_in_left));
				} else if (slideDirection == 2) {
					sv.startAnimation(AnimationUtils.loadAnimation( activity, R.anim.slide_in_right));
				}
				slideDirection = 0;
			} else {
				commonData.showErrorPage(activity, commonData.getResultCode(), "電話メモ", errorMessage);
			}
			// Runs on both branches, so loading is re-enabled even when the error page is shown.
			loadAllowed = true;
		}

		/**
		 * 用件本文をセットする。
		 * @param setup 用件本文
		 */
		private void bindBody(String setup) {
			TextView textView = (TextView)activity.findViewById(R.id.gw_phonememo_view_list_body);
			// E-mail addresses and web URLs in the body become links. The text is applied through
			// PopupHelper, built with the session, instead of setText.
			textView.setAutoLinkMask(Linkify.EMAIL_ADDRESSES | Linkify.WEB_URLS);
			PopupHelper popHelp = new PopupHelper(activity, commonData);
			popHelp.setText(setup);
			popHelp.applyTo(textView);
		}

		/**
		 * 類型(発信者情報) を指定のTextViewに設置する。
		 * @param setup 発信者情報
		 */
		private void bindCaller(String setup) {
			TextView caller = (TextView)activity.findViewById(R.id.gw_phonememo_view_list_caller);
			caller.setText(setup);
		}

		/**
		 * 類型(発信先情報) を指定のTextViewに設置する。
		 * @param setup 発信先情報
		 */
		private void bindClient(String setup) {
			TextView client = (TextView)activity.findViewById(R.id.gw_phonememo_view_list_client);
			client.setText(setup);
		}

		/**
		 * 対応状況と着信番号をセットする。
		 * @param setupCorr 対応状況
		 * @param setupNumber 着信番号
		 */
		private void bindCorrespondence(String setupCorr, String setupNumber) {
			TextView correspond = (TextView)activity.findViewById(R.id.gw_phonememo_view_list_correspondence);
			TextView callText   = (TextView)activity.findViewById(R.id.gw_phonememo_view_list_calltext);
			TextView number     = (TextView)activity.findViewById(R.id.gw_phonememo_view_list_number);
			correspond.setText(setupCorr);

			// 着信番号から電話番号部分を抽出
			String telephoneNumber = "";
			// Takes the first run that starts with 0 and is followed by digits, '-' or '|'. "TEL
			// 03-1234-5678" yields "03-1234-5678", while "123" has no match, so the number row is
			// hidden.
			Pattern pattern = Pattern.compile("0[0-9|-]+");
			Matcher matcher = pattern.matcher(setupNumber);
			if (matcher.find()) {telephoneNumber = matcher.group();}

			// 電話番号のない場合は電話番号部分を表示しない。
			if (telephoneNumber.equals("")) {
				callText.setVisibility(View.GONE);
				number.setVisibility(View.GONE);
			}
			else {
				PopupHelper popHelp = new PopupHelper(activity);
				popHelp.setText(telephoneNumber);
				popHelp.applyPhoneLink(number);
			}
		}

		/**
		 * 通知日時をセットする。
		 * @param date 通知日時
		 */
		private void bindDate(String date) {
			// The raw date is split with the listed separators by insertSeparators, then the
			// suffix resource is appended.
			date = commonData.insertSeparators(date, "/", "/", " ", ":", ":", "");
			TextView callDate = (TextView)activity.findViewById(R.id.gw_phonememo_view_list_date);
			callDate.setText(String.format("%s%s", date, getText(R.string.gw_phonememo_goro).toString()));
		}

		/**
		 * ステータスをセットする。
		 * @param confirm ステータス (0:未確認 1:確認済）
		 */
		private void bindStatus(String confirm) {
			TextView status = (TextView)activity.findViewById(R.id.gw_phonememo_view_list_status);
			// "1" shows the confirmed text in black; any other value shows the unconfirmed text in
			// red.
			if (confirm.equals("1")) {
				status.setText(getText(R.string.gw_phonememo_ok_confirm).toString());
				status.setTextColor(ResourcesCompat.getColor(getResources(), R.color.black, null));
			} else {
				status.setText(getText(R.string.gw_phonememo_no_confirm).toString());
				status.setTextColor(ResourcesCompat.getColor(getResources(), R.color.red, null));
			}
		}

		/**
		 * HTTP応答本文を解析し、メモ詳細情報またはエラーメッセージを設定する。
		 * @param input HTTP応答本文
		 * @return 処理結果コード（-1:接続失敗）
		 */
		private int parseResponse(InputStream input) {
			int status = commonData.mapResultCode(activity, commonData.getResultCode());

			// memoDetail is reset first, so a failed or error response leaves an empty memo, which
			// showContent treats as an error.
			memoDetail = new MemoParser();
			if (input == null) {		// HTTP接続成否の判定
				// Codes 9, 2, 10 and 7 read only the server message. handleResultCode returns true
				// for 2, 9 and 10, so showContent then finds an empty memo ID and shows the error
				// page with that message. Code 7 leads to logout instead.
				status = -1;
			} else if((status == 9)||
			   		  (status == 2)||
			   		  (status == 10)) {
				XmlParser parser = new XmlParser();
				errorMessage = commonData.urlDecode(parser.parseText(input, "UTF-8", "result", "message"));
			} else if (status == 7) {
				XmlParser parser = new XmlParser();
				errorMessage = commonData.urlDecode(parser.parseText(input, "UTF-8", "result", "message"));
			} else {
				// Any other code is parsed as memo XML; a parse failure becomes -1, the
				// connection-failure code.
				if (!memoDetail.parse(commonData, input)) {
					status = -1;
				}
			}
			// ストリーム解放
			try {
				// The stream is closed here in every branch, before the task disconnects the
				// connection.
				if (input != null) {input.close();}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return status;
		}

		/**
		 * 電話メモ詳細情報を取得するためのXML応答をパースする。
		 * @param line XML応答
		 * @return true:成功 false:失敗
		 */
		private boolean parseMemoDetail(String line) {
			boolean retFlg = false;
			if (line != null) {
				// Returns true for any non-null string; parse's outcome is not checked here but by
				// showContent through the memo ID.
				retFlg = true;
				memoDetail = new MemoParser();
				memoDetail.parse(commonData, line);
			}
			return retFlg;
		}

		/**
		 * 通信結果に応じて処理を行う。
		 * @param result 通信結果
		 * @return boolean true:正常な場合 false:異常な場合
		 */
		private boolean handleResultCode(int result) {
			String errMsg;
			// -1 and 8 show an error page, while 4 and 7 clear the session and log out. 2 and
			// every other code, including 9 and 10, return true and lead to showContent.
			switch(result) {
			case 2:
				return true;
			case -1:		// 接続失敗
				errMsg = getText(R.string.emsg_1001).toString();	// メッセージ文字列
				commonData.showErrorPage(activity, commonData.getResultCode(), getText(R.string.emsg_0000).toString(), errMsg);
				return false;
			case 4:
				showError(getText(R.string.emsg_0002).toString());
				return false;
			case 7:
				showError(errorMessage);
				return false;
			case 8:
				errMsg = getText(R.string.emsg_1000).toString();	// メッセージ文字列
				commonData.showErrorPage(activity, commonData.getResultCode(), getText(R.string.emsg_0000).toString(), errMsg);
				return false;
			}
			return true;
		}

		/**
		 * 内部クラスからの呼び出し用Getter
		 * @return 呼び出し元Activityクラス
		 */
		private Activity getActivity() {return activity;}

		/**
		 * 用件確認ボタン押下時のイベントリスナー
		 *
		 */
		private class ConfirmClickListener implements OnClickListener {
			String memoId = "";
			public ConfirmClickListener(String setup) {
				memoId = setup;
			}
			@Override
			public void onClick(View v) {
				// A confirm still in progress is cancelled before a new one starts for the ID
				// captured when the button was bound.
				if (confirmTask != null) {			// 確認処理中なら中断する。
					confirmTask.cancel(true);
				}
				confirmTask = null;
				// 処理実行
				String nextUrl = commonData.buildUrl(getActivity().getText(R.string.url_gw_phonememo_confirm).toString());
				confirmTask = new ConfirmMemoTask(getActivity(), nextUrl);
				confirmTask.execute(memoId);
			}
		}

		/**
		 * 移動（前／次）ボタン押下時のイベントリスナー
		 *
		 */
		private class NavClickListener implements OnClickListener {
			String memoId = "";
			public NavClickListener(String setup) {
				memoId = setup;
			}
			@Override
			public void onClick(View v) {
				// 処理実行
				GwPhoneMemoView.this.memoId = memoId;
				loadMemo();
			}
		}

		/**
		 * 電話メモ削除ボタン押下時のイベントリスナー
		 *
		 */
		private class DeleteClickListener implements OnClickListener {
			String memoId = "";

			/**
			 * コンストラクタ
			 * @param setup メモID
			 */
			public DeleteClickListener(String setup) {
				memoId = setup;
			}
			public void onClick(View v) {
				// Deletion starts only from the dialog's OK button; Cancel just closes the dialog.
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());	// ダイアログ(confirm)作成
				builder.setTitle(getActivity().getText(R.string.common_confirm).toString());
				builder.setMessage(getActivity().getText(R.string.msg_confirm_delete).toString());
				// 削除ボタン
				builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// A delete still in progress is cancelled so that only one delete task
						// runs at a time.
						if (deleteTask != null) {
							deleteTask.cancel(true);
						}
						deleteTask = null;
						// 処理実行
						String nextUrl = commonData.buildUrl(getActivity().getText(R.string.url_gw_phonememo_delete).toString());
						deleteTask = new DeleteMemoTask(getActivity(), nextUrl);
						deleteTask.execute(memoId);
					}
				});
				// キャンセルボタン
				builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {}
				});
				builder.create().show();
			}
		}
	}
}
