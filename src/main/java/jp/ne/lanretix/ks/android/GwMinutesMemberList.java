/*
 * An Activity that shows the attendees of the meeting whose ID arrives in the "MinutesId" extra.
 * onCreate takes the session object from the intent into the static libCommon, builds a
 * MemberListController and, if a session exists, asks it to request members. The controller starts
 * a MemberListTask, which posts minutes_id in the background and passes the stream back to the
 * controller's response method for parsing. onPostExecute then calls processError and, if it
 * returns true, calls showMemberList. The static libCommon and pageState, plus the activity's
 * memberTask, memberView and minutesId, are shared state that the inner classes read directly;
 * logout and session errors all go through showError.
 */
package jp.ne.lanretix.ks.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import app.event.ProgressDialog;
import app.form.LoginSession;
import app.form.XmlParser;
import app.list.TitleMessageAdapter;
import app.list.TitledMessageItem;
import app.xml.MemberList;

import page.PageInfo;

/**
 * 参加者一覧
 */
public class GwMinutesMemberList extends Activity {

	// 共通ライブラリ
	public static LoginSession libCommon;
	// タスク
	public MemberListTask memberTask = null;
	// コントローラ
	public MemberListController memberView = null;
	// 会議ID
	public String minutesId = "";
	//ページ遷移状態
	public static PageInfo pageState;

	// 共通ライブラリを取得
	public static LoginSession getLibCommon () {
		// May return null until onCreate or onActivityResult has stored a session; showError
		// checks for that case.
		return libCommon;
	}
	
	/**
	 * 下層からのコールバック処理
	 */
	@Override
	public void onActivityResult ( int requestCode, int resultCode, Intent data ) {

		String messageErr = "";
		boolean bLogout = false;

		// data is null when the child screen finished without setting a result; then the session
		// is kept and no logout happens.
		if ( data != null ) {
			// 共通ライブラリを取得
			LoginSession com = ( LoginSession )data.getSerializableExtra ( "LibCommon" );
			if ( com != null ) {
				// A child that returns no session leaves the current one in place rather than
				// clearing it.
				libCommon = com;
			}
			// エラーメッセージを取得
			if ( data.getCharSequenceExtra ( "ErrorMsg" ) != null ) {
				messageErr = data.getCharSequenceExtra ( "ErrorMsg" ).toString();
			}
			// ログアウトフラグを取得
			bLogout = data.getBooleanExtra ( "LogoutFlag", false );
		}

		// View の存在チェック
		if ( memberView != null ) {
			// Only the logout flag triggers showError; an error message returned without the flag
			// is dropped.
			if ( bLogout ) {
				// ログアウト処理
				memberView.showError ( messageErr );
			}
		}
	}
	
	/**
	 * Activity の初期化
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature ( Window.FEATURE_NO_TITLE );
		setContentView ( R.layout.noview );

		// パラメータ取得
		Intent intent = getIntent ();
		// This overwrites the static session on every create, possibly with null, which leads to
		// the emsg_0002 branch below.
		libCommon = ( LoginSession )intent.getSerializableExtra ( "LibCommon" );
		// コントローラ生成
		if ( memberView == null ) {
			// Must run after libCommon is set above, because the constructor puts getLibCommon()
			// into the default activity result.
			memberView = new MemberListController ( this );
		}
		if ( pageState == null ) {
			// Created once and kept in a static field, so later instances reuse the same PageInfo
			// for their requests and disconnects.
			pageState = new PageInfo ( 0, 0, 0 );
		}
		// May be null if the extra is missing; it is sent unchanged as the minutes_id request
		// parameter.
		minutesId = intent.getStringExtra ( "MinutesId" );

		// ログインチェック
		if ( libCommon == null ) {
			memberView.showError ( getText ( R.string.emsg_0002 ).toString() );
		}
		else {
			// API リクエスト
			memberView.requestMembers();
		}
	}

	/*
	 * onCreateOptionsMenu
	 */
	@Override
	public boolean onCreateOptionsMenu ( final Menu pMenu ) {

		super.onCreateOptionsMenu ( pMenu );

	    //メニューアイテムを追加します
		MenuInflater inflater = getMenuInflater();
		// Inflates the menu resource that has no reload entry, so only items such as logout are
		// handled below.
		inflater.inflate( R.menu.basis_noreload, pMenu );
	    return true;
	}
	
	/*
	 * onOptionsItemSelected
	 */
	@Override
	public boolean onOptionsItemSelected ( final MenuItem pItem ) {

	    int itemId = pItem.getItemId();

	    if ( itemId == R.id.menu_logout ) {
			// ログアウト処理
			if ( memberView != null ) {
				// Logout blanks the stored SSO cookie and domain, then showError("") clears all
				// session data.
				libCommon.saveSsoCookie ( memberView.activity, "" );
				libCommon.saveSsoDomain ( memberView.activity, "" );
				memberView.showError ( "" );
			}
	    }
		return true;
	}
	/*****************************************************************/
	/*																 */
	/*  Controller													 */
	/*																 */
	/*****************************************************************/
	public class MemberListController {

		// List Item
		public TitleMessageAdapter adapter = null;
		public List<TitledMessageItem> members = null;
		// Response
		public MemberList response;

		// Activity
		public Activity activity;

		public String url = "";
		public String errorMessage = "";

		// Activity 設定
		public MemberListController ( Activity activity ) {

			// Starts with an empty MemberList so response is never null before the first request
			// completes.
			this.response = new MemberList ();
			this.activity = activity;

			Intent intent = new Intent();
			intent.putExtra ( "LogoutFlag", false );
			intent.putExtra ( "ErrorMsg", "" );
			intent.putExtra ( "LibCommon", getLibCommon() );
			// Sets a default result of RESULT_CANCELED with LogoutFlag false, so leaving with the
			// back button reports no logout to the caller.
			activity.setResult ( RESULT_CANCELED, intent );
		}

		// リクエスト
		public final void requestMembers (){

			// A non-zero value from isLoggedOut is treated as logged out and sends the user down
			// the logout path without a request.
			if ( getLibCommon().isLoggedOut( activity ) != 0 ) {
				// ログアウト処理
				showError ( "" );
			}
			else {
				// 参加者リストリクエスト
				if ( memberTask != null ) {
					// A running request is cancelled first; its onCancelled then dismisses that
					// task's dialog instead of onPostExecute running.
					memberTask.cancel ( true );
				}
				memberTask = null;
				// URL生成
				url = getLibCommon().buildUrl ( activity.getText ( R.string.url_gw_minutes_memberlist ).toString() );
				// 参加者リストリクエスト
				memberTask = new MemberListTask ( activity, url );
				// minutesId becomes params[0] in doInBackground.
				memberTask.execute ( new String [] { minutesId } );
			}
		}

		// エラー
		public final void showError ( String message ) {

			// With no session, the logout result is returned to the caller directly and the
			// screen closes.
			if ( getLibCommon() == null ) {
				Intent intent = new Intent();
				intent.putExtra ( "LogoutFlag", true );
				intent.putExtra ( "ErrorMsg", message );
				activity.setResult ( RESULT_CANCELED, intent );
				activity.finish();
				return;
			}
			// 全てのセッションデータを削除する
			getLibCommon().clearAllSessionData ( activity );
			// エラーメッセージ設定
			getLibCommon().setLogoutResult ( activity, getLibCommon(), message );
		}

		// リストアイテムを生成
		public final void buildMemberItems (){

			// Null members and members with an empty user ID are skipped. For example, three
			// members where one has userId "" give two rows. members must already exist, and
			// showMemberList creates it first.
			for ( MemberList.Member member : response.getMembers() ) {
				if ( member != null ) {
					if ( !member.getUserId().equals ( "" ) ) {
						// アイテム設定
						TitledMessageItem item = new TitledMessageItem ();
						item.setTitle ( member.getUserName() );
						item.setMessage ( "" );
						members.add ( item );
					}
				}
			}
		}

		// メンバーリスト
		public final void showMemberList (){

			// A null or zero-size response shows the error page with the default no-data message
			// instead of the list.
			if ( response != null && response.getListSize() != 0 ) {
				members = new ArrayList<TitledMessageItem> ();
				// リストアイテムを生成
				buildMemberItems ();

				// ビュー生成
				activity.setContentView ( R.layout.gw_minutes_member_list );
				// ユーティリティビュー設定
				TextView tv;
				// The navigation bar gets the minutes icon and the title from the parsed response.
				getLibCommon().setNaviContents ( activity,
						BitmapFactory.decodeResource ( getResources(), R.drawable.icon_gw_minutes ), response.getDisplayTitle(), 4 );
				getLibCommon().setNaviListeners ( activity,
						new View.OnClickListener() {
							public void onClick ( View v ) {
								// The home button returns to GwHome with CLEAR_TOP, using request
								// code 0.
								Intent startIntent = new Intent ( GwMinutesMemberList.this, GwHome.class );
								startIntent.setFlags ( Intent.FLAG_ACTIVITY_CLEAR_TOP );
								getLibCommon().startActivityForResultChecked ( activity, startIntent, 0, true );
							}
						},
						null );
				Button button = ( Button )activity.findViewById ( R.id.button_back );
				button.setOnClickListener ( new View.OnClickListener() {
					public void onClick ( View v ) {
						// Finishing here returns the default result set in the controller
						// constructor.
						finish();
					}
				 } );
				// 参加人数設定
				tv = ( TextView )activity.findViewById ( R.id.gw_minutes_memberlist_num );
				// The count comes from response.getMemberCount(), not from the number of rows
				// built; a count of 5 shows "5人".
				tv.setText ( String.format ( "%s人", String.valueOf( response.getMemberCount() ) ) );
				// リストビュー可変領域
				ListView listView = ( ListView )activity.findViewById( R.id.gw_minutes_memberlist );
				// リスト項目設定
				adapter = new TitleMessageAdapter ( activity,
						R.layout.gw_minutes_member_list_line, R.id.gw_minutes_member_list_username,
						R.id.gw_minutes_member_list_empty,
						members );
				listView.setAdapter ( adapter );
			}
			else {
				// 参加者なし、どのみちデータがないことになる
				getLibCommon().showErrorPage ( activity, getLibCommon().getResultCode(),
						GwMinutesMemberList.this.getText ( R.string.gw_minutes_member ).toString(),
						GwMinutesMemberList.this.getText ( R.string.msg_data_default ).toString() );
			}
		}

		// レスポンスを解析
		public final int response ( InputStream response ) {

			// 結果取得
			int result = getLibCommon().mapResultCode ( activity, getLibCommon().getResultCode() );
			// レスポンス生成
			this.response = new MemberList();

			// A null stream maps to -1, which processError turns into the emsg_1001 error page.
			// Otherwise result is the mapped library result code, taken before the body is read.
			// For 9, 2, 10 and 7, only the result/message text is read and URL-decoded into
			// errorMessage, and the fresh MemberList is left unparsed.
			if ( response == null ) {
				result = -1;
			}
			else {
				// パースする
				if ( result == 9 || result == 2 || result == 10 ) {
					// エラーメッセージ
					XmlParser xmlParser = new XmlParser();
					errorMessage = getLibCommon().urlDecode ( xmlParser.parseText( response, "UTF-8", "result", "message" ) );
				}
				else if ( result == 7 ) {
					// エラーメッセージ
					XmlParser xmlParser = new XmlParser();
					errorMessage = getLibCommon().urlDecode ( xmlParser.parseText( response, "UTF-8", "result", "message" ) );
				}
				else {
					// パースする
					this.response.parseXml ( getLibCommon(), response );
				}
			}

			// レスポンスを閉じる
			if ( response != null ) {
				try {
					// The stream is closed here on every non-null path, so doInBackground does not
					// close it.
					response.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			return result;
		}

		// エラー処理
		public final boolean processError ( int result ) {

			// Returns true to go on to showMemberList. -1 and 8 show error pages, while 4 and 7 go
			// through showError. 2, 9, 10 and any other code continue; the errorMessage parsed for
			// 9 and 10 is not used here.
			final boolean CONTINUE = true;
			final boolean ERROR = false;

			boolean message = CONTINUE;
			if ( result == -1 ) {
				getLibCommon().showErrorPage ( activity, getLibCommon().getResultCode(),
						GwMinutesMemberList.this.getText ( R.string.emsg_0000 ).toString(), GwMinutesMemberList.this.getText ( R.string.emsg_1001 ).toString() );
				message = ERROR;
			}
			else if ( result == 2 ) {
				// 継続する
				message = CONTINUE;
			}
			else if ( result == 4 ) {
				// エラーメッセージ表示
				showError ( GwMinutesMemberList.this.getText ( R.string.emsg_0002 ).toString() );
				message = ERROR;
			}
			else if ( result == 7 ) {
				// エラーメッセージ表示
				showError ( errorMessage );
				message = ERROR;
			}
			else if ( result == 8 ) {
				getLibCommon().showErrorPage ( activity, getLibCommon().getResultCode(),
						GwMinutesMemberList.this.getText ( R.string.emsg_0000 ).toString(), GwMinutesMemberList.this.getText ( R.string.emsg_1000 ).toString() );
				message = ERROR;
			}

			return message;
		}
	}

	/*****************************************************************/
	/*																 */
	/*	AsyncTask													 */
	/*																 */
	/*****************************************************************/
	@SuppressLint("StaticFieldLeak")
	public class MemberListTask extends AsyncTask < String, Integer, Integer > {

		/**
		 * Created in onPreExecute on the UI thread and dismissed in onPostExecute or onCancelled.
		 */
		public ProgressDialog progressDialog = null;

		public Activity activity;
		public String url;

		public MemberListTask ( Activity activity, String url ) {
			this.activity = activity;
			this.url = url;
		}

		/*
		 * onPreExecute
		*/
		@Override
		public void onPreExecute () {
			 progressDialog = new ProgressDialog ( activity );
			 progressDialog.setMessage ( GwMinutesMemberList.this.getText ( R.string.msg_nowloading ).toString() );
			 progressDialog.show();
		}

		/*
		 * doInBackground
		*/
		@Override
		public Integer doInBackground ( String... params ) {

			// Stays -1 if the controller is gone; onPostExecute then skips all handling as well.
			int ret = -1;

			// リクエストパラメータ Map 生成
			LinkedHashMap<String, String> reqParams = new LinkedHashMap<String, String> ();
			// パラメータ指定
			reqParams.put ( "minutes_id", params [ 0 ] );

			// リクエスト
			InputStream response = getLibCommon().fetchStreamWithRetry ( activity, pageState, url, reqParams, 3 );
			// コントローラを確認
			if ( memberView != null ) {
				// Parsing and closing the stream happen here on the background thread.
				ret = memberView.response ( response );
			}

			// Disconnects only after the controller has read the stream, since the parse consumes
			// the connection.
			pageState.disconnect();
			
			// 戻り値を返す
			return ret;
		}

		/*
		 * onPostExecute
		*/
		@Override
		public void onPostExecute ( Integer result ) {

			// コントローラを確認
			if ( memberView != null ) {
				// 結果確認
				boolean message = memberView.processError ( result );
				// 表示を更新
				if ( message ) {
					// 一覧を更新
					memberView.showMemberList ();
				}
			}
			// ダイアログを片付ける
			if ( progressDialog != null ) {
				// Dismissed after the list or error page has been set up.
				progressDialog.dismiss ();
			}
		}

		/*
		 * onCancelled
		*/
		@Override
		public void onCancelled() {
			// ダイアログを片付ける
			if ( progressDialog != null ) {
				// A cancelled task never reaches onPostExecute, so its dialog is closed here.
				progressDialog.dismiss();
			}
		}
	}
}
