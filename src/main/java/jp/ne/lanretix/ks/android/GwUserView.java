/*
 * Shows one user's profile. onCreate takes a session object, a user id and profile XML from the
 * launching intent, parses the XML through UserDetailController and fills the gw_user_view layout.
 * A reload, from the menu or the second navigation listener, goes through loadDetail, which starts
 * a UserDetailLoader. The loader's background step posts user_id to the detail URL and hands the
 * stream to readResponse, and onPostExecute routes the returned code through handleResultCode
 * before rendering again. The session, connection and user id are static, so every instance of
 * this activity shares them, and a child activity that returns a session replaces the stored one.
 */
package jp.ne.lanretix.ks.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import app.form.ImageLoader;
import app.form.LoginSession;
import app.form.XmlParser;
import page.PageInfo;
import popup.PopupHelper;
import app.event.ProgressDialog;
import app.xml.UserProfile;

/**
 *   ユーザー詳細表示
 */
public class GwUserView extends Activity {
	/**
	 * Holds the parsed profile and load state for one activity, and does the parsing, result-code
	 * handling and view binding. The loader calls readResponse from its background thread and the
	 * other methods from the UI thread.
	 */
	private class UserDetailController {
		private Activity activity;
		private String detailUrl = "";
		/**
		 * Error text that renderUserView shows when userData is null. readResponse resets it to
		 * msg_data_default, then replaces it with the server's message for codes 9, 2, 10 and 7.
		 */
		private String message = "";
		/**
		 * Null means the last response carried an error message instead of a profile; readResponse
		 * sets it to null for codes 9, 2 and 10.
		 */
		private UserProfile userData = null;
		private boolean ready = true;
		private ImageLoader imageLoader = null;

		/**
		 * Sets a default result before anything else runs, so finishing without another result
		 * reports RESULT_CANCELED, no logout and the current session to the caller.
		 */
		private UserDetailController(Activity activity) {
			this.activity = activity;
			Intent data = new Intent();
			data.putExtra("LogoutFlag", false);
			data.putExtra("ErrorMsg", "");
			data.putExtra("LibCommon", getLibCommon());
			
			activity.setResult(Activity.RESULT_CANCELED, data);
		}

		/**
		 * If isLoggedOut returns nonzero, ready is restored and the logout path runs with an empty
		 * message. Otherwise any earlier loader is cancelled and replaced, so loadTask only ever
		 * holds the newest task.
		 */
		private void loadDetail() {
			// ready blocks a second load while one is in flight; it is set back to true when the
			// load ends, whatever its result.
			if (!ready) {return;}
			ready = false;

			if (getLibCommon().isLoggedOut(activity) != 0) {
				ready = true;
				showErrorAndFinish("");
			} else {
				if (getLoadTask() != null) {
					getLoadTask().cancel(true);
				}
				setLoadTask(null);
				detailUrl = getLibCommon().buildUrl(activity.getText(R.string.url_gw_user_detail).toString());
				setLoadTask(new UserDetailLoader(activity, detailUrl));
				getLoadTask().execute();
			}
		}

		/**
		 * Clears all stored session data, then passes em to setLogoutResult. Without a session it
		 * only finishes.
		 */
		private void showErrorAndFinish(String em) {
			if (getLibCommon() == null) {
				LoginSession.setLogoutResult(activity, null, em);
				return;
			}
			getLibCommon().clearAllSessionData(activity);
			getLibCommon().setLogoutResult(activity, getLibCommon(), em);
		}

		/**
		 * Runs after parseXmlText in onCreate, or after handleResultCode returns true. A null
		 * userData shows an error page with message and reports 4 to onLoginResult instead of
		 * drawing the profile. Otherwise the profile layout replaces the noview placeholder that
		 * onCreate set.
		 */
		private void renderUserView() {
			if (userData == null) {
				getLibCommon().showErrorPage(activity, getLibCommon().getResultCode(), "メンバー一覧", message);
				getLibCommon().onLoginResult(4, "データ取得エラー", message);
			} else {
				activity.setContentView(R.layout.gw_user_view);

				// An empty display title falls back to the gw_user_view_title resource.
				String title = userData.getDisplayTitle();
				if (title.equals("")) {
					title = getString(R.string.gw_user_view_title);
				}
				getLibCommon().setNaviContents(activity, BitmapFactory.decodeResource(getResources(), R.drawable.icon_gw_user), title, 0);

				// The first listener returns to GwHome and clears the activities above it; the
				// second reloads this profile.
				getLibCommon().setNaviListeners(activity,
					new View.OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent(GwUserView.this, GwHome.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							getLibCommon().startActivityForResultChecked(UserDetailController.this.activity, intent, Activity.RESULT_CANCELED, true);
						}
					}, 
					new View.OnClickListener() {
						public void onClick(View v) {
							UserDetailController.this.loadDetail();
						}
					} 
				);

				setupBackButton();

				bindUserFields();

				// The photo flag is compared as the string "true". Only then is the image fetched
				// asynchronously for getTargetUserId(). Otherwise bindUserFields has already set the
				// placeholder.
				if (userData.getHasPhoto().equals("true")) {
					ImageView imageView = (ImageView) activity.findViewById(R.id.gw_user_view_img);

					String url = getLibCommon().buildUrl(activity.getText(R.string.url_common_getuserimage).toString());
					Map<String, String> headers = getLibCommon().buildHeaders(activity);
			    	Map<String, String> versionParams = getLibCommon().getVersionParams();

					imageLoader = new ImageLoader(
						new ArrayList<String>(Collections.singletonList(getTargetUserId())),
						new ArrayList<ImageView>(Collections.singletonList(imageView)),
						activity,
						url,
						headers,
						versionParams
					);
					imageLoader.loadImages();
				}

				// Only this branch resets ready itself; after a load, onPostExecute has already
				// reset it before calling in.
				ready = true;
			}
		}

		/**
		 * Finishing here keeps whatever result was set last, by default the one from the
		 * constructor.
		 */
		private void setupBackButton() {
			((Button) activity.findViewById(R.id.button_back)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					GwUserView.this.finish();
				}
			});
		}

		/**
		 * Needs setContentView(gw_user_view) to have run first, since every view is looked up in
		 * that layout. The self-introduction and PC mail fields get a PopupHelper that holds the
		 * session; the phone numbers and mobile mail get one without it.
		 */
		private void bindUserFields() {
			PopupHelper ph = new PopupHelper(activity, getLibCommon());

			ImageView iv = (ImageView) activity.findViewById(R.id.gw_user_view_img);
			if (!userData.getHasPhoto().equals("true")) {
				iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.member_noimage));
			}

			TextView tv = (TextView) activity.findViewById(R.id.gw_user_view_self_introduction);
			tv.setText(userData.getSelfIntroduction());
			tv.setAutoLinkMask(Linkify.EMAIL_ADDRESSES | Linkify.WEB_URLS);
			ph.setText(userData.getSelfIntroduction());
			ph.applyTo(tv);

			((TextView) activity.findViewById(R.id.gw_user_view_name)).setText(userData.getName());
			((TextView) activity.findViewById(R.id.gw_user_view_kana)).setText(userData.getKana());

			iv = (ImageView) activity.findViewById(R.id.gw_user_view_icon_message);
			// Opens message composition with this user's id and name preselected.
			iv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(GwUserView.this, GwMessageNew.class);
					intent.putExtra("SelectId", userData.getUserId());
					intent.putExtra("SelectName", userData.getName());
					getLibCommon().startActivityForResultChecked(UserDetailController.this.activity, intent, Activity.RESULT_CANCELED, true);
				}
			});

			((TextView) activity.findViewById(R.id.gw_user_view_employee_id)).setText(userData.getEmployeeId());

			tv = (TextView) activity.findViewById(R.id.gw_user_view_phone_number);
			ph = new PopupHelper(activity);
			ph.setText(userData.getPhoneNumber());
			ph.applyTo(tv);

			tv = (TextView) activity.findViewById(R.id.gw_user_view_mobile_phone_number);
			ph = new PopupHelper(activity);
			ph.setText(userData.getKeitaiNumber());
			ph.applyTo(tv);

			String extension = userData.getExtension();
			((TextView) activity.findViewById(R.id.gw_user_view_extension)).setText(extension);

			tv = (TextView) activity.findViewById(R.id.gw_user_view_pc_mail_address);
			tv.setAutoLinkMask(Linkify.EMAIL_ADDRESSES | Linkify.WEB_URLS);
			ph = new PopupHelper(activity, getLibCommon());
			ph.setText(userData.getPcMailAddress());
			ph.applyTo(tv);

			// The mobile mail row stays visible only when the flag is exactly the string "true";
			// otherwise the whole row is removed from layout.
			if (userData.getKeitaiMailFlag().equals("true")) {
				tv = (TextView) activity.findViewById(R.id.gw_user_view_mobile_mail_address);
				ph = new PopupHelper(activity);
				ph.setText(userData.getKeitaiMailAddress());
				ph.applyTo(tv);
			} else {
				TableRow tr = (TableRow) activity.findViewById(R.id.gw_user_view_mobile_mail_address_layout);
				tr.setVisibility(View.GONE);
			}

			((TextView) activity.findViewById(R.id.gw_user_view_company_name)).setText(userData.getCompanyName());
			((TextView) activity.findViewById(R.id.gw_user_view_department)).setText(userData.getDepartment());
			((TextView) activity.findViewById(R.id.gw_user_view_position)).setText(userData.getPosition());
		}

		/**
		 * Starts from the code that mapResultCode derives from the session's last result code,
		 * with a fresh empty profile and the default message. Example: a mapped code 7 parses only
		 * the message, keeps the empty profile and returns 7, which handleResultCode turns into
		 * showErrorAndFinish(message). A default code whose XML fails parseStream returns -1.
		 */
		private int readResponse(InputStream xml) {
			int resultCode = getLibCommon().mapResultCode(activity, getLibCommon().getResultCode());
			XmlParser xmlParser;
			userData = new UserProfile();
			message = activity.getText(R.string.msg_data_default).toString();

			if (xml != null) {
				// these result codes carry a message instead of profile data
				switch (resultCode) {
				// Example: code 9 nulls userData, handleResultCode's default case returns true,
				// and renderUserView then shows the decoded message on an error page.
				case 9:
				case 2:
				case 10:
					userData = null;
					xmlParser = new XmlParser();
					message = getLibCommon().urlDecode(xmlParser.parseText(xml, "UTF-8", "result", "message"));
					break;
				case 7:
					xmlParser = new XmlParser();
					message = getLibCommon().urlDecode(xmlParser.parseText(xml, "UTF-8", "result", "message"));
					break;
				default:
					if (!userData.parseStream(getLibCommon(), xml)) {resultCode = -1;}
					break;
				}
			} else {
				// With no stream at all, -1 leads handleResultCode to the emsg_1001 error page.
				resultCode = -1;
			}

			// The stream is closed here whether or not parsing succeeded, so callers must not read
			// it afterwards.
			try {
				if (xml != null) {
					xml.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			return resultCode;
		}

		/**
		 * Parses the XML passed in the intent. On null input or a failed parse it returns false,
		 * and onCreate then renders nothing.
		 */
		private boolean parseXmlText(String xmlString) {
			if (xmlString == null) {return false;}
			userData = new UserProfile();
			if (!userData.parseString(getLibCommon(), xmlString)) {return false;}

			return true;
		}

		/**
		 * A true result means renderUserView should run. Codes -1 and 8 show error pages with
		 * fixed messages, and 7 and 4 take the logout path. Code 2 and all other codes return
		 * true, so 2 reaches renderUserView with a null userData and shows the server's message.
		 */
		private boolean handleResultCode(int resultCode) {
			switch (resultCode) {
			case -1:
				getLibCommon().showErrorPage(activity, getLibCommon().getResultCode(), GwUserView.this.getText(R.string.emsg_0000).toString(), GwUserView.this.getText(R.string.emsg_1001).toString());
				return false;
			case 8:
				getLibCommon().showErrorPage(activity, getLibCommon().getResultCode(), GwUserView.this.getText(R.string.emsg_0000).toString(), GwUserView.this.getText(R.string.emsg_1000).toString());
				return false;
			case 2:
				return true;
			case 7:
				showErrorAndFinish(message);
				return false;
			case 4:
				showErrorAndFinish(GwUserView.this.getText(R.string.emsg_0002).toString());
				return false;
			default:
				return true;
			}
		}
	}

	/**
	 * Fetches the profile for getTargetUserId off the UI thread, with a ProgressDialog shown from
	 * onPreExecute until the result or a cancellation. active turns false in onCancelled so that
	 * onPostExecute does nothing after a cancel.
	 */
	@SuppressLint("StaticFieldLeak")
	private class UserDetailLoader extends AsyncTask<String, Integer, Integer> {
		private Activity activity;
		private String url;
		private ProgressDialog progressDialog = null;
		private boolean active = true;

		private UserDetailLoader(Activity activity, String url) {
			this.activity = activity;
			this.url = url;
		}

		@Override
		protected Integer doInBackground(String... urls) {
			LinkedHashMap<String, String> requestParams = new LinkedHashMap<String, String>();
			// The target id is the only request parameter; the URL comes from the constructor's
			// field.
			requestParams.put("user_id", getTargetUserId());

			InputStream xml = getLibCommon().fetchStreamWithRetry(activity, getConnection(), url, requestParams, 3);
			// -1 remains when no controller exists, which handleResultCode treats as a generic
			// failure.
			int s = -1;
			if (getViewController() != null) {
				s = getViewController().readResponse(xml);
			}

			// The shared static connection is disconnected after every fetch, whatever
			// readResponse returned.
			getConnection().disconnect();
			return s;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (active) {
				if (getViewController() != null) {
					// ready is reset before handleResultCode so that a later reload is still
					// possible after the error and logout paths.
					getViewController().ready = true;
					if (getViewController().handleResultCode(result)) {
						getViewController().renderUserView();
					}
				}

				if (progressDialog != null){
					progressDialog.dismiss();
				}
			}
		}

		@Override
		protected void onCancelled() {
			// Reached through cancel(true) from loadDetail or cancelLoadTask; it frees the
			// controller for the next load and closes the dialog.
			active = false;
			if (getViewController() != null) {
				getViewController().ready = true;
			}
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage(GwUserView.this.getText(R.string.msg_nowloading).toString());
			progressDialog.show();
		}

	}

	/**
	 * Static, so shared by all instances. libCommon is replaced in onCreate and onActivityResult,
	 * connection is created once, and userId holds the id from the latest onCreate.
	 */
	private static LoginSession libCommon;
	private static PageInfo connection;
	private static String userId = "";

	private UserDetailLoader loadTask = null;
	private UserDetailController viewController = null;

	private UserDetailLoader getLoadTask() {
		return loadTask;
	}

	private UserDetailController getViewController() {
		return viewController;
	}

	private void setLoadTask(UserDetailLoader task) {
		loadTask = task;
	}

	private static LoginSession getLibCommon() {
		return libCommon;
	}

	private static PageInfo getConnection() {
		return connection;
	}

	private static String getTargetUserId() {
		return userId;
	}

	private void cancelLoadTask() {
		if (loadTask != null) {
			loadTask.cancel(true);
		}
		loadTask = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String errorMessage = "";
		boolean logoutFlag = false;

		if (data != null) {
			Object obj = data.getSerializableExtra("LibCommon");
			if (obj != null) {
				libCommon = (LoginSession) obj;
			}

			if (data.getCharSequenceExtra("ErrorMsg") != null) {
				errorMessage = data.getCharSequenceExtra("ErrorMsg").toString();
			}

			logoutFlag = data.getBooleanExtra("LogoutFlag", false);

			if (data.getCharSequenceExtra("resultMessage") != null) {
				Toast.makeText(this, data.getCharSequenceExtra("resultMessage").toString(), Toast.LENGTH_SHORT).show();
			}
		}
		if (viewController != null && logoutFlag) {
			viewController.showErrorAndFinish(errorMessage);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.noview);

		Intent intent = getIntent();
		libCommon = (LoginSession) intent.getSerializableExtra("LibCommon");
		// The connection is created only when none exists yet and is then reused by later
		// instances.
		if (connection == null) {
			connection = new PageInfo(0,0,0);
		}

		userId = intent.getStringExtra("UserId");
		if (userId == null) {
			userId = "";
		}

		String xml = intent.getStringExtra("Xml");

		// The controller is created only after libCommon is set, because its constructor stores
		// the session in the default result.
		if (viewController == null) {
			viewController = new UserDetailController(this);
		}
		if (libCommon == null || xml == null || xml.equals("")) {
			viewController.showErrorAndFinish(getText(R.string.emsg_0002).toString());
		} else {
			if (viewController.parseXmlText(xml)) {
				viewController.renderUserView();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.basis, menu);

		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			cancelLoadTask();
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_logout:
			if (viewController != null) {
				libCommon.saveSsoCookie(viewController.activity, "");
				libCommon.saveSsoDomain(viewController.activity, "");
				viewController.showErrorAndFinish("");
			}
			break;
		case R.id.menu_reload:
			if (viewController != null) {
				viewController.loadDetail();
			}
			break;
		default:
			break;
		}
		return true;
	}
}
