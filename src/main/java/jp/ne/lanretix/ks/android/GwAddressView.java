/*
 * Shows one address book entry from XML handed over in the launching intent, lets the user open it
 * for editing or delete it on the server, and passes the outcome back to the caller as an activity
 * result. The session, the connection and the entry id sit in static fields, so the controller and
 * both background tasks read the same values. onCreate parses the intent XML and renders it. A
 * reload goes through load(), which starts LoadAddressTask; that task parses the reply in the
 * background, then runs handleErrorCode and renderView on the UI thread. Delete asks for
 * confirmation, runs DeleteAddressTask, and closes the screen with RESULT_OK only when the server
 * result maps to 0.
 */
package jp.ne.lanretix.ks.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;

import app.event.ProgressDialog;

import app.form.LoginSession;
import app.form.XmlParser;

import page.PageInfo;

import popup.PopupHelper;

import app.xml.AddressEntryParser;

/*
 * アドレス帳 | 詳細画面
 */
public class GwAddressView extends Activity {

	/**
	 * Static, so the nested tasks and any later instance of this screen share one session;
	 * onActivityResult replaces it with a non-null session sent back from a child screen.
	 */
	public static LoginSession libCommon;
	/**
	 * Created lazily in onCreate and kept across instances; both tasks pass it to
	 * fetchStreamWithRetry and disconnect it when they are done.
	 */
	public static PageInfo connection;
	/**
	 * Both tasks send this as the address_id form value. onCreate takes it from the intent,
	 * turning null into an empty string, and parseXml then overwrites it with the id of the parsed
	 * entry.
	 */
	public static String addressId = "";

	/**
	 * Kept so that the back key, a reload or a new delete can cancel the earlier request before
	 * another one starts.
	 */
	public LoadAddressTask detailTask = null;
	public DeleteAddressTask deleteTask = null;

	public AddressViewController viewController = null;


	/**
	 * Handles the return from the edit or home screen, both started with request code 0. If the
	 * child reports a logout, the logout path runs with the child's message. Otherwise a RESULT_OK
	 * from the child is forwarded upward with its resultMessage and this screen closes. Any other
	 * result leaves the screen open and the default result unchanged.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		boolean logoutFlag = false;
		String errorMsg = "";
		String resultMessage = "";

		if (data != null) {
			LoginSession tempLib = (LoginSession)data.getSerializableExtra("LibCommon");
			// A child that returns no session leaves the current one in place.
			if (tempLib != null) {
				libCommon = tempLib;
			}
			// Missing extras fall back to empty strings, and LogoutFlag falls back to false.
			errorMsg = (data.getCharSequenceExtra("ErrorMsg") != null) ? data.getCharSequenceExtra("ErrorMsg").toString() : "";
			logoutFlag = data.getBooleanExtra("LogoutFlag", false);
			resultMessage = (data.getCharSequenceExtra("resultMessage") != null) ? data.getCharSequenceExtra("resultMessage").toString() : "";
		}
		if (viewController != null) {
			if (logoutFlag) {
				viewController.showErrorMessage(errorMsg);
			} else {
				if (resultCode == RESULT_OK) {
					Intent intent = new Intent();
					intent.putExtra("LogoutFlag", false);
					intent.putExtra("ErrorMsg", "");
					intent.putExtra("LibCommon", libCommon);
					intent.putExtra("resultMessage", resultMessage);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		}		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before any content is set, so it comes before the
		// placeholder layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.noview);

		Intent intent = getIntent();
		libCommon = (LoginSession)intent.getSerializableExtra("LibCommon");
		if (connection == null) {
			connection = new PageInfo(0, 0, 0);
		}

		addressId = intent.getStringExtra("AddressId");
		if (addressId == null) {
			addressId = "";
		}

		String xml = intent.getStringExtra("Xml");
		if (viewController == null) {
			viewController = new AddressViewController(this);
		}
		// A missing session or empty XML takes the logout path with emsg_0002 and never renders.
		// If parseXml returns false, nothing is rendered either and the blank noview layout stays
		// on screen.
		if (libCommon == null || xml == null || xml.equals("")) {
			viewController.showErrorMessage(getText(R.string.emsg_0002).toString());
		} else {
			if (viewController.parseXml(xml)) {
				viewController.renderView();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.basis, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Both tasks are cancelled with interruption and their references cleared. The key still
		// goes to super, so the activity closes as usual, carrying the result set earlier.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (detailTask != null) {
				detailTask.cancel(true);
			}
			detailTask = null;
			if (deleteTask != null) {
				deleteTask.cancel(true);
			}
			deleteTask = null;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Logout blanks the stored SSO cookie and domain, then takes the logout path with an empty
		// message. Reload runs load(). Returning true consumes every menu event, including items
		// that are not handled here.
		switch (item.getItemId()) {
			case R.id.menu_logout:
				if (viewController != null) {
					libCommon.saveSsoCookie(viewController.activity, "");
					libCommon.saveSsoDomain(viewController.activity, "");
					viewController.showErrorMessage("");
				}
				break;

			case R.id.menu_reload:
				if (viewController != null) {
					viewController.load();
				}
				break;
		}
		return true;
	}

	/**
	 * Holds the parsed entry, the last server message and the load gate, and converts parse and
	 * result codes into either a rendered view or an error or logout outcome.
	 */
	public class AddressViewController {

		public Activity activity;
		public String url = "";
		public String message = "";
		public AddressEntryParser details = null;
		/**
		 * Gate for load(): load() runs only while this is true and sets it to false, and
		 * renderView sets it back to true.
		 */
		public boolean loading = true;

		/**
		 * Sets a default RESULT_CANCELED result carrying the session and a false LogoutFlag.
		 * Leaving through back or the back button without acting still returns the session.
		 * onCreate assigns libCommon before it builds the controller, so the current session is
		 * the one stored here.
		 */
		public AddressViewController(Activity owner) {
			activity = owner;

			Intent data = new Intent();
			data.putExtra("LogoutFlag", false);
			data.putExtra("ErrorMsg", "");
			data.putExtra("LibCommon", libCommon);
			activity.setResult(RESULT_CANCELED, data);
		}

		public final void bindBackButton() {
			Button button = (Button)activity.findViewById(R.id.button_back);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}

		/**
		 * Only the exact string "true" enables delete; any other value hides the button. When OK
		 * is pressed, any running delete is cancelled first, so only one delete request is active.
		 */
		public final void bindDeleteButton(String deleteFlag) {
			Button button = (Button)activity.findViewById(R.id.button_delete);
			if (deleteFlag.equals("true")) {
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AlertDialog.Builder ad = new AlertDialog.Builder(activity);
						ad.setTitle(activity.getText(R.string.common_confirm).toString());
						ad.setMessage(activity.getText(R.string.msg_confirm_delete).toString());
						ad.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int w) {
								if (deleteTask != null) {
									deleteTask.cancel(true);
								}
								deleteTask = null;
								url = libCommon.buildUrl(activity.getText(R.string.url_gw_address_delete).toString());
								deleteTask = new DeleteAddressTask(activity, url);
								deleteTask.execute();
							}
						});
						ad.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int w) {
							}
						});
						ad.create().show();
					}
				});
			} else {
				button.setVisibility(View.GONE);
			}
		}

		public final void bindEditButton(String editFlag) {
			Button button = (Button)activity.findViewById(R.id.button_edit);
			// Same rule as delete. The edit screen is started with request code 0, and its result
			// comes back through onActivityResult.
			if (editFlag.equals("true")) {
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(GwAddressView.this, GwAddressEdit.class);
						intent.putExtra("AddressId", addressId);
						libCommon.startActivityForResultChecked(activity, intent, 0, true);
					}
				});
			} else {
				button.setVisibility(View.GONE);
			}
		}

		public final void load() {
			// Returns at once while an earlier load has not yet reached renderView, which prevents
			// overlapping loads from a double tap.
			if (!loading) {
				return;
			}
			loading = false;

			// A nonzero result means the session is no longer valid, so the logout path runs
			// without sending a request.
			if (libCommon.isLoggedOut(activity) != 0) {
				showErrorMessage("");
				return;
			}

			if (detailTask != null) {
				detailTask.cancel(true);
			}
			detailTask = null;
			
			url = libCommon.buildUrl(activity.getText(R.string.url_gw_address_detail).toString());
			detailTask = new LoadAddressTask(activity, url);
			detailTask.execute();
		}

		/**
		 * Always leaves through the logout result and never shows text on this screen. With no
		 * session it calls the static setLogoutResult. Otherwise it first calls
		 * clearAllSessionData and then passes msg to setLogoutResult.
		 */
		public final void showErrorMessage(String msg) {
			if (libCommon == null) {
				LoginSession.setLogoutResult(activity, null, msg);
				return;
			}
			libCommon.clearAllSessionData(activity);
			libCommon.setLogoutResult(activity, libCommon, msg);
		}

		public final void renderView() {
			// A null entry shows the error page with the stored message and reports result 4 to
			// onLoginResult. Otherwise the full layout replaces the placeholder before any view
			// lookups, because the buttons and fields exist only in gw_address_view.
			if (details == null) {
				libCommon.showErrorPage(activity, libCommon.getResultCode(), "アドレス帳", message);
				libCommon.onLoginResult(4, "データ取得エラー", message);
			} else {
				activity.setContentView(R.layout.gw_address_view);

				String title = details.getDisplayTitle();
				// An entry with an empty display title falls back to the resource title.
				if (title.equals("")) {
					title = getString(R.string.gw_address_view_title);
				}
				libCommon.setNaviContents(activity
						, BitmapFactory.decodeResource(getResources(), R.drawable.icon_gw_address)
						, title
						, 0);

				// The first listener opens the home screen with CLEAR_TOP, and the second one
				// reloads the entry.
				libCommon.setNaviListeners(activity
						, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(GwAddressView.this, GwHome.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								libCommon.startActivityForResultChecked(activity, intent, 0, true);
							}
						}
						, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								load();								
							}
						});

				bindBackButton();
				bindEditButton(details.getCanEdit());
				bindDeleteButton(details.getCanDelete());
				fillFields();
			}
			// Reset on both branches so that the next reload is allowed even after an error page.
			loading = true;
		}

		/**
		 * Needs a non-null details and the gw_address_view layout already set. Mail addresses and
		 * memo get a PopupHelper built with the session, while phones, company address and URL get
		 * the plain helper. Linkify masks are set before applyTo on the mail, URL and memo fields.
		 * The name, fax, company text and category fields are set directly.
		 */
		public final void fillFields() {

			TextView textView = null;
			PopupHelper popup = null;

			textView = (TextView)activity.findViewById(R.id.gw_address_view_name);
			textView.setText(details.getName());

			textView = (TextView)activity.findViewById(R.id.gw_address_view_kana);
			textView.setText(details.getKana());

			textView = (TextView)activity.findViewById(R.id.gw_address_view_mailaddress1);
			textView.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
			popup = new PopupHelper(activity, libCommon);
			popup.setText(details.getMailAddress1());
			popup.applyTo(textView);

			textView = (TextView)activity.findViewById(R.id.gw_address_view_mailaddress2);
			textView.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
			popup = new PopupHelper(activity, libCommon);
			popup.setText(details.getMailAddress2());
			popup.applyTo(textView);

			textView = (TextView)activity.findViewById(R.id.gw_address_view_home_phone);
			popup = new PopupHelper(activity);
			popup.setText(details.getHomePhone());
			popup.applyTo(textView);

			textView = (TextView)activity.findViewById(R.id.gw_address_view_company_phone);
			popup = new PopupHelper(activity);
			popup.setText(details.getCompanyPhone());
			popup.applyTo(textView);

			textView = (TextView)activity.findViewById(R.id.gw_address_view_home_fax);
			textView.setText(details.getHomeFax());

			textView = (TextView)activity.findViewById(R.id.gw_address_view_company_fax);
			textView.setText(details.getCompanyFax());

			textView = (TextView)activity.findViewById(R.id.gw_address_view_cellphone1);
			popup = new PopupHelper(activity);
			popup.setText(details.getCellPhone1());
			popup.applyTo(textView);

			textView = (TextView)activity.findViewById(R.id.gw_address_view_cellphone2);
			popup = new PopupHelper(activity);
			popup.setText(details.getCellPhone2());
			popup.applyTo(textView);

			textView = (TextView)activity.findViewById(R.id.gw_address_view_companyname);
			textView.setText(details.getCompanyName());

			textView = (TextView)activity.findViewById(R.id.gw_address_view_companydepartment);
			textView.setText(details.getCompanyDepartment());

			textView = (TextView)activity.findViewById(R.id.gw_address_view_companyposition);
			textView.setText(details.getCompanyPosition());

			textView = (TextView)activity.findViewById(R.id.gw_address_view_companyzipcode);
			textView.setText(details.getCompanyZipcode());

			textView = (TextView)activity.findViewById(R.id.gw_address_view_companyaddress);
			popup = new PopupHelper(activity);
			popup.setText(details.getCompanyAddress());
			popup.applyTo(textView);

			textView = (TextView)activity.findViewById(R.id.gw_address_view_companyurl);
			textView.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
			popup = new PopupHelper(activity);
			popup.setText(details.getCompanyUrl());
			popup.applyTo(textView);

			textView = (TextView)activity.findViewById(R.id.gw_address_view_memo);
			textView.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
			popup = new PopupHelper(activity, libCommon);
			popup.setText(details.getMemo());
			popup.applyTo(textView);

			textView = (TextView)activity.findViewById(R.id.gw_address_view_categoryname);
			textView.setText(details.getCategoryName());
		}

		/**
		 * The result code is mapped before the body is read. Codes 9, 2, 10 and 7 only read
		 * result/message from the body, and handleErrorCode later turns 7 into a logout with that
		 * message. Any other code parses the entry. A parse failure or a null stream gives -1.
		 * details is replaced before parsing, so an earlier entry is never kept. Codes 9, 2 and
		 * 10 leave details null, so renderView shows the error page with the server message.
		 */
		public final int parseResponse(InputStream is) {

			String result_code = libCommon.getResultCode();
			int errorcode = libCommon.mapResultCode(activity, result_code);
			details = new AddressEntryParser();
			// Default message, kept when no branch replaces it, for example when the stream is
			// null or the entry parses.
			message = activity.getText(R.string.msg_data_default).toString();
			if (is == null) {
				errorcode = -1;
			} else {
				if ((errorcode == 9) || (errorcode == 2) || (errorcode == 10)) {
					details = null;
					XmlParser parser = new XmlParser();
					message = libCommon.urlDecode(parser.parseText(is, "UTF-8", "result", "message"));
				} else if (errorcode == 7) {
					XmlParser parser = new XmlParser();
					message = libCommon.urlDecode(parser.parseText(is, "UTF-8", "result", "message"));
				} else if (!details.parseStream(libCommon, is)) {
					errorcode = -1;	// 解析エラー
				}
			}
			// The stream is closed whenever it exists, even after a parse failure, so the
			// connection can be disconnected afterward.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return errorcode;
		}

		/**
		 * Parses the intent XML into a fresh entry and, on success, adopts its id, so later
		 * reload, edit and delete requests target that entry. Null XML returns false and leaves
		 * details as it was.
		 */
		public final boolean parseXml(String xml) {
			boolean parseFlag = false;
			if (xml != null) {
				details = new AddressEntryParser();
				parseFlag = details.parseString(libCommon, xml);
				if (parseFlag) {
					addressId = details.getAddressId();
				}
			}
			return parseFlag;
		}

		/**
		 * Returns whether the caller should go on to renderView. Codes -1 and 8 show an error page
		 * with fixed messages, and 4 and 7 take the logout path, 7 with the server message saved
		 * by parseResponse. Code 2 and any unlisted code return true. For example, code 9 returns
		 * true, and renderView then finds details null and shows the error page.
		 */
		public final boolean handleErrorCode(int resultCode) {

			boolean result = true;

			switch (resultCode) {
				case -1:
					libCommon.showErrorPage(activity, libCommon.getResultCode()
							, GwAddressView.this.getText(R.string.emsg_0000).toString(), GwAddressView.this.getText(R.string.emsg_1001).toString());
					result = false;
					break;
				case 2:
					break;
				case 4:
					String msg = GwAddressView.this.getText(R.string.emsg_0002).toString();
					showErrorMessage(msg);
					result = false;
					break;
				case 7:
					msg = message;
					showErrorMessage(msg);
					result = false;
					break;
				case 8:
					libCommon.showErrorPage(activity, libCommon.getResultCode()
							, GwAddressView.this.getText(R.string.emsg_0000).toString(), GwAddressView.this.getText(R.string.emsg_1000).toString());
					result = false;
					break;
			}
			return result;
		}
	}

    @SuppressLint("StaticFieldLeak")
	public class LoadAddressTask extends AsyncTask<String, Integer, Integer> {

		/**
		 * onCancelled clears this so that result handling and rendering are skipped for a
		 * cancelled load.
		 */
		public boolean success = true;
		public Activity activity;
		public String url;
		public ProgressDialog progressDialog = null;

		public LoadAddressTask(Activity owner, String url) {
			activity = owner;
			this.url = url;
		}

		@Override
		public Integer doInBackground(String... params) {

			LinkedHashMap<String, String> extra = new LinkedHashMap<String, String>();
			extra.put("address_id", addressId);
			
			InputStream is = libCommon.fetchStreamWithRetry(activity, connection, url, extra, 3);
			// Parsing runs on the background thread, so details and message are filled before
			// onPostExecute reads them. Without a controller the result is -1.
			int result_code = (viewController != null) ? viewController.parseResponse(is) : -1;
			// Runs after parseResponse has read and closed the stream.
			connection.disconnect();
			return result_code;
		}

		@Override
		public void onPostExecute(Integer result_code) {
			if (success) {
				boolean result = true;
				if (viewController != null) {
					result = viewController.handleErrorCode(result_code);
					if (result) {
						viewController.renderView();
					}
				}
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}

		@Override
		public void onCancelled() {
			success = false;
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}

		@Override
		public void onPreExecute() {
			progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage(GwAddressView.this.getText(R.string.msg_nowloading).toString());
			progressDialog.show();
		}
	}

    @SuppressLint("StaticFieldLeak")
	public class DeleteAddressTask extends AsyncTask<String, Integer, Void> {

		public Activity activity;
		public String url;
		public ProgressDialog progressDialog = null;
		/**
		 * Stays empty when no stream came back, so the failure dialog then shows empty text.
		 */
		public String resultMessage = "";

		public DeleteAddressTask(Activity owner, String url) {
			this.activity = owner;
			this.url = url;
		}

		@Override
		public Void doInBackground(String... args) {

			LinkedHashMap<String, String> extra = new LinkedHashMap<String, String>();
			extra.put("address_id", addressId);
			InputStream is = libCommon.fetchStreamWithRetry(activity, connection, url, extra, 3);		
			if (is != null) {
				XmlParser parser = new XmlParser();
				resultMessage = libCommon.urlDecode(parser.parseText(is, "UTF-8", "result", "message"));
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			connection.disconnect();
			return null;
		}

		@Override
		public void onPostExecute(Void unused) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// The reply body is read only for its message; success is decided by the result code
			// the session holds after the request.
			if (viewController != null) {
				String result_code = libCommon.getResultCode();
				int errorResult = libCommon.mapResultCode(activity, result_code);
				if (errorResult == 0) {
					Intent data = new Intent();
					data.putExtra("LogoutFlag", false);
					data.putExtra("ErrorMsg", "");
					data.putExtra("LibCommon", libCommon);
					data.putExtra("resultMessage", resultMessage);
					activity.setResult(RESULT_OK, data);
					finish();
				} else {
					libCommon.showDialog(activity, "アドレス帳", resultMessage);
				}
			}
		}

		@Override
		public void onPreExecute() {
			progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage(GwAddressView.this.getText(R.string.msg_nowact).toString());
			progressDialog.show();
		}
	}
}
