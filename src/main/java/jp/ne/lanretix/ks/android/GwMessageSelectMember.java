/*
 * Lets the user pick message recipients from a paged, searchable member list fetched from the
 * server, and hands the chosen recipients back to the caller. onCreate reads the login object, the
 * project and list IDs and the current recipient list from the intent, then has the helper load
 * page 1. loadList starts a SelectMemberTask, whose doInBackground sends the request and calls
 * processResponse. Its onPostExecute then runs checkResult, followed by either showScreen or, for
 * a select-all request, finishSelection. Tapping a user or the confirm button opens the confirm
 * screen with entryList, and onActivityResult takes back its list, logout flag and completion
 * flag.
 */
package jp.ne.lanretix.ks.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.PaintDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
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

import app.list.TitleMessageAdapter;
import app.list.TitledMessageItem;

import app.event.ProgressDialog;

import app.form.LoginSession;
import app.form.XmlParser;

import app.xml.Member;
import app.xml.RecordHolder;
import app.xml.UserListResponse;

import page.PageInfo;
import androidx.core.content.res.ResourcesCompat;

public class GwMessageSelectMember extends Activity {
	/**
	 * Static, so the login object outlives this instance; onCreate replaces it from the intent and
	 * onActivityResult from returned data, and it travels as "LibCommon" in every result and
	 * launched intent.
	 */
	public static LoginSession libCommon = null;	// ログイン確認 共通ライブラリ
	/**
	 * Static and created in onCreate only while still null, so later instances reuse it; each task
	 * passes it to fetchStreamWithRetry and calls disconnect on it afterwards.
	 */
	public static PageInfo session = null;		// 取り消し用インスタンス
	/**
	 * Holds at most one list request; loadList and the back key cancel the previous one before
	 * dropping it.
	 */
	public SelectMemberTask task = null;			// 非同期タスク

	// Helperクラス：GW掲示板投稿/対象者選択
	public class SelectMemberHelper {
		public Activity activity = null;			// 呼び出し元アクティビティクラスインスタンス
		public String url = null;					// アクセス先URL
		/**
		 * Page number kept as text; setPage and PageClickListener change it, and doInBackground
		 * sends it as the page parameter.
		 */
		public String page = "";					// ページ番号
		public String keyword = "";				// 検索キーワード
		public String errorMessage = "";			// エラーメッセージ
		/**
		 * Replaced on every response; processResponse leaves it null when the stream is missing or
		 * the server answered with a message, which showScreen and onPostExecute test for.
		 */
		public UserListResponse userList = new UserListResponse();	// 相手或いはグループユーザ一覧
		public TitleMessageAdapter adapter = null;			// アダプタクラスのインスタンス
		/**
		 * Rows built by buildEntries from userList; null until the first list is shown, which is
		 * why refreshSelectionState returns early.
		 */
		public List<TitledMessageItem> entries = null;

		// コンストラクタ
		public SelectMemberHelper(Activity oact) {
			activity = oact;

			// 戻り値設定（初期値）
			Intent intent = new Intent();
			intent.putExtra("LogoutFlag", false);
			intent.putExtra("ErrorMsg", "");
			intent.putExtra("LibCommon", libCommon);
			// Sets a cancelled result up front, so leaving through back or the cancel button
			// returns LogoutFlag false and no EntryList.
			oact.setResult(RESULT_CANCELED, intent);
		}

		// 取得したユーザを全て宛先に追加して、画面を終了します。
		public final void finishSelection() {
			// Select-all merge: each named user missing from entryList is appended as selected.
			// Example: entryList holds A with Entry "true", and users A and B are loaded; the
			// result holds A and B. Matching is by UserId only, so an existing record whose Entry
			// is not "true" keeps that user out and unselected.
			if (userList.getUserCount() > 0) {
				for (Member u : userList.getUsers()) {
					if (u == null || u.getName().equals("")) {
						continue;
					}

					// 宛先の判定
					boolean match = false;
					for (int i=0; i<entryList.getRecordCount(); ++i) {
						Map<String, String> map = entryList.getRecords().get(i);
						if (map.get("UserId").equals(u.getUserId())) {
							match = true;
							break;
						}
					}
					if (!match) {
						Map<String, String> map = new HashMap<String, String>();
						map.put("UserId", u.getUserId());
						map.put("Name", u.getName());
						map.put("Entry", "true");
						entryList.addRecord(map);
					}
				}
			}

			// Unlike the constructor's default, this result is RESULT_OK and carries the merged
			// EntryList.
			Intent intent = new Intent();
			intent.putExtra("LogoutFlag", false);
			intent.putExtra("ErrorMsg", "");
			intent.putExtra("LibCommon", libCommon);
			intent.putExtra("EntryList", entryList);
			activity.setResult(RESULT_OK, intent);
			activity.finish();
		}

		// 対象者選択状態の再設定
		public final void refreshSelectionState() {
			if (entries == null) {
				return;
			} // else
			// Each row's mark is cleared and then set again only if its user ID (kept as help
			// text) has a record with Entry "true", so users dropped on the confirm screen lose
			// the mark.
			for (TitledMessageItem item:entries) {
				item.setMessage("");
				for (Map<String, String> map : entryList.getRecords()) {
					String userId = map.get("UserId");
					String entry = map.get("Entry");

					// 宛先の判定
					if (userId.equals(item.getHelpText()) && entry.equals("true")) {
						item.setMessage(getString(R.string.common_selected));
						break;
					}
				}
			}
			// Called from onActivityResult after the confirm screen returns, when the rows already
			// exist.
			adapter.notifyDataSetChanged();
		}

		// ロードされたドキュメント（レスポンス）を解析します。
		public final int processResponse(InputStream input) {
			// The result code is read first; the branches below use it to decide how the stream
			// body is read.
			int code = libCommon.mapResultCode(activity,  libCommon.getResultCode());

			// userList stays null on the message and null-stream paths. showScreen treats a null
			// userList as an error response and shows errorMessage instead of the list.
			userList = null;
			// A missing stream becomes -1 whatever the server code was, and checkResult turns -1
			// into the error page.
			if (input == null) {
				code = -1;	// 通信エラー発生
			} else if (code == 2 || code == 10) {
				// エラー応答
				XmlParser parser = new XmlParser();
				// Codes 2 and 10 keep userList null; checkResult lets them through, so showScreen
				// later shows this decoded message on the error page.
				errorMessage = libCommon.urlDecode(parser.parseText(input, "UTF-8", "result", "message"));
			} else if (code == 7) {
				// エラーメッセージ付きの応答
				XmlParser parser = new XmlParser();
				// Code 7 only stores the message here; checkResult passes it to finishWithMessage.
				errorMessage = libCommon.urlDecode(parser.parseText(input, "UTF-8", "result", "message"));
			} else {
				// 正常応答
				userList = new UserListResponse();
				if (!userList.parse(libCommon, input)) {
					code = -1;
				}
			}

			// 解放処理を実行します。
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return code;
		}

		// 処理結果を評価し、評価に基づいた後続処理を決定します。
		public final boolean checkResult(int code) {
			// False stops onPostExecute from showing the list or finishing the selection; only -1,
			// 4, 7 and 8 give false, each after showing an error or ending the screen.
			boolean result = true;

			switch (code) {
				case -1:
					libCommon.showErrorPage(activity,  libCommon.getResultCode(),
							getText(R.string.emsg_0000).toString(),
							getText(R.string.emsg_1001).toString());
					result = false;
					break;

				case  7:	// レスポンスのエラー
					finishWithMessage(errorMessage);
					result = false;
					break;

				case  8:	// リクエストの失敗
					libCommon.showErrorPage(activity,  libCommon.getResultCode(),
							getText(R.string.emsg_0000).toString(),
							getText(R.string.emsg_1000).toString());
					result = false;
					break;

				case  4:	// セッション切断・不正なパラメータ
					finishWithMessage(getText(R.string.emsg_0002).toString());
					result = false;
					break;

				// Left true so showScreen runs with userList null and shows errorMessage.
				case  2:
				case 10:
					break;

				default:	// 正常応答
					break;
			}
			return result;
		}

		// リストをロードします。
		public final void loadList(String whole) {
			// A nonzero logout check ends the screen instead of loading.
			if (libCommon.isLoggedOut(activity) != 0) {
				finishWithMessage("");
			} else {
				// Cancelling the old task keeps its onPostExecute from running, so a slow earlier
				// page cannot overwrite the newer one.
				if (task != null) {
					task.cancel(true);
				}
				task = null;

				// A non-empty list ID selects the group member URL; otherwise the general user
				// list URL is used.
				url = libCommon.buildUrl(!listId.equals("")
						? activity.getText(R.string.url_common_getmygroupmemberlist).toString()
						: activity.getText(R.string.url_gw_user_list).toString());

				// 非同期タスクの開始
				task = new SelectMemberTask(activity, url);
				// The argument order is fixed: doInBackground reads project ID, list ID, keyword,
				// page and the whole flag by index 0 to 4.
				task.execute(projectId, listId, keyword, getPage(), whole);
			}
		}

		// メッセージを設定して、画面を終了します。
		public final void finishWithMessage(String message) {
			// Without a login object the static call is used with null; otherwise session data is
			// cleared before the logout result is set.
			if (libCommon == null) {
				LoginSession.setLogoutResult(activity, null, message);
				return;
			}
			libCommon.clearAllSessionData(activity);
			libCommon.setLogoutResult(activity, libCommon, message);
		}

		// 前ページへのヘッダーを作成します。
		@SuppressLint("InflateParams")
		public final View createPrevHeader() {
			View footer = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.common_header, null);
			Button button = (Button)footer.findViewById(R.id.btn_header);
			button.setText("前のユーザ");
			button.setOnClickListener(new PageClickListener(true));

			return (footer);
		}

		// 次ページへのフッターを作成します。
		@SuppressLint("InflateParams")
		public final View createNextFooter() {
			View footer = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.common_footer, null);
			Button button = (Button)footer.findViewById(R.id.btn_footer);
			button.setText("次のユーザ");
			button.setOnClickListener(new PageClickListener(false));

			return (footer);
		}

		// リストを設定します。
		public final void setupList() {
			adapter = new TitleMessageAdapter(	/* activity = */		activity,
					/* layout = */		R.layout.gw_message_select_member_list,
					/* title target */	R.id.gw_message_selectmember_selectlistusername,
					/* memo target */	R.id.gw_message_selectmember_selectlistselect,
					/* list of */		entries);

			ListView lv = (ListView)activity.findViewById(R.id.gw_message_selectmember_entrylist);
			// A previous-page header appears only from page 2 on, and a next-page footer only when
			// the response's next-page flag is "true"; both are added before setAdapter.
			if (libCommon.parseIntOrDefault(getPage(), 0) > 1) {
				lv.addHeaderView(createPrevHeader());
			}
			if (userList.getNextPage().equals("true")) {
				lv.addFooterView(createNextFooter());
			}
			lv.setAdapter(adapter);

			// 選択背景色
			Resources res = getResources();
			PaintDrawable bg = new PaintDrawable(ResourcesCompat.getColor(res, R.color.darkgray, null));
			lv.setSelector(bg);

			// クリック・リスナー
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				// アイテムがクリックされた時のイベントリスナー
				@Override
				public void onItemClick(
						AdapterView<?> parent, View view, int position, long id) {

					// リストビューから選択した項目を取得
					ListView listView = (ListView)parent;
					// Rows carry the user ID in their help text and the name in their title, as
					// set by buildEntries.
					TitledMessageItem item = (TitledMessageItem) listView.getItemAtPosition(position);
					String userId = item.getHelpText();
					String userName = item.getTitle();

					// 宛先の判定
					boolean match = false;
					// Matching is by UserId only, as in finishSelection.
					for (int i=0; i<entryList.getRecordCount(); ++i) {
						Map<String, String> map = entryList.getRecords().get(i);
						String uId = map.get("UserId");

						// 宛先一致を判定
						if (uId.equals(userId)) {
							match = true;
							break;
						}
					}
					// The tapped user is added as selected only for the launch of the confirm
					// screen.
					if (!match) {
						Map<String, String> map = new HashMap<String, String>();
						map.put("UserId", userId);
						map.put("Name", userName);
						map.put("Entry", "true");
						entryList.addRecord(map);
					}

					Intent intent = new Intent(GwMessageSelectMember.this, GwMessageConfirmMember.class);
					intent.putExtra("LibCommon", libCommon);
					intent.putExtra("EntryList", entryList);
					intent.putExtra("ProjectName", projectName);	// プロジェクト名
					libCommon.startActivityForResultChecked(activity, intent, 0, false);

					// The temporary record is the last one, so removing the last index undoes it;
					// the list this screen keeps changes only through what onActivityResult
					// receives.
					if (!match) {
						// 追加したら削除しておく
						entryList.removeRecord(entryList.getRecordCount() - 1);
					}
					return;
				}
			});
		}

		// リスト項目を作成します。
		public final void buildEntries() {
			// Rebuilt from scratch; a null member or an empty name is skipped, so entries can be
			// shorter than userList.
			entries = new ArrayList<TitledMessageItem>();
			for (Member u : userList.getUsers()) {
				if (u == null || u.getName().equals("")) {
					continue;
				}

				// 一つのユーザをリストアイテムに設定
				TitledMessageItem item = new TitledMessageItem();
				String userId = u.getUserId();

				// ユーザ情報
				item.setHelpText(userId);
				item.setTitle(u.getName());

				// 宛先の判定
				boolean match = false;
				for (Map<String, String> map : entryList.getRecords()) {
					String uId = map.get("UserId");
					String entry = map.get("Entry");

					// Selected only if a record for this user ID has Entry "true".
					if (uId.equals(userId) && entry.equals("true")) {
						match = true;
						break;
					}
				}
				item.setMessage(match ? getString(R.string.common_selected) : "");

				// リストを追加します。
				entries.add(item);
			}
		}

		// グループ名をバインドします。
		public final void bindGroupName() {
			TextView text  = (TextView)activity.findViewById(R.id.gw_message_selectmember_groupname);
			text.setText(projectName);
		}

		// キャンセルボタンをバインドします。
		public final void bindCancel() {
			Button dest = (Button)activity.findViewById(R.id.gw_message_selectmember_cancel);
			dest.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// finish() returns the cancelled result set in the helper's constructor,
					// unless another result was set since.
					finish();
				}
			});
		}

		// 「対象者の確認」ボタンをバインドします。
		public final void bindConfirm() {
			// Called again from onActivityResult, so the button's visibility follows the recipient
			// count after the confirm screen returns.
			Button dest = (Button)activity.findViewById(R.id.gw_message_selectmember_confirm);
			dest.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(GwMessageSelectMember.this, GwMessageConfirmMember.class);
					intent.putExtra("LibCommon", libCommon);
					intent.putExtra("EntryList", entryList);
					intent.putExtra("ProjectName", projectName);
					libCommon.startActivityForResultChecked(activity, intent, 0, false);
				}
			});

			// 状況に応じて表示とします。（宛先がない場合にはボタンは表示されません）
			dest.setVisibility(entryList != null && entryList.getRecordCount() > 0 ? View.VISIBLE : View.GONE);
		}

		// 「全て選択」ボタンをバインドします。
		public final void bindWhole() {
			Button dest = (Button)activity.findViewById(R.id.gw_message_selectmember_whole);
			dest.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 全てを対象とするように処理します。
					keyword = "";
					page = "1";
					// Select-all drops the keyword and restarts at page 1; whole "1" makes
					// onPostExecute call finishSelection instead of showing the list.
					loadList("1");
				}
			});
		}

		// 検索キーワードをバインドします。
		public final void bindKeyword() {
			EditText text  = (EditText)activity.findViewById(R.id.gw_message_selectmember_edit);
			text.setText(keyword);
		}

		// 「検索」ボタンをバインドします。
		public final void bindSearch() {
			Button dest = (Button)activity.findViewById(R.id.gw_message_selectmember_search);
			dest.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EditText text  = (EditText)activity.findViewById(R.id.gw_message_selectmember_edit);

					// テキストボックスのキーワードで検索します。
					keyword = text.getText().toString();
					// A new search clears the shown users and restarts at page 1 with whole "0",
					// so the result is displayed.
					userList.clearUsers();
					page = "1";
					loadList("0");
				}
			});
		}

		// リスト画面を表示します。
		public final void showScreen() {
			// A null userList here means processResponse stored a message instead of a list, as
			// for codes 2 and 10.
			if (userList == null) {
				libCommon.showErrorPage(activity,  libCommon.getResultCode(), "メッセージ", errorMessage);
				libCommon.onLoginResult(4, "データ取得エラー", errorMessage);
			} else {
				// The real layout replaces the placeholder from onCreate only here, so views such
				// as the keyword box exist only from this point.
				activity.setContentView(R.layout.gw_message_select_member);

				// パネルコントロール
				Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_gw_message);
				CharSequence title = getResources().getText(R.string.gw_message_selectmember);
				int option = 4;
				libCommon.setNaviContents(activity, icon, title.toString(), option);
				View.OnClickListener listener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// GWホーム画面
						Intent intent = new Intent(GwMessageSelectMember.this, GwHome.class);
						// Clear-top brings an existing home screen forward and removes the screens
						// above it.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						libCommon.startActivityForResultChecked(activity, intent, 0, true);
					}
				};
				libCommon.setNaviListeners(activity, listener, null);

				// 「グループ名」「キャンセルボタン」「確認ボタン」を設定
				bindGroupName();
				bindCancel();
				bindConfirm();
				// 「全て選択」ボタン、検索系をバインドします。
				bindWhole();
				bindKeyword();
				bindSearch();

				// リスト項目を作成します。
				if (userList.getUserCount() > 0) {
					buildEntries();
					setupList();
				} else {
					// 指定する対象者がいない状況
					TextView text  = (TextView)activity.findViewById(R.id.gw_message_selectmember_empty);
					text.setVisibility(View.VISIBLE);

					// エントリリストは表示しません。
					ListView lv = (ListView)activity.findViewById(R.id.gw_message_selectmember_entrylist);
					lv.setVisibility(View.GONE);
				}
			}
		}

		//***************************************************************
		//* ゲッター・セッターメソッドの記述
		//***************************************************************

		// 処理ページ番号（ページングを想定）
		public String getPage() {
			return page;
		}

		// 処理ページ番号（ページングを想定）
		public void setPage(String value) {
			page = value;
		}

		//***************************************************************
		//* 以下、リスナーのクラスを記述します。
		//***************************************************************

		// 前・次ページ取得のリスナー
		public class PageClickListener implements View.OnClickListener {
			public boolean previous = false;

			// コンストラクタ
			public PageClickListener(boolean prev) {
				previous = prev;
			}

			@Override
			public void onClick(View v) {
				// Example: page "3" becomes 2 for previous and 4 for next; page "1" stays 1 for
				// previous, and a page yielding 0 stays 0 in both directions.
				int next = libCommon.parseIntOrDefault(getPage(), 0);
				if (previous) {
					if (next > 1) {
						next--;
					}
				} else if (next > 0){
					next++;
				}
				setPage(String.valueOf(next));
				// Paging always sends whole "0", so the new page is shown rather than selected.
				loadList("0");
			}
		}
	}

	// 非同期タスク用クラス
	@SuppressLint("StaticFieldLeak")
	public class SelectMemberTask extends AsyncTask<String, Integer, Integer> {
		public Activity activity = null;
		public String url = "";
		public ProgressDialog dialog = null;
		/**
		 * Copied from the fifth argument in doInBackground and read in onPostExecute.
		 */
		public String whole = "";	// 全てを選択するか？
		/**
		 * Cleared by onCancelled and checked in onPostExecute before anything is shown.
		 */
		public boolean active = true;

		// コンストラクタ
		public SelectMemberTask(Activity oact, String ourl) {
			super();
			activity = oact;
			url = ourl;
		}

		@Override
		public Integer doInBackground(String... args) {
			int result = -1;
			InputStream istream = null;
			whole = args[4];

			LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
			params.put("type", "select");
			// Empty project ID, list ID and keyword are left out of the request, while page and
			// whole are always sent; the map keeps insertion order.
			if (!args[0].equals(""))	params.put("project_id", args[0]);	// プロジェクトID（指定なしの場合は不要）
			if (!args[1].equals(""))	params.put("list_id", args[1]);		// リストID（指定なしの場合は不要）
			if (!args[2].equals(""))	params.put("search_string", args[2]);	// 検索文字列
			params.put("page", args[3]);
			params.put("whole", args[4]);

			// リクエストの実行
			istream = libCommon.fetchStreamWithRetry(activity, session, url, params, 3);
			// Parsing runs here on the background thread, before onPostExecute touches any view.
			if(helper != null) {
				// 応答の解析を行います。
				result = helper.processResponse(istream);
			}
			// The shared session is disconnected after every request, whether or not parsing ran.
			session.disconnect();
			return result;
		}
	
		@Override
		public void onCancelled() {
			active = false;
			// 進捗状況ダイアログが存在する場合には、その表示を終了します。
			if (dialog != null) {
				dialog.dismiss();
			}
		}

		@Override
		public void onPostExecute(Integer result){
			if (active) {
				// 結果の評価（実はここで画面表示を行う）
				if(helper != null  && helper.checkResult(result)){
					// A select-all answered with 2 or 10 has no user list; showScreen shows its message.
					if (!whole.equals("1") || helper.userList == null) {
						// 一覧リストを表示します。
						helper.showScreen();
					} else {
						// ここで選択リストを元に選択を引き継ぐ
						helper.finishSelection();
					}
				}

				// 進捗状況ダイアログが存在する場合には、その表示を終了します。
				if (dialog != null) {
					// The dialog is dismissed here only while active; onCancelled dismisses it
					// otherwise.
					dialog.dismiss();
				}
			}
		}

		@Override
		public void onPreExecute(){
			// 進捗状況ダイアログを表示します。
			dialog = new ProgressDialog(activity);
			dialog.setMessage(getText(R.string.msg_nowloading).toString());
	        dialog.show();
		}
	}

	// メモリ
	public SelectMemberHelper helper = null;
	/**
	 * Project and list IDs come from the intent; an empty value is left out of the request.
	 */
	public String projectId = "";
	public String listId = "";
	public String projectName = "";
	/**
	 * Current recipients as records with keys UserId, Name and Entry; received as "EntryList",
	 * replaced from returned results, and sent back with RESULT_OK.
	 */
	public RecordHolder entryList = null;

	// 処理結果を引き継ぎます。
	@Override
	public void onActivityResult(int request, int result, Intent data) {
		boolean logoutFlag = false;
		String message = "";
		boolean finish = false;
		
		// インテント取得
		if (data != null) {
			// LibCommonオブジェクトの引継ぎ
			LoginSession lib = (LoginSession)data.getSerializableExtra("LibCommon");
			// Returned objects replace the current ones only when present, so a result without
			// them keeps the old login and list.
			if (lib != null) {
				libCommon = lib;
			}

			// 呼び出し戻り値の取得（送信完了画面・メッセージ例外時・ログアウト時）
			message = (data.getCharSequenceExtra("ErrorMsg") != null) ? data.getCharSequenceExtra("ErrorMsg").toString() : "";

			// エントリリストオブジェクトの引継ぎ
			RecordHolder entry = (RecordHolder)data.getSerializableExtra("EntryList");
			if (entry != null) {
				entryList = entry;
			}

			// 完了フラグ
			finish = data.getBooleanExtra("CompleteFlag", false);

			// ログアウトフラグ
			logoutFlag = data.getBooleanExtra("LogoutFlag", false);
		}

		// ログアウト或いは、送信完了が真の場合には終了します。
		if (helper != null) {
			// Logout ends this screen too; otherwise the confirm button and selected marks are
			// refreshed from the possibly new entryList.
			if (logoutFlag) {
				helper.finishWithMessage(message);
			} else {
				// ここで再表示します。
				helper.bindConfirm();
				helper.refreshSelectionState();

				// Completion on the confirm screen is passed up with RESULT_OK, so the caller sees
				// it too.
				if (finish) {
					// 先方で送信完了状態となった場合
					Intent intent = new Intent();
					intent.putExtra("LogoutFlag", logoutFlag);
					intent.putExtra("ErrorMsg", "");
					intent.putExtra("LibCommon", libCommon);
					// 一覧取得オブジェクトの戻り値
					intent.putExtra("EntryList", entryList);

					setResult(RESULT_OK, intent);
					finish();
				}
			}
		}
	}

	// キー操作のアクションを定義します。
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		switch(keyCode){
			case KeyEvent.KEYCODE_BACK: // バックキーを押した時の処理
				// Cancelling the list request before the default back handling keeps its
				// onPostExecute from running.
				if(task != null){
					task.cancel(true);
				}
				task = null;
				break;
			default:
				break;
		}
		return super.onKeyDown(keyCode, event);
	}

	//***************************************************************
	//* オーバーライドメソッドの記述
	//***************************************************************

	// アクティビティの生成
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature must be requested before any content view is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Placeholder layout until showScreen sets the list layout after the first response.
		setContentView(R.layout.noview);

		// インテントより情報を取得
		Intent intent = getIntent();
		libCommon = (LoginSession)intent.getSerializableExtra("LibCommon");

		if (session == null) {
			session = new PageInfo(0, 0, 0);
		}

		// Missing extras default to an empty list or empty strings, so later equals checks and
		// request building always have values.
		entryList = (RecordHolder)intent.getSerializableExtra("EntryList");
		if (entryList == null) {
			entryList = new RecordHolder();
		}

		projectId = intent.getStringExtra("ProjectId");
		if (projectId == null) {
			projectId = "";
		}

		// 追加リストID
		listId = intent.getStringExtra("ListId");
		if (listId == null) {
			listId = "";
		}

		projectName = intent.getStringExtra("ProjectName");
		if (projectName == null) {
			projectName = "";
		}

		if (helper == null) {
			helper = new SelectMemberHelper(this);
		}

		// Without a login object the screen ends at once with a message; otherwise page 1 is
		// loaded with whole "0".
		if (libCommon == null) {
			helper.finishWithMessage(getText(R.string.emsg_0002).toString());
		} else {
			helper.setPage("1");
			helper.loadList("0");
		}
	}

	// オプションメニューを作成します。
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.basis_noreload, menu);
		return true;
	}

	// オプションメニューの応答
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// ログアウトが選択された場合
		if (item.getItemId() == R.id.menu_logout) {
			// The SSO cookie and domain are stored as empty values before the screen ends.
			if (helper != null) {
				// セッションのクリア
				libCommon.saveSsoCookie(helper.activity, "");
				libCommon.saveSsoDomain(helper.activity, "");
				helper.finishWithMessage("");
			}
		}
		// Returning true for every item marks the selection as handled.
		return true;
	}

	// フォーカスが変わった時の処理
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// On each focus change the keyword box loses focus and the soft keyboard is hidden; the
		// null check covers layouts without the keyword box.
		InputMethodManager inputMethodManager =
				(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		EditText text  = (EditText)findViewById(R.id.gw_message_selectmember_edit);

		if (text != null) {
			text.clearFocus();
			// キーボードを隠す
			inputMethodManager.hideSoftInputFromWindow(
					text.getWindowToken(), 0);
		}
	}
}
