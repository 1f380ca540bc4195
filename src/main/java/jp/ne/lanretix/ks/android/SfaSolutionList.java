/*
 * Shows a paged list of SFA solutions fetched from the server, filtered by a project id and a
 * keyword kept in preferences. onCreate builds a SolutionListPresenter and calls load, which
 * starts a SolutionLoadTask. The task posts the filter and page on a worker thread and hands the
 * response stream to parseStream. Back on the UI thread it passes the status to checkResponse and,
 * if accepted, to showContent, which lays out the screen and fills the list through showList. The
 * static session, PageInfo and stopRequested flag are shared by all three types, and the
 * presenter's idle flag keeps a second load from starting while one is in progress.
 */
package jp.ne.lanretix.ks.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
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

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import app.event.ProgressDialog;
import app.form.LoginSession;
import app.form.XmlParser;
import app.list.TopicItem;
import app.list.TopicListAdapter;
import app.xml.SolutionListParser;

import page.PageInfo;

public class SfaSolutionList extends Activity {
    public SolutionListPresenter presenter = null;
    /**
     * Static, so the activity and its inner classes read the same session; onCreate sets it from
     * the launching intent, and onActivityResult replaces it whenever a returned intent carries
     * one.
     */
    public static LoginSession commonData;
    /**
     * The task currently in progress; load cancels it before starting another, and the Back key
     * cancels it and clears it.
     */
    public SolutionLoadTask loadTask = null;
    /**
     * Created with (0, 0, 0) the first time onCreate runs, then reused by every fetch in
     * doInBackground and every disconnect in onCancel.
     */
    public static PageInfo pageCounter = null;
    /**
     * Set by SolutionLoadTask.onCancel when the user stops a load. parseStream, checkResponse and
     * showContent then take their stop paths, and showList clears the flag once the stop message
     * is shown.
     */
    public static boolean stopRequested = false;

    public static SolutionLoadTask getLoadTask(SfaSolutionList activity) {
        return activity.loadTask;
    }

    public static SolutionListPresenter getPresenter(SfaSolutionList activity) {
        return activity.presenter;
    }

    public static void setLoadTask(SfaSolutionList activity, SolutionLoadTask task) {
        activity.loadTask = task;
    }

    public static LoginSession getCommonData() {
        return commonData;
    }

    public static PageInfo getPageCounter() {
        return pageCounter;
    }

    public static boolean isStopRequested() {
        return stopRequested;
    }

    public static void setStopRequested(boolean requested) {
        stopRequested = requested;
    }

    /**
     * Holds the state of one list screen: the request URL, the server message, the parsed result,
     * the ids shown and the current page as text.
     */
    public class SolutionListPresenter {
        public String url = "";
        public String message = "";
        public Activity activity = null;
        /**
         * Comma-joined ids of the rows shown, in list order; ids 12, 15 and 20 give "12,15,20".
         * showContent empties it before showList refills it.
         */
        public StringBuilder selectedIds = new StringBuilder();
        public SolutionListParser result = null;
        public boolean idle;
        /**
         * Kept as text and parsed with parseIntOrDefault wherever a number is needed, so a value
         * that does not parse counts as 0.
         */
        public String page;

        /**
         * Presets the activity result, so that if this screen finishes without setting another
         * result, the caller gets RESULT_OK, no logout flag, an empty error and the current
         * session.
         */
        public SolutionListPresenter(Activity activityArg) {
            idle = true;
            page = "";
            activity = activityArg;
            Intent intent = new Intent();
            intent.putExtra("LogoutFlag", false);
            intent.putExtra("ErrorMsg", "");
            intent.putExtra("LibCommon", getCommonData());
            activity.setResult(RESULT_OK, intent);
        }

        public static Activity getActivity(SolutionListPresenter presenter) {
            return presenter.activity;
        }

        public static StringBuilder getSelectedIds(SolutionListPresenter presenter) {
            return presenter.selectedIds;
        }

        public static void assignPage(SolutionListPresenter presenter, String page) {
            presenter.page = page;
        }

        public static void reload(SolutionListPresenter presenter) {
            presenter.load();
        }

        public static void showError(SolutionListPresenter presenter, String message) {
            presenter.showErrorMessage(message);
        }

        public static void render(SolutionListPresenter presenter) {
            presenter.showContent();
        }

        public static int parseResponse(SolutionListPresenter presenter, InputStream inputArg) {
            return presenter.parseStream(inputArg);
        }

        public static boolean isReadyToRender(SolutionListPresenter presenter, int statusArg) {
            return presenter.checkResponse(statusArg);
        }

        /**
         * Runs only while idle, so repeated taps start one request at a time. idle is set back to
         * true by showContent, in both of its branches, or when a load ends without rendering.
         */
        public final void load() {
            if (this.idle) {
                this.idle = false;
                // A nonzero isLoggedOut result ends the screen through showErrorMessage with an
                // empty message instead of requesting data.
                if (getCommonData().isLoggedOut(this.activity) != 0) {
                    showErrorMessage("");
                    this.idle = true;
                    return;
                } 

                // The earlier task is cancelled so that its result cannot be rendered over the new
                // request; a cancelled AsyncTask gets onCancelled instead of onPostExecute.
                if (getLoadTask(SfaSolutionList.this) != null) {
                    getLoadTask(SfaSolutionList.this).cancel(true);
                }
                setLoadTask(SfaSolutionList.this, null);
                
                // Null preferences become empty strings, so doInBackground never puts null into
                // the request parameters.
                String projectId = getFilterPref("SFASOL_PJID");
                if (projectId == null) projectId = "";
                String keyword = getFilterPref("SFASOL_KEY");
                if (keyword == null) keyword = "";

                // The URL is rebuilt from the resource on every load and passed through the
                // session's buildUrl.
                this.url = this.activity.getText(R.string.url_sfa_solution_list).toString();
                this.url = getCommonData().buildUrl(this.url);
                setLoadTask(SfaSolutionList.this, new SolutionLoadTask(this.activity, this.url));

                // This order fixes the indices that doInBackground reads: 0 is the project id, 1
                // the keyword, 2 the page.
                String[] param = {projectId, keyword, getPage()};
                getLoadTask(SfaSolutionList.this).execute(param);
            }
        }

        /**
         * Reads one key from the "sfa_solution_filter" preference group; load calls it for
         * SFASOL_PJID and SFASOL_KEY.
         */
        public final String getFilterPref(String key) {
            return getCommonData().getPreference(
                this.activity,
                "sfa_solution_filter",
                key
            );
        }

        public String getPage() {
            return this.page;
        }

        /**
         * Moves one page back or forward, then reloads. The header button is built with backward
         * set to true and the footer button with false.
         */
        public class PageButtonListener implements View.OnClickListener {
            public boolean backward;

            public PageButtonListener(boolean backward) {
                this.backward = backward;
            }

            /**
             * Backward never goes below 1, and forward only advances from a positive page. "3"
             * back gives "2", and "1" back stays "1". A page that does not parse counts as 0 and
             * is written back as "0" in either direction.
             */
            public void onClick(View view) {
                int page = getCommonData().parseIntOrDefault(SolutionListPresenter.this.getPage(), 0);
                if (this.backward) {
                    if (page > 1) {
                         --page;
                    }
                } else if (page > 0) {
                    ++page;
                }
                assignPage(SolutionListPresenter.this, String.valueOf(page));
                reload(SolutionListPresenter.this);
            }
        }

        /**
         * Ends the screen with a logout result carrying error. With no session it calls the static
         * setLogoutResult with a null session; otherwise it first clears all session data and then
         * passes the session along.
         */
        public final void showErrorMessage(String error) {
            if (getCommonData() == null) {
                LoginSession.setLogoutResult(this.activity, null, error);
                return;
            }
            getCommonData().clearAllSessionData(this.activity);
            getCommonData().setLogoutResult(this.activity, getCommonData(), error);
        }

        /**
         * finish hands the caller whatever result was last set on this activity, by default the
         * one preset in the constructor.
         */
        public final void bindBackButton() {
            Button button = (Button)this.activity.findViewById(R.id.button_back);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    SfaSolutionList.this.finish();
                }
            });
        }

        /**
         * Opens the filter screen for a result with request code 0. Its reply reaches
         * onActivityResult, where RESULT_OK reloads from page 1.
         */
        public final void bindFilterButton() {
            Button button = (Button)this.activity.findViewById(R.id.button_filter);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent intent = new Intent(
                        SfaSolutionList.this,
                        SfaSolutionFilterCondition.class
                    );
                    getCommonData().startActivityForResultChecked(
                        SolutionListPresenter.getActivity(SolutionListPresenter.this),
                        intent,
                        0,
                        true
                    );
                }
            });
        }

        @SuppressLint("InflateParams")
        public final View createFooter() {
            LayoutInflater inflater = (LayoutInflater)SfaSolutionList.this.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE
            );
            // Inflated with a null parent because showList attaches the view to the ListView
            // through addFooterView.
            View footer = inflater.inflate(R.layout.common_footer, null);
            Button footerButton = (Button)footer.findViewById(R.id.btn_footer);
            String button = "次のソリューション";
            footerButton.setText(button);
            footerButton.setOnClickListener(new PageButtonListener(false));
            return footer;
        }

        @SuppressLint("InflateParams")
        public final View createHeader() {
            LayoutInflater inflater = (LayoutInflater)SfaSolutionList.this.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE
            );
            View header = inflater.inflate(R.layout.common_header, null);
            Button headerButton = (Button)header.findViewById(R.id.btn_header);
            String button = "前のソリューション";
            headerButton.setText(button);
            headerButton.setOnClickListener(new PageButtonListener(true));
            return header;
        }

        /**
         * Fills the list from result. parseStream always assigns a new parser before any of its
         * branches, and showContent calls this method only after its own result check passes or a
         * stop was requested.
         */
        public final void showList() {
            ListView listView = (ListView)this.activity.findViewById(R.id.sfa_solution_list);
            TextView empty = (TextView)this.activity.findViewById(R.id.sfa_solution_list_empty);

            int rowCount = result.getSolutionCount();

            // A stop takes priority over the row count. The flag is cleared here, after
            // showContent has already used it to keep the fixed title.
            if (SfaSolutionList.isStopRequested()) {
                listView.setVisibility(View.GONE);
                empty.setVisibility(View.VISIBLE);
                empty.setText(this.activity.getString(R.string.common_stoprequest));
                SfaSolutionList.setStopRequested(false);
            } else if (rowCount == 0) {
                listView.setVisibility(View.GONE);
                empty.setVisibility(View.VISIBLE);
                empty.setText(this.activity.getString(R.string.common_notfound));
            } else {
                listView.setVisibility(View.VISIBLE);
                empty.setVisibility(View.GONE);

                ArrayList<TopicItem> items = new ArrayList<TopicItem>();
                for (int i = 0; i < result.getSolutionCount(); i++) {
                    TopicItem item = new TopicItem();
                    item.setTitle(result.getSolution(i).getSolutionName());
                    // The prefix is added only when the status is non-empty, so an empty status
                    // leaves the summary blank.
                    String status = result.getSolution(i).getStatusName();
                    if (!status.equals("")) {
                        status = "状況 : " + status;
                    }
                    item.setSummary(status);
                    item.setDetail("作成者 : " + result.getSolution(i).getCreateUserName());
                    item.setNote(
                        "最終更新日時 : "
                            + getCommonData().insertSeparators(
                            result.getSolution(i).getUpdatedAt(), 
                            "/", 
                            "/", 
                            " ", 
                            ":", 
                            ":", 
                            ""
                        )
                    );
                    // The id is stored in the item's label so the click handler can read it back
                    // without going through result.
                    item.setLabel(result.getSolution(i).getSolutionId());
                    items.add(item);
                    // A comma goes only before the second and later ids, so the joined string has
                    // no leading separator.
                    if (this.selectedIds.length() > 0) {
                        this.selectedIds.append(",");
                    }
                    this.selectedIds.append(result.getSolution(i).getSolutionId());
                }

                // The previous-page header appears only past page 1, and the next-page footer only
                // when the parser reports another page. Both are added before setAdapter, as older
                // Android releases require. Each showContent call creates a new ListView through
                // setContentView, so headers and footers do not pile up across reloads.
                int pageNumber = getCommonData().parseIntOrDefault(
                    getPage(),
                    0
                );
                if (pageNumber > 1) {
                    listView.addHeaderView(createHeader());
                }
                if (result.isNextPage()) {
                    listView.addFooterView(createFooter());
                }

                TopicListAdapter listAdapter = new TopicListAdapter(
                    this.activity, 
                    R.layout.sfa_solution_list_item, 
                    R.id.sfa_solution_list_item_title, 
                    R.id.sfa_solution_list_item_status,
                    R.id.sfa_solution_list_item_create,
                    R.id.sfa_solution_list_item_update,
                    items
                );
                listView.setAdapter(listAdapter);
                listView.setSelector(new PaintDrawable(
                    androidx.core.content.res.ResourcesCompat.getColor(getResources(), R.color.darkgray, null)
                ));
                listView.setOnItemClickListener(
                    new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(
                            AdapterView<?> adapterView, 
                            View view, 
                            int position, 
                            long id
                        ) {
                            // getItemAtPosition on the ListView takes the header row into account
                            // when one was added, so position maps to the right TopicItem.
                            ListView listView = (ListView)adapterView;
                            TopicItem item = (TopicItem)listView.getItemAtPosition(position);
                            String solutionId = item.getLabel();
                            // The detail screen gets the clicked id plus the comma-joined ids of
                            // every row on this page.
                            Intent intent = new Intent(
                                SfaSolutionList.this,
                                SfaSolutionView.class
                            );
                            intent.putExtra("SolutionId", solutionId);
                            intent.putExtra(
                                "SolutionIds",
                                SolutionListPresenter.getSelectedIds(SolutionListPresenter.this).toString()
                            );
                            getCommonData().startActivityForResultChecked(
                                getActivity(SolutionListPresenter.this),
                                intent,
                                0,
                                true
                            );
                        }
                    }
                );
            }
        }

        public final void showContent() {
            // Without a stop, a missing result or an empty display title counts as a failed load.
            // The message from parseStream is shown on the error page, and idle is released so the
            // user can retry. For statuses 2 and 10 the list parser never ran, so this check
            // decides what they show.
            if (
                !SfaSolutionList.isStopRequested()
                && (
                    result == null
                    || result.getDisplayTitle().equals("")
                )
            ) {
                getCommonData().showErrorPage(
                    this.activity, 
                    getCommonData().getResultCode(), 
                    "ソリューション", 
                    message
                );
                getCommonData().onLoginResult(4, "データ取得エラー", message);
                this.idle = true;
            } else {
                // Cleared before showList so that ids from an earlier page are not carried into
                // this one.
                this.selectedIds.setLength(0);
                this.activity.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                );
                // Replaces the blank layout set in onCreate; the view lookups in bindBackButton,
                // bindFilterButton and showList depend on this layout and must come after it.
                this.activity.setContentView(R.layout.sfa_solution_list);
                String label = "ソリューション一覧";
                // On a stop the fixed label is kept, because parseStream emptied the parser.
                if (!SfaSolutionList.isStopRequested()) {
                    label = result.getDisplayTitle();
                }
                getCommonData().setNaviContents(
                    this.activity,
                    BitmapFactory.decodeResource(
                        this.activity.getResources(),
                        R.drawable.icon_sfa_solution
                    ),
                    label,
                    0
                );
                // The first listener returns to SfaHome with FLAG_ACTIVITY_CLEAR_TOP; the second
                // reloads from page 1.
                getCommonData().setNaviListeners(
                    this.activity,
                    new View.OnClickListener() {
                        public void onClick(View view) {
                            Intent intent = new Intent(
                                SfaSolutionList.this,
                                SfaHome.class
                            );
                            intent.setFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TOP
                            );
                            getCommonData().startActivityForResultChecked(
                                SolutionListPresenter.getActivity(SolutionListPresenter.this),
                                intent,
                                0,
                                true
                            );
                        }
                    },
                    new View.OnClickListener() {
                        public void onClick(View view) {
                            getPresenter(SfaSolutionList.this).setPage("1");
                            reload(SolutionListPresenter.this);
                        }
                    }
                );
    
                bindBackButton();
                bindFilterButton();
                showList();
    
                // idle is released only after the whole screen is built, so taps made during
                // layout cannot start another load.
                this.idle = true;
            }
        }

        public void setPage(String page) {
            this.page = page;
        }

        /**
         * Runs on the task's worker thread. It maps the HTTP result code to a status, fills result
         * and message, and closes the stream. checkResponse and showContent later read result and
         * message on the UI thread from onPostExecute.
         */
        public final int parseStream(InputStream inputStream) {
            int status = getCommonData().mapResultCode(
                this.activity, 
                getCommonData().getResultCode()
            );
            // A new parser and the default message are set first, so every branch leaves result
            // non-null and message set.
            this.result = new SolutionListParser();
            this.message = this.activity.getText(R.string.msg_data_default).toString();
            // Statuses 2, 10 and 7 carry a server message instead of a list
            if (SfaSolutionList.isStopRequested()) {
                // On a stop the mapped status is kept and the list is emptied, so checkResponse
                // passes and showList shows the stop text.
                this.result.clearSolutions();
            } else if (inputStream == null) {
                // A missing stream becomes -1, which makes checkResponse show the emsg_1001 error
                // page.
                status = -1;
            } else if (
                status == 2
                || status == 10
            ) {
                XmlParser parser = new XmlParser();
                this.message = getCommonData().urlDecode(
                    parser.parseText(inputStream, "UTF-8", "result", "message")
                );
            } else if (status == 7) {
                XmlParser parser = new XmlParser();
                this.message = getCommonData().urlDecode(
                    parser.parseText(inputStream, "UTF-8", "result", "message")
                );
            } else {
                // A parse failure also becomes -1.
                if (!this.result.parse(getCommonData(), inputStream)) {
                    status = -1;
                }
            }
            // The stream is closed here once the status is decided, whichever branch ran; a
            // failure to close is only logged.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException exception) {
                    exception.printStackTrace();
                }
            }
            return status;
        }

        // Returns true when the list may be shown; otherwise an error has been shown
        public final boolean checkResponse(int status) {
            // A stop always passes, so that the screen can show the stop message.
            if (SfaSolutionList.isStopRequested()) {
                return true;
            } else if (status == 8) {
                getCommonData().showErrorPage(
                    this.activity,
                    getCommonData().getResultCode(),
                    getText(R.string.emsg_0000).toString(),
                    getText(R.string.emsg_1000).toString()
                );
                return false;
            } else if (status == 4) {
                String message = getText(R.string.emsg_0002).toString();
                showErrorMessage(message);
                return false;
            } else if (
                status == 2
                || status == 10
            ) {
                return true;
            } else if (status == 7) {
                String error = this.message;
                showErrorMessage(error);
                return false;
            } else if (status != -1) {
                return true;
            } else {
                getCommonData().showErrorPage(
                    this.activity,
                    getCommonData().getResultCode(),
                    getText(R.string.emsg_0000).toString(),
                    getText(R.string.emsg_1001).toString()
                );
                return false;
            } 
        }
    }

    /**
     * Runs one list request: a progress dialog on the UI thread, the fetch and parse on a worker
     * thread, then rendering back on the UI thread.
     */
    @SuppressLint("StaticFieldLeak")
    public class SolutionLoadTask extends AsyncTask<String, Integer, Integer> implements DialogInterface.OnCancelListener {
        public String url = null;
        public Activity activity = null;
        public ProgressDialog progressDialog = null;
        /**
         * Cleared by onCancelled so that a cancelled task does not render.
         */
        public boolean active = true;

        public static ProgressDialog getProgressDialog(SolutionLoadTask task) {
            return task.progressDialog;
        }

        public SolutionLoadTask(Activity activityArg, String urlArg) {
            this.activity = activityArg;
            this.url = urlArg;
        }

        @Override
        public Integer doInBackground(String... params) {
            // params must hold the three values load passes. LinkedHashMap keeps project_id,
            // search_string and page in insertion order.
            LinkedHashMap<String, String> requestParams = new LinkedHashMap<String, String>();
            requestParams.put("project_id", params[0]);
            requestParams.put("search_string", params[1]);
            requestParams.put("page", params[2]);

            InputStream inputStream = getCommonData().fetchStreamWithRetry(
                this.activity,
                getPageCounter(),
                this.url,
                requestParams,
                3
            );
            // Stays -1 when there is no presenter, in which case the stream is not parsed.
            int status = -1;
            if (getPresenter(SfaSolutionList.this) != null) {
                status = SolutionListPresenter.parseResponse(getPresenter(SfaSolutionList.this), inputStream);
            }
            // The shared PageInfo is disconnected only after parseStream has read and closed the
            // stream.
            getPageCounter().disconnect();

            return status;
        }

        @Override
        public void onPostExecute(Integer status) {
            if (this.active) {
                if (getPresenter(SfaSolutionList.this) != null && SolutionListPresenter.isReadyToRender(getPresenter(SfaSolutionList.this), status)) {
                    SolutionListPresenter.render(getPresenter(SfaSolutionList.this));
                } else if (getPresenter(SfaSolutionList.this) != null) {
                    getPresenter(SfaSolutionList.this).idle = true;
                }
                if (this.progressDialog != null) {
                    this.progressDialog.dismiss();
                }
            }
        }

        @Override
        public void onCancel(DialogInterface dialogInterface) {
            Runnable runnable = new Runnable() {
                public void run() {
                    getCommonData().disconnectHttp(getPageCounter());
                }
            };
            new Thread(runnable).start();
            SfaSolutionList.setStopRequested(true);
        }

        @Override
        public void onCancelled() {
            this.active = false;
            if (this.progressDialog != null) {
                this.progressDialog.dismiss();
            }
        }

        @Override
        public void onPreExecute() {

            // The dialog can be ended by its Stop button or by being cancelled, and both paths go
            // through onCancel.
            this.progressDialog = new ProgressDialog(this.activity);
            this.progressDialog.setMessage(
                SfaSolutionList.this.getText(
                    R.string.msg_nowloading
                ).toString()
            );
            this.progressDialog.setButton(
                DialogInterface.BUTTON_NEGATIVE,
                "停止",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        SolutionLoadTask.this.onCancel(dialog);
                        if (SolutionLoadTask.getProgressDialog(SolutionLoadTask.this) != null) {
                            SolutionLoadTask.getProgressDialog(SolutionLoadTask.this).dismiss();
                        }
                    }
                }
            );
            this.progressDialog.setCancelable(true);
            this.progressDialog.setOnCancelListener(this);
            this.progressDialog.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean isError = false;
        String message = "";
        if (data != null) {
            LoginSession data2 = (LoginSession) data.getSerializableExtra("LibCommon");
            // A returned session replaces the static one, so later requests use it.
            if (data2 != null) {
                commonData = data2;
            }
            if (data.getCharSequenceExtra("ErrorMsg") != null) {
                message = data.getCharSequenceExtra("ErrorMsg").toString();
            }
            // Without data there is no error and the message stays empty.
            isError = data.getBooleanExtra("LogoutFlag", false);
        }
        if (this.presenter != null) {
            // A logout flag ends this screen too, through showError. Otherwise RESULT_OK (-1)
            // reloads from page 1, and any other result code leaves the list as it is.
            if (isError) {
                SolutionListPresenter.showError(this.presenter, message);
            } else if (resultCode == -1) {
                this.presenter.setPage("1");
                SolutionListPresenter.reload(this.presenter);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // This blank layout stays until showContent sets the list layout.
        setContentView(R.layout.noview);

        Intent intent = getIntent();
        // The session is read before the presenter is built, because the constructor puts it into
        // the default result.
        commonData = (LoginSession)intent.getSerializableExtra(
            "LibCommon"
        );
        if (pageCounter == null) {
            pageCounter = new PageInfo(0, 0, 0);
        }
        if (this.presenter == null) {
            this.presenter = new SolutionListPresenter(this);
        }
        // Without a session the screen ends at once as a logout with emsg_0002.
        if (commonData == null) {
            String message = getText(R.string.emsg_0002).toString();
            SolutionListPresenter.showError(this.presenter, message);
        } else {
            this.presenter.setPage("1");
            SolutionListPresenter.reload(this.presenter);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.basis, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back cancels the running load before the default handling closes the activity, so the
        // task gets onCancelled instead of rendering.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (this.loadTask != null) {
                this.loadTask.cancel(true);
            }
            this.loadTask = null;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Reload restarts at page 1. Logout clears the SSO cookie and domain, then ends the screen
        // as a logout with an empty message. Every item returns true, including items not handled
        // here.
        switch (item.getItemId()) {
        case R.id.menu_reload:
            if (this.presenter != null) {
                this.presenter.setPage("1");
                SolutionListPresenter.reload(this.presenter);
            }
            break;
        case R.id.menu_logout:
            if (this.presenter != null) {
                getCommonData().saveSsoCookie(
                    SolutionListPresenter.getActivity(this.presenter),
                    ""
                );
                getCommonData().saveSsoDomain(
                    SolutionListPresenter.getActivity(this.presenter),
                    ""
                );
                SolutionListPresenter.showError(this.presenter, "");
            }
            break;
        }
        return true;
    }
}
