/*
 * Shows the detail screen for one goods record. onCreate reads the session, the current id and a
 * comma-separated id list from the launching intent, and the inner presenter starts a background
 * fetch whose XML response is parsed, checked and then rendered as item rows, a history list and
 * an optional thumbnail. The current goods id and the page state are static fields that the fetch
 * task reads only when it runs, so a record switch must set the id before calling loadGoods.
 * Previous and next ids are worked out again on each render and are reached through the navigation
 * controls or a horizontal fling. The loadAllowed and ready flags keep loads and switches from
 * overlapping.
 */
package jp.ne.lanretix.ks.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.core.view.ViewCompat;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ne.lanretix.ks.android.customview.MultiCheckBoxView;
import jp.ne.lanretix.ks.android.customview.TripplePulldownView;

import app.event.ProgressDialog;

import app.xml.GoodsFormParser;
import app.form.LoginSession;
import app.form.FormViewBuilder;
import app.form.ImageLoader;
import app.form.XmlParser;
import page.PageInfo;
import popup.PopupHelper;

public class SfaGoodsView extends Activity implements GestureDetector.OnGestureListener {
    /**
     * Session shared by every instance of this screen. It is replaced in onCreate from the intent
     * and in onActivityResult whenever a child screen returns one, and nearly every presenter call
     * goes through it.
     */
    public static LoginSession libCommon;
    /**
     * Id of the record being shown or about to be loaded. GoodsFetchTask reads it in
     * doInBackground as the goods_id parameter, so it must already hold the new id when loadGoods
     * starts a task.
     */
    public static String goodsId = "";
    /**
     * Created once on the first onCreate and then kept across instances. Each fetch passes it to
     * fetchStreamWithRetry and calls disconnect on it afterwards.
     */
    public static PageInfo pageState = null;
    /**
     * Ids in navigation order, taken from the GoodsIds extra. Empty entries may appear and are
     * ignored by bindNavigation.
     */
    public List<String> goodsIds;
    /**
     * Set to true at the end of a full render and back to false by switchGoods, so a second switch
     * is ignored until the current one has rendered.
     */
    public boolean ready;
    /**
     * The single fetch in flight, if any. A new load cancels the old one, and the back key cancels
     * it as well.
     */
    public GoodsFetchTask loadTask = null;
    public GestureDetector gestureDetector;
    public GoodsViewPresenter viewController;
    /**
     * Direction of the pending slide: 0 for none, 1 after a fling towards the previous record, 2
     * after a fling towards the next one. render picks the slide-in animation from it and then
     * resets it to 0.
     */
    public int slideDirection;
    /**
     * Neighbour ids filled in by bindNavigation. An empty string means there is no neighbour on
     * that side, which also blocks the fling in that direction.
     */
    public String prevGoodsId;
    public String nextGoodsId;
    /**
     * Target id chosen by onFling and read later by the delayed runnable, after the slide-out
     * animation has had time to play.
     */
    public String pendingGoodsId;
	
	public SfaGoodsView() {
		loadTask = null;
		viewController = null;
		goodsIds = null;
		ready = false;
		gestureDetector = null;
		slideDirection = 0;
		prevGoodsId = "";
		nextGoodsId = "";
		pendingGoodsId = "";
	}
	public static String getGoodsId() {
        return goodsId;
    }
	public static PageInfo getPageState() {
        return pageState;
    }
	public static LoginSession getLibCommon() {
        return libCommon;
    }
	public static void setGoodsId(String v) {
		goodsId = v;
	}
	
    /**
     * Only onFling responds to gestures. This callback and the next three return false or do
     * nothing, so they consume no events.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }
    @Override
    public void onLongPress(MotionEvent e) {
    }
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }
    @Override
    public void onShowPress(MotionEvent e) {
    }
    /**
     * Reacts only when the finger travelled at least 400 raw pixels horizontally. Positive X
     * velocity (a swipe to the right) goes to the previous record and negative velocity goes to
     * the next. A missing neighbour on that side ends the gesture without animating. The method
     * always returns false.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        float dx = e2.getRawX() - e1.getRawX();
        if (dx <= -400.0f || dx >= 400.0f) {
            Animation a;
            if (velocityX > 0.0f) {
                if (prevGoodsId.equals("")) {
                    return false;
                }
                a = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
                pendingGoodsId = prevGoodsId;
                slideDirection = 1;
            } else {
                if (nextGoodsId.equals("")) {
                    return false;
                }
                a = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
                pendingGoodsId = nextGoodsId;
                slideDirection = 2;
            }
            // Keeps the slid-out view in its end position until render replaces the layout, so the
            // old content does not flash back.
            a.setFillAfter(true);
            ScrollView v = findViewById(R.id.sfa_goods_view_scroll);
            v.startAnimation(a);
            // After 300 ms, switchGoods runs for pendingGoodsId. The Handler is created while the
            // TimerTask is being built inside onFling, so on the thread that delivered the
            // gesture, and the switch is posted back to that thread instead of running on the
            // timer thread. Cancelling the timer afterwards ends its background thread.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                Handler handler = new Handler();

                @Override
                public void run() {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            viewController.switchGoods(SfaGoodsView.this.pendingGoodsId);
                        }
                    });
                    timer.cancel();
                }
            }, 300L);
        }
        return false;
    }
	
	@Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // Lets the view hierarchy handle the event first, so buttons and scrolling still work. The
        // same event then goes to the gesture detector for fling detection, and onTouchEvent
        // supplies the return value.
        super.dispatchTouchEvent(e);
        gestureDetector.onTouchEvent(e);
		return onTouchEvent(e);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String errMsg = "";
        boolean logoutFlg = false;
        if (data != null) {
            LoginSession tmp = (LoginSession) data.getSerializableExtra("LibCommon");
            if (tmp != null) {
                libCommon = tmp;
            }
            if (data.getCharSequenceExtra("ErrorMsg") != null) {
                errMsg = data.getCharSequenceExtra("ErrorMsg").toString();
            }
            logoutFlg = data.getBooleanExtra("LogoutFlag", false);
        }
        if (viewController != null) {
            if (logoutFlg) {
                viewController.showErrorDialog(errMsg);
            } else {
                viewController.setImageEnabled(true);
            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title bar is removed because render supplies its own navigation bar. The empty
        // noview layout is shown until the first load has rendered.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView((int) R.layout.noview);
        Intent preIntent = getIntent();
        libCommon = (LoginSession) preIntent.getSerializableExtra("LibCommon");
        // Built only on the first launch. Later instances reuse the existing static page state.
        if (pageState == null) {
            pageState = new PageInfo(0, 0, 0);
        }
        goodsId = preIntent.getStringExtra("GoodsId");
        goodsIds = new ArrayList<String>();
        // Example: "A,B,,C" gives A, B, an empty entry and C. split also drops trailing empty
        // pieces, so "A,B," gives only A and B.
        String buf = preIntent.getStringExtra("GoodsIds");
        if (buf != null && !buf.equals("")) {
            String[] tmp = buf.split(",");
            goodsIds.addAll(Arrays.asList(tmp));
        }
        // The presenter constructor stores a default RESULT_CANCELED result carrying the session
        // read above, so it must be built after libCommon has been assigned.
        if (viewController == null) {
            viewController = new GoodsViewPresenter(this);
        }
        gestureDetector = new GestureDetector(this, this);
        // Without a session nothing can be fetched, so the screen ends through showErrorDialog
        // instead of loading.
        if (libCommon == null) {
            viewController.showErrorDialog(getText(R.string.emsg_0002).toString());
        } else {
            viewController.loadGoods();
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
        // Cancelling the running fetch makes AsyncTask call onCancelled instead of onPostExecute.
        // That call dismisses the progress dialog and marks the task inactive before the activity
        // handles the back key.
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
            case R.id.menu_logout:
                if (viewController != null) {
                    libCommon.saveSsoCookie(viewController.activity, "");
                    libCommon.saveSsoDomain(viewController.activity, "");
                    viewController.showErrorDialog("");
                }
                break;
            case R.id.menu_reload:
                if (viewController != null) {
                    viewController.loadGoods();
                    break;
                }
                break;
        }
        return true;
    }
	/**
	 * Fetches one goods record off the UI thread with a progress dialog on screen. The result code
	 * goes through parseResponse on the background thread and through handleResult and render on
	 * the UI thread.
	 */
	@SuppressLint("StaticFieldLeak")
	public class GoodsFetchTask extends AsyncTask<String, Integer, Integer> {
        public Activity activity;
        public String url;
        public ProgressDialog progressDialog = null;
        /**
         * Cleared by onCancelled. onPostExecute does nothing when it is false, so a cancelled
         * fetch never renders.
         */
        public boolean active = true;

        public GoodsFetchTask(Activity activity, String url) {
            this.activity = activity;
            this.url = url;
        }

        @Override
        public void onPreExecute() {
            this.progressDialog = new ProgressDialog(this.activity);
            this.progressDialog.setMessage(SfaGoodsView.this.getText(R.string.msg_nowloading).toString());
            this.progressDialog.show();
        }

        @Override
        public Integer doInBackground(String... params) {
            LinkedHashMap<String, String> uparam = new LinkedHashMap<String, String>();
            uparam.put("goods_id", SfaGoodsView.getGoodsId());
            InputStream in = libCommon.fetchStreamWithRetry(this.activity, SfaGoodsView.getPageState(), this.url, uparam, 3);
            int ret = -1;
            if (viewController != null) {
                ret = viewController.parseResponse(in);
            }
            SfaGoodsView.getPageState().disconnect();
            return ret;
        }

        @Override
        public void onPostExecute(Integer result) {
            if (this.active) {
                if (viewController != null && viewController.handleResult(result)) {
                    viewController.render();
                } else if (viewController != null) {
                    viewController.loadAllowed = true;
                }
                if (this.progressDialog != null) {
                    this.progressDialog.dismiss();
                }
            }
        }

        @Override
        public void onCancelled() {
            this.active = false;
            if (this.progressDialog != null) {
                this.progressDialog.dismiss();
            }
        }
    }

	/**
	 * Holds the parsed record and builds the detail layout from it. It also owns the loadAllowed
	 * gate and the thumbnail state, and it reads and writes the activity's neighbour ids, ready
	 * flag and slide direction.
	 */
	public class GoodsViewPresenter {
        public Activity activity;
        public String detailUrl;
        public String errorMessage;
        /**
         * Guards against opening the image screen twice. It is cleared on the thumbnail click and
         * set again by onActivityResult through setImageEnabled.
         */
        public boolean imageEnabled;
        /**
         * Set by renderItems only when a display item asks for an image. When it is null, render
         * skips image loading.
         */
        public ImageView imageView;
        public ImageLoader imageLoader;
        public GoodsFormParser goodsData;
        public boolean loadAllowed;

        /**
         * Opens the customer screen for the id that setUrlSpanText attached to a value, with
         * Change set to false.
         */
        public class CustomerLinkListener implements View.OnClickListener {
            public String customerId;

            public CustomerLinkListener(String customerId) {
                this.customerId = customerId;
            }

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SfaGoodsView.this, SfaCustomerView.class);
                intent.putExtra("CustomerId", this.customerId);
                intent.putExtra("Change", false);
                libCommon.startActivityForResultChecked(GoodsViewPresenter.this.activity, intent, 0, true);
            }
        }

        /**
         * Stores a cancelled result with no logout and no message straight away, so leaving by
         * back or finish hands the current session back to the caller without any further step.
         */
        public GoodsViewPresenter(Activity activity) {
            this.detailUrl = "";
            this.errorMessage = "";
            this.goodsData = new GoodsFormParser();
            this.loadAllowed = true;
            this.imageEnabled = true;
            this.imageView = null;
            this.imageLoader = null;
            this.activity = activity;
            Intent intent = new Intent();
            intent.putExtra("LogoutFlag", false);
            intent.putExtra("ErrorMsg", "");
            intent.putExtra("LibCommon", libCommon);
            activity.setResult(Activity.RESULT_CANCELED, intent);
        }

        public final void bindBackButton() {
            ((Button) this.activity.findViewById(R.id.button_back)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GoodsViewPresenter.this.activity.finish();
                }
            });
        }
        /**
         * Allows one load at a time. render sets loadAllowed back to true, or onPostExecute
         * when handleResult rejects the result.
         */
        public final void loadGoods() {
            if (this.loadAllowed) {
                this.loadAllowed = false;
                // A non-zero value from isLoggedOut ends the session instead of fetching.
                // Otherwise any older task is cancelled, and a new one is built with the detail
                // URL and started.
                if (libCommon.isLoggedOut(this.activity) != 0) {
                    showErrorDialog("");
                } else {
                    if (SfaGoodsView.this.loadTask != null) {
                        loadTask.cancel(true);
                    }
                    SfaGoodsView.this.loadTask = null;
                    this.detailUrl = libCommon.buildUrl(this.activity.getText(R.string.url_sfa_goods_detail).toString());
                    SfaGoodsView.this.loadTask = new GoodsFetchTask(this.activity, this.detailUrl);
                    SfaGoodsView.this.loadTask.execute();
                }
            }
        }
        public final void switchGoods(String goodsId) {
            // Ignored until the previous render has finished. It disables the neighbour controls
            // and sets the static id that the new fetch will send before it starts the load.
            if (ready) {
                ready = false;
                setNavigationEnabled(false);
                setGoodsId(goodsId);
                loadGoods();
            }
        }
        /**
         * Ends the session through LoginSession and displays nothing itself. With a session, all
         * session data is cleared before the logout result is set; with none, the static form
         * records only the message.
         */
        public final void showErrorDialog(String errorMessage) {
            if (libCommon == null) {
                LoginSession.setLogoutResult(this.activity, null, errorMessage);
                return;
            }
            libCommon.clearAllSessionData(this.activity);
            libCommon.setLogoutResult(this.activity, libCommon, errorMessage);
        }
        /**
         * Runs on the fetch thread. Codes 2, 9, 10 and 7 read the text of the message element
         * under result (as UTF-8) and URL-decode it into errorMessage. Any other code parses the
         * body into a fresh GoodsFormParser, and a failed parse turns the code into -1, as does a
         * null stream. errorMessage starts each call as the default data message.
         */
        public final int parseResponse(InputStream i) {
            int result = libCommon.mapResultCode(this.activity, libCommon.getResultCode());
            this.goodsData = new GoodsFormParser();
            this.errorMessage = this.activity.getText(R.string.msg_data_default).toString();
            if (i != null) {
                XmlParser xmlParser;
                switch (result) {
                    case 2:
                    case 9:
                    case 10:
                        xmlParser = new XmlParser();
                        this.errorMessage = libCommon.urlDecode(xmlParser.parseText(i, "UTF-8", "result", "message"));
                        break;
                    case 7:
                        xmlParser = new XmlParser();
                        this.errorMessage = libCommon.urlDecode(xmlParser.parseText(i, "UTF-8", "result", "message"));
                        break;
                    default:
                        if (!this.goodsData.parse(libCommon, i))
                            result = -1;
                        break;
                }
            } else {
                result = -1;
            }
            // Every non-null stream is closed here, whichever branch read it.
            if (i != null) {
                try {
                    i.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        /**
         * Returns whether render should run. Codes -1 and 8 open the error page with different
         * messages, 4 ends the session with the standard message and 7 with the server's message.
         * 2 and every unlisted code, for example 9 or 10, proceed to render.
         */
        public final boolean handleResult(int result) {
            switch (result) {
                case -1:
                    libCommon.showErrorPage(this.activity, libCommon.getResultCode(), getText(R.string.emsg_0000).toString(), SfaGoodsView.this.getText(R.string.emsg_1001).toString());
                    return false;
                case 2:
                    return true;
                case 4:
                    showErrorDialog(getText(R.string.emsg_0002).toString());
                    return false;
                case 7:
                    showErrorDialog(this.errorMessage);
                    return false;
                case 8:
                    libCommon.showErrorPage(this.activity, libCommon.getResultCode(), getText(R.string.emsg_0000).toString(), SfaGoodsView.this.getText(R.string.emsg_1000).toString());
                    return false;
                default:
                    return true;
            }
        }

        /**
         * Turns off both neighbour controls while a switch is loading. render calls
         * setContentView, which replaces these views with new ones from the layout.
         */
        public final void setNavigationEnabled(boolean flag) {
            ImageView imageView = this.activity.findViewById(R.id.common_prev_image);
            TextView textView = this.activity.findViewById(R.id.common_prev_text);
            ImageView imageView1 = this.activity.findViewById(R.id.common_next_image);
            TextView textView1 = this.activity.findViewById(R.id.common_next_text);
            imageView.setEnabled(flag);
            textView.setEnabled(flag);
            imageView1.setEnabled(flag);
            textView1.setEnabled(flag);
        }
        /**
         * Finds the current id in goodsIds and records the non-empty entries just before and just
         * after it. Example: [A, "", B, C] with current B gives previous A and next C. If B is
         * first, previous stays empty. When the current id is not in the list, both stay empty.
         * Sides without a neighbour have their controls hidden, and the others get a
         * GoodsNavListener for that id.
         */
        public final void bindNavigation() {
            prevGoodsId = "";
            nextGoodsId = "";
            if (goodsIds != null) {
                String tmp = "";
                boolean matched = false;
                for (int i = 0; i < goodsIds.size(); ++i) {
                    String tmp2 = goodsIds.get(i);
                    if (!tmp2.equals("")) {
                        // tmp is not updated on a match, so a repeated current id is skipped and
                        // the entry before the first match is still taken as the previous one.
                        if (tmp2.equals(getGoodsId())) {
                            prevGoodsId = tmp;
                            matched = true;
                            continue;
                        }
                        if (matched) {
                            nextGoodsId = tmp2;
                            break;
                        }
                        tmp = tmp2;
                    }
                }
            }
            ImageView prevImageView = this.activity.findViewById(R.id.common_prev_image);
            TextView prevTextView = this.activity.findViewById(R.id.common_prev_text);
            if (prevGoodsId.equals("")) {
                prevImageView.setVisibility(View.GONE);
                prevTextView.setVisibility(View.GONE);
            } else {
                GoodsNavListener prevNavListener = new GoodsNavListener(prevGoodsId);
                prevImageView.setOnClickListener(prevNavListener);
                prevTextView.setOnClickListener(prevNavListener);
            }
            ImageView nextImageView = this.activity.findViewById(R.id.common_next_image);
            TextView nextTextView = this.activity.findViewById(R.id.common_next_text);
            if (nextGoodsId.equals("")) {
                nextImageView.setVisibility(View.GONE);
                nextTextView.setVisibility(View.GONE);
            } else {
                GoodsNavListener nextNavListener = new GoodsNavListener(nextGoodsId);
                nextImageView.setOnClickListener(nextNavListener);
                nextTextView.setOnClickListener(nextNavListener);
            }
        }
        @SuppressLint("InflateParams")
        public final void renderHistory(List<GoodsFormParser.HistoryEntry> history) {
            int count = history.size();
            if (count > 0) {
                ConstraintLayout layout = this.activity.findViewById(R.id.sfa_goods_view_history_list);
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                ViewGroup.LayoutParams dividerParams = new ViewGroup.LayoutParams(0, 1);
                View v3 = new View(activity);
                int k = 0;
                while (k < count) {
                    if (k == 5)
                        break;
                    GoodsFormParser.HistoryEntry entry = null;
                    for (int n = 0; n < count; n++) {
                        GoodsFormParser.HistoryEntry candidate = history.get(n);
                        if (candidate.getIndex() == k) {
                            entry = candidate;
                            break;
                        }
                    }
                    if (entry != null) {
                        View item = inflater.inflate(R.layout.sfa_common_view_history_item, null);
                        ((TextView) item.findViewById(R.id.sfa_common_view_history_title)).setText(entry.getModified());
                        ((TextView) item.findViewById(R.id.sfa_common_view_history_updated_by)).setText(String.format("更新 ： %s %s", entry.getUpdatedByName(), entry.getUpdatedAtFormat()));
                        item.setId(ViewCompat.generateViewId());
                        layout.addView(item, layoutParams);
                        // The row for k = 0 is pinned to the layout. Each later row gets its own
                        // divider and is chained below v3, the row added last.
                        if (k > 0) {
                            View divider = inflater.inflate(R.layout.common_divider, null);
                            divider.setId(ViewCompat.generateViewId());
                            layout.addView(divider, dividerParams);
                            LoginSession loginSession = libCommon;
                            loginSession.constrainViewChain(layout, item, divider, v3);
                        } else {
                            LoginSession loginSession = libCommon;
                            loginSession.constrainToLayout(layout, item);
                        }
                        v3 = item;
                    }
                    k++;
                }
            }
        }
        /**
         * A null goodsData, or one without a goods id, shows the error page and reports a data
         * error without touching the layout. In that case loadAllowed is set back to true.
         */
        public final void render() {
            if (this.goodsData == null || this.goodsData.getGoodsId().equals("")) {
                libCommon.showErrorPage(this.activity,
                        libCommon.getResultCode(), "商品", this.errorMessage);
                libCommon.onLoginResult(4, "データ取得エラー", this.errorMessage);
                this.loadAllowed = true;
                return;
            }
            // Loading the full layout here discards the placeholder view and any views from the
            // previous record, so every binding below must run again on each render.
            this.activity.setContentView(R.layout.sfa_goods_view);
            LoginSession loginSession = libCommon;
            Activity activity = this.activity;
            loginSession.setNaviContents(activity, BitmapFactory.decodeResource(activity.getResources(), R.drawable.icon_sfa_goods), this.goodsData.getTitle(), 0);
            // The first listener returns to the home screen through a checked start; the second
            // reloads the current record through loadGoods.
            libCommon.setNaviListeners(this.activity, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SfaGoodsView.this, SfaHome.class);
                    intent.setFlags(67108864);
                    libCommon.startActivityForResultChecked(GoodsViewPresenter.this.activity, intent, 0, true);
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GoodsViewPresenter.this.loadGoods();
                }
            });
            // The order matters. renderItems must run before the image step because it is what
            // sets imageView, and ready becomes true only once the new content is in place.
            bindBackButton();
            bindNavigation();
            renderItems();
            renderHistory(this.goodsData.getHistory());
            ready = true;
            ScrollView view = this.activity.findViewById(R.id.sfa_goods_view_scroll);
            // The new record slides in from the side opposite to the fling. A fling towards the
            // previous record (1) slides in from the left and one towards the next (2) from the
            // right. A reload or a tap on a navigation control leaves direction 0, so no animation
            // plays.
            if (slideDirection == 1) {
                view.startAnimation(AnimationUtils.loadAnimation(this.activity, R.anim.slide_in_left));
            } else if (slideDirection == 2) {
                view.startAnimation(AnimationUtils.loadAnimation(this.activity, R.anim.slide_in_right));
            }
            slideDirection = 0;
            if (this.imageView != null) {
                // Requests one thumbnail for the current goods id, sent under the goods_id key
                // with h 40 and w 50 added to the version parameters, into the single image view.
                String getImageUrl = libCommon.buildUrl(this.activity.getText(R.string.url_sfa_goods_getimage).toString());
                Map<String, String> headers = libCommon.buildHeaders(this.activity);
                Map<String, String> params = libCommon.getVersionParams();
                params.put("h", "40");
                params.put("w", "50");
                this.imageLoader = new ImageLoader(Collections.singletonList(this.goodsData.getGoodsId()), Collections.singletonList(this.imageView), this.activity, getImageUrl, headers, params);
                this.imageLoader.setUserIdKey("goods_id");
                this.imageLoader.loadImages();
                this.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (GoodsViewPresenter.this.imageEnabled) {
                            GoodsViewPresenter.this.setImageEnabled(false);
                            Intent intent = new Intent(SfaGoodsView.this, SfaGoodsViewImage.class);
                            intent.putExtra("GoodsId", GoodsViewPresenter.this.goodsData.getGoodsId());
                            libCommon.startActivityForResultChecked(GoodsViewPresenter.this.activity, intent, 0, true);
                        }
                    }
                });
            }
            // Reopens loadGoods after a full render.
            this.loadAllowed = true;
        }
        public final void setPlainText(TextView view, String text) {
            PopupHelper pu = new PopupHelper(this.activity);
            pu.setText(text);
            pu.applyPlainLink(view);
        }
        /**
         * Sets an auto-link mask and lets PopupHelper, which is given the session here, apply the
         * text to the view. setWebText does the same with a different mask.
         */
        public final void setLinkifyAllText(TextView view, String text) {
            view.setAutoLinkMask(3);
            PopupHelper pu = new PopupHelper(this.activity, libCommon);
            pu.setText(text);
            pu.applyTo(view);
        }
        public final void setWebText(TextView view, String text) {
            view.setAutoLinkMask(1);
            PopupHelper pu = new PopupHelper(this.activity, libCommon);
            pu.setText(text);
            pu.applyTo(view);
        }
        public final void setEmailText(TextView view, String text) {
            PopupHelper pu = new PopupHelper(this.activity);
            pu.setText(text);
            pu.applyMailLink(view);
        }
        /**
         * The number pattern is a 0 followed by digits, hyphens or '|', since '|' inside a
         * character class is a literal. Example: "Tel 03-1234-5678" matches "03-1234-5678". Only
         * when a match exists is a phone link applied with the full text. Otherwise the view keeps
         * the plain text renderItems already set.
         */
        public final void setPhoneText(TextView view, String text, String code, String groupType) {
            Pattern p = Pattern.compile("0[0-9|-]+");
            Matcher m = p.matcher(text);
            String tel = "";
            if (m.find()) {
                tel = m.group();
            }
            if (!tel.equals("")) {
                PopupHelper pu = new PopupHelper(this.activity);
                pu.setText(text);
                pu.applyPhoneLink(view);
            }
        }

        /**
         * Wraps the view's whole current text in a URLSpan so that it shows as a link. The click
         * goes to CustomerLinkListener with the given customer id, not to the span's URL.
         */
        public final void setUrlSpanText(TextView view, String text) {
            Spannable spannable = Spannable.Factory.getInstance().newSpannable(view.getText());
            URLSpan span = new URLSpan("dummy");
            spannable.setSpan(span, 0, view.getText().length(), spannable.getSpanFlags(span));
            view.setText(spannable, TextView.BufferType.SPANNABLE);
            view.setOnClickListener(new CustomerLinkListener(text));
        }

        @SuppressLint("InflateParams")
        public final void renderItems() {
            ConstraintLayout layout = this.activity.findViewById(R.id.sfa_goods_view_items_layout);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            ViewGroup.LayoutParams dividerParams = new ViewGroup.LayoutParams(0, 1);
            FormViewBuilder builder = new FormViewBuilder();
            // A detached placeholder. Its parent stays null until it is replaced by the first row
            // that is actually added, so the first shown row is pinned to the layout even when
            // earlier items were skipped.
            View prevView = new View(activity);
            int total = goodsData.getDisplayItemCount();
            for (int i = 0; i < total; i++) {
                FormViewBuilder.FormItem item = goodsData.findDisplayItem(i);
                if (item == null) break;
                View inflated = builder.createDetailView(inflater, item.getItemType());
                builder.bindTitle(inflated, item);
                TextView textView = inflated.findViewById(R.id.custom_value);
                String placeholder = item.getPlaceholder();
                if (!placeholder.equals("")) {
                    if (placeholder.equals("true")) {
                        textView.setVisibility(View.GONE);
                        imageView = inflated.findViewById(R.id.custom_img);
                        imageView.setVisibility(View.VISIBLE);
                    } else {
                        continue;
                    }
                } else {
                    // With a supplement, the row shows value2 and the supplement on two lines.
                    String altValue = item.getSupplementValue();
                    if (!altValue.equals("")) {
                        altValue = String.format("%s\n%s", item.getValue2(), item.getSupplementValue());
                        textView.setText(altValue);
                    } else {
                        altValue = item.getAltValue();
                        if (!altValue.equals("")) {
                            textView.setText(altValue);
                            // A memo turns the alternate value into a link to the customer whose
                            // id is the memo.
                            if (!item.getMemo().equals("")) {
                                setUrlSpanText(textView, item.getMemo());
                            }
                        } else {
                            String itemValue = item.getValue2();
                            String itemValue2 = item.getNote();
                            textView.setText(itemValue);
                            if (!itemValue2.equals("")) {
                                // The note code picks the formatting of value2. Codes not listed
                                // keep the raw value2 set just above.
                                switch (itemValue2) {
                                    case "1":
                                        setLinkifyAllText(textView, itemValue);
                                        break;
                                    case "3":
                                        if (!itemValue.equals(""))
                                            itemValue = builder.stripSeconds(itemValue);
                                        textView.setText(itemValue);
                                        break;
                                    case "4":
                                        if (!itemValue.equals(""))
                                            itemValue = builder.toSlashDate(itemValue);
                                        textView.setText(itemValue);
                                        break;
                                    // Prefix and suffix frame a non-empty value: aux value "A",
                                    // value "100" and aux name "B" show "A100B". An empty value
                                    // keeps the empty text.
                                    case "5":
                                    case "6":
                                        altValue = item.getAuxValue();
                                        String auxName = item.getAuxName();
                                        if (!itemValue.equals("")) {
                                            StringBuilder builder1 = new StringBuilder();
                                            builder1.append(altValue);
                                            builder1.append(itemValue);
                                            builder1.append(auxName);
                                            textView.setText(builder1);
                                        }
                                        break;
                                    case "8":
                                    case "9":
                                        setWebText(textView, itemValue);
                                        break;
                                    case "10":
                                        setEmailText(textView, itemValue);
                                        break;
                                    case "13":
                                        setPlainText(textView, itemValue);
                                        break;
                                    case "14":
                                        setPhoneText(textView, itemValue, item.getCode(), item.getGroupType());
                                        break;
                                    case "18":
                                        altValue = TripplePulldownView.buildDescription(item.getChoices());
                                        textView.setText(altValue);
                                        break;
                                    case "20":
                                        MultiCheckBoxView multiCheckBoxView = inflated.findViewById(R.id.custom_multicheckbox);
                                        multiCheckBoxView.populate(item.getChoices(), false);
                                        break;
                                }
                            } else {
                                // Without a note, code "3" with group type "2" or "4" strips
                                // seconds from the value. An item of type "11" gets empty text,
                                // since this branch is only reached when the alternate value is
                                // empty.
                                String code = item.getCode();
                                altValue = item.getGroupType();
                                if ((code.equals("3") && altValue.equals("2")) || (code.equals("3") && altValue.equals("4"))) {
                                    textView.setText(builder.stripSeconds(itemValue));
                                } else if (item.getItemType().equals("11") && item.getAltValue().equals("")) {
                                    textView.setText("");
                                }
                            }
                        }
                    }
                }
                inflated.setId(ViewCompat.generateViewId());
                layout.addView(inflated, layoutParams);
                // Rows after the first get a one-pixel-high divider and are chained below the
                // previous row, in the same way as the history rows.
                if (prevView.getParent() != null) {
                    View divider = inflater.inflate(R.layout.common_divider, null);
                    divider.setId(ViewCompat.generateViewId());
                    layout.addView(divider, dividerParams);
                    LoginSession loginSession = libCommon;
                    loginSession.constrainViewChain(layout, inflated, divider, prevView);
                } else {
                    LoginSession loginSession = libCommon;
                    loginSession.constrainToLayout(layout, inflated);
                }
                prevView = inflated;
            }
        }
        /**
         * Does nothing when no image view exists, so imageEnabled keeps its last value in that
         * case.
         */
        public final void setImageEnabled(boolean flag) {
            if (this.imageView != null) {
                this.imageView.setEnabled(flag);
                this.imageEnabled = flag;
            }
        }

        /**
         * Navigation control handler. It goes through switchGoods, so taps made while a switch is
         * still loading are ignored.
         */
        public class GoodsNavListener implements View.OnClickListener {
            public String goodsId;

            public GoodsNavListener(String goodsId) {
                this.goodsId = goodsId;
            }

            @Override
            public void onClick(View view) {
                GoodsViewPresenter.this.switchGoods(this.goodsId);
            }
        }
    }
}
