/*
 * Shows a paged list of manager records fetched from a server and lets the user page through them,
 * filter them, open one or create one. onCreate reads the session from the launching intent, loads
 * the saved filter and calls startLoading. startLoading stores the POST parameters in activity
 * fields and starts ManagerListLoadTask, whose background step posts them, has parseResponse fill
 * the ManagerPage and hands back a result code. onPostExecute then lets checkResultCode choose
 * between an error or logout path and buildView, which inflates the layout and wires every button
 * and the list. The static commonInfo, requestHttpHelper and stopRequested are shared by the task,
 * the screen and the activity, and loadable stops a second load from starting while one is
 * running.
 */
package jp.ne.lanretix.ks.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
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
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import app.list.ExpandableItemAdapter;
import app.list.ExpandableItem;

import app.event.ToggleClickListener;
import app.event.ProgressDialog;

import app.xml.ManagerPage;
import app.xml.SearchCondition;

import app.form.LoginSession;
import app.form.XmlParser;

import page.PageInfo;

import androidx.core.content.res.ResourcesCompat;

public class SfaManagerList extends Activity {

	/**
	 * Runs one list request off the UI thread. doInBackground reads the paramNames and paramValues
	 * fields rather than its own arguments, so startLoading must set them before execute is
	 * called.
	 */
	private class ManagerListLoadTask extends AsyncTask<String, Integer, Integer> implements OnCancelListener {

		private Activity activity;
		private String url;
		private ProgressDialog progressDialog = null;
		/**
		 * Cleared by onCancelled so that a late onPostExecute neither builds the view nor touches
		 * the dialog.
		 */
		private boolean active = true;

		public ManagerListLoadTask(Activity activity, String url) {
			this.activity = activity;
			this.url = url;
		}

		@Override
		public Integer doInBackground(String... params) {
			int resultCode;
			LinkedHashMap<String, String> postParams = new LinkedHashMap<>();
			// Names and values are paired by index; both arrays come from lists that startLoading
			// fills in step, so their lengths match.
			for (int i = 0; i < paramNames.length; i++) {
				postParams.put(paramNames[i], paramValues[i]);
			}
			// params[0] is the page string from getPage, for example "2", and is sent as an extra
			// field after the filter fields.
			postParams.put("page", params[0]);
			// Three attempts are requested. The stream may come back null, which parseResponse
			// turns into result -1.
			InputStream is = commonInfo.fetchStreamWithRetry(activity, requestHttpHelper, url, postParams, 3);

			if (screen != null) {
				resultCode = screen.parseResponse(is);
			} else {
				resultCode = -1;
			}

			// The connection is closed only after parseResponse has read and closed the stream.
			requestHttpHelper.disconnect();

			return resultCode;
		}

		@Override
		public void onPostExecute(Integer resultCode) {
			if (active) {
				if (screen != null) {
					// checkResultCode returns false when it has already shown an error page or
					// started a logout, so only a true result rebuilds the list.
					if (screen.checkResultCode(resultCode)) {
						screen.buildView();
					}
				}

				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}

		@Override
		public void onPreExecute() {
			progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage(getText(R.string.msg_nowloading).toString());
			// Pressing a dialog button dismisses the dialog rather than cancelling it, so onCancel
			// is called by hand to take the same stop path as cancelling with the back key.
			progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "停止",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							onCancel(dialog);
							if (progressDialog != null) {
								progressDialog.dismiss();
							}
						}
					});
			// Cancelling the dialog with the back key reaches onCancel through the listener set on
			// the next line.
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(this);
			progressDialog.show();
		}

		@Override
		public void onCancelled() {
			active = false;
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// The disconnect runs on its own thread because onCancel is called on the UI thread,
			// and a network call there could block the interface.
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					commonInfo.disconnectHttp(requestHttpHelper);
				}
			};
			Thread thread = new Thread(runnable);
			thread.start();

			// The task is not cancelled here. The request ends early because of the disconnect,
			// then parseResponse clears the data, checkResultCode is skipped and setupListView
			// shows the stop message.
			stopRequested = true;
		}
	}

	/**
	 * Holds the parsed page, the request URL, the server message and the current page number, and
	 * builds the whole screen from them after each load.
	 */
	private class ManagerListScreen {

		private Activity activity;
		private String url = "";
		private String message = "";
		private String page = "";
		private ManagerPage data = new ManagerPage();
		private ExpandableItemAdapter adapter = null;
		/**
		 * Expanded state given to every new item and flipped by the overview button, so it carries
		 * over when the user changes page.
		 */
		private boolean overviewShown = false;
		/**
		 * Set to false while a load runs; buildView and the error branches of buildView and
		 * checkResultCode set it back to true.
		 */
		private boolean loadable = true;

		public ManagerListScreen(Activity activity) {
			this.activity = activity;

			// A result is set up front so that leaving with the back button returns RESULT_OK with
			// the session and no logout flag.
			Intent intent = new Intent();
			intent.putExtra("LogoutFlag", false);
			intent.putExtra("ErrorMsg", "");
			intent.putExtra("LibCommon", commonInfo);
			activity.setResult(RESULT_OK, intent);
		}

		private void startLoading() {
			// Blocks a second load while one is running. loadable is set back to true in
			// buildView or when checkResultCode shows an error page.
			if (!loadable) {
				return;
			}

			loadable = false;

			if (commonInfo.isLoggedOut(this.activity) != 0) {
				returnWithMessage("");
				return;
			}

			// Any earlier task is cancelled so that its onPostExecute cannot rebuild the view over
			// the new load.
			if (loadTask != null) {
				loadTask.cancel(true);
			}
			loadTask = null;

			ArrayList<String> paramNameList = new ArrayList<>();
			ArrayList<String> paramValueList = new ArrayList<>();
			// A plain list sends the filter fields. A list opened from a saved search sends only
			// that search's id and flag, taken from the launching intent.
			if (!isSearchList) {
				paramNameList.add("manager_name");
				paramValueList.add(filter.getSearchValue());
				// A non-empty secondary name is sent as customer_name; otherwise the joined
				// customer ids are sent as cmn_m_customer_id, so the request never carries both.
				if (filter.getSecondaryName() == null || filter.getSecondaryName().equals("")) {
					paramNameList.add("cmn_m_customer_id");
					paramValueList.add(filter.joinCustomers());
				} else {
					paramNameList.add("customer_name");
					paramValueList.add(filter.getSecondaryName());
				}
				paramNameList.add("owner");
				paramValueList.add(filter.joinOwners());
				paramNameList.add("project_id");
				paramValueList.add(filter.joinProjects());
				paramNameList.add("department");
				paramValueList.add(filter.getDepartment());
				paramNameList.add("phone_number");
				paramValueList.add(filter.getPhoneNumber());
			} else {
				paramNameList.add("cmn_t_search_condition_id");
				paramValueList.add(searchConditionId);
				paramNameList.add("cmn_t_search_condition_flag");
				paramValueList.add(searchConditionFlag);
			}
			// Kept in activity fields because doInBackground reads them there.
			paramNames = paramNameList.toArray(new String[paramNameList.size()]);
			paramValues = paramValueList.toArray(new String[paramValueList.size()]);

			url = commonInfo.buildUrl(activity.getText(R.string.url_sfa_manager_list).toString());
			loadTask = new ManagerListLoadTask(this.activity, this.url);
			loadTask.execute(getPage());
		}

		private void fetchFilter() {
			// fetchFilter must run before startLoading in plain list mode, because startLoading
			// dereferences filter. An empty SearchCondition stands in when nothing is stored.
			filter = (SearchCondition) commonInfo.getPreferenceObject(this.activity, "sfa_manager_filter",
					"MANAGER_LIST_FILTER", SearchCondition.class);
			if (filter == null) {
				filter = new SearchCondition();
			}
		}

		public String getPage() {
			return this.page;
		}

		public void setPage(String param) {
			this.page = param;
		}

		private void returnWithMessage(String message) {
			// Without a session there is nothing to clear, so the static LoginSession helper
			// builds the logout result with a null session.
			if (commonInfo == null) {
				LoginSession.setLogoutResult(this.activity, null, message);
				return;
			}
			commonInfo.clearAllSessionData(this.activity);
			commonInfo.setLogoutResult(this.activity, commonInfo, message);
		}

		private void setupBackButton() {
			Button backButton = (Button) activity.findViewById(R.id.button_back);
			backButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.finish();
				}
			});
		}

		private void setupFilterButton() {
			Button filterButton = (Button) activity.findViewById(R.id.button_filter);
			// A saved-search list has fixed conditions, so its filter button is hidden.
			if (isSearchList) {
				filterButton.setVisibility(View.GONE);
			} else {
				filterButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(SfaManagerList.this, SfaManagerFilterCondition.class);
						intent.putExtra("Mode", 0);
						// A clone is passed so edits on the filter screen leave the current filter
						// unchanged unless it comes back as the "Filter" extra in
						// onActivityResult.
						intent.putExtra("Filter", (SearchCondition) filter.clone());
						commonInfo.startActivityForResultChecked(activity, intent, 0, true);
					}
				});
			}
		}

		@SuppressLint("InflateParams")
		private View createFooterView() {
			LayoutInflater inflater = (LayoutInflater) SfaManagerList.this.getSystemService(LAYOUT_INFLATER_SERVICE);
			View footerView = inflater.inflate(R.layout.common_footer, null);
			Button nextButton = (Button) footerView.findViewById(R.id.btn_footer);
			nextButton.setText("次の顧客担当者");
			nextButton.setOnClickListener(new PageButtonListener(false));

			return footerView;
		}

		@SuppressLint("InflateParams")
		private View createHeaderView() {
			LayoutInflater inflater = (LayoutInflater) SfaManagerList.this.getSystemService(LAYOUT_INFLATER_SERVICE);
			View headerView = inflater.inflate(R.layout.common_header, null);
			Button backButton = (Button) headerView.findViewById(R.id.btn_header);
			backButton.setText("前の顧客担当者");
			backButton.setOnClickListener(new PageButtonListener(true));

			return headerView;
		}

		private void setupListView() {
			final ListView listView = (ListView) activity.findViewById(R.id.sfa_manager_list_list);
			TextView emptyLabel = (TextView) activity.findViewById(R.id.sfa_manager_list_empty);
			int size = data.getManagerCount();

			// A stop request takes precedence over an empty result and is cleared here, so the
			// next load displays normally.
			if (stopRequested) {
				listView.setVisibility(View.GONE);
				emptyLabel.setVisibility(View.VISIBLE);
				emptyLabel.setText(activity.getString(R.string.common_stoprequest));
				stopRequested = false;
			} else if (size == 0) {
				listView.setVisibility(View.GONE);
				emptyLabel.setVisibility(View.VISIBLE);
				emptyLabel.setText(activity.getString(R.string.common_notfound));
			} else {
				List<ExpandableItem> list = new ArrayList<>();
				for (int i = 0; i < size; i++) {
					ExpandableItem item = new ExpandableItem();
					item.setTitle(data.getManagerName(i));
					item.setKey(data.getManagerId(i));
					item.setRightTopText(data.getPosition(i));
					item.setLeftMiddleText(data.getCustomerName(i));
					item.setRightMiddleText("");
					item.setLeftBottomText(data.getOwnerUserName(i));
					item.setRightBottomText(data.getProjectName(i));
					item.setExpanded(overviewShown);
					item.setListener(new ToggleClickListener(item, listView));
					item.setLeftTopText(data.getDepartment(i));
					list.add(item);
				}

				// An unparseable page becomes 0. For example, "1" adds no header, while "3" adds a
				// "previous" header.
				int pageNumber = commonInfo.parseIntOrDefault(getPage(), 0);
				if (pageNumber > 1) {
					View headerView = createHeaderView();
					listView.addHeaderView(headerView);
				}

				String nextPageFlag = data.getNextPage();
				// Only the exact string "true" adds the "next" footer.
				if (nextPageFlag.equals("true")) {
					View footerView = createFooterView();
					listView.addFooterView(footerView);
				}

				adapter = new ExpandableItemAdapter(activity, R.layout.sfa_common_list_item, list, 3);
				listView.setAdapter(adapter);
				// The selector is replaced with a dark gray paint for pressed and selected rows.
				listView.setSelector(new PaintDrawable(ResourcesCompat.getColor(getResources(), R.color.darkgray, null)));
				listView.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						ListView listView = (ListView) parent;
						// getItemAtPosition is called on the ListView rather than the adapter,
						// because it accounts for the header's offset in position.
						ExpandableItem item = (ExpandableItem) listView.getItemAtPosition(position);
						String billNumber = item.getKey();
						Intent intent = new Intent(SfaManagerList.this, SfaManagerView.class);
						// The item key holds the manager id set in the loop above.
						intent.putExtra("ManagerId", billNumber);
						commonInfo.startActivityForResultChecked(activity, intent, 0, true);
					}
				});
			}
		}

		private void setupNewButton() {
			Button newButton = (Button) activity.findViewById(R.id.button_new);
			newButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(SfaManagerList.this, SfaManagerEdit.class);
					commonInfo.startActivityForResultChecked(activity, intent, 0, true);
				}
			});
		}

		private void setupOverviewButton() {
			Button overviewButton = (Button) activity.findViewById(R.id.button_overview);
			// With no records the overview toggle has nothing to expand, so it is hidden and the
			// expanded state is reset.
			if (data.getManagerCount() > 0) {
				overviewButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						overviewShown = !overviewShown;
						if (adapter != null) {
							adapter.setAllChecked(overviewShown);
						}
					}
				});
			} else {
				overviewButton.setVisibility(View.GONE);
				overviewShown = false;
			}
		}

		private void buildView() {
			// After a stop request the title check is skipped, so the stop screen is shown even
			// though no data was parsed.
			if (!stopRequested) {
				if (data == null || data.getDisplayTitle().equals("")) {
					commonInfo.showErrorPage(
							this.activity, commonInfo.getResultCode(), "顧客担当者", message);
					loadable = true;
					return;
				}
			}

			this.activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			// Replaces the noview placeholder set in onCreate. A freshly inflated layout means
			// each load gets a new ListView, so headers and footers from an earlier page do not
			// pile up.
			this.activity.setContentView(R.layout.sfa_manager_list);

			commonInfo.setNaviContents(
					this.activity,
					BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.icon_sfa_manager),
					stopRequested ? "顧客担当者一覧" : data.getDisplayTitle(), 0);
			commonInfo.setNaviListeners(this.activity, new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(SfaManagerList.this, SfaHome.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					commonInfo.startActivityForResultChecked(activity, intent, 0, true);
				}
			}, new OnClickListener() {
				@Override
				public void onClick(View v) {
					setPage("1");
					startLoading();
				}
			});

			setupBackButton();
			setupNewButton();
			setupFilterButton();
			setupOverviewButton();
			setupListView();

			loadable = true;
		}

		/**
		 * Runs on the background thread. The result code is the session's last code passed through
		 * mapResultCode, so it reflects the request that fetchStreamWithRetry just made.
		 */
		private int parseResponse(InputStream is) {
			int resultCode = commonInfo.mapResultCode(this.activity, commonInfo.getResultCode());
			// Default message, used when the response gives none; it is replaced for codes 2, 7
			// and 10.
			message = this.activity.getText(R.string.msg_data_default).toString();

			if (stopRequested) {
				// After a stop the record count becomes 0, and buildView shows the stop message.
				data.clearManagers();
			} else if (is != null) {
				switch (resultCode) {
					// these codes carry only a message in the response
					case 2:
					case 10:
					case 7: {
						XmlParser parser = new XmlParser();
						// The text of result/message is URL-decoded and later shown on the error
						// page or in the logout result.
						message = commonInfo.urlDecode(parser.parseText(is, "UTF-8", "result", "message"));
						break;
					}

					default: {
						data.clearManagers();
						// A parse failure is reported as -1, which checkResultCode maps to the
						// emsg_1001 error page.
						if (!data.parseXml(commonInfo, is)) {
							resultCode = -1;
						}
						break;
					}
				}
			} else {
				resultCode = -1;
			}

			// インプットストリームを閉じる
			if (is != null) {
				// The stream is closed whatever the result code, including when it was only partly
				// parsed.
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			return resultCode;
		}

		private boolean checkResultCode(int resultCode) {
			if (!stopRequested) {
				// For example, 4 logs out with emsg_0002 and 7 logs out with the server message.
				// Codes 2 and 10 go on to buildView, whose empty-title check shows the error page
				// with the parsed message.
				switch (resultCode) {
					case 4:
						returnWithMessage(getText(R.string.emsg_0002).toString());
						return false;

					case 7:
						returnWithMessage(message);
						return false;

					case 2:
					case 10:
						break;

					case 8:
						commonInfo.showErrorPage(
								this.activity, commonInfo.getResultCode(),
								getText(R.string.emsg_0000).toString(),
								getText(R.string.emsg_1000).toString());
						// loadable is reset so the user can retry from the error page.
						loadable = true;
						return false;

					case -1:
						commonInfo.showErrorPage(
								this.activity, commonInfo.getResultCode(),
								getText(R.string.emsg_0000).toString(),
								getText(R.string.emsg_1001).toString());
						loadable = true;
						return false;

					default:
						break;
				}
			}

			return true;
		}

		/**
		 * Shared by the header (previous) and footer (next) buttons. It changes the page string
		 * and then reloads.
		 */
		private class PageButtonListener implements OnClickListener {

			private boolean isPrevious;

			public PageButtonListener(boolean isPrevious) {
				this.isPrevious = isPrevious;
			}

			@Override
			public void onClick(View v) {
				// For example, page "3" goes to "2" on previous and "4" on next. Page "1" stays
				// "1" on previous, and an unparseable page (0) stays 0 on next.
				int current = commonInfo.parseIntOrDefault(getPage(), 0);
				if (isPrevious) {
					if (current > 1) {
						current -= 1;
					}
					setPage(String.valueOf(current));
				} else {
					if (current > 0) {
						current += 1;
					}
					setPage(String.valueOf(current));
				}

				startLoading();
			}
		}
	}

	private ManagerListLoadTask loadTask = null;
	private ManagerListScreen screen = null;
	/**
	 * Static, so the session outlives this instance. It is replaced by onCreate from the intent
	 * and by onActivityResult when a child screen returns an updated one.
	 */
	private static LoginSession commonInfo;
	private SearchCondition filter = null;
	private boolean isSearchList = false;
	private String searchConditionId = null;
	private String searchConditionFlag = null;
	private String[] paramNames = null;
	private String[] paramValues = null;
	/**
	 * Static HTTP helper, created once in onCreate and shared by the load task and the cancel
	 * thread.
	 */
	private static PageInfo requestHttpHelper;

	/**
	 * Static flag, set by onCancel and cleared by setupListView once the stop message is shown.
	 */
	private static boolean stopRequested;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		boolean isLogout = false;
		String errorMessage = "";

		if (intent != null) {

			// A child screen may return an updated session, which replaces the shared one.
			LoginSession updatedCommonInfo = (LoginSession) intent.getSerializableExtra("LibCommon");
			if (updatedCommonInfo != null) {
				commonInfo = updatedCommonInfo;
			}
			if (intent.getCharSequenceExtra("ErrorMsg") != null) {
				errorMessage = intent.getCharSequenceExtra("ErrorMsg").toString();
			}
			isLogout = intent.getBooleanExtra("LogoutFlag", false);
			if (intent.getCharSequenceExtra("resultMessage") != null) {
				String message = intent.getCharSequenceExtra("resultMessage").toString();
				Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
			}

			// A filter returned from the filter screen replaces the current one and is used by the
			// reload below.
			if (intent.getSerializableExtra("Filter") != null) {
				filter = (SearchCondition) intent.getSerializableExtra("Filter");
				if (filter == null) {
					filter = new SearchCondition();
				}
			}
		}

		if (screen != null) {
			// A logout request from a child takes precedence; otherwise RESULT_OK reloads from
			// page 1 with the possibly new filter.
			if (isLogout) {
				screen.returnWithMessage(errorMessage);
			} else if (resultCode == RESULT_OK) {
				screen.setPage("1");
				screen.startLoading();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.noview);

		Intent intent = getIntent();
		commonInfo = (LoginSession) intent.getSerializableExtra("LibCommon");

		// Only the first onCreate in the process creates the helper; later instances reuse it.
		if (requestHttpHelper == null) {
			requestHttpHelper = new PageInfo(0, 0, 0);
		}

		// 初期化
		if (screen == null) {
			screen = new ManagerListScreen(this);
		}

		// 検索由来の呼び出しか確認
		isSearchList = intent.getBooleanExtra("is_search_list", false);
		// The saved-search id and flag are read only in search mode, and startLoading uses them in
		// place of the filter.
		if (isSearchList) {
			searchConditionId = intent.getStringExtra("cmn_t_search_condition_id");
			searchConditionFlag = intent.getStringExtra("cmn_t_search_condition_flag");
		}

		// Without a session the screen logs out at once with emsg_0002 instead of loading.
		if (commonInfo == null) {
			screen.returnWithMessage(getText(R.string.emsg_0002).toString());
		} else {
			screen.setPage("1");
			// The filter is loaded before startLoading because plain list mode reads it.
			screen.fetchFilter();
			screen.startLoading();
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
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back cancels the running task so that its result cannot rebuild the screen after the
			// activity starts to close.
			if (loadTask != null) {
				loadTask.cancel(true);
			}

			loadTask = null;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

			case R.id.menu_reload:
				// The reload goes through startLoading, so it is ignored while a load is still
				// running.
				if (screen != null) {
					screen.setPage("1");
					screen.startLoading();
				}
				break;
			case R.id.menu_logout:
				if (screen != null) {
					// The SSO cookie and domain are blanked before the logout result is set, so a
					// later login does not reuse them.
					commonInfo.saveSsoCookie(screen.activity, "");
					commonInfo.saveSsoDomain(screen.activity, "");
					screen.returnWithMessage("");
				}
				break;
		}
		return true;
	}
}
