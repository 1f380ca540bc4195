/*
 * Shows a paged list of sales contracts fetched from a server and opens the detail, filter and
 * home screens from it. onCreate takes the session from the launching intent and starts a load
 * through the controller. loadContracts reads the saved filter values and runs a LoadTask, which
 * fetches and parses the response off the UI thread. onPostExecute then checks the result code
 * with isResultOk and either calls render or only re-enables loading. Three static fields are
 * shared by the controller, the task and the activity: the session, the request state and a stop
 * flag. The idle flag keeps a second load from starting until the current one has finished.
 */
package jp.ne.lanretix.ks.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import androidx.core.content.res.ResourcesCompat;
import app.event.ProgressDialog;
import app.form.LoginSession;
import app.form.XmlParser;
import app.list.TopicItem;
import app.list.TopicListAdapter;
import page.PageInfo;
import app.xml.ContractListParser;

public class SfaContractList extends Activity {

    /**
     * Owns the paging state, the parsed list and the comma-joined IDs, and drives every load and
     * redraw for the activity passed in.
     */
    private class ContractListController {
        private Activity activity = null;

        private ContractListController(Activity activity) {
            this.activity = activity;

            // Presets RESULT_OK with the current session and no logout, so a caller gets the
            // session back even if this screen finishes without setting any other result; onCreate
            // stores commonParams before constructing this, so the session is already available
            // here.
            Intent data = new Intent();
            data.putExtra("LogoutFlag", false);
            data.putExtra("ErrorMsg", "");
            data.putExtra("LibCommon", SfaContractList.getCommonParams());
            activity.setResult(RESULT_OK, data);
        }

        /**
         * Handles the "previous" header button (previous true) and the "next" footer button
         * (previous false) by changing the page and reloading.
         */
        private class PageNavListener implements View.OnClickListener {
            private boolean previous = false;

            private PageNavListener(boolean previous) {
                this.previous = previous;
            }

            @Override
            public void onClick(View view) {
                // A page string that is not a number counts as 0.
                int pageNo = SfaContractList.getCommonParams().parseIntOrDefault(getPage(), 0);

                // Worked cases: "3" going back becomes 2 and "1" going back stays 1, so page 1 is
                // simply reloaded; "2" going forward becomes 3, while 0 stays 0.
                if (this.previous) {
                    if (pageNo > 1) {
                        pageNo = pageNo - 1;
                    }
                } else {
                    if (pageNo > 0) {
                        pageNo = pageNo + 1;
                    }
                }
                page = String.valueOf(pageNo);
                loadContracts();
            }
        }

        private String listUrl = "";
        private String message = "";
        private String page = "";
        /**
         * Comma-separated contract IDs of the page on screen; render empties it and bindListView
         * refills it, so it only ever holds the current page.
         */
        private StringBuilder contractIds = new StringBuilder();
        private ContractListParser contractList = null;
        /**
         * True while no load is running; loadContracts sets it false, and render or the failure
         * branch of onPostExecute sets it back.
         */
        private boolean idle = true;

        /**
         * Returns RESULT_CANCELED with the current session and no logout flag, replacing the
         * RESULT_OK set in the constructor, then closes the screen.
         */
        private void bindBackButton() {
            Button buttonBack = (Button) this.activity.findViewById(R.id.button_back);

            buttonBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent data = new Intent();
                    data.putExtra("LogoutFlag", false);
                    data.putExtra("ErrorMsg", "");
                    data.putExtra("LibCommon", SfaContractList.getCommonParams());
                    activity.setResult(RESULT_CANCELED, data);
                    activity.finish();
                }
            });
        }

        /**
         * Chooses one of three views: the stop message when the user stopped the load, the
         * not-found text for zero contracts, or the filled list.
         */
        private void bindListView() {
            ListView listView = (ListView) activity.findViewById(R.id.sfa_contract_list);
            TextView emptyView = (TextView) activity.findViewById(R.id.sfa_contract_list_empty);
            List<TopicItem> items = null;
            int count = this.contractList.getContractCount();

            if (SfaContractList.isStopRequested()) {
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                emptyView.setText(activity.getString(R.string.common_stoprequest));
                // Clearing the flag here makes the next load behave normally again.
                SfaContractList.setStopRequested(false);
            } else if (count == 0) {
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                emptyView.setText(activity.getString(R.string.common_notfound));
            } else {
                listView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);

                items = new ArrayList<TopicItem>();

                // Builds one row per contract; the label keeps the raw contract ID, which the
                // click handler reads back, while the title shows the display ID.
                for (int index = 0; index < this.contractList.getContractCount(); index++) {
                    TopicItem objTopicItem = new TopicItem();

                    objTopicItem.setTitle("契約ID : " + this.contractList.getContract(index).getDisplayId());
                    objTopicItem.setSummary("状況 : " + this.contractList.getContract(index).getStatusName());
                    objTopicItem.setDetail("契約期間 : "
                            + SfaContractList.getCommonParams().insertSeparators(this.contractList.getContract(index).getDateFrom(), "/", "/", " ", "", "", "")
                            + "～"
                            + SfaContractList.getCommonParams().insertSeparators(this.contractList.getContract(index).getDateTo(), "/", "/", " ", "", "", ""));
                    objTopicItem.setNote("営業担当者 : " + this.contractList.getContract(index).getOwnerUserName());
                    objTopicItem.setLabel(this.contractList.getContract(index).getContractId());

                    items.add(objTopicItem);

                    // Collected IDs are handed to the detail screen
                    if (this.contractIds.length() > 0) {
                        this.contractIds.append(",");
                    }
                    this.contractIds.append(this.contractList.getContract(index).getContractId());
                }

                // The "previous" header appears only past page 1, and the "next" footer only when
                // the parser reports another page; both are added before setAdapter.
                if (SfaContractList.getCommonParams().parseIntOrDefault(this.getPage(), 0) > 1) {
                    listView.addHeaderView(createHeaderView());
                }

                if (this.contractList.isNextPage()) {
                    listView.addFooterView(createFooterView());
                }

                TopicListAdapter adapter = new TopicListAdapter(
                        activity, R.layout.sfa_contract_list_item,
                        R.id.sfa_contract_list_id, R.id.sfa_contract_list_status, R.id.sfa_contract_list_length, R.id.sfa_contract_list_owner, items);

                listView.setAdapter(adapter);
                listView.setSelector(new PaintDrawable(ResourcesCompat.getColor(getResources(), R.color.darkgray, null)));
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        ListView mylv = (ListView) parent;

                        // getItemAtPosition is read through the list rather than from items
                        // because, with a header present, position 0 is the header row and
                        // indexing items directly would be off by one.
                        TopicItem tmp = (TopicItem) mylv.getItemAtPosition(position);
                        String label = tmp.getLabel();
                        Intent intent = new Intent(SfaContractList.this, SfaContractView.class);

                        // The detail screen gets the clicked ID plus every ID on this page.
                        intent.putExtra("ContractId", label);
                        intent.putExtra("ContractIds", contractIds.toString());
                        SfaContractList.getCommonParams().startActivityForResultChecked(activity, intent, RESULT_CANCELED, true);
                    }
                });
            }
        }

        /**
         * Opens the filter screen; when it returns RESULT_OK, onActivityResult reloads from page
         * 1, and loadContracts picks the new values up from the sfa_contract_filter preferences.
         */
        private void bindFilterButton() {
            Button buttonFilter = (Button) this.activity.findViewById(R.id.button_filter);

            buttonFilter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SfaContractList.this, SfaContractFilterCondition.class);
                    SfaContractList.getCommonParams().startActivityForResultChecked(activity, intent, RESULT_CANCELED, true);
                }
            });
        }

        /**
         * The footer is inflated without a parent because ListView attaches it itself, which is
         * why the lint warning is suppressed.
         */
        @SuppressLint("InflateParams")
        private View createFooterView() {
            LayoutInflater inflater = (LayoutInflater) SfaContractList.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View footerView = inflater.inflate(R.layout.common_footer, null);
            Button btnFooter = (Button) footerView.findViewById(R.id.btn_footer);

            btnFooter.setText("次の契約");
            btnFooter.setOnClickListener(new PageNavListener(false));

            return footerView;
        }

        @SuppressLint("InflateParams")
        private View createHeaderView() {
            LayoutInflater inflater = (LayoutInflater) SfaContractList.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View headerView = inflater.inflate(R.layout.common_header, null);
            Button btnHeader = (Button) headerView.findViewById(R.id.btn_header);

            btnHeader.setText("前の契約");
            btnHeader.setOnClickListener(new PageNavListener(true));

            return headerView;
        }

        /**
         * May return null for a key that was never saved; loadContracts turns null into an empty
         * string.
         */
        private String getFilterValue(String key) {

            String v = SfaContractList.getCommonParams().getPreference(this.activity, "sfa_contract_filter", key);
            return v;
        }

        public String getPage() {
            return page;
        }

        /**
         * Decides whether render should run. While a stop is requested every code counts as OK, so
         * render can show the stop message. Code 8 and code -1 open an error page, and code 4 and
         * code 7 go through showMessage. Codes 2, 10 and any other value pass; for 2, for example,
         * render then checks the display title to choose between the list and the error page.
         */
        private boolean isResultOk(int resultCode) {
            boolean isOk = true;

            if (!SfaContractList.isStopRequested()) {
                if (resultCode == 8) {
                    SfaContractList.getCommonParams().showErrorPage(this.activity, SfaContractList.getCommonParams().getResultCode(),
                            SfaContractList.this.getText(R.string.emsg_0000).toString(),
                            SfaContractList.this.getText(R.string.emsg_1000).toString());
                    isOk = false;
                } else if (resultCode == 4) {
                    String message = getText(R.string.emsg_0002).toString();

                    showMessage(message);
                    isOk = false;
                } else if (resultCode != 2 && resultCode != 10) {
                    if (resultCode == 7) {
                        // this.message is the service message that parseStream decoded for code 7.
                        showMessage(this.message);
                        isOk = false;
                    } else if (resultCode == -1) {
                        SfaContractList.getCommonParams().showErrorPage(this.activity, SfaContractList.getCommonParams().getResultCode(),
                                SfaContractList.this.getText(R.string.emsg_0000).toString(),
                                SfaContractList.this.getText(R.string.emsg_1001).toString());
                        isOk = false;
                    }
                }
            }
            return isOk;
        }

        /**
         * Does nothing while another load is running. It starts a request only when isLoggedOut
         * returns 0, and otherwise goes to showMessage with an empty message.
         */
        private void loadContracts() {
            if (this.idle) {
                this.idle = false;
                if (SfaContractList.getCommonParams().isLoggedOut(activity) == 0) {
                    // Cancels any previous task so only one response can redraw the screen.
                    if (loadTask != null) {
                        loadTask.cancel(true);
                    }
                    loadTask = null;

                    String projectId = getFilterValue("SFACON_PJID");
                    String userId = getFilterValue("SFACON_OWNID");
                    String customerId = getFilterValue("SFACON_CMID");
                    String managerId = getFilterValue("SFACON_MGID");

                    projectId = (projectId == null) ? "" : projectId;
                    userId = (userId == null) ? "" : userId;
                    customerId = (customerId == null) ? "" : customerId;
                    managerId = (managerId == null) ? "" : managerId;

                    this.listUrl = SfaContractList.getCommonParams().buildUrl(this.activity.getText(R.string.url_sfa_contract_list).toString());

                    loadTask = new LoadTask(activity, this.listUrl);
                    // The order of these values must match the indexes read in
                    // LoadTask.doInBackground: project, owner, customer, manager, page.
                    loadTask.execute(new String[] {projectId, userId, customerId, managerId, getPage()});
                } else {
                    this.showMessage("");
                }
            }
        }

        /**
         * Runs on the background thread from doInBackground and returns the code that isResultOk
         * will judge. A fresh parser replaces the old list on every call, and the message starts
         * at the default text.
         */
        private int parseStream(InputStream inputStream) {
            int resultCode = SfaContractList.getCommonParams().mapResultCode(this.activity, SfaContractList.getCommonParams().getResultCode());

            this.contractList = new ContractListParser();
            this.message = this.activity.getText(R.string.msg_data_default).toString();
            // After a stop request the list is emptied and the mapped code is kept, so the
            // response body is ignored.
            if (SfaContractList.isStopRequested()) {
                this.contractList.clearContracts();
            } else {
                if (inputStream != null) {
                    // For codes 2, 10 and 7 the body carries a service message, not contracts; it
                    // is extracted and URL-decoded into this.message.
                    if ((resultCode == 2) || (resultCode == 10)) {
                        XmlParser serviceMessageParser = new XmlParser();
                        this.message = SfaContractList.getCommonParams().urlDecode(serviceMessageParser.parseText(inputStream, "UTF-8", "result", "message"));
                    } else if (resultCode == 7) {
                        XmlParser serviceMessageParser = new XmlParser();
                        this.message = SfaContractList.getCommonParams().urlDecode(serviceMessageParser.parseText(inputStream, "UTF-8", "result", "message"));
                    } else {
                        // A failed parse or a missing stream both turn the result into -1, which
                        // isResultOk sends to the error page.
                        if (!this.contractList.parse(SfaContractList.getCommonParams(), inputStream)) {
                            resultCode = -1;
                        }
                    }
                } else {
                    resultCode = -1;
                }
            }
            // Closes the stream on every path where one was returned; a close failure is only
            // printed.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return resultCode;
        }

        /**
         * Runs on the UI thread. It draws the list when a stop was requested or the parser
         * produced a non-empty display title, and otherwise opens an error page with the stored
         * message.
         */
        private void render() {
            boolean stopRequested = SfaContractList.isStopRequested();

            if (stopRequested || (this.contractList != null && !this.contractList.getDisplayTitle().equals(""))) {
                this.contractIds.setLength(0);
                // Setting the layout again creates a fresh ListView, so headers, footers and
                // adapters from the previous page do not pile up.
                this.activity.setContentView(R.layout.sfa_contract_list);

                Bitmap bitmapIcon = BitmapFactory.decodeResource(SfaContractList.this.getResources(), R.drawable.icon_sfa_contract);

                // After a stop the parser was emptied, so a fixed title is used instead of the
                // parser's title.
                SfaContractList.getCommonParams().setNaviContents(this.activity, bitmapIcon, stopRequested ? "契約一覧" : this.contractList.getDisplayTitle(), 0);
                SfaContractList.getCommonParams().setNaviListeners(this.activity, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Returns home, with CLEAR_TOP removing the screens stacked above it.
                        Intent intent = new Intent(SfaContractList.this, SfaHome.class);

                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        SfaContractList.getCommonParams().startActivityForResultChecked(activity, intent, RESULT_CANCELED, true);
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // This second navigation button reloads from page 1.
                        setPage("1");
                        loadContracts();
                    }
                });

                bindBackButton();
                bindFilterButton();
                bindListView();

                this.idle = true;
            } else {
                SfaContractList.getCommonParams().showErrorPage(this.activity, SfaContractList.getCommonParams().getResultCode(), "契約", this.message);
                SfaContractList.getCommonParams().onLoginResult(4, "データ取得エラー", this.message);
                this.idle = true;
            }
        }

        public void setPage(String page) {
            this.page = page;
        }

        /**
         * Without a session it reports the logout through the static LoginSession call with a null
         * session. Otherwise it first clears all session data and then sets the logout result
         * carrying the message.
         */
        private void showMessage(String message) {
            if (SfaContractList.getCommonParams() == null) {
                LoginSession.setLogoutResult(this.activity, null, message);
                return;
            }
            SfaContractList.getCommonParams().clearAllSessionData(this.activity);
            SfaContractList.getCommonParams().setLogoutResult(this.activity, SfaContractList.getCommonParams(), message);
        }
    }

    /**
     * Fetches one page in the background behind a progress dialog with a stop button, and hands
     * the response to the outer activity's listController.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadTask extends AsyncTask<String, Integer, Integer> implements DialogInterface.OnCancelListener {

        private Activity activity = null;
        private ProgressDialog dialog = null;
        private boolean active = true;
        private String url = "";

        private LoadTask(Activity activity, String url) {
            this.activity = activity;
            this.url = url;
        }

        @Override
        protected Integer doInBackground(String... params) {
            LinkedHashMap<String, String> properties = new LinkedHashMap<>();

            // The keys are filled in the order the values arrive from loadContracts.
            properties.put("project_id", params[0]);
            properties.put("user_id", params[1]);
            properties.put("cmn_m_customer_id", params[2]);
            properties.put("cmn_m_manager_id", params[3]);
            properties.put("page", params[4]);

            InputStream inputStream = SfaContractList.getCommonParams().fetchStreamWithRetry(this.activity, SfaContractList.getRequestState(), this.url, properties, 3);
            int resultCode = -1;

            // Without a controller the result stays -1 and nothing is parsed.
            if (listController != null) {
                resultCode = listController.parseStream(inputStream);
            }
            PageInfo pageInfo = SfaContractList.getRequestState();

            // Disconnects only after parseStream has consumed and closed the stream.
            pageInfo.disconnect();

            return resultCode;
        }

        @Override
        protected void onPostExecute(Integer resultCode) {
            // active is false once the task was cancelled, so a cancelled task never touches the
            // screen. A failed check still sets idle back so the user can load again.
            if (this.active) {
                if (listController != null && listController.isResultOk(resultCode)) {
                    listController.render();
                } else if (listController != null) {
                    listController.idle = true;
                }
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        }

        /**
         * Stopping does not cancel the task. The connection is dropped on a separate thread and
         * the stop flag is raised. The task then finishes normally: parseStream empties the list,
         * isResultOk accepts the result, and bindListView shows the stop message.
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    SfaContractList.getCommonParams().disconnectHttp(SfaContractList.getRequestState());
                }
            };
            Thread thread = new Thread(runnable);
            thread.start();
            SfaContractList.setStopRequested(true);
        }

        /**
         * Reached through loadTask.cancel from loadContracts or from the back key.
         */
        @Override
        protected void onCancelled() {
            this.active = false;
            if (dialog != null) {
                dialog.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            this.dialog = new ProgressDialog(activity);
            this.dialog.setMessage(SfaContractList.this.getText(R.string.msg_nowloading).toString());
            // The stop button calls onCancel directly and then dismisses the dialog.
            // Back-cancelling the dialog reaches onCancel through the listener set below.
            this.dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "停止", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onCancel(dialog);
                    if (LoadTask.this.dialog != null) {
                        LoadTask.this.dialog.dismiss();
                    }
                }
            });
            this.dialog.setCancelable(true);
            this.dialog.setOnCancelListener(this);
            this.dialog.show();

        }

    }

    /**
     * Static so the controller, the task and other code can reach it; onCreate replaces it, and
     * onActivityResult replaces it when a child screen returns a session.
     */
    private static LoginSession commonParams = null;

    /**
     * Created only once, in the first onCreate, and reused by later instances because it is
     * static.
     */
    private static PageInfo requestState = null;

    /**
     * Set by LoadTask.onCancel and cleared by bindListView once the stop message is shown.
     */
    private static boolean stopRequested = false;

    public static LoginSession getCommonParams() {
        return commonParams;
    }

    public static PageInfo getRequestState() {
        return requestState;
    }

    public static boolean isStopRequested() {
        return stopRequested;
    }

    public static void setStopRequested(boolean stopRequested) {
        SfaContractList.stopRequested = stopRequested;
    }

    private ContractListController listController = null;

    private LoadTask loadTask = null;

    /**
     * Adopts any session returned by a child screen. A logout flag leads to showMessage with the
     * returned message, and a plain RESULT_OK, for example from the filter screen, reloads page 1.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String message = "";
        boolean logoutFlag = false;

        if (data != null) {
            LoginSession commonParams = (LoginSession) data.getSerializableExtra("LibCommon");

            if (commonParams != null) {
                SfaContractList.commonParams = commonParams;
            }
            if (data.getCharSequenceExtra("ErrorMsg") != null) {
                message = data.getCharSequenceExtra("ErrorMsg").toString();
            }
            logoutFlag = data.getBooleanExtra("LogoutFlag", false);
        }
        if (this.listController != null) {
            if (logoutFlag) {
                this.listController.showMessage(message);
            } else if (resultCode == RESULT_OK) {
                this.listController.setPage("1");
                this.listController.loadContracts();
            }
        }
    }

    /**
     * Shows an empty placeholder layout until render sets the real one. With no session in the
     * intent it goes to showMessage with the emsg_0002 text instead of loading.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.noview);

        Intent intent = getIntent();

        commonParams = (LoginSession) intent.getSerializableExtra("LibCommon");

        if (requestState == null) {
            requestState = new PageInfo(0, 0, 0);
        }
        if (listController == null) {
            listController = new ContractListController(this);
        }
        if (commonParams == null) {
            listController.showMessage(getText(R.string.emsg_0002).toString());
        } else {
            listController.setPage("1");
            listController.loadContracts();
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
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        // Cancels a running load before default back handling proceeds.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (loadTask != null) {
                loadTask.cancel(true);
            }
            loadTask = null;
        }
        return super.onKeyDown(keyCode, msg);
    }

    /**
     * Reload restarts at page 1. Logout overwrites the SSO cookie and domain with empty strings
     * and then calls showMessage. True is returned for every item, including unknown ones.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_reload:
            if (this.listController != null) {
                this.listController.setPage("1");
                this.listController.loadContracts();
            }
            break;
        case R.id.menu_logout:
            if (this.listController != null) {
                SfaContractList.getCommonParams().saveSsoCookie(this.listController.activity, "");
                SfaContractList.getCommonParams().saveSsoDomain(this.listController.activity, "");
                this.listController.showMessage("");
            }
            break;
        default:
            break;
        }
        return true;
    }
}
