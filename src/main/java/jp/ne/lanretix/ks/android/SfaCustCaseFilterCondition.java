/*
 * Edits and stores a filter for a customer-case list: project, owner, manager, customer and a free
 * search text. onCreate builds the FilterForm, queues pending modes and calls startSearches;
 * onSearchesFinished starts the HTTP load; parseContent hands the response stream to readResponse,
 * and onContentLoaded passes the returned code to handleResultCode and, when it allows, to
 * initView. initView fills the screen from the parsed ProjectList2 and from values saved under the
 * "sfa_custcase_filter" preferences. Manager and customer picks come back from
 * SfaCmnSelectEntityActivity through onActivityResult. The set and reset buttons write those
 * preferences and finish with RESULT_OK; leaving any other way keeps the RESULT_CANCELED set when
 * the form is built.
 */
package jp.ne.lanretix.ks.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import app.xml.ProjectList2;

import app.xml.SearchCondition;

import app.form.XmlParser;

/**
 * Holds a single FilterForm, created in onCreate; every callback below checks it for null before
 * using it.
 */
public class SfaCustCaseFilterCondition extends BaseFilterActivity {
	
	/** フォーム */
	public FilterForm form = null;
	
	/** フィルタ用フォーム */
	public class FilterForm {
		
		/** アクティビティ */
		public BaseFilterActivity activity;
		
		/** コンストラクタ */
		public FilterForm(BaseFilterActivity activity) {
			
			// フィールドに格納
			this.activity = activity;
			
			// 'なし'文字列取得
			notSpecified = getResources().getText(R.string.sfa_report_notspecify).toString();
			
			// インテントのデータ部分を構成
			Intent intentResult = new Intent();
			// Sets a default cancelled result in advance, so the back button and any other plain
			// finish return these extras without more work.
			intentResult.putExtra("LogoutFlag", false);
			intentResult.putExtra("ErrorMsg", "");
			intentResult.putExtra("LibCommon", libCommon);
			
			// 呼び出し元Activityに引数を設定
			activity.setResult(RESULT_CANCELED, intentResult);
		}
		
		
		/** メッセージ */
		public String text = "";

		/** データ */
		public ProjectList2 data = null;

		/** 担当者IDマップ */
		public HashMap<Integer, String> ownerIds = null;

		/** マネージャーID */
		public String managerId = "";

		/** マネージャー名 */
		public String managerName = "";

		/** 取引先ID */
		public String customerId = "";

		/** 取引先名 */
		public String customerName = "";
		
		/** 'なし'文字列 */
		public String notSpecified;
		
		
		/** 
		 * 初期化するための各データをレスポンスから読み取る
		 * 
		 * @param stream ストリーム
		 * @return 結果コード
		 */
		public final int readResponse(InputStream stream) {
			
			// 実行結果コードを取得
			int result = libCommon.mapResultCode(activity, libCommon.getResultCode());
			
			// データ退避オブジェクトを生成
			data = new ProjectList2();
			
			// メッセージを設定
			text = activity.getText(R.string.msg_data_default).toString();
			
			// HTTP通信の結果により処理を跳ばす
			if (stream != null) {
				
				// For these codes only the message element is read, and the project data is never
				// parsed from the stream.
				if (result == 9 
						|| result == 2 
						|| result == 10) {
					
					// xmlから該当要素取得
					XmlParser xmlPsr = new XmlParser();
					text = libCommon.urlDecode(xmlPsr.parseText(stream, "UTF-8", "result", "message"));
					
				} else if (result == 7) {
					// xmlから該当要素取得
					XmlParser xmlPsr = new XmlParser();
					// The decoded message kept in text is what handleResultCode shows before
					// logging out on code 7.
					text = libCommon.urlDecode(xmlPsr.parseText(stream, "UTF-8", "result", "message"));
				} else {
					// データを読み取り
					if (!data.parse(libCommon, stream)) result = -1;
				}
			} else {
				// A missing stream becomes -1, which handleResultCode turns into the error page
				// with emsg_1001.
				result = -1;
			}

			// 閉じる
			if (stream != null) {
				// The stream is closed on every path once reading is done; a close failure is only
				// printed and does not change the result.
				try {
					stream.close();
				} catch (IOException e) {
					// 出力するのみ
					e.printStackTrace();
				}
			}
			
			// The code returned here reaches onContentLoaded and then handleResultCode.
			return result;
		}


		/** 
		 * 結果コードに対する処理
		 */
		public final boolean handleResultCode(int result) {
			
			// 結果コードで分岐
			switch (result) {
				// 処理続行
				case 2:
					// Code 2 falls through to return true, so initView runs.
					break;
				
				// パースエラーもしくは通信エラー
				case -1:
					
					// 通信エラー情報を表示
					libCommon.showErrorPage(activity, libCommon.getResultCode(), 
							getText(R.string.emsg_0000).toString(), getText(R.string.emsg_1001).toString());
					
					// 終了
					return false;
					
				// Code 8 shows the error page with emsg_1000 rather than emsg_1001.
				case 8:

					// 通信エラー情報を表示
					libCommon.showErrorPage(activity, libCommon.getResultCode(), 
							getText(R.string.emsg_0000).toString(), getText(R.string.emsg_1000).toString());
					
					// 終了
					return false;
					
				// ログアウト該当エラー
				case 4:
					
					// アラート表示後ログアウト
					logoutWithMessage(getText(R.string.emsg_0002).toString());

					// 終了
					return false;
					
				// メッセージ付きエラー
				case 7:

					// アラート表示後ログアウト
					logoutWithMessage(text);

					// 終了
					return false;

				// 上記以外は処理続行
				default:
					// Any other code, including the ones parsed into data, continues to initView.
					break;

			}
			
			// True tells onContentLoaded to go on to initView; every error case above returns
			// false first.
			return true;
		}
		
		
		/** 
		 * Viewを初期化する
		 */
		public final void initView() {
			
			// 前画面で読めていない場合はエラーを出す
			if (data == null || data.getTitle().equals("")) {
				
				// 通信エラー情報を表示
				libCommon.showErrorPage(activity, libCommon.getResultCode(), "\u554f\u5408\u305b", text);
				
				// 状態をセット
				libCommon.onLoginResult(4, "\u30c7\u30fc\u30bf\u53d6\u5f97\u30a8\u30e9\u30fc", text);
				
				// Returning here leaves the layout unset, so none of the spinners or buttons below
				// are looked up.
				return;
			}
			
			// ソフトキーボ－ドを非表示にして表示
			activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			// 画面設定
			activity.setContentView(R.layout.sfa_custcase_filter_condition);
			
			// ナビゲーションのコンテンツ設定
			libCommon.setNaviContents(activity, BitmapFactory.decodeResource(getResources(), R.drawable.icon_sfa_custcase), data.getTitle(), 4);
			
			// ナビゲーションのリスナ設定
			libCommon.setNaviListeners(activity, 
				
				new View.OnClickListener() {
				
					// ホームボタンクリック時
					public void onClick(View v) {

						// ホームボタン押下時処理
						Intent intent = new Intent(SfaCustCaseFilterCondition.this, SfaHome.class);
						// CLEAR_TOP brings back an existing SfaHome and drops the activities above
						// it; request code 0 has no case in onActivityResult.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						// The buttons are bound before the lists are filled, and the project
						// spinner must be filled before the owner spinner, because refreshOwners
						// takes the project position that populateProjectSpinner returns.
						libCommon.startActivityForResultChecked(activity, intent, 0, true);

					}
				}, 

				// 明示メニューがない場合はnull
				null);
			
			// 戻るボタン表示
			bindBackButton();

			// 設定ボタン
			bindSetButton();

			// クリアボタン
			bindResetButton();
			
			// プロジェクトリスト生成
			int projectPos = populateProjectSpinner(loadSetting("SFACUS_PJID"));
			
			// 担当者リスト生成
			refreshOwners(projectPos, loadSetting("SFACUS_OWNID"));
			
			// マネージャボタン
			bindManagerButtons(loadSetting("SFACUS_MGID"), loadSetting("SFACUS_MGNM"));
			
			// 取引先ボタン
			bindCustomerButtons(loadSetting("SFACUS_CMID"), loadSetting("SFACUS_CMNM"));
			
			// 検索文字列
			setSearchKey(loadSetting("SFACUS_KEY"));

		}
		
		
		/** プロジェクトリスト生成 */
		public final int populateProjectSpinner(String pjId) {
			
			// スピナーを取得
			Spinner spinner = (Spinner) activity.findViewById(R.id.sfa_custcase_fc_project);

			// 選択イベントを割り当て
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				
				// The first selection callback comes from the setSelection below, not from the
				// user; skipping it keeps the saved owner chosen by refreshOwners instead of
				// replacing it with an empty pick.
				public boolean doIgnore = true;
				
				public void onNothingSelected(AdapterView<?> parent) {
					// 処理なし
				}
				
				// Later picks rebuild the owner list for the new project with nothing preselected.
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					
					// 初回は担当者リストを更新しない
					if (doIgnore) {
						doIgnore = false;
						return;
					}

					// 担当者リスト再生成
					populateOwnerSpinner(position, "");

				}
			});
			
			// ArrayAdapterオブジェクトを生成
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item);
			// Position 0 of the adapter is always the 'なし' entry, so every project sits one place
			// after its display order.
			adapter.setDropDownViewResource(R.layout.common_dropdown_item);

			// 'なし'を追加
			adapter.add(notSpecified);
						
			// 現在選択されている値
			int ret = 0;
			
			// 表示順に該当するプロジェクト
			ProjectList2.Project p = null;
			
			// プロジェクト数ループ
			int projects = data.getProjectCount();
			// Adds projects in order of their head index, searching the whole list for index 0,
			// then 1, and so on; e.g. heads with indices 2, 0, 1 are shown as 'なし', index-0
			// project, index-1 project, index-2 project.
			for (int rowIndex = 0; rowIndex < projects; rowIndex ++) {
				
				// 表示順が一致するプロジェクト取得
				p = null;
				for (int cell = 0; cell < projects; cell ++) {
					ProjectList2.Project temp = data.getProject(cell);
					if (temp.getHead().getIndex() == rowIndex) {
						p = temp;
						break;
					}
				}
				
				// 取得
				if (p != null) {

					// 選択値と一致するか判定
					if (p.getHead().getUserId().equals(pjId)) {
						// Plus one for 'なし'; if the saved id belongs to the index-1 project, ret
						// is 2, and with no match it stays 0 ('なし').
						ret = rowIndex + 1;
					}
					
					// 名称を追加
					adapter.add(p.getHead().getName());
				}
				
			}

			// スピナーにアダプタを設定
			spinner.setAdapter(adapter);

			// 選択されているものを指定
			spinner.setSelection(ret);
			
			// The position returned here is the one refreshOwners uses to choose between one
			// project's members and all owners.
			return ret;
		}
		
		
		/** 担当者リスト生成 */
		public final void populateOwnerSpinner(int selectedProjectIndex, String selectedOwnerId) {
			
			// スピナーを取得
			Spinner spinner = (Spinner) activity.findViewById(R.id.sfa_custcase_fc_owner);

			// ArrayAdapterオブジェクトを生成
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item);
			// As in the project list, position 0 is 'なし' and each owner sits at its list index
			// plus one.
			adapter.setDropDownViewResource(R.layout.common_dropdown_item);

			// 'なし'を追加
			adapter.add(notSpecified);
						
			// 現在選択されている値
			int ret = 0;

			// プロジェクトが選択されている場合はそのプロジェクトの担当者
			if (selectedProjectIndex > 0) {
				
				// 先頭は'なし'
				int i = 0;
				
				// 担当者数ループ
				ProjectList2.Project project = projectAt(selectedProjectIndex);
				// The members of the chosen project are listed in stored order, which the set
				// button relies on when it reads getMember(position - 1).
				for (int rowIndex = 0; rowIndex < project.getMemberCount(); rowIndex ++) {
					
					// 選択値と一致するか判定
					if (project.getMember(rowIndex).getUserId().equals(selectedOwnerId)) {
						// i matches rowIndex here, so the saved owner at member index 2 gives
						// position 3.
						ret = i + 1;
					}
					
					// 名称を追加
					adapter.add(project.getMember(rowIndex).getName());
					
					// インデックス加算
					i = i + 1;
				}

			}
			// プロジェクトが指定されていない場合は全プロジェクトの担当者を対象にする
			else {

				// 先頭は'なし'
				int i = 0;
							
				// ユーザIDデータ退避用ハッシュマップを生成
				ownerIds = new HashMap<Integer, String>();
	
				// プロジェクト数ループ
				for (int pj = 0; pj < data.getProjectCount(); pj ++) {
					// 担当者数ループ
					for (int rowIndex = 0; rowIndex < data.getProject(pj).getMemberCount(); rowIndex ++) {
						// 同じ担当者は複数プロジェクトにあったら無視とする
						String projectId = data.getProject(pj).getMember(rowIndex).getUserId();
						// The map is rebuilt above, so this only skips ids already added for
						// earlier projects; e.g. members u1,u2 and u2,u3 give 'なし', u1, u2, u3.
						if (!isOwnerListed(projectId)) {
							// 選択値と一致するか判定
							if (projectId.equals(selectedOwnerId)) {
								// i counts only distinct owners, so in that example u3 gets
								// position 3.
								ret = i + 1;
							}
							
							// 名称を追加
							adapter.add(data.getProject(pj).getMember(rowIndex).getName());
							
							// ユーザID退避
							ownerIds.put(i, projectId);

							// インデックス加算
							i = i + 1;
						}
					}
				}

			}
			
			// スピナーにアダプタを設定
			spinner.setAdapter(adapter);

			// 選択されているものを指定
			spinner.setSelection(ret);
			
		}


		/** 担当者リスト存在確認 */
		public final boolean isOwnerListed(String ownerId) {
			
			// Returns false while ownerIds is null.
			boolean ret = false;
			
			// nullチェック
			if (ownerIds != null) {
				
				// Walks keys 0 to size-1, which works because populateOwnerSpinner stores keys
				// from 0 with no gaps.
				for (int i = 0; i < ownerIds.size(); i ++) {
					
					if (ownerIds.get(i).equals(ownerId)) {
						ret = true;
						break;
					}
					
				}
			}
				
			return ret;
		}
		
		
		/** スピナー位置(表示順)に該当するプロジェクト取得 */
		private ProjectList2.Project projectAt(int position) {
			// pos is a 1-based display position matching the project spinner, so position 0 ('なし')
			// never matches.
			int pos = 0;
			int projects = data.getProjectCount();
			for (int rowIndex = 0; rowIndex < projects; rowIndex ++) {
				for (int cell = 0; cell < projects; cell ++) {
					ProjectList2.Project temp = data.getProject(cell);
					if (temp.getHead().getIndex() == rowIndex) {
						// Uses the same head-index order as populateProjectSpinner, so spinner
						// position n maps to the n-th project shown.
						pos ++;
						if (pos == position) return temp;
						break;
					}
				}
			}
			// Reached for position 0 or a position past the last shown project; callers only pass
			// positions above 0.
			return null;
		}
		
		
		/** 取引先指定 */
		public final void setCustomer(String id, String name) {
			
			// The fields are what the set button saves, so they are updated together with the
			// label.
			customerId = id;
			customerName = name;
			
			TextView tv = (TextView) activity.findViewById(R.id.sfa_custcase_fc_customer);
			tv.setText(name);

		}

		
		/** 取引先ボタンバインド */
		public final void bindCustomerButtons(String id, String name) {
			
			// Takes the saved values as the starting customer before the buttons are wired.
			customerId = id;
			customerName = name;
			
			// 選択ボタン
			Button btn = (Button) activity.findViewById(R.id.sfa_custcase_fc_select_customer);
			btn.setOnClickListener(new View.OnClickListener() {

				public void onClick(View arg0) {

					// ソフトキーボードを非表示にする
					activity.hideKeyboard();

					// TIPS:引数を付加して
					Intent intent = new Intent(SfaCustCaseFilterCondition.this, SfaCmnSelectEntityActivity.class);
					// Opens the shared picker for a single entity of type 3, passing the last
					// SearchCondition received for customers.
					intent.putExtra("SelectType", 3);
					intent.putExtra("SingleSelect", true);
					intent.putExtra("IconResource", R.drawable.icon_sfa_custcase);
					intent.putExtra("Filter", customerResult);

					// Request code 10 is handled by the matching case in onActivityResult, which
					// calls setCustomer.
					libCommon.startActivityForResultChecked(activity, intent, 10, true);

				}
			});

			// クリアボタン
			Button delbtn = (Button) activity.findViewById(R.id.sfa_custcase_fc_cancel_customer);
			delbtn.setOnClickListener(new View.OnClickListener() {

				public void onClick(View arg0) {

					// ソフトキーボードを非表示にする
					activity.hideKeyboard();

					// 実行
					setCustomer("", "");
				}
			});

			// 初期値設定
			setCustomer(customerId, customerName);

		}
		
		
		/** マネージャー指定 */
		public final void setManager(String id, String name, String customerId, String customerName) {
			
			// Only the manager fields and the manager label change here.
			managerId = id;
			managerName = name;
			
			TextView tv = (TextView) activity.findViewById(R.id.sfa_custcase_fc_manager);
			tv.setText(name);

		}


		/** マネージャーボタンバインド */
		public final void bindManagerButtons(String id, String name) {
			
			managerId = id;
			managerName = name;
			
			// 選択ボタン
			Button btn = (Button) activity.findViewById(R.id.sfa_custcase_fc_select_manager);
			btn.setOnClickListener(new View.OnClickListener() {

				public void onClick(View arg0) {

					// ソフトキーボードを非表示にする
					activity.hideKeyboard();

					// TIPS:引数を付加して
					Intent intent = new Intent(SfaCustCaseFilterCondition.this, SfaCmnSelectEntityActivity.class);
					// Same picker as the customer button, with type 4 and the manager
					// SearchCondition.
					intent.putExtra("SelectType", 4);
					intent.putExtra("SingleSelect", true);
					intent.putExtra("IconResource", R.drawable.icon_sfa_custcase);
					intent.putExtra("Filter", managerResult);

					// Request code 11 is handled by the case in onActivityResult that calls
					// setManager.
					libCommon.startActivityForResultChecked(activity, intent, 11, true);

				}
			});

			// クリアボタン
			Button delbtn = (Button) activity.findViewById(R.id.sfa_custcase_fc_cancel_manager);
			// Clearing empties the manager, and the set button then saves empty id and name.
			delbtn.setOnClickListener(new View.OnClickListener() {

				public void onClick(View arg0) {

					// ソフトキーボードを非表示にする
					activity.hideKeyboard();

					// 実行
					setManager("", "", customerId, customerName);
				}
			});

			// 初期値設定
			setManager(managerId, managerName, customerId, customerName);

		}


		/** 検索文字列 */
		public final void setSearchKey(String key) {

			// Fills the text field from the saved key; the set button reads it back from this same
			// view.
			EditText ev = (EditText) activity.findViewById(R.id.sfa_custcase_fc_name);
			ev.setText(key);
			
		}
		
		
		/** 担当者再生成 */
		public final void refreshOwners(int selectedProjectIndex, String selectedOwnerId) {
			
			// 担当者リスト生成
			populateOwnerSpinner(selectedProjectIndex, selectedOwnerId);
			
		}
		
		
		/** 戻るボタンバインド */
		public final void bindBackButton() {

			// 「戻る」ボタンを押した時の処理
			Button btn = (Button) activity.findViewById(R.id.button_back);
			// Finishes without writing settings, so the caller receives the cancelled result set
			// in the constructor.
			btn.setOnClickListener(new View.OnClickListener() {

				public void onClick(View arg0) {

					// ソフトキーボードを非表示にする
					activity.hideKeyboard();

			        // 終了
			        activity.finish();					
				}
			});
		}

		
		/** リセットボタンバインド */
		public final void bindResetButton() {
			
			// 「クリアボタン」を押した時の処理
			Button bt = (Button) activity.findViewById(R.id.button_reset);
			// Clears the same seven keys the set button writes, then finishes with RESULT_OK and
			// today's value from the loaded data.
			bt.setOnClickListener(new View.OnClickListener() {

				public void onClick(View arg0) {

					// ソフトキーボードを非表示にする
					activity.hideKeyboard();

					// 設定を削除
					saveSetting("SFACUS_PJID", "");
					saveSetting("SFACUS_OWNID", "");
					saveSetting("SFACUS_MGID", "");
					saveSetting("SFACUS_MGNM", "");
					saveSetting("SFACUS_CMID", "");
					saveSetting("SFACUS_CMNM", "");
					saveSetting("SFACUS_KEY", "");
					
					// インテントのデータ部分を構成
					Intent intentResult = new Intent();
					intentResult.putExtra("LogoutFlag", false);
					intentResult.putExtra("ErrorMsg", "");
					intentResult.putExtra("LibCommon", libCommon);
					intentResult.putExtra("Today", data.getToday());

					// 呼び出し元Activityに引数を設定
					activity.setResult(RESULT_OK, intentResult);
					
					// 終了
					activity.finish();
				}
			});	
		}
		
		
		/** 設定ボタンバインド */
		public final void bindSetButton() {

			// 「設定」ボタンを押した時の処理
			Button bt = (Button) activity.findViewById(R.id.button_set);
			// Reads the current screen state, saves it under the seven keys and returns RESULT_OK.
			bt.setOnClickListener(new View.OnClickListener() {

				public void onClick(View arg0) {

					// ソフトキーボードを非表示にする
					activity.hideKeyboard();
					
					// プロジェクト取得
					int projectId = ((Spinner) activity.findViewById(R.id.sfa_custcase_fc_project)).getSelectedItemPosition();
					// projectId holds the spinner position; it is turned into the project's user
					// id through projectAt, and position 0 saves an empty id.
					String projectId2 = "";
					if (projectId > 0) {
						projectId2 = projectAt(projectId).getHead().getUserId();
					}

					// TIPS:設定保存(プロジェクト)
					saveSetting("SFACUS_PJID", projectId2);
					
					// 担当者取得
					int ownerId = ((Spinner) activity.findViewById(R.id.sfa_custcase_fc_owner)).getSelectedItemPosition();
					// ownerId is also a spinner position; 0 ('なし') saves an empty id.
					String ownerId2 = "";
					if (ownerId > 0) {
						// プロジェクト指定時：プロジェクト一覧から検索
						if (projectId > 0) {
							// With a project chosen, the owner list is that project's members in
							// stored order, so position minus one is the member index.
							ownerId2 = projectAt(projectId).getMember(ownerId - 1).getUserId();
						} else {
							// プロジェクト未指定時：担当者選択一覧から検索
							if (ownerIds != null) {
								// With no project chosen, the owner list came from ownerIds, which
								// is keyed by position minus one.
								ownerId2 = ownerIds.get(ownerId - 1);
							}
						}
					}

					// TIPS:設定保存(担当者)
					saveSetting("SFACUS_OWNID", ownerId2);

					// TIPS:設定保存
					saveSetting("SFACUS_MGID", managerId);
					// Manager and customer values come from the fields, as set by the pickers, the
					// clear buttons or the saved defaults.
					saveSetting("SFACUS_MGNM", managerName);
					saveSetting("SFACUS_CMID", customerId);
					saveSetting("SFACUS_CMNM", customerName);

					// 設定保存(検索文字)
					EditText ev = (EditText) activity.findViewById(R.id.sfa_custcase_fc_name);
					// The search text is saved exactly as typed.
					saveSetting("SFACUS_KEY", ev.getText().toString());

					// インテントのデータ部分を構成
					Intent intentResult = new Intent();
					intentResult.putExtra("LogoutFlag", false);
					intentResult.putExtra("ErrorMsg", "");
					intentResult.putExtra("LibCommon", libCommon);
					// Same extras as the reset button, so the caller handles both results alike.
					intentResult.putExtra("Today", data.getToday());

					// 呼び出し元Activityに引数を設定
					activity.setResult(RESULT_OK, intentResult);
					
					// 終了
					activity.finish();

				}
			});	
		}
		
		

		/** ユーザ情報取得 */
		public final String loadSetting(String keyName) {
			
			// 返す
			return libCommon.getPreference(activity, "sfa_custcase_filter", keyName);

		}

		/** ユーザ情報保存 */
		public final void saveSetting(String keyName, String value) {
			
			// 値を保存
			libCommon.saveUserInfoValue(activity, "sfa_custcase_filter", keyName, value);

		}

		
	}
	


	/**
	 * Begins the HTTP request for the filter data with no extra parameters.
	 */
	@Override
	public void onSearchesFinished() {		

		// HTTP通信開始
		startLoad(R.string.url_sfa_report_filter, null);
	}


	/**
	 * Without a form, nothing is shown.
	 */
	@Override
	public void onContentLoaded(int resultCode) {
		// 結果コードに対する処理
		if (form != null && form.handleResultCode(resultCode)) {
			// 画面表示処理
			form.initView();
		}
	}


	@Override
	public int parseContent(InputStream stream) {
		// With no form the response is reported as -1.
		if (form != null) {
			// レスポンス読み込み
			return form.readResponse(stream);
		} else {
			return -1;
		}
	}
	

    /**
     * 呼び出しアクティビティから終了時に呼び出される
     * 
     * @param requestCode リクエストコード
     * @param resultCode 結果コード
     * @param data データ
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Both cases below act only when an Intent came back.
    	super.onActivityResult(requestCode, resultCode, data);

    	// 返り値がある場合
    	if (data != null) {

	    	switch (requestCode) {
	    	
	    	// Manager picker result, requested with code 11.
	    	case 11:

    			// リターンがあれば
    			if (data.getSerializableExtra("Filter") != null) 
    				managerResult = (SearchCondition) data.getSerializableExtra("Filter");

    			// OKであれば選択結果を反映
    			if (resultCode == Activity.RESULT_OK) {
    				
    				// The manager pick is applied only when all four strings are present and
    				// non-empty, customer included.
    				String mId = data.getStringExtra("ManagerId");
    				String mName = data.getStringExtra("ManagerName");
    				String cId = data.getStringExtra("CustomerId");
    				String cName = data.getStringExtra("CustomerName");
    				
    				if (mId != null && !mId.equals("") && mName != null && !mName.equals("") 
    						&& cId != null && !cId.equals("") && cName != null && !cName.equals("")) {
    					
    					// Guards the rare case where the form was never created.
    					if (form != null) {
	    					form.setManager(mId, mName, cId, cName);
    					}
    				}

    			}

    			break;

	    	// Customer picker result, requested with code 10; the returned Filter is kept even on
	    	// cancel for the next picker launch.
	    	case 10:

    			// リターンがあれば
    			if (data.getSerializableExtra("Filter") != null) 
    				customerResult = (SearchCondition) data.getSerializableExtra("Filter");

    			// OKであれば選択結果を反映
    			if (resultCode == Activity.RESULT_OK) {
    				
    				String cId = data.getStringExtra("CustomerId");
    				String cName = data.getStringExtra("CustomerName");
    				
    				// An empty or missing id or name leaves the current customer unchanged.
    				if (cId != null && !cId.equals("") && cName != null && !cName.equals("")) {
    					
    					if (form != null) {
	    					form.setCustomer(cId, cName);
    					}
    				}

    			}

    			break;
	    	}
    	}
    }


	@Override
	  public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Without libCommon the form is not created and no load starts.
	    if (libCommon == null) {
	    	return;
	    }

	    // フォームを生成
	    if (form == null)
	    	form = new FilterForm(this);
	    
	    // 再読み込み対象を追加
		pendingModes.add(Integer.valueOf(3));

		// Both modes are added to pendingModes before startSearches is called.
		pendingModes.add(Integer.valueOf(4));
		
	    // 検索を開始
		startSearches();

	  }
	
}
