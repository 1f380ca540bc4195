/*
 * Shows a paged list of negotiations fetched from a server and opens the detail, edit, filter and
 * home screens from it. onCreate reads intent extras that pick where the search conditions come
 * from: keys and values passed in, a customer id, a manager id, a saved search condition, or the
 * saved filter. ListController turns those into the parallel keys/values arrays and starts a
 * ListLoadTask, which posts them with the page number on a background thread and has the
 * controller parse the reply. Back on the UI thread, the task checks the result code and either
 * builds the list or shows an error. The static commonContext, progress and stopRequested are
 * shared across these classes, and controller.ready stops a new load from starting while one is
 * running.
 */
package jp.ne.lanretix.ks.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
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
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import app.event.ProgressDialog;
import app.event.ToggleClickListener;
import app.form.LoginSession;
import app.form.XmlParser;
import app.list.ExpandableItemAdapter;
import app.list.ExpandableItem;
import page.PageInfo;
import app.xml.NegotiationListParser;
import app.xml.SearchCondition;

/**
 * 商談一覧画面<br>
 *
 */
public class SfaNegotiationList extends Activity {
	/**
	 * 共通用変数クラス
	 */
	public static LoginSession commonContext = null;
	/**
	 * タスク処理
	 */
	public ListLoadTask task = null;
	/**
	 * 処理統括制御
	 */
	public ListController controller = null;
	/**
	 * 絞込情報
	 */
	public SearchCondition filter = null;
	/**
	 * SFAコクピットかどうか
	 */
	public boolean fromSfaCockpit = false;
	/**
	 * Search用Key値群
	 */
	public String[] keys = null;
	/**
	 * Search用Value値群
	 */
	public String[] values = null;
	/**
	 * 顧客から呼び出されたかを表すフラグ
	 */
	public boolean isCustomer = false;
	/**
	 * 顧客ID
	 */
	public String customerId = null;
	/**
	 * マネージャーから呼び出されたかを表すフラグ
	 */
	public boolean isManager = false;
	/**
	 * マネージャーID
	 */
	public String managerId = null;
	/**
	 * 検索条件情報から呼び出されたかを表すフラグ
	 */
	public boolean isSearchList = false;
	/**
	 * 検索条件情報用のID
	 */
	public String searchConditionId = null;
	/**
	 * 検索条件情報用のFlag
	 */
	public String searchConditionFlag = null;
	/**
	 * 処理の停止
	 */
	public static boolean stopRequested = false;

	/**
	 * 通信情報
	 */
	public static PageInfo progress = null;

	/**
	 * 実行結果のハンドリング<br>
	 *
	 * @param requestCode リクエストコード
	 * @param resultCode 実行結果
	 * @param data 返却データ
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Stays empty unless the child screen returns ErrorMsg, so a logout with no message passes
		// an empty string to setResultAndFinish.
		String errorMsg = "";
		boolean logoutFlag = false;
		if (data != null) {
			// The shared session is replaced only when the child screen sends one back; a missing
			// extra keeps the current session.
			LoginSession libCommon = (LoginSession)data.getSerializableExtra("LibCommon");
			if (libCommon != null) {
				commonContext = libCommon;
			}
			errorMsg = (data.getCharSequenceExtra("ErrorMsg") != null) ? data.getCharSequenceExtra("ErrorMsg").toString() : "";
			// ログアウト要求かどうかの判断をフラグで行う
			logoutFlag = data.getBooleanExtra("LogoutFlag", false);
			// メッセージが返ってきていたら表示
			if (data.getCharSequenceExtra("resultMessage") != null) {
				String message = data.getCharSequenceExtra("resultMessage").toString();
				if (!message.equals("")) {
					Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
				}
			}
			// 絞込条件の受け取り
			if (data.getSerializableExtra("Filter") != null) {
				// Replaced only when the child screen returns a Filter extra, such as the filter
				// screen opened by bindFilterButton; otherwise the filter loaded earlier stays in
				// use for the reload below.
				filter = (SearchCondition)data.getSerializableExtra("Filter");
				if (filter == null) {
					filter = new SearchCondition();
				}
			}
		}
		// A logout request takes precedence over the result code; RESULT_OK reloads from page 1,
		// and any other code leaves the list as it is.
		if (controller != null) {
			if (logoutFlag) {
				controller.setResultAndFinish(errorMsg);
			} else if (resultCode == RESULT_OK) {
				controller.setPage("1");
				controller.fetchList();
			}
		}
	}

	/**
	 * 画面生成時の処理<br>
	 *
	 * @param savedInstanceState 保持データ格納用
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// タイトルバーを非表示
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 共通レイアウト下地
		setContentView(R.layout.noview);

		// パラメータを取得
		Intent intent = this.getIntent();
		// The session comes only from the launching intent; if it is missing, the branch at the
		// end of this method finishes with the session-expired message.
		commonContext = (LoginSession) intent.getSerializableExtra("LibCommon");

		// progress is static, so it is created once and reused by every instance; each
		// ListLoadTask and onCancel use this same object.
		if(progress == null) {
			progress = new PageInfo(0, 0, 0);
		}

		// These flags choose the search source in fetchList: customer takes precedence over
		// manager, and manager over search list; when only SfaCockpit is set, the Keys and Values
		// arrays from the intent are sent as they are.
		fromSfaCockpit = intent.getBooleanExtra("SfaCockpit", false);
		if (fromSfaCockpit) {
			this.keys = intent.getStringArrayExtra("Keys");
			this.values = intent.getStringArrayExtra("Values");
		}

		isCustomer = intent.getBooleanExtra("isCustomer", false);
		if (isCustomer) {
			customerId = intent.getStringExtra("customerId");
		}

		isManager = intent.getBooleanExtra("isManager", false);
		if (isManager) {
			managerId = intent.getStringExtra("managerId");
		}

		isSearchList = intent.getBooleanExtra("is_neg_search_list", false);
		if (isSearchList) {
			searchConditionId = intent.getStringExtra("cmn_t_search_condition_id");
			searchConditionFlag = intent.getStringExtra("cmn_t_search_condition_flag");
		}
		// Created before the session check because setResultAndFinish is a controller method.
		if (controller == null) {
			controller = new ListController(this);
		}
		if (commonContext == null) {
			// セッション切れ
			controller.setResultAndFinish(getText(R.string.emsg_0002).toString());
		} else {
			// loadFilter must run before fetchList, because fetchList reads the filter whenever no
			// other search source is set.
			controller.setPage("1");
			// 絞込条件読み込み
			controller.loadFilter();
			// 商談一覧取得
			controller.fetchList();
		}
	}

	/**
	 * メニューボタンの処理<br>
	 *
	 * @param menu メニューデータ
	 *
	 * @return true
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    super.onCreateOptionsMenu(menu);
	    // メニューのリソースをメニューに到達
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.basis, menu);

	    return true;
	}

	/**
	 * キー押下イベントのハンドリング<br>
	 *
	 * @param keyCode キーコード
	 * @param event イベント
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Cancelling the task makes onCancelled set active to false, so a late onPostExecute does
		// not touch the screen; super then handles BACK as usual.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// ハード[BACK]により処理中断
			if (task != null) {
				task.cancel(true);
			}
			task = null;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * ＜＜選択処理＞＞<br>
	 *
	 * @param item 選択メニュー情報
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_reload:
				if (controller != null) {
					controller.setPage("1");
					controller.fetchList();
				}
				break;
			case R.id.menu_logout :
				if (controller != null) {
					// Saving empty strings clears the stored SSO cookie and domain before the
					// screen finishes with a logout result.
					commonContext.saveSsoCookie(controller.getActivity(), "");
					commonContext.saveSsoDomain(controller.getActivity(), "");
					controller.setResultAndFinish("");
				}
				break;
		}
		// Returns true for every item, including ids this switch does not handle.
		return true;
	}

	/**
	 * 商談リストをサーバから取得し、画面表示を構成するコントローラ
	 *
	 */
	public class ListController {
		/**
		 * Holds the full request URL built in fetchList, not a display title.
		 */
		public String title = "";
		/**
		 * Page number kept as a string; it is reset to "1" on every fresh load and changed by
		 * PageClickListener.
		 */
		public String page = "";
		public String message = "";
		/**
		 * Comma-joined ids of the negotiations shown on the current page, rebuilt by bindList and
		 * passed to the detail screen.
		 */
		public StringBuilder selectedIds = new StringBuilder();
		public NegotiationListParser model = new NegotiationListParser();
		public ExpandableItemAdapter adapter = null;
		public boolean showOverview = false;
		/**
		 * Load gate: fetchList sets it to false, and it returns to true when the result is
		 * handled, either in buildScreen or in ListLoadTask.onPostExecute.
		 */
		public boolean ready = true;
		public Activity activity;

		/**
		 * Sets a default RESULT_CANCELED result with no logout flag and the current session. If
		 * the screen closes without another result, for example through the back button, the
		 * caller receives this one.
		 */
		public ListController(Activity activity) {
			this.activity = activity;
			Intent intent = new Intent();
			intent.putExtra("LogoutFlag", false);
			intent.putExtra("ErrorMsg", "");
			intent.putExtra("LibCommon", commonContext);
			activity.setResult(RESULT_CANCELED, intent);
		}

		public Activity getActivity() {
			return this.activity;
		}

		StringBuilder getSelectedIds() {
			return selectedIds;
		}

		public boolean isShowOverview() {
			return showOverview;
		}

		public void setShowOverview(boolean showOverview) {
			this.showOverview = showOverview;
		}

		public void setPage(String page) {
			this.page = page;
		}

		public String getPage() {
			return page;
		}

		/**
		 * 商談情報を取得する
		 */
		public final void fetchList() {
			// Guards against overlapping loads. ready is set back to true in buildScreen or on an
			// error result, so calls arriving before a load finishes return without doing anything.
			if (!ready) {
				return;
			}
			ready = false;

			// A non-zero logout state ends the screen instead of loading.
			if (commonContext.isLoggedOut(activity) != 0) {
				setResultAndFinish("");
				return;
			}

			// Any earlier task is cancelled, so only the newest request can update the screen.
			if (task != null) {
				task.cancel(true);
			}
			task = null;

			// Builds the conditions from the saved filter. A non-empty customer name is sent
			// instead of the joined customer ids, never both.
			if (!fromSfaCockpit && !isCustomer && !isManager  && !isSearchList) {
				// 他画面から条件を渡されていないので、絞込条件を元に作成する
				List<String> keyList = new ArrayList<String>();
				List<String> valueList = new ArrayList<String>();
				// 商談名
				keyList.add("negotiation_name");
				valueList.add(filter.getSearchValue());
				// 顧客名または顧客ID
				if (filter.getSecondaryName() != null && !filter.getSecondaryName().equals("")) {
					keyList.add("customer_name");
					valueList.add(filter.getSecondaryName());
				} else {
					// 選択されている顧客Idを連結して渡す。
					keyList.add("cmn_m_customer_id");
					valueList.add(filter.joinCustomers());
				}
				// 担当者ID
				keyList.add("owner");
				valueList.add(filter.joinOwners());
				// プロジェクトID
				keyList.add("project_id");
				valueList.add(filter.joinProjects());
				// フェーズ（商談段階）
				keyList.add("phase");
				valueList.add(filter.joinPhases());
				// 期日
				String joinedType = filter.getEstimatedDateType();
				keyList.add("estimated_date[c]");
				valueList.add(joinedType);
				if (joinedType != null && !joinedType.equals("")) {
					HashMap<Integer, String> dateValues = filter.buildEstimatedDateMap();
					switch (Integer.valueOf(joinedType)) {
					case 1 :
					case 2 :
					case 3 :
					case 4 :
						keyList.add("estimated_date[d]");
						valueList.add(dateValues.get(0));
						break;
					case 5 :
					case 6 :
						keyList.add("estimated_date[m]");
						valueList.add(dateValues.get(0));
						break;
					case 0 :
						// 開始日付
						keyList.add("estimated_date[f]");
						valueList.add(dateValues.get(0));
						// 終了日付
						keyList.add("estimated_date[t]");
						valueList.add(dateValues.get(1));
						break;
					case 8 :
						keyList.add("estimated_date[y]");
						valueList.add(dateValues.get(0));
						keyList.add("estimated_date[h]");
						valueList.add(dateValues.get(1));
						break;
					case 7 :
						keyList.add("estimated_date[y]");
						valueList.add(dateValues.get(0));
						keyList.add("estimated_date[q]");
						valueList.add(dateValues.get(1));
						break;
					case 9 :
						keyList.add("estimated_date[y]");
						valueList.add(dateValues.get(0));
						break;
					}
				}
				// keys and values stay the same length and in the same order, because ListLoadTask
				// pairs them by index.
				keys = keyList.toArray(new String[keyList.size()]);
				values = valueList.toArray(new String[valueList.size()]);
			} else {
				// When only fromSfaCockpit is set, none of these branches runs and the arrays from
				// the intent are reused on every reload.
				if (isCustomer) {
					List<String> keyList = new ArrayList<String>();
					keyList.add("cmn_m_customer_id");
					keys = keyList.toArray(new String[keyList.size()]);
					List<String> valueList = new ArrayList<String>();
					valueList.add(customerId);
					values = valueList.toArray(new String[valueList.size()]);
				} else if (isManager) {
					List<String> keyList = new ArrayList<String>();
					keyList.add("cmn_m_manager_id");
					keys = keyList.toArray(new String[keyList.size()]);
					List<String> valueList = new ArrayList<String>();
					valueList.add(managerId);
					values = valueList.toArray(new String[valueList.size()]);
				} else if (isSearchList) {
					List<String> keyList = new ArrayList<String>();
					keyList.add("cmn_t_search_condition_id");
					keyList.add("cmn_t_search_condition_flag");
					keys = keyList.toArray(new String[keyList.size()]);
					List<String> valueList = new ArrayList<String>();
					valueList.add(searchConditionId);
					valueList.add(searchConditionFlag);
					values = valueList.toArray(new String[valueList.size()]);
				}
			}

			// The task receives the URL and takes the current page as its only execute parameter.
			title = commonContext.buildUrl(activity.getText(R.string.url_sfa_negotiation_list).toString());
			task = new ListLoadTask(activity, title);
			task.execute(getPage());
		}

		/**
		 * 保存されている絞込条件を読み込む
		 */
		public final void loadFilter() {
			// Reads the filter saved in preferences; when none is stored, a new default
			// SearchCondition is used instead.
			filter = (SearchCondition) commonContext.getPreferenceObject(activity, "sfa_negotiation_filter", "NEGOTIATION_LIST_FILTER", SearchCondition.class);
			if (filter == null) {
				filter = new SearchCondition();
			}
		}

		/**
		 * 商談一覧取得結果を元に画面を構成する
		 */
		public final void buildScreen() {
			// Because && binds tighter than ||, the screen is built when a stop was requested, so
			// the stop message can be shown, or when the model has a non-empty display title.
			if (stopRequested || this.model != null && !(this.model.getDisplayTitle().equals(""))) {
				// Cleared so that bindList rebuilds the id list from the current page only.
				selectedIds.setLength(0);
				// ソフトキーボードを非表示
				activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

				// レイアウト作成
				activity.setContentView(R.layout.sfa_negotiation_list);

				// ナビ表示
				commonContext.setNaviContents(activity, BitmapFactory.decodeResource(activity.getResources(), R.drawable.icon_sfa_negotiation), stopRequested ? "商談一覧" : model.getDisplayTitle(), 0);
				// The navigation bar gets a home button, which clears activities above SfaHome,
				// and a reload button that starts again from page 1.
				commonContext.setNaviListeners(activity,
					// ホームボタン
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
						Intent intent = new Intent(SfaNegotiationList.this, SfaHome.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						commonContext.startActivityForResultChecked(activity, intent, 0, true);
						}
					},
					// リロードボタン
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
						setPage("1");
						fetchList();
						}
					}
				);

				// setContentView above inflates new views on each build, so listeners, header and
				// footer are attached to views that carry no earlier state.
				bindBackButton();
				bindFilterButton();
				bindNewButton();
				bindOverviewButton();
				bindList();
				// Reopens the gate only after every view is bound.
				ready = true;
			} else {
				// This branch runs when the response had no display title; the error page shows
				// the message taken from the response in parseResponse.
				if (this.model == null || this.model.getDisplayTitle().equals("")) {
					commonContext.showErrorPage(
						activity,
						commonContext.getResultCode(),
						"商談",
						message
						);
				}
				ready = true;
			}
		}

		/**
		 * ＜＜戻るボタンの表示設定＞＞<br>
		 */
		public final void bindBackButton() {
			// finish() returns whatever result was last set, by default the RESULT_CANCELED result
			// from the constructor.
			Button button = (Button) activity.findViewById(R.id.button_back);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					activity.finish();
				}
			});
		}

		/**
		 * ＜＜絞込ボタンの表示設定＞＞<br>
		 */
		public final void bindFilterButton() {
			Button button = (Button) activity.findViewById(R.id.button_filter);
			// Hidden when another screen supplied the conditions, because fetchList ignores the
			// filter in those cases.
			if (fromSfaCockpit || isCustomer || isManager || isSearchList) {
				button.setVisibility(View.GONE);
			} else {
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// 絞込画面へ遷移
						Intent intent = new Intent(SfaNegotiationList.this, SfaNegotiationFilterCondition.class);
						// 検索関連のパラメータ設定
						intent.putExtra("Mode", 0);
						// The filter screen sends its result back as the Filter extra that
						// onActivityResult reads, which then triggers a reload.
						intent.putExtra("Filter", filter.clone());
						commonContext.startActivityForResultChecked(activity, intent, 0, true);
					}
				});
			}
		}

		@SuppressLint("InflateParams")
		public final View createFooter() {
			// 最下部ページ移動ボタン
			LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			// Inflated without a parent, hence the lint suppression; this footer moves to the next
			// page.
			View footer = inflater.inflate(R.layout.common_footer, null);
			Button button = (Button)footer.findViewById(R.id.btn_footer);
			button.setText("次の商談");
			button.setOnClickListener(new PageClickListener(false));
			return footer;
		}

		@SuppressLint("InflateParams")
		public final View createHeader() {
			// 最上部ページ移動ボタン
			LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			// Header counterpart of createFooter; it moves to the previous page.
			View header = inflater.inflate(R.layout.common_header, null);
			Button button = (Button)header.findViewById(R.id.btn_header);
			button.setText("前の商談");
			button.setOnClickListener(new PageClickListener(true));
			return header;
		}

		/**
		 * ＜＜新規ボタンの表示設定＞＞<br>
		 */
		public final void bindNewButton() {
			Button button = (Button) activity.findViewById(R.id.button_new);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// 商談編集画面へ遷移
					Intent intent = new Intent(SfaNegotiationList.this, SfaNegotiationEdit.class);
					// When the edit screen returns RESULT_OK, onActivityResult reloads the list
					// from page 1.
					commonContext.startActivityForResultChecked(activity, intent, 0, true);
				}
			});
		}

		/**
		 * ＜＜一括表示ボタンの表示設定＞＞<br>
		 */
		public final void bindOverviewButton() {
			Button button = (Button) activity.findViewById(R.id.button_overview);
			// With no negotiations the button is hidden and showOverview is reset, so the next
			// page starts collapsed.
			if (this.model.getNegotiationCount() == 0) {
				button.setVisibility(View.GONE);
				showOverview = false;
			} else {
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Expands or collapses every row together; rows built on later pages take
						// the same state through setExpanded(showOverview).
						setShowOverview(!isShowOverview());
						if (adapter != null) {
							adapter.setAllChecked(isShowOverview());
						}
					}
				});
			}
		}

		/**
		 * ＜＜商談一覧の表示設定＞＞<br>
		 */
		public final void bindList() {
			// 指定されたページから、商談情報を抜き出して画面に表示する
			ListView listView = (ListView) activity.findViewById(R.id.sfa_negotiation_list_list);
			TextView emptyView = (TextView) activity.findViewById(R.id.sfa_negotiation_list_empty);
			int celcount = this.model.getNegotiationCount();
			// The stop message is shown once, and the flag is cleared here so the next load
			// behaves normally.
			if (stopRequested) {
				// 処理停止フラグが立っている場合は、停止メッセージのみを表示する
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
				emptyView.setText(activity.getString(R.string.common_stoprequest));
				stopRequested = false;
			} else if (celcount != 0) {
				// 商談情報が返ってきている場合は、その情報をリストに表示する
				List<ExpandableItem> items = new ArrayList<ExpandableItem>();
				// For each display position, searches the parsed list for the entry whose
				// getIndex() equals that position. Example: parsed indices [2,0,1] are shown as
				// parsed entries 1, 2, 0. Positions with no match are skipped, and entries with an
				// index outside 0..count-1 are never shown.
				for (int idx = 0; idx < this.model.getNegotiationCount(); idx++) {
					NegotiationListParser.Negotiation neg = null;
					for(int celidx=0;celidx < this.model.getNegotiationCount();celidx++){
						//表示順と同じインデックスの情報だけ抜き出す
						NegotiationListParser.Negotiation tmpneg = this.model.getNegotiation(celidx);
						if(tmpneg.getIndex() == idx){
							neg = tmpneg;
							break;
						}
					}
					if (neg == null) { continue; }
					ExpandableItem item = new ExpandableItem();
					item.setTitle(neg.getNegotiationName());
					item.setLeftTopText(neg.getCustomerName());
					item.setRightTopText(neg.getPhaseName());
					item.setLeftMiddleText(commonContext.insertSeparators(neg.getEstimatedDate(), "/", "/", null, null, null, null));
					item.setRightMiddleText(neg.getAmount());
					item.setLeftBottomText(neg.getOwnerUserName());
					item.setRightBottomText(neg.getProjectName());
					item.setExpanded(showOverview);
					item.setListener(new ToggleClickListener(item, listView));
					items.add(item);
					// The key carries the negotiation id to the click handler below.
					item.setKey(neg.getNegotiationId());
					// The ids are joined in display order, e.g. "12,7,30", with no leading comma.
					if (selectedIds.length() > 0) {
						selectedIds.append(",");
					}
					selectedIds.append(neg.getNegotiationId());
				}

				// 最上部のボタン
				if(commonContext.parseIntOrDefault(getPage(), 0) > 1){
					listView.addHeaderView(createHeader());
				}
				// 最下部のボタン
				if(model.getNextPage().equals("true")){
					listView.addFooterView(createFooter());
				}

				adapter = new ExpandableItemAdapter(activity,
					R.layout.sfa_common_list_item,
					items,
					7);
				listView.setAdapter(adapter);
				listView.setSelector(new PaintDrawable(androidx.core.content.res.ResourcesCompat.getColor(getResources(), R.color.darkgray, null)));
				listView.setOnItemClickListener(
					new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// getItemAtPosition is used because the header row shifts list
							// positions relative to the adapter's own indexes.
							ExpandableItem item = (ExpandableItem) ((ListView) parent).getItemAtPosition(position);
							Intent intent = new Intent(SfaNegotiationList.this, SfaNegotiationView.class);
							String string = item.getKey();
							// 商談ID
							intent.putExtra("NegotiationId", string);
							// 商談ID一覧
							intent.putExtra("NegotiationIds", getSelectedIds().toString());
							commonContext.startActivityForResultChecked(activity, intent, 0, true);
						}
					}
				);
			} else {
				// 商談情報がない場合は、データなしメッセージのみを表示する
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
				emptyView.setText(activity.getString(R.string.common_notfound));
			}
		}

		public class PageClickListener implements View.OnClickListener {
			public boolean isPrevious = false;
			public PageClickListener(boolean isPrevious) {
				this.isPrevious = isPrevious;
			}
			@Override
			public void onClick(View view) {
				// Example: page "3" goes to 2 for previous and 4 for next. Page "1" stays at 1 for
				// previous but still refetches. An unparseable page counts as 0 and stays 0 in
				// either direction.
				int currentPage, nextPage;
				currentPage = commonContext.parseIntOrDefault(getPage(), 0);
				nextPage = currentPage;
				if(isPrevious == true){
					if(currentPage > 1){
						nextPage = currentPage - 1;
					}
				}else{
					if(currentPage > 0){
						nextPage = currentPage + 1;
					}
				}
				setPage(String.valueOf(nextPage));
				fetchList();
			}
		}
		// 終了結果返却
		public final void setResultAndFinish(String errMsg) {
			// Without a session, the static setLogoutResult is called with a null session;
			// otherwise all session data is cleared first and the session is passed along.
			if (commonContext == null) {
				LoginSession.setLogoutResult(activity, null, errMsg);
				return;
			}
			commonContext.clearAllSessionData(activity);
			commonContext.setLogoutResult(activity, commonContext, errMsg);
		}
		/**
		 * Runs on the task's background thread. It maps the session's result code, reads either
		 * only the message or the full list from the stream, and always closes the stream. It
		 * returns -1 when there is no stream or the list fails to parse.
		 */
		public final int parseResponse(InputStream is) {
			int result = commonContext.mapResultCode(
				activity,
				commonContext.getResultCode()
				);
			this.message = activity.getText(R.string.msg_data_default).toString();
			if (stopRequested) {
				// After a stop request, the stale list is cleared so that buildScreen shows only
				// the stop message.
				this.model.clearNegotiations();
			} else if (is != null) {
				switch (result) {
				case 2 :
				case 10 :
					// メッセージのみを部分解析で取得
					XmlParser parser1 = new XmlParser();
					this.message = commonContext.urlDecode(parser1.parseText(is, "UTF-8", "result", "message"));
					break;
				case 7 :
					// メッセージのみを部分解析で取得
					XmlParser parser2 = new XmlParser();
					this.message = commonContext.urlDecode(parser2.parseText(is, "UTF-8", "result", "message"));
					break;
				default :
					// Cleared before parsing, so a partly failed parse cannot mix in the previous
					// page's entries.
					this.model.clearNegotiations();
					if (!this.model.parse(commonContext, is)) {
						result = -1;
					}
				}
			} else {
				result = -1;
			}
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			return result;
		}

		/**
		 * 実行結果の分析
		 *
		 * @param resultCode 解析結果コード
		 * @return 画面を構成する場合はtrue
		 */
		public final boolean processResultCode(int resultCode) {
			// 返信XMLの解析結果処理
			boolean result = true;
			// When a stop was requested it always returns true, so buildScreen can show the stop
			// message. Codes 8 and -1 show an error page, 4 ends with the session-expired text,
			// and 7 ends with the message parsed from the response. Any other code builds the
			// screen.
			if (!stopRequested) {
				switch (resultCode) {
				case 8 :
					commonContext.showErrorPage(
									activity,
									commonContext.getResultCode(),
									getText(R.string.emsg_0000).toString(),
									getText(R.string.emsg_1000).toString()
									);
					result = false;
					break;
				case 4 :
					setResultAndFinish(getText(R.string.emsg_0002).toString());
					result = false;
					break;
				case 7 :
					// エラーメッセージ表示画面へ遷移
					setResultAndFinish(message);
					result = false;
					break;
				case -1 :
					// 解析失敗
					commonContext.showErrorPage(
									activity,
									commonContext.getResultCode(),
									getText(R.string.emsg_0000).toString(),
									getText(R.string.emsg_1001).toString()
									);
					result = false;
					break;
				default :
					break;
				}
			}
			return result;
		}
	}

	/**
	 * 商談データ読込クラス
	 *
	 */
	@SuppressLint("StaticFieldLeak")
	public class ListLoadTask extends AsyncTask<String, Integer, Integer> implements DialogInterface.OnCancelListener {
		public ProgressDialog loadingDialog = null;
		public boolean active = true;
		public Activity activity;
		public String url;

		public ListLoadTask(Activity activity, String url) {
			this.activity = activity;
			this.url = url;
		}

		@Override
		public Integer doInBackground(String... params) {
			LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
			// 検索条件と表示中のページをパラメータに加える
			for(int i = 0; i < keys.length; i++) {
				map.put(keys[i], values[i]);
			}
			map.put("page", params[0]);

			// ストリーム読み込み
			InputStream is = commonContext.fetchStreamWithRetry(
												activity,
												progress,
												url,
												map,
												3
												);
			// データ解析
			int result = -1;
			// Parsing also happens here, off the UI thread; without a controller the result stays
			// -1.
			if (controller != null) {
				result = controller.parseResponse(is);
			}
			// 終了
			progress.disconnect();
			return result;
		}
		@Override
		public void onPostExecute(Integer result) {
			// active turns false only in onCancelled, so a cancelled task leaves the screen and
			// the dialog alone.
			if (active) {
				if (controller != null && controller.processResultCode(result)) {
					// 読み込み結果を画面に表示する
					controller.buildScreen();
				} else if (controller != null) {
					// When the result does not lead to a screen build, the gate is reopened here
					// so that reload can run again.
					controller.ready = true;
				}
				if(loadingDialog != null){
					loadingDialog.dismiss();
				}
			}
		}

		@Override
		public void onPreExecute() {
			loadingDialog = new ProgressDialog(activity);
			loadingDialog.setMessage(getText(R.string.msg_nowloading).toString());
			loadingDialog.setButton(
				DialogInterface.BUTTON_NEGATIVE,
				"停止",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Called directly because dismissing the dialog through its button does
						// not fire the cancel listener; cancelling through the back key calls
						// onCancel by itself.
						onCancel(dialog);
						if (loadingDialog != null) {
							loadingDialog.dismiss();
						}
					}
				}
			);
			loadingDialog.setCancelable(true);
			loadingDialog.setOnCancelListener(this);
			loadingDialog.show();
		}

		// コネクション切断
		@Override
		public void onCancel(final DialogInterface dialog) {
			// Disconnects on a new thread so the UI thread does not wait. The task itself is not
			// cancelled, so onPostExecute still runs and, with stopRequested set, shows the stop
			// message.
			Runnable r = new Runnable() {

				@Override
				public void run() {
					commonContext.disconnectHttp(progress);
				}
			};
			Thread th = new Thread(r);
			th.start();
			stopRequested = true;
		}

		@Override
		public void onCancelled() {
			// Called after task.cancel(true); marks the task inactive so onPostExecute skips its
			// work, and closes the dialog here instead.
			active = false;
			if(loadingDialog != null){
				loadingDialog.dismiss();
			}
		}
	}
}
