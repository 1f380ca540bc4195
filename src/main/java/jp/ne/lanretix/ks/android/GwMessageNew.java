/*
 * Runs a screen for composing a message to chosen users. onCreate takes the session (LoginSession)
 * from the launching Intent and starts a SubmitTask with no parameters; MessageFormController
 * parses the reply into a MessageEditForm, and when that load is accepted setupView swaps in the
 * real layout and wires the buttons and both spinners. Changing the group type starts a
 * GroupListTask that refills the group spinner. Recipients live in the activity's members list,
 * which is filled from the launching Intent and from the member selection screen (request code
 * 11), and trimmed by the remove button. Pressing register validates the input, sets the
 * controller mode to 3 and sends the form through a new SubmitTask, whose reply becomes this
 * screen's result; both task types share the static session and PageInfo client and disconnect the
 * client after each call.
 */
package jp.ne.lanretix.ks.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.event.ProgressDialog;

import app.form.LoginSession;
import app.form.XmlParser;

import app.xml.Member;
import app.xml.MessageEditForm;
import app.xml.RecordHolder;

import page.PageInfo;

/**
 * The session and API client are static, so every instance and both tasks use the same objects;
 * onCreate replaces the session on each launch, while the client is created only once.
 */
public class GwMessageNew extends Activity
{
	/*	変数定義	*/

	/*  共通情報引き回し用クラス  */
	public static LoginSession commonData   = null;

	/*	API実行用クラス	*/
	public static PageInfo apiClient	= null;

	/*	非同期タスク	*/
	public SubmitTask      submitTask      = null;			/*	入力値送信処理	*/
	/**
	 * At most one task of each kind is kept: starting a new one cancels and replaces the previous
	 * one, and the back key cancels both and clears these fields.
	 */
	public GroupListTask	groupListTask	= null;			/*	グループリスト取得処理	*/

	/*	フォーム表示用	*/
	public MessageFormController controller	= null;

	/**
	 * Recipients in display order. displayMembers draws one CheckBox per entry in this order, and
	 * the remove button relies on that to match table row i to member i. setMembersFromRecords
	 * swaps in a new list object, while clearMembers and the remove button change this list in
	 * place.
	 */
	public List<Member>	members			= new ArrayList<Member>();	/*	選択されたユーザーリスト	*/

	/**
	 * Both fall back to an empty string when the Intent lacks them; only when both are non-empty
	 * does the screen preselect the second group type and prefill recipients.
	 */
	public String			selectId		= "";			/*	呼出元アプリケーションから受け取ったユーザー情報(受信者指定時に送信メッセージ画面を開いた時)	*/
	public String			selectName		= "";			/*	呼出元アプリケーションから受け取ったユーザー情報(受信者指定時に送信メッセージ画面を開いた時)	*/

	/*  メソッド  */

	/*  別クラスからメンバにアクセスさせるためのアクセサメソッド  */
	/*　メンバー（選択ユーザーリスト）　読み込み　*/
	public static List getMembers(GwMessageNew instance) {
		// These static accessors take the activity explicitly so the inner classes reach its
		// fields through GwMessageNew.this; getMembers hands back the live list itself, so changes
		// through it affect the screen's state.
		return instance.members;
	}

	/*	非同期タスク（グループリスト取得）　読み込み　*/
	public static GroupListTask getGroupListTask(GwMessageNew instance) {
		return instance.groupListTask;
	}

	/*	非同期タスク（登録処理）　読み込み	*/
	public static SubmitTask  getSubmitTask(GwMessageNew instance) {
		return instance.submitTask;
	}

	/*	画面表示	*/
	public static MessageFormController getController(GwMessageNew instance) {
		return instance.controller;
	}

	/*	選択者ID	*/
	public static String getSelectId(GwMessageNew instance) {
		return instance.selectId;
	}

	/*	選択者名	*/
	public static String getSelectName(GwMessageNew instance) {
		return instance.selectName;
	}

	/*	メンバ（選択ユーザーリスト）　書き込み　*/
	public static void setMembers(GwMessageNew instance, List members) {
		instance.members = members;
	}

	/*	非同期タスク (グループリスト取得処理)　書き込み　*/
	public static void setGroupListTask(GwMessageNew instance, GroupListTask groupListTask) {
		instance.groupListTask = groupListTask ;
	}

	/*	非同期タスク　(登録処理)	書き込み	*/
	public static void setSubmitTask(GwMessageNew instance, SubmitTask submitTask) {
		instance.submitTask = submitTask ;
	}

	/*　共通情報引き回し用クラス取得　*/
	public static LoginSession getCommonData(){
		// Null when the activity was started without a LibCommon extra; onCreate checks this
		// before making the first request.
		return commonData;
	}

	/*　API実行用クラス取得　*/
	public static PageInfo getApiClient() {
		return apiClient;
	}

	/**
	 * Fetches the project list for one group type on a background thread and refreshes the group
	 * spinner when the result code is accepted. The type string given to execute becomes the
	 * single "type" request parameter.
	 */
	@SuppressLint("StaticFieldLeak")
	public class GroupListTask extends AsyncTask<String, Integer, Integer> {
		public ProgressDialog progressDialog = null;
		/**
		 * Cleared by onCancelled; onPostExecute checks it so a cancelled task leaves the spinner
		 * and the dialog alone.
		 */
		public boolean active = true;
		public Activity activity = null;

		public String url = "";

		public GroupListTask(Activity activity, String url) {
			super();
			this.activity = activity;
			this.url = url;
		}

		@Override
		public Integer doInBackground(String... params) {
			// Stays -1 when no controller exists; onPostExecute then only closes the dialog.
			Integer resultCode = -1;

			LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
			// The map, the URL and a count of 3 go to fetchStreamWithRetry; for the personal group
			// list an empty type is still sent.
			map.put("type", params[0]);

			/*	リトライ呼出	*/
			InputStream result = getCommonData().fetchStreamWithRetry(this.activity, getApiClient(), this.url, map, 3);

			if(getController(GwMessageNew.this) != null) {
				resultCode = getController(GwMessageNew.this).readGroupResponse(result);
			}

			// Runs whether or not parsing succeeded, after the controller has read and closed the
			// stream.
			getApiClient().disconnect();

			return resultCode;
		}

		@Override
		public void onPostExecute(Integer resultCode) {
			if(this.active) {
				if(getController(GwMessageNew.this) != null) {
					// Any code other than -1, 4, 7 and 8 is accepted; the rejected ones show an
					// error page or take the logout path instead of refreshing the spinner.
					if(getController(GwMessageNew.this).checkGroupResult(resultCode)) {
						getController(GwMessageNew.this).refreshGroupSpinner();
					}
				}

				if(this.progressDialog != null) {
					this.progressDialog.dismiss();
				}
			}
		}

		@Override
		public void onCancelled() {
			this.active = false;

			if(this.progressDialog != null) {
				this.progressDialog.dismiss();
			}
		}

		@Override
		public void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the dialog is showing before the
			// request starts; onPostExecute or onCancelled dismisses it.
			this.progressDialog = new ProgressDialog(this.activity);
			this.progressDialog.setMessage(getText(R.string.msg_nowloading).toString());
			this.progressDialog.show();
		}
	}

	/**
	 * Serves both the initial form load (params null, mode -1) and the registration (params set,
	 * mode 3); the controller's mode decides how the reply is parsed and what happens afterwards.
	 */
	@SuppressLint("StaticFieldLeak")
	public class SubmitTask extends AsyncTask<String, Integer, Integer> {
		public ProgressDialog progressDialog = null;

		public Activity activity = null;
		public String url = "";
		public LinkedHashMap<String, String> params = null;

		public SubmitTask(Activity activity, String url, LinkedHashMap<String, String> params) {
			super();
			this.activity = activity;
			this.url = url;
			this.params = params;
		}

		@Override
		public Integer doInBackground(String... params) {
			// The task's params field is what gets sent, since execute() is always called with no
			// arguments.
			Integer resultCode = -1;

			/*	リトライ呼出	*/
			InputStream result = getCommonData().fetchStreamWithRetry(this.activity, getApiClient(), this.url, this.params, 3);

			if(getController(GwMessageNew.this) != null) {
				resultCode = getController(GwMessageNew.this).readResponse(result);
			}

			// The shared client is disconnected after every call, even when no controller parsed
			// the reply.
			getApiClient().disconnect();
			return resultCode;
		}

		@Override
		public void onPostExecute(Integer resultCode) {
			if(getController(GwMessageNew.this) != null) {
				// Mode 3 means the register button sent this request, so the outcome closes the
				// screen or shows an error page. In any other mode this was the form load, and the
				// full layout is built only when the code is accepted.
				if(getController(GwMessageNew.this).readMode() == 3) {
					getController(GwMessageNew.this).closeWithResult(getController(GwMessageNew.this).checkSubmitResult(resultCode));
				} else {
					if(getController(GwMessageNew.this).checkSubmitResult(resultCode)) {
						getController(GwMessageNew.this).initView();
					}
				}

				// Resetting to -1 on both branches makes the next reply parse as a form again.
				getController(GwMessageNew.this).applyMode(-1);
			}

			if(this.progressDialog != null) {
				this.progressDialog.dismiss();
			}
		}

		@Override
		public void onCancelled() {
			if(this.progressDialog != null) {
				this.progressDialog.dismiss();
			}
		}

		@Override
		public void onPreExecute() {
			// params here is the task's field, so the initial load (null) shows the loading text
			// and a submission shows the writing text.
			int messageId = (params == null ? R.string.msg_nowloading : R.string.msg_nowwriting);
			this.progressDialog = new ProgressDialog(this.activity);
			this.progressDialog.setMessage(getText(messageId).toString());
			this.progressDialog.show();
		}
	}

	/*	共通クラス同期実行完了時(返却情報取得）	*/
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles returns from the member selection screen (request code 11) and from screens
		// started with any other code, such as the home screen started with code 0. A LibCommon in
		// the reply replaces the shared session before anything else runs.
		String errorMsg		= "";	/*	エラーメッセージ（共通モジュール(LibCommon)にて取得されたときのエラー情報を表示するため）	*/
		String resultMessage = "";	/*	送信結果メッセージ	*/
		boolean logoutFlag	= false;/*	ログアウトフラグ（共通モジュール(LibCommon)でログアウト済みの場合にtrue	*/
		if(data != null) {
			/*	IntentからLibCommon読み込み	*/
			LoginSession dataCommon = (LoginSession)data.getSerializableExtra("LibCommon");
			if(dataCommon != null) {
				commonData = dataCommon;
			}
			/*	エラーメッセージ読み込み	*/
			if(data.getCharSequenceExtra("ErrorMsg") != null)
				errorMsg = ((CharSequence)data.getCharSequenceExtra("ErrorMsg")).toString();	/*	共通モジュール(LibCommon)で取得されたエラーメッセージ受け取り	*/
			logoutFlag = data.getBooleanExtra("LogoutFlag", false);							/*	LibCommonでログアウト済みの場合true	*/
			/*	結果メッセージ読み込み	*/
			if(data.getCharSequenceExtra("resultMessage") != null)
				resultMessage = ((CharSequence)data.getCharSequenceExtra("resultMessage")).toString();

			// Selected users replace the recipients only on RESULT_OK with an EntryList present; a
			// cancelled selection keeps the current list.
			if(requestCode == 11) {	/*	選択画面からの戻りの場合*/
				if(resultCode == RESULT_OK) {

					/*	選択情報一覧	*/
					RecordHolder entryList = (RecordHolder)data.getSerializableExtra("EntryList");

					if(entryList != null) {
						/*	送信先メンバ表示	*/
						getController(this).updateMembers(entryList);
					}
				}
			}
		}

		if(getController(this) != null) {
			// A logout reported by the returning screen takes priority: it goes to the logout
			// path, and neither the forwarding nor the visibility update below runs.
			if(logoutFlag) {
				/*	エラーの場合画面へ表示	*/
				getController(this).displayError(errorMsg);
			} else {
				// An OK result from any screen other than member selection is passed up to this
				// screen's caller with the same message and session, and this screen then closes.
				if(requestCode != 11) {
					if(resultCode == RESULT_OK) {
						Intent result = new Intent();
						result.putExtra("LogoutFlag", false);
						result.putExtra("ErrorMsg", "");
						result.putExtra("LibCommon", commonData);/*　コモンクラスを渡す　*/
						result.putExtra("resultMessage", resultMessage);

						setResult(RESULT_OK,result);
						finish();
					}
				}

				// The member table and remove button are shown only while at least one recipient
				// remains; for example, after choosing two users both become visible, and after
				// choosing none both are hidden.
				getController(this).applyMemberVisibility((members == null || members.size() <= 0) ? View.GONE : View.VISIBLE, true);
			}
		}
	}

	/*	アクティビティ初回起動時	*/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// noview is a placeholder. setupView swaps in the real layout once the form has loaded, so
		// views looked up by id are absent until then.
		setContentView(R.layout.noview);

		Intent intent = getIntent();
		commonData = (LoginSession)intent.getSerializableExtra("LibCommon");

		// Created once and then reused by later instances because the field is static.
		if(apiClient == null) {
			apiClient = new PageInfo(0, 0, 0);
		}

		/*	選択ユーザー	*/
		this.selectId = intent.getStringExtra("SelectId");
		if(this.selectId == null) {
			this.selectId = "";
		}

		this.selectName = intent.getStringExtra("SelectName");
		if(this.selectName == null) {
			this.selectName = "";
		}

		// Creating the controller also sets a RESULT_CANCELED result that carries the session, so
		// leaving before anything succeeds still hands the session back.
		if(this.controller == null) {
			this.controller = new MessageFormController(this);
		}

		if(commonData == null) {
			/*	commonDataーがnullの場合、例外となるため、エラーメッセージを表示	*/
			getController(this).displayError(getText(R.string.emsg_0002).toString());
		} else {
			// sendRequest(null) starts the form load: with null params the SubmitTask shows the
			// loading text, and mode -1 makes the reply parse as a form.
			String url = commonData.buildUrl(getText(R.string.url_gw_message_edit).toString());

			getController(this).setUrl(url);
			getController(this).sendRequest(null);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		/*	再読込ボタンなしのメニュー	*/
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.basis_noreload, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// キー押下時の処理
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// Cancelling here keeps a running task from updating a screen that the default back
			// handling is about to close; the fields are nulled so that later code sees no task.
			if(this.submitTask != null) {
				this.submitTask.cancel(true);
			}
			this.submitTask = null;

			if(this.groupListTask != null) {
				this.groupListTask.cancel(true);
			}
			this.groupListTask = null;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Logout blanks the stored SSO cookie and domain, then displayError("") clears the session
		// data and sets the logout result.
		if(item.getItemId() == R.id.menu_logout) {
			if(this.controller != null) {
				commonData.saveSsoCookie(this.controller.getActivity(), "");
				commonData.saveSsoDomain(this.controller.getActivity(), "");

				controller.displayError("");
			}
		}

		// Every item is reported as handled, including items other than logout.
		return true;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);

		// Each focus change drops focus from both text fields and hides the soft keyboard; the
		// null checks cover the placeholder layout, which has neither field.
		InputMethodManager inputMethodManager 	= (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		EditText titleText						= null;
		EditText messageText					= null;

		titleText = (EditText)findViewById(R.id.gw_message_new_title_text);
		if(titleText != null){
			titleText.clearFocus();

			inputMethodManager.hideSoftInputFromWindow(titleText.getWindowToken(),0);
		}

		messageText = (EditText)findViewById(R.id.gw_message_new_message_text);
		if(messageText != null){
			messageText.clearFocus();

			inputMethodManager.hideSoftInputFromWindow(messageText.getWindowToken(),0);
		}
	}

	/**
	 * Holds the parsed form and the screen's widgets, parses replies for both tasks, and turns
	 * result codes into screen changes. The public wrapper methods only forward to the final
	 * methods further down.
	 */
	public class MessageFormController {
		public Activity 		activity 			= null;
		public String			url					= "";
		public String 			message 			= "";		/*	解析結果	*/
		/**
		 * -1 for a form load and 3 while a registration is in flight; parseResponse and
		 * SubmitTask.onPostExecute branch on it.
		 */
		public int        		mode				= -1;
		/**
		 * Built by parseResponse on a form load and refilled in place by parseGroupResponse;
		 * setupView, both spinners and the register checks read it.
		 */
		public MessageEditForm groupList			= null;		/*	解析結果(グループリスト)	*/

		public Spinner			groupTypeSpinner	= null;		/*	グループタイプスピナー	*/
		public Spinner			groupSpinner	    = null;		/*	グループスピナー	*/

		public TableLayout     selectedMemberTable	= null;		/*	ユーザー表	*/

		/**
		 * Set only from the reply to a registration; finishWithResult treats null or empty as
		 * failure.
		 */
		public String			parsedMessage		= null;		/*	レスポンス解析結果メッセージ	*/
		public String			projectId			= "";		/*	グループID	*/
		public String			listId				= "";		/*	リストID	*/
		public String			projectName			= "";		/*	プロジェクト名	*/

		public MessageFormController(Activity activity) {
			super();

			this.activity = activity;

			Intent iResult = new Intent();
			iResult.putExtra("LogoutFlag", false);
			iResult.putExtra("ErrorMsg", "");
			iResult.putExtra("LibCommon", commonData);/*　コモンクラスを渡す　*/

			this.activity.setResult(Activity.RESULT_CANCELED, iResult);
		}

		public Activity getActivity() {
			return this.activity;
		}
		/*	グループタイプスピナー読み込み	*/
		public Spinner getGroupTypeSpinner() {
			return this.groupTypeSpinner;
		}

		/*	ユーザー表読み込み	*/
		public TableLayout getSelectedMemberTable() {
			return this.selectedMemberTable;
		}

		/*	グループリスト読み込み	*/
		public MessageEditForm getGroupList() {
			return this.groupList;
		}

		/*	リストID書き込み	*/
		public void setListId(String value) {
			this.listId = value;
		}
		/*	グループID書き込み	*/
		public void setProjectId(String value) {
			this.projectId = value;
		}
		/*	プロジェクト名	*/
		public void setProjectName(String value) {
			this.projectName = value;
		}
		/*	URL書き込み	*/
		public void setUrl(String value) {
			this.url = value;
		}

		/*	ユーザー選択リストクリア	*/
		public void resetMembers() {
			this.clearMembers();
		}

		/*	メッセージを表示	*/
		public void displayMessages(List<String> messages) {
			this.showMessages(messages);
		}

		/*	リクエスト送信	*/
		public void sendRequest(LinkedHashMap<String, String> params) {
			this.submitRequest(params);
		}

		/*	モード	*/
		public int readMode() {
			return this.getMode();
		}

		/*	結果を設定して画面を閉じる	*/
		public void closeWithResult(boolean isOk) {
			this.finishWithResult(isOk);
		}

		/*	エラーメッセージ表示	*/
		public void displayError(String errorMessage) {
			this.showErrorMessage(errorMessage);
		}

		/*	画面表示設定	*/
		public void initView() {
			this.setupView();
		}

		/*	モードを保存	*/
		public void applyMode(int value) {
			this.setMode(value);
		}

		/*	ユーザー枠表示・非表示設定	*/
		public void applyMemberVisibility(int viewState, boolean tableOnly) {
			this.setMemberVisibility(viewState, tableOnly);
		}

		/*	選択ユーザー表示更新	*/
		public void refreshMembers(List<Member> members) {
			this.displayMembers(members);
		}

		/*	ユーザー選択画面へ	*/
		public void launchMemberSelect() {
			this.openMemberSelect();
		}

		/*	ユーザー項目記録	*/
		public void updateMembers(RecordHolder entryList) {
			this.setMembersFromRecords(entryList);
		}

		/*	グループスピナー更新	*/
		public void refreshGroupSpinner() {
			this.updateGroupSpinner();
		}

		/*	レスポンスデータを解析し、結果コードを取得	*/
		public int readResponse(InputStream result) {
			return this.parseResponse(result);
		}

		/*	解析結果コードに従い、処理実施	*/
		public boolean checkSubmitResult(int resultCode) {
			return this.handleSubmitCode(resultCode);
		}

		/*	結果コード確認	*/
		public boolean checkGroupResult(int resultCode) {
			return this.handleGroupCode(resultCode);
		}

		/*	グループリスト取得　解析　結果コードを取得	*/
		public int readGroupResponse(InputStream result) {
			return this.parseGroupResponse(result);
		}

		/**
		 * Clears the shared list in place and redraws it, then hides only the remove button,
		 * because tableOnly is false.
		 */
		public final void clearMembers() {
			getMembers(GwMessageNew.this).clear();

			this.displayMembers(getMembers(GwMessageNew.this));
			this.setMemberVisibility(View.GONE, false);
		}

		/**
		 * Joins the lines with newlines into one short toast; for example, two validation errors
		 * appear as two lines of a single toast.
		 */
		public final void showMessages(List<String> messages) {
			StringBuilder message = new StringBuilder();

			for(String msg : messages) {
				if(message.length() != 0) {
					message.append("\n");
				}
				message.append(msg);
			}

			Toast.makeText(this.activity, message.toString(), Toast.LENGTH_SHORT).show();
		}

		/**
		 * A nonzero isLoggedOut result sends the screen down the logout path instead of starting a
		 * request. Otherwise any running SubmitTask is cancelled first, so only the newest request
		 * updates the screen.
		 */
		public final void submitRequest(LinkedHashMap<String, String> params) {
			if(getCommonData().isLoggedOut(this.activity) != 0) {
				this.showErrorMessage("");
			} else {
				if(getSubmitTask(GwMessageNew.this) != null) {
					getSubmitTask(GwMessageNew.this).cancel(true);
				}

				setSubmitTask(GwMessageNew.this, null);
				setSubmitTask(GwMessageNew.this, new SubmitTask(this.activity, this.url, params));
				getSubmitTask(GwMessageNew.this).execute();
			}
		}

		public final int getMode() {
			return this.mode;
		}

		/**
		 * Success needs both an accepted code and a non-empty parsed message: the message then
		 * goes back as RESULT_OK and the screen finishes. In every other case the result carries
		 * an empty message and an error page shows emsg_0004 with the last server message.
		 */
		public final void finishWithResult(boolean isOk) {
			if(isOk) {
				if(this.parsedMessage == null || this.parsedMessage.equals("")) {
					/*	解析結果無しの場合、エラーメッセージを表示	*/
					this.setResultData("");

					getCommonData().showErrorPage(this.activity,
							getCommonData().getResultCode(), getText(R.string.emsg_0004).toString(), this.message);
				} else {
					this.setResultData(this.parsedMessage);

					this.activity.finish();
				}
			} else {
				this.setResultData("");

				getCommonData().showErrorPage(this.activity,
						getCommonData().getResultCode(), getText(R.string.emsg_0004).toString(), this.message);
			}
		}

		/**
		 * Reads the whole stream into memory so that each line can be logged through
		 * onLoginResult, then parses a second stream over the same bytes. It returns true once
		 * parsing ends without an exception; the text of the first message element that is
		 * directly followed by text becomes parsedMessage, and with no such element parsedMessage
		 * keeps its earlier value.
		 */
		public final boolean parseMessageXml(InputStream result) {
			boolean isOk 				= false;
			byte[] bytes				= null;
			ByteArrayInputStream bais 	= null;

			/*	ログ出力のためバイト配列取得	*/
			try {
				ArrayList<Byte> list = new ArrayList<Byte>();
				int count = 0;
				int readBytes = 0;

				// read() returns one byte as 0 to 255, or -1 at the end; the cast keeps the low
				// eight bits.
				while((readBytes = result.read()) != -1) {
					list.add((byte)readBytes);
				}

				bytes = new byte[list.size()];
				for(count = 0;count < list.size();count++) {
					bytes[count] = list.get(count);
				}

				BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(bytes)));
				String line = null;
				while((line = reader.readLine()) != null) {
					getCommonData().onLoginResult(2, "InputStream", line);
				}
			} catch (IOException e) {
				/*	エラー処理	*/
				e.printStackTrace();
				// A read error returns false before any parsing, so parseResponse turns the code
				// into -1.
				return isOk;
			}

			bais = new ByteArrayInputStream(bytes);

			/*	pull解析	*/
			String str		=	null;
			try {
				XmlPullParser pullParser = Xml.newPullParser();
				pullParser.setInput(bais, "UTF-8");

				for(int eventType = pullParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = pullParser.next()) {
					str = pullParser.getName();

					// The next() call here moves past the start tag so the text right after it is
					// read; a message element followed by something other than text is passed
					// over.
					if("message".equals(str) && pullParser.next() == XmlPullParser.TEXT) {
						this.parsedMessage = getCommonData().urlDecode(pullParser.getText());

						break;
					}
				}

				isOk = true;
			} catch (IOException e) {
				/*	エラー処理	*/
				getCommonData().onLoginResult(4, "IOException", e.toString());
			} catch (XmlPullParserException e) {
				/*	エラー処理	*/
				getCommonData().onLoginResult(4, "XmlPullParserException", e.toString());
			}

			return isOk;
		}

		/**
		 * Without a session it reports logout with no session attached. Otherwise all stored
		 * session data is cleared first, and only then is the logout result set with the given
		 * message.
		 */
		public final void showErrorMessage(String value) {
			if(getCommonData() == null) {
				LoginSession.setLogoutResult(this.activity, null, value);
				return;
			}
			getCommonData().clearAllSessionData(this.activity);

			getCommonData().setLogoutResult(this.activity, getCommonData(), value);
		}

		/**
		 * Finishing here returns whatever result was last set, which by default is the
		 * RESULT_CANCELED from the constructor.
		 */
		public final void setupBackButton() {
			final Button button = (Button)this.activity.findViewById(R.id.gw_message_new_back);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}

		/**
		 * When the screen is opened for a given recipient, the form's own user is added first and
		 * the given user second, unless their IDs match. For example, form user u1 with SelectId
		 * u2 gives [u1, u2], and SelectId u1 gives [u1]. This method also stores the member table,
		 * which displayMembers needs.
		 */
		public final void setupMemberSelection() {
			this.selectedMemberTable = (TableLayout)this.activity.findViewById(R.id.gw_message_new_selected_member);

			if(!getSelectId(GwMessageNew.this).equals("") && !getSelectName(GwMessageNew.this).equals("")) {
				/*	メンバーに追加	*/
				Member member = new Member();
				member.setIndex(0);
				member.setUserId(this.groupList.getUserId());
				member.setName(this.groupList.getUserName());
				getMembers(GwMessageNew.this).add(member);

				if(!getSelectId(GwMessageNew.this).equals(this.groupList.getUserId())) {
					/*	選択ユーザーが取得したユーザーと異なる場合、メンバーに追加	*/
					Member member1 = new Member();
					member1.setIndex(0);
					member1.setUserId(getSelectId(GwMessageNew.this));
					member1.setName(getSelectName(GwMessageNew.this));
					getMembers(GwMessageNew.this).add(member1);
				}

				this.displayMembers(getMembers(GwMessageNew.this));
				this.setMemberVisibility(View.VISIBLE, true);
			}
		}

		public final void setupSelectMemberButton() {
			final Button button = (Button)this.activity.findViewById(R.id.gw_message_new_select_member);

			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					launchMemberSelect();
				}
			});
		}

		/**
		 * Spinner positions follow the order of getProjects(), so a selected position indexes
		 * straight into that list to pick the project ID, list ID and name that are later passed
		 * to the member selection screen.
		 */
		public final void setupGroupSpinner() {
			this.groupSpinner = (Spinner)this.activity.findViewById(R.id.gw_message_new_group_item_spinner);
			this.groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public boolean initialized = false;

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// The first callback does not reset anything, so recipients prefilled during
					// setup survive; later picks made while group type 0 is selected clear them.
					if(this.initialized == false) {
						this.initialized = true;
					} else {
						if(getGroupTypeSpinner().getSelectedItemPosition() == 0) {
							resetMembers();
						}
					}

					setProjectId(MessageFormController.this.groupList.getProjects().get(position).getProjectId());
					setListId(MessageFormController.this.groupList.getProjects().get(position).getListId());
					setProjectName(MessageFormController.this.groupList.getProjects().get(position).getProjectName());
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			});

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.activity, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(R.layout.common_dropdown_item);

			for(MessageEditForm.Project project: this.groupList.getProjects()) {
				adapter.add(project.getProjectName());
			}

			this.groupSpinner.setAdapter(adapter);
		}

		/**
		 * Position 0 loads the group list with type all, position 1 loads the same list with type
		 * division, and position 2 loads the user's own groups with an empty type.
		 */
		public final void setupGroupTypeSpinner() {
			this.groupTypeSpinner = (Spinner)this.activity.findViewById(R.id.gw_message_new_group_type_spinner);
			this.groupTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public boolean initialized = false;

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// The first callback is skipped so that screen setup neither resets recipients
					// nor refetches; each later change clears the recipients and replaces any
					// running group task.
					if(this.initialized == false) {
						this.initialized = true;
					} else {
						/*	グループタイプ変更時、選択ユーザーをリセット	*/
						resetMembers();

						if(getGroupListTask(GwMessageNew.this) != null) {
							getGroupListTask(GwMessageNew.this).cancel(true);
						}
						setGroupListTask(GwMessageNew.this, null);

						String url = null;
						String type = "";

						if (position < 2) {
							url = getCommonData().buildUrl(getActivity().getText(R.string.url_common_getgrouplist).toString());

							if(position == 1) {
								type = "division";
							} else {
								type = "all";
							}
						} else {
							url = getCommonData().buildUrl(getActivity().getText(R.string.url_common_getmygrouplist).toString());
						}

						setGroupListTask(GwMessageNew.this, new GroupListTask(getActivity(), url));
						getGroupListTask(GwMessageNew.this).execute(type);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			});

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.activity, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(R.layout.common_dropdown_item);
			adapter.add(getString(R.string.gw_message_grouptype1));
			adapter.add(getString(R.string.gw_message_grouptype2));
			adapter.add(getString(R.string.gw_message_grouptype3));

			this.groupTypeSpinner.setAdapter(adapter);

			// When the screen is opened for a given recipient, the second entry is preselected;
			// that entry requests groups with type division.
			if(!getSelectId(GwMessageNew.this).equals("") && !getSelectName(GwMessageNew.this).equals("")) {
				this.groupTypeSpinner.setSelection(1);
			}
		}

		/**
		 * All checks run before anything is sent, so every problem appears together in one toast.
		 */
		public final void setupRegisterButton() {
			final Button button = (Button)this.activity.findViewById(R.id.gw_message_new_register);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ArrayList<String> messages = new ArrayList<String>();

					StringBuilder userId = new StringBuilder();

					// IDs are joined with commas in list order; for example, members u1 and u2
					// give user_id "u1,u2".
					for(int i = 0; i < getMembers(GwMessageNew.this).size(); i++) {
						if(!userId.toString().equals("")) {
							userId.append(",");
						}
						userId.append(((Member)getMembers(GwMessageNew.this).get(i)).getUserId());
					}

					if(userId.length() == 0) {
						messages.add("ユーザーを選択してください。");
					}

					// Limits come from the loaded form and are compared with String.length(); with
					// a limit of 50, a 51-character title is rejected and a 50-character one
					// passes.
					int titleLimit = getGroupList().getTitleLimit();
					String title = ((EditText)getActivity().findViewById(R.id.gw_message_new_title_text)).getText().toString();
					if(title.length() == 0) {
						messages.add("タイトルを入力してください。");
					} else {
						if(title.length() > titleLimit) {
							messages.add("タイトルを" + titleLimit + "文字以内で入力してください。");
						}
					}

					int messageLimit = getGroupList().getCommentLimit();
					String message = ((EditText)getActivity().findViewById(R.id.gw_message_new_message_text)).getText().toString();
					if(message.length() == 0) {
						messages.add("メッセージを入力してください。");
					} else {
						if(message.length() > messageLimit) {
							messages.add("メッセージを" + messageLimit + "文字以内で入力してください。");
						}
					}

					if(messages.size() > 0) {
						displayMessages(messages);
					} else {
						LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
						params.put("user_id", userId.toString());
						params.put("title", title);
						params.put("comment", message);

						// The URL switches to the register endpoint and the mode is set to 3
						// before sending, so the reply is parsed as a message and closes the
						// screen.
						setUrl(getCommonData().buildUrl(getActivity().getText(R.string.url_gw_message_register).toString()));

						applyMode(3);
						sendRequest(params);
					}
				}
			});
		}

		/**
		 * With no recipients only the remove button is hidden here, because tableOnly is false.
		 */
		public final void setupRemoveButton() {
			if(getMembers(GwMessageNew.this) == null || getMembers(GwMessageNew.this).size() == 0) {
				this.setMemberVisibility(View.GONE, false);
			}

			final Button button = (Button)this.activity.findViewById(R.id.gw_message_new_remove_member);

			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					List<Member> list = getMembers(GwMessageNew.this);
					List<Member> list1	= new ArrayList<Member>();

					// Child i of the table is the CheckBox for member i, since displayMembers adds
					// one per member in order. Checked rows are dropped; for example, three
					// members with the middle one checked leave the first and third.
					for(int i = 0; i < list.size(); i++) {
						/*	チェックされていないもののみを一時保存用リストへ追加	*/
						if(!((CheckBox)getSelectedMemberTable().getChildAt(i)).isChecked()) {
							list1.add(list.get(i));
						}
					}

					// The list is cleared and refilled in place, so the activity keeps the same
					// list object.
					getMembers(GwMessageNew.this).clear();
					getMembers(GwMessageNew.this).addAll(list1);

					/*	選択ユーザー更新・表示	*/
					refreshMembers(getMembers(GwMessageNew.this));

					/*	すべてのユーザーが削除された場合は削除ボタンなし	*/
					if(list1.size() == 0) {
						applyMemberVisibility(View.GONE, false);
					}
				}
			});
		}

		/**
		 * A missing form or an empty display title counts as an unreadable reply: an error page is
		 * shown and the failure is logged. Otherwise the real layout replaces the placeholder and
		 * the header is filled in.
		 */
		public final void setupView() {
			if(this.groupList == null || this.groupList.getDisplayTitle().equals("")) {
				// レスポンスが読み取れなかった場合、エラーとする
				getCommonData().showErrorPage(this.activity, getCommonData().getResultCode(), "メッセージ", this.message);

				getCommonData().onLoginResult(4, "データ取得エラー", this.message);
			} else {
				this.activity.setContentView(R.layout.gw_message_new);

				getCommonData().setNaviContents(this.activity,
						BitmapFactory.decodeResource(getResources(), R.drawable.icon_gw_message),
						this.groupList.getDisplayTitle(), 4);

				getCommonData().setNaviListeners(this.activity, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Home is started with request code 0, so an OK result from it reaches the
						// forwarding branch in onActivityResult and closes this screen as well.
						Intent iHome = new Intent(GwMessageNew.this, GwHome.class);
						iHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

						getCommonData().startActivityForResultChecked(getActivity(), iHome, 0, true);
					}
				}, null);

				// Order matters: setupMemberSelection stores the member table and adds any
				// prefilled recipients before setupRemoveButton decides whether to hide the remove
				// button.
				setupBackButton();
				setupRegisterButton();
				setupTitleLabels();

				setupGroupTypeSpinner();
				setupGroupSpinner();
				setupSelectMemberButton();
				setupMemberSelection();
				setupRemoveButton();
			}
		}

		/*	モードを書き込み	*/
		public final void setMode(int mode) {
			this.mode = mode;
		}

		/*	ユーザー枠表示・非表示設定	*/
		public final void setMemberVisibility(int viewState, boolean tableOnly) {
			if(tableOnly) {
				if(this.selectedMemberTable != null) {
					this.selectedMemberTable.setVisibility(viewState);
				}
			}

			((Button)activity.findViewById(R.id.gw_message_new_remove_member)).setVisibility(viewState);
		}

		/*	メッセージの送信結果をついかする	*/
		public final void setResultData(String resultMessage) {
			// RESULT_OK is set even for an empty message; the failure branch of finishWithResult
			// sets this and then shows an error page.
			Intent result = new Intent();
			result.putExtra("LogoutFlag", false);
			result.putExtra("ErrorMsg", "");
			result.putExtra("LibCommon", commonData);/*　コモンクラスを渡す　*/

			if(resultMessage != null) {
				result.putExtra("resultMessage", resultMessage);
			}

			this.activity.setResult(Activity.RESULT_OK, result);
		}

		/*	選択したユーザー一覧	*/
		public final void displayMembers(List<Member> list) {
			// Rebuilds the table from scratch with one unchecked, black-text CheckBox per member.
			if(this.selectedMemberTable.getChildCount() != 0) {
				this.selectedMemberTable.removeAllViews();
			}

			for(int i = 0; i < list.size(); i++) {
				CheckBox box = new CheckBox(activity);
				box.setTextColor(Color.BLACK);
				box.setText(list.get(i).getName());

				this.selectedMemberTable.addView(box);
			}
		}

		/*	ユーザー選択画面を開く	*/
		public final void openMemberSelect() {
			// Current recipients are sent as records marked Entry "true", so the selection screen
			// starts with them chosen; request code 11 routes its reply to updateMembers.
			RecordHolder entryList = new RecordHolder();

			/*	既にメンバーが選択されている場合は選択済みのものを表示	*/
			for(int i = 0; i < getMembers(GwMessageNew.this).size(); i++) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("UserId", ((Member)getMembers(GwMessageNew.this).get(i)).getUserId());
				map.put("Name", ((Member)getMembers(GwMessageNew.this).get(i)).getName());
				map.put("Entry", "true");
				entryList.addRecord(map);
			}

			Intent intent = new Intent(GwMessageNew.this, GwMessageSelectMember.class);
			intent.putExtra("EntryList", entryList);				/*	選択済みのユーザー情報	*/
			intent.putExtra("ProjectId", this.projectId);			/*	ユーザーを特定するためグループID	*/
			intent.putExtra("ListId", this.listId);					/*	ユーザーを特定するためリストID	*/
			intent.putExtra("ProjectName", this.projectName);		/*	プロジェクト名	*/

			getCommonData().startActivityForResultChecked(this.activity, intent, 11, true);
		}

		/*	ユーザー項目記録	*/
		public final void setMembersFromRecords(RecordHolder entryList) {
			// Replaces the recipient list with a new list built from the records, indexed 0, 1, 2
			// in record order; visibility is updated afterwards by onActivityResult.
			List<Member> list = new ArrayList<Member>();

			List<Map<String, String>> records = entryList.getRecords();
			for(int j = 0; j < records.size(); j++) {
				Map<String, String> map = records.get(j);
				Member member = new Member();
				member.setIndex(j);
				member.setUserId(map.get("UserId"));
				member.setName(map.get("Name"));
				member.setEntry(map.get("Entry"));

				list.add(member);
			}

			setMembers(GwMessageNew.this, list);

			this.displayMembers(GwMessageNew.this.members);
		}

		/*	グループスピナー更新	*/
		public final void updateGroupSpinner() {
			List<MessageEditForm.Project> list = this.groupList.getProjects();

			// An empty project list hides the group spinner and the entry layout and shows the
			// no-groups text instead.
			if(list.size() == 0) {
				this.groupSpinner.setVisibility(View.GONE);

				((TextView)this.activity.findViewById(R.id.gw_message_new_group_text)).setVisibility(View.VISIBLE);
				((TextView)this.activity.findViewById(R.id.gw_message_new_nogroups)).setVisibility(View.VISIBLE);
				((LinearLayout)this.activity.findViewById(R.id.gw_message_new_entry_layout)).setVisibility(View.GONE);
			} else {
				this.groupSpinner.setVisibility(View.VISIBLE);
				((TextView)this.activity.findViewById(R.id.gw_message_new_nogroups)).setVisibility(View.GONE);
				((LinearLayout)this.activity.findViewById(R.id.gw_message_new_entry_layout)).setVisibility(View.VISIBLE);

				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.activity, android.R.layout.simple_spinner_item);
				adapter.setDropDownViewResource(R.layout.common_dropdown_item);

				/*	所属なし対応	*/
				if(this.groupTypeSpinner.getSelectedItemPosition() == 1) {
					// Under group type position 1, a project with an empty ID and the
					// not-specified label is inserted at index 0 before the names are copied into
					// the adapter.
					MessageEditForm.Project project = this.groupList.insertProject(0);
					project.setIndex(0);
					project.setProjectId("");
					project.setProjectName(getString(R.string.common_notspecified));
				}


				for(MessageEditForm.Project project: list) {
					adapter.add(project.getProjectName());
				}

				this.groupSpinner.setAdapter(adapter);
				// After every reload the selection goes back to the first entry.
				this.groupSpinner.setSelection(0);
			}
		}

		/*	レスポンスデータを解析し、結果コードを取得	*/
		public final int parseResponse(InputStream result) {
			// The code is the session's stored result code mapped by mapResultCode. Codes 9, 2, 10
			// and 7 only carry a server message in result/message. Any other code has the body
			// parsed as the form (mode other than 3) or as the registration reply (mode 3), and a
			// failed parse turns the code into -1.
			int resultCode	= getCommonData().mapResultCode(this.activity, getCommonData().getResultCode());

			// Reset on every call so that a server message from an earlier call is not reused in a
			// new error page.
			this.message	= getActivity().getText(R.string.msg_data_default).toString();
			if(result != null) {
				if (resultCode == 9 || resultCode == 2 || resultCode == 10) {
					/*	メッセージを返却するもの	*/
					XmlParser parser = new XmlParser();
					this.message = getCommonData().urlDecode(parser.parseText(result, "UTF-8", "result", "message"));
				} else if (resultCode == 7) {
					/*	メッセージを返却するもの	*/
					XmlParser parser = new XmlParser();
					this.message = getCommonData().urlDecode(parser.parseText(result, "UTF-8", "result", "message"));
				} else {
					/*	その他の場合、レスポンス解析	*/
					if(getMode() != 3) {
						// A fresh form is created for each load, so nothing from a previous parse
						// carries over.
						this.groupList = new MessageEditForm();

						if(!this.groupList.parseResponse(getCommonData(), result)) {
							resultCode = -1;
						}
					} else {
						if(!parseMessageXml(result)) {
							resultCode = -1;
						}
					}
				}
			} else {
				// No stream at all is reported as -1, which handleSubmitCode shows as an error
				// page.
				resultCode = -1;
			}

			// The stream is closed whichever branch ran; a failure to close is only printed, and
			// the code is kept.
			if(result != null) {
				try {
					result.close();
				} catch (IOException e) {
					/*	例外処理	*/
					e.printStackTrace();
				}
			}

			return resultCode;
		}

		/**
		 * -1 and 8 show an error page (emsg_1001 or emsg_1000), 4 and 7 take the logout path with
		 * emsg_0002 or the server message, 2 counts as success, and any other code also returns
		 * true.
		 */
		public final boolean handleSubmitCode(int resultCode) {
			boolean isOk = true;

			if(resultCode == -1) {
				getCommonData().showErrorPage(this.activity,
							getCommonData().getResultCode(), getText(R.string.emsg_0000).toString(), getText(R.string.emsg_1001).toString());

				isOk = false;
			} else if(resultCode == 2) {
				isOk = true;
			} else if(resultCode == 4) {
				showErrorMessage(getText(R.string.emsg_0002).toString());

				isOk = false;
			} else if(resultCode == 7) {
				/*	返却されたメッセージを表示	*/
				showErrorMessage(this.message);

				isOk = false;
			} else if(resultCode == 8) {
				getCommonData().showErrorPage(this.activity,
							getCommonData().getResultCode(), getText(R.string.emsg_0000).toString(), getText(R.string.emsg_1000).toString());

				isOk = false;
			}

			return isOk;
		}

		/**
		 * Uses the same mapping as handleSubmitCode, so GroupListTask refreshes the spinner for
		 * exactly the codes a form load would accept.
		 */
		public final boolean handleGroupCode(int resultCode) {
			boolean isOk = true;

			if(resultCode == -1) {
				getCommonData().showErrorPage(this.activity,
						getCommonData().getResultCode(), getText(R.string.emsg_0000).toString(), getText(R.string.emsg_1001).toString());

				isOk = false;
			} else if(resultCode == 2) {
				isOk = true;
			} else if(resultCode == 4) {
				showErrorMessage(getText(R.string.emsg_0002).toString());

				isOk = false;
			} else if(resultCode == 7) {
				/*	返却されたメッセージを表示	*/
				showErrorMessage(this.message);

				isOk = false;
			} else if(resultCode == 8) {
				getCommonData().showErrorPage(this.activity,
						getCommonData().getResultCode(), getText(R.string.emsg_0000).toString(), getText(R.string.emsg_1000).toString());

				isOk = false;
			}

			return isOk;
		}

		/**
		 * Handles codes the same way as parseResponse, but for other codes it clears the form's
		 * projects and refills them from the body, so groupList must already exist from the form
		 * load.
		 */
		public final int parseGroupResponse(InputStream result) {
			int resultCode = getCommonData().mapResultCode(this.activity, getCommonData().getResultCode());

			this.message = this.activity.getText(R.string.msg_data_default).toString();
			if(result == null) {
				resultCode = -1;
			} else {
				if (resultCode == 9 || resultCode == 2 || resultCode == 10) {
					/*	メッセージを返却するもの	*/
					XmlParser parser = new XmlParser();
					this.message = getCommonData().urlDecode(parser.parseText(result, "UTF-8", "result", "message"));
				} else if (resultCode == 7) {
					/*	メッセージを返却するもの	*/
					XmlParser parser = new XmlParser();
					this.message = getCommonData().urlDecode(parser.parseText(result, "UTF-8", "result", "message"));
				} else {
					/*	その他の場合、グループリスト解析	*/
					this.groupList.clearProjects();
					// A failed parse after the clear leaves the form with no projects, and the -1
					// then keeps refreshGroupSpinner from running.
					if(!this.groupList.parseProjects(getCommonData(), result)) {
						resultCode = -1;
					}
				}
			}

			if(result != null) {
				try {
					result.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			return resultCode;
		}

		/**
		 * Each of the three labels is rewritten through the common_essential_item format, with its
		 * current text as the argument, and rendered as HTML. API 24 and later use the
		 * two-argument fromHtml; older versions only have the single-argument form.
		 */
		public final void setupTitleLabels() {
			TextView textView = (TextView)this.activity.findViewById(R.id.gw_message_new_title_user);
			String message = String.format(getText(R.string.common_essential_item).toString(), textView.getText().toString());

			/*	API Levelが24以上のとき	*/
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				textView.setText(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
			} else {
				/*	API Levelが24未満のとき	*/
				textView.setText(Html.fromHtml(message));
			}

			textView = (TextView)this.activity.findViewById(R.id.gw_message_new_title_title);
			message = String.format(getText(R.string.common_essential_item).toString(), textView.getText().toString());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				textView.setText(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
			} else {
				/*	API Levelが24未満のとき	*/
				textView.setText(Html.fromHtml(message));
			}

			textView = (TextView)this.activity.findViewById(R.id.gw_message_new_title_message);
			message = String.format(getText(R.string.common_essential_item).toString(), textView.getText().toString());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				textView.setText(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
			} else {
				/*	API Levelが24未満のとき	*/
				textView.setText(Html.fromHtml(message));
			}
		}
	}
}
