/*
 * Shows the SFA home screen as a list of menu tiles built from an XML menu reply, which either
 * arrives as a string in the launching intent or is fetched from the server on a background task.
 * onCreate picks the route. HomeController.fetchMenu starts a MenuLoadTask, whose doInBackground
 * reads the reply through parseStream, and whose onPostExecute checks the result code with
 * handleResultCode before buildMenu fills the list. The static commonData and session are shared
 * by the activity, the task and the controller, and the controller's loading flag stops a second
 * fetch from starting until buildMenu or a failed result sets it back. A saved tile order in
 * preferences is reused only while the server's item set matches the previously saved one.
 */
package jp.ne.lanretix.ks.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ListView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.StringTokenizer;

import app.form.LoginSession;
import app.form.XmlParser;
import app.event.ProgressDialog;
import app.list.PhotoItem;
import app.list.PhotoListAdapter;
import page.PageInfo;
import app.xml.MenuList;

/**
 * Holds the task and the controller as public fields; the controller's constructor already sets a
 * RESULT_OK reply for the caller before any menu is loaded.
 */
public class SfaHome extends Activity{
	
	/** ログイン共通情報 */
	public static LoginSession commonData = null;
	/** セッション情報 */
	public static PageInfo session = null;
	
	/** ロードタスク */
	public MenuLoadTask loadTask = null;
	/** コントローラインスタンス */
	public HomeController controller = null;
	/** 並び替え画面からの再読み込み要求の場合true */
	public boolean reloadRequested = false;
	
	
	/**
	 * 起動メソッド
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// スーパークラスのメソッドを呼び出す
		super.onCreate(savedInstanceState);
		
		// タイトルを非表示
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// 仮のレイアウトを表示
		setContentView(R.layout.noview);
		
		// インテントを取得
		Intent intent = getIntent();
		
		// 共通オブジェクトを取得
		commonData = (LoginSession)intent.getSerializableExtra("LibCommon");
		
		// セッション情報の初期化
		if (session == null){
			// session is static, so it is created once and reused by later launches of this screen
			// in the same process.
			session = new PageInfo(0, 0, 0);
		}
		
		// 電文文字列を取得
		String xml = intent.getStringExtra("Xml");
		
		// コントローラの初期化
		if (controller == null){
			// The controller must exist before the branches below, because even the error path
			// goes through controller.showError.
			controller = new HomeController(this);
		}
		
		// 共通オブジェクトがnullの場合、エラーに飛ばす
		if (commonData == null){
			// With no LoginSession in the intent, showError takes its commonData == null branch
			// and uses the static LoginSession.setLogoutResult.
			controller.showError(getText(R.string.emsg_0002).toString());
		// 電文文字列が渡された場合
		}else if (xml != null && xml.equals("") == false){
			// A menu string handed in skips the network. parseString returns true for any non-null
			// content, whatever parseXml reports, so buildMenu's item-count check then chooses
			// between the list and the error page.
			if (controller.parseString(xml) == true){
				controller.buildMenu();
			}
		// それ以外の場合、更新を実行
		}else{
			// Reached when the Xml extra is absent or empty.
			controller.fetchMenu();
		}
		
		return;
	}
	
	/**
	 * メニュー作成メソッド
	 * @param menu メニューインスタンス
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// スーパークラスのメソッドを呼び出す
		super.onCreateOptionsMenu(menu);
		
		// メニューを作成
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.basis_home, menu);
		
		return true;
	}
	
	/**
	 * サブ画面からの戻りを受け取るメソッド
	 * @param requestCode リクエストID
	 * @param resultCode 制御コード
	 * @param data インテント
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// ログアウトフラグ
		boolean logout = false;
		// エラーメッセージ
		String errorMessage = "";
		
		// インテントが渡されている場合
		if (data != null){
			// 共通オブジェクトを取得
			LoginSession lib = (LoginSession)data.getSerializableExtra("LibCommon");
			// A child that returns no LoginSession leaves the current commonData in place.
			if (lib != null){
				commonData = lib;
			}
			
			// エラーメッセージを取得
			if (data.getCharSequenceExtra("ErrorMsg") != null){
				// The extra is read a second time here; the null check above keeps toString from
				// failing.
				errorMessage = data.getCharSequenceExtra("ErrorMsg").toString();
			}
			
			// ログアウトフラグを取得
			logout = data.getBooleanExtra("LogoutFlag", false);
		}
		
		// コントローラが生成済みの場合
		if (controller != null){
			// ログアウトの場合
			if (logout){
				// エラー画面に遷移する
				controller.showError(errorMessage);
			// それ以外の場合
			}else{
				// 再読み込み要求フラグをオン
				reloadRequested = true;
				
				// 再読み込み
				controller.fetchMenu();
			}
		}
		
		// Any return from a child without LogoutFlag triggers a reload, and reloadRequested stays
		// true from then on, which changes how parseStream treats a null stream.
		return;
	}
	
	/**
	 * オプションメニュー押下時に呼び出されるメソッド
	 * @param item メニューアイテム
	 * @return true ： 他のメニューを無効化
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every path returns true, so each item is treated as handled here, including ids not
		// listed.
		switch (item.getItemId()) {
			// 再読込
			case R.id.menu_reload:
				// ロードタスクの生成
				if (controller != null){
					controller.fetchMenu();
				}
				break;
			
			// 並び替え
			case R.id.menu_sort:
				// 並べ替え画面の起動
				if (controller != null){
					controller.sortMenu();
				}
				break;
				
				
			// ログアウトボタン押下時
			case R.id.menu_logout:
				if (controller != null){
					// Coookieを空にする
					commonData.saveSsoCookie(controller.activity, "");
					commonData.saveSsoDomain(controller.activity, "");
					// エラー画面に遷移する
					controller.showError("");
				}
				
				break;
		}
		
		return true;
	}
	
	/**
	 * キー押下時に呼び出されるメソッド
	 * @param keyCode キーコード
	 * @param event キーイベント
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Backキーの押下の場合
		if (keyCode == KeyEvent.KEYCODE_BACK){
			// ロードタスクが起動中の場合キャンセルする
			if (loadTask != null){
				// After cancel, AsyncTask runs onCancelled instead of onPostExecute, so the dialog
				// is dismissed and no menu is built; super then handles the key as usual.
				loadTask.cancel(true);
			}
			loadTask = null;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * 非同期処理クラス
	 */
	@SuppressLint("StaticFieldLeak")
	public class MenuLoadTask extends AsyncTask<String, Integer, Integer>{
		/** プログレスダイアログ */
		public ProgressDialog progressDialog = null;
		
		/** アクティブフラグ */
		public boolean active = true;
		
		/** メニューURL */
		public String url = null;
		/** アクティビティインスタンス */
		public Activity activity = null;
		
		/**
		 * コンストラクタ
		 * @param activity アクティビティインスタンス
		 * @param url メニュURL
		 */
		public MenuLoadTask(Activity activity, String url){
			// 引数を保存
			this.activity = activity;
			// The URL comes from the constructor; the varargs passed to execute are not used.
			this.url = url;
			
			return;
		}
		
		/**
		 * 処理開始時に呼び出されるメソッド
		 */
		@Override
		public void onPreExecute(){
			// プログレスダイアログを表示
			progressDialog = new ProgressDialog(activity);
			// Runs on the UI thread before doInBackground, so the dialog is visible for the whole
			// request.
			progressDialog.setMessage(getText(R.string.msg_nowloading).toString());
			progressDialog.show();
		}
		
		/**
		 * 非同期処理タスク
		 * @param urls 未使用
		 * @return 処理結果コード
		 */
		@Override
		public Integer doInBackground(String... urls) {
			// 変数を宣言
			int result = -1;
			// The request carries an empty parameter map; fetchStreamWithRetry is asked for up to
			// 3 attempts, and its stream, which may be null, goes to parseStream. The result stays
			// -1 if no controller exists.
			LinkedHashMap<String, String> param = new LinkedHashMap<String, String>();
			
			// 通信処理を実行
			InputStream stream = commonData.fetchStreamWithRetry(activity, session, url, param, 3);
			
			// コントローラが生成済み
			if (controller != null){
				// レスポンスを解析
				result = controller.parseStream(stream);
			}
			
			// Runs only after parseStream has consumed and closed the stream.
			session.disconnect();
			
			return result;
		}
		
		/**
		 * ロード完了時に呼び出すメソッド
		 */
		@Override
		public void onPostExecute(Integer result){
			// アクティブの場合
			if (active == true){
				// コントローラが生成済み
				if (controller != null){
					// 解析結果が正常の場合
					boolean parseResult = controller.handleResultCode(result);
					// On false, handleResultCode has already shown an error or logged out, and
					// loading is reset so a later fetchMenu can run again.
					if (parseResult == true){
						// メニュの表示を行う
						controller.buildMenu();
					}else{
						// 読み込み可能に戻す
						controller.loading = true;
					}
				}
				
				// プログレスダイアログを消去
				if (progressDialog != null){
					// The dialog is dismissed only while active; a cancelled task dismisses it in
					// onCancelled instead.
					progressDialog.dismiss();
				}
			}
		}
		
		/**
		 * ロードをキャンセルした際に呼び出すメソッド
		 */
		@Override
		public void onCancelled(){
			// アクティブフラグをクリア
			active = false;
			
			// プログレスダイアログを消去
			if (progressDialog != null){
				// Clearing active makes any late onPostExecute skip both the build and the
				// dismiss.
				progressDialog.dismiss();
			}
		}
	}
	
	/**
	 * コントローラクラス
	 */
	public class HomeController{
		/** 呼び出し先URL */
		public String url = "";
		/** メッセージ */
		public String message = "";
		
		/** メニュー解析オブジェクト */
		public MenuList menu = new MenuList();
		
		/** ホームのアイテムID */
		public ArrayList<String> homeIds = new ArrayList<String>();
		/** ホームのアイテムタイトル */
		public ArrayList<String> homeTitles = new ArrayList<String>();
		
		/** アクティビティインスタンス */
		public Activity activity = null;
	
		/** 読み込み可能フラグ */
		public boolean loading = true;
		
		
		/**
		 * コンストラクタ
		 * @param activity アクティビティインスタンス
		 */
		public HomeController(Activity activity){
			// 引数を保存
			this.activity = activity;
			
			// 制御情報の作成
			Intent intent = new Intent();
			// Default reply for the caller: not logged out, no message and the current commonData.
			// onActivityResult in the caller can read these extras.
			intent.putExtra("LogoutFlag", false);
			intent.putExtra("ErrorMsg", "");
			intent.putExtra("LibCommon", commonData);
					
			// 画面遷移元に返すための制御コードをセット
			activity.setResult(Activity.RESULT_OK, intent);
			
			return;
		}
		
		/**
		 * 並べ替え
		 */
		public final void sortMenu(){
			// Intent
			Intent intent = new Intent(SfaHome.this, GwHomeSort.class);
			// homeIds and homeTitles are filled by buildMenu, so before the first build the sort
			// screen gets empty lists.
			intent.putStringArrayListExtra("HomeIds", homeIds);
			intent.putStringArrayListExtra("HomeTitles", homeTitles);
			intent.putExtra("Invoker", "sfa");
			
			// 画面遷移
			commonData.startActivityForResultChecked(activity, intent, 0, false);

			return;
		}
		

		/**
		 * レスポンスを解析
		 * @param stream レスポンスデータ
		 * @return 処理結果コード
		 */
		public final int parseStream(InputStream stream){
			// 変数を宣言
			int result = commonData.mapResultCode(activity, commonData.getResultCode());
			// message is reset on each call and is overwritten only by the code 9 and code 7
			// branches; handleResultCode and buildMenu's error page show it later.
			message = activity.getText(R.string.msg_data_default).toString();
			
			// データが取得できなかった場合
			if (stream == null){
				// 再読み込み要求でない場合
				if (reloadRequested == false && result != 4){
					// For example, on a first load with a null stream and a mapped code of 8,
					// result becomes -1 and handleResultCode shows the emsg_1001 page; once
					// reloadRequested is true, the 8 is kept and the emsg_1000 page is shown.
					result = -1;
				}
			// データが取得できた場合
			}else{
				// 取得に失敗した場合
				if (result == 9){
					// メニュ解析オブジェクトの作成
					menu = new MenuList();
					
					// エラーメッセージの取得
					XmlParser parser = new XmlParser();
			    	// Code 9 replaces menu with a new MenuList and reads the text of the message
			    	// element under result, URL-decoded. handleResultCode lets 9 through, so
			    	// buildMenu then runs on this new MenuList and shows the error page with this
			    	// message if it reports no SFA items.
			    	message = commonData.urlDecode(parser.parseText(stream, "UTF-8", "result", "message"));
				// セッション切れの場合
				}else if (result == 7){
					// エラーメッセージの取得
					XmlParser parser = new XmlParser();
			    	// Code 7 keeps the previous menu; handleResultCode logs out with this message.
			    	message = commonData.urlDecode(parser.parseText(stream, "UTF-8", "result", "message"));
				// それ以外の場合
				}else{
					// メニュ解析オブジェクトの作成
					menu = new MenuList();
					
					// ホーム情報を解析
					if (!menu.parseXml(commonData, stream)){
						// Any other code becomes -1 when the XML cannot be parsed, even if the
						// mapped code was something else.
						result = -1;
					}
				}
			}

			// ストリームを閉じる
			if (stream != null){
				try{
					// The stream is closed here whichever branch read it; a close failure is only
					// printed.
					stream.close();
				}catch(IOException ie){
					ie.printStackTrace();
				}
			}
			
			// The caller gets either the mapped code or -1.
			return result;
		}
		
		/**
		 * レスポンスを解析
		 * @param content 電文文字列
		 * @return 解析の状況
		 */
		public final boolean parseString(String content){
			// フラグを宣言
			boolean result = false;
			
			// 電文文字列が存在する場合
			if (content != null){
				// フラグをオン
				result = true;
				
				// メニュ解析オブジェクトの作成
				menu = new MenuList();

				// ホーム情報を解析
				menu.parseXml(commonData, new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
			}
			
			// False only for null content; an unparsable string still returns true.
			return result;
		}
		
		/**
		 * 制御コードに応じた処理を行う
		 * @param resultCode 制御コード
		 * @return 正常のときtrue
		 */
		public final boolean handleResultCode(int resultCode){
			// フラグを宣言
			boolean result = true;
			
			// 取得失敗の場合
			if (resultCode == -1){
				// エラーを表示して処理を終える
				commonData.showErrorPage(activity, commonData.getResultCode()
											, getText(R.string.emsg_0000).toString(), getText(R.string.emsg_1001).toString());
				
				// フラグをクリア
				result = false;
			// その他のエラー
			}else if (resultCode == 8){
				// エラーを表示して処理を終える
				commonData.showErrorPage(activity, commonData.getResultCode()
											, getText(R.string.emsg_0000).toString(), getText(R.string.emsg_1000).toString());
				
				// フラグをクリア
				result = false;
			// セッション切れ
			}else if (resultCode == 4){
				// ログアウト
				showError(getText(R.string.emsg_0002).toString());
				
				// フラグをクリア
				result = false;
			// セッション情報が取れなかった場合
			}else if(resultCode == 7){
				// ログアウト
				showError(message);
				
				// フラグをクリア
				result = false;
			}

			// Codes -1 and 8 show the error page with the emsg_1001 and emsg_1000 texts; 4 and 7
			// log out. Every other code, 9 included, returns true.
			return result;
		}
		
		/**
		 * ホーム項目
		 */
		public class HomeItem{
			/** ID */
			public String id;
			/** ホーム画面に表示するか */
			public boolean selected;
			
			/**
			 * コンストラクタ
			 * @param id ID
			 */
			public HomeItem(String id){
				// 引数を保存
				this.id = id;
				
				// Starts unselected; applyHomeItems marks it when the saved list names the same
				// id.
				this.selected = false;

				return;
			}
		}
		
		/**
		 * ホーム項目を適用
		 * @param menuIds メニュID
		 * @return 保存済みのホーム項目とすべて一致する場合、trueを返す
		 */
		public final boolean applyHomeItems(String menuIds){
			// cutted records a saved id missing from the new list; matched is the result and stays
			// false when nothing is saved.
			boolean cutted = false;
			boolean matched = false;
			
			// 格納リスト
			List<HomeItem> items = new ArrayList<HomeItem>();
			
			// カンマ区切りでトークンに分解
			StringTokenizer st = new StringTokenizer(menuIds, ",");
			// StringTokenizer skips empty tokens, so "a,,b" gives two items.
			while (st.hasMoreTokens()) {
				// ID
				String id = st.nextToken();

				// リストに保存
				items.add(new HomeItem(id));
			}
			
			// リストがある場合
			String menuIdSettings = commonData.getPreference(activity, "home_item", "SFAITEMS");
			// With no saved list the comparison is skipped and matched stays false.
			if (menuIdSettings != null && menuIdSettings.equals("") == false){
				// カンマ区切りでトークンに分解
				st = new StringTokenizer(menuIdSettings, ",");
				while (st.hasMoreTokens()) {
					// IDを抽出
					String id = st.nextToken();
					
					int j = 0;

					// Only the first item with an equal id is marked. So with server ids "a,a" and
					// saved "a,a", the second item stays unselected and the result is false.
					for(j = 0; j < items.size(); j++){
						// 同じIDが見つかる場合
						if (items.get(j).id.equals(id) == true){
							// フラグを設定
							items.get(j).selected = true;
							break;
						}
					}
					
					// j reaching the size means the saved id was not found. For example, server
					// "a,b" and saved "a,d" gives cutted true, and the loop stops.
					if (j == items.size()){
						// 切り取った場合
						cutted = true;
						// ループを抜ける
						break;
					}
				}
				
				// すべて選択済みか判定
				boolean same = true;
				// Saved "c,a,b" against server "a,b,c" marks all three and returns true, so order
				// does not matter. Saved "a,c" leaves b unselected and returns false.
				for (int i = 0; i < items.size(); i++){
					if (items.get(i).selected == false){
						same = false;
						break;
					}
				}
				
				// 切り取っておらず、すべて同じ場合
				matched = !cutted && same;
			}

			// Prefに保存
			commonData.saveUserInfoValue(activity, "home_item", "SFAITEMS", menuIds);
			
			// The new ids are saved after the comparison, so the next call compares against this
			// list.
			return matched;
		}
		
		/**
		 * メニュー作成
		 */
		@SuppressLint("InflateParams")
		public final void buildMenu(){
			// メニュが取れている場合
			if (menu != null && menu.getSfaItemCount() != 0){
				// メニュID
				List<String> menuIds = new ArrayList<String>();
				// メニュID(デフォルト)
				menuIds.add("sfa_report");			// SFAレポート
				// Without a saved order this default list only filters: the check before the icon
				// lookup drops any server item whose id is not in it.
				menuIds.add("sfa_customer");		// 顧客
				menuIds.add("sfa_manager");
				menuIds.add("sfa_goods");			// 商品
				menuIds.add("sfa_negotiation");		// 商談
				menuIds.add("sfa_contract");
				menuIds.add("sfa_custcase");
				menuIds.add("sfa_meishi");			// 名刺
				menuIds.add("sfa_solution");		// ソリューション
				menuIds.add("sfa_cockpit");			// コクピット
				menuIds.add("sfa_search_list");		// リスト選択検索
				
				// イメージリスト
				List<PhotoItem> items = new ArrayList<PhotoItem>();
				
				// 再設定するIDを作成
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < menu.getSfaItemCount(); i++){
					// A comma is added only once the builder holds text, which gives "id1,id2,..."
					// with no leading comma.
					if (sb.toString().equals("") == false){
						sb.append(",");
					}
					
					sb.append(menu.getSfaItems().get(i).getId());
				}
				
				// アイテムを適用し、保存済みのアイテムと一致するかチェック
				boolean matched = applyHomeItems(sb.toString());
				
				// SharedPreferencesからホーム項目を取得
				String menuIdSettings = "";
				// The saved tile order (SFAIDS) is read only when the server's id set still
				// matches the saved one; otherwise it is cleared, so a changed menu falls back to
				// server order.
				if (matched == true){
					menuIdSettings = commonData.getPreference(activity, "home_item", "SFAIDS");
				}else{
					commonData.saveUserInfoValue(activity, "home_item", "SFAIDS", "");
				}
				
				ArrayList<String> settings = new ArrayList<String>();
				boolean flag = false;
				
				// メニュがある場合
				if (menuIdSettings.equals("") == false){
					// カンマ区切りでトークンに分解
					StringTokenizer st = new StringTokenizer(menuIdSettings, ",");
					
					while (st.hasMoreTokens()) {
						// IDを格納
						settings.add(st.nextToken());
					}
					
					// メニュ設定を有効化
					menuIds = settings;
					// The saved order replaces the default list, and flag switches the loop below
					// to matching by id.
					flag = true;
				}
				
				List<MenuList.MenuEntry> items2 = menu.getSfaItems();
				
				int count = 0;
				
				// メニュが取れている場合
				if (flag == true){
					// メニュ数を取得
					count = menuIds.size();
				}else{
					// Without a saved order, tile i is the item whose getOrder() equals i. With
					// three items of orders 0, 1 and 5, only the first two are found, and the
					// third is never shown.
					count = items2.size();
				}
				
				// メニュ数分ループ
				for (int i = 0; i < count; i++){
					MenuList.MenuEntry item2 = null;
					
					// メニュ数分回す
					for (int j = 0; j < items2.size(); j++){
						// アイテムを取得
						MenuList.MenuEntry current = items2.get(j);
						
						// メニュが取れている場合
						if (flag == true){
							// IDが取得できている場合
							if (menuIds.get(i).equals(current.getId()) == true){
								// アイテムを設定
								item2 = current;
								break;
							}
						}else{
							// 順番が取得できている場合
							if (current.getOrder() == i){
								// アイテムを設定
								item2 = current;
								break;
							}
						}

					}
					
					// アイテムが取れていない場合
					if (item2 == null || item2.getTitle().equals("") == true || item2.getId().equals("") == true){
						// Skips slots with no matching item, for example a saved id the server no
						// longer sends, or an item with a blank title or id.
						continue;
					}
					
					// アイテムがホーム設定に含まれない場合
					if (menuIds.indexOf(item2.getId()) < 0){
						// In saved-order mode this never skips, since the item was found by an id
						// from the same list.
						continue;
					}
					
					// アイコンのIDを取得
					int iconId = getResources().getIdentifier("icon_" + item2.getId(), "drawable", getPackageName());
					
					// アイコンが取得できない場合
					if (iconId <= 0){
						// A tile needs a drawable named "icon_" plus its id; ids without one are
						// left out.
						continue;
					}
					
					// 括弧
					String badge = "";
					// バッジが取れている場合
					if (item2.getUnreadCount() != null && item2.getUnreadCount().equals("") == false){
						// For example, an unread count of "3" gives the footer "(3)" and the
						// detail text; a null or empty count leaves both unset.
						badge = "(" + item2.getUnreadCount() + ")";
					}
					
					PhotoItem item = null;
					item = new PhotoItem();
					item.setImage(BitmapFactory.decodeResource(getResources(), iconId));
					item.setThumbnail(BitmapFactory.decodeResource(getResources(), R.drawable.circle_delta));
					item.setTitle(item2.getTitle());
					item.setSubtitle("");
					if (badge.length() > 0){
						item.setDetail("未確認");
						item.setFooter(badge);
					}
					
					// Only the report tile is marked as selected.
					item.setSelected(item2.getId().equals("sfa_report"));
					
					// The tag carries the id that the click listener below dispatches on.
					item.setTag(item2.getId());
					
					items.add(item);
				}
				
				// 並べ替えリンク
				PhotoItem config = new PhotoItem();
				// The settings tile is added after the server tiles whether or not any of them
				// were added; its tag opens the sort screen.
				config.setImage(BitmapFactory.decodeResource(activity.getResources(), R.drawable.icon_menu_config));
				config.setThumbnail(BitmapFactory.decodeResource(activity.getResources(), R.drawable.circle_delta));
				config.setTitle("設定");
				config.setSubtitle("");
				config.setDetail("");
				config.setFooter("");
				config.setSelected(false);
				
				config.setTag("config");
				
				items.add(config);
				
				// 公式パッケージかつデモモード以外の場合
				String mode = commonData.getUserInfo("APPMODE", activity);
				// The help tile is added only for the official package outside demo mode.
				if (commonData.isOfficialPackage() == true && mode.equals("demo") == false){
					// ヘルプ
					PhotoItem help = new PhotoItem();
					help.setImage(BitmapFactory.decodeResource(activity.getResources(), R.drawable.icon_menu_help));
					help.setThumbnail(null);
					help.setTitle(activity.getString(R.string.help));
					help.setSubtitle("");
					help.setDetail("");
					help.setFooter("");
					help.setSelected(false);
					
					help.setTag("help");
					
					items.add(help);
				}
				
				// 画面再描画
				activity.setContentView(R.layout.sfa_home_list);
				
				// 画面にイベント追加
				commonData.setNaviListeners(activity, new OnClickListener(){

					// The first navigation listener goes back to CommonHome, clearing activities
					// above it; the second reloads the menu through fetchMenu.
					@Override
					public void onClick(View v) {
						// インテントを生成
						Intent intent = new Intent(SfaHome.this, CommonHome.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						
						// 画面遷移
						commonData.startActivityForResultChecked(activity, intent, 0, true);
						
						return;
					}}, new OnClickListener(){

						@Override
						public void onClick(View v) {
							fetchMenu();
						}});
				
				// テーブルを除去
				homeIds.clear();
				// Both lists are rebuilt from every server item in server order, including items
				// that got no tile, and are then handed to the sort screen.
				homeTitles.clear();
				
				// Both lists stay the same length, one entry for each server item.
				for (int i = 0; i < items2.size(); i++){
					MenuList.MenuEntry item2 = items2.get(i);
					
					// テーブル項目
					homeIds.add(item2.getId());
					homeTitles.add(item2.getTitle());
				}
				
				final OnClickListener clickListener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						// 変数を宣言
						Intent intent = null;
						// The tag is the id set on each tile, or "config" or "help"; a tag with no
						// branch does nothing.
						String tag = (String)v.getTag();
						
						if (tag.equals("sfa_contract")){
							// 画面遷移
							intent = new Intent(SfaHome.this, SfaContractList.class);
							commonData.startActivityForResultChecked(activity, intent, 0, true);
							
						}else if (tag.equals("sfa_custcase")){
							// 画面遷移
							intent = new Intent(SfaHome.this, SfaCustCaseList.class);
							commonData.startActivityForResultChecked(activity, intent, 0, true);
							
						// 顧客
						}else if (tag.equals("sfa_customer")){
							// 画面遷移
							intent = new Intent(SfaHome.this, SfaCustomerList.class);
							commonData.startActivityForResultChecked(activity, intent, 0, true);
							
						}else if (tag.equals("sfa_manager")){
							// 画面遷移
							intent = new Intent(SfaHome.this, SfaManagerList.class);
							commonData.startActivityForResultChecked(activity, intent, 0, true);
							
						// 商品
						}else if (tag.equals("sfa_goods")){
							// 画面遷移
							intent = new Intent(SfaHome.this, SfaGoodsList.class);
							commonData.startActivityForResultChecked(activity, intent, 0, true);
							
						// 商談
						}else if (tag.equals("sfa_negotiation")){
							// 画面遷移
							intent = new Intent(SfaHome.this, SfaNegotiationList.class);
							commonData.startActivityForResultChecked(activity, intent, 0, true);
							
						// SFAレポート
						}else if (tag.equals("sfa_report")){
							// 画面遷移
							intent = new Intent(SfaHome.this, SfaReportList.class);
							commonData.startActivityForResultChecked(activity, intent, 0, true);
							
						// ソリューション
						}else if (tag.equals("sfa_solution")){
							// 画面遷移
							intent = new Intent(SfaHome.this, SfaSolutionList.class);
							commonData.startActivityForResultChecked(activity, intent, 0, true);
							
						// 名刺
						}else if (tag.equals("sfa_meishi")){
							// 名刺アプリを起動
							String protocol = activity.getString(R.string.protcol);
							String domain = activity.getString(R.string.domain);
							commonData.getUserId(activity);
							
							Intent in = new Intent();
							in.setAction(Intent.ACTION_VIEW);
							in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
							// Builds a URI under the meishi scheme that passes the user id and the
							// protocol and domain strings from resources.
							in.setData(Uri.parse(activity.getString(R.string.meishi_urlscheme) + "top?user_id=" + commonData.getUserId(activity.getApplicationContext())+"&domain=" + protocol + "://" + domain));
								
							try {
								// If no installed app handles the URI, the catch shows a dialog
								// instead.
								activity.startActivity(in);
							} catch (Exception e) {
								AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
								
								dialog.setTitle(activity.getText(R.string.app_name))
									.setMessage(activity.getString(R.string.emsg_meishi));
								
								// In demo mode the message becomes the demo text and no store
								// button is offered.
								if(commonData.getPreference(activity, "userinfo", "APPMODE").equals("demo")) {
									dialog.setMessage(R.string.emsg_meishi_demo);
								} else {
									dialog.setPositiveButton("Google Play", new DialogInterface.OnClickListener () {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											
											Intent market = new Intent();
											market.setAction(Intent.ACTION_VIEW);
											// Opens the store page for the package name from
											// resources; a failure is only printed.
											market.setData(Uri.parse("market://details?id="+ activity.getString(R.string.meishi_packagename)));
											try {
												activity.startActivity(market);
											} catch (Exception ex) {
												ex.printStackTrace();
											}
											return;
										}
									});
								}
								
								// Cancel only dismisses the dialog.
								dialog.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								});
								
								dialog.create().show();
							}
								
						// コクピット
						}else if (tag.equals("sfa_cockpit")){
							// 画面遷移
							intent = new Intent(SfaHome.this, SfaCockpitList.class);
							commonData.startActivityForResultChecked(activity, intent, 0, true);
							
						// リスト選択検索
						}else if (tag.equals("sfa_search_list")){
							// 画面遷移
							intent = new Intent(SfaHome.this, SfaSearchList.class);
							commonData.startActivityForResultChecked(activity, intent, 0, true);

						// 並べ替え
						}else if (tag.equals("config")){
							sortMenu();
						// ヘルプ
						}else if (tag.equals("help")){
							// システムブラウザにて開く
							activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getText(R.string.url_help).toString())));
						}
					}
				};
				
				// フッター作成
				LayoutInflater inflate = (LayoutInflater)SfaHome.this.getSystemService(LAYOUT_INFLATER_SERVICE);
				// The footer view must be added before setAdapter below.
				View footer = inflate.inflate(R.layout.common_space, null);
				
				// Each tile row routes its clicks to clickListener through the adapter.
				ListView listView = (ListView)activity.findViewById(R.id.sfa_home_list);
				PhotoListAdapter adapter = new PhotoListAdapter(activity, R.layout.sfa_home_list_line
																	, R.id.sfa_home_list_image1, R.id.sfa_home_list_image2, R.id.sfa_home_list_text1
																	, R.id.sfa_home_list_text2, R.id.sfa_home_list_text3, R.id.sfa_home_list_text4
																	, R.id.sfa_home_list_layout1, R.id.sfa_home_list_layout2, R.id.sfa_home_list_layout
																	, clickListener, items);
				listView.addFooterView(footer);
				listView.setAdapter(adapter);
				
			// メニュ対応が取れなかった場合
			}else{
				// エラー画面を表示
				commonData.showErrorPage(activity, commonData.getResultCode(), getText(R.string.emsg_0004).toString(), message);
			}
			
			// 読み込み可能に戻す
			loading = true;

			// Both branches end by setting loading back to true, so fetchMenu can run again.
			return;
		}
		
		/**
		 * メニューをロード
		 */
		public final void fetchMenu(){
			// 共通ライブラリのログアウトフラグを取得
			int flag = commonData.isLoggedOut(activity);
			// ログアウト
			if (flag != 0){
				// エラー処理を行う
				showError("");
			// ログイン状態の場合
			}else{
				// 読み込み可能な場合、フラグを落とす
				if (loading == true){
					// loading false marks a fetch in progress, so a second call returns at the
					// else branch until buildMenu or a failed result resets it.
					loading = false;
				// それ以外の場合
				}else{
					return;
				}
				
				// 通信処理中の場合
				if (loadTask != null){
					// Any older task is cancelled and dropped before the new one starts, so at
					// most one task is tracked at a time.
					loadTask.cancel(true);
				}
				loadTask = null;
				
				// メニューURL取得
				url = commonData.buildUrl(activity.getText(R.string.url_gw_menu).toString());
				// スレッドを生成、起動
				loadTask = new MenuLoadTask(activity, url);
				// execute runs onPreExecute on the UI thread, then doInBackground, then
				// onPostExecute or onCancelled.
				loadTask.execute();
			}

			return;
		}
		
		/**
		 * ログアウトの処理を行う
		 * @param message エラーメッセージ
		 */
		public final void showError(String message){
			// With no LoginSession, the static setLogoutResult is used and session data clearing
			// is skipped.
			if (commonData == null){
				LoginSession.setLogoutResult(activity, null, message);
				return;
			}
			// セッション情報などをクリア
			commonData.clearAllSessionData(activity);
			
			// ログアウトの結果を送る
			commonData.setLogoutResult(activity, commonData, message);
			
			// Session data is cleared before the logout result is sent with the message.
			return;
		}
	}
}
