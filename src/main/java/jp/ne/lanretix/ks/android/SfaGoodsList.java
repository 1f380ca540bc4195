/*
 * Shows a paged, expandable list of goods fetched from the server, using either the stored filter
 * or a saved search condition passed in the launching intent. onCreate reads the session from the
 * intent, creates the shared connection and the GoodsListScreen, and calls fetchGoods. fetchGoods
 * fills parallel key and value arrays on the activity and starts a GoodsFetchTask, which posts
 * them with the page number in the background and hands the response stream to parseResponse. Back
 * on the UI thread, checkResultCode decides between an error or logout path and showScreen, which
 * rebuilds the layout and has renderList fill the ListView. The static stopRequested flag, raised
 * when the progress dialog is stopped, makes each stage drop the data and show a stop message
 * instead.
 */
package jp.ne.lanretix.ks.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import app.list.ExpandableItemAdapter;
import app.list.ExpandableItem;

import app.event.ToggleClickListener;
import app.event.ProgressDialog;

import app.xml.GoodsListParser;
import app.xml.SearchCondition;

import app.form.LoginSession;
import app.form.XmlParser;

import page.PageInfo;

/**
 * The session, connection and stop flag are static, so every instance of this activity in the
 * process shares them; the other fields belong to one instance.
 */
public class SfaGoodsList extends Activity {
    /**
     * Replaced in onCreate from the intent and in onActivityResult whenever the result carries a
     * LibCommon extra; when it is null, onCreate calls showErrorMessage instead of fetching.
     */
    public static LoginSession commonParams = null;
    /**
     * Created once in onCreate as PageInfo(0, 0, 0) and reused by each fetch; doInBackground
     * disconnects it after parsing and onCancel disconnects it from a separate thread.
     */
    public static PageInfo connection = null;
    /**
     * Set in onCancel and read by parseResponse, checkResultCode, showScreen and renderList;
     * renderList clears it after it shows the stop message, so the next fetch starts clean.
     */
    public static boolean stopRequested = false;
    /**
     * The request in flight; fetchGoods and the back key cancel it before dropping the reference,
     * so its onCancelled runs and its onPostExecute does not.
     */
    public GoodsFetchTask fetchTask = null;
    public GoodsListScreen listScreen = null;
    public SearchCondition filter = null;
    /**
     * Read from the is_search_list extra; when true, requests send the saved condition id and flag
     * instead of the filter fields, and the filter button is hidden.
     */
    public boolean isSearch = false;
    public String searchConditionId = null;
    public String searchConditionFlag = null;
    /**
     * Parallel arrays: requestKeys[i] pairs with requestValues[i]; fetchGoods fills both before
     * starting the task and doInBackground reads them on the worker thread.
     */
    public String[] requestKeys = null;
    public String[] requestValues = null;
    /**
     * Holds the per-screen state (page, parsed goods, adapter, ready flag) and builds the views;
     * the fetch task calls back into it for parsing and display.
     */
    public class GoodsListScreen {
        public Activity activity = null;
        /**
         * Holds the request URL built in fetchGoods, not header text.
         */
        public String headerText = "";
        /**
         * Reset to a default text by parseResponse and replaced by the server message for codes 2,
         * 10 and 7; used by the error page in showScreen and by the logout in checkResultCode.
         */
        public String message = "";
        /**
         * Page number kept as a string; set to "1" on create, reload, navigation reload and return
         * from another screen, and stepped by PageStepListener.
         */
        public String page = "";
        /**
         * Comma-joined ids of the rows shown, for example "12,15,20"; showScreen empties it before
         * renderList appends, and it is passed to the detail screen.
         */
        public StringBuilder goodsIds = new StringBuilder();
        public GoodsListParser goodsPage = new GoodsListParser();
        public ExpandableItemAdapter adapter = null;
        /**
         * Expanded state given to each new row; the overview button flips it and applies it to
         * every row through the adapter.
         */
        public boolean overviewMode = false;
        public boolean ready = true;
        /**
         * Sets an OK result carrying LogoutFlag false, an empty ErrorMsg and the session held at
         * construction, so the caller gets the session back even if this screen simply finishes.
         */
        public GoodsListScreen(Activity activity) {
            this.activity = activity;
            Intent intent = new Intent();
            intent.putExtra("LogoutFlag", false);
            intent.putExtra("ErrorMsg", "");
            intent.putExtra("LibCommon", SfaGoodsList.commonParams);
            activity.setResult(RESULT_OK, intent);
        }
        public final void fetchGoods() {
            // ready is cleared before any other check and set back to true in showScreen, or in
            // onPostExecute when the result code check fails.
            // While a request is in flight, further taps on reload, paging or the navigation
            // buttons return here without effect.
            if (!this.ready) {
                return;
            }
            this.ready = false;
            // A non-zero result means the session cannot be used: no request is sent and the
            // logout result is set with an empty message.
            if (SfaGoodsList.commonParams.isLoggedOut(this.activity) != 0) {
                this.showErrorMessage("");
                return;
            }
            // Cancelling the previous task makes Android call its onCancelled, which clears its
            // active flag, so a late result cannot redraw the screen over the new request.
            if (SfaGoodsList.this.fetchTask != null) {
                SfaGoodsList.this.fetchTask.cancel(true);
            }
            SfaGoodsList.this.fetchTask = null;
            List<String> rkeylist = new ArrayList<String>();
            List<String> rvallist = new ArrayList<String>();
            // Filter mode sends six pairs; a non-empty secondary name is sent as customer_name and
            // then replaces the joined customer ids, which are omitted.
            if (!SfaGoodsList.this.isSearch) {
                rkeylist.add("goods_name");
                rvallist.add(SfaGoodsList.this.filter.getSearchValue());
                rkeylist.add("goods_code");
                rvallist.add(SfaGoodsList.this.filter.getGoodsCode());
                rkeylist.add("goods_family");
                rvallist.add(SfaGoodsList.this.filter.getGoodsFamily());
                rkeylist.add("owner");
                rvallist.add(SfaGoodsList.this.filter.joinOwners());
                rkeylist.add("project_id");
                rvallist.add(SfaGoodsList.this.filter.joinProjects());
                if (SfaGoodsList.this.filter.getSecondaryName() != null && ! SfaGoodsList.this.filter.getSecondaryName().equals("")) {
                    rkeylist.add("customer_name");
                    rvallist.add(SfaGoodsList.this.filter.getSecondaryName());
                } else {
                    rkeylist.add("cmn_m_customer_id");
                    rvallist.add(SfaGoodsList.this.filter.joinCustomers());
                }
            } else {   // 保存済み検索条件
                rkeylist.add("cmn_t_search_condition_id");
                rvallist.add(SfaGoodsList.this.searchConditionId);
                rkeylist.add("cmn_t_search_condition_flag");
                rvallist.add(SfaGoodsList.this.searchConditionFlag);
            }
            // Stored on the activity because the task reads them on its worker thread rather than
            // taking them as execute arguments.
            SfaGoodsList.this.requestKeys = rkeylist.toArray(new String[rkeylist.size()]);
            SfaGoodsList.this.requestValues = rvallist.toArray(new String[rvallist.size()]);
            //URL
            this.headerText = SfaGoodsList.commonParams.buildUrl(this.activity.getText(R.string.url_sfa_goods_list).toString());
            SfaGoodsList.this.fetchTask = new GoodsFetchTask(this.activity, this.headerText);
            // The page string is the only execute argument and arrives as params[0] in
            // doInBackground.
            SfaGoodsList.this.fetchTask.execute(this.getPage());
        }
        /**
         * Restores the saved filter from preferences and falls back to an empty SearchCondition,
         * so fetchGoods can call its getters; onCreate calls this before the first fetchGoods.
         */
        public final void loadFilter() {
            SfaGoodsList.this.filter = (SearchCondition)SfaGoodsList.commonParams.getPreferenceObject(this.activity, "sfa_goods_filter", "GOODS_LIST_FILTER", SearchCondition.class);
            if (SfaGoodsList.this.filter == null) {
                SfaGoodsList.this.filter = new SearchCondition();
            }
        }
        public String getPage() {
            return this.page;
        }
        /**
         * With no session only the static logout result is set; otherwise session data is cleared
         * first and the result carries the session and the message p.
         */
        public final void showErrorMessage(String p) {
            if (SfaGoodsList.commonParams == null) {
                LoginSession.setLogoutResult(this.activity, null, p);
                return;
            }
            SfaGoodsList.commonParams.clearAllSessionData(this.activity);
            SfaGoodsList.commonParams.setLogoutResult(this.activity, SfaGoodsList.commonParams, p);
        }
        public final void bindBackButton() {
            Button backButton = (Button) this.activity.findViewById(R.id.button_back);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GoodsListScreen.this.activity.finish();
                }
            });
        }
        /**
         * In search mode the button is hidden because the conditions come from the saved search;
         * otherwise a clone of the filter goes to the filter screen and the edited one returns as
         * the Filter extra in onActivityResult.
         */
        public final void bindFilterButton() {
            Button filterButton = (Button) this.activity.findViewById(R.id.button_filter);
            if (SfaGoodsList.this.isSearch) {
                filterButton.setVisibility(View.GONE);
            } else {
                filterButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(SfaGoodsList.this, SfaGoodsFilterCondition.class);
                        intent.putExtra("Mode", 0);
                        intent.putExtra("Filter", SfaGoodsList.this.filter.clone());
                        SfaGoodsList.commonParams.startActivityForResultChecked(GoodsListScreen.this.activity, intent, 0, true);
                    }
                });
            }
        }
        @SuppressLint("InflateParams")
        public final View createNextFooter() {
            LayoutInflater inflator = (LayoutInflater) SfaGoodsList.this.getSystemService(LAYOUT_INFLATER_SERVICE);
            View v = inflator.inflate(R.layout.common_footer, null);
            Button button = (Button) v.findViewById(R.id.btn_footer);
            button.setText("次の商品");
            button.setOnClickListener(new GoodsListScreen.PageStepListener(false));
            return v;
        }
        /**
         * Three outcomes: a stop message if the user stopped the load, the rows with paging
         * controls if goods were parsed, or a not-found message.
         */
        public final void renderList() {
            ListView list = (ListView) this.activity.findViewById(R.id.sfa_goods_list_list);
            TextView empty = (TextView) this.activity.findViewById(R.id.sfa_goods_list_empty);
            int goodsCount = this.goodsPage.getGoodCount();
            if (SfaGoodsList.stopRequested) {
                list.setVisibility(View.GONE);
                empty.setVisibility(View.VISIBLE);
                empty.setText(this.activity.getString(R.string.common_stoprequest));
                SfaGoodsList.stopRequested = false;
            } else if (goodsCount != 0) { //ListViewにセット
                List<ExpandableItem> itemlist = new ArrayList<ExpandableItem>();
                // Rows are ordered by each item's getIndex value, not parse order: for i from 0 to
                // count-1 the inner loop finds the item whose index equals i. With indices 2, 0, 1
                // the rows come out as index 0, 1, 2; an index with no matching item is skipped.
                for (int i=0; i < this.goodsPage.getGoodCount(); i++){
                    GoodsListParser.GoodsItem target = null;
                    for (int j=0; j < this.goodsPage.getGoodCount(); j++){
                        if (this.goodsPage.getGoodAt(j).getIndex() == i) {
                            target = this.goodsPage.getGoodAt(j);
                            break;
                        }
                    }
                    if (target == null) {
                        continue;
                    }
                    ExpandableItem row = new ExpandableItem();
                    row.setTitle(target.getGoodsName());
                    row.setLeftTopText(target.getGoodsFamily());
                    row.setRightTopText(target.getCustomerName());
                    row.setLeftMiddleText(target.getSalesPrice());
                    row.setRightMiddleText(target.getCostPrice());
                    row.setLeftBottomText(target.getProjectName());
                    row.setRightBottomText(target.getOwnerUserName());
                    row.setExpanded(GoodsListScreen.this.overviewMode);
                    row.setListener(new ToggleClickListener(row, list));
                    itemlist.add(row);
                    row.setKey(target.getGoodsId());
                    // Adds the comma only between ids, so one row gives "12" and two give "12,15".
                    if (this.goodsIds.length() > 0) {
                        this.goodsIds.append(",");
                    }
                    this.goodsIds.append(target.getGoodsId());
                }
                // ページ制御
                if (SfaGoodsList.commonParams.parseIntOrDefault(this.getPage(), 0) > 1) {
                    list.addHeaderView(this.createPreviousHeader());
                }
                // The next-page footer depends only on the server's next-page flag being the
                // string "true".
                if (this.goodsPage.getNextPage().equals("true")) {
                    list.addFooterView(this.createNextFooter());
                }

                this.adapter = new ExpandableItemAdapter(this.activity, R.layout.sfa_common_list_item, itemlist, 5);
                list.setAdapter(this.adapter);
                list.setSelector(new PaintDrawable(androidx.core.content.res.ResourcesCompat.getColor(SfaGoodsList.this.getResources(),R.color.darkgray, null)));
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    //クリック時の処理
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
                        ListView listView = (ListView) parent;
                        ExpandableItem item = (ExpandableItem) listView.getItemAtPosition(position);
                        // The key was set to the goods id while building the row; the detail
                        // screen gets that id plus the full id list of this page.
                        String accountId = item.getKey();
                        Intent intent = new Intent(SfaGoodsList.this, SfaGoodsView.class);
                        intent.putExtra("GoodsId", accountId);
                        intent.putExtra("GoodsIds", GoodsListScreen.this.goodsIds.toString());
                        SfaGoodsList.commonParams.startActivityForResultChecked(GoodsListScreen.this.activity, intent, 0, true);
                    }
                });
            } else {
                list.setVisibility(View.GONE);
                empty.setVisibility(View.VISIBLE);
                empty.setText(this.activity.getString(R.string.common_notfound));
            }
        }
        @SuppressLint("InflateParams")
        public final View createPreviousHeader() {
            LayoutInflater inflator = (LayoutInflater) SfaGoodsList.this.getSystemService(LAYOUT_INFLATER_SERVICE);
            View v = inflator.inflate(R.layout.common_header, null);
            Button button = (Button) v.findViewById(R.id.btn_header);
            button.setText("前の商品");
            button.setOnClickListener(new GoodsListScreen.PageStepListener(true));
            return v;
        }
        /**
         * With no goods the button is hidden and overview mode is turned off; otherwise each click
         * flips the mode and expands or collapses all rows.
         */
        public final void bindOverviewButton() {
            Button overviewButton = (Button) this.activity.findViewById(R.id.button_overview);
            if (this.goodsPage.getGoodCount() == 0) {
                overviewButton.setVisibility(View.GONE);
                this.overviewMode = false;
            } else {
                overviewButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GoodsListScreen.this.overviewMode = !GoodsListScreen.this.overviewMode;
                        if (GoodsListScreen.this.adapter != null){
                            GoodsListScreen.this.adapter.setAllChecked(GoodsListScreen.this.overviewMode);
                        }
                    }
                });
            }
        }
        /**
         * Data counts as present when the parsed display title is non-empty or a stop was
         * requested; setContentView inflates fresh views each time, so header and footer views
         * from an earlier page do not pile up.
         */
        public final void showScreen() {
            if (SfaGoodsList.stopRequested || (this.goodsPage != null && ! this.goodsPage.getDisplayTitle().equals(""))) {
                //画面設定
                this.goodsIds.setLength(0);
                this.activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                this.activity.setContentView(R.layout.sfa_goods_list);
                SfaGoodsList.commonParams.setNaviContents(this.activity, BitmapFactory.decodeResource(SfaGoodsList.this.getResources(), R.drawable.icon_sfa_goods),
                        stopRequested ? "商品一覧" : this.goodsPage.getDisplayTitle(), 0);
                // The first listener returns to the home screen with CLEAR_TOP; the second reloads
                // from page 1.
                SfaGoodsList.commonParams.setNaviListeners(this.activity, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(SfaGoodsList.this, SfaHome.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        SfaGoodsList.commonParams.startActivityForResultChecked(GoodsListScreen.this.activity, intent, 0, true);
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GoodsListScreen.this.setPage("1");
                        GoodsListScreen.this.fetchGoods();
                    }
                });
                this.bindBackButton();
                this.bindFilterButton();
                this.bindOverviewButton();
                this.renderList();
                this.ready = true;
                return;
            }
            //エラーメッセージ表示
            SfaGoodsList.commonParams.showErrorPage(this.activity, SfaGoodsList.commonParams.getResultCode(), "商品", this.message);
            this.ready = true;
        }
        public void setPage(String page) {
            this.page = page;
        }
        //パース 戻り値はエラーコード
        public final int parseResponse(InputStream is) {
            int ret = SfaGoodsList.commonParams.mapResultCode(this.activity, SfaGoodsList.commonParams.getResultCode());
            this.message = this.activity.getText(R.string.msg_data_default).toString();
            if (SfaGoodsList.stopRequested) {
                this.goodsPage.clearGoods();
            } else if (is != null) {
                XmlParser xml = null;
                //レスポンス処理
                if (ret == 2 || ret == 10) {
                    xml = new XmlParser();
                    this.message = SfaGoodsList.commonParams.urlDecode(xml.parseText(is, "UTF-8", "result", "message"));
                } else if (ret == 7) {
                    xml = new XmlParser();
                    this.message = SfaGoodsList.commonParams.urlDecode(xml.parseText(is, "UTF-8", "result", "message"));
                } else {
                    this.goodsPage.clearGoods();
                    if (!this.goodsPage.parse(SfaGoodsList.commonParams, is)) {
                        //詳細が取得できなかったときのエラーコード
                        ret = -1;
                    }
                }
            } else {
                ret = -1;
            }
            if (is != null) try {
                is.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return ret;
        }
        //エラーコードチェック true正常／false異常
        public final boolean checkResultCode(int errCode) {
            boolean checkResult = true;
            if (SfaGoodsList.stopRequested) {
                return checkResult;
            }
            switch(errCode) {
            case 8:
                SfaGoodsList.commonParams.showErrorPage(this.activity, SfaGoodsList.commonParams.getResultCode(), SfaGoodsList.this.getText(R.string.emsg_0000).toString(), SfaGoodsList.this.getText(R.string.emsg_1000).toString());
                checkResult = false;
                break;
            case 4:
                showErrorMessage(SfaGoodsList.this.getText(R.string.emsg_0002).toString());
                checkResult = false;
                break;
            case 7:
                showErrorMessage(this.message);
                checkResult = false;
                break;
            case 2:
                break;
            case 10:
                break;
            case -1:
                SfaGoodsList.commonParams.showErrorPage(this.activity, SfaGoodsList.commonParams.getResultCode(), SfaGoodsList.this.getText(R.string.emsg_0000).toString(), SfaGoodsList.this.getText(R.string.emsg_1001).toString());
                checkResult = false;
                break;
            default:
                break;
            }
            return checkResult;
        }
        /**
         * Steps the page: with page "3" previous gives "2" and next gives "4"; previous on "1"
         * stays "1"; next only moves from a page above 0. The new page is fetched at once.
         */
        public class PageStepListener implements View.OnClickListener {
            public boolean previous = false;
            public PageStepListener(boolean b) {
                this.previous = b;
            }
            @Override
            public void onClick(View v) {
                String nextPage = SfaGoodsList.commonParams.parseIntOrDefault(GoodsListScreen.this.getPage(), 0) + "";
                if (this.previous) {
                    if (Integer.parseInt(nextPage) > 1) {
                        nextPage = (Integer.parseInt(nextPage) - 1) + "";
                    }
                } else {
                    if (Integer.parseInt(nextPage) > 0) {
                        nextPage = (Integer.parseInt(nextPage) + 1) + "";
                    }
                }
                GoodsListScreen.this.setPage(nextPage);
                GoodsListScreen.this.fetchGoods();
            }
        }
    }
    /**
     * Runs one list request off the UI thread and shows a progress dialog whose stop button or
     * cancel triggers onCancel.
     */
    @SuppressLint("StaticFieldLeak")
    public class GoodsFetchTask extends AsyncTask<String, Integer, Integer> implements DialogInterface.OnCancelListener{
        public Activity activity = null;
        public String url = null;
        public ProgressDialog progressDialog = null;
        /**
         * Cleared by onCancelled so a cancelled task leaves the screen and dialog untouched in
         * onPostExecute.
         */
        public boolean active = true;
        public GoodsFetchTask(Activity activity, String url) {
            this.activity = activity;
            this.url = url;
        }
        @Override
        public Integer doInBackground(String... params) {
            int item = -1;
            LinkedHashMap<String, String> sendParams = new LinkedHashMap<>();
            for ( int i = 0; i < SfaGoodsList.this.requestKeys.length; i++ ) {
                sendParams.put(SfaGoodsList.this.requestKeys[i], SfaGoodsList.this.requestValues[i]);
            }
            sendParams.put("page", params[0]);
            InputStream is = SfaGoodsList.commonParams.fetchStreamWithRetry(this.activity, SfaGoodsList.connection, this.url, sendParams, 3);
            if (SfaGoodsList.this.listScreen != null) {
                item = SfaGoodsList.this.listScreen.parseResponse(is);
            }
            //通信切断
            SfaGoodsList.connection.disconnect();
            return item;
        }
        @Override
        public void onPostExecute(Integer result) {
            if (this.active) {
                if (SfaGoodsList.this.listScreen != null && SfaGoodsList.this.listScreen.checkResultCode(result)) {
                    SfaGoodsList.this.listScreen.showScreen();
                } else if (SfaGoodsList.this.listScreen != null) {
                    SfaGoodsList.this.listScreen.ready = true;
                }
                if (progressDialog != null) progressDialog.dismiss();
            }
        }
        @Override
        public void onCancel(DialogInterface dialog) {
            new Thread(new Runnable(){
                @Override
                public void run() {
                    SfaGoodsList.commonParams.disconnectHttp(SfaGoodsList.connection);
                }
            }).start();
            SfaGoodsList.stopRequested = true;
        }
        @Override
        public void onCancelled() {
            this.active = false;
            if (progressDialog != null) progressDialog.dismiss();
        }
        @Override
        public void onPreExecute() {
            progressDialog = new ProgressDialog(this.activity);
            progressDialog.setMessage(SfaGoodsList.this.getText(R.string.msg_nowloading).toString());
            progressDialog.setButton( DialogInterface.BUTTON_NEGATIVE, "停止", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    GoodsFetchTask.this.onCancel(dialog);
                    if ( progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            });
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(this);
            progressDialog.show();
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String errorMessage = "";
        boolean logoutFlag = false;
        if (data != null) {
            LoginSession tmouter = (LoginSession) data.getSerializableExtra("LibCommon");
            if (tmouter != null) {
                SfaGoodsList.commonParams = tmouter;
            }
            if (data.getCharSequenceExtra("ErrorMsg") != null) {
                errorMessage = data.getCharSequenceExtra("ErrorMsg").toString();
            }
            logoutFlag = data.getBooleanExtra("LogoutFlag", false);
            if (data.getCharSequenceExtra("resultMessage") != null) {
                Toast.makeText(this, data.getCharSequenceExtra("resultMessage").toString(), Toast.LENGTH_SHORT).show();
            }
            if (data.getSerializableExtra("Filter") != null) {
                this.filter = (SearchCondition)data.getSerializableExtra("Filter");
                if (this.filter == null) {
                    this.filter = new SearchCondition();
                }
            }
        }
        if (this.listScreen != null) {
            if (logoutFlag) {
                this.listScreen.showErrorMessage(errorMessage);
            } else if (resultCode == RESULT_OK) {
                this.listScreen.setPage("1");
                this.listScreen.fetchGoods();
            }
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.noview);
        Intent intent = this.getIntent();
        SfaGoodsList.commonParams = (LoginSession) intent.getSerializableExtra("LibCommon");
        //通信情報クラス生成
        if (SfaGoodsList.connection == null) {
            SfaGoodsList.connection = new PageInfo(0, 0, 0);
        }
        if (this.listScreen == null) {
            this.listScreen = new GoodsListScreen(this);
        }
        this.isSearch = intent.getBooleanExtra("is_search_list", false);
        if (this.isSearch) {
            this.searchConditionId = intent.getStringExtra("cmn_t_search_condition_id");
            this.searchConditionFlag = intent.getStringExtra("cmn_t_search_condition_flag");
        }
        if (SfaGoodsList.commonParams == null) {
            this.listScreen.showErrorMessage(this.getText(R.string.emsg_0002).toString());
        } else {
            this.listScreen.setPage("1");
            this.listScreen.loadFilter();
            this.listScreen.fetchGoods();
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.basis, menu);
        return true;
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //backボタンが押された時の処理
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (this.fetchTask != null) {
                this.fetchTask.cancel(true);
            }
            this.fetchTask = null;
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_logout:
            //ログアウト
            if (this.listScreen != null) {
                SfaGoodsList.commonParams.saveSsoCookie(this.listScreen.activity, "");
                SfaGoodsList.commonParams.saveSsoDomain(this.listScreen.activity, "");
                this.listScreen.showErrorMessage("");
            }
            break;
        case R.id.menu_reload:
            //最新の情報に更新
            if (this.listScreen != null) {
                this.listScreen.setPage("1");
                this.listScreen.fetchGoods();
            }
            break;
        default:
            break;
        }
        return true;
    }
}
