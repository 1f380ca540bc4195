/*
 * Shows a paged customer list fetched from the server, and can also act as a customer picker that
 * returns the chosen customer to its caller. onCreate reads the session object and mode flags from
 * the launching intent, then calls ListScreen.fetchList. fetchList fills the request keys and
 * values and starts a ListLoadTask. That task fetches the page off the UI thread and hands the
 * stream to parseResponse; back on the UI thread it calls handleResult and, if that allows,
 * renderScreen. The static session, load state and stop flag are shared by all of these steps, and
 * bReady lets only one fetch run at a time.
 */
package jp.ne.lanretix.ks.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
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
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import app.event.ProgressDialog;
import app.event.ToggleClickListener;
import app.form.LoginSession;
import app.form.XmlParser;
import app.list.ExpandableItemAdapter;
import app.list.ExpandableItem;
import page.PageInfo;
import app.xml.CustomerListParser;
import app.xml.SearchCondition;

/**
 * 顧客一覧画面
 * 
 */
public class SfaCustomerList extends Activity {

	/**
	 * 一覧生成用データ取得時の非同期読み込みタスク
	 * 
	 */
	@SuppressLint("StaticFieldLeak")
	private class ListLoadTask extends AsyncTask<String, Integer, Integer> implements OnCancelListener {

		private String url = null;
		/**
		 * Cleared by onCancelled; onPostExecute only renders and dismisses the dialog while this
		 * is still true.
		 */
		private boolean bEnd = true;
		private Activity activity = null;
		private ProgressDialog dialog = null;

		public ListLoadTask(Activity activity, String url) {
			this.activity = activity;
			this.url = url;
		}

		@Override
		protected Integer doInBackground(String... param) {
			// Stays -1 when listScreen is null, and handleResult treats -1 as a read error.
			int result = -1;
			InputStream is = null;
			LinkedHashMap<String, String> parameters = new LinkedHashMap<>();

			// パラメータ設定
			for (int n = 0; n < keys.length; n++) {
				// keys and values are parallel arrays matched by index, so values needs at least
				// as many entries as keys.
				parameters.put(keys[n], values[n]);
			}
			// The page number is added after the condition pairs, so a condition key named "page"
			// would be overwritten by it.
			parameters.put("page", param[0]);

			is = libCommon.fetchStreamWithRetry(activity, loadState, url, parameters, 3);
			if (listScreen != null) {
				// The stream may be null; parseResponse maps null input to -1 and closes any
				// stream it gets.
				result = listScreen.parseResponse(is);
			}
			// Disconnects only after parseResponse has read and closed the stream, because the
			// response must be fully read first.
			loadState.disconnect();

			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Runs on the UI thread, so the screen is rebuilt here and not in doInBackground.
			if (bEnd == true) {
				if (listScreen != null) {
					if (listScreen.handleResult(result)) {
						listScreen.renderScreen();
					}
				}
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		}

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(this.activity);
			dialog.setMessage(getText(R.string.msg_nowloading).toString());
			// The stop button does not cancel the task. It aborts the connection and sets
			// stopRequested, so doInBackground still returns and onPostExecute draws the "stopped"
			// screen.
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "停止", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					onCancel(dialog);
					if (ListLoadTask.this.dialog != null) {
						ListLoadTask.this.dialog.dismiss();
					}
				}
			});
			dialog.setCancelable(true);
			// Cancelling the dialog with the back key takes the same stop path as the button.
			dialog.setOnCancelListener(this);
			dialog.show();
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// disconnectHttp runs on its own thread so this UI-thread callback returns at once.
			Runnable task = new Runnable() {

				@Override
				public void run() {
					libCommon.disconnectHttp(loadState);
				}
			};
			new Thread(task).start();
			// The flag is static, so parseResponse, handleResult, setupListView and renderScreen
			// all see it. setupListView clears it after showing the stop message.
			stopRequested = true;
		}

		@Override
		protected void onCancelled() {
			// Reached after cancel(true) from fetchList or the back key. No rendering happens
			// after this.
			bEnd = false;
			if (dialog != null) {
				dialog.dismiss();
			}
		}
	}

	/**
	 * 一覧生成処理クラス
	 * 
	 */
	private class ListScreen {

		/**
		 * Page number kept as a string ("1" is the first page) because it is sent as-is as the
		 * "page" request parameter.
		 */
		private String page = "";
		private String url = "";
		private String message = "";
		private Activity activity = null;
		/**
		 * One parser is reused for every fetch; parseResponse clears its customers before each
		 * parse.
		 */
		private CustomerListParser result = new CustomerListParser();
		private ExpandableItemAdapter adapter = null;
		/**
		 * Whether list items start expanded. It is kept across re-renders because ListScreen
		 * outlives each layout.
		 */
		private boolean overviewMode = false;
		/**
		 * False while a fetch is in flight; set back to true by renderScreen or by the error paths
		 * in handleResult.
		 */
		private boolean bReady = true;

		/**
		 * コンストラクタ
		 * 
		 * @param activity
		 *            Activityインスタンス
		 */
		public ListScreen(Activity activity) {
			Intent intent;

			this.activity = activity;

			// Sets a default OK result with no logout and the current session, so a caller gets
			// the session back even if the user just presses back.
			intent = new Intent();
			intent.putExtra("LogoutFlag", false);
			intent.putExtra("ErrorMsg", "");
			intent.putExtra("LibCommon", getLibCommon());
			activity.setResult(RESULT_OK, intent);
		}

		/**
		 * 一覧データの読み込み開始
		 */
		private void fetchList() {

			// Only one fetch runs at a time. Calls made while bReady is false are ignored until
			// renderScreen or the error page sets it back to true.
			if (bReady == true) {
				bReady = false;

				// A non-zero value means the session is gone, so a logout result is sent instead
				// of fetching.
				if (getLibCommon().isLoggedOut(activity) != 0) {
					sendResult("");
				} else {
					if (loadTask != null) {
						// Cancels any earlier task so an old response cannot render over the new
						// one.
						loadTask.cancel(true);
					}
					loadTask = null;
					// There are three modes. The normal list builds conditions from the filter,
					// the search list sends a saved condition id and flag, and cockpit mode keeps
					// the keys and values from the intent untouched.
					if (!cockpit && !searchList) {
						List<String> wkKeys = new ArrayList<>();
						List<String> wkValues = new ArrayList<>();
						wkKeys.add("customer_name");
						wkValues.add(filter.getSearchValue());
						wkKeys.add("owner");
						wkValues.add(filter.joinOwners());
						wkKeys.add("project_id");
						wkValues.add(filter.joinProjects());
						wkKeys.add("addr1");
						wkValues.add(filter.getAddress());
						wkKeys.add("phone_number");
						wkValues.add(filter.getPhoneNumber());
						keys = wkKeys.toArray(new String[0]);
						values = wkValues.toArray(new String[wkValues.size()]);
					} else if (searchList) {
						List<String> wkKeys = new ArrayList<>();
						List<String> wkValues = new ArrayList<>();
						wkKeys.add("cmn_t_search_condition_id");
						wkValues.add(searchConditionId);
						wkKeys.add("cmn_t_search_condition_flag");
						wkValues.add(searchConditionFlag);
						keys = wkKeys.toArray(new String[0]);
						values = wkValues.toArray(new String[wkValues.size()]);
					}
					// The URL is built again on every fetch from the resource string through the
					// session object.
					url = getLibCommon().buildUrl(activity.getText(R.string.url_sfa_customer_list).toString());

					loadTask = new ListLoadTask(activity, url);
					loadTask.execute(getPage());
				}
			}
		}

		/**
		 * フィルタ情報の復元
		 */
		private void loadFilter() {
			// Restores the filter saved in preferences and falls back to an empty condition when
			// nothing was stored.
			filter = (SearchCondition) getLibCommon().getPreferenceObject(activity, "sfa_customer_filter", "CUSTOMER_LIST_FILTER", SearchCondition.class);
			if (filter == null) {
				filter = new SearchCondition();
			}
		}

		/**
		 * 対象ページ番号の取得
		 * 
		 * @return 対象ページ番号
		 */
		private String getPage() {
			return page;
		}

		/**
		 * 対象ページ番号の設定
		 * 
		 * @param page
		 *            対象ページ番号
		 */
		public void setPage(String page) {
			this.page = page;
		}

		/**
		 * 処理結果の送信
		 * 
		 * @param msg
		 *            エラーメッセージ
		 */
		private void sendResult(String msg) {
			// With no session object, the static LoginSession helper reports the logout and no
			// session data is cleared.
			if (getLibCommon() == null) {
				LoginSession.setLogoutResult(activity, null, msg);
				return;
			}
			getLibCommon().clearAllSessionData(activity);
			getLibCommon().setLogoutResult(activity, getLibCommon(), msg);
		}

		/**
		 * 戻るボタン表示処理
		 */
		private void setupBackButton() {
			Button button = (Button) activity.findViewById(R.id.button_back);
			button.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}

		/**
		 * 新規ボタンの表示処理
		 */
		private void setupNewButton() {
			Button button = (Button) activity.findViewById(R.id.button_new);
			button.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent;

					intent = new Intent(SfaCustomerList.this, SfaCustomerEdit.class);
					intent.putExtra("Today", result.getToday());
					intent.putExtra("Type", "New");
					// Request code 0: a RESULT_OK return makes onActivityResult reload from page
					// 1.
					getLibCommon().startActivityForResultChecked(activity, intent, 0, true);
				}
			});
		}

		/**
		 * 絞込ボタンの表示処理
		 */
		private void setupFilterButton() {
			Button button = (Button) activity.findViewById(R.id.button_filter);
			// Hidden in cockpit and search-list modes because fetchList builds their conditions
			// without reading filter.
			if (!cockpit && !searchList) {
				button.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(SfaCustomerList.this, SfaCustomerFilterCondition.class);
						intent.putExtra("Mode", 0);
						// Passes a clone, so edits in the filter screen only take effect when they
						// come back as the "Filter" extra.
						intent.putExtra("Filter", filter.clone());
						getLibCommon().startActivityForResultChecked(activity, intent, 0, true);
					}
				});
			} else {
				button.setVisibility(View.GONE);
			}
		}

		/** リストビューの表示処理 */
		private void setupListView() {
			ListView listview = (ListView) activity.findViewById(R.id.sfa_customer_list);
			TextView emptyText = (TextView) activity.findViewById(R.id.sfa_customer_list_empty);
			int customerCount = result.getCustomerCount();

			// A stopped load shows the stop message even if earlier data is still present.
			if (stopRequested == true) {
				// 停止時
				listview.setVisibility(View.GONE);
				emptyText.setVisibility(View.VISIBLE);
				emptyText.setText(activity.getString(R.string.common_stoprequest));
				// Reset here so the next fetch renders normally.
				stopRequested = false;
			} else if (customerCount == 0) {
				// 0件時
				listview.setVisibility(View.GONE);
				emptyText.setVisibility(View.VISIBLE);
				emptyText.setText(activity.getString(R.string.common_notfound));
			} else {
				// 有データ時
				listview.setVisibility(View.VISIBLE);
				emptyText.setVisibility(View.GONE);
				// リストデータを生成
				List<ExpandableItem> listData = new ArrayList<>();

				// Items are built in server order, and each item's key and memo hold the customer
				// id and name for the click handler.
				for (int n = 0; n < result.getCustomerCount(); n++) {
					CustomerListParser.Customer customer = result.getCustomer(n);

					ExpandableItem listItem = new ExpandableItem();
					listItem.setTitle(customer.getCustomerName());
					listItem.setLeftTopText(customer.getCustomerAddress());
					listItem.setRightTopText("");
					listItem.setLeftMiddleText(customer.getOwnerUserName());
					listItem.setRightMiddleText(customer.getProjectName());
					listItem.setLeftBottomText(customer.getDepartment());
					listItem.setRightBottomText(getLibCommon().insertSeparators(customer.getDailyReportDate(), "/", "/", null, null, null, null));
					listItem.setExpanded(overviewMode);
					listItem.setListener(new ToggleClickListener(listItem, listview));
					listItem.setKey(customer.getCustomerId());
					listItem.setMemo(customer.getCustomerName());
					listData.add(listItem);
				}

				// A non-numeric page parses to 0, so no "previous" header is shown in that case.
				if (getLibCommon().parseIntOrDefault(getPage(), 0) > 1) {
					// renderScreen calls setContentView before this, so each render gets a fresh
					// ListView and headers and footers do not pile up.
					listview.addHeaderView(createHeader());
				}
				if (result.isNextPage()) {
					listview.addFooterView(createFooter());
				}

				adapter = new ExpandableItemAdapter(activity, R.layout.sfa_common_list_item, listData, 1);
				listview.setAdapter(adapter);
				listview.setSelector(new PaintDrawable(ResourcesCompat.getColor(getResources(), R.color.darkgray, null)));
				listview.setOnItemClickListener(new ListView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// getItemAtPosition takes the header into account, so with a header
						// present position 1 is the first customer.
						String customerId= ((ExpandableItem) ((ListView) parent).getItemAtPosition(position)).getKey();
						String customerName = ((ExpandableItem) ((ListView) parent).getItemAtPosition(position)).getMemo();

						// In picker mode the chosen id and name go back to the caller and this
						// screen closes; otherwise the customer detail screen opens.
						if(select.equals("true")){
							Intent intent = new Intent();
							intent.putExtra("LogoutFlag", false);
							intent.putExtra("ErrorMsg", "");
							intent.putExtra("LibCommon", getLibCommon());
							intent.putExtra("CustomerId", customerId);
							intent.putExtra("CustomerName", customerName);
							activity.setResult(RESULT_OK, intent);
							activity.finish();
						}else{
							Intent intent;
							intent = new Intent(SfaCustomerList.this, SfaCustomerView.class);
							intent.putExtra("CustomerId", customerId);
							getLibCommon().startActivityForResultChecked(activity, intent, 0, true);
						}
					}
				});
			}
		}

		/**
		 * すべて開くボタンの表示処理
		 */
		private void setupOverviewButton() {
			Button button = (Button) activity.findViewById(R.id.button_overview);
			if (result.getCustomerCount() > 0) {
				button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						// XOR with true flips the mode on each press, and the adapter applies the
						// new state to every item.
						overviewMode ^= true;
						if (adapter != null) {
							adapter.setAllChecked(overviewMode);
						}
					}
				});
			} else {
				button.setVisibility(View.GONE);
				// Reset so a later non-empty result does not start with items expanded.
				overviewMode = false;
			}
		}

		@SuppressLint("InflateParams")
		private View createHeader() {
			LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View header = mInflater.inflate(R.layout.common_header, null);
			Button btn_header = (Button) header.findViewById(R.id.btn_header);
			btn_header.setText("前の顧客");
			btn_header.setOnClickListener(new PageButtonListener(true));
			return header;
		}

		@SuppressLint("InflateParams")
		private View createFooter() {
			LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View footer = mInflater.inflate(R.layout.common_footer, null);
			Button btn_footer = (Button) footer.findViewById(R.id.btn_footer);
			btn_footer.setText("次の顧客");
			btn_footer.setOnClickListener(new PageButtonListener(false));
			return footer;
		}

		@SuppressLint("InflateParams")
		private class PageButtonListener implements OnClickListener {

			private boolean backButton = false;

			public PageButtonListener(boolean isBack) {
				this.backButton = isBack;
			}

			@Override
			public void onClick(View view) {
				// Worked example: from page "3", back gives 2 and next gives 4. From page "1",
				// back stays at 1. An unparsable page becomes 0, and next leaves it at 0.
				int intPage = getLibCommon().parseIntOrDefault(getPage(), 0);

				if (backButton) {
					if (intPage > 1) {
						intPage--;
					}
				} else {
					if (intPage > 0) {
						intPage++;
					}
				}
				// fetchList ignores the click while a load is in progress, but page has already
				// changed by then.
				page = String.valueOf(intPage);
				fetchList();
			}
		}

		/**
		 * 画面構成処理
		 * 
		 */
		private void renderScreen() {

			// An empty display title means the response held no usable list, unless the user
			// stopped the load.
			if ((stopRequested != true) && ((result == null) || (result.getDisplayTitle().equals("")))) {
				// 読み込みエラー時
				getLibCommon().showErrorPage(activity, getLibCommon().getResultCode(), "顧客", message);
				getLibCommon().onLoginResult(4, "データ取得エラー", message);
				// Re-enabled here because this path returns before the bReady reset at the end.
				bReady = true;
				return;
			}

			// The layout replaces the placeholder view set in onCreate.
			activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			activity.setContentView(R.layout.sfa_customer_list);
			// When stopped, a fixed title is used because the parser was cleared.
			getLibCommon().setNaviContents(activity, BitmapFactory.decodeResource(getResources(), R.drawable.icon_sfa_customer), (stopRequested == true) ? "顧客一覧" : (result.getDisplayTitle()), 0);
			getLibCommon().setNaviListeners(activity, new OnClickListener() {

				@Override
				public void onClick(View view) {
					Intent intent;
					intent = new Intent(SfaCustomerList.this, SfaHome.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					getLibCommon().startActivityForResultChecked(activity, intent, 0, true);
				}

			}, new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// The second navigation listener reloads from page 1.
					listScreen.setPage("1");
					fetchList();
				}
			});

			setupBackButton();
			setupNewButton();
			setupFilterButton();
			setupListView();
			setupOverviewButton();

			// Set last so that no new fetch can start while the views are half built.
			bReady = true;
		}

		/**
		 * データ取得処理
		 * 
		 * @param input
		 *            入力ストリーム
		 * @return 取得結果
		 */
		private int parseResponse(InputStream input) {

			// Turns the session's last result code into the internal code used by the switch below
			// and by handleResult.
			int result = getLibCommon().mapResultCode(activity, getLibCommon().getResultCode());
			// The default message is replaced only for codes 2, 10 and 7.
			message = activity.getText(R.string.msg_data_default).toString();

			if (stopRequested == true) {
				// Clearing on stop makes the list show zero customers together with the stop
				// message.
				this.result.clearCustomers();
			} else {
				if (input != null) {
					XmlParser parser;

					// Codes 2, 10 and 7 read only the URL-decoded result/message text. Any other
					// code is parsed as a customer list, and a failed parse turns into -1.
					switch (result) {
					case 2:
					case 10:
						parser = new XmlParser();
						message = getLibCommon().urlDecode(parser.parseText(input, "UTF-8", "result", "message"));
						break;
					case 7:
						parser = new XmlParser();
						message = getLibCommon().urlDecode(parser.parseText(input, "UTF-8", "result", "message"));
						break;
					default:
						this.result.clearCustomers();

						if (!this.result.parse(getLibCommon(),input)) {
							result = -1;
						}
						break;

					}
				} else {
					// A null stream (nothing fetched) is reported as -1, the read error.
					result = -1;
				}
			}
			if (input != null) {
				try {
					// The stream is closed here on every path, including stop and message-only
					// codes.
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			return result;
		}

		/**
		 * データ取得結果の判定
		 * 
		 * @param result
		 *            取得結果
		 * @return 画面を再構成する場合true
		 */
		private boolean handleResult(int result) {

			boolean renew = true;

			// A stopped load always re-renders, and renderScreen then shows the stop state.
			if (stopRequested != true) {
				switch (result) {
				// Codes 2 and 10, like any code not listed, leave renew true so the screen is
				// re-rendered.
				case 2:
					break;
				case 10:
					break;
				// The error page paths reset bReady themselves because renderScreen will not run.
				case -1:
					getLibCommon().showErrorPage(activity, getLibCommon().getResultCode(), getText(R.string.emsg_0000).toString(), getText(R.string.emsg_1001).toString());
					renew = false;
					bReady = true;
					break;
				case 8:
					getLibCommon().showErrorPage(activity, getLibCommon().getResultCode(), getText(R.string.emsg_0000).toString(), getText(R.string.emsg_1000).toString());
					renew = false;
					bReady = true;
					break;
				// Codes 7 and 4 end the session through sendResult and leave bReady false.
				case 7:
					sendResult(message);
					renew = false;
					break;
				case 4:
					sendResult(getText(R.string.emsg_0002).toString());
					renew = false;
					break;
				}
			}

			return renew;
		}

	}

	/**
	 * Static, so it is shared by every instance of this screen and survives recreation; child
	 * screens can replace it through onActivityResult.
	 */
	private static LoginSession libCommon = null;
	/**
	 * Created once in onCreate and then reused; the load task disconnects it after each fetch.
	 */
	private static PageInfo loadState = null;
	/**
	 * Request parameter names, matched by index with values; filled in fetchList or taken from the
	 * intent in cockpit mode.
	 */
	private java.lang.String[] keys;
	private java.lang.String[] values;
	private SearchCondition filter = null;
	private ListLoadTask loadTask = null;
	private ListScreen listScreen = null;

	/**
	 * "true" turns on picker mode; onCreate sets "false" when the extra is missing.
	 */
	private String select = "";

	/**
	 * Static flag shared by the load task and ListScreen and exposed through the accessors below.
	 */
	private static boolean stopRequested = false;

	public boolean cockpit = false;

	public boolean searchList = false;
	public String searchConditionId = null;
	public String searchConditionFlag = null;


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.basis, menu);

		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Cancels any running load on back, so onCancelled dismisses the dialog and nothing
		// renders afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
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
		case R.id.menu_logout:
			if (listScreen != null) {
				// The SSO cookie and domain are cleared before the logout result is sent.
				libCommon.saveSsoCookie(listScreen.activity, "");
				libCommon.saveSsoDomain(listScreen.activity, "");
				listScreen.sendResult("");
			}
			break;
		case R.id.menu_reload:
			if (listScreen != null) {
				listScreen.setPage("1");
				listScreen.fetchList();
			}
			break;
		}

		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		boolean logout = false;
		String errorMessage = "";

		if (data != null) {
			LoginSession libCommon;

			// A child screen may return an updated session; the current one is kept when none
			// comes back.
			libCommon = (LoginSession) data.getSerializableExtra("LibCommon");
			if (libCommon != null){
				SfaCustomerList.libCommon = libCommon;
			}

			if (data.getCharSequenceExtra("ErrorMsg") != null) {
				errorMessage = data.getCharSequenceExtra("ErrorMsg").toString();
			}
			logout = data.getBooleanExtra("LogoutFlag", false);

			if (null != data.getCharSequenceExtra("resultMessage")) {
				String resultMessage = data.getCharSequenceExtra("resultMessage").toString();
				if(!resultMessage.equals("")){
					Toast.makeText(this, resultMessage, Toast.LENGTH_SHORT).show();
				}
			}

			if (data.getSerializableExtra("Filter") != null) {
				filter = (SearchCondition) data.getSerializableExtra("Filter");
				if (filter == null) {
					filter = new SearchCondition();
				}
			}
		}

		if (listScreen != null) {
			// A logout from the child screen comes first; otherwise a RESULT_OK return reloads
			// from page 1.
			if (logout) {
				listScreen.sendResult(errorMessage);
			} else if (resultCode == RESULT_OK) {
				listScreen.setPage("1");
				listScreen.fetchList();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent;

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A placeholder layout stays until renderScreen sets the real list layout.
		setContentView(R.layout.noview);

		intent = getIntent();
		libCommon = (LoginSession) intent.getSerializableExtra("LibCommon");

		if (loadState == null) {
			// Created only while the static field is still null.
			loadState = new PageInfo(0, 0, 0);
		}
		if (listScreen == null) {
			listScreen = new ListScreen(this);
		}

		String today = intent.getStringExtra("Today");

		if (today == null) {
			Calendar cal = Calendar.getInstance();
			// Formats today as year, month and day digits (YYYYMMDD). The month gets 1 added
			// because Calendar months start at 0.
			today = String.format(Locale.getDefault(), "%04d%02d%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
		}

		select = intent.getStringExtra("Select");
		if (select == null){
			select = "false";
		}

		cockpit = intent.getBooleanExtra("SfaCockpit", false);
		if (cockpit) {
			// Cockpit mode takes its request conditions directly from the intent.
			keys = intent.getStringArrayExtra("Keys");
			values = intent.getStringArrayExtra("Values");
		}

		searchList = intent.getBooleanExtra("is_search_list", false);
		if (searchList) {
			searchConditionId = intent.getStringExtra("cmn_t_search_condition_id");
			searchConditionFlag = intent.getStringExtra("cmn_t_search_condition_flag");
		}
		// Without a session object nothing is fetched, and the caller gets a logout result with
		// emsg_0002.
		if (libCommon == null) {
			listScreen.sendResult(getText(R.string.emsg_0002).toString());
		} else {
			listScreen.setPage("1");
			// The filter is restored before the first fetch, because normal mode builds its
			// conditions from it.
			listScreen.loadFilter();
			listScreen.fetchList();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	public static LoginSession getLibCommon() {
		return libCommon;
	}

	public static PageInfo getLoadState() {
		return loadState;
	}

	public static boolean isStopRequested() {
		return stopRequested;
	}

	public static void setStopRequested(boolean stopRequested) {
		SfaCustomerList.stopRequested = stopRequested;
	}

}
