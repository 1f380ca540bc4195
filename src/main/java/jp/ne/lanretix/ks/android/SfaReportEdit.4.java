package jp.ne.lanretix.ks.android;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import data.EntryItem;
import app.xml.RecordHolder;
import app.xml.ReportForm;
import app.xml.SearchCondition;
import app.form.FormViewBuilder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class SfaReportEdit extends BaseEditActivity {
    public SfaReportEdit.ReportLoadTask loadTask = null;
    public SfaReportEdit.ReportEditState editHolder = null;
    public String fromDate = "";
    public boolean useFromDate = false;
    public SearchCondition reportData = null;
    public SearchCondition model = null;

    /**
     * Holds the edit screen's form state. The end date and time follow from the start plus
     * durationMillis, with months stored 1-based.
     */
    public class ReportEditState {
        public String url = "";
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
        public long durationMillis = 0L;
        public int selectedIndex = -1;
        public Button startDateButton = null;
        public Button startTimeButton = null;
        public Button endDateButton = null;
        public Button endTimeButton = null;
        public View selectedView = null;
        public View contentView = null;
        public String departmentId = "";
        public String departmentName = "";
        public ArrayList<String> evaluationCodes = null;
        public BaseEditActivity activity;

        public class InputFocusListener implements View.OnFocusChangeListener {
            public View target;

            public InputFocusListener(View target) {
                this.target = target;
            }

            /**
             * hasFocus is ignored, so the target is validated both when it gains focus and when it
             * loses it.
             */
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                SfaReportEdit.ReportEditState.accessValidateInput(SfaReportEdit.ReportEditState.this, target);
            }
        }

        public class SelectEntityClickListener implements View.OnClickListener {
            public View target;

            public SelectEntityClickListener(View target) {
                this.target = target;
            }

            @Override
            public void onClick(View view) {
                SfaReportEdit.ReportEditState.accessActivity(SfaReportEdit.ReportEditState.this).hideKeyboard();
                // The target is recorded before the selection screen opens so the result for
                // request code 25 can be applied to it.
                SfaReportEdit.ReportEditState.accessSelectView(SfaReportEdit.ReportEditState.this, target);
                Intent intent = new Intent(SfaReportEdit.this, SfaCmnSelectEntityActivity.class);
                intent.putExtra("SelectType", 4);
                intent.putExtra("SingleSelect", true);
                intent.putExtra("IconResource", R.drawable.icon_sfa_report);
                intent.putExtra("Filter", SfaReportEdit.accessFilter(SfaReportEdit.this));
                BaseEditActivity.libCommon.startForResult(
                        SfaReportEdit.ReportEditState.accessActivity(SfaReportEdit.ReportEditState.this), intent, 25, true);
            }
        }

        // Returns the error message for the value, or an empty string when it is valid.
        public final String validateValue(String label, String value, String required, String type, String limit) {
            StringBuilder builder = new StringBuilder();
            if (value.equals("")) {
                if (required.equals("true")) {
                    builder.append(label);
                    builder.append("\u3092\u5165\u529b\u3057\u3066\u304f\u3060\u3055\u3044\u3002");
                }
                return builder.toString();
            }
            int maxLength = -1;
            try {
                maxLength = Integer.parseInt(limit);
            } catch (NumberFormatException e) {}
            if (maxLength != -1 && value.length() > maxLength) {
                builder.append(label);
                builder.append("\u3092");
                builder.append(limit);
                builder.append("\u6587\u5b57\u4ee5\u5185\u3067\u5165\u529b\u3057\u3066\u304f\u3060\u3055\u3044\u3002");
            }
            String regex;
            switch (type) {
                case "mail_address":
                    regex = "^([a-zA-Z0-9])+([a-zA-Z0-9._\\-])*@([a-zA-Z0-9_\\-])+([a-zA-Z0-9._\\-]+)+$";
                    break;
                case "number":
                    {
                        // The limit holds a "min,max" range of digits.
                        int indexOf = limit.indexOf(",");
                        if (indexOf != -1) {
                            String max = limit.substring(0, indexOf);
                            String min = limit.substring(indexOf + 1, limit.length());
                            int first = BaseEditActivity.libCommon.toInt(max, 0);
                            int second = BaseEditActivity.libCommon.toInt(min, 0);
                            if (first < second) {
                                max = String.valueOf(second);
                                min = String.valueOf(first);
                            }
                            regex = "^[0-9,.]{" + min + "," + max + "}";
                            break;
                        }
                    }
                default:
                    regex = "";
                    break;
                case "phone_number":
                    regex = "(0|\\(0|\uff080|\uff10|\\(\uff10|\uff08\uff10)((\\d|[\uff10-\uff19]){1,4})([-\u30fc\u2015\uff0d\u2010\\r \u3000\\t\\f)(\uff09\uff08])*((\\d|[\uff10-\uff19]){1,4})([-\u30fc\u2015\uff0d\u2010\\r \u3000\\t\\f)(\uff09\uff08])*((\\d|[\uff10-\uff19]){2,4})";
                    break;
                case "zip_code":
                    regex = "^[0-9]{1,5}[- ]?[0-9]{1,5}$";
                    break;
                case "kana":
                    regex = "^[\\u3040-\\u309F]+$";
                    break;
            }
            // matches() must cover the whole value, so patterns without ^ or $ are still checked
            // end to end.
            if (!regex.equals("") && !Pattern.compile(regex).matcher(value).matches()) {
                // When both the length rule and the format rule fail, the two messages are joined
                // by a newline.
                if (!builder.toString().equals("")) {
                    builder.append("\n");
                }
                builder.append(label);
                builder.append("\u306f\u4f7f\u7528\u4e0d\u53ef\u306a\u6587\u5b57\u304c\u6307\u5b9a\u3055\u308c\u3066\u3044\u308b\u304b\u3001\u5165\u529b\u5f62\u5f0f\u304c\u9593\u9055\u3048\u3066\u3044\u307e\u3059\u3002");
            }
            return builder.toString();
        }

        public final void refreshPsMembers() {
            // Members are still shown after the table is hidden (8 is View.GONE) when the whole-PS
            // box is checked.
            setPsTableVisibility(((CheckBox) activity.findViewById(R.id.sfa_report_edit_ps_whole)).isChecked() ? 8 : 0);
            showPsMembers(report.getSfaReport().getPsMembers());
        }

        /**
         * The manager is always cleared when the customer changes. The negotiation and contract
         * filters lose their keyword and get a customer condition only for a non-empty id.
         * customerId must not be null, because it is compared directly below.
         */
        public final void changeCustomer(String customerId, String customerName) {
            SfaReportEdit.this.negotiationFilter.setKeyword("");
            SfaReportEdit.this.negotiationFilter.clear();
            if (customerId != null && !customerId.equals("")) {
                SfaReportEdit.this.negotiationFilter.addCondition("0", customerId, customerName);
            }
            SfaReportEdit.this.contractFilter.setKeyword("");
            SfaReportEdit.this.contractFilter.clear();
            if (customerId != null && !customerId.equals("")) {
                SfaReportEdit.this.contractFilter.addCondition("0", customerId, customerName);
            }
            report.getSfaReport().setManagerId("");
            report.getSfaReport().setManagerName("");
            report.getSfaReport().setCustomerId(customerId);
            report.getSfaReport().setCustomerName(customerName);
            // 8 is View.GONE and 0 is View.VISIBLE. With no customer, the cancel and
            // negotiation/contract select buttons are hidden.
            int visibility;
            if (customerId.equals("")) {
                visibility = 8;
            } else {
                visibility = 0;
            }
            displayManagerName("");
            displayCustomerName(customerName);
            setManagerCancelVisibility(8);
            setCustomerCancelVisibility(visibility);
            displayManagerId("");
            displayCustomerId(customerId);
            ((Button) activity.findViewById(R.id.sfa_report_edit_negotiation_select)).setVisibility(visibility);
            ((Button) activity.findViewById(R.id.sfa_report_edit_contract_select)).setVisibility(visibility);
            if (customerId.equals("")) {
                ((Button) activity.findViewById(R.id.sfa_report_edit_negotiation_cancel)).setVisibility(8);
                ((Button) activity.findViewById(R.id.sfa_report_edit_contract_cancel)).setVisibility(8);
            }
            refreshCustomItems();
            setContactInfo("", "", "", "", "", "", "");
        }

        public final void setupBackButton() {
            ((Button) activity.findViewById(R.id.sfa_report_edit_back)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SfaReportEdit.ReportEditState.accessActivity(SfaReportEdit.ReportEditState.this).hideKeyboard();
                    SfaReportEdit.ReportEditState.accessActivity(SfaReportEdit.ReportEditState.this).finish();
                }
            });
        }

        public final void setupPsSelectButton() {
            ((Button) activity.findViewById(R.id.sfa_report_edit_ps_select)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SfaReportEdit.ReportEditState.accessActivity(SfaReportEdit.ReportEditState.this).hideKeyboard();
                    SfaReportEdit.ReportEditState.accessSelectPersons(SfaReportEdit.ReportEditState.this);
                }
            });
        }

        public final void setCustomValue(String id, String value, String key) {
            View view = findCustomView(key);
            if (view != null) {
                FormViewBuilder.FormItem item = (FormViewBuilder.FormItem) view.getTag();
                item.setId(id);
                item.setValue(value);
                ((TextView) view.findViewById(R.id.custom_value)).setText(value);
                ((Button) view.findViewById(R.id.custom_customer_reject)).setVisibility(id.equals("") ? 8 : 0);
            }
        }

        public final void setupCompleteButton() {
            ((Button) activity.findViewById(R.id.sfa_report_edit_complete)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SfaReportEdit.ReportEditState.accessActivity(SfaReportEdit.ReportEditState.this).hideKeyboard();
                    // The complete, draft and temporary buttons pass "1", "0" and "2" to save.
                    SfaReportEdit.ReportEditState.accessSave(SfaReportEdit.ReportEditState.this, "1");
                }
            });
        }

        public final void setupPsWholeCheckBox(EntryItem item) {
            // A null item or an empty entry counts as unchecked. Any text other than "true" (case
            // ignored) also parses as false.
            boolean checked = item != null && !item.getEntry().equals("") ? Boolean.parseBoolean(item.getEntry()) : false;
            CheckBox box = (CheckBox) SfaReportEdit.this.findViewById(R.id.sfa_report_edit_ps_whole);
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public Button selectButton = (Button) SfaReportEdit.this.findViewById(R.id.sfa_report_edit_ps_select);

                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    int visibility = 8;
                    if (isChecked) {
                        SfaReportEdit.ReportEditState.accessSetPsTableVisibility(SfaReportEdit.ReportEditState.this, 8);
                        SfaReportEdit.ReportEditState.accessReport(SfaReportEdit.ReportEditState.this).getSfaReport().clearPsMembers();
                        SfaReportEdit.ReportEditState state = SfaReportEdit.ReportEditState.this;
                        SfaReportEdit.ReportEditState.accessShowPsMembers(state,
                                SfaReportEdit.ReportEditState.accessReport(state).getSfaReport().getPsMembers());
                    }
                    selectButton.setVisibility(!isChecked ? 0 : visibility);
                }
            });
            // The listener is attached first so that the initial state also hides the PS table and
            // clears the members. onCheckedChanged only fires when the state actually changes. An
            // unchecked start therefore leaves the select button at its layout visibility.
            box.setChecked(checked);
        }

        public final void updateEndDateTime() {
            int changed = calcEndDateTime();
            endDateButton.setText(String.format(Locale.getDefault(), "%04d/%02d/%02d", Integer.valueOf(endYear),
                    Integer.valueOf(endMonth), Integer.valueOf(endDay)));
            endTimeButton.setText(String.format(Locale.getDefault(), "%02d:%02d", Integer.valueOf(endHour),
                    Integer.valueOf(endMinute)));
            // The tens digit marks the date as changed and the units digit marks the time.
            markDateTimeChanged(changed / 10 != 0, changed % 10 != 0);
        }

        public final void setupDraftButton() {
            Button button = (Button) activity.findViewById(R.id.sfa_report_edit_draft);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SfaReportEdit.ReportEditState.accessActivity(SfaReportEdit.ReportEditState.this).hideKeyboard();
                    SfaReportEdit.ReportEditState.accessSave(SfaReportEdit.ReportEditState.this, "0");
                }
            });
            // Status 1 or 2 hides the draft button. The temporary button below is hidden only for
            // status 1.
            int status = report.getSfaReport().getStatus();
            if (status == 1 || status == 2) {
                button.setVisibility(8);
            }
        }

        public final void setupDepartmentSpinner(List<EntryItem> list, String selectedId) {
            Spinner spinner = (Spinner) activity.findViewById(R.id.sfa_report_edit_r_department);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                // The first selection comes from the initial setSelection and keeps the recipients.
                public boolean initialized = false;

                @Override
                public void onItemSelected(AdapterView<?> view, View itemView, int position, long id) {
                    if (!initialized) {
                        initialized = true;
                    } else {
                        List<EntryItem> recipients = SfaReportEdit.ReportEditState
                                .accessReport(SfaReportEdit.ReportEditState.this).getSfaReport().getRecipients();
                        if (recipients != null) {
                            recipients.clear();
                            RecordHolder records = new RecordHolder();
                            SfaReportEdit.ReportEditState.accessApplyPsMembers(SfaReportEdit.ReportEditState.this, records);
                        }
                    }
                    SfaReportEdit.ReportEditState state = SfaReportEdit.ReportEditState.this;
                    SfaReportEdit.ReportEditState.accessSetDepartmentId(state,
                            ((EntryItem) SfaReportEdit.ReportEditState.accessReport(state).getDepartments().get(position)).getId());
                    SfaReportEdit.ReportEditState state1 = SfaReportEdit.ReportEditState.this;
                    SfaReportEdit.ReportEditState.accessSetDepartmentName(state1,
                            ((EntryItem) SfaReportEdit.ReportEditState.accessReport(state1).getDepartments().get(position)).getName());
                }

                @Override
                public void onNothingSelected(AdapterView<?> view) {}
            });
            ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(R.layout.common_dropdown_item);
            int selection = 0;
            for (int i = 0; i < list.size(); i++) {
                String id = list.get(i).getId();
                String name = list.get(i).getName();
                if (id.equals(selectedId)) {
                    selection = i;
                }
                adapter.add(name);
            }
            spinner.setAdapter(adapter);
            spinner.setSelection(selection);
            // The position indexes report.getDepartments(), so the list passed in must be in the
            // same order. If no id matches, position 0 is used, and an empty list throws here. The
            // fields are set directly because the listener's first call is skipped for clearing
            // and is not run at once.
            departmentId = ((EntryItem) report.getDepartments().get(selection)).getId();
            departmentName = ((EntryItem) report.getDepartments().get(selection)).getName();
        }

        // dateTime is "yyyyMMddHHmm"; the hour and minute from it are used when the given ones are negative.
        public final void setEndDateTime(String dateTime, int hour, int minute) {
            endYear = Integer.parseInt(dateTime.substring(0, 4));
            endMonth = Integer.parseInt(dateTime.substring(4, 6));
            endDay = Integer.parseInt(dateTime.substring(6, 8));
            if (hour >= 0 && minute >= 0) {
                endHour = hour;
                endMinute = minute;
            } else {
                endHour = Integer.parseInt(dateTime.substring(8, 10));
                endMinute = Integer.parseInt(dateTime.substring(10, 12));
            }
            endDateButton.setText(String.format(Locale.getDefault(), "%04d/%02d/%02d", Integer.valueOf(endYear),
                    Integer.valueOf(endMonth), Integer.valueOf(endDay)));
            endTimeButton.setText(String.format(Locale.getDefault(), "%02d:%02d", Integer.valueOf(endHour),
                    Integer.valueOf(endMinute)));
        }

        public final void setupTemporaryButton() {
            Button button = (Button) activity.findViewById(R.id.sfa_report_edit_temporary);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SfaReportEdit.ReportEditState.accessActivity(SfaReportEdit.ReportEditState.this).hideKeyboard();
                    SfaReportEdit.ReportEditState.accessSave(SfaReportEdit.ReportEditState.this, "2");
                }
            });
            if (report.getSfaReport().getStatus() == 1) {
                button.setVisibility(8);
            }
        }

        public final void setupRecipientDeleteButton() {
            ((Button) activity.findViewById(R.id.sfa_report_edit_r_delete)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SfaReportEdit.ReportEditState.accessActivity(SfaReportEdit.ReportEditState.this).hideKeyboard();
                    List<EntryItem> list = SfaReportEdit.ReportEditState
                            .accessReport(SfaReportEdit.ReportEditState.this).getSfaReport().getRecipients();
                    List<EntryItem> remaining = new ArrayList<>();
                    TableLayout layout = (TableLayout) SfaReportEdit.ReportEditState
                            .accessActivity(SfaReportEdit.ReportEditState.this)
                            .findViewById(R.id.sfa_report_edit_r_table);
                    // Row i of the recipient table must be a CheckBox matching recipient i. The
                    // rows that stay unchecked are kept, in their original order.
                    for (int i = 0; i < list.size(); i++) {
                        if (!((CheckBox) layout.getChildAt(i)).isChecked()) {
                            remaining.add(list.get(i));
                        }
                    }
                    SfaReportEdit.ReportEditState.accessReport(SfaReportEdit.ReportEditState.this).getSfaReport()
                            .setRecipients(remaining);
                    SfaReportEdit.ReportEditState state = SfaReportEdit.ReportEditState.this;
                    SfaReportEdit.ReportEditState.accessShowRecipients(state,
                            SfaReportEdit.ReportEditState.accessReport(state).getSfaReport().getRecipients());
                    // The recipient area is hidden (8 is View.GONE) once no recipients remain.
                    if (remaining.size() == 0) {
                        SfaReportEdit.ReportEditState.accessSetRecipientAreaVisibility(SfaReportEdit.ReportEditState.this, 8);
                    }
                }
            });
        }

        public final void updateEndDateTimeDisplay() {
            int changed = calcEndDateTime();
            endDateButton.setText(String.format(Locale.getDefault(), "%04d/%02d/%02d", Integer.valueOf(endYear),
                    Integer.valueOf(endMonth), Integer.valueOf(endDay)));
            endTimeButton.setText(String.format(Locale.getDefault(), "%02d:%02d", Integer.valueOf(endHour),
                    Integer.valueOf(endMinute)));
            markDateTimeChanged(changed / 10 != 0, changed % 10 != 0);
        }

        /**
         * An empty text returns "". An unknown type strips no affixes and only removes the commas.
         */
        public final String getPriceValue(String type, String text) {
            String prefix = "";
            if (!text.equals("")) {
                String suffix;
                switch (type) {
                    case "standard_price":
                        prefix = report.getStandardPricePrefix();
                        suffix = report.getStandardPriceSuffix();
                        break;
                    case "total_price":
                        prefix = report.getTotalPricePrefix();
                        suffix = report.getTotalPriceSuffix();
                        break;
                    case "gross_margin":
                        prefix = report.getGrossMarginPrefix();
                        suffix = report.getGrossMarginSuffix();
                        break;
                    case "sales_price":
                        prefix = report.getSalesPricePrefix();
                        suffix = report.getSalesPriceSuffix();
                        break;
                    default:
                        suffix = "";
                        break;
                }
                prefix = stripAffixes(text, prefix, suffix);
            }
            return prefix;
        }

        public final void initRecipients() {
            showRecipients(report.getSfaReport().getRecipients());
            if (report.getSfaReport().getRecipientCount() == 0) {
                setRecipientAreaVisibility(8);
            }
        }

        // Sets the end date and time to the start plus the duration.
        // Returns 10 when the date changed plus 1 when the time changed.
        public final int calcEndDateTime() {
            Calendar instance = Calendar.getInstance();
            // Calendar months are 0-based, while the start and end fields hold 1-based months,
            // hence the -1 here and the +1 below.
            instance.set(startYear, startMonth - 1, startDay, startHour, startMinute);
            long endMillis = instance.getTimeInMillis() + durationMillis;
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(endMillis);
            int prevYear = endYear;
            int prevMonth = endMonth;
            int prevDay = endDay;
            int prevHour = endHour;
            int prevMinute = endMinute;
            endYear = calendar.get(Calendar.YEAR);
            endMonth = calendar.get(Calendar.MONTH) + 1;
            endDay = calendar.get(Calendar.DAY_OF_MONTH);
            endHour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = endMinute = calendar.get(Calendar.MINUTE);
            int flags;
            if (endYear == prevYear && endMonth == prevMonth && endDay == prevDay) {
                flags = 0;
            } else {
                flags = 10;
            }
            return endHour != prevHour || minute != prevMinute ? flags + 1 : flags;
        }

        // Removes the prefix, the suffix and the thousands separators from the text.
        public final String stripAffixes(String text, String prefix, String suffix) {
            int length = prefix.length();
            int length1 = suffix.length();
            String rest = text.substring(length);
            return rest.substring(0, rest.length() - length1).replace(",", "");
        }

        public final void setupRecipientSelectButton() {
            ((Button) activity.findViewById(R.id.sfa_report_edit_r_select)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SfaReportEdit.ReportEditState.accessActivity(SfaReportEdit.ReportEditState.this).hideKeyboard();
                    SfaReportEdit.ReportEditState.accessSelectRecipients(SfaReportEdit.ReportEditState.this);
                }
            });
        }

        /**
         * This tolerates null ids, which are treated like empty ones when setting visibility. It
         * does not refresh the custom items or the contact info.
         */
        public final void setManagerAndCustomer(String managerId, String managerName, String customerId, String customerName) {
            SfaReportEdit.this.negotiationFilter.setKeyword("");
            SfaReportEdit.this.negotiationFilter.clear();
            if (customerId != null && !customerId.equals("")) {
                SfaReportEdit.this.negotiationFilter.addCondition("0", customerId, customerName);
            }
            SfaReportEdit.this.contractFilter.setKeyword("");
            SfaReportEdit.this.contractFilter.clear();
            if (customerId != null && !customerId.equals("")) {
                SfaReportEdit.this.contractFilter.addCondition("0", customerId, customerName);
            }
            report.getSfaReport().setManagerId(managerId);
            report.getSfaReport().setManagerName(managerName);
            report.getSfaReport().setCustomerId(customerId);
            report.getSfaReport().setCustomerName(customerName);
            ((TextView) activity.findViewById(R.id.sfa_report_edit_manager)).setText(managerName);
            ((TextView) activity.findViewById(R.id.sfa_report_edit_customer)).setText(customerName);
            int visibility = 0;
            setManagerCancelVisibility(managerId != null && !managerId.equals("") ? 0 : 8);
            if (customerId == null || customerId.equals("")) {
                visibility = 8;
            }
            setCustomerCancelVisibility(visibility);
            ((Button) activity.findViewById(R.id.sfa_report_edit_negotiation_select)).setVisibility(visibility);
            ((Button) activity.findViewById(R.id.sfa_report_edit_contract_select)).setVisibility(visibility);
            displayManagerId(managerId);
            displayCustomerId(customerId);
        }

        public final void loadReport() {
            // A non-zero result from checkConnection logs out instead of loading.
            if (BaseEditActivity.libCommon.checkConnection(activity) != 0) {
                activity.logoutWithMessage("");
            } else {
                // Any running load is cancelled before a new one starts, so only one load task is
                // live at a time.
                if (SfaReportEdit.accessLoadTask(SfaReportEdit.this) != null) {
                    SfaReportEdit.accessLoadTask(SfaReportEdit.this).cancel(true);
                }
                SfaReportEdit.accessSetLoadTask(SfaReportEdit.this, null);
                url = BaseEditActivity.libCommon.buildUrl(activity.getText(R.string.url_sfa_report_edit).toString());
                LinkedHashMap<String, String> params = new LinkedHashMap<>();
                String id = SfaReportEdit.this.reportId;
                // The report id is only sent when one is set. The LinkedHashMap keeps the
                // parameters in insertion order.
                if (id != null && !id.equals("")) {
                    params.put("daily_report_id", SfaReportEdit.this.reportId);
                }
                if (SfaReportEdit.accessUseFromDate(SfaReportEdit.this)) {
                    params.put("from_date", SfaReportEdit.accessFromDate(SfaReportEdit.this));
                }
                SfaReportEdit.accessSetLoadTask(SfaReportEdit.this, new SfaReportEdit.ReportLoadTask(activity, url, params, null));
                SfaReportEdit.accessLoadTask(SfaReportEdit.this).execute(new String[0]);
            }
        }

        // date is "yyyyMMdd..."; the from date is shown when it is empty.
        public final void setReportedDay(String date) {
            String text = date != null && !date.equals("")
                    ? date.substring(0, 4) + "/" + date.substring(4, 6) + "/" + date.substring(6, 8)
                    : SfaReportEdit.accessFromDate(SfaReportEdit.this).substring(0, 4) + "/"
                    + SfaReportEdit.accessFromDate(SfaReportEdit.this).substring(4, 6) + "/"
                    + SfaReportEdit.accessFromDate(SfaReportEdit.this).substring(6, 8);
            ((TextView) SfaReportEdit.this.findViewById(R.id.sfa_report_edit_reported_day)).setText(text);
        }

        /**
         * Each member's index is its row position in the records. A row missing a key leaves that
         * field null.
         */
        public final void applyPsMembers(RecordHolder records) {
            List<EntryItem> list = new ArrayList<>();
            List<Map<String, String>> rows = records.getRecords();
            for (int i = 0; i < rows.size(); i++) {
                Map<String, String> row = rows.get(i);
                EntryItem item = new EntryItem();
                item.setIndex(i);
                item.setId(row.get("UserId"));
                item.setName(row.get("Name"));
                item.setEntry(row.get("Entry"));
                list.add(item);
            }
            report.getSfaReport().setPsMembers(list);
            showPsMembers(report.getSfaReport().getPsMembers());
        }

        public final int getSelectedIndex() {
            return selectedIndex;
        }
    }
}
