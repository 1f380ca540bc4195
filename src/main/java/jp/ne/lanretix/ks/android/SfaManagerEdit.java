/*
 * Runs an Android screen that edits or creates one customer-contact record through a dynamically
 * built form. onCreate queues search modes 3 and 4 and starts them. onSearchesFinished then
 * requests the edit data, passing the contact ID from the intent when there is one. parseContent
 * hands the response to EditHelper.readResponse, and onContentLoaded builds the screen only when
 * handleErrorCode lets it. Each form field is a child view of one ConstraintLayout, tagged with
 * its FormItem, and all lookups scan those tags. Selector screens use request codes 10, 11 and 12,
 * and their results flow back through onActivityResult into the apply methods, which also update
 * the shared customerResult and managerResult filters. The register button validates the form and
 * runs RegisterTask, which returns RESULT_OK with the saved IDs and names.
 */
package jp.ne.lanretix.ks.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.event.ProgressDialog;

import app.form.FormViewBuilder;
import app.form.FormViewBuilder.FormItem;
import app.form.FormViewBuilder.FormSection;
import app.form.XmlParser;

import app.xml.ManagerFormParser;
import app.xml.SearchCondition;

import androidx.core.view.ViewCompat;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 顧客担当者の編集画面
 *
 */
public class SfaManagerEdit extends BaseEditActivity {

    /** 登録Task */
    public RegisterTask registerTask = null;

    /** 編集画面作成用クラス */
    public EditHelper editHelper = null;

    @Override
    public void onCreate(Bundle bundle) {
        // The base class must run first, because libCommon, title, pendingModes and the filters
        // used below are its fields.
        super.onCreate(bundle);
        // If the base setup left libCommon null, the activity creates no helper and starts no
        // searches, so it stays without content.
        if (libCommon == null) {
            return;
        }
        // 顧客担当者IDの受け取り
        title = getIntent().getStringExtra("ManagerId");
        // The contact ID is stored in the inherited title field. An empty value means no
        // cmn_m_manager_id is sent, either when loading in onSearchesFinished or when registering.
        if (title == null) {
            title = "";
        }
        // 変数の初期化
        if (editHelper == null) {
            // The EditHelper constructor also sets a RESULT_CANCELED result with the common
            // extras, so leaving before a successful register still returns LibCommon.
            editHelper = new EditHelper(this);
        }

        // 初回アクセス時の処理：マスタ系（顧客・担当者）を登録して起動
        pendingModes.add(3);
        // Both modes are queued before startSearches. The edit-data request is only issued later,
        // from onSearchesFinished overridden below.
        pendingModes.add(4);
        startSearches();
    }

    /**
     * 選択画面からの戻り値を受け取る
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each branch below copies extras only when they are non-null, so an absent extra leaves
        // the empty default rather than causing a null.
        super.onActivityResult(requestCode, resultCode, data);
        // 追加項目
        String selectedId = "";
        String selectedName = "";
        String dispSort = "";
        String projectId = "";

        // 戻り値取得の設定
        // With no result intent every value stays empty, so an OK result for code 11 or 12 would
        // clear that item.
        if (data != null) {
            // The filters are stored here whatever the resultCode is, so a filter returned with a
            // cancelled result is still kept for the next selector launch.
            switch (requestCode) {
                case 10: {
                    if (data.getCharSequenceExtra("CustomerId") != null) {
                        selectedId = data.getCharSequenceExtra("CustomerId").toString();
                    }
                    if (data.getCharSequenceExtra("CustomerName") != null) {
                        selectedName = data.getCharSequenceExtra("CustomerName").toString();
                    }
                    if (data.getCharSequenceExtra("ProjectId") != null) {
                        projectId = data.getCharSequenceExtra("ProjectId").toString();
                    }
                    if (data.getCharSequenceExtra("DispSort") != null) {
                        dispSort = data.getCharSequenceExtra("DispSort").toString();
                    }
                    // フィルタは結果から得る
                    if (data.getSerializableExtra("Filter") != null) {
                        // This becomes the filter passed back to the customer selector on its next
                        // launch from CustomerSelectListener.
                        customerResult = (SearchCondition) data.getSerializableExtra("Filter");
                    }
                    break;
                }
                case 12: {
                    if (data.getCharSequenceExtra("UserId") != null) {
                        selectedId = data.getCharSequenceExtra("UserId").toString();
                    }
                    if (data.getCharSequenceExtra("UserName") != null) {
                        selectedName = data.getCharSequenceExtra("UserName").toString();
                    }
                    if (data.getCharSequenceExtra("DispSort") != null) {
                        dispSort = data.getCharSequenceExtra("DispSort").toString();
                    }
                    break;
                }
                case 11: {
                    if (data.getCharSequenceExtra("ManagerId") != null) {
                        selectedId = data.getCharSequenceExtra("ManagerId").toString();
                    }
                    if (data.getCharSequenceExtra("ManagerName") != null) {
                        selectedName = data.getCharSequenceExtra("ManagerName").toString();
                    }
                    if (data.getCharSequenceExtra("DispSort") != null) {
                        dispSort = data.getCharSequenceExtra("DispSort").toString();
                    }
                    // フィルタは結果から得る
                    if (data.getSerializableExtra("Filter") != null) {
                        // This becomes the filter that ManagerSelectListener passes to the next
                        // contact selector launch.
                        managerResult = (SearchCondition) data.getSerializableExtra("Filter");
                    }
                    // さらに顧客IDは選択画面からもらう
                    if (data.getCharSequenceExtra("CustomerId") != null &&
                            data.getCharSequenceExtra("CustomerName") != null ) {
                        // When the selector also names a customer, the filter keeps only that one
                        // customer under key "0". Any customers that came in the returned filter
                        // are dropped.
                        managerResult.clearCustomers();
                        managerResult.addCustomer("0", data.getCharSequenceExtra("CustomerId").toString(),
                                data.getCharSequenceExtra("CustomerName").toString());
                    }
                    break;
                }
                default: {
                    // Request codes without a branch, such as 0 from the home navigation, keep
                    // empty values, and the second switch has no case for them either.
                    selectedId = "";
                    selectedName = "";
                    break;
                }
            } // switch
        }
        // 選択値の設定
        if (editHelper != null) {
            // Only an OK result changes the form. A customer result with an empty ID is ignored,
            // while empty KS user or contact results clear the item, just as the reject buttons
            // do.
            if (resultCode == RESULT_OK) {
                switch (requestCode) {
                    case 10: {
                        if (!selectedId.equals("")) {
                            editHelper.applyCustomerSelection(dispSort, selectedId, selectedName, projectId);
                        }
                        break;
                    }
                    case 12: {
                        editHelper.applyKsUserSelection(dispSort, selectedId, selectedName);
                        break;
                    }
                    case 11: {
                        editHelper.applyManagerSelection(dispSort, selectedId, selectedName);
                        break;
                    }
                } // switch
            }
        }
    }

    /**
     * 編集画面制御クラス
     */
    public class EditHelper {
        /** 対象Activity */
        public BaseEditActivity activity;

        /** 登録用URL */
        public String url = "";
        /** データ取得結果（リスト） */
        public ManagerFormParser editData = new ManagerFormParser();
        /** 最終的な実行結果メッセージ */
        public String resultMessage = "";

        /** 各項目のView生成・値の読込 */
        public FormViewBuilder itemFactory;

        /** 登録ボタン */
        public Button registerButton = null;

        /** コンストラクタ */
        public EditHelper(BaseEditActivity activity) {
            // Activityの保持
            this.activity = activity;
            // 各項目情報、リクエスト用パラメータと実表示画面部品の紐付け
            itemFactory = new FormViewBuilder(activity);

            // 返り値用Intentに共通部品を保持しておく
            Intent resultIntent = new Intent();
            // These three extras are repeated in RegisterTask's success intent, so every exit
            // carries the same common values.
            resultIntent.putExtra("LogoutFlag", false);
            resultIntent.putExtra("ErrorMsg", "");
            resultIntent.putExtra("LibCommon", libCommon);
            // The cancelled result is the default: back navigation finishes without overwriting
            // it.
            activity.setResult(RESULT_CANCELED, resultIntent);        }
        /** 登録ボタンの有効・無効の切替 */
        public final void setRegisterEnabled(boolean enabled) {
            // registerButton is only assigned in bindRegisterButton, so this must not run before
            // buildScreen has bound the buttons.
            registerButton.setEnabled(enabled);
        }
        /** 顧客選択のViewへの反映 */
        public final void applyCustomerSelection(String dispSort, String selectedId,
                                            String selectedName, String projectId) {
            // dispSort is the item's column index, set as the listener's key in bindSelectButtons,
            // so it locates the same field view again.
            View targetView = findItemViewByKey(dispSort);
            // Every effect of the selection, including the project update, is skipped when no view
            // carries that column index.
            if (targetView != null) {
                // 担当者選択用フィルタの顧客条件を更新
                managerResult.setSecondaryName("");
                managerResult.clearCustomers();
                if (selectedId != null && !selectedId.equals("")) {
                    managerResult.addCustomer("0", selectedId, selectedName);
                }
                // タグの値を反映
                FormViewBuilder.FormItem targetItem = (FormItem) targetView.getTag();
                targetItem.setValue(selectedId);
                targetItem.setAltValue(selectedName);
                // 表示反映
                ((TextView) targetView.findViewById(R.id.custom_value)).setText(selectedName);
                ((Button) activity.findViewById(R.id.custom_customer_reject))
                        .setVisibility(selectedId.equals("") ? View.GONE : View.VISIBLE);
                // プロジェクトも反映
                targetView = findItemView("2", "1");
                // The project item is code "2" with group type "1". With an empty projectId,
                // lookupName returns the common_notspecified text, so rejecting a customer also
                // shows the project as not specified.
                if (targetView != null) {
                    String projectName = lookupName(projectId);
                    targetItem = (FormViewBuilder.FormItem) targetView.getTag();
                    targetItem.setValue(projectId);
                    targetItem.setAltValue(projectName);
                    ((TextView) targetView.findViewById(R.id.custom_value)).setText(projectName);
                }
            }
        }
        /** KSユーザ選択のViewへの反映 */
        public final void applyKsUserSelection(String dispSort, String selectedId,
                                          String selectedName) {
            // The same tag, text and reject-button update as for a customer, but with no filter or
            // project side effect.
            View targetView = findItemViewByKey(dispSort);
            if (targetView != null) {
                // タグの値を反映
                FormViewBuilder.FormItem targetItem = (FormItem) targetView.getTag();
                targetItem.setValue(selectedId);
                targetItem.setAltValue((selectedName));
                // 表示反映
                ((TextView) targetView.findViewById(R.id.custom_value)).setText(selectedName);
                ((Button) activity.findViewById(R.id.custom_ksuser_reject))
                        .setVisibility(selectedId.equals("") ? View.GONE : View.VISIBLE);
            }
        }
        /** SFA担当者選択のViewへの反映 */
        public final void applyManagerSelection(String dispSort, String selectedId,
                                           String selectedName) {
            // The same update pattern is used for the contact field, with its own reject button
            // ID.
            View targetView = findItemViewByKey(dispSort);
            if (targetView != null) {
                // タグの値を反映
                FormViewBuilder.FormItem targetItem = (FormItem) targetView.getTag();
                targetItem.setValue(selectedId);
                targetItem.setAltValue(selectedName);
                // 表示反映
                ((TextView) targetView.findViewById(R.id.custom_value)).setText(selectedName);
                ((Button) activity.findViewById(R.id.custom_manager_reject))
                        .setVisibility(selectedId.equals("") ? View.GONE : View.VISIBLE);
            }
        }
        /** 返答内容の読込 */
        public final int readResponse(InputStream httpContent) {
            // 実行結果コード
            int result = libCommon.mapResultCode(activity, libCommon.getResultCode());
            // 実行結果のパース（リスト）
            editData = new ManagerFormParser();
            // editData was just replaced, so on any branch that does not parse it, its title stays
            // empty. buildScreen then shows the error page using resultMessage.
            if (httpContent != null) {
                // For codes 9, 2, 10 and 7, the body is read only for the message text inside the
                // result element, and that text is URL-decoded into resultMessage.
                if (result == 9
                        || result == 2
                        || result == 10) {
                    XmlParser parser = new XmlParser();
                    String resBinding = parser.parseText(httpContent,
                            "UTF-8", "result", "message");
                    resultMessage = libCommon.urlDecode(resBinding);
                } else if (result != 7) {
                    // Any other code is treated as full form data. A parse failure turns into -1,
                    // which handleErrorCode answers with the error page.
                    if (!editData.parseXml(libCommon, httpContent)) {
                        result = -1;
                    }
                } else {
                    XmlParser parser = new XmlParser();
                    String resBinding = parser.parseText(httpContent,
                            "UTF-8", "result", "message");
                    resultMessage = libCommon.urlDecode(resBinding);
                }
            } else {
                // With no body at all, the result is -1 whatever code libCommon reported.
                result = -1;
            }
            // The stream is consumed and closed here, so callers must not read it again after
            // parseContent.
            if (httpContent != null) {
                try {
                    httpContent.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Example: a reported code that maps to 7 returns 7 with resultMessage filled, and
            // onContentLoaded then logs out showing that message.
            return result;
        }

        /** 通信結果コードの判定（エラー時はメッセージ表示） */
        public final boolean handleErrorCode(int result) {
            // stop is never changed, so every code that does not return false inside a case yields
            // true, including 0, 2, 9, 10 and any unlisted code.
            boolean stop = true;
            switch (result) {
                case -1: {
                    libCommon.showErrorPage(activity, libCommon.getResultCode()
                            , getText(R.string.emsg_0000).toString(),
                            getText(R.string.emsg_1001).toString());
                    // False keeps onContentLoaded from calling buildScreen, because an error page
                    // has already been shown.
                    return false;
                }
                case 2:
                    break;
                case 4: {
                    String message = getText(R.string.emsg_0002).toString();
                    // The message for this case comes from a string resource, while case 7 uses
                    // the server message stored by readResponse.
                    logoutWithMessage(message);
                    return false;
                }
                case 7: {
                    logoutWithMessage(resultMessage);
                    return false;
                }
                case 8: {
                    libCommon.showErrorPage(activity, libCommon.getResultCode(),
                            getText(R.string.emsg_0000).toString(),
                            getText(R.string.emsg_1000).toString());
                    return false;
                }
                default:
                    break;
            }
            return stop;
        }
        /** 顧客コードを返す */
        public final String readCustomerId() {
            // The customer field is the item with code "2" and group type "100". Its second value
            // holds the ID, and an empty string comes back when the field is absent.
            View targetView = findItemView("2", "100");
            if (targetView != null) {
                return ((FormViewBuilder.FormItem) targetView.getTag()).getValue2();
            }
            return "";
        }
        /** 検索文字列を返す */
        public final String readSearchString() {
            // The search string is taken from the alternate (display) value of the code "2", group
            // "132" item, not from its ID value.
            View targetView = findItemView("2", "132");
            if (targetView != null) {
                return ((FormViewBuilder.FormItem) targetView.getTag()).getAltValue();
            }
            return "";
        }
        /** プロジェクトを返す */
        public final String readProjectId() {
            // This is the same project item that applyCustomerSelection writes to. It is read here
            // for the KS user selector.
            View targetView = findItemView("2", "1");
            if (targetView != null) {
                return ((FormViewBuilder.FormItem) targetView.getTag()).getValue2();
            }
            return "";
        }
        /** プロジェクトIDから表示名を取得する */
        public final String lookupName(String projectId) {
            // Names are searched linearly in the projects parsed into editData. An ID not found
            // there yields an empty string, while an empty ID yields the not-specified text.
            String projectName = "";
            if (!projectId.equals("")) {
                int count = editData.getProjects().size();
                for (int i = 0; i < count; i++) {
                    if (editData.getProjectId(i).equals(projectId)) {
                        projectName = editData.getProjectName(i);
                        break;
                    }
                }
            }
            else {
                projectName = getString(R.string.common_notspecified);
            }
            return projectName;
        }
        /** 指定された項目IDをもつ項目Viewを返す */
        public final View findItemViewByKey(String columnIndex) {
            // The lookup only sees the current children of the items layout, so it finds nothing
            // before buildItems has run.
            ConstraintLayout editLayout =
                    activity.findViewById(R.id.sfa_manager_edit_items_layout);
            View itemView;
            View itemFound = null;
            int count = editLayout.getChildCount();
            for (int i = 0; i < count; i++) {
                itemView = editLayout.getChildAt(i);
                if (itemView != null) {
                    FormViewBuilder.FormItem item = (FormViewBuilder.FormItem) itemView.getTag();
                    // Children with a null tag are skipped. The first match wins, so duplicate
                    // column indexes would always resolve to the earliest field.
                    if (item != null && columnIndex.equals(item.getColumnIndex())) {
                        itemFound = editLayout.getChildAt(i);
                        break;
                    }
                }
            }
            return itemFound;
        }
        /** 指定された項目コード・項目種別をもつ項目Viewを返す */
        public final View findItemView(String itemCode, String groupType) {
            // Unlike findItemViewByKey, this matches on both item code and group type, the pair
            // used to identify the project, customer and search fields.
            ConstraintLayout editLayout =
                    activity.findViewById(R.id.sfa_manager_edit_items_layout);
            View itemView;
            View itemFound = null;
            int count = editLayout.getChildCount();
            for (int i = 0; i < count; i++) {
                itemView = editLayout.getChildAt(i);
                if (itemView != null) {
                    FormViewBuilder.FormItem item = (FormViewBuilder.FormItem) itemView.getTag();
                    if (item != null
                            && itemCode.equals(item.getCode())
                            && groupType.equals(item.getGroupType())
                    ) {
                        itemFound = editLayout.getChildAt(i);
                        break;
                    }
                }
            }
            return itemFound;
        }
        /** 戻るボタン */
        public final void bindBackButton() {
            // 戻るボタン
            final Button button = activity.findViewById(R.id.button_back);
            // The finish keeps whatever result is already set, normally the RESULT_CANCELED one
            // from the constructor.
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.hideKeyboard();
                    activity.finish();
                }
            });
        }
        /** 登録ボタン */
        public final void bindRegisterButton() {
            // 登録ボタン
            registerButton = activity.findViewById(R.id.button_register);
            // Clicks rebuild the whole request from the current views each time, so nothing from
            // an earlier failed attempt is reused.
            registerButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // キーボード無効化
                    activity.hideKeyboard();
                    // バリデーションカウンタリセット
                    itemFactory.clearMessages();
                    // Messages and the item index are reset before the loop, so validation errors
                    // from a previous click do not block this one.
                    itemFactory.resetItemIndex();
                    // リクエストパラメータ
                    LinkedHashMap<String, String> params = new LinkedHashMap<>();
                    // バリデーション実行、項目ごとのリクエストパラメータ作成
                    ConstraintLayout editLayout = activity.findViewById(R.id.sfa_manager_edit_items_layout);
                    // Each child is read back into its FormItem, then validated. Only items that
                    // pass contribute parameters, and a later item putting an existing key
                    // overwrites its value.
                    int count = editLayout.getChildCount();
                    for (int i = 0; i < count; i++) {
                        View itemView = editLayout.getChildAt(i);
                        FormItem item = (FormItem) itemView.getTag();
                        if (item != null) {
                            // 現在の値を読み込み
                            itemFactory.readValue(itemView, item);
                            // 入力チェック
                            if (itemFactory.validateItem(item, "")) {
                                // 項目のリクエストパラメータ
                                LinkedHashMap<String, String> itemParams = itemFactory.buildRequestParams(item);
                                // リクエストパラメータにマージ
                                for (Map.Entry<String, String> pair : itemParams.entrySet()) {
                                    // With LinkedHashMap, an overwritten key keeps its first
                                    // insertion position, so parameter order follows the first
                                    // item that produced each key.
                                    params.put(pair.getKey(), pair.getValue());
                                }
                            }
                        }
                    }
                    // バリデーションチェックの結果確認
                    String errorMessage = itemFactory.getMessages();
                    // Any message collected from any item blocks the request, and all messages are
                    // shown together in one short toast.
                    if (!errorMessage.equals("")) {
                        Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
                    }
                    else {
                        // 担当者IDがある場合はID指定
                        if (!title.equals("")) {
                            // Sending the contact ID makes this an update of the loaded record.
                            // Without it, only the form fields are posted.
                            params.put("cmn_m_manager_id", title);
                        }
                        // The lock version from the loaded data is sent back unchanged whenever
                        // the response provided one.
                        if (!editData.getLockVersion().equals("")) {
                            params.put("lock_version", editData.getLockVersion());
                        }
                        // 登録ボタンを無効化
                        setRegisterEnabled(false);
                        // 実際に通信
                        if (registerTask != null) {
                            // A previous task still referenced is cancelled before the new one
                            // replaces it, so only the latest request is tracked.
                            registerTask.cancel(true);
                        }
                        registerTask = null;
                        // The URL is built fresh on each click and kept in the url field.
                        url = libCommon.buildUrl(activity.getText(R.string.url_sfa_manager_register).toString());
                        registerTask = new RegisterTask(activity, url, params);
                        registerTask.execute();
                    }
                }
            });
        }
        /**
         * 画面全体を構成する
         */
        public final void buildScreen() {
            // エラーメッセージ表示
            if (editData == null || editData.getTitle().equals("")) {
                // A missing or untitled editData means readResponse did not parse form data. The
                // page then shows resultMessage instead of a form.
                libCommon.showErrorPage(activity,
                        libCommon.getResultCode(),
                        "顧客担当者", resultMessage);
            }
            // 画面構成
            else {
                // ヘッダ・フッタ・アイコン情報をセット
                activity.setContentView(R.layout.sfa_manager_edit);
                // setContentView must come first, because the navigation, button and item lookups
                // all search this layout.
                libCommon.setNaviContents(activity,
                        BitmapFactory.decodeResource(
                                activity.getResources(), R.drawable.icon_sfa_manager),
                        editData.getTitle(),
                        4);
                libCommon.setNaviListeners(activity,
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                activity.hideKeyboard();
                                // The home button reopens SfaHome with CLEAR_TOP under request
                                // code 0, which onActivityResult leaves unhandled.
                                Intent intent = new Intent(SfaManagerEdit.this, SfaHome.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                libCommon.startActivityForResultChecked(activity, intent, 0, true);
                            }
                        },
                        null
                );
                // 編集画面固有の各ボタン
                // 戻るボタン
                bindBackButton();
                // 登録ボタン
                bindRegisterButton();

                // 項目セット
                buildItems();
            }
        }
        /**
         * 各項目の表示定義を構成
         */
        @SuppressLint("InflateParams")
        public final void buildItems() {
            // 動的ViewのBinding
            ConstraintLayout editLayout = activity.findViewById(R.id.sfa_manager_edit_items_layout);
            // Width 0 in a ConstraintLayout lets each added view stretch across its constraints
            // instead of using its own measured width.
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // 動的にViewを登録する場合はLayoutParamsが必要
            LayoutParams matchParentAndWrapContent = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
            // The divider's parameters set a height of 1 pixel, since ViewGroup.LayoutParams takes
            // sizes in pixels.
            LayoutParams lastHeightZeroDp = new LayoutParams(0, 1);
            // 直前のView（初期値はダミー）
            View previousView = new View(activity);
            // 動的Viewの登録
            for (int g = 0, sz = editData.getGroupCount(); g < sz; g++) {
                // グループ見出しフレームの定義
                FormSection section = editData.findGroup(g);
                // A group whose header view cannot be created still gets an empty placeholder
                // view, so the chain of constraints is never broken.
                View itemView = itemFactory.createGroupView(inflater
                        , section.getName());
                if (itemView == null) {
                    itemView = new View(activity);
                }
                // Generated IDs are needed because the constraint helpers link views by ID.
                itemView.setId(ViewCompat.generateViewId());
                editLayout.addView(itemView, matchParentAndWrapContent);
                // 区切り線をViewBinding
                if (g > 0) {
                    // Dividers are added before every group except the first, and the header and
                    // divider are chained below the previous group's last view.
                    View dividerView = inflater.inflate(R.layout.common_divider, null);
                    dividerView.setId(ViewCompat.generateViewId());
                    editLayout.addView(dividerView, lastHeightZeroDp);
                    // 見出しと区切り線を前のグループにchainする
                    BaseEditActivity.libCommon.constrainViewChain(editLayout, itemView, dividerView, previousView);
                }
                else {
                    // 一番上だけレイアウトを締結
                    BaseEditActivity.libCommon.constrainToLayout(editLayout, itemView);
                }
                // The dummy view created before the loop is never used as an anchor, because the
                // first group is pinned to the layout instead.
                previousView = itemView;
                // ここまで各グループの前処理相当
                String customerId = "";
                // The customer values are reset for each group, so only a customer item found in
                // the current group updates the filter after its loop.
                String customerName = "";
                // 項目群Layoutの定義
                for (int i = 0, iend = section.getItemCount(); i < iend; i++) {
                    // 項目一項目の定義
                    FormItem item = section.findItemByNumber(i);
                    // Item numbers are expected to be contiguous. The first missing number ends
                    // the group, and any later items in it are not shown.
                    if (item == null) {
                        break;
                    }
                    // 項目種別からのView構成部品をInflate
                    itemView = itemFactory.createItemView(inflater
                            , item.getCode(), item.getGroupType(), item.getItemType()
                            , item.getFormat(), item.getNote()
                            , item.getRank());
                    // Items whose view cannot be created are skipped entirely: they get no tag, so
                    // they never reach the register request.
                    if (itemView != null) {
                        // プロジェクトの場合は表示名を検索
                        if (item.getCode().equals("2") && item.getGroupType().equals("1")) {
                            // The project's display name is resolved from editData before binding,
                            // so the field shows a name, or the not-specified text for an empty
                            // ID.
                            item.setAltValue(lookupName(item.getValue2()));
                        }
                        // 顧客IDの場合は値を保持
                        else if (item.getCode().equals("2") && item.getGroupType().equals("100")) {
                            customerId = item.getValue2();
                            customerName = item.getAltValue();
                        }
                        else if (item.getItemType().equals("11")) {
                            // For item type "11", an alternate value of the literal "false" is
                            // treated as unset, and both values are cleared before display.
                            if (item.getAltValue().equals("false")) {
                                item.setAltValue("");
                                item.setValue("");
                            }
                        }
                        // 値のセット
                        itemFactory.bindValue(itemView, item, inflater);
                        // 設定ボタンのBinding
                        bindSelectButtons(itemView, item.getItemType(), item.getColumnIndex());
                        // タグに項目パラメータを埋め込む
                        itemView.setTag(item);
                        // 動的Viewの登録
                        itemView.setId(ViewCompat.generateViewId());
                        // The tag must be set before the view is added, because every lookup and
                        // the register loop read the FormItem from the tag.
                        editLayout.addView(itemView, matchParentAndWrapContent);
                        // 直前のViewの下に配置する
                        BaseEditActivity.libCommon.constrainViewBelow(editLayout, itemView, previousView);
                        // Each field is placed directly below the previous view, whether that is
                        // another field or the group's header.
                        previousView = itemView;
                    }
                }
                // 顧客が指定されている場合は担当者選択用フィルタに登録
                if (!customerId.equals("")) {
                    // This applies the loaded customer to the contact selector's filter, just as
                    // applyCustomerSelection does when a customer is chosen.
                    managerResult.setSecondaryName("");
                    managerResult.clearCustomers();
                    managerResult.addCustomer("0", customerId, customerName);
                }
            }
        }
        /** 選択ボタン */
        public final void bindSelectButtons(View itemView, String itemType, String dispSort) {
            // Only item types "11", "12" and "13" have select and reject buttons. Other types get
            // no listeners.
            switch (itemType) {
                case "11": {
                    // 遷移ボタン
                    Button catchButton = itemView.findViewById(R.id.custom_ksuser_select);
                    // Each listener keeps the item's column index as dispSort, so results and
                    // resets find this exact field again.
                    catchButton.setOnClickListener(new KsUserSelectListener(dispSort));
                    // リセットボタン
                    catchButton = itemView.findViewById(R.id.custom_ksuser_reject);
                    catchButton.setOnClickListener(new KsUserRejectListener(dispSort));
                    break;
                }
                case "12": {
                    // 遷移ボタン
                    Button catchButton = itemView.findViewById(R.id.custom_customer_select);
                    // Type "12" is the customer field, and its results come back under request
                    // code 10.
                    catchButton.setOnClickListener(new CustomerSelectListener(dispSort));
                    // リセットボタン
                    catchButton = itemView.findViewById(R.id.custom_customer_reject);
                    catchButton.setOnClickListener(new CustomerRejectListener(dispSort));
                    break;
                }
                case "13": {
                    // 遷移ボタン
                    Button catchButton = itemView.findViewById(R.id.custom_manager_select);
                    // Type "13" is the contact field, and its results come back under request code
                    // 11.
                    catchButton.setOnClickListener(new ManagerSelectListener(dispSort));
                    // リセットボタン
                    catchButton = itemView.findViewById(R.id.custom_manager_reject);
                    catchButton.setOnClickListener(new ManagerRejectListener(dispSort));
                    break;
                }
                default:
                    break;
            }
        }

        /**
         * ボタン処理：顧客設定ボタン
         *   顧客選択画面へ遷移し結果を受領する
         */
        public class CustomerSelectListener implements OnClickListener {
            /** コンストラクタ */
            public CustomerSelectListener(String dispSort) {
                // Stored so it can be sent to the selector, which onActivityResult reads back as
                // DispSort.
                this.dispSort = dispSort;
            }
            /** 表示順 */
            public String dispSort;

            /** ボタン処理 */
            @Override
            public void onClick(View arg0) {
                activity.hideKeyboard();
                Intent intent = new Intent(SfaManagerEdit.this, SfaCmnSelectEntityActivity.class);
                intent.putExtra("DispSort", dispSort);
                // SelectType 3 is the same mode number onCreate queues first.
                intent.putExtra("SelectType", 3);
                intent.putExtra("SingleSelect", true);
                intent.putExtra("IconResource", R.drawable.icon_sfa_manager);
                // The last filter returned by this selector, or the base class's initial value, is
                // passed in, so earlier narrowing carries over.
                intent.putExtra("Filter", customerResult);
                // Request code 10 routes the result to the customer branches in onActivityResult.
                libCommon.startActivityForResultChecked(activity, intent, 10, true);
            }
        }    /**
         * ボタン処理：KS担当設定ボタン
         *   担当者選択画面へ遷移し結果を受領する
         */
        public class KsUserSelectListener implements OnClickListener {
            /** コンストラクタ */
            public KsUserSelectListener(String dispSort) {
                // The column index of the KS user field, sent to the selector as DispSort.
                this.dispSort = dispSort;
            }
            /** 表示順 */
            public String dispSort;

            /** ボタン処理 */
            @Override
            public void onClick(View arg0) {
                activity.hideKeyboard();
                // プロジェクトを取得
                String projectId = readProjectId();
                Intent intent = new Intent(SfaManagerEdit.this, SfaCmnSelectEntityActivity.class);
                intent.putExtra("SelectType", 1);
                intent.putExtra("SingleSelect", true);
                intent.putExtra("IconResource", R.drawable.icon_sfa_manager);
                // The project and search text come from other fields on the form at click time, so
                // changing them first changes what the selector receives.
                intent.putExtra("ProjectId", projectId);
                intent.putExtra("ProjectName", lookupName(projectId));
                intent.putExtra("SearchString", readSearchString());
                intent.putExtra("DispSort", dispSort);
                // No filter is passed, and the result under code 12 updates only the field.
                libCommon.startActivityForResultChecked(activity, intent, 12, true);
            }
        }
        /**
         * ボタン処理：SFA担当者設定ボタン
         *   SFA担当者選択画面へ遷移し結果を受領する
         */
        public class ManagerSelectListener implements OnClickListener {
            /** コンストラクタ */
            public ManagerSelectListener(String dispSort) {
                // The column index of the contact field, sent to the selector as DispSort.
                this.dispSort = dispSort;
            }
            /** 表示順 */
            public String dispSort;

            /** ボタン処理 */
            @Override
            public void onClick(View arg0) {
                activity.hideKeyboard();
                Intent intent = new Intent(SfaManagerEdit.this, SfaCmnSelectEntityActivity.class);
                // The current customer ID is read from the form at click time. It is empty when no
                // customer item exists.
                intent.putExtra("CustomerId", readCustomerId());
                intent.putExtra("DispSort", dispSort);
                intent.putExtra("SelectType", 4);
                intent.putExtra("SingleSelect", true);
                intent.putExtra("IconResource", R.drawable.icon_sfa_manager);
                // This filter has already been narrowed to the chosen or loaded customer by
                // applyCustomerSelection or buildItems.
                intent.putExtra("Filter", managerResult);
                // Request code 11 makes onActivityResult store the returned filter and apply the
                // chosen contact.
                libCommon.startActivityForResultChecked(activity, intent, 11, true);
            }
        }
        /**
         * 顧客解除ボタン
         *   顧客解除>>リセットとリクエスト加工を行う
         */
        public class CustomerRejectListener implements OnClickListener {
            /** 表示順 */
            public String dispSort;

            /** コンストラクタ */
            public CustomerRejectListener(String dispSort) {
                // The column index of the customer field this reset applies to.
                this.dispSort = dispSort;
            }

            /** ボタン処理 */
            @Override
            public void onClick(View arg0) {
                // Passing empty values also empties the contact filter's customers and sets the
                // project to its not-specified text.
                activity.hideKeyboard();
                // 指定なしを返す
                applyCustomerSelection(dispSort, "", "", "");
            }
        }
        /**
         * ボタン処理：KSユーザ解除ボタン
         */
        public class KsUserRejectListener implements OnClickListener {
            /** 表示順 */
            public String dispSort;
            /** コンストラクタ */
            public KsUserRejectListener(String dispSort) {
                // The column index of the KS user field this reset applies to.
                this.dispSort = dispSort;
            }

            /** ボタン処理 */
            @Override
            public void onClick(View arg0) {
                // Clearing the field also hides its reject button, since the ID passed on is
                // empty.
                activity.hideKeyboard();
                // 指定なしを返す
                applyKsUserSelection(dispSort, "", "");
            }
        }
        /**
         * ボタン処理：SFA担当者解除ボタン
         */
        public class ManagerRejectListener implements OnClickListener {
            /** 表示順 */
            public String dispSort;
            /** コンストラクタ */
            public ManagerRejectListener(String dispSort) {
                // The column index of the contact field this reset applies to.
                this.dispSort = dispSort;
            }

            /** ボタン処理 */
            @Override
            public void onClick(View arg0) {
                // Unlike the customer reset, this leaves managerResult unchanged.
                activity.hideKeyboard();
                // 指定なしを返す
                applyManagerSelection(dispSort, "", "");
            }
        }
    } // class EditHelper

    /**
     * 登録送信
     */
    @SuppressLint("StaticFieldLeak")
    public class RegisterTask extends AsyncTask<String, Integer, String[]> {
        /** コンストラクタ */
        public RegisterTask(Activity activity, String url, LinkedHashMap<String, String> params) {
            // Submits the form parameters to the register URL and then either closes the screen
            // with the saved values or re-enables the register button.
            this.activity = activity;
            this.url = url;
            this.params = params;
        }

        public Activity activity;
        public String url;
        public LinkedHashMap<String, String> params;
        /**
         * Created in onPreExecute and dismissed in onPostExecute.
         */
        public ProgressDialog progressDialog = null;

        /** 実行前の処理：プログレスを表示 */
        @Override
        public void onPreExecute() {
            // The dialog is shown on the UI thread before the background request starts.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(getText(R.string.msg_nowwriting).toString());
            progressDialog.show();
        }

        /** 実処理 */
        @Override
        public String[] doInBackground(String... urls) {
            // The inherited session is used, with 3 passed as the last argument. A null stream
            // leaves resultBinding null.
            InputStream httpContent = libCommon.fetchStreamWithRetry(activity, session, url, params, 3);
            String[] resultBinding = null;
            if (httpContent != null) {
                XmlParser resultParser = new XmlParser();
                // Of the returned array, index 0 is read as the message and indexes 1 to 4 as
                // customer ID, customer name, contact ID and contact name, following the tag names
                // after "result".
                resultBinding = resultParser.parseArray(httpContent,
                        "UTF-8", "result", "message",
                        "cmn_m_customer_id", "customer_name",
                        "cmn_m_manager_id", "manager_name");
                try {
                    httpContent.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Disconnecting happens whether or not a response arrived.
            session.disconnect();
            return resultBinding;
        }

        /** 実行後処理 */
        @Override
        public void onPostExecute(String[] resultBinding) {
            // A cancelled AsyncTask gets onCancelled instead of this method.
            progressDialog.dismiss();
            // editHelper is checked so that a task finishing without a helper does not touch the
            // form.
            if (resultBinding != null && editHelper != null) {
                String result = libCommon.getResultCode();
                // Success is judged by libCommon's current result code mapping to 0, not by the
                // contents of the parsed array.
                if (libCommon.mapResultCode(activity, result) == 0) {
                    // 返り値用Intentに共通部品を保持しておく
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("LogoutFlag", false);
                    resultIntent.putExtra("ErrorMsg", "");
                    resultIntent.putExtra("LibCommon", libCommon);
                    // Names and the message are URL-decoded, while the two IDs are passed through
                    // as received.
                    resultIntent.putExtra("resultMessage", libCommon.urlDecode(resultBinding[0]));
                    resultIntent.putExtra("CustomerId", resultBinding[1]);
                    resultIntent.putExtra("CustomerName", libCommon.urlDecode(resultBinding[2]));
                    resultIntent.putExtra("ManagerId", resultBinding[3]);
                    resultIntent.putExtra("ManagerName", libCommon.urlDecode(resultBinding[4]));
                    // This replaces the default cancelled result from the EditHelper constructor,
                    // and finishing returns it to the caller.
                    activity.setResult(RESULT_OK, resultIntent);
                    activity.finish();
                } else {
                    // On any non-zero code, the server message is shown and the form stays open
                    // for another attempt.
                    Toast.makeText(activity, libCommon.urlDecode(resultBinding[0]),
                                Toast.LENGTH_SHORT).show();
                    // 登録ボタンを再度有効にする
                    editHelper.setRegisterEnabled(true);
                }
            } else if (editHelper != null) {
                // A missing response gets the generic resource message, and the button is
                // re-enabled.
                Toast.makeText(activity, getText(R.string.emsg_1001).toString(),
                            Toast.LENGTH_SHORT).show();
                // 登録ボタンを再度有効にする
                editHelper.setRegisterEnabled(true);
            }
        }
    }

    /** 通信コールバック：編集データの取得を開始する */
    @Override
    public void onSearchesFinished() {
        // リクエスト用パラメータ
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        // 担当者IDが指定されている場合はIDを受け渡し
        if (title != null && !title.equals("")) {
            // Without an ID, the request carries no parameters and loads an empty form for a new
            // record.
            params.put("cmn_m_manager_id", title);
        }
        // 通信開始
        startLoad(R.string.url_sfa_manager_edit, params);
    }

    /** 通信コールバック：通信結果に応じて画面を構成する */
    @Override
    public void onContentLoaded(int result) {
        // buildScreen runs only for codes that handleErrorCode lets through. For those with no
        // parsed data, buildScreen itself shows the error page.
        if (editHelper != null && editHelper.handleErrorCode(result)) {
            editHelper.buildScreen();
        }
    }

    /** 通信コールバック：xmlの読込 */
    @Override
    public int parseContent(InputStream httpContent) {
        // With no helper, -1 is returned, and onContentLoaded then does nothing, since it also
        // checks editHelper.
        return editHelper != null ? editHelper.readResponse(httpContent) : -1;
    }

    /** 通信キャンセル */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Only the back key is handled. The missing break has no effect, because this is the
            // last case.
            case KeyEvent.KEYCODE_BACK: {
                // A running register request is cancelled so that its result is not applied after
                // the user backs out.
                if (registerTask != null) {
                    registerTask.cancel(true);
                }
                registerTask = null;
            }
        }
        // The default handling still runs for every key, so back still leaves the screen after the
        // cancel.
        return super.onKeyDown(keyCode, event);
    }
}
