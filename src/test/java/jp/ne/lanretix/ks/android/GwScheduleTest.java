/*
 * Exercises the schedule screens reached from the four-week list under Robolectric: the list with
 * paging and another member's view, the month calendar, the per-member day view, the detail,
 * deletes from the detail and from the day view, and an ended session. Its static helpers are
 * shared with GwScheduleEditTest. day gives yyyyMMdd dates relative to today. rows and tapChild
 * read and click expandable lists through their adapters. next and open reopen a started screen
 * with the intent copied when it was started, so copyIntentsOnStart must be installed before any
 * screen starts another.
 */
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
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import app.form.LoginSession;

/** The schedule list, calendar, day view, detail and delete against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GwScheduleTest extends StandInTest {

    @Before
    public void setUp() throws Exception {
        copyIntentsOnStart();
    }

    /** Started intents as copied when started (a device parcels them then), by screen class. */
    static final java.util.Map<String, Intent> STARTED = new java.util.concurrent.ConcurrentHashMap<>();

    /** Copies every intent as it is started, as a device does, so later changes to its extras don't reach the next screen. */
    static void copyIntentsOnStart() {
        // Keyed by the started component's class name, so a later start of the same screen class
        // replaces the earlier copy.
        StandIn.onEachStart(copy -> STARTED.put(copy.getComponent().getClassName(), copy));
    }

    static String day(int offset) {
        // Formats today plus offset days as yyyyMMdd; for example, offset -7 gives the date one
        // week back. Row lookups and calendar cell ids all use this form.
        return LocalDate.now().plusDays(offset).format(DateTimeFormatter.BASIC_ISO_DATE);
    }

    /** Texts of every group and child row of an expandable list, as its adapter draws them. */
    static List<String> rows(ExpandableListView list) {
        List<String> out = new ArrayList<>();
        ExpandableListAdapter a = list.getExpandableListAdapter();
        // One string per group: the group's texts, then each child's texts after " |", so a day
        // row reads as its date header followed by its entries.
        for (int g = 0; g < a.getGroupCount(); g++) {
            StringBuilder sb = new StringBuilder();
            ScreenText.spaced(a.getGroupView(g, true, null, list), sb);
            for (int c = 0; c < a.getChildrenCount(g); c++) {
                sb.append(" |");
                // The last child is drawn with isLastChild true, matching how the list itself
                // draws its final child.
                ScreenText.spaced(a.getChildView(g, c, c == a.getChildrenCount(g) - 1, null, list), sb);
            }
            out.add(sb.toString());
        }
        return out;
    }

    /** Today's row of the four-week list. */
    static String todayRow(Activity list) {
        return rowOf(rows((ExpandableListView) list.findViewById(R.id.gw_schedule_list_list)), day(0));
    }

    static String rowOf(List<String> rows, String date) {
        // Turns yyyyMMdd into the yyyy/MM/dd form the rows show, then returns the first row
        // containing it, or null when the date is outside the range shown.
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
        // Today is passed explicitly, which fixes the four weeks around the current date.
        Intent intent = StandIn.intent(context, GwScheduleList.class, session);
        intent.putExtra("Today", day(0));
        GwScheduleList list = StandIn.open(GwScheduleList.class, intent);
        ExpandableListView view = list.findViewById(R.id.gw_schedule_list_list);
        List<String> rows = rows(view);
        // Twenty-nine groups, one per day from day(-7) through day(21), and the assertions below
        // check both ends.
        assertEquals(29, rows.size());
        String today = rowOf(rows, day(0));
        assertTrue(today, today.contains("営業会議") && today.contains("10:00-11:00") && today.contains("顧客訪問"));
        assertTrue(rowOf(rows, day(1)).contains("出張"));
        // 取引先来訪 is another member's entry, so the signed-in user's own list must not show it until
        // that member is picked below.
        assertFalse(today.contains("取引先来訪"));
        assertNotNull(rowOf(rows, day(-7)));
        assertNotNull(rowOf(rows, day(21)));

        // the footer "次の2週間" centres the four weeks on the last day shown
        StandIn.clickFooter(view);
        StandIn.settle();
        rows = rows((ExpandableListView) list.findViewById(R.id.gw_schedule_list_list));
        // After the footer pages forward, today has left the range and day 35 has entered it.
        assertNull(rowOf(rows, day(0)));
        assertNotNull(rowOf(rows, day(35)));
        assertTrue(rowOf(rows, day(9)).contains("設計レビュー") == false);

        // a project member's schedule: the project spinner opens the member picker
        Spinner project = list.findViewById(R.id.gw_schedule_list_project);
        // Choosing entry 1 of the project spinner does not filter in place; it starts the member
        // picker with Called set to List, which the test answers by hand below.
        project.setSelection(1);
        StandIn.settle();
        Intent pick = shadowOf(list).getNextStartedActivity();
        assertEquals(GwScheduleSelectMember.class.getName(), pick.getComponent().getClassName());
        assertEquals("List", pick.getStringExtra("Called"));
        GwScheduleSelectMember picker = StandIn.open(GwScheduleSelectMember.class, StandIn.parceled(pick));
        android.widget.ListView users = picker.findViewById(R.id.gw_schedule_selectmember_entrylist);
        int suzuki = ScreenText.position(users, app.list.TitledMessageItem.class, app.list.TitledMessageItem::getTitle, "鈴木 花子");
        assertTrue(suzuki >= 0);
        users.performItemClick(null, suzuki, suzuki);
        assertTrue(picker.isFinishing());
        // The result is delivered under the intent that started the picker; after settle, the list
        // shows the picked member's schedules and that member's name in the mode label.
        shadowOf(list).receiveResult(pick, Activity.RESULT_OK, StandIn.parceled(shadowOf(picker).getResultIntent()));
        StandIn.settle();
        rows = rows((ExpandableListView) list.findViewById(R.id.gw_schedule_list_list));
        String suzukiToday = rowOf(rows, day(0));
        assertTrue(suzukiToday, suzukiToday.contains("取引先来訪") && suzukiToday.contains("営業会議"));
        assertFalse(suzukiToday.contains("顧客訪問"));
        assertEquals("鈴木 花子", ScreenText.text(list, R.id.gw_schedule_list_mode_name));
    }

    /** The four-week list as GwHome opens it, loaded. */
    private GwScheduleList openList() throws Exception {
        // Used by the tests below; the static form takes context and session so GwScheduleEditTest
        // can open the same list.
        return openList(context, session);
    }

    /** The four-week list as GwHome opens it for the session, loaded. */
    static GwScheduleList openList(Context context, LoginSession session) throws Exception {
        return StandIn.open(GwScheduleList.class, StandIn.intent(context, GwScheduleList.class, session).putExtra("Today", day(0)));
    }

    /** Opens the screen the activity started next, with its intent as copied when started. */
    static <T extends Activity> T next(Activity from, Class<T> screen) throws Exception {
        return open(screen, StandIn.nextStarted(from, screen));
    }

    /** Opens the screen with the intent it was started with, as copied when started. */
    static <T extends Activity> T open(Class<T> screen, Intent started) throws Exception {
        // getOrDefault prefers the copy kept for that class name at start time and falls back to
        // the given intent only when no copy was kept.
        return StandIn.open(screen, STARTED.getOrDefault(screen.getName(), started));
    }

    static String cell(Activity calendar, String date) {
        // Calendar cells use the yyyyMMdd date parsed as an int as their view id, so a day with no
        // cell in the grid shown gives null.
        View cell = calendar.findViewById(R.id.gw_schedule_calendar_table).findViewById(Integer.parseInt(date));
        return cell == null ? null : ScreenText.spaced(cell);
    }

    static void touch(View v) {
        // Sends a down and then an up 50 ms later at the same point, for views the test drives by
        // touch events instead of performClick.
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void monthCalendarShowsEntriesChangesMonthAndOpensADay() throws Exception {
        GwScheduleList list = openList();
        list.findViewById(R.id.gw_schedule_list_monthly).performClick();
        GwScheduleCalendar calendar = next(list, GwScheduleCalendar.class);
        // The month label has the form yyyy/MM, built from today's yyyyMMdd.
        String ym = day(0).substring(0, 4) + "/" + day(0).substring(4, 6);
        assertEquals(ym, label(calendar));
        String today = cell(calendar, day(0));
        assertTrue(today, today.contains("10:00 会議") && today.contains("14:00 外出"));
        assertTrue(cell(calendar, day(1)).contains("終日  外出"));

        // Working from the first of the month gives nextFirst and prevFirst as the first days of
        // the neighbouring months, whose cells must exist once those months are shown.
        LocalDate first = LocalDate.now().withDayOfMonth(1);
        String nextFirst = first.plusMonths(1).format(DateTimeFormatter.BASIC_ISO_DATE);
        calendar.findViewById(R.id.gw_schedule_calendar_next).performClick();
        StandIn.settle();
        assertEquals(nextFirst.substring(0, 4) + "/" + nextFirst.substring(4, 6), label(calendar));
        assertNotNull(cell(calendar, nextFirst));
        // Two steps back from next month lands on the month before the current one.
        calendar.findViewById(R.id.gw_schedule_calendar_prev).performClick();
        StandIn.settle();
        calendar.findViewById(R.id.gw_schedule_calendar_prev).performClick();
        StandIn.settle();
        String prevFirst = first.minusMonths(1).format(DateTimeFormatter.BASIC_ISO_DATE);
        assertEquals(prevFirst.substring(0, 4) + "/" + prevFirst.substring(4, 6), label(calendar));
        // Touching the month label brings the calendar back to the current month.
        touch(calendar.findViewById(R.id.gw_schedule_calendar_yearmonth));
        StandIn.settle();
        assertEquals(ym, label(calendar));

        // a tap on a day with entries opens that day's list
        touch(calendar.findViewById(R.id.gw_schedule_calendar_table).findViewById(Integer.parseInt(day(0))));
        StandIn.settle();
        // The tap starts the list screen with Date set to the tapped day; the test checks only
        // that started intent and does not open the screen.
        Intent dayList = shadowOf(calendar).getNextStartedActivity();
        assertEquals(GwScheduleList.class.getName(), dayList.getComponent().getClassName());
        assertEquals(day(0), dayList.getStringExtra("Date"));
    }

    /** The month shown (the screen sets its layout anew after each load). */
    static String label(Activity calendar) {
        return ScreenText.text(calendar, R.id.gw_schedule_calendar_yearmonth);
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
        // With no group chosen, the day view shows one member row, the signed-in user's, holding
        // both of today's entries.
        assertEquals(1, rows.size());
        assertTrue(rows.get(0), rows.get(0).contains("山田 太郎") && rows.get(0).contains("営業会議") && rows.get(0).contains("顧客訪問"));

        daily.findViewById(R.id.gw_schedule_daily_next_img).performClick();
        StandIn.settle();
        TextView date = daily.findViewById(R.id.gw_schedule_daily_date);
        assertTrue(date.getText().toString().startsWith(day(1).substring(0, 4) + "/" + day(1).substring(4, 6) + "/" + day(1).substring(6)));
        assertTrue(dailyRows(daily).get(0).contains("出張"));
        daily.findViewById(R.id.gw_schedule_daily_prev_img).performClick();
        StandIn.settle();

        // the members of マイグループ (three), two to a page
        Spinner project = daily.findViewById(R.id.gw_schedule_daily_project);
        // Entry 2 is checked by its label before it is chosen, so a reordered adapter fails here
        // and not in a later assertion.
        assertEquals("マイグループ", project.getAdapter().getItem(2));
        project.setSelection(2);
        StandIn.settle();
        rows = dailyRows(daily);
        // マイグループ's three members fill two rows per page: two on the first page, then the footer
        // pages to the remaining one.
        assertEquals(2, rows.size());
        assertTrue(rows.get(1), rows.get(1).contains("鈴木 花子") && rows.get(1).contains("取引先来訪") && rows.get(1).contains("第2会議室"));
        StandIn.clickFooter(daily.findViewById(R.id.gw_schedule_daily_list));
        StandIn.settle();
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
                if (ScreenText.spaced(child).contains(title)) {
                    // The group is expanded first because a child has a flat list position only
                    // while its group is open; the click then carries that flat position and the
                    // adapter's child id.
                    view.expandGroup(g);
                    int flat = view.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                    view.performItemClick(child, flat, a.getChildId(g, c));
                    return;
                }
            }
        }
        // Fails with the title when no child row matches, so a missing schedule is reported
        // instead of tapping nothing.
        throw new AssertionError("no row " + title);
    }

    @Test
    public void detailFromTheListShowsTheScheduleAndDeletes() throws Exception {
        GwScheduleList list = openList();
        tapChild((ExpandableListView) list.findViewById(R.id.gw_schedule_list_list), "営業会議");
        GwScheduleView detail = next(list, GwScheduleView.class);
        assertEquals("営業会議", ScreenText.text(detail, R.id.gw_schedule_view_list_title));
        assertTrue(ScreenText.text(detail, R.id.gw_schedule_view_list_startdatetime).contains("10:00"));
        assertTrue(ScreenText.text(detail, R.id.gw_schedule_view_list_enddatetime).contains("11:00"));
        String members = ScreenText.text(detail, R.id.gw_schedule_view_list_member);
        assertTrue(members, members.contains("山田 太郎") && members.contains("鈴木 花子"));
        assertEquals("第2会議室", ScreenText.text(detail, R.id.gw_schedule_view_list_memo));

        // another schedule's detail opened over this one (through a customer screen) leaves this
        // one deleting its own schedule
        StandIn.open(GwScheduleView.class, StandIn.intent(context, GwScheduleView.class, session)
                .putExtra("ScheduleId", "11").putExtra("Today", day(0)));
        // The delete must still act on schedule 1, the id this detail was opened with, even though
        // another detail was opened afterwards; schedule 11 must survive.
        detail.findViewById(R.id.gw_schedule_view_delete).performClick();
        StandIn.pressDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        assertNull(server.find("schedules", "schedule_id", "1"));
        assertNotNull(server.find("schedules", "schedule_id", "11"));
        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        // The request intent is built fresh for the detail class here, and the list reloads on
        // RESULT_OK.
        shadowOf(list).receiveResult(new Intent(list, GwScheduleView.class), Activity.RESULT_OK, StandIn.parceled(shadowOf(detail).getResultIntent()));
        StandIn.settle();
        String today = todayRow(list);
        assertFalse(today, today.contains("営業会議"));
        assertTrue(today.contains("顧客訪問"));

        // the detail as the SFA screens open it (no Xml): fetched by schedule id
        Intent byId = StandIn.intent(context, GwScheduleView.class, session);
        byId.putExtra("ScheduleId", "11");
        byId.putExtra("Today", day(0));
        GwScheduleView fetched = StandIn.open(GwScheduleView.class, byId);
        assertEquals("週次定例", ScreenText.text(fetched, R.id.gw_schedule_view_list_title));
        assertTrue(ScreenText.text(fetched, R.id.gw_schedule_view_list_facility).contains("第1会議室"));
        assertEquals("本社3階", ScreenText.text(fetched, R.id.gw_schedule_view_list_place));
    }

    @Test
    public void longPressInTheDayViewOffersActionsAndDeletes() throws Exception {
        GwScheduleList list = openList();
        list.findViewById(R.id.gw_schedule_list_daily).performClick();
        GwScheduleDaily daily = next(list, GwScheduleDaily.class);
        ExpandableListView view = daily.findViewById(R.id.gw_schedule_daily_list);
        // The returned texts are discarded; the call has the adapter draw every group and child
        // before the children are searched.
        rows(view);
        app.list.ColorizedExpandableAdapter a = (app.list.ColorizedExpandableAdapter) view.getExpandableListAdapter();
        int c = 0;
        // Searches group 0, the only member row, child by child for the one whose INFO value is
        // 顧客訪問.
        while (!((java.util.Map<?, ?>) a.getChild(0, c)).get("INFO").equals("顧客訪問")) {
            c++;
        }
        View row = a.getChildView(0, c, false, null, view);
        // The long-click listener is called directly with the child's combined id, as the list
        // would call it on a long press.
        view.getOnItemLongClickListener().onItemLongClick(view, row, 0, a.getCombinedChildId(0, c));
        android.app.AlertDialog actions = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        android.widget.ListAdapter items = actions.getListView().getAdapter();
        // The action menu has three items with delete third; choosing it asks for confirmation
        // before the server delete.
        assertEquals(3, items.getCount());
        assertEquals(context.getString(R.string.common_delete), items.getItem(2).toString());
        org.robolectric.shadows.ShadowAlertDialog shadow = shadowOf(actions);
        shadow.clickOnItem(2);
        StandIn.pressDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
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
        // Removes schedule 1 on the server behind the open detail, so the delete finds nothing:
        // the server's message appears in a dialog and the detail stays open.
        server.table("schedules").remove(server.find("schedules", "schedule_id", "1"));
        detail.findViewById(R.id.gw_schedule_view_delete).performClick();
        StandIn.pressDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals("スケジュールが見つかりません", ScreenText.dialogMessage());
        assertFalse(detail.isFinishing());

        // opened by the id of the schedule gone: the menu's edit and delete have nothing to act on
        GwScheduleView gone = StandIn.open(GwScheduleView.class, StandIn.intent(context, GwScheduleView.class, session)
                .putExtra("ScheduleId", "1").putExtra("Today", day(0)));
        // Opened by an id that no longer exists, the detail shows the same message, and its edit
        // and delete menu items then start no screen.
        assertEquals("スケジュールが見つかりません", ScreenText.dialogMessage());
        shadowOf(gone).clickMenuItem(R.id.view_edit);
        shadowOf(gone).clickMenuItem(R.id.view_delete);
        assertNull(shadowOf(gone).getNextStartedActivity());
    }

    @Test
    public void endedSessionEndsTheList() throws Exception {
        GwScheduleList list = openList();
        // The stored session id becomes ended, and the footer click sends the next request; the
        // server answers it with 5001.
        session.saveSessionId(context, "ended");
        StandIn.clickFooter(list.findViewById(R.id.gw_schedule_list_list));
        StandIn.settle();
        // the stand-in's 5001 wipes the stored session; the list shows its error page, whose
        // button closes the screen
        assertEquals(1, session.isLoggedOut(context));
        // The error dialog shows emsg_1001, and its positive button finishes the list.
        android.app.AlertDialog error = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.emsg_1001), shadowOf(error).getMessage().toString());
        error.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.settle();
        assertTrue(list.isFinishing());
    }
}
