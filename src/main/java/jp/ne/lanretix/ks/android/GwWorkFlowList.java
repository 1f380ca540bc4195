/*
 * Fetches one page of workflow entries from the server for one of three duty categories and shows
 * them as a list, with buttons to switch category and to move between pages. onCreate reads the
 * LoginSession from the launching intent, fills the duty maps and asks the controller to load page
 * "1". load starts a ListLoadTask, which posts the page and type in the background and parses the
 * reply through parseStream. Its onPostExecute then runs handleResult and displayPage on the UI
 * thread. The static libCommon and serviceHelper are shared by all instances, and formList and
 * errorMessage are written on the worker thread and read on the UI thread. The loading flag stops
 * a new load from starting until the previous result has been handled.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.form.LoginSession;
import app.form.XmlParser;

import androidx.core.content.res.ResourcesCompat;

import app.list.ItemListAdapter;
import app.list.WorkFlowItem;

import app.xml.WorkflowList;

import page.PageInfo;

import app.event.ProgressDialog;

/**
 * ワークフロー一覧
 */
public class GwWorkFlowList extends Activity {
    /** ユーザー情報 */
    private static LoginSession libCommon = null;
    /** セッションヘルパーオブジェクト */
    private static PageInfo serviceHelper = null;

    /** 画面制御 */
    private WorkFlowController controller = null;

    	/** 表示している担当区分 */
    private int duty = 0;     // 0...担当中 1...送信中 2...送信済
    	/** 担当区分と検索要素文字列の対応 */
    private Map<Integer, String> dutyNames = new HashMap<Integer, String>();
    	/** 担当区分と見出し文字列の対応 */
    private Map<Integer, String> dutyLabels = new HashMap<Integer, String>();

    /**
     * ユーザー情報を取得する
     * @return ユーザー情報
     */
    public static LoginSession getLibCommon() {
        // Returns the static session, which onCreate takes from the intent and onActivityResult
        // replaces when a child screen returns one; it is null if the intent carried no session.
        return libCommon;
    }

    /**
     * ワークフロー一覧画面制御
     */
    class WorkFlowController{
        /** アクティビティ */
        private Activity a;
        /** 読み込み対象ページ */
        private String page = "";
        /** 読み込み対象URL */
        private String url = null;
        /** エラーメッセージ */
        private String errorMessage = "";
        /** ワークフロー一覧項目データ */
        private WorkflowList formList = new WorkflowList();
        /** 一覧アダプタ */
        private ItemListAdapter adapter = null;
        /** 一覧項目 */
        private List<WorkFlowItem> items = null;
        /** 読み込み中排他フラグ */
        private boolean loading = true;

        /**
         * コンストラクタ
         * @param act アクティビティ
         */
        WorkFlowController(Activity act) {
            super();
            // A default result is set at once, so if the activity finishes without another
            // setResult the caller gets RESULT_OK with LogoutFlag false and the current session.
            a = act;
            final Intent data = new Intent();
            data.putExtra("LogoutFlag", false);
            data.putExtra("ErrorMsg", "");
            data.putExtra("LibCommon", GwWorkFlowList.getLibCommon());
            act.setResult(Activity.RESULT_OK, data);
        }

        /**
         * ワークフロー一覧を読み込む
         */
        private void load(){
            // Only one load runs at a time. The flag is cleared here and set back to true once
            // the result has been handled, so until then further calls do nothing.
            if (loading) {
                loading = false;
                // ログイン有効チェック
                if (GwWorkFlowList.getLibCommon().isLoggedOut(a) != 0) {
                    // A nonzero answer from isLoggedOut means the session is no longer valid, so
                    // the session is cleared and a logout result is set instead of contacting the
                    // server.
                    returnWithError("");
                    return;
                }
                // ログイン有効チェックOK
                if (GwWorkFlowList.this.loadTask != null) {
                    // Any task that is still running is cancelled before the field is replaced, so
                    // an older response cannot be handled after the new request.
                    GwWorkFlowList.this.loadTask.cancel(true);
                }
                GwWorkFlowList.this.loadTask = null;
                url = GwWorkFlowList.getLibCommon().buildUrl(a.getText(R.string.url_gw_workflow_list).toString());
                GwWorkFlowList.this.loadTask = new ListLoadTask(a, url);
                // The two arguments become set[0] and set[1] in doInBackground; for example duty 1
                // sends page "1" with type "sentprogress".
                GwWorkFlowList.this.loadTask.execute(getPage(),
                                                     dutyNames.get(GwWorkFlowList.this.duty));
            }
        }
        /**
         * 読み込み対象ページを取得する
         * @return ページ番号
         */
        String getPage() {
            return page;
        }
        /**
         * 読み込み対象ページを設定する
         * @param page ページ番号
         */
        void setPageNumber(String page) {
            this.page = page;
        }
        /**
         * ワークフロー項目データを受け取り、画面表示用データを整形する
         * @param inSvc サーバーから取得されたストリーム
         * @return サーバーのステータスコード
         */
        private int parseStream(InputStream inSvc) {
            // Runs on the worker thread. The session's last result code is mapped to a status, and
            // that status is returned to handleResult.
            int method = GwWorkFlowList.getLibCommon().mapResultCode(a, GwWorkFlowList.getLibCommon().getResultCode());
            // 一覧データを構築する
            formList = null;
            errorMessage = "";
            if (inSvc == null) {
                method = -1;
            } else {
                // For statuses 2, 10 and 7 the body is read as an error document, and the
                // URL-decoded text of its result/message element is kept for the error screens.
                if (method == 2 || method == 10 || method == 7) {
                    // エラーメッセージを取得する
                    XmlParser xml = new XmlParser();
                    errorMessage = GwWorkFlowList.getLibCommon().urlDecode(xml.parseText(inSvc, "UTF-8", "result", "message"));
                } else {
                    // 正常
                    formList = new WorkflowList();
                    // If the workflow data cannot be parsed, the status becomes -1, which
                    // handleResult turns into the generic error page.
                    if (!formList.parseWorkflows(GwWorkFlowList.getLibCommon(), inSvc)) {
                        method = -1;
                    }
                }
            }
            // ストリームクローズ
            if (inSvc != null) {
                // The stream is closed on every path once it is non-null; a failure to close is
                // only printed and does not change the status.
                try {
                    inSvc.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
            return method;
        }

        /**
         * 一覧データの表示
         */
        private void displayPage(){
            // Statuses 2 and 10 reach this point with formList null, because handleResult lets
            // them through; they end here as an error page with the server's message.
            if (formList == null) {
                GwWorkFlowList.getLibCommon().showErrorPage(a,
                        GwWorkFlowList.getLibCommon().getResultCode(),
                        "ワークフロー",
                        errorMessage);
                GwWorkFlowList.getLibCommon().onLoginResult(4, "データ取得エラー", errorMessage);
            } else {
                // ナビゲーションバーを設定する
                a.setContentView(R.layout.gw_workflow_list);
                GwWorkFlowList.getLibCommon().setNaviContents(a, BitmapFactory.decodeResource(GwWorkFlowList.this.getResources(), R.drawable.icon_gw_workflow), formList.getDisplayTitle(), 0);
                // The first navigation listener returns to GwHome with CLEAR_TOP; the second
                // reloads the list from page "1".
                GwWorkFlowList.getLibCommon().setNaviListeners(a, new View.OnClickListener() {
                    public void onClick(View v) {
                        final Intent intent = new Intent(GwWorkFlowList.this, GwHome.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        GwWorkFlowList.getLibCommon().startActivityForResultChecked(a, intent, 0, true);
                    }
                }, new View.OnClickListener() {
                    public void onClick(View v) {
                        GwWorkFlowList.this.controller.setPageNumber("1");
                        load();
                    }
                });
                final Button btnBack = (Button)a.findViewById(R.id.button_back);
                btnBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The back button reports RESULT_CANCELED without logout, so
                        // onActivityResult in the caller will not treat it as a logout.
                        final Intent data = new Intent();
                        data.putExtra("LogoutFlag", false);
                        data.putExtra("ErrorMsg", "");
                        data.putExtra("LibCommon", GwWorkFlowList.getLibCommon());
                        GwWorkFlowList.this.setResult(Activity.RESULT_CANCELED, data);
                        GwWorkFlowList.this.finish();
                    }
                });
                // タイプスイッチボタンを仕掛ける
                final Button btn1;
                // The two switch buttons always offer the two categories other than the current
                // one. duty 0 gives types 1 and 2, duty 1 gives 0 and 2, and duty 2 gives 0 and 1.
                int type = GwWorkFlowList.this.duty > 0 ? 0 : 1;
                btn1 = (Button)a.findViewById(R.id.gw_workflow_list_type_change1);
                btn1.setText(dutyLabels.get(type));
                btn1.setOnClickListener(new TypeChangeListener(type));
                // タイプスイッチボタンを仕掛ける
                final Button btn2;
                type = GwWorkFlowList.this.duty < 2 ? 2 : 1;
                btn2 = (Button)a.findViewById(R.id.gw_workflow_list_type_change2);
                btn2.setText(dutyLabels.get(type));
                btn2.setOnClickListener(new TypeChangeListener(type));
                // 一覧を作成する
                final ListView workflowList = (ListView)a.findViewById(R.id.gw_workflow_list);
                // An empty page hides the list and shows the empty-message view; no items, header
                // or footer are built.
                if (formList.getWorkflowCount() == 0) {
                    // 項目がないときは空表示にする
                    workflowList.setVisibility(View.GONE);
                    final TextView txtEmpty = (TextView)a.findViewById(R.id.gw_workflow_list_empty);
                    txtEmpty.setVisibility(View.VISIBLE);
                } else {
                    // データを構築する
                    items = new ArrayList<WorkFlowItem>();
                    buildItems();
                    // 項目一覧を作成する
                    final ListView listView;
                    listView = (ListView) a.findViewById(R.id.gw_workflow_list);
                    // 「前のワークフロー」ボタンを追加する
                    if (GwWorkFlowList.getLibCommon().parseIntOrDefault(getPage(), 0) > 1) {
                        listView.addHeaderView(createPrevHeader());
                    }
                    // 「次のワークフロー」ボタンを追加する
                    if (formList.getNextPage().equals("true")) {
                        listView.addFooterView(createNextFooter());
                    }
                    // The six view ids are filled from the item fields in the order that
                    // buildItems sets them.
                    adapter = new ItemListAdapter(a,
                                R.layout.gw_workflow_list_line,
                                R.id.gw_workflow_list_status,
                                R.id.gw_workflow_list_title,
                                R.id.gw_workflow_list_project_name,
                                R.id.gw_workflow_list_form_name,
                                R.id.gw_workflow_list_username,
                                R.id.gw_workflow_list_applied_date,
                                items);
                    // 一覧を表示する
                    listView.setAdapter(adapter);
                    final PaintDrawable hilite = new PaintDrawable(ResourcesCompat.getColor(getResources(), R.color.darkgray,null));
                    listView.setSelector(hilite);
                    listView.setOnItemClickListener(new ListView.OnItemClickListener() {
                        public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
                            final ListView listView = (ListView) parent;
                            // getItemAtPosition is used instead of indexing items, because the
                            // position counts the header view when one has been added.
                            final WorkFlowItem item = (WorkFlowItem) listView.getItemAtPosition(position);
                            // buildItems stores the form id in the note field; it is passed on to
                            // GwWorkFlowView together with the current duty.
                            final String formId = item.getNote();
                            final Intent data = new Intent(GwWorkFlowList.this, GwWorkFlowView.class);
                            data.putExtra("FormId", formId);
                            data.putExtra("Duty", GwWorkFlowList.this.duty);
                            GwWorkFlowList.getLibCommon().startActivityForResultChecked(a, data, 0, true);
                        }
                    });
                }
            }
            // Setting the flag here, as well as in handleResult, lets the navigation and switch
            // buttons start the next load.
            loading = true;
        }
        /**
         * サーバーから受け取った情報からワークフロー一覧を構築する
         */
        private void buildItems(){
        	// Null entries and entries with an empty form id are skipped, so the list can hold
        	// fewer items than getWorkflowCount reports.
        	for (final WorkflowList.WorkflowItem w : formList.getWorkflows()) {
        		if (w == null) continue;
                // 申請番号が存在しない申請は表示しない
                if (w.getFormId().equals("")) continue;
                final String appliedDate = GwWorkFlowList.getLibCommon().insertSeparators(w.getAppliedAt(), "/", "/", " ", ":", ":", "");
                // 一覧項目データを登録する
                final WorkFlowItem item = new WorkFlowItem();
                // The generic item fields carry workflow data: title holds the status, subtitle
                // the subject, detail the project, date the form name, author the user, count the
                // applied time and note the form id.
                item.setTitle(w.getStatus());
                // ステータスに応じて項目を色付けする
                item.setBackgroundResId(getStatusIcon(w.getStatus()));
                item.setSubtitle(w.getSubject());
                item.setDetail(w.getProjectName());
                item.setDate(w.getFormName());
                item.setAuthor(w.getUserName());
                item.setCount(appliedDate);
                item.setNote(w.getFormId());
                items.add(item);
            }
        }
        /**
         * 「前のワークフロー」ボタンを持ったListViewヘッダを生成する
         * @return 「前へ」ボタンを持ったListViewヘッダ
         */
        @SuppressLint("InflateParams")
        private View createPrevHeader(){
            // Inflated with no parent because the view is handed to addHeaderView, which attaches
            // it itself.
            final View vHeader = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.common_header, null);
            final Button btnHeader = (Button)vHeader.findViewById(R.id.btn_header);
            btnHeader.setText("前のワークフロー");
            btnHeader.setOnClickListener(new PageNavListener(true));
            return vHeader;
        }
        /**
         * 「次のワークフロー」ボタンを持ったListViewフッタを生成する
         * @return 「次へ」ボタンを持ったListViewフッタ
         */
        @SuppressLint("InflateParams")
        private View createNextFooter(){
            final View vFooter = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.common_footer, null);
            final Button btnFooter = (Button)vFooter.findViewById(R.id.btn_footer);
            btnFooter.setText("次のワークフロー");
            btnFooter.setOnClickListener(new PageNavListener(false));
            return vFooter;
        }
        /**
         * ページ送りボタンのリスナー
         */
        private class PageNavListener implements View.OnClickListener{
            /** true..前のページへ false..次のページへ */
            boolean forward;
            /**
             * A true flag means "go to the previous page", matching createPrevHeader; false is
             * used by the footer.
             */
            PageNavListener(boolean forward){
                super();
                this.forward = forward;
            }
            @Override
            public void onClick(View v) {
                // ページ遷移発動
                int page = GwWorkFlowList.getLibCommon().parseIntOrDefault(getPage(), 0);
                // Page "3" becomes "2" backward or "4" forward. Page "1" stays at 1 going back. A
                // page that parses as 0 does not move forward, because only positive pages are
                // incremented.
                if (forward) {
                    if (page > 1) --page;
                } else {
                    if (page > 0) page++;
                }
                setPageNumber(String.valueOf(page));
                load();
            }
        }
        /**
         * 処理結果を受け取る
         * @param result サーバーからのレスポンス
         * @return true..画面表示する false..画面表示しない
         */
        private boolean handleResult(Integer result) {
            // The flag is reset before the switch so that a later reload is possible even when an
            // error screen is shown.
            loading = true;
            // -1 and 8 show the general error page with different messages, 4 logs out with the
            // session-expired message, and 7 logs out with the server's message. Every other
            // status goes on to displayPage.
            switch (result) {
            case -1:
                GwWorkFlowList.getLibCommon().showErrorPage(a,
                        GwWorkFlowList.getLibCommon().getResultCode(),
                        getText(R.string.emsg_0000).toString(),
                        getText(R.string.emsg_1001).toString());
                return false;
            case 4:
                returnWithError(getText(R.string.emsg_0002).toString());
                return false;
            case 7:
                returnWithError(errorMessage);
                return false;
            case 8:
                GwWorkFlowList.getLibCommon().showErrorPage(a,
                        GwWorkFlowList.getLibCommon().getResultCode(),
                        getText(R.string.emsg_0000).toString(),
                        getText(R.string.emsg_1000).toString());
                return false;
            default:
            }
            return true;
        }
        /**
         * セッションを破棄してエラー結果を返す
         * @param msg エラーメッセージ
         */
        private void returnWithError(String msg) {
            // Session data is cleared first, then the logout result is set, so the caller receives
            // the error message with logout requested.
            GwWorkFlowList.getLibCommon().clearAllSessionData(a);
            GwWorkFlowList.getLibCommon().setLogoutResult(a, GwWorkFlowList.getLibCommon(), msg);
        }
        /**
         * タイプ切り替えボタン押下時のクリックリスナー
         */
        private class TypeChangeListener implements View.OnClickListener{
            int type = 0;
            TypeChangeListener(int type){
                super();
                this.type = type;
            }
            @Override
            public void onClick(View v) {
                // タイプを切り替える
                GwWorkFlowList.this.duty = this.type;
                // 表示ページ番号を１ページ目に変更
                GwWorkFlowList.this.controller.setPageNumber("1");
                // ページ再読み込み
                load();
            }
        }

    	/**
    	 * ステータスに応じたアイコンを設定
    	 * @param status ステータス
    	 * @return ステータスのアイコンリソースID
    	 */
    	private int getStatusIcon(String status) {
    		final int drawableResId;

    		// status must not be null, because a switch on a null String throws
    		// NullPointerException. The three waiting states map to blue, the decided state to
    		// orange, and any other text to gray.
    		switch (status) {
    		case "承認待ち":
    		case "確認待ち":
    		case "決裁待ち":
    			drawableResId = R.drawable.workflow_list_blue;
    			break;
    		case "決裁済":
    			drawableResId = R.drawable.workflow_list_orange;
    			break;
    		/* 差し戻し, 却下 = グレー */
    		default:
    			drawableResId = R.drawable.workflow_list_gray;
    			break;
    		}
    		return drawableResId;
    	}
    }

    /**
     * ネットワークからワークフロー一覧データを読み込むスレッド
     * クラス定義
     */
    @SuppressLint("StaticFieldLeak")
    private class ListLoadTask extends AsyncTask<String, Integer, Integer>{
        /** アクティビティ */
        private Activity a;
        /** 読み込み対象URL */
        private String url;
        /** 進捗ダイアログ */
        private ProgressDialog dialog = null;

        /**
         * コンストラクタ
         * @param act アクティビティ
         * @param loadUrl 読み込み対象URL
         */
        ListLoadTask(Activity act, String loadUrl) {
            // Holds the activity for the progress dialog and for the fetch, and holds the URL
            // built in load.
            super();
            a = act;
            url = loadUrl;
        }

        /**
         * 別スレッドで処理を実行する
         */
        protected Integer doInBackground(String... set) {
            // Stays -1 when the controller is gone, and handleResult treats -1 as a communication
            // error.
            int result = -1;
            // A LinkedHashMap keeps the posted fields in insertion order, page first and then
            // type.
            final LinkedHashMap<String, String> post = new LinkedHashMap<String, String>();
            post.put("page", set[0]);
            post.put("type", set[1]);
            // The fetch is retried up to the count of 3 passed here. The returned stream may be
            // null, which parseStream maps to -1.
            final InputStream inSvc = GwWorkFlowList.getLibCommon().fetchStreamWithRetry(a, serviceHelper, url, post, 3);
            // 画面コントローラーが生きてるか確認
            if (GwWorkFlowList.this.controller != null) {
                // データが取得できたか調べる
                result = GwWorkFlowList.this.controller.parseStream(inSvc);
            }
            // 通信のクローズ
            serviceHelper.disconnect();
            return result;
        }
        /**
         * 別スレッドの処理終了を受けて行う後処理
         */
        public void onPostExecute(Integer result) {
            // Runs on the UI thread after doInBackground; the page is drawn only when handleResult
            // accepts the status.
            if (GwWorkFlowList.this.controller != null) {
                // 画面コントローラーが生きてるか確認 → データが取得できたか調べる
                if (GwWorkFlowList.this.controller.handleResult(result)) {
                    // データの表示
                    GwWorkFlowList.this.controller.displayPage();
                }
            }
            if (dialog != null) {
                dialog.dismiss();
            }
        }
        /**
         * キャンセル時の後処理
         */
        protected void onCancelled() {
            // AsyncTask does not call onPostExecute after a cancel, so the dialog has to be
            // dismissed here.
            if (dialog != null) {
                dialog.dismiss();
            }
        }
        /**
         * スレッド起動前の処理
         */
        protected void onPreExecute() {
            // Shown on the UI thread before the background work starts, and dismissed in
            // onPostExecute or onCancelled.
            dialog = new ProgressDialog(a);
            dialog.setMessage(GwWorkFlowList.this.getText(R.string.msg_nowloading).toString());
            dialog.show();
        }
    }
    /** 読み込みスレッド */
    private ListLoadTask loadTask = null;

    /**
     * アクティビティ開始
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A placeholder layout is shown until displayPage switches to the list layout after a
        // successful load.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.noview);
        // アクティビティ呼び出し元引き継ぎ情報読み込み
        final Intent data = getIntent();
        // The session is stored in a static field, so every instance and the controller see the
        // latest one.
        libCommon = (LoginSession) data.getSerializableExtra("LibCommon");
        // The page helper is created only once and then reused by later instances and loads.
        if (serviceHelper == null) {
            serviceHelper = new PageInfo(0, 0, 0);
        }

        if (this.controller == null) {
        	this.controller = new WorkFlowController(this);
        }

        // Without a session the screen returns at once with a logout request and the
        // session-expired message, and no load is started.
        if (GwWorkFlowList.getLibCommon() == null) {
        	final Intent ret = new Intent();
        	ret.putExtra("LogoutFlag", true);
        	ret.putExtra("ErrorMsg", getText(R.string.emsg_0002).toString());
        	setResult(Activity.RESULT_OK, ret);
        	finish();
        }
        else {
            // dutyNames gives the type value posted for each duty and dutyLabels gives the
            // switch-button text. Both must be filled before load, which reads dutyNames.
            dutyNames.put(0, "duty");
            dutyNames.put(1, "sentprogress");
            dutyNames.put(2, "sentresult");
            dutyLabels.put(0, getString(R.string.gw_workflow_duty));
            dutyLabels.put(1, getString(R.string.gw_workflow_sentprogress));
            dutyLabels.put(2, getString(R.string.gw_workflow_sentresult));

            // 1ページ目を読み込む
            this.controller.setPageNumber("1");
            this.controller.load();
        }
    }
    /**
     * 追加メニュー作成
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        final MenuInflater inflater = getMenuInflater();
        // Adds the logout and reload entries handled in onOptionsItemSelected.
        inflater.inflate(R.menu.basis, menu);
        return true;
    }
    /**
     * キーイベント
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        // 戻るキーイベント
        case KeyEvent.KEYCODE_BACK:
            // 起動しているスレッドがあれば停止する
            if (this.loadTask != null) {
                // A running load is cancelled before the default back handling finishes the
                // activity.
                this.loadTask.cancel(true);
            }
            this.loadTask = null;
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * メニュー選択デリゲート
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch(item.getItemId()){
        case R.id.menu_logout:
            // SSO情報を消去してログアウトする
            if (this.controller != null) {
            	// The stored SSO cookie and domain are overwritten with empty strings before the
            	// logout result is set.
            	GwWorkFlowList.getLibCommon().saveSsoCookie(controller.a, "");
            	GwWorkFlowList.getLibCommon().saveSsoDomain(controller.a, "");
                this.controller.returnWithError("");
            }
            break;
        case R.id.menu_reload:
            // 1ページ目から再読み込みする
            if (this.controller != null) {
                // Reload always restarts from page "1" for the current duty.
                this.controller.setPageNumber("1");
                this.controller.load();
            }
            break;
        }
        // Returns true for every item, including ids this switch does not handle.
        return true;
    }
    /**
     * 戻り受け取り
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A session returned by the child replaces the static one. A logout flag passes the
        // child's message on in a logout result. Otherwise RESULT_OK reloads page "1", and a
        // cancel leaves the list unchanged.
        LoginSession lc = null;
        String msg = "";
        boolean logout = false;
        if (data != null) {
            lc = (LoginSession) data.getSerializableExtra("LibCommon");
            if (lc != null) {
            	libCommon = lc;
            }
            final CharSequence mc = data.getCharSequenceExtra("ErrorMsg");
            if (mc != null) {
                msg = mc.toString();
            }
            logout = data.getBooleanExtra("LogoutFlag", false);
        }
        if (this.controller != null) {
            if (logout) {
                this.controller.returnWithError(msg);
            } else {
                if (resultCode == Activity.RESULT_OK) {
                    this.controller.setPageNumber("1");
                    this.controller.load();
                }
            }
        }
    }
}
