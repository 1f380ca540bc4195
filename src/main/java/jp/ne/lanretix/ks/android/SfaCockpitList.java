/*
 * Shows a cockpit summary as an expandable list, fetched for the logged-in session and narrowed by
 * four saved filter values. onCreate takes the session from the launching intent and calls
 * Controller.load, which builds the URL and starts a LoadTask. The task fetches a stream in the
 * background and hands it to Controller.parseContent. On the UI thread, handleStatus decides from
 * the resulting code whether renderScreen builds the layout, navigation and list. State is shared
 * through static fields (session, page context, stop flag) and the instance fields loadTask and
 * controller, and the Controller's idle flag stops a new load from starting until the current one
 * finishes.
 */
package jp.ne.lanretix.ks.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import app.event.ProgressDialog;
import app.form.LoginSession;
import app.form.XmlParser;
import app.list.ExpandableAdapter;
import page.PageInfo;
import app.xml.CockpitParser;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * コックピット一覧画面
 */
public class SfaCockpitList extends Activity {

	/**
	 * Used to launch the filter screen; onActivityResult compares against it and reloads only when
	 * that screen returns RESULT_OK.
	 */
	public static int requestCode = 11;							//リクエストコード
	/**
	 * Static, so it outlives the activity instance; onCreate replaces it from the launching intent
	 * and onActivityResult replaces it when a child returns a non-null "LibCommon".
	 */
	public static LoginSession commonParam = null;				//共通パラメータ格納クラス
	/**
	 * Created once when still null and then reused by later instances; LoadTask passes it to the
	 * fetch and disconnect calls.
	 */
	public static PageInfo appContext = null;					//通信アプリケーションコンテキストクラス
	/**
	 * Set by LoadTask.onCancel; parseContent, handleStatus, renderScreen and bindList check it,
	 * and bindList clears it after showing the stop message.
	 */
	public static boolean stopRequested;						//停止操作フラグ

	/**
	 * Replaced on each load, and any earlier task is cancelled first; reached from Controller and
	 * LoadTask through the static accessors with SfaCockpitList.this.
	 */
	public LoadTask loadTask = null;							//通信処理用AsyncTask
	/**
	 * Created once in onCreate; onActivityResult, onOptionsItemSelected and LoadTask check it for
	 * null before use.
	 */
	public Controller controller = null;						//画面制御クラス

	/** 通信処理用AsyncTaskのgetter */
	public static LoadTask getLoadTask(SfaCockpitList outer) {
		return outer.loadTask;
	}

	/** 画面制御クラスのgetter */
	public static Controller getController(SfaCockpitList outer) {
		return outer.controller;
	}

	/** 通信処理用AsyncTaskのsetter */
	public static void setLoadTask(SfaCockpitList outer, LoadTask loadTask) {
		outer.loadTask = loadTask;
	}

	/** リクエストコードのgetter */
	public static int getRequestCode() {
		return requestCode;
	}

	/** 共通パラメータ格納クラスのgetter */
	public static LoginSession getCommonParam() {
		return commonParam;
	}

	/** 通信アプリケーションコンテキストクラスのgetter */
	public static PageInfo getAppContext() {
		return appContext;
	}

	/** 停止リクエストフラグのgetter */
	public static boolean isStopRequested() {
		return stopRequested;
	}

	/** 停止リクエストフラグのsetter */
	public static void setStopRequested(boolean stopFlag) {
		SfaCockpitList.stopRequested = stopFlag;
	}

	/* (非 Javadoc) 返却イベント処理
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 * 子画面の操作結果を取得します。
	 * ログアウトか否か、エラーメッセージ、再読込指示をもとに画面を操作します。
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		//返却情報の取得
		String errorMessage = "";
		// These defaults stand when no result intent comes back: an empty message and no logout.
		boolean forceLogout = false;
		if (data != null) {
			// A returned session replaces the static one so later requests use the child's state,
			// while a null extra keeps the current one.
			LoginSession tmpParam = (LoginSession) data.getSerializableExtra("LibCommon");
			if (tmpParam != null) {
				commonParam = tmpParam;
			}
			if (data.getCharSequenceExtra("ErrorMsg") != null) {
				errorMessage = data.getCharSequenceExtra("ErrorMsg").toString();
			}
			// A missing flag reads as false. When it is true, the message goes to
			// showErrorMessage; otherwise only RESULT_OK for request code 11 (the filter screen)
			// reloads, so list screens launched with code 0 cause no reload.
			forceLogout = data.getBooleanExtra("LogoutFlag", false);
		}

		//コントローラ生成済みか否か
		if (controller != null) {
			//ログアウト処理中か否か
			if (forceLogout) {
				//エラーページ表示処理実行
				controller.showErrorMessage(errorMessage);
			//正常時
			} else {
				//コンテキストによって処理分岐
				if (requestCode == SfaCockpitList.requestCode && resultCode == Activity.RESULT_OK) {
					//読み込み処理呼び出し
					controller.load();
				}
			}
		}
	}

	/* (非 Javadoc) 画面初期化（Activity生成）
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 * コックピットデータの読み込み処理を呼び出します。
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The window feature must be requested before any content view is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A placeholder layout; renderScreen later replaces it with sfa_cockpit_list once data is
		// parsed.
		setContentView(R.layout.noview);

		//ユーザ情報の取得
		commonParam = (LoginSession) this.getIntent().getSerializableExtra("LibCommon");
		//アプリケーションコンテキスト生成
		if (appContext == null) {
			appContext = new PageInfo(0, 0, 0);
		}
		//コントローラ生成
		if (controller == null) {
			// commonParam was assigned just above, so the constructor's default result already
			// carries this session.
			controller = new Controller(this);
		}

		//ログイン中か否か
		if (commonParam == null) {
			//ログアウト結果とエラーメッセージを返却して終了
			Intent result = new Intent();
			// With no session, the screen returns LogoutFlag true with the emsg_0002 text and
			// stops here; load would otherwise call methods on the null session.
			result.putExtra("LogoutFlag", true);
			result.putExtra("ErrorMsg", getText(R.string.emsg_0002).toString());
			setResult(Activity.RESULT_OK, result);
			finish();
			return;
		}

		//読み込み処理呼び出し
		controller.load();
	}

	/* (非 Javadoc) メニュー生成
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 * メニューボタンのイベント定義(ログアウト動作を割り当てます)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The logout and reload items from this menu are handled in onOptionsItemSelected.
		getMenuInflater().inflate(R.menu.basis, menu);
		return true;
	}

	/*
	 * (非 Javadoc) 戻るキー押下処理
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 * 戻るボタンが押下された場合、非同期処理の中止を行います。
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (loadTask != null) {
				// cancel(true) leads to onCancelled, which dismisses the dialog; unlike the
				// dialog's stop button, this does not set the stop flag.
				loadTask.cancel(true);
			}
			loadTask = null;
		}
		// The default handling of the key still runs, so the activity closes as usual.
		return super.onKeyDown(keyCode, event);
	}

	/* (非 Javadoc) メニュー選択処理
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 * ログアウト要求と再読込要求を行います。
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		//ログアウト要求
		case R.id.menu_logout:
			if (controller != null) {
				// The stored SSO cookie and domain are overwritten with empty strings before
				// showErrorMessage clears the session.
				commonParam.saveSsoCookie(controller.getActivity(controller), "");
				commonParam.saveSsoDomain(controller.getActivity(controller), "");
				//エラーページ表示処理実行
				controller.showErrorMessage("");
			}
			break;
		//再読込
		case R.id.menu_reload:
			if (controller != null) {
				// load ignores the request while a previous load is still running.
				controller.load();
			}
			break;
		}
		// Every item counts as handled, including ids not matched above.
		return true;
	}

	/** コントローラクラス */
	public class Controller {

		//初期設定値
		public Activity activity;								//親画面
		/**
		 * Rebuilt on each load from the URL resource through the session's buildUrl.
		 */
		public String url = "";									//データ取得URL

		//取得データ
		public CockpitParser parser = null;						//取得データ解析処理オブジェクト
		/**
		 * Assigned in bindList; bindChildClickListener uses it, so bindList must run first.
		 */
		public ExpandableListView listView = null;				//コックピット一覧用リスト
		/**
		 * Reset to the default text in each parseContent call and replaced by the server's message
		 * for codes 2, 7 and 10; renderScreen's error page and handleStatus code 7 show it.
		 */
		public String message = "";								//エラー時に表示するメッセージ

		//絞り込み条件
		public String projectId = "";
		/**
		 * The filter values are normalised to "" when no preference exists, and "" means the value
		 * is left out of the child-screen parameters.
		 */
		public String userId = "";
		public String fromDate = "";
		public String toDate = "";

		/**
		 * Cleared when a load starts, and set again in onPostExecute, in renderScreen and on
		 * renderScreen's error path.
		 */
		public boolean idle = true;								//リロード可能状態フラグ

		/** コンストラクタ */
		public Controller(Activity parent) {

			activity = parent;

			//返却アクティビティの設定
			Intent result = new Intent();
			// This default result means "no logout, no error" if the screen closes before anything
			// else sets one.
			result.putExtra("LogoutFlag", false);
			result.putExtra("ErrorMsg", "");
			result.putExtra("LibCommon", SfaCockpitList.getCommonParam());
			activity.setResult(Activity.RESULT_OK, result);
		}

		/** 絞り込み条件を読み込んでデータ取得を開始する */
		public final void load() {

			//ロード可能状態か否か
			if (idle == true) {
				//ロードフラグ更新
				idle = false;
				//ログイン状態の確認
				if (SfaCockpitList.getCommonParam().isLoggedOut(activity) != 0) {
					//エラーページ表示処理実行
					showErrorMessage("");
					// With a nonzero logout status no task starts and the logout result is set
					// instead.
					return;
				}
				//読込中処理中の場合は停止する
				if (SfaCockpitList.getLoadTask(SfaCockpitList.this) != null) {
					// Any running task is cancelled and its reference cleared, so only one
					// LoadTask is tracked at a time.
					SfaCockpitList.getLoadTask(SfaCockpitList.this).cancel(true);
				}
				SfaCockpitList.setLoadTask(SfaCockpitList.this, null);

				//保持した絞り込み条件の取得
				projectId = getPref("SFACOK_PJID");
				// getPref may return null; "" keeps the later equals("") checks null-free.
				if (projectId == null) { projectId = ""; }
				userId = getPref("SFACOK_OWNID");
				if (userId == null) { userId = ""; }
				fromDate = getPref("SFACOK_FROM");
				if (fromDate == null) { fromDate = ""; }
				toDate = getPref("SFACOK_TO");
				if (toDate == null) { toDate = ""; }

				//ロードタスクの生成
				url = SfaCockpitList.getCommonParam().buildUrl(activity.getText(R.string.url_sfa_cockpit_get).toString());
				// The new task is stored before execute so that back-key and menu handlers can
				// cancel it.
				SfaCockpitList.setLoadTask(SfaCockpitList.this, new LoadTask(activity, url));
				// The order project, user, from, to must match args[0..3] in doInBackground.
				SfaCockpitList.getLoadTask(SfaCockpitList.this).execute(new String[]{projectId, userId, fromDate, toDate});
			}
		}

		/** 絞り込み条件のプリファレンス取得 */
		public final String getPref(String key) {
			// All four filter keys are read from the same "sfa_cockpit_filter" preference group.
			return SfaCockpitList.getCommonParam().getPreference(activity, "sfa_cockpit_filter", key);
		}

		/** エラーページ表示 */
		public final void showErrorMessage(String message) {
			//セッション情報のクリア
			SfaCockpitList.getCommonParam().clearAllSessionData(activity);
			//ログアウト結果とエラーメッセージの設定
			SfaCockpitList.getCommonParam().setLogoutResult(activity, SfaCockpitList.getCommonParam(), message);
		}

		/** 戻るボタンイベント定義 */
		public final void bindBackButton() {

			// button_back only exists in the sfa_cockpit_list layout, so this must run after
			// renderScreen sets that view; finish() closes the outer activity.
			Button button = (Button)activity.findViewById(R.id.button_back);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}

		/** フィルタボタンイベント定義 */
		public final void bindFilterButton() {

			Button button = (Button)activity.findViewById(R.id.button_filter);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(SfaCockpitList.this, SfaCockpitFilterCondition.class);
					// The launch uses request code 11, so an OK result from the filter screen
					// triggers a reload in onActivityResult.
					SfaCockpitList.getCommonParam().startActivityForResultChecked(getActivity(Controller.this), intent, SfaCockpitList.getRequestCode(), true);
				}
			});
		}

		/** 一覧データ表示 */
		public final void bindList() {

			//リスト定義
			listView = (ExpandableListView)activity.findViewById(R.id.sfa_cockpit_list_list);
			TextView listEmpty = (TextView)activity.findViewById(R.id.sfa_cockpit_list_empty);

			//表示用データの構成
			List<Map<String, String>> groupData = new ArrayList<Map<String, String>>();
			List<List<Map<String, String>>> childData = new ArrayList<List<Map<String, String>>>();
			List<CockpitParser.Cockpit> cockpits = parser.getCockpits();
			// Used as the loop bound over cockpits, so it must not exceed that list's size.
			int aryAllCount = parser.getCockpitCount();

			//停止要求が行われているか否か
			if (isStopRequested() == true) {
				//リストを非表示にして停止のメッセージを表示
				listView.setVisibility(View.GONE);
				listEmpty.setVisibility(View.VISIBLE);
				// The stop case takes priority over the data checks; the adapter below is still
				// set with empty lists for both the stop and no-data cases.
				listEmpty.setText(activity.getString(R.string.common_stoprequest));
				//フラグを元に戻す
				setStopRequested(false);
			//データが存在しない場合
			} else if (aryAllCount < 1) {
				//リストを隠してメッセージを表示
				listView.setVisibility(View.GONE);
				listEmpty.setVisibility(View.VISIBLE);
				listEmpty.setText(activity.getString(R.string.common_notfound));
			//データが存在する場合
			} else {
				//リストを表示してメッセージを非表示
				listView.setVisibility(View.VISIBLE);
				listEmpty.setVisibility(View.GONE);

				//取得データの総数からリスト表示用データを生成
				for (int i = 0; i < aryAllCount; i ++) {
					Map<String, String> gMap = new HashMap<String, String>();
					String name = cockpits.get(i).getName();
					String title = cockpits.get(i).getTitle();

					// G_IMG holds the module name string from moduleOf, for example
					// "negotiation_phase" gives "sfa_negotiation"; groupFrom hands it to the
					// adapter for the group image view.
					gMap.put("G_IMG", moduleOf(name));
					gMap.put("G_TEXT", title);
					// G_NAME is not in groupFrom, so it is not shown; the click listener reads it
					// back to choose the target screen.
					gMap.put("G_NAME", name);
					groupData.add(gMap);

					List<Map<String, String>> inMapList = new ArrayList<Map<String, String>>();
					List<CockpitParser.CockpitData> data = cockpits.get(i).getData();
					int aryMaxCnt = data.size();
					for (int j = 0; j < aryMaxCnt; j++) {
						Map<String, String> cMap = new HashMap<String, String>();
						String value;

						// Each cockpit name chooses which fields fill the display slots. C_TEXT1
						// is always the amount. The count goes into C_TEXT3, except for certainty
						// and phase, where it goes into C_TEXT2 and the row title takes C_TEXT3.
						// C_VALUE is not bound to a view and only carries the filter value for
						// clicks. An unknown name leaves the map empty.
						switch (name) {
						case "daily_report_14days":
							cMap.put("C_TEXT1", data.get(j).getAmount());
							cMap.put("C_TEXT3", data.get(j).getCount());
							break;
						case "daily_report_evaluation":
							cMap.put("C_IMG", data.get(j).getEvaluation());
							cMap.put("C_TEXT1", data.get(j).getAmount());
							cMap.put("C_TEXT3", data.get(j).getCount());
							value = data.get(j).getEvaluation();
							cMap.put("C_VALUE", value);
							break;
						case "negotiation_type":
							cMap.put("C_TEXT1", data.get(j).getAmount());
							cMap.put("C_TEXT3", data.get(j).getCount());
							value = data.get(j).getType();
							cMap.put("C_VALUE", value);
							break;
						case "negotiation_status":
							cMap.put("C_TEXT1", data.get(j).getAmount());
							cMap.put("C_TEXT3", data.get(j).getCount());
							value = data.get(j).getImportant();
							cMap.put("C_VALUE", value);
							break;
						case "negotiation_certainty":
							cMap.put("C_TEXT1", data.get(j).getAmount());
							cMap.put("C_TEXT2", data.get(j).getCount());
							cMap.put("C_TEXT3", data.get(j).getTitle());
							value = data.get(j).getCertainty();
							cMap.put("C_VALUE", value);
							break;
						case "negotiation_phase":
							cMap.put("C_TEXT1", data.get(j).getAmount());
							cMap.put("C_TEXT2", data.get(j).getCount());
							cMap.put("C_TEXT3", data.get(j).getTitle());
							value = data.get(j).getPhase();
							cMap.put("C_VALUE", value);
							break;
						case "customer_negotiation_potential":
							cMap.put("C_TEXT1", data.get(j).getAmount());
							cMap.put("C_TEXT3", data.get(j).getCount());
							break;
						case "customer_cognitive_route":
							cMap.put("C_TEXT1", data.get(j).getAmount());
							cMap.put("C_TEXT3", data.get(j).getCount());
							value = data.get(j).getCognitiveRoute();
							cMap.put("C_VALUE", value);
							break;
						case "customer_employee_count":
							cMap.put("C_TEXT1", data.get(j).getAmount());
							cMap.put("C_TEXT3", data.get(j).getCount());
							value = data.get(j).getEmployeeCount();
							cMap.put("C_VALUE", value);
							break;
						case "customer_negotiation_not_close":
							cMap.put("C_TEXT1", data.get(j).getAmount());
							cMap.put("C_TEXT3", data.get(j).getCount());
							break;
						case "customer_industry":
							cMap.put("C_TEXT1", data.get(j).getAmount());
							cMap.put("C_TEXT3", data.get(j).getCount());
							value = data.get(j).getIndustry();
							cMap.put("C_VALUE", value);
							break;
						case "customer_district":
							cMap.put("C_TEXT1", data.get(j).getAmount());
							cMap.put("C_TEXT3", data.get(j).getCount());
							value = data.get(j).getDistrict();
							cMap.put("C_VALUE", value);
							break;
						}
						// A child map is added for every data entry, even when the name matched no
						// case.
						inMapList.add(cMap);
					}
					childData.add(inMapList);
				}
			}

			// リスト表示
			String groupFrom[] = new String[] {"G_IMG", "G_TEXT"};
			String childFrom[] = new String[] {"C_IMG", "C_TEXT1","C_TEXT2","C_TEXT3"};
			int groupTo[] = new int[] { R.id.sfa_cockpit_list_group_img, R.id.sfa_cockpit_list_group_text};
			int childTo[] = new int[] { R.id.sfa_cockpit_list_child_img, R.id.sfa_cockpit_list_child_text1, R.id.sfa_cockpit_list_child_text2, R.id.sfa_cockpit_list_child_text3};
			ExpandableAdapter keyAdapter = new ExpandableAdapter(activity,
					getCommonParam(),
                    groupData,
                    R.layout.sfa_cockpit_list_group,
                    groupFrom,
                    groupTo,
                    childData,
                    R.layout.sfa_cockpit_list_child,
                    childFrom,
                    childTo);

			listView.setAdapter(keyAdapter);
			// The selector is a flat darkgray drawable built from the activity's resources;
			// invalidateViews then redraws the rows with the new adapter.
			Drawable dr = new PaintDrawable(ResourcesCompat.getColor(getResources(), R.color.darkgray, null));
			listView.setSelector(dr);
			listView.invalidateViews();
		}

		/** 一覧に子要素紐づけ処理 */
		public final void bindChildClickListener() {
			// Overwrites any earlier listener because renderScreen calls this after each bindList.
			listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				@Override
				public boolean onChildClick(
						ExpandableListView parent,View v, int groupPosition, int childPosition, long id) {
					int modules = -1;
					String nameKey = "";
					String cValue = "";
					String sValue = "";
					String sAmount = "";

					// 表示対象情報
					Class<?> classInstance = null;
					List<String> keyList = new ArrayList<String>();
					List<String>valueList = new ArrayList<String>();
					// The casts rely on the adapter handing back the group and child maps built in
					// bindList.
					Map<String, String> gMap = (Map<String, String>) parent.getExpandableListAdapter().getGroup(groupPosition);
					Map<String, String> cMap = (Map<String, String>) parent.getExpandableListAdapter().getChild(groupPosition, childPosition);

					//件数の取得
					sAmount = cMap.get("C_TEXT2");
					// A missing slot becomes "" so the equals checks below cannot hit null.
					if (sAmount == null){
						sAmount = "";
					}
					// A row whose C_TEXT2 or C_TEXT3 equals "0件" only has its background cleared
					// and opens nothing; checking both slots covers certainty and phase rows,
					// which keep the count in C_TEXT2.
					sValue = cMap.get("C_TEXT3");
					if (sValue == null){
						sValue = "";
					}

					//クリック対象の件数が0件の場合
					if (sAmount.equals("0件") || sValue.equals("0件")){
						//処理スキップ
						ViewCompat.setBackground(v, null);

					//件数の確認が取れる場合
					}else{

						// Every opened screen gets call_module=sfa_cockpit as its first key/value
						// pair.
						nameKey = gMap.get("G_NAME");
						keyList.add("call_module");
						valueList.add("sfa_cockpit");
						cValue = cMap.get("C_VALUE");

						// The cockpit name sets modules: 1 for the report list, 2 for
						// negotiations, 3 for customers. It also adds fixed flags and, when
						// C_VALUE is non-empty, a value key. For an unknown name, modules stays -1
						// and nothing opens.
						switch (nameKey) {
						case "daily_report_14days":
							modules = 1;
							keyList.add("dailyreport14");
							valueList.add("1");
							break;
						case "daily_report_evaluation":
							modules = 1;
							keyList.add("not_close");
							valueList.add("1");
							keyList.add("status");
							valueList.add("1");
							if (cValue != null && !cValue.equals("")) {
								keyList.add("evaluation");
								valueList.add(cValue);
							}
							break;
						case "negotiation_type":
							modules = 2;
							keyList.add("not_close");
							valueList.add("1");
							if (cValue != null && !cValue.equals("")) {
								keyList.add("type");
								valueList.add(cValue);
							}
							break;
						case "negotiation_status":
							modules = 2;
							keyList.add("not_close");
							valueList.add("1");
							if (cValue != null && !cValue.equals("")) {
								keyList.add("important");
								valueList.add(cValue);
							}
							break;
						case "negotiation_certainty":
							modules = 2;
							keyList.add("not_close");
							valueList.add("1");
							if (cValue != null && !cValue.equals("")) {
								keyList.add("certainty");
								valueList.add(cValue);
							}
							break;
						case "negotiation_phase":
							modules = 2;
							// For phase, a value replaces the not_close flag instead of being
							// added to it.
							if (cValue != null && !cValue.equals("")) {
								keyList.add("phase");
								valueList.add(cValue);
							}else {
								keyList.add("not_close");
								valueList.add("1");
							}
							break;
						case "customer_negotiation_potential":
							modules = 3;
							keyList.add("negotiation_potential");
							valueList.add("1");
							break;
						case "customer_cognitive_route":
							modules = 3;
							keyList.add("negotiation_not_close");
							valueList.add("1");
							if (cValue != null && !cValue.equals("")) {
								keyList.add("cognitive_route");
								valueList.add(cValue);
							}
							break;
						case "customer_employee_count":
							modules = 3;
							keyList.add("negotiation_not_close");
							valueList.add("1");
							if (cValue != null && !cValue.equals("")) {
								keyList.add("employee_count");
								valueList.add(cValue);
							}
							break;
						case "customer_negotiation_not_close":
							modules = 3;
							keyList.add("negotiation_not_close");
							valueList.add("1");
							break;
						case "customer_industry":
							modules = 3;
							keyList.add("negotiation_not_close");
							valueList.add("1");
							if (cValue != null && !cValue.equals("")) {
								keyList.add("industry");
								valueList.add(cValue);
							}
							break;
						case "customer_district":
							modules = 3;
							keyList.add("negotiation_not_close");
							valueList.add("1");
							if (cValue != null && !cValue.equals("")) {
								keyList.add("district");
								valueList.add(cValue);
							}
							break;
						}
						// 表示モジュールの決定
						switch (modules) {
						case 1:
							classInstance = SfaReportList.class;
							break;
						case 2:
							classInstance = SfaNegotiationList.class;
							break;
						case 3:
							classInstance = SfaCustomerList.class;
							break;
						}

						// パラメータの整備
						if (!getProjectId().equals("")) {
							if (modules == 3 && !nameKey.equals("customer_negotiation_potential")) {
								keyList.add("negotiation_project_id");
							} else {
								keyList.add("project_id");
							}
							valueList.add(getProjectId());
						}
						if (!getUserId().equals("")) {
							// The user key depends on the target: owner for customer potential,
							// negotiation_user_id for other customer rows, and user_id for the
							// rest.
							if (modules == 3){
								if (nameKey.equals("customer_negotiation_potential"))
									keyList.add("owner");
								else
									keyList.add("negotiation_user_id");
							} else {
								keyList.add("user_id");
							}
							valueList.add(getUserId());
						}
						if (!getFromDate().equals("")) {
							// Reports take estimated_date_from/to; the other screens take
							// estimated_date[f]/[t].
							keyList.add(modules == 1 ? "estimated_date_from" : "estimated_date[f]");
							valueList.add(getFromDate());
						}
						if (!getToDate().equals("")) {
							keyList.add(modules == 1 ? "estimated_date_to" : "estimated_date[t]");
							valueList.add(getToDate());
						}
						// アクティビティのインスタンス化
						if (classInstance != null) {
							// keyList and valueList grow in step, so the arrays match by index.
							// Example: a certainty row with C_VALUE "3" and only a user "u1" gives
							// keys call_module, not_close, certainty, user_id with values
							// sfa_cockpit, 1, 3, u1.
							Intent intent = new Intent(SfaCockpitList.this, classInstance);
							intent.putExtra("SfaCockpit", true);
							intent.putExtra("Keys",   (String[])keyList.toArray(new String[keyList.size()]));
							intent.putExtra("Values",   (String[])valueList.toArray(new String[valueList.size()]));
							// Request code 0 means the child's return does not trigger a reload in
							// onActivityResult.
							SfaCockpitList.getCommonParam().startActivityForResultChecked(getActivity(Controller.this), intent, 0, true);
						}
					}
					// Returning false leaves the click unconsumed for the list view.
					return false;
				}
			});
		}

		/** 引数のリストキーからモジュール名に変換する */
		public final String moduleOf(String key) {

			// Unknown keys return "".
			String module = "";

			switch (key) {
			case "customer_negotiation_potential":
			case "customer_cognitive_route":
			case "customer_employee_count":
			case "customer_negotiation_not_close":
			case "customer_industry":
			case "customer_district":
				module = "sfa_customer";
				break;

			case "negotiation_type":
			case "negotiation_status":
			case "negotiation_certainty":
			case "negotiation_phase":
				module = "sfa_negotiation";
				break;

			case "daily_report_14days":
			case "daily_report_evaluation":
				module = "sfa_report";
				break;
			}

			return module;
		}

		/** 描画処理 */
		public final void renderScreen() {

			//取得データの有無を確認
			if (isStopRequested() != true && (parser == null || parser.getDisplayTitle().equals(""))) {
				//取得データが存在しない場合
				String resultCode = SfaCockpitList.getCommonParam().getResultCode();	//エラーページ表示
				// When there was no stop request and the parser is missing or has an empty title,
				// this shows the error page with the current message, reports result 4 and clears
				// idle so the user can reload.
				SfaCockpitList.getCommonParam().showErrorPage(activity, resultCode, "コックピット", message);
				SfaCockpitList.getCommonParam().onLoginResult(4, "データ取得エラー", message);
				idle = true;
				return;
			}

			// The layout swap must come before the bind methods, which look up views in
			// sfa_cockpit_list; after a stop the title falls back to a fixed label instead of the
			// parser's title.
			activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			activity.setContentView(R.layout.sfa_cockpit_list);

			//取得データが正常に取得できた場合
			SfaCockpitList.getCommonParam().setNaviContents(activity, BitmapFactory.decodeResource(getResources(), R.drawable.icon_sfa_cockpit), isStopRequested() ? "コックピット" : parser.getDisplayTitle(), 0);

			//ナビゲーションのボタン処理セット(ホーム、再読込)
			SfaCockpitList.getCommonParam().setNaviListeners(activity, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent menuUnit = new Intent(SfaCockpitList.this, SfaHome.class);
					// CLEAR_TOP makes the home screen reuse the activity already on the back stack
					// rather than add a new one on top.
					menuUnit.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					SfaCockpitList.getCommonParam().startActivityForResultChecked(getActivity(Controller.this), menuUnit, 0, true);
				}
			}, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The reload button goes through load, so the idle check applies.
					Controller.this.load();
				}
			});

			//ボタンイベント定義
			bindBackButton();
			// bindList must run before bindChildClickListener, because the latter uses the
			// listView that bindList assigns.
			bindFilterButton();

			//リスト用データ設定
			bindList();
			bindChildClickListener();

			idle = true;
		}

		/** 取得データを解析 */
		public final int parseContent(InputStream is) {
			//ステータスの更新
			int type = SfaCockpitList.getCommonParam().mapResultCode(activity, SfaCockpitList.getCommonParam().getResultCode());
			parser = new CockpitParser();
			message = activity.getText(R.string.msg_data_default).toString();

			//停止要求時
			if (isStopRequested() == true) {
				// After a stop request the body is not parsed, the cockpit list is emptied and the
				// type is left as it was.
				parser.clearCockpits();
			//取得データが存在する場合
			} else if (is != null) {
				//追加のステータス取得処理(エラーメッセージ取得)
				switch (type) {
				// Codes 2, 10 and 7 read the body as an error document; its result/message text is
				// URL-decoded into message and no cockpits are parsed.
				case 2:
				case 10:
				case 7:
					XmlParser extraParser = new XmlParser();
					message = SfaCockpitList.getCommonParam().urlDecode(extraParser.parseText(is, "UTF-8", "result", "message"));
					break;
				//XML解析
				default:
					// A parse failure becomes -1, which handleStatus turns into an error page.
					if (parser.parseXml(SfaCockpitList.getCommonParam(), is) != true) {
						type = -1;
					}
					break;
				}
			//取得したデータが存在しない場合
			} else {
				// A null stream, meaning nothing was fetched, is also treated as -1.
				type = -1;
			}

			//ストリームのクローズ
			try {
				if (is != null) {
					// The stream is closed on every path; a close failure is only logged and the
					// type is still returned.
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			return type;
		}

		/** ステータスハンドリング(描画を続行する場合はtrueを返す) */
		public final boolean handleStatus(int type) {

			//停止要求時は停止メッセージを描画する
			if (isStopRequested() == true) {
				// A stop request always continues to renderScreen so that bindList can show the
				// stop message.
				return true;
			}

			//ステータスのハンドリング
			switch (type) {
			// Code 4 logs out with the emsg_0002 text; code 8 shows an error page built from
			// emsg_0000 and emsg_1000.
			case 4:
				//ログアウトしてエラーメッセージを返却
				String strNoLogin = SfaCockpitList.this.getText(R.string.emsg_0002).toString();
				showErrorMessage(strNoLogin);
				return false;
			case 8:
				//エラーページへ遷移
				String resultCode = SfaCockpitList.getCommonParam().getResultCode();
				String duplicate = SfaCockpitList.this.getText(R.string.emsg_0000).toString();
				String errorMessage = SfaCockpitList.this.getText(R.string.emsg_1000).toString();
				getCommonParam().showErrorPage(activity, resultCode, duplicate, errorMessage);
				return false;
			//取得データの解析に失敗した場合
			case -1:
				//エラーページへ遷移
				resultCode = SfaCockpitList.getCommonParam().getResultCode();
				// Code -1 reuses resultCode and errorMessage declared under case 8, because the
				// whole switch shares one scope.
				String invalid = SfaCockpitList.this.getText(R.string.emsg_0000).toString();
				errorMessage = SfaCockpitList.this.getText(R.string.emsg_1001).toString();
				getCommonParam().showErrorPage(activity, resultCode, invalid, errorMessage);
				return false;
			// Code 7 logs out with the server message that parseContent stored.
			case 7:
				//取得したエラーメッセージを返却して処理中止
				showErrorMessage(message);
				return false;
			case 2:
			case 10:
			default:
				// Codes 2, 10 and any other value continue to rendering.
				return true;
			}
		}

		/** ゲッター */
		public Activity getActivity(Controller outer) {
			// Takes the Controller explicitly and is used from anonymous listeners that cannot
			// reach the field directly.
			return outer.activity;
		}

		public String getFromDate() {
			return fromDate;
		}

		public String getUserId() {
			return userId;
		}

		public String getProjectId() {
			return projectId;
		}

		public String getToDate() {
			return toDate;
		}
	}

	/** コックピットデータ読込処理クラス */
	@SuppressLint("StaticFieldLeak")
	public class LoadTask extends AsyncTask<String, Integer, Integer> implements DialogInterface.OnCancelListener {

		//初期設定値
		public Activity activity = null;						//親画面の参照
		/**
		 * The dialog is created in onPreExecute. active is cleared by onCancelled, after which
		 * onPostExecute does nothing.
		 */
		public String url = "";									//通信URL
		//表示要素
		public ProgressDialog dialog = null;					//進行中ダイアログ
		//処理フラグ
		public boolean active = true;

		/** コンストラクタ */
		public LoadTask(Activity parent, String url) {
			this.activity = parent;
			this.url = url;
		}

		/** ダイアログ表示 */
		@Override
		public void onPreExecute() {
			// Runs on the UI thread before doInBackground.
			dialog = new ProgressDialog(activity);
			dialog.setMessage(SfaCockpitList.this.getText(R.string.msg_nowloading).toString());
			dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "停止", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					//通信終了処理
					LoadTask.this.onCancel(dialog);
					//ダイアログを閉じる
					if (getDialog(LoadTask.this) != null) {
						getDialog(LoadTask.this).dismiss();
					}
				}
			});
			// Being cancelable with this task as the cancel listener, cancelling the dialog also
			// reaches onCancel, the same path as the stop button.
			dialog.setCancelable(true);
			dialog.setOnCancelListener(this);
			dialog.show();
		}

		/** コックピット取得通信処理 */
		@Override
		public Integer doInBackground(String... args) {

			//パラメータ設定
			LinkedHashMap<String, String> param = new LinkedHashMap<String, String>();
			// LinkedHashMap keeps the parameters in this insertion order; the values come from
			// load's filter array.
			param.put("project_id", args[0]);
			param.put("user_id", args[1]);
			param.put("estimated_date_from", args[2]);
			param.put("estimated_date_to", args[3]);

			//通信実行
			InputStream is = null;
			is = SfaCockpitList.getCommonParam().fetchStreamWithRetry(activity, SfaCockpitList.getAppContext(), url, param, 3);
			//取得データ解析
			int result = -1;
			// Without a controller the result stays -1.
			if (SfaCockpitList.getController(SfaCockpitList.this) != null) {
				result = SfaCockpitList.getController(SfaCockpitList.this).parseContent(is);
			}
			// Disconnecting happens only after parseContent has finished reading the stream.
			SfaCockpitList.getAppContext().disconnect();
			return result;
		}

		@Override
		public void onPostExecute(Integer result) {

			// idle is reset before handleStatus so that error paths also allow a reload; the
			// dialog is dismissed only after rendering.
			if (active) {
				//検索結果の表示
				if (SfaCockpitList.getController(SfaCockpitList.this) != null) {
					SfaCockpitList.getController(SfaCockpitList.this).idle = true;
					if (SfaCockpitList.getController(SfaCockpitList.this).handleStatus(result)) {
						SfaCockpitList.getController(SfaCockpitList.this).renderScreen();
					}
				}
				//ダイアログを閉じる
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		}

		/**
		 * Reached through cancel(true) from load or the back key.
		 */
		@Override
		public void onCancelled() {
			//処理停止
			active = false;
			//ダイアログを閉じる
			if (dialog != null) {
				dialog.dismiss();
			}
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			//通信終了処理
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The disconnect runs on its own thread rather than the UI thread that
					// delivers this callback. doInBackground keeps running, but the stop flag set
					// next makes parseContent discard the data.
					SfaCockpitList.getCommonParam().disconnectHttp(SfaCockpitList.getAppContext());
				}
			}).start();
			//停止要求フラグを立てる
			setStopRequested(true);
		}

		/**
		 * Lets the stop button's listener reach the dialog field through the task instance.
		 */
		public ProgressDialog getDialog(LoadTask outer) {
			return outer.dialog;
		}

	}

}
