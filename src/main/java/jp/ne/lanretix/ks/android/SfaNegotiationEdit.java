/*
 * Runs an Android screen for editing one negotiation record: it loads a form description from the
 * server, draws its items with repeatable manager and goods rows, and posts the edited values
 * back. onCreate queues modes 3, 4 and 5 and calls startSearches. onSearchesFinished then requests
 * the form, parseContent hands the stream to EditController.parseResponse, and onContentLoaded
 * runs handleResultCode and then initScreen. EditController holds the parsed NegotiationForm and
 * the row bookkeeping (last and pending manager and goods rows) that its listeners share. Picker
 * screens started from those listeners answer through onActivityResult, which routes by request
 * code to the apply and fill methods. The register button builds an ordered parameter map that
 * SaveTask posts in the background before finishing with RESULT_OK or re-enabling the button.
 */
package jp.ne.lanretix.ks.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.form.FormViewBuilder;
import app.form.XmlParser;

import app.xml.Member;
import app.xml.NegotiationForm;
import app.xml.SearchCondition;

import app.event.ProgressDialog;

import androidx.core.view.ViewCompat;

/**
 * Activity whose lifecycle hooks drive the load, parse and render sequence. The screen logic lives
 * in the inner EditController and the upload in SaveTask. Both are reached through the static
 * accessors at the end, which take the activity instance.
 */
public class SfaNegotiationEdit extends BaseEditActivity {

	/**
	 * Owns the parsed form and every listener of the screen. The inner listener classes capture
	 * this controller and the outer activity, so they read data, the last-row views and the
	 * pending-row fields directly. onCreate creates one controller and reuses it while the
	 * activity lives.
	 */
	public class EditController {

		public Activity activity;

		// フォームデータ
		public NegotiationForm data = new NegotiationForm();
		/**
		 * Server message text that parseResponse fills on message-only result codes. initScreen
		 * shows it on the error page, and handleResultCode passes it to logoutWithMessage for code
		 * 7.
		 */
		public String message = "";

		// 共通部品
		public FormViewBuilder formHelper;

		// 登録先URL
		public String registerUrl = "";

		// コンストラクタ
		public EditController(Activity activity) {
			this.activity = activity;
			formHelper = new FormViewBuilder(activity);
			// 既定の戻り値を設定します
			Intent intent = new Intent();
			intent.putExtra("LogoutFlag", false);
			intent.putExtra("ErrorMsg", "");
			intent.putExtra("LibCommon", libCommon);
			activity.setResult(Activity.RESULT_CANCELED, intent);
		}

		// 顧客選択ボタン押下のクラスです
		public class CustomerSelectClick implements View.OnClickListener {
			/**
			 * Column index of the form item that owns this button. It goes to the picker as
			 * DispSort and comes back in the result, so findRowByKey can locate the same item row
			 * again.
			 */
			public String dispSort;

			public CustomerSelectClick(String dispSort) {
				this.dispSort = dispSort;
			}

			@Override
			public void onClick(View arg0) {
				hideKeyboard();
				// 顧客マスタを選択します
				Intent intent = new Intent(SfaNegotiationEdit.this,
						SfaCmnSelectEntityActivity.class);
				intent.putExtra("DispSort", this.dispSort);
				// Asks for SelectType 3 with single selection. customerResult holds the Filter the
				// picker returned last time, stored by onActivityResult, and it is sent back here.
				// Request code 10 routes the answer to applyCustomerSelection, which
				// onActivityResult calls only when the returned id is not empty.
				intent.putExtra("SelectType", 3);
				intent.putExtra("SingleSelect", true);
				intent.putExtra("IconResource", R.drawable.icon_sfa_negotiation);
				intent.putExtra("Filter", customerResult);

				// 画面遷移
				libCommon.startActivityForResultChecked(
						activity, intent, 10, true);
			}
		}

		// 顧客選択クリアボタンのクラスです
		public class CustomerRejectClick implements View.OnClickListener {
			public String dispSort;

			public CustomerRejectClick(String dispSort) {
				this.dispSort = dispSort;
			}

			@Override
			public void onClick(View arg0) {
				hideKeyboard();
				// Clearing reuses the selection callback with an empty id, name and history id.
				// The item value and alt value become empty, the displayed text is blanked and the
				// clear button is hidden.
				applyCustomerSelection(dispSort, "", "", "");
			}
		}

		// 担当者選択ボタン押下のクラスです
		public class ManagerPickClick implements View.OnClickListener {
			public String dispSort;

			public ManagerPickClick(String dispSort) {
				this.dispSort = dispSort;
			}

			@Override
			public void onClick(View arg0) {
				hideKeyboard();
				// 担当者マスタを選択します
				Intent intent = new Intent(SfaNegotiationEdit.this,
						SfaCmnSelectEntityActivity.class);
				intent.putExtra("DispSort", this.dispSort);
				// Uses SelectType 4 and request code 11, which goes to applyManagerSelection. The
				// managerResult filter is shared with the manager-row picker, which uses request
				// code 25, so a search made in one picker is offered again in the other.
				intent.putExtra("SelectType", 4);
				intent.putExtra("SingleSelect", true);
				intent.putExtra("IconResource", R.drawable.icon_sfa_negotiation);
				intent.putExtra("Filter", managerResult);

				// 画面遷移
				libCommon.startActivityForResultChecked(
						activity, intent, 11, true);
			}
		}

		// 担当者選択クリアボタンのクラスです
		public class ManagerRejectClick implements View.OnClickListener {
			public String dispSort;

			public ManagerRejectClick(String dispSort) {
				this.dispSort = dispSort;
			}

			@Override
			public void onClick(View arg0) {
				hideKeyboard();
				// Blanks the manager item's value and text and hides that row's manager clear
				// button through applyManagerSelection.
				applyManagerSelection(dispSort, "", "");
			}
		}

		// KSユーザフィールド選択ボタン押下のクラスです
		public class KsUserSelectClick implements View.OnClickListener {
			public String dispSort;

			public KsUserSelectClick(String dispSort) {
				this.dispSort = dispSort;
			}

			@Override
			public void onClick(View arg0) {
				hideKeyboard();
				// プロジェクトIDを取得し、
				String projectId = getStatusValue();
				String projectName = getOptionName(projectId);
				// An empty project id is sent as "0". The project name is looked up before that, so
				// an empty id gives the not-specified text.
				if (projectId.isEmpty())
					projectId = "0";

				// プロジェクトメンバを選択します
				Intent intent = new Intent(SfaNegotiationEdit.this,
						SfaCmnSelectEntityActivity.class);
				// Unlike the customer, manager and goods pickers, this one gets no Filter. It gets
				// the project id and name, plus the user item's current display name as
				// SearchString. Request code 12 returns to applyKsUserSelection, even when the
				// returned id is empty.
				intent.putExtra("SelectType", 1);
				intent.putExtra("SingleSelect", true);
				intent.putExtra("IconResource", R.drawable.icon_sfa_negotiation);
				intent.putExtra("ProjectId", projectId);
				intent.putExtra("ProjectName", projectName);
				intent.putExtra("SearchString", getUserValue());
				intent.putExtra("DispSort", this.dispSort);

				// 画面遷移
				libCommon.startActivityForResultChecked(
						activity, intent, 12, true);
			}
		}

		// KSユーザフィールドクリアボタン押下のクラスです
		public class KsUserRejectClick implements View.OnClickListener {
			public String dispSort;

			public KsUserRejectClick(String dispSort) {
				this.dispSort = dispSort;
			}

			@Override
			public void onClick(View arg0) {
				hideKeyboard();
				// Empties the user item's value and alt value and hides its clear button.
				applyKsUserSelection(this.dispSort, "", "");
			}
		}

		// ここから商談商品イベントリスナ

		// 商品選択結果のクラスです
		public class GoodsRowTag {
			// 商談商品ID
			public String negotiationGoodsId = "";
			// 商品ID
			public String goodsId = "";
			// 商品履歴ID
			public String goodsHistoryId = "";
			// コンストラクタ
			public GoodsRowTag() {
				// A freshly added row starts with every id empty. The register step skips a goods
				// row whose goodsId is empty, so the row sends nothing until a goods item is
				// picked.
				negotiationGoodsId = "";
				goodsId = "";
				goodsHistoryId = "";
			}
			/**
			 * Used for rows loaded from the server. A non-empty negotiationGoodsId marks a stored
			 * line and is sent as negotiation_goods_id_N on register. New rows leave it empty, so
			 * that key is not sent for them.
			 */
			public GoodsRowTag(String negotiationGoodsId, String goodsId, String goodsHistoryId) {
				this.setNegotiationGoodsId(negotiationGoodsId);
				this.setGoodsId(goodsId);
				this.setGoodsHistoryId(goodsHistoryId);
			}
			// フィールド値取得
			public final String getGoodsId(){return goodsId;}
			public final String getGoodsHistoryId() {return goodsHistoryId;}
			public final String getNegotiationGoodsId(){return negotiationGoodsId;}
			// フィールド値設定
			public final void setGoodsId(String id){goodsId = id;}
			public final void setGoodsHistoryId(String id){goodsHistoryId = id;}
			public final void setNegotiationGoodsId(String id){negotiationGoodsId = id;}
		}

		// 商談商品選択ボタン押下のクラスです
		public class GoodsSelectClick implements View.OnClickListener {
			public View rowView;

			public GoodsSelectClick(View rowView) {
				this.rowView = rowView;
			}

			@Override
			public void onClick(View arg0) {
				hideKeyboard();
				// Remembers which row opened the picker. fillGoodsRow writes the chosen goods into
				// this row when request 35 returns and then clears it. Opening the picker from
				// another row first replaces it, so only the latest row receives the result.
				pendingGoodsRow = rowView;

				// 商品マスタを選択します
				Intent intent = new Intent(SfaNegotiationEdit.this,
						SfaCmnSelectEntityActivity.class);
				intent.putExtra("SelectType", 5);
				intent.putExtra("SingleSelect", true);
				intent.putExtra("IconResource", R.drawable.icon_sfa_negotiation);
				// Sends SelectType 5 and the last goods filter, and sets IsNegotiation to true.
				// Request code 35 leads to fillGoodsRow with the goods id, name, history id, cost
				// price and sales price.
				intent.putExtra("Filter", goodsResult);
				intent.putExtra("IsNegotiation", true);

				// 画面遷移
				libCommon.startActivityForResultChecked(
						activity, intent, 35, true);
			}
		}

		// 商品選択削除ボタン押下のクラスです
		public class GoodsRemoveClick implements View.OnClickListener {
			public View rowView;

			public GoodsRemoveClick(View rowView) {
				this.rowView = rowView;
			}

			@Override
			public void onClick(View v) {
				hideKeyboard();
				ConstraintLayout contentsLayout = activity.findViewById(R.id.sfa_negotiation_edit_goods_layout);
				// The neighbours are read before the removal. getChildAt returns null for index -1
				// or for an index past the end, so the first or last row yields a null neighbour
				// on that side.
				int index = contentsLayout.indexOfChild(this.rowView);
				View nextView = contentsLayout.getChildAt(index + 1);
				View prevView = contentsLayout.getChildAt(index - 1);

				// 子ビューから削除
				contentsLayout.removeView(this.rowView);

				// 制約の再構成
				if (contentsLayout.getChildCount() > 0) {
					// For a middle row, the following row is constrained below the preceding one
					// to close the gap. For example, removing B from rows A, B, C constrains C
					// directly below A.
					if (nextView != null && prevView != null) {
						libCommon.constrainViewBelow(
								contentsLayout, nextView, prevView);
					} else {
						// When the first or last row was removed, the current first child is
						// pinned to the top of the layout. Removing the first row makes the old
						// second row the new top. Removing the last row just re-pins the unchanged
						// first row.
						View firstView = contentsLayout.getChildAt(0);
						libCommon.constrainToLayout(
								contentsLayout, firstView);
					}
					// 最終行のビューを保持します
					lastGoodsView = contentsLayout.getChildAt(contentsLayout
							.getChildCount() - 1);
				}
			}
		}

		// 数量のフォーカス変更時に行を再計算します
		public class QuantityFocusListener implements View.OnFocusChangeListener {
			public View rowView;

			public QuantityFocusListener(View rowView) {
				this.rowView = rowView;
			}

			@Override
			public void onFocusChange(View arg0, boolean hasFocus) {
				// Runs on both gaining and losing focus, because hasFocus is ignored. Leaving the
				// quantity field therefore refreshes the row's totals.
				updateGoodsTotals(this.rowView);
			}
		}

		// 販売価格のフォーカス変更時に行を再計算します
		public class SalesPriceFocusListener implements View.OnFocusChangeListener {
			public View rowView;

			public SalesPriceFocusListener(View rowView) {
				this.rowView = rowView;
			}

			@Override
			public void onFocusChange(View arg0, boolean hasFocus) {
				// Same recalculation as for quantity, triggered when focus enters or leaves the
				// sales price field.
				updateGoodsTotals(this.rowView);
			}
		}

		// 商品ExRowの商品確定
		public final void fillGoodsRow(String goodsId, String goodsName, String goodsHistoryId, String standardPrice,
								  String salesPrice) {
			// Does nothing when no row is pending. Otherwise the chosen ids are stored in the
			// row's existing tag.
			if (pendingGoodsRow != null) {
				// タグに商品IDを設定
				GoodsRowTag goodsTag = (GoodsRowTag) pendingGoodsRow.getTag();
				goodsTag.setGoodsId(goodsId);
				goodsTag.setGoodsHistoryId(goodsHistoryId);
				pendingGoodsRow.setTag(goodsTag);
				// 画面へ情報を設定
				((TextView) pendingGoodsRow
						.findViewById(R.id.sfa_report_edit_goods_list_name))
						.setText(goodsName);
				((EditText) pendingGoodsRow
						.findViewById(R.id.sfa_report_edit_goods_list_quantity))
						.setText("");
				// The picker's price is stored in labelled form, with the standard_price prefix
				// and suffix. For example, prefix P and suffix S turn "1200" into "P1200S".
				// updateGoodsTotals and the register step strip these again with unformatPrice.
				// Quantity, totals, margin and rate are cleared, and the sales price is set raw,
				// so values from the previous goods do not linger.
				String standardPriceValue = formatPriceLabel("standard_price", standardPrice);
				((TextView) pendingGoodsRow
						.findViewById(R.id.sfa_report_edit_goods_list_standardprice))
						.setText(standardPriceValue);
				((EditText) pendingGoodsRow
						.findViewById(R.id.sfa_report_edit_goods_list_salesprice))
						.setText(salesPrice);
				((TextView) pendingGoodsRow
						.findViewById(R.id.sfa_report_edit_goods_list_totalprice))
						.setText("");
				((TextView) pendingGoodsRow
						.findViewById((R.id.sfa_report_edit_goods_list_grossmargin)))
						.setText("");
				((TextView) pendingGoodsRow
						.findViewById((R.id.sfa_report_edit_goods_list_rate)))
						.setText("");

				pendingGoodsRow = null;
			}
		}

		// 商品行の更新
		@SuppressLint("SetTextI18n")
		public final void updateGoodsTotals(final View rowView) {
			// 数量
			String quantity = "";
			// Each of the three inputs is parsed the same way. A blank or unparsable field leaves
			// its string empty, which later blanks the derived fields, while the BigDecimal stays
			// zero.
			BigDecimal quantityDec = BigDecimal.ZERO;
			EditText quantityText = rowView.findViewById(R.id.sfa_report_edit_goods_list_quantity);
			String quantityValue = quantityText.getText().toString();
			// Commas are removed only from the quantity. The sales price below is parsed exactly
			// as typed.
			quantityValue = quantityValue.replace(",", "");
			if (!quantityValue.equals("")) {
				quantity = quantityValue;
				try {
					quantityDec = new BigDecimal(quantity);
				} catch (Exception ex) {
					// A parse failure empties the string, so the totals branch below is skipped
					// for this row.
					quantity = "";
				}
			}
			// 標準価格
			String standardPrice = "";
			BigDecimal standardPriceDec = BigDecimal.ZERO;
			TextView standardPriceText = rowView.findViewById(R.id.sfa_report_edit_goods_list_standardprice);
			String standardPriceValue = standardPriceText.getText().toString();
			if (!standardPriceValue.equals("")) {
				// The standard price is shown with its label, so the prefix, the suffix and commas
				// are stripped before parsing.
				standardPrice = unformatPrice("standard_price", standardPriceValue);
				try {
					standardPriceDec = new BigDecimal(standardPrice);
				} catch (Exception ex) {
					standardPrice = "";
				}
			}
			// 販売価格
			String salesPrice = "";
			BigDecimal salesPriceDec = BigDecimal.ZERO;
			EditText salesPriceText = rowView.findViewById(R.id.sfa_report_edit_goods_list_salesprice);
			String salesPriceValue = salesPriceText.getText().toString();
			if (!salesPriceValue.equals("")) {
				salesPrice = salesPriceValue;
				try {
					salesPriceDec = new BigDecimal(salesPrice);
				} catch (Exception ex) {
					// An unparsable sales price counts as missing, the same as an empty field.
					salesPrice = "";
				}
			}
			// 小計を算出
			if (!quantity.equals("") && !standardPrice.equals("") && !salesPrice.equals("")) {
				// 通貨表現形式の編集
				DecimalFormat format = new DecimalFormat("#,###.##;-#,###.##");

				// 数量と販売価格から小計を算出
				BigDecimal totalPrice = quantityDec.multiply(salesPriceDec);
				// Example: quantity 3 and sales price 1200 give 3600. The pattern "#,###.##" turns
				// this into "3,600", keeping up to two decimals and dropping trailing zeros, and
				// the total_price prefix and suffix are then added.
				String totalPriceValue = format.format(totalPrice);
				totalPriceValue = formatPriceLabel("total_price", totalPriceValue);
				((TextView) rowView
						.findViewById(R.id.sfa_report_edit_goods_list_totalprice))
						.setText(totalPriceValue);

				// 粗利を算出
				BigDecimal grossMargin = (salesPriceDec.subtract(standardPriceDec)).multiply(quantityDec);
				// Margin is (sales - standard) × quantity. With standard price 1000, the example
				// gives (1200 - 1000) × 3 = 600, shown as "600" with the gross_margin affixes. A
				// negative margin uses the "-" subpattern.
				String grossMarginValue = format.format(grossMargin);
				grossMarginValue = formatPriceLabel("gross_margin", grossMarginValue);
				((TextView) rowView
						.findViewById(R.id.sfa_report_edit_goods_list_grossmargin))
						.setText(grossMarginValue);

				// 粗利率を算出（小計が0の場合は0.00%とします）
				BigDecimal rate = new BigDecimal(0);
				// Quantity and sales price are both nonzero here, so totalPrice is nonzero and the
				// division cannot fail on zero.
				if (quantityDec.compareTo(BigDecimal.ZERO) != 0 && salesPriceDec.compareTo(BigDecimal.ZERO) != 0) {
					format = new DecimalFormat("#,##0.00;-#,##0.00");
					// The rate is margin / total, rounded half-up to 4 places and then multiplied
					// by 100. Example: 600 / 3600 = 0.16666… rounds to 0.1667, which becomes
					// 16.6700 and is formatted "#,##0.00" as "16.67%". This pattern always shows
					// two decimals, unlike the money pattern above.
					rate = grossMargin.divide(totalPrice, 4, BigDecimal.ROUND_HALF_UP);
					rate = rate.multiply(new BigDecimal("100"));
					String rateValue = format.format(rate);
					rateValue = String.format("%s%%", rateValue);
					((TextView) rowView
							.findViewById(R.id.sfa_report_edit_goods_list_rate))
							.setText(rateValue);
				} else {
					((TextView) rowView
							.findViewById(R.id.sfa_report_edit_goods_list_rate))
							.setText("0.00%");
				}
			} else {
				((TextView) rowView
						.findViewById(R.id.sfa_report_edit_goods_list_totalprice))
						.setText("");
				((TextView) rowView
						.findViewById(R.id.sfa_report_edit_goods_list_grossmargin))
						.setText("");
				((TextView) rowView
						.findViewById(R.id.sfa_report_edit_goods_list_rate))
						.setText("");
			}
		}

		// 商品の追加イベント
		@SuppressLint("InflateParams")
		public final void bindAddGoodsButton() {
			// A flag value of 1 hides the add button. Any other value binds the handler that
			// appends an empty goods row.
			int hideNGoods = data.getHideNGoods();
			if (hideNGoods != 1) {

				Button addManagerButton = activity.findViewById(R.id.sfa_negotiation_edit_addgoods);
				addManagerButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						hideKeyboard();

						// ビューを1行分追加
						ConstraintLayout parentView = activity.findViewById(R.id.sfa_negotiation_edit_goods_layout);
						// The row is inflated without a parent. Its layout params are supplied at
						// addView instead.
						LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
						View exRowView = layoutInflater.inflate(
								R.layout.sfa_report_edit_goods_list, null);

						// タグに商品IDを設定
						GoodsRowTag goodsTag = new GoodsRowTag();
						exRowView.setTag(goodsTag);

						// 画面へ情報を設定
						((TextView) exRowView.findViewById(R.id.sfa_report_edit_goods_list_title)).setText(data.getGoodsNameValue());
						Button selectButton = exRowView.findViewById(R.id.sfa_report_edit_goods_list_select);
						selectButton.setOnClickListener(new GoodsSelectClick(exRowView));
						Button removeButton = exRowView.findViewById(R.id.sfa_report_edit_goods_list_remove);
						removeButton.setOnClickListener(new GoodsRemoveClick(exRowView));
						((TextView) exRowView.findViewById(R.id.sfa_report_edit_goods_list_title_quantity)).setText(data.getQuantityValue());
						EditText quantity = exRowView.findViewById(R.id.sfa_report_edit_goods_list_quantity);
						quantity.setOnFocusChangeListener(new QuantityFocusListener(exRowView));
						((TextView) exRowView.findViewById(R.id.sfa_report_edit_goods_list_title_standardprice)).setText(data.getStandardPriceValue());
						((TextView) exRowView.findViewById(R.id.sfa_report_edit_goods_list_title_salesprice)).setText(data.getSalesPriceValue());
						EditText salesPrice = exRowView.findViewById(R.id.sfa_report_edit_goods_list_salesprice);
						salesPrice.setOnFocusChangeListener(new SalesPriceFocusListener(exRowView));
						((TextView) exRowView.findViewById(R.id.sfa_report_edit_goods_list_title_totalprice)).setText(data.getTotalPriceValue());
						((TextView) exRowView.findViewById(R.id.sfa_report_edit_goods_list_title_grossmargin)).setText(data.getGrossMarginValue());
						((TextView) exRowView.findViewById(R.id.sfa_report_edit_goods_list_title_rate)).setText(data.getRateValue());
						// Width 0 in a ConstraintLayout means the width is set by the constraints
						// libCommon applies, not by the row's content.
						ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);

						// 子ビューに追加し位置を設定
						if(parentView.getChildCount() > 0) {
							// ConstraintLayout constraints refer to view ids, so each new row
							// needs a unique generated id before it is constrained.
							exRowView.setId(ViewCompat.generateViewId());
							parentView.addView(exRowView, params);
							// With existing rows, the new row chains below lastGoodsView. In an
							// empty layout, it is pinned to the layout top instead.
							libCommon.constrainViewBelow(parentView, exRowView, lastGoodsView);
						} else {
							exRowView.setId(ViewCompat.generateViewId());
							parentView.addView(exRowView, params);
							libCommon.constrainToLayout(parentView, exRowView);
						}

						// 追加した行を最終行として保持します
						lastGoodsView = exRowView;

						// 再構成を指示します
						parentView.invalidate();
					}
				});
			} else {
				// 商品追加ボタンを非表示にします
				Button addGoodsButton = activity.findViewById(R.id.sfa_negotiation_edit_addgoods);
				// Hidden rather than removed, so the view still exists for later lookups.
				addGoodsButton.setVisibility(View.GONE);
			}
		}

		//ここまで商談商品イベントリスナ

		// ここから商談担当者イベントリスナ

		// 商談担当者選択のクラスです
		public class ManagerRowTag {
			// 商談担当者ID
			public String negotiationManagerId = "";
			// 担当者ID
			public String managerId = "";
			// 担当者履歴ID
			public String managerHistoryId = "";
			// コンストラクタ
			public ManagerRowTag() {
				// An empty managerId makes the register step skip the row even if a name is shown.
				negotiationManagerId = "";
				managerId = "";
				managerHistoryId = "";
			}
			/**
			 * Loaded rows carry the stored negotiation manager id, which is sent back as
			 * negotiation_manager_id_N.
			 */
			public ManagerRowTag(String negotiationManagerId, String managerId, String managerHistoryId) {
				this.setNegotiationManagerId(negotiationManagerId);
				this.setManagerId(managerId);
				this.setManagerHistoryId(managerHistoryId);
			}
			// フィールド値取得
			public String getNegotiationManagerId() {return negotiationManagerId;}
			public String getManagerId() {return managerId;}
			public String getManagerHistoryId() {return managerHistoryId;}
			// フィールド値設定
			public void setNegotiationManagerId(String id) {negotiationManagerId = id;}
			public void setManagerId(String id) {managerId = id;}
			public void setManagerHistoryId(String id) {managerHistoryId = id;}
		}

		// 担当者ExRow 担当者確定時
		public final void fillManagerRow(String managerId, String managerName, String managerHistoryId) {
			// Does nothing without a pending row. Only the tag ids and the name text change; the
			// role spinner keeps its current selection.
			if (pendingManagerRow != null) {
				// タグに担当者IDを設定
				ManagerRowTag managerTag = (ManagerRowTag) pendingManagerRow.getTag();
				managerTag.setManagerId(managerId);
				managerTag.setManagerHistoryId(managerHistoryId);
				pendingManagerRow.setTag(managerTag);
				// 画面へ情報を設定
				((TextView) pendingManagerRow
						.findViewById(R.id.sfa_report_edit_manager_list_name))
						.setText(managerName);

				// 初期化
				pendingManagerRow = null;
			}
		}

		// 担当者選択ボタン押下のクラスです
		public class ManagerSelectClick implements View.OnClickListener {
			public View rowView;

			public ManagerSelectClick(View rowView)
			{
				this.rowView = rowView;
			}

			@Override
			public void onClick(View arg0) {
				hideKeyboard();
				// Marks this row as the target for request 25. fillManagerRow consumes it and
				// clears it.
				pendingManagerRow = rowView;

				// 担当者マスタを選択します
				Intent intent = new Intent(SfaNegotiationEdit.this,
						SfaCmnSelectEntityActivity.class);
				intent.putExtra("SelectType", 4);
				intent.putExtra("SingleSelect", true);
				intent.putExtra("IconResource",
						R.drawable.icon_sfa_negotiation);
				// Uses SelectType 4, the same as the single manager item, and shares the
				// managerResult filter with it.
				intent.putExtra("Filter", managerResult);

				// 画面遷移
				libCommon.startActivityForResultChecked(
						activity, intent, 25, true);
			}
		}

		// 担当者ExRow担当者選択削除ボタン押下のクラスです
		public class ManagerRemoveClick implements View.OnClickListener {
			public View rowView;

			public ManagerRemoveClick(View rowView) {
				this.rowView = rowView;
			}

			@Override
			public void onClick(View v) {
				hideKeyboard();
				ConstraintLayout contentsLayout = activity.findViewById(R.id.sfa_negotiation_edit_manager_layout);
				// Follows the same neighbour and constraint logic as goods-row removal, but for
				// the manager layout and lastManagerView.
				int index = contentsLayout.indexOfChild(this.rowView);
				View nextView = contentsLayout.getChildAt(index + 1);
				View prevView = contentsLayout.getChildAt(index - 1);

				// 子ビューから削除
				contentsLayout.removeView(this.rowView);

				// 制約の再構成
				if (contentsLayout.getChildCount() > 0) {
					// A middle row's successor is chained below its predecessor.
					if (nextView != null && prevView != null) {
						libCommon.constrainViewBelow(
								contentsLayout, nextView, prevView);
					} else {
						// At an edge, the remaining first row is re-pinned to the layout top.
						View firstView = contentsLayout.getChildAt(0);
						libCommon.constrainToLayout(
								contentsLayout, firstView);
					}
					// 最終行のビューを保持します
					lastManagerView = contentsLayout.getChildAt(contentsLayout
							.getChildCount() - 1);
				}
			}
		}

		// 選択中の担当者行を保持します
		public View pendingManagerRow = null;

		// 商談ExRow担当者を追加します
		@SuppressLint("InflateParams")
		public final void bindAddManagerButton() {
			// A flag value of 1 hides the add-manager button. Any other value binds the handler
			// that appends a manager row.
			int hideNManager = data.getHideNManager();
			if (hideNManager != 1) {

				// 追加ボタン押下時の処理
				Button addManagerButton = activity.findViewById(R.id.sfa_negotiation_edit_addmanager);
				addManagerButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						hideKeyboard();

						// ビューを1行分追加
						ConstraintLayout parentView = activity.findViewById(R.id.sfa_negotiation_edit_manager_layout);
						LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
						View exRowView = layoutInflater.inflate(
								R.layout.sfa_report_edit_manager_list, null);

						// タグに担当者IDを設定
						ManagerRowTag managerTag = new ManagerRowTag();
						exRowView.setTag(managerTag);

						// 画面へ情報を設定
						((TextView) exRowView.findViewById(R.id.sfa_report_edit_manager_list_title_manager)).setText(data.getManagerNameValue());
						Button selectButton = exRowView.findViewById(R.id.sfa_report_edit_manager_list_select);
						selectButton.setOnClickListener(new ManagerSelectClick(exRowView));
						Button removeButton = exRowView.findViewById(R.id.sfa_report_edit_manager_list_remove);
						removeButton.setOnClickListener(new ManagerRemoveClick(exRowView));
						((TextView) exRowView.findViewById(R.id.sfa_report_edit_manager_list_title_role)).setText(data.getRoleValue());
						Spinner roleSpinner = exRowView.findViewById(R.id.sfa_report_edit_manager_list_role);
						ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(
								activity, android.R.layout.simple_spinner_item);
						spinnerAdapter.setDropDownViewResource(
								R.layout.common_dropdown_item);
						// Roles are ordered by sortOrder. Position i takes the role whose
						// sortOrder equals i, and a position with no such role is skipped. For
						// example, sort orders 0, 1 and 3 in a list of three add only the first
						// two roles. findNameById later maps a spinner position back by sortOrder,
						// which lines up only when sort orders run 0..n-1 without gaps.
						List<Member> rules = data.getRoles();
						for (int i = 0; i < rules.size(); i++) {
							Member roleMember = null;
							for (int j = 0; j < rules.size(); j++) {
								if (rules.get(j).getSortOrder() == i) {
									roleMember = rules.get(j);
									break;
								}
							}
							if (roleMember != null) {
								spinnerAdapter.add(roleMember.getName());
							}
						}
						roleSpinner.setAdapter(spinnerAdapter);
						// New rows start on the first role.
						roleSpinner.setSelection(0);
						ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);

						// 子ビューに追加し位置を設定
						if(parentView.getChildCount() > 0) {
						    exRowView.setId(ViewCompat.generateViewId());
							parentView.addView(exRowView, params);
                            // Same chaining rule as for goods rows, anchored on lastManagerView.
                            libCommon.constrainViewBelow(parentView, exRowView, lastManagerView);
						} else {
							exRowView.setId(ViewCompat.generateViewId());
							parentView.addView(exRowView, params);
                            libCommon.constrainToLayout(parentView, exRowView);
						}

						// 追加した行を最終行として保持します
						lastManagerView = exRowView;

						// 再構成を指示します
						parentView.invalidate();
					}
				});
			} else {
				// 担当者追加ボタンを非表示にします
				Button addManagerButton = activity.findViewById(R.id.sfa_negotiation_edit_addmanager);
				addManagerButton.setVisibility(View.GONE);
			}
		}
		//ここまで商談担当者イベントリスナ

		//戻るボタン押下イベント
		public final void bindBackButton() {
			Button backButton = activity.findViewById(R.id.button_back);
			// ボタン押下時の処理
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					hideKeyboard();
					// Finishing here returns the default cancel result set in the constructor.
					activity.finish();
				}
			});
		}

		// 確定ボタン
		public Button registerButton = null;
		/**
		 * Bottom row of the manager list and the anchor for the next added row. renderManagerRows,
		 * the add handler and row removal all update it.
		 */
		public View lastManagerView = null;
		/**
		 * Bottom row of the goods list, updated the same way by renderGoodsRows, the goods add
		 * handler and goods removal.
		 */
		public View lastGoodsView = null;

		// 確定ボタン押下イベント
		public final void bindRegisterButton() {
			// リスナの設定
			registerButton = activity.findViewById(R.id.button_register);
			// Validation and collection happen in one pass. Form items come first, then manager
			// rows, then goods rows. The request is sent only if neither the form helper nor the
			// goods checks produced a message.
			registerButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					hideKeyboard();
					// エラーメッセージのクリア
					formHelper.clearMessages();

					// 項目インデックスのリセット
					formHelper.resetItemIndex();

					// Collects goods-row input errors, joined by newlines. Form item errors stay
					// in formHelper and are read with getMessages at the end.
					String errMessage = "";
					// サーバに渡すパラメータの設定
					LinkedHashMap<String, String> params = new LinkedHashMap<>();
					// 項目
					// フォーム項目のレイアウトを取得します
					ConstraintLayout formLayout = activity.findViewById(
							R.id.sfa_negotiation_edit_items_layout);
					// フォーム項目の個数を取得します
					int count = formLayout.getChildCount();
					// FormViewグループに対するエラーチェック
					for (int k = 0; k < count; k++) {
						// 該当項目ビューを取得します
						View itemView = formLayout.getChildAt(k);
						// 項目情報がセットされていない時は読み飛ばします
						FormViewBuilder.FormItem target = (FormViewBuilder.FormItem) itemView.getTag();
						// Views without a FormItem tag, such as group headers and dividers, are
						// skipped.
						if (target == null)
							continue;
						// 項目情報を更新してから、入力チェックを行います
						formHelper.readValue(itemView, target);
						// The value is read from the view before validation. Only items that pass
						// add their parameters. A failing item records its message in formHelper
						// and adds nothing.
						if (formHelper.validateItem(target, "")) {
							// サーバに渡すパラメータを確定します
							Map<String, String> itemParams = formHelper.buildRequestParams(target);
							for (Map.Entry<String, String> entry : itemParams.entrySet()) {
								// The LinkedHashMap keeps insertion order. If two items produce
								// the same key, the later one replaces the earlier value in place.
								params.put(entry.getKey(), entry.getValue());
							}
						}
					}
					// 担当者
					if (data.getHideNManager() != 1) {
						ConstraintLayout managerLayout = activity.findViewById(R.id.sfa_negotiation_edit_manager_layout);
						int countManager = managerLayout.getChildCount();
						// count_of_manager is the number of row views, including empty ones, while
						// the numbered keys count only rows with a picked manager. For example,
						// three rows with the middle one empty send count_of_manager 3 with keys
						// _1 and _2.
						params.put("count_of_manager", String.valueOf(countManager));
						int managerNo = 0;
						for (int k = 0; k < countManager; k++) {
							ConstraintLayout exRowView = (ConstraintLayout) managerLayout.getChildAt(k);
							String managerName = ((TextView) exRowView.findViewById(R.id.sfa_report_edit_manager_list_name)).getText().toString();
							// Rows with no displayed manager name are skipped without a number.
							if (managerName.equals("")) {
								continue;
							}
							// The spinner position is turned into a role id by findNameById.
							// Position -1, meaning no selection, sends an empty role_id.
							int roleId = ((Spinner) exRowView.findViewById(R.id.sfa_report_edit_manager_list_role)).getSelectedItemPosition();
							ManagerRowTag managerTag = (ManagerRowTag) exRowView.getTag();
							if (managerTag != null && !managerTag.getManagerId().equals("")) {
								managerNo++;
								if (!managerTag.getNegotiationManagerId().equals("")) {
									// Only stored rows send their negotiation manager id.
									params.put("negotiation_manager_id_" + managerNo, managerTag.getNegotiationManagerId());
								}
								params.put("manager_id_" + managerNo, managerTag.getManagerId());
								params.put("manager_history_id_" + managerNo, managerTag.getManagerHistoryId());
								params.put("role_id_" + managerNo, findNameById(data.getRoles(), roleId));
							}
						}
					}
					// 商品
					if (data.getHideNGoods() != 1) {
						String errMessage2 = "";
						ConstraintLayout goodsLayout = activity.findViewById(R.id.sfa_negotiation_edit_goods_layout);
						int countGoods = goodsLayout.getChildCount();
						// As with managers, count_of_goods counts every row view, while goodsNo
						// numbers only the valid rows that have a picked goods item.
						params.put("count_of_goods", String.valueOf(countGoods));
						int goodsNo = 0;
						for (int k = 0; k < countGoods; k++) {
							boolean isErr = false;
							ConstraintLayout exRowView = (ConstraintLayout) goodsLayout.getChildAt(k);
							String quantity = ((EditText) exRowView.findViewById(R.id.sfa_report_edit_goods_list_quantity)).getText().toString();
							// The row label starts at 1 because of k + 1. A non-empty result from
							// formatHalfWidthError is treated as an input error for that row.
							errMessage2 = XmlParser.formatHalfWidthError((k + 1) + "\u756a\u76ee\u306e\u5546\u54c1\u306e\u6570\u91cf", quantity, data.getQuantityName());
							if (!errMessage2.equals("")) {
								if (!errMessage.toString().equals("")) {
									errMessage += "\n";
								}
								errMessage += errMessage2;
								isErr = true;
							}
							String salesPrice = ((EditText) exRowView.findViewById(R.id.sfa_report_edit_goods_list_salesprice)).getText().toString();
							// The sales price gets the same check, so one row can add two error
							// lines.
							errMessage2 = XmlParser.formatHalfWidthError((k + 1) + "\u756a\u76ee\u306e\u5546\u54c1\u306e\u8ca9\u58f2\u4fa1\u683c", salesPrice, data.getSalesPriceName());
							if (!errMessage2.equals("")) {
								if (!errMessage.toString().equals("")) {
									errMessage += "\n";
								}
								errMessage += errMessage2;
								isErr = true;
							}
							// A row with an error sends no parameters. Since errMessage is then
							// non-empty, nothing is submitted anyway.
							if (!isErr) {
								GoodsRowTag goodsTag = (GoodsRowTag) exRowView.getTag();
								if (goodsTag != null && !goodsTag.getGoodsId().equals("")) {
									goodsNo ++;
									quantity = ((EditText) exRowView.findViewById(R.id.sfa_report_edit_goods_list_quantity)).getText().toString();
									salesPrice = ((EditText) exRowView.findViewById(R.id.sfa_report_edit_goods_list_salesprice)).getText().toString();
									String standardPrice = ((TextView) exRowView.findViewById(R.id.sfa_report_edit_goods_list_standardprice)).getText().toString();
									// Quantity and sales price are sent as typed, while the
									// standard price has its label and commas stripped.
									standardPrice = unformatPrice("standard_price", standardPrice);
									if (!goodsTag.getNegotiationGoodsId().equals("")) {
										params.put("negotiation_goods_id_" + goodsNo, goodsTag.getNegotiationGoodsId());
									}
									params.put("goods_id_" + goodsNo, goodsTag.getGoodsId());
									params.put("goods_history_id_" + goodsNo, goodsTag.getGoodsHistoryId());
									params.put("goods_quantity_" + goodsNo, quantity);
									params.put("goods_sales_price_" + goodsNo, salesPrice);
									params.put("goods_standard_price_" + goodsNo, standardPrice);
								}
							}
						}
					}
					// 全項目共通のエラーメッセージを取得します
					String fieldsMessage = formHelper.getMessages();
					if (fieldsMessage.equals("") && errMessage.toString().equals("") ) {
						// バリデーションチェックOKのとき、サーバへの更新処理を始めます
						// 商談IDをセットします
						if (!title.equals(""))
							params.put("negotiation_id", title);
						// ロックバージョンをセットします
						if (!data.getLockVersion().equals(""))
							params.put("lock_version", data.getLockVersion());
						// 確定ボタンを無効化します
						setRegisterEnabled(false);
						// 登録処理を開始します
						if (getSaveTask(SfaNegotiationEdit.this) != null)
							getSaveTask(SfaNegotiationEdit.this).cancel(true);
						// Any earlier upload is cancelled and cleared before the new task is
						// stored, so the back-key handler can reach the current task. The register
						// button stays disabled until SaveTask re-enables it on a server error or
						// the screen finishes.
						setSaveTask(SfaNegotiationEdit.this, null);
						registerUrl = activity.getText(R.string.url_sfa_negotiation_register).toString();
						// The register URL comes from a string resource and is completed by
						// libCommon.buildUrl.
						registerUrl = libCommon.buildUrl(registerUrl);
						setSaveTask(SfaNegotiationEdit.this, new SaveTask(activity, registerUrl, params));
						// execute gets no arguments; the task uses the URL and parameters passed
						// to its constructor.
						getSaveTask(SfaNegotiationEdit.this).execute();
					} else {
						// 入力エラーが出たとき、トーストでエラーメッセージを表示します
						Toast.makeText(activity, fieldsMessage + errMessage, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}

		// 各種イベントリスナー
		// 集計ボタンを設定します
		public final void bindSummationButton() {
			// ボタンの設定します
			Button summationButton = activity.findViewById(R.id.sfa_negotiation_edit_setsumation);
			// 集計先の項目を取得します
			View totalProbItem = findItemView("4", "106");
			// The sum targets are the items with code "4" and group types "106" and "130". The
			// button stays visible only when the goods section is shown and at least one target
			// exists.
			View totalGrossMarginItem = findItemView("4", "130");
			boolean saTotal = (totalProbItem != null || totalGrossMarginItem != null);
			if (data.getHideNGoods() != 1 && saTotal) {
				// ボタン押下時の処理
				summationButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						hideKeyboard();
						// Recomputes both sums from the rows' current total and margin texts.
						updateSummaryTotals();
					}
				});
			} else {
				// 集計先の項目が存在しない場合は非表示にします
				summationButton.setVisibility(View.GONE);
			}
		}

		// ここまで各種イベントリスナー

		// プロジェクト項目の値を取得します
		public final String getStatusValue() {
			// Second value of the item with code "4" and group type "1", or "" when that item is
			// absent.
			View item = findItemView("4", "1");
			return item != null ? ((FormViewBuilder.FormItem) item.getTag())
					.getValue2() : "";
		}

		// 担当者を取得します
		public final String getUserValue() {
			// Alt value, the displayed name, of the item with code "4" and group type "117", or ""
			// when it is absent.
			View item = findItemView("4", "117");
			return item != null ? ((FormViewBuilder.FormItem) item.getTag())
					.getAltValue() : "";
		}

		// プロジェクトIDから、プロジェクト名を取得します
		public final String getOptionName(String key) {
			// An empty key gives the not-specified text. A key matching no project gives "".
			// Otherwise the project list is searched by position and the name at the matching
			// position is returned.
			if (!key.equals("")) {
				int endCount = data.getProjects().size();
				for (int i = 0; i < endCount; i++) {
					String value = data.getProjectIdAt(i);
					if (value.equals(key)) {
						return data.getProjectNameAt(i);
					}
				}
			} else {
				return activity.getString(R.string.common_notspecified);
			}
			return "";
		}

		// 顧客選択処理の折り返しです
		public final void applyCustomerSelection(String dispSort, String id,
				String name, String historyId) {
			// Locates the item row by column index. When none matches, the selection is dropped
			// silently.
			View rowView = findRowByKey(dispSort);
			if (rowView != null) {
				FormViewBuilder.FormItem item = (FormViewBuilder.FormItem) rowView
						.getTag();
				// The id goes into the value and the name into the alt value, which readValue and
				// the register step later read.
				item.setValue(id);
				item.setAltValue(name);
				TextView valueText = (TextView) rowView
						.findViewById(R.id.custom_value);
				valueText.setText(name);
				// The clear button is taken from the first item with code "4" and this item's
				// group type. It is shown only while an id is set.
				Button clearButton = (Button) findItemView("4",
						item.getGroupType()).findViewById(
						R.id.custom_customer_reject);
				clearButton.setVisibility(id.equals("") ? View.GONE
						: View.VISIBLE);
			}
		}

		// 担当者選択処理の折り返しです
		public void applyManagerSelection(String dispSort, String id,
				String name) {
			View rowView = findRowByKey(dispSort);
			if (rowView != null) {
				FormViewBuilder.FormItem item = (FormViewBuilder.FormItem) rowView
						.getTag();
				// Stores the id and the display name on the item before updating the visible text.
				item.setValue(id);
				item.setAltValue(name);
				TextView valueText = (TextView) rowView
						.findViewById(R.id.custom_value);
				valueText.setText(name);
				// This button is searched within the edited row, so that row's manager clear
				// button is the one toggled.
				Button clearButton = (Button) rowView.findViewById(R.id.custom_manager_reject);
				clearButton.setVisibility(id.equals("") ? View.GONE
						: View.VISIBLE);
			}
		}

		// KSユーザ選択処理の折り返しです
		public final void applyKsUserSelection(String dispSort, String id, String name) {
			// Same update for the user item. The clear button is looked up inside the edited row
			// itself.
			View rowView = findRowByKey(dispSort);
			if (rowView != null) {
				FormViewBuilder.FormItem item = (FormViewBuilder.FormItem) rowView
						.getTag();
				item.setValue(id);
				item.setAltValue(name);
				TextView valueText = (TextView) rowView
						.findViewById(R.id.custom_value);
				valueText.setText(name);
				Button clearButton = (Button) rowView.findViewById(R.id.custom_ksuser_reject);
				clearButton.setVisibility(id.equals("") ? View.GONE
						: View.VISIBLE);
			}
		}

		// フィールド選択の値を取得します
		public final String getFieldValueAt(int index) {
			// Choice label at the given position in the item with code "4" and group type "109",
			// or "" when that item is absent. The spinner listener in bindItemButtons compares it
			// against "9" and "10".
			View item = findItemView("4", "109");
			return item != null ? ((FormViewBuilder.FormItem) item.getTag())
					.getChoiceLabel(index) : "";
		}

		// 保留中の商品ビューを退避します
		public View pendingGoodsRow = null;

		// 商品行を構築します
		@SuppressLint("InflateParams")
		public final void renderGoodsRows(List<NegotiationForm.GoodsEntry> goodsds) {
			// The divider and section header are added whenever the section is visible. Rows are
			// added only when a list is given.
			int hideNGoods = data.getHideNGoods();
			if (hideNGoods != 1) {
				// セクション名領域のビューを取得します
				ConstraintLayout sectionLayout = activity.findViewById(R.id.sfa_negotiation_edit_goods_title);
				// セクション名領域のレイアウトパラメータを生成します
				ViewGroup.LayoutParams instLayoutParams = new ViewGroup.LayoutParams(
						0, 1);
				ViewGroup.LayoutParams groupLayoutParams = new ViewGroup.LayoutParams(
						0, ViewGroup.LayoutParams.WRAP_CONTENT);
				// 区切り線を作成して画面に追加します
				LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				View instView = layoutInflater.inflate(R.layout.common_divider,
						null);
				instView.setId(ViewCompat.generateViewId());
				sectionLayout.addView(instView, instLayoutParams);
				libCommon.constrainToLayout(sectionLayout,
						instView);
				// 該当セクションに対するビューを構築し、画面に追加します （区切り線の下部に表示します）
				View sectionView = formHelper.createGroupView(layoutInflater, "\u5546\u8ac7\u5546\u54c1");
				// Without a header view, only the divider is shown.
				if (sectionView != null) {
					sectionView.setId(ViewCompat.generateViewId());
					sectionLayout.addView(sectionView,
							groupLayoutParams);
					libCommon.constrainViewBelow(
							sectionLayout, sectionView, instView);
				}
				// 行の挿入先レイアウトを取得します
				ConstraintLayout contentsLayout = activity.findViewById(R.id.sfa_negotiation_edit_goods_layout);
				// リストがないなら以後の処理は行いません
				if (goodsds == null)
					return;
				// 構築に用いるレイアウトを準備します
				ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
						0, ViewGroup.LayoutParams.WRAP_CONTENT);
				GoodsRowTag goodsTag = null;

				// Entries are placed by their own index, not by list order. Position i takes the
				// first entry whose getIndex equals i. For example, indices 0, 2, 1 render in the
				// order 0, 1, 2. An entry whose index is not in 0..size-1, or that repeats an
				// index, is not shown.
				for (int i = 0; i < goodsds.size(); i++) {
					// i番目の項目を検出します
					NegotiationForm.GoodsEntry goods = null;
					for (int j = 0; j < goodsds.size(); j++) {
						if (goodsds.get(j).getIndex() == i) {
							goods = goodsds.get(j);
							break;
						}
					}
					// 該当商品が存在しない場合は読み飛ばします
					if (goods == null)
						continue;

					// ExRowを作成してID、タグを設定
					View goodsView = layoutInflater.inflate(
							R.layout.sfa_report_edit_goods_list, null);
					// The tag carries the stored ids, so the register step sends this line back
					// with its negotiation goods id.
					goodsTag = new GoodsRowTag(
							goods.getNegotiationGoodsId(), goods.getGoodsId(), goods.getGoodsHistoryId()
					);
					goodsView.setTag(goodsTag);

					// 画面へ情報を設定
					((TextView) goodsView.findViewById(R.id.sfa_report_edit_goods_list_name)).setText(goods.getGoodsName());
					((TextView) goodsView.findViewById(R.id.sfa_report_edit_goods_list_title)).setText(data.getGoodsNameValue());
					Button selectButton = (Button) goodsView.findViewById(R.id.sfa_report_edit_goods_list_select);
					selectButton.setOnClickListener(new GoodsSelectClick(goodsView));
					((Button) goodsView.findViewById(R.id.sfa_report_edit_goods_list_remove)).setOnClickListener(new GoodsRemoveClick(goodsView));
					((TextView) goodsView.findViewById(R.id.sfa_report_edit_goods_list_title_quantity)).setText(data.getQuantityValue());
					EditText quantity = (EditText) goodsView.findViewById(R.id.sfa_report_edit_goods_list_quantity);
					// Commas are stripped from the loaded quantity, so the editable field holds a
					// plain number.
					quantity.setText(goods.getQuantity().replace(",", ""));
					quantity.setOnFocusChangeListener(new QuantityFocusListener(goodsView));
					((TextView) goodsView.findViewById(R.id.sfa_report_edit_goods_list_title_standardprice)).setText(data.getStandardPriceValue());
					// The standard price is shown as received. The readers in updateGoodsTotals
					// and the register step strip the standard_price affixes and commas from it.
					String standardPrice = goods.getStandardPrice();
					((TextView) goodsView.findViewById(R.id.sfa_report_edit_goods_list_standardprice)).setText(standardPrice);
					((TextView) goodsView.findViewById(R.id.sfa_report_edit_goods_list_title_salesprice)).setText(data.getSalesPriceValue());
					EditText salesPrice = (EditText) goodsView.findViewById(R.id.sfa_report_edit_goods_list_salesprice);
					// The editable sales price is stripped of its affixes and commas, because
					// updateGoodsTotals and the server read it as a plain number.
					String salesPriceValue = unformatPrice("sales_price", goods.getSalesPrice());
					salesPrice.setText(salesPriceValue);
					salesPrice.setOnFocusChangeListener(new SalesPriceFocusListener(goodsView));
					((TextView) goodsView.findViewById(R.id.sfa_report_edit_goods_list_title_totalprice)).setText(data.getTotalPriceValue());
					((TextView) goodsView.findViewById(R.id.sfa_report_edit_goods_list_totalprice)).setText(goods.getTotalPrice());
					((TextView) goodsView.findViewById(R.id.sfa_report_edit_goods_list_title_grossmargin)).setText(data.getGrossMarginValue());
					((TextView) goodsView.findViewById(R.id.sfa_report_edit_goods_list_grossmargin)).setText(goods.getGrossMargin());
					((TextView) goodsView.findViewById(R.id.sfa_report_edit_goods_list_title_rate)).setText(data.getRateValue());
					((TextView) goodsView.findViewById(R.id.sfa_report_edit_goods_list_rate)).setText(goods.getRate());

					// 画面に追加します
					goodsView.setId(ViewCompat.generateViewId());
					contentsLayout.addView(goodsView, layoutParams);

					// ビューの配置を設定
					if (i > 0) {
						// Position 0 is pinned to the layout top. Later positions chain below the
						// row added before them.
						libCommon.constrainViewBelow(
								contentsLayout, goodsView, this.lastGoodsView);
					} else {
						libCommon.constrainToLayout(
								contentsLayout, goodsView);
					}
					// Keeps the bottom row, so the add button appends after the loaded rows.
					this.lastGoodsView = goodsView;
				}

				// 容器の再構成指示を発行します
				contentsLayout.invalidate();
			}
		}

		// 担当者行リストを構築するメソッドです
		@SuppressLint("InflateParams")
		public final void renderManagerRows(List<NegotiationForm.ManagerEntry> entries) {
			// 商談担当者非表示フラグの判定
			int hideNManager = data.getHideNManager();
			// Builds the manager section in the same way as renderGoodsRows, with a divider, a
			// header and rows ordered by getIndex.
			if (hideNManager != 1) {
				// セクション名領域のビューを取得します
				ConstraintLayout sectionLayout = activity.findViewById(R.id.sfa_negotiation_edit_manager_title);
				// セクション名領域のレイアウトパラメータを生成します
				ViewGroup.LayoutParams instLayoutParams = new ViewGroup.LayoutParams(
						0, 1);
				ViewGroup.LayoutParams groupLayoutParams = new ViewGroup.LayoutParams(
						0, ViewGroup.LayoutParams.WRAP_CONTENT);
				// 区切り線を作成して画面に追加します
				LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				View instView = layoutInflater.inflate(R.layout.common_divider,
						null);
				instView.setId(ViewCompat.generateViewId());
				sectionLayout.addView(instView, instLayoutParams);
				libCommon.constrainToLayout(sectionLayout,
						instView);
				// 該当セクションに対するビューを構築し、画面に追加します （区切り線の下部に表示します）
				View sectionView = formHelper.createGroupView(layoutInflater, "\u5546\u8ac7\u62c5\u5f53\u8005");
				if (sectionView != null) {
					sectionView.setId(ViewCompat.generateViewId());
					sectionLayout.addView(sectionView,
							groupLayoutParams);
					libCommon.constrainViewBelow(
							sectionLayout, sectionView, instView);
				}
				// 行の挿入先レイアウトを取得します
				ConstraintLayout contentsLayout = activity.findViewById(R.id.sfa_negotiation_edit_manager_layout);
				// リストがないなら以後の処理は行いません
				if (entries == null)
					return;
				// 構築に用いるレイアウトを準備します
				ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
						0, ViewGroup.LayoutParams.WRAP_CONTENT);

				for (int i = 0; i < entries.size(); i++) {
					// i番目の項目を検出します
					NegotiationForm.ManagerEntry managers = null;
					for (int j = 0; j < entries.size(); j++) {
						if (entries.get(j).getIndex() == i) {
							managers = entries.get(j);
							break;
						}
					}
					// 該当担当者が存在しない場合は読み飛ばします
					if (managers == null)
						continue;

					// ExRowを作成してID、タグを設定
					View managerView = layoutInflater.inflate(
							R.layout.sfa_report_edit_manager_list, null);
					// The manager id comes from getCmnManagerId, together with the stored
					// negotiation manager id and history id.
					ManagerRowTag managerTag = new ManagerRowTag(
							managers.getNegotiationManagerId(), managers.getCmnManagerId(), managers.getManagerHistoryId());
					managerView.setTag(managerTag);

					// 画面へ情報を設定
					((TextView) managerView
							.findViewById(R.id.sfa_report_edit_manager_list_name))
							.setText(managers.getManagerName());
					// 各種ValueTitleを設定
					((TextView) managerView
							.findViewById(R.id.sfa_report_edit_manager_list_title_manager))
							.setText(data.getManagerNameValue());
					Button selectButton = managerView.findViewById(R.id.sfa_report_edit_manager_list_select);
					selectButton.setOnClickListener(new ManagerSelectClick(managerView));
					Button removeButton = managerView.findViewById(R.id.sfa_report_edit_manager_list_remove);
					removeButton.setOnClickListener(new ManagerRemoveClick(managerView));
					((TextView) managerView
							.findViewById(R.id.sfa_report_edit_manager_list_title_role))
							.setText(data.getRoleValue());
					// ロールのスピナーを作成して設定
					Spinner roleSpinner = managerView.findViewById(R.id.sfa_report_edit_manager_list_role);
					ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(
							activity, android.R.layout.simple_spinner_item);
					spinnerAdapter.setDropDownViewResource(
							R.layout.common_dropdown_item);
					// The stored role id selects a spinner position. The loop leaves selected on
					// the last position whose role id matches, and on 0 when none matches.
					String roleName = managers.getRoleId();
					int selected = 0;
					List<Member> rules = data.getRoles();
					for (int j = 0; j < rules.size(); j++) {
						Member roleMember = null;
						for (int k = 0; k < rules.size(); k++) {
							if (rules.get(k).getSortOrder() == j) {
								roleMember = rules.get(k);
								break;
							}
						}
						if (roleMember != null) {
							if (roleName.equals(roleMember.getId()))
								selected = j;
							spinnerAdapter.add(roleMember.getName());
						}
					}
					roleSpinner.setAdapter(spinnerAdapter);
					// The selection is set after the adapter, so the position exists in the list.
					roleSpinner.setSelection(selected);

					// 画面に追加します
					managerView.setId(ViewCompat.generateViewId());
					contentsLayout.addView(managerView, layoutParams);

					// ビューの配置を設定
					if (i > 0) {
						libCommon.constrainViewBelow(
								contentsLayout, managerView, this.lastManagerView);
					} else {
						libCommon.constrainToLayout(
								contentsLayout, managerView);
					}
					this.lastManagerView = managerView;
				}

				// 容器の再構成指示を発行します
				contentsLayout.invalidate();
			}
		}

		// フィールド配置
		@SuppressLint("InflateParams")
		public final void renderItemRows() {
			// 挿入先項目群レイアウトを取得します
			ConstraintLayout contentsLayout = activity.findViewById(R.id.sfa_negotiation_edit_items_layout);
			// レイアウトインフレータを取得します
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			// 区切り線用のレイアウトパラメータを生成します
			ViewGroup.LayoutParams layoutParams1 = new ViewGroup.LayoutParams(
					0, 1);
			// グループ名エリア用のレイアウトパラメータを生成します
			ViewGroup.LayoutParams layoutParams2 = new ViewGroup.LayoutParams(
					0, ViewGroup.LayoutParams.WRAP_CONTENT);
			// 直前の項目ビューを保持します
			View previousItemView = new View(activity);
			// 項目をループで追加します
			int nGroupCount = data.getGroupCount();
			// Groups are fetched by id from 0 up to the group count. previousItemView starts as an
			// unattached placeholder and is replaced by the first group header before any item is
			// chained to it.
			for (int j = 0; j < nGroupCount; j++) {
				// 項目グループ情報を取得し、画面上にグループ名のビューを準備します
				FormViewBuilder.FormSection section = data
						.findGroupById(j);
				View groupView = formHelper.createGroupView(layoutInflater, section
						.getName());
				// A blank view stands in for a missing header, so the chain keeps an anchor with
				// an id.
				if (groupView == null)
					groupView = new View(activity);
				// グループ名の親(contentsLayout)に対する位置を設定します
				groupView.setId(ViewCompat.generateViewId());
				contentsLayout.addView(groupView,
						layoutParams2);
				if (j > 0) {
					// 2番目以降のグループ名位置は、分離線とpreviousItemViewの測位で決定します
					View dividerView = layoutInflater.inflate(
							R.layout.common_divider, null);
					dividerView.setId(ViewCompat.generateViewId());
					contentsLayout.addView(dividerView,
							layoutParams1);
					// Later groups place a divider between the previous group's last item and the
					// new header, and constrainViewChain links the three.
					libCommon.constrainViewChain(
							contentsLayout, groupView, dividerView,
							previousItemView);
				} else {
					// 1番目のグループ名位置は、親容器(contentsLayout)の測位に準じます
					libCommon.constrainToLayout(
							contentsLayout, groupView);
				}
				// グループ内の項目はグループ名の下から配置します
				previousItemView = groupView;
				// 当該グループに所属する項目数を取得します
				int nItemCount = section.getItemCount();
				for (int k = 0; k < nItemCount; k++) {
					// k番目の項目を検出します
					FormViewBuilder.FormItem item = section
							.findItemByNumber(k);
					// Items are taken by number from 0. The first missing number ends the group,
					// so items numbered after a gap are not shown.
					if (item == null)
						break;
					if (item.getCode().equals("4") && item.getGroupType().equals("1")) {
						// プロジェクトの項目(フィールドの数)を設定します。
						int endCount = data.getProjects().size();
						for (int l = 0; l < endCount; l++) {
							// The project item gets one choice per project, with the id as label
							// and the name as description. The first project becomes the value
							// when the item has none.
							item.addChoice();
							item.setChoiceLabel(l, data.getProjectIdAt(l));
							item.setChoiceDescription(l, data.getProjectNameAt(l));

							// 初期選択肢の設定
                            if (l == 0 && item.getValue2().equals("")) {
                                item.setValue(data.getProjectIdAt(l));
                            }
						}
					} else if ((item.getCode().equals("4") && item.getGroupType().equals("110")) ||
							(item.getCode().equals("4") && item.getGroupType().equals("107"))) {
						// 日付項目の値を表示用に変換します
						String value = item.getValue2();
						// For the date items with group types "110" and "107", an empty value
						// shows the not-specified text and any other value is converted by
						// toSlashDate.
						if (value.equals("")) {
							item.setValue(activity.getString(R.string.common_notspecified));
						} else {
							value = formHelper.toSlashDate(value);
							item.setValue(value);
						}
					} else if (item.getItemType().equals("11") && item.getAltValue().equals("false")) {
						// A type-11 item whose alt value is "false" is cleared to empty before its
						// view is built.
						item.setAltValue("");
						item.setValue("");
					}

					// k番目の項目に対するビューを構築し、画面に追加します
					View itemView = formHelper.createItemView(layoutInflater, item
							.getCode(), item.getGroupType(), item
							.getItemType(), item.getFormat(), item
							.getNote(), item.getRank());
					// When no view is built for an item, the previous view stays the anchor, so
					// the next item chains below it.
					if (itemView == null)
						itemView = previousItemView;
					else
					{
						// 項目に対してイベントを設定します
						formHelper.bindValue(itemView, item, layoutInflater);
						// Binds select and clear buttons by item type, keyed by the item's column
						// index, which the pickers send back as DispSort.
						bindItemButtons(itemView, item.getCode(), item.getGroupType(), item
										.getItemType(), item.getColumnIndex());

						// 画面に追加します
						itemView.setTag(item);
						itemView.setId(ViewCompat.generateViewId());
						contentsLayout.addView(itemView,
								layoutParams2);
						// 項目名の親(contentsLayout)に対する位置を設定します
						libCommon.constrainViewBelow(
								contentsLayout, itemView, previousItemView);
					}
					previousItemView = itemView;
				}
			}
		}

		// 各項目のイベントを設定します
		public final void bindItemButtons(View itemView, String code, String groupType, String itemType, String columnIndex) {
			// Item types "12", "11" and "13" get select and clear listeners. Other types get a
			// selection listener only for the items with group types "109" and "1".
			if (itemType.equals("12")) {
				// 顧客項目の場合、『選択』ボタンと『クリア』ボタンの関数を設定します
				Button custIdSelect = itemView
						.findViewById(R.id.custom_customer_select);
				custIdSelect.setOnClickListener(new CustomerSelectClick(columnIndex));
				Button custIdReject = itemView
						.findViewById(R.id.custom_customer_reject);
				custIdReject.setOnClickListener(new CustomerRejectClick(columnIndex));
			} else if (itemType.equals("11")) {
				// KSユーザ項目の場合、『選択』ボタンと『クリア』ボタンの関数を設定します
				Button ksUserSelect = itemView
						.findViewById(R.id.custom_ksuser_select);
				ksUserSelect.setOnClickListener(new KsUserSelectClick(columnIndex));
				Button ksUserReject = itemView
						.findViewById(R.id.custom_ksuser_reject);
				ksUserReject.setOnClickListener(new KsUserRejectClick(columnIndex));
			} else if (itemType.equals("13")) {
                // 担当者項目の場合、『選択』ボタンと『クリア』ボタンの関数を設定します
                Button managerSelect = itemView
                        .findViewById(R.id.custom_manager_select);
                managerSelect.setOnClickListener(new ManagerPickClick(columnIndex));
                Button managerReject = itemView
						.findViewById(R.id.custom_manager_reject);
				managerReject.setOnClickListener(new ManagerRejectClick(columnIndex));
			} else {
				// その他の項目

				if (code.equals("4") && groupType.equals("109")) {
					// 選択値に応じて項目(4, 110)のボタンを切り替えるリスナを追加します
					Spinner dispList = itemView
							.findViewById(R.id.custom_value);
					dispList.setOnItemSelectedListener(
							new AdapterView.OnItemSelectedListener() {
								@Override
								public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
									// Selecting a choice in the "109" spinner updates the value
									// button of the "110" item. An empty label disables it. A
									// label other than "9" or "10" disables it and resets its text
									// to not-specified. "9" and "10" enable it.
									View item2 = findItemView("4", "110");
									if (item2 != null) {
										Button valueButton = item2
												.findViewById(R.id.custom_value);
										String fieldValue = getFieldValueAt(arg2);
										if (fieldValue.equals(""))
											valueButton.setEnabled(false);
										else if (!fieldValue.equals("9")
												&& !fieldValue
												.equals("10")) {
											valueButton.setEnabled(false);
											valueButton.setText(getString(
													R.string.common_notspecified));
										} else
											valueButton.setEnabled(true);
									}
								}

								@Override
								public void onNothingSelected(AdapterView<?> arg0) {
								}
							});
				} else if (code.equals("4") && groupType.equals("1")) {
					// プロジェクト選択用のリスナ追加
					Spinner dispList = itemView
							.findViewById(R.id.custom_value);
					dispList.setOnItemSelectedListener(
							new AdapterView.OnItemSelectedListener() {
								// The first callback is skipped. A Spinner reports its initial
								// selection after layout, and handling that would clear the user
								// item on screen open.
								public boolean initialEvent = true;

								@Override
								public void onItemSelected(final AdapterView<?> arg0, View arg1,
														   final int arg2, long arg3) {
									if (this.initialEvent)
										this.initialEvent = false;
									else {
										View statusView = findItemView(
												"4", "1");
										if (statusView != null) {
											FormViewBuilder.FormItem item = (FormViewBuilder.FormItem) statusView
													.getTag();
											if (item != null) {
												// Spinner position p > 0 maps to project p - 1, so
												// position 0 is the empty choice and clears the
												// value. For example, position 2 selects the second
												// project.
												if (arg2 > 0)
													item.setValue(data
															.getProjects().get(
																	arg2 - 1)
															.getId());
												else
													item.setValue("");
												statusView
														.setTag(item);
											}
										}

										// 担当者フィールドのリセット
										View user = findItemView(
												"4", "117");
										if (user != null) {
											boolean enabled = false;
											FormViewBuilder.FormItem item = (FormViewBuilder.FormItem) user
													.getTag();
											if (item != null) {
												// Changing the project empties the user item, hides
												// its clear button, and enables user selection only
												// when a real project is chosen.
												item.setAltValue("");
												item.setValue("");
												user.setTag(item);
												TextView textUser = user
														.findViewById(R.id.custom_value);
												textUser.setText("");
												Button clearButton = user
														.findViewById(R.id.custom_ksuser_reject);
												clearButton.setVisibility(View.GONE);
												Button callButton = user
														.findViewById(R.id.custom_ksuser_select);
												if (arg2 > 0)
													enabled = true;
												callButton.setEnabled(enabled);
											}
										}
									}
								}

								@Override
								public void onNothingSelected(AdapterView<?> arg0) {
								}
							});
				}
			}
		}

		// 当該列に対するビューを取得します
		public final View findItemView(String category, String groupType) {
			// Returns the first item view whose tag matches both code and group type, or null when
			// none matches.
			ConstraintLayout contentsLayout = activity.findViewById(R.id.sfa_negotiation_edit_items_layout);
			int count = contentsLayout.getChildCount();
			for (int i = 0; i < count; i++) {
				View itemView = contentsLayout.getChildAt(i);
				if (itemView != null) {
					FormViewBuilder.FormItem item = (FormViewBuilder.FormItem) itemView.getTag();
					if (item != null) {
						if (category.equals(item.getCode()) && groupType.equals(item.getGroupType())) {
							return contentsLayout.getChildAt(i);
						}
					}
				}
			}
			return null;
		}

		// タグ内の項目名IDに対応するビューを取得します（本メソッドをcustomer/ks/managerが利用）
		public final View findRowByKey(String key) {
			// Matches on the column index that the select listeners pass as DispSort and the
			// pickers return.
			ConstraintLayout contentsLayout = activity.findViewById(R.id.sfa_negotiation_edit_items_layout);
			int count = contentsLayout.getChildCount();
			for (int i = 0; i < count; i++) {
				View itemView = contentsLayout.getChildAt(i);
				if (itemView != null) {
					FormViewBuilder.FormItem item = (FormViewBuilder.FormItem) itemView.getTag();
					if (item != null) {
						if (key.equals(item.getColumnIndex())) {
							return contentsLayout.getChildAt(i);
						}
					}
				}
			}
			return null;
		}

		// 初期化が終了したときに呼び出されるメソッドです
		public final void initScreen() {
			// An empty display title is treated as a failed load, and the error page is shown
			// instead of the form.
			if (data != null
					&& !data.getDisplayTitle().equals("")) {
				// アクティビティのレイアウトを設定します
				activity.setContentView(R.layout.sfa_negotiation_edit);

				// 見かけの設定
				libCommon.setNaviContents(
						activity,
						BitmapFactory.decodeResource(activity.getResources(),
								R.drawable.icon_sfa_negotiation),
						data.getDisplayTitle(), 4);

				// イベントリスナを設定します
				libCommon.setNaviListeners(activity, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								hideKeyboard();
								// ホーム画面を呼び出します
								Intent intent = new Intent(
										SfaNegotiationEdit.this,
										SfaHome.class);
								// The home screen is started with CLEAR_TOP through the checked
								// start helper.
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								libCommon.startActivityForResultChecked(activity,
										intent, 0, true);
							}
						}, null);

				// 戻るボタン押下イベント
				bindBackButton();

				// 確定ボタンを設定します
				bindRegisterButton();
				// フィールド配置
				renderItemRows();
				// 担当者項目の担当者追加
				renderManagerRows(data.getManagers());
				bindAddManagerButton();
				// 商品項目の商品追加
				renderGoodsRows(data.getGoodsList());
				// The summation button is bound after renderItemRows, because binding searches the
				// item layout for its target items.
				bindAddGoodsButton();
				// 以下イベント登録
				bindSummationButton();
			} else {
				// エラー画面を表示します
				libCommon.showErrorPage(activity,
						libCommon.getResultCode(),
						getText(R.string.sfa_negotiation_title).toString(),
						this.message);
				// エラー結果を通知します
				libCommon
						.onLoginResult(
								4,
								getText(R.string.emsg_0004).toString(),
								message);
			}
		}

		// XMLデータを解析します
		public final int parseResponse(InputStream in) {
			// 処理区分にかかわらず、まずはエラーコードを評価します
			int resultCode = libCommon.mapResultCode(activity, libCommon.getResultCode());
			// Each parse starts from a fresh form. A null stream gives -1. Codes 9, 2, 10 and 7
			// read only the result message. Any other code parses the form and gives -1 on
			// failure. A non-null stream is closed in every branch.
			this.data = new NegotiationForm();
			if (in == null)
				resultCode = -1;
			else if (resultCode == 9
					|| resultCode == 2
					|| resultCode == 10) {
				// エラーメッセージを取得します
				XmlParser parser = new XmlParser();
				String msg = parser.parseText(in, "UTF-8", "result", "message");
				this.message = libCommon.urlDecode(msg);
			} else if (resultCode != 7) {
				// フォームデータを解析します
				if (!this.data.parse(libCommon, in)) {
					resultCode = -1;
				}
			} else {
				// エラーメッセージを取得します
				XmlParser parser = new XmlParser();
				String msg = parser.parseText(in, "UTF-8", "result", "message");
				this.message = libCommon.urlDecode(msg);
			}
			// ストリームを切断します
			if (in != null) {
				try {
					in.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}

			return resultCode;
		}

		// 結果コードを評価します
		public final boolean handleResultCode(int resultCode) {
			// Codes 4 and 7 log out, 4 with a fixed message and 7 with the server message. Codes
			// -1 and 8 show the error page. Any other code returns true, and initScreen then
			// decides by the display title.
			switch (resultCode) {
				case 4:
					String errMsg = getText(R.string.emsg_0002)
							.toString();
					logoutWithMessage(errMsg);
					return false;
				case 7:
					logoutWithMessage(message);
					return false;
				case -1:
					libCommon.showErrorPage(activity,
							libCommon.getResultCode(),
							getText(R.string.emsg_0000).toString(),
							getText(R.string.emsg_1001).toString());
					return false;
				case 8:
					libCommon.showErrorPage(activity,
							libCommon.getResultCode(),
							getText(R.string.emsg_0000).toString(),
							getText(R.string.emsg_1000).toString());
					return false;
				default:
					break;
			}
			return true;
		}

		// 確定ボタンの状態を変更します
		public final void setRegisterEnabled(boolean isEnabled) {
			// Valid only after bindRegisterButton has assigned registerButton.
			registerButton.setEnabled(isEnabled);
		}

		// 商品の合計金額・粗利を集計して項目に設定します
		public final void updateSummaryTotals() {
			// Sums the labelled total and margin texts of every goods row after stripping their
			// affixes. Empty fields count as zero. For example, totals "P3,600S" and "P1,200S"
			// give 4800. A sum is computed only when its target item exists.
			View totalProbItem = findItemView("4", "106");
			View totalGrossMarginItem = findItemView("4", "130");

			ConstraintLayout goodsLayout = findViewById(R.id.sfa_negotiation_edit_goods_layout);
			BigDecimal totalProb = BigDecimal.ZERO;
			BigDecimal totalGrossMargin = BigDecimal.ZERO;

			for (int i = 0; i < goodsLayout.getChildCount(); i++) {
				ConstraintLayout exRowView = (ConstraintLayout) goodsLayout.getChildAt(i);

				BigDecimal totalPrice = BigDecimal.ZERO;
				BigDecimal grossMargin = BigDecimal.ZERO;

				if (totalProbItem != null) {
					String totalPriceValue = ((TextView) exRowView.findViewById(R.id.sfa_report_edit_goods_list_totalprice)).getText().toString();
					if (!totalPriceValue.equals("")) {
						totalPriceValue = unformatPrice("total_price", totalPriceValue);
						totalPrice = new BigDecimal(totalPriceValue);
					}
					totalProb = totalProb.add(totalPrice);
				}

				if (totalGrossMarginItem != null) {
					String grossMarginValue = ((TextView) exRowView.findViewById(R.id.sfa_report_edit_goods_list_grossmargin)).getText().toString();
					if (!grossMarginValue.equals("")) {
						grossMarginValue = unformatPrice("gross_margin", grossMarginValue);
						grossMargin = new BigDecimal(grossMarginValue);
					}
					totalGrossMargin = totalGrossMargin.add(grossMargin);
				}
			}

			// 通貨表現形式の編集
			DecimalFormat format = new DecimalFormat("###.##;-###.##");

			// 画面を更新
			boolean focused = false;
			if (totalProbItem != null ) {
				EditText item = totalProbItem.findViewById(R.id.custom_value);
				// The output pattern has no grouping, so the target field gets a plain number such
				// as "4800".
				item.setText(format.format(totalProb));
				item.setFocusableInTouchMode(true);
                // Focus moves to the first updated field and the cursor goes to its start. The
                // margin field takes focus only when there is no total field.
                item.requestFocus(View.FOCUS_UP);
				item.setSelection(0);
				focused = true;
			}
			if (totalGrossMarginItem != null ) {
				EditText item = totalGrossMarginItem.findViewById(R.id.custom_value);
				item.setText(format.format(totalGrossMargin));
				item.setFocusableInTouchMode(true);
                if (!focused) item.requestFocus(View.FOCUS_UP);
				item.setSelection(0);
			}
		}

		/**
		 * Adds the prefix and suffix for the named price kind. An empty value stays empty, so
		 * blank fields get no label. An unknown kind adds nothing.
		 */
		public final String formatPriceLabel(String targetName, String value) {
			if (!value.equals("")) {
				String prefix = "";
				String suffix = "";
				switch (targetName) {
					case "standard_price":
						prefix = data.getStandardPricePrefix();
						suffix = data.getStandardPriceSuffix();
						break;
					case "sales_price":
						prefix = data.getSalesPricePrefix();
						suffix = data.getSalesPriceSuffix();
						break;
					case "total_price":
						prefix = data.getTotalPricePrefix();
						suffix = data.getTotalPriceSuffix();
						break;
					case "gross_margin":
						prefix = data.getGrossMarginPrefix();
						suffix = data.getGrossMarginSuffix();
						break;
				}
				value = prefix + value + suffix;
			}
			return value;
		}

		/**
		 * Inverse of formatPriceLabel for the same price kinds. An empty value is returned
		 * unchanged.
		 */
		public final String unformatPrice(String targetName, String value) {
			if (!value.equals("")) {
				String prefix = "";
				String suffix = "";
				switch (targetName) {
					case "standard_price":
						prefix = data.getStandardPricePrefix();
						suffix = data.getStandardPriceSuffix();
						break;
					case "sales_price":
						prefix = data.getSalesPricePrefix();
						suffix = data.getSalesPriceSuffix();
						break;
					case "total_price":
						prefix = data.getTotalPricePrefix();
						suffix = data.getTotalPriceSuffix();
						break;
					case "gross_margin":
						prefix = data.getGrossMarginPrefix();
						suffix = data.getGrossMarginSuffix();
						break;
				}
				value = stripAffixes(value, prefix, suffix);
			}
			return value;
		}

		// 接頭辞・接尾辞とカンマを取り除きます
		public final String stripAffixes(String value, String prefix, String suffix) {
			// Cuts by length and does not compare the affix text. The prefix's length is taken
			// from the front and the suffix's length from the end, then commas are removed. For
			// example, "P3,600S" with P and S gives "3600". The value is expected to carry both
			// affixes.
			int prefixCount = prefix.length();
			int suffixCount = suffix.length();
			String priceValue = value.substring(prefixCount);
			return priceValue.substring(0, priceValue.length() - suffixCount).replace(",", "");
		}

		/**
		 * Returns the id of the member whose sortOrder equals the spinner position. A negative
		 * position or no match gives "".
		 */
		public final String findNameById(List<Member> speakers, int id) {
			if (id < 0) return "";
			for (int v = 0; v < speakers.size(); v++) {
				if (speakers.get(v).getSortOrder() == id) {
					return speakers.get(v).getId();
				}
			}
			return "";
		}
	}

	// 登録内容をサーバへ送信するタスクです
	@SuppressLint("StaticFieldLeak")
	public class SaveTask extends AsyncTask<String, Integer, String> {

		/**
		 * Created fresh for each register click. It holds the activity, the register URL and the
		 * ordered parameters.
		 */
		public Activity activity;

		// 入力パラメータ
		public String url;
		public LinkedHashMap<String, String> params;
		public ProgressDialog progressDialog = null;

		// コンストラクタ
		public SaveTask(Activity activity, String url,
						LinkedHashMap<String, String> params) {
			// 入力パラメータを退避します
			this.activity = activity;
			this.url = url;
			this.params = params;
		}

		// タスクの実行に先立ち、準備処理を行います
		@Override
		public void onPreExecute() {
			// The progress dialog stays up until onPostExecute dismisses it.
			progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage(getText(R.string.msg_nowwriting)
					.toString());
			progressDialog.show();
		}

		// バックグラウンド処理を行います
		@Override
		public String doInBackground(String... params) {
			// The returned message is the URL-decoded result/message text, or "" when no stream
			// came back. Success is decided later from libCommon's result code, not from this
			// text.
			String message = "";
			// HTTP通信を行います
			InputStream in = libCommon
					.fetchStreamWithRetry(this.activity,
							session, url, this.params, 3);
			// XMLデータを解析します
			if (in != null) {
				XmlParser parser = new XmlParser();
				message = libCommon.urlDecode(parser.parseText(in, "UTF-8", "result", "message"));

				// ストリームを切断します
				try {
					in.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}

			// The session is disconnected whether or not a stream arrived.
			session.disconnect();
			return message;
		}

		// 解析の終了後、画面反映処理を行います
		@Override
		public void onPostExecute(String result) {
			progressDialog.dismiss();
			// Nothing is applied when the controller is gone.
			if(getController(SfaNegotiationEdit.this) != null) {
				String resultCode = libCommon.getResultCode();
				// A mapped code of 0 returns RESULT_OK with the server message as resultMessage.
				// Any other code shows the message and re-enables the register button for another
				// try.
				if (libCommon.mapResultCode(activity,
						resultCode) == 0) {
					// 処理が正常終了したときは、呼び出し元の画面に遷移します
					Intent intent = new Intent();
					intent.putExtra("LogoutFlag", false);
					intent.putExtra("ErrorMsg", "");
					intent.putExtra("LibCommon", libCommon);
					intent.putExtra("resultMessage", result);
					activity.setResult(Activity.RESULT_OK, intent);
					activity.finish();
				} else {
					// サーバ側でエラーが発生したときは、Toast表示して確定ボタンを有効化状態に戻します
					Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
					getController(SfaNegotiationEdit.this).setRegisterEnabled(true);
				}
			}
		}
	}

	/**
	 * Current upload, replaced on each register click and cancelled by the back key.
	 */
	public SaveTask saveTask = null;
	public EditController controller = null;

	// 初期化時に呼び出されるメソッドです
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Nothing is loaded when libCommon is still null after the base onCreate.
		if (libCommon == null) {
			return;
		}

		// インテントにパラメータにセットされた情報を読み出します
		Intent intent = getIntent();
		// The negotiation id from the caller. When it is empty, neither the load nor the register
		// request sends negotiation_id.
		title = intent.getStringExtra("NegotiationId");
		if (title == null) {
			title = "";
		}
		if (controller == null) {
			controller = new EditController(this);
		}
		// Modes 3, 4 and 5 are queued before startSearches. onSearchesFinished then starts the
		// form load.
		pendingModes.add(Integer.valueOf(3));
		pendingModes.add(Integer.valueOf(4));
		pendingModes.add(Integer.valueOf(5));
		this.startSearches();
	}

	@Override
	public void onSearchesFinished() {
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		// 商談IDが設定されている場合、パラメータを加えます
		if (title != null && !title.equals(""))
			params.put("negotiation_id", title);
		// Loads the edit form. The result comes back through parseContent and onContentLoaded.
		startLoad(R.string.url_sfa_negotiation_edit, params);
	}

	@Override
	public void onContentLoaded(int resultCode) {
		if (controller != null)
		    if (controller.handleResultCode(resultCode)) controller.initScreen();
	}

	@Override
	public int parseContent(InputStream in) {
		// Without a controller the content counts as failed (-1).
		return (controller != null ? controller.parseResponse(in) : -1);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Extras are read per request code into shared locals, and a missing extra becomes "".
		// Returned filters are stored even when the result is not RESULT_OK, because this happens
		// before that check.
		String id = "", name = "", projectId = "", historyId = "";
		String standardPrice = "";
		String salesPrice = "";
		// 選択画面から返されたIDとフィルタ情報を読み込みます
		if (data != null) {
			switch (requestCode) {

			case 10:
				id = data.getStringExtra("CustomerId");
				if (id == null)
					id = "";
				name = data.getStringExtra("CustomerName");
				if (name == null)
					name = "";
				projectId = data.getStringExtra("ProjectId");
				if (projectId == null)
					projectId = "";
				// For requests 10, 11 and 12, the DispSort extra is read into historyId and used
				// as the column key of the target item.
				historyId = data.getStringExtra("DispSort");
				if (historyId == null)
					historyId = "";
				if (data.getSerializableExtra("Filter") != null)
					customerResult = (SearchCondition) data
							.getSerializableExtra("Filter");
				break;

			case 12:
				id = data.getStringExtra("UserId");
				if (id == null)
					id = "";
				name = data.getStringExtra("UserName");
				if (name == null)
					name = "";
				historyId = data.getStringExtra("DispSort");
				if (historyId == null)
					historyId = "";
				break;
			case 11:
				id = data.getStringExtra("ManagerId");
				if (id == null)
					id = "";
				name = data.getStringExtra("ManagerName");
				if (name == null)
					name = "";
				historyId = data.getStringExtra("DispSort");
				if (historyId == null)
					historyId = "";
				if (data.getSerializableExtra("Filter") != null)
					managerResult = (SearchCondition) data
							.getSerializableExtra("Filter");
				break;
			case 25:
				id = data.getStringExtra("ManagerId");
				if (id == null)
					id = "";
				name = data.getStringExtra("ManagerName");
				if (name == null)
					name = "";
				// For request 25, the manager's history id arrives as HistoryId and is held in
				// projectId until passed to fillManagerRow.
				projectId = data.getStringExtra("HistoryId");
				if (projectId == null)
					projectId = "";
				if (data.getSerializableExtra("Filter") != null)
					managerResult = (SearchCondition) data
							.getSerializableExtra("Filter");
				break;
			case 35:
				id = data.getStringExtra("GoodsId");
				if (id == null)
					id = "";
				name = data.getStringExtra("GoodsName");
				if (name == null)
					name = "";
				historyId = data.getStringExtra("HistoryId");
				if (historyId == null)
					historyId = "";
				// The CostPrice extra becomes the row's standard price.
				standardPrice = data.getStringExtra("CostPrice");
				if (standardPrice == null)
					standardPrice = "";
				salesPrice = data.getStringExtra("SalesPrice");
				if (salesPrice == null)
					salesPrice = "";
				if (data.getSerializableExtra("Filter") != null)
					goodsResult = (SearchCondition) data.getSerializableExtra("Filter");
				break;
			}
		}

		// 呼び出し元と選択状態で処理を分岐します
		if (controller != null && resultCode == Activity.RESULT_OK) {
			// Only RESULT_OK is applied. A customer result with an empty id is ignored, while the
			// other request codes apply even an empty id.
			if (requestCode == 10
					&& !id.equals(""))
				controller.applyCustomerSelection(historyId, id, name, projectId);
			else if (requestCode == 12)
				controller.applyKsUserSelection(historyId, id, name);
			else if (requestCode == 11)
				controller.applyManagerSelection(historyId, id, name);
			else if (requestCode == 25)
				controller.fillManagerRow(id, name, projectId);
			else if (requestCode == 35)
				controller.fillGoodsRow(id, name, historyId, standardPrice, salesPrice);
		}
	}

	// 以下、UI操作対応--------------------------->>

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key cancels and drops any running upload before the default handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// バックキー処理

			// 登録処理を停止します
			if (saveTask != null)
				saveTask.cancel(true);
			saveTask = null;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Static accessors that let SaveTask and the controller's listeners reach the activity's task
	 * and controller fields through the instance.
	 */
	public static SaveTask getSaveTask(SfaNegotiationEdit instance) {
		return instance.saveTask;
	}

	public static EditController getController(SfaNegotiationEdit instance) {
		return instance.controller;
	}

	public static void setSaveTask(SfaNegotiationEdit instance, SaveTask task) {
		instance.saveTask = task;
	}
}
