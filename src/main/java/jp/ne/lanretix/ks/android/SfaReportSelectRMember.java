/*
 * Lets the user pick report recipients from a paged, searchable member list fetched from the
 * server. onCreate reads the session, already selected members and project ID/name from the
 * intent, creates a MemberPicker and starts a MemberLoadTask for page 1. The task fetches in the
 * background, MemberPicker.parseResponse turns the stream into a UserListResponse or an error
 * message, and onPostExecute passes the code to handleResult before either rebuilding the screen
 * with showContent or, for a "whole" request, adding every returned member through
 * finishWithEntries. Tapping a row or [完了] opens SfaReportConfirmRMember with entryList, a list of
 * maps keyed UserId, Name and Entry, and onActivityResult takes back its session and list.
 * libCommon and loaderParams are static, so every instance and task shares them.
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
 * 営業報告先選択画面
 */
public class SfaReportSelectRMember extends Activity {
	/** ログイン共通ライブラリ */
	public static LoginSession libCommon = null;
	/** ページング情報 */
	public static PageInfo loaderParams = null;
	
	/** メンバー取得（非同期） */
	public MemberLoadTask loadTask = null;
	/** メンバー取得ハンドラ */
	public MemberPicker picker = null;
	
	/** プロジェクトID */
	public String projectId = "";
	/** プロジェクト名 */
	public String projectName = "";
	/** 選択済みメンバーのリスト */
	public RecordHolder entryList = null;

	/**
	 * 引数の選択済みメンバーリストを返す。<br>
	 * 
	 * @param parent このクラスのインスタンス
	 * @return 取得した選択済みメンバーのリスト
	 */
	public static RecordHolder getEntryList(final SfaReportSelectRMember parent) {
		// These static accessors let the nested listeners and tasks read the outer instance's
		// fields through an explicit parent argument.
		return parent.entryList;
	}
	
	/**
	 * 引数のメンバー取得（非同期）を返す。<br>
	 * 
	 * @param parent このクラスのインスタンス
	 * @return 取得したメンバー取得（非同期）
	 */
	public static MemberLoadTask getLoadTask(final SfaReportSelectRMember parent) {
		return parent.loadTask;
	}

	/**
	 * 引数のメンバー取得ハンドラを返す。<br>
	 * 
	 * @param parent このクラスのインスタンス
	 * @return 取得したメンバー取得ハンドラ
	 */
	public static MemberPicker getPicker(final SfaReportSelectRMember parent) {
		return parent.picker;
	}

	/**
	 * 引数のプロジェクトIDを返す。<br>
	 * 
	 * @param parent このクラスのインスタンス
	 * @return 取得したプロジェクトID
	 */
	public static String getProjectId(final SfaReportSelectRMember parent) {
		return parent.projectId;
	}

	/**
	 * 引数のプロジェクト名を返す。<br>
	 * 
	 * @param parent このクラスのインスタンス
	 * @return 取得したプロジェクト名
	 */
	public static String getProjectName(final SfaReportSelectRMember parent) {
		return parent.projectName;
	}
	
	/**
	 * 引数のメンバー取得（非同期）を設定する。<br>
	 * 
	 * @param parent 設定するオブジェクトの所有先
	 * @param loadTask 設定するオブジェクト
	 */
	public static void setLoadTask(final SfaReportSelectRMember parent, final MemberLoadTask loadTask) {
		parent.loadTask = loadTask;
	}
	
	/**
	 * 共通ライブラリを返す。<br>
	 * 
	 * @return 共通ライブラリのインスタンス
	 */
	public static LoginSession getLibCommon() {
		return libCommon;
	}

	/**
	 * ページング情報を返す。<br>
	 * 
	 * @return ページング情報のインスタンス
	 */
	public static PageInfo getLoaderParams() {
		return loaderParams;
	}

	/**
	 * 遷移先の画面から戻った時の処理を実行する。<br>
	 * 
	 * @param requestCode リクエストコード
	 * @param resultCode 結果コード
	 * @param data 送信データ
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every extra is optional; without data the flags stay false and the message stays empty.
		String errorMessage = "";
		boolean completeFlag = false;
		boolean logoutFlag = false;
		if (null != data) {
			LoginSession commonId = (LoginSession)data.getSerializableExtra("LibCommon");
			if (null != commonId) {
				// The session and selection are replaced only when the returned extra is non-null,
				// so a result without EntryList keeps the current selection.
				libCommon = commonId;
			}
			CharSequence errmsg = data.getCharSequenceExtra("ErrorMsg");
			if (null != errmsg) {
				errorMessage = errmsg.toString();
			}
			RecordHolder entries = (RecordHolder)data.getSerializableExtra("EntryList");
			if (null != entries) {
				entryList = entries;
			}
			completeFlag = data.getBooleanExtra("CompleteFlag", false);
			logoutFlag = data.getBooleanExtra("LogoutFlag", false);
		}
		// A logout result ends the session through showError; otherwise the screen is synced with
		// the returned selection.
		if (picker != null) {
			if (logoutFlag) {
				picker.showError(errorMessage);
			} else {
				// Rebinding recomputes the [完了] visibility from the possibly changed entryList
				// size, and refreshSelection re-marks the rows.
				picker.bindConfirmButton();
				picker.refreshSelection();
				// When the confirm screen reports completion, the updated list is passed on with
				// RESULT_OK and this screen closes too.
				if (completeFlag) {
					Intent intent = new Intent();
					intent.putExtra("LogoutFlag", false);
					intent.putExtra("ErrorMsg", "");
					intent.putExtra("LibCommon", libCommon);
					intent.putExtra("EntryList", entryList);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
				
			}
		}
	}
	
	/**
	 * 画面生成時の処理を実行する。<br>
	 * 
	 * @param savedInstanceState 以前の設定を保持したデータ
	 * 
	 * @override
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The noview layout stays until showContent swaps in the real layout after the first load
		// returns.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.noview);

		Intent intent = getIntent();
		// LibCommon取得
		libCommon = (LoginSession)intent.getSerializableExtra("LibCommon");
		// The picker is created before the session check because showError needs it; its
		// constructor presets RESULT_CANCELED using the libCommon just read.
		if (picker == null) {
			picker = new MemberPicker(this);
		}
		
		// loaderParams is static, so it is created once and shared by later instances and every
		// load task.
		if (loaderParams == null) {
			loaderParams = new PageInfo(0, 0, 0);
		}
		
		// 選択済みメンバーリスト取得
		entryList = (RecordHolder)intent.getSerializableExtra("EntryList");
		if (null == entryList) {
			entryList = new RecordHolder();
		}

		// プロジェクトID取得
		projectId = intent.getStringExtra("ProjectId");
		if (null == projectId) {
			projectId = "";
		}

		// プロジェクト名取得
		projectName = intent.getStringExtra("ProjectName");
		if (null == projectName) {
			projectName = "";
		}
		
		// 共通ライブラリが取得できなければエラー表示
		if (libCommon == null) {
			// showError finishes the activity when libCommon is null, which is always the case on
			// this branch.
			picker.showError(getText(R.string.emsg_0002).toString());
		} else {
			// The first load is an ordinary search (whole "0") on page 1 with an empty search
			// string.
			picker.setPage("1");
			picker.loadUsers("0");
		}
	}

	/**
	 * オプションメニュー生成処理を実行する。<br>
	 * 
	 * @param menu オプションメニュー
	 * 
	 * @return 'true'を返すと表示、'false'を返すと非表示
	 * 
	 * @override
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.basis_noreload, menu);
		
		return true;
	}

	/**
	 * キーが押された場合の処理を実行する。<br>
	 * 
	 * @param keyCode キーコード
	 * @param event イベントオブジェクト
	 * 
	 * @return 'true'を返すと処理終了
	 * 
	 * @override 親メソッド
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 前画面へ戻るキー押下時の処理
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// メンバー取得（非同期）の実行中は中断
			if (loadTask != null) {
				// cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, which
				// dismisses the dialog; super then handles back and finishes with the preset
				// result.
				loadTask.cancel(true);
			}
			loadTask = null;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * オプションメニューの項目が選択された場合の処理を実行する。<br>
	 * 
	 * @param item 選択されたメニュー
	 * 
	 * @override 親メソッド
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_logout:
			// [ログアウト]選択時の処理
			// ログアウト処理
			if (picker != null) {
				// Logout blanks the stored login ID and password, then showError("") clears the
				// session data and sets the logout result.
				libCommon.saveLoginId(picker.activity, "");
				libCommon.savePassword(picker.activity, "");
				picker.showError("");
			}
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * ウィンドウのフォーカスが変化した場合の処理を実行する。<br>
	 * 
	 * @param hasFocus フォーカス
	 * 
	 * @override 親メソッド
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// ソフトキーボードを閉じる
		InputMethodManager inputMethodManager = 
			(InputMethodManager)SfaReportSelectRMember.this.getSystemService(INPUT_METHOD_SERVICE);
		// The search field exists only once showContent has set the real layout; before that
		// findViewById returns null, hence the guard.
		EditText editText = (EditText)findViewById(R.id.sfa_report_selectrmember_edit);
		if (null != editText) {
			editText.clearFocus();
			inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}
	}

	/**
	 * 営業報告先選択画面のメンバー検索フォーム生成処理、フッター生成処理、ヘッダー生成処理を実行する。<br>
	 * 
	 * @jp.ne.lanretix.ks.android.SfaReportSelectRMember.onCreate(Bundle)
	 */
	public class MemberPicker {
		/** 通信URL */
		public String userListUrl = null;
		/** 表示するページ番号 */
		public String page = "";
		/** 検索フォームで入力したテキスト */
		public String searchString = "";
		/** エラーメッセージ */
		public String errorMessage = "";
		/** 受信データ */
		public UserListResponse entryResult = new UserListResponse();
		/** アダプター */
		public TitleMessageAdapter adapter = null;
		/** ユーザーリスト */
		public List<TitledMessageItem> items = null;
		/** アクティビティー */
		public Activity activity = null;
		
		/**
		 * コンストラクタ
		 * 
		 * @param activity アクティビティー
		 */
		public MemberPicker(final Activity activity) {
			// アクティビティー
			this.activity = activity;
			
			// インテントにレスポンスを設定
			Intent intent = new Intent();
			// The preset result carries no EntryList, so the caller gets none back on cancel.
			intent.putExtra("LogoutFlag", false);
			intent.putExtra("ErrorMsg", "");
			intent.putExtra("LibCommon", SfaReportSelectRMember.getLibCommon());
			// RESULT_CANCELED is preset so that leaving by the back key or [キャンセル] still returns a
			// result. This runs after onCreate reads LibCommon from the intent, so it carries
			// the session passed in.
			activity.setResult(Activity.RESULT_CANCELED, intent);
		}
		
		/**
		 * 表示するページ番号を設定する。<br>
		 * 
		 * @param page 表示するページ番号
		 */
		public void setPage(final String page) {
			this.page = page;
		}

		/**
		 * 取得したメンバーを選択済みメンバーリストに追加して画面を終了する。<br>
		 */
		public final void finishWithEntries() {
			// Merges every named user of the last response into entryList, skipping any UserId
			// already present whatever its Entry value. Example: entryList [A] and response A, B,
			// C gives [A, B, C], with B and C marked Entry "true".
			if (entryResult.getUserCount() > 0) {
				// 選択済みメンバーリスト生成
				for (Member user : entryResult.getUsers()) {
					if (user != null) {
						if (!user.getName().equals("")) {
							boolean findFlag = false;
							// A linear scan of entryList for each user; duplicates within the
							// response are also caught because added records join the scan.
							for (int i = 0; i < getEntryList(SfaReportSelectRMember.this).getRecordCount(); i++) {
								Map<String, String> map = getEntryList(SfaReportSelectRMember.this).getRecords().get(i);
								final String listUserId = map.get("UserId");
								if (listUserId.equals(user.getUserId())) {
									findFlag = true;
									break;
								}
							}
							if (!findFlag) {
								// 未選択の場合、選択済として追加
								Map<String, String> newMap = new HashMap<String, String>();
								newMap.put("UserId", user.getUserId());
								newMap.put("Name", user.getName());
								newMap.put("Entry", "true");
								getEntryList(SfaReportSelectRMember.this).addRecord(newMap);
							}
						}
					}
				}
			}
			// インテントにレスポンスを設定
			Intent intent = new Intent();
			intent.putExtra("LogoutFlag", false);
			intent.putExtra("ErrorMsg", "");
			intent.putExtra("LibCommon", SfaReportSelectRMember.getLibCommon());
			intent.putExtra("EntryList", SfaReportSelectRMember.getEntryList(SfaReportSelectRMember.this));
			// Unlike the preset cancel result, this one includes the merged EntryList.
			activity.setResult(Activity.RESULT_OK, intent);
			activity.finish();
		}
		
		/**
		 * 一覧の選択表示を更新する。<br>
		 */
		public final void refreshSelection() {
			// 一覧が未作成の場合は何もしない
			if (items == null) {
				// items is only built when a response had users, so before that there are no rows
				// to update.
				return;
			}
			// リストに選択表示を反映
			for (TitledMessageItem item : items) {
				// Each row is first cleared, then marked when an entry with the same UserId (held
				// in helpText) has Entry "true".
				item.setMessage("");
				for (int i = 0; i < getEntryList(SfaReportSelectRMember.this).getRecordCount(); i++) {
					Map<String, String> map = getEntryList(SfaReportSelectRMember.this).getRecords().get(i);
					final String listUserId = map.get("UserId");
					final String listSelected = map.get("Entry");
					if (listUserId.equals(item.getHelpText())) {
						if (listSelected.equals("true")) {
							// 選択済み
							item.setMessage(getString(R.string.common_selected));
							break;
						}
					}
				}
			}
			// adapter is created in setupList right after buildItems fills items, so it exists
			// whenever items does.
			adapter.notifyDataSetChanged();
		}
		
		/**
		 * レスポンスを解析する。<br>
		 * 
		 * @param stream 入力ストリーム
		 * 
		 * @return 結果コード
		 */
		public final int parseResponse(final InputStream stream) {
			// レスポンス解析
			int resultValue = libCommon.mapResultCode(activity, libCommon.getResultCode());
			// Clearing first means any path that does not parse a user list leaves entryResult
			// null, which showContent treats as a fetch error and onPostExecute uses to skip
			// finishWithEntries.
			entryResult = null;
			if (stream == null) {
				resultValue = -1;
			} else if ((resultValue == 2) || (resultValue == 10)) {
				XmlParser xmlParser = new XmlParser();
				errorMessage = libCommon.urlDecode(xmlParser.parseText(stream, "UTF-8", "result", "message"));
			} else {
				if (resultValue != 7) {
					entryResult = new UserListResponse();
					// Any other code is read as a user list; a parse failure becomes -1 so
					// handleResult shows the error page.
					if (!entryResult.parse(libCommon, stream)) {
						resultValue = -1;
					}
				} else {
					XmlParser xmlParser = new XmlParser();
					errorMessage = libCommon.urlDecode(xmlParser.parseText(stream, "UTF-8", "result", "message"));
				}
			}
			if (stream != null) {
				try {
					// The stream is closed on every non-null path; a close failure is only printed
					// and does not change the result.
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			return resultValue;
		}
		
		/**
		 * 通信結果に応じた処理を実行する。<br>
		 * 
		 * @param resultValue 通信結果
		 * 
		 * @return true:処理継続<br>false:処理中断
		 */
		public final boolean handleResult(final int resultValue) {
			// Returns true (continue) for 2, 10 and any code not listed, including success; 8 and
			// -1 show the error page with different messages, while 7 and 4 log out with the
			// server message or emsg_0002.
			boolean errorFlag = true;
			switch (resultValue) {
			case 2:
				break;
			case 8:
				libCommon.showErrorPage(activity, libCommon.getResultCode(), getText(R.string.emsg_0000).toString(),
						getText(R.string.emsg_1000).toString());
				errorFlag = false;
				break;
			case 10:
				break;
			case 7:
				showError(errorMessage);
				errorFlag = false;
				break;
			case 4:
				showError(getText(R.string.emsg_0002).toString());
				errorFlag = false;
				break;
			case -1:
				libCommon.showErrorPage(activity, libCommon.getResultCode(), getText(R.string.emsg_0000).toString(),
						getText(R.string.emsg_1001).toString());
				errorFlag = false;
				break;
			default:
				break;
			}
			return errorFlag;
		}

		/**
		 * [キャンセル]をタップ時のイベントを設定する。<br>
		 * 
		 * @jp.ne.lanretix.ks.android.SfaReportSelectRMember.MemberPicker.showContent()
		 */
		public final void bindCancelButton() {
			final Button cancelButton = (Button)activity.findViewById(R.id.sfa_report_selectrmember_cancel);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				/**
				 * [キャンセル]をタップした時の処理を実行する。<br>
				 * 
				 * @param arg0 ビュー
				 * 
				 * @override 親メソッド
				 */
				@Override
				public void onClick(View arg0) {
					// finish() returns whatever result was last set, normally the RESULT_CANCELED
					// preset in the constructor.
					finish();
				}
			});
		}
		
		/**
		 * [完了]をタップ時のイベントを設定する。<br>
		 * 
		 * @jp.ne.lanretix.ks.android.SfaReportSelectRMember.MemberPicker.showContent()
		 */
		public final void bindConfirmButton() {
			final Button confirmButton = (Button)activity.findViewById(R.id.sfa_report_selectrmember_confirm);
			confirmButton.setOnClickListener(new View.OnClickListener() {
				/**
				 * [完了]をタップした時の処理を実行する。<br>
				 * 
				 * @param arg0 ビュー
				 * 
				 * @jp.ne.lanretix.ks.android.SfaReportConfirmRMember
				 * @override 親メソッド
				 */
				@Override
				public void onClick(View arg0) {
					// 確認画面へ
					Intent intent = new Intent(SfaReportSelectRMember.this, SfaReportConfirmRMember.class);
					intent.putExtra("LibCommon", SfaReportSelectRMember.getLibCommon());
					intent.putExtra("EntryList", SfaReportSelectRMember.getEntryList(SfaReportSelectRMember.this));
					intent.putExtra("ProjectName", SfaReportSelectRMember.getProjectName(SfaReportSelectRMember.this));
					SfaReportSelectRMember.getLibCommon().startActivityForResultChecked(activity, intent, 0, false);
				}
			});

			// 選択結果がなければ非表示
			if ((entryList == null) || (entryList.getRecordCount() <= 0)) {
				confirmButton.setVisibility(View.GONE);
			} else {
				confirmButton.setVisibility(View.VISIBLE);
			}
		}
		
		/**
		 * [検索]をタップ時のイベントを設定する。<br>
		 * 
		 * @jp.ne.lanretix.ks.android.SfaReportSelectRMember.MemberPicker.showContent()
		 */
		public final void bindSearchButton() {
			final Button searchButton = (Button)activity.findViewById(R.id.sfa_report_selectrmember_search);
			searchButton.setOnClickListener(new View.OnClickListener() {
				/**
				 * [検索]をタップした時の処理を実行する。<br>
				 * 
				 * @param arg0 ビュー
				 * 
				 * @override 親メソッド
				 */
				@Override
				public void onClick(View arg0) {
					EditText edit = (EditText)activity.findViewById(R.id.sfa_report_selectrmember_edit);
					// A new search drops the previous users and restarts at page 1 in normal
					// (non-whole) mode.
					searchString = edit.getText().toString();
					entryResult.clearUsers();
					
					// 1ページ目から表示
					setPage("1");
					loadUsers("0");
				}
			});
		}

		/**
		 * [全員]をタップ時のイベントを設定する。<br>
		 * 
		 * @jp.ne.lanretix.ks.android.SfaReportSelectRMember.MemberPicker.showContent()
		 */
		public final void bindWholeButton() {
			final Button searchButton = (Button)activity.findViewById(R.id.sfa_report_selectrmember_whole);
			searchButton.setOnClickListener(new View.OnClickListener() {
				/**
				 * [全員]をタップした時の処理を実行する。<br>
				 * 
				 * @param arg0 ビュー
				 * 
				 * @override 親メソッド
				 */
				@Override
				public void onClick(View arg0) {
					// whole "1" makes onPostExecute call finishWithEntries instead of showContent,
					// so every member returned is added and the screen closes without showing the
					// list.
					searchString = "";
					page = "1";
					
					// 全員表示
					loadUsers("1");
				}
			});
		}
		
		/**
		 * メンバー取得（非同期）を実行する。<br>
		 * 
		 * @param whole 全員か否か
		 */
		public final void loadUsers(final String whole) {
			// ログイン状態確認
			if (libCommon.isLoggedOut(activity) != 0) {
				showError("");
			} else {
				// メンバー取得（非同期）実行状態の確認
				if (loadTask != null) {
					// Any running load is cancelled so only the newest request updates the screen;
					// a fresh task is built each time because an AsyncTask runs only once.
					loadTask.cancel(true);
				}
				loadTask = null;
				// 通信URL設定
				userListUrl = libCommon.buildUrl(activity.getText(R.string.url_gw_user_list).toString());
				loadTask = new MemberLoadTask(activity, userListUrl);
				// The order must match doInBackground's params: project ID, search string, page,
				// whole flag.
				loadTask.execute(projectId, searchString, getPage(), whole);
			}
		}

		/**
		 * 現在表示しているページ番号を返す。
		 * 
		 * @return 現在表示しているページ番号
		 */
		public String getPage() {
			return this.page;
		}
				
		/**
		 * セッション情報を消去し、ログアウト結果を設定する。<br>
		 * 
		 * @param errorMessage エラーメッセージ
		 */
		public final void showError(final String errorMessage) {
			// Without a session there is nothing to clear, so the screen just closes.
			if (libCommon == null) {
				activity.finish();
				return;
			}
			libCommon.clearAllSessionData(activity);
			libCommon.setLogoutResult(activity, libCommon, errorMessage);
		}
		
		/**
		 * 営業報告先選択画面のフッターを生成する。<br>
		 * 
		 * @return フッター情報
		 */
		@SuppressLint("InflateParams")
		public final View createFooter() {
			// フッターのレイアウトをViewとして取得
			LayoutInflater inflater = (LayoutInflater)SfaReportSelectRMember.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without a parent because the ListView attaches it as a footer; the button
			// requests the next page.
			final View footer = inflater.inflate(R.layout.common_footer, null);
			// フッターボタン
			final Button footerButton = (Button)footer.findViewById(R.id.btn_footer);
			// テキスト設定
			footerButton.setText("次の報告先");
			// ボタン押下時処理
			final View.OnClickListener listener = new PageButtonListener(false);
			footerButton.setOnClickListener(listener);

			return footer;
		}
		
		/**
		 * 営業報告先選択画面のヘッダーを生成する。<br>
		 * 
		 * @return ヘッダー情報
		 */
		@SuppressLint("InflateParams")
		public final View createHeader() {
			// ヘッダーのレイアウトをViewとして取得
			LayoutInflater inflater = (LayoutInflater)SfaReportSelectRMember.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View header = inflater.inflate(R.layout.common_header, null);
			// ヘッダーボタン
			final Button headerButton = (Button)header.findViewById(R.id.btn_header);
			// テキスト設定
			headerButton.setText("前の報告先");
			// ボタン押下時処理
			final View.OnClickListener listener = new PageButtonListener(true);
			headerButton.setOnClickListener(listener);

			return header;
		}
		
		/**
		 * 営業報告先選択画面の一覧、一覧全体をタップ時のイベントを設定する処理を実行する。<br>
		 * 
		 * @jp.ne.lanretix.ks.android.SfaReportSelectRMember
		 * @jp.ne.lanretix.ks.android.SfaReportConfirmRMember
		 */
		public final void setupList() {
			// アダプター作成
			adapter = new TitleMessageAdapter(
					activity,
					R.layout.sfa_report_select_rmember_list,
					R.id.sfa_report_selectrmember_selectlistusername,
					R.id.sfa_report_selectrmember_selectlistselect,
					items);
			
			// リストビュー
			final ListView listView = (ListView)activity.findViewById(R.id.sfa_report_selectrmember_entrylist);
			
			// ヘッダー
			if (libCommon.parseIntOrDefault(getPage(), 0) > 1) {
				listView.addHeaderView(createHeader());
			}
			// フッター
			if (entryResult.getNextPage().equals("true")) {
				listView.addFooterView(createFooter());
			}
			
			listView.setAdapter(adapter);
			// 選択色
			listView.setSelector(new PaintDrawable(ResourcesCompat.getColor(getResources(), R.color.darkgray, null)));

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				/**
				 * 一覧をタップした時の処理を実行する。<br>
				 * 
				 * @param parent リストビュー
				 * @param view 表示対象
				 * @param position 位置
				 * @param id ID
				 * 
				 * @override 親メソッド
				 */
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					final ListView listView = (ListView)parent;
					// getItemAtPosition goes through the ListView, so a header row counts in
					// position; helpText holds the user ID.
					TitledMessageItem item = (TitledMessageItem)listView.getItemAtPosition(position);
					final String userId = item.getHelpText();
					final String name = item.getTitle();
					// 選択済みか否かチェックしつつ選択済みメンバーリストに選択したユーザーを存在させる(無ければ追加)
					boolean findFlag = false;
					for (int i = 0; i < getEntryList(SfaReportSelectRMember.this).getRecordCount(); i++) {
						Map<String, String> map = getEntryList(SfaReportSelectRMember.this).getRecords().get(i);
						String listUserId = map.get("UserId");
						if (listUserId.equals(userId)) {
							// 選択済み
							findFlag = true;
							break;
						}
					}
					// An unselected tapped user is added only for the confirm screen's extras and
					// removed right after the start call. Example: entryList [A], tap B → [A, B]
					// is sent, then back to [A]; a kept selection returns through
					// onActivityResult's EntryList.
					if (!findFlag) {
						// 未選択の場合、一時的に選択済として追加
						Map<String, String> newMap = new HashMap<String, String>();
						newMap.put("UserId", userId);
						newMap.put("Name", name);
						newMap.put("Entry", "true");
						getEntryList(SfaReportSelectRMember.this).addRecord(newMap);
					}
					// 確認画面へ
					Intent intent = new Intent(SfaReportSelectRMember.this, SfaReportConfirmRMember.class);
					intent.putExtra("LibCommon", SfaReportSelectRMember.getLibCommon());
					intent.putExtra("EntryList", getEntryList(SfaReportSelectRMember.this));
					intent.putExtra("ProjectName", SfaReportSelectRMember.getProjectName(SfaReportSelectRMember.this));
					SfaReportSelectRMember.getLibCommon().startActivityForResultChecked(activity, intent, 0, false);
					// 一時的に追加したユーザーを削除する
					if (!findFlag) {
						// The temporary record is the last one because addRecord above appended
						// it.
						int lastIndex = getEntryList(SfaReportSelectRMember.this).getRecordCount() - 1;
						getEntryList(SfaReportSelectRMember.this).removeRecord(lastIndex);
					}
				}
			});
		}
		
		/**
		 * 営業報告先選択の一覧情報を作成する処理を実行する。<br>
		 */
		public final void buildItems() {
			// Rows are rebuilt from named users only, each marked selected when entryList has its
			// ID with Entry "true".
			items = new ArrayList<TitledMessageItem>();
			for (Member user : entryResult.getUsers()) {
				if (null != user) {
					if (!user.getName().equals("")) {
						TitledMessageItem item = new TitledMessageItem();
						final String userId = user.getUserId();
						item.setHelpText(userId);
						item.setTitle(user.getName());
						boolean selected = false;
						for (int i = 0; i < getEntryList(SfaReportSelectRMember.this).getRecordCount(); i++) {
							Map<String, String> map = getEntryList(SfaReportSelectRMember.this).getRecords().get(i);
							final String listUserId = map.get("UserId");
							final String listSelected = map.get("Entry");
							if (listUserId.equals(userId)) {
								if (listSelected.equals("true")) {
									// 選択済み
									selected = true;
									break;
								}
							}
						}
						// 選択済みか否かを渡す
						if (selected) {
							item.setMessage(getString(R.string.common_selected));
						} else {
							item.setMessage("");
						}
						items.add(item);
					}
				}
			}
		}

		/**
		 * 営業報告先選択画面のメンバー検索フォームに検索文字列を設定する。<br>
		 */
		public final void showSearchString() {
			EditText edit = (EditText)activity.findViewById(R.id.sfa_report_selectrmember_edit);
			edit.setText(searchString);
		}
		
		/**
		 * 営業報告先選択画面のコンテントを表示する。<br>
		 */
		public final void showContent() {
			// A null entryResult means parseResponse read no user list, so the error page is shown
			// with the server message.
			if (entryResult == null) {
				// データ取得エラー
				libCommon.showErrorPage(activity, libCommon.getResultCode(), "営業報告", errorMessage);
				libCommon.onLoginResult(4, "データ取得エラー", errorMessage);
			} else {
				// The real layout must be set before the binds below, since each looks up its
				// views in it.
				activity.setContentView(R.layout.sfa_report_select_rmember);
				// タイトルバー設定
				libCommon.setNaviContents(activity,
						BitmapFactory.decodeResource(activity.getResources(), R.drawable.icon_sfa_report),
						getResources().getText(R.string.sfa_report_selectrmember).toString(),
						4);
				libCommon.setNaviListeners(activity, new View.OnClickListener() {
					/**
					 * ホームをタップした時の処理を実行する。<br>
					 * 
					 * @param arg0 ビュー
					 * 
					 * @override 親メソッド
					 */
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(SfaReportSelectRMember.this, SfaHome.class);
						// CLEAR_TOP returns to an existing home screen instead of stacking a new
						// one.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						SfaReportSelectRMember.getLibCommon().startActivityForResultChecked(activity, intent, 0, true);
					}
				}, null);
				showProjectName();
				bindCancelButton();
				bindConfirmButton();
				bindWholeButton();
				showSearchString();
				bindSearchButton();
				// With no users the empty-text view is shown and the list hidden, so items and
				// adapter stay as they were.
				if (entryResult.getUserCount() > 0) {
					buildItems();
					setupList();
				} else {
					// 該当なし
					((TextView)activity.findViewById(R.id.sfa_report_selectrmember_empty)).setVisibility(View.VISIBLE);
					((ListView)activity.findViewById(R.id.sfa_report_selectrmember_entrylist)).setVisibility(View.GONE);
				}
			}
		}
		
		/**
		 * プロジェクト名を表示する。<br>
		 */
		public final void showProjectName() {
			TextView groupName = (TextView)activity.findViewById(R.id.sfa_report_selectrmember_groupname);
			groupName.setText(SfaReportSelectRMember.getProjectName(SfaReportSelectRMember.this));
		}
		
		/**
		 * ヘッダー・フッターのページ切替ボタンをタップした時の処理。<br>
		 */
		public class PageButtonListener implements View.OnClickListener {
			/** ヘッダーか否かのフラグ */
			public boolean isHeader = false;

			/**
			 * コンストラクタ
			 * 
			 * @param isHeader ヘッダーか否かのフラグ
			 */
			public PageButtonListener(final boolean isHeader) {
				this.isHeader = isHeader;
			}
			/**
			 * タップ時の処理を実行する。<br>
			 * 
			 * @param v ビュー
			 * 
			 * @override 親メソッド
			 */
			@Override
			public void onClick(View v) {
				// The header steps back but never below 1; the footer steps forward only from a
				// positive page. Example: "3" gives "2" or "4"; an unparsable page becomes 0 and
				// stays 0.
				String current = getPage();
				int num = libCommon.parseIntOrDefault(current, 0);
				if (this.isHeader) {
					if (num > 1) {
						num --;
					}
				} else {
					if (num > 0) {
						num ++;
					}
				}
				
				page = String.valueOf(num);
				// The current search string is kept, so paging moves through the same results.
				loadUsers("0");
			}
		};
	}

	/**
	 * メンバー取得（非同期）処理。<br>
	 * 
	 * @jp.ne.lanretix.ks.android.SfaReportSelectRMember
	 */
	@SuppressLint("StaticFieldLeak")
	public class MemberLoadTask extends AsyncTask<String, Integer, Integer> {
		/** 進捗ダイアログ */
		public ProgressDialog progressDialog = null;
		/**
		 * Kept from params[3] so onPostExecute can choose between finishing with all members and
		 * showing the list.
		 */
		public String whole = "";
		/**
		 * Cleared by onCancelled so a cancelled task no longer touches the screen.
		 */
		public boolean flag = true;
		/** アクティビティ */
		public Activity activity = null;
		public String url = "";
		
		public MemberLoadTask(final Activity activity, final String url) {
			this.activity = activity;
			this.url = url;
		}
		
		/**
		 * メンバー取得を実行する。<br>
		 * 
		 * @param params プロジェクトID、検索文字列、ページ番号、全員フラグ
		 */
		@Override
		public Integer doInBackground(String... params) {
			whole = params[3];
			LinkedHashMap<String, String> requestList = new LinkedHashMap<String, String>();
			requestList.put("type", "select");

			requestList.put("project_id", params[0]);
			requestList.put("search_string", params[1]);
			requestList.put("page", params[2]);
			requestList.put("whole", params[3]);
			// Sends the request fields in insertion order, with up to 3 attempts, through the
			// shared loaderParams.
			InputStream stream = libCommon.fetchStreamWithRetry(activity, loaderParams, url, requestList, 3);
			
			int result = -1;
			// With no picker there is no parser, so the result stays -1.
			if (picker != null) {
				result = picker.parseResponse(stream);
			}

			// Disconnecting comes after parseResponse because parsing reads the live stream.
			loaderParams.disconnect();
			return Integer.valueOf(result);
		}

		/**
		 * 取得結果に応じた処理を実行する。<br>
		 * 
		 * @param resultValue 結果コード
		 */
		@Override
		public void onPostExecute(Integer resultValue) {
			if (flag) {
				// 情報取得判定
				if (picker != null) {
					if (picker.handleResult(resultValue)) {
						// A "whole" request finishes only when a user list was parsed; otherwise
						// the screen is rebuilt, which shows the error page for a null
						// entryResult.
						if (whole.equals("1") && (picker.entryResult != null)) {
							// 全員を選択して終了
							picker.finishWithEntries();
						} else {
							// コンテント再作成
							picker.showContent();
						}
					}
				}
				
				// 進捗ダイアログの消去
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}

		/**
		 * キャンセル時の処理を実行する。<br>
		 */
		@Override
		public void onCancelled() {
			flag = false;
			// ダイアログの消去
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}

		/**
		 * 進捗ダイアログを生成する処理、メッセージ表示を実行する。<br>
		 */
		@Override
		public void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the dialog is shown while the
			// request runs.
			progressDialog = new ProgressDialog(activity);

			progressDialog.setMessage(getText(R.string.msg_nowloading).toString());
			progressDialog.show();
		}
	}
}
