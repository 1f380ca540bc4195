/*
 * An Android screen that fetches project filter data from a server in the background, then lets
 * the user pick a project and type a name key, saving both as user settings and returning them
 * with the current day to the calling screen. onCreate reads the shared LoginSession from the
 * launching Intent, builds the ConditionScreen helper and starts a load. ReportLoadTask fetches
 * and parses the response off the UI thread, then onPostExecute runs processResultCode and, when
 * that allows, renderScreen builds the form. The busy flag gates loads: startReportLoad proceeds
 * only while it is true and clears it, and the render and error-page paths set it back. libCommon
 * and sessionInfo are static, so later instances of this activity share them.
 */
package jp.ne.lanretix.ks.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import app.event.ProgressDialog;

import app.form.LoginSession;
import app.form.XmlParser;

import app.xml.Member;
import app.xml.ProjectListParser2;

import page.PageInfo;

public class SfaSolutionFilterCondition extends Activity {

	//------------------------------------------ Field
    private static LoginSession		libCommon	= null;					//共通ライブラリ
    /**
     * Created once by onCreate when still null, passed to every fetch and disconnected after each
     * background fetch.
     */
    private static PageInfo			sessionInfo	= null;					//セッション情報
	/**
	 * Holds the running task so the back key and the next startReportLoad can cancel it.
	 */
	private ReportLoadTask loadTask = null;								//ロードタスク
	/**
	 * Set in onCreate; every menu action first checks it for null.
	 */
	private ConditionScreen		screenHelper	= null;					//画面制御
    
	//------------------------------------------ Option Menu
	/**
	 * オプションメニュー作成
	 * @param Menu メニューオブジェクト
	 * @return boolean
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater mi = getMenuInflater();
		// The basis menu supplies the reload and logout items handled in onOptionsItemSelected.
		mi.inflate(R.menu.basis, menu);
		return true;
	}
	/**
	 * オプションメニュー選択時
	 * @param mi MenuItem
	 * @return boolean
	 */
	public boolean onOptionsItemSelected(MenuItem mi) {
		//MenuItemのIDで処理を振り分ける
		switch (mi.getItemId()) {
			case R.id.menu_reload:
				if(screenHelper != null){
					// Goes through startReportLoad, so a reload requested while busy is false does
					// nothing.
					screenHelper.refresh();
				}
				break;
			case R.id.menu_logout:
				if(screenHelper != null){
			    	// Logout blanks the stored login id and password, then showError clears
			    	// session data and sets the logout result with an empty message.
			    	libCommon.saveLoginId(screenHelper.getActivity(), "");
			    	libCommon.savePassword(screenHelper.getActivity(), "");
					screenHelper.showError("");
				}
				break;
			default:
				break;
		}
		// Returns true for every item, unknown ids included, so the selection is always reported
		// as handled.
		return true;
	}

	/**
	 * 戻るボタン押下時
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			//ロードタスクを停止
			if(loadTask != null){
				// With cancel(true) AsyncTask calls onCancelled instead of onPostExecute, so the
				// cancelled load never renders the screen.
				loadTask.cancel(true);
			}
			loadTask = null;
		}
		// The key still reaches super, so back finishes the activity with the last result set,
		// RESULT_CANCELED from the ConditionScreen constructor unless another was set later.
		return super.onKeyDown(keyCode, event);
	}
	//------------------------------------------------------------
	/**
	 * 画面制御
	 *
	 */
	private class ConditionScreen{

		private Activity activity = null;
		private String reportUrl = ""; 					//集計データ取得用URL 
		private String message = "";					//メッセージ
		private ProjectListParser2 filterData = null;	//フィルターデータ
		private String notSpecifiedLabel = "";			//「指定なし」ラベル
		/**
		 * Starts true so the first refresh from onCreate can begin a load.
		 */
		private boolean busy = true;					//読み込みを開始できるなら true
		
		/**
		 * コンストラクタ
		 * @param activity
		 */
		ConditionScreen(Activity activity){
			this.activity = activity;
			
			//「指定なし」ラベル
			notSpecifiedLabel = getResources().getText(R.string.sfa_report_notspecify).toString();
			
			//リザルトコードを設定
	        Intent intent = new Intent();
	        intent.putExtra("LogoutFlag", false);
	        intent.putExtra("ErrorMsg", "");
	        intent.putExtra("LibCommon", getLibCommon());
	        // Default result: leaving by back key or back button reports a cancel with no logout
	        // and no error message.
	        activity.setResult(RESULT_CANCELED, intent);
	        
		}
		
		/** @return activity */
		public Activity getActivity() {
			return activity;
		}
		/** @return filterData */
		public ProjectListParser2 getFilterData() {
			return filterData;
		}
		/**
		 * 画面を再描画
		 */
		public void refresh(){
			startReportLoad();
		}
		/**
		 * キーボードを閉じる
		 */
		public void dismissKeyboard(){
			hideKeyboard();
		}
		/**
		 * エラー表示
		 * @param message メッセージ
		 */
		public void showError(String message){
			returnWithMessage(message);
		}
		
		/**
		 * ローディング
		 */
		private void startReportLoad(){
			//処理中なら何もしない
			if(busy == false){
				return;
			}
			// Only renderScreen and the error-page result codes set busy back to true, so a load
			// that ends in the logged-out return, a return to login or cancellation leaves later
			// refresh calls ignored.
			busy = false;
			//ログイン済みか?
			if(getLibCommon().isLoggedOut(activity) != 0){
				//ログイン画面に戻す
				showError("");
				// busy stays false here, so later refresh calls are ignored while the screen
				// returns to login.
				return;
			}
			//タスク停止
			if(getLoadTask() != null){
				getLoadTask().cancel(true);
			}
			// The old task is cancelled and dropped before a new one is created, so only the
			// newest task can reach onPostExecute and render.
			setLoadTask(null);
			//URL取得
			reportUrl = getLibCommon().buildUrl(activity.getText(R.string.url_sfa_report_filter).toString());
			//タスク開始
			setLoadTask(new ReportLoadTask(activity, reportUrl));
			getLoadTask().execute();
		}
        /**
         * 設定を取得
         * @param name 設定名
         * @return 設定値
         */
        private String loadSetting(String name){
            // Reads the "sfa_solution_filter" group, the same group name saveSetting writes, so
            // values saved by Set or Reset become the next defaults.
            return getLibCommon().getPreference(activity, "sfa_solution_filter", name);
        }
		/**
		 * キーボードを閉じる
		 */
		private void hideKeyboard(){
			View focus = activity.getCurrentFocus();
			// Without a focused view there is no window token to hide the keyboard from, so
			// nothing is done.
			if(focus != null){
				focus.clearFocus();
				InputMethodManager inputManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		        inputManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
			}
		}
		/**
		 * エラーイベントを発生しここで終了
		 * @param message メッセージ 
		 */
		private void returnWithMessage(String message){
			if(getLibCommon() == null){
				// Without a LoginSession there is no session data to clear, so only the static
				// logout result call is made.
				LoginSession.setLogoutResult(activity, null, message);
				return;
			}
			//セッション情報削除
			getLibCommon().clearAllSessionData(activity);
			//エラー
			getLibCommon().setLogoutResult(activity, getLibCommon(), message);
		}
		/**
		 * 戻るボタンのクリックリスナーを設定
		 */
		private void bindBackButton() {
			Button backButton = (Button)activity.findViewById(R.id.button_back);
			backButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dismissKeyboard();
					// Finishes with the result already set, RESULT_CANCELED by default.
					getActivity().finish();
				}
			});
		}
		/**
		 * プロジェクトの選択肢を設定しデフォルトを選択する
		 * @param defProject デフォルト選択名
		 * @return 選択位置
		 */
		private int populateProjectSpinner(String defProject){
			//スピナーを取得
			Spinner projectSpinner = (Spinner)activity.findViewById(R.id.sfa_solution_fc_project);
			//アダプター
			ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(activity, android.R.layout.simple_spinner_item);
			// Spinner shows simple_spinner_item when closed and common_dropdown_item in its open
			// list.
			adapter.setDropDownViewResource(R.layout.common_dropdown_item);
			//「指定なし」
			adapter.add(notSpecifiedLabel);
			//データ件数
			int count = filterData.getProjectCount();
			//データ
			List<Member> data = filterData.getProjects();
			// Entries are added in getIndex order: for each n from 0 to count-1 the inner loop
			// finds the member whose index is n. For example indexes 0, 1 and 2 give the list "not
			// specified", index 0, index 1, index 2.
			Member prjmem = null;
			//デフォルト表示のプロジェクト位置
			int defIdx = 0;
			//選択肢を追加
			for(int n = 0; n < count; n++){
				//順番が n と一致するものを探す
				prjmem = null;
				for(int j = 0; j < count; j++){
					prjmem = data.get(j);
					if(prjmem.getIndex() == n){
						break;
					}
					// Reset so that a member whose index differs from n is not added when the
					// inner loop ends without a match.
					prjmem = null;
				}
				if(prjmem != null){
					//デフォルトのプロジェクトが選択されたか?
					if(prjmem.getProjectId().equals(defProject)){
						// Shifted by one for the "not specified" entry at position 0; a project
						// with index 1 matching defProject gives defIdx 2, and no match leaves 0.
						defIdx = n + 1;
					}
					//プロジェクト名を追加
					adapter.add(prjmem.getProjectName());
				}
			}
			projectSpinner.setAdapter(adapter);
			//選択位置をデフォルトにする
			projectSpinner.setSelection(defIdx);
			
			// The chosen position is also returned to the caller.
			return defIdx;
		}
		/**
		 * 名前フィールドにデフォルト値を設定する
		 * @param defName 名前のデフォルト値
		 */
		private void fillNameField(String defName){
			//名前フィールド取得
			EditText nameField = (EditText)activity.findViewById(R.id.sfa_solution_fc_name);
			//デフォルト値を設定
			nameField.setText(defName);
		}
		/**
		 * リセットボタンのクリックリスナーを設定
		 */
		private void bindResetButton() {
			Button resetButton = (Button)activity.findViewById(R.id.button_reset);
			resetButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					//キーボードを閉じる
					dismissKeyboard();
					//保存していた項目を消す
			        saveSetting("SFASOL_PJID", "");
			        // Clearing both settings makes the next render default to "not specified" and
			        // an empty name, and the caller still gets RESULT_OK.
			        saveSetting("SFASOL_KEY", "");
			        
			        //呼び出し元画面に設定して終了する
			        Intent intent = new Intent();
			        intent.putExtra("LogoutFlag", false);
			        intent.putExtra("ErrorMsg", "");
			        intent.putExtra("LibCommon", getLibCommon());
			        //当日を渡す
			        intent.putExtra("Today", getFilterData().getToday());
			        getActivity().setResult(RESULT_OK, intent);
					getActivity().finish();
				}
			});
		}
		/**
		 * 設定ボタンのクリックリスナーを設定
		 */
		private void bindSetButton() {
			Button setButton = (Button)activity.findViewById(R.id.button_set);
			setButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					//キーボードを閉じる
					dismissKeyboard();
					//-------------------------
					//プロジェクト
					
					//プロジェクト選択を取得
					Spinner projectSpinner = (Spinner)getActivity().findViewById(R.id.sfa_solution_fc_project);
					// Position 2, for example, selects the member with index 1, and its project
					// ID, not its name, is what gets stored in projectName.
					int projectIdx = projectSpinner.getSelectedItemPosition();
					String projectName = "";
					// Position 0 is "not specified" and saves an empty string; other positions are
					// shifted back by one and matched against the project order.
					if(projectIdx > 0){
						for(Member prj : getFilterData().getProjects()){
							if(prj.getIndex() == projectIdx - 1){
								projectName = prj.getProjectId();
								break;
							}
						}
					}
					//プロジェクトを保存
					saveSetting("SFASOL_PJID", projectName);
		
					//-------------------------
					//名前
					
					//編集フィールドを取得
					EditText editText = (EditText)getActivity().findViewById(R.id.sfa_solution_fc_name);
					//値を取得
					String name = editText.getText().toString();
					//フィルターキーを保存
					saveSetting("SFASOL_KEY", name);
					//-------------------------
					//呼び出し元画面に設定して終了する
			        Intent intent = new Intent();
			        intent.putExtra("LogoutFlag", false);
			        intent.putExtra("ErrorMsg", "");
			        intent.putExtra("LibCommon", getLibCommon());
			        //当日を渡す
			        intent.putExtra("Today", getFilterData().getToday());
			        getActivity().setResult(RESULT_OK, intent);
					getActivity().finish();
				}
			});
		}
		/**
		 * 画面表示
		 * すべてのデータがそろったあとに呼び出すこと
		 */
		private void renderScreen(){
			//読み込み内容に問題があるか?
			if(filterData == null || filterData.getDisplayTitle().equals("")){
				//エラーページを出す
				getLibCommon().showErrorPage(activity, getLibCommon().getResultCode(), getText(R.string.sfa_solution_title).toString(), message);
				//エラー
				getLibCommon().onLoginResult(4, getText(R.string.emsg_0004).toString(), message);
				//再表示してよい
				busy = true;
				// The form is not built; busy is true again so the navigation reload or menu
				// reload can try again.
				return;
			}
			//キーボードを常に非表示にする
			activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			//集計画面を表示
			activity.setContentView(R.layout.sfa_solution_filter_condition);
	
			//レイアウトを設定
			getLibCommon().setNaviContents(activity,
					BitmapFactory.decodeResource(activity.getResources(), R.drawable.icon_sfa_solution),
					filterData.getDisplayTitle(),
					4
					);
			//ナビボタンのリスナーを設定
			getLibCommon().setNaviListeners(activity, new OnClickListener() {
				public void onClick(View arg0) {
					//ホーム画面に戻るボタン処理
		            //ホーム画面を経由して
					Intent intent = new Intent(SfaSolutionFilterCondition.this, SfaHome.class);
					// CLEAR_TOP makes an existing SfaHome in the task come forward with the
					// activities above it removed.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					//ホーム画面に戻る
					getLibCommon().startActivityForResultChecked(getActivity(), intent, 0, true);
				}
			},
			new OnClickListener() {
				// Same path as the menu reload, gated by busy.
				public void onClick(View arg0) {
					//再読み込み画面
					refresh();
				}
			});
	
			//クリックリスナーを設定
			//戻るボタン
			bindBackButton();
			//SETボタン
			bindSetButton();
			//Resetボタン
			bindResetButton();
			//スピナーにプロジェクトを設定
			populateProjectSpinner(loadSetting("SFASOL_PJID"));
			//名前のデフォルトを設定
			fillNameField(loadSetting("SFASOL_KEY"));
	
			//再表示してよい
			busy = true;
		}
		
		/**
		 * 設定を保存
		 * @param name 設定名
		 * @param value 値
		 */
	    private void saveSetting(String name, String value){
	    	// Uses the same "sfa_solution_filter" group name that loadSetting reads.
	    	getLibCommon().saveUserInfoValue(getActivity(), "sfa_solution_filter", name, value);
	    }
		/**
		 * 読み込み結果からデータを取得
		 * @param responseBody HTTPレスポンスボディ
		 * @return リザルトコード
		 */
		private int parseResponse(InputStream responseBody){
			//リザルトコードを取得
			int resultCode = getLibCommon().mapResultCode(activity, getLibCommon().getResultCode());
			//画面データをリセット
			filterData = new ProjectListParser2();
			// Fresh parser and default message each time, so data from an earlier load never
			// survives into this one.
			message = activity.getText(R.string.msg_data_default).toString();

			// A null body, meaning nothing was fetched, becomes result -1 and the generic error
			// page.
			if(responseBody != null){
				XmlParser xmlParser;
				// For codes 9, 2, 10 and 7 the body is an error document: the result/message text
				// is read as UTF-8, URL-decoded and kept in message for processResultCode and
				// renderScreen.
				switch(resultCode){
				case 9:
				case 2:
				case 10:
				case 7:
					//エラーメッセージを取得
					xmlParser = new XmlParser();
					message = getLibCommon().urlDecode(xmlParser.parseText(responseBody, "UTF-8", "result", "message"));
					break;
					
				default:
					//XMLをパースしてデータに設定
	                if (!filterData.parse(getLibCommon(), responseBody)){
	                	//正しくない場合はエラー
	    				resultCode = -1;
	                }
					break;
				}
			}else{
				//データなし
				resultCode = -1;
			}
			// The stream is closed here on the background thread whatever the parse outcome; a
			// close failure is only logged.
			try {
				if(responseBody != null){
					responseBody.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			//リザルトコードを返す
			return resultCode;
		}
		/**
		 * 読み込み後の結果から画面を表示する
		 * @param resultCode リザルトコード
		 * @return 画面表示するなら true
		 */
		private boolean processResultCode(int resultCode){
			// Codes not listed keep true, leaving renderScreen to check the parsed data.
			boolean createPage = true;
			switch(resultCode){
				case -1:
					//エラー画面を表示
					getLibCommon().showErrorPage(activity, getLibCommon().getResultCode(), getText(R.string.emsg_0000).toString(), getText(R.string.emsg_1001).toString());
					createPage = false;
					// busy goes back to true so the user can retry from the error page.
					busy = true;
					break;
				case 8:
					//オフライン画面を表示
					getLibCommon().showErrorPage(activity, getLibCommon().getResultCode(), getText(R.string.emsg_0000).toString(), getText(R.string.emsg_1000).toString());
					createPage = false;
					// Offline result shows its own message but otherwise behaves like -1.
					busy = true;
					break;
				case 4:
					//エラーメッセージ0002、ログイン画面に戻す
					returnWithMessage(getText(R.string.emsg_0002).toString());
					// Codes 4 and 7 leave busy false because the screen is returning to login.
					createPage = false;
					break;
				case 7:
					//取得したメッセージでログイン画面に戻す
					returnWithMessage(message);
					createPage = false;
					break;
					
				default:
					//なにもしない
					break;
			}
			
			return createPage;
		}
	}
	//------------------------------------------------------------
	/**
	 * 初期化
	 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
		//タイトルバーを非表示
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// An empty placeholder layout is shown until renderScreen sets the real form.
		setContentView(R.layout.noview);

        //共通ライブラリ
        libCommon = (LoginSession) this.getIntent().getSerializableExtra("LibCommon");
        //セッション情報を初期化
		if(sessionInfo == null){
			// Static, so an instance created later reuses the same PageInfo.
			sessionInfo = new PageInfo(0,0,0);
		}
      //画面処理オブジェクトを初期化
		if(screenHelper == null){
			// The constructor also sets the default RESULT_CANCELED result.
			screenHelper = new ConditionScreen(this);
		}

		//ログイン画面から遷移
		if(getLibCommon() == null){
			//ログインなしでこの画面にとんでくるのは問題
			screenHelper.showError(getText(R.string.emsg_0002).toString());
		}else{
			//読み込み開始
			screenHelper.refresh();
		}

    }
    /**
     * アクティビティ結果処理
     * @param requestCode リクエストコード
     * @param resultCode リザルトコード
     * @param data 送信データ
     */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Results come back from SfaHome, started with request code 0 by the home navigation
		// button.
		boolean isLogout = false;
		String msg = "";
		
		//共通ライブラリを戻す
		if(data != null){
			LoginSession libTemp = (LoginSession) data.getSerializableExtra("LibCommon");
			if(libTemp != null){
				// A returned LoginSession replaces the shared one only when present, so a missing
				// extra keeps the current session.
				libCommon = libTemp;
			}
			//エラーメッセージを取得
			if(data.getCharSequenceExtra("ErrorMsg") != null){
				msg = data.getCharSequenceExtra("ErrorMsg").toString();
			}
	        // Only the logout flag is acted on below; a normal return does not reload the data.
	        isLogout = data.getBooleanExtra("LogoutFlag", false);
		}
		//ログアウトならエラー処理
		if(screenHelper != null){
			if(isLogout){
				//エラー
				screenHelper.showError(msg);
			}
		}
	}
	/** @return libCommon */
	private static LoginSession getLibCommon() {
		return libCommon;
	}
	/** @return loadTask */
	private ReportLoadTask getLoadTask() {
		return loadTask;
	}
	/** @return screenHelper */
	private ConditionScreen getScreenHelper() {
		return screenHelper;
	}
	/** @return sessionInfo */
	private static PageInfo getSessionInfo() {
		return sessionInfo;
	}
	/**
	 * タスクを設定
	 * @param task 新しいタスク
	 */
	private void setLoadTask(ReportLoadTask task){
		this.loadTask = task;
	}

	
	/**
	 * 情報を取得するタスク
	 *
	 */
	@SuppressLint("StaticFieldLeak")
	private class ReportLoadTask extends AsyncTask<String, Integer, Integer> {

		private Activity			activity	= null;				//アクティビティ
		private ProgressDialog		progressDialog	= null;			//処理中を表示するためのダイアログ 
		/**
		 * Cleared by onCancelled, which keeps onPostExecute from rendering and dismissing the
		 * dialog twice.
		 */
		private boolean dialogActive = true;						//表示するなら true
		private String reportUrl = ""; 								//集計データ取得用URL 
		
		/**
		 * コンストラクタ
		 * @param activity アクティビティ
		 * @param reportUrl 取得用URL
		 */
		ReportLoadTask(Activity activity, String reportUrl){
			this.activity = activity;
			this.reportUrl = reportUrl;
		}

		/** (非 Javadoc)
		 * 非同期的に実行される処理
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Integer doInBackground(String... arg0) {

			//HTTPリクエスト呼び出し
			InputStream responseBody = getLibCommon().fetchStreamWithRetry(activity, getSessionInfo(), reportUrl, null, 3);
			//リザルトコードを取得
			int resultCode = -1;
			// parseResponse runs on this background thread and writes filterData and message,
			// which onPostExecute reads later on the UI thread; without a helper the result stays
			// -1.
			if(getScreenHelper() != null){
				resultCode = getScreenHelper().parseResponse(responseBody);
			}

			//セッションのリセット
			getSessionInfo().disconnect();
			//リザルトコードを返す
			return resultCode;
		}
		/** (非 Javadoc)
		 * 非同期処理が終了後、結果を受け取る
		 * @see android.os.AsyncTask#onPostExecute(Result)
		 */
		@Override
		protected void onPostExecute(Integer resultCode) {
			//表示可能か?
			if(dialogActive == true){
				//画面処理を継続してよいか?
				if(getScreenHelper() != null &&
					getScreenHelper().processResultCode(resultCode)
				){
					//画面を表示
					getScreenHelper().renderScreen();
				}
				//ダイアログを消す
				if(progressDialog != null){
					// Dismissed after renderScreen has finished building the form.
					progressDialog.dismiss();
				}
			}
		}
		/** (非 Javadoc)
		 * キャンセル時に呼び出される
		 * @see android.os.AsyncTask#onCancelled()
		 */
		@Override
		protected void onCancelled() {
			//中止
			dialogActive = false;
			//ダイアログを閉じる
			if(progressDialog != null){
				// A cancelled task closes its dialog here, since onPostExecute will not run for
				// it.
				progressDialog.dismiss();
			}
		}
		/** (非 Javadoc)
		 * プリエグゼキュートの呼び出し
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			//読み込み中ダイアログを表示
			progressDialog = new ProgressDialog(activity);
			// onPreExecute runs on the UI thread before doInBackground, so the dialog is showing
			// for the whole fetch.
			progressDialog.setMessage(getText(R.string.msg_nowloading).toString());
			progressDialog.show();
		}
	}
}
