/*
 * Shows one meeting-minutes record, lets the user step to the neighbouring records in a
 * comma-separated id list, and links out to its schedule, member list and attachments.
 * MinutesPresenter.load starts a MinutesFetchTask, which posts the id, parses the reply on a
 * background thread via parseResponse, then calls handleError and, on success, showDetail on the
 * UI thread. showDetail rebuilds the whole layout and calls bindNavigation to work out the
 * previous and next ids. Swipes, arrow clicks and returning child activities all change minutesId
 * and call load again. The presenter's ready flag keeps loads from overlapping.
 */
package jp.ne.lanretix.ks.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.GestureDetector;
import android.view.KeyEvent;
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
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.event.ProgressDialog;
import app.form.LoginSession;
import app.form.XmlParser;
import popup.PopupHelper;
import app.xml.MinutesDetail;

import androidx.core.view.ViewCompat;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import androidx.core.content.res.ResourcesCompat;

public class GwMinutesView extends BaseViewActivity implements GestureDetector.OnGestureListener {

    /**
     * The fetch in flight, if any; it is cancelled before a new one starts and when Back is
     * pressed.
     */
    public MinutesFetchTask loadTask = null;
    public MinutesPresenter presenter = null;

    /**
     * Id of the record being shown; it is posted as the request parameter each time load runs.
     */
    public String minutesId = "";
    /**
     * Ordered ids from the caller's MinutesIds extra, used only to find the previous and next
     * record; it may hold empty entries.
     */
    public List<String> minutesIds = null;

    public GestureDetector gestureDetector = null;

    /**
     * 0 means no animation, 1 means moving to the previous record and 2 means moving to the next;
     * onFling sets it and showDetail uses it once, then resets it to 0.
     */
    public int slideDirection = 0;
    public String prevMinutesId = "";
    public String nextMinutesId = "";
    /**
     * Target id kept from a fling until the delayed load copies it into minutesId.
     */
    public String transitionMinutesId = "";

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The base dispatch runs first so the views still get the event, then the detector sees it
        // for fling detection; the value returned comes from onTouchEvent, not from the base
        // dispatch.
        super.dispatchTouchEvent(event);
        this.gestureDetector.onTouchEvent(event);
        return onTouchEvent(event);
    }

    /**
     * Bound to the previous or next arrow; the target id is fixed when bindNavigation runs, so a
     * click loads that record without any slide animation.
     */
    public class NavClickListener implements View.OnClickListener {
        public String nextMinutesId;

        public NavClickListener(String nextMinutesId) {
            this.nextMinutesId = nextMinutesId;
        }
        @Override
        public void onClick(View v) {
            GwMinutesView.this.minutesId = this.nextMinutesId;
            // load ignores the click while another fetch is still pending.
            GwMinutesView.this.presenter.load();
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class MinutesFetchTask extends AsyncTask<String, Integer, Integer> {

        public Activity activity;
        public String url;
        public ProgressDialog progressDialog = null;

        public MinutesFetchTask(Activity activity, String detailUrl, boolean useXml) {
            this.activity = activity;
            this.url = detailUrl;
        }

        @Override
        public Integer doInBackground(String... strings) {
            LinkedHashMap<String, String> postParams = new LinkedHashMap<String, String>();
            postParams.put("minutes_id", strings[0]);
            // The record id arrives as the first execute argument and is posted as minutes_id; 3
            // is the last argument to the retry helper.
            InputStream is = libCommon.fetchStreamWithRetry(activity, cache, this.url, postParams, 3);
            Integer result = 0;
            if (GwMinutesView.this.presenter != null) {
                // parseResponse also closes the stream, so the shared cache connection can be
                // released right after.
                result = GwMinutesView.this.presenter.parseResponse(is);
            } else {
                result = -1;
            }
            GwMinutesView.this.cache.disconnect();
            return result;
        }
        @Override
        public void onPostExecute(Integer resultCode) {
            if (GwMinutesView.this.presenter != null) {
                if (GwMinutesView.this.presenter.handleError(resultCode)) {
                    GwMinutesView.this.presenter.showDetail();
                } else {
                    GwMinutesView.this.presenter.ready = true;
                }
            }
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
        @Override
        public void onCancelled() {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
        @Override
        public void onPreExecute() {
            // The dialog is created here, on the UI thread, and is dismissed both on completion
            // and on cancellation.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(getText(R.string.msg_nowloading).toString());
            progressDialog.show();
        }
    }

    /**
     * MinutesPresenter controller class.
     */
    public class MinutesPresenter {
        public Activity activity;
        public MinutesDetail minutes = new MinutesDetail();
        public String errorMessage = "";
        public String detailUrl = null;
        public boolean ready = true;

        /**
         * The default activity result is set up front, so a caller that sees this screen close
         * still gets the session back, no logout flag and an empty error message.
         */
        public MinutesPresenter(Activity activity) {
            this.activity = activity;
            Intent intent = new Intent();
            intent.putExtra("LogoutFlag",false);
            intent.putExtra("ErrorMsg","");
            intent.putExtra("LibCommon", GwMinutesView.libCommon);
            activity.setResult(RESULT_CANCELED, intent);
        }

        /**
         * The ready flag blocks overlapping loads. It is cleared here and set again at the end of
         * showDetail or on an error result. Any earlier fetch is cancelled before a new one starts.
         */
        public final void load() {
            // A call made while ready is false, for example a second tap during a fetch, does
            // nothing.
            if (this.ready) {
                this.ready = false;
            // A nonzero value from isLoggedOut sends the user to the error-message path instead of
            // fetching.
            if (libCommon.isLoggedOut(this.activity) != 0) {
                GwMinutesView.this.showErrorMessage("");
            } else {
                    if (loadTask != null) {
                        loadTask.cancel(true);
                    }
                    loadTask = null;
                    // The detail URL is rebuilt on every load from the string resource through
                    // libCommon.
                    detailUrl = libCommon.buildUrl(activity.getText(R.string.url_gw_minutes_detail).toString());
                    loadTask = new MinutesFetchTask(activity, detailUrl, true);
                    loadTask.execute(GwMinutesView.this.minutesId);
                }
            }
        }

        public final void goHome() {
            Intent intent = new Intent(GwMinutesView.this, GwHome.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // CLEAR_TOP closes the activities stacked above an existing home screen instead of
            // opening a second one.
            libCommon.startActivityForResultChecked(activity, intent, 0, true);
            return;
        }

        public final void showDetail() {

            // The screen is drawn only if the parse produced a record with a non-empty id;
            // anything else, including server error codes that only filled errorMessage, goes to
            // the error page.
            if (this.minutes != null && !this.minutes.getMinutesId().equals("")) {
                // setContentView inflates a fresh layout each time, so every listener and the
                // attachment list below are bound again, and nothing from the previous record is
                // left over.
                this.activity.setContentView(R.layout.gw_minutes_view);
                libCommon.setNaviContents(this.activity, BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.icon_gw_minutes), this.minutes.getDisplayTitle(), 0);
                libCommon.setNaviListeners(this.activity, new View.OnClickListener() {
                    public void onClick(View view) {
                        MinutesPresenter.this.goHome();
                    }
                }, new View.OnClickListener() {
                    // The second navi listener reloads the current record in place.
                    public void onClick(View view) {
                        MinutesPresenter.this.load();
                    }
                });

                Button button = (Button) this.activity.findViewById(R.id.button_back);
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        GwMinutesView.this.finish();
                    }
                });

                button = (Button) this.activity.findViewById(R.id.button_members);
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        Intent dst = new Intent(GwMinutesView.this, GwMinutesMemberList.class);
                        dst.putExtra("MinutesId", GwMinutesView.this.minutesId);
                        libCommon.startActivityForResultChecked(MinutesPresenter.this.activity, dst, 0, true);
                    }
                });

                // This must run after setContentView, because it looks up the arrow views in the
                // new layout.
                bindNavigation();

                TextView textView = null;

                textView = (TextView) this.activity.findViewById(R.id.gw_minutes_view_title);
                textView.setText(this.minutes.getName());

                // The start time gets date and time separators, followed on the next line by the
                // schedule title.
                String textData = libCommon.insertSeparators(minutes.getStartTime(),"/","/"," ",":","","") + "\n" + this.minutes.getScheduleTitle();
                textView = (TextView) this.activity.findViewById(R.id.gw_minutes_view_schedule);
                textView.setText(textData);

                Spannable spannable = Spannable.Factory.getInstance().newSpannable(textView.getText());
                // The span makes the whole text look like a link; the tap itself is handled by the
                // click listener below, which opens the linked schedule.
                URLSpan urlSpan = new URLSpan(textData);
                spannable.setSpan(urlSpan, 0, textData.length(), spannable.getSpanFlags(urlSpan));
                textView.setText(spannable, TextView.BufferType.SPANNABLE);
                textView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        Intent dst = new Intent(GwMinutesView.this, GwScheduleView.class);
                        dst.putExtra("ScheduleId", MinutesPresenter.this.minutes.getScheduleId());
                        dst.putExtra("Xml", "");
                        dst.putExtra("Today", MinutesPresenter.this.minutes.getToday());
                        // The record's "today" value is passed as both Today and Date.
                        dst.putExtra("Date", MinutesPresenter.this.minutes.getToday());
                        dst.putExtra("isMinutes", true);
                        libCommon.startActivityForResultChecked(MinutesPresenter.this.activity, dst, 0, true);
                    }
                });

                textView = (TextView) this.activity.findViewById(R.id.gw_minutes_view_group_name);
                textView.setText(this.minutes.getProjectName());

                textView = (TextView) this.activity.findViewById(R.id.gw_minutes_view_user_name);
                textView.setText(this.minutes.getUserName());

                textView = (TextView) this.activity.findViewById(R.id.gw_minutes_view_description);
                // Web and email links in the description are auto-linked before PopupHelper
                // applies the text.
                textView.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
                PopupHelper popupHelper = new PopupHelper(activity,libCommon);
                popupHelper.setText(this.minutes.getDescription());
                popupHelper.applyTo(textView);

                showAttachments(this.minutes.getAttachments());

                ScrollView scrollView = (ScrollView) this.activity.findViewById(R.id.gw_minutes_view_scroll);
                // Direction 1 (previous) slides in from the left and 2 (next) from the right,
                // matching the slide-out that onFling started.
                if (slideDirection == 1) {
                    scrollView.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.slide_in_left));
                } else if (slideDirection == 2) {
                    scrollView.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.slide_in_right));
                }
                // Resetting the direction means later reloads or arrow clicks appear without
                // animation.
                slideDirection = 0;

            } else {
                libCommon.showErrorPage(this.activity,libCommon.getResultCode(),"データ取得エラー", this.errorMessage);
                libCommon.onLoginResult(4, "データ取得エラー", this.errorMessage);
            }

            // ready is set again on both branches, which allows the next load.
            this.ready = true;
        }

        public final int parseResponse(InputStream is) {
            // The starting code comes from libCommon's last result code, mapped through
            // mapResultCode.
            int result = libCommon.mapResultCode(this.activity,libCommon.getResultCode());

            // A fresh MinutesDetail is made on every call, so a failed parse leaves no stale data
            // from the previous record.
            this.minutes = new MinutesDetail();
            if (is == null) {
                result = -1;
            } else {
                // For codes 9, 2, 10 and 7 the body is a result message, not a record; its message
                // element is URL-decoded into errorMessage.
                if (result == 9 || result == 2 || result == 10) {
                    XmlParser parser = new XmlParser();
                    this.errorMessage = libCommon.urlDecode(parser.parseText(is, "UTF-8", "result", "message"));
                } else if (result == 7) {
                    XmlParser parser = new XmlParser();
                    this.errorMessage = libCommon.urlDecode(parser.parseText(is, "UTF-8", "result", "message"));
                } else {
                    // Any other code means a record body; if parseXml fails, the result becomes
                    // -1.
                    if (!this.minutes.parseXml(libCommon, is)) {
                        result = -1;
                    }
                }
            }

            // The stream is closed whichever branch ran; a close failure is only printed.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return result;
        }

        /**
         * Returns true if showDetail should run. Codes -1 and 8 show the error page with different
         * messages, 4 and 7 show the error-message screen, and any other code, including 2, 9 and
         * 10, returns true so showDetail decides from the parsed record.
         */
        public final boolean handleError(int resultCode) {
            boolean result = true;

            if (resultCode == -1) {
                libCommon.showErrorPage(this.activity, libCommon.getResultCode(), this.activity.getText(R.string.emsg_0000).toString(),this.activity.getText(R.string.emsg_1001).toString());
                result = false;
            } else if (resultCode == 8) {
                libCommon.showErrorPage(this.activity, libCommon.getResultCode(), this.activity.getText(R.string.emsg_0000).toString(), this.activity.getText(R.string.emsg_1000).toString());
                result = false;
            } else {
                // Code 2 falls through and keeps true, the same as any other code not handled
                // here.
                if (resultCode != 2) {
                    if (resultCode == 4) {
                        GwMinutesView.this.showErrorMessage(this.activity.getText(R.string.emsg_0002).toString());
                        result = false;
                    } else if (resultCode == 7) {
                        GwMinutesView.this.showErrorMessage(this.errorMessage);
                        result = false;
                    }
                }
            }
            return result;
        }

        public final void showAttachments(List<MinutesDetail.Attachment> attachments) {
            ConstraintLayout layout = this.activity.findViewById(R.id.gw_minutes_view_table_attachment);
            // The first row is constrained below this new TextView, which is never added to the
            // layout; after that, each row is placed below the one added just before it.
            TextView last = new TextView(this.activity);
            if (attachments != null && attachments.size() > 0) {
                for (int i = 0; i < attachments.size(); ++i) {
                    MinutesDetail.Attachment attachment = attachments.get(i);
                    TextView texename = new TextView(activity);
                    texename.setText(attachment.getFileInfo());
                    texename.setTextColor(ResourcesCompat.getColor(this.activity.getResources(), R.color.black, null));
                    // The first row gets 10 top padding and no bottom padding; later rows get 15
                    // on both.
                    if (i == 0) {
                        texename.setPadding(5,10,5,0);
                    } else {
                        texename.setPadding(5,15,5,15);
                    }

                    // Only the exact string "true" makes a row clickable; any other value leaves
                    // plain text.
                    if (attachment.getCanOpen().equals("true")) {
                        Spannable spannable = Spannable.Factory.getInstance().newSpannable(texename.getText());
                        URLSpan urlSpan = new URLSpan ( attachment.getFileInfo() );
                        spannable.setSpan(urlSpan, 0, texename.getText().length(), spannable.getSpanFlags(urlSpan));
                        texename.setText(spannable, TextView.BufferType.SPANNABLE);
                        // The listener keeps the attachment id so the tap opens that attachment.
                        texename.setOnClickListener(new AttachmentClickListener (attachment.getAttachmentId()));
                    }

                    // Each row needs its own generated id, because ConstraintLayout constraints
                    // refer to views by id.
                    texename.setId(ViewCompat.generateViewId());
                    // A width of 0 in a ConstraintLayout means match constraints, so the width
                    // comes from constrainViewBelow.
                    layout.addView(texename, new ViewGroup.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT));
                    libCommon.constrainViewBelow(layout, texename, last);
                    last = texename;
                }
            } else {
                TextView textView = new TextView(this.activity);
                textView.setTextSize(15);
                textView.setTextColor(ResourcesCompat.getColor(this.activity.getResources(), R.color.black, null));
                textView.setText("なし");
                textView.setPadding(5,15,0,15);
                layout.addView(textView);
            }
        }

        public final void bindNavigation() {
            TextView textView;
            ImageView imageView;
            // Both neighbours are cleared first, so a current id that is not in the list, or a
            // missing list, hides both arrows.
            GwMinutesView.this.nextMinutesId = "";
            GwMinutesView.this.prevMinutesId = "";

            if (GwMinutesView.this.minutesIds != null) {
                boolean found = false;
                String prev = "";
                // Example: with ids a, b, empty, c and current b, the loop sets prev to a, then
                // finds b and sets the previous id to a, skips the empty entry, sets the next id
                // to c and stops.
                for (int i = 0; i < GwMinutesView.this.minutesIds.size(); ++i) {
                    String id = GwMinutesView.this.minutesIds.get(i);
                    // Empty entries, such as those from ",," in the extra, are skipped and never
                    // become neighbours.
                    if (id.equals("")) {
                        continue;
                    }
                    if (id.equals(GwMinutesView.this.minutesId)) {
                        GwMinutesView.this.prevMinutesId = prev;
                        found = true;
                    } else {
                        if (found) {
                            GwMinutesView.this.nextMinutesId = id;
                            break;
                        }
                        prev = id;
                    }
                }
            }

            imageView = (ImageView) this.activity.findViewById(R.id.common_prev_image);
            textView = (TextView) this.activity.findViewById(R.id.common_prev_text);
            // A missing neighbour hides its arrow and label; this also stops onFling from moving
            // in that direction.
            if (prevMinutesId.equals("")) {
                imageView.setVisibility(View.GONE);
                textView.setVisibility(View.GONE);
            } else {
                imageView.setOnClickListener(new NavClickListener(prevMinutesId));
                textView.setOnClickListener(new NavClickListener(prevMinutesId));
            }

            imageView = (ImageView) this.activity.findViewById(R.id.common_next_image);
            textView = (TextView) this.activity.findViewById(R.id.common_next_text);
            if (nextMinutesId.equals("")) {
                imageView.setVisibility(View.GONE);
                textView.setVisibility(View.GONE);
            } else {
                imageView.setOnClickListener(new NavClickListener(nextMinutesId));
                textView.setOnClickListener(new NavClickListener(nextMinutesId));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a session the activity returns before reading extras or loading.
        if (libCommon == null) {
            return;
        }

        Intent intent = getIntent();
        this.minutesId = intent.getStringExtra("MinutesId");
        String minutesIdsStr = intent.getStringExtra("MinutesIds");
        // The list is always created, so bindNavigation never sees null here; an absent or empty
        // extra leaves it empty.
        minutesIds = new ArrayList<String>();
        if (minutesIdsStr != null && !minutesIdsStr.equals("")) {
            // split keeps inner empty strings, and bindNavigation skips them.
            String[] strings = minutesIdsStr.split(",");
            minutesIds.addAll(Arrays.asList(strings));
        }

        // The presenter is made only once per instance.
        if (this.presenter == null) {
            this.presenter = new MinutesPresenter(this);
        }

        this.gestureDetector = new GestureDetector(this, this);

        // The first fetch starts as soon as the activity is created.
        this.presenter.load();
    }

    /**
     * create options menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.basis_noreload, menu);
        return true;
    }

    /**
     * @see BaseViewActivity#onKeyDown(int, KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                // A pending fetch is cancelled before the base class handles Back, so its result
                // is not applied after the user leaves.
                if (this.loadTask != null) {
                    loadTask.cancel(true);
                }
                this.loadTask = null;
                break;
            }
            default: {
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {

        // Only horizontal distance in raw screen pixels counts; for example a drag from x=100 to
        // x=600 gives 500, which passes, while any move shorter than 400 either way is ignored.
        float screenX = event2.getRawX() - event1.getRawX();
        if (screenX > -400 && screenX < 400) {
            return false;
        }

        ScrollView scrollView = (ScrollView)findViewById(R.id.gw_minutes_view_scroll);
        // The scroll view exists only after showDetail has drawn a record, so flings on an error
        // screen do nothing.
        if (scrollView == null) {
            return false;
        }

        Animation animation;
        // A rightward fling (positive velocity) goes to the previous record and a leftward one to
        // the next, if that neighbour exists.
        if (velocityX > 0) {
            if (prevMinutesId.equals("")) {
                return false;
            }
            animation = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
            transitionMinutesId = prevMinutesId;
            slideDirection = 1;
        } else {
            if (nextMinutesId.equals("")) {
                return false;
            }
            animation = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
            transitionMinutesId = nextMinutesId;
            slideDirection = 2;
        }
        // FillAfter keeps the content off-screen after the slide-out until the new layout replaces
        // it.
        animation.setFillAfter(true);
        scrollView.startAnimation(animation);

        // The load waits 300 ms so the slide-out can play first.
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            // This Handler is created while onFling runs on the UI thread, so the posted load runs
            // on that thread, not on the Timer thread.
            public Handler handler = new Handler();
            public void run() {
                // Cancelling inside the task ends the Timer thread after this single run.
                timer.cancel();
                handler.post(new Runnable(){
                    public void run() {
                        minutesId = transitionMinutesId;
                        GwMinutesView.this.presenter.load();
                    }
                });
            }
        };
        timer.schedule(task, 300);

        // false is returned even after a fling is handled.
        return false;
    }

    public boolean onDown(MotionEvent e) {
        return false;
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    public void onShowPress(MotionEvent e) {
    }

    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    public void onLongPress(MotionEvent e) {
    }

    /**
     * handle result from called activity
     *
     * @see BaseViewActivity#onActivityResult(int, int, Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A child activity can return an updated session, an error message and a logout request.
        boolean logoutFlg = false;
        String errMsg = "";
        if (data != null) {
            LoginSession lc = (LoginSession) data.getSerializableExtra("LibCommon");
            if (lc != null) {
                // The returned session replaces the shared one only if present.
                libCommon = lc;
            }
            if (data.getCharSequenceExtra("ErrorMsg") != null) {
                errMsg = data.getCharSequenceExtra("ErrorMsg").toString();
            }
            logoutFlg = data.getBooleanExtra("LogoutFlag", false);
        }

        if (this.presenter != null) {
            // On logout the error message is shown; otherwise the record is reloaded so it
            // reflects what the child changed.
            if (logoutFlg){
                showErrorMessage(errMsg);
            }else {
                GwMinutesView.this.presenter.load();
            }
        }
    }

    @Override
    public boolean canDownload(String filename) {
        // Any attachment may be downloaded here, whatever its name.
        return true;
    }

    @Override
    public void onAttachmentOpened() {
    }

    /**
     * @see BaseViewActivity#onOptionsItemSelected(MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_logout: {
                if (this.presenter != null) {
                    // Logout saves an empty SSO cookie and domain, then goes to the error-message
                    // screen with no text.
                    GwMinutesView.libCommon.saveSsoCookie(this.presenter.activity,"");
                    GwMinutesView.libCommon.saveSsoDomain(this.presenter.activity,"");
                    showErrorMessage("");
                }
                break;
            }
            default: {
            }
        }

        // true is returned for every item, whether or not it was handled.
        return true;
    }
}
