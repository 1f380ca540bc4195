package jp.ne.lanretix.ks.android;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import app.form.FormViewBuilder;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import app.xml.Member;
import app.xml.ReportForm;
import app.xml.SearchCondition;

public class SfaReportEdit extends BaseEditActivity {
	public ReportLoadTask loadTask2 = null;
	public ReportEditState editHolder = null;

	public String lastFilter = "";
	public boolean isSaving = false;

	public SearchCondition reportData = null;
	public SearchCondition model = null;

	public class ReportEditState {
		public View selectedView = null;
		public View contentView = null;

		public boolean editable = true;
		public String defaultEvaluation = "";

		public String projectId = "";
		public String projectName = "";

		public AdapterView.OnItemSelectedListener itemSelectedListener = null;
		public String departmentName = "";
		public boolean changed = false;

		public String departmentFilter = "";
		public String reportTitle = "";
		public ReportForm report = null;

		public int startYear = 0;
		public int startMonth = 0;
		public int startDay = 0;
		public int startHour = 0;
		public int startMinute = 0;

		public int endYear = 0;
		public int endMonth = 0;
		public int endDay = 0;
		public int endHour = 0;
		public int endMinute = 0;

		public long durationMillis = 0;
		public int selectedIndex = -1;

		public Button startDateButton = null;
		public Button startTimeButton = null;
		public Button addButton = null;
		public Button endTimeButton = null;

		public ArrayList<String> evaluationCodes = null;

		public View contractAreaView = null;

		public FormViewBuilder itemsManager;
		public BaseEditActivity activity;

		public class EntitySelectClickListener implements View.OnClickListener {
			public View v;

			public EntitySelectClickListener(View view) {
				v = view;
			}

			@Override
			public void onClick(View v) {
				activity.hideKeyboard();

				// The launching view is recorded so the selection result, returned under request
				// code 25, can be applied to that field.
				selectedView = this.v;
				Intent selectIntent = new Intent(SfaReportEdit.this, SfaCmnSelectEntityActivity.class);
				selectIntent.putExtra("SelectType", 4);
				selectIntent.putExtra("SingleSelect", true);
				selectIntent.putExtra("IconResource", R.drawable.icon_sfa_report);
				selectIntent.putExtra("Filter", lastFilter);
				BaseEditActivity.libCommon.startActivityForResult(activity, selectIntent, 25, true);
			}
		}

		public class FieldFocusListener implements View.OnFocusChangeListener {
			public View contentView;

			public FieldFocusListener(View contentView) {
				this.contentView = contentView;
			}

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				onFieldFocus(ReportEditState.this, contentView);
			}
		}

		public final void bindMemo(Member memo, String isNegotiation) {
			String comments = "";
			if (memo != null && !memo.getValue().equals("")) {
				comments = memo.getValue();
			}

			((EditText) activity.findViewById(R.id.sfa_report_edit_memo)).setText(comments);

			int visibility = View.GONE;
			// The report area opens when the report is a negotiation or already has a memo, so
			// existing text is never hidden.
			if (isNegotiation.equals("true") || !comments.equals("")) {
				visibility = View.VISIBLE;
			}
			((LinearLayout) activity.findViewById(R.id.sfa_report_edit_report_area)).setVisibility(visibility);

			// The collapse icon is set only for the hidden case; the toggle is seeded with the
			// starting visibility so its first tap flips the right way.
			if (visibility == View.GONE) {
				((ImageView) activity.findViewById(R.id.sfa_report_edit_icon_report)).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.view_collapse));
			}

			((LinearLayout) activity.findViewById(R.id.sfa_report_edit_report_bar)).setOnClickListener(new CollapseToggleListener(R.id.sfa_report_edit_report_area, R.id.sfa_report_edit_icon_report, visibility));
		}

		public final void bindTableItems(List<Member> itemList) {
			TableLayout layout = activity.findViewById(R.id.sfa_report_edit_r_table);

			int visibility = View.GONE;
			// A null or empty list leaves any old rows in place but hides the table and its delete
			// button.
			if (itemList != null && itemList.size() != 0) {
				if (layout.getChildCount() != 0) {
					layout.removeAllViews();
				}

				for (int i = 0; i < itemList.size(); i++) {
					CheckBox item = new CheckBox(activity);
					// Opaque black, 0xFF000000.
					item.setTextColor(-16777216);
					item.setText(itemList.get(i).getName());
					layout.addView(item);
				}

				if (itemList.size() > 0) {
					visibility = View.VISIBLE;
				}
			}

			setTableVisibility(visibility);
		}

		public final void bindNegotiationCancel(String negotiationId) {
			Button cancelButton = activity.findViewById(R.id.sfa_report_edit_negotiation_cancel);

			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					activity.hideKeyboard();
					cancelNegotiation(ReportEditState.this);
					// After cancelling, the button hides itself until a reload shows it again.
					v.setVisibility(View.GONE);
				}
			});

			// Shown only when both the report header and the given id name a negotiation.
			cancelButton.setVisibility((!report.getHeader().getNegotiationId().equals("") && !negotiationId.equals("")) ? View.VISIBLE : View.GONE);
		}

		public final void setTableVisibility(int visibility) {
			TableLayout layout = activity.findViewById(R.id.sfa_report_edit_r_table);
			layout.setVisibility(visibility);

			Button button = activity.findViewById(R.id.sfa_report_edit_r_delete);
			button.setVisibility(visibility);
		}

		/**
		 * Not idempotent: each call wraps the current title text again, so a second call marks
		 * titles twice.
		 */
		public final void applyTitleStyles(List<Member> memos) {
			String texts = "";
			String items = "";
			int item = 0;

			for (Member memo : memos) {
				items = memo.getValue();
				// Non-numeric keys parse to -1 and fall to the default branch, so they mark
				// nothing.
				item = BaseEditActivity.libCommon.parseInt(memo.getKey(), -1);

				int viewId = 0;

				switch (item) {
					case 1:
						viewId = R.id.sfa_report_edit_title_activity;
						break;
					case 2:
						viewId = R.id.sfa_report_edit_title_destination;
						break;
					case 3: {
						// When the customer is not enabled the customer-info title is marked
						// required whatever the member value is, and markTitle is skipped.
						if (!this.report.getHeader().getCustomerEnabled().equalsIgnoreCase("true")) {
							TextView textView = activity.findViewById(R.id.sfa_report_edit_title_customerinfo);
							texts = String.format(getText(R.string.common_essential_item).toString(), textView.getText().toString());
							if (android.os.Build.VERSION.SDK_INT >= 24) {
								textView.setText(Html.fromHtml(texts, Html.FROM_HTML_MODE_LEGACY));
							} else {
								textView.setText(Html.fromHtml(texts));
							}
							continue;
						} else {
							viewId = R.id.sfa_report_edit_title_customer;
						}
						break;
					}
					case 4:
						viewId = R.id.sfa_report_edit_title_evaluation;
						break;
					case 6:
						viewId = R.id.sfa_report_edit_title_report_area;
						break;
					case 7:
						viewId = R.id.sfa_report_edit_title_negotiation_area;
						break;
					case 8:
						viewId = R.id.sfa_report_edit_title_contract_area;
						break;
					case 10:
						viewId = R.id.sfa_report_edit_title_custcase_area;
						break;
					case 11:
						viewId = R.id.sfa_report_edit_title_todo_area;
						break;
					case 13:
						viewId = R.id.sfa_report_edit_title_fs_area;
						break;
					default:
						continue;
				}

				markTitle(viewId, items);
			}

			// These three titles are always marked required, independent of the memos.
			TextView titleView = activity.findViewById(R.id.sfa_report_edit_title_contractstatus);
			texts = String.format(SfaReportEdit.this.getText(R.string.common_essential_item).toString(), titleView.getText().toString());
			titleView.setText(Html.fromHtml(texts));

			titleView = activity.findViewById(R.id.sfa_report_edit_title_contractperiod);
			texts = String.format(SfaReportEdit.this.getText(R.string.common_essential_item).toString(), titleView.getText().toString());
			if (android.os.Build.VERSION.SDK_INT >= 24) {
				titleView.setText(Html.fromHtml(texts, Html.FROM_HTML_MODE_LEGACY));
			} else {
				titleView.setText(Html.fromHtml(texts));
			}

			titleView = activity.findViewById(R.id.sfa_report_edit_title_custcasesubject);
			texts = String.format(SfaReportEdit.this.getText(R.string.common_essential_item).toString(), titleView.getText().toString());
			if (android.os.Build.VERSION.SDK_INT >= 24) {
				titleView.setText(Html.fromHtml(texts, Html.FROM_HTML_MODE_LEGACY));
			} else {
				titleView.setText(Html.fromHtml(texts));
			}
		}

		public final void bindNegotiationArea(String supported, String isNegotiation) {
			int visibility = View.GONE;

			// Shown when the report is a negotiation or negotiation is supported.
			if (isNegotiation.equals("true") || supported.equals("true")) {
				visibility = View.VISIBLE;
			}

			((LinearLayout) activity.findViewById(R.id.sfa_report_edit_negotiation_area)).setVisibility(visibility);

			if (visibility == View.GONE) {
				((ImageView) activity.findViewById(R.id.sfa_report_edit_icon_negotiation)).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.view_collapse));
			}

			((LinearLayout) activity.findViewById(R.id.sfa_report_edit_negotiation_bar)).setOnClickListener(new CollapseToggleListener(R.id.sfa_report_edit_negotiation_area, R.id.sfa_report_edit_icon_negotiation, visibility));
		}

		public final void reloadNegotiation(String negotiationId) {
			report.loadNegotiation(BaseEditActivity.libCommon, negotiationId);
			LinearLayout itemLayout = activity.findViewById(R.id.sfa_report_edit_negotiation_items_layout);
			LinearLayout managerLayout = activity.findViewById(R.id.sfa_report_edit_negotiation_manager_layout);
			LinearLayout goodsLayout = activity.findViewById(R.id.sfa_report_edit_negotiation_goods_layout);
			// Clearing the three layouts first keeps repeated reloads from stacking duplicate
			// rows.
			itemLayout.removeAllViews();
			managerLayout.removeAllViews();
			goodsLayout.removeAllViews();

			buildNegotiationItems();

			// Managers and goods are rebuilt only when their status is not 1; otherwise those
			// layouts stay empty.
			if (report.getManagerStatus() != 1) {
				loadManagerList(report.getManagers());
			}

			if (report.getGoodsStatus() != 1) {
				loadGoodsItems(report.getGoods());
			}

			int visibility = View.VISIBLE;

			Button button = activity.findViewById(R.id.sfa_report_edit_negotiation_cancel);
			button.setVisibility(visibility);
		}

		public final void markTitle(int viewId, String isRequired) {
			// Only an exact, case-sensitive "true" marks a title.
			if (isRequired.equals("true")) {
				TextView textView = activity.findViewById(viewId);
				String texts = String.format(getText(R.string.common_essential_item).toString(), textView.getText().toString());

				if (android.os.Build.VERSION.SDK_INT >= 24) {
					textView.setText(Html.fromHtml(texts, Html.FROM_HTML_MODE_LEGACY));
				} else {
					textView.setText(Html.fromHtml(texts));
				}
			}
		}

		public final void hideNegotiationWarning(String currentNegotiationId) {
			((TextView) activity.findViewById(R.id.sfa_report_edit_negotiation_warning)).setVisibility(View.GONE);
			((LinearLayout) activity.findViewById(R.id.sfa_report_edit_negotiation_items_area)).setVisibility(View.GONE);

			// The warning and items area are hidden before the message for the current negotiation
			// is shown.
			showNegotiationMessage(currentNegotiationId);
		}

		public final void bindSolution(String id, String title) {
			report.setSolutionId(id);
			setSolutionText(title);

			((Button) activity.findViewById(R.id.sfa_report_edit_solution_cancel)).setVisibility(id.equals("") ? View.GONE : View.VISIBLE);
		}

		@SuppressLint("SetTextI18n")
		public final void updateGoodsRow(View row) {
			BigDecimal quantity = BigDecimal.ZERO;
			// Only the quantity has grouping commas stripped here; the standard price goes through
			// formatPriceField and the sales price is parsed as typed.
			String quantityText = ((EditText) row.findViewById(R.id.sfa_report_edit_goods_list_quantity)).getText().toString().replace(",", "");
			if (!quantityText.equals("")) {
				try {
					quantity = new BigDecimal(quantityText);
				} catch (Exception ex) {
					// Blanking the text on a parse failure is what routes the row to the cleared
					// branch below.
					quantityText = "";
				}
			}

			BigDecimal standardPrice = BigDecimal.ZERO;
			String standardPriceText = ((TextView) row.findViewById(R.id.sfa_report_edit_goods_list_standardprice)).getText().toString();
			if (!standardPriceText.equals("")) {
				standardPriceText = formatPriceField("standard_price", standardPriceText);

				try {
					standardPrice = new BigDecimal(standardPriceText);
				} catch (Exception ex) {
					standardPriceText = "";
				}
			}

			BigDecimal salesPrice = BigDecimal.ZERO;
			String salesPriceText = ((EditText) row.findViewById(R.id.sfa_report_edit_goods_list_salesprice)).getText().toString();
			if (!salesPriceText.equals("")) {
				try {
					salesPrice = new BigDecimal(salesPriceText);
				} catch (Exception ex) {
					salesPriceText = "";
				}
			}

			// A blank or unparsable field clears all three derived cells rather than showing
			// totals built from a zero.
			if (quantityText.equals("") || standardPriceText.equals("") || salesPriceText.equals("")) {
				((TextView) row.findViewById(R.id.sfa_report_edit_goods_list_totalprice)).setText("");
				((TextView) row.findViewById(R.id.sfa_report_edit_goods_list_grossmargin)).setText("");
				((TextView) row.findViewById(R.id.sfa_report_edit_goods_list_rate)).setText("");
			} else {
				DecimalFormat formatter = new DecimalFormat("#,###.##;-#,###.##");

				BigDecimal totalPrice = quantity.multiply(salesPrice);
				((TextView) row.findViewById(R.id.sfa_report_edit_goods_list_totalprice)).setText(formatValue("total_price", formatter.format(totalPrice)));

				// Margin is per unit times quantity, so a sales price below the standard price
				// gives a negative margin and rate.
				BigDecimal grossMargin = salesPrice.subtract(standardPrice).multiply(quantity);
				((TextView) row.findViewById(R.id.sfa_report_edit_goods_list_grossmargin)).setText(formatValue("gross_margin", formatter.format(grossMargin)));

				formatter = new DecimalFormat("#,##0.00;-#,##0.00");
				String marginRate = "0.00%";

				// signum ignores scale, so inputs like "0.0" do not reach the division
				if (quantity.signum() != 0 && salesPrice.signum() != 0) {
					// Rounding mode 4 is HALF_UP to four places, so the rate keeps two decimals
					// after scaling by 100. Example: quantity 3, sales price 200, standard price
					// 150 gives total 600, margin 150, 150/600 = 0.2500 and "25.00%".
					marginRate = String.format("%s%%", formatter.format(grossMargin.divide(totalPrice, 4, 4).multiply(new BigDecimal("100"))));
				}

				((TextView) row.findViewById(R.id.sfa_report_edit_goods_list_rate)).setText(marginRate);
			}
		}

		public final void buildNegotiationItems() {
			LinearLayout layout = activity.findViewById(R.id.sfa_report_edit_negotiation_items_layout);
			LayoutInflater inflater = (LayoutInflater) SfaReportEdit.this.getSystemService("layout_inflater");

			int index = 0;
			int count = report.getItemCount();
			FormViewBuilder.FormItem formItem = null;

			// Iteration stops at the first null item, so items after a gap are never shown.
			while (index < count) {
				formItem = report.getItem(index);

				if (formItem == null) {
					break;
				}

				// Contract ids in category "4", codes "110" and "107", show a display text, or
				// "not specified" when empty.
				if ((formItem.getCategory().equals("4") && formItem.getCode().equals("110")) || (formItem.getCategory().equals("4") && formItem.getCode().equals("107"))) {
					String contractId = formItem.getValue();
					formItem.setDisplayText(contractId.equals("") ? SfaReportEdit.this.getString(R.string.common_notspecified) : itemsManager.toDisplayText(contractId));
				} else if (formItem.getType().equals("11")) {
					formItem.setValue("");
					formItem.setDisplayText("");
				}

				View itemView = itemsManager.createItemView(inflater, formItem.getCategory(), formItem.getCode(), formItem.getType(), formItem.getTitle(), formItem.getLength(), formItem.getFormat());

				if (itemView != null) {
					itemsManager.bindItemView(itemView, formItem, inflater);
					bindNegotiationItem(itemView, formItem.getCategory(), formItem.getCode(), formItem.getType(), formItem.getRequired());
					// The view's tag carries its form item so later lookups can map a view back to
					// its category and code.
					itemView.setTag(formItem);
					layout.addView(itemView);
				}

				index++;
			}
		}

		public final void updateGoodsTotals() {
			View totalPriceView = findNegotiationItemByKeys("4", "106");
			View grossMarginView = findNegotiationItemByKeys("4", "130");
			LinearLayout goodsLayout = SfaReportEdit.this.findViewById(R.id.sfa_report_edit_negotiation_goods_layout);
			BigDecimal totalPrice = BigDecimal.ZERO;
			BigDecimal grossMargin = BigDecimal.ZERO;
			String value = "";

			for (int i = 0; i < goodsLayout.getChildCount(); i++) {
				// Every child of the goods layout must be a ConstraintLayout or this cast throws.
				ConstraintLayout row = (ConstraintLayout) goodsLayout.getChildAt(i);
				// One amount serves both columns of a row, so a blank margin cell adds whatever
				// total was parsed for that row.
				BigDecimal amount = BigDecimal.ZERO;

				if (totalPriceView != null) {
					value = ((TextView) row.findViewById(R.id.sfa_report_edit_goods_list_totalprice)).getText().toString();
					if (!value.equals("")) {
						value = formatPriceField("total_price", value);
						amount = new BigDecimal(value);
					}

					totalPrice = totalPrice.add(amount);
				}

				if (grossMarginView != null) {
					value = ((TextView) row.findViewById(R.id.sfa_report_edit_goods_list_grossmargin)).getText().toString();
					if (!value.equals("")) {
						value = formatPriceField("gross_margin", value);
						amount = new BigDecimal(value);
					}

					grossMargin = grossMargin.add(amount);
				}
			}

			// No grouping separators here, unlike the per-row cells, so the totals are written as
			// plain numbers.
			DecimalFormat formatter = new DecimalFormat("###.##;-###.##");
			boolean focusApplied = false;

			if (totalPriceView != null) {
				EditText input = totalPriceView.findViewById(R.id.custom_value);
				input.setText(formatter.format(totalPrice));
				input.setFocusableInTouchMode(true);
				// The total price field takes focus first; the margin field only takes it when
				// there is no total price item.
				input.requestFocus(View.FOCUS_UP);
				input.setSelection(0);
				focusApplied = true;
			}

			if (grossMarginView != null) {
				EditText input = grossMarginView.findViewById(R.id.custom_value);
				input.setText(formatter.format(grossMargin));
				input.setFocusableInTouchMode(true);

				if (!focusApplied) {
					input.requestFocus(View.FOCUS_UP);
				}

				input.setSelection(0);
			}
		}

	}
}
