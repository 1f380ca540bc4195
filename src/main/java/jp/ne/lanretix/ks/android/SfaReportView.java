/*
 * Shows one sales report and lets the user confirm it, release its lock, open related screens and
 * step to neighbouring reports. onCreate reads the report ID and an optional comma-separated list
 * of IDs from the intent, then asks a ReportRenderer to start loading. LoadReportTask fetches the
 * report off the main thread and hands the stream to ReportRenderer.parseResponse. Back on the
 * main thread, handleResultCode either lets render() rebuild the whole layout from the parsed
 * SfaReport or shows an error. The activity and renderer share reportId, ready, slideDirection and
 * the prev/next IDs, so a flick or a prev/next tap reloads a neighbour only after the current
 * report has finished rendering.
 */
package jp.ne.lanretix.ks.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import app.form.FormViewBuilder;
import app.form.LoginSession;
import app.form.XmlParser;

import androidx.core.content.ContextCompat;

import app.event.ProgressDialog;

import popup.PopupHelper;

import app.xml.SfaReport;

import androidx.core.content.res.ResourcesCompat;

import androidx.core.view.ViewCompat;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ne.lanretix.ks.android.customview.MultiCheckBoxView;
import jp.ne.lanretix.ks.android.customview.TripplePulldownView;

/**
 * Activity that owns the renderer and the three background tasks. It is also its own gesture
 * listener: only onFling acts, and the other gesture callbacks do nothing or return false.
 */
public class SfaReportView extends BaseViewActivity implements GestureDetector.OnGestureListener {

    /**
     * Each task is kept in a field so the back key, or a second click on the same button, can
     * cancel the running one before another starts.
     */
    public LoadReportTask loadTask = null;
    public ConfirmReportTask confirmTask = null;
    public CancelLockTask cancelLockTask = null;
    /**
     * Set to true only at the end of a successful render() and cleared by reloadWithId, so swipes
     * and prev/next taps are ignored until a report is fully shown.
     */
    public boolean ready = false;
    /**
     * Created once in onCreate and reused for every reload of this activity.
     */
    public ReportRenderer renderer = null;
    /**
     * ID sent with each detail request. reloadWithId overwrites it, so after navigation it names
     * the report on screen, and the comment button sends this value too.
     */
    public String reportId = "";
    /**
     * Stays null when the "ReportIds" extra is missing or empty. Otherwise it keeps the order
     * given by the caller, and that order decides which reports count as previous and next.
     */
    public List<String> reportIds = null;
    /**
     * Copied from the report in bindCommentButton and read later by the comment button's click
     * handler.
     */
    public String messageId = "";

    /**
     * Built in onCreate and fed every touch by dispatchTouchEvent.
     */
    public GestureDetector gestureDetector = null;
    /**
     * Written by onFling before a reload and read by render() to choose the slide-in animation,
     * then reset to 0 so a plain refresh does not animate.
     */
    public int slideDirection = 0;                     // 0:none 1:prev 2:next
    /**
     * Filled by bindPrevNextButtons on every render. An empty value means there is no neighbour on
     * that side, and onFling then refuses the flick.
     */
    public String prevReportId = "";
    public String nextReportId = "";
    /**
     * Holds the flick target so the delayed timer task in onFling can read it after onFling has
     * returned.
     */
    public String swipeTargetId = "";

    /**
     * Fetches the report detail for the ID given to execute and parses it through the renderer on
     * the background thread. It then renders on the main thread, under a progress dialog shown for
     * the whole round trip.
     */
    @SuppressLint("StaticFieldLeak")
    public class LoadReportTask extends AsyncTask<String, Integer, Integer> {
        public Activity activity;
        public String url;
        public ProgressDialog progressDialog = null;
        /**
         * Cleared by onCancelled; onPostExecute does nothing unless this is still true.
         */
        public boolean active = true;

        public LoadReportTask(Activity activity, String url) {
            this.activity = activity;
            this.url = url;
        }

        @Override
        public void onPreExecute() {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(getText(R.string.msg_nowloading).toString());
            progressDialog.show();
        }

        @Override
        public Integer doInBackground(String... params) {
            // Stays -1 when there is no renderer, and handleResultCode turns -1 into the generic
            // load-error page.
            int result = -1;

            LinkedHashMap<String, String> inputParams = new LinkedHashMap<>();
            // params[0] is the reportId passed by startLoad. Both entries go out in insertion
            // order, because the map is a LinkedHashMap.
            inputParams.put("daily_report_id", params[0]);
            inputParams.put("confirm", "true");

            // The stream may be null after the retries fail. parseResponse handles that case by
            // returning -1 and does not dereference it.
            InputStream inputStream = libCommon.fetchStreamWithRetry(activity, cache, url, inputParams, 3);

            if (renderer != null) {
                // parseResponse replaces renderer.report, fills errorMessage when needed, and
                // closes the stream before returning.
                result = renderer.parseResponse(inputStream);
            }

            // Runs after parsing has consumed and closed the stream, so the connection held by
            // cache is released only once the body has been read.
            cache.disconnect();
            return result;
        }

        @Override
        public void onPostExecute(Integer result) {
            if (active) {
                if (renderer != null) {
                    // A true result means the report can be drawn. False means handleResultCode
                    // has already shown an error, so idle is reset here to let a later refresh
                    // start a new load; render() resets idle itself on the true path.
                    if (renderer.handleResultCode(result)) {
                        renderer.render();
                    } else {
                        renderer.idle = true;
                    }
                }

                // Dismissed after render(), so the dialog stays up while setContentView swaps in
                // the new layout.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        }

        @Override
        public void onCancelled() {
            // Triggered by cancel(true), for example from the back key. The dialog is closed here
            // because onPostExecute will not run for a cancelled task.
            active = false;

            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Sends a confirm request and, on success, updates the open report in place instead of
     * reloading it. The field named reportId receives the URL that ConfirmClickListener builds and
     * is used as the fetch address, while the real report ID arrives as params[0].
     */
    @SuppressLint("StaticFieldLeak")
    public class ConfirmReportTask extends AsyncTask<String, Integer, String[]> {
        public Activity activity;
        public String reportId;
        public ProgressDialog progressDialog = null;
        public boolean active = true;

        public ConfirmReportTask(Activity activity, String reportId, String confirmValue) {
            this.activity = activity;
            this.reportId = reportId;
        }

        @Override
        public void onPreExecute() {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(activity.getText(R.string.msg_nowact).toString());
            progressDialog.show();
        }

        @Override
        public String[] doInBackground(String... params) {
            // Stays null unless the mapped result code is 0 and a renderer exists; in that case
            // onPostExecute only dismisses the dialog.
            String[] result = null;

            LinkedHashMap<String, String> inputParams = new LinkedHashMap<>();
            inputParams.put("daily_report_id", params[0]);
            inputParams.put("confirm", "true");

            InputStream inputStream = libCommon.fetchStreamWithRetry(activity, cache, reportId, inputParams, 3);

            // The result code is read from libCommon after the fetch; only code 0 has a body
            // parsed here.
            if (libCommon.mapResultCode(activity, libCommon.getResultCode()) == 0 &&
                renderer != null) {
                XmlParser parser = new XmlParser();
                // onPostExecute reads index 0 as the message, 1 as the user ID and 2 as the
                // confirm date, following the order of the names passed here.
                result = parser.parseArray(inputStream, "UTF-8", "result", "message", "user_id", "confirm_date");
            }

            cache.disconnect();
            return result;
        }

        @Override
        public void onPostExecute(String[] result) {
            if (active) {
                if (result != null && renderer != null) {
                    // Reads the shared result code again on the main thread. It must still hold
                    // the value left by this task's fetch for the success path to run.
                    if (libCommon.mapResultCode(activity, libCommon.getResultCode()) == 0) {
                        String message = "";
                        String userId = "";
                        String confirmDate = "";

                        if (result.length > 0 && result[0] != null) {
                            // Only the message is URL-decoded; the user ID and the date are used
                            // exactly as parsed.
                            message = libCommon.urlDecode(result[0]);
                        }
                        if (result.length >= 1 && result[1] != null) {
                            userId = result[1];
                        }
                        if (result.length >= 2 && result[2] != null) {
                            // Uses the same separator arguments as bindDateAndReporter, so the
                            // confirm date is formatted the same way as the report date.
                            confirmDate = libCommon.insertSeparators(result[2], "/", "/", " ", ":", ":", ":");
                        }

                        SfaReport report = renderer.getReport();
                        // Passing "true" as the status makes bindCommitButton take its hide
                        // branch, because it binds only when the status is not "true". The commit
                        // button therefore disappears after a successful confirm.
                        renderer.bindCommitButton(report.getDailyReportId(), report.getCanConfirm(), "true");
                        // The user ID picks the date cell that bindTheyList created with
                        // setId(userId). For example, user "57" updates the view with ID 57,
                        // replacing the red not-confirmed label with the confirm date in black.
                        renderer.setTextById(userId, confirmDate);

                        Toast.makeText(SfaReportView.this, message, Toast.LENGTH_SHORT).show();

                        // Notify the parent activity that changes were made.
                        Intent intentRetval = new Intent();
                        intentRetval.putExtra("LogoutFlag", false);
                        intentRetval.putExtra("ErrorMsg", "");
                        intentRetval.putExtra("LibCommon", libCommon);
                        // Replaces the RESULT_CANCELED preset by the ReportRenderer constructor,
                        // so the caller learns something changed and gets the current session
                        // object back.
                        activity.setResult(RESULT_OK, intentRetval);
                    }
                }

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        }

        @Override
        public void onCancelled() {
            active = false;

            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Posts the report ID to the cancel-lock URL and reacts to the mapped result code: 0 hides the
     * button and toasts, 7 goes to showErrorMessage, and any other code only toasts the server
     * message.
     */
    @SuppressLint("StaticFieldLeak")
    public class CancelLockTask extends AsyncTask<String, Integer, String[]> {
        public Activity activity;
        public String url;
        public ProgressDialog progressDialog = null;
        public boolean active = true;

        public CancelLockTask(Activity activity, String url) {
            this.activity = activity;
            this.url = url;
        }

        @Override
        public void onPreExecute() {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(activity.getText(R.string.msg_nowact).toString());
            progressDialog.show();
        }

        @Override
        public String[] doInBackground(String... params) {
            String[] result = null;

            LinkedHashMap<String, String> inputParams = new LinkedHashMap<>();
            // Unlike the other two tasks, no confirm parameter is sent; only the report ID goes
            // out.
            inputParams.put("daily_report_id", params[0]);

            InputStream inputStream = libCommon.fetchStreamWithRetry(activity, cache, url, inputParams, 3);

            // A null stream leaves result null, and onPostExecute then shows the generic error
            // dialog.
            if (inputStream != null) {
                XmlParser parser = new XmlParser();
                result = parser.parseArray(inputStream, "UTF-8", "result", "message", "user_id", "cancel_report_lock_date");
            }

            cache.disconnect();
            return result;
        }

        @Override
        public void onPostExecute(String[] result) {
            if (active) {
                if (result != null && renderer != null) {
                    if (libCommon.mapResultCode(activity, libCommon.getResultCode()) == 0) {
                        String message = "";

                        if (result.length > 0 && result[0] != null) {
                            message = libCommon.urlDecode(result[0]);
                        }

                        SfaReport report = renderer.getReport();
                        // Passing "false" makes bindCancelLock hide the button, since it is shown
                        // only for "true".
                        renderer.bindCancelLock(report.getDailyReportId(), "false");

                        Toast.makeText(SfaReportView.this, message, Toast.LENGTH_SHORT).show();

                        // Notify the parent activity that changes were made.
                        Intent intentRetval = new Intent();
                        intentRetval.putExtra("LogoutFlag", false);
                        intentRetval.putExtra("ErrorMsg", "");
                        intentRetval.putExtra("LibCommon", libCommon);
                        activity.setResult(RESULT_OK, intentRetval);
                    } else if (libCommon.mapResultCode(activity, libCommon.getResultCode()) == 7) {
                        showErrorMessage(libCommon.urlDecode(result[0]));
                    } else {
                        Toast.makeText(SfaReportView.this, libCommon.urlDecode(result[0]), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Reached when parsing produced nothing or no renderer exists, independent of
                    // the result code.
                    libCommon.showDialog(activity, getText(R.string.emsg_0000).toString(), getText(R.string.emsg_1000).toString());
                }
            }

            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }

        @Override
        public void onCancelled() {
            active = false;

            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Nothing needs refreshing on this screen after an attachment opens.
     */
    @Override
    public void onAttachmentOpened() {
    }

    /**
     * Normal dispatch runs first so scrolling and child clicks keep working. The gesture detector
     * then sees every event, including those consumed by child views, so flicks are detected
     * anywhere on the screen. The value returned is onTouchEvent's, not super's.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        super.dispatchTouchEvent(ev);
        gestureDetector.onTouchEvent(ev);
        return onTouchEvent(ev);
    }

    @Override
    public boolean canDownload(String filePath) {
        return true;
    }

    /**
     * Handles results from the edit, comment, customer, manager and home screens that this
     * activity starts. It always adopts the returned session when present, lets a logout win over
     * everything else, and reloads on RESULT_OK.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String password = "";
        boolean logoutFlag = false;

        if (data != null) {
            // A child screen may hand back a renewed session; the current one stays if the extra
            // is absent.
            LoginSession ssoSessionData = (LoginSession) data.getSerializableExtra("LibCommon");
            if (ssoSessionData != null) {
                libCommon = ssoSessionData;
            }

            if (data.getCharSequenceExtra("ErrorMsg") != null) {
                // The "ErrorMsg" text is kept in a variable named password and becomes the message
                // passed to showErrorMessage when the logout flag is set.
                password = data.getCharSequenceExtra("ErrorMsg").toString();
            }
            if (data.getCharSequenceExtra("resultMessage") != null) {
                String resultMsg = data.getCharSequenceExtra("resultMessage").toString();
                Toast.makeText(this, resultMsg, Toast.LENGTH_SHORT).show();
            }

            logoutFlag = data.getBooleanExtra("LogoutFlag", false);
        }

        if (renderer != null) {
            // Logout is checked before the result code, so a child that reports logout never
            // causes a reload.
            if (logoutFlag) {
                showErrorMessage(password);
            } else if (resultCode == RESULT_OK) {
                // 1 is the request code used by EditClickListener. Only an edit result is passed
                // on to this activity's caller as RESULT_OK with the session.
                if (requestCode == 1) {
                    // Pass the edit result on to the caller activity.
                    Intent intentRetval = new Intent();
                    intentRetval.putExtra("LogoutFlag", false);
                    intentRetval.putExtra("ErrorMsg", "");
                    intentRetval.putExtra("LibCommon", libCommon);
                    setResult(RESULT_OK, intentRetval);
                }
                // Any RESULT_OK reloads the report. The call is ignored if a load is already
                // running, because startLoad checks idle.
                renderer.startLoad();
            }
        }
    }

    /**
     * Sets up state from the intent and starts the first load. The layout is not set here;
     * render() calls setContentView once data arrives.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a session nothing is created or loaded, and later callbacks that touch renderer
        // or gestureDetector must allow for that.
        if (libCommon == null) {
            return;
        }

        Intent intent = getIntent();
        reportId = intent.getStringExtra("ReportId");

        String idsString = intent.getStringExtra("ReportIds");
        if (idsString != null) {
            if (!idsString.equals("")) {
                reportIds = new ArrayList<>();
                // For example, "12,15,,20" gives ["12","15","","20"], and bindPrevNextButtons
                // skips the empty entry. String.split also drops trailing empties, so "12,15,"
                // gives just ["12","15"].
                String[] idArray = idsString.split(",");
                reportIds.addAll(Arrays.asList(idArray));
            }
        }

        if (renderer == null) {
            renderer = new ReportRenderer(this);
        }

        // Initialize the GestureDetector for flick handling.
        gestureDetector = new GestureDetector(this, this);

        if (renderer != null) {
            // The first load runs because a new renderer starts with idle set to true.
            renderer.startLoad();
        }
    }

    /**
     * dispatchTouchEvent ignores the detector's return value, so returning false here does not
     * stop flings from being reported.
     */
    public boolean onDown(MotionEvent e) {
        return false;
    }

    /**
     * Turns a long horizontal flick into a slide-out animation followed by a reload of the
     * neighbouring report. Always returns false, so the gesture is never marked as consumed.
     */
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        Animation anim;
        float deltaX = e2.getRawX() - e1.getRawX();

        // The raw horizontal distance must be at least 400 pixels either way. For example, a drag
        // from x=800 to x=300 gives -500 and qualifies, while 800 to 500 gives -300 and does
        // nothing. The direction then comes from the sign of velocityX, not of deltaX.
        if (deltaX <= -400.0F || deltaX >= 400.0F) {
            if (velocityX > 0) {
                // previous
                if (prevReportId.equals("")) {
                    // No previous report, so the flick is ignored and nothing animates.
                    return false;
                }
                anim = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
                swipeTargetId = prevReportId;
                slideDirection = 1;
            } else {
                // next
                if (nextReportId.equals("")) {
                    return false;
                }
                anim = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
                swipeTargetId = nextReportId;
                slideDirection = 2;
            }
            // Keeps the scroll view in its slid-out position until render() replaces the whole
            // layout.
            anim.setFillAfter(true);
            ScrollView scrollView = (ScrollView)findViewById(R.id.sfa_report_view_scroll);
            scrollView.startAnimation(anim);
            // The timer delays the reload by 300 ms, the time given for the slide-out to show. It
            // cancels itself on its single run so its thread ends.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                // This initializer runs when onFling builds the TimerTask on the main thread, so
                // the Handler posts back to the main thread where views may be touched.
                public Handler handler = new Handler();
                public void run() {
                    timer.cancel();
                    handler.post(new Runnable() {
                        public void run() {
                            // reloadWithId does nothing unless ready is true, so a flick made
                            // during an earlier reload is dropped.
                            renderer.reloadWithId(swipeTargetId);
                        }
                    });
                }
            }, 300);
        }
        return false;
    }

    /**
     * On back, every running task is cancelled with interruption and its field cleared;
     * onCancelled then closes its dialog. super.onKeyDown still runs, so the normal back handling
     * follows.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (loadTask != null) {
                    loadTask.cancel(true);
                }
                loadTask = null;

                if (confirmTask != null) {
                    confirmTask.cancel(true);
                }
                confirmTask = null;

                if (cancelLockTask != null) {
                    cancelLockTask.cancel(true);
                }
                cancelLockTask = null;
                break;
            default:
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    public void onLongPress(MotionEvent e) {
    }

    /**
     * Inflates the shared basis menu; the two items handled are logout and reload.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.basis, menu);
        return true;
    }

    /**
     * Handle selection of a menu item
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles the two menu items from the basis menu. Returns true for every item, including
        // IDs not listed.
        switch (item.getItemId()) {
            case R.id.menu_logout:
                if (renderer != null) {
                    // Clears the stored SSO cookie and domain, then takes the same
                    // showErrorMessage("") path that startLoad uses when logged out.
                    libCommon.saveSsoCookie(renderer.activity, "");
                    libCommon.saveSsoDomain(renderer.activity, "");
                    showErrorMessage("");
                }
                return true;
            case R.id.menu_reload:
                if (renderer != null) {
                    // Same reload as the navigation refresh button; ignored while a load is
                    // running.
                    renderer.startLoad();
                }
                return true;
            default:
                break;
        }

        return true;
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    public void onShowPress(MotionEvent e) {
    }

    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Loads and renders a single SfaReport.
     */
    public class ReportRenderer {
        /**
         * Host activity used for every findViewById, resource lookup and child-screen launch in
         * the renderer.
         */
        public Activity activity;
        /**
         * Rebuilt from the resource string and buildUrl on each startLoad.
         */
        public String detailUrl = "";
        /**
         * Replaced by parseResponse on each load. It starts as an empty SfaReport so getReport
         * never returns null before the first load.
         */
        public SfaReport report = new SfaReport();
        /**
         * Filled by parseResponse for result codes 9, 2, 10 and 7. It is shown on render()'s error
         * page or through handleResultCode case 7.
         */
        public String errorMessage = "";
        /**
         * Guards startLoad(): false while a load is running, reset at the end of render() or when
         * the result code stops rendering.
         */
        public boolean idle = true;

        /**
         * Opens the customer screen from a linked negotiation item, using request code 17 in
         * read-only mode ("Change" false); onActivityResult only reloads on RESULT_OK.
         */
        public class CustomerClickListener implements View.OnClickListener {
            public String customerId;

            public CustomerClickListener(String customerId) {
                this.customerId = customerId;
            }

            public void onClick(View v) {
                Intent intent = new Intent(SfaReportView.this, SfaCustomerView.class);
                intent.putExtra("CustomerId", customerId);
                intent.putExtra("Change", false);
                libCommon.startActivityForResultChecked(activity, intent, 17, true);
            }
        }

        /**
         * Same as the customer listener but opens the manager screen, with request code 18.
         */
        public class ManagerClickListener implements View.OnClickListener {
            public String managerId;

            public ManagerClickListener(String managerId) {
                this.managerId = managerId;
            }

            public void onClick(View v) {
                Intent intent = new Intent(SfaReportView.this, SfaManagerView.class);
                intent.putExtra("ManagerId", managerId);
                intent.putExtra("Change", false);
                libCommon.startActivityForResultChecked(activity, intent, 18, true);
            }
        }

        /**
         * Launches a prebuilt intent. bindCustomer uses it with request code 2 for the customer
         * and 3 for the representative.
         */
        public class IntentClickListener implements View.OnClickListener {
            public Intent intent;
            public int requestCode;

            public IntentClickListener(Intent intent, int requestCode) {
                super();
                this.intent = intent;
                this.requestCode = requestCode;
            }

            public void onClick(View v) {
                libCommon.startActivityForResultChecked(activity, intent, requestCode, true);
            }
        }

        /**
         * Get the next/previous report
         */
        public class ReloadClickListener implements View.OnClickListener {
            /**
             * Used by both the prev and next controls. A tap goes through reloadWithId, so it is
             * ignored until the current report has rendered.
             */
            public String reportId;

            /**
             * Constructor
             *
             * @param reportId Report ID
             */
            public ReloadClickListener(String reportId) {
                this.reportId = reportId;
            }

            public void onClick(View v) {
                reloadWithId(reportId);
            }
        }

        /**
         * Opens the edit screen with request code 1, which is the code onActivityResult passes on
         * to this activity's caller.
         */
        public class EditClickListener implements View.OnClickListener {
            public String today;
            public String reportId;

            public EditClickListener(String today, String reportId) {
                this.today = today;
                this.reportId = reportId;
            }

            public void onClick(View v) {
                Intent intent = new Intent(SfaReportView.this, SfaReportEdit.class);
                intent.putExtra("Today", today);
                intent.putExtra("ReportId", reportId);
                libCommon.startActivityForResultChecked(activity, intent, 1, true);
            }
        }

        /**
         * Starts the lock release and immediately asks for a reload.
         */
        public class CancelLockClickListener implements View.OnClickListener {
            public String reportId;

            public CancelLockClickListener(String reportId) {
                this.reportId = reportId;
            }

            public void onClick(View v) {
                // Cancels an earlier cancel-lock request first, so at most one started from here
                // is running.
                if (cancelLockTask != null) {
                    cancelLockTask.cancel(true);
                }
                cancelLockTask = null;

                String cancelLockUrl = activity.getText(R.string.url_sfa_report_cancel_report_lock).toString();
                cancelLockUrl = libCommon.buildUrl(cancelLockUrl);
                cancelLockTask = new CancelLockTask(activity, cancelLockUrl);
                cancelLockTask.execute(reportId);

                // AsyncTask.execute uses a serial executor by default, so this reload's background
                // fetch runs after the cancel-lock request finishes. It is skipped entirely if a
                // load is already in progress.
                startLoad();
            }
        }

        /**
         * Starts a confirm request. Unlike the cancel-lock listener it does not reload, because
         * ConfirmReportTask updates the screen itself.
         */
        public class ConfirmClickListener implements View.OnClickListener {
            public String reportId;
            public String confirmValue;

            public ConfirmClickListener(String reportId, String confirmValue) {
                this.reportId = reportId;
                this.confirmValue = confirmValue;
            }

            public void onClick(View v) {
                if (confirmTask != null) {
                    confirmTask.cancel(true);
                }
                confirmTask = null;
                String confirmUrl = activity.getText(R.string.url_sfa_report_confirm).toString();
                confirmUrl = libCommon.buildUrl(confirmUrl);
                // The built confirm URL goes in as the task's second constructor argument, which
                // the task fetches. The report ID passed to execute becomes the daily_report_id
                // parameter.
                confirmTask = new ConfirmReportTask(activity, confirmUrl, confirmValue);
                confirmTask.execute(reportId);
            }
        }

        /**
         * Presets RESULT_CANCELED with the session and a false logout flag. A back press before
         * any change still returns this data, and the tasks and onActivityResult replace it with
         * RESULT_OK after a change.
         */
        public ReportRenderer(Activity activity) {
            this.activity = activity;

            Intent retval = new Intent();
            retval.putExtra("LogoutFlag", false);
            retval.putExtra("ErrorMsg", "");
            retval.putExtra("LibCommon", libCommon);
            activity.setResult(RESULT_CANCELED, retval);
        }

        /**
         * Load, attach, and show report contents
         */
        public final void render() {
            // A report is drawn only if it exists and has a non-empty display title. Otherwise the
            // error page is shown using the raw result code and errorMessage.
            if (report != null && !report.displayTitle.equals("")) {
                // setContentView replaces the whole view tree on every render. This is why the
                // bind methods below add rows and change visibility without first clearing what an
                // earlier render left.
                activity.setContentView(R.layout.sfa_report_view);

                // Create the navigation bar.
                libCommon.setNaviContents(activity,
                        BitmapFactory.decodeResource(activity.getResources(), R.drawable.icon_sfa_report),
                        report.displayTitle,
                        0);
                View.OnClickListener naviBackListener = new View.OnClickListener() {
                    public void onClick(View v) {
                        // The navigation back action returns to the home screen with CLEAR_TOP
                        // instead of simply finishing.
                        Intent intent = new Intent(SfaReportView.this, SfaHome.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        libCommon.startActivityForResultChecked(activity, intent, 0, true);
                    }
                };
                View.OnClickListener naviRefreshListener = new View.OnClickListener() {
                    public void onClick(View v) {
                        startLoad();
                    }
                };
                libCommon.setNaviListeners(activity, naviBackListener, naviRefreshListener);

                // Create the common bar.
                bindBackButton();
                // The report's checked value is passed as the status, so an already checked report
                // gets no commit button.
                bindCommitButton(report.getDailyReportId(), report.getCanConfirm(), report.getChecked());
                bindCommentButton();
                bindCancelLock(report.getDailyReportId(), report.getCanCancelReportLock());
                bindEditButton(report.getToday(), report.getDailyReportId(), report.getCanEdit());
                // Must run on every render, because onFling reads the prev/next IDs it sets.
                bindPrevNextButtons();

                // Load and attach report contents.
                bindDateAndReporter(report.getReportDate(), report.getReportUserName());
                bindActivityInfo(report.getPsTitle(), report.getPsEventStart(), report.getPsEventEnd(), report.getPsAllDay(), report.getPsTypeName(), report.getPsWhole(), report.getPsMembers(), report.getPsGoogleDetailFlag().equalsIgnoreCase("true"), report.getPsGoogleDetail());
                bindDestination(report.getProjectName(), report.getProjectMembers());
                bindCustomer(report.getCustomerId(), report.getManagerId(), report.getCustomerLink(), report.getManagerLink(),
                        report.getCustomerName(), report.getManagerName(), report.getCognitiveRoute(), report.getDistrict());
                bindEvaluation(report.getEvaluationId(), report.getEvaluationLabel());
                bindContent(report.getMemo());
                bindNegotiation(report.getNegotiationFlag(), report.getDisplayItems(), report.getManagers(), report.getGoods());
                bindContract(report.getContractFlag(), report.getContractClassifyLabel(), report.getContractStatusLabel(),
                        report.getContractDateFrom(), report.getContractDateTo(),
                        report.getContractPaymentMethodLabel(), report.getContractNoticeInformation());
                bindChallenge(report.getCustcaseFlag(), report.getCustcaseSubject(), report.getCustcaseDescription(), report.getSolutionDetail());
                bindTodoList(report.getTodoFlag(), report.getTodos());
                bindAttachments(report.getAttachments());
                bindNextSchedule(report.getFsFlag(), report.getFsTitle(), report.getFsEventStart(), report.getFsEventEnd(), report.getFsAllDay(), report.getFsWhole(), report.getFsMembers());
                bindTheyList(report.getStatusId(), report.getProjectMembers());

                // Finish the rendering.
                ready = true;
                ScrollView scrollView;
                scrollView = (ScrollView)activity.findViewById(R.id.sfa_report_view_scroll);

                // Direction 1 (previous) slides in from the left and 2 (next) from the right,
                // continuing the slide-out started in onFling. Any other value means no animation.
                if (slideDirection == 1) {
                    scrollView.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.slide_in_left));
                }
                else if (slideDirection == 2) {
                    scrollView.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.slide_in_right));
                }
                slideDirection = 0;
            } else {
                // Show an error page.
                libCommon.showErrorPage(activity, libCommon.getResultCode(), "\u55b6\u696d\u5831\u544a", errorMessage);
            }
            // Reset on both branches, so a refresh can start again after either a drawn report or
            // the error page.
            idle = true;
        }

        /**
         * Bind the back button
         */
        public final void bindBackButton() {
            // Finishes directly; unlike the back key in onKeyDown, this does not cancel running
            // tasks.
            Button backButton = (Button)activity.findViewById(R.id.button_back);
            backButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    SfaReportView.this.finish();
                }
            });
        }

        /**
         * Bind the comment button
         */
        public final void bindCommentButton() {
            Button commentButton = (Button)activity.findViewById(R.id.button_comment);
            // Stored on the activity so the click handler reads the current message ID. It sends
            // the activity's reportId, which follows navigation.
            messageId = report.getMessageId();
            if (report.getCanComment().equals("true")) {
                commentButton.setVisibility(View.VISIBLE);
                commentButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(SfaReportView.this, GwMessageView.class);
                        intent.putExtra("MessageId", messageId);
                        intent.putExtra("ReportId", reportId);
                        libCommon.startActivityForResultChecked(activity, intent, 0, true);
                    }
                });
            } else {
                // Hidden unless the report allows comments, with the exact string "true".
                commentButton.setVisibility(View.GONE);
            }
        }

        /**
         * Bind the commit button
         */
        public final void bindCommitButton(String reportId, String canConfirm, String statusId) {
            Button commitButton = (Button)activity.findViewById(R.id.button_commit);
            // Bound only when canConfirm is "true" and the status is not "true". For example,
            // canConfirm "true" with status "false" binds ConfirmClickListener, while status
            // "true" hides the button. Visibility is otherwise left as the fresh layout defines
            // it.
            if (canConfirm.equals("true") && !statusId.equals("true")) {
                commitButton.setOnClickListener(new ConfirmClickListener(reportId, statusId));
            } else {
                commitButton.setVisibility(View.GONE);
            }
        }

        /**
         * Bind the Cancel Lock Button
         */
        public final void bindCancelLock(final String reportId, String canCancel) {
            Button cancelLockButton = (Button)activity.findViewById(R.id.cancel_report_lock);
            // The button is made visible explicitly, so it shows even if the layout hides it by
            // default.
            if (canCancel.equals("true")) {
                cancelLockButton.setVisibility(View.VISIBLE);
                cancelLockButton.setOnClickListener(new CancelLockClickListener(reportId));
            } else {
                cancelLockButton.setVisibility(View.GONE);
            }
        }

        /**
         * Bind the previous/next buttons
         */
        public final void bindPrevNextButtons() {
            // Find the IDs before and after the current report in reportIds.
            prevReportId = "";
            // Finds neighbours by position in reportIds, skipping empty entries. For example, with
            // ["12","","15","20"] and current "15", prev becomes "12" and next "20". If the
            // current ID is not in the list, both stay empty. A repeat of the current ID counts as
            // another match, not as the next report.
            nextReportId = "";
            if (reportIds != null) {
                String prevId = "";
                boolean findId = false;
                for (int i = 0; i < reportIds.size(); i++) {
                    String idNow = reportIds.get(i);
                    if (idNow.equals("")) {
                        continue;
                    }
                    if (idNow.equals(reportId)) {
                        prevReportId = prevId;
                        findId = true;
                    } else if (findId) {
                        nextReportId = idNow;
                        break;
                    } else {
                        prevId = idNow;
                    }
                }
            }

            ImageView prevImage = (ImageView) activity.findViewById(R.id.common_prev_image);
            TextView prevText = (TextView) activity.findViewById(R.id.common_prev_text);
            // With no neighbour, both the arrow and the label are hidden, and onFling refuses that
            // direction as well.
            if (prevReportId.equals("")) {
                prevImage.setVisibility(View.GONE);
                prevText.setVisibility(View.GONE);
            } else {
                ReloadClickListener listener = new ReloadClickListener(prevReportId);
                prevImage.setOnClickListener(listener);
                prevText.setOnClickListener(listener);
            }

            ImageView nextImage = (ImageView) activity.findViewById(R.id.common_next_image);
            TextView nextText = (TextView) activity.findViewById(R.id.common_next_text);
            if (nextReportId.equals("")) {
                nextImage.setVisibility(View.GONE);
                nextText.setVisibility(View.GONE);
            } else {
                ReloadClickListener listener = new ReloadClickListener(nextReportId);
                nextImage.setOnClickListener(listener);
                nextText.setOnClickListener(listener);
            }
        }

        /**
         * Load the report with the given ID
         */
        public final void reloadWithId(String reportId) {
            // Acts only after a finished render. ready is cleared before loading, so repeated taps
            // or flicks before the next render are ignored.
            if (ready) {
                ready = false;
                // Updates the activity's reportId, which startLoad passes to the load task and
                // which later drives the prev/next lookup.
                SfaReportView.this.reportId = reportId;
                startLoad();
            }
        }

        /**
         * Bind the edit button
         */
        public final void bindEditButton(String today, String reportId, String canEdit) {
            Button editButton = (Button)activity.findViewById(R.id.button_edit);
            if (canEdit.equals("true")) {
                // Enabled only for the exact string "true"; any other value hides the button.
                editButton.setEnabled(true);
                editButton.setOnClickListener(new EditClickListener(today, reportId));
            } else {
                editButton.setVisibility(View.GONE);
            }
        }

        public final SfaReport getReport() {
            return report;
        }

        /**
         * Set the text of the view whose ID is the given user ID
         */
        public final void setTextById(String userId, String text) {
            // A non-numeric ID parses to -1 and is skipped, as is 0. Only positive values are
            // looked up, and a missing view is ignored.
            int viewId = libCommon.parseIntOrDefault(userId, -1);
            if (viewId > 0) {
                TextView textView = (TextView) activity.findViewById(viewId);
                if (textView != null) {
                    textView.setText(text);
                    // Black replaces the red colour that bindTheyList gives unconfirmed entries.
                    textView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.black, null));
                }
            }
        }

        /**
         * Parse the request response into an SfaReport object
         */
        public final int parseResponse(InputStream inputStream) {
            // The mapped code of the last fetch decides how the body is read. A null stream gives
            // -1. Codes 9, 2, 10 and 7 read only the server message into errorMessage. Any other
            // code, including 0, 4 and 8, parses the body as a report, and a failed parse gives
            // -1.
            int result = libCommon.mapResultCode(activity, libCommon.getResultCode());

            // Reset before parsing, so a failed or error response leaves an empty report rather
            // than the previous one.
            report = new SfaReport();
            if (inputStream == null) {
                result = -1;
            } else if (result == 9 || result == 2 || result == 10 || result == 7) {
                XmlParser parser = new XmlParser();
                errorMessage = libCommon.urlDecode(parser.parseText(inputStream, "UTF-8", "result", "message"));
            } else {
                if (!report.parseReport(libCommon, inputStream)) {
                    result = -1;
                }
            }

            // The stream is closed here on every non-null path. A close failure is only printed
            // and does not change the result.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        /**
         * Handle the result according to the result code
         */
        public final boolean handleResultCode(int resultCode) {
            // Codes -1, 4, 7 and 8 show their own error and return false, so render() is skipped.
            // Every other code, including 0, 9, 2 and 10, returns true, and render() then decides
            // from the report's title whether to draw it or show the error page.
            boolean isContents = true;

            switch (resultCode) {
                case -1:
                    libCommon.showErrorPage(activity, libCommon.getResultCode(),
                            activity.getText(R.string.emsg_0000).toString(),
                            activity.getText(R.string.emsg_1001).toString());
                    isContents = false;
                    break;

                case 4:
                    showErrorMessage(activity.getText(R.string.emsg_0002).toString());
                    isContents = false;
                    break;

                case 7:
                    // errorMessage was filled by parseResponse, because 7 is one of the codes it
                    // reads as a message.
                    showErrorMessage(errorMessage);
                    isContents = false;
                    break;

                case 8:
                    libCommon.showErrorPage(activity, libCommon.getResultCode(),
                            activity.getText(R.string.emsg_0000).toString(),
                            activity.getText(R.string.emsg_1000).toString());
                    isContents = false;
                    break;
            }

            return isContents;
        }

        /**
         * Start loading the report data.
         */
        public final void startLoad() {
            // idle is cleared here and set back in render() or in onPostExecute() when rendering
            // is stopped, so a reload requested while a load is in flight is ignored rather than
            // starting a second task.
            if (idle) {
                idle = false;
                // Any non-zero value from isLoggedOut takes the logout path and no request is
                // sent.
                if (libCommon.isLoggedOut(activity) != 0) {
                    showErrorMessage("");
                } else {
                    detailUrl = activity.getText(R.string.url_sfa_report_detail).toString();
                    detailUrl = libCommon.buildUrl(detailUrl);
                    // A new task for each load. The idle check above means this method never
                    // starts a second load while one it started is still running.
                    loadTask = new LoadReportTask(activity, detailUrl);
                    loadTask.execute(reportId);
                }
            }
        }

        /**
         * Report date and reporter
         */
        public final void bindDateAndReporter(String date, String userName) {
            // Same separator set as the confirm date and the member dates, so every full timestamp
            // on the screen has one format.
            date = libCommon.insertSeparators(date,
                    "/", "/",
                    " ", ":",
                    ":", ":");
            TextView dateTextView = (TextView)activity.findViewById(R.id.sfa_report_view_list_date);
            dateTextView.setText(date);
            TextView reporterTextView = (TextView)activity.findViewById(R.id.sfa_report_view_list_reporter);
            reporterTextView.setText(userName);
        }

        /**
         * Current activity
         */
        public final void bindActivityInfo(String title, String start, String end, String allDay, String typeName, String whole, List<SfaReport.PsMember> members, boolean psGoogleDetailFlag, String psGoogleDetail) {
            // Title
            TextView titleTextView = (TextView)activity.findViewById(R.id.sfa_report_view_list_activity_title);
            titleTextView.setText(title);

            // Date and time
            if (allDay.equals("1")) {
                // In all-day mode only the first 8 characters of start and end are used, so both
                // must be at least 8 characters long. The two dates are joined by a fixed marker
                // and line break, and a fixed suffix follows the end date.
                String newStart = libCommon.insertSeparators(start.substring(0, 8),
                        "/", "/",
                        null, null, null, null);
                String newEnd = libCommon.insertSeparators(end.substring(0, 8),
                        "/", "/",
                        null, null, null, null);
                newStart = newStart + " \u301c\n" + newEnd + " \u7d42\u65e5";
                start = newStart;
            } else {
                // For timed events the full timestamps are formatted and joined by the same marker
                // and a line break, without the all-day suffix.
                String newStart = libCommon.insertSeparators(start,
                        "/", "/",
                        " ", ":",
                        ":", ":");
                String newEnd = libCommon.insertSeparators(end,
                        "/", "/",
                        " ", ":",
                        ":", ":");
                newStart = newStart + " \u301c\n" + newEnd;
                start = newStart;
            }
            TextView dateTextView = (TextView) activity.findViewById(R.id.sfa_report_view_list_activity_date);
            dateTextView.setText(start);

            // Type
            TextView typeTextView = (TextView) activity.findViewById(R.id.sfa_report_view_list_activity_type);
            typeTextView.setText(typeName);

            // Companions
            String companions = "";
            // The exact string "true" shows the all-members text and ignores the member list.
            if (whole.equals("true")) {
                companions = activity.getText(R.string.sfa_report_all_members).toString();
            } else if (members != null) {
                // Members are listed by their index field, not their list position. For each i
                // from 0 to size-1 the list is searched for index i. Indexes 2, 0, 1 come out as
                // the names for 0, 1, 2 joined by ", ". With indexes 0 and 5, only index 0 is
                // shown, because i stops at 1.
                for (int i = 0; i < members.size(); i++) {
                    for (int j = 0; j < members.size(); j++) {
                        SfaReport.PsMember member = members.get(j);
                        if (member.getIndex() == i) {
                            if (!companions.equals("")) {
                                companions += ", ";
                            }
                            companions += member.getName();
                            break;
                        }
                    }
                }
            }
            TextView companionsTextView = (TextView) activity.findViewById(R.id.sfa_report_view_list_activity_companion);
            companionsTextView.setText(companions);

            //Google Activity
            final View divider = activity.findViewById(R.id.sfa_report_view_list_activity_google_detail_divider);
            final TextView titleTextView2 = (TextView) activity.findViewById(R.id.sfa_report_view_list_activity_google_detail_title);
            final TextView valueTextView = (TextView) activity.findViewById(R.id.sfa_report_view_list_activity_google_detail_value);

            // The divider, title and value are shown or hidden together. They show only when the
            // flag is true and the detail text is non-empty.
            if (psGoogleDetailFlag && psGoogleDetail.length() > 0) {
                divider.setVisibility(View.VISIBLE);
                titleTextView2.setVisibility(View.VISIBLE);
                titleTextView2.setText(activity.getText(R.string.sfa_report_google_detail).toString());
                valueTextView.setVisibility(View.VISIBLE);
                valueTextView.setText(psGoogleDetail);
            } else {
                divider.setVisibility(View.GONE);
                titleTextView2.setVisibility(View.GONE);
                valueTextView.setVisibility(View.GONE);
            }
        }

        /**
         * Destination and companions
         */
        public final void bindDestination(String project, List<SfaReport.ProjectMember> members) {
            // Destination (group name)
            TextView groupNameTextView = (TextView)activity.findViewById(R.id.sfa_report_view_list_destination_group);
            groupNameTextView.setText(project);

            // Destination (member names)
            String memberName = "";
            // Same index-ordered lookup as the companions in bindActivityInfo; a null list leaves
            // the name empty.
            if (members != null) {
                for (int i = 0; i < members.size(); i++) {
                    for (int j = 0; j < members.size(); j++) {
                        SfaReport.ProjectMember member = members.get(j);
                        if (member.getIndex() == i) {
                            if (!memberName.equals("")) {
                                memberName += ", ";
                            }
                            memberName += member.getName();
                            break;
                        }
                    }
                }
            }
            TextView memberNameTextView = (TextView)activity.findViewById(R.id.sfa_report_view_list_destination_name);
            memberNameTextView.setText(memberName);
        }

        /**
         * Customer and representative details
         */
        public final void bindCustomer(String customerId, String managerId, String customerFlag, String managerFlag,
                                    String customer, String manager, String route, String area) {
            // Customer
            TextView customerText = (TextView)activity.findViewById(R.id.sfa_report_view_list_customer);
            customerText.setText(customer);

            // A link is added only when the flag is the exact string "true" and the name is
            // non-empty. The whole text gets a URLSpan for link styling, and the click goes
            // through the listener set below.
            if (customerFlag.equals("true") && !customer.equals("")) {
                Spannable spannableText = Spannable.Factory.getInstance().newSpannable(customerText.getText());
                URLSpan span = new URLSpan("dummy");
                spannableText.setSpan(span, 0, customerText.getText().length(),
                        spannableText.getSpanFlags(span));
                customerText.setText(spannableText, TextView.BufferType.SPANNABLE);
                Intent intent = new Intent(SfaReportView.this, SfaCustomerView.class);
                intent.putExtra("CustomerId", customerId);
                intent.putExtra("Change", false);
                // Request code 2; onActivityResult reloads the report when that screen returns
                // RESULT_OK.
                customerText.setOnClickListener(new IntentClickListener(intent, 2));
            }

            // Representative
            TextView managerText = (TextView)activity.findViewById(R.id.sfa_report_view_list_customer_charge);
            managerText.setText(manager);

            // Same linking rule as the customer, opening the manager screen with request code 3.
            if (managerFlag.equals("true") && !manager.equals("")) {
                Spannable spannableText = Spannable.Factory.getInstance().newSpannable(managerText.getText());
                URLSpan span = new URLSpan("dummy");
                spannableText.setSpan(span, 0, managerText.getText().length(),
                        spannableText.getSpanFlags(span));
                managerText.setText(spannableText, TextView.BufferType.SPANNABLE);
                Intent intent = new Intent(SfaReportView.this, SfaManagerView.class);
                intent.putExtra("ManagerId", managerId);
                intent.putExtra("Change", false);
                managerText.setOnClickListener(new IntentClickListener(intent, 3));
            }

            // Coverage route
            TextView routeText = (TextView)activity.findViewById(R.id.sfa_report_view_list_customer_route);
            routeText.setText(route);

            // Coverage area
            TextView areaText = (TextView)activity.findViewById(R.id.sfa_report_view_list_customer_area);
            areaText.setText(area);
        }

        /**
         * Evaluation
         */
        public final void bindEvaluation(String evaluationId, String evaluationLabel) {
            // Icon
            ImageView icon = (ImageView) activity.findViewById(R.id.sfa_report_view_list_evaluation_img);
            // The icon bitmap comes from libCommon for the given evaluation ID and is set as is.
            Bitmap image = libCommon.loadEvaluationIcon(evaluationId);
            icon.setImageBitmap(image);
            // Label
            TextView label = (TextView) activity.findViewById(R.id.sfa_report_view_list_evaluation_text);
            label.setText(evaluationLabel);
        }

        /**
         * Report content
         */
        public final void bindContent(String content) {
            // Content
            TextView contentText = (TextView)activity.findViewById(R.id.sfa_report_view_list_content);
            // The mask is set before PopupHelper applies the text, so web and email links in the
            // memo are recognised.
            contentText.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
            PopupHelper helper = new PopupHelper(activity, libCommon);
            helper.setText(content);
            helper.applyTo(contentText);
        }

        /**
         * Negotiation information
         */
        @SuppressLint("InflateParams")
        public final void bindNegotiation(String useNego, List<FormViewBuilder.FormItem> displayItems,
                                       List<SfaReport.Negotiation.Manager> managers, List<SfaReport.Negotiation.Goods> goods) {
            // Shows the negotiation section only for the exact string "true". It fills custom form
            // items, the representative list and the goods table, each of which can be hidden on
            // its own.
            if (!useNego.equals("true")) {
                // Do not use negotiation information.
                LinearLayout layout = (LinearLayout)activity.findViewById(R.id.sfa_report_view_layout_negotiation);
                layout.setVisibility(View.GONE);
            } else {
                // Use negotiation information.
                LinearLayout layoutItems = (LinearLayout)activity.findViewById(R.id.sfa_report_view_negotiation_items_layout);
                LayoutInflater layoutInflater = (LayoutInflater)
                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                FormViewBuilder helper = new FormViewBuilder();
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);

                // Counts the children already in the layout from XML. Inserting at childCount -
                // offset puts every new view before those children, in order. With 2 static
                // children, item 0 goes to index 0, then the divider to 1 and item 1 to 2.
                int offset = layoutItems.getChildCount();
                // The loop count comes from the report, not from displayItems.size(). The list
                // must hold at least that many entries, and a null entry ends the loop early.
                int count = report.getDisplayItemCount();
                for (int i = 0; i < count; i++) {
                    final FormViewBuilder.FormItem item = displayItems.get(i);
                    if (item == null) {
                        break;
                    }

                    View formInputView = helper.createDetailView(layoutInflater, item.getItemType());
                    helper.bindTitle(formInputView, item);
                    TextView customValueTextView = (TextView) formInputView.findViewById(R.id.custom_value);

                    // If a supplemental value exists, show it with the value.
                    if (!item.getSupplementValue().equals("")) {
                        if (!item.getMemo().equals("")) {
                            // Value supplement (link)
                            customValueTextView.setText(item.getSupplementValue());
                            linkCustomer(customValueTextView, item.getMemo());
                        } else if (!item.getAuxCode().equals("")) {
                            // Value supplement (link)
                            customValueTextView.setText(item.getSupplementValue());
                            linkManager(customValueTextView, item.getAuxCode());
                        } else if (item.getCode().equals("4") && item.getGroupType().equals("112")) {
                            String str = item.getValue2();
                            if (!str.equals("")) {
                                str = String.format("%s%%", str);
                                customValueTextView.setText(str);
                            }
                        } else {
                            // Value and supplement
                            String str = String.format("%s\n%s", item.getValue2(), item.getSupplementValue());
                            customValueTextView.setText(str);
                        }
                    } else {
                        // Apply the substitute value if present.
                        if (!item.getAltValue().equals("")) {
                            // Alternative string
                            customValueTextView.setText(item.getAltValue());
                            if (!item.getMemo().equals("")) {
                                // Value supplement (link)
                                linkCustomer(customValueTextView, item.getMemo());
                            } else if (!item.getAuxCode().equals("")) {
                                // Value supplement (link)
                                linkManager(customValueTextView, item.getAuxCode());
                            } else if (item.getNote().equals("11")) {
                                customValueTextView.setVisibility(View.GONE);
                                if (item.getValue2().equals("1")) {
                                    ImageView imageView = (ImageView) formInputView.findViewById(R.id.custom_img_important);
                                    imageView.setVisibility(View.VISIBLE);
                                }
                            }
                        } else {
                            // Custom value settings
                            String str = item.getValue2();
                            String note = item.getNote();
                            customValueTextView.setText(str);
                            if (!note.equals("")) {
                                // Based on the note
                                switch (note) {
                                    case "1": {
                                        // Auto-linked text
                                        applyAutoLink(customValueTextView, str);
                                        break;
                                    }
                                    case "4": {
                                        // Date
                                        if (!str.equals("")) {
                                            // An empty value skips the date conversion and is
                                            // shown empty.
                                            str = helper.toSlashDate(str);
                                        }
                                        customValueTextView.setText(str);
                                        break;
                                    }
                                    case "5":
                                    case "6": {
                                        // Value with prefix and suffix
                                        String prefix = item.getAuxValue();
                                        String suffix = item.getAuxName();
                                        // Prefix and suffix come from the aux value and aux name,
                                        // and are added only around a non-empty value.
                                        if (!str.equals("")) {
                                            customValueTextView.setText(prefix + str + suffix);
                                        }
                                        break;
                                    }
                                    case "8":
                                    case "9":
                                        applyAutoLinkPhone(customValueTextView, str);
                                        break;
                                    case "10": {
                                        applyOtherLink(customValueTextView, str);
                                        break;
                                    }
                                    case "13": {
                                        applyPlainLink(customValueTextView, str);
                                        break;
                                    }
                                    case "14": {
                                        // Phone number
                                        applyPhoneLink(customValueTextView, str);
                                        break;
                                    }
                                    case "18":
                                        // Tripple pulldown menu
                                        customValueTextView.setText(TripplePulldownView.buildDescription(item.getChoices()));
                                        break;
                                    case "20":
                                        // Multiple checkbox
                                        MultiCheckBoxView multiCheckBoxView = (MultiCheckBoxView) formInputView.findViewById(R.id.custom_multicheckbox);
                                        multiCheckBoxView.populate(item.getChoices(), false);
                                        break;
                                }
                            } else {
                                // Based on the code and group type
                                String code = item.getCode();
                                String groupType = item.getGroupType();
                                // With no note, code "4" with group "2" or "4" shows the value
                                // with seconds stripped, and code "4" with group "112" appends a
                                // percent sign. In this branch the alternative value is always
                                // empty, so item type "11" alone blanks the text.
                                if ((code.equals("4") && groupType.equals("2")) ||
                                        (code.equals("4") && groupType.equals("4"))) {
                                    str = helper.stripSeconds(str);
                                    customValueTextView.setText(str);
                                } else if (item.getCode().equals("4") && item.getGroupType().equals("112")) {
                                    if (!str.equals("")) {
                                        str = String.format("%s%%", str);
                                        customValueTextView.setText(str);
                                    }
                                } else {
                                    if (item.getItemType().equals("11") && item.getAltValue().equals("")) {
                                        customValueTextView.setText("");
                                    }
                                }
                            }
                        }
                    }

                    // A divider goes before every item except the first, keeping one divider
                    // between each pair.
                    if (i > 0) {
                        View dividerView = layoutInflater.inflate(R.layout.common_divider, null);
                        layoutItems.addView(dividerView, layoutItems.getChildCount() - offset, params);
                    }
                    layoutItems.addView(formInputView, layoutItems.getChildCount() - offset);
                }

                // Shown unless the hide value is exactly 1. Names are ordered by index, joined by
                // line breaks, and each role is appended in parentheses when present, so "A" with
                // role "Lead" becomes "A(Lead)". A null or empty list shows the not-found text.
                if (report.getHideNManager() != 1) {
                    // Representative
                    String representativeText = "";
                    if (managers != null && managers.size() > 0) {
                        for (int i = 0; i < managers.size(); i++) {
                            for (int j = 0; j < managers.size(); j++) {
                                SfaReport.Negotiation.Manager manager = managers.get(j);
                                if (manager.getIndex() == i) {
                                    if (!representativeText.equals("")) {
                                        representativeText += "\n";
                                    }
                                    representativeText += manager.getName();
                                    if (!manager.getRoleName().equals("")) {
                                        representativeText += "(" + manager.getRoleName() + ")";
                                    }
                                    break;
                                }
                            }
                        }
                        TextView representativeTextView = (TextView)activity.findViewById(R.id.sfa_report_view_negotiation_representative_text);
                        representativeTextView.setText(representativeText);
                    } else {
                        representativeText = activity.getString(R.string.common_notfound);
                        TextView representativeTextView = (TextView)activity.findViewById(R.id.sfa_report_view_negotiation_representative_text);
                        representativeTextView.setText(representativeText);
                    }
                } else {
                    LinearLayout representativeLayout = (LinearLayout)activity.findViewById(R.id.sfa_report_view_negotiation_representative_layout);
                    representativeLayout.setVisibility(View.GONE);
                }

                // Goods are ordered by index like the other lists. A separator line is added
                // before every goods entry except index 0, even when no entry has index 0. The
                // column titles come from report.getGoodsTitle.
                if (report.getHideNGoods() != 1) {
                    // Items
                    TableLayout itemTable = (TableLayout)activity.findViewById(R.id.sfa_report_view_negotiation_item_table);
                    if (goods != null && goods.size() > 0) {
                        for (int i = 0; i < goods.size(); i++) {
                            SfaReport.Negotiation.Goods mGoods = null;
                            for (int j = 0; j < goods.size(); j++) {
                                mGoods = null;
                                SfaReport.Negotiation.Goods goodsWrk = goods.get(j);
                                if (goodsWrk.getIndex() == i) {
                                    mGoods = goodsWrk;
                                    break;
                                }
                            }
                            if (mGoods != null) {
                                if (i > 0) {
                                    TextView line = new TextView(activity);
                                    ViewCompat.setBackground(line, ContextCompat.getDrawable(activity, R.drawable.workflow_line));
                                    line.setWidth(-1);
                                    line.setHeight(1);
                                    itemTable.addView(line);
                                }

                                View itemView = layoutInflater.inflate(R.layout.sfa_report_view_goods_line, null);
                                // Item name
                                TextView itemNameTextView = (TextView) itemView.findViewById(R.id.sfa_report_view_goods_line_name);
                                itemNameTextView.setText(mGoods.getName());
                                // Quantity
                                itemNameTextView = (TextView) itemView.findViewById(R.id.sfa_report_view_goods_line_title_quantity);
                                itemNameTextView.setText(report.getGoodsTitle("quantity"));
                                itemNameTextView = (TextView) itemView.findViewById(R.id.sfa_report_view_goods_line_quantity);
                                itemNameTextView.setText(mGoods.getQuantity());
                                // Standard price
                                itemNameTextView = (TextView) itemView.findViewById(R.id.sfa_report_view_goods_line_title_standardprice);
                                itemNameTextView.setText(report.getGoodsTitle("standard_price"));
                                itemNameTextView = (TextView) itemView.findViewById(R.id.sfa_report_view_goods_line_standardprice);
                                itemNameTextView.setText(mGoods.getStandardPrice());
                                // Sales price
                                itemNameTextView = (TextView) itemView.findViewById(R.id.sfa_report_view_goods_line_title_salesprice);
                                itemNameTextView.setText(report.getGoodsTitle("sales_price"));
                                itemNameTextView = (TextView) itemView.findViewById(R.id.sfa_report_view_goods_line_salesprice);
                                itemNameTextView.setText(mGoods.getSalesPrice());
                                // Total price
                                itemNameTextView = (TextView) itemView.findViewById(R.id.sfa_report_view_goods_line_title_totalprice);
                                itemNameTextView.setText(report.getGoodsTitle("total_price"));
                                itemNameTextView = (TextView) itemView.findViewById(R.id.sfa_report_view_goods_line_totalprice);
                                itemNameTextView.setText(mGoods.getTotalPrice());
                                // Gross margin
                                itemNameTextView = (TextView) itemView.findViewById(R.id.sfa_report_view_goods_line_title_grossmargin);
                                itemNameTextView.setText(report.getGoodsTitle("gross_margin"));
                                itemNameTextView = (TextView) itemView.findViewById(R.id.sfa_report_view_goods_line_grossmargin);
                                itemNameTextView.setText(mGoods.getGrossMargin());
                                // Rate
                                itemNameTextView = (TextView) itemView.findViewById(R.id.sfa_report_view_goods_line_title_rate);
                                itemNameTextView.setText(report.getGoodsTitle("rate"));
                                itemNameTextView = (TextView) itemView.findViewById(R.id.sfa_report_view_goods_line_rate);
                                itemNameTextView.setText(mGoods.getRate());

                                itemTable.addView(itemView);
                            }
                        }
                    } else {
                        // No items
                        itemTable.setVisibility(View.GONE);
                        // A null or empty list hides the table and shows the not-found label in
                        // its place.
                        TextView notfoundTextView = (TextView)activity.findViewById(R.id.sfa_report_view_negotiation_item_notfound);
                        notfoundTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    LinearLayout itemTableLayout = (LinearLayout)activity.findViewById(R.id.sfa_report_view_negotiation_item_layout);
                    itemTableLayout.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Links the text as a phone number only if it contains a '0' followed by one or more
         * digits, '|' or '-'. "Tel 03-1234" matches "03-1234", while "123" has no match and keeps
         * the plain text set earlier. The whole string, not the match, goes to the helper.
         */
        public final void applyPhoneLink(TextView contentText, String str) {
            //First, verify whether a phone-number pattern exists.
            Matcher match = Pattern.compile("0[0-9|-]+").matcher(str);
            String extract = "";
            if (match.find()) {
                extract = match.group();
            }
            if (!extract.equals("")) {
                PopupHelper helper = new PopupHelper(activity);
                helper.setText(str);
                helper.applyPhoneLink(contentText);
            }
        }

        public final void applyPlainLink(TextView contentText, String str) {
            // Always applies the helper's plain-link formatting, with no pattern check first.
            PopupHelper helper = new PopupHelper(activity);
            helper.setText(str);
            helper.applyPlainLink(contentText);
        }

        public final void applyAutoLink(TextView contentText, String str) {
            // Web and email links, the same as the report content and the contract notes.
            contentText.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
            PopupHelper helper = new PopupHelper(activity, libCommon);
            helper.setText(str);
            helper.applyTo(contentText);
        }

        public final void applyAutoLinkPhone(TextView contentText, String str) {
            // Only web links are recognised for notes "8" and "9", so email addresses stay plain
            // text.
            contentText.setAutoLinkMask(Linkify.WEB_URLS);
            PopupHelper helper = new PopupHelper(activity, libCommon);
            helper.setText(str);
            helper.applyTo(contentText);
        }

        public final void applyOtherLink(TextView contentText, String str) {
            // Built without libCommon, unlike the auto-link variants, and leaves the auto-link
            // mask as it was.
            PopupHelper helper = new PopupHelper(activity);
            helper.setText(str);
            helper.applyTo(contentText);
        }

        /**
         * Spans the whole current text so it is drawn as a link. The text must already be set,
         * because the span length is taken from it. The click opens the customer screen with
         * request code 17.
         */
        public final void linkCustomer(TextView customerText, String customerId) {
            Spannable spannableText = Spannable.Factory.getInstance().newSpannable(customerText.getText());
            URLSpan span = new URLSpan("dummy");
            spannableText.setSpan(span, 0, customerText.getText().length(),
                    spannableText.getSpanFlags(span));
            customerText.setText(spannableText, TextView.BufferType.SPANNABLE);
            customerText.setOnClickListener(new CustomerClickListener(customerId));
        }

        /**
         * Same as linkCustomer but opens the manager screen with request code 18.
         */
        public final void linkManager(TextView managerText, String managerId) {
            Spannable spannableText = Spannable.Factory.getInstance().newSpannable(managerText.getText());
            URLSpan span = new URLSpan("dummy");
            spannableText.setSpan(span, 0, managerText.getText().length(),
                    spannableText.getSpanFlags(span));
            managerText.setText(spannableText, TextView.BufferType.SPANNABLE);
            managerText.setOnClickListener(new ManagerClickListener(managerId));
        }

        /**
         * Contract information
         */
        public final void bindContract(String useContract, String contractClassifyLabel, String contractStatusLabel,
                                    String contractDateFrom, String contractDateTo,
                                    String contractPaymentMethodLabel, String contractNoticeInformation) {
            // Shown only for the exact string "true". The period formats both dates with the full
            // separator set and joins them with a fixed character.
            if (!useContract.equals("true")) {
                // Do not use contract information.
                LinearLayout layout = (LinearLayout)activity.findViewById(R.id.sfa_report_view_layout_contract);
                layout.setVisibility(View.GONE);
            } else {
                // Use contract information.

                // Type
                TextView labelTextView2 = (TextView)activity.findViewById(R.id.sfa_report_view_list_contract_type);
                labelTextView2.setText(contractClassifyLabel);

                // Status
                labelTextView2 = (TextView)activity.findViewById(R.id.sfa_report_view_list_contract_status);
                labelTextView2.setText(contractStatusLabel);

                // Contract period (Start and end)
                String period = libCommon.insertSeparators(contractDateFrom,
                        "/", "/",
                        " ", ":",
                        ":", ":")
                        + "\uff5e" + libCommon.insertSeparators(contractDateTo,
                        "/", "/",
                        " ", ":",
                        ":", ":");
                labelTextView2 = (TextView)activity.findViewById(R.id.sfa_report_view_list_contract_period);
                labelTextView2.setText(period);

                // Method of payment
                labelTextView2 = (TextView)activity.findViewById(R.id.sfa_report_view_list_contract_payment);
                labelTextView2.setText(contractPaymentMethodLabel);

                // Special notes
                TextView contentText = (TextView)activity.findViewById(R.id.sfa_report_view_list_contract_specialnote);
                contentText.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
                PopupHelper helper = new PopupHelper(activity, libCommon);
                helper.setText(contractNoticeInformation);
                helper.applyTo(contentText);
            }
        }

        /**
         * Customer case
         */
        public final void bindChallenge(String useChallenge, String custcaseSubject, String custcaseDescription, String solutionDetail) {
            // Shown only for the exact string "true". The description and the solution each get
            // their own PopupHelper with web and email auto-linking.
            if (!useChallenge.equals("true")) {
                // Do not use challenge information.
                LinearLayout layout = (LinearLayout)activity.findViewById(R.id.sfa_report_view_layout_challenge);
                layout.setVisibility(View.GONE);
            } else {
                // Subject
                TextView subjectTextView = (TextView)activity.findViewById(R.id.sfa_report_view_list_challenge_title);
                subjectTextView.setText(custcaseSubject);
                // Description
                TextView descriptionTextView = (TextView)activity.findViewById(R.id.sfa_report_view_list_challenge_text);
                descriptionTextView.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
                PopupHelper helper = new PopupHelper(activity, libCommon);
                helper.setText(custcaseDescription);
                helper.applyTo(descriptionTextView);
                // Solution
                TextView solutionDetailTextView = (TextView)activity.findViewById(R.id.sfa_report_view_list_challenge_solution);
                solutionDetailTextView.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
                PopupHelper helper2 = new PopupHelper(activity, libCommon);
                helper2.setText(solutionDetail);
                helper2.applyTo(solutionDetailTextView);
            }
        }

        /**
         * Task information
         */
        @SuppressLint("InflateParams")
        public final void bindTodoList(String useTodo, List<SfaReport.Todo> todos) {
            // Shown only for the exact string "true". To-dos are added to the table in index
            // order, and an entry whose index is not in 0 to size-1 is never shown. A null list
            // leaves the table empty but visible.
            if (!useTodo.equals("true")) {
                // Do not use To-Do information.
                LinearLayout layout = (LinearLayout)activity.findViewById(R.id.sfa_report_view_layout_todo);
                layout.setVisibility(View.GONE);
            } else {
                TableLayout todoTable = (TableLayout)activity.findViewById(R.id.sfa_report_view_layout_todo_list);
                LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (todos != null) {
                    for (int i = 0; i < todos.size(); i++) {
                        SfaReport.Todo todo = null;
                        for (int j = 0; j < todos.size(); j++) {
                            todo = null;
                            SfaReport.Todo todoWrk = todos.get(j);
                            if (todoWrk.getIndex() == i) {
                                todo = todoWrk;
                                break;
                            }
                        }
                        if (todo != null) {
                            View todoView = layoutInflater.inflate(R.layout.sfa_report_view_todo_line, null);

                            // Name
                            TextView nameTextView = (TextView) todoView.findViewById(R.id.sfa_report_view_todo_line_name);
                            nameTextView.setText(todo.getName());

                            // Deadline
                            TextView deadlineTextView = (TextView) todoView.findViewById(R.id.sfa_report_view_todo_line_limit);
                            deadlineTextView.setText(todo.getTimeLimit());

                            todoTable.addView(todoView);
                        }
                    }
                }
            }
        }

        /**
         * The layout has exactly five attachment slots, and slot i shows the attachment whose
         * index is i. Attachments with an index outside 0 to 4 are never shown. The frame is
         * hidden when the list is null or fills no slot.
         */
        public final void bindAttachments(List<SfaReport.Attachment> attachments) {
            boolean hideFrame = true;
            if (attachments != null) {
                int[] ids = {R.id.sfa_report_view_list_attach1, R.id.sfa_report_view_list_attach2,
                        R.id.sfa_report_view_list_attach3, R.id.sfa_report_view_list_attach4,
                        R.id.sfa_report_view_list_attach5};
                int count = 0;
                for (int i = 0; i < ids.length; i++) {
                    TextView attachTextView = (TextView) activity.findViewById(ids[i]);
                    SfaReport.Attachment attach = null;
                    for (int j = 0; j < attachments.size(); j++) {
                        SfaReport.Attachment work = attachments.get(j);
                        if (work.getIndex() == i) {
                            attach = work;
                            break;
                        }
                    }
                    if (attach == null) {
                        attachTextView.setVisibility(View.GONE);
                    } else {
                        // At least one attachment file exists.
                        count++;
                        attachTextView.setText(attach.getFileInfo());
                        // Support URL link notation
                        if (attach.getCanOpen().equals("true")) {
                            Spannable spannableText = Spannable.Factory.getInstance().newSpannable(attachTextView.getText());
                            URLSpan span = new URLSpan(attach.getFileInfo());
                            spannableText.setSpan(span, 0, attachTextView.getText().length(),
                                    spannableText.getSpanFlags(span));
                            attachTextView.setText(spannableText, TextView.BufferType.SPANNABLE);
                            attachTextView.setOnClickListener(new AttachmentClickListener(attach.getAttachmentId()));
                        }
                    }
                }
                if (count != 0) {
                    hideFrame = false;
                }
            }

            if (hideFrame) {
                LinearLayout layout = (LinearLayout) activity.findViewById(R.id.sfa_report_view_layout_attach);
                layout.setVisibility(View.GONE);
            }
        }

        public final void bindTheyList(String statusId, List<SfaReport.ProjectMember> members) {
            boolean showFrame = false;
            // Shown only for status "1" with a non-null list; a non-null empty list shows the
            // frame with no rows. Each date cell gets the member's user ID as its view ID so
            // setTextById can update it after a confirm.
            if (statusId.equals("1") && members != null) {
                showFrame = true;
                TableLayout theyTable = (TableLayout)activity.findViewById(R.id.sfa_report_view_layout_they_list);
                for (int i = 0; i < members.size(); i++) {
                    SfaReport.ProjectMember member = null;
                    for (int j = 0; j < members.size(); j++) {
                        member = null;
                        SfaReport.ProjectMember memberWrk = members.get(j);
                        if (memberWrk.getIndex() == i) {
                            member = memberWrk;
                            break;
                        }
                    }
                    if (member != null) {
                        TableRow row = new TableRow(activity);
                        LinearLayout rowLayout = new LinearLayout(activity);
                        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                        TextView nameCell = new TextView(activity);
                        nameCell.setText(member.getName());
                        nameCell.setTextColor(ResourcesCompat.getColor(getResources(), R.color.black, null));
                        TextView dateCell = new TextView(activity);
                        // A user ID that is not a number gives -1, which setTextById never looks
                        // up.
                        dateCell.setId(libCommon.parseIntOrDefault(member.getUserId(), -1));
                        if (member.getConfirmed().equals("true")) {
                            String dateText = libCommon.insertSeparators(member.getUpdatedAt(),
                                    "/", "/",
                                    " ", ":",
                                    ":", ":");
                            dateCell.setText(dateText);
                            dateCell.setTextColor(ResourcesCompat.getColor(getResources(), R.color.black, null));
                        } else {
                            String label = activity.getText(R.string.sfa_report_no_confirm).toString();
                            dateCell.setText(label);
                            dateCell.setTextColor(ResourcesCompat.getColor(getResources(), R.color.red, null));
                        }
                        final float scale = activity.getResources().getDisplayMetrics().density;
                        // Converts 125 dp to pixels with rounding. A density of 2.0 gives 250.5,
                        // truncated to 250, and 1.5 gives 188.
                        int px = (int) (125f * scale + 0.5f);
                        rowLayout.addView(nameCell, new LinearLayout.LayoutParams(px, ViewGroup.LayoutParams.WRAP_CONTENT));
                        rowLayout.addView(dateCell, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        row.addView(rowLayout);
                        theyTable.addView(row);
                    }
                }
            }
            if (!showFrame) {
                LinearLayout layout = (LinearLayout) activity.findViewById(R.id.sfa_report_view_they_list_layout);
                layout.setVisibility(View.GONE);
            }
        }

        public final void bindNextSchedule(String useFs, String fsTitle, String fsEventStart, String fsEventEnd,
                                        String fsAllDay, String fsWhole, List<SfaReport.FsMember> fsMembers) {
            if (!useFs.equals("true")) {
                // Do not use next-schedule information.
                LinearLayout layout = (LinearLayout)activity.findViewById(R.id.sfa_report_view_layout_next);
                layout.setVisibility(View.GONE);
            } else {
                // Next schedule (title)
                TextView nextText = (TextView)activity.findViewById(R.id.sfa_report_view_list_next_title);
                nextText.setText(fsTitle);
                // Next schedule (date and time)
                String date;
                // All-day mode needs at least 8 characters in both timestamps, like
                // bindActivityInfo. For timed events the last separator argument is null here,
                // where bindActivityInfo passes ':'.
                if (fsAllDay.equals("1")) {
                    String beginDate = libCommon.insertSeparators(fsEventStart.substring(0, 8),
                            "/", "/",
                            null, null, null, null);
                    String endDate = libCommon.insertSeparators(fsEventEnd.substring(0, 8),
                            "/", "/",
                            null, null, null, null);
                    date = beginDate + " \uff5e\n" + endDate + " \u7d42\u65e5";
                } else {
                    String startDate = libCommon.insertSeparators(fsEventStart,
                            "/", "/",
                            " ", ":",
                            ":", null);
                    String endDate = libCommon.insertSeparators(fsEventEnd,
                            "/", "/",
                            " ", ":",
                            ":", null);
                    date = startDate + " \uff5e\n" + endDate;
                }
                nextText = (TextView)activity.findViewById(R.id.sfa_report_view_list_next_date);
                nextText.setText(date);
                // Next schedule (companions)
                String members = "";
                // The exact string "true" shows the all-members text. Otherwise members are listed
                // in index order, joined by ", ", and a null list leaves the field empty.
                if (fsWhole.equals("true")) {
                    members = activity.getText(R.string.sfa_report_all_members).toString();
                } else if (fsMembers != null) {
                    for (int i = 0; i < fsMembers.size(); i++) {
                        for (int j = 0; j < fsMembers.size(); j++) {
                            SfaReport.FsMember member = fsMembers.get(j);
                            if (member.getIndex() == i) {
                                if (!members.equals("")) {
                                    members += ", ";
                                }
                                members += member.getName();
                                break;
                            }
                        }
                    }
                }
                nextText = (TextView)activity.findViewById(R.id.sfa_report_view_list_next_companion);
                nextText.setText(members);
            }
        }
    }
}
