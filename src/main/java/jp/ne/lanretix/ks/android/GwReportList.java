/*
 * Shows a paged list of reports fetched from a server for the login session passed in by the
 * launching Intent. onCreate, the reload menu, the filter dialog callback and a successful return
 * from a child screen all set the page to "1" and call ReportListScreen.fetchReports. That method
 * builds the query parameters and starts a ReportListTask, which downloads and parses the response
 * off the UI thread through readResponse. Back on the UI thread, handleStatusCode either takes an
 * error path or lets buildScreen draw the list. The session and connection state live in static
 * fields that other screens read through the getters, and the canFetch flag on the screen object
 * stops a second load from starting while one is pending.
 */
package jp.ne.lanretix.ks.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import app.event.ProgressDialog;
import app.form.LoginSession;
import app.form.XmlParser;
import androidx.core.content.res.ResourcesCompat;
import app.list.ThumbnailItem;
import app.list.ThumbnailListAdapter;
import page.PageInfo;
import app.xml.ReportListParser;

public class GwReportList extends AppCompatActivity implements ReportFilterDialog.OnStatusListener {
    /**
     * Replaced in onCreate from the "LibCommon" extra, and in onActivityResult only when a child
     * screen returns a non-null session.
     */
    private static LoginSession libCommon = null;
    /**
     * Created once, with PageInfo(0, 0, 0), only while null, so it outlives single activity
     * instances. It is passed to every fetch and disconnected after each one.
     */
    private static PageInfo connectionState = null;

    /**
     * The running load. It is cancelled before a new load starts and when the back key is pressed.
     */
    private ReportListTask loadTask = null;
    private ReportListScreen reportList = null;
    private ReportFilterDialog reportDialog;
    private Bundle dialogArgs;
    /**
     * True when the screen is launched with "isReportStatus". While true, requests are sent with
     * checked "0". It is cleared the first time the filter dialog opens.
     */
    private boolean reportStatusMode = false;
    /**
     * Set from the filter dialog result in onStatus. Without a tapped button, resultCode is
     * ignored and checked is sent empty.
     */
    private boolean buttonTapped = false;
    private int resultCode;
    /**
     * The last checked value sent to the server. It is handed back to the filter dialog as
     * "status" so the dialog can show the current filter.
     */
    private String checkedValue;

    public static LoginSession getLibCommon() {
        return libCommon;
    }

    public static PageInfo getConnectionState() {
        return connectionState;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 子画面から帰ってきた時に呼ばれる
        super.onActivityResult(requestCode, resultCode, data);

        String errorMsg = "";
        String resultMsg = "";
        boolean logoutFlag = false;

        if (data != null) {
            LoginSession tmp = (LoginSession) data.getSerializableExtra("LibCommon");
            if (tmp != null) {
                libCommon = tmp;
            }
            if (data.getCharSequenceExtra("ErrorMsg") != null) {
                errorMsg = data.getCharSequenceExtra("ErrorMsg").toString();
            }
            // intentでメッセージが渡ってきた場合に表示する
            if (data.getCharSequenceExtra("resultMessage") != null) {
                resultMsg = data.getCharSequenceExtra("resultMessage").toString();
                Toast.makeText(this, resultMsg, Toast.LENGTH_SHORT).show();
            }

            logoutFlag = data.getBooleanExtra("LogoutFlag", false);
        }

        // Nothing happens here if the screen object was never created.
        if (reportList != null) {
            if (logoutFlag) {
                reportList.showErrorDialog(errorMsg);
            } else {
                if (resultCode == Activity.RESULT_OK) {
                    // 画面を再表示する
                    reportList.setPageNumber("1");
                    reportList.fetchReports();
                }
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // A window feature must be requested before content is set, so this call comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // This layout stays until buildScreen sets the list layout after the first successful
        // load.
        setContentView(R.layout.noview);

        // intentからLibCommon取得
        Intent intent = getIntent();
        libCommon = (LoginSession) intent.getSerializableExtra("LibCommon");
        if (connectionState == null) {
            connectionState = new PageInfo(0, 0, 0);
        }

        reportStatusMode = intent.getBooleanExtra("isReportStatus", false);

        if (reportList == null) {
            reportList = new ReportListScreen(this);
        }

        // A missing session goes straight to the logout path, and no request is made.
        if (libCommon == null) {
            // セッションが無い場合、エラー
            reportList.showErrorDialog(getText(R.string.emsg_0002).toString());
        } else {
            // 一覧を表示する
            reportList.setPageNumber("1");
            reportList.fetchReports();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.basis, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Cancelling the task makes its onPostExecute skip building the screen. Because loadTask
        // is null by the time onCancelled runs, that callback restores canFetch.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (loadTask != null) {
                loadTask.cancel(true);
            }
            loadTask = null;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Logout stores empty strings as the SSO cookie and domain, then calls showErrorDialog
            // with an empty message, which clears the session data and sets the logout result.
            case R.id.menu_logout:
                if (reportList != null) {
                    // SSO情報をクリアしてログイン画面に戻る
                    libCommon.saveSsoCookie(reportList.activity, "");
                    libCommon.saveSsoDomain(reportList.activity, "");
                    reportList.showErrorDialog("");
                }
                break;
            case R.id.menu_reload:
                if (reportList != null) {
                    // リロードする
                    reportList.setPageNumber("1");
                    reportList.fetchReports();
                }
                break;
        }
        // Returns true for every item, including ids that no case handles.
        return true;
    }


    @Override
    public void onStatus(int i, Intent intent) {
        buttonTapped = intent.getBooleanExtra("buttonTapped", false);
        resultCode = i;
        reportList.setPageNumber("1");
        reportList.fetchReports();
    }

    @SuppressLint("StaticFieldLeak")
    private class ReportListTask extends AsyncTask<String, Integer, Integer> {

        private ProgressDialog progressDialog = null;

        private Activity activity;
        private String url;
        private LinkedHashMap<String, String> params;
        /**
         * Cleared by onCancelled so that a late onPostExecute neither builds the screen nor
         * touches the progress dialog.
         */
        private boolean active = true;

        public ReportListTask(Activity activity, String url, LinkedHashMap<String, String> params) {
            this.activity = activity;
            this.url = url;
            this.params = params;
        }

        @Override
        public Integer doInBackground(String... params) {
            InputStream is = libCommon.fetchStreamWithRetry(activity, connectionState, url, this.params, 3);
            int status = -1;
            if (reportList != null) {
                status = reportList.readResponse(is);
            }
            connectionState.disconnect();
            return status;
        }

        @Override
        public void onPostExecute(Integer status) {
            if (active) {
                // ステータスによるエラー処理
                if (reportList != null) {
                    // 不正なステータスの場合は処理を行わない
                    if (reportList.handleStatusCode(status)) {
                        reportList.buildScreen();
                    } else {
                        reportList.canFetch = true;
                    }
                }
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        }

        @Override
        public void onCancelled() {
            // 処理の中断
            active = false;
            if (reportList != null && (loadTask == null || loadTask == this)) {
                reportList.canFetch = true;
            }
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }

        @Override
        public void onPreExecute() {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(getText(R.string.msg_nowloading).toString());
            progressDialog.show();
        }
    }


    /**
     * Holds the state of one page: the request URL, the parsed response, the displayed items, the
     * comma-joined report ids and the canFetch flag.
     */
    private class ReportListScreen {

        private Activity activity = null;
        private String pageNumber = "";
        private String url = "";
        private String errorMessage = "";
        private StringBuilder reportIds = new StringBuilder();
        private ReportListParser reportData = new ReportListParser();
        private ThumbnailListAdapter adapter = null;
        private List<ThumbnailItem> items = null;
        private boolean canFetch = true;

        public ReportListScreen(Activity activity) {
            // Sets a default RESULT_OK result carrying the session with LogoutFlag false, so a
            // caller gets the session back if nothing sets another result. This relies on
            // libCommon being set before construction, as onCreate does.
            this.activity = activity;

            Intent intent = new Intent();
            intent.putExtra("LogoutFlag", false);
            intent.putExtra("ErrorMsg", "");
            intent.putExtra("LibCommon", libCommon);
            activity.setResult(Activity.RESULT_OK, intent);
        }

        private void showFilterDialog(View v) {
            // A single dialog instance is reused, and its arguments are replaced on each open.
            // "mIsStatus" is true only on the first open after a status-mode launch.
            dialogArgs = new Bundle();
            dialogArgs.putString("status", checkedValue);
            if (reportStatusMode) {
                if (reportDialog == null) {
                    reportDialog = new ReportFilterDialog();
                }
                dialogArgs.putBoolean("mIsStatus", reportStatusMode);
                reportDialog.setArguments(dialogArgs);
                // From here on, fetchReports uses the dialog's choice instead of forcing checked
                // "0".
                reportStatusMode = false;
            } else {
                if (reportDialog == null) {
                    reportDialog = new ReportFilterDialog();
                }
                dialogArgs.putBoolean("mIsStatus", false);
                reportDialog.setArguments(dialogArgs);
            }
            reportDialog.show(getSupportFragmentManager(), "GwReportDialog");
        }

        // 順番にソートしレポートリストを作成
        private void populateItems() {
            // Orders the reports by their index field. For each position j from 0 to size-1, it
            // takes the first report whose index equals j. For example, indexes [2, 0, 1] are
            // shown as the second, third and first reports. Negative indexes, indexes of size or
            // more, gaps and later duplicates are left out, as are reports with an empty id.
            List<ReportListParser.Report> reports = this.reportData.getReports();
            String createdAt;
            ReportListParser.Report report;

            for (int j = 0; j < reports.size(); j++) {

                report = null;

                for (int i = 0; i < reports.size(); i++) {
                    ReportListParser.Report tmpReport = reports.get(i);
                    if (tmpReport.getIndex() >= 0) {
                        if (tmpReport.getIndex() == j) {
                            report = tmpReport;
                            break;
                        }
                    }
                }

                if (report != null && !report.getReportId().equals("")) {
                    int imageResourceId;
                    if (report.getChecked().equals("true")) {
                        imageResourceId = R.drawable.report_list_off_hdpi;
                    } else {
                        imageResourceId = R.drawable.report_list_on_hdpi;
                    }

                    // 作成日時を区切り文字付きに整形する
                    createdAt = libCommon.insertSeparators(report.getCreatedAt(), "/", "/", " ", ":", ":", "");

                    ThumbnailItem it = new ThumbnailItem();
                    it.setImage(BitmapFactory.decodeResource(getResources(), imageResourceId));
                    it.setTitle(report.getSubject());
                    it.setSubtitle(report.getSubtitle());
                    it.setDetail(report.getCreatedBy());
                    it.setFooter(createdAt);
                    it.setId(report.getReportId());
                    items.add(it);
                    // The ids are collected in display order, joined by commas, and passed to the
                    // detail screen. buildScreen empties the builder before each rebuild.
                    if (reportIds.length() > 0) {
                        reportIds.append(",");
                    }
                    reportIds.append(report.getReportId());
                }
            }
        }


        // リストを取得する
        private void fetchReports() {

            // canFetch is cleared here and set again when the load ends, so reload and
            // page taps are ignored while a load is pending.
            if (canFetch) {
                canFetch = false;
                // A nonzero result is treated as logged out. No task starts in that case, so
                // canFetch is restored here.
                if (libCommon.isLoggedOut(activity) != 0) {
                    // ログアウト済みの時
                    showErrorDialog("");
                    canFetch = true;
                } else {

                    // リロード前のタスクを中断する
                    if (loadTask != null) {
                        // Any earlier load is cancelled first, so only the newest request can
                        // build the screen.
                        loadTask.cancel(true);
                    }
                    loadTask = null;

                    // URL作成
                    url = libCommon.buildUrl(activity.getText(
                            R.string.url_gw_report_list).toString());

                    LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

                    // Status mode overrides the dialog choice. For example, after the dialog
                    // reports code 2 with buttonTapped true, the request carries checked "1" and
                    // the current page.
                    if (reportStatusMode) {
                        checkedValue = "0";
                    } else {
                        if (buttonTapped) {
                            switch (resultCode) {
                                case 0:
                                    checkedValue = "";
                                    break;
                                case 1:
                                    checkedValue = "0";
                                    break;
                                case 2:
                                    checkedValue = "1";
                                    break;
                                default:
                                    checkedValue = "";
                                    break;
                            }
                        } else {
                            checkedValue = "";
                        }
                    }
                    params.put("checked", checkedValue);
                    params.put("page", getPageNumber());

                    // 取得処理開始
                    loadTask = new ReportListTask(activity, url, params);
                    // Execution continues in ReportListTask: onPreExecute, then doInBackground,
                    // then onPostExecute or onCancelled.
                    loadTask.execute();
                }
            }
        }

        public String getPageNumber() {
            return pageNumber;
        }

        public void setPageNumber(String pageNumber) {
            this.pageNumber = pageNumber;
        }

        // エラーダイアログ
        private void showErrorDialog(String errorMsg) {
            // Without a session, the static form of setLogoutResult is called with a null session.
            // Otherwise all stored authentication and timeout data is cleared before the logout
            // result is set.
            if (libCommon == null) {
                LoginSession.setLogoutResult(activity, null, errorMsg);
                return;
            }

            // 保持している全て認証情報、セッションタイムアウト情報クリア
            libCommon.clearAllSessionData(activity);

            // 前画面以前に戻る
            libCommon.setLogoutResult(activity, libCommon, errorMsg);
        }

        private class PageButtonListener implements View.OnClickListener {

            private boolean isPrevious = false;

            public PageButtonListener(boolean isPrevious) {
                this.isPrevious = isPrevious;
            }

            @Override
            public void onClick(View v) {

                // 画面を再表示する
                int current = libCommon.parseIntOrDefault(getPageNumber(), 0);
                if (isPrevious) {
                    // 前ページの場合
                    if (current > 1) {
                        current--;
                    }
                } else {
                    // 次ページの場合
                    if (current > 0) {
                        current++;
                    }
                }
                setPageNumber(String.valueOf(current));
                fetchReports();
            }
        }

        // フッタ作成
        @SuppressLint("InflateParams")
        private View createNextFooter() {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, which is why InflateParams is suppressed. ListView attaches
            // it when it is added as a footer.
            View footer = inflater.inflate(R.layout.common_footer, null);
            Button button = (Button) footer.findViewById(R.id.btn_footer);
            button.setText("次のレポート");
            button.setTextColor(Color.BLACK);
            button.setOnClickListener(this.new PageButtonListener(false));
            return footer;
        }

        // ヘッダ作成
        @SuppressLint("InflateParams")
        private View createPrevHeader() {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            // Same pattern as the footer, but its listener moves to the previous page.
            View header = inflater.inflate(R.layout.common_header, null);
            Button button = (Button) header.findViewById(R.id.btn_header);
            button.setText("前のレポート");
            button.setTextColor(Color.BLACK);
            button.setOnClickListener(this.new PageButtonListener(true));
            return header;
        }


        // 取得したレポートリストでリストを作成する
        private void buildScreen() {

            // readResponse always assigns a new parser before this runs, so the normal path is the
            // else branch.
            if (reportData == null) {
                // 異常時の画面表示
                libCommon.showErrorPage(activity, libCommon.getResultCode(), "レポート", errorMessage);
            } else {

                // Emptied so that ids from the previous page do not pile up across rebuilds.
                reportIds.setLength(0);

                // 画面構築開始
                activity.setContentView(R.layout.gw_report_list);

                // タイトルバー構築
                libCommon.setNaviContents(activity, BitmapFactory.decodeResource(
                        getResources(), R.drawable.icon_gw_report), reportData.getDisplayTitle(), 0);

                libCommon.setNaviListeners(activity, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ホーム画面に戻る
                        Intent intent = new Intent(GwReportList.this, GwHome.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        libCommon.startActivityForResultChecked(activity, intent, 0, true);
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 画面を再表示する
                        reportList.setPageNumber("1");
                        fetchReports();
                    }
                });
                Button btnback = (Button)activity.findViewById(R.id.button_back);
                btnback.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        finish();

                    }
                });
                Button btnNewReport = (Button) activity.findViewById(R.id.button_report_new);
                btnNewReport.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        libCommon.startActivityForResultChecked(activity, new Intent(GwReportList.this, GwReportNew.class), 0,
                                true);

                    }
                });
                Button btnCheck = (Button) activity.findViewById(R.id.gw_report_list_fc);
                btnCheck.setOnClickListener(this::showFilterDialog);


                ListView mainListView = (ListView) activity.findViewById(R.id.gw_report_list);
                // An empty result hides the list and shows the empty message instead. No header,
                // footer or adapter is set up in that case.
                if (reportData.getReportCount() == 0) {
                    mainListView.setVisibility(View.GONE);
                    ((TextView) activity.findViewById(R.id.gw_report_list_empty)).setVisibility(View.VISIBLE);
                } else {
                    items = new ArrayList<ThumbnailItem>();
                    populateItems();

                    // ヘッダ作成(前のレポート)
                    if (libCommon.parseIntOrDefault(getPageNumber(), 0) > 1) {
                        mainListView.addHeaderView(createPrevHeader());
                    }
                    // フッタ作成(次のレポート)
                    if (reportData.getNextPage().equals("true")) {
                        mainListView.addFooterView(createNextFooter());
                    }

                    // アダプタを作成する
                    adapter = new ThumbnailListAdapter(activity,
                            R.layout.gw_report_list_line,
                            R.id.gw_report_list_confirmed_image,
                            R.id.gw_report_list_type, R.id.gw_report_list_title,
                            R.id.gw_report_list_username,
                            R.id.gw_report_list_created_date, items);

                    // リストにアダプタとセレクタを登録する
                    mainListView.setAdapter(adapter);
                    mainListView.setSelector(new PaintDrawable(
                            ResourcesCompat.getColor(getResources(), R.color.darkgray, null)));

                    // リスト項目クリック時の処理を登録する
                    mainListView
                            .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent,
                                                        View v, int position, long id) {

                                    ListView mainListView = (ListView) parent;
                                    // getItemAtPosition goes through the ListView's own adapter,
                                    // which allows for a header view, so positions still line up
                                    // with items when the previous-page header is shown.
                                    ThumbnailItem listItem = (ThumbnailItem) mainListView
                                            .getItemAtPosition(position);

                                    // 選択した項目のIDを設定して、詳細画面を表示する
                                    Intent thisIntent = new Intent(GwReportList.this,
                                            GwReportView.class);
                                    thisIntent.putExtra("ReportId", listItem.getId());
                                    thisIntent.putExtra("ReportIds", reportIds.toString());
                                    libCommon.startActivityForResultChecked(activity,
                                            thisIntent, 0, true);
                                }
                            });
                }
            }
            // Reached on both branches, so a finished load always reopens fetching.
            canFetch = true;
        }

        private int readResponse(InputStream is) {

            int status = libCommon.mapResultCode(activity,
                    libCommon.getResultCode());
            reportData = new ReportListParser();
            XmlParser parser;

            if (is == null) {

                status = -1;

            } else {

                switch (status) {
                    case 2:
                    case 10:
                        parser = new XmlParser();
                        errorMessage = libCommon.urlDecode(parser.parseText(is,
                                "UTF-8", "result", "message"));
                        break;
                    case 7:
                        parser = new XmlParser();
                        errorMessage = libCommon.urlDecode(parser.parseText(is,
                                "UTF-8", "result", "message"));
                        break;
                    default:

                        // 通信成功時はリストデータを取得する
                        if (!reportData.parse(libCommon, is)) {
                            status = -1;
                        }

                        break;
                }
            }

            // The stream is closed here, not by the task. A failed close is only printed, and the
            // status is kept.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return status;
        }


        // 通信結果のチェックと、エラー時の処理
        private boolean handleStatusCode(int status) {

            switch (status) {

                case -1:
                    // アプリエラーとする
                    libCommon.showErrorPage(activity, libCommon.getResultCode(),
                            getText(R.string.emsg_0000).toString(),
                            getText(R.string.emsg_1001).toString());
                    return false;
                case 4:
                    // ログイン画面に戻す
                    showErrorDialog(getText(R.string.emsg_0002).toString());
                    return false;
                case 7:
                    // 取得したメッセージでエラーとする
                    showErrorDialog(errorMessage);
                    return false;
                case 8:
                    // 予期せぬエラーとする
                    libCommon.showErrorPage(activity, libCommon.getResultCode(),
                            getText(R.string.emsg_0000).toString(),
                            getText(R.string.emsg_1000).toString());
                    return false;
                default:
                    break;
            }

            return true;
        }

    }

}
