/*
 * Shows the details of one inquiry case loaded from a server, and lets the user move to the
 * neighbouring case in a comma-separated ID list by tapping arrows or by swiping sideways.
 * onCreate reads the session and IDs from the Intent, then CaseDetailBinder.startFetch starts a
 * DetailLoadTask. That task posts case_id in the background and has the binder parse the reply.
 * Back on the UI thread it checks the result code and then either fills every field or moves to an
 * error or logout result. The static session and HTTP helper are shared with the inner classes.
 * The binder's loadable flag keeps fetches one at a time, and slideDirection carries a swipe from
 * onFling to the slide-in animation in bindDetail.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TextView.BufferType;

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

import app.xml.CaseDetailParser;

import app.form.LoginSession;

import page.PageInfo;

import popup.PopupHelper;

import app.form.XmlParser;

/**
 * The activity is its own gesture listener, so a fling anywhere on the screen can switch cases.
 */
public class SfaCustCaseView extends Activity implements OnGestureListener {
	// サーバ通信に必要な情報
	// 共通情報
	public static LoginSession dlgCommonInfo;

	// 接続管理
	public static PageInfo dlgHttpClient;

	// お問合せ明細取得スレッド
	// 受信クラス
	public DetailLoadTask detailTask = null;

	// 画面クラス
	public CaseDetailBinder viewHelper = null;

	// 画面で使用する情報
	public String caseId = ""; // 表示対象のお問合せID
	/**
	 * Stays null when the CustCaseIds extra is missing or empty, and bindNavigation then hides
	 * both arrows.
	 */
	public List<String> caseIds = null; // お問合せID一覧
	public GestureDetector gestureDetector = null;
	/**
	 * Set by onFling, then read and reset to 0 by bindDetail, so only the bind that follows a
	 * swipe animates.
	 */
	public int slideDirection = 0; // vスライド表示用 0=なし 1=右→左 2=左→右
	/**
	 * Recomputed by bindNavigation on every bind; an empty string means there is no previous case.
	 */
	public String prevCaseId = ""; // お問合せID一覧に含まれる前のお問合せID
	/**
	 * An empty string means there is no next case; onFling and the arrow setup both test for it.
	 */
	public String nextCaseId = ""; // お問合せID一覧に含まれる次のお問合せID
	/**
	 * Written by onFling and copied into caseId 300 ms later, once the slide-out animation has
	 * played.
	 */
	public String pendingCaseId = ""; // 次に表示するお問合せID

	/**
	 * Normal view dispatch runs first, so scrolling and clicks still work, then the gesture
	 * detector sees the same event; the value returned is the activity's own onTouchEvent result,
	 * not the dispatch result.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		super.dispatchTouchEvent(event);

		gestureDetector.onTouchEvent(event);

		return onTouchEvent(event);
	}

	/**
	 * A child screen's reply may carry an updated session and a logout request; with no data
	 * Intent nothing happens.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean logoutFlag = false;
		String logoutMsg = "";

		if (data != null) {
			LoginSession tmpCommon = (LoginSession) data.getSerializableExtra("LibCommon");
			if (tmpCommon != null) {
				SfaCustCaseView.dlgCommonInfo = tmpCommon;
				// Forwards the new session as this activity's own result, still without logout, so
				// the caller also gets it.
				setResult(Activity.RESULT_CANCELED, new Intent().putExtra("LogoutFlag", false).putExtra("ErrorMsg", "").putExtra("LibCommon", tmpCommon));
			}
			if (data.getCharSequenceExtra("ErrorMsg") != null) {
				logoutMsg = data.getCharSequenceExtra("ErrorMsg").toString();
			}
			logoutFlag = data.getBooleanExtra("LogoutFlag", false);
		}
		// A logout request is acted on only once the binder exists, through showError with the
		// returned message.
		if (viewHelper != null) {
			if (logoutFlag) {
				viewHelper.showError(logoutMsg);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be called before setContentView, because window features cannot be requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Placeholder layout; bindDetail replaces it with the real detail layout once data has
		// arrived.
		setContentView(R.layout.noview);

		Intent intent = getIntent();

		// 前画面から引き継ぐ情報
		dlgCommonInfo = (LoginSession) intent.getSerializableExtra("LibCommon");
		// The HTTP helper is created once and kept in a static field across instances of this
		// activity.
		if (dlgHttpClient == null) {
			dlgHttpClient = new PageInfo(0, 0, 0);
		}

		this.caseId = intent.getStringExtra("CustCaseId");
		String idString = intent.getStringExtra("CustCaseIds");
		if (idString == null) {
			idString = "";
		}
		// For example "A1,B2,,C3" becomes [A1, B2, "", C3], and bindNavigation skips the empty
		// entry; trailing empty entries are dropped by split, so "A1,B2," gives [A1, B2].
		if (!idString.equals("")) {
			this.caseIds = new ArrayList<String>();
			String[] ids = idString.split(",");
			this.caseIds.addAll(Arrays.asList(ids));
		}

		if (this.viewHelper == null) {
			this.viewHelper = new CaseDetailBinder(this);
		}
		// The activity itself is passed as the listener, so onFling below receives the swipes fed
		// in by dispatchTouchEvent.
		this.gestureDetector = new GestureDetector(this, this);

		// 取得処理実行
		if (dlgCommonInfo == null) {
			// 不正なアクセス
			this.viewHelper.showError(this.getText(R.string.emsg_0002).toString());
		} else {
			// The first fetch runs only when a session came with the Intent; otherwise showError
			// is given emsg_0002.
			this.viewHelper.startFetch();
		}
	}

	/**
	 * オプションメニュー生成
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// XMLにてメニューを定義
		MenuInflater inflater = getMenuInflater();
		// Builds the menu whose reload and logout items are handled in onOptionsItemSelected.
		inflater.inflate(R.menu.basis, menu);

		return true;
	}

	@Override
	public boolean onDown(MotionEvent ev) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

		// Horizontal travel under 400 raw pixels either way is ignored: a 250 px drag returns
		// false, while a 450 px drag goes on. The direction is then taken from the velocity sign,
		// not from the distance.
		if (e2.getRawX() - e1.getRawX() > -400 && e2.getRawX() - e1.getRawX() < 400) {
			return false;
		}

		Animation animation = null;
		// A rightward fling shows the previous case and sets slideDirection 1; a leftward fling
		// shows the next case and sets slideDirection 2. If there is no such neighbour, nothing is
		// animated.
		if (velocityX > 0.0f) {
			// Ｘ＋方向に移動（→）
			if (this.prevCaseId.equals("")) {
				return false;
			} else {
				animation = AnimationUtils.loadAnimation(SfaCustCaseView.this, R.anim.slide_out_right);
				pendingCaseId = this.prevCaseId;
				this.slideDirection = 1; // 右→左
			}
		} else {
			// Ｘ−方向に移動 (←）
			if (this.nextCaseId.equals("")) {
				return false;
			} else {
				animation = AnimationUtils.loadAnimation(SfaCustCaseView.this, R.anim.slide_out_left);
				pendingCaseId = this.nextCaseId;
				this.slideDirection = 2; // 左→右
			}
		}

		// fillAfter keeps the old content in its slid-out position until bindDetail starts the
		// slide-in animation.
		animation.setFillAfter(true);
		ScrollView layout = findViewById(R.id.sfa_custcase_view_scroll);
		layout.startAnimation(animation);

		// The Handler is created when the TimerTask is built on the UI thread, so the posted
		// Runnable runs on the UI thread even though run fires on the timer's thread.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public Handler handler = new Handler();

			@Override
			public void run() {
				// Cancelling inside the single run lets the timer thread end after this one task.
				timer.cancel();
				handler.post(new Runnable() {
					public void run() {
						caseId = pendingCaseId;
						// startFetch ignores the call while another fetch is pending (loadable
						// false).
						viewHelper.startFetch();
					}
				});
			}
		}, 300);

		return false;
	}

	/**
	 * On Back, cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, which
	 * dismisses the progress dialog; super then handles the key as usual.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 戻るボタン押下時に処理中スレッドを停止させる。
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (this.detailTask != null) {
				this.detailTask.cancel(true);
			}
			this.detailTask = null;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onLongPress(MotionEvent ev) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_reload:
			// Reload uses the same loadable gate as every other fetch.
			if (this.viewHelper != null) {
				this.viewHelper.startFetch();
			}
			break;

		case R.id.menu_logout:
			// ログアウト処理
			if (this.viewHelper != null) {
				// Logout clears the stored SSO cookie and domain, then showError("") clears the
				// session and sets a logout result with an empty message.
				SfaCustCaseView.dlgCommonInfo.saveSsoCookie(this.viewHelper.activity, "");
				SfaCustCaseView.dlgCommonInfo.saveSsoDomain(this.viewHelper.activity, "");
				this.viewHelper.showError("");
			}
			break;
		}

		// Returns true for every item, including ones not listed.
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent ev) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent ev) {
		return false;
	}

	/**
	 * お問合せ明細画面表示処理.
	 */
	public class CaseDetailBinder {
		/**
		 * The screen that all views are looked up in; the activity passes itself, so it is the
		 * same object as SfaCustCaseView.this.
		 */
		public Activity activity = null;

		// 追加情報
		public String detailUrl = "";
		/**
		 * Filled by parseResponse for message-type replies, then shown by checkResultCode code 7
		 * and by bindDetail's error page.
		 */
		public String errorMessage = ""; // エラーメッセージ
		/**
		 * Replaced by a new parser on every parseResponse call, so a failed parse does not leave
		 * the previous case's data.
		 */
		public CaseDetailParser caseDetail = new CaseDetailParser();
		/**
		 * True when no fetch is pending; startFetch clears it and the UI-thread result handling
		 * sets it again.
		 */
		public boolean loadable = true;

		/**
		 * コンストラクタ
		 * 
		 * @param activity
		 *            画面
		 */
		public CaseDetailBinder(Activity activity) {
			// 呼び出し元画面を保持
			this.activity = activity;

			// 戻り値をセット
			Intent data = new Intent();
			// Default result, so that if the screen closes with nothing else set, the caller gets
			// no logout and the current session back.
			data.putExtra("LogoutFlag", false);
			data.putExtra("ErrorMsg", "");
			data.putExtra("LibCommon", dlgCommonInfo);
			activity.setResult(Activity.RESULT_CANCELED, data);
		}

		/**
		 * お問合せ明細表示.
		 */
		public final void bindDetail() {
			// An empty case ID after parsing means no matching case: an error page with the server
			// message is shown, and loadable is reset so reload can be tried again.
			if (this.caseDetail == null || this.caseDetail.getCaseId().equals("")) {
				// 合致するデータが存在しない場合
				dlgCommonInfo.showErrorPage(this.activity, dlgCommonInfo.getResultCode(), "問合せ",
						this.errorMessage);
				this.loadable = true;
				return;
			}

			// A fresh layout on each bind must come before every findViewById below; it also
			// leaves the solution and history containers empty, so rows do not pile up across
			// reloads.
			this.activity.setContentView(R.layout.sfa_custcase_view);

			// 共通処理
			dlgCommonInfo.setNaviContents(this.activity,
					BitmapFactory.decodeResource(getResources(), R.drawable.icon_sfa_custcase),
					this.caseDetail.getDisplayTitle(), 0);
			// The first listener goes to SfaHome with CLEAR_TOP and request code 0; the second
			// reloads the current case.
			dlgCommonInfo.setNaviListeners(this.activity, new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(SfaCustCaseView.this, SfaHome.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					dlgCommonInfo.startActivityForResultChecked(CaseDetailBinder.this.activity, intent, 0, true);
				}
			}, new OnClickListener() {
				@Override
				public void onClick(View v) {
					// 再読み込み
					startFetch();
				}
			});

			// 戻りボタン
			bindBackButton();

			// 次へ・前へ
			bindNavigation();

			// お問合せID
			setCaseId(this.caseDetail.getDisplayId());

			// お問い合わせ件名
			setTitle(this.caseDetail.getDetailSubject());

			// ステータス
			setStatus(this.caseDetail.getStatusName());

			// 起票者
			setOrigin(this.caseDetail.getSourceName());

			// 受付日時
			setOpenedAt(this.caseDetail.getOpenedAt());

			// 完了日時
			setClosedAt(this.caseDetail.getClosedAt());

			// 対応者所属グループ
			setOwnerGroup(this.caseDetail.getProjectName());

			// 対応者
			setOwner(this.caseDetail.getOwnerUserName());

			// お客様
			setCustomer(this.caseDetail.getCustomerId(), this.caseDetail.getCustomerName(),
					this.caseDetail.getCustomerLink());

			// 担当者
			setManager(this.caseDetail.getManagerId(), this.caseDetail.getManagerName(),
					this.caseDetail.getManagerLink());

			// お電話番号
			setPhone(this.caseDetail.getManagerPhoneNumber());

			// E-mail
			setMailAddress(this.caseDetail.getManagerMailAddress());

			// 優先度
			setImportant(this.caseDetail.getPriorityName());

			// 内容
			setDetailDescription(this.caseDetail.getDetailDescription());

			// 登録
			setCreated(this.caseDetail.getCreatedByName(), this.caseDetail.getCreatedAtFormat());

			// 最終更新
			setUpdated(this.caseDetail.getUpdatedByName(), this.caseDetail.getUpdatedAtFormat());

			// 関連ナレッジ
			bindSolutions(this.caseDetail.getSolutions());

			// 処理履歴
			bindHistory(this.caseDetail.getHistories());

			// The slide-in mirrors the slide-out: direction 1 (previous case) enters from the left
			// and direction 2 enters from the right. Resetting to 0 keeps a later reload or arrow
			// tap from animating.
			ScrollView layout = this.activity.findViewById(R.id.sfa_custcase_view_scroll);
			if (SfaCustCaseView.this.slideDirection == 1) {
				// Ｘ＋方向に移動（→）
				Animation animation = AnimationUtils.loadAnimation(this.activity, R.anim.slide_in_left);
				layout.startAnimation(animation);
			} else if (SfaCustCaseView.this.slideDirection == 2) {
				// Ｘ－方向に移動（←）
				Animation animation = AnimationUtils.loadAnimation(this.activity, R.anim.slide_in_right);
				layout.startAnimation(animation);
			}
			SfaCustCaseView.this.slideDirection = 0;

			this.loadable = true;
		}

		/**
		 * サーバからの応答データを解析する.
		 * 
		 * @param stream
		 *            データ
		 * @return int 結果コード
		 */
		public final int parseResponse(InputStream stream) {
			// エラーコードを編集
			int result = dlgCommonInfo.mapResultCode(this.activity, dlgCommonInfo.getResultCode());

			// 明細情報
			this.caseDetail = new CaseDetailParser();

			// Runs on the background thread from doInBackground; a null stream gives -1, which
			// checkResultCode turns into the no-response error page.
			if (stream == null) {
				result = -1;
			} else {
				// For codes 2, 7, 9 and 10 the body is read only for the URL-decoded text of
				// message inside result, and caseDetail stays the empty parser; any other code
				// parses the full detail, and a parse failure gives -1.
				switch (result) {
				case 2:
				case 7:
				case 9:
				case 10:
					XmlParser parser = new XmlParser();
					String tmpStr = parser.parseText(stream, "UTF-8", "result", "message");
					this.errorMessage = dlgCommonInfo.urlDecode(tmpStr);
					break;
				default:
					if (!this.caseDetail.parseDetail(dlgCommonInfo, stream)) {
						result = -1;
					}
					break;
				}
			}
			// The stream is closed here on every path, so the caller must not read it afterwards;
			// a close failure is only printed and does not change the result.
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
		 * 結果コードを確認する.
		 * 
		 * @param result
		 *            結果コード
		 * @return boolean 処理結果 true:続行 false:中断
		 */
		public final boolean checkResultCode(int result) {
			// Returns false for -1, 4, 7 and 8, and true for 2 and any code not listed, which then
			// goes to bindDetail. Codes -1 and 8 show an error page (emsg_1001 and emsg_1000),
			// while 4 and 7 go through showError with emsg_0002 or the server message.
			boolean resultFlag = true;

			switch (result) {
			case -1: // 応答なし
				dlgCommonInfo.showErrorPage(this.activity, dlgCommonInfo.getResultCode(),
						SfaCustCaseView.this.getText(R.string.emsg_0000).toString(),
						SfaCustCaseView.this.getText(R.string.emsg_1001).toString());
				resultFlag = false;
				break;
			case 2:
				break;
			case 4:
				showError(SfaCustCaseView.this.getText(R.string.emsg_0002).toString());
				resultFlag = false;
				break;
			case 7:
				showError(this.errorMessage);
				resultFlag = false;
				break;
			case 8:
				dlgCommonInfo.showErrorPage(this.activity, dlgCommonInfo.getResultCode(),
						SfaCustCaseView.this.getText(R.string.emsg_0000).toString(),
						SfaCustCaseView.this.getText(R.string.emsg_1000).toString());
				resultFlag = false;
				break;
			default:
				break;
			}

			return resultFlag;
		}

		/**
		 * お問合せ明細を取得する.
		 */
		public final void startFetch() {
			// loadable blocks a second fetch while one is pending. bindDetail sets it back to
			// true, or onPostExecute when the result code check fails.
			if (this.loadable) {
				this.loadable = false;

				// A non-zero logged-out state goes straight to showError with an empty message,
				// and no task is started.
				if (dlgCommonInfo.isLoggedOut(this.activity) != 0) {
					// ログイン前の場合
					showError("");
					return;
				}
				// The URL is built from a string resource by the session on each fetch.
				this.detailUrl = dlgCommonInfo.buildUrl(this.activity.getText(R.string.url_sfa_custcase_detail)
						.toString());

				// Stored on the activity so the Back key handler can cancel it.
				SfaCustCaseView.this.detailTask = new DetailLoadTask(this.activity, this.detailUrl);
				// caseId is read here, when execute is called, so later changes to it do not
				// affect this request.
				SfaCustCaseView.this.detailTask.execute(caseId);
			}
		}

		/**
		 * エラー画面に遷移.
		 * 
		 * @param message
		 *            エラーメッセージ
		 */
		public final void showError(String message) {
			// Without a session only the logout result is set; otherwise all stored session data
			// is cleared first, then the logout result is set with the same session and message.
			if (dlgCommonInfo == null) {
				LoginSession.setLogoutResult(this.activity, null, message);
				return;
			}
			// 内部データを削除
			dlgCommonInfo.clearAllSessionData(this.activity);

			// ログインに戻る
			dlgCommonInfo.setLogoutResult(this.activity, dlgCommonInfo, message);
		}

		/**
		 * 戻るボタン.
		 */
		public final void bindBackButton() {
			// Back simply finishes the activity, leaving whatever result was last set for the
			// caller.
			Button button = this.activity.findViewById(R.id.button_back);
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// 画面終了
					CaseDetailBinder.this.activity.finish();
				}
			});
		}

		/**
		 * 前へ・次へアイコンをクリック可能にする.
		 */
		public final void bindNavigation() {
			// 次へ・前へ
			SfaCustCaseView.this.prevCaseId = "";
			// The loop skips empty IDs; the previous ID is the last non-empty one before the first
			// match, and the next ID is the first non-empty one after it. For [A, B, C] and caseId
			// B this gives A and C; for caseId A it gives "" and B; if caseId is not in the list,
			// both stay empty.
			SfaCustCaseView.this.nextCaseId = "";
			if (SfaCustCaseView.this.caseIds != null) {
				int count = SfaCustCaseView.this.caseIds.size();
				boolean found = false;
				String lastCaseId = "";
				for (int i = 0; i < count; i++) {
					String id = SfaCustCaseView.this.caseIds.get(i);
					if (!id.equals("")) {
						if (id.equals(SfaCustCaseView.this.caseId)) {
							SfaCustCaseView.this.prevCaseId = lastCaseId;
							found = true;
						} else {
							if (found) {
								SfaCustCaseView.this.nextCaseId = id;
								break;
							} else {
								lastCaseId = id;
							}
						}
					}
				}
			}

			// 前へ
			ImageView prevImage = this.activity.findViewById(R.id.common_prev_image);
			TextView prevText = this.activity.findViewById(R.id.common_prev_text);
			// With no neighbour, both the arrow image and its text are hidden; otherwise each gets
			// a listener holding the ID found now.
			if (SfaCustCaseView.this.prevCaseId.equals("")) {
				prevImage.setVisibility(android.view.View.GONE);
				prevText.setVisibility(android.view.View.GONE);
			} else {
				prevImage.setOnClickListener(new CaseNavListener(SfaCustCaseView.this.prevCaseId));
				prevText.setOnClickListener(new CaseNavListener(SfaCustCaseView.this.prevCaseId));
			}

			// 次へ
			ImageView nextImage = this.activity.findViewById(R.id.common_next_image);
			TextView nextText = this.activity.findViewById(R.id.common_next_text);
			if (SfaCustCaseView.this.nextCaseId.equals("")) {
				nextImage.setVisibility(android.view.View.GONE);
				nextText.setVisibility(android.view.View.GONE);
			} else {
				nextImage.setOnClickListener(new CaseNavListener(SfaCustCaseView.this.nextCaseId));
				nextText.setOnClickListener(new CaseNavListener(SfaCustCaseView.this.nextCaseId));
			}
		}

		/**
		 * お問合せID.
		 */
		public final void setCaseId(String data) {
			TextView textView = this.activity.findViewById(R.id.sfa_custcase_view_custcase_id);
			textView.setText(data);
		}

		/**
		 * お問合せ件名.
		 * 
		 * @param data
		 *            データ
		 */
		public final void setTitle(String data) {
			TextView textView = this.activity.findViewById(R.id.sfa_custcase_view_title);
			textView.setText(data);
		}

		/**
		 * ステータス.
		 * 
		 * @param data
		 *            データ
		 */
		public final void setStatus(String data) {
			TextView textView = this.activity.findViewById(R.id.sfa_custcase_view_status);
			textView.setText(data);
		}

		/**
		 * 起票者.
		 * 
		 * @param data
		 *            データ
		 */
		public final void setOrigin(String data) {
			TextView textView = this.activity.findViewById(R.id.sfa_custcase_view_origin);
			textView.setText(data);
		}

		/**
		 * 受付日時.
		 * 
		 * @param data
		 *            データ
		 */
		public final void setOpenedAt(String data) {
			// Open and close times pass the same separator arguments; solution and history dates
			// below also pass ":" for the time parts.
			String tmpData = dlgCommonInfo.insertSeparators(data, "/", "/", " ", "", "", "");
			TextView textView = this.activity.findViewById(R.id.sfa_custcase_view_opened_at);
			textView.setText(tmpData);
		}

		/**
		 * 完了日時.
		 * 
		 * @param data
		 *            データ
		 */
		public final void setClosedAt(String data) {
			String tmpData = dlgCommonInfo.insertSeparators(data, "/", "/", " ", "", "", "");
			TextView textView = SfaCustCaseView.this.findViewById(R.id.sfa_custcase_view_closed_at);
			textView.setText(tmpData);
		}

		/**
		 * 対応者所属グループ.
		 * 
		 * @param data
		 *            データ
		 */
		public final void setOwnerGroup(String data) {
			TextView textView = this.activity.findViewById(R.id.sfa_custcase_view_owner_group);
			textView.setText(data);
		}

		/**
		 * 対応者.
		 * 
		 * @param data
		 *            データ
		 */
		public final void setOwner(String data) {
			TextView textView = this.activity.findViewById(R.id.sfa_custcase_view_owner);
			textView.setText(data);
		}

		/**
		 * お客様.
		 * 
		 * @param id
		 *            お客様ID
		 * @param name
		 *            お客様名称
		 * @param link
		 *            リンク可
		 */
		public final void setCustomer(String id, String name, String link) {
			// The customer becomes a link only when the ID and name are both non-empty and the
			// link flag is exactly "true".
			TextView textView = this.activity.findViewById(R.id.sfa_custcase_view_customer);
			// テキストをセット
			textView.setText(name);
			// お客様IDがある場合にリンクをセット
			if (!id.equals("") && !name.equals("") && link.equals("true")) {
				// The span covers the whole name so it is drawn as a link; the click itself is
				// handled by the LinkClickListener set below, with type 0.
				Spannable spannableString = Spannable.Factory.getInstance().newSpannable(textView.getText());
				URLSpan urlSpan = new URLSpan("dummy");
				spannableString.setSpan(urlSpan, 0, textView.getText().length(),
						spannableString.getSpanFlags(urlSpan));
				textView.setText(spannableString, BufferType.SPANNABLE);
				textView.setOnClickListener(new LinkClickListener(id, 0));
			}
		}

		/**
		 * 担当者.
		 * 
		 * @param id
		 *            担当者ID
		 * @param name
		 *            担当者名称
		 * @param link
		 *            リンク可
		 */
		public final void setManager(String id, String name, String link) {
			TextView textView = this.activity.findViewById(R.id.sfa_custcase_view_manager);
			// テキストをセット
			textView.setText(name);
			// 担当者IDがある場合にリンクをセット
			if (!id.equals("") && !name.equals("") && link.equals("true")) {
				Spannable spannableString = Spannable.Factory.getInstance().newSpannable(textView.getText());
				URLSpan urlSpan = new URLSpan("dummy");
				spannableString.setSpan(urlSpan, 0, textView.getText().length(),
						spannableString.getSpanFlags(urlSpan));
				textView.setText(spannableString, BufferType.SPANNABLE);
				// Type 1 opens the manager screen with this ID.
				textView.setOnClickListener(new LinkClickListener(id, 1));
			}
		}

		/**
		 * お電話番号.
		 * 
		 * @param data
		 *            データ
		 */
		public final void setPhone(String data) {
			TextView textView = this.activity.findViewById(R.id.sfa_custcase_view_phone);
			// The phone and mail fields hand their text to PopupHelper, which applies it together
			// with its link handling to the view.
			PopupHelper helper = new PopupHelper(this.activity);
			helper.setText(data);
			helper.applyPhoneLink(textView);
		}

		/**
		 * E-mail.
		 * 
		 * @param data
		 *            データ
		 */
		public final void setMailAddress(String data) {
			TextView textView = this.activity.findViewById(R.id.sfa_custcase_view_mail_address);
			PopupHelper helper = new PopupHelper(this.activity);
			helper.setText(data);
			helper.applyMailLink(textView);
		}

		/**
		 * 優先度.
		 * 
		 * @param data
		 *            データ
		 */
		public final void setImportant(String data) {
			TextView textView = this.activity.findViewById(R.id.sfa_custcase_view_important);
			textView.setText(data);
		}

		/**
		 * 内容.
		 * 
		 * @param data
		 *            データ
		 */
		public final void setDetailDescription(String data) {
			TextView textView = this.activity.findViewById(R.id.sfa_custcase_view_detail_description);
			// The auto-link mask is set before the helper applies the text, because the mask
			// affects only text set after it.
			textView.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
			PopupHelper helper = new PopupHelper(this.activity, dlgCommonInfo);
			helper.setText(data);
			helper.applyTo(textView);

		}

		/**
		 * 登録者・登録日時.
		 * 
		 * @param username
		 *            ユーザ名
		 * @param updatedAt
		 *            日時
		 */
		public final void setCreated(String username, String updatedAt) {
			// The name and time are joined with a single space, so an empty name leaves a leading
			// space.
			String text = username + " " + updatedAt;
			TextView textView = this.activity.findViewById(R.id.sfa_custcase_view_created);
			textView.setText(text);
		}

		/**
		 * 更新者・更新日時.
		 * 
		 * @param username
		 *            ユーザ名
		 * @param updatedAt
		 *            日時
		 */
		public final void setUpdated(String username, String updatedAt) {
			String text = username + " " + updatedAt;
			TextView textView = this.activity.findViewById(R.id.sfa_custcase_view_updated);
			textView.setText(text);
		}

		/**
		 * 関連ナレッジ.
		 * 
		 * @param solutions
		 *            ナレッジ一覧
		 */
		@SuppressLint("InflateParams")
		public final void bindSolutions(List<CaseDetailParser.SolutionEntry> solutions) {
			// An empty list hides the whole solution section; otherwise one row is inflated per
			// entry and appended to the container.
			int count = solutions.size();
			if (count > 0) {
				String message = "";
				// 画面にデータを表示する
				LayoutInflater inflater = (LayoutInflater) this.activity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				LinearLayout container = SfaCustCaseView.this.findViewById(R.id.sfa_custcase_view_layout_solutionlist);
				for (int i = 0; i < count; i++) {
					View layout = inflater.inflate(R.layout.sfa_custcase_view_solution_item, null);
					String solutionId = solutions.get(i).getSolutionId();
					String solutionName = solutions.get(i).getSolutionName();
					// 件名
					TextView titleView = layout.findViewById(R.id.sfa_custcase_view_solution_item_title);
					titleView.setText(solutionName);
					// The title becomes a type 2 link only when both the solution name and ID are
					// non-empty.
					if (!solutionName.equals("") && !solutionId.equals("")) {
						Spannable stringSpan = Spannable.Factory.getInstance().newSpannable(titleView.getText());
						URLSpan urlSpan = new URLSpan("dummy");
						stringSpan.setSpan(urlSpan, 0, titleView.getText().length(), stringSpan.getSpanFlags(urlSpan));
						titleView.setText(stringSpan, BufferType.SPANNABLE);
						titleView.setOnClickListener(new LinkClickListener(solutionId, 2));
					}

					// ナレッジステータス名
					String status = solutions.get(i).getStatusName();
					TextView statusView = (TextView) layout.findViewById(R.id.sfa_custcase_view_solution_item_status);
					// Reset for each row, so an entry with no status shows an empty line instead
					// of the previous row's status.
					message = "";
					if (!status.equals("")) {
						message = "状況  ：" + " " + status;
					}
					statusView.setText(message);

					// 最終更新者
					TextView userView = layout.findViewById(R.id.sfa_custcase_view_solution_item_user);
					message = String.format("最終更新 ：" + " " + "%s", solutions.get(i).getCreateUserName());
					userView.setText(message);

					// 更新日
					TextView dateView = layout.findViewById(R.id.sfa_custcase_view_solution_item_date);
					message = dlgCommonInfo.insertSeparators(solutions.get(i).getUpdatedAt(), "/", "/", " ", ":", ":",
							"");
					dateView.setText(message);

					container.addView(layout);

					// A divider goes between rows but not after the last: 3 entries give row,
					// divider, row, divider, row, which is 5 views.
					if (count != i + 1) {
						TextView dummyView = (TextView) inflater.inflate(R.layout.common_divider, null);
						dummyView.setLayoutParams(
								new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
						container.addView(dummyView);
					}
				}
			} else {
				ConstraintLayout layout = (ConstraintLayout) SfaCustCaseView.this
						.findViewById(R.id.sfa_custcase_view_layout_solution);
				layout.setVisibility(android.view.View.GONE);
			}
		}

		/**
		 * 処理履歴.
		 * 
		 * @param histories
		 *            履歴一覧
		 */
		@SuppressLint("InflateParams")
		public final void bindHistory(List<CaseDetailParser.HistoryEntry> histories) {
			int count = histories.size();
			// The section title is set from a resource even when the list is empty and the section
			// is then hidden.
			TextView textView = this.activity.findViewById(R.id.sfa_common_view_layout_history_title);
			String text1 = this.activity.getResources().getString(R.string.sfa_custcase_view_layout_historylist);
			textView.setText(text1);
			if (count > 0) {
				// 画面にデータを表示する
				LayoutInflater inflater = (LayoutInflater) this.activity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				LinearLayout container = SfaCustCaseView.this
						.findViewById(R.id.sfa_common_view_layout_history_list);
				// Rows and dividers follow the same pattern as bindSolutions; the textView
				// variable is reused for each row's fields.
				for (int i = 0; i < count; i++) {
					View layout = inflater.inflate(R.layout.sfa_custcase_view_history_item, null);

					// 件名
					String one = histories.get(i).getTitle();
					textView = layout.findViewById(R.id.sfa_custcase_view_history_item_title);
					textView.setText(one);

					// 更新者
					one = String.format("更新 ：" + " " + "%s", histories.get(i).getActionUserName());
					textView = layout.findViewById(R.id.sfa_custcase_view_history_item_username);
					textView.setText(one);

					// 更新日
					one = dlgCommonInfo.insertSeparators(histories.get(i).getCreatedAt(), "/", "/", " ", ":", ":",
							null);
					textView = layout.findViewById(R.id.sfa_custcase_view_history_item_updated_at);
					textView.setText(one);

					container.addView(layout);

					if (count != i + 1) {
						TextView dummyView = (TextView) inflater.inflate(R.layout.common_divider, null);
						dummyView.setLayoutParams(
								new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
						container.addView(dummyView);
					}
				}
			} else {
				// With no history entries the whole history section is hidden.
				ConstraintLayout layout = (ConstraintLayout) SfaCustCaseView.this
						.findViewById(R.id.sfa_common_view_layout_history);
				layout.setVisibility(android.view.View.GONE);
			}
		}

		public class CaseNavListener implements OnClickListener {
			public String targetCaseId = "";

			public CaseNavListener(String caseId) {
				this.targetCaseId = caseId;
			}

			@Override
			public void onClick(View v) {
				// An arrow tap changes the case without animation, since slideDirection stays 0.
				SfaCustCaseView.this.caseId = this.targetCaseId;
				startFetch();
			}
		}

		public class LinkClickListener implements OnClickListener {
			public String targetId = "";
			/**
			 * Chooses the screen opened on click; the matching ID goes under CustomerId, ManagerId
			 * or SolutionId.
			 */
			public int linkType = 0; // 0:お客様 1:担当者 2:ナレッジ

			public LinkClickListener(String id, int type) {
				this.targetId = id;
				this.linkType = type;
			}

			@Override
			public void onClick(View v) {
				Intent intent = null;
				switch (this.linkType) {
				case 0:
					intent = new Intent(SfaCustCaseView.this, SfaCustomerView.class);
					intent.putExtra("CustomerId", this.targetId);
					break;
				case 1:
					intent = new Intent(SfaCustCaseView.this, SfaManagerView.class);
					intent.putExtra("ManagerId", this.targetId);
					break;
				case 2:
					intent = new Intent(SfaCustCaseView.this, SfaSolutionView.class);
					intent.putExtra("SolutionId", this.targetId);
					break;
				// An unknown type opens nothing.
				default:
					return;
				}
				intent.putExtra("Change", false);
				// Request code 2; any session or logout the child returns arrives in
				// onActivityResult.
				dlgCommonInfo.startActivityForResultChecked(CaseDetailBinder.this.activity, intent, 2, true);
			}
		}
	}

	/**
	 * AsyncTask お問合せ明細取得.
	 * 
	 */
	@SuppressLint("StaticFieldLeak")
	public class DetailLoadTask extends AsyncTask<String, Integer, Integer> {
		/**
		 * The activity used for the progress dialog and the server call.
		 */
		public Activity parentView = null;
		public ProgressDialog progressDialog = null;

		// URL
		public String detailUrl = "";

		// 処理中
		public boolean whileFlag = true;

		/**
		 * コンストラクタ
		 * 
		 * @param activity
		 *            起動元画面
		 * @param url
		 *            お問合せ明細取得URL
		 */
		public DetailLoadTask(Activity activity, String url) {
			// The URL is fixed per task; startFetch builds a new task for each fetch.
			this.parentView = activity;
			this.detailUrl = url;
		}

		/**
		 * Runs on a worker thread: case_id is posted with a retry argument of 3, and the reply is
		 * parsed here, so only an int result crosses back to the UI thread.
		 */
		@Override
		public Integer doInBackground(String... params) {
			int result = -1;
			// パラメータを編集
			LinkedHashMap<String, String> data = new LinkedHashMap<String, String>();
			data.put("case_id", params[0]);
			// サーバに投げる
			InputStream stream = dlgCommonInfo.fetchStreamWithRetry(this.parentView, dlgHttpClient, this.detailUrl,
					data, 3);

			// Without a binder the result stays -1.
			if (viewHelper != null) {
				// データ解析処理
				result = viewHelper.parseResponse(stream);
			}

			// Disconnected only after parseResponse has finished reading the stream.
			dlgHttpClient.disconnect();

			return result;
		}

		@Override
		public void onPostExecute(Integer result) {
			// whileFlag is false after a cancel, so a cancelled task neither binds nor touches the
			// dialog here.
			if (this.whileFlag) {
				if (viewHelper != null) {
					if (viewHelper.checkResultCode(result)) {
						viewHelper.bindDetail();
					} else {
						// A stopped result re-opens the gate for another fetch; a successful bind
						// resets it inside bindDetail.
						viewHelper.loadable = true;
					}
				}

				if (this.progressDialog != null) {
					this.progressDialog.dismiss();
				}
			}
		}

		@Override
		public void onCancelled() {
			// Also dismisses the dialog, since onPostExecute will not run after a cancel.
			this.whileFlag = false;
			if (this.progressDialog != null) {
				this.progressDialog.dismiss();
			}
		}

		@Override
		public void onPreExecute() {
			// Shown on the UI thread before doInBackground starts, and dismissed in onPostExecute
			// or onCancelled.
			this.progressDialog = new ProgressDialog(this.parentView);
			this.progressDialog.setMessage(getText(R.string.msg_nowloading).toString());
			this.progressDialog.show();
		}
	}
}
