/*
 * Shows the home screen that follows login. A background load fetches menu data, the screen lists
 * the menu entries that have something to show in server-given order, and a second background
 * fetch then draws the day's schedule below them. Control runs onCreate → HomeController.reload →
 * DataLoadTask → readHome/shouldShowHome → buildHome → fetchSchedule → DailyReportTask →
 * readSchedule/shouldShowSchedule → showSchedule. Parsing runs on the worker thread and stores its
 * results in HomeController fields, which the UI-thread steps read afterwards. The session and
 * connection info are static, so every instance of this screen shares them. Tapping reload, or
 * returning from a launched screen that does not ask for logout, repeats the whole chain.
 */
package jp.ne.lanretix.ks.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.Group;

import androidx.core.view.ViewCompat;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import app.event.ProgressDialog;

import app.form.LoginSession;
import app.form.XmlParser;

import app.xml.MenuList;
import app.xml.ScheduleResponse;

import page.PageInfo;

import androidx.core.content.ContextCompat;

import androidx.core.content.res.ResourcesCompat;

/**
 * The activity holds at most one load task and one schedule task at a time; each new start cancels
 * the previous task and replaces it through the setters below.
 */
public class CommonHome extends Activity {
	
	/**
	 * Static, so it outlives this activity instance; onCreate overwrites it from the launching
	 * intent, and onActivityResult replaces it whenever a returning screen sends a non-null one.
	 */
	private static LoginSession libCommon;
	/**
	 * Created once per process on the first onCreate and shared by both tasks, each of which
	 * disconnects it after its stream has been read.
	 */
	private static PageInfo serverInfo;
	
	/**
	 * Reload and the back key cancel this task, then set a new one or null.
	 */
	private DataLoadTask loadTask = null;
	private DailyReportTask dailyTask = null;
	/**
	 * Created in onCreate; it holds the parsed data and all drawing logic and is used from both
	 * tasks.
	 */
	private HomeController homeController = null;
	
	/**
	 * Starts true and is set to false before every reload started by the user or by a returning
	 * screen, so shouldShowHome can tell the first load from later ones.
	 */
	private boolean connected = true;
	
	//スケジュールデータ取得
	private class DailyReportTask extends AsyncTask<String, Integer, Integer> {

		/**
		 * アクティビティ
		 */
		private Activity activity;
		
		/**
		 * URL
		 */
		private String url;
		
		/**
		 * コンストラクタ
		 * 
		 * @param activity アクティビティ
		 * @param url URL
		 */
		private DailyReportTask(Activity activity, String url) {
			this.activity = activity;
			this.url = url;
		}
		
		@Override
		protected void onPreExecute() {
		}
		
		/**
		 * Runs on the worker thread; params[0] is the date passed by fetchSchedule and is sent as
		 * from_date, with page fixed at 1 and 3 passed as the last fetch argument.
		 */
		@Override
		protected Integer doInBackground(String... params) {
			//送信データの格納先
			LinkedHashMap<String, String> postMap = new LinkedHashMap<String, String>();

			//送信データの編集
			postMap.put("type", "daily");
			//開始日
			postMap.put("from_date", params[0]);
			//ページ番号
			postMap.put("page", "1");
			
			//スケジュールデータの取得
			InputStream is = libCommon.fetchStreamWithRetry(activity, serverInfo, this.url, postMap, 3);
		    
			// -1 stays the result when there is no controller, and shouldShowSchedule treats it as
			// a failed fetch.
			int errorCode = -1;
			if(homeController != null) errorCode = homeController.readSchedule(is);
			
			// Disconnect comes after readSchedule has consumed and closed the stream, so reading
			// is finished before the connection is released.
			serverInfo.disconnect();
			
			return errorCode;
		}
		
		/**
		 * Runs on the UI thread. showSchedule is called even when shouldShowSchedule returned
		 * false, so the progress bar is hidden and reload is re-enabled on every outcome, with the
		 * failure title drawn instead of the list.
		 */
		@Override
		protected void onPostExecute(Integer errorCode) {
			boolean doContinue = true;
			if(homeController != null) doContinue = homeController.shouldShowSchedule(errorCode);
			if(homeController != null) homeController.showSchedule(doContinue);
		}
	}
	
	//GW共通ホーム画面データ取得
	private class DataLoadTask extends AsyncTask<String, Integer, Integer> {
		
		/**
		 * アクティビティ
		 */
		private Activity activity;
		
		/**
		 * URL
		 */
		private String url;
		
		//ダイアログ
		private ProgressDialog dialog = null;
		
		/**
		 * タスクの継続フラグ
		 */
		private boolean active = true;
		
		/**
		 * コンストラクタ
		 * 
		 * @param activity アクティビティ
		 * @param url URL
		 */
		private DataLoadTask(Activity activity, String url) {
			this.activity = activity;
			this.url = url;
		}
		
		/**
		 * The dialog is shown on the UI thread before the fetch and dismissed either in
		 * onPostExecute or in onCancelled, so whichever path ends the task closes it.
		 */
		@Override
		protected void onPreExecute() {
			//プログレスダイアログの表示
			dialog = new ProgressDialog(activity);
			dialog.setMessage(CommonHome.this.getText(R.string.msg_nowloading).toString());
			dialog.show();
		}
		
		@Override
		protected Integer doInBackground(String... params) {
			//送信データの格納先
			LinkedHashMap<String, String> postMap = new LinkedHashMap<String, String>();
			
			//グループウェアデータの取得
			InputStream is = libCommon.fetchStreamWithRetry(activity, serverInfo, this.url, postMap, 3);
		    
			int errorCode = -1;
			// readHome fills homeData and message on this worker thread; the UI thread reads them
			// only later, in buildHome.
			if(homeController != null) errorCode = homeController.readHome(is);
			
			serverInfo.disconnect();
			
			return errorCode;
		}
		
		@Override
		protected void onPostExecute(Integer errorCode) {
			// Guards against drawing after onCancelled has run; a cancel from reload or the back
			// key sets active to false.
			if(active) {
				boolean doContinue = true;
				if(homeController != null) doContinue = homeController.shouldShowHome(errorCode);
				// buildHome runs only when shouldShowHome allows it, because a false result means
				// an alert, the login screen or the error page has already been started.
				if(homeController != null && doContinue) homeController.buildHome();
				
				if(dialog != null) dialog.dismiss();
			}
		}
		
		@Override
		protected void onCancelled() {
			active = false;
			
			if(dialog != null) dialog.dismiss();
		}
	}
	
	//ホーム画面描画制御
	class HomeController {
		
		//Activity
		private Activity activity = null;
		
		//URL
		private String url = "";
		//メッセージ
		private String message = "";
		//グループウェアデータ
		private MenuList homeData = new MenuList();
		//スケジュールデータ
		private ScheduleResponse scheduleData = new ScheduleResponse();
		
		//再読み込みボタンの活性状態
		private boolean reloadEnabled = false;
		
		//コンストラクタ
		private HomeController(Activity activity) {
			// The constructor at once sets a RESULT_OK result with LogoutFlag false, an empty
			// ErrorMsg and the current session, so the screen that launched this one receives
			// these values unless setResult is called again.
			this.activity = activity;
			
			//呼び出し元への結果を設定
			Intent refresh = new Intent();
			//ログアウトフラグ
			refresh.putExtra("LogoutFlag", false);
			//エラーメッセージ
			refresh.putExtra("ErrorMsg", "");
			//共通関連のライブラリ
			refresh.putExtra("LibCommon", getLibCommon());
			activity.setResult(Activity.RESULT_OK, refresh);
		}
		
		//画面再読み込みが許可されているか
		private boolean isReloadAllowed() {
			//画面再読み込みボタンが有効の場合
			return this.reloadEnabled;
		}
		
		//画面を再読み込み
		private void reload() {
			//認証エラーの確認
			if(getLibCommon().isLoggedOut(activity) != 0) {
				// A non-zero isLoggedOut result sends the user to login with no message instead of
				// fetching.
				showLogin("");
			}
			else {
				//スケジュールデータ取得をキャンセル
				if(dailyTask != null) dailyTask.cancel(true);
				// Both tasks are cancelled before a new load starts, so a late result from an
				// earlier request cannot draw over the new screen; the schedule task is dropped
				// too because buildHome starts a fresh one.
				setDailyTask(null);
				//GW共通ホーム画面データ取得をキャンセル
				if(loadTask != null) loadTask.cancel(true);
				setLoadTask(null);
				
				//URL設定
				url = getLibCommon().buildUrl(activity.getText(R.string.url_gw_menu).toString());
				
				// Executed without parameters, since DataLoadTask does not read params.
				setLoadTask(new DataLoadTask(activity, url));
				getLoadTask().execute();
			}
		}
		
		//共通ホーム画面データの読み込み
		private int readHome(InputStream is) {
			//結果コード
			int resultCode = getLibCommon().mapResultCode(activity, getLibCommon().getResultCode());
			//メッセージ初期化
			message = activity.getText(R.string.msg_data_default).toString();
			
			// Codes come from mapResultCode applied to the session's last result code. A null
			// stream becomes -1, except for code 4, which passes through so shouldShowHome can
			// send the user to login. Codes 9 and 7 read the text of result/message from the XML
			// and URL-decode it into message, and 9 also empties homeData. Code 0 parses the menu,
			// and a parse failure turns it into -1. Any other code is returned as mapped.
			if(is == null && resultCode != 4) {
				//データが取得できていない場合
				resultCode = -1;
			}
			else if(resultCode == 9) {
				homeData = new MenuList();
				message = getLibCommon().urlDecode(new XmlParser().parseText(is, "UTF-8", "result", "message"));
			}
			else if(resultCode == 7) {
				message = getLibCommon().urlDecode(new XmlParser().parseText(is, "UTF-8", "result", "message"));
			}
			else if(resultCode == 0) {
				//正常に取得できた場合
				homeData = new MenuList();
				if(!homeData.parseXml(getLibCommon(), is)) {
					resultCode = -1;
				}
			}
			
			// The stream is closed here on every branch, so it must not be reused after this
			// method returns.
			if(is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			return resultCode;
		}
		
		//共通ホーム画面を描画するか判定（描画しない場合はエラー処理）
		private boolean shouldShowHome(int resultCode) {
			// Each failure code leads to an alert, the login screen or the error page and returns
			// false; every other code, 0 and 9 included, returns true and lets buildHome run.
			String errMsg;
			
			// -1 means no stream was read or it could not be parsed. On the first load (connected
			// still true) there is no home to keep, so it returns to login. After a reload, an
			// alert is shown over the home already drawn and the screen stays.
			if(resultCode == -1) {
				//データが取得できていない場合
				if(!isConnected()) {
					getLibCommon().showDialog(activity, getText(R.string.emsg_0000).toString(),
							getText(R.string.emsg_1001).toString());
					return false;
				}
				errMsg = getText(R.string.emsg_0002).toString();
			}
			else if(resultCode == 4) {
				errMsg = getText(R.string.emsg_0002).toString();
			}
			else if(resultCode == 7) {
				errMsg = message;
			}
			else if(resultCode == 8) {
				getLibCommon().showErrorPage(activity, getLibCommon().getResultCode(),
						getText(R.string.emsg_0000).toString(), getText(R.string.emsg_1000).toString());
				return false;
			}
			else {
				return true;
			}
			
			// Reached only by -1 on the first load, 4 and 7, and each of these ends this screen
			// through showLogin.
			showLogin(errMsg);
			return false;
		}
		
		//スケジュールデータの読み込み
		private int readSchedule(InputStream is) {
			//結果コード
			int resultCode = getLibCommon().mapResultCode(activity, getLibCommon().getResultCode());
			//メッセージ初期化
			message = activity.getText(R.string.msg_data_default).toString();
			
			// Unlike readHome, a null stream gives -1 for every code, including 4. Codes 9 and 7
			// only read the message; every other code, including failure codes, replaces
			// scheduleData with a freshly parsed response.
			if(is == null) {
				//データが取得できていない場合
				resultCode = -1;
			}
			else if(resultCode == 9) {
				homeData = new MenuList();
				message = getLibCommon().urlDecode(new XmlParser().parseText(is, "UTF-8", "result", "message"));
			}
			else if(resultCode == 7) {
				message = getLibCommon().urlDecode(new XmlParser().parseText(is, "UTF-8", "result", "message"));
			}
			else {
				scheduleData = new ScheduleResponse();
				scheduleData.parse(getLibCommon(), is);
			}
			
			if(is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			return resultCode;
		}
		
		//スケジュールを描画するか判定（描画しない場合はエラー処理）
		private boolean shouldShowSchedule(int resultCode) {
			// A null schedule stream opens the error page even after a reload, whereas a failed
			// home load after a reload only shows an alert.
			if(resultCode == -1) {
				//データが取得できていない場合
				getLibCommon().showErrorPage(activity, getLibCommon().getResultCode(),
						getText(R.string.emsg_0000).toString(), getText(R.string.emsg_1001).toString());
				return false;
			}
			if(resultCode == 4) {
				showLogin(getText(R.string.emsg_0002).toString());
				return false;
			}
			if(resultCode == 7) {
				showLogin(message);
				return false;
			}
			if(resultCode == 8) {
				getLibCommon().showErrorPage(activity, getLibCommon().getResultCode(),
						getText(R.string.emsg_0000).toString(), getText(R.string.emsg_1000).toString());
				return false;
			}
			// Codes 0, 9 and any unlisted value return true, so showSchedule draws whatever
			// scheduleData then holds.
			return true;
		}
			
		//ログインに戻る
		private void showLogin(String errMsg) {
			//保存してあるデータをクリア
			if(getLibCommon() != null) getLibCommon().clearAllSessionData(activity);
			
			// Session data is cleared before the intent is built, yet the session object is still
			// handed to Login. An empty errMsg adds no ErrorMsg extra, and finish removes this
			// screen from the back stack.
			Intent intent = new Intent(CommonHome.this, Login.class);
			intent.putExtra("LibCommon", getLibCommon());
			//エラーメッセージ
			if(!errMsg.equals("")) intent.putExtra("ErrorMsg", errMsg);
			
			startActivity(intent);
			CommonHome.this.finish();
		}
		
		//グループウェア画面への遷移を設定
		private void bindGroupware() {
			//グループウェアボタン
			((LinearLayout)activity.findViewById(R.id.common_home_groupware)).setOnClickListener(new OnClickListener() {
				// The raw menu XML read by readHome is passed on in the Xml extra, with false as
				// the last argument, where the list rows pass true.
				public void onClick(View v) {
					Intent intent = new Intent(CommonHome.this, GwHome.class);
					//グループウェアデータ
					intent.putExtra("Xml", homeData.getRawXml());
					
					getLibCommon().startActivityForResultChecked(activity, intent, 0, false);
				}
			});
		}
		
		//SFA画面への遷移を設定
		private void bindSfa(int sfaItemCount) {
			//SFAボタン
			LinearLayout btn_sfa = ((LinearLayout)activity.findViewById(R.id.common_home_sfa));
			
			// With no SFA items the button is hidden and gets no listener.
			if(sfaItemCount > 0) {
				//SFAボタンが表示されている場合
				btn_sfa.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						 Intent intent = new Intent(CommonHome.this, SfaHome.class);
						 //グループウェアデータ
						 intent.putExtra("Xml", homeData.getRawXml());
						
						 getLibCommon().startActivityForResultChecked(activity, intent, 0, false);
					}
				});
			}
			else {
				//SFAボタンが表示されていない場合
				btn_sfa.setVisibility(View.GONE);
			}
		}
		
	    //ログアウトにリスナーを設定
	    private void bindLogout() {
	    	//ログアウト
			ImageView logout = (ImageView)activity.findViewById(R.id.navi_logout);
			// The logout icon may be absent from the layout; when it is present, a tap clears the
			// saved SSO cookie and domain before going to login, the same steps as the menu's
			// logout item.
			if(logout != null) {
				//ログアウトアイコンが存在する場合
				logout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
				        //Cookie保存クリア		
				        getLibCommon().saveSsoCookie(activity, "");
				        //Domain保存クリア
				        getLibCommon().saveSsoDomain(activity, "");
						
				        showLogin("");
					}
				});
			}
	    }
	    
	    //ヘルプ画面
	    private void openHelp(View view) {
	    	//変数
	    	String urlText = activity.getText(R.string.url_help).toString();
					
	    	// Opens the help URL from resources in whatever app handles ACTION_VIEW for it.
	    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlText));
	    	activity.startActivity(intent);
	    }
		
		//リスト1行分のビューを生成
		@SuppressLint("InflateParams")
		private View createListLine(String id, String title, String count, int resId, String todo) {
			LayoutInflater inflater = (LayoutInflater)CommonHome.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = null;
			
			// Returns null without inflating when count is "" or "0"; a null count, as passed for
			// help, always yields a row, so callers must null-check the result before adding it.
			if(count != null) {
				if(count.equals("") || count.equals("0")) {
					//未読が0以下の場合
					return view;
				}
			}
			
			//リスト1行分のビュー読み込み
			view = inflater.inflate(R.layout.common_home_list_line, null);
			//アイテムレイアウト
			RelativeLayout layout = (RelativeLayout)view.findViewById(R.id.common_home_list_layout);
			//項目アイコン
			ImageView ico_title = (ImageView)view.findViewById(R.id.common_home_list_image1);
			//リンクアイコン
			ImageView ico_link = (ImageView)view.findViewById(R.id.common_home_list_image2);
			//項目タイトル
			TextView text_title = (TextView)view.findViewById(R.id.common_home_list_text1);
			//未読件数
			TextView text_unread = (TextView)view.findViewById(R.id.common_home_list_text2);
			//未読件数
			TextView text_unread_sfa = (TextView)view.findViewById(R.id.common_home_list_text3);
			
			//件数レイアウト
			Group layout_sfa_report = (Group)view.findViewById(R.id.common_home_list_layout1);
			//SFAの報告書の件数レイアウト
			Group layout_unread = (Group)view.findViewById(R.id.common_home_list_layout2);
			//SFAのレポートサブタイトル
			TextView text_report = (TextView)view.findViewById(R.id.common_home_list_subtitle);
			String subTitle = "";
			
			if(id.equals("sfa_report")) {
				//SFAの報告書の場合
				layout_sfa_report.setVisibility(View.GONE);
				//サブタイトル設定
				switch(todo) {
					case "0":
					subTitle = "下書き";
					break;
					case "1":
					subTitle = "未確認";
					break;
					case "2":
					subTitle = "未提出";
					break;
					default:
					subTitle = "";
				}
			}
			else {
				if(id.equals("help")) {
					//ヘルプの場合
					layout_sfa_report.setVisibility(View.GONE);
				}
				layout_unread.setVisibility(View.GONE);
			}
			
			//イベント関連設定
			if(id.equals("sfa_report")) {
				//SFAの報告書の場合
				//クリックリスナー設定
				layout.setOnClickListener(new ListItemClickListener(id, todo));
			}
			else if(id.equals("help")) {
				//ヘルプの場合
				//クリックリスナー設定
				layout.setOnClickListener(v -> openHelp(v));
			}
			else {
				//上記以外の場合
				//クリックリスナー設定
				layout.setOnClickListener(new ListItemClickListener(id));
			}
			
			//タイトルアイコン
			ico_title.setImageBitmap(BitmapFactory.decodeResource(getResources(), resId));
			//リンクアイコン
			if(!id.equals("help")) {
				// Help rows get no link icon; every other row gets circle_delta.
				ico_link.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.circle_delta));
			}
			else {
				ico_link.setImageBitmap(null);
			}
			//タイトル
			text_title.setText(title);
			
			//未読件数
			text_unread.setText(activity.getString(R.string.display_count, count));
			text_unread_sfa.setText(activity.getString(R.string.display_count, count));
			//サブタイトル
			text_report.setText(subTitle);
			
			return view;
		}
		
		//リスト表示用
		private TextView createDivider() {
			//区切り線
			TextView divider = new TextView(activity);
			
			//スタイル設定
			divider.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.list_divider, null));
			divider.setWidth(HorizontalScrollView.LayoutParams.MATCH_PARENT);
			// A line one pixel high in the list_divider colour, which showSchedule places between
			// schedule rows.
			divider.setHeight(1);
			
			return divider;
		}
		
		//スケジュール取得
		private void fetchSchedule(String today) {
			//認証エラーの確認
			if(getLibCommon().isLoggedOut(activity) != 0) {
				showLogin("");
			}
			else {
				//データ取得をキャンセル
				if(dailyTask != null) dailyTask.cancel(true);
				// Reload stays disabled from here until showSchedule finishes, so neither the menu
				// item nor the reload icon can start a new load while the schedule fetch runs.
				setDailyTask(null);
				//再読み込みボタンを無効化
				setReloadEnabled(false);
				
				//URL設定
				url = getLibCommon().buildUrl(activity.getText(R.string.url_gw_schedule_get).toString());
				
				setDailyTask(new DailyReportTask(activity, url));
				// today becomes params[0] and is sent as from_date.
				getDailyTask().execute(today);
			}
		}
		
		//スケジュール描画
		@SuppressLint("InflateParams")
		private void showSchedule(boolean doContinue) {
			//スケジュールロード
			((ProgressBar)activity.findViewById(R.id.home_schedule_load)).setVisibility(View.GONE);
			//スケジュールタイトル
			TextView title = (TextView)activity.findViewById(R.id.home_schedule_title);
			
			// A false doContinue, from any failure code in shouldShowSchedule, draws only the
			// failure title.
			if(scheduleData != null && doContinue) {
				//スケジュールが存在する場合
				//スケジュールアイコン
				((ImageView)activity.findViewById(R.id.home_schedule_icon)).setVisibility(View.VISIBLE);
				//スケジュール日
				title.setText(String.format("%s（%s）",
						getLibCommon().insertSeparators(scheduleData.getDate(), "/", "/", null, null, null, null),
						scheduleData.getDowLabel()));
				
				//スケジュールリスト
				LinearLayout group_list = (LinearLayout)activity.findViewById(R.id.home_schedule_list);
				// Rows are appended without clearing the list; each reload starts from an empty
				// list only because buildHome calls setContentView again first.
				group_list.setVisibility(View.VISIBLE);
				
				//ユーザスケジュールのデータなし
				if(scheduleData.getUserScheduleCount() == 0) {
					//子要素のデータなし表示
					TextView empty_child = new TextView(activity);
		            int padding_width = 8;
		            int padding_height = 8;
		
					empty_child.setTextColor(ResourcesCompat.getColor(getResources(), R.color.black, null));
					empty_child.setTextSize(20);
					//上下左右の余白設定
					empty_child.setPadding(padding_width, padding_height, 0, padding_height);
					empty_child.setText("予定はありません。");
					
					group_list.addView(empty_child);
				}
				else {
					//レイアウトインフラ
					LayoutInflater inflater = (LayoutInflater)CommonHome.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					//ユーザスケジュール
					List<ScheduleResponse.Schedule> schedules =
							((ScheduleResponse.UserSchedule)scheduleData.getUserSchedules().get(0)).getSchedules();
					//レイアウトパラメータ
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					//表示用スケジュール
					ScheduleResponse.Schedule dispSchedule = null;
					
					// Rows are drawn by getIndex, not by list order: for each i from 0 to size-1,
					// a linear search finds the first schedule whose index is i. With indexes 2,
					// 0, 1 the rows come out 0, 1, 2; an index outside that range, or a second
					// schedule with the same index, is never drawn.
					for(int i = 0; i < schedules.size(); i++) {
						dispSchedule = null;
						for(int j = 0; j < schedules.size(); j++) {
							if(schedules.get(j).getIndex() == i) {
								dispSchedule = schedules.get(j);
								break;
							}
						}
						
						if(dispSchedule != null) {
							//スケジュールが存在する場合
							View child = null;
							//レイアウト読み込み
							child = inflater.inflate(R.layout.gw_schedule_list_child, null);
							
							//スケジュールビュー
							View color = child.findViewById(R.id.gw_schedule_list_child_color);
							TextView time = (TextView)child.findViewById(R.id.gw_schedule_list_child_time);
							TextView type = (TextView)child.findViewById(R.id.gw_schedule_list_child_type);
							TextView info = (TextView)child.findViewById(R.id.gw_schedule_list_child_info);
							TextView facility = (TextView)child.findViewById(R.id.gw_schedule_list_child_facility);
							
							type.setPadding(0, 8, 0, 0);
							info.setPadding(0, 0, 0, 0);
							facility.setPadding(0, 0, 0, 8);
							
							//スケジュール色
							int mColor = 0;
							String colStr = dispSchedule.getColor();
							if(colStr != null) {
								// The first six characters are read as hex pairs, so "FF8000"
								// gives rgb(255,128,0) at full alpha. A null or shorter value
								// leaves 0, a fully transparent colour, and non-hex characters
								// make parseInt throw.
								if(colStr.length() >= 6) {
									int r = Integer.parseInt(colStr.substring(0, 2), 16);
									int g = Integer.parseInt(colStr.substring(2, 4), 16);
									int b = Integer.parseInt(colStr.substring(4, 6), 16);
									
									mColor = Color.rgb(r, g, b);
								}
							}
							color.setBackgroundColor(mColor);
							//開始終了時刻
							String startTime = dispSchedule.getStartTime();
							String endTime = dispSchedule.getEndTime();
							// All-day schedules show the all-day label. Otherwise characters 8-9
							// and 10-11 of the start and end values become HH:MM, so 12-character
							// values ending in 0930 and 1100 give 09:30-11:00. Shorter values make
							// substring throw, and getAllDay must be non-null.
							String timeStr = "";
							//開始終了時刻の表示設定（終日の場合の制御を含む）
							timeStr = dispSchedule.getAllDay().equals("true") ? getString(R.string.gw_schedule_allday) :
									String.format("%s-%s", startTime.substring(8, 10) + ":" + startTime.substring(10, 12), endTime.substring(8, 10) + ":" + endTime.substring(10, 12));
							time.setText(timeStr);
							//スケジュール種別
							String typeStr = dispSchedule.getType();
							if(typeStr != null) type.setText(typeStr);
							//スケジュールタイトル
							String titleStr = dispSchedule.getTitle();
							if(titleStr != null) info.setText(titleStr);
							//会社、設備の表示
							String facilityStr = dispSchedule.getFacilityNames();
							if(facilityStr != null) {
								// An empty facility name gets a top padding of 2 pixels instead of
								// 0.
								if(facilityStr.equals("")) facility.setPadding(0, 2, 0, 8);

								facility.setText(facilityStr);
							}

							//クリックリスナー設定
							child.setOnClickListener(new ScheduleClickListener(dispSchedule.getScheduleId()));
							
							//エフェクト設定
							Drawable selector = ContextCompat.getDrawable(activity, R.drawable.item_selector);
							ViewCompat.setBackground(child, selector);
							
							//子要素間の区切り
							if(i > 0) {
								// A divider goes above every drawn row whose index i is above 0,
								// so the row with index 0 has none.
								group_list.addView(createDivider(), params);
							}
							//子要素
							group_list.addView(child, params);
						}
					}
				}
				
				group_list.invalidate();
				
				//クリックリスナー設定
				LinearLayout header_layout = (LinearLayout)CommonHome.this.findViewById(R.id.home_schedule_layout);
				// Tapping the header toggles the list: a visible list is hidden with
				// view_collapse, and a hidden one is shown with view_expand.
				header_layout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						//スケジュールリスト
						LinearLayout list = (LinearLayout)CommonHome.this.findViewById(R.id.home_schedule_list);
						//スケジュールアイコン
						ImageView icon = (ImageView)CommonHome.this.findViewById(R.id.home_schedule_icon);
						int visible = View.GONE;
						int img = R.drawable.view_collapse;
						
						if(list.getVisibility() == View.VISIBLE) {
							//現在表示している場合
							visible = View.GONE;
							img = R.drawable.view_collapse;
						}
						else {
							//現在表示していない場合
							visible = View.VISIBLE;
							img = R.drawable.view_expand;
						}
						
						list.setVisibility(visible);
						icon.setImageDrawable(ContextCompat.getDrawable(activity, img));
					}
				});
			}
			else {
				//スケジュールが存在しない場合
				//スケジュール日
				title.setText("スケジュールデータが取得できませんでした。");
			}
			
			// Re-enabled on every path, failure included, so the user can retry.
			setReloadEnabled(true);
		}
		
		//共通ホーム画面描画
		@SuppressLint("InflateParams")
		private void buildHome() {
			//共通ホーム画面
			if(homeData != null && homeData.getGroupwareItemCount() != 0) {
				//データが取得できている場合
				//画面再読み込みの制御を行うため、画面スタイルを設定
				setContentView(R.layout.common_home_list);
				
				// The layout has just switched from the placeholder to the full home, which also
				// discards views from any earlier draw. The logo comes from company.png in the
				// app's private files; a missing file raises FileNotFoundException, which is
				// caught below, and no logo bitmap is set.
				try {
					//ファイルの読み込み
					FileInputStream fis = openFileInput("company.png");
					if(fis != null) {
						//ロゴ設定
						((ImageView)findViewById(R.id.logo)).setImageBitmap(BitmapFactory.decodeStream(fis));
						
						fis.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

				//メニューリスナー、再読み込みにリスナーを設定
				getLibCommon().setNaviListeners(activity, null, new View.OnClickListener() {
					// connected is cleared first so that a failed reload shows an alert over this
					// home instead of leaving it.
					@Override
					public void onClick(View v) {
						//画面再読み込み
						connected = false;
						reload();
					}
				});
		        //ログアウトにリスナーを設定
		        bindLogout();
		        //グループウェア画面への遷移を設定
		        bindGroupware();
		        //SFA画面への遷移を設定
		        bindSfa(homeData.getSfaItemCount());
		        
		        //ホーム画面に表示するタイトルのリスト
		        List<String> titleIds = new ArrayList<String>();
		        // Only ids in this list of 21 can become rows; any other menu id the server sends
		        // is skipped.
		        titleIds.add("gw_schedule");
		        titleIds.add("gw_phonememo");
		        titleIds.add("gw_report");
		        titleIds.add("gw_topic");
		        titleIds.add("gw_message");
		        titleIds.add("gw_workflow");
		        titleIds.add("gw_address");
		        titleIds.add("gw_todo");
		        titleIds.add("gw_user");
		        titleIds.add("gw_minutes");
		        titleIds.add("gw_bulletin");
				titleIds.add("sfa_report");
				titleIds.add("sfa_customer");
				titleIds.add("sfa_manager");
				titleIds.add("sfa_goods");
				titleIds.add("sfa_negotiation");
				titleIds.add("sfa_contract");
				titleIds.add("sfa_custcase");
				titleIds.add("sfa_solution");
				titleIds.add("sfa_meishi");
				titleIds.add("sfa_cockpit");
		        	
		        //お知らせのリスト
		        LinearLayout noteList = (LinearLayout)CommonHome.this.findViewById(R.id.home_note_items);
		        //項目のリスト
		        List<MenuList.MenuEntry> menuItems;
		        //項目
		        MenuList.MenuEntry menuItem = null;
		        //サブID
		        String subId = "";
		        //サブタイトル
		        String subTitle = "";
		        //未読件数
		        String unread = "";
		        //未提出件数
		        String notsubmit = "";
		        //下書件数
		        String draft = "";
		        //項目リソースID
		        int mResId = 0;
		        //状態フラグ
		        boolean stateFlag = false;
		        
		        // Pass 0 walks groupware items and pass 1 SFA items, so all groupware rows come
		        // before SFA rows. Within each pass, the same index search as the schedule list
		        // orders entries by getOrder from 0 to size-1, and only the first entry with each
		        // order value is used.
		        for(int s = 0; s < 2; s++) {
					//グループウェア製品群
					if(s == 0) menuItems = homeData.getGroupwareItems();
					//SFA製品群
					else menuItems = homeData.getSfaItems();
		        	
					for(int o = 0; o < menuItems.size(); o++) {
						menuItem = null;
						
						for(int n = 0; n < menuItems.size(); n++) {
							if(menuItems.get(n).getOrder() == o) {
								menuItem = menuItems.get(n);
								break;
							}
						}
						
			        	//項目が有り、タイトルとサブIDが存在し、サブIDがリストに含まれている場合
			        	if(menuItem != null && !menuItem.getTitle().equals("") &&
			        			!menuItem.getId().equals("") && titleIds.indexOf(menuItem.getId()) >= 0) {
			        		//サブID取得
			        		subId = menuItem.getId();
			    			//サブタイトル取得
			        		subTitle = menuItem.getTitle();
			        		//議事録がある場合
			        		if(subId.equals("gw_minutes")) stateFlag = true;
			        		
			    			//項目に割り当てるリソースIDを取得
			        		mResId = getResources().getIdentifier("icon_" + subId, "drawable", getPackageName());
			        		// getIdentifier returns 0 when no drawable named icon_<id> exists, and
			        		// such entries are skipped, although gw_minutes has already set
			        		// stateFlag by then. Empty counts become "0", which createListLine
			        		// drops, so only non-empty counts other than "0", or null counts,
			        		// produce rows.
			        		if(mResId > 0) {
			        			//リソースIDが有効の場合
				        		//未読件数
				        		unread = menuItem.getUnreadCount();
				        		if(unread != null && unread.equals("")) unread = "0";
				        		//未提出件数
				        		notsubmit = menuItem.getNotsubmitCount();
				        		if(notsubmit != null && notsubmit.equals("")) notsubmit = "0";
				        		//下書件数
				        		draft = menuItem.getDraftCount();
				        		if(draft != null && draft.equals("")) draft = "0";
				        		
			        			View view = null;
			        			
			        			//SFA報告書の場合
			        			if(subId.equals("sfa_report")) {
			        				//未提出
			        				view = createListLine(subId, subTitle, notsubmit, mResId, "2");
			        				// The three report rows are added in not-submitted, draft,
			        				// unread order, each only if its count passes createListLine's
			        				// check.
			        				if(view != null) noteList.addView(view);
			        				//下書き
			        				view = createListLine(subId, subTitle, draft, mResId, "0");
			        				if(view != null) noteList.addView(view);
			        				//未確認
			        				view = createListLine(subId, subTitle, unread, mResId, "1");
			        				if(view != null) noteList.addView(view);
			        			}
			        			//上記以外の場合
			        			else {
			        				view = createListLine(subId, subTitle, unread, mResId, "");
			        				if(view != null) noteList.addView(view);
			        			}
			        		}
			        	}
					}
		        }
		        
		        //状態フラグ設定
		        getLibCommon().setStateFlag(stateFlag);
				
				//リストが存在しない場合
				if(noteList.getChildCount() == 0) {
				    //リストが空の場合のマージン
				    int padding_margin = 8;
					
					// When no row was added, a no-notice text and a divider fill the list so that
					// it is not blank.
					TextView child = new TextView(activity);
					
					child.setBackgroundColor(Color.WHITE);
					
					child.setTextSize(20);
					child.setTextColor(ResourcesCompat.getColor(getResources(), R.color.black, null));
					child.setPadding(padding_margin, padding_margin, 0, padding_margin);
					child.setText(getString(R.string.common_no_notice));
					
					noteList.addView(child);
					
					TextView divider = new TextView(activity);
					
					divider.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.list_divider, null));
					divider.setWidth(HorizontalScrollView.LayoutParams.MATCH_PARENT);
					divider.setHeight(1);
					
					noteList.addView(divider);
				}
				
				noteList.invalidate();
				
				//モード設定
				String mode = getLibCommon().getUserInfo("APPMODE", activity);
				//ヘルプリスト
				LinearLayout helpList = (LinearLayout)CommonHome.this.findViewById(R.id.home_help_items);
				//ヘルプテキスト
				String houseKeepingTxt = activity.getString(R.string.help);
				//公式パッケージかつモードがデモ以外の場合
				if(getLibCommon().isOfficialPackage() && !mode.equals("demo")) {
					//ヘルプ項目ビュー
					helpList.addView(createListLine("help", houseKeepingTxt, null, R.drawable.icon_menu_help, ""));
				}
				else {
					//ヘルプエリア
					Group helpArea = (Group)CommonHome.this.findViewById(R.id.home_help_area);
					// Outside an official package, or in demo mode, the whole help area is hidden
					// instead of getting a row.
					helpArea.setVisibility(View.GONE);
				}
				
				//スケジュール取得
				fetchSchedule(homeData.getToday());
			}
			else {
				//データが取得できていない場合
				getLibCommon().showErrorPage(activity, getLibCommon().getResultCode(),
						CommonHome.this.getText(R.string.emsg_0004).toString(), message);
			}
		}
		
		//再読み込みボタンの有効化
		private void setReloadEnabled(boolean enabled) {
			//再読み込みフラグ
			this.reloadEnabled = enabled;
			//再読み込みボタン
			ImageView reloadIcon = (ImageView)activity.findViewById(R.id.navi_reload);
			
			//再読み込みボタンの制御
			reloadIcon.setEnabled(enabled);
		}
		
		//
		//ゲッター
		//
		//アクティビティ
		private Activity getActivity() {
			return this.activity;
		}
		//共通ホーム画面データの取得
		private MenuList getHomeData() {
			return this.homeData;
		}
		//スケジュールデータの取得
		private ScheduleResponse getScheduleData() {
			return this.scheduleData;
		}
		
		//
		//リスナー定義群
		//
		//リスト項目
		private class ListItemClickListener implements OnClickListener {
	        private String itemKey;
	        private String todo; 
	       
	        private ListItemClickListener(String itemKey, String todo) {
	            this.itemKey = itemKey;
	            this.todo = todo;
	        }
	   
	        private ListItemClickListener(String itemKey) {
	            this.itemKey = itemKey;
	        }

			@Override
			public void onClick(View v) {
				Intent intent = null;
				
				// Each listed id opens its list screen with request code 0 and true as the last
				// argument. A few add flag extras, and gw_schedule passes today from homeData.
				switch(itemKey) {
					case "gw_schedule":
					//スケジュール
					intent = new Intent(CommonHome.this, GwScheduleList.class);
					intent.putExtra("Today", getHomeData().getToday());
					
					getLibCommon().startActivityForResultChecked(getActivity(), intent, 0, true);
					break;
					
					case "gw_phonememo":
					//電話メモ
					intent = new Intent(CommonHome.this, GwPhoneMemoList.class);
					
					getLibCommon().startActivityForResultChecked(getActivity(), intent, 0, true);
					break;
					
					case "gw_report":
					//日報連絡
					intent = new Intent(CommonHome.this, GwReportList.class);
					intent.putExtra("isReportStatus", true);
					
					getLibCommon().startActivityForResultChecked(getActivity(), intent, 0, true);
					break;
					
					case "gw_topic":
					//トピック
					intent = new Intent(CommonHome.this, GwTopicList.class);
					
					getLibCommon().startActivityForResultChecked(getActivity(), intent, 0, true);
					break;
					
					case "gw_message":
					//メッセージ
					intent = new Intent(CommonHome.this, GwMessageList.class);
					intent.putExtra("isStatus", true);
					
					getLibCommon().startActivityForResultChecked(getActivity(), intent, 0, true);
					break;
					
					case "gw_workflow":
					//ワークフロー
					intent = new Intent(CommonHome.this, GwWorkFlowList.class);
					
					getLibCommon().startActivityForResultChecked(getActivity(), intent, 0, true);
					break;
					
					case "gw_address":
					//アドレス帳
					intent = new Intent(CommonHome.this, GwAddressList.class);
					
					getLibCommon().startActivityForResultChecked(getActivity(), intent, 0, true);
					break;
					
					case "gw_todo":
					//ToDo
					intent = new Intent(CommonHome.this, GwTodoList.class);
					
					getLibCommon().startActivityForResultChecked(getActivity(), intent, 0, true);
					break;
					
					case "gw_user":
					//ユーザ
					intent = new Intent(CommonHome.this, GwUserList.class);
					
					getLibCommon().startActivityForResultChecked(getActivity(), intent, 0, true);
					break;
					
					case "gw_minutes":
					//議事録
					intent = new Intent(CommonHome.this, GwMinutesList.class);
					
					getLibCommon().startActivityForResultChecked(getActivity(), intent, 0, true);
					break;
					
					case "gw_bulletin":
					//掲示板
					intent = new Intent(CommonHome.this, GwBulletinList.class);
					intent.putExtra("isBulletinStatus", true);
					
					getLibCommon().startActivityForResultChecked(getActivity(), intent, 0, true);
					break;
	
					
					case "sfa_custcase":
					//案件・報告書
					intent = new Intent(CommonHome.this, SfaCustCaseList.class);
					
					getLibCommon().startActivityForResultChecked(getActivity(), intent, 0, true);
					break;
					
					case "sfa_customer":
					//取引先
					intent = new Intent(CommonHome.this, SfaCustomerList.class);
					
					getLibCommon().startActivityForResultChecked(getActivity(), intent, 0, true);
					break;
					
					case "sfa_goods":
					//商材
					intent = new Intent(CommonHome.this, SfaGoodsList.class);
					
					getLibCommon().startActivityForResultChecked(getActivity(), intent, 0, true);
					break;
					
					case "sfa_manager":
					//部下
					intent = new Intent(CommonHome.this, SfaManagerList.class);
					
					getLibCommon().startActivityForResultChecked(getActivity(), intent, 0, true);
					break;
					
					case "sfa_negotiation":
					//商談
					intent = new Intent(CommonHome.this, SfaNegotiationList.class);
					
					getLibCommon().startActivityForResultChecked(getActivity(), intent, 0, true);
					break;
					
					case "sfa_contract":
					//契約
					intent = new Intent(CommonHome.this, SfaContractList.class);
					
					getLibCommon().startActivityForResultChecked(getActivity(), intent, 0, true);
					break;
	
					case "sfa_solution":
					//導入事例
					intent = new Intent(CommonHome.this, SfaSolutionList.class);
					
					getLibCommon().startActivityForResultChecked(getActivity(), intent, 0, true);
					break;
					
					case "sfa_cockpit":
					//コックピット
					intent = new Intent(CommonHome.this, SfaCockpitList.class);
					
					getLibCommon().startActivityForResultChecked(getActivity(), intent, 0, true);
					break;
					
					case "sfa_report":
					//報告書
					intent = new Intent(CommonHome.this, SfaReportList.class);
					intent.putExtra("target", todo);
					intent.putExtra("isTarget", true);
					
					getLibCommon().startActivityForResultChecked(getActivity(), intent, 0, true);
					break;
				}
			}
	    }
		
		//スケジュール項目
		private class ScheduleClickListener implements OnClickListener {
	        private String scheduleId;
	       
	        private ScheduleClickListener(String scheduleId) {
	            this.scheduleId = scheduleId;
	        }

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CommonHome.this, GwScheduleView.class);
				intent.putExtra("ScheduleId", scheduleId);
				// The XML for this schedule is taken from scheduleData by id when the row is
				// tapped, and Today comes from the schedule response rather than from the menu
				// data.
				intent.putExtra("Xml", getScheduleData().getScheduleById(scheduleId));
				intent.putExtra("Today", getScheduleData().getToday());
				
				getLibCommon().startActivityForResultChecked(getActivity(), intent, 0, false);
			}
		}
	}
	
	//
	//共通定義群
	//
	//データ読み込みタスクのゲッター
	private DataLoadTask getLoadTask() {
		return this.loadTask;
	}
	//データ読み込みタスクのセッター
	private void setLoadTask(DataLoadTask loadTask) {
		this.loadTask = loadTask;
	}
	//スケジュールデータ取得タスクのゲッター
	private DailyReportTask getDailyTask() {
		return this.dailyTask;
	}
	//スケジュールデータ取得タスクのセッター
	private void setDailyTask(DailyReportTask dailyTask) {
		this.dailyTask = dailyTask;
	}
	
	//初回読み込み中かどうか
	private boolean isConnected() {
		return this.connected;
	}
	
	//共通ライブラリ
	public static LoginSession getLibCommon() {
		// Static accessor, so other classes can read the session this screen last stored.
		return libCommon;
	}
	//通信情報
	public static PageInfo getServerInfo() {
		return serverInfo;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // requestWindowFeature has to come before setContentView; the platform throws when a
	    // feature is requested after content is added.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Placeholder layout until buildHome sets the home layout after a successful load.
		setContentView(R.layout.noview);
		
		//共通ライブラリ
		libCommon = (LoginSession) getIntent().getSerializableExtra("LibCommon");
		//通信情報
		if(serverInfo == null) serverInfo = new PageInfo(0, 0, 0);
		//ホーム画面描画制御
		if(homeController == null) homeController = new HomeController(this);
		
		// Without a session the user goes straight to login; otherwise reload runs its own
		// logged-out check before the first load. connected is still true at this point, so a
		// failed first load returns to login.
		if(libCommon == null) {
			//ログインがまだの場合
			homeController.showLogin(getText(R.string.emsg_0002).toString());
		}
		else {
			//ログイン時の認証エラーの確認
			homeController.reload();
		}
	}
	
	//項目選択時の処理（Activity戻り時）
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		//変数
		boolean logoutFlag = false;
		String errMsg = "";

		// Every return from a launched screen ends in either login or a full reload, even when no
		// intent comes back.
		if(intent != null) {
			//共通ライブラリ
			LoginSession lcmn = ((LoginSession)intent.getSerializableExtra("LibCommon"));
			// A returning screen may send an updated session; a null one keeps the current
			// session.
			if(lcmn != null) libCommon = lcmn;
			//エラーメッセージ
			if(intent.getCharSequenceExtra("ErrorMsg") != null) errMsg = intent.getCharSequenceExtra("ErrorMsg").toString();
			//ログアウトフラグ
			logoutFlag = intent.getBooleanExtra("LogoutFlag", false);

			//登録・保存からの場合
			if(intent.getCharSequenceExtra("resultMessage") != null) {
				//メッセージのトーストを表示
				Toast toast = Toast.makeText(this, intent.getCharSequenceExtra("resultMessage").toString(), Toast.LENGTH_SHORT);
				toast.show();
			}
		}
		
		if(homeController != null) {
			// LogoutFlag true goes to login with the returned message; anything else clears
			// connected and reloads, so a failed reload shows an alert over the current home.
			if(logoutFlag) {
				//ログアウトの場合
				homeController.showLogin(errMsg);
			}
			else {
				//上記以外の場合
				connected = false;
				homeController.reload();
			}
		}
	}

	//メニューからの処理
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    super.onCreateOptionsMenu(menu);
	    //メニューリソースファイルを呼び出す
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.basis, menu);
	    return true;
	}
	
	//メニューのアイコンタップ時の処理
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			//更新
			case R.id.menu_reload:
		    	// Menu reload is ignored while reloadEnabled is false, that is, from fetchSchedule
		    	// until showSchedule finishes.
		    	if(homeController != null) {
		    		//画面更新が有効な場合
		    		if(homeController.isReloadAllowed()) {
						connected = false;
		    			homeController.reload();
		    		}
		    	}
				break;
			//ログアウト
			case R.id.menu_logout:
				if(homeController != null) {
			        //ログアウト
		            //Cookie保存クリア		
				    libCommon.saveSsoCookie(homeController.getActivity(), "");
		            //Domain保存クリア
				    libCommon.saveSsoDomain(homeController.getActivity(), "");
				    
					homeController.showLogin("");
				}
				break;
		}

		// true is returned for every item, whether it was handled or not.
		return true;
	}
	
	//戻るボタンの処理
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back cancels both tasks before the default handling, so a load cancelled here closes its
		// dialog through onCancelled and never reaches buildHome.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			//GW共通ホーム画面のデータ読み込みデータの取得をキャンセル
			if(loadTask != null) loadTask.cancel(true);
			loadTask = null;
			
			//スケジュールデータ取得をキャンセル
			if(dailyTask != null) dailyTask.cancel(true);
			dailyTask = null;
		}
		return super.onKeyDown(keyCode, event);
	}
}
