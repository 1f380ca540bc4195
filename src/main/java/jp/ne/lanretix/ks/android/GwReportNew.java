/*
 * Runs a screen for creating a report: on start it requests the edit form data from the server
 * and, once that arrives, switches to the input layout, fills the group, subject and importance
 * spinners, and lets the user pick recipients, a title and a body before posting them to the
 * register URL. ReportView holds the form state and the UI logic. ReportSendTask performs each
 * request in the background, hands the stream to ReportView.processStream, and then shows the form
 * or closes the screen depending on the mode. Mode 3 marks a register request, and every other
 * value marks a form fetch; the mode is reset to -1 after each response. The selected members live
 * in the activity's members list, which the member selection screen (request code 11) replaces
 * through onActivityResult.
 */
package jp.ne.lanretix.ks.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import page.PageInfo;

import app.event.ProgressDialog;

import app.xml.Member;
import app.xml.RecordHolder;
import app.xml.ReportOptionsParser;

import app.form.LoginSession;
import app.form.XmlParser;

/**
 * レポート新規作成アクティビティ
 *
 */
public class GwReportNew extends Activity {
	/**
	 * Static, so every instance shares it; it is replaced from the launching intent in onCreate
	 * and from any result intent that carries a LibCommon extra.
	 */
	public static LoginSession libCommon = null;
	/**
	 * The one in-flight request; submitReport and the back key cancel it before it is replaced or
	 * dropped.
	 */
	public ReportSendTask reportTask = null;
	public ReportView reportView = null;
	/**
	 * Static session object created once and reused by every request; doInBackground calls
	 * disconnect on it after each fetch.
	 */
	public static PageInfo sessionParams = null;
	/**
	 * Recipients currently chosen, in display order; index i matches the i-th checkbox in the
	 * selected member table.
	 */
	public List<Member> members = new ArrayList<>();

	@Override
    public void onCreate(Bundle savedInstanceState) {
        // The blank noview layout is shown until the form data arrives; showForm later swaps in
        // the real layout.
        super.onCreate(savedInstanceState);

    	//----------------------------------------
    	//	画面の設定
    	//----------------------------------------
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.noview);

        //----------------------------------------
        //	共通データの取得
        //----------------------------------------
        libCommon = (LoginSession)getIntent().getSerializableExtra("LibCommon");

        //----------------------------------------
        //	セッションデータの作成
        //----------------------------------------
        if(sessionParams == null)
        {
        	// Only the first instance creates it; later instances reuse the existing object.
        	sessionParams = new PageInfo(0,0,0);
        }

        //----------------------------------------
        //	実処理用部品の作成
        //----------------------------------------
        if(this.reportView == null)
        {
        	this.reportView = new ReportView(this);
        }

    	//----------------------------------------
        //	ログイン情報の取得
        //----------------------------------------
        if(libCommon == null)
        {
        	//	無効なアクセスの場合
        	//	エラーメッセージを表示して終了する
        	String message = this.getText(R.string.emsg_0002).toString();
        	// Without login data no request is sent; showErrorDialog then sees a null
        	// LoginSession, shows a toast and finishes.
        	this.reportView.showErrorDialog(message);
        }
        else
        {
        	//	レポート編集画面のデータを取得する
        	this.reportView.url = libCommon.buildUrl(this.getText(R.string.url_gw_report_edit).toString());
        	// A null parameter map while mode is still -1 makes this a form fetch rather than a
        	// register.
        	this.reportView.submitReport(null);
        }
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Uses the basis_noreload menu, so the only item handled below is logout.
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.basis_noreload, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		///	戻るキーの時
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Cancelling here keeps onPostExecute from running against a screen that is closing.
			if (reportTask != null)
				reportTask.cancel(true);
			reportTask = null;
		}
		return super.onKeyDown(keyCode, msg);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		///	ログアウト
		case R.id.menu_logout:
			if(reportView != null)
			{
				// Stores empty strings as the SSO cookie and domain before running the same logout
				// path that session errors use.
				libCommon.saveSsoCookie(reportView.activity, "");
				libCommon.saveSsoDomain(reportView.activity, "");
				reportView.showErrorDialog("");
			}
			break;
		}
		return true;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// ソフトキーボードの表示状態を取得
		InputMethodManager inputMethodManager =  (InputMethodManager)this.getSystemService(INPUT_METHOD_SERVICE);

		// The lookups return null while the noview layout is shown, so both views are checked
		// before use.
		EditText captionText = (EditText)this.findViewById(R.id.gw_report_new_caption_text);
		if(captionText != null)
		{
			captionText.clearFocus();
			// On every focus change both inputs lose focus and the soft keyboard is hidden.
			inputMethodManager.hideSoftInputFromWindow(captionText.getWindowToken(), 0);
		}

		EditText bodyText = (EditText)this.findViewById(R.id.gw_report_new_report_text);
		if(bodyText != null)
		{
			bodyText.clearFocus();
			inputMethodManager.hideSoftInputFromWindow(bodyText.getWindowToken(), 0);
		}
	}

	//####################################################################################################
	//##################################                            ######################################
	//##################################     レポート画面管理用クラス     ######################################
	//##################################                            ######################################
	//####################################################################################################
	public class ReportView {
    	/**
    	 * Owning activity, used for view lookups, results and toasts.
    	 */
    	public Activity activity;
    	/**
    	 * Target of the next submitReport; set to the edit URL in onCreate and to the register URL
    	 * by the register button.
    	 */
    	public String url = "";
    	/**
    	 * Server message for the latest response; processStream resets it to a default text before
    	 * each parse.
    	 */
    	public String message = "";
    	/**
    	 * -1 for a form fetch and 3 for a register; processStream, onPreExecute and onPostExecute
    	 * all branch on it.
    	 */
    	public int mode = -1;
    	/**
    	 * Form data from the last fetch; a register response keeps it, so the spinners' lists stay
    	 * valid.
    	 */
    	public ReportOptionsParser reportData = null;
    	public Spinner groupSpinner = null;
    	public Spinner captionSpinner = null;
    	public Spinner  degreeSpinner = null;
		public TableLayout selectedMemberTable = null;
		/**
		 * Id and name of the chosen group, passed to the member selection screen and sent as
		 * project_id.
		 */
		public String projectId = "";
		public String projectName = "";
		/**
		 * Name of the chosen subject item, sent as the subject parameter.
		 */
		public String subject ="";
		/**
		 * Id of the chosen importance item, sent as important_id.
		 */
		public String importantId = "";


    	/**
    	 * インスタンス作成
    	 * @param activity
    	 */
    	public ReportView(Activity activity) {
    		// A default cancelled result is set right away, so leaving before any request finishes
    		// returns RESULT_CANCELED with no logout flag or error.
    		super();
    		this.activity = activity;

    		//	戻り値のデフォルト
        	Intent backIntent = new Intent();
        	backIntent.putExtra("LogoutFlag", false);
        	backIntent.putExtra("ErrorMsg", "");
        	backIntent.putExtra("LibCommon", getLibCommon());
        	activity.setResult(Activity.RESULT_CANCELED, backIntent);
    	}

		public final void clearMembers() {
			// Empties the list, rebuilds the now empty checkbox table and hides the remove button;
			// the table itself stays visible because the flag is false.
			GwReportNew.this.members.clear();
			showMemberViews(GwReportNew.this.members);
			setMemberVisibility(View.GONE, false);
		}

		/**
    	 * エラーメッセージを一覧表示する
    	 */
    	public final void showErrorList(List<String> messages)
    	{
    		//	メッセージリストを結合
    		StringBuilder text = new StringBuilder();
    		// Joins the messages with newlines, e.g. ["a","b"] gives "a\nb", and shows them in one
    		// short toast.
    		for(String message : messages)
    		{
    			if(text.length() != 0) text.append("\n");
    			text.append(message);
    		}

        	//	エラーメッセージを表示する
    		Toast.makeText(activity, text.toString(), Toast.LENGTH_SHORT).show();
    	}

    	/**
    	 * リクエストを送信する
    	 * @param parameters 送信パラメータ
    	 */
    	public final void submitReport(LinkedHashMap<String, String> parameters)
    	{
    		//	ログアウトしている場合の処理
    		if(getLibCommon().isLoggedOut(activity) != 0)
    		{
     			// A nonzero isLoggedOut result stops the request and goes down the logout path
     			// with an empty message.
     			showErrorDialog("");
     			return;
    		}

    		/// 前回のタスクが動作中の場合はキャンセル
    		if (reportTask != null)
    			reportTask.cancel(true);
    		// Only one task runs at a time; a new submit cancels the previous one.
    		reportTask = null;

    		/// 送信を行う
    		reportTask = new ReportSendTask(activity, url, parameters);
    		// The parameters reach doInBackground through the constructor, not through execute's
    		// varargs.
    		reportTask.execute();
    	}

    	/**
    	 * 動作モードの取得
    	 */
    	public final int getModeValue()
    	{
    		return this.mode;
    	}

    	/**
    	 * 結果を通知する
    	 */
    	public final void finishScreen(boolean isSuccessful)
    	{
    		// Success needs both a true flag and a non-empty server message; the message is
    		// returned to the caller in resultMessage and the screen closes.
    		if(isSuccessful == true && message != null && message.equals("") == false)
    		{
        		//	成功時の処理
    			setResultMessage(message);
    			activity.finish();
    		}
    		else
    		{
    			//	エラー画面の表示
    			setResultMessage("");
    			// Any other case sets RESULT_OK with an empty resultMessage and then shows the
    			// error page with emsg_0004 and the current message.
    			getLibCommon().showErrorPage(activity, getLibCommon().getResultCode(), getText(R.string.emsg_0004).toString(), message);
    		}
    	}

    	/**
    	 * 登録処理結果の解析
    	 */
    	public final boolean parseResultXml(InputStream stream)
    	{
    		// Stays true when no message element is found, in which case message keeps the default
    		// that processStream set.
    		boolean bResult = true;
    		InputStream inputStream = null;

        	try
        	{
        		//	入力ストリームをバッファに取り込む
        		List<Byte> buffer = new ArrayList<Byte>();
        		// Reads the whole response byte by byte, because it is needed twice: once for
        		// logging and once for parsing.
        		for(;;)
        		{
        			int position = stream.read();
            		if(position == -1) break;
            		buffer.add(new Byte((byte)position));
        		}

        		//	バッファを配列に変換する
        		byte[] bytes = new byte[buffer.size()];
        		for(int i = 0; i < buffer.size(); i++)
        		{
        			bytes[i] = buffer.get(i);
        		}

        		//	一行ログ
        		BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(bytes)));
        		String line = "";
        		while((line = reader.readLine()) != null)
        		{
        			// Each line of the response is passed to onLoginResult with level 2.
        			getLibCommon().onLoginResult(2, "InputStream", line);
        		}

        		//	文字列をストリームに変換
        		inputStream = new ByteArrayInputStream(bytes);
        	}
        	catch(IOException e)
        	{
        		e.printStackTrace();
        		// A read failure returns false without logging, and processStream then turns that
        		// into result code -1.
        		return false;
        	}

        	try
        	{
        		//	読み込み用のストリームを取得する
        		XmlPullParser parser = Xml.newPullParser();
        		// The original stream is already used up, so parsing runs on a new stream over the
        		// buffered bytes.
        		parser.setInput(inputStream, "UTF-8");

        		//	messageタグの次のテキストを探す
        		int eventType = parser.getEventType();
        		while(eventType != XmlPullParser.END_DOCUMENT)
        		{
        			// Takes the text of the first message element whose next event is text,
        			// URL-decodes it into message and stops scanning.
        			if("message".equals(parser.getName()) && parser.next() == XmlPullParser.TEXT)
        			{
        				message = getLibCommon().urlDecode(parser.getText());
        				break;
        			}
        			//	次の要素に移る
        			eventType = parser.next();
        		}
    		}
    		catch(IOException e)
    		{
    			bResult = false;
    			// Parse errors are logged with level 4 and reported as a failed parse.
    			getLibCommon().onLoginResult(4, "IOException", e.toString());
    		}
    		catch(XmlPullParserException e)
    		{
    			bResult = false;
    			getLibCommon().onLoginResult(4, "XmlPullParserException", e.toString());
    		}

    		return bResult;
    	}

		/**
    	 * ログアウト画面を表示する
    	 */
    	public final void showErrorDialog(String message)
    	{
    		//	ログイン情報が無い場合はメッセージを表示して終了する
    		if(getLibCommon() == null)
    		{
    			// Without login data there is no session to clear, so the message is shown as a
    			// toast and the activity closes.
    			Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    			activity.finish();
    			return;
    		}
    		//	セッションデータをクリアする
			getLibCommon().clearAllSessionData(activity);
			// Clears the stored session data first, then passes the message and session to
			// setLogoutResult.
			getLibCommon().setLogoutResult(activity, getLibCommon(), message);
    	}

    	/**
    	 *	戻るボタンが押された時のアクションを登録する
    	 */
    	public final void bindBackButton()
    	{
    		//	戻るボタンのイベントを登録
    		Button button = (Button)activity.findViewById(R.id.gw_report_new_back);
    		button.setOnClickListener(
		    		new View.OnClickListener(){
		    			public void onClick(View view) {
		    				// Closes the activity with whatever result was set last, which is the
		    				// cancelled default unless a later step changed it.
		    				finish();
		    			}
		    		}
		    	);
    	}

    	public final void findSelectedMemberTable() {
    		// Must run after showForm has set the input layout; showMemberViews and the remove
    		// button use this table.
    		selectedMemberTable = (TableLayout) this.activity.findViewById(R.id.gw_report_new_selected_member);
    	}

    	public final void bindSelectMemberButton() {
    		//	メンバー選択ボタンのイベントを登録
    		Button button = (Button)activity.findViewById(R.id.gw_report_new_select_member);
    		button.setOnClickListener(
		    		new View.OnClickListener(){
		    			public void onClick(View view) {
		    				//	選択部隊員画面を呼び出す
		    				RecordHolder holder = new RecordHolder();
		    				// Sends the current recipients to the selection screen, each marked
		    				// with Entry "true", together with the selected group.
		    				for(int i = 0; i < GwReportNew.this.members.size(); i++) {
		    					Map<String, String> map = new HashMap<String, String>();
		    					map.put("UserId", GwReportNew.this.members.get(i).getUserId());
		    					map.put("Name", GwReportNew.this.members.get(i).getName());
		    					map.put("Entry", "true");
		    					holder.addRecord(map);
		    				}
		    				Intent intent = new Intent(GwReportNew.this, GwReportSelectMember.class);
		    				intent.putExtra("EntryList", holder);
		    				intent.putExtra("ProjectId", ReportView.this.projectId);
		    				intent.putExtra("ProjectName", ReportView.this.projectName);
		    				// Request code 11 is the one onActivityResult treats as the return
		    				// from member selection.
		    				getLibCommon().startActivityForResultChecked(activity, intent, 11, true);
		    			}
		    		}
		    	);
    	}

    	/**
    	 * グループのスピナーを設定する
    	 */
    	public final void setupGroupSpinner()
    	{
    		//	スピナーのインスタンス取得
    		this.groupSpinner = (Spinner)this.activity.findViewById(R.id.gw_report_new_group_item_spinner);

    		//	最初の一回選択は無視
    		this.groupSpinner.setOnItemSelectedListener(
	    			new AdapterView.OnItemSelectedListener(){
	    				// The first selection event keeps the member list; each later one clears
	    				// it, since members were picked for the group that was selected before.
	    				boolean bFirst = false;
	    				public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
	    		    		if(bFirst == false)
	    		    		{
	    		    			bFirst = true;
	    		        	}
	    		    		else
	    		    		{
	    		    			// Sp選択時の処理
	    		    			clearMembers();
	    		    		}
	    		    		// Every event, the first included, copies the id and name of the item
	    		    		// at this position into projectId and projectName.
	    		    		ReportView.this.projectId = ReportView.this.reportData.getProjects().get(position).getId();
	    		    		ReportView.this.projectName = ReportView.this.reportData.getProjects().get(position).getName();
	    		        }
	    		        public void onNothingSelected(AdapterView<?> parent) {
	    		        }
	    			}
	    	);

    		// スピナーのアダプター作成
    		ArrayAdapter<String> libSpinnerAdapter = new ArrayAdapter<String>( this.activity,android.R.layout.simple_spinner_item);
    	    libSpinnerAdapter.setDropDownViewResource(R.layout.common_dropdown_item);

    		// アイテムを追加
	    	for(ReportOptionsParser.ProjectItem item : this.reportData.getProjects())
	    	{
	    		libSpinnerAdapter.add(item.getName());
	    	}

	    	// アダプター設定
	    	this.groupSpinner.setAdapter(libSpinnerAdapter);

    		//	初期選択を設定する
    		String appointedProjectId = this.reportData.getReportEdit().getProjectId();
    		// Preselects the project whose id matches the edit data's project id; if none matches,
    		// the spinner keeps its default and projectId is set only by the listener.
    		for(int i = 0, count = this.reportData.getProjects().size(); i < count; i++)
    		{
    			if(appointedProjectId.equals(this.reportData.getProjects().get(i).getId()) == true)
    			{
    				this.groupSpinner.setSelection(i);
    				this.projectId =   this.reportData.getProjects().get(i).getId();
    				this.projectName =   this.reportData.getProjects().get(i).getName();
    				break;
    			}
    		}
    	}

    	/**
    	 * 重要度のスピナーを設定する
    	 */
    	public final void setupDegreeSpinner()
    	{
    		//	スピナーのインスタンス取得
    		this.degreeSpinner = (Spinner)this.activity.findViewById(R.id.gw_report_new_degree_item_spinner);

    		this.degreeSpinner.setOnItemSelectedListener(
	    			new AdapterView.OnItemSelectedListener(){
	    				public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
	    		    		// 重要度選択時の処理
	    		    		ReportView.this.importantId = ReportView.this.reportData.getImportantItems().get(position).getId();
	    		        }
	    		        public void onNothingSelected(AdapterView<?> parent) {
	    		        }
	    			}
	    	);

    		// スピナーのアダプター作成
    		ArrayAdapter<String> libSpinnerAdapter = new ArrayAdapter<String>( this.activity,android.R.layout.simple_spinner_item);
    	    libSpinnerAdapter.setDropDownViewResource(R.layout.common_dropdown_item);

    		// アイテムを追加
	    	for(ReportOptionsParser.ImportantItem item : reportData.getImportantItems())
	    	{
	    		libSpinnerAdapter.add(item.getName());
	    	}

	    	// アダプター設定
	    	degreeSpinner.setAdapter(libSpinnerAdapter);

    		//	初期選択を設定する
    		String appointedImportant = this.reportData.getReportEdit().getImportantValue();
    		// Preselects the importance item whose id equals the edit data's important value and
    		// records that id.
    		for(int i = 0, count = this.reportData.getImportantItems().size(); i < count; i++)
    		{
    			if(appointedImportant.equals(this.reportData.getImportantItems().get(i).getId()) == true)
    			{
    				this.degreeSpinner.setSelection(i);
    				this.importantId = this.reportData.getImportantItems().get(i).getId();;
    				break;
    			}
    		}

    	}
    	/**
    	 *	登録ボタンが押された時のアクションを登録する
    	 */
    	public final void bindRegisterButton()
    	{
    		//	登録ボタンのイベントを登録
    		Button button = (Button)activity.findViewById(R.id.gw_report_new_register);
    		button.setOnClickListener(
		    		new View.OnClickListener(){
		    			public void onClick(View view) {
		    				ArrayList<String> messageList = new ArrayList<String>();

		    				//	選択された隊員を取得
		    				StringBuilder stringBuilder = new StringBuilder();
		    				// Joins the member ids with commas, e.g. ids "u1" and "u2" give
		    				// "u1,u2"; an empty result means no recipient was chosen.
		    				for(int i = 0; i < GwReportNew.this.members.size(); i++) {
		    					if(stringBuilder.toString().equals("") == false) {
		    						stringBuilder.append(",");
		    					}
		    					stringBuilder.append(GwReportNew.this.members.get(i).getUserId());
		    				}
		    				if (stringBuilder.length() == 0) {
		    					messageList.add("ユーザーを選択してください。");
		    				}

		    				//	タイトルのチェック
		    				int maxTitle = reportData.getReportEdit().getSubtitleLimit();
		    				String subTitle = ((EditText)GwReportNew.this.findViewById(R.id.gw_report_new_caption_text)).getText().toString();
		    				// The title is required and limited by getSubtitleLimit; with a limit
		    				// of 50, a 51-character title adds "表題を50文字以内で入力してください。".
		    				if(subTitle.length() == 0)
		    				{
		    					messageList.add("表題を入力してください。");
		    				}
		    				else if(subTitle.length() > maxTitle)
		    				{
		    					String message = "表題を" + maxTitle + "文字以内で入力してください。";
			    				messageList.add(message);
		    				}
		    				//	報告内容のチェック
		    				int maxBody = reportData.getReportEdit().getBodyLimit();
		    				String body = ((EditText)GwReportNew.this.findViewById(R.id.gw_report_new_report_text)).getText().toString();
		    				// The body may be empty; only its upper limit, from getBodyLimit, is
		    				// checked.
		    				if(body.length() > maxBody)
		    				{
		    					String message = "報告内容を" + maxBody + "文字以内で入力してください。";
			    				messageList.add(message);
		    				}

		    				//	エラーがあれば表示して終了
		    				if(messageList.size() > 0)
		    				{
		    					showErrorList(messageList);
		    					return;
		    				}

		    				//	送信パラメータの作成
		    		    	LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		    		    	// The values come from the spinner-driven fields and the two text
		    		    	// inputs, in the order the map was filled.
		    		    	params.put("project_id", projectId);
		    		    	params.put("user_id", stringBuilder.toString());
		    		    	params.put("subject", subject);
		    		    	params.put("subtitle", subTitle);
		    		    	params.put("body", body);
		    		    	params.put("important_id", importantId);

		    		    	url = getLibCommon().buildUrl(activity.getText(R.string.url_gw_report_register).toString());
	    		    		// Mode 3 must be set before submitReport so that onPreExecute shows
	    		    		// the writing message and the response is parsed as a register result.
	    		    		setModeValue(3);
	    		    		submitReport(params);
		    			}
		    		}
		    	);
    	}

    	/**
		 *	削除ボタンが押された時のアクションを登録する
		 */
		public final void bindRemoveButton()
		{
	    	// Hides the remove button when there is no one to remove; the table keeps its
	    	// visibility because the flag is false.
	    	if(members == null || members.size() == 0) {
	    		setMemberVisibility(View.GONE, false);
	    	}
			//	削除ボタンのイベントを登録
			Button button = (Button)activity.findViewById(R.id.gw_report_new_remove_member);
			button.setOnClickListener(
		    		new View.OnClickListener(){
		    			public void onClick(View view) {
		    				//	選択した部隊員を除く
		    				List<Member> selectedMembers = GwReportNew.this.members;
		    				List<Member> members = new ArrayList<Member>();
		    				for(int i = 0; i < selectedMembers.size(); i++) {
		    					// Depends on the table holding exactly one checkbox per member in
		    					// the same order, as showMemberViews builds it.
		    					CheckBox checkBox = (CheckBox)selectedMemberTable.getChildAt(i);
		    					if(checkBox.isChecked() == false) {
		    						// Keeps the unchecked members; e.g. members [A, B, C] with B
		    						// checked leave [A, C].
		    						members.add(selectedMembers.get(i));
		    					}
		    				}
		    				GwReportNew.this.members.clear();
		    				GwReportNew.this.members.addAll(members);
		    				// Rebuilds the checkboxes from the filtered list so the indices line
		    				// up again.
		    				showMemberViews(GwReportNew.this.members);
		    				//	すべて削除の場合
		    				if(members.size() == 0) {
		    					// Once everyone is removed, the remove button is hidden.
		    					setMemberVisibility(View.GONE, false);
		    				}
		    			}
		    		}
		    	);
		}

    	/**
    	 * 何がしたいかに関するスピナーを設定する
    	 */
    	public final void setupCaptionSpinner()
    	{
    		//	スピナーのインスタンス取得
    		this.captionSpinner = (Spinner)this.activity.findViewById(R.id.gw_report_new_caption_item_spinner);

    		this.captionSpinner.setOnItemSelectedListener(
	    			new AdapterView.OnItemSelectedListener(){
	    				public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
	    		    		// Stores the item's name as the subject, while the initial match below
	    		    		// compares ids.
	    		    		ReportView.this.subject = ReportView.this.reportData.getSubjects().get(position).getName();
	    		        }
	    		        public void onNothingSelected(AdapterView<?> parent) {
	    		        }
	    			}
	    	);

    		// スピナーのアダプター作成
    		ArrayAdapter<String> libSpinnerAdapter = new ArrayAdapter<String>( this.activity,android.R.layout.simple_spinner_item);
    	    libSpinnerAdapter.setDropDownViewResource(R.layout.common_dropdown_item);

    		// アイテムを追加
	    	for(ReportOptionsParser.SubjectItem item : this.reportData.getSubjects())
	    	{
	    		libSpinnerAdapter.add(item.getName());
	    	}

	    	// アダプター設定
	    	this.captionSpinner.setAdapter(libSpinnerAdapter);

    		//	初期選択を設定する
    		String appointedSubjectId = this.reportData.getReportEdit().getSubjectValue();
    		for(int i = 0, count = this.reportData.getSubjects().size(); i < count; i++)
    		{
    			// Preselects the subject whose id equals the edit data's subject value and stores
    			// that item's name.
    			if(appointedSubjectId.equals(this.reportData.getSubjects().get(i).getId()) == true)
    			{
    				this.captionSpinner.setSelection(i);
    				this.subject = this.reportData.getSubjects().get(i).getName();;
    				break;
    			}
    		}
    	}

    	/**
    	 *	入力画面を表示する
    	 */
    	public final void showForm()
    	{
    		//	タイトルとヘッダーを設定
    		if(reportData != null && reportData.getDisplayTitle().equals("") == false)
    		{
    			//	ユーザインターフェースを設定する
    			this.activity.setContentView(R.layout.gw_report_new);
    			//	NaviBarの表示
    			Resources resources = GwReportNew.this.getResources();
    			Bitmap icon = BitmapFactory.decodeResource(resources, R.drawable.icon_gw_report);
    			// The last argument, 4, is passed unchanged to setNaviContents.
    			getLibCommon().setNaviContents(activity, icon, reportData.getDisplayTitle(), 4);
    	    	//	NaviBarのボタンにリスナーを登録する
				getLibCommon().setNaviListeners(activity, new View.OnClickListener(){
					public void onClick(View view) {
						Intent intent = new Intent(GwReportNew.this, GwHome.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						// The navigation button opens the home screen with CLEAR_TOP, using
						// request code 0, so a RESULT_OK return closes this screen in
						// onActivityResult.
						getLibCommon().startActivityForResultChecked(activity, intent, 0, true);
		    		}}, null);

    			//	戻るボタンのリスナー登録
    			bindBackButton();
    			//	登録ボタンイベント
    			bindRegisterButton();
				//	Titleについている必須マークの整理
				setupTitles();

				// The group spinner listener calls clearMembers only from its second event on, by
				// which time findSelectedMemberTable has set the table that showMemberViews needs.
				setupGroupSpinner();
				bindSelectMemberButton();
				findSelectedMemberTable();
				bindRemoveButton();
    			setupCaptionSpinner();
    			setupDegreeSpinner();
    		}
    		else
    		{
    			//	エラー画面の表示
    			getLibCommon().showErrorPage(activity, getLibCommon().getResultCode(), "レポート", message);
    	    	//	エラーメッセージ
    			getLibCommon().onLoginResult(4, "データ取得エラー", message);
    		}
    	}

		public final void setModeValue(int i) {
			this.mode = i;
		}

		public final void setMemberVisibility(int visibility, boolean flag) {
	    	// The flag decides whether the member table changes as well; the remove button always
	    	// takes the given visibility.
	    	if(flag && selectedMemberTable != null) selectedMemberTable.setVisibility(visibility);
			Button button = (Button)this.activity.findViewById(R.id.gw_report_new_remove_member);
	    	button.setVisibility(visibility);
		}

		public final void setResultMessage(String message) {
	    	//	戻り値を設定する
	    	Intent backIntent = new Intent();
	    	backIntent.putExtra("LogoutFlag", false);
	    	backIntent.putExtra("ErrorMsg", "");
	    	backIntent.putExtra("LibCommon", getLibCommon());
	    	// Always sets RESULT_OK; resultMessage is added only for a non-null message, so
	    	// finishScreen's empty string is still added.
	    	if(message != null)
	    	{
	    		backIntent.putExtra("resultMessage", message);
	    	}
	    	this.activity.setResult(Activity.RESULT_OK, backIntent);
		}

		public final void showMemberViews(List<Member> members) {
			// Clears and recreates the checkboxes, one for each member in list order, each showing
			// the member's name.
			if(this.selectedMemberTable.getChildCount() != 0) this.selectedMemberTable.removeAllViews();
			for (int i = 0; i < members.size(); i++) {
				CheckBox checkBox = new CheckBox(this.activity);
				checkBox.setTextColor(Color.BLACK);
				checkBox.setText(members.get(i).getName());
				this.selectedMemberTable.addView(checkBox);
			}
		}

		public final void updateMembers(RecordHolder holder) {
		    // Replaces the member list with a new list built from the returned records, with each
		    // member's index equal to its record position.
		    List<Member> members = new ArrayList<Member>();
		    List<Map<String, String>> entryList = holder.getRecords();
		    for (int i = 0; i < entryList.size(); i++) {
		    	Map<String, String> entry = entryList.get(i);
		    	Member member = new Member();
		    	member.setIndex(i);
		    	member.setUserId(entry.get("UserId"));
		    	member.setName(entry.get("Name"));
		    	member.setEntry(entry.get("Entry"));
		    	members.add(member);
		    }
		    GwReportNew.this.members = members;
			showMemberViews(GwReportNew.this.members);
		}

		/**
		 * 受信データを解析し、結果コードを返す
		 */
		public final int processStream(InputStream stream) {
			// Called from doInBackground, so it only parses and sets fields; the UI work happens
			// later in onPostExecute and handleStatus.
			int resultCode = getLibCommon().mapResultCode(activity, getLibCommon().getResultCode());
			message = activity.getText(R.string.msg_data_default).toString();
			// A new parser is made for every form fetch, while a register keeps the current form
			// data.
			if(getModeValue() != 3) reportData = new ReportOptionsParser();
			if(stream != null)
			{
				// For codes 9, 2, 10 and 7 only the result/message text is read and decoded; the
				// stream is not parsed as form data or as a register result.
				if(resultCode == 9 || resultCode == 2 || resultCode == 10 || resultCode == 7)
				{
					//	結果メッセージのみ取得する
					XmlParser xmlParser = new XmlParser();
					message = getLibCommon().urlDecode(xmlParser.parseText(stream, "UTF-8", "result", "message"));
				}
				else
				{
					//	登録時は結果を、それ以外は画面データを解析する
					boolean parsed = getModeValue() == 3 ? parseResultXml(stream) : reportData.parse(getLibCommon(), stream);
					if(parsed == false)
					{
						resultCode = -1;
					}
				}
			}
			else
			{
				// No stream at all is reported as -1, the same as a parse failure.
				resultCode = -1;
			}
			if(stream != null)
			{
				try
				{
					// The stream is closed here whatever the outcome; a close failure is only
					// printed.
					stream.close();
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}
			return resultCode;
		}

		/**
		 * 結果コードに応じたエラー処理を行う
		 * @return 処理を続行する場合 true
		 */
		public final boolean handleStatus(int status) {
			// The listed codes show an error page or go to logout and stop further processing;
			// every other code, including 0, lets the caller continue.
			switch(status)
			{
			case -1:
				getLibCommon().showErrorPage(activity, getLibCommon().getResultCode(), GwReportNew.this.getText(R.string.emsg_0000).toString(), GwReportNew.this.getText(R.string.emsg_1001).toString());
				return false;
			case 4:
				// Code 4 goes to logout with the emsg_0002 text, the same text used when the
				// activity starts without login data.
				showErrorDialog(GwReportNew.this.getText(R.string.emsg_0002).toString());
				return false;
			case 7:
				// Code 7 goes to logout with the message that processStream read from the server.
				showErrorDialog(message);
				return false;
			case 8:
				getLibCommon().showErrorPage(activity, getLibCommon().getResultCode(), GwReportNew.this.getText(R.string.emsg_0000).toString(), GwReportNew.this.getText(R.string.emsg_1000).toString());
				return false;
			default:
				return true;
			}
		}

		/**
		 * 必須マーク付きのタイトルを設定する
		 */
		public final void setupTitles() {
			TextView destinationTitle = (TextView)activity.findViewById(R.id.gw_report_new_title_destination);
			// Wraps each label's current text in the common_essential_item format string and
			// renders the result as HTML.
			String destinationText = String.format(GwReportNew.this.getText(R.string.common_essential_item).toString(), destinationTitle.getText().toString());
			int sdkVersion = Build.VERSION.SDK_INT;
			// API 24 and later take the flags overload of fromHtml; older versions use the
			// single-argument form.
			destinationTitle.setText(sdkVersion >= 24 ? Html.fromHtml(destinationText, 0) : Html.fromHtml(destinationText));
			TextView captionTitle = (TextView)activity.findViewById(R.id.gw_report_new_title_title);
			String captionText = String.format(GwReportNew.this.getText(R.string.common_essential_item).toString(), captionTitle.getText().toString());
			captionTitle.setText(sdkVersion >= 24 ? Html.fromHtml(captionText, 0) : Html.fromHtml(captionText));
		}
	}

	//####################################################################################################
	//##################################                              ####################################
	//##################################     レポート送信タスククラス     ####################################
	//##################################                              ####################################
	//####################################################################################################
	@SuppressLint("StaticFieldLeak")
    public class ReportSendTask extends AsyncTask<String, Integer, Integer> {

		// 処理中ダイアログ
		public ProgressDialog progressDialog = null;
    	/**
    	 * The activity that is passed on to the fetch call and to the progress dialog.
    	 */
    	public Activity activity;
    	public String url = "";
    	/**
    	 * Request parameters; null for a form fetch.
    	 */
    	public LinkedHashMap<String, String> params = null;

		/**
		 * 送信タスクコンストラクタ
		 */
		public ReportSendTask(Activity activity, String url, LinkedHashMap<String, String> params) {
    		this.activity = activity;
    		this.url = url;
    		this.params = params;
		}

		/**
		 * 非同期処理の実行
		 */
		@Override
		public Integer doInBackground(String... urls) {
        	//	データを取得する
        	InputStream urlStream = getLibCommon().fetchStreamWithRetry(activity, sessionParams,  url, params, 3);

        	//	レポートを取得
        	int resultCode = -1;
        	if(GwReportNew.this.reportView != null)
        	{
        		// If the view is gone the result stays -1 and the stream is not processed.
        		resultCode = GwReportNew.this.reportView.processStream(urlStream);
        	}

        	//	セッションデータのリリース
        	sessionParams.disconnect();

			// The code returned here arrives in onPostExecute on the UI thread.
			return resultCode;

		}

		/**
		 * 非同時処理の終了後、結果を受け取る
		 */
		@Override
		public void onPostExecute(Integer result) {
    		if(GwReportNew.this.reportView != null)
    		{
    			//	内部処理
    			if(GwReportNew.this.reportView.getModeValue() != 3)
    			{
	    			// For a fetch the form is built only when handleStatus lets processing
	    			// continue.
	    			if(GwReportNew.this.reportView.handleStatus(result) == true)
	    			{
	    				GwReportNew.this.reportView.showForm();
	    			}
    			}
    			else
    			{
	    			// A register counts as successful only when handleStatus allows it and the
	    			// code is exactly 0; finishScreen also requires a non-empty message.
	    			boolean isSuccessful = GwReportNew.this.reportView.handleStatus(result) && result == 0;
	    			GwReportNew.this.reportView.finishScreen(isSuccessful);
    			}
    			//	初期値書き戻し
    			GwReportNew.this.reportView.setModeValue(-1);
    		}

			//	タスク用ダイアログのキャンセル
			if (progressDialog != null)
				progressDialog.dismiss();
		}

		/**
		 * 非同時処理を開始前に、ダイアログを表示する
		 */
		@Override
		public void onPreExecute() {

			//	メッセージを変える
			int messageId = GwReportNew.this.reportView.getModeValue() == 3 ? R.string.msg_nowwriting: R.string.msg_nowloading;

			progressDialog = new ProgressDialog(activity);
	    	progressDialog.setMessage(GwReportNew.this.getText(messageId).toString());
			progressDialog.show();
		}
	}

	/**
     * レポートの結果を表示画面へ転送する準備をする
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent receiptData)
    {
    	// These defaults apply when no result intent comes back: no logout and empty messages.
    	boolean bLogout = false;
    	String errorMessage = "";
    	String resultMessage = "";
    	//	各種データ受け取り
    	if(receiptData != null)
    	{

	    	//	ログイン情報のバックアップ
	    	LoginSession receiveSession = (LoginSession)receiptData.getSerializableExtra("LibCommon");
	    	if(receiveSession != null)
	    	{
		    	// A returned session replaces the static one, so later requests use it.
		    	libCommon = receiveSession;
	    	}

	    	//	エラーメッセージを退避する
	    	if(receiptData.getCharSequenceExtra("ErrorMsg") != null)
	    		errorMessage = receiptData.getCharSequenceExtra("ErrorMsg").toString();

	    	//	ログアウトフラグを退避する
	    	bLogout = receiptData.getBooleanExtra("LogoutFlag", false);
	    	if(receiptData.getCharSequenceExtra("resultMessage") != null)
	    		resultMessage = receiptData.getCharSequenceExtra("resultMessage").toString();

	    	// 担当部隊員
	    	if(requestCode == 11 && resultCode == Activity.RESULT_OK) {
	    		RecordHolder holder = (RecordHolder) receiptData.getSerializableExtra("EntryList");
	    		// Only a successful return from member selection replaces the recipients; a cancel
	    		// keeps the current list.
	    		if(holder != null) reportView.updateMembers(holder);
	    	}
    	}

    	if(GwReportNew.this.reportView != null)
    	{
	    	// A logout flag from the returned screen takes priority and starts logout with its
	    	// error message.
	    	if(bLogout == true)
	    	{
				//	ログアウト処理を行う
				GwReportNew.this.reportView.showErrorDialog(errorMessage);
	    	}
	    	else {
    			//	メンバー選択画面からの復帰の場合以外は画面を閉じる
				if(requestCode != 11) {
					// Any RESULT_OK return other than member selection, such as one from home,
					// passes its resultMessage on as this screen's result and closes it.
					if(resultCode == Activity.RESULT_OK)
					{
						//	戻り値のデフォルト
						Intent backIntent = new Intent();
						backIntent.putExtra("LogoutFlag", false);
						backIntent.putExtra("ErrorMsg", "");
						backIntent.putExtra("LibCommon", getLibCommon());
						backIntent.putExtra("resultMessage", resultMessage);
						setResult(Activity.RESULT_OK, backIntent);
						finish();
					}
				}

				// After every non-logout return, the member table and the remove button are both
				// shown or hidden to match whether any member is selected.
				if(this.members == null || this.members.size() <= 0) {
					GwReportNew.this.reportView.setMemberVisibility(View.GONE, true);
				} else {
					GwReportNew.this.reportView.setMemberVisibility(View.VISIBLE, true);
				}
	    	}
		}
    }

	/**
	 * @return オブジェクトの値を取得します。
	 */
	public static LoginSession getLibCommon() {
		// Static accessor used by the inner classes and by the constructor's default result
		// intent.
		return libCommon;
	}


	/**
	 * @return オブジェクトの値を取得します。
	 */
	public static PageInfo getSessionParams() {
		// Static accessor for the shared session object.
		return sessionParams;
	}
}
