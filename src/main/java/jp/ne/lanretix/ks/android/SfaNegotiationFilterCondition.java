/*
 * Shows and edits the filter conditions for the negotiation list. After the inherited search step
 * it loads a definition from the server, parses it into a PhaseListParser, and builds the screen
 * from those headings and the current filter. The activity's load callbacks hand off to the inner
 * FilterUi, which holds the parsed response and the last result message and binds every section.
 * Selection buttons start SfaCmnSelectEntityActivity with request codes 10, 12, 33 and 34, and
 * onActivityResult uses the same codes to send the chosen entities back into the filter and
 * labels. The set and reset buttons return the filter with RESULT_OK and finish; other exits leave
 * the RESULT_CANCELED intent set in the FilterUi constructor.
 */
package jp.ne.lanretix.ks.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.form.FormViewBuilder;
import app.form.XmlParser;
import app.xml.PhaseListParser;
import app.xml.SearchCondition;

/**
 * filterUi stays null until onCreate builds it, so every callback below checks it first; while it
 * is null, parseContent reports -1 and onContentLoaded does nothing.
 */
public class SfaNegotiationFilterCondition extends BaseFilterActivity {

	//  変数
	public FilterUi filterUi = null;

	/**
	 * The base class calls this after startSearches; it starts the filter-definition load with a
	 * null second argument.
	 */
	@Override
	public void onSearchesFinished() {
		// API実行
		startLoad(R.string.url_sfa_negotiation_filter, null);
	}

	@Override
	public void onContentLoaded(int result) {
		// A false checkErrorCode means an error page or logout has already been started, so the
		// screen is not rebuilt. A true result (2, 9, 10 or any unlisted code) goes to
		// renderScreen, which falls back to the error page when no titled response was parsed.
		if ((filterUi != null) && filterUi.checkErrorCode(result)) {
			// 画面再構築
			filterUi.renderScreen();
		}
	}

	@Override
	public int parseContent(InputStream response) {
		if (filterUi != null) {
			// 共通処理
			return filterUi.parseResponseBody(response);
		} else {
			// -1 is the in-app error code that checkErrorCode turns into the generic error page.
			return -1;
		}
	}

	/**
	 * Request codes match the select buttons: 10 customers, 12 owners, 33 projects, 34 phases.
	 * Only RESULT_OK changes the filter, so a cancelled selection keeps the current one.
	 */
	@Override
	public void onActivityResult(int requestCode,
									int resultCode,
									Intent data) {
		// スーパークラス
		super.onActivityResult(requestCode, resultCode, data);

		// パラメータを取得
		ArrayList<HashMap<Integer, String>> entities = null;
		if (data != null) {
			if (data.getSerializableExtra("Entities") != null) {
				// Unchecked cast to the list of maps that joinNames reads under key 2. When the
				// extra is absent, entities stays null, and a RESULT_OK then hands null to the
				// setter, whose label becomes empty through joinNames.
				entities = (ArrayList<HashMap<Integer, String>>)data.getSerializableExtra("Entities");
			}
			// The customer screen's search condition is kept for code 10 even when the result is
			// not OK. bindCustomerSection passes it back as the Filter extra the next time
			// customers are selected.
			if ((data.getSerializableExtra("Filter") != null) && (requestCode == 10)) {
				customerResult = (SearchCondition)data.getSerializableExtra("Filter");
			}
		}

		if (filterUi != null) {
			if ((requestCode == 10) && (resultCode == RESULT_OK)) {
				// 顧客選択からの戻り
				filterUi.setCustomers(entities);
			} else if ((requestCode == 12) && (resultCode == RESULT_OK)) {
				// 担当者選択からの戻り
				filterUi.setOwners(entities);
			} else if ((requestCode == 33) && (resultCode == RESULT_OK)) {
				// プロジェクト選択からの戻り
				filterUi.setProjects(entities);
			} else if ((requestCode == 34) && (resultCode == RESULT_OK)) {
				// フェーズ選択からの戻り
				filterUi.setPhases(entities);
			} else {
				// 何もしない
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// スーパークラス
		super.onCreate(savedInstanceState);
		// Without libCommon nothing is built or loaded, and filterUi remains null for all later
		// callbacks.
		if (libCommon == null) {
			return;
		}

		// UI操作部分の生成
		if (filterUi == null) {
			// FilterUi must exist before startSearches, because the load that follows is handled
			// through filterUi. The null check keeps an instance that already exists.
			filterUi = new FilterUi(this);
		}

		// 表示パターン
		pendingModes.add(3);

		// API実行
		startSearches();
	}

	// --------------------------------------------------
	// inner構造体的なもの
	// --------------------------------------------------
	// UI操作部分
	public class FilterUi {

		// 変数
		public BaseFilterActivity activity = null;
		/**
		 * Text shown on error pages and logouts. parseResponseBody resets it to the default data
		 * message on each call and replaces it with the decoded server message for result codes 2,
		 * 7, 9 and 10.
		 */
		public String resultMessage = "";
		/**
		 * Set only by parseResponseStream; renderScreen treats it as loaded only when it is
		 * non-null and has a non-empty display title. Parameters named response shadow this field,
		 * which is why parseResponseStream writes this.response.
		 */
		public PhaseListParser response = null;

		/**
		 * Sets a RESULT_CANCELED result up front, so leaving by the back button or any path that
		 * sets no other result returns LogoutFlag false, an empty ErrorMsg and libCommon.
		 */
		public FilterUi(BaseFilterActivity argActivity) {
			activity = argActivity;

			// 設定される値のデフォルトを設定
			Intent intent = new Intent();
			intent.putExtra("LogoutFlag", false);
			intent.putExtra("ErrorMsg", "");
			intent.putExtra("LibCommon", libCommon);
			activity.setResult(Activity.RESULT_CANCELED, intent);
		}

		public final void renderScreen() {
			// Both conditions must hold for the normal screen. A null stream, a message-only
			// result code, a failed parse without a title, or an empty title all lead to the error
			// page in the else branch.
			if ((response != null) && !response.getDisplayTitle().equals("")) {
				// 画面表示
				activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				// The layout must be set before any bind method runs, since they all find their
				// views in it with findViewById.
				activity.setContentView(R.layout.sfa_negotiation_filter_condition);
				libCommon.setNaviContents(activity
					, BitmapFactory.decodeResource(activity.getResources(), R.drawable.icon_sfa_negotiation)
					, response.getDisplayTitle()
					, 4);

				// (イベント)
				libCommon.setNaviListeners(activity
					, new View.OnClickListener() {
						public void onClick(View v) {
							// The home action brings SfaHome forward with FLAG_ACTIVITY_CLEAR_TOP
							// and request code 0, which this class's onActivityResult does not act
							// on.
							Intent intent = new Intent(SfaNegotiationFilterCondition.this, SfaHome.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							libCommon.startActivityForResultChecked(activity, intent, 0, true);
						}
					}
					, null
					);
				// 戻るボタン
				bindBackButton();
				// 設定ボタンのイベント(設定値をセット)
				bindSetButton();
				// 全解除ボタンのイベント(設定値をクリア)
				bindResetButton();

				// 名称
				bindNameSection(response.getNegotiationName(), filter.getSearchValue());

				// 顧客
				bindCustomerSection(response.getCustomerId(), filter.getSecondaryName(), filter.getCustomers());

				// 担当社員
				bindOwnerSection(response.getOwner(), filter.getOwners());

				// プロジェクト
				bindProjectSection(response.getProjectId(), filter.getProjects());

				// フェーズ
				bindPhaseSection(response.getPhase(), filter.getPhases());

				// 期日を種類別に制限する
				if (!filter.getEstimatedDateType().equals("") && (filter.isEstimatedDateValid() == false)) {
					// A stored date type that isEstimatedDateValid rejects is dropped here, so the
					// spinner below starts at position 0 instead of restoring it.
					filter.setEstimatedDateType("");
				}
				// 期日
				bindEstimatedDateSection(response.getEstimatedDate()
						, filter.getEstimatedDateType()
						, filter.buildEstimatedDateMap()
						);

			} else {
				// エラー情報表示
				libCommon.showErrorPage(activity
					, libCommon.getResultCode()
					, getText(R.string.sfa_negotiation_title).toString()
					, resultMessage);
				// After the error page, the failure is also reported through onLoginResult
				// together with the same resultMessage.
				libCommon.onLoginResult(4, getString(R.string.emsg_0004), resultMessage);
			}
		}

		/**
		 * Returns true when the screen may be rendered. -1 (null stream or failed parse) and 8
		 * show the error page with different messages. 4 logs out with a fixed message and 7 with
		 * the server message in resultMessage. 2 and every other code pass through.
		 */
		public final boolean checkErrorCode(int result) {
			boolean ret = true;

			switch (result) {
				case -1:
					// アプリ内エラー
					libCommon.showErrorPage(activity
						, libCommon.getResultCode()
						, getText(R.string.emsg_0000).toString()
						, getText(R.string.emsg_1001).toString());
					ret = false;
					break;
				case 2:
					break;
				case 4:
					// ログアウト
					logoutWithMessage(getText(R.string.emsg_0002).toString());
					ret = false;
					break;
				case 7:
					// ログアウト
					logoutWithMessage(resultMessage);
					ret = false;
					break;
				case 8:
					// エラー情報表示
					libCommon.showErrorPage(activity
						, libCommon.getResultCode()
						, getText(R.string.emsg_0000).toString()
						, getText(R.string.emsg_1000).toString());
					ret = false;
					break;
				default:
					break;
			}

			return ret;
		}

		/**
		 * The result code comes from libCommon's mapping of its stored code, not from the stream.
		 * For 2, 9, 10 and 7 only the URL-decoded result/message text is read; other codes parse
		 * the full list, and a failed parse or a null stream turns the result into -1. Example: a
		 * mapped 7 returns 7 and leaves the server text in resultMessage for checkErrorCode's
		 * logout.
		 */
		public final int parseResponseBody(InputStream response) {
			// 結果コード取得
			int result = libCommon.mapResultCode(activity
				, libCommon.getResultCode());
			// 結果メッセージ取得
			resultMessage = activity.getText(R.string.msg_data_default).toString();

			// データ取得成功
			if (response != null) {
				if ((result == 9)
						|| (result == 2)
						|| (result == 10)
					) {
					// メッセージ内容のみ取得
					XmlParser par = new XmlParser();
					resultMessage = libCommon.urlDecode(par.parseText(response, "UTF-8", "result", "message"));
				} else if ((result == 7)) {
					// xmlパース(メッセージ取得)
					XmlParser par = new XmlParser();
					resultMessage = libCommon.urlDecode(par.parseText(response, "UTF-8", "result", "message"));
				} else if (!parseResponseStream(response)) {
					// 想定外例外
					result = -1;
				}
			} else {
				// 想定外例外
				result = -1;
			}

			// ストリームクローズ
			if (response != null) {
				// The stream is closed on every branch, including after a failed parse. A close
				// failure is only printed and does not change the result.
				try {
					response.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			return result;
		}

		/**
		 * The previous parse result is replaced before parsing, so the new parser stays in
		 * response even when parse returns false.
		 */
		public final boolean parseResponseStream(InputStream response) {
			// リスト取得
			this.response = new PhaseListParser();

			// 解析処理
			return this.response.parse(libCommon, response);
		}

		/**
		 * Joins the value under key 2 of each map with ", " in list order, adding the separator
		 * once the text is non-empty; a null or empty list gives "". Example: two maps whose key-2
		 * values are A and B give "A, B".
		 */
		public final String joinNames(List<HashMap<Integer, String>> entities) {
			StringBuilder result = new StringBuilder();

			if (entities != null) {
				if (entities.size() > 0) {
					// キーに対する値を取得し、カンマ区切りで結合
					for (HashMap<Integer, String> item : entities) {
						result.append((result.toString().equals("") ? "" : ", ")
							+ item.get(2));
					}
				}
			}

			return result.toString();
		}

		/**
		 * Finishing here keeps the RESULT_CANCELED intent set in the constructor.
		 */
		public final void bindBackButton() {
			Button backButton = (Button)activity.findViewById(R.id.button_back);
			backButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						activity.hideKeyboard();
						// 画面終了
						activity.finish();
					}
				});

		}

		/**
		 * A null or empty server heading keeps the layout's own label text; every section below
		 * follows the same rule.
		 */
		public final void bindNameSection(String heading, String value) {

			if ((heading != null) && !heading.equals("")) {
				((TextView)activity.findViewById(R.id.sfa_negotiation_filter_title_name)).setText(heading);
			}
			EditText textVal = (EditText)activity.findViewById(R.id.sfa_negotiation_filter_value_name);
			// The typed keyword reaches the filter when the field loses focus or the set button is
			// tapped, not on each keystroke.
			textVal.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					// フォーカスが外れた時点で検索キーワードをセット
					if (hasFocus == false) {
						// Only losing focus stores the text here; the set button reads this field
						// again itself.
						EditText ctrl = (EditText)v;
						filter.setSearchValue(ctrl.getText().toString());
					}
				}
			});
			textVal.setText(value);
		}

		public final void bindCustomerSection(String heading
				, String value
				, List<HashMap<Integer, String>> entities
				) {

			if ((heading != null) && !heading.equals("")) {
				((TextView)activity.findViewById(R.id.sfa_negotiation_filter_title_customer_name)).setText(heading);
			}
			// The customer section has two inputs: a free-text name, stored as the secondary name
			// only when the field loses focus, and a list of selected customers shown joined below
			// it. The set button does not re-read this text field.
			EditText textVal = (EditText)activity.findViewById(R.id.sfa_negotiation_filter_value_customer_name);
			textVal.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					// フォーカスが外れた時点で顧客名キーワードをセット
					if (hasFocus == false) {
						EditText ctrl = (EditText)v;
						filter.setSecondaryName(ctrl.getText().toString());
					}
				}
			});
			textVal.setText(value);
			// An empty or null selection leaves the label's layout text as it is rather than
			// clearing it; the owner, project and phase sections do the same.
			if ((entities != null) && (entities.size() > 0)) {
				// キーに対する値を取得し、カンマ区切りで結合
				((TextView)activity.findViewById(R.id.sfa_negotiation_filter_value_customer)).setText(joinNames(entities));
			}

			// (イベント) 選択ボタン
			Button selectButton = (Button)activity.findViewById(R.id.sfa_negotiation_filter_select_customer);
			selectButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						activity.hideKeyboard();

						// Opens the shared selector in multi-select mode with the current
						// customers preselected and the saved customer search condition; the
						// result comes back through onActivityResult with code 10.
						Intent intent = new Intent(SfaNegotiationFilterCondition.this, SfaCmnSelectEntityActivity.class);

						// 選択用Activity引数
						intent.putExtra("SelectType", 3);
						intent.putExtra("SingleSelect", false);
						intent.putExtra("IconResource", R.drawable.icon_sfa_negotiation);
						intent.putExtra("SelectedList", filter.getCustomers());
						intent.putExtra("Filter", customerResult);
						libCommon.startActivityForResultChecked(activity, intent, 10, true);
					}
				});

			// (イベント) 解除ボタン
			Button unselectButton = (Button)activity.findViewById(R.id.sfa_negotiation_filter_unselect_customer);
			// Clears both the filter's customer list and its label; the free-text customer name is
			// not changed.
			unselectButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						activity.hideKeyboard();
						// フィルター値から削除
						filter.clearCustomers();
						// 画面上の値をクリアする
						((TextView)activity.findViewById(R.id.sfa_negotiation_filter_value_customer)).setText("");
					}
				});
		}

		/**
		 * Same pattern as the customer list but with no free-text field; the selector opens with
		 * SelectType 1 and returns with code 12.
		 */
		public final void bindOwnerSection(String heading, List<HashMap<Integer, String>> entities) {

			if ((heading != null) && !heading.equals("")) {
				((TextView)activity.findViewById(R.id.sfa_negotiation_filter_title_owner)).setText(heading);
			}
			if ((entities != null) && (entities.size() > 0)) {
				// キーに対する値を取得し、カンマ区切りで結合
				((TextView)activity.findViewById(R.id.sfa_negotiation_filter_value_owner)).setText(joinNames(entities));
			}

			// (イベント) 選択ボタン
			Button selectButton = (Button)activity.findViewById(R.id.sfa_negotiation_filter_select_owner);
			selectButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						activity.hideKeyboard();

						Intent intent = new Intent(SfaNegotiationFilterCondition.this, SfaCmnSelectEntityActivity.class);

						// 選択用Activity引数
						intent.putExtra("SelectType", 1);
						intent.putExtra("SingleSelect", false);
						intent.putExtra("IconResource", R.drawable.icon_sfa_negotiation);
						intent.putExtra("SelectedList", filter.getOwners());
						libCommon.startActivityForResultChecked(activity, intent, 12, true);
					}
				});

			// (イベント) 解除ボタン
			Button unselectButton = (Button)activity.findViewById(R.id.sfa_negotiation_filter_unselect_owner);
			unselectButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						activity.hideKeyboard();
						// フィルター値から削除
						filter.clearOwners();
						// 画面上の値をクリアする
						((TextView)activity.findViewById(R.id.sfa_negotiation_filter_value_owner)).setText("");
					}
				});
		}

		/**
		 * Project selection uses SelectType 2 and comes back with request code 33.
		 */
		public final void bindProjectSection(String heading, List<HashMap<Integer, String>> entities) {

			if ((heading != null) && !heading.equals("")) {
				((TextView)activity.findViewById(R.id.sfa_negotiation_filter_title_project)).setText(heading);
			}
			if ((entities != null) && (entities.size() > 0)) {
				// キーに対する値を取得し、カンマ区切りで結合
				((TextView)activity.findViewById(R.id.sfa_negotiation_filter_value_project)).setText(joinNames(entities));

			}

			// (イベント) 選択ボタン
			Button selectButton = (Button)activity.findViewById(R.id.sfa_negotiation_filter_select_project);
			selectButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						activity.hideKeyboard();

						Intent intent = new Intent(SfaNegotiationFilterCondition.this, SfaCmnSelectEntityActivity.class);

						// 選択用Activity引数
						intent.putExtra("SelectType", 2);
						intent.putExtra("SingleSelect", false);
						intent.putExtra("IconResource", R.drawable.icon_sfa_negotiation);
						intent.putExtra("SelectedList", filter.getProjects());
						libCommon.startActivityForResultChecked(activity, intent, 33, true);
					}
				});

			// (イベント) 解除ボタン
			Button unselectButton = (Button)activity.findViewById(R.id.sfa_negotiation_filter_unselect_project);
			unselectButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						activity.hideKeyboard();
						// フィルター値から削除
						filter.clearProjects();
						// 画面上の値をクリアする
						((TextView)activity.findViewById(R.id.sfa_negotiation_filter_value_project)).setText("");
					}
				});
		}

		/**
		 * Unlike the other selectors, the phase selector also receives the phase list from the
		 * parsed response, so it depends on response being set. renderScreen binds this section
		 * only after checking that response is set. Results return with code 34.
		 */
		public final void bindPhaseSection(String heading, List<HashMap<Integer, String>> entities) {

			if ((heading != null) && !heading.equals("")) {
				((TextView)activity.findViewById(R.id.sfa_negotiation_filter_title_phase)).setText(heading);
			}
			if ((entities != null) && (entities.size() > 0)) {
				// キーに対する値を取得し、カンマ区切りで結合
				((TextView)activity.findViewById(R.id.sfa_negotiation_filter_value_phase)).setText(joinNames(entities));
			}

			// (イベント) 選択ボタン
			Button selectButton = (Button)activity.findViewById(R.id.sfa_negotiation_filter_select_phase);
			selectButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						activity.hideKeyboard();

						Intent intent = new Intent(SfaNegotiationFilterCondition.this, SfaCmnSelectEntityActivity.class);

						// 選択用Activity引数
						intent.putExtra("SelectType", 7);
						intent.putExtra("SingleSelect", false);
						intent.putExtra("IconResource", R.drawable.icon_sfa_negotiation);
						intent.putExtra("PhaseList", response.getPhases());
						intent.putExtra("SelectedList", filter.getPhases());
						libCommon.startActivityForResultChecked(activity, intent, 34, true);
					}
				});

			// (イベント) 解除ボタン
			Button unselectButton = (Button)activity.findViewById(R.id.sfa_negotiation_filter_unselect_phase);
			unselectButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						activity.hideKeyboard();
						// フィルター値から削除
						filter.clearPhases();
						// 画面上の値をクリアする
						((TextView)activity.findViewById(R.id.sfa_negotiation_filter_value_phase)).setText("");
					}
				});
		}

		/**
		 * Spinner positions are the stored type plus one, with position 0 meaning no date
		 * condition. Example: a stored type "3" selects position 4, and validateEstimatedDate
		 * later stores position 4 back as "3". The type string must be numeric for
		 * Integer.parseInt.
		 */
		public final void bindEstimatedDateSection(String heading
				, String estimatedDateType
				, HashMap<Integer, String> estimatedMap) {

			if ((heading != null) && !heading.equals("")) {
				((TextView)activity.findViewById(R.id.sfa_negotiation_filter_title_estimated_date)).setText(heading);
			}

			// 期日の種類（spinner）
			Spinner spinVal = (Spinner)activity.findViewById(R.id.sfa_negotiation_filter_value_estimated_date);
			// The listener is attached before the selection is set, so the first selection event
			// it receives keeps the saved start and end values instead of clearing them.
			spinVal.setOnItemSelectedListener(new EstimatedDateListener(estimatedMap));
			// デフォルトの選択状態
			if ((estimatedDateType != null) && !estimatedDateType.equals("")) {
				spinVal.setSelection(Integer.parseInt(estimatedDateType) + 1);
			} else {
				spinVal.setSelection(0);
			}
		}

		/**
		 * In mode 0 the saved settings are overwritten with null before the filter is reset. The
		 * cleared filter then goes back as RESULT_OK with the response's today value, so the
		 * caller receives an emptied condition, not a cancel.
		 */
		public final void bindResetButton() {

			Button resetButton = (Button)activity.findViewById(R.id.button_reset);
			resetButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					activity.hideKeyboard();

					// フィルター値クリア
					if (SfaNegotiationFilterCondition.this.mode == 0) {
						activity.saveFilterSettings("sfa_negotiation_filter", "NEGOTIATION_LIST_FILTER", null);
					}
					filter.resetAll();

					// 設定される値のデフォルトを設定
					Intent intent = new Intent();
					intent.putExtra("LogoutFlag", false);
					intent.putExtra("ErrorMsg", "");
					intent.putExtra("LibCommon", libCommon);
					intent.putExtra("Today", response.getToday());
					intent.putExtra("Filter", filter);
					activity.setResult(Activity.RESULT_OK, intent);

					// 画面終了
					activity.finish();
				}
			});
		}

		/**
		 * Order matters: the name field is read first, then the date section is checked and
		 * written into the filter. A non-empty message shows a short toast and keeps the screen
		 * open with nothing saved and no new result. Only in mode 0 is the filter saved before
		 * RESULT_OK is returned.
		 */
		public final void bindSetButton() {

			Button setButton = (Button)activity.findViewById(R.id.button_set);
			setButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					activity.hideKeyboard();
					// Read directly because the field may still have focus, in which case its
					// focus listener has not yet stored the text.
					filter.setSearchValue(((EditText)activity.findViewById(R.id.sfa_negotiation_filter_value_name)).getText().toString());

					String msg = validateEstimatedDate();
					if (!msg.equals("")) {
						Toast toast = Toast.makeText(activity, msg, Toast.LENGTH_SHORT);
						toast.show();
						return;
					}

					// フィルター値保持
					if (SfaNegotiationFilterCondition.this.mode == 0) {
						SfaNegotiationFilterCondition.this.saveFilterSettings("sfa_negotiation_filter", "NEGOTIATION_LIST_FILTER", SfaNegotiationFilterCondition.this.filter);
					}

					// 設定される値のデフォルトを設定
					Intent intent = new Intent();
					intent.putExtra("LogoutFlag", false);
					intent.putExtra("ErrorMsg", "");
					intent.putExtra("LibCommon", libCommon);
					intent.putExtra("Today", response.getToday());
					intent.putExtra("Filter", filter);
					activity.setResult(Activity.RESULT_OK, intent);

					// 画面終了
					activity.finish();
				}
			});
		}

		/**
		 * Called from onActivityResult. The label is always replaced, so a null or empty list
		 * clears it to "" through joinNames.
		 */
		public final void setCustomers(ArrayList<HashMap<Integer, String>> customers) {
			// 画面上に表示
			filter.setCustomers(customers);
			((TextView)activity.findViewById(R.id.sfa_negotiation_filter_value_customer)).setText(joinNames(customers));
		}

		/**
		 * Same as setCustomers, for the owner list returned with code 12.
		 */
		public final void setOwners(ArrayList<HashMap<Integer, String>> owners) {
			// 画面上に表示
			filter.setOwners(owners);
			((TextView)activity.findViewById(R.id.sfa_negotiation_filter_value_owner)).setText(joinNames(owners));
		}

		/**
		 * Same as setCustomers, for the project list returned with code 33.
		 */
		public final void setProjects(ArrayList<HashMap<Integer, String>> projects) {
			// 画面上に表示
			filter.setProjects(projects);
			((TextView)activity.findViewById(R.id.sfa_negotiation_filter_value_project)).setText(joinNames(projects));
		}

		/**
		 * Same as setCustomers, for the phase list returned with code 34.
		 */
		public final void setPhases(ArrayList<HashMap<Integer, String>> phases) {
			// 画面上に表示
			filter.setPhases(phases);
			((TextView)activity.findViewById(R.id.sfa_negotiation_filter_value_phase)).setText(joinNames(phases));
		}

		/**
		 * Reads the widgets of the layout for the selected spinner position, clears earlier date
		 * fields in the filter, and stores only those of that type. The type is then stored as
		 * position minus one, or "" for position 0. An error message is returned only when a
		 * day-count type (positions 2 to 5) has an empty day field.
		 */
		public final String validateEstimatedDate() {

			// 期日の種類（spinner）
			Spinner spinVal = (Spinner)activity.findViewById(R.id.sfa_negotiation_filter_value_estimated_date);
			int selected = spinVal.getSelectedItemPosition();
			// TypeパターンによってItemが異なる、変数
			if (selected == 1) {
				// ■開始日～終了日
				Button start = (Button)activity.findViewById(R.id.type0_start_date);
				String startStr = libCommon.stripSeparators(start.getText().toString());
				Button end = (Button)activity.findViewById(R.id.type0_end_date);
				String endStr = libCommon.stripSeparators(end.getText().toString());

				// （未指定）を空文字に
				if (startStr.equals(getString(R.string.common_notspecified))) {
					startStr = "";
				}
				if (endStr.equals(getString(R.string.common_notspecified))) {
					endStr = "";
				}

				filter.clearEstimatedDates();
				filter.setEstimatedDateFrom(startStr);
				filter.setEstimatedDateTo(endStr);

			} else if ((selected > 1) && (selected < 6)) {
				// ■～日
				EditText dayValue = (EditText)activity.findViewById(R.id.estimated_date_type1_value);
				String day = dayValue.getText().toString();

				if (day.equals("")) {
					return "日数指定がされていません。";
				}

				filter.clearEstimatedDates();
				filter.setEstimatedDateDay(day);

			} else if ((selected == 6) || (selected == 7)) {
				// ■月
				Spinner monthSpin = (Spinner)activity.findViewById(R.id.estimated_date_type2_select);
				// Month positions start at zero, so position 0 is stored as "1".
				int month = monthSpin.getSelectedItemPosition();

				filter.clearEstimatedDates();
				filter.setEstimatedDateMonth(String.valueOf(month + 1));

			} else if ((selected == 8) || (selected == 9)) {
				// ■年＋四半期／半期
				Spinner yearSpin = (Spinner)activity.findViewById(R.id.estimated_date_type3_select1);
				Spinner periodSpin = (Spinner)activity.findViewById(R.id.estimated_date_type3_select2);

				filter.clearEstimatedDates();
				// Year positions shift down by one: position 0 stores "-1" and position 1 stores
				// "0". With selected 8, year position 2 and period position 0, the filter gets
				// year "1", quarter "1" and type "7".
				filter.setEstimatedDateYear(String.valueOf(yearSpin.getSelectedItemPosition() - 1));
				if (selected == 8) {
					filter.setEstimatedDateQuarter(String.valueOf(periodSpin.getSelectedItemPosition() + 1));
				} else {
					filter.setEstimatedDateHalf(String.valueOf(periodSpin.getSelectedItemPosition() + 1));
				}

			} else if (selected == 10) {
				// ■年
				Spinner yearValue = (Spinner)activity.findViewById(R.id.estimated_date_type2_select);
				// The year-only type reuses the month layout's spinner, which updateLayout fills
				// with the year items for position 10. It is stored with the same minus-one shift.
				filter.clearEstimatedDates();
				filter.setEstimatedDateYear(String.valueOf(yearValue.getSelectedItemPosition() - 1));

			} else {
				// ■期日選択
				filter.clearEstimatedDates();
			}

			// 期日種別を設定
			filter.setEstimatedDateType((selected == 0) ? "" : String.valueOf(selected - 1));

			return "";
		}

		//= インナークラス =//
		public class EstimatedDateListener implements AdapterView.OnItemSelectedListener {
			/**
			 * Looked up when the listener is constructed, so it must be created after
			 * setContentView. updateLayout shows one of these four, or none for position 0.
			 */
			public LinearLayout type0Layout = (LinearLayout)activity.findViewById(R.id.sfa_negotiation_filter_value_estimated_date_type0);
			public LinearLayout type1Layout = (LinearLayout)activity.findViewById(R.id.sfa_negotiation_filter_value_estimated_date_type1);
			public LinearLayout type2Layout = (LinearLayout)activity.findViewById(R.id.sfa_negotiation_filter_value_estimated_date_type2);
			public LinearLayout type3Layout = (LinearLayout)activity.findViewById(R.id.sfa_negotiation_filter_value_estimated_date_type3);

			/**
			 * The start value also holds the day count, month or year for the other types; the end
			 * value holds the period for the year-plus-period types.
			 */
			public String startValue = null;
			public String endValue = null;
			/**
			 * True until the first selection event, which keeps the saved values so the stored
			 * filter is shown; every later event clears them.
			 */
			public boolean firstSelection = true;

			/**
			 * Reads keys 0 and 1. A null or empty map leaves both values null, and the date
			 * layouts then show not specified or the spinner defaults.
			 */
			public EstimatedDateListener(HashMap<Integer, String> estimatedMap) {

				if ((estimatedMap != null) && (estimatedMap.size() > 0)) {
					startValue = estimatedMap.get(0);
					endValue = estimatedMap.get(1);
				}
			}

			// 期日種別に応じたレイアウト・ラベル・スピンの切替
			public final void updateLayout(int pos) {

				// レイアウト変更／本文や明細の変更
				int resultView = -1;
				int startText = -1;
				int endText = -1;
				int periodArr = -1;
				int yearArr = -1;
				// Positions 2 to 5 share the day-count layout and differ only in labels. 6 and 7
				// share the month spinner. 8 and 9 share the year-plus-period layout with quarter
				// or half items. 10 uses the month layout's spinner with year items and only the
				// second label. Position 0 and any unknown position leave resultView at -1, which
				// hides all four layouts.
				switch (pos) {
				case 0:
					// 期日選択
					// なにもしない
					break;
				case 1:
					// 開始日～終了日
					resultView = 0;
					break;
				case 2:
					// ～日
					resultView = 1;
					startText = R.string.estimated_type1_text1;
					endText = R.string.estimated_type1_text2;
					break;
				case 3:
					resultView = 1;
					startText = R.string.estimated_type2_text1;
					endText = R.string.estimated_type2_text2;
					break;
				case 4:
					resultView = 1;
					startText = R.string.estimated_type3_text1;
					endText = R.string.estimated_type3_text2;
					break;
				case 5:
					resultView = 1;
					startText = R.string.estimated_type4_text1;
					endText = R.string.estimated_type4_text2;
					break;
				case 6:
					// ■月
					resultView = 2;
					startText = R.string.estimated_type5_text1;
					endText = R.string.estimated_type5_text2;
					yearArr = R.array.estimated_date_months_items;
					break;
				case 7:
					// ■月
					resultView = 2;
					startText = R.string.estimated_type6_text1;
					endText = R.string.estimated_type6_text2;
					yearArr = R.array.estimated_date_months_items;
					break;
				case 8:
					// 四半期
					resultView = 3;
					startText = R.string.estimated_type7_text1;
					endText = R.string.estimated_type7_text2;
					periodArr = R.array.estimated_date_quarterly_period_items;
					break;
				case 9:
					// 上半期／後半期
					resultView = 3;
					startText = R.string.estimated_type8_text1;
					endText = R.string.estimated_type8_text2;
					periodArr = R.array.estimated_date_halfly_period_items;
					break;
				case 10:
					// 年
					resultView = 2;
					yearArr = R.array.estimated_date_year_items;
					endText = R.string.estimated_type9_text1;
					break;
				default:
					break;
				}

				// レイアウトの変更
				type0Layout.setVisibility((resultView == 0) ? View.VISIBLE : View.GONE);
				type1Layout.setVisibility((resultView == 1) ? View.VISIBLE : View.GONE);
				type2Layout.setVisibility((resultView == 2) ? View.VISIBLE : View.GONE);
				type3Layout.setVisibility((resultView == 3) ? View.VISIBLE : View.GONE);

				// ラベル設定 / スピン/ピッカーの再設定
				if (resultView == 0) { // 開始日～終了日
					// Each date button gets a picker listener with its title, its current value
					// and a "true"/"false" flag that is "true" when no date is stored.
					FormViewBuilder fvb = new FormViewBuilder(activity);
					LayoutInflater factory = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					String title = "";
					// 開始日
					title = activity.getString(R.string.common_start)
							+ activity.getString(R.string.common_date);
					Button startDate = (Button)type0Layout.findViewById(R.id.type0_start_date);
					String none = "true";
					// Null, empty, or the not-specified label all count as no date. Otherwise the
					// stored value is shown with "/" separators inserted.
					if ((startValue == null) || startValue.equals("") || startValue.equals(getString(R.string.common_notspecified))) {
						startDate.setText(activity.getString(R.string.common_notspecified));
					} else {
						none = "false";
						startDate.setText(libCommon.insertSeparators(startValue, "/", "/", "", "", "", ""));
					}
					startDate.setOnClickListener(fvb.new DatePickerClickListener(startDate, factory, title, startValue, none));
					// 終了日
					title = activity.getString(R.string.common_end)
							+ activity.getString(R.string.common_date);

					Button endDate = (Button)type0Layout.findViewById(R.id.type0_end_date);
					none = "true";
					if ((endValue == null) || endValue.equals("") || endValue.equals(activity.getString(R.string.common_notspecified))) {
						endDate.setText(activity.getString(R.string.common_notspecified));
					} else {
						none = "false";
						endDate.setText(libCommon.insertSeparators(endValue, "/", "/", "", "", "", ""));
					}
					endDate.setOnClickListener(fvb.new DatePickerClickListener(endDate, factory, title, endValue, none));

				} else if (resultView == 1) { // ～日
					TextView txt1 = (TextView)type1Layout.findViewById(R.id.estimated_date_type1_text1);
					txt1.setText((startText == -1) ? "" : activity.getString(startText));
					TextView txt2 = (TextView)type1Layout.findViewById(R.id.estimated_date_type1_text2);
					txt2.setText((endText == -1) ? "" : activity.getString(endText));

					EditText textVal = (EditText)type1Layout.findViewById(R.id.estimated_date_type1_value);
					// Shows the start value as the day count; after the user changes the type it
					// is the empty string set in onItemSelected.
					textVal.setText(startValue);

				} else if (resultView == 2) { // ■月
					TextView txt1 = (TextView)type2Layout.findViewById(R.id.estimated_date_type2_text1);
					txt1.setText((startText == -1) ? "" : activity.getString(startText));
					TextView txt2 = (TextView)type2Layout.findViewById(R.id.estimated_date_type2_text2);
					txt2.setText((endText == -1) ? "" : activity.getString(endText));

					// The adapter is rebuilt on each change so the same spinner can list months
					// for positions 6 and 7 or years for position 10.
					String[] select1Arr = activity.getResources().getStringArray(yearArr);
					ArrayAdapter<String> select1Adp = new ArrayAdapter<String>(activity
							, android.R.layout.simple_spinner_item
							, select1Arr);
					select1Adp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					Spinner select1 = (Spinner)activity.findViewById(R.id.estimated_date_type2_select);
					select1.setAdapter(select1Adp);
					// デフォルトの選択状態
					if (pos == 10) {
						select1.setSelection(libCommon.parseIntOrDefault(startValue, -1) + 1);
					} else {
						select1.setSelection(libCommon.parseIntOrDefault(startValue, 0) - 1);
					}

				} else if (resultView == 3) { // ■年四半期／半期
					TextView txt1 = (TextView)type3Layout.findViewById(R.id.estimated_date_type3_text1);
					txt1.setText((startText == -1) ? "" : activity.getString(startText));
					TextView txt2 = (TextView)type3Layout.findViewById(R.id.estimated_date_type3_text2);
					txt2.setText((endText == -1) ? "" : activity.getString(endText));

					// 年｜半期・四半期
					String[] arr = activity.getResources().getStringArray(R.array.estimated_date_year_items);
					ArrayAdapter<String> adpt = new ArrayAdapter<String>(activity
							, android.R.layout.simple_spinner_item
							, arr);
					adpt.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					// Year and period are restored by reversing validateEstimatedDate's shifts.
					// The year position is the stored year plus one (the default -1 gives 0). The
					// period position is the stored period minus one (the default 1 gives 0, and a
					// stored "2" gives 1).
					Spinner spinYear = (Spinner)activity.findViewById(R.id.estimated_date_type3_select1);
					spinYear.setAdapter(adpt);
					// デフォルトの選択状態
					spinYear.setSelection(libCommon.parseIntOrDefault(startValue, -1) + 1);

					// 半期・四半期／半期
					arr = activity.getResources().getStringArray(periodArr);
					adpt = new ArrayAdapter<String>(activity
							, android.R.layout.simple_spinner_item
							, arr);
					adpt.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					Spinner spinHalfly = (Spinner)activity.findViewById(R.id.estimated_date_type3_select2);
					spinHalfly.setAdapter(adpt);
					// デフォルトの選択状態
					spinHalfly.setSelection(libCommon.parseIntOrDefault(endValue, 1) - 1);

				}
			}

			/**
			 * Spinner callback for the date type. The first call after binding keeps the saved
			 * values, later calls clear them so a new type starts blank, and every call redraws
			 * through updateLayout.
			 */
			public void onItemSelected(AdapterView<?> parent
					, View view
					, int pos
					, long id) {

				// 期日種別選択時のみ、全値をクリア
				if (!firstSelection) {
					startValue = "";
					endValue = "";
				} else {
					firstSelection = false;
				}

				updateLayout(pos);
			}

			/**
			 * An empty selection leaves the layouts and stored values unchanged.
			 */
			public void onNothingSelected(AdapterView<?> arg0) {
			}

		}
	}

}
