/*
 * Shows one page of a searchable address book and lets the user page through it, search it, open
 * an entry or add one. onCreate takes the session from the launching intent and asks the
 * controller to load page 1. AddressListController.reload starts a LoadTask, which fetches the
 * list in the background and parses it through parseResponse. On the UI thread, displayLoadResult
 * then decides between an error path and refresh, which rebuilds the whole screen. The search
 * button, page buttons and RESULT_OK returns from child screens all lead back into reload, which
 * cancels any load still running so that only the newest request is drawn.
 */
package jp.ne.lanretix.ks.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.PaintDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import app.form.LoginSession;
import app.form.XmlParser;
import app.event.ProgressDialog;
import app.list.TextRowItem;
import app.list.ThreeTextListAdapter;
import page.PageInfo;
import androidx.core.content.res.ResourcesCompat;
import app.xml.AddressBookParser;
import app.xml.AddressBookParser.AddressDetail;

public class GwAddressList extends Activity{

    /**
     * The load currently in flight, or null; reload replaces it and the Back key cancels it.
     */
    public LoadTask loadTask = null;
    /**
     * Holds the paging and search state that survives between loads; created once in onCreate.
     */
    public AddressListController loadController = null;
    /**
     * Static, so it is shared by every instance of this screen; set from the launching intent and
     * replaced by any session a child screen hands back.
     */
    public static LoginSession commonLib = null;
    /**
     * Static connection info, created with zeros only when absent; every fetch uses it and each
     * load disconnects it after parsing.
     */
    public static PageInfo addressData = null;

    /**
     * インテント実行
     * @param requestCode リクエストID
     * @param resultCode 処理結果
     * @param data レスポンス
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Defaults mean a result with no data is treated as a normal return and only reloads on
        // RESULT_OK.
        boolean logoutFlag = false;
        String out_message = "";

        if (data != null) {
            LoginSession tmp = (LoginSession)data.getSerializableExtra("LibCommon");
            // Keep the current session when the child screen did not send one back.
            if (tmp != null) {
                commonLib = tmp;
            }
            if (data.getCharSequenceExtra("ErrorMsg") != null) {
                out_message = data.getCharSequenceExtra("ErrorMsg").toString();
            }
            logoutFlag = data.getBooleanExtra("LogoutFlag", false);

            if (data.getCharSequenceExtra("resultMessage") != null) {
                Toast.makeText(
                    this,
                    data.getCharSequenceExtra("resultMessage").toString(),
                    Toast.LENGTH_SHORT
                )
                .show();
            }
        }

        if (loadController != null) {
            // A logout request from the child takes precedence: the session is ended with its
            // message instead of reloading.
            if (logoutFlag) {
                loadController.showError(out_message);
            }
            else {
                // Any other result code leaves the shown list as it is; RESULT_OK (for example
                // after an address was added) restarts the list at page 1.
                if (resultCode == RESULT_OK) {
                    loadController.setPage("1");
                    loadController.reload();
                }
            }
        }
    }

    /**
     * 生成
     * @param savedInstanceState 保存
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Placeholder layout until refresh swaps in the list layout after the first load.
        setContentView(R.layout.noview);

        Intent callPrm = getIntent();
        // May be null when the caller sent no session; that case is handled below.
        commonLib = (LoginSession)callPrm.getSerializableExtra("LibCommon");

        if (addressData == null) {
            addressData = new PageInfo(
                0,
                0,
                0
            );
        }

        // The controller's constructor also stores a default RESULT_OK result for this activity.
        if (loadController == null) {
            loadController = new AddressListController(this);
        }

        // Without a session no request is made and the screen is closed out through showError.
        if (commonLib == null) {
            loadController.showError(getText(R.string.emsg_0002).toString());
        }
        else {
            loadController.setPage("1");
            loadController.reload();
        }
    }

    /**
     * メニュー生成
     * @param menu オプションメニュー
     * @return 成功
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        // Only the logout item from this menu is handled in onOptionsItemSelected.
        inflater.inflate(R.menu.basis_noreload, menu);

        return true;
    }

    /**
     * キー操作
     * @param keyCode キー
     * @param event イベント
     * @return 成功
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Cancelling the load means AsyncTask calls onCancelled instead of onPostExecute, so the
        // dialog is dismissed and no refresh runs while the screen closes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (loadTask != null) {
                loadTask.cancel(true);
            }
            loadTask = null;
        }

        return (super.onKeyDown(keyCode, event));
    }

    /**
     * メニュー操作
     * @param item メニュー項目
     * @return 成功
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()) {
            // Logout blanks the stored SSO cookie and domain before ending the session with an
            // empty message; every item, handled or not, returns true.
            case R.id.menu_logout:
                if (loadController != null) {
                    commonLib.saveSsoCookie(loadController.activity, "");
                    commonLib.saveSsoDomain(loadController.activity, "");
                    loadController.showError("");
                }
                break;
        }

        return true;
    }

    /**
     * フォーカス変更
     * @param hasFocus フォーカスを得たか
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        EditText tmp;
        InputMethodManager IMM = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

        // The keyword field exists only after refresh has set the list layout, so it is null
        // during the first load.
        tmp = (EditText)findViewById(R.id.gw_address_list_keyword);
        if (tmp != null) {
            tmp.clearFocus();
            // Drops focus and hides the soft keyboard on every focus change, so the keyboard does
            // not open on the keyword field by itself.
            IMM.hideSoftInputFromWindow(tmp.getWindowToken(), 0);
        }
    }

    /**
     *
     * 担当
     * アドレス帳処理
     *
     */
    public class AddressListController {

        public Activity activity = null;
        /**
         * Page number as text; empty until setPage or a page button sets it, and sent as is in the
         * request.
         */
        public String page = "";
        public String url = "";
        public String errorMessage = "";
        public AddressBookParser addressBook = new AddressBookParser();

        /**
         * Search mode sent as "type": "all", "self" or "project"; projectId matters only for
         * "project".
         */
        public String type = "all";
        public String projectId = "";
        public String keyword = "";
        /**
         * Spinner position, kept so refresh can restore the selection after replacing the layout.
         */
        public int category = 0;

        public ThreeTextListAdapter adapter = null;
        /**
         * Rows for the current page; refresh recreates this before calling loadItems.
         */
        public List<TextRowItem> items = null;


        /**
         * 生成
         * @param activity_ 画面
         */
        public AddressListController(Activity activity_) {

            activity = activity_;

            // Stores a normal result up front, so leaving with Back reports no logout, an empty
            // message and the current session to the caller.
            Intent result = new Intent();
            result.putExtra("LogoutFlag", false);
            result.putExtra("ErrorMsg", "");
            result.putExtra("LibCommon", commonLib);
            activity.setResult(RESULT_OK, result);
        }

        /**
         * 読込
         */
        public final void reload() {

            // A nonzero logged-out check ends the session instead of loading.
            if (commonLib.isLoggedOut(activity) != 0) {
                showError("");
            }
            else {
                if (loadTask != null) {
                    // Cancel the previous load first; otherwise an older response could finish
                    // later and redraw over a newer one.
                    loadTask.cancel(true);
                }
                loadTask = null;

                url = commonLib.buildUrl(activity.getText(R.string.url_gw_address_list).toString());
                loadTask = new LoadTask(activity, url);
                // Argument order must match the indexes read in doInBackground: page, type,
                // projectId, keyword.
                loadTask.execute(getPage(), type, projectId, keyword);
            }
        }

        /**
         * エラー
         * @param message エラーメッセージ
         */
        public final void showError(String message) {
            // With no session, only the static logout result is set; otherwise session data is
            // cleared before the result is set.
            if (commonLib == null) {
                LoginSession.setLogoutResult(activity, null, message);
                return;
            }
            commonLib.clearAllSessionData(activity);
            commonLib.setLogoutResult(activity, commonLib, message);
        }

        /**
         * ヘッダ生成
         * @return ヘッダー
         */
        @SuppressLint("InflateParams")
        public final View createHeader() {

            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.common_header, null);

            Button btn = view.findViewById(R.id.btn_header);
            btn.setText("前のアドレス帳");
            // Header button steps back one page; it is added only when the server reports a page
            // above 1.
            btn.setOnClickListener(new PageNavListener(true));

            return view;
        }

        /**
         * フッター生成
         * @return フッター
         */
        @SuppressLint("InflateParams")
        public final View createFooter() {

            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.common_footer, null);
            Button btn = view.findViewById(R.id.btn_footer);
            btn.setText("次のアドレス帳");
            // Footer button steps forward one page; it is added only when the server reports a
            // next page.
            btn.setOnClickListener(new PageNavListener(false));

            return view;
        }

        /**
         *
         * Items生成
         *
         */
        public final void loadItems() {

            // Orders rows by each address's own index: for each slot i from 0 to size-1 it scans
            // the whole list for the first entry whose index equals i. For example, indexes 2,0,1
            // give rows in order 0,1,2. Entries with a negative index, an index at or above the
            // list size, or an index already matched earlier are never shown.
            List<AddressDetail> addresses = addressBook.getAddresses();

            AddressDetail address = null;
            for (int i = 0; i < addresses.size(); i++) {
                address = null;
                for (int j = 0; j < addresses.size(); j++) {
                    AddressDetail address_tmp = addresses.get(j);
                    if (address_tmp.getIndex() >= 0 && address_tmp.getIndex() == i) {
                        address = address_tmp;
                        break;
                    }
                }

                // Slots with no matching entry, or an entry whose address id is empty, produce no
                // row.
                if (address != null && !address.getAddressId().equals("")) {
                    TextRowItem row = new TextRowItem();
                    row.setFirstText(address.getName());
                    row.setSecondText(address.getCompanyName());
                    // Department and position share the third line, joined by one space.
                    row.setThirdText(address.getCompanyDepartment() + " " + address.getCompanyPosition());
                    // The address id is kept in the unseen fourth text so the click handler can
                    // look up the detail.
                    row.setFourthText(address.getAddressId());

                    items.add(row);
                }
            }
        }

        /**
         *
         * ページ移動リスナー
         *
         */
        public class PageNavListener implements View.OnClickListener {

            public boolean isUp = false;

            /**
             * 生成
             * @param isUp 前ページか
             */
            public PageNavListener(boolean isUp) {
                this.isUp = isUp;
            }

            /**
             * クリックリスナー
             * @param v View
             */
            @Override
            public void onClick(View v) {
                String currentPage = getPage();
                // A page that cannot be parsed becomes 0.
                int pageNo = commonLib.parseIntOrDefault(currentPage, 0);

                // Previous stops at 1 and next moves only from a page above 0. For example, "3"
                // gives 2 or 4, "1" stays 1 on previous but still reloads, and 0 stays 0 either
                // way.
                if (isUp) {
                    if (pageNo > 1) {
                        pageNo--;
                    }
                }
                else {
                    if (pageNo > 0) {
                        pageNo++;
                    }
                }

                page = String.valueOf(pageNo);
                reload();
            }

        }

        /**
         * ページ返却
         * @return ページ数
         */
        public String getPage() {
            return page;
        }

        /**
         * ページ設定
         * @param page_ ページ数
         */
        public void setPage(String page_) {
            page = page_;
        }

        /**
         * レスポンス解析
         * @param stream 解析対象
         * @return レスポンス結果
         */
        public final int parseResponse(InputStream stream) {

            // Runs on the background thread. The starting code comes from the session's last
            // result code, mapped through mapResultCode.
            int result = commonLib.mapResultCode(activity, commonLib.getResultCode());
            errorMessage = "";
            // Both address lists are cleared first, so a failed parse leaves an empty book rather
            // than the previous page.
            addressBook.clearAddresses();
            addressBook.clearAddressRecords();
            if (stream == null) {
                result = -1;
            }
            else {
                switch (result) {
                    // For these codes the body is read as XML, and its result/message text is
                    // URL-decoded into errorMessage; the address book is not parsed.
                    case 2:
                    case 10:
                    case 7:
                        XmlParser xmlParser = new XmlParser();
                        errorMessage =
                            commonLib.urlDecode(xmlParser.parseText(stream, "UTF-8", "result", "message"));
                        break;
                    default:
                        // For all other codes the body is parsed as the address book, and a parse
                        // failure becomes -1.
                        if (!addressBook.parseAddressBook(commonLib, stream)) {
                            result = -1;
                        }
                        break;
                }
            }

            if (stream != null) {
                try {
                    // The stream is closed here whenever one was given; a close failure is only
                    // printed and does not change the result.
                    stream.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return result;
        }

        /**
         * 結果通知
         * @param statusCode 結果番号
         * @return 成功
         */
        public final boolean displayLoadResult(final int statusCode) {

            boolean result = true;

            // -1 and 8 show an error page with different messages, while 4 and 7 end the session.
            // Every other code, including 2 and 10, returns true, so refresh draws the book that
            // parseResponse left empty.
            switch (statusCode) {
                case -1:
                    result = false;
                    commonLib.showErrorPage(
                        activity,
                        commonLib.getResultCode(),
                        getText(R.string.emsg_0000).toString(),
                        getText(R.string.emsg_1001).toString()
                    );
                    break;
                case 4:
                    result = false;
                    showError(getText(R.string.emsg_0002).toString());
                    break;
                case 7:
                    result = false;
                    // Code 7 uses the server message that parseResponse decoded.
                    showError(errorMessage);
                    break;
                case 8:
                    result = false;
                    commonLib.showErrorPage(
                        activity,
                        commonLib.getResultCode(),
                        getText(R.string.emsg_0000).toString(),
                        getText(R.string.emsg_1000).toString()
                    );
                    break;
            }

            return result;
        }

        /**
         * 画面生成
         */
        public final void refresh() {

            boolean hasPrev = false;
            boolean hasNext = false;

            // When there is no address book, the error page is shown with whatever errorMessage
            // holds.
            if (addressBook == null) {
                commonLib.showErrorPage(
                    activity,
                    commonLib.getResultCode(),
                    "アドレス帳",
                    errorMessage
                );
            }
            else {
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                // Replaces the whole view tree on each refresh, so every listener below is bound
                // again to fresh views.
                activity.setContentView(R.layout.gw_address_list);

                // The navigation bar title comes from the parsed address book.
                commonLib.setNaviContents(
                    activity,
                    BitmapFactory.decodeResource(getResources(), R.drawable.icon_gw_address),
                    addressBook.getTitle(),
                    4
                );
                commonLib.setNaviListeners(
                    activity,
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(GwAddressList.this, GwHome.class);
                            // CLEAR_TOP returns to an existing home screen in the task instead of
                            // stacking a new one.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            commonLib.startActivityForResultChecked(
                                activity,
                                intent,
                                0,
                                true
                            );
                        }
                    },
                    null
                );


                // 戻るボタン
                Button btn = activity.findViewById(R.id.button_back);
                btn.setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Closes with the result currently stored, which is the constructor's
                            // default unless something set another.
                            finish();
                        }
                    }
                );

                // 追加ボタン
                btn = activity.findViewById(R.id.button_new);
                btn.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the edit screen; when it returns RESULT_OK, onActivityResult
                            // reloads from page 1.
                            Intent nextActivity = new Intent(
                                GwAddressList.this,
                                GwAddressEdit.class
                            );
                            commonLib.startActivityForResultChecked(
                                activity,
                                nextActivity,
                                0,
                                true
                            );
                        }
                    }
                );

                // カテゴリリスト
                Spinner categorySp = activity.findViewById(R.id.gw_address_list_category);
                ArrayAdapter<String> adapter = new ArrayAdapter<>(
                    activity,
                    android.R.layout.simple_spinner_item
                );
                adapter.setDropDownViewResource(R.layout.common_dropdown_item);
                categorySp.setOnItemSelectedListener(
                    new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(
                            AdapterView<?> parent,
                            View view,
                            int position,
                            long id
                        ) {
                            category = position;
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                            // nop
                        }
                    }
                );
                // Spinner positions are fixed: 0 is all, 1 is own, and from 2 on come the book's
                // projects in order; the search handler relies on this offset.
                adapter.add(getString(R.string.gw_address_all_category));
                adapter.add(getString(R.string.gw_address_self));
                for (int i = 0; i < addressBook.getProjectCount(); i++) {
                    adapter.add(addressBook.getProjectName(i));
                }

                categorySp.setAdapter(adapter);
                // Restores the last chosen position, which onItemSelected keeps even when no
                // search followed.
                categorySp.setSelection(category);

                // キーワード
                EditText tmp = activity.findViewById(R.id.gw_address_list_keyword);
                // Puts the last searched keyword back into the new field after the layout swap.
                if (!keyword.equals("")) {
                    tmp.setText(keyword);
                }

                // 検索ボタン
                Button searchBtn = activity.findViewById(R.id.gw_address_list_search);
                searchBtn.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Spinner categorySp =
                                activity.findViewById(R.id.gw_address_list_category);
                            // Reads the spinner at click time. For example, position 4 maps to
                            // type "project" and project index 2.
                            switch (categorySp.getSelectedItemPosition()) {
                                case 0: {
                                    type = "all";
                                    projectId = "";
                                }
                                break;
                                case 1: {
                                    type = "self";
                                    projectId = "";
                                }
                                break;
                                default: {
                                    type = "project";
                                    projectId =
                                        addressBook.getProjectId(
                                            categorySp.getSelectedItemPosition() - 2
                                        );
                                }
                                break;
                            }

                            EditText tmp = activity.findViewById(R.id.gw_address_list_keyword);
                            keyword = tmp.getText().toString();
                            // A new search always starts from page 1.
                            page = "1";
                            reload();
                        }
                    }
                );

                ListView listView = activity.findViewById(R.id.gw_address_list);
                // With no addresses, the list is hidden and the empty label is shown; no paging
                // buttons are added.
                if (addressBook.getAddressCount() == 0) {
                    listView.setVisibility(View.GONE);
                    TextView listEmpty = activity.findViewById(R.id.gw_address_list_empty);
                    listEmpty.setVisibility(View.VISIBLE);
                }
                else {

                    items = new ArrayList<>();
                    loadItems();

                    // parseInt throws NumberFormatException if the server's page value is not an
                    // integer; next page is recognised only by the exact text "true".
                    hasPrev = Integer.parseInt(addressBook.getPage()) > 1;
                    hasNext = addressBook.getNextPage().equals("true");

                    // Header
                    if (hasPrev) {
                        // Header and footer go onto the freshly inflated list before setAdapter,
                        // so they are never doubled across refreshes.
                        listView.addHeaderView(createHeader());
                    }

                    // Footer
                    if (hasNext) {
                        listView.addFooterView(createFooter());
                    }

                    // ListAdapter
                    this.adapter = new ThreeTextListAdapter(
                        activity,
                        R.layout.gw_address_list_line,
                        R.id.gw_address_list_user_name,
                        R.id.gw_address_list_kinmu,
                        R.id.gw_address_list_busho,
                        items
                    );

                    // セット
                    listView.setAdapter(this.adapter);

                    PaintDrawable selector =
                        new PaintDrawable(ResourcesCompat.getColor(getResources(), R.color.darkgray, null));
                    listView.setSelector(selector);

                    listView.setOnItemClickListener(
                        new AdapterView.OnItemClickListener() {

                            public String addressId = "";

                            @Override
                            public void onItemClick(
                                AdapterView<?> parent,
                                View view,
                                int position,
                                long id
                            ) {
                                // Reads the row through the list rather than items, so the header
                                // row's shift of positions is handled by the ListView.
                                addressId = ((TextRowItem)((ListView)parent).getItemAtPosition(position))
                                    .getFourthText();
                                String xml = addressBook.getAddressText(addressId);

                                // A null or empty detail text is treated as having no right to
                                // view it, and only a toast is shown.
                                if (xml == null || xml.equals("")) {
                                    Toast.makeText(
                                        activity,
                                        "詳細表示する権限がありません。",
                                        Toast.LENGTH_SHORT
                                    ).show();
                                }
                                else {
                                    Intent intent = new Intent(GwAddressList.this, GwAddressView.class);
                                    // The detail screen gets both the id and the raw XML text of
                                    // that address.
                                    intent.putExtra("AddressId", addressId);
                                    intent.putExtra("Xml", xml);
                                    commonLib.startActivityForResultChecked(
                                        activity,
                                        intent,
                                        0,
                                        false
                                    );
                                }
                            }
                        }
                    );
                }
            }
        }
    }

    /**
     *
     * ロードタスク
     *
     */
    @SuppressLint("StaticFieldLeak")
    public class LoadTask extends AsyncTask<String, Integer, Integer> {

        public Activity activity = null;
        public String url = "";

        /**
         * Set to false on cancel so a late onPostExecute does nothing.
         */
        public boolean progressing = true;
        public ProgressDialog progressDialog = null;

        /**
         * 生成
         * @param activity_ 画面
         * @param url_ 対象URL
         */
        public LoadTask(Activity activity_, String url_) {
            activity = activity_;
            url = url_;
        }

        /**
         * 読込準備
         */
        @Override
        public void onPreExecute() {

            // Runs on the UI thread before doInBackground; the dialog stays up until the result is
            // handled or the task is cancelled.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(getText(R.string.msg_nowloading).toString());
            progressDialog.show();
        }

        /**
         * 読込
         * @param params 読み取り
         * @return 処理結果コード
         */
        @Override
        public Integer doInBackground(String... params) {

            // LinkedHashMap keeps insertion order, so parameters go out as page, type, optional
            // project_id, search_string.
            LinkedHashMap<String, String>
                paramMap = new LinkedHashMap<>();

            int result = -1;

            paramMap.put("page", params[0]);
            paramMap.put("type", params[1]);
            // project_id is sent only in project mode; the other modes omit it.
            if (params[1].equals("project")) {
                paramMap.put("project_id", params[2]);
            }
            paramMap.put("search_string", params[3]);

            // Fetches with up to 3 tries; the stream may be null on failure, which parseResponse
            // turns into -1.
            InputStream stream =
                commonLib.fetchStreamWithRetry(
                    activity,
                    addressData,
                    url,
                    paramMap,
                    3
                );

            // Parsing happens here, on the background thread, so the stream is consumed before the
            // connection is disconnected below; with no controller the result stays -1.
            if (loadController != null) {
                result = loadController.parseResponse(stream);
            }
            addressData.disconnect();

            return result;
        }

        /**
         * 確定
         * @param result 処理結果
         */
        @Override
        public void onPostExecute(Integer result) {
            if (progressing) {
                if (loadController != null) {
                    // Only a true result redraws the list; error paths leave the placeholder or
                    // the previous screen.
                    if (loadController.displayLoadResult(result)) {
                        loadController.refresh();
                    }
                }

                if (progressDialog != null) {
                    // The dialog is dismissed after refresh, so it covers the layout swap.
                    progressDialog.dismiss();
                }
            }
        }

        /**
         * 停止
         */
        @Override
        public void onCancelled() {

            // Called instead of onPostExecute once the task is cancelled; the dialog is dismissed
            // here so it does not stay on screen.
            progressing = false;

            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }
}
