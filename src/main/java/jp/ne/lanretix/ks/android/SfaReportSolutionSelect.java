/*
 * Shows a paged, keyword-searchable list of solutions loaded from the server, and hands the chosen
 * solution's Id and Detail back to the calling activity as its result. onCreate takes the session
 * object from the launching intent and asks SolutionController to load page 1. The controller
 * starts a FetchTask. The task posts the keyword and page in the background, parses the response
 * through the controller, and then either builds the list screen or sends the result code down an
 * error path. The static session and page helper, the task field and the controller's ready flag
 * are shared by the activity, the controller and the task.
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
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.event.ProgressDialog;
import app.form.LoginSession;
import app.form.XmlParser;
import app.list.TopicItem;
import app.list.TopicListAdapter;
import page.PageInfo;
import app.xml.SolutionListParser;

public class SfaReportSolutionSelect extends Activity {
    /**
     * Created once with (0,0,0) when still null and shared by every FetchTask, which passes it to
     * the fetch call and disconnects it after each response is parsed.
     */
    private static PageInfo helper = null;
    /**
     * Static session used by the controller and the task; onCreate replaces it from the launching
     * intent, and onActivityResult replaces it when a child activity returns a non-null one.
     */
    private static LoginSession libCommon = null;
    /**
     * The FetchTask in flight, if any; it is cancelled before a new one starts and when Back is
     * pressed.
     */
    private FetchTask task = null;
    private SolutionController controller = null;

    /**
     * An error is shown only when the child set LogoutFlag; otherwise any returned ErrorMsg is
     * ignored. With no result intent nothing changes.
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {

        String errorMsg = "";
        boolean logoutFlag = false;
        if (data != null){
            LoginSession libTemp = (LoginSession)data.getSerializableExtra("LibCommon");
            if (libTemp != null){
                libCommon = libTemp;
            }

            if (data.getCharSequenceExtra("ErrorMsg") != null){
                errorMsg = data.getCharSequenceExtra("ErrorMsg").toString();
            }
            logoutFlag = data.getBooleanExtra("LogoutFlag", false);
        }

        if (controller != null && logoutFlag){
            controller.showError(errorMsg);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; the noview layout is a placeholder until buildScreen
        // installs the real layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.noview);

        Intent intent = getIntent();
        libCommon = (LoginSession) intent.getSerializableExtra("LibCommon");

        // The helper is static, so it is created only on the first onCreate and reused afterwards.
        if (helper == null){
            helper = new PageInfo(0,0,0);
        }

        if (controller == null){
            controller = new SolutionController(this);
        }

        // With no session, showError goes through showMessage's null branch, which records a
        // logout result with a null session.
        if (libCommon == null){
            controller.showError(getText(R.string.emsg_0002).toString());
        }else{
            // Pages are kept as strings; listeners turn them back into numbers with
            // parseIntOrDefault.
            controller.setPage("1");
            controller.startFetch();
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

        // Cancelling makes the task's onCancelled reset ready and dismiss the dialog; the key
        // still reaches super so the normal Back handling follows.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            if (task != null){
                task.cancel(true);
            }
            task = null;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The menu event is consumed with no action until a controller exists.
        if (controller == null){
            return true;
        }

        switch (item.getItemId()) {
        case R.id.menu_reload:
            controller.setPage("1");
            controller.startFetch();
            break;
        case R.id.menu_logout:
            // Saving empty strings clears the stored SSO cookie and domain; showError("") then
            // clears session data and sets the logout result through showMessage.
            libCommon.saveSsoCookie(controller.getActivity(), "");
            libCommon.saveSsoDomain(controller.getActivity(), "");
            controller.showError("");
            break;
        default:
            break;
        }

        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);
        // Before buildScreen installs the real layout the keyword box is not present, findViewById
        // returns null and nothing is done.
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        EditText editText = (EditText)findViewById(R.id.sfa_report_solution_select_keyword);

        if (editText != null){
            editText.clearFocus();
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /**
     * Holds the page, keyword and parsed list for the screen and drives each load: startFetch
     * starts a FetchTask, which calls parseResponse and handleResult and then showContent on
     * success.
     */
    private class SolutionController{
        private Activity activity = null;
        private String url = "";
        private String page = "";
        private String keyword = "";
        private String message = "";
        private SolutionListParser solutionList = null;
        private TopicListAdapter adapter = null;
        /**
         * True while no load is in progress; a load clears it and buildScreen, an error result or
         * task cancellation set it back.
         */
        private boolean ready = true;

        /**
         * Sets a default OK result with LogoutFlag false and the current session, so leaving
         * without choosing still returns the session; an item click later replaces this result.
         */
        public SolutionController(Activity context){
            this.activity = context;

            Intent intent = new Intent();
            intent.putExtra("LogoutFlag", false);
            intent.putExtra("ErrorMsg", "");
            intent.putExtra("LibCommon", SfaReportSolutionSelect.libCommon);
            activity.setResult(RESULT_OK, intent);
        }

        private class PageClickListener implements OnClickListener{

            private boolean isHeader = true;
            public PageClickListener(boolean header){
                isHeader = header;
            }
            @Override
            public void onClick(View v) {
                // The header button pages back, the footer button pages forward
                int pageNo = libCommon.parseIntOrDefault(SolutionController.this.getPage(), 0);
                // For example, page "3" becomes 2 from the header and 4 from the footer, while
                // page "1" stays 1 from the header and page 1 is loaded again.
                if (isHeader){
                    if (pageNo > 1){
                        pageNo--;
                    }
                }else{
                    if (pageNo > 0){
                        pageNo++;
                    }
                }
                SolutionController.this.assignPage(String.valueOf(pageNo));
                SolutionController.this.startFetch();
            }

        }

        public Activity getActivity(){
            return activity;
        }

        public void assignKeyword(String pro){
            keyword = pro;
        }

        public void assignPage(String page){
            this.page = page;
        }

        /**
         * These public methods are the entry points used by the activity, the listeners and
         * FetchTask; each one passes straight to a private worker.
         */
        public void startFetch(){
            fetchPage();
        }

        public void showError(String msg){
            showMessage(msg);
        }

        public void showContent(){
            buildScreen();
        }

        public int parseResponse(InputStream is){
            return parseStream(is);
        }

        public boolean handleResult(int result){
            return handleErrorCode(result);
        }

        private void fetchPage(){
            // Guards against overlapping fetches. ready is cleared here and set back to true when
            // the fetch ends or is cancelled, so until then every further startFetch call returns
            // without fetching.
            if (ready == false){
                return;
            }
            ready = false;

            // When the session reports a logout, showMessage("") clears session data and records
            // the logout result instead of loading.
            if (libCommon.isLoggedOut(activity) != 0){
                showMessage("");
                return;
            }

            // Any previous task is cancelled so only one task's response reaches the controller.
            if (task != null){
                task.cancel(true);
            }
            task = null;

            // The URL comes from a string resource expanded by the session; keyword and page are
            // passed in this order and read by doInBackground as params[0] and params[1].
            url = libCommon.buildUrl(activity.getText(R.string.url_sfa_solution_list).toString());
            task = new FetchTask(activity, url);
            task.execute(keyword, getPage());

        }

        private void buildScreen(){
            // A missing list or an empty display title counts as a failed load: the error page
            // shows the result code and the message from parseStream, and ready is reset so a
            // retry can start.
            if (solutionList == null || solutionList.getDisplayTitle().equals("")){
                libCommon.showErrorPage(activity, libCommon.getResultCode(), "ソリューション", message);
                libCommon.onLoginResult(4, "データ取得エラー", message);
                ready = true;
                return;
            }

            // The real layout replaces the placeholder here, so every findViewById in the bind
            // steps below depends on this call coming first.
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            activity.setContentView(R.layout.sfa_report_solution_select);
            libCommon.setNaviContents(activity, BitmapFactory.decodeResource(activity.getResources(),
                    R.drawable.icon_sfa_report), solutionList.getDisplayTitle(),
                    0);
            // The first listener opens SfaHome with CLEAR_TOP; the second reloads page 1 with the
            // current keyword.
            libCommon
                    .setNaviListeners(activity,
                            new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(SfaReportSolutionSelect.this, SfaHome.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    libCommon.startActivityForResultChecked(
                                        activity, intent, 0, true);
                                }
                            },
                            new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    SolutionController.this.setPage("1");
                                    SolutionController.this.startFetch();
                                }
                            });
            bindBackButton();
            fillKeyword();
            bindSearch();
            bindList();

            // ready is set only after the views and listeners are bound, so no new load starts
            // while the screen is being built.
            ready = true;
        }

        public String getPage() {
            return page;
        }

        public void setPage(String page) {
            this.page = page;
        }

        /**
         * Runs on the task's background thread. The result code is mapped from the session's last
         * result code, and solutionList and message are reset on each call so nothing from a
         * previous page remains. For codes 2, 7 and 10 the body is read as an error document and
         * the URL-decoded result/message text becomes message. Any other code parses the body as a
         * solution list, and a parse failure gives -1. A null stream also gives -1. Any non-null
         * stream is closed before returning.
         */
        private int parseStream(InputStream is){
            XmlParser xmlParser = null;
            int rc = libCommon.mapResultCode(activity, libCommon.getResultCode());

            solutionList = new SolutionListParser();
            message = activity.getText(R.string.msg_data_default).toString();

            if (is != null){
                // Error responses carry their message in the result element
                switch(rc){
                case 2:
                    xmlParser = new XmlParser();
                    message = libCommon.urlDecode(
                            xmlParser.parseText(is, "UTF-8", "result", "message"));
                    break;
                case 7:
                    xmlParser = new XmlParser();
                    message = libCommon.urlDecode(
                            xmlParser.parseText(is, "UTF-8", "result", "message"));
                    break;
                case 10:
                    xmlParser = new XmlParser();
                    message = libCommon.urlDecode(
                            xmlParser.parseText(is, "UTF-8", "result", "message"));
                    break;
                default:

                    if (!solutionList.parse(libCommon, is)){
                        rc = -1;
                    }
                    break;
                }

            }else{
                rc = -1;
            }
            if (is != null){
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return rc;
        }

        /**
         * Returns true, meaning showContent should run, for 2, 10 and any code not listed. For
         * example, 7 shows the server's message through showMessage and returns false; -1 and 8
         * show the error page with different fixed messages; 4 shows the session error message.
         */
        private boolean handleErrorCode(int rc){
            switch(rc){
            case -1:
                libCommon.showErrorPage(activity, libCommon.getResultCode(), SfaReportSolutionSelect.this.getText(R.string.emsg_0000).toString(), SfaReportSolutionSelect.this.getText(R.string.emsg_1001).toString());
                return false;
            case 4:
                String msg = SfaReportSolutionSelect.this.getText(R.string.emsg_0002).toString();
                showMessage(msg);
                return false;
            case 2:
                break;
            case 7:
                showMessage(message);
                return false;
            case 8:
                libCommon.showErrorPage(activity, libCommon.getResultCode(), SfaReportSolutionSelect.this.getText(R.string.emsg_0000).toString(), SfaReportSolutionSelect.this.getText(R.string.emsg_1000).toString());
                return false;
            case 10:
                break;
            default:
                break;
            }
            return true;
        }

        /**
         * With a session, all session data is cleared before the logout result and message are
         * recorded; without one, the static variant records them with a null session.
         */
        private void showMessage(String msg){

            if (libCommon == null) {
                LoginSession.setLogoutResult(activity, null, msg);
                return;
            }
            libCommon.clearAllSessionData(activity);
            libCommon.setLogoutResult(activity, libCommon, msg);
        }

        /**
         * Finishing here returns whatever result was set last, which is the constructor's default
         * unless an item was clicked.
         */
        private void bindBackButton(){

            Button back = (Button)activity.findViewById(R.id.button_back);
            back.setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        activity.finish();
                    }
                });
        }

        @SuppressLint("InflateParams")
        private View createHeader(){
            LayoutInflater inflater = (LayoutInflater)SfaReportSolutionSelect.this.getSystemService(LAYOUT_INFLATER_SERVICE);
            View headerView = inflater.inflate(R.layout.common_header, null);
            Button btnHeader = (Button) headerView.findViewById(R.id.btn_header);
            btnHeader.setText("前のソリューション");
            btnHeader.setOnClickListener(new PageClickListener(true));
            return headerView;
        }

        @SuppressLint("InflateParams")
        private View createFooter(){
            LayoutInflater inflater = (LayoutInflater)SfaReportSolutionSelect.this.getSystemService(LAYOUT_INFLATER_SERVICE);
            View footerView = inflater.inflate(R.layout.common_footer, null);
            Button btnFooter = (Button) footerView.findViewById(R.id.btn_footer);
            btnFooter.setText("次のソリューション");
            btnFooter.setOnClickListener(new PageClickListener(false));
            return footerView;
        }

        /**
         * A search reads the keyword box and always restarts from page 1.
         */
        private void bindSearch(){
            Button search = (Button)activity.findViewById(R.id.sfa_report_solution_select_search);
            search.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    EditText editText = (EditText)SolutionController.this.activity.findViewById(R.id.sfa_report_solution_select_keyword);
                    SolutionController.this.assignKeyword(editText.getText().toString());
                    SolutionController.this.setPage("1");
                    SolutionController.this.startFetch();
                }
            });
        }

        /**
         * setContentView recreates the views on each rebuild, so the stored keyword is written
         * back into the new box.
         */
        private void fillKeyword(){
            EditText editText = (EditText)activity.findViewById(R.id.sfa_report_solution_select_keyword);
            editText.setText(keyword);
        }

        /**
         * Shows the empty-text view when no solutions were parsed; otherwise builds one item per
         * solution. Each item has its name, a status line prefixed only when the status is
         * non-empty, the creator, and the update time formatted by insertSeparators with date and
         * time separators.
         */
        private void bindList(){

            ListView list = (ListView)activity.findViewById(R.id.sfa_report_solution_select);
            TextView text = (TextView)activity.findViewById(R.id.sfa_report_solution_select_empty);
            List<TopicItem> items = null;
            TopicItem item = null;

            if (solutionList.getSolutionCount() == 0){
                list.setVisibility(View.GONE);
                text.setVisibility(View.VISIBLE);
            }else{
                list.setVisibility(View.VISIBLE);
                text.setVisibility(View.GONE);
                items = new ArrayList<TopicItem>();
                for (int i = 0; i < solutionList.getSolutionCount(); i++) {

                    item = new TopicItem();
                    item.setTitle(solutionList.getSolution(i).getSolutionName());

                    String status = solutionList.getSolution(i).getStatusName();
                    if (status.equals("") == false){
                        status = "状況 : " + status;
                    }
                    item.setSummary(status);

                    item.setDetail("作成者 : " + solutionList.getSolution(i).getCreateUserName());
                    item.setNote("最終更新日時 : " +
                            libCommon.insertSeparators(
                            solutionList.getSolution(i).getUpdatedAt(),
                            "/",
                            "/",
                            " ",
                            ":",
                            ":",
                            null));

                    // Id and Detail travel on the item's tag so the click listener can return them
                    // without the parsed list.
                    Map<String,String> tag = new HashMap<String,String>();
                    tag.put("Id", solutionList.getSolution(i).getSolutionId());
                    tag.put("Detail", solutionList.getSolution(i).getSolutionDetail());
                    item.setTag(tag);
                    items.add(item);
                }

                // Header and footer are added before setAdapter, so they appear around the list
                // rows.
                if (libCommon.parseIntOrDefault(getPage(), 0) > 1){
                    list.addHeaderView(createHeader());
                }
                if (solutionList.isNextPage()){
                    list.addFooterView(createFooter());
                }
                adapter = new TopicListAdapter(activity, R.layout.sfa_report_solution_select_item, R.id.sfa_report_solution_select_title,
                        R.id.sfa_report_solution_select_status, R.id.sfa_report_solution_select_create,
                        R.id.sfa_report_solution_select_update, items);

                list.setAdapter(adapter);
                list.setSelector(new PaintDrawable(
                    androidx.core.content.res.ResourcesCompat.getColor(
                            SfaReportSolutionSelect.this.getResources(),
                            R.color.darkgray,
                            null)));
                list.setOnItemClickListener(new OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> listView, View view, int position, long id)
                    {
                        ListView list = (ListView) listView;
                        TopicItem listItem = (TopicItem)list.getItemAtPosition(position);
                        Map<String,String> tag = (Map<String,String>)listItem.getTag();

                        // The selection result also carries the session and LogoutFlag false, so
                        // the caller gets the same extras as the default result plus Id and
                        // Detail.
                        Intent intent = new Intent();
                        intent.putExtra("LogoutFlag", false);
                        intent.putExtra("ErrorMsg", "");
                        intent.putExtra("LibCommon", SfaReportSolutionSelect.libCommon);
                        intent.putExtra("Id", tag.get("Id"));
                        intent.putExtra("Detail", tag.get("Detail"));
                        SolutionController.this.getActivity().setResult(RESULT_OK, intent);
                        activity.finish();
                    }
                });
            }
        }
    }

    // プログレス用
    @SuppressLint("StaticFieldLeak")
    private class FetchTask extends AsyncTask<String, Integer, Integer>{

        /**
         * The activity that shows the progress dialog and is passed to the fetch call.
         */
        private Activity activity = null;

        private ProgressDialog progressDialog = null;

        private String url = "";
        /**
         * Cleared on cancellation so a late onPostExecute does nothing.
         */
        private boolean active = true;

        public FetchTask(Activity context, String url){
            activity = context;
            this.url = url;
        }

        /**
         * Posts call_module, the keyword and the page in insertion order and passes 3 as the retry
         * argument. The stream is parsed through the controller before the helper is disconnected,
         * because parsing reads from that connection. The result is -1 if no controller exists.
         */
        @Override
        protected Integer doInBackground(String... params) {
            int rc = -1;

            LinkedHashMap<String, String>postParams = new LinkedHashMap<String, String>();
            postParams.put("call_module", "sfa_report");
            postParams.put("search_string", params[0]);
            postParams.put("page", params[1]);

            InputStream is = libCommon.fetchStreamWithRetry(activity, SfaReportSolutionSelect.helper, url, postParams, 3);
            if (controller != null){
                rc = controller.parseResponse(is);
            }

            SfaReportSolutionSelect.helper.disconnect();

            return rc;
        }

        /**
         * Reset ready so the user can start another load after Back or a replacing fetch, and
         * close the dialog opened in onPreExecute.
         */
        @Override
        protected void onCancelled() {
            active = false;
            if (controller != null){
                controller.ready = true;
            }

            if (progressDialog != null){
                progressDialog.dismiss();
            }
        }

        /**
         * On the UI thread: a result accepted by handleResult builds the screen, which sets ready
         * itself; any other result resets ready here.
         */
        @Override
        protected void onPostExecute(Integer result) {
            if (active){
                if (controller != null){
                    if (controller.handleResult(result)){
                        controller.showContent();
                    }else{
                        controller.ready = true;
                    }
                }
                if (progressDialog != null){
                    progressDialog.dismiss();
                }
            }
        }

        /**
         * Runs on the UI thread before doInBackground, so the dialog is up for the whole request.
         */
        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(SfaReportSolutionSelect.this.getText(R.string.msg_nowloading).toString());
            progressDialog.show();
        }

    }

}
