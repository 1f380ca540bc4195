/*
 * Shows the members of one message. onCreate takes the session and message id from the Intent and
 * starts a background request, whose response is parsed off the UI thread and then turned either
 * into an error page or into a list of names with read or unread labels. The activity, controller
 * and task share state through fields: the static session and page info, the current task, and the
 * controller's parsed response and error message. The back key cancels a running task.
 */
package jp.ne.lanretix.ks.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import app.event.ProgressDialog;
import app.form.LoginSession;
import app.form.XmlParser;
import app.list.TitleMessageAdapter;
import app.list.TitledMessageItem;
import app.xml.MemberListParser;

import page.PageInfo;

/**
 * メッセージ参加者一覧（GwMessageView の参加者ボタンから開く）
 */
public class GwMessageMemberList extends Activity {

	// 共通ライブラリ
	public static LoginSession libCommon;
	// 接続情報
	public static PageInfo pageState;
	// タスク
	public MemberListTask memberTask = null;
	// コントローラ
	public MemberListController memberView = null;
	// メッセージID
	public String messageId = "";

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String messageErr = "";
		boolean bLogout = false;
		if (data != null) {
			// A session returned by the child screen replaces the static one, so later requests
			// use it.
			LoginSession com = (LoginSession) data.getSerializableExtra("LibCommon");
			if (com != null) {
				libCommon = com;
			}
			if (data.getCharSequenceExtra("ErrorMsg") != null) {
				messageErr = data.getCharSequenceExtra("ErrorMsg").toString();
			}
			bLogout = data.getBooleanExtra("LogoutFlag", false);
		}
		// Only a logout report from the child leads to showError, which clears the session data
		// and passes the child's message on as this screen's result.
		if (memberView != null && bLogout) {
			memberView.showError(messageErr);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.noview);

		Intent intent = getIntent();
		libCommon = (LoginSession) intent.getSerializableExtra("LibCommon");
		// pageState is static, so it is created once and shared by every instance of this screen.
		if (pageState == null) {
			pageState = new PageInfo(0, 0, 0);
		}
		messageId = intent.getStringExtra("MessageId");

		if (memberView == null) {
			memberView = new MemberListController(this);
		}
		// Without a session no request can be built, so the screen goes straight to the logout
		// path with emsg_0002.
		if (libCommon == null) {
			memberView.showError(getText(R.string.emsg_0002).toString());
		} else {
			memberView.requestMembers();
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
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_logout && memberView != null) {
			libCommon.saveSsoCookie(this, "");
			libCommon.saveSsoDomain(this, "");
			memberView.showError("");
		}
		// Every item is reported as handled, including ones other than logout.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The reference is dropped after cancelling; the key event still goes on to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && memberTask != null) {
			memberTask.cancel(true);
			memberTask = null;
		}
		return super.onKeyDown(keyCode, event);
	}

	public class MemberListController {

		public List<TitledMessageItem> members = null;
		public MemberListParser response = new MemberListParser();
		public Activity activity;
		public String errorMessage = "";

		public MemberListController(Activity activity) {
			this.activity = activity;
			// Sets a default result up front, so finishing without a later setResult reports
			// RESULT_CANCELED, no logout, an empty message and the current session.
			Intent intent = new Intent();
			intent.putExtra("LogoutFlag", false);
			intent.putExtra("ErrorMsg", "");
			intent.putExtra("LibCommon", libCommon);
			activity.setResult(RESULT_CANCELED, intent);
		}

		public final void requestMembers() {
			if (libCommon.isLoggedOut(activity) != 0) {
				showError("");
				return;
			}
			// Only one request is kept: an older task is asked to cancel before the field is
			// replaced.
			if (memberTask != null) {
				memberTask.cancel(true);
			}
			String url = libCommon.buildUrl(activity.getText(R.string.url_gw_message_memberlist).toString());
			memberTask = new MemberListTask(activity, url);
			memberTask.execute(messageId);
		}

		public final void showError(String message) {
			if (libCommon == null) {
				LoginSession.setLogoutResult(activity, null, message);
				return;
			}
			libCommon.clearAllSessionData(activity);
			libCommon.setLogoutResult(activity, libCommon, message);
		}

		/**
		 * 参加者ごとに名前と既読状態（read_flag が "true" なら既読、"false" なら未読）を表示する。
		 */
		public final void showMemberList() {
			members = new ArrayList<TitledMessageItem>();
			for (MemberListParser.MemberEntry member : response.getMembers()) {
				// Null entries and entries with an empty user id produce no row.
				if (member == null || member.getUserId().equals("")) {
					continue;
				}
				TitledMessageItem item = new TitledMessageItem();
				item.setTitle(member.getUserName());
				String readFlag = member.getReadFlag();
				if (readFlag.equals("true")) {
					item.setMessage(getText(R.string.gw_message_member_read).toString());
				} else if (readFlag.equals("false")) {
					item.setMessage(getText(R.string.gw_message_member_unread).toString());
				} else {
					// Any other value, including empty, shows no status text.
					item.setMessage("");
				}
				item.setHelpText(item.getMessage());
				members.add(item);
			}
			// If every entry was skipped, or none came back, an info page with the default no-data
			// message is shown instead of the list layout.
			if (members.size() == 0) {
				libCommon.showErrorPage(activity, libCommon.getResultCode(),
						getText(R.string.gw_message_member).toString(),
						getText(R.string.msg_data_default).toString());
				return;
			}

			activity.setContentView(R.layout.gw_message_member_list);
			libCommon.setNaviContents(activity,
					BitmapFactory.decodeResource(getResources(), R.drawable.icon_gw_message), response.getTitle(), 4);
			libCommon.setNaviListeners(activity, new View.OnClickListener() {
				public void onClick(View v) {
					Intent startIntent = new Intent(GwMessageMemberList.this, GwHome.class);
					startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					libCommon.startActivityForResultChecked(activity, startIntent, 0, true);
				}
			}, null);
			((Button) activity.findViewById(R.id.button_back)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});
			// A negative member count from the response falls back to the number of rows built;
			// for example, -1 with 5 rows shows 5人.
			int count = response.getMemberNum() >= 0 ? response.getMemberNum() : members.size();
			((TextView) activity.findViewById(R.id.gw_message_memberlist_num)).setText(String.format("%s人", count));
			ListView listView = (ListView) activity.findViewById(R.id.gw_message_memberlist);
			listView.setAdapter(new TitleMessageAdapter(activity, R.layout.gw_message_member_list_line,
					R.id.gw_message_member_list_username, R.id.gw_message_member_list_read, members));
		}

		/**
		 * バックグラウンドで結果コードを取得し、本文を解析する。
		 */
		public final int parseResponse(InputStream stream) {
			// The result code is read before the body. A null stream overrides it with -1.
			int result = libCommon.mapResultCode(activity, libCommon.getResultCode());
			response = new MemberListParser();
			if (stream == null) {
				result = -1;
			} else {
				// For codes 9, 2, 10 and 7 the body is read only for its result/message text,
				// which processError later shows. Other codes parse the member list, and a parse
				// failure becomes -1.
				if (result == 9 || result == 2 || result == 10 || result == 7) {
					errorMessage = libCommon.urlDecode(new XmlParser().parseText(stream, "UTF-8", "result", "message"));
				} else {
					if (!response.parse(libCommon, stream)) {
						result = -1;
					}
				}
				// The stream is closed on both paths once it has been read.
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return result;
		}

		/**
		 * 一覧を表示してよいとき true を返す。
		 */
		public final boolean processError(int result) {
			// -1 covers both a missing stream and a failed parse.
			if (result == -1) {
				libCommon.showErrorPage(activity, libCommon.getResultCode(),
						getText(R.string.emsg_0000).toString(), getText(R.string.emsg_1001).toString());
				return false;
			}
			if (result == 4) {
				showError(getText(R.string.emsg_0002).toString());
				return false;
			}
			if (result == 7) {
				showError(errorMessage);
				return false;
			}
			if (result == 8) {
				libCommon.showErrorPage(activity, libCommon.getResultCode(),
						getText(R.string.emsg_0000).toString(), getText(R.string.emsg_1000).toString());
				return false;
			}
			if (result == 2 || result == 9 || result == 10) {
				libCommon.showErrorPage(activity, libCommon.getResultCode(),
						getText(R.string.emsg_0000).toString(), errorMessage);
				return false;
			}
			// Any code not listed above lets the list be shown.
			return true;
		}
	}

	@SuppressLint("StaticFieldLeak")
	public class MemberListTask extends AsyncTask<String, Integer, Integer> {

		public ProgressDialog progressDialog = null;
		public Activity activity;
		public String url;

		public MemberListTask(Activity activity, String url) {
			this.activity = activity;
			this.url = url;
		}

		@Override
		public void onPreExecute() {
			progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage(getText(R.string.msg_nowloading).toString());
			progressDialog.show();
		}

		@Override
		public Integer doInBackground(String... params) {
			// Stays -1 if there is no controller to parse with.
			int ret = -1;
			LinkedHashMap<String, String> reqParams = new LinkedHashMap<String, String>();
			reqParams.put("message_id", params[0]);
			InputStream response = libCommon.fetchStreamWithRetry(activity, pageState, url, reqParams, 3);
			if (memberView != null) {
				ret = memberView.parseResponse(response);
			}
			// disconnect runs only after parseResponse has read and closed the stream.
			pageState.disconnect();
			return ret;
		}

		@Override
		public void onPostExecute(Integer result) {
			// The list is built only when processError accepts the code; the dialog is dismissed
			// in every case.
			if (memberView != null && memberView.processError(result)) {
				memberView.showMemberList();
			}
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}

		@Override
		public void onCancelled() {
			// A cancelled task skips onPostExecute, so the dialog has to be dismissed here as
			// well.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
	}
}
