package jp.ne.lanretix.ks.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import app.event.ProgressDialog;
import app.form.LoginSession;
import app.form.XmlParser;
import page.PageInfo;
import app.xml.Member;
import app.xml.TodoEditResponse;

public class SfaReportEditTodo extends Activity {

	/**
	 * Session from the "LibCommon" extra. onActivityResult replaces it when a returned intent
	 * carries a session.
	 */
	private static LoginSession commonData = null;

	private LoadTodoTask loadTask = null;

	private EditFormController controller = null;

	/**
	 * Fields whose focus is cleared and whose keyboard is hidden in onWindowFocusChanged.
	 */
	private int editViewIds[] = {R.id.sfa_report_edit_todo_todoname,R.id.sfa_report_edit_todo_body};

	/**
	 * onCreate sets each launch value from the intent, using "" when the extra is absent, so later
	 * equals calls never see null.
	 */
	private static String todoId = "";
	private static String todoName = "";
	private static String limitDate = "";
	private static String limitFlag = "";
	private static String rankId = "";
	private static String body = "";

	/**
	 * Created on the first onCreate and reused after that. Each load passes it to
	 * fetchStreamWithRetry and disconnects it afterwards.
	 */
	private static PageInfo dateHolder = null;

	private static LoginSession getCommonData(){
		return commonData;
	}

	private static String getBody() {
		return body;
	}

	private static String getName() {
		return todoName;
	}

	private static String getRankId() {
		return rankId;
	}

	private static String getLimitDate() {
		return limitDate;
	}

	private static String getLimitFlag() {
		return limitFlag;
	}

	private static PageInfo getDateHolder(){
		return dateHolder;
	}

	private static String getTodoId(){
		return todoId;
	}

	/**
	 * Holds the parsed response and the chosen deadline, builds the form from them, and writes the
	 * activity result.
	 */
	private class EditFormController {
		private Activity activity = null;
		private TodoEditResponse formData = null;

		/**
		 * pendingMessage holds the URL built in loadTodo. responseMessage starts as the default
		 * message and is replaced by the server's message text for the message-only result codes.
		 */
		private String pendingMessage = "";
		private String responseMessage = "";

		/**
		 * Today's date, captured once at construction and used as the default deadline and the
		 * lower bound in validation.
		 */
		private int currentYear;
		private int currentMonth;
		private int currentDay;

		/**
		 * Deadline with a 1-based month. It stays -1 until bindDateField runs.
		 */
		private int year = -1;
		private int month = -1;
		private int day = -1;

		private Button dateButton = null;

		/**
		 * Sets a RESULT_CANCELED result right away, so the back key or back button returns it with
		 * the current session.
		 */
		protected EditFormController(Activity a){
			this.activity = a;
			// 初期値＆キャンセル時処理
			Intent i = new Intent();
			i.putExtra("LogoutFlag", false);
			i.putExtra("ErrorMsg", "");
			i.putExtra("LibCommon", getCommonData());
			a.setResult(RESULT_CANCELED, i);
			Calendar c = Calendar.getInstance();
			currentYear = c.get(Calendar.YEAR);
			// Calendar.MONTH is zero-based, so March (2) is stored as 3.
			currentMonth = c.get(Calendar.MONTH) + 1;
			currentDay = c.get(Calendar.DAY_OF_MONTH);
		}

		/**
		 * Called on the worker thread. With no stream, the code becomes -1. Codes 9, 2, 10 and 7
		 * only read result/message into responseMessage, URL-decoded; any other code parses the
		 * full form into formData, and a failed parse gives -1. A non-null stream is closed in
		 * each case.
		 */
		private int parseResponse(InputStream is) {
			// The session's result code is mapped before the stream is checked, so a null stream
			// overrides whatever code was mapped.
			int td = getCommonData().mapResultCode(activity, getCommonData().getResultCode());

			formData = new TodoEditResponse();
			responseMessage = activity.getText(R.string.msg_data_default).toString();

			if (is==null) {
				td = -1;
			} else {
				if (td!=9 && td!=2 && td!=10 && td!=7) {
					if (!formData.parse(getCommonData(), is)) {
						td = -1;
					}
				} else {
					XmlParser p = new XmlParser();
					responseMessage = getCommonData().urlDecode(p.parseText(is, "UTF-8", "result", "message"));
				}
			}

			if (is!=null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			return td;
		}

		/**
		 * Returns true when the form should be built: for 2 and for any code not listed, such as 9
		 * or 10. 8 and -1 show the error page with emsg_1000 or emsg_1001, 4 goes to the logout
		 * screen with emsg_0002, and 7 goes there with the server's message.
		 */
		protected boolean handleResultCode(int td) {
			switch(td) {
				case 2:
					return true;
				case 8:
					getCommonData().showErrorPage(
						activity,
						getCommonData().getResultCode(),
						getText(R.string.emsg_0000).toString(),
						getText(R.string.emsg_1000).toString()
					);
					return false;
				case 4:
					showErrorScreen(getText(R.string.emsg_0002).toString());
					return false;
				case -1:
					getCommonData().showErrorPage(
						activity,
						getCommonData().getResultCode(),
						getText(R.string.emsg_0000).toString(),
						getText(R.string.emsg_1001).toString()
					);
					return false;
				case 7:
					showErrorScreen(responseMessage);
					return false;
				default:
					return true;
			}
		}

		protected void showEditForm() {
			// An empty display title counts as a failed load. It shows the error page with
			// responseMessage and records login result 4 instead of building the form.
			if ( formData==null || formData.getDisplayTitle().equals("") ) {
				getCommonData().showErrorPage(activity, getCommonData().getResultCode(), "営業報告", responseMessage);
				getCommonData().onLoginResult(4, "データ取得エラー", responseMessage);
				return;
			}

			// The form layout replaces the noview placeholder, so every findViewById below depends
			// on this call coming first.
			activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			activity.setContentView(R.layout.sfa_report_edit_todo);

			getCommonData().setNaviContents(activity, BitmapFactory.decodeResource(getResources(), R.drawable.icon_sfa_report), formData.getDisplayTitle(), 4);
			// ホームボタン
			getCommonData().setNaviListeners(
				activity,
				new View.OnClickListener() {
					public void onClick(View v) {
						Intent i = new Intent(activity, SfaHome.class);
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						// Clears the activities above SfaHome when going home.
						getCommonData().startActivityForResultChecked(activity, i, RESULT_CANCELED, true);
					}
				},
				// リロードボタン
				new View.OnClickListener() {
					public void onClick(View v) {
						// Runs the whole fetch again, which rebuilds the form from scratch.
						loadTodo();
					}
				}
			);

			// ToDo ID が空で名前が渡された場合は、渡された値をフォームに反映する
			if ( getTodoId().equals("") && !getName().equals("") ) {
				formData.setNameValue(getName());
				formData.setTimelimitDateValue(getLimitDate());
				formData.setTimelimitFlagValue(getLimitFlag());
				formData.setRankItemValue(getRankId());
				formData.setBodyValue(getBody());
			}

			// bindDateField must run before bindTimeLimitFlag: the checkbox listener writes to
			// dateButton, which bindDateField assigns, and setChecked(true) fires that listener.
			bindBackButton();
			bindRegisterButton();
			decorateTitle();

			bindTodoName(formData.getNameValue());
			bindDateField(formData.getTimelimitDateValue(), formData.getTimelimitFlagValue());
			bindTimeLimitFlag(formData.getTimelimitFlagValue());
			bindRankSpinner(formData.getRanks(), formData.getRankValue());
			bindBody(formData.getBodyValue());
		}

		/**
		 * Adds the member names in list order. selectedIndex ends at the last member whose id
		 * equals assignDefault, or 0 when none match. On register, the chosen position is mapped
		 * back to an id through formData.getRankId.
		 */
		private void bindRankSpinner(List<Member> assign, String assignDefault) {
			Spinner spinner = (Spinner)activity.findViewById(R.id.sfa_report_edit_todo_rank);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(R.layout.common_dropdown_item);
			int selectedIndex = 0;
			for(int i=0; i<assign.size();i++){
				if( assignDefault.equals(assign.get(i).getId()) ) {
					selectedIndex = i;
				}
				adapter.add(assign.get(i).getName());
			}
			spinner.setAdapter(adapter);
			spinner.setSelection(selectedIndex);
		}

		private void bindTodoName(String todoName) {
			EditText todoNameEditText = (EditText)activity.findViewById(R.id.sfa_report_edit_todo_todoname);
			todoNameEditText.setText(todoName);
		}

		private void bindBody(String body) {
			EditText bodyEditText = (EditText)activity.findViewById(R.id.sfa_report_edit_todo_body);
			bodyEditText.setText(body);
		}

		private void bindDateField(String timeLimitDate, String timeLimitFlag) {
			dateButton = (Button)activity.findViewById(R.id.sfa_report_edit_todo_timelimitdate);
			// A non-empty date is read as yyyyMMdd from characters 0-3, 4-5 and 6-7. An empty one
			// falls back to today.
			if( !timeLimitDate.equals("")) {
				year = Integer.parseInt(timeLimitDate.substring(0, 4));
				month = Integer.parseInt(timeLimitDate.substring(4, 6));
				day = Integer.parseInt(timeLimitDate.substring(6, 8));
			} else {
				year = currentYear;
				month = currentMonth;
				day = currentDay;
			}
			dateButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// DatePickerDialog uses zero-based months, so month - 1 goes in and m + 1 is
					// stored back.
					new DatePickerDialog(v.getContext(), new DatePickerDialog.OnDateSetListener() {
						public void onDateSet(DatePicker view, int y, int m, int d) {
							year = y;
							month = m + 1;
							day = d;
							dateButton.setText(String.format(Locale.getDefault(),"%04d/%02d/%02d", year, month, day));
						}
					}, year, month - 1, day).show();
				}
			});
			String txt = "";
			// The label shows "not specified" when the flag text is "true", otherwise the given
			// date with slashes, and for an empty date today as yyyy/MM/dd.
			if( timeLimitFlag.equals("true") ){
				txt = getString(R.string.common_notspecified);
			}else if ( !timeLimitDate.equals("") ) {
				txt = getCommonData().insertSeparators(timeLimitDate, "/", "/", null, null, null, null);
			} else {
				txt = String.format(Locale.getDefault(),"%04d/%02d/%02d", year, month, day);
			}
			dateButton.setText(txt);
		}

		private void bindTimeLimitFlag(String flg){
			CheckBox timelimitFlagCheckBox = (CheckBox) activity.findViewById(R.id.sfa_report_edit_todo_timelimitflag);
			// Unchecking resets the deadline to the current day, not to any earlier choice.
			// Checking shows "not specified" and disables the date button.
			timelimitFlagCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					String txt = "";
					if( !isChecked ) {
						Calendar c = Calendar.getInstance();
						year = c.get(Calendar.YEAR);
						month = c.get(Calendar.MONTH) + 1;
						day = c.get(Calendar.DAY_OF_MONTH);
						txt = String.format(Locale.getDefault(),"%04d/%02d/%02d", year, month, day);
					} else {
						txt = getString(R.string.common_notspecified);
					}
					dateButton.setText(txt);
					dateButton.setEnabled(!isChecked );
				}
			});
			// The listener is registered first, so a "true" flag disables the date button.
			// "false", "" or other text leaves the box unchecked without firing the listener.
			timelimitFlagCheckBox.setChecked( Boolean.parseBoolean(flg) );
		}

		private void decorateTitle() {
			TextView essentialItem = (TextView)activity.findViewById(R.id.sfa_report_edit_todo_title_todoname);
			// Wraps the existing title text in the common_essential_item format string and renders
			// it as HTML. FROM_HTML_MODE_LEGACY is used on N and later, and the one-argument form
			// on older releases.
			String org = String.format(getText(R.string.common_essential_item).toString(), essentialItem.getText().toString());
			if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
				essentialItem.setText(Html.fromHtml(org, Html.FROM_HTML_MODE_LEGACY));
			} else {
				essentialItem.setText(Html.fromHtml(org));
			}
		}

		/**
		 * Returns newline-joined messages for the name, the body and the deadline; an empty string
		 * means the input is valid.
		 */
		private String buildValidationMessage(){
			StringBuilder builder = new StringBuilder();

			// The name's required flag comes from getNameType and its maximum length from
			// getNameId.
			builder.append(
				validateField(
					"ToDo名",
					readText(R.id.sfa_report_edit_todo_todoname),
					formData.getNameType(),
					formData.getNameLabel(),
					formData.getNameId()
				)
			);

			// "false" makes the body optional, so only its length is checked, against getBodyId.
			String m = validateField("本文",readText(R.id.sfa_report_edit_todo_body), "false", formData.getBodyName(), formData.getBodyId());
			if ( !m.equals("") ) {
				if ( !builder.toString().equals("") ) {
					builder.append("\n");
				}
				builder.append(m);
			}

			CheckBox timelimitFlagCheckBox = (CheckBox) activity.findViewById(R.id.sfa_report_edit_todo_timelimitflag);
			// With a deadline set, compares the chosen day with the captured current day at
			// midnight, with milliseconds cleared. A form left open past midnight still compares
			// against the earlier day.
			if( !timelimitFlagCheckBox.isChecked() ){
				Calendar targetDate = Calendar.getInstance();
				targetDate.set(year,month - 1,day,0,0,0);
				targetDate.set(Calendar.MILLISECOND, 0);
				Calendar c = Calendar.getInstance();
				c.set(currentYear,currentMonth - 1,currentDay,0,0,0);
				c.set(Calendar.MILLISECOND, 0);

				if( targetDate.compareTo(c) < 0 ){
					if ( !builder.toString().equals("") ) {
						builder.append("\n");
					}
					builder.append("期限が今日より前を指定されています。");
				}
			}
			return builder.toString();
		}

		/**
		 * An empty value yields a message only when requiredFlag is "true". Otherwise the length
		 * is checked against Integer.parseInt(fieldLength): for "50" and 51 characters, the
		 * message is the label plus "を50文字以内で入力してください。". Non-numeric lengths throw
		 * NumberFormatException.
		 */
		private String validateField(String label, String value, String requiredFlag, String fieldLabel, String fieldLength) {
			StringBuilder builder = new StringBuilder();
			if ( value.equals("") ) {
				if ( requiredFlag.equals("true") ) {
					builder.append(label);
					builder.append("を入力してください。");
				}
				return builder.toString();
			}

			int max = Integer.parseInt(fieldLength);
			if ( value.length() > max ) {
				builder.append(label);
				builder.append("を");
				builder.append(fieldLength);
				builder.append("文字以内で入力してください。");
			}
			return builder.toString();
		}

		private void bindBackButton() {
			Button backButton = ((Button)activity.findViewById(R.id.button_back));
			backButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Leaves with the canceled result set in the constructor.
					finish();
				}
			});
		}

		private void bindRegisterButton() {
			Button registerButton = ((Button)activity.findViewById(R.id.button_register));
			registerButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String m = buildValidationMessage();
					// A validation failure shows a toast and keeps the form open.
					if ( !m.equals("") ) {
						Toast.makeText(activity, m, Toast.LENGTH_SHORT).show();
						return;
					}

					String todoName = ((EditText)activity.findViewById(R.id.sfa_report_edit_todo_todoname)).getText().toString();
					CheckBox timelimitFlagCheckBox = (CheckBox) activity.findViewById(R.id.sfa_report_edit_todo_timelimitflag);
					// The deadline is sent as yyyyMMdd even when "not specified" is checked; the
					// flag is sent as "true" or "false".
					String timelimitYmd = String.format(Locale.getDefault(),"%04d%02d%02d", year, month, day);
					boolean timelimitFlag = timelimitFlagCheckBox.isChecked();
					int rankPos = ((Spinner) activity.findViewById(R.id.sfa_report_edit_todo_rank)).getSelectedItemPosition();
					String body = ((EditText)activity.findViewById(R.id.sfa_report_edit_todo_body)).getText().toString();

					Intent i = new Intent();
					i.putExtra("LogoutFlag", false);
					i.putExtra("ErrorMsg", "");
					i.putExtra("LibCommon", getCommonData());

					// Returns the launch id, which is "" for a new entry.
					i.putExtra("Id", getTodoId());
					i.putExtra("Name", todoName);
					i.putExtra("LimitDate", timelimitYmd);
					i.putExtra("LimitFlag", timelimitFlag ? "true" : "false");
					i.putExtra("RankId", formData.getRankId(rankPos));
					i.putExtra("Body", body);

					activity.setResult(RESULT_OK, i);
					activity.finish();
				}
			});
		}

		private void loadTodo() {
			// A logged-out session goes straight to the logout screen without a request.
			if ( getCommonData().isLoggedOut(activity) != 0 ) {
				showErrorScreen("");
				return;
			}

			// 二重実行防止
			if ( loadTask!=null ) {
				// Cancels any earlier task so that only the newest one builds the form.
				loadTask.cancel(true);
			}
			loadTask = null;

			pendingMessage = getCommonData().buildUrl(
				activity.getText(R.string.url_gw_todo_edit).toString()
			);

			loadTask = new LoadTodoTask(activity, pendingMessage);
			loadTask.execute();
		}

		/**
		 * Without a session, it uses the static setLogoutResult. Otherwise it clears the stored
		 * session data first.
		 */
		private void showErrorScreen(String text) {
			if (getCommonData() == null) {
				LoginSession.setLogoutResult(activity, null, text);
				return;
			}
			getCommonData().clearAllSessionData(activity);
			getCommonData().setLogoutResult(activity, getCommonData(), text);
		}

		private String readText(int id) {
			EditText editText = (EditText)activity.findViewById(id);
			// Returns "" when the view is missing, such as before the form layout is set.
			return editText!=null ? editText.getText().toString() : "";
		}

	}

	/**
	 * Shows a progress dialog, fetches and parses on a worker thread, then builds the form on the
	 * UI thread. Cancelling clears active, so a late onPostExecute does nothing.
	 */
	@SuppressLint("StaticFieldLeak")
	private class LoadTodoTask extends AsyncTask<String, Integer, Integer> {

		private Activity activity = null;

		private String url = "";
		private ProgressDialog progressDialog = null;
		private boolean active = true;

		public LoadTodoTask(Activity a, String url) {
			activity = a;
			this.url = url;
		}

		@Override
		public Integer doInBackground(String... params) {
			int td = -1;
			// LinkedHashMap keeps the parameters in insertion order for the request.
			LinkedHashMap<String,String> parameters = new LinkedHashMap<>();
			parameters.put("call_module", "sfa_report");
			parameters.put("todo_id", getTodoId());

			// Passes the shared dateHolder and 3 as the retry count.
			InputStream is = getCommonData().fetchStreamWithRetry(activity, getDateHolder(), this.url, parameters, 3);
			// Parsing happens here, on the worker thread; without a controller the code stays -1.
			if(controller!=null){
				td = controller.parseResponse(is);
			}
			// Disconnects only after parseResponse has read and closed the stream.
			getDateHolder().disconnect();
			return td;
		}

		@Override
		public void onPostExecute(Integer result) {
			if ( !active ) {
				return;
			}

			// The form is built before the dialog is dismissed, so the dialog stays visible during
			// layout.
			if ( controller!=null && controller.handleResultCode(result) ) {
				controller.showEditForm();
			}

			if ( progressDialog!=null ) {
				progressDialog.dismiss();
			}
		}

		@Override
		public void onCancelled() {
			active = false;
			if ( progressDialog!=null ) {
				progressDialog.dismiss();
			}
		}

		@Override
		public void onPreExecute() {
			progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage( getText(R.string.msg_nowloading).toString() );
			progressDialog.show();
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		boolean logoutFlag = false;
		String message = "";
		if ( intent != null ) {
			LoginSession result = (LoginSession)intent.getSerializableExtra("LibCommon");
			if ( result!=null ) {
				commonData = result;
			}

			if ( intent.getCharSequenceExtra("ErrorMsg")!=null ) {
				message = intent.getCharSequenceExtra("ErrorMsg").toString();
			}

			logoutFlag = intent.getBooleanExtra("LogoutFlag",false);
		}

		if ( controller!=null ) {
			if ( logoutFlag )
				controller.showErrorScreen(message);
		}
	}

	// ////////////////////////////////
	// Activity lifecycle event methods
	// ////////////////////////////////

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Each time focus changes, clears focus and hides the keyboard for both edit fields.
		// findViewById returns null while the placeholder layout is showing.
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		for( int id : editViewIds ){
			EditText editText = (EditText)findViewById(id);
			if( null != editText ) {
				editText.clearFocus();
				inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView. The noview placeholder stays until
		// the load finishes.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.noview);

		Intent intent = getIntent();
		commonData = (LoginSession)intent.getSerializableExtra("LibCommon");

		if( dateHolder == null ){
			dateHolder = new PageInfo(0, 0, 0);
		}

		todoId = intent.getStringExtra("TodoId");
		if (todoId == null) {
			todoId = "";
		}

		todoName = intent.getStringExtra("Name");
		if (todoName == null) {
			todoName = "";
		}

		limitDate = intent.getStringExtra("LimitDate");
		if (limitDate == null) {
			limitDate = "";
		}

		limitFlag = intent.getStringExtra("LimitFlag");
		if (limitFlag == null) {
			limitFlag = "";
		}

		rankId = intent.getStringExtra("RankId");
		if (rankId == null) {
			rankId = "";
		}

		body = intent.getStringExtra("Body");
		if (body == null) {
			body = "";
		}

		if ( controller==null ) {
			controller = new EditFormController(this);
		}

		// Without a session, no request is made and the screen goes straight to the logout result
		// with emsg_0002.
		if ( commonData==null ) {
			// ログイン前は前に戻す
			controller.showErrorScreen(getText(R.string.emsg_0002).toString());
			return;
		}

		controller. loadTodo();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.basis_noreload, menu);

		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key cancels a running load; super then finishes with the default canceled
		// result.
		if ( keyCode == KeyEvent.KEYCODE_BACK ) {
			// 戻るキーで読み込み中のタスクを止める
			if ( loadTask!=null ) {
				loadTask.cancel(true);
			}
			loadTask = null;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_logout:
				if ( controller != null ) {
					// Clears the stored SSO cookie and domain before going to the logout screen.
					commonData.saveSsoCookie(controller.activity, "");
					commonData.saveSsoDomain(controller.activity, "");
					controller.showErrorScreen("");
				}
				break;
		}
		// Returns true for every item, including unhandled ones.
		return true;
	}
}
