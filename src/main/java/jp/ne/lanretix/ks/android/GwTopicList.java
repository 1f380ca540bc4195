/*
 * Shows one page of topics fetched over HTTP, with paging, a search dialog and a form for posting
 * a new topic. onCreate builds a TopicLoader and calls load, which runs two TopicTask requests in
 * a chain: the list request, then a silent filter request whose callback calls display. Each task
 * parses its response in doInBackground through parseResponse, which fills the shared
 * TopicListParser and ProjectCatalog. display then builds the list view from them. The static
 * loginSession and pageInfo and the outer fields silent, loadTask, progressDialog and the filter
 * values are shared by the loader, the tasks and the activity callbacks.
 */
package jp.ne.lanretix.ks.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import app.form.LoginSession;
import app.form.XmlParser;
import app.list.TopicItem;
import app.list.TopicListAdapter;
import page.PageInfo;
import app.event.ProgressDialog;
import app.xml.ProjectCatalog;
import app.xml.TopicListParser;

/**
 * The search dialog reports back through onTopicSearch. That method stores projectId, typeId,
 * typeFilter and keyword, and TopicLoader.load reads them when it builds the request.
 */
public class GwTopicList extends AppCompatActivity implements TopicSearchDialog.OnTopicSearchListener {

    // 所属プロジェクト一覧
    private ProjectCatalog projects = new ProjectCatalog();

    // ダイアログで検索ボタンを押下した場合はtrue
    private boolean fromDialog = false;

    // 所属プロジェクト選択ダイアログ
    private TopicSearchDialog searchDialog;

    // ダイアログからの引き継ぎ連想配列
    private Bundle dialogArgs = new Bundle();

    // プロジェクトID
    private String projectId;

    // トピック種別ID
    private String typeId;

    // トピック種別検索フィルタ
    private String typeFilter;

    // 検索キーワード
    private String keyword;

    // セッション情報
    private static LoginSession loginSession;

    // ページ情報
    private static PageInfo pageInfo;

    // Progressダイアログ
    private ProgressDialog progressDialog;

    // サイレント（読込中表示・一覧解析を行わない）
    private boolean silent = false;

    // タスク
    private TopicTask loadTask = null;

    // 一覧化タスクインスタンス
    private TopicLoader loader = null;

    /** アクティビティ生成処理 */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before any content is set, so this call has to stay
        // ahead of setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // noview is only a placeholder. display replaces it with gw_topic_list once the data has
        // loaded.
        this.setContentView(R.layout.noview);

        // セッション・ページ情報復元
        final Intent intent = this.getIntent();
        // The session arrives as the launching intent's "LibCommon" extra and may be null; that
        // case is handled below.
        loginSession = (LoginSession) intent.getSerializableExtra("LibCommon");

        // pageInfo is static, so it is created once and then shared by every instance and every
        // TopicTask.
        if (pageInfo == null) {
            pageInfo = new PageInfo(0, 0, 0);
        }

        // 一覧化タスク生成・起動
        if (loader == null) {
            // The TopicLoader constructor also presets this activity's result to RESULT_OK with
            // the current session. loginSession has to be assigned before this line for that to
            // happen.
            loader = new TopicLoader(this);
        }
        if (loginSession == null) {
            // With no session, showError takes its null branch and reports the emsg_0002 text
            // through the static setLogoutResult.
            loader.showError(this.getText(R.string.emsg_0002).toString());
        } else {
            loader.setPage("1");
            loader.load();
        }
    }

    /** オプションメニュー生成処理 */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Returning true makes the menu inflated from R.menu.basis visible.
        super.onCreateOptionsMenu(menu);
        this.getMenuInflater().inflate(R.menu.basis, menu);
        return true;
    }

    /** キーダウン処理 */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // 戻るキーの場合は通信処理を強制停止させる
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // AsyncTask calls onCancelled instead of onPostExecute for a cancelled task. That
            // dismisses the progress dialog, and the task's callback is not run. Clearing the
            // field stops a later load from cancelling the same task again.
            if (loadTask != null) {
                loadTask.cancel(true);
            }
            loadTask = null;
        }
        return super.onKeyDown(keyCode, event);
    }

    /** オプションメニュー選択処理 */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // ログアウト押下時の処理
            case R.id.menu_logout :
                if (loader != null) {
                    // Logout clears the saved SSO cookie and domain by writing empty strings.
                    // showError("") then clears the session data and sets a logout result.
                    loginSession.saveSsoCookie(loader.activity, "");
                    loginSession.saveSsoDomain(loader.activity, "");
                    loader.showError("");
                }
                break;

            case R.id.menu_reload :
                if (loader != null) {
                    // Reload always restarts from page 1. The current page is dropped, but the
                    // filter values are kept.
                    loader.setPage("1");
                    loader.load();
                }
                break;
        }
        // Returns true for every item, including IDs that neither case handles.
        return true;
    }

    /** 検索実行処理 */
    @Override
    public void onTopicSearch(Intent intent, int departmentPos, String typePos, String keyword) {
        // load reads fromDialog. While it is true, reloads and page changes keep the dialog's
        // filters; while it is false, they are reset to empty.
        fromDialog = intent.getBooleanExtra("fromDialog", false);

        projectId = "";
        // Position 0 means no project filter. Any other position is used directly as a catalog
        // index, the same index showFilterDialog used to build the department list.
        if (departmentPos > 0) {
            projectId = this.projects.getProject(departmentPos).getProject().getId();
        }
        typeFilter = typePos;

        // Only "0", "1" and "2" are passed on as a type ID; any other value sends an empty
        // type_id. typeFilter keeps the raw value so the dialog can reopen with it. For example,
        // "3" gives typeId "" but typeFilter "3".
        switch (typeFilter) {
            // 種別IDに変換
            case "0" :
                typeId = "0";
                break;
            case "1" :
                typeId = "1";
                break;
            case "2" :
                typeId = "2";
                break;
            default :
                typeId = "";
                break;
        }
        this.keyword = keyword;

        // 一覧化タスクを再実行
        loader.setPage("1");
        loader.load();

    }

    /** リクエスト結果受信処理 */
    @Override
    public void onActivityResult(final int request, final int result, final Intent intent) {
        super.onActivityResult(request, result, intent);
        boolean logout = false;
        String errorMsg = "";

        // セッション更新（Intentデータから）
        if (intent != null) {
            // A finished child screen may return a newer session. It replaces the current one only
            // when it is present.
            final LoginSession session = (LoginSession) intent.getSerializableExtra("LibCommon");
            if (session != null) {
                loginSession = session;
            }
            if (intent.getCharSequenceExtra("ErrorMsg") != null) {
                errorMsg = intent.getCharSequenceExtra("ErrorMsg").toString();
            }
            logout = intent.getBooleanExtra("LogoutFlag", false);
        }

        // 一覧化処理
        if (loader != null) {
            // A logout flag takes precedence over the result code. Otherwise only RESULT_OK
            // reloads page 1, and any other result leaves the current list as it is.
            if (logout) {
                loader.showError(errorMsg);
            } else if (result == Activity.RESULT_OK) {
                loader.setPage("1");
                loader.load();
            }
        }
    }

    /** 一覧化クラス */
    private class TopicLoader {

        // アクティビティ
        private Activity activity;

        // ページ番号
        private String page = "";

        // トピック一覧URL
        private String listUrl = "";

        // 種別フィルタURL
        private String filterUrl = "";

        // エラーメッセージ
        private String errorMsg = "";

        // 表示リスト
        private List<TopicItem> items = null;

        // トピックID/コメント数/Anonymousのカンマ区切り文字列
        private StringBuilder topicIds = new StringBuilder();
        /**
         * The three builders stay aligned: the n-th comma-separated entry in each belongs to the
         * same topic. display clears all three before buildItems refills them.
         */
        private StringBuilder noComments = new StringBuilder();
        private StringBuilder anonymouses = new StringBuilder();

        // XMLパーサ
        private TopicListParser parser = new TopicListParser();

        // 一覧アダプタ
        private TopicListAdapter adapter = null;

        // 再入可否
        private boolean ready = true;

        /** コンストラクタ */
        public TopicLoader(final Activity act) {
            // アクティビティを設定
            this.activity = act;

            // Presets the default result so the caller gets the session and no logout flag when
            // this screen finishes normally. showError later overrides it with a logout result.
            final Intent intent = new Intent();
            intent.putExtra("LogoutFlag", false);
            intent.putExtra("ErrorMsg", "");
            intent.putExtra("LibCommon", loginSession);
            act.setResult(Activity.RESULT_OK, intent);
        }

        /** 一覧化処理 */
        private void load() {
            // 多重実行防止
            if (!ready) {
                // ready blocks a second load while one is running. It is set back to true in the
                // failure branch of the first callback, in display's error branch and at the end
                // of display.
                return;
            }
            ready = false;

            // A non-silent first request shows the progress dialog and lets parseResponse fill the
            // topic parser.
            silent = false;

            // セッションチェック
            if (loginSession.isLoggedOut(activity) != 0) {
                showError("");
                return;
            }

            // 実行中のタスクをキャンセル
            if (loadTask != null) {
                loadTask.cancel(true);
            }

            // パーサを新規作成
            loadTask = null;
            // A fresh parser and catalog for each load keep topics and projects from an earlier
            // response from carrying over.
            parser = new TopicListParser();
            projects = new ProjectCatalog();

            // 一覧取得URL生成
            this.listUrl = loginSession.buildUrl(this.activity.getText(R.string.url_gw_topic_list).toString());

            // ダイアログから選択された場合は引数に設定
            if (fromDialog) {
                // When the values come from the dialog, only null values are turned into empty
                // strings. Any other path clears all three filters.
                if (projectId == null) projectId = "";
                if (typeId == null) typeId = "";
                if (keyword == null) keyword = "";
            } else {
                projectId = "";
                typeId = "";
                keyword = "";
            }

            // パラメータ生成
            final LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
            // LinkedHashMap keeps the parameters in this insertion order when the request is
            // built.
            params.put("project_id", projectId);
            params.put("type_id", typeId);
            params.put("search_string", keyword);
            params.put("page", this.getPage());

            // タスクを生成
            loadTask = new TopicTask(activity, listUrl, params);
            loadTask.setCallback(new LoadCallback() {
                @Override
                public void onResult(int result) {
                    // If the first response fails handleResultCode, that method has already shown
                    // the error. Here only the dialog is closed and reentry is re-enabled, and no
                    // filter request or display follows.
                    if (loader == null || !loader.handleResultCode(result)) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        ready = true;
                        return;
                    }

                    // With silent set, the second task creates no new progress dialog, so the
                    // first one stays up until the second callback dismisses it. parseResponse
                    // also skips the topic parser for this response.
                    silent = true;

                    // 種別フィルタURL生成
                    filterUrl = loginSession.buildUrl(activity.getText(R.string.url_gw_topic_filter).toString());
                    final LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

                    // タスクを生成
                    loadTask = new TopicTask(activity, filterUrl, params);

                    // The filter request's result code is not checked; the dialog is always
                    // dismissed and display always runs.
                    loadTask.setCallback(new LoadCallback() {
                        @Override
                        public void onResult(int result) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            loader.display();
                        }
                    });

                    // タスク実行
                    loadTask.execute();
                }
            });

            // タスク実行
            loadTask.execute();
        }

        /** ページ取得 */
        public String getPage() {
            return this.page;
        }

        /** ページ設定 */
        public void setPage(final String pg) {
            this.page = pg;
        }

        /** レスポンス解析処理 */
        private int parseResponse(final InputStream is) {
            // Maps the session's last result code to this screen's codes. Codes 2, 7, 9 and 10
            // mean the body holds a message instead of data.
            int result = loginSession.mapResultCode(activity, loginSession.getResultCode());

            if (is == null) {
                // A missing stream becomes -1, which handleResultCode turns into the no-response
                // error page.
                result = -1;
            } else {
                switch (result) {

                    // エラーメッセージを解析
                    case 2 :
                    case 7 :
                    case 9 :
                    case 10 :
                        final XmlParser xml = new XmlParser();
                        // The text of the message element under result is URL-decoded and kept in
                        // errorMsg. handleResultCode (code 7), register (code 9) and display's
                        // error page read it.
                        errorMsg = loginSession.urlDecode(xml.parseText(is, "UTF-8", "result", "message"));
                        break;

                    // その他の場合：データ解析
                    default :
                        // In silent mode only the project catalog is parsed, so the second
                        // response cannot overwrite the topics. A failed topic parse turns the
                        // result into -1.
                        if (!silent) {
                            if (!parser.parse(loginSession, is)) {
                                result = -1;
                            }
                        }
                        projects.parse(loginSession, is);
                        break;
                }
            }
            if (is != null) {
                // The stream is closed whatever code was mapped. A failure to close is only
                // logged.
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        /** 通信結果コード処理 */
        private boolean handleResultCode(final int result) {
            // Codes -1, 4, 7 and 8 show an error and return false. Every other code, including 2,
            // 9 and 10, returns true so the caller carries on. For example, 7 calls
            // showError(errorMsg) and stops the load.
            switch (result) {
                // 応答なし
                case -1 :
                    loginSession.showErrorPage(activity, loginSession.getResultCode(),
                            GwTopicList.this.getText(R.string.emsg_0000).toString(),
                            GwTopicList.this.getText(R.string.emsg_1001).toString());
                    return false;

                case 4 :
                    // Code 4 uses the same emsg_0002 text that onCreate shows when no session was
                    // passed.
                    showError(GwTopicList.this.getText(R.string.emsg_0002).toString());
                    return false;

                // エラーメッセージ表示
                case 7 :
                    showError(errorMsg);
                    return false;

                case 8 :
                    loginSession.showErrorPage(activity, loginSession.getResultCode(),
                            GwTopicList.this.getText(R.string.emsg_0000).toString(),
                            GwTopicList.this.getText(R.string.emsg_1000).toString());
                    return false;
            }
            return true;
        }

        /** エラー表示 */
        private void showError(final String message) {
            // Without a session, only the static logout result is set with a null session.
            // Otherwise all session data is cleared first, and then the session and message are
            // set as the result.
            if (loginSession == null) {
                LoginSession.setLogoutResult(activity, null, message);
                return;
            }
            loginSession.clearAllSessionData(activity);
            loginSession.setLogoutResult(activity, loginSession, message);
        }

        /** 表示処理 */
        private void display() {
            // パーサ内容を確認（取得データが空の場合はエラー表示となる）
            if (parser == null || parser.getDisplayTitle().equals("")) {
                // An empty display title is treated as no data. The error page shows errorMsg
                // under the fixed heading, and the list is not built.
                loginSession.showErrorPage(activity, loginSession.getResultCode(), "トピック", errorMsg);
                ready = true;
                return;
            }
            // トピックID一覧を生成
            topicIds.setLength(0);
            noComments.setLength(0);
            anonymouses.setLength(0);
            items = new ArrayList<TopicItem>();

            // 一覧アイテムを生成
            buildItems();

            // 一覧を生成
            activity.setContentView(R.layout.gw_topic_list);

            // タイトル部分の設定
            loginSession.setNaviContents(this.activity,
                    BitmapFactory.decodeResource(getResources(), R.drawable.icon_gw_topic),
                    parser.getDisplayTitle(), 0);
            // The first listener goes back to GwHome and clears the activities above it. The
            // second reloads from page 1 through this loader's load.
            loginSession.setNaviListeners(this.activity,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final Intent intent = new Intent(GwTopicList.this, GwHome.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            loginSession.startActivityForResultChecked(activity, intent, 0, true);
                        }
                    },
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            loader.setPage("1");
                            load();
                        }
                    });

            // 戻るボタンの設定
            setupBackButton();

            // 新規追加ボタンの設定
            setupNewButton();

            // 検索ボタンの設定
            setupFilterButton();

            // 一覧を設定
            setupList();

            // 再入フラグを更新
            ready = true;
        }

        /** 一覧アイテム生成 */
        private void buildItems() {
            // パーサからトピック一覧を取得
            List<TopicListParser.TopicItem> logs = parser.getTopics();

            // 表示順（Index）でループ
            for (int idx = 0; idx < logs.size(); idx++) {

                // 同じIndex値のトピックを設定
                TopicListParser.TopicItem detail = null;
                // For each position idx, the inner loop picks the topic whose index equals idx;
                // the last match wins, and negative indices are skipped. For example, topics with
                // indices 2, 0, 1 come out ordered 0, 1, 2. A topic whose index is not below the
                // list size is never shown.
                for (int i = 0; i < logs.size(); i++) {

                    // ループ内で取得したトピック情報
                    final TopicListParser.TopicItem trial = logs.get(i);
                    if (trial.getIndex() < 0) {
                        continue;
                    }

                    // IndexがIndex値に合致した場合は合格値とする
                    if (trial.getIndex() == idx) {
                        detail = trial;
                    }
                }

                // データ無し場合はスキップ
                if (detail == null || detail.getTopicId().equals("")) {
                    // A position with no matching topic, or a match with an empty topic ID, adds
                    // no row and no comma-list entry.
                    continue;
                }

                // 最終更新日時をフォーマットして取得
                final String timeText = loginSession.insertSeparators(
                        detail.getUpdatedAt(), "/", "/", " ", ":", ":", "");

                // トピック一覧アイテムを生成
                TopicItem item = new TopicItem();
                // The click handler reads the topic ID, anonymous flag and comment count back from
                // label, badge and footer, so these setters must stay paired with those getters.
                item.setTitle(detail.getTypeName());
                item.setBackgroundResId(getIconResId(detail.getTypeName()));
                item.setSummary(detail.getTitle());
                item.setDetail(detail.getUpdatedBy());
                item.setNote(timeText);
                item.setLabel(detail.getTopicId());
                item.setBadge(detail.getAnonymous());
                item.setFooter(detail.getNoComment());
                items.add(item);

                // トピックIDを一時保存
                if (topicIds.length() > 0) {
                    topicIds.append(",");
                }
                topicIds.append(detail.getTopicId());

                // コメント数を一時保存
                if (noComments.length() > 0) {
                    noComments.append(",");
                }
                noComments.append(detail.getNoComment());

                // Anonymousを一時保存
                if (anonymouses.length() > 0) {
                    anonymouses.append(",");
                }
                anonymouses.append(detail.getAnonymous());
            }
        }

        /** アイコンID取得処理 */
        private int getIconResId(final String name) {
            // Maps each type name to its icon. The drawable numbers do not follow the case order,
            // and an unknown name returns -1.
            switch (name) {
                case "報告" :
                    return R.drawable.type_00;
                case "相談" :
                    return R.drawable.type_02;
                case "連絡" :
                    return R.drawable.type_01;
                default :
                    return -1;
            }
        }

        /** 戻るボタン押下イベントリスナー */
        private void setupBackButton() {
            final Button btn = (Button) activity.findViewById(R.id.button_back);
            // Back simply finishes this activity. The preset or most recent result goes to the
            // caller.
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 前画面に戻る
                    GwTopicList.this.finish();
                }
            });
        }

        /** 新規追加ボタン押下イベントリスナー */
        private void setupNewButton() {
            final Button btn = (Button) activity.findViewById(R.id.button_new);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 新規トピック（1行目が件名、2行目以降が本文）を登録する
                    final EditText input = new EditText(activity);
                    input.setHint(R.string.gw_topic_new_hint);
                    new AlertDialog.Builder(activity).setTitle(R.string.gw_topic_new_title).setView(input)
                            .setPositiveButton(R.string.common_ok, (dialog, which) -> register(input.getText().toString()))
                            .setNegativeButton(R.string.common_cancel, null).show();
                }
            });
        }

        /** 新規トピック登録処理（登録後に一覧を再取得する） */
        private void register(final String text) {
            final LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
            // An empty topic_id and anonymous "0" are sent with the text as a new, non-anonymous
            // post.
            params.put("topic_id", "");
            params.put("comment", text);
            params.put("anonymous", "0");
            // A non-silent request shows the progress dialog. parseResponse also runs the topic
            // parser on this response, and a failed parse returns -1.
            silent = false;
            loadTask = new TopicTask(activity, loginSession.buildUrl(activity.getText(R.string.url_gw_topic_register).toString()), params);
            loadTask.setCallback(new LoadCallback() {
                @Override
                public void onResult(int result) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // Code 9 shows errorMsg in a dialog and keeps the current list. Other codes go
                    // through handleResultCode, and success reloads page 1 through load, which its
                    // ready guard can skip.
                    if (result == 9) {
                        loginSession.showDialog(activity, GwTopicList.this.getText(R.string.emsg_0000).toString(), errorMsg);
                    } else if (handleResultCode(result)) {
                        setPage("1");
                        load();
                    }
                }
            });
            loadTask.execute();
        }

        /** 検索ボタン押下イベントリスナー */
        private void setupFilterButton() {
            final Button btn = (Button) activity.findViewById(R.id.gw_topic_list_fc);
            btn.setOnClickListener(v -> showFilterDialog(v));
        }

        /** 検索モーダルウィンドウ表示イベント */
        private void showFilterDialog(View v) {
            // ダイアログ表示処理
            if (searchDialog == null) {
                searchDialog = new TopicSearchDialog();
            }

            // ダイアログのリストを再生成
            ArrayList<String> departments = new ArrayList<String>();

            // selectIndex stays 0 unless a project ID matches projectId, and the last match wins.
            // For example, a match at catalog index 3 preselects position 3, which onTopicSearch
            // maps back to the same project.
            int count = projects.projectCount();
            int selectIndex = 0;

            // 所属リストを再生成
            for (int idx = 0; idx < count; idx++) {

                // 選択中のIndexを取得
                if (projects.getProject(idx).getProject().getId().equals(projectId)) {
                    selectIndex = idx;
                }

                // 所属名を取得
                departments.add(projects.getProject(idx).getProject().getName());
            }

            // ダイアログ引数を生成
            dialogArgs.putInt("position", selectIndex);
            dialogArgs.putString("typePos", typeFilter);
            dialogArgs.putString("keyword", keyword);
            dialogArgs.putStringArrayList("departmentList", departments);

            // ダイアログを表示
            searchDialog.setArguments(dialogArgs);
            searchDialog.show(getSupportFragmentManager(), "GwTopicDialog");
        }

        /** 次ページ部分の作成 */
        @SuppressLint("InflateParams") private View createNextFooter() {
            // 共通フッター部分を作成
            final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent is what the InflateParams suppression covers; ListView
            // attaches the view as a footer.
            View footer = inflater.inflate(R.layout.common_footer, null);

            // フッター部分の要素を詰める
            final Button button = (Button) footer.findViewById(R.id.btn_footer);
            button.setText("次のトピック");
            button.setTextColor(Color.BLACK);
            // false makes the listener move to the next page.
            button.setOnClickListener(new NavigationListener(false));

            return footer;
        }

        /** 前ページ部分の生成 */
        @SuppressLint("InflateParams") private View createPrevHeader() {
            final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View header = inflater.inflate(R.layout.common_header, null);

            // ヘッダ部分の要素を詰める
            final Button button = (Button) header.findViewById(R.id.btn_header);
            button.setText("前のトピック");
            button.setTextColor(Color.BLACK);
            // true makes the listener move to the previous page.
            button.setOnClickListener(new NavigationListener(true));

            return header;
        }

        /** 一覧処理 */
        private void setupList() {

            final ListView list = (ListView) activity.findViewById(R.id.gw_topic_list);
            final TextView empty = (TextView) activity.findViewById(R.id.gw_topic_list_empty);
            // 取得データ無の場合、Emptyレイアウトに変更
            if (parser.getTopics().size() == 0) {
                empty.setVisibility(View.VISIBLE);
                list.setVisibility(View.GONE);

            } else {
                empty.setVisibility(View.GONE);
                list.setVisibility(View.VISIBLE);

                // 前ページ有の場合はヘッダ、次ページ有の場合はフッターを追加する
                if (Integer.parseInt(parser.getPage()) > 1) {
                    list.addHeaderView(createPrevHeader());
                }
                if (parser.getNextPage().equals("true")) {
                    list.addFooterView(createNextFooter());
                }

                // アダプター生成
                adapter = new TopicListAdapter(activity, R.layout.gw_topic_list_line, R.id.gw_topic_list_type,
                        R.id.gw_topic_list_title, R.id.gw_topic_list_user, R.id.gw_topic_list_date, items);

                list.setAdapter(adapter);

                // リスト選択時の背景色
                list.setSelector(new PaintDrawable(ResourcesCompat.getColor(getResources(),
                        R.color.darkgray, null)));

                // リストビュー押下時の動作
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        final ListView listView = (ListView) parent;
                        // getItemAtPosition takes header rows into account, so a position maps to
                        // the right TopicItem even when the previous header is present.
                        TopicItem selected = (TopicItem) listView.getItemAtPosition(position);

                        final String topicId = selected.getLabel();
                        final String anonymouse = selected.getBadge();
                        final String noComment = selected.getFooter();

                        // Besides the chosen topic, the full comma lists for this page are passed
                        // in list order, together with the chosen topic's own values.
                        final Intent intent = new Intent(GwTopicList.this, GwTopicView.class);
                        intent.putExtra("TopicId", topicId);
                        intent.putExtra("TopicIds", topicIds.toString());
                        intent.putExtra("Anonymous", anonymouse);
                        intent.putExtra("Anonymouses", anonymouses.toString());
                        intent.putExtra("NoComment", noComment);
                        intent.putExtra("NoComments", noComments.toString());
                        loginSession.startActivityForResultChecked(activity, intent, 0, true);
                    }
                });
            }
        }

        /** 前次ページ押下イベントリスナー */
        private class NavigationListener implements View.OnClickListener {

            private boolean previous;

            public NavigationListener(boolean prev) {
                previous = prev;
            }

            @Override
            public void onClick(View v) {
                // Starts from the loader's page string, with 0 when it does not parse. Previous
                // only decrements above 1, and next only increments above 0. For example, "2"
                // gives 1 or 3, while "0" stays 0 either way.
                int current = loginSession.parseIntOrDefault(getPage(), 0);
                if (previous) {
                    if (current > 1) {
                        current--;
                    }
                } else {
                    if (current > 0) {
                        current++;
                    }
                }
                setPage(String.valueOf(current));

                // 再取得タスクを実行
                load();
            }
        }
    }

    /**
     * 通信タスク
     *
     * HTTP通信でデータを取得し、終了後にコールバックを呼び出す
     */
    @SuppressLint("StaticFieldLeak")
    private class TopicTask extends AsyncTask<String, Integer, Integer> {

        // アクティビティ
        private Activity activity;

        // URL
        private String url;

        // パラメータ
        private LinkedHashMap<String, String> params;

        // 動作可否
        private boolean active = true;

        // コールバック
        private LoadCallback callback;

        /** コンストラクタ */
        public TopicTask(final Activity act, final String u, final LinkedHashMap<String, String> p) {
            // The task keeps the URL and parameters as given; the map is not copied here.
            this.activity = act;
            this.url = u;
            this.params = p;
        }

        /** コールバック設定 */
        public void setCallback(final LoadCallback cb) {
            this.callback = cb;
        }

        /** キャンセル時の動作 */
        @Override
        public void onCancelled() {
            // Besides AsyncTask skipping onPostExecute after a cancel, active keeps the callback
            // from running, and the shared dialog is closed.
            this.active = false;
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }

        /** 呼び出し前処理 */
        @Override
        public void onPreExecute() {
            // The new dialog is stored in the outer field so that callbacks and onCancelled can
            // dismiss it. Silent tasks leave the field unchanged.
            if (!silent) {
                progressDialog = new ProgressDialog(activity);
                progressDialog.setMessage(GwTopicList.this.getText(R.string.msg_nowloading).toString());
                progressDialog.show();
            }
        }

        /** バックグラウンド処理 */
        @Override
        public Integer doInBackground(final String... hoge) {

            // データ取得
            final InputStream is = loginSession.fetchStreamWithRetry(activity, pageInfo, url, params, 3);

            // データ処理（一覧化タスクを実行）
            int result = -1;
            if (loader != null) {
                // Parsing happens here on the background thread, so the parser, catalog and
                // errorMsg are filled before the callback reads them on the UI thread. With no
                // loader, the result stays -1.
                result = loader.parseResponse(is);
            }

            // The connection is closed only after parseResponse has read and closed the stream.
            pageInfo.disconnect();

            return result;
        }

        /** バックグラウンド終了後処理 */
        @Override
        public void onPostExecute(final Integer result) {
            if (active) {
                // Runs the chained step on the UI thread, unless the task was marked inactive by
                // onCancelled.
                callback.onResult(result);
            }
        }

    }

    /**
     * コールバッククラス
     */
    private abstract static class LoadCallback {

        // 通信結果を受け取る
        public abstract void onResult(int result);
    }

}
