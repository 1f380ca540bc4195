/*
 * Shows the facilities passed in under "EntryList" and lets the user tick rows, delete the ticked
 * ones, and return the edited list. onCreate reads the session, the RecordHolder and the group
 * name from the launch Intent, creates FacilityScreen, and then either builds the layout through
 * show() or returns a logout result when no session came in. FacilityScreen keeps a working list
 * of records (entries) and a parallel list of CheckableItem rows (items) behind the adapter. Row
 * clicks write "Entry" flags into entries, and the delete button rebuilds both lists from those
 * flags and stores the survivors back into entryList. commonData and sessionState are static, so
 * every instance of this Activity shares them.
 */
package jp.ne.lanretix.ks.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.xml.RecordHolder;

import app.form.LoginSession;

import app.list.CheckableItem;

import app.list.CheckableListAdapter;

import page.PageInfo;

/**
 * 予定表（メンバー施設参照）-選択施設確認クラス.
 */
public class GwScheduleConfirmFacility extends Activity {

    /** 画面情報を保持するクラス */
    public FacilityScreen screen = null;

    /** ページ情報 */
    public static PageInfo sessionState = null;

    /** 共通データを保持するクラス */
    public static LoginSession commonData = null;

    /** 施設グループ名 */
    public String facilityGroupName = "";

    /** エントリリスト */
    public RecordHolder entryList = null;

    /**
     * 戻るボタンによる画面遷移とエラー処理を行う
     *
     * @param requestCode RequestCode
     * @param resultCode ResultCode
     * @param data 情報を保持する変数
     *
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both default to "no error", so a result without extras never triggers a logout.
        String errorMsg = "";
        boolean logoutFlag = false;

        // 遷移元情報の取得
        if (data != null) {
            // The child's session replaces the static one only when present, so a result without
            // "LibCommon" keeps the current session.
            LoginSession tmp = (LoginSession)data.getSerializableExtra("LibCommon");
            if(tmp != null){
                commonData = tmp;
            }
            if (data.getCharSequenceExtra("ErrorMsg") != null) {
                errorMsg = data.getCharSequenceExtra("ErrorMsg").toString();
            }
            if (data.getBooleanExtra("LogoutFlag", false)) {
                logoutFlag = true;
            }
        }

        // エラー発生時はログアウト処理を行う
        if (screen != null && logoutFlag) {
            // Forwards the child's message to showErrorDialog, which clears the session data and
            // calls setLogoutResult for this Activity.
            screen.displayError(errorMsg);
        }
    }

    /**
     * 共通のデータを持つクラスを生成.選択施設画面を表示する.
     *
     * @param savedInstanceState 状態復元用のデータ
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // タイトルバー非表示
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // requestWindowFeature must come before any setContentView, so this empty placeholder
        // follows it; the real layout is set later in setupLayout, and only when a session exists.
        this.setContentView(R.layout.noview);

        Intent intent = getIntent();

        // 共通データを取得
        commonData = (LoginSession)intent.getSerializableExtra("LibCommon");

        // ページ情報を生成
        if (sessionState == null) {
            // sessionState is static, so it is created only by the first onCreate and reused
            // afterwards.
            sessionState = new PageInfo(0, 0, 0);
        }

        // エントリリストを取得
        this.entryList = (RecordHolder)intent.getSerializableExtra("EntryList");

        // 施設グループ名の設定
        this.facilityGroupName = intent.getStringExtra("FacilityGroupName");
        // A missing group name becomes "", so setupGroupName never gets null text.
        if (this.facilityGroupName == null) {
            this.facilityGroupName = "";
        }

        // 画面を生成
        if (screen == null) {
            // The constructor runs before the session check and already sets a default cancelled
            // result, so the logout path also leaves a result Intent in place.
            screen = new FacilityScreen(this);
        }

        if (commonData == null) {
            // Without session data the layout is never built, and a logout result is returned instead.
            LoginSession.setLogoutResult(this, null, getText(R.string.emsg_0002).toString());
        } else {
            // show reaches setupLayout, which calls methods on commonData, so it must only run
            // after the null check above.
            screen.show();
        }
    }

    /**
     * メニューを生成.メニュー表示時のみ生成される.
     *
     * @param menu メニュー
     *
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        // Only the logout item of this menu is handled in onOptionsItemSelected.
        inflater.inflate(R.menu.basis_noreload, menu);
        return true;
    }

    /**
     * メニューが選択された時の処理.
     *
     * @param item メニューアイテム
     *
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // ログアウトが選択された場合
        if (item.getItemId() == R.id.menu_logout) {
            if (screen != null) {
                // Blanks the stored SSO cookie and domain, then logs out through the same error
                // path with an empty message.
                commonData.saveSsoCookie(screen.getActivity(), "");
                commonData.saveSsoDomain(screen.getActivity(), "");
                screen.displayError("");
            }
        }

        // Returns true for every item, including any that are not handled.
        return true;
    }

    /**
     * 選択施設確認画面.
     */
    public class FacilityScreen {

        /** エントリリスト */
        public ListView entryListView = null;

        /** エントリリストの内容 */
        public List<Map<String, String>> entries = null;

        /** アダプタ */
        public CheckableListAdapter adapter = null;

        /** 一覧画面で表示するアイテム */
        public List<CheckableItem> items = null;

        /** アクティビティ */
        public Activity activity = null;

        /**
         * コンストラクタ
         *
         * @param activity 親アクティビティ
         */
        public FacilityScreen(Activity activity) {
            // This default result applies if the user leaves with Back before pressing a button:
            // RESULT_CANCELED, LogoutFlag false, and no "EntryList".
            this.activity = activity;
            Intent intent = new Intent();
            intent.putExtra("LogoutFlag", false);
            intent.putExtra("ErrorMsg", "");
            intent.putExtra("LibCommon", commonData);
            activity.setResult(RESULT_CANCELED, intent);
        }

        /**
         * メンバー施設選択ボタンの処理.
         */
        public final void setupSelectButton() {
            // Finishes with the current entryList but without "CompleteFlag", which is the only
            // thing that tells it apart from the complete button.
            Button button = (Button)this.activity.findViewById(R.id.gw_schedule_confirmfacility_select);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent retIntent = new Intent();
                    retIntent.putExtra("LogoutFlag", false);
                    retIntent.putExtra("ErrorMsg", "");
                    retIntent.putExtra("LibCommon", commonData);
                    // entryList changes only through the delete button's setRecords call.
                    retIntent.putExtra("EntryList", entryList);
                    FacilityScreen.this.activity.setResult(RESULT_CANCELED, retIntent);
                    FacilityScreen.this.activity.finish();
                }
            });
        }

        /**
         * 選択完了ボタンの処理.
         */
        public final void setupCompleteButton() {
            Button button = (Button)this.activity.findViewById(R.id.gw_schedule_confirmfacility_complete);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent retIntent = new Intent();
                    retIntent.putExtra("LogoutFlag", false);
                    retIntent.putExtra("ErrorMsg", "");
                    retIntent.putExtra("LibCommon", commonData);
                    retIntent.putExtra("EntryList", entryList);
                    // Both buttons finish with RESULT_CANCELED, so the caller tells completion
                    // apart by this flag.
                    retIntent.putExtra("CompleteFlag", true);
                    FacilityScreen.this.activity.setResult(RESULT_CANCELED, retIntent);
                    FacilityScreen.this.activity.finish();
                }
            });
        }

        /**
         * 削除ボタンの処理.
         */
        public final void setupDeleteButton() {
            Button button = (Button)this.activity.findViewById(R.id.gw_schedule_confirmfacility_delete);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // items is rebuilt from scratch in the same order as the records that remain,
                    // so adapter positions keep matching entries indexes for the click listener.
                    items.clear();

                    // チェックの付いたエントリを削除
                    for (int i = 0; i < entries.size(); i++) {
                        // 選んだ人を除外
                        if (entries.get(i).get("Entry").equals("false")) {
                            entries.remove(i);
                            // remove shifts later records down by one, so i is stepped back for
                            // the loop's i++ to revisit the same index. For example, with [A
                            // "false", B "true"], i=0 removes A, i becomes -1, and the next pass
                            // checks B at index 0.
                            i = i - 1;
                        } else {
                            // リスト用のデータを生成
                            CheckableItem item = new CheckableItem();
                            item.setText(entries.get(i).get("Name"));
                            // Kept rows are shown unchecked again, and their "Entry" value is left
                            // as it is.
                            item.setChecked(false);
                            items.add(item);
                        }
                    }

                    // 表示を更新
                    adapter.notifyDataSetChanged();
                    // 選択されたメンバーのリストを正しい形に更新
                    entryList.setRecords(entries);
                    // The survivors are stored in entryList, and entries is reloaded from it, so
                    // later clicks and deletes act on the stored list.
                    entries = entryList.copyRecords();

                    // リストがない場合罫線を表示しない
                    if (items.size() == 0) {
                        View upper = activity.findViewById(R.id.gw_schedule_confirmfacility_line1);
                        View lower = activity.findViewById(R.id.gw_schedule_confirmfacility_line2);
                        // Nothing on this screen shows the lines again, so they stay hidden once
                        // the list is empty.
                        upper.setVisibility(View.GONE);
                        lower.setVisibility(View.GONE);
                    }
                }
            });
        }

        /**
         * エラーダイアログを表示.エラーメッセージを表示して画面終了
         *
         * @param errorMsg エラーメッセージ
         */
        public final void showErrorDialog(String errorMsg) {
            // Session data is cleared first, and the same commonData object is then passed to
            // setLogoutResult.
            commonData.clearAllSessionData(this.activity);
            commonData.setLogoutResult(activity, commonData, errorMsg);
        }

        /**
         * 施設グループ名の設定.
         */
        public final void setupGroupName() {
            TextView groupName = (TextView)this.activity.findViewById(R.id.gw_schedule_confirmfacility_groupname);
            groupName.setText(facilityGroupName);
        }

        /**
         * 選択施設確認のリスト部分を作成.
         */
        public final void setupEntryList() {
            this.entryListView = (ListView)this.activity.findViewById(R.id.gw_schedule_confirmfacility_entrylist);

            // Requires a non-null entryList from the launch Intent.
            this.entries = entryList.copyRecords();

            // 一覧画面で表示するアイテムを作成
            this.items = new ArrayList<CheckableItem>();

            // One unchecked item per record, at the same index, labelled with the record's "Name".
            for (int i = 0; i < this.entries.size(); i++) {
                CheckableItem item = new CheckableItem();
                item.setText(this.entries.get(i).get("Name"));
                item.setChecked(false);
                this.items.add(item);
            }

            // The adapter holds this items list; the delete button changes that same list in place
            // and calls notifyDataSetChanged.
            this.adapter = new CheckableListAdapter(this.activity, R.layout.gw_schedule_confirm_facility_list,
                    R.id.gw_schedule_confirmfacility_checktextview, this.items);
            this.entryListView.setAdapter(adapter);
            this.entryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    CheckedTextView textView = (CheckedTextView)view;
                    // Toggles the check on the row view itself; the CheckableItem is left
                    // unchanged.
                    boolean isChecked = !textView.isChecked();
                    textView.setChecked(isChecked);
                    // チェックされたエントリは削除対象として "false" を設定
                    String check = "";
                    if (isChecked) {
                        // A ticked row is marked "false", meaning it will be deleted. Clicking row
                        // 2 once sets its "Entry" to "false", and clicking it again sets it back
                        // to "true".
                        check = "false";
                    } else {
                        check = "true";
                    }
                    // position indexes entries directly, which relies on items and entries staying
                    // aligned.
                    entries.get(position).put("Entry", check);
                }
            });
        }

        /**
         * 選択施設確認画面を作成.
         */
        public final void setupLayout() {
            // レイアウトをセット
            this.activity.setContentView(R.layout.gw_schedule_confirm_facility);

            // ナビゲーションの内容を設定
            commonData.setNaviContents(this.activity, BitmapFactory.decodeResource(getResources(),
                    R.drawable.icon_gw_schedule), getResources().getText(R.string.gw_schedule_selectfacility).toString(),
                    4);

            // ナビゲーションリスナーの設定
            commonData.setNaviListeners(this.activity, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The navigation action reopens GwHome with FLAG_ACTIVITY_CLEAR_TOP, through
                    // the session's startActivityForResultChecked.
                    Intent intent = new Intent(GwScheduleConfirmFacility.this, GwHome.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    commonData.startActivityForResultChecked(activity, intent, 0, true);
                }
            }, null);
            // These run after setContentView because each one looks up views in the new layout;
            // the delete listener reads entries, items and adapter only when clicked, so
            // setupEntryList can come last.
            setupGroupName();
            setupCompleteButton();
            setupSelectButton();
            setupDeleteButton();
            setupEntryList();
        }

        /**
         * 選択施設確認を表示する.
         */
        public void show() {
            // Builds the whole screen; this is the only thing show does.
            setupLayout();
        }

        /**
         * エラーダイアログを表示.エラーメッセージを表示して画面終了.
         *
         * @param message エラーメッセージ
         */
        public void displayError(String message) {
            // Same as showErrorDialog; it is the entry point used by the Activity's result and
            // menu handlers.
            showErrorDialog(message);
        }

        /**
         * アクティビティを取得.
         *
         * @return アクティビティ
         */
        public Activity getActivity() {
            return activity;
        }
    }

    /**
     * 共通データを保持するクラスを取得.
     *
     * @return 共通データを保持するクラス
     *
     */
    public static LoginSession getCommonData() {
        // Returns the shared static session, which is the one last set by onCreate or
        // onActivityResult.
        return commonData;
    }

    /**
     * エントリリストを取得.
     *
     * @return エントリリスト
     */
    public static RecordHolder getEntryList(GwScheduleConfirmFacility myActivity) {
        // Reads the instance field, so the list reflects the last delete done on that Activity.
        return myActivity.entryList;
    }

    /**
     * 施設グループ名を取得.
     *
     * @return 施設グループ名
     */
    public static String getFacilityGroupName(GwScheduleConfirmFacility myActivity) {
        // Never null once onCreate has run.
        return myActivity.facilityGroupName;
    }
}
