package jp.ne.lanretix.ks.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import java.io.InputStream;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import app.event.ProgressDialog;
import app.util.DrawableLoader;
import app.xml.Member;
import app.xml.ReportForm;
import app.xml.SearchCondition;

/**
 * レポート編集画面Activityクラス
 * 
 */
public class SfaReportEdit extends BaseEditActivity {

    /**
     * The report fields stay null until created, and the load task checks for null before using
     * them.
     */
    public ReportEditFields reportFields = null;

    public String reportTitle = "";
    public boolean isSaved = false;

    public SearchCondition model = null;

    /**
     * レポート編集に必要なデータを内部クラスとして定義
     * 
     */
    public class ReportEditFields {
        public BaseEditActivity activity;
        public String departmentFilter = "";
        public String reportTitle = "";
        public ReportForm report = null;
        /**
         * Start and end date parts stay 0 until a report is loaded or the user edits them.
         */
        public int startYear = 0;
        public int startMonth = 0;
        public int startDay = 0;
        public int startHour = 0;
        public int startMinute = 0;
        public int endYear = 0;
        public int endMonth = 0;
        public int endDay = 0;
        public int endMinute = 0;
        public Button startTimeButton = null;
        public Button addButton = null;

        public View containerView = null;
        public View contentView = null;

        // 商談対象者の情報(名前、役割、ID)
        public class ManagerTag {
            public String name = "";
            public String role = "";
            public String id = "";

            public ManagerTag() {
            }

            /**
             * The argument order is (role, id, name), which differs from the field order; callers
             * must pass them in this order.
             */
            public ManagerTag(String role, String id, String name) {
                setRole(role);
                setId(id);
                setName(name);
            }

            public final String getId() {
                return id;
            }

            public final String getRole() {
                return role;
            }

            public final String getName() {
                return name;
            }

            public final void setId(String id) {
                this.id = id;
            }

            public final void setRole(String role) {
                this.role = role;
            }

            public final void setName(String name) {
                this.name = name;
            }
        }

        public class TodoItem {
            public String id = "";
            public String name = "";
            public String limit = "";
            public String limitFlag = "";
            public String detail = "";
            public String body = "";
        }

        // 選択肢リストのデータクラス
        public class OptionRow {
            public String code = "";
            public String label = "";
            public String note = "";

            public OptionRow() {
            }

            public OptionRow(String code, String label, String note) {
                setCode(code);
                setLabel(label);
                setNote(note);
            }

            public final String getCode() {
                return code;
            }

            public final String getLabel() {
                return label;
            }

            public final String getNote() {
                return note;
            }

            public final void setCode(String code) {
                this.code = code;
            }

            public final void setLabel(String label) {
                this.label = label;
            }

            public final void setNote(String note) {
                this.note = note;
            }
        }

        public class FieldFocusListener implements View.OnFocusChangeListener {
            public View view = null;

            public FieldFocusListener(View v) {
                view = v;
            }

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The row given to the constructor is highlighted, not the focused child, and this
                // happens on both focus gain and loss.
                highlightField(ReportEditFields.this, view);
            }
        }

        /**
         * 日付編集ボタンのクリックリスナー
         * 
         */
        public class DatePickListener implements View.OnClickListener {
            public Button button = null;

            public DatePickListener(Button b) {
                button = b;
                return;
            }

            @Override
            public void onClick(View v) {
                getActivity(ReportEditFields.this).hideKeyboard();
                Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH) + 1;
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                String dateStr = ((Button) v).getText().toString();
                // Button text that is empty or one of the two "not specified" labels opens the
                // picker on today's date. Any other text is read as "yyyy/MM/dd" at fixed
                // positions 0-4, 5-7 and 8-10, so it must have exactly that layout.
                if (!(dateStr.equals("")) &&
                        !(dateStr.equals(getString(R.string.sfa_report_notspecify))) &&
                        !(dateStr.equals(getString(R.string.common_notspecified)))) {
                    year = libCommon.parseInt(dateStr.substring(0, 4), -1);
                    month = libCommon.parseInt(dateStr.substring(5, 7), -1);
                    day = libCommon.parseInt(dateStr.substring(8, 10), -1);
                }
                DatePickerDialog datePicker = new DatePickerDialog(v.getContext(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // onDateSet gets a 0-based month, which is shifted back to 1-based and
                        // zero-padded, so month index 2 is written as "03".
                        button.setText(String.format(Locale.getDefault(), "%04d/%02d/%02d", year, monthOfYear + 1, dayOfMonth));
                        return;
                    }
                }, year, month - 1, day);
                datePicker.show();
                return;
            }
        }

        /**
         * クリア時の共通の動作
         * 
         */
        public class ClearFieldListener implements View.OnClickListener {
            public String id = "";

            public ClearFieldListener(String id) {
                this.id = id;
                return;
            }

            @Override
            public void onClick(View v) {
                getActivity(ReportEditFields.this).hideKeyboard();
                // Clears the label and both values bound to this id, using empty strings.
                setTripleText(ReportEditFields.this, "", "", id);
                return;
            }
        }

        /**
         * コンテンツ表示/非表示の対象、ボタンのイメージの定義
         * 
         */
        public class SectionToggleListener implements View.OnClickListener {
            public int contentObj = 0;
            public int buttonObj = 0;
            public int disp = View.GONE;

            /**
             * d must equal the section's current visibility. Each click flips disp first and then
             * applies it, so a mismatched start value leaves the first click with no visible
             * effect.
             */
            public SectionToggleListener(int c, int b, int d) {
                contentObj = c;
                buttonObj = b;
                disp = d;
                return;
            }

            @Override
            public void onClick(View v) {
                getActivity(ReportEditFields.this).hideKeyboard();
                int nextDrawable;
                if (disp == View.GONE) {
                    disp = View.VISIBLE;
                    // The expand drawable is shown while the section is visible, and the collapse
                    // drawable while it is hidden.
                    nextDrawable = R.drawable.view_expand;
                } else {
                    disp = View.GONE;
                    nextDrawable = R.drawable.view_collapse;
                }
                ((LinearLayout) getActivity(ReportEditFields.this).findViewById(contentObj)).setVisibility(disp);
                ((ImageView) getActivity(ReportEditFields.this).findViewById(buttonObj))
                        .setImageDrawable(DrawableLoader.getDrawable(getActivity(ReportEditFields.this), nextDrawable));
                return;
            }
        }

        /**
         * PSテーブルと削除ボタンの表示状態を設定する
         * 
         * @param visibility 表示状態
         */
        public final void setPsTableVisible(int visibility) {
            ((TableLayout) activity.findViewById(R.id.sfa_report_edit_ps_table)).setVisibility(visibility);
            ((Button) activity.findViewById(R.id.sfa_report_edit_ps_delete)).setVisibility(visibility);
            return;
        }

        /**
         * 関係者選択ボタンクリック時の挙動
         * 
         */
        public class EntitySelectClickListener implements View.OnClickListener {
            public View managerView = null;

            public EntitySelectClickListener(View v) {
                managerView = v;
                return;
            }

            @Override
            public void onClick(View view) {
                getActivity(ReportEditFields.this).hideKeyboard();
                // The clicked row is stored before the selector opens, so the result for request
                // code 25 can be applied to this row.
                setReportAreaView(ReportEditFields.this, managerView);
                Intent intent = new Intent(SfaReportEdit.this, SfaCmnSelectEntityActivity.class);
                intent.putExtra("SelectType", 4);
                intent.putExtra("SingleSelect", true);
                intent.putExtra("IconResource", R.drawable.icon_sfa_report);
                intent.putExtra("Filter", getEmployeeFilter(SfaReportEdit.this));
                // Request code 25 and SelectType 4 must match what the result handler expects for
                // a single employee pick.
                libCommon.startActivityForResult(getActivity(ReportEditFields.this), intent, 25, true);
                return;
            }
        }

        /**
         * 表示順位ボタンクリック時の挙動
         * 
         */
        public class DispSortSelectListener implements View.OnClickListener {
            public String dispSort = "";

            public DispSortSelectListener(String d) {
                dispSort = d;
                return;
            }

            @Override
            public void onClick(View v) {
                getActivity(ReportEditFields.this).hideKeyboard();
                Intent intent = new Intent(SfaReportEdit.this, SfaCmnSelectEntityActivity.class);
                intent.putExtra("DispSort", dispSort);
                intent.putExtra("SelectType", 3);
                intent.putExtra("SingleSelect", true);
                intent.putExtra("IconResource", R.drawable.icon_sfa_report);
                intent.putExtra("Filter", getReportFilter(SfaReportEdit.this));
                // Request code 38 is the display-order selection; SelectType 3 is filtered by
                // getReportFilter.
                libCommon.startActivityForResult(getActivity(ReportEditFields.this), intent, 38, true);
                return;
            }
        }

        /**
         * 商談対象者削除ボタンクリック時の挙動
         * 
         */
        public class ManagerRemoveListener implements View.OnClickListener {
            public View managerView = null;

            public ManagerRemoveListener(View v) {
                managerView = v;
                return;
            }

            @Override
            public void onClick(View v) {
                getActivity(ReportEditFields.this).hideKeyboard();
                LinearLayout areaLayout = (LinearLayout) getActivity(ReportEditFields.this).findViewById(R.id.sfa_report_edit_negotiation_manager_layout);
                areaLayout.removeView(managerView); // 指定された項目を削除する
                return;
            }
        }

        /**
         * 商品選択ボタンクリック時の挙動
         * 
         */
        public class GoodsSelectListener implements View.OnClickListener {
            public View itemView = null;

            public GoodsSelectListener(View v) {
                itemView = v;
                return;
            }

            @Override
            public void onClick(View view) {
                getActivity(ReportEditFields.this).hideKeyboard();
                // The row is stored before the goods selector opens, so the result for request
                // code 26 fills this row.
                setNegotiationAreaView(ReportEditFields.this, itemView);
                Intent intent = new Intent(SfaReportEdit.this, SfaCmnSelectEntityActivity.class);
                intent.putExtra("SelectType", 5);
                intent.putExtra("SingleSelect", true);
                intent.putExtra("IconResource", R.drawable.icon_sfa_report);
                intent.putExtra("Filter", goodsResult);
                intent.putExtra("IsNegotiation", true);
                libCommon.startActivityForResult(getActivity(ReportEditFields.this), intent, 26, true);
                return;
            }
        }

        /**
         * 商品削除ボタンクリック時の挙動
         * 
         */
        public class GoodsRemoveListener implements View.OnClickListener {
            public View itemView = null;

            public GoodsRemoveListener(View view) {
                itemView = view;
                return;
            }

            @Override
            public void onClick(View v) {
                getActivity(ReportEditFields.this).hideKeyboard();
                LinearLayout areaLayout = (LinearLayout) getActivity(ReportEditFields.this).findViewById(R.id.sfa_report_edit_negotiation_goods_layout);
                areaLayout.removeView(itemView); // 指定された項目を削除する
                return;
            }
        }

        /**
         * TODO編集ボタンクリック時の挙動
         * 
         */
        public class TodoEditListener implements View.OnClickListener {
            public View todoView = null;

            public TodoEditListener(View view) {
                todoView = view;
                return;
            }

            @Override
            public void onClick(View v) {
                getActivity(ReportEditFields.this).hideKeyboard();
                setContractAreaView(ReportEditFields.this, todoView);
                TodoItem item = (TodoItem) todoView.getTag();
                String todoId = item.id;
                Intent intent = new Intent(SfaReportEdit.this, SfaReportEditTodo.class);
                intent.putExtra("TodoId", todoId);
                if (todoId.equals("")) {
                    intent.putExtra("Name", item.name);
                    intent.putExtra("LimitDate", item.limit);
                    intent.putExtra("LimitFlag", item.limitFlag);
                    intent.putExtra("RankId", item.detail);
                    intent.putExtra("Body", item.body);
                }
                libCommon.startActivityForResult(getActivity(ReportEditFields.this), intent, 31, true);
                return;
            }
        }

        /**
         * TODO削除ボタンクリック時の挙動
         * 
         */
        public class TodoCancelListener implements View.OnClickListener {
            public View todoView = null;

            public TodoCancelListener(View view) {
                todoView = view;
                return;
            }

            @Override
            public void onClick(View v) {
                getActivity(ReportEditFields.this).hideKeyboard();
                LinearLayout layout = ((LinearLayout) getActivity(ReportEditFields.this).findViewById(R.id.sfa_report_edit_todo_layout));
                layout.removeView(todoView); // 指定された項目を削除する
                layout.setVisibility((layout.getChildCount() == 0) ? View.GONE : View.VISIBLE);
                ((Button) getActivity(ReportEditFields.this).findViewById(R.id.sfa_report_edit_todo_select)).setVisibility(View.VISIBLE);
                return;
            }
        }

        // 項目フォーカス時の動作
        public class ItemFocusListener implements View.OnFocusChangeListener {
            public View view = null;

            /**
             * コンストラクタ
             * 
             * @param v 対象ビュー
             */
            public ItemFocusListener(View v) {
                view = v;
            }

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                highlightField(ReportEditFields.this, view);
            }
        }

        /**
         * 商談対象者リストの表示内容をロードする
         * 
         * @param managerList 関係者リスト
         */
        @SuppressLint("InflateParams")
        public final void loadManagerList(List<ReportForm.ManagerItem> managerList) {
            // Manager rows are built only when the manager mode is not 1; in mode 1 this method
            // adds nothing.
            if (report.getManagerMode() != 1) {
                LinearLayout layout = ((LinearLayout) activity.findViewById(R.id.sfa_report_edit_negotiation_manager_layout));
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // 商談対象者セクション
                if (managerList == null) {
                    // A null list returns before layout.invalidate(), so the existing rows stay as
                    // they are.
                    return;
                }
                // Rows are placed in sortOrder order by scanning for the entry whose sortOrder
                // equals each position 0..size-1. An entry whose sortOrder falls outside that
                // range is never shown. With duplicate sortOrders only the first match is shown.
                // Each gap leaves one position with no match, which is skipped. This costs n²
                // comparisons, e.g. 20 managers take 400.
                for (int listIdx = 0; listIdx < managerList.size(); listIdx++) {
                    ReportForm.ManagerItem item = null;
                    for (int itemIdx = 0 ; itemIdx < managerList.size(); itemIdx++) {
                        if (managerList.get(itemIdx).getSortOrder() == listIdx) {
                            item = managerList.get(itemIdx);
                            break;
                        }
                    }
                    if (item == null) {
                        continue;
                    }

                    View managerView = inflater.inflate(R.layout.sfa_report_edit_manager_list, null);
                    // The tag keeps the raw role, id and name for later reading; the name TextView
                    // shows getDisplayName() instead.
                    managerView.setTag(new ManagerTag(item.getRole(), item.getId(), item.getName()));
                    ((TextView) managerView.findViewById(R.id.sfa_report_edit_manager_list_name)).setText(item.getDisplayName());
                    ((TextView) managerView.findViewById(R.id.sfa_report_edit_manager_list_title_manager))
                            .setText(report.getManagerLabel());
                    Button select = ((Button) managerView.findViewById(R.id.sfa_report_edit_manager_list_select));
                    select.setOnClickListener(new EntitySelectClickListener(managerView));
                    Button remove = ((Button) managerView.findViewById(R.id.sfa_report_edit_manager_list_remove));
                    remove.setOnClickListener(new ManagerRemoveListener(managerView));
                    ((TextView) managerView.findViewById(R.id.sfa_report_edit_manager_list_title_role))
                            .setText(report.getRoleLabel());
                    Spinner role = ((Spinner) managerView.findViewById(R.id.sfa_report_edit_manager_list_role));
                    ArrayAdapter<String> roleAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item);
                    roleAdapter.setDropDownViewResource(R.layout.common_dropdown_item);
                    String roleSession = item.getRoleCode();
                    List<Member> memberList = report.getRoleList();
                    int idx = 0;
                    // Roles are ordered by sortOrder in the same way as the managers. The
                    // preselected index is the sortOrder of the role whose code matches
                    // item.getRoleCode(). If no role matches it stays 0, and if several match the
                    // last one wins.
                    for (int listIdx1 = 0; listIdx1 < memberList.size(); listIdx1++) {
                        Member listItem = null;
                        for (int itemIdx = 0 ; itemIdx < memberList.size(); itemIdx++) {
                            if (memberList.get(itemIdx).getSortOrder() == listIdx1) {
                                listItem = memberList.get(itemIdx);
                                break;
                            }
                        }
                        if (listItem == null) {
                            continue;
                        }
                        if (roleSession.equals(listItem.getCode())) {
                            idx = listIdx1;
                        }
                        roleAdapter.add(listItem.getLabel());
                    }
                    role.setAdapter(roleAdapter);
                    role.setSelection(idx);
                    layout.addView(managerView);
                }
                layout.invalidate();
            }
        }
    }

    /**
     * レポートデータ通信タスククラス
     * 
     */
    @SuppressLint("StaticFieldLeak")
    public class ReportLoadTask extends AsyncTask<String, Integer, Integer> {
        public Activity activity;
        public ProgressDialog progress = null;
        public String path;
        public LinkedHashMap<String, String> params;
        public boolean active = true;

        public ReportLoadTask(Activity activity, String path, LinkedHashMap<String, String> params) {
            this.activity = activity;
            this.path = path;
            this.params = params;
        }

        @Override
        public Integer doInBackground(String... arg0) {
            // The request runs on the background thread. Parsing happens only while report fields
            // exist; otherwise the status stays -1.
            InputStream inputStream = libCommon.requestStream(activity, session, path, params, 3);
            int status = -1;
            if (getReportFields(SfaReportEdit.this) != null) {
                status = ReportEditFields.parseReport(getReportFields(SfaReportEdit.this), inputStream);
            }
            // The session is closed after every request, whether or not the response was parsed.
            session.disconnect();
            return status;
        }

        @Override
        public void onPreExecute() {
            int messageId = R.string.msg_nowloading;
            // Mode 3 is the save request, so the dialog shows the writing message instead of the
            // loading one.
            if (ReportEditFields.getMode(getReportFields(SfaReportEdit.this)) == 3) {
                messageId = R.string.msg_nowwriting;
            }
            progress = new ProgressDialog(activity);
            progress.setMessage(getText(messageId).toString());
            progress.show();
        }

        @Override
        public void onPostExecute(Integer result) {
            // After onCancelled has set active to false, the result is ignored and nothing is
            // applied to the screen.
            if (active == false) {
                return;
            }
            if ((getReportFields(SfaReportEdit.this) != null)
                    && ReportEditFields.isResultValid(getReportFields(SfaReportEdit.this), result)) {
                // In mode 3 the result is handed to applySaved; every other mode rebuilds the
                // screen from the loaded report.
                if (ReportEditFields.getMode(getReportFields(SfaReportEdit.this)) != 3) {
                    ReportEditFields.applyLoaded(getReportFields(SfaReportEdit.this));
                } else {
                    ReportEditFields.applySaved(getReportFields(SfaReportEdit.this), result);
                }
                // The pending mode is reset to -1 only after a valid result has been applied. On
                // an invalid result it keeps its value.
                ReportEditFields.setPendingMode(getReportFields(SfaReportEdit.this), -1);
            }
            // The dialog is dismissed whether or not the result was valid.
            if (progress != null) {
                progress.dismiss();
            }
        }

        @Override
        public void onCancelled() {
            // The flag is cleared before the dialog is dismissed, so a later onPostExecute returns
            // without touching the screen.
            active = false;
            // プログレス削除
            if (progress != null) {
                progress.dismiss();
            }
        }

    }

}
