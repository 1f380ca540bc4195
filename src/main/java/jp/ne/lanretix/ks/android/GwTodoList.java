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
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import androidx.core.content.res.ResourcesCompat;
import app.event.ProgressDialog;

import app.form.LoginSession;
import app.form.XmlParser;

import todo.TodoAdapter;
import todo.TodoItem;

import app.xml.TodoListParser;

import page.PageInfo;

public class GwTodoList extends Activity {
	
	public GwTodoList() {
		loadTask = null;
		completeTask = null;
		listPanel = null;
	}

	
	
	

	/**
	 * 通信処理で共有するオブジェクト。
	 */
	private static PageInfo session = null;

	/**
	 * TodoListPanel
	 */
	public TodoListPanel listPanel = null;

	/**
	 * 共通処理。
	 */
	private static LoginSession commonData = null;

	/**
	 * ToDo一覧の読込タスク。
	 */
	private TodoLoadTask loadTask = null;

	/**
	 * ToDo一覧のステータス更新タスク。
	 */
	private TodoStatusTask completeTask = null;

	/**
	 * 共通処理。
	 * 
	 * @return commonData
	 */
	public static LoginSession getCommonData() {
		// Static, so every instance and both tasks see the same login data; onCreate replaces it
		// on each creation and onActivityResult replaces it when a child screen returns one, so it
		// is null if the starting intent had no "LibCommon" extra.
		return commonData;
	}

	
	
	

	/**
	 * 通信処理で共有するオブジェクト。
	 * 
	 * @return session
	 */
	public static PageInfo getSession() {
		// Created once in onCreate and kept for the process; each task passes it to
		// fetchStreamWithRetry and calls disconnect on it once the response has been read.
		return session;
	}




	/**
	 * ToDoステータスの更新。
	 * 
	 * @param todoId
	 */
	public void completeTodo(String todoId) {
		// Until onCreate has built the panel this does nothing.
		if (listPanel != null)
			listPanel.completeTodo(todoId);
	}

	

	
	/**
	 * TodoView（閲覧画面）の起動。
	 * 
	 * @param todoId
	 */
	public void openTodo(String todoId) {
		if (listPanel != null)
			listPanel.openDetail(todoId);
	}

	/**
	 * 実行中のタスクをキャンセルする。
	 */
	private void cancelTasks() {
		// Clearing the fields after cancel lets the next loadList or completeTodo create a fresh
		// task instead of reusing a finished one, since an AsyncTask can run only once.
		if (loadTask != null) {
			loadTask.cancel(true);
		}
		loadTask = null;
		if (completeTask != null) {
			completeTask.cancel(true);
		}
		completeTask = null;
	}

	/**
	 * 起動した画面からのActivityResult。
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Child screens return updated login data, an error message, a logout flag and an optional
		// toast text; a logout takes precedence over reloading, and results other than RESULT_OK
		// leave the list as it is.
		boolean logoutFlag = false;
		String msg = "";
		if (data != null) {
			// Replaced only when present, so a child that returns no login data does not erase the
			// current one.
			LoginSession libCommon = (LoginSession) data.getSerializableExtra("LibCommon");
			if (libCommon != null)
				commonData = libCommon;
			if (data.getCharSequenceExtra("ErrorMsg") != null) {
				msg = data.getCharSequenceExtra("ErrorMsg").toString();
			}
			logoutFlag = data.getBooleanExtra("LogoutFlag", false);
			if (data.getCharSequenceExtra("resultMessage") != null) {
				Toast.makeText(this, data.getCharSequenceExtra("resultMessage").toString(), Toast.LENGTH_SHORT).show();
			}
		}
		if (listPanel != null) {
			if (logoutFlag) {
				// msg stays empty when the child sent no "ErrorMsg".
				listPanel.showErrorPage(msg);
			} else if (resultCode == Activity.RESULT_OK) {
				listPanel.setPage("1");
				listPanel.loadList();
			}
		}
	}

	/**
	 * ToDo一覧画面生成時の処理。
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, otherwise it
		// throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A placeholder layout; renderList swaps in the real list layout once data has arrived.
		setContentView(R.layout.noview);
		commonData = (LoginSession) this.getIntent().getSerializableExtra("LibCommon");
		if (session == null) {
			session = new PageInfo(0, 0, 0);
		}
		// A new instance starts with a null panel, so this builds one per activity instance.
		if (listPanel == null) {
			listPanel = new TodoListPanel(this);
		}
		// Without login data no request can be made, so the error page is shown with emsg_0002
		// instead of loading page 1.
		if (commonData == null) {
			listPanel.showErrorPage(this.getText(R.string.emsg_0002).toString());
		} else {
			listPanel.setPage("1");
			listPanel.loadList();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.basis, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Stops running requests before the default handling finishes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			cancelTasks();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem action_menu) {
		switch (action_menu.getItemId()) {
		// Reload always restarts at page 1.
		case R.id.menu_reload:
			if (listPanel != null) {
				listPanel.setPage("1");
				listPanel.loadList();
			}
			break;
		case R.id.menu_logout:
			if (listPanel != null) {
				// Saving empty strings clears the stored SSO cookie and domain before
				// showErrorPage clears the session and sets the logout result.
				commonData.saveSsoCookie(listPanel.activity, "");
				commonData.saveSsoDomain(listPanel.activity, "");
				listPanel.showErrorPage("");
			}
			break;
		}
		// Returning true marks every selected item as handled, including ones not matched above.
		return true;
	}

	
	
	
	
	
	
	
	
	/**
	 * ToDo一覧の読込タスク実装クラス。
	 */
	private class TodoLoadTask extends AsyncTask<String, Integer, Integer> {

		/**
		 * ProgressDialogオブジェクト。
		 */
		private ProgressDialog prog = null;

		/**
		 * 呼び出し元Activity。
		 */
		private Activity activity;

		/**
		 * 通信先URL。
		 */
		private String url;

		/**
		 * ダイアログを閉じるかどうかのフラグ。
		 */
		private boolean mDismiss = true;

		/**
		 * コンストラクタ。
		 * 
		 * @param activity
		 * @param url
		 */
		private TodoLoadTask(Activity activity, String url) {
			this.activity = activity;
			this.url = url;
		}

		/**
		 * プログレスダイアログの表示。
		 */
		@Override
		protected void onPreExecute() {
			prog = new ProgressDialog(activity);
			// onPreExecute runs on the UI thread, so the dialog is shown before the background
			// request starts.
			prog.setMessage(GwTodoList.this.getText(R.string.msg_nowloading).toString());
			prog.show();
		}

		/**
		 * 通信処理。
		 * 
		 * @param pageinfo
		 */
		@Override
		protected Integer doInBackground(String... pageinfo) {
			LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
			// LinkedHashMap keeps the parameters in insertion order, page before type.
			params.put("page", pageinfo[0]);
			params.put("type", pageinfo[1]);
			// 3 is passed as the retry argument; the result may be null, which parseResponse maps
			// to -1.
			InputStream resp = getCommonData().fetchStreamWithRetry(activity, session, this.url, params, 3);
			// -1 is kept when the panel is gone, and checkResultCode treats -1 as a server or
			// communication error.
			int resultCode = -1;
			if (listPanel != null)
				resultCode = listPanel.parseResponse(resp);
			// Disconnects only after the stream has been fully parsed.
			GwTodoList.getSession().disconnect();
			return resultCode;
		}

		/**
		 * 一覧表示画面の描画。
		 */
		@Override
		protected void onPostExecute(Integer resultCode) {
			// mDismiss is cleared only by onCancelled, so a cancelled load never renders.
			if (mDismiss) {
				// A false result means an error page has already been shown, so the list is not
				// drawn; the dialog is dismissed after drawing.
				if (listPanel != null && listPanel.checkResultCode(resultCode))
					listPanel.renderList();
				if (prog != null) {
					prog.dismiss();
				}
			}
		}

		/**
		 * プログレスダイアログの消去。
		 */
		@Override
		protected void onCancelled() {
			mDismiss = false;
			if (prog != null) {
				prog.dismiss();
			}
		}

	}

	/**
	 * ToDoのステータス更新実装クラス。
	 */
	private class TodoStatusTask extends AsyncTask<String, Integer, Void> {

		/**
		 * プログレスダイアログオブジェクト。
		 */
		private ProgressDialog prog = null;

		/**
		 * 呼び出し元Activity。
		 */
		private Activity activity;

		/**
		 * Todo完了時の結果メッセージ。
		 */
		private String resultMessage = "";

		/**
		 * 通信先URL。
		 */
		private String url;

		/**
		 * コンストラクタ。
		 * 
		 * @param activity
		 * @param url
		 */
		private TodoStatusTask(Activity activity, String url) {
			this.activity = activity;
			this.url = url;
		}

		/**
		 * プログレスダイアログの表示。
		 */
		@Override
		protected void onPreExecute() {
			prog = new ProgressDialog(activity);
			prog.setMessage(GwTodoList.this.getText(R.string.msg_nowact).toString());
			prog.show();
		}

		/**
		 * 通信処理。
		 * 
		 * @param todo_id
		 */
		@Override
		protected Void doInBackground(String... todo_id) {
			LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
			params.put("todo_id", todo_id[0]);
			params.put("status", todo_id[1]);
			InputStream resp = getCommonData().fetchStreamWithRetry(activity, session, this.url, params, 3);
			// With no response resultMessage stays empty, so the toast below shows an empty text.
			if (resp != null) {
				XmlParser parser = new XmlParser();
				// The server's text is read from the message element under result and URL-decoded
				// for display.
				resultMessage = getCommonData().urlDecode(
						parser.parseText(resp, "UTF-8", "result", "message"));
				try {
					resp.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			GwTodoList.getSession().disconnect();
			return null;
		}

		/**
		 * 結果メッセージの表示と一覧の再読込。
		 */
		@Override
		protected void onPostExecute(Void info) {
			if (prog != null) {
				prog.dismiss();
			}
			if (listPanel != null) {
				Toast.makeText(activity, resultMessage, Toast.LENGTH_SHORT).show();
				// The result code is read from the login data after the request and mapped to a
				// number; only 0 counts as success and reloads page 1, any other value leaves the
				// list unchanged.
				String result = getCommonData().getResultCode();
				int resultNumber = getCommonData().mapResultCode(activity, result);
				if (resultNumber != 0) {
					// エラーコード
				} else {
					// 処理完了
					listPanel.setPage("1");
					listPanel.loadList();
				}
			}
		}
	}

	
	/**
	 * ToDo一覧の画面生成。
	 */
	private class TodoListPanel {

		/**
		 * 通信先URL。
		 */
		private String listUrl = "";

		/**
		 * エラーメッセージ。
		 */
		private String errorMessage = "";

		/**
		 * Todo一覧から返却されたID群。
		 */
		private StringBuilder todoIds = new StringBuilder();

		/**
		 * Todo一覧から返却された内容。
		 */
		private TodoListParser todoData = new TodoListParser();

		/**
		 * 表示ページ。
		 */
		private String page = "";

		/**
		 * Todoのステータス。<br>
		 * 「未完了」と「完了」のTODOを判別するために利用する。
		 */
		private String status = "todo";

		/**
		 * 一覧表示用TodoAdapter。
		 */
		private TodoAdapter adapter = null;

		/**
		 * 一覧表示用項目リスト。
		 */
		private List<TodoItem> todo = null;

		/**
		 * 現在一覧処理中か否かのフラグ。
		 */
		private boolean isReady = true;

		/**
		 * 呼び出し元Activity。
		 */
		private Activity activity;

		/**
		 * コンストラクタ。
		 * 
		 * @param activity
		 */
		private TodoListPanel(Activity activity) {
			// Presets RESULT_OK with no logout and an empty message, so closing this screen
			// normally reports success with the current login data to the caller.
			this.activity = activity;
			Intent data = new Intent();
			data.putExtra("LogoutFlag", false);
			data.putExtra("ErrorMsg", "");
			data.putExtra("LibCommon", getCommonData());
			activity.setResult(Activity.RESULT_OK, data);
		}

		/**
		 * 戻るボタンのバインド処理。
		 */
		private void bindBackButton() {
			Button BackButton = (Button) activity.findViewById(R.id.button_back);
			BackButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// finish returns the result preset in the constructor.
					finish();
				}

			});
		}

		/**
		 * 完了ボタンのバインド処理。
		 * 
		 * 完了ボタンの表示。
		 */
		private void bindCompleteButton() {
			Button CompleteButton = (Button) activity.findViewById(R.id.button_complete);
			// The complete button appears only while incomplete items are shown; pressing it
			// switches to completed items and reloads from page 1.
			if (status.equals("todo")) {
				CompleteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						status = "complete";
						setPage("1");
						loadList();
					}

				});
			} else {
				CompleteButton.setVisibility(View.GONE);
			}
		}

		


		/**
		 * 新規ボタンのバインド処理。
		 */
		private void bindNewButton() {
			Button NewButton = (Button) activity.findViewById(R.id.button_new);
			NewButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Request code 0; when the editor returns RESULT_OK, onActivityResult reloads
					// page 1.
					Intent newIntent = new Intent(GwTodoList.this, GwTodoEdit.class);
					getCommonData().startActivityForResultChecked(activity, newIntent, 0, true);
				}
			});
		}

		/**
		 * ToDo一覧の描画。
		 */
		private void renderList() {
			if (todoData == null) {
				getCommonData().showErrorPage(activity, getCommonData().getResultCode(), "ToDo", errorMessage);
			} else {
				// TodoのIDを保持する文字列をクリア
				todoIds.setLength(0);
				// Replacing the layout discards old header and footer views, so the buttons are
				// bound again on every render.
				activity.setContentView(R.layout.gw_todo_list);
				getCommonData().setNaviContents(activity, BitmapFactory.decodeResource(getResources(), R.drawable.icon_gw_todo),
						todoData.getDisplayTitle(), 0);
				// The first listener opens the home screen with CLEAR_TOP; the second reloads page
				// 1.
				getCommonData().setNaviListeners(activity, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(GwTodoList.this, GwHome.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						GwTodoList.getCommonData().startActivityForResultChecked(activity, intent, 0,
								true);
					}
				}, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 1ページ目を指定してリクエスト
						GwTodoList.this.listPanel.setPage("1");
						loadList();
					}
				});
				bindBackButton();
				bindIncompleteButton();
				bindCompleteButton();
				bindNewButton();
				ListView todoListView = (ListView) activity.findViewById(R.id.gw_todo_list);

				// 表示件数が0件の場合は件数０件用のビューを表示させる
				if (todoData.getTodoCount() == 0) {
					todoListView.setVisibility(View.GONE);
					TextView todoEmpty = (TextView) activity.findViewById(R.id.gw_todo_list_empty);
					todoEmpty.setVisibility(View.VISIBLE);
				} else {
					// 表示データを設定
					todo = new ArrayList<TodoItem>();
					buildItems();

					// ページング処理：返ってきたページ指定が2以上の場合はヘッダー追加
					int pageInt = getCommonData().parseIntOrDefault(getPage(), 0);
					if (pageInt > 1) {
						todoListView.addHeaderView(createHeader());
					}

					// ページング処理：次ページ有無が"true"の場合はフッター追加
					if (todoData.getNextPage().equals("true")) {
						todoListView.addFooterView(createFooter());
					}

					adapter = new TodoAdapter(activity, R.layout.gw_todo_list_line, R.id.gw_todo_list_todo_name,
							R.id.gw_todo_list_category_name, R.id.gw_todo_list_rank, R.id.gw_todo_list_date,
							R.id.gw_todo_list_complete_button, todo, status.equals("complete") ? "gone" : "visible");
					todoListView.setAdapter(adapter);
					todoListView.setSelector(new PaintDrawable(ResourcesCompat.getColor(getResources(),
							R.color.darkgray, null)));
				}
			}
			// Reopens loadList for the next request once this render has finished.
			isReady = true;
		}

		/**
		 * フッターの生成。
		 */
		@SuppressLint("InflateParams")
		private View createFooter() {
			// Inflated without a parent, which is why the lint warning is suppressed.
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View footer = inflater.inflate(R.layout.common_footer, null);
			Button nextBtn = (Button) footer.findViewById(R.id.btn_footer);
			nextBtn.setText(R.string.gw_todo_list_next);
			nextBtn.setOnClickListener(new PageButtonListener(false));
			return footer;
		}

		/**
		 * ページボタン設定。
		 */
		private class PageButtonListener implements View.OnClickListener {

			/**
			 * ページング判定用フラグ。 True：ページ戻る（previous）、False：次のページ（next）
			 */
			boolean isPrev;

			/**
			 * コンストラクタ。
			 * 
			 * @param isPrev
			 *            ページング判定用フラグ。
			 */
			PageButtonListener(boolean isPrev) {
				this.isPrev = isPrev;
			}

			/**
			 * ページボタンの設定。
			 */
			@Override
			public void onClick(View v) {

				// An unparseable page yields 0.
				int page = getCommonData().parseIntOrDefault(getPage(), 0);
				// Previous stops at 1 and next moves only from a positive page: "2" becomes "1" or
				// "3", "1" stays "1" on previous, and 0 stays 0 either way.
				if (isPrev) {
					if (page > 1) {
						page--;
					}
				} else {
					if (page > 0) {
						page++;
					}
				}
				setPage(String.valueOf(page));
				loadList();
			}
		}

		/**
		 * ヘッダの生成。
		 */
		@SuppressLint("InflateParams")
		private View createHeader() {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View header = inflater.inflate(R.layout.common_header, null);
			Button prevBtn = (Button) header.findViewById(R.id.btn_header);
			prevBtn.setText(R.string.gw_todo_list_previous);
			prevBtn.setOnClickListener(new PageButtonListener(true));
			return header;
		}

		



		/**
		 * 一覧表示用アイテムのリストを構築する。
		 */
		private void buildItems() {
			// For each display position n from 0, the inner loop scans every entry for one whose
			// index equals n; if several match the last one wins, negative indexes never match,
			// and positions with no match or an empty ID are skipped, so the list follows index
			// order rather than parse order.
			List<TodoListParser.Todo> data = todoData.getTodos();
			// 表示順用のpositionまでループ
			for (int n = 0; n < data.size(); n++) {
				TodoListParser.Todo t = null;

				// Todoの一覧をループして一致するindexを取得
				for (int i = 0; i < data.size(); i++) {
					TodoListParser.Todo t2 = data.get(i);
					if (t2.getIndex() >= 0 && t2.getIndex() == n) {
						t = t2;
					}
				}
				// 対象がない場合は無視
				if (t != null && !t.getTodoId().equals("")) {
					TodoItem tmpItem = new TodoItem();

					// When the time-limit flag is "true" the not-specified text is shown;
					// otherwise a date of at least 8 characters is required.
					String limit = getString(R.string.gw_todo_notspecify);
					if (!t.getTimelimitFlag().equals("true")) {
						String tmpLimit = t.getTimelimitDate();
						if (tmpLimit == null || tmpLimit.length() < 8) {
							// An entry whose date is null or shorter than 8 characters is left out
							// of the list entirely, not shown without a date.
							continue;
						}
						// The first 8 characters split 4, 2 and 2 and are joined with slashes, so
						// characters c1 to c8 become "c1c2c3c4/c5c6/c7c8".
						limit = tmpLimit.substring(0, 4) + "/"
								+ tmpLimit.substring(4, 6) + "/"
								+ tmpLimit.substring(6, 8);
					}
					tmpItem.setTodoName(t.getTodoName());
					tmpItem.setCategory(t.getCategory());
					tmpItem.setRank(t.getRank());
					tmpItem.setRankColor(t.getRankColor());
					tmpItem.setLimit(limit);
					tmpItem.setTodoId(t.getTodoId());
					this.todo.add(tmpItem);
					// Builds a comma-separated ID list in display order, which openDetail passes
					// to the detail screen.
					if (todoIds.length() > 0) {
						todoIds.append(",");
					}
					todoIds.append(t.getTodoId());
				}
			}
		}

		/**
		 * ToDo一覧の取得。
		 */
		private void loadList() {
			// 前回リクエストの処理完了前に次のリクエストをさせないための制御
			if (!isReady) {
				// While a load is still pending, further requests are ignored.
				return;
			}
			isReady = false;
			// ここで改めてsessionの整合性を検証し、有効ならリクエストを開始する
			if (getCommonData().isLoggedOut(activity) != 0) {
				showErrorPage("");
			} else {
				// Any previous load is cancelled so only one load task is tracked at a time.
				if (loadTask != null) {
					loadTask.cancel(true);
				}
				loadTask = null;
				listUrl = getCommonData().buildUrl(activity.getText(R.string.url_gw_todo_list).toString());
				loadTask = new TodoLoadTask(activity, listUrl);
				// Sent as the page and type parameters of the request.
				loadTask.execute(getPage(), status);
			}
		}

		/**
		 * ToDoの状態更新。
		 * 
		 * @param todoId
		 */
		private void completeTodo(String todoId) {
			// ここで改めてsessionの整合性を検証し、有効ならリクエストを開始する
			if (getCommonData().isLoggedOut(activity) != 0) {
				showErrorPage("");
			} else {
				if (completeTask != null) {
					completeTask.cancel(true);
				}
				completeTask = null;
				// listUrl holds whichever URL was built last, list or complete.
				listUrl = getCommonData().buildUrl(activity.getText(R.string.url_gw_todo_complete).toString());
				completeTask = new TodoStatusTask(activity, listUrl);
				// The status sent is always "complete".
				completeTask.execute(todoId, "complete");
			}
		}

		/**
		 * ToDoの閲覧(TodoViewへ遷移)。
		 * 
		 * @param todoId
		 */
		private void openDetail(String todoId) {
			// Hands the detail screen the chosen item's XML plus the page's ID list so it need not
			// refetch.
			String xml = todoData.getTodoXml(todoId);
			Intent intent = new Intent(GwTodoList.this, GwTodoView.class);
			intent.putExtra("TodoId", todoId);
			intent.putExtra("TodoIds", todoIds.toString());
			intent.putExtra("Xml", xml);
			getCommonData().startActivityForResultChecked(activity, intent, 0, true);
		}

		/**
		 * InputStreamの解析。
		 * 
		 * @param content
		 * @return
		 */
		private int parseResponse(InputStream content) {
			int statusCode = -1;
			// The code comes from the login data's result code of the request just made, before
			// the body is read.
			statusCode = getCommonData().mapResultCode(activity, getCommonData().getResultCode());
			// Previous entries are cleared first, so a failed or error response leaves no stale
			// items.
			todoData.clearTodos();
			todoData.clearTodoIndex();
			// No stream means the request failed, reported as -1.
			if (content == null) {
				statusCode = -1;
			} else {
				// For codes 2, 10 and 7 only the server's message is read, not a list;
				// checkResultCode accepts 2 and 10 but shows 7 as an error page.
				if (statusCode == 2 || statusCode == 10) {
					XmlParser parser = new XmlParser();
					errorMessage = getCommonData().urlDecode(
							parser.parseText(content, "UTF-8", "result", "message"));
				} else if (statusCode == 7) {
					// エラーの場合
					XmlParser parser = new XmlParser();
					errorMessage = getCommonData().urlDecode(
							parser.parseText(content, "UTF-8", "result", "message"));
				} else {
					// A parse failure turns any other code into -1.
					if (!todoData.parse(getCommonData(), content)) {
						statusCode = -1;
					}
				}
			}

			// ストリームの開放を行う
			if (content != null) {
				try {
					content.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return statusCode;
		}

		/**
		 * 取得結果別の処理。
		 * 
		 * @param statusCode
		 * @return
		 */
		private boolean checkResultCode(int statusCode) {
			// 0, 2, 10 and any unlisted code return true and let the list render; 4, 7, 8 and -1
			// show an error page and return false.
			boolean bRet = true;
			switch (statusCode) {
			case 0:
				break;
			case 2:
				break;
			case 4:
				// The same message as when onCreate finds no login data.
				showErrorPage(getText(R.string.emsg_0002).toString());
				bRet = false;
				break;
			case 10:
				break;
			// エラーメッセージ独自
			case 7:
				showErrorPage(errorMessage);
				bRet = false;
				break;
			case 8:
				// 8 and -1 both use the common error page with emsg_0000 as its title and differ
				// only in the detail message.
				getCommonData().showErrorPage(activity, getCommonData().getResultCode(),
						getText(R.string.emsg_0000).toString(), getText(R.string.emsg_1000).toString());
				bRet = false;
				break;
			// サーバーエラー／通信エラー
			case -1:
				getCommonData().showErrorPage(activity, getCommonData().getResultCode(),
						getText(R.string.emsg_0000).toString(), getText(R.string.emsg_1001).toString());
				bRet = false;
				break;
			default:
				break;
			}
			return bRet;
		}

		/**
		 * The parameter shadows the errorMessage field, so callers choose the text shown.
		 */
		private void showErrorPage(String errorMessage) {
			if (getCommonData() == null) {
				// Without login data the static form is used with no session to clear.
				LoginSession.setLogoutResult(activity, null, errorMessage);
				return;
			}
			// Session data is cleared before the logout result is set with the same static login
			// data.
			getCommonData().clearAllSessionData(activity);
			getCommonData().setLogoutResult(activity, commonData, errorMessage);
		}

		/**
		 * 未完了ボタンのバインド処理。
		 */
		private void bindIncompleteButton() {
			Button IncompleteButton = (Button) activity.findViewById(R.id.button_incomplete);
			// Mirrors bindCompleteButton: shown only in the completed view, switching back to
			// incomplete items from page 1.
			if (status.equals("complete")) {
				IncompleteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						status = "todo";
						setPage("1");
						loadList();
					}

				});
			} else {
				IncompleteButton.setVisibility(View.GONE);
			}
		}

		/**
		 * ページの取得。
		 * 
		 * @return
		 */
		private String getPage() {
			return page;
		}

		/**
		 * ページの設定。
		 * 
		 * @param page
		 */
		private void setPage(String page) {
			this.page = page;
		}
	}
}
