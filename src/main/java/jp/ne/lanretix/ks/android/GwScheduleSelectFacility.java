/*
 * Fetches a paged, searchable list of facilities in one facility group from a server and shows
 * them in a list, marking those already in the entry list, then hands that entry list to a
 * confirmation screen. onCreate reads the caller's extras, sets page 1 and calls the controller's
 * loadFacilities, which cancels any running loader and starts a new FacilityListLoader. The loader
 * fetches in the background and calls the controller's parseResponse to turn the stream into a
 * result code; on the UI thread handleResultCode decides whether setupView builds the screen. Both
 * inner classes share the activity's fields: the static libCommon and sessionInfo, entryList, the
 * group id and name, loadTask and controller. onActivityResult takes back the updated entry list
 * from the confirmation screen and refreshes the marks, or finishes with RESULT_OK when the
 * completion flag is set.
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
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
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
import app.event.ProgressDialog;
import app.list.TitleMessageAdapter;
import app.list.TitledMessageItem;
import page.PageInfo;
import androidx.core.content.res.ResourcesCompat;
import app.xml.FacilityListResponse;
import app.xml.Member;
import app.xml.RecordHolder;

//--------------------------------------------------------------------------------------------------
// 施設名選択クラス定義＜START＞
//--------------------------------------------------------------------------------------------------
public class GwScheduleSelectFacility  extends Activity{

	//--------------------------------------------------------------------------------------------------
	// 施設リスト取得インナータスククラス
	//--------------------------------------------------------------------------------------------------
	@SuppressLint("StaticFieldLeak")
	public class FacilityListLoader extends AsyncTask<String,Integer,Integer> {

		public Activity mActivity;						// Activity
		public String mUrl;								// URL
		public ProgressDialog mProgressDialog = null;	// 通信中ダイアログ
		/**
		 * Set to false by onCancelled; onPostExecute handles the result and dismisses the dialog
		 * only while this is still true.
		 */
		public boolean mContinue = true;				// 処理継続フラグ


		// コンストラクタ
		public FacilityListLoader(Activity activity, String url){

			mActivity = activity;
			mUrl = url;
		}

		@Override
		public Integer doInBackground(String... params) {

			// packing parameters of data
			LinkedHashMap<String,String> urlParams = new LinkedHashMap<>();
			// The params must arrive as facility group id, page, search string, which is the order
			// of the execute call in loadFacilities; the LinkedHashMap keeps that order in the
			// request.
			urlParams.put("facility_group_id", params[0]);
			urlParams.put("page", params[1]);
			urlParams.put("search_string", params[2]);

			// invoke url
			InputStream stream = getLibCommon().fetchStreamWithRetry(mActivity, getSessionInfo(), mUrl, urlParams, 3);

			// parser of xml stream
			int result = -1;
			// If there is no controller, result stays -1, the code handleResultCode turns into an
			// error page.
			if(controller != null){
				// parseResponse also closes the stream, so it is fully read before the session is
				// disconnected on the next line.
				result = controller.parseResponse(stream);
			}
			getSessionInfo().disconnect();
			return result;
		}

		@Override
		public void onPostExecute(Integer result){

			// handler of result
			if(mContinue == true){
				if(controller != null){
					// setupView runs only when handleResultCode returns true; the dialog is
					// dismissed afterwards in either case.
					if(controller.handleResultCode(result) == true){
						controller.setupView();
					}
				}
				if(mProgressDialog != null){
					mProgressDialog.dismiss();
				}
			}
		}

		/**
		 * Reached after cancel(true) from loadFacilities or the back key; it clears mContinue so a
		 * late result is not applied.
		 */
		@Override
		public void onCancelled(){

			// cancel progress dialog
			mContinue = false;
			if(mProgressDialog != null){
				mProgressDialog.dismiss();
			}
		}

		@Override
		public void onPreExecute(){

			// show pregress dialog
			mProgressDialog = new ProgressDialog(mActivity);
			mProgressDialog.setMessage(getText(R.string.msg_nowloading).toString());
			mProgressDialog.show();			
		}
	}

	//--------------------------------------------------------------------------------------------------
	// 施設リストコントローラークラス
	//--------------------------------------------------------------------------------------------------
	public class FacilityListController{

		public Activity activity;						// Activityクラス
		public String facilityListUrl = null;			// 施設リスト取得URL
		/**
		 * Kept as a string and parsed with a default of 0 wherever it is used as a number.
		 */
		public String page = "";						// 表示ページ
		public String errorMessage = "";				// エラーメッセージ
		public String searchText = "";					// 検索文字列
		/**
		 * parseResponse sets this to null and replaces it only for codes it parses as a list, so
		 * null tells setupView that the fetch failed.
		 */
		public FacilityListResponse result = new FacilityListResponse();		// 施設リスト取得レスポンス
		public TitleMessageAdapter adapter = null;		//  リストビューアダプターリスト
		/**
		 * Filled by buildFacilityList and re-marked in place by refreshSelection.
		 */
		public List<TitledMessageItem> facilities = null;
		
		// ページ送りボタンのリスナー
		public class PageNavListener implements View.OnClickListener{

			public boolean previous;

			// コンストラクタ
			public PageNavListener(boolean previous){

				this.previous = previous;
			}

			// イベント処理
			public void onClick(View view){

				// 表示ページの再設定
				int page = getLibCommon().parseIntOrDefault(getPage(),0);
				if(previous){
					if(page > 1){
						page--;
					}
				}
				else{
					if(page > 0){
						page++;
					}
				}
				// Reloading ends in setupView, which replaces the whole content view, so the list,
				// header and footer are built again.
				setPage(String.valueOf(page));
				
				// 再読み込み実行
				loadFacilities();
			}
		}

		// コンストラクタ
		public FacilityListController(Activity activity){

			// Activityクラス退避
			this.activity = activity;

			// 戻り値の設定
			Intent result = new Intent();
			// A default canceled result, so leaving by cancel or back returns this unless
			// showError or the completion path in onActivityResult sets another.
			result.putExtra("LogoutFlag", false);
			result.putExtra("ErrorMsg", "");
			result.putExtra("LibCommon", getLibCommon());
			activity.setResult(RESULT_CANCELED,result);
		}

		// 次ページ用フッターの作成
		@SuppressLint("InflateParams")
		public final View createNextFooter(){

			LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			View footer = inflater.inflate(R.layout.common_footer, null);

			Button btn = (Button)footer.findViewById(R.id.btn_footer);
			btn.setText("次の設備");
			// false makes the listener move to the next page.
			btn.setOnClickListener(new PageNavListener(false));

			return footer;
		}

		// 前ページ用ヘッダーの作成
		@SuppressLint("InflateParams")
		public final View createPrevHeader(){

			LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			View header = inflater.inflate(R.layout.common_header, null);

			Button btn = (Button)header.findViewById(R.id.btn_header);
			btn.setText("前の設備");
			// true makes the listener move to the previous page.
			btn.setOnClickListener(new PageNavListener(true));

			return header;
		}

		public String getPage(){

			return page;
		}
		public void setPage(String page){

			this.page = page;
		}
		
		private void assignSearchText(String searchText){
			
			this.searchText = searchText;
		}
		
		// 確認ボタンの設定
		public final void setupConfirmButton(){

			// Also called from onActivityResult, so visibility follows changes to the entry list
			// made on the confirmation screen.
			Button btn = (Button) activity.findViewById(R.id.gw_schedule_selectfacility_confirm);
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					Intent intent = new Intent(GwScheduleSelectFacility.this, GwScheduleConfirmFacility.class);
					intent.putExtra("LibCommon", getLibCommon());
					intent.putExtra("EntryList", entryList);
					intent.putExtra("FacilityGroupName",facilityGroupName);
					getLibCommon().startActivityForResultChecked(activity, intent, 0, false);
				}
			});

			// 登録対象の有無による表示制御
			if(entryList != null && entryList.getRecordCount() > 0){
				btn.setVisibility(View.VISIBLE);
			}
			else{
				btn.setVisibility(View.GONE);
			}
		}

		// 戻るボタンの設定
		public final void setupCancelButton(){

			Button btn = (Button) activity.findViewById(R.id.gw_schedule_selectfacility_cancel);
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					finish();
				}
			});
		}

		// 検索ボタンの設定
		public final void setupSearchButton(){

			Button btn = (Button) activity.findViewById(R.id.gw_schedule_selectfacility_search);
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					// 入力された検索キーを保持
					EditText edit = (EditText) activity.findViewById(R.id.gw_schedule_selectfacility_search_edit);
					// Kept in the controller because setupView replaces the layout;
					// setupSearchText writes it back into the new field.
					assignSearchText(edit.getText().toString());
					// A new search drops the old list and starts again from page 1.
					result.clearFacilities();
					FacilityListController.this.setPage("1");

					// 非同期読み込みを開始する
					loadFacilities();
				}
			});
		}

		// 施設情報を非同期で読み込み
		public final void loadFacilities(){
			
			// セッションチェック
			if(getLibCommon().isLoggedOut(activity) != 0){
				// ログイン画面に処理返却
				showError("");
				return;
			}
				
			// Cancels the previous loader so only the latest request can build the screen.
			if (getLoadTask() != null) {
				getLoadTask().cancel(true);
			}
			setLoadTask(null);

			// リクエストを発行
			facilityListUrl = getLibCommon().buildUrl(activity.getText(R.string.url_gw_schedule_getfacilitylist).toString());
			setLoadTask(new FacilityListLoader(activity, facilityListUrl));
			getLoadTask().execute(facilityGroupId, getPage(),searchText);	// 引数順番に注意
		}

		// 施設情報取得用非同期クラスのコールバック（レスポンスコード）
		public final int parseResponse(InputStream stream){

			// parse response
			int mappedCode = getLibCommon().mapResultCode(activity, getLibCommon().getResultCode());

			this.result = null;
			if(stream != null){
				// For codes 2, 10 and 7 the body holds only a message, which goes to errorMessage
				// while result stays null.
				switch(mappedCode){
					case 2:
					case 10:
					case 7:
						XmlParser parser = new XmlParser();
						errorMessage = getLibCommon().urlDecode(parser.parseText(stream,"UTF-8","result","message"));
						break;
					default:
						this.result = new FacilityListResponse();
						// A failed parse turns the code into -1, the generic error case in
						// handleResultCode.
						if(this.result.parse(getLibCommon(),stream) == false){
							mappedCode = -1;
						}
						break;
				}
			}
			else{
				// A null stream also gives -1, so a failed fetch shows the error page.
				mappedCode = -1;
			}

			// close resource
			if(stream != null){
				try {
					stream.close();
				}
				catch(IOException e){
					e.printStackTrace();
				}
			}

			return mappedCode;
		}

		// 施設情報取得用非同期クラスのコールバック（処理終了）
		public final boolean handleResultCode(int result){

			// Trace: code 2 or 10 falls to the default and returns true, so setupView finds result
			// null and shows the error page with errorMessage.
			boolean flag = false;

			switch(result){
				case -1:
					getLibCommon().showErrorPage(activity, getLibCommon().getResultCode(), getText(R.string.emsg_0000).toString(),getText(R.string.emsg_1001).toString());
					flag=false;
					break;
				case 4:
					// Code 4 returns to the login screen with the emsg_0002 text; code 7 does the
					// same with the server's message.
					showError(getText(R.string.emsg_0002).toString());
					flag=false;
					break;
				case 7:
					showError(errorMessage);
					flag=false;
					break;
				case 8:
					// セッションエラー
					getLibCommon().showErrorPage(activity, getLibCommon().getResultCode(), getText(R.string.emsg_0000).toString(), getText(R.string.emsg_1000).toString());
					flag=false;
					break;
				default:
					flag=true;
					break;
			}
			return flag;
		}

		// セッションを削除してログイン画面に処理返却
		public final void showError(String message){

			// セッション削除
			if (getLibCommon() == null) {
				LoginSession.setLogoutResult(activity, null, message);
				return;
			}
			getLibCommon().clearAllSessionData(activity);

			// ログイン画面に処理返却
			getLibCommon().setLogoutResult(activity, getLibCommon(), message);
		}

		// 施設リストを作成する
		public final void buildFacilityList(){

			facilities = new ArrayList<>();

			for(Member user : result.getFacilities()) {

				// Null members and members with an empty name get no list row.
				if (user == null){
					continue;
				}
				String userName = user.getName();
				if (userName.equals("")) {
					continue;
				}
				TitledMessageItem item = new TitledMessageItem();
				String userId = user.getId();
				// The id goes in the help text; the click listener and refreshSelection read it
				// back to match entry records.
				item.setHelpText(userId);
				item.setTitle(user.getName());

				boolean isContain = false;

				// A row is marked only if some record has the same FacilityId and Entry equal to
				// "true".
				for (Map<String, String> record : getEntryList().getRecords()) {
					String facilityId = record.get("FacilityId");
					String entry = record.get("Entry");
					if (facilityId.equals(userId)) {
						if (entry.equals("true")) {
							isContain = true;
							break;
						}
					}
				}

				// 選択されているユーザーは後ろにマークをつける
				String checked = "";

				if (isContain) {
					checked = getString(R.string.common_selected);
				}
				item.setMessage(checked);
				facilities.add(item);
			}
		}

		// リスト画面の設定
		public final void setupListView(){

			// リストビューアダプター
			adapter = new TitleMessageAdapter(activity, R.layout.gw_schedule_select_facility_list, R.id.gw_schedule_selectfacility_selectlistname,R.id.gw_schedule_selectfacility_selectlistselect, facilities);
			ListView view = (ListView)activity.findViewById(R.id.gw_schedule_selectfacility_entrylist);

			// ページ送りの設定
			int page = getLibCommon().parseIntOrDefault(getPage(),0);
			// The previous header appears only after page 1, and the next footer only when the
			// response reports more pages.
			if(page > 1){
				view.addHeaderView(createPrevHeader());
			}
			if(result.hasNextPage()){
				view.addFooterView(createNextFooter());
			}
			view.setAdapter(adapter);

			// 選択時の挙動を指定
			view.setSelector(new PaintDrawable(ResourcesCompat.getColor(getResources(), R.color.darkgray, null)));
			view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					// クリックされた施設の情報を取得
					ListView listView = (ListView) parent;
					// getItemAtPosition takes the position including any header view, so it
					// returns the clicked facility item.
					TitledMessageItem item = (TitledMessageItem) listView.getItemAtPosition(position);
					String userId = item.getHelpText();
					String userName = item.getTitle();

					// 登録済みか判定する
					boolean isContain = false;
					// Any record with the same id counts here, whatever its Entry value, unlike
					// the marking in buildFacilityList.
					for(int i = 0; i < getEntryList().getRecordCount(); i++)
					{
						Map<String,String> record = getEntryList().getRecords().get(i);
						String facilityId = record.get("FacilityId");
						if(facilityId.equals(userId))
						{
							isContain = true;
							break;
						}
					}

					// スケジュール登録対象施設リストに一時的に追加
					if (!isContain)
					{
						// A record is added for now, so the entry list sent to the confirmation
						// screen includes the clicked facility.
						Map<String, String> record = new HashMap<>();

						record.put("FacilityId", userId);
						record.put("Name", userName);
						record.put("Entry", "true");
						getEntryList().addRecord(record);
					}

					// 施設リスト確認画面に遷移
					Intent intent = new Intent(GwScheduleSelectFacility.this, GwScheduleConfirmFacility.class);
					intent.putExtra("LibCommon", getLibCommon());
					intent.putExtra("EntryList", entryList);
					intent.putExtra("FacilityGroupName", facilityGroupName);
					getLibCommon().startActivityForResultChecked(activity, intent, 0, false);

					// 一時的に追加したレコードを削除
					if(!isContain)
					{
						// Removes the last record, the one appended above; a non-null EntryList
						// returned by the confirmation screen replaces the list in
						// onActivityResult.
						getEntryList().removeRecord(getEntryList().getRecordCount() - 1);
					}
				}
			});
		}

		private String getFacilityGroupName() {
			return facilityGroupName;
		}

		public final void setupGroupName() {
			TextView groupName = (TextView) activity.findViewById(R.id.gw_schedule_selectfacility_groupname);
			groupName.setText(getFacilityGroupName());
		}

		public final void setupSearchText(){
			
			EditText edit = (EditText) activity.findViewById(R.id.gw_schedule_selectfacility_search_edit);
			edit.setText(searchText);
		}
		
		private RecordHolder getEntryList() {
			return entryList;
		}

		// 画面準備メイン処理
		public final void setupView(){

			if(result == null){

				// A null result means an error code or failed parse; the error page shows
				// errorMessage, which is empty if no message was read.
				getLibCommon().showErrorPage(activity, getLibCommon().getResultCode(), "スケジュール",errorMessage);
				getLibCommon().onLoginResult(4, "データ取得エラー", errorMessage);
			}
			else{
				// 画面表示の制御
				activity.setContentView(R.layout.gw_schedule_select_facility);

				// ナビゲーションバーの設定
				getLibCommon().setNaviContents(activity, BitmapFactory.decodeResource(getResources(), R.drawable.icon_gw_schedule),
												result.getDisplayTitle(),4);

				getLibCommon().setNaviListeners(activity,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							// The home button clears activities above GwHome and returns to it.
							Intent intent = new Intent(GwScheduleSelectFacility.this,GwHome.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							getLibCommon().startActivityForResultChecked(activity, intent, 0, true);
						}
					},
					null
				);

				// 画面描画処理の実施
				setupGroupName();
				setupCancelButton();
				setupConfirmButton();
				setupSearchText();
				setupSearchButton();
				// An empty result hides the list and shows the empty-state text instead.
				if(result.getFacilityCount()> 0){
					buildFacilityList();
					setupListView();
				}
				else{
					TextView emptyView = (TextView) activity.findViewById(R.id.gw_schedule_selectfacility_empty);
					emptyView.setVisibility(View.VISIBLE);
					ListView view = (ListView)activity.findViewById(R.id.gw_schedule_selectfacility_entrylist);
					view.setVisibility(View.GONE);
				}
			}
		}
		
		// 選択状態の維持
		public final void refreshSelection()
		{
			// Skipped until the list has been built; setupListView always follows
			// buildFacilityList, so the adapter exists here.
			if(facilities != null)
			{
				for(TitledMessageItem item : facilities)
				{
					boolean isContain = false;

					// Each row is cleared first, so facilities removed from the entry list lose
					// their mark.
					item.setMessage("");

					for (Map<String, String> record : getEntryList().getRecords())
					{
						String facilityId = record.get("FacilityId");
						String entry = record.get("Entry");
						if (facilityId.equals(item.getHelpText()))
						{
							if (entry.equals("true"))
							{
								isContain = true;
								break;
							}
						}
					}

					// 選択されているユーザーは後ろにマークをつける
					String checked = "";

					if (isContain)
					{
						checked = getString(R.string.common_selected);
					}
					item.setMessage(checked);
				}
				// Redraws the rows with the new marks without fetching again.
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Static, so it outlives the instance; onCreate and onActivityResult replace it.
	 */
	public static LoginSession libCommon;			// 共通ライブラリ
	/**
	 * Created once on the first onCreate and reused by later instances.
	 */
	public static PageInfo sessionInfo;				// 共通ライブラリ：セッション維持用
	public FacilityListLoader loadTask = null;		// 非同期読み込みタスク
	public FacilityListController controller = null;
	public String facilityGroupId = "";		// 施設グループID
	public String facilityGroupName = "";		// 施設グループ名
	/**
	 * Set from the returned extra; when true the screen passes the entry list back and finishes.
	 */
	public boolean completeFlag = false;
	/**
	 * Read by both inner classes and sent to and from the confirmation screen.
	 */
	public RecordHolder entryList = null;	// 登録対象施設リスト

	// 共通ライブラリクラスアクセサ
	public static LoginSession getLibCommon(){

		return libCommon;
	}

	private FacilityListLoader getLoadTask(){
		
		return loadTask;
	}
	
	private void setLoadTask(FacilityListLoader loadTask){
		
		this.loadTask = loadTask;
	}
	
	public static PageInfo getSessionInfo(){

		return sessionInfo;
	}

	// 次ページに進んだ後に戻る場合の処理
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		boolean logout = false;
		String errorMsg = "";

		// Each returned extra replaces the current state only when it is present.
		if(intent != null)
		{
			// LibCommon
			LoginSession lc = (LoginSession)intent.getSerializableExtra("LibCommon");
			if(lc != null){
				libCommon = lc;
			}

			// エラーメッセージ
			errorMsg = intent.getCharSequenceExtra("ErrorMsg") != null ? intent.getCharSequenceExtra("ErrorMsg").toString() : "";

			RecordHolder el = (RecordHolder)intent.getSerializableExtra("EntryList");
			if(el != null)
			{
				entryList = el;
			}

			// 完了フラグ
		    completeFlag = intent.getBooleanExtra("CompleteFlag", false);


			// ログアウトフラグ
			logout = intent.getBooleanExtra("LogoutFlag", false);
		}

		if(controller != null)
		{
			// A logout from the next screen is passed on to the login screen instead of
			// refreshing.
			if(logout){
				controller.showError(errorMsg);
			}
			else{
				controller.setupConfirmButton();
				controller.refreshSelection();

				if(completeFlag)
				{
					Intent result = new Intent();
					result.putExtra("LogoutFlag", false);
					result.putExtra("ErrorMsg", "");
					result.putExtra("LibCommon", libCommon);
					result.putExtra("EntryList", entryList);

					// Overwrites the default canceled result set in the controller's constructor.
					setResult(RESULT_OK,result);
					finish();
				}
			}
		}
	}


	// メイン処理
	public void onCreate(Bundle savedInstanceState){

		super.onCreate(savedInstanceState);

		// ウィンドウの装飾削除
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 画面表示の制御
		setContentView(R.layout.noview);

		// コントローラの初期化
		if(controller == null){
			controller = new FacilityListController(this);
		}

		// 遷移元データの受取
		Intent intent = getIntent();

		// LibCommon
		libCommon = (LoginSession)intent.getSerializableExtra("LibCommon");

		// セッション情報管理オブジェクト
		if(sessionInfo == null){
			sessionInfo = new PageInfo(0,0,0);
		}

		entryList = (RecordHolder)intent.getSerializableExtra("EntryList");
		if(entryList == null)
		{
			entryList = new RecordHolder();
		}

		// 施設グループID
		facilityGroupId = intent.getStringExtra("FacilityGroupId");
		if(facilityGroupId == null)
		{
			facilityGroupId = "";
		}
		
		// 施設グループ名
		facilityGroupName = intent.getStringExtra("FacilityGroupName");
		if(facilityGroupName == null)
		{
			facilityGroupName = "";
		}

		// セッションエラーチェック
		if(libCommon == null){
			controller.showError(getText(R.string.emsg_0002).toString());
		}
		else{

			// Every creation starts from page 1.
			controller.setPage("1");
			controller.loadFacilities();	// 初期ページを取得
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		getMenuInflater().inflate(R.menu.basis_noreload, menu);
		return true;
	}

	// 画面中キーによる処理
	public boolean onKeyDown(int keyCode, KeyEvent event){

		switch(keyCode){
			// The back key cancels a running load and then still goes to the default handling.
			case KeyEvent.KEYCODE_BACK:
				if (loadTask != null) {
					loadTask.cancel(true);
				}
				loadTask = null;
				break;
			default:
				break;
		}
		return super.onKeyDown(keyCode, event);
	}

	// メニューによる処理
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

			case R.id.menu_logout:

				// The SSO cookie and domain are saved as empty strings before returning to the
				// login screen.
				if(controller != null){
					libCommon.saveSsoCookie(controller.activity,"");
					libCommon.saveSsoDomain(controller.activity,"");

					// ログイン画面に処理返却
					controller.showError("");
				}

				break;

			default:
				break;
		}
		// Returns true for every item, including unhandled ones.
		return true;
	}

	// フォーカス取得時の処理
	public void onWindowFocusChanged (boolean hasFocus){

		super.onWindowFocusChanged(hasFocus);

		InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		EditText uuText = (EditText) findViewById(R.id.gw_schedule_selectfacility_search_edit);

		// The search field exists only after setupView has set the real layout; while the noview
		// layout shows, the keyboard step is skipped.
		if (uuText != null){
			uuText.clearFocus();
			inputMethodManager.hideSoftInputFromWindow(uuText.getWindowToken(), 0);
		}
	}
}
//--------------------------------------------------------------------------------------------------
// 施設名選択クラス定義＜END＞
//--------------------------------------------------------------------------------------------------
