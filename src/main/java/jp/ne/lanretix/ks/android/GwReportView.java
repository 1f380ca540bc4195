/*
 * Shows one report fetched from the server, lets the user move to the previous or next report by
 * fling or arrow buttons, and lets them post a confirmation comment. onCreate reads the report ids
 * from the intent, builds a ReportPresenter and calls loadReport. loadReport cancels running tasks
 * and starts a LoadTask. Its worker step calls handleResponse to parse the reply, then
 * onPostExecute calls handleResultCode and showReport to build the screen. The ready flag is
 * cleared when a navigation starts and set again at the end of showReport; reloadWithId and the
 * home and reload buttons do nothing while it is false. CommitListener starts a ConfirmTask, and
 * on success that task updates the commit button and status in place without reloading.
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import app.event.ProgressDialog;

import app.form.ImageLoader;
import app.form.LoginSession;
import app.form.XmlParser;

import popup.PopupHelper;

import app.xml.ReportParser;
import app.xml.ReportParser.Attachment;
import app.xml.ReportParser.MemberConfirm;

/**
 * The activity is its own gesture listener, so dispatchTouchEvent can feed every touch to
 * gestureDetector. Only onFling acts; the other callbacks return false or do nothing.
 */
public class GwReportView
extends BaseViewActivity
implements GestureDetector.OnGestureListener {

    // タスク
    public LoadTask loadTask = null;
    /**
     * Each field holds at most one task. cancelTasks cancels and nulls both before loadReport or
     * CommitListener starts a new one, so a load and a confirm are never started while the other
     * is still set.
     */
    public ConfirmTask confirmTask = null;
    // 準備完了フラグ
    public boolean ready = false;
    // プレゼンター
    public ReportPresenter presenter = null;
    // レポートID
    public String reportId = "";
    // レポートID一覧
    public List<String> reportIds = null;
    // ジェスチャ検知
    public GestureDetector gestureDetector = null;
    // スライド方向
    public int slideDirection = 0; // 0:なし 1:右方向 2:左方向
    /**
     * Neighbours of reportId within reportIds, recomputed by bindNavigation on each showReport. An
     * empty string means there is no neighbour, which hides that arrow and makes a fling in that
     * direction return without acting.
     */
    public String prevId = "";
    public String nextId = "";
    /**
     * slideTargetId is chosen by onFling and read later by the timer callback. slideDirection
     * records which way the old view slid out, so showReport can slide the new one in from the
     * matching side and then reset it to 0.
     */
    public String slideTargetId = "";

    //
    // アクティビティ生成時
    // アクティビティを生成します。
    //
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // 親クラスの処理
        super.onCreate(savedInstanceState);
        // When the base class left libCommon null nothing below runs, so reportIds, presenter and
        // gestureDetector keep their initial null values.
        if (libCommon == null) {
            return;
        }

        // インテントパラメータの取得
        Intent intent = getIntent();
        // getStringExtra returns null when the extra is missing, so reportId can be null here.
        reportId = intent.getStringExtra("ReportId");
        reportIds = new ArrayList<String>();
        String aryReportIds = intent.getStringExtra("ReportIds");
        if (aryReportIds != null && !aryReportIds.equals("")) {
            // ReportIds is a comma-separated list; for example "10,11,12" becomes [10, 11, 12].
            // split keeps empty inner pieces, as in "10,,12" giving [10, "", 12], and
            // bindNavigation skips those empty entries.
            String[] aryTmp = aryReportIds.split(",");
            reportIds.addAll(Arrays.asList(aryTmp));
        }

        // プレゼンターを生成します
        if (this.presenter == null) {
            // this.new ties the inner presenter to this activity instance, so it can reach
            // reportId, ready and the task fields. Its constructor also registers the default
            // RESULT_CANCELED result.
            this.presenter = this.new ReportPresenter(this);
        }

        // ジェスチャ検知オブジェクト
        this.gestureDetector = new GestureDetector(this, this);

        // レポートを取得します
        this.presenter.loadReport();

    }

    //
    // メニューの生成
    //
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // 親クラスの処理
        super.onCreateOptionsMenu(menu);

        // メニューを追加します。
        MenuInflater inflater = getMenuInflater();
        // Returning true lets the inflated menu be shown.
        inflater.inflate(R.menu.basis, menu);
        return true;

    }

    //
    // メニュー（リロード or ログアウト）
    //
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every item id, handled or not, falls through to return true, so the selection is treated
        // as consumed.
        switch (item.getItemId()) {
            case R.id.menu_reload:
                // 現在表示しているレポートを再読み込みします。
                if (this.presenter != null) {
                    // Unlike the on-screen reload button, the menu reload does not check ready. It
                    // always restarts the load, and loadReport cancels any running task first.
                    this.presenter.loadReport();
                }
                break;
            case R.id.menu_logout:
                // ログアウト時の処理
                if (this.presenter != null) {
                    // ログアウト情報を設定します。
                    GwReportView.libCommon.saveSsoCookie(this.presenter.activity, "");
                    // Clearing the stored SSO cookie and domain to empty strings records the
                    // logged-out state before showErrorMessage is called with an empty message.
                    GwReportView.libCommon.saveSsoDomain(this.presenter.activity, "");
                    showErrorMessage("");
                }
                break;
        }
        // Consumes the event for all items.
        return true;

    }

    //
    // 子画面から戻った時の処理
    //
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // These defaults cover a null data intent: no logout and no message. Returning from a
        // child screen without a result therefore just sets ready again.
        boolean logoutFlag = false;
        String errorMsg = "";

        if (data != null) {
            // A child screen may return an updated LoginSession. It replaces the shared libCommon
            // only when present, so a missing extra keeps the current session.
            LoginSession session = (LoginSession)data.getSerializableExtra("LibCommon");
            if (session != null) {
                GwReportView.libCommon = session;
            }
            if (data.getCharSequenceExtra("ErrorMsg") != null) {
                // getCharSequenceExtra is called twice; the null check on the first call is what
                // guards toString on the second.
                errorMsg = data.getCharSequenceExtra("ErrorMsg").toString();
            }
            logoutFlag = data.getBooleanExtra("LogoutFlag", false);
        }
        if (this.presenter != null) {
            if (logoutFlag) {
                // A logout reported by the child goes to showErrorMessage with its message.
                // Otherwise ready is set true so the screen accepts navigation again, since the
                // home button cleared it before goHome started the child.
                showErrorMessage(errorMsg);
            } else {
                this.ready = true;
            }
        }

    }

    //
    // ウィンドウフォーカス変化時
    //
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        // 親クラスの処理
        super.onWindowFocusChanged(hasFocus);

        // レイアウトビューを取得します。
        LinearLayout layoutView = (LinearLayout)findViewById(R.id.gw_report_view_comment_layout);
        // Runs on every focus change, gained or lost. The null checks cover the time before
        // showReport has set gw_report_view as the content view, when the comment layout cannot be
        // found.
        if (layoutView != null) {
            // コメント編集フィールドのフォーカスを外し、ソフトキーボードを非表示にします。
            EditText editView = (EditText)layoutView.findViewById(R.id.common_my_comment_edit);
            if (editView != null) {
                InputMethodManager manager = (InputMethodManager)this.getSystemService(INPUT_METHOD_SERVICE);
                editView.clearFocus();
                // Clears focus from the comment field, then closes the soft keyboard tied to the
                // field's window token; the flags value 0 requests no special hide behaviour.
                manager.hideSoftInputFromWindow(editView.getWindowToken(), 0);
            }
        }

    }

    //
    // バックキー押下時の処理
    //
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            // Back cancels both tasks before the default handling. A cancelled AsyncTask runs
            // onCancelled instead of onPostExecute, so the progress dialog is dismissed and no
            // result touches a finishing activity.
            case KeyEvent.KEYCODE_BACK:
                // 全てのタスクをキャンセルします。
                cancelTasks();
                break;
        }
        // Returns the superclass result, so the default back behaviour still applies after the
        // cancel.
        return super.onKeyDown(keyCode, event);

    }

    //
    // タッチダウン
    //
    @Override
    public boolean onDown(MotionEvent e) {

        // The return values of these gesture callbacks go nowhere useful, because
        // dispatchTouchEvent discards the result of gestureDetector.onTouchEvent.
        return false;

    }

    //
    // プレス表示
    //
    @Override
    public void onShowPress(MotionEvent e) {
    }

    //
    // タップ
    //
    @Override
    public boolean onSingleTapUp(MotionEvent e) {

        return false;

    }

    //
    // ドラッグ
    //
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        // Drags are left to the ScrollView; only a fling changes the report.
        return false;

    }

    //
    // ロングプレス
    //
    @Override
    public void onLongPress(MotionEvent e) {
    }

    //
    // フリック
    //
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        // Yを考慮しない
        float distance = e2.getRawX() - e1.getRawX();
        // Only the horizontal raw distance decides, and vertical movement is ignored. A swipe must
        // cover at least 400 pixels either way: 450 px to the right passes, while -399 px is
        // rejected.
        if (distance > -400 && distance < 400) {
            return false;
        }
        ScrollView scroll = (ScrollView)findViewById(R.id.gw_report_view_scroll);
        // The scroll view exists only after showReport has set the layout; before that a fling
        // does nothing.
        if (scroll == null) {
            return false;
        }
        Animation anim = null;
        // The sign of velocityX, not of distance, picks the direction. A positive value means a
        // rightward fling, which goes to the previous report and plays slide_out_right.
        if (velocityX > 0) {
            // 前のレポートへ
            if (this.prevId.equals("")) {
                return false;
            }
            anim = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
            this.slideTargetId = this.prevId;
            // Direction 1 makes showReport play slide_in_left for the incoming report.
            this.slideDirection = 1;
        } else {
            // 次のレポートへ
            if (this.nextId.equals("")) {
                return false;
            }
            anim = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
            this.slideTargetId = this.nextId;
            // Direction 2 pairs with slide_in_right in showReport.
            this.slideDirection = 2;
        }
        // setFillAfter keeps the slid-out view at its end position instead of snapping back, until
        // setContentView replaces it.
        anim.setFillAfter(true);
        scroll.startAnimation(anim);
        // アニメーションの終了を待ってからレポートを再表示します。
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            // The Handler is created while this TimerTask is constructed inside onFling, on the UI
            // thread, so its posts run on the main looper where views may be changed.
            public Handler handler = new Handler();

            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // slideTargetId is read when the post runs, not when the fling happened.
                        // reloadWithId still applies the ready check, so a fling during a load
                        // starts no second load.
                        GwReportView.this.presenter.reloadWithId(GwReportView.this.slideTargetId);
                    }
                });
                // Cancelling the timer inside run ends its background thread after this single
                // use.
                timer.cancel();
            }
        }, 300);
        // Returns false even after starting a slide; dispatchTouchEvent does not use the value.
        return false;
    }

    //
    // タッチイベント
    //
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // 親クラスの処理
        super.dispatchTouchEvent(ev);
        // ジェスチャを検知させます。
        this.gestureDetector.onTouchEvent(ev);
        // The superclass dispatch runs first so child views such as the ScrollView and buttons get
        // the event, then the detector sees the same event. The value returned is that of
        // onTouchEvent, not of the dispatch.
        return onTouchEvent(ev);

    }

    // -----------------------------------------------------------------------

    //
    // 全てのタスクをキャンセルします。
    // タスクのキャンセルはバックキー押下時、レポートの再表示時に実行されます。
    //
    public final void cancelTasks() {

        // レポート取得タスクをクリアします。
        if (this.loadTask != null) {
            // cancel(true) may interrupt the worker thread. Each field is set to null whether or
            // not a task existed, so later code can test the fields for a running task.
            this.loadTask.cancel(true);
        }
        this.loadTask = null;
        // 確認済みの反映タスクをクリアします。
        if (this.confirmTask != null) {
            this.confirmTask.cancel(true);
        }
        this.confirmTask = null;

    }

    //
    // 指定されたURIへのダウンロードの可否を返します。
    //
    @Override
    public boolean canDownload(String uri) {

        // ダウンロードを許可します。
        return true;

    }

    //
    // 添付ファイルのオープン後の処理を実行します。
    // レポートでは特に処理はありません。
    //
    @Override
    public void onAttachmentOpened() {
    }

    // -----------------------------------------------------------------------

    //
    // ReportPresenter
    //
    public class ReportPresenter {

        // 状態
        public Activity activity;
        /**
         * URL built by loadReport and handed to LoadTask.
         */
        public String detailUrl = "";
        // 取得結果
        public ReportParser report = new ReportParser();
        /**
         * Filled by handleResponse from the server's result message for codes 9, 2, 10 and 7.
         * handleResultCode reads it for code 7, and showReport shows it on its error page.
         */
        public String errorMessage = "";
        // アバター画像関連
        public ImageLoader imageLoader = null;
        /**
         * The two lists run in parallel: the user id at index k belongs to the ImageView at index
         * k. showReport creates both anew before showMyComment and showComments append to them,
         * and showComments passes them to ImageLoader.
         */
        public List<String> loadingUrls;
        public List<ImageView> loadingViews;

        //
        // コンストラクタ
        //
        public ReportPresenter(Activity activity) {

            // 状態を設定します。
            this.activity = activity;

            // 結果情報の初期化
            // アクティビティの結果を初期化します。
            Intent result = new Intent();
            result.putExtra("LogoutFlag", false);
            result.putExtra("ErrorMsg", "");
            result.putExtra("LibCommon", libCommon);
            // Registers a default RESULT_CANCELED result with no logout, an empty message and the
            // current session, so finishing without a confirm still returns the session.
            // ConfirmTask replaces it with RESULT_OK after a successful confirm.
            activity.setResult(Activity.RESULT_CANCELED, result);

        }

        //
        // レポートを取得します。
        //
        public final void loadReport() {

            // 現在実行中の全てのタスクをキャンセルします。
            GwReportView.this.cancelTasks();
            // ログアウト状態の場合
            if (libCommon.isLoggedOut(this.activity) != 0) {
                // Any nonzero value from isLoggedOut is treated as logged out; no task starts and
                // detailUrl is left unchanged.
                GwReportView.this.showErrorMessage("");
                return;
            }
            // レポート取得
            this.detailUrl = libCommon.buildUrl(this.activity.getText(R.string.url_gw_report_detail).toString());
            GwReportView.this.loadTask = GwReportView.this.new LoadTask(this.activity, this.detailUrl);
            // The task is stored in the activity field so cancelTasks can reach it. The arguments
            // are "1" and reportId, and LoadTask sends only args[1], as report_id.
            GwReportView.this.loadTask.execute("1", GwReportView.this.reportId);

        }

        //
        // レポートを再表示します。
        //
        public final void reloadWithId(String newId) {

            // ready acts as a lock. The first call clears it and later calls do nothing until
            // showReport sets it again, so a double tap, or a fling plus an arrow press, starts
            // only one load. The arrows are also disabled while the load runs.
            if (GwReportView.this.ready) {
                // UI処理中にする
                GwReportView.this.ready = false;
                setNavEnabled(false);
                GwReportView.this.reportId = newId;
                loadReport();
            }
        }

        //
        // レポートデータを取得します。
        //
        public final ReportParser getReportData() {

            // Returns the last parsed report; handleResponse replaces it with a new instance on
            // every load.
            return this.report;

        }

        //
        // ホーム画面に遷移します。
        //
        public final void goHome() {

            // FLAG_ACTIVITY_CLEAR_TOP brings an existing GwHome in the task to the front and
            // finishes the activities above it. Request code 0 returns here through
            // onActivityResult if this activity survives.
            Intent intent = new Intent(GwReportView.this, GwHome.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            libCommon.startActivityForResultChecked(this.activity, intent, 0, true);

        }

        //
        // レポートを表示します。
        //
        public final void showReport() {

            // レポートが取得できて且つ有効な場合のみ処理します。
            if (this.report == null || this.report.getReportId().equals("")) {
                // A null report or an empty report id counts as not found. The error page gets the
                // current result code, a fixed title and errorMessage, and no layout is inflated.
                libCommon.showErrorPage(this.activity, libCommon.getResultCode(), "レポート", this.errorMessage);
                return;
            }

            // 画面を生成します。
            this.activity.setContentView(R.layout.gw_report_view);

            // タイトルアイコンと共通ボタンを設定します。
            libCommon.setNaviContents(this.activity, BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.icon_gw_report), this.report.getDisplayTitle(), 0);
            // setContentView has just replaced the whole view tree, so every listener, arrow and
            // comment row below is built from scratch on each load. Home and reload clear ready
            // before acting, so repeated taps during the following load or transition do nothing.
            libCommon.setNaviListeners(this.activity
            , new View.OnClickListener() {
                // ホームボタンのイベントです。
                @Override
                public void onClick(View view) {
                    if (GwReportView.this.ready) {
                        // UI処理中にする
                        GwReportView.this.ready = false;
                        ReportPresenter.this.goHome();
                    }
                }
            }, new View.OnClickListener() {
                // 再表示ボタンのイベントです。
                @Override
                public void onClick(View view) {
                    if (GwReportView.this.ready) {
                        // UI処理中にする
                        GwReportView.this.ready = false;
                        ReportPresenter.this.loadReport();
                    }
                }
                });

            // 戻るボタン
            bindBackButton();
            // 確認済みボタン
            setupCommitButton(this.report.getReportId(), this.report.getCanConfirm(), this.report.getChecked());
            // →ボタン・←ボタン
            bindNavigation();
            // 以下は通常処理
            setTitle(this.report.getSubtitle());
            // canConfirm and checked are string flags compared against "true"; any other value,
            // including an empty one, counts as false.
            setStatus(this.report.getCanConfirm(), this.report.getChecked());
            setReportText(this.report.getProjectName(), this.report.getMemberConfirms());
            setCreateDate(this.report.getCreatedBy());
            setDate(this.report.getCreatedAt());
            setLevel(this.report.getImportantName());
            showBodyText(this.report.getTextBody());
            showAttachments(this.report.getAttachments());
            // The avatar request lists must exist before showMyComment and showComments add to
            // them. showComments then hands both lists to a single ImageLoader.
            this.loadingUrls = new ArrayList<String>();
            this.loadingViews = new ArrayList<ImageView>();
            showMyComment(this.report.getCanConfirm(), this.report.getMemberConfirms());
            showComments(this.report.getCanConfirm(), this.report.getMemberConfirms());
            // The arrows and ready are enabled only at the end, after every view is bound, so
            // navigation cannot start on a half-built screen.
            setNavEnabled(true);
            GwReportView.this.ready = true;
            ScrollView scroll = (ScrollView)this.activity.findViewById(R.id.gw_report_view_scroll);
            // The slide-in mirrors onFling's slide-out: direction 1 (to the previous report)
            // enters with slide_in_left and 2 with slide_in_right. With 0, as after a plain reload
            // or an arrow tap, nothing plays. The reset to 0 keeps a later reload from animating.
            if (GwReportView.this.slideDirection == 1) {
                scroll.startAnimation(AnimationUtils.loadAnimation(this.activity, R.anim.slide_in_left));
            } else if (GwReportView.this.slideDirection == 2) {
                scroll.startAnimation(AnimationUtils.loadAnimation(this.activity, R.anim.slide_in_right));
            }
            GwReportView.this.slideDirection = 0;

        }

        //
        // イベントリスナー(確認コメントの投稿ボタン)
        //
        public class CommitListener
        implements View.OnClickListener {

            // 状態
            public String reportId;
            /**
             * The EditText reference is read at click time, so the comment as currently typed is
             * sent.
             */
            public EditText commentEdit;
            /**
             * Holds the report's checked flag from when the button was set up. ConfirmTask uses it
             * only to choose the toast text.
             */
            public String confirmFlag;

            public CommitListener(String reportId, EditText commentEdit, String confirmFlag) {

                this.reportId = reportId;
                this.commentEdit = commentEdit;
                this.confirmFlag = confirmFlag;

            }

            @Override
            public void onClick(View args0) {

                // 現在実行中の全てのタスクをキャンセルします。
                GwReportView.this.cancelTasks();
                // 報告（確認済みの報告をします。）
                String assistUrl = libCommon.buildUrl(ReportPresenter.this.activity.getText(R.string.url_gw_report_confirm).toString());
                // Cancelling first drops any running load, so its result cannot rebuild the screen
                // while the confirm is pending. The arguments are the report id and then the
                // comment, matching ConfirmTask's args[0] and args[1].
                GwReportView.this.confirmTask = GwReportView.this.new ConfirmTask(ReportPresenter.this.activity, assistUrl, this.confirmFlag);
                GwReportView.this.confirmTask.execute(this.reportId, this.commentEdit.getText().toString());
            }
        }

        //
        // 前後のレポートへ移動するリスナー
        //
        public class ReportNavListener implements View.OnClickListener {
            public String targetId;

            public ReportNavListener(String s) {
                this.targetId = s;
            }

            @Override
            public void onClick(View v) {
                // Arrow taps share reloadWithId with the fling, so they obey the ready lock. They
                // set no slide direction, so the new report appears without animation.
                ReportPresenter.this.reloadWithId(this.targetId);
            }
        }

        // -------------------------------------------------------------------

        //
        // レポートのレスポンスを解析します。
        //
        public final int handleResponse(InputStream input) {

            // パーサ
            XmlParser parser = null;
            // Runs on LoadTask's worker thread. The result code comes from libCommon's last
            // result, mapped by mapResultCode. It is read before parsing, and this method only
            // ever overrides it with -1.
            int resultCode = libCommon.mapResultCode(this.activity, libCommon.getResultCode());
            // A fresh ReportParser on each call means a failed load keeps no data from the
            // previously shown report.
            this.report = new ReportParser();
            // A null stream yields -1, and handleResultCode then shows the generic error page with
            // emsg_1001.
            if (input == null) {
                // レスポンスがない場合、エラーコードとします。
                resultCode = -1;
            } else {
                // Codes 9, 2, 10 and 7 carry a result/message element instead of a report. The
                // message is URL-decoded into errorMessage and the report is left unparsed. Only 7
                // is handled specially later; for 9, 2 and 10 handleResultCode returns true, and
                // showReport then decides from the unparsed report.
                if (resultCode == 9
                || resultCode == 2
                || resultCode == 10
                || resultCode == 7) {
                    // レスポンスからメッセージを取得します。
                    parser = new XmlParser();
                    this.errorMessage = libCommon.urlDecode(parser.parseText(input, "UTF-8", "result", "message"));
                } else {
                    // 上記に該当しない場合はレポートの解析を行います。
                    if (!this.report.parseXml(libCommon, input)) {
                        // Any other code, success included, parses the body as a report, and a
                        // parse failure turns into -1.
                        resultCode = -1;
                    }
                }
                // ストリームを閉じます。
                try {
                    // The stream is closed here on both branches; LoadTask afterwards only
                    // disconnects the cache.
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return resultCode;

        }

        //
        // レポートの取得結果に応じた処理を行います。
        //
        public final boolean handleResultCode(int resultCode) {

            // レポートの取得結果別処理を行います。
            switch (resultCode) {
                // Returns false when it has already shown an error, so LoadTask skips showReport.
                // For example, 4 shows emsg_0002 through showErrorMessage, 7 shows the server
                // message, 8 opens the error page with emsg_1000 and -1 with emsg_1001. Codes not
                // listed, such as 0, return true.
                case -1:
                    // レスポンスが取得できない場合
                    libCommon.showErrorPage(this.activity,  libCommon.getResultCode(), this.activity.getText(R.string.emsg_0000).toString(), this.activity.getText(R.string.emsg_1001).toString());
                    return false;
                case 4:
                    // エラー発生時の処理
                    showErrorMessage(this.activity.getText(R.string.emsg_0002).toString());
                    return false;
                case 7:
                    // エラー発生時の処理
                    showErrorMessage(this.errorMessage);
                    return false;
                case 8:
                    libCommon.showErrorPage(this.activity,  libCommon.getResultCode(), this.activity.getText(R.string.emsg_0000).toString(), this.activity.getText(R.string.emsg_1000).toString());
                    return false;
            }
            return true;

        }

        //
        // 本文を表示します。
        //
        public final void showBodyText(String textBody) {

            TextView contentView = (TextView)this.activity.findViewById(R.id.gw_report_view_list_text);
            // The auto-link mask is set before the text is applied, so email addresses and web
            // URLs in the body become links. The text reaches the view through a PopupHelper built
            // with libCommon.
            contentView.setAutoLinkMask(Linkify.EMAIL_ADDRESSES | Linkify.WEB_URLS);
            PopupHelper helper = new PopupHelper(this.activity, libCommon);
            helper.setText(textBody);
            helper.applyTo(contentView);

        }

        //
        // タイトルを表示します。（サブタイトル）
        //
        public final void setTitle(String subtitle) {

            TextView titleView = (TextView)this.activity.findViewById(R.id.gw_report_view_list_title);
            titleView.setText(subtitle);

        }

        //
        // 「←」「→」の有効状態を設定します。
        //
        public final void setNavEnabled(boolean enabled) {

            ImageView prevImage = (ImageView)this.activity.findViewById(R.id.common_prev_image);
            TextView prevText = (TextView)this.activity.findViewById(R.id.common_prev_text);
            ImageView nextImage = (ImageView)this.activity.findViewById(R.id.common_next_image);
            TextView nextText = (TextView)this.activity.findViewById(R.id.common_next_text);
            // The image and text of each arrow are toggled together. Visibility set by
            // bindNavigation is not changed here.
            prevImage.setEnabled(enabled);
            prevText.setEnabled(enabled);
            nextImage.setEnabled(enabled);
            nextText.setEnabled(enabled);

        }

        //
        // 「←」「→」を表示します。
        //
        public final void bindNavigation() {

            // 現在位置のIDと前後IDを探索します。
            GwReportView.this.prevId = "";
            // Both ids are reset first so neighbours of the previously shown report cannot carry
            // over.
            GwReportView.this.nextId = "";
            if (GwReportView.this.reportIds != null) {
                boolean hitFlag = false;
                String lastId = "";
                int i = 0;
                // lastId tracks the last non-empty id before the current one, and the first
                // non-empty id after a hit becomes nextId. For example, [A, "", B, C] with
                // reportId B gives prevId A and nextId C; with reportId A, prevId stays empty. If
                // reportId is absent or null, no id matches and both arrows hide. With duplicates,
                // the first occurrence decides.
                for (i = 0; i < GwReportView.this.reportIds.size(); i++) {
                    String id = GwReportView.this.reportIds.get(i);
                    if (!id.equals("")) {
                        // 現在のIDが見つかった場合は前のIDを保存し、その次のIDをnextIdに格納してループを抜ける。
                        if (id.equals(GwReportView.this.reportId)) {
                            hitFlag = true;
                            GwReportView.this.prevId = lastId;             //前のIDを保存
                        } else {
                            if (hitFlag) {
                                GwReportView.this.nextId = id;
                                break;
                            }
                            lastId = id;
                        }
                    }
                }
            }
            // 画面下部に「←」「→」を表示します。
            ImageView prevImage = (ImageView)this.activity.findViewById(R.id.common_prev_image);
            TextView prevText = (TextView)this.activity.findViewById(R.id.common_prev_text);
            if (GwReportView.this.prevId.equals("")) {
                // GONE also frees the arrow's layout space. A hidden arrow gets no listener, so it
                // cannot be tapped.
                prevImage.setVisibility(View.GONE);
                prevText.setVisibility(View.GONE);
            } else {
                ReportNavListener listener = this.new ReportNavListener(GwReportView.this.prevId);
                prevImage.setOnClickListener(listener);
                prevText.setOnClickListener(listener);
            }
            ImageView nextImage = (ImageView)this.activity.findViewById(R.id.common_next_image);
            TextView nextText = (TextView)this.activity.findViewById(R.id.common_next_text);
            if (GwReportView.this.nextId.equals("")) {
                nextImage.setVisibility(View.GONE);
                nextText.setVisibility(View.GONE);
            } else {
                ReportNavListener listener = this.new ReportNavListener(GwReportView.this.nextId);
                nextImage.setOnClickListener(listener);
                nextText.setOnClickListener(listener);
            }

        }

        //
        // 戻るボタンを表示します。
        //
        public final void bindBackButton() {

            // finish returns to the previous screen with whatever result is set: RESULT_CANCELED
            // from the presenter constructor, or RESULT_OK after a successful confirm.
            Button backButton = (Button)this.activity.findViewById(R.id.button_back);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // レポートを終了して前画面に戻ります。
                    ReportPresenter.this.activity.finish();
                }
            });

        }

        //
        // コメントボタンを表示します。
        //
        public final void setupCommitButton(String reportId, String canConfirm, String isConfirmed) {

            Button commitButton = (Button)this.activity.findViewById(R.id.button_commit);
            // The button is shown and wired only when canConfirm is "true". The listener keeps the
            // edit field from the comment layout, which showMyComment leaves visible in that same
            // case.
            if (canConfirm.equals("true")) {
                // コメントボタンを有効化
                commitButton.setVisibility(View.VISIBLE);
                LinearLayout member_include = (LinearLayout)this.activity.findViewById(R.id.gw_report_view_comment_layout);
                EditText edit = (EditText)member_include.findViewById(R.id.common_my_comment_edit);
                // コメントボタンの押下イベントを設定します。
                CommitListener listener = this.new CommitListener(reportId, edit, isConfirmed);
                commitButton.setOnClickListener(listener);
                // すでに確認済みの場合、ボタン名称を「コメント更新」とします。
                if (isConfirmed.equals("true")) {
                    // An already confirmed report relabels the button for updating the comment.
                    // After a successful confirm, ConfirmTask calls this method again with "true",
                    // and the relabel happens at that point.
                    commitButton.setText(GwReportView.this.getText(R.string.gw_report_comment_up).toString());
                    commitButton.invalidate(); // 再描画
                }
            } else {
                commitButton.setVisibility(View.GONE);
            }

        }

        //
        // ステータスを表示します。
        //
        public final void setStatus(String canConfirm, String isConfirmed) {

            TextView statusView = (TextView)this.activity.findViewById(R.id.gw_report_view_list_status);
            // The default is the un-confirm label in black, used when the user cannot confirm.
            // With canConfirm "true" and isConfirmed "false" the status becomes the no-confirm
            // label in red; with "true" and "true" it becomes the confirmed label in black.
            String status = GwReportView.this.getText(R.string.gw_report_un_confirm).toString();
            // 配色
            int resId = ResourcesCompat.getColor(this.activity.getResources(), R.color.black, null);
            // resId holds a resolved color value from ResourcesCompat.getColor, not a resource id.
            statusView.setTextColor(resId);
            if (canConfirm.equals("true")) {
                if (isConfirmed.equals("true")) {
                    // 確認済み
                    status = GwReportView.this.getText(R.string.gw_report_ok_confirm).toString();
                    resId = ResourcesCompat.getColor(this.activity.getResources(), R.color.black, null);
                } else {
                    // 未確認
                    status = GwReportView.this.getText(R.string.gw_report_no_confirm).toString();
                    // 配色
                    resId = ResourcesCompat.getColor(this.activity.getResources(), R.color.red, null);
                }
                statusView.setTextColor(resId);
            }
            statusView.setText(status);

        }

        //
        // 日時を表示します。
        //
        public final void setDate(String date) {

            TextView dateView = (TextView)this.activity.findViewById(R.id.gw_report_view_list_date);
            // The same insertSeparators call, with these separators and an empty last one, formats
            // comment times in showComments, so both kinds of date display alike.
            String value = libCommon.insertSeparators(date, "/", "/", " ", ":", ":", "");
            dateView.setText(value);

        }

        //
        // 起票者名を表示します。
        //
        public final void setCreateDate(String user) {

            TextView createView = (TextView)this.activity.findViewById(R.id.gw_report_view_list_create);
            // showReport passes getCreatedBy here, and the value is shown as given.
            createView.setText(user);

        }

        //
        // 重要度を表示します。
        //
        public final void setLevel(String level) {

            TextView levelView = (TextView)this.activity.findViewById(R.id.gw_report_view_list_level);
            levelView.setText(level);

        }

        //
        // 案件名を表示します。
        //
        public final void setReportText(String projectName, List<MemberConfirm> member_confirm) {

            TextView reportView = (TextView)this.activity.findViewById(R.id.gw_report_view_list_report);
            reportView.setText(projectName);

        }

        //
        // 添付しているファイルを表示します。
        //
        public final void showAttachments(List<Attachment> attachments) {

            // 添付ファイルの表示有効フラグを初期化します。
            int fileCnt = 0;
            // 添付ファイルを表示します。
            int[] fileids = new int[]{ R.id.gw_report_view_list_attach1
                                     , R.id.gw_report_view_list_attach2
                                     , R.id.gw_report_view_list_attach3
                                     , R.id.gw_report_view_list_attach4
                                     , R.id.gw_report_view_list_attach5 };
            // Slot no shows the attachment whose getIndex equals no, so indexes 0 to 4 map to the
            // five views. An attachment with any other index is not shown, and if two share an
            // index the first in the list is used.
            for (int no = 0; no < fileids.length; no++) {
                // 添付ファイルをファイル番号別に表示します。
                TextView attachView = (TextView)this.activity.findViewById(fileids[no]);
                Attachment attach = null;
                for (int i = 0; i < attachments.size(); i++) {
                    Attachment current = (Attachment)attachments.get(i);
                    // A linear search per slot; with five slots the list is scanned at most five
                    // times.
                    if (current.getIndex() == no) {
                        attach = current;
                        break;
                    }
                }
                // 添付ファイルがない場合
                if (attach == null) {
                    // 添付ファイルを非表示にします。
                    attachView.setVisibility(View.GONE);
                    continue;
                }
                // 添付ファイルの表示にファイル名を設定します。
                ++fileCnt;
                // The slot keeps its layout visibility; only empty slots are set to GONE above.
                attachView.setText(attach.getFileInfo());
                // 添付ファイルを開くことが可能の場合
                if (attach.getCanOpen().equals("true")) {
                    // 添付ファイルにリンクを付加します。
                    Spannable spannable = Spannable.Factory.getInstance().newSpannable(attachView.getText());
                    // The URLSpan takes the file info text as its URL and covers the whole text.
                    // getSpanFlags on a span that is not yet attached returns 0, so no special
                    // flags apply. The tap is handled by the AttachmentClickListener set on the
                    // view with the attachment id.
                    URLSpan span = new URLSpan(attach.getFileInfo());
                    // The span is set only for attachments whose canOpen flag is "true"; others
                    // keep plain text and no click listener.
                    spannable.setSpan(span, 0, attachView.getText().length(), spannable.getSpanFlags(span));
                    attachView.setText(spannable, TextView.BufferType.SPANNABLE);
                    // イベントリスナーを設定します。
                    AttachmentClickListener attListener = GwReportView.this.new AttachmentClickListener(attach.getAttachmentId());
                    attachView.setOnClickListener(attListener);
                }
            }
            // With no attachments at all the loop hides all five slots; slot 0 is then made
            // visible again and shows the "none" label.
            if (fileCnt == 0) {
                // 添付ファイルの１つ目に「なし」という文字リテラルを設定します。
                TextView attachView = (TextView)this.activity.findViewById(fileids[0]);
                attachView.setVisibility(View.VISIBLE);
                attachView.setText(this.activity.getText(R.string.gw_report_nashi).toString());
            }

        }

        //
        // 既存のコメントを表示します。
        //
        @SuppressLint("InflateParams")
        public final void showComments(String canConfirm, List<MemberConfirm> member_confirm) {

            // コメント一覧のレイアウトを取得します。
            TableLayout commentView = (TableLayout)this.activity.findViewById(R.id.gw_report_view_comment);
            LayoutInflater inflater = (LayoutInflater)GwReportView.this.getSystemService(LAYOUT_INFLATER_SERVICE);
            // 生成したコメントビューを格納していきます。
            int startIndex = canConfirm.equals("true") ? 1 : 0;
            // When the user can confirm, entry 0 is their own and is shown by showMyComment in the
            // edit field, so this list starts at 1. Otherwise every entry is listed.
            for (int i = startIndex; i < member_confirm.size(); i++) {
                MemberConfirm member = (MemberConfirm)member_confirm.get(i);
                // Entries with an empty name are skipped and get no spacer either.
                if (!member.getName().equals("")) {
                    // コメントとコメントとの間にスペーサーを入れます。
                    if (commentView.getChildCount() > 0) {
                        TextView textView = new TextView(this.activity);
                        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 10));
                        commentView.addView(textView);
                    }

                    // 生成済みのパーツから他人のコメントを生成します。
                    View view = inflater.inflate(R.layout.common_others_comment, null);
                    // コメントの先頭にある新規コメントマークは非表示とします。
                    ImageView imageView = (ImageView)view.findViewById(R.id.common_others_comment_new_img);
                    // The row is inflated without a parent, hence the InflateParams suppression.
                    // Its new-comment mark is always hidden here.
                    imageView.setVisibility(View.GONE);
                    // コメントのアバター画像を設定します。
                    imageView = (ImageView)view.findViewById(R.id.common_others_comment_img);
                    // Setting the avatar view's id to the list index i gives each row's image a
                    // different id within the table.
                    imageView.setId(i);
                    // Only a member with the photo flag "true" and a non-empty user id queues an
                    // avatar request, paired by position with this view; the others show the
                    // default image at once.
                    if (member.getHasPhoto().equals("true") && !member.getUserId().equals(""))  {
                        // アバター画像の取得要求を格納します。
                        this.loadingUrls.add(member.getUserId());
                        this.loadingViews.add(imageView);
                    } else {
                        // アバター画像のデフォルト画像を表示します。
                        imageView.setImageResource(R.drawable.member_noimage);
                    }
                    // 確認した人の名前を表示します。
                    TextView workView = (TextView)view.findViewById(R.id.common_others_comment_name);
                    workView.setText(member.getName());
                    // 確認日時を表示します。
                    workView = (TextView)view.findViewById(R.id.common_others_comment_date);
                    String lastDate = "";
                    // Confirmed members show their formatted comment time in black at size 12,
                    // which is sp, the default unit of setTextSize(float). Unconfirmed members
                    // show the red no-confirm label instead.
                    if (member.getConfirm().equals("true")) {
                        // 確認済みの場合、確認日時を表示します。
                        String confirmedAt = member.getCommentedAt();
                        lastDate = libCommon.insertSeparators(confirmedAt, "/", "/", " ", ":", ":", "");
                        // 文字サイズを少し小さくします。
                        workView.setTextSize(12);
                        // 配色
                        int resId = ResourcesCompat.getColor(GwReportView.this.getResources(), R.color.black, null);
                        workView.setTextColor(resId);
                    } else {
                        // 未確認の場合、「未確認」を表示します。
                        lastDate = GwReportView.this.getText(R.string.gw_report_no_confirm).toString();
                        // 配色
                        int resId = ResourcesCompat.getColor(GwReportView.this.getResources(), R.color.red, null);
                        workView.setTextColor(resId);
                    }
                    workView.setText(lastDate);
                    // コメントを表示します。
                    TextView commentText = (TextView)view.findViewById(R.id.common_others_comment_body);
                    // Unlike showBodyText, PopupHelper is built here without libCommon.
                    PopupHelper helper = new PopupHelper(this.activity);
                    // コメントを表示します。
                    helper.setText(member.getComment());
                    helper.applyTo(commentText);
                    // 添付ファイルのリストを非表示とします。
                    LinearLayout attachLayout = (LinearLayout)view.findViewById(R.id.common_others_comment_attachlist);
                    // Other members' rows are read-only on this screen: the attachment list, the
                    // button list and the new mark are all hidden.
                    attachLayout.setVisibility(View.GONE);
                    // ボタンリストを非表示とします。
                    LinearLayout buttonLayout = (LinearLayout)view.findViewById(R.id.common_others_comment_buttonlist);
                    buttonLayout.setVisibility(View.GONE);
                    // リストに生成したビューを追加します。
                    commentView.addView(view);
                }
            }
            // アバター画像の処理を開始します。
            String imageUrl = libCommon.buildUrl(this.activity.getText(R.string.url_common_getuserimage).toString());
            // The loader is created after showMyComment and this loop have queued their requests,
            // so one ImageLoader covers the user's own avatar and every commenter's. It is created
            // and started even when both lists are empty.
            Map<String, String> headers = libCommon.buildHeaders(this.activity);
            Map<String, String> params = libCommon.getVersionParams();
            // ImageLoader receives the image URL, request headers and version parameters, all
            // built through libCommon.
            this.imageLoader = new ImageLoader(this.loadingUrls, this.loadingViews, this.activity, imageUrl, headers, params);
            this.imageLoader.loadImages();

        }

        //
        // 自分のコメントを表示します。
        //
        public final void showMyComment(String canConfirm, List<MemberConfirm> member_confirm) {

            MemberConfirm member = null;
            // When the user can confirm, entry 0 is taken as their own. An empty list leaves the
            // field blank and shows the default avatar.
            if (canConfirm.equals("true")) {
                // 自身のコメントが存在する場合、自身のコメントを取得します。
                if (member_confirm.size() > 0) {
                    member = (MemberConfirm)member_confirm.get(0);
                }
                // レイアウトを取得します。
                LinearLayout member_include = (LinearLayout)this.activity.findViewById(R.id.gw_report_view_comment_layout);
                // アバター画像を設定します。
                ImageView imageView = (ImageView)member_include.findViewById(R.id.common_my_comment_img);
                EditText edit = (EditText)member_include.findViewById(R.id.common_my_comment_edit);
                // The saved comment pre-fills the field, so a second commit sends the edited text.
                // The avatar request is queued only with a photo flag and a user id, and it lands
                // ahead of every other commenter's because showComments runs later.
                if (member != null) {
                    edit.setText(member.getComment());
                }
                // アバター画像のデフォルト設定を実行します。
                if (member == null || !member.getHasPhoto().equals("true") || member.getUserId().equals(""))  {
                    // アバター画像のデフォルト画像を表示します。
                    imageView.setImageResource(R.drawable.member_noimage);
                } else {
                    // アバター画像の取得要求を格納します。
                    this.loadingUrls.add(member.getUserId());
                    this.loadingViews.add(imageView);
                }
            } else {
                // コメント編集フィールド自体を非表示にします。
                LinearLayout member_include = (LinearLayout)this.activity.findViewById(R.id.gw_report_view_comment_layout);
                // When the user cannot confirm, the whole comment area is hidden;
                // setupCommitButton hides the button in the same case.
                member_include.setVisibility(View.GONE);
            }

        }

    }

    // -------------------------------------------------------------------------------

    //
    // LoadTask
    // レポートアクセス処理
    //
    @SuppressLint("StaticFieldLeak")
    public class LoadTask
    extends AsyncTask<String, Integer, Integer> {

        /**
         * Created in onPreExecute and dismissed in onPostExecute or onCancelled, whichever
         * AsyncTask runs.
         */
        public ProgressDialog progressDialog = null;
        // 状態
        public Activity activity;
        public String url;

        //
        // コンストラクタ
        //
        public LoadTask(Activity activity, String url) {

            // 状態を設定します。
            this.activity = activity;
            this.url = url;

        }

        //
        // バックグラウンド処理
        //
        @Override
        public Integer doInBackground(String... args) {

            // リクエストボディを設定します。
            LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
            // Only args[1] is sent, as report_id; args[0] is not read here. The shared cache
            // connection is fetched with 3 as the retry argument.
            params.put("report_id", args[1]);
            // 接続を行い、接続情報を取得します。
            InputStream input = libCommon.fetchStreamWithRetry(this.activity, cache, this.url, params, 3);
            // レスポンスを解析します。
            int resultCode = -1;
            // Without a presenter the result stays -1 and the stream is not parsed.
            if (GwReportView.this.presenter != null) {
                resultCode = GwReportView.this.presenter.handleResponse(input);
            }
            // cache.disconnect runs only after handleResponse has read and closed the stream.
            cache.disconnect();
            return resultCode;

        }

        //
        // 処理を実行します。
        //
        @Override
        public void onPostExecute(Integer resultCode) {

            // Runs on the UI thread. handleResultCode shows any error, and showReport builds the
            // screen only when it returns true. The dialog is dismissed after showReport, so it
            // stays up for the whole rebuild.
            if (GwReportView.this.presenter != null
            && GwReportView.this.presenter.handleResultCode(resultCode)) {
                GwReportView.this.presenter.showReport();
            }
            if (this.progressDialog != null) {
                this.progressDialog.dismiss();
            }

        }

        //
        // キャンセルされたら、ダイアログを閉じます。
        //
        @Override
        public void onCancelled() {

            if (this.progressDialog != null) {
                this.progressDialog.dismiss();
            }

        }

        //
        // 実行前処理
        //
        @Override
        public void onPreExecute() {

            // プログレスダイアログを生成
            this.progressDialog = new ProgressDialog(this.activity);
            this.progressDialog.setMessage(GwReportView.this.getText(R.string.msg_nowloading).toString());
            // ダイアログを表示します。
            this.progressDialog.show();

        }

    }

    // -------------------------------------------------------------------------------

    //
    // ConfirmTask
    // 確認済み反映処理
    //
    @SuppressLint("StaticFieldLeak")
    public class ConfirmTask
    extends AsyncTask<String, Integer, Void> {

        // 状態
        public Activity          activity;
        public String            url;
        /**
         * The report's checked flag when the button was wired; "true" means this commit updates an
         * existing confirmation.
         */
        public String            confirmFlag;
        public ProgressDialog    progressDialog  = null;
        /**
         * Message parsed from the response, shown as a toast only when the confirm fails.
         */
        public String            resultMessage   = "";

        //
        // コンストラクタ
        //
        public ConfirmTask(Activity activity, String url, String confirmFlag) {

            // 状態を設定します。
            this.activity       = activity;
            this.url            = url;
            this.confirmFlag    = confirmFlag;

        }

        //
        // バックグラウンド処理
        //
        @Override
        public Void doInBackground(String... args) {

            // リクエストボディを設定します。
            LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
            params.put("report_id",     args[0]);
            params.put("comment",       args[1]);
            // confirm is always "true", whether this is a first confirm or a comment update; only
            // the toast text differs.
            params.put("confirm",       "true");
            // 接続を行い、接続情報を取得します。 ※リトライ ×３回
            InputStream input = libCommon.fetchStreamWithRetry(this.activity, cache, this.url, params, 3);
            // Without a stream resultMessage stays empty, so a failed request shows no toast at
            // all.
            if (input != null) {
                // パーサーを取得します。
                XmlParser parser = new XmlParser();
                this.resultMessage = libCommon.urlDecode(parser.parseText(input, "UTF-8", "result", "message"));
            }
            cache.disconnect();
            return null;

        }

        //
        // 処理を実行します。
        //
        @Override
        public void onPostExecute(Void args) {

            if (this.progressDialog != null) {
                this.progressDialog.dismiss();
            }
            if (GwReportView.this.presenter != null) {
                // Success is judged from libCommon's last result code as mapped by mapResultCode,
                // not from the parsed message; 0 means success.
                int resultCode = libCommon.mapResultCode(this.activity, libCommon.getResultCode());
                if (resultCode == 0) {
                    // With confirmFlag "false" the toast reports the confirm; with "true" it
                    // reports the comment update.
                    String message = "確認済にしました";
                    if (this.confirmFlag.equals("true")) {
                        message = "コメントを更新しました";
                    }
                    // The screen is then patched in place instead of reloaded. The button is
                    // rewired with checked "true", which relabels it for updates, and the status
                    // turns to the confirmed label. The typed comment stays in the field.
                    Toast.makeText(GwReportView.this, message, Toast.LENGTH_SHORT).show();
                    // 表示中のレポートデータを取得します。
                    ReportParser report = GwReportView.this.presenter.getReportData();
                    // コメントボタンを確認済みの状態で設定し直します。
                    GwReportView.this.presenter.setupCommitButton(report.getReportId(), report.getCanConfirm(), "true");
                    // ステータスを確認済みにします。
                    GwReportView.this.presenter.setStatus(report.getCanConfirm(), "true");
                    // アクティビティの結果を設定します。
                    Intent result = new Intent();
                    result.putExtra("LogoutFlag", false);
                    result.putExtra("ErrorMsg", "");
                    result.putExtra("LibCommon", libCommon);
                    // RESULT_OK tells the caller a confirm happened, and the session is passed
                    // back as in the presenter's default result.
                    this.activity.setResult(RESULT_OK, result);
                } else {
                    // Non-zero codes show the server message only when one was parsed; the button
                    // and status stay unchanged.
                    if (!this.resultMessage.equals("")) {
                        // エラーメッセージを表示します。
                        Toast.makeText(this.activity, this.resultMessage, Toast.LENGTH_SHORT).show();
                    }
                }
            }

        }

        //
        // キャンセルされたら、ダイアログを閉じます。
        //
        @Override
        public void onCancelled() {

            if (this.progressDialog != null) {
                this.progressDialog.dismiss();
            }

        }

        //
        // 実行前処理
        //
        @Override
        public void onPreExecute() {

            // プログレスダイアログを生成
            this.progressDialog = new ProgressDialog(this.activity);
            this.progressDialog.setMessage(GwReportView.this.getText(R.string.msg_nowwriting).toString());
            // ダイアログを表示します。
            this.progressDialog.show();

        }

    }

}
