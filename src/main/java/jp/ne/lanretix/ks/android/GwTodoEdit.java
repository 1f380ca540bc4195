package jp.ne.lanretix.ks.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.Group;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import app.event.ProgressDialog;

import app.form.LoginSession;
import app.form.XmlParser;

import app.xml.Member;
import app.xml.TodoXmlParser;

import page.PageInfo;

/**
 * The nested classes are inner, non-static classes, so they reach loadTask, registerTask, form and
 * the activity's own getText, getString and getResources directly.
 */
public class GwTodoEdit extends Activity
{
	/** 作業スレッド(データ読んでくるやつ) */
	public TodoLoadTask loadTask = null;
	/** 作業スレッド(登録する) */
	public TodoRegisterTask registerTask = null;
	/** 画面クラス */
	public TodoEditForm form = null;
	/**
	 * IDs of the two text fields; onWindowFocusChanged clears their focus and hides the soft
	 * keyboard for each of them.
	 */
	public int[] editViewIds = {
		R.id.gw_todo_edit_todoname,
		R.id.gw_todo_edit_body
	};
	/** 自身のアプリのライブラリ */
	public static LoginSession libCommon;
	/** セッション情報 */
	public static PageInfo sessionInfo;
	public static String todoId = "";


	/** ToDoの読み込み処理 */
	@SuppressLint("StaticFieldLeak")
	public class TodoLoadTask extends AsyncTask<String, Integer, Integer>
	{
		/** 呼び出し元アクティビティ */
		public Activity activity;
		/** URL */
		public String url;
		/** プログレスダイアログ */
		public ProgressDialog progressDialog = null;
		/** キャンセルされていない間はtrue */
		public boolean active = true;

		/**
		 * Only the activity and URL are stored; the arguments passed to execute are ignored by
		 * doInBackground.
		 */
		public TodoLoadTask(Activity activity, String urlPath)
		{
			this.activity = activity;
			url = urlPath;
		}

		@Override
		public void onPreExecute()
		{
			/** プログレスダイアログ準備 */
			progressDialog = new ProgressDialog(activity);
			// getText belongs to the enclosing activity, which this inner class can reach.
			progressDialog.setMessage(getText(R.string.msg_nowloading).toString());
			progressDialog.show();
		}

		@Override
		public Integer doInBackground(String... param)
		{
			String parameterId = "todo_id";
			int result = -1;
			LinkedHashMap<String,String> parameters = new LinkedHashMap<>();
			parameters.put(parameterId, GwTodoEdit.getTodoId());
			/** 実行 */
			InputStream stream = libCommon.fetchStreamWithRetry(activity, sessionInfo, url, parameters, 3);
			/** 取得データを解析 */
			if(form != null)
			{
				result = form.handleResponse(stream);
			}
			/** 退避したデータを戻す */
			sessionInfo.disconnect();
			/** 返り値返却 */
			return result;
		}

		/**
		 * Runs instead of onPostExecute after cancel(true) from fetchTodo or cancelTasks; active
		 * is cleared as a second guard so a late onPostExecute does not build the form.
		 */
		@Override
		public void onCancelled()
		{
			/** メインのハンドラーによる停止操作 */
			active = false;
			/** プログレスダイアログ停止 */
			if(progressDialog != null)
			{
				progressDialog.dismiss();
			}
		}

		@Override
		public void onPostExecute(Integer result)
		{
			// The dialog is dismissed inside this guard because onCancelled has already dismissed
			// it on the cancelled path.
			if(active == true)
			{
				if(form != null && form.checkResult(result) == true)
				{
					form.bindEditForm();
				}
				if(progressDialog != null)
				{
					progressDialog.dismiss();
				}
			}
		}
	}

	/** ToDoの登録処理 */
	@SuppressLint("StaticFieldLeak")
	public class TodoRegisterTask extends AsyncTask<String, Integer, Void>
	{
		/** 呼び出し元アクティビティ */
		public Activity activity;
		/** URL */
		public String url;
		/** パラメータ */
		public LinkedHashMap<String, String> params;
		/** プログレスダイアログ */
		public ProgressDialog progressDialog = null;
		/** 結果メッセージ */
		public String resultMessage = "";

		/**
		 * params is the ordered map built by the register button and is kept as the same map, not
		 * copied.
		 */
		public TodoRegisterTask(Activity activity, String url, LinkedHashMap<String, String> params)
		{
			this.activity = activity;
			this.url = url;
			this.params = params;
		}

		@Override
		public void onPreExecute()
		{
			/** プログレスダイアログの準備 */
			progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage(getText(R.string.msg_nowwriting).toString());
			progressDialog.show();
		}

		@Override
		public Void doInBackground(String... param)
		{
			// Uses the same retry count of 3 as loading; a null stream leaves resultMessage empty.
			InputStream stream = libCommon.fetchStreamWithRetry(activity, sessionInfo, url, params, 3);
			/** 取得データを解析 */
			if(stream != null)
			{
				XmlParser parser = new XmlParser();
				// The server's result/message text is URL-decoded and used in both outcomes:
				// passed back to the caller on success, shown as a toast on failure.
				resultMessage = libCommon.urlDecode(parser.parseText(stream, "UTF-8", "result", "message"));
				try
				{
					stream.close();
				}
				catch(IOException ex)
				{
					// A failure to close is only logged; the message has already been read.
					ex.printStackTrace();
				}
			}
			/** 退避したデータを戻す */
			sessionInfo.disconnect();
			/** 返り値返却 */
			return null;
		}

		@Override
		public void onPostExecute(Void param)
		{
			/** プログレスダイアログの停止 */
			if(progressDialog != null)
			{
				progressDialog.dismiss();
			}
			if(form != null)
			{
				// The outcome is read from the result code held by libCommon after the request,
				// not from the parsed stream; mapResultCode turns it into a local code where 0
				// means success.
				String resultCode = libCommon.getResultCode();
				int localCode = libCommon.mapResultCode(activity, resultCode);
				// On failure the register button is re-enabled, since the click handler disabled
				// it before starting this task.
				if(localCode == 0)
				{
					/** 成功した場合には結果を返して画面を閉じる */
					Intent intent = new Intent();
					intent.putExtra("LogoutFlag", false);
					intent.putExtra("ErrorMsg", "");
					// The session object goes back so the calling activity can pick up its updated
					// state.
					intent.putExtra("LibCommon", libCommon);
					intent.putExtra("resultMessage", resultMessage);
					// setResult must come before finish for the caller to receive RESULT_OK and
					// these extras.
					activity.setResult(Activity.RESULT_OK, intent);
					activity.finish();
				}
				else
				{
					/** 失敗した場合にはメッセージを表示 */
					Toast.makeText(activity, resultMessage, Toast.LENGTH_SHORT).show();
					/** ボタンを活性化させる */
					form.enableRegister(true);
				}
			}
		}
	}

	/** ToDo編集画面クラス */
	public class TodoEditForm
	{
		/** 呼び出し元アクティビティ */
		public Activity activity;
		/** URL */
		public String url = "";
		/** メッセージ */
		public String message = "";
		/** データ */
		public TodoXmlParser todoData = null;
		/** ボタン */
		public Button registerButton = null;
		/**
		 * Set in bindTimelimitDate; both the date picker callback and the no-deadline checkbox
		 * write their text into it.
		 */
		public Button timelimitButton = null;
		/**
		 * year, month and day stay -1 until bindTimelimitDate runs; month is kept 1-based (1 to
		 * 12), unlike Calendar, so it is shifted by one whenever it goes to DatePickerDialog or
		 * Calendar.set.
		 */
		public int year = -1;
		public int month = -1;
		public int day = -1;
		/**
		 * The current date is captured once when the form is built; validation compares against
		 * this captured day, not the moment of submitting.
		 */
		public int currentYear;
		public int currentMonth;
		public int currentDay;

		/** コンストラクタ */
		public TodoEditForm(Activity activity)
		{
			this.activity = activity;
			// A cancelled result with LogoutFlag false and the session is set in advance, so
			// leaving by the back button or the screen's back button reports cancellation while
			// still returning the session.
			Intent intent = new Intent();
			/** 初期の結果を設定しておく */
			intent.putExtra("LogoutFlag", false);
			intent.putExtra("ErrorMsg", "");
			intent.putExtra("LibCommon", GwTodoEdit.getLibCommon());
			activity.setResult(Activity.RESULT_CANCELED, intent);

			/** 現在時刻を取得する。 */
			Calendar calendar = Calendar.getInstance();
			currentYear = calendar.get(Calendar.YEAR);
			// Calendar.MONTH is zero-based, so March (2) is stored as 3.
			currentMonth = calendar.get(Calendar.MONTH) + 1;
			currentDay = calendar.get(Calendar.DAY_OF_MONTH);
		}

		/** エラー時・ログアウト時の処理 */
		public void showErrorDialog(String resultMessage)
		{
			// Without a session object the static logout path is used with null; otherwise all
			// session data is cleared first and then the logout result is set from that same
			// object.
			if(libCommon == null)
			{
				LoginSession.setLogoutResult(activity, null, resultMessage);
				return;
			}
			libCommon.clearAllSessionData(activity);
			libCommon.setLogoutResult(activity, libCommon, resultMessage);
		}

		/** 通知フラグを設定 */
		public void setAlarmFlag(String alarmFlag)
		{
			CheckBox checkBox = activity.findViewById(R.id.gw_todo_edit_alarmflag);
			// parseBoolean yields true only for "true" in any letter case; every other value,
			// including null, leaves the box unchecked.
			Boolean checked = Boolean.parseBoolean(alarmFlag);
			checkBox.setChecked(checked);
		}

		/** 本文を設定 */
		public void setBody(String body)
		{
			EditText editText = activity.findViewById(R.id.gw_todo_edit_body);
			editText.setText(body);
		}

		/** カテゴリーのスピナを設定 */
		public void populateCategories(List<Member> categories, String todoCategoryId)
		{
			Spinner spinner = activity.findViewById(R.id.gw_todo_edit_category);
			int position = 0;
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				activity, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(R.layout.common_dropdown_item);
			for(int ii = 0; ii < categories.size(); ii++)
			{
				if(todoCategoryId.equals(categories.get(ii).getId()) == true)
				{
					position = ii;
				}
				adapter.add(categories.get(ii).getName());
			}
			spinner.setAdapter(adapter);
			spinner.setSelection(position);
		}

		/** 登録先を設定 */
		public void setEntry(String userId, String userName)
		{
			TextView textView = activity.findViewById(R.id.gw_todo_edit_entry);
			// The tag carries the user ID that validation and the register request read; the
			// visible text is only the name.
			textView.setTag(userId);
			textView.setText(userName);
		}

		/** 変更履歴を設定 */
		public void populateHistory(List<TodoXmlParser.TodoHistory> todoHistorys)
		{
			// At most four rows are added, for history indexes 0 to 3, each found by searching the
			// whole list for a matching getIndex, so rows come out in index order whatever the
			// list order; for a list with indexes 2, 0, 1 the rows show 0, 1, 2, and an index with
			// no entry adds no row.
			int count = todoHistorys.size();
			if(count > 0)
			{
				TodoXmlParser.TodoHistory history = null;
				TableLayout tableLayout = activity.findViewById(R.id.gw_todo_edit_history_table);
				TableRow.LayoutParams layoutParameter = new TableRow.LayoutParams(
					TableRow.LayoutParams.WRAP_CONTENT,
					TableRow.LayoutParams.WRAP_CONTENT);
				// A right margin of 16 pixels separates the user-name column from the timestamp
				// column.
				layoutParameter.setMargins(0, 0, 16, 0);
				for(int jj = 0; jj < count; jj++)
				{
					// Stops after index 3, capping the table at four rows.
					if(jj == 4)
					{
						break;
					}
					history = null;
					for(int ii = 0; ii < count; ii++)
					{
						TodoXmlParser.TodoHistory item = todoHistorys.get(ii);
						if(item.getIndex() == jj)
						{
							history = item;
							break;
						}
					}
					if(history != null)
					{
						TextView textView1 = new TextView(activity);
						textView1.setTextColor(0xff000000);
						textView1.setText(history.getUserName());
						TextView textView2 = new TextView(activity);
						textView2.setTextColor(0xff000000);
						// The created-at value is formatted by insertSeparators with "/", "/", "
						// ", ":", ":" between its parts.
						textView2.setText(libCommon.insertSeparators(history.getCreatedAt(), "/", "/", " ", ":", ":", null));
						TableRow tableRow = new TableRow(activity);
						tableRow.addView(textView1, layoutParameter);
						tableRow.addView(textView2);
						tableLayout.addView(tableRow);
					}
				}
			}
			else
			{
				// An empty history list hides the whole history group instead of showing an empty
				// table.
				Group history = activity.findViewById(R.id.gw_todo_edit_history);
				history.setVisibility(View.GONE);
			}
		}

		/** プロジェクトのスピナを設定 */
		public void populateProjects(List<Member> projects, String projectId, int historyCount)
		{
			// The listener is installed before the adapter, and flagFirst swallows the first
			// onItemSelected, which fires for the initial selection, so only a later user change
			// of project clears the chosen entry's user ID tag and name.
			Spinner spinner = activity.findViewById(R.id.gw_todo_edit_project);
			int position = 0;
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				activity, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(R.layout.common_dropdown_item);

			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
				{
					/** 初回はOnItemSelectedListenerが起動するので */
					private boolean flagFirst = true;

					/** 選択時の処理 */
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
					{
						if(flagFirst == true)
						{
							flagFirst = false;
						}
						else
						{
							TextView textView = activity.findViewById(R.id.gw_todo_edit_entry);
							textView.setTag("");
							textView.setText("");
						}
					}

					/** 未選択時は何もしない */
					public void onNothingSelected(AdapterView<?> parent)
					{
					}
				}
			);

			for(int ii = 0; ii < projects.size(); ii++)
			{
				if(projectId.equals(projects.get(ii).getId()) == true)
				{
					position = ii;
				}
				adapter.add(projects.get(ii).getName());
			}
			spinner.setAdapter(adapter);
			spinner.setSelection(position);
			// With more than three history entries (four or more) the project can no longer be
			// changed.
			if(historyCount > 3)
			{/** 編集進行度が3を超えている場合には編集不可とする */
				spinner.setEnabled(false);
			}
		}

		/** ランクのスピナを設定 */
		public void populateRanks(List<Member> ranks, String rank)
		{
			// Same selection rule as the category spinner: the last matching ID wins, else
			// position 0; the rank is read back by position when registering.
			Spinner spinner = activity.findViewById(R.id.gw_todo_edit_rank);
			int position = 0;
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				activity, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(R.layout.common_dropdown_item);
			for(int ii = 0; ii < ranks.size(); ii++)
			{
				if(rank.equals(ranks.get(ii).getId()) == true)
				{
					position = ii;
				}
				adapter.add(ranks.get(ii).getName());
			}
			spinner.setAdapter(adapter);
			spinner.setSelection(position);
		}

		/** メンバー制御 */
		public void bindMemberButton(String canChangeTodoUser, int historyCount)
		{
			// The click opens the member picker with request code 11, passing the currently
			// selected project's ID and name looked up by spinner position; onActivityResult
			// applies the returned user only for code 11 with RESULT_OK.
			Button button = activity.findViewById(R.id.gw_todo_edit_select_member);
			button.setOnClickListener(new View.OnClickListener()
				{
					/** 選択時の処理 */
					public void onClick(View view)
					{
						Spinner spinnerProject = activity.findViewById(R.id.gw_todo_edit_project);
						int projectPosition = spinnerProject.getSelectedItemPosition();
						String projectId = todoData.getProjectItemId(projectPosition);
						String projectName = todoData.getProjectItemName(projectPosition);

						Intent intent = new Intent(GwTodoEdit.this, GwTodoSelectMember.class);
						intent.putExtra("ProjectId", projectId);
						intent.putExtra("ProjectName", projectName);
						libCommon.startActivityForResultChecked(activity, intent, 11, true);
					}
				}
			);
			// Disabled when there are more than three history entries or when the flag is anything
			// other than exactly "true".
			if((historyCount > 3) || (canChangeTodoUser.equals("true") == false))
			{/** 編集進行度が3を超えている場合か担当者が変更不可の場合には非活性化する。 */
				button.setEnabled(false);
			}
		}

		/** 日時を指定 */
		public void bindTimelimitDate(String timelimitDate, String timelimitFlag)
		{
			// A non-empty timelimitDate is split by position into a 4-character year and
			// 2-character month and day, so it must have at least eight leading digits or parseInt
			// and substring throw.
			timelimitButton = activity.findViewById(R.id.gw_todo_edit_timelimitdate);

			// With no stored deadline the picker starts at the captured current date.
			if(timelimitDate.equals("") == false)
			{
				year = Integer.parseInt(timelimitDate.substring(0, 4));
				month = Integer.parseInt(timelimitDate.substring(4, 6));
				day = Integer.parseInt(timelimitDate.substring(6, 8));
			}
			else
			{
				year = currentYear;
				month = currentMonth;
				day = currentDay;
			}
			timelimitButton.setOnClickListener(new View.OnClickListener()
			{
				/** 選択時の処理 */
				public void onClick(View view)
				{
					// DatePickerDialog uses 0-based months, so the stored month minus one is
					// passed in and the returned month plus one is stored back.
					DatePickerDialog datePickerDialog = new DatePickerDialog(view.getContext(),
					new DatePickerDialog.OnDateSetListener()
					{
						@Override
						public void onDateSet(DatePicker view, int year, int month, int dayOfMonth)
						{
							TodoEditForm.setYear(TodoEditForm.this, year);
							TodoEditForm.setMonth(TodoEditForm.this, month + 1);
							TodoEditForm.setDay(TodoEditForm.this, dayOfMonth);

							// The chosen date is shown zero-padded: year 7, month 3, day 5 would
							// read "0007/03/05".
							TodoEditForm.getTimelimitButton(TodoEditForm.this).setText(String.format(Locale.getDefault(),
								"%04d/%02d/%02d", TodoEditForm.getYear(TodoEditForm.this),
								TodoEditForm.getMonth(TodoEditForm.this), TodoEditForm.getDay(TodoEditForm.this)));
						}
					}, TodoEditForm.getYear(TodoEditForm.this), TodoEditForm.getMonth(TodoEditForm.this) - 1,
						TodoEditForm.getDay(TodoEditForm.this));

					datePickerDialog.show();
				}
			});

			// When the no-deadline flag is "true" the button shows the not-specified text;
			// otherwise it shows the raw stored date with "/" separators inserted.
			String result = getString(R.string.common_notspecified);
			if(timelimitFlag.equals("true") == false)
			{
				result = libCommon.insertSeparators(timelimitDate, "/", "/", null, null, null, null);
			}

			timelimitButton.setText(result);
		}

		/** 日付指定解除ボタン */
		public void bindTimelimitFlag(String timelimitFlag)
		{
			// The listener is installed before setChecked, so if setChecked changes the box's
			// state the listener runs and applies the button, date and alarm state that go with
			// it.
			CheckBox checkBox = activity.findViewById(R.id.gw_todo_edit_timelimitflag);
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					String result = getString(R.string.common_notspecified);
					if(isChecked == false)
					{
						// Unchecking resets the deadline to a fresh reading of today, discarding
						// any date chosen earlier.
						Calendar calendar = Calendar.getInstance();
						TodoEditForm.setYear(TodoEditForm.this, calendar.get(Calendar.YEAR));
						TodoEditForm.setMonth(TodoEditForm.this, calendar.get(Calendar.MONTH) + 1);
						TodoEditForm.setDay(TodoEditForm.this, calendar.get(Calendar.DAY_OF_MONTH));
						result = String.format(Locale.getDefault(), "%04d/%02d/%02d",
							TodoEditForm.getYear(TodoEditForm.this), TodoEditForm.getMonth(TodoEditForm.this),
							TodoEditForm.getDay(TodoEditForm.this));
					}
					TodoEditForm.getTimelimitButton(TodoEditForm.this).setText(result);
					// The date button and the alarm checkbox are disabled while "no deadline" is
					// checked, and the alarm is always unchecked by either toggle.
					TodoEditForm.getTimelimitButton(TodoEditForm.this).setEnabled(!isChecked);
					/** 日付指定を切り替えると通知はオフにする */
					CheckBox checkBox = activity.findViewById(R.id.gw_todo_edit_alarmflag);
					checkBox.setChecked(false);
					checkBox.setEnabled(!isChecked);
				}
			});

			Boolean checked = Boolean.parseBoolean(timelimitFlag);
			checkBox.setChecked(checked);
		}

		/** ToDo名を設定 */
		public void setTodoName(String todoName)
		{
			EditText editText = activity.findViewById(R.id.gw_todo_edit_todoname);
			editText.setText(todoName);
		}

		/**
		 * These static helpers take the form explicitly and are used by the anonymous listeners to
		 * reach its fields and methods.
		 */
		public static Activity getActivity(TodoEditForm form)
		{
			return form.activity;
		}

		public static int getDay(TodoEditForm form)
		{
			return form.day;
		}

		public static int getMonth(TodoEditForm form)
		{
			return form.month;
		}

		public static Button getTimelimitButton(TodoEditForm form)
		{
			return form.timelimitButton;
		}

		public static String getUrl(TodoEditForm form)
		{
			return form.url;
		}

		public static TodoXmlParser getTodoData(TodoEditForm form)
		{
			return form.todoData;
		}

		public static int getYear(TodoEditForm form)
		{
			return form.year;
		}

		public static void setDay(TodoEditForm form, int value)
		{
			form.day = value;
		}

		public static void setMonth(TodoEditForm form, int value)
		{
			form.month = value;
		}

		public static void setUrl(TodoEditForm form, String value)
		{
			form.url = value;
		}

		public static void setYear(TodoEditForm form, int value)
		{
			form.year = value;
		}

		/**
		 * Returns an empty string when every check passes.
		 */
		public static String getValidationMessage(TodoEditForm form)
		{
			return form.buildValidationMessage();
		}

		public static void loadTodo(TodoEditForm form)
		{
			form.fetchTodo();
		}

		public static void showErrorDialog(TodoEditForm form, String resultMessage)
		{
			form.showErrorDialog(resultMessage);
		}

		/** 入力内容を検証してエラーメッセージを作成 */
		public String buildValidationMessage()
		{
			StringBuilder resultMessage = new StringBuilder();
			/** TODO名が入力済みか */
			resultMessage.append(validateField("ToDo名",
				readFieldText(R.id.gw_todo_edit_todoname),
				todoData.getTodoNameRequired(),
				todoData.getTodoName(),
				todoData.getTodoNameType()));
			/** 本文が入力済みか */
			String message = validateField("本文",
				readFieldText(R.id.gw_todo_edit_body),
				"false",
				todoData.getBodyValue(),
				todoData.getBodyType());
			if(message.equals("") == false)
			{
				if(resultMessage.toString().equals("") == false)
				{
					resultMessage.append("\n");
				}
				resultMessage.append(message);
			}
			/** 登録先が入力済みか */
			TextView textView = activity.findViewById(R.id.gw_todo_edit_entry);
			// The tag is cast to String and must be non-null; setEntry and the project listener
			// always write a String into it.
			String entryId = (String)textView.getTag();
			if(entryId.equals("") == true)
			{
				if(resultMessage.toString().equals("") == false)
				{
					resultMessage.append("\n");
				}
				resultMessage.append("登録先が指定されていません。");
			}
			/** 日付指定が有効か */
			CheckBox checkBox = activity.findViewById(R.id.gw_todo_edit_timelimitflag);
			// The date is checked only while a deadline is in use; both sides are set to midnight,
			// so the captured current day itself passes and any earlier day fails.
			if(checkBox.isChecked() == false)
			{
				Calendar selected = Calendar.getInstance();
				// month - 1 converts the stored 1-based month back to Calendar's 0-based month.
				selected.set(year, month - 1, day, 0, 0, 0);
				selected.set(Calendar.MILLISECOND, 0);
				Calendar calendar = Calendar.getInstance();
				calendar.set(currentYear, currentMonth - 1, currentDay, 0, 0, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				if(selected.compareTo(calendar) < 0)
				{
					if(resultMessage.toString().equals("") == false)
					{
						resultMessage.append("\n");
					}
					resultMessage.append("期限が今日より前を指定されています。");
				}
			}
			return resultMessage.toString();
		}

		/** データを取得する */
		public void fetchTodo()
		{
			// A non-zero result from isLoggedOut sends the user through the logout flow instead of
			// loading; otherwise any running load is cancelled before a new one starts, so only
			// one load task is live. The navigation reload button also comes here.
			if(libCommon.isLoggedOut(activity) != 0)
			{
				showErrorDialog("");
			}
			else
			{
				if(loadTask != null)
				{
					loadTask.cancel(true);
				}
				loadTask = null;
				url = libCommon.buildUrl(activity.getText(R.string.url_gw_todo_edit).toString());
				loadTask = new TodoLoadTask(activity, url);
				loadTask.execute();
			}
		}

		public String readFieldText(int fieldId)
		{
			EditText editText = activity.findViewById(fieldId);
			// A missing view reads as an empty string, which validation treats as no input.
			return editText != null ? editText.getText().toString() : "";
		}

		/**
		 * An empty value produces only the "please enter" message, and only when required is
		 * exactly "true". Otherwise the length is compared with limit parsed as an integer: for
		 * limit "10" and a 12-character value the result is label + "を10文字以内で入力してください。". limit
		 * must be a decimal integer string or parseInt throws.
		 */
		public String validateField(String label, String value, String required, String type, String limit)
		{
			StringBuilder builder = new StringBuilder();
			if(value.equals("") == true)
			{
				if(required.equals("true") == true)
				{
					builder.append(label);
					builder.append("を入力してください。");
				}
				return builder.toString();
			}
			int maxLength = Integer.parseInt(limit);
			if(value.length() > maxLength)
			{
				builder.append(label);
				builder.append("を");
				builder.append(limit);
				builder.append("文字以内で入力してください。");
			}
			return builder.toString();
		}

		public void bindBackButton()
		{
			Button button = activity.findViewById(R.id.button_back);
			button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Finishing here returns the cancelled result preset in the constructor.
					finish();
				}
			});
		}

		public void bindRegisterButton()
		{
			registerButton = activity.findViewById(R.id.button_register);
			registerButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					// Nothing is sent while any validation message exists; the messages are shown
					// as one toast.
					String errmsg = TodoEditForm.getValidationMessage(TodoEditForm.this);
					if(errmsg.equals("") == false)
					{
						Toast.makeText(TodoEditForm.getActivity(TodoEditForm.this), errmsg, Toast.LENGTH_SHORT).show();
					}
					else
					{
						// The button stays disabled until the register task fails; on success the
						// activity finishes.
						enableRegister(false);
						if(registerTask != null)
						{
							registerTask.cancel(true);
						}
						registerTask = null;
						TodoEditForm.setUrl(TodoEditForm.this, libCommon.buildUrl
						(
							TodoEditForm.getActivity(TodoEditForm.this)
								.getText(R.string.url_gw_todo_register)
								.toString()
						));
						Spinner spinner = TodoEditForm.getActivity(TodoEditForm.this)
							.findViewById(R.id.gw_todo_edit_project);
						int projectpos = spinner.getSelectedItemPosition();
						TextView textView = TodoEditForm.getActivity(TodoEditForm.this).findViewById(R.id.gw_todo_edit_entry);
						String userId = (String)textView.getTag();
						spinner = TodoEditForm.getActivity(TodoEditForm.this).findViewById(R.id.gw_todo_edit_category);
						int categorypos = spinner.getSelectedItemPosition();
						EditText editText = TodoEditForm.getActivity(TodoEditForm.this).findViewById(R.id.gw_todo_edit_todoname);
						String todoName = editText.getText().toString();
						CheckBox checkBox = TodoEditForm.getActivity(TodoEditForm.this).findViewById(R.id.gw_todo_edit_timelimitflag);
						boolean timelimitFlag = checkBox.isChecked();
						spinner = TodoEditForm.getActivity(TodoEditForm.this).findViewById(R.id.gw_todo_edit_rank);
						int rankpos = spinner.getSelectedItemPosition();
						editText = TodoEditForm.getActivity(TodoEditForm.this).findViewById(R.id.gw_todo_edit_body);
						String body = editText.getText().toString();
						checkBox = TodoEditForm.getActivity(TodoEditForm.this).findViewById(R.id.gw_todo_edit_alarmflag);
						boolean alarmFlag = checkBox.isChecked();
						// LinkedHashMap keeps insertion order, so parameters are sent in the order
						// they are put here.
						LinkedHashMap<String, String> params = new LinkedHashMap<>();
						if(GwTodoEdit.getTodoId().equals("") == false)
						{
							params.put("todo_id", GwTodoEdit.getTodoId());
						}
						params.put("project_id", TodoEditForm.getTodoData(TodoEditForm.this).getProjectItemId(projectpos));
						params.put("user_id", userId);
						// Position 0 sends no category; other positions are looked up in
						// getCategories at the same index, which matches because
						// populateCategories filled the adapter in list order.
						if(categorypos > 0)
						{
							params.put("todo_category_id", TodoEditForm.getTodoData(TodoEditForm.this).getCategories().get(categorypos).getId());
						}
						params.put("name", todoName);
						// Flag "1" means no deadline and omits the date; "0" sends the date as
						// four-digit year, then two-digit month and day, so month 3, day 5 ends in
						// "0305".
						if(timelimitFlag == true)
						{
							params.put("timelimit_flag", "1");
						}
						else
						{
							params.put("timelimit_flag", "0");
							params.put("timelimit_date", String.format(Locale.getDefault(),
								"%04d%02d%02d", TodoEditForm.getYear(TodoEditForm.this),
								TodoEditForm.getMonth(TodoEditForm.this),
								TodoEditForm.getDay(TodoEditForm.this)));
						}
						// The rank is always sent, looked up in getRanks by the spinner position.
						params.put("rank_id", TodoEditForm.getTodoData(TodoEditForm.this).getRanks().get(rankpos).getId());
						params.put("body", body);
						if(alarmFlag == true)
						{
							params.put("alarm_flag", "1");
						}
						else
						{
							params.put("alarm_flag", "0");
						}

						registerTask = new TodoRegisterTask(TodoEditForm.getActivity(TodoEditForm.this), TodoEditForm.getUrl(TodoEditForm.this), params);
						registerTask.execute();
					}
				}
			});
		}

		/**
		 * Each label's current text is inserted into the essential-item format string and rendered
		 * as HTML, using FROM_HTML_MODE_LEGACY from API 24 on and the older one-argument form
		 * before it.
		 */
		public void decorateTitles()
		{
			TextView textView = activity.findViewById(R.id.gw_todo_edit_title_category);
			String text = String.format(getText(R.string.common_essential_item).toString(), textView.getText().toString());
			//noinspection deprecation
			textView.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
							 ? Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY)
							 : Html.fromHtml(text));
			textView = activity.findViewById(R.id.gw_todo_edit_title_todoname);
			text = String.format(getText(R.string.common_essential_item).toString(), textView.getText().toString());
			//noinspection deprecation
			textView.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
							 ? Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY)
							 : Html.fromHtml(text));
		}

		/** 読み込んだ後にメイン画面を表示 */
		public void bindEditForm()
		{
			// A null parser or an empty display title shows the error page with the stored message
			// and reports login result 4 instead of building the form. Otherwise the placeholder
			// layout is replaced first, since every view looked up below exists only in
			// gw_todo_edit.
			if((todoData == null) || (todoData.getDisplayTitle().equals("") == true))
			{
				libCommon.showErrorPage(activity, libCommon.getResultCode(), "ToDo", message);
				libCommon.onLoginResult(4, "データ取得エラー", message);
			}
			else
			{
				// Keeps the soft keyboard hidden when the form first appears.
				activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				activity.setContentView(R.layout.gw_todo_edit);

				libCommon.setNaviContents(activity,
					BitmapFactory.decodeResource(getResources(), R.drawable.icon_gw_todo),
					todoData.getDisplayTitle(),
					4);
				libCommon.setNaviListeners(activity,
					new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							Intent intent = new Intent(GwTodoEdit.this, GwHome.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							libCommon.startActivityForResultChecked(activity, intent, 0, true);
						}
					},
					new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							TodoEditForm.loadTodo(TodoEditForm.this);
						}
					}
				);

				bindBackButton();
				bindRegisterButton();
				decorateTitles();

				populateCategories(todoData.getCategories(), todoData.getTodoCategoryId());
				// The name and body fields are filled from getTodoNameLimit and getBodyLimit.
				setTodoName(todoData.getTodoNameLimit());
				populateProjects(todoData.getProjects(), todoData.getProjectId(), todoData.getTodoHistoryCount());
				bindMemberButton(todoData.getCanChangeTodoUser(), todoData.getTodoHistoryCount());
				setEntry(todoData.getUserId(), todoData.getUserName());
				populateHistory(todoData.getTodoHistories());
				// bindTimelimitDate must run before bindTimelimitFlag, because the flag listener
				// writes to timelimitButton, which is assigned only here.
				bindTimelimitDate(todoData.getTimelimitDate(), todoData.getTimelimitFlag());
				bindTimelimitFlag(todoData.getTimelimitFlag());
				populateRanks(todoData.getRanks(), todoData.getRank());
				setBody(todoData.getBodyLimit());
				// setAlarmFlag runs after bindTimelimitFlag, so the server's alarm value replaces
				// the uncheck the flag listener may have applied.
				setAlarmFlag(todoData.getAlarmFlag());
			}
		}

		public static void applyEntry(TodoEditForm instance, String first, String second)
		{
			instance.setEntry(first, second);
		}

		public static void bindEditForm(TodoEditForm instance)
		{
			instance.bindEditForm();
		}

		public static void enableRegister(TodoEditForm instance, boolean newState)
		{
			instance.enableRegister(newState);
		}

		public static boolean checkResult(TodoEditForm instance, int code)
		{
			return instance.checkResult(code);
		}

		public static int handleResponse(TodoEditForm instance, InputStream stream)
		{
			return instance.handleResponse(stream);
		}

		/**
		 * registerButton is null until bindRegisterButton has run.
		 */
		public void enableRegister(boolean newState)
		{
			registerButton.setEnabled(newState);
		}

		/** レスポンスを確認 */
		public int handleResponse(InputStream stream)
		{
			int result = libCommon.mapResultCode(activity, libCommon.getResultCode());
			todoData = new TodoXmlParser();
			message = activity.getText(R.string.msg_data_default).toString();
			if(stream == null)
			{/** ストリームが無い場合 */
				result = -1;
			}
			else if((result == 9) || (result == 2) || (result == 10))
			{/** メッセージを取得 */
				XmlParser xmlParser = new XmlParser();
				message = libCommon.urlDecode(xmlParser.parseText(stream, "UTF-8", "result", "message"));
			}
			else if(result == 7)
			{/** メッセージを取得 */
				XmlParser xmlParser = new XmlParser();
				message = libCommon.urlDecode(xmlParser.parseText(stream, "UTF-8", "result", "message"));
			}
			else
			{
				if(!todoData.parse(libCommon, stream))
				{
					result = -1;
				}
			}
			try
			{
				if(stream != null)
				{
					stream.close();
				}
			}
			catch(IOException ex)
			{
				ex.printStackTrace();
			}
			return result;
		}

		/** 結果コードを確認 */
		public boolean checkResult(int result)
		{
			// -1 and 8 show the error page with different detail messages, 4 and 7 go through the
			// logout flow, and 2 or any unlisted code returns true.
			boolean resultFlag = true;
			switch(result)
			{
				case -1:
					libCommon.showErrorPage(activity,
						libCommon.getResultCode(),
						GwTodoEdit.this.getText(R.string.emsg_0000).toString(),
						GwTodoEdit.this.getText(R.string.emsg_1001).toString());
					resultFlag = false;
					break;
				case 2:
					break;
				case 4:
					String errorMessage = GwTodoEdit.this.getText(R.string.emsg_0002).toString();
					showErrorDialog(errorMessage);
					resultFlag = false;
					break;
				case 7:
					showErrorDialog(message);
					resultFlag = false;
					break;
				case 8:
					libCommon.showErrorPage(activity,
						libCommon.getResultCode(),
						GwTodoEdit.this.getText(R.string.emsg_0000).toString(),
						GwTodoEdit.this.getText(R.string.emsg_1000).toString());
					resultFlag = false;
					break;
			}
			return resultFlag;
		}
	}

	/**
	 * Static accessors for the activity's task and form fields.
	 */
	public static TodoLoadTask getLoadTask(GwTodoEdit instance)
	{
		return instance.loadTask;
	}

	public static TodoEditForm getForm(GwTodoEdit instance)
	{
		return instance.form;
	}

	public static TodoRegisterTask getRegisterTask(GwTodoEdit instance)
	{
		return instance.registerTask;
	}

	public static void setLoadTask(GwTodoEdit instance, TodoLoadTask task)
	{
		instance.loadTask = task;
	}

	public static void setRegisterTask(GwTodoEdit instance, TodoRegisterTask task)
	{
		instance.registerTask = task;
	}

	public static LoginSession getLibCommon()
	{
		return libCommon;
	}

	/**
	 * Both tasks are cancelled with interruption and the fields cleared; onCancelled dismisses the
	 * load task's progress dialog.
	 */
	public void cancelTasks()
	{
		AsyncTask<String, Integer, Integer> task = loadTask;
		if(task != null)
		{
			task.cancel(true);
		}
		loadTask = null;
		AsyncTask<String, Integer, Void> registerTask = this.registerTask;
		if(registerTask != null)
		{
			registerTask.cancel(true);
		}
		this.registerTask = null;
	}

	public static PageInfo getSessionInfo()
	{
		return sessionInfo;
	}

	public static String getTodoId()
	{
		return todoId;
	}

	/** 子アクティビティから戻ってきた場合の処理 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A session returned by any child replaces the static one; a logout flag takes priority
		// over a picked member, and a member is applied only for request code 11 with RESULT_OK.
		String message = "";
		String id = "";
		String name = "";
		boolean logoutFlag = false;
		if(data != null)
		{
			/** システム共通情報引き継ぎ */
			LoginSession libCommon = (LoginSession)data.getSerializableExtra("LibCommon");
			if(libCommon != null)
			{
				GwTodoEdit.libCommon = libCommon;
			}
			if(data.getCharSequenceExtra("ErrorMsg") != null)
			{
				message = data.getCharSequenceExtra("ErrorMsg").toString();
			}
			logoutFlag = data.getBooleanExtra("LogoutFlag", false);
			if(data.getCharSequenceExtra("UserId") != null)
			{
				id = data.getCharSequenceExtra("UserId").toString();
			}
			if(data.getCharSequenceExtra("UserName") != null)
			{
				name = data.getCharSequenceExtra("UserName").toString();
			}
		}
		if(form != null)
		{
			if(logoutFlag == true)
			{
				TodoEditForm.showErrorDialog(form, message);
			}
			else
			{
				if((resultCode == RESULT_OK) && (requestCode == 11))
				{
					TodoEditForm.applyEntry(form, id, name);
				}
			}
		}
	}

	/** アプリ開始 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// requestWindowFeature has to come before setContentView; the noview layout is a
		// placeholder until bindEditForm swaps in the form.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.noview);

		/** アプリの引き継ぎデータ取得 */
		Intent intent = getIntent();
		// Overwritten on every create from the Intent and may be null, which is handled below.
		libCommon = (LoginSession)intent.getSerializableExtra("LibCommon");
		// Being static, sessionInfo is created once and then reused by later instances.
		if(sessionInfo == null)
		{
			sessionInfo = new PageInfo(0, 0, 0);
		}
		todoId = intent.getStringExtra("TodoId");
		if(todoId == null)
		{
			todoId = "";
		}
		if(form == null)
		{
			form = new TodoEditForm(GwTodoEdit.this);
		}

		// Without a session object the logout flow runs with emsg_0002 and no load starts.
		if(GwTodoEdit.libCommon == null)
		{
			TodoEditForm.showErrorDialog(form, getText(R.string.emsg_0002).toString());
		}
		else
		{/** ＩＤから読み込み */
			TodoEditForm.loadTodo(form);
		}
	}

	/** メニュー作成 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		// The menu comes from basis_noreload; only the logout item is handled below.
		inflater.inflate(R.menu.basis_noreload, menu);
		return true;
	}

	/** 画面からのキーダウン */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		/** バックボタン */
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Background work is cancelled before default back handling finishes the activity.
			cancelTasks();
		}
		return super.onKeyDown(keyCode, event);
	}

	/** メニューを選択 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem)
	{
		/** メニュー情報取得 */
		int menuSelected = menuItem.getItemId();
		// Logout overwrites the saved SSO cookie and domain before the logout flow, and only when
		// a form exists; the method returns true for every item.
		if(menuSelected == R.id.menu_logout)
		{/** ログアウトの場合 */
			if(form != null)
			{
				libCommon.saveSsoCookie(TodoEditForm.getActivity(form), "");
				libCommon.saveSsoDomain(TodoEditForm.getActivity(form), "");
				TodoEditForm.showErrorDialog(form, "");
			}
		}
		return true;
	}

	/** 画面のフォーカス処理 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		// Each focus change clears focus and hides the keyboard for both text fields; while the
		// placeholder layout is shown findViewById returns null and the field is skipped.
		InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		for(int fieldId : editViewIds)
		{
			EditText editText = findViewById(fieldId);
			if(editText != null)
			{
				editText.clearFocus();
				inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			}
		}
	}
}
