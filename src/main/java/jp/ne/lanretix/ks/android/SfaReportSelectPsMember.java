/*
 * Lets the user pick members of a project and add them to an entry list that goes back to the
 * calling screen. onCreate asks SelectController to load page 1, and reloadList starts a
 * UserListTask that posts the project id, search text, page and flag. The background half reads
 * the reply through readResponse. Its result is then judged by checkResult and drawn by startInit,
 * or merged straight into the entry list by completeSelection when the flag is "1". Tapping a row
 * or the confirm button opens SfaReportConfirmPsMember, whose reply arrives in onActivityResult
 * and may replace entryList or finish with RESULT_OK. The static libCommon and libState, and the
 * fields projectId, projectName, entryList and task, are read directly by both inner classes.
 */
package jp.ne.lanretix.ks.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.event.ProgressDialog;
import app.form.LoginSession;
import app.form.XmlParser;
import app.list.TitleMessageAdapter;
import app.list.TitledMessageItem;
import page.PageInfo;
import app.xml.Member;
import app.xml.RecordHolder;
import app.xml.UserListResponse;

import androidx.core.content.res.ResourcesCompat;

public class SfaReportSelectPsMember extends Activity {

	// ライブラリ引継ぎデータ
    private static LoginSession libCommon = null;
    /**
     * Passed to every fetch and disconnected after it; it is created once and then kept across
     * instances.
     */
    private static PageInfo libState = null;
    // ユーザー一覧取得タスク
	private UserListTask task = null;
	// コントロールヘルパー
	private SelectController helper = null;
	// プロジェクトID
	private String projectId = "";
	// プロジェクト名
	private String projectName = "";

	// 追加済みメンバーリスト
	RecordHolder entryList = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Blank placeholder, shown until startInit swaps in the real layout after a successful
		// fetch.
		setContentView(R.layout.noview);

		// libCommon and libState are static and shared between instances of this screen. libState
		// is created only the first time and keeps its state afterwards.
		// 親アクティビティからのデータを取得
		Intent intent = getIntent();
		libCommon = (LoginSession)intent.getSerializableExtra("LibCommon");
		// The controller's constructor already stores a RESULT_CANCELED result, so any exit before
		// a completed selection reports a cancel to the caller.
		if(helper == null)
			helper = new SelectController(this);
		if(libState == null)
			libState = new PageInfo(0, 0, 0);
		entryList = (RecordHolder)intent.getSerializableExtra("EntryList");
		if(entryList == null)
			entryList = new RecordHolder();
		projectId = intent.getStringExtra("ProjectId");
		if(projectId == null)
			projectId = "";
		projectName = intent.getStringExtra("ProjectName");
		if(projectName == null)
			projectName = "";

		// エラーチェック
		if(libCommon == null) {
			// 異常値
			helper.showError(getText(R.string.emsg_0002).toString());
		} else {
			// メンバー一覧を取得する
			helper.setPage("1");
			// Flag "0" asks for a normal page listing rather than an all-members selection.
			helper.reloadList("0");
		}
	}

	// 子アクティビティからの戻り
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// With these defaults a null data intent only refreshes the button and marks.
		String errorMsg = "";
		boolean completeFlag = false;
		boolean logoutFlag = false;

		if(data != null) {
			LoginSession lib = (LoginSession)data.getSerializableExtra("LibCommon");
			if(lib != null)
				libCommon = lib;
			if(data.getCharSequenceExtra("ErrorMsg") != null)
				errorMsg = data.getCharSequenceExtra("ErrorMsg").toString();
			RecordHolder list = (RecordHolder)data.getSerializableExtra("EntryList");
			if(list != null)
				entryList = list;
			completeFlag = data.getBooleanExtra("CompleteFlag", false);
			logoutFlag = data.getBooleanExtra("LogoutFlag", false);
		}

		if(helper != null) {
			// Logout wins over CompleteFlag, because showError ends the session instead of
			// returning the list.
			if(logoutFlag) {
				// ログアウト
				helper.showError(errorMsg);
			} else {
				// 選択状態を画面に反映する
				helper.setupConfirmButton();
				// Does nothing if no list was built yet, for example when the first load has not
				// finished or showed no users.
				helper.refreshSelectedMarks();

				// 選択完了の場合は選択結果を呼び出し元に返す
				if(completeFlag) {
					// Same extras as completeSelection sends, so the caller reads both paths
					// alike.
					Intent ret = new Intent();
					ret.putExtra("LogoutFlag", false);
					ret.putExtra("ErrorMsg", "");
					ret.putExtra("LibCommon", libCommon);
					ret.putExtra("EntryList", entryList);
					setResult(RESULT_OK, ret);
					finish();
				}
			}
		}
	}

	// 戻るキー操作
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(task != null) {
				// Cancelling makes onCancelled set doContinue to false and close the dialog, so a
				// late result cannot rebuild a closing screen.
				task.cancel(true);
			}
			task = null;
		}

		// For Back, the default handling finishes the activity with the cancel result set in the
		// controller's constructor.
		return super.onKeyDown(keyCode, event);
	}

	//--------------------------------------------------------------------------------
	// メニュー
	//--------------------------------------------------------------------------------

	// メニューの初期化
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		MenuInflater infrater = getMenuInflater();
		infrater.inflate(R.menu.basis_noreload, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		//ログアウト
		if(item.getItemId() == R.id.menu_logout) {
			if(helper != null) {
				// The stored SSO cookie and domain are blanked before the logout result is set
				// with an empty message.
				libCommon.saveSsoCookie(helper.activity, "");
				libCommon.saveSsoDomain(helper.activity, "");
				helper.showError("");
			}
		}

		return true;
	}

	//--------------------------------------------------------------------------------
	// 画面表示
	//--------------------------------------------------------------------------------

	// フォーカス切替時（キーボード制御）
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	    super.onWindowFocusChanged(hasFocus);

	    // Clears focus from the search box and hides the soft keyboard each time focus changes, so
	    // returning to the screen does not open the keyboard.
	    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    EditText edit = (EditText)findViewById(R.id.sfa_report_selectpsmember_edit);
	    if(edit != null) {
		    edit.clearFocus();
		    imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
	    }
	}

	//--------------------------------------------------------------------------------
	// ユーザー一覧取得
	//--------------------------------------------------------------------------------

	// ユーザー一覧取得非同期処理
	@SuppressLint("StaticFieldLeak")
	private class UserListTask extends AsyncTask<String, Integer, Integer>
	{
		private Activity activity = null;
		private String url = null;
		private ProgressDialog	progressDialog = null;
		/**
		 * Copied in doInBackground so that onPostExecute can choose between drawing the list and
		 * finishing the selection.
		 */
		private String wholeFlag = "";

		// 実行続行フラグ
		private boolean doContinue = true;

		// コンストラクタ
		public UserListTask(
			Activity activity,
			String url)
		{
			this.activity = activity;
			this.url = url;
		}

		// 非同期処理開始前
		@Override
		public void onPreExecute()
		{
			// ダイアログを表示する
			progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage(getText(R.string.msg_nowloading).toString());
			progressDialog.show();
		}

		// 非同期処理
		@Override
		public Integer doInBackground(String... params)
		{
			int retCode = 0;

			// 一括選択フラグ
			wholeFlag = params[3];

			// データ取得
	        LinkedHashMap<String, String> dataMap = new LinkedHashMap<String, String>();
	        dataMap.put("type", "select");
	        dataMap.put("without", "1");
	        dataMap.put("project_id", params[0]);
	        dataMap.put("search_string", params[1]);
	        dataMap.put("page", params[2]);
	        dataMap.put("whole", params[3]);
	        // The stream may be null; readResponse maps that to -1, which checkResult turns into
	        // an error page.
	        InputStream is = libCommon.fetchStreamWithRetry(activity, libState, url, dataMap, 3);

			if(helper != null) {
				// Runs on the background thread and writes helper.resultSet and
				// helper.errorMessage. onPostExecute then reads them on the UI thread.
				retCode = helper.readResponse(is);
			}
			else {
				retCode = -1;
			}

			// タスク完了処理
			libState.disconnect();

			return retCode;
		}

		// 非同期処理終了
		@Override
		public void onPostExecute(Integer resultCode)
		{
			if(!doContinue)
				return;

			if(helper != null) {
				if(helper.checkResult(resultCode)) {

					// 全員チェックの場合は選択した結果をそのまま登録する
					if(!wholeFlag.equals("1") || helper.resultSet == null)
						helper.startInit();
					else
						helper.completeSelection();
				}
			}


			// The dialog is closed even when checkResult returned false and no screen was built.
			if(progressDialog != null) {
				progressDialog.dismiss();
			}
		}

		@Override
		public void onCancelled()
		{
			doContinue = false;
			if(progressDialog != null) {
				progressDialog.dismiss();
			}
		}
	}

	//--------------------------------------------------------------------------------
	// ヘルパークラス
	//--------------------------------------------------------------------------------

	// データ取得クラス
	public class SelectController {

		//.................................................................
		// データ

		// アクティビティ
		private Activity activity = null;
		// 通信URL
		private String listUrl = null;
		// 現在のページ
		private String page = "";
		// 検索テキスト
		private String searchText = "";
		// エラーメッセージ
		private String errorMessage = "";
		// 取得メンバーリスト
		private UserListResponse resultSet = new UserListResponse();
		// リストのアダプタ
		private TitleMessageAdapter adapter = null;
		// 表示するユーザーのリスト
		private List<TitledMessageItem> entries = null;

		//.................................................................
		// 共通メソッド

		// コンストラクタ
		public SelectController(Activity activity) {
			this.activity = activity;

			// Default result for cancel or Back; completeSelection and onActivityResult replace it
			// with RESULT_OK.
			Intent ret = new Intent();
			ret.putExtra("LogoutFlag", false);
			ret.putExtra("ErrorMsg", "");
			ret.putExtra("LibCommon", libCommon);
			activity.setResult(RESULT_CANCELED, ret);
		}

		//.................................................................
		// アクセッサ

		public String getPage() {
			return page;
		}
		public void setPage(String value) {
			page = value;
		}

		//.................................................................
		// 公開メソッド

		public void reloadList(String wholeFlag) {

			// ログアウトチェック
			if(libCommon.isLoggedOut(activity) != 0) {
				showError("");
			}
			// 正常時
			else
			{
				// タスクの確認
				if(task != null) {
					// Drops an in-flight request so only the latest search or page fills the
					// screen.
					task.cancel(true);
				}
				task = null;

				// エントリリストを再取得する
				listUrl = libCommon.buildUrl(
					activity.getText(R.string.url_gw_user_list).toString());

				// ユーザー一覧取得する
				task = new UserListTask(activity, listUrl);
				task.execute(projectId, searchText, getPage(), wholeFlag);
			}
		}

		//.................................................................
		// 内部メソッド

		private void showError(String errorMessage) {

			// ログアウト処理
			if (libCommon == null) {
				LoginSession.setLogoutResult(activity, null, errorMessage);
				return;
			}
			libCommon.clearAllSessionData(activity);
			libCommon.setLogoutResult(activity, libCommon, errorMessage);
		}

		/**
		 * Codes 2, 10 and 7 read only the message text into errorMessage and leave resultSet null.
		 * Every other code parses the user list. For example, with code 7 the message is stored
		 * and checkResult(7) logs out with it. With code 2 checkResult passes and startInit shows
		 * the message on an error page.
		 */
		private int readResponse(InputStream is) {
			// レスポンス結果
			int retCode = libCommon.mapResultCode(activity, libCommon.getResultCode());
			// Reset first, so a message-only or failed reply leaves null, which startInit treats
			// as "no data".
			resultSet = null;
			if(is != null) {
				switch(retCode) {
					case 2:
					case 10: {
						// メッセージを取得
						XmlParser parser = new XmlParser();
						String message = parser.parseText(is, "UTF-8", "result", "message");
						errorMessage = libCommon.urlDecode(message);
						break;
					}
					case 7: {
						// エラーメッセージを取得
						XmlParser parser = new XmlParser();
						String message = parser.parseText(is, "UTF-8", "result", "message");
						errorMessage = libCommon.urlDecode(message);
						break;
					}
					default:
						// リストデータを読み取る
						resultSet = new UserListResponse();
						if (!resultSet.parse(libCommon, is)) {
							// A parse failure becomes -1, which checkResult shows as the emsg_1001
							// error page.
							retCode = -1;
						}
						break;
				}
			}
			else {
				retCode = -1;
			}

			// The stream is closed here on every path that received one, including parse failures.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			return retCode;
        }

		/**
		 * Returns true to go on drawing the result. Codes 2 and 10, and any code not listed, pass;
		 * -1 and 8 open an error page; 4 and 7 end the session. For example -1 gives false, with
		 * emsg_0000 as the title and emsg_1001 as the message.
		 */
		private boolean checkResult(int retCode) {
			switch(retCode) {
				case 2:
					break;
				case -1:
					libCommon.showErrorPage(activity, libCommon.getResultCode(), getText(R.string.emsg_0000).toString(), getText(R.string.emsg_1001).toString());
					return false;
				case 8:
					libCommon.showErrorPage(activity, libCommon.getResultCode(), getText(R.string.emsg_0000).toString(), getText(R.string.emsg_1000).toString());
					return false;
				case 4:
					showError(getText(R.string.emsg_0002).toString());
					return false;
				case 7:
					showError(errorMessage);
					return false;
				case 10:
					break;
			}

			return true;
        }

		// 初期表示処理
		private void startInit() {

			// Reached with codes 2 and 10, which checkResult lets through but readResponse fills
			// only with a message.
			if(resultSet == null) {
				// エラーメッセージ
				libCommon.showErrorPage(
					activity, libCommon.getResultCode(), "営業報告", errorMessage);
				libCommon.onLoginResult(4, "データ取得エラー", errorMessage);
				return;
			}

			// 画面のテンプレート化
			activity.setContentView(R.layout.sfa_report_select_psmember);

			// ヘッダー、フッターの設定
			libCommon.setNaviContents(
				activity, BitmapFactory.decodeResource(activity.getResources(), R.drawable.icon_sfa_report),
  			    SfaReportSelectPsMember.this.getResources().getText(R.string.sfa_report_selectpsmember).toString(),
   			    4);
			libCommon.setNaviListeners(
				activity,
				new View.OnClickListener() {
	        		@Override
	        		public void onClick(View v) {
	        			// SFAホームに切り替える
	        		    Intent act = new Intent(SfaReportSelectPsMember.this, SfaHome.class);
	        		    // CLEAR_TOP so that returning to SfaHome removes the screens above it.
	        		    act.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        			libCommon.startActivityForResultChecked(activity, act, 0, true);
					}
				},
				null);

			// グループ名の設定
			setGroupName();

			// キャンセルボタン設定
			setupCancelButton();

			// 決定ボタン設置
			setupConfirmButton();

			// 全員チェックボタン設定
			setupWholeButton();

			// 検索ボックス設定
			fillSearchBox();

			// 検索ボタン設定
			setupSearchButton();

			// リストの設定
			if(resultSet.getUserCount() > 0) {
				buildEntries();
				setupList();
			}
			else {
				TextView  textView = (TextView)activity.findViewById(R.id.sfa_report_selectpsmember_empty);
				textView.setVisibility(View.VISIBLE);

				ListView listView = (ListView)activity.findViewById(R.id.sfa_report_selectpsmember_entrylist);
				listView.setVisibility(View.GONE);
			}
		}

		/**
		 * Merges every fetched user into entryList, adds no duplicates and returns the list with
		 * RESULT_OK. The flag isNew is true when the user id is already present. Example:
		 * entryList holds A, the fetch returns A and B, so only B is added, with Entry "true".
		 * This duplicate check ignores the "Entry" value.
		 */
		private void completeSelection() {
			// 選択した結果をそのまま登録する
			if(resultSet.getUserCount() > 0) {
				for (Member member : resultSet.getUsers()) {
					if(member == null)
						continue;
					// Members with a blank name are skipped here and in buildEntries alike.
					if(member.getName().equals(""))
						continue;

					// 選択済みユーザか？
					boolean isNew = false;
					for(int ii = 0; ii < entryList.getRecordCount(); ii++) {
						// ユーザーIDが一致したら除外
						Map<String, String> record = entryList.getRecords().get(ii);
						String userId = record.get("UserId");

						if(userId.equals(member.getUserId())) {
							isNew = true;
							break;
						}
					}

					// 新規ユーザは追加する
					if(!isNew) {
						Map<String, String> record = new HashMap<String, String>();
						record.put("UserId", member.getUserId());
						record.put("Name", member.getName());
						record.put("Entry", "true");
						entryList.addRecord(record);
					}
				}
			}

			// 選択が終わったので選択結果を呼び出し元に返す
			Intent ret = new Intent();
			ret.putExtra("LogoutFlag", false);
			ret.putExtra("ErrorMsg", "");
			ret.putExtra("LibCommon", libCommon);
			ret.putExtra("EntryList", entryList);
			activity.setResult(RESULT_OK, ret);

			// Finishing here skips startInit, so the picker list is never shown for an all-members
			// selection.
			activity.finish();
		}

		//.................................................................
		// 実装メソッド

		private void setGroupName() {
			TextView  textView = (TextView)activity.findViewById(R.id.sfa_report_selectpsmember_groupname);
			textView.setText(projectName);
		}

		/**
		 * The user id goes into the help text. The click handler and refreshSelectedMarks later
		 * match that help text against "UserId" in entryList.
		 */
		private void buildEntries() {
			entries = new ArrayList<TitledMessageItem>();

			for (Member member : resultSet.getUsers()) {
				if(member == null)
					continue;
				if(member.getName().equals(""))
					continue;

				TitledMessageItem item = new TitledMessageItem();

				// ユーザーIDの設定
				String userId = member.getUserId();
				item.setHelpText(userId);

				// 名前の設定
				item.setTitle(member.getName());

				// ユーザーIDが存在しているか
				boolean selected = false;
				for(int ii = 0; ii < entryList.getRecordCount(); ii++) {
					// エントリ済みか確認
					Map<String, String> record = entryList.getRecords().get(ii);
					String id = record.get("UserId");
					String nflg = record.get("Entry");

					// Marked only when "Entry" is "true"; a record with the same id but another
					// Entry value shows no mark.
					if(id.equals(userId) && nflg.equals("true")) {
						selected = true;
						break;
					}
				}

				// 選択済みの場合、メッセージを設定する
				String status = selected ? getString(R.string.common_selected) : "";
				item.setMessage(status);
				entries.add(item);
			}
		}

		private void fillSearchBox() {
			EditText  editText = (EditText)activity.findViewById(R.id.sfa_report_selectpsmember_edit);
			editText.setText(searchText);
        }

		private void setupCancelButton() {
			Button button = (Button)activity.findViewById(R.id.sfa_report_selectpsmember_cancel);
			button.setOnClickListener(new View.OnClickListener() {
	        	@Override
	        	public void onClick(View v) {
                    // 終了。　キャンセルとして処理される
	        		SfaReportSelectPsMember.this.finish();
				}
    		});
        }

		/**
		 * Also called from onActivityResult to re-check visibility after entryList changes. The
		 * listener reads the entryList field when clicked, not when set.
		 */
		private void setupConfirmButton() {
			Button button = (Button)activity.findViewById(R.id.sfa_report_selectpsmember_confirm);
			button.setOnClickListener(new View.OnClickListener() {
	        	@Override
	        	public void onClick(View v) {
		            Intent i = new Intent(SfaReportSelectPsMember.this, SfaReportConfirmPsMember.class);
		            i.putExtra("LibCommon", libCommon);
		            i.putExtra("EntryList", entryList);
		            i.putExtra("ProjectName", projectName);
		    	    libCommon.startActivityForResultChecked(activity, i, 0, false);
				}
    		});

            // 一人も選択されていない場合はボタンを隠す
    	    if((entryList == null) ||
    	       (entryList.getRecordCount() <= 0)) {
    	    	// Hidden while no record exists, so the confirm screen cannot be opened with an
    	    	// empty list.
    	    	button.setVisibility(View.GONE);
    	    } else {
    	    	button.setVisibility(View.VISIBLE);
    	    }
		}

		private void setupWholeButton() {
			Button button = (Button)activity.findViewById(R.id.sfa_report_selectpsmember_whole);
			button.setOnClickListener(new View.OnClickListener() {
	        	@Override
	        	public void onClick(View v) {
	        		// 選択結果の一括追加を行う
		        	searchText = "";
	        		setPage("1");
					reloadList("1");
				}
    		});
        }

		private void setupList() {
			adapter = new TitleMessageAdapter(
					activity,
					R.layout.sfa_report_select_psmember_list,
					R.id.sfa_report_selectpsmember_selectlistusername,
					R.id.sfa_report_selectpsmember_selectlistselect,
					entries);

			// リストの取得
			ListView  listView = (ListView)activity.findViewById(R.id.sfa_report_selectpsmember_entrylist);

			// ヘッダーの追加
			if(libCommon.parseIntOrDefault(getPage(), 0) > 1)
				listView.addHeaderView(createHeaderView());

			// フッターのページングボタン追加
			if(resultSet.getNextPage().equals("true"))
				listView.addFooterView(createFooterView());

			listView.setAdapter(adapter);

            // セレクタ
            Drawable d = new PaintDrawable(ResourcesCompat.getColor(getResources(), R.color.darkgray, null));
   	        listView.setSelector(d);

			// リストへのClickListenerの設定
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			    @Override
			    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			    	ListView listView = (ListView) parent;
			    	TitledMessageItem item = (TitledMessageItem)listView.getItemAtPosition(position);

			    	// ユーザーの追加
			    	String userId = item.getHelpText();
			    	String userName = item.getTitle();
					// 既存ユーザか？
			    	boolean isNew = false;
					for(int ii = 0; ii < entryList.getRecordCount(); ii++) {
						// ユーザーIDが一致したら除外
						Map<String, String> record = entryList.getRecords().get(ii);
						String id2 = record.get("UserId");

						if(id2.equals(userId)) {
							isNew = true;
							break;
						}
					}

					// 新規ユーザは追加する
					if(!isNew) {
						Map<String, String> record = new HashMap<String, String>();
						record.put("UserId", userId);
						record.put("Name", userName);
						record.put("Entry", "true");
						entryList.addRecord(record);
					}

					// 確認画面へ遷移する
		            Intent i = new Intent(SfaReportSelectPsMember.this, SfaReportConfirmPsMember.class);
		            i.putExtra("LibCommon", libCommon);
		            i.putExtra("EntryList", entryList);
		            i.putExtra("ProjectName", projectName);
		    	    // The confirm screen receives the list including the tapped user.
		    	    libCommon.startActivityForResultChecked(activity, i, 0, false);

					// 新規ユーザの場合は追加情報を消去する
					if(!isNew) {
						// The tapped user is appended just before the confirm screen opens and
						// removed again right after it starts. The addition therefore lasts only
						// if the confirm screen returns an EntryList, which onActivityResult
						// adopts.
						entryList.removeRecord(entryList.getRecordCount() - 1);
					}
                }
            });
        }

		private void setupSearchButton() {
			Button  button = (Button)activity.findViewById(R.id.sfa_report_selectpsmember_search);
			button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // 検索テキストを取得
                    EditText editText = (EditText)activity.findViewById(R.id.sfa_report_selectpsmember_edit);
    	        	// Kept in the controller so fillSearchBox can put it back after the layout is
    	        	// rebuilt.
    	        	searchText = editText.getText().toString();

    	        	// ユーザーリストのクリア
    	        	resultSet.clearUsers();

					// エントリリストを再取得する
	        		setPage("1");
					// A new search always restarts at page 1 in normal mode.
					reloadList("0");
				}
    		});
        }

		/**
		 * Clears every row's mark and then re-marks users whose record has Entry "true", so users
		 * removed on the confirm screen lose their mark.
		 */
		private void refreshSelectedMarks() {
			if(entries == null || adapter == null)
				return;

			// 選択済みの場合、メッセージを設定する
			for (TitledMessageItem item : entries) {
				item.setMessage("");

				// エントリ済みユーザーの場合、メッセージを設定する
				for(int ii = 0; ii < entryList.getRecordCount(); ii++) {
					Map<String, String> record = entryList.getRecords().get(ii);
					String id = record.get("UserId");
					String nflg = record.get("Entry");

					// エントリ済みマークの表示
					if(id.equals(item.getHelpText()) && nflg.equals("true")) {
						item.setMessage(getString(R.string.common_selected));
						break;
					}
				}
			}
			adapter.notifyDataSetChanged();
		}

		//.................................................................
		// フッター・ヘッダー作成

		@SuppressLint("InflateParams")
		private View createFooterView() {
			// フッターのレイアウトを設定
    		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
    		// A null root is used, and the lint warning suppressed, because the view is handed to
    		// addFooterView rather than attached to a parent.
    		View view = inflater.inflate(R.layout.common_footer, null);
    		// 次ページボタンを表示
    		Button button = (Button)view.findViewById(R.id.btn_footer);
    		button.setText("次の同行者");
    		button.setOnClickListener(new PageNavListener(false));

			return view;
		}

		@SuppressLint("InflateParams")
		private View createHeaderView() {
			// ヘッダーのレイアウトを設定
    		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
    		View view = inflater.inflate(R.layout.common_header, null);
    		// 前ページボタンを表示
    		Button button = (Button)view.findViewById(R.id.btn_header);
    		button.setText("前の同行者");
    		button.setOnClickListener(new PageNavListener(true));

			return view;
		}

		//.................................................................
		// ボタンイベント

		// ページング用ボタンリスナークラス
		class PageNavListener implements View.OnClickListener
		{
			private boolean isBack = false;

			public PageNavListener(boolean isBack)
			{
				this.isBack = isBack;
			}

			@Override
			public void onClick(View v) {

				// Back lowers the page only above 1, and forward raises it only above 0. For
				// example 3 goes back to 2, 1 stays 1, 2 goes forward to 3, and an unparsable page
				// (0) stays 0.
				int intPage = libCommon.parseIntOrDefault(getPage(), 0);

				if(isBack) {
					if(intPage > 1) {
						intPage--;
					}
				} else {
					if(intPage > 0) {
						intPage++;
					}
				}
				setPage(String.valueOf(intPage));
    			reloadList("0");
			}
		}
	}

}
