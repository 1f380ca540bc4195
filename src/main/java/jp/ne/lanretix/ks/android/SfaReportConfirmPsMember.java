/*
 * Lets the user review a project's entry list, tick entries and delete them, then return the
 * possibly shortened list to the calling screen. onCreate reads the session, the RecordHolder of
 * entries and the project name from the intent, creates PsMemberHelper, then builds the page or
 * shows the error page. The helper keeps a working list of entry maps, entries, and a matching
 * list of CheckableItem rows, items, built from it. Ticking a row writes into entries, and the
 * delete button rebuilds both lists and writes entries back to the shared holder. The complete and
 * select buttons both finish the screen and return that holder, but only complete adds
 * CompleteFlag.
 */
package jp.ne.lanretix.ks.android;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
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

import app.form.LoginSession;
import app.list.CheckableItem;
import app.list.CheckableListAdapter;
import page.PageInfo;
import app.xml.RecordHolder;

/**
 * メンバー確認画面
 *
 */
public class SfaReportConfirmPsMember extends Activity {

	/**
	 * Created once in onCreate; its constructor sets the default result returned to the caller.
	 */
	public PsMemberHelper helper = null;

	/** ユーザ確認 */
	public static LoginSession commonInfo = null;

	/** ページ遷移 */
	public static PageInfo sessionState = null;
	//プロジェクト名
	public String projectName = "";
	//エントリーリスト
	public RecordHolder entryList = null;


	/**
	 * 戻るボタン制御
	 */
	@Override
	public void onActivityResult(final int requestCode,
			final int resultCode, Intent data) {

		boolean isLogout = false;		//ログアウトフラグ
		String errorMessage = "";		//エラーメッセージ

		// A returned session replaces the static one only when present; a null data intent means
		// no logout, so nothing happens.
		if (data != null) {
			LoginSession libCommon = (LoginSession) data
					.getSerializableExtra("LibCommon");
			if (libCommon != null) {
				commonInfo = libCommon;
			}
			if (data.getCharSequenceExtra("ErrorMsg") != null) {
				errorMessage = data.getCharSequenceExtra("ErrorMsg").toString();
			}
			isLogout = data.getBooleanExtra("LogoutFlag", false);
		}

		// Only a logout reported by the returning screen leads to the error page, carrying its
		// message or an empty one.
		if (helper != null && isLogout == true) {
			helper.showErrorPage(errorMessage);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// コンテント設定
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.noview);

		// 前画面から受け取ったパラメータの格納
		final Intent intent = getIntent();
		// ログインセッション
		commonInfo = (LoginSession) intent
				.getSerializableExtra("LibCommon");

		if (sessionState == null) {
		    sessionState = new PageInfo(0, 0, 0);
		}

		//エントリーリストを受け取る
		entryList = (RecordHolder) intent.getSerializableExtra("EntryList");
		// entryList is used without a null check, and bindEntryList calls copyRecords on it, so
		// the caller must pass EntryList.
		projectName = intent.getStringExtra("ProjectName");

		//null対策
		if (projectName == null) {
		    // An empty name keeps the group label blank instead of passing null to setText.
		    projectName = "";
		}

		// The helper is created after commonInfo is read because its constructor places that
		// session in the default result.
		if (helper == null) {
			helper = new PsMemberHelper(this);
		}

		if (commonInfo == null) {
			// エラー表示
		    helper.showErrorPage(getText(R.string.emsg_0002).toString());

		} else {
		    helper.buildPage();
		}

	}

	/**
	 * オプションメニュー生成時の処理
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);

		//メニューを生成します。
		final MenuInflater inflater = this.getMenuInflater();
		//メニュータグのをXMLリソースを利用して、メニューを生成します。
		inflater.inflate(R.menu.basis_noreload, menu);

		return true;
	}

	/**
	 * オプションメニュー選択時の処理
	 * @param item 選択メニュー
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		final int itemId = item.getItemId();

		//ログアウトメニュー選択時
		if (itemId == R.id.menu_logout) {
			//クッキーをクリアする
			if (helper != null) {
				// The stored sign-on cookie and domain are blanked before showErrorPage clears the
				// session.
				commonInfo.saveSsoCookie(
						helper.activity,
						"");
				commonInfo.saveSsoDomain(
						helper.activity,
						"");

				helper.showErrorPage("");
			}

		}

		// true is returned for every item, not only for logout.
		return true;
	}

	///////////////////////////////////
	// ゲットメソッド
	public static LoginSession getCommonInfo() {
		return commonInfo;
	}

	/**
	 * These getters take the activity because the two values belong to an instance; the helper
	 * passes SfaReportConfirmPsMember.this.
	 */
	public static String getProjectName(final SfaReportConfirmPsMember soPtr) {
		return soPtr.projectName;
	}

	public static RecordHolder getEntryList(final SfaReportConfirmPsMember soPtr) {
		return soPtr.entryList;
	}

	/**
	 * ヘルパー
	 *
	 */
	public class PsMemberHelper {

		/** 最初に出てくるアクティビティ */
		public Activity activity = null;

		//エントリー一覧ビュー
		public ListView entryListView = null;
		//エントリーリスト
		public List<Map<String, String>> entries = null;
		//アダプタ
		public CheckableListAdapter adapter = null;
		//アイテムリスト
		public List<CheckableItem> items = null;

		/**
		 * コンストラクタ
		 *
		 * @param activity　アクティビティ
		 */
		public PsMemberHelper(final Activity activity) {

			this.activity = activity;

			// A cancelled result without EntryList or CompleteFlag is set up front, so leaving
			// with the back key returns only the session.
			Intent returnParam = new Intent();

			//エラーメッセージの取得
			returnParam.putExtra("LogoutFlag", false);
			returnParam.putExtra("ErrorMsg", "");

			// ログインセッション
			returnParam.putExtra("LibCommon", commonInfo);

			activity.setResult(Activity.RESULT_CANCELED, returnParam);
		}

		/**
		 * 表示
		 */
		public final void buildPage() {

			activity.setContentView(R.layout.sfa_report_confirm_psmember);

			//ナビゲーション部分の初期化
			final Resources resources = this.activity.getResources();
			final Bitmap titleIcon = BitmapFactory.decodeResource(
					resources, R.drawable.icon_sfa_report);
			// The title text comes from the outer activity's resources, which is the same activity
			// the helper was given in onCreate.
			final CharSequence title = getResources().getText(R.string.sfa_report_selectpsmember);

			getCommonInfo().setNaviContents(activity, titleIcon, title.toString(), 4);

			//SFA共通ホームのリスナー作成
			final View.OnClickListener homeListener =  new View.OnClickListener() {
				@Override
				public void onClick(final View arg0) {
					// CLEAR_TOP brings an existing home screen to the front and closes the screens
					// above it in the back stack.
					final Intent intent = new Intent(SfaReportConfirmPsMember.this, SfaHome.class);
					//画面遷移
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					getCommonInfo().startActivityForResultChecked(
							activity, intent, 0, true);
				}
			};

			// Only the home listener is installed; the second slot is passed null.
			getCommonInfo().setNaviListeners(activity,homeListener, null);

			//グループ名
			bindGroupName();

			//完了
			bindCompleteButton();

			//選択
			bindSelectButton();

			//削除
			bindDeleteButton();

			//エントリーリスト
			bindEntryList();

		}

		/**
		 * エントリーリスト
		 */
		public final void bindEntryList() {

			entryListView = (ListView) activity.findViewById(R.id.sfa_report_confirmpsmember_entrylist);

			//形式変換
			entries = getEntryList(SfaReportConfirmPsMember.this).copyRecords();

			// entries is a working list taken from the holder with copyRecords, so ticks change
			// only that list until the delete button writes it back; each row starts unticked and
			// shows the record's Name value.
			items = new ArrayList<CheckableItem>();

			for(int i = 0; i < entries.size(); i++) {
				CheckableItem item = new CheckableItem();
				item.setText(entries.get(i).get("Name"));
				item.setChecked(false);

				items.add(item);

			}
			adapter = new CheckableListAdapter(activity,
														   R.layout.sfa_report_confirm_psmember_list,
														   R.id.sfa_report_confirmpsmember_checktextview,
														   items);
			entryListView.setAdapter(adapter);
			//エントリーイベントの作成
			entryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {

					// The tick is toggled on the row view only; the CheckableItem behind the row
					// keeps its false state.
					final CheckedTextView text = (CheckedTextView)view;
					// Entry stores the opposite of the tick: ticking a row writes "false", which
					// marks it for deletion, and unticking writes "true". The list position is
					// used as the index, so rows and entries must stay in the same order.
					boolean isCheck = !text.isChecked();
					text.setChecked(isCheck);

					//エントリーの値を変える
					entries.get(position).put("Entry", String.valueOf(!isCheck));

				}
			});

		}
		/**
		 * オブジェクトがNullの時に専用のエラーページを表示します。
		 * @param errorMessage String エラーメッセージ
		 */
		public final void showErrorPage(String errorMessage) {
			// ログイン情報を消去
            if (commonInfo == null) {
                LoginSession.setLogoutResult(activity, null, errorMessage);
                return;
            }
            commonInfo.clearAllSessionData(activity);

            // エラーページを表示
			commonInfo.setLogoutResult(activity, commonInfo, errorMessage);
		}

		/**
		 * 削除
		 */
		public final void bindDeleteButton() {

			final Button button = (Button) activity.findViewById(R.id.sfa_report_confirmpsmember_delete);

			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View view) {

					//アイテムリストを削除する
					items.clear();

                    // Records whose Entry is "false" are removed, and i is stepped back so the
                    // index the next record shifted into is checked again; the loop expects every
                    // record to hold an Entry value. Example: with A true, B false and C false, A
                    // is kept at i=0, B is removed at i=1, then C is found at i=1 and removed,
                    // leaving one record and one unticked row.
                    for (int i = 0; i < entries.size(); i++) {
                        String entry = entries.get(i).get("Entry");
                        //チェックがついているものはリストから削除する
                        if(entry.equals("false")) {
                            entries.remove(i);
                            i--;
                        } else {
                            CheckableItem item = new CheckableItem();
                            item.setText(entries.get(i).get("Name"));
                            item.setChecked(false);
                            //アイテムリストに追加
                            items.add(item);
                        }
                    }
                    // items was cleared and refilled in place, so the list handed to the adapter
                    // is the one that changed.
                    adapter.notifyDataSetChanged();

                    //呼び出し元に返す用のエントリーリストも変更する
                    getEntryList(SfaReportConfirmPsMember.this).setRecords(entries);
                    //コピーを作成しておく
                    entries = getEntryList(SfaReportConfirmPsMember.this).copyRecords();


                    //リストに一件も無い場合のみ表示消す

                    if (items.size() == 0) {
                        // The two separator lines are hidden only when no rows remain, and nothing
                        // on this screen shows them again.
                        View line1 = activity.findViewById(R.id.sfa_report_confirmpsmember_line1);
                        View line2 = activity.findViewById(R.id.sfa_report_confirmpsmember_line2);

                        line1.setVisibility(View.GONE);
                        line2.setVisibility(View.GONE);
                    }
				}
			});
		}

		/**
		 * 完了
		 */
		public final void bindCompleteButton() {

			final Button button = (Button) activity.findViewById(R.id.sfa_report_confirmpsmember_complete);

			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View view) {

					// Returns the holder with any deletions already written back; CompleteFlag
					// true is the only extra that sets this result apart from the select button's.
					Intent returnParam = new Intent();

					//エラーメッセージの取得
					returnParam.putExtra("LogoutFlag", false);
					returnParam.putExtra("ErrorMsg", "");
					returnParam.putExtra("LibCommon", commonInfo);
					returnParam.putExtra("EntryList", getEntryList(SfaReportConfirmPsMember.this));
					returnParam.putExtra("CompleteFlag", true);
					// Both buttons report RESULT_CANCELED, so the caller has to tell them apart by
					// their extras.
					activity.setResult(Activity.RESULT_CANCELED, returnParam);
					activity.finish();

				}
			});
		}

		/**
		 * 選択
		 */
		public final void bindSelectButton() {

			final Button button = (Button) activity.findViewById(R.id.sfa_report_confirmpsmember_select);

			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View view) {

					// This is the same result as the complete button's but without CompleteFlag.
					Intent returnParam = new Intent();

					//エラーメッセージの取得
					returnParam.putExtra("LogoutFlag", false);
					returnParam.putExtra("ErrorMsg", "");
					returnParam.putExtra("LibCommon", commonInfo);
					returnParam.putExtra("EntryList", getEntryList(SfaReportConfirmPsMember.this));


					activity.setResult(Activity.RESULT_CANCELED, returnParam);
					activity.finish();
				}
			});
		}

		/**
		 * グループ
		 */
		public final void bindGroupName() {

			TextView textView = (TextView)activity.findViewById(R.id.sfa_report_confirmpsmember_groupname);
			// Shows the project name read in onCreate, which is empty when none was passed.
			textView.setText(getProjectName(SfaReportConfirmPsMember.this));

		}
	}


}//end of class
