/*
 * An Android screen that lets a caller pick one record, or check several, of the kind given by the
 * SelectType extra and returns the choice in its result Intent. onCreate reads the launch extras
 * into activity fields and creates a PageController. The controller's configureByType sets the
 * URL, result keys and request code, and its reload starts a ListTask that fetches a page of XML
 * and parses it into entityList. If the result code passes, renderScreen builds the views and
 * list. In single-select mode, tapping a manager, goods or negotiation row first runs a
 * DetailTask, and one of the submit methods then finishes the screen. The controller and both
 * tasks read the same activity fields, so configureByType must run before reload, and the request
 * parameters are rebuilt inside reload just before each ListTask starts.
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
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import app.model.Customer;
import app.model.Goods;
import app.model.Manager;
import app.model.Negotiation;
import app.model.Phase;
import app.model.Project;
import app.model.User;
import app.event.ProgressDialog;
import app.event.ToggleClickListener;
import app.form.LoginSession;
import app.form.XmlParser;
import app.list.ExpandableItemAdapter;
import app.list.ExpandableItem;
import page.PageInfo;
import androidx.core.content.res.ResourcesCompat;
import app.xml.SearchCondition;
import app.xml.XmlListParser;

public class SfaCmnSelectEntityActivity extends Activity {
	/**
	 * Static, so it is shared by every instance of this activity. onCreate overwrites it from the
	 * launch Intent, and onActivityResult replaces it when a child screen returns a session.
	 */
	private static LoginSession libCommon = null;							//共通ライブラリ
	/**
	 * Created once in onCreate with PageInfo(0, 0, 0). Every list and detail request passes it to
	 * fetchStreamWithRetry and then calls disconnect on it.
	 */
	private static PageInfo apiConfig = null;								// 通信設定

	/**
	 * At most one list task and one detail task are tracked. reload, a row tap and the back key
	 * cancel both and clear them before anything new starts.
	 */
	private SfaCmnSelectEntityActivity.ListTask listTask = null;			// データ取得タスク(一覧)
	private SfaCmnSelectEntityActivity.DetailTask detailTask = null;		// データ取得タスク(詳細)

	private PageController controller = null;								// 画面コントローラ

	/**
	 * Sent to the server as project_id only by the owner list (type 1).
	 */
	private String projectId = "";											// 案件ID
	private String projectName = "";										// 案件名
	private String customerId = "";											// 取引先ID
	private String customerName = "";										// 取引先名
	/**
	 * Returned as DispSort in every result Intent built by buildResultIntent.
	 */
	private String sortKey = "";											// 表示順

	/**
	 * Parallel arrays, where index i of the keys pairs with index i of the values. The
	 * build*Params methods rebuild them on each reload for types 3 to 6, and ListTask copies them
	 * into the request.
	 */
	private String[] paramKeys = null;										// 条件セット(キー)
	private String[] paramValues = null;									// 条件セット(値)

	/**
	 * The only data source for the phase type (7), which never fetches from the network.
	 */
	private List<Phase> phaseList = null;									// 案件フェーズリスト
	/**
	 * The code's own comments map the values as 1 owner, 2 division, 3 customer, 4 manager, 5
	 * goods, 6 negotiation and 7 phase. -1 means the extra was missing, and onCreate then finishes
	 * at once.
	 */
	private int selectType = -1;											// 選択タイプ
	/**
	 * When false, the select button is shown and the filter button stays hidden. The chosen rows
	 * go back as the Entities extra, and row taps do not finish the screen.
	 */
	private boolean singleSelect = true;									// 単一選択フラグ
	private int iconResource = -1;											// 大項目アイコン
	/**
	 * Sent only by buildGoodsParams, as is_negotiation "1" or "0".
	 */
	private boolean negotiation = false;									// 商談遷移フラグ

	/**
	 * Chooses the home screen the navigation button opens, and is forwarded to the filter screen
	 * as isGw.
	 */
	private boolean gwMode = false;											// Gateway画面フラグ

	/**
	 * Check states in multi-select mode. They are copied out of the adapter before a page change
	 * or the select button, and put back into each new adapter in bindList so checks survive
	 * paging.
	 */
	private ArrayList<HashMap<Integer, String>> selectedEntities = new ArrayList<HashMap<Integer, String>>();	// 選択済エンティティ
	/**
	 * Read by every build*Params method, so it must be non-null for types 3 to 6. onCreate loads
	 * it from the Filter extra, and onActivityResult replaces it when the filter screen returns
	 * with request code 36.
	 */
	private SearchCondition filterCondition = null;							// 絞込条件

	/**
	 * Holds the per-screen state and does the fetch, parse, render and return steps. One instance
	 * is created in onCreate; the activity and both background tasks reach it through the
	 * controller field.
	 */
	private class PageController {
		Activity activity;													// Activity

		String url = null;													// 通信先
		/**
		 * Kept as a string. Readers convert it with parseIntOrDefault using 0 as the fallback, so
		 * a non-numeric value is treated as page 0.
		 */
		String page = "";													// ページ番号
		String searchKeyword = "";											// 検索キーワード(フリー入力)
		String errorMessage = "";											// エラーメッセージ
		/**
		 * parseDetail fills this with the history_id text for types 4 and 5, or with the whole
		 * response body for type 6, which submitNegotiation returns as the Xml extra.
		 */
		String historyId = "";												// 履歴ID/商談情報
		String screenTitle = "";											// 画面タイトル
		/**
		 * Used in the header and footer button texts "前の%s" and "次の%s".
		 */
		String label = "";													// 前後ボタンラベル
		/**
		 * idKey and nameKey name the result extras for the chosen row. parentIdKey and
		 * parentNameKey are set only for types 3 and 4 and stay empty otherwise.
		 */
		String idKey = "";													// 選択項目IDキー
		String nameKey = "";												// 選択項目名キー
		String parentIdKey = "";											// 親選択項目IDキー
		String parentNameKey = "";											// 親選択項目名キー

		XmlListParser entityList = null;									// 一覧情報
		ExpandableItemAdapter adapter = null;								// 選択リストアダプタ

		/**
		 * Set in configureByType to an odd code for single-select and an even code for
		 * multi-select, for example 1 or 2 for customers, then passed to the adapter.
		 */
		int requestCode = -1;												// リクエストコード
		/**
		 * Toggled by the overview button. Rebuilt items take it as their initial expanded state,
		 * so a new page keeps the current setting.
		 */
		boolean overviewShown = false;										// 概要表示フラグ
		/**
		 * The tapped row, kept while DetailTask runs so that submitManager and submitGoods can
		 * still read it afterwards.
		 */
		ExpandableItem selectedItem = null;									// 選択項目

		private PageController(Activity activity) {
			this.activity = activity;
			// Sets a cancelled result at once, so the caller receives a well-formed Intent even if
			// the screen closes before any choice. onCreate sets it again once sortKey and the
			// session have been read.
			activity.setResult(RESULT_CANCELED, buildResultIntent(false, false, null));
		}

		/** 選択項目を配置するリストを準備します。
		 */
		private List<ExpandableItem> buildItems(ListView list) {
			List<ExpandableItem> items = null;

			// Picks the builder for the current type. Types 1, 2 and 7 have no expandable details
			// and need no ListView. An unknown type leaves the list null.
			switch(selectType) {
				case 2:
					items = buildDivisionItems();
					break;
				case 1:
					items = buildOwnerItems();
					break;
				case 7:
					items = buildPhaseItems();
					break;
				case 3:
					items = buildCustomerItems(list);
					break;
				case 4:
					items = buildManagerItems(list);
					break;
				case 5:
					items = buildGoodsItems(list);
					break;
				case 6:
					items = buildNegotiationItems(list);
					break;
				default:
					break;
			}

			return items;
		}

		/** 区分選択一覧を配置するリストを準備します。
		 */
		private List<ExpandableItem> buildDivisionItems() {
			List<ExpandableItem> items = new ArrayList<ExpandableItem>();		// 選択項目リスト

			int total = entityList.getCount();
			for(int i = 0; i < total; i++) {
				// The cast relies on XmlListParser having been built with the same selectType, so
				// every item has this type's model class.
				Project project = (Project) entityList.getItem(i);

				// 選択項目
				ExpandableItem item = new ExpandableItem();
				item.setKey		(project.getProjectId());
				item.setTitle	(project.getProjectName());
				items.add(item);
			}

			return items;
		}

		/** オーナー選択一覧を配置するリストを準備します。
		 */
		private List<ExpandableItem> buildOwnerItems() {
			List<ExpandableItem> items = new ArrayList<ExpandableItem>();		// 選択項目リスト

			int total = entityList.getCount();
			for(int i = 0; i < total; i++) {
				User user = (User) entityList.getItem(i);

				// 選択項目
				ExpandableItem item = new ExpandableItem();
				item.setKey				(user.getUserId());
				item.setTitle			(user.getUserName());
				// The project name is shown in the left-top slot beside the user name.
				item.setLeftTopText		(user.getProjectName());
				items.add(item);
			}

			return items;
		}

		/** フェーズ選択一覧を配置するリストを準備します。
		 */
		private List<ExpandableItem> buildPhaseItems() {
			List<ExpandableItem> items = new ArrayList<ExpandableItem>();		// 選択項目リスト

			// For type 7, reload never fills entityList, so this loop runs over the phase list
			// handed in by the caller instead.
			int total = phaseList.size();
			for(int i = 0; i < total; i++) {
				Phase phase = phaseList.get(i);

				// 選択項目
				ExpandableItem item = new ExpandableItem();
				item.setKey				(phase.getPhaseId());
				item.setTitle			(phase.getPhaseName());
				items.add(item);
			}

			return items;
		}

		/** 取引先選択一覧を配置するリストを準備します。
		 */
		private List<ExpandableItem> buildCustomerItems(ListView list) {
			List<ExpandableItem> items = new ArrayList<ExpandableItem>();		// 選択項目リスト

			int total = entityList.getCount();
			for(int i = 0; i < total; i++) {
				Customer customer = (Customer) entityList.getItem(i);

				// 選択項目
				ExpandableItem item = new ExpandableItem();
				item.setKey				(customer.getCustomerId());
				// The memo and the title both hold the name. The extra and sub details carry the
				// parent project id and name, which buildResultIntent returns under parentIdKey
				// and parentNameKey.
				item.setMemo			(customer.getCustomerName());
				item.setExtraDetail		(customer.getProjectId());
				item.setSubDetail		(customer.getProjectName());
				item.setTitle			(customer.getCustomerName());
				// The address in the left-top slot is what buildResultIntent returns as
				// CustomerAddress for type 3.
				item.setLeftTopText		(customer.getCustomerAddress());
				item.setRightTopText	("");
				item.setLeftMiddleText	(customer.getOwnerName());
				item.setRightMiddleText	(customer.getProjectName());
				item.setLeftBottomText	(customer.getDepartment());
				// The report date is reformatted through insertSeparators with "/" as the first
				// two separators before display.
				item.setRightBottomText	(libCommon.insertSeparators(customer.getReportDate(), "/", "/", null, null, null, null));
				item.setExpanded		(overviewShown);
				// Each row gets its own toggle listener bound to the item and the list it sits in.
				item.setListener		(new ToggleClickListener(item, list));
				items.add(item);
			}

			return items;
		}

		/** 担当者選択一覧を配置するリストを準備します。
		 */
		private List<ExpandableItem> buildManagerItems(ListView list) {
			List<ExpandableItem> items = new ArrayList<ExpandableItem>();		// 選択項目リスト

			int total = entityList.getCount();
			for(int i = 0; i < total; i++) {
				Manager manager = (Manager) entityList.getItem(i);

				// 選択項目
				ExpandableItem item = new ExpandableItem();
				item.setKey				(manager.getManagerId());
				item.setMemo			(manager.getManagerName());
				// For managers, the parent returned to the caller is the customer, not the
				// project.
				item.setExtraDetail		(manager.getCustomerId());
				item.setSubDetail		(manager.getCustomerName());
				item.setTitle			(manager.getManagerName());
				item.setLeftTopText		(manager.getDepartment());
				item.setRightTopText	(manager.getPosition());
				item.setLeftMiddleText	(manager.getCustomerName());
				item.setRightMiddleText	("");
				item.setLeftBottomText	(manager.getOwnerName());
				item.setRightBottomText	(manager.getProjectName());
				// The summary slot keeps the customer address, which buildResultIntent returns as
				// CustomerAddress for type 4.
				item.setSummary			(manager.getCustomerAddress());
				item.setExpanded		(overviewShown);
				item.setListener		(new ToggleClickListener(item, list));
				items.add(item);
			}

			return items;
		}

		/** 商品選択一覧を配置するリストを準備します。
		 */
		private List<ExpandableItem> buildGoodsItems(ListView list) {
			List<ExpandableItem> items = new ArrayList<ExpandableItem>();		// 選択項目リスト

			int total = entityList.getCount();
			for(int i = 0; i < total; i++) {
				Goods goods = (Goods) entityList.getItem(i);

				// 選択項目
				ExpandableItem item = new ExpandableItem();
				item.setKey				(goods.getGoodsId());
				item.setMemo			(goods.getGoodsName());
				item.setTitle			(goods.getGoodsName());
				item.setLeftTopText		(goods.getGoodsFamily());
				item.setRightTopText	(goods.getCustomerName());
				// The sales price goes in the left-middle slot and the cost price in the
				// right-middle slot. submitGoods reads them back from exactly these positions.
				item.setLeftMiddleText	(goods.getSalesPrice());
				item.setRightMiddleText	(goods.getCostPrice());
				item.setLeftBottomText	(goods.getProjectName());
				item.setRightBottomText	(goods.getOwnerName());
				item.setExpanded		(overviewShown);
				item.setListener		(new ToggleClickListener(item, list));
				items.add(item);
			}

			return items;
		}

		/** 商談選択一覧を配置するリストを準備します。
		 */
		private List<ExpandableItem> buildNegotiationItems(ListView list) {
			List<ExpandableItem> items = new ArrayList<ExpandableItem>();		// 選択項目リスト

			int total = entityList.getCount();
			for(int i = 0; i < total; i++) {
				Negotiation negotiation = (Negotiation) entityList.getItem(i);

				// 選択項目
				ExpandableItem item = new ExpandableItem();
				item.setKey				(negotiation.getNegotiationId());
				item.setMemo			(negotiation.getNegotiationName());
				item.setTitle			(negotiation.getNegotiationName());
				item.setLeftTopText		(negotiation.getCustomerName());
				item.setRightTopText	(negotiation.getPhaseName());
				// The estimated date is formatted through insertSeparators, with empty strings
				// rather than nulls as the last four arguments.
				item.setLeftMiddleText	(libCommon.insertSeparators(negotiation.getEstimatedDate(), "/", "/", "", "", "", ""));
				item.setRightMiddleText	(negotiation.getAmount());
				item.setLeftBottomText	(negotiation.getOwnerName());
				item.setRightBottomText	(negotiation.getProjectName());
				item.setExpanded		(overviewShown);
				item.setListener		(new ToggleClickListener(item, list));
				items.add(item);
			}

			return items;
		}

		/**
		 * Every result carries the logout flag, an empty error, the session and the sort key. When
		 * item is true, selected must be non-null, because its key and title are read. When
		 * condition is true, the current filter is added.
		 */
		private Intent buildResultIntent(boolean item, boolean condition, ExpandableItem selected) {
			Intent intent = new Intent();

			intent.putExtra("LogoutFlag"	, false);
			intent.putExtra("ErrorMsg"		, "");
			intent.putExtra("LibCommon"		, libCommon);			// 共通ライブラリ

			intent.putExtra("DispSort"		, sortKey);			// 表示順
			if (item) {
				intent.putExtra(this.idKey		, selected.getKey());			// 項目ID
				intent.putExtra(this.nameKey	, selected.getTitle());			// 項目名
				// Parent extras are added only when a parent key was configured, which
				// configureByType does for types 3 and 4.
				if (!this.parentIdKey.equals("") && !this.nameKey.equals("")) {
					intent.putExtra(this.parentIdKey	, selected.getExtraDetail());	// 親項目ID
					intent.putExtra(this.parentNameKey	, selected.getSubDetail());		// 親項目名
				}
				// The address comes from a different slot per type: left-top text for customers
				// and the summary for managers.
				if (selectType == 3) {
					String string = selected.getLeftTopText();
					intent.putExtra	("CustomerAddress", string);
				}
				else if (selectType == 4) {
					String string = selected.getSummary();
					intent.putExtra	("CustomerAddress", string);
				}
			}


			// 絞込条件
			if (condition)		intent.putExtra("Filter"		, filterCondition);

			return intent;
		}


		/** 一覧情報を取得する通信を開始するときにpageプロパティをセットします。
		 * @param page
		 */
		void setPageNumber(String page) {
			this.page = page;
		}

		/** 現在のページ番号を返却します。
		 */
		String getPageNumber() {
			return page;
		}

		/** 保持するselectTypeにより画面既定情報を更新します。
		 *
		 */
		private void configureByType() {
			// These owner-screen defaults stay in effect for any type the switch does not list.
			int title	= R.string.sfa_common_select_owner;
			int urlId	= R.string.url_sfa_common_getownerlist;
			int label	= R.string.sfa_common_owner;

			switch(selectType) {
			case 2:
				// 区分
				urlId				= R.string.url_sfa_common_getdivisionlist;
				title				= R.string.sfa_common_select_project;
				label				= R.string.sfa_common_project;
				idKey				= "ProjectId";
				nameKey				= "ProjectName";
				requestCode			= singleSelect
							? 201
							: 202;
				break;
			case 1:
				// オーナー
				urlId				= R.string.url_sfa_common_getownerlist;
				title				= R.string.sfa_common_select_owner;
				label				= R.string.sfa_common_owner;
				idKey				= "UserId";
				nameKey				= "UserName";
				requestCode			= singleSelect
							? 101
							: 102;
				break;
			case 7:
				// フェーズ
				urlId				= -1;			// ネットワークアクセスしない
				title				= R.string.sfa_common_select_phase;
				label				= R.string.sfa_common_phase;
				idKey				= "PhaseId";
				nameKey				= "PhaseName";
				requestCode			= singleSelect
							? 203
							: 204;
				break;
			case 3:
				// 取引先
				urlId				= R.string.url_sfa_customer_list;
				title				= R.string.sfa_common_select_customer;
				label				= R.string.sfa_common_customer;
				idKey				= "CustomerId";
				nameKey				= "CustomerName";
				parentIdKey			= "ProjectId";
				parentNameKey		= "ProjectName";
				requestCode			= singleSelect
							? 1
							: 2;
				break;
			case 4:
				// 担当者
				urlId				= R.string.url_sfa_manager_list;
				title				= R.string.sfa_common_select_manager;
				label				= R.string.sfa_common_manager;
				idKey				= "ManagerId";
				nameKey				= "ManagerName";
				parentIdKey			= "CustomerId";
				parentNameKey		= "CustomerName";
				requestCode			= singleSelect
							? 3
							: 4;
				break;
			case 5:
				// 商品
				urlId				= R.string.url_sfa_goods_list;
				title				= R.string.sfa_common_select_goods;
				label				= R.string.sfa_common_goods;
				idKey				= "GoodsId";
				nameKey				= "GoodsName";
				requestCode			= singleSelect
							? 5
							: 6;
				break;
			case 6:
				// 商談
				urlId				= R.string.url_sfa_negotiation_list;
				title				= R.string.sfa_common_select_negotiation;
				label				= R.string.sfa_common_negotiation;
				idKey				= "NegotiationId";
				nameKey				= "NegotiationName";
				requestCode			= singleSelect
							? 7
							: 8;
				break;
			default:
				break;
			}

			// The URL is built by libCommon from the string resource. title and label are always
			// resolved, using the defaults when the type is unknown.
			if (urlId > 0)	url = libCommon.buildUrl(getString(urlId));
			this.screenTitle	= activity.getString(title);
			this.label			= activity.getString(label);
		}

		/** 一覧取得タスクを実行します。
		 *
		 */
		void reload() {
			// Phases are rendered straight away. A missing or empty phase list sets an error
			// message, but renderScreen shows the error page only when phaseList is null. An empty
			// non-null list renders an empty list.
			if (selectType == 7) {
				// フェーズはネットワークアクセスしない
				if ((phaseList == null) || (phaseList.size() == 0)) {
					this.screenTitle	= getString(R.string.sfa_common_select_phase);
					this.errorMessage	= getString(R.string.msg_data_default);
				}
				renderScreen();
			}
			else {
				// ログアウトチェック
				int loggedOut = libCommon.isLoggedOut(activity);
				if (loggedOut != 0) {
					showError("");
					return;
				}

				// 前のタスクが残っていたらキャンセル
				if (listTask != null) listTask.cancel(true);
				listTask = null;
				if (detailTask != null) detailTask.cancel(true);
				detailTask = null;

				// Parameters are rebuilt from filterCondition right before each fetch, so a filter
				// just returned from the filter screen takes effect.
				switch(selectType) {
				case 3:
					buildCustomerParams();
					break;
				case 4:
					buildManagerParams();
					break;
				case 5:
					buildGoodsParams();
					break;
				case 6:
					buildNegotiationParams();
					break;
				default:
					break;
				}

				listTask = new SfaCmnSelectEntityActivity.ListTask(activity, this.url);
				// The two arguments arrive in doInBackground as params[0] (page) and params[1]
				// (keyword).
				listTask.execute(getPageNumber(), searchKeyword);
			}
		}

		/**
		 * Each key is added together with its value, so the index-paired arrays stay aligned. The
		 * result is always nine pairs, since the customer branch adds exactly one.
		 */
		private void buildGoodsParams() {
			List<String> keys0 = new ArrayList<String>();
			List<String> values0 = new ArrayList<String>();

			String key = null;
			String value = null;

			key = "goods_name";
			keys0.add(key);
			values0.add(filterCondition.getSearchValue());

			key = "goods_code";
			keys0.add(key);
			values0.add(filterCondition.getGoodsCode());

			key = "goods_family";
			keys0.add(key);
			values0.add(filterCondition.getGoodsFamily());

			key = "owner";
			keys0.add(key);
			values0.add(filterCondition.joinOwners());

			key = "project_id";
			keys0.add(key);
			values0.add(filterCondition.joinProjects());

			// A typed customer name wins over selected customer ids. Only one of customer_name or
			// cmn_m_customer_id is sent, never both.
			if ((filterCondition.getSecondaryName() != null) && (!filterCondition.getSecondaryName().equals(""))) {
				key = "customer_name";
				keys0.add(key);
				value = filterCondition.getSecondaryName();
			}
			else {
				key = "cmn_m_customer_id";
				keys0.add(key);
				value = filterCondition.joinCustomers();
			}
			values0.add(value);

			key = "is_negotiation";
			keys0.add(key);
			value = negotiation ? "1" : "0";
			values0.add(value);

			key = "call_module";
			keys0.add(key);
			value = "sfa_report";
			values0.add(value);

			// Replaces the arrays left by any earlier reload.
			paramKeys = (String[]) keys0.toArray(new String[keys0.size()]);
			paramValues = (String[]) values0.toArray(new String[values0.size()]);
		}

		/**
		 * The keys depend on the estimated-date type. With type "7", for example, the request gets
		 * estimated_date[c]="7", estimated_date[y]=map entry 0 and estimated_date[q]=map entry 1
		 * after the fixed fields.
		 */
		private void buildNegotiationParams() {
			List<String> keys0 = new ArrayList<String>();
			List<String> values0 = new ArrayList<String>();

			String key = null;
			String value = null;

			key = "negotiation_name";
			keys0.add(key);
			values0.add(filterCondition.getSearchValue());

			if ((filterCondition.getSecondaryName() != null) && (!filterCondition.getSecondaryName().equals(""))) {
				key = "customer_name";
				keys0.add(key);
				value = filterCondition.getSecondaryName();
			}
			else {
				key = "cmn_m_customer_id";
				keys0.add(key);
				value = filterCondition.joinCustomers();
			}
			values0.add(value);

			key = "owner";
			keys0.add(key);
			values0.add(filterCondition.joinOwners());

			key = "project_id";
			keys0.add(key);
			values0.add(filterCondition.joinProjects());

			key = "phase";
			keys0.add(key);
			values0.add(filterCondition.joinPhases());

			// The type itself is always sent as estimated_date[c], even when it is null or empty.
			// In that case no further date keys are added.
			String estimatedDateType = filterCondition.getEstimatedDateType();
			key = "estimated_date[c]";
			keys0.add(key);
			values0.add(estimatedDateType);

			// 受注予定日の種別ごとに条件を追加
			if ((estimatedDateType != null) && (!estimatedDateType.equals(""))) {
				HashMap<Integer, String> estimatedDateMap = filterCondition.buildEstimatedDateMap();

				// Integer.valueOf expects a decimal integer string here; any other text throws
				// NumberFormatException.
				switch(Integer.valueOf(estimatedDateType)) {
					case 0:
						key = "estimated_date[f]";
						keys0.add(key);

						// Two-value types (0, 7 and 8) take map entries 0 and 1. Single-value
						// types take only entry 0.
						value = estimatedDateMap.get(0);
						values0.add(value);

						key = "estimated_date[t]";
						keys0.add(key);

						value = estimatedDateMap.get(1);
						values0.add(value);
						break;
					case 1:
					case 2:
					case 3:
					case 4:
						key = "estimated_date[d]";
						keys0.add(key);

						value = estimatedDateMap.get(0);
						values0.add(value);
						break;
					case 5:
					case 6:
						key = "estimated_date[m]";
						keys0.add(key);

						value = estimatedDateMap.get(0);
						values0.add(value);
						break;
					case 7:
						key = "estimated_date[y]";
						keys0.add(key);

						value = estimatedDateMap.get(0);
						values0.add(value);

						key = "estimated_date[q]";
						keys0.add(key);

						value = estimatedDateMap.get(1);
						values0.add(value);
						break;
					case 8:
						key = "estimated_date[y]";
						keys0.add(key);

						value = estimatedDateMap.get(0);
						values0.add(value);

						key = "estimated_date[h]";
						keys0.add(key);

						value = estimatedDateMap.get(1);
						values0.add(value);
						break;
					case 9:
						key = "estimated_date[y]";
						keys0.add(key);

						value = estimatedDateMap.get(0);
						values0.add(value);
					default:
						break;
				}
			}

			paramKeys = (String[]) keys0.toArray(new String[keys0.size()]);
			paramValues = (String[]) values0.toArray(new String[values0.size()]);
		}

		/**
		 * Sends five fixed pairs with no branching: the search value, owners, projects, address
		 * and phone number.
		 */
		private void buildCustomerParams() {
			List<String> keys0 = new ArrayList<String>();
			List<String> values0 = new ArrayList<String>();

			String key = null;

			key = "customer_name";
			keys0.add(key);
			values0.add(filterCondition.getSearchValue());

			key = "owner";
			keys0.add(key);
			values0.add(filterCondition.joinOwners());

			key = "project_id";
			keys0.add(key);
			values0.add(filterCondition.joinProjects());

			key = "addr1";
			keys0.add(key);
			values0.add(filterCondition.getAddress());

			key = "phone_number";
			keys0.add(key);
			values0.add(filterCondition.getPhoneNumber());

			paramKeys = (String[]) keys0.toArray(new String[keys0.size()]);
			paramValues = (String[]) values0.toArray(new String[values0.size()]);
		}

		/**
		 * Like the goods and negotiation builders, it sends either the typed customer name or the
		 * joined customer ids, followed by owner, project, department and phone filters.
		 */
		private void buildManagerParams() {
			List<String> keys0 = new ArrayList<String>();
			List<String> values0 = new ArrayList<String>();

			String key = null;
			String value = null;

			key = "manager_name";
			keys0.add(key);
			values0.add(filterCondition.getSearchValue());

			if ((filterCondition.getSecondaryName() != null) && (!filterCondition.getSecondaryName().equals(""))) {
				key = "customer_name";
				keys0.add(key);
				value = filterCondition.getSecondaryName();
			}
			else {
				key = "cmn_m_customer_id";
				keys0.add(key);
				value = filterCondition.joinCustomers();
			}
			values0.add(value);

			key = "owner";
			keys0.add(key);
			values0.add(filterCondition.joinOwners());

			key = "project_id";
			keys0.add(key);
			values0.add(filterCondition.joinProjects());

			key = "department";
			keys0.add(key);
			values0.add(filterCondition.getDepartment());

			key = "phone_number";
			keys0.add(key);
			values0.add(filterCondition.getPhoneNumber());

			paramKeys = (String[]) keys0.toArray(new String[keys0.size()]);
			paramValues = (String[]) values0.toArray(new String[values0.size()]);
		}

		/** 本画面を終了して前画面に戻ります。
		 *
		 */
		private void submitNegotiation() {
			// historyId holds the negotiation response text here. A non-empty value finishes with
			// RESULT_OK and the Xml extra. An empty one shows the error page, sets a cancelled
			// result and leaves this screen open.
			Intent intent = buildResultIntent(false, true, null);

			if (!historyId.equals("")) {
				intent.putExtra	("Xml"			, historyId);				// 商談情報XML文字列

				// 呼び出し元画面に遷移
				activity.setResult(Activity.RESULT_OK, intent);
				activity.finish();
			}
			else {
				libCommon.showErrorPage(activity, libCommon.getResultCode(), screenTitle, errorMessage);
				libCommon.onLoginResult(4, "failed to convert InputStream to String.", errorMessage);
				activity.setResult(Activity.RESULT_CANCELED, intent);
			}
		}

		/** 本画面を終了して前画面に戻ります。
		 *
		 */
		private void submitManager() {
			// 情報整理
			String tmpCost = selectedItem.getRightMiddleText();
			tmpCost = tmpCost.replaceAll(",", "");
			tmpCost = tmpCost.replaceAll("円", "");

			String tmpPrice = selectedItem.getLeftMiddleText();
			tmpPrice = tmpPrice.replaceAll(",", "");
			tmpPrice = tmpPrice.replaceAll("円", "");

			// Returns the tapped row's id, name, parent customer and address, plus the history id
			// fetched by DetailTask.
			Intent intent = buildResultIntent(true, true, selectedItem);

			intent.putExtra	("HistoryId"	, historyId);				// 履歴ID

			// 呼び出し元画面に遷移
			activity.setResult(Activity.RESULT_OK, intent);
			activity.finish();
		}

		/** 本画面を終了して前画面に戻ります。
		 *
		 */
		private void submitGoods() {
			// 情報整理
			String tmpCost = selectedItem.getRightMiddleText();
			// The common prefix and suffix come from the parsed list, so stripAmount can cut them
			// off the displayed text.
			String tmpCostPrefix = entityList.getCostPricePrefix();		// 先頭共通文字列
			String tmpCostPostfix = entityList.getCostPriceSuffix();	// 末尾共通文字列

			// Empty text is skipped, because cutting a non-empty prefix from "" would throw
			// StringIndexOutOfBoundsException.
			if (!tmpCost.equals("")) tmpCost = stripAmount(tmpCost, tmpCostPrefix, tmpCostPostfix);

			String tmpPrice = selectedItem.getLeftMiddleText();
			String tmpPricePrefix = entityList.getSalesPricePrefix();	// 先頭共通文字列
			String tmpPricePostfix = entityList.getSalesPriceSuffix();	// 末尾共通文字列
			
			if (!tmpPrice.equals("")) tmpPrice = stripAmount(tmpPrice, tmpPricePrefix, tmpPricePostfix);

			Intent intent = buildResultIntent(true, true, selectedItem);

			intent.putExtra	("HistoryId"	, historyId);				// 履歴ID
			// Both prices are returned with the prefix, the suffix and any commas removed.
			intent.putExtra	("CostPrice"	, tmpCost);					// 原価
			intent.putExtra	("SalesPrice"	, tmpPrice);				// 販売価格

			// 呼び出し元画面に遷移
			activity.setResult(Activity.RESULT_OK, intent);
			activity.finish();
		}

		private void bindBackButton() {
			Button button = (Button) activity.findViewById(R.id.button_back);
			// The back button returns a cancelled result. It includes the current filter only in
			// single-select mode, because singleSelect is passed as the condition flag.
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 戻るボタン
					Intent intent = buildResultIntent(false, singleSelect, null);

					// 呼び出し元画面に遷移
					activity.setResult(Activity.RESULT_CANCELED, intent);
					activity.finish();
				}
			});
		}

		/**
		 * Hidden in single-select mode, where a row tap returns the choice. In multi-select mode
		 * it returns the checked rows. If no adapter exists because the list was empty, the stored
		 * selectedEntities go back unchanged.
		 */
		private void bindSelectButton() {
			Button button = (Button) activity.findViewById(R.id.button_select);
			if (singleSelect) {
				button.setVisibility(View.GONE);
			}
			else {
				button.setVisibility(View.VISIBLE);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// チェック状態を保存
						if (adapter != null) {
							selectedEntities = adapter.getSelections();
						}

						// 呼出し元に戻って通知する
						Intent intent = buildResultIntent(false, false, null);
						intent.putExtra	("Entities"	, selectedEntities);		// 選択リスト

						activity.setResult(Activity.RESULT_OK, intent);
						activity.finish();
					}
				});
			}
		}

		/**
		 * Only single-select screens of types 3 to 6 get a filter button. Every other type leaves
		 * clazz null, so the button keeps whatever visibility the layout gives it.
		 */
		private void bindFilterButton() {
			if (singleSelect) {
				Class<?> clazz = null;
				switch(selectType) {
				case 3:
					clazz = SfaCustomerFilterCondition.class;
					break;
				case 4:
					clazz = SfaManagerFilterCondition.class;
					break;
				case 5:
					clazz = SfaGoodsFilterCondition.class;
					break;
				case 6:
					clazz = SfaNegotiationFilterCondition.class;
					break;
				case 1:
				case 2:
				case 7:
				default:
					break;
				}

				if (clazz != null) {
					Button button = (Button) activity.findViewById(R.id.button_filter);
					button.setVisibility(View.VISIBLE);
					// The target class is stored in the button tag and read back when the button
					// is clicked.
					button.setTag(clazz);
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Class<?> clazz = (Class<?>) v.getTag();
							// 詳細条件絞込み画面に遷移
							Intent intent = new Intent(SfaCmnSelectEntityActivity.this, clazz);
							intent.putExtra("Mode"		, 1);							// 呼び出しモード

							intent.putExtra("Filter"	, filterCondition.clone());		// 現条件
							intent.putExtra("isGw"		, gwMode);						// Gateway画面の場合はTrue

							// Request code 36 must match the check in onActivityResult, which
							// adopts the returned Filter and reloads from page 1.
							libCommon.startActivityForResultChecked(activity, intent, 36, true);
						}
					});
				}
			}
		}

		/**
		 * The header is inflated without a parent because ListView.addHeaderView attaches it,
		 * hence the lint suppression.
		 */
		@SuppressLint("InflateParams")
		private View createHeader() {
			LayoutInflater inflater =(LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

			View headerView = inflater.inflate(R.layout.common_header, null);

			Button button = (Button) headerView.findViewById(R.id.btn_header);
			button.setText(String.format("前の%s", label));
			button.setOnClickListener(new PageNavListener(true));

			return headerView;
		}

		@SuppressLint("InflateParams")
		private View createFooter() {
			LayoutInflater inflater =(LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

			View footerView = inflater.inflate(R.layout.common_footer, null);

			Button button = (Button) footerView.findViewById(R.id.btn_footer);
			button.setText(String.format("次の%s", label));
			button.setOnClickListener(new PageNavListener(false));

			return footerView;
		}

		/**
		 * One class serves both paging buttons. header set to true means "previous page", and
		 * false means "next page".
		 */
		class PageNavListener implements View.OnClickListener {
			boolean header;

			private PageNavListener(boolean header) {
				this.header = header;
			}

			@Override
			public void onClick(View v) {
				// チェック状態を保存
				if (!singleSelect) {
					// adapter is non-null here, because bindList adds header and footer only after
					// it has items to show.
					selectedEntities = adapter.getSelections();
				}

				// With page "3", the header goes to 2 and the footer to 4. Page "1" stays 1 on the
				// header. An unparsable page becomes 0 and stays 0 either way.
				int current = libCommon.parseIntOrDefault(getPageNumber(), 0);
				if (header) {
					// pageが1より大きい場合のみ、pageを減らす
					if (current > 1)	current--;

				}
				else {
					// pageが0より大きい場合のみ、pageを増やす
					if (current > 0) current++;
				}

				setPageNumber(String.valueOf(current));
				reload();
			}
		}

		/**
		 * The keyword search is shown only for types 1 and 2, or any type not listed. Customer,
		 * manager, goods, negotiation and phase screens hide it.
		 */
		private void bindSearch() {
			if ((selectType == 3) ||
					(selectType == 4) ||
					(selectType == 5) ||
					(selectType == 6) ||
					(selectType == 7)) {
				// 検索欄非表示
				LinearLayout layout = (LinearLayout) activity.findViewById(R.id.sfa_common_select_entity_search_layout);
				layout.setVisibility(View.GONE);
			}
			else {
				// 文字列検索
				EditText edit = (EditText) activity.findViewById(R.id.sfa_common_select_entity_keyword);
				edit.setText(searchKeyword);

				Button button = (Button) activity.findViewById(R.id.sfa_common_select_entity_search);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 一覧のクリア
						EditText edit = (EditText) activity.findViewById(R.id.sfa_common_select_entity_keyword);
						// The old rows are cleared and the page is reset to 1, so a new keyword
						// always starts from the first page.
						entityList.clearItems();

						// ページ番号を1に戻す
						setPageNumber("1");
						searchKeyword =  edit.getText().toString();

						// 検索・再描画
						reload();
					}
				});
			}
		}

		/**
		 * The project name row appears only for single-select owner selection. An empty name shows
		 * the common_notspecified string.
		 */
		private void bindProjectName() {
			// 案件名表示
			if ((selectType == 1) && singleSelect) {
				TextView text = (TextView) activity.findViewById(R.id.sfa_common_select_entity_projectname);
				String string = projectName.equals("") ? getString(R.string.common_notspecified) : projectName;
				text.setText(string);
			}
			else {
				LinearLayout layout = (LinearLayout) activity.findViewById(R.id.sfa_common_select_entity_division_info);
				layout.setVisibility(View.GONE);
			}
		}

		/**
		 * Shown for types 3 to 6 only when rows exist. The click reads adapter when it happens,
		 * and bindList has set it by then even though it runs later in renderScreen.
		 */
		private void bindOverviewButton() {
			if ((selectType == 3) ||
					(selectType == 4) ||
					(selectType == 5) ||
					(selectType == 6)) {
				Button button = (Button) activity.findViewById(R.id.button_overview);

				if ((entityList == null) || (entityList.getCount() <= 0)) {
					button.setVisibility(View.GONE);
				}
				else {
					button.setVisibility(View.VISIBLE);
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// フラグ反転
							overviewShown = !overviewShown;
							// The new overview flag is passed to setAllChecked, and later page
							// builds also start from it through setExpanded.
							adapter.setAllChecked(overviewShown);
						}
					});
				}
			}
		}

		private void bindList() {
			// The empty message is shown only when there are no rows and no phase list. A non-null
			// phase list always goes through the normal list path, even if it is empty.
			ListView list = (ListView) activity.findViewById(R.id.sfa_common_select_entity_list);

			if (((entityList == null) || (entityList.getCount() == 0)) && (phaseList == null)) {
				TextView text = (TextView) activity.findViewById(R.id.sfa_common_select_entity_empty);
				text.setVisibility(View.VISIBLE);
				list.setVisibility(View.GONE);
			}
			else {
				List<ExpandableItem> items = buildItems(list);

				// 前へ/次へボタン
				if ((entityList != null) && (entityList.getCount() > 0)) {
					// The previous button appears from page 2 onward. The next button appears only
					// when the parser reports another page.
					int current = libCommon.parseIntOrDefault(getPageNumber(), 0);
					if (current > 1) {
						list.addHeaderView(createHeader());
					}

					if (entityList.isNextPage()) {
						list.addFooterView(createFooter());
					}
				}

				adapter = new ExpandableItemAdapter(activity,
								R.layout.sfa_common_list_item, 
								items,
								requestCode);

				// Restores the saved check states so rows checked on other pages or before a
				// reload stay checked.
				adapter.setSelections(selectedEntities);
				list.setAdapter(adapter);

				// セレクタ
				if (singleSelect) {
					list.setSelector(new PaintDrawable(ResourcesCompat.getColor(getResources(), R.color.darkgray, null)));
				}
				else {
					list.setSelector(R.drawable.list_transparent_selector);
				}

				// リストクリック処理
				list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					@Override
					public void onItemClick(AdapterView<?> parentView, View view, int position, long id) {
						ListView list = (ListView)parentView;
						ExpandableItem selected = (ExpandableItem) list.getItemAtPosition(position);

						// Only single-select taps are handled here. Types 1, 2, 3 and 7 return the
						// row at once, while types 4, 5 and 6 must first fetch detail data.
						if (singleSelect) {
							if ((selectType != 4) && 
									(selectType != 5) &&
									(selectType != 6)) {
								Intent intent = buildResultIntent(true, true, selected);

								// 呼び出し元に通知して戻る
								activity.setResult(RESULT_OK, intent);
								activity.finish();
							}
							else {
								// 担当者・商品・商談
								selectedItem = selected;

								// Manager and goods fetch the latest history id. Negotiation uses
								// its edit URL and keeps the whole response as XML text.
								int urlId = 0;
								switch(selectType) {
								case 4:
									urlId = R.string.url_sfa_manager_getlatesthistoryid;
									break;
								case 5:
									urlId = R.string.url_sfa_goods_getlatesthistoryid;
									break;
								case 6:
									urlId = R.string.url_sfa_negotiation_edit;
									break;
								default:
									return;
								}

								// 前のタスクが残っていたらキャンセル
								if (listTask != null) listTask.cancel(true);
								listTask = null;
								if (detailTask != null) detailTask.cancel(true);
								detailTask = null;

								String uri = libCommon.buildUrl(activity.getText(urlId).toString());
								detailTask =  new SfaCmnSelectEntityActivity.DetailTask(activity, uri);
								// The row key becomes params[0] in DetailTask.doInBackground,
								// which sends it under a type-specific id name.
								detailTask.execute(selected.getKey());
							}
						}
					}
				});
			}
		}

		private void renderScreen() {
			// Both sources are null after a failed or message-only parse, which leads to the error
			// page. Otherwise the placeholder layout is replaced.
			if ((entityList == null) && (phaseList == null)) {
				libCommon.showErrorPage(activity, libCommon.getResultCode(), screenTitle, errorMessage);
				libCommon.onLoginResult(4, "データ取得エラー", errorMessage);
			}
			else {
				// Each render sets a fresh layout, so headers, footers and listeners from the
				// previous page are not stacked onto the new ListView.
				activity.setContentView(R.layout.sfa_common_select_entity);
				libCommon.setNaviContents(activity, BitmapFactory.decodeResource(getResources(), iconResource), screenTitle, 4);
				libCommon.setNaviListeners(activity, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Activity act = SfaCmnSelectEntityActivity.this;
								Class<?> next = gwMode ? GwHome.class : SfaHome.class;
								Intent intent = new Intent(act, next);

								// FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing
								// home instance instead of stacking a new copy.
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								libCommon.startActivityForResultChecked(activity, intent, 0, true);
							}
						}, null);

				// 案件名表示
				bindProjectName();

				// 戻るボタン
				bindBackButton();

				// 選択ボタン
				bindSelectButton();

				// 絞込ボタン
				bindFilterButton();

				// 概要表示ボタン
				bindOverviewButton();

				// 検索
				bindSearch();

				// リストバインド
				bindList();
			}
		}

		private int parseList(InputStream in) {
			// Runs on the ListTask background thread. entityList is cleared first, so a
			// message-only or null response leaves it null, and renderScreen turns that into the
			// error page.
			XmlParser parser;
			int resultCode = libCommon.mapResultCode(activity, libCommon.getResultCode());

			entityList = null;

			if (in == null) {
				resultCode = -1;
			}
			else {
				// Codes 2, 10 and 7 carry a message text rather than a list. For example, code 2
				// stores the message, passes checkListCode and then reaches the error page because
				// entityList is null.
				switch(resultCode) {
				case 2:
				case 10:
				case 7:
					parser = new XmlParser();
					this.errorMessage = libCommon.urlDecode(parser.parseText(in, "UTF-8", "result", "message"));
					break;
				default:
					entityList = new XmlListParser(selectType);
					((XmlListParser) entityList).parse(libCommon, in);
					break;
				}
			}

			// The stream is closed on every path once it has been read. A failure to close is only
			// printed.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			return resultCode;
		}

		private int parseDetail(InputStream in) {
			// errorMessage and historyId are reset first, so a value from an earlier tap cannot be
			// returned for this one.
			XmlParser parser;
            this.errorMessage = "";
            this.historyId = "";
			int resultCode = libCommon.mapResultCode(activity, libCommon.getResultCode());

			if (in == null) {
				resultCode = -1;
			}
			else {
				// Codes 9, 2, 10 and 7 keep only the message. historyId stays empty, which makes
				// submitNegotiation show the error page for type 6.
				switch(resultCode) {
				case 9:
				case 2:
				case 10:
				case 7:
					parser = new XmlParser();
					this.errorMessage = libCommon.urlDecode(parser.parseText(in, "UTF-8", "result", "message"));
					break;
				default:
					switch(selectType) {
					case 4:
						// 担当者
						parser = new XmlParser();
						this.historyId = libCommon.urlDecode(parser.parseText(in, "UTF-8", 
								"result", "history_id"));
						break;
					case 5:
						// 商品
						parser = new XmlParser();
						this.historyId = libCommon.urlDecode(parser.parseText(in, "UTF-8", 
								"result", "history_id"));
						break;
					case 6:
						// 商談情報XML文字列
						this.historyId = libCommon.readStreamToString(in, "UTF-8");
						break;
					default:
						break;
					}
					break;
				}
			}

			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			return resultCode;
		}

		private void showError(String message) {
			// Without a session, the static helper sets the logout result. With one, all session
			// data is cleared first.
			if (libCommon == null) {
				LoginSession.setLogoutResult(this.activity, null, message);
				return;
			}
			libCommon.clearAllSessionData(this.activity);
			libCommon.setLogoutResult(this.activity, libCommon, message);
		}

		/**
		 * Returns false only for -1, 4, 7 and 8, after showing an error page or setting a logout
		 * result. Every other code, including 2 and 10, lets rendering continue.
		 */
		private boolean checkListCode(int code) {
			boolean retVal = true;

			switch(code) {
			case 2:
			case 10:
				break;

			// 異常終了
			case -1:
				libCommon.showErrorPage(
							this.activity, libCommon.getResultCode(), 
							getText(R.string.emsg_0000).toString(),
							SfaCmnSelectEntityActivity.this.getText(R.string.emsg_1001).toString());
				retVal = false;
				break;

			case 4:
				showError(SfaCmnSelectEntityActivity.this.getText(R.string.emsg_0002).toString());
				retVal = false;
				break;

			case 7:
				retVal = false;
				showError(this.errorMessage);
				break;

			case 8:
				libCommon.showErrorPage(
						this.activity, libCommon.getResultCode(), 
						getText(R.string.emsg_0000).toString(),
						SfaCmnSelectEntityActivity.this.getText(R.string.emsg_1000).toString());
				retVal = false;
				break;

			default:
				break;
			}

			return retVal;
		}

		private boolean checkDetailCode(int code) {
			// Like checkListCode, this returns false only for -1, 4, 7 and 8. Codes 2, 9 and 10
			// still reach the submit method, with historyId left empty.
			boolean retVal = true;

			switch(code) {
			case 2:
				break;

			// 異常終了
			case -1:
				libCommon.showErrorPage(
							this.activity, libCommon.getResultCode(), 
							getText(R.string.emsg_0000).toString(),
							SfaCmnSelectEntityActivity.this.getText(R.string.emsg_1001).toString());
				retVal = false;
				break;

			case 4:
				showError(SfaCmnSelectEntityActivity.this.getText(R.string.emsg_0002).toString());
				retVal = false;
				break;

			case 7:
				retVal = false;
				showError(this.errorMessage);
				break;

			case 8:
				libCommon.showErrorPage(
						this.activity, libCommon.getResultCode(), 
						getText(R.string.emsg_0000).toString(),
						SfaCmnSelectEntityActivity.this.getText(R.string.emsg_1000).toString());
				retVal = false;
				break;

			default:
				break;
			}

			return retVal;
		}

		private String stripAmount(String tmp, String prefix, String postfix) {
			// Drops prefix.length() characters from the front and postfix.length() from the end,
			// then removes commas. A prefix and suffix of one character each turn "X1,200Y" into
			// "1200". The text must be at least as long as both together.
			int left = prefix.length();
			int right = postfix.length();

			tmp = tmp.substring(left);
			tmp = tmp.substring(0, tmp.length() - right);
			tmp = tmp.replace(",", "");

			return tmp;
		}

	}

	/**
	 * Any result that carries data triggers this. A logout flag ends the session; otherwise the
	 * list reloads from page 1, whichever screen returned.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null) {
			LoginSession lib = (LoginSession) data.getSerializableExtra("LibCommon");
			if (lib != null) {
				libCommon = lib;
			}
			String error = data.getCharSequenceExtra("ErrorMsg") != null ? data.getCharSequenceExtra("ErrorMsg").toString() : "";
			boolean logout = data.getBooleanExtra("LogoutFlag", false);

			// 条件絞り込みから帰ってきた場合
			int REQUESTCODE_SEARCHCONDITION = 36;
			// A new filter is adopted only when the filter screen returns RESULT_OK with a Filter
			// extra. Other results keep the current filter.
			if ((requestCode == REQUESTCODE_SEARCHCONDITION) && 
					(resultCode == RESULT_OK) && 
					(data.getSerializableExtra("Filter") != null)) {
				filterCondition = (SearchCondition)data.getSerializableExtra("Filter");
				if (filterCondition == null)	filterCondition = new SearchCondition();
			}

			if (controller != null) {
				if (logout) {
					controller.showError(error);
				}
				else {
					controller.setPageNumber("1");
					controller.reload();
				}
			}
		}
	}

	/**
	 * Reads the launch extras, replaces null strings with "", and then either ends the session or
	 * configures the screen and loads page 1.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must be called before setContentView. The noview layout is a
		// placeholder until renderScreen sets the real one.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.noview);

		// The controller is created before the extras are read. Its constructor's cancelled result
		// is rebuilt further down, once sortKey and the session are known.
		if (controller == null) {
			controller = new PageController(this);
		}

		Intent intent = getIntent();

		// セッション情報
		libCommon = (LoginSession) intent.getSerializableExtra("LibCommon");

		// 通信設定
		if (apiConfig == null) {
			apiConfig = new PageInfo(0, 0, 0);
		}

		// 案件ID
		this.projectId = intent.getStringExtra("ProjectId");
		if (this.projectId == null)			this.projectId = "";

		// 案件名
		this.projectName = intent.getStringExtra("ProjectName");
		if (this.projectName == null)		this.projectName = "";

		// 取引先ID
		this.customerId = intent.getStringExtra("CustomerId");
		if (this.customerId == null)		this.customerId = "";

		// 取引先名
		this.customerName = intent.getStringExtra("CustomerName");
		// A customer name equal to "(参照できません)" is treated the same as no name.
		if ((this.customerName == null) || (this.customerName.equals("(参照できません)")))
			this.customerName = "";

		// 表示順
		this.sortKey = intent.getStringExtra("DispSort");
		if (this.sortKey == null)			this.sortKey = "";

		// 取得済みのセッション情報と表示順でキャンセル結果を更新
		setResult(RESULT_CANCELED, controller.buildResultIntent(false, false, null));

		// 選択種別
		this.selectType = intent.getIntExtra("SelectType", -1);

		// 単一選択モード
		this.singleSelect = intent.getBooleanExtra("SingleSelect", true);

		// アイコンリソース
		this.iconResource = intent.getIntExtra("IconResource", -1);

		// 商談遷移フラグ
		this.negotiation = intent.getBooleanExtra("IsNegotiation", false);
		// Gateway遷移フラグ
		this.gwMode = intent.getBooleanExtra("isGw", false);

		// フェーズ
		this.phaseList = (ArrayList<Phase>) intent.getSerializableExtra("PhaseList");

		// チェック状態
		if (!this.singleSelect) {
			// Previous check states are restored only in multi-select mode.
			this.selectedEntities = (ArrayList<HashMap<Integer, String>>) intent.getSerializableExtra("SelectedList");
		}

		// 絞込条件
		switch(this.selectType) {
		case 3:
		case 4:
		case 5:
		case 6:
			// Only types 3 to 6 use a filter, and their parameter builders need this extra to be
			// present.
			this.filterCondition = (SearchCondition) intent.getSerializableExtra("Filter");
			break;
		default:
			break;
		}

		// パラメータチェック
		if (this.selectType == -1) {
			// Without a type, nothing can be configured, so the screen closes with the cancelled
			// result set above.
			finish();
			return;
		}

		// ログインしているかチェック
		if (libCommon == null) {
			// A missing session goes straight to the logout result, and nothing is fetched.
			controller.showError(getText(R.string.emsg_0002).toString());
		}
		else{
			// The page number must be set and configureByType must run before reload, since reload
			// sends the page and uses the configured URL.
			controller.setPageNumber("1");

			// 種別ごとに画面既定情報を更新
			controller.configureByType();

			// 一覧の取得、再描画
			controller.reload();
		}
	}

	/**
	 * The lint warning is suppressed because this inner task holds a reference to its activity.
	 */
	@SuppressLint("StaticFieldLeak")
	private class ListTask extends AsyncTask<String, Integer, Integer> {
		Activity				activity = null;								// caller activity
		String					url = null;										// request url
		ProgressDialog			progressDialog = null;							// 通信中ダイアログ
		/**
		 * Cleared by onCancelled. onPostExecute does nothing while it is false.
		 */
		boolean					active = true;

		private ListTask(Activity activity, String url) {
			super();
			this.activity		= activity;
			this.url			= url;
		}

		@Override
		protected Integer doInBackground(String... params) {
			// params[0] is the page number and params[1] the keyword, as passed by reload.
			String page = params[0];
			String keyword = params[1];

			// A LinkedHashMap keeps the arguments in the order they are added, and page always
			// goes last.
			LinkedHashMap<String, String> args = new LinkedHashMap<String, String>();
			switch(selectType) {
			case 2:
				// 区分
				args.put("search_string"	, keyword);
				break;
			case 1:
				// オーナー
				args.put("project_id"		, projectId);
				args.put("search_string"	, keyword);
				break;
			case 3:
			case 4:
			case 5:
			case 6:
				// 取引先/担当者/商品/商談
				for(int i = 0; i < paramKeys.length; i++) {
					args.put(paramKeys[i], paramValues[i]);
				}
				break;
			default:
				break;
			}
			args.put("page"				, page);

			InputStream res = libCommon.fetchStreamWithRetry(activity, apiConfig, url, args, 3);
			// Parsing happens on this background thread. A missing controller yields -1, the code
			// checkListCode treats as a failure.
			int resultCode = controller != null ? controller.parseList(res) : -1;
			// Disconnect comes after parsing because the parser reads from the open response
			// stream.
			apiConfig.disconnect();
			return resultCode;
		}

		@Override
		protected void onCancelled() {
			this.active = false;
			if (progressDialog != null) progressDialog.dismiss();
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (active) {
				// When checkListCode returns false it has already shown an error or set a logout
				// result, so nothing is rendered.
				if ((controller != null) && (controller.checkListCode(result))) {
					controller.renderScreen();
				}

				if (progressDialog != null)	progressDialog.dismiss();
			}
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the loading dialog is shown before
			// the request starts.
			this.progressDialog = new ProgressDialog(this.activity);
			this.progressDialog.setMessage(getText(R.string.msg_nowloading).toString());
			this.progressDialog.show();
		}
	}

	@SuppressLint("StaticFieldLeak")
	private class DetailTask extends AsyncTask<String, Integer, Integer> {
		Activity				activity = null;								// caller activity
		String					url = null;										// request url
		ProgressDialog			progressDialog = null;							// 通信中ダイアログ
		boolean					active = true;

		private DetailTask(Activity activity, String url) {
			super();
			this.activity		= activity;
			this.url			= url;
		}

		@Override
		protected Integer doInBackground(String... params) {
			LinkedHashMap<String, String> args = new LinkedHashMap<String, String>();
			switch(selectType) {
			case 4:
				// 担当者
				args.put("cmn_m_manager_id"	, params[0]);
				break;
			case 5:
				// 商品
				args.put("goods_id"		, params[0]);
				break;
			case 6:
				// 商談
				args.put("negotiation_id"	, params[0]);
				args.put("call_module"		, "sfa_report");
				break;
			default:
				break;
			}

			InputStream res = libCommon.fetchStreamWithRetry(activity, apiConfig, url, args, 3);
			int resultCode = controller != null ? controller.parseDetail(res) : -1;
			apiConfig.disconnect();
			return resultCode;
		}

		@Override
		protected void onCancelled() {
			this.active = false;
			if (progressDialog != null) progressDialog.dismiss();
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (active) {
				// The result code is checked first. Types 4, 5 and 6 then return their own extras
				// and finish, or show an error in the negotiation case.
				if ((controller != null) && (controller.checkDetailCode(result))) {
					switch(selectType) {
					case 4:
						// 担当者
						controller.submitManager();
						break;
					case 5:
						// 商品
						controller.submitGoods();
						break;
					case 6:
						// 商談
						controller.submitNegotiation();
						break;
					default:
						break;
					}
				}

				if (progressDialog != null)	progressDialog.dismiss();
			}
		}

		@Override
		protected void onPreExecute() {
			this.progressDialog = new ProgressDialog(this.activity);
			this.progressDialog.setMessage(getText(R.string.msg_nowloading).toString());
			this.progressDialog.show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		// The basis_noreload menu is inflated; only its logout item is handled below.
		inflater.inflate(R.menu.basis_noreload, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The saved SSO cookie and domain are set to empty strings before the session is ended
			// and the logout result is set.
			case R.id.menu_logout:
				if (controller != null) {
					libCommon.saveSsoCookie(controller.activity, "");
					libCommon.saveSsoDomain(controller.activity, "");

					controller.showError("");
				}
				break;
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 戻るボタンの場合、実行中のタスクをキャンセル
		switch(keyCode) {
			// Running tasks are cancelled before the default back handling closes the screen.
			// Their cleared flags stop any late callback from rendering or finishing.
			case KeyEvent.KEYCODE_BACK:
				if (listTask != null)	{listTask.cancel(true);	listTask = null; }
				if (detailTask != null)	{detailTask.cancel(true); detailTask = null; }	
				break;	
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onWindowFocusChanged(boolean firstFocus) {
		super.onWindowFocusChanged(firstFocus);

		// キーワード入力欄のフォーカスを外してキーボードを閉じる
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// Before renderScreen sets the real layout, the keyword field does not exist and
		// findViewById returns null, so nothing is done then.
		EditText edit = (EditText)findViewById(R.id.sfa_common_select_entity_keyword);
		if (edit != null) {
			edit.clearFocus();
			imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
		}
	}

}
