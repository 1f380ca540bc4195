/*
 * Shows the details of one contract. onCreate reads the session, the current contract id and a
 * comma-separated id list from the intent, then ContractInfoDisplay.load starts a
 * LoadSfaContractDetailTask. That task posts the id on a worker thread and parses the reply
 * through parseStream. Back on the UI thread it checks the result code and either builds the
 * detail layout or shows an error. Horizontal flings and the prev/next buttons move through the id
 * list by changing contract_id_ and loading again. The inner classes share the outer fields, and
 * the static libCommon and helper outlive any single screen.
 */
package jp.ne.lanretix.ks.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import page.PageInfo;
import popup.PopupHelper;
import app.xml.ContractDetail;

/**
 * 
 * @brief 契約情報詳細表示
 * 
 */
public class SfaContractView extends Activity implements GestureDetector.OnGestureListener {
	/**
	 * Task of the most recent load; the back key cancels it so its result is never shown.
	 */
	public LoadSfaContractDetailTask load_task_ = null;
	/**
	 * Created once in onCreate; holds the parsed contract and fills the views from it.
	 */
	public ContractInfoDisplay contract_info_display_ = null;
	/**
	 * Id sent with each request; comes from the intent and is replaced by a fling or prev/next tap
	 * just before load. May be null when the extra is missing, which setPrevNextButton checks for.
	 */
	public String contract_id_ = "";
	/**
	 * Ids in list order, empty when no ContractIds extra was given; setPrevNextButton searches it
	 * for the neighbours of contract_id_.
	 */
	public List<String> contract_ids_ = null;
	/**
	 * Receives every touch from dispatchTouchEvent so that onFling is reported.
	 */
	public GestureDetector detector = null;
	/**
	 * 0 means no slide-in, 1 means a right fling asked for the previous contract, 2 means a left
	 * fling asked for the next one; buildDetailView reads it and resets it to 0.
	 */
	public int animation_state_ = 0;
	/**
	 * Neighbour ids found by setPrevNextButton; "" when there is none, which makes onFling ignore
	 * that direction.
	 */
	public String prev_contract_id_ = "";
	public String next_contract_id_ = "";
	/**
	 * Static session replaced by onCreate and by any session handed back in onActivityResult;
	 * every request, navigation and error page goes through it.
	 */
	public static LoginSession libCommon = null;
	/**
	 * Created with (0, 0, 0) only if no earlier screen created it, then passed to every fetch and
	 * disconnected after each one.
	 */
	public static PageInfo helper = null;
	/**
	 * Target id carried from onFling into the delayed timer callback.
	 */
	public String on_back_contract_id = "";

	/**
	 * 
	 * @brief [タッチ処理]
	 * @param ev
	 * 
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The super call comes first so child views still get the event; the detector then sees
		// the same event, and the return value comes from onTouchEvent.
		super.dispatchTouchEvent(ev);
		detector.onTouchEvent(ev);
		return onTouchEvent(ev);
	}

	/**
	 * 
	 * @brief [Activityから復帰時の処理]
	 * @param requestCode
	 * 				識別コード
	 * @param resultCode
	 * 				結果コード
	 * @param data
	 * 				結果データ
	 * 
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A returned screen may hand back an updated session. Only a true LogoutFlag leads
		// anywhere here: a result with LogoutFlag true and ErrorMsg "m" calls showError("m"),
		// while a missing intent leaves the flag false and does nothing.
		String error_msg = "";
		boolean logout_flag = false;
		if (data != null) {
			LoginSession retLibCommon = (LoginSession) data.getSerializableExtra("LibCommon");
			if (retLibCommon != null) {
				libCommon = retLibCommon;
			}
			if (data.getCharSequenceExtra("ErrorMsg") != null) {
				error_msg = data.getCharSequenceExtra("ErrorMsg").toString();
			}
			logout_flag = data.getBooleanExtra("LogoutFlag", false);
		}
		if (contract_info_display_ != null && logout_flag) {
			contract_info_display_.showError(error_msg);
		}
	}

	/**
	 * 
	 * @brief [Activity生成時の処理]
	 * @param savedInstanceState
	 * 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, which Android requires for window features.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Placeholder layout until buildDetailView swaps in the contract layout.
		setContentView(R.layout.noview);
		Intent intent = getIntent();
		libCommon = (LoginSession) intent.getSerializableExtra("LibCommon");
		if (helper == null) {
			helper = new PageInfo(0, 0, 0);
		}
		contract_id_ = intent.getStringExtra("ContractId");
		contract_ids_ = new ArrayList<>();
		String str_contract_ids = intent.getStringExtra("ContractIds");
		if (str_contract_ids != null && !str_contract_ids.equals("")) {
			// "a,b,,c" gives [a, b, "", c]; setPrevNextButton skips the empty entry. Arrays.asList
			// is fixed-size, so the items are copied into the growable list.
			String[] contract_ids = str_contract_ids.split(",");
			List<String> list = Arrays.asList(contract_ids);
			contract_ids_.addAll(list);
		}
		// Keeps an existing display object; on a fresh activity the field is null and one is
		// created.
		contract_info_display_ = contract_info_display_ == null ? new ContractInfoDisplay(this) : contract_info_display_;
		detector = new GestureDetector(this, this);
		// With no session nothing is requested and the error path with emsg_0002 runs instead.
		if (libCommon == null) {
			contract_info_display_.showError(getText(R.string.emsg_0002).toString());
		} else {
			// 契約情報を読み込む
			contract_info_display_.load();
		}
	}

	/**
	 * 
	 * @brief [オプションメニュー]
	 * @param menu
	 * 
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Reload and logout in onOptionsItemSelected come from this menu.
		getMenuInflater().inflate(R.menu.basis, menu);
		return true;
	}

	/**
	 * 
	 * @brief [タッチダウン時の処理]
	 * @param e
	 * 
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	/**
	 * 
	 * @brief [フリング時の処理]
	 * @param e1
	 * @param e2
	 * @param vx
	 * @param vy
	 * 
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
		// Only a long horizontal swipe counts. For example, 100 to 450 gives 350 and is ignored,
		// while 100 to 600 gives 500 and is handled. The direction is then taken from the sign of
		// vx, not from diff.
		float diff = e2.getRawX() - e1.getRawX();
		if (diff > -400.0f && diff < 400.0f) {
			// X座標の差が小さいと見なし、処理しない
			return false;
		}
		float velocityX = vx;
		final Animation slideOutRight;
		// A rightward fling goes to the previous contract and a leftward one to the next.
		if (velocityX > 0) {
			// 右方向へのフリング
			if (prev_contract_id_.equals("")) {
				return false;
			}
			slideOutRight = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
			on_back_contract_id = prev_contract_id_;
			animation_state_ = 1;
		} else {
			// 左方向へのフリング
			if (next_contract_id_.equals("")) {
				return false;
			}
			slideOutRight = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
			on_back_contract_id = next_contract_id_;
			animation_state_ = 2;
		}
		// Keeps the scroll view at its slid-out position until load replaces the layout.
		slideOutRight.setFillAfter(true);
		ScrollView contract_view_scroll = (ScrollView) findViewById(R.id.sfa_contract_view_scroll);
		contract_view_scroll.startAnimation(slideOutRight);
		// The Handler is built when the TimerTask is constructed, here on the UI thread. The timer
		// thread can therefore post load back to the UI thread after 300 ms. timer.cancel ends the
		// timer thread after its single run.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public Handler handler = new Handler();
			@Override
			public void run() {
				timer.cancel();
				handler.post(new Runnable() {
					@Override
					public void run() {
						contract_id_ = on_back_contract_id;
						contract_info_display_.load();
					}
				});
			}
		}, 300);
		// Returns false even when the fling was handled.
		return false;
	}

	/**
	 * 
	 * @brief [キー押下時の処理]
	 * @param keyCode
	 * @param event
	 * 
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// 戻るキー押下処理
		case KeyEvent.KEYCODE_BACK:
			// Cancelling makes the task call onCancelled instead of onPostExecute. The default
			// handling that follows still closes the screen.
			if (load_task_ != null) {
				load_task_.cancel(true);
			}
			load_task_ = null;
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 
	 * @brief [ロングタッチ時の処理]
	 * @param e
	 * 
	 */
	@Override
	public void onLongPress(MotionEvent e) {
	}

	/**
	 * 
	 * @brief [オプションメニュー選択時の処理]
	 * @param item
	 * 
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, handled or not.
		switch (item.getItemId()) {
		case R.id.menu_reload:
			// 再読込
			if (contract_info_display_ != null) {
				// Subject to the one-request-at-a-time flag in load, so a reload during a running
				// request is dropped.
				contract_info_display_.load();
			}
			break;
		case R.id.menu_logout:
			// ログアウト要求
			if (contract_info_display_ != null) {
				// Empty strings overwrite the stored SSO cookie and domain before the logout
				// result is set through showError.
				libCommon.saveSsoCookie(contract_info_display_.activity, "");
				libCommon.saveSsoDomain(contract_info_display_.activity, "");
				contract_info_display_.showError("");
			}
			break;
		}
		return true;
	}

	/**
	 * 
	 * @brief [スクロール時の処理]
	 * @param e1
	 * @param e2
	 * @param distanceX
	 * @param distanceY
	 * 
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	/**
	 * 
	 * @brief [タッチ押下時の処理]
	 * @param e
	 * 
	 */
	@Override
	public void onShowPress(MotionEvent e) {
	}

	/**
	 * 
	 * @brief [タッチアップ時の処理]
	 * @param e
	 * 
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * 
	 * @brief [契約情報表示]
	 * 
	 */
	public class ContractInfoDisplay {
		/**
		 * The parent activity, used for every view lookup, resource lookup and result.
		 */
		public Activity activity = null;
		/**
		 * Message read from the server reply by parseStream for codes 2, 7, 9 and 10.
		 * checkErrorCode shows it for code 7, and buildDetailView's error page shows it.
		 */
		public String errorMessage = "";
		public String contract_detail_url = "";
		/**
		 * Replaced by a fresh instance at the start of every parseStream.
		 */
		public ContractDetail contract = new ContractDetail();
		/**
		 * Flag cleared by load; see the comment there.
		 */
		public boolean isLoadRequest = true;

		/**
		 * 
		 * @brief コンストラクタ
		 * @param parent
		 * 
		 */
		public ContractInfoDisplay(Activity parent) {
			activity = parent;
			// 戻り先を呼び出し元に設定
			Intent intent = new Intent();
			// A default result is set up front so the caller gets one even when the screen is left
			// with the back key or the back button.
			intent.putExtra("LogoutFlag", false);
			intent.putExtra("ErrorMsg", "");
			intent.putExtra("LibCommon", libCommon);
			parent.setResult(RESULT_CANCELED, intent);
		}

		/**
		 * 
		 * @brief [詳細部構築]
		 * 
		 */
		public final void buildDetailView() {
			// The layout is built only when parsing produced a contract with a non-empty id. A
			// code such as 2 passes checkErrorCode without parsing, so it lands on the error page
			// with errorMessage.
			if (contract != null && !contract.getContractId().equals("")) {
				// Inflating the layout again on each build gives fresh views. Earlier history rows
				// and hidden prev/next buttons therefore do not carry over, and every setter below
				// depends on this having run first.
				activity.setContentView(R.layout.sfa_contract_view);
				// ナビゲーションバーの設定
				libCommon.setNaviContents(
					activity,
					BitmapFactory.decodeResource(getResources(), R.drawable.icon_sfa_contract),
					contract.getTitle(),
					0
				);
				// ナビゲーションバー操作部品に処理を割り当てる
				libCommon.setNaviListeners(activity,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// ホーム画面へ戻る
							Intent intent = new Intent(SfaContractView.this, SfaHome.class);
							// CLEAR_TOP returns to an existing home screen on the back stack
							// instead of stacking a new one.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							libCommon.startActivityForResultChecked(activity, intent, 0, true);
						}
					},
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// 画面再描画
							load();
						}
					}
				);
				// 共通ボタン表示処理
				setBackButton();
				// Recomputed on each build because contract_id_ may have changed since the last
				// one.
				setPrevNextButton();
				setDisplayId(contract.getDisplayId());
				setCustomer(contract.getCustomerId(), contract.getCustomerName(), contract.getCustomerLink());
				setStatus(contract.getStatusName());
				setContractDateRange(contract.getContractDateFrom(), contract.getContractDateTo());
				setProjectName(contract.getProjectName());
				setOwnerUserName(contract.getOwnerUserName());
				setClassifyName(contract.getClassifyName());
				setPaymentMethodName(contract.getPaymentMethodName());
				setManager(contract.getManagerId(), contract.getManagerName(), contract.getManagerPosition(), contract.getManagerLink());
				setUserName(contract.getUserName());
				setContractDate(contract.getContractDate());
				setCompanyContractDate(contract.getCompanyContractDate());
				setNoticeInformation(contract.getNoticeInformation());
				setDetailInformation(contract.getDetailInformation());
				setBillingAddress(contract.getBillingAddress());
				setCreatedBy(contract.getCreatedByName(), contract.getCreatedAtFormat());
				setUpdatedBy(contract.getUpdatedByName(), contract.getUpdatedAtFormat());
				setHistory(contract.getHistories());
				ScrollView contract_view_scroll = (ScrollView) activity.findViewById(R.id.sfa_contract_view_scroll);
				// State 1 slides in from the left after a right fling, and state 2 slides in from
				// the right. Prev/next taps leave the state at 0, so they show no animation.
				if (animation_state_ == 1) {
					Animation slide_in_left = AnimationUtils.loadAnimation(activity, R.anim.slide_in_left);
					contract_view_scroll.startAnimation(slide_in_left);
				} else if (animation_state_ == 2) {
					Animation slide_in_right = AnimationUtils.loadAnimation(activity, R.anim.slide_in_right);
					contract_view_scroll.startAnimation(slide_in_right);
				}
				animation_state_ = 0;
			} else {
				libCommon.showErrorPage(activity, libCommon.getResultCode(), "契約", errorMessage);
			}
			// Set in both branches so another load may start once this one has been shown.
			isLoadRequest = true;
		}

		/**
		 * 
		 * @brief [契約情報解析]
		 * @param is
		 *            入力ストリーム
		 * 
		 */
		public final int parseStream(InputStream is) {
			// Runs on the task's worker thread. The result code comes from libCommon, and a null
			// stream forces -1 whatever that code was.
			int ret = libCommon.mapResultCode(activity, libCommon.getResultCode());
			contract = new ContractDetail();
			if (is == null) {
				ret = -1;
			} else {
				// Codes 2, 7, 9 and 10 carry an error reply: the URL-decoded text of
				// result/message goes into errorMessage and no contract is parsed. Any other code
				// parses the contract, and a failed parse turns the code into -1.
				if (ret == 9 || ret == 2 || ret == 10) {
					// エラーメッセージを取得
					XmlParser xmlParser = new XmlParser();
					errorMessage = libCommon.urlDecode(xmlParser.parseText(is, "UTF-8", "result", "message"));
				} else if (ret == 7) {
					// エラーメッセージを取得
					XmlParser xmlParser = new XmlParser();
					errorMessage = libCommon.urlDecode(xmlParser.parseText(is, "UTF-8", "result", "message"));
				} else {
					// 正常
					if (!contract.parse(libCommon, is)) {
						ret = -1;
					}
				}
			}
			// The stream is closed on every path; an IOException from close is only printed and
			// the code is still returned.
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return ret;
		}

		/**
		 * 
		 * @brief [エラーコード]
		 * @param errorCode エラーコード
		 * 
		 */
		public final boolean checkErrorCode(int errorCode) {
			// Returns whether buildDetailView should run. Code -1 and code 8 show the error page
			// with emsg_1001 or emsg_1000 and return false. Code 4 shows emsg_0002 and code 7
			// shows errorMessage, both through showError. Code 2 and any other code return true,
			// so a 9 leaves the decision to buildDetailView.
			boolean ret = false;
			String error_message = "";
			switch (errorCode) {
			case -1:
				// Webサービスが応答なし
				libCommon.showErrorPage(
					activity,
					libCommon.getResultCode(),
					getText(R.string.emsg_0000).toString(), getText(R.string.emsg_1001).toString()
				);
				return false;
			case 2:
				ret = true;
				break;
			case 4:
				error_message = getText(R.string.emsg_0002).toString();
				break;
			case 7:
				// 取得したエラーメッセージを表示
				error_message = errorMessage;
				break;
			case 8:
				libCommon.showErrorPage(
					activity,
					libCommon.getResultCode(),
					getText(R.string.emsg_0000).toString(), getText(R.string.emsg_1000).toString()
				);
				return false;
			default:
				ret = true;
				break;
			}
			if (!ret) {
				showError(error_message);
			}
			return ret;
		}

		/**
		 * 
		 * @brief [契約情報読み込み処理]
		 * 
		 */
		public final void load() {
			// This flag lets only one request run at a time. It is cleared here and set back to
			// true at the end of buildDetailView or when the result check fails, so reload, fling and prev/next taps are
			// ignored until a loaded contract has been built or the error page shown.
			if (isLoadRequest) {
				isLoadRequest = false;
				// When already logged out no request is sent and the logout result is set instead.
				if (libCommon.isLoggedOut(activity) != 0) {
					showError("");
				} else {
					// The endpoint comes from a string resource turned into a full URL by
					// libCommon; the id is sent as the task's only parameter.
					contract_detail_url = libCommon.buildUrl(activity.getText(R.string.url_sfa_contract_detail).toString());
					load_task_ = new LoadSfaContractDetailTask(activity, contract_detail_url);
					load_task_.execute(contract_id_);
				}
			}
		}

		/**
		 * 
		 * @brief [エラー画面表示]
		 * @param error_message
		 * 
		 */
		public final void showError(String error_message) {
			// Without a session, the static form of setLogoutResult is used with no session.
			// Otherwise the stored session data is cleared before the logout result is set.
			if (libCommon == null) {
				LoginSession.setLogoutResult(activity, null, error_message);
				return;
			}
			libCommon.clearAllSessionData(activity);
			libCommon.setLogoutResult(activity, libCommon, error_message);
		}

		public final void setBackButton() {
			Button button_back = (Button) activity.findViewById(R.id.button_back);
			button_back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Finishes with whatever result was last set, by default the one from the
					// constructor.
					finish();
				}
			});
		}

		/**
		 * 前頁、次頁へのボタン設定 前頁、次頁のコンテキストIDを一覧から設定する
		 */
		public final void setPrevNextButton() {
			// Both are reset first so stale neighbours from the previous contract never survive.
			prev_contract_id_ = "";
			next_contract_id_ = "";
			if(contract_id_ != null){
				// Becomes 1 once the current id has been passed, so the next non-empty id is taken
				// as "next". For [A, "", B, C, D] with current C: prev becomes B, next becomes D,
				// and the loop stops. With current A, prev stays ""; with current D, next stays
				// ""; an id not in the list leaves both "".
				int before_ex_count = 0;
				String last_contract_id = "";
				// 一覧のコンテキストIDと現在のコンテキストIDを比較
				for (int index = 0; index < contract_ids_.size(); index++) {
					final String next_contract_id = contract_ids_.get(index);
					if (next_contract_id.equals("")) {
						continue;
					} else if (next_contract_id.equals(contract_id_)) {
						// 現在のコンテキストIDを検出した場合
						// 前頁のコンテキストIDが存在しない場合は""が入る
						prev_contract_id_ = last_contract_id;
						before_ex_count = 1;
					} else if (before_ex_count == 1) {
						// 現在のコンテキストIDの次のIDを次頁のコンテキストIDに設定する
						next_contract_id_ = contract_ids_.get(index);
						break;
					} else {
						last_contract_id = next_contract_id;
					}
				}
			}
			// 前頁のコンテキストIDが存在しない場合は非表示になる
			ImageView prev_button_image = (ImageView) activity.findViewById(R.id.common_prev_image);
			TextView prev_button_text = (TextView) activity.findViewById(R.id.common_prev_text);
			// A missing neighbour hides both its image and its text.
			if (prev_contract_id_.equals("")) {
				prev_button_image.setVisibility(View.GONE);
				prev_button_text.setVisibility(View.GONE);
			} else {
				// Image and text each get their own listener carrying the same target id.
				prev_button_image.setOnClickListener(new PrevNextListener(prev_contract_id_));
				prev_button_text.setOnClickListener(new PrevNextListener(prev_contract_id_));
			}
			// 次頁のコンテキストIDが存在しない場合は非表示になる
			ImageView next_button_image = (ImageView) activity.findViewById(R.id.common_next_image);
			TextView next_button_text = (TextView) activity.findViewById(R.id.common_next_text);
			if (next_contract_id_.equals("")) {
				next_button_image.setVisibility(View.GONE);
				next_button_text.setVisibility(View.GONE);
			} else {
				next_button_image.setOnClickListener(new PrevNextListener(next_contract_id_));
				next_button_text.setOnClickListener(new PrevNextListener(next_contract_id_));
			}
		}

		public final void setDisplayId(String displayId) {
			TextView textView = (TextView) activity.findViewById(R.id.sfa_contract_view_contract_id);
			textView.setText(displayId);
		}

		public final void setStatus(String statusName) {
			TextView textView = (TextView) activity.findViewById(R.id.sfa_contract_view_status);
			textView.setText(statusName);
		}

		public final void setCustomer(String customerId, String customerName, String customerLink) {
			TextView textView = (TextView) activity.findViewById(R.id.sfa_contract_view_customer);
			textView.setText(customerName);
			// Link styling is added only when id and name are non-empty and the link flag is
			// exactly the string "true". The span covers the whole text for its underline, and the
			// tap itself is handled by PartyListener on the view.
			if (!customerId.equals("") && !customerName.equals("") && customerLink.equals("true")) {
				// リンクの場合下線を付ける
				Spannable spannable = Spannable.Factory.getInstance().newSpannable(textView.getText());
				URLSpan linkSpan = new URLSpan("dummy");
				// getSpanFlags on a span not yet attached returns 0, so the span is set with no
				// flags.
				spannable.setSpan(linkSpan, 0, textView.getText().length(), spannable.getSpanFlags(linkSpan));
				textView.setText(spannable, TextView.BufferType.SPANNABLE);
				// 企業情報へのリンク設定
				textView.setOnClickListener(new PartyListener(customerId, true));
			}
		}

		public final void setContractDateRange(String contractDateFrom, String contractDateTo) {
			TextView textView = (TextView) activity.findViewById(R.id.sfa_contract_view_contract_period);
			// Each date gets "/" separators through libCommon, and the two are joined with " ～ ".
			String contractDateRange = libCommon.insertSeparators(contractDateFrom, "/", "/", "", "", "", "") + " ～ "
					+ libCommon.insertSeparators(contractDateTo, "/", "/", "", "", "", "");
			textView.setText(contractDateRange);
		}

		public final void setProjectName(String projectName) {
			TextView textView = (TextView) activity.findViewById(R.id.sfa_contract_view_project_name);
			textView.setText(projectName);
		}

		public final void setOwnerUserName(String ownerUserName) {
			TextView textView = (TextView) activity.findViewById(R.id.sfa_contract_view_owner_user_name);
			textView.setText(ownerUserName);
		}

		public final void setClassifyName(String classifyName) {
			TextView textView = (TextView) activity.findViewById(R.id.sfa_contract_view_classify);
			textView.setText(classifyName);
		}

		public final void setPaymentMethodName(String paymentMethodName) {
			TextView textView = (TextView) activity.findViewById(R.id.sfa_contract_view_payment_method);
			textView.setText(paymentMethodName);
		}

		public final void setManager(String managerId, String managerName, String managerPosition, String managerLink) {
			String manager = "";
			// Name "N" with position "P" gives "N （P）"; an empty position shows the name alone.
			if (managerPosition.equals("")) {
				manager = managerName;
			} else {
				manager = managerName + " （" + managerPosition + "）";
			}
			TextView textView = (TextView) activity.findViewById(R.id.sfa_contract_view_manager);
			textView.setText(manager);
			if (!managerId.equals("") && !managerName.equals("") && managerLink.equals("true")) {
				// リンクの場合下線を付ける
				Spannable spannable = Spannable.Factory.getInstance().newSpannable(textView.getText());
				URLSpan linkSpan = new URLSpan("dummy");
				spannable.setSpan(linkSpan, 0, textView.getText().length(), spannable.getSpanFlags(linkSpan));
				textView.setText(spannable, TextView.BufferType.SPANNABLE);
				// 担当者情報へのリンク設定
				textView.setOnClickListener(new PartyListener(managerId, false));
			}
		}

		public final void setUserName(String userName) {
			TextView textView = (TextView) activity.findViewById(R.id.sfa_contract_view_user_name);
			textView.setText(userName);
		}

		public final void setContractDate(String contractDate) {
			TextView textView = (TextView) activity.findViewById(R.id.sfa_contract_view_contract_date);
			String insertSeparators = libCommon.insertSeparators(contractDate, "/", "/", "", "", "", "");
			textView.setText(insertSeparators);

		}

		public final void setCompanyContractDate(String companyContractDate) {
			TextView textView = (TextView) activity.findViewById(R.id.sfa_contract_view_company_contract_date);
			String insertSeparators = libCommon.insertSeparators(companyContractDate, "/", "/", "", "", "", "");
			textView.setText(insertSeparators);

		}

		public final void setNoticeInformation(String noticeInformation) {
			TextView noticeInformationTextView = (TextView) activity.findViewById(R.id.sfa_contract_view_notice_information);
			// Auto-linking is turned on before PopupHelper applies the text to the view.
			noticeInformationTextView.setAutoLinkMask(0x00000003);
			PopupHelper popupHelper = new PopupHelper(activity, libCommon);
			popupHelper.setText(noticeInformation);
			popupHelper.applyTo(noticeInformationTextView);
		}

		public final void setDetailInformation(String detailInformation) {
			TextView detailInformationTextView = (TextView) activity.findViewById(R.id.sfa_contract_view_detail_information);
			detailInformationTextView.setAutoLinkMask(0x00000003);
			PopupHelper popupHelper = new PopupHelper(activity, libCommon);
			popupHelper.setText(detailInformation);
			popupHelper.applyTo(detailInformationTextView);
		}

		public final void setBillingAddress(String billingAddress) {
			TextView textView = (TextView) activity.findViewById(R.id.sfa_contract_view_billing_address);
			// Uses the PopupHelper constructor without the session and sets no auto-link mask,
			// unlike the two information fields.
			PopupHelper popupHelper = new PopupHelper(activity);
			popupHelper.setText(billingAddress);
			popupHelper.applyTo(textView);
		}

		public final void setCreatedBy(String createdName, String createdAt) {
			TextView textView = (TextView) activity.findViewById(R.id.sfa_contract_view_created);
			// Name and time are joined by one space, so two empty values show as " ".
			String create = createdName + " " + createdAt;
			textView.setText(create);
		}

		public final void setUpdatedBy(String updatedByName, String updatedAt) {
			TextView textView = (TextView) activity.findViewById(R.id.sfa_contract_view_updated);
			String update = updatedByName + " " + updatedAt;
			textView.setText(update);
		}

		/**
		 * 履歴リストを表示
		 * 
		 * @param historyList
		 *            履歴リスト
		 */
		@SuppressLint("InflateParams")
		public final void setHistory(List<ContractDetail.HistoryEntry> historyList) {
			// Items are appended to the list layout. This relies on buildDetailView having just
			// inflated a fresh layout; otherwise rows would repeat on each reload.
			int list_count = historyList.size();
			// ヘッダ部分
			TextView title_view = (TextView) activity.findViewById(R.id.sfa_common_view_layout_history_title);
			Resources res = activity.getResources();
			title_view.setText(res.getString(R.string.sfa_contract_view_layout_history_list));
			if (list_count > 0) {
				LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				LinearLayout layout = (LinearLayout) activity.findViewById(R.id.sfa_common_view_layout_history_list);
				// n entries give n rows and n-1 dividers: with 3 entries the order is row,
				// divider, row, divider, row.
				for (int i = 0; i < list_count; i++) {
					// 履歴項目のレイアウトをxmlから読み込み
					View view = inflater.inflate(R.layout.sfa_contract_view_history_item, null);
					TextView list_title_view = (TextView) view.findViewById(R.id.sfa_contract_view_history_title);
					list_title_view.setText(historyList.get(i).getTitle());
					TextView list_name_view = (TextView) view.findViewById(R.id.sfa_contract_view_history_username);
					list_name_view.setText(String.format("更新 ： %s", historyList.get(i).getActionUserName()));
					TextView list_time_view = (TextView) view.findViewById(R.id.sfa_contract_view_history_createdat);
					String insert_created_at = libCommon.insertSeparators(historyList.get(i).getCreatedAt(), "/", "/", " ", ":", ":", null);
					list_time_view.setText(insert_created_at);
					// リストに追加
					layout.addView(view);
					// 最後以外一覧下に仕切り線を追加する
					if(list_count != i+1){
						TextView divider = (TextView) inflater.inflate(R.layout.common_divider, null);
						// Full width and 1 pixel high.
						ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,1);
						divider.setLayoutParams(params);
						layout.addView(divider);
					}
				}
			} else {
				// 履歴情報が無い場合は非表示にする
				ConstraintLayout layout = (ConstraintLayout) activity.findViewById(R.id.sfa_common_view_layout_history);
				// With no history the whole section, title included, is hidden.
				layout.setVisibility(View.GONE);
			}
		}

		/**
		 * Opens the customer screen when isCustomer is true, or the manager screen otherwise,
		 * passing the id as CustomerId or ManagerId.
		 */
		public class PartyListener implements View.OnClickListener {
			public String target;
			public boolean isCustomer;

			public PartyListener(String target, boolean customer) {
				this.target = target;
				this.isCustomer = customer;
			}

			@Override
			public void onClick(View v) {
				Intent intent;
				if (isCustomer) {
					intent = new Intent(SfaContractView.this, SfaCustomerView.class);
					intent.putExtra("CustomerId", target);
				} else {
					intent = new Intent(SfaContractView.this, SfaManagerView.class);
					intent.putExtra("ManagerId", target);
				}
				intent.putExtra("Change", false);
				// Started with request code 0, so the returned data arrives in onActivityResult.
				libCommon.startActivityForResultChecked(activity, intent, 0, true);
			}
		}

		public class PrevNextListener implements View.OnClickListener {
			public String next_contract_id;

			public PrevNextListener(String next_contract_id) {
				this.next_contract_id = next_contract_id;
			}

			@Override
			public void onClick(View v) {
				// ボタンクリックされたら画面再描画を行う
				contract_id_ = next_contract_id;
				load();
			}
		}
	}

	/**
	 * 
	 * @brief [詳細情報取得処理]
	 * 
	 */
	@SuppressLint("StaticFieldLeak")
	public class LoadSfaContractDetailTask extends AsyncTask<String, Integer, Integer> {
		/**
		 * onPreExecute, onPostExecute and onCancelled run on the UI thread; only doInBackground
		 * runs on a worker thread.
		 */
		public Activity task_activity = null;
		public String task_url = "";

		// ダイアログ
		public ProgressDialog dialog = null;

		/**
		 * Cleared by onCancelled so that a late onPostExecute does nothing.
		 */
		public boolean activate_task = true;

		/**
		 * コンストラクタ
		 * 
		 * @param activity
		 *            アクティビティ
		 * @param url
		 *            url
		 */
		public LoadSfaContractDetailTask(Activity activity, String url) {
			task_activity = activity;
			task_url = url;
		}

		/**
		 * 
		 * @brief [バックグラウンド処理]
		 * 
		 */
		@Override
		public Integer doInBackground(String... params) {
			// The only request parameter is contract_id.
			LinkedHashMap<String, String> data = new LinkedHashMap<>();
			data.put("contract_id", params[0]);
			// ストリーム取得
			InputStream is = libCommon.fetchStreamWithRetry(task_activity, helper, task_url, data, 3);
			int ret = 0;
			if (contract_info_display_ != null) {
				// Parsing happens here on the worker thread, so the contract and errorMessage
				// fields are written before onPostExecute reads them. Without a display object the
				// result is -1.
				ret = contract_info_display_.parseStream(is);
			} else {
				ret = -1;
			}
			// Disconnects after parseStream has read and closed the stream.
			helper.disconnect();
			return ret;
		}

		/**
		 * 
		 * @brief [タスク実行完了時の処理]
		 * @param result
		 * 
		 */
		@Override
		public void onPostExecute(Integer result) {
			if (!activate_task) {
				// タスクがキャンセルされた際は動作停止
				return;
			}
			if (contract_info_display_ != null) {
				if (contract_info_display_.checkErrorCode(result)) {
					contract_info_display_.buildDetailView();
				} else {
					// On failure the flag is restored here; on success buildDetailView restores
					// it.
					contract_info_display_.isLoadRequest = true;
				}
			}
			// The dialog is dismissed only after the views are built or the error is shown.
			if (dialog != null) {
				dialog.dismiss();
			}
		}

		/**
		 * 
		 * @brief [キャンセル発生時の処理]
		 * 
		 */
		@Override
		public void onCancelled() {
			activate_task = false;
			if (dialog != null) {
				dialog.dismiss();
			}
		}

		/**
		 * 
		 * @brief [処理タスク前の処理]
		 * 
		 */
		@Override
		public void onPreExecute() {
			// Created here on the UI thread, before the background work starts, and dismissed in
			// onPostExecute or onCancelled.
			dialog = new ProgressDialog(task_activity);
			dialog.setMessage(getText(R.string.msg_nowloading).toString());
			dialog.show();
		}
	}
}
