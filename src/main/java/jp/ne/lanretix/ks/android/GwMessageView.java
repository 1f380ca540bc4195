/*
 * Shows one message or daily report with its comments. LoadMessageTask fetches a page in the
 * background, MessageController.parseStream parses it, and displayMessage builds the whole screen
 * for page 1 while resetView appends each later page. Posting and deleting run through
 * PostCommentTask and DeleteCommentTask, which reload from page 1 on success. The needReload flag
 * gates user actions: displayMessage sets it once the screen is complete, and navigation, home,
 * reload and delete clear it before acting, so a double tap acts once. Swipes and the
 * previous/next buttons move through IDs passed in as comma-separated intent extras.
 */
package jp.ne.lanretix.ks.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.event.ProgressDialog;

import app.form.ImageLoader;
import app.form.LoginSession;
import app.form.XmlParser;

import popup.PopupHelper;

import app.xml.MessageDetail;

/**
 * 伝言板詳細表示
 *
 */
public class GwMessageView extends BaseViewActivity implements GestureDetector.OnGestureListener {

	/** 詳細表示タスク */
	private LoadMessageTask detailTask = null;

	/** 書き込みタスク */
	private PostCommentTask postCommentTask = null;

	/** 削除タスク */
	private DeleteCommentTask deleteCommentTask = null;

	/** 操作受付フラグ */
	public boolean needReload = false;

	/** コントローラ */
	private MessageController controller = null;

	/** メッセージID */
	private String messageId = "";

	/** メッセージID一覧 */
	private List<String> messageIds = null;

	/** レポートID */
	private String reportId = "";

	/** レポートID一覧 */
	private List<String> reportIds = null;

	/** スワイプ判定用 */
	private GestureDetector gestureDetector = null;

	/** 画面遷移の方向 (0:なし 1:右へスライド 2:左へスライド) */
	private int transition = 0;

	/** 前伝言のID */
	private String prevMessageId = "";

	/** 次伝言のID */
	private String nextMessageId = "";

	/** 前レポートのID */
	private String prevReportId = "";

	/** 次レポートのID */
	private String nextReportId = "";

	/** 議事録ID */
	private String minutesId = "";

	/** 表示予定の伝言ID */
	private String pendingMessageId = "";

	/** 表示予定のレポートID */
	private String pendingReportId = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the base class leaves libCommon null, setup stops here, so neither the controller
		// nor the gesture detector is created.
		if (libCommon == null) {
			return;
		}
		Intent intent;	//インテント
		String[] ids;	//ID格納用文字列配列

		intent = this.getIntent();
		this.messageId = intent.getStringExtra("MessageId");
		if (this.messageId == null) this.messageId = "";
		// MessageIds is a comma-separated list in display order; bindNavigation walks it to find
		// the items before and after the current one. A missing or empty extra leaves messageIds
		// null, which hides the navigation area.
		String str = intent.getStringExtra("MessageIds");
		if (str != null && !str.equals("")) {
			this.messageIds = new ArrayList<String>();
			ids = str.split(",");
 			Collections.addAll(this.messageIds, ids);
		}
		this.reportId = intent.getStringExtra("ReportId");
		if (this.reportId == null) this.reportId = "";
		// ReportIds is read by the same index as MessageIds, so it needs an entry for every
		// position; the value "none" marks an item with no report.
		str = intent.getStringExtra("ReportIds");
		if (str != null && !str.equals("")) {
			this.reportIds = new ArrayList<String>();
			ids = str.split(",");
 			this.reportIds.addAll(Arrays.asList(ids));
		}

		// コントローラを初期化
		if (this.controller == null) {
			// The controller is made once per activity and kept across reloads, since it holds the
			// paging state, the read list and the avatar loader.
			this.controller = new MessageController(this);
		}

		this.gestureDetector = new GestureDetector(this, this);

		// データのロード
		this.controller.setPageNumberValue("1");
		// Page "1" with no footer makes LoadMessageTask call displayMessage, which builds the
		// whole screen, rather than resetView, which only appends a page.
		this.controller.clearFooter();
		this.controller.reloadMessageData();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Child views get the event first, then the gesture detector sees the same event, so a
		// fling that starts over buttons or scrolling content still reaches onFling.
		super.dispatchTouchEvent(ev);
		this.gestureDetector.onTouchEvent(ev);
		return onTouchEvent(ev);
	}

	@Override
	public void onAttachmentOpened() {
	}

	@Override
	public boolean canDownload(final String attachmentId) {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		boolean logoutFlag = false;
		String errMsg = "";
		if (intent != null) {
			// A child screen may hand back an updated session, an error text and a logout flag.
			LoginSession session = (LoginSession)intent.getSerializableExtra("LibCommon");
			if (session != null) {
				libCommon = session;
			}
			if (intent.getCharSequenceExtra("ErrorMsg") != null) {
				errMsg = intent.getCharSequenceExtra("ErrorMsg").toString();
			}
			logoutFlag = intent.getBooleanExtra("LogoutFlag", false);
		}

		if (this.controller != null) {
			if (logoutFlag) {
				this.showErrorMessage(errMsg);
			} else {
				// Returning without logout turns needReload back on, re-enabling the gated
				// actions, which openHomeScreen and the navigation handlers switch off before they
				// leave or reload.
				this.needReload = true;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Pending network tasks are cancelled before the default back handling closes the
			// screen.
			this.cancelTasks();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 処理中のタスクをキャンセル
	 */
	private void cancelTasks() {
		// cancel(true) may interrupt the background work, and each task's onCancelled then
		// dismisses its progress dialog. The references are cleared so that the next request
		// creates a fresh task.
		if (this.detailTask != null) {
			this.detailTask.cancel(true);
		}
		this.detailTask = null;

		if (this.postCommentTask != null) {
			this.postCommentTask.cancel(true);
		}
		this.postCommentTask = null;

		if (this.deleteCommentTask != null) {
			this.deleteCommentTask.cancel(true);
		}
		this.deleteCommentTask = null;
	}

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		// With no message ID, as in a report-only view, the menu without a reload entry is used;
		// the menu is rebuilt each time it is prepared.
		if (this.messageId.equals("")) {
			menu.clear();
			inflater.inflate(R.menu.basis_noreload, menu);
		} else {
			menu.clear();
			inflater.inflate(R.menu.basis, menu);
		}

		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2,
			float velocityX, float velocityY) {
		// diffX uses raw screen coordinates, and a horizontal travel under 400 pixels either way
		// is not a page swipe. Example: from x=100 to x=550 gives 450 and proceeds, while to x=450
		// gives 350 and is ignored.
		float diffX = e2.getRawX() - e1.getRawX();
		Animation anim;

		// 指定幅以上スワイプしたかチェック
		if (diffX > -400 && diffX < 400) {
			return false;
		}

		// A positive X velocity is a swipe to the right and shows the previous item; a negative
		// one shows the next. The target IDs go into pending fields because the load only starts
		// after the animation.
		if (velocityX > 0) {
			// 前ページあり？
			if (this.prevMessageId.equals("")) return false;
			// 右にスライド
			anim = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
			this.pendingMessageId = this.prevMessageId;
			this.pendingReportId = this.prevReportId;
			this.transition = 1;
		} else {
			// 次ページあり？
			if (this.nextMessageId.equals("")) return false;
			// 左にスライド
			anim = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
			this.pendingMessageId = this.nextMessageId;
			this.pendingReportId = this.nextReportId;
			this.transition = 2;
		}

		// Fill-after keeps the content off screen once it has slid out, until displayMessage
		// replaces the layout and slides the new content in according to transition.
		anim.setFillAfter(true);
		ScrollView v = (ScrollView)findViewById(R.id.gw_message_view_scroll);
		v.startAnimation(anim);

		// アニメーション終了を待ってからデータロード
		final Timer timer = new Timer();
		// The TimerTask, and with it its Handler, is constructed here on the UI thread, so the
		// handler posts to the main looper. After 300 ms the timer thread cancels the timer,
		// ending its thread, and posts navigateTo back to the UI thread.
		timer.schedule(new TimerTask() {
			private Handler handler = new Handler();
			@Override
			public void run() {
				timer.cancel();
				handler.post(new Runnable() {
					@Override
					public void run() {
						// navigateTo ignores the call while needReload is false, so a second fling
						// during a load does not start another one.
						controller.navigateTo(pendingMessageId, pendingReportId);
					}
				});
			}
		}, 300);

		return false;
	}


	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    // Reload restarts from page 1; displayMessage then rebuilds the screen without the extra
	    // comment pages.
	    case R.id.menu_reload:
	    	if (this.controller != null) {
	    		this.controller.setPageNumberValue("1");
	    		this.controller.clearFooter();
				this.controller.reloadMessageData();
	    	}
	    	break;
	    case R.id.menu_logout:
	    	if (this.controller != null) {
	    		// Logging out blanks the stored SSO cookie and domain, then calls showErrorMessage
	    		// with an empty text, the same call reloadMessageData makes when the session is
	    		// already logged out.
	    		libCommon.saveSsoCookie(this.controller.activity, "");
	    		libCommon.saveSsoDomain(this.controller.activity, "");
		    	this.showErrorMessage("");
	    	}
	    	break;
	    }

		return true;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// On every focus change the comment field loses focus and the soft keyboard is hidden. The
		// lookups are null-checked because these views exist only once displayMessage has set
		// gw_message_view as the content.
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		LinearLayout writeLayout = (LinearLayout)findViewById(R.id.gw_message_comment_layout);
		if (writeLayout != null) {
			EditText edit = (EditText)writeLayout.findViewById(R.id.common_my_comment_edit);
			if (edit != null) {
				// 入力欄のフォーカスを外し、キーボードを閉じる
				edit.clearFocus();
				imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
			}
		}
	}


	/**
	 * メッセージコントローラ
	 *
	 */
	public class MessageController {

		/** アクティビティ */
		public Activity activity = null;

		/** 詳細取得URL */
		private String detailUrl = null;

		/** エラーメッセージ */
		private String errorMessage = "";

		/** メッセージ詳細データ */
		public MessageDetail messageData = new MessageDetail();

		/** スクロール */
		private ScrollView scrollView = null;

		/** コントローラ - 読み込み済みメッセージID */
		private ArrayList<String> readMessageIds = null;

		/** コントローラ - ページ番号 */
		private String pageNumber = "";

		/** コントローラ - フッタービュー */
		private View footerView = null;

		/** コントローラ - アイコン画像ローダ */
		private ImageLoader avatarLoader = null;

		/**  コントローラ - アバターのユーザIDリスト */
		private List<String> commentNames;

		/**  コントローラ - アバター画像ImageViewリスト */
		private List<ImageView> commentImageViews;


		/**
		 * コントローラーを初期化する
		 *
		 * @param activity アクティビティ
		 */
		public MessageController(Activity activity) {
			this.activity = activity;
			// An OK result is set at once, so the caller receives the session even if the user
			// leaves before anything else happens.
			setResult(Activity.RESULT_OK);
		}


		/**
		 * メッセージを再読み込みする。
		 */
		private void reloadMessageData() {
			// minutesId is cleared so that bindMinutesButton searches the newly loaded item for
			// the link afresh.
			minutesId = "";
			// Any load, post or delete still running is cancelled, so only the newest request
			// updates the screen.
			cancelTasks();

			// A non-zero isLoggedOut result skips the request and shows the error screen instead.
			if (libCommon.isLoggedOut(activity) != 0) {
				GwMessageView.this.showErrorMessage("");
			} else {
				this.detailUrl = libCommon.buildUrl(this.activity.getText(R.string.url_gw_message_detail).toString());
				detailTask = GwMessageView.this.new LoadMessageTask(this.activity, this.detailUrl);
				// The three arguments become message_id, page and daily_report_id in
				// LoadMessageTask.doInBackground, in this order.
				detailTask.execute(messageId, getPageNumberValue(), reportId);
			}
		}

		/**
		 * 指定した伝言を読み込む
		 *
		 * @param messageId 表示する伝言のID
		 * @param reportId 表示するレポートのID
		 */
		private void navigateTo(String messageId, String reportId) {
			// 二重実行防止
			if (!needReload) return;
			// Clearing the flag blocks further navigation, reload, home and delete actions until
			// displayMessage has built the new screen.
			needReload = false;

			GwMessageView.this.messageId = messageId;
			GwMessageView.this.reportId = reportId;

			// 読込済みメッセージIDを更新
			if (this.readMessageIds == null) this.readMessageIds = new ArrayList<>();
			// Each shown message ID is added once to readMessageIds, and setResult re-sends the
			// list to the caller.
			if (!this.readMessageIds.contains(messageId)) this.readMessageIds.add(messageId);
			setResult(Activity.RESULT_OK);

			// リロード実行
			this.pageNumber = "1";
			// Paging restarts at page 1, so the load ends in displayMessage rather than resetView.
			clearFooter();
			reloadMessageData();
		}

		/**
		 * メッセージ詳細ページを開く
		 */
		@SuppressLint({ "CutPasteId", "ResourceType" })
		private void displayMessage() {
			Bitmap icon;

			// This check turns a result that has neither a message ID nor a report ID into the
			// error page with errorMessage, the text that parseStream reads for codes 9, 2, 10 and
			// 7.
			if (this.messageData == null ||
					(this.messageData.getMessageId().equals("") && this.messageData.getDailyReportId().equals(""))) {
				libCommon.showErrorPage(this.activity, libCommon.getResultCode()
						, "メッセージ"
						, this.errorMessage);
				libCommon.onLoginResult(4
						, "データ取得エラー"
						, this.errorMessage);
				return;
			}

			// Setting the layout replaces every view, so the rows and listeners from an earlier
			// load are discarded and rebuilt below.
			activity.setContentView(R.layout.gw_message_view);

			// ヘッダ部
			if (!GwMessageView.this.reportId.equals("")) {
				icon = BitmapFactory.decodeResource(GwMessageView.this.getResources(), R.drawable.icon_sfa_report);
			} else {
				icon = BitmapFactory.decodeResource(GwMessageView.this.getResources(), R.drawable.icon_gw_message);
			}
			libCommon.setNaviContents(activity, icon, this.messageData.getDisplayTitle()
					, messageId.equals("") ? 4 : 0);
			// The first listener goes home and the second reloads page 1. Both run only when
			// needReload is true and clear it first, so a double tap acts once.
			libCommon.setNaviListeners(activity, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (needReload) {
						needReload = false;
						openHomeScreen();
					}
				}
			}, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (needReload) {
						needReload = false;
						setPageNumberValue("1");
						clearFooter();
						reloadMessageData();
					}
				}
			});
			((Button)this.activity.findViewById(R.id.button_back))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						activity.finish();
					}
				});

			// ボタン部
			this.bindCommentButton(this.messageData.getMessageId());
			this.bindMembersButton(this.messageData.getMessageId());
			this.bindReportButton();
			this.bindMinutesButton();
			// bindNavigation also resets the previous and next IDs that onFling reads, so swipes
			// follow the item now shown.
			this.bindNavigation();

			// タイトル
			this.setTitle(this.messageData.getMessageTitle());

			// The avatar lists start empty here, so the user's own avatar from bindOwnAvatar comes
			// before the commenters' avatars that renderComments queues.
			this.commentNames = new ArrayList<>();
			this.commentImageViews = new ArrayList<>();
			if (!this.messageData.getNoComment()) {
				this.bindOwnAvatar();
			} else {
				// When comments are not allowed, the whole write area is hidden, matching the post
				// button that bindCommentButton hides.
				LinearLayout writeLayout = (LinearLayout)findViewById(R.id.gw_message_comment_layout);
				writeLayout.setVisibility(View.GONE);
			}

			// スクロール
			this.scrollView = (ScrollView)this.activity.findViewById(R.id.gw_message_view_scroll);

			// コメント部
			this.renderComments(this.messageData.getComments());

			// 各種フラグ設定
			needReload = true;

			// 画面遷移
			ScrollView s = (ScrollView)this.activity.findViewById(R.id.gw_message_view_scroll);
			// The new content slides in from the side opposite the swipe. transition is reset so
			// that ordinary reloads are not animated.
			if (transition == 1) {
				s.startAnimation(AnimationUtils.loadAnimation(this.activity, R.anim.slide_in_left));
			} else if (transition == 2) {
				s.startAnimation(AnimationUtils.loadAnimation(this.activity, R.anim.slide_in_right));
			}
			transition = 0;

			// フラグ表示
			if (this.messageData.getMessageFlag()) {
				ImageView flag = (ImageView)this.activity.findViewById(R.id.gw_message_view_flag);
				flag.setImageResource(R.drawable.icon_flag);
			} else {
				this.activity.findViewById(R.id.gw_message_view_flag).setVisibility(View.GONE);
			}
		}

		/**
		 * 伝言への書き込みボタンにイベントハンドラを設定する。
		 *
		 * @param messageId メッセージID
		 */
		private void bindCommentButton(String messageId) {
			Button btn = (Button)this.activity.findViewById(R.id.button_commit);
			// The listener captures this screen's EditText; each later displayMessage builds a new
			// field with a new listener.
			if (!this.messageData.getNoComment()) {
				btn.setVisibility(View.VISIBLE);
				LinearLayout writeLayout = (LinearLayout)this.activity.findViewById(R.id.gw_message_comment_layout);
				EditText edit = (EditText)writeLayout.findViewById(R.id.common_my_comment_edit);
				btn.setOnClickListener(new CommentPostListener(messageId, edit));
			} else {
				btn.setVisibility(View.GONE);
			}
		}

		/**
		 * 伝言IDが無くレポートIDがある場合は参加者ボタンを隠し、
		 * それ以外の場合は参加者ボタンにイベントハンドラを設定する。
		 *
		 * @param messageId メッセージID
		 */
		private void bindMembersButton(String messageId) {
			Button btn = (Button)this.activity.findViewById(R.id.button_members);

			// A report-only view, with a report ID but no message ID, has no member list.
			if (GwMessageView.this.messageId.equals("") && !GwMessageView.this.reportId.equals("")) {
				btn.setVisibility(View.GONE);
			} else {
				btn.setVisibility(View.VISIBLE);
				btn.setOnClickListener(new MemberListOpenListener(messageId));
			}
		}

		/**
		 * レポートＩＤが存在する場合、レポートボタンにイベントハンドラを設定する
		 */
		private void bindReportButton() {
			Button btn = (Button)this.activity.findViewById(R.id.button_sfareport);
			// The button is only made visible when a report ID exists; otherwise it keeps the
			// visibility set in the layout.
			if (reportId != null && !reportId.equals("")) {
				btn.setVisibility(View.VISIBLE);
				btn.setOnClickListener(new SfaReportOpenListener(reportId));
			}
		}

		/**
		 * 伝言詳細の場合、議事録ボタンにイベントハンドラを設定する。
		 */
		private void bindMinutesButton() {
			Button btn = (Button)this.activity.findViewById(R.id.button_minutes);
			// idx is the position of the last comment on the final page, assuming 25 comments per
			// page. Example: 53 comments gives 53 % 25 - 1 = 2, the third row of page 3. With 50
			// comments the result is -1, which is remapped to 24, the last row of a full page.
			int idx = this.messageData.getCommentNum() % 25 - 1;
			if (idx == -1) idx = 24 ;

			// The link is only searched when no further page exists, that is when the last comment
			// is on the loaded page. The bounds check skips the search when the page has fewer
			// rows than idx implies.
			if (!this.messageData.getNextPage()) {
				if (idx >= 0 && idx < this.messageData.getComments().size()) {
					minutesId = this.extractMinutesId(this.messageData.getComments().get(idx).getBody());
				}
			}

			// When no ID is found, the button keeps the visibility set in the layout.
			if (!minutesId.equals("")) {
				btn.setVisibility(View.VISIBLE);
				btn.setOnClickListener(new MinutesOpenListener(minutesId));
			}
		}

		/**
		 * 本文中の議事録URLから議事録IDを取り出す。
		 *
		 * @param body 本文
		 * @return 議事録ID (見つからない場合は空文字)
		 */
		private String extractMinutesId(String body) {
			boolean enabled = libCommon.isStateFlag();
			String id = "";
			if (!enabled) {
				return "";
			}
			String appMode = libCommon.getPreference(this.activity, "userinfo", "APPMODE");
			Matcher matcher = Pattern.compile(GwMessageView.this.getString(R.string.protcol) + "://"
					+ this.activity.getString(appMode.equals("demo") ? R.string.domain_demo : R.string.domain)
					+ "/minutes/show\\?id=[0-9]+").matcher(body);
			if (matcher.find()) {
				String url = matcher.group();
				id = url.substring(url.indexOf("=") + 1);
			}
			return id;
		}

		/**
		 * 前後の伝言への切り替えボタンにイベントハンドラを設定する。
		 */
		private void bindNavigation() {
			// All four neighbour IDs are reset first, so a value left from the previous item
			// cannot be used by onFling or the buttons.
			prevMessageId = "";
			nextMessageId = "";
			prevReportId = "";
			nextReportId = "";

			if (messageIds != null) {
				String prevMessage = "";
				String prevReport = "";
				boolean match = false;

				// Empty IDs are skipped. Each entry other than the current one becomes the
				// candidate previous item, and the first such entry after the current one is the
				// next item and ends the loop. Example: messageIds [a,b,c], reportIds
				// [none,r2,none], current b gives previous a with report "" and next c with report
				// "".
				for (int i = 0; i < messageIds.size(); i++) {
					String id = messageIds.get(i);
					if (id.equals("")) continue;
					if (id.equals(messageId)) {
						// 表示中の伝言
						prevMessageId = prevMessage;
						prevReportId = prevReport.equals("none") ? "" : prevReport;
						match = true;
					} else {
						prevReport = reportIds.get(i);
						if (match) {
							// 次伝言あり
							nextMessageId = id;
							nextReportId = reportIds.get(i).equals("none") ? "" : reportIds.get(i);
							break;
						}
						prevMessage = id;
					}
				}
			}

			// Each arrow and label pair gets a listener when its neighbour exists and is hidden
			// otherwise; with neither neighbour the whole switch area is hidden.
			if (!prevMessageId.equals("") || !nextMessageId.equals("")) {
				ImageView sw;
				TextView txt;

				// 前
				sw = (ImageView)this.activity.findViewById(R.id.common_prev_image);
				txt = (TextView)this.activity.findViewById(R.id.common_prev_text);
				if (!prevMessageId.equals("")) {
					PageNavListener pagePrev = new PageNavListener(prevMessageId, prevReportId);
					sw.setOnClickListener(pagePrev);
					txt.setOnClickListener(pagePrev);
				} else {
					sw.setVisibility(View.GONE);
					txt.setVisibility(View.GONE);
				}

				// 次
				sw = (ImageView)this.activity.findViewById(R.id.common_next_image);
				txt = (TextView)this.activity.findViewById(R.id.common_next_text);
				if (!nextMessageId.equals("")) {
					PageNavListener pageNext = new PageNavListener(nextMessageId, nextReportId);
					sw.setOnClickListener(pageNext);
					txt.setOnClickListener(pageNext);
				} else {
					sw.setVisibility(View.GONE);
					txt.setVisibility(View.GONE);
				}
			} else {
				LinearLayout changeArea = (LinearLayout)this.activity.findViewById(R.id.gw_message_view_change_area);
				changeArea.setVisibility(View.GONE);
			}
		}

		/**
		 * タイトルを設定する。
		 *
		 * @param title タイトル
		 */
		private void setTitle(String title) {
			TextView tv = (TextView)this.activity.findViewById(R.id.gw_message_view_list_title);
			tv.setText(title);
		}

		/**
		 * フッター関連プロパティを初期化する。
		 */
		private void clearFooter() {
			// Forgetting the footer makes renderComments append rows at the end and lets
			// createFooter build a new one. Callers pair this with page 1, where displayMessage
			// discards the old views anyway.
			this.footerView = null;
		}

		/**
		 * 「次のコメント」ボタンが押下された場合に、次ページのデータを読み込む。
		 */
		private class NextPageListener implements View.OnClickListener {

			@Override
			public void onClick(View v) {
				int pNum;		/*ページ番号*/

				// The page number is a decimal string set by this controller. Any page other than
				// "1" makes LoadMessageTask call resetView, which appends the new comments below
				// the current ones.
				pNum = Integer.parseInt(getPageNumberValue());
				pNum++;

				setPageNumberValue(String.valueOf(pNum));

				reloadMessageData();
			}
		}

		/**
		 * 前後の伝言への切り替えボタンのイベントハンドラ。
		 */
		private class PageNavListener implements View.OnClickListener {

			/** メッセージID */
			private String messageId = "";

			/** レポートID */
			private String reportId = "";

			/**
			 * コンストラクタ
			 *
			 * @param messageId メッセージID
			 * @param reportId レポートID
			 */
			public PageNavListener(String messageId, String reportId) {
				this.messageId = messageId;
				this.reportId = reportId;
			}

			@Override
			public void onClick(View v) {
				// Goes through navigateTo, so taps are ignored while a load is in progress.
				navigateTo(this.messageId, this.reportId);
			}

		}

		/**
		 * コメント投稿ボタンのイベントハンドラ。
		 *
		 */
		private class CommentPostListener implements View.OnClickListener {

			/** メッセージID */
			private String messageId = "";

			/** コメント入力エディットボックス */
			private EditText commentField = null;

			/**
			 * 投稿ボタンにイベントハンドラを登録する。
			 * CommentPostListenerのコンストラクタ。
			 *
			 * @param messageId メッセージID
			 * @param commentField コメント入力エディットボックス
			 */
			public CommentPostListener(String messageId, EditText commentField) {
				this.messageId = messageId;
				this.commentField = commentField;
			}

			@Override
			public void onClick(View v) {
				// The text must be 1 to getLimit() characters long. With a limit of 500, an empty
				// field or a 501-character text shows the toast and nothing is sent. The current
				// reportId is sent along with the message ID.
				String text = this.commentField.getText().toString();
				int iLimit = messageData.getLimit();
				if (text.length() == 0 || text.length() > iLimit) {
					List<Map<String, String>> limitList = new ArrayList<>();
					Map<String, String> limit = new HashMap<>();
					limit.put("NAME", "メッセージ");
					limit.put("LIMIT", String.valueOf(iLimit));
					limitList.add(limit);
					showLimitErrorDialog(limitList);
				} else {
					postComment(this.messageId, GwMessageView.this.reportId, text);
				}
			}
		}

		/**
		 * 議事録リンクボタンにイベントハンドラを登録する。
		 *
		 */
		private class MinutesOpenListener implements View.OnClickListener {

			/** 議事録ID */
			private String minutesId = "";

			/**
			 * 議事録ボタンにイベントハンドラを登録する。
			 * MinutesOpenListenerのコンストラクタ。
			 *
			 * @param minutesId 議事録ID
			 */
			public MinutesOpenListener(String minutesId) {
				this.minutesId = minutesId;
			}

			@Override
			public void onClick(View v) {
				Intent intent;

				// Running tasks are cancelled before the minutes screen opens with request code 1.
				cancelTasks();

				// Intent生成
				intent = new Intent(GwMessageView.this, GwMinutesView.class);
				intent.putExtra("LibCommon", libCommon);
				intent.putExtra("MinutesId", this.minutesId);
				intent.putExtra("MinutesIds", "");

				libCommon.startActivityForResultChecked(activity, intent, 1, true);
			}
		}

		/**
		 * SFA日報リンクボタンにイベントハンドラを登録する。
		 *
		 */
		private class SfaReportOpenListener implements View.OnClickListener {

			/** レポートID */
			private String reportId = "";

			/**
			 * レポートボタンにイベントハンドラを登録する。
			 * SfaReportOpenListenerのコンストラクタ。
			 *
			 * @param reportId レポートID
			 */
			public SfaReportOpenListener(String reportId) {
				this.reportId = reportId;
			}

			@Override
			public void onClick(View v) {
				Intent intent;

				// Intent生成
				intent = new Intent(GwMessageView.this, SfaReportView.class);
				intent.putExtra("LibCommon", libCommon);
				intent.putExtra("ReportId", this.reportId);

				libCommon.startActivityForResultChecked(activity, intent, 1, true);
			}
		}

		/**
		 * 参加者一覧リンクボタンにイベントハンドラを登録する。
		 *
		 */
		private class MemberListOpenListener implements View.OnClickListener {

			/** メッセージID */
			private String messageId = "";

			/**
			 * 参加者一覧リンクボタンにイベントハンドラを登録する。
			 * MemberListOpenListenerのコンストラクタ。
			 *
			 * @param messageId メッセージID
			 */
			public MemberListOpenListener(String messageId) {
				this.messageId = messageId;
			}

			@Override
			public void onClick(View v) {
				Intent intent;

				// Intent生成
				intent = new Intent(GwMessageView.this, GwMessageMemberList.class);
				intent.putExtra("MessageId", this.messageId);
				// isMessage is true when no report ID is set.
				intent.putExtra("isMessage", GwMessageView.this.reportId.equals(""));

				libCommon.startActivityForResultChecked(activity, intent, 0, true);
			}
		}

		/**
		 * トップ画面に遷移する
		 */
		private void openHomeScreen() {
			Intent intent;

			// A report returns to the report home screen and a message to the message board home.
			// CLEAR_TOP drops the activities above an existing instance.
			if (reportId.equals("")) {
				intent = new Intent(GwMessageView.this, GwHome.class);
			} else {
				intent = new Intent(GwMessageView.this, SfaHome.class);
			}
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			libCommon.startActivityForResultChecked(this.activity, intent, 0, true);
		}

		/**
		 * ユーザアバターを設定する。
		 */
		private void bindOwnAvatar() {
			LinearLayout writeLayout = (LinearLayout)this.activity.findViewById(R.id.gw_message_comment_layout);
			ImageView img = (ImageView)writeLayout.findViewById(R.id.common_my_comment_img);
			// Only a user with a photo and a non-empty ID is queued for the avatar loader;
			// everyone else gets the placeholder image immediately.
			if (this.messageData.getHasPhoto() && !this.messageData.getUserId().equals("")) {
				this.commentNames.add(this.messageData.getUserId());
				this.commentImageViews.add(img);
			} else {
				img.setImageResource(R.drawable.member_noimage);
			}
		}

		/**
		 * コメントを表示する
		 *
		 * @param comments コメントリスト
		 */
		@SuppressLint("InflateParams")
		private void renderComments(List<MessageDetail.Comment> comments) {
			TableLayout tl = (TableLayout)this.activity.findViewById(R.id.gw_message_view_comment);
			LayoutInflater inf = (LayoutInflater)GwMessageView.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// The lists are null after resetView, so each later page collects only its own
			// avatars.
			if (this.commentNames == null) {
				this.commentNames = new ArrayList<>();
			}

			if (this.commentImageViews == null) {
				this.commentImageViews = new ArrayList<>();
			}

			// レイアウト生成処理
			int idx = this.messageData.getCommentNum() % 25;
			int i = 0;

			for (MessageDetail.Comment comment : comments) {
				View commentView;	//コメントのレイアウトView
				ImageView img;		//画像用ImageView
				ImageView newImg;	//未読画像用ImageView
				TextView txt;		//テキスト用TextView
				TextView cmt;		//コメント本文用TextView
				Button btn;			//可変ボタン
				TextView tv;		//表示切替用
				LinearLayout ll;	//添付ファイル用見出しLinearLayout
				int seq;			//シーケンス

				commentView = inf.inflate(R.layout.common_others_comment, null);

				// 未読フラグ
				newImg = (ImageView)commentView.findViewById(R.id.common_others_comment_new_img);
				// "false" shows the unread mark, and "self" or an empty value hides it; any other
				// value keeps the layout's image.
				if (comment.getReadFlag().equals("false")) {
					newImg.setImageResource(R.drawable.gw_unread);
				} else if (comment.getReadFlag().equals("self") || comment.getReadFlag().equals("")) {
					newImg.setVisibility(View.GONE);
				}

				img = (ImageView)commentView.findViewById(R.id.common_others_comment_img);
				img.setId(i);
				if (comment.getHasPhoto() && !comment.getUserId().equals("")) {
					this.commentNames.add(comment.getUserId());
					this.commentImageViews.add(img);
				} else {
					img.setImageResource(R.drawable.member_noimage);
				}

				txt = (TextView)commentView.findViewById(R.id.common_others_comment_name);
				txt.setText(comment.getUserName());
				txt = (TextView)commentView.findViewById(R.id.common_others_comment_date);
				txt.setText(libCommon.insertSeparators(comment.getCreatedAt()
						, "/", "/", " ", ":", ":", ""));

				cmt = (TextView)commentView.findViewById(R.id.common_others_comment_body);
				cmt.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
				PopupHelper helper = new PopupHelper(this.activity, libCommon);
				helper.setText(comment.getBody());
				helper.applyTo(cmt);

				btn = (Button)commentView.findViewById(R.id.common_others_comment_quote);
				if (this.messageData.getNoComment()) {
					btn.setVisibility(View.GONE);
				} else {
					// The button's tag holds the comment body. A tap replaces the input text with
					// that body quoted line by line, so "a\nb" becomes ">a\n>b", and then focuses
					// the field.
					btn.setTag(comment.getBody());
					btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String text = "";
							text = ">" + ((String)v.getTag()).replace("\n", "\n>");
							LinearLayout writeLayout = (LinearLayout)activity.findViewById(R.id.gw_message_comment_layout);
							EditText edit = (EditText)writeLayout.findViewById(R.id.common_my_comment_edit);
							edit.setText(text);
							edit.setFocusable(true);
							edit.setFocusableInTouchMode(true);
							edit.requestFocus();
						}
					});
				}

				btn = (Button)commentView.findViewById(R.id.common_others_comment_remove);
				// The tag carries the comment ID. CommentRemoveListener reads it on click, and
				// ConfirmDeleteListener passes it to deleteComment after confirmation.
				if (comment.getCanDelete()) {
					btn.setTag(comment.getMessageCommentId());
					btn.setOnClickListener(new CommentRemoveListener(this));
					i++;
				} else {
					btn.setVisibility(View.GONE);
				}

				// 添付ファイル(複数設定可能)
				seq = 0;
				ll = (LinearLayout)commentView.findViewById(R.id.common_others_comment_attachlist);
				for (MessageDetail.Attachment attach : comment.getAttachments()) {
					tv = (TextView)ll.getChildAt(++seq);
					tv.setText(attach.getFileInfo());
					tv.setVisibility(View.VISIBLE);
					//　アタッチファイル名＆URL設定
					if (attach.getCanOpen().equals("true")) {
						// For an openable attachment the whole label is wrapped in a URLSpan, and
						// a click listener opens the attachment by its ID.
						Spannable sText = Spannable.Factory.getInstance().newSpannable(tv.getText());
						URLSpan span = new URLSpan(attach.getFileInfo());
						sText.setSpan(span, 0, tv.getText().length(), sText.getSpanFlags(span));
						tv.setText(sText, TextView.BufferType.SPANNABLE);
						tv.setOnClickListener(GwMessageView.this.new AttachmentClickListener(attach.getAttachmentId()));
					}
				}
				if (seq == 0) ll.setVisibility(View.GONE);

				// With a footer present, rows go just before the last child so that the "次のコメント"
				// button stays at the bottom.
				if (this.footerView == null) {
					tl.addView(commentView);
				} else {
					tl.addView(commentView, tl.getChildCount() - 1);
				}
			}

			// The loader is built once with the session's URL, headers and version parameters;
			// later pages only swap in the new name and view lists before loading.
			if (this.avatarLoader == null) {
				String url = libCommon.buildUrl(activity.getText(R.string.url_common_getuserimage).toString());
				Map<String, String> headers = libCommon.buildHeaders(this.activity);
				Map<String, String> params = libCommon.getVersionParams();
				this.avatarLoader = new ImageLoader(commentNames, commentImageViews, activity, url, headers, params);
			} else {
				this.avatarLoader.setUrls(this.commentNames);
				this.avatarLoader.setImageViews(this.commentImageViews);
			}
			this.avatarLoader.loadImages();

			// 次ページがある場合、フッターを追加
			if (this.messageData.getNextPage()) {
				if (this.footerView == null) {
					tl.addView(this.createFooter());
				}
			} else {
				if (this.footerView != null) {
					tl.removeView(this.footerView);
				}
			}
		}

		/**
		 * 「次のコメント」ボタンを生成する。
		 */
		@SuppressLint("InflateParams")
		private View createFooter() {
			LayoutInflater inflater = (LayoutInflater)GwMessageView.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View bodyView = inflater.inflate(R.layout.common_footer, null);

			Button btn = (Button)bodyView.findViewById(R.id.btn_footer);
			btn.setText("次のコメント");
			btn.setOnClickListener(new NextPageListener());

			// Keeping the footer reference lets renderComments insert rows above it and remove it
			// later.
			this.footerView = bodyView;

			return bodyView;
		}

		/**
		 * コメント書き込みリクエストを発行する。
		 *
		 * @param messageId メッセージID
		 * @param reportId レポートID
		 * @param comment コメント本文
		 */
		private void postComment(String messageId, String reportId, String comment) {
			String url;	//URL

			// An unfinished earlier post is cancelled, so its onPostExecute no longer runs. The
			// three arguments map to message_id, daily_report_id and comment in PostCommentTask.
			if (postCommentTask != null) {
				postCommentTask.cancel(true);
			}
			postCommentTask = null;

			url = libCommon.buildUrl(this.activity.getText(R.string.url_gw_message_register).toString());
			postCommentTask = GwMessageView.this.new PostCommentTask(this.activity, url);
			postCommentTask.execute(messageId, reportId, comment);
		}

		/**
		 * コメント削除リクエストを発行する。
		 *
		 * @param messageId メッセージID
		 * @param commentId コメントID
		 */
		public void deleteComment(String messageId, String commentId) {
			String url;		/*URL*/

			// An unfinished earlier delete is cancelled in the same way; the arguments map to
			// message_id and message_comment_id.
			if (deleteCommentTask != null) {
				deleteCommentTask.cancel(true);
			}
			deleteCommentTask = null;

			url = libCommon.buildUrl(activity.getText(R.string.url_gw_message_delete).toString());
			deleteCommentTask = GwMessageView.this.new DeleteCommentTask(activity, url);
			deleteCommentTask.execute(messageId, commentId);
		}

		/**
		 * 文字制限エラーを表示する。
		 *
		 * @param limitList 制限入力リスト
		 */
		private void showLimitErrorDialog(List<Map<String, String>> limitList) {
			StringBuilder msg = new StringBuilder();	//エラーメッセージ

			// Each entry becomes one line; for example, NAME メッセージ with LIMIT 500 reads
			// メッセージを500文字以内で入力してください。 The lines appear in a short toast.
			for (int i = 0; i < limitList.size(); i++) {
				if (msg.length() != 0) msg.append("\n");
				msg.append(String.format("%sを%s文字以内で入力してください。"
						, limitList.get(i).get("NAME")
						, limitList.get(i).get("LIMIT")));
			}

			Toast toast = Toast.makeText(activity, msg.toString(), Toast.LENGTH_SHORT);
			toast.show();
		}

		/**
		 * XMLを解析し、結果コードを返す
		 *
		 * @param in 取得ストリーム
		 * @return 結果コード
		 */
		private int parseStream(InputStream in) {
			int returnCode;
			XmlParser parser;

			// Runs on LoadMessageTask's background thread and replaces messageData there, which
			// the UI thread then reads in onPostExecute. A null stream gives -1. Codes 9, 2, 10
			// and 7 only read the result/message text into errorMessage, any other code parses the
			// detail, and a failed parse gives -1. A non-null stream is closed afterwards.
			returnCode = libCommon.mapResultCode(this.activity, libCommon.getResultCode());
			// messageData is replaced before parsing. On an error code it stays empty, and
			// displayMessage then shows the error page. A failed parse returns -1.
			this.messageData = new MessageDetail();
			// 解析
			if (in == null) {
				returnCode = -1;
			} else if (returnCode == 9 || returnCode == 2 || returnCode == 10) {
		     	parser = new XmlParser();
	     		this.errorMessage = libCommon.urlDecode(parser.parseText(in, "UTF-8", "result", "message"));
			} else if (returnCode == 7) {
	     		parser = new XmlParser();
	     		this.errorMessage = libCommon.urlDecode(parser.parseText(in, "UTF-8", "result", "message"));
			} else {
				if (!this.messageData.parseDetail(libCommon, in)) {
					returnCode = -1;
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			return returnCode;
		}

		/**
		 * 結果コードの遷移を行う
		 *
		 * @param result 結果
		 * @return true 成功 false 失敗
		 */
		private boolean handleResultCode(int result) {
			// -1 and 8 show the error page, and 4 and 7 call showErrorMessage. Every other code
			// returns true, so the caller goes on to render.
			switch (result) {
			case -1:
				libCommon.showErrorPage(this.activity, libCommon.getResultCode(),
						this.activity.getText(R.string.emsg_0000).toString(),
						this.activity.getText(R.string.emsg_1001).toString() );
		        return false;
			case 4:
        		GwMessageView.this.showErrorMessage(GwMessageView.this.getText(R.string.emsg_0002).toString());
	        	return false;
			case 7:
	        	GwMessageView.this.showErrorMessage(this.errorMessage);
	        	return false;
			case 8:
				libCommon.showErrorPage(this.activity, libCommon.getResultCode(),
						this.activity.getText(R.string.emsg_0000).toString(),
						this.activity.getText(R.string.emsg_1000).toString() );
		        return false;
			}
			return true;
		}

		/**
		 * 次ページ取得後にコメント表示を更新する。
		 */
		private void resetView() {
			// Clearing the avatar lists makes renderComments start fresh lists for the new page.
			// Minutes are checked again because this page may be the last. Earlier rows stay, and
			// the new ones are appended above the footer.
			this.commentNames = null;
			this.commentImageViews = null;
			bindMinutesButton();
			renderComments(this.messageData.getComments());
			this.scrollView.invalidate();
		}

		/**
		 * メッセージ一覧のページ番号を設定する。
		 *
		 * @param pages ページ番号
		 */
		private void setPageNumberValue(String pages) {
			this.pageNumber = pages;
		}

		/**
		 * メッセージ一覧のページ番号を取得する。
		 *
		 * @return ページ番号
		 */
		private String getPageNumberValue() {
			return this.pageNumber;
		}

		/**
		 * 呼び出し元への結果を設定する。
		 *
		 * @param result 結果コード
		 */
		private void setResult(int result) {
			// A new intent is built on each call, carrying the current session and readMessageIds,
			// which is null until navigateTo adds an ID, with the logout flag off.
			Intent intent = new Intent();
			intent.putExtra("LogoutFlag", false);
			intent.putExtra("ErrorMsg", "");
			intent.putExtra("LibCommon", libCommon);
			intent.putExtra("ReadMessageIds", this.readMessageIds);
			this.activity.setResult(result, intent);
		}

		/**
		 * このコントローラを保持する画面を返す。
		 *
		 * @return 伝言板詳細画面
		 */
		final GwMessageView getMessageView() {
			// ConfirmDeleteListener uses this to reach the needReload flag before deleting.
			return GwMessageView.this;
		}

	}


	/**
	 * 伝言メッセージ詳細を取得するクラス
	 * 
	 */
	@SuppressLint("StaticFieldLeak")
	private class LoadMessageTask extends AsyncTask<String, Integer, Integer> {

		/** プログレスバー */
		private ProgressDialog progressDialog = null;

		/** アクティビティ */
		private Activity activity = null;

		/** URL */
		private String url;

		/**
		 * コンストラクタ
		 * 
		 * @param activity アクティビティ
		 * @param url Webサーバーへの接続先
		 */
		public LoadMessageTask(Activity activity, String url) {
			this.activity = activity;
			this.url = url;
		}

		@Override
		protected Integer doInBackground(String... params) {
			LinkedHashMap<String, String> requestParams;
			int ret;
			InputStream in;

			requestParams = new LinkedHashMap<String, String>();
			requestParams.put("message_id", params[0]);
			requestParams.put("page", params[1]);
			requestParams.put("daily_report_id", params[2]);
			in = libCommon.fetchStreamWithRetry(this.activity, cache, this.url, requestParams, 3);
			// Parsing happens here, off the UI thread. The shared cache connection is disconnected
			// only afterwards, because parseStream reads from its stream.
			if (controller != null) {
				ret = controller.parseStream(in);
			} else {
				ret = -1;
			}
			cache.disconnect();
			return Integer.valueOf(ret);
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Page "1" rebuilds the whole screen, and any later page is appended by resetView.
			// Nothing is drawn when handleResultCode has already shown an error.
			if (controller != null && controller.handleResultCode(result)) {
				if (controller.getPageNumberValue().equals("1")) {
					controller.displayMessage();
				} else {
					controller.resetView();
				}
			}

			if (this.progressDialog != null) this.progressDialog.dismiss();
		}

		@Override
		protected void onCancelled() {
			// A task cancelled by cancelTasks ends here instead of in onPostExecute, so the dialog
			// is still dismissed.
			if (this.progressDialog != null) this.progressDialog.dismiss();
		}

		@Override
		protected void onPreExecute() {
			this.progressDialog = new ProgressDialog(this.activity);
			this.progressDialog.setMessage(GwMessageView.this.getText(R.string.msg_nowloading).toString());
			this.progressDialog.show();
		}

	}


	/**
	 * 書き込みタスク
	 * 
	 */
	@SuppressLint("StaticFieldLeak")
	private class PostCommentTask extends AsyncTask<String, Integer, Void> {

		/** プログレスバー */
		private ProgressDialog progressDialog = null;

		/** アクティビティ */
		private Activity activity = null;

		/** 結果メッセージ */
		private String resultMessage = "";

		/** URL */
		private String url;

		/**
		 * コンストラクタ
		 * 
		 * @param activity アクティビティ
		 * @param url Webサーバーへの接続先
		 */
		public PostCommentTask(Activity activity, String url) {
			this.activity = activity;
			this.url = url;
		}

		@Override
		protected Void doInBackground(String... params) {
			LinkedHashMap<String, String> requestParams;
			InputStream in;	//ストリーム
			MessageDetail msg;
			XmlParser parser;

			requestParams = new LinkedHashMap<String, String>();
			requestParams.put("message_id", params[0]);
			requestParams.put("daily_report_id", params[1]);
			requestParams.put("comment", params[2]);

			in = libCommon.fetchStreamWithRetry(this.activity, cache, this.url, requestParams, 3);
			if (in != null) {
				// On success the response gives the toast text and possibly a message ID. A
				// non-empty ID replaces the screen's messageId, so the reload after posting
				// fetches that item. Other codes put the server's message into resultMessage.
				if (libCommon.mapResultCode(this.activity, libCommon.getResultCode())== 0) {
					msg = new MessageDetail();
					msg.parseMessageIds(libCommon, in);
					this.resultMessage = msg.getMessageBody();
					String messageId = msg.getLookupMessageId();
					if (!messageId.equals("")) GwMessageView.this.messageId = messageId;
				} else {
					parser = new XmlParser();
					this.resultMessage = libCommon.urlDecode(parser.parseText(in, "UTF-8", "result", "message"));
				}
			}
			cache.disconnect();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (this.progressDialog != null) this.progressDialog.dismiss();

			if (controller != null) {
				// The result code is read again from libCommon. Success shows the toast, updates
				// the caller's result and reloads page 1; failure shows a toast only when a
				// message was received.
				if (libCommon.mapResultCode(activity, libCommon.getResultCode()) == 0) {
					Toast toast = Toast.makeText(this.activity, this.resultMessage, Toast.LENGTH_SHORT);
					toast.show();
					controller.setResult(Activity.RESULT_OK);
					controller.setPageNumberValue("1");
					controller.clearFooter();
					controller.reloadMessageData();
				} else {
					if (!this.resultMessage.equals("")) {
						Toast toast = Toast.makeText(this.activity, this.resultMessage, Toast.LENGTH_SHORT);
						toast.show();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
			if (this.progressDialog != null) this.progressDialog.dismiss();
		}

		@Override
		protected void onPreExecute() {
			this.progressDialog = new ProgressDialog(this.activity);
			this.progressDialog.setMessage(GwMessageView.this.getText(R.string.msg_nowwriting).toString());
			this.progressDialog.show();
		}
	}


	/**
	 * 削除タスク
	 * 
	 */
	@SuppressLint("StaticFieldLeak")
	private class DeleteCommentTask extends AsyncTask<String, Integer, Integer> {

		/** プログレスバー */
		private ProgressDialog progressDialog = null;

		/** アクティビティ */
		private Activity activity = null;

		/** 結果メッセージ */
		private String resultMessage = "";

		/** URL */
		private String url;

		/**
		 * コンストラクタ
		 * 
		 * @param activity アクティビティ
		 * @param url Webサーバーへの接続先
		 */
		public DeleteCommentTask(Activity activity, String url) {
			this.activity = activity;
			this.url = url;
		}

		@Override
		protected Integer doInBackground(String... params) {
			LinkedHashMap<String, String> requestParams;
			int ret;
			InputStream in;	//ストリーム
			XmlParser parser;

			requestParams = new LinkedHashMap<String, String>();
			requestParams.put("message_id", params[0]);
			requestParams.put("message_comment_id", params[1]);

			in = libCommon.fetchStreamWithRetry(this.activity, cache, this.url, requestParams, 3);
			// A non-zero code and a fixed failure text are the defaults when no stream comes back.
			// With a stream the mapped code is used, and only code 0 replaces the text with the
			// server's message.
			ret = 1;
			this.resultMessage = "コメント削除に失敗しました。";
			if (in != null) {
				ret = libCommon.mapResultCode(this.activity, libCommon.getResultCode());
				if (ret == 0) {
					parser = new XmlParser();
					this.resultMessage = libCommon.urlDecode(parser.parseText(in, "UTF-8", "result", "message"));
				}
			}
			cache.disconnect();
			return Integer.valueOf(ret);
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (controller != null) {
				Toast toast = Toast.makeText(this.activity, this.resultMessage, Toast.LENGTH_SHORT);
				toast.show();

				// The toast shows in either case; only code 0 refreshes the caller's result and
				// reloads from page 1.
				if (result.intValue() == 0) {
					controller.setResult(Activity.RESULT_OK);
					controller.setPageNumberValue("1");
					controller.clearFooter();
					controller.reloadMessageData();
				}
			}

			if (this.progressDialog != null) this.progressDialog.dismiss();
		}

		@Override
		protected void onCancelled() {
			if (this.progressDialog != null) this.progressDialog.dismiss();
		}

		@Override
		protected void onPreExecute() {
			this.progressDialog = new ProgressDialog(this.activity);
			this.progressDialog.setMessage(GwMessageView.this.getText(R.string.msg_nowact).toString());
			this.progressDialog.show();
		}
	}

}
