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

// The report-editing activity. Other sections of this class declare ReportLoadTask and these
// ReportEditState members used here:
//   public static void applyPairText(ReportEditState state, String first, String second)
//   public static void applyQuad(ReportEditState state, String first, String second, String third, String fourth)
//   public static void applyFullRecord(ReportEditState state, String first, String second, String third, boolean allDay, String fourth, String fifth, boolean allMembers, List members, String sixth, String seventh, String eighth)
//   public static void applyRecordFields(ReportEditState state, String first, String second, String third, String fourth, String fifth)
//   public static void applyUnit(ReportEditState state, RecordHolder record)
//   public static void applyRecord(ReportEditState state, RecordHolder record)
//   public static void applyNegotiationReload(ReportEditState state, String first)
//   public static void applyTripleText(ReportEditState state, String first, String second, String third)
//   public static void applyThreeTexts(ReportEditState state, String first, String second, String third)
//   public static void applyFiveTexts(ReportEditState state, String first, String second, String third, String fourth, String fifth)
//   public static void applySolution(ReportEditState state, String first, String second)
//   public static void applySixTexts(ReportEditState state, String first, String second, String third, String fourth, String fifth, String sixth)
//   public final void handleView(View view)
//   public final void startLoadTask()
//   public final int checkInput()
//   public final void refreshView()
//   public final void updateView(int index)
//   public final int parseResponse(InputStream stream)
//   public final View createRowView(String first, String second)
//   public final boolean checkResult(int index)
//   public final void resetView()
//   public final void clearInput()
//   public final void clearPendingView()
//   public final void applyText(String text)
//   public final void fillContract(String first, String second, String third, String fourth, String fifth, String sixth, String seventh)
//   public final void setCustCase(String first, String second, String third)
//   public final void setSelectedIndex(int index)
//   public final void updateState(boolean flag)
//   public final void applyScheduleFields(String first, String second, String third, String fourth, String fifth, List members, String sixth, String seventh)
public class SfaReportEdit extends BaseEditActivity {

    public ReportLoadTask loadTask2 = null;
    public ReportEditState editHolder = null;
    public String today = "";
    public boolean isNew = false;
    public SearchCondition reportData = null;
    public SearchCondition model = null;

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

    @Override
    public void onSearchesFinished() {
        // The two search results are cloned into reportData and model before the load task starts,
        // so the task sees the conditions from the finished searches. Later edits to
        // customerResult or managerResult in onActivityResult are made to those fields, not to
        // these clones.
        reportData = customerResult.clone();
        model = managerResult.clone();
        ReportEditState.callSetSelectedIndex(editHolder, 0);
        ReportEditState.callStartLoadTask(editHolder);
    }

    @Override
    public void onContentLoaded(int paramInt) {
    }

    @Override
    public int parseContent(InputStream paramInputStream) {
        return 0;
    }

    @Override
    public void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent) {
        super.onActivityResult(paramInt1, paramInt2, paramIntent);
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
        // Every result value starts as "" and each extra is turned from null into "", so the apply
        // checks below can compare with "" and never meet null. With a null intent all values stay
        // "", and the toast and Filter updates are skipped.
        if (paramIntent != null) {
            if (paramIntent.getCharSequenceExtra("resultMessage") != null) {
                // The duration argument 0 is Toast.LENGTH_SHORT. The message is shown for any
                // request code and any result code.
                Toast.makeText(this, paramIntent.getCharSequenceExtra("resultMessage").toString(), 0).show();
            }
            String v;
            switch(paramInt1) {
            case 10:
                v = paramIntent.getStringExtra("CustomerId");
                if (v == null) v = "";
                resCId = v;
                v = paramIntent.getStringExtra("CustomerName");
                if (v == null) v = "";
                resCNm = v;
                // A returned Filter replaces customerResult here, before the result code is
                // checked, so it is kept even when the picker did not return RESULT_OK.
                if (paramIntent.getSerializableExtra("Filter") != null) {
                    customerResult = (SearchCondition)paramIntent.getSerializableExtra("Filter");
                }
                break;
            case 11:
                v = paramIntent.getStringExtra("ManagerId");
                if (v == null) v = "";
                resMId = v;
                v = paramIntent.getStringExtra("ManagerName");
                if (v == null) v = "";
                resMNm = v;
                v = paramIntent.getStringExtra("CustomerId");
                if (v == null) v = "";
                resCId = v;
                v = paramIntent.getStringExtra("CustomerName");
                if (v == null) v = "";
                resCNm = v;
                if (paramIntent.getSerializableExtra("Filter") != null) {
                    // The Filter from this request is stored in managerResult whatever the result
                    // code is.
                    managerResult = (SearchCondition)paramIntent.getSerializableExtra("Filter");
                }
                break;
            case 38:
                v = paramIntent.getStringExtra("CustomerId");
                if (v == null) v = "";
                resCId = v;
                v = paramIntent.getStringExtra("CustomerName");
                if (v == null) v = "";
                resCNm = v;
                v = paramIntent.getStringExtra("DispSort");
                if (v == null) v = "";
                resSort = v;
                if (paramIntent.getSerializableExtra("Filter") != null) {
                    // The Filter from this request replaces reportData directly, not through
                    // customerResult, and the result code is not checked first.
                    reportData = (SearchCondition)paramIntent.getSerializableExtra("Filter");
                }
                break;
            case 39:
                v = paramIntent.getStringExtra("start_time");
                if (v == null) v = "";
                startTime = v;
                v = paramIntent.getStringExtra("end_time");
                if (v == null) v = "";
                endTime = v;
                v = paramIntent.getStringExtra("allday_flag");
                if (v == null) v = "";
                allDayFlag = v;
                v = paramIntent.getStringExtra("title");
                if (v == null) v = "";
                title = v;
                v = paramIntent.getStringExtra("google_detail");
                if (v == null) v = "";
                googleDetail = v;
                break;
            case 21:
                // A missing Schedule extra leaves mSchedule null. The apply step then skips this
                // request entirely.
                mSchedule = (ScheduleItem)paramIntent.getSerializableExtra("Schedule");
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
            case 22:
            // Requests 22 and 23 read the same EntryList extra. They differ only in how it is
            // applied below.
            case 23:
                mEntryList = (RecordHolder)paramIntent.getSerializableExtra("EntryList");
                break;
            case 24:
                v = paramIntent.getStringExtra("Xml");
                if (v == null) v = "";
                resXml = v;
                if (paramIntent.getSerializableExtra("Filter") != null) {
                    // The Filter from this request is stored in negotiationResult whatever the
                    // result code is.
                    negotiationResult = (SearchCondition)paramIntent.getSerializableExtra("Filter");
                }
                break;
            case 25:
                v = paramIntent.getStringExtra("ManagerId");
                if (v == null) v = "";
                resMId = v;
                v = paramIntent.getStringExtra("ManagerName");
                if (v == null) v = "";
                resMNm = v;
                v = paramIntent.getStringExtra("HistoryId");
                if (v == null) v = "";
                resHist = v;
                if (paramIntent.getSerializableExtra("Filter") != null) {
                    // The Filter from this request replaces model directly, not through
                    // managerResult.
                    model = (SearchCondition)paramIntent.getSerializableExtra("Filter");
                }
                break;
            case 26:
                v = paramIntent.getStringExtra("GoodsId");
                if (v == null) v = "";
                resGId = v;
                v = paramIntent.getStringExtra("GoodsName");
                if (v == null) v = "";
                resGNm = v;
                v = paramIntent.getStringExtra("HistoryId");
                if (v == null) v = "";
                resHist = v;
                v = paramIntent.getStringExtra("CostPrice");
                if (v == null) v = "";
                resCost = v;
                v = paramIntent.getStringExtra("SalesPrice");
                if (v == null) v = "";
                resSales = v;
                if (paramIntent.getSerializableExtra("Filter") != null) {
                    // The Filter from this request is stored in goodsResult whatever the result
                    // code is.
                    goodsResult = (SearchCondition)paramIntent.getSerializableExtra("Filter");
                }
                break;
            case 27:
                v = paramIntent.getStringExtra("Id");
                if (v == null) v = "";
                mId = v;
                v = paramIntent.getStringExtra("ClassifyId");
                if (v == null) v = "";
                dealClassId = v;
                v = paramIntent.getStringExtra("StatusId");
                if (v == null) v = "";
                statusId = v;
                v = paramIntent.getStringExtra("FromDate");
                if (v == null) v = "";
                fromDate = v;
                v = paramIntent.getStringExtra("ToDate");
                if (v == null) v = "";
                toDate = v;
                v = paramIntent.getStringExtra("PaymentMethodId");
                if (v == null) v = "";
                paymentMethodId = v;
                v = paramIntent.getStringExtra("Notice");
                if (v == null) v = "";
                remarks = v;
                break;
            case 28:
                v = paramIntent.getStringExtra("Id");
                if (v == null) v = "";
                mId = v;
                v = paramIntent.getStringExtra("Name");
                if (v == null) v = "";
                mName = v;
                v = paramIntent.getStringExtra("Detail");
                if (v == null) v = "";
                mDetail = v;
                break;
            case 29:
                v = paramIntent.getStringExtra("Id");
                if (v == null) v = "";
                mId = v;
                v = paramIntent.getStringExtra("Detail");
                if (v == null) v = "";
                mDetail = v;
                break;
            case 30:
                v = paramIntent.getStringExtra("Id");
                if (v == null) v = "";
                mId = v;
                v = paramIntent.getStringExtra("Name");
                if (v == null) v = "";
                mName = v;
                v = paramIntent.getStringExtra("FromDateTime");
                if (v == null) v = "";
                fromDateTime = v;
                v = paramIntent.getStringExtra("ToDateTime");
                if (v == null) v = "";
                toDateTime = v;
                v = paramIntent.getStringExtra("AllDay");
                if (v == null) v = "";
                allDay = v;
                v = paramIntent.getStringExtra("Member");
                if (v == null) v = "";
                memberId = v;
                v = paramIntent.getStringExtra("Whole");
                if (v == null) v = "";
                whole = v;
                break;
            case 31:
                v = paramIntent.getStringExtra("Id");
                if (v == null) v = "";
                mId = v;
                v = paramIntent.getStringExtra("Name");
                if (v == null) v = "";
                mName = v;
                v = paramIntent.getStringExtra("LimitDate");
                if (v == null) v = "";
                limitDate = v;
                v = paramIntent.getStringExtra("LimitFlag");
                if (v == null) v = "";
                limitFlag = v;
                v = paramIntent.getStringExtra("RankId");
                if (v == null) v = "";
                rankId = v;
                v = paramIntent.getStringExtra("Body");
                if (v == null) v = "";
                body = v;
                break;
            default:
                break;
            }
        }
        // This check comes after the switch. The toast and every Filter update still happen when
        // no edit state exists, but no form field is touched.
        if (editHolder == null) return;
        // -1 is Activity.RESULT_OK. Most branches below apply only when it is returned and the
        // required values are non-empty.
        if (paramInt1 == 10) {
            if (paramInt2 == -1 && !resCId.equals("") && !resCNm.equals("")) {
                ReportEditState.applyPairText(editHolder, resCId, resCNm);
            }
        } else if (paramInt1 == 11) {
            // No value is checked for emptiness here. On RESULT_OK, empty ids or names are applied
            // as "".
            if (paramInt2 == -1) {
                ReportEditState.applyQuad(editHolder, resMId, resMNm, resCId, resCNm);
            }
        } else if (paramInt1 == 21) {
            if (paramInt2 == -1 && mSchedule != null) {
                // The schedule fields are applied before the manager and customer values taken
                // from the same schedule. A null getter result is passed through as it is, because
                // only the four manager and customer values were turned into "".
                ReportEditState.applyFullRecord(editHolder, mSchedule.getTitle(), mSchedule.getStartTime(), mSchedule.getEndTime(),
                                      mSchedule.isAllDay(), mSchedule.getTypeId(), mSchedule.getMemberGroup(), mSchedule.isAllMembers(),
                                      mSchedule.getMembers(), mSchedule.getScheduleId(), mSchedule.getProjectId(), mSchedule.getProjectName());
                ReportEditState.applyQuad(editHolder, resMId, resMNm, resCId, resCNm);
            }
        } else if (paramInt1 == 39) {
            if (paramInt2 == -1) {
                // The five schedule strings are applied even when empty, because only the result
                // code is checked.
                ReportEditState.applyRecordFields(editHolder, startTime, endTime, allDayFlag, title, googleDetail);
            }
        } else if (paramInt1 == 22) {
            if (paramInt2 == -1 && mEntryList != null) {
                ReportEditState.applyUnit(editHolder, mEntryList);
            }
        } else if (paramInt1 == 23) {
            if (paramInt2 == -1 && mEntryList != null) {
                ReportEditState.applyRecord(editHolder, mEntryList);
            }
        } else if (paramInt1 == 24) {
            if (paramInt2 == -1 && !resXml.equals("")) {
                ReportEditState.applyNegotiationReload(editHolder, resXml);
            }
        } else if (paramInt1 == 38) {
            if (paramInt2 == -1 && !resCId.equals("") && !resCNm.equals("") && !resSort.equals("")) {
                ReportEditState.applyTripleText(editHolder, resCId, resCNm, resSort);
            }
        } else if (paramInt1 == 25) {
            if (paramInt2 == -1 && !resMId.equals("") && !resMNm.equals("") && !resHist.equals("")) {
                ReportEditState.applyThreeTexts(editHolder, resMId, resMNm, resHist);
            }
        } else if (paramInt1 == 26) {
            // No value is checked for emptiness here. On RESULT_OK, an empty goods id, name or
            // price is applied as "".
            if (paramInt2 == -1) {
                ReportEditState.applyFiveTexts(editHolder, resGId, resGNm, resHist, resCost, resSales);
            }
        } else if (paramInt1 == 27) {
            // Only id, status and the two dates are required. The class id, payment method and
            // remarks may be "".
            if (paramInt2 == -1 && !mId.equals("") && !statusId.equals("") && !fromDate.equals("") && !toDate.equals("")) {
                ReportEditState.callFillContract(editHolder, mId, dealClassId, statusId, fromDate, toDate, paymentMethodId, remarks);
            }
        } else if (paramInt1 == 28) {
            // mDetail may be "". Only id and name are required.
            if (paramInt2 == -1 && !mId.equals("") && !mName.equals("")) {
                ReportEditState.callSetCustCase(editHolder, mId, mName, mDetail);
            }
        } else if (paramInt1 == 29) {
            if (paramInt2 == -1 && !mId.equals("")) {
                ReportEditState.applySolution(editHolder, mId, mDetail);
            }
        } else if (paramInt1 == 30) {
            if (paramInt2 == -1 && !mId.equals("") && !mName.equals("") && !fromDateTime.equals("") && !toDateTime.equals("")) {
                // The member list argument is always null from this path. The member is passed
                // only as the memberId string.
                ReportEditState.callApplyScheduleFields(editHolder, mId, mName, fromDateTime, toDateTime, allDay, null, memberId, whole);
            }
        } else if (paramInt1 == 31) {
            // This is the only branch that acts on a result other than RESULT_OK: any other result
            // clears the pending view. A RESULT_OK with an empty name changes nothing.
            if (paramInt2 == -1) {
                if (!mName.equals("")) {
                    ReportEditState.applySixTexts(editHolder, mId, mName, limitDate, limitFlag, rankId, body);
                }
            } else {
                ReportEditState.callClearPendingView(editHolder);
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Intent intent = getIntent();
        // A missing ReportId becomes "", so reportId is never null after onCreate.
        if ((reportId = intent.getStringExtra("ReportId")) == null) {
            reportId = "";
        }
        // A missing Today extra falls back to the current date from libCommon, so today is never
        // null.
        if ((today = intent.getStringExtra("Today")) == null) {
            today = BaseEditActivity.libCommon.getCurrentDate();
        }
        String type = intent.getStringExtra("Type");
        // isNew is set only when Type equals "New" exactly. Any other value or a missing extra
        // leaves it false.
        if (type != null && type.equals("New")) {
            isNew = true;
        }
        // The edit state must exist before startSearches. onSearchesFinished calls into
        // editHolder, and it has no null check.
        if (editHolder == null) {
            editHolder = new ReportEditState(this, null);
        }
        // These four search types are queued before startSearches. The searches started there lead
        // to onSearchesFinished.
        searchTypes.add(Integer.valueOf(3));
        searchTypes.add(Integer.valueOf(4));
        searchTypes.add(Integer.valueOf(5));
        searchTypes.add(Integer.valueOf(6));
        startSearches();
    }

    // Holds the report's form values and widgets.
    public class ReportEditState {
        public String departmentFilter = "";
        public String reportTitle = "";
        public ReportForm report = null;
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
        public long durationMillis = 0L;
        /**
         * -1 means no item is selected yet. onSearchesFinished sets it to 0 before the load task
         * starts.
         */
        public int selectedIndex = -1;
        public Button startDateButton = null;
        public Button startTimeButton = null;
        public Button addButton = null;
        public Button endTimeButton = null;
        public View selectedView = null;
        public View contentView = null;
        public View contractAreaView = null;
        /**
         * The form starts editable.
         */
        public boolean editable = true;
        public String defaultEvaluation = "";
        public AdapterView.OnItemSelectedListener psTypeListener = null;
        public String projectId = "";
        public String projectName = "";
        public AdapterView.OnItemSelectedListener itemSelectedListener = null;
        public String departmentId = "";
        public String departmentName = "";
        /**
         * The form starts with no recorded changes.
         */
        public boolean changed = false;
        public ArrayList<String> evaluationCodes = null;
        public BaseEditActivity activity;
        public FormViewBuilder itemsManager;

        /**
         * Sets a default result at construction: result code 0 (RESULT_CANCELED) with LogoutFlag
         * false, an empty ErrorMsg and the shared libCommon. This is the result the caller
         * receives if the activity finishes without setting another one.
         */
        public ReportEditState(BaseEditActivity paramBaseEditActivity) {
            activity = paramBaseEditActivity;
            itemsManager = new FormViewBuilder(paramBaseEditActivity);
            Intent localIntent = new Intent();
            localIntent.putExtra("LogoutFlag", false);
            localIntent.putExtra("ErrorMsg", "");
            localIntent.putExtra("LibCommon", BaseEditActivity.libCommon);
            paramBaseEditActivity.setResult(0, localIntent);
        }

        /**
         * The second argument is ignored. This constructor only delegates to the one-argument
         * form. onCreate uses it with null.
         */
        public ReportEditState(BaseEditActivity paramBaseEditActivity, EmptyStub56 paramEmptyStub) {
            this(paramBaseEditActivity);
        }

        public static void setEndHour(ReportEditState state, int value) {
            state.endHour = value;
        }

        public static int callParseResponse(ReportEditState state, InputStream stream) {
            return state.parseResponse(stream);
        }

        public static void setStartMinute(ReportEditState state, int value) {
            state.startMinute = value;
        }

        public static boolean callCheckResult(ReportEditState state, int index) {
            return state.checkResult(index);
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
            state.handleView(view);
        }

        public static void callStartLoadTask(ReportEditState state) {
            state.startLoadTask();
        }

        public static int callCheckInput(ReportEditState state) {
            return state.checkInput();
        }

        public static void callRefreshView(ReportEditState state) {
            state.refreshView();
        }

        public static void callUpdateView(ReportEditState state, int index) {
            state.updateView(index);
        }

        public static View callCreateRowView(ReportEditState state, String first, String second) {
            return state.createRowView(first, second);
        }

        public static void callResetView(ReportEditState state) {
            state.resetView();
        }

        public static void callApplyScheduleFields(ReportEditState state, String first, String second, String third,
                String fourth, String fifth, List list, String sixth, String seventh) {
            state.applyScheduleFields(first, second, third, fourth, fifth, list, sixth, seventh);
        }

        public static void callClearInput(ReportEditState state) {
            state.clearInput();
        }

        public static void callClearPendingView(ReportEditState state) {
            state.clearPendingView();
        }

        public static void callApplyText(ReportEditState state, String text) {
            state.applyText(text);
        }

        public static void callFillContract(ReportEditState state, String first, String second, String third,
                String fourth, String fifth, String sixth, String seventh) {
            state.fillContract(first, second, third, fourth, fifth, sixth, seventh);
        }

        public static void callSetCustCase(ReportEditState state, String first, String second, String third) {
            state.setCustCase(first, second, third);
        }

        public static void callSetSelectedIndex(ReportEditState state, int index) {
            state.setSelectedIndex(index);
        }

        public static void callUpdateState(ReportEditState state, boolean flag) {
            state.updateState(flag);
        }

        public static BaseEditActivity getActivity(ReportEditState state) {
            return state.activity;
        }
    }

}
