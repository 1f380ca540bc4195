/*
 * Fetches a menu document over HTTP, parses it and shows the allowed entries as a tappable list
 * that opens further screens, or routes back with a logout result when the session is missing or
 * rejected. The activity hands the work to an inner HomeController, which holds the parsed
 * MenuParser, the lists for the sort screen, the last server message and an idle flag. An inner
 * AsyncTask, LoadTask, reads and parses the response off the main thread and returns a status
 * code. Control runs startFetch, then doInBackground and parseResponse, then onPostExecute and
 * handleResultCode, then buildMenu, and idle goes back to true when buildMenu ends, when
 * handleResultCode refuses or when the task is cancelled. The LoginSession and PageInfo sit in
 * static fields, so every instance of this activity shares them, and a session returned by a child
 * screen replaces them.
 */
package jp.ne.lanretix.ks.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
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
import android.view.Window;
import android.widget.ListView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.StringTokenizer;

import page.PageInfo;

import app.list.PhotoItem;
import app.list.PhotoListAdapter;

import app.event.ProgressDialog;

import app.xml.MenuParser;

import app.form.LoginSession;
import app.form.XmlParser;

/**
 * GWモード　ホーム
 */
public class GwHome extends Activity {
	/** 共通メッセージライブラリ */
	public static LoginSession commonData = null;
	/** 共通ＨＴＴＰヘッダ */
	public static PageInfo sharedConfig = null;
	/** ロードタスク */
	public LoadTask loadTask = null;
	/** ホーム画面制御 */
	public HomeController controller = null;
	/** 再表示フラグ */
	public boolean reloadRequested = false;

	/**
	 * 共通メッセージライブラリを取得します。
	 * @return コモンデータ
	 */
	public static LoginSession getCommonData(){return commonData;}

	/**
	 * プリアレンジデータを取得します。
	 * @return　コンフィグ情報
	 */
	public static PageInfo getSharedConfig(){return sharedConfig;}

	/**
	 * リザルト取得
	 * @param requestCode リクエストコード
	 * @param resultCode 　リザルトコード
	 * @param data 　インテント
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Child screens drive what happens next: a logout flag sends the user back with the
		// returned message, and any other result, including one with no data at all, starts a new
		// fetch with the reload flag set.
		String errorMsg = "";
		boolean logout = false;
		if(data != null) {
			// Only a non-null session overwrites commonData, so a child that returns no
			// "LibCommon" extra leaves the current session in place.
			LoginSession tmpCommonData = (LoginSession)data.getSerializableExtra("LibCommon");
			if(tmpCommonData!=null){
				commonData = tmpCommonData;
			}
			if(data.getCharSequenceExtra("ErrorMsg")!=null){
				errorMsg = data.getCharSequenceExtra("ErrorMsg").toString();
			}
			logout=data.getBooleanExtra("LogoutFlag", false);
		}
		if(controller != null){
			if(logout) {
				controller.showMessage(errorMsg);
			}
			else {
				// With reloadRequested true, parseResponse no longer turns a missing input stream
				// into the generic -1 error.
				this.reloadRequested = true;
				controller.startFetch();
			}
		}
	}

	/**
	 * 画面生成時に呼び出されます<br>
	 * 　　１．再表示　public-activity intent-extra をピックアップして各変数にセット<br>
	 * 　　２．再表示じゃない場合　初期化<br>
	 * 　　３．初回読み込み時　Serverからデータを取得<br>
	 * 　　４．再表示場合　ＸＭＬからテーブルを再表示　再取得なし<br>
	 * @param savedInstanceState Bundle
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires requestWindowFeature before setContentView; the noview layout is a
		// placeholder until buildMenu switches to gw_home_list.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.noview);

		// コモンデータ復活（初期化）
		Intent intent = getIntent();
		// The session is always taken from the launching intent here, replacing any static value
		// left by another instance.
		commonData = (LoginSession)intent.getSerializableExtra("LibCommon");

		// ＨＴＴＰ共通ヘッダ（初期化）
		if(sharedConfig == null)
			sharedConfig = new PageInfo(0, 0, 0);

		// 再表示フラグ
		String xmltext = intent.getStringExtra("Xml");

		// The controller is created before the session check because its showMessage is what
		// routes the user back when no session exists.
		if(controller == null)
			controller = new HomeController(this);
		// 共通データがない場合は、ログインに戻す
		if(commonData==null){
			// With no session, showMessage finishes the activity with LogoutFlag true and this
			// message.
			controller.showMessage(getText(R.string.emsg_0002).toString());
			return;
		}

		// An "Xml" extra holding menu text rebuilds the screen without a network round trip;
		// applyText returns true for any non-null text, so buildMenu runs even if parsing produced
		// no entries, and then shows its error page.
		if(xmltext == null || xmltext.equals("")) {
			controller.startFetch();
		}
		else {
			if(controller.applyText(xmltext)) {
				controller.buildMenu();
			}
		}
	}

	/**
	 * 戻るキー押下時に読み込み中のタスクを中止します。
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Cancelling makes AsyncTask call onCancelled, which dismisses the dialog and resets idle;
		// the key still goes to super, so the default back handling runs.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			if(loadTask != null)
				loadTask.cancel(true);
			loadTask = null;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * オプションメニューを生成します。
	 * @param menu Menu
	 * @return オプションメニュー出力結果
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		// The inflated menu supplies the sort, reload and logout items handled in
		// onOptionsItemSelected.
		inflater.inflate(R.menu.basis_home, menu);

		return true;
	}

	/**
	 * オプションアイテム選択
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every branch, including unknown ids, returns true, so each selection is reported as
		// consumed.
		switch(item.getItemId()) {
		case R.id.menu_sort:
			if(controller != null)
				controller.openSortScreen();
			break;
		case R.id.menu_reload:
			if(controller != null)
				controller.startFetch();
			break;
		case R.id.menu_logout:
			if(controller != null) {
				// SSOCookie情報を削除
				commonData.saveSsoCookie(controller.getActivity(), "");
				commonData.saveSsoDomain(controller.getActivity(), "");
				// ログアウトフラグと理由を設定
				controller.showMessage("");
			}
			break;
		default:
			break;
		}

		return true;
	}

	/**
	 * ホーム画面の処理を担当します。
	 */
	public class HomeController {
    	/** 待機中フラグ */
    	public boolean idle = true;
    	/** メニュー取得用URL */
		public String menuUrl = "";
		/** メッセージ */
		public String message = "";
    	/** 解析したメニューを保持します。 */
    	public MenuParser menu = new MenuParser();
    	/** 並び変え用　メニューIDを保持します。 */
    	public ArrayList<String> homeIds = new ArrayList<String>();
		/** 並び変え用　メニュータイトルを保持します。 */
    	public ArrayList<String> homeTitles = new ArrayList<String>();
		/** このクラスを所有するアクティビティ */
		public Activity activity;
		/**
		 * The result is preset to RESULT_OK with LogoutFlag false, an empty message and the
		 * current session, so a screen that finishes without another setResult reports a normal
		 * return.
		 */
		public HomeController(Activity activity) {
			this.activity = activity;

        	// アクティビティの返り値をセット
        	Intent it = new Intent();
        	it.putExtra("LogoutFlag", false);
        	it.putExtra("ErrorMsg", "");
			it.putExtra("LibCommon", getCommonData());
			activity.setResult(RESULT_OK, it);
		}

		/**
		 * 所有するアクティビティを取得します。
		 * @return アクティビティ
		 */
		public Activity getActivity() {
			return activity;
		}

		/**
		 * 再読込みを開始します。
		 */
		public final void startFetch() {
			// A non-zero isLoggedOut result skips the fetch and takes the logout path through
			// showMessage("").
			if(getCommonData().isLoggedOut(activity) != 0){
				showMessage("");
				return;
			}
			// The idle flag is set back to true when the fetch ends, so a call made while
			// a fetch is still pending does nothing.
			if(idle) {
				idle = false;
				// Any earlier task still referenced is cancelled and dropped before a new one is
				// created, so only one LoadTask is tracked at a time.
				if(GwHome.getLoadTask(GwHome.this) != null)
					 GwHome.getLoadTask(GwHome.this).cancel(true);
				 GwHome.setLoadTask(GwHome.this, null);
				// メニュー取得用のURLを生成
				menuUrl = getCommonData().buildUrl(activity.getText(R.string.url_gw_menu).toString());
				// execute runs onPreExecute on the calling thread before doInBackground starts; an
				// AsyncTask can execute only once, so each fetch needs a new instance.
				GwHome.setLoadTask(GwHome.this, new LoadTask(activity, this.menuUrl));
				 GwHome.getLoadTask(GwHome.this).execute();
			}
		}

		/**
		 * メニューの並び順状態を同期します。
		 * 保存済みの並び順と読み込んだメニューの情報を比較し、<br>
		 * 差異がある場合はメニューの並び順設定をクリアします。
		 * @param menuIds メニュー順ID番号
		 * @return 復元状態
		 */
		public final boolean syncHomeItems(String menuIds){
			// メニューIDで内部メニューリストを構築
			List<HomeItem> menuList = new ArrayList<HomeItem>();
	    	// Each comma-separated id becomes an unselected HomeItem; StringTokenizer skips empty
	    	// tokens, so "a,,b" gives two items.
	    	StringTokenizer tokenizer = new StringTokenizer(menuIds, ",");
	    	while (tokenizer.hasMoreTokens()) {
	    		String id = tokenizer.nextToken();
	    		HomeItem item = new HomeItem(id);
	    		menuList.add(item);
	    	}

			// プリファレンスに保存されたホーム項目の順序配列に
			// 存在しない分についてはチェックする
			String userids = getCommonData().getPreference(activity, "home_item", "GWITEMS");
			// found ends true only when the saved GWITEMS list and the current ids match as sets:
			// each saved id must mark a current item and each current item must be marked. With
			// current "a,b,c", saved "c,a,b" gives true, saved "a,b" leaves c unmarked and gives
			// false, saved "a,b,c,d" stops at d and gives false, and an empty or missing saved
			// list gives false.
			boolean found = false;
			if(userids != null && !userids.equals("")) {
				found = true;
		    	StringTokenizer userlizer = new StringTokenizer(userids, ",");
		    	while (userlizer.hasMoreTokens()) {
		    		String id = userlizer.nextToken();
		    		int subIndex = 0;
		    		for(subIndex = 0; subIndex < menuList.size(); subIndex++) {
		    			if(menuList.get(subIndex).getId().equals(id)) {
			    			menuList.get(subIndex).setSelected(true);
			    			break;
		    			}
		    		}
		    		// subIndex equals the size only when the inner loop ended without a match,
		    		// meaning the saved id is not in the current menu.
		    		if(subIndex == menuList.size()) {
		    			found = false;
		    			break;
		    		}
		    	}
		    	if(found) {
					for(int index = 0; index < menuList.size(); index++) {
						if(!menuList.get(index).isSelected()) {
							found = false;
							break;
						}
					}
		    	}
			}

			// ユーザー設定の見直し
			getCommonData().saveUserInfoValue(activity, "home_item", "GWITEMS", menuIds);

			// The current ids were stored as GWITEMS just above whatever the outcome, so the next
			// call compares against this menu.
			return found;
		}

		/**
		 * 指定されたメッセージを表示してログイン画面に戻ります。
		 * @param message 表示メッセージ
		 */
		public final void showMessage(String message) {
			// Without a session the activity finishes with the same LogoutFlag and ErrorMsg extras
			// that onActivityResult reads; with a session, LoginSession's clearAllSessionData and
			// setLogoutResult handle the clearing and the return.
			if(getCommonData() == null) {
				Intent it = new Intent();
				it.putExtra("LogoutFlag", true);
				it.putExtra("ErrorMsg", message);
				activity.setResult(RESULT_OK, it);
				activity.finish();
				return;
			}
    		// コモンデータのクリア
    		getCommonData().clearAllSessionData(activity);
    		// ログアウトフラグ・理由の設定
    		getCommonData().setLogoutResult(activity, getCommonData(), message);
		}

		/**
		 * レイアウトを開きメニューを描画します。
		 */
        @SuppressLint("InflateParams")
		public final void buildMenu() {
            // Only a parser with at least one entry is drawn; otherwise the else branch shows an
            // error page carrying the last message from parseResponse, and both branches end by
            // setting idle back to true.
            if(menu != null && menu.getMenuCount() != 0) {
            	// デフォルト設定をセット
            	List<String> defalutIdList = new ArrayList<String>();
            	// Entries whose id is not in this list are skipped, unless a saved order replaces
            	// the list below.
            	defalutIdList.add("gw_schedule");
            	defalutIdList.add("gw_phonememo");
            	defalutIdList.add("gw_report");
            	defalutIdList.add("gw_topic");
            	defalutIdList.add("gw_message");
            	defalutIdList.add("gw_workflow");
            	defalutIdList.add("gw_address");
            	defalutIdList.add("gw_todo");
            	defalutIdList.add("gw_user");
            	defalutIdList.add("gw_minutes");
            	defalutIdList.add("gw_n_mail");
            	defalutIdList.add("gw_bulletin");

				// 本体から保存済みメニューリストを読み込み
		    	List<PhotoItem> list = new ArrayList<PhotoItem>();

		    	// ＧＷメニューのＩＤを取得
		    	StringBuilder menuIds = new StringBuilder();
				// The comparison string is built from the menu ids, joined with commas.
				for(int index = 0; index < menu.getMenuCount(); index++) {
					// Ids are joined with commas, for example "gw_schedule,gw_todo", the form that
					// syncHomeItems tokenizes.
					if(!menuIds.toString().equals(""))
						menuIds.append(",");
					menuIds.append(menu.getIdAt(index));
				}

				// ＩＤをプリファレンスに同期
				String usids = ""; // ユーザセレクトＩＤ
				// The saved IDS order is used only when the menu's ids match the saved GWITEMS
				// set; otherwise IDS is reset to empty, so an order saved for a different menu is
				// not applied.
				if(syncHomeItems(menuIds.toString())) {
					// 同期済みの場合はユーザＩＤを取得
					usids = getCommonData().getPreference(activity, "home_item", "IDS");
				}
				else {
					// 選択済ユーザＩＤとして初期化（保存）
					getCommonData().saveUserInfoValue(activity, "home_item", "IDS", "");
				}

				List<String> saveItemIdList = new ArrayList<String>();
				// A non-empty saved order both sets the drawing order and replaces the allowed-id
				// list, so only saved ids are shown.
				if(!usids.equals("")) {
			    	StringTokenizer tokenizer = new StringTokenizer(usids, ",");
			    	while (tokenizer.hasMoreTokens()) {
			    		String tag = tokenizer.nextToken();
			    		saveItemIdList.add(tag);
			    	}
			    	// プリファレンスから取得したメニュー順が有効な状態
			    	defalutIdList = saveItemIdList;
				}

				// 有効なメニューを描画
		    	List<MenuParser.MenuEntry> gwMenuList = menu.getMenus();
				// With a saved order the loop runs once per saved id and finds entries by id;
				// without one it runs once per entry and picks the entry whose getOrder() equals
				// the index. Example: entries with orders 2, 0, 1 are drawn as second, third,
				// first, and an entry whose order lies outside 0 to count-1 is never drawn.
				int count = saveItemIdList.size() != 0 ? saveItemIdList.size() : gwMenuList.size();
				for(int idIndex = 0; idIndex < count; idIndex++) {
					// menuItem stays null when no entry matches, and such slots are skipped below
					// together with entries that lack a title or id.
					MenuParser.MenuEntry menuItem = null;
					for(int index = 0; index < gwMenuList.size(); index++) {
						if(saveItemIdList.size() != 0) {
							if(saveItemIdList.get(idIndex).equals(gwMenuList.get(index).getId())) {
								menuItem = gwMenuList.get(index);
								break;
							}
						}
						else {
							if(gwMenuList.get(index).getOrder() == idIndex) {
								menuItem = gwMenuList.get(index);
								break;
							}
						}
					}

					//メニュー　有効チェック
					if(menuItem == null || menuItem.getTitle().equals("") 
							|| menuItem.getId().equals(""))
						continue;
					//表示対象のＩＤリストに含まれるかをチェック
					if(defalutIdList.indexOf(menuItem.getId()) < 0)
						continue;

					//リソースの画像ID
					int resId = getResources().getIdentifier("icon_"+ menuItem.getId(), "drawable", getPackageName());
					// getIdentifier returns 0 when no drawable is named "icon_" plus the id, such
					// as icon_gw_todo, so entries without an icon are skipped.
					if(resId <= 0) 	//有効チェック
						continue;

                	String sub = menuItem.getUnreadCount();
                	// An unread count of "3" becomes the subtitle "(3)"; null or empty values pass
                	// through unchanged.
                	if(sub != null && !sub.equals("")) {
                		sub = "(" + sub + ")";
    				}

                	String detail = menuItem.getUnreadCount();
                	// Empty counts become "0" for detail and footer, while null stays null.
                	if(detail != null && detail.equals(""))
                		detail = "0";
                	String footer = menuItem.getUnfinishedCount();
                	if(footer != null && footer.equals(""))
                		footer = "0";

    				// ＧＷメニューをMapに格納
					PhotoItem item = new PhotoItem();
    				item.setImage(BitmapFactory.decodeResource(getResources(), resId));
    				item.setThumbnail(BitmapFactory.decodeResource(getResources(), R.drawable.circle_delta));
    				item.setTitle(menuItem.getTitle());
    				item.setSubtitle(sub);
    				item.setDetail(detail);
    				item.setFooter(footer);
    				item.setSelected(false);
    				item.setTag(menuItem.getId());
    				list.add(item);
				}

				// 設定メニューをMapに格納
				PhotoItem item = new PhotoItem();
				// A settings row tagged "config" is always appended after the menu entries, and
				// tapping it opens the sort screen.
				item.setImage(BitmapFactory.decodeResource(getResources(), R.drawable.icon_menu_config));
				item.setThumbnail(BitmapFactory.decodeResource(getResources(), R.drawable.circle_delta));
				item.setTitle("設定");
				item.setSubtitle("");
				item.setDetail("");
				item.setFooter("");
				item.setSelected(false);
				item.setTag("config");
				list.add(item);

    			// The help row is added only for the official package outside demo mode, and
    			// tapping it opens url_help with a VIEW intent.
    			String appMode = getCommonData().getUserInfo("APPMODE", activity);
    			// ヘルプボタン表示を制御
    			if(getCommonData().isOfficialPackage() && !appMode.equals("demo")){
					// ヘルプメニューをMapに格納
					item = new PhotoItem();
					item.setImage(BitmapFactory.decodeResource(getResources(), R.drawable.icon_menu_help));
					item.setThumbnail(null);
					item.setTitle(activity.getString(R.string.help));
					item.setSubtitle("");
					item.setDetail("");
					item.setFooter("");
					item.setSelected(false);
					item.setTag("help");
					list.add(item);
    			}

				// 描画したメニューリストの処理メソッドと対応
            	setContentView(R.layout.gw_home_list);
            	
				// The navigation back button opens CommonHome with FLAG_ACTIVITY_CLEAR_TOP, so
				// activities above an existing CommonHome in the task are closed.
				View.OnClickListener backListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// ホーム画面に戻る
                		Intent intent = new Intent(GwHome.this, CommonHome.class);
                		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                		getCommonData().startActivityForResultChecked(activity, intent, 0, true);
						return;
					}
				};
				// The navigation reload button goes through startFetch, so it does nothing while a
				// fetch is pending.
				View.OnClickListener reloadListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startFetch();
					}
				};
				getCommonData().setNaviListeners(activity, backListener, reloadListener);

            	// メニューＩＤと名称を保持（並び変え用）
            	homeIds.clear();
            	homeTitles.clear();
				// homeIds and homeTitles come from every parsed entry, not only the drawn ones,
				// and openSortScreen passes them to GwHomeSort.
				for(int index = 0; index < gwMenuList.size(); index++) {
					homeIds.add(gwMenuList.get(index).getId());
					homeTitles.add(gwMenuList.get(index).getTitle());
				}

				// 表のクリックリスナ
				View.OnClickListener listClickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Each row's tag is a menu id, "config" or "help"; any tag not listed
						// reaches default and does nothing.
						String code = (String)v.getTag();
						Intent intent;
						// ＧＷメニュー実行
						switch(code) {
						case "gw_schedule":
							// Only the schedule screen receives an extra, the menu's today value
							// under "Today".
							String today = menu.getToday();
							intent = new Intent(GwHome.this, GwScheduleList.class);
							intent.putExtra("Today", today);
							getCommonData().startActivityForResultChecked(activity, intent, 0, true);
							break;
						case "gw_message":
							intent = new Intent(GwHome.this, GwMessageList.class);
							getCommonData().startActivityForResultChecked(activity, intent, 0, true);
							break;
						case "gw_report":
							intent = new Intent(GwHome.this, GwReportList.class);
							getCommonData().startActivityForResultChecked(activity, intent, 0, true);
							break;
						case "gw_todo":
							intent = new Intent(GwHome.this, GwTodoList.class);
							getCommonData().startActivityForResultChecked(activity, intent, 0, true);
							break;
						case "gw_topic":
							intent = new Intent(GwHome.this, GwTopicList.class);
							getCommonData().startActivityForResultChecked(activity, intent, 0, true);
							break;
						case "gw_user":
							intent = new Intent(GwHome.this, GwUserList.class);
							getCommonData().startActivityForResultChecked(activity, intent, 0, true);
							break;
						case "gw_workflow":
							intent = new Intent(GwHome.this, GwWorkFlowList.class);
							getCommonData().startActivityForResultChecked(activity, intent, 0, true);
							break;
						case "gw_phonememo":
							intent = new Intent(GwHome.this, GwPhoneMemoList.class);
							getCommonData().startActivityForResultChecked(activity, intent, 0, true);
							break;
						case "gw_minutes":
							intent = new Intent(GwHome.this, GwMinutesList.class);
							getCommonData().startActivityForResultChecked(activity, intent, 0, true);
							break;
						case "gw_n_mail":
							intent = new Intent(GwHome.this, GwNMail.class);
							getCommonData().startActivityForResultChecked(activity, intent, 0, true);
							break;
						case "gw_bulletin":
							intent = new Intent(GwHome.this, GwBulletinList.class);
							getCommonData().startActivityForResultChecked(activity, intent, 0, true);
							break;
						case "gw_address":
							intent = new Intent(GwHome.this, GwAddressList.class);
							getCommonData().startActivityForResultChecked(activity, intent, 0, true);
							break;
						case "config":
							openSortScreen();
							break;
						case "help":
							activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(activity.getText(R.string.url_help).toString())));
							break;
						default:
							break;
						}
					}
				};

            	// スペーサー
    			View spacer = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.common_space, null);

    			// メニューテーブルの組み立て,スペーサー挟んで２行
    			ListView lv = (ListView)findViewById(R.id.gw_home_list);
    			PhotoListAdapter adapter = new PhotoListAdapter(activity, R.layout.gw_home_list_line,
    					R.id.gw_home_list_image1, R.id.gw_home_list_image2,
    					R.id.gw_home_list_text1, R.id.gw_home_list_text2, R.id.gw_home_list_text3, R.id.gw_home_list_text4,
    					R.id.gw_home_list_layout1, R.id.gw_home_list_layout2, R.id.gw_home_list_layout,
    					listClickListener, list);
    			// The spacer is added as a footer before setAdapter, because older Android
    			// releases reject a footer added after the adapter is set.
    			lv.addFooterView(spacer);
                lv.setAdapter(adapter);
            }
            // メッセージ表示
            else {
            	// message holds the server text read for status 9, or the msg_data_default text
            	// that parseResponse sets first.
            	getCommonData().showErrorPage(activity, getCommonData().getResultCode(), getText(R.string.emsg_0004).toString(), message);
            }
            // Resetting idle here lets the next startFetch run.
            idle = true;
		}

		/** メニューの並び替えを開きます */
		public final void openSortScreen() {
			// The two lists are parallel, so index i of HomeIds names the entry titled at index i
			// of HomeTitles.
			Intent intent = new Intent(GwHome.this, GwHomeSort.class);
			intent.putStringArrayListExtra("HomeIds", homeIds);
			intent.putStringArrayListExtra("HomeTitles", homeTitles);
			getCommonData().startActivityForResultChecked(activity, intent, 0, false);
		}

		/**
		 * トップメニューのＨＴＴＰ接続応答を処理します。
		 * @param dataIn 入力ストリーム
		 * @return 応答処理結果
		 */
		public final int parseResponse(InputStream dataIn) {
			// Runs on the LoadTask background thread. The status starts as the session's mapped
			// result code. With no stream it becomes -1 unless this is a reload started by
			// onActivityResult or the status is 4, which handleResultCode treats as a lost
			// session.
			int status = getCommonData().mapResultCode(activity, getCommonData().getResultCode());
			// The message is preset so that buildMenu's error page has text even when the server
			// sends none.
			message = activity.getText(R.string.msg_data_default).toString();

			// 入力ストリームがない場合
			if(dataIn == null) {
				// 保存したデータを読み直すときはデーターを読み込まない
				if(!GwHome.isReloadRequested(GwHome.this) && status != 4)
					status = -1;
			} else {
				// ステータス9のときはメッセージを取得
				if(status == 9){
					// Status 9 replaces the parser, so buildMenu works from a fresh parser instead
					// of the previous menu; status 7 keeps the previous menu and only reads the
					// message that handleResultCode passes to showMessage.
					menu = new MenuParser();
					XmlParser xmlParser = new XmlParser();
					// The message is the result/message text of the UTF-8 XML, URL-decoded by the
					// session.
					this.message= getCommonData().urlDecode(xmlParser.parseText(dataIn, "UTF-8", "result", "message"));
				}
				// ステータス7のときはメッセージを取得
				else if(status == 7){
					XmlParser xmlParser = new XmlParser();
					this.message= getCommonData().urlDecode(xmlParser.parseText(dataIn, "UTF-8", "result", "message"));
				}
				// その他はデータを取得
				else{
					menu = new MenuParser();
					// Any other status reads the stream as a menu, and a parse failure forces -1,
					// the generic error in handleResultCode.
					if(!menu.parse(getCommonData(), dataIn)) {
						status = -1;
					}
				}
			}

			// 入力を閉じる
			if(dataIn != null) {
				// Every non-null stream is closed here, so callers must not reuse it; a failure to
				// close is only logged.
				try {
					dataIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			return status;
		}

		/**
		 * テキストからメニュー構成を解析します。
		 * @param result 解析対象（XMLテキスト）
		 * @return 権限の有効性
		 */
		public final boolean applyText(String result) {
			// Returns true for any non-null text without checking whether parseString succeeded;
			// null keeps the previous parser and returns false.
			boolean accessable = false;
			if(result != null) {
				 // メニュー構築
	        	menu = new MenuParser();
	        	menu.parseString(getCommonData(), result);
	        	accessable = true;
			}

			return accessable;
		}

		/**
		 * レスポンスステータスを処理します。
		 * @param result ステータスコード
		 * @return 処理結果
		 */
		public final boolean handleResultCode(int result) {
			// True lets onPostExecute call buildMenu. Mapping: 0 and unlisted codes such as 9 give
			// true; 4 logs out with emsg_0002; 7 logs out with the server message; 8 shows the
			// emsg_1000 error page; -1 shows the emsg_1001 error page.
			boolean accessable = true;
			if(result != -1) {
				switch(result) {
				case 0:
					break;
				case 4:
					String errMessage = getText(R.string.emsg_0002).toString();
            		showMessage(errMessage);
					accessable = false;
					break;
				case 7:
					showMessage(message);
					accessable = false;
					break;
				case 8:
					getCommonData().showErrorPage(activity, getCommonData().getResultCode(), getText(R.string.emsg_0000).toString(), getText(R.string.emsg_1000).toString());
					accessable = false;
					break;
				default:
					break;
				}
			}
			else {
				// その他のレスポンスエラー(返り値=-1)
				getCommonData().showErrorPage(activity, getCommonData().getResultCode(), getText(R.string.emsg_0000).toString(), getText(R.string.emsg_1001).toString());
				accessable = false;
			}

			return accessable;
		}

		/** ホーム項目クラス */
		public class HomeItem {
			/**
			 * Pairs a menu id with whether syncHomeItems matched it to a saved id.
			 */
			public String id;	//ＩＤ
			public boolean selected = false;

	    	/**
	    	 * コンストラクタ
	    	 */
			public HomeItem(String id) {
				this.id = id;
				this.selected = false;
			}

			/**
			 * ホーム項目のＩＤを取得します。
			 * @return ＩＤ
			 */
			public String getId() {
				return id;
			}

			/**
			 * 選択状態を取得します。
			 * @return 選択状態
			 */
			public boolean isSelected() {
				return selected;
			}

			/**
			 * 選択状態を設定します。
			 * @param selected 選択状態
			 */
			public void setSelected(boolean selected) {
				this.selected = selected;
			}
		}
	}

	/**
	 * メニュー取得用ロードタスククラス
	 */
	@SuppressLint("StaticFieldLeak")
	public class LoadTask extends AsyncTask<String, Integer, Integer> {
		/** 本画面のアクテビティ */
		public Activity activity;
		/** ロード中ダイアログ */
	    public ProgressDialog progressDialog = null;
	    /** アクセスURL */
	    public String url;
	    /** 有効性フラグ */
	    public boolean active = true;

	    /**
	     * コンストラクタ
	     * @param activity 呼び出し元のアクティビティ
	     */
		public LoadTask(Activity activity, String url) {
			// The activity is kept for the progress dialog, and the URL is fixed for the life of
			// the task.
			this.activity = activity;
			this.url = url;
		}

		/**
		 * ネットワークからコンテンツを取得します。
		 */
		@Override
		public Integer doInBackground(String... params) {
			// An empty, insertion-ordered header map is passed with the shared PageInfo, and 3 is
			// passed as the retry argument.
			LinkedHashMap<String, String> header = new LinkedHashMap<String, String>();
		    // コンテンツ取得
		    InputStream dataIn = getCommonData().fetchStreamWithRetry(activity, GwHome.getSharedConfig(), url, header, 3);
			// status stays -1 if no controller exists, and onPostExecute also checks the
			// controller before acting.
			int status = -1;

            if(GwHome.getController(GwHome.this) != null)
	            status = GwHome.getController(GwHome.this).parseResponse(dataIn);

			// 通信の後処理
			GwHome.getSharedConfig().disconnect();

			// The shared PageInfo is disconnected only after parseResponse has read and closed the
			// stream.
			return status;
		}

		/**
		 * データ取得後に呼び出されます。<br>
		 * ・解析・描画処理を呼び出します。<br>
	     * ・表示中のダイアログを消去します。<br>
		 */
		@Override
		public void onPostExecute(Integer result) {
			// onPostExecute runs on the main thread, so handleResultCode and buildMenu can change
			// views here.
			if(active == true) {
				if(GwHome.getController(GwHome.this) != null) {
		            if(GwHome.getController(GwHome.this).handleResultCode(result)){
		            	GwHome.getController(GwHome.this).buildMenu();
		            }
		            else {
		            	// buildMenu, which normally resets idle, is skipped on failure, so idle is
		            	// reset here instead.
		            	GwHome.getController(GwHome.this).idle = true;
		            }
				}
				if(progressDialog != null)
					progressDialog.dismiss();
			}
		}

	    /**
	     * キャンセル時に呼び出されます。<br>
	     * 表示中のダイアログを消去します。<br>
	     */
		@Override
	    public void onCancelled() {
	    	// Clearing active and resetting idle lets a later startFetch start a new task after a
	    	// cancel.
	    	active = false;
	    	if(GwHome.getController(GwHome.this) != null)
	    		GwHome.getController(GwHome.this).idle = true;
	    	if(progressDialog != null)
	    		progressDialog.dismiss();
	    }

		/**
		 * Dialogのインスタンスを生成します。<br>
		 * メッセージは読み込み中メッセージを使用します。<br>
		 */
		@Override
	    public void onPreExecute() {
	    	// Runs on the main thread before doInBackground, and the dialog stays up until
	    	// onPostExecute or onCancelled dismisses it.
	    	progressDialog = new ProgressDialog(activity);
	    	progressDialog.setMessage(getText(R.string.msg_nowloading).toString());
	    	progressDialog.show();
	    }
	}

	/**
	 * ロードタスクを取得します。
	 * @param galaxy 対象のアクティビティ
	 * @return ロードタスク
	 */
	public static LoadTask getLoadTask(GwHome galaxy) {
		// These static accessors take an explicit activity, so the inner classes reach its fields
		// through GwHome.this.
		return galaxy.loadTask;
	}

	/**
	 * ロードタスクを設定します。
	 * @param galaxy 対象のアクティビティ
	 * @param task ロードタスク
	 */
	public static void setLoadTask(GwHome galaxy, LoadTask task) {
		galaxy.loadTask = task;
	}

	/**
	 * コントローラを取得します。
	 * @param galaxy 対象のアクティビティ
	 * @return コントローラ
	 */
	public static HomeController getController(GwHome galaxy) {
		return galaxy.controller;
	}

	/**
	 * 再表示フラグを取得します。
	 * @param galaxy 対象のアクティビティ
	 * @return 再表示フラグ
	 */
	public static boolean isReloadRequested(GwHome galaxy) {
		return galaxy.reloadRequested;
	}
}
