/*
 * Signs in through StandIn, opens the sales report list, starts a new report and opens the Google
 * Calendar picker from the editor. It then checks what picking an event does to the editor and to
 * the saved report. Robolectric does not pass results between activities, so back hands each
 * child's result to its parent by hand. The second test uses an account whose calendar link has
 * expired and checks the picker's error dialog and its return.
 */
package jp.ne.lanretix.ks.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import app.form.LoginSession;
import standin.StandInServer;

/** A new sales report's visit filled from a Google Calendar event (GoogleScheduleSelect). */
@RunWith(RobolectricTestRunner.class)
public class GoogleScheduleSelectTest {

    private Application context;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = StandIn.start(context);
    }

    @After
    public void tearDown() throws Exception {
        StandIn.stop(server);
    }

    /** The report list's New opens the editor; its Google button (shown for a linked calendar) opens the picker. */
    private Activity[] openPicker(String login, String password) throws Exception {
        // The sign-in result supplies the session that the report list's intent carries.
        LoginSession session = StandIn.signIn(context, login, password);
        Activity list = StandIn.open(SfaReportList.class, StandIn.intent(context, SfaReportList.class, session));
        list.findViewById(R.id.sfa_report_list_new).performClick();
        Activity edit = StandIn.openNext(list, SfaReportEdit.class);
        View google = edit.findViewById(R.id.sfa_report_edit_select_google_schedule);
        // The button only shows for an account with a linked calendar, so a failure here points at
        // the account rather than the picker.
        assertEquals(View.VISIBLE, google.getVisibility());
        google.performClick();
        return new Activity[] {edit, StandIn.openNext(edit, GoogleScheduleSelect.class)};
    }

    /** Hands the child's result back to the parent for the request it was started with. */
    private void back(Activity parent, Activity child) throws Exception {
        // The request intent is needed because receiveResult matches the result to the request the
        // parent made.
        Intent request = shadowOf(parent).getNextStartedActivityForResult().intent;
        shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        StandIn.settle();
    }

    /** Searches the picker for システム and takes the one event found. */
    private void pickSystemEvent(Activity edit, Activity pick) throws Exception {
        ((EditText) pick.findViewById(R.id.google_schedule_edit)).setText("システム");
        pick.findViewById(R.id.google_schedule_search).performClick();
        StandIn.settle();
        ListView rows = pick.findViewById(R.id.google_schedule_entrylist);
        // The keyword narrows the list to exactly one event, and the field still holds the keyword
        // after the search.
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("システム", text(pick, R.id.google_schedule_edit));
        StandIn.clickRow(rows, 0);
        StandIn.settle();
        // Tapping the row sets RESULT_OK and finishes the picker, and the result is then handed to
        // the editor.
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        assertTrue(pick.isFinishing());
        back(edit, pick);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void searchAnEventAndFillTheVisitFromIt() throws Exception {
        Activity[] screens = openPicker("yamada", "yamada123");
        Activity edit = screens[0];
        Activity pick = screens[1];
        // This week's events of yamada's calendar: not last week's 朝会 nor next week's 見積提示.
        String shown = ScreenText.of(pick);
        // shown is the assertion message, so a failure prints the whole screen text.
        assertTrue(shown, shown.contains("東京システム定例") && shown.contains("大阪みなと物産 訪問") && shown.contains("展示会"));
        assertFalse(shown.contains("朝会") || shown.contains("見積提示"));
        pickSystemEvent(edit, pick);

        String detail = "場所：東京システム本社 3F会議室\n新システムの導入スケジュールを確認する。";
        String today = StandInServer.today();
        // The server's day string is sliced into year, month and day and joined with slashes, the
        // form the date field shows.
        String day = today.substring(0, 4) + "/" + today.substring(4, 6) + "/" + today.substring(6);
        assertEquals("東京システム定例", text(edit, R.id.sfa_report_edit_title));
        assertEquals(day, text(edit, R.id.sfa_report_edit_start_date));
        assertEquals("10:00", text(edit, R.id.sfa_report_edit_start_time));
        assertEquals("11:30", text(edit, R.id.sfa_report_edit_end_time));
        // The event's location and description are joined into one detail text shown under the
        // visit.
        assertEquals(detail, text(edit, R.id.sfa_report_edit_google_detail_value));
        assertEquals(View.VISIBLE, edit.findViewById(R.id.sfa_report_edit_google_detail_value).getVisibility());

        // 解除 empties the visit, sets 08:00-09:00 and brings the Google button back; then picked again.
        edit.findViewById(R.id.sfa_report_edit_cancel_google_schedule).performClick();
        assertEquals("", text(edit, R.id.sfa_report_edit_title));
        assertEquals("08:00", text(edit, R.id.sfa_report_edit_start_time));
        assertEquals("09:00", text(edit, R.id.sfa_report_edit_end_time));
        assertEquals(View.GONE, edit.findViewById(R.id.sfa_report_edit_google_detail_value).getVisibility());
        assertEquals(View.GONE, edit.findViewById(R.id.sfa_report_edit_cancel_google_schedule).getVisibility());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.sfa_report_edit_select_google_schedule).getVisibility());
        edit.findViewById(R.id.sfa_report_edit_select_google_schedule).performClick();
        // Picking again after the reset must fill the visit the same way.
        pickSystemEvent(edit, StandIn.openNext(edit, GoogleScheduleSelect.class));
        assertEquals("東京システム定例", text(edit, R.id.sfa_report_edit_title));

        // Recipients: everyone of the group; then submitted.
        edit.findViewById(R.id.sfa_report_edit_r_select).performClick();
        Activity select = StandIn.openNext(edit, SfaReportSelectRMember.class);
        select.findViewById(R.id.sfa_report_selectrmember_whole).performClick();
        StandIn.settle();
        back(edit, select);
        edit.findViewById(R.id.sfa_report_edit_complete).performClick();
        StandIn.settle();
        List<Map<String, String>> reports = server.tables.get("sfa_reports");
        // The new report is the last row of the server's sfa_reports table.
        Map<String, String> saved = reports.get(reports.size() - 1);
        // The latest toast is the failure message, so a failed save shows what the editor
        // reported.
        assertEquals(ShadowToast.getTextOfLatestToast(), "東京システム定例", saved.get("ps_title"));
        // Stored times are the day string followed by HHmm with no colon, so 10:00 is saved as
        // today + "1000".
        assertEquals(today + "1000", saved.get("ps_event_start"));
        assertEquals(today + "1130", saved.get("ps_event_end"));
        assertEquals(detail, saved.get("google_description"));
    }

    @Test
    public void anExpiredCalendarLinkShowsTheServerMessage() throws Exception {
        // suzuki's calendar link has expired.
        Activity[] screens = openPicker("suzuki", "suzuki123");
        Activity edit = screens[0];
        Activity pick = screens[1];
        // The dialog is already showing right after the picker opens, without any search.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Googleカレンダーの認証の有効期限が切れています。再度連携してください。", shadowOf(dialog).getMessage().toString());
        // The positive button finishes the picker. back then returns its result, and the editor
        // stays open with the title still empty.
        StandIn.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(pick.isFinishing());
        back(edit, pick);
        assertFalse(edit.isFinishing());
        assertEquals("", text(edit, R.id.sfa_report_edit_title));
    }
}
