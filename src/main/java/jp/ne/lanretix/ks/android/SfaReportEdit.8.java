package jp.ne.lanretix.ks.android;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import app.form.FormViewBuilder;
import app.xml.Member;
import app.xml.RecordHolder;
import app.xml.ReportForm;
import app.xml.SearchCondition;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SfaReportEdit extends BaseEditActivity {

    public String lastFilter = "";
    public boolean isSaving = false;
    public SearchCondition model = null;
    public SearchCondition baseModel = null;

    /**
     * Holds the per-screen edit state and the listeners that bind report data to views. Each
     * listener hides the keyboard before acting.
     */
    public class ReportEditState {
        public String lastFilter = "";
        public String currentFilter = "";
        public ReportForm report = null;
        public int startYear = 0;
        public int startMonth = 0;
        public int startDay = 0;
        public int startHour = 0;
        public int startMinute = 0;
        public int endYear = 0;
        public int endMonth = 0;
        public int endMinute = 0;
        public long durationMillis = 0L;
        public Button startTimeButton = null;
        public Button addButton = null;
        public Button endTimeButton = null;
        public View targetView = null;
        public boolean isFirst = true;
        public AdapterView.OnItemSelectedListener itemSelectedListener = null;
        public FormViewBuilder itemsManager;
        public BaseEditActivity activity;
        public String departmentId = "";
        public String departmentName = "";
        public boolean changed = false;
        public ArrayList<String> itemList = null;

        public class ClearFieldListener implements View.OnClickListener {
            public String value;

            public ClearFieldListener(String value) {
                this.value = value;
            }

            @Override
            public void onClick(View view) {
                ReportEditState.getActivity(ReportEditState.this).hideKeyboard();
                // Blanks the first two texts; this listener's value is passed as the third
                // argument.
                ReportEditState.applyTripleText(ReportEditState.this, "", "", this.value);
            }
        }

        public class ItemFocusListener implements View.OnFocusChangeListener {
            public View view;

            public ItemFocusListener(View value) {
                this.view = value;
            }

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // hasFocus is ignored, so this runs both when the field gains focus and when it
                // loses it.
                ReportEditState.onFieldFocus(ReportEditState.this, this.view);
            }
        }

        public class FieldFocusListener implements View.OnFocusChangeListener {
            public View view;

            public FieldFocusListener(View value) {
                this.view = value;
            }

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // hasFocus is ignored, so this runs both when the field gains focus and when it
                // loses it.
                ReportEditState.onFieldFocus(ReportEditState.this, this.view);
            }
        }

        // --- Goods list row logic

        public class GoodsRemoveListener implements View.OnClickListener {
            public View goodsRow;

            public GoodsRemoveListener(View row) {
                this.goodsRow = row;
            }

            @Override
            public void onClick(View view) {
                ReportEditState.getActivity(ReportEditState.this).hideKeyboard();
                // Removing the row also drops its tag, so the goods item disappears from whatever
                // is later read back from this layout.
                LinearLayout layout = (LinearLayout)ReportEditState.getActivity(ReportEditState.this).findViewById(R.id.sfa_report_edit_negotiation_goods_layout);
                layout.removeView(this.goodsRow);
            }
        }

        public class GoodsSelectListener implements View.OnClickListener {
            public View goodsRow;

            public GoodsSelectListener(View row) {
                this.goodsRow = row;
            }

            @Override
            public void onClick(View view) {
                ReportEditState.getActivity(ReportEditState.this).hideKeyboard();
                // The row is recorded before launching so the request code 26 result can be
                // written into this row.
                ReportEditState.setNegotiationAreaView(ReportEditState.this, this.goodsRow);
                Intent intent = new Intent(SfaReportEdit.this, SfaCmnSelectEntityActivity.class);
                intent.putExtra("SelectType", 5);
                intent.putExtra("SingleSelect", true);
                intent.putExtra("IconResource", R.drawable.icon_sfa_report);
                intent.putExtra("Filter", SfaReportEdit.this.goodsFilter);
                intent.putExtra("IsNegotiation", true);
                BaseEditActivity.libCommon.launchForResult(ReportEditState.getActivity(ReportEditState.this), intent, 26, true);
            }
        }

        public class EntitySelectClickListener implements View.OnClickListener {
            public View view;

            public EntitySelectClickListener(View view) {
                this.view = view;
            }

            @Override
            public void onClick(View clicked) {
                ReportEditState.getActivity(ReportEditState.this).hideKeyboard();
                // The view is recorded before launching so the request code 25 result is applied
                // to it.
                ReportEditState.setReportAreaView(ReportEditState.this, this.view);
                Intent intent = new Intent(SfaReportEdit.this, SfaCmnSelectEntityActivity.class);
                intent.putExtra("SelectType", 4);
                intent.putExtra("SingleSelect", true);
                intent.putExtra("IconResource", R.drawable.icon_sfa_report);
                intent.putExtra("Filter", SfaReportEdit.getEntityFilter(SfaReportEdit.this));
                BaseEditActivity.libCommon.launchForResult(ReportEditState.getActivity(ReportEditState.this), intent, 25, true);
            }
        }

        // --- Field population helpers

        public final void applyFsSection(final String fsId, final String subject, final String startString,
                                    final String endString, final String allDayFlag, final List<Member> members,
                                    final String teamNames, final String allMembersFlag) {
            ReportForm r = this.report;
            r.setFsScheduleId(fsId);

            this.setFsButton(fsId);

            TableLayout table = (TableLayout)this.activity.findViewById(R.id.sfa_report_edit_fs_layout);
            // An empty id hides the whole section and leaves the old title, period and member
            // texts untouched. The schedule id and button are still updated above, so clearing
            // works through this path. A null fsId throws here.
            if (fsId.equals("")) {
                table.setVisibility(View.GONE);
                return;
            }
            table.setVisibility(View.VISIBLE);

            TextView titleView = (TextView)this.activity.findViewById(R.id.sfa_report_edit_fs_title);
            titleView.setText(subject);

            String period;
            if (allDayFlag.equals("1")) {
                // The all-day format keeps only the first 8 characters of each timestamp (the date
                // part). Both strings must be at least 8 characters long, or substring throws.
                period = BaseEditActivity.libCommon.formatDateTime(startString.substring(0, 8), "/", "/", (String)null, (String)null, (String)null, (String)null) +
                        " ～ " +
                        BaseEditActivity.libCommon.formatDateTime(endString.substring(0, 8), "/", "/", (String)null, (String)null, (String)null, (String)null) +
                        " 終日";
            } else {
                period = BaseEditActivity.libCommon.formatDateTime(startString, "/", "/", " ", ":", ":", (String)null) +
                        " ～ " +
                        BaseEditActivity.libCommon.formatDateTime(endString, "/", "/", " ", ":", ":", (String)null);
            }

            TextView periodView = (TextView)this.activity.findViewById(R.id.sfa_report_edit_fs_datetime);
            periodView.setText(period);

            StringBuilder memberLabel = new StringBuilder();
            // An "true" all-members flag takes precedence over the list. A null list falls back to
            // teamNames, but an empty list leaves the label empty. Names are joined with ", ", so
            // [A, B] becomes "A, B".
            if (allMembersFlag.equals("true")) {
                memberLabel.append("全員参加");
            } else if (members != null) {
                for (int i = 0; i < members.size(); ++i) {
                    if (!memberLabel.toString().equals("")) {
                        memberLabel.append(", ");
                    }
                    memberLabel.append(((Member)members.get(i)).getName());
                }
            } else {
                memberLabel.append(teamNames);
            }

            TextView memberView = (TextView)this.activity.findViewById(R.id.sfa_report_edit_fs_member);
            memberView.setText(memberLabel.toString());
        }

        public final void setManagerLabel(String name) {
            TextView managerView = (TextView)this.activity.findViewById(R.id.sfa_report_edit_manager);
            // Null leaves the current text as it is. An empty string clears it.
            if (name == null) {
                return;
            }

            managerView.setText(name);
        }

        public final void setFsButton(String fsId) {
            Button fsButton = (Button)this.activity.findViewById(R.id.sfa_report_edit_fs_select);
            fsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ReportEditState.getActivity(ReportEditState.this).hideKeyboard();
                    Intent intent = new Intent(SfaReportEdit.this, SfaReportEditFs.class);
                    // New or edit is decided from the schedule id at click time, not from the fsId
                    // passed in. The button text, by contrast, is fixed from fsId when this method
                    // runs.
                    if (ReportEditState.getReportData(ReportEditState.this).getFsScheduleId().equals("")) {
                        intent.putExtra("Type", "new");
                        intent.putExtra("ManagerId", ReportEditState.getReportData(ReportEditState.this).getSfaReport().getManagerId());
                        intent.putExtra("ManagerName", ReportEditState.getReportData(ReportEditState.this).getSfaReport().getManagerName());
                        intent.putExtra("CustomerId", ReportEditState.getReportData(ReportEditState.this).getSfaReport().getCustomerId());
                        intent.putExtra("CustomerName", ReportEditState.getReportData(ReportEditState.this).getSfaReport().getCustomerName());
                        String projectId;
                        // The project id comes from the solution field first and falls back to the
                        // report's default. If both are empty, the field is filled from the
                        // report's own project id.
                        if (!ReportEditState.getSolutionText(ReportEditState.this).equals("")) {
                            projectId = ReportEditState.getSolutionText(ReportEditState.this);
                        } else {
                            projectId = ReportEditState.getReportData(ReportEditState.this).getDftProjectId();
                        }

                        if (projectId.equals("")) {
                            ReportEditState.applyProjectId(ReportEditState.this, ReportEditState.getReportData(ReportEditState.this).getSfaReport().getProjectId());
                        }

                        String projectName;
                        if (!ReportEditState.getNegotiationText(ReportEditState.this).equals("")) {
                            projectName = ReportEditState.getNegotiationText(ReportEditState.this);
                        } else {
                            projectName = ReportEditState.getReportData(ReportEditState.this).getDftProjectName();
                        }

                        if (projectName.equals("")) {
                            ReportEditState.applyProjectName(ReportEditState.this, ReportEditState.getReportData(ReportEditState.this).getSfaReport().getProjectName());
                        }

                        intent.putExtra("ProjectId", projectId);
                        intent.putExtra("ProjectName", projectName);
                        CheckBox wholeCheckBox = (CheckBox) ReportEditState.getActivity(ReportEditState.this).findViewById(R.id.sfa_report_edit_ps_whole);
                        // With the whole box checked only the flag is sent. Otherwise EntryList
                        // holds every report member with Entry "true", and the current user is
                        // appended once unless already among them. For example, members [A, B] and
                        // user C give [A, B, C], while user A gives [A, B].
                        if (wholeCheckBox.isChecked()){
                            intent.putExtra("Whole", true);
                        }else {

                            RecordHolder record = new RecordHolder();
                            int count = ReportEditState.getReportData(ReportEditState.this).getSfaReport().getMemberCount();
                            boolean manager = false;
                            for (int i = 0; i < count; i++) {
                                Map<String, String> records = new HashMap<String, String>();
                                String id = ((Member) ReportEditState.getReportData(ReportEditState.this).getSfaReport().getMembers().get(i)).getId();
                                String name = ((Member) ReportEditState.getReportData(ReportEditState.this).getSfaReport().getMembers().get(i)).getName();
                                if (ReportEditState.getReportData(ReportEditState.this).getUserId().equals(id)) {
                                    manager = true;
                                }
                                records.put("UserId", id);
                                records.put("Name", name);
                                records.put("Entry", "true");
                                record.addRecord(records);
                            }
                            if (!manager) {
                                Map<String, String> records = new HashMap<String, String>();
                                String id = ReportEditState.getReportData(ReportEditState.this).getUserId();
                                String name = ReportEditState.getReportData(ReportEditState.this).getUserName();
                                records.put("UserId", id);
                                records.put("Name", name);
                                records.put("Entry", "true");
                                record.addRecord(records);
                            }
                            intent.putExtra("EntryList", record);
                        }
                    } else {
                        intent.putExtra("ScheduleId", ReportEditState.getReportData(ReportEditState.this).getFsScheduleId());
                        intent.putExtra("Type", "edit");
                    }

                    // Sent on both the new and edit paths, and the result comes back under request
                    // code 30.
                    intent.putExtra("Date", ReportEditState.getReportData(ReportEditState.this).getToday());
                    BaseEditActivity.libCommon.launchForResult(ReportEditState.getActivity(ReportEditState.this), intent, 30, true);
                }
            });

            String buttonText = SfaReportEdit.this.getString(R.string.sfa_report_fs1);
            if (!fsId.equals("")) {
                buttonText = SfaReportEdit.this.getString(R.string.sfa_report_fs2);
            }
            fsButton.setText(buttonText);
        }

        public final String buildPriceText(String fieldKey, String value) {
            String prefix = "";
            // Only the four listed keys get a prefix and suffix; any other key returns the value
            // unchanged. An empty value always returns "", whatever the key.
            String suffix = "";
            if (!value.equals("")) {
                switch (fieldKey) {
                    case "sales_price":
                        prefix = this.report.getSalesPricePrefix();
                        suffix = this.report.getSalesPriceSuffix();
                        break;
                    case "standard_price":
                        prefix = this.report.getStandardPricePrefix();
                        suffix = this.report.getStandardPriceSuffix();
                        break;
                    case "total_price":
                        prefix = this.report.getTotalPricePrefix();
                        suffix = this.report.getTotalPriceSuffix();
                        break;
                    case "gross_margin":
                        prefix = this.report.classifyItem();
                        suffix = this.report.statusItem();
                        break;
                }
                return prefix + value + suffix;
            }
            return prefix;
        }

        /**
         * Rows are appended to what the layout already holds, since nothing is removed first, so
         * each call adds another full set. No rows are built when contractDateTo() returns 1 or
         * when the list is null.
         */
        @SuppressLint({ "InflateParams" })
        public final void createGoodsRows(List<ReportForm.GoodsItem> goodsItems) {
            if (report.contractDateTo() == 1)
                return;
            LinearLayout layout = (LinearLayout) this.activity.findViewById(R.id.sfa_report_edit_negotiation_goods_layout);
            LayoutInflater inflater = (LayoutInflater)SfaReportEdit.this.getSystemService("layout_inflater");
            List<ReportForm.GoodsItem> sortedItems = goodsItems;
            if (sortedItems == null)
                return;

            // rows are added in the order of each item's goods index
            for (int i = 0; i < sortedItems.size(); ++i) {
                ReportForm.GoodsItem goods = null;
                for (int j = 0; j < sortedItems.size(); ++j) {
                    ReportForm.GoodsItem candidate = (ReportForm.GoodsItem)sortedItems.get(j);
                    if (candidate.getGoodsIndex() == i) {
                        goods = (ReportForm.GoodsItem)sortedItems.get(j);
                        break;
                    }
                }
                if (goods == null)
                    continue;

                View row = inflater.inflate(R.layout.sfa_report_edit_goods_list, null);
                // The tag carries the code, label and note that the row's views do not display.
                row.setTag(new GoodsItemTag(goods.getCode(), goods.getLabel(), goods.getNote()));

                TextView nameView = (TextView)row.findViewById(R.id.sfa_report_edit_goods_list_name);
                nameView.setText(goods.getName());

                TextView contractView = (TextView)row.findViewById(R.id.sfa_report_edit_goods_list_title);
                contractView.setText(report.contractFlag());

                Button selectButton = (Button)row.findViewById(R.id.sfa_report_edit_goods_list_select);
                selectButton.setOnClickListener(new GoodsSelectListener(row));

                Button removeButton = (Button)row.findViewById(R.id.sfa_report_edit_goods_list_remove);
                removeButton.setOnClickListener(new GoodsRemoveListener(row));

                TextView quantityTitle = (TextView)row.findViewById(R.id.sfa_report_edit_goods_list_title_quantity);
                quantityTitle.setText(report.todos());

                EditText quantityView = (EditText)row.findViewById(R.id.sfa_report_edit_goods_list_quantity);
                // Thousands separators are stripped so the field holds a plain number for editing,
                // e.g. "1,200" becomes "1200".
                String quantity = goods.getQuantity().replace(",", "");
                quantityView.setText(quantity);
                quantityView.setOnFocusChangeListener(new FieldFocusListener(row));

                TextView standardPriceTitle = (TextView)row.findViewById(R.id.sfa_report_edit_goods_list_title_standardprice);
                String standardPriceLabel = this.report.getStandardPriceLabel();
                standardPriceTitle.setText(standardPriceLabel);
                TextView standardPriceView = (TextView)row.findViewById(R.id.sfa_report_edit_goods_list_standardprice);
                String standardPrice = goods.getStandardPrice();
                standardPriceView.setText(standardPrice);

                TextView salesPriceTitle = (TextView)row.findViewById(R.id.sfa_report_edit_goods_list_title_salesprice);
                salesPriceTitle.setText(report.getSalesPriceLabel());
                EditText salesPriceView = (EditText)row.findViewById(R.id.sfa_report_edit_goods_list_salesprice);
                String salesPrice = goods.getSalesPrice();
                salesPrice = formatPriceField("sales_price", salesPrice);
                salesPriceView.setText(salesPrice);
                salesPriceView.setOnFocusChangeListener(new ItemFocusListener(row));

                TextView totalPriceTitle = (TextView)row.findViewById(R.id.sfa_report_edit_goods_list_title_totalprice);
                totalPriceTitle.setText(report.getTotalPriceLabel());
                TextView totalPriceView = (TextView)row.findViewById(R.id.sfa_report_edit_goods_list_totalprice);
                String totalPrice = goods.getTotalPrice();
                totalPriceView.setText(totalPrice);

                TextView marginTitle = (TextView)row.findViewById(R.id.sfa_report_edit_goods_list_title_grossmargin);
                String marginLabel = this.report.getGrossMarginLabel();
                marginTitle.setText(marginLabel);
                TextView marginView = (TextView)row.findViewById(R.id.sfa_report_edit_goods_list_grossmargin);
                String gross = goods.getGrossMargin();
                marginView.setText(gross);

                TextView rateTitle = (TextView)row.findViewById(R.id.sfa_report_edit_goods_list_title_rate);
                rateTitle.setText(report.getRateLabel());
                TextView rateView = (TextView)row.findViewById(R.id.sfa_report_edit_goods_list_rate);
                String rate = goods.getRate();
                rateView.setText(rate);

                layout.addView(row);
            }

            // Forces a redraw once all rows are in place rather than after each addView.
            layout.invalidate();
        }

        // --- Entity rows and custom fields

        @SuppressLint("CutPasteId")
        public final void bindCustomField(View row, String sectionId, String templateId, String valueType, String value) {
            // Type "12" fields get select and reject handlers keyed by the field's value. The
            // reject handler clears the field through ClearFieldListener.
            if (valueType.equals("12")) {
                Button selectButton = (Button)row.findViewById(R.id.custom_customer_select);
                selectButton.setOnClickListener(new DispSortSelectListener(value));

                Button rejectButton = (Button)row.findViewById(R.id.custom_customer_reject);
                rejectButton.setOnClickListener(new ClearFieldListener(value));
            }

            if (sectionId.equals("4") && templateId.equals("109")) {
                Spinner statusSpinner = (Spinner)row.findViewById(R.id.custom_value);
                statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View selected, int position, long id) {
                        View fieldView = ReportEditState.findFieldView(ReportEditState.this, "4", "110");
                        if (fieldView != null) {
                            boolean enabled = false;
                            Button fsWholeButton = (Button)fieldView.findViewById(R.id.custom_value);
                            String wholeFlag = ReportEditState.getReportData(ReportEditState.this).fsWhole(position);
                            if (!wholeFlag.equals("")) {
                                if (wholeFlag.equals("9") || wholeFlag.equals("10")) {
                                    enabled = true;
                                } else {
                                    fsWholeButton.setText(SfaReportEdit.this.getString(R.string.common_notspecified));
                                }
                            }
                            fsWholeButton.setEnabled(enabled);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
            }
        }

        public final void initManagerButtons(String currentId, String nameFilter) {
            Button selectButton = (Button)this.activity.findViewById(R.id.sfa_report_edit_select_manager);
            selectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ReportEditState.getActivity(ReportEditState.this).hideKeyboard();
                    Intent intent = new Intent(SfaReportEdit.this, SfaCmnSelectEntityActivity.class);
                    intent.putExtra("CustomerId", ReportEditState.getReportData(ReportEditState.this).getSfaReport().getCustomerId());
                    intent.putExtra("SelectType", 4);
                    intent.putExtra("SingleSelect", true);
                    intent.putExtra("IconResource", R.drawable.icon_sfa_report);
                    // The select and edit buttons both use request code 11, so their results
                    // arrive on the same path. When the report has a customer code, the shared
                    // managerFilter is cleared and restricted to that customer before launch.
                    // Because the filter is an activity field, the restriction persists into later
                    // launches.
                    if (ReportEditState.getReportData(ReportEditState.this).getSfaReport().getCustomerCode().length() > 0){
                        String customerId = ReportEditState.getReportData(ReportEditState.this).getSfaReport().getCustomerId();
                        String customerName = ReportEditState.getReportData(ReportEditState.this).getSfaReport().getCustomerName();
                        SfaReportEdit.this.managerFilter.setSecondaryName("");
                        SfaReportEdit.this.managerFilter.clearCustomers();
                        if (customerId != null && !customerId.equals(""))
                            SfaReportEdit.this.managerFilter.addOwner("0", customerId, customerName);
                    }
                    intent.putExtra("Filter", SfaReportEdit.this.managerFilter);
                    BaseEditActivity.libCommon.launchForResult(ReportEditState.getActivity(ReportEditState.this), intent, 11, true);
                }
            });

            Button cancelButton = (Button)this.activity.findViewById(R.id.sfa_report_edit_cancel_manager);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ReportEditState.getActivity(ReportEditState.this).hideKeyboard();
                    // The id and name are cleared before the related fields are reset, so a later
                    // save sees no manager.
                    ReportEditState.getReportData(ReportEditState.this).getSfaReport().setManagerId("");
                    ReportEditState.getReportData(ReportEditState.this).getSfaReport().setManagerName("");
                    ReportEditState.applyStatus(ReportEditState.this, "");
                    ReportEditState.applyIndex(ReportEditState.this, 8);
                    ReportEditState.applyText(ReportEditState.this, "");
                }
            });

            Button editButton = (Button)this.activity.findViewById(R.id.sfa_report_edit_edit_manager);
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ReportEditState.getActivity(ReportEditState.this).hideKeyboard();
                    Intent intent = new Intent(SfaReportEdit.this, SfaManagerEdit.class);
                    intent.putExtra("ManagerId", ReportEditState.getReportData(ReportEditState.this).getSfaReport().getManagerId());
                    BaseEditActivity.libCommon.launchForResult(ReportEditState.getActivity(ReportEditState.this), intent, 11, true);
                }
            });

            int managerVisible = View.GONE;
            // The label is only replaced when an id is present. With no id the cancel control is
            // hidden and the previous label text stays.
            if (currentId != null && !currentId.equals("")) {
                setManagerLabel(nameFilter);
                managerVisible = View.VISIBLE;
            }
            setManagerCancelVisibility(managerVisible);
            setManagerEditLabel(currentId);
        }

        public final void setPsTable(List<Member> memberNames) {
            TableLayout layout = (TableLayout)this.activity.findViewById(R.id.sfa_report_edit_ps_table);
            int visibility = View.GONE;

            // A null or empty list only hides the table, and any existing checkboxes stay.
            // Otherwise the table is rebuilt from scratch, leaving out the current user.
            if (memberNames != null && memberNames.size() != 0) {
                if (layout.getChildCount() != 0)
                    layout.removeAllViews();

                int space = 0;
                for (int i = 0; i < memberNames.size(); ++i) {
                    if (!((Member)memberNames.get(i)).getId().equals(this.report.getUserId())) {
                        CheckBox checkBox = new CheckBox(this.activity);
                        // Opaque black (0xFF000000), set explicitly instead of taking the theme's
                        // text colour.
                        checkBox.setTextColor(-16777216);
                        checkBox.setText(memberNames.get(i).getName());
                        layout.addView(checkBox);
                        ++space;
                    }
                }

                // Shown only when at least one member other than the current user was added.
                if (space > 0)
                    visibility = View.VISIBLE;
            }
            setPsTableVisible(visibility);
        }
    }

}
