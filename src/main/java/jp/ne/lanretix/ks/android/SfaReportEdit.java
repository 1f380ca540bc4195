/*
 * Edits one sales report, new or existing, in an Android activity. onCreate reads the launch
 * extras, creates a ReportEditState and starts the base-class searches. onSearchesFinished then
 * sets selectedIndex to 0 and starts a ReportLoadTask that fetches and parses the form. When the
 * load passes checkStatusCode, ReportEditState.initView inflates the parts, fills every section
 * and wires the buttons. Picker screens opened from those buttons come back through
 * onActivityResult, which routes each request code into ReportEditState. Saving validates all
 * parts, builds an ordered parameter map and runs another ReportLoadTask with selectedIndex 3, so
 * the reply is read as a save result and the activity returns RESULT_OK.
 */
package jp.ne.lanretix.ks.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;
import app.event.EmptyStub56;
import app.form.FormViewBuilder;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import app.xml.RecordHolder;
import app.xml.ReportForm;
import app.xml.ScheduleItem;
import app.xml.SearchCondition;
import android.annotation.SuppressLint;
import android.text.Html;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import app.xml.Member;
import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import app.form.XmlParser;
import java.util.HashMap;
import java.util.Map;
import android.widget.CompoundButton;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.regex.Pattern;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.widget.DatePicker;
import android.widget.TimePicker;
import java.io.IOException;
import android.graphics.BitmapFactory;
import android.view.WindowManager;
import app.xml.ReportRecord;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import app.event.ProgressDialog;

// The report-editing activity. ReportEditState holds the form; ReportLoadTask loads and saves.
public class SfaReportEdit extends BaseEditActivity {
    /**
     * The task now running, either a form load from loadReport or a save from saveReport. Both
     * cancel whatever is stored here before storing a new task, and a cancelled task marks itself
     * inactive in onCancelled, so only the latest request reaches the screen.
     */
    public ReportLoadTask loadTask2 = null;
    /**
     * Created once in onCreate and kept for the activity's life. onActivityResult stops before
     * changing the form while this is still null, and ReportLoadTask reads it through
     * getEditHolder on both of its threads.
     */
    public ReportEditState editHolder = null;
    /**
     * Read from the "ReportId" extra and set to "" when the extra is absent. loadReport sends it
     * as daily_report_id only when it is non-empty, and saveReport sends it while isSaving is
     * false.
     */
    public String reportId = "";
    /**
     * Date string whose first eight characters are read as year, month and day by setReportedDay,
     * setStartDateTime and setEndDateTime. It starts as the "Today" extra or libCommon's date, is
     * replaced by report.getToday() after each successful load, and is handed back to the caller
     * in updateView.
     */
    public String today = "";
    /**
     * True only when the "Type" extra is exactly "New". setGoogleSchedule offers the Google
     * schedule buttons only then, and initCustomerButtons locks the customer of an existing report
     * that already has one.
     */
    public boolean isNew = false;
    /**
     * Filter handed to the custom-field picker by DispSortSelectListener. It is first set from
     * customerResult in onSearchesFinished and replaced by the filter returned with request 38.
     */
    public SearchCondition reportData = null;
    /**
     * Filter handed to the manager-row picker by EntitySelectClickListener. It is first set from
     * managerResult in onSearchesFinished and replaced by the filter returned with request 25.
     */
    public SearchCondition model = null;

    /**
     * The static accessors and setters below read or write the fields directly for the inner
     * classes. None of them checks its argument for null.
     */
    public static ReportLoadTask getLoadTask(SfaReportEdit edit) {
        return edit.loadTask2;
    }

    public static ReportEditState getEditHolder(SfaReportEdit edit) {
        return edit.editHolder;
    }

    public static SearchCondition getReportData(SfaReportEdit edit) {
        return edit.reportData;
    }

    public static SearchCondition getModel(SfaReportEdit edit) {
        return edit.model;
    }

    public static boolean isNewReport(SfaReportEdit edit) {
        return edit.isNew;
    }

    public static String getToday(SfaReportEdit edit) {
        return edit.today;
    }

    public static void setLoadTask(SfaReportEdit edit, ReportLoadTask task) {
        edit.loadTask2 = task;
    }

    public static void setToday(SfaReportEdit edit, String value) {
        edit.today = value;
    }

    /**
     * Runs after the searches started in onCreate. A later assignment of a new object to
     * customerResult or managerResult leaves these two fields on the clones taken here.
     * selectedIndex 0 then marks the next reply as a form load before loadReport starts the task.
     */
    @Override
    public void onSearchesFinished() {
        reportData = customerResult.clone();
        model = managerResult.clone();
        ReportEditState.callSetSelectedIndex(editHolder, 0);
        ReportEditState.callStartLoadTask(editHolder);
    }

    /**
     * Both overrides are left empty. The replies to this activity's requests are parsed by
     * ReportEditState.parseResponse inside ReportLoadTask.
     */
    @Override
    public void onContentLoaded(int paramInt) {
    }

    @Override
    public int parseContent(InputStream paramInputStream) {
        return 0;
    }

    /**
     * Handles every picker and sub-screen started with startActivityForResultChecked, in two
     * passes. The switch copies the extras of the given request code into locals, and the if-chain
     * after the null check hands them to editHolder. Every local starts as "" or null, and each
     * extra that is read maps null to "", so the emptiness tests in the second pass are enough to
     * detect a missing value.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String resMId = "";
        String resMNm = "";
        String resCId = "";
        String resCNm = "";
        String resGId = "";
        String resGNm = "";
        String resCost = "";
        String resSales = "";
        String resHist = "";
        String resSort = "";
        String resXml = "";
        ScheduleItem mSchedule = null;
        RecordHolder mEntryList = null;
        String startTime = "";
        String endTime = "";
        String allDayFlag = "";
        String title = "";
        String googleDetail = "";
        String dealClassId = "";
        String statusId = "";
        String fromDate = "";
        String toDate = "";
        String paymentMethodId = "";
        String remarks = "";
        String mId = "";
        String mName = "";
        String mDetail = "";
        String fromDateTime = "";
        String toDateTime = "";
        String allDay = "";
        String memberId = "";
        String whole = "";
        String limitDate = "";
        String limitFlag = "";
        String rankId = "";
        String body = "";
        // With no Intent every local stays empty. Only branches that need no values can still act
        // below, such as requests 11 and 26 on RESULT_OK and the request-31 reset.
        if (data != null) {
            if (data.getCharSequenceExtra("resultMessage") != null) {
                // The message is shown for any request code and any result code.
                Toast.makeText(this, data.getCharSequenceExtra("resultMessage").toString(), Toast.LENGTH_SHORT).show();
            }
            String v;
            switch(requestCode) {
            // Request 10 comes back from both the customer picker (search button) and the customer
            // edit screen in initCustomerButtons. A returned "Filter" replaces customerResult for
            // the next search.
            case 10:
                v = data.getStringExtra("CustomerId");
                if (v == null) v = "";
                resCId = v;
                v = data.getStringExtra("CustomerName");
                if (v == null) v = "";
                resCNm = v;
                if (data.getSerializableExtra("Filter") != null) {
                    customerResult = (SearchCondition)data.getSerializableExtra("Filter");
                }
                break;
            // Request 11 is shared by the manager picker and the manager edit screen in
            // initManagerButtons. The picker also returns the manager's customer, and its filter
            // replaces managerResult.
            case 11:
                v = data.getStringExtra("ManagerId");
                if (v == null) v = "";
                resMId = v;
                v = data.getStringExtra("ManagerName");
                if (v == null) v = "";
                resMNm = v;
                v = data.getStringExtra("CustomerId");
                if (v == null) v = "";
                resCId = v;
                v = data.getStringExtra("CustomerName");
                if (v == null) v = "";
                resCNm = v;
                if (data.getSerializableExtra("Filter") != null) {
                    managerResult = (SearchCondition)data.getSerializableExtra("Filter");
                }
                break;
            // Request 38 is the custom-field picker opened by DispSortSelectListener. "DispSort"
            // echoes the display-order key that was sent, and setCustomValue uses it to find the
            // form item to fill.
            case 38:
                v = data.getStringExtra("CustomerId");
                if (v == null) v = "";
                resCId = v;
                v = data.getStringExtra("CustomerName");
                if (v == null) v = "";
                resCNm = v;
                v = data.getStringExtra("DispSort");
                if (v == null) v = "";
                resSort = v;
                if (data.getSerializableExtra("Filter") != null) {
                    reportData = (SearchCondition)data.getSerializableExtra("Filter");
                }
                break;
            // Request 39 is the Google schedule picker from setupGoogleScheduleButton. These five
            // strings feed fillFormFromStrings.
            case 39:
                v = data.getStringExtra("start_time");
                if (v == null) v = "";
                startTime = v;
                v = data.getStringExtra("end_time");
                if (v == null) v = "";
                endTime = v;
                v = data.getStringExtra("allday_flag");
                if (v == null) v = "";
                allDayFlag = v;
                v = data.getStringExtra("title");
                if (v == null) v = "";
                title = v;
                v = data.getStringExtra("google_detail");
                if (v == null) v = "";
                googleDetail = v;
                break;
            // Request 21 is the schedule picker from setupScheduleButton. The whole ScheduleItem
            // is kept for fillForm, and its manager and customer are copied out for
            // setManagerAndCustomer. When the extra is missing, mSchedule stays null and the
            // second pass skips the request.
            case 21:
                mSchedule = (ScheduleItem)data.getSerializableExtra("Schedule");
                if (mSchedule != null) {
                    v = mSchedule.getManagerId();
                    if (v == null) v = "";
                    resMId = v;
                    v = mSchedule.getManagerName();
                    if (v == null) v = "";
                    resMNm = v;
                    v = mSchedule.getCustomerId();
                    if (v == null) v = "";
                    resCId = v;
                    v = mSchedule.getCustomerName();
                    if (v == null) v = "";
                    resCNm = v;
                }
                break;
            // Requests 22 and 23 are the project-member and recipient pickers opened by
            // openProjectSelect and openRMemberSelect. Both return the chosen users as an
            // "EntryList" RecordHolder.
            case 22:
            case 23:
                mEntryList = (RecordHolder)data.getSerializableExtra("EntryList");
                break;
            // Request 24 (RESULTCODE_SELECT_CUSTOMER) is the negotiation picker from
            // setupNegotiationButton. The returned XML is passed whole to reloadNegotiation.
            case 24:
                v = data.getStringExtra("Xml");
                if (v == null) v = "";
                resXml = v;
                if (data.getSerializableExtra("Filter") != null) {
                    negotiationResult = (SearchCondition)data.getSerializableExtra("Filter");
                }
                break;
            // Request 25 is the picker for a single negotiation manager row, opened by
            // EntitySelectClickListener. "HistoryId" ends up in that row's ManagerTag.
            case 25:
                v = data.getStringExtra("ManagerId");
                if (v == null) v = "";
                resMId = v;
                v = data.getStringExtra("ManagerName");
                if (v == null) v = "";
                resMNm = v;
                v = data.getStringExtra("HistoryId");
                if (v == null) v = "";
                resHist = v;
                if (data.getSerializableExtra("Filter") != null) {
                    model = (SearchCondition)data.getSerializableExtra("Filter");
                }
                break;
            // Request 26 is the goods picker for one goods row, opened by GoodsSelectListener. The
            // prices arrive as plain strings for setGoodsRow.
            case 26:
                v = data.getStringExtra("GoodsId");
                if (v == null) v = "";
                resGId = v;
                v = data.getStringExtra("GoodsName");
                if (v == null) v = "";
                resGNm = v;
                v = data.getStringExtra("HistoryId");
                if (v == null) v = "";
                resHist = v;
                v = data.getStringExtra("CostPrice");
                if (v == null) v = "";
                resCost = v;
                v = data.getStringExtra("SalesPrice");
                if (v == null) v = "";
                resSales = v;
                if (data.getSerializableExtra("Filter") != null) {
                    goodsResult = (SearchCondition)data.getSerializableExtra("Filter");
                }
                break;
            // Request 27 is the contract picker from initContractSelect. The class, status and
            // payment-method ids are codes that fillContract turns into spinner positions.
            case 27:
                v = data.getStringExtra("Id");
                if (v == null) v = "";
                mId = v;
                v = data.getStringExtra("ClassifyId");
                if (v == null) v = "";
                dealClassId = v;
                v = data.getStringExtra("StatusId");
                if (v == null) v = "";
                statusId = v;
                v = data.getStringExtra("FromDate");
                if (v == null) v = "";
                fromDate = v;
                v = data.getStringExtra("ToDate");
                if (v == null) v = "";
                toDate = v;
                v = data.getStringExtra("PaymentMethodId");
                if (v == null) v = "";
                paymentMethodId = v;
                v = data.getStringExtra("Notice");
                if (v == null) v = "";
                remarks = v;
                break;
            // Request 28 is the customer-case picker from initCustCaseSelect. Request 29 below is
            // the solution picker from initSolutionArea.
            case 28:
                v = data.getStringExtra("Id");
                if (v == null) v = "";
                mId = v;
                v = data.getStringExtra("Name");
                if (v == null) v = "";
                mName = v;
                v = data.getStringExtra("Detail");
                if (v == null) v = "";
                mDetail = v;
                break;
            case 29:
                v = data.getStringExtra("Id");
                if (v == null) v = "";
                mId = v;
                v = data.getStringExtra("Detail");
                if (v == null) v = "";
                mDetail = v;
                break;
            // Request 30 is the future-schedule editor from setFsButton. "Member" is read as one
            // plain string and later shown as the member label.
            case 30:
                v = data.getStringExtra("Id");
                if (v == null) v = "";
                mId = v;
                v = data.getStringExtra("Name");
                if (v == null) v = "";
                mName = v;
                v = data.getStringExtra("FromDateTime");
                if (v == null) v = "";
                fromDateTime = v;
                v = data.getStringExtra("ToDateTime");
                if (v == null) v = "";
                toDateTime = v;
                v = data.getStringExtra("AllDay");
                if (v == null) v = "";
                allDay = v;
                v = data.getStringExtra("Member");
                if (v == null) v = "";
                memberId = v;
                v = data.getStringExtra("Whole");
                if (v == null) v = "";
                whole = v;
                break;
            case 31:
                v = data.getStringExtra("Id");
                if (v == null) v = "";
                mId = v;
                v = data.getStringExtra("Name");
                if (v == null) v = "";
                mName = v;
                v = data.getStringExtra("LimitDate");
                if (v == null) v = "";
                limitDate = v;
                v = data.getStringExtra("LimitFlag");
                if (v == null) v = "";
                limitFlag = v;
                v = data.getStringExtra("RankId");
                if (v == null) v = "";
                rankId = v;
                v = data.getStringExtra("Body");
                if (v == null) v = "";
                body = v;
                break;
            default:
                break;
            }
        }
        // Everything from here on changes the form, so it waits until onCreate has created
        // editHolder.
        if (editHolder == null) return;
        // Most branches below apply only on RESULT_OK and when the required values are non-empty.
        if (requestCode == 10) {
            if (resultCode == RESULT_OK && !resCId.equals("") && !resCNm.equals("")) {
                editHolder.changeCustomer(resCId, resCNm);
            }
        } else if (requestCode == 11) {
            if (resultCode == RESULT_OK) {
                editHolder.setManagerAndCustomer(resMId, resMNm, resCId, resCNm);
            }
        } else if (requestCode == 21) {
            if (resultCode == RESULT_OK && mSchedule != null) {
                editHolder.fillForm(mSchedule.getTitle(), mSchedule.getStartTime(), mSchedule.getEndTime(),
                                      mSchedule.isAllDay(), mSchedule.getTypeId(), mSchedule.getMemberGroup(), mSchedule.isAllMembers(),
                                      mSchedule.getMembers(), mSchedule.getScheduleId(), mSchedule.getProjectId(), mSchedule.getProjectName());
                editHolder.setManagerAndCustomer(resMId, resMNm, resCId, resCNm);
            }
        } else if (requestCode == 39) {
            if (resultCode == RESULT_OK) {
                editHolder.fillFormFromStrings(startTime, endTime, allDayFlag, title, googleDetail);
            }
        } else if (requestCode == 22) {
            if (resultCode == RESULT_OK && mEntryList != null) {
                editHolder.applyPsMembers(mEntryList);
            }
        } else if (requestCode == 23) {
            if (resultCode == RESULT_OK && mEntryList != null) {
                editHolder.loadPsUsers(mEntryList);
            }
        } else if (requestCode == 24) {
            // An empty XML string leaves the current negotiation untouched.
            if (resultCode == RESULT_OK && !resXml.equals("")) {
                editHolder.reloadNegotiation(resXml);
            }
        } else if (requestCode == 38) {
            if (resultCode == RESULT_OK && !resCId.equals("") && !resCNm.equals("") && !resSort.equals("")) {
                editHolder.setCustomValue(resCId, resCNm, resSort);
            }
        } else if (requestCode == 25) {
            if (resultCode == RESULT_OK && !resMId.equals("") && !resMNm.equals("") && !resHist.equals("")) {
                editHolder.setManagerRow(resMId, resMNm, resHist);
            }
        } else if (requestCode == 26) {
            if (resultCode == RESULT_OK) {
                editHolder.setGoodsRow(resGId, resGNm, resHist, resCost, resSales);
            }
        } else if (requestCode == 27) {
            if (resultCode == RESULT_OK && !mId.equals("") && !statusId.equals("") && !fromDate.equals("") && !toDate.equals("")) {
                ReportEditState.callFillContract(editHolder, mId, dealClassId, statusId, fromDate, toDate, paymentMethodId, remarks);
            }
        } else if (requestCode == 28) {
            if (resultCode == RESULT_OK && !mId.equals("") && !mName.equals("")) {
                ReportEditState.callSetCustCase(editHolder, mId, mName, mDetail);
            }
        } else if (requestCode == 29) {
            if (resultCode == RESULT_OK && !mId.equals("")) {
                editHolder.bindSolution(mId, mDetail);
            }
        } else if (requestCode == 30) {
            // The member list argument is null, so applyFsSection shows the "Member" string itself
            // as the member label unless the "Whole" flag is "true".
            if (resultCode == RESULT_OK && !mId.equals("") && !mName.equals("") && !fromDateTime.equals("") && !toDateTime.equals("")) {
                ReportEditState.callApplyScheduleFields(editHolder, mId, mName, fromDateTime, toDateTime, allDay, null, memberId, whole);
            }
        } else if (requestCode == 31) {
            if (resultCode == RESULT_OK) {
                if (!mName.equals("")) {
                    editHolder.addTodoItem(mId, mName, limitDate, limitFlag, rankId, body);
                }
            } else {
                ReportEditState.callClearPendingView(editHolder);
            }
        }
    }


    /**
     * Reads the launch extras, creates the form state and starts the base-class searches. The form
     * itself is fetched only once onSearchesFinished runs.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Nothing is set up while the shared libCommon is null. editHolder then stays null, and
        // onActivityResult leaves the form alone for this instance.
        if (libCommon == null) {
            return;
        }
        Intent intent = getIntent();
        // A missing "ReportId" becomes "", so the load request goes out without a report id.
        if ((reportId = intent.getStringExtra("ReportId")) == null) {
            reportId = "";
        }
        if ((today = intent.getStringExtra("Today")) == null) {
            today = BaseEditActivity.libCommon.getTodayDateString();
        }
        // Only the exact string "New" marks a new report. Any other or missing "Type" leaves isNew
        // false.
        String type = intent.getStringExtra("Type");
        if (type != null && type.equals("New")) {
            isNew = true;
        }
        if (editHolder == null) {
            editHolder = new ReportEditState(this, null);
        }
        // Modes 3 to 6 are added to the base-class pendingModes list before startSearches runs.
        // The report itself is loaded from onSearchesFinished.
        pendingModes.add(Integer.valueOf(3));
        pendingModes.add(Integer.valueOf(4));
        pendingModes.add(Integer.valueOf(5));
        pendingModes.add(Integer.valueOf(6));
        startSearches();
    }


	public String lastFilter = "";

	/**
	 * saveReport puts daily_report_id into the request only while this is false.
	 */
	public boolean isSaving = false;

	/**
	 * Request codes 22 to 25 below also appear as case labels in onActivityResult. Codes 22, 23
	 * and 24 are used through these names, while the manager-row picker passes the literal 25.
	 */
	protected static final int RESULTCODE_PARTICIPATE_PS_MEMBER = 22;

	protected static final int RESULTCODE_R_MEMBER = 23;

	private static final int RESULTCODE_SELECT_CUSTOMER = 24;

	private static final int RESULTCODE_SELECT_BUSINESS = 25;

    public SfaReportEdit.ReportLoadTask loadTask = null;

    /**
     * Sent as from_date by loadReport when useFromDate is true. setReportedDay shows it as the
     * report day when the loaded report has none.
     */
    public String fromDate = "";

    public boolean useFromDate = false;

    public boolean isSaved = false;

    public SearchCondition request = null;


	public ReportRecord sourceRecord = null;


	public ReportRecord targetRecord = null;

    public SearchCondition baseModel = null;


    public String reportTitle = "";

    // Holds the report's form values and widgets.
    public class ReportEditState {
        public String departmentFilter = "";
        public String reportTitle = "";
        /**
         * The parsed form, replaced by parseResponse on each load. It stays null until then, and
         * initView shows the error page when it is null. Every bind and save method reads it, so
         * none of them may run before the first load.
         */
        public ReportForm report = null;
        /**
         * Start and end parts are kept with 1-based months. They are converted to and from the
         * 0-based months of Calendar and the pickers wherever those are used. They are written by
         * setStartDateTime, setEndDateTime, the picker callbacks, calcEndDateTime and
         * resetScheduleTime.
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
         * Milliseconds from start to end. updateDuration refreshes it only when the end is not
         * before the start. calcEndDateTime adds it to the start, so moving the start moves the
         * end by the same amount.
         */
        public long durationMillis = 0L;
        /**
         * -1 when idle, 0 while the form loads and 3 while a save is in flight. parseResponse and
         * ReportLoadTask choose the reply handling and the progress text from it. onPostExecute
         * sets it back to -1 after a result that passes checkStatusCode.
         */
        public int selectedIndex = -1;
        /**
         * The date and time buttons are looked up in setupStartDateTime and setupEndDateTime.
         * setStartDateTime, setEndDateTime, resetScheduleTime and setDateTabColors write to them,
         * so those two setups must run first.
         */
        public Button startDateButton = null;
        public Button startTimeButton = null;
        public Button addButton = null;
        public Button endTimeButton = null;
        /**
         * Manager row whose select button was pressed. setManagerRow fills it from result 25 and
         * clears it, so a result with no row pending does nothing.
         */
        public View selectedView = null;
        /**
         * Goods row waiting for result 26. setGoodsRow fills it and sets this back to null.
         */
        public View contentView = null;
        public View contractAreaView = null;
        /**
         * Set to false by initCustomerButtons for an existing report that already has a customer.
         * After that, setCustomerCancelVisibility leaves the customer cancel button as it is.
         */
        public boolean editable = true;
        /**
         * Evaluation code used when the spinner position lies past the end of evaluationCodes.
         */
        public String defaultEvaluation = "";
        /**
         * Kept so that fillForm and fillFormFromStrings can detach the type spinner's listener
         * while they change its selection, then attach it again.
         */
        public AdapterView.OnItemSelectedListener psTypeListener = null;
        /**
         * Project chosen for the project members. It is sent as ps_project_id and passed to the
         * member picker and the future-schedule editor. The department spinner, fillForm and
         * openProjectSelect fill it.
         */
        public String projectId = "";
        public String projectName = "";
        /**
         * Listener of the project-member department spinner, kept so fillForm can detach it while
         * it changes the selection.
         */
        public AdapterView.OnItemSelectedListener itemSelectedListener = null;
        /**
         * Recipient department picked in the recipient spinner. It is passed to the recipient
         * picker.
         */
        public String departmentId = "";
        public String departmentName = "";
        public boolean changed = false;
        /**
         * Evaluation codes in spinner order, built by initEvaluationSpinner. Position n of the
         * evaluation spinner maps to element n here.
         */
        public ArrayList<String> evaluationCodes = null;
        /**
         * The outer activity given to the constructor. Every view lookup and picker start in this
         * class goes through it.
         */
        public BaseEditActivity activity;
        public FormViewBuilder itemsManager;
		public Button endDateButton = null;
        /**
         * Set by parseResponse from the server's message. updateView shows it in a toast or on the
         * error page, or returns it to the caller.
         */
        public String url = "";
        public String resultMessage = "";
		// リクエストURL
		public String requestUrl = "";
		// Googleスケジュール連携の有無
		public boolean googleEnabled = false;
        public String lastFilter = "";
        public String currentFilter = "";
        public View targetView = null;
        public boolean isFirst = true;
        public ArrayList<String> itemList = null;
        public View containerView = null;

        /**
         * Click listener of a manager row's select button. It records the row in selectedView,
         * then opens the single-select manager picker with request 25 and the model filter.
         */
        public class EntitySelectClickListener implements View.OnClickListener {
            
            public View view;

            public EntitySelectClickListener(View v) {
                view = v;
            }

            @Override
            public void onClick(View v) {
                activity.hideKeyboard();
                selectedView = view;
                Intent intent = new Intent(SfaReportEdit.this, SfaCmnSelectEntityActivity.class);
                intent.putExtra("SelectType", 4);
                intent.putExtra("SingleSelect", true);
                intent.putExtra("IconResource", R.drawable.icon_sfa_report);
                intent.putExtra("Filter", model);
                libCommon.startActivityForResultChecked(activity, intent, 25, true);
            }
            
        }

		/**
		 * Attached to a goods row's quantity field. Every focus change, gained or lost, recomputes
		 * that row's totals through updateGoodsRow.
		 */
		public class FieldFocusListener implements View.OnFocusChangeListener {
			public View contentView;

			public FieldFocusListener(View contentView) {
				this.contentView = contentView;
			}

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				updateGoodsRow(contentView);
			}
		}

		public class TodoCancelListener implements View.OnClickListener {
			public View todoRow = null;
			
			public TodoCancelListener(View aTodoRow) {
				todoRow = aTodoRow;
			}
			
			@Override
			public void onClick(View aView) {
		        ReportEditState.getActivity(ReportEditState.this).hideKeyboard(); // キーボードを隠す
				LinearLayout list = (LinearLayout) ReportEditState.getActivity(ReportEditState.this)
						.findViewById(R.id.sfa_report_edit_todo_layout);
				list.removeView(todoRow);
				list.setVisibility(list.getChildCount() == 0 ? View.GONE : View.VISIBLE);
				
				//Todoアイテムが一つでも削除されたら、追加ボタンを表示する。
		    	Button button = (Button) ReportEditState.getActivity(ReportEditState.this)
		    			.findViewById(R.id.sfa_report_edit_todo_select);
		    	button.setVisibility(View.VISIBLE);
			}
		}

		public class TodoItem {
			// Todo ID
			public String id = "";
			// Todo 内容
			public String name = "";
			// 期限
			public String limit = "";
			// 期限フラグ
			public String limitFlag = "";
			// 優先度
			public String rank = "";
			// 詳細
			public String body = "";
		}



        /**
         * Clear button of a custom selection field. It calls setCustomValue with an empty id and
         * text for the stored display-order key, which also hides this button.
         */
        public class ClearFieldListener implements View.OnClickListener {
            public String value;

            public ClearFieldListener(String value) {
                this.value = value;
            }

            @Override
            public void onClick(View view) {
                ReportEditState.getActivity(ReportEditState.this).hideKeyboard();
                setCustomValue("", "", this.value);
            }
        }

        // 項目フォーカス時の動作
        public class ItemFocusListener implements View.OnFocusChangeListener {
            /**
             * Attached to a goods row's sales price field, with the same effect as
             * FieldFocusListener: any focus change recomputes that row.
             */
            public View view = null;

            /**
             * コンストラクタ
             * 
             * @param v 対象ビュー
             */
            public ItemFocusListener(View v) {
                view = v;
            }

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                updateGoodsRow(view);
            }
        }

        /**
         * 商品削除ボタンクリック時の挙動
         * 
         */
        public class GoodsRemoveListener implements View.OnClickListener {
            /**
             * Removes the goods row it was created for. The summed totals in the negotiation items
             * are recomputed only when the summation button runs updateGoodsTotals.
             */
            public View itemView = null;

            public GoodsRemoveListener(View view) {
                itemView = view;
                return;
            }

            @Override
            public void onClick(View v) {
                getActivity(ReportEditState.this).hideKeyboard();
                LinearLayout areaLayout = (LinearLayout) getActivity(ReportEditState.this).findViewById(R.id.sfa_report_edit_negotiation_goods_layout);
                areaLayout.removeView(itemView); // 指定された項目を削除する
                return;
            }
        }

        /**
         * 商品選択ボタンクリック時の挙動
         * 
         */
        public class GoodsSelectListener implements View.OnClickListener {
            /**
             * Stores its goods row in contentView, then opens the single-select goods picker
             * (select type 5) with request 26, so setGoodsRow knows which row to fill.
             */
            public View itemView = null;

            public GoodsSelectListener(View v) {
                itemView = v;
                return;
            }

            @Override
            public void onClick(View view) {
                getActivity(ReportEditState.this).hideKeyboard();
                contentView = itemView;
                Intent intent = new Intent(SfaReportEdit.this, SfaCmnSelectEntityActivity.class);
                intent.putExtra("SelectType", 5);
                intent.putExtra("SingleSelect", true);
                intent.putExtra("IconResource", R.drawable.icon_sfa_report);
                intent.putExtra("Filter", goodsResult);
                intent.putExtra("IsNegotiation", true);
                libCommon.startActivityForResultChecked(getActivity(ReportEditState.this), intent, 26, true);
                return;
            }
        }

        // 商談対象者の情報(名前、役割、ID)
        public class ManagerTag {
            /**
             * Tag of a negotiation manager row. saveReport sends role as negotiation_manager_id_n,
             * id as manager_id_n and name as manager_history_id_n. setManagerRow stores the picked
             * history id in name and clears role.
             */
            public String name = "";
            public String role = "";
            public String id = "";

            public ManagerTag() {
            }

            public ManagerTag(String role, String id, String name) {
                setRole(role);
                setId(id);
                setName(name);
            }

            public final String getId() {
                return id;
            }

            public final String getRole() {
                return role;
            }

            public final String getName() {
                return name;
            }

            public final void setId(String id) {
                this.id = id;
            }

            public final void setRole(String role) {
                this.role = role;
            }

            public final void setName(String name) {
                this.name = name;
            }
        }

        // 選択肢リストのデータクラス
        public class OptionRow {
            /**
             * Tag of a goods row. saveReport sends note as negotiation_goods_id_n, label as
             * goods_id_n and code as goods_history_id_n. setGoodsRow stores the picked goods id in
             * label and the history id in code, and clears note.
             */
            public String code = "";
            public String label = "";
            public String note = "";

            public OptionRow() {
            }

            public OptionRow(String code, String label, String note) {
                setCode(code);
                setLabel(label);
                setNote(note);
            }

            public final String getCode() {
                return code;
            }

            public final String getLabel() {
                return label;
            }

            public final String getNote() {
                return note;
            }

            public final void setCode(String code) {
                this.code = code;
            }

            public final void setLabel(String label) {
                this.label = label;
            }

            public final void setNote(String note) {
                this.note = note;
            }
        }

        /**
         * 日付編集ボタンのクリックリスナー
         * 
         */
        public class DatePickListener implements View.OnClickListener {
            /**
             * Listener for a contract date button. The dialog opens on today unless the button
             * already holds a date, which is read from fixed offsets of "yyyy/MM/dd". The chosen
             * date is written back in the same form, which saveReport sends as the contract date.
             */
            public Button button = null;

            public DatePickListener(Button b) {
                button = b;
                return;
            }

            @Override
            public void onClick(View v) {
                getActivity(ReportEditState.this).hideKeyboard();
                Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR);
                // Calendar months are 0-based, so one is added here and subtracted again for the
                // dialog. The text parsed below is already 1-based.
                int month = calendar.get(Calendar.MONTH) + 1;
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                String dateStr = ((Button) v).getText().toString();
                // The button may hold "" or either of two "not specified" texts, and none of these
                // is parsed as a date.
                if (!(dateStr.equals("")) &&
                        !(dateStr.equals(getString(R.string.sfa_report_notspecify))) &&
                        !(dateStr.equals(getString(R.string.common_notspecified)))) {
                    year = libCommon.parseIntOrDefault(dateStr.substring(0, 4), -1);
                    month = libCommon.parseIntOrDefault(dateStr.substring(5, 7), -1);
                    day = libCommon.parseIntOrDefault(dateStr.substring(8, 10), -1);
                }
                DatePickerDialog datePicker = new DatePickerDialog(v.getContext(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        button.setText(String.format(Locale.getDefault(), "%04d/%02d/%02d", year, monthOfYear + 1, dayOfMonth));
                        return;
                    }
                }, year, month - 1, day);
                datePicker.show();
                return;
            }
        }

        /**
         * コンテンツ表示/非表示の対象、ボタンのイメージの定義
         * 
         */
        public class SectionToggleListener implements View.OnClickListener {
            /**
             * Section header click. It flips its stored visibility, applies it to the content
             * layout and swaps the header icon: expand when shown, collapse when hidden. The
             * constructor's initial visibility must match the section's real state, or the first
             * click changes nothing on screen.
             */
            public int contentObj = 0;
            public int buttonObj = 0;
            public int disp = View.GONE;

            public SectionToggleListener(int c, int b, int d) {
                contentObj = c;
                buttonObj = b;
                disp = d;
                return;
            }

            @Override
            public void onClick(View v) {
                getActivity(ReportEditState.this).hideKeyboard();
                int nextDrawable;
                if (disp == View.GONE) {
                    disp = View.VISIBLE;
                    nextDrawable = R.drawable.view_expand;
                } else {
                    disp = View.GONE;
                    nextDrawable = R.drawable.view_collapse;
                }
                ((LinearLayout) getActivity(ReportEditState.this).findViewById(contentObj)).setVisibility(disp);
                ((ImageView) getActivity(ReportEditState.this).findViewById(buttonObj))
                        .setImageDrawable(ContextCompat.getDrawable(getActivity(ReportEditState.this), nextDrawable));
                return;
            }
        }

        /**
         * 表示順位ボタンクリック時の挙動
         * 
         */
        public class DispSortSelectListener implements View.OnClickListener {
            /**
             * Opens the single-select picker of select type 3 for a custom field with request 38.
             * The field's display-order key goes out as "DispSort" so the result can be routed
             * back to that field.
             */
            public String dispSort = "";

            public DispSortSelectListener(String d) {
                dispSort = d;
                return;
            }

            @Override
            public void onClick(View v) {
                getActivity(ReportEditState.this).hideKeyboard();
                Intent intent = new Intent(SfaReportEdit.this, SfaCmnSelectEntityActivity.class);
                intent.putExtra("DispSort", dispSort);
                intent.putExtra("SelectType", 3);
                intent.putExtra("SingleSelect", true);
                intent.putExtra("IconResource", R.drawable.icon_sfa_report);
                intent.putExtra("Filter", SfaReportEdit.this.reportData);
                libCommon.startActivityForResultChecked(getActivity(ReportEditState.this), intent, 38, true);
                return;
            }
        }

        /**
         * 商談対象者削除ボタンクリック時の挙動
         * 
         */
        public class ManagerRemoveListener implements View.OnClickListener {
            /**
             * Removes its manager row. saveReport counts only the rows left in the layout.
             */
            public View managerView = null;

            public ManagerRemoveListener(View v) {
                managerView = v;
                return;
            }

            @Override
            public void onClick(View v) {
                getActivity(ReportEditState.this).hideKeyboard();
                LinearLayout areaLayout = (LinearLayout) getActivity(ReportEditState.this).findViewById(R.id.sfa_report_edit_negotiation_manager_layout);
                areaLayout.removeView(managerView); // 指定された項目を削除する
                return;
            }
        }

        /**
         * TODO編集ボタンクリック時の挙動
         * 
         */
        public class TodoEditListener implements View.OnClickListener {
            public View todoView = null;

            public TodoEditListener(View view) {
                todoView = view;
                return;
            }

            @Override
            public void onClick(View v) {
                getActivity(ReportEditState.this).hideKeyboard();
                contractAreaView = todoView;
                TodoItem item = (TodoItem) todoView.getTag();
                String todoId = item.id;
                Intent intent = new Intent(SfaReportEdit.this, SfaReportEditTodo.class);
                intent.putExtra("TodoId", todoId);
                if (todoId.equals("")) {
                    intent.putExtra("Name", item.name);
                    intent.putExtra("LimitDate", item.limit);
                    intent.putExtra("LimitFlag", item.limitFlag.equals("1") ? "true" : "false");
                    intent.putExtra("RankId", item.rank);
                    intent.putExtra("Body", item.body);
                }
                libCommon.startActivityForResultChecked(getActivity(ReportEditState.this), intent, 31, true);
                return;
            }
        }


        /**
         * Presets RESULT_CANCELED with logout flag false and an empty error. Leaving by the back
         * key or the back button therefore reports a cancellation; updateView replaces this with
         * RESULT_OK after a save.
         */
        public ReportEditState(BaseEditActivity editActivity) {
            activity = editActivity;
            itemsManager = new FormViewBuilder(editActivity);
            Intent result = new Intent();
            result.putExtra("LogoutFlag", false);
            result.putExtra("ErrorMsg", "");
            result.putExtra("LibCommon", BaseEditActivity.libCommon);
            editActivity.setResult(Activity.RESULT_CANCELED, result);
        }


        /**
         * The extra parameter is ignored; onCreate calls this form with null.
         */
        public ReportEditState(BaseEditActivity editActivity, EmptyStub56 paramEmptyStub) {
            this(editActivity);
        }


        /**
         * Static forwarding helpers for the outer activity and ReportLoadTask. Several names
         * differ from what they call: callStartLoadTask runs loadReport, callCheckInput runs
         * calcEndDateTime and callClearInput runs setScheduleMode(true). Read the body before
         * reusing one.
         */
        public static void setEndHour(ReportEditState state, int value) {
            state.endHour = value;
        }


        public static int callParseResponse(ReportEditState state, InputStream stream) {
            return state.parseResponse(stream);
        }


        public static void setStartMinute(ReportEditState state, int value) {
            state.startMinute = value;
        }


        /**
         * Passes the task's result code to BaseEditActivity.checkStatusCode. onPostExecute updates
         * the screen only when this returns true.
         */
        public static boolean callCheckResult(ReportEditState state, int index) {
            return BaseEditActivity.checkStatusCode(state.activity, index);
        }


        public static void setEndMinute(ReportEditState state, int value) {
            state.endMinute = value;
        }


        public static void setStartMonth(ReportEditState state, int value) {
            state.startMonth = value;
        }


        public static void setEndMonth(ReportEditState state, int value) {
            state.endMonth = value;
        }


        public static void setProjectId(ReportEditState state, String value) {
            state.projectId = value;
        }


        public static void setProjectName(ReportEditState state, String value) {
            state.projectName = value;
        }


        public static void setDepartmentId(ReportEditState state, String value) {
            state.departmentId = value;
        }


        public static void setDepartmentName(ReportEditState state, String value) {
            state.departmentName = value;
        }


        public static void setStartYear(ReportEditState state, int value) {
            state.startYear = value;
        }


        public static void setEndYear(ReportEditState state, int value) {
            state.endYear = value;
        }


        public static void callHandleView(ReportEditState state, View view) {
            state.updateGoodsRow(view);
        }


        public static void callStartLoadTask(ReportEditState state) {
            state.loadReport();
        }


        public static int callCheckInput(ReportEditState state) {
            return state.calcEndDateTime();
        }


        public static void callRefreshView(ReportEditState state) {
            state.initView();
        }


        public static void callUpdateView(ReportEditState state, int index) {
            state.updateView(index);
        }


        public static View callCreateRowView(ReportEditState state, String first, String second) {
            return state.findItemViewByGroup(first, second);
        }


        public static void callResetView(ReportEditState state) {
            state.refreshPsMembers();
        }


        public static void callApplyScheduleFields(ReportEditState state, String first, String second, String third,
                String fourth, String fifth, List list, String sixth, String seventh) {
            state.applyFsSection(first, second, third, fourth, fifth, list, sixth, seventh);
        }


        public static void callClearInput(ReportEditState state) {
            state.setScheduleMode(true);
        }


        public static void callClearPendingView(ReportEditState state) {
            state.clearPendingView();
        }


        public static void callApplyText(ReportEditState state, String text) {
            state.setManagerEditLabel(text);
        }


        public static void callFillContract(ReportEditState state, String first, String second, String third,
                String fourth, String fifth, String sixth, String seventh) {
            state.fillContract(first, second, third, fourth, fifth, sixth, seventh);
        }


        public static void callSetCustCase(ReportEditState state, String first, String second, String third) {
            state.fillCustCase(first, second, third);
        }


        public static void callSetSelectedIndex(ReportEditState state, int index) {
            state.setSelectedIndex(index);
        }


        public static void callUpdateState(ReportEditState state, boolean flag) {
            state.resetScheduleTime(flag);
        }


        public static BaseEditActivity getActivity(ReportEditState state) {
            return state.activity;
        }


		/**
		 * Fills the memo field and decides whether the report section starts open. It is shown
		 * when the setting string is "true" or the memo has text, and the header toggle starts
		 * from the same state.
		 */
		public final void bindMemo(Member memo, String isNegotiation) {
			String comments = "";
			// A null memo item counts as empty; getValue() must not return null.
			if (memo != null && !memo.getValue().equals("")) {
				comments = memo.getValue();
			}

			((EditText) activity.findViewById(R.id.sfa_report_edit_memo)).setText(comments);

			int visibility = View.GONE;
			if (isNegotiation.equals("true") || !comments.equals("")) {
				visibility = View.VISIBLE;
			}
			((LinearLayout) activity.findViewById(R.id.sfa_report_edit_report_area)).setVisibility(visibility);

			if (visibility == View.GONE) {
				((ImageView) activity.findViewById(R.id.sfa_report_edit_icon_report)).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.view_collapse));
			}

			((LinearLayout) activity.findViewById(R.id.sfa_report_edit_report_bar)).setOnClickListener(new SectionToggleListener(R.id.sfa_report_edit_report_area, R.id.sfa_report_edit_icon_report, visibility));
		}


		/**
		 * Rebuilds the recipient table with one checkbox per member, in list order.
		 * setupRecipientDeleteButton relies on this to map checkbox i to recipient i. For a null
		 * or empty list the old rows stay in the layout, and only the table and its delete button
		 * are hidden.
		 */
		public final void bindTableItems(List<Member> itemList) {
			TableLayout layout = activity.findViewById(R.id.sfa_report_edit_r_table);

			int visibility = View.GONE;
			if (itemList != null && itemList.size() != 0) {
				if (layout.getChildCount() != 0) {
					layout.removeAllViews();
				}

				for (int i = 0; i < itemList.size(); i++) {
					CheckBox item = new CheckBox(activity);
					item.setTextColor(-16777216);
					item.setText(itemList.get(i).getName());
					layout.addView(item);
				}

				if (itemList.size() > 0) {
					visibility = View.VISIBLE;
				}
			}

			setTableVisibility(visibility);
		}


		/**
		 * Wires the negotiation cancel button. It is shown only when the report header has a
		 * negotiation id and negotiationId is also non-empty.
		 */
		public final void bindNegotiationCancel(String negotiationId) {
			Button cancelButton = activity.findViewById(R.id.sfa_report_edit_negotiation_cancel);

			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					activity.hideKeyboard();
					// Reloading with an empty negotiation element clears the selected negotiation.
					// reloadNegotiation ends by showing this same button, so hiding it must come
					// after that call.
					reloadNegotiation("<negotiation/>");
					v.setVisibility(View.GONE);
				}
			});

			cancelButton.setVisibility((!report.getHeader().getNegotiationId().equals("") && !negotiationId.equals("")) ? View.VISIBLE : View.GONE);
		}


		/**
		 * The recipient table and its delete button always share one visibility.
		 */
		public final void setTableVisibility(int visibility) {
			TableLayout layout = activity.findViewById(R.id.sfa_report_edit_r_table);
			layout.setVisibility(visibility);

			Button button = activity.findViewById(R.id.sfa_report_edit_r_delete);
			button.setVisibility(visibility);
		}


		/**
		 * Marks the titles of required parts. Each header's id picks a title view, and its value
		 * decides through markTitle. Ids with no case, such as 5, 9 and 12, and ids that do not
		 * parse (-1) fall to the default branch and are skipped. The three contract and case
		 * titles at the end are always marked.
		 */
		public final void applyTitleStyles(List<Member> memos) {
			String texts = "";
			String items = "";
			int item = 0;

			for (Member memo : memos) {
				items = memo.getValue();
				item = BaseEditActivity.libCommon.parseIntOrDefault(memo.getId(), -1);

				int viewId = 0;

				switch (item) {
					case 1:
						viewId = R.id.sfa_report_edit_title_activity;
						break;
					case 2:
						viewId = R.id.sfa_report_edit_title_destination;
						break;
					case 3: {
						// When the customer part is not enabled, the customer-info title is marked
						// whatever the header value is, and continue skips markTitle for this
						// header.
						if (!this.report.getHeader().getCustomerEnabled().equalsIgnoreCase("true")) {
							TextView textView = activity.findViewById(R.id.sfa_report_edit_title_customerinfo);
							// common_essential_item is used as a format pattern with the current
							// title as its argument, and the result is parsed as HTML.
							texts = String.format(getText(R.string.common_essential_item).toString(), textView.getText().toString());
							// API 24 and later use the flag overload of Html.fromHtml; earlier
							// versions only have the single-argument form.
							if (android.os.Build.VERSION.SDK_INT >= 24) {
								textView.setText(Html.fromHtml(texts, Html.FROM_HTML_MODE_LEGACY));
							} else {
								textView.setText(Html.fromHtml(texts));
							}
							continue;
						} else {
							viewId = R.id.sfa_report_edit_title_customer;
						}
						break;
					}
					case 4:
						viewId = R.id.sfa_report_edit_title_evaluation;
						break;
					case 6:
						viewId = R.id.sfa_report_edit_title_report_area;
						break;
					case 7:
						viewId = R.id.sfa_report_edit_title_negotiation_area;
						break;
					case 8:
						viewId = R.id.sfa_report_edit_title_contract_area;
						break;
					case 10:
						viewId = R.id.sfa_report_edit_title_custcase_area;
						break;
					case 11:
						viewId = R.id.sfa_report_edit_title_todo_area;
						break;
					case 13:
						viewId = R.id.sfa_report_edit_title_fs_area;
						break;
					default:
						continue;
				}

				markTitle(viewId, items);
			}

			TextView titleView = activity.findViewById(R.id.sfa_report_edit_title_contractstatus);
			texts = String.format(SfaReportEdit.this.getText(R.string.common_essential_item).toString(), titleView.getText().toString());
			titleView.setText(Html.fromHtml(texts));

			titleView = activity.findViewById(R.id.sfa_report_edit_title_contractperiod);
			texts = String.format(SfaReportEdit.this.getText(R.string.common_essential_item).toString(), titleView.getText().toString());
			if (android.os.Build.VERSION.SDK_INT >= 24) {
				titleView.setText(Html.fromHtml(texts, Html.FROM_HTML_MODE_LEGACY));
			} else {
				titleView.setText(Html.fromHtml(texts));
			}

			titleView = activity.findViewById(R.id.sfa_report_edit_title_custcasesubject);
			texts = String.format(SfaReportEdit.this.getText(R.string.common_essential_item).toString(), titleView.getText().toString());
			if (android.os.Build.VERSION.SDK_INT >= 24) {
				titleView.setText(Html.fromHtml(texts, Html.FROM_HTML_MODE_LEGACY));
			} else {
				titleView.setText(Html.fromHtml(texts));
			}
		}


		/**
		 * Same open-or-collapsed logic as bindMemo, for the negotiation section: it is shown when
		 * either argument is "true".
		 */
		public final void bindNegotiationArea(String supported, String isNegotiation) {
			int visibility = View.GONE;

			if (isNegotiation.equals("true") || supported.equals("true")) {
				visibility = View.VISIBLE;
			}

			((LinearLayout) activity.findViewById(R.id.sfa_report_edit_negotiation_area)).setVisibility(visibility);

			if (visibility == View.GONE) {
				((ImageView) activity.findViewById(R.id.sfa_report_edit_icon_negotiation)).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.view_collapse));
			}

			((LinearLayout) activity.findViewById(R.id.sfa_report_edit_negotiation_bar)).setOnClickListener(new SectionToggleListener(R.id.sfa_report_edit_negotiation_area, R.id.sfa_report_edit_icon_negotiation, visibility));
		}


		/**
		 * Replaces the negotiation section with the one described by the given XML, from result 24
		 * or the empty element sent by the cancel button. The three layouts are cleared first
		 * because buildNegotiationItems, loadManagerList and createGoodsRows only append. Managers
		 * and goods are rebuilt only when their status is not 1.
		 */
		public final void reloadNegotiation(String negotiationId) {
			report.loadNegotiation(BaseEditActivity.libCommon, negotiationId);
			LinearLayout itemLayout = activity.findViewById(R.id.sfa_report_edit_negotiation_items_layout);
			LinearLayout managerLayout = activity.findViewById(R.id.sfa_report_edit_negotiation_manager_layout);
			LinearLayout goodsLayout = activity.findViewById(R.id.sfa_report_edit_negotiation_goods_layout);
			itemLayout.removeAllViews();
			managerLayout.removeAllViews();
			goodsLayout.removeAllViews();

			buildNegotiationItems();

			if (report.getManagerStatus() != 1) {
				loadManagerList(report.getManagers());
			}

			if (report.getGoodsStatus() != 1) {
				createGoodsRows(report.getGoods());
			}

			int visibility = View.VISIBLE;

			Button button = activity.findViewById(R.id.sfa_report_edit_negotiation_cancel);
			button.setVisibility(visibility);
		}


		/**
		 * Only "true" marks the title. Each call wraps the view's current text again, so marking
		 * the same view twice nests the marker.
		 */
		public final void markTitle(int viewId, String isRequired) {
			if (isRequired.equals("true")) {
				TextView textView = activity.findViewById(viewId);
				String texts = String.format(getText(R.string.common_essential_item).toString(), textView.getText().toString());

				if (android.os.Build.VERSION.SDK_INT >= 24) {
					textView.setText(Html.fromHtml(texts, Html.FROM_HTML_MODE_LEGACY));
				} else {
					textView.setText(Html.fromHtml(texts));
				}
			}
		}


		/**
		 * Used when the report ignores negotiations. It hides the warning and the items area and
		 * shows the given message, if any.
		 */
		public final void hideNegotiationWarning(String currentNegotiationId) {
			((TextView) activity.findViewById(R.id.sfa_report_edit_negotiation_warning)).setVisibility(View.GONE);
			((LinearLayout) activity.findViewById(R.id.sfa_report_edit_negotiation_items_area)).setVisibility(View.GONE);

			showNegotiationMessage(currentNegotiationId);
		}


		/**
		 * Stores the solution id in the report and sets the detail text. The solution cancel
		 * button is shown only for a non-empty id.
		 */
		public final void bindSolution(String id, String title) {
			report.setSolutionId(id);
			setSolutionText(title);

			((Button) activity.findViewById(R.id.sfa_report_edit_solution_cancel)).setVisibility(id.equals("") ? View.GONE : View.VISIBLE);
		}


		/**
		 * Recomputes one goods row from its quantity, standard price and sales price. Example with
		 * no price prefix or suffix: quantity "3", standard "800" and sales "1000" give total 3000
		 * shown as "3,000", and gross margin (1000 - 800) * 3 = 600 shown as "600". The rate is
		 * 600 / 3000 = 0.2000, times 100, shown as "20.00%".
		 */
		@SuppressLint("SetTextI18n")
		public final void updateGoodsRow(View row) {
			BigDecimal quantity = BigDecimal.ZERO;
			// Thousands separators are removed first because new BigDecimal does not accept them.
			// createGoodsRows also stores the quantity without commas.
			String quantityText = ((EditText) row.findViewById(R.id.sfa_report_edit_goods_list_quantity)).getText().toString().replace(",", "");
			if (!quantityText.equals("")) {
				try {
					quantity = new BigDecimal(quantityText);
				} catch (Exception ex) {
					// A value that does not parse is treated like an empty one, so the check below
					// blanks all three outputs instead of computing with zero.
					quantityText = "";
				}
			}

			BigDecimal standardPrice = BigDecimal.ZERO;
			String standardPriceText = ((TextView) row.findViewById(R.id.sfa_report_edit_goods_list_standardprice)).getText().toString();
			if (!standardPriceText.equals("")) {
				// The standard price is displayed with the report's prefix and suffix, so
				// getPriceValue removes them and the commas before parsing.
				standardPriceText = getPriceValue("standard_price", standardPriceText);

				try {
					standardPrice = new BigDecimal(standardPriceText);
				} catch (Exception ex) {
					standardPriceText = "";
				}
			}

			BigDecimal salesPrice = BigDecimal.ZERO;
			String salesPriceText = ((EditText) row.findViewById(R.id.sfa_report_edit_goods_list_salesprice)).getText().toString();
			if (!salesPriceText.equals("")) {
				try {
					salesPrice = new BigDecimal(salesPriceText);
				} catch (Exception ex) {
					salesPriceText = "";
				}
			}

			if (quantityText.equals("") || standardPriceText.equals("") || salesPriceText.equals("")) {
				((TextView) row.findViewById(R.id.sfa_report_edit_goods_list_totalprice)).setText("");
				((TextView) row.findViewById(R.id.sfa_report_edit_goods_list_grossmargin)).setText("");
				((TextView) row.findViewById(R.id.sfa_report_edit_goods_list_rate)).setText("");
			} else {
				// Groups thousands and shows at most two decimals without trailing zeros, e.g.
				// 1234.5 becomes "1,234.5".
				DecimalFormat formatter = new DecimalFormat("#,###.##;-#,###.##");

				BigDecimal totalPrice = quantity.multiply(salesPrice);
				((TextView) row.findViewById(R.id.sfa_report_edit_goods_list_totalprice)).setText(buildPriceText("total_price", formatter.format(totalPrice)));

				BigDecimal grossMargin = salesPrice.subtract(standardPrice).multiply(quantity);
				((TextView) row.findViewById(R.id.sfa_report_edit_goods_list_grossmargin)).setText(buildPriceText("gross_margin", formatter.format(grossMargin)));

				// This pattern always shows two decimals and at least one integer digit, e.g. 0.5
				// becomes "0.50".
				formatter = new DecimalFormat("#,##0.00;-#,##0.00");
				String marginRate = "0.00%";

				// signum ignores scale, so inputs like "0.0" do not reach the division
				if (quantity.signum() != 0 && salesPrice.signum() != 0) {
					// Divides to four decimals with rounding mode 4 (HALF_UP) before multiplying
					// by 100. A ratio of 1/3 becomes 0.3333 and then "33.33%". When quantity or
					// sales price is zero, the default "0.00%" is kept.
					marginRate = String.format("%s%%", formatter.format(grossMargin.divide(totalPrice, 4, 4).multiply(new BigDecimal("100"))));
				}

				((TextView) row.findViewById(R.id.sfa_report_edit_goods_list_rate)).setText(marginRate);
			}
		}


		/**
		 * Appends one view per negotiation form item, in item order, stopping at the first null
		 * item. Each view is tagged with its FormItem, which findItemViewByKey,
		 * findItemViewByGroup, buildNegotiationErrors and saveReport read back. The layout is not
		 * cleared here.
		 */
		public final void buildNegotiationItems() {
			LinearLayout layout = activity.findViewById(R.id.sfa_report_edit_negotiation_items_layout);
			LayoutInflater inflater = (LayoutInflater) SfaReportEdit.this.getSystemService("layout_inflater");

			int index = 0;
			int count = report.getItemCount();
			FormViewBuilder.FormItem formItem = null;

			while (index < count) {
				formItem = report.getItem(index);

				if (formItem == null) {
					break;
				}

				// Items of code 4 with group type 110 or 107 take their date from value2. An empty
				// value2 becomes the "not specified" text, and any other value becomes a
				// slash-separated date. Items of type 11 start empty.
				if ((formItem.getCode().equals("4") && formItem.getGroupType().equals("110")) || (formItem.getCode().equals("4") && formItem.getGroupType().equals("107"))) {
					String contractId = formItem.getValue2();
					formItem.setValue(contractId.equals("") ? SfaReportEdit.this.getString(R.string.common_notspecified) : itemsManager.toSlashDate(contractId));
				} else if (formItem.getItemType().equals("11")) {
					formItem.setValue("");
					formItem.setAltValue("");
				}

				// createItemView may return null for a combination it does not build. Such items
				// get no view and are skipped.
				View itemView = itemsManager.createItemView(inflater, formItem.getCode(), formItem.getGroupType(), formItem.getItemType(), formItem.getFormat(), formItem.getNote(), formItem.getRank());

				if (itemView != null) {
					itemsManager.bindValue(itemView, formItem, inflater);
					// The item's getNumberOf() becomes the display-order key that the custom-field
					// listeners send and that findItemViewByKey matches.
					bindCustomField(itemView, formItem.getCode(), formItem.getGroupType(), formItem.getItemType(), String.valueOf(formItem.getNumberOf()));
					itemView.setTag(formItem);
					layout.addView(itemView);
				}

				index++;
			}
		}


		public final void updateGoodsTotals() {
			// Sums the total-price and gross-margin columns of all goods rows into the negotiation
			// items of code 4 with group 106 and group 130. Each sum is computed only when its
			// item is on the form. Example: rows showing "3,000" and "1,500.5" give 4500.5,
			// written as "4500.5" because this format has no grouping.
			View totalPriceView = findItemViewByGroup("4", "106");
			View grossMarginView = findItemViewByGroup("4", "130");
			LinearLayout goodsLayout = SfaReportEdit.this.findViewById(R.id.sfa_report_edit_negotiation_goods_layout);
			BigDecimal totalPrice = BigDecimal.ZERO;
			BigDecimal grossMargin = BigDecimal.ZERO;
			String value = "";

			for (int i = 0; i < goodsLayout.getChildCount(); i++) {
				ConstraintLayout row = (ConstraintLayout) goodsLayout.getChildAt(i);
				// The amount is reset before each column is read, so a blank cell adds zero.
				BigDecimal amount = BigDecimal.ZERO;

				if (totalPriceView != null) {
					// The cell shows the value with the report's prefix, suffix and commas, which
					// getPriceValue removes before parsing.
					value = ((TextView) row.findViewById(R.id.sfa_report_edit_goods_list_totalprice)).getText().toString();
					if (!value.equals("")) {
						value = getPriceValue("total_price", value);
						amount = new BigDecimal(value);
					}

					totalPrice = totalPrice.add(amount);
				}

				if (grossMarginView != null) {
					amount = BigDecimal.ZERO;
					value = ((TextView) row.findViewById(R.id.sfa_report_edit_goods_list_grossmargin)).getText().toString();
					if (!value.equals("")) {
						value = getPriceValue("gross_margin", value);
						amount = new BigDecimal(value);
					}

					grossMargin = grossMargin.add(amount);
				}
			}

			DecimalFormat formatter = new DecimalFormat("###.##;-###.##");
			boolean focusApplied = false;

			if (totalPriceView != null) {
				EditText input = totalPriceView.findViewById(R.id.custom_value);
				input.setText(formatter.format(totalPrice));
				// The field is made focusable and focused with the cursor at its start. When both
				// items exist the total keeps the focus, because the margin requests it only while
				// focusApplied is false.
				input.setFocusableInTouchMode(true);
				input.requestFocus(View.FOCUS_UP);
				input.setSelection(0);
				focusApplied = true;
			}

			if (grossMarginView != null) {
				EditText input = grossMarginView.findViewById(R.id.custom_value);
				input.setText(formatter.format(grossMargin));
				input.setFocusableInTouchMode(true);

				if (!focusApplied) {
					input.requestFocus(View.FOCUS_UP);
				}

				input.setSelection(0);
			}
		}

  
    /**
     * Validates the contract part from spinner positions i (class), j (status) and k (payment),
     * plus the texts. When every value is zero or empty it returns "unuse", and saveReport leaves
     * the contract parameters out. Otherwise it returns the messages joined by newlines, or ""
     * when the part is valid.
     */
    public final String buildContractErrors(int i, int j, String s1, String s2, int k, String s3) {
		StringBuilder builder = new StringBuilder();
	  	if ((i == 0) && (j == 0) && (s1.equals("") ) && ( s2.equals("")) && (k == 0) && ( s3.equals(""))) {
	  		return "unuse";
		}
  		// Status position 0 counts as not chosen, so selecting the first status entry always
  		// produces a message.
  		if (j < 1) {
			builder.append("契約：契約状況を指定してください。");
		}
		if (s1.equals("")) {
	  		if (!builder.toString().equals("")) {
	  			builder.append("\n");
	  		}
	 		builder.append("契約：契約開始日を入力してください。");
	  	}
		if (s2.equals("")) {
	  		if (!builder.toString().equals("")) {
	  			builder.append("\n");
	  		}
	 		builder.append("契約：契約終了日を入力してください。");
			}
		
		  // The notice is checked with the report's required flag, type and limit for
		  // "notice_information".
		  String s4 = validateValue("契約：備考／特記事項",s3, report.getInputRequired("notice_information"), report.getInputType("notice_information"), report.getInputLimit("notice_information"));
		  if (!s4.equals("")) {
			  if (!builder.toString().equals("")) {
		  			builder.append("\n");
		  		}
	 		builder.append(s4);
		  }

		return builder.toString();
	}

  
    /**
     * Shows the message when it has text. An empty message hides the view and keeps its old text.
     */
    public final void showNegotiationMessage(String s) {
    	TextView day = (TextView) activity.findViewById(R.id.sfa_report_edit_negotiation_message);
    	int v = s.equals("") ? View.GONE : View.VISIBLE;
    	if (v == View.VISIBLE) {
    		day.setText(s);
    	}
    	day.setVisibility(v);
    }
 
    /**
	 * 業務報告の各パーツのレイアウトを並べる
	 *
	 * @param aParts
	 *            パーツのリスト
	 */
    @SuppressLint("InflateParams")
	public final void addPartsViews(List<Member> aParts) {
    	// Inflates the report parts in display order. For each position i the first part whose
    	// index equals i is used; a position with no part, or a part whose id has no case, adds
    	// nothing. applyTitleStyles later marks title views that live in these layouts, so this
    	// must run first, as initView does.
    	LinearLayout list = (LinearLayout) activity.findViewById(R.id.sfa_report_parts_layout);
    	LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	int limit = aParts.size();
    	
    	for (int i = 0; i < limit; i++) {
    		int layout = -1;
    		Member listItem = null;
    		boolean found = false;
    		for (int j = 0; j < limit; j++) {
    			listItem = aParts.get(j);
    			if (listItem.getIndex() == i) {
    				found = true;
    				break;
    			}
    		}
    		if (found) {
    			switch (BaseEditActivity.libCommon.parseIntOrDefault(listItem.getId(), -1)) {
    			case 1: // 活動内容
    				layout = R.layout.sfa_report_edit_parts_activity;
    				break;

    			case 4: // 評価
    				layout = R.layout.sfa_report_edit_parts_evaluation;
    				break;

    			case 2: // 連絡先
    				layout = R.layout.sfa_report_edit_parts_destination;
    				break;

    			case 3: // 顧客
    				layout = R.layout.sfa_report_edit_parts_customer;
    				break;

    			case 7: // 商談
    				layout = R.layout.sfa_report_edit_parts_negotiation;
    				break;
    				
    			case 6: // 業務報告
    				layout = R.layout.sfa_report_edit_parts_report;
    				break;
    		    case 10: // 課題／課題解決案
    		        layout = R.layout.sfa_report_edit_parts_custcase_solution;
    		        break;

    			case 8: // 契約
    				layout = R.layout.sfa_report_edit_parts_contract;
    				break;
    				
    			case 11: // ToDo
    				layout = R.layout.sfa_report_edit_parts_todo;
    				break;
    				
    			case 13: //次回予定
    				layout = R.layout.sfa_report_edit_parts_nextschedule;
    				break;
    			}
    			
            	// 対応するレイアウトを追加する
            	if (layout != -1) {
            		View root = inflater.inflate(layout, null);
            		list.addView(root);
            		list.invalidate();
            	}
    		}
    	}

		// 最後に余白を入れる。
		View root1 = inflater.inflate(R.layout.sfa_report_edit_parts_space, null);
		// The spacer is appended after all parts, even when none was inflated.
		list.addView(root1);
		list.invalidate();
    }

    
    
    /**
     * Returns "unuse" when subject, description and solution are all empty, and saveReport then
     * leaves the case parameters out. Otherwise each text is validated with the report's settings
     * for its key, and the messages are joined by newlines.
     */
    public final String buildIssueErrors(String s1, String s2, String s3) {
    	StringBuilder builder = new StringBuilder();
    	if ( s1.equals("") && s2.equals("") && s3.equals("")){
    		return "unuse";
    	}
		s1 = validateValue("課題／課題解決案：課題タイトル",s1, report.getInputRequired("custcase_subject"), report.getInputType("custcase_subject"), report.getInputLimit("custcase_subject"));
		builder.append(s1);
		s2 = validateValue("課題／課題解決案：課題内容", s2, report.getInputRequired("custcase_description"), report.getInputType("custcase_description"), report.getInputLimit("custcase_description"));
		if (!s2.equals("")) {
    		if (!builder.toString().equals("")) {
    			builder.append("\n");
    		}    		
			builder.append(s2);
		}
      String s4 = validateValue("課題／課題解決案：課題解決案",s3, report.getInputRequired("solution_detail"), report.getInputType("solution_detail"), report.getInputLimit("solution_detail"));
	  if (!s4.equals("")) {
		  if (!builder.toString().equals("")) {
			  builder.append("\n");
		  }
		  builder.append(s4);
	  }
    	return builder.toString();
	}


	/**
	 * 商談選択ボタンの処理をセットアップする。
	 */
	public final void setupNegotiationButton() {
		// Wires the negotiation select button, which is shown only once the report has a customer
		// id. It opens the picker with request 24.
		Button negotSelect = (Button) activity.findViewById(R.id.sfa_report_edit_negotiation_select);
		negotSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ReportEditState.getActivity(ReportEditState.this).hideKeyboard();
				Intent intent = new Intent(SfaReportEdit.this, SfaCmnSelectEntityActivity.class);

				intent.putExtra("CustomerId", report.getSfaReport().getCustomerId());
				intent.putExtra("CustomerName", report.getSfaReport().getCustomerName());
				intent.putExtra("SelectType", 6);
				intent.putExtra("SingleSelect", true);
				intent.putExtra("IconResource", R.drawable.icon_sfa_report);
				// A non-empty customer key narrows negotiationResult to the current customer
				// before it is sent as the filter.
				if (report.getSfaReport().getCustomerKey().length() > 0) {
					String customerId = report.getSfaReport().getCustomerId();
					String customerName = report.getSfaReport().getCustomerName();
					SfaReportEdit.this.negotiationResult.setSecondaryName("");
					SfaReportEdit.this.negotiationResult.clearCustomers();
					if ((customerId != null) && !customerId.equals("")) {
						SfaReportEdit.this.negotiationResult.addCustomer("0", customerId, customerName);
					}
				}
				intent.putExtra("Filter", SfaReportEdit.this.negotiationResult);
				BaseEditActivity.libCommon.startActivityForResultChecked(ReportEditState.getActivity(ReportEditState.this), intent,
						RESULTCODE_SELECT_CUSTOMER, true);
			}
		});

		negotSelect.setVisibility(report.getSfaReport().getCustomerId().equals("") ? View.GONE : View.VISIBLE);
	}

	
    /**
     * Todoアイテムを追加する。編集中の行があればその行を更新する。
     *
     * @param aId ID
     * @param aName タスク名
     * @param aLimit 期限
     * @param aLimitFlag 期限なしの場合は "true"
     * @param aDetail 詳細
     * @param aBody 本文
     */
    @SuppressLint("InflateParams")
	public final void addTodoItem(String aId, String aName, String aLimit, String aLimitFlag,
    		String aDetail, String aBody) {
		View rowView;
    	LinearLayout list = (LinearLayout) activity.findViewById(R.id.sfa_report_edit_todo_layout);
    	list.setVisibility(View.VISIBLE);
    	
    	if (contractAreaView != null) {
    		rowView = contractAreaView;
    	}
    	else {
    		// The inflater comes from the outer activity; the row is inflated without a parent and
    		// attached to the list further down.
    		rowView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
    				.inflate(R.layout.sfa_report_edit_todo_list, null);
    	}
    	
    	TodoItem item = new TodoItem();
    	item.id    = aId;
    	item.name  = aName;
    	item.limit = aLimit;
    	// Any value other than "true", including "", counts as having a deadline.
    	item.limitFlag = aLimitFlag.equals("true") ? "1" : "0";
    	item.rank = aDetail;
        item.body = aBody;
    	rowView.setTag(item);

    	// タスク名
    	TextView textView = (TextView)rowView.findViewById(R.id.sfa_report_edit_todo_list_title);
    	textView.setText(aName);
    
		// 期限
    	String noLimit = getString(R.string.sfa_report_no_limit);
    	String limit;
		if (aLimitFlag.equals("true")) {
			limit = noLimit;
		}
		else {
			// With a deadline, the limit date is shown with "/" separators; otherwise the no-limit
			// text is shown.
			limit = BaseEditActivity.libCommon.insertSeparators(aLimit, "/", "/", null, null, null, null);
		}

    	textView = (TextView)rowView.findViewById(R.id.sfa_report_edit_todo_list_limit);
    	textView.setText(limit);
    	
    	// The pending row is released here, so the next result without an edit click appends a new
    	// row.
    	if (contractAreaView != null) {
    		contractAreaView = null;
    	}
    	else {
	    	list.addView(rowView);
	    	//ボタンの設定
	    	Button button = (Button)rowView.findViewById(R.id.sfa_report_edit_todo_list_edit);
	        button.setOnClickListener(new TodoEditListener(rowView));
	        button = (Button)rowView.findViewById(R.id.sfa_report_edit_todo_list_cancel);
	        button.setOnClickListener(new TodoCancelListener(rowView));
    	}
    	
      	list.invalidate();
      	
      	//5件以上はToDo追加を閉じる。
      	if (list.getChildCount() >= 5) {
			//ToDoの登録ボタンを非表示にする。
	    	Button button = (Button) activity.findViewById(R.id.sfa_report_edit_todo_select);
	    	button.setVisibility(View.GONE);
      	}
    }

	
  /**
	 * 商談パーツの入力内容をチェックし、エラーメッセージを返す。
	 * 何も入力されていない場合は "unuse" を返す。
	 */
	public final String buildNegotiationErrors() {
		// Validates the negotiation part and reports whether it is used. Each item view's input is
		// read into its FormItem, which saveReport later turns into parameters, so this must run
		// before those are built. The part counts as used when any item has a value or any manager
		// or goods row has a name; otherwise "unuse" is returned even if messages were collected.
		StringBuilder builder = new StringBuilder();
		boolean filled = false;

		// Messages left from an earlier save attempt are cleared before the items are validated
		// again.
		this.itemsManager.clearMessages();
		LinearLayout list = (LinearLayout) SfaReportEdit.this.findViewById(R.id.sfa_report_edit_negotiation_items_layout);
		for (int i = 0; i < list.getChildCount(); i++) {
			View root = list.getChildAt(i);
			FormViewBuilder.FormItem item = (FormViewBuilder.FormItem) root.getTag();
			this.itemsManager.readValue(root, item);
			if (!filled) {
				// Once filled is true, hasValue is no longer asked, but readValue and validateItem
				// still run for every item.
				filled = this.itemsManager.hasValue(root, item.getItemType());
			}
			this.itemsManager.validateItem(item, "商談");
		}
		builder.append(this.itemsManager.getMessages());

		LinearLayout manager = (LinearLayout) SfaReportEdit.this.findViewById(R.id.sfa_report_edit_negotiation_manager_layout);
		for (int i = 0; i < manager.getChildCount(); i++) {
			ConstraintLayout root = (ConstraintLayout) manager.getChildAt(i);
			TextView textView = (TextView) root.findViewById(R.id.sfa_report_edit_manager_list_name);
			String value = textView.getText().toString();
			if (!value.equals("")) {
				filled = true;
			}
		}
		list = (LinearLayout) activity.findViewById(R.id.sfa_report_edit_negotiation_goods_layout);
		for (int i = 0; i < list.getChildCount(); i++) {
			ConstraintLayout root = (ConstraintLayout) list.getChildAt(i);
			TextView gname = (TextView) root.findViewById(R.id.sfa_report_edit_goods_list_name);
			String value = gname.getText().toString();
			if (!value.equals("")) {
				filled = true;
			}
			EditText quantityview = (EditText) root.findViewById(R.id.sfa_report_edit_goods_list_quantity);
			value = quantityview.getText().toString();
			// Rows are numbered from 1 in the messages, following their order in the goods layout.
			String label = (i + 1) + "番目の商品の数量";
			String msg = XmlParser.formatHalfWidthError(label, value, report.getTodoFlag());
			if (!msg.equals("")) {
				if (!builder.toString().equals("")) {
					builder.append("\n");
				}
				builder.append(msg);
			}

			EditText priceview = (EditText) root.findViewById(R.id.sfa_report_edit_goods_list_salesprice);
			value = priceview.getText().toString();
			label = (i + 1) + "番目の商品の販売価格";
			msg = XmlParser.formatHalfWidthError(label, value, report.getStandardPriceLabel());
			if (!msg.equals("")) {
				if (!builder.toString().equals("")) {
					builder.append("\n");
				}
				builder.append(msg);
			}
		}

		return filled ? builder.toString() : "unuse";
	}

	 /**
	  * Fills the project-member department spinner. aHint picks the row only when aValue is empty.
	  * The position found in aList is reused as an index into report.getDepartments(); initView
	  * passes that same list as aList.
	  */
	 public final void setupDepartmentSpinner(List<Member> aList, String aValue, String aHint) {
	      Spinner spinner = (Spinner) activity.findViewById(R.id.sfa_report_edit_ps_department);
	      ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item);
	      adapter.setDropDownViewResource(R.layout.common_dropdown_item);
	      
	      String current = (aValue.equals("") ? aHint : aValue);
	      int selected = 0;
	      for (int i = 0; i < aList.size(); i++) {
	          String id = aList.get(i).getId();
	          if (id.equals(current)) {
	              selected = i;
	          }
	          adapter.add(aList.get(i).getName());
	      }
	      spinner.setAdapter(adapter);
	      spinner.setSelection(selected);  
	      
	      if (aValue.equals("")) {
	          this.projectId = "";
	          this.projectName = "";  
	      }
	      else {
	          // The selected index from aList is applied to report.getDepartments(), so both lists must
	          // hold the members in the same order. When aValue is empty, the project is cleared
	          // even though aHint may have picked a row.
	          this.projectId = report.getDepartments().get(selected).getId();
	          this.projectName = report.getDepartments().get(selected).getName(); 
	      }
	      
	      // The first callback only sets initialized, so the selection made while loading keeps
	      // the saved members. Later selections clear the member entries, redraw from an empty
	      // RecordHolder and take the project from getDepartments() at the new position.
	      itemSelectedListener = new AdapterView.OnItemSelectedListener() {
	          public boolean initialized = false;
	          
	          @Override
	          public void onItemSelected(AdapterView<?> aParent, View aView, int aPosition, long aId) {
	              if (initialized == false) {
	                  initialized = true;
	              }
	              else {
	                  List<Member> entries = report.getSfaReport().getEntries();
	                  if (entries != null) {
		                  entries.clear();
		                  RecordHolder columns = new RecordHolder();
		                  applyPsMembers(columns);
	                  }
	                  ReportEditState.setProjectId(ReportEditState.this,
	                		  report.getDepartments().get(aPosition).getId());
	                  ReportEditState.setProjectName(ReportEditState.this,
	                		  report.getDepartments().get(aPosition).getName());
	              }
	          }
	          
	          @Override
	          public void onNothingSelected(AdapterView<?> aParent) {
	              // 何もしない
	          }
	      };
	      spinner.setOnItemSelectedListener(itemSelectedListener); 
	}

	  /**
	   * Fills an empty project id and name, first from the report's default project and then from
	   * the report's own project, and keeps the result in this state. It then opens the member
	   * picker with request 22, sending each current entry with "Entry" set to "true".
	   */
	  public final void openProjectSelect() {
	      this.projectId = (projectId.equals("")
	          ? report.getDftProjectId()
	              : projectId);
	      this.projectId = (projectId.equals("")
	          ? report.getSfaReport().getProjectId()
	              : projectId);
	      this.projectName = (projectName.equals("")
	          ? report.getDftProjectName()
	              : projectName);
	      this.projectName = (projectName.equals("")
	          ? report.getSfaReport().getProjectName()
	              : projectName);

	      RecordHolder columns = new RecordHolder();
	      int entryCount = report.getSfaReport().getEntryCount();
	      for (int i = 0; i < entryCount; i++) {
	          Map<String, String> entry = new HashMap<String, String>();
	          String userId = report.getSfaReport().getEntries().get(i).getId();
	          String name = report.getSfaReport().getEntries().get(i).getName();
	          entry.put("UserId", userId);
	          entry.put("Name", name);
	          entry.put("Entry", "true");
	          columns.addRecord(entry);
	      }
	      Intent intent = new Intent(SfaReportEdit.this, SfaReportSelectPsMember.class);
	      intent.putExtra("EntryList", columns);
	      intent.putExtra("ProjectId", projectId);
	      intent.putExtra("ProjectName", projectName);
	      BaseEditActivity.libCommon.startActivityForResultChecked(activity, intent, RESULTCODE_PARTICIPATE_PS_MEMBER, true);
	  }

	  
	  /**
	   * Returns whether report.getTypes() holds a member with the given id. fillForm uses a false
	   * result to fall back to the first type.
	   */
	  public final boolean containsUser(String aUserId) {
	      boolean found = false;
	      List<Member> types = report.getTypes();
	      int count = types.size();
	      for (int i = 0; i < count; i++) {
	          String type = types.get(i).getId();
	          if (type.equals(aUserId)) {
	              found = true;
	              break;
	          }
	      }
	      return found;
	  }

	  
	  public final void setupPsDeleteButton() {
	        Button cmdDelete = (Button) activity.findViewById(R.id.sfa_report_edit_ps_delete);
	        cmdDelete.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View arg0) {
	                ReportEditState.getActivity(ReportEditState.this).hideKeyboard(); // キーボードを隠す
	                List<Member> entries = report.getSfaReport().getEntries();
	                List<Member> newEntries = new ArrayList<Member>();
	                TableLayout tableLayout = (TableLayout) ReportEditState.getActivity(ReportEditState.this)
	                		.findViewById(R.id.sfa_report_edit_ps_table);
	                
	                // The table leaves out the current user, so that entry has no checkbox and is
	                // kept. The other entries map to the table children in order. Unchecked entries
	                // are kept and checked ones are removed.
	                int row = 0;
	                for (int i = 0; i < entries.size(); i++) {
	                    if (entries.get(i).getId().equals(report.getUserId())) {
	                    	newEntries.add(entries.get(i));
	                    	continue;
	                    }
	                    CheckBox checkBox = (CheckBox)tableLayout.getChildAt(row++);
	                    if (checkBox.isChecked() == false) {
	                    	newEntries.add(entries.get(i));
	                    }
	                }
	                // The kept entries replace the list and the table is redrawn from them. The
	                // table is hidden when none remain.
	                report.getSfaReport().setEntries(newEntries);
	                setPsTable(
	                		report.getSfaReport().getEntries());
	                if (newEntries.size() == 0) {
	                    setPsTableVisible(View.GONE);
	                }
	            }
	        });
	    }

	  /**
	   * Sends the current recipients, each with "Entry" "true", and the recipient department to
	   * the recipient picker with request 23.
	   */
	  public final void openRMemberSelect() {
	        RecordHolder columns = new RecordHolder();
	        int count = report.getSfaReport().getRMemberCount();
	        for (int i = 0; i < count; i++) {
	            Map<String, String> entry = new HashMap<String, String>();
	            String id = report.getSfaReport().getRMembers().get(i).getId();
	            String name = report.getSfaReport().getRMembers().get(i).getName();
	            entry.put("UserId", id);
	            entry.put("Name", name);
	            entry.put("Entry", "true");
	            columns.addRecord(entry);
	        }
	        Intent intent = new Intent(SfaReportEdit.this, SfaReportSelectRMember.class);
	        intent.putExtra("EntryList", columns);
	        intent.putExtra("ProjectId", departmentId);
	        intent.putExtra("ProjectName", departmentName);
	        BaseEditActivity.libCommon.startActivityForResultChecked(activity, intent, RESULTCODE_R_MEMBER, true);
	    }


        // Returns the error message for the value, or an empty string when it is valid.
        public final String validateValue(String label, String value, String required, String type, String limit) {
            StringBuilder builder = new StringBuilder();
            // An empty value gets at most the required message. The length and format checks apply
            // only to non-empty values.
            if (value.equals("")) {
                if (required.equals("true")) {
                    builder.append(label);
                    builder.append("\u3092\u5165\u529b\u3057\u3066\u304f\u3060\u3055\u3044\u3002");
                }
                return builder.toString();
            }
            // A limit that is not a plain integer, such as a "min,max" pair, leaves maxLength at
            // -1 and skips the length check. Example: limit "20" with a 21-character value gives
            // the length message.
            int maxLength = -1;
            try {
                maxLength = Integer.parseInt(limit);
            } catch (NumberFormatException e) {}
            if (maxLength != -1 && value.length() > maxLength) {
                builder.append(label);
                builder.append("\u3092");
                builder.append(limit);
                builder.append("\u6587\u5b57\u4ee5\u5185\u3067\u5165\u529b\u3057\u3066\u304f\u3060\u3055\u3044\u3002");
            }
            String regex;
            // When the type is "number" but the limit has no comma, the break inside the if is
            // never reached. Control falls into default, so no format check is done.
            switch (type) {
                case "mail_address":
                    regex = "^([a-zA-Z0-9])+([a-zA-Z0-9._\\-])*@([a-zA-Z0-9_\\-])+([a-zA-Z0-9._\\-]+)+$";
                    break;
                case "number":
                    {
                        // The limit holds a "min,max" range of digits.
                        int indexOf = limit.indexOf(",");
                        if (indexOf != -1) {
                            String max = limit.substring(0, indexOf);
                            String min = limit.substring(indexOf + 1, limit.length());
                            int first = BaseEditActivity.libCommon.parseIntOrDefault(max, 0);
                            int second = BaseEditActivity.libCommon.parseIntOrDefault(min, 0);
                            // The two parts are swapped so the smaller one is the repetition
                            // minimum. Limit "10,1" and limit "1,10" both give "^[0-9,.]{1,10}",
                            // which allows 1 to 10 digits, commas or dots.
                            if (first < second) {
                                max = String.valueOf(second);
                                min = String.valueOf(first);
                            }
                            regex = "^[0-9,.]{" + min + "," + max + "}";
                            break;
                        }
                    }
                default:
                    regex = "";
                    break;
                case "phone_number":
                    regex = "(0|\\(0|\uff080|\uff10|\\(\uff10|\uff08\uff10)((\\d|[\uff10-\uff19]){1,4})([-\u30fc\u2015\uff0d\u2010\\r \u3000\\t\\f)(\uff09\uff08])*((\\d|[\uff10-\uff19]){1,4})([-\u30fc\u2015\uff0d\u2010\\r \u3000\\t\\f)(\uff09\uff08])*((\\d|[\uff10-\uff19]){2,4})";
                    break;
                // Example: "123-4567" and "1234567" both match: one to five digits, an optional
                // hyphen or space, then one to five digits.
                case "zip_code":
                    regex = "^[0-9]{1,5}[- ]?[0-9]{1,5}$";
                    break;
                case "kana":
                    regex = "^[\\u3040-\\u309F]+$";
                    break;
            }
            // matches() tests the whole value, so each pattern must cover all of it. An empty
            // regex, used for unknown types, skips the format check.
            if (!regex.equals("") && !Pattern.compile(regex).matcher(value).matches()) {
                if (!builder.toString().equals("")) {
                    builder.append("\n");
                }
                builder.append(label);
                builder.append("\u306f\u4f7f\u7528\u4e0d\u53ef\u306a\u6587\u5b57\u304c\u6307\u5b9a\u3055\u308c\u3066\u3044\u308b\u304b\u3001\u5165\u529b\u5f62\u5f0f\u304c\u9593\u9055\u3048\u3066\u3044\u307e\u3059\u3002");
            }
            return builder.toString();
        }


        public final void refreshPsMembers() {
            // The whole-members checkbox sets this first visibility, but setPsTable sets it again
            // from the member list, so that later call decides the final state.
            setPsTableVisible(((CheckBox) activity.findViewById(R.id.sfa_report_edit_ps_whole)).isChecked() ? 8 : 0);
            setPsTable(report.getSfaReport().getPsMembers());
        }


        /**
         * Switches the report to another customer, or clears the customer when customerId is "".
         * The negotiation and goods picker filters are narrowed to the new customer and the
         * manager is cleared. The negotiation items are rebuilt from the current report, and the
         * contract fields are reset to empty.
         */
        public final void changeCustomer(String customerId, String customerName) {
            SfaReportEdit.this.negotiationResult.setSecondaryName("");
            SfaReportEdit.this.negotiationResult.clearCustomers();
            if (customerId != null && !customerId.equals("")) {
                SfaReportEdit.this.negotiationResult.addCustomer("0", customerId, customerName);
            }
            SfaReportEdit.this.goodsResult.setSecondaryName("");
            SfaReportEdit.this.goodsResult.clearCustomers();
            if (customerId != null && !customerId.equals("")) {
                SfaReportEdit.this.goodsResult.addCustomer("0", customerId, customerName);
            }
            // The manager is cleared whenever the customer changes through this method.
            report.getSfaReport().setManagerId("");
            report.getSfaReport().setManagerName("");
            report.getSfaReport().setCustomerId(customerId);
            report.getSfaReport().setCustomerName(customerName);
            int visibility;
            if (customerId.equals("")) {
                visibility = 8;
            } else {
                visibility = 0;
            }
            setManagerLabel("");
            setCustomerName(customerName);
            setManagerCancelVisibility(8);
            setCustomerCancelVisibility(visibility);
            setManagerEditLabel("");
            setCustomerEditLabel(customerId);
            ((Button) activity.findViewById(R.id.sfa_report_edit_negotiation_select)).setVisibility(visibility);
            ((Button) activity.findViewById(R.id.sfa_report_edit_contract_select)).setVisibility(visibility);
            // Only clearing hides the two cancel buttons. Choosing a customer leaves their
            // visibility as it was.
            if (customerId.equals("")) {
                ((Button) activity.findViewById(R.id.sfa_report_edit_negotiation_cancel)).setVisibility(View.GONE);
                ((Button) activity.findViewById(R.id.sfa_report_edit_contract_cancel)).setVisibility(View.GONE);
            }
            ((LinearLayout) activity.findViewById(R.id.sfa_report_edit_negotiation_items_layout)).removeAllViews();
            buildNegotiationItems();
            fillContract("", "", "", "", "", "", "");
        }


        public final void setupBackButton() {
            ((Button) activity.findViewById(R.id.sfa_report_edit_back)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.hideKeyboard();
                    // The caller receives the RESULT_CANCELED preset in the constructor.
                    activity.finish();
                }
            });
        }


        public final void setupPsSelectButton() {
            ((Button) activity.findViewById(R.id.sfa_report_edit_ps_select)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.hideKeyboard();
                    openProjectSelect();
                }
            });
        }


        /**
         * Fills the custom field whose display-order key is key with the picked id and display
         * text. It does nothing when no item matches. The reject button is shown only for a
         * non-empty id.
         */
        public final void setCustomValue(String id, String value, String key) {
            View view = findItemViewByKey(key);
            if (view != null) {
                FormViewBuilder.FormItem item = (FormViewBuilder.FormItem) view.getTag();
                item.setValue(id);
                item.setAltValue(value);
                ((TextView) view.findViewById(R.id.custom_value)).setText(value);
                ((Button) view.findViewById(R.id.custom_customer_reject)).setVisibility(id.equals("") ? 8 : 0);
            }
        }


        public final void setupCompleteButton() {
            ((Button) activity.findViewById(R.id.sfa_report_edit_complete)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.hideKeyboard();
                    // Status "1" is the complete save; the draft button sends "0" and the
                    // temporary button "2".
                    saveReport("1");
                }
            });
        }


        public final void setupPsWholeCheckBox(Member item) {
            // A null item or an empty entry leaves the box unchecked. Otherwise
            // Boolean.parseBoolean decides, so only "true", in any letter case, checks it.
            boolean checked = item != null && !item.getEntry().equals("") ? Boolean.parseBoolean(item.getEntry()) : false;
            CheckBox box = (CheckBox) SfaReportEdit.this.findViewById(R.id.sfa_report_edit_ps_whole);
            // The listener is set before setChecked, so a setChecked(true) that changes the state
            // already runs it: the members are cleared and the table and select button are hidden.
            // Unchecking only shows the select button again. CompoundButton calls the listener
            // only on a real change of state.
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public Button selectButton = (Button) SfaReportEdit.this.findViewById(R.id.sfa_report_edit_ps_select);

                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    int visibility = 8;
                    if (isChecked) {
                        setPsTableVisible(8);
                        report.getSfaReport().clearPsMembers();
                        SfaReportEdit.ReportEditState state = SfaReportEdit.ReportEditState.this;
                        setPsTable(
                                state.report.getSfaReport().getPsMembers());
                    }
                    // visibility is never changed from 8, so the select button is hidden while the
                    // box is checked and shown otherwise.
                    selectButton.setVisibility(!isChecked ? 0 : visibility);
                }
            });
            box.setChecked(checked);
        }


        public final void updateEndDateTime() {
            // Keeps the duration and moves the end. calcEndDateTime returns 10 for a changed date
            // plus 1 for a changed time, so /10 and %10 split it into the two colour flags.
            // Example: 11 highlights both end buttons.
            int changed = calcEndDateTime();
            endDateButton.setText(String.format(Locale.getDefault(), "%04d/%02d/%02d", Integer.valueOf(endYear),
                    Integer.valueOf(endMonth), Integer.valueOf(endDay)));
            endTimeButton.setText(String.format(Locale.getDefault(), "%02d:%02d", Integer.valueOf(endHour),
                    Integer.valueOf(endMinute)));
            setDateTabColors(changed / 10 != 0, changed % 10 != 0);
        }


        public final void setupDraftButton() {
            Button button = (Button) activity.findViewById(R.id.sfa_report_edit_draft);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.hideKeyboard();
                    saveReport("0");
                }
            });
            // Reports with status 1 or 2 cannot be saved as a draft again from this screen.
            int status = report.getSfaReport().getStatus();
            if (status == 1 || status == 2) {
                button.setVisibility(View.GONE);
            }
        }


        /**
         * Fills the recipient department spinner. The listener is attached before the adapter. Its
         * first callback keeps the recipients, but every callback, the first one included, copies
         * the department id and name from report.getDepartments() at the selected position.
         */
        public final void setupDepartmentSpinner(List<Member> list, String selectedId) {
            Spinner spinner = (Spinner) activity.findViewById(R.id.sfa_report_edit_r_department);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                // The first selection comes from the initial setSelection and keeps the recipients.
                public boolean initialized = false;

                @Override
                public void onItemSelected(AdapterView<?> view, View itemView, int position, long id) {
                    if (!initialized) {
                        initialized = true;
                    } else {
                        List<Member> recipients = report.getSfaReport().getRecipients();
                        if (recipients != null) {
                            recipients.clear();
                            RecordHolder records = new RecordHolder();
                            loadPsUsers(records);
                        }
                    }
                    SfaReportEdit.ReportEditState state = SfaReportEdit.ReportEditState.this;
                    ReportEditState.setDepartmentId(state,
                            state.report.getDepartments().get(position).getId());
                    SfaReportEdit.ReportEditState state1 = SfaReportEdit.ReportEditState.this;
                    ReportEditState.setDepartmentName(state1,
                            state1.report.getDepartments().get(position).getName());
                }

                @Override
                public void onNothingSelected(AdapterView<?> view) {}
            });
            ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(R.layout.common_dropdown_item);
            int selection = 0;
            for (int i = 0; i < list.size(); i++) {
                String id = list.get(i).getId();
                String name = list.get(i).getName();
                if (id.equals(selectedId)) {
                    selection = i;
                }
                adapter.add(name);
            }
            spinner.setAdapter(adapter);
            spinner.setSelection(selection);
            // The selection found in list is used as an index into report.getDepartments();
            // initView passes that same list.
            departmentId = report.getDepartments().get(selection).getId();
            departmentName = report.getDepartments().get(selection).getName();
        }


        // dateTime is "yyyyMMddHHmm"; the hour and minute from it are used when the given ones are negative.
        public final void setEndDateTime(String dateTime, int hour, int minute) {
            endYear = Integer.parseInt(dateTime.substring(0, 4));
            endMonth = Integer.parseInt(dateTime.substring(4, 6));
            endDay = Integer.parseInt(dateTime.substring(6, 8));
            // setupEndDateTime and setScheduleMode pass 9 and 0 with today's date, so an
            // eight-character date is enough there. With negative values the string must also hold
            // HHmm at positions 8 to 12.
            if (hour >= 0 && minute >= 0) {
                endHour = hour;
                endMinute = minute;
            } else {
                endHour = Integer.parseInt(dateTime.substring(8, 10));
                endMinute = Integer.parseInt(dateTime.substring(10, 12));
            }
            endDateButton.setText(String.format(Locale.getDefault(), "%04d/%02d/%02d", Integer.valueOf(endYear),
                    Integer.valueOf(endMonth), Integer.valueOf(endDay)));
            endTimeButton.setText(String.format(Locale.getDefault(), "%02d:%02d", Integer.valueOf(endHour),
                    Integer.valueOf(endMinute)));
        }


        public final void setupTemporaryButton() {
            Button button = (Button) activity.findViewById(R.id.sfa_report_edit_temporary);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.hideKeyboard();
                    saveReport("2");
                }
            });
            // Only status 1 hides the temporary button, while the draft button is hidden for
            // status 2 as well.
            if (report.getSfaReport().getStatus() == 1) {
                button.setVisibility(View.GONE);
            }
        }


        public final void setupRecipientDeleteButton() {
            ((Button) activity.findViewById(R.id.sfa_report_edit_r_delete)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.hideKeyboard();
                    List<Member> list = report.getSfaReport().getRecipients();
                    List<Member> remaining = new ArrayList<>();
                    TableLayout layout = (TableLayout) activity
                            .findViewById(R.id.sfa_report_edit_r_table);
                    // Checkbox i is taken to be recipient i, as bindTableItems builds them.
                    // Checked rows are dropped and the rest are kept in order.
                    for (int i = 0; i < list.size(); i++) {
                        if (!((CheckBox) layout.getChildAt(i)).isChecked()) {
                            remaining.add(list.get(i));
                        }
                    }
                    report.getSfaReport()
                            .setRecipients(remaining);
                    SfaReportEdit.ReportEditState state = SfaReportEdit.ReportEditState.this;
                    bindTableItems(
                            state.report.getSfaReport().getRecipients());
                    if (remaining.size() == 0) {
                        setTableVisibility(8);
                    }
                }
            });
        }


        public final void updateEndDateTimeDisplay() {
            // Same steps as updateEndDateTime. The start time picker calls this one and the start
            // date picker calls the other.
            int changed = calcEndDateTime();
            endDateButton.setText(String.format(Locale.getDefault(), "%04d/%02d/%02d", Integer.valueOf(endYear),
                    Integer.valueOf(endMonth), Integer.valueOf(endDay)));
            endTimeButton.setText(String.format(Locale.getDefault(), "%02d:%02d", Integer.valueOf(endHour),
                    Integer.valueOf(endMinute)));
            setDateTabColors(changed / 10 != 0, changed % 10 != 0);
        }


        /**
         * Returns the number inside a price text shown with the report's prefix and suffix for the
         * given type, without commas. Example with prefix "P" and suffix "S": "P1,200S" gives
         * "1200". An unknown type removes commas only, and empty text returns "".
         */
        public final String getPriceValue(String type, String text) {
            String prefix = "";
            if (!text.equals("")) {
                String suffix;
                switch (type) {
                    case "standard_price":
                        prefix = report.getStandardPricePrefix();
                        suffix = report.getStandardPriceSuffix();
                        break;
                    case "total_price":
                        prefix = report.getTotalPricePrefix();
                        suffix = report.getTotalPriceSuffix();
                        break;
                    case "gross_margin":
                        prefix = report.getGrossMarginPrefix();
                        suffix = report.getGrossMarginSuffix();
                        break;
                    case "sales_price":
                        prefix = report.getSalesPricePrefix();
                        suffix = report.getSalesPriceSuffix();
                        break;
                    default:
                        suffix = "";
                        break;
                }
                prefix = stripAffixes(text, prefix, suffix);
            }
            // The variable prefix is reused to hold the result.
            return prefix;
        }


        public final void initRecipients() {
            bindTableItems(report.getSfaReport().getRecipients());
            if (report.getSfaReport().getRecipientCount() == 0) {
                setTableVisibility(8);
            }
        }


        // Sets the end date and time to the start plus the duration.
        // Returns 10 when the date changed plus 1 when the time changed.
        public final int calcEndDateTime() {
            // Example: a start at 23:30 with a one-hour duration ends at 00:30 on the next day.
            // Both the date and the time then differ from the previous end, and the result is 11.
            Calendar instance = Calendar.getInstance();
            instance.set(startYear, startMonth - 1, startDay, startHour, startMinute);
            long endMillis = instance.getTimeInMillis() + durationMillis;
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(endMillis);
            int prevYear = endYear;
            int prevMonth = endMonth;
            int prevDay = endDay;
            int prevHour = endHour;
            int prevMinute = endMinute;
            endYear = calendar.get(Calendar.YEAR);
            endMonth = calendar.get(Calendar.MONTH) + 1;
            endDay = calendar.get(Calendar.DAY_OF_MONTH);
            endHour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = endMinute = calendar.get(Calendar.MINUTE);
            int flags;
            if (endYear == prevYear && endMonth == prevMonth && endDay == prevDay) {
                flags = 0;
            } else {
                flags = 10;
            }
            return endHour != prevHour || minute != prevMinute ? flags + 1 : flags;
        }


        // Removes the prefix, the suffix and the thousands separators from the text.
        public final String stripAffixes(String text, String prefix, String suffix) {
            // Cuts by length only: the first prefix.length() and last suffix.length() characters
            // are removed without checking that they equal prefix and suffix. The text must be at
            // least as long as both together.
            int length = prefix.length();
            int length1 = suffix.length();
            String rest = text.substring(length);
            return rest.substring(0, rest.length() - length1).replace(",", "");
        }


        public final void setupRecipientSelectButton() {
            ((Button) activity.findViewById(R.id.sfa_report_edit_r_select)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.hideKeyboard();
                    openRMemberSelect();
                }
            });
        }


        /**
         * Sets manager and customer together, for results 11 and 21. Like changeCustomer it
         * narrows the negotiation and goods filters, but it keeps the negotiation items and the
         * contract as they are. managerId and customerId must not be null, because the two
         * edit-label setters call equals on them.
         */
        public final void setManagerAndCustomer(String managerId, String managerName, String customerId, String customerName) {
            SfaReportEdit.this.negotiationResult.setSecondaryName("");
            SfaReportEdit.this.negotiationResult.clearCustomers();
            if (customerId != null && !customerId.equals("")) {
                SfaReportEdit.this.negotiationResult.addCustomer("0", customerId, customerName);
            }
            SfaReportEdit.this.goodsResult.setSecondaryName("");
            SfaReportEdit.this.goodsResult.clearCustomers();
            if (customerId != null && !customerId.equals("")) {
                SfaReportEdit.this.goodsResult.addCustomer("0", customerId, customerName);
            }
            report.getSfaReport().setManagerId(managerId);
            report.getSfaReport().setManagerName(managerName);
            report.getSfaReport().setCustomerId(customerId);
            report.getSfaReport().setCustomerName(customerName);
            ((TextView) activity.findViewById(R.id.sfa_report_edit_manager)).setText(managerName);
            ((TextView) activity.findViewById(R.id.sfa_report_edit_customer)).setText(customerName);
            int visibility = 0;
            setManagerCancelVisibility(managerId != null && !managerId.equals("") ? 0 : 8);
            if (customerId == null || customerId.equals("")) {
                visibility = 8;
            }
            setCustomerCancelVisibility(visibility);
            ((Button) activity.findViewById(R.id.sfa_report_edit_negotiation_select)).setVisibility(visibility);
            ((Button) activity.findViewById(R.id.sfa_report_edit_contract_select)).setVisibility(visibility);
            setManagerEditLabel(managerId);
            setCustomerEditLabel(customerId);
        }


        public final void loadReport() {
            // A logged-out session ends the screen through logoutWithMessage. Otherwise the
            // previous task is cancelled and a new load is started.
            if (BaseEditActivity.libCommon.isLoggedOut(activity) != 0) {
                activity.logoutWithMessage("");
            } else {
                if (SfaReportEdit.this.loadTask2 != null) {
                    SfaReportEdit.this.loadTask2.cancel(true);
                }
                SfaReportEdit.setLoadTask(SfaReportEdit.this, null);
                url = BaseEditActivity.libCommon.buildUrl(activity.getText(R.string.url_sfa_report_edit).toString());
                LinkedHashMap<String, String> params = new LinkedHashMap<>();
                String id = SfaReportEdit.this.reportId;
                // A new report has no id, so the server receives no daily_report_id.
                if (id != null && !id.equals("")) {
                    params.put("daily_report_id", SfaReportEdit.this.reportId);
                }
                if (SfaReportEdit.this.useFromDate) {
                    params.put("from_date", SfaReportEdit.this.fromDate);
                }
                // Parameters stay in insertion order because the map is a LinkedHashMap.
                SfaReportEdit.setLoadTask(SfaReportEdit.this, new SfaReportEdit.ReportLoadTask(activity, url, params));
                SfaReportEdit.this.loadTask2.execute(new String[0]);
            }
        }


        // date is "yyyyMMdd..."; the from date, or today when no from date is set, is shown when it is empty.
        public final void setReportedDay(String date) {
            // The first eight characters of the chosen string are split into year, month and day
            // and joined with slashes.
            String base = SfaReportEdit.this.fromDate.equals("") ? getToday(SfaReportEdit.this) : SfaReportEdit.this.fromDate;
            String text = date != null && !date.equals("")
                    ? date.substring(0, 4) + "/" + date.substring(4, 6) + "/" + date.substring(6, 8)
                    : base.substring(0, 4) + "/"
                    + base.substring(4, 6) + "/"
                    + base.substring(6, 8);
            ((TextView) SfaReportEdit.this.findViewById(R.id.sfa_report_edit_reported_day)).setText(text);
        }


        /**
         * Converts picker result 22 into members numbered from 0 in the returned order. It stores
         * them as the project members and redraws the table.
         */
        public final void applyPsMembers(RecordHolder records) {
            List<Member> list = new ArrayList<>();
            List<Map<String, String>> rows = records.getRecords();
            for (int i = 0; i < rows.size(); i++) {
                Map<String, String> row = rows.get(i);
                Member item = new Member();
                item.setIndex(i);
                item.setId(row.get("UserId"));
                item.setName(row.get("Name"));
                item.setEntry(row.get("Entry"));
                list.add(item);
            }
            report.getSfaReport().setPsMembers(list);
            setPsTable(report.getSfaReport().getPsMembers());
        }


        public final int getSelectedIndex() {
            return selectedIndex;
        }


        /**
         * Fills the type spinner. When psType has no match, or matches the first entry,
         * selectIndex stays 0 and the report's type is set to the first id, so an unknown type
         * falls back to the first one.
         */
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
            if(selectIndex == 0){
                report.getSfaReport().setPsType(psTypeList.get(0).getId());
            }
            
            psTypeSpinner.setAdapter(adapter);
            psTypeSpinner.setSelection(selectIndex);
            // The first callback is ignored. Later callbacks store the id of report.getTypes() at
            // the chosen position.
            psTypeListener = new AdapterView.OnItemSelectedListener() {
                public boolean isCreating = false;

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if(!isCreating) {
                        isCreating = true;
                        return;
                    }

                    report.getSfaReport().setPsType(report.getTypes().get(position).getId());
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            };
            psTypeSpinner.setOnItemSelectedListener(psTypeListener);
        }


        /**
         * Converts picker result 23 into recipients numbered in the returned order, then redraws
         * the recipient table.
         */
        public final void loadPsUsers(RecordHolder holder) {
            List<Member> users = new ArrayList<>();
            List<Map<String, String>> records = holder.getRecords();
            for (int i = 0; i < records.size(); i++) {
                Map<String, String> record = records.get(i);
                Member user = new Member();
                user.setIndex(i);
                user.setId(record.get("UserId"));
                user.setName(record.get("Name"));
                user.setEntry(record.get("Entry"));
                users.add(user);
            }
            report.getSfaReport().setRecipients(users);
            bindTableItems(report.getSfaReport().getRecipients());
        }

        
        /**
         * Example: a start at 10:00 and an end at 11:30 on the same day give 5,400,000 ms. An end
         * before the start leaves the previous duration unchanged.
         */
        public final void updateDuration() {
            /// 開始日時
            Calendar correctDate = Calendar.getInstance();
            correctDate.set(startYear,startMonth - 1,startDay,startHour,startMinute);
            /// 終了日付
            Calendar expireDate = Calendar.getInstance();
            expireDate.set(endYear,endMonth - 1,endDay,endHour,endMinute);
            final long currentTime = expireDate.getTimeInMillis() - correctDate.getTimeInMillis();
            if (currentTime >= 0) {
                durationMillis = currentTime;
            }
            return;
        }

        
        /**
         * Wires the end date and time pickers. Each pick updates the end fields, the button text
         * and the duration, and clears both highlight colours. An empty endDate puts the end at
         * 09:00 today.
         */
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
                            endMonth = month + 1;
                            endDay = day;
                            
                            endDateButton.setText(String.format(Locale.getDefault(), 
                                    "%04d/%02d/%02d", 
                                    endYear,
                                    endMonth,
                                    endDay));
                            updateDuration();
                            setDateTabColors(false, false);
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
                            setDateTabColors(false, false);
                        }
                    }, endHour, endMinute, true);
                    tp.show();
                }
            });
            
            if(endDate==null || endDate.equals("")){
                setEndDateTime(getToday(SfaReportEdit.this), 9, 0);
            }else{
                setEndDateTime(endDate, -1, -1);
            }
        }

        
        /**
         * Fills the schedule part from the schedule chosen with result 21. Times are parsed from
         * twelve-character "yyyyMMddHHmm" strings, and the date and time buttons are disabled for
         * an all-day schedule.
         */
        public final void fillForm(String currentTitle, String startDate, String endDate, boolean allDay, String psTypeId, String memberGroup, boolean allMembers, final List<Member> selectedItems, final String scheduleId, final String selectedProject, String selectedProjectName) {
            EditText titleEditText = (EditText)activity.findViewById(R.id.sfa_report_edit_title);
            titleEditText.setText(currentTitle);

            // 日時入力コントロール
            startDateButton.setEnabled(!allDay);
            startTimeButton.setEnabled(!allDay);
            endDateButton.setEnabled(!allDay);
            endTimeButton.setEnabled(!allDay);
            
            CheckBox allDayCheckBox = (CheckBox)activity.findViewById(R.id.sfa_report_edit_allday);
            allDayCheckBox.setChecked(allDay);

            setStartDateTime(startDate, -1, -1);
            setEndDateTime(endDate, -1, -1);

            // A type not found in report.getTypes() is replaced by the first type.
            if(!containsUser(psTypeId)) {
                psTypeId = report.getTypes().get(0).getId();
            }
            report.getSfaReport().setPsType(psTypeId);

            Spinner psTypeSpinner = (Spinner)activity.findViewById(R.id.sfa_report_edit_ps_type);
            // The listener is removed while the selection changes and set again afterwards, so
            // this programmatic change does not run it.
            psTypeSpinner.setOnItemSelectedListener(null);
            psTypeSpinner.setSelection(report.findTypeValue(psTypeId), false);
            psTypeSpinner.setOnItemSelectedListener(psTypeListener);

            int defaultIndex = 0;
            String defaultCode = "";
            defaultCode = report.getDftProjectId();
            if (defaultCode.equals("")) {
                defaultCode = report.getSfaReport().getProjectId();
            }

            List<Member> projects = report.getProjects();
            int max = projects.size();

            // A project that comes with the schedule overrides both the default project and the
            // report's own project when the department row is chosen.
            if(!selectedProject.equals("")) defaultCode = selectedProject;

            for(int i = 0; i < max; i++) {
                if(projects.get(i).getId().equals(defaultCode)){
                    defaultIndex = i;
                    // projectId and projectName are set only when a row matches, and then to the
                    // schedule's project or to "".
                    projectId = (!selectedProject.equals("")) ? selectedProject : "";
                    projectName = (!selectedProject.equals("")) ? selectedProjectName : "";
                    break;
                }
            }


            Spinner psDepartmentSpinner = (Spinner)activity.findViewById(R.id.sfa_report_edit_ps_department);
            psDepartmentSpinner.setOnItemSelectedListener(null);
            psDepartmentSpinner.setSelection(defaultIndex, false);
            psDepartmentSpinner.setOnItemSelectedListener(itemSelectedListener);

            CheckBox psWholeCheckBox = (CheckBox)activity.findViewById(R.id.sfa_report_edit_ps_whole);
            psWholeCheckBox.setChecked(allMembers);

            // When the schedule is for all members, the member list is left as it was.
            if(!allMembers){
                report.getSfaReport().setPsMembers(selectedItems);
                setPsTable(report.getSfaReport().getPsMembers());
            }

            // The Google detail is cleared here, so setScheduleMode(false) shows the schedule
            // cancel button. The schedule id is stored so that saveReport sends it as
            // past_schedule_id.
            setGoogleSchedule("");
            setScheduleMode(false);


            report.getSfaReport().setPastScheduleId(scheduleId);
            
        }

        
        /**
         * Returns the id of the member whose index equals a spinner position, or "" for a negative
         * position or when nothing matches. saveReport uses it to turn positions back into codes.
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
            Button cancelButton = (Button)activity.findViewById(R.id.sfa_report_edit_cancel_google_schedule);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setScheduleMode(true);
                }
            });
        }

        
        public final void fillFormFromStrings(String startDate, String endDate, String setFlag, String currentTitle, String selectedUser) {
            EditText titleEditText = (EditText)activity.findViewById(R.id.sfa_report_edit_title);
            titleEditText.setText(currentTitle);
    
            // Texts such as "yyyy/MM/dd HH:mm" lose their slashes, colons and spaces, giving the
            // "yyyyMMddHHmm" form that setStartDateTime and setEndDateTime parse.
            String startYMD = startDate.replaceAll("[/: ]","");
            String endYMD = endDate.replaceAll("[/: ]","");
            setStartDateTime(startYMD, -1, -1);
            setEndDateTime(endYMD, -1, -1);
            
            CheckBox allDayCheckBox = (CheckBox)activity.findViewById(R.id.sfa_report_edit_allday);
            // The all-day flag matches "true" in any letter case. resetScheduleTime then forces
            // 00:00 to 23:59 and hides the time buttons, or shows them again.
            boolean allDayFlag = setFlag.equalsIgnoreCase("true");
            allDayCheckBox.setChecked(allDayFlag);
            resetScheduleTime(allDayFlag);
    
            Spinner psTypeSpinner = (Spinner)activity.findViewById(R.id.sfa_report_edit_ps_type);
            // Same detach and reattach as in fillForm. The spinner shows the type the report keeps.
            psTypeSpinner.setOnItemSelectedListener(null);
            psTypeSpinner.setSelection(report.findTypeValue(report.getSfaReport().getPsType()), false);
            psTypeSpinner.setOnItemSelectedListener(psTypeListener);
    
            // The Google detail text is kept on screen, and saveReport sends it as
            // google_description.
            setGoogleSchedule(selectedUser);
            setScheduleMode(false);
        }

        
        /**
         * Handles the result of a save. States 2 and 9 open the error page with resultMessage, and
         * state 10 shows it as a toast and keeps the screen. Any other state returns RESULT_OK to
         * the caller with today and the message, then closes.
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
            // The caller receives "resultMessage" in the same way that onActivityResult here reads
            // it from sub-screens.
            Intent form = new Intent();
            form.putExtra("LogoutFlag", false);
            form.putExtra("ErrorMsg", "");
            form.putExtra("LibCommon", libCommon);
            form.putExtra("Today", getToday(SfaReportEdit.this));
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
                    // Opens the schedule picker with request 21.
                    Intent intent = new Intent(SfaReportEdit.this, SfaReportSchedule.class);
                    libCommon.startActivityForResultChecked(activity, intent, 21, true);
                }
            });
            Button cancelButton = (Button)activity.findViewById(R.id.sfa_report_edit_cancel_schedule);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setScheduleMode(true);
                }
            });
        }

        
        public final void setStartDateTime(String value, int newHour, int newMinute) {
            startYear = Integer.parseInt(value.substring(0, 4));
            startMonth = Integer.parseInt(value.substring(4, 6));
            startDay = Integer.parseInt(value.substring(6, 8));
            // Mirror of setEndDateTime: a negative hour or minute means the time is read from
            // positions 8 to 12 of value.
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
         * or the cast fails. The key is the item's display order (DispSort).
         */
        public final View findItemViewByKey(String key) {
            LinearLayout layout = (LinearLayout)activity.findViewById(R.id.sfa_report_edit_negotiation_items_layout);
            int childCount = layout.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = layout.getChildAt(i);
                if (child != null) {
                    FormViewBuilder.FormItem tag = (FormViewBuilder.FormItem)child.getTag();
                    if (tag != null && key.equals(String.valueOf(tag.getNumberOf()))) {
                        return layout.getChildAt(i);
                    }
                }
            }
            return null;
        }


        public final void setupStartDateTime(String startDate) {
            // Wires the start date and time pickers. A new start date moves the end by the kept
            // duration through updateEndDateTime, and a new start time does the same through
            // updateEndDateTimeDisplay. An empty startDate puts the start at 08:00 today.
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
                            updateEndDateTime();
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
                            updateEndDateTimeDisplay();
                        }
                    }, startHour, startMinute, true);
                    tp.show();
                }
            });
            if(startDate==null || startDate.equals("")){
                setStartDateTime(getToday(SfaReportEdit.this), 8, 0);
            }else{
                setStartDateTime(startDate, -1, -1);
            }
        }

        
        /**
         * Runs on the task's background thread. The state comes from libCommon.mapResultCode. For
         * states 9, 2, 10 and 7 only the URL-decoded result/message text is read into
         * resultMessage. Any other state parses a save result when selectedIndex is 3, or a new
         * ReportForm otherwise. The stream is closed at the end in every case.
         */
        public final int parseResponse(InputStream input) {
            int state = -1;
            String message = "";
            XmlParser parser = null;
            
            state = libCommon.mapResultCode(activity, libCommon.getResultCode());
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
                        if (report != null) {
                            // A parsed save result gives state 0 and a failed one gives 1. The
                            // server message becomes resultMessage for updateView.
                            state = !report.parseResult(libCommon, input) ? 1 : 0;
                            message = report.getMessage();
                            resultMessage = message;
                        }
                    } else {
                        // Each load replaces report. When parsing fails, the new form object stays
                        // in report and the state is -1.
                        report = new ReportForm();
                        if (report.parseReport(libCommon, input)) {
                            setToday(SfaReportEdit.this, report.getToday());
                        } else {
                            state = -1;
                        }
                    }
                }
            } else {
                // With no stream the state is -1, whatever mapResultCode returned.
                state = -1;
            }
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
         * Returns the first item view whose FormItem code equals groupId and whose group type
         * equals itemCode, or null. Views without a tag are skipped.
         */
        public final View findItemViewByGroup(String groupId, String itemCode) {
            LinearLayout layout = (LinearLayout)activity.findViewById(R.id.sfa_report_edit_negotiation_items_layout);
            int childCount = layout.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = layout.getChildAt(i);
                if (child != null) {
                    FormViewBuilder.FormItem tag = (FormViewBuilder.FormItem)child.getTag();
                    if (tag != null && groupId.equals(tag.getCode()) && itemCode.equals(tag.getGroupType())) {
                        return layout.getChildAt(i);
                    }
                }
            }
            return null;
        }


        public final void setupSummationButton() {
            // The button is left alone when the display mode is 1. Otherwise it stays visible only
            // when a total item (code 4, group 106) or a gross-margin item (code 4, group 130) is
            // in the items layout at the moment of this call.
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
                            updateGoodsTotals();
                        }
                    });
                }
            }
        }


		public final void initView() {
			// A missing form or empty display items opens the error page and reports a login
			// result of 4, and the screen is not built.
			if( null == report || report.displayItems().equals( "" ) ) {
				libCommon.showErrorPage( activity, libCommon.getResultCode(), getText( R.string.sfa_report_title ).toString(),
						resultMessage );
				libCommon.onLoginResult( 4, getText( R.string.emsg_0004 ).toString(), resultMessage );
				return;
			}

			activity.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
			// The edit layout is set only here, after a successful load. All the view lookups
			// below depend on it.
			activity.setContentView( R.layout.sfa_report_edit );

			libCommon.setNaviContents( activity,
					BitmapFactory.decodeResource( activity.getResources(),
					R.drawable.icon_sfa_report ), report.displayItems(),
					4 );
			libCommon.setNaviListeners( activity, new View.OnClickListener() {
				// 「ホーム」ボタンの処理
				@Override
				public void onClick( View v ) {
					activity.hideKeyboard();
					Intent intent = new Intent( SfaReportEdit.this, SfaHome.class );
					// Home goes back to SfaHome with FLAG_ACTIVITY_CLEAR_TOP, using request code
					// 0.
					intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
					libCommon.startActivityForResultChecked( activity, intent, 0, true );
				}
			}, null );

			setupBackButton();
			setupDraftButton();
			setupTemporaryButton();
			setupCompleteButton();
			// 基本情報
			addPartsViews( report.getHeaders() );
			// Titles are marked after the parts exist, because the title views live inside the
			// inflated parts.
			applyTitleStyles( report.getHeaders() );
			setReportedDay( report.getSfaReport().getReportedDay() );
			setupScheduleButton();
			( (EditText)activity.findViewById( R.id.sfa_report_edit_title ) ).setText( report.getSfaReport().getTitle() );
			// Googleスケジュール連携
			googleEnabled = report.getGoogleFlag().equalsIgnoreCase( "true" );
			setupGoogleScheduleButton();
			setupSummationButton();
			setGoogleSchedule( "" );
			// The date and time buttons are set up before setAllDay, because resetScheduleTime
			// writes to them.
			setupStartDateTime( report.getSfaReport().getStartDateTime() );
			setupEndDateTime( report.getSfaReport().getEndDateTime() );
			setAllDay( report.getSfaReport().getAllDay() );
			// The type spinner is filled here, and fillForm and fillFormFromStrings later reuse
			// its psTypeListener.
			setupPsTypeSpinner( report.getPsTypes(), report.getSfaReport().getPsType() );
			setupDepartmentSpinner( report.getDepartments(), report.getSfaReport().getDftProjectIdText(),
					report.getDefaultProject() );
			initContractSelect();
			setupPsSection();
			setupPsDeleteButton();
			setScheduleMode( report.getSfaReport().getPastScheduleId().equals( "" ) );
			initManagerButtons( report.getSfaReport().getManagerId(), report.getSfaReport().getManagerName() );
			initCustomerButtons( report.getSfaReport().getCustomerId(), report.getSfaReport().getCustomerName() );
			initEvaluationSpinner( report.getEvaluations(), report.getSfaReport().getEvaluation() );
			bindMemo( report.getSfaReport().getMemoItem(), report.findReportSettingValue( "6" ) );
			setupDepartmentSpinner( report.getDepartments(), report.getSfaReport().getRProjectId() );
			initRecipients();
			setupPsSelectButton();
			setupRecipientSelectButton();
			setupRecipientDeleteButton();
			bindNegotiationArea( report.getNegotiationFlag(), report.findReportSettingValue( "7" ) );
			// 商談
			if( !report.getNegotiationIgnore().equals( "true" ) ) {
				// The negotiation part is built in this order: items, cancel button, message,
				// select button, managers, goods and last the summed totals, which read the goods
				// rows just created.
				buildNegotiationItems();
				bindNegotiationCancel( report.getNegotiationId() );
				showNegotiationMessage( report.getNegotiationMessage() );
				setupNegotiationButton();
				loadManagerList( report.getManagers() );
				createGoodsRows( report.getGoods() );
				updateGoodsTotals();
			} else {
				hideNegotiationWarning( report.getNegotiationMessage() );
			}
			// 契約情報
			setContractAreaVisible( report.getContractFlag(), report.findReportSettingValue( "8" ) );
			initContractArea();
			// fillContract sets the spinner positions and the date buttons. The spinners get their
			// adapters on the lines after it, and each of those calls sets the selection again.
			fillContract( report.getContractId(), report.getContractClassify(), report.getContractStatus(), report.getContractDateFrom(),
					report.getContractDateTo(), report.getPaymentMethod(), report.getContractNotice() );
			fillClassifySpinner( report.getContractClassifies(), report.getContractClassify() );
			fillContractStatusSpinner( report.getContractStatuses(), report.getContractStatus() );
			setContractDates( report.getContractDateFrom(), report.getContractDateTo() );
			fillPaymentMethodSpinner( report.getPaymentMethods(), report.getPaymentMethod() );
			setContractNotice( report.getContractNotice() );
			setCustCaseSection( report.getCustcaseFlag(), report.findReportSettingValue( "10" ) );
			initCustCaseSelect();
			initCustCaseCancel( report.getCaseId() );
			setCustCaseSubject( report.getCustcaseSubject() );
			setCustCaseDescription( report.getCustcaseDescription() );
			setCustCaseRegister( report.getCustcaseRegisterFlag() );
			initSolutionArea();
			bindSolution( report.getSolutionId(), report.getSolutionDetail() );
			setSolutionRegister( report.getSolutionRegisterFlag() );
			setFsSection( report.getFsFlag(), report.findReportSettingValue( "13" ) );
			setFsButton( report.getFsScheduleId() );
			applyFsSection( report.getFsScheduleId(), report.getFsTitle(), report.getFsEventStart(),
					report.getFsEventEnd(), report.getFsAllDay(), report.getFsMembersList(), "", report.getFsWhole() );
			setTodoAreaVisible( report.getTodoFlag(), report.findReportSettingValue( "11" ) );
			applyTodos( report.getTodos() );
			// The duration is taken from the loaded start and end, so later start changes keep the
			// same length.
			updateDuration();
			setDateTabColors( false, false );
		}


		public final void setAllDay( String allDay ) {
			CheckBox allDayCheckBox = (CheckBox)activity.findViewById( R.id.sfa_report_edit_allday );
			// "1", or "true" in any letter case, checks the box. resetScheduleTime then applies
			// the all-day times or shows the time buttons again.
			allDayCheckBox.setChecked( allDay.equals( "1" ) || allDay.equalsIgnoreCase( "true" ) );
			resetScheduleTime( allDayCheckBox.isChecked() );
		}


		// 同行者 (全員参加チェックと一覧)
		public final void setupPsSection() {
			// The whole-members checkbox is set before the member list is drawn.
			setupPsWholeCheckBox( report.getSfaReport().getPsWhole() );
			refreshPsMembers();
		}


		public final void setSolutionText( String text ) {
			( (EditText)activity.findViewById( R.id.sfa_report_edit_solution_detail ) ).setText( text );
		}


		public final void setSolutionRegister( String register ) {
			( (CheckBox)activity.findViewById( R.id.sfa_report_edit_solution_register ) ).setChecked( register.equals( "true" ) );
		}


		// 課題解決案の取消
		public final void initSolutionArea() {
			( (Button)activity.findViewById( R.id.sfa_report_edit_solution_cancel ) ).setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					activity.hideKeyboard();
					bindSolution( "", "" );
				}
			} );
			// 課題解決案の選択 (onActivityResult 29 takes Id / Detail)
			( (Button)activity.findViewById( R.id.sfa_report_edit_solution_select ) ).setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					activity.hideKeyboard();
					libCommon.startActivityForResultChecked( activity, new Intent( SfaReportEdit.this, SfaReportSolutionSelect.class ), 29, true );
				}
			} );
		}


		// 契約の取消
		public final void initContractArea() {
			( (Button)activity.findViewById( R.id.sfa_report_edit_contract_cancel ) ).setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					activity.hideKeyboard();
					fillContract( "", "", "", "", "", "", "" );
				}
			} );
		}


		// Todoの追加ボタン
		public final void setTodoAreaVisible( String exists, String allow ) {
			Button todoSelect = (Button)activity.findViewById( R.id.sfa_report_edit_todo_select );
			todoSelect.setVisibility( allow.equals( "true" ) || exists.equals( "true" ) ? View.VISIBLE : View.GONE );
			todoSelect.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					activity.hideKeyboard();
					// A new ToDo: no row is pending, so addTodoItem appends one.
					contractAreaView = null;
					Intent intent = new Intent( SfaReportEdit.this, SfaReportEditTodo.class );
					intent.putExtra( "TodoId", "" );
					libCommon.startActivityForResultChecked( activity, intent, 31, true );
				}
			} );
		}


		// Todo一覧を作り直す
		public final void applyTodos( List<Member> todos ) {
			LinearLayout list = (LinearLayout)activity.findViewById( R.id.sfa_report_edit_todo_layout );
			list.removeAllViews();
			list.setVisibility( View.GONE );
			contractAreaView = null;
			for( Member todo : todos ) {
				addTodoItem( todo.getId(), todo.getName(), todo.getLimit(), todo.getEntry(), todo.getCode(), todo.getValue() );
			}
		}


		// 契約分類
		public final void fillClassifySpinner( List<Member> list, String message ) {
			// Fills the contract-class spinner in display-index order: position i shows the member
			// whose index is i, and the member whose id equals message is selected. Positions
			// equal indexes only when the indexes run from 0 without gaps.
			Spinner spinner = (Spinner)activity.findViewById( R.id.sfa_report_edit_contract_classify );
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					activity, android.R.layout.simple_spinner_item );
			adapter.setDropDownViewResource( R.layout.common_dropdown_item );
			int id = 0;
			for( int i = 0; i < list.size(); i++ ) {
				// 表示順が i の項目を探す
				Member info = null;
				for( int j = 0; j < list.size(); j++ ) {
					if( list.get( j ).getIndex() == i ) {
						info = list.get( j );
						break;
					}
				}
				if( null != info ) {
					if( message.equals( info.getId() ) )
						id = i;
					adapter.add( info.getName() );
				}
			}
			spinner.setAdapter( adapter );
			spinner.setSelection( id );
		}


		public final void clearPendingView() {
			contractAreaView = null;
		}


		public final void setContractAreaVisible( String code, String comment ) {
			// Same open-or-collapsed logic as bindMemo, for the contract section.
			int visibility = !comment.equals( "true" ) && !code.equals( "true" )
					? View.GONE : View.VISIBLE;
			LinearLayout fl = (LinearLayout)activity.findViewById(
					R.id.sfa_report_edit_contract_area );
			fl.setVisibility( visibility );
			if( visibility == View.GONE )
				( (ImageView)activity.findViewById( R.id.sfa_report_edit_icon_contract ) ).setImageDrawable(
						ContextCompat.getDrawable( activity,
								R.drawable.view_collapse ) );
			( (LinearLayout)activity.findViewById( R.id.sfa_report_edit_contract_bar ) ).setOnClickListener(
					new SectionToggleListener( R.id.sfa_report_edit_contract_area,
							R.id.sfa_report_edit_icon_contract, visibility ) );
		}


		// 報告書の保存
		public final void saveReport( String status ) {
			// 日報状態の検査
			if( !status.equals( "0" ) && !status.equals( "1" ) && !status.equals( "2" ) ) {
				return;
			}

			// Validates every part and collects the messages in sb. Any message is shown as a
			// toast and nothing is sent. Otherwise selectedIndex is set to 3 and a ReportLoadTask
			// posts the parameters to the register URL. status is "0" (draft), "1" (complete) or
			// "2" (temporary); any other value is ignored.
			StringBuilder sb = new StringBuilder();
			// 見出し
			TextView headview = (TextView)activity.findViewById( R.id.sfa_report_edit_title );
			String title = headview.getText().toString();
			String scheduleId = report.getSfaReport().getPastScheduleId();
			// Start and end are sent as twelve digits, "yyyyMMddHHmm", built from the kept fields
			// rather than from the button texts.
			String eventStart = String.format( Locale.getDefault(),
					"%04d%02d%02d%02d%02d", startYear, startMonth, startDay, startHour,
					startMinute );
			String eventEnd = String.format( Locale.getDefault(),
					"%04d%02d%02d%02d%02d", endYear, endMonth, endDay, endHour, endMinute );
			CheckBox allDayCheckBox = (CheckBox)activity.findViewById( R.id.sfa_report_edit_allday );
			String allDay = allDayCheckBox.isChecked() ? "1" : "0";
			String type = report.getSfaReport().getPsType();
			Spinner dept = (Spinner)activity.findViewById( R.id.sfa_report_edit_ps_department );
			dept.getSelectedItemPosition();
			List<Member> struct = report.getSfaReport().getPsMembers();
			// The member ids are joined with commas; three members a, b and c give "a,b,c".
			int count = report.getSfaReport().getPsCount();
			StringBuilder userId = new StringBuilder();
			for( int i = 0; i < count; i++ ) {
				if( !userId.toString().equals( "" ) )
					userId.append( "," );
				userId.append( struct.get( i ).getId() );
			}
			CheckBox wholeCheckBox = (CheckBox)activity.findViewById( R.id.sfa_report_edit_ps_whole );
			String whole = wholeCheckBox.isChecked() ? "1" : "0";
			TextView googleDetail = (TextView)activity.findViewById( R.id.sfa_report_edit_google_detail_value );
			String detail = googleDetail.getText().toString();
			Spinner evaluation = (Spinner)activity.findViewById( R.id.sfa_report_edit_evaluation );
			// The selected position indexes evaluationCodes, which is in the same order as the
			// spinner adapter.
			String evalId = evaluation.getSelectedItemPosition() < report.getEvaluations().size()
					? editHolder.evaluationCodes.get( evaluation.getSelectedItemPosition() )
					: defaultEvaluation;
			EditText memoEdit = (EditText)activity.findViewById( R.id.sfa_report_edit_memo );
			String memo = memoEdit.getText().toString();
			// The memo length limit comes from the memo item's length text.
			int maxLength = Integer.parseInt( report.getSfaReport().getMemoItem().getLengthText() );
			if( memo.length() > maxLength )
				sb.append( String.format( Locale.getDefault(),
						"活動：報告内容を%d文字以内で入力してください。", maxLength ) );
			// 報告先
			Spinner project = (Spinner)activity.findViewById( R.id.sfa_report_edit_r_department );
			int departmentPos = project.getSelectedItemPosition();
			struct = report.getSfaReport().getRecipients();
			count = report.getSfaReport().getRCount();
			StringBuilder pertnerId = new StringBuilder();
			for( int i = 0; i < count; i++ ) {
				if( !pertnerId.toString().equals( "" ) )
					pertnerId.append( "," );
				pertnerId.append( struct.get( i ).getId() );
			}
			// 報告先入力の検証
			if( pertnerId.toString().equals( "" ) )
				sb.append( "報告先：報告先を指定してください。" );
			// "2" means negotiations are ignored and negotiation_ignore is sent. "0" means the
			// part is unused and nothing is sent for it. "1" sends the negotiation parameters.
			String negotiationFlag = "2";
			// 商談情報
			if( !report.getNegotiationIgnore().equals( "true" ) ) {
				// 商談情報入力の検証
				String error = buildNegotiationErrors();
				if( !error.equals( "" ) ) {
					if( error.equals( "unuse" ) )
						negotiationFlag = "0";
					else {
						if( !sb.toString().equals( "" ) ) {
							sb.append( "\n" );
						}
						sb.append( error );
						negotiationFlag = "1";
					}
				} else
					negotiationFlag = "1";
			}
			// 契約情報
			Spinner contractClass = (Spinner)activity.findViewById( R.id.sfa_report_edit_contract_classify );
			int classifyId = contractClass.getSelectedItemPosition();
			Spinner contractStatus = (Spinner)activity.findViewById( R.id.sfa_report_edit_contract_status );
			int statusId = contractStatus.getSelectedItemPosition();
			String date = ( (Button)activity.findViewById( R.id.sfa_report_edit_contract_start ) ).getText().toString();
			// The "not specified" button text is sent as an empty date.
			String startDateText = date.equals( getString( R.string.sfa_report_notspecify ) ) ? "" : date;
			date = ( (Button)activity.findViewById( R.id.sfa_report_edit_contract_end ) ).getText().toString();
			String endDateText = date.equals( getString( R.string.sfa_report_notspecify ) ) ? "" : date;

			Spinner paymentMethod = (Spinner)activity.findViewById( R.id.sfa_report_edit_contract_paymentmethod );
			int paymentMethodID = paymentMethod.getSelectedItemPosition();
			EditText noticeInformation = (EditText)activity.findViewById( R.id.sfa_report_edit_contract_noticeinformation );
			String noticeInfoText = noticeInformation.getText().toString();
			int contractFlag;
			// 契約情報入力の検証
			String contractError = buildContractErrors( classifyId, statusId, startDateText, endDateText, paymentMethodID, noticeInfoText );
			// As with negotiations, "unuse" turns the part off, while "" or a message keeps it on.
			// The case part below follows the same pattern.
			if( !contractError.equals( "" ) ) {
				if( contractError.equals( "unuse" ) )
					contractFlag = 0;
				else {
					if( !sb.toString().equals( "" ) )
						sb.append( "\n" );
					sb.append( contractError );
					contractFlag = 1;
				}
			} else
				contractFlag = 1;
			// 案件情報
			CheckBox custcaseCheckBox = (CheckBox)activity.findViewById( R.id.sfa_report_edit_custcase_register );
			String custcaseFlag = custcaseCheckBox.isChecked() ? "1" : "0";
			EditText editText = (EditText)activity.findViewById( R.id.sfa_report_edit_custcase_subject );
			String custSubject = editText.getText().toString();
			// 案件説明
			editText = (EditText)activity.findViewById( R.id.sfa_report_edit_custcase_description );
			String custDesc = editText.getText().toString();
			CheckBox cb = (CheckBox)activity.findViewById( R.id.sfa_report_edit_solution_register );
			String solutionFlag = cb.isChecked() ? "1" : "0";
			editText = (EditText)activity.findViewById( R.id.sfa_report_edit_solution_detail );
			String solutionDetail = editText.getText().toString();
			int issueFlag;
			// 案件情報入力の検証
			String issueError = buildIssueErrors( custSubject, custDesc,
					solutionDetail );
			if( !issueError.equals( "" ) ) {
				if( issueError.equals( "unuse" ) )
					issueFlag = 0;
				else {
					if( !sb.toString().equals( "" ) )
						sb.append( "\n" );
					sb.append( issueError );
					issueFlag = 1;
				}
			} else
				issueFlag = 1;
			// Googleスケジュール連携
			String googleName = report.getFsScheduleId();
			// 入力エラーあり
			if( !sb.toString().equals( "" ) ) {
				// All messages collected so far appear in one short toast.
				Toast.makeText( activity, sb.toString(), Toast.LENGTH_SHORT ).show();
				return;
			}
			// 入力チェックの処理に問題がないのでレポートを保存
			setSelectedIndex( 3 );
			// selectedIndex was set to 3 just above, so the progress dialog shows the writing
			// message and parseResponse reads the reply as a save result.
			itemsManager.resetItemIndex();
			// パラメータを用意
			LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
			if( !isSaving ) {
				// Parameters with a condition are left out when the condition fails. The map keeps
				// the order in which the parameters are put.
				params.put( "daily_report_id", reportId );
			}
			params.put( "status", status );
			if( !scheduleId.equals( "" ) )		// 過去スケジュールID
				params.put( "past_schedule_id", scheduleId );
			params.put( "title", title );			// タイトル
			params.put( "ps_event_start", eventStart );		// 開始日時
			params.put( "ps_event_end", eventEnd );		// 終了日時
			params.put( "ps_allday_flag", allDay );		// 終日フラグ
			params.put( "ps_type_id", type );	// 対象者ID
			params.put( "ps_project_id", projectId );		// 対象部門ID
			// ps_user_id is left out when the whole-members flag is "1".
			if( !whole.equals( "1" ) ) {
				// ユーザーID
				params.put( "ps_user_id", userId.toString() );
			}
			params.put( "ps_whole", whole );	// 対象の形態
			if( detail.length() > 0 ) {
				params.put( "google_description", detail );		// 詳細
			}
			params.put( "cmn_m_customer_id", report.getSfaReport().getCustomerId() );		// 顧客
			params.put( "cmn_m_manager_id", report.getSfaReport().getManagerId() );		// 担当者
			params.put( "evaluation", evalId );			// 評価
			params.put( "memo", memo );			// 報告内容
			// The recipient department is sent as the id of the department whose index equals the
			// spinner position.
			params.put( "r_project_id", findPsIdByCode( report.getDepartments(), departmentPos ) );		// 報告先部門ID
			params.put( "r_user_id", pertnerId.toString() );		// 報告先ID
			if( negotiationFlag.equals( "1" ) ) {
				// 商談スケジュールID
				params.put( "negotiation_id", report.getNegotiationId() );
				// 変更日時
				params.put( "negotiation_lock", report.getNegotiationLock() );
				// 商談項目
				LinearLayout paramLayout = (LinearLayout)findViewById(
						R.id.sfa_report_edit_negotiation_items_layout );
				// The parameters of each item come from the values that buildNegotiationErrors
				// read into its FormItem.
				for( int i = 0; i < paramLayout.getChildCount(); i++ ) {
					FormViewBuilder.FormItem item = (FormViewBuilder.FormItem)paramLayout.getChildAt( i ).getTag();
					for( Map.Entry<String, String> entry : itemsManager.buildRequestParams( item ).entrySet() ) {
						params.put( entry.getKey(), entry.getValue() );
					}
				}
				// 担当者
				if( report.getManagerEditMode() != 1 ) {
					LinearLayout structureLayout = (LinearLayout)activity.findViewById(
							R.id.sfa_report_edit_negotiation_manager_layout );
					int rowCount = structureLayout.getChildCount();
					// count_of_manager counts every row, but n numbers only rows that have a
					// manager id. Example: three rows with an empty middle one give a count of 3
					// and keys ending in _1 and _2.
					params.put( "count_of_manager", String.valueOf( rowCount ) );
					for( int i = 0, n = 0; i < rowCount; i++ ) {
						View sa = structureLayout.getChildAt( i );
						ManagerTag tag = (ManagerTag)sa.getTag();
						if( tag != null && !tag.getId().equals( "" ) ) {
							n++;
							Spinner roleSpinner = (Spinner)sa.findViewById( R.id.sfa_report_edit_manager_list_role );
							int roleID = roleSpinner.getSelectedItemPosition();
							// 商談訪問先ID
							params.put( "negotiation_manager_id_" + n, tag.getRole() );
							// 担当者コード
							params.put( "manager_id_" + n, tag.getId() );
							// 担当者履歴ID
							params.put( "manager_history_id_" + n, tag.getName() );
							// 担当者ロールコード
							params.put( "role_id_" + n, findPsIdByCode( report.getRoles(), roleID ) );
						}
					}
				}
				// 商品
				if( report.getGoodsEditMode() != 1 ) {
					LinearLayout tankLayout = (LinearLayout)activity.findViewById( R.id.sfa_report_edit_negotiation_goods_layout );
					int vesselCount = tankLayout.getChildCount();
					// Every goods row made by createGoodsRows carries an OptionRow tag, so each of
					// those rows gets a number.
					params.put( "count_of_goods", String.valueOf( vesselCount ) );
					for( int i = 0, n = 0; i < vesselCount; i++ ) {
						View wa = tankLayout.getChildAt( i );
						OptionRow tag = (OptionRow)wa.getTag();
						if( tag != null ) {
							n++;
							EditText itemQuantity = (EditText)wa.findViewById( R.id.sfa_report_edit_goods_list_quantity );
							String quantity = itemQuantity.getText().toString();
							EditText salesPrice = (EditText)wa.findViewById( R.id.sfa_report_edit_goods_list_salesprice );
							String price = salesPrice.getText().toString();
							TextView standardPrice = (TextView)wa.findViewById( R.id.sfa_report_edit_goods_list_standardprice );
							// The standard price is sent without its prefix, suffix and commas,
							// while quantity and sales price are sent as typed.
							String stdPrice = getPriceValue( "standard_price", standardPrice.getText().toString() );
							// 商談商品ID
							params.put( "negotiation_goods_id_" + n, tag.getNote() );
							// 商品コード
							params.put( "goods_id_" + n, tag.getLabel() );
							// 商品履歴ID
							params.put( "goods_history_id_" + n, tag.getCode() );
							// 数量
							params.put( "goods_quantity_" + n, quantity );
							// 販売価格
							params.put( "goods_sales_price_" + n, price );
							// 標準価格
							params.put( "goods_standard_price_" + n, stdPrice );
						}
					}
				}
			} else if( negotiationFlag.equals( "2" ) )		// 商談なし
				params.put( "negotiation_ignore", "1" );
			if( contractFlag != 0 ) {
				// 契約情報入力が保存の対象
				params.put( "contract_id", report.getContractId() );		// 契約ID
				params.put( "contract_classify", findPsIdByCode( report.getContractClassifies(), classifyId ) );		// 契約分類ID
				params.put( "contract_status", findPsIdByCode( report.getContractStatuses(), statusId ) );		// 契約状況ID
				params.put( "contract_payment_method", findPsIdByCode( report.getPaymentMethods(), paymentMethodID ) );		// 支払方法
				params.put( "contract_date_from", startDateText );			// 契約期間FROM
				params.put( "contract_date_to", endDateText );		//契約期間TO
				params.put( "contract_notice", noticeInfoText );
			}
			if( issueFlag != 0 ) {
				// 案件情報入力が保存の対象
				params.put( "custcase_register_flag", custcaseFlag );
				params.put( "case_id", report.getCaseId() );			// 案件ID
				params.put( "custcase_subject", custSubject );			// 案件名
				params.put( "custcase_description", custDesc );		// 詳細
				params.put( "solution_register_flag", solutionFlag );
				params.put( "solution_id", report.getSolutionId() );		// ナレッジID
				params.put( "solution_detail", solutionDetail );		// 内容
			}
			// TO-DO
			LinearLayout listView = (LinearLayout)activity.findViewById( R.id.sfa_report_edit_todo_layout );
			// リストの件数を取得
			int listCount = listView.getChildCount();
			// 件数をパラメーターに加える
			params.put( "count_of_todos", String.valueOf( listCount ) );
			for( int i = 0; i < listCount; i++ ) {
				TodoItem info = (TodoItem)listView.getChildAt( i ).getTag();
				// パラメーター名をセット
				String key;
				String value;
				if( info.id.equals( "" ) ) {
					key = "todo_type_" + ( i + 1 );
					value = "new";
				} else {
					params.put( "todo_type_" + ( i + 1 ), "edit" );
					key = "todo_id_" + ( i + 1 );
					value = info.id;
				}
				params.put( key, value );		// Todo ID
				params.put( "todo_name_" + ( i + 1 ), info.name );		// Todo 内容
				params.put( "todo_timelimit_date_" + ( i + 1 ), info.limit );		// 期限
				params.put( "todo_timelimit_flag_" + ( i + 1 ), info.limitFlag );		// 期限設定フラグ
				params.put( "todo_rank_" + ( i + 1 ), info.rank );		// 優先度
				params.put( "todo_body_" + ( i + 1 ), info.body );		// 詳細
			}
			// Googleスケジュール
			if( !googleName.equals( "" ) )
				params.put( "future_schedule_id", googleName );
			// A load or save still running is cancelled before the save task starts.
			if( loadTask2 != null )
				loadTask2.cancel( true );
			loadTask2 = null;
			requestUrl = libCommon.buildUrl(
					activity.getText( R.string.url_sfa_report_register ).toString() );
			loadTask2 = new ReportLoadTask( activity, requestUrl,
					params );
			loadTask2.execute();
		}


		public final void setContractNotice( String notice ) {
			( (EditText)activity.findViewById( R.id.sfa_report_edit_contract_noticeinformation ) ).setText( notice );
		}


		/**
		 * setBackgroundResource can replace a view's padding with the padding of the new drawable,
		 * so endDateButton's padding is read before the swap and put back afterwards. Orange marks a
		 * selected tab, blue an unselected one.
		 */
		public final void setDateTabColors(boolean startSelected, boolean endSelected) {
			int paddingLeft = endDateButton.getPaddingLeft();
			int paddingRight = endDateButton.getPaddingRight();
			int paddingTop = endDateButton.getPaddingTop();
			int paddingBottom = endDateButton.getPaddingBottom();

			// startSelected colours endDateButton and endSelected colours endTimeButton. The
			// padding is put back on endDateButton only.
			endDateButton.setBackgroundResource(startSelected ? R.drawable.btn_orange_selector : R.drawable.btn_blue_selector);
			endTimeButton.setBackgroundResource(endSelected ? R.drawable.btn_orange_selector : R.drawable.btn_blue_selector);

			endDateButton.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		}


		public final void resetScheduleTime(boolean isAllDay) {
			if (isAllDay) {
				// year * 10000 + month * 100 + day gives a yyyymmdd number, so plain integer
				// comparison follows date order.
				int startDate = startYear * 10000 + startMonth * 100 + startDay;
				int endDate = endYear * 10000 + endMonth * 100 + endDay;

				// An all-day range may not end before it starts. An earlier end date is pulled up
				// to the start date and shown again on endDateButton.
				if (endDate < startDate) {
					endYear = startYear;
					endMonth = startMonth;
					endDay = startDay;

					endDateButton.setText(String.format(Locale.getDefault(), "%04d/%02d/%02d", endYear, endMonth, endDay));
				}

				// All-day ranges run from 00:00 on the start day to 23:59 on the end day.
				startHour = 0;
				startMinute = 0;
				startTimeButton.setText(String.format(Locale.getDefault(), "%02d:%02d", startHour, startMinute));

				endHour = 23;
				endMinute = 59;
				endTimeButton.setText(String.format(Locale.getDefault(), "%02d:%02d", endHour, endMinute));
			}

			// Turning all-day off only shows the time buttons again; the 00:00 and 23:59 times
			// stay.
			startTimeButton.setVisibility(isAllDay ? View.GONE : View.VISIBLE);
			endTimeButton.setVisibility(isAllDay ? View.GONE : View.VISIBLE);
		}


		public final void setGoogleSchedule(String schedule) {
			Button addButton = ((Button) activity.findViewById(R.id.sfa_report_edit_select_google_schedule));
			Button cancelButton = ((Button) activity.findViewById(R.id.sfa_report_edit_cancel_google_schedule));
			TextView label = ((TextView) activity.findViewById(R.id.sfa_report_edit_google_detail_title));
			TextView detail = ((TextView) activity.findViewById(R.id.sfa_report_edit_google_detail_value));

			detail.setText(schedule);

			// The detail is shown only for a non-empty schedule once googleEnabled is set. schedule must
			// not be null.
			if (schedule.length() > 0 && googleEnabled) {

				label.setVisibility(View.VISIBLE);
				detail.setVisibility(View.VISIBLE);
			} else {
				label.setVisibility(View.GONE);
				detail.setVisibility(View.GONE);
			}

			// ボタン表示設定
			if (isNewReport(SfaReportEdit.this) && googleEnabled) {
				// For a new report with the integration on, a selected schedule offers cancel and
				// no schedule offers add. In every other case both buttons are hidden.
				if (schedule.length() > 0) {
					addButton.setVisibility(View.GONE);
					cancelButton.setVisibility(View.VISIBLE);
				} else {
					addButton.setVisibility(View.VISIBLE);
					cancelButton.setVisibility(View.GONE);
				}
			} else {
				addButton.setVisibility(View.GONE);
				cancelButton.setVisibility(View.GONE);
			}

		}


		public final void setCustomerName(String customerName) {

			TextView customerField = (TextView) activity.findViewById(R.id.sfa_report_edit_customer);
			// A null name keeps the old text.
			if (customerName != null) {
				customerField.setText(customerName);
			}
		}


		public final void setCustomerEditLabel(String customerId) {
			Button manager = (Button) activity.findViewById(R.id.sfa_report_edit_edit_customer);
			// The button shows the "new" text without a customer id and the "edit" text with one.
			manager.setText(activity.getString(customerId.equals("") ? R.string.common_new : R.string.common_edit));
		}


		public final void setManagerEditLabel(String managerId) {
			Button manager = (Button) activity.findViewById(R.id.sfa_report_edit_edit_manager);
			manager.setText(activity.getString(managerId.equals("") ? R.string.common_new : R.string.common_edit));
		}


		public final void setCustCaseRegister(String register) {
			CheckBox check = (CheckBox) activity.findViewById(R.id.sfa_report_edit_custcase_register);

			if (register.equals("true")) {
				check.setChecked(true);
			} else {
				check.setChecked(false);
			}
		}


		public final void setCustCaseSubject(String subject) {

			EditText custCaseSubject = (EditText) activity.findViewById(R.id.sfa_report_edit_custcase_subject);
			custCaseSubject.setText(subject);
		}


		public final void setCustCaseDescription(String description) {

			EditText custCaseDescription = (EditText) activity.findViewById(R.id.sfa_report_edit_custcase_description);
			custCaseDescription.setText(description);
		}


		public final void setSelectedIndex(int selectedIndex) {
			this.selectedIndex = selectedIndex;
		}


		public final void fillCustCase(String custCaseId, String subject, String description) {
			report.setCustCaseId(custCaseId);
			setCustCaseSubject(subject);
			setCustCaseDescription(description);

			Button custCaseCancel = (Button) activity.findViewById(R.id.sfa_report_edit_custcase_cancel);
			// The cancel button is shown only while a case id is set.
			custCaseCancel.setVisibility(custCaseId.equals("") ? View.GONE : View.VISIBLE);
		}


		public final void setGoodsRow(String id, String name, String code, String standardPrice, String salesPrice) {
			// Fills the goods row left pending by GoodsSelectListener with the picked goods.
			// Quantity and the computed columns are cleared, the standard price is shown with the
			// report's prefix and suffix, and the sales price is shown as given. Nothing happens
			// when no row is pending.
			if (contentView != null) {
				OptionRow tag = (OptionRow) contentView.getTag();
				tag.setLabel(id);
				tag.setCode(code);
				tag.setNote("");
				contentView.setTag(tag);

				((TextView) contentView.findViewById(R.id.sfa_report_edit_goods_list_name)).setText(name);
				((EditText) contentView.findViewById(R.id.sfa_report_edit_goods_list_quantity)).setText("");
				((TextView) contentView.findViewById(R.id.sfa_report_edit_goods_list_standardprice))
						.setText(buildPriceText("standard_price", standardPrice));
				((EditText) contentView.findViewById(R.id.sfa_report_edit_goods_list_salesprice)).setText(salesPrice);
				((TextView) contentView.findViewById(R.id.sfa_report_edit_goods_list_totalprice)).setText("");
				((TextView) contentView.findViewById(R.id.sfa_report_edit_goods_list_grossmargin)).setText("");
				((TextView) contentView.findViewById(R.id.sfa_report_edit_goods_list_rate)).setText("");

				// Clearing the pending row means a later result 26 without a new click changes
				// nothing.
				contentView = null;
			}
		}


		public final void setManagerRow(String id, String name, String code) {
			// Fills the manager row left pending by EntitySelectClickListener. The history id goes
			// into the tag's name, and the role is cleared.
			if (selectedView != null) {
				ManagerTag tag = (ManagerTag) selectedView.getTag();
				tag.setId(id);
				tag.setName(code);
				tag.setRole("");
				selectedView.setTag(tag);

				((TextView) selectedView.findViewById(R.id.sfa_report_edit_manager_list_name)).setText(name);

				selectedView = null;
			}
		}


		public final void initCustomerButtons(final String customerId, final String customerName) {

			// Wires the customer search, cancel and edit buttons. Search and edit both come back
			// with request 10; edit sends report.getSfaReport().getId() as "CustomerId".
			Button search = (Button) activity.findViewById(R.id.sfa_report_edit_search_customer);
			search.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity(ReportEditState.this).hideKeyboard();

					Intent intent = new Intent(SfaReportEdit.this, SfaCmnSelectEntityActivity.class);
					intent.putExtra("SelectType", 3);
					intent.putExtra("SingleSelect", true);
					intent.putExtra("IconResource", R.drawable.icon_sfa_report);
					intent.putExtra("Filter", SfaReportEdit.this.customerResult);
					BaseEditActivity.libCommon.startActivityForResultChecked(getActivity(ReportEditState.this), intent, 10, true);
				}
			});

			Button cancelCustomer = (Button) activity.findViewById(R.id.sfa_report_edit_cancel_customer);
			cancelCustomer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity(ReportEditState.this).hideKeyboard();

					changeCustomer("", "");
				}
			});

			Button editCustomer = (Button) activity.findViewById(R.id.sfa_report_edit_edit_customer);
			editCustomer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity(ReportEditState.this).hideKeyboard();

					Intent intent = new Intent(SfaReportEdit.this, SfaCustomerEdit.class);
					intent.putExtra("CustomerId", report.getSfaReport().getId());
					BaseEditActivity.libCommon.startActivityForResultChecked(getActivity(ReportEditState.this), intent, 10, true);
				}
			});

			/* 参照時には追加、削除ボタンを非表示 */
			if (!isNewReport(SfaReportEdit.this) && !customerId.equals("")) {
				// An existing report with a customer keeps that customer. All three buttons are
				// hidden, and editable false stops later calls from showing the cancel button.
				editable = false;
				search.setVisibility(View.GONE);
				cancelCustomer.setVisibility(View.GONE);
				editCustomer.setVisibility(View.GONE);
			}

			// 登録済み項目の場合（ID・名前あり、編集・削除ボタン有り）
			if ((customerId != null) && (!customerId.equals(""))) {
				setCustomerName(customerName);
				setCustomerCancelVisibility(View.VISIBLE);
			} else {
				// 新規登録時（ID・名前なし、編集・削除ボタン無し）
				setCustomerCancelVisibility(View.GONE);
			}

			setCustomerEditLabel(customerId);

		}


		public final void initCustCaseSelect() {
			Button custCaseSelect = (Button) activity.findViewById(R.id.sfa_report_edit_custcase_select);
			custCaseSelect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity(ReportEditState.this).hideKeyboard();

					String strSubject = ((EditText) getActivity(ReportEditState.this).findViewById(R.id.sfa_report_edit_custcase_subject)).getText()
							.toString();
					String strDescription = ((EditText) getActivity(ReportEditState.this).findViewById(R.id.sfa_report_edit_custcase_description))
							.getText().toString();

					Intent intent = new Intent(SfaReportEdit.this, SfaReportCustCaseSelect.class);
					// The current case id and the typed subject and description are sent so the
					// picker can start from them. The result comes back as request 28.
					intent.putExtra("Id", report.getCustCaseId());
					intent.putExtra("Name", strSubject);
					intent.putExtra("Detail", strDescription);
					BaseEditActivity.libCommon.startActivityForResultChecked(getActivity(ReportEditState.this), intent, 28, true);
				}
			});
		}


		public final void initCustCaseCancel(String custCaseId) {
			Button custCaseCancel = (Button) activity.findViewById(R.id.sfa_report_edit_custcase_cancel);
			custCaseCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity(ReportEditState.this).hideKeyboard();

					fillCustCase("", "", "");
				}
			});

			if (custCaseId.equals("")) {
				custCaseCancel.setVisibility(View.GONE);
			} else {
				custCaseCancel.setVisibility(View.VISIBLE);
			}
		}

		
		public final void initContractSelect() {
			Button contractSelect = (Button) activity.findViewById(R.id.sfa_report_edit_contract_select);
			contractSelect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity(ReportEditState.this).hideKeyboard();

					Intent intent = new Intent(SfaReportEdit.this, SfaReportContractSelect.class);
					
					intent.putExtra("Id", report.getSfaReport().getId());
					intent.putExtra("Name", report.getSfaReport().getName());
					
					BaseEditActivity.libCommon.startActivityForResultChecked(getActivity(ReportEditState.this), intent, 27, true);
				}
			});

			// The contract select button is shown only when the report has an id. Its result comes
			// back as request 27.
			if (report.getSfaReport().getId().equals("")) {
				contractSelect.setVisibility(View.GONE);
			} else {
				contractSelect.setVisibility(View.VISIBLE);
			}
		}


		public final void setContractDates(String startDate, String endDate) {
			// 開始日
			Button start = (Button) activity.findViewById(R.id.sfa_report_edit_contract_start);
			start.setOnClickListener(new DatePickListener(start));

			String notspecify = getString(R.string.sfa_report_notspecify);

			// An empty or null date is shown as the "not specified" text, which saveReport and
			// DatePickListener both treat as no date.
			if ((startDate != null) && (!startDate.equals(""))) {
				String startBuf = BaseEditActivity.libCommon.insertSeparators(startDate, "/", "/", null, null, null, null);

				start.setText(startBuf);

			} else {
				start.setText(notspecify);
			}

			// 終了日
			Button end = (Button) activity.findViewById(R.id.sfa_report_edit_contract_end);
			end.setOnClickListener(new DatePickListener(end));

			if ((endDate != null) && (!endDate.equals(""))) {
				String endBuf = BaseEditActivity.libCommon.insertSeparators(endDate, "/", "/", null, null, null, null);

				end.setText(endBuf);

			} else {
				end.setText(notspecify);
			}
		}


		public final void fillContractStatusSpinner(List<Member> statusList, String selectedCode) {

			Spinner contractStatus = (Spinner) activity.findViewById(R.id.sfa_report_edit_contract_status);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(R.layout.common_dropdown_item);

			// Built in display-index order, the same way as fillClassifySpinner. Position 0 is the
			// first status, which buildContractErrors treats as not chosen.
			int statusNum = 0;

			for (int i = 0; i < statusList.size(); i++) {

				Member keyMember = null;
				for (int j = 0; j < statusList.size(); j++) {

					if (statusList.get(j).getIndex() == i) {
						keyMember = statusList.get(j);
						break;
					}
				}

				if (keyMember != null) {
					if (selectedCode.equals(keyMember.getId())) {
						statusNum = i;
					}

					adapter.add(keyMember.getName());
				}

			}

			contractStatus.setAdapter(adapter);
			contractStatus.setSelection(statusNum);
		}


		public final void fillPaymentMethodSpinner(List<Member> payMethodList, String selectedCode) {

			Spinner payMethod = (Spinner) activity.findViewById(R.id.sfa_report_edit_contract_paymentmethod);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(R.layout.common_dropdown_item);

			int statusNum = 0;

			for (int i = 0; i < payMethodList.size(); i++) {

				Member keyMember = null;
				for (int j = 0; j < payMethodList.size(); j++) {

					if (payMethodList.get(j).getIndex() == i) {
						keyMember = payMethodList.get(j);
						break;
					}
				}

				if (keyMember != null) {
					if (selectedCode.equals(keyMember.getId())) {
						statusNum = i;
					}

					adapter.add(keyMember.getName());
				}

			}

			payMethod.setAdapter(adapter);
			payMethod.setSelection(statusNum);

		}


		public final void fillContract(String id, String kindName, String statusName, String startDate, String endDate, String paymentMethod,
				String notice) {
			// Sets the contract fields from codes. Each code is turned into the index of the
			// matching member, and an empty or unknown code selects position 0. The contract
			// cancel button and changeCustomer call this with all "" to reset the part.
			report.setContractId(id);

			int projectStatus = 0;
			if (!kindName.equals("")) {
				List<Member> projectList = report.getContractClassifies();
				for (int i = 0; i < projectList.size(); i++) {
					if (projectList.get(i).getId().equals(kindName)) {
						projectStatus = projectList.get(i).getIndex();
						break;
					}
				}
			}

			Spinner contractKind = (Spinner) activity.findViewById(R.id.sfa_report_edit_contract_classify);
			contractKind.setSelection(projectStatus);

			int contractStatus = 0;
			if (!statusName.equals("")) {

				List<Member> statusList = report.getContractStatuses();

				for (int i = 0; i < statusList.size(); i++) {
					if (statusList.get(i).getId().equals(statusName)) {
						contractStatus = statusList.get(i).getIndex();
						break;
					}
				}
			}

			Spinner status = (Spinner) activity.findViewById(R.id.sfa_report_edit_contract_status);
			status.setSelection(contractStatus);

			// Dates are shown with slashes, or as the "not specified" text when empty.
			setContractDates(startDate, endDate);

			int payType = 0;
			if (!paymentMethod.equals("")) {

				List<Member> payList = report.getPaymentMethods();

				for (int i = 0; i < payList.size(); i++) {
					if (payList.get(i).getId().equals(paymentMethod)) {
						payType = payList.get(i).getIndex();
						break;
					}
				}
			}

			Spinner payMethod = (Spinner) activity.findViewById(R.id.sfa_report_edit_contract_paymentmethod);
			payMethod.setSelection(payType);

			setContractNotice(notice);

			Button contractCancel = (Button) activity.findViewById(R.id.sfa_report_edit_contract_cancel);
			contractCancel.setVisibility(id.equals("") ? View.GONE : View.VISIBLE);
		}


		public final void setCustCaseSection(String exists, String allow) {
			// Same open-or-collapsed logic for the case section: it is shown when allowed or when
			// a case exists. setFsSection below does the same for the future-schedule section.
			int showFlag = allow.equals("true") || exists.equals("true") ? View.VISIBLE : View.GONE;

			LinearLayout custcase = (LinearLayout) activity.findViewById(R.id.sfa_report_edit_custcase_area);
			custcase.setVisibility(showFlag);

			if (showFlag == View.GONE) {
				ImageView twistIcon = (ImageView) activity.findViewById(R.id.sfa_report_edit_icon_custcase);
				twistIcon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.view_collapse));
			}
			LinearLayout custcaseBar = (LinearLayout) activity.findViewById(R.id.sfa_report_edit_custcase_bar);
			custcaseBar.setOnClickListener(new SectionToggleListener(R.id.sfa_report_edit_custcase_area, R.id.sfa_report_edit_icon_custcase, showFlag));
		}


		public final void setFsSection(String exists, String allow) {
			int showFlag = allow.equals("true") || exists.equals("true") ? View.VISIBLE : View.GONE;

			LinearLayout fsArea = (LinearLayout) activity.findViewById(R.id.sfa_report_edit_fs_area);
			fsArea.setVisibility(showFlag);

			if (showFlag == View.GONE) {
				ImageView twistIcon = (ImageView) activity.findViewById(R.id.sfa_report_edit_icon_fs);
				twistIcon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.view_collapse));
			}
			LinearLayout fsBar = (LinearLayout) activity.findViewById(R.id.sfa_report_edit_fs_bar);
			fsBar.setOnClickListener(new SectionToggleListener(R.id.sfa_report_edit_fs_area, R.id.sfa_report_edit_icon_fs, showFlag));
		}


		public final void setScheduleMode(boolean enabled) {
			Button addBtn = (Button) activity.findViewById(R.id.sfa_report_edit_select_schedule);
			Button cancelBtn = (Button) activity.findViewById(R.id.sfa_report_edit_cancel_schedule);
			EditText title = (EditText) activity.findViewById(R.id.sfa_report_edit_title);
			CheckBox allday = (CheckBox) activity.findViewById(R.id.sfa_report_edit_allday);
			TextView detail = (TextView) activity.findViewById(R.id.sfa_report_edit_google_detail_value);

			// enabled true offers the schedule add button, and false offers cancel. A non-empty
			// Google detail always shows add and hides cancel.
			addBtn.setVisibility(enabled ? View.VISIBLE : View.GONE);
			cancelBtn.setVisibility(enabled ? View.GONE : View.VISIBLE);

			// 既に関連付けされている場合は選択のみ
			if (detail.getText().length() > 0) {
				addBtn.setVisibility(View.VISIBLE);
				cancelBtn.setVisibility(View.GONE);
			}

			if (enabled) {

				CheckBox ganttFlg = (CheckBox) activity.findViewById(R.id.sfa_report_edit_ps_whole);

				title.setText("");
				setStartDateTime(getToday(SfaReportEdit.this), 8, 0);
				setEndDateTime(getToday(SfaReportEdit.this), 9, 0);

				allday.setChecked(false);
				updateDuration();
				setDateTabColors(false, false);

				report.getSfaReport().reset();
				applyTodos(report.getSfaReport().getTodos());
				ganttFlg.setChecked(false);

				setGoogleSchedule("");
			}
		}


		public final void setCustomerCancelVisibility(int visibility) {
			// Once initCustomerButtons has set editable to false, this does nothing.
			if (editable) {
				Button customerCancel = (Button) activity.findViewById(R.id.sfa_report_edit_cancel_customer);
				customerCancel.setVisibility(visibility);
			}
		}


		public final void setManagerCancelVisibility(int visibility) {
			Button managerCancel = (Button) activity.findViewById(R.id.sfa_report_edit_cancel_manager);
			managerCancel.setVisibility(visibility);
		}


		public final void initEvaluationSpinner(List<Member> evaluateList, Member currentStatus) {
			Spinner status = (Spinner) activity.findViewById(R.id.sfa_report_edit_evaluation);
			// Builds the evaluation choices in display-index order and keeps only members whose
			// value is "1". evaluationCodes gets the id of each offered choice at the same
			// position as its label.
			evaluationCodes = new ArrayList<String>();

			ArrayAdapter<String> evaluateAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item);
			evaluateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			int selectedPos = -1;
			int keyPos = 0;

			for (int i = 0; i < evaluateList.size(); i++) {
				for (Member rank : evaluateList) {
					if (rank.getIndex() != i) {
						continue;
					}

					if (rank.getValue().equals("1")) {
						evaluateAdapter.add(rank.getName());
						evaluationCodes.add(rank.getId());

						String keyCode = null;
						if (currentStatus != null) {
							keyCode = currentStatus.getValue();
						}

						// keyCode is read only when currentStatus is not null, and the first test
						// checks that before equals is called.
						if ((null != currentStatus) && (keyCode.equals(rank.getId()))) {
							keyPos = evaluationCodes.size() - 1;
							selectedPos = keyPos;
						}
					}
					// The inner loop stops after the member with index i, whether or not that
					// member was offered.
					break;
				}
			}

			status.setAdapter(evaluateAdapter);
			// Each selection loads the evaluation icon for the chosen code, or for
			// defaultEvaluation when the position lies past the end of evaluationCodes.
			status.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public ImageView evalImage = (ImageView) getActivity(ReportEditState.this).findViewById(R.id.sfa_report_edit_evaluation_image);

				@Override
				public void onItemSelected(AdapterView<?> adapter, View view, int pos, long id) {
					String evalCode;
					if (pos < evaluationCodes.size()) {
						evalCode = evaluationCodes.get(pos);
					} else {
						evalCode = defaultEvaluation;
					}

					Bitmap img = BaseEditActivity.libCommon.loadEvaluationIcon(evalCode);
					evalImage.setImageBitmap(img);
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapter) {
				}
			});
			// With no match, the first choice is selected.
			status.setSelection(selectedPos != -1 ? selectedPos : 0);
		}


        // --- Field population helpers

        public final void applyFsSection(final String fsId, final String subject, final String startString,
                                    final String endString, final String allDayFlag, final List<Member> members,
                                    final String teamNames, final String allMembersFlag) {
            // Shows the future-schedule part. The id is stored in the report and the button text
            // updated; an empty id hides the table and stops there.
            ReportForm r = this.report;
            r.setFsScheduleId(fsId);

            this.setFsButton(fsId);

            TableLayout table = (TableLayout)this.activity.findViewById(R.id.sfa_report_edit_fs_layout);
            if (fsId.equals("")) {
                table.setVisibility(View.GONE);
                return;
            }
            table.setVisibility(View.VISIBLE);

            TextView titleView = (TextView)this.activity.findViewById(R.id.sfa_report_edit_fs_title);
            titleView.setText(subject);

            String period;
            // "1" shows dates only: the first eight characters of each side with slashes, followed
            // by an all-day suffix. Otherwise the full strings are formatted as date and time.
            if (allDayFlag.equals("1")) {
                period = BaseEditActivity.libCommon.insertSeparators(startString.substring(0, 8), "/", "/", null, null, null, null) +
                        " ～ " +
                        BaseEditActivity.libCommon.insertSeparators(endString.substring(0, 8), "/", "/", null, null, null, null) +
                        " 終日";
            } else {
                period = BaseEditActivity.libCommon.insertSeparators(startString, "/", "/", " ", ":", ":", null) +
                        " ～ " +
                        BaseEditActivity.libCommon.insertSeparators(endString, "/", "/", " ", ":", ":", null);
            }

            TextView periodView = (TextView)this.activity.findViewById(R.id.sfa_report_edit_fs_datetime);
            periodView.setText(period);

            StringBuilder memberLabel = new StringBuilder();
            // The member label is a fixed text for "true". Otherwise it is the member names joined
            // with ", ", or teamNames when the list is null.
            if (allMembersFlag.equals("true")) {
                memberLabel.append("全員参加");
            } else if (members != null) {
                for (int i = 0; i < members.size(); ++i) {
                    if (!memberLabel.toString().equals("")) {
                        memberLabel.append(", ");
                    }
                    memberLabel.append(((Member)members.get(i)).getName());
                }
            } else {
                memberLabel.append(teamNames);
            }

            TextView memberView = (TextView)this.activity.findViewById(R.id.sfa_report_edit_fs_member);
            memberView.setText(memberLabel.toString());
        }


        public final void setManagerLabel(String name) {
            TextView managerView = (TextView)this.activity.findViewById(R.id.sfa_report_edit_manager);
            // A null name leaves the label as it is.
            if (name == null) {
                return;
            }

            managerView.setText(name);
        }


        public final void setFsButton(String fsId) {
            // Opens the future-schedule editor with request 30. For a new schedule it passes
            // manager, customer, project and either the whole flag or the member list; for an
            // existing one it passes the schedule id. The button text depends on whether fsId is
            // empty.
            Button fsButton = (Button)this.activity.findViewById(R.id.sfa_report_edit_fs_select);
            fsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ReportEditState.getActivity(ReportEditState.this).hideKeyboard();
                    Intent intent = new Intent(SfaReportEdit.this, SfaReportEditFs.class);
                    if (report.getFsScheduleId().equals("")) {
                        intent.putExtra("Type", "new");
                        intent.putExtra("ManagerId", report.getSfaReport().getManagerId());
                        intent.putExtra("ManagerName", report.getSfaReport().getManagerName());
                        intent.putExtra("CustomerId", report.getSfaReport().getCustomerId());
                        intent.putExtra("CustomerName", report.getSfaReport().getCustomerName());
                        String projectId;
                        // The project sent is the chosen project, or else the report's default
                        // project.
                        if (!ReportEditState.this.projectId.equals("")) {
                            projectId = ReportEditState.this.projectId;
                        } else {
                            projectId = report.getDftProjectId();
                        }

                        if (projectId.equals("")) {
                            ReportEditState.setProjectId(ReportEditState.this, report.getSfaReport().getProjectId());
                        }

                        String projectName;
                        if (!ReportEditState.this.projectName.equals("")) {
                            projectName = ReportEditState.this.projectName;
                        } else {
                            projectName = report.getDftProjectName();
                        }

                        if (projectName.equals("")) {
                            ReportEditState.setProjectName(ReportEditState.this, report.getSfaReport().getProjectName());
                        }

                        intent.putExtra("ProjectId", projectId);
                        intent.putExtra("ProjectName", projectName);
                        CheckBox wholeCheckBox = (CheckBox) ReportEditState.getActivity(ReportEditState.this).findViewById(R.id.sfa_report_edit_ps_whole);
                        // With whole members checked only the "Whole" flag is sent, and no member
                        // list.
                        if (wholeCheckBox.isChecked()){
                            intent.putExtra("Whole", true);
                        }else {

                            RecordHolder record = new RecordHolder();
                            int count = report.getSfaReport().getMemberCount();
                            // The current user is added to the member list when the report's
                            // members do not include it.
                            boolean manager = false;
                            for (int i = 0; i < count; i++) {
                                Map<String, String> records = new HashMap<String, String>();
                                String id = report.getSfaReport().getMembers().get(i).getId();
                                String name = report.getSfaReport().getMembers().get(i).getName();
                                if (report.getUserId().equals(id)) {
                                    manager = true;
                                }
                                records.put("UserId", id);
                                records.put("Name", name);
                                records.put("Entry", "true");
                                record.addRecord(records);
                            }
                            if (!manager) {
                                Map<String, String> records = new HashMap<String, String>();
                                String id = report.getUserId();
                                String name = report.getUserName();
                                records.put("UserId", id);
                                records.put("Name", name);
                                records.put("Entry", "true");
                                record.addRecord(records);
                            }
                            intent.putExtra("EntryList", record);
                        }
                    } else {
                        intent.putExtra("ScheduleId", report.getFsScheduleId());
                        intent.putExtra("Type", "edit");
                    }

                    // Both the new and the existing case also send the report's today date.
                    intent.putExtra("Date", report.getToday());
                    BaseEditActivity.libCommon.startActivityForResultChecked(ReportEditState.getActivity(ReportEditState.this), intent, 30, true);
                }
            });

            String buttonText = SfaReportEdit.this.getString(R.string.sfa_report_fs1);
            if (!fsId.equals("")) {
                buttonText = SfaReportEdit.this.getString(R.string.sfa_report_fs2);
            }
            fsButton.setText(buttonText);
        }


        /**
         * Adds the report's prefix and suffix for the given price type to a value. An unknown type
         * adds nothing, and an empty value returns "".
         */
        public final String buildPriceText(String fieldKey, String value) {
            String prefix = "";
            String suffix = "";
            if (!value.equals("")) {
                switch (fieldKey) {
                    case "sales_price":
                        prefix = this.report.getSalesPricePrefix();
                        suffix = this.report.getSalesPriceSuffix();
                        break;
                    case "standard_price":
                        prefix = this.report.getStandardPricePrefix();
                        suffix = this.report.getStandardPriceSuffix();
                        break;
                    case "total_price":
                        prefix = this.report.getTotalPricePrefix();
                        suffix = this.report.getTotalPriceSuffix();
                        break;
                    case "gross_margin":
                        prefix = this.report.getGrossMarginPrefix();
                        suffix = this.report.getGrossMarginSuffix();
                        break;
                }
                return prefix + value + suffix;
            }
            return prefix;
        }


        /**
         * Rows are appended to what the layout already holds, since nothing is removed first, so
         * each call adds another full set. No rows are built when getGoodsStatus() returns 1 or
         * when the list is null.
         */
        @SuppressLint({ "InflateParams" })
        public final void createGoodsRows(List<ReportForm.GoodsItem> goodsItems) {
            // When the goods status is 1 no goods rows are built.
            if (report.getGoodsStatus() == 1)
                return;
            LinearLayout layout = (LinearLayout) this.activity.findViewById(R.id.sfa_report_edit_negotiation_goods_layout);
            LayoutInflater inflater = (LayoutInflater)SfaReportEdit.this.getSystemService("layout_inflater");
            List<ReportForm.GoodsItem> sortedItems = goodsItems;
            if (sortedItems == null)
                return;

            // rows are added in the order of each item's goods index
            for (int i = 0; i < sortedItems.size(); ++i) {
                ReportForm.GoodsItem goods = null;
                // Rows are added by goods index: for each position i the first item with index i
                // is used, and a position with no item is skipped.
                for (int j = 0; j < sortedItems.size(); ++j) {
                    ReportForm.GoodsItem candidate = (ReportForm.GoodsItem)sortedItems.get(j);
                    if (candidate.getGoodsIndex() == i) {
                        goods = (ReportForm.GoodsItem)sortedItems.get(j);
                        break;
                    }
                }
                if (goods == null)
                    continue;

                View row = inflater.inflate(R.layout.sfa_report_edit_goods_list, null);
                // The tag keeps code, label and note in that order, which saveReport later sends
                // as history id, goods id and negotiation goods id.
                row.setTag(new OptionRow(goods.getCode(), goods.getLabel(), goods.getNote()));

                TextView nameView = (TextView)row.findViewById(R.id.sfa_report_edit_goods_list_name);
                nameView.setText(goods.getName());

                TextView contractView = (TextView)row.findViewById(R.id.sfa_report_edit_goods_list_title);
                contractView.setText(report.getGoodsLabel());

                Button selectButton = (Button)row.findViewById(R.id.sfa_report_edit_goods_list_select);
                selectButton.setOnClickListener(new GoodsSelectListener(row));

                Button removeButton = (Button)row.findViewById(R.id.sfa_report_edit_goods_list_remove);
                removeButton.setOnClickListener(new GoodsRemoveListener(row));

                TextView quantityTitle = (TextView)row.findViewById(R.id.sfa_report_edit_goods_list_title_quantity);
                quantityTitle.setText(report.getQuantityLabel());

                EditText quantityView = (EditText)row.findViewById(R.id.sfa_report_edit_goods_list_quantity);
                // The quantity is stored without commas so that updateGoodsRow can parse it.
                String quantity = goods.getQuantity().replace(",", "");
                quantityView.setText(quantity);
                quantityView.setOnFocusChangeListener(new FieldFocusListener(row));

                TextView standardPriceTitle = (TextView)row.findViewById(R.id.sfa_report_edit_goods_list_title_standardprice);
                String standardPriceLabel = this.report.getStandardPriceLabel();
                standardPriceTitle.setText(standardPriceLabel);
                TextView standardPriceView = (TextView)row.findViewById(R.id.sfa_report_edit_goods_list_standardprice);
                String standardPrice = goods.getStandardPrice();
                standardPriceView.setText(standardPrice);

                TextView salesPriceTitle = (TextView)row.findViewById(R.id.sfa_report_edit_goods_list_title_salesprice);
                salesPriceTitle.setText(report.getSalesPriceLabel());
                EditText salesPriceView = (EditText)row.findViewById(R.id.sfa_report_edit_goods_list_salesprice);
                String salesPrice = goods.getSalesPrice();
                // The sales price field is editable and is parsed by updateGoodsRow, so its
                // prefix, suffix and commas are removed. The other price texts are shown as the
                // server sent them.
                salesPrice = getPriceValue("sales_price", salesPrice);
                salesPriceView.setText(salesPrice);
                salesPriceView.setOnFocusChangeListener(new ItemFocusListener(row));

                TextView totalPriceTitle = (TextView)row.findViewById(R.id.sfa_report_edit_goods_list_title_totalprice);
                totalPriceTitle.setText(report.getTotalPriceLabel());
                TextView totalPriceView = (TextView)row.findViewById(R.id.sfa_report_edit_goods_list_totalprice);
                String totalPrice = goods.getTotalPrice();
                totalPriceView.setText(totalPrice);

                TextView marginTitle = (TextView)row.findViewById(R.id.sfa_report_edit_goods_list_title_grossmargin);
                String marginLabel = this.report.getGrossMarginLabel();
                marginTitle.setText(marginLabel);
                TextView marginView = (TextView)row.findViewById(R.id.sfa_report_edit_goods_list_grossmargin);
                String gross = goods.getGrossMargin();
                marginView.setText(gross);

                TextView rateTitle = (TextView)row.findViewById(R.id.sfa_report_edit_goods_list_title_rate);
                rateTitle.setText(report.getRateLabel());
                TextView rateView = (TextView)row.findViewById(R.id.sfa_report_edit_goods_list_rate);
                String rate = goods.getRate();
                rateView.setText(rate);

                layout.addView(row);
            }

            layout.invalidate();
        }


        // --- Entity rows and custom fields

        @SuppressLint("CutPasteId")
        public final void bindCustomField(View row, String sectionId, String templateId, String valueType, String value) {
            // Type 12 custom fields get a picker button and a clear button, both keyed by the
            // field's display order.
            if (valueType.equals("12")) {
                Button selectButton = (Button)row.findViewById(R.id.custom_customer_select);
                selectButton.setOnClickListener(new DispSortSelectListener(value));

                Button rejectButton = (Button)row.findViewById(R.id.custom_customer_reject);
                rejectButton.setOnClickListener(new ClearFieldListener(value));
            }

            // The spinner of code 4, group 109 enables the button of code 4, group 110 only when
            // report.fsWhole for the position is "9" or "10". Another non-empty value disables it
            // and resets its text to "not specified", and "" disables it with its text kept.
            if (sectionId.equals("4") && templateId.equals("109")) {
                Spinner statusSpinner = (Spinner)row.findViewById(R.id.custom_value);
                statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View selected, int position, long id) {
                        View fieldView = findItemViewByGroup("4", "110");
                        if (fieldView != null) {
                            boolean enabled = false;
                            Button fsWholeButton = (Button)fieldView.findViewById(R.id.custom_value);
                            String wholeFlag = report.fsWhole(position);
                            if (!wholeFlag.equals("")) {
                                if (wholeFlag.equals("9") || wholeFlag.equals("10")) {
                                    enabled = true;
                                } else {
                                    fsWholeButton.setText(SfaReportEdit.this.getString(R.string.common_notspecified));
                                }
                            }
                            fsWholeButton.setEnabled(enabled);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
            }
        }


        public final void initManagerButtons(String currentId, String nameFilter) {
            // Wires the manager select, cancel and edit buttons; select and edit both come back as
            // request 11. A non-empty customer code narrows managerResult to the current customer
            // before the picker opens.
            Button selectButton = (Button)this.activity.findViewById(R.id.sfa_report_edit_select_manager);
            selectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ReportEditState.getActivity(ReportEditState.this).hideKeyboard();
                    Intent intent = new Intent(SfaReportEdit.this, SfaCmnSelectEntityActivity.class);
                    intent.putExtra("CustomerId", report.getSfaReport().getCustomerId());
                    intent.putExtra("SelectType", 4);
                    intent.putExtra("SingleSelect", true);
                    intent.putExtra("IconResource", R.drawable.icon_sfa_report);
                    if (report.getSfaReport().getCustomerCode().length() > 0){
                        String customerId = report.getSfaReport().getCustomerId();
                        String customerName = report.getSfaReport().getCustomerName();
                        SfaReportEdit.this.managerResult.setSecondaryName("");
                        SfaReportEdit.this.managerResult.clearCustomers();
                        if (customerId != null && !customerId.equals(""))
                            SfaReportEdit.this.managerResult.addCustomer("0", customerId, customerName);
                    }
                    intent.putExtra("Filter", SfaReportEdit.this.managerResult);
                    BaseEditActivity.libCommon.startActivityForResultChecked(ReportEditState.getActivity(ReportEditState.this), intent, 11, true);
                }
            });

            Button cancelButton = (Button)this.activity.findViewById(R.id.sfa_report_edit_cancel_manager);
            // Cancel clears the manager id and name in the report and on the label, hides this
            // button and sets the edit label back to "new".
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ReportEditState.getActivity(ReportEditState.this).hideKeyboard();
                    report.getSfaReport().setManagerId("");
                    report.getSfaReport().setManagerName("");
                    setManagerLabel("");
                    setManagerCancelVisibility(8);
                    setManagerEditLabel("");
                }
            });

            Button editButton = (Button)this.activity.findViewById(R.id.sfa_report_edit_edit_manager);
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ReportEditState.getActivity(ReportEditState.this).hideKeyboard();
                    Intent intent = new Intent(SfaReportEdit.this, SfaManagerEdit.class);
                    intent.putExtra("ManagerId", report.getSfaReport().getManagerId());
                    BaseEditActivity.libCommon.startActivityForResultChecked(ReportEditState.getActivity(ReportEditState.this), intent, 11, true);
                }
            });

            // The cancel button is shown only for a non-empty manager id.
            int managerVisible = View.GONE;
            if (currentId != null && !currentId.equals("")) {
                setManagerLabel(nameFilter);
                managerVisible = View.VISIBLE;
            }
            setManagerCancelVisibility(managerVisible);
            setManagerEditLabel(currentId);
        }


        public final void setPsTable(List<Member> memberNames) {
            // Draws one checkbox per project member except the current user; setupPsDeleteButton
            // relies on this order and on that skipped user. The table is shown only when at least
            // one box was added. A null or empty list leaves the old boxes in place, hidden.
            TableLayout layout = (TableLayout)this.activity.findViewById(R.id.sfa_report_edit_ps_table);
            int visibility = View.GONE;

            if (memberNames != null && memberNames.size() != 0) {
                if (layout.getChildCount() != 0)
                    layout.removeAllViews();

                int space = 0;
                for (int i = 0; i < memberNames.size(); ++i) {
                    if (!((Member)memberNames.get(i)).getId().equals(this.report.getUserId())) {
                        CheckBox checkBox = new CheckBox(this.activity);
                        checkBox.setTextColor(-16777216);
                        checkBox.setText(memberNames.get(i).getName());
                        layout.addView(checkBox);
                        ++space;
                    }
                }

                if (space > 0)
                    visibility = View.VISIBLE;
            }
            setPsTableVisible(visibility);
        }


        /**
         * PSテーブルと削除ボタンの表示状態を設定する
         * 
         * @param visibility 表示状態
         */
        public final void setPsTableVisible(int visibility) {
            ((TableLayout) activity.findViewById(R.id.sfa_report_edit_ps_table)).setVisibility(visibility);
            ((Button) activity.findViewById(R.id.sfa_report_edit_ps_delete)).setVisibility(visibility);
            return;
        }


        /**
         * 商談対象者リストの表示内容をロードする
         * 
         * @param managerList 関係者リスト
         */
        @SuppressLint("InflateParams")
        public final void loadManagerList(List<ReportForm.ManagerItem> managerList) {
            // Manager mode 1 or a null list builds nothing. Rows are added by sort order and
            // tagged with a ManagerTag. Each row gets a role spinner ordered by sort order and set
            // to the item's role code.
            if (report.getManagerMode() != 1) {
                LinearLayout layout = ((LinearLayout) activity.findViewById(R.id.sfa_report_edit_negotiation_manager_layout));
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // 商談対象者セクション
                if (managerList == null) {
                    return;
                }
                for (int listIdx = 0; listIdx < managerList.size(); listIdx++) {
                    ReportForm.ManagerItem item = null;
                    for (int itemIdx = 0 ; itemIdx < managerList.size(); itemIdx++) {
                        if (managerList.get(itemIdx).getSortOrder() == listIdx) {
                            item = managerList.get(itemIdx);
                            break;
                        }
                    }
                    if (item == null) {
                        continue;
                    }

                    View managerView = inflater.inflate(R.layout.sfa_report_edit_manager_list, null);
                    // The tag keeps role, id and name in that order, which saveReport sends as
                    // negotiation manager id, manager id and history id.
                    managerView.setTag(new ManagerTag(item.getRole(), item.getId(), item.getName()));
                    ((TextView) managerView.findViewById(R.id.sfa_report_edit_manager_list_name)).setText(item.getDisplayName());
                    ((TextView) managerView.findViewById(R.id.sfa_report_edit_manager_list_title_manager))
                            .setText(report.getManagerLabel());
                    Button select = ((Button) managerView.findViewById(R.id.sfa_report_edit_manager_list_select));
                    select.setOnClickListener(new EntitySelectClickListener(managerView));
                    Button remove = ((Button) managerView.findViewById(R.id.sfa_report_edit_manager_list_remove));
                    remove.setOnClickListener(new ManagerRemoveListener(managerView));
                    ((TextView) managerView.findViewById(R.id.sfa_report_edit_manager_list_title_role))
                            .setText(report.getRoleLabel());
                    Spinner role = ((Spinner) managerView.findViewById(R.id.sfa_report_edit_manager_list_role));
                    ArrayAdapter<String> roleAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item);
                    roleAdapter.setDropDownViewResource(R.layout.common_dropdown_item);
                    // idx is the sort-order position of the matching role. It stays 0, the first
                    // position, when none matches.
                    String roleSession = item.getRoleCode();
                    List<Member> memberList = report.getRoleList();
                    int idx = 0;
                    for (int listIdx1 = 0; listIdx1 < memberList.size(); listIdx1++) {
                        Member listItem = null;
                        for (int itemIdx = 0 ; itemIdx < memberList.size(); itemIdx++) {
                            if (memberList.get(itemIdx).getSortOrder() == listIdx1) {
                                listItem = memberList.get(itemIdx);
                                break;
                            }
                        }
                        if (listItem == null) {
                            continue;
                        }
                        if (roleSession.equals(listItem.getId())) {
                            idx = listIdx1;
                        }
                        roleAdapter.add(listItem.getName());
                    }
                    role.setAdapter(roleAdapter);
                    role.setSelection(idx);
                    layout.addView(managerView);
                }
                layout.invalidate();
            }
        }
    }


    /**
     * レポートデータ通信タスククラス
     * 
     */
    @SuppressLint("StaticFieldLeak")
    public class ReportLoadTask extends AsyncTask<String, Integer, Integer> {
        /**
         * The activity used for the progress dialog and the network call.
         */
        public Activity activity;
        public ProgressDialog progress = null;
        public String path;
        public LinkedHashMap<String, String> params;
        /**
         * Cleared by onCancelled, so a cancelled task does not touch the screen in onPostExecute.
         */
        public boolean active = true;

        public ReportLoadTask(Activity activity, String path, LinkedHashMap<String, String> params) {
            this.activity = activity;
            this.path = path;
            this.params = params;
        }

        /**
         * Runs off the UI thread. It fetches the response for path and params, passing 3 as the
         * last argument, lets parseResponse turn it into a state, then disconnects the shared
         * session. It returns -1 when editHolder is null.
         */
        @Override
        public Integer doInBackground(String... arg0) {
            InputStream inputStream = libCommon.fetchStreamWithRetry(activity, session, path, params, 3);
            int status = -1;
            if (getEditHolder(SfaReportEdit.this) != null) {
                status = ReportEditState.callParseResponse(getEditHolder(SfaReportEdit.this), inputStream);
            }
            session.disconnect();
            return status;
        }

        /**
         * Shows the writing message for a save (selectedIndex 3) and the loading message
         * otherwise.
         */
        @Override
        public void onPreExecute() {
            int messageId = R.string.msg_nowloading;
            if (getEditHolder(SfaReportEdit.this).getSelectedIndex() == 3) {
                messageId = R.string.msg_nowwriting;
            }
            progress = new ProgressDialog(activity);
            progress.setMessage(getText(messageId).toString());
            progress.show();
        }

        /**
         * Runs on the UI thread after doInBackground. When checkStatusCode accepts the result, a
         * load builds the screen with initView and a save runs updateView, and selectedIndex then
         * goes back to -1. The progress dialog is closed in every case.
         */
        @Override
        public void onPostExecute(Integer result) {
            if (active == false) {
                return;
            }
            if ((getEditHolder(SfaReportEdit.this) != null)
                    && ReportEditState.callCheckResult(getEditHolder(SfaReportEdit.this), result)) {
                if (getEditHolder(SfaReportEdit.this).getSelectedIndex() != 3) {
                    ReportEditState.callRefreshView(getEditHolder(SfaReportEdit.this));
                } else {
                    ReportEditState.callUpdateView(getEditHolder(SfaReportEdit.this), result);
                }
                ReportEditState.callSetSelectedIndex(getEditHolder(SfaReportEdit.this), -1);
            }
            if (progress != null) {
                progress.dismiss();
            }
        }

        /**
         * Marks the task inactive and closes the progress dialog.
         */
        @Override
        public void onCancelled() {
            active = false;
            // プログレス削除
            if (progress != null) {
                progress.dismiss();
            }
        }

    }
}
