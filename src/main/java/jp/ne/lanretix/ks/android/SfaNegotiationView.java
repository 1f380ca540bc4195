/*
 * Shows one record fetched from the server by its negotiation_id and lets the user step to
 * neighbouring records from a comma-separated id list passed in the intent. onCreate reads the
 * session, the id and the id list, creates a PageRenderer and starts a load. Each load runs
 * LoadTask: doInBackground fetches and parses through parseResponse, then onPostExecute hands the
 * result to handleResult and, if that allows it, to render, which replaces the whole layout. Taps
 * on the prev/next controls and horizontal flings both end in reloadDetail. That call swaps the
 * current id and reloads, gated by the canLoad and rendered flags. The session objects are static
 * and shared across instances.
 */
package jp.ne.lanretix.ks.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import androidx.core.content.ContextCompat;
import app.event.ProgressDialog;
import app.form.FormViewBuilder;
import app.form.LoginSession;
import app.form.XmlParser;
import page.PageInfo;
import popup.PopupHelper;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import app.xml.NegotiationDetail;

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
 * The activity is its own gesture listener, but only onFling does any work. The other callbacks
 * return false or do nothing.
 */
public class SfaNegotiationView extends Activity implements GestureDetector.OnGestureListener {
    /**
     * Message resource ids. MSG_DEFAULT seeds the message before each parse, and the EMSG values
     * are the titles and bodies passed to the error page and to showError.
     */
    static final int MSG_DEFAULT = R.string.msg_data_default;
    static final int EMSG_0000 = R.string.emsg_0000;
    static final int EMSG_0002 = R.string.emsg_0002;
    static final int EMSG_1000 = R.string.emsg_1000;
    static final int EMSG_1001 = R.string.emsg_1001;

    /**
     * The session and page state are static, so they are shared by every instance. LoadTask reads
     * them and this screen's current id through the static getters.
     */
    private static LoginSession libCommon = null;
    /**
     * Created only when still null in onCreate, so later instances reuse it. LoadTask calls
     * disconnect on it after every fetch.
     */
    private static PageInfo sessionState = null;
    /**
     * Overwritten by reloadDetail before each navigation load. doInBackground and bindPrevNext
     * read whatever value is current when they run.
     */
    private String negotiationId = "";

    /**
     * The most recent LoadTask. loadDetail cancels it before starting another, and the back key
     * cancels it before the activity closes.
     */
    private LoadTask task = null;
    private PageRenderer renderer = null;
    /**
     * Stays null when the intent has no NegotiationIds extra or an empty one. In that case
     * bindPrevNext hides both navigation controls.
     */
    private List<String> negotiationIds = null;
    /**
     * Starts false, so reloadDetail ignores navigation until a first load has rendered or failed.
     * It is set true at the end of render and also on the failure path in onPostExecute.
     */
    private boolean rendered = false;
    private GestureDetector gestureDetector = null;
    /**
     * Set to 0 for none, 1 by a fling toward the previous record, and 2 by a fling toward the next
     * one. render plays the matching slide-in animation and then resets it to 0, so plain reloads
     * do not animate.
     */
    private int slideDirection = 0;
    private String prevId = "";
    /**
     * Filled by bindPrevNext on every render. An empty string means there is no neighbour in that
     * direction.
     */
    private String nextId = "";
    /**
     * The target chosen by onFling. The timer callback reads it 300 ms later, when it starts the
     * navigation.
     */
    private String pendingId = "";

    /**
     * These static accessors take the instance explicitly, and the inner classes use them to read
     * and write the activity's fields.
     */
    private static int getSlideDirection(SfaNegotiationView obj) {
        return obj.slideDirection;
    }

    private static boolean isRendered(SfaNegotiationView obj) {
        return obj.rendered;
    }

    private static LoadTask getTask(SfaNegotiationView obj) {
        return obj.task;
    }

    private static PageRenderer getRenderer(SfaNegotiationView obj) {
        return obj.renderer;
    }

    private static List getNegotiationIds(SfaNegotiationView obj) {
        return obj.negotiationIds;
    }

    private static String getNextId(SfaNegotiationView obj) {
        return obj.nextId;
    }

    private static String getPrevId(SfaNegotiationView obj) {
        return obj.prevId;
    }

    private static String getPendingId(SfaNegotiationView obj) {
        return obj.pendingId;
    }

    private static void setSlideDirection(SfaNegotiationView obj, int value) {
        obj.slideDirection = value;
    }

    private static void setRendered(SfaNegotiationView obj, boolean value) {
        obj.rendered = value;
    }

    private static void setTask(SfaNegotiationView obj, LoadTask value) {
        obj.task = value;
    }

    private static void setNextId(SfaNegotiationView obj, String value) {
        obj.nextId = value;
    }

    private static void setPrevId(SfaNegotiationView obj, String value) {
        obj.prevId = value;
    }

    private static LoginSession getLibCommon() { return libCommon; }
    private static PageInfo getSessionState() { return sessionState; }
    /**
     * Public accessors for the current id. LoadTask and the edit button read it through
     * getNegotiationId.
     */
    public static String getNegotiationId(SfaNegotiationView obj) { return obj.negotiationId; }
    public static void setNegotiationId(SfaNegotiationView obj, String s) { obj.negotiationId = s; }

    /**
     * Fetches the detail for this screen's negotiationId. Parsing happens off the UI thread.
     * handleResult and render run in onPostExecute on the UI thread.
     */
    private class LoadTask extends AsyncTask<String,Integer,Integer> {

        /**
         * Created and shown in onPreExecute. It is dismissed in onPostExecute or in onCancelled,
         * whichever runs.
         */
        private ProgressDialog progressDialog = null;
        /**
         * Cleared by onCancelled. onPostExecute checks it, so a cancelled task leaves the renderer
         * and flags untouched.
         */
        private boolean active = true;
        private Activity activity;
        private String url;

        public LoadTask(Activity act, String u) {
            activity = act;
            url = u;
        }

        /**
         * The varargs are not used, since loadDetail calls execute() with no arguments. The
         * request carries a single form field holding the current id, read at the moment the
         * background work starts. The final argument 3 is passed as the retry setting of
         * fetchStreamWithRetry.
         */
        protected Integer doInBackground(String... dummy) {
            LinkedHashMap<String,String> params = new LinkedHashMap<String,String>();
            params.put("negotiation_id", SfaNegotiationView.getNegotiationId(SfaNegotiationView.this));
            InputStream in = SfaNegotiationView.getLibCommon().fetchStreamWithRetry(activity, SfaNegotiationView.getSessionState(), url, params, 3);
            // -1 is kept when there is no renderer. handleResult treats -1 as a failure and shows
            // the error page.
            int result = -1;
            if (SfaNegotiationView.getRenderer(SfaNegotiationView.this) != null) {
                result = SfaNegotiationView.getRenderer(SfaNegotiationView.this).parseResponse(in);
            }
            // This runs after parseResponse has read and closed the stream, and it runs even when
            // no renderer was available to parse.
            SfaNegotiationView.getSessionState().disconnect();
            return Integer.valueOf(result);
        }

        /**
         * On success, render draws the page and itself sets canLoad back to true. When
         * handleResult refuses, this path reopens both gates (canLoad and rendered) so a later
         * reload or navigation can still start. The progress dialog is dismissed in either case.
         */
        protected void onPostExecute(Integer result) {
            if (active) {
                // handleResult is called only when a renderer exists; the && short-circuits
                // otherwise. handleResult may already have shown an error page or started the
                // logout path by the time it returns false.
                if (SfaNegotiationView.getRenderer(SfaNegotiationView.this) != null
                    && SfaNegotiationView.getRenderer(SfaNegotiationView.this).handleResult(result.intValue()))
                {
                    SfaNegotiationView.getRenderer(SfaNegotiationView.this).render();
                }
                else if (SfaNegotiationView.getRenderer(SfaNegotiationView.this) != null) {
                    SfaNegotiationView.getRenderer(SfaNegotiationView.this).canLoad = true;
                    SfaNegotiationView.setRendered(SfaNegotiationView.this, true);
                }
                if (progressDialog != null) progressDialog.dismiss();
            }
        }

        /**
         * Runs instead of the normal completion after cancel. It makes sure the dialog does not
         * stay on screen.
         */
        protected void onCancelled() {
            active = false;
            if (progressDialog != null) progressDialog.dismiss();
        }

        /**
         * Runs on the UI thread before doInBackground, so the loading dialog is visible for the
         * whole fetch.
         */
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(getText(R.string.msg_nowloading).toString());
            progressDialog.show();
        }
    }

    /**
     * Holds the parsed record and builds every view of the page. All its methods run on the UI
     * thread, except parseResponse, which doInBackground calls.
     */
    private class PageRenderer {

        private Activity activity = null;
        private String detailUrl = "";
        private String message = "";
        /**
         * Replaced with a fresh instance at the start of every parseResponse, so no values from an
         * earlier record survive a reload.
         */
        private NegotiationDetail data = new NegotiationDetail();
        /**
         * Guards against overlapping loads. loadDetail clears it, and it is set back to true when
         * the load ends. Until then, further startLoad or navigation calls do nothing.
         */
        private boolean canLoad = true;

        /**
         * Registers a default RESULT_CANCELED result with LogoutFlag false, an empty ErrorMsg and
         * the current session. If the activity finishes before any other setResult, the caller
         * still gets the session back. onActivityResult replaces this result for request 32.
         */
        public PageRenderer(Activity act) {
            activity = act;

            Intent intent = new Intent();
            intent.putExtra("LogoutFlag", false);
            intent.putExtra("ErrorMsg", "");
            intent.putExtra("LibCommon", SfaNegotiationView.getLibCommon());
            activity.setResult(RESULT_CANCELED, intent);
        }

        /**
         * Entry point for the first load, the reload menu item and the header's reload button. It
         * is subject to the canLoad gate inside loadDetail.
         */
        private void startLoad() {
            loadDetail();
        }

        /**
         * Called from the fling timer. It goes through the rendered gate in reloadDetail, unlike
         * startLoad.
         */
        private void navigateTo(String negotiationId) {
            reloadDetail(negotiationId);
        }

        /**
         * Clears all stored session data and then sets the logout result with the given text. It
         * is used for explicit logout, for the logged-out check and for result codes 4 and 7.
         */
        private void showError(String msg) {
            SfaNegotiationView.getLibCommon().clearAllSessionData(activity);
            SfaNegotiationView.getLibCommon().setLogoutResult(activity, SfaNegotiationView.getLibCommon(), msg);
        }

        /**
         * If data is missing or has an empty display title, it shows the error page and reports
         * code 4 to onLoginResult with the server message. canLoad is reset so the user can retry.
         */
        private void render() {
            if (data == null || data.getDisplayTitle().equals("")) {
                SfaNegotiationView.getLibCommon().showErrorPage(activity, SfaNegotiationView.getLibCommon().getResultCode(), "商談", message);
                SfaNegotiationView.getLibCommon().onLoginResult(4, "データ取得エラー", message);
                canLoad = true;
                return;
            }

            // Inflates a fresh layout on every render. The rows, dividers and listeners of the
            // previous record are discarded, so appending views below does not duplicate them
            // across reloads.
            activity.setContentView(R.layout.sfa_negotiation_view);
            SfaNegotiationView.getLibCommon().setNaviContents(activity, BitmapFactory.decodeResource(activity.getResources(), R.drawable.icon_sfa_negotiation), data.getDisplayTitle(), 0);
            // The first listener returns to SfaHome with FLAG_ACTIVITY_CLEAR_TOP. The second
            // reloads the current record through startLoad.
            SfaNegotiationView.getLibCommon().setNaviListeners(activity,
                new OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(SfaNegotiationView.this, SfaHome.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        SfaNegotiationView.getLibCommon().startActivityForResultChecked(activity, intent, 0, true);
                    }
                },
                new OnClickListener() {
                    public void onClick(View v) { startLoad(); }
                }
            );

            // The sections are filled in turn on the new layout. rendered is set only after all of
            // them exist, so navigation cannot start against a half-built page.
            bindBackButton();
            bindEditButton(data.getCanEdit());
            bindPrevNext();
            renderItems();
            renderManagers(data.getManagers());
            renderGoods(data.getGoods());
            renderHistory(data.getHistory());
            SfaNegotiationView.setRendered(SfaNegotiationView.this, true);

            // The slide-in side mirrors the fling. Direction 1 (toward the previous record) enters
            // from the left, and 2 enters from the right.
            ScrollView sv = (ScrollView) activity.findViewById(R.id.sfa_negotiation_view_scroll);

            if (SfaNegotiationView.getSlideDirection(SfaNegotiationView.this) == 1) {
                sv.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.slide_in_left));
            }
            else if (SfaNegotiationView.getSlideDirection(SfaNegotiationView.this) == 2) {
                sv.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.slide_in_right));
            }
            SfaNegotiationView.setSlideDirection(SfaNegotiationView.this, 0);

            // Reopens loading only after the whole page is built. A reload tapped during render is
            // therefore ignored.
            canLoad = true;
        }

        /**
         * Each image and text pair shares one listener, so all four views are toggled together to
         * block both directions at once.
         */
        private void setNavEnabled(boolean flag) {
            ImageView imageViewPrev = (ImageView) activity.findViewById(R.id.common_prev_image);
            TextView textViewPrev = (TextView) activity.findViewById(R.id.common_prev_text);
            ImageView imageViewNext = (ImageView) activity.findViewById(R.id.common_next_image);
            TextView textViewNext = (TextView) activity.findViewById(R.id.common_next_text);

            imageViewPrev.setEnabled(flag);
            textViewPrev.setEnabled(flag);
            imageViewNext.setEnabled(flag);
            textViewNext.setEnabled(flag);
        }

        /**
         * Turns on web URL auto-linking before the PopupHelper built with the session sets the
         * text. The helper therefore receives a view already configured to detect URLs.
         */
        private void linkWebUrl(TextView objView, String s) {
            objView.setAutoLinkMask(Linkify.WEB_URLS);
            PopupHelper helper = new PopupHelper(activity, SfaNegotiationView.getLibCommon());
            helper.setText(s);
            helper.applyTo(objView);
        }

        /**
         * Wraps the whole displayed text in one URLSpan to give it link styling. The click
         * listener set next decides what a tap does: it opens the customer screen for customerId.
         * The text must already be set, because the span covers its current length.
         */
        private void linkCustomer(TextView objView, String customerId) {
            Spannable spannableText = Spannable.Factory.getInstance().newSpannable(objView.getText());
            URLSpan span = new URLSpan("dummy");
            spannableText.setSpan(span, 0, objView.getText().length(),spannableText.getSpanFlags(span));
            objView.setText(spannableText, TextView.BufferType.SPANNABLE);
            objView.setOnClickListener(new CustomerClickListener(customerId));
        }

        /**
         * Unlike linkWebUrl, this helper is built without the session and no auto-link mask is
         * set.
         */
        private void linkText(TextView objView, String s) {
            PopupHelper helper = new PopupHelper(activity);
            helper.setText(s);
            helper.applyTo(objView);
        }

        /**
         * Delegates the whole value to the helper's phone-link handling, with no check of its
         * content.
         */
        private void linkPhoneNumber(TextView textView, String numberText) {
            PopupHelper popupHelper = new PopupHelper(activity);
            popupHelper.setText(numberText);
            popupHelper.applyPhoneLink(textView);
        }

        /**
         * Same as linkWebUrl, but the mask also detects e-mail addresses.
         */
        private void linkWebAndMail(TextView objView, String s) {
            objView.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
            PopupHelper helper = new PopupHelper(activity, SfaNegotiationView.getLibCommon());
            helper.setText(s);
            helper.applyTo(objView);
        }

        /**
         * Applies a phone link only if the text contains a '0' followed by one or more digits, '|'
         * or '-' characters. Only the first match is tested, but the helper receives the full
         * text. For example, "TEL 03-1234-5678" matches "03-1234-5678" and gets the link, while
         * "1234" has no match and stays plain text as renderItems set it.
         */
        private void linkNumber(TextView objView, String s) {
            Pattern p = Pattern.compile("0[0-9|-]+");
            Matcher m = p.matcher(s);
            String phoneNum = "";

            if(m.find()) {
                phoneNum = m.group();
            }

            if(!phoneNum.equals("")) {
                PopupHelper helper = new PopupHelper(activity);
                helper.setText(s);
                helper.applyPhoneLink(objView);
            }
        }

        /**
         * Same span technique as linkCustomer, but a tap opens the manager screen for managerId.
         */
        private void linkManager(TextView objView, String managerId) {
            Spannable spannableText = Spannable.Factory.getInstance().newSpannable(objView.getText());
            URLSpan span = new URLSpan("dummy");
            spannableText.setSpan(span, 0, objView.getText().length(),spannableText.getSpanFlags(span));
            objView.setText(spannableText, TextView.BufferType.SPANNABLE);
            objView.setOnClickListener(new ManagerClickListener(managerId));
        }

        /**
         * Base style for the manager rows and for the placeholder text shown by empty sections: 13
         * size units, black.
         */
        private TextView createTextView() {
            TextView textView = new TextView(activity);
            textView.setTextSize(13);
            textView.setTextColor(ResourcesCompat
                    .getColor(getResources(), R.color.black, null));
            return textView;
        }

        /**
         * A 1-pixel-high line in the list divider colour. renderItems and renderHistory insert it
         * between rows.
         */
        private TextView createDivider() {
            TextView divider = new TextView(activity);
            divider.setBackgroundColor(ResourcesCompat
                    .getColor(getResources(), R.color.list_divider, null));
            divider.setWidth(ConstraintLayout.LayoutParams.MATCH_PARENT);
            divider.setHeight(1);
            return divider;
        }

        /**
         * Builds one row per display item, stopping at the first null item. It picks the shown
         * value in priority order: supplement value, then alternative value, then value2 with
         * formatting chosen by the note and code fields. Rows are chained vertically: the first is
         * constrained to the layout, and each later one sits below a divider under the previous
         * row.
         */
        @SuppressLint("InflateParams")
        private void renderItems() {
            ConstraintLayout layout = activity
                    .findViewById(R.id.sfa_negotiation_view_items_layout);
            LayoutInflater inflater = (LayoutInflater) SfaNegotiationView.this
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A width of 0 lets the ConstraintLayout size each row and divider from its
            // constraints instead of its content.
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT);
            FormViewBuilder builder = new FormViewBuilder();
            // Only a starting value. The first row takes the constrainToLayout branch, and
            // prevView is replaced before any chain call uses it.
            View prevView = new View(activity);
            String auxValue, auxName;
            int count = data.displayItemCount();
            for (int i = 0; i < count; i++) {
                FormViewBuilder.FormItem item = data.getDisplayItem(i);

                // A null item ends the loop, so items after the first gap are not shown even if
                // displayItemCount counts them.
                if(item == null) {
                    break;
                }

                View detailView = builder.createDetailView(inflater,
                        item.getItemType());
                builder.bindTitle(detailView, item);
                TextView valueView = detailView
                        .findViewById(R.id.custom_value);
                // With a supplement value: memo makes a customer link, and auxCode makes a manager
                // link. Code "4" with group type "112" shows value2 with a percent sign, for
                // example "35" becomes "35%". Otherwise value2 and the supplement value are shown
                // on two lines, for example "A" and "B" become "A\nB".
                if (!item.getSupplementValue().equals("")) {
                    if (!item.getMemo().equals("")) {
                        valueView.setText(item.getSupplementValue());
                        linkCustomer(valueView, item.getMemo());
                    } else if (!item.getAuxCode().equals("")) {
                        valueView.setText(item.getSupplementValue());
                        linkManager(valueView, item.getAuxCode());
                    } else if (item.getCode().equals("4") && item.getGroupType().equals("112")) {
                        String value = item.getValue2();
                        if (!value.equals("")) {
                            // %% in the format yields a literal percent sign. An empty value2
                            // leaves the row's text as the inflated layout had it.
                            value = String.format("%s%%", value);
                            valueView.setText(value);
                        }
                    } else {
                        valueView.setText(String.format("%s\n%s", item.getValue2(), item.getSupplementValue()));
                    }
                } else if (!item.getAltValue().equals("")) {
                    valueView.setText(item.getAltValue());
                    if (!item.getMemo().equals("")) {
                        linkCustomer(valueView, item.getMemo());
                    } else if (!item.getAuxCode().equals("")) {
                        linkManager(valueView, item.getAuxCode());
                    } else if (item.getNote().equals("11")) {
                        valueView.setVisibility(View.GONE);
                        if(item.getValue2().equals("1")) {
                            ImageView imageView = detailView.findViewById(R.id.custom_img_important);
                            imageView.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    // A plain value2 is set first. Each note case below may overwrite or decorate
                    // it, and notes not listed keep it unchanged.
                    String note = item.getNote();
                    String value = item.getValue2();
                    valueView.setText(value);
                    if (!note.equals("")) switch (note) {
                        case "1":
                            linkWebAndMail(valueView, value);
                            break;
                        case "4":
                            if (!value.equals("")) {
                                // toSlashDate is skipped for an empty value, so an empty field
                                // stays empty.
                                value = builder.toSlashDate(value);
                            }
                            valueView.setText(value);
                            break;
                        case "5":
                        case "6":
                            // The value is wrapped in auxValue before it and auxName after it, but
                            // only when non-empty. For example, auxValue "A", value "100" and
                            // auxName "B" show "A100B".
                            auxValue = item.getAuxValue();
                            auxName = item.getAuxName();
                            if (!value.equals("")) {
                                valueView.setText(auxValue + value + auxName);
                            }
                            break;
                        case "8":
                        case "9":
                            linkWebUrl(valueView, value);
                            break;
                        case "10":
                            linkPhoneNumber(valueView, value);
                            break;
                        case "13":
                            linkText(valueView, value);
                            break;
                        case "14":
                            linkNumber(valueView, value);
                            break;
                        case "18":
                            // The text comes from TripplePulldownView.buildDescription applied to
                            // the item's choices; value2 set above is replaced.
                            valueView.setText(TripplePulldownView.buildDescription(item.getChoices()));
                            break;
                        case "20":
                            // The row's MultiCheckBoxView is filled from the choices. The text set
                            // earlier stays in valueView.
                            MultiCheckBoxView mc = detailView.findViewById(R.id.custom_multicheckbox);
                            mc.populate(item.getChoices(), false);
                            break;
                    } else {
                        // With no note: code "4" with group type "2" or "4" passes through
                        // stripSeconds, and code "4" with "112" gets the percent sign. On this
                        // path altValue is already empty, so any item of type "11" gets blank
                        // text.
                        String code = item.getCode();
                        String groupType = item.getGroupType();
                        if ((code.equals("4") && groupType.equals("2"))
                                || (code.equals("4") && groupType.equals("4"))) {
                            value = builder.stripSeconds(value);
                            valueView.setText(value);
                        } else if (item.getCode().equals("4")
                                && item.getGroupType().equals("112")) {
                            if (!value.equals("")) {
                                value = String.format("%s%%", value);
                                valueView.setText(value);
                            }
                        } else if (item.getItemType().equals("11")
                                && item.getAltValue().equals("")) {
                            valueView.setText("");
                        }
                    }
                }
                // Constraints refer to views by id, so every row and divider receives a generated
                // unique id before it is chained.
                detailView.setId(ViewCompat.generateViewId());
                layout.addView(detailView, lp);
                // Dividers appear only between rows. constrainViewChain receives the new row, its
                // divider and the row above.
                if (i > 0) {
                    View divider = createDivider();
                    divider.setId(ViewCompat.generateViewId());
                    layout.addView(divider, lp);
                    SfaNegotiationView.getLibCommon()
                            .constrainViewChain(layout, detailView,
                                    divider, prevView);
                } else {
                    SfaNegotiationView.getLibCommon().constrainToLayout(
                            layout, detailView);
                }
                prevView = detailView;
            }
        }

        /**
         * Finishes with whatever result is registered. Unless an edit completed, that is the
         * RESULT_CANCELED default from the constructor.
         */
        private void bindBackButton() {
            Button button = (Button) activity.findViewById(R.id.button_back);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });
        }

        /**
         * Only the exact string "true" enables editing; any other value hides the button. The edit
         * screen is started with request code 32, which onActivityResult handles by passing
         * RESULT_OK up and finishing.
         */
        private void bindEditButton(String canEdit) {
            Button button = (Button) activity.findViewById(R.id.button_edit);
            if (canEdit.equals("true")) {
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(SfaNegotiationView.this, SfaNegotiationEdit.class);
                        intent.putExtra("NegotiationId", SfaNegotiationView.getNegotiationId(SfaNegotiationView.this));
                        SfaNegotiationView.getLibCommon()
                                .startActivityForResultChecked(activity, intent,
                                        32, true);
                    }
                });
            } else {
                button.setVisibility(Button.GONE);
            }
        }

        /**
         * Both ids are reset first so a neighbour from the previous record cannot linger. The list
         * is walked skipping empty entries. prev is the last non-empty id before the first
         * occurrence of the current id, and next is the first non-empty id after it. For example,
         * with [A, "", B, C] and current B, prev is A and next is C. With an id absent from the
         * list, both stay empty.
         */
        private void bindPrevNext() {
            SfaNegotiationView.setPrevId(SfaNegotiationView.this, "");
            SfaNegotiationView.setNextId(SfaNegotiationView.this, "");
            if (SfaNegotiationView.getNegotiationIds(SfaNegotiationView.this) != null) {
                String prevCandidate = "";
                boolean matchFound = false;
                for (int i = 0; i < SfaNegotiationView.getNegotiationIds(SfaNegotiationView.this).size(); i++) {
                    String negotiationId = (String) SfaNegotiationView.getNegotiationIds(
                            SfaNegotiationView.this).get(i);
                    if (!negotiationId.equals("")) {
                        if (negotiationId.equals(SfaNegotiationView.getNegotiationId(SfaNegotiationView.this))) {
                            SfaNegotiationView.setPrevId(SfaNegotiationView.this,
                                    prevCandidate);
                            matchFound = true;
                        } else if (matchFound) {
                            SfaNegotiationView.setNextId(SfaNegotiationView.this, negotiationId);
                            break;
                        } else {
                            prevCandidate = negotiationId;
                        }
                    }
                }
            }

            // A missing neighbour hides both its image and its text. Otherwise one PageNavListener
            // bound to that id serves both views.
            ImageView imageViewPrev = (ImageView) activity.findViewById(R.id.common_prev_image);
            TextView textViewPrev = (TextView) activity.findViewById(R.id.common_prev_text);
            if (SfaNegotiationView.getPrevId(SfaNegotiationView.this).equals("")) {
                imageViewPrev.setVisibility(ImageView.GONE);
                textViewPrev.setVisibility(TextView.GONE);
            } else {
                PageNavListener listener = new PageNavListener(SfaNegotiationView.getPrevId(SfaNegotiationView.this));
                imageViewPrev.setOnClickListener(listener);
                textViewPrev.setOnClickListener(listener);
            }

            ImageView imageViewNext = (ImageView) activity.findViewById(R.id.common_next_image);
            TextView textViewNext = (TextView) activity.findViewById(R.id.common_next_text);
            if (SfaNegotiationView.getNextId(SfaNegotiationView.this).equals("")) {
                imageViewNext.setVisibility(ImageView.GONE);
                textViewNext.setVisibility(TextView.GONE);
            } else {
                PageNavListener listener = new PageNavListener(SfaNegotiationView.getNextId(SfaNegotiationView.this));
                imageViewNext.setOnClickListener(listener);
                textViewNext.setOnClickListener(listener);
            }
        }

        /**
         * Hidden entirely when getHideManagerCount is 1. Otherwise rows follow each entry's index,
         * not list order: position i takes the first entry whose index equals i. Entries with an
         * out-of-range or repeated index are skipped. For example, indexes [2, 0, 1] show in order
         * 0, 1, 2, while [0, 0, 5] show only one row.
         */
        @SuppressLint("InflateParams")
        private void renderManagers(List<NegotiationDetail.ManagerEntry> managers) {
            ConstraintLayout managerListLayout = (ConstraintLayout) activity.findViewById(R.id.sfa_negotiation_view_manager_list);
            int count = managers.size();

            if (data.getHideManagerCount() == 1){
                LinearLayout managerLayout = (LinearLayout) activity.findViewById(R.id.sfa_negotiation_view_manager_layout);
                managerLayout.setVisibility(LinearLayout.GONE);
            } else if (count > 0) {
                // Width 0 lets the left and right constraints below stretch each row across the
                // list.
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                TextView prevView = new TextView(activity);
                for (int i = 0; i < count; i++) {
                    NegotiationDetail.ManagerEntry manager = null;
                    for (int j = 0; j < count; j++) {
                        NegotiationDetail.ManagerEntry managerCand = managers.get(j);
                        if(managerCand.getIndex() == i) {
                            manager = managerCand;
                            break;
                        }
                    }

                    if(manager == null) {
                        continue;
                    }

                    TextView textView = createTextView();
                    textView.setLayoutParams(layoutParams);
                    String text = manager.getName();
                    // A non-empty role is appended in parentheses with no space. For example, name
                    // "Sato" with role "Lead" shows "Sato(Lead)".
                    if (!manager.getRoleName().equals("")) {
                        text += "(" + manager.getRoleName() + ")";
                    }
                    textView.setText(text);

                    // A row becomes a manager link only when it has an id, a non-empty name and a
                    // managerLink of exactly "true".
                    if (!manager.getManagerId().equals("")
                            && !manager.getName().equals("")
                            && manager.getManagerLink().equals("true")) {
                        Spannable spannableText = Spannable.Factory
                                .getInstance().newSpannable(textView.getText());
                        URLSpan span = new URLSpan("dummy");
                        spannableText.setSpan(span, 0, textView.getText()
                                        .length(),
                                spannableText.getSpanFlags(span));
                        textView.setText(spannableText,
                                TextView.BufferType.SPANNABLE);
                        textView.setOnClickListener(new ManagerClickListener(
                                manager.getManagerId()));
                    }
                    textView.setId(ViewCompat.generateViewId());
                    managerListLayout.addView(textView);
                    // The constraint set is cloned from the layout's current state on every row,
                    // so constraints applied to earlier rows are kept when this one is applied.
                    // Each row hangs 5 below the previous one, is pinned to both sides of the
                    // list, and the final position also attaches to the parent's bottom.
                    ConstraintSet managerConstraintSet = new ConstraintSet();
                    managerConstraintSet.clone(managerListLayout);
                    if(i > 0) {
                        managerConstraintSet.connect(
                                textView.getId(),
                                ConstraintSet.TOP,
                                prevView.getId(),
                                ConstraintSet.BOTTOM,
                                5
                        );
                    }
                    if(i == count - 1) {
                        managerConstraintSet.connect(
                                textView.getId(),
                                ConstraintSet.BOTTOM,
                                ConstraintSet.PARENT_ID,
                                ConstraintSet.BOTTOM,
                                5
                        );
                    }
                    managerConstraintSet.connect(
                            textView.getId(),
                            ConstraintSet.LEFT,
                            managerListLayout.getId(),
                            ConstraintSet.LEFT
                    );
                    managerConstraintSet.connect(
                            textView.getId(),
                            ConstraintSet.RIGHT,
                            managerListLayout.getId(),
                            ConstraintSet.RIGHT
                    );
                    managerConstraintSet.applyTo(managerListLayout);
                    prevView = textView;
                }
            } else {
                // An empty manager list shows a single not-found line instead of rows.
                TextView dummyMessage = this.createTextView();
                dummyMessage.setText(
                        SfaNegotiationView.this.getString(R.string.common_notfound));
                managerListLayout.addView(dummyMessage);
            }
        }

        /**
         * Uses the same index-based ordering as renderManagers. A phase name becomes tappable only
         * when both the name and the detail information are non-empty; the tap opens a dialog with
         * the detail. Certainty, amount and estimated date get their fixed label prefix only when
         * they have a value, so empty fields show blank lines.
         */
        @SuppressLint("InflateParams")
        private void renderHistory(List<NegotiationDetail.HistoryEntry> history) {
            ConstraintLayout historyListLayout = (ConstraintLayout) activity.findViewById(R.id.sfa_negotiation_view_history_list);
            int count = history.size();

            if (count > 0) {
                LayoutInflater inflater = (LayoutInflater) SfaNegotiationView.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                View prevView = new View(activity);
                // At most five history entries are shown
                for (int i = 0; i < count && i != 5; i++) {
                    NegotiationDetail.HistoryEntry historyEntry = null;
                    for (int j = 0; j < count; j++) {
                        NegotiationDetail.HistoryEntry candEntry = history.get(j);
                        if(candEntry.getIndex() == i) {
                            historyEntry = candEntry;
                            break;
                        }
                    }

                    if(historyEntry == null) {
                        continue;
                    }

                    View detailView = inflater.inflate(R.layout.sfa_negotiation_view_history_item, null);

                    TextView phaseNameTextView = (TextView) detailView.findViewById(R.id.sfa_negotiation_view_history_title);
                    phaseNameTextView.setText(historyEntry.getPhaseName());
                    if(!historyEntry.getPhaseName().equals("") && !historyEntry.getDetailInformation().equals("")) {
                        Spannable spannableText = Spannable.Factory
                                .getInstance().newSpannable(phaseNameTextView.getText());
                        URLSpan span = new URLSpan("dummy");
                        spannableText.setSpan(span, 0, phaseNameTextView.getText()
                                        .length(),
                                spannableText.getSpanFlags(span));
                        phaseNameTextView.setText(spannableText, TextView.BufferType.SPANNABLE);
                        phaseNameTextView.setOnClickListener(new HistoryClickListener(historyEntry.getPhaseName(), historyEntry.getDetailInformation()));
                    }

                    String certaintyName = historyEntry.getCertaintyName();
                    TextView certaintyNameTextView = detailView.findViewById(R.id.sfa_negotiation_view_history_certainty);
                    certaintyNameTextView.setText(certaintyName.equals("") ? "" : "受注見込み ： " + certaintyName);

                    TextView updatedByNameTextView = detailView.findViewById(R.id.sfa_negotiation_view_history_updated_by);
                    updatedByNameTextView.setText(String.format("更新 ： %s %s", historyEntry.getUpdatedByName(), historyEntry.getUpdatedAtFormat()));

                    String amount = historyEntry.getAmount();
                    TextView amountTextView = (TextView) detailView.findViewById(R.id.sfa_negotiation_view_history_amount);
                    amountTextView.setText(amount.equals("") ? "" : "金額 ： " + amount + " ");

                    String estimatedDate = historyEntry.getEstimatedDate();
                    TextView estimatedDateTextView = (TextView) detailView.findViewById(R.id.sfa_negotiation_view_history_estimated_date);
                    if(estimatedDate != null && !estimatedDate.equals("")) {
                        // Passes "/" for the first two separators and null for the rest, through
                        // the session's insertSeparators. A null or empty date shows nothing.
                        estimatedDate = SfaNegotiationView.getLibCommon().insertSeparators(estimatedDate, "/", "/", null, null, null, null);
                    } else {
                        estimatedDate = "";
                    }
                    estimatedDate = estimatedDate.equals("") ? "" : "完了予定日 ： " + estimatedDate;

                    estimatedDateTextView.setText(estimatedDate);

                    detailView.setId(ViewCompat.generateViewId());
                    historyListLayout.addView(detailView, layoutParams);
                    // Dividers and chaining work exactly as in renderItems: the first row is
                    // constrained to the layout, and later rows are chained under a divider.
                    if (i > 0) {
                        View divider = this.createDivider();
                        divider.setId(ViewCompat.generateViewId());
                        historyListLayout.addView(divider, layoutParams);
                        SfaNegotiationView.getLibCommon().constrainViewChain(historyListLayout, detailView, divider, prevView);
                    } else {
                        SfaNegotiationView.getLibCommon().constrainToLayout(historyListLayout, detailView);
                    }
                    prevView = detailView;
                }
            } else {
                TextView dummyMessage = this.createTextView();
                dummyMessage.setText(
                        SfaNegotiationView.this.getString(R.string.common_notfound));
                historyListLayout.addView(dummyMessage);
            }
        }

        /**
         * When getHideGoodsCount is 1, the whole section is hidden and the method returns before
         * touching the table. Otherwise either the table or the list container is made visible,
         * never both.
         */
        @SuppressLint("InflateParams")
        private void renderGoods(List<NegotiationDetail.GoodsEntry> good) {
            int count = good.size();

            if (data.getHideGoodsCount() == 1){
                LinearLayout goodsLayout = (LinearLayout) activity.findViewById(R.id.sfa_negotiation_view_goods_layout);
                goodsLayout.setVisibility(LinearLayout.GONE);
                return;
            }
            TableLayout goodTableLayout = (TableLayout) activity.findViewById(R.id.sfa_negotiation_view_goods_table);
            ConstraintLayout goodsListLayout = (ConstraintLayout) activity.findViewById(R.id.sfa_negotiation_view_goods_list);

            if (count > 0) {
                goodTableLayout.setVisibility(TableLayout.VISIBLE);
                goodsListLayout.setVisibility(ConstraintLayout.GONE);
                LayoutInflater inflater = (LayoutInflater) SfaNegotiationView.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Entries are placed by their index field, with the same lookup and skipping as
                // the other lists. A workflow_line divider is added to the table before every
                // position after the first.
                for (int i = 0; i < count; i++) {
                    NegotiationDetail.GoodsEntry goodsEntry = null;
                    for (int j = 0; j < count; j++) {
                        NegotiationDetail.GoodsEntry candEntry = good.get(j);
                        if(candEntry.getIndex() == i) {
                            goodsEntry = candEntry;
                            break;
                        }
                    }

                    if(goodsEntry == null) {
                        continue;
                    }

                    if (i > 0) {
                        TextView divider = new TextView(activity);
                        ViewCompat.setBackground(divider, ContextCompat.getDrawable(activity, R.drawable.workflow_line));
                        divider.setWidth(ConstraintLayout.LayoutParams.MATCH_PARENT);
                        divider.setHeight(1);
                        goodTableLayout.addView(divider);
                    }

                    View detailView = inflater.inflate(R.layout.sfa_negotiation_view_goods_item, null);

                    TextView goodNameLabel = (TextView) detailView.findViewById(R.id.sfa_negotiation_view_goods_name);
                    goodNameLabel.setText(goodsEntry.getName());

                    TextView quantityTitleLabel = (TextView) detailView.findViewById(R.id.sfa_negotiation_view_goods_title_quantity);
                    // Column titles come from getGoodsTitle with fixed keys and are repeated in
                    // every item row, next to that entry's values.
                    quantityTitleLabel.setText(data.getGoodsTitle("quantity"));

                    TextView quantityLabel = (TextView) detailView.findViewById(R.id.sfa_negotiation_view_goods_quantity);
                    quantityLabel.setText(goodsEntry.getQuantity());

                    TextView standardPriceTitleLabel = (TextView) detailView.findViewById(R.id.sfa_negotiation_view_goods_title_standardprice);
                    standardPriceTitleLabel.setText(data.getGoodsTitle("standard_price"));

                    TextView standardPriceLabel = (TextView) detailView.findViewById(R.id.sfa_negotiation_view_goods_standardprice);
                    standardPriceLabel.setText(goodsEntry.getStandardPrice());

                    TextView salesPriceTitleLabel = (TextView) detailView.findViewById(R.id.sfa_negotiation_view_goods_title_salesprice);
                    salesPriceTitleLabel.setText(data.getGoodsTitle("sales_price"));

                    TextView salesPriceLabel = (TextView) detailView.findViewById(R.id.sfa_negotiation_view_goods_salesprice);
                    salesPriceLabel.setText(goodsEntry.getSalesPrice());

                    TextView totalPriceTitleLabel = (TextView) detailView.findViewById(R.id.sfa_negotiation_view_goods_title_totalprice);
                    totalPriceTitleLabel.setText(data.getGoodsTitle("total_price"));

                    TextView totalPriceLabel = (TextView) detailView.findViewById(R.id.sfa_negotiation_view_goods_totalprice);
                    totalPriceLabel.setText(goodsEntry.getTotalPrice());

                    TextView grossMarginTitleLabel = (TextView) detailView.findViewById(R.id.sfa_negotiation_view_goods_title_grossmargin);
                    grossMarginTitleLabel.setText(data.getGoodsTitle("gross_margin"));

                    TextView grossMarginLabel = (TextView) detailView.findViewById(R.id.sfa_negotiation_view_goods_grossmargin);
                    grossMarginLabel.setText(goodsEntry.getGrossMargin());

                    TextView rateTitleLabel = (TextView) detailView.findViewById(R.id.sfa_negotiation_view_goods_title_rate);
                    rateTitleLabel.setText(data.getGoodsTitle("rate"));

                    TextView rateLabel = (TextView) detailView.findViewById(R.id.sfa_negotiation_view_goods_rate);
                    rateLabel.setText(goodsEntry.getRate());

                    goodTableLayout.addView(detailView);
                }
            } else {
                // No goods: the table is hidden, and the not-found line goes into the list
                // container.
                goodTableLayout.setVisibility(TableLayout.GONE);
                goodsListLayout.setVisibility(ConstraintLayout.VISIBLE);
                TextView dummyMessage = this.createTextView();
                dummyMessage.setText(
                        SfaNegotiationView.this.getString(R.string.common_notfound));
                goodsListLayout.addView(dummyMessage);
            }
        }

        /**
         * Runs on the background thread. It maps the session's raw result code with mapResultCode
         * and resets data and message before reading. Codes 2, 7, 9 and 10 carry only a
         * url-decoded message read from the result/message element. Any other code parses the
         * stream as the detail and turns into -1 if parsing fails. A null stream gives -1 without
         * any reading.
         */
        private int parseResponse(InputStream in) {
            int resultCode = SfaNegotiationView.getLibCommon().mapResultCode(activity, SfaNegotiationView.getLibCommon().getResultCode());

            data = new NegotiationDetail();
            this.message = activity.getText(MSG_DEFAULT).toString();

            // Error responses only carry a message; anything else is parsed as the detail
            if (in != null) switch (resultCode) {
                case 2:
                case 9:
                case 10:
                    XmlParser parser = new XmlParser();
                    message = SfaNegotiationView.getLibCommon().urlDecode(parser.parseText(in, "UTF-8", "result", "message"));
                    break;
                case 7:
                    parser = new XmlParser();
                    message = SfaNegotiationView.getLibCommon().urlDecode(parser.parseText(in, "UTF-8", "result", "message"));
                    break;
                default:
                    if (!(data.parse(SfaNegotiationView.getLibCommon(), in))) {
                        resultCode = -1;
                    }
                    break;
            }
            else resultCode = -1;

            // The stream is closed here for every non-null input. A failed close is only printed
            // and does not change the result code.
            if (in != null) try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return resultCode;
        }

        /**
         * Returns whether render may run. Code 2, and every code not listed (including 9 and 10),
         * renders. Code 4 clears the session with the EMSG_0002 text. Codes -1 and 8 show the
         * error page with EMSG_0000 and EMSG_1001 or EMSG_1000 respectively. Code 7 clears the
         * session with the server message. For example, a failed detail parse gives -1, so the
         * error page appears and onPostExecute reopens the gates.
         */
        private boolean handleResult(int resultCode) {
            boolean canRender = true;

            switch (resultCode) {
                case 2:
                    break;
                case 4:
                    String title = SfaNegotiationView.this.getText(EMSG_0002).toString();
                    this.showError(title);
                    canRender = false;
                    break;
                case -1:
                    SfaNegotiationView.getLibCommon().showErrorPage(activity, SfaNegotiationView.getLibCommon().getResultCode(), SfaNegotiationView.this.getText(EMSG_0000).toString(), SfaNegotiationView.this.getText(EMSG_1001).toString());
                    canRender = false;
                    break;
                case 8:
                    SfaNegotiationView.getLibCommon().showErrorPage(activity, SfaNegotiationView.getLibCommon().getResultCode(), SfaNegotiationView.this.getText(EMSG_0000).toString(),SfaNegotiationView.this.getText(EMSG_1000).toString());
                    canRender = false;
                    break;
                case 7:
                    this.showError(message);
                    canRender = false;
                    break;
            }
            return canRender;
        }

        private void loadDetail() {
            // Rejects a second load until the current one finishes. Setting the flag before any
            // other step makes repeated taps within one frame harmless.
            if (!canLoad) return;
            canLoad = false;

            // A non-zero code from isLoggedOut takes the logout path, and the method returns
            // before any task is created.
            int loggedOutCode = SfaNegotiationView.getLibCommon().isLoggedOut(activity);
            if (loggedOutCode != 0) {
                showError("");
                return;
            }

            // The previous task is cancelled with interruption allowed. Its onCancelled dismisses
            // its own dialog, and its active flag stops it from rendering.
            if (SfaNegotiationView.getTask(SfaNegotiationView.this) != null) {
                SfaNegotiationView.getTask(SfaNegotiationView.this).cancel(true);
            }
            SfaNegotiationView.setTask(SfaNegotiationView.this, null);

            // The detail URL is rebuilt from the resource string on every load through the
            // session's buildUrl.
            this.detailUrl = SfaNegotiationView.getLibCommon()
                    .buildUrl(activity.getText(R.string.url_sfa_negotiation_detail).toString());
            SfaNegotiationView.setTask(SfaNegotiationView.this, new LoadTask(activity, this.detailUrl));
            SfaNegotiationView.getTask(SfaNegotiationView.this).execute();
        }

        /**
         * Ignored until the previous render has finished, so repeated taps or flings during a load
         * do nothing. The id must be set before loadDetail, because LoadTask reads
         * getNegotiationId() inside doInBackground.
         */
        private void reloadDetail(String negotiationId) {
            // Also ignored if the first load has not yet finished.
            if (!SfaNegotiationView.isRendered(SfaNegotiationView.this)) return;

            // Cleared here and set again when the load ends. The prev/next controls are also
            // disabled until the new layout replaces them.
            SfaNegotiationView.setRendered(SfaNegotiationView.this, false);

            this.setNavEnabled(false);

            SfaNegotiationView.setNegotiationId(SfaNegotiationView.this, negotiationId);
            loadDetail();
        }

        /**
         * Holds the neighbour id captured when bindPrevNext ran. Tapping it again after a newer
         * render cannot happen, because render replaces the listeners.
         */
        private class PageNavListener implements OnClickListener {
            private String navId;

            public PageNavListener(String navId) {
                this.navId = navId;
            }

            public void onClick(View v) {
                reloadDetail(this.navId);
            }
        }

        /**
         * Opens the customer screen with request code 17 and Change false. onActivityResult has no
         * case for 17, so only the logout flag and the returned session take effect.
         */
        private class CustomerClickListener implements OnClickListener {
            private String customerId;

            public CustomerClickListener(String customerId) {
                this.customerId = customerId;
            }

            public void onClick(View v) {
                Intent intent = new Intent(SfaNegotiationView.this, SfaCustomerView.class);
                intent.putExtra("CustomerId", this.customerId);
                intent.putExtra("Change", false);
                SfaNegotiationView.getLibCommon()
                .startActivityForResultChecked(
                        activity, intent,
                        17, true);
            }
        }

        /**
         * Same pattern for the manager screen, with request code 18.
         */
        private class ManagerClickListener implements OnClickListener {
            private String managerId;

            public ManagerClickListener(String managerId) {
                this.managerId = managerId;
            }

            public void onClick(View v) {
                Intent intent = new Intent(SfaNegotiationView.this, SfaManagerView.class);
                intent.putExtra("ManagerId", this.managerId);
                intent.putExtra("Change", false);
                SfaNegotiationView.getLibCommon()
                        .startActivityForResultChecked(
                                activity, intent,
                                18, true);
            }
        }

        /**
         * Shows the phase name as title and its detail as body. The single positive button has a
         * null listener, so pressing it only dismisses the dialog.
         */
        private class HistoryClickListener implements OnClickListener {
            private String title;
            private String message;

            public HistoryClickListener(String title, String message) {
                this.title = title;
                this.message = message;
            }

            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setPositiveButton("閉じる",null);
                builder.create().show();
            }
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(1);
        // A placeholder layout stays until render inflates the real one. Until then the nav and
        // scroll views do not exist.
        setContentView(R.layout.noview);

        Intent intent = getIntent();
        // Every creation overwrites the shared session with the one from the intent, which may be
        // null. sessionState, by contrast, is kept if it already exists.
        libCommon = (LoginSession)intent.getSerializableExtra("LibCommon");
        if (sessionState == null) {
            sessionState = new PageInfo(0, 0, 0);
        }

        negotiationId = intent.getStringExtra("NegotiationId");
        String idsStr = intent.getStringExtra("NegotiationIds");

        // For example, "A,B,C" becomes [A, B, C]. "A,,B" keeps an empty entry, which bindPrevNext
        // skips, and trailing empty entries are dropped by split.
        if (idsStr != null && !idsStr.equals("")) {
            negotiationIds = new ArrayList<String>();
            String ids[] = idsStr.split(",");
            negotiationIds.addAll(Arrays.asList(ids));
        }

        // A new activity instance always has a null renderer here, so one is created on each
        // onCreate.
        if (renderer == null) {
            renderer = new PageRenderer(this);
        }

        gestureDetector = new GestureDetector(this, this);
        // Without a session, it sets the logout result through the static LoginSession call and
        // never loads. Otherwise the first load starts at once.
        if (libCommon == null) {
            LoginSession.setLogoutResult(this, null, getText(EMSG_0002).toString());
        }
        else {
            renderer.startLoad();
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Inflates the basis menu, whose reload and logout items onOptionsItemSelected handles.
        getMenuInflater().inflate(R.menu.basis, menu);
        return true;
    }

    public boolean onDown(MotionEvent e) { return false; }

    /**
     * A fling counts only when the raw horizontal travel is at least 400 pixels either way; for
     * example, 250 is ignored. The direction comes from the sign of velocityX, not of the travel.
     * A positive velocity goes to the previous record and a negative one to the next, and each
     * does nothing if that neighbour is empty. Returns false in every case.
     */
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        float difX = e2.getRawX() - e1.getRawX();

        if (difX > -400 && difX < 400) {
            return false;
        }
        // normal
        if (velocityX > 0) {
            // No previous record: nothing is animated and no timer is scheduled.
            if (prevId.equals("")) return false;
            Animation animationOut = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
            pendingId = prevId;
            slideDirection = 1;
            // Fill-after keeps the scroll view in its slid-out position until render swaps in a
            // new layout.
            animationOut.setFillAfter(true);
            ScrollView sv = (ScrollView) findViewById(R.id.sfa_negotiation_view_scroll);
            sv.startAnimation(animationOut);
        }
        // reverse
        else {
            // No next record: the fling is ignored without animation.
            if (nextId.equals("")) return false;
            Animation animationOut = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
            pendingId = nextId;
            slideDirection = 2;
            animationOut.setFillAfter(true);
            ScrollView sv = (ScrollView) findViewById(R.id.sfa_negotiation_view_scroll);
            sv.startAnimation(animationOut);
        }

        // The Handler is created when this anonymous TimerTask is constructed on the UI thread, so
        // it posts to the main looper. navigateTo therefore runs on the UI thread 300 ms later,
        // after the slide-out has played. The timer is cancelled after its single run so its
        // thread ends.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            Handler handler = new Handler();

            @Override
            public void run() {
                handler.post(
                        new Runnable() {
                            public void run() {
                                SfaNegotiationView.getRenderer(SfaNegotiationView.this).navigateTo(SfaNegotiationView.getPendingId(SfaNegotiationView.this));
                            }
                        }
                );
                timer.cancel();
            }
        }, 300);

        return false;
    }

    public void onLongPress(MotionEvent e) { }

    public boolean onScroll(MotionEvent e1,	MotionEvent e2, float distanceX, float distanceY) { return false; }

    public void onShowPress(MotionEvent e) { }

    public boolean onSingleTapUp(MotionEvent e) {return false; }

    /**
     * The window dispatch runs first so child views get every event, including taps on the links.
     * The gesture detector then sees the same event whether or not a child consumed it, which lets
     * flings over the scroll view still be detected.
     */
    public boolean dispatchTouchEvent(MotionEvent event) {
        super.dispatchTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return onTouchEvent(event);
    }

    /**
     * A session returned by a child screen replaces the shared one. A logout flag sends this
     * screen down the logout path too. A RESULT_OK from the edit screen (request 32) is passed up
     * with the session and the child's resultMessage, and this screen finishes. Other request
     * codes with RESULT_OK change nothing else here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        String msg = "";
        String title = "";
        boolean logoutFlag = false;

        if (intent != null) {
            LoginSession sess = (LoginSession)intent.getSerializableExtra("LibCommon");
            if (sess != null) libCommon = sess;

            if (intent.getCharSequenceExtra("ErrorMsg") != null) {
                msg = intent.getCharSequenceExtra("ErrorMsg").toString();
            }

            logoutFlag = intent.getBooleanExtra("LogoutFlag", false);
            if (intent.getCharSequenceExtra("resultMessage") != null) {
                title = intent.getCharSequenceExtra("resultMessage").toString();
            }
        }

        if (renderer != null) {
            if (logoutFlag) {
                renderer.showError(msg);
            }
            else if (resultCode == RESULT_OK) {
                switch (requestCode) {
                    case 32:
                        Intent data = new Intent();
                        data.putExtra("LogoutFlag", false);
                        data.putExtra("ErrorMsg", "");
                        data.putExtra("LibCommon", libCommon);
                        data.putExtra("resultMessage", title);
                        setResult(RESULT_OK, data);
                        finish();
                        break;
                }
            }
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Cancelling before the default back handling closes the loading dialog. It also stops the
        // task from touching this activity once it finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (task != null) {
                task.cancel(true);
            }
            task = null;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Reload goes through startLoad, so it is ignored while a load is running. Logout stores empty
     * values for the SSO cookie and domain before taking the logout path. Every item, handled or
     * not, reports true.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_reload:
                if (renderer != null) {
                    renderer.startLoad();
                }
                return true;
            case R.id.menu_logout:
                if (renderer != null) {
                    libCommon.saveSsoCookie(renderer.activity, "");
                    libCommon.saveSsoDomain(renderer.activity, "");
                    renderer.showError("");
                }
                return true;
        }
        return true;
    }
}
