/*
 * Fetches and parses a reply for each mode queued in pendingModes, one FilterSearchTask at a time,
 * and runs a single FilterLoadTask for subclass content, all through the static LoginSession and
 * the shared static PageInfo. Each search reply passes through processResponse, which stores a
 * parsed SearchCondition and advances modeIndex. onPostExecute then asks handleStatusCode whether
 * startNextSearch may run again, and an exhausted list ends in onSearchesFinished. onCreate also
 * reads a mode, the current filter and a gateway flag from the intent.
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

public abstract class BaseFilterActivity extends Activity {
	public FilterSearchTask searchTask = null;
	public FilterLoadTask loadTask = null;

	/**
	 * Set in onCreate from the Mode, Filter and isGw extras, defaulting to 0, null and false.
	 */
	public int mode = 0;
	public SearchCondition filter = null;
	public boolean isGateway = false;

	/**
	 * Static, shared by all instances and reached by the tasks through getSession; created only
	 * while none exists and disconnected after each background step.
	 */
	public static PageInfo session = null;

	public List<Integer> pendingModes = new ArrayList<>();
	/**
	 * Counts finished modes; no method here resets it, so a second startSearches after a full
	 * chain calls onSearchesFinished without fetching.
	 */
	public int modeIndex = 0;

	public SearchCondition customerResult = null;
	public SearchCondition managerResult = null;
	public SearchCondition goodsResult = null;
	public SearchCondition negotiationResult = null;

	/**
	 * Taken from the intent in onCreate, even when null, and replaced by a non-null copy from
	 * onActivityResult.
	 */
	public static LoginSession libCommon = null;
	public String errorMessage = "";
	/**
	 * Keeps the last LogoutFlag returned by a child activity; it is updated only when result data
	 * arrives.
	 */
	public boolean logoutFlag = false;

	public LinkedHashMap<String, String> params = null;

	public static PageInfo getSession() {
		return session;
	}

	public static LinkedHashMap getParams(BaseFilterActivity activity) {
		return activity.params;
	}

	public static void continueSearch(BaseFilterActivity activity) {
		activity.startNextSearch();
	}

	public static int handleResponse(BaseFilterActivity activity, int mode, InputStream is) {
		return activity.processResponse(mode, is);
	}

	public static boolean checkStatusCode(BaseFilterActivity activity, int code) {
		return activity.handleStatusCode(code);
	}

	/**
	 * A non-zero isLoggedOut means logout and no request. Cancelling the previous load routes it
	 * to onCancelled, so only this load calls onContentLoaded.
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
		loadTask = new FilterLoadTask(this, libCommon.buildUrl(getText(resId).toString()));
		loadTask.execute();
	}

	/**
	 * Example: pendingModes [4, 6] with modeIndex 0 starts mode 4; a stored reply advances
	 * modeIndex to 1, the task's onPostExecute returns here and mode 6 runs; at 2 the list is done
	 * and onSearchesFinished runs.
	 */
	public final void startNextSearch() {
		if (modeIndex < pendingModes.size()) {
			FilterSearchTask task = new FilterSearchTask(this);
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
	 * A null session skips clearing stored data and passes null to the static setLogoutResult.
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
	 * even for modes outside 3 to 6, and in processResponse for a response with nothing to store.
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
	 * Hands the key, value and condition to saveObject with this activity as context; libCommon
	 * must already be set.
	 */
	public void saveFilterSettings(String key, String value, SearchCondition condition) {
		libCommon.saveObject(this, key, value, condition);
	}

	/**
	 * errorMessage is replaced before the flag is tested, so a requested logout shows the returned
	 * message.
	 */
	@Override
	public void onActivityResult(int request, int result, Intent data) {
		if (data != null) {
			Object obj = data.getSerializableExtra("LibCommon");
			if (obj != null) libCommon = (LoginSession) obj;
			if (data.getCharSequenceExtra("ErrorMsg") != null) {
				errorMessage = data.getCharSequenceExtra("ErrorMsg").toString();
			}
			logoutFlag = data.getBooleanExtra("LogoutFlag", false);
			if (logoutFlag) logoutWithMessage(errorMessage);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.noview);

		// libCommon is overwritten on every creation; a missing extra triggers an immediate
		// logout, yet the filter extras below are still read.
		Intent intent = this.getIntent();
		libCommon = (LoginSession) intent.getSerializableExtra("LibCommon");
		if (session == null) {
			session = new PageInfo(0, 0, 0);
		}

		if (libCommon == null) {
			logoutWithMessage(getText(R.string.emsg_0002).toString());
		}

		mode = intent.getIntExtra("Mode", 0);
		filter = (SearchCondition) intent.getSerializableExtra("Filter");
		isGateway = intent.getBooleanExtra("isGw", false);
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
		// The load is cancelled before the search; neither then calls back into the chain or
		// onContentLoaded.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (loadTask != null) {
				loadTask.cancel(true);
			}
			loadTask = null;
			if (searchTask != null) {
				searchTask.cancel(true);
			}
			searchTask = null;
		}
		return super.onKeyDown(keyCode, event);
	}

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
	 * Called from FilterSearchTask on its background thread. A null stream yields -1 regardless of
	 * the server code; code 7 stores the result/message text as errorMessage and does not advance
	 * modeIndex; any other code is parsed, and a failed parse returns -1. Example: code 0 with a
	 * valid mode-3 reply fills customerResult, advances modeIndex and returns 0.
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
	 * Accepts every code except -1, 8, 7 and 4. -1 and 8 show the error page with the emsg_1001
	 * and emsg_1000 details; 7 logs out with errorMessage and 4 with emsg_0002.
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
	 * parseContent runs on the background thread before disconnect; its result is the code handed
	 * to onContentLoaded.
	 */
	public abstract void onSearchesFinished();
	public abstract void onContentLoaded(int code);
	public abstract int parseContent(InputStream is);

	@SuppressLint("StaticFieldLeak")
	public class FilterSearchTask extends AsyncTask<Integer, Void, Integer> {
		public BaseFilterActivity activity;
		public boolean active = true;
		public ProgressDialog progressDialog = null;

		public int mode = -1;

		public FilterSearchTask(BaseFilterActivity activity) {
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
			String url = "";
			// The URL is chosen first, so an unknown mode returns -1 before any fetch;
			// handleStatusCode then shows the error page and the chain stops.
			if (mode == 3) {
				url = libCommon.buildUrl(getString(R.string.url_sfa_customer_getsearchdefault));
			} else if (mode == 4) {
				url = libCommon.buildUrl(getString(R.string.url_sfa_manager_getsearchdefault));
			} else if (mode == 5) {
				url = libCommon.buildUrl(getString(R.string.url_sfa_goods_getsearchdefault));
			} else if (mode == 6) {
				url = libCommon.buildUrl(getString(R.string.url_sfa_negotiation_getsearchdefault));
			} else {
				return -1;
			}
			// The body is consumed off the UI thread before disconnect is called on the shared
			// session.
			InputStream is = libCommon.fetchStreamWithRetry(activity, getSession(), url, null, 3);
			int result = handleResponse(activity, mode, is);
			getSession().disconnect();
			return result;
		}

		@Override
		public void onPostExecute(Integer code) {
			if (active && progressDialog != null) {
				progressDialog.dismiss();
			}
			// Runs on the UI thread; a rejected code ends the chain with modeIndex at the failed
			// or the following mode.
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
	 * Its URL is fixed at construction, while params are read from the activity during the
	 * background step.
	 */
	@SuppressLint("StaticFieldLeak")
	public class FilterLoadTask extends AsyncTask<Void, Integer, Integer> {
		public BaseFilterActivity activity;
		public boolean active = true;
		public ProgressDialog progressDialog = null;
		public String url = "";

		public FilterLoadTask(BaseFilterActivity activity, String url) {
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
			InputStream is = libCommon.fetchStreamWithRetry(activity, getSession(), url, getParams(activity), 3);
			int code = activity.parseContent(is);
			getSession().disconnect();
			return code;
		}

		@Override
		public void onPostExecute(Integer code) {
			// An inactive task, set by onCancelled, neither calls onContentLoaded nor dismisses
			// here.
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
