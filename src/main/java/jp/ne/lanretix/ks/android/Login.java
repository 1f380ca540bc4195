/*
 * Runs the login screen: it signs in with an ID and password, or through a single sign-on page in
 * a WebView, then opens CommonHome. onCreate takes the shared LoginSession from the intent or
 * creates one. It empties saved credentials when the phone permission is missing and stores a
 * session ID handed back through the app's URL scheme. It then calls displayLoginScreen, which
 * either goes straight to CommonHome or builds the form and recreates the task fields. A login
 * runs LoginTask, then CompanyImageTask when a company image exists, then EvaluationImageTask,
 * which finally starts CommonHome. The tasks and the view share common, configuration and the ID
 * and password held in view.
 */
package jp.ne.lanretix.ks.android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.event.ProgressDialog;
import app.form.LoginSession;
import app.form.XmlParser;
import com.google.gson.Gson;
import page.PageInfo;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ログイン画面
 */
public class Login extends Activity {

	//変数
	public LoginSession        common        = null;    //クラス全体共通(SSの保管等)ライブラリ
	/**
	 * Connection object shared by every task; each task calls disconnect on it after use, so only
	 * one request's response is held at a time.
	 */
	public PageInfo          configuration = null;    //サーバー間のヤリトリ用(内部保管、タイムアウト等)ライブラリ
	/**
	 * Replaced by displayLoginScreen whenever the form is rebuilt, and only created when the
	 * package is not official and the info message is still needed.
	 */
	public InfoTask               infoTask      = null;    //情報取得タスク
	/**
	 * A fresh instance is made by every form rebuild, because an AsyncTask can be executed only
	 * once.
	 */
	public LoginTask              loginTask     = null;    //ログインタスク
	/**
	 * Created only by LoginTask.onPostExecute after a successful login, when the server reports a
	 * company image.
	 */
	public CompanyImageTask       companyImageTask     = null;    //会社ロゴ取得タスク
	/**
	 * Created after login, either directly or from CompanyImageTask.onPostExecute, and always the
	 * last task before CommonHome opens.
	 */
	public EvaluationImageTask    evaluationImageTask     = null;    //評価アイコンZIP取得タスク
	/**
	 * Built once in onCreate; it holds the entered credentials and messages that the tasks read
	 * and write.
	 */
	public LoginView                      view          = null;    //表示内容(メッセージ ID PASS)

	/*---------------------------------------------------------------------------------------*/


	//onCreate(画面構築時)

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		// The window feature has to be requested before any content view is set, or Android
		// throws.
		this.requestWindowFeature( Window.FEATURE_NO_TITLE );
		// A placeholder layout; displayLoginScreen either swaps in R.layout.login or leaves this
		// screen for CommonHome.
		this.setContentView( R.layout.noview );	/* この画面に対応するレイアウトを設定 */

		//そもそもviewが構築されていないなら
		if( view == null ){
			// The view must exist before the incoming error message is stored in it below.
			view = new LoginView( this );		//viewを初期化
		}

		//変数
		Intent intent = getIntent();    //前の画面から渡された値

		// A session passed back from another screen is reused; only when the extra is absent is a
		// new one built below.
		if( common == null ){
			common = (LoginSession)( intent.getSerializableExtra( "LibCommon" ) );
		}

		//エラーメッセージ

		final String errorMessage = intent.getStringExtra( "ErrorMsg" );

		//前の画面からエラーメッセージが送られてきた場合

		if( errorMessage != null &&!errorMessage.equals( "" ) ){

			//エラーメッセージをセット
			view.errorMessage = errorMessage;

		}

		//共通オブジェクト（共通の引数等等）生成処理
		if( common == null ){

			//パッケージマネージャー
			PackageManager packageManager = this.getPackageManager();

			//共通オブジェクト生成
			common = new LoginSession( this, packageManager );

		}

		//ディレクトリ生成
		common.ensureDir( LoginSession.getTmpDir() );

		//オブジェクト（共通の引数等等）生成処理

		//メモリ内にない場合

		if( configuration == null ){

			//オブジェクト生成
			configuration = new PageInfo( 0, 0, 0 );

		}

		//パーミションが無効の場合、保存済みの情報をクリア
		if (!Boolean.valueOf( common.hasPhonePermission(this) )) {
			// Each start without the phone permission empties the saved session ID, SSO domain,
			// SSO cookies, login ID, mail ID and password by storing empty strings.
			Context cont = getApplicationContext();
			common.saveSessionId(cont, "");  // セッションIDをクリア
			common.saveSsoDomain(cont, "");  // SSO用ドメインをクリア
			common.saveSsoCookie(cont, "");  // SSO用クッキー情報をクリア
			common.saveLoginId(cont, "");
			common.saveMailId(cont, "");
			common.savePassword(cont, "");
		}

		// ロボットIDアプリから phpid を復元

		final Uri data = getIntent().getData();    // ロボットIDアプリから戻ってきたときのデータ
		// Only set when the activity is opened through a URL, such as the return link from the
		// external login app.
		if( data != null ){
			String schamehost = "";
			if( data.getHost() != null ) {
				schamehost = data.getHost();
			}

			// SSOユーザでロボットIDログイン済みかをチェック
			boolean ssoIsRobot = common.getUserInfo( "SSOUSEROBOTID", this ).equals( "1" );
			// The session ID is taken only when the host is the home function and the user chose
			// app login ("SSOUSEROBOTID" is "1").
			if( schamehost.equals( getString( R.string.url_scheme_function_home ) ) && ssoIsRobot ){
				try{
					final String callbackQuery = data.getQuery();
					// Example: query "x=a=1;PHPSESSID=abc;b=2" gives "a=1;PHPSESSID=abc;b=2" after
					// the first '='. Splitting on ';' finds "PHPSESSID=abc", and splitting that on
					// '=' yields "abc".
					final String callbackURL = callbackQuery.substring( callbackQuery.indexOf( "=" ) + 1 );
					final String[] params = callbackURL.split( ";" );
					String[] encodedPhpsessid = null;
					for( String p : params ){

						if( p.contains( "PHPSESSID" ) ){
							encodedPhpsessid = p.split( "=" );
							break;
						}
					}

					//phpsessid !== null
					if( encodedPhpsessid != null ){
						// Element 1 is the text between the first and second '='. A piece without
						// '=' throws here, and the catch below empties the session.
						String phpsessid = encodedPhpsessid[1];
						common.saveSessionId( this, phpsessid );
					}

				}
				catch( Exception e ){
					// A null query or a malformed piece ends up here; the stored session ID is
					// emptied rather than left half-set.
					e.printStackTrace();
					// An empty session ID means the later login cannot use a returned session.
					common.saveSessionId( this, "" );  // うまくセッションIDを取得できなかったら初期化
				}
			}
		}


		//ログイン画面
		view.displayLoginScreen();

		//権限の確認（未許可であればリクエスト）
		view.collectPermissions();

	}


	/**
	 * 権限付与のダイアログ表示時にリクエストする。
	 * 権限リクエスト時のコールバック。
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Android can deliver empty results when the request is interrupted; in that case nothing
		// is recorded.
		if( grantResults.length == 0 ){
			return;
		}
		/* 採用を示すフラグがあるか */
		if( (requestCode & 1) != 0 ){
			// Bit 1 means READ_PHONE_STATE was requested; collectPermissions adds it first, so its
			// result is at index 0.
			applyStoragePermission( grantResults[0] == PackageManager.PERMISSION_GRANTED );
		}
		/* 採用を示すフラグがあるか */
		if( (requestCode & 2) != 0 ){
			// Bit 2 means READ_PHONE_NUMBERS; it sits at index 1 when bit 1 was also set. Example:
			// requestCode 3 gives results [phone state, phone numbers], so index 1 is read. Bit
			// 0x10 is not examined here.
			applyStoragePermission( grantResults[(requestCode & 1) != 0 ? 1 : 0] == PackageManager.PERMISSION_GRANTED );
		}

	}
    /**
     * 権限付与した場合に、ライブラリに読み取りを認めさせる。
     *
     * */
	public final void applyStoragePermission( boolean permitted ) {

		//LibCommonに通知する
		common.readPhoneNumber( this, permitted );

	}


	/*---------------------------------------------------------------------------------------*/


	//onActivityResult(他の画面から戻ってきたとき)

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent intent ) {
		// A screen opened with startActivityForResultChecked can hand back an updated session,
		// which replaces the current one.
		if( intent != null ){
			LoginSession vo = (LoginSession)( intent.getSerializableExtra( "LibCommon" ) );
			if( vo != null ){
				common = vo;
			}
		}

		//viewが存在する場合

		if( view != null ){

			//ログイン画面アクティビティから正常
			if( resultCode == RESULT_OK ){

				/*---------------------------------------------------------------------------------------*/

				//情報取得情報初期化
				view.resetInfo();
				// resetInfo sets infoNeeded back to true and clears the error, so the rebuild
				// fetches the info message again; other result codes leave the screen as it is.
				view.displayLoginScreen();

			}

		}
	}


	/*---------------------------------------------------------------------------------------*/


	//onCreateOptionsMenu(オプションメニュー作成時)

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		super.onCreateOptionsMenu( menu );

		//オプションメニュー生成
		getMenuInflater().inflate( R.menu.login,menu );

		// Returning true makes the inflated menu visible.
		return (true);

	}


	/*---------------------------------------------------------------------------------------*/


	//onKeyDown(キーが押されたとき:Backキーのみ)

	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ) {

		/* sso の Webview が表示されていたら */

		if( ( view.webView != null ) && ( view.webView.getVisibility() == View.VISIBLE ) ){

			/* Action Down */

			if( event.getAction() == KeyEvent.ACTION_DOWN ){

				/* BACK KEY */

				if( keyCode == KeyEvent.KEYCODE_BACK ){

					/* WebView 表示を解除 */

					view.updateLoginMode( true, "" );
					// Back while the SSO WebView is showing returns to the login form; returning
					// true keeps the activity from finishing.
					return (true);

				}

			}

		}

		// In every other case, including key-up events, the default handling applies.
		return (super.onKeyDown( keyCode, event ));

	}


	/*---------------------------------------------------------------------------------------*/


	//onOptionsItemSelected(オプションメニューを選択したとき)

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {

		//選択されたメニューによって分岐
		switch( item.getItemId() ){

			/*---------------------------------------------------------------------------------------*/

			//「このアプリとは」

			case R.id.login_this_app:

				// buildUrl turns the resource path into a full URL, which is opened in a browser.
				Intent this_app = new Intent(Intent.ACTION_VIEW, Uri.parse(common.buildUrl( getText( R.string.url_what_app ).toString() )));
				startActivity( this_app );
				break;


			/*---------------------------------------------------------------------------------------*/

			//「設定」

			case R.id.login_setting:

				Intent loginSet = new Intent( this, LoginSetting.class );
				// The result comes back through onActivityResult, which can swap in a new session
				// and rebuild the form.
				common.startActivityForResultChecked( this, loginSet, 0, true );
				break;

		}

		// True is returned for any item, including ones not handled above.
		return (true);

	}


	/*---------------------------------------------------------------------------------------*/


	//onPrepareOptionsMenu(オプションメニュー準備時)

	@Override
	public boolean onPrepareOptionsMenu( Menu menu ) {
		super.onPrepareOptionsMenu( menu );

		// Returning true keeps the menu shown; nothing is changed before display.
		return (true);

	}

	/// ログイン画面の表示内容を管理する。
	public class LoginView {

		//変数
		public String userId = ""; // ID
		/**
		 * Holds the trimmed password only between the button press and the end of LoginTask, which
		 * empties it again.
		 */
		public String password = ""; // PASS
		/**
		 * Read by LoginTask.onPostExecute to decide whether the login ID is stored for the next
		 * start.
		 */
		public boolean rememberId = false; // 次回以降入力不要状態
		/**
		 * Found again on every form rebuild, so it always refers to the button in the current
		 * layout.
		 */
		public Button loginButton = null; // ログインボタン
		public Button appButton = null; // このアプリとボタン
		/**
		 * Taken from the layout by setupLoginForm; it is null until the form is first built.
		 */
		public WebView webView = null; // WebaView
		/**
		 * Set when SSO login starts and handed to the external app as the start URL in
		 * startSsoApp.
		 */
		public String ssoUrl = "";

		/**
		 * Stays true until InfoTask gets a usable message; while true, the info fetch is repeated
		 * on rebuild and cancelled when a login starts.
		 */
		public boolean infoNeeded     = true;  /* 情報を取得するフラグ       */
		public String  infoMessage    = "";    /* 情報メッセージ             */
		public URLSpan infoLink       = null;  /* 情報リンク                 */
		public String  errorMessage   = "";
		/**
		 * Every findViewById in this class goes through this activity, so the layout must already
		 * be set with setContentView.
		 */
		public Activity activity = null;   //このインスタンスのActivity

		/// 付与すべき権限。
		public String[] pendingPermissions = null;

		///権限付与時のリクエスト内容。
		public int pendingRequestCode = 0;

		/**
		 * コンストラクタ。
		 * @param activity。
		 */
		public LoginView(Activity activity){
			// Only the activity is stored; widgets are looked up later by the setup methods.
			this.activity = activity;
		}

		/**
		 * ログインボタンを設定。
		 */
		public final void setupLoginButton(){

			//ログイン
			loginButton = (Button)activity.findViewById( R.id.login_button );
			// The listener is attached again on every rebuild because the layout and its buttons
			// are recreated each time.
			loginButton.setOnClickListener( new View.OnClickListener() {

				/**
				 * 閲覧者を次の画面に移動させるイベント
				 */
				public void onClick( View v ) {

					//未接続時
					if( !common.hasNetworkConnection( activity ) ){

						//メッセージ設定
						errorMessage = activity.getText( R.string.emsg_1001 ).toString();
						//ログイン画面
						Login.this.view.displayLoginScreen();
						// Without a network the form is rebuilt with the error. No task starts,
						// and the form stays even when the session would allow going ahead.
						return;
					}

					//共通設定(プリファレンス)のアプリモードを読み込み
					String val_pref = common.getPreference( activity, "userinfo", "APPMODE" );

					//SSOのモードの時
					if( val_pref.equals( "sso" ) ){

						//画面初期化
						updateLoginMode( false, "" );    // ssoモードでは WebView を表示
						// In SSO mode the ID and password fields are unused; the WebView loads the
						// server's "/login" path instead.
						ssoUrl = common.buildUrl( "/login" );

						//セットされたurlをWebViewのサイトとして表示
						webView.loadUrl( ssoUrl );

					}
					else{

						// Disabled so the same LoginTask is not started twice;
						// LoginTask.onPostExecute enables it again.
						loginButton.setEnabled( false );

						//IDが入力された値を取得
						final EditText editText_ID = (EditText)activity.findViewById( R.id.login_id );
						final CharSequence charID = editText_ID.getText();
						// Read from the field at click time, so the value is what is on screen
						// when the button is pressed.
						userId = charID.toString();

						//PASSが入力された値を取得
						final EditText editText_PW = (EditText)activity.findViewById( R.id.login_pw );
						final CharSequence charPW = editText_PW.getText();
						// Kept in the view so that LoginTask can pass it to common.login from its
						// background thread.
						password = charPW.toString();

						//入力欄からフォーカスをなくし、ソフトキーボードを非表示
						InputMethodManager inputMethodManager = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE );

						/* IDが設定されている場合 */

						if( !editText_ID.getText().toString().isEmpty() ){
							editText_ID.clearFocus();
							// Focus is cleared and the keyboard hidden only for fields that
							// contain text.
							inputMethodManager.hideSoftInputFromWindow( editText_ID.getWindowToken(), 0 );
						}

						/* パスワードが設定されている場合 */

						if( !editText_PW.getText().toString().isEmpty() ){
							editText_PW.clearFocus();
							// Same handling for the password field, so an empty field keeps focus.
							inputMethodManager.hideSoftInputFromWindow( editText_PW.getWindowToken(), 0 );
						}

						//ID、PASSの前後の空白を削除
						userId = userId.trim();
						// Surrounding spaces are removed from both values before they are sent and
						// possibly saved; " user " becomes "user".
						password = password.trim();

						/*---------------------------------------------------------------------------------------*/

						//情報取得中なら中断してから、ログインタスク起動
						if( infoNeeded ){
							// infoNeeded still true means InfoTask may still be running, so it is
							// stopped before the login request uses the shared connection object.
							infoTask.cancel( true );
						}
						// The instance created by the last displayLoginScreen call; it reads
						// userId and password from this view.
						loginTask.execute();

					}

				}

			} );

		}

		/// 画面右下のボタン「このアプリとは」を設定する。
		public final void setupAppButton(){

			//初期化
			appButton = (Button)activity.findViewById( R.id.app_button );

			//表示設定が有効の場合
			if( getString( R.string.show_app_is_here ).equals( "1" ) ){

				//イベントハンドラを設定する
				appButton.setOnClickListener( new View.OnClickListener() {

					// The listener is set only when the show_app_is_here resource is "1";
					// otherwise the button is hidden.
					public void onClick( View view ) { 
						//ブラウザを起動
						Intent app_here = new Intent(Intent.ACTION_VIEW, Uri.parse(common.buildUrl( activity.getText( R.string.url_app_here ).toString() )));
						// Opens the full URL built from url_app_here in a browser.
						activity.startActivity( app_here );
					}

				} );

			}
			else{
				// GONE also removes the button's space from the layout.
				appButton.setVisibility( View.GONE );

			}

		}

		/**
		 * 環境設定ボタンを設定する。
		 */
		public final void setupConfigureButton(){

			//本部設定ボタン
			((TextView)activity.findViewById( R.id.login_configure ))
			.setOnClickListener( new View.OnClickListener() {
				// Opens LoginSetting for a result; the return goes through onActivityResult.
				public void onClick( View view ) {
					//本部設定画面のアクティビティ準備
					Intent loginSet = new Intent( Login.this, LoginSetting.class );
					//本部設定画面に遷移
					common.startActivityForResultChecked( Login.this, loginSet, 0, true );
				}
			} );

		}

		/**
		 * Shows the current errorMessage; an empty string clears the error line.
		 */
		public final void showErrorMessage(){
			final TextView errorText = (TextView)activity.findViewById( R.id.login_error_msg );
			errorText.setText( errorMessage );
		}

		/**
		 * ヘルプリンクを設定。
		 */
		public final void setupHelpLinks(){

			//ヘルプ
			TextView help = (TextView)activity.findViewById( R.id.login_help );

			//バージョンアップ情報
			TextView updateinfo = (TextView)activity.findViewById( R.id.login_updated_info );

			//プリファレンス
			String value = common.getUserInfo( "APPMODE", activity );

			//公式パッケージでない、またはデモ版の時
			if( !common.isOfficialPackage() ||
					value.equals( "demo" )                ){ // 本体が demo の時

				//ヘルプを非表示
				help.setVisibility( TextView.GONE );

				//バージョンアップ情報を非表示
				updateinfo.setVisibility( TextView.GONE );

			}
			else{

				//ヘルプクリック
				help.setOnClickListener( new View.OnClickListener() {
					// Opens the fixed help URL from resources; unlike the other links it is not
					// passed through buildUrl.
					public void onClick( View view ) {
						//ブラウザを起動
						Intent help = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getText( R.string.url_help ).toString()));
						//遷移
						activity.startActivity( help );
					}
				} );

				//インフォメーションクリック
				updateinfo.setOnClickListener( new View.OnClickListener() {
					// Opens the update-information URL from resources.
					public void onClick( View view ) {
						//ブラウザを起動
						Intent updated = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getText( R.string.url_updated ).toString()));
						//遷移
						activity.startActivity( updated );
					}

				} );

			}

		}

		/**
		 * The loading text doubles as the state marker: the progress bar is visible only while
		 * infoMessage equals msg_info_loading.
		 */
		public final void showInfo() {
			final ProgressBar progressBar = (ProgressBar)activity.findViewById( R.id.login_info_load );
			final TextView infoText = (TextView)activity.findViewById( R.id.login_info_msg );
			// Any other message, including an error or an empty string, hides the spinner.
			if (infoMessage.equals(activity.getText( R.string.msg_info_loading ).toString())) {
				progressBar.setVisibility(ProgressBar.VISIBLE);
			} else {
				progressBar.setVisibility(ProgressBar.GONE);
			}
			infoText.setText( infoMessage );
			// The link is attached only when there is a message and InfoTask found a URL for it.
			if (infoMessage.equals("") == false && infoLink != null) {
				final Spannable spannableText = Spannable.Factory.getInstance().newSpannable( infoText.getText() );
				// The URLSpan covers the whole message text, so any part of it counts as the link.
				spannableText.setSpan( infoLink, 0, infoText.getText().length(), spannableText.getSpanFlags( infoLink ) );
				infoText.setText( spannableText, TextView.BufferType.SPANNABLE );

				// Clicking the TextView forwards to URLSpan.onClick, which opens the span's URL.
				infoText.setOnClickListener( new View.OnClickListener() {
					public void onClick( View v ) {
						infoLink.onClick( (TextView)v );

					}
				} );

			}

		}

		/**
		 * 保存済みのIDを設定。
		 */
		public final void setupIdField(){

			//Idの文字列
			String id = common.getLoginId( activity );

			//Idを入力欄に設定
			((EditText)activity.findViewById( R.id.login_id )).setText( id );

		}

		/**
		 * ログイン状態を構築。
		 */
		public final void displayLoginScreen(){

			/*-------------------------------------------------------*/

			//ログアウト状態でない場合

			if( !( common.isLoggedOut(activity) != 0 ) && common.hasNetworkConnection(activity) ){

				//次の画面へ移動
				Intent nextActivity = new Intent( Login.this, CommonHome.class );
				// isLoggedOut returning 0 means a session is still active; together with a network
				// connection, this skips the form and opens CommonHome.
				common.startActivityChecked( activity, nextActivity, true );

			}
			else{

				// The real layout replaces the placeholder; all widget lookups below depend on
				// this call.
				activity.setContentView( R.layout.login );
				// The keyboard stays hidden when the form appears, until a field is tapped.
				activity.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );

				/*----------------------------------------------*/

				/* 情報取得タスク削除           */
				if( infoTask != null ) infoTask.cancel( true );
				// A cancelled AsyncTask does not run onPostExecute, so an old task cannot
				// overwrite the rebuilt screen; the field is then dropped.
				infoTask = null;
				/* ログインタスク削除           */
				if( loginTask != null ) loginTask.cancel( true );
				// The old LoginTask is cancelled and dropped before a fresh one is made below.
				loginTask = null;
				/* 会社ロゴタスク削除           */
				if( companyImageTask != null ) companyImageTask.cancel( true );
				// Cancelling the company image task also stops its chain to EvaluationImageTask,
				// because that is started from onPostExecute.
				companyImageTask = null;
				/* 評価アイコンZIPタスク削除    */
				if( evaluationImageTask != null ) evaluationImageTask.cancel( true );
				// Without this, a pending evaluation task could still open CommonHome after the
				// form was shown.
				evaluationImageTask = null;
				/* ログインタスク設定           */
				loginTask = new LoginTask( activity );

				/*----------------------------------------------*/

				//ログインフォームを設定。
				setupLoginForm();

				/* 公式パッケージでない場合は情報を取得 */

				if( !common.isOfficialPackage() ){

					/* 情報取得タスク設定 */

					if( infoNeeded ){
						// A new task is needed because the previous one was cancelled and an
						// AsyncTask runs once.
						infoTask = new InfoTask( this.activity );
						// Setting the loading text before showInfo makes the spinner visible until
						// InfoTask ends.
						infoMessage = activity.getText( R.string.msg_info_loading ).toString();
						// The old link is dropped so it is not attached to the loading text.
						infoLink = null;
						// Shows the loading state before the request starts.
						showInfo();
						// InfoTask's onPostExecute calls showInfo again with the result.
						infoTask.execute();
					}
					else{
						// The message from an earlier fetch is shown again without contacting the
						// server.
						showInfo();
					}

				}
				else{

					/* 情報メッセージ欄を消す       */

					infoNeeded = false;
					((LinearLayout)activity.findViewById( R.id.login_info_layout )).setVisibility( View.GONE );

				}

				/*----------------------------------------------*/

				//エラーメッセージを表示
				showErrorMessage();


				// 保存済みのIDを入力欄に設定
				setupIdField();

				// 次回以降入力が不要にチェックが入っていたらパスワード入力欄にフォーカス
				setupPasswordFocus();


				// 次回以降入力不要チェック状態
				setupRememberCheck();


				// 環境設定
				setupConfigureButton();


				// 各種ボタン
				setupHelpLinks();
				// Setup runs after setupLoginForm, whose webView field the button's SSO path uses.
				setupLoginButton();
				// Handles both the visible and hidden cases depending on a string resource.
				setupAppButton();
				//プライバシーポリシー
				setupPrivacyPolicy();

			}

		}

		/**
		 * A saved login ID means the ID field is already filled, so focus goes straight to the
		 * password field.
		 */
		public final void setupPasswordFocus(){
			if( !common.getLoginId( activity ).equals( "" ) ){
				((EditText)activity.findViewById( R.id.login_pw )).requestFocus();
			}

		}

		/**
		 * 次回ログイン時の識別IDの入力不要チェック状態の表示を設定。
		 */
		public final void setupRememberCheck(){

			//入力フォーム
			final CheckBox checkBox = (CheckBox)activity.findViewById( R.id.login_check );

			//入力不要状態かを識別
			rememberId = !common.getLoginId( activity ).equals( "" );

			//デフォルトの表示状態（チェック済み状態か否か）
			checkBox.setChecked( rememberId );

			//イベントハンドラを設定
			checkBox.setOnClickListener( new View.OnClickListener() {
				// The listener only tracks the checkbox; nothing is saved until a login succeeds.
				public void onClick( View v ) {

					//クリックイベントのあったView
					CheckBox chk = (CheckBox)v;

					//チェックなら
					if( chk.isChecked() ){
						// LoginTask.onPostExecute will then store the entered ID.
						rememberId = true;    //入力不要状態に
					}
					//チェックを解除なら
					else{
						// LoginTask.onPostExecute will then store an empty ID, so the field starts
						// blank next time.
						rememberId = false;    //入力不要状態を解除
					}
				}
			} );

		}

		/**
		 * Chooses the privacy policy URL at click time from the package name.
		 */
		public final void setupPrivacyPolicy(){

			TextView privacy_policy = (TextView)activity.findViewById( R.id.privacy_policy );

			privacy_policy.setOnClickListener( new View.OnClickListener(){
				public void onClick( View v ){

					// Default URL, used when neither package check below matches.
					String url = getString( R.string.pp_url_ks );

					//このアプリとの識別子が"jp.ne.lanretix.ks"
					if( activity.getPackageName().contains( "jp.ne.lanretix.ks" ) ){
						// Checked first, so a package name that contains both strings gets this
						// URL.
						url = getString( R.string.pp_url_kks );
					}
					//wks
					else if( activity.getPackageName().contains( "com.apohunter" ) ){
						// Used only when the first package check fails.
						url = getString( R.string.pp_url_wks );
					}

					//ブラウザを起動
					Intent webView = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
					//ブラウザに遷移
					activity.startActivity( webView );
				}
			} );

		}

		/**
		 * ログイン状態の表示用変数をリセット。
		 * 最初からログイン処理を行うかのフラグをリセット。
		 */
		public final void resetInfo(){
			// The next displayLoginScreen will fetch the info message again.
			infoNeeded = true;    /* 情報取得処理を指せる */
			// Clears the error so the rebuilt form shows no message.
			errorMessage = "";    /* エラーメッセージ     */
		}

		/**
		 * 権限付与のダイアログを表示する処理を要求する。
		 */
		public final void requestPendingPermissions(){

			//権限付与項目があるか
			if( (pendingPermissions != null) && (pendingPermissions.length > 0) ){
				// Results arrive in Login.onRequestPermissionsResult with this request code.
				activity.requestPermissions( pendingPermissions, pendingRequestCode );
			}

			//フィールドの内容を初期化。
			pendingPermissions = null;
			// Both fields are cleared even when nothing was requested, so a second call does
			// nothing until collectPermissions or onDisagreeClicked sets them again.
			pendingRequestCode = 0;

		}

		/**
		 * 権限付与が必要なものはダイアログを表示させる。
		 */
		public final void collectPermissions(){

			//追加したい権限の一覧。
			List<String> permissions = new ArrayList<>();

			//実行しているOSのバージョン取得
			final int sdkVersion = Build.VERSION.SDK_INT;

			//フラグ
			boolean handlePhoneNumber = false; //許可さてない時だけ変更
			// Set when READ_PHONE_NUMBERS has to be requested (API level O and later).
			boolean handlePhoneNumbers = false;//許可さてない時だけ変更
			// Set when storage access still has to be requested; used only when no phone
			// permission is missing.
			boolean handleStorage = false;     //許可さてない時だけ変更

			// Bit mask of what is requested: 1 phone state, 2 phone numbers, 0x10 storage.
			// Example: on API 28 with nothing granted it is 0x13 with three permissions; on API 30
			// it is 0x12 with two.
			int requestCode = 0;

			/* OSバージョンチェック（Android 10 以前か） */
			if( sdkVersion <= Build.VERSION_CODES.Q
					&& checkSelfPermission( Manifest.permission.READ_PHONE_STATE ) != PackageManager.PERMISSION_GRANTED ){
				// READ_PHONE_STATE is requested only up to Android 10 (Q).
				requestCode |= 1;
				// Added first, which is why onRequestPermissionsResult reads its result at index
				// 0.
				permissions.add( Manifest.permission.READ_PHONE_STATE );
				// Makes the consent dialog below appear.
				handlePhoneNumber = true;
			}

			/* OSバージョンチェック（Android Oreo 以上か） */
			if( sdkVersion >= Build.VERSION_CODES.O
					&& checkSelfPermission( Manifest.permission.READ_PHONE_NUMBERS ) != PackageManager.PERMISSION_GRANTED ){
				// On Android O and later, READ_PHONE_NUMBERS is requested separately.
				requestCode |= 2;
				// Its position in the list is 0 or 1 depending on whether phone state was added
				// before it.
				permissions.add( Manifest.permission.READ_PHONE_NUMBERS );              //電話番号を読み取る権限だけを明示的に取る
				// Either phone flag is enough to show the consent dialog.
				handlePhoneNumbers = true;
			}

			/* 権限が与えられていなければ、ストレージアクセスを許可 */
			if( checkSelfPermission( Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ){
				// Storage is checked on every version and takes bit 0x10.
				requestCode |= 0x10;
				// Always the last entry in the list.
				permissions.add( Manifest.permission.WRITE_EXTERNAL_STORAGE);
				// Used only when no phone permission is missing.
				handleStorage = true;
			}

			//許可の達所てない「権限」を取り出す。
			String[] perms = new String[permissions.size()];
			// The array is filled in list order, which keeps the index scheme that
			// onRequestPermissionsResult expects.
			permissions.toArray( perms );

			/* 付与すべき権限について、このタイミングでフィールドに設定 */
			pendingPermissions = perms;
			// Kept until the dialog's agree button or the direct path calls
			// requestPendingPermissions.
			pendingRequestCode = requestCode;

			//読み取りの許可の状態を確認。
			String value = common.getPreference( activity, "userinfo", "2_7_1" );

			/* 電話関連の権限が未許可で、「同意しない」が保存されていない場合 */

			if( (handlePhoneNumber || handlePhoneNumbers) && !value.equals( "1" ) ){

				/* レイアウトを取得し、ダイアログ表示 */

				View layout = LayoutInflater.from( Login.this ).inflate( R.layout.common_permission_dialog, null );
				// The checkbox records "do not ask again"; ticking it disables the agree button.
				final CheckBox checkBox = (CheckBox)layout.findViewById( R.id.common_permission_checkbox );

				/* ダイアログのViewを取得 */

				final AlertDialog.Builder dialog = new AlertDialog.Builder( Login.this );
				// Uses the custom layout that holds the consent checkbox.
				dialog.setView( layout );

				/* 「同意する」がクリックされたとき */

				dialog.setPositiveButton( "同意する", ( DialogInterface dialog1, int which ) -> LoginView.this.onAgreeClicked( dialog1, which ) );

				/* 「同意しない」ボタンを設定 */

				dialog.setNegativeButton( "同意しない", ( DialogInterface dialog12, int which ) -> LoginView.this.onDisagreeClicked( checkBox, dialog12, which ) );

				// Built before the checkbox listener so that the listener can reach the dialog's
				// agree button.
				final AlertDialog alertDialog = dialog.create();
				// Each click re-reads the checkbox state, so agree is enabled again when the box
				// is unticked.
				checkBox.setOnClickListener( ( View v ) -> updateAgreeButton( alertDialog, checkBox, v ) );

				/* 拡張領域外、あるいは戻るで無視されないにする */

				alertDialog.setCancelable( false );
				// Together with setCancelable(false), one of the two buttons must be pressed to
				// close the dialog.
				alertDialog.setCanceledOnTouchOutside( false );

				/* ダイアログ表示 */

				alertDialog.show();

			} else if ( handleStorage && !value.equals( "1" ) ){
				//（ダイアログを新たに表示させないので）処理を続行。
				requestPendingPermissions();
			}

		}

		/* 同意する が選択された場合 */

		private void onAgreeClicked( DialogInterface dialog, int which ) {

			/* 権限付与をダイアログを表示させる */

			requestPendingPermissions();

		}

		/* チェック中は「同意する」ボタンを無効にする */

		private void updateAgreeButton( AlertDialog alertDialog, CheckBox checkBox, View v ) {
			// Looked up at click time; the dialog is already showing by then, so the button
			// exists.
			Button okButton = alertDialog.getButton( AlertDialog.BUTTON_POSITIVE );
			// Agree is usable only while the "do not ask again" box is unticked.
			okButton.setEnabled( !checkBox.isChecked() );
		}

		/**
		 * Decline path; it can store the opt-out and still asks for storage access on its own.
		 */
		private void onDisagreeClicked( CheckBox checkBox, DialogInterface dialog, int which ) {

			/* 同意しないチェック項目の状態を確認 */

			if( checkBox.isChecked() ){

				/* 同意しないのチェックが入っていたらプリファレンスに保存 */

				common.saveUserInfoValue( activity, "userinfo", "2_7_1", "1" );

			}

			/* ストレージの権限が未許可の場合 */

			if( checkSelfPermission( Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ){

				/* 権限を要求する */

				List<String> permissions = new ArrayList<>();
				// Only storage is requested here, whatever phone permissions were collected
				// before.
				permissions.add( Manifest.permission.WRITE_EXTERNAL_STORAGE );
				// The array is filled from the list in the same way as in collectPermissions.
				String[] perms = new String[permissions.size()];
				// Copies the single storage permission into the array.
				permissions.toArray( perms );
				// Replaces the pending list that included phone permissions.
				pendingPermissions = perms;
				// 16 is 0x10, the storage bit, so neither phone bit is set and
				// onRequestPermissionsResult ignores this result.
				pendingRequestCode = 16;
				// Shows the system dialog for storage and then clears the pending fields.
				requestPendingPermissions();

			}

		}

		/**
		 * ログインフォームを設定。
		 */
		public final void setupLoginForm(){

			//webView
			webView = (WebView)activity.findViewById( R.id.login_web_view );

			//共通設定(プリファレンス)のアプリモード
			final String appmode = common.getPreference( activity, "userinfo", "APPMODE" );

			//共通のフラグ（アプリモードのチェック）
			final boolean false_flag = !appmode.equals( "demo" );
			// true_flag is set only in SSO mode; false_flag is set in every mode except demo.
			final boolean true_flag = appmode.equals( "sso" );

			/*-----------------------------------------------*/

			//デモモードなら表示、そうでなければ非表示
			((TextView)activity.findViewById( R.id.login_demo_mode ))
			.setVisibility(false_flag ? View.GONE : View.VISIBLE);
			
			//デモモードなら非表示、そうでなければ表示
			((LinearLayout)activity.findViewById( R.id.login_info_layout ))
			.setVisibility( false_flag ? View.VISIBLE : View.GONE );
			
			/*----------------------------------------------*/

			//IDの入力を制限
			final EditText editid = (EditText)activity.findViewById( R.id.login_id );
			// SSO mode disables the ID field and shows the nologinid hint; other modes use
			// exloginid.
			editid.setEnabled( !true_flag );    /* SSOモードでは非活性化    */
			                                                         //非SSOモードなら有効状態に
			editid.setHint( activity.getText( true_flag ? R.string.nologinid : R.string.exloginid ).toString() );

			/*----------------------------------------------*/

			//PASSの入力を制限
			final EditText editpw = (EditText)activity.findViewById( R.id.login_pw );
			// The password field follows the same SSO rule as the ID field.
			editpw.setEnabled( !true_flag );    /* SSOモードでは非活性化    */
			// Forces a redraw so the enabled state shows at once.
			editpw.invalidate();

			/*----------------------------------------------*/

			//ID記憶チェックボックスの表示を制限
			((CheckBox)activity.findViewById( R.id.login_check ))
			.setVisibility( true_flag ? View.GONE : View.VISIBLE );

			/*----------------------------------------------*/

			//アプリモードをライブラリに渡す
			common.setDomainMode( activity, appmode );

		}

		/**
		 * WebViewの表示切り替え。
		 * @param visible trueで非表示、falseで表示。
		 */
		public final void setWebViewVisible(final boolean visible) {
			// The flag is inverted: true hides the WebView with GONE, false shows it.
			webView.setVisibility(visible ? View.GONE : View.VISIBLE);

		}

		/**
		 * ログイン画面の表示状態を設定。
		 * @param isLogin:ログイン画面の場合はtrue。
		 * @param url:ログイン画面に表示するエラーメッセージ
		 */
		@SuppressLint("SetJavaScriptEnabled")
		public final void updateLoginMode(final boolean isLogin, final String url){

			/*----------------------------------------------*/

			// layout の切り替え
			((ConstraintLayout)activity.findViewById( R.id.login_main_view )).setVisibility(isLogin ? LinearLayout.VISIBLE : LinearLayout.GONE);
			((ConstraintLayout)activity.findViewById( R.id.login_sso_view )).setVisibility(!isLogin ? LinearLayout.VISIBLE : LinearLayout.GONE);

			/*----------------------------------------------*/

			webView.loadUrl( "about:blank" );

			/* ログイン画面表示モードではない場合 */

			if( !isLogin ){

				//クッキーを消す
				CookieManager.getInstance().removeAllCookies( null );

				//SSO用ドメインを取得
				final String domain_for_sso = common.getSsoDomain( activity );

				//SSO用クッキーを取得
				final String cookies_for_sso = common.getSsoCookie( activity );

				// wbeview の cookie に sso の情報を設定
				if( cookies_for_sso != null && cookies_for_sso.length() > 0 ){

					// The saved cookie string is split into pairs; for example "a=1;b=2" becomes
					// "a=1" and "b=2".
					final String[] cookies = cookies_for_sso.split( ";", 0 );
					// Each pair is set separately because setCookie takes one cookie per call.
					for( final String cookie : cookies ){

						// All pairs go to the saved SSO domain; the earlier removeAllCookies
						// leaves only these in the WebView.
						CookieManager.getInstance().setCookie( domain_for_sso, cookie );

					}

				}

				// Needed for the SSO pages and for the javascript: URLs used to read auth error
				// messages.
				webView.getSettings().setJavaScriptEnabled( true );
				// A new client is attached each time SSO opens; it builds its comparison URLs from
				// common at construction.
				webView.setWebViewClient( new LoginWebViewClient( activity ) );

			}
			else{

				// errorMessage を表示
				this.errorMessage = ( url != null && url.length() > 0 ) ? url : "";
				// The message shown is the one passed in; null or empty clears the error line.
				this.showErrorMessage();

			}

		}

		/**
		 * URL読み込み状態（一種のイベントハンドラ）
		 */
		public final class LoginWebViewClient extends WebViewClient {

			//変数
			public ProgressDialog waitDialog = null; //URL読み込み中表示用ダイアログ
			/**
			 * The activity used for dialogs, resources and preferences inside this client.
			 */
			public Activity activity = null;    //このインスタンスのActivity
			/**
			 * Any URL containing this marker is treated as the identity provider's page, and its
			 * host is saved as the SSO domain.
			 */
			public String samlMarker = "";      //SAMLメッセージ(識別のため)
			/**
			 * Reaching this URL means SSO succeeded; onPageFinished then reads the session cookie
			 * and starts LoginTask.
			 */
			public String homeUrl = "";         //ホームのURL(Webページを識別するため)
			/**
			 * Landing back on this URL is reported as an invalid SSO login.
			 */
			public String loginUrl = "";        //ログインのURL
			/**
			 * On this page both error text parts are read from the DOM through the JS bridge.
			 */
			public String authErrorUrl = "";    //認証エラーのURL(Webページを識別するため)
			/**
			 * Matched as a substring anywhere in the URL.
			 */
			public String maintenancePage = ""; //メンテナンスページのURL(Webページを識別するため)
			/**
			 * volatile because the JS bridge writes it from WebView's JavaScript thread, not the
			 * UI thread.
			 */
			public volatile String errorPart1 = null;    //認証エラーの文章その1
			/**
			 * Written on the same thread as errorPart1; both are cleared once combined.
			 */
			public volatile String errorPart2 = null;    //認証エラーの文章その2

			/**
			 * インスタンスを生成。
			 * @param act:このインスタンスのActivity
			 */
			public LoginWebViewClient( Activity act ){

				// Keeps the activity for the dialogs and resources used below.
				activity = act;

				//ページ識別用の文字列
				samlMarker = "SAMLRequest=";
				// All URLs are fixed here, so a change of server in common only applies to a
				// client created after it.
				homeUrl = common.buildUrl( "/home" );

				//画面遷移用文字列
				loginUrl = common.buildUrlFromResource(act,  "/login" );
				// A full URL from buildUrl, compared by substring in onPageFinished.
				authErrorUrl = common.buildUrl( "/login/authError" );
				// Only a page name, so any URL path ending in this name matches.
				maintenancePage = "maintenance.html";

			}

			/**
			 * マーケットを開くダイアログを表示。
			 */
			public final void showNotInstalledAlert(){

				//アラート構築
				AlertDialog.Builder dialog = new AlertDialog.Builder( activity );
				// The user has to choose OK or Cancel.
				dialog.setCancelable( false );
				dialog.setMessage( activity.getString( R.string.sso_login_alert_not_installed ) );

				//マーケットを開くダイアログのOKボタンイベント
				dialog.setPositiveButton( R.string.common_ok, (di, which) -> LoginWebViewClient.this.openMarketPage(di, which));
				// Cancel records the choice "0" and returns to the WebView login.
				dialog.setNegativeButton( R.string.common_cancel, (di, which) -> LoginWebViewClient.this.onCancelSso(di, which));

				//アラート表示
				dialog.create().show();

			}

			/**
			 * Tries the market app first; if no app handles that scheme, startActivity throws and
			 * the web store page is opened instead.
			 */
			private void openMarketPage( DialogInterface di, int which ) {

				/* マーケットを開く */

				try{

					/* マーケットアプリを開く */

					activity.startActivity( new Intent( "android.intent.action.VIEW", Uri.parse( "market://details?id=" + "jp.robotid.android" ) ) );

				}
				catch( Exception ex ){

					/* Web 版マーケットを開く */

					activity.startActivity( new Intent( "android.intent.action.VIEW", Uri.parse( "https://play.google.com/store/apps/details?id=" + "jp.robotid.android" ) ) );

				}
				finally{

					try{

						// A 500 ms pause on the calling thread before the login form is shown
						// again.
						Thread.sleep( 500 );

					}
					catch( InterruptedException e ){

						// An interrupted pause only prints the trace; the form is still restored
						// in the finally block.
						e.printStackTrace();

					}
					/* WebView 表示を解除 */

					Login.this.view.updateLoginMode( true, "" );
				}

			}

			/**
			 * Saves "0", so onPageFinished neither launches the external app nor asks again; the
			 * page is shown in the WebView.
			 */
			private void onCancelSso( DialogInterface di, int which ) {

				/* SSO ログイン中止 */

				common.saveUserInfo( "SSOUSEROBOTID", "0", activity );
				// false makes the WebView visible, as setWebViewVisible inverts its flag.
				Login.this.view.setWebViewVisible( false );

			}
			
			/**
			 * クッキー文字列から指定した名前の値を取り出す。
			 * @param name:クッキー名。
			 * @param cookieS:クッキー文字列。
			 */
			public final String findCookieValue( String name, String cookieS ){

				/* cookie 取得 */

				String cookie = "";
				// Example: name "PHPSESSID" and "a=1; PHPSESSID=xyz" gives "xyz". A null, empty or
				// non-matching string gives "".
				if( cookieS != null && cookieS.length() > 0 ){

					final String[] cookies = cookieS.split( ";", 0 );
					for( final String c : cookies ){

						if( c.contains( name + "=" ) ){
							// Only the text between the first and second '=' of the first matching
							// pair is returned.
							cookie = c.split( "=" )[1];
							break;
						}

					}

				}

				//値を返す
				return (cookie);

			}

			/**
			 * ロボットIDアプリを起動するリンクを開く。
			 */
			public final void startSsoApp(){

				//ロボットIDアプリから戻るためのURLスキーム
				final String replyScheme = activity.getString( R.string.url_scheme_name ) + "://" + activity.getString( R.string.url_scheme_function_home );

				// Stays empty only if building the parameters fails, and that path returns before
				// use.
				String url = "";

				// Any error while building the JSON is shown as an alert and stops the launch.
				try{

					// Gson turns the nested maps into the JSON passed to the external app.
					final Gson json = new Gson();   // JSON 用ライブラリのインスタンス化

					// ////////////////////////////////////////////////////////
					// WebView設定
					// ////////////////////////////////////////////////////////

					final Map<String, Object> web_settings = new HashMap<>();

					// ////////////////////////////////////////////////////////
					// WebView追加ヘッダ
					// ////////////////////////////////////////////////////////

					final Map<String, String> http_headers = new HashMap<>();

					// ////////////////////////////////////////////////////////
					// params 生成
					// ////////////////////////////////////////////////////////

					final Map<String, Object> params = new HashMap<>();  // JSON 内の params
					// The URL the SSO button loaded, so the external app starts the same flow.
					params.put( "sso_begin_url", ssoUrl );   // SSO開始URL
					// Built from url_scheme_name and url_scheme_function_home, which onCreate
					// checks when the app is reopened.
					params.put( "url_scheme", replyScheme );   // 返り先URLスキーム
					// Sent as an empty JSON object.
					params.put( "web_settings", web_settings );   // WebViewの設定
					// Also sent empty. A HashMap does not fix the order of keys in the JSON.
					params.put( "http_headers", http_headers );   // WebViewの追加ヘッダ

					// ////////////////////////////////////////////////////////
					// パラメータを JSON 文字列に変換
					// ////////////////////////////////////////////////////////

					final String paramsJson = json.toJson( params );      // 文字列に変換

					// ////////////////////////////////////////////////////////
					// apiUrl の生成
					// ////////////////////////////////////////////////////////

					url = activity.getString( R.string.url_scheme_robotid, paramsJson );

				}
				catch( Exception e ){

					// Printed for debugging; the user only sees the alert below.
					e.printStackTrace();

					// Alert for parameters that could not be built; its OK hides the WebView.
					AlertDialog.Builder dialog = new AlertDialog.Builder( activity );
					// Message from sso_login_error_not_created_params.
					dialog.setMessage(activity.getString( R.string.sso_login_error_not_created_params ));
					// OK calls onOkClicked, which hides the WebView.
					dialog.setPositiveButton( R.string.common_ok, (di, which) -> LoginWebViewClient.this.onOkClicked(di, which));

					//ダイアログ作成(表示)
					dialog.create().show();

					// Stops here so no intent with an empty URL is started.
					return;

				}

				// ////////////////////////////////////////////////////////
				// ターゲットアプリ起動処理
				// ////////////////////////////////////////////////////////

				Intent intent = new Intent();
				// An ACTION_VIEW intent on the built URL lets the system pick the app that handles
				// that scheme.
				intent.setAction( Intent.ACTION_VIEW );
				// NEW_TASK with CLEAR_TOP opens the external app in its own task.
				intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP );
				// The JSON parameters travel inside this URL, as formatted by url_scheme_robotid.
				intent.setData( Uri.parse( url ) );

				try{
					// Throws when no installed app handles the URL; the catch then offers the
					// market page.
					activity.startActivity( intent );
					try{

						// Pauses 500 ms on the calling thread before switching back to the login
						// form.
						Thread.sleep( 500 );

					}
					catch( InterruptedException e ){

						// An interrupted pause is only printed; the form is still restored below.
						e.printStackTrace();

					}
					// WebView 表示を解除
					Login.this.view.updateLoginMode( true, "" );

				}
				catch( Exception e ){

					// ロボットIDアプリがインストールされていないためアラート表示

					this.showNotInstalledAlert();

				}

			}

			/**
			 * true hides the WebView after the parameter error.
			 */
			private void onOkClicked( DialogInterface di, int which ) {

				Login.this.view.setWebViewVisible( true );

			}

			/**
			 * Saves "1" so later visits to the same page launch the app without asking.
			 */
			private void onRunAppClick( DialogInterface di, int which ) {

				/* ロボットID認証を選択 */

				common.saveUserInfo( "SSOUSEROBOTID", "1", activity );
				// Launches the external app now, while the choice is being saved.
				startSsoApp();

			}

			/**
			 * Saves "0" so this page is no longer intercepted, and shows the WebView login.
			 */
			private void onCancelRunApp( DialogInterface di, int which ) {

				/* ロボットID認証を拒否 */

				common.saveUserInfo( "SSOUSEROBOTID", "0", activity );
				// false shows the WebView.
				Login.this.view.setWebViewVisible( false );

			}

			/**
			 * ページ読み込み開始時の処理。
			 */
			@SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
			@Override
			public void onPageStarted( WebView view, String url, Bitmap favicon ) {

				// The base class runs first; then the wait dialog and the WebView are changed.
				super.onPageStarted( view, url, favicon );

				/* 待ちダイアログを表示 */

				showWaitDialog();

				/*----------------------------------------------*/

				//読み込み中はWebViewを非表示に
				Login.this.view.setWebViewVisible( true );

				/*-------------------------------------------------------*/

				/* JavaScriptインターフェースを登録 */

				webView.addJavascriptInterface( new JsBridge(), "webViewMessage" );

			}

			/**
			 * JavaScriptから参照されるオブジェクト。
			 */
			public class JsBridge{

				/** 認証エラーの文章その1を受け取る。 */
				@JavascriptInterface
				public void getMessage1( String message ){
					// Called from the page script on the auth-error page; the message appears only
					// after part 2 also arrives.
					errorPart1 = message;
					showAuthError();
				}

				/** 認証エラーの文章その2を受け取る。 */
				@JavascriptInterface
				public void getMessage2( String message ){
					// Arrives in a separate javascript: call, so either part can come first.
					errorPart2 = message;
					showAuthError();
				}

				/** 両方の文章が揃ったらエラーメッセージを表示する。 */
				private synchronized void showAuthError(){
					// synchronized so that two calls cannot both see both parts and show the
					// message twice.
					if( errorPart1 != null && errorPart2 != null ){
						// Example: "Login failed." and " Check your ID." join into one line.
						final String message = errorPart1 + errorPart2;
						// Both parts are cleared so the next auth error starts fresh.
						errorPart1 = null;
						errorPart2 = null;
						// Bridge calls do not run on the UI thread, so the switch back to the form
						// is posted to it.
						activity.runOnUiThread( () -> Login.this.view.updateLoginMode( true, message ) );
					}
				}

			}
			
			/*
			 * WebView画面が変わったときの処理
			 */
			@Override
			public void onPageFinished( WebView view, String url ) {

				/* 待ちダイアログを閉じる */

				dismissWaitDialog();

				// Filled only on the SAML branch or from the saved value; an empty value means no
				// cookies are saved.
				String domain_for_sso = "";
				// Holds the page's cookies when the URL belongs to the SSO domain.
				String cookies_for_sso = "";

				/* Robot ID の URL の場合 */

				if(url.contains( activity.getString( R.string.url_robotid ) )

						&& common.isOfficialPackage() ){

					/* ロボットID の場合の選択状態を取得 */

					String ssouser_robotid_mode = common.getUserInfo( "SSOUSEROBOTID", activity );

					/* 既に「ロボットID認証」が選択済みの場合 */

					if( ssouser_robotid_mode.equals( "1" ) ){

						/* ロボットIDアプリの起動を試みる */

						startSsoApp();

						// Stops before the WebView is shown, because the external app takes over.
						return;

						/* 未選択の場合、ロボットID認証での「承認」「拒否」を選択させる */

					}
					else if( ssouser_robotid_mode.equals( "" ) ){

						/* SSO ログインアラートビルダー */

						AlertDialog.Builder dialog = new AlertDialog.Builder( activity );
						// The user must answer; the answer is saved as "1" or "0".
						dialog.setCancelable( false );
						dialog.setMessage( activity.getString( R.string.sso_login_alert_run_app ) );

						/* 承認 */

						dialog.setPositiveButton( R.string.common_ok, (di, which) -> LoginWebViewClient.this.onRunAppClick(di, which));

						/* 拒否 */

						dialog.setNegativeButton( R.string.common_cancel, (di, which) -> LoginWebViewClient.this.onCancelRunApp(di, which));

						// Waits for the user; any other stored value, such as "0", falls through
						// to show the page.
						dialog.create().show();

						// Keeps the WebView hidden while the dialog is up.
						return;

					}

				}
				else{

					/* URLが ホームURL */

					if( url.contains( homeUrl ) ){

						/* Webview非表示 */

						Login.this.view.updateLoginMode( true, "" );

						/*----------------------------------------------------------------------------*/

						/* phpidを cookie から設定 */

						final CookieManager cookieManager = CookieManager.getInstance();
						// All cookies for the home URL, as one string.
						final String cookie = cookieManager.getCookie( url );

						// An empty result is saved as is if the cookie is missing.
						String phpid = this.findCookieValue( "PHPSESSID", cookie );

						/*----------------------------------------------------------------------------*/

						/* セッションIDを保存 */

						common.saveSessionId( activity, phpid );

						/*----------------------------------------------------------------------------*/

						/* ログインタスクを発行 */

						if( infoNeeded ){
							// Stops a running InfoTask before the login uses the shared
							// connection.
							infoTask.cancel( true );
						}

						// Empty credentials make LoginTask log in with the saved session instead
						// of an ID and password.
						Login.this.view.userId = "";
						// Also keeps a leftover password from being saved after SSO.
						Login.this.view.password = "";

						// The LoginTask made by the last displayLoginScreen call.
						loginTask.execute();

						// The login form is already showing, so the WebView is not made visible
						// again.
						return;

					}

					/* ログインページを示すURLの場合 */

					if( url.contains( loginUrl ) ){

						/* 異常なSSOログインのエラーメッセージを表示 */

						Login.this.view.updateLoginMode( true, activity.getText( R.string.msg_err_invalidsso ).toString() );

						// A return to the login page means SSO did not complete; the form shows
						// msg_err_invalidsso.
						return;

					}

					/* 認証エラーのURLの場合 */

					if( url.contains( authErrorUrl ) ){

						/* JSからエラーメッセージ取得 */

						view.loadUrl( "javascript:window.webViewMessage.getMessage1(document.getElementsByClassName('bbb')[0].innerHTML);" );
						// Each call sends the inner HTML of the first element with class 'bbb' or
						// 'pt01' to the bridge, which combines the two.
						view.loadUrl( "javascript:window.webViewMessage.getMessage2(document.getElementsByClassName('pt01')[0].innerHTML);" );

						/* エラーメッセージは両方判明した時点で表示する */

						return;

					}

					/* メンテナンスのURLの場合 */

					if( url.contains( maintenancePage ) ){

						/* メンテナンスメッセージを表示する */

						Login.this.view.updateLoginMode( true, "メンテナンス中です" );

						// The page is not shown; the form shows a fixed maintenance text.
						return;

					}

					/* SAMLRequestが来た場合 */

					if( url.contains( samlMarker ) ){

						/* URLからドメイン部分を取り出す */

						Matcher matcher = Pattern.compile( "http(s)?://[0-9a-zA-Z\\.-]+/*" ).matcher( url );

						/* 認証ドメインが見つかった */

						if( matcher.find() ){

							String requestUrl = matcher.group( 0 );

							/* URL末尾が「/」の場合 */

							if( requestUrl.endsWith( "/" ) ){

								requestUrl = requestUrl.substring( 0, requestUrl.length() - 1 );

							}

							// The scheme is removed, leaving "idp.example"; with no match the
							// domain stays empty and an empty value is saved.
							domain_for_sso = requestUrl.replaceFirst( "http(s)?://", "" );

						}

						/* SSOユーザー用ドメインを保存 */

						common.saveSsoDomain( activity, domain_for_sso );

						/* 認証画面ではない場合 */

					}
					else{

						/* 保存済みのSSOユーザー用ドメインを取得 */

						domain_for_sso = common.getSsoDomain( activity );

					}

					/* SSOユーザー用ドメインがある場合 */

					if( domain_for_sso != null && domain_for_sso.length() > 0 ){

						/* そのドメインの場合、URLと同じドメインのcookieを保存 */

						if( url.contains( domain_for_sso ) ){

							// Only pages on the SSO domain update the saved cookies, which
							// updateLoginMode later puts back into the WebView.
							cookies_for_sso = CookieManager.getInstance().getCookie( url );

							/* プリファレンスにSSO用クッキー情報を保存 */

							common.saveSsoCookie( activity, cookies_for_sso );

						}

					}

				}

				/* WebViewを表示 */

				Login.this.view.setWebViewVisible( false );

			}

			/**
			 * 待ちダイアログを閉じる。
			 */
			public final void dismissWaitDialog() {

				// Safe to call on every page finish; it only acts if a dialog is open.
				if( waitDialog != null ){
					// Closes the dialog opened in showWaitDialog.
					waitDialog.dismiss();
					// Cleared so the next page start creates a new dialog.
					waitDialog = null;
				}

			}

			/**
			 * 待ちダイアログを表示。
			 */
			public final void showWaitDialog() {

				/* ダイアログを作成 */

				if( waitDialog == null ){
					// At most one dialog is open at a time; repeated page starts reuse it.
					waitDialog = new ProgressDialog( LoginView.this.activity );
					// Uses the same text as the LoginTask progress dialog.
					waitDialog.setMessage( Login.this.getText( R.string.msg_login_wait ).toString() );
					// Stays open until onPageFinished calls dismissWaitDialog.
					waitDialog.show();
				}

			}

			/**
			 * Older error callback; the error description returns the user to the form.
			 */
			@Override
			public void onReceivedError( WebView view, int errorCode, String description, String failingUrl ) {

				//ログイン画面で失敗を示すエラーメッセージを表示
				Login.this.view.updateLoginMode( true, description );

			}

			/**
			 * Newer callback; only failures of the main page return to the form.
			 */
			@Override
			@SuppressLint( "NewApi" )
			public void onReceivedError( WebView view, WebResourceRequest request, WebResourceError error ) {

				// Errors in images or scripts are ignored so that the page stays.
				if( request.isForMainFrame() ){

					//ログイン画面で失敗を示すエラーメッセージを表示
					Login.this.view.updateLoginMode( true, error.getDescription().toString() );

				}

			}

		}

	}

	/**
	 * ログインタスク
	 */
	@SuppressLint("StaticFieldLeak")
	public class LoginTask extends AsyncTask<String, Integer, Integer> {

		// 有効プログレス
		public ProgressDialog progressDialog = null;    // 有効プログレス
		/**
		 * Used for the dialog, the preferences and starting the next tasks.
		 */
		public Activity activity = null;    // このインスタンスの呼び元になっている activity

		/**
		 * activity を設定
		 * @param activity:このインスタンスの呼び元
		 */
		public LoginTask( Activity activity ){
			// The task reads credentials from the outer view, not from parameters.
			this.activity = activity;
		}

		/**
		 * プログレスダイアログを表示する
		 */
		@Override
		public void onPreExecute() {
			// Created on the UI thread before the background work starts.
			this.progressDialog = new ProgressDialog( activity );
			// Uses the shared msg_login_wait text.
			this.progressDialog.setMessage( activity.getText( R.string.msg_login_wait ).toString() );
			// Shown until onPostExecute dismisses it.
			this.progressDialog.show();
		}

		/**
		 * ログインを行う
		 * @return ログイン結果
		 */
		@Override
		public Integer doInBackground( String... params ) {

			/*-------------------------------------------------------*/

			/* ログインしてConfigurationを取得 */

			final Integer isSuccess = common.login
									(activity, configuration, view.userId, view.password );

			/*-------------------------------------------------------*/

			/* URLモデルに保持したデータは不要なのでクリアする */

			configuration.disconnect();

			// 0 means success; any other value is treated as failure in onPostExecute.
			return (isSuccess);

		}

		/**
		 * ログインが成功した場合
		 * 会社ロゴまたは評価アイコンのタスクを実行する
		 * @param result ログイン結果。
		 */
		@Override
		public void onPostExecute( final Integer result ) {

			// Dismissed first, whether the login succeeded or not.
			this.progressDialog.dismiss();

			// Compared with the cached Integer 0, which gives the same result as an int
			// comparison.
			if( result == 0 ){

				// ログイン成功
				if( view.rememberId ){
					// Stored only when the checkbox was ticked, so setupIdField fills it in next
					// time.
					common.saveLoginId( activity, view.userId );
				}
				else{
					// An empty ID also unticks the box and skips password focus on the next start.
					common.saveLoginId( activity, "" );
					// プリファレンスに識別IDは保存しない
				}

				// Mail ID and password are saved whether or not the ID is remembered; after SSO
				// both are empty.
				common.saveMailId( activity, view.userId );
				// Saves the password used for this login.
				common.savePassword( activity, view.password );

				/* 会社ロゴアップロード状態 */

				if( common.getHasCompanyImage().equals( "true" ) ){

					/* 会社ロゴ取得タスクを設定 */

					companyImageTask = new CompanyImageTask( activity );
					// Its onPostExecute starts EvaluationImageTask, so both downloads run one
					// after the other.
					companyImageTask.execute();

				}
				else{

					/* 評価アイコンタスクを設定 */

					evaluationImageTask = new EvaluationImageTask( activity );
					// Without a company image, the chain goes straight to the evaluation download,
					// which ends in CommonHome.
					evaluationImageTask.execute();

				}

			}
			else{

				// ログイン失敗時はエラーメッセージを設定
				view.errorMessage = common.urlDecode(common.getErrorMessage());

				// ログイン画面を再表示
				view.displayLoginScreen();

			}

			// Credentials are wiped from memory after every attempt, successful or not.
			view.userId = "";
			// Also wiped on failure.
			view.password = "";
			// After a failure, displayLoginScreen has already found the new button, so the rebuilt
			// form's button is the one enabled.
			view.loginButton.setEnabled( true );

		}

	}

	/**
	 * 情報取得タスク
	 */
	@SuppressLint("StaticFieldLeak")
	public class InfoTask extends AsyncTask<String, Integer, Integer> {

		//クラス変数
		public Activity activity = null;          //呼び元の activity

		/**
		 * ログインの情報取得タスクのコンストラクタ。
		 * @param activity:ログインActivity。
		 */
		public InfoTask( Activity activity ){
			// The activity is used only for string resources.
			this.activity = activity;    // Activity を保持
		}

		/**
		 * Nothing to prepare; the loading text is already set by displayLoginScreen.
		 */
		@Override
		public void onPreExecute() {}

		/**
		 * 情報を取得する。
		 */
		@Override
		public Integer doInBackground( String... urls ) {

			// 情報APIのURLを生成
			final String apiUrl = common.buildUrl(activity.getText( R.string.url_info ).toString());

			// URLへ接続してステータスコードを取得   200 リスポンス OK
			final int status = configuration.connect( apiUrl );

			// 0 for a 200 response, 1 for any other status; a 200 without a usable message still
			// counts as success and shows the default text.
			int isSuccess = 0;

			// 生存確認
			if( status == 200 ){
				// 正常なリスポンスが返ってきた場合
				// ディフォルトメッセージを設定
				view.infoMessage = this.activity.getText( R.string.msg_info_default ).toString();
				// サーバから返ってきたXMLデータを取得
				final InputStream archive = configuration.getInputStream();
				// リスポンスからXMLを解析
				if( archive != null ){
					// Reads the info, index, message and url fields from the response as UTF-8.
					final XmlParser xml = new XmlParser();
					// Each map in the list holds those fields for one entry.
					final ArrayList<HashMap<String, String>> infoList = xml.parseElements( archive, "UTF-8", "info", "index", "message", "url" );
					// Only the first entry is used, and only when its index is "0".
					if( infoList.size() > 0 ){
						// 先頭の要素を取得
						final HashMap<String, String> map = infoList.get( 0 );
						// パーサの要素の index 値が 0 の情報だけ有効
						if( map.get( "index" ).equals( "0" ) ){

							// メッセージ欄に情報メッセージを設定する
							if( map.get( "message" ) != null && !map.get( "message" ).equals( "" ) ){

								// The message arrives URL-encoded and is decoded before display.
								view.infoMessage = common.urlDecode( map.get( "message" ) );

								// The link is optional; a missing or empty URL leaves the text
								// plain.
								if( map.get( "url" ) != null && !map.get( "url" ).equals( "" ) ){
									// buildUrl turns the path into a full link.
									view.infoLink = new URLSpan( common.buildUrl( map.get( "url" ) ) );
								}
								else{
									// No link without a URL.
									view.infoLink = null;

								}

								// Set only when a message was found, so later rebuilds reuse it
								// instead of fetching again.
								view.infoNeeded = false;

							}

						}
					}

					// URLモデルに保持したデータは不要なのでクリアする
					configuration.disconnect();

				}

			}
			else{
				// 取得失敗
				isSuccess = 1;
			}

			// Returned to onPostExecute.
			return (isSuccess);

		}

		/**
		 * 取得結果に関係なく情報を表示する
		 */
		@Override
		public void onPostExecute( final Integer result ) {

			// サーバ通信失敗の際はエラーメッセージを設定
			if( result != 0 ){

				// Failure replaces the text with emsg_0001 and removes any link.
				view.infoMessage = this.activity.getText( R.string.emsg_0001 ).toString();
				// No link is shown with the error text.
				view.infoLink = null;

			}

			// Runs in every case, which also hides the spinner because the loading text is gone.
			view.showInfo();

		}

	}

	/**
	 * 会社イメージロゴタスク
	 */
	@SuppressLint("StaticFieldLeak")
	public class CompanyImageTask extends AsyncTask<String, Integer, Void> {

		//クラス変数
		public Activity activity = null;            // このインスタンスの呼び元になっている activity

		/**
		 * The activity is used for resources, file output and starting the next task.
		 */
		public CompanyImageTask( Activity activity ){
			this.activity = activity;
		}

		/**
		 * Downloads the company logo and writes it to app storage as company.png.
		 */
		@Override
		public Void doInBackground( String... urls ) {

			// URLの生成・設定
			final String apiUrl = common.buildUrl(activity.getText( R.string.url_common_getcompanyimage ).toString());

			// HTTP通信
			InputStream xmlReader = common.fetchStreamWithRetry( activity, configuration, apiUrl, null, 3 );
			// 通信データを成功したかどうかを判別
			if( xmlReader != null ){
				// Only an IOException is caught here.
				try{
					// The stream is decoded as an image; decodeStream returns null for data that
					// is not an image, and then nothing is written.
					Bitmap bm = BitmapFactory.decodeStream( xmlReader );
					// 保存先を開く
					try( FileOutputStream outputStream = activity.openFileOutput( "company.png", MODE_PRIVATE ) ){
						// Bitmap を保存
						if( bm != null && outputStream != null ){
							// PNG is lossless, so the quality value 100 has no effect.
							bm.compress( Bitmap.CompressFormat.PNG, 100, outputStream );
							// Forces the bytes out before try-with-resources closes the file.
							outputStream.flush();
						}
					}
				}
				catch( IOException e ){
					// A failed write is only printed; the chain still goes on.
					e.printStackTrace();
				}

				try{
					// The response stream is closed separately from the file.
					xmlReader.close();
				}
				catch( IOException e ){
					// A close error is printed and otherwise ignored.
					e.printStackTrace();
				}

			}

			// Runs even when the fetch returned null.
			configuration.disconnect();

			// The task has no result value.
			return (null);

		}

		/**
		 * Runs whether or not the logo was saved.
		 */
		@Override
		public void onPostExecute( Void unused ) {

			/* 評価アイコンZIPのダウンロードへ */

			evaluationImageTask = new EvaluationImageTask( activity );
			// The evaluation download is always chained next.
			evaluationImageTask.execute();

		}

	}

	/**
	 * 評価アイコンZIPタスク
	 */
	@SuppressLint("StaticFieldLeak")
	public class EvaluationImageTask extends AsyncTask<String, Integer, Boolean> {

		//クラス変数
		public Activity activity = null;            // このインスタンスの呼び元になっている activity

		/**
		 * 評価アイコンzipタスク。
		 * @param activity:呼び元のアクティビティ。
		 */
		public EvaluationImageTask( Activity activity ){
			// The activity is used for resources, the toast and the move to CommonHome.
			this.activity = activity;
		}

		/**
		 * サーバーからzipを取得する。
		 */
		@Override
		public Boolean doInBackground( String... urls ) {

			// Downloads the evaluation image ZIP.
			final String apiUrl = common.buildUrl(activity.getText( R.string.url_sfa_report_getevaluationimage ).toString());

			// Same fetch helper as the logo task, with 3 as its last argument.
			final InputStream xmlReader = common.fetchStreamWithRetry( activity, configuration, apiUrl, null, 3 );

			// Stays false when nothing was fetched.
			Boolean result = false;

			if( xmlReader != null ){

				// The result is whatever saveEvaluationsZip reports.
				result = common.saveEvaluationsZip( xmlReader );

				try{
					// Closed after the ZIP has been processed.
					xmlReader.close();
				}
				catch( IOException e ){
					// A close error is only printed.
					e.printStackTrace();
				}

			}

			// Clears the shared connection for later use.
			configuration.disconnect();

			// Sent to onPostExecute.
			return (result);

		}

		@Override
		public void onPostExecute( Boolean result ) {
			// On failure a toast shows the text from getDefaultDir; the move to CommonHome happens
			// either way.
			if( result != true )
				Toast.makeText( activity, common.getDefaultDir(), Toast.LENGTH_SHORT ).show();

			// メインへ
			Intent intent = new Intent( Login.this, CommonHome.class );
			// The session is passed along so the next screen uses the logged-in state.
			intent.putExtra( "LibCommon", common );  // 共通ライブラリのコンテキストを引き渡す

			// The last step of every successful login.
			common.startActivityChecked( activity, intent, true );

		}

	}

}
