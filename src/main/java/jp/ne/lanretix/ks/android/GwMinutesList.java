/*
 * Shows a paged, keyword-searchable list of minutes fetched from the server and opens a detail
 * screen for a tapped row. onCreate takes the session from the launching intent, creates the
 * controller and starts a load of page 1. MinutesListController.load cancels any earlier fetch and
 * runs a MinutesFetchTask with the current page and keyword. In the background, the task posts
 * these, and readResponse parses the reply into the controller's result. onPostExecute then passes
 * the result code to handleResultCode, and only when that returns true does renderContent rebuild
 * the screen. The controller's loading flag blocks a new load from its start until renderContent
 * finishes.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import app.form.LoginSession;
import app.form.XmlParser;
import androidx.core.content.res.ResourcesCompat;
import app.list.TextRowItem;
import app.list.ThreeTextListAdapter;
import app.xml.Minutes;
import page.PageInfo;
import app.event.ProgressDialog;

public class GwMinutesList extends Activity {

    /**
     * Session taken from the launching intent or from a child screen's result; it is static, so
     * every instance shares it, and the nested classes read it through getLibCommon.
     */
    public static LoginSession libCommon;

    /**
     * The fetch in progress; each load replaces it, and the Back key cancels it.
     */
    public MinutesFetchTask fetchTask = null;

    /**
     * Connection and paging state passed to fetchStreamWithRetry and disconnected after each
     * fetch; onCreate creates it with zeros only when it is still null, so it outlives a single
     * instance.
     */
    public static PageInfo pagingState;

    /**
     * Created once in onCreate; onActivityResult returns early and the menu handlers do nothing
     * while it is null.
     */
    public MinutesListController controller = null;

    /**
     * Static accessors used by the nested controller and task to reach the activity's fields.
     */
    public static MinutesFetchTask getFetchTask(GwMinutesList gwMinutesList) {
        return gwMinutesList.fetchTask;
    }

    public static MinutesListController getController(GwMinutesList gwMinutesList) {
        return gwMinutesList.controller;
    }

    public static void setFetchTask(GwMinutesList gwMinutesList, MinutesFetchTask newValue) {
        gwMinutesList.fetchTask = newValue;
    }

    public static LoginSession getLibCommon() {
        return libCommon;
    }

    public static PageInfo getPagingState() {
        return pagingState;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reads the extras a child screen returned and decides between a logout and a reload.
        String errorMsg = "";
        boolean logoutMsg = false;

        // With no data no extras are read and logoutMsg stays false, so only the RESULT_OK reload
        // path can apply.
        if (data != null) {
            LoginSession libCommon = (LoginSession) data.getSerializableExtra("LibCommon");
            if (libCommon != null) {
                // A session is replaced only when one came back, so a child that returns none
                // keeps the current session.
                this.libCommon = libCommon;
            }
            if (data.getCharSequenceExtra("ErrorMsg") != null) {
                errorMsg = data.getCharSequenceExtra("ErrorMsg").toString();
            }
            if (data.getCharSequenceExtra("resultMessage") != null) {
                String resultMessage = data.getCharSequenceExtra("resultMessage").toString();
                // An empty message shows no toast.
                if (!resultMessage.equals("")) {
                    Toast.makeText(this, resultMessage, Toast.LENGTH_SHORT).show();
                }
            }
            logoutMsg = data.getBooleanExtra("LogoutFlag", false);
        }

        if (controller == null) {
            return;
        }

        // The logout flag wins over resultCode: its message goes to showError, which ends the
        // session, and otherwise RESULT_OK reloads from page 1.
        if (logoutMsg) {
            MinutesListController.showErrorStatic(controller, errorMsg);
        } else if (resultCode == RESULT_OK) {
            MinutesListController.updatePage(controller, "1");
            MinutesListController.startLoad(controller);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Placeholder layout until the first renderContent swaps in the list layout.
        setContentView(R.layout.noview);

        Intent i = getIntent();
        this.libCommon = (LoginSession) i.getSerializableExtra("LibCommon");

        // Keeps an existing paging state from an earlier instance rather than resetting it.
        if (pagingState == null) {
            pagingState = new PageInfo(0, 0, 0);
        }

        if (controller == null) {
            controller = new MinutesListController(this);
        }

        // Without a session no fetch starts; showError reports the emsg_0002 text instead.
        if (libCommon == null) {
            MinutesListController.showErrorStatic(controller, this.getText(R.string.emsg_0002).toString());
        } else {
            // The first load uses page 1 and the still-empty keyword.
            MinutesListController.updatePage(controller, "1");
            MinutesListController.startLoad(controller);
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
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK :
                // Cancels the fetch in progress with interruption and drops the reference before
                // the default Back handling, which then finishes the screen; the task's
                // onCancelled dismisses its dialog.
                if (fetchTask != null) {

                    fetchTask.cancel(true);
                }
                fetchTask = null;
                break;
            default :
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Logout saves empty strings over the stored cookie and domain, then calls showError
            // with no message so the session is cleared and a logout result is set.
            case R.id.menu_logout :
                if (controller != null) {
                    getLibCommon().saveSsoCookie(MinutesListController.getActivity(controller), "");
                    getLibCommon().saveSsoDomain(MinutesListController.getActivity(controller), "");
                    MinutesListController.showErrorStatic(controller, "");
                }
                break;
            // Reload always restarts from page 1 with the current keyword.
            case R.id.menu_reload :
                if (controller != null) {
                    MinutesListController.updatePage(controller, "1");
                    MinutesListController.startLoad(controller);
                }
                break;
        }
        // Returns true for every item, matched or not.
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Hide the soft keyboard for the keyword field
        InputMethodManager input = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyword field exists only after renderContent has set the list layout; before that
        // the lookup gives null and nothing is done.
        EditText keyword = (EditText) findViewById(R.id.gw_minutes_list_keyword);
        if (keyword != null) {
            keyword.clearFocus();
            input.hideSoftInputFromWindow(keyword.getWindowToken(), 0);
        }
    }

    /**
     * Holds the list screen's state (page, keyword, parsed result, row data) and handles loading,
     * parsing, result-code handling and rendering.
     */
    public class MinutesListController {

        public Activity activity;
        /**
         * Kept as a string because it is posted as-is; parseIntOrDefault turns it into a number
         * for navigation.
         */
        public String page = "1";
        public String url = null;
        public String errorMsg = "";
        /**
         * Comma-separated ids of the rows on the current page in list order, passed to the detail
         * screen.
         */
        public StringBuilder minutesIds = new StringBuilder();
        /**
         * Replaced by readResponse on each fetch and read by renderContent.
         */
        public Minutes result = new Minutes();
        public String keyword = "";
        public ThreeTextListAdapter adapter = null;
        public List<TextRowItem> items = null;
        /**
         * True when a new load may start; load sets it false and renderContent sets it back.
         */
        public boolean loading = true;

        /**
         * Presets a RESULT_OK result with no logout and the current session, so finishing without
         * another setResult returns that.
         */
        public MinutesListController(Activity activity) {
            this.activity = activity;
            Intent returnIntent = new Intent();
            returnIntent.putExtra("LogoutFlag", false);
            returnIntent.putExtra("ErrorMsg", "");
            returnIntent.putExtra("LibCommon", getLibCommon());
            activity.setResult(RESULT_OK, returnIntent);
        }

        public static Activity getActivity(MinutesListController controller) {
            return controller.activity;
        }

        public static StringBuilder getMinutesIds(MinutesListController controller) {
            return controller.minutesIds;
        }

        public static String getPage(MinutesListController controller) {
            return controller.page;
        }

        public static void setKeyword(MinutesListController controller, String newValue) {
            controller.keyword = newValue;
        }

        public static void startLoad(MinutesListController controller) {
            controller.load();
        }

        public static void showErrorStatic(MinutesListController controller, String text) {
            controller.showError(text);
        }

        public static void render(MinutesListController controller) {
            controller.renderContent();
        }

        public static void updatePage(MinutesListController controller, String newValue) {
            controller.setPage(newValue);
        }

        public static int parseResponse(MinutesListController controller, InputStream stream) {
            return controller.readResponse(stream);
        }

        public static boolean handleResult(MinutesListController controller, int resultCode) {
            return controller.handleResultCode(resultCode);
        }

        public final void load() {
            if (loading) {
                loading = false;
                LoginSession libCommon = getLibCommon();

                // Any nonzero value from isLoggedOut counts as logged out: showError runs and no
                // fetch starts.
                if (libCommon.isLoggedOut(activity) != 0) {
                    showError("");
                    return;
                }

                // Cancels an earlier fetch so two replies cannot both update result.
                if (getFetchTask(GwMinutesList.this) != null) {
                    getFetchTask(GwMinutesList.this).cancel(true);
                }
                setFetchTask(GwMinutesList.this, null);

                // The list URL comes from a string resource made absolute by the session's
                // buildUrl.
                String relativeUrl = getLibCommon().buildUrl(
                        activity.getText(R.string.url_gw_minutes_list).toString());
                url = relativeUrl;
                setFetchTask(GwMinutesList.this, new MinutesFetchTask(activity, url));
                // The order matters: doInBackground reads page as params[0] and keyword as
                // params[1].
                getFetchTask(GwMinutesList.this).execute(page, keyword);
            }
        }

        public final void showError(String message) {
            // Without a session, uses the static logout result with a null session; otherwise
            // clears all session data first, then sets the logout result carrying the session and
            // message.
            if (getLibCommon() == null) {
                LoginSession.setLogoutResult(activity, null, message);
                return;
            }
            getLibCommon().clearAllSessionData(activity);
            getLibCommon().setLogoutResult(activity, getLibCommon(), message);
        }

        @SuppressLint("InflateParams")
        public final View createFooter() {
            LayoutInflater orangeArrowInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View footerView = orangeArrowInflater.inflate(R.layout.common_footer, null);
            Button footerButton = (Button) footerView.findViewById(R.id.btn_footer);
            footerButton.setText("\u6b21\u306e\u8b70\u4e8b\u9332");
            // The footer moves to the next page; see PageNavListener.
            footerButton.setOnClickListener(new PageNavListener(false));
            return footerView;
        }

        @SuppressLint("InflateParams")
        public final View createHeader() {
            LayoutInflater orangeArrowInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View headerView = orangeArrowInflater.inflate(R.layout.common_header, null);
            Button headerButton = (Button) headerView.findViewById(R.id.btn_header);
            headerButton.setText("\u524d\u306e\u8b70\u4e8b\u9332");
            // The header moves to the previous page.
            headerButton.setOnClickListener(new PageNavListener(true));
            return headerView;
        }

        public final void fillItems() {
            // Turns each parsed entry into a row and records its id. Null entries and entries with
            // an empty id are skipped. items must already be a list, which renderContent sets just
            // before the call.
            for (Minutes.MinuteEntry minute : result.getMinutes()) {
                if (minute == null) {
                    continue;
                }
                String minutesId = minute.getMinutesId();

                if (minutesId.equals("")) {
                    continue;
                }

                // Passes the raw creation value with six separators, the last one empty, to format
                // it for display.
                String createdAt = getLibCommon().insertSeparators(
                        minute.getCreatedAt(),
                        "/", "/", " ", ":", ":", "");

                TextRowItem row = new TextRowItem();
                row.setFirstText(minute.getName());
                row.setSecondText(minute.getCreatedBy());
                row.setThirdText(createdAt);
                // The id is kept in the fourth text so the click listener can read it back from
                // the row.
                row.setFourthText(minute.getMinutesId());
                items.add(row);

                // Commas only go between ids: "12" then "15" gives "12,15".
                if (minutesIds.length() > 0) {
                    minutesIds.append(",");
                }
                minutesIds.append(minute.getMinutesId());
            }
        }

        public final void bindSearch() {
            Button searchButton = (Button) activity.findViewById(R.id.gw_minutes_list_search);
            // A search reads the field's current text, stores it as the keyword and reloads from
            // page 1.
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditText keywordBox = (EditText) getActivity(MinutesListController.this).findViewById(R.id.gw_minutes_list_keyword);
                    setKeyword(MinutesListController.this, keywordBox.getText().toString());
                    updatePage(MinutesListController.this, "1");
                    startLoad(MinutesListController.this);
                }
            });
        }

        public final void restoreKeyword() {
            EditText currentKeyword = (EditText) activity.findViewById(R.id.gw_minutes_list_keyword);
            // setContentView creates an empty field, so a stored keyword is written back and stays
            // visible across page changes; an empty keyword leaves the field blank.
            if (!keyword.equals("")) {
                currentKeyword.setText(keyword);
            }
        }

        public final void renderContent() {
            // A null result shows an error page and reports code 4 to onLoginResult instead of
            // rendering.
            if (result == null) {
                getLibCommon().showErrorPage(activity,
                        getLibCommon().getResultCode(), "\u30c7\u30fc\u30bf\u53d6\u5f97\u30a8\u30e9\u30fc", errorMsg);
                getLibCommon().onLoginResult(
                        4,
                        "\u30c7\u30fc\u30bf\u53d6\u5f97\u30a8\u30e9\u30fc",
                        errorMsg);
            } else {
                // Cleared before fillItems so the ids cover only the page being rendered.
                minutesIds.setLength(0);
                // Inflates a fresh layout on each render, so listeners, header and footer are
                // bound to new views and do not pile up.
                activity.setContentView(R.layout.gw_minutes_list);
                getLibCommon().setNaviContents(activity, BitmapFactory.decodeResource(getResources(), R.drawable.icon_gw_minutes), result.getDisplayTitle(), 0);

                // The first listener opens GwHome with CLEAR_TOP; the second reloads page 1.
                getLibCommon().setNaviListeners(activity, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(GwMinutesList.this, GwHome.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        getLibCommon().startActivityForResultChecked(getActivity(MinutesListController.this), intent, 0, true);
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updatePage(getController(GwMinutesList.this), "1");
                        startLoad(MinutesListController.this);
                    }
                });

                Button backButton = (Button) activity.findViewById(R.id.button_back);
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Back returns RESULT_CANCELED with the session, overriding the RESULT_OK
                        // preset from the constructor.
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("LogoutFlag", false);
                        returnIntent.putExtra("ErrorMsg", "");
                        returnIntent.putExtra("LibCommon", getLibCommon());
                        getActivity(MinutesListController.this).setResult(Activity.RESULT_CANCELED, returnIntent);
                        getActivity(MinutesListController.this).finish();
                    }
                });

                restoreKeyword();

                bindSearch();

                ListView listView = (ListView) activity.findViewById(R.id.gw_minutes_list);

                // An empty page hides the list and shows the empty-message view; no rows, header
                // or footer are built.
                if (result.getMinuteCount() == 0) {
                    listView.setVisibility(View.GONE);
                    TextView emptyMessage = (TextView) activity.findViewById(R.id.gw_minutes_list_empty);
                    emptyMessage.setVisibility(View.VISIBLE);
                } else {
                    items = new ArrayList<TextRowItem>();

                    fillItems();

                    // Link to the previous page after the first one
                    if (getLibCommon().parseIntOrDefault(page, 0) > 1) {
                        listView.addHeaderView(createHeader());
                    }
                    // Link to the next page when there is one
                    if (result.hasNextPage()) {
                        listView.addFooterView(createFooter());
                    }

                    // The adapter is given the row layout and three view ids for title, user and
                    // date, along with the filled items.
                    adapter = new ThreeTextListAdapter(
                            activity,
                            R.layout.gw_minutes_list_line,
                            R.id.gw_minutes_list_title,
                            R.id.gw_minutes_list_username,
                            R.id.gw_minutes_list_created_date,
                            items);
                    listView.setAdapter(adapter);
                    listView.setSelector(new PaintDrawable(ResourcesCompat.getColor(getResources(), R.color.darkgray, null)));

                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Reads the row through the ListView, not items, so positions shifted
                            // by a header view still map to the right row.
                            TextRowItem currentItem = (TextRowItem) ((ListView) parent).getItemAtPosition(position);
                            String minutesId = currentItem.getFourthText();

                            Intent intent = new Intent(GwMinutesList.this, GwMinutesView.class);
                            intent.putExtra("MinutesId", minutesId);
                            intent.putExtra("MinutesIds", getMinutesIds(MinutesListController.this).toString());
                            getLibCommon().startActivityForResultChecked(getActivity(MinutesListController.this), intent, 0, true);
                        }
                    });
                }
            }
            // Reopens load after any render, whether it took the error path or not.
            loading = true;
        }

        public final void setPage(String newPage) {
            page = newPage;
        }

        /**
         * Runs on the background thread from doInBackground. It maps the session's result code,
         * sets result to a new empty Minutes and fills either errorMsg or result from the stream.
         */
        public final int readResponse(InputStream stream) {
            int resultCode = getLibCommon().mapResultCode(activity, getLibCommon().getResultCode());
            result = new Minutes();
            if (stream == null) {
                // With no stream the code becomes -1, which handleResultCode shows as an error
                // page.
                resultCode = -1;
            } else {
                XmlParser parser = null;
                switch (resultCode) {
                    // These result codes carry a message instead of the list
                    case 2 :
                    case 10 :
                    case 7 :
                        parser = new XmlParser();
                        // For these codes the reply is read for a message element under result and
                        // stored URL-decoded in errorMsg; result stays empty.
                        errorMsg = getLibCommon().urlDecode(parser.parseText(stream, "UTF-8", "result", "message"));
                        break;
                    default :
                        // Any other code parses the minutes list, and a failed parse turns the
                        // code into -1.
                        if (!result.parseMinutes(getLibCommon(), stream)) {
                            resultCode = -1;
                        }
                        break;
                }

            }
            // The stream is closed whichever branch ran; a close failure is only printed and does
            // not change the returned code.
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return resultCode;
        }

        /**
         * Returns true when the list should be rendered. -1 and 8 show error pages with different
         * messages, 4 ends the session with emsg_0002, and 7 ends it with the server's message
         * stored by readResponse. 2, 10 and any other code render.
         */
        public final boolean handleResultCode(int result) {
            switch (result) {
                case -1 :
                    getLibCommon().showErrorPage(activity, getLibCommon().getResultCode(), getText(R.string.emsg_0000).toString(), getText(R.string.emsg_1001).toString());
                    return false;
                case 2 :
                    return true;
                case 4 :
                    showError(getText(R.string.emsg_0002).toString());
                    return false;
                case 10 :
                    return true;
                case 7 :
                    showError(errorMsg);
                    return false;
                case 8 :
                    getLibCommon().showErrorPage(activity, getLibCommon().getResultCode(), getText(R.string.emsg_0000).toString(), getText(R.string.emsg_1000).toString());
                    return false;
                default :
                    return true;
            }
        }

        /**
         * Header and footer click handler that changes the page number by one and reloads.
         */
        public class PageNavListener implements View.OnClickListener {

            public boolean isHeader;

            public PageNavListener(boolean isHeader) {
                this.isHeader = isHeader;
            }

            @Override
            public void onClick(View v) {

                String currentPage = getPage(MinutesListController.this);
                int pageNumber = getLibCommon().parseIntOrDefault(currentPage, 0);

                // The header decrements but never below 1 (page 2 gives 1, page 1 stays 1). The
                // footer increments only a positive page (page 2 gives 3). An unparseable page
                // reads as 0 and stays 0 in both cases.
                if (isHeader) {
                    if (pageNumber > 1) {
                        pageNumber--;
                    }
                } else {
                    if (pageNumber > 0) {
                        pageNumber++;
                    }
                }
                updatePage(MinutesListController.this, String.valueOf(pageNumber));
                startLoad(MinutesListController.this);
            }
        }
    }

    /**
     * Fetches and parses one page off the UI thread, then hands the result code to the controller
     * on the UI thread.
     */
    @SuppressLint("StaticFieldLeak")
    public class MinutesFetchTask extends AsyncTask<String, Integer, Integer> {
        public ProgressDialog progressDialog = null;
        public Activity activity;
        public String url;

        public MinutesFetchTask(Activity activity, String url) {
            this.activity = activity;
            this.url = url;
        }

        @Override
        public Integer doInBackground(String... params) {
            // Insertion order is kept, so "page" is posted before "search_string".
            LinkedHashMap<String, String> postParams = new LinkedHashMap<String, String>();
            postParams.put("page", params[0]);
            postParams.put("search_string", params[1]);
            // Fetches with up to 3 tries, using the shared paging state.
            InputStream is = getLibCommon().fetchStreamWithRetry(activity,
                    getPagingState(), url, postParams, 3);

            // Stays -1 if the controller is gone, so no parse happens.
            int result = -1;
            if (getController(GwMinutesList.this) != null) {
                result = MinutesListController.parseResponse(getController(GwMinutesList.this), is);
            }

            // Disconnects only after readResponse has consumed and closed the stream.
            getPagingState().disconnect();
            return result;
        }

        @Override
        public void onPostExecute(Integer result) {
            // Runs on the UI thread: the controller decides from the code whether to render, and
            // the dialog is dismissed after rendering.
            if (getController(GwMinutesList.this) != null) {
                if (MinutesListController.handleResult(getController(GwMinutesList.this), result)) {
                    MinutesListController.render(getController(GwMinutesList.this));
                }
            }

            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }

        @Override
        public void onCancelled() {
            // A cancelled task never reaches onPostExecute, so nothing is rendered and only the
            // dialog is closed.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }

        @Override
        public void onPreExecute() {
            // Shown on the UI thread before the background work starts; onPostExecute or
            // onCancelled dismisses it.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(GwMinutesList.this.getText(R.string.msg_nowloading).toString());
            progressDialog.show();
        }
    }
}
