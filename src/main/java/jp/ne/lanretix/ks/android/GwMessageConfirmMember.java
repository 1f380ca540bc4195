/*
 * Shows the members of a message group from a record set passed in the Intent, lets the user tick
 * members and delete the ticked ones, and returns the record set to the caller. onCreate stores
 * the session in a static field and, if it is present, has MemberHelper build the screen. Each
 * record's "Entry" value is a string flag: ticking a member sets it to "false", and Delete removes
 * those records, rebuilds the visible list and writes the result back into the holder. Select and
 * Complete both return RESULT_CANCELED with the holder; Complete adds CompleteFlag.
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

public class GwMessageConfirmMember extends Activity {
	private static LoginSession libCommon = null;
	private static PageInfo viewSettings = null;
	private MemberHelper helper = null;
	private String projectName = "";
	/**
	 * The record holder passed in by the caller; Delete writes filtered records into it, and both
	 * exit buttons return it.
	 */
	private RecordHolder entryList = null;

	private static RecordHolder getEntryList(GwMessageConfirmMember obj){
		return obj.entryList;
	}

	private static String getProjectName(GwMessageConfirmMember obj){
		return obj.projectName;
	}

    private static LoginSession getLibCommon(){
    	return GwMessageConfirmMember.libCommon;
    }

    /**
     * Takes up any session returned by a child activity, and runs the logout path only when the
     * child set LogoutFlag.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
  
    	boolean errorFlag = false;
    	String errorMessage = "";
    	if (intent != null) {
    		LoginSession reloadLibCommon = (LoginSession)intent.getSerializableExtra("LibCommon");
    		if (reloadLibCommon != null) {
    			libCommon = reloadLibCommon;
    		}
    		if (intent.getCharSequenceExtra("ErrorMsg") != null) {
    			errorMessage = intent.getCharSequenceExtra("ErrorMsg").toString();
    		}
    		errorFlag = intent.getBooleanExtra("LogoutFlag", false);
    	}
    	
    	if (helper != null && errorFlag) {
    		helper.showErrorDialog(errorMessage);
   		}
    }
    
    @Override
    public void onCreate(Bundle icicle) {
    	super.onCreate(icicle);

    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.noview);

    	Intent libIntent = this.getIntent();
    	libCommon = (LoginSession)libIntent.getSerializableExtra("LibCommon");

    	if (viewSettings == null){
    		viewSettings = new PageInfo(0,0,0);
    	}

    	this.entryList = (RecordHolder)libIntent.getSerializableExtra("EntryList");
    	this.projectName = libIntent.getStringExtra("ProjectName");
    	// A missing group name becomes empty text.
    	if (projectName == null) projectName = "";
    	// The helper is created before the session check, so its default result is in place; when
    	// there is no session, the static logout call below replaces that result and the screen is
    	// not built.
    	if (helper == null) {
    		helper = new MemberHelper(this);
    	}
    	if (libCommon == null) {
    		LoginSession.setLogoutResult(this, null, getText(R.string.emsg_0002).toString());
    		return;
    	}

    	helper.buildScreen();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.basis_noreload, menu);
    	
    	return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch(item.getItemId()){
		case R.id.menu_logout:
			if (helper != null) {
				libCommon.saveSsoCookie(helper.activity, "");
				libCommon.saveSsoDomain(helper.activity, "");
				helper.showErrorDialog("");
			}
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * メッセージ送信のメンバー選択のヘルパークラス
	 */
	private class MemberHelper {
		private Activity activity = null;
		private ListView listView = null;
		private List<Map<String, String>> entryData = null;
		private CheckableListAdapter adapter = null;
		private List<CheckableItem> memberItems = null;

		/**
		 * The default result carries no EntryList, so leaving by Back gives the caller no record
		 * set.
		 */
		public MemberHelper(Activity activity) {
			this.activity = activity;

			Intent intent = new Intent();
			intent.putExtra("LogoutFlag", false);
			intent.putExtra("ErrorMsg", "");
			intent.putExtra("LibCommon", getLibCommon());
			activity.setResult(RESULT_CANCELED, intent);
		}

		/**
		 * エラーダイアログ表示処理
		 */
		private void showErrorDialog(String message){
			getLibCommon().clearAllSessionData(activity);
			getLibCommon().setLogoutResult(activity, getLibCommon(), message);
		}

		// 参加者リストをそのまま返して画面を閉じる
		private void bindSelectButton(){
			Button button = (Button)activity.findViewById(R.id.gw_message_confirmmember_select);
			button.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent();
					intent.putExtra("LogoutFlag", false);
					intent.putExtra("ErrorMsg", "");
					intent.putExtra("LibCommon", getLibCommon());
					//戻すだけ
					intent.putExtra("EntryList", getEntryList(GwMessageConfirmMember.this));
					activity.setResult(RESULT_CANCELED, intent);

					//このクラスを解放
					finish();
				}
			});
		}

		// 完了フラグを付けて、ここを閉じて前の画面に戻る
		private void bindCompleteButton(){
			Button button = (Button)activity.findViewById(R.id.gw_message_confirmmember_complete);
			button.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent();
					intent.putExtra("LogoutFlag", false);
					intent.putExtra("ErrorMsg", "");
					intent.putExtra("LibCommon", getLibCommon());
					intent.putExtra("EntryList", getEntryList(GwMessageConfirmMember.this));
					// Identical to Select except for CompleteFlag set to true.
					intent.putExtra("CompleteFlag",true);
					activity.setResult(RESULT_CANCELED, intent);

					//クラスを解放
					finish();
				}
			});
		}

		/**
		 * memberItems is rebuilt in place because the adapter holds that same list;
		 * notifyDataSetChanged then redraws it.
		 */
		private void bindDeleteButton(){
			Button button = (Button)activity.findViewById(R.id.gw_message_confirmmember_delete);
			button.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View arg0) {

					//Entryのdeleteを行って、再度リストを作る
					CheckableItem item = null;
					//エントリーをクリア
					memberItems.clear();

					// count is decremented after a removal so the record that shifts into the same
					// index is still checked. Example: Entry values [false,false,true] remove
					// index 0 twice and keep the third record as the only item.
					for (int count = 0; count < entryData.size(); count++) {
						if (entryData.get(count).get("Entry").equals("false")) {
							//エントリーがfalseの場合は、削除
							entryData.remove(count);
							count--;
						} else {
							//エントリーがtrueのものは、エントリーに追加
							item = new CheckableItem();
							item.setText(entryData.get(count).get("Name"));
							item.setChecked(false);
							memberItems.add(item);
						}
					}

					//変更を保存
					adapter.notifyDataSetChanged();	// ここでもリストは参照渡し
					// The filtered records go back into the holder, and entryData is reloaded from
					// it with copyRecords, the same way setupMemberList loads it.
					getEntryList(GwMessageConfirmMember.this).setRecords(entryData);
					entryData = getEntryList(GwMessageConfirmMember.this).copyRecords();

					// When no members remain, both separator lines are hidden.
					if (memberItems.size() == 0){
						//メンバーがいなくなったら区切り線を非表示
						View lineView1 = (View)activity.findViewById(R.id.gw_message_confirmmember_line1);
						View lineView2 = (View)activity.findViewById(R.id.gw_message_confirmmember_line2);
						lineView1.setVisibility(View.GONE);
						lineView2.setVisibility(View.GONE);
					}


				}
			});
		}

		private void setupMemberList(){
			listView = (ListView)activity.findViewById(R.id.gw_message_confirmmember_entrylist);
			CheckableItem item = null;
			// entryData and memberItems are filled in the same order, so a list position indexes
			// both; the click handler relies on this.
			entryData = getEntryList(GwMessageConfirmMember.this).copyRecords();

			memberItems = new ArrayList<CheckableItem>();
			for (int countItem = 0; countItem < entryData.size(); countItem++) {
				item = new CheckableItem();
				item.setText(entryData.get(countItem).get("Name"));
				item.setChecked(false);
				memberItems.add(item);
			}

			adapter = new CheckableListAdapter(
			activity,
			R.layout.gw_message_confirm_member_list,
			R.id.gw_message_confirmmember_checktextview,
			memberItems);

			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					CheckedTextView checkTextView = (CheckedTextView)view;
					// status is the state before the toggle. Ticking a row stores Entry "false"
					// (marked for deletion), and unticking it stores "true".
					boolean status = checkTextView.isChecked();
					checkTextView.setChecked(!status);
					//切り替えEntryを反映させる（チェックされたものはEntry=false）
					entryData.get(position).put("Entry", String.valueOf(status));
				}
			});
		}

		/**
		 * メンバー確認画面の作成
		 */
		private void buildScreen() {
			// The content view must be set first, because every bind method below looks up views
			// in it.
			activity.setContentView(R.layout.gw_message_confirm_member);
			getLibCommon().setNaviContents(
				activity,
				BitmapFactory.decodeResource(getResources(), R.drawable.icon_gw_message),
				getResources().getText(R.string.gw_message_selectmember).toString(),
			4);
			
			getLibCommon().setNaviListeners(this.activity, new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The home button always goes to GwHome, with CLEAR_TOP.
					Intent intent = new Intent(GwMessageConfirmMember.this, GwHome.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					getLibCommon().startActivityForResultChecked(activity, intent, 0, true);

				}
			}, null);

			//グループ名
			bindGroupName();

			bindCompleteButton();
			bindSelectButton();
			bindDeleteButton();


			//リスト作成
			setupMemberList();
		}

		private void bindGroupName(){
			TextView textView = (TextView)activity.findViewById(R.id.gw_message_confirmmember_groupname);
			textView.setText(getProjectName(GwMessageConfirmMember.this));
		}

	}
}
