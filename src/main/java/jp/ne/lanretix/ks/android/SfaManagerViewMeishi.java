/*
 * Shows a front ("head") image for a meishi on open, loads its back ("tail") image when the front
 * is tapped, and returns to the front when the back is tapped. onCreate copies the session and the
 * six image id and size extras into static fields, creates MeishiHelper, then either shows the
 * error page when no session arrived or calls buildMeishiView. buildMeishiView fills the shared
 * ids and views lists and sets the rotation flag, and requestMeishi hands those lists to an
 * ImageLoader with the height and width, so the lists must be set before each request. Logout,
 * whether chosen from the menu or reported back by a child screen, ends in showErrorPage.
 */
package jp.ne.lanretix.ks.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.form.ImageLoader;
import app.form.LoginSession;
import page.PageInfo;

/**
 * 名刺表示画面
 */
public class SfaManagerViewMeishi extends Activity {

	/** 名刺ヘルパー */
	public MeishiHelper helper = null;

	/** ユーザ確認 */
	public static LoginSession commonInfo = null;
	/** ページ遷移 */
	public static PageInfo sessionState = null;
	/** 前ページから受け渡された頭の画像Id */
	public static String headId = "";
	/** 前ページから受け渡された頭の画像の幅 */
	public static String headWidth = "";
	/** 前ページから受け渡された頭の画像の高さ */
	public static String headHeight = "";
	/** 前ページから受け渡された尻の画像Id */
	public static String tailId = "";
	/** 前ページから受け渡された尻の画像の幅 */
	public static String tailWidth = "";
	/** 前ページから受け渡された尻の画像の高さ */
	public static String tailHeight = "";

	/**
	 * 戻るボタン制御
	 */
	@Override
	public void onActivityResult(final int requestCode,
			final int resultCode, Intent data) {

		boolean isLogout = false;//ログアウトフラグ
		String errorMessage = "";//エラーメッセージ

		// The returning screen may hand back a newer session; it replaces the static one only when
		// present, so a result without LibCommon keeps the current login, and a null data intent
		// leaves no logout and nothing happens.
		if (data != null) {
			LoginSession libCommon = (LoginSession) data
					.getSerializableExtra("LibCommon");
			if (libCommon != null) {
				commonInfo = libCommon;
			}
			if (data.getCharSequenceExtra("ErrorMsg") != null) {
			    errorMessage = data.getCharSequenceExtra("ErrorMsg").toString();
			}
			isLogout = data.getBooleanExtra("LogoutFlag", false);
		}

		// Only a logout reported by the returning screen leads on to the error page, carrying its
		// message or an empty one.
		if (helper != null && isLogout) {
			// エラーへ遷移
		    helper.showErrorPage(errorMessage);
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// コンテント設定
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// An empty layout is shown first; buildMeishiView swaps in the real layout only after the
		// login check passes.
		setContentView(R.layout.noview);

		// 前画面から受け取ったパラメーターの格納
		final Intent intent = getIntent();
		// ログインセッション
		commonInfo = (LoginSession) intent
				.getSerializableExtra("LibCommon");

		// The page state is static and created only when absent, so a later launch keeps the
		// existing one.
		if (sessionState == null) {
		    sessionState = new PageInfo(0, 0, 0);
		}

		// Each launch overwrites all six image values, and a missing extra sets its field to null;
		// for the tail id, bindHeadClick treats null like an empty id.
		headId = intent.getStringExtra("HeadId");
		headWidth = intent.getStringExtra("HeadWidth");
		headHeight = intent.getStringExtra("HeadHeight");
		tailId = intent.getStringExtra("TailId");
		tailWidth = intent.getStringExtra("TailWidth");
		tailHeight = intent.getStringExtra("TailHeight");

		// The helper is created after commonInfo is read because its constructor puts that session
		// into the default result.
		if (helper == null) {
			helper = new MeishiHelper(this);
		}

		if (commonInfo == null) {
			// エラー表示
			helper.showErrorPage(getText(R.string.emsg_0002).toString());

		} else {
			helper.buildMeishiView();
		}

	}

	/**
	 * オプションメニュー生成時の処理
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);

		//メニューを生成します。
		final MenuInflater inflater = this.getMenuInflater();
		//メニュータグのをXMLリソースを利用して、メニューを生成します。
		inflater.inflate(R.menu.basis_noreload, menu);

		return true;
	}

	/**
	 * オプションメニュー選択時の処理
	 * @param item 選択メニュー
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		final int itemId = item.getItemId();

		//ログアウトメニュー選択時
		if (itemId == R.id.menu_logout) {
			//クッキーをクリアする
			if (helper != null) {
				// The stored sign-on cookie and domain are blanked before showErrorPage clears the
				// session itself.
				commonInfo.saveSsoCookie(
						helper.activity,
						"");
				commonInfo.saveSsoDomain(
						helper.activity,
						"");
				helper.showErrorPage("");
			}
		}

		// true is returned for every item, not only for logout.
		return true;
	}

	///////////////////////////////////
	// ゲットメソッド
	public static LoginSession  getCommonInfo() { return commonInfo; }
	/**
	 * Takes an instance because the helper belongs to an activity object, while the other values
	 * are static.
	 */
	public static MeishiHelper getHelper(final SfaManagerViewMeishi soPtr) { return soPtr.helper; }
	public static String getHeadId() { return headId; }
	public static String getHeadWidth() { return headWidth; }
	public static String getHeadHeight() { return headHeight; }
	public static String getTailId() { return tailId; }
	public static String getTailWidth() { return tailWidth; }
	public static String getTailHeight() { return tailHeight; }

	/**
	 * 名刺ヘルパー
	 *
	 */
	public class MeishiHelper {

		/** url */
		public String url = "";

		/** 最初に出てくるアクティビティ */
		public Activity activity = null;

		/** 頭画像 */
		public  ImageView headView	= null;
		/** 尻画像 */
		public ImageView tailView	= null;

	    /** 実画像をロードするidのリスト */
	    public List<String>		ids;
	    /** 実画像をロードするViewへの参照リスト */
	    public List<ImageView>		views;
	    /** 回転フラグ */
	    public boolean	pendingFlag = false;
	    /** 通信ユーティリティ */
	    public ImageLoader request = null;

		/**
		 * コンストラクタ
		 *
		 * @param activity　アクティビティ
		 */
		public MeishiHelper(final Activity activity) {

	    	this.activity = activity;

	    	// A default cancelled result with no logout, an empty message and the current session
	    	// is set up front, so leaving with the back key still returns the session to the
	    	// calling screen.
	    	Intent returnParam = new Intent();

	    	//エラーメッセージの取得
	    	returnParam.putExtra("LogoutFlag", false);
	    	returnParam.putExtra("ErrorMsg", "");
	    	// ログインセッション
	    	returnParam.putExtra("LibCommon", commonInfo);

			activity.setResult(Activity.RESULT_CANCELED, returnParam);

		}

		/**
		 * 名刺の取得
		 * @param height 高さ
		 * @param width 幅
		 */
		public final void requestMeishi(final String height,final String width) {

			/** URL取得 */
			url = commonInfo.buildUrl(activity.getText(
					R.string.url_sfa_manager_getmeishi).toString());
			/** クッキー取得 */
			Map<String, String> cookies = commonInfo.buildHeaders(activity);
			/** バージョン取得 */
			Map<String, String> params = commonInfo.getVersionParams();
			//パラメータを設定
			params.put("h", height);
			// h and w carry the size of the image being requested, either the head's or the
			// tail's.
			params.put("w", width);

			// The loader is built from whatever ids and views lists are current, so callers
			// replace those lists before each call.
			request = new ImageLoader(ids, views, activity, url, cookies, params);
			request.setUserIdKey("id");
			request.setErrorMessage("顧客担当者（名刺）");
			// pendingFlag applies to this one request and is cleared afterwards, so the tail load
			// that follows a head tap is never rotated.
			request.setRotated(pendingFlag);
			request.loadImages();

			pendingFlag	= false;
		}

		/**
		 * 名刺画面表示の処理
		 */
		public final void buildMeishiView() {

            // ユーザの判定
			if (commonInfo.isLoggedOut(activity) != 0) {
				// A nonzero result from isLoggedOut stops the screen before any layout is set or
				// any image is requested.
				this.showErrorPage("");
				return;
			}

			activity.setContentView(R.layout.sfa_manager_view_meishi);

			headView = (ImageView) activity.findViewById(R.id.sfa_manager_view_meishi_head);

			// Rotation is chosen only when the head width is not less than the height: width 800
			// and height 500 sets pendingFlag, width 500 and height 800 does not, and equal values
			// also rotate; the same head view is added in both cases.
			this.ids			= new ArrayList<String>();
			this.views			= new ArrayList<ImageView>();

			// 幅が高さ以上の場合は回転して表示する
			if (commonInfo.parseIntOrDefault(getHeadWidth(), 0)
					< commonInfo.parseIntOrDefault(getHeadHeight(), 0)) {
				views.add(headView);
			} else {
				views.add(headView);
				pendingFlag	= true;
			}
			ids.add(getHeadId());

			// The head image is requested with its own height and width as passed in by the
			// previous screen.
			requestMeishi(getHeadHeight(), getHeadWidth());

			// The click handler is attached after the request starts and relies on headView having
			// been found above.
			bindHeadClick();

		}

		/**
		 * オブジェクトがNullの時に専用のエラーページを表示します。
		 * @param errorMessage String エラーメッセージ
		 */
		public final void showErrorPage(String errorMessage) {
			// ログイン情報を消去
            if (commonInfo == null) {
                // With no session there is nothing to clear, so the static call reports logout
                // with a null session and the message.
                LoginSession.setLogoutResult(activity, null, errorMessage);
                return;
            }
            // Session data is cleared first, and only then is the logout result set on the
            // activity with the message.
            commonInfo.clearAllSessionData(activity);

			// エラーページを表示
			commonInfo.setLogoutResult(activity, commonInfo, errorMessage);
		}

		/**
		 * 名刺イベント設定
		 */
		public final void bindHeadClick() {

			headView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View view) {

					  // 尻画像IDの確認
                        if ((getTailId() == null) || (getTailId().equals(""))) {
                            // Without a tail id the head stays shown and no request is made.
                            return;
                        }

                        // 頭画像を見えなくする
                        headView.setVisibility(View.GONE);
                        // 尻画像を表示する
                        tailView = (ImageView) activity.findViewById(R.id.sfa_manager_view_meishi_tail);
                        tailView.setVisibility(View.VISIBLE);

                        // New lists are made so that the tail request carries only the tail id and
                        // the tail view.
                        ids   = new ArrayList<String>();
                        views = new ArrayList<ImageView>();
            		    // 尻画像をロード対象に設定する
                        views.add(tailView);
                        // Each head tap, including one made after returning from the tail,
                        // requests the tail image again and attaches a fresh tail listener.
                        ids.add(getTailId());

                        // 尻画像のロード
                        requestMeishi(getTailHeight(), getTailWidth());

                        // 尻画像が押下された時は頭画像を表示する
                        tailView.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                 // Tapping the back hides it and shows the front again; no new
                                 // request is made for the head.
                                 if (headView != null) {
                                     headView.setVisibility(View.VISIBLE);
                                     tailView.setVisibility(View.GONE);
                                 }

                            }
                        });
				}
			});

		}

	}

}
