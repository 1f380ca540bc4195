/*
 * Shows one goods image scaled to the device screen, fetched over HTTP for the goods id the
 * launching intent supplies. onCreate copies the intent's LoginSession and goods id into static
 * fields, builds the nested ViewerController, then either ends the session when no LoginSession
 * arrived or calls loadImage. loadImage checks login, swaps in the image layout, and hands
 * ImageLoader a one-id, one-view request carrying the screen size. A failed login check, a logout
 * flag returned by a child activity, and the logout menu item all finish through endSession.
 */
package jp.ne.lanretix.ks.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ImageView;

import app.form.ImageLoader;
import app.form.LoginSession;
import page.PageInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/**
 * SFA商品詳細画面（画像表示）
 *
 *
 */
public class SfaGoodsViewImage extends Activity
{

	/**
	 * 画像表示・通信コントロ\u30fcル
	 *
	 *
	 */
	public class ViewerController
	{

		/**
		 * 現在のアクティビティ
		 */
		public Activity activity;


		/**
		 * イメ\u30fcジを表示する。
		 *
		 */
		public final void loadImage() {

			// ログイン確認
			if (getLibCommon().isLoggedOut(this.activity) != 0) {
				// ログインしていない場合
				// ログアウト処理
				this.endSession("");
				// A nonzero isLoggedOut result counts as logged out; returning here keeps the
				// layout switch and network request from running.
				return;
			}

			// 画面サイズを取得
			Display display = SfaGoodsViewImage.this.getWindowManager().getDefaultDisplay();
			// getSize fills x with the display width and y with its height, in pixels.
			android.graphics.Point point = new android.graphics.Point();
			display.getSize(point);
			// ビュ-を設定
			this.activity.setContentView(R.layout.sfa_goods_view_image);

			// ヘッダ-変数
			ImageView head = (ImageView)this.activity.findViewById(R.id.sfa_goods_view_head);
			// URL
			this.imageUrl   = getLibCommon().buildUrl(this.activity.getText(R.string.url_sfa_goods_getimage).toString());
			// HTTPヘッダ
			Map<String, String> header = getLibCommon().buildHeaders(this.activity);
			// HTTPパラメ-タ
			Map<String, String> param = getLibCommon().getVersionParams();
			// The server receives the screen size, e.g. a 1080x1920 display sends h=1920 and
			// w=1080.
			param.put("h", String.valueOf(point.y));
			param.put("w", String.valueOf(point.x));


			// イメージが表示されるビュ-のコレクション
			ArrayList<ImageView> imageViews = new ArrayList<ImageView>(
					Collections.singletonList(head)
			);

			// コントロールを生成
			this.imageLoader = new ImageLoader(
					new ArrayList<String>(Collections.singletonList(getGoodsId())),
					imageViews,
					this.activity,
					this.imageUrl,
					header,
					param
			);

			//キーパラメータ設定
			this.imageLoader.setUserIdKey("goods_id");
			//エラーメッセージ設定
			this.imageLoader.setErrorMessage("商品（商品画像）");

			// 開始
			this.imageLoader.loadImages();
		}


		/**
		 * 処理を終了する。
		 *
		 */
		public final void endSession(String emsg)
		{
			// セッション情報を削除
			if (getLibCommon() == null) {
				// With no shared session there is nothing to clear, so only the logout result is
				// set, through the static LoginSession method.
				LoginSession.setLogoutResult(this.activity, null, emsg);
				return;
			}
			// Session data is cleared before the logout result is set, so the result is recorded
			// after the stored login state is gone.
			getLibCommon().clearAllSessionData(this.activity);

			// ログアウト結果を設定して終了する。
			getLibCommon().setLogoutResult(this.activity, getLibCommon(), emsg);
		}


		/**
		 * イメ\u30fcジURL
		 */
		public String imageUrl = "";

		/**
		 * 画像のローダ-
		 */
		public ImageLoader imageLoader = null;

		/**
		 * コンストラクタ
		 *
		 * @param _this				処理を呼び出したアクティビティ
		 */
		public ViewerController(Activity _this)
		{
			super();

			// Kept so later calls can set layouts, find views and set results on the owning
			// activity.
			this.activity = _this;

			// デフォルトの戻り値を設定する
			Intent intent = new Intent();
			// Default result is canceled with no logout and an empty message, so the caller sees a
			// plain return unless endSession replaces it.
			intent.putExtra("LogoutFlag", false);
			intent.putExtra("ErrorMsg", "");
			intent.putExtra("LibCommon", getLibCommon());

			this.activity.setResult(Activity.RESULT_CANCELED, intent);
		}
	}


	/**
	 * 画像表示・通信コントロ\u30fcル
	 */
	public ViewerController viewer = null;

	/**
	 * 共通データエリア
	 */
	public static LoginSession libCommon;

	/**
	 * サイズ情報
	 */
	public static PageInfo sizeInfo ;

	/**
	 * 処理対象のgoods_id
	 */
	public static String goodsId = "";

	/* 対外IF */
	/**
	 * 共通データエリアを返す。
	 *
	 * @return LoginSession
	 */
	public static LoginSession getLibCommon() {
		// Static, so every instance shares it; onCreate and onActivityResult replace it.
		return SfaGoodsViewImage.libCommon;
	}

	/**
	 * 処理対象のgoods_idを取得
	 *
	 *  @return goodsId
	 */
	public static String getGoodsId() {
		return goodsId;
	}

	/**
	 * アクティビティからの戻りを処理する。
	 *
	 * @param requestCode リクエストコ\u30fcド
	 * @param resultCode	 戻りコ\u30fcド(RESULT_OK/RESULT_CANCELED/RESULT_FIRST_USER)
	 * @param data        データ
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		String msg = "";
		boolean is_err = false;

		// 戻りを解析
		if (data != null) {
			// A child activity may hand back an updated session; it replaces the current one only
			// when present.
			LoginSession wk = (LoginSession) data.getSerializableExtra("LibCommon");
			if (wk != null) {
				SfaGoodsViewImage.libCommon = wk;
			}

			if (data.getCharSequenceExtra("ErrorMsg") != null) {
				msg = data.getCharSequenceExtra("ErrorMsg").toString();
			}

			// A missing flag reads as false, so no logout happens.
			is_err = data.getBooleanExtra("LogoutFlag", false);
		}

		// ログアウトフラグの対応
		if (this.viewer != null && is_err) {
			this.viewer.endSession(msg);
		}
	}


	/**
	 * アクティビティが生成されたときの処理
	 *
	 * @param savedInstanceState セーブデータ
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// タイトルバ-非表示
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// レイアウト選択
		this.setContentView(R.layout.noview);

		//インテントを取得
		Intent intent = getIntent();
		//共通データエリアの設定
		SfaGoodsViewImage.libCommon = (LoginSession)intent.getSerializableExtra("LibCommon");

		// Created with zeros only if no earlier instance has already set it.
		if (SfaGoodsViewImage.sizeInfo == null) {
			SfaGoodsViewImage.sizeInfo = new PageInfo(0, 0, 0);
		}

		// 処理対象のgoods_idを取得
		goodsId = intent.getStringExtra("GoodsId");

		// コントロ\u30fcル用クラスの生成
		if (this.viewer == null) {
			// コントロ\u30fcルクラスの生成
			this.viewer = new ViewerController(this);
		}

		// Without a session no login check is possible, so the activity ends with an error message
		// instead of loading.
		if (SfaGoodsViewImage.libCommon == null) {
			// 共通データエリアを受け取れなければ終了
			this.viewer.endSession(getText(R.string.emsg_0002).toString());
		} else {
			this.viewer.loadImage();
		}
	}

	/**
	 * メニュ\u30fcの設定時に呼び出される。
	 *
	 * @param menu メニュオブジェクト
	 * @return 常にtrue
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.basis_noreload, menu);
		return true;
	}


	/**
	 * メニュ\u30fcがクリックされたときに呼び出される。
	 *
	 * @param item 選択された項目
	 * @return 常にtrue
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// メニュID
		int itemId = item.getItemId();

		if (itemId == R.id.menu_logout) {
			//ログアウトが選択された場合
			if (this.viewer != null) {
				//Cookie/ドメインのクリア
				getLibCommon().saveSsoCookie(this.viewer.activity, "");
				getLibCommon().saveSsoDomain(this.viewer.activity,"");
				// ログアウト処理を実行
				this.viewer.endSession("");
			}
		}
		// True is returned for every item, including ones this method does not handle.
		return true;
	}

}
