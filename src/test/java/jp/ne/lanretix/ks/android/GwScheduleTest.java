package jp.ne.lanretix.ks.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import app.form.LoginSession;
import standin.StandInServer;

/** Issue 9: the schedule list, calendar, day view, detail and delete against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GwScheduleTest {

    private Context context;
    private StandInServer server;
    private LoginSession session;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = StandIn.start(context);
        copyIntentsOnStart();
        session = StandIn.signIn(context, "yamada", "yamada123");
    }

    @After
    public void tearDown() throws Exception {
        StandIn.stop(server);
    }

    static void settle() throws Exception {
        StandIn.settle();
    }

    /** Started intents as copied when started (a device parcels them then), by screen class. */
    static final java.util.Map<String, Intent> STARTED = new java.util.concurrent.ConcurrentHashMap<>();

    /** Copies every intent as it is started, as a device does, so later changes to its extras don't reach the next screen. */
    static void copyIntentsOnStart() {
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().addMonitor(new android.app.Instrumentation.ActivityMonitor() {
            @Override
            public android.app.Instrumentation.ActivityResult onStartActivity(Intent intent) {
                STARTED.put(intent.getComponent().getClassName(), parceled(intent));
                return null;
            }
        });
    }

    /** The intent as the receiving screen gets it on a device: extras copied through a Parcel. */
    static Intent parceled(Intent intent) {
        if (intent == null) {
            return null;
        }
        android.os.Parcel p = android.os.Parcel.obtain();
        intent.writeToParcel(p, 0);
        p.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(p);
        p.recycle();
        return copy;
    }

    static String day(int offset) {
        return LocalDate.now().plusDays(offset).format(DateTimeFormatter.BASIC_ISO_DATE);
    }

    private Intent intent(Class<?> screen) {
        Intent intent = new Intent(context, screen);
        intent.putExtra("LibCommon", session);
        return intent;
    }

    /** Texts of every group and child row of an expandable list, as its adapter draws them. */
    static List<String> rows(ExpandableListView list) {
        List<String> out = new ArrayList<>();
        ExpandableListAdapter a = list.getExpandableListAdapter();
        for (int g = 0; g < a.getGroupCount(); g++) {
            StringBuilder sb = new StringBuilder();
            texts(a.getGroupView(g, true, null, list), sb);
            for (int c = 0; c < a.getChildrenCount(g); c++) {
                sb.append(" |");
                texts(a.getChildView(g, c, c == a.getChildrenCount(g) - 1, null, list), sb);
            }
            out.add(sb.toString());
        }
        return out;
    }

    static void texts(View v, StringBuilder sb) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
            sb.append(' ').append(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    static String textsOf(View v) {
        StringBuilder sb = new StringBuilder();
        texts(v, sb);
        return sb.toString();
    }

    static String rowOf(List<String> rows, String date) {
        String shown = date.substring(0, 4) + "/" + date.substring(4, 6) + "/" + date.substring(6, 8);
        for (String r : rows) {
            if (r.contains(shown)) {
                return r;
            }
        }
        return null;
    }

    @Test
    public void fourWeekListShowsDaysShiftsAndOtherMembers() throws Exception {
        Intent intent = intent(GwScheduleList.class);
        intent.putExtra("Today", day(0));
        GwScheduleList list = Robolectric.buildActivity(GwScheduleList.class, intent).setup().get();
        settle();
        ExpandableListView view = list.findViewById(R.id.gw_schedule_list_list);
        List<String> rows = rows(view);
        assertEquals(29, rows.size());
        String today = rowOf(rows, day(0));
        assertTrue(today, today.contains("営業会議") && today.contains("10:00-11:00") && today.contains("顧客訪問"));
        assertTrue(rowOf(rows, day(1)).contains("出張"));
        assertFalse(today.contains("取引先来訪"));
        assertNotNull(rowOf(rows, day(-7)));
        assertNotNull(rowOf(rows, day(21)));

        // the footer "次の2週間" centres the four weeks on the last day shown
        android.widget.ListAdapter wrapped = view.getAdapter();
        footer(wrapped.getView(wrapped.getCount() - 1, null, view), R.id.btn_footer).performClick();
        settle();
        rows = rows((ExpandableListView) list.findViewById(R.id.gw_schedule_list_list));
        assertNull(rowOf(rows, day(0)));
        assertNotNull(rowOf(rows, day(35)));
        assertTrue(rowOf(rows, day(9)).contains("設計レビュー") == false);

        // a project member's schedule: the project spinner opens the member picker
        Spinner project = list.findViewById(R.id.gw_schedule_list_project);
        project.setSelection(1);
        settle();
        Intent pick = shadowOf(list).getNextStartedActivity();
        assertEquals(GwScheduleSelectMember.class.getName(), pick.getComponent().getClassName());
        assertEquals("List", pick.getStringExtra("Called"));
        GwScheduleSelectMember picker = Robolectric.buildActivity(GwScheduleSelectMember.class, parceled(pick)).setup().get();
        settle();
        android.widget.ListView users = picker.findViewById(R.id.gw_schedule_selectmember_entrylist);
        int suzuki = -1;
        for (int i = 0; i < users.getCount(); i++) {
            if (users.getItemAtPosition(i) instanceof app.list.TitledMessageItem
                    && ((app.list.TitledMessageItem) users.getItemAtPosition(i)).getTitle().equals("鈴木 花子")) {
                suzuki = i;
            }
        }
        assertTrue(suzuki >= 0);
        users.performItemClick(null, suzuki, suzuki);
        assertTrue(picker.isFinishing());
        shadowOf(list).receiveResult(pick, Activity.RESULT_OK, parceled(shadowOf(picker).getResultIntent()));
        settle();
        rows = rows((ExpandableListView) list.findViewById(R.id.gw_schedule_list_list));
        String suzukiToday = rowOf(rows, day(0));
        assertTrue(suzukiToday, suzukiToday.contains("取引先来訪") && suzukiToday.contains("営業会議"));
        assertFalse(suzukiToday.contains("顧客訪問"));
        assertEquals("鈴木 花子", ((TextView) list.findViewById(R.id.gw_schedule_list_mode_name)).getText().toString());
    }

    static View footer(View v, int id) {
        return v.findViewById(id);
    }

    /** The four-week list as GwHome opens it, loaded. */
    private GwScheduleList openList() throws Exception {
        Intent intent = intent(GwScheduleList.class);
        intent.putExtra("Today", day(0));
        GwScheduleList list = Robolectric.buildActivity(GwScheduleList.class, intent).setup().get();
        settle();
        return list;
    }

    private <T extends Activity> T next(Activity from, Class<T> screen) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        T to = Robolectric.buildActivity(screen, GwScheduleTest.STARTED.getOrDefault(screen.getName(), next)).setup().get();
        settle();
        return to;
    }

    static String cell(Activity calendar, String date) {
        View cell = calendar.findViewById(R.id.gw_schedule_calendar_table).findViewById(Integer.parseInt(date));
        if (cell == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        texts(cell, sb);
        return sb.toString();
    }

    static void touch(View v) {
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void monthCalendarShowsEntriesChangesMonthAndOpensADay() throws Exception {
        GwScheduleList list = openList();
        list.findViewById(R.id.gw_schedule_list_monthly).performClick();
        GwScheduleCalendar calendar = next(list, GwScheduleCalendar.class);
        String ym = day(0).substring(0, 4) + "/" + day(0).substring(4, 6);
        assertEquals(ym, label(calendar));
        String today = cell(calendar, day(0));
        assertTrue(today, today.contains("10:00 会議") && today.contains("14:00 外出"));
        assertTrue(cell(calendar, day(1)).contains("終日  外出"));

        LocalDate first = LocalDate.now().withDayOfMonth(1);
        String nextFirst = first.plusMonths(1).format(DateTimeFormatter.BASIC_ISO_DATE);
        calendar.findViewById(R.id.gw_schedule_calendar_next).performClick();
        settle();
        assertEquals(nextFirst.substring(0, 4) + "/" + nextFirst.substring(4, 6), label(calendar));
        assertNotNull(cell(calendar, nextFirst));
        calendar.findViewById(R.id.gw_schedule_calendar_prev).performClick();
        settle();
        calendar.findViewById(R.id.gw_schedule_calendar_prev).performClick();
        settle();
        String prevFirst = first.minusMonths(1).format(DateTimeFormatter.BASIC_ISO_DATE);
        assertEquals(prevFirst.substring(0, 4) + "/" + prevFirst.substring(4, 6), label(calendar));
        touch(calendar.findViewById(R.id.gw_schedule_calendar_yearmonth));
        settle();
        assertEquals(ym, label(calendar));

        // a tap on a day with entries opens that day's list
        touch(calendar.findViewById(R.id.gw_schedule_calendar_table).findViewById(Integer.parseInt(day(0))));
        settle();
        Intent dayList = shadowOf(calendar).getNextStartedActivity();
        assertEquals(GwScheduleList.class.getName(), dayList.getComponent().getClassName());
        assertEquals(day(0), dayList.getStringExtra("Date"));
    }

    /** The month shown (the screen sets its layout anew after each load). */
    static String label(Activity calendar) {
        return ((TextView) calendar.findViewById(R.id.gw_schedule_calendar_yearmonth)).getText().toString();
    }

    static List<String> dailyRows(GwScheduleDaily daily) {
        return rows((ExpandableListView) daily.findViewById(R.id.gw_schedule_daily_list));
    }

    @Test
    public void dayViewByMemberPagesAndChangesDay() throws Exception {
        GwScheduleList list = openList();
        list.findViewById(R.id.gw_schedule_list_daily).performClick();
        GwScheduleDaily daily = next(list, GwScheduleDaily.class);
        List<String> rows = dailyRows(daily);
        assertEquals(1, rows.size());
        assertTrue(rows.get(0), rows.get(0).contains("山田 太郎") && rows.get(0).contains("営業会議") && rows.get(0).contains("顧客訪問"));

        daily.findViewById(R.id.gw_schedule_daily_next_img).performClick();
        settle();
        TextView date = daily.findViewById(R.id.gw_schedule_daily_date);
        assertTrue(date.getText().toString().startsWith(day(1).substring(0, 4) + "/" + day(1).substring(4, 6) + "/" + day(1).substring(6)));
        assertTrue(dailyRows(daily).get(0).contains("出張"));
        daily.findViewById(R.id.gw_schedule_daily_prev_img).performClick();
        settle();

        // the members of マイグループ (three), two to a page
        Spinner project = daily.findViewById(R.id.gw_schedule_daily_project);
        assertEquals("マイグループ", project.getAdapter().getItem(2));
        project.setSelection(2);
        settle();
        rows = dailyRows(daily);
        assertEquals(2, rows.size());
        assertTrue(rows.get(1), rows.get(1).contains("鈴木 花子") && rows.get(1).contains("取引先来訪"));
        ExpandableListView view = daily.findViewById(R.id.gw_schedule_daily_list);
        android.widget.ListAdapter wrapped = view.getAdapter();
        wrapped.getView(wrapped.getCount() - 1, null, view).findViewById(R.id.btn_footer).performClick();
        settle();
        rows = dailyRows(daily);
        assertEquals(rows.toString(), 1, rows.size());
        assertTrue(rows.get(0), rows.get(0).contains("田中 一郎"));
    }

    /** Taps the list's child row whose texts contain the title, as a user would. */
    static void tapChild(ExpandableListView view, String title) {
        ExpandableListAdapter a = view.getExpandableListAdapter();
        for (int g = 0; g < a.getGroupCount(); g++) {
            for (int c = 0; c < a.getChildrenCount(g); c++) {
                View child = a.getChildView(g, c, false, null, view);
                StringBuilder sb = new StringBuilder();
                texts(child, sb);
                if (sb.toString().contains(title)) {
                    view.expandGroup(g);
                    int flat = view.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                    view.performItemClick(child, flat, a.getChildId(g, c));
                    return;
                }
            }
        }
        throw new AssertionError("no row " + title);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void detailFromTheListShowsTheScheduleAndDeletes() throws Exception {
        GwScheduleList list = openList();
        tapChild((ExpandableListView) list.findViewById(R.id.gw_schedule_list_list), "営業会議");
        GwScheduleView detail = next(list, GwScheduleView.class);
        assertEquals("営業会議", text(detail, R.id.gw_schedule_view_list_title));
        assertTrue(text(detail, R.id.gw_schedule_view_list_startdatetime).contains("10:00"));
        assertTrue(text(detail, R.id.gw_schedule_view_list_enddatetime).contains("11:00"));
        String members = text(detail, R.id.gw_schedule_view_list_member);
        assertTrue(members, members.contains("山田 太郎") && members.contains("鈴木 花子"));
        assertEquals("第2会議室", text(detail, R.id.gw_schedule_view_list_memo));

        detail.findViewById(R.id.gw_schedule_view_delete).performClick();
        android.app.AlertDialog confirm = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertNull(server.find("schedules", "schedule_id", "1"));
        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        shadowOf(list).receiveResult(new Intent(list, GwScheduleView.class), Activity.RESULT_OK, parceled(shadowOf(detail).getResultIntent()));
        settle();
        String today = rowOf(rows((ExpandableListView) list.findViewById(R.id.gw_schedule_list_list)), day(0));
        assertFalse(today, today.contains("営業会議"));
        assertTrue(today.contains("顧客訪問"));

        // the detail as the SFA screens open it (no Xml): fetched by schedule id
        Intent byId = intent(GwScheduleView.class);
        byId.putExtra("ScheduleId", "11");
        byId.putExtra("Today", day(0));
        GwScheduleView fetched = Robolectric.buildActivity(GwScheduleView.class, byId).setup().get();
        settle();
        assertEquals("週次定例", text(fetched, R.id.gw_schedule_view_list_title));
        assertTrue(text(fetched, R.id.gw_schedule_view_list_facility).contains("第1会議室"));
        assertEquals("本社3階", text(fetched, R.id.gw_schedule_view_list_place));
    }

    @Test
    public void longPressInTheDayViewOffersActionsAndDeletes() throws Exception {
        GwScheduleList list = openList();
        list.findViewById(R.id.gw_schedule_list_daily).performClick();
        GwScheduleDaily daily = next(list, GwScheduleDaily.class);
        ExpandableListView view = daily.findViewById(R.id.gw_schedule_daily_list);
        rows(view);
        app.list.ColorizedExpandableAdapter a = (app.list.ColorizedExpandableAdapter) view.getExpandableListAdapter();
        int c = 0;
        while (!((java.util.Map<?, ?>) a.getChild(0, c)).get("INFO").equals("顧客訪問")) {
            c++;
        }
        View row = a.getChildView(0, c, false, null, view);
        view.getOnItemLongClickListener().onItemLongClick(view, row, 0, a.getCombinedChildId(0, c));
        android.app.AlertDialog actions = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        android.widget.ListAdapter items = actions.getListView().getAdapter();
        assertEquals(3, items.getCount());
        assertEquals(context.getString(R.string.common_delete), items.getItem(2).toString());
        org.robolectric.shadows.ShadowAlertDialog shadow = shadowOf(actions);
        shadow.clickOnItem(2);
        android.app.AlertDialog confirm = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertNull(server.find("schedules", "schedule_id", "2"));
        List<String> rows = dailyRows(daily);
        assertFalse(rows.get(0), rows.get(0).contains("顧客訪問"));
        assertTrue(rows.get(0).contains("営業会議"));
    }

    @Test
    public void deletingAScheduleAlreadyGoneShowsTheServerMessage() throws Exception {
        GwScheduleList list = openList();
        tapChild((ExpandableListView) list.findViewById(R.id.gw_schedule_list_list), "営業会議");
        GwScheduleView detail = next(list, GwScheduleView.class);
        server.table("schedules").remove(server.find("schedules", "schedule_id", "1"));
        detail.findViewById(R.id.gw_schedule_view_delete).performClick();
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("スケジュールが見つかりません",
                shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(detail.isFinishing());
    }

    @Test
    public void endedSessionEndsTheList() throws Exception {
        GwScheduleList list = openList();
        session.saveSessionId(context, "ended");
        ExpandableListView view = list.findViewById(R.id.gw_schedule_list_list);
        view.getAdapter().getView(view.getAdapter().getCount() - 1, null, view).findViewById(R.id.btn_footer).performClick();
        settle();
        // the stand-in's 5001 wipes the stored session; the list shows its error page, whose
        // button closes the screen
        assertEquals(1, session.isLoggedOut(context));
        android.app.AlertDialog error = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.emsg_1001), shadowOf(error).getMessage().toString());
        error.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(list.isFinishing());
    }
}
