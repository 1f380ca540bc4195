/*
 * Drives the schedule edit form end to end under Robolectric: each test opens the four-week list,
 * follows the intent each screen starts to reach the next screen, fills or changes the form, then
 * checks the server's schedules table and what the screens show once results are handed back. next
 * opens a started screen and records its intent in opened. back later replays that intent into the
 * opener with the finished screen's result, so screens must be answered in the reverse order they
 * were opened. setUp installs GwScheduleTest's copy-on-start hook before any screen starts
 * another.
 */
package jp.ne.lanretix.ks.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import standin.StandInServer;

/** Creating, changing and deleting schedules in GwScheduleEdit against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GwScheduleEditTest extends StandInTest {

    /** The intent each screen was started with, to hand its result back. */
    private final Map<Activity, Intent> opened = new java.util.HashMap<>();

    /**
     * Runs before each test so every intent a screen starts is copied at start time, and next then
     * reads the extras as they were when started.
     */
    @Before
    public void setUp() throws Exception {
        GwScheduleTest.copyIntentsOnStart();
    }

    /**
     * The intent is stored under the screen it opened, because back needs it as the request that
     * the finished screen answers.
     */
    private <T extends Activity> T next(Activity from, Class<T> screen) throws Exception {
        Intent next = StandIn.nextStarted(from, screen);
        T to = GwScheduleTest.open(screen, next);
        opened.put(to, next);
        return to;
    }

    private GwScheduleList openList() throws Exception {
        return GwScheduleTest.openList(context, session);
    }

    /** Hands the finished screen's result back to the screen that opened it. */
    private void back(Activity opener, Activity done) throws Exception {
        // The opener receives the intent it started, the finished screen's result code and its
        // result intent passed through StandIn.parceled; StandIn.settle then runs so assertions
        // see whatever the opener did on receipt.
        shadowOf(opener).receiveResult(opened.get(done), shadowOf(done).getResultCode(), StandIn.parceled(shadowOf(done).getResultIntent()));
        StandIn.settle();
    }

    /**
     * Tests use this to find what the form posted; a null result means no row has that title,
     * which the refusal test expects.
     */
    static Map<String, String> byTitle(StandInServer server, String title) {
        return server.find("schedules", "title", title);
    }

    @Test
    public void createWithMembersAndFacilitiesShowsInTheList() throws Exception {
        // Picks reach the form only through nested results: confirm answers its picker, then the
        // picker answers the form, for members first and then facilities, before the form is
        // registered.
        GwScheduleList list = openList();
        list.findViewById(R.id.gw_schedule_list_new).performClick();
        GwScheduleEdit edit = next(list, GwScheduleEdit.class);
        ((EditText) edit.findViewById(R.id.gw_schedule_edit_title_text)).setText("予算会議");
        ((EditText) edit.findViewById(R.id.gw_schedule_edit_memo)).setText("資料持参");

        // members: pick 鈴木 in the picker, confirm, complete
        edit.findViewById(R.id.gw_schedule_edit_select_member).performClick();
        GwScheduleSelectMember picker = next(edit, GwScheduleSelectMember.class);
        ListView users = picker.findViewById(R.id.gw_schedule_selectmember_entrylist);
        // The row is found by its title rather than a fixed index, so a change in list order still
        // clicks the intended user.
        users.performItemClick(null, position(users, "鈴木 花子"), 0);
        GwScheduleConfirmMember confirm = next(picker, GwScheduleConfirmMember.class);
        confirm.findViewById(R.id.gw_schedule_confirmmember_complete).performClick();
        // Innermost screen first: the picker must receive its confirm screen's result before it
        // can finish and return the selection to the form.
        back(picker, confirm);
        back(edit, picker);
        String shown = ScreenText.spaced(edit.findViewById(R.id.gw_schedule_edit_selected_member));
        assertTrue(shown, shown.contains("鈴木 花子"));

        // facilities: pick 第2会議室, confirm, complete; then its usage
        edit.findViewById(R.id.gw_schedule_edit_select_facility).performClick();
        GwScheduleSelectFacility facilities = next(edit, GwScheduleSelectFacility.class);
        ListView rooms = facilities.findViewById(R.id.gw_schedule_selectfacility_entrylist);
        rooms.performItemClick(null, position(rooms, "第2会議室"), 0);
        GwScheduleConfirmFacility confirmRooms = next(facilities, GwScheduleConfirmFacility.class);
        confirmRooms.findViewById(R.id.gw_schedule_confirmfacility_complete).performClick();
        back(facilities, confirmRooms);
        back(edit, facilities);
        TableLayout table = edit.findViewById(R.id.gw_schedule_edit_facility_table);
        assertEquals("第2会議室", ((TextView) ((TableRow) table.getChildAt(0)).getChildAt(0)).getText().toString());
        // The vacancy check fills the second cell of each facility row, which the next assertion
        // reads for the first row.
        edit.findViewById(R.id.gw_schedule_edit_vacant_check).performClick();
        StandIn.settle();
        assertEquals(context.getString(R.string.gw_schedule_available),
                ((TextView) ((TableRow) table.getChildAt(0)).getChildAt(1)).getText().toString());

        edit.findViewById(R.id.gw_schedule_edit_register).performClick();
        StandIn.settle();
        Map<String, String> row = byTitle(server, "予算会議");
        assertNotNull(row);
        // Start time is stored as the yyyyMMdd date followed by HHmm; no time was touched, so the
        // new form's default start of 0900 today is expected.
        assertEquals(GwScheduleTest.day(0) + "0900", row.get("start_time"));
        assertEquals("資料持参", row.get("memo"));
        // Wrapping the comma list in commas makes contains match id 2 only as a whole entry, so a
        // list such as 12,3 would not pass.
        assertTrue(row.get("members"), ("," + row.get("members") + ",").contains(",2,"));
        assertEquals("2", row.get("facilities"));
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // Only after the form's RESULT_OK reaches the list does the list reload, which todayRow
        // then reads.
        back(list, edit);
        String today = GwScheduleTest.todayRow(list);
        assertTrue(today, today.contains("予算会議") && today.contains("09:00-10:00"));
        // the detail tells who made it and when
        GwScheduleView detail = openDetail(list, "予算会議");
        String created = ScreenText.text(detail, R.id.gw_schedule_view_list_created);
        // The created line must be the creator's name, a slash and a minute-precision timestamp in
        // yyyy/MM/dd HH:mm form.
        assertTrue(created, created.matches("山田 太郎 / \\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}"));
    }

    /**
     * Finds a picker row by its TitledMessageItem title and fails with the title when no row has
     * it, rather than clicking position -1.
     */
    static int position(ListView list, String title) {
        int at = ScreenText.position(list, app.list.TitledMessageItem.class, app.list.TitledMessageItem::getTitle, title);
        if (at < 0) {
            throw new AssertionError("no row " + title);
        }
        return at;
    }

    /** The detail of a schedule as the list opens it on a tap. */
    private GwScheduleView openDetail(GwScheduleList list, String title) throws Exception {
        // The detail is opened through next so a later back call can return its result to the
        // list.
        GwScheduleTest.tapChild((ExpandableListView) list.findViewById(R.id.gw_schedule_list_list), title);
        return next(list, GwScheduleView.class);
    }

    @Test
    public void changeFromTheDetailShowsInDetailAndList() throws Exception {
        // Schedule 1 is edited from its detail: the form must open prefilled from the server, and
        // after saving, the form's result goes to the detail, which finishes with RESULT_OK
        // itself, which in turn makes the list reload.
        GwScheduleList list = openList();
        GwScheduleView detail = openDetail(list, "営業会議");
        detail.findViewById(R.id.gw_schedule_view_edit).performClick();
        GwScheduleEdit edit = next(detail, GwScheduleEdit.class);
        EditText title = edit.findViewById(R.id.gw_schedule_edit_title_text);
        assertEquals("営業会議", title.getText().toString());
        assertEquals("第2会議室", ((EditText) edit.findViewById(R.id.gw_schedule_edit_memo)).getText().toString());
        assertEquals("10:00", ScreenText.text(edit, R.id.gw_schedule_edit_start_time));
        String members = ScreenText.spaced(edit.findViewById(R.id.gw_schedule_edit_selected_member));
        assertTrue(members, members.contains("鈴木 花子"));
        title.setText("営業会議（拡大）");
        ((android.widget.Spinner) edit.findViewById(R.id.gw_schedule_edit_alarm_unit)).setSelection(1);
        edit.findViewById(R.id.gw_schedule_edit_register).performClick();
        StandIn.settle();
        Map<String, String> row = server.find("schedules", "schedule_id", "1");
        assertEquals("営業会議（拡大）", row.get("title"));
        assertEquals(GwScheduleTest.day(0) + "1000", row.get("start_time"));
        // The save keeps both existing members, stored as the comma list 1,2.
        assertEquals("1,2", row.get("members"));
        assertTrue(edit.isFinishing());

        // the detail passes the change on and closes; the list reloads with it
        back(detail, edit);
        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        back(list, detail);
        String today = GwScheduleTest.todayRow(list);
        assertTrue(today, today.contains("営業会議（拡大）"));
        GwScheduleView again = openDetail(list, "営業会議（拡大）");
        assertEquals("営業会議（拡大）", ScreenText.text(again, R.id.gw_schedule_view_list_title));
        // the form shows the alarm unit chosen
        again.findViewById(R.id.gw_schedule_view_edit).performClick();
        GwScheduleEdit form = next(again, GwScheduleEdit.class);
        assertEquals("時", ((android.widget.Spinner) form.findViewById(R.id.gw_schedule_edit_alarm_unit)).getSelectedItem());
    }

    @Test
    public void deleteFromTheEditScreen() throws Exception {
        GwScheduleList list = openList();
        GwScheduleView detail = openDetail(list, "顧客訪問");
        detail.findViewById(R.id.gw_schedule_view_edit).performClick();
        GwScheduleEdit edit = next(detail, GwScheduleEdit.class);
        // Delete asks for confirmation first; the positive button removes schedule 2 on the server
        // and finishes the form with RESULT_OK, which is passed up through the detail to the list.
        edit.findViewById(R.id.gw_schedule_edit_delete).performClick();
        StandIn.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertNull(server.find("schedules", "schedule_id", "2"));
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        back(detail, edit);
        back(list, detail);
        String today = GwScheduleTest.todayRow(list);
        assertFalse(today, today.contains("顧客訪問"));
    }

    @Test
    public void mistakesAreRefusedWithTheirMessage() throws Exception {
        GwScheduleList list = openList();
        list.findViewById(R.id.gw_schedule_list_new).performClick();
        GwScheduleEdit edit = next(list, GwScheduleEdit.class);
        // Row count before any attempt, so each refused save can be checked as posting nothing.
        int before = server.table("schedules").size();

        // an empty title: the screen's own check, nothing posted
        edit.findViewById(R.id.gw_schedule_edit_register).performClick();
        StandIn.settle();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("タイトル"));
        assertEquals(before, server.table("schedules").size());
        assertFalse(edit.isFinishing());

        // an end before the start: the server refuses it, the form stays with the message
        ((EditText) edit.findViewById(R.id.gw_schedule_edit_title_text)).setText("打合せ");
        edit.findViewById(R.id.gw_schedule_edit_end_time).performClick();
        // The end-time tap opens a TimePickerDialog; setting it to 08:00, before the form's 09:00
        // start, passes the form's own check and leaves the refusal to the server.
        android.app.TimePickerDialog picker = (android.app.TimePickerDialog) org.robolectric.shadows.ShadowTimePickerDialog.getLatestDialog();
        picker.updateTime(8, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("08:00", ScreenText.text(edit, R.id.gw_schedule_edit_end_time));
        edit.findViewById(R.id.gw_schedule_edit_register).performClick();
        StandIn.settle();
        // The toast shows the server's message text as is, and the form stays open with no row
        // under the typed title.
        assertEquals("終了日時が開始日時より前になっています", ShadowToast.getTextOfLatestToast());
        assertEquals(before, server.table("schedules").size());
        assertNull(byTitle(server, "打合せ"));
        assertFalse(edit.isFinishing());
    }
}
