/*
 * Runs a chain of background requests, one per mode queued in pendingModes, plus a single content
 * load, each reading a stream through the static LoginSession and the shared static PageInfo. A
 * SearchTask fetches the reply for the current mode and passes it to processResponse, which stores
 * the parsed result and advances modeIndex. Its onPostExecute then checks the code with
 * handleStatusCode and calls startNextSearch, until the list runs out and onSearchesFinished
 * fires. startLoad instead feeds a ContentLoadTask's stream to parseContent and its code to
 * onContentLoaded.
 */
package jp.ne.lanretix.ks.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import app.event.ProgressDialog;
import app.form.LoginSession;
import app.form.XmlParser;
import page.PageInfo;
import app.xml.SearchCondition;

public abstract class BaseEditActivity extends Activity {
	public SearchTask searchTask = null;
	public ContentLoadTask loadTask = null;

	public String url = "";
	public String title = "";

	/**
	 * Shared by every instance; onCreate builds it only if none exists, and each task disconnects
	 * it after its background work.
	 */
	public static PageInfo session = null;

	public List<Integer> pendingModes = new ArrayList<>();
	/**
	 * Nothing here resets it, so once it reaches the list size a later startSearches goes straight
	 * to onSearchesFinished.
	 */
	public int modeIndex = 0;

	public SearchCondition customerResult = null;
	public SearchCondition managerResult = null;
	public SearchCondition goodsResult = null;
	public SearchCondition negotiationResult = null;

	/**
	 * Set from the launching intent in onCreate, even to null, and replaced by a non-null copy in
	 * onActivityResult.
	 */
	public static LoginSession libCommon = null;
	/**
	 * Holds the decoded message of a code-7 reply or the ErrorMsg extra, and is shown by the
	 * logout that follows.
	 */
	public String errorMessage = "";

	public LinkedHashMap<String, String> params = null;

	public static LinkedHashMap getParams(BaseEditActivity activity) {
		return activity.params;
	}

	public static void continueSearch(BaseEditActivity activity) {
		activity.startNextSearch();
	}

	public static int handleResponse(BaseEditActivity activity, int mode, InputStream is) {
		return activity.processResponse(mode, is);
	}

	public static boolean checkStatusCode(BaseEditActivity activity, int code) {
		return activity.handleStatusCode(code);
	}

	/**
	 * Logs out instead when isLoggedOut is non-zero. An earlier load is cancelled, so AsyncTask
	 * sends it to onCancelled and only the newest load reaches onContentLoaded.
	 */
	public void startLoad(int resId, LinkedHashMap<String, String> params) {
		if (libCommon.isLoggedOut(this) != 0) {
			logoutWithMessage("");
			return;
		}
		if (loadTask != null) {
			loadTask.cancel(true);
		}
		loadTask = null;
		this.params = params;
		loadTask = new ContentLoadTask(this, libCommon.buildUrl(getText(resId).toString()));
		loadTask.execute();
	}

	/**
	 * Example: pendingModes [3, 5] with modeIndex 0 runs mode 3; its stored reply makes modeIndex
	 * 1 and onPostExecute calls back here for mode 5; then modeIndex 2 equals the size and
	 * onSearchesFinished runs.
	 */
	public final void startNextSearch() {
		if (modeIndex < pendingModes.size()) {
			SearchTask task = new SearchTask(this);
			searchTask = task;
			task.execute(pendingModes.get(modeIndex));
		} else {
			onSearchesFinished();
		}
	}

	public void startSearches() {
		if (pendingModes.size() > 0) {
			startNextSearch();
		} else {
			onSearchesFinished();
		}
	}

	public void hideKeyboard() {
		View view = this.getCurrentFocus();
		if (view != null) {
			view.clearFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * With no session only the static setLogoutResult runs; otherwise stored session data is
	 * cleared before the result is set.
	 */
	public void logoutWithMessage(String msg) {
		if (libCommon == null) {
			LoginSession.setLogoutResult(this, null, msg);
			return;
		}
		libCommon.clearAllSessionData(this);
		libCommon.setLogoutResult(this, libCommon, msg);
	}

	/**
	 * Each mode fills its own field with a fresh SearchCondition. modeIndex advances here,
	 * even for a mode outside 3 to 6, and in processResponse for a response with nothing to store.
	 * Returns false when the reply could not be parsed.
	 */
	public final boolean storeResult(int mode, InputStream is) {
		boolean parsed = true;
		if (mode == 3) {
			customerResult = new SearchCondition(1);
			parsed = customerResult.parseSearchXml(libCommon, is);
		} else if (mode == 4) {
			managerResult = new SearchCondition(2);
			parsed = managerResult.parseSearchXml(libCommon, is);
		} else if (mode == 5) {
			goodsResult = new SearchCondition(3);
			parsed = goodsResult.parseSearchXml(libCommon, is);
		} else if (mode == 6) {
			negotiationResult = new SearchCondition(4);
			parsed = negotiationResult.parseSearchXml(libCommon, is);
		}
		modeIndex++;
		return parsed;
	}

	/**
	 * Runs on the task's background thread. A null stream forces -1 whatever the server said; code
	 * 7 saves the result/message text and leaves modeIndex alone; other codes are parsed, and a
	 * parse failure becomes -1. Example: code 0 with a valid mode-4 reply fills managerResult and
	 * returns 0, which handleStatusCode accepts.
	 */
	public final int processResponse(int mode, InputStream is) {
		int code = libCommon.mapResultCode(this, libCommon.getResultCode());
		if (is == null) {
			code = -1;
		} else if (code == 2 || code == 10) {
			// nothing to store for these codes; the chain moves on to the next mode
			modeIndex++;
		} else if (code == 7) {
			XmlParser parser = new XmlParser();
			String xmlMsg = parser.parseText(is, "UTF-8", "result", "message");
			errorMessage = libCommon.urlDecode(xmlMsg);
		} else {
			if (!storeResult(mode, is)) {
				code = -1;
			}
		}
		return code;
	}

	/**
	 * True only for codes other than -1, 8, 7 and 4: -1 and 8 open the error page with different
	 * detail texts, 7 logs out with the server message, and 4 logs out with emsg_0002.
	 */
	public final boolean handleStatusCode(int code) {
		if (code == -1 || code == 8) {
			if (code == -1) {
				libCommon.showErrorPage(this, libCommon.getResultCode(), getText(R.string.emsg_0000).toString(), getText(R.string.emsg_1001).toString());
			} else {
				libCommon.showErrorPage(this, libCommon.getResultCode(), getText(R.string.emsg_0000).toString(), getText(R.string.emsg_1000).toString());
			}
			return false;
		} else if (code == 7) {
			logoutWithMessage(errorMessage);
			return false;
		} else if (code == 4) {
			logoutWithMessage(getText(R.string.emsg_0002).toString());
			return false;
		}
		return true;
	}

	/**
	 * errorMessage is updated before LogoutFlag is checked, so the logout shows the message the
	 * child activity returned.
	 */
	@Override
	public void onActivityResult(int request, int result, Intent data) {
		if (data != null) {
			Object obj = data.getSerializableExtra("LibCommon");
			if (obj != null) libCommon = (LoginSession) obj;
			if (data.getCharSequenceExtra("ErrorMsg") != null) {
				errorMessage = data.getCharSequenceExtra("ErrorMsg").toString();
			}
			boolean flag = data.getBooleanExtra("LogoutFlag", false);
			if (flag) logoutWithMessage(errorMessage);
		}
	}

	/**
	 * libCommon is overwritten on every creation, while session is built only while none exists; a
	 * missing LibCommon extra logs out at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.noview);

		Intent intent = this.getIntent();
		libCommon = (LoginSession) intent.getSerializableExtra("LibCommon");
		if (session == null) {
			session = new PageInfo(0, 0, 0);
		}

		if (libCommon == null) {
			logoutWithMessage(getText(R.string.emsg_0002).toString());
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
		// A task cancelled here gets onCancelled instead of onPostExecute, so no further chain
		// step or subclass hook follows.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (searchTask != null) {
				searchTask.cancel(true);
			}
			searchTask = null;
			if (loadTask != null) {
				loadTask.cancel(true);
			}
			loadTask = null;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Blanks the saved SSO cookie and domain before logging out; every item is reported as
	 * consumed.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_logout) {
			libCommon.saveSsoCookie(this, "");
			libCommon.saveSsoDomain(this, "");
			logoutWithMessage("");
		}
		return true;
	}

	/**
	 * parseContent runs on the background thread before disconnect, and its return value is the
	 * code later passed to onContentLoaded.
	 */
	public abstract void onSearchesFinished();
	public abstract void onContentLoaded(int code);
	public abstract int parseContent(InputStream is);

	/**
	 * Inner class, so getText and getString use the enclosing activity; one instance runs per
	 * queued mode.
	 */
	@SuppressLint("StaticFieldLeak")
	public class SearchTask extends AsyncTask<Integer, Void, Integer> {
		public BaseEditActivity activity;
		public boolean active = true;
		public ProgressDialog progressDialog = null;

		public int mode = -1;

		public SearchTask(BaseEditActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onPreExecute() {
			progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage(getText(R.string.msg_nowloading).toString());
			progressDialog.show();
		}

		@Override
		public Integer doInBackground(Integer... params) {
			mode = params[0];
			int code = -1;
			InputStream is = null;
			// A mode outside 3 to 6 returns -1 with no fetch and no disconnect.
			if (mode == 3) {
				String url = libCommon.buildUrl(getString(R.string.url_sfa_customer_getsearchdefault));
				is = libCommon.fetchStreamWithRetry(activity, session, url, null, 3);
			} else if (mode == 4) {
				String url = libCommon.buildUrl(getString(R.string.url_sfa_manager_getsearchdefault));
				is = libCommon.fetchStreamWithRetry(activity, session, url, null, 3);
			} else if (mode == 5) {
				String url = libCommon.buildUrl(getString(R.string.url_sfa_goods_getsearchdefault));
				is = libCommon.fetchStreamWithRetry(activity, session, url, null, 3);
			} else if (mode == 6) {
				String url = libCommon.buildUrl(getString(R.string.url_sfa_negotiation_getsearchdefault));
				is = libCommon.fetchStreamWithRetry(activity, session, url, null, 3);
			} else {
				return code;
			}
			// The body is consumed here, off the UI thread, before disconnect is called on the
			// shared session.
			code = handleResponse(activity, mode, is);
			session.disconnect();
			return code;
		}

		@Override
		public void onPostExecute(Integer code) {
			if (active && progressDialog != null) {
				progressDialog.dismiss();
			}
			// Continues the chain only when handleStatusCode accepts the code; otherwise no
			// further task starts and modeIndex stays at the failed or the next mode.
			if (checkStatusCode(activity, code)) {
				continueSearch(activity);
			}
		}

		@Override
		public void onCancelled() {
			active = false;
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
	}

	/**
	 * The URL is fixed at construction, but params are read from the activity when the background
	 * step runs.
	 */
	@SuppressLint("StaticFieldLeak")
	public class ContentLoadTask extends AsyncTask<Void, Integer, Integer> {
		public BaseEditActivity activity;
		public boolean active = true;
		public ProgressDialog progressDialog = null;
		public String url = "";

		public ContentLoadTask(BaseEditActivity activity, String url) {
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
		public Integer doInBackground(Void... params) {
			InputStream is = libCommon.fetchStreamWithRetry(activity, session, url, getParams(activity), 3);
			int result = activity.parseContent(is);
			session.disconnect();
			return result;
		}

		@Override
		public void onPostExecute(Integer code) {
			// Neither the hook nor the dismiss happens once onCancelled has marked the task
			// inactive.
			if (active) {
				activity.onContentLoaded(code);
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
	}
}
