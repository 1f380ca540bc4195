/*
 * Builds a screen for picking the conditions that filter a contract list: a project, an owner, a
 * manager and a customer. All four are kept in the "sfa_contract_filter" preference group.
 * onCreate creates the holder, queues pending modes 3 and 4 and starts searches.
 * onSearchesFinished then loads the filter URL, parseContent hands the stream to the holder's
 * parser, and onContentLoaded builds the layout only when handleStatus accepts the code. The
 * holder keeps the parsed projects, the owner-id map and the current manager and customer picks,
 * which the Set button writes to preferences before finishing. The manager and customer pickers
 * report back through onActivityResult with request codes 11 and 10.
 */
package jp.ne.lanretix.ks.android;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import app.form.XmlParser;
import app.xml.ProjectsResponse;
import app.xml.SearchCondition;

/**
 * Activity whose per-screen state and UI wiring live in the inner holder; the activity methods
 * only route base-class callbacks and picker results to it.
 */
public class SfaContractFilterCondition extends BaseFilterActivity {

	/**
	 * Holds the parsed response and the current selections, and builds and reads the spinners and
	 * buttons of the filter layout.
	 */
	public class ContractFilterHolder {

        private BaseFilterActivity activity = null;
        /**
         * Replaced by a fresh instance on each parseResponse call, so showContent and the buttons
         * see only the latest response.
         */
        private ProjectsResponse projects = null;
        // 全プロジェクト表示時のオーナーリスト位置からオーナーIDを引くマップ
        private HashMap<Integer, String> ownerIds = null;
        /**
         * Error text from the server or a default message; showContent's error page and the code 7
         * logout both use it.
         */
        private String message = "";
        /**
         * Label placed at position 0 of both spinners, so every spinner position is one more than
         * the list index it stands for.
         */
        private String notSpecified = "";
        /**
         * The manager and customer fields hold the current picks; the Set button saves these
         * fields rather than reading the text views.
         */
        private String managerId = "";
        private String managerName = "";
        private String customerId = "";
        private String customerName = "";

        // コンストラクタ
        private ContractFilterHolder(BaseFilterActivity activity) {

            this.projects = null;
            this.ownerIds = null;
            this.message = "";
            this.managerId = "";
            this.managerName = "";
            this.customerId = "";
            this.customerName = "";
            this.activity = activity;
            // Read through the outer activity's resources because the holder is an inner class.
            this.notSpecified = SfaContractFilterCondition.this.getResources().getText(R.string.sfa_report_notspecify).toString();

            // 初期値のセット
            Intent data = new Intent();
            // Sets a cancel result up front, so leaving by the back button reports RESULT_CANCELED
            // with no logout; only Set and Reset replace it with RESULT_OK.
            data.putExtra("LogoutFlag", false);
            data.putExtra("ErrorMsg", "");
            data.putExtra("LibCommon", libCommon);
            activity.setResult(RESULT_CANCELED, data);

        }

        // レスポンスの解析
        private int parseResponse(InputStream stream) {

            // 取得したURLコードから、アプリ標準のコードを取得する
            int res = libCommon.mapResultCode(activity, libCommon.getResultCode());
            // A new empty response is created before the code is checked, so on an error code
            // projects is not null but holds no parsed projects.
            projects = new ProjectsResponse();
            message = activity.getText(R.string.msg_data_default).toString();
            // データの解析に成功すればOK
            if (stream != null) {
                // 返されたデータがエラーなら、そのエラーメッセージを格納する
                if (res == 9 || res == 2 || res == 10) {
                    // For codes 9, 2 and 10 the body is read as an error document: the "message"
                    // element under "result" is extracted as UTF-8 and URL-decoded into message.
                    XmlParser parser = new XmlParser();
                    message = libCommon.urlDecode(parser.parseText(stream, "UTF-8", "result", "message"));
                } else if (res == 7) {
                    // Code 7 is parsed the same way; handleStatus later logs out with this
                    // message.
                    XmlParser parser = new XmlParser();
                    message = libCommon.urlDecode(parser.parseText(stream, "UTF-8", "result", "message"));
                } else {
                    // それ以外なら普通にパース
                    if (projects.parse(libCommon, stream) == false) {
                        // A failed parse turns the code into -1, which handleStatus shows as the
                        // data error page.
                        res = -1;
                    }
                }
            } else {
                // No stream at all is treated the same as a failed parse.
                res = -1;
            }
            if(stream != null) {
                try {
                    // The stream is closed here whatever branch ran; a close failure is only
                    // printed and does not change the returned code.
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return res;
        }

        // バックグラウンドでの通信の結果を受け取り、適切な処理を行う
        private boolean handleStatus(int response) {

            // True only for codes this switch does not handle (2 and any other value), which lets
            // onContentLoaded go on to showContent; for example 9 falls to default and returns
            // true.
            boolean result = true;

            switch (response) {
                case -1:             // データが取得できなかった
                    // -1 comes from parseResponse when there is no stream or the parse fails.
                    libCommon.showErrorPage(activity,libCommon.getResultCode(),getText(R.string.emsg_0000).toString(),getText(R.string.emsg_1001).toString());
                    result = false;
                    break;
                case 8:
                    libCommon.showErrorPage(activity, libCommon.getResultCode(), getText(R.string.emsg_0000).toString(), getText(R.string.emsg_1000).toString());
                    result = false;
                    break;
                case 7:
                    // Logs out with the server message that parseResponse stored for code 7.
                    logoutWithMessage(message);
                    result = false;
                    break;
                case 4:
                    // Code 4 logs out with a fixed message instead of a server one.
                    logoutWithMessage(getText(R.string.emsg_0002).toString());
                    result = false;
                    break;
                case 2:
                default:
                    break;
            }

            return result;

        }

        /**
         * Fills the project spinner in display order and returns the position to select; for
         * example, if the saved id matches the project at display index 2, sel becomes 3 because
         * position 0 is the not-specified entry.
         */
        private int setupProjectSpinner(String projectId) {
            int i, j;
            int sel = 0;
            Spinner projSpn;
            ArrayAdapter<String> adp;
            int prjnum = 0;
            ProjectsResponse.ProjectGroup project;

            // プロジェクト選択時にオーナーリストを更新するリスナ(初回の選択は無視する)
            AdapterView.OnItemSelectedListener 	lst = new AdapterView.OnItemSelectedListener() {
                // The first selection callback comes from the initial setSelection and is skipped,
                // so the owner list that selectOwner built with the saved owner is not rebuilt;
                // later changes rebuild it with no preselection.
                private boolean first = true;
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int position, long id) {
                    if(first == true) {
                        first = false;
                    } else {
                        populateOwners(position,"");
                    }
                }
                public void onNothingSelected(AdapterView<?> parent) {
                }
            };

            // スピナーのリスナ登録
            projSpn = (Spinner)findViewById(R.id.sfa_contract_fc_project);
            // The listener is attached before the adapter and selection are set, so the first-flag
            // above also absorbs that initial selection.
            projSpn.setOnItemSelectedListener(lst);

            // プロジェクト選択のアダプタ作成
            adp = new ArrayAdapter<String>(activity,android.R.layout.simple_spinner_item);
            adp.setDropDownViewResource(R.layout.common_dropdown_item);
            // Position 0 means no project, which populateOwners treats as listing the owners of
            // all projects.
            adp.add(notSpecified);

            // プロジェクトを表示順にセット
            prjnum = projects.getProjectCount();
            for(i = 0;i < prjnum;i++) {
                project = projectWithIndex(i);
                // Display indexes with no matching project are skipped.
                if(project == null){
                    continue;
                }
                // The saved project id is compared against each project's getUserId; if several
                // match, the last one wins.
                if(project.getInfo().getUserId().equals(projectId)){
                    sel = i + 1;
                }
                adp.add(project.getInfo().getName());
            }
            projSpn.setAdapter(adp);
            projSpn.setSelection(sel);

            return sel;
        }

        /**
         * pSel is the project spinner position. 0 lists the owners of all projects, and a value
         * above 0 lists the members of the project at display index pSel-1. The owner whose id equals owner is
         * preselected, otherwise position 0.
         */
        private void populateOwners (int pSel,String owner) {
            // The spinner is rebuilt from scratch on each call, so earlier entries and selections
            // are dropped.
            Spinner sp;
            ArrayAdapter<String> adp;
            int i, j;
            int sel;

            // オーナーリストの作成(Entity選択インデックス、リストインデックス、エンティティIDのマッピング)
            int i2;

            // Position 0 (not specified) stays selected when no listed owner matches.
            sel = 0;

            sp = (Spinner)activity.findViewById(R.id.sfa_contract_fc_owner);
            // オーナー選択のアダプタ作成
            adp = new ArrayAdapter<String>(activity,android.R.layout.simple_spinner_item);
            adp.setDropDownViewResource(R.layout.common_dropdown_item);
            adp.add(notSpecified);

            // Project mode lists that project's members in member order, so position j+1 is member
            // j and the same person may repeat only if the project lists them twice.
            if(pSel > 0) {
                ProjectsResponse.ProjectGroup project = projectWithIndex(pSel - 1);
                // 選択されたプロジェクトに所属するオーナーをセット
                for(j = 0; j < project.getMemberCount(); j++){
                    if(project.getMember(j).getUserId().equals(owner)){
                        sel = j+1;
                    }
                    adp.add(project.getMember(j).getName());
                }
            } else {
                // The map is rebuilt on each all-projects build; its keys run 0, 1, 2... in list
                // order, which hasOwnerId and the Set button rely on.
                ownerIds = new HashMap<Integer, String>();
                i2 = 0;
                // プロジェクトに所属する全オーナーをセット　重複したオーナーは1つにまとめる
                for(i = 0; i < projects.getProjectCount(); i++){
                    for(j = 0; j < projects.getProject(i).getMemberCount(); j++){
                        // Owners are deduplicated by user id in storage order; for example,
                        // members u1,u2 in one project and u2,u3 in the next give list u1,u2,u3
                        // with map {0:u1,1:u2,2:u3}, and owner u3 selects position 3.
                        if(hasOwnerId(projects.getProject(i).getMember(j).getUserId()) == false){
                            if(projects.getProject(i).getMember(j).getUserId().equals(owner)){
                                sel = i2+1;
                            }
                            adp.add(projects.getProject(i).getMember(j).getName());
                            ownerIds.put(i2,projects.getProject(i).getMember(j).getUserId());
                            i2++;
                        }
                    }
                }
            }
            sp.setAdapter(adp);
            sp.setSelection(sel);
        }

        /**
         * Builds the owner list for the given project position with the saved owner preselected.
         */
        private void selectOwner(int projectIndex, String owner){

            // リストビュー・スピナーの表示セット
            populateOwners(projectIndex,owner);

        }

        /**
         * Looks up a project by its display index from getInfo().getIndex(), not by its storage
         * position, with a linear scan; returns null when no project has that index.
         */
        private ProjectsResponse.ProjectGroup projectWithIndex(int index) {
            for(int j = 0; j < projects.getProjectCount(); j++) {
                if(projects.getProject(j).getInfo().getIndex() == index) {
                    return projects.getProject(j);
                }
            }
            return null;
        }

        /**
         * Scans the map by its contiguous keys 0..size-1; a null map means no owners have been
         * recorded yet, so the result is false.
         */
        private boolean hasOwnerId(String id) {
            boolean result = false;

            if(ownerIds != null) {
                for(int i = 0; i < ownerIds.size(); i++){
                    if(ownerIds.get(i).equals(id)){
                        result = true;
                        break;
                    }
                }
            }
            return result;
        }

        // 画面の設定(レイアウトの再設定)
        private void showContent() {

            // タイトルが取得できていれば画面を表示する
            if (projects != null && projects.getDisplayTitle().equals("") == false) {
                // The filter layout is shown only when the response carries a non-empty display
                // title; otherwise the error branch below runs.
                activity.setContentView(R.layout.sfa_contract_filter_condition);
                libCommon.setNaviContents(activity,BitmapFactory.decodeResource(getResources(), R.drawable.icon_sfa_contract),projects.getDisplayTitle(), 4);
                // The navigation listener returns to SfaHome, clearing activities above it, with
                // request code 0.
                libCommon.setNaviListeners(activity,new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(SfaContractFilterCondition.this, SfaHome.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        libCommon.startActivityForResultChecked(activity, intent, 0, true);
                    }},
                        null
                );

                setBackButton();
                setSetButton();
                setResetButton();

                // 保存済みの条件で各項目を初期表示する
                int sel = setupProjectSpinner(getSavedValue("SFACON_PJID"));
                // The project position returned above is passed on, so the owner list matches the
                // shown project and the saved owner is preselected.
                selectOwner(sel,getSavedValue("SFACON_OWNID"));

                // Manager and customer are restored from their saved id and name pairs; the names
                // are shown as stored, without another lookup.
                setManagerSelect(getSavedValue("SFACON_MGID"),getSavedValue("SFACON_MGNM"));
                setCustomerSelect(getSavedValue("SFACON_CMID"),getSavedValue("SFACON_CMNM"));
            } else {
                // エラーページに飛ばす
                libCommon.showErrorPage(activity,libCommon.getResultCode(),"契約",message);
                libCommon.onLoginResult(4,"データ取得エラー",message);
            }

        }
        
        /**
         * Stores the starting manager and wires the select and cancel buttons; later changes go
         * through setManager.
         */
        private void setManagerSelect(String managerId, String managerName) {

        	this.managerId = managerId;
        	this.managerName = managerName;
            // 担当選択ボタンをセット
            Button btn = (Button) activity.findViewById(R.id.sfa_contract_fc_select_manager);
            btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
                    activity.hideKeyboard();
					Intent intent = new Intent(SfaContractFilterCondition.this, SfaCmnSelectEntityActivity.class);
					intent.putExtra("SelectType", 4);
					intent.putExtra("SingleSelect", true);
					intent.putExtra("IconResource", R.drawable.icon_sfa_contract);
					// Passes the search condition last returned by the picker, so the picker
					// reopens with its previous filter.
					intent.putExtra("Filter", managerResult);
                    // Request code 11 is matched by the manager case in onActivityResult.
                    libCommon.startActivityForResultChecked(activity, intent, 11, true);
				}
			});
            // 担当取消ボタンをセット
            btn = (Button) activity.findViewById(R.id.sfa_contract_fc_cancel_manager);
            btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Cancel clears only the manager; the current customer values are passed
					// through unchanged.
					setManager("", "", customerId, customerName);
				}
            });
            
            // 担当名をセット
            TextView s = (TextView) activity.findViewById(R.id.sfa_contract_fc_manager);
            s.setText(managerName);
		}

		/**
		 * Only the manager fields and label change here; the customer values held by the holder
		 * stay as they are.
		 */
		private void setManager (String managerId, String managerName, String customerId, String customrName) {

        	this.managerId = managerId;
        	this.managerName = managerName;
            // 担当名をセット
            TextView s = (TextView) activity.findViewById(R.id.sfa_contract_fc_manager);
            s.setText(managerName);
		}

		/**
		 * Stores the starting customer and wires its select and cancel buttons; later changes go
		 * through setCustomer.
		 */
		private void setCustomerSelect(String customerId, String customerName) {
            
        	this.customerId = customerId;
        	this.customerName = customerName;
            // 顧客選択ボタンをセット
            Button btn = (Button) activity.findViewById(R.id.sfa_contract_fc_select_customer);
            btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(SfaContractFilterCondition.this, SfaCmnSelectEntityActivity.class);
					intent.putExtra("SelectType", 3);
					intent.putExtra("SingleSelect", true);
					intent.putExtra("IconResource", R.drawable.icon_sfa_contract);
					intent.putExtra("Filter", customerResult);
					// Request code 10 is matched by the customer case in onActivityResult.
					libCommon.startActivityForResultChecked(activity, intent, 10, true);
				}
			});
            // 顧客取消ボタンをセット
            btn = (Button) activity.findViewById(R.id.sfa_contract_fc_cancel_customer);
            btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Clearing stores empty id and name, which Set then saves as empty values.
					setCustomer("", "");
				}
            });
            
            // もとの顧客名をセット
            TextView s = (TextView) activity.findViewById(R.id.sfa_contract_fc_customer);
            s.setText(customerName);
		}

		private void setCustomer(String customerId, String customerName) {

        	this.customerId = customerId;
        	this.customerName = customerName;
            // 顧客名をセット
            TextView s = (TextView) activity.findViewById(R.id.sfa_contract_fc_customer);
            s.setText(customerName);
		}

		/**
		 * Reset clears all six saved keys and finishes with RESULT_OK, so the caller reloads with
		 * no conditions.
		 */
		private void setResetButton() {
            // リセットボタンをセット
            Button b = (Button)findViewById(R.id.button_reset);
            b.setOnClickListener(new View.OnClickListener() {
                private Intent data;
                public void onClick(View v) {

                    activity.hideKeyboard();
                    saveSetting("SFACON_PJID","");
                    saveSetting("SFACON_OWNID","");
                    saveSetting("SFACON_MGID","");
                    saveSetting("SFACON_MGNM","");
                    saveSetting("SFACON_CMID","");
                    saveSetting("SFACON_CMNM","");
                    data = new Intent();
                    data.putExtra("LogoutFlag", false);
                    data.putExtra("ErrorMsg", "");
                    data.putExtra("LibCommon", libCommon);
                    // Today comes from the parsed response, so these buttons assume showContent
                    // has run, which only happens once projects holds a response.
                    data.putExtra("Today",projects.getToday());
                    activity.setResult(RESULT_OK, data);
                    activity.finish();
                }
            });
        }

        /**
         * Set turns the spinner positions back into ids and saves them along with the manager and
         * customer fields.
         */
        private void setSetButton() {
            // セットボタンをセット
            Button b = (Button)activity.findViewById(R.id.button_set);
            b.setOnClickListener(new View.OnClickListener() {
                private Intent data;
                public void onClick(View v) {
                    String pid = "";
                    String oid = "";
                    int psel;
                    int sel;
                    Spinner sp;

                    activity.hideKeyboard();

                    // 選択されたプロジェクトIDを保存
                    sp = (Spinner)activity.findViewById(R.id.sfa_contract_fc_project);
                    psel = sp.getSelectedItemPosition();
                    if(psel > 0) {
                        // Position psel maps back through display index psel-1, mirroring
                        // setupProjectSpinner.
                        pid = projectWithIndex(psel - 1).getInfo().getUserId();
                    }
                    saveSetting("SFACON_PJID",pid);

                    sp = (Spinner)activity.findViewById(R.id.sfa_contract_fc_owner);
                    sel = sp.getSelectedItemPosition();
                    // 選択されたオーナーIDを保存
                    if(sel > 0) {
                        if(psel > 0){
                            // In project mode the owner position is member index + 1.
                            oid = projectWithIndex(psel - 1).getMember(sel-1).getUserId();
                        } else {
                            if(ownerIds != null) {
                                // In all-projects mode the position is resolved through the map
                                // populateOwners built; for example, position 2 with map
                                // {0:u1,1:u2} saves u2.
                                oid = ownerIds.get(sel-1);
                            }
                        }
                    }
                    saveSetting("SFACON_OWNID",oid);
                    saveSetting("SFACON_MGID",managerId);
                    saveSetting("SFACON_MGNM",managerName);
                    saveSetting("SFACON_CMID",customerId);
                    saveSetting("SFACON_CMNM",customerName);

                    data = new Intent();
                    data.putExtra("LogoutFlag", false);
                    data.putExtra("ErrorMsg", "");
                    data.putExtra("LibCommon", libCommon);
                    data.putExtra("Today",projects.getToday());
                    activity.setResult(RESULT_OK, data);
                    activity.finish();
                }
            });
        }

        /**
         * Saves and reads go through the same "sfa_contract_filter" group, so the keys written
         * here are the ones showContent restores.
         */
        private void saveSetting(String key, String value){
            libCommon.saveUserInfoValue(activity,"sfa_contract_filter",key,value);
        }

        private String getSavedValue(String key) {
            return libCommon.getPreference(activity,"sfa_contract_filter",key);
        }

        private void setBackButton() {
            // 戻るボタンをセット
            ((Button)activity.findViewById(R.id.button_back)).setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    hideKeyboard();
                    // Finishing here keeps the RESULT_CANCELED set in the holder's constructor.
                    finish();
                }});
        }

    }

    /**
     * Created in onCreate; the callbacks below check it for null before use.
     */
    public ContractFilterHolder holder = null;

    /**
     * Runs after the base-class searches queued in onCreate; the load leads to parseContent and
     * then onContentLoaded.
     */
    @Override
    public void onSearchesFinished() {
        // 絞り込み条件の取得URLを読み込む
        startLoad(R.string.url_sfa_report_filter,null);
    }

    /**
     * The layout is built only when a holder exists and the status code is accepted.
     */
    @Override
    public void onContentLoaded(int res) {
        // ステータス処理に成功した場合のみレイアウト処理を行う
        if(holder != null && holder.handleStatus(res)) {
            holder.showContent();
        }
    }

    /**
     * Without a holder the stream is not read and -1 is returned.
     */
    @Override
    public int parseContent(InputStream stream) {
        if(holder != null) {
            return holder.parseResponse(stream);
        } else {
            return -1;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if(intent != null) {
            switch(requestCode) {
                case 10:
                    // The picker's search condition is kept even when the picker did not return
                    // RESULT_OK, so the next open starts from it.
                    if(intent.getSerializableExtra("Filter") != null) {
                        customerResult = (SearchCondition) intent.getSerializableExtra("Filter");
                    }
                    if(resultCode == RESULT_OK) {
                        String customerId = intent.getStringExtra("CustomerId");
                        String customerName = intent.getStringExtra("CustomerName");
                        // A customer is applied only when both id and name are non-empty.
                        if(customerId != null && customerId.equals("") == false && customerName != null && customerName.equals("") == false) {
                            //レイアウトの変更
                            if(holder != null) {
                                holder.setCustomer(customerId, customerName);
                            }
                        }
                    }
                    break;
                case 11:
                    if(intent.getSerializableExtra("Filter") != null) {
                        managerResult = (SearchCondition) intent.getSerializableExtra("Filter");
                    }
                    if(resultCode == RESULT_OK) {
                        String managerId = intent.getStringExtra("ManagerId");
                        String managerName = intent.getStringExtra("ManagerName");
                        String customerId = intent.getStringExtra("CustomerId");
                        String customerName = intent.getStringExtra("CustomerName");
                        // The manager pick is applied only when manager and customer ids and names
                        // are all non-empty, though setManager stores only the manager.
                        if(managerId != null && managerId.equals("") == false && managerName != null && managerName.equals("") == false && customerId != null && customerId.equals("") == false && customerName != null && customerName.equals("") == false) {
                            //レイアウトの変更
                            if(holder != null) {
                                holder.setManager(managerId, managerName, customerId, customerName);
                            }
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // With no libCommon the screen skips creating the holder and starting searches.
        if (libCommon == null) {
            return;
        }

        // A holder already present is kept rather than replaced.
        if(holder == null) {
            holder = new ContractFilterHolder(this);
        }
        // Modes 3 and 4 are queued before startSearches so the base class runs both before
        // onSearchesFinished.
        pendingModes.add(3);
        pendingModes.add(4);
        startSearches();
    }
}
