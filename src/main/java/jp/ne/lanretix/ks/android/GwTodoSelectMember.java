/*
 * Shows a project's members in a pageable, searchable list so one can be picked and returned to
 * the calling screen. onCreate reads the session and project from the launching intent and starts
 * a load. The load posts project id, keyword and page to the user-list URL on a background thread,
 * then parses the reply into a result code. On the UI thread that code either builds the list
 * screen or routes to an error or logout path. Each new load cancels the previous task, and
 * commonInfo and pageInfo are static, so they are shared by every instance of this screen.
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
import java.util.LinkedHashMap;
import java.util.List;

import app.form.LoginSession;
import app.form.XmlParser;
import app.list.TitleMessageAdapter;
import app.list.TitledMessageItem;
import page.PageInfo;
import androidx.core.content.res.ResourcesCompat;
import app.event.ProgressDialog;
import app.xml.Member;
import app.xml.UserListResponse;

public class GwTodoSelectMember extends Activity{
	
	/**
	 * The one load tracked by this screen; loadMembers cancels it before creating a replacement.
	 */
	public MemberLoadTask loadTask = null;	
	public MemberListView memberView = null;	
	/**
	 * Sent as project_id on every load; defaults to "" but onCreate overwrites it with the intent
	 * extra, which may be null.
	 */
	public String projectId = "";
	public String projectName = "";
	/**
	 * Replaced in onCreate from the intent and in onActivityResult when the returned intent
	 * carries one; it is put into every result intent this screen sends back.
	 */
	public static LoginSession commonInfo;
	/**
	 * Created once with (0,0,0) when absent and disconnected after every fetch.
	 */
	public static PageInfo pageInfo;
	
	public static LoginSession getCommonInfo() {	return commonInfo; }
	public static PageInfo getPageInfo() {	return pageInfo; }
	
	/**
	 * Static accessors through which the inner classes reach this activity's fields.
	 */
	public static GwTodoSelectMember.MemberLoadTask getLoadTask(GwTodoSelectMember gwtodoselmem) {	return gwtodoselmem.loadTask; }
	public static GwTodoSelectMember.MemberListView getMemberView(GwTodoSelectMember gwtodoselmem) {	return gwtodoselmem.memberView; }
	public static String getProjectId(GwTodoSelectMember gwtodoselmem) {	return gwtodoselmem.projectId; }
	public static String getProjectName(GwTodoSelectMember gwtodoselmem) {	return gwtodoselmem.projectName; }
	
	public static void setLoadTask(GwTodoSelectMember gwtodoselmem, GwTodoSelectMember.MemberLoadTask loadtask) { gwtodoselmem.loadTask = loadtask; }
	
	/**
	 * 
	 * メンバー読込
	 *
	 */
	@SuppressLint("StaticFieldLeak")
	public class MemberLoadTask extends AsyncTask<String, Integer, Integer> 
	{
	    public Activity activity = null;
	    public String url = null;
		public ProgressDialog progressDialog = null;
		/**
		 * Cleared by onCancelled; onPostExecute touches the screen and dialog only while this is
		 * still true.
		 */
		public boolean running = true;
		
		public MemberLoadTask(Activity activity, String url) {
			this.activity = activity;
			this.url = url;
		}
		
		// タスク開始
		@Override
		public void onPreExecute() {
			// Shown before the background fetch starts; dismissed in onPostExecute or onCancelled.
			progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage(getText(R.string.msg_nowloading).toString());
			progressDialog.show();
		}
		
		// 実行時の処理
		@Override
		public Integer doInBackground(String... params) {
			// Stays -1 when there is no view to parse into; checkResultCode treats -1 as a fetch
			// failure.
			int result = -1;
			LinkedHashMap<String, String> postParamList = new LinkedHashMap<String, String>();
			postParamList.put("type", "select");
			// The params order must match the execute call in loadMembers: project id, keyword,
			// page number.
			postParamList.put("project_id", params[0]);
			postParamList.put("search_string", params[1]);
			postParamList.put("page", params[2]);
			// The last argument is 3. The stream may be null, which parseStream turns into result
			// -1.
			InputStream in = getCommonInfo().fetchStreamWithRetry(activity, getPageInfo(), url, postParamList, 3);
			if ( getMemberView(GwTodoSelectMember.this) != null ) {
				// Parsing and closing the stream run on the background thread, and parseStream
				// also replaces responseParser, which showContent later reads on the UI thread.
				result = MemberListView.parseResponse(getMemberView(GwTodoSelectMember.this), in);
			}
			// Disconnects only after parseStream has consumed and closed the stream.
			getPageInfo().disconnect();
			
			return result;
		}
		
		// タスク終了
		@Override
		public void onPostExecute(Integer result) {
			if ( running ) {
				if ( getMemberView(GwTodoSelectMember.this) != null ) {
					// checkResultCode has already shown any error when it returns false, so the
					// content is built only on true.
					if (MemberListView.handleResultCode(getMemberView(GwTodoSelectMember.this), result)) {
						MemberListView.displayContent(getMemberView(GwTodoSelectMember.this));
					}
				}
				if ( progressDialog != null ) { progressDialog.dismiss(); }
			}
		}
		
		

		// タスク取消
		@Override
		public void onCancelled() {
			this.running = false;
			if ( progressDialog != null ) { progressDialog.dismiss(); }
		}
		
	}
	
	/**
	 * 
	 * プロジェクトメンバー選択リスト画面
	 *
	 */
	public class MemberListView 
	{
		public Activity activity = null;
		public String userListUrl = null;
		public String pageNumber = "";
		public String searchKeyword = "";
		/**
		 * Filled from the server's result/message text for codes 2, 10 and 7.
		 */
		public String errorMessage = "";
		/**
		 * Set to null at the start of every parseStream and left null when the stream is null or
		 * the code is 2, 10 or 7.
		 */
		public UserListResponse responseParser = new UserListResponse();
		public List<TitledMessageItem> users = null;
		public TitleMessageAdapter adapter = null;
		
		/**
		 * Sets RESULT_CANCELED with LogoutFlag false and the session as the default result, so
		 * leaving without a pick still hands the session back.
		 */
		public MemberListView(Activity activity) {
			this.activity = activity;
			Intent relayIntent = new Intent();
			relayIntent.putExtra("LogoutFlag", false);
			relayIntent.putExtra("ErrorMsg", "");
			relayIntent.putExtra("LibCommon", getCommonInfo());
			activity.setResult(RESULT_CANCELED, relayIntent);
		}
		
		public static Activity getActivity(GwTodoSelectMember.MemberListView memberview) {	return memberview.activity; }
		public static UserListResponse getResponseParser(GwTodoSelectMember.MemberListView memberview) { return memberview.responseParser; }
		
		public static void setPageNumber(GwTodoSelectMember.MemberListView memberview, String pageNo) { memberview.pageNumber = pageNo; }
		public static void setSearchKeyword(GwTodoSelectMember.MemberListView memberview, String keyword) {	memberview.searchKeyword = keyword; }
		
		public static void refreshMembers(GwTodoSelectMember.MemberListView memberview) {	memberview.loadMembers(); }
		public static void showErrorDialog(GwTodoSelectMember.MemberListView memberview, String message) {	memberview.showError(message); }
		public static void displayContent(GwTodoSelectMember.MemberListView memberview) {	memberview.showContent(); }
		public static int parseResponse(GwTodoSelectMember.MemberListView memberview, InputStream in) {	return memberview.parseStream(in); }
		public static boolean handleResultCode(GwTodoSelectMember.MemberListView memberview, int result) {	return memberview.checkResultCode(result); }
		
		/**
		 * 画面上ボタンに処理を登録
		 */
		public final void bindBackButton() {
			Button backBtn = (Button) activity.findViewById(R.id.button_back);
			backBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Finishes with the default canceled result set in the constructor.
					GwTodoSelectMember.this.finish();
				}
			});
		}
		
		/**
		 * 画面上ボタンに処理を登録
		 */
		public final void bindSearchButton() {
			Button searchButton = (Button) activity.findViewById(R.id.gw_todo_selmem_search);
			searchButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					EditText criteria = (EditText) activity.findViewById(R.id.gw_todo_selmem_keyword);
					// A new search clears the old users and restarts at page "1". For example,
					// typing "sato" while on page 3 loads page 1 of the matches.
					setSearchKeyword(MemberListView.this, criteria.getText().toString());
					getResponseParser(MemberListView.this).clearUsers();
					updatePageNumber("1");	// 新規の検索の場合はページを先頭から
					refreshMembers(MemberListView.this);
				}
			});
		}
		
		/**
		 * ユーザ情報を読込む
		 */
		public final void loadMembers() {
			// A non-zero logout state skips the fetch and goes straight to the logout result path.
			if ( getCommonInfo().isLoggedOut(activity) != 0 ) {
				showError("");
			}
			else {
				// Cancelling the running task makes its onCancelled clear running, so a stale
				// reply cannot redraw the screen.
				if ( getLoadTask(GwTodoSelectMember.this) != null ) {
					getLoadTask(GwTodoSelectMember.this).cancel(true);
				}
				
				setLoadTask(GwTodoSelectMember.this, null);
				
				// The URL is rebuilt through the session on every load.
				this.userListUrl = getCommonInfo().buildUrl(activity.getText(R.string.url_gw_user_list).toString());
								
				setLoadTask(GwTodoSelectMember.this, new MemberLoadTask(activity, this.userListUrl));
				
				getLoadTask(GwTodoSelectMember.this).execute(getProjectId(GwTodoSelectMember.this), searchKeyword, getPageNumber());
			}
		}
		
		/**
		 * 表示ページを示す数値を取得
		 * @return	数値
		 */
		public String getPageNumber() {
			return this.pageNumber;
		}
		
		/**
		 * エラー表示
		 * @param message	エラー時のメッセージ
		 */
		public final void showError(String message) {
			// Without a session there is nothing to clear, so the static form of setLogoutResult
			// is used.
			if ( getCommonInfo() == null ) {
				LoginSession.setLogoutResult(activity, null, message);
				return;
			}
			// Session data is cleared before the logout result and message are set.
			getCommonInfo().clearAllSessionData(activity);
			getCommonInfo().setLogoutResult(activity, getCommonInfo(), message);
		}
		
		/**
		 * 画面表示を更新
		 */
		public final void showContent() {

			// This branch is reached for codes 2 and 10. They pass checkResultCode with true, but
			// parseStream leaves the parser null for them, so an error page with the server
			// message is shown instead of the list.
			if ( this.responseParser == null ) {
				getCommonInfo().showErrorPage(activity, getCommonInfo().getResultCode(), "ToDo", this.errorMessage);
				getCommonInfo().onLoginResult(4, "データ取得エラー", this.errorMessage);
			}
			else {
				// Replaces the placeholder layout on every load. All views below are found again
				// and their listeners rebound, so these steps must follow this call.
				activity.setContentView(R.layout.gw_todo_select_member);
				
				getCommonInfo().setNaviContents(
						activity, 
						BitmapFactory.decodeResource(getResources(), R.drawable.icon_gw_todo), 
					    getString(R.string.gw_todo_selmem_title), 
					    4);
				
				getCommonInfo().setNaviListeners(
					activity, 
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Intent menuIntent = new Intent(GwTodoSelectMember.this, GwHome.class);
							menuIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							getCommonInfo().startActivityForResultChecked(getActivity(MemberListView.this), menuIntent, 0, true);
						}
					},
					null
				);
				
				this.bindProjectName();
				this.bindBackButton();
				// Restores the keyword that the fresh layout has just reset.
				this.fillKeyword();
				this.bindSearchButton();
				
				
				int userCount = responseParser.getUserCount();
				// With zero users the empty-message view is shown and the list hidden.
				if ( userCount > 0 ) {
					this.buildUserList();
					this.setupList();
				}
				else {
					((TextView) activity.findViewById(R.id.gw_todo_selmem_empty)).setVisibility(View.VISIBLE);
					((ListView) activity.findViewById(R.id.gw_todo_selmem_list)).setVisibility(View.GONE);
				}
			}
		}
		
		/**
		 * プロジェクト名を設定
		 */
		public final void bindProjectName() {
			TextView projectNameText = (TextView) activity.findViewById(R.id.gw_todo_selmem_projectname);
			projectNameText.setText(getProjectName(GwTodoSelectMember.this));
		}
		
		/**
		 * 表示ページを示す数値を設定
		 * @param value	数値
		 */
		public void updatePageNumber(String value) {
			pageNumber = value;
		}

		/**
		 * ユーザー情報を読込
		 * @param in	入力ストリーム
		 * @return	解析結果
		 */
		public final int parseStream(InputStream in) {
			// The code comes from the session's last result, mapped before the body is read.
			int rescode = getCommonInfo().mapResultCode(activity, getCommonInfo().getResultCode());
			responseParser = null;
			
			if ( in == null ) {
				rescode = -1;
			}
			else {
				// Any code other than 2, 10 and 7 is parsed as a user list, and a failed parse
				// becomes -1. Codes 2, 10 and 7 only URL-decode the result/message text into
				// errorMessage.
				switch ( rescode ) {
				default:
					responseParser = new UserListResponse();
					if (!responseParser.parse(getCommonInfo(), in)) {
						rescode = -1;
					}
					break;
				case 2:
				case 10:
					{
						XmlParser xmlParser = new XmlParser();
						errorMessage = 
							getCommonInfo().urlDecode(
								xmlParser.parseText(in, "UTF-8", "result", "message")
							);
					}
					break;
				case 7:
					XmlParser xmlParser = new XmlParser();	
					errorMessage = getCommonInfo().urlDecode(xmlParser.parseText(in, "UTF-8", "result", "message"));
					break;
				}
				
			}
			// The stream is closed whether or not parsing succeeded; a close failure is only
			// printed.
			if ( in != null ) {
				try {
					in.close();
				}
				catch (IOException ie) {
					ie.printStackTrace();
				}
			}
			return rescode;
	    }
		
		/**
		 * 結果コードの判定
		 * @param rescode	結果コード
		 * @return	true = データ取得成功 / false = データ取得失敗 
		 */
		public final boolean checkResultCode(int rescode) {
			// Codes not listed, the success path included, return true, as do 2 and 10. Code 4
			// logs out with a fixed message, 7 logs out with the server message, and 8 and -1 show
			// an error page.
			boolean result = true;
			String errMsg = "";
			
			switch ( rescode ) {
			case 2:
			case 10:
				break;
			case 4:
				errMsg = GwTodoSelectMember.this.getText(R.string.emsg_0002).toString();
				showError(errMsg);
				result = false;
				break;
			case 8:
				errMsg = GwTodoSelectMember.this.getText(R.string.emsg_1000).toString();
				getCommonInfo().showErrorPage(activity, getCommonInfo().getResultCode(), 
											 GwTodoSelectMember.this.getText(R.string.emsg_0000).toString(), 
											 errMsg);
				result = false;
				break;
			case 7:
				errMsg = this.errorMessage;
				showError(errMsg);
				result = false;
				break;
			case -1:
				errMsg = GwTodoSelectMember.this.getText(R.string.emsg_1001).toString();
				getCommonInfo().showErrorPage(activity, getCommonInfo().getResultCode(), 
											 GwTodoSelectMember.this.getText(R.string.emsg_0000).toString(), 
											 errMsg);
				result = false;
				break;
			}
			return result;
		}
		
		/**
		 * 取得したユーザ情報からリスト項目を生成
		 */
		public final void buildUserList() {
			
			// A new list is built on every load.
			users = new ArrayList<TitledMessageItem>();
			
			for ( Member emp : responseParser.getUsers() ) {
				
				// 名前と値が空でないものだけ追加
				if ( emp != null && !emp.getName().equals("")  && !emp.getUserId().equals("")){
					TitledMessageItem item = new TitledMessageItem();
					item.setHelpText(emp.getUserId());
					item.setTitle(emp.getName());
					item.setMessage("");
					
					users.add(item);
				}
			}
		}
		
		/**
		 * 画面へ従業員リストを設定
		 */
		public final void setupList() {
			adapter = new TitleMessageAdapter(activity, 
											  R.layout.gw_todo_select_member_list,
											  R.id.gw_todo_selmem_username, 
											  R.id.gw_todo_selmem_select, 
											  users);

			ListView list = (ListView) activity.findViewById(R.id.gw_todo_selmem_list);
			
			// An unparsable page counts as 0. For example, page "1" gets no previous header, while
			// page "3" does.
			int pageNo = getCommonInfo().parseIntOrDefault(getPageNumber(), 0);
			if ( pageNo > 1 ) {
				list.addHeaderView(createPrevHeader());
			}
			// A next footer is added only when the server's next-page value is exactly "true".
			if ( responseParser.getNextPage().equals("true") ) {
				list.addFooterView(createNextFooter());
			}
			
			// The header and footer are added before the adapter is set.
			list.setAdapter(adapter);
			list.setSelector(new PaintDrawable(ResourcesCompat.getColor(GwTodoSelectMember.this.getResources(), R.color.darkgray, null)));
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					ListView listView = (ListView) parent;
					// getItemAtPosition accounts for the header, so the position maps to the right
					// user even when a previous header is present.
					TitledMessageItem item = (TitledMessageItem) listView.getItemAtPosition(position);
					Intent relayIntent = new Intent();
					relayIntent.putExtra("LogoutFlag", false);
					relayIntent.putExtra("ErrorMsg", "");
					relayIntent.putExtra("LibCommon", getCommonInfo());
					relayIntent.putExtra("UserId", item.getHelpText());
					relayIntent.putExtra("UserName", item.getTitle());
					// Returns RESULT_OK with the chosen UserId, UserName and the session, then
					// closes the screen.
					getActivity(MemberListView.this).setResult(RESULT_OK, relayIntent);
					getActivity(MemberListView.this).finish();
				}
			});
		}
		
		public final void fillKeyword() {
			
			EditText criteria = (EditText) activity.findViewById(R.id.gw_todo_selmem_keyword);
			criteria.setText(searchKeyword);
		}
		
		@SuppressLint("InflateParams")
		public final View createPrevHeader() {
			// Inflated without a parent because ListView attaches the view itself.
			LayoutInflater inflater = (LayoutInflater) GwTodoSelectMember.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View headerView = inflater.inflate(R.layout.common_header, null);
			Button prevButton = (Button) headerView.findViewById(R.id.btn_header);
			prevButton.setText("前の登録先");
			prevButton.setOnClickListener(new PageNavListener(true));
			return headerView;
		}

		@SuppressLint("InflateParams")
		public final View createNextFooter() {
			LayoutInflater inflater = (LayoutInflater) GwTodoSelectMember.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View footerView = inflater.inflate(R.layout.common_footer, null);
			Button nextButton = (Button) footerView.findViewById(R.id.btn_footer);
			nextButton.setText("次の登録先");
			nextButton.setOnClickListener(new PageNavListener(false));
			return footerView;
		}
		
		/**
		 * 
		 * 前後ページ処理
		 *
		 */
		public class PageNavListener implements View.OnClickListener {
			// true = 前ページ / false = 次ページ
			public boolean forward = false;
			
			public PageNavListener(boolean prevOrNext) {
				this.forward = prevOrNext;
			}
			
			@Override
			public void onClick(View view) {
				// Previous from page 3 gives 2, and from page 1 it stays 1. Next from 2 gives 3,
				// and from an unparsable page (0) it stays 0.
				int nextPage = getCommonInfo().parseIntOrDefault(getPageNumber(), 0);
				
				if ( forward ) {
					if ( nextPage > 1 ) { nextPage--; }	
				}
				else {
					if ( nextPage > 0 ) { nextPage++; }
				}
				setPageNumber(MemberListView.this, String.valueOf(nextPage));
				
				// Reloads with the same keyword and the new page.
				refreshMembers(MemberListView.this);
			}
		}
	}
	
	
	/**
	 * 呼出先画面の結果受信
	 * 
	 *   (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		boolean logout = false;

		String errMsg = "";

		if ( data != null ) {
			// A session returned by the called screen replaces the static one.
			LoginSession workCommon = (LoginSession) data.getSerializableExtra("LibCommon");
			if ( workCommon != null ) {
				commonInfo = workCommon;
			}
			
			if ( data.getCharSequenceExtra("ErrorMsg") != null ) {
				errMsg = data.getCharSequenceExtra("ErrorMsg").toString();
			}
			logout = data.getBooleanExtra("LogoutFlag", false);
		}
		

		// Only a returned logout flag acts here, by running the logout path with the returned
		// message; otherwise the screen is left as it is.
		if ( memberView != null ) {
			if ( logout ) {												// 異常時処理
				memberView.showErrorDialog(memberView, errMsg);		
			}
		}
	}
	
	/**
	 * アクティビティを生成
	 * （非 Javadoc）
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// The no-title feature must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Placeholder layout until the first load succeeds and showContent replaces it.
		setContentView(R.layout.noview);
		
		// 共通データ回収
		Intent intent = getIntent();
		// May be null, which the check below turns into the logout path with a fixed message.
		commonInfo = (LoginSession) intent.getSerializableExtra("LibCommon");
		if ( memberView == null ) { memberView = new MemberListView(GwTodoSelectMember.this); }
		if ( getPageInfo() == null ) { pageInfo = new PageInfo(0, 0, 0); }
		
		projectId = intent.getStringExtra("ProjectId");
		if ( projectName == null ) {
			projectName = "";
		}
		// Falls back to "" when the intent has no ProjectName extra.
		if ( (projectName = intent.getStringExtra("ProjectName")) == null ) {
			projectName = "";
		}
		
		if ( getCommonInfo() == null ) {
			memberView.showErrorDialog(memberView, GwTodoSelectMember.this.getText(R.string.emsg_0002).toString());
		}
		else {
			// Each launch starts from page 1.
			memberView.updatePageNumber("1");
			memberView.refreshMembers(memberView);
		}
	}
	
	/**
	 * プロジェクトオプションメニュー生成
	 * （非 Javadoc）
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.basis_noreload, menu);

		return true;
	}
	
	/**
	 * オプションメニュー選択時処理
	 * （非 Javadoc）
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch ( item.getItemId() ) {
		// Logout stores "" as the SSO cookie and domain, then takes the logout result path.
		case R.id.menu_logout:
			if ( memberView != null ) {
				getCommonInfo().saveSsoCookie(memberView.getActivity(memberView), "");
				getCommonInfo().saveSsoDomain(memberView.getActivity(memberView), "");

				memberView.showErrorDialog(memberView, "");
			}
			break;
		}
		// Returns true for every item, handled or not.
		return true;
	}
	
	
	/**
	 * ソフトウェアキーボードを隠す
	 * （非 Javadoc）
	 * @see android.app.Activity#onWindowFocusChanged(boolean)
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		// フォーカス変更時にキーボードを閉じる
		InputMethodManager inputMgr = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		// Null while the placeholder layout is shown, hence the check before clearing focus and
		// hiding the keyboard.
		EditText mailAddress = (EditText) findViewById(R.id.gw_todo_selmem_keyword);
		if ( mailAddress != null ) {
			mailAddress.clearFocus();
			inputMgr.hideSoftInputFromWindow(mailAddress.getWindowToken(), 0);
		}
	}



}
