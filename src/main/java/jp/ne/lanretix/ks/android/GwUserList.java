/*
 * Shows a paged list of users fetched from the server, filtered by an optional project and
 * keyword, and opens a user's detail screen when a row is tapped. A fetch starts when the
 * controller sets page "1" and calls startFetch, from onCreate, a returned result, the search
 * button or a paging button. fetchUserList checks the session, cancels any earlier task and runs a
 * new UserListTask with project ID, keyword and page. In the background the task has the
 * controller parse the response; on the UI thread handleResultCode decides whether buildScreen
 * rebuilds the whole layout. The session and the PageInfo are static fields shared with the task,
 * and the controller keeps the search state between fetches.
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
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.event.ProgressDialog;
import app.form.LoginSession;
import app.form.XmlParser;
import app.list.ImageListAdapter;
import app.list.ImageListItem;
import app.xml.ProjectUserParser;

import page.PageInfo;

import androidx.core.content.res.ResourcesCompat;

/**
 * ユーザ参照画面
 */
public class GwUserList extends Activity {

	/** 共通ライブラリ */
	public static LoginSession libCommon;

	/** リスト用パラメータ */
	public static PageInfo listParams;

	/** ユーザ一覧タスク */
	public UserListTask listTask = null;

	/** ユーザ一覧コントローラー */
	public UserListController controller = null;

	/**
	 * GwUserListが保持するListTaskを取得する
	 * メソッドはUserListControllerからAsyncTaskにアクセスするために使用する。
	 * （staticなメソッドだが、これはnestされたclass同士のコンパイラレベルの「回避策」）
	 *
	 * @return ListTask
	 */
	public static UserListTask getListTask(final GwUserList p_parent) {
		// Returns null after cancelTask until fetchUserList stores the next task.
		return p_parent.listTask;
	}

	/**
	 * GwUserListが保持するUserListTaskを設定する
	 * メソッドはUserListControllerからAsyncTaskにアクセスするために使用する。
	 * （staticなメソッドだが、これはnestされたclass同士のコンパイラレベルの「回避策」）
	 *
	 */
	public static void setListTask(final GwUserList p_parent, final UserListTask p_task) {
		// Used by fetchUserList right after cancelListTask, so the activity holds at most one task
		// reference at a time.
		p_parent.listTask = p_task;
	}

	/**
	 * GwUserListが保持する非同期タスクListTaskをキャンセルする
	 * メソッドはUserListControllerからAsyncTaskにアクセスするために使用する。
	 * （staticなメソッドだが、これはnestされたclass同士のコンパイラレベルの「回避策」）
	 *
	 */
	public static void cancelListTask(final GwUserList p_parent) {
		// Delegates to cancelTask so the field is cleared as well as the task cancelled.
		p_parent.cancelTask();
	}

	/**
	 * GwUserListが保持するContollerを取得する
	 * メソッドはAsyncTaskからUserListControllerにアクセスするために使用する。
	 * （staticなメソッドだが、これはnestされたclass同士のコンパイラレベルの「回避策」）
	 *
	 * @return UserListController
	 */
	public static UserListController getController(final GwUserList p_parent) {
		return p_parent.controller;
	}

	/**
	 * 共通ライブラリを取得する
	 * メソッドはUserListControllerからGwUserListにアクセスするために使用する。
	 * （staticなメソッドだが、これはnestされたclass同士のコンパイラレベルの「回避策」）
	 *
	 * @return 共通ライブラリ
	 */
	public static LoginSession getLibCommon() {
		return libCommon;
	}

	/**
	 * リスト用パラメータを取得する
	 * メソッドはAsyncTaskからGwUserListにアクセスするために使用する。
	 * （staticなメソッドだが、これはnestされたclass同士のコンパイラレベルの「回避策」）
	 *
	 * @return リスト用パラメータ
	 */
	public static PageInfo getListParams() {
		return listParams;
	}

	/**
	 * 実行中のタスクをキャンセルする
	 */
	public final void cancelTask() {

		// 1) 実行中のタスクをキャンセルする
		if (listTask != null) {
			// cancel(true) may interrupt the background thread; AsyncTask then calls onCancelled
			// instead of onPostExecute, so no screen is built from this task.
			listTask.cancel(true);
		}
		// Cleared in every case, because an AsyncTask can be executed only once and the next fetch
		// must create a fresh one.
		listTask = null;
	}

	/*
	 * 別のアクティビティから戻ったタイミングで実行される。
	 * 別アプリから戻り、ログイン状態など共通ライブラリの状態に変更があった場合は共通ライブラリを保存する。
	 *
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(final int p_requestCode, final int p_resultCode, final Intent p_data) {
		// Defaults used when nothing came back: no message and no logout.
		String errmsg = "";
		boolean islogout = false;

		// p_data is null when the child screen finished without a result, for example after the
		// back key; then only the result code is checked below.
		if (p_data != null) {
			// 1)共通ライブラリを受け取る
			LoginSession tmplib = (LoginSession) p_data.getSerializableExtra("LibCommon");
			if (tmplib != null) {
				// The session is replaced only when one was returned, so a result without it keeps
				// the current session.
				libCommon = tmplib;
			}

			// 2)エラーメッセージを受け取る
			if (p_data.getCharSequenceExtra("ErrorMsg") != null) {
				errmsg = p_data.getCharSequenceExtra("ErrorMsg").toString();
			}

			// 3) ログアウトフラグを受け取る
			islogout = p_data.getBooleanExtra("LogoutFlag", false);

			//result message
			if (p_data.getCharSequenceExtra("resultMessage") != null) {
				// The toast is shown whatever the result code or logout flag.
				Toast.makeText(GwUserList.this, p_data.getCharSequenceExtra("resultMessage").toString(), Toast.LENGTH_SHORT).show();
			}
		}

		// 4) ログアウトフラグと結果をもとに画面を遷移する
		if (controller != null) {
			// Logout takes precedence; otherwise the list reloads from page 1 only on RESULT_OK,
			// so a cancelled child screen leaves the current page as it is.
			if (islogout) {
				// a) ログアウトの場合
				controller.showErrorDialog(errmsg);
			} else {
				// b) ログイン成功の場合
				if (p_resultCode == RESULT_OK) {
					// 再読み込みする
					controller.updatePage("1");
					// updatePage must come first because fetchUserList reads the page number when
					// it starts the task.
					controller.startFetch();
				}
			}
		}
	}

	@Override
	public void onCreate(final Bundle p_save) {
		super.onCreate(p_save);

		// 1) タイトルバーを非表示にする
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 2) 空画面を表示
		setContentView(R.layout.noview);

		// 3) パラメータを受け取る
		libCommon = (LoginSession) getIntent().getSerializableExtra("LibCommon");
		// listParams is static, so it is created once and reused by every later instance and every
		// task, each of which passes it to the fetch and disconnects it afterwards.
		if (listParams == null) {
			listParams = new PageInfo(0, 0, 0);
		}
		if (controller == null) {
			// The session must be read from the intent before this, because the controller's
			// constructor puts it into the default result.
			controller = new UserListController(this);
		}

		// 4) ユーザ一覧を読み込む
		if (libCommon == null) {
			// With no session, showErrorDialog finishes the screen with the logout flag set
			// instead of fetching.
			controller.showErrorDialog(getText(R.string.emsg_0002).toString());
		} else {
			// 再読み込みする
			controller.updatePage("1");
			controller.startFetch();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		// Of the inflated items, only menu_logout is handled in onOptionsItemSelected.
		inflater.inflate(R.menu.basis_noreload, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {

		// Cancelling before the default back handling finishes the activity keeps the task from
		// building a screen or showing its dialog afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 1)実行中のタスクをキャンセルする
			cancelTask();
		}

		return(super.onKeyDown(keyCode, event));
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem p_item) {

		// 1) アクションメニュー名を取得する
		int id = p_item.getItemId();

		// 2) アクションメニュー名をもとに処理することを決定する
		if (id == R.id.menu_logout) {
			// ログアウトを選ぶ
			if (controller != null) {
				// a) クッキー削除
				libCommon.saveSsoCookie(controller.getActivity(), "");
				// Both values are overwritten with empty strings before the logout flow starts.
				libCommon.saveSsoDomain(controller.getActivity(), "");

				// b) 最後に見ていた画面のコントローラにて、現在保持している共通ライブラリを用いる
				controller.showErrorDialog("");
			}
		}

		// Returns true for every item, so the event is consumed even for ids that are not handled.
		return true;
	}

	@Override
	public void onWindowFocusChanged(final boolean p_hasfocus) {
		super.onWindowFocusChanged(p_hasfocus);

		// 1) EditTextからfocusを外し、ソフトキーボードを閉じる
		InputMethodManager input = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyword box exists only after buildScreen has set the list layout; while the empty
		// noview layout is shown, findViewById returns null, hence the check.
		EditText edittext = (EditText) findViewById(R.id.gw_user_list_keyword);
		if (edittext != null) {
			edittext.clearFocus();
			input.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
		}
	}

	/**
	 * ユーザ参照画面の制御クラス（ビジネスロジック部分）
	 */
	public class UserListController {

		/** ページ番号 */
		public String page = "";

		/** URL */
		public String url = "";

		/** エラー時のメッセージ */
		public String message = "";

		/** パーサ */
		public ProjectUserParser projects = new ProjectUserParser();

	//以下はGUI用の変数

		/** プロジェクトID */
		public String projectId = "";

		/** ユーザ検索キーワード */
		public String keyword = "";

		/** 選択中のプロジェクトの位置 */
		public int projectIndex = 0;

		/** アダプタ */
		public ImageListAdapter adapter = null;

		/** リスト */
		public List<ImageListItem> items = null;

		/** 画面 */
		public Activity activity;

		/**
		 * コンストラクタ
		 *
		 * @param p_activity アクティビティ
		 */
		public UserListController(final Activity p_activity) {
			// Kept so that nested listeners and the task can reach the screen without referring to
			// the outer instance.
			activity = p_activity;

			// A default result is set at once, so a caller that gets this screen back through the
			// back key still receives LogoutFlag false and the current session.
			Intent data = new Intent();
			data.putExtra("LogoutFlag", false);
			data.putExtra("ErrorMsg", "");
			data.putExtra("LibCommon", getLibCommon());
			p_activity.setResult(RESULT_OK, data);
		}

		/**
		 * プロジェクトユーザのパーサを返す
		 *
		 * @return プロジェクトユーザのパーサ
		 */
		public ProjectUserParser getProjects() {
			return projects;
		}

		/**
		 * ログインセッションをクリアし、ログアウト結果を設定する。
		 */
		public final void showErrorDialog(final String p_messege) {

			// セッションが無い場合はログアウト結果を設定して画面を閉じる
			if (getLibCommon() == null) {
				// Without a session the screen closes itself, handing the logout flag and message
				// to the calling screen's onActivityResult.
				Intent data = new Intent();
				data.putExtra("LogoutFlag", true);
				data.putExtra("ErrorMsg", p_messege);
				activity.setResult(RESULT_OK, data);
				activity.finish();
				return;
			}

			// 1) ログインセッションデータをクリアする
			getLibCommon().clearAllSessionData(activity);

			// 2) ログイン画面へ遷移する
			getLibCommon().setLogoutResult(activity, getLibCommon(), p_messege);
		}

		/**
		 * 共通ヘッダの「戻る」ボタンを拡張する
		 */
		public final void bindBackButton() {
			// button_back exists only in the list layout, so this must run after buildScreen's
			// setContentView.
			Button backButton = (Button) activity.findViewById(R.id.button_back);
			// Plain finish, so the default result set in the constructor reaches the caller.
			backButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					// 前の画面に戻る
					finish();
				}
			});
		}

		/**
		 * フッタを作成する
		 *
		 * @return フッタ
		 */
		@SuppressLint("InflateParams")
		public final View createFooter() {
			// The footer's button loads the next page: PageButtonListener(false) increments the
			// page number.
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.common_footer, null);
			Button btn = (Button) v.findViewById(R.id.btn_footer);
			btn.setText("次のメンバー");
			btn.setOnClickListener(new PageButtonListener(false));
			return v;
		}

		/**
		 * ヘッダを作成する
		 *
		 * @return ヘッダ
		 */
		@SuppressLint("InflateParams")
		public final View createHeader() {
			// The header's button loads the previous page: PageButtonListener(true) decrements it.
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.common_header, null);
			Button btn = (Button) v.findViewById(R.id.btn_header);
			btn.setText("前のメンバー");
			btn.setOnClickListener(new PageButtonListener(true));
			return v;
		}

		/**
		 * プロジェクトプルダウンを構築する
		 *
		 */
		public final void setupProjectSpinner() {

			// 1) プルダウンプロジェクト表示
			Spinner projectspinner = (Spinner) activity.findViewById(R.id.gw_user_list_project);

			// 2) プルダウン作成
			ArrayAdapter<String> projectadapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item);
			projectadapter.setDropDownViewResource(R.layout.common_dropdown_item);

			// 3) プルダウンリスナー
			projectspinner.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(final AdapterView<?> p_parent, final View p_view, final int p_position, final long p_id) {

					// 1) ユーザが選択したプロジェクトの位置を記憶
					setProjectIndex(p_position);
				}

				@Override
				public void onNothingSelected(final AdapterView<?> p_parent) {
					// 何もしない
				}
			});

			// 4) プルダウン設定
			projectadapter.add(getString(R.string.gw_user_all));
			// Position 0 holds the "all users" entry, so project i sits at position i + 1;
			// bindSearchButton subtracts 1 when mapping back.
			int projectcount = projects.getProjectCount();
			for (int i=0; i<projectcount; i++) {
				// setSelection below restores projectIndex, which onItemSelected keeps current
				// across the layout rebuilds done on every fetch.
				projectadapter.add(projects.getProjectName(i));
			}

			// 5) プルダウンに設定
			projectspinner.setAdapter(projectadapter);

			// 6)前回の記憶を復元
			projectspinner.setSelection(projectIndex);
		}

		/**
		 * 検索ボタンを拡張する
		 */
		public final void bindSearchButton() {
			Button searchbreaker = (Button) activity.findViewById(R.id.gw_user_list_search);
			searchbreaker.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View p_v) {

					// 1) ユーザが選択したプロジェクトからプロジェクトIDを取得
					Spinner projectspinner = (Spinner) activity.findViewById(R.id.gw_user_list_project);
					// Example: position 3 maps to getProjectId(2), the third project; position 0
					// clears the project filter.
					int index = projectspinner.getSelectedItemPosition();
					if (index == 0) {
						// a) プロジェクトで絞らない「ユーザーすべて」を選んだ場合はプロジェクトIDは空を設定
						setProjectId("");
					} else {
						// b) 「ユーザーすべて」以外を選択した場合はそのプロジェクトのインデックスから有効なプロジェクトIDを設定
						setProjectId(getProjects().getProjectId(index - 1));
					}

					// 2)  ユーザが入力したキーワードを取得
					EditText keywordbox = (EditText) activity.findViewById(R.id.gw_user_list_keyword);
					// An empty keyword means doInBackground sends no search_string.
					setKeyword(keywordbox.getText().toString());

					// 3) ユーザ一覧を読み込む
					// 再読み込みする
					updatePage("1");
					// Each new search restarts at page 1 rather than keeping the current page.
					startFetch();
				}
			});
		}

		/**
		 * キーワードを復元する
		 *
		 */
		public final void restoreKeyword() {

			// 1) キーワード入力欄表示
			EditText keywordbox = (EditText) activity.findViewById(R.id.gw_user_list_keyword);
			// buildScreen inflates a new layout on every fetch, so the last keyword is written
			// back into the new box; an empty one is left alone.
			if (!keyword.equals("")) {
				// a) 前回の記憶を復元
				keywordbox.setText(keyword);
			}
		}

		/**
		 * ユーザのリストを読み込む
		 */
		public final void fetchUserList() {

			// 1) ログアウトセッションチェック
			if (getLibCommon().isLoggedOut(activity) != 0) {
				// a) ログインセッションタイムアウトの場合
				showErrorDialog("");
			} else {
				// b) ログイン中の場合

				// 2) URL生成
				cancelListTask(GwUserList.this);
				// The earlier task is cancelled above before a new one is stored and executed with
				// (projectId, keyword, page), the order doInBackground reads p_params[0], [1] and
				// [2].
				url = getLibCommon().buildUrl(activity.getText(R.string.url_gw_user_list).toString());

				// 3) 自身のビューにリスト非同期タスクを設定
				setListTask(GwUserList.this, new UserListTask(activity, url));

				// 4) 非同期タスク起動
				getListTask(GwUserList.this).execute(projectId, keyword, getPage());
			}
		}

		/**
		 * 取得データをリスト設定
		 *
		 */
		public final void buildUserItems() {
			// 1) 管理リストの各値を設定する
			List<ProjectUserParser.UserRecord> idlist = projects.getUsers();
			// Items are ordered by each record's index, not by list order: for each position i the
			// whole list is searched for the record whose index equals i. Example: records with
			// indexes [1, 0] produce the index-0 user first. Records with a negative index, an
			// index not below the list size, or an empty user ID produce no row.
			int lsize = idlist.size();
			for (int i=0; i<lsize; i++) {
				ProjectUserParser.UserRecord user = null;
				for (int j=0; j<idlist.size(); j++) {
					// a) indexが照合した場合該当とする
					ProjectUserParser.UserRecord idwork = idlist.get(j);
					if (idwork.getIndex() >= 0 &&
						idwork.getIndex() == i) {
						user = idwork;
						break;
					}
				}

				if (user != null && !user.getUserId().equals("")) {
					// b) 一覧項目作成
					ImageListItem item = new ImageListItem();

					// ビットマップ設定
					boolean hasPhoto = user.getHasPhoto().equals("true");
					// The photo flag is compared to the string "true"; users without a photo get
					// the local placeholder bitmap, the others are only flagged remote for the
					// adapter.
					if (!hasPhoto) {
						item.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.member_noimage));
					}
					// The image URL field holds the user ID, which onItemClick reads back as the
					// key for findUserXml.
					item.setRemote(hasPhoto);

					// タイトル
					item.setTitle(user.getName());

					// サブタイトル
					item.setSubtitle(user.getProjectName());

					// ユーザID
					item.setImageUrl(user.getUserId());

					// items must already exist; buildScreen creates a new list just before calling
					// this.
					items.add(item);
				}
			}
		}

		/**
		 * このActivityのページ番号を返す
		 *
		 * @return このActivityのページ番号
		 */
		public String getPage() {
			return page;
		}

		/**
		 * このActivityのページ番号を設定する
		 *
		 * @param p_page このActivityのページ番号
		 */
		public void updatePage(final String p_page) {
			// Stored as a string; PageButtonListener parses it, falling back to 0.
			page = p_page;
		}

		/**
		 * ページ遷移ボタンのリスナー
		 */
		public class PageButtonListener implements OnClickListener {

			/** 前ボタンかどうか */
			public boolean forward;

			/**
			 * コンストラクタ
			 *
			 * @param p_forward 前ボタンかどうか
			 */
			public PageButtonListener(final boolean p_forward) {
				// true for the header's previous button, false for the footer's next button.
				forward = p_forward;
			}

			@Override
			public void onClick(final View p_view) {
				// 1) ページ番号の文字列を整数に変換する
				int pagenum = getLibCommon().parseIntOrDefault(getPage(), 0);

				// 2) ページ番号をインクリメントまたはデクリメント
				if (forward) {
					// a) 前ボタンが押された場合はページ番号を1デクリメントする
					if (pagenum > 1) {
						// Previous never goes below 1: page 3 becomes 2, page 1 stays 1.
						pagenum --;
					}
				} else {
					// b) 次ボタンが押された場合はページ番号を1インクリメントする
					if (pagenum > 0) {
						// Next increments only a valid page: 3 becomes 4, while 0 from an
						// unparsable page stays 0.
						pagenum ++;
					}
				}

				// 3) ページ番号を設定しユーザ一覧を読み込む
				updatePage(String.valueOf(pagenum));
				// The new number is stored before startFetch, which sends it as the page
				// parameter.
				startFetch();
			}
		}

		/**
		 * 画面構築する
		 *
		 */
		public final void buildScreen() {
			// The error page reuses the message parseStream stored.
			if (projects == null) {
				// a) 取得が失敗した場合、エラーを表示する
				getLibCommon().showErrorPage(activity, getLibCommon().getResultCode(), "メンバー一覧", message);
			} else {
				// b) プロジェクトユーザのXMLを解析した場合、画面を設定する。

				// 1) ソフトキーボードを常に隠す
				activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

				// 2) レイアウトをセットする
				activity.setContentView(R.layout.gw_user_list);

				// 3) 共通ヘッダ設定とリスナー設定を行う
				getLibCommon().setNaviContents(activity, BitmapFactory.decodeResource(getResources(), R.drawable.icon_gw_user), projects.getDisplayTitle(), 4);
				// The home button clears the activities above the home screen through
				// FLAG_ACTIVITY_CLEAR_TOP.
				getLibCommon().setNaviListeners(activity, new OnClickListener() {
					@Override
					public void onClick(final View p_v) {
						// a) ホーム画面に遷移
						Intent intent = new Intent(GwUserList.this, GwHome.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						getLibCommon().startActivityForResultChecked(getActivity(), intent, 0, true);
					}
				}, null);

				// 4) 共通ヘッダに「戻る」ボタンを追加し、リスナーを設定する
				bindBackButton();

				// 5) プロジェクトプルダウンを構築する。
				setupProjectSpinner();

				// 6) キーワードを復元する
				restoreKeyword();

				// 7) 検索ボタンを拡張する
				bindSearchButton();

				// 8) ユーザリストを取得できたなら表示する
				ListView uservlist = (ListView) activity.findViewById(R.id.gw_user_list);
				// With no users the list is hidden and the empty text shown; no header, footer or
				// adapter is set.
				if (projects.getUserCount() == 0) {
					// a) メンバーが0人のとき
					uservlist.setVisibility(View.GONE);
					TextView v = (TextView) activity.findViewById(R.id.gw_user_list_empty);
					v.setVisibility(View.VISIBLE);
				} else {
					// b) ユーザXMLを解析した場合、表示する。

					// 1) items作成
					items = new ArrayList<ImageListItem>();
					buildUserItems();

					// 2) ヘッダ設置
					// 現在2ページ目以降か？
					int pagenum = Integer.parseInt(projects.getPage());
					// The previous button appears only from page 2 on, judged by the page the
					// server reported. Since setContentView created a new ListView, header and
					// footer are never added twice, and both are added before setAdapter.
					if (pagenum > 1) {
						// a) 2ページ目以降の場合はヘッダを有効とする
						uservlist.addHeaderView(createHeader());
					}

					// 3) フッタ設置
					// 次のページがあるかないか？
					if (projects.getNextPage().equals("true")) {
						// b) 次のページが存在する場合はフッタを有効とする
						uservlist.addFooterView(createFooter());
					}

					// 4) アダプタ設置
					// async用イメージURLリソース
					String urlimg = getLibCommon().buildUrl(activity.getText(R.string.url_common_getuserimage).toString());
					Map<String, String> reqhds = getLibCommon().buildHeaders(activity);
					Map<String, String> reqprms = getLibCommon().getVersionParams();
					adapter = new ImageListAdapter(activity,
						R.layout.gw_user_list_line, R.id.gw_user_list_img, R.id.gw_user_list_text, R.id.gw_user_list_busho, items);
					// The loader gets the image URL, request headers and version parameters built
					// just above.
					adapter.createImageLoader(urlimg, reqhds, reqprms);
					uservlist.setAdapter(adapter);
					uservlist.setSelector(new PaintDrawable(ResourcesCompat.getColor(getResources(), R.color.darkgray, null)));

					// 5) リストのイベント設定
					uservlist.setOnItemClickListener(new OnItemClickListener() {

						// Holds the ID of the last tapped user.
						public String userid = "";

						@Override
						public void onItemClick(final AdapterView<?> p_parent, final View p_view, final int p_position, final long p_id) {
							// 選択したユーザIDを記憶する
							ListView listView = (ListView) p_parent;
							ImageListItem item = (ImageListItem) listView.getItemAtPosition(p_position);
							userid = item.getImageUrl();

							// パーサから記憶したユーザIDをキーとしてユーザを取り出す。
							String userxml = getProjects().findUserXml(userid);
							// A missing or empty detail XML means the user may not be shown, so
							// only a toast appears.
							if (userxml == null || userxml.equals("")) {
								Toast.makeText(getActivity(), "詳細表示する権限がありません。", Toast.LENGTH_SHORT).show();
							} else {
								// 遷移先は、取り出したユーザの詳細画面とする
								Intent intent = new Intent(GwUserList.this, GwUserView.class);
								// The detail screen gets the user ID and that user's XML from the
								// current parse.
								intent.putExtra("UserId", userid);
								intent.putExtra("Xml", userxml);
								getLibCommon().startActivityForResultChecked(getActivity(), intent, 0, false);
							}
						}
					});
				}
			}
		}

		/**
		 * 選択中のプロジェクトの位置を設定する
		 *
		 * @param p_projectindex プロジェクトの位置
		 */
		public void setProjectIndex(final int p_projectindex) {
			projectIndex = p_projectindex;
		}

		/**
		 * 検索対象のプロジェクトIDを設定する
		 *
		 * @param p_projectid プロジェクトID
		 */
		public void setProjectId(final String p_projectid) {
			projectId = p_projectid;
		}

		/**
		 * 検索キーワードを設定する
		 *
		 * @param p_keyword キーワード
		 */
		public void setKeyword(final String p_keyword) {
			keyword = p_keyword;
		}

		/**
		 * 画面のActivityを返す
		 *
		 * @return 画面のActivity
		 */
		public Activity getActivity() {
			return activity;
		}

		/**
		 * ユーザのリストを読み込む
		 */
		public void startFetch() {
			// Each fetch starts here; fetchUserList does the session check and the task swap.
			fetchUserList();
		}

		/**
		 * 非同期処理結果を解析する
		 *
		 * @param p_result 取得結果のストリーム
		 * @return サーバ側のリターンコード
		 */
		public final int parseStream(final InputStream p_result) {

			// 1) リターンコードを取得する
			int returncode = getLibCommon().mapResultCode(activity, getLibCommon().getResultCode());

			// 2) 前回の画面構成情報をクリアする
			message = "";
			// Earlier users are cleared first, so a failed or error response leaves no stale rows.
			projects.clearUsers();
			projects.clearUserRefs();

			// 3) 非同期処理結果をパースする
			if (p_result == null) {
				// XML取得に失敗した場合
				returncode = -1;
			} else {
				// パース処理
				switch (returncode) {
				// Runs on the background thread from doInBackground. Code 2 falls through to 10,
				// so both only read the server's message and leave the user list empty.
				case 2:

				case 10:
					// a) エラーメッセージ取得
					XmlParser localxmlparser = new XmlParser();
					message = getLibCommon().urlDecode(localxmlparser.parseText(p_result, "UTF-8", "result", "message"));
					break;
				// Code 7 also reads only the message, which handleResultCode later shows through
				// showErrorDialog.
				case 7:

					//  b) エラーメッセージ取得
					XmlParser unauthorizedxmlparser = new XmlParser();
					message = getLibCommon().urlDecode(unauthorizedxmlparser.parseText(p_result, "UTF-8", "result", "message"));
					break;
				// Any other code is parsed as the user list; a failed parse turns it into -1.
				default:
					// レスポンス結果としてxml解析を行う。
					if (!projects.parse(getLibCommon(), p_result)) {
						returncode = -1;
					}
				}
			}

			// 4) リソースを閉じる
			try {
				if (p_result != null) {
					// The stream is closed on every path, including those that read only the
					// message.
					p_result.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			return returncode;
		}

		/**
		 * リターンコードをチェックし、エラー時はエラー表示を行う。
		 *
		 * @param p_returncode リターンコード
		 * @return 画面構築を続ける場合はtrue
		 */
		public final boolean handleResultCode(final int p_returncode) {

			// Runs on the UI thread from onPostExecute; true lets buildScreen run.
			boolean procedure;

			// 1) リターンコードチェック
			switch (p_returncode) {
			// Codes 2 and 10 continue, so buildScreen runs with the list emptied in parseStream.
			case 2:
				procedure = true;
				break;
			// Code 4 is treated as a session error and goes into the logout flow.
			case 4:
				String emsg = getText(R.string.emsg_0002).toString();
				procedure = false;
				showErrorDialog(emsg);
				break;
			case 10:
				procedure = true;
				break;
			case 7:
				// パース時に取得できたエラーメッセージを表示させる
				procedure = false;
				showErrorDialog(message);
				break;
			// Codes 8 and -1 both open the error page, each with its own message; -1 covers a
			// missing stream and a failed parse.
			case 8:
				// エラー画面に遷移
				procedure = false;
				getLibCommon().showErrorPage(activity, getLibCommon().getResultCode(), getText(R.string.emsg_0000).toString(), getText(R.string.emsg_1000).toString());
				break;
			case -1:
				// エラー画面に遷移
				procedure = false;
				getLibCommon().showErrorPage(activity, getLibCommon().getResultCode(), getText(R.string.emsg_0000).toString(), getText(R.string.emsg_1001).toString());
				break;
			// Any code not listed continues to buildScreen.
			default:
				procedure = true;
			}

			return (procedure);
		}
	}

	/**
	 * ユーザ一覧の非同期取得
	 */
	@SuppressLint("StaticFieldLeak")
	public class UserListTask extends AsyncTask<String, Integer, Integer> {

		/** ダイアログ */
		public ProgressDialog progdialog = null;

		/** タスクが有効かどうか */
		public boolean active = true;

		/** アクティビティ */
		public Activity activity;

		/** URL */
		public String url;

		/**
		 * コンストラクタ
		 *
		 * @param p_url URL
		 */
		public UserListTask(final Activity p_activity, final String p_url) {
			// Held so onPreExecute can attach the progress dialog to this screen.
			activity = p_activity;
			url = p_url;
		}

		/**
		 * 接続処理のダイアログ表示を開始
		 */
		@Override
		public void onPreExecute() {
			// 1) 接続処理中のDialogをつくる
			progdialog = new ProgressDialog(activity);
			// The dialog is created on the UI thread before doInBackground starts, and is
			// dismissed in onPostExecute or onCancelled.
			progdialog.setMessage(getText(R.string.msg_nowloading).toString());
			progdialog.show();
		}

		@Override
		public Integer doInBackground(final String... p_params) {

			// 1) コマンドパラメータを設定する
			// typeは"list"を設定
			LinkedHashMap<String, String> commands = new LinkedHashMap<>();
			// LinkedHashMap keeps the parameters in insertion order: type, then the optional
			// project_id and search_string, then page, which is always sent.
			commands.put("type", "list");
			if (!p_params[0].equals("")) {
				commands.put("project_id", p_params[0]);
			}
			if (!p_params[1].equals("")) {
				commands.put("search_string", p_params[1]);
			}
			commands.put("page", p_params[2]);

			// 接続処理を実行する
			InputStream result = getLibCommon().fetchStreamWithRetry(activity, getListParams(), url, commands, 3);

			// 結果をパース処理
			int returncode = -1;

			// Without a controller the code stays -1 and the response is never parsed.
			if (getController(GwUserList.this) != null) {
				returncode = getController(GwUserList.this).parseStream(result);
			}

			// Called after parsing, on both paths above.
			getListParams().disconnect();

			return returncode;
		}

		@Override
		public void onPostExecute(final Integer p_returncode) {

			// 1) キャンセルされていない場合のみ
			if (active) {

				// 2) 画面構成処理開始
				if (getController(GwUserList.this) != null && getController(GwUserList.this).handleResultCode(p_returncode)) {
					// buildScreen runs before the dialog is dismissed, so the loading dialog stays
					// up while the layout is rebuilt.
					getController(GwUserList.this).buildScreen();
				}

				// 3) 接続中ダイアログ廃棄
				if (progdialog != null) {
					progdialog.dismiss();
				}
			}
		}

		@Override
		public void onCancelled() {
			// Marks the task inactive and closes its dialog, since onPostExecute will not run to
			// dismiss it.
			active = false;
			if (progdialog != null) {
				progdialog.dismiss();
			}
		}
	}
}
