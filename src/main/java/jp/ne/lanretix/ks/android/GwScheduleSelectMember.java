/*
 * Lets the user pick members for a groupware schedule, either one user to return directly or
 * several users collected into a selection list that is confirmed on a follow-up screen. onCreate
 * reads the launch extras into the activity's fields, then MemberListView starts a
 * MemberListLoader task that posts the filters and page to the server and parses the reply on the
 * background thread. On the UI thread the loader either builds the list screen or, for a
 * whole-list request, merges every fetched user into entryList and finishes. The static libCommon
 * and pager, plus entryList, are shared by the activity, the view helper and the loader.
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
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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

import app.list.TitleMessageAdapter;
import app.list.TitledMessageItem;

import app.event.ProgressDialog;

import app.xml.Member;
import app.xml.RecordHolder;
import app.xml.UserListResponse;

import app.form.LoginSession;
import app.form.XmlParser;

import page.PageInfo;

import androidx.core.content.res.ResourcesCompat;

/**
 * グループウェアのスケジュール画面でユーザーを選択するアクティビティです。
 * 
 */
public class GwScheduleSelectMember extends Activity {
	
	/** ログインセッション */
	public static LoginSession libCommon = null;
	
	/** ページ情報 */
	public static PageInfo pager = null;
	
	/** ユーザー一覧を取得するタスク */
	public MemberListLoader loadTask = null;
	
	/** ユーザー一覧の表示内容 */
	public MemberListView view = null;
	
	/** プロジェクトID */
	public String projectId = "";
	
	/** リストID */
	public String listId = "";
	
	/** プロジェクト名 */
	public String projectName = "";
	
	/** 呼び出し元 */
	public String called = "";
	
	/** 呼び出し元のアクティビティクラス */
	public String calledFrom = "";
	
	/** 選択リストの保持情報 */
	public RecordHolder entryList = null;
	
	/**
	 * ログインセッションを取得する。
	 * 
	 * @return ログインセッション
	 */
	public static LoginSession getLibCommon() {
		return libCommon;
	}
	
	/**
	 * ページ情報を取得する。
	 * 
	 * @return ページ情報
	 */
	public static PageInfo getPager() {
		return pager;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles results from screens launched with request code 0, mainly the confirmation
		// screen; the request and result codes are not checked, so any returned intent is read the
		// same way.
		String errorMsg = "";
		boolean completeFlag = false;
		boolean logoutFlag = false;
		if (data != null) {
			LoginSession dst = null;
			// Session and selection list are replaced only when the returned intent carries them,
			// so a result without these extras keeps the current values.
			dst = (LoginSession)data.getSerializableExtra("LibCommon");
			if (dst != null) {
				libCommon = dst;
			}
			
			errorMsg = (data.getCharSequenceExtra("ErrorMsg") != null ?
							data.getCharSequenceExtra("ErrorMsg").toString() : "");
			
			RecordHolder holder = null;
			holder = (RecordHolder)data.getSerializableExtra("EntryList");
			if (holder != null) {
				entryList = holder;
			}
			
			// Both flags stay false when no data intent came back, which leads to the plain
			// refresh path below.
			completeFlag = data.getBooleanExtra("CompleteFlag", false);
			logoutFlag = data.getBooleanExtra("LogoutFlag", false);
		}
		
		if (view != null) {
			// A logout result skips the refresh and hands the error text to the logout handling in
			// showErrorDialog.
			if (logoutFlag) {
				MemberListView.showError(view, errorMsg);
			} else {
				// Rebinding re-evaluates the confirm button's visibility against the possibly
				// replaced entryList, and refreshItems re-marks which rows are selected.
				MemberListView.bindConfirmButton(view);
				MemberListView.refreshItems(view);
				
				if (completeFlag) {
					// 選択リストが確定されていたら、保持しているデータを返す
					Intent init = new Intent();
					init.putExtra("LogoutFlag", false);
					init.putExtra("ErrorMsg", "");
					init.putExtra("LibCommon", libCommon);
					init.putExtra("EntryList", entryList);
					setResult(RESULT_OK, init);
					
					finish();
				}
			}
		}
	}
	
	/**
	 * アクティビティ生成イベント処理。
	 * 表示画面の構成要素の設定を行う。
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title bar is removed because buildView draws its own navigation header through
		// libCommon.setNaviContents.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// A placeholder layout is shown until the first load finishes and buildView swaps in the
		// member list layout.
		setContentView(R.layout.noview);
		
		if (view == null) {
			// Constructing the view also sets a default RESULT_CANCELED result, so leaving before
			// any choice still returns the session to the caller.
			view = new MemberListView(this);
		}
		
		// This must run before the null check because it overwrites the static session with
		// whatever the launching intent carries.
		getIntentData(getIntent());
		
		if (libCommon == null) {
			MemberListView.showError(view, getText(R.string.emsg_0002).toString());
			return;
		}
		
		// The first request always asks for page 1 with whole set to "0", giving a normal paged
		// list rather than an immediate full selection.
		view.setPage("1");
		MemberListView.loadMembers(view, "0");
	}
	
	/**
	 * オプションメニュー生成処理。
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		//NAVIGATION# MenuItem=ログアウト呼び出しメニューの生成
		MenuInflater inflater = getMenuInflater();
		// The inflated menu supplies the logout item handled in onOptionsItemSelected.
		inflater.inflate(R.menu.basis_noreload, menu);
		
		return true;
	}
	
	/**
	 * キー押下イベント処理。
	 * 戻るボタンが押されたら、読み込み中のタスクをキャンセルする。
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Cancelling the running loader sets its active flag to false in onCancelled, so a late
		// onPostExecute does not rebuild a screen that is being closed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (loadTask != null) {
				loadTask.cancel(true);
			}
			loadTask = null;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * メニュー選択処理。
	 * ログアウトが選択されたら、ログアウト処理を実行する。
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Logout blanks the stored SSO cookie and domain, then showErrorDialog with an empty
		// message clears the session data and records a logout result.
		if (item.getItemId() == R.id.menu_logout) {
			if (view != null) {
				libCommon.saveSsoCookie(MemberListView.getActivity(view), "");
				libCommon.saveSsoDomain(MemberListView.getActivity(view), "");
				MemberListView.showError(view, "");
			}
		}
		// Every menu item is reported as handled, including ones other than logout.
		return true;
	}
	
	/**
	 * フォーカス切り替え時処理。
	 * フォーカス変更後に、キーボードを閉じる。
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// On each focus change the search field loses focus and the soft keyboard is hidden;
		// before buildView sets the member layout, findViewById returns null and nothing happens.
		InputMethodManager imm =
				(InputMethodManager)getSystemService(
						INPUT_METHOD_SERVICE);
		EditText searchText =
				(EditText)findViewById(
						R.id.gw_schedule_selectmember_search_edit);
		
		if (searchText != null) {
			// 検索条件のフォーカスをはずす
			searchText.clearFocus();
			imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
		}
	}
	
	/**
	 * インテントの値を取り出す。
	 * 
	 * @param intent
	 *            インテントデータ
	 */
	private void getIntentData(Intent intent) {
		// The session is taken as-is and may be null, while every string extra and the selection
		// list are normalized so that later equals calls and record loops never see null.
		libCommon = (LoginSession)intent.getSerializableExtra("LibCommon");
		if (pager == null) {
			// pager is static, so it is created on the first launch only and then reused by later
			// instances of this screen.
			pager = new PageInfo(0, 0, 0);
		}
		called = intent.getStringExtra("Called");
		if (called == null) {
			called = "";
		}
		calledFrom = intent.getStringExtra("CalledFrom");
		if (calledFrom == null) {
			calledFrom = "";
		}
		entryList = (RecordHolder)intent.getSerializableExtra("EntryList");
		if (entryList == null) {
			entryList = new RecordHolder();
		}
		projectId = intent.getStringExtra("ProjectId");
		if (projectId == null) {
			projectId = "";
		}
		listId = intent.getStringExtra("ListId");
		if (listId == null) {
			listId = "";
		}
		projectName = intent.getStringExtra("ProjectName");
		if (projectName == null) {
			projectName = "";
		}
	}
	
	/**
	 * ユーザー一覧を表示するサブクラス。
	 * 
	 */
	public class MemberListView {
		/** 取得元URL */
		public String url = null;
		
		/** 選択ページ */
		public String page = "";
		
		/** 検索文字列 */
		public String searchText = "";
		
		/** エラーメッセージ */
		public String errorMsg = "";
		
		/** 実行結果 */
		public UserListResponse result = new UserListResponse();
		
		/** 一覧表示用アダプタ */
		public TitleMessageAdapter adapter = null;
		
		/** 一覧表示内容 */
		public List<TitledMessageItem> items = null;
		
		/** 表示元画面 */
		public Activity activity = null;
		
		/**
		 * コンストラクタ。
		 * 
		 * @param link
		 *            アクティビティ
		 */
		public MemberListView(Activity link) {
			// The default result carries LogoutFlag false, an empty ErrorMsg and the session, so a
			// back press returns RESULT_CANCELED with the session intact.
			activity = link;
			Intent init = new Intent();
			init.putExtra("LogoutFlag", false);
			init.putExtra("ErrorMsg", "");
			init.putExtra("LibCommon", libCommon);
			activity.setResult(RESULT_CANCELED, init);
		}
		
		/**
		 * 表示元画面を取得する。
		 * 
		 * @param instance
		 *            インスタンス
		 * @return 表示元画面
		 */
		public static Activity getActivity(MemberListView instance) {
			// The static helpers in this class only forward to the matching instance method of the
			// given view; the loader and listeners call them instead of calling those methods
			// directly.
			return instance.activity;
		}
		
		/**
		 * ユーザー一覧取得結果を取得する。
		 * 
		 * @param instance
		 *            インスタンス
		 * @return ユーザー一覧取得結果
		 */
		public static UserListResponse getResult(MemberListView instance) {
			return instance.result;
		}
		
		/**
		 * 選択ページを設定する。
		 * 
		 * @param instance
		 *            インスタンス
		 * @param value
		 *            選択ページ
		 */
		public static void setPage(MemberListView instance, String value) {
			instance.setPage(value);
		}
		
		/**
		 * 検索文字列を設定する。
		 * 
		 * @param instance
		 *            インスタンス
		 * @param value
		 *            検索文字列
		 */
		public static void setSearchText(MemberListView instance, String value) {
			instance.searchText = value;
		}
		
		/**
		 * 「確定」ボタンの設定をする。
		 * 
		 * @param instance
		 *            インスタンス
		 */
		public static void bindConfirmButton(MemberListView instance) {
			instance.setupConfirmButton();
		}
		
		/**
		 * ユーザー一覧を取得する。
		 * 
		 * @param instance
		 *            インスタンス
		 * @param whole
		 *            全件取得するかどうか("1"=全件)
		 */
		public static void loadMembers(MemberListView instance, String whole) {
			instance.fetchMembers(whole);
		}
		
		/**
		 * エラーメッセージを表示する。
		 * 
		 * @param instance
		 *            インスタンス
		 * @param msg
		 *            エラーメッセージ
		 */
		public static void showError(MemberListView instance, String msg) {
			instance.showErrorDialog(msg);
		}
		
		/**
		 * ユーザー一覧を表示する。
		 * 
		 * @param instance
		 *            インスタンス
		 */
		public static void showView(MemberListView instance) {
			instance.buildView();
		}
		
		/**
		 * 選択リストの選択内容で画面を終了する。
		 * 
		 * @param instance
		 *            インスタンス
		 */
		public static void returnSelection(MemberListView instance) {
			instance.finishWithSelection();
		}
		
		/**
		 * 選択状態の表示を更新する。
		 * 
		 * @param instance
		 *            インスタンス
		 */
		public static void refreshItems(MemberListView instance) {
			instance.markSelectedItems();
		}
		
		/**
		 * レスポンスデータを解析する。
		 * 
		 * @param instance
		 *            インスタンス
		 * @param data
		 *            レスポンスデータの入力ストリーム
		 * @return 実行結果
		 */
		public static int parseStream(MemberListView instance, InputStream data) {
			return instance.parseResponse(data);
		}
		
		/**
		 * 実行結果を処理する。
		 * 
		 * @param instance
		 *            インスタンス
		 * @param resCode
		 *            実行結果
		 * @return 処理を続行する場合はtrue
		 */
		public static boolean checkResult(MemberListView instance, int resCode) {
			return instance.handleResult(resCode);
		}
		
		/**
		 * 選択ページを設定する。
		 * 
		 * @param value
		 *            選択ページ
		 */
		public void setPage(String value) {
			page = value;
		}
		
		/**
		 * ユーザー選択画面を終了する。
		 */
		public final void finishWithSelection() {
			// Merges every named user of the last fetched page into entryList, skipping null
			// users, users with an empty name, and users whose UserId is already listed.
			if (result.getUserCount() > 0) {
				for (Member user : result.getUsers()) {
					if (user == null) {
						continue;
					}
					if (user.getName().equals("")) {
						continue;
					}
					// The labeled block lets a found duplicate jump past the add step at once; for
					// example, with entryList holding users A and B, fetching A, B and C appends
					// only C.
					sw1: {
						boolean entryFlag = false;
						for (int i = 0; i < entryList.getRecordCount(); ++i) {
							if (entryList.getRecords().get(i)
									.get("UserId").equals(user.getUserId())) {
								entryFlag = true;
								break sw1;
							}
						}
						if (!entryFlag) {
							// New records use the same three keys (UserId, Name, Entry "true")
							// that buildItems and markSelectedItems read back.
							Map<String, String> record =
									new HashMap<String, String>();
							record.put("UserId", user.getUserId());
							record.put("Name", user.getName());
							record.put("Entry", "true");
							entryList.addRecord(record);
						}
					}
				}
			}
			
			// The merged list goes straight back to the caller with RESULT_OK, without passing
			// through the confirmation screen.
			Intent init = new Intent();
			init.putExtra("LogoutFlag", false);
			init.putExtra("ErrorMsg", "");
			init.putExtra("LibCommon", libCommon);
			init.putExtra("EntryList", entryList);
			activity.setResult(RESULT_OK, init);
			activity.finish();
		}
		
		/**
		 * 選択状態の表示を更新する。
		 */
		public final void markSelectedItems() {
			// Every row is first reset to an empty marker and then marked selected when a record
			// with the same UserId, taken from the row's help text, has Entry equal to "true".
			if (items != null) {
				for (TitledMessageItem item : items) {
					item.setMessage("");
					for (Map<String, String> record :
							entryList.getRecords()) {
						String userId = record.get("UserId");
						String entry = record.get("Entry");
						if (userId.equals(item.getHelpText()) && entry.equals("true")) {
							item.setMessage(getString(R.string.common_selected));
							break;
						}
					}
				}
				// items is only non-null after buildItems, and buildView always runs setupList
				// right after it, so the adapter exists here.
				adapter.notifyDataSetChanged();
			}
		}
		
		/**
		 * レスポンスデータを解析する。
		 * 
		 * @param data
		 *            レスポンスデータの入力ストリーム
		 * @return 実行結果
		 */
		public final int parseResponse(InputStream data) {
			// Runs on the loader's background thread; the code starts from the session's mapped
			// result code, and the response body then decides whether the page is usable.
			int resCode = libCommon.mapResultCode(activity, libCommon.getResultCode());
			
			// The previous page is discarded before parsing, so result only ever holds the users
			// of the latest response.
			result = new UserListResponse();
			
			if (data == null) {
				// A missing stream becomes -1, which handleResult shows as an error page.
				resCode = -1;
			} else {
				// For codes 2, 10 and 7 only the message element under result is read, URL-decoded
				// and kept in errorMsg; the user list stays empty.
				if (resCode == 2 || resCode == 10) {
					XmlParser parser = new XmlParser();
					String errorMsgBuffer = libCommon.urlDecode(parser.parseText(data, "UTF-8", "result", "message"));
					errorMsg = errorMsgBuffer;
				} else if (resCode == 7) {
					XmlParser parser = new XmlParser();
					String errorMsgBuffer = libCommon.urlDecode(parser.parseText(data, "UTF-8", "result", "message"));
					errorMsg = errorMsgBuffer;
				} else {
					// Any other code parses the full user list, and a failed parse is turned into
					// -1.
					if (!result.parse(libCommon, data)) {
						resCode = -1;
					}
				}
			}
			
			// The stream is closed whenever it exists, whichever branch read it.
			if (data != null) {
				try {
					data.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			
			return resCode;
		}
		
		/**
		 * 実行結果を処理する。
		 * 
		 * @param resCode
		 *            実行結果
		 * @return 処理を続行する場合はtrue
		 */
		public final boolean handleResult(int resCode) {
			// Returns true only when the loader should go on to show the list or return the
			// selection; every error case shows its own screen or dialog and returns false.
			boolean ret = true;
			switch (resCode) {
			// Codes 2 and 10 continue normally even though parseResponse read only a message for
			// them, so the list is built from the empty result.
			case 2:
			case 10:
				break;
			// Code 4 goes through logout handling with the fixed message emsg_0002, while code 7
			// uses the server message kept by parseResponse.
			case 4:
				showErrorDialog(getText(R.string.emsg_0002).toString());
				ret = false;
				break;
			case 7:
				showErrorDialog(errorMsg);
				ret = false;
				break;
			// Codes 8 and -1 both open the session's error page with the raw result code; only the
			// detail text differs.
			case 8:
				libCommon.showErrorPage(
						activity,
						libCommon.getResultCode(),
						getText(R.string.emsg_0000).toString(),
						getText(R.string.emsg_1000).toString());
				ret = false;
				break;
			case -1:
				libCommon.showErrorPage(
						activity,
						libCommon.getResultCode(),
						getText(R.string.emsg_0000).toString(),
						getText(R.string.emsg_1001).toString());
				ret = false;
				break;
			default:
				break;
			}
			return ret;
		}
		
		/**
		 * 「キャンセル」ボタンの設定をする。
		 */
		public final void bindCancelButton() {
			// Cancel just finishes, leaving the default RESULT_CANCELED result set in the
			// constructor.
			Button button = (Button)activity.findViewById(R.id.gw_schedule_selectmember_cancel);
			button.setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							//NAVIGATION# Button=キャンセル Page=遷移元画面
							finish();
						}
					});
		}
		
		/**
		 * 「確定」ボタンの設定をする。
		 */
		public final void setupConfirmButton() {
			Button button = (Button)activity.findViewById(R.id.gw_schedule_selectmember_confirm);
			button.setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							//NAVIGATION# Button=確定 Page=GwScheduleConfirmMember
							Intent intent = new Intent((Context)GwScheduleSelectMember.this, GwScheduleConfirmMember.class);
							intent.putExtra("LibCommon", libCommon);
							intent.putExtra("EntryList", entryList);
							intent.putExtra("ProjectName", projectName);
							intent.putExtra("CalledFrom", calledFrom);
							libCommon.startActivityForResultChecked(MemberListView.getActivity(MemberListView.this), intent, 0, false);
						}
					});
			// The button is shown only while entryList holds at least one record, which is why
			// onActivityResult binds it again after the list may have changed.
			button.setVisibility(entryList != null && entryList.getRecordCount() > 0 ? View.VISIBLE : View.GONE);
		}
		
		/**
		 * 「検索」ボタンの設定をする。
		 */
		public final void bindSearchButton() {
			Button button = (Button)activity.findViewById(R.id.gw_schedule_selectmember_search);
			button.setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							//NAVIGATION# Button=検索
							Activity act = MemberListView.getActivity(MemberListView.this);
							// The search text is read from the field at click time and stored in
							// the view, so later page loads and rebuilt screens keep the same
							// filter.
							EditText edit = (EditText)act.findViewById(R.id.gw_schedule_selectmember_search_edit);
							setSearchText(MemberListView.this, edit.getText().toString());
							
							// Clearing the old users and resetting to page 1 makes each new search
							// start from its first page.
							MemberListView.getResult(MemberListView.this).clearUsers();
							MemberListView.this.setPage("1");
							MemberListView.loadMembers(MemberListView.this, "0");
						}
					});
		}
		
		/**
		 * 「全ユーザー」ボタンの設定をする。
		 */
		public final void bindWholeButton() {
			Button button = (Button)activity.findViewById(R.id.gw_schedule_selectmember_whole);
			// The whole-list button exists only in "Edit" mode; in any other mode it is hidden and
			// gets no listener.
			if (!called.equals("Edit")) {
				button.setVisibility(View.GONE);
				return;
			}
			
			button.setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							//NAVIGATION# Button=全ユーザー
							setSearchText(MemberListView.this, "");
							MemberListView.this.setPage("1");
							MemberListView.loadMembers(MemberListView.this, "1");
						}
					});
		}
		
		/**
		 * ユーザー一覧を取得する。
		 * 
		 * @param whole
		 *            全件取得するかどうか("1"=全件)
		 */
		public final void fetchMembers(String whole) {
			// A non-zero logout check skips the request and goes straight to logout handling with
			// an empty message.
			if (libCommon.isLoggedOut(activity) != 0) {
				showErrorDialog("");
			} else {
				// Any earlier request still running is cancelled first, so only the newest loader
				// can reach onPostExecute with active still true.
				if (loadTask != null) {
					loadTask.cancel(true);
				}
				loadTask = null;
				
				// An empty list ID selects the general user-list address, and any list ID selects
				// the group-member address.
				if (listId.equals("")) {
					url = libCommon.buildUrl(
							activity.getText(R.string.url_gw_user_list)
									.toString());
				} else {
					url = libCommon.buildUrl(
							activity.getText(
											R.string.url_common_getmygroupmemberlist)
									.toString());
				}
				loadTask = new MemberListLoader(activity, url);
				// The argument order (project, list, search, page, whole) must match the param
				// indexes read in doInBackground.
				loadTask.execute(projectId, listId, searchText, getPage(),
						whole);
			}
		}
		
		/**
		 * ユーザー一覧を表示する。
		 */
		public final void buildView() {
			// A null result shows an error page titled for user selection and reports result code
			// 4 to the session.
			if (result == null) {
				libCommon.showErrorPage(
						activity,
						libCommon.getResultCode(),
						getText(R.string.gw_schedule_selectuser).toString(),
						errorMsg);
				libCommon.onLoginResult(
						4,
						getText(R.string.emsg_0004).toString(),
						errorMsg);
			} else {
				// The full layout is set before any binding below, because each bind method looks
				// up its views with findViewById on this layout.
				activity.setContentView(R.layout.gw_schedule_select_member);
				
				int titleId = R.string.gw_schedule_selectmember;
				// "List" mode, which returns a single user, uses the select-user title; every
				// other mode uses the select-member title.
				if (called.equals("List")) {
					titleId = R.string.gw_schedule_selectuser;
				}
				libCommon.setNaviContents(activity,
								BitmapFactory.decodeResource(
										getResources(),
										R.drawable.icon_gw_schedule),
								getResources().getText(titleId).toString(),
								4);
				//NAVIGATION# IconButton=戻る
				libCommon.setNaviListeners(
						activity,
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								// The navigation back icon jumps to the SFA home when calledFrom
								// equals "sfa" in any letter case, otherwise to the groupware
								// home, clearing the activities above it.
								Class<?> next = (calledFrom
												.equalsIgnoreCase("sfa") ?
												SfaHome.class : GwHome.class);
								Intent init = new Intent(
										GwScheduleSelectMember.this, next);
								init.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								libCommon.startActivityForResultChecked(
										MemberListView.getActivity(
												MemberListView.this),
										init, 0, true);
							}
						},
						null);
				
				bindGroupName();
				bindCancelButton();
				setupConfirmButton();
				bindWholeButton();
				fillSearchText();
				bindSearchButton();
				// With no users the empty label replaces the list, so no adapter or paging header
				// and footer are created.
				if (result.getUserCount() > 0) {
					buildItems();
					setupList();
				} else {
					TextView label =
						(TextView)activity.findViewById(
							R.id.gw_schedule_selectmember_empty);
					label.setVisibility(View.VISIBLE);
					
					ListView list =
						(ListView)activity.findViewById(
							R.id.gw_schedule_selectmember_entrylist);
					list.setVisibility(View.GONE);
				}
			}
		}
		
		/**
		 * プロジェクト名を設定する。
		 */
		public final void bindGroupName() {
			TextView label = (TextView)activity.findViewById(R.id.gw_schedule_selectmember_groupname);
			label.setText(projectName);
		}
		
		/**
		 * 表示内容を構築する。
		 */
		public final void buildItems() {
			// Builds a fresh row list for each page, skipping null users and users with an empty
			// name, just as finishWithSelection does.
			items = new ArrayList<TitledMessageItem>();
			for (Member user : result.getUsers()) {
				if (user == null) {
					continue;
				}
				if (user.getName().equals("")) {
					continue;
				}
				TitledMessageItem tmi = new TitledMessageItem();
				String userId = user.getUserId();
				// The user ID is kept in the help text so the click handler and markSelectedItems
				// can match rows against entryList records.
				tmi.setHelpText(userId);
				tmi.setTitle(user.getName());
				
				boolean entryFlag = false;
				// A row counts as selected only when its record has Entry "true"; a record with
				// the same UserId but another Entry value leaves it unmarked.
				for (Map<String, String> record : entryList.getRecords()) {
					if (record.get("UserId").equals(userId)) {
						if (record.get("Entry").equals("true")) {
							entryFlag = true;
							break;
						}
					}
				}
				
				tmi.setMessage(entryFlag ? getString(R.string.common_selected) : "");
				items.add(tmi);
			}
		}
		
		/**
		 * フォームに検索文字列を入れる。
		 */
		public final void fillSearchText() {
			Activity act = MemberListView.getActivity(
										MemberListView.this);
			EditText edit = (EditText)act.findViewById(R.id.gw_schedule_selectmember_search_edit);
			// Puts the stored search text back into the field after each rebuild, since
			// setContentView replaces the earlier field.
			edit.setText(searchText);
		}

		/**
		 * 一覧表示に対して各種設定を行う。
		 */
		public final void setupList() {
			adapter = new TitleMessageAdapter(
					activity,
					R.layout.gw_schedule_select_member_list,
					R.id.gw_schedule_selectmember_selectlistusername,
					R.id.gw_schedule_selectmember_selectlistselect,
					items);
			ListView list = (ListView)activity.findViewById(R.id.gw_schedule_selectmember_entrylist);
			// The previous-page header appears only beyond page 1, and the next-page footer only
			// when the response's next-page value is the string "true".
			if (libCommon.parseIntOrDefault(getPage(), 0) > 1) {
				list.addHeaderView(createHeaderView());
			}
			if (result.getNextPage().equals("true")) {
				list.addFooterView(createFooterView());
			}
			list.setAdapter(adapter);
			Drawable homeListItemBg =
					new PaintDrawable(
							ResourcesCompat.getColor(
									getResources(),
									R.color.darkgray,
									null));
			list.setSelector(homeListItemBg);
			list.setOnItemClickListener(
					new OnItemClickListener() {
						@Override
						public void onItemClick(
								AdapterView<?> arg0, View arg1, int arg2, long arg3) {
							ListView targetList = (ListView)arg0;
							TitledMessageItem tmi = (TitledMessageItem)targetList.getItemAtPosition(arg2);
							
							//NAVIGATION# ListItem=選択
							String userId = tmi.getHelpText();
							String userName = tmi.getTitle();
							
							// In "Edit" mode the tapped user is appended when no record has its
							// UserId, and entryList is handed to the confirmation screen; an
							// existing record is left unchanged.
							if (called.equals("Edit")) {
								boolean entryFlag = false;
								for (int i = 0; i < entryList.getRecordCount(); ++i) {
									if (entryList.getRecords().get(i).get("UserId").equals(userId)) {
										// 既に選択待ちリストに追加済みのデータの場合
										entryFlag = true;
										break;
									}
								}
								if (!entryFlag) {
									Map<String, String> record = new HashMap<String, String>();
									record.put("UserId", userId);
									record.put("Name", userName);
									record.put("Entry", "true");
									entryList.addRecord(record);
								}
								
								// 選択リストの確認画面へ遷移する
								Intent intent = new Intent((Context)GwScheduleSelectMember.this, GwScheduleConfirmMember.class);
								intent.putExtra("LibCommon", libCommon);
								intent.putExtra("EntryList", entryList);
								intent.putExtra("ProjectName", projectName);
								libCommon.startActivityForResultChecked(MemberListView.getActivity(MemberListView.this), intent, 0, false);
								// Right after the confirmation screen is started, the record
								// appended for this tap is removed again, so this screen's
								// entryList keeps only its earlier records unless onActivityResult
								// later replaces it.
								if (!entryFlag) {
									entryList.removeRecord(entryList.getRecordCount() - 1);
								}
							} else if (called.equals("List")){
								// 選択ユーザーを返す
								Intent init = new Intent();
								init.putExtra("LogoutFlag", false);
								init.putExtra("ErrorMsg", "");
								init.putExtra("LibCommon", libCommon);
								init.putExtra("UserId", userId);
								init.putExtra("UserName", userName);
								MemberListView.getActivity(MemberListView.this)
									.setResult(RESULT_OK, init);
								MemberListView.getActivity(MemberListView.this)
									.finish();
							}
						}
					});
		}
		
		/**
		 * エラーダイアログを表示する。
		 * 
		 * @param msg
		 *            エラーメッセージ
		 */
		public final void showErrorDialog(String msg) {
			// Without a session the logout result is recorded through the static call with no
			// session; otherwise all session data is cleared before the logout result is set.
			if (libCommon == null) {
				LoginSession.setLogoutResult(activity, null, msg);
				return;
			}
			libCommon.clearAllSessionData(activity);
			libCommon.setLogoutResult(activity, libCommon, msg);
		}
		
		@SuppressLint("InflateParams")
		public final View createFooterView() {
			// The footer is inflated without a parent, which the InflateParams suppression covers,
			// and its button loads the next page.
			LayoutInflater inflater = (LayoutInflater)getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			View footerView =
					inflater.inflate(R.layout.common_footer, null);
			Button button =
					(Button)footerView.findViewById(R.id.btn_footer);
			button.setText("次の参加者");
			PageButtonListener listener = new PageButtonListener(false);
			button.setOnClickListener(listener);

			return footerView;
		}
		
		@SuppressLint("InflateParams")
		public final View createHeaderView() {
			// The header is built the same way as the footer, with a button that loads the
			// previous page.
			LayoutInflater inflater = (LayoutInflater)getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			View headerView = inflater.inflate(R.layout.common_header,
					null);
			Button button = (Button)headerView.findViewById(R.id.btn_header);
			button.setText("前の参加者");
			PageButtonListener listener = new PageButtonListener(true);
			button.setOnClickListener(listener);

			return headerView;
		}
		
		/**
		 * ページ移動ボタンのリスナー。
		 */
		public class PageButtonListener implements OnClickListener {

			/**
			 * True for the previous-page header button and false for the next-page footer button.
			 */
			public boolean header = false;
			
			public PageButtonListener(boolean header) {
				this.header = header;
			}
			
			@Override
			public void onClick(View v) {
				// The page is moved one step and reloaded with whole "0"; for example, page "3"
				// becomes "2" from the header and "4" from the footer, page "1" stays at "1" from
				// the header, and page "0" is never advanced.
				int pagePos =
						libCommon.parseIntOrDefault(getPage(), 0);
				if (header) {
					if (pagePos > 1) {
						pagePos--;
					}
				} else {
					if (pagePos > 0) {
						pagePos++;
					}
				}
				MemberListView.setPage(MemberListView.this,
						String.valueOf(pagePos));
				MemberListView.loadMembers(MemberListView.this, "0");
			}
			
		}

		/**
		 * 選択ページを取得する。
		 * 
		 * @return 選択ページ
		 */
		public String getPage() {
			return page;
		}

	}
	
	/**
	 * ユーザー一覧をロードするサブクラス。
	 */
	@SuppressLint("StaticFieldLeak")
	public class MemberListLoader
			extends AsyncTask<String, Integer, Integer> {
		
		/** 進捗ダイアログ */
		public ProgressDialog progressDialog = null;
		
		/** 全件取得するかどうか("1"=全件) */
		public String whole = "";
		
		/** 活性フラグ */
		public boolean active = true;
		
		/** アクティビティ */
		public Activity activity = null;
		
		/** 取得元URL */
		public String url = null;
		
		/**
		 * コンストラクタ。
		 * 
		 * @param link
		 *            アクティビティ
		 * @param urlString
		 *            取得元URL
		 */
		public MemberListLoader(Activity link, String urlString) {
			activity = link;
			url = urlString;
		}
		
		/**
		 * 背景処理。
		 */
		@Override
		public Integer doInBackground(String... param) {
			// Stays -1 when view is null, so the response is not parsed and onPostExecute has
			// nothing to show.
			int ret = -1;
			InputStream data = null;
			
			// whole is saved here so onPostExecute can choose between showing the list and
			// returning the whole selection.
			whole = param[4];
			
			// Empty project, list and search values are left out of the request, while type, page
			// and whole are always sent; LinkedHashMap keeps this insertion order.
			LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
			params.put("type", "select");
			if (!param[0].equals("")) {
				// プロジェクトIDを指定
				params.put("project_id", param[0]);
			}
			if (!param[1].equals("")) {
				// リストIDを指定
				params.put("list_id", param[1]);
			}
			if (!param[2].equals("")) {
				// 検索文字列を指定
				params.put("search_string", param[2]);
			}
			params.put("page", param[3]);
			params.put("whole", param[4]);
			
			// The shared static pager is used for the request and is disconnected after parsing,
			// so the stream is read before the connection is released.
			data = libCommon.fetchStreamWithRetry(activity, pager,
					url, params, 3);
			
			if (view != null) {
				ret = MemberListView.parseStream(view, data);
			}
			
			pager.disconnect();
			
			return ret;
		}
		
		/**
		 * 背景処理終了後処理。
		 */
		@Override
		public void onPostExecute(Integer result) {
			// The result is ignored once the task has been cancelled; in that case onCancelled has
			// already dismissed the dialog.
			if (active) {
				if (view != null) {
					if (MemberListView.checkResult(view, result)) {
						// A failed check stops here after its error has been shown, and only whole
						// "1" returns the merged selection instead of drawing the list.
						if (!whole.equals("1")) {
							MemberListView.showView(view);
						} else {
							MemberListView.returnSelection(view);
						}
					}
				}
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}
		
		/**
		 * キャンセル時処理。
		 */
		@Override
		public void onCancelled() {
			active = false;
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
		
		/**
		 * 背景処理開始前処理。
		 */
		@Override
		public void onPreExecute() {
			// The progress dialog is shown on the UI thread before the background request starts,
			// and is dismissed in onPostExecute or onCancelled.
			String loadingMessage =
					GwScheduleSelectMember.this
					.getText(R.string.msg_nowloading).toString();
			progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage(loadingMessage);
			progressDialog.show();
		}
		
	}
	
}
