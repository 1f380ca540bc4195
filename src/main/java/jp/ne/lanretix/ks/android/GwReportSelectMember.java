/*
 * Lets the user pick report recipients for a project. It requests a page of users from the server
 * on a background task, lists them, and keeps the chosen ones in a record list that travels
 * between screens. MemberController owns the screen state and view setup, while UserListTask
 * fetches and parses the response and hands control back to the controller on the UI thread. Each
 * load follows the same path: loadContent starts a task, doInBackground calls parseResponse, and
 * onPostExecute calls handleResultCode. It then calls either setupView for a normal page or
 * finishWithResults for the whole-staff request. Selections are confirmed on
 * GwReportConfirmMember, whose returned list replaces the local one in onActivityResult.
 */
package jp.ne.lanretix.ks.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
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
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.list.TitleMessageAdapter;
import app.list.TitledMessageItem;

import app.event.ProgressDialog;

import app.xml.Member;
import app.xml.RecordHolder;

import app.xml.UserListResponse;
import androidx.core.content.res.ResourcesCompat;
import page.PageInfo;
import app.form.LoginSession;
import app.form.XmlParser;

public class GwReportSelectMember extends Activity {

	private UserListTask task = null;    // スレッド

	/**
	 * Static, so the session is shared with any other instance of this screen; onCreate and
	 * onActivityResult overwrite it from intent extras.
	 */
	private static LoginSession libCommon;

	private MemberController controller = null;

	/**
	 * Also static, and created only on the first onCreate that finds it null; each task passes it
	 * to the fetch and disconnects it afterwards.
	 */
	private static PageInfo pageInfo;

	private String projectId    = "";    // 対象プロジェクトID
	private String projectName  = "";    // 対象プロジェクト名
	/**
	 * Records are maps with the keys UserId, Name and Entry; a user counts as selected only when
	 * Entry is "true". The list is sent to and received back from the confirm screen and the
	 * caller.
	 */
	private RecordHolder entryList = null;    // 入力一覧

	// 各種イベントハンドラ
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.noview);

		// コントローラの生成
		if (controller == null) {
			// The controller is created before the intent is read, and its constructor already
			// sets the default cancelled result.
			controller = new MemberController(this);
		}

		// 前画面からの引継ぎ項目を取得
		Intent intent = getIntent();
		libCommon = (LoginSession) intent.getSerializableExtra("LibCommon");
		if ( pageInfo == null ) {
			pageInfo = new PageInfo(0, 0, 0);
		}
		entryList = (RecordHolder) intent.getSerializableExtra("EntryList");
		if (entryList == null) {
			entryList = new RecordHolder();
		}
		projectId   = intent.getStringExtra("ProjectId");
		if (projectName == null) projectName = "";
		projectName = intent.getStringExtra("ProjectName");
		if (projectName == null) projectName = "";


		// ライブラリのチェック
		if (libCommon == null) {
			// Without a session no request can be made, so the screen ends through showError,
			// which toasts and finishes when libCommon is null.
			controller.showError(getText(R.string.emsg_0002).toString());
		}
		else {
			// 画面表示
			controller.setPageNumber("1");
			// The first load is page 1 of the normal, non-whole request with an empty search text.
			controller.loadContent("0");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.basis_noreload, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (task != null) {
				// Cancelling leads to onCancelled, which clears the task's active flag so a late
				// result does not rebuild a screen that is being left.
				task.cancel(true);
			}
			task = null;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_logout:
			// ログアウトしてログイン画面に遷移
			if (controller != null) {
				// The stored credentials are blanked before showError, so the login screen does
				// not reuse them.
				libCommon.saveLoginId(controller.activity, "");
				libCommon.savePassword(controller.activity, "");
				controller.showError("");
			}
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);

		EditText eText = (EditText) findViewById(R.id.gw_report_selectmember_edit);
		if (eText != null) {
			eText.clearFocus();
			if (inputMethodManager != null) {
				// Runs on every focus change, so returning to the screen keeps the keyboard hidden
				// and the search field unfocused.
				inputMethodManager.hideSoftInputFromWindow(eText.getWindowToken(), 0);
			}
		}
	}



	/**
	 * 遷移先画面からの戻り
	 */
	@Override
	public void onActivityResult (int requestCode,
			int resultCode,
			Intent data)
    {
		LoginSession lc = null;
		String msg = "";
		RecordHolder cl = null;
		boolean complete_flg = false;
		boolean logoutFlg = false;
		if (data != null) {
			lc = (LoginSession)data.getSerializableExtra("LibCommon");
			if (lc != null) {
				// A returned session or entry list replaces the current one; absent extras leave
				// the existing values.
				this.libCommon = lc;
			}
			msg = "";
			if (data.getCharSequenceExtra("ErrorMsg") != null) {
				msg = data.getCharSequenceExtra("ErrorMsg").toString();
			}
			cl = (RecordHolder)data.getSerializableExtra("EntryList");
			if (cl != null) {
				this.entryList = cl;
			}
			complete_flg = data.getBooleanExtra("CompleteFlag", false);
			logoutFlg = data.getBooleanExtra("LogoutFlag", false);
		}
		if (controller != null) {
			if (logoutFlg) {
				controller.showError(msg);
			} else {
				// Redraws after the returned list replaced entryList: the confirm button shows
				// only when the list has records, and rows gain or lose the selected marker.
				controller.setupConfirmButton();
				controller.refreshItemStates();

				// When the confirm screen reports completion, this screen passes the same session
				// and list up to its own caller and closes.
				if (complete_flg) {
					Intent intent = new Intent();
					intent.putExtra("LogoutFlag", false);
					intent.putExtra("ErrorMsg", "");
					intent.putExtra("LibCommon", libCommon);
					intent.putExtra("EntryList", entryList);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		}
    }

	class MemberController {
		private UserListResponse response = new UserListResponse();
		private String url = null;
		private String pageNumber = "";
		private String searchText = "";

		private Activity activity;
		private TitleMessageAdapter adapter = null;
		private List<TitledMessageItem> items = null;
		public String errorMessage = "";


		/**
		 * Sets a default cancelled result with no logout and no error, so leaving by back or
		 * cancel still returns a well-formed intent.
		 */
		MemberController(Activity activity) {
			this.activity = activity;
			Intent intent = new Intent();
			intent.putExtra("LogoutFlag", false);
			intent.putExtra("ErrorMsg", "");
			intent.putExtra("LibCommon", libCommon);
			activity.setResult(RESULT_CANCELED, intent);
		}

		void setPageNumber(String number) {
			this.pageNumber = number;
		}

		/**
		 * Handles the whole-staff request. Each user with a non-empty name whose UserId is not yet
		 * in entryList is appended as selected, then the list is returned with RESULT_OK and the
		 * screen closes. For example, with U1 already listed and a response of U1 and U2, only U2
		 * is added.
		 */
		void finishWithResults() {
			// A null response means the server answered with a message code, and setupView then
			// shows that message as an error page.
			if (this.response == null) {
				setupView();
				return;
			}
			// 取得した利用者を入力一覧に追加する
			if (this.response.getUserCount() > 0) {
				// 全社員取得の場合はデータあり、なし関係なく全員分
				for (Member work : this.response.getUsers()) {
					if (work == null) {
						continue;
					}
					if (work.getName().equals("")) {
						continue;
					}

					boolean flg = false;

					for (int loop = 0 ; loop < entryList.getRecordCount(); loop++) {
						Map<String, String> map = entryList.getRecords().get(loop);
						String userId = map.get("UserId");
						if (userId.equals(work.getUserId())) {
							flg = true;
							break;
						}
					}
					if (flg == false) {
						Map<String, String> data = new HashMap<String, String>();
						data.put("UserId", work.getUserId());
						data.put("Name", work.getName());
						data.put("Entry", "true");

						entryList.addRecord(data);
					}
				}
			}
			Intent intent = new Intent();
			intent.putExtra("LogoutFlag", false);
			intent.putExtra("ErrorMsg", "");
			intent.putExtra("LibCommon", libCommon);
			intent.putExtra("EntryList", entryList);
			activity.setResult(RESULT_OK, intent);
			activity.finish();
		}

		/**
		 * Recomputes each row's marker from entryList after that list was replaced; rows are
		 * matched by the user id stored in the help text.
		 */
		void refreshItemStates() {
			// リストが未生成の場合は行わない
			if (items == null || adapter == null) {
				// Rows only exist after setupView has built a non-empty list.
				return;
			}
			for (TitledMessageItem item : items) {
				String helpText = "";
				item.setMessage("");
				for (Map<String, String> map : entryList.getRecords()) {
					String userId = map.get("UserId");
					String entry = map.get("Entry");

					if (userId.equals(item.getHelpText()) && entry.equals("true")) {
						helpText = getString(R.string.common_selected);
						item.setMessage(helpText);
						break;
					}
				}
			}
			//リストを再表示
			adapter.notifyDataSetChanged();
		}

		public String getPageNumber() {
			return this.pageNumber;
		}

		/**
		 * レスポンス解析
		 * @param inputStream レスポンス
		 * @return 結果コード（ストリームがnullの時は-1）
		 */
		int parseResponse(InputStream inputStream) {
			// The server result code is read from the session and mapped before the body is looked
			// at; the body is then parsed according to that code.
			int resultCode = libCommon.mapResultCode(activity, libCommon.getResultCode());

			// Cleared first so that for codes 2, 7 and 10 and for a null stream the response stays
			// null and setupView takes its error branch.
			response = null;

			if (inputStream == null) {
				resultCode = -1;
			}
			else {
				// These codes carry a message instead of a user list. It is read from
				// result/message and URL-decoded into errorMessage for handleResultCode or
				// setupView.
				if (resultCode == 2 || resultCode == 10) {
					XmlParser xmlParser = new XmlParser();
					errorMessage = libCommon.urlDecode(xmlParser.parseText(inputStream, "UTF-8", "result", "message"));
				}
				else if (resultCode == 7) {
					XmlParser xmlParser = new XmlParser();
					errorMessage = libCommon.urlDecode(xmlParser.parseText(inputStream, "UTF-8", "result", "message"));
				}
				else {
					// Any other code, including 4 and 8, is parsed as a user list; a failed parse
					// turns into -1.
					response = new UserListResponse();
					if (!response.parse(libCommon, inputStream)) {
						resultCode = -1;
					}
				}
			}
			// The stream is closed here on every branch, so callers must not read it after this
			// returns.
			try {
				// ストリームを閉じる
				if (inputStream != null) {
					inputStream.close();
				}
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
			}
			return resultCode;
		}

		/**
		 * 結果コードの判定。エラー時はエラーを表示してfalseを返す
		 */
		boolean handleResultCode (int resultCode) {
			// Returns true for codes 2 and 10 and for any code not listed, so the caller
			// continues. Codes 2 and 10 then reach setupView with a null response and show
			// errorMessage there.
			switch (resultCode) {
			case 2:
				break;
			case 4:
				// Code 4 ends the session with the generic session message.
				String msg = getText(R.string.emsg_0002).toString();
				showError(msg);
				return false;
			case 10:
				break;

			case 7:
				// Code 7 ends the session with the server's own message.
				showError(errorMessage);
				return false;

			case -1:
				// -1 covers both a null stream and a user list that failed to parse.
				libCommon.showErrorPage(activity,
						libCommon.getResultCode(),
						getText(R.string.emsg_0000).toString(),
						getText(R.string.emsg_1001).toString());
				return false;

			case 8:
				libCommon.showErrorPage(activity,
						libCommon.getResultCode(),
						getText(R.string.emsg_0000).toString(),
						getText(R.string.emsg_1000).toString());
				return false;
			}
			return true;
		}

		/**
		 * Rebuilds the whole layout on each successful load, so buttons, search text and list are
		 * reattached every time a page, search or navigation finishes.
		 */
		void setupView(){
			if(response == null) {
				// レスポンスがnullの場合はこの場で処理中断
				libCommon.showErrorPage(activity, libCommon.getResultCode(), "レポート", errorMessage);
				// The error path both shows the server message on an error page and reports a
				// login result with code 4.
				libCommon.onLoginResult(4,  "レポート", errorMessage);

			} else {
				//画面描画開始
				activity.setContentView(R.layout.gw_report_select_member);

				libCommon.setNaviContents(activity,
					BitmapFactory.decodeResource(getResources(),
					R.drawable.icon_gw_report),
					getResources().getText(R.string.gw_report_selectmember).toString(),
					4);
				libCommon.setNaviListeners(activity,
						new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(GwReportSelectMember.this, GwHome.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						libCommon.startActivityForResultChecked(activity, intent, 0, true);
					}
				}, null);

				// グループ名をセットする
				setupGroupName();

				// キャンセルボタンをセットする
				setupCancelButton();

				// 確定ボタンをセットする
				setupConfirmButton();
				setupWholeButton();                    // 全社員取得ボタン

				// 検索文字列をセットする
				setupSearchField();

				// 検索ボタンをセットする
				setupSearchButton();


				// With no users, the empty-state text replaces the list.
				if (response.getUserCount() > 0) {
					// リストデータを生成する
					buildItems();

					// リストをセットする
					setupListView();

				} else {
					((TextView) activity.findViewById(R.id.gw_report_selectmember_empty)).setVisibility(View.VISIBLE);
					((ListView) activity.findViewById(R.id.gw_report_selectmember_entrylist)).setVisibility(View.GONE);

				}
			}
		}

		private void setupGroupName() {
			((TextView) activity.findViewById(R.id.gw_report_selectmember_groupname)).setText(projectName);
		}

		private void setupCancelButton() {
			Button rButton = (Button) activity.findViewById(R.id.gw_report_selectmember_cancel);

			rButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Finishes with whatever result was last set, by default the cancelled one
					// from the constructor.
					finish();
				}
			});
		}

		/**
		 * 確定ボタン押下時の動作
		 */
		private void setupConfirmButton() {
			Button rButton = (Button) activity.findViewById(R.id.gw_report_selectmember_confirm);

			rButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(GwReportSelectMember.this, GwReportConfirmMember.class);
					intent.putExtra("LibCommon", libCommon);
					intent.putExtra("EntryList", entryList);
					intent.putExtra("ProjectName", projectName);
					libCommon.startActivityForResultChecked(activity,
							intent, 0, false);
				}
			});
			// Confirm is shown only while at least one record exists, so this button never opens
			// the confirm screen with an empty list.
			if (entryList != null && entryList.getRecordCount() > 0 ) {
				rButton.setVisibility(View.VISIBLE);
			}
			else {
				rButton.setVisibility(View.GONE);
			}
		}

		private void setupSearchButton() {
			Button rButton = (Button) activity.findViewById(R.id.gw_report_selectmember_search);

			rButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EditText ev = (EditText) activity.findViewById(R.id.gw_report_selectmember_edit);
					searchText = ev.getText().toString();
					// Old users are cleared and paging restarts at 1, because new search text
					// changes the result set.
					response.clearUsers();
					pageNumber = "1";
					loadContent("0");
				}
			});
		}

		private void setupWholeButton(){
			Button rButton = (Button) activity.findViewById(R.id.gw_report_selectmember_whole);
			rButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The whole request ignores the search text; its response is not listed but
					// merged into entryList by finishWithResults.
					searchText = "";
					pageNumber = "1";
					loadContent("1");
				}
			});
		}

		private void setupSearchField() {
			EditText ev = (EditText) activity.findViewById(R.id.gw_report_selectmember_edit);

			// Restores the last searched text after setupView replaced the layout.
			ev.setText(searchText);
		}

		/**
		 * Builds one row per named user. The user id goes into the help text so click and refresh
		 * handlers can find the matching record, and the message holds the selected label or stays
		 * empty.
		 */
		private void buildItems() {
			items = new ArrayList<TitledMessageItem>();

			for(Member member : response.getUsers()) {
				if(member==null || member.getName().equals("")) {
					continue;
				}
				TitledMessageItem item = new TitledMessageItem();

				String userId = member.getUserId();
				item.setHelpText(userId);
				item.setTitle(member.getName());

				boolean flg = false;
				String helpText = "";

				for (Map<String, String> map : entryList.getRecords()) {
					String loopId = map.get("UserId");
					String loopEntry = map.get("Entry");

					if (loopId.equals(userId) && loopEntry.equals("true")) {
						flg = true;
						break;
					}
				}

				if (flg)
					helpText =  getString(R.string.common_selected);

				item.setMessage(helpText);
				items.add(item);
			}
		}

		private void setupListView() {
			adapter = new TitleMessageAdapter(activity,
					R.layout.gw_report_select_member_list,
					R.id.gw_report_selectmember_selectlistusername,
					R.id.gw_report_selectmember_selectlistselect,
					items);
			ListView memberView = (ListView) activity.findViewById(R.id.gw_report_selectmember_entrylist);

			// 前のページ、次のページ機能追加
			if (libCommon.parseIntOrDefault(pageNumber, 0) > 1) {

				// リストビューのヘッダーを設定
				memberView.addHeaderView(createHeaderView());
			}
			if (response.getNextPage().equals("true")) {

				// リストビューのフッターを設定
				memberView.addFooterView(createFooterView());
			}
			memberView.setAdapter(adapter);
			memberView.setSelector(new PaintDrawable( ResourcesCompat.getColor(getResources(), R.color.darkgray, null)));
			memberView.setOnItemClickListener(new ListView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					ListView lv = (ListView) parent;

					// getItemAtPosition is used rather than indexing items directly, because a
					// header row shifts the positions.
					TitledMessageItem data = (TitledMessageItem) lv.getItemAtPosition(position);

					String userId = data.getHelpText();
					String userName = data.getTitle();

					boolean flg = false;
					for (int loop = 0 ; loop < entryList.getRecordCount(); loop++) {
						Map<String, String> map = entryList.getRecords().get(loop);
						String listUserId = map.get("UserId");
						if (listUserId.equals(userId)) {
							flg = true;
							break;
						}
					}

					// The tapped user is added as selected only for the trip to the confirm screen
					// and removed right after. This list then changes only through what the
					// confirm screen returns in onActivityResult.
					if (flg == false) {
						Map<String, String> rData = new HashMap<String, String>();
						rData.put("UserId", userId);
						rData.put("Name", userName);
						rData.put("Entry", "true");

						entryList.addRecord(rData);
					}

					Intent intent = new Intent(GwReportSelectMember.this, GwReportConfirmMember.class);
					intent.putExtra("LibCommon", libCommon);
					intent.putExtra("EntryList", entryList);
					intent.putExtra("ProjectName", projectName);
					libCommon.startActivityForResultChecked(activity,
							intent, 0, false);

					if (flg == false) {
						entryList.removeRecord(entryList.getRecordCount() - 1);
					}
				}
			});
		}


		@SuppressLint("InflateParams")
		private View createHeaderView() {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View headerView = inflater.inflate(R.layout.common_header, null);
			Button button = (Button) headerView.findViewById(R.id.btn_header);
			button.setText("前の報告先");
			button.setOnClickListener(new PageNavListener(true));
			return headerView;
		}

		@SuppressLint("InflateParams")
		private View createFooterView() {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View footerView = inflater.inflate(R.layout.common_footer, null);
			Button button = (Button) footerView.findViewById(R.id.btn_footer);
			button.setText("次の報告先");
			button.setOnClickListener(new PageNavListener(false));
			return footerView;
		}

		class PageNavListener implements View.OnClickListener  {
			private boolean header;
			PageNavListener(boolean header) {
				this.header = header;
			}
			@Override
			public void onClick(View v) {
				// The page number moves by one: from page 3 the header gives 2 and the footer
				// gives 4. The header never goes below 1, and a page of 0 (passed as the parse
				// default) stays 0 with the footer.
				int pos = libCommon.parseIntOrDefault(getPageNumber(), 0);
				if (header) {
					if (pos > 1) {
						pos = pos - 1;
					}
				}
				else {
					if (pos > 0) {
						pos = pos + 1;
					}
				}
				setPageNumber(String.valueOf(pos));
				// Paging keeps the current search text and always uses the normal, non-whole
				// request.
				loadContent("0");
			}
		}

		private void showError (String msg) {
			// Without a session there is nothing to log out, so the message is toasted and the
			// screen closes.
			if (libCommon == null) {
				Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
				activity.finish();
				return;
			}
			// With a session, it is cleared and a logout result carrying msg is set for the
			// caller.
			libCommon.clearSession(activity);
			libCommon.setLogoutResult(activity, libCommon, msg);
		}

		private void loadContent(String whole) {
			// A nonzero logged-out status ends the screen through showError instead of requesting
			// data.
			if (libCommon.isLoggedOut(activity) != 0) {
				showError("");
			} else {
				if (task != null) {
					// Any running request is cancelled first so only one result redraws the
					// screen. A new task is made each time because an AsyncTask can execute only
					// once.
					task.cancel(true);
				}
				task = null;

				url = libCommon.buildUrl(activity.getText(R.string.url_gw_user_list).toString());
				task = new UserListTask(activity, url);

				// Parameter order is project id, search text, page and whole flag; doInBackground
				// reads them by these indexes.
				task.execute(projectId, searchText, getPageNumber(), whole);
			}
		}
	}

	/**
	 * 通信スレッド
	 */
	@SuppressLint("StaticFieldLeak")
	class UserListTask extends AsyncTask<String, Integer, Integer> {
		private Activity activity;
		private ProgressDialog progressDialog = null;
		private String url = "";
		private String whole = "";
		/**
		 * Cleared by onCancelled so onPostExecute leaves the UI alone once the task was cancelled.
		 */
		boolean active = true;

		/**
		 * コンストラクタ
		 * @param activity 呼び出し元
		 * @param url 接続先情報
		 */
		UserListTask(Activity activity, String url) {
			this.activity = activity;
			this.url = url;
		}

		@Override
		public Integer doInBackground(String... params) {
			// Stored so onPostExecute can choose between showing the page and returning the
			// whole-staff selection.
			whole = params[3];
			int result = -1;
			// LinkedHashMap keeps the query parameters in insertion order.
			LinkedHashMap<String, String> query = new LinkedHashMap<String, String>();
			query.put("type", "select");
			query.put("project_id", params[0]);
			query.put("search_string", params[1]);
			query.put("page", params[2]);
			query.put("whole", params[3]);

			// Runs off the UI thread. The stream is parsed and closed inside parseResponse, and
			// the shared pageInfo connection is disconnected afterwards.
			InputStream inputStream = libCommon.fetchStreamWithRetry(activity, pageInfo, url, query, 3);
			if (controller != null) {
				result = controller.parseResponse(inputStream);
			}
			pageInfo.disconnect();
			return result;
		}

		@Override
		public void onPostExecute(Integer integer) {
			if (active) {
				if (controller != null && controller.handleResultCode(integer)) {
					// whole "1" means the whole-staff button started this load.
					if (!this.whole.equals("1")) {
						controller.setupView();
					} else {
						controller.finishWithResults();
					}
				}
				// The dialog is dismissed after handling, also when handleResultCode reported an
				// error.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}

		@Override
		public void onCancelled() {
			active = false;
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}

		@Override
		public void onPreExecute() {
			// Shown before the request starts and dismissed in onPostExecute or onCancelled.
			progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage(getText(R.string.msg_nowloading).toString());
			progressDialog.show();
		}

	}
}
