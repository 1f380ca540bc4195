/*
 * Shows a paged, keyword-searchable list of inquiries fetched from the server and hands the one
 * the user taps back to the calling screen as "Id", "Name" and "Detail" extras. onCreate stores
 * the session from the intent, creates a CaseListController, sets page "1" and calls load().
 * load() starts a FetchCaseListTask, which posts the keyword and page, has the controller parse
 * the reply, and on the UI thread passes the status to handleResultCode. Only when
 * handleResultCode returns true does render() swap in the list layout and build it. The static
 * session and pageInfo are shared by all the inner classes, and the controller's ready flag keeps
 * a second load from starting while one is in flight.
 */
package jp.ne.lanretix.ks.android;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.view.WindowManager;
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

import app.list.CaseItem;
import app.list.CaseListAdapter;

import app.form.LoginSession;
import app.form.XmlParser;

import androidx.core.content.res.ResourcesCompat;

import page.PageInfo;

import app.event.ProgressDialog;

import app.xml.CaseListParser;

// 問合せ 選択リスト 画面
public class SfaReportCustCaseSelect extends Activity {
	/**
	 * Static, so every inner class reads the same session; onCreate sets it from the intent and
	 * onActivityResult replaces it when a child screen returns one.
	 */
	public static LoginSession session = null;
	/**
	 * Static, so it outlives this activity instance and is created only on the first onCreate that
	 * finds it null.
	 */
	public static PageInfo pageInfo = null;
	/**
	 * The fetch currently in flight, if any; load() and the back key cancel it before it is
	 * replaced or dropped.
	 */
	public FetchCaseListTask fetchTask = null;
	public CaseListController controller = null;

	@Override
	public void onCreate( Bundle savedInstanceState ) {		
		super.onCreate( savedInstanceState );
		this.requestWindowFeature( Window.FEATURE_NO_TITLE );
		// Placeholder layout until render() replaces it with the list layout after a successful
		// fetch.
		this.setContentView( R.layout.noview );
		SfaReportCustCaseSelect.session =
				(LoginSession)this.getIntent().getSerializableExtra( "LibCommon" );
		if( SfaReportCustCaseSelect.pageInfo == null ){
			SfaReportCustCaseSelect.pageInfo = new PageInfo( 0, 0, 0 );
		}
		
		if( this.controller == null ){
			this.controller = new CaseListController( this );
		}
		// With no session, showError goes through the static LoginSession.setLogoutResult path,
		// because there is no session data to clear.
		if( session == null){
			//セッション情報がない
			controller.showError(
					this.getText(R.string.emsg_0002).toString()
					);
		}else{
			//Controllerをロード
			controller.setPage( "1" );	//初期ページは1とする
			controller.load();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A child screen that returns a session makes that session current and republishes it as
		// this screen's result, so the caller receives the refreshed session.
		boolean logout = false;
		String detail = "";
		if( intent != null ){
			LoginSession tmp = (LoginSession)intent.getSerializableExtra( "LibCommon" );
			if( tmp != null ){
				session = tmp;
				Intent result = new Intent();
				result.putExtra("LogoutFlag", false);
				result.putExtra("ErrorMsg", "");
				result.putExtra("LibCommon", session);
				this.setResult(Activity.RESULT_OK, result);
			}
			if( intent.getCharSequenceExtra( "ErrorMsg" ) != null ){
				detail = intent.getCharSequenceExtra( "ErrorMsg" ).toString();
			}
			if( intent.getBooleanExtra("LogoutFlag", false)){
				logout = true;
			}
		}
		// Only the logout case acts here; in any other return the current list stays as it is and
		// is not reloaded.
		if( controller != null && logout ){
			controller.showError( detail );
			return;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		super.onCreateOptionsMenu( menu );
		this.getMenuInflater().inflate( R.menu.basis, menu );
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so a late reply
		// cannot render into a screen that is closing.
		if( keyCode == KeyEvent.KEYCODE_BACK ){
			if( this.fetchTask != null ){
				this.fetchTask.cancel( true );
			}
			this.fetchTask = null;
		}
		return super.onKeyDown( keyCode, event );
	}
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		switch( item.getItemId() ){
		// A reload goes back to page 1 but keeps the controller's current keyword.
		case R.id.menu_reload:
			if( this.controller != null ){
				this.controller.setPage( "1" );	//初期ページは1とする
				this.controller.load();
			}
			break;
		case R.id.menu_logout:
			if( this.controller != null ){
				// The stored SSO cookie and domain are blanked before showError clears the rest of
				// the session data and sets the logout result.
				SfaReportCustCaseSelect.session.saveSsoCookie(this.controller.activity, "");
				SfaReportCustCaseSelect.session.saveSsoDomain(this.controller.activity, "");
				this.controller.showError( "" );
			}
			break;
		}
		return true;
	}
	
	@Override
	public void onWindowFocusChanged( boolean hasFocus ) {
		super.onWindowFocusChanged( hasFocus );
		InputMethodManager inputMethodManager = (InputMethodManager)this.getSystemService( INPUT_METHOD_SERVICE );
		EditText editText = (EditText)this.findViewById( R.id.sfa_report_custcase_select_keyword );
		// The keyword field only exists in some layouts, such as the one render() sets, so the
		// null check skips hiding the keyboard when it is absent.
		if( editText != null ){
			editText.clearFocus();
			inputMethodManager.hideSoftInputFromWindow( editText.getWindowToken(), 0 );
		}
	}
	@SuppressLint("StaticFieldLeak")
	public class FetchCaseListTask extends AsyncTask<String, Integer, Integer> {
		public ProgressDialog progressDialog = null;
		public String url = "";
		public Activity activity = null;
		public boolean active = true;
		
		public FetchCaseListTask( Activity activity, String url ){
			super();
			this.activity = activity;
			this.url = url;
		}
		
		@Override
		public Integer doInBackground( String... params) {
			// This stays -1, which handleResultCode treats as a fetch failure, if there is no
			// controller to parse the reply.
			int status = -1;

			// A LinkedHashMap keeps the post fields in insertion order.
			LinkedHashMap<String,String> postData = new LinkedHashMap<String,String>();
			postData.put( "call_module", "sfa_report" );
			postData.put( "search_string", params[0] );
			postData.put( "page", params[1] );			
			// The stream may be null; parseStream maps a null stream to -1.
			InputStream stream = session.fetchStreamWithRetry(this.activity, SfaReportCustCaseSelect.pageInfo, this.url, postData, 3);
			if( controller != null ){
				status = controller.parseStream( stream );
			}
			// This runs after parseStream has read and closed the stream.
			SfaReportCustCaseSelect.pageInfo.disconnect();
			return status;
		}
		
		@Override
		public void onPostExecute( Integer status ) {
			// onCancelled sets active to false, so a cancelled task neither renders nor touches
			// the dialog a second time.
			if( active ){
				if( controller != null ){
					// render() runs for statuses 2 and 10 and for any code that handleResultCode
					// does not list. The error cases have already shown their own page or logout.
					if( controller.handleResultCode( status ) ){
						controller.render();
					}
				}
				if( progressDialog != null ){
					progressDialog.dismiss();
				}
			}
		}
		
		@Override
		public void onCancelled() {
			//バックキーでの前画面復帰時に呼ばれる
			this.active = false;
			if( progressDialog != null ){
				progressDialog.dismiss();
			}
		}
		
		@Override
		public void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the dialog is visible for the whole
			// fetch.
			progressDialog = new ProgressDialog( activity );
			progressDialog.setMessage( getText(R.string.msg_nowloading).toString() );
			progressDialog.show();
		}
	}
	
	/**
	 * Holds the search state (keyword, page), the last parser and server message, and the adapter
	 * for one screen. Each fetch replaces the parser and message.
	 */
	public class CaseListController {
		public Activity activity = null;
		public String url = "";
		public String message = "";
		public String page = "";
		public String keyword = "";
		public CaseListParser parser = null;
		public CaseListAdapter adapter = null;
		public boolean ready = true;
		
		/**
		 * Setting an OK result that carries the session up front means a caller still gets the
		 * session back if the screen closes before any choice is made.
		 */
		public CaseListController( Activity activity ){
			super();
			this.activity = activity;
			Intent intent = new Intent();
			intent.putExtra("LogoutFlag", false);
			intent.putExtra("ErrorMsg", "");
			intent.putExtra("LibCommon", SfaReportCustCaseSelect.session);
			activity.setResult(Activity.RESULT_OK, intent);
		}
		
		/**
		 * Guard against overlapping fetches. The flag is cleared here and set back to true in
		 * render() or after a fetch or parse error in handleResultCode().
		 */
		public final void load(){
			if( !this.ready ){
				//処理中なら何もしない
				return;
			}
			this.ready = false;
			if( SfaReportCustCaseSelect.session.isLoggedOut( this.activity ) != 0 ){
				//一度セッションストレージをクリア
				this.showError( "" );
				return;
			}
			// The old task is cancelled first so that only the newest request can reach
			// onPostExecute.
			if( SfaReportCustCaseSelect.this.fetchTask != null ){
				SfaReportCustCaseSelect.this.fetchTask.cancel( true );
			}
			SfaReportCustCaseSelect.this.fetchTask = null;
			this.url = SfaReportCustCaseSelect.session.buildUrl( 
					this.activity.getText( R.string.url_sfa_custcase_list ).toString() );
			SfaReportCustCaseSelect.this.fetchTask = new FetchCaseListTask( this.activity, this.url );
			// These two values become params[0] and params[1] in doInBackground.
			SfaReportCustCaseSelect.this.fetchTask.execute( this.keyword, this.getPage() );
		}
		
		public String getPage(){
			return this.page;
		}
		
		/**
		 * With a session present, all stored session data is cleared before the logout result is
		 * set, so the caller cannot reuse it.
		 */
		public final void showError( String errorMsg ){
			if (SfaReportCustCaseSelect.session == null) {
				LoginSession.setLogoutResult(activity, null, errorMsg);
				return;
			}
			SfaReportCustCaseSelect.session.clearAllSessionData( activity );
			SfaReportCustCaseSelect.session.setLogoutResult( activity, SfaReportCustCaseSelect.session, errorMsg );
		}
		
		public final void setupBackButton() {
			Button button = (Button)this.activity.findViewById( R.id.button_back );
			button.setOnClickListener( new View.OnClickListener(){
				@Override
				public void onClick( View v ) {
					Intent intent = new Intent();
					intent.putExtra("LogoutFlag", false);
					intent.putExtra("ErrorMsg", "");
					intent.putExtra("LibCommon", SfaReportCustCaseSelect.session);
					// Leaving through the back button reports RESULT_CANCELED but still passes the
					// session on, so the caller keeps it.
					activity.setResult(Activity.RESULT_CANCELED, intent);
					activity.finish();
				}
			});
		}
		
		public final void showCaseList(){
			final ListView caseView = (ListView)this.activity.findViewById( R.id.sfa_report_custcase_select );
			TextView emptyView = (TextView)this.activity.findViewById( R.id.sfa_report_custcase_select_empty );
			// With zero cases only the empty view is shown; no header, footer, adapter or click
			// listener is installed.
			if( this.parser.getCaseCount() == 0 ){
				caseView.setVisibility( View.GONE );
				emptyView.setVisibility( View.VISIBLE );
			}else{
				caseView.setVisibility( View.VISIBLE );
				emptyView.setVisibility( View.GONE );
				List<CaseItem> caseList = new ArrayList<CaseItem>();
				for( int i = 0; i < this.parser.getCaseCount(); i++ ){
					CaseItem item = new CaseItem();
					item.setTitle( this.parser.getCase( i ).getSubject() );
					// The raw opened-at value is formatted with the listed separators, applied in
					// that order.
					String openDate = SfaReportCustCaseSelect.session.insertSeparators(
							this.parser.getCase( i ).getOpenedAt(), "/", "/", " ", ":", ":", null);
					item.setOwner( "オープン日時 : " + openDate );
					
					String priorityVal = this.parser.getCase( i ).getPriorityName();
					String priorityLbl = "";
					// The priority label is shown only when a priority name is present; otherwise
					// both the label and the colored value are empty.
					if(!priorityVal.equals("")){
						priorityLbl = "優先度 : ";
					}
					item.setDate( priorityLbl );
					item.setState( "営業担当者 : " + this.parser.getCase( i ).getOwnerName() );
					item.setColorText( priorityVal );
					// These three entries are what the item click listener copies into the result
					// intent.
					Map<String,String> details = new HashMap<String,String>();
					details.put( "Id", this.parser.getCase( i ).getCaseId() );
					details.put( "Name", this.parser.getCase( i ).getSubject() );
					details.put( "Detail", this.parser.getCase( i ).getDescription() );
					item.setDetails( details );
					caseList.add( item );
				}
				// A page that cannot be parsed counts as 0. Page "3" gets a "previous" header,
				// while "1" or an unparsable page gets none.
				String page = SfaReportCustCaseSelect.session.parseIntOrDefault( this.getPage() , 0) + "";
				if( Integer.valueOf( page ) > 1 ){
					caseView.addHeaderView( this.createHeader() );
				}
				if( this.parser.hasNextPage() ){
					caseView.addFooterView( this.createFooter() );
				}
				this.adapter = new CaseListAdapter(
						this.activity, R.layout.sfa_report_custcase_select_item, 
						R.id.sfa_report_custcase_select_title,
						R.id.sfa_report_custcase_select_open,
						R.id.sfa_report_custcase_select_important,
						R.id.sfa_report_custcase_select_owner,
						R.id.sfa_report_custcase_select_important_value,
						caseList
						);
				caseView.setAdapter( this.adapter );
				caseView.setSelector(new PaintDrawable(ResourcesCompat.getColor(getResources(),R.color.darkgray,null)));
				caseView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
					@SuppressWarnings("unchecked")
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						ListView list = (ListView)parent;
						// Reading through the ListView instead of the adapter takes the header
						// offset into account, so the position still matches the right CaseItem.
						CaseItem caseItem = (CaseItem)list.getItemAtPosition( position );
						Map<String,String> details = (Map<String,String>)caseItem.getDetails();
						Intent intent = new Intent();
						intent.putExtra("LogoutFlag", false);
						intent.putExtra("ErrorMsg", "");
						intent.putExtra("LibCommon", SfaReportCustCaseSelect.session);
						intent.putExtra( "Id", details.get( "Id" ) );
						intent.putExtra( "Name", details.get( "Name" ) );
						intent.putExtra( "Detail", details.get( "Detail" ) );
						activity.setResult(Activity.RESULT_OK, intent);
						activity.finish();
					}
				});
			}
		}
		
		@SuppressLint("InflateParams")
		public final View createFooter() {
			View view = ((LayoutInflater)SfaReportCustCaseSelect.this.getSystemService( LAYOUT_INFLATER_SERVICE ))
					.inflate(R.layout.common_footer, null);
			Button next = (Button)view.findViewById( R.id.btn_footer );
			next.setText( "次の問合せ" );
			// false makes the listener step forward one page.
			next.setOnClickListener( new PageButtonListener( false ) );
			return view;
		}
		
		@SuppressLint("InflateParams")
		public final View createHeader() {
			View view = ((LayoutInflater)SfaReportCustCaseSelect.this.getSystemService( LAYOUT_INFLATER_SERVICE ))
					.inflate(R.layout.common_header, null);
			Button prev = (Button)view.findViewById( R.id.btn_header );
			prev.setText( "前の問合せ" );
			// true makes the listener step back one page.
			prev.setOnClickListener( new PageButtonListener( true ) );
			return view;
		}
		
		public final void setupSearch(){
			Button button = (Button)this.activity.findViewById( R.id.sfa_report_custcase_select_search );
			button.setOnClickListener( new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					EditText editText = (EditText)activity.findViewById( R.id.sfa_report_custcase_select_keyword );
					// A new search takes the typed keyword and restarts at page 1.
					keyword = editText.getText().toString();
					setPage( "1" );
					load();
				}
			} );
		}
		
		public final void restoreKeyword(){
			EditText editText = (EditText)this.activity.findViewById( R.id.sfa_report_custcase_select_keyword );
			// setContentView in render() builds a fresh layout, so the keyword has to be written
			// back into the field.
			editText.setText( this.keyword );
		}
		
		public final void render(){
			// A missing parser or an empty display title counts as a data error: the error page is
			// shown, code 4 is reported with the message, and ready is reset so the user can
			// retry.
			if( this.parser == null || this.parser.getDisplayTitle().equals("") ){
				SfaReportCustCaseSelect.session.showErrorPage(
						this.activity, SfaReportCustCaseSelect.session.getResultCode(), "問合せ", message );
				SfaReportCustCaseSelect.session.onLoginResult(
						4, "データ取得エラー", message );
				this.ready = true;
				return;
			}
			this.activity.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			// This must come before the setup calls below, because they look up views that exist
			// only in this layout.
			this.activity.setContentView( R.layout.sfa_report_custcase_select );
			SfaReportCustCaseSelect.session.setNaviContents(
					this.activity, 
					BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.icon_sfa_report), 
					this.parser.getDisplayTitle(),
					0);
			// The first listener opens the home screen with CLEAR_TOP; the second reloads page 1
			// with the current keyword.
			SfaReportCustCaseSelect.session.setNaviListeners(this.activity, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent homeIntent = new Intent(SfaReportCustCaseSelect.this,SfaHome.class);
					homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					SfaReportCustCaseSelect.session.startActivityForResultChecked(activity, homeIntent, 0, true);
				}
			}, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setPage( "1" );
					load();
				}
			});
			this.setupBackButton();
			this.restoreKeyword();
			this.setupSearch();
			this.showCaseList();
			// Clearing the guard here lets the next search, reload or page button start a new
			// load.
			this.ready = true;
		}
		
		public void setPage( String page ){
			this.page = page;
		}
		
		public final int parseStream( InputStream stream ){
			// The status comes from the session's last result code and decides whether the body is
			// read as a message or as a case list.
			int status = SfaReportCustCaseSelect.session.mapResultCode(
					activity, 
					SfaReportCustCaseSelect.session.getResultCode());
			this.parser = new CaseListParser();
			// This default stays in place unless the server sends a message.
			this.message = this.activity.getText(R.string.msg_data_default).toString();
			if( stream != null  ){
				// For codes 2 and 10 only the message is read and the case list is left unparsed.
				// handleResultCode still lets render() run, and render's title check then decides
				// what is shown.
				if( status == 2 || status == 10 ){
					XmlParser xmlParser = new XmlParser();
					this.message = SfaReportCustCaseSelect.session.urlDecode(
							xmlParser.parseText( stream, "UTF-8", "result", "message" ) );
				}else if(status == 7){
					XmlParser xmlParser = new XmlParser();
					this.message = SfaReportCustCaseSelect.session.urlDecode(
							xmlParser.parseText( stream, "UTF-8", "result", "message" ) );
				}else{
					if( !this.parser.parse( SfaReportCustCaseSelect.session , stream ) ){
						// A body that fails to parse as a case list is reported as -1, the same as
						// having no stream.
						status = -1;
					}
				}
			}else{
				status = -1;
			}
			if( stream != null ){
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return status;
		}
		
		/**
		 * Returns true only when the screen should render. For -1 and 8 an error page is shown and
		 * ready is reset. For 4 and 7, showError logs the user out. For 2, 10 and unlisted codes
		 * the method returns true.
		 */
		public final boolean handleResultCode( int status ){
			CharSequence errorCaption = 
					SfaReportCustCaseSelect.this.getText(R.string.emsg_0000);
			switch( status ){
			default:
				break;
			case -1:
				SfaReportCustCaseSelect.session.showErrorPage( 
						this.activity, SfaReportCustCaseSelect.session.getResultCode(),
						 errorCaption.toString() , SfaReportCustCaseSelect.this.getText(R.string.emsg_1001).toString() );
				this.ready = true;
				return false;
			case 2:
				break;
			case 4:
				CharSequence sfa_emsg_0002 = 
					SfaReportCustCaseSelect.this.getText(R.string.emsg_0002);
				this.showError( sfa_emsg_0002.toString() );
				return false;
			case 7:
				this.showError( this.message );
				return false;
			case 8:
				SfaReportCustCaseSelect.session.showErrorPage( 
						this.activity, SfaReportCustCaseSelect.session.getResultCode(),
						 errorCaption.toString() , SfaReportCustCaseSelect.this.getText(R.string.emsg_1000).toString() );
				this.ready = true;
				return false;
			case 10:
				break;
			}
			return true;
		}
		
		public class PageButtonListener implements View.OnClickListener {
			/**
			 * When true, the listener moves back a page; when false, it moves forward.
			 */
			public boolean prev = false;
			
			public PageButtonListener( boolean prev ){
				super();
				this.prev = prev;
			}
			
			@Override
			public void onClick( View v ) {
				// Going back from "3" gives 2, and from "1" it stays at 1. Going forward from "1"
				// gives 2. An unparsable page gives 0, which neither direction changes, so page
				// "0" is reloaded.
				int now = 0;
				now = SfaReportCustCaseSelect.session.parseIntOrDefault( CaseListController.this.getPage() , now);
				if( this.prev ){
					if( now > 1 ){
						now--;
					}
				}else{
					if( now > 0 ){
						now++;
					}
				}
				CaseListController.this.page = String.valueOf( now );
				CaseListController.this.load();
			}
			
		}
	}
}
