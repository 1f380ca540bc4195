/*
 * Shows the entry list and project name passed in the launching intent as a checkable list, lets
 * the user remove entries, and ends by handing a result intent back to the caller. onCreate reads
 * the LoginSession, the RecordHolder and the name from the intent, creates one MemberView and
 * either reports an error, when there is no session, or builds the screen. MemberView binds the
 * buttons and list after setting the real layout; setupList copies the records into rows, and the
 * delete button writes the kept rows back into entryList. libCommon and sessionInfo are static, so
 * they are shared by every instance and replaced by onCreate and onActivityResult.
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
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.form.LoginSession;
import app.list.CheckableItem;
import app.list.CheckableListAdapter;
import page.PageInfo;
import app.xml.RecordHolder;

// メンバー確認画面
public class GwReportConfirmMember extends Activity {

    /**
     * Static, so it outlives one instance; it is set from the "LibCommon" extra on each onCreate,
     * may be null if that extra is missing, and is replaced by any non-null session returned to
     * onActivityResult.
     */
    public static LoginSession libCommon; // 共通ライブラリ
    /**
     * Created only while null, so a PageInfo left by an earlier instance is kept as is.
     */
    public static PageInfo sessionInfo; // セッション情報
    public MemberView memberView = null; // Viewクラス

    /**
     * Read from the intent and returned by both buttons; the delete button stores the rows still
     * kept into it through setRecords.
     */
    public RecordHolder entryList; // 担当者一覧
    public String groupName; // プロジェクト名

    private static final String BLANK = ""; // 空文字 //$NON-NLS-1$
    /**
     * Compared with each row's "Entry" value; a row whose value equals this is removed on delete.
     */
    private static final String FALSE = "false"; // false文字列 //$NON-NLS-1$

    /* initialize */
    public GwReportConfirmMember() {
        super();
        // Set here so getGroupName returns an empty string rather than null before onCreate runs.
        groupName = BLANK; // プロジェクト名
        entryList = null; // 担当者一覧
    }

    /*
     * オプションメニュー作成イベント
     * @param menu オプションメニュー
     * @return 成功の場合、true
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.basis_noreload, menu);
        return true;
    }

    /*
     * オプションメニュー選択イベント
     * @param item 選択アイテム
     * @return 成功の場合、true
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
        case R.id.menu_logout:
            if (memberView != null) {
                // Clears the stored SSO cookie and domain, then ends through reportError with an
                // empty message; nothing happens before memberView exists.
                libCommon.saveSsoCookie(memberView.activity, BLANK);
                libCommon.saveSsoDomain(memberView.activity, BLANK);
                memberView.reportError(BLANK);
            }
            break;
        default:
            break;
        }
        // Returns true for every item, handled or not.
        return true;
    }

    /* onCreate */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Placeholder layout; buildScreen replaces it with the real screen once a session is
        // present.
        setContentView(R.layout.noview);
        Intent intent = getIntent();
        libCommon = (LoginSession) intent
                .getSerializableExtra("LibCommon"); // 共通ライブラリ取得 //$NON-NLS-1$
        if (sessionInfo == null) {
            sessionInfo = new PageInfo(0, 0, 0); // セッション情報変更
        }
        entryList = (RecordHolder) intent.getSerializableExtra("EntryList"); // 担当者一覧 //$NON-NLS-1$
        groupName = intent.getStringExtra("ProjectName"); // プロジェクト名 //$NON-NLS-1$
        // A missing extra becomes an empty string, so showGroupName never sets null text.
        if (groupName == null) {
            groupName = BLANK;
        }
        if (memberView == null) {
            memberView = new MemberView(this);
        }
        // Without a session the screen is not built; emsg_0002 is passed to reportError, which
        // takes its null-session path.
        if (libCommon == null) {
            memberView.reportError(getText(R.string.emsg_0002)
                    .toString());
        } else {
            memberView.buildScreen();
        }
    }

    /*
     * View
     */
    public class MemberView {

        public Activity activity; // アクティビティ

        public ListView memberList = null; // リスト
        public List<Map<String, String>> rows = null; // リスト用内部行データ
        public CheckableListAdapter adapter = null; // リスト用アダプタ
        public List<CheckableItem> items = null; // チェックリスト用データ

        /*
         * Constructor
         * @param acti アクティビティ
         */
        public MemberView(Activity acti) {
            activity = acti;
            // A default result is set at construction, so leaving by the back key still returns
            // RESULT_CANCELED with LogoutFlag false and the session read in onCreate, but no
            // EntryList.
            Intent retData = new Intent();
            retData.putExtra("LogoutFlag", false); //$NON-NLS-1$
            retData.putExtra("ErrorMsg", BLANK); //$NON-NLS-1$
            retData.putExtra("LibCommon", libCommon); //$NON-NLS-1$
            acti.setResult(Activity.RESULT_CANCELED, retData);
        }

        /*
         * セレクトボタンのイベントリスナの設定
         */
        public final void bindSelectListener() {
            Button selectButton = (Button) findViewById(R.id.gw_report_confirmmember_select);
            selectButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Differs from the next button's result only in lacking CompleteFlag; both
                    // carry the current entryList.
                    Intent retData = new Intent();
                    retData.putExtra("LogoutFlag", false); //$NON-NLS-1$
                    retData.putExtra("ErrorMsg", BLANK); //$NON-NLS-1$
                    retData.putExtra("LibCommon", libCommon); //$NON-NLS-1$
                    retData.putExtra("EntryList", entryList); //$NON-NLS-1$
                    activity.setResult(Activity.RESULT_CANCELED, retData);
                    activity.finish();
                }

            });
        }

        /*
         * 次へボタンのイベントリスナの設定
         */
        public final void bindCompleteListener() {
            Button completeButton = (Button) activity.findViewById(R.id.gw_report_confirmmember_complete);
            completeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent nextIntent = new Intent();
                    nextIntent.putExtra("LogoutFlag", false); //$NON-NLS-1$
                    nextIntent.putExtra("ErrorMsg", BLANK); //$NON-NLS-1$
                    nextIntent.putExtra("LibCommon", libCommon); //$NON-NLS-1$
                    nextIntent.putExtra("EntryList", entryList); //$NON-NLS-1$
                    // Both buttons finish with RESULT_CANCELED, so this flag is the only mark of
                    // completion in the result.
                    nextIntent.putExtra("CompleteFlag", true); //$NON-NLS-1$
                    activity.setResult(Activity.RESULT_CANCELED,
                            nextIntent);
                    activity.finish();
                }

            });
        }

        /*
         * 削除ボタンのイベントリスナの設定
         */
        public final void bindDeleteListener() {
            Button deleteButton = (Button) activity.findViewById(R.id.gw_report_confirmmember_delete);
            deleteButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rebuilds items from rows, dropping rows marked "false"; after remove(i) the
                    // next row shifts into index i, so i is stepped back to test it. Example: rows
                    // A(false), B(false), C(true): i=0 removes A, B moves to 0 and is removed, C
                    // stays, giving items [C].
                    items.clear(); // リスト表示のデータ
                    for (int i = 0; i < rows.size(); i++) {
                        if (rows.get(i).get("Entry").equals(FALSE)) { //$NON-NLS-1$
                            rows.remove(i);
                            i -= 1;
                        } else {
                            CheckableItem item = new CheckableItem();
                            item.setText(rows.get(i).get("Name")); //$NON-NLS-1$
                            // Kept rows are shown unchecked again, matching the fresh state of
                            // their items.
                            item.setChecked(false);
                            items.add(item);
                        }
                    }
                    adapter.notifyDataSetChanged();

                    // Kept rows go into entryList, then rows is re-read through copyRecords as
                    // setupList does, so later taps edit what that call returns.
                    entryList.setRecords(rows);
                    rows = entryList.copyRecords();
                    // With no entries left, both divider lines are hidden.
                    if (items.size() == 0) {
                        View lineView1 = activity.findViewById(R.id.gw_report_confirmmember_line1);
                        View lineView2 = activity.findViewById(R.id.gw_report_confirmmember_line2);
                        lineView1.setVisibility(View.GONE);
                        lineView2.setVisibility(View.GONE);
                    }
                }
            });
        }

        /*
         * エラー通知
         * @param errorMsg エラーメッセージ
         */
        public final void reportError(String errorMsg) {
            // Without a session, the static setLogoutResult is called with null and no session
            // data is cleared.
            if (GwReportConfirmMember.libCommon == null) {
                LoginSession.setLogoutResult(activity, null, errorMsg);
                return;
            }
            // Session data is cleared before the logout result is set with the same session.
            GwReportConfirmMember.libCommon.clearAllSessionData(activity);
            libCommon.setLogoutResult(activity,
                    GwReportConfirmMember.libCommon, errorMsg);
        }

        /*
         * リストのセットアップ
         */
        public final void setupList() {
            // Rows and items are built in the same order, so a list position indexes both; the
            // click listener and delete rely on this.
            memberList = (ListView) activity.findViewById(R.id.gw_report_confirmmember_entrylist);

            // リスト用内部行データ
            rows = entryList.copyRecords();

            // アダプタ作成
            // チェックリスト用データ作成
            items = new ArrayList<CheckableItem>();
            for (int i = 0; i < rows.size(); i++) {
                CheckableItem item = new CheckableItem();
                item.setText(rows.get(i).get("Name")); //$NON-NLS-1$
                item.setChecked(false);
                items.add(item);
            }
            adapter = new CheckableListAdapter(activity,
                    R.layout.gw_report_confirm_member_list, R.id.gw_report_confirmmember_checktextview, items);
            memberList.setAdapter(adapter);

            // アイテム設定
            memberList.setOnItemClickListener(new OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {

                    CheckedTextView checkBox = (CheckedTextView) view;
                    // Toggles the row and stores the opposite in "Entry": a checked row gets
                    // "false" and is removed by delete. Example: tapping an unchecked row checks
                    // it and sets "false"; tapping it again sets "true".
                    boolean isChecked = !checkBox.isChecked();
                    checkBox.setChecked(isChecked);
                    rows.get(position).put("Entry", String.valueOf(!isChecked)); //$NON-NLS-1$
                }
            });
        }

        /*
         * 画面表示
         */
        public final void buildScreen() {
            // viewの選択
            activity.setContentView(R.layout.gw_report_confirm_member);
            // 共通画面表示
            libCommon.setNaviContents(activity, BitmapFactory
                    .decodeResource(GwReportConfirmMember.this.getResources(),
                            R.drawable.icon_gw_report), GwReportConfirmMember
                    .this.getResources()
                    .getText(R.string.gw_report_selectmember).toString(),
                    4);
            // 画面コンテンツリスナ設定
            libCommon.setNaviListeners(activity, new OnClickListener() {
                // Opens GwHome with FLAG_ACTIVITY_CLEAR_TOP through the session's checked start,
                // request code 0; the second navi listener is null.
                @Override
                public void onClick(View v) {
                    Intent nextIntent = new Intent(GwReportConfirmMember.this,
                            GwHome.class);
                    nextIntent
                            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    libCommon.startActivityForResultChecked(
                            activity, nextIntent, 0, true); // run
                                                                // next
                                                                // screen
                }
            }, null);
            // These run after setContentView above, since each looks up views of the real layout
            // and would get null under the placeholder.
            showGroupName();
            // 次へボタンのイベントリスナの設定
            bindCompleteListener();
            // セレクトボタンのイベントリスナの設定
            bindSelectListener();
            // 削除ボタンのイベントリスナの設定
            bindDeleteListener();
            // リストのセットアップ
            setupList();
        }

        /* プロジェクト名 */
        /*
         * プロジェクト名表示
         */
        public final void showGroupName() {
            // Shows the name read in onCreate, empty when none was passed.
            TextView nameField = (TextView) activity.findViewById(R.id.gw_report_confirmmember_groupname);
            nameField.setText(groupName);
        }
    }

    /*
     * onActivityResult
     * @param requestCode リクエストコード
     * @param ResultCode リザルトコード
     * @param data リザルトデータ
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // Defaults apply when no data comes back, so a null result never triggers logout.
        boolean logOut = false; // Logout flag.
        String errorMsg = BLANK; // Error message.
        if (data != null) {
            LoginSession mon = (LoginSession) data
                    .getSerializableExtra("LibCommon"); //$NON-NLS-1$
            // Keeps the current static session unless the returned intent carries a new one.
            if (mon != null) {
                libCommon = mon;
            }
            if (data.getCharSequenceExtra("ErrorMsg") != null) { //$NON-NLS-1$
                errorMsg = data.getCharSequenceExtra("ErrorMsg") //$NON-NLS-1$
                        .toString();
            }
            logOut = data
                    .getBooleanExtra("LogoutFlag", false); //$NON-NLS-1$
        }
        if (memberView != null) {
            // Logout is reported only when the returned LogoutFlag is true and the view exists;
            // any other result leaves the screen unchanged.
            if (logOut) {
                memberView.reportError(errorMsg);
            }
        }
    }

    /*
     * 担当者一覧取得
     * @param outer 画面インスタンス
     * @return 担当者一覧
     */
    public static RecordHolder getEntryList(
            GwReportConfirmMember outer) {
        // Returns the instance's list, null before onCreate runs.
        return outer.entryList;
    }

    /*
     * プロジェクト名取得
     * @param outer 画面インスタンス
     * @return プロジェクト名
     */
    public static String getGroupName(GwReportConfirmMember outer) {
        return outer.groupName;
    }

    /*
     * 共通ライブラリ取得
     * @param なし
     * @return LoginSession
     */
    public static LoginSession getLibCommon() {
        // Returns the shared static session, which may be null before onCreate runs or when no
        // session was passed in.
        return libCommon;
    }
}
