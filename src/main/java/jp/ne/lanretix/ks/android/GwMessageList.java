/*
 * Shows a paged, filterable list of messages fetched from a server, and reacts to the screens
 * opened from it. onCreate makes a MessageListController, whose load builds the status, flag and
 * page parameters and starts a MessageListTask. The task fetches and parses the response in the
 * background with parseResponse. Back on the UI thread, handleResult decides whether showList
 * rebuilds the screen or an error or logout path runs instead. The static session and connection,
 * the filter choices set by onFilter, and the controller's ready flag are shared by all of these;
 * onActivityResult reloads, marks messages read or logs out after a child screen returns.
 */
package jp.ne.lanretix.ks.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import app.list.MessageListAdapter;
import app.list.PhotoItem;

import app.form.LoginSession;
import app.form.XmlParser;

import app.event.ProgressDialog;

import page.PageInfo;

import app.xml.MessageList;

public class GwMessageList extends AppCompatActivity implements MessageFilterDialog.OnFilterListener {
	/**
	 * Static session used by the controller and the task; onCreate replaces it from the intent,
	 * and onActivityResult replaces it when a child screen returns a non-null one.
	 */
	public static LoginSession libCommon;
	/**
	 * Static, so it is created once and reused by later instances of this activity; the task
	 * disconnects it after each fetch.
	 */
	public static PageInfo httpConnection;
	/**
	 * Choice indices from the filter dialog; load turns them into filter strings only while
	 * filterButtonTapped is set.
	 */
	public int readStatusChoice;
	public int flagStatusChoice;
	public Bundle dialogArguments;
	/**
	 * readStatus and flagStatus hold the filter values last sent, and showFilterDialog passes them
	 * to the dialog as its starting values.
	 */
	public String readStatus;
	public String flagStatus;
	public MessageListTask messageTask = null;
	public MessageListController controller = null;
	public MessageFilterDialog messageDialog = null;
	/**
	 * Read from the intent; while set, load forces readStatus "0" and flagStatus "", and
	 * showFilterDialog clears it after handing it to the dialog once.
	 */
	public boolean isStatus = false;
	public boolean filterButtonTapped = false;

	@Override
	public void onFilter(int readChoice, int flagChoice, Intent intent) {
		// If the extra is missing or false, load ignores the stored choices and sends empty
		// filters; either way the list restarts at page 1.
		filterButtonTapped = intent.getBooleanExtra("buttonTapped", false);
		readStatusChoice = readChoice;
		flagStatusChoice = flagChoice;
		controller.setPage("1");
		controller.load();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A null result intent leaves the list untouched, with no reload.
		if (data != null) {
			LoginSession common = (LoginSession) data.getSerializableExtra("LibCommon");
			if (common != null) {
				libCommon = common;
			}
			// Defaults to "" and is used only when the logout flag is set.
			String errorMessage = data.getCharSequenceExtra("ErrorMsg") != null
					? data.getCharSequenceExtra("ErrorMsg").toString() : "";
			if (data.getCharSequenceExtra("resultMessage") != null) {
				String resultMessage = data.getCharSequenceExtra("resultMessage").toString();
				if (!resultMessage.equals("")) {
					Toast.makeText(this, resultMessage, Toast.LENGTH_SHORT).show();
				}
			}
			boolean logoutFlag = data.getBooleanExtra("LogoutFlag", false);
			if (controller != null) {
				// The logout flag wins over the result code; RESULT_OK reloads page 1, and any
				// other code only switches icons for the ids the child reports as read.
				if (logoutFlag) {
					controller.logout(errorMessage);
				} else if (resultCode == RESULT_OK) {
					controller.setPage("1");
					controller.load();
				} else {
					ArrayList<String> readMessageIds = (ArrayList<String>) data.getSerializableExtra("ReadMessageIds");
					if (readMessageIds != null && readMessageIds.size() > 0) {
						controller.markAsRead(readMessageIds);
					}
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView; noview is a placeholder until showList sets the real
		// layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.noview);
		Intent intent = getIntent();
		libCommon = (LoginSession) intent.getSerializableExtra("LibCommon");
		if (httpConnection == null) {
			httpConnection = new PageInfo(0, 0, 0);
		}
		isStatus = intent.getBooleanExtra("isStatus", false);
		if (controller == null) {
			controller = new MessageListController(this);
		}
		// Without a session, no request is made and the screen logs out with the emsg_0002 text.
		if (libCommon == null) {
			controller.logout(getText(R.string.emsg_0002).toString());
		} else {
			controller.setPage("1");
			controller.load();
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
		// Cancelling keeps a running task's onPostExecute from running; its onCancelled dismisses
		// the progress dialog, and super still handles the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (messageTask != null) {
				messageTask.cancel(true);
			}
			messageTask = null;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_logout:
				if (controller != null) {
					// Empty strings are stored for the saved login id and password before logging
					// out.
					libCommon.saveLoginId(controller.activity, "");
					libCommon.savePassword(controller.activity, "");
					controller.logout("");
				}
				break;
			case R.id.menu_reload:
				if (controller != null) {
					controller.setPage("1");
					controller.load();
				}
				break;
			default:
				break;
		}
		// true is returned for every item, handled or not.
		return true;
	}

	/**
	 * Holds the paging state, the parser of the last response, the adapter and the comma-joined id
	 * lists of the messages shown.
	 */
	public class MessageListController {
		/**
		 * Page number as a string; it stays "" until setPage, and callers parse it with default 0.
		 */
		public String page = "";
		public String url = null;
		public String errorMessage = "";
		/**
		 * Comma-joined ids of the shown messages, rebuilt by showList and passed to GwMessageView
		 * so that screen gets the whole list.
		 */
		public StringBuilder messageIds = new StringBuilder();
		public StringBuilder reportIds = new StringBuilder();
		public MessageList parser = new MessageList();
		public MessageListAdapter adapter = null;
		public List<PhotoItem> items = null;
		// Set while no request is running; blocks overlapping loads
		public boolean ready = true;
		public Activity activity;

		public MessageListController(Activity activity) {
			// A default RESULT_OK result that carries the session is set at once, so finishing
			// without another result still hands the session back.
			this.activity = activity;
			Intent intent = new Intent();
			intent.putExtra("LogoutFlag", false);
			intent.putExtra("ErrorMsg", "");
			intent.putExtra("LibCommon", libCommon);
			activity.setResult(Activity.RESULT_OK, intent);
		}

		/**
		 * One dialog instance is reused and given new arguments on each opening; mIsStatus is true
		 * only on the first opening after isStatus was set.
		 */
		private void showFilterDialog(View view) {
			dialogArguments = new Bundle();
			dialogArguments.putString("mReadStatus", readStatus);
			dialogArguments.putString("mFlagStatus", flagStatus);
			if (isStatus) {
				if (messageDialog == null) {
					messageDialog = new MessageFilterDialog();
				}
				dialogArguments.putBoolean("mIsStatus", isStatus);
				messageDialog.setArguments(dialogArguments);
				isStatus = false;
			} else {
				if (messageDialog == null) {
					messageDialog = new MessageFilterDialog();
				}
				dialogArguments.putBoolean("mIsStatus", false);
				messageDialog.setArguments(dialogArguments);
			}
			messageDialog.show(getSupportFragmentManager(), "GwMessageDialog");
		}

		/**
		 * Does nothing unless ready is set. ready is cleared here and set again once the request's
		 * result has been handled, so a tap while a request is running is ignored.
		 */
		public final void load() {
			if (ready) {
				ready = false;
				// A nonzero result logs out instead of sending a request.
				if (libCommon.isLoggedOut(activity) != 0) {
					logout("");
				} else {
					// Any earlier task is cancelled, so messageTask only ever refers to the newest
					// request.
					if (messageTask != null) {
						messageTask.cancel(true);
					}
					messageTask = null;
					url = libCommon.buildUrl(activity.getText(R.string.url_gw_message_list).toString());
					LinkedHashMap<String, String> params = new LinkedHashMap<>();
					// isStatus takes precedence over the dialog's choices, and with neither set
					// both filters are empty.
					if (isStatus) {
						readStatus = "0";
						flagStatus = "";
					} else if (filterButtonTapped) {
						// Map the dialog's choices to the request's filter values
						int readChoice = readStatusChoice;
						// Read choice 1 sends "0", 2 sends "1", anything else sends ""; flag
						// choice 1 sends "1", 2 sends "0", otherwise "". Choices (2, 1) send
						// status "1" and flag "1".
						if (readChoice != 0) {
							if (readChoice == 1) {
								readStatus = "0";
							} else if (readChoice == 2) {
								readStatus = "1";
							} else {
								readStatus = "";
							}
						} else {
							readStatus = "";
						}
						int flagChoice = flagStatusChoice;
						if (flagChoice != 0) {
							if (flagChoice == 1) {
								flagStatus = "1";
							} else if (flagChoice == 2) {
								flagStatus = "0";
							} else {
								flagStatus = "";
							}
						} else {
							flagStatus = "";
						}
					} else {
						readStatus = "";
						flagStatus = "";
					}
					// LinkedHashMap keeps the parameters in the order status, flag, page.
					params.put("status", readStatus);
					params.put("flag", flagStatus);
					params.put("page", getPage());
					messageTask = new MessageListTask(activity, url, params);
					messageTask.execute();
				}
			}
		}

		public String getPage() {
			return page;
		}

		public final void logout(String message) {
			// Without a session, the static form reports the logout with null; otherwise the
			// session is cleared before the logout result is set.
			if (libCommon == null) {
				LoginSession.setLogoutResult(activity, null, message);
				return;
			}
			libCommon.clearSession(activity);
			libCommon.setLogoutResult(activity, libCommon, message);
		}

		@SuppressLint("InflateParams")
		public final View createFooterView() {
			View view = ((LayoutInflater) GwMessageList.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.common_footer, null);
			Button button = (Button) view.findViewById(R.id.btn_footer);
			button.setText("\u6b21\u306e\u30e1\u30c3\u30bb\u30fc\u30b8");
			button.setTextColor(Color.BLACK);
			button.setOnClickListener(new PageButtonListener(false));
			return view;
		}

		@SuppressLint("InflateParams")
		public final View createHeaderView() {
			View view = ((LayoutInflater) GwMessageList.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.common_header, null);
			Button button = (Button) view.findViewById(R.id.btn_header);
			button.setText("\u524d\u306e\u30e1\u30c3\u30bb\u30fc\u30b8");
			button.setTextColor(Color.BLACK);
			button.setOnClickListener(new PageButtonListener(true));
			return view;
		}

		@SuppressLint("ResourceType")
		public final void buildItems() {
			for (MessageList.MessageHead message : parser.getMessages()) {
				if (message == null || message.getMessageId().equals("")) {
					continue;
				}
				String date = libCommon.insertSeparators(message.getLastCommentedAt(), "/", "/", " ", ":", ":", "");
				// Unread messages get the "on" icon and read ones the "off" icon; the flag
				// thumbnail is set only for flagged messages.
				int icon = R.drawable.report_list_on_hdpi;
				if (message.isReadFlag()) {
					icon = R.drawable.report_list_off_hdpi;
				}
				PhotoItem item = new PhotoItem();
				item.setImage(BitmapFactory.decodeResource(GwMessageList.this.getResources(), icon));
				item.setThumbnail(message.isMessageFlag()
						? BitmapFactory.decodeResource(GwMessageList.this.getResources(), R.drawable.icon_flag)
						: null);
				item.setTitle(message.getMessageTitle());
				item.setSubtitle(message.getLastCommentUserName());
				item.setDetail(date);
				// The tag holds the message id and the info holds the report id, which the click
				// handler and markAsRead read back.
				item.setTag(message.getMessageId());
				item.setInfo(message.getDailyReportId());
				items.add(item);
				// A comma goes between ids, so for ids a and b it holds "a,b".
				if (messageIds.length() > 0) {
					messageIds.append(",");
				}
				messageIds.append(message.getMessageId());
				if (reportIds.length() > 0) {
					reportIds.append(",");
				}
				// An empty report id is written as "none", so reportIds keeps one entry for each
				// id in messageIds.
				reportIds.append(message.getDailyReportId().equals("") ? "none" : message.getDailyReportId());
			}
		}

		@SuppressLint("ResourceType")
		public final void showList() {
			if (parser == null) {
				libCommon.showErrorPage(activity, libCommon.getResultCode(), "\u30c7\u30fc\u30bf\u53d6\u5f97\u30a8\u30e9\u30fc", errorMessage);
				libCommon.onLoginResult(4, "\u30c7\u30fc\u30bf\u53d6\u5f97\u30a8\u30e9\u30fc", errorMessage);
			} else {
				// Both id lists are emptied first; otherwise ids from the previous page would stay
				// in front of the new ones.
				messageIds.setLength(0);
				reportIds.setLength(0);
				// The layout is set anew on each call, so listeners, header and footer are bound
				// to fresh views.
				activity.setContentView(R.layout.gw_message_list);
				libCommon.setNaviContents(activity,
						BitmapFactory.decodeResource(GwMessageList.this.getResources(), R.drawable.icon_gw_message),
						parser.getDisplayTitle(), 0);
				libCommon.setNaviListeners(activity, new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(GwMessageList.this, GwHome.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						libCommon.startActivityForResultChecked(activity, intent, 0, true);
					}
				}, new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						controller.setPage("1");
						load();
					}
				});
				((Button) activity.findViewById(R.id.button_back)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent();
						intent.putExtra("LogoutFlag", false);
						intent.putExtra("ErrorMsg", "");
						intent.putExtra("LibCommon", libCommon);
						activity.setResult(Activity.RESULT_CANCELED, intent);
						GwMessageList.this.finish();
					}
				});
				((Button) activity.findViewById(R.id.button_message_new)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						libCommon.startActivityForResultChecked(activity, new Intent(GwMessageList.this, GwMessageNew.class), 0, true);
					}
				});
				((Button) activity.findViewById(R.id.gw_messsage_list_fc)).setOnClickListener(view -> showFilterDialog(view));
				ListView listView = (ListView) activity.findViewById(R.id.gw_message_list);
				// With no messages, the list is hidden and the empty-state text is shown.
				if (parser.getMessageCount() == 0) {
					listView.setVisibility(View.GONE);
					((TextView) activity.findViewById(R.id.gw_message_list_empty)).setVisibility(View.VISIBLE);
				} else {
					items = new ArrayList<>();
					buildItems();
					// A header appears only past page 1: page "3" parses to 3 and gets one, while
					// "" parses to 0 and does not.
					if (libCommon.parseIntOrDefault(getPage(), 0) > 1) {
						listView.addHeaderView(createHeaderView());
					}
					if (parser.isNextPage()) {
						listView.addFooterView(createFooterView());
					}
					listView.setAdapter(adapter = new MessageListAdapter(activity, R.layout.gw_message_list_line, items));
					listView.setSelector(new PaintDrawable(ResourcesCompat.getColor(GwMessageList.this.getResources(),
							R.color.darkgray, null)));
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// getItemAtPosition counts the header row, so the position maps to the
							// right item; the row is shown as read before the detail screen opens.
							PhotoItem item = (PhotoItem) ((ListView) parent).getItemAtPosition(position);
							String messageId = item.getTag();
							String reportId = item.getInfo();
							item.setImage(BitmapFactory.decodeResource(GwMessageList.this.getResources(),
									R.drawable.report_list_off_hdpi));
							adapter.notifyDataSetChanged();
							Intent intent = new Intent(GwMessageList.this, GwMessageView.class);
							intent.putExtra("MessageId", messageId);
							intent.putExtra("MessageIds", messageIds.toString());
							intent.putExtra("ReportId", reportId);
							intent.putExtra("ReportIds", reportIds.toString());
							libCommon.startActivityForResultChecked(activity, intent, 0, true);
						}
					});
				}
			}
			// Reached on every path, so the next load is allowed once the list or error page is
			// shown.
			ready = true;
		}

		public void setPage(String page) {
			this.page = page;
		}

		/**
		 * For each returned id, every adapter row is scanned and matching rows get the read icon;
		 * the adapter is refreshed once at the end.
		 */
		public final void markAsRead(ArrayList<String> readMessageIds) {
			int size = readMessageIds.size();
			int count = adapter.getCount();
			for (int i = 0; i < size; i++) {
				String readId = readMessageIds.get(i);
				for (int position = 0; position < count; position++) {
					PhotoItem item = adapter.getItem(position);
					String messageId = null;
					if (item != null) {
						messageId = item.getTag();
					}
					if (readId.equals(messageId)) {
						item.setImage(BitmapFactory.decodeResource(GwMessageList.this.getResources(),
								R.drawable.report_list_off_hdpi));
					}
				}
			}
			adapter.notifyDataSetChanged();
		}

		/**
		 * Runs on the background thread; the status starts from the session's mapped result code.
		 */
		public final int parseResponse(InputStream stream) {
			int status = libCommon.mapResultCode(activity, libCommon.getResultCode());
			// The parser is replaced before parsing, so showList always sees the object this
			// response was read into.
			MessageList listParser = parser = new MessageList();
			if (stream == null) {
				status = -1;
			} else {
				XmlParser reader;
				// Statuses 2, 7 and 10 read only the URL-decoded result message into errorMessage;
				// any other status parses the list, and a failed parse becomes -1.
				if (status != 2 && status != 10) {
					if (status != 7) {
						if (!listParser.parse(libCommon, stream)) {
							status = -1;
						}
					} else {
						reader = new XmlParser();
						errorMessage = libCommon.urlDecode(reader.parseText(stream, "UTF-8", "result", "message"));
					}
				} else {
					reader = new XmlParser();
					errorMessage = libCommon.urlDecode(reader.parseText(stream, "UTF-8", "result", "message"));
				}
			}
			// The stream is closed whenever one was given; a close failure is printed and does not
			// change the status.
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return status;
		}

		/**
		 * true lets showList run: 2, 10 and any unlisted status. 4 logs out with emsg_0002, 7 logs
		 * out with the server's message, and 8 or -1 show an error page with emsg_1000 or
		 * emsg_1001.
		 */
		public final boolean handleResult(int status) {
			int messageResId;
			if (status != -1) {
				if (status == 2) {
					return true;
				}
				if (status == 4) {
					logout(GwMessageList.this.getText(R.string.emsg_0002).toString());
					return false;
				}
				if (status == 10) {
					return true;
				}
				if (status == 7) {
					logout(errorMessage);
					return false;
				}
				if (status != 8) {
					return true;
				}
				messageResId = R.string.emsg_1000;
			} else {
				messageResId = R.string.emsg_1001;
			}
			libCommon.showErrorPage(activity, libCommon.getResultCode(),
					GwMessageList.this.getText(R.string.emsg_0000).toString(),
					GwMessageList.this.getText(messageResId).toString());
			return false;
		}

		public class PageButtonListener implements View.OnClickListener {
			public boolean previous;

			public PageButtonListener(boolean previous) {
				this.previous = previous;
			}

			@Override
			public void onClick(View view) {
				int currentPage = libCommon.parseIntOrDefault(MessageListController.this.getPage(), 0);
				// Previous stops at 1 and next only counts up from a page above 0: "1" back stays
				// "1", "2" forward gives "3", and "" forward gives "0".
				if (previous) {
					if (currentPage > 1) {
						currentPage--;
					}
				} else if (currentPage > 0) {
					currentPage++;
				}
				// page is written even when load then returns at once because a request is
				// running.
				page = String.valueOf(currentPage);
				load();
			}
		}
	}

	@SuppressLint("StaticFieldLeak")
	public class MessageListTask extends AsyncTask<String, Integer, Integer> {
		public ProgressDialog progressDialog = null;
		public Activity activity;
		public String url;
		public LinkedHashMap<String, String> postParams;

		public MessageListTask(Activity activity, String url, LinkedHashMap<String, String> postParams) {
			this.activity = activity;
			this.url = url;
			this.postParams = postParams;
		}

		@Override
		public Integer doInBackground(String... args) {
			// The fetch is passed 3 as its retry count.
			InputStream stream = libCommon.fetchStreamWithRetry(activity, httpConnection, url, postParams, 3);
			int status = controller != null ? controller.parseResponse(stream) : -1;
			// Disconnected only after parseResponse has read and closed the stream.
			httpConnection.disconnect();
			return status;
		}

		@Override
		public void onPostExecute(Integer status) {
			// A false result leaves the current list as it is and only sets ready again.
			if (controller != null && controller.handleResult(status)) {
				// showList runs before the progress dialog is dismissed.
				controller.showList();
			} else if (controller != null) {
				controller.ready = true;
			}
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}

		@Override
		public void onCancelled() {
			// A cancelled task never reaches onPostExecute, so the dialog has to be dismissed
			// here.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}

		@Override
		public void onPreExecute() {
			(progressDialog = new ProgressDialog(activity)).setMessage(GwMessageList.this.getText(R.string.msg_nowloading).toString());
			progressDialog.show();
		}
	}
}
