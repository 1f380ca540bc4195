/*
 * Shows one customer's detail screen: it fetches the record for the customer id passed in the
 * launching intent, parses the response and builds the screen from it. onCreate reads the session
 * and flags from the intent and creates a CustomerDetailController. The controller's
 * loadCustomerDetail starts a CustomerLoadTask, which parses the response off the UI thread.
 * handleResultCode then decides whether render fills the layout or an error or logout path runs.
 * Rows open other screens by request code, and onActivityResult reloads, finishes this screen or
 * shows a message. Deletion goes through a confirmation dialog and a CustomerDeleteTask.
 */
package jp.ne.lanretix.ks.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import androidx.core.content.ContextCompat;
import app.event.ProgressDialog;

import app.xml.CustomerDetail;

import app.form.FormViewBuilder;
import app.form.LoginSession;
import app.form.XmlParser;

import page.PageInfo;
import popup.PopupHelper;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;

import jp.ne.lanretix.ks.android.customview.MultiCheckBoxView;
import jp.ne.lanretix.ks.android.customview.TripplePulldownView;

/**
 * libCommon and apiClient are static. Every instance of this screen in the process therefore reads
 * and replaces the same session and API client, including nested copies opened from customer
 * links, and the tasks and the controller all reach them directly.
 */
public class SfaCustomerView extends Activity {

    // アプリ基本共通
    public static LoginSession libCommon;
    // APIクライアント
    public static PageInfo apiClient;

    /**
     * Holds the most recent load task. loadCustomerDetail replaces it on each run, and the back
     * key cancels and clears it.
     */
    public CustomerLoadTask mGetTask = null;

    /**
     * Holds the most recent delete task. The confirmation dialog cancels and drops any previous
     * one before it assigns a new one.
     */
    public CustomerDeleteTask mDeleteTask = null;

    // 詳細コントローラ
    public CustomerDetailController logic = null;

    // 対象のID
    public String targetId = "";

    // 編集 許可
    public boolean EditAllowed = true;

    /**
     * Both items act only through logic, so nothing happens while logic is null. Every item,
     * handled or not, is reported as consumed by returning true. Logout first blanks the saved SSO
     * cookie and domain, then calls showMessage with empty text, which clears the session data.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // メニューの選択先を判定
        switch (item.getItemId()) {
        case R.id.menu_reload:
            if (null != logic) {
                logic.loadCustomerDetail();
            }
            break;
        case R.id.menu_logout:
            if (null != logic) {
                libCommon.saveSsoCookie(logic.activity, "");
                libCommon.saveSsoDomain(logic.activity, "");
                logic.showMessage("");
            }
            break;
        default:
            break;
        }

        return true;
    }

    /**
     * The menu comes from R.menu.basis. Its menu_reload and menu_logout ids are the two cases
     * onOptionsItemSelected handles.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.basis, menu);
        return true;
    }

    /**
     * On back, a running load task is cancelled with interruption allowed. AsyncTask then calls
     * onCancelled, which closes the progress dialog, instead of onPostExecute, which would render
     * into a finishing screen. The key still goes to the superclass for normal back handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            if (null != mGetTask) {
                mGetTask.cancel(true);
            }
            mGetTask = null;
            break;
        default:
            break;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Handles results from screens started with startActivityForResultChecked. The launches in
     * this class use 13 for SfaCustomerEdit, 15 for SfaReportEdit, 16 for GwScheduleView, 17 for
     * SfaCustomerView, 18 for SfaManagerView, 19 for SfaReportView, 20 for SfaNegotiationView and
     * 0 for SfaHome and the list screens. A returned LibCommon replaces the static session before
     * anything below reads it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 呼び出し先から戻ってきた場合
        boolean error = false;
        String message = "";
        String resultMessage = "";

        if (null != data) {

            // 共通ライブラリ取得
            LoginSession lc = (LoginSession) data
                    .getSerializableExtra("LibCommon");
            if (null != lc) {
                libCommon = lc;
            }

            // メッセージ
            if (null != data.getCharSequenceExtra("ErrorMsg")) {
                message = data.getCharSequenceExtra("ErrorMsg").toString();
            }

            // ログアウトフラグ
            error = data.getBooleanExtra("LogoutFlag", false);

            // 画面表示メッセージ
            if (null != data.getCharSequenceExtra("resultMessage")) {
                // The toast for resultMessage appears for request codes 15, 19 and 16 whatever the
                // result code is. For the other codes the text is only kept, so it can be passed
                // up after an edit.
                resultMessage = data.getCharSequenceExtra("resultMessage")
                        .toString();
                // 完了メッセージ表示
                if (requestCode == 15
                        || requestCode == 19
                        || requestCode == 16) {
                    Toast.makeText(this, resultMessage, Toast.LENGTH_SHORT)
                            .show();
                }
            }
        }

        // A logout flag wins over the result code: with LogoutFlag true, showMessage runs even on
        // RESULT_OK. Without it, only RESULT_OK does anything, so a cancelled child leaves the
        // screen as it is.
        if (null != logic) {
            // エラーページ表示の場合
            if (error) {
                logic.showMessage(message);
            } else if (resultCode == RESULT_OK) {
                // Request code 13 is the SfaCustomerEdit launch from bindEditButton. After a
                // successful edit this screen does not reload; it passes the child's resultMessage
                // and the session up to its own caller and closes.
                if (requestCode == 13) {
                    // 呼び元画面へ戻す
                    Intent intent = new Intent();
                    intent.putExtra("LogoutFlag", false);
                    intent.putExtra("ErrorMsg", "");
                    intent.putExtra("LibCommon", libCommon);
                    intent.putExtra("resultMessage", resultMessage);
                    // Replaces the RESULT_CANCELED default that the controller constructor set, so
                    // the caller receives RESULT_OK together with the message.
                    this.setResult(RESULT_OK, intent);
                    // 完了したので当画面も終了
                    this.finish();
                } else {
                    // 再描画
                    logic.loadCustomerDetail();
                }
            }
        }
    }

    /**
     * Order matters here: libCommon has to be read from the intent before the controller is built,
     * because the constructor puts it into the default result intent. logic is an instance field,
     * so on a fresh instance the null check always creates a controller. Without a session the
     * screen goes straight to showMessage with emsg_0002; otherwise the first load starts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before content is set. The noview layout shown now is
        // replaced by sfa_customer_view once render succeeds.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 初期レイアウトの適用
        setContentView(R.layout.noview);

        // 画面起動インテントの取得
        Intent intent = getIntent();

        // 共通ライブラリ取出
        libCommon = (LoginSession) intent
                .getSerializableExtra("LibCommon");
        // APIクライアント生成
        if (apiClient == null) {
            // Created only once per process because the field is static. Later instances reuse the
            // same client, and both tasks call disconnect on it after each request.
            apiClient = new PageInfo(0, 0, 0);
        }

        // 対象のID
        targetId = intent.getStringExtra("CustomerId");

        // 編集を許可するか
        EditAllowed = intent.getBooleanExtra("Change", true);

        // 顧客情報取得ロジッククラス生成
        if (null == logic) {
            logic = new CustomerDetailController(this);
        }

        if (null == libCommon) {
            logic.showMessage(this.getText(R.string.emsg_0002).toString());
        } else {
            // 顧客情報の取得
            logic.loadCustomerDetail();
        }
    }

    // 顧客詳細画面データ取得用AsyncTaskサブクラス
    @SuppressLint("StaticFieldLeak")
    public class CustomerLoadTask extends AsyncTask<String, Integer, Integer> {

        /**
         * CustomerLoadTask runs the POST and the parsing on a background thread, then checks the
         * result and renders on the UI thread. The dialog is created in onPreExecute and dismissed
         * on completion or on cancellation.
         */
        public ProgressDialog progressDialog = null;

        /**
         * Cleared by onCancelled. onPostExecute does nothing while it is false.
         */
        public boolean active = true;

        public Activity activityInstance;
        public String base_url;

        public CustomerLoadTask(Activity activity, String url) {
            activityInstance = activity;
            base_url = url;
        }

        /**
         * Only customer_id[0] is read, so execute must receive at least one id; loadCustomerDetail
         * passes targetId. parseResponse runs here on the background thread and closes the stream.
         * disconnect is called only after the stream has been read. When logic is null, the task
         * returns -1 without reading the stream.
         */
        @Override
        public Integer doInBackground(String... customer_id) {

            InputStream is = null;

            // リクエストパラメータ
            LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();
            // The request carries one parameter, cmn_m_customer_id. LinkedHashMap keeps the
            // insertion order of parameters.
            values.put("cmn_m_customer_id", customer_id[0]);

            // POST送信
            is = libCommon.fetchStreamWithRetry(activityInstance, apiClient,
                    base_url, values, 3);

            // 取得結果をデータに解析後、結果コードを返す
            int result = -1;
            // parseResponse takes its code from libCommon.getResultCode(), so it must run after
            // the fetch call on this same thread.
            if (null != logic) {
                result = logic.parseResponse(is);
            }
            apiClient.disconnect();
            return result;
        }

        /**
         * The loading dialog is dismissed only after render or the error path has run, so it stays
         * up while the layout is being built.
         */
        @Override
        public void onPostExecute(Integer result) {
            // ready is set back to true by render(), or here when handleResultCode returns false,
            // so later loadCustomerDetail calls can run again.
            if (active) {

                // 取得結果をもとにエラーチェック
                if (null != logic && logic.handleResultCode(result)) {
                    // 描画
                    logic.render();
                } else if (null != logic) {
                    logic.ready = true;
                }

                // ダイアログクローズ
                if (null != progressDialog) {
                    progressDialog.dismiss();
                }
            }
        }

        /**
         * Marks the task inactive and closes the dialog. No rendering or result handling happens
         * for a cancelled load.
         */
        @Override
        public void onCancelled() {
            active = false;
            if (null != progressDialog) {
                progressDialog.dismiss();
            }
        }

        /**
         * Runs on the UI thread before doInBackground. getText resolves to the enclosing activity
         * because the task is an inner class.
         */
        @Override
        public void onPreExecute() {
            progressDialog = new ProgressDialog(activityInstance);
            progressDialog.setMessage(getText(R.string.msg_nowloading)
                    .toString());
            progressDialog.show();
        }
    }

    // 顧客削除
    @SuppressLint("StaticFieldLeak")
    public class CustomerDeleteTask extends AsyncTask<String, Integer, String> {

        // プログレスダイアログ
        public ProgressDialog progressDialog = null;

        public boolean active = true;

        // 親Activity
        public Activity activityInstance;

        // APIサーバURL
        public String baseUrl;

        /**
         * CustomerDeleteTask sends the customer id to baseUrl in the background and returns the
         * decoded server message. On success it passes that message back to the caller and closes
         * this screen.
         */
        public CustomerDeleteTask(Activity activity, String url) {
            activityInstance = activity;
            baseUrl = url;
        }

        /**
         * Returns the URL-decoded text of the message element under result, or an empty string
         * when no stream came back. The stream is closed here; an IOException from close is only
         * printed.
         */
        @Override
        public String doInBackground(String... customer_id) {

            InputStream is = null;

            // リクエストパラメータ
            LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();
            values.put("cmn_m_customer_id", customer_id[0]);

            // POST送信
            is = libCommon.fetchStreamWithRetry(activityInstance, apiClient,
                    baseUrl, values, 3);

            // 取得結果をデータに解析後、メッセージを返す
            String result = "";

            // XMLデータからメッセージを抽出
            if (null != is) {
                XmlParser xmlparser = new XmlParser();
                result = libCommon.urlDecode(xmlparser.parseText(is, "UTF-8",
                        "result", "message"));

                try {
                    is.close();
                } catch (IOException ee) {
                    ee.printStackTrace();
                }
            }
            apiClient.disconnect();
            return result;
        }

        @Override
        public void onPostExecute(String result) {
            // Success is judged from libCommon's result code as mapped by mapResultCode, not from
            // the returned text, which serves only as the message. Code 0 sets RESULT_OK with that
            // text as resultMessage and finishes the outer activity. Any other code shows the
            // error page with gw_phonememo_delerr and the text.
            if (active) {

                // レスポンスコードから結果を取得
                int resultCode = libCommon.mapResultCode(activityInstance,
                        libCommon.getResultCode());

                // 削除成功の場合、結果をセットして当画面を閉じる
                if (resultCode == 0) {

                    // 呼び元画面へ戻す
                    Intent intent = new Intent();
                    intent.putExtra("LogoutFlag", false);
                    intent.putExtra("ErrorMsg", "");
                    intent.putExtra("LibCommon", libCommon);
                    intent.putExtra("resultMessage", result);
                    this.activityInstance.setResult(RESULT_OK, intent);
                    // 完了したので当画面も終了
                    finish();
                } else {
                    libCommon.showErrorPage(this.activityInstance, libCommon
                            .getResultCode(), getText(R.string.gw_phonememo_delerr).toString(), result);
                }


                // ダイアログクローズ
                if (null != progressDialog) {
                    progressDialog.dismiss();
                }
            }
        }

        @Override
        public void onCancelled() {
            active = false;
            if (null != progressDialog) {
                progressDialog.dismiss();
            }
        }

        @Override
        public void onPreExecute() {
            progressDialog = new ProgressDialog(activityInstance);
            progressDialog.setMessage(getText(R.string.msg_nowact).toString());
            progressDialog.show();
        }
    }

    // 顧客詳細ロジッククラス
    public class CustomerDetailController {

        // 親アクティビティ
        public Activity activity = null;

        // 取得先URL
        public String detailUrl = "";

        // エラーメッセージ
        public String errorMessage = "";

        // APIから送られてきた顧客内容
        public CustomerDetail customerData = new CustomerDetail();

        // 画面が描画可能か
        public boolean ready = true;

        // コンストラクタ
        public CustomerDetailController(Activity activity) {
            // The constructor stores the activity and sets RESULT_CANCELED, with the session, as
            // the default result. Leaving by the back key or the back button therefore reports
            // cancellation together with LibCommon, unless a later setResult replaces it.
            this.activity = activity;

            // 子の結果をセットしたIntentを生成しておく
            Intent intent = new Intent();
            intent.putExtra("LogoutFlag", false);
            intent.putExtra("ErrorMsg", "");
            intent.putExtra("LibCommon", libCommon);
            this.activity.setResult(RESULT_CANCELED, intent);
        }

        /*
         ****************************************************************************************
         * リクエスト実行
         ****************************************************************************************
         */
        public final void loadCustomerDetail() {

            // This guards against overlapping loads: ready stays false until the load finishes.
            if (ready) { // 多重起動防止

                // 取得可能フラグクリア
                ready = false;

                // ログアウト確認
                if (libCommon.isLoggedOut(this.activity) != 0) {
                    // エラーページ表示準備
                    showMessage("");
                    return;
                } else { // ログイン状態

                    // URLの設定
                    this.detailUrl = libCommon
                            .buildUrl(activity.getText(R.string.url_sfa_customer_detail).toString());

                    // 取得処理の実行
                    mGetTask = new CustomerLoadTask(this.activity,
                            this.detailUrl);
                    // targetId comes from the CustomerId extra, so every reload fetches the same
                    // customer, including reloads from the header listener and from
                    // onActivityResult. The URL is rebuilt on each call from
                    // url_sfa_customer_detail.
                    mGetTask.execute(targetId);
                }
            }
        }

        /*
         ****************************************************************************************
         * レスポンスを解析
         * @return コンテンツの取得結果コードを返す。
         ****************************************************************************************
         */
        public final int parseResponse(InputStream is) {

            // 結果コードを取得
            int retCd = libCommon.mapResultCode(this.activity, libCommon
                    .getResultCode());
            // 顧客データを格納するオブジェクト
            this.customerData = new CustomerDetail();

            // 正常取得の場合は顧客データを抽出
            // エラーの場合は、XMLデータからエラーメッセージを抽出
            if (is == null) {
                // A missing stream forces -1, whatever code libCommon holds. handleResultCode then
                // shows the emsg_1001 error page.
                retCd = -1;
            } else {
                // Codes 9, 2 and 10, and in the inner branch 7, are all answered by reading
                // result/message into errorMessage. Only other codes parse customer data, and a
                // failed parse turns the code into -1. Example: if mapResultCode gives 7,
                // errorMessage is filled, customerData stays the freshly made object, and
                // handleResultCode later passes errorMessage to showMessage.
                if (retCd != 9 && retCd != 2 && retCd != 10) {
                    if (retCd != 7) {
                        if (!this.customerData.parse(libCommon, is)) {
                            retCd = -1;
                        }
                    } else {
                        XmlParser xmlparser = new XmlParser();
                        this.errorMessage = libCommon.urlDecode(xmlparser
                                .parseText(is, "UTF-8", "result", "message"));
                    }
                } else {
                    // Codes 9, 2 and 10 have no case in handleResultCode, so they reach render
                    // with only errorMessage set. render then shows that message on the error page
                    // when customerData has an empty id.
                    XmlParser xmlparser = new XmlParser();
                    this.errorMessage = libCommon.urlDecode(xmlparser
                            .parseText(is, "UTF-8", "result", "message"));
                }
            }
            // The stream is closed on every path that received one, including after a failed parse
            // or an error message read.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ee) {
                ee.printStackTrace();
            }
            return retCd;
        }

        /*
         ****************************************************************************************
         * 取得結果判定
         * @param resultCode
         * @return 描画可能かどうかのフラグ
         ****************************************************************************************
         */
        public final boolean handleResultCode(int resultCode) {
            // Returns false for -1, 4, 7 and 8 after starting the matching error or logout path,
            // and true for any other code. -1 and 8 show the error page with emsg_1001 and
            // emsg_1000 respectively. 4 and 7 go through showMessage, which clears the session
            // data. On false, onPostExecute sets ready back itself.
            switch (resultCode) {
            case -1:
                libCommon.showErrorPage(activity, libCommon.getResultCode(),
                          SfaCustomerView.this.getText(R.string.emsg_0000).toString(),
                          SfaCustomerView.this.getText(R.string.emsg_1001).toString());
                return false;
            case 4:
                showMessage(SfaCustomerView.this.getText(R.string.emsg_0002).toString());
                return false;
            case 7:
                showMessage(this.errorMessage);
                return false;
            case 8:
                libCommon.showErrorPage(activity, libCommon.getResultCode(),
                          SfaCustomerView.this.getText(R.string.emsg_0000).toString(),
                          SfaCustomerView.this.getText(R.string.emsg_1000).toString());
                return false;
            default:
                break;
            }
            return true;
        }

        /*
             ****************************************************************************************
             * 取得結果をもとに画面の描画
             ****************************************************************************************
             */
        public final void render() {
            // A null object or an empty customer id leads to the error page titled 顧客, showing
            // errorMessage. Otherwise the whole sfa_customer_view layout is set anew, so each
            // reload starts from empty section layouts. This matters because the add methods only
            // append rows; on an existing layout they would stack duplicates.
            if (customerData == null || customerData.getCustomerId().equals("")) {

                libCommon.showErrorPage(activity, libCommon.getResultCode(),
                          "顧客", errorMessage);
            } else {
                // 顧客詳細画面のレイアウト
                this.activity.setContentView(R.layout.sfa_customer_view);

                // ヘッダ部分セット
                libCommon.setNaviContents(this.activity, BitmapFactory.decodeResource(getResources(), R.drawable.icon_sfa_customer), customerData.getDisplayTitle(), 0);

                // ヘッダ部分リスナーセット
                libCommon.setNaviListeners(this.activity, new View.OnClickListener() {
                    // メニュー遷移リスナー
                    public void onClick(View v) {
                        // Returns to SfaHome with FLAG_ACTIVITY_CLEAR_TOP and request code 0. A
                        // RESULT_OK coming back on code 0 makes onActivityResult reload.
                        Intent intent = new Intent(SfaCustomerView.this, SfaHome.class);
                        // 行のフラグを設定
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        libCommon.startActivityForResultChecked(activity, intent, 0, true);
                    }
                }, new View.OnClickListener() {
                        // リロードリスナー
                        public void onClick(View v) {
                            // Goes through loadCustomerDetail, so taps made while a load is
                            // running are ignored by its ready check.
                            loadCustomerDetail();
                        }
                });

                // 戻るボタン
                bindBackButton();

                // 編集ボタン
                bindEditButton(customerData.getCanEdit());

                // 削除ボタン
                bindDeleteButton(customerData.getCanDelete());

                // 詳細項目生成
                addDetailItems();

                // 関係者
                addManagerItems(customerData.getManagers());

                // 報告書
                addReportItems(customerData.getSfaReports(), customerData.getMoreSfaReport());

                // スケジュール
                addScheduleItems(customerData.getSchedules());

                // 商談状況
                addNegotiationItems(customerData.getNegotiations(), customerData.getMoreNegotiation());

                // 変更履歴
                addHistoryItems(customerData.getHistories());

            }
            // ready is restored on both branches, which lets the next loadCustomerDetail run.
            ready = true;
        }

        /*
            ****************************************************************************************
            * 通常のテキスト表示
            ****************************************************************************************
            */
        public final void linkPlainText(TextView view, String text) {
            // Plain text, web links, formatted links and phone numbers are all shown through
            // PopupHelper. Only the two web variants also set an autolink mask on the view and
            // pass libCommon to the helper.
            final PopupHelper ph = new PopupHelper(activity);
            ph.setText(text);
            ph.applyPlainLink(view);
        }

        /*
         ****************************************************************************************
         * Webサイトへのリンクを生成
         ****************************************************************************************
         */
        public final void linkWebUrl(TextView view, String text) {
            // The WEB_URLS mask is set on the view before the helper applies the text.
            view.setAutoLinkMask(Linkify.WEB_URLS);
            final PopupHelper ph = new PopupHelper(activity, libCommon);
            ph.setText(text);
            ph.applyTo(view);
        }

        /*
         ****************************************************************************************
         * Webサイト・メールアドレスへのリンクを生成
         ****************************************************************************************
         */
        public final void linkWebAndEmail(TextView view, String text) {
            // Same as linkWebUrl, except the mask also detects e-mail addresses.
            view.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
            final PopupHelper ph = new PopupHelper(activity, libCommon);
            ph.setText(text);
            ph.applyTo(view);
        }

        /*
         ****************************************************************************************
         * 文字列内にあるフォーマットリンクを生成
         ****************************************************************************************
         */
        public final void linkFormatted(TextView view, String text) {
            final PopupHelper ph = new PopupHelper(activity);
            ph.setText(text);
            ph.applyTo(view);
        }

        /**
         * Gives the view's current text a link look. The URLSpan with the placeholder target only
         * styles the text; clicks come from the view's OnClickListener. The text must be set
         * before this call, because the span length comes from getText(). With empty text the span
         * covers nothing, but the listener still opens the customer.
         */
        public final void linkCustomerName(TextView view, String customer_id) {
            Spannable str = Spannable.Factory.getInstance().newSpannable(
                    (view.getText()));
            URLSpan customurl = new URLSpan("dummy");
            // ダミーのURLでリンク表示にする
            str.setSpan(customurl, 0, view.getText().length(),
                    str.getSpanFlags(customurl));
            view.setText(str, TextView.BufferType.SPANNABLE);
            // TextView上でのクリックイベントの追加
            view.setOnClickListener(new CustomerClickListener(customer_id));
        }

        /**
         * Opens another SfaCustomerView for customerId with Change set to false, so the nested
         * screen hides its edit and delete buttons. Request code 17 has no special case, so a
         * RESULT_OK return reloads this screen.
         */
        public class CustomerClickListener implements View.OnClickListener {
            public String customerId;

            public CustomerClickListener(String item) {
                this.customerId = item;
            }

            public void onClick(View v) {
                Intent intent = new Intent(SfaCustomerView.this, SfaCustomerView.class);
                intent.putExtra("CustomerId", this.customerId);
                intent.putExtra("Change", false);
                libCommon.startActivityForResultChecked(activity, intent, 17, true);
            }
        }

        /*
         ****************************************************************************************
         * 担当者名へのリンクを生成
         ****************************************************************************************
         */
        public final void linkManagerName(TextView view, String manager_id) {
            // Uses the same span-and-listener technique as linkCustomerName, but the click opens
            // SfaManagerView instead.
            Spannable str = Spannable.Factory.getInstance().newSpannable(
                    (view.getText()));
            URLSpan customurl = new URLSpan("dummy");
            // ダミーのURLでリンク表示にする
            str.setSpan(customurl, 0, view.getText().length(),
                    str.getSpanFlags(customurl));
            view.setText(str, TextView.BufferType.SPANNABLE);
            // TextView上でのクリックイベントの追加
            view.setOnClickListener(new ManagerClickListener(manager_id));
        }

        public class ManagerClickListener implements View.OnClickListener {
            public String managerId;

            public ManagerClickListener(String item) {
                this.managerId = item;
            }

            /**
             * Passes ManagerId with Change set to false under request code 18. A RESULT_OK return
             * falls into onActivityResult's reload branch.
             */
            public void onClick(View v) {
                Intent intent = new Intent(SfaCustomerView.this,
                        SfaManagerView.class);
                // 担当者IDを付与
                intent.putExtra("ManagerId", this.managerId);
                // 変更フラグを付与
                intent.putExtra("Change", false);
                libCommon.startActivityForResultChecked(
                        activity, intent, 18,
                        true);
            }
        }

        /*
         ****************************************************************************************
         * 「戻る」ボタンのセッター
         ****************************************************************************************
         */
        public final void bindBackButton() {
            /// 「戻る」ボタン
            Button backButton = (Button) activity.findViewById(R.id.button_back);
            // リスナーの追加
            backButton.setOnClickListener(new View.OnClickListener() {
                /*
                 **********************************************************************************
                 * 「戻る」ボタンのリスナー
                 **********************************************************************************
                 */
                public void onClick(View v) {
                    // Finishing returns whatever result was set last: RESULT_CANCELED from the
                    // constructor, unless a task or onActivityResult replaced it.
                    activity.finish();
                }
            });
        }

        /*
         ****************************************************************************************
         * 「削除」ボタンのセッター
         ****************************************************************************************
         */
        public final void bindDeleteButton(String canEdit) {
            // 削除ボタン
            Button deleteButton = (Button) activity
                    .findViewById(R.id.button_delete);
            // The button is hidden only when the passed flag is exactly false (render passes
            // getCanDelete()) or the screen was opened with Change set to false. Any other value,
            // including an empty one, shows it. The tap then checks getCanDelete() for exactly
            // true, so a shown button can still answer with the no-permission toast.
            if (canEdit.equals("false") || !EditAllowed) {
                deleteButton.setVisibility(View.GONE);
            } else {
                // 削除可能の場合のみ削除ボタン表示
                deleteButton.setVisibility(View.VISIBLE);

                // リスナーの追加
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    /*
                     ******************************************************************************
                     * 「削除」ボタンのリスナー
                     ******************************************************************************
                     */
                    public void onClick(View v) {

                        if (!customerData.getCanDelete().equals("true")) {
                            Toast.makeText(activity, "削除する権限がありません。", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // 確認チェック
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                                activity);
                        alertDialog.setTitle(activity
                                .getText(R.string.common_confirm).toString());
                        alertDialog.setMessage(activity.getText(
                                R.string.msg_confirm_delete).toString());
                        // Only the positive button starts deletion; the negative one just closes
                        // the dialog. The previous delete task is cancelled and dropped first, and
                        // the URL is rebuilt from url_sfa_customer_delete on every confirmation.
                        alertDialog.setPositiveButton(R.string.common_ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface d,
                                            int idx) {

                                        // 実行中タスクの削除
                                        if (null != mDeleteTask) {
                                            mDeleteTask.cancel(true);
                                        }
                                        mDeleteTask = null;

                                        String delete_url = libCommon
                                                .buildUrl(activity.getText(
                                                        R.string.url_sfa_customer_delete).toString());
                                        // 送信タスク開始
                                        mDeleteTask = new CustomerDeleteTask(
                                                activity,
                                                delete_url);
                                        // The id sent is the one from the parsed customerData, not
                                        // targetId.
                                        mDeleteTask.execute(customerData
                                                .getCustomerId());
                                    }
                                });
                        alertDialog.setNegativeButton(R.string.common_cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface d,
                                            int idx) {
                                    }
                                });
                        final AlertDialog alert = alertDialog.create();
                        alert.show();
                    }
                });
            }
        }

        /*
         ****************************************************************************************
         * 「編集」ボタンのセッター
         ****************************************************************************************
         */
        public final void bindEditButton(String canEdit) {
            // 編集ボタン
            Button editButton = (Button) activity.findViewById(R.id.button_edit);
            // 編集可能でない場合編集ボタンを表示しない
            if (canEdit.equals("false") || !EditAllowed) {
                editButton.setVisibility(View.GONE);
            } else {
                editButton.setVisibility(View.VISIBLE);
                // リスナーの追加
                editButton.setOnClickListener(new View.OnClickListener() {
                    /*
                        ******************************************************************************
                        * 「編集」ボタンのリスナー
                        ******************************************************************************
                        */
                    public void onClick(View v) {

                        // Same visibility rule as the delete button, but the tap rechecks
                        // getCanEdit() for exactly true. The edit screen starts under request code
                        // 13, so after a successful edit onActivityResult closes this screen
                        // instead of reloading it.
                        if (!customerData.getCanEdit().equals("true")) {
                            Toast.makeText(activity, "編集する権限がありません。", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // SfaCustomerEdit receives Today from the parsed data, Type set to Edit,
                        // and the customer id.
                        Intent intent = new Intent(SfaCustomerView.this,
                                SfaCustomerEdit.class);
                        intent.putExtra("Today", customerData.getToday());
                        // 編集の場合
                        intent.putExtra("Type", "Edit");
                        intent.putExtra("CustomerId", customerData.getCustomerId());
                        libCommon.startActivityForResultChecked(
                                activity, intent,
                                13, true);
                    }
                });
            }
        }

        /**
         * Shows at most ten history rows in display order. Each pass looks for the entry whose
         * getIndex() equals the slot number, so list order does not matter, and entries with an
         * index at or above the list size or ten are never shown. Example: twelve entries indexed
         * 0 to 11 fill slots 0 to 9. Three entries indexed 0, 1 and 2 give three rows: the first
         * tied to the layout top, the other two chained below dividers. An empty list adds only
         * the not-found text.
         */
        @SuppressLint("InflateParams")
        public final void addHistoryItems(List<CustomerDetail.HistoryEntry> _histories) {
            final int limit = 10;
            final ConstraintLayout _layout = activity.findViewById(R.id.sfa_customer_view_history_list);
            int _cnt = _histories.size();

            // 0件の場合は「見つかりません」を表示するのみ
            if (_cnt > 0) {
                // XMLファイルを読み込んでテーブル上に配置
                LayoutInflater inflater = (LayoutInflater) SfaCustomerView.this
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Common parameters for each item
                final ViewGroup.LayoutParams constraintLayoutParams = new ViewGroup.LayoutParams(
                        0,
                        ConstraintLayout.LayoutParams.WRAP_CONTENT);

                // Placeholder for the previous row. When slot 0 has an entry, the first real row
                // replaces it before any chain call reads it.
                View _prevTxt = new View(activity);

                int _idx = 0;

                // Ten outer passes at most, and each one scans the whole list for the matching
                // index.
                while (_idx < _cnt && _idx != limit)
                {
                    CustomerDetail.HistoryEntry _history = null;

                    // 表示順が一致する項目を探す
                    for (int i = 0; i < _cnt; i++)
                    {
                        if (_histories.get(i).getIndex() == _idx)
                        {
                            _history = _histories.get(i);
                            break;
                        }
                    }

                    if (_history != null)
                    {
                        final View _tab = inflater.inflate(R.layout.sfa_common_view_history_item, null);
                        ( (TextView) _tab.findViewById(R.id.sfa_common_view_history_title) ).setText(_history.getModified());
                        ( (TextView) _tab.findViewById(R.id.sfa_common_view_history_updated_by) ).setText(
                                String.format("更新 ： %s %s", _history.getUpdatedByName(), _history.getUpdatedAtFormat())
                        );
                        // Each view gets a generated id before it is added, because
                        // ConstraintLayout constraints refer to views by id.
                        _tab.setId(ViewCompat.generateViewId());
                        _layout.addView(_tab, constraintLayoutParams);

                        // Rows after the first get a divider and are chained below the previous
                        // row. The test uses the slot number, not the number of rows actually
                        // added.
                        if (_idx > 0)
                        {
                            // 上部パーツへの接続・水平の整列設定
                            final View _divider = createDivider();
                            _divider.setId(ViewCompat.generateViewId());
                            _layout.addView(_divider, constraintLayoutParams);
                            libCommon.constrainViewChain(_layout, _tab, _divider, _prevTxt);
                        }
                        else
                        {
                            // 上部パーツへの接続設定
                            libCommon.constrainToLayout(_layout, _tab);
                        }

                        _prevTxt = _tab;
                    }
                    // The slot advances even when no entry matched. A gap in the indexes therefore
                    // leaves that slot empty and still counts toward the limit of ten.
                    _idx += 1;
                }
            } else {
                // 見つからなかった場合
                _layout.addView(createEmptyView());
            }
        }

        /**
         * Builds the right-aligned 一覧へ footer used by the report and negotiation sections. The
         * span covers characters 0 to 3, exactly the three characters of the text, and only gives
         * the link look; callers attach the click listener. The bottom selector background
         * replaces the transparent colour set just before it.
         */
        public final TextView createListLink()
        {
            final TextView _inv = new TextView(activity);
            _inv.setBackgroundColor(0);
            _inv.setGravity(Gravity.END);
            _inv.setPadding(0, 5, 5, 5);
            _inv.setBackgroundResource(R.drawable.item_bottom_selector);

            final Spannable _len = Spannable.Factory.getInstance().newSpannable("一覧へ");
            final URLSpan _inc = new URLSpan("dummy"); // ダミーのURLでリンク表示にする

            _len.setSpan(_inc, 0, 3, _len.getSpanFlags(_inc));
            _inv.setText(_len, TextView.BufferType.SPANNABLE);

            return _inv;
        }

        /*
         ****************************************************************************************
         * 「関係者」に表示する項目を生成
         ****************************************************************************************
         */
        public final void addManagerItems(List<CustomerDetail.Manager> _managers)
        {
            // Lists every manager with no limit and places each one directly with a ConstraintSet
            // instead of the libCommon helpers. Display order again comes from getIndex() matching
            // the loop counter. A name becomes a link only when the link flag is exactly true and
            // both id and name are non-empty; otherwise it is drawn in black.
            final ConstraintLayout _layout = activity.findViewById(R.id.sfa_customer_view_manager_list);

            int _cnt = _managers.size();

            // 0件の場合は「見つかりません」を表示するのみ
            if (_cnt > 0) {
                // Common parameters for each item
                final ViewGroup.LayoutParams _params = new ViewGroup.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT);

                // 上部の要素を見つけるため
                TextView _prevTxt = new TextView(activity);

                for(int _idx = 0; _idx < _managers.size(); _idx++)
                {
                    CustomerDetail.Manager _manager = null;

                    // 表示順が一致する項目を探す
                    for(int _i = 0; _i < _managers.size(); _i++)
                    {
                        if(_managers.get(_i).getIndex() == _idx)
                        {
                            _manager = _managers.get(_i);
                            break;
                        }
                    }

                    if (_manager != null)
                    {
                        final TextView _txt = new TextView(activity);
                        _txt.setText(_manager.getManagerName());

                        if (_manager.getManagerLink().equals("true") &&
                                !_manager.getManagerId().equals("") &&
                                !_manager.getManagerName().equals(""))
                        {
                            // リンク可能な場合のみリンクを生成
                            Spannable str = Spannable.Factory.getInstance().newSpannable((_txt.getText()));

                            URLSpan customurl = new URLSpan("dummy");
                            // ダミーのURLでリンク表示にする
                            str.setSpan(customurl, 0, _txt.getText().length(), str.getSpanFlags(customurl));
                            _txt.setText(str, TextView.BufferType.SPANNABLE);

                            // TextView上でのクリックイベントの追加
                            _txt.setOnClickListener(new ManagerClickListener(_manager.getManagerId()));
                        }
                        else
                        {
                            // リンクなしは黒文字
                            _txt.setTextColor(ResourcesCompat.getColor(getResources(), R.color.black, null));
                        }

                        _txt.setId(ViewCompat.generateViewId());
                        _layout.addView(_txt, _params);

                        // 上下左右パーツへの接続設定
                        final ConstraintSet _set = new ConstraintSet();
                        // The set is cloned from the layout after the new view is added, so the
                        // constraints of earlier rows are kept when applyTo writes the whole set
                        // back.
                        _set.clone(_layout);

                        int _targetId = _txt.getId();

                        // Rows after the first sit 4 below the previous row, and the first sits 2
                        // below the layout top. ConstraintSet margins are in pixels.
                        if (_idx > 0)
                        {
                            // 上部パーツへの接続設定
                            _set.connect(_targetId, ConstraintSet.TOP, _prevTxt.getId(), ConstraintSet.BOTTOM, 4);
                        }
                        else
                        {
                            // 上部パーツへの接続設定
                            _set.connect(_targetId, ConstraintSet.TOP, _layout.getId(), ConstraintSet.TOP, 2);
                        }
                        // Only the row at slot count-1 gets a bottom constraint. Target 0 is
                        // ConstraintSet.PARENT_ID, so that row is tied to the parent's bottom with
                        // a margin of 2.
                        if(_idx == _cnt-1)
                        {
                            _set.connect(_targetId, ConstraintSet.BOTTOM, 0, ConstraintSet.BOTTOM, 2);
                        }

                        // 左部パーツへの接続設定
                        _set.connect(_targetId, ConstraintSet.LEFT, _layout.getId(), ConstraintSet.LEFT, 15);

                        // 右部パーツへの接続設定
                        _set.connect(_targetId, ConstraintSet.RIGHT, _layout.getId(), ConstraintSet.RIGHT, 5);

                        // ConstraintLayoutに接続を適用
                        _set.applyTo(_layout);

                        _prevTxt = _txt;
                    }

                }
            }
            else
            {
                // 見つからなかった場合
                _layout.addView(createEmptyView());
            }
        }

        // 商談へのリンクを生成するためのリスナー
        public class NegotiationClickListener implements View.OnClickListener
        {
            public String nId;

            public NegotiationClickListener(String id) {
                this.nId = id;
            }

            /**
             * Opens SfaNegotiationView under request code 20. A RESULT_OK return reloads this
             * screen.
             */
            public void onClick(View v)
            {
                Intent intent = new Intent(SfaCustomerView.this, SfaNegotiationView.class);
                intent.putExtra("NegotiationId", nId);
                libCommon.startActivityForResultChecked(activity, intent, 20, true);
            }
        }

        // スケジュールへのリンクを生成するためのリスナー
        public class ScheduleClickListener implements View.OnClickListener
        {
            public String scheduleId;
            public String st_datetime;

            /**
             * Only the first eight characters of the start time are kept as the date. A value
             * shorter than eight characters makes substring throw, so this constructor needs start
             * times at least that long. Example: a twelve-character value keeps characters 0 to 7.
             */
            public ScheduleClickListener(String _pid, String _date)
            {
                this.scheduleId = _pid;
                // 先頭8文字（日付部分）を取得
                this.st_datetime = _date.substring(0, 8);
            }

            /**
             * Request code 16 makes onActivityResult toast any returned resultMessage and, on
             * RESULT_OK, reload this screen.
             */
            public void onClick(View v)
            {
                Intent intent = new Intent(SfaCustomerView.this, GwScheduleView.class);
                intent.putExtra("ScheduleId", this.scheduleId);
                intent.putExtra("Date", this.st_datetime);
                intent.putExtra("Today", customerData.getToday());
                libCommon.startActivityForResultChecked(
                        activity, intent,
                        16, true);
            }
        }

        /*
        ****************************************************************************************
        * リスナー
        ****************************************************************************************
        */
        // 報告書へのリンクを生成するためのリスナー
        public class ReportClickListener implements View.OnClickListener
        {
            public String repoId;
            public String edible;

            public ReportClickListener(String _pid, String flg)
            {
                this.repoId = _pid;
                this.edible = flg;
            }

            /**
             * A report whose flag is anything but exactly true opens SfaReportView directly under
             * request code 19. An editable report first shows a two-item dialog: position 0, 詳細表示,
             * opens the view screen under 19; position 1, 編集, opens SfaReportEdit under 15. Both
             * codes make onActivityResult toast the returned message.
             */
            public void onClick(View v)
            {
                Intent intent;

                if (!this.edible.equals("true"))
                {
                    // 編集不可の場合は閲覧画面へ遷移
                    intent = new Intent(activity, SfaReportView.class);
                    intent.putExtra("ReportId", this.repoId);
                    libCommon.startActivityForResultChecked(
                            activity, intent,
                            19,
                            true);
                    return;
                }


                // ダイアログ選択
                AlertDialog.Builder click = new AlertDialog.Builder(activity);
                click.setTitle("営業報告");
                final String[] _items = { "詳細表示", "編集" };

                click.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item)
                        {
                        }
                });

                click.setItems(_items, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int item)
                    {
                        Intent intent;

                        switch (item)
                        {
                        case 1:
                        {
                            dialog.dismiss();
                            // [編集]選択時は対象データの編集画面へ遷移
                            intent = new Intent(activity, SfaReportEdit.class);
                            intent.putExtra("ReportId", repoId);
                            libCommon.startActivityForResultChecked(
                                    activity, intent,
                                    15, true);
                        }
                            return;
                        case 0:
                        {
                            dialog.dismiss();
                            // [詳細表示]選択時は対象データの閲覧画面へ遷移
                            intent = new Intent(activity, SfaReportView.class);
                            intent.putExtra("ReportId", repoId);
                            libCommon.startActivityForResultChecked(
                                    activity, intent,
                                    19,
                                    true);
                        }
                            return;
                        default:
                            return;
                        }
                    }
                });
                AlertDialog dialog = click.create();
                dialog.show();
            }
        }

        /**
         * Shows up to five reports, picked by getIndex() like the other lists. When _third is
         * exactly true, it adds a divider and the 一覧へ link to SfaReportList for targetId.
         * Backgrounds depend on position. Example: three reports with _third false give top,
         * middle and bottom; with _third true they give top, middle and middle, and the link
         * supplies the bottom. A single report gets the alone background.
         */
        @SuppressLint("InflateParams")
        public final void addReportItems(List<CustomerDetail.SfaReport> _reports, String _third)
        {
            final int limit = 5;
            final ConstraintLayout _layout = activity.findViewById(R.id.sfa_customer_view_sfa_report_list);
            int _cnt = _reports.size();

            // 0件の場合は「見つかりません」を表示するのみ
            if (_cnt > 0)
            {
                // XMLファイルを読み込んでテーブル上に配置
                LayoutInflater inflater = (LayoutInflater) SfaCustomerView.this
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                final ViewGroup.LayoutParams _params = new ViewGroup.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT);

                // 上部の要素生成を参照
                View _prevTxt = new View(activity);

                int _idx = 0;

                // Stops after five slots, or once the slot number reaches the list size.
                while (_idx < _cnt && _idx != limit)
                {
                    CustomerDetail.SfaReport _report = null;

                    // 表示順が一致する項目を探す
                    for(int i = 0; i < _cnt; i++)
                    {
                        if(_reports.get(i).getIndex() == _idx)
                        {
                            _report = _reports.get(i);
                            break;
                        }
                    }

                    if (_report != null)
                    {
                        final View _tab = inflater.inflate (R.layout.sfa_report_list_line, null);

                        ( (TextView) _tab.findViewById(R.id.sfa_report_list_status) )
                                .setText(_report.getStatusLabel());
                        ( (TextView) _tab.findViewById(R.id.sfa_report_list_title) )
                                .setText(String.format("%s ", _report.getScheduleTitle()));
                        ( (TextView) _tab.findViewById(R.id.sfa_report_list_customer) )
                                .setText(_report.getCustomerName());
                        ( (TextView) _tab.findViewById(R.id.sfa_report_list_report_name) )
                                .setText(_report.getUserName());
                        ( (ImageView) _tab.findViewById(R.id.sfa_report_list_evaluation) )
                                .setImageBitmap(libCommon.loadEvaluationIcon(_report.getEvaluationId()));
                        ( (TextView) _tab.findViewById(R.id.sfa_report_list_report_date) )
                                .setText(libCommon.insertSeparators(
                                        _report.getReportDate(),
                                        "/", "/", " ", ":", ":", null));

                        int _resId;

                        // The background choice compares the slot with the full list size _cnt,
                        // not with the number of rows shown.
                        if(_idx == 0)
                        {
                            if(_cnt == 1)
                            {
                                _resId = R.drawable.item_alone_selector;
                            }
                            else
                            {
                                _resId = R.drawable.item_top_selector;
                            }
                        }
                        else
                        {
                            if(_idx == _cnt-1 && !_third.equals("true"))
                            {
                                // 一覧へのリンクがない場合は最終行
                                _resId = R.drawable.item_bottom_selector;
                            }
                            else
                            {
                                _resId = R.drawable.item_selector;
                            }
                        }

                        _tab.setBackgroundResource(_resId);

                        // Each row captures its own report id and edit flag for the click dialog.
                        _tab.setOnClickListener(
                                new ReportClickListener(_report.getDailyReportId(), _report.getCanEdit()));

                        _tab.setId(ViewCompat.generateViewId());
                        _layout.addView(_tab, _params);

                        if (_idx > 0)
                        {
                            // 上部パーツへの接続・水平の整列設定
                            final View _divider = createDivider();
                            _divider.setId(ViewCompat.generateViewId());
                            _layout.addView(_divider, _params);
                            libCommon.constrainViewChain(_layout, _tab, _divider, _prevTxt);
                        }
                        else
                        {
                            // 上部パーツへの接続設定
                            libCommon.constrainToLayout(_layout, _tab);
                        }

                        _prevTxt = _tab;
                    }
                    _idx += 1;
                }

                if (_third.equals("true"))
                {
                    final TextView _element = createListLink();

                    _element.setOnClickListener(
                            new View.OnClickListener()
                            {
                                public void onClick(View v)
                                {
                                    // Opens the report list filtered to this customer under
                                    // request code 0. A RESULT_OK return reloads this screen.
                                    Intent intent = new Intent(SfaCustomerView.this, SfaReportList.class);
                                    intent.putExtra("isCustomer", true);
                                    intent.putExtra("customerId", targetId);

                                    libCommon.startActivityForResultChecked(
                                            activity, intent, 0, true);
                                }
                            });

                    final View _divider = createDivider();
                    _divider.setId(ViewCompat.generateViewId());
                    _layout.addView(_divider, _params);

                    _element.setId(ViewCompat.generateViewId());
                    _layout.addView(_element, _params);
                    libCommon.constrainViewChain(_layout, _element, _divider, _prevTxt);
                }
            }
            else
            {
                    // 見つからなかった場合
                _layout.addView(createEmptyView());
            }
        }
        /*
            ****************************************************************************************
            * 「スケジュール」に表示する項目を生成
            ****************************************************************************************
        */
        @SuppressLint("InflateParams")
        public final void addScheduleItems(List<CustomerDetail.Schedule> schedules)
        {
            // Shows up to ten schedules in slots 0 to 9, with no list link. The bottom background
            // goes to slot count-1 or slot 9, so the tenth row closes the block even when more
            // schedules exist. Example: fifteen schedules give top for slot 0, middle for slots 1
            // to 8 and bottom for slot 9. Start and end times are joined with ～ after
            // insertSeparators.
            final ConstraintLayout layout = activity.findViewById(R.id.sfa_customer_view_schedule_list);
            int count = schedules.size();

            // 0件の場合は「見つかりません」を表示するのみ
            if (count > 0)
            {
                // XMLファイルを読み込んでテーブル上に配置
                LayoutInflater inflater = (LayoutInflater) SfaCustomerView.this
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT);

                // 上部の要素生成を参照
                View txt0 = new View(activity);

                int loop = 0;
                // loop <= 9 states the ten-row limit directly, where the other lists use a named
                // limit.
                while (loop < count && loop <= 9)
                {
                    CustomerDetail.Schedule item = null;
                    // 表示順が一致する項目を探す
                    for(int i = 0; i < count; i++)
                    {
                        if(schedules.get(i).getIndex() == loop)
                        {
                            item = schedules.get(i);
                            break;
                        }
                    }

                    if (item != null)
                    {
                        final View tab = inflater.inflate(R.layout.sfa_common_view_schedule_item, null);
                        ((TextView) tab.findViewById(R.id.sfa_common_view_schedule_datetime)).setText(String.format("%s ～ %s",
                                libCommon.insertSeparators(item.getStartTime(), "/", "/", " ", ":", ":", null),
                                libCommon.insertSeparators(item.getEndTime(), "/", "/", " ", ":", ":", null)));
                        ((TextView) tab.findViewById(R.id.sfa_common_view_schedule_title)).setText(item.getTitle());
                        ((TextView) tab.findViewById(R.id.sfa_common_view_schedule_type)).setText(item.getType());
                        ((TextView) tab.findViewById(R.id.sfa_common_view_schedule_name)).setText(item.getManagerName());

                        final int resId;
                        if(loop == 0)
                        {
                            if(count == 1)
                            {
                                resId = R.drawable.item_alone_selector;
                            }
                            else
                            {
                                resId = R.drawable.item_top_selector;
                            }
                        }
                        else
                        {
                            if(loop == count-1 || loop == 9)
                            {
                                resId = R.drawable.item_bottom_selector;
                            }
                            else
                            {
                                resId = R.drawable.item_selector;
                            }
                        }
                        tab.setBackgroundResource(resId);

                        // The click carries the schedule id and the raw start time, and
                        // ScheduleClickListener takes its first eight characters.
                        tab.setOnClickListener(new ScheduleClickListener(item.getScheduleId(), item.getStartTime()));
                        tab.setId(ViewCompat.generateViewId());
                        layout.addView(tab, params);

                        if (loop > 0)
                        {
                            // 上部パーツへの接続・水平の整列設定
                            final View divider = createDivider();
                            divider.setId(ViewCompat.generateViewId());
                            layout.addView(divider, params);
                            libCommon.constrainViewChain(layout, tab, divider, txt0);
                        }
                        else
                        {
                            // 上部パーツへの接続設定
                            libCommon.constrainToLayout(layout, tab);
                        }
                        txt0 = tab;
                    }
                    loop += 1;
                }
            }
            else
            {
                // 見つからなかった場合
                layout.addView(createEmptyView());
            }
        }

        /*
            ****************************************************************************************
            * 「商談」に表示する項目を生成
            ****************************************************************************************
            */
        @SuppressLint("InflateParams") public final void addNegotiationItems(List<CustomerDetail.Negotiation> _ngl, String _third)
        {
            // Follows the same slot and background rules as addReportItems, with a limit of five,
            // plus a list link to SfaNegotiationList. The importance lamp is shown only when
            // getImportant() is exactly true; otherwise it is GONE and takes no space.
            final int limit = 5;

            final ConstraintLayout _layout = activity.findViewById(R.id.sfa_customer_view_negotiation_list);
            int _cnt = _ngl.size();

            // 0件の場合は「見つかりません」を表示するのみ
            if (_cnt > 0)
            {
                // XMLファイルを読み込んでテーブル上に配置
                LayoutInflater inflater = (LayoutInflater) SfaCustomerView.this
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Common parameters for each item
                final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT);

                // 上部の要素生成を参照
                View _prevTxt = new View(activity);

                int _idx = 0;
                while (_idx < _cnt && _idx != limit)
                {
                    CustomerDetail.Negotiation _element = null;

                    // 表示順が一致する項目を探す
                    for (int i = 0; i < _cnt; i++)
                    {
                        if (_ngl.get(i).getIndex() == _idx)
                        {
                            _element = _ngl.get(i);
                            break;
                        }
                    }

                    if (_element != null)
                    {
                        final View _tab = inflater.inflate(
                                R.layout.sfa_negotiation_list_item, null);

                        final ImageView lampElement = (ImageView) _tab.findViewById(R.id.sfa_negotiation_list_important);
                        if (!_element.getImportant().equals("true"))
                        {
                            // 重要ランプを表示しない
                            lampElement.setVisibility(View.GONE);
                        }
                        else
                        {
                            // 重要ランプを表示する
                            lampElement.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.sfa_attention));
                        }

                        ( (TextView) _tab.findViewById(R.id.sfa_negotiation_list_negotiation) )
                                .setText(_element.getNegotiationName());

                        final TextView eod = (TextView) _tab.findViewById(R.id.sfa_negotiation_list_date);

                        if (!_element.getEstimatedDate().equals(""))
                        {
                            // Only the date separators are given here; the time separators are
                            // null, unlike the schedule and report rows.
                            eod.setText(String.format("完了予定日 ： %s", libCommon.insertSeparators(_element.getEstimatedDate(), "/", "/", null, null, null, null)));
                        }

                        ( (TextView) _tab.findViewById(R.id.sfa_negotiation_list_owner) )
                                .setText(String.format("営業担当者 ： %s", _element.getOwnerUserName()));

                        int _resId;

                        if(_idx == 0)
                        {
                            if(_cnt == 1)
                            {
                                _resId = R.drawable.item_alone_selector;
                            }
                            else
                            {
                                _resId = R.drawable.item_top_selector;
                            }
                        }
                        else
                        {
                            // The bottom background is used for the last slot only when no list
                            // link follows. With the link, the footer's own bottom selector closes
                            // the block.
                            if(_idx == _cnt-1 && !_third.equals("true"))
                            {
                                // 一覧へのリンクがない場合は最終行
                                _resId = R.drawable.item_bottom_selector;
                            }
                            else
                            {
                                _resId = R.drawable.item_selector;
                            }
                        }

                        _tab.setBackgroundResource(_resId);

                        _tab.setOnClickListener(new NegotiationClickListener(_element.getNegotiationId()));
                        _tab.setId(ViewCompat.generateViewId());
                        _layout.addView(_tab, params);

                        if (_idx > 0)
                        {
                            // 上部パーツへの接続・水平の整列設定
                            final View _divider = createDivider();
                            _divider.setId(ViewCompat.generateViewId());
                            _layout.addView(_divider, params);
                            libCommon.constrainViewChain(_layout, _tab, _divider, _prevTxt);
                        }
                        else
                        {
                            // 上部パーツへの接続設定
                            libCommon.constrainToLayout(_layout, _tab);
                        }

                        _prevTxt = _tab;
                    }
                    _idx += 1;
                }

                if (_third.equals("true"))
                {
                    final TextView _element = createListLink();

                    _element.setOnClickListener(
                            new View.OnClickListener()
                            {
                                // 一覧へ遷移
                                public void onClick(View v)
                                {
                                    // Opens the negotiation list filtered to this customer under
                                    // request code 0. A RESULT_OK return reloads this screen.
                                    Intent intent = new Intent(SfaCustomerView.this, SfaNegotiationList.class);
                                    intent.putExtra("isCustomer", true);
                                    intent.putExtra("customerId", targetId);
                                    libCommon.startActivityForResultChecked(
                                            activity, intent, 0, true);
                                }
                            });

                    final View _divider = createDivider();
                    _divider.setId(ViewCompat.generateViewId());
                    _layout.addView(_divider, params);

                    _element.setId(ViewCompat.generateViewId());
                    _layout.addView(_element, params);
                    libCommon.constrainViewChain(_layout, _element, _divider, _prevTxt);
                }
            }
            else
            {
                    // 見つからなかった場合
                _layout.addView(createEmptyView());
            }
        }

        /**
         * Every list section uses this for an empty list: common_notfound in black on a
         * transparent background with 5-pixel padding. It is added with no layout params or
         * constraints.
         */
        public final TextView createEmptyView()
        {
            final TextView _txt = new TextView(activity);
            _txt.setBackgroundColor(0);
            // 黒文字で表示
            _txt.setTextColor(ResourcesCompat.getColor(getResources(), R.color.black, null));
            _txt.setPadding(5, 5, 5, 5);
            _txt.setText(SfaCustomerView.this.getString(R.string.common_notfound));

            return _txt;
        }

        /**
         * Builds one row per display item, until the count is reached or getDisplayItem returns
         * null, whichever comes first. FormViewBuilder inflates a row for the item type and binds
         * its title. The value then follows one of three branches: a supplement value, a plain
         * value typed by getNote(), or an alternative value. Rows are chained with dividers, as in
         * the list sections.
         */
        @SuppressLint("InflateParams")
        public final void addDetailItems() {
            // レイアウトのインスタンス
            final ConstraintLayout last_table = activity
                    .findViewById(R.id.sfa_customer_view_items_layout);

            // XMLファイルを読み込んでテーブル上に配置
            LayoutInflater inflater = (LayoutInflater) SfaCustomerView.this
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Common parameters for each item
            final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(0,
                    ConstraintLayout.LayoutParams.WRAP_CONTENT);
            FormViewBuilder controller = new FormViewBuilder();

            // 上部の要素に繋げるため
            View txtTitle = new View(activity);

            int count = customerData.getDisplayItemCount();

            for (int i = 0; i < count; i++) {

                // アイテムをレイアウトにセット
                FormViewBuilder.FormItem item = customerData.getDisplayItem(i);

                // A null item ends the whole section; later indexes are not tried.
                if (item == null) {
                    break;
                }

                // XMLからオブジェクト生成
                View tab = controller.createDetailView(inflater, item.getItemType());

                // XMLデータ設定
                controller.bindTitle(tab, item);

                // 値の表示先
                TextView resultTxt = tab.findViewById(R.id.custom_value);

                // Supplement branch. With no memo and an aux code, the supplement becomes a
                // manager link. With neither, value2 and the supplement appear on two lines. With
                // a memo, the supplement becomes a link to the customer whose id is the memo. Text
                // is set before each link call because the link spans the current text.
                if (!item.getSupplementValue().equals("")) {

                    if (item.getMemo().equals("")) {

                        if (!item.getAuxCode().equals("")) {
                            resultTxt.setText(item.getSupplementValue());
                            linkManagerName(resultTxt, item.getAuxCode());
                        } else {
                            resultTxt.setText(String.format("%s\n%s",
                                    item.getValue2(), item.getSupplementValue()));
                        }

                    } else {
                        // 顧客名
                        resultTxt.setText(item.getSupplementValue());

                        // 顧客へのリンク生成
                        linkCustomerName(resultTxt, item.getMemo());
                    }

                } else if (item.getAltValue().equals("")) {

                    // フィールドタイプ
                    final String celltype = item.getNote();

                    // Plain branch: value2 is shown first, and the cell type may then rewrite or
                    // decorate it. Types with no case keep the plain value.
                    String str_value = item.getValue2();

                    resultTxt.setText(str_value);

                    if (!celltype.equals("")) {

                        switch (celltype) {
                            // Type 1 links both web addresses and e-mail addresses.
                            case "1":

                                linkWebAndEmail(resultTxt, str_value);
                                break;

                            case "4":

                                // toSlashDate is only called on non-empty values.
                                if (!str_value.equals("")) {
                                    str_value = controller.toSlashDate(str_value);
                                }

                                resultTxt.setText(str_value);

                                break;

                            // Types 5 and 6 share one block. The prefix from getAuxValue and the
                            // suffix from getAuxName are added only around a non-empty value.
                            // Example: value 100 with prefix ab and suffix cd shows ab100cd; an
                            // empty value stays empty.
                            case "5":

                            case "6": {
                                String prepend = item.getAuxValue();
                                String suffix = item.getAuxName();
                                if (!str_value.equals("")) {
                                    resultTxt.setText(prepend + str_value + suffix);
                                }
                            }
                                break;

                            // Types 8 and 9 both get web-only linking.
                            case "8":

                            case "9":

                                linkWebUrl(resultTxt, str_value);
                                break;

                            case "10":
                                linkFormatted(resultTxt, str_value);
                                break;

                            case "13":
                                linkPlainText(resultTxt, str_value);
                                break;

                            // Type 14 makes a phone link only when linkPhoneNumber finds a number
                            // in the text.
                            case "14":
                                linkPhoneNumber(resultTxt, str_value);

                                break;

                            // Type 18 replaces the value with a description built from the item's
                            // choices. Type 20 fills the row's multi-checkbox with the choices,
                            // passing false, and leaves the value text as set.
                            case "18":
                                resultTxt.setText(TripplePulldownView.buildDescription(item.getChoices()));
                                break;

                            case "20":
                                ((MultiCheckBoxView) tab.findViewById(R.id.custom_multicheckbox))
                                        .populate(item.getChoices(), false);
                                break;

                            default:
                                break;
                        }


                    } else {
                        // With no cell type, code 1 with group type 2 or 4 shows the value through
                        // stripSeconds. Otherwise item type 11 clears the text; in this branch
                        // getAltValue() is already empty.
                        String flg = item.getCode();

                        String ptn = item.getGroupType();
                        if ((flg.equals("1") && ptn.equals("2")) || (flg.equals("1") && ptn.equals("4"))) {
                            resultTxt.setText(controller.stripSeconds(str_value));
                        } else {
                            if (item.getItemType().equals("11")) {
                                if (item.getAltValue().equals("")) {
                                    resultTxt.setText("");
                                }
                            }
                        }
                    }
                } else {

                    // Alternative-value branch: the alternative text is shown. A memo makes it a
                    // customer link; failing that, a non-empty aux code makes it a manager link.
                    resultTxt.setText(item.getAltValue());
                    // リンク生成
                    if (item.getMemo().equals("")) {
                        if (!item.getAuxCode().equals("")) {
                            linkManagerName(resultTxt, item.getAuxCode());
                        }
                    } else {
                        linkCustomerName(resultTxt, item.getMemo());
                    }
                }

                tab.setId(ViewCompat.generateViewId());
                last_table.addView(tab, params);

                // Items are taken in index order with no gaps, so only the row for i equal to 0 is
                // tied to the layout top.
                if (i > 0) {
                    // 上部パーツへの接続・水平の整列設定
                    final View _divider = createDivider();
                    _divider.setId(ViewCompat.generateViewId());
                    last_table.addView(_divider, params);
                    libCommon.constrainViewChain(last_table, tab, _divider, txtTitle);
                } else {
                    // 上部パーツへの接続設定
                    libCommon.constrainToLayout(last_table, tab);
                }
                txtTitle = tab;
            }
        }
        /**
         * Only decides whether a phone link is made. The pattern needs a 0 followed by one or more
         * digits, pipes or hyphens; the pipe is literal inside brackets. Example: for tel 012-34
         * it matches 012-34, and then the whole text goes to PopupHelper. Text with no such run,
         * or with only a lone 0, is left unchanged. The matched number itself is never passed on.
         */
        public final void linkPhoneNumber(TextView view, String text)
        {
            // 文字列から電話番号を抽出
            final Pattern pat = Pattern.compile("0[0-9|-]+");
            final Matcher mc = pat.matcher(text);

            String number;
            if (mc.find())
            {
                number = mc.group();
            }
            else
            {
                // マッチしない
                number = "";
            }

            if (!number.equals(""))
            {
                final PopupHelper ph = new PopupHelper(activity);
                ph.setText(text);
                ph.applyPhoneLink(view);
            }
        }

        /*
            ****************************************************************************************
            * 区切り線を生成
            ****************************************************************************************
            */
        public final TextView createDivider()
        {
             // A TextView filled with the list_divider colour. Callers add it with the same
             // 0-width params as the rows.
             final TextView _txt = new TextView(activity);
             _txt.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.list_divider, null));
             _txt.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
             // setHeight sets an exact height of 1 pixel.
             _txt.setHeight(1);

             return _txt;
        }

        /*
            ****************************************************************************************
            * メッセージ表示
            ****************************************************************************************
            */
        public final void showMessage(String message) {

            // 共通ライブラリ内のセッションデータを全て削除
            if (libCommon == null) {
                // With no session object, the static LoginSession.setLogoutResult is called with
                // null. With a session, all its data is cleared first and the instance passes
                // itself. Callers give empty text for logout and a message for errors.
                LoginSession.setLogoutResult(this.activity, null, message);
                return;
            }
            libCommon.clearAllSessionData(this.activity);
            // ログアウト結果をセット
            libCommon.setLogoutResult(this.activity, libCommon, message);
        }
    }
}
