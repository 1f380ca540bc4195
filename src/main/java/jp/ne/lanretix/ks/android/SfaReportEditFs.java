/*
 * Full-screen Android screen that registers a new SFA report schedule or edits an existing one,
 * then posts it to the server. onCreate copies the intent extras into static fields, creates the
 * ScheduleEditView helper and queues two search modes; onSearchesFinished then requests the
 * schedule, parseContent hands the response stream to the helper, and onContentLoaded validates
 * the result code and builds the form. The helper binds every widget and keeps the start and end
 * date-time fields and the span between them, and picker screens report back through
 * onActivityResult under request codes 10, 11 and 12. The register button checks the title, fills
 * ScheduleFormData and runs ScheduleSaveTask, which on success returns those values as the
 * activity result and finishes. The static customer, manager and entry fields are shared by every
 * instance and are rewritten by each onCreate.
 */
package jp.ne.lanretix.ks.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.event.ProgressDialog;

import app.form.XmlParser;

import app.xml.Member;
import app.xml.RecordHolder;
import app.xml.ScheduleEdit;
import app.xml.SearchCondition;

/**
 * スケジュールのフルスクリーン登録・変更編集画面<br>
 *
 */
public class SfaReportEditFs extends BaseEditActivity {

    /** 表示スケジュールId */
    private static String projectId = "";
    /**
     * Empty means a new registration. onCreate turns a missing extra into "", and in edit mode an
     * empty id logs the user out before any request is made. Because the field is static, a second
     * instance of this screen overwrites the value the first one reads.
     */
    private static String scheduleId = "";

    /** スケジュールの種類 */
    private static String type = "";

    /** 日付 */
    private static String date = "";

    /** 登録モード */
    private static boolean newMode = false;

    /** 担当者Id */
    private static String managerId = "";

    /** 担当者名 */
    private static String managerName = "";

    /** 取引先Id */
    private static String customerId = "";

    /** 取引先名 */
    private static String customerName = "";

    /** 全社員選択有無 */
    private static boolean whole = false;

    /** スケジュールの登録対象 */
    private static RecordHolder entryList = null;

    /**
     * 全社員選択有無<br>
     * @return true:全社員選択
     */
    public static boolean isWhole() {
        // Set from the "Whole" extra in onCreate. In new mode buildScreen reads it to mark the
        // loaded schedule as whole-staff instead of copying the passed entry list into its
        // members.
        return whole;
    }

    /** スケジュールの保存処理タスク */
    private ScheduleSaveTask saveTask = null;

    /** ビュー・抽象化クラス */
    private ScheduleEditView viewHelper = null;

    /** フォーム表示データ */
    private ScheduleFormData formData = new ScheduleFormData();

    /**
     * 取引先Id<br>
     * @param id 取引先Id
     */
    public static void setCustomerId(final String id) {
        // The customer and manager setters are called by applyCustomer, applyManager and
        // buildScreen. The stored values are later sent as cmn_m_customer_id and cmn_m_manager_id
        // and passed to the manager picker.
        customerId = id;
    }

    /**
     * 取引先名<br>
     * @param name 取引先名
     */
    public static void setCustomerName(final String name) {
        customerName = name;
    }

    /**
     * 担当者Id<br>
     * @param id 担当者Id
     */
    public static void setManagerId(final String id) {
        // A manager is only ever stored together with a customer, through applyManager or the
        // edit-mode branch of buildScreen. applyCustomer resets the manager to "".
        managerId = id;
    }

    /**
     * 担当者名<br>
     * @param name 担当者名
     */
    public static void setManagerName(final String name) {
        managerName = name;
    }

    /**
     * 抽象化クラスへのアクセサ<br>
     * @param instance SfaReportEditFs
     * @return 抽象化クラス
     */
    public static ScheduleEditView getViewHelper(final SfaReportEditFs instance) {
        // Static accessor taking the instance explicitly. ScheduleSaveTask.onPostExecute uses it
        // to check that a helper exists before it re-enables the register button.
        return instance.viewHelper;
    }

    /**
     * フォーム表示データへのアクセサ<br>
     * @param instance SfaReportEditFs
     * @return フォーム表示データ
     */
    public static ScheduleFormData getFormData(final SfaReportEditFs instance) {
        // The register button writes the submitted values here. ScheduleSaveTask reads them back,
        // and in new mode fills in the id returned by the server, when it builds the result
        // intent.
        return instance.formData;
    }

    /**
     * タスクへのアクセサ<br>
     * @param instance SfaReportEditFs
     * @return 保存処理タスク
     */
    public static ScheduleSaveTask getSaveTask(final SfaReportEditFs instance) {
        // Together with setSaveTask, this lets the register button cancel any task still running
        // before it starts a new one, so at most one save is tracked per instance.
        return instance.saveTask;
    }

    /**
     * タスク変更<br>
     * @param instance SfaReportEditFs
     * @param task task
     */
    public static void setSaveTask(final SfaReportEditFs instance, final ScheduleSaveTask task) {
        // Passing null detaches the previous task. onKeyDown and the register button both do this
        // after cancelling it.
        instance.saveTask = task;
    }

    /**
     * 取引先Id<br>
     * @return 取引先Id
     */
    public static String getCustomerId() {
        return customerId;
    }

    /**
     * 取引先名<br>
     * @return 取引先名
     */
    public static String getCustomerName() {
        return customerName;
    }

    /**
     * 登録対象への getter<br>
     * @return 登録対象
     */
    public static RecordHolder getEntryList() {
        // Never null after onCreate, which replaces a missing extra with an empty RecordHolder.
        // The record loop in buildScreen can therefore run with zero records.
        return entryList;
    }

    /**
     * 担当者Id<br>
     * @return 担当者Id
     */
    public static String getManagerId() {
        return managerId;
    }

    /**
     * 担当者名<br>
     * @return 担当者名
     */
    public static String getManagerName() {
        return managerName;
    }

    /**
     * 登録モード<br>
     * @return 登録モードの場合、true
     */
    public static boolean isNewMode() {
        // onCreate sets this true unless the "Type" extra equals "edit" exactly, so a missing or
        // null type also counts as new registration.
        return newMode;
    }

    /**
     * 表示スケジュールId<br>
     * @return 表示スケジュールId
     */
    public static String getProjectId() {
        // This is the project id passed in by the caller. It is distinct from ScheduleEditView's
        // own projectId field, which holds the current spinner choice. bindGroupSpinner uses this
        // value as the initial selection only when no schedule id was given.
        return projectId;
    }

    /**
     * スケジュールのGETリクエストを引数を設定して実行
     */
    @Override
    public void onSearchesFinished() {

        // リクエストURI、リクエストパラメータの編集
        final LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        // In new mode schedule_id is left out entirely. The LinkedHashMap keeps parameters in
        // insertion order.
        if ((scheduleId != null) && (!scheduleId.equals(""))) {
            params.put("schedule_id", scheduleId);
        }
        params.put("call_module", "sfa_report");
        params.put("type", type);
        // By this point onCreate has replaced the "Date" extra with the "Today" extra or with
        // libCommon's today string, so that value is what gets sent.
        params.put("from_date", date);

        // データ取得開始
        startLoad(R.string.url_gw_schedule_get, params);
    }

    /**
     * 読み込み結果の処理<br>
     *
     * @param resultCode
     *            結果コード
     */
    @Override
    public void onContentLoaded(final int resultCode) {

        // viewHelper is null only if onCreate returned early because libCommon was null. In that
        // case nothing is built.
        if (this.viewHelper != null) {

            // エラーの有無をチェックし、エラーがある場合は処理終了
            if (!this.viewHelper.validateResult(resultCode)) {
                // validateResult has already logged out or opened the error page. Building the
                // screen here would read a missing or partial schedule.
                return;
            }

            // 画面セットアップ
            this.viewHelper.buildScreen();
        }
    }

    /**
     * URL接続のサブルーチン<br>
     *
     * @param input
     *            入力ストリーム
     * @return 結果コード
     */
    @Override
    public int parseContent(final InputStream input) {

        if (this.viewHelper != null) {
            // The helper parses the schedule and sets the error message, and returns the mapped
            // result code that onContentLoaded then checks.
            return this.viewHelper.parseResponse(input);
        } else {
            // -1 is the code validateResult treats as a communication failure and sends to the
            // error page.
            return -1;
        }
    }

    /**
     * 遷移先画面からの戻り処理<br>
     *
     * @param reqCode
     *            リクエストコード
     * @param resultCode
     *            結果コード
     * @param data
     *            Intent
     */
    @Override
    public void onActivityResult(final int reqCode, final int resultCode,
            final Intent data) {
        // Every branch below reads extras, so a null intent, for example when a picker closes
        // without setting a result, skips them all, including saving the search filter.
        super.onActivityResult(reqCode, resultCode, data);

        if (data == null) {
            return;
        }

        switch (reqCode) {
        // Request code 10 is used by the customer select button in bindCustomerButtons.
        case 10: {

            // 検索条件を退避
            if (data.getSerializableExtra("Filter") != null) {
                // The filter is kept even when the result is not OK, so the next picker launch
                // starts from the last search condition.
                customerResult = (SearchCondition) data.getSerializableExtra("Filter");
            }

            // 取引先 選択の戻り値があれば紐付けをする
            if (resultCode == Activity.RESULT_OK) {
                String newCustomerId = "";
                String newCustomerName = "";

                newCustomerId = data.getStringExtra("CustomerId");
                newCustomerName = data.getStringExtra("CustomerName");

                // Both the id and the name must be non-empty. Otherwise the current customer
                // selection is left untouched.
                if ((newCustomerId != null) && (!newCustomerId.equals("")) && (newCustomerName != null)
                        && (!newCustomerName.equals(""))) {
                    if (this.viewHelper != null) {
                        this.viewHelper.applyCustomer(newCustomerId, newCustomerName);
                    }
                }
            }
        }
            break;
        // Request code 11 is used by the manager select button. All four values, including the
        // customer, must be non-empty, so a reply without a customer is ignored.
        case 11: {

            // 検索条件を退避
            if (data.getSerializableExtra("Filter") != null) {
                managerResult = (SearchCondition) data.getSerializableExtra("Filter");
            }

            // 担当者 選択の戻り値があれば紐付けをする
            if (resultCode == Activity.RESULT_OK) {
                String newManagerId = "";
                String newManagerName = "";
                String newCustomerId = "";
                String newCustomerName = "";

                newManagerId = data.getStringExtra("ManagerId");
                newManagerName = data.getStringExtra("ManagerName");
                newCustomerId = data.getStringExtra("CustomerId");
                newCustomerName = data.getStringExtra("CustomerName");

                if ((newManagerId != null) && (!newManagerId.equals("")) && (newManagerName != null)
                        && (!newManagerName.equals("")) && (newCustomerId != null)
                        && (!newCustomerId.equals("")) && (newCustomerName != null)
                        && (!newCustomerName.equals(""))) {
                    if (this.viewHelper != null) {
                        // applyManager also rewrites the customer, because the picker returns the
                        // customer tied to the chosen manager.
                        this.viewHelper.applyManager(newManagerId, newManagerName,
                                newCustomerId, newCustomerName);
                    }
                }
            }
        }
            break;
        // Request code 12 is used by the member select button. A returned RecordHolder replaces
        // the schedule's member list wholesale.
        case 12:

            // 社員 選択の戻り値があれば紐付けをする
            if (resultCode == Activity.RESULT_OK) {
                final RecordHolder value = (RecordHolder) data.getSerializableExtra("EntryList");

                if (value != null) {
                    this.viewHelper.applyMembers(value);
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * オブジェクトが新規に作成された場合の処理<br>
     *
     * @param savedInstanceState
     *            状態保持データ
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the common library nothing below can run. No view helper is created, and the
        // later callbacks see a null helper.
        if (libCommon == null) {
            return;
        }

        // インテントからデータを取り出す
        final Intent in = getIntent();

        // スケジュールID
        String buf = in.getStringExtra("ScheduleId");
        // Missing extras are normalised to "" so the equals("") checks here and in
        // bindGroupSpinner and the register button cannot meet null.
        scheduleId = (buf == null) ? "" : buf;

        // スケジュールの種類
        type = in.getStringExtra("Type");

        // 期間
        date = in.getStringExtra("Date");

        // 種類がeditなら編集モード、そうでなければ新規作成
        newMode = ((type == null) || (!type.equals("edit"))) ? true : false;

        // 担当者Id
        buf = in.getStringExtra("ManagerId");
        managerId = (buf == null) ? "" : buf;

        // 担当者名
        buf = in.getStringExtra("ManagerName");
        managerName = (buf == null) ? "" : buf;

        // 取引先Id
        buf = in.getStringExtra("CustomerId");
        customerId = (buf == null) ? "" : buf;

        // 取引先名
        buf = in.getStringExtra("CustomerName");
        customerName = (buf == null) ? "" : buf;

        // 全社員選択有無
        whole = in.getBooleanExtra("Whole", false);

        // スケジュールの登録対象
        entryList = (RecordHolder) in.getSerializableExtra("EntryList");
        // An empty holder stands in when the caller passed no entry list, so buildScreen copies
        // zero members.
        if (entryList == null) {
            entryList = new RecordHolder();
        }

        // 表示スケジュールID
        buf = in.getStringExtra("ProjectId");
        // This becomes the initial project choice in bindGroupSpinner when no schedule id was
        // given.
        projectId = (buf == null) ? "" : buf;

        // 本日日付
        buf = in.getStringExtra("Today");
        // This replaces the value read from "Date" above. With no "Today" extra, the date falls
        // back to libCommon's current-date string.
        date = (buf == null) ? libCommon.getTodayDateString() : buf;

        // ビュー・抽象化クラス
        if (this.viewHelper == null) {
            // The helper is created once per instance. Its constructor immediately sets
            // RESULT_CANCELED as the default result, so leaving without a successful save reports
            // a cancel.
            this.viewHelper = new ScheduleEditView(this);
        }

        // 編集モードでスケジュールIDがない場合はエラー
        if ((!newMode) && (scheduleId.equals(""))) {

            // エラーレスポンス設定
            logoutWithMessage(getText(R.string.emsg_0002).toString());

        } else {

            // 接続リクエスト追加
            this.pendingModes.add(3);
            // Both modes are queued before startSearches is called. The edit-without-id check
            // above runs first, so no search starts for an edit that has no id.
            this.pendingModes.add(4);

            // 接続開始
            startSearches();
        }
    }

    /**
     * キー押下イベント<br>
     *
     * @param keyCode
     *            キーコード
     * @param event
     *            キーイベント
     * @return 処理結果
     */
    @Override
    public final boolean onKeyDown(final int keyCode, final KeyEvent event) {

        // Pressing back cancels any save still running, with interruption, before the key is
        // passed to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // タスクのキャンセル
            if (this.saveTask != null) {
                this.saveTask.cancel(true);
            }
            // Clearing the reference means a later register tap builds a fresh task instead of
            // touching the cancelled one.
            this.saveTask = null;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * スケジュール編集画面のビュー制御クラスです<br>
     */
    public class ScheduleEditView {
        /** XMLパースデータ保持領域 */
        private ScheduleEdit schedule = null;

        /** 画面のコンテキスト */
        private BaseEditActivity activity = null;

        /** APIへ送るURL */
        private String url = "";

        /** ダイアログのエラーメッセージ */
        private String errorMessage = "";

        /** 期間の開始日時のボタン */
        private Button startDateButton = null;

        /** 期間の開始時刻のボタン */
        private Button startTimeButton = null;

        /** 期間の終了日時のボタン */
        private Button endDateButton = null;

        /** 期間の終了時刻のボタン */
        private Button endTimeButton = null;

        /** 登録ボタン */
        private Button registerButton = null;

        /** 選択された登録対象者の表示 */
        private TableLayout selectedMembers = null;

        /** グループ */
        private Spinner groupSpinner = null;

        /** 選択されている表示スケジュールID */
        private String projectId = "";

        /** 選択されている表示スケジュール名 */
        private String projectName = "";

        /** 開始年 */
        private int startYear = 0;

        /** 開始月 */
        private int startMonth = 0;

        /** 開始日 */
        private int startDay = 0;

        /** 開始時 */
        private int startHour = 0;

        /** 開始分 */
        private int startMinute = 0;

        /** 終了年 */
        private int endYear = 0;

        /** 終了月 */
        private int endMonth = 0;

        /** 終了日 */
        private int endDay = 0;

        /** 終了時 */
        private int endHour = 0;

        /** 終了分 */
        private int endMinute = 0;

        /** 開始から終了までの期間(ミリ秒) */
        private long durationMillis = 0;

        /**
         * コンストラクタ<br>
         *
         * @param value
         *            スケジュール編集画面のコンテキスト
         */
        ScheduleEditView(final BaseEditActivity value) {
            // The default result carries LogoutFlag false, an empty ErrorMsg and the common
            // library. ScheduleSaveTask replaces it with RESULT_OK only after a successful save.
            this.activity = value;

            // 戻り値データを生成する。
            final Intent o = new Intent();

            // ログアウト状態ブール値 フラグ=Flase
            o.putExtra("LogoutFlag", false);

            // エラーメッセージ 初期値=空白
            o.putExtra("ErrorMsg", "");

            // 共通ライブラリ
            o.putExtra("LibCommon", libCommon);

            // 戻り値データを戻り値格納パラメータに登録する。
            value.setResult(Activity.RESULT_CANCELED, o);
        }

        private void readGroupSelection() {
            int pos = groupSpinner.getSelectedItemPosition();
        }

        /**
         * A null value leaves the label unchanged, while "" clears it. applyCustomer relies on
         * this to blank the manager label.
         */
        private void showCustomerName(String value) {
            final TextView t = (TextView) activity.findViewById(R.id.sfa_report_edit_fs_customer);
            if (value != null) {
                t.setText(value);
            }
        }

        private void showManagerName(String value) {
            final TextView t = (TextView) activity.findViewById(R.id.sfa_report_edit_fs_manager);
            if (value != null) {
                t.setText(value);
            }
        }

        /**
         * The cancel buttons are looked up on each call, so these helpers work only after
         * buildScreen has set the content view.
         */
        private void setManagerCancelVisibility(int value) {
            final Button b = (Button)activity.findViewById(R.id.sfa_report_edit_fs_cancel_manager);
            b.setVisibility(value);
        }

        private void setCustomerCancelVisibility(int value) {
            final Button b = (Button)activity.findViewById(R.id.sfa_report_edit_fs_cancel_customer);
            b.setVisibility(value);
        }

        /**
         * Called after the start date changes. syncEndFields moves the end so that the stored
         * duration is kept, and returns a code whose tens digit flags a changed end date and whose
         * ones digit flags a changed end time. The end labels are redrawn from the new fields.
         */
        private void updateStartLabels() {
            final int difference = syncEndFields();

            this.endDateButton.setText(String.format(Locale.getDefault(), "%04d/%02d/%02d",
                this.endYear, this.endMonth, this.endDay));
            this.endTimeButton.setText(String.format(Locale.getDefault(), "%02d:%02d", this.endHour,
                this.endMinute));

            // Worked codes: 11 gives 11/10 = 1 and 11%10 = 1, so both buttons turn orange. 10
            // flags only the date, 1 flags only the time, and 0 leaves both blue.
            final boolean dateDiff = (difference / 10 != 0) ? true : false;
            final boolean timeDiff = (difference % 10 != 0) ? true : false;
            applyButtonBackgrounds(dateDiff, timeDiff);
        }

        /**
         * Called after the start time changes. It uses the same shift-and-highlight steps as
         * updateStartLabels, so a new start time that pushes the end across midnight also
         * highlights the end date.
         */
        private void updateEndLabels() {
            final int difference = syncEndFields();

            this.endDateButton.setText(String.format(Locale.getDefault(), "%04d/%02d/%02d",
                this.endYear, this.endMonth, this.endDay));
            this.endTimeButton.setText(String.format(Locale.getDefault(), "%02d:%02d", this.endHour,
                this.endMinute));

            final boolean dateDiff = (difference / 10 != 0) ? true : false;
            final boolean timeDiff = (difference % 10 != 0) ? true : false;
            applyButtonBackgrounds(dateDiff, timeDiff);
        }

        /**
         * 取引先の選択結果を反映します<br>
         */
        private void applyCustomer(final String newCustomerId, final String newCustomerName) {

            // 1件のみ選択できるので他のデータは削除
            managerResult.setSecondaryName("");
            // The manager picker's filter is reduced to the single chosen customer under key "0".
            // An empty id, as from the cancel button, leaves it with no customer.
            managerResult.clearCustomers();
            if ((newCustomerId != null) && (!newCustomerId.equals(""))) {
                managerResult.addCustomer("0", newCustomerId, newCustomerName);
            }

            // 取得したキー情報をセットする。
            setManagerId("");
            // Choosing a customer drops any manager. Both the static values and the on-screen
            // label are cleared, and the manager cancel button is hidden.
            setManagerName("");
            setCustomerId(newCustomerId);
            setCustomerName(newCustomerName);

            // 保持したデータをもとに画面に情報を設定する。
            showManagerName("");
            showCustomerName(newCustomerName);
            setManagerCancelVisibility(View.GONE);
            // Callers always pass a non-null id: onActivityResult checks it, and the cancel button
            // passes "". An empty id hides the customer cancel button.
            setCustomerCancelVisibility((!newCustomerId.equals("")) ? View.VISIBLE : View.GONE);
        }

        /**
         * 担当者の選択結果を反映します<br>
         */
        private void applyManager(final String newManagerId, final String newManagerName,
                final String newCustomerId, final String newCustomerName) {

            // 1件のみ選択できるので他のデータは削除
            managerResult.setSecondaryName("");
            // The same filter reset as applyCustomer, keyed by the customer returned alongside the
            // manager.
            managerResult.clearCustomers();
            if ((newCustomerId != null) && (!newCustomerId.equals(""))) {
                managerResult.addCustomer("0", newCustomerId, newCustomerName);
            }

            // 取得したキー情報をセットする。
            setManagerId(newManagerId);
            setManagerName(newManagerName);
            setCustomerId(newCustomerId);
            setCustomerName(newCustomerName);

            // 保持したデータをもとに画面に情報を設定する。
            showManagerName(newManagerName);
            showCustomerName(newCustomerName);
            // The manager cancel button calls this with an empty manager but the current customer,
            // so only the manager part disappears from the screen.
            setManagerCancelVisibility((newManagerId.equals("")) ? View.GONE : View.VISIBLE);
            setCustomerCancelVisibility((!newCustomerId.equals("")) ? View.VISIBLE : View.GONE);
        }

        /**
         * 取引先選択ダイアログ表示処理<br>
         */
        private void bindCustomerButtons(String value) {

            // 取引先 選択ボタン
            final Button selectCustomer = (Button) this.activity
                .findViewById(R.id.sfa_report_edit_fs_search_customer);
            // Opens the entity picker in single-select mode with the last customer filter. Its
            // answer arrives in onActivityResult under request code 10.
            selectCustomer.setOnClickListener(new View.OnClickListener() {
                /**
                 * 取引先 選択ボタンが押された場合の処理<br>
                 *
                 * @param v
                 *            View
                 */
                public void onClick(final View v) {
                    final Intent intent = new Intent(SfaReportEditFs.this,
                        SfaCmnSelectEntityActivity.class);

                    // 取引先選択
                    intent.putExtra("SelectType", 3);

                    // シングルモード
                    intent.putExtra("SingleSelect", true);

                    // アイコン
                    // スケジュール選択ではスケジュールのアイコンを表示する
                    intent.putExtra("IconResource", R.drawable.icon_sfa_report);
                    // 検索条件を渡す
                    intent.putExtra("Filter", customerResult);

                    // 選択モード
                    libCommon.startActivityForResultChecked(ScheduleEditView.this.activity,
                        intent, 10, true);
                }
            });

            // 取引先 選択したがキャンセルボタン
            final Button cancelCustomer = (Button) this.activity
                .findViewById(R.id.sfa_report_edit_fs_cancel_customer);
            cancelCustomer.setOnClickListener(new View.OnClickListener() {
                /**
                 * 取引先 選択したがキャンセルボタンが押された場合の処理<br>
                 *
                 * @param v
                 *            View
                 */
                public void onClick(final View v) {
                    // Empty id and name clear the customer, and through applyCustomer the manager
                    // as well.
                    ScheduleEditView.this.applyCustomer("", "");
                }
            });

            // 既に取引先が指定されている場合
            int visivilityFlag = View.GONE;
            // The value is the current static customer name. When it is empty the label is left as
            // laid out and the cancel button stays hidden.
            if ((value != null) && (!value.equals(""))) {
                showCustomerName(value);
                visivilityFlag = View.VISIBLE;
            }
            setCustomerCancelVisibility(visivilityFlag);
        }

        /**
         * 担当者選択ダイアログ表示処理<br>
         */
        private void bindManagerButtons(String value) {

            // 担当者 選択ボタン
            final Button selectManager = (Button) this.activity
                .findViewById(R.id.sfa_report_edit_fs_select_manager);
            // Opens the same picker for managers, passing the current customer id and the manager
            // filter. The reply comes back under request code 11.
            selectManager.setOnClickListener(new View.OnClickListener() {
                /**
                 * 担当者 選択ボタンが押された場合の処理<br>
                 *
                 * @param v
                 *            View
                 */
                public void onClick(final View v) {

                    final Intent intent = new Intent(SfaReportEditFs.this,
                        SfaCmnSelectEntityActivity.class);

                    // 取引先ID
                    intent.putExtra("CustomerId", getCustomerId());

                    // 担当者選択
                    intent.putExtra("SelectType", 4);

                    // シングルモード
                    intent.putExtra("SingleSelect", true);

                    // スケジュール選択ではスケジュールのアイコンを表示する
                    intent.putExtra("IconResource", R.drawable.icon_sfa_report);

                    // 検索条件を渡す
                    intent.putExtra("Filter", managerResult);

                    // 選択モード
                    libCommon.startActivityForResultChecked(ScheduleEditView.this.activity,
                        intent, 11, true);

                }
            });

            // 担当者 選択したがキャンセルボタン
            final Button cancelManager = (Button) this.activity
                .findViewById(R.id.sfa_report_edit_fs_cancel_manager);
            cancelManager.setOnClickListener(new View.OnClickListener() {
                /**
                 * 担当者 選択したがキャンセルボタンが押された場合の処理<br>
                 *
                 * @param v
                 *            View
                 */
                public void onClick(final View v) {
                    // Keeps the current customer while removing only the manager.
                    ScheduleEditView.this.applyManager("", "", getCustomerId(), getCustomerName());
                }
            });

            // 既に担当者が指定されている場合
            int visivilityFlag = View.GONE;
            // The value is the current static manager name. When it is empty the cancel button
            // stays hidden.
            if ((value != null) && (!value.equals(""))) {
                showManagerName(value);
                visivilityFlag = View.VISIBLE;
            }
            setManagerCancelVisibility(visivilityFlag);

        }

        /**
         * 選択されたメンバーの一覧表示処理<br>
         */
        private void renderSelectedMembers(List<Member> members) {

            // With no members the table and the remove button are hidden and the method returns.
            // Rows from an earlier render are not removed in this case; they are only hidden.
            if ((members == null) || (members.size() == 0)) {
                applyMemberVisibility(View.GONE, true);
                return ;
            }

            // 既に設定されていれば、初期化
            if (selectedMembers.getChildCount() != 0) {
                // Existing rows are cleared first so repeated renders do not stack duplicates.
                selectedMembers.removeAllViews();
            }

            // Each member becomes one unchecked CheckBox row in list order. Child i of the table
            // therefore matches member i, which the remove button depends on.
            for (int i = 0; i < members.size(); i++) {

                // 一行追加
                final CheckBox member = new CheckBox(activity);
                member.setTextColor(Color.BLACK);
                member.setText(members.get(i).getName());
                selectedMembers.addView(member);
            }
            int visivilityFlag = View.GONE;
            if (members.size() > 0) {
                visivilityFlag = View.VISIBLE;
            }
            applyMemberVisibility(visivilityFlag, true);
        }

        /**
         * 登録データ(メンバー)の反映<br>
         */
        private void applyMembers(RecordHolder value) {

            // The schedule's own list is cleared and refilled from the picker's records. Indexes
            // run from 0, and each record's UserId, Name and Entry values are copied as they are.
            final List<Member> members = this.schedule.getMembers();
            final List<Map<String, String>> passedEntry = value.getRecords();

            members.clear();
            for (int i = 0; i < passedEntry.size(); i++) {
                final Map<String, String> passedItem = passedEntry.get(i);

                // 一項目分のデータ領域
                final Member newMember = new Member();

                newMember.setIndex(i);

                // ユーザID
                newMember.setUserId(passedItem.get("UserId"));

                // 社員名
                newMember.setName(passedItem.get("Name"));

                // 登録状態
                newMember.setEntry(passedItem.get("Entry"));

                // 取得した社員情報を反映する。
                members.add(newMember);
            }
            schedule.setMembers(members);

            // リストに反映
            renderSelectedMembers(this.schedule.getMembers());
        }

        /**
         * 登録ボタンの活性化/非活性化
         */
        private void setRegisterButtonEnabled(boolean enabled) {

            // 登録ボタンが押されたら有効/無効を制御
            this.registerButton.setEnabled(enabled);
        }

        /**
         * バリデーションエラーを表示する<br>
         */
        private void showValidationErrors(List<Map<String, String>> value) {

            // Each error map becomes one line, joined by newlines. TYPE "1" gives the length
            // message from NAME and LIMIT, and any other TYPE gives the required-input message.
            // Every map must carry TYPE, or equals throws. For example, NAME "タイトル" with LIMIT
            // "50" and TYPE "1" asks for the title within 50 characters.
            final StringBuilder message = new StringBuilder();
            for (int i = 0; i < value.size(); i++) {
                if (message.length() != 0) {
                    message.append("\n");
                }
                final String msgTmpl = value.get(i).get("TYPE").equals("1") ? String.format(
                    "%sを%s文字以内で入力してください。", value.get(i).get("NAME"),
                    value.get(i).get("LIMIT")) : String.format("%sを入力してください。", value.get(i).get(
                    "NAME"));
                message.append(msgTmpl);
            }

            // 入力エラーの表示
            Toast.makeText(this.activity, message.toString(), Toast.LENGTH_SHORT).show();
        }

        /**
         * 全員選択によってメンバーの選択済み表示・選択ダイアログ呼び出しボタン・全員チェックボックス
         * の表示／非表示を切り替えます<br>
         *
         * @param checked
         *            全員選択の有無
         */
        private void applyWholeMembers(boolean checked) {
            // Checking the box empties the member list and re-renders it, which hides the table
            // and the remove button. Unchecking does not bring back the earlier members.
            if (checked) {

                ArrayList<Member> members = new ArrayList<Member>();
                this.schedule.setMembers(members);
                renderSelectedMembers(this.schedule.getMembers());
            }

            final Button selectMember = (Button) this.activity
                .findViewById(R.id.sfa_report_edit_fs_select_member);
            // The select-member button is hidden while whole-staff is on. setChecked leaves the
            // box unchanged when the listener already reflects that state, since a CompoundButton
            // only notifies on an actual change.
            selectMember.setVisibility((checked) ? View.GONE : View.VISIBLE);
            final CheckBox wholeCheck = (CheckBox) this.activity
                .findViewById(R.id.sfa_report_edit_fs_whole);
            wholeCheck.setChecked(checked);
        }

        /**
         * メンバーの選択済み表示・取消ボタンの表示／非表示を切り替えます<br>
         *
         */
        private void applyMemberVisibility(int vis, boolean boolVis) {

            // 選択済み表示の表示非表示コントロール
            if (boolVis) {
                // selectedMembers is null until bindSelectedMembers runs. When boolVis is false
                // only the remove button is touched.
                if (selectedMembers != null) {
                    selectedMembers.setVisibility(vis);
                }
            }

            // ボタン表示制御
            final Button removeMember = (Button) this.activity
                .findViewById(R.id.sfa_report_edit_fs_remove_member);
            removeMember.setVisibility(vis);
        }

        /**
         * 画面で選択された開始日付と時刻文字列を作って返します<br>
         *
         */
        private String buildStartDateTime() {
            // The button texts join into "YYYY/MM/DDhh:mm", which is 15 characters. Deleting index
            // 12 (the colon) first, then 7, then 4 removes the separators from right to left so
            // the earlier indexes stay valid, which yields "YYYYMMDDhhmm".
            final StringBuilder sb = new StringBuilder();
            sb.append(this.startDateButton.getText());
            sb.append(this.startTimeButton.getText());
            sb.deleteCharAt(12);
            sb.deleteCharAt(7);
            sb.deleteCharAt(4);

            return sb.toString();
        }

        /**
         * 画面で選択された終了日付と時刻文字列を作って返します<br>
         *
         */
        private String buildEndDateTime() {
            // The same separator removal as buildStartDateTime, applied to the end buttons'
            // "YYYY/MM/DDhh:mm" text.
            final StringBuilder sb = new StringBuilder();
            sb.append(this.endDateButton.getText());
            sb.append(this.endTimeButton.getText());
            sb.deleteCharAt(12);
            sb.deleteCharAt(7);
            sb.deleteCharAt(4);

            return sb.toString();
        }

        /**
         * 開始日時～終了日時の期間を更新します<br>
         *
         */
        private void computeDuration() {

            // Calendar months are zero-based, hence the -1. Seconds and milliseconds come from the
            // current time in both calendars, so they largely cancel out in the difference.
            final Calendar start = Calendar.getInstance();
            start.set(this.startYear, this.startMonth - 1, this.startDay, this.startHour,
                this.startMinute);
            final Calendar end = Calendar.getInstance();
            end.set(this.endYear, this.endMonth - 1, this.endDay, this.endHour, this.endMinute);

            final long difference = end.getTimeInMillis() - start.getTimeInMillis();
            // For example, a start of 10:00 and an end of 11:00 on the same day store 3,600,000
            // ms. A negative span, where the end is before the start, keeps the previous duration,
            // so later start changes still shift the end by the last non-negative span.
            if (difference >= 0) {
                this.durationMillis = difference;
            }
        }

        /**
         * 通信結果の処理結果を判断します<br>
         *
         * @return 処理を継続できる場合 true
         */
        private boolean validateResult(final int resultCode) {

            // Code 4 logs out with the fixed message, and 7 logs out with the server's message
            // that parseResponse stored. Codes -1 and 8 open the error page with different detail
            // texts. Any other code lets buildScreen run.
            if (resultCode == 4) {
                this.activity.logoutWithMessage(SfaReportEditFs.this.getText(R.string.emsg_0002)
                    .toString());
                return false;
            } else if (resultCode == 7) {

                this.activity.logoutWithMessage(this.errorMessage);
                return false;
            } else if (resultCode == -1) {

                /* エラーページへ遷移する */
                libCommon.showErrorPage(this.activity, libCommon.getResultCode(),
                    SfaReportEditFs.this.getText(R.string.emsg_0000).toString(),
                    SfaReportEditFs.this.getText(R.string.emsg_1001).toString());
                return false;
            } else if (resultCode == 8) {
                /* エラーページへ遷移する */
                libCommon.showErrorPage(this.activity, libCommon.getResultCode(),
                    SfaReportEditFs.this.getText(R.string.emsg_0000).toString(),
                    SfaReportEditFs.this.getText(R.string.emsg_1000).toString());
                return false;

            }

            return true;
        }

        /**
         * 通信結果の解析をします<br>
         *
         * @return 結果コード
         */
        private int parseResponse(final InputStream in) {

            // The branch depends on the library's mapped result code, not on the stream content.
            // The default message is set first so that codes without a server message still have
            // text.
            int result = libCommon.mapResultCode(this.activity, libCommon.getResultCode());

            // 既定のエラーメッセージ設定
            this.errorMessage = this.activity.getText(R.string.msg_data_default).toString();
            if (in != null) {
                switch (result) {
                // For these codes only the result/message text is read and URL-decoded into
                // errorMessage; the schedule stays unparsed.
                case 2:
                case 9:
                case 10: {
                    final XmlParser pe = new XmlParser();
                    String msg = pe.parseText(in, "UTF-8", "result", "message");
                    this.errorMessage = libCommon.urlDecode(msg);
                    break;
                }
                // Code 7 reads the message in the same way. validateResult later logs out with it.
                case 7: {
                    final XmlParser pe = new XmlParser();
                    String msg = pe.parseText(in, "UTF-8", "result", "message");
                    this.errorMessage = libCommon.urlDecode(msg);
                    break;
                }
                default:

                    // Any other code parses a full ScheduleEdit. A failed parse becomes -1 so
                    // validateResult opens the error page.
                    this.schedule = new ScheduleEdit();
                    if (this.schedule.parse(libCommon, in) == false) {
                        // 通信結果がパース失敗の場合、エラーのコードを設定。
                        result = -1;
                    }
                    break;
                }
            } else {
                // A null stream is always reported as -1, whatever the mapped code was.
                result = -1;
            }

            // 入力ストリームをクローズする。
            if (in != null) {
                // The stream is closed on every path where it exists. A close failure is only
                // printed and does not change the result.
                try {
                    in.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }

            return result;
        }

        /**
         * 全日指定エリアの描画とイベントのバインドをします<br>
         */
        private void bindAllDayCheckbox() {
            final CheckBox allDayCheck = (CheckBox) this.activity
                .findViewById(R.id.sfa_report_edit_fs_allday);
            // This must run after bindStartPickers and bindEndPickers, because applyAllDay and the
            // reset below use their fields and buttons.
            allDayCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(final CompoundButton cb, final boolean checked) {
                    applyAllDay(checked);
                    // 全日指定ではない場合、表記を戻す。
                    if (!checked) {

                        // Turning all-day off restores a fixed 08:00 to 09:00 span on the current
                        // dates.
                        startHour = 8;
                        startMinute = 0;
                        startTimeButton.setText(String.format(Locale.getDefault(), "%02d:%02d",
                            startHour, startMinute));

                        endHour = 9;
                        endMinute = 0;
                        endTimeButton.setText(String.format(Locale.getDefault(), "%02d:%02d",
                            endHour, endMinute));
                    }

                    // Both end buttons return to blue, and the duration is recomputed from the new
                    // fields so later start edits move the end correctly.
                    applyButtonBackgrounds(false, false);

                    computeDuration();
                }
            });

            // Boolean.parseBoolean is true only for "true", ignoring case. A missing VALUE
            // therefore reads as false.
            final boolean allDayChecked = Boolean.parseBoolean(this.schedule.getAllDay()
                .get("VALUE"));
            allDayCheck.setChecked(allDayChecked);
            // This is called explicitly because setChecked(false) on a box that is already
            // unchecked fires no listener, yet the time buttons still need their visibility set.
            this.applyAllDay(allDayChecked);
        }

        /**
         * 登録ボタンの描画とイベントのバインドをします<br>
         */
        private void bindRegisterButton() {
            this.registerButton = (Button) this.activity.findViewById(R.id.button_register);
            this.registerButton.setOnClickListener(new View.OnClickListener() {
                /**
                 * 登録ボタンが押された場合の処理<br>
                 *
                 * @param v
                 *            View
                 */
                public void onClick(final View v) {
                    // エラーデータ
                    final List<Map<String, String>> error = new ArrayList<Map<String, String>>();

                    // タイトル
                    final EditText title = (EditText) ScheduleEditView.this.activity
                        .findViewById(R.id.sfa_report_edit_fs_title_text);
                    final String titleString = title.getText().toString();
                    // LIMIT must be a numeric string, or parseInt throws. With LIMIT "50", a
                    // 51-character title gives TYPE "1" and an empty title gives TYPE "0". Both
                    // stop the save.
                    final int limit = Integer.parseInt(schedule.getTitle().get("LIMIT"));
                    // 文字数の比較
                    if ((titleString.length() > limit) || (titleString.length() == 0)) {
                        // 文字数超過または未入力の場合はエラーに表記
                        final Map<String, String> errorData = new HashMap<String, String>();
                        errorData.put("NAME", "タイトル");
                        errorData.put("LIMIT", String.valueOf(limit));
                        errorData.put("TYPE", (titleString.length() == 0) ? "0" : "1");
                        error.add(errorData);
                    }

                    // 終日フラグ
                    final CheckBox allDay = (CheckBox) ScheduleEditView.this.activity
                        .findViewById(R.id.sfa_report_edit_fs_allday);

                    // 種類
                    final Spinner type = (Spinner) ScheduleEditView.this.activity
                        .findViewById(R.id.sfa_report_edit_fs_type_spinner);

                    // 全社員
                    final CheckBox whole = (CheckBox) ScheduleEditView.this.activity
                        .findViewById(R.id.sfa_report_edit_fs_whole);

                    // メンバー
                    final List<Member> members = schedule.getMembers();
                    // User ids are comma-joined with no spaces, for example "a,b,c". This string
                    // is sent only when whole-staff is off.
                    StringBuilder membersBuilder = new StringBuilder();
                    for (int i = 0; i < members.size(); i++) {
                        if (!membersBuilder.toString().equals("")) {
                            membersBuilder.append(",");
                        }
                        membersBuilder.append(members.get(i).getUserId());
                    }

                    // 通知
                    final CheckBox notify = (CheckBox) ScheduleEditView.this.activity
                        .findViewById(R.id.sfa_report_edit_fs_alarm_notify);

                    // バリデーションエラーの表示
                    if (error.size() != 0) {

                        // エラーメッセージをトーストで表記
                        showValidationErrors(error);
                        // Returning before the button is disabled leaves it usable, so the user
                        // can correct the title and try again.
                        return;
                    }

                    // バリデーションエラーがなければ登録ボタンを使用不可にする。
                    ScheduleEditView.this.setRegisterButtonEnabled(false);

                    // The submitted values are saved so onPostExecute can return them. In new mode
                    // scheduleId is "", which tells the task to take the id from the server
                    // response.
                    getFormData(SfaReportEditFs.this).scheduleId = SfaReportEditFs.this.scheduleId;
                    getFormData(SfaReportEditFs.this).name = titleString;
                    getFormData(SfaReportEditFs.this).fromDateTime = buildStartDateTime();
                    getFormData(SfaReportEditFs.this).toDateTime = buildEndDateTime();
                    getFormData(SfaReportEditFs.this).allDay = allDay.isChecked() ? "1" : "0";
                    getFormData(SfaReportEditFs.this).members = members;
                    getFormData(SfaReportEditFs.this).whole = String.valueOf(whole.isChecked());

                    // リクエストURI、リクエストパラメータを編集
                    final LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
                    // In edit mode the request also carries the schedule id and the loaded
                    // original start time.
                    params.put("call_module", "sfa_report");
                    // 編集の場合スケジュールIDをセットする
                    if (!isNewMode()) {
                        params.put("schedule_id", SfaReportEditFs.this.scheduleId);
                        params.put("origin_event_start", schedule.getStartTime().get("VALUE"));
                    }
                    params.put("title", titleString);
                    params.put("event_start", buildStartDateTime());
                    params.put("event_end", buildEndDateTime());
                    params.put("allday_flag", allDay.isChecked() ? "1" : "0");
                    // The spinner was filled in schedule type order by bindTypeSpinner, so the
                    // selected position maps straight back to a type id.
                    params.put("type", schedule.getType(type.getSelectedItemPosition()).getId());

                    // 場所・メモは空白を渡す
                    params.put("place", "");
                    params.put("memo", "");
                    // 公開レベルは固定
                    params.put("release", "2");
                    // The group spinner lists projects in schedule order, so the position maps
                    // back to a project id in the same way.
                    params.put("project_id", schedule.getProject(groupSpinner.getSelectedItemPosition())
                        .getId());

                    // メンバーとして送るパラメータを取得
                    if (whole.isChecked()) {
                        // 全社員
                        params.put("whole", "1");
                    } else {
                        // メンバー指定
                        params.put("user_id", membersBuilder.toString());
                        params.put("whole", "0");
                    }

                    // 施設はなし
                    params.put("facility_id", "");

                    // アラームはなし
                    params.put("alarm_flag", "0");
                    params.put("alarm_time", "0");
                    params.put("alarm_unit", "minute");

                    // 通知フラグ
                    params.put("notify", (notify.isChecked()) ? "1" : "0");

                    // 関連する取引先・担当者ID
                    params.put("cmn_m_customer_id", getCustomerId());
                    params.put("cmn_m_manager_id", getManagerId());

                    // 既にタスクが生成されていれば削除
                    if (getSaveTask(SfaReportEditFs.this) != null) {
                        getSaveTask(SfaReportEditFs.this).cancel(true);
                    }
                    setSaveTask(SfaReportEditFs.this, null);

                    // タスクのインスタンスを生成
                    ScheduleEditView.this.url = libCommon.buildUrl(ScheduleEditView.this.activity.getText(
                        R.string.url_gw_schedule_register).toString());
                    // An inner class needs an outer instance, and getOuter supplies it from inside
                    // this anonymous listener.
                    setSaveTask(SfaReportEditFs.this, getOuter().new ScheduleSaveTask(ScheduleEditView.this.activity,
                        url, params));

                    // スレッド起動
                    getSaveTask(SfaReportEditFs.this).execute();
                }
            });
        }

        /**
         * 選択されている表示スケジュールプルダウンの設定です<br>
         */
        private void bindGroupSpinner() {

            int i = 0;
            this.groupSpinner = (Spinner) this.activity
                .findViewById(R.id.sfa_report_edit_fs_group_item_spinner);

            // 表示スケジュール一覧が取得できなかったら処理を行わずに終了
            if (schedule.getProjectCount() == 0) {
                return;
            }

            // 上記データを表示スケジュール選択プルダウンに反映する。
            this.groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                // The first onItemSelected, which comes from the initial selection, is skipped so
                // the loaded members survive. Every later choice stores the new project and clears
                // the member list.
                private boolean ignoreFirst = false;

                // 項目が選択された場合の処理
                public void onItemSelected(final AdapterView<?> adapter, final View arg1,
                        final int position, final long id) {

                    // 初期化時に取得した選択項目を除く
                    if (this.ignoreFirst == false) {
                        this.ignoreFirst = true;
                    } else {

                        // Id,名称を再取得して保持する。
                        projectId = schedule.getProject(position).getId();
                        projectName = schedule.getProject(position).getName();

                        // リスト内表示をクリアする。
                        final ArrayList<Member> members = new ArrayList<Member>();
                        // リストクリアはセッターを使用する。
                        schedule.setMembers(members);
                        renderSelectedMembers(schedule.getMembers());

                        // メンバーがいればリストと取消ボタンを表示する。
                        int sheduleVis = View.GONE;
                        if (schedule.getMembers().size() > 0) {
                            sheduleVis = View.VISIBLE;
                        }
                        applyMemberVisibility(sheduleVis, true);

                    }
                }

                public void onNothingSelected(final AdapterView<?> arg0) {
                    // 何もしない
                }
            });

            // スピナー用定義
            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this.activity,
                android.R.layout.simple_spinner_item);
            arrayAdapter.setDropDownViewResource(R.layout.common_dropdown_item);

            for (i = 0; i < schedule.getProjectCount(); i++) {
                arrayAdapter.add(schedule.getProject(i).getName());
            }

            this.groupSpinner.setAdapter(arrayAdapter);

            // 新規なら引き継いだ表示スケジュールID、編集ならスケジュールのものを初期選択とする
            String value = SfaReportEditFs.this.scheduleId.equals("") ? getProjectId() : schedule.getProjectId();

            // 初期選択値を設定する。
            final int listCount = schedule.getProjectCount();

            // The first project is the default choice when no id matches. The loop stops at the
            // first match.
            ScheduleEditView.this.projectId = schedule.getProject(0).getId();
            ScheduleEditView.this.projectName = schedule.getProject(0).getName();
            for (i = 0; i < listCount; i++) {
                if (value.equals(schedule.getProject(i).getId())) {
                    // 存在した場合は、選択する。
                    groupSpinner.setSelection(i);
                    ScheduleEditView.this.projectId = schedule.getProject(i).getId();
                    ScheduleEditView.this.projectName = schedule.getProject(i).getName();
                    break;
                }
            }

            this.readGroupSelection();
        }

        /**
         * 終了日時の指定エリアの描画とイベントのバインドをします<br>
         */
        private void bindEndPickers() {

            // 日付選択
            this.endDateButton = (Button) this.activity
                .findViewById(R.id.sfa_report_edit_fs_end_date);
            // DatePicker months are zero-based, so the dialog is opened with month - 1 and the
            // result is stored as month + 1. A date set here becomes the new end, the duration is
            // recomputed, and both end buttons turn blue.
            this.endDateButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    final DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
                        public void onDateSet(final DatePicker view, final int year,
                                final int month, final int day) {
                            endYear = year;
                            endMonth = month + 1;
                            endDay = day;
                            endDateButton.setText(String.format(Locale.getDefault(), "%04d/%02d/%02d",
                                endYear, endMonth, endDay));

                            ScheduleEditView.this.computeDuration();
                            applyButtonBackgrounds(false, false);
                        }
                    };
                    new DatePickerDialog(v.getContext(), listener, endYear, endMonth - 1, endDay)
                        .show();
                }
            });

            // 時間選択
            this.endTimeButton = (Button) this.activity
                .findViewById(R.id.sfa_report_edit_fs_end_time);
            // The time dialog uses 24-hour mode, and its result is handled the same way as the end
            // date.
            this.endTimeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    final TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {
                        public void onTimeSet(final TimePicker view, final int hour, final int minute) {
                            endHour = hour;
                            endMinute = minute;
                            endTimeButton.setText(String.format(Locale.getDefault(), "%02d:%02d",
                                endHour, endMinute));

                            ScheduleEditView.this.computeDuration();
                            applyButtonBackgrounds(false, false);
                        }
                    };
                    new TimePickerDialog(v.getContext(), listener, endHour, endMinute, true).show();
                }
            });

            // VALUE must be a 12-digit yyyymmddhhmm string, or substring or parseInt throws.
            // Characters 0-3 are the year, 4-5 the month, 6-7 the day, 8-9 the hour and 10-11 the
            // minute.
            final String mEndTime = this.schedule.getEndTime().get("VALUE");

            // yyyymmddhhmm を yyyy mm dd hh mm に分解して画面に描画
            final int endYear1 = Integer.parseInt(mEndTime.substring(0, 4));
            final int endMonth1 = Integer.parseInt(mEndTime.substring(4, 6));
            final int endDay1 = Integer.parseInt(mEndTime.substring(6, 8));
            final int endHour1 = Integer.parseInt(mEndTime.substring(8, 10));
            final int endMinute1 = Integer.parseInt(mEndTime.substring(10, 12));

            this.endDateButton.setText(String.format(Locale.getDefault(), "%04d/%02d/%02d", endYear1,
                endMonth1, endDay1));
            this.endTimeButton.setText(String.format(Locale.getDefault(), "%02d:%02d", endHour1,
                endMinute1));

            this.endYear = endYear1;
            this.endMonth = endMonth1;
            this.endDay = endDay1;
            this.endHour = endHour1;
            this.endMinute = endMinute1;
        }

        /**
         * タイトル入力エリアの描画です。<br>
         */
        private void fillTitle() {
            // In new mode the title field keeps its layout default.
            final EditText title = (EditText) this.activity
                .findViewById(R.id.sfa_report_edit_fs_title_text);
            if (!isNewMode()) {
                title.setText((CharSequence) schedule.getTitle().get("VALUE"));
            }
        }

        /**
         * 各項目見出しを必須項目の書式でフォーマットします<br>
         */
        private void styleTitles() {
            String pattern;

            // タイトル
            final TextView titleTitle = (TextView) this.activity
                .findViewById(R.id.sfa_report_edit_fs_title_title);
            pattern = String.format(SfaReportEditFs.this.getText(R.string.common_essential_item)
                .toString(), titleTitle.getText().toString());
            // The format resource wraps the label text, and the result is rendered as HTML. API 24
            // and later use the flagged overload of fromHtml.
            titleTitle.setText((Build.VERSION.SDK_INT >= 24) ? Html.fromHtml(pattern, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(pattern));

            // 日付
            final TextView dateTitle = (TextView) this.activity
                .findViewById(R.id.sfa_report_edit_fs_title_date);
            pattern = String.format(SfaReportEditFs.this.getText(R.string.common_essential_item)
                .toString(), dateTitle.getText().toString());
            dateTitle.setText((Build.VERSION.SDK_INT >= 24) ? Html.fromHtml(pattern, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(pattern));

            // 表示スケジュール
            final TextView groupTitle = (TextView) this.activity
                .findViewById(R.id.sfa_report_edit_fs_group_title);
            pattern = String.format(SfaReportEditFs.this.getText(R.string.common_essential_item)
                .toString(), groupTitle.getText().toString());
            groupTitle.setText((Build.VERSION.SDK_INT >= 24) ? Html.fromHtml(pattern, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(pattern));
        }

        /**
         * 戻るボタンのイベントをバインドします<br>
         */
        private void bindBackButton() {

            // Finishing here keeps the RESULT_CANCELED result set by the constructor.
            final Button back = (Button) this.activity.findViewById(R.id.button_back);
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // 画面を終了する
                    finish();
                }
            });
        }

        /**
         * 終日フラグを設定するします<br>
         */
        public void applyAllDay(final boolean isChecked) {

            // 全日指定にした場合、表記を変える
            if (isChecked) {
                // 開始日、終了日の前後比較
                if (((this.endYear * 10000) + (this.endMonth * 100) + this.endDay) < ((this.startYear * 10000)
                        + (this.startMonth * 100) + this.startDay)) {
                    // 終了が開始日以前の場合、開始日、終了日を合わせる。
                    this.endYear = this.startYear;
                    this.endMonth = this.startMonth;
                    this.endDay = this.startDay;
                    this.endDateButton.setText(String.format(Locale.getDefault(), "%04d/%02d/%02d",
                        this.endYear, this.endMonth, this.endDay));
                }

                // 開始時刻
                this.startHour = 0;
                this.startMinute = 0;
                this.startTimeButton.setText(String.format(Locale.getDefault(), "%02d:%02d",
                    this.startHour, this.startMinute));

                // 終了時刻
                this.endHour = 23;
                this.endMinute = 59;
                this.endTimeButton.setText(String.format(Locale.getDefault(), "%02d:%02d",
                    this.endHour, this.endMinute));
            }

            // The time buttons are hidden while all-day is on and shown again otherwise.
            this.startTimeButton.setVisibility((isChecked ? View.GONE : View.VISIBLE));
            this.endTimeButton.setVisibility((isChecked ? View.GONE : View.VISIBLE));
        }

        /**
         * 通信して得られたデータをもとに画面の書式整形、表示データ割り当てを行います<br>
         */
        private void buildScreen() {
            // A null schedule or an empty display title sends the user to the error page.
            // Otherwise setContentView runs first, so every findViewById in the bind methods below
            // finds its view.
            final ScheduleEdit data = this.schedule;
            if ((data != null) && (!data.getDisplayTitle().equals(""))) {

                // 画面の作成
                this.activity.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                this.activity.setContentView(R.layout.sfa_report_edit_fs);
                libCommon.setNaviContents(this.activity,
                    BitmapFactory.decodeResource(this.activity.getResources(),
                        R.drawable.icon_sfa_report), schedule.getDisplayTitle(),
                    4);
                libCommon.setNaviListeners(this.activity, new View.OnClickListener() {
                    public void onClick(final View view) {

                        final Intent nextIntent = new Intent(SfaReportEditFs.this, SfaHome.class);

                        // The home button clears the stack above the home screen.
                        nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        // 画面の遷移を行う。
                        libCommon.startActivityForResultChecked(
                            ScheduleEditView.this.activity, nextIntent, 0,
                            true);
                    }
                }, null);
                bindBackButton();
                bindRegisterButton();

                // 見出しの処理
                styleTitles();

                // タイトルの入力
                fillTitle();

                // 期間設定部分
                bindStartPickers();
                // The start and end pickers must populate their fields before bindAllDayCheckbox
                // and computeDuration use them.
                bindEndPickers();

                // 終日指定
                bindAllDayCheckbox();

                // 種類
                bindTypeSpinner();

                // 登録者の指定
                if (isNewMode()) {
                    // 選択モードに応じてメンバーセットする
                    if (isWhole()) {
                        // In new whole-staff mode the loaded schedule is marked whole, so
                        // bindSelectedMembers hides the list and bindWholeCheckbox checks the box.
                        final Map<String, String> _whole = schedule.getWhole();
                        _whole.put("VALUE", "true");
                        schedule.setWhole(_whole);
                    } else {
                        // Otherwise the loaded members are replaced by the passed entry list,
                        // indexed from 1, with only UserId and Name copied.
                        this.schedule.getMembers().clear();

                        final List<Map<String, String>> passedEntry = getEntryList().getRecords();

                        for (int i = 0; i < getEntryList().getRecordCount(); i++) {
                            final Map<String, String> passedItem = passedEntry.get(i);

                            // 一項目分のデータ領域
                            final Member newMember = new Member();

                            newMember.setIndex(i + 1);
                            newMember.setUserId(passedItem.get("UserId"));
                            newMember.setName(passedItem.get("Name"));

                            this.schedule.addMember(newMember);
                        }
                    }
                }
                // 表示スケジュールのプルダウン
                bindGroupSpinner();

                // 登録対象者表示領域
                bindSelectedMembers();

                // 社員選択ボタン
                bindSelectMemberButton();

                // 全員(チェックボックス)
                bindWholeCheckbox();

                // 対象者取消ボタン
                bindRemoveMemberButton();

                // 編集時はスケジュールの取引先・担当者を設定する
                if (!isNewMode()) {
                    // In edit mode the schedule's own customer and manager overwrite the values
                    // passed in the intent.
                    setCustomerId(this.schedule.getCustomerId());
                    setCustomerName(this.schedule.getCustomerName());
                    setManagerId(this.schedule.getManagerId());
                    setManagerName(this.schedule.getManagerName());
                }

                // 引継ぎされたものも考慮する
                if ((getCustomerId() != null) && (!getCustomerId().equals(""))) {
                    managerResult.setSecondaryName("");
                    managerResult.clearCustomers();
                    managerResult.addCustomer("0", getCustomerId(), getCustomerName());
                }

                // 担当者
                bindManagerButtons(getManagerName());

                // 取引先
                bindCustomerButtons(getCustomerName());

                // 時間コントロール
                computeDuration();

                // 登録・更新に応じて通知チェックボックスの文言を設定
                final CheckBox alarmNotify2 = (CheckBox) this.activity
                    .findViewById(R.id.sfa_report_edit_fs_alarm_notify);
                // The notify checkbox text differs between registration and update.
                alarmNotify2
                    .setText((isNewMode()) ? "スケジュールの登録を参加者に通知する" : "スケジュールの更新を参加者に通知する");

            } else {
                // エラーページへ遷移する
                libCommon.showErrorPage(this.activity, libCommon.getResultCode(),
                    SfaReportEditFs.this.getText(R.string.sfa_report_fs).toString(), this.errorMessage);
                // エラー処理を行う。
                libCommon.onLoginResult(4,
                    SfaReportEditFs.this.getText(R.string.emsg_0004).toString(), this.errorMessage);
            }
        }

        /**
         * 種類指定スピナーの描画です。<br>
         */
        private void bindTypeSpinner() {
            final Spinner typeSpinner = (Spinner) this.activity
                .findViewById(R.id.sfa_report_edit_fs_type_spinner);
            final ArrayAdapter<String> arraytypeAdapter = new ArrayAdapter<String>(this.activity,
                android.R.layout.simple_spinner_item);
            arraytypeAdapter.setDropDownViewResource(R.layout.common_dropdown_item);
            int i = 0;

            int selectedIndex = 0;
            // The last type whose id equals VALUE is selected, and position 0 is the default. The
            // adapter order matches the schedule's type indexes, which the register button relies
            // on.
            String value = schedule.getTypeMap().get("VALUE");
            for (i = 0; i < schedule.getTypeCount(); i++) {
                if (value.equals(schedule.getType(i).getId())) {
                    selectedIndex = i;
                }
                arraytypeAdapter.add(schedule.getType(i).getName());
            }
            typeSpinner.setAdapter(arraytypeAdapter);
            typeSpinner.setSelection(selectedIndex);
        }

        /**
         * 開始日時の指定エリアの描画とイベントのバインドをします<br>
         */
        private void bindStartPickers() {
            // 日付選択
            this.startDateButton = (Button) this.activity
                .findViewById(R.id.sfa_report_edit_fs_start_date);
            // Changing the start date moves the end date and time by the stored duration through
            // updateStartLabels.
            this.startDateButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    final DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
                        public void onDateSet(final DatePicker view, final int year,
                                final int month, final int day) {
                            startYear = year;
                            startMonth = month + 1;
                            startDay = day;
                            startDateButton.setText(String.format(Locale.getDefault(), "%04d/%02d/%02d",
                                startYear, startMonth, startDay));

                            ScheduleEditView.this.updateStartLabels();
                        }
                    };
                    new DatePickerDialog(v.getContext(), listener, startYear, startMonth - 1,
                        startDay).show();
                }
            });

            // 時間選択
            this.startTimeButton = (Button) this.activity
                .findViewById(R.id.sfa_report_edit_fs_start_time);
            this.startTimeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    final TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {
                        public void onTimeSet(final TimePicker view, final int hour,
                                final int minute) {
                            startHour = hour;
                            startMinute = minute;
                            startTimeButton.setText(String.format(Locale.getDefault(), "%02d:%02d",
                                startHour, startMinute));

                            // Changing the start time moves the end the same way through
                            // updateEndLabels.
                            ScheduleEditView.this.updateEndLabels();
                        }
                    };
                    new TimePickerDialog(v.getContext(), listener, startHour, startMinute, true)
                        .show();
                }
            });

            // This uses the same 12-digit yyyymmddhhmm layout as the end time, and throws on a
            // shorter or non-numeric value.
            final String mStartTime = this.schedule.getStartTime().get("VALUE");

            // yyyymmddhhmm を yyyy mm dd hh mm に分解して画面に描画
            final int startYear1 = Integer.parseInt(mStartTime.substring(0, 4));
            final int startMonth1 = Integer.parseInt(mStartTime.substring(4, 6));
            final int startDay1 = Integer.parseInt(mStartTime.substring(6, 8));
            final int startHour1 = Integer.parseInt(mStartTime.substring(8, 10));
            final int startMinute1 = Integer.parseInt(mStartTime.substring(10, 12));

            this.startDateButton.setText(String.format(Locale.getDefault(), "%04d/%02d/%02d",
                startYear1, startMonth1, startDay1));
            this.startTimeButton.setText(String.format(Locale.getDefault(), "%02d:%02d",
                startHour1, startMinute1));

            this.startYear = startYear1;
            this.startMonth = startMonth1;
            this.startDay = startDay1;
            this.startHour = startHour1;
            this.startMinute = startMinute1;
        }

        /**
         * 社員選択ダイアログ表示処理<br>
         */
        private void bindSelectMemberButton() {

            // 社員 選択ボタン
            final Button selectMember = (Button) this.activity
                .findViewById(R.id.sfa_report_edit_fs_select_member);
            selectMember.setOnClickListener(new View.OnClickListener() {
                /**
                 * 社員 選択ボタンが押された場合の処理<br>
                 *
                 * @param v
                 *            View
                 */
                public void onClick(final View v) {

                    // 渡すデータの編集
                    final RecordHolder passData = new RecordHolder();
                    // The current members are passed with Entry "true", along with the selected
                    // project. The picker's reply returns under request code 12.
                    final List<Member> load = schedule.getMembers();
                    for (int i = 0; i < load.size(); i++) {
                        final Map<String, String> item = new HashMap<String, String>();
                        item.put("UserId", load.get(i).getUserId());
                        item.put("Name", load.get(i).getName());
                        item.put("Entry", "true");
                        passData.addRecord(item);
                    }

                    // 社員選択画面へ
                    final Intent intent = new Intent(SfaReportEditFs.this, GwScheduleSelectMember.class);

                    // 選択済みの登録対象者の一覧
                    intent.putExtra("EntryList", passData);

                    // 表示スケジュールID
                    intent.putExtra("ProjectId", ScheduleEditView.this.projectId);
                    // 表示スケジュール名
                    intent.putExtra("ProjectName", ScheduleEditView.this.projectName);
                    // 呼び出し元
                    intent.putExtra("Called", "Edit");

                    // 呼び出し元
                    intent.putExtra("CalledFrom", "sfa");

                    // メンバー選択モード
                    libCommon.startActivityForResultChecked(ScheduleEditView.this.activity,
                        intent, 12, true);
                }
            });
        }

        /**
         * 全員(チェックボックス)<br>
         */
        private void bindWholeCheckbox() {

            final CheckBox wholeCheck = (CheckBox) this.activity
                .findViewById(R.id.sfa_report_edit_fs_whole);
            wholeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(final CompoundButton arg0, final boolean arg1) {
                    applyWholeMembers(arg1);
                }
            });

            // The listener is set before setChecked, so an initial true runs applyWholeMembers,
            // clearing members and hiding the select button. An initial false on an unchecked box
            // triggers nothing.
            final boolean isWhole = Boolean.parseBoolean(this.schedule.getWhole().get(
                "VALUE"));
            wholeCheck.setChecked(isWhole);
        }

        /**
         * 登録対象者表示領域<br>
         */
        private void bindSelectedMembers() {

            // Stores the table that renderSelectedMembers and the remove button use. Only the
            // exact value "true" hides the list.
            selectedMembers = (TableLayout) this.activity
                .findViewById(R.id.sfa_report_edit_fs_selected_member);

            final String isWhole = this.schedule.getWhole().get("VALUE");
            if ((isWhole != null) && (isWhole.equals("true"))) {
                applyMemberVisibility(View.GONE, true);
            } else {
                renderSelectedMembers(this.schedule.getMembers());
            }
        }

        /**
         * 対象者取消ボタン<br>
         */
        private void bindRemoveMemberButton() {

            final Button removeMember = (Button) this.activity
                .findViewById(R.id.sfa_report_edit_fs_remove_member);
            removeMember.setOnClickListener(new View.OnClickListener() {
                /**
                 * リスト削除ボタンが押された場合の処理<br>
                 *
                 * @param v
                 *            View
                 */
                public void onClick(final View v) {

                    // Rows are matched to members by position: every member whose checkbox is
                    // unchecked is kept, and checked ones are dropped.
                    final List<Member> original = schedule.getMembers();
                    final List<Member> modified = new ArrayList<Member>();
                    for (int i = 0; i < original.size(); i++) {
                        if (!((CheckBox) selectedMembers.getChildAt(i)).isChecked()) {
                            modified.add(original.get(i));
                        }
                    }
                    schedule.setMembers(modified);

                    // リストに反映
                    renderSelectedMembers(schedule.getMembers());

                    // 選択されているメンバーがいなくなった場合は取消ボタンを非表示にする
                    if (modified.size() == 0) {
                        // renderSelectedMembers has already hidden both views for an empty list.
                        // This hides the button once more without touching the table.
                        applyMemberVisibility(View.GONE, false);
                    }
                }
            });
        }

        /**
         * Orange marks an end field that the last start change moved, and blue marks one that it
         * did not. The padding is saved before the background swap because setting a background
         * resource can replace the view's padding.
         */
        private void applyButtonBackgrounds(boolean dateDiff, boolean timeDiff) {
            // 背景を変えてもパディングが変わらないよう、変更前の値を保持する
            final int left = endDateButton.getPaddingLeft();
            final int right = endDateButton.getPaddingRight();
            final int top = endDateButton.getPaddingTop();
            final int bottom = endDateButton.getPaddingBottom();
            endDateButton.setBackgroundResource((dateDiff == true) ? R.drawable.btn_orange_selector
                : R.drawable.btn_blue_selector);
            endTimeButton.setBackgroundResource((timeDiff == false) ? R.drawable.btn_blue_selector
                : R.drawable.btn_orange_selector);
            endDateButton.setPadding(left, top, right, bottom);
        }

        /**
         * The new end is the start plus durationMillis, then split back into fields. For example,
         * a 1-hour span with the start moved to 23:30 gives an end of 00:30 on the next day, so
         * both the date and the time differ and the result is 10 + 1 = 11.
         */
        private int syncEndFields() {
            final Calendar start = Calendar.getInstance();
            start.set(this.startYear, this.startMonth - 1, this.startDay, this.startHour,
                this.startMinute);
            final long compute = start.getTimeInMillis() + this.durationMillis;
            final Calendar end = Calendar.getInstance();
            end.setTimeInMillis(compute);
            final int originEndYear = endYear;
            final int originEndMonth = endMonth;
            final int originEndDay = endDay;
            final int originEndHour = endHour;
            final int originEndMinute = endMinute;
            endYear = end.get(Calendar.YEAR);
            endMonth = end.get(Calendar.MONTH) + 1;
            endDay = end.get(Calendar.DAY_OF_MONTH);
            endHour = end.get(Calendar.HOUR_OF_DAY);
            endMinute = end.get(Calendar.MINUTE);

            int result = 0;
            if ((endYear != originEndYear) || (endMonth != originEndMonth)
                    || (endDay != originEndDay)) {
                // 日付が変わっている場合
                result = 10;
            }

            if ((endHour != originEndHour) || (endMinute != originEndMinute)) {
                // 時刻が変わっている場合
                result += 1;
            }
            return result;
        }

        /**
         * This gives anonymous listeners inside the helper access to the activity instance needed
         * to construct ScheduleSaveTask.
         */
        private final SfaReportEditFs getOuter() {
            return SfaReportEditFs.this;
        }
    }

    /**
     * スケジュール登録の非同期処理サブクラスです<br>
     */
    @SuppressLint("StaticFieldLeak")
    public class ScheduleSaveTask extends AsyncTask<String, Integer, String> {

        /** Activity */
        private Activity activity = null;

        /** リクエストURI */
        private String url = "";

        /** データ取得ダイアログ */
        private ProgressDialog progressDialog = null;

        /** リクエストパラメータ */
        private LinkedHashMap<String, String> params = null;

        /**
         * コンストラクタ<br>
         *
         * @param activity
         *            スケジュール編集画面のコンテキスト
         * @param url
         *            リクエストURI
         * @param params
         *            リクエストパラメータ
         */
        public ScheduleSaveTask(final Activity activity, final String url,
                final LinkedHashMap<String, String> params) {
            // The constructor stores the activity, url and params for use across the background
            // and UI-thread callbacks.
            this.activity = activity;
            this.url = url;
            this.params = params;
        }

        /**
         * データ取得処理<br>
         */
        @Override
        public String doInBackground(String... arg0) {

            // 変数定義
            String result = "";

            // 登録処理
            final InputStream ret = libCommon.fetchStreamWithRetry(this.activity, session, this.url,
                this.params, 3);

            // 結果解析
            if (ret != null) {
                final ArrayList<HashMap<String, String>> resultData = new XmlParser().parseElements(
                    ret, "UTF-8", "result", "today", "message", "schedule_id");

                // 登録結果を解析する。
                final int resultCount = resultData.size();
                for (int i = 0; i < resultCount; i++) {
                    final HashMap<String, String> resultItem = resultData.get(i);
                    result = libCommon.urlDecode(resultItem.get("message"));
                    // 登録時はレスポンスから新しく作られたスケジュールIDを取得する。
                    if (getFormData(SfaReportEditFs.this).scheduleId.equals("")) {
                        getFormData(SfaReportEditFs.this).scheduleId = resultItem.get("schedule_id");
                    }
                    break;
                }
            }

            // セッションのクローズ
            session.disconnect();

            // 結果の返却
            return result;
        }

        /**
         * プログレスダイアログ表示<br>
         */
        @Override
        public void onPreExecute() {
            // The dialog is shown before the background work starts and dismissed in
            // onPostExecute.
            this.progressDialog = new ProgressDialog(this.activity);
            this.progressDialog.setMessage(getText(R.string.msg_nowwriting).toString());
            this.progressDialog.show();
        }

        /**
         * 画面アップデート<br>
         */
        @Override
        public void onPostExecute(String result) {
            // ダイアログ消去
            if (this.progressDialog != null) {
                this.progressDialog.dismiss();
            }

            if (getViewHelper(SfaReportEditFs.this) != null) {

                // Success is decided by the library's stored result code, not by the returned
                // message.
                final String resultString = libCommon.getResultCode();
                // 結果コードを取得する。
                int resultCodeInt = libCommon.mapResultCode(this.activity, resultString);

                // 正常終了の場合は登録結果を戻す。
                if (resultCodeInt == 0) {
                    // 戻り値データを生成する。
                    final Intent o = new Intent();

                    // ログアウト状態ブール値 フラグ=Flase
                    o.putExtra("LogoutFlag", false);

                    // エラーメッセージ 初期値=空白
                    o.putExtra("ErrorMsg", "");

                    // 共通ライブラリ
                    o.putExtra("LibCommon", libCommon);

                    // 実際に登録したことを戻す
                    o.putExtra("Id", getFormData(SfaReportEditFs.this).scheduleId);
                    o.putExtra("Name", getFormData(SfaReportEditFs.this).name);
                    o.putExtra("FromDateTime", getFormData(SfaReportEditFs.this).fromDateTime);
                    o.putExtra("ToDateTime", getFormData(SfaReportEditFs.this).toDateTime);
                    o.putExtra("AllDay", getFormData(SfaReportEditFs.this).allDay);

                    // Member names are joined with ", " for the caller's display, unlike the
                    // comma-only user ids sent in the request.
                    final StringBuilder membersBuilder = new StringBuilder();
                    for (int i = 0; i < getFormData(SfaReportEditFs.this).members.size(); i++) {
                        if (!membersBuilder.toString().equals("")) {
                            membersBuilder.append(", ");
                        }
                        membersBuilder.append(getFormData(SfaReportEditFs.this).members.get(i).getName());
                    }
                    o.putExtra("Member", membersBuilder.toString());
                    // whole is the string "true" or "false" from String.valueOf, while allDay is
                    // "1" or "0".
                    o.putExtra("Whole", getFormData(SfaReportEditFs.this).whole);

                    // 戻り値データを戻り値格納パラメータに登録する。
                    this.activity.setResult(Activity.RESULT_OK, o);
                    this.activity.finish();

                    // エラーが発生していた場合はボタンを使用可に戻しトーストでエラー通知
                } else {
                    // メッセージ表示
                    Toast.makeText(this.activity, result, Toast.LENGTH_SHORT).show();
                    getViewHelper(SfaReportEditFs.this).setRegisterButtonEnabled(true);
                }
            }
        }
    }

    /**
     * フォームに表示するデータの保持クラス<br>
     *
     */
    public class ScheduleFormData {

        /**
         * スケジュールID<br>
         */
        public String scheduleId = "";

        /**
         * タイトル<br>
         */
        public String name = "";

        /**
         * 開始日時<br>
         * YYYYMMDDHHMM 形式
         */
        public String fromDateTime = "";

        /**
         * 終了日時<br>
         * YYYYMMDDHHMM 形式
         */
        public String toDateTime = "";

        /**
         * 終日指定 1/0<br>
         */
        public String allDay = "";

        /**
         * 登録対象者の一覧<br>
         */
        public List<Member> members = null;

        /**
         * 全社員選択 true/false<br>
         */
        public String whole = "";

    }
}
