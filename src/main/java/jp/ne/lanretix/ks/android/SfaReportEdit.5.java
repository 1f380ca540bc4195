package jp.ne.lanretix.ks.android;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import app.form.FormViewBuilder;
import app.form.XmlParser;
import app.xml.Member;
import app.xml.RecordHolder;
import app.xml.ReportForm;
import app.xml.SearchCondition;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SfaReportEdit extends BaseEditActivity {
    public ReportLoadTask loadTask = null;
    public ReportEditState editHolder = null;
    public String lastFilter = "";
    public boolean isSaved = false;
    public SearchCondition reportData = null;
    public SearchCondition request = null;
        
    /**
     * Holds the edit screen's form state: start and end date parts with months kept 1-based, the
     * date and time buttons, and the spinner listeners. The buttons are null until
     * setupStartDateTime and setupEndDateTime have run, so both must run before fillForm,
     * fillFormFromStrings or setStartDateTime.
     */
    public class ReportEditState {
        public BaseEditActivity activity;
        public String departmentFilter = "";
        public String resultMessage = "";
        public ReportForm report = null;
        public FormViewBuilder itemsManager;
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
         * Last non-negative gap between start and end in milliseconds. It is left alone when the
         * end falls before the start.
         */
        public long durationMillis = 0L;
        public int selectedIndex = -1;
        public Button startDateButton = null;
        public Button startTimeButton = null;
        public Button endDateButton = null;
        public Button endTimeButton = null;
        public View selectedView = null;
        public boolean editable = true;
        public String defaultEvaluation = "";
        public AdapterView.OnItemSelectedListener psTypeListener = null;
        public String projectId = "";
        public String projectName = "";
        public AdapterView.OnItemSelectedListener itemSelectedListener = null;
        public String departmentId = "";

        public class EntitySelectClickListener implements View.OnClickListener {
            
            public View view;

            public EntitySelectClickListener(View v) {
                view = v;
            }

            @Override
            public void onClick(View v) {
                activity.hideKeyboard();
                // Records which view opened the selector, because one listener instance is made
                // per view.
                selectedView = view;
                Intent intent = new Intent(SfaReportEdit.this, SfaCmnSelectEntityActivity.class);
                intent.putExtra("SelectType", 4);
                intent.putExtra("SingleSelect", true);
                intent.putExtra("IconResource", R.drawable.icon_sfa_report);
                intent.putExtra("Filter", getFilter());
                // The selector is started single-select with select type 4 under request code 25.
                // The schedule pickers below use 39 and 21.
                libCommon.startActivityForResultChecked(activity, intent, 25, true);
            }
            
        }

        public final void setupPsTypeSpinner(List<Member> psTypeList, String psType) {
            Spinner psTypeSpinner = (Spinner)activity.findViewById(R.id.sfa_report_edit_ps_type);
    
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(R.layout.common_dropdown_item);
            int selectIndex = 0;
            for (int i = 0; i < psTypeList.size(); i++) {
                Member item = psTypeList.get(i);
                if (item.getId().equals(psType)) {
                    selectIndex = i;
                }
                adapter.add(item.getName());
            }
            // selectIndex is also 0 when no id matches psType, so an unknown psType falls back to
            // the first entry. An empty psTypeList throws here.
            if(selectIndex == 0){
                report.getSfaReport().setPsType(psTypeList.get(0).getId());
            }
            
            psTypeSpinner.setAdapter(adapter);
            psTypeSpinner.setSelection(selectIndex);
            psTypeListener = new AdapterView.OnItemSelectedListener() {
                // False until the first selection callback has been swallowed. Android reports the
                // initial selection after setAdapter and setSelection, and that report must not
                // overwrite the psType already chosen.
                public boolean isCreating = false;

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if(!isCreating) {
                        isCreating = true;
                        return;
                    }

                    // Position indexes report.getTypes(), so that list must be in the same order
                    // as the psTypeList used to fill the adapter.
                    report.getSfaReport().setPsType(((Member)report.getTypes().get(position)).getId());
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            };
            psTypeSpinner.setOnItemSelectedListener(psTypeListener);
        }

        public final void loadPsUsers(RecordHolder holder) {
            List<Member> users = new ArrayList<>();
            List<Map<String, String>> records = holder.getRecords();
            for (int i = 0; i < records.size(); i++) {
                Map<String, String> record = records.get(i);
                Member user = new Member();
                // The record position is stored as the member index, and findPsIdByCode matches on
                // it.
                user.setIndex(i);
                user.setId(record.get("UserId"));
                user.setName(record.get("Name"));
                user.setEntry(record.get("Entry"));
                users.add(user);
            }
            report.getSfaReport().setPsUsers(users);
            bindPsUsers(report.getSfaReport().getPsUsers());
        }
        
        public final void updateDuration() {
            /// 開始日時
            Calendar correctDate = Calendar.getInstance();
            // Calendar months are zero-based, hence the -1. Seconds and milliseconds keep whatever
            // getInstance read, so the difference can be off by a few milliseconds. Example: start
            // 09:00 and end 10:30 on the same day gives about 5,400,000.
            correctDate.set(startYear,startMonth - 1,startDay,startHour,startMinute);
            /// 終了日付
            Calendar expireDate = Calendar.getInstance();
            expireDate.set(endYear,endMonth - 1,endDay,endHour,endMinute);
            final long currentTime = expireDate.getTimeInMillis() - correctDate.getTimeInMillis();
            // A negative gap, with the end before the start, keeps the previous duration instead
            // of storing a negative value.
            if (currentTime >= 0) {
                durationMillis = currentTime;
            }
            return;
        }
        
        public final void setupEndDateTime(String endDate) {
            endDateButton = (Button)activity.findViewById(R.id.sfa_report_edit_end_date);
            endDateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.hideKeyboard();
                    DatePickerDialog dp = new DatePickerDialog(view.getContext(), new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker dp, int year, int month, int day) {
                            endYear = year;
                            // DatePicker months are zero-based. They are stored 1-based here and
                            // converted back with -1 when the dialog is opened.
                            endMonth = month + 1;
                            endDay = day;
                            
                            endDateButton.setText(String.format(Locale.getDefault(), 
                                    "%04d/%02d/%02d", 
                                    endYear,
                                    endMonth,
                                    endDay));
                            // End edits recompute the duration here. Start edits go through
                            // onStartDateChanged and onStartTimeChanged instead.
                            updateDuration();
                            applyFlags(false, false);
                        }
                    }, endYear, endMonth - 1 ,endDay);
                    dp.show();
                }
            });
            endTimeButton = (Button)activity.findViewById(R.id.sfa_report_edit_end_time);
            endTimeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.hideKeyboard();
                    TimePickerDialog tp = new TimePickerDialog(view.getContext(), new TimePickerDialog.OnTimeSetListener() {
                    // タイムセット時のイベントリスナ登録
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            endHour = hourOfDay;
                            endMinute = minute;
                            
                            endTimeButton.setText(String.format(Locale.getDefault(),
                                    "%02d:%02d", 
                                    endHour,
                                    endMinute));
                            updateDuration();
                            applyFlags(false, false);
                        }
                    }, endHour, endMinute, true);
                    tp.show();
                }
            });
            
            // A missing end date defaults to today at 09:00. A missing start defaults to 08:00, so
            // the default span is one hour.
            if(endDate==null || endDate.equals("")){
                setDateTime(getToday(), 9, 0);
            }else{
                setDateTime(endDate, -1, -1);
            }
        }
        
        public final void fillForm(String currentTitle, String startDate, String endDate, boolean setFlag, String selectedUser, String psTypeUser, boolean propertyFlag, final List<Member> selectedItems, final String setType, final String selectedProject, String customerRegion) {
            EditText titleEditText = (EditText)activity.findViewById(R.id.sfa_report_edit_title);
            titleEditText.setText(currentTitle);

            // 日時入力コントロール
            startDateButton.setEnabled(!setFlag);
            startTimeButton.setEnabled(!setFlag);
            endDateButton.setEnabled(!setFlag);
            endTimeButton.setEnabled(!setFlag);
            
            CheckBox allDayCheckBox = (CheckBox)activity.findViewById(R.id.sfa_report_edit_allday);
            allDayCheckBox.setChecked(setFlag);

            setStartDateTime(startDate, -1, -1);
            setDateTime(endDate, -1, -1);

            // An unknown type id falls back to the first entry of report.getTypes().
            if(!containsUser(selectedUser)) {
                selectedUser = ((Member)report.getTypes().get(0)).getId();
            }
            report.getSfaReport().setPsType(selectedUser);

            Spinner psTypeSpinner = (Spinner)activity.findViewById(R.id.sfa_report_edit_ps_type);
            // The listener is detached so this programmatic selection does not reach
            // psTypeListener and write psType a second time. It is reattached right after.
            psTypeSpinner.setOnItemSelectedListener(null);
            psTypeSpinner.setSelection(report.findTypeValue(selectedUser), false);
            psTypeSpinner.setOnItemSelectedListener(psTypeListener);

            int defaultIndex = 0;
            String defaultCode = "";
            // Precedence for the project: selectedProject, then the report's default project id,
            // then the report's own project id.
            defaultCode = report.getDftProjectId();
            if (defaultCode.equals("")) {
                defaultCode = report.getSfaReport().getProjectId();
            }

            List<Member> projects = report.getProjects();
            int max = projects.size();

            if(!selectedProject.equals("")) defaultCode = selectedProject;

            // With no match, the spinner goes to index 0 and projectId and projectName keep their
            // old values. On a match they are filled only when selectedProject was given, and
            // cleared otherwise.
            for(int i = 0; i < max; i++) {
                if(projects.get(i).getId().equals(defaultCode)){
                    defaultIndex = i;
                    projectId = (!selectedProject.equals("")) ? selectedProject : "";
                    projectName = (!selectedProject.equals("")) ? customerRegion : "";
                    break;
                }
            }


            Spinner psDepartmentSpinner = (Spinner)activity.findViewById(R.id.sfa_report_edit_ps_department);
            psDepartmentSpinner.setOnItemSelectedListener(null);
            psDepartmentSpinner.setSelection(defaultIndex, false);
            psDepartmentSpinner.setOnItemSelectedListener(itemSelectedListener);

            CheckBox psWholeCheckBox = (CheckBox)activity.findViewById(R.id.sfa_report_edit_ps_whole);
            psWholeCheckBox.setChecked(propertyFlag);

            // Members are replaced only when the whole-property box is off. Otherwise the existing
            // member list stays.
            if(!propertyFlag){
                report.getSfaReport().setPsMembers(selectedItems);
                bindDepartments(report.getSfaReport().getPsMembers());
            }

            setGoogleSchedule("");
            setScheduleMode(false);


            report.getSfaReport().setType(setType);
            
        }
        
        /**
         * Matches on Member.getIndex(), not on the position in the list. Returns "" for a negative
         * index or when nothing matches.
         */
        public final String findPsIdByCode(List<Member> list, int index) {
            if (index < 0) return "";
            
            String result = "";
            Member item = null;
            int i;
            for (i = 0; i < list.size(); i++) {
                item = list.get(i);
                if (item.getIndex() == index) {
                    result = item.getId();
                    break;
                }
            }
            
            return result;
        }

        public final void setupGoogleScheduleButton() {
            Button googleScheduleButton = (Button)activity.findViewById(R.id.sfa_report_edit_select_google_schedule);
            googleScheduleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.hideKeyboard();
                    Intent intent = new Intent(SfaReportEdit.this, GoogleScheduleSelect.class);
                    intent.putExtra("IconResource", R.drawable.icon_sfa_report);
                    intent.putExtra("isGw", false);
                    libCommon.startActivityForResultChecked(activity, intent, 39, true);
                }
            });
        }
        
        public final void fillFormFromStrings(String startDate, String endDate, String setFlag, String currentTitle, String selectedUser) {
            EditText titleEditText = (EditText)activity.findViewById(R.id.sfa_report_edit_title);
            titleEditText.setText(currentTitle);
    
            // Removing '/', ':' and spaces turns "yyyy/MM/dd HH:mm" into the yyyyMMddHHmm form
            // setStartDateTime parses.
            String startYMD = startDate.replaceAll("[/: ]","");
            String endYMD = endDate.replaceAll("[/: ]","");
            setStartDateTime(startYMD, -1, -1);
            setDateTime(endYMD, -1, -1);
            
            CheckBox allDayCheckBox = (CheckBox)activity.findViewById(R.id.sfa_report_edit_allday);
            // Only "true", in any case, counts as all-day. Every other string, empty included,
            // means false.
            boolean allDayFlag = setFlag.equalsIgnoreCase("true");
            allDayCheckBox.setChecked(allDayFlag);
            resetScheduleTime(allDayFlag);
    
            Spinner psTypeSpinner = (Spinner)activity.findViewById(R.id.sfa_report_edit_ps_type);
            // Same detach and reattach as in fillForm. The type is reset to the entry whose value
            // is "0".
            psTypeSpinner.setOnItemSelectedListener(null);
            psTypeSpinner.setSelection(report.findTypeValue("0"), false);
            psTypeSpinner.setOnItemSelectedListener(psTypeListener);
    
            setGoogleSchedule(selectedUser);
            setScheduleMode(false);
        }
        
        /**
         * States 2 and 9 show the error page, and 10 only shows a toast and keeps the screen open.
         * Every other state, including -1, 1 and 7, closes the screen with RESULT_OK and the
         * result message.
         */
        public final void updateView(int state) {
            if(state == 2 || state == 9) {
                libCommon.showErrorPage(activity, libCommon.getResultCode(), SfaReportEdit.this.getText(R.string.emsg_0004).toString(), resultMessage);
                return;
            }
            if (state == 10) {
                Toast.makeText(activity, resultMessage, Toast.LENGTH_SHORT).show();
                return;
            }
            Intent form = new Intent();
            form.putExtra("LogoutFlag", false);
            form.putExtra("ErrorMsg", "");
            form.putExtra("LibCommon", libCommon);
            form.putExtra("Today", getToday());
            form.putExtra("resultMessage", resultMessage);
            activity.setResult(Activity.RESULT_OK, form);
            activity.finish();
        }

        public final void setupScheduleButton() {
            Button scheduleButton = (Button)activity.findViewById(R.id.sfa_report_edit_select_schedule);
            scheduleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SfaReportEdit.this.hideKeyboard();
                    Intent intent = new Intent(SfaReportEdit.this, SfaReportSchedule.class);
                    libCommon.startActivityForResultChecked(activity, intent, 21, true);
                }
            });
        }
        
        /**
         * value must start with digits in yyyyMMddHHmm order. Example: a value ending "1330" gives
         * 13:30. When newHour and newMinute are both non-negative, only the first 8 characters are
         * read and the given time is used. A shorter value throws StringIndexOutOfBoundsException,
         * and non-digits throw NumberFormatException.
         */
        public final void setStartDateTime(String value, int newHour, int newMinute) {
            startYear = Integer.parseInt(value.substring(0, 4));
            startMonth = Integer.parseInt(value.substring(4, 6));
            startDay = Integer.parseInt(value.substring(6, 8));
            if (newHour < 0 || newMinute < 0) {
                startHour = Integer.parseInt(value.substring(8, 10));
                startMinute = Integer.parseInt(value.substring(10, 12));
            } else {
                startHour = newHour;
                startMinute = newMinute;
            }
            
            startDateButton.setText(String.format(Locale.getDefault(), 
                    "%04d/%02d/%02d", startYear, startMonth, startDay));
            startTimeButton.setText(String.format(Locale.getDefault(), 
                    "%02d:%02d", startHour, startMinute));
            return;
        }

        /**
         * Returns the first child of the items layout whose tag key equals key, or null. Children
         * without a tag are skipped, and any child with a tag must carry a FormViewBuilder.ItemTag
         * or the cast fails.
         */
        public final View findItemViewByKey(String key) {
            LinearLayout layout = (LinearLayout)activity.findViewById(R.id.sfa_report_edit_negotiation_items_layout);
            int childCount = layout.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = layout.getChildAt(i);
                if (child != null) {
                    FormViewBuilder.ItemTag tag = (FormViewBuilder.ItemTag)child.getTag();
                    if (tag != null && key.equals(tag.getKey())) {
                        return layout.getChildAt(i);
                    }
                }
            }
            return null;
        }

        public final void setupStartDateTime(String startDate) {
            startDateButton = (Button)activity.findViewById(R.id.sfa_report_edit_start_date);
            startDateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.hideKeyboard();
                    DatePickerDialog dp = new DatePickerDialog(view.getContext(), new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker dp, int year, int month, int day) {
                            startYear = year;
                            startMonth = month + 1;
                            startDay = day;
                            
                            startDateButton.setText(String.format(Locale.getDefault(), 
                                    "%04d/%02d/%02d", 
                                    startYear,
                                    startMonth,
                                    startDay));
                            onStartDateChanged();
                        }
                    }, startYear, startMonth - 1 ,startDay);
                    dp.show();
                }
            });
            
            startTimeButton = (Button)activity.findViewById(R.id.sfa_report_edit_start_time);
            startTimeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.hideKeyboard();
                    TimePickerDialog tp = new TimePickerDialog(view.getContext(), new TimePickerDialog.OnTimeSetListener() {
                    // タイムセット時のイベントリスナ登録
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            startHour = hourOfDay;
                            startMinute = minute;
                            
                            startTimeButton.setText(String.format(Locale.getDefault(), 
                                    "%02d:%02d", 
                                    startHour, 
                                    startMinute));
                            onStartTimeChanged();
                        }
                    }, startHour, startMinute, true);
                    tp.show();
                }
            });
            if(startDate==null || startDate.equals("")){
                setStartDateTime(getToday(), 8, 0);
            }else{
                setStartDateTime(startDate, -1, -1);
            }
        }
        
        /**
         * The mapped result code decides the parse. For 2, 9, 10 and 7 only the URL-decoded
         * result/message text is read. Otherwise, with selected index 3 the reply is a save
         * result, giving 0 on success and 1 on failure. Any other index parses a whole new
         * ReportForm that replaces report. A null input gives -1.
         */
        public final int parseResponse(InputStream input) {
            int state = -1;
            String message = "";
            XmlParser parser = null;
            
            state = libCommon.getResultCode();
            state = libCommon.mapResultCode(activity, state);
            resultMessage = activity.getText(R.string.msg_data_default).toString();
            if (input != null) {
                if(state == 9) {
                    parser = new XmlParser();
                    message = libCommon.urlDecode(parser.parseText(input, "UTF-8", "result", "message"));
                    resultMessage = message;
                }else if (state == 2){
                    parser = new XmlParser();
                    message = libCommon.urlDecode(parser.parseText(input, "UTF-8", "result", "message"));
                    resultMessage = message;
                }
                else if (state == 10) {
                    parser = new XmlParser();
                    message = libCommon.urlDecode(parser.parseText(input, "UTF-8", "result", "message"));
                    resultMessage = message;
                }
                else if (state == 7) {
                    parser = new XmlParser();
                    message = libCommon.urlDecode(parser.parseText(input, "UTF-8", "result", "message"));
                    resultMessage = message;
                } else {
                    if (getSelectedIndex() == 3) {
                        // With no report loaded, the mapped result code is returned unchanged and
                        // the default message stays.
                        if (report != null) {
                            state = !report.parseResult(libCommon, input) ? 1 : 0;
                            message = report.getMessage();
                            resultMessage = message;
                        }
                    } else {
                        report = new ReportForm();
                        if (report.parseReport(libCommon, input)) {
                            setToday(report.getToday());
                        } else {
                            // A report that fails to parse still replaces the previous one,
                            // because report was reassigned above.
                            state = -1;
                        }
                    }
                }
            } else {
                state = -1;
            }
            // The stream is closed on every path that received one. A close failure is only logged
            // and does not change the state.
            if(input != null){
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return state;
        }

        /**
         * Same search as findItemViewByKey, but both groupId and itemCode must match.
         */
        public final View findItemViewByGroup(String groupId, String itemCode) {
            LinearLayout layout = (LinearLayout)activity.findViewById(R.id.sfa_report_edit_negotiation_items_layout);
            int childCount = layout.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = layout.getChildAt(i);
                if (child != null) {
                    FormViewBuilder.ItemTag tag = (FormViewBuilder.ItemTag)child.getTag();
                    if (tag != null && groupId.equals(tag.getGroupId()) && itemCode.equals(tag.getItemCode())) {
                        return layout.getChildAt(i);
                    }
                }
            }
            return null;
        }

        public final void setupSummationButton() {
            // In display mode 1 the summation button is neither hidden nor wired.
            if (report.getDisplayMode() != 1) {
                Button summationButton = (Button)activity.findViewById(R.id.sfa_report_edit_negotiation_setsumation);
                // the button is only offered when one of the summed negotiation items is on the form
                if (findItemViewByGroup("4", "106") == null && findItemViewByGroup("4", "130") == null) {
                    summationButton.setVisibility(View.GONE);
                } else {
                    summationButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            activity.hideKeyboard();
                            calculateSummation();
                        }
                    });
                }
            }
        }
    }
}
