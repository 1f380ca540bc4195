/*
 * Shows the records passed in by the calling screen as a checkable list of their "Name" values,
 * lets the user delete the checked ones, and hands the edited records back. onCreate reads the
 * session, the records and the group name from the launching intent. The inner MemberSelectView
 * then either builds the screen or, when no session arrived, logs out at once. Session and page
 * state sit in static fields, while the records sit in entryList and are edited through a working
 * list, entryMaps. The select and complete buttons return the records through setResult, and
 * logout goes through LoginSession's setLogoutResult.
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

import page.PageInfo;
import app.list.CheckableItem;
import app.list.CheckableListAdapter;
import app.xml.RecordHolder;
import app.form.LoginSession;

public class SfaReportConfirmRMember extends Activity {
    /**
     * Static, so it outlives this instance; onCreate and onActivityResult replace it, and every
     * result intent sends it back. It is null when the launching intent carried no "LibCommon"
     * extra.
     */
    public static LoginSession libCommon;
    /**
     * Created with zeros only when no earlier screen has set it; this class does nothing else with
     * it.
     */
    public static PageInfo sessionState;

    public MemberSelectView memberView = null;

    // project-group String +List
    public String projectName = "";
    /**
     * Records from the "EntryList" extra. Delete writes the surviving records back here, and both
     * closing buttons return this object to the caller.
     */
    public RecordHolder entryList = null;


    /**
     * Android callback
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        boolean logoutFlag;
        String errMsg = "";

        // A null intent counts as no logout request.
        if (intent != null) {
            LoginSession newLibCommon = (LoginSession)(intent.getSerializableExtra("LibCommon"));
            // Keeps the current session when the child screen returned none.
            if (newLibCommon != null) {
                libCommon = newLibCommon;
            }

            // logout
            if (intent.getCharSequenceExtra("ErrorMsg") != null) {
                errMsg = intent.getCharSequenceExtra("ErrorMsg").toString();
            }
            logoutFlag = intent.getBooleanExtra("LogoutFlag", false);
        }
        else {
            logoutFlag = false;
        }

        // Only a child that reports LogoutFlag true triggers logout here, passing on its ErrorMsg,
        // or "" when it sent none.
        if ((memberView != null) && (logoutFlag == true)) {
            memberView.logoutWithMessage(errMsg);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.noview);

        Intent intent = getIntent();
        libCommon = (LoginSession)(intent.getSerializableExtra("LibCommon"));

        // ページ情報を初期化
        if (sessionState == null) {
            sessionState = new PageInfo(0, 0, 0);
        }

        // setupEntryList copies records from this object, so it must be present whenever a session
        // exists and the screen is built.
        entryList = (RecordHolder)(intent.getSerializableExtra("EntryList"));

        // 所属名を受け取る
        projectName = intent.getStringExtra("ProjectName");
        if (projectName == null) {
            projectName = "";
        }

        // コンテキスト
        if (memberView == null) {
            // The constructor already sets a cancelled result with LogoutFlag false, so pressing
            // back before any button still answers the caller. With no session, the next step logs
            // out with a system error message instead of building the screen.
            memberView = new MemberSelectView(this);
        }

        // ライブラリ基盤チェック
        if (libCommon == null) {
            // System Error
            memberView.logoutWithMessage(this.getText(R.string.emsg_0002).toString());
        }
        else {
            // 画面表示
            memberView.startView();
        }
    }

    // option list
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflter = getMenuInflater();
        // The basis_noreload menu is inflated, and returning true lets it show.
        inflter.inflate(R.menu.basis_noreload, menu);
        return(true);
    }

    // option item clicked
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the logout item acts, but returning true reports every item as handled.
        if (item.getItemId() == R.id.menu_logout) {
            // logout
            if (memberView != null) {
                // The stored SSO cookie and domain are overwritten with empty strings before the
                // session is cleared and the logout result is set.
                libCommon.saveSsoCookie(memberView.getActivity(), "");
                libCommon.saveSsoDomain(memberView.getActivity(), "");
                memberView.logoutWithMessage("");
            }
        }
        return(true);
    }

    /**
     * 画面
     *
     */
    public class MemberSelectView {
        public ListView listView = null;
        public List<Map<String, String>> entryMaps = null;
        public CheckableListAdapter adapter = null;
        public List<CheckableItem> checkItems = null;
        public Activity activity;

        public MemberSelectView(Activity activity) {
            this.activity = activity;

            // 無引数を意味するデータを設定
            Intent intent = new Intent();
            intent.putExtra("LogoutFlag", false);
            intent.putExtra("ErrorMsg", "");
            intent.putExtra("LibCommon", libCommon);
            // Default result, replaced later by a button or by logout; it carries libCommon as it
            // was when the view was built.
            activity.setResult(Activity.RESULT_CANCELED, intent);
        }

        /*
         * logout
         */
        public void logoutWithMessage(String message) {
            this.performLogout(message);
        }

        /*
         * start applicatio main view
         */
        public void startView() {
            this.setupView();
        }

        public final void setupView() {
            activity.setContentView(R.layout.sfa_report_confirm_rmember);

            libCommon.setNaviContents(activity, BitmapFactory.decodeResource(activity.getResources(), R.drawable.icon_sfa_report), SfaReportConfirmRMember.this.getResources().getText(R.string.sfa_report_selectrmember).toString(), 4);
            libCommon.setNaviListeners(activity,
                                       new View.OnClickListener() {
                                           public void onClick (View v) {
                                               // CLEAR_TOP closes the screens above SfaHome, this
                                               // one included, when SfaHome is already in the task;
                                               // onActivityResult handles what comes back under
                                               // request code 0.
                                               Intent intent = new Intent(SfaReportConfirmRMember.this, SfaHome.class);
                                               intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                               ((LoginSession)(libCommon)).startActivityForResultChecked(getActivity(), intent, 0, true);
                                           }
                                       },
                                       null);

            //グループ名をセット
            showGroupName();

            //完了ボタンを処理
            bindCompleteButton();

            //選択ボタンを処理
            bindSelectButton();

            //削除ボタンを処理
            bindDeleteButton();

            //entryリストからリストリストを作成
            setupEntryList();
        }

        /**
         * logout
         */
        public final void performLogout(String message) {
            // With no session object, the static form of setLogoutResult is called with a null
            // session.
            if (libCommon == null) {
                // No session to clear: return the logout request to the caller directly.
                LoginSession.setLogoutResult(this.activity, null, message);
                return;
            }
            // Session data is cleared before the logout result is built from the same libCommon.
            libCommon.clearAllSessionData(this.activity);
            libCommon.setLogoutResult(this.activity, libCommon, message);
        }

        /**
         * バインドするための小物
         */
        private Activity getActivity() {
            return activity;
        }


        /**
         * entryListからcheckableListを作成
         */
        public final void setupEntryList() {

            listView = (ListView)SfaReportConfirmRMember.this.findViewById(R.id.sfa_report_confirmrmember_entrylist);
            // The list and the tap handler work on entryMaps; entryList changes only when delete
            // writes back.
            entryMaps = entryList.copyRecords();

            // CheckableListAdapter用のリストを生成
            checkItems = new ArrayList<CheckableItem>();
            // Builds one unchecked item per record, in record order, so list position i matches
            // entryMaps index i. An empty record list gives an empty list.
            for (int i = 0; i < entryMaps.size(); ++i) {
                CheckableItem item = new CheckableItem();
                item.setText(entryMaps.get(i).get("Name"));
                item.setChecked(false);
                checkItems.add(item);
            }

            // チェックボックス付リストを作成
            adapter = new CheckableListAdapter(activity,
                                               R.layout.sfa_report_confirm_rmember_list,
                                               R.id.sfa_report_confirmrmember_checktextview,
                                               checkItems);

            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    CheckedTextView checkedTextView = (CheckedTextView)view;
                    boolean flag = !checkedTextView.isChecked();
                    checkedTextView.setChecked(flag);
                    // Stores the inverse of the new check state: checking a row writes "false" and
                    // unchecking it writes "true". Delete then drops the rows marked "false".
                    // Example: tapping B once shows it checked and sets its Entry to "false".
                    entryMaps.get(position).put("Entry", String.valueOf(!flag));
                }
            });
        }

        /*
         * グループ名をviewにセット
         */
        public final void showGroupName() {
            TextView groupName = (TextView)(activity.findViewById(R.id.sfa_report_confirmrmember_groupname));
            groupName.setText(projectName);
        }

        /**
         * bind delete button
         */
        public final void bindDeleteButton() {
            Button deleteButton = (Button)(activity.findViewById(R.id.sfa_report_confirmrmember_delete));
            deleteButton.setOnClickListener(new View.OnClickListener() {
                public void onClick (View v) {

                    // チェックが外されたものはリストから、entryRecordsから削除、
                    // チェックされているもののみ、リストに設定しなおし
                    checkItems.clear();

                    // Removes records marked "false" and rebuilds the items from the survivors,
                    // all unchecked. Each remaining record must hold an "Entry" value, because
                    // equals is called on it directly.
                    for(int i=0; i<entryMaps.size(); i++) {
                        if(entryMaps.get(i).get("Entry").equals("false")) {
                            entryMaps.remove(i);
                            // Stepping back keeps i on the record that shifted into the removed
                            // slot. Example: with [A,B,C] and B marked, B is removed at i=1, i
                            // drops to 0 and then rises to 1 again, so C is tested next and the
                            // items become [A,C].
                            i--;
                        }
                        else {
                            CheckableItem item = new CheckableItem();
                            item.setText(entryMaps.get(i).get("Name"));
                            item.setChecked(false);
                            checkItems.add(item);
                        }
                    }

                    // 削除を反映させる
                    adapter.notifyDataSetChanged();
                    // entryListを更新
                    entryList.setRecords(entryMaps);
                    // Reloads entryMaps from entryList, so both start from the same records before
                    // the next tap.
                    entryMaps = entryList.copyRecords();

                    // With no records left, the two line views are hidden as well.
                    if(checkItems.size() == 0) {
                        View line1 = getActivity().findViewById(R.id.sfa_report_confirmrmember_line1);
                        View line2 = getActivity().findViewById(R.id.sfa_report_confirmrmember_line2);
                        line1.setVisibility(View.GONE);
                        line2.setVisibility(View.GONE);
                    }
                }
            });
        }

        /**
         * bind select button
         */
        public final void bindSelectButton() {
            Button selectButton = (Button)(activity.findViewById(R.id.sfa_report_confirmrmember_select));
            selectButton.setOnClickListener(new View.OnClickListener() {
                public void onClick (View v) {
                    Intent intent = new Intent();
                    // Select returns the edited records without CompleteFlag. Both buttons use
                    // RESULT_CANCELED, so the caller tells them apart by the extras, not the
                    // result code.
                    intent.putExtra("LogoutFlag", false);  // returned by user operation
                    intent.putExtra("ErrorMsg", "");
                    intent.putExtra("LibCommon", libCommon); // must
                    //intentからentryListを渡す
                    intent.putExtra("EntryList", entryList);

                    getActivity().setResult(Activity.RESULT_CANCELED, intent);
                    getActivity().finish();
                }
            });
        }

        /**
         * bind complete button
         */
        public final void bindCompleteButton() {
            Button completeButton = (Button)(activity.findViewById(R.id.sfa_report_confirmrmember_complete));
            completeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick (View v) {
                    Intent intent = new Intent();
                    intent.putExtra("LogoutFlag", false);  // returned by user operation
                    intent.putExtra("ErrorMsg", "");
                    intent.putExtra("LibCommon", libCommon); // must
                    //intentからentryListを渡す
                    intent.putExtra("EntryList", entryList);
                    // CompleteFlag true is the only difference from the select button's result.
                    intent.putExtra("CompleteFlag", true);

                    getActivity().setResult(Activity.RESULT_CANCELED, intent);
                    getActivity().finish();
                }
            });
        }
    }
}
