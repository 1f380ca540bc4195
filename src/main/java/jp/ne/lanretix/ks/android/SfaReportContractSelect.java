/*
 * Lets the user pick one of a customer's contracts from a paged list that can be searched by
 * keyword, fetched from the server, and returns the chosen contract's fields to the calling
 * activity. onCreate reads the login session and the customer from the launching intent and asks
 * the inner ContractList to reload. reload starts a ContractLoadTask, whose background step posts
 * the customer id, keyword and page number and hands the response to ContractList.parseStream.
 * Back on the UI thread, the task passes the parsed code to checkResponseCode and, if the code is
 * accepted, calls showContent, which swaps in the list layout and binds the buttons, list, header
 * and footer. The session and the page info are static fields, so every instance shares them.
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

import app.list.TopicListAdapter;
import app.list.TopicItem;

import app.event.ProgressDialog;

import app.xml.ContractListParser;

import app.form.LoginSession;
import app.form.XmlParser;

import page.PageInfo;

import androidx.core.content.res.ResourcesCompat;

public class SfaReportContractSelect extends Activity {
	/**
	 * Because this field is static, every instance of this activity and both inner classes read
	 * the same session; onCreate and onActivityResult replace it.
	 */
	private static LoginSession common = null;
	/**
	 * The first onCreate creates this once and later instances share it; each load task passes it
	 * to fetchStreamWithRetry and disconnects it after parsing.
	 */
	private static PageInfo pager = null;

	/**
	 * Only one load task is kept at a time: reload and the back key cancel the previous task
	 * before dropping it.
	 */
	ContractLoadTask loadTask = null;

	private ContractList contractList = null;

	/**
	 * Both values default to empty when the intent lacks them; the id is posted as the customer
	 * filter, and the name only fills the customer text view.
	 */
	private String customerId = "";
	private String customerName = "";

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// This stays false unless the returned intent carries LogoutFlag true, so a plain return
		// from a child screen never triggers logout.
		boolean logoutFlag = false;
		String message = "";

		if (data != null) {
			// When a child screen hands back a session, it becomes the shared one, and this
			// activity's own result is rebuilt so the caller also receives the updated session.
			LoginSession retLoginSession = (LoginSession)data.getSerializableExtra("LibCommon");
			if (retLoginSession != null) {
				common = retLoginSession;
				Intent ret = new Intent();
				ret.putExtra("LogoutFlag", false);
				ret.putExtra("ErrorMsg", "");
				ret.putExtra("LibCommon", common);
				setResult(Activity.RESULT_OK, ret);
			}
			if (data.getCharSequenceExtra("ErrorMsg") != null)
				message = data.getCharSequenceExtra("ErrorMsg").toString();
			logoutFlag = data.getBooleanExtra("LogoutFlag", false);
		}
		// The message is used only when the child reported logout; showError then sets the logout
		// result with that message.
		if (contractList != null && logoutFlag)
			contractList.showError(message);
	}

	/**
	 * 初期化処理。
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// This placeholder layout stays until showContent sets the list layout after a load is
		// accepted.
		setContentView(R.layout.noview);
		Intent intent = getIntent();
		common = (LoginSession)intent.getSerializableExtra("LibCommon");
		if (pager == null)
			pager = new PageInfo(0, 0, 0);
		if (contractList == null)
			contractList = new ContractList(this);
		customerId = intent.getStringExtra("Id");
		if (customerId == null)
			customerId = "";
		customerName = intent.getStringExtra("Name");
		if (customerName == null)
			customerName = "";
		// Without a session nothing is fetched, and showError falls back to the static
		// setLogoutResult.
		if (common == null) {
			contractList.showError(this.getText(R.string.emsg_0002).toString());
		} else {
			// Each new open of the screen starts on page 1 with an empty keyword.
			contractList.setPageNo("1");
			contractList.reload();
		}
	}

	/**
	 * OptionMenuを表示する。
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.basis, menu);
		return true;
	}

	//-------------------------------------------------------------------------
	// onKeyDown
	//-------------------------------------------------------------------------
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Cancelling makes onCancelled set active to false, so a response that arrives later never
		// redraws a screen that is being left.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (loadTask != null)
				loadTask.cancel(true);
			loadTask = null;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * OptionButtonクリック時の処理。
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_logout :
				if (contractList != null) {
					// The stored login id and password are overwritten with empty strings before
					// showError clears the session data and sets the logout result.
					common.saveLoginId(contractList.activity, "");
					common.savePassword(contractList.activity, "");
					contractList.showError("");
				}
				break;
			// Reload returns to page 1 but keeps the current keyword, because the keyword only
			// changes when the search button is pressed.
			case R.id.menu_reload :
				if (contractList != null) {
					contractList.setPageNo("1");
					contractList.reload();
				}
				break;
		}

		return true;
	}

	//-------------------------------------------------------------------------
	// 画面の表示イベント時の処理
	//-------------------------------------------------------------------------
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		InputMethodManager inputMethodManager= (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

		EditText text = (EditText)findViewById(R.id.sfa_report_contract_select_keyword);
		// The keyword field is looked up in whichever layout is current, so it may be absent; when
		// it is present, its focus is cleared and the soft keyboard is hidden on each focus
		// change.
		if (text != null) {
			text.clearFocus();

			inputMethodManager.hideSoftInputFromWindow(text.getWindowToken(), 0);
		}
	}

	/**
	 * Holds the screen's paging and search state and the last parse result, and does all the
	 * loading, result-code handling and drawing for the outer activity.
	 */
	private class ContractList {
		private String url = "";
		private String message = "";
		private String pageNo = "";
		private String keyword = "";
		private ContractListParser result = null;
		private TopicListAdapter adapter = null;
		private boolean ready = true;

		private Activity activity = null;

		/**
		 * Sets a default OK result with no logout and the current session, so leaving through the
		 * back key still hands the session back to the caller.
		 */
		ContractList(Activity activity) {
			this.activity = activity;
			Intent ret = new Intent();
			ret.putExtra("LogoutFlag", false);
			ret.putExtra("ErrorMsg", "");
			ret.putExtra("LibCommon", common);
			this.activity.setResult(Activity.RESULT_OK, ret);
		}

		public void setPageNo(String pageNo) {
			this.pageNo = pageNo;
		}

		public String getPageNo() {
			return pageNo;
		}

		private void reload() {
			// The ready flag lets only one reload run at a time. Calls made while it is false do
			// nothing, and it goes back to true at the end of showContent or when the loaded
			// response code is rejected.
			if (ready) {
				ready = false;

				// A non-zero isLoggedOut result skips the fetch and ends the screen through
				// showError with an empty message.
				if (common.isLoggedOut(activity) != 0) {
					//-------------------------------------------------------------------------
					// ログアウト処理を実行
					//-------------------------------------------------------------------------
					showError("");
				} else {
					//---------------------------------------------------------------------------
					// 一覧取得
					//---------------------------------------------------------------------------
					if (loadTask != null)
						loadTask.cancel(true);
					loadTask = null;
					// The URL is rebuilt by the session on each reload, and the task receives the
					// customer id, keyword and page in the order that doInBackground reads them as
					// params 0, 1 and 2.
					url = common.buildUrl(activity.getText(R.string.url_sfa_contract_list).toString());
					loadTask = new ContractLoadTask(activity, url);
					loadTask.execute(new String[]{customerId, keyword, getPageNo()});
				}
			}
		}

		//-------------------------------------------------------------------------
		// 指定されたエラーメッセージでエラー処理を実行
		//-------------------------------------------------------------------------
		private void showError(String message) {
			// Both branches set the logout result on the activity; the session data is cleared
			// first only when a session exists.
			if (common == null) {
				LoginSession.setLogoutResult(activity, null, message);
				return;
			}
			common.clearAllSessionData(activity);
			common.setLogoutResult(activity, common, message);
		}

		//-------------------------------------------------------------------------
		// 取得したXMLを解析して結果コードを返す
		//-------------------------------------------------------------------------
		private int parseStream(InputStream stream) {
			// Runs on the background thread. The session's raw result code is mapped first, and
			// the mapped code decides how the body is read: codes 2, 10 and 7 only pull the
			// message text, and any other code parses the contract list.
			int code = common.mapResultCode(activity, common.getResultCode());

			result = new ContractListParser();
			// This default message stays unless codes 2, 7 or 10 replace it; checkResponseCode for
			// code 7 and the error page in showContent both show whatever is left here.
			message = activity.getText(R.string.msg_data_default).toString();
			if (stream != null) {
				XmlParser xmlParser;
				if (code == 2 || code == 10) {
					xmlParser = new XmlParser();
					message = common.urlDecode(xmlParser.parseText(stream, "UTF-8", "result", "message"));
				} else if (code == 7) {
					xmlParser = new XmlParser();
					message = common.urlDecode(xmlParser.parseText(stream, "UTF-8", "result", "message"));
				} else {
					// A failed list parse, or a missing stream, turns the code into -1, which
					// checkResponseCode reports through the error page.
					if (result.parse(common, stream) == false)
						code = -1;
				}
			} else {
				code = -1;
			}
			// The stream is closed here in every case, so nothing may read it after parseStream
			// returns.
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}

			return code;
		}

		/**
		 * Returns false once it has shown an error page or started logout; onPostExecute then
		 * draws nothing and only resets ready. Codes 0, 2 and 10, and any value not listed here,
		 * return true and go on to showContent. Codes -1 and 8 show the same error title and
		 * differ only in the message resource.
		 */
		private boolean checkResponseCode(int responseCode) {
			boolean ret = true;

			switch (responseCode) {
				case -1:
					common.showErrorPage(activity, common.getResultCode(), SfaReportContractSelect.this.getText(R.string.emsg_0000).toString(), SfaReportContractSelect.this.getText(R.string.emsg_1001).toString());
					ret = false;
					break;
				case 0:
					break;
				case 2:
					break;
				case 4:
					showError(SfaReportContractSelect.this.getText(R.string.emsg_0002).toString());
					ret = false;
					break;
				case 7:
					// Code 7 logs out using the message that parseStream read from the response
					// body.
					showError(message);
					ret = false;
					break;
				case 8:
					common.showErrorPage(activity, common.getResultCode(), SfaReportContractSelect.this.getText(R.string.emsg_0000).toString(), SfaReportContractSelect.this.getText(R.string.emsg_1000).toString());
					ret = false;
					break;
				case 10:
					break;
			}

			return ret;
		}

		//-------------------------------------------------------------------------
		// 画面を描画
		//-------------------------------------------------------------------------
		private void showContent() {
			// The list layout is drawn only when the parser reports a non-empty display title;
			// otherwise the error page shows the message that parseStream left.
			if (result != null && !result.getDisplayTitle().equals("")) {
				// Keeps the soft keyboard hidden when the new layout, which contains the keyword
				// field, appears.
				activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				activity.setContentView(R.layout.sfa_report_contract_select);

				common.setNaviContents(activity, BitmapFactory.decodeResource(activity.getResources(), R.drawable.icon_sfa_report), result.getDisplayTitle(), 0);
                common.setNaviListeners(activity, new OnClickListener() {
                    @Override
                    public void onClick(View v){
                        // ホームボタン押下
						Intent home = new Intent(SfaReportContractSelect.this, SfaHome.class);
						home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						// The home screen is opened for a result with request code 0, so the
						// session and logout flag it returns come back through onActivityResult.
						common.startActivityForResultChecked(activity, home, 0, true);
                    }
                }, new OnClickListener() {
                    @Override
                    public void onClick(View v){
                        // 更新ボタン押下
						setPageNo("1");
						reload();
                    }
                });

				bindBackButton();
				bindCustomerName();
				bindKeyword();
				bindSearch();
				bindList();
			} else {
				common.showErrorPage(activity, common.getResultCode(), "契約", message);
				common.onLoginResult(4, "データ取得エラー", message);
			}

			// Reset in both branches so that the next reload can start.
			ready = true;
		}
		private void bindBackButton() {
			Button button = (Button)activity.findViewById(R.id.button_back);
			// The back button returns RESULT_CANCELED, still with the session attached, whereas
			// the back key leaves the default OK result set earlier.
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent ret = new Intent();
					ret.putExtra("LogoutFlag", false);
					ret.putExtra("ErrorMsg", "");
					ret.putExtra("LibCommon", common);
					activity.setResult(Activity.RESULT_CANCELED, ret);
					activity.finish();
				}
			});
		}
		private void bindList() {
			ListView list = (ListView)activity.findViewById(R.id.sfa_report_contract_select);
			TextView empty = (TextView)activity.findViewById(R.id.sfa_report_contract_select_empty);
			// An empty result hides the list and shows the empty text view instead; no header or
			// footer is added in that case, even on a later page.
			if (result.getContractCount() == 0) {
				list.setVisibility(View.GONE);
				empty.setVisibility(View.VISIBLE);
			} else {
				list.setVisibility(View.VISIBLE);
				empty.setVisibility(View.GONE);
				List<TopicItem> items = new ArrayList<TopicItem>();
				for (int i = 0; i < result.getContractCount(); i ++) {
					TopicItem item = new TopicItem();
					// Each contract becomes a row with four display strings; both dates get slash
					// separators from insertSeparators and are joined by a wave dash.
					item.setTitle("契約ID : " + result.getContract(i).getDisplayId());
					item.setSummary("状況 : " + result.getContract(i).getStatusName());
					item.setDetail("契約期間 : " + common.insertSeparators(result.getContract(i).getDateFrom(), "/", "/", null, null, null, null) + "～" + common.insertSeparators(result.getContract(i).getDateTo(), "/", "/", null, null, null, null));
					item.setNote("営業担当者 : " + result.getContract(i).getOwnerUserName());
					
					// タグを設定
					Map<String, String> tag = new HashMap<String, String>();
					// The raw ids and unformatted dates are kept in the tag, so the click handler
					// can return them without parsing the display text.
					tag.put("Id", result.getContract(i).getContractId());
					tag.put("ClassifyId", result.getContract(i).getClassifyId());
					tag.put("StatusId", result.getContract(i).getStatusId());
					tag.put("FromDate", result.getContract(i).getDateFrom());
					tag.put("ToDate", result.getContract(i).getDateTo());
					tag.put("PaymentMethodId", result.getContract(i).getPaymentMethodId());
					tag.put("Notice", result.getContract(i).getNoticeInformation());
					item.setTag(tag);

					// リストに追加
					items.add(item);
				}
				// A previous-page header appears only past page 1, and a next-page footer only
				// when the parser reports another page.
				if (common.parseIntOrDefault(getPageNo(), 0) > 1)
					list.addHeaderView(createHeader());
				if (result.isNextPage())
					list.addFooterView(createFooter());
				adapter = new TopicListAdapter(activity,
						R.layout.sfa_report_contract_select_item,
						R.id.sfa_report_contract_select_id,
						R.id.sfa_report_contract_select_status,
						R.id.sfa_report_contract_select_length,
						R.id.sfa_report_contract_select_owner,
						items);
				list.setAdapter(adapter);
				list.setSelector(new PaintDrawable(ResourcesCompat.getColor(getResources(), R.color.darkgray, null)));
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						ListView list = (ListView)parent;
						@SuppressWarnings("unchecked")
						Map<String, String> tag = (Map<String, String>)((TopicItem)list.getItemAtPosition(position)).getTag();
						Intent ret = new Intent();
						ret.putExtra("LogoutFlag", false);
						ret.putExtra("ErrorMsg", "");
						ret.putExtra("LibCommon", common);
						ret.putExtra("Id", tag.get("Id"));
						ret.putExtra("ClassifyId", tag.get("ClassifyId"));
						ret.putExtra("StatusId", tag.get("StatusId"));
						ret.putExtra("FromDate", tag.get("FromDate"));
						ret.putExtra("ToDate", tag.get("ToDate"));
						ret.putExtra("PaymentMethodId", tag.get("PaymentMethodId"));
						ret.putExtra("Notice", tag.get("Notice"));
						// Choosing a row returns OK with the contract's fields and the session,
						// then finishes the screen.
						activity.setResult(Activity.RESULT_OK, ret);
						activity.finish();
					}
				});
			}
		}
		private void bindCustomerName() {
			TextView view = (TextView)activity.findViewById(R.id.sfa_report_contract_select_customername);
			view.setText(customerName);
		}
		@SuppressLint("InflateParams")
		private View createHeader() {
			LayoutInflater inflater = (LayoutInflater)SfaReportContractSelect.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.common_header, null);
			Button header = (Button)view.findViewById(R.id.btn_header);
			header.setText("前の契約");
			header.setOnClickListener(new PageNavListener(true));
			return view;
		}
		@SuppressLint("InflateParams")
		private View createFooter() {
			LayoutInflater inflater = (LayoutInflater)SfaReportContractSelect.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.common_footer, null);
			Button footer = (Button)view.findViewById(R.id.btn_footer);
			footer.setText("次の契約");
			footer.setOnClickListener(new PageNavListener(false));
			return view;
		}
		private void bindSearch() {
			Button button = (Button)activity.findViewById(R.id.sfa_report_contract_select_search);
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					//キーワードをセット
					EditText editText = (EditText)activity.findViewById(R.id.sfa_report_contract_select_keyword);
					// The keyword is captured only here, so it persists across paging, refresh and
					// reload until the next search.
					keyword = editText.getText().toString();
					setPageNo("1");
					reload();
				}
			});
		}
		private void bindKeyword() {
			EditText editText = (EditText)activity.findViewById(R.id.sfa_report_contract_select_keyword);
			// The field is refilled after each redraw because showContent replaces the whole
			// layout.
			editText.setText(keyword);
		}

        class PageNavListener implements OnClickListener {
			boolean isPrevious = false;

            PageNavListener(boolean isPrevious) {
                this.isPrevious = isPrevious;
            }

            @Override
            public void onClick(View v){
				// A page number that cannot be parsed becomes 0, which neither branch changes.
				// Previous never goes below 1, and next only advances from a positive page: page 3
				// gives 2 or 4, and page 1 gives 1 or 2.
				int pageNo = common.parseIntOrDefault(getPageNo(), 0);
				if (isPrevious) {
					if (pageNo > 1)
						pageNo--;
				} else {
					if (pageNo > 0)
						pageNo++;
				}
				ContractList.this.pageNo = String.valueOf(pageNo);
				reload();
            }
        }
	}

	//契約情報取得用
	@SuppressLint("StaticFieldLeak")
	private class ContractLoadTask extends AsyncTask<String, Integer, Integer> {

		/**
		 * onCancelled clears this flag so that a late onPostExecute does nothing.
		 */
		private boolean active = true;
		private ProgressDialog progressDialog = null;
		private Activity activity = null;
		private String url = "";

		ContractLoadTask(Activity activity, String url) {
			this.activity = activity;
			this.url = url;
		}

		//-------------------------------------------------------------------------
		// doInBackground
		//-------------------------------------------------------------------------
		@Override
		protected Integer doInBackground(String... params) {
			// Stays -1 when there is no contractList to parse the response.
			int ret = -1;

			InputStream inputStream = null;
			//---------------------------------------------------------------------------
			// POSTパラメータ
			//---------------------------------------------------------------------------
			LinkedHashMap<String, String> postData = new LinkedHashMap<String, String>();
			// The LinkedHashMap keeps the posted keys in insertion order; the values come from
			// reload's array of customer id, keyword and page.
			postData.put("call_module", "sfa_report");
			postData.put("cmn_m_customer_id", params[0]);
			postData.put("search_string", params[1]);
			postData.put("page", params[2]);
			//---------------------------------------------------------------------------
			// URLよりXML取得
			//---------------------------------------------------------------------------
			inputStream = common.fetchStreamWithRetry(activity, pager, url, postData, 3);
			//---------------------------------------------------------------------------
			// 取得したXMLをパース
			//---------------------------------------------------------------------------
			if (contractList != null)
				ret = contractList.parseStream(inputStream);

			// The connection is released only after parseStream has read and closed the stream.
			pager.disconnect();
			return ret;
		}

		//-------------------------------------------------------------------------
		// onPostExecute
		//-------------------------------------------------------------------------
		@Override
		protected void onPostExecute(Integer result) {
			// Runs on the UI thread; when the code is rejected, ready is reset here because
			// showContent, which would otherwise reset it, is skipped.
			if (active) {
				if (contractList != null) {
					if (contractList.checkResponseCode(result))
						contractList.showContent();
					else
						contractList.ready = true;
				}
				if (progressDialog != null)
					progressDialog.dismiss();
			}
		}

		//-------------------------------------------------------------------------
		// onCancelled
		//-------------------------------------------------------------------------
		@Override
		protected void onCancelled() {
			// The dialog is dismissed here because AsyncTask does not call onPostExecute for a
			// cancelled task.
			active = false;
			if (progressDialog != null)
				progressDialog.dismiss();
		}

		//-------------------------------------------------------------------------
		// onPreExecute
		//-------------------------------------------------------------------------
		@Override
		protected void onPreExecute() {
			//---------------------------------------------------------------------------
			// プログレス表示
			//---------------------------------------------------------------------------
			progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage(SfaReportContractSelect.this.getText(R.string.msg_nowloading).toString());
			progressDialog.show();
		}
	}
}
