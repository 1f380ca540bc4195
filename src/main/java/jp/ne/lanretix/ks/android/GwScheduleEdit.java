/*
 * Runs the screen for creating or editing one schedule entry: it loads a form description from the
 * server, builds the edit screen from it, validates and registers the user's input, checks
 * facility availability and deletes entries. Every server call runs on a background task.
 * SubmitTask serves form load, availability check and register, told apart by the form's mode
 * field (0, 2, 3, and -1 when idle). DeleteTask and GroupListTask handle deletion and group lists.
 * GwScheduleForm holds the parsed ScheduleEditForm, the bound widgets and the start/end date-time
 * fields plus the duration that keeps the end moving with the start. Picker screens return through
 * onActivityResult, which feeds their results back into the form.
 */
package jp.ne.lanretix.ks.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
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
import java.util.regex.Pattern;

import app.xml.Member;
import app.xml.RecordHolder;
import app.xml.ReservationListParser;
import app.xml.ScheduleEditForm;
import app.xml.SearchCondition;

import app.form.XmlParser;

import app.event.ProgressDialog;

//スケジュール編集画面クラス
public class GwScheduleEdit extends BaseEditActivity {
	/**
	 * Taken from the "Type" extra in onCreate. Only the exact value "edit" makes isNew false. It
	 * is also sent unchanged as the "type" parameter of the form load request.
	 */
	public static String scheduleType = "";
	/**
	 * Decides several things: whether schedule_id and origin_event_start are sent, whether the
	 * delete button can show, and whether the saved title, place and memo are copied into the
	 * fields.
	 */
	public static boolean isNew;
	/**
	 * Falls back to the outer url value (the Today date string) when the "Date" extra is missing
	 * or empty. It is sent as from_date both when loading the form and when deleting.
	 */
	public static String fromDate = "";
	/**
	 * Initial group for a new entry: when not empty it forces the second release item and
	 * preselects the matching group. Inside GwScheduleForm the bare name projectId means the
	 * form's own field, so this one is always written qualified there.
	 */
	public static String projectId = "";
	/**
	 * Only the latest task of each kind is kept. Starting a new one cancels the previous one, and
	 * cancelTasks cancels and clears all three when the back key is pressed.
	 */
	public SubmitTask submitTask = null;
	public DeleteTask deleteTask = null;
	public GroupListTask groupListTask = null;

	//スケジュール編集フォーム
	public class GwScheduleForm {
		/**
		 * Target of the next submit, set just before each request. It is separate from the outer
		 * url field, which holds the Today date string and is returned to the caller.
		 */
		public String url = "";
		/**
		 * Last message taken from a server response, or the default loading text. It is shown in
		 * error pages and toasts and returned as the result message on finish.
		 */
		public String message = "";
		/**
		 * Request parameters captured by the next SubmitTask. Insertion order is kept because the
		 * map is a LinkedHashMap.
		 */
		public LinkedHashMap<String, String> params = null;
		/**
		 * Request state: -1 means idle, and 0 (form load), 2 (availability) or 3 (register) is set
		 * just before submit. SubmitTask.onPostExecute resets it to -1 only when checkSubmitStatus
		 * accepts the result. The vacant check button does nothing unless it is -1.
		 */
		public int mode = -1;
		/**
		 * Set by parseSubmitResponse for certain result codes. refreshAvailabilityDisplay shows
		 * the error page instead of results while it is true.
		 */
		public boolean hasError = false;
		public String projectId = "";
		public String listId = "";
		public String projectName = "";
		/**
		 * Schedule id captured by showDeleteDialog and read later by the dialog's button handlers.
		 */
		public String selectedId = "";
		/**
		 * Facility group chosen in the facility spinner (group 0 until the user changes it),
		 * passed to the facility selection screen together with facilityName.
		 */
		public String facilityId = "";
		public String facilityName = "";
		public ScheduleEditForm formData = null;
		/**
		 * Result of the last availability request, built anew for every mode 2 response.
		 */
		public ReservationListParser availability = null;
		public Button startDateButton = null;
		public Button startTimeButton = null;
		public Button endDateButton = null;
		public Button endTimeButton = null;
		public Spinner groupTypeSpinner = null;
		public TableLayout memberTable = null;
		public Spinner groupItemSpinner = null;
		public TableLayout facilityTable = null;
		public ArrayAdapter<String> alarmTimeAdapter = null;
		public ArrayAdapter<String> alarmUnitAdapter = null;
		/**
		 * The start and end parts use months 1 to 12. Calendar and the picker dialogs use 0 to 11,
		 * so every conversion adds or subtracts one.
		 */
		public int startYear = 0;
		public int startMonth = 0;
		public int startDay = 0;
		public int startHour = 0;
		public int startMinute = 0;
		public int endYear = 0;
		public int endMonth = 0;
		public int endDay = 0;
		public int endHour = 0;
		public int endMinute = 0;
		/**
		 * Snapshot taken on each vacant check. Each entry maps INDEX, a row position in
		 * facilityTable, to ID, the facility id sent in the request.
		 */
		public List<Map<String, String> > facilityUsage = null;
		/**
		 * Milliseconds from start to end, kept at zero or more by computeDuration.
		 * shiftEndByDuration adds it to a new start to work out the new end.
		 */
		public long durationMillis = 0L;
		public Activity activity;

		//コンストラクタ
		public GwScheduleForm(Activity actv) {
			activity = actv;
			Intent intent = new Intent();
			intent.putExtra("LogoutFlag", false);
			intent.putExtra("ErrorMsg", "");
			intent.putExtra("LibCommon", libCommon);
			// The outer url field holds the Today date string here, not a request address.
			intent.putExtra("Today", GwScheduleEdit.this.url);
			actv.setResult(RESULT_CANCELED, intent);
		}

		//URL設定
		public final void setConnectUrl(String url) {
			this.url = url;
		}

		//戻るボタン
		public final void bindTitleBackButton() {
			Button backButton = (Button)activity.findViewById(R.id.gw_schedule_edit_back);
			backButton.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View view) {
					finish();
				}
			});
		}

		//空きチェックボタン表示・非表示設定
		public final void setVacantCheckVisibility(int visibility) {
			Button vacantCheckButton = (Button)activity.findViewById(R.id.gw_schedule_edit_vacant_check);
			vacantCheckButton.setVisibility(visibility);
		}

		//削除ボタン
		public final void bindTitleDeleteButton(String canDelete) {
			Button deleteButton = (Button)activity.findViewById(R.id.gw_schedule_edit_delete);

			deleteButton.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View view) {
					showDeleteDialog(GwScheduleEdit.this.title);
				}
			});
			// Hidden for new entries, and for existing ones unless the server sent exactly "true".
			if (isNew || !canDelete.equals("true")) {
				deleteButton.setVisibility(View.GONE);
			}
		}

		//施設空き状況表示
		public final void refreshAvailabilityDisplay() {
			// Results are drawn only after a parsed reservation list that reports itself listed,
			// and while no error flag is set. Anything else goes to the error page.
			if (availability != null && availability.isListed() && !hasError) {
				if (availability.isVacant() == true) {
					for (int i = 0; i < facilityUsage.size(); i++) {
						// INDEX, recorded at vacant-check time, locates the facility table row;
						// 1001 is the id showFacilities gives each row's status text.
						TableRow row = (TableRow)facilityTable.getChildAt(Integer.parseInt(facilityUsage.get(i).get("INDEX")));
						TextView secondText = (TextView)row.findViewById(1001);
						secondText.setText(getString(R.string.gw_schedule_available));
					}
				} else {
					for (int i = 0; i < facilityUsage.size(); i++) {
						String usageMessage = "";
						TableRow row = (TableRow)facilityTable.getChildAt(Integer.parseInt(facilityUsage.get(i).get("INDEX")));
						// A facility is marked reserved when its id matches any reservation
						// record. Otherwise usageMessage stays empty and falls back to the
						// available text below.
						for (int j =0; j < availability.getReservationCount(); j++) {
							Map<String, String> targetRecord = availability.getReservation(j);
							if (facilityUsage.get(i).get("ID").equals(targetRecord.get("ID"))) {
								String startDateTime = formatStartDateTime();
								// The message is cut from the 12-digit yyyyMMddHHmm form of the
								// screen's own start and end values: characters 4-6 are the month,
								// 6-8 the day, 8-10 the hour and 10-12 the minute.
								usageMessage = startDateTime.substring(4, 6) + "月" + startDateTime.substring(6, 8) + "日 " + startDateTime.substring(8, 10) + "時" + startDateTime.substring(10, 12) + "分";
								startDateTime = formatEndDateTime();
								usageMessage += getString(R.string.gw_schedule_reserve1) + startDateTime.substring(4, 6) + "月" + startDateTime.substring(6, 8) + "日 " + startDateTime.substring(8, 10) + "時" + startDateTime.substring(10, 12) + "分" + getString(R.string.gw_schedule_reserve2);
							}
						}
						if (usageMessage.equals("")) {usageMessage = getString(R.string.gw_schedule_available); }
						TextView secondText = (TextView)row.findViewById(1001);
						secondText.setText(usageMessage);
					}
				}
				//空きチェックボタン表示
				Button vacantCheckButton = (Button)activity.findViewById(R.id.gw_schedule_edit_vacant_check);
				if (vacantCheckButton.getVisibility() != View.VISIBLE) {
					vacantCheckButton.setVisibility(View.VISIBLE);
				}
			} else {
				libCommon.showErrorPage(activity, libCommon.getResultCode(), getText(R.string.emsg_0004).toString(), message);
			}
		}

		//登録ボタン
		public final void bindTitleRegisterButton() {
			Button regButton = (Button)activity.findViewById(R.id.gw_schedule_edit_register);

			regButton.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View view) {
					// Collects every validation problem first. Only when none are found are the
					// request parameters built and sent in mode 3.
					List<Map<String, String> > errorList = new ArrayList<Map<String, String> >();
					Map<String, String> errorItem = null;
					//タイトル
					EditText titleEdit = (EditText)activity.findViewById(R.id.gw_schedule_edit_title_text);
					String title = titleEdit.getText().toString();
					// LIMIT comes from the loaded form data. An empty title gives TYPE "0" (must
					// be entered) and a title over the limit gives TYPE "1" (too long);
					// showValidationErrors words the message from TYPE.
					int limit = Integer.parseInt(formData.getTitle().get("LIMIT"));
					if (title.length() > limit || title.length() == 0) {
						errorItem = new HashMap<String, String>();
						errorItem.put("NAME", "タイトル");errorItem.put("LIMIT", String.valueOf(limit));errorItem.put("TYPE", title.length() == 0 ? "0" : "1");
						errorList.add(errorItem);
					}
					//終日
					CheckBox cbAllDay = (CheckBox)activity.findViewById(R.id.gw_schedule_edit_allday);
					//分類
					Spinner spType = (Spinner)activity.findViewById(R.id.gw_schedule_edit_type_spinner);
					//公開レベル
					int release = groupTypeSpinner.getSelectedItemPosition() + 1;
					if (release > 3) {release = 2;}
					//全員
					CheckBox cbEveryone = (CheckBox)activity.findViewById(R.id.gw_schedule_edit_whole);
					//ユーザー排他
					CheckBox cbExclusive = (CheckBox)activity.findViewById(R.id.gw_schedule_edit_exclusive);
					//指定ユーザーIDリスト
					List<Member> memberList = formData.getMembers();
					// Joins member ids with commas, for example ids a and b become "a,b". An empty
					// member list gives an empty string.
					StringBuilder targetUsers = new StringBuilder();
					for (int i = 0; i < memberList.size(); i++) {
						if (!targetUsers.toString().equals("")) {targetUsers.append(",");}
						targetUsers.append(memberList.get(i).getId());
					}
					//施設ID
					StringBuilder facilityIds = new StringBuilder();
					// applyFacilityChange stores each facility id in the member name, so getName
					// here yields the id list sent as facility_id.
					for (int i = 0; i < formData.getUseFacilities().size(); i++) {
						if (!facilityIds.toString().equals("")) {facilityIds.append(",");}
						facilityIds.append(formData.getUseFacilities().get(i).getName());
					}
					//場所
					EditText placeEdit = (EditText)activity.findViewById(R.id.gw_schedule_edit_place);
					String place = placeEdit.getText().toString();
					limit = Integer.parseInt(formData.getPlace().get("LIMIT"));
					// Place and memo are only checked for length; both may be left empty.
					if (place.length() > limit) {
						errorItem = new HashMap<String, String>();
						errorItem.put("NAME", "住所");errorItem.put("LIMIT", String.valueOf(limit));errorItem.put("TYPE", "1");
						errorList.add(errorItem);
					}
					//メモ
					EditText memoEdit = (EditText)activity.findViewById(R.id.gw_schedule_edit_memo);
					String memo = memoEdit.getText().toString();
					limit = Integer.parseInt(formData.getMemo().get("LIMIT"));
					if (memo.length() > limit) {
						errorItem = new HashMap<String, String>();
						errorItem.put("NAME", "メモ");errorItem.put("LIMIT", String.valueOf(limit));errorItem.put("TYPE", "1");
						errorList.add(errorItem);
					}
					//リマインダのアラームを利用
					CheckBox cbAlarm = (CheckBox)activity.findViewById(R.id.gw_schedule_edit_alarm_flag);
					//アラーム単位
					Spinner spAlarmUnit = (Spinner)activity.findViewById(R.id.gw_schedule_edit_alarm_unit);
					//アラーム時間
					Spinner spAlarmTime = (Spinner)activity.findViewById(R.id.gw_schedule_edit_alarm_time);
					// The chosen unit label is turned into a keyword. Anything other than the
					// minute or hour label is sent as "day".
					String wk = alarmUnitAdapter.getItem(spAlarmUnit.getSelectedItemPosition());
					String alarmUnit = "";
					if (wk.equals(getString(R.string.gw_schedule_minute))) {alarmUnit = "minute";}
					else if (wk.equals(getString(R.string.gw_schedule_hour))) {alarmUnit = "hour";}
					else {alarmUnit = "day";}
					//選択されたスケジュールの編集時に通知
					CheckBox cbNotify = (CheckBox)activity.findViewById(R.id.gw_schedule_edit_alarm_notify);

					if (errorList.size() == 0) {
						LinkedHashMap<String, String> targetParams = new LinkedHashMap<String, String>();
						// GwScheduleEdit.this.title is the schedule id from the "ScheduleId"
						// extra; the local title is the text typed by the user.
						if (isNew == false) {
							targetParams.put("schedule_id", GwScheduleEdit.this.title);
							// The start value as first loaded, not the edited start, is sent next
							// to the new event_start.
							targetParams.put("origin_event_start", formData.getStartTime().get("VALUE"));
						}
						targetParams.put("title", title);
						targetParams.put("event_start", formatStartDateTime());
						targetParams.put("event_end", formatEndDateTime());
						targetParams.put("allday_flag", cbAllDay.isChecked() ? "1" : "0");
						targetParams.put("type", formData.getType(spType.getSelectedItemPosition()).getId());
						targetParams.put("cmn_m_manager_id", formData.getManagerId());
						targetParams.put("cmn_m_customer_id", formData.getCustomerId());
						targetParams.put("place", place);
						targetParams.put("memo", memo);
						targetParams.put("release", String.valueOf(release));
						// Release 1 adds neither project nor users. Release 2 adds the selected
						// project and either whole=1 or the user list with whole=0. Release 3 adds
						// the user list and the exclusive flag.
						switch(release) {
						case 2:
							targetParams.put("project_id", formData.getProject(groupItemSpinner.getSelectedItemPosition()).getId());
							if (cbEveryone.isChecked()) {
								targetParams.put("whole", "1");
							} else {
								targetParams.put("user_id", targetUsers.toString());
								targetParams.put("whole", "0");
							}
							break;
						case 3:
							targetParams.put("user_id", targetUsers.toString());
							targetParams.put("exclusive", cbExclusive.isChecked() ? "1" : "0");
							break;
						}
						targetParams.put("facility_id", facilityIds.toString());
						targetParams.put("alarm_flag", cbAlarm.isChecked() ? "1" : "0");
						targetParams.put("alarm_time", alarmTimeAdapter.getItem(spAlarmTime.getSelectedItemPosition()));
						targetParams.put("alarm_unit", alarmUnit);
						targetParams.put("notify", cbNotify.isChecked() ? "1" : "0");

						setConnectUrl(libCommon.buildUrl(activity.getText(R.string.url_gw_schedule_register).toString()));
						setRequestParams(targetParams);
						// Mode 3 makes parseSubmitResponse read a register result and
						// onPostExecute call handleResultCode.
						setMode(3);
						//送信
						submit();
					} else {
						showValidationErrors(errorList);
					}
				}
			});
		}

		//必須項目の表示
		public final void markRequiredItems() {
			TextView titleLabel = (TextView)activity.findViewById(R.id.gw_schedule_edit_title_title);
			// Each required label's text is wrapped by the common_essential_item format string and
			// then rendered as HTML.
			String titleHtml = String.format(getText(R.string.common_essential_item).toString(), titleLabel.getText().toString());
			// The two-argument Html.fromHtml exists only from Android N, so older versions use the
			// one-argument form.
			int sdkVersion = Build.VERSION.SDK_INT;
			titleLabel.setText(sdkVersion >= Build.VERSION_CODES.N ? Html.fromHtml(titleHtml, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(titleHtml));
			TextView dateLabel = (TextView)activity.findViewById(R.id.gw_schedule_edit_title_date);
			String dateHtml = String.format(getText(R.string.common_essential_item).toString(), dateLabel.getText().toString());
			dateLabel.setText(sdkVersion >= Build.VERSION_CODES.N ? Html.fromHtml(dateHtml, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(dateHtml));
			TextView groupLabel = (TextView)activity.findViewById(R.id.gw_schedule_edit_group_title);
			String groupHtml = String.format(getText(R.string.common_essential_item).toString(), groupLabel.getText().toString());
			groupLabel.setText(sdkVersion >= Build.VERSION_CODES.N ? Html.fromHtml(groupHtml, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(groupHtml));
		}

		//送信処理
		public final void submit() {
			// A non-zero isLoggedOut result ends the session instead of sending anything.
			if (libCommon.isLoggedOut(activity) != 0) {
				logoutWithMessage("");
			} else {
				// Any running submit is cancelled first so that only one response drives the form.
				// The new task captures url and params as they are now.
				if (submitTask != null) {submitTask.cancel(true);}
				submitTask = null;
				submitTask = new SubmitTask(activity, url, params);
				submitTask.execute(new String[0]);
			}
		}

		//レスポンス解析
		public final int parseSubmitResponse(InputStream is) {
			//ステータスコード
			int resultCode = libCommon.mapResultCode(activity, libCommon.getResultCode());
			//メッセージ
			message = activity.getText(R.string.msg_data_default).toString();
			if (is != null) {
				XmlParser xml = null;
				// For codes 9, 2, 10 and 7 only the result message is read and decoded. Any other
				// code means a normal payload, which is parsed by mode.
				if (resultCode == 9) {
					xml = new XmlParser();
					message = libCommon.urlDecode(xml.parseText(is, "UTF-8", "result", "message"));
				} else if (resultCode == 2) {
					hasError = true;
					xml = new XmlParser();
					message = libCommon.urlDecode(xml.parseText(is, "UTF-8", "result", "message"));
				} else if (resultCode == 10) {
					hasError = false;
					xml = new XmlParser();
					message = libCommon.urlDecode(xml.parseText(is, "UTF-8", "result", "message"));
				} else if (resultCode != 7) {
					//入力画面情報
					switch(getMode()) {
					case 2:
						//空きチェック
						availability = new ReservationListParser();
						// A failed parse turns the code into -1, which checkSubmitStatus shows as
						// an error page.
						if (availability.parseReservations(libCommon, is) == false) {
							resultCode = -1;
						}
						break;
					case 3:
						//結果戻り
						if (formData.parseMessage(libCommon, is) == true) {
							message = formData.getMessage();
							resultCode = 0;
						} else {
							resultCode = 1;
						}
						message = formData.getMessage();
						hasError = true;
						break;
					default:
						// Any other mode, in practice 0, parses a full new form. On success its
						// today value replaces the outer url that is returned to callers.
						formData = new ScheduleEditForm();
						if (formData.parseScheduleEdit(libCommon, is) == true) {
							GwScheduleEdit.this.url = formData.getToday();
						} else {
							resultCode = -1;
						}
						break;
					}
				} else {
					xml = new XmlParser();
					message = libCommon.urlDecode(xml.parseText(is, "UTF-8", "result", "message"));
				}
			} else {
				//通信エラー
				resultCode = -1;
			}
			// The stream is closed on every path that received one, after parsing.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {e.printStackTrace();}
			}
			return resultCode;
		}

		//送信結果受け取り
		public final boolean checkSubmitStatus(int resultCode) {
			// -1 and 8 open an error page and 4 and 7 log out; each of these returns false so no
			// further handling runs. Any other code, including 2, returns true.
			switch(resultCode) {
			case -1:
				libCommon.showErrorPage(activity, libCommon.getResultCode(), getText(R.string.emsg_0000).toString(), getText(R.string.emsg_1001).toString());
				return false;
			case 2:
				return true;
			case 4:
				logoutWithMessage(getText(R.string.emsg_0002).toString());
				return false;
			case 7:
				logoutWithMessage(message);
				return false;
			case 8:
				libCommon.showErrorPage(activity, libCommon.getResultCode(), getText(R.string.emsg_0000).toString(), getText(R.string.emsg_1000).toString());
				return false;
			default:
				return true;
			}
		}

		//登録結果の処理
		public final void handleResultCode(int resultCode) {
			// For 2 and 9 an OK result with an empty message is stored but the screen stays open
			// behind the error page. For 10 only a toast is shown. Any other code stores the
			// message and closes the screen.
			if (resultCode == 2 || resultCode == 9) {
				finishWithMessage("");
				libCommon.showErrorPage(activity, libCommon.getResultCode(), getText(R.string.emsg_0004).toString(), message);
			} else if (resultCode == 10) {
				Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
			} else {
				finishWithMessage(message);
				activity.finish();
			}
		}

		//画面表示
		public final void renderFormView() {
			// A form counts as loaded only when formData exists and its display title is not
			// empty. Otherwise an error page and a login result with code 4 are shown.
			if (formData != null && !formData.getDisplayTitle().equals("")) {
				activity.getWindow().setSoftInputMode(3);
				activity.setContentView(R.layout.gw_schedule_edit);
				// The home navigation button goes back to GwHome with FLAG_ACTIVITY_CLEAR_TOP;
				// onActivityResult ends this screen if that returns OK.
				libCommon.setNaviContents(activity, BitmapFactory.decodeResource(getResources(), R.drawable.icon_gw_schedule), formData.getDisplayTitle(), 4);
				libCommon.setNaviListeners(activity, new View.OnClickListener() {
					public void onClick(View view) {
						Intent intent = new Intent(GwScheduleEdit.this, GwHome.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						libCommon.startActivityForResultChecked(activity, intent, 0, true);
					}
				}, null);
				// The binding order matters. Both date-time binders set the buttons and fields
				// that bindAllDayCheckbox uses. bindReleaseSpinner sets groupTypeSpinner before
				// bindGroupSpinner reads it. computeDuration runs last, once start and end are
				// both known.
				bindTitleBackButton();
				bindTitleRegisterButton();
				bindTitleDeleteButton(formData.getCanDelete());
				markRequiredItems();
				bindTitleText();
				bindStartDateTime();
				bindEndDateTime();
				bindAllDayCheckbox();
				bindTypeSpinner();
				setManagerDisplay(formData.getManagerId(), formData.getManagerName());
				bindManagerButton();
				setCustomerDisplay(formData.getCustomerId(), formData.getCustomerName());
				bindCustomerButton();
				// When editing an entry that has a customer, the manager search filter is seeded
				// with that customer so manager searches start from it.
				if (!isNew) {
					String customerId = formData.getCustomerId();
					if (customerId != null && !customerId.equals("")) {
						managerResult.setSecondaryName("");
						managerResult.clearCustomers();
						managerResult.addCustomer("0", customerId, formData.getCustomerName());
					}
				}
				// Release "3" hides the manager and customer layouts, which also clears both
				// values and the place field through setCustomerLayoutVisible.
				if (formData.getRelease().equals("3")) {
					setCustomerLayoutVisible(false);
				}
				bindReleaseSpinner();
				bindGroupSpinner();
				bindMemberTable();
				bindMemberSelectButton();
				bindWholeCheckbox();
				bindExclusiveCheckbox();
				bindRemoveMemberButton();
				bindFacilitySection();
				bindPlaceText();
				bindMemoText();
				bindUseAlarmCheckbox();
				bindAlarmNotifyCheckbox();
				computeDuration();
			} else {
				libCommon.showErrorPage(activity, libCommon.getResultCode(), "スケジュール", message);
				libCommon.onLoginResult(4, "データ取得エラー", message);
			}
		}

		//終日チェック
		public final void bindAllDayCheckbox() {
			// The listener is attached before the saved value is applied. setChecked(true)
			// therefore also runs the listener, which calls setAllDay again and resets the button
			// highlighting.
			CheckBox element = (CheckBox)activity.findViewById(R.id.gw_schedule_edit_allday);
			element.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton button, boolean checked) {
					setAllDay(checked);

					// Unchecking all-day sets the times to 08:00–09:00 rather than restoring
					// earlier times. The following computeDuration then makes the duration one
					// hour on a same-day entry.
					if (checked == false) {
						startHour = 8;
						startMinute = 0;
						startTimeButton.setText(String.format(Locale.getDefault(), "%02d:%02d", startHour, startMinute));
						endHour = 9;
						endMinute = 0;
						endTimeButton.setText(String.format(Locale.getDefault(), "%02d:%02d", endHour, endMinute));
					}
					updateDateButtons(false, false);
					computeDuration();
				}
			});

			//フォームデータの反映
			boolean allDay = Boolean.parseBoolean(formData.getAllDay().get("VALUE"));
			element.setChecked(allDay);
			setAllDay(allDay);
		}

		//終日選択処理
		public final void setAllDay(boolean allDay) {
			if (allDay) {
				// The dates are compared as yyyymmdd integers; for example year 2000, month 3, day
				// 5 gives 20000305. An end date earlier than the start date is pulled up to the
				// start date, and a later one is kept.
				if (endYear * 10000 + endMonth * 100 + endDay < startYear * 10000 + startMonth * 100 + startDay) {
					//表示上の終了日付を開始日付にあわせる
					endYear = startYear;endMonth = startMonth;endDay = startDay;
					endDateButton.setText(String.format(Locale.getDefault(), "%04d/%02d/%02d", endYear, endMonth, endDay));
				}
				//表示上の開始・終了時間を全日にする
				startHour = 0;startMinute = 0;
				startTimeButton.setText(String.format(Locale.getDefault(), "%02d:%02d", startHour, startMinute));
				// All-day entries always run from 00:00 to 23:59. The time buttons are hidden, but
				// their text is still what formatStartDateTime and formatEndDateTime read.
				endHour = 23;endMinute = 59;
				endTimeButton.setText(String.format(Locale.getDefault(), "%02d:%02d", endHour, endMinute));
			}
			//終日が選択されているときは時間のコントロールを非表示にする
			startTimeButton.setVisibility(allDay ? View.GONE : View.VISIBLE);
			endTimeButton.setVisibility(allDay ? View.GONE : View.VISIBLE);
		}

		//公開スピナー
		public final void bindReleaseSpinner() {
			groupTypeSpinner = (Spinner)activity.findViewById(R.id.gw_schedule_edit_group_type_spinner);
			//項目
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(R.layout.common_dropdown_item);
			adapter.add(getString(R.string.gw_schedule_edit_group1));
			adapter.add(getString(R.string.gw_schedule_edit_group2));
			adapter.add(getString(R.string.gw_schedule_edit_group3));
			adapter.add(getString(R.string.gw_schedule_edit_group4));
			groupTypeSpinner.setAdapter(adapter);

			//項目選択
			int defaultSelectIndex = Integer.parseInt(formData.getRelease()) - 1;
			if (isNew && !GwScheduleEdit.projectId.equals("")) {defaultSelectIndex = 1;}
			groupTypeSpinner.setSelection(defaultSelectIndex);
			// Index 0 hides the group, whole, exclusive and member controls. Any other index shows
			// the group controls; whole is shown only for index 1 and exclusive only for index 2.
			if (defaultSelectIndex == 0) {
				setGroupVisibility(View.GONE);
				setWholeVisibility(View.GONE);
				setExclusiveVisibility(View.GONE);
				setMemberVisibility(View.GONE, true);
			} else {
				setGroupVisibility(View.VISIBLE);
				setWholeVisibility(defaultSelectIndex == 1 ? View.VISIBLE : View.GONE);
				setExclusiveVisibility(defaultSelectIndex == 2 ? View.VISIBLE : View.GONE);
			}

			//公開選択時
			groupTypeSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
				// The first callback, which Android delivers for the initial selection, is skipped
				// so that members loaded from formData are not wiped while the screen is being
				// built.
				public boolean isFirst = false;
				public void onItemSelected(AdapterView<?> parent, View view, int selectedIndex, long id) {
					if (isFirst == false) {isFirst = true;return;}
					//既存のメンバーリストを破棄する
					List<Member> memberList = new ArrayList<Member>();
					formData.setMembers(memberList);
					showMembers(formData.getMembers());
					if (selectedIndex == 0) {
						setGroupVisibility(View.GONE);
						setWholeVisibility(View.GONE);
						setExclusiveVisibility(View.GONE);
						setMemberVisibility(View.GONE, true);
						setCustomerLayoutVisible(true);
					} else {
						// Position 2 is the exclusive level: it shows the exclusive box and hides
						// manager and customer. Positions above 2 hide the whole box as well.
						boolean isExclusive = selectedIndex == 2 ? true : false;
						setWholeChecked(false);
						setWholeVisibility(isExclusive || selectedIndex > 2 ? View.GONE : View.VISIBLE);
						setExclusiveVisibility(isExclusive ? View.VISIBLE : View.GONE);
						setMemberVisibility(formData.getMembers().size() > 0 ? View.VISIBLE : View.GONE, true);
						setCustomerLayoutVisible(!isExclusive);

						//サーバ呼び出し
						if (groupListTask != null) {groupListTask.cancel(true);}
						groupListTask = null;
						String url;
						String type;
						// Positions 1 and 2 fetch the general group list, with type "division" for
						// position 2 and "all" for position 1. Position 3 fetches the user's own
						// group list with no type parameter.
						if (selectedIndex < 3) {
							url = libCommon.buildUrl(activity.getText(R.string.url_common_getgrouplist).toString());
							type = isExclusive ? "division" : "all";
						} else {
							url = libCommon.buildUrl(activity.getText(R.string.url_common_getmygrouplist).toString());
							type = "";
						}
						groupListTask = new GroupListTask(activity, url);
						groupListTask.execute(type);
					}
				}
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}

		//全員チェック
		public final void bindWholeCheckbox() {
			CheckBox cbWhole = (CheckBox)activity.findViewById(R.id.gw_schedule_edit_whole);
			cbWhole.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton button, boolean checked) {
					setWholeChecked(checked);
				}
			});
			//フォームデータの反映
			String value = formData.getWhole().get("VALUE");
			cbWhole.setChecked(Boolean.parseBoolean(value));
		}

		//全体選択設定
		public final void setWholeChecked(boolean isChecked) {
			// Checking "whole" drops the chosen members and hides the member select button.
			// Setting the checkbox again to the same state does not call its listener a second
			// time, because a check change is reported only when the state actually changes.
			if (isChecked) {
				//表示上のメンバーリストを破棄する
				List<Member> memberList = new ArrayList<Member>();
				formData.setMembers(memberList);
				showMembers(formData.getMembers());
			}
			//メンバー選択ボタンを非表示に
			Button members = (Button)activity.findViewById(R.id.gw_schedule_edit_select_member);
			members.setVisibility(isChecked ? View.GONE : View.VISIBLE);
			CheckBox cbWhole = (CheckBox)activity.findViewById(R.id.gw_schedule_edit_whole);
			cbWhole.setChecked(isChecked);
		}

		//全員チェック表示・非表示設定
		public final void setWholeVisibility(int visibility) {
			CheckBox cbWhole = (CheckBox)activity.findViewById(R.id.gw_schedule_edit_whole);
			cbWhole.setVisibility(visibility);
			// Hiding the box also unchecks it. Through the listener from bindWholeCheckbox this
			// calls setWholeChecked(false), which shows the member select button again.
			if (visibility == View.GONE) {cbWhole.setChecked(false);}
		}

		//排他チェック表示・非表示設定
		public final void setExclusiveVisibility(int visibility) {
			CheckBox cbExclusive = (CheckBox)activity.findViewById(R.id.gw_schedule_edit_exclusive);
			cbExclusive.setVisibility(visibility);
			if (visibility == View.GONE) {cbExclusive.setChecked(false);}
		}

		//排他チェック
		public final void bindExclusiveCheckbox() {
			CheckBox cbExclusive = (CheckBox)activity.findViewById(R.id.gw_schedule_edit_exclusive);
			//フォームデータの反映
			if (formData.getExclusiveFlag().equals("true")) {cbExclusive.setChecked(true);}
		}

		//グループリスト取得結果の判定
		public final boolean checkGroupStatus(int resultCode) {
			// Uses the same code handling as checkSubmitStatus, for group list responses.
			switch(resultCode) {
			case -1:
				libCommon.showErrorPage(activity, libCommon.getResultCode(), getText(R.string.emsg_0000).toString(), getText(R.string.emsg_1001).toString());
				return false;
			case 2:
				return true;
			case 4:
				logoutWithMessage(getText(R.string.emsg_0002).toString());
				return false;
			case 7:
				logoutWithMessage(message);
				return false;
			case 8:
				libCommon.showErrorPage(activity, libCommon.getResultCode(), getText(R.string.emsg_0000).toString(), getText(R.string.emsg_1000).toString());
				return false;
			default:
				return true;
			}
		}

		//グループリスト解析処理
		public final int parseGroupResponse(InputStream is) {
			//ステータスコード
			int resultCode = libCommon.mapResultCode(activity, libCommon.getResultCode());
			//メッセージ
			message = activity.getText(R.string.msg_data_default).toString();
			if (is != null) {
				XmlParser xml = null;
				if (resultCode != 9 && resultCode != 2 && resultCode != 10) {
					if (resultCode != 7) {
						//いったんクリア
						formData.clearProjects();
						if (formData.parseProjects(libCommon, is) == false) {
							resultCode = -1;
						}
					} else {
						xml = new XmlParser();
						message = libCommon.urlDecode(xml.parseText(is, "UTF-8", "result", "message"));
					}
				} else {
					xml = new XmlParser();
					message = libCommon.urlDecode(xml.parseText(is, "UTF-8", "result", "message"));
				}
			} else {
				//通信エラー
				resultCode = -1;
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {e.printStackTrace();}
			}
			return resultCode;
		}

		//グループスピナー
		public final void bindGroupSpinner() {
			groupItemSpinner = (Spinner)findViewById(R.id.gw_schedule_edit_group_item_spinner);
			int groupIndex = 0;
			// With no groups, the spinner and entry layout are hidden and the "no groups" text is
			// shown instead.
			if (formData.getProjectCount() != 0) {
				//「なし」を非表示に
				TextView tvNoGroup = (TextView)activity.findViewById(R.id.gw_schedule_edit_nogroups);
				tvNoGroup.setVisibility(View.GONE);
				groupItemSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
					public boolean isFirst = false;
					public void onItemSelected(AdapterView<?> parent, View view, int selectedIndex, long id) {
						// The first callback is the initial selection and is skipped. Later
						// selections clear "whole" and copy the group's id, list id and name into
						// the form's own fields.
						if (isFirst == false) {isFirst = true;return;}
						setWholeChecked(false);
						//パラメータセット
						projectId = formData.getProject(selectedIndex).getId();
						listId = formData.getProject(selectedIndex).getListId();
						projectName = formData.getProject(selectedIndex).getName();
						// Members are kept only at release position 2. There the first group is
						// the inserted "not specified" entry, so switching groups does not discard
						// them.
						if (groupTypeSpinner.getSelectedItemPosition() != 2) {
							//既存のメンバーリストを破棄する
							List<Member> memberList = new ArrayList<Member>();
							formData.setMembers(memberList);
							showMembers(formData.getMembers());
						}
						int visibility = formData.getMembers() == null || formData.getMembers().size() == 0 ? View.GONE : View.VISIBLE;
						setMemberVisibility(visibility, true);
					}
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

				//項目
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item);
				adapter.setDropDownViewResource(R.layout.common_dropdown_item);
				// At release position 2 an entry with an empty id is put at index 0, which moves
				// every real group down by one.
				if (groupTypeSpinner.getSelectedItemPosition() == 2) {
					//項目「指定なし」を先頭に追加する
					Member group = new Member();
					group.setIndex(0);
					group.setId("");
					group.setName(getString(R.string.common_notspecified));
					formData.addProject(group, 0);
				}
				for (int i = 0; i < formData.getProjectCount(); i++) {
					adapter.add(formData.getProject(i).getName());
				}
				groupItemSpinner.setAdapter(adapter);
				//選択するグループの判別
				String groupId = formData.getProjectId();
				if (isNew && !GwScheduleEdit.projectId.equals("")) {groupId = GwScheduleEdit.projectId;}
				int groupCount = formData.getProjectCount();
				groupItemSpinner.setSelection(0);
				for (int i = 0; i < groupCount; i++) {
					if(groupId.equals(formData.getProject(i).getId())) {groupItemSpinner.setSelection(i);groupIndex = i;break;}
				}

				syncGroupSelection();
				//プロジェクトID設定
				projectId = formData.getProject(groupIndex).getId();
				listId = formData.getProject(groupIndex).getListId();
				projectName = formData.getProject(groupIndex).getName();
			} else {
				groupItemSpinner.setVisibility(View.GONE);
				TextView tvNoGroup = (TextView)activity.findViewById(R.id.gw_schedule_edit_nogroups);
				tvNoGroup.setVisibility(View.VISIBLE);
				LinearLayout entryLayout = (LinearLayout)activity.findViewById(R.id.gw_schedule_edit_group_entry_layout);
				entryLayout.setVisibility(View.GONE);
			}
		}

		//グループリスト取得後の表示
		public final void setupGroupSection() {
			// Runs after a group list arrives. With no groups, the group text and "no groups"
			// message are shown and the spinner is hidden. Otherwise the spinner is refilled and
			// reset to its first group, whose values are copied into the form.
			if (formData.getProjectCount() == 0) {
				groupItemSpinner.setVisibility(View.GONE);
				TextView tvGroup = (TextView)activity.findViewById(R.id.gw_schedule_edit_group_text);
				tvGroup.setVisibility(View.VISIBLE);
				TextView tvNoGroup = (TextView)activity.findViewById(R.id.gw_schedule_edit_nogroups);
				tvNoGroup.setVisibility(View.VISIBLE);
				LinearLayout entryLayout = (LinearLayout)activity.findViewById(R.id.gw_schedule_edit_group_entry_layout);
				entryLayout.setVisibility(View.GONE);
			} else {
				setGroupVisibility(View.VISIBLE);
				TextView tvNoGroup = (TextView)activity.findViewById(R.id.gw_schedule_edit_nogroups);
				tvNoGroup.setVisibility(View.GONE);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item);
				adapter.setDropDownViewResource(R.layout.common_dropdown_item);
				if (groupTypeSpinner.getSelectedItemPosition() == 2) {
					//項目「指定なし」を先頭に追加する
					Member group = new Member();
					group.setIndex(0);
					group.setId("");
					group.setName(getString(R.string.common_notspecified));
					formData.addProject(group, 0);
				}
				for (int i = 0; i < formData.getProjectCount(); i++) {
					adapter.add(formData.getProject(i).getName());
				}
				groupItemSpinner.setAdapter(adapter);
				groupItemSpinner.setSelection(0);
				projectId = formData.getProject(0).getId();
				listId = formData.getProject(0).getListId();
				projectName = formData.getProject(0).getName();
				syncGroupSelection();
			}
		}

		//グループ選択位置の参照
		public final void syncGroupSelection() {
			groupItemSpinner.getSelectedItemPosition();
		}

		//メンバー一覧
		public final void bindMemberTable() {
			// Only the text "true" counts as whole. In that case the table is hidden and not
			// filled.
			memberTable = (TableLayout)activity.findViewById(R.id.gw_schedule_edit_selected_member);
			//全員チェック
			String value = formData.getWhole().get("VALUE");
			if (value != null && value.equals("true")) {
				setMemberVisibility(View.GONE, true);
			} else {
				showMembers(formData.getMembers());
			}
		}

		//メンバー選択ボタン
		public final void bindMemberSelectButton() {
			Button button = (Button)activity.findViewById(R.id.gw_schedule_edit_select_member);

			button.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View view) {
					openMemberSelect();
				}
			});
		}

		//参加者選択画面オープン
		public final void openMemberSelect() {
			//現在のリストを渡す
			RecordHolder entryHolder = new RecordHolder();
			List<Member> member = formData.getMembers();
			for (int i = 0; i < member.size(); i++) {
				Map<String, String> targetEntry = new HashMap<String, String>();
				targetEntry.put("UserId", member.get(i).getId());
				targetEntry.put("Name", member.get(i).getName());
				targetEntry.put("Entry", "true");
				entryHolder.addRecord(targetEntry);
			}

			Intent intent = new Intent(GwScheduleEdit.this, GwScheduleSelectMember.class);
			intent.putExtra("EntryList", entryHolder);
			intent.putExtra("ProjectId", projectId);
			intent.putExtra("ListId", listId);
			intent.putExtra("ProjectName", projectName);
			intent.putExtra("Called", "Edit");
			// The result comes back to onActivityResult under SELECT_MEMBER_EDIT and then goes to
			// applyMemberChange.
			libCommon.startActivityForResultChecked(activity, intent, SELECT_MEMBER_EDIT, true);
		}

		//参加者選択結果の反映
		public final void applyMemberChange(RecordHolder holder) {
			// formData's own list is cleared and refilled in record order, with indexes starting
			// at 0 and Entry taken from each record.
			List<Member> members = formData.getMembers();
			List<Map<String, String> > records = holder.getRecords();
			members.clear();
			for (int i = 0; i < records.size(); i++) {
				Map<String, String> record = records.get(i);
				Member member = new Member();
				member.setIndex(i);
				member.setId(record.get("UserId"));
				member.setName(record.get("Name"));
				member.setEntry(record.get("Entry"));
				members.add(member);
			}
			formData.setMembers(members);
			showMembers(formData.getMembers());
		}

		//メンバー削除ボタン
		public final void bindRemoveMemberButton() {
			Button button = (Button)findViewById(R.id.gw_schedule_edit_remove_member);

			button.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View view) {
					//メンバー項目を削除
					List<Member> target = formData.getMembers();
					List<Member> targetList = new ArrayList<Member>();
					for (int i = 0; i < target.size(); i++) {
						// Child i of memberTable is the checkbox showMembers created for member i,
						// so a checked box marks that member for removal.
						CheckBox check = (CheckBox)memberTable.getChildAt(i);
						if (check.isChecked() == false) {
							targetList.add(target.get(i));
						}
					}
					formData.setMembers(targetList);
					showMembers(formData.getMembers());
					// When nothing remains, only the remove button is hidden; the table's
					// visibility is left as showMembers set it.
					if (targetList.size() == 0) {setMemberVisibility(View.GONE, false);}
				}
			});
		}

		//メンバー一覧表示
		public final void showMembers(List<Member> memberList) {
			// An empty or null list only hides the table and remove button. Its old rows are
			// removed only on the next call with members.
			if (memberList == null || memberList.size() == 0) {
				setMemberVisibility(View.GONE, true);
				return;
			}
			// The table is rebuilt from scratch, one unchecked checkbox per member, in list order.
			if (memberTable.getChildCount() != 0) {
				memberTable.removeAllViews();
			}
			for (int i = 0; i < memberList.size(); i++) {
				CheckBox cb = new CheckBox(activity);
				cb.setTextColor(Color.BLACK);
				cb.setText(memberList.get(i).getName());
				memberTable.addView(cb);
			}
			setMemberVisibility(memberList.size() > 0 ? View.VISIBLE : View.GONE, true);
		}

		//予約設備
		public final void bindFacilitySection() {
			// With no facility groups the whole facility section is hidden and none of its
			// controls are bound.
			if (formData.getFacilityGroupCount() == 0) {
				LinearLayout facilityLayout = (LinearLayout)activity.findViewById(R.id.gw_schedule_edit_facility_layout);
				facilityLayout.setVisibility(View.GONE);
			} else {
				TextView tvNoFacility = (TextView)activity.findViewById(R.id.gw_schedule_edit_nofacility);
				tvNoFacility.setVisibility(View.GONE);
				bindFacilitySpinner();
				bindFacilitySelectButton();
				showFacilities(formData.getUseFacilities());
				bindVacantCheckButton();
				bindRemoveFacilityButton();
			}
		}

		//予約設備スピナー
		public final void bindFacilitySpinner() {
			Spinner facilitySpinner = (Spinner)activity.findViewById(R.id.gw_schedule_edit_facility_spinner);
			facilitySpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
				public boolean isFirst = false;
				public void onItemSelected(AdapterView<?> parent, View view, int selectedIndex, long id) {
					// The first callback is the initial selection and is skipped. The first group
					// is already set below.
					if (isFirst == false) {isFirst = true;return;}

					facilityId = formData.getFacilityGroup(selectedIndex).getId();
					facilityName = formData.getFacilityGroup(selectedIndex).getName();
				}
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			//先頭のグループを初期値とする
			facilityId = formData.getFacilityGroup(0).getId();
			facilityName = formData.getFacilityGroup(0).getName();
			//項目
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(R.layout.common_dropdown_item);
			for (int i = 0; i < formData.getFacilityGroupCount(); i++) {
				adapter.add(formData.getFacilityGroup(i).getName());
			}
			facilitySpinner.setAdapter(adapter);
		}

		//予約設備選択ボタン
		public final void bindFacilitySelectButton() {
			Button button = (Button)activity.findViewById(R.id.gw_schedule_edit_select_facility);

			button.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View view) {
					// Each chosen facility is sent as FacilityId plus a name found by searching
					// the full facility list. The last match wins, and an unknown id gets an empty
					// name.
					RecordHolder entryHolder = new RecordHolder();
					List<Member> member = formData.getUseFacilities();
					for (int i = 0; i < member.size(); i++) {
						Map<String, String> targetEntry = new HashMap<String, String>();
						//施設リストから施設名を引き当てる
						String facilityId = member.get(i).getName();
						String facilityName = "";
						for (int j =0; j < formData.getFacilityCount(); j++) {
							String id = formData.getFacilityList().get(j).getId();
							if (id.equals(facilityId)) {
								facilityName = formData.getFacilityList().get(j).getName();
							}
						}

						targetEntry.put("FacilityId", facilityId);
						targetEntry.put("Name", facilityName);
						targetEntry.put("Entry", "true");
						entryHolder.addRecord(targetEntry);
					}

					Intent intent = new Intent(GwScheduleEdit.this, GwScheduleSelectFacility.class);
					intent.putExtra("EntryList", entryHolder);
					intent.putExtra("FacilityGroupId", facilityId);
					intent.putExtra("FacilityGroupName", facilityName);
					// The result returns to onActivityResult under SELECT_FACILITY and then goes
					// to applyFacilityChange.
					libCommon.startActivityForResultChecked(activity, intent, SELECT_FACILITY, true);
				}
			});
		}

		//施設選択結果の反映
		public final void applyFacilityChange(RecordHolder holder) {
			// The facility id is stored in the member name and the fixed id "list" in the member
			// id. Every other facility method reads the id back with getName.
			List<Member> facilities = formData.getUseFacilities();
			List<Map<String, String> > records = holder.getRecords();
			facilities.clear();
			for (int i = 0; i < records.size(); i++) {
				Map<String, String> record = records.get(i);
				Member facility = new Member();
				facility.setIndex(i);
				facility.setId("list");
				facility.setName(record.get("FacilityId"));
				facilities.add(facility);
			}
			formData.setUseFacilities(facilities);
			showFacilities(formData.getUseFacilities());
		}

		//予約設備削除ボタン
		public final void bindRemoveFacilityButton() {
			Button button = (Button)activity.findViewById(R.id.gw_schedule_edit_remove_facility);

			button.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View view) {
					//施設項目を削除
					List<Member> target = formData.getUseFacilities();
					List<Member> targetList = new ArrayList<Member>();
					for (int i = 0; i < target.size(); i++) {
						// Row i of facilityTable belongs to facility i. Id 1000 is the checkbox
						// showFacilities puts in each row.
						TableRow row = (TableRow)facilityTable.getChildAt(i);
						CheckBox cb = (CheckBox)row.findViewById(1000);
						if (cb.isChecked() == false) {
							targetList.add(target.get(i));
						}
					}
					formData.setUseFacilities(targetList);
					showFacilities(formData.getUseFacilities());
				}
			});
		}

		//予約設備一覧表示
		public final void showFacilities(List<Member> facilityList) {
			// Each row holds a checkbox (id 1000) with the facility name and a status text (id
			// 1001), which refreshAvailabilityDisplay fills in later.
			facilityTable = (TableLayout)activity.findViewById(R.id.gw_schedule_edit_facility_table);
			if (facilityTable.getChildCount() != 0) {
				facilityTable.removeAllViews();
			}
			for (int i = 0; i < facilityList.size(); i++) {
				TableRow row = new TableRow(activity);
				row.setGravity(Gravity.CENTER_VERTICAL);
				//チェックボックス
				CheckBox cb = new CheckBox(activity);
				cb.setId(1000);
				cb.setTextColor(Color.BLACK);
				cb.setTextSize(12.0f);
				// 165 dp is turned into pixels and rounded, for example 165 × 2.0 + 0.5 = 330.5,
				// which becomes 330 px.
				cb.setWidth((int)(getResources().getDisplayMetrics().density * 165.0f + 0.5f));
				//施設リストから施設名を引き当てる
				String id = formData.getUseFacilities().get(i).getName();
				String facilityName = "";
				for (int j =0; j < formData.getFacilityCount(); j++) {
					String targetId = formData.getFacilityList().get(j).getId();
					if (targetId.equals(id)) {facilityName = formData.getFacilityList().get(j).getName();}
				}
				cb.setText(facilityName);
				//第2項目
				TextView text = new TextView(activity);
				text.setId(1001);
				text.setTextColor(Color.BLACK);
				text.setTextSize(12.0f);
				text.setPadding(6, 0, 12, 0);

				row.addView(cb);row.addView(text);
				facilityTable.addView(row);
			}
			//空きチェック
			setVacantCheckVisibility(facilityList.size() > 0 ? View.VISIBLE : View.GONE);
			//施設削除ボタン
			setFacilityVisibility(facilityList.size() <= 0 ? View.GONE : View.VISIBLE);
		}

		//アラーム使用チェック
		public final void bindUseAlarmCheckbox() {
			CheckBox cbAlarm = (CheckBox)activity.findViewById(R.id.gw_schedule_edit_alarm_flag);
			cbAlarm.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton button, boolean checked) {
					setAlarmControlsEnabled(checked);
				}
			});
			//アラーム単位
			int selectedUnitIndex = 0;
			int arrayCount = formData.getAlarmCount();
			String unitName = formData.getAlarmUnit();
			for (int i = 0; i < arrayCount; i++) {
				if (unitName.equals(formData.getAlarm(i).getId())) {
					selectedUnitIndex = i;break;
				}
			}
			//アラーム時刻
			setupAlarmSpinners(formData.getAlarms(), selectedUnitIndex, formData.getAlarmTime());
			//活性化
			boolean isChecked = formData.isAlarmFlag();
			cbAlarm.setChecked(isChecked);
			setAlarmControlsEnabled(isChecked);
		}

		//アラーム単位スピナー
		public final void setupAlarmSpinners(List<Member> alarmList, int alarmUnitIndex, String timeIndex) {
			// With no alarm definitions nothing is bound, and alarmUnitAdapter and
			// alarmTimeAdapter stay null.
			if (alarmList == null || alarmList.size() == 0) {return;}
			Spinner spUnit = (Spinner)activity.findViewById(R.id.gw_schedule_edit_alarm_unit);

			spUnit.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
				public boolean isFirst = false;
				public void onItemSelected(AdapterView<?> parent, View view, int selectedIndex, long id) {
					// Skips the callback for the initial selection. A later unit change refills
					// the time spinner from that unit's comma-separated values with no preset
					// value, so its first item gets selected.
					if (isFirst == false) {isFirst = true;return;}
					updateAlarmTimeSpinner(formData.getAlarm(selectedIndex).getName(), "");
				}
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			//単位
			alarmUnitAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item);
			alarmUnitAdapter.setDropDownViewResource(R.layout.common_dropdown_item);
			for (int i = 0; i < alarmList.size(); i++) {
				// Each alarm entry's id is its unit label and its name is the comma-separated list
				// of time values for that unit.
				alarmUnitAdapter.add(alarmList.get(i).getId());
			}
			spUnit.setAdapter(alarmUnitAdapter);
			spUnit.setSelection(alarmUnitIndex);
			//時刻
			alarmTimeAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item);
			alarmTimeAdapter.setDropDownViewResource(R.layout.common_dropdown_item);
			updateAlarmTimeSpinner(alarmList.get(alarmUnitIndex).getName(), timeIndex);
		}

		//アラーム単位選択時　アラーム時刻更新
		public final void updateAlarmTimeSpinner(String minuteValues, String timeIndex) {
			alarmTimeAdapter.clear();
			// For example "5,10,15" with timeIndex "10" fills three items and selects index 1. If
			// nothing matches, index 0 is selected.
			String[] minutes = minuteValues.split(",");
			int defaultIndex = 0;
			for (int i = 0; i < minutes.length; i++) {
				alarmTimeAdapter.add(minutes[i]);
				if (minutes[i].equals(timeIndex)) {defaultIndex = i;}
			}
			Spinner spTime = (Spinner)activity.findViewById(R.id.gw_schedule_edit_alarm_time);
			spTime.setAdapter(alarmTimeAdapter);
			spTime.setSelection(defaultIndex);
		}

		//アラーム選択コントロール有効・無効設定
		public final void setAlarmControlsEnabled(boolean isChecked) {
			Spinner sp = (Spinner)activity.findViewById(R.id.gw_schedule_edit_alarm_time);
			sp.setEnabled(isChecked);
			sp = (Spinner)activity.findViewById(R.id.gw_schedule_edit_alarm_unit);
			sp.setEnabled(isChecked);
		}

		//リマインダ通知
		public final void bindAlarmNotifyCheckbox() {
			CheckBox cbAlarm = (CheckBox)findViewById(R.id.gw_schedule_edit_alarm_notify);
			cbAlarm.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton button, boolean checked) {
					// Changing the notify box only re-applies the enabled state that follows from
					// the alarm checkbox.
					setAlarmControlsEnabled(((CheckBox)activity.findViewById(R.id.gw_schedule_edit_alarm_flag)).isChecked());
				}
			});
			cbAlarm.setChecked(formData.isNotifyFlag());
			//新規作成時は文言を変更
			if (isNew) {cbAlarm.setText(activity.getText(R.string.gw_schedule_edit_notify_registered));}
		}

		//タイトル
		public final void bindTitleText() {
			EditText edit = (EditText)activity.findViewById(R.id.gw_schedule_edit_title_text);
			if (!isNew) {edit.setText((CharSequence)formData.getTitle().get("VALUE"));}
		}

		//分類スピナー
		public final void bindTypeSpinner() {
			Spinner spType = (Spinner)findViewById(R.id.gw_schedule_edit_type_spinner);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(R.layout.common_dropdown_item);
			// The type spinner's starting choice comes from the form's repeat value. The last type
			// whose id matches is selected, otherwise index 0.
			String selectedId = formData.getRepeat().get("VALUE");
			int selectedIndex = 0;
			for(int i = 0; i < formData.getTypeCount(); i ++) {
				if (selectedId.equals(formData.getType(i).getId())) {selectedIndex = i;}
				adapter.add(formData.getType(i).getName());
			}
			spType.setAdapter(adapter);
			spType.setSelection(selectedIndex);
		}

		//場所
		public final void bindPlaceText() {
			EditText edit = (EditText)activity.findViewById(R.id.gw_schedule_edit_place);
			if (!isNew) {edit.setText((CharSequence)formData.getPlace().get("VALUE"));}
		}

		//メモ
		public final void bindMemoText() {
			EditText edit = (EditText)activity.findViewById(R.id.gw_schedule_edit_memo);
			if (!isNew) {edit.setText((CharSequence)formData.getMemo().get("VALUE"));}
		}

		//開始日時のピッカー
		public final void bindStartDateTime() {
			startDateButton = (Button)activity.findViewById(R.id.gw_schedule_edit_start_date);
			startDateButton.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View view) {
					DatePickerDialog dialog = new DatePickerDialog(view.getContext(), new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker picker, int year, int month, int day) {
							// The picker reports months from 0, so one is added. The end is then
							// shifted to keep the duration.
							startYear = year; startMonth = month + 1; startDay = day;
							startDateButton.setText(String.format(Locale.getDefault(), "%04d/%02d/%02d", startYear, startMonth, startDay));
							//表示上の終了日時更新
							onStartDateChanged();
						}
					}, startYear, startMonth - 1, startDay);
					dialog.show();
				}
			});

			startTimeButton = (Button)activity.findViewById(R.id.gw_schedule_edit_start_time);
			startTimeButton.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View view) {
					TimePickerDialog dialog = new TimePickerDialog(view.getContext(), new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker picker, int hour, int minute) {
							startHour = hour;startMinute = minute;
							startTimeButton.setText(String.format(Locale.getDefault(), "%02d:%02d", startHour, startMinute));
							//表示上の終了日時更新
							onStartTimeChanged();
						}
					}, startHour, startMinute, true);
					dialog.show();
				}
			});

			//現在の値を反映
			String dateTime = formData.getStartTime().get("VALUE");
			int year = Integer.parseInt(dateTime.substring(0, 4));
			int month = Integer.parseInt(dateTime.substring(4, 6));
			int day = Integer.parseInt(dateTime.substring(6, 8));
			int hour = Integer.parseInt(dateTime.substring(8, 10));
			int minute = Integer.parseInt(dateTime.substring(10, 12));
			//コントロール
			startDateButton.setText(String.format(Locale.getDefault(), "%04d/%02d/%02d", year, month, day));
			startTimeButton.setText(String.format(Locale.getDefault(), "%02d:%02d", hour, minute));
			//インスタンスフィールド
			startYear = year;startMonth = month;startDay = day;
			startHour = hour;startMinute = minute;
		}

		//終了日時のピッカー
		public final void bindEndDateTime() {
			endDateButton = (Button)activity.findViewById(R.id.gw_schedule_edit_end_date);
			endDateButton.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View view) {
					DatePickerDialog dialog = new DatePickerDialog(view.getContext(), new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker picker, int year, int month, int day) {
							endYear = year;endMonth = month + 1;endDay = day;
							endDateButton.setText(String.format(Locale.getDefault(), "%04d/%02d/%02d", endYear, endMonth, endDay));
							//所要時間更新
							computeDuration();
							updateDateButtons(false, false);
						}
					}, endYear, endMonth - 1, endDay);
					dialog.show();
				}
			});

			endTimeButton = (Button)activity.findViewById(R.id.gw_schedule_edit_end_time);
			endTimeButton.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View view) {
					TimePickerDialog dialog = new TimePickerDialog(view.getContext(), new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker picker, int hour, int minute) {
							endHour = hour;endMinute = minute;
							endTimeButton.setText(String.format(Locale.getDefault(), "%02d:%02d", endHour, endMinute));
							//所要時間更新
							computeDuration();
							updateDateButtons(false, false);
						}
					}, endHour, endMinute, true);
					dialog.show();
				}
			});

			//現在の値を反映
			String dateTime = formData.getEndTime().get("VALUE");
			int year = Integer.parseInt(dateTime.substring(0, 4));
			int month = Integer.parseInt(dateTime.substring(4, 6));
			int day = Integer.parseInt(dateTime.substring(6, 8));
			int hour = Integer.parseInt(dateTime.substring(8, 10));
			int minute = Integer.parseInt(dateTime.substring(10, 12));
			//コントロール
			endDateButton.setText(String.format(Locale.getDefault(), "%04d/%02d/%02d", year, month, day));
			endTimeButton.setText(String.format(Locale.getDefault(), "%02d:%02d", hour, minute));
			//インスタンスフィールド
			endYear = year;endMonth = month;endDay = day;
			endHour = hour;endMinute = minute;
		}

		//開始時刻の変更
		public final void onStartTimeChanged() {
			// The end is moved to start plus duration. The returned flag then highlights whichever
			// of the end date and end time changed.
			int differential = shiftEndByDuration();

			endDateButton.setText(String.format(Locale.getDefault(), "%04d/%02d/%02d", endYear, endMonth, endDay));
			endTimeButton.setText(String.format(Locale.getDefault(), "%02d:%02d", endHour, endMinute));

			//ボタンの背景色設定
			updateDateButtons(differential / 10 != 0, differential % 10 != 0);
		}

		//開始日付の変更
		public final void onStartDateChanged() {
			int differential = shiftEndByDuration();

			endDateButton.setText(String.format(Locale.getDefault(), "%04d/%02d/%02d", endYear, endMonth, endDay));
			endTimeButton.setText(String.format(Locale.getDefault(), "%02d:%02d", endHour, endMinute));

			//ボタンの背景色設定
			updateDateButtons(differential / 10 != 0, differential % 10 != 0);
		}

		//ボタンの背景色設定
		public final void updateDateButtons(boolean hasDate, boolean hasTime) {
			// Padding is saved and restored around the date button's background change, because
			// setting a background resource can replace the view's padding.
			int paddingLeft = endDateButton.getPaddingLeft();
			int paddingRight = endDateButton.getPaddingRight();
			int paddingTop = endDateButton.getPaddingTop();
			int paddingBottom = endDateButton.getPaddingBottom();
			endDateButton.setBackgroundResource(hasDate ? R.drawable.btn_orange_selector : R.drawable.btn_blue_selector);
			endTimeButton.setBackgroundResource(hasTime ? R.drawable.btn_orange_selector : R.drawable.btn_blue_selector);
			endDateButton.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		}

		//所要時間差分設定
		public final void computeDuration() {
			// Both calendars start from the current time and then get their date, hour and minute
			// set. The difference is stored only when it is zero or more, so an end before the
			// start keeps the previous duration.
			Calendar datetimeStart = Calendar.getInstance();
			datetimeStart.set(startYear, startMonth - 1, startDay, startHour, startMinute);
			Calendar datetimeEnd = Calendar.getInstance();
			datetimeEnd.set(endYear, endMonth - 1, endDay, endHour, endMinute);
			//所要時間差分
			long difference = datetimeEnd.getTimeInMillis() - datetimeStart.getTimeInMillis();
			if (difference >= 0) { durationMillis = difference; }
		}

		//開始日時取得
		public final String formatStartDateTime() {
			// The date text "yyyy/MM/dd" plus the time "HH:mm" makes 15 characters with separators
			// at indices 4, 7 and 12. Deleting the highest index first keeps the lower ones in
			// place and leaves the 12 digits yyyyMMddHHmm.
			StringBuilder sb = new StringBuilder();
			sb.append(startDateButton.getText());
			sb.append(startTimeButton.getText());
			sb.deleteCharAt(12);sb.deleteCharAt(7);sb.deleteCharAt(4);

			return sb.toString();
		}

		//終了日時取得
		public final String formatEndDateTime() {
			StringBuilder sb = new StringBuilder();
			sb.append(endDateButton.getText());
			sb.append(endTimeButton.getText());
			sb.deleteCharAt(12);sb.deleteCharAt(7);sb.deleteCharAt(4);

			return sb.toString();
		}

		//終了日時の調整（日付が変わると10、時刻が変わると1を加算して返す）
		public final int shiftEndByDuration() {
			// For example, with a duration of 3,600,000 ms, moving the start from 09:00 to 10:00
			// on the same day moves the end from 10:00 to 11:00 and returns 1. Moving the start
			// past midnight also changes the end date and returns 11.
			int differential = 0;

			//開始日時を設定
			Calendar datetimeStart = Calendar.getInstance();
			datetimeStart.set(startYear, startMonth - 1, startDay, startHour, startMinute);
			//所要時間を加算して終了日時とする
			long endMillis = datetimeStart.getTimeInMillis() + durationMillis;
			Calendar datetimeEnd = Calendar.getInstance();
			datetimeEnd.setTimeInMillis(endMillis);

			//新旧の状態比較
			int oldEndYear = endYear;int oldEndMonth = endMonth;int oldEndDay = endDay;
			int oldEndHour = endHour;int oldEndMinute = endMinute;
			//更新
			endYear = datetimeEnd.get(Calendar.YEAR);
			endMonth = datetimeEnd.get(Calendar.MONTH) + 1;
			endDay = datetimeEnd.get(Calendar.DAY_OF_MONTH);
			endHour = datetimeEnd.get(Calendar.HOUR_OF_DAY);
			endMinute = datetimeEnd.get(Calendar.MINUTE);
			if (endYear !=  oldEndYear || endMonth !=  oldEndMonth || endDay !=  oldEndDay) {differential += 10;}
			if (endHour !=  oldEndHour || endMinute !=  oldEndMinute) {differential += 1;}

			return differential;
		}

		//削除確認ダイアログ表示
		public final void showDeleteDialog(String targetId) {
			// The id is kept in a field so the button handlers, which run later, can send it.
			selectedId = targetId;

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(activity.getText(R.string.common_confirm).toString());
			builder.setMessage(activity.getText(R.string.msg_confirm_delete).toString());
			// The delete button sends notify "0" and the neutral button sends notify "1"; both go
			// to the same delete address along with fromDate.
			builder.setPositiveButton(R.string.common_delete,  new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					//削除処理
					if (deleteTask != null) {deleteTask.cancel(true);}
					deleteTask = null;
					// Inside the form, url means the form's own request address, which is
					// overwritten here.
					url = libCommon.buildUrl(activity.getText(R.string.url_gw_schedule_delete).toString());
					deleteTask = new DeleteTask(activity, url);
					deleteTask.execute(selectedId, "0", fromDate);
				}
			});
			TextView mainMessage = new TextView(activity);
			mainMessage.setText(R.string.gw_schedule_delete_notify);
			mainMessage.setTextScaleX(10.0f);
			builder.setNeutralButton(mainMessage.getText(), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					//削除処理（通知あり）
					if (deleteTask != null) {deleteTask.cancel(true);}
					deleteTask = null;
					url = libCommon.buildUrl(activity.getText(R.string.url_gw_schedule_delete).toString());
					deleteTask = new DeleteTask(activity, url);
					deleteTask.execute(selectedId, "1", fromDate);
				}
			});
			builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {}
			});
			AlertDialog notificationDialog = builder.create();
			notificationDialog.show();

			//中央ボタンの文字サイズ
			Button b = notificationDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
			// The neutral button's text size is set after show, because the dialog's buttons can
			// only be fetched once it has been created and shown.
			b.setTextSize(10.0f);
		}

		//施設削除ボタンの表示非表示設定
		public final void setFacilityVisibility(int visibility) {
			Button button = (Button)activity.findViewById(R.id.gw_schedule_edit_remove_facility);
			button.setVisibility(visibility);
		}

		//空きチェックボタン
		public final void bindVacantCheckButton() {
			Button vacantCheck = (Button)activity.findViewById(R.id.gw_schedule_edit_vacant_check);
			vacantCheck.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View view) {
					// Runs only while the form is idle (mode -1), so a check cannot start while
					// another request is still pending.
					if (getMode() != -1) {return;}

					// Row positions and ids are captured now, so the response is matched against
					// the facilities that were actually sent.
					facilityUsage = new ArrayList<Map<String, String> >();
					for (int i = 0; i < formData.getUseFacilities().size(); i++) {
						Map<String, String> target = new HashMap<String, String>();
						target.put("INDEX", String.valueOf(i));
						target.put("ID", formData.getUseFacilities().get(i).getName());
						facilityUsage.add(target);
					}

					//施設状況問い合わせ
					LinkedHashMap<String, String> targetParams = new LinkedHashMap<String, String>();
					targetParams.put("starttime", formatStartDateTime());
					targetParams.put("endtime", formatEndDateTime());
					StringBuilder facilityIds = new StringBuilder();
					for (int i = 0; i < facilityUsage.size(); i++) {
						// Builds the comma-separated list of facility ids, with no comma before
						// the first one.
						if (i != 0) {facilityIds.append(",");}
						facilityIds.append(facilityUsage.get(i).get("ID"));
					}
					targetParams.put("facility_id", facilityIds.toString());
					//新規・編集の対応
					if (isNew == false) {targetParams.put("schedule_id", GwScheduleEdit.this.title);}

					setConnectUrl(libCommon.buildUrl(activity.getText(R.string.url_gw_schedule_getfacilityusage).toString()));
					setRequestParams(targetParams);
					setMode(2);
					//送信
					submit();
				}
			});
		}

		//メンバー一覧表示・非表示設定
		public final void setMemberVisibility(int visibility, boolean enforce) {
			// With enforce false only the remove button changes; the table keeps its current
			// visibility. The table is also skipped while memberTable is still null.
			if (enforce == true && memberTable != null) {memberTable.setVisibility(visibility);}
			Button b = (Button)activity.findViewById(R.id.gw_schedule_edit_remove_member);
			b.setVisibility(visibility);
		}

		//モード設定
		public final void setMode(int mode) {
			this.mode = mode;
		}

		//モード取得
		public final int getMode() {return mode;}

		//担当者・得意先表示設定
		public final void setCustomerLayoutVisible(boolean visible) {
			// Hiding the layouts also clears the manager and the customer. Clearing the customer
			// empties the place field too.
			int target;
			if (visible == true) {target = View.VISIBLE;} else {
				target = View.GONE;
				setManager("", "");
				setCustomer("", "", "");
			}
			LinearLayout manager = (LinearLayout)activity.findViewById(R.id.gw_schedule_edit_manager_layout);
			manager.setVisibility(target);
			LinearLayout customer = (LinearLayout)activity.findViewById(R.id.gw_schedule_edit_customer_layout);
			customer.setVisibility(target);
		}

		//担当者結果設定
		public final void setManager(String id, String name) {
			formData.setManagerId(id);
			formData.setManagerName(name);
			setManagerDisplay(formData.getManagerId(), formData.getManagerName());
		}

		//担当者名設定
		public final void setManagerDisplay(String id, String name) {
			TextView tv = (TextView)activity.findViewById(R.id.gw_schedule_edit_manager);
			Button b = (Button)activity.findViewById(R.id.gw_schedule_edit_cancel_manager);
			tv.setText(name);
			// The clear button shows only when both id and name are non-empty.
			b.setVisibility(!id.equals("") && !name.equals("") ? View.VISIBLE : View.GONE);
		}

		//担当者検索・解除ボタン
		public final void bindManagerButton() {
			Button b = (Button)activity.findViewById(R.id.gw_schedule_edit_search_manager);

			b.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View view) {
					// The manager search is limited to the current customer and passes
					// managerResult as the filter, which onActivityResult replaces with what the
					// search returns.
					Intent intent = new Intent(GwScheduleEdit.this, SfaCmnSelectEntityActivity.class);
					intent.putExtra("CustomerId", formData.getCustomerId());
					intent.putExtra("SelectType", 4);
					intent.putExtra("SingleSelect", true);
					intent.putExtra("IconResource", R.drawable.icon_gw_schedule);
					intent.putExtra("Filter", managerResult);
					intent.putExtra("isGw", true);
					libCommon.startActivityForResultChecked(activity, intent, SEARCH_MANAGER, true);
				}
			});

			b = (Button)activity.findViewById(R.id.gw_schedule_edit_cancel_manager);
			b.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View view) {
					setManager("", "");
				}
			});
		}

		//得意先結果設定
		public final void setCustomer(String id, String name, String addresses) {
			formData.setCustomerId(id);
			formData.setCustomerName(name);

			//担当者検索条件の得意先を入れ替える
			managerResult.setSecondaryName("");
			managerResult.clearCustomers();
			if (id != null && !id.equals("")) {managerResult.addCustomer("0", id, name);}

			setCustomerDisplay(formData.getCustomerId(), formData.getCustomerName());
			//場所に選択得意先の住所をセットする
			EditText placeEdit = (EditText)activity.findViewById(R.id.gw_schedule_edit_place);
			String place = "";
			// A leading postal mark followed by digits, hyphens and spaces is removed, then every
			// remaining space. For example "〒000-0000 A B" becomes "AB". An empty or null address,
			// or the "住所なし" text, gives an empty place.
			if (addresses != null && addresses.length() > 0 && !addresses.equals("住所なし")) {
				addresses = Pattern.compile("^〒[0-9- ]*").matcher(addresses).replaceAll("");
				place = Pattern.compile(" ").matcher(addresses).replaceAll("");
			}
			placeEdit.setText(place);
		}

		//得意先名設定
		public final void setCustomerDisplay(String id, String name) {
			TextView tv = (TextView)activity.findViewById(R.id.gw_schedule_edit_customer);
			Button b = (Button)activity.findViewById(R.id.gw_schedule_edit_cancel_customer);
			tv.setText(name);
			b.setVisibility(!id.equals("") && !name.equals("") ? View.VISIBLE : View.GONE);
		}

		//得意先検索・解除ボタン
		public final void bindCustomerButton() {
			Button b = (Button)activity.findViewById(R.id.gw_schedule_edit_search_customer);

			b.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View view) {
					Intent intent = new Intent(GwScheduleEdit.this, SfaCmnSelectEntityActivity.class);
					intent.putExtra("SelectType", 3);
					intent.putExtra("SingleSelect", true);
					intent.putExtra("IconResource", R.drawable.icon_gw_schedule);
					intent.putExtra("Filter", customerResult);
					intent.putExtra("isGw", true);
					libCommon.startActivityForResultChecked(activity, intent, SEARCH_CUSTOMER, true);
				}
			});

			b = (Button)activity.findViewById(R.id.gw_schedule_edit_cancel_customer);
			b.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View view) {
					setCustomer("", "", "");
					// Clearing the customer also clears the manager.
					setManager("", "");
				}
			});
		}

		//グループ関連の表示・非表示設定
		public final void setGroupVisibility(int visibility) {
			// One visibility value is applied to the group text, group spinner, "no groups" text
			// and entry layout together.
			TextView tv = (TextView)activity.findViewById(R.id.gw_schedule_edit_group_text);
			tv.setVisibility(visibility);
			Spinner sp = (Spinner)activity.findViewById(R.id.gw_schedule_edit_group_item_spinner);
			sp.setVisibility(visibility);
			tv = (TextView)activity.findViewById(R.id.gw_schedule_edit_nogroups);
			tv.setVisibility(visibility);
			LinearLayout l = (LinearLayout)activity.findViewById(R.id.gw_schedule_edit_group_entry_layout);
			l.setVisibility(visibility);
		}

		//リクエストパラメータ
		public final void setRequestParams(LinkedHashMap<String, String> params) {
			this.params = params;
		}

		//エラーメッセージ
		public final void showValidationErrors(List<Map<String, String> > list) {
			StringBuilder msg = new StringBuilder();
			for (int i = 0; i < list.size(); i++) {
				if (msg.length() != 0) {msg.append("\n");}
				// Problems are joined line by line: TYPE "1" gives a "within LIMIT characters"
				// message for NAME, and any other TYPE a "please enter NAME" message.
				msg.append(list.get(i).get("TYPE").equals("1") ? String.format("%sを%s文字以内で入力してください。", list.get(i).get("NAME"), list.get(i).get("LIMIT")) : String.format("%sを入力してください。", list.get(i).get("NAME")));
			}
			Toast toast = Toast.makeText(activity, msg.toString(), Toast.LENGTH_SHORT);
			toast.show();
		}

		//終了メッセージ
		public final void finishWithMessage(String message) {
			Intent intent = new Intent();
			intent.putExtra("LogoutFlag", false);
			intent.putExtra("ErrorMsg", "");
			intent.putExtra("LibCommon", libCommon);
			intent.putExtra("Today", GwScheduleEdit.this.url);
			// Only sets the result and never closes the screen; callers call finish themselves
			// where needed. A null message leaves resultMessage out.
			if (message != null) { intent.putExtra("resultMessage", message); }
			activity.setResult(RESULT_OK, intent);
		}
	}

	/**
	 * Created once in onCreate and used by every task and by onActivityResult.
	 */
	public GwScheduleForm form = null;
	/**
	 * Request codes that let onActivityResult tell the picker screens apart; any other code with
	 * RESULT_OK closes this screen.
	 */
	private static final int SELECT_MEMBER_EDIT = 12;
	private static final int SELECT_FACILITY = 37;
	private static final int SEARCH_CUSTOMER = 10;
	private static final int SEARCH_MANAGER = 11;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Nothing is set up when the base class leaves libCommon null.
		if (libCommon == null) {
			return;
		}

		//メンバー変数初期化
		Intent intent = getIntent();
		title = intent.getStringExtra("ScheduleId");
		scheduleType = intent.getStringExtra("Type");
		fromDate = intent.getStringExtra("Date");
		projectId = intent.getStringExtra("ProjectId");
		// Only an explicit "edit" type means editing; a missing Type means a new entry.
		isNew = scheduleType == null || !scheduleType.equals("edit");
		if (projectId == null) {projectId = "";}
		url = intent.getStringExtra("Today");
		// The outer url field holds the Today date string; it falls back to today's date from
		// libCommon.
		if (url == null) {url = libCommon.getTodayDateString();}
		if (fromDate == null || fromDate.equals("")) {fromDate = url;}
		if (form == null) {form = new GwScheduleForm(this);}

		// Editing without a schedule id ends the session with an error message.
		if (isNew == false && (title == null || title.equals(""))) {
			//エラーメッセージ処理
			logoutWithMessage(getText(R.string.emsg_0002).toString());
		}

		//リクエスト
		pendingModes.add(Integer.valueOf(3));
		pendingModes.add(Integer.valueOf(4));

		//送信処理
		startSearches();
	}

	@Override
	public void onSearchesFinished() {
		// Sends type, from_date and, for existing entries, schedule_id, in mode 0, so the response
		// is parsed as a full form and shown by renderFormView.
		LinkedHashMap<String, String> targetParams = new LinkedHashMap<String, String>();
		targetParams.put("type", scheduleType);
		targetParams.put("from_date", fromDate);
		if (isNew == false) {targetParams.put("schedule_id", title);}

		form.setConnectUrl(libCommon.buildUrl(getText(R.string.url_gw_schedule_get).toString()));
		form.setRequestParams(targetParams);
		form.setMode(0);
		//送信
		form.submit();
	}

	@Override
	public int parseContent(InputStream is) {
		// Always returns 0, since response parsing for this screen happens in GwScheduleForm.
		return 0;
	}

	@Override
	public void onContentLoaded(int mode) {}

	//結果戻り
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		String message = "";

		if (data != null) {
			if (data.getCharSequenceExtra("resultMessage") != null) { message = data.getCharSequenceExtra("resultMessage").toString();}

			// A returned Today value replaces the outer url and so follows the user across
			// screens.
			if (data.getStringExtra("Today") != null) { url = data.getStringExtra("Today");}

			//リクエストタイプ:メンバー選択（編集時）
			if (reqCode == SELECT_MEMBER_EDIT && resultCode == RESULT_OK) {
				RecordHolder memberHolder = (RecordHolder)data.getSerializableExtra("EntryList");
				if (memberHolder != null) {form.applyMemberChange(memberHolder);}
			}

			//リクエストタイプ:施設選択（編集時）
			if (reqCode == SELECT_FACILITY && resultCode == RESULT_OK) {
				RecordHolder memberHolder = (RecordHolder)data.getSerializableExtra("EntryList");
				if (memberHolder != null && form != null) {form.applyFacilityChange(memberHolder);}
			}

			//担当者検索結果戻り
			if (reqCode == SEARCH_MANAGER) {
				// The returned filter is kept even when the search was cancelled, so the next
				// search reuses it.
				if (data.getSerializableExtra("Filter") != null) {managerResult = (SearchCondition)data.getSerializableExtra("Filter");}
				if (resultCode == RESULT_OK) {
					String managerId = data.getStringExtra("ManagerId");
					String managerName = data.getStringExtra("ManagerName");
					String customerId = data.getStringExtra("CustomerId");
					String customerName = data.getStringExtra("CustomerName");
					String customerAddress = data.getStringExtra("CustomerAddress");

					// A manager is applied only when manager id, manager name, customer id and
					// customer name are all non-empty. The customer is then set too, which also
					// replaces the place field.
					if (managerId != null && !managerId.equals("") && managerName != null && !managerName.equals("") &&
						customerId != null && !customerId.equals("") && customerName != null && !customerName.equals("")) {
						if (form != null) {
							form.setManager(managerId, managerName);
							//得意先も確定しているので併せて更新
							form.setCustomer(customerId, customerName, customerAddress);
						}
					}
				}
			}
			//得意先検索結果戻り
			if (reqCode == SEARCH_CUSTOMER) {
				if (data.getSerializableExtra("Filter") != null) {customerResult = (SearchCondition)data.getSerializableExtra("Filter");}
				if (resultCode == RESULT_OK) {
					String customerId = data.getStringExtra("CustomerId");
					String customerName = data.getStringExtra("CustomerName");
					String customerAddress = data.getStringExtra("CustomerAddress");

					if (customerId != null && !customerId.equals("") && customerName != null && !customerName.equals("")) {
						if (form != null) {
							//得意先確定時は担当者を未設定に設定する
							form.setManager("", "");
							form.setCustomer(customerId, customerName, customerAddress);
						}
					}
				}
			}
		}

		// An OK result from any other screen, such as the home navigation, stores the message and
		// closes this screen as well.
		if (form != null && reqCode != SELECT_MEMBER_EDIT && reqCode != SEARCH_MANAGER && reqCode != SEARCH_CUSTOMER && reqCode != SELECT_FACILITY && resultCode == RESULT_OK) {
			form.finishWithMessage(message);
			finish();
		}
	}

	//送信タスク
	@SuppressLint("StaticFieldLeak")
	public class SubmitTask extends AsyncTask<String, Integer, Integer> {
		public ProgressDialog progressDialog = null;
		public boolean isActive = true;
		public Activity activity;
		public String url;
		public LinkedHashMap<String, String> params;

		public SubmitTask(Activity activity, String url, LinkedHashMap<String, String> params) {
			this.activity = activity;
			this.url = url;
			this.params = params;
		}

		@Override
		public void onPreExecute() {
			//プログレスダイアログ開始
			int message = form.getMode() == 3 ? R.string.msg_nowwriting : R.string.msg_nowloading;
			progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage(getText(message).toString());
			progressDialog.show();
		}

		@Override
		public Integer doInBackground(String... args) {
			InputStream is = libCommon.fetchStreamWithRetry(activity, session, url, params, 3);
			// A missing form gives -1, which checkSubmitStatus turns into an error page.
			int resultCode = form != null ? form.parseSubmitResponse(is) : -1;

			session.disconnect();
			return resultCode;
		}

		@Override
		public void onPostExecute(Integer resultCode) {
			//キャンセルの場合はこのメソッドをスキップ
			if (isActive == true) {
				if (form != null && form.checkSubmitStatus(resultCode)) {
					switch(form.getMode()) {
					case 2:
						//空き状況表示
						form.refreshAvailabilityDisplay();
						break;
					case 3:
						//結果戻り
						form.handleResultCode(resultCode);
						break;
					default:
						//フォーム表示
						form.renderFormView();
						break;
					}
					// The mode returns to idle only after an accepted result. When the check
					// fails, the mode keeps its request value.
					form.setMode(-1);
				}
				//プログレスダイアログ終了処理
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}

		@Override
		public void onCancelled() {
			// Marks the task inactive and closes its progress dialog.
			isActive = false;
			//プログレスダイアログ終了処理
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
	}

	//削除タスク
	@SuppressLint("StaticFieldLeak")
	public class DeleteTask extends AsyncTask<String, Integer, Void> {
		public ProgressDialog progressDialog = null;
		public String resultMessage = "";
		public Activity activity;
		public String url;

		public DeleteTask(Activity activity, String url) {
			this.activity = activity;
			this.url = url;
		}

		@Override
		public void onPreExecute() {
			//プログレスダイアログ開始
			progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage(getText(R.string.msg_nowact).toString());
			progressDialog.show();
		}

		@Override
		public Void doInBackground(String... params) {
			LinkedHashMap<String, String> parameters = new LinkedHashMap<String, String>();

			parameters.put("schedule_id", params[0]);
			parameters.put("notify", params[1]);
			parameters.put("from_date", params[2]);

			InputStream is = libCommon.fetchStreamWithRetry(activity, session, url, parameters, 3);
			if (is != null) {
				//データ解析
				XmlParser xml = new XmlParser();
				// Only the decoded result message is read. Whether the delete worked is judged
				// later from libCommon's result code.
				resultMessage = libCommon.urlDecode(xml.parseText(is, "UTF-8", "result", "message"));
				try {
					is.close();
				} catch (IOException e) {e.printStackTrace();}
			}
			session.disconnect();
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			progressDialog.dismiss();

			if (form != null) {
				String resultCode = libCommon.getResultCode();
				// Mapped code 0 returns OK with the server message and closes the screen. Any
				// other code only shows the message in a dialog.
				if (libCommon.mapResultCode(activity, resultCode) == 0) {
					Intent intent = new Intent();
					intent.putExtra("LogoutFlag", false);
					intent.putExtra("ErrorMsg", "");
					intent.putExtra("LibCommon", libCommon);
					intent.putExtra("resultMessage", resultMessage);
					activity.setResult(RESULT_OK, intent);
					activity.finish();
				} else {
					libCommon.showDialog(activity, "スケジュール", resultMessage);
				}
			}
		}
	}

	//グループリスト取得タスク
	@SuppressLint("StaticFieldLeak")
	public class GroupListTask extends AsyncTask<String, Integer, Integer> {
		public ProgressDialog progressDialog = null;
		public boolean isActive = true;
		public Activity activity;
		public String url;

		public GroupListTask(Activity activity, String url) {
			this.activity = activity;
			this.url = url;
		}

		@Override
		public void onPreExecute() {
			//プログレスダイアログ開始
			progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage(getText(R.string.msg_nowloading).toString());
			progressDialog.show();
		}

		@Override
		public Integer doInBackground(String... params) {
			LinkedHashMap<String, String> url_params = new LinkedHashMap<String, String>();

			// An empty type argument, used for the user's own groups, sends no type parameter.
			if (!params[0].equals("")) {url_params.put("type", params[0]);}

			InputStream is = libCommon.fetchStreamWithRetry(activity, session, url, url_params, 3);
			int resultCode = form != null ? form.parseGroupResponse(is) : -1;

			session.disconnect();
			return resultCode;
		}

		@Override
		public void onPostExecute(Integer resultCode) {
			if (isActive == true) {
				if (form != null && form.checkGroupStatus(resultCode)) {
					//グループ表示
					form.setupGroupSection();
				}
				//プログレスダイアログ終了処理
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}

		@Override
		public void onCancelled() {
			isActive = false;
			//プログレスダイアログ終了処理
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
	}

	//戻るキー押下
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back cancels every running task before the normal back handling runs.
			cancelTasks();
			break;
		}

		return super.onKeyDown(keyCode, event);
	}

	//バックグランドタスク破棄
	public final void cancelTasks() {
		if (submitTask != null) {submitTask.cancel(true);}
		submitTask = null;
		if (deleteTask != null) {deleteTask.cancel(true);}
		deleteTask = null;
		if (groupListTask != null) {groupListTask.cancel(true);}
		groupListTask = null;
	}

	//キーボードを消す
	@Override
	public void onWindowFocusChanged (boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Focus is cleared and the keyboard hidden for the title, place and memo fields on every
		// focus change. The null checks cover the time before the edit layout has been set.
		InputMethodManager inMan = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

		EditText edit = (EditText)findViewById(R.id.gw_schedule_edit_title_text);
		if (edit != null) {
			edit.clearFocus();
			inMan.hideSoftInputFromWindow(edit.getWindowToken(), 0);
		}
		edit = (EditText)findViewById(R.id.gw_schedule_edit_place);
		if (edit != null) {
			edit.clearFocus();
			inMan.hideSoftInputFromWindow(edit.getWindowToken(), 0);
		}
		edit = (EditText)findViewById(R.id.gw_schedule_edit_memo);
		if (edit != null) {
			edit.clearFocus();
			inMan.hideSoftInputFromWindow(edit.getWindowToken(), 0);
		}
	}
}
