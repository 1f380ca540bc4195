/*
 * Shows a screen for choosing topic filter conditions: a department, a type and a keyword.
 * onCreate takes the session from the launching intent and asks ConditionController to load the
 * choices. TopicLoadTask downloads and parses them off the UI thread through the static PageInfo,
 * then, unless it was cancelled, checks the result code and builds the screen. The current choices
 * are read from and written to stored user values under "gw_topic_filter", and the Set and Reset
 * buttons return RESULT_OK with the session and the catalog's today value. The session and
 * PageInfo are static fields, so every instance of this screen shares them.
 */
package jp.ne.lanretix.ks.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import page.PageInfo;
import app.xml.ProjectCatalog;
import app.form.LoginSession;
import app.form.XmlParser;
import app.event.ProgressDialog;

import java.io.IOException;
import java.io.InputStream;

/**
 * 絞り込み検索をするクラスです。
 */
public class GwTopicFilterCondition extends Activity {
	/**
	 * 共通処理クラスです。
	 */
	public static LoginSession libCommon = null;

	/**
	 * 通信処理クラスです。
	 */
	public static PageInfo api = null;

	/**
	 * バックグラウンドで動作する処理クラス（データロード用）です。
	 */
	public TopicLoadTask task = null;

	/**
	 * 画面の制御をする処理クラスです。
	 */
	public ConditionController controller = null;

	/**
	 * 実行中のタスクを中断します。
	 */
	public final void cancelTask() {
		// cancel(true) makes the task run onCancelled instead of onPostExecute, so a result that
		// arrives later does not rebuild the screen; the field is cleared either way.
		if (task != null) {
			task.cancel(true);
		}
		task = null;
	}

	/**
	 * Runs when a screen started from here returns. A returned session replaces the shared one; a
	 * logout flag ends this screen with the returned message, otherwise the choices are loaded
	 * again.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		String errorMsg = "";
		boolean logout = false;

		if (data != null) {
			LoginSession temp = (LoginSession) data.getSerializableExtra("LibCommon");

			if (temp != null) {
				libCommon = temp;
			}

			if (data.getCharSequenceExtra("ErrorMsg") != null) {
				errorMsg = data.getCharSequenceExtra("ErrorMsg").toString();
			}

			if (data.getBooleanExtra("LogoutFlag", false)) {
				logout = true;
			}
		}

		if (controller != null) {
			if (logout) {
				controller.finishWithMessage(errorMsg);
			} else {
				controller.fetchData();
			}
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// タイトルを非表示にする
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.setContentView(R.layout.noview);

		// The controller built below puts this session into its default result, so the session has
		// to be read first; with no session the screen ends with a message instead of loading.
		libCommon = (LoginSession) this.getIntent().getSerializableExtra("LibCommon");

		if (api == null) {
			api = new PageInfo(0, 0, 0);
		}

		if (controller == null) {
			controller = new ConditionController(this);
		}

		if (libCommon == null) {
			controller.finishWithMessage(this.getText(R.string.emsg_0002).toString());
		} else {
			controller.fetchData();
		}
	}

	/**
	 * オプションメニューを作成します。
	 * 
	 * @param menu メニューオブジェクト
	 * @return メニューオブジェクトを生成したかどうか
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);

		getMenuInflater().inflate(R.menu.basis, menu);

		return true;
	}

	/**
	 * Pressing Back stops any load in progress before the default handling, so its progress dialog
	 * is dismissed and its result is not rendered.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// BACKキー
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			cancelTask();
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * オプションメニューから、項目が選択された時の処理をします。
	 * 
	 * @param item　選択されたメニュー
	 * @return 選択されたメニューの処理が行われたかどうか
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Every item returns true, including unknown ones, so the menu event is always treated as
		// handled.
		switch (item.getItemId()) {
			case R.id.menu_logout:
				// ログアウト
				if (controller != null) {
					// Logging out blanks the stored login id and password before the session data
					// is cleared.
					libCommon.saveLoginId(controller.activity, "");
					libCommon.savePassword(controller.activity, "");

					controller.finishWithMessage("");
				}
				break;
			case R.id.menu_reload:
				// リロード
				if (controller != null) {
					controller.fetchData();
				}
				break;
			default :
				break;
		}
		return true;
	}

	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Each focus change takes focus away from the keyword field and hides the soft keyboard;
		// the null check covers a layout without that field.
		InputMethodManager inputMgr = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		EditText editText = (EditText) this.findViewById(R.id.gw_topic_fc_edittext);

		if (editText != null) {
			editText.clearFocus();
			inputMgr.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}
	}

	/**
	 * 表示しているActivityを制御します。
	 */
	public class ConditionController {
		/**
		 * アクセスするURLです。
		 */
		public String pjId = "";

		/**
		 * メッセージです。
		 */
		public String message = "";

		/**
		 * 取得した絞り込み条件のデータです。
		 */
		public ProjectCatalog topics = null;

		/**
		 * 連打を防ぐためのフラグです。
		 */
		public boolean canLoad = true;

		/**
		 * 「全て」と表示すべき文字列が格納されています。
		 */
		public String allLabel = GwTopicFilterCondition.this.getResources().getText(R.string.gw_topic_all).toString();

		/**
		 * コンストラクタです。
		 * 
		 * @param activity 対象とするActivity
		 */
		public ConditionController(final Activity activity) {
			// Sets a default result of RESULT_CANCELED with no logout, an empty message and the
			// session, so leaving without Set or Reset hands the caller the session unchanged.
			this.activity = activity;
			Intent intent = new Intent();
			intent.putExtra("LogoutFlag", false);
			intent.putExtra("ErrorMsg", "");
			intent.putExtra("LibCommon", libCommon);
			activity.setResult(RESULT_CANCELED, intent);
		}

		/**
		 * 制御している画面です。
		 */
		public Activity activity;

		/**
		 * データをロードします。
		 */
		public final void fetchData() {
			// Guards against repeated taps. The flag is cleared here and restored when the load
			// task finishes or is cancelled.
			if (canLoad) {
				canLoad = false;
				// A non-zero answer from the logout check ends the screen instead of starting a
				// load.
				if (libCommon.isLoggedOut(activity) != 0) {
					this.finishWithMessage("");
					return;
				}

				// Any earlier task is cancelled so that only the newest one can render its result.
				if (task != null) {
					task.cancel(true);
				}
				task = null;

				// --------------------------------------------------
				// URL
				// --------------------------------------------------
				pjId = libCommon.buildUrl(activity.getText(R.string.url_gw_topic_filter)
						.toString());

				// The task gets the activity and the full URL built from the filter resource; the
				// parsed data lands in topics through parseStream.
				task = new TopicLoadTask(activity, pjId);
				task.execute();
			}
		}

		/**
		 * 設定ファイルの情報を取得します。
		 * 
		 * @param tagName タグの名称
		 * @return タグの持つ文字列
		 */
		public final String getFilterValue(final String tagName) {
			// Reads one stored filter value, for example "GWTOPIC_TYPE", from "gw_topic_filter";
			// the Set and Reset buttons write the same keys.
			return libCommon.getPreference(activity, "gw_topic_filter", tagName);
		}

		/**
		 * メッセージを共通処理に渡して画面を終了します。
		 * 
		 * @param message メッセージ本文
		 */
		public final void finishWithMessage(final String message) {
			// Without a session the static form is called with null and nothing is cleared;
			// otherwise all session data is cleared before the logout result is set.
			if (libCommon == null) {
				LoginSession.setLogoutResult(activity, null, message);
				return;
			}
			libCommon.clearAllSessionData(this.activity);
			libCommon.setLogoutResult(this.activity, libCommon, message);
		}

		/**
		 * データをもとに画面を構築します。
		 */
		public final void buildScreen() {
			// The screen is built only when the catalog has a non-empty display title; otherwise
			// the error page shows message, which parseStream set to the default text or to the
			// server's message for codes 9, 2, 10 and 7.
			if (topics != null && !topics.getDisplayTitle().equals("")) {

				activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

				// --------------------------------------------------
				// Content View
				// --------------------------------------------------
				activity.setContentView(R.layout.gw_topic_filter_condition);

				// set title image
				libCommon.setNaviContents(activity,
						BitmapFactory.decodeResource(GwTopicFilterCondition.this
								.getResources(), R.drawable.icon_gw_topic),
						this.topics.getDisplayTitle(),
						4);

				// The first listener opens GwHome with FLAG_ACTIVITY_CLEAR_TOP, whose result comes
				// back through onActivityResult; the second reloads through fetchData, which
				// ignores taps while a load is running.
				libCommon.setNaviListeners(activity,
						new View.OnClickListener() {
							@Override
							public void onClick(final View view) {
								Intent intent = new Intent(
										GwTopicFilterCondition.this,
										GwHome.class);

								// フラグ
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

								libCommon.startActivityForResultChecked(activity, intent, 0, true);
							}
						}
						,
						new View.OnClickListener() {

							@Override
							public void onClick(final View v) {

								fetchData();
							}
						}
						);

				// --------------------------------------------------
				// Bind Parts
				// --------------------------------------------------
				// 戻るボタン
				this.bindBackButton();

				// 設定ボタン
				this.bindSetButton();

				// リセットボタン
				this.bindResetButton();

				// 所属
				bindDepartmentSpinner(getFilterValue("GWTOPIC_PJID"));

				// 種別
				bindTypeSpinner(getFilterValue("GWTOPIC_TYPE"));

				// キーワード
				bindKeyword(getFilterValue("GWTOPIC_KEYWORD"));
			} else {
				libCommon.showErrorPage(activity,
						libCommon.getResultCode(),
						GwTopicFilterCondition.this.getText(R.string.gw_topic_title).toString(),
						message);

				libCommon.onLoginResult(
						4,
						GwTopicFilterCondition.this.getText(R.string.emsg_0004).toString(),
						message);
			}
			// canLoad is set back to true here and also when the load task ends or is cancelled.
			canLoad = true;
		}

		/**
		 * 戻るボタンをバインドします。
		 */
		public final void bindBackButton() {
			// This button finishes with the RESULT_CANCELED default that the constructor set.
			Button backButton = (Button) activity.findViewById(R.id.gw_topic_fc_back);
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					GwTopicFilterCondition.this.finish();
				}
			});
		}

		/**
		 * 設定の入ったドロップダウンのアダプタをバインドします。
		 * 
		 * @param department 選択すべき所属名
		 */
		public final void bindDepartmentSpinner(final String department) {
			Spinner departmentSpinner = (Spinner) this.activity.findViewById(R.id.gw_topic_fc_department);
			ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
					this.activity, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(R.layout.common_dropdown_item);

			// The spinner lists the catalog's projects in order, so position i is project i. The
			// last project whose id equals the stored id is selected; with no match, position 0 is
			// selected.
			int setDefault = 0;
			for (int i = 0; i < this.topics.projectCount(); i++) {
				if (this.topics.getProject(i).getProject().getId().equals(department)) {
					setDefault = i;
				}
				adapter.add(this.topics.getProject(i).getProject().getName());
			}

			departmentSpinner.setAdapter(adapter);
			departmentSpinner.setSelection(setDefault);
		}

		/**
		 * キーワードを入力欄に設定します。
		 * 
		 * @param keyword キーワード文字列
		 */
		public final void bindKeyword(final String keyword) {
			EditText editText = (EditText) this.activity.findViewById(R.id.gw_topic_fc_edittext);
			editText.setText(keyword);
		}

		/**
		 * リセットボタンをバインドします。
		 */
		public final void bindResetButton() {
			Button button = (Button) activity.findViewById(R.id.gw_topic_fc_reset);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// Reset blanks all three stored filter values and returns RESULT_OK, so the
					// caller gets the same extras as after Set but with no filter kept.
					libCommon.saveUserInfoValue(activity, "gw_topic_filter", "GWTOPIC_PJID", "");
					libCommon.saveUserInfoValue(activity, "gw_topic_filter", "GWTOPIC_TYPE", "");
					libCommon.saveUserInfoValue(activity, "gw_topic_filter", "GWTOPIC_KEYWORD", "");

					Intent intent = new Intent();
					intent.putExtra("LogoutFlag", false);
					intent.putExtra("ErrorMsg", "");
					intent.putExtra("LibCommon", libCommon);
					intent.putExtra("Today", topics.getToday());
					activity.setResult(RESULT_OK, intent);

					activity.finish();
				}
			});
		}

		/**
		 * 設定ボタンをバインドします。
		 */
		public final void bindSetButton() {
			Button button = (Button) this.activity.findViewById(R.id.gw_topic_fc_set);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					String department = "";
					int selectedDepartment = ((Spinner) activity
							.findViewById(R.id.gw_topic_fc_department)).getSelectedItemPosition();

					// The server's department list begins with its own "all" entry, so the spinner
					// position is used directly as the department index. Only positions above 0
					// store a project id; position 0 writes an empty id.
					if (selectedDepartment > 0) {
						department = topics.getProject(selectedDepartment).getProject().getId();
					}

					libCommon.saveUserInfoValue(activity, "gw_topic_filter", "GWTOPIC_PJID", department);

					String type = "";
					int selectedType = ((Spinner) activity
							.findViewById(R.id.gw_topic_fc_type)).getSelectedItemPosition();
					// The type spinner has the all label at position 0, so position p maps to type
					// p - 1; with types A and B, position 2 stores B's id and position 0 stores an
					// empty type.
					if (selectedType > 0) {
						type = topics.getType(selectedType - 1).getTypeId();
					}

					libCommon.saveUserInfoValue(activity, "gw_topic_filter", "GWTOPIC_TYPE", type);

					EditText editText = (EditText) activity
							.findViewById(R.id.gw_topic_fc_edittext);
					// The keyword is stored exactly as typed, including an empty string.
					String keyword = editText.getText().toString();

					libCommon.saveUserInfoValue(activity, "gw_topic_filter", "GWTOPIC_KEYWORD", keyword);

					// The result carries the session and the catalog's today value with RESULT_OK,
					// replacing the RESULT_CANCELED default set by the constructor.
					Intent intent = new Intent();
					intent.putExtra("LogoutFlag", false);
					intent.putExtra("ErrorMsg", "");
					intent.putExtra("LibCommon", libCommon);
					intent.putExtra("Today", topics.getToday());
					activity.setResult(RESULT_OK, intent);

					activity.finish();
				}
			});
		}

		/**
		 * 設定の入ったドロップダウンのアダプタをバインドします。
		 * 
		 * @param type 選択すべき種別名称
		 */
		public final void bindTypeSpinner(final String type) {
			Spinner typeSpinner = (Spinner) this.activity.findViewById(R.id.gw_topic_fc_type);
			ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
					this.activity, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(R.layout.common_dropdown_item);

			// Position 0 holds the all label, so type i sits at position i + 1; with types A and B
			// and a stored id equal to B's, the list reads all, A, B and position 2 is selected.
			// An id matching no type leaves position 0.
			int setDefault = 0;
			adapter.add(this.allLabel);

			for (int i = 0; i < this.topics.typeCount(); i++) {
				if (this.topics.getType(i).getTypeId().equals(type)) {
					setDefault = i + 1;
				}
				adapter.add(this.topics.getType(i).getTypeName());
			}

			typeSpinner.setAdapter(adapter);
			typeSpinner.setSelection(setDefault);
		}

		/**
		 * 受け取ったストリームを解析します。
		 * 
		 * @param res ストリーム
		 * @return レスポンスコード（ストリームが無い時や解析に失敗した時は -1）
		 */
		public final int parseStream(final InputStream res) {
			// レスポンスコードを取得する
			int resultCode = libCommon.mapResultCode(activity, libCommon.getResultCode());

			// A fresh catalog replaces the old one before parsing, so an error or failed response
			// never leaves earlier data in place; message is reset to the default text for the
			// same reason.
			topics = new ProjectCatalog();

			message = activity.getText(R.string.msg_data_default).toString();

			if (res != null) {
				// Codes 9, 2, 10 and 7 carry an XML result whose message element is URL-decoded
				// into message; any other code is parsed as catalog data, and a parse failure
				// turns the code into -1, as does a missing stream.
				switch (resultCode) {
					case 9:
					case 2:
					case 10:
						// メッセージを取得する
						XmlParser errorParser = new XmlParser();
						message = libCommon.urlDecode(errorParser.parseText(res, "UTF-8", "result",
								"message"));
						break;
					case 7:
						// メッセージを取得する
						errorParser = new XmlParser();
						message = libCommon.urlDecode(errorParser.parseText(res, "UTF-8", "result",
								"message"));
						break;
					default:
						// データを解析する
						if (!topics.parse(libCommon, res)) {
							resultCode = -1;
						}
						break;
				}
			} else {
				resultCode = -1;
			}

			// done resource
			if (res != null) {
				// The stream is closed on every path where it exists; a close failure is only
				// printed and does not change the returned code.
				try {
					res.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			return resultCode;
		}

		/**
		 * サーバからの結果を見て実行可否を判断します。
		 * 
		 * @param resultCode 実行コード
		 * @return 実行可否判定
		 */
		public final boolean handleResultCode(final int resultCode) {
			// Result Check
			boolean result = true;
			// Returning false keeps buildScreen from running. Codes -1 and 8 show an error page
			// with different texts, 4 ends the screen with the no-session message and 7 ends it
			// with the server message; every other code, including 9, 2 and 10, goes on to
			// buildScreen, which shows message on its error path when the catalog has no title.
			switch (resultCode) {
				case -1:
					result = false;

					libCommon.showErrorPage(activity,
							libCommon.getResultCode(),
							GwTopicFilterCondition.this.getText(R.string.emsg_0000).toString(),
							GwTopicFilterCondition.this.getText(R.string.emsg_1001).toString());
					break;
				case 4:
					result = false;

					finishWithMessage(GwTopicFilterCondition.this.getText(R.string.emsg_0002).toString());
					break;
				case 7:
					// Default Message.
					result = false;

					finishWithMessage(message);
					break;
				case 8:
					result = false;

					libCommon.showErrorPage(activity,
							libCommon.getResultCode(),
							GwTopicFilterCondition.this.getText(R.string.emsg_0000).toString(),
							GwTopicFilterCondition.this.getText(R.string.emsg_1000).toString());
					break;
				default :
					break;
			}
			return result;
		}
	}

	/**
	 * バックグラウンドで処理する内容が記述されています。
	 */
	@SuppressLint("StaticFieldLeak")
	public class TopicLoadTask extends AsyncTask<String, Integer, Integer> {
		/**
		 * タスクが実行中かどうかをを判定するフラグです
		 */
		public boolean active = true;

		/**
		 * 読み込み中であることを案内するダイアログです。
		 */
		public ProgressDialog progressDialog = null;

		/**
		 * 対象とするActivityです。
		 */
		public Activity activity;
		
		/**
		 * アクセスすべきURLです。
		 */
		public String url;
		
		/**
		 * コンストラクタです。
		 * 
		 * @param activity 対象とするActivity
		 * @param url アクセスすべきURL
		 */
		public TopicLoadTask(final Activity activity, final String url) {
			this.activity = activity;
			this.url = url;
		}

		/**
		 * データを取得します。
		 * 
		 * @return レスポンスコード
		 */
		@Override
		public Integer doInBackground(final String... params) {
			// The code stays -1 when there is no controller; parseStream runs here on the worker
			// thread, so topics and message are filled before onPostExecute reads them, and the
			// shared connection is closed after parsing.
			int resultCode = -1;
			InputStream res = libCommon.fetchStreamWithRetry(activity,
					api,
					url,
					null,
					3);

			if (controller != null) {
				resultCode = controller.parseStream(res);
			}

			// resource done
			api.disconnect();

			return resultCode;
		}

		/**
		 * 処理が終了したあとの処理です。
		 * 
		 * @param resultCode 実行可否のコード情報
		 */
		@Override
		public void onPostExecute(final Integer resultCode) {

			// バックグラウンドで動作中の時のみ、レンダリングを行う
			if (active) {

				// Runs on the UI thread and renders only while active, which onCancelled clears.
				// canLoad is restored even when the result code stops the screen build.
				if (controller != null) {
					if (controller.handleResultCode(resultCode)) {
						controller.buildScreen();
					}
					controller.canLoad = true;
				}

				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}

		/**
		 * キャンセルされた時の処理です。
		 */
		@Override
		public void onCancelled() {
			// Clearing active keeps onPostExecute from rendering; canLoad is restored so a later
			// reload can start, and the loading dialog is closed.
			this.active = false;

			if (controller != null) {
				controller.canLoad = true;
			}

			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}

		/**
		 * 処理開始前のロードダイアログの準備をします。
		 */
		@Override
		public void onPreExecute() {

			// ロードダイアログ
			progressDialog = new ProgressDialog(this.activity);
			// The loading dialog is shown before the download starts and is dismissed by
			// onPostExecute or onCancelled.
			progressDialog.setMessage(GwTopicFilterCondition.this.getText(R.string.msg_nowloading).toString());
			progressDialog.show();
		}
	}
}
