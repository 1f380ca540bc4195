/*
 * Shows one customer contact (顧客担当者) with its detail rows, business reports, schedules,
 * negotiations, change history and an optional business-card photo. onCreate takes the session
 * object, contact id and Change flag from the intent, then Renderer.loadDetail starts LoadTask.
 * LoadTask's background step posts the id and parses the reply into a ManagerDetail through
 * Renderer.readResponse; on the UI thread handleResultCode either sends the screen to an error or
 * logout path or lets display() build every section. Taps start other screens through
 * startActivityForResultChecked, and onActivityResult reloads, passes an edit result back to the
 * caller, or logs out. Deletion goes through a confirm dialog and SubmitTask, and the static
 * session object and connection are shared by every instance of this screen in the process.
 */
package jp.ne.lanretix.ks.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;

import app.event.ProgressDialog;

import app.form.FormViewBuilder;
import app.form.ImageLoader;
import app.form.LoginSession;
import app.form.XmlParser;

import page.PageInfo;

import popup.PopupHelper;

import app.xml.ManagerDetail;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ne.lanretix.ks.android.customview.MultiCheckBoxView;
import jp.ne.lanretix.ks.android.customview.TripplePulldownView;

public class SfaManagerView extends Activity {

	/**
	 * Kept as a field so the back key can cancel a running fetch; replaced each time loadDetail
	 * gets past its canLoad guard.
	 */
	private LoadTask loadTask = null;
	/**
	 * The delete request in flight; a new delete confirm cancels the earlier one before starting
	 * another, and the back key cancels it too.
	 */
	private SubmitTask submitTask = null;
	/**
	 * Created once in onCreate; the tasks, menu and result callbacks all check it for null before
	 * using it.
	 */
	private Renderer renderer = null;

	/**
	 * Id of the contact shown, from the ManagerId extra. LoadTask receives it as its argument,
	 * while SubmitTask, the list links and the edit button read this field directly at the moment
	 * they run.
	 */
	private String managerId = "";
	/**
	 * From the Change extra, default true; when false the edit and delete buttons are hidden
	 * whatever the server permits. Contact links opened from a detail row start a new instance
	 * with false.
	 */
	private boolean change = true;

	//------------------------------------------------------------
	private static LoginSession libCommon = null;
	/**
	 * Created on the first onCreate in the process and reused by later instances; both tasks hand
	 * it to the fetch and call disconnect on it when their background step ends. The static
	 * libCommon above is overwritten by every onCreate and by any LibCommon a child screen
	 * returns.
	 */
	private static PageInfo connection = null;
	//------------------------------------------------------------

	//------------------------------------------------------------
	// 画面描画
	//------------------------------------------------------------
	private class Renderer {
		/**
		 * Owner of the views; used for findViewById, helper construction, starting screens and
		 * setting the result.
		 */
		private Activity activity;
		/**
		 * URL of the last request built. loadDetail writes the detail URL here, and the delete
		 * confirm overwrites it with the delete URL before SubmitTask reads it back through
		 * getDetailUrl.
		 */
		private String detailUrl = "";
		/**
		 * Server message parsed by readResponse for result codes 9, 2, 10 and 7; display shows it
		 * on the error page, and handleResultCode hands it to showError for code 7.
		 */
		private String message = "";
		/**
		 * Replaced by a fresh instance at the start of every readResponse, so a failed or
		 * message-only reply never leaves the previous contact's values in place.
		 */
		private ManagerDetail data = new ManagerDetail();

		// 多重実行制御用
		private boolean canLoad = true;

		/**
		 * The card photo view; assigned only inside renderDetailItems, for a code 2, group 136
		 * item while the card flag is "true", and then read by display to load the image.
		 */
		private ImageView photoView = null;

		// 写真読込制御用
		private ImageLoader imageLoader = null;

		/**
		 * A width of 0 in a ConstraintLayout is its match-constraint size, so each row's width
		 * follows its horizontal constraints while the height below wraps the content. Every list
		 * row and divider is added with LayoutParams(0, WRAP_CONTENT).
		 */
		private int imageWidth = 0;
		private int imageHeight = ViewGroup.LayoutParams.WRAP_CONTENT;


		//------------------------------------------------------------
		// コンストラクタ
		//------------------------------------------------------------
		public Renderer(Activity activity) {
			this.activity = activity;

			// Presets a canceled result that still carries the session and a false logout flag, so
			// a caller gets the session back even when this screen is left with the back key or
			// the back button.
			Intent intent = new Intent();
			intent.putExtra("LogoutFlag", false);
			intent.putExtra("ErrorMsg", "");
			intent.putExtra("LibCommon", libCommon);
			activity.setResult(RESULT_CANCELED, intent);
		}

		//------------------------------------------------------------
		// 詳細取得タスクを起動
		//------------------------------------------------------------
		private void loadDetail() {
			// Guards against overlapping loads. The flag is cleared here and set true again only
			// at the end of display's success branch, so while a load runs, and after any path
			// that ends elsewhere, later calls return at once.
			if (canLoad) {
				canLoad = false;

				int logoutFlag = libCommon.isLoggedOut(activity);

				// A nonzero value goes straight to showError with an empty message and no request
				// is sent.
				if (logoutFlag != 0) {
					showError("");
				} else {
					String baseUrl = activity.getText(R.string.url_sfa_manager_detail).toString();
					// Stored in the field because the delete path later overwrites the same field
					// with its own URL.
					detailUrl = libCommon.buildUrl(baseUrl);

					// 詳細取得を起動
					loadTask = new LoadTask(activity, detailUrl);
					// The id is the task's only argument and is read back as id[0] in
					// doInBackground.
					loadTask.execute(getManagerId());
				}
			}
		}

		/**
		 * Logout path. With no session object it only passes the message to the static
		 * setLogoutResult; otherwise it first wipes the stored session data, then calls
		 * setLogoutResult with the session. onCreate, handleResultCode for codes 4 and 7,
		 * onActivityResult with a logout flag, the logout menu item and a nonzero isLoggedOut all
		 * end here.
		 */
		private void showError(String errorMessage) {
			// 端末に保存されている情報を破棄する
			if (libCommon == null) {
				LoginSession.setLogoutResult(activity, null, errorMessage);
				return;
			}
			libCommon.clearAllSessionData(activity);
			// ログアウト時の共通処理
			libCommon.setLogoutResult(activity, libCommon, errorMessage);
		}

		//------------------------------------------------------------
		// 画面表示
		//------------------------------------------------------------
		private void display() {
			// Checked before any layout work: a ManagerDetail without an id counts as a failed
			// reply, so the placeholder layout stays and libCommon's error page is shown with the
			// title 顧客担当者 and the parsed server message.
			if (data == null || data.getManagerId().equals("")) {
				// 結果に異常がある場合
				String errorCode = libCommon.getResultCode();
				libCommon.showErrorPage(activity, errorCode, "顧客担当者", message);
			} else {
				// Replaces the placeholder layout from onCreate, and every findViewById below
				// depends on it, so it must come first. A reload inflates it again, which drops
				// the rows of the previous load.
				activity.setContentView(R.layout.sfa_manager_view);

				/**************************************************
				 * 固定レイアウト
				 **************************************************/
				// ナビゲーションタイトル設定
				libCommon.setNaviContents(activity, BitmapFactory.decodeResource(activity.getResources(), R.drawable.icon_sfa_manager), data.getDisplayTitle(), 0);
				// ナビゲーションリスナー設定
				libCommon.setNaviListeners(activity, new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Home button: returns to SfaHome, and FLAG_ACTIVITY_CLEAR_TOP removes any
						// screens stacked above an existing SfaHome instance in the task.
						Intent intent = new Intent(SfaManagerView.this, SfaHome.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						libCommon.startActivityForResultChecked(activity, intent, RESULT_CANCELED, true);
					}
				},	new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The second navigation listener reloads the detail, still subject to the
						// canLoad guard.
						loadDetail();
					}
				});
				// [戻る] ボタンリスナー設定
				bindBackButton();
				// [編集] ボタンリスナー設定
				bindEditButton();
				// [削除] ボタンリスナー設定
				bindDeleteButton();

				/**************************************************
				 * フォームフィールドに現在の値を設定
				 **************************************************/
				// 担当者詳細設定
				renderDetailItems();

				// 業務報告リスト設定
				renderReports(data.getSfaReports(), data.getMoreSfaReport());

				// スケジュールリスト設定
				renderSchedules(data.getSchedules());

				// 商談リスト設定
				renderNegotiations(data.getNegotiations(), data.getMoreNegotiation());
				// 変更履歴リスト設定
				renderHistory(data.getHistories());


				// 写真読み込み
				if (data.getMeishiFlag().equals("true")) {
					// Must follow renderDetailItems, the only place photoView is assigned. The
					// image request sends the first card's stored height and width as h and w,
					// added to the version parameters from libCommon.
					String imageUrl = libCommon.buildUrl(activity.getText(R.string.url_sfa_manager_getmeishi).toString());
					Map<String, String> headers = libCommon.buildHeaders(activity);
					Map<String, String> params = libCommon.getVersionParams();
					params.put("h", data.getMeishiHeight1());
					params.put("w", data.getMeishiWidth1());

					// ImageLoader takes parallel lists of keys and views; here each holds one
					// element, pairing the first card id with photoView.
					ArrayList<String> photoKeyList = new ArrayList<String>(Collections.singletonList(data.getMeishiId1()));
					List<ImageView> photoViewList = Collections.singletonList(photoView);
					imageLoader = new ImageLoader(photoKeyList, photoViewList, activity, imageUrl, headers, params);
					imageLoader.setUserIdKey("id");
					imageLoader.loadImages();

					// A tap disables the photo so it cannot be tapped again while the viewer is
					// open, then opens SfaManagerViewMeishi with both cards' ids and sizes;
					// onActivityResult re-enables it on any non-logout return.
					photoView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							setPhotoEnabled(false);
							Intent intent = new Intent(SfaManagerView.this, SfaManagerViewMeishi.class);
							intent.putExtra("HeadId", data.getMeishiId1());
							intent.putExtra("HeadWidth", data.getMeishiWidth1());
							intent.putExtra("HeadHeight", data.getMeishiHeight1());
							intent.putExtra("TailId", data.getMeishiId2());
							intent.putExtra("TailWidth", data.getMeishiWidth2());
							intent.putExtra("TailHeight", data.getMeishiHeight2());
							libCommon.startActivityForResultChecked(activity, intent, RESULT_CANCELED, true);
						}
					});
				}

				// 多重実行制御解除
				canLoad = true;
			}
		}

		//------------------------------------------------------------
		// フィールド値表示処理
		//------------------------------------------------------------
		@SuppressLint("InflateParams")
		private void renderDetailItems() {
			// Builds one row per display item, stopping at the first position where
			// findDisplayItem returns null. The value comes from the first non-empty source:
			// supplement value, then alt value, then value2 formatted by the note code. A memo
			// turns the text into a customer link, otherwise an aux code turns it into a contact
			// link.
			ConstraintLayout top = activity.findViewById(R.id.sfa_manager_view_items_layout);
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(imageWidth, imageHeight);

			FormViewBuilder builder = new FormViewBuilder();
			int itemCount = data.getDisplayItemCount();

			// Placeholder predecessor; it goes to constrainViewChain only when i > 0, and by then
			// the first row has replaced it, because this loop never skips a position.
			View lastView = new View(activity);
			for (int i=0; i<itemCount; i++) {
				FormViewBuilder.FormItem item = data.findDisplayItem(i);
				if (item == null) break;

				String itemType = item.getItemType();
				// The row layout is chosen by item type; every layout used must contain
				// custom_value, because every branch below writes to it.
				View view = builder.createDetailView(inflater, itemType);
				builder.bindTitle(view, item);

				String fieldCode;
				String fieldGroupCode;
				String value = "";
				String code;
				TextView valueFiled = view.findViewById(R.id.custom_value);


				// Supplement branch. Example: with memo and aux code empty, value2 "A" and
				// supplement "B", the text is the two lines "A\nB". A memo shows the supplement
				// alone as a customer link; an aux code shows it alone as a contact link.
				if (!item.getSupplementValue().equals("")){
					if(item.getMemo().equals("")){
						if(!item.getAuxCode().equals("")){
							valueFiled.setText( item.getSupplementValue());
							linkManagerId(valueFiled,item.getAuxCode());
						}else {
							value = String.format("%s\n%s",item.getValue2(),item.getSupplementValue());
							valueFiled.setText(value);
							fieldCode = item.getCode();
							fieldGroupCode = item.getGroupType();
							// Code 2 in group 136 with the card flag "true" reveals the row's
							// image view and makes it photoView, which display then fills.
							if (fieldCode.equals("2") && fieldGroupCode.equals("136") && data.getMeishiFlag().equals("true")) {
								photoView = view.findViewById(R.id.custom_img);
								photoView.setVisibility(View.VISIBLE);
							}
						}
					}else{
						value = item.getSupplementValue();
						valueFiled.setText(value);
						linkCustomer(valueFiled, item.getMemo());
					}
				} else if (!item.getAltValue().equals("")) {
					// Alt value branch: the alt value is shown unchanged, and as in the supplement
					// branch a memo takes precedence over an aux code when choosing the link.
					value = item.getAltValue();
					valueFiled.setText(value);

					if (item.getMemo().equals("")) {
						if (!item.getAuxCode().equals("")) {
							linkManagerId(valueFiled, item.getAuxCode());
						}
					} else {
						linkCustomer(valueFiled, item.getMemo());
					}
				} else {
					// Plain value branch: the note code picks a formatter or link helper; with no
					// note code, the field and group codes decide instead.
					value = item.getValue2();
					code = item.getNote();

					valueFiled.setText(value);

					if (!code.equals("")) {
						// Note codes not listed keep the raw value set just above.
						switch (code) {
							case "1":
								applyEmailLink(valueFiled, value);
								break;
							case "4":
								// An empty date stays empty, because toSlashDate runs only on a
								// non-empty value.
								if (!value.equals("")) value = builder.toSlashDate(value);
								valueFiled.setText(value);
								break;
							case "5":
							case "6":
								String auxValue = item.getAuxValue();
								String auxName = item.getAuxName();
								// Wraps the value in a prefix and suffix from the item; aux value
								// "A", value "100" and aux name "B" give "A100B". An empty value
								// leaves the text empty.
								if (!value.equals("")) valueFiled.setText(auxValue + value + auxName);
								break;
							case "10":
								applyAddressLink(valueFiled, value);
								break;
							case "13":
								applyMapLink(valueFiled, value);
								break;
							case "8":
							case "9":
								applyWebLink(valueFiled, value);
								break;
							case "14":
								// Phone fields need the field and group codes because group 110 of
								// code 2 gets its own link handling; see applyPhoneField.
								applyPhoneField(valueFiled, value, item.getCode(), item.getGroupType());
								break;
							case "18":
								// Replaces the value with a description built from the item's
								// choices.
								value = TripplePulldownView.buildDescription(item.getChoices());
								valueFiled.setText(value);
								break;
							case "20":
								// The choices fill the row's multi-checkbox; the value text keeps
								// what was set above.
								MultiCheckBoxView checkboxView = view.findViewById(R.id.custom_multicheckbox);
								checkboxView.populate(item.getChoices(),false);
								break;
						}
					} else {
						fieldCode = item.getCode();
						fieldGroupCode = item.getGroupType();
						// Code 2 in groups 2 and 4 goes through stripSeconds. This branch is
						// reached only when both supplement and alt value are empty, so every type
						// 11 item arriving here is shown blank.
						if (fieldCode.equals("2") && fieldGroupCode.equals("2") || (fieldCode.equals("2") && fieldGroupCode.equals("4"))) {
							value = builder.stripSeconds(value);
							valueFiled.setText(value);
						} else if (fieldCode.equals("2") && fieldGroupCode.equals("136") && data.getMeishiFlag().equals("true")) {
							photoView = view.findViewById(R.id.custom_img);
							photoView.setVisibility(View.VISIBLE);
						} else if (itemType.equals("11") && item.getAltValue().equals("")) {
							valueFiled.setText("");
						}
					}
				}

				// 一意のIDを振る
				view.setId(ViewCompat.generateViewId());

				// ConstraintLayoutにレイアウトを追加
				top.addView(view, lp);

				// The first row is pinned to the layout; each later row is added with a divider
				// and chained below the previous row through constrainViewChain, so rows stack in
				// position order.
				if (i > 0) {
					// 区切り線
					View divider = createDivider();
					divider.setId(ViewCompat.generateViewId());
					top.addView(divider, lp);
					libCommon.constrainViewChain(top, view, divider, lastView);
				} else {
					libCommon.constrainToLayout(top, view);
				}

				// This row becomes the anchor for the next one.
				lastView = view;
			}
		}


		//------------------------------------------------------------
		// 履歴リスト表示処理
		//------------------------------------------------------------
		@SuppressLint("InflateParams")
		private void renderHistory(List<ManagerDetail.HistoryEntry> histories) {
			// The history list shows at most ten entries, each placed by its own index rather than
			// by its list position.
			ConstraintLayout top = activity.findViewById(R.id.sfa_manager_view_history_list);
			int itemCount = histories.size();
			if (itemCount > 0) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

				View lastView = new View(activity);
				int index = 0;
				// Positions start at 0 and run while below both the list size and 10. Example: 14
				// entries give positions 0 to 9, and 3 entries give 0 to 2. A position no entry
				// claims draws nothing but still counts toward the limit.
				while (index < itemCount && index != 10) {
					// 取得済みの目的データを開始から順に検索
					ManagerDetail.HistoryEntry targetData = null;
					// Linear search for the entry whose index equals the current position; if two
					// entries share an index, the first in the list wins.
					for (int i = 0; i < itemCount; i++) {
						ManagerDetail.HistoryEntry candidate = histories.get(i);
						int targetIndex = candidate.getIndex();
						if (targetIndex == index) {
							targetData = candidate;
							break;
						}
					}

					if (targetData != null) {
						View view = inflater.inflate(R.layout.sfa_common_view_history_item, null);

						TextView header = view.findViewById(R.id.sfa_common_view_history_title);
						header.setText(targetData.getModified());

						TextView historyUpdated = (TextView) view.findViewById(R.id.sfa_common_view_history_updated_by);
						String updatedStr = String.format("%s %s", targetData.getUpdatedByName(), targetData.getUpdatedAtFormat());
						// Updater name and formatted time follow a label and full-width colon;
						// name N and time T give "更新 ： N T".
						historyUpdated.setText("更新 \uFF1A " + updatedStr);

						// A fresh params object per row, also used for the divider added with that
						// row.
						ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(imageWidth, imageHeight);

						// 一意のIDを振る
						view.setId(ViewCompat.generateViewId());

						// ConstraintLayoutにレイアウトを追加
						top.addView(view, lp);

						// Decided by the position, not by how many rows have been drawn so far.
						if (index > 0) {
							// 区切り線
							View divider = createDivider();
							divider.setId(ViewCompat.generateViewId());
							top.addView(divider, lp);
							libCommon.constrainViewChain(top, view, divider, lastView);
						} else {
							libCommon.constrainToLayout(top, view);
						}

						lastView = view;
					}

					index++;
				}

			} else {
				// An empty list shows the common not-found text instead of rows.
				top.addView(createEmptyView());
			}
		}


		//------------------------------------------------------------
		// 業務報告リスト表示処理
		//------------------------------------------------------------
		@SuppressLint("InflateParams")
		private void renderReports(List<ManagerDetail.SfaReportEntry> reports, String moreFlag) {
			ConstraintLayout top = activity.findViewById(R.id.sfa_manager_view_sfa_report_list);

			int itemCount = reports.size();

			// With no reports only the not-found text is added and the method returns, so no list
			// link is built even when the more flag is "true".
			if(itemCount <= 0){// データなし
				View emptyView = createEmptyView();
				top.addView(emptyView);
				return;
			}
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(imageWidth, imageHeight);
			View lastView = new View(activity);

			for (int i = 0 ; i < itemCount ; i++) {
				// At most five positions, 0 to 4, are scanned; a position no report claims is
				// skipped by the continue below.
				if(i == 5) break;// 最大5件表示

				ManagerDetail.SfaReportEntry report = null;
				for (int rep=0; rep < itemCount; rep++) {
					ManagerDetail.SfaReportEntry candidate = reports.get(rep);
					if(candidate.getIndex() == i) {
						report = candidate;
						break;
					}
				}

				if(report == null) continue;

				View view = inflater.inflate(R.layout.sfa_report_list_line, null);

				((TextView) view.findViewById(R.id.sfa_report_list_status)).setText(report.getStatusLabel());
				((TextView) view.findViewById(R.id.sfa_report_list_title)).setText(String.format("%s ",report.getScheduleTitle()));
				((TextView) view.findViewById(R.id.sfa_report_list_customer)).setText(report.getCustomerName());
				((TextView) view.findViewById(R.id.sfa_report_list_report_name)).setText(report.getReportUserName());
				((ImageView) view.findViewById(R.id.sfa_report_list_evaluation)).setImageBitmap(libCommon.loadEvaluationIcon(report.getEvaluationId()));
				((TextView) view.findViewById(R.id.sfa_report_list_report_date)).setText(libCommon.insertSeparators(report.getReportDate(), "/", "/", " ", ":", ":", null));

				// The background depends on position. A single entry gets item_alone. Otherwise
				// the first row is top and the last is bottom, unless the list link follows, since
				// the link carries the bottom background itself. The rest are plain. Example:
				// three entries with no more flag give top, plain, bottom.
				// 背景設定
				view.setBackgroundResource(
						i == 0 ?
								(itemCount == 1 ? R.drawable.item_alone_selector : R.drawable.item_top_selector) :
								(i == itemCount - 1) && !moreFlag.equals("true") ? R.drawable.item_bottom_selector : R.drawable.item_selector);

				// 選択リスナー設定
				view.setOnClickListener(new ReportClickListener(report.getDailyReportId(),report.getCanEdit()));

				// 一意のIDを振る
				view.setId(ViewCompat.generateViewId());

				// One params object is shared by every row and divider of this list.
				top.addView(view, lp);

				if(i > 0){
					View divider = createDivider();
					divider.setId(ViewCompat.generateViewId());

					top.addView(divider, lp);
					libCommon.constrainViewChain(top, view, divider, lastView);

				} else{
					libCommon.constrainToLayout(top, view);
				}
				lastView = view;
			}

			// 全一覧処理
			if(moreFlag.equals("true")) {
				// With the more flag "true", a divider and the 一覧へ link are added below the last
				// drawn row; the link opens SfaReportList for this contact with isManager true.
				TextView listTextView = createListLink();
				listTextView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(SfaManagerView.this, SfaReportList.class);
						intent.putExtra("isManager", true);
						// getManagerId is read when the link is tapped, so the link sends the id
						// the activity holds at that moment.
						intent.putExtra("managerId", getManagerId());

						libCommon.startActivityForResultChecked(activity, intent, RESULT_CANCELED, true);
					}
				});

				View listDivider = createDivider();
				listDivider.setId(ViewCompat.generateViewId());
				listTextView.setId(ViewCompat.generateViewId());

				top.addView(listDivider, lp);
				top.addView(listTextView, lp);

				// The link always goes through constrainViewChain because a divider always comes
				// before it, even below a single row.
				libCommon.constrainViewChain(top, listTextView, listDivider, lastView);
			}
		}

		//------------------------------------------------------------
		// スケジュールリスト表示処理
		//------------------------------------------------------------
		@SuppressLint("InflateParams")
		private void renderSchedules(List<ManagerDetail.ScheduleEntry> schedules) {
			ConstraintLayout top = activity.findViewById(R.id.sfa_manager_view_schedule_list);

			int itemCount = schedules.size();

			if(itemCount > 0) {

				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				View lastView = new View(activity);
				// Positions 0 to 9 at most, capped by the list size, with the same index search as
				// the history list.
				for (int index = 0; index < itemCount && index <= 9; index++) {
					// 目的のデータを0からの順番で検索
					ManagerDetail.ScheduleEntry targetSchedule = null;
					for (int scheIndex = 0; scheIndex < itemCount; scheIndex++) {
						ManagerDetail.ScheduleEntry candidate = schedules.get(scheIndex);
						int targetIndex = candidate.getIndex();
						if (targetIndex == index) {
							targetSchedule = candidate;
							break;
						}
					}

					if (targetSchedule != null) {
						View view = inflater.inflate(R.layout.sfa_common_view_schedule_item, null);

						// Start and end times get the same separators and are joined with a wave
						// dash, giving "start ～ end".
						String date = String.format("%s ～ %s", libCommon.insertSeparators(targetSchedule.getStartTime(), "/", "/", " ", ":", ":", null),
								libCommon.insertSeparators(targetSchedule.getEndTime(), "/", "/", " ", ":", ":", null));
						TextView scheduleDate = (TextView) view.findViewById(R.id.sfa_common_view_schedule_datetime);
						scheduleDate.setText(date);
						TextView schedTitle = (TextView) view.findViewById(R.id.sfa_common_view_schedule_title);
						schedTitle.setText(targetSchedule.getTitle());
						TextView schedType = (TextView) view.findViewById(R.id.sfa_common_view_schedule_type);
						schedType.setText(targetSchedule.getType());
						TextView schedName = (TextView) view.findViewById(R.id.sfa_common_view_schedule_name);
						schedName.setText(targetSchedule.getCustomerName());

						// Index 9 also gets the bottom background because no more than ten rows
						// are shown. Example: 12 entries give top at 0, plain at 1 to 8 and bottom
						// at 9.
						// 背景設定
						view.setBackgroundResource(
								index == 0 ?
										(itemCount == 1 ? R.drawable.item_alone_selector : R.drawable.item_top_selector) :
										(index == itemCount - 1 || index == 9) ?
												R.drawable.item_bottom_selector :
												R.drawable.item_selector);
						// スケジュールリスナー設定
						view.setOnClickListener(new ScheduleClickListener(targetSchedule.getScheduleId(), targetSchedule.getStartTime()));

						// 一意のIDを振る
						view.setId(ViewCompat.generateViewId());
						// Schedule rows also get fresh params per row, shared with the row's
						// divider.
						ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(imageWidth, imageHeight);
						top.addView(view, lp);
						if (index > 0) {
							// 区切り線
							View divider = createDivider();
							divider.setId(ViewCompat.generateViewId());
							top.addView(divider, lp);
							libCommon.constrainViewChain(top, view, divider, lastView);
						} else {
							libCommon.constrainToLayout(top, view);
						}

						lastView = view;
					}
				}
			}else{
				top.addView(createEmptyView());
			}
		}

		//------------------------------------------------------------
		// 商談リスト表示処理
		//------------------------------------------------------------
		@SuppressLint("InflateParams")
		private void renderNegotiations(List<ManagerDetail.NegotiationEntry> negotiations,String moreFlag) {
			ConstraintLayout top = activity.findViewById(R.id.sfa_manager_view_negotiation_list);

			int itemCount = negotiations.size();

			if(itemCount > 0){
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(imageWidth, imageHeight);
				View lastView = new View(activity);

				// Up to five positions, 0 to 4, as in the report list; a position no negotiation
				// claims is skipped by the null check below.
				for (int index = 0; index < itemCount && index != 5; index++) {
					// 取得済みの目的データを開始から順に検索
					ManagerDetail.NegotiationEntry targetNegotiation = null;
					for (int i = 0; i < itemCount; i++) {
						ManagerDetail.NegotiationEntry candidate = negotiations.get(i);
						int targetIndex = candidate.getIndex();
						if (targetIndex == index) {
							targetNegotiation = candidate;
							break;
						}
					}

					if (targetNegotiation != null) {
						View view = inflater.inflate(R.layout.sfa_negotiation_list_item, null);

						ImageView important = view.findViewById(R.id.sfa_negotiation_list_important);
						// The attention icon shows only when important is exactly "true"; any
						// other value removes the icon from layout with GONE.
						if (!targetNegotiation.getImportant().equals("true")) {
							important.setVisibility(View.GONE);
						} else {
							Drawable icon = ContextCompat.getDrawable(activity, R.drawable.sfa_attention);
							important.setImageDrawable(icon);
						}
						TextView nname = (TextView) view.findViewById(R.id.sfa_negotiation_list_negotiation);
						nname.setText(targetNegotiation.getNegotiationName());
						TextView quoteDate = (TextView) view.findViewById(R.id.sfa_negotiation_list_date);
						String estDate = targetNegotiation.getEstimatedDate();
						// An empty estimated date leaves the date view's layout text untouched;
						// otherwise only two slash separators are passed, unlike the date-time
						// fields in the other lists.
						if (!estDate.equals("")) {
							estDate = libCommon.insertSeparators(estDate, "/", "/", null, null, null, null);
							String quoteWord = String.format("完了予定日 ： %s", estDate);
							quoteDate.setText(quoteWord);
						}
						TextView quoteUser = (TextView) view.findViewById(R.id.sfa_negotiation_list_owner);
						String nUserName = String.format("営業担当者 ： %s", targetNegotiation.getOwnerUserName());
						quoteUser.setText(nUserName);

						// 背景設定
						view.setBackgroundResource(
								index == 0 ?
										(itemCount == 1 ? R.drawable.item_alone_selector : R.drawable.item_top_selector) :
										((index == itemCount - 1) && !moreFlag.equals("true")) ? R.drawable.item_bottom_selector : R.drawable.item_selector);

						// 商談リスナー設定
						view.setOnClickListener(new NegotiationClickListener(targetNegotiation.getNegotiationId()));
						// 一意のIDを振る
						view.setId(ViewCompat.generateViewId());

						top.addView(view, lp);

						if (index > 0) {
							// 区切り線
							View divider = createDivider();
							divider.setId(ViewCompat.generateViewId());
							top.addView(divider, lp);
							libCommon.constrainViewChain(top, view, divider, lastView);
						} else {
							libCommon.constrainToLayout(top, view);
						}

						lastView = view;
					}
				}
				// 全一覧処理
				if(moreFlag.equals("true")){
					// The same list link as in the report list, opening SfaNegotiationList for
					// this contact; here it is built only when at least one negotiation exists.
					TextView listTextView = createListLink();
					listTextView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(SfaManagerView.this, SfaNegotiationList.class);

							intent.putExtra("isManager", true);
							intent.putExtra("managerId", getManagerId());

							libCommon.startActivityForResultChecked(activity, intent, RESULT_CANCELED, true);
						}
					});

					View listDivider = createDivider();
					listDivider.setId(ViewCompat.generateViewId());
					listTextView.setId(ViewCompat.generateViewId());

					top.addView(listDivider, lp);
					top.addView(listTextView, lp);

					libCommon.constrainViewChain(top,listTextView, listDivider, lastView);

				}

			} else{
				top.addView(createEmptyView());
			}
		}

		private TextView createListLink(){
			// Setting the background resource below replaces the transparent color set first. The
			// span covers the three characters of 一覧へ and supplies link styling, while taps go to
			// the click listener the caller sets on the view.
			TextView invisibleLink = new TextView(activity);
			invisibleLink.setBackgroundColor(Color.TRANSPARENT);
			invisibleLink.setGravity(Gravity.END);
			invisibleLink.setPadding(0, 5, 5, 5);
			invisibleLink.setBackgroundResource(R.drawable.item_bottom_selector);

			Spannable displaySpan = Spannable.Factory.getInstance().newSpannable("一覧へ");
			URLSpan urlSpan = new URLSpan("dummy");
			displaySpan.setSpan(urlSpan, 0, 3, displaySpan.getSpanFlags(urlSpan));

			invisibleLink.setText(displaySpan, TextView.BufferType.SPANNABLE);

			return invisibleLink;
		}

		// テキストのみが表示された空のビューを作成します。
		private TextView createEmptyView() {
			// Text-only placeholder with the common not-found string, added to a list that has no
			// entries.
			TextView emptyView = new TextView(activity);
			emptyView.setBackgroundColor(Color.TRANSPARENT);
			emptyView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.black, null));
			emptyView.setPadding(5, 5, 5, 5);
			emptyView.setText(getString(R.string.common_notfound));

			return emptyView;
		}

		// 区切り線を作成します。
		private TextView createDivider() {
			// Dividers are text views fixed at one pixel tall in the list_divider color; callers
			// add them with the list's LayoutParams.
			TextView divider = new TextView(activity);
			int color = ResourcesCompat.getColor(getResources(), R.color.list_divider, null);
			divider.setBackgroundColor(color);
			divider.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			divider.setHeight(1);
			return divider;
		}

		//------------------------------------------------------------
		// [戻る] ボタンイベント処理
		//------------------------------------------------------------
		private void bindBackButton() {
			// Closes the screen with the canceled result preset in the Renderer constructor.
			Button button = activity.findViewById(R.id.button_back);
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}

		//------------------------------------------------------------
		// [編集] ボタンイベント処理
		//------------------------------------------------------------
		private void bindEditButton() {
			Button button = activity.findViewById(R.id.button_edit);
			// Shown only when this screen allows changes and the server's canEdit is exactly
			// "true", otherwise hidden with GONE. The edit screen returns with request code 14,
			// which onActivityResult passes on to this screen's caller.
			if(change && data.getCanEdit().equals("true")) {
				button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(SfaManagerView.this, SfaManagerEdit.class);
						intent.putExtra("ManagerId", getManagerId());
						libCommon.startActivityForResultChecked(activity, intent, 14, true);
					}
				});
			}else{
				button.setVisibility(View.GONE);
			}
		}

		//------------------------------------------------------------
		// [削除] ボタンイベント処理
		//------------------------------------------------------------
		private void bindDeleteButton() {
			Button button = activity.findViewById(R.id.button_delete);
			// The same rule as the edit button, using canDelete; the dialog asks for confirmation
			// before any request is sent.
			if(change && data.getCanDelete().equals("true")) {
				button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setTitle(activity.getText(R.string.common_confirm).toString());
						builder.setMessage(activity.getText(R.string.msg_confirm_delete).toString());
						builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Any earlier delete task is cancelled and replaced, and the
								// delete URL is written into detailUrl so the new task can read it
								// through getDetailUrl.
								if (submitTask != null) submitTask.cancel(true);
								submitTask = null;
								String baseUrl = activity.getText(R.string.url_sfa_manager_delete).toString();
								detailUrl = libCommon.buildUrl(baseUrl);
								submitTask = new SubmitTask(activity, getDetailUrl());
								// Runs with no arguments; SubmitTask reads managerId from the
								// activity.
								submitTask.execute();
							}
						});
						// Cancel only closes the dialog.
						builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						AlertDialog dialog = builder.create();
						dialog.show();
					}
				});
			}else{
				button.setVisibility(View.GONE);
			}
		}

		//------------------------------------------------------------
		// 写真の有効・無効切替
		//------------------------------------------------------------
		private void setPhotoEnabled(boolean checker) {
			// The null check covers screens with no card photo; called with false on a photo tap
			// and with true from onActivityResult.
			if (photoView != null) photoView.setEnabled(checker);
		}

		//------------------------------------------------------------
		// スケジュール項目を押下した場合の処理
		//------------------------------------------------------------
		private class ScheduleClickListener implements OnClickListener {
			private String scheduleId;
			private String date;

			//------------------------------------------------------------
			// コンストラクタ
			//------------------------------------------------------------
			public ScheduleClickListener(String scheduleId, String date) {
				this.scheduleId = scheduleId;
				// Keeps only the first eight characters of the start time; a start time shorter
				// than eight characters throws StringIndexOutOfBoundsException here, while the row
				// is being built.
				this.date = date.substring(0,8);
			}

			//------------------------------------------------------------
			// ボタンを押下した場合の処理
			//------------------------------------------------------------
			public void onClick(View v) {
				// Opens GwScheduleView with the schedule id, the eight-character date and the
				// detail's today value, using request code 16; a resultMessage on return is shown
				// as a toast.
				Intent intent = new Intent(SfaManagerView.this, GwScheduleView.class);

				intent.putExtra("ScheduleId", scheduleId);
				intent.putExtra("Date", date);
				intent.putExtra("Today", data.getToday());
				libCommon.startActivityForResultChecked(activity, intent, 16, true);
			}
		}

		//------------------------------------------------------------
		// 業務報告項目を押下した場合の処理
		//------------------------------------------------------------
		private class ReportClickListener implements OnClickListener {
			private String managerFlag;
			private String reportId;

			//------------------------------------------------------------
			// コンストラクタ
			//------------------------------------------------------------
			public ReportClickListener(String reportId,String canEdit) {
				this.reportId = reportId;
				managerFlag = canEdit;
			}

			//------------------------------------------------------------
			// ボタンを押下した場合の処理
			//------------------------------------------------------------
			public void onClick(View v) {
				// An editable report gets a two-item chooser: item 0 opens SfaReportView with
				// request code 19 and item 1 opens SfaReportEdit with 15. Any other report opens
				// the view directly.
				if (managerFlag.equals("true")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);

					String title = "営業報告";
					String titleList[] = {
							"詳細表示",
							"編集"
					};
					builder.setTitle(title);
					builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// 何もしない
						}
					});
					builder.setItems(titleList, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							Intent intent;
							switch (which) {
								case 0:
									dialog.dismiss();
									intent = new Intent(activity, SfaReportView.class);
									intent.putExtra("ReportId", reportId);
									libCommon.startActivityForResultChecked(activity, intent, 19, true);
									break;

								case 1:
									dialog.dismiss();
									intent = new Intent(activity, SfaReportEdit.class);
									intent.putExtra("ReportId", reportId);
									libCommon.startActivityForResultChecked(activity, intent, 15, true);
									break;

								default:
									break;
							}
						}
					}).create().show();
				} else {
					Intent intent = new Intent(activity, SfaReportView.class);
					intent.putExtra("ReportId", reportId);
					libCommon.startActivityForResultChecked(activity, intent, 19, true);
				}
			}
		}

		//------------------------------------------------------------
		// 顧客が押下された場合の処理
		//------------------------------------------------------------
		private class CustomerClickListener implements OnClickListener {
			private String customerId;

			//------------------------------------------------------------
			// コンストラクタ
			//------------------------------------------------------------
			public CustomerClickListener(String customerId) {
				this.customerId = customerId;
			}

			//------------------------------------------------------------
			// ボタンを押下した場合の処理
			//------------------------------------------------------------
			public void onClick(View v) {
				// Opens SfaCustomerView for the memo's customer id with Change false and request
				// code 17.
				Intent intent = new Intent(SfaManagerView.this, SfaCustomerView.class);
				intent.putExtra("CustomerId", customerId);
				intent.putExtra("Change", false);
				libCommon.startActivityForResultChecked(activity, intent, 17, true);
			}
		}

		//------------------------------------------------------------
		// 商談が押下された場合の処理
		//------------------------------------------------------------
		private class NegotiationClickListener implements OnClickListener {
			private String negotiationId;

			//------------------------------------------------------------
			// コンストラクタ
			//------------------------------------------------------------
			public NegotiationClickListener(String negotiationId) {
				this.negotiationId = negotiationId;
			}

			//------------------------------------------------------------
			// ボタンを押下した場合の処理
			//------------------------------------------------------------
			public void onClick(View v) {
				// Passes RESULT_CANCELED, which is 0, as the request code, as the list links and
				// the home button also do.
				Intent intent = new Intent(SfaManagerView.this, SfaNegotiationView.class);
				intent.putExtra("NegotiationId", negotiationId);
				libCommon.startActivityForResultChecked(activity, intent, RESULT_CANCELED, true);
			}
		}

		//------------------------------------------------------------
		// 顧客担当者が押下された場合の処理
		//------------------------------------------------------------
		private class ManagerClickListener implements OnClickListener {
			private String managerId;

			//------------------------------------------------------------
			// コンストラクタ
			//------------------------------------------------------------
			public ManagerClickListener(String managerId) {
				this.managerId = managerId;
			}

			//------------------------------------------------------------
			// ボタンを押下した場合の処理
			//------------------------------------------------------------
			public void onClick(View v) {
				// Opens another instance of this screen for the linked contact with Change false,
				// so that instance hides its edit and delete buttons; it shares this screen's
				// static session and connection.
				Intent intent = new Intent(SfaManagerView.this, SfaManagerView.class);
				intent.putExtra("ManagerId", managerId);
				intent.putExtra("Change", false);
				libCommon.startActivityForResultChecked(activity, intent, 18, true);
			}
		}

		//------------------------------------------------------------
		// 電話文字列をリンクとして扱う場合
		//------------------------------------------------------------
		private void applyPhoneField(TextView textView, String text, String fieldCode, String fieldGroupCode) {
			// Group 110 of code 2: the class [0-9|-] matches digits, hyphens and the vertical bar,
			// so for "ab12-3" find() yields "12-3". Any match underlines the whole text, and a tap
			// opens the dialer with the full original text, not only the match.
			if (fieldCode.equals("2") && fieldGroupCode.equals("110")) {
				String valueStr = "";
				String regexStr = "[0-9|-]+";
				Pattern pattern = Pattern.compile(regexStr);
				Matcher matcher = pattern.matcher(text);
				if (matcher.find()) valueStr = matcher.group();

				if (!valueStr.equals("")) {
					Spannable displaySpan = Spannable.Factory.getInstance().newSpannable(textView.getText());
					URLSpan urlSpan = new URLSpan("dummy");
					displaySpan.setSpan(urlSpan, 0, textView.getText().length(), displaySpan.getSpanFlags(urlSpan));
					textView.setText(displaySpan, TextView.BufferType.SPANNABLE);
					textView.setOnClickListener(new PhoneClickListener(text));
				}
			} else {
				String valueStr = "";
				// Other phone fields need a run that starts with 0: "x012" matches "012" but "123"
				// does not. A match hands the text to PopupHelper's phone link; no match leaves
				// plain text.
				String regexStr = "0[0-9|-]+";
				Pattern pattern = Pattern.compile(regexStr);
				Matcher matcher = pattern.matcher(text);
				if (matcher.find()) valueStr = matcher.group();

				if (!valueStr.equals("")) {
					PopupHelper ph = new PopupHelper(activity);
					ph.setText(text);
					ph.applyPhoneLink(textView);
				}
			}
		}

		//------------------------------------------------------------
		// 電話文字列を押下した場合の処理
		//------------------------------------------------------------
		private class PhoneClickListener implements OnClickListener {
			// 電話番号
			private String phoneNumber;

			//------------------------------------------------------------
			// コンストラクタ
			//------------------------------------------------------------
			public PhoneClickListener(String phoneNumber) {
				this.phoneNumber = phoneNumber;
			}

			//------------------------------------------------------------
			// ボタンを押下した場合の処理
			//------------------------------------------------------------
			public void onClick(View v) {
				// ACTION_DIAL only opens the dialer with the number filled in; the user still
				// places the call.
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
				activity.startActivity(intent);
			}
		}

		//------------------------------------------------------------
		// Map文字列をリンクとして扱う場合
		//------------------------------------------------------------
		private void applyMapLink(TextView textView, String text) {
			// Map fields (note code 13) hand the text to PopupHelper's map link.
			PopupHelper helper = new PopupHelper(activity);
			helper.setText(text);
			helper.applyMapLink(textView);
		}

		//------------------------------------------------------------
		// URL文字列をリンクとして扱う場合
		//------------------------------------------------------------
		private void applyWebLink(TextView textView, String text) {
			// The auto-link mask affects text set after this call, so it is set before the helper
			// runs. Web and email fields pass the session object to the helper, while the map and
			// address helpers do not.
			textView.setAutoLinkMask(Linkify.WEB_URLS);
			PopupHelper helper = new PopupHelper(activity, libCommon);
			helper.setText(text);
			helper.applyTo(textView);
		}

		//------------------------------------------------------------
		// 住所用項目
		//------------------------------------------------------------
		private void applyAddressLink(TextView textView, String text){
			// Address fields (note code 10) use the same map helper as note code 13.
			PopupHelper helper = new PopupHelper(activity);
			helper.setText(text);
			helper.applyMapLink(textView);
		}

		//------------------------------------------------------------
		// メールアドレス文字列をリンクとして扱う場合
		//------------------------------------------------------------
		private void applyEmailLink(TextView textView, String text) {
			// Email fields autolink web URLs as well as email addresses.
			textView.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
			PopupHelper helper = new PopupHelper(activity, libCommon);
			helper.setText(text);
			helper.applyMailLink(textView);
		}

		//------------------------------------------------------------
		// ManagerId をリンクとして扱う場合
		//------------------------------------------------------------
		private void linkManagerId(TextView textView, String managerId) {
			// The span covers the whole current text, so setText must already have run, as it does
			// in renderDetailItems; the tap itself is handled by ManagerClickListener.
			Spannable displaySpan = Spannable.Factory.getInstance().newSpannable(textView.getText());
			URLSpan urlSpan = new URLSpan("dummy");
			displaySpan.setSpan(urlSpan, 0, textView.getText().length(), displaySpan.getSpanFlags(urlSpan));
			textView.setText(displaySpan, TextView.BufferType.SPANNABLE);
			textView.setOnClickListener(new ManagerClickListener(managerId));
		}

		//------------------------------------------------------------
		// CustomerId をリンクとして扱う場合
		//------------------------------------------------------------
		private void linkCustomer(TextView textView, String customerId) {
			// The same link treatment as linkManagerId, with taps going to CustomerClickListener.
			Spannable displaySpan = Spannable.Factory.getInstance().newSpannable(textView.getText());
			URLSpan urlSpan = new URLSpan("dummy");
			displaySpan.setSpan(urlSpan, 0, textView.getText().length(), displaySpan.getSpanFlags(urlSpan));
			textView.setText(displaySpan, TextView.BufferType.SPANNABLE);
			textView.setOnClickListener(new CustomerClickListener(customerId));
		}

		//------------------------------------------------------------
		// 電文の解析
		//------------------------------------------------------------
		private int readResponse(InputStream responseStream) {
			// Maps the result code libCommon holds after the fetch. This runs on LoadTask's
			// background thread, and the data and message it writes are read in onPostExecute
			// after it returns.
			int result = libCommon.mapResultCode(activity, libCommon.getResultCode());

			data = new ManagerDetail();

			if (responseStream == null) {
				// No stream counts as a failed request, reported as -1, which handleResultCode
				// turns into the error page with the emsg_1001 text.
				result = -1;
			} else {
				// Codes 9, 2 and 10 parse only the message text, so data stays the empty
				// ManagerDetail created above. handleResultCode returns true for 2 and for unlisted
				// codes, so display() then finds an empty manager id and shows the error page with
				// this message.
				if (result == 9 || result == 2 || result == 10) {
					XmlParser parser = new XmlParser();
					String parseResult = parser.parseText(responseStream, "UTF-8", "result", "message");
					message = libCommon.urlDecode(parseResult);
				} else if (result == 7) {
					// Code 7 also parses only the message; handleResultCode then passes it to
					// showError, the logout path.
					XmlParser parser = new XmlParser();
					String parseResult = parser.parseText(responseStream, "UTF-8", "result", "message");
					message = libCommon.urlDecode(parseResult);
				} else {
					// Any other code parses the full detail, and a false return from parse becomes
					// -1.
					if (!data.parse(libCommon, responseStream)) {
						result = -1;
					}
				}
			}

			// The stream is closed after parsing whichever branch ran; a failure to close is only
			// printed.
			if (responseStream != null) {
				try {
					responseStream.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}

			return result;
		}

		//------------------------------------------------------------
		// 電文受信後処理
		//------------------------------------------------------------
		private boolean handleResultCode(int result) {
			// A false return stops display. Codes -1 and 8 open the error page with the emsg_0000
			// title and the emsg_1001 or emsg_1000 text; 4 logs out with emsg_0002 and 7 with the
			// server message.
			if (result == -1) {
				String errorCode = libCommon.getResultCode();
				String title = getText(R.string.emsg_0000).toString();
				String message = getText(R.string.emsg_1001).toString();
				libCommon.showErrorPage(activity, errorCode, title, message);
				return false;
			} else if (result == 0) {
				return true;
			} else if (result == 2) {
				return true;
			} else if (result == 8) {
				String errorCode = libCommon.getResultCode();
				String title = getText(R.string.emsg_0000).toString();
				String message = getText(R.string.emsg_1000).toString();
				libCommon.showErrorPage(activity, errorCode, title, message);
				return false;
			} else if (result == 4) {
				String errorMessage = getText(R.string.emsg_0002).toString();
				showError(errorMessage);
				return false;
			} else if (result == 7) {
				showError(message);
				return false;
			} else {
				return true;
			}
		}

		//------------------------------------------------------------
		// Getter
		//------------------------------------------------------------
		private String getDetailUrl() {
			return detailUrl;
		}
	}

	//------------------------------------------------------------
	// 初期処理
	//------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Removes the title bar; requestWindowFeature has to be called before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A placeholder layout until display sets the real one after a successful load.
		setContentView(R.layout.noview);

		// インテントからパラメータを取り出す
		Intent intent = getIntent();
		// Overwrites the static session for every instance in the process with the one this caller
		// passed.
		libCommon = (LoginSession) intent.getSerializableExtra("LibCommon");

		if (connection == null) connection = new PageInfo(0, 0, 0);

		// getStringExtra gives null when the ManagerId extra is absent.
		managerId = intent.getStringExtra("ManagerId");
		change = intent.getBooleanExtra("Change", true);

		// レンダラーを生成する
		if (renderer == null) renderer = new Renderer(this);
		// Without a session no request is made, and showError's null branch records the emsg_0002
		// message.
		if (libCommon == null) {
			// 共通ライブラリがない場合はエラー
			renderer.showError(getText(R.string.emsg_0002).toString());
		} else {
			// 表示処理
			renderer.loadDetail();
		}
	}

	//------------------------------------------------------------
	// 通信結果による画面遷移処理
	//------------------------------------------------------------
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean logoutFlag = false;
		String message = "";
		String extraMessage = "";
		if (data != null) {
			LoginSession paramLibCommon = (LoginSession) data.getSerializableExtra("LibCommon");
			// A returned session replaces the static one, so session state changed by the child
			// screen is kept.
			if (paramLibCommon != null) libCommon = paramLibCommon;
			if (data.getCharSequenceExtra("ErrorMsg") != null) message = data.getCharSequenceExtra("ErrorMsg").toString();
			logoutFlag = data.getBooleanExtra("LogoutFlag", false);
			if (data.getCharSequenceExtra("resultMessage") != null) {
				extraMessage = data.getCharSequenceExtra("resultMessage").toString();
				// Toast only for returns from the report view (19), report edit (15) and schedule
				// view (16), and only when a resultMessage came back.
				if (requestCode == 15 || requestCode == 19 || requestCode == 16){
					Toast.makeText(SfaManagerView.this, extraMessage, Toast.LENGTH_SHORT).show();
				}
			}
		}

		if (renderer != null) {
			// A logout from any child screen continues here through showError.
			if (logoutFlag) {
				renderer.showError(message);
			} else {
				// Re-enabled on every non-logout return, whatever the request code, undoing the
				// disable from a photo tap.
				renderer.setPhotoEnabled(true);

				// Only RESULT_OK leads to further action; a canceled child return keeps the
				// current display.
				if (resultCode == RESULT_OK) {
					// A successful edit closes this screen and hands RESULT_OK with the edit's
					// message to this screen's own caller, instead of reloading.
					if (requestCode == 14) {
						Intent intent = new Intent();
						intent.putExtra("LogoutFlag", false);
						intent.putExtra("ErrorMsg", "");
						intent.putExtra("LibCommon", libCommon);
						intent.putExtra("resultMessage", extraMessage);

						setResult(RESULT_OK,intent);
						finish();
					} else {
						// 正常に戻ってきた場合は再度表示
						renderer.loadDetail();
					}
				}
			}
		}
	}

	//------------------------------------------------------------
	// オプションメニュー
	//------------------------------------------------------------
	//----------------------------------------
	// オプションメニュー生成イベント
	//----------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// メニューの項目を設置するために、MenuInflaterを使用する
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.basis,menu);

		return true;
	}

	//----------------------------------------
	// オプションメニュー選択イベント
	//----------------------------------------
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
			case R.id.menu_logout:
				// Logout clears the stored SSO cookie and domain, then takes the common logout
				// path.
				if(renderer != null) {
					// ログアウトボタンを押下した場合
					libCommon.saveSsoCookie(renderer.activity, "");
					libCommon.saveSsoDomain(renderer.activity, "");
					renderer.showError("");
				}
				break;
			case R.id.menu_reload:
				if(renderer != null){
					// Reload goes through the canLoad guard, so it does nothing while a load is
					// running.
					renderer.loadDetail();
				}
				break;
			default:
				break;
		}
		return true;
	}

	//----------------------------------------
	// バックボタンの挙動
	//----------------------------------------
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Both tasks are cancelled before the default back handling closes the screen, so a task
		// still running gets onCancelled instead of onPostExecute.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (loadTask != null) loadTask.cancel(true);
			loadTask = null;
			if (submitTask != null) submitTask.cancel(true);
			submitTask = null;
		}
		// Always falls through to the default handling, which finishes with the preset result.
		return super.onKeyDown(keyCode, event);
	}

	//------------------------------------------------------------
	// 詳細取得タスク
	//------------------------------------------------------------
	@SuppressLint("StaticFieldLeak")
	private class LoadTask extends AsyncTask<String, Integer, Integer> {
		private ProgressDialog dialog = null;

		private Activity activity;
		private String url;
		/**
		 * Cleared by onCancelled; onPostExecute checks it before touching the screen.
		 */
		private boolean running = true;

		//------------------------------------------------------------
		// コンストラクタ
		//------------------------------------------------------------
		public LoadTask(Activity activity, String url) {
			this.activity = activity;
			this.url = url;
		}

		//------------------------------------------------------------
		// 処理前プログレス処理
		//------------------------------------------------------------
		@Override
		protected void onPreExecute() {
			// Shown until onPostExecute or onCancelled dismisses it.
			dialog = new ProgressDialog(activity);
			dialog.setMessage(getText(R.string.msg_nowloading).toString());
			dialog.show();
		}

		//------------------------------------------------------------
		// 処理本体
		//------------------------------------------------------------
		@Override
		protected Integer doInBackground(String... id) {
			LinkedHashMap<String, String> paramList = new LinkedHashMap<String, String>();
			// The id arrives as the task's first argument and is sent as cmn_m_manager_id.
			paramList.put("cmn_m_manager_id", id[0]);

			// The shared static connection and the argument 3 are passed to the fetch; a null
			// stream is handled in readResponse.
			InputStream responseStream = libCommon.fetchStreamWithRetry(activity, connection, url, paramList, 3);

			int result = -1;
			// Parsing also runs here, off the UI thread; without a renderer the result stays -1.
			if (renderer != null) result = renderer.readResponse(responseStream);

			// Runs after readResponse has read and closed the stream.
			connection.disconnect();
			return result;
		}

		//------------------------------------------------------------
		// 処理後プログレス処理
		//------------------------------------------------------------
		@Override
		protected void onPostExecute(Integer result) {
			if (running) {
				if (renderer != null) {
					// display runs only when handleResultCode returns true; the dialog is
					// dismissed afterwards in either case.
					if (renderer.handleResultCode(result)) {
						renderer.display();
					}
				}

				if (dialog != null) dialog.dismiss();
			}
		}

		//------------------------------------------------------------
		// 処理キャンセル
		//------------------------------------------------------------
		@Override
		protected void onCancelled() {
			// Marks the task dead so any later onPostExecute leaves the screen alone.
			running = false;
			if (dialog != null) dialog.dismiss();
		}
	}

	//------------------------------------------------------------
	// 削除タスク
	//------------------------------------------------------------
	@SuppressLint("StaticFieldLeak")
	private class SubmitTask extends AsyncTask<String, Integer, String> {
		private ProgressDialog progressDialog = null;

		private Activity activity;
		private String url;

		//------------------------------------------------------------
		// コンストラクタ
		//------------------------------------------------------------
		public SubmitTask(Activity activity, String url) {
			this.activity = activity;
			this.url = url;
		}

		//------------------------------------------------------------
		// 処理前プログレス処理
		//------------------------------------------------------------
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage(getText(R.string.msg_nowact).toString());
			progressDialog.show();
		}

		//------------------------------------------------------------
		// 処理本体
		//------------------------------------------------------------
		@Override
		protected String doInBackground(String... params) {
			LinkedHashMap<String, String> paramList = new LinkedHashMap<String, String>();
			// Sends the activity's managerId field; execute is called with no arguments.
			paramList.put("cmn_m_manager_id", managerId);

			String message = "";
			InputStream responseStream = libCommon.fetchStreamWithRetry(activity, connection, url, paramList, 3);

			if (responseStream != null) {
				XmlParser parser = new XmlParser();
				// Only the message element is read from the reply; success is decided in
				// onPostExecute from libCommon's result code.
				String parseText = parser.parseText(responseStream, "UTF-8", "result", "message");
				message = libCommon.urlDecode(parseText);

				try {
					responseStream.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}

			connection.disconnect();
			return message;
		}

		//------------------------------------------------------------
		// 削除結果処理
		//------------------------------------------------------------
		@Override
		protected void onPostExecute(String queryMessage) {
			// Dismissed first, before the screen either finishes or shows the error page.
			progressDialog.dismiss();

			if (renderer != null) {
				String errorCode = libCommon.getResultCode();
				int result = libCommon.mapResultCode(activity, errorCode);
				// Code 0 finishes this screen with RESULT_OK, the session and the server message
				// for the caller; any other code shows the error page with that message under the
				// title 顧客担当者.
				if (result == 0) {
					Intent intent = new Intent();
					intent.putExtra("LogoutFlag", false);
					intent.putExtra("ErrorMsg", "");
					intent.putExtra("LibCommon", libCommon);
					intent.putExtra("resultMessage",queryMessage);

					activity.setResult(RESULT_OK, intent);
					activity.finish();
				} else {
					String title = "顧客担当者";
					libCommon.showErrorPage(activity, errorCode, title, queryMessage);
				}
			}
		}
	}

	//------------------------------------------------------------
	// Getter
	//------------------------------------------------------------
	// 顧客担当者ID
	private String getManagerId() {
		// Read when a listener or task runs, not when it was created.
		return managerId;
	}
}
