/*
 * Shows a scrolling list of days with their schedule entries, for the signed-in user or another
 * chosen user, fetched from a groupware server over a window of dates around a current date. The
 * activity reads session and view settings from its intent, builds a ListController and asks it to
 * load. The controller starts LoadScheduleTask, which fetches and parses XML off the UI thread and
 * hands a result code to handleResult and renderContent, which build the list, buttons and project
 * spinner. Taps and long presses open view, edit, new or delete flows, and a successful
 * DeleteScheduleTask reloads the list. Session, connection state and the today and current dates
 * are static fields shared with the tasks, and the controller's loading flag makes loadSchedules
 * ignore calls until the previous load has rendered or been cancelled.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.event.ProgressDialog;
import app.form.LoginSession;
import app.form.XmlParser;
import app.list.ColorizedExpandableAdapter;
import page.PageInfo;
import app.xml.Member;
import app.xml.ScheduleParser;

public class GwScheduleList extends Activity {

	/**
	 * Session object received through the intent and replaced by sessions returned from child
	 * screens. It is static so the inner tasks reach it through getLibCommon. When it is null at
	 * start-up, no load is attempted and the logout path runs instead.
	 */
	public static LoginSession libCommon = null;
	/**
	 * Passed to every fetch and disconnected after each one. It is created only while still null,
	 * so one instance outlives individual activity instances in the process.
	 */
	public static PageInfo connectionState = null;

	/**
	 * Both dates are "yyyyMMdd" strings. today comes from the caller or the device clock. date is
	 * the day the list centres on: it moves when a group or row is tapped, and it sets the load
	 * window and the date handed to child screens.
	 */
	public static String today = "";
	public static String date = "";   // Changed by operation

	/**
	 * Currently running tasks. cancelTasks and the controller cancel an old task before replacing
	 * it.
	 */
	public LoadScheduleTask loadTask = null;
	public DeleteScheduleTask deleteTask = null;
	public ListController listController = null;

	/**
	 * Colour string read from resources and handed to the adapter as its default colour in
	 * populateList.
	 */
	public String selectColor = "";

	/**
	 * The empty value also decides which menu, daily button, spinner and mode bar are shown, and
	 * it leaves user_id out of the load request.
	 */
	public String userId = "";        // empty = self
	public String userName = "";
	public String projectId = "";
	public String projectName = "";

	/**
	 * Set in onActivityResult when a child screen returns a different user id. Once true it stays
	 * true, and it makes the controller report RESULT_OK to the caller.
	 */
	public boolean userChanged = false;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.noview);

		// Read the intent
		Intent intent = getIntent();
		// A missing extra yields null here, which sends start-up down the error path below instead
		// of loading.
		libCommon = (LoginSession) intent.getSerializableExtra("LibCommon");
		if(connectionState == null){
			connectionState = new PageInfo(0, 0, 0);
		}

		// Read view data
		today = intent.getStringExtra("Today");  // "yyyyMMdd"
		if(today == null){
			// Without a Today extra, the "yyyyMMdd" value is built from the device clock. Calendar
			// months are zero-based, hence the +1; for example, 5 March 2024 gives "20240305".
			Calendar cal = Calendar.getInstance();
			today = String.format(Locale.getDefault(), "%04d%02d%02d",
					cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE));
		}

		date = intent.getStringExtra("Date");    // "yyyyMMdd"
		if(date == null){
			date = today;
		}

		selectColor = getString(R.string.gw_schedule_select_color);

		// Missing extras become empty strings, so the later equals("") checks never meet null.
		userId = intent.getStringExtra("UserId");
		if(userId == null){
			userId = "";
		}
		userName = intent.getStringExtra("UserName");
		if(userName == null){
			userName = "";
		}
		projectId = intent.getStringExtra("ProjectId");
		if(projectId == null){
			projectId = "";
		}
		projectName = intent.getStringExtra("ProjectName");
		if(projectName == null){
			projectName = "";
		}

		// Create controller
		if(listController == null){
			// The controller is created once. Its constructor immediately presets an activity
			// result, so pressing back before anything loads still returns the session to the
			// caller.
			listController = new ListController(this);
		}

		// Check the fatal error
		if(libCommon == null){
			listController.showLibError(getText(R.string.emsg_0002).toString());
		}else{
			// The first load covers 7 days before to 21 days after the current date. For example,
			// 20240115 gives a window from 20240108 to 20240205.
			listController.setFromDate(listController.subtractDaysFromDate(date, 7));
			listController.setToDate(listController.addDaysToDate(date, 21));
			listController.loadSchedules();
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Values collected from the child screen's result. All three keep these defaults when no
		// data intent came back.
		boolean logoutFlag = false;
		String errorMessage = "";
		String result = "";

		if(data != null){

			// Read LIB data
			LoginSession cmn = (LoginSession) data.getSerializableExtra("LibCommon");
			if(cmn != null){
				// A returned session replaces the static one, so later requests use the child's
				// refreshed session.
				libCommon = cmn;
			}

			// Read error data
			if(data.getCharSequenceExtra("ErrorMsg") != null){
				errorMessage = data.getCharSequenceExtra("ErrorMsg").toString();
			}
			logoutFlag = data.getBooleanExtra("LogoutFlag", false);

			// Get result message
			if(data.getCharSequenceExtra("resultMessage") != null){
				result = data.getCharSequenceExtra("resultMessage").toString();
				if(!result.equals("")){
					Toast.makeText(GwScheduleList.this, result, Toast.LENGTH_SHORT).show();
				}
			}

			// Big change
			String today = "";
			if(data.getCharSequenceExtra("Today") != null){
				today = data.getCharSequenceExtra("Today").toString();
				if(!today.equals("")){
					// The local variable shadows the static field, so the class name is needed to
					// store a non-empty returned day.
					GwScheduleList.today = today;
				}
			}

			// Read view data
			if(data.getCharSequenceExtra("UserId") != null){
				String userId = data.getCharSequenceExtra("UserId").toString();
				// Only a different id counts as a change; returning the same id leaves userChanged
				// untouched.
				if(!userId.equals(this.userId)){
					this.userId = userId;
					userChanged = true;
				}
			}
			if(data.getCharSequenceExtra("UserName") != null){
				userName = data.getCharSequenceExtra("UserName").toString();
			}
		}

		// Apply the returned result: logout error, changed user, then reload or filter reset
		if(listController != null){
			// A logout reported by the child is handled first and ends here, before any reload is
			// tried.
			if(logoutFlag){
				listController.showLibError(errorMessage);
			}else{
				if(userChanged){
					// Going back to self resets the spinner index to "my schedule" before the
					// result is pushed to the caller.
					if(userId.equals("")){
						listController.setProjectIndex(0);
					}
					listController.finishWithResult(Activity.RESULT_OK);
				}

				// Any OK result reloads the 28-day window around the current date. The loading
				// flag turns this into a no-op while another load has not finished.
				if(resultCode == Activity.RESULT_OK){
					listController.setFromDate(listController.subtractDaysFromDate(date, 7));
					listController.setToDate(listController.addDaysToDate(date, 21));
					listController.loadSchedules();
				}else{
					// Request code 11 is the one openMemberSelect uses. When that screen is
					// cancelled while self is shown, the spinner is put back on entry 0 without
					// reloading.
					if(requestCode == 11 && userId.equals("")){
						listController.resetProjectFilter();
					}
				}
			}
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// The menu is cleared and rebuilt on every preparation so it follows the current user id:
		// the daily entry exists only in the self menu.
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.basis, menu);
		if(userId.equals("")){
			inflater.inflate(R.menu.schedule_list, menu);
		}else{
			inflater.inflate(R.menu.schedule_list_nodaily, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		// Menu actions
		case R.id.menu_logout:
			if(listController != null){
				// A blank SSO cookie and domain are saved before the logout path runs, so no
				// stored single sign-on remains.
				libCommon.saveSsoCookie(listController.getActivity(), "");
				libCommon.saveSsoDomain(listController.getActivity(), "");
				listController.showLibError("");
			}
			break;
		case R.id.menu_reload:
			if(listController != null){
				// Reload uses the same window as start-up: 7 days before to 21 days after the
				// current date.
				listController.setFromDate(listController.subtractDaysFromDate(date, 7));
				listController.setToDate(listController.addDaysToDate(date, 21));
				listController.loadSchedules();
			}
			break;
		case R.id.list_new:
			if(listController != null){
				listController.openNew();
			}
			break;
		case R.id.list_calendar:
			if(listController != null){
				listController.openCalendar();
			}
			break;
		case R.id.list_daily:
			if(listController != null){
				listController.openDaily();
			}
			break;
		}

		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Running tasks are cancelled before the default key handling runs.
			cancelTasks();
			break;
		}
		return super.onKeyDown( keyCode, event);
	}

	/**
	 * cancel(true) may interrupt the background thread. For a load, this leads to onCancelled,
	 * which reopens the controller's loading flag. Both references are cleared even when nothing
	 * was running.
	 */
	public final void cancelTasks(){

		if(loadTask != null){
			loadTask.cancel(true);
		}
		loadTask = null;

		if(deleteTask != null){
			deleteTask.cancel(true);
		}
		deleteTask = null;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////

	public static String getToday() {
		return today;
	}

	public static String getDate() {
		return date;
	}

	public static void setDate(String date) {
		GwScheduleList.date = date;
	}

	public boolean isUserChanged() {
		return userChanged;
	}

	public String getViewUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public String getSelectColor() {
		return selectColor;
	}
	
	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public static LoginSession getLibCommon() {
		return libCommon;
	}

	public static PageInfo getConnectionState() {
		return connectionState;
	}

	public LoadScheduleTask getLoadTask() {
		return loadTask;
	}

	public void setLoadTask(LoadScheduleTask loadTask) {
		GwScheduleList.this.loadTask = loadTask;
	}

	public DeleteScheduleTask getDeleteTask() {
		return deleteTask;
	}

	public void setDeleteTask(DeleteScheduleTask deleteTask) {
		GwScheduleList.this.deleteTask = deleteTask;
	}

	public ListController getListController() {
		return listController;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// Async task: Delete the schedule
	//
	@SuppressLint("StaticFieldLeak") public class DeleteScheduleTask extends AsyncTask<String, Integer, Void>{

		/**
		 * activity is used for the progress dialog, the fetch, toasts and result-code mapping. url
		 * is the delete endpoint built in showDeleteDialog.
		 */
		public Activity activity;
		public String url;
		public ProgressDialog progressDialog = null;
		/**
		 * The server message, decoded from the response. It stays empty when no stream came back,
		 * so the toast is skipped and the dialog has no text.
		 */
		public String resultMessage = "";

		public DeleteScheduleTask(Activity activity, String url){
			this.activity = activity;
			this.url = url;
		}

		@Override
		public void onPreExecute() {
			// Created and shown on the UI thread before the background work starts, and dismissed
			// in onPostExecute.
			progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage(getText(R.string.msg_nowact).toString());
			progressDialog.show();
		}

		@Override
		public Void doInBackground(String... params) {
			// Params: schedule_id, notify, from_date
			LinkedHashMap<String, String> reqParams = new LinkedHashMap<>();
			// params must hold three values in this order: schedule id, notify flag ("0" or "1"
			// from the delete dialog) and the current date. LinkedHashMap keeps that order in the
			// request.
			reqParams.put("schedule_id", params[0]);
			reqParams.put("notify", params[1]);
			reqParams.put("from_date", params[2]);
			// The shared fetch helper receives 3 as its last argument. A null stream skips parsing
			// and leaves resultMessage empty.
			InputStream inStream = getLibCommon().fetchStreamWithRetry(activity, getConnectionState(), url, reqParams, 3);

			if (inStream != null) {
				XmlParser xmlParser = new XmlParser();
				// Reads the text of result/message from the UTF-8 XML and URL-decodes it.
				resultMessage = getLibCommon().urlDecode(xmlParser.parseText(inStream, "UTF-8", "result", "message"));
				try {
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// Disconnect runs whether or not a stream arrived.
			getConnectionState().disconnect();

			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			if (progressDialog != null){
				progressDialog.dismiss();
			}
			if(getListController() != null){
				// Success is judged by mapping the session's last result code. A result of 0 shows
				// the server message as a toast and reloads the 28-day window so the deleted entry
				// disappears; any other result shows the message in a dialog.
				String code = getLibCommon().getResultCode();
				if (getLibCommon().mapResultCode(activity, code) == 0) {
					if (!resultMessage.equals("")) {
						Toast.makeText(activity, resultMessage, Toast.LENGTH_SHORT).show();
					}
					getListController().setFromDate(getListController().subtractDaysFromDate(getDate(), 7));
					getListController().setToDate(getListController().addDaysToDate(getDate(), 21));
					getListController().loadSchedules();
				} else {
					getLibCommon().showDialog(activity, "スケジュール", resultMessage);
				}
			}
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// Async task: Load list data
	//
	@SuppressLint("StaticFieldLeak") public class LoadScheduleTask extends AsyncTask<String, Integer, Integer>{

		public Activity activity;
		public String url;
		public ProgressDialog progressDialog = null;
		/**
		 * Cleared by onCancelled, so onPostExecute does nothing for a cancelled load.
		 */
		public boolean notCancelled = true;

		public LoadScheduleTask(Activity activity, String url){
			this.activity = activity;
			this.url = url;
		}

		@Override
		public void onPreExecute() {
			progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage(getText(R.string.msg_nowloading).toString());
			progressDialog.show();
		}

		@Override
		public Integer doInBackground(String... params) {

			// Params: from_date, to_date, (user_id)
			LinkedHashMap<String, String> reqParams = new LinkedHashMap<>();
			// Request parameters: type fixed to daily, from and to dates from params[0] and
			// params[1] in "yyyyMMdd" form, without fixed to false, and user_id only when another
			// user's schedule is shown.
			reqParams.put("type", "daily");
			reqParams.put("from_date", params[0]);
			reqParams.put("to_date", params[1]);
			reqParams.put("without", "false");
			if(!getViewUserId().equals("")){
				reqParams.put("user_id", getViewUserId());
			}

			InputStream inStream = getLibCommon().fetchStreamWithRetry(activity, getConnectionState(), url, reqParams, 3);

			int result;

			// Parsing runs on the background thread so the UI thread only renders. parseResponse
			// also closes the stream.
			if(getListController() != null){
				// Parse, set error if not success
				result = listController.parseResponse(inStream);
			}else{
				result = Integer.parseInt(null);
			}
			getConnectionState().disconnect();

			return result;
		}

		@Override
		public void onPostExecute(Integer result) {
			// The code from parseResponse decides between rendering and an error screen. When the
			// content is not rendered, loading is set back to true so later loads can start. The
			// dialog is dismissed after rendering.
			if(notCancelled){
				if(getListController() != null){
					if(listController.handleResult(result)){
						listController.renderContent();
					}else{
						listController.loading = true;
					}
				}
				if(progressDialog != null){
					progressDialog.dismiss();
				}
			}
		}

		@Override
		public void onCancelled() {
			// Reopens the loading flag because a cancelled load never reaches renderContent.
			notCancelled = false;
			if(getListController() != null){
				listController.loading = true;
			}
			if(progressDialog != null){
				progressDialog.dismiss();
			}
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// List controller
	//
	public class ListController {

		public Activity activity = null;

		/**
		 * Holds the last URL built, whether for a load or a delete.
		 */
		public String loadUrl = "";
		/**
		 * Message shown on error pages. parseResponse resets it to a default string and overwrites
		 * it with the server's message for error codes.
		 */
		public String resultMessage = "";
		/**
		 * Parsed schedule. The object is reused across loads and cleared before each new parse.
		 */
		public ScheduleParser scheduleData = null;

		public String fromDate = "";
		public String toDate = "";
		public String deleteUrl = "";

		public ExpandableListView listView = null;
		public ColorizedExpandableAdapter listAdapter = null;
		/**
		 * Packed id of the last long-pressed row, read later by the item dialog listener to find
		 * the same row.
		 */
		public long selectedItemId = 0;
		/**
		 * DATE titles of the groups that were expanded when a week shift started.
		 */
		public List<String> expandedDates = null;
		/**
		 * Spinner position: 0 is "my schedule", and n > 0 is the project at index n - 1.
		 */
		public int projectIndex = 0;

		/**
		 * When false, the next spinner move to position 0 skips its reload once.
		 * resetProjectFilter clears it.
		 */
		public boolean reloadPending = true;
		/**
		 * Gate for loadSchedules: true means a new load may start. loadSchedules clears it;
		 * renderContent, a non-rendering result and onCancelled set it again.
		 */
		public boolean loading = true;

		public ListController(Activity activity){
			this.activity = activity;
			// Presets the activity result so a finish at any time returns the session, today and
			// user. The code is RESULT_OK only after a user change.
			finishWithResult(isUserChanged() ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
		}

		/////////////////////////////////////////////////////////////////////////////////////////

		public Activity getActivity() {
			return activity;
		}

		public final String getFromDate() {
			return fromDate;
		}

		public final void setFromDate(String fromDate) {
			this.fromDate = fromDate;
		}

		public final String getToDate() {
			return toDate;
		}

		public final void setToDate(String toDate) {
			this.toDate = toDate;
		}

		public final int getProjectIndex() {
			return projectIndex;
		}

		public final void setProjectIndex(int index) {
			projectIndex = index;
		}

		/////////////////////////////////////////////////////////////////////////////////////////

		private static final int ACTION_BACK = 0;
		private static final int ACTION_NEW = 1;
		private static final int ACTION_MONTHLY = 2;
		private static final int ACTION_DAILY = 3;

		// Navigation actions
		public class NavigationClickListener implements View.OnClickListener {
			public int action = ACTION_BACK;
			public NavigationClickListener(int action){
				this.action = action;
			}
			@Override
			public void onClick(View v) {
				switch (action){
				case ACTION_BACK:
					activity.finish();
					break;
				case ACTION_NEW:
					openNew();
					break;
				case ACTION_MONTHLY:
					openCalendar();
					break;
				case ACTION_DAILY:
					openDaily();
					break;
				}
			}
		}

		// Previous / next weeks button listener
		public class WeekShiftListener implements View.OnClickListener {
			public boolean isPrevious = false;
			public WeekShiftListener(boolean isPrev){
				isPrevious = isPrev;
			}
			@Override
			public void onClick(View v) {
				// Stop loading
				collapseExpandedGroups();

				// Set date
				@SuppressWarnings("unchecked")
				Map<String, String> current = (Map<String, String>)((isPrevious)
						? listAdapter.getGroup(0) : listAdapter.getGroup(listAdapter.getGroupCount() - 1));
				// The previous button takes the first group's title and the next button the last.
				// Titles look like "yyyy/MM/dd (label)", and toCompactDate turns "2024/03/03 (…)"
				// into 20240303.
				String date = toCompactDate(current.get("DATE"));

				// The new window spans 14 days on each side of that date. For example, 20240303
				// gives 20240218 to 20240317.
				setFromDate(subtractDaysFromDate(date, 14));
				setToDate(addDaysToDate(date, 14));

				// start loading
				loadSchedules();
			}
		}

		// Schedule item select listener
		public class ItemLongClickListener implements AdapterView.OnItemLongClickListener {

			// Positions of the actions in the dialog, -1 when not offered
			public int viewOption = -1;
			public int editOption = -1;
			public int deleteOption = -1;

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

				// Get the item and change date
				ExpandableListView listView = (ExpandableListView) parent;
				ColorizedExpandableAdapter listAdapter = (ColorizedExpandableAdapter) listView.getExpandableListAdapter();

				// Stored so ItemActionDialogListener can find the same row after the dialog
				// closes.
				selectedItemId = id;

				String colDate = listAdapter.getGroupMap(id).get("DATE");
				// The pressed row's day becomes the current day: the adapter receives its title
				// and the date is stored in compact form.
				listAdapter.setEmptyText(colDate);
				listView.invalidateViews();

				setDate(toCompactDate(colDate));

				// Open a dialog based on item type
				AlertDialog.Builder itemDialog;
				String[] items;

				// There are three dialog cases. A group header offers only New. A child with empty
				// TIME (the placeholder from createEmptyRow) also offers New. A real entry offers
				// the actions its permission flags allow.
				if(listAdapter.isGroup(id)){
					itemDialog = new AlertDialog.Builder(getActivity());
					itemDialog.setTitle(scheduleData.getDisplayTitle());

					items = new String[] {getOuter().getString(R.string.common_new)};

					itemDialog.setNegativeButton(getOuter().getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {}
					});
					itemDialog.setItems(items, new NewEntryDialogListener());

				}else{
					itemDialog = new AlertDialog.Builder(view.getContext());
					itemDialog.setTitle(scheduleData.getDisplayTitle());

					// Get child data
					int panelIndex = ListController.this.listAdapter.getGroupIndex(selectedItemId);
					int childIndex = ListController.this.listAdapter.getChildIndex(selectedItemId);
					@SuppressWarnings("unchecked")
					HashMap<String, String> child = (HashMap<String, String>) ListController.this.listView.getExpandableListAdapter().getChild(panelIndex, childIndex);

					if(child.get("TIME").equals("")){

						// dialog case 2: empty row
						items = new String[] {getActivity().getString(R.string.common_new)};
						itemDialog.setNegativeButton(getOuter().getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {}
						});
						itemDialog.setItems(items, new NewEntryAltDialogListener());
					}else{
						// dialog case 3: schedule exists
						// Get permitted actions
						String rView = child.get("VIEW");
						String rEdit = child.get("EDIT");
						String rDelete = child.get("DELETE");

						// Forget the positions of a previously pressed item
						viewOption = -1;
						editOption = -1;
						deleteOption = -1;

						// Builds a comma-joined label list while recording each action's position,
						// because a dialog index depends on which earlier actions are present.
						StringBuilder itemString = new StringBuilder();

						// View
						if(rView.equals("true")){
							itemString.append(getOuter().getString(R.string.gw_schedule_detail));
							viewOption = 0;
						}

						// Edit
						if(rEdit.equals("true")){
							if(!itemString.toString().equals("")){
								itemString.append(",");
							}
							itemString.append(getOuter().getString(R.string.common_edit));
							if(viewOption == 0){
								editOption = 1;
							}else{
								editOption = 0;
							}

						}
						// Delete
						if(rDelete.equals("true")){
							if(!itemString.toString().equals("")){
								itemString.append(",");
							}
							itemString.append(getOuter().getString(R.string.common_delete));
							// Delete's position follows the options before it. With view false,
							// edit true and delete true, Edit is at 0 and Delete at 1; with all
							// three true, the positions are 0, 1 and 2.
							if(editOption == 1){
								deleteOption = 2;
							}else if(viewOption == 0 || editOption == 0){
								deleteOption = 1;
							}else{
								deleteOption = 0;
							}
						}

						items = itemString.toString().split(",");
						itemDialog.setNegativeButton(getOuter().getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {}
						});
						itemDialog.setItems(items, new ItemActionDialogListener());

						// No permitted actions
						if(itemString.length() <= 0){
							Toast.makeText(getActivity(), "操作する権限がありません", Toast.LENGTH_SHORT).show();
							return true;
						}
					}
				}
				
				AlertDialog dialog = itemDialog.create();
				dialog.show();

				// Returning true marks the long press as consumed, so no ordinary click follows.
				return true;
			}// :onItemLongClick

			/////////////////////////////////////////////////////////////////////////////

			// Dialog listener for empty row
			public class NewEntryAltDialogListener implements DialogInterface.OnClickListener {
				/**
				 * Acts only on index 0, the single item its dialog shows; any other index does
				 * nothing.
				 */
				@Override
				public void onClick(DialogInterface dialogInterface, int index) {
					// Create new schedule data
					if(index == 0){
						dialogInterface.dismiss();
						openNew();
					}
				}
			}

			// Dialog listener for new
			public class NewEntryDialogListener implements DialogInterface.OnClickListener {

				/**
				 * Same behaviour as the empty-row listener, used for the group header dialog.
				 */
				@Override
				public void onClick(DialogInterface dialogInterface, int index) {
					// Create new schedule data
					if(index == 0){
						dialogInterface.dismiss();
						openNew();
					}
				}
			}

			// Dialog listener for view, edit and delete
			public class ItemActionDialogListener implements DialogInterface.OnClickListener {

				@Override
				public void onClick(DialogInterface dialogInterface, int index) {

					// Get schedule id
					int panelIndex = listAdapter.getGroupIndex(selectedItemId);
					int childIndex = listAdapter.getChildIndex(selectedItemId);
					@SuppressWarnings("unchecked")
					HashMap<String, String> child = (HashMap<String, String>) listView.getExpandableListAdapter().getChild(panelIndex, childIndex);

					String scheduleId = child.get("ID");

					// Execute action
					if(index == 0 && viewOption == 0){  // Indexes order is view, edit, delete
						dialogInterface.dismiss();
						// Viewing needs the entry's XML fragment wrapped by buildResultXml. An
						// empty result means the entry was not found for the current date, and
						// nothing opens.
						String resultXml = buildResultXml(getDate(), scheduleId);
						if(resultXml != null && !resultXml.equals("")){
							openView(scheduleId, resultXml);
						}
					} else if(index == 0 && editOption == 0 || index == 1 && editOption == 1){

						dialogInterface.dismiss();
						openEdit(scheduleId);

					}else if(index == 0 && deleteOption == 0
							|| index == 1 && deleteOption == 1 || index == 2 && deleteOption == 2){

						dialogInterface.dismiss();
						showDeleteDialog(scheduleId);

					}else{
						dialogInterface.dismiss();  // Nothing to do
					}
				}// :onClick
			}// :ItemActionDialogListener
		}// :ItemLongClickListener

		/////////////////////////////////////////////////////////////////////////////////////////

		public final void loadSchedules() {
			// Starts only when the gate is open. A logged-out session goes to the logout path
			// instead. Any previous task is cancelled, and the URL is rebuilt from the resource on
			// each call.
			if(loading){
				loading = false;
				if(getLibCommon().isLoggedOut(activity) != 0){
					showLibError("");
				}else{
					if(getLoadTask() != null){
						getLoadTask().cancel(true);
					}
					setLoadTask(null);
					loadUrl = getLibCommon().buildUrl(activity.getText(R.string.url_gw_schedule_get).toString());
					setLoadTask(new LoadScheduleTask(activity, loadUrl));
					// Sends the controller's current window, so callers set fromDate and toDate
					// first.
					getLoadTask().execute(new String[] {getFromDate(), getToDate()});
				}
			}
		}

		public final String buildResultXml(String date, String scheduleId){
			// Wraps the single entry's XML in a result element that carries the schedule's today
			// value and a fixed display title for the view screen. A null from the parser becomes
			// "".
			String resultXml = scheduleData.getScheduleXml(date, scheduleId);
			if(resultXml != null){
				return "<result><today>" + scheduleData.getToday() + "</today><display_title>詳細</display_title>" + resultXml + "</result>";
			}
			return "";
		}

		public final void collapseExpandedGroups(){
			// Replaces the list on each call, then records the DATE title of each expanded group
			// and collapses that group.
			expandedDates = new ArrayList<>();
			for(int i = 0; i < listView.getCount(); i++){
				if(listView.isGroupExpanded(i)){
					@SuppressWarnings("unchecked")
					HashMap<String, String> group = (HashMap<String, String>) listAdapter.getGroup(i);
					expandedDates.add(group.get("DATE"));
					listView.collapseGroup(i);
				}
			}
		}
	
		/////////////////////////////////////////////////////////////////////////////////////////

		public final void showLibError(String errorMessage){
			// Without a session, only the static logout result is set. Otherwise the session data
			// is cleared first and the session is passed along.
			if(getLibCommon() == null){
				LoginSession.setLogoutResult(activity, null, errorMessage);
				return;
			}
			getLibCommon().clearAllSessionData(activity);
			getLibCommon().setLogoutResult(activity, getLibCommon(), errorMessage);
		}

		///////// CONTENTS

		public final void renderContent(){
			// A missing parse or an empty display title counts as broken data and leads to the
			// error page. Rendering otherwise replaces the placeholder layout set in onCreate.
			if (scheduleData == null || scheduleData.getDisplayTitle().equals("")) {
				// If page data is broken, redirect to the error page.
				getLibCommon().showErrorPage(activity, getLibCommon().getResultCode(), "スケジュール", resultMessage);
				getLibCommon().onLoginResult(4, "データ取得エラー", resultMessage);
			}else{
				activity.setContentView(R.layout.gw_schedule_list);

				// Set the navi
				getLibCommon().setNaviContents(activity, BitmapFactory.decodeResource(getResources(),
						R.drawable.icon_gw_schedule), scheduleData.getDisplayTitle(), 0);
				// The first listener returns home, clearing the activities above it. The second
				// reloads the 28-day window around the current date.
				getLibCommon().setNaviListeners(activity, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Return to home
						Intent intent = new Intent(GwScheduleList.this, GwHome.class);
						intent.setFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
						getLibCommon().startActivityForResultChecked(getActivity(), intent, 0, true);
					}
				}, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Reload the page
						setFromDate(getListController().subtractDaysFromDate(GwScheduleList.getDate(), 7));
						setToDate(getListController().addDaysToDate(GwScheduleList.getDate(), 21));
						loadSchedules();
					}
				});

				// populateList must run first, because setupListListeners uses the listView it
				// looks up.
				populateList();
				setupListListeners();
				setupBackButton();
				setupNewButton();
				setupMonthlyButton();
				setupDailyButton();
				setupProjectSpinner(scheduleData.getProjects());
				setupModeLayout();
			}
			// Reopens the gate on both branches so a later reload can start.
			loading = true;
		}


		public final void populateList(){
			listView = activity.findViewById(R.id.gw_schedule_list_list);
			List<Map<String, String>> dayData = new ArrayList<>();
			List<List<Map<String, String>>> scheduleData = new ArrayList<>();
			// Index of the group whose date equals the current date. It stays 0 when no day
			// matches.
			int selectedPanel = 0;

			// Make the title and the child elements
			int dc = this.scheduleData.getDayCount();
			for(int i=0; i < dc; i++){
				// Header
				Map<String, String> group = new HashMap<>();

				// Title color
				String dbDate = this.scheduleData.getDay(i).getDate();
				// Day dates are compact "yyyyMMdd" strings and are compared with the stored
				// current date.
				if(dbDate.equals(GwScheduleList.getDate())){
					selectedPanel = i;
				}

				// For example, 20240310 with a day label becomes "2024/03/10 (label)";
				// toCompactDate reverses this for click handling.
				group.put("DATE", formatDateTitle(dbDate, this.scheduleData.getDay(i).getDowLabel()));
				String color = this.scheduleData.getDay(i).getDayType();
				String tColor = "";
				// Sundays and holidays get the holiday colour, Saturdays the Saturday colour, and
				// other days an empty colour string.
				if(color.equals("sunday") || color.equals("holiday")){
					tColor = getString(R.string.gw_schedule_holiday_color);
				}else if(color.equals("saturday")){
					tColor = getString(R.string.gw_schedule_saturday_color);
				}
				group.put("G_COLOR", tColor);
				dayData.add(group);

				// Child elements
				List<Map<String, String>> child = new ArrayList<>();
				int cc = this.scheduleData.getDay(i).getItemCount();
				for(int j=0; j < cc; j++){
					ScheduleParser.ScheduleItem item = this.scheduleData.getDay(i).getItem(j);
					Map<String, String> map = new HashMap<>();

					// Color
					String tmp = item.getColor();
					// Entries without a colour get the marker "NoColor", the same marker the empty
					// row uses.
					if(tmp.equals("")){
						tmp = "NoColor";
					}
					map.put("C_COLOR", tmp);

					// Time
					if(item.isAllDay()){
						map.put("TIME", getString(R.string.gw_schedule_allday));
					}else{
						// Timed entries show start and end as HH:mm. For example, 202403101330 and
						// 202403101500 give "13:30-15:00".
						map.put("TIME", String.format("%s-%s", formatTime(item.getStartTime()), formatTime(item.getEndTime())));
					}

					// Type
					map.put("TYPE", item.getType());

					// Info
					String item_name = item.getTitle();
					if(item_name != null){
						map.put("INFO", item_name);
					}

					// Facility
					String fc = item.getFacilityNames();
					// Facility names are blanked for entries the user may not view.
					if(!item.getCanView().equals("true")){
						fc = "";
					}
					if(fc != null){
						map.put("FACILITY", fc);
					}

					// Ids
					map.put("ID", item.getScheduleId());

					// Permissions
					map.put("VIEW", item.getCanView());
					map.put("EDIT", item.getCanEdit());
					map.put("DELETE", item.getCanDelete());
					child.add(map);
				}// :schedule

				// A day without entries gets one placeholder row, whose empty TIME the click
				// handlers treat as "create new".
				if(cc == 0){
					child.add(createEmptyRow());
				}

				scheduleData.add(child);
			}// :day

			// Create item data
			String lblGroup[] = { "DATE", "G_COLOR" };
			// Only the first five keys have view ids. ID and the three permission flags stay in
			// the map for the click and long-click handlers.
			String lblChild[] = { "C_COLOR", "TIME", "TYPE", "INFO", "FACILITY", "ID", "VIEW", "EDIT", "DELETE" };
			int resGroup[] = { R.id.gw_schedule_list_group_date, R.id.gw_schedule_list_group_date };
			int resChild[] = { R.id.gw_schedule_list_child_color, R.id.gw_schedule_list_child_time,
					R.id.gw_schedule_list_child_type, R.id.gw_schedule_list_child_info, R.id.gw_schedule_list_child_facility };

			// The header and footer hold the previous and next two-week buttons. The header shifts
			// flat list positions by one.
			listView.addHeaderView(createPrevWeeksHeader());
			listView.addFooterView(createNextWeeksFooter());

			listAdapter = new ColorizedExpandableAdapter(activity, dayData, R.layout.gw_schedule_list_group, lblGroup, resGroup,
					scheduleData, R.layout.gw_schedule_list_child, lblChild, resChild);
			listView.setAdapter(listAdapter);

			// Select the panel
			listView.setSelectionFromTop(selectedPanel + 1, 0);  // added head
			// The current day's group is scrolled to the top and expanded.
			listView.expandGroup(selectedPanel);

			// Set default colors
			listAdapter.setDefaultColor(getSelectColor());
			listAdapter.setEmptyText(getDate());

			listView.invalidateViews();
		}

		public final void setupListListeners(){
			listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
				@Override
				public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
					ColorizedExpandableAdapter listAdapter = (ColorizedExpandableAdapter) parent.getExpandableListAdapter();
					@SuppressWarnings("unchecked")
					HashMap<String, String> map = ((HashMap<String, String>) listAdapter.getGroup(groupPosition));
					String date = map.get("DATE");

					// A group click moves the current date to that day. Returning false keeps the
					// default expand and collapse.
					listAdapter.setEmptyText(date);
					parent.invalidateViews();

					// Save date
					setDate(toCompactDate(date));

					return false;
				}
			});

			listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				@Override
				public boolean onChildClick(ExpandableListView parent, View view, int groupPosition,
						int childPosition, long id) {
					ColorizedExpandableAdapter listAdapter = (ColorizedExpandableAdapter) parent.getExpandableListAdapter();
					@SuppressWarnings("unchecked")
					HashMap<String, String> map = ((HashMap<String, String>) listAdapter.getGroup(groupPosition));
					String date = map.get("DATE");

					listAdapter.setEmptyText(date);
					parent.invalidateViews();

					// Save date
					setDate(toCompactDate(date));

					// Check child element
					@SuppressWarnings("unchecked")
					HashMap<String, String> child = (HashMap<String, String>) parent.getExpandableListAdapter().getChild(groupPosition, childPosition);
					// Empty TIME marks the placeholder row, which opens a new entry. Otherwise the
					// entry opens in view mode only when its VIEW flag is "true" and its XML was
					// found.
					if(child.get("TIME").equals("")){
						// Empty row
						openNew();
					}else{
						// Exists a schedule
						// Get schedule Id
						String scheduleId = child.get("ID");
						String resultXml = buildResultXml(GwScheduleList.getDate(), scheduleId);
						String rView = child.get("VIEW");

						if(resultXml != null && !resultXml.equals("") && rView.equals("true")){
							openView(scheduleId, resultXml);
						}else{
							Toast.makeText(getActivity(), "詳細表示する権限がありません", Toast.LENGTH_SHORT).show();
						}
					}
					return false;
				}
			});

			// Item long click listener
			listView.setOnItemLongClickListener(new ItemLongClickListener());
		}

		public final void setupBackButton(){
			Button btnBack = activity.findViewById(R.id.gw_schedule_list_back);
			btnBack.setOnClickListener(new NavigationClickListener(ACTION_BACK));
		}

		public final void setupNewButton(){
			Button btnNew = activity.findViewById(R.id.gw_schedule_list_new);
			btnNew.setOnClickListener(new NavigationClickListener(ACTION_NEW));
		}

		public final void setupMonthlyButton(){
			Button btnMonthly = activity.findViewById(R.id.gw_schedule_list_monthly);
			btnMonthly.setOnClickListener(new NavigationClickListener(ACTION_MONTHLY));
		}

		public final void setupDailyButton(){
			Button btnDaily = activity.findViewById(R.id.gw_schedule_list_daily);
			// The daily button is hidden when another user is shown, matching the options menu.
			boolean isMyself = getViewUserId().equals("");
			if(isMyself){
				btnDaily.setOnClickListener(new NavigationClickListener(ACTION_DAILY));
			}else{
				btnDaily.setVisibility(View.GONE);
			}
		}

		public final void setupProjectSpinner(List<Member> projectData){
			final Spinner projectSelectSpinner = activity.findViewById(R.id.gw_schedule_list_project);
			ArrayAdapter<String> projectAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item);

			projectAdapter.setDropDownViewResource(R.layout.common_dropdown_item);

			if(getViewUserId().equals("")){
				projectSelectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					// Swallows the first selection callback, which the spinner delivers for the
					// selection set below when it is first laid out, so showing the list does not
					// trigger a reload.
					boolean isBlockEvent = true;
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						if (isBlockEvent) {
							isBlockEvent = false;
						} else {

							// Set selection index
							setProjectIndex(position);
							// Position 0 reloads self unless resetProjectFilter suppressed it,
							// then re-arms the reload. Other positions go to member selection for
							// that project.
							if(position == 0){
								if(reloadPending){
									loadSchedules();
								}
								reloadPending = true;
							}else{
								onProjectChanged();
							}
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {}
				});

				// Entry 0 is "my schedule", followed by each project name, so each spinner
				// position is a project index plus one.
				projectAdapter.add(getString(R.string.gw_schedule_common_myschedule));
				for(int i = 0; i < projectData.size(); i++){
					projectAdapter.add(projectData.get(i).getName());
				}
				projectSelectSpinner.setAdapter(projectAdapter);
				projectSelectSpinner.setSelection(getProjectIndex());
			}else{
				projectSelectSpinner.setVisibility(View.GONE);
			}
		}

		public final void setupModeLayout(){
			LinearLayout modeFrame = activity.findViewById(R.id.gw_schedule_list_mode_layout);
			// The mode bar appears only when another user is shown. It carries that user's name, a
			// button back to self and a button to choose another member.
			if(!getViewUserId().equals("")){
				modeFrame.setVisibility(View.VISIBLE);

				final TextView modeName = activity.findViewById(R.id.gw_schedule_list_mode_name);
				modeName.setText(getUserName());

				Button btnMode = activity.findViewById(R.id.gw_schedule_list_mode_self);
				btnMode.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Reset all and return to self mode
						setProjectIndex(0);
						setUserId("");
						finishWithResult(Activity.RESULT_OK);
						loadSchedules();
					}
				});

				btnMode = activity.findViewById(R.id.gw_schedule_list_mode_change);
				btnMode.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onProjectChanged();
					}
				});
			}
		}


		///////// VIEW DIALOGS

		public final void showDeleteDialog(String scheduleId){
			// The field named deleteUrl holds the schedule id for the button listeners.
			deleteUrl = scheduleId;

			AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
			alertDialog.setTitle(activity.getText(R.string.common_confirm).toString());
			alertDialog.setMessage(activity.getText(R.string.msg_confirm_delete).toString());
			// Delete sends notify "0" and the neutral button sends "1". Both cancel any previous
			// delete task first and target the delete endpoint with the current date.
			alertDialog.setPositiveButton(R.string.common_delete, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(getDeleteTask() != null) {
						getDeleteTask().cancel(true);
					}
					setDeleteTask(null);
					loadUrl = getLibCommon().buildUrl(getActivity().getText(R.string.url_gw_schedule_delete).toString());
					setDeleteTask(new DeleteScheduleTask(activity, loadUrl));
					getDeleteTask().execute(new String[] { deleteUrl, "0", getDate() });
				}
			});

			TextView custom = new TextView(activity);
			custom.setText(R.string.gw_schedule_delete_notify);
			custom.setTextScaleX(10);
			alertDialog.setNeutralButton(custom.getText(), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(getDeleteTask() != null) {
						getDeleteTask().cancel(true);
					}
					setDeleteTask(null);
					loadUrl = getLibCommon().buildUrl(getActivity().getText(R.string.url_gw_schedule_delete).toString());
					setDeleteTask(new DeleteScheduleTask(activity, loadUrl));
					getDeleteTask().execute(new String[] { deleteUrl, "1", getDate() });
				}
			});

			alertDialog.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {}
			});

			AlertDialog dialog = alertDialog.create();
			dialog.show();
			// -3 is the neutral button. Dialog buttons exist only after show, so the size is set
			// afterwards.
			dialog.getButton(-3).setTextSize(10);
		}

		public final void openView(String scheduleId, String resultXml){
			Intent intent = new Intent(GwScheduleList.this, GwScheduleView.class);
			// The view screen gets the id, the current date, the wrapped XML and today.
			intent.putExtra("ScheduleId", scheduleId);
			intent.putExtra("Date", GwScheduleList.getDate());
			intent.putExtra("Xml", resultXml);
			intent.putExtra("Today", GwScheduleList.getToday());
			getLibCommon().startActivityForResultChecked(activity, intent, Activity.RESULT_CANCELED, false);
		}

		public final void openEdit(String scheduleId){
			Intent intent = new Intent(GwScheduleList.this, GwScheduleEdit.class);
			intent.putExtra("Type", "edit");
			intent.putExtra("ScheduleId", scheduleId);
			intent.putExtra("Date", GwScheduleList.getDate());
			intent.putExtra("Today", GwScheduleList.getToday());
			getLibCommon().startActivityForResultChecked(activity, intent, Activity.RESULT_CANCELED, true);
		}

		public final void openNew(){
			Intent intent = new Intent(GwScheduleList.this, GwScheduleEdit.class);
			intent.putExtra("Type", "new");
			intent.putExtra("Date", GwScheduleList.getDate());
			intent.putExtra("Today", GwScheduleList.getToday());
			// A new entry starts on the current date with the selected project id.
			intent.putExtra("ProjectId", getProjectId());
			getLibCommon().startActivityForResultChecked(activity, intent, Activity.RESULT_CANCELED, true);
		}

		public final void openCalendar(){
			Intent intent = new Intent(GwScheduleList.this, GwScheduleCalendar.class);
			// The calendar receives the current date under the Today key, plus user and project,
			// so it shows the same view.
			intent.putExtra("Today", GwScheduleList.getDate());
			intent.putExtra("UserId", getViewUserId());
			intent.putExtra("UserName", getUserName());
			intent.putExtra("ProjectId", getProjectId());
			intent.putExtra("ProjectName", getProjectName());
			getLibCommon().startActivityForResultChecked(activity, intent, Activity.RESULT_CANCELED, true);
		}

		public final void openDaily(){
			Intent intent = new Intent(GwScheduleList.this, GwScheduleDaily.class);
			intent.putExtra("Date", GwScheduleList.getDate());
			intent.putExtra("Today", GwScheduleList.getDate());
			getLibCommon().startActivityForResultChecked(activity, intent, Activity.RESULT_CANCELED, true);
		}

		public final void openMemberSelect(String projectId, String projectName){
			Intent intent = new Intent(GwScheduleList.this, GwScheduleSelectMember.class);
			intent.putExtra("Called", "List");
			intent.putExtra("ProjectId", projectId);
			intent.putExtra("ProjectName", projectName);
			// Request code 11 lets onActivityResult recognise a cancelled member selection.
			getLibCommon().startActivityForResultChecked(activity, intent, 11, true);
		}

		///////// UTILITIES

		public final Map<String, String> createEmptyRow(){
			// Placeholder row: empty TIME marks it, INFO shows the "new" label, and every
			// permission flag is "false".
			Map<String, String> map = new HashMap<>();
			map.put("C_COLOR", "NoColor");
			map.put("TIME", "");
			map.put("TYPE", "");
			map.put("INFO", getString(R.string.common_new));
			map.put("FACILITY", "");
			map.put("ID", "");
			map.put("VIEW", "false");
			map.put("EDIT", "false");
			map.put("DELETE", "false");
			return map;
		}

		@SuppressLint("InflateParams")
		public final View createPrevWeeksHeader(){
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View header = layoutInflater.inflate(R.layout.common_header, null);

			Button labelButton = header.findViewById(R.id.btn_header);
			labelButton.setText("前の2週間");
			// The header button shifts the window back around the first day; the footer button,
			// built the same way, shifts it forward around the last day.
			labelButton.setOnClickListener(new WeekShiftListener(true));

			return header;
		}

		@SuppressLint("InflateParams")
		public final View createNextWeeksFooter(){
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View footer = layoutInflater.inflate(R.layout.common_footer, null);

			Button labelButton = footer.findViewById(R.id.btn_footer);
			labelButton.setText("次の2週間");
			labelButton.setOnClickListener(new WeekShiftListener(false));
			return footer;
		}

		final GwScheduleList getOuter() {
			// Gives the nested listeners the activity so they can read its string resources.
			return GwScheduleList.this;
		}

		// Parsing data
		public final int parseResponse(InputStream inStream){
			// The session's last result code is mapped first. Codes 9, 2, 10 and 7 only read the
			// server message; other codes parse the stream as schedule data. A parse failure or a
			// null stream becomes -1, and a non-null stream is always closed here.
			int result = getLibCommon().mapResultCode(activity, getLibCommon().getResultCode());

			resultMessage = activity.getText(R.string.msg_data_default).toString();

			if(inStream != null){
				XmlParser xmlParser;

				switch(result) {
				case 9:
				case 2:
				case 10:
					// Read the error message
					xmlParser = new XmlParser();
					resultMessage = getLibCommon().urlDecode(xmlParser.parseText(inStream, "UTF-8", "result", "message"));
					break;
				case 7:
					// Read the error message
					xmlParser = new XmlParser();
					resultMessage = getLibCommon().urlDecode(xmlParser.parseText(inStream, "UTF-8", "result", "message"));
					break;
				default:
					// Reuses the parser, clearing days, projects and day schedules so entries from
					// the old range do not mix with the new one.
					if(scheduleData == null){
						scheduleData = new ScheduleParser();
					}else{
						// Clear the data
						scheduleData.clearDays();
						scheduleData.clearProjects();
						scheduleData.clearDaySchedules();
					}

					if(!scheduleData.parse(getLibCommon(), inStream)){
						result = -1;
					}
				}
			}else{
				result = -1;
			}

			if(inStream != null){
				try {
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			return result;
		}// :parseResponse()


		// Handle the page result, true when the content should be rendered
		public final boolean handleResult(int resultCode) {
			// Codes -1 and 8 show error pages, 4 and 7 end the session, and 2 or any other code
			// renders. With code 2, parseResponse read only the message, so renderContent draws
			// scheduleData kept from an earlier load, or the error page when there is none.
			switch (resultCode) {
			case -1: // No response or unreadable data
				getLibCommon().showErrorPage(activity, getLibCommon().getResultCode(), getText(R.string.emsg_0000).toString(), getText(R.string.emsg_1001).toString());
				return false;
			case 2:
				return true;
			case 4:
				showLibError(getText(R.string.emsg_0002).toString());
				return false;
			case 7:
				showLibError(resultMessage);
				return false;
			case 8:
				getLibCommon().showErrorPage(activity, getLibCommon().getResultCode(), getText(R.string.emsg_0000).toString(), getText(R.string.emsg_1000).toString());
				return false;
			}

			return true;
		}

		public final void onProjectChanged(){
			// If member list and data exists...
			Spinner projectSelectSpinner = activity.findViewById(R.id.gw_schedule_list_project);
			// When the spinner is shown, the selected position minus one gives the project; for
			// example, position 2 means project 1. When it is hidden because another user is
			// shown, the stored project id and name are reused.
			if(!(projectSelectSpinner.getVisibility() == View.GONE)){

				// Save current project data
				setProjectId(scheduleData.getProjectId(getProjectIndex() - 1));
				setProjectName(scheduleData.getProjectName(getProjectIndex() - 1));
			}

			openMemberSelect(getProjectId(), getProjectName());
		}

		public final void resetProjectFilter(){
			// Makes the spinner's move to position 0 skip its reload once.
			reloadPending = false;

			Spinner projectSelectSpinner = activity.findViewById(R.id.gw_schedule_list_project);
			projectSelectSpinner.setSelection(0);  // Not reloading on list
		}

		public final void finishWithResult(int resultCode){
			// Sets the result without finishing. The result carries the session, today, user id
			// and name, with no logout flag and an empty error message.
			Intent intent = new Intent();

			intent.putExtra("LogoutFlag", false);
			intent.putExtra("ErrorMsg", "");

			intent.putExtra("LibCommon", getLibCommon());

			// Commit data
			intent.putExtra("Today", GwScheduleList.getToday());
			intent.putExtra("UserId", getViewUserId());
			intent.putExtra("UserName", getUserName());

			activity.setResult(resultCode, intent);
		}

		public final String subtractDaysFromDate(String dateStr, int subDays){
			// Works on "yyyyMMdd" and borrows at most one month, so subDays must be smaller than
			// the day plus the previous month's length, which holds for 7 and 14. For example,
			// 20240105 minus 7 gives day -2; the month becomes December 2023 with 31 days, giving
			// 20231229.
			int year = Integer.parseInt(dateStr.substring(0, 4));
			int month = Integer.parseInt(dateStr.substring(4, 6));
			int day = Integer.parseInt(dateStr.substring(6, 8));

			day -= subDays;

			if(day < 1){
				// Compute days in last month
				month -= 1;
				if(month < 1){
					month = 12;
					year -= 1;
				}
				day += getDaysInMonth(year, month, 1);
			}
			return String.format(Locale.getDefault(), "%04d%02d%02d", year, month, day);
		}

		public final String addDaysToDate(String dateStr, int addDays){
			int year = Integer.parseInt(dateStr.substring(0, 4));
			int month = Integer.parseInt(dateStr.substring(4, 6));
			int day = Integer.parseInt(dateStr.substring(6, 8));

			// Rolls over at most one month, using the length of the start month. For example,
			// 20240115 plus 21 gives day 36, over 31, so the result is 20240205; 20240310 plus 21
			// gives day 31 and stays 20240331.
			int lastDay = getDaysInMonth(year, month, day);
			day += addDays;

			if(day > lastDay){
				// Roll over into the next month
				month += 1;
				if(month > 12){
					month = 1;
					year += 1;
				}
				day -= lastDay;
			}
			return String.format(Locale.getDefault(), "%04d%02d%02d", year, month, day);
		}

		public final int getDaysInMonth(int year, int month, int day){
			// month is 1-based and day must be valid for that month. The method returns the
			// month's last day; for example, 2024 and 2 give 29.
			Calendar cal = Calendar.getInstance();
			cal.set(year, month - 1, day);
			return cal.getActualMaximum(Calendar.DATE);
		}

		public final String toCompactDate(String date){
			// Turns a "yyyy/MM/dd…" title back into "yyyyMMdd" by dropping the separators and the
			// label.
			return date.substring(0, 4) + date.substring(5, 7) + date.substring(8, 10);
		}

		public final String formatDateTitle(String date, String floatValue){
			return date.substring(0, 4) + "/" + date.substring(4, 6)
					+ "/" + date.substring(6, 8) + " (" + floatValue + ")";
		}

		public final String formatTime(String time){
			// Expects the hour at characters 8–9 and the minute at characters 10–11 of the time
			// string.
			return time.substring(8, 10) + ":" + time.substring(10, 12);
		}
	}// :ListController class

}// :GwScheduleList
