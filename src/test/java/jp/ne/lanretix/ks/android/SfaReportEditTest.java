package jp.ne.lanretix.ks.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import standin.StandInServer;

/** SFA sales report editing: write, change, pickers, next schedule, ToDo. */
@RunWith(RobolectricTestRunner.class)
public class SfaReportEditTest extends StandInTest {

    /**
     * setClass lets callers pass a bare Intent, and LibCommon carries the session; the intent
     * passed in is changed in place.
     */
    private Activity open(Class<? extends Activity> screen, Intent intent) throws Exception {
        return StandIn.open(screen, intent.setClass(context, screen).putExtra("LibCommon", session));
    }

    /** Starts the screen the activity asked for, as the system would. */
    private Activity next(Activity from, Class<? extends Activity> expected) throws Exception {
        // The started intent is taken off the parent's queue, so each call consumes one request;
        // null means the click started nothing.
        Intent request = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, request);
        assertEquals(expected.getName(), request.getComponent().getClassName());
        // setup runs the activity through create, start and resume, and pending work is settled
        // before the screen is read.
        Activity a = Robolectric.buildActivity(expected, request).setup().get();
        StandIn.settle();
        return a;
    }

    /** Hands the child's result back to the parent for the request it was started with. */
    private void back(Activity parent, Activity child) throws Exception {
        // The request recorded for a result is used, so receiveResult dispatches with the request
        // code the parent chose.
        Intent request = shadowOf(parent).getNextStartedActivityForResult().intent;
        // The child's own result code and intent are forwarded, so a cancelled child reaches the
        // parent as cancelled.
        shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        StandIn.settle();
    }

    private Map<String, String> newest() {
        List<Map<String, String>> rows = server.tables.get("sfa_reports");
        // Relies on new reports being appended at the end of the table's list; an empty table
        // throws.
        return rows.get(rows.size() - 1);
    }

    @Test
    public void writeANewReportAndSubmitIt() throws Exception {
        // An empty intent is enough here, as open fills in the class and the session.
        Activity list = open(SfaReportList.class, new Intent());
        list.findViewById(R.id.sfa_report_list_new).performClick();
        Activity edit = next(list, SfaReportEdit.class);
        // A new report offers the complete button, which submits rather than saving a draft.
        assertNotNull(edit.findViewById(R.id.sfa_report_edit_complete));
        ((EditText) edit.findViewById(R.id.sfa_report_edit_title)).setText("新規訪問");
        ((EditText) edit.findViewById(R.id.sfa_report_edit_memo)).setText("提案書を説明した。");
        ((Spinner) edit.findViewById(R.id.sfa_report_edit_evaluation)).setSelection(0);
        // Customer through the entity picker.
        edit.findViewById(R.id.sfa_report_edit_search_customer).performClick();
        Activity picker = next(edit, SfaCmnSelectEntityActivity.class);
        ListView customers = picker.findViewById(R.id.sfa_common_select_entity_list);
        customers.performItemClick(null, 0, 0);
        // The picker is settled before its result is read, so its finish has taken place.
        StandIn.settle();
        back(edit, picker);
        String customerName = ((android.widget.TextView) edit.findViewById(R.id.sfa_report_edit_customer)).getText().toString();
        assertFalse(customerName.isEmpty());
        // Participants: the writer is listed; tapped, confirmed, completed.
        edit.findViewById(R.id.sfa_report_edit_ps_select).performClick();
        Activity select = next(edit, SfaReportSelectPsMember.class);
        ((ListView) select.findViewById(R.id.sfa_report_selectpsmember_entrylist)).performItemClick(null, 0, 0);
        // Tapping the writer's row opens the confirm screen from the select screen, not from the
        // edit form.
        Activity confirm = next(select, SfaReportConfirmPsMember.class);
        assertTrue(ScreenText.of(confirm).contains("山田"));
        confirm.findViewById(R.id.sfa_report_confirmpsmember_complete).performClick();
        // Results go back innermost first: confirm to select, then select to the form.
        back(select, confirm);
        back(edit, select);
        // Recipients: everyone of the group.
        edit.findViewById(R.id.sfa_report_edit_r_select).performClick();
        select = next(edit, SfaReportSelectRMember.class);
        // The whole button picks every member of the group at once, stored later as r_members 1,2.
        select.findViewById(R.id.sfa_report_selectrmember_whole).performClick();
        StandIn.settle();
        back(edit, select);
        assertTrue(ScreenText.of(edit).contains("鈴木"));

        edit.findViewById(R.id.sfa_report_edit_complete).performClick();
        StandIn.settle();
        Map<String, String> saved = newest();
        // The submitted report is the seventh, with status 1, and its visit is also stored as a
        // schedule with the same title.
        assertEquals("7", saved.get("daily_report_id"));
        assertEquals("1", saved.get("status_id"));
        assertEquals("新規訪問", saved.get("ps_title"));
        assertEquals("新規訪問", server.find("schedules", "schedule_id", saved.get("past_schedule_id")).get("title"));
        assertEquals("提案書を説明した。", saved.get("memo"));
        assertEquals("1,2", saved.get("r_members"));
        assertEquals("1", saved.get("ps_members"));
        // Evaluation spinner position 0 is stored as evaluation_id 1.
        assertEquals("1", saved.get("evaluation_id"));
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertTrue(edit.isFinishing());
        // The list, reloaded on RESULT_OK, shows it submitted.
        back(list, edit);
        // The reloaded list shows the new report first and marked as submitted.
        assertEquals("7", SfaReportTest.rows(list).get(0));
        assertTrue(ScreenText.of(list).contains("提出済"));
    }

    @Test
    public void changeAReportFromItsDetail() throws Exception {
        // Report 4 is a seeded draft of the writer.
        Activity view = open(SfaReportView.class, new Intent().putExtra("ReportId", "4"));
        view.findViewById(R.id.button_edit).performClick();
        Activity edit = next(view, SfaReportEdit.class);
        // The form is filled from url_sfa_report_edit, and the report is held for editing.
        assertEquals("書きかけ", ((EditText) edit.findViewById(R.id.sfa_report_edit_memo)).getText().toString());
        assertTrue(ScreenText.of(edit).contains("大阪みなと物産"));
        // Opening the form takes the edit lock for user 1 on the server.
        assertEquals("1", server.find("sfa_reports", "daily_report_id", "4").get("lock_user_id"));
        ((EditText) edit.findViewById(R.id.sfa_report_edit_memo)).setText("訪問結果をまとめた。");
        // The temporary button saves a draft rather than submitting.
        edit.findViewById(R.id.sfa_report_edit_temporary).performClick();
        StandIn.settle();
        Map<String, String> row = server.find("sfa_reports", "daily_report_id", "4");
        assertEquals(ShadowToast.getTextOfLatestToast(), "訪問結果をまとめた。", row.get("memo"));
        // A draft has status 2, the title is kept, and saving releases the lock to an empty
        // string.
        assertEquals("2", row.get("status_id"));
        assertEquals("大阪みなと物産訪問", row.get("ps_title"));
        assertEquals("", row.get("lock_user_id"));
        // Adding 1 to the row count and expecting 7 means the table still holds 6 rows: the change
        // updated report 4 instead of adding one.
        assertEquals(7, server.tables.get("sfa_reports").size() + 1);
        back(view, edit);
        // Back on the detail, the new memo is shown after the reload the result triggers.
        assertTrue(ScreenText.of(view).contains("訪問結果をまとめた。"));
    }

    @Test
    public void changeAReportFromTheList() throws Exception {
        // Report 5: a visit filled from a Google event, the 仮契約 contract C-0005 and a recipient.
        Map<String, String> before = new java.util.HashMap<>(server.find("sfa_reports", "daily_report_id", "5"));
        Activity list = open(SfaReportList.class, new Intent());
        ListView rows = list.findViewById(R.id.sfa_report_list);
        int at = 0;
        // Non-card items in the adapter are skipped; the loop stops at the card whose tag is
        // report 5.
        while (!(rows.getAdapter().getItem(at) instanceof app.list.CardItem) || !"5".equals(((app.list.CardItem) rows.getAdapter().getItem(at)).getTag())) {
            at++;
        }
        rows.performItemClick(null, at, 0);
        // Tapping a report opens a choice dialog; item 1 opens it for editing.
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Activity edit = next(list, SfaReportEdit.class);
        // ps_event_start begins with the day as eight digits, yyyyMMdd, which the form shows as
        // yyyy/MM/dd, so the expected text is cut at 4 and 6 and joined with slashes.
        String day = before.get("ps_event_start").substring(0, 8);
        assertEquals("緑山工業への電話", ((EditText) edit.findViewById(R.id.sfa_report_edit_title)).getText().toString());
        assertEquals(day.substring(0, 4) + "/" + day.substring(4, 6) + "/" + day.substring(6), ScreenText.text(edit, R.id.sfa_report_edit_start_date));
        assertEquals("15:00", ScreenText.text(edit, R.id.sfa_report_edit_start_time));
        assertEquals("15:15", ScreenText.text(edit, R.id.sfa_report_edit_end_time));
        assertEquals("外出", ((Spinner) edit.findViewById(R.id.sfa_report_edit_ps_type)).getSelectedItem());
        assertEquals("販売", ((Spinner) edit.findViewById(R.id.sfa_report_edit_contract_classify)).getSelectedItem());
        assertEquals("仮契約", ((Spinner) edit.findViewById(R.id.sfa_report_edit_contract_status)).getSelectedItem());
        assertEquals("2026/07/01", ScreenText.text(edit, R.id.sfa_report_edit_contract_start));
        assertEquals("銀行振込", ((Spinner) edit.findViewById(R.id.sfa_report_edit_contract_paymentmethod)).getSelectedItem());
        // The recipient table is read with its texts spaced apart so the name is found within it.
        assertTrue(ScreenText.spaced(edit.findViewById(R.id.sfa_report_edit_r_table)).contains("鈴木"));

        edit.findViewById(R.id.sfa_report_edit_temporary).performClick();
        StandIn.settle();
        Map<String, String> row = server.find("sfa_reports", "daily_report_id", "5");
        // Saving unchanged must keep each listed field; the old values are compared with their
        // spaces removed.
        for (String field : new String[] {"ps_title", "ps_event_start", "ps_event_end", "ps_type_id", "google_description",
                "contract_id", "r_members", "cmn_m_customer_id", "memo"}) {
            // The latest toast goes into the message so a refused save shows its reason.
            assertEquals(ShadowToast.getTextOfLatestToast() + " " + field, before.get(field).replace(" ", ""), row.get(field));
        }
        // The visit's schedule keeps the report's title.
        assertEquals("緑山工業への電話", server.find("schedules", "schedule_id", row.get("past_schedule_id")).get("title"));
        back(list, edit);
        assertTrue(ScreenText.of(list).contains("緑山工業への電話"));
        // The detail shows the title, the calendar event's description, the contract status and
        // the recipient.
        String shown = ScreenText.of(open(SfaReportView.class, new Intent().putExtra("ReportId", "5")));
        for (String text : new String[] {"緑山工業への電話", "納期の確認（Googleカレンダーの予定）", "仮契約", "鈴木"}) {
            assertTrue(text + " in " + shown, shown.contains(text));
        }
    }

    @Test
    public void aReportWithoutRecipientsIsRefused() throws Exception {
        // A new form with no recipient set.
        Activity edit = open(SfaReportEdit.class, new Intent().putExtra("Type", "New"));
        edit.findViewById(R.id.sfa_report_edit_complete).performClick();
        StandIn.settle();
        // Submitting is refused with a toast naming the recipient field.
        assertEquals("報告先：報告先を指定してください。", ShadowToast.getTextOfLatestToast());
        // The table keeps its six seeded reports and the form stays open.
        assertEquals(6, server.tables.get("sfa_reports").size());
        assertFalse(edit.isFinishing());
    }

    private Activity editReport4() throws Exception {
        return open(SfaReportEdit.class, new Intent().putExtra("ReportId", "4"));
    }

    @Test
    public void recipientPickerListsTheMembersOfTheReportsDivision() throws Exception {
        Activity edit = editReport4();
        edit.findViewById(R.id.sfa_report_edit_r_select).performClick();
        // The recipient picker for report 4 lists the members of the report's division and leaves
        // out a member of another division.
        Activity select = next(edit, SfaReportSelectRMember.class);
        String shown = ScreenText.of(select);
        assertTrue(shown, shown.contains("営業一部") && shown.contains("鈴木 花子") && !shown.contains("田中 一郎"));
    }

    @Test
    public void linkAnInquiryAndASolution() throws Exception {
        Activity edit = editReport4();
        edit.findViewById(R.id.sfa_report_edit_custcase_select).performClick();
        // Row 0 of the inquiry picker fills the subject; row 0 of the solution picker then fills
        // the solution text.
        Activity cases = next(edit, SfaReportCustCaseSelect.class);
        ((ListView) cases.findViewById(R.id.sfa_report_custcase_select)).performItemClick(null, 0, 0);
        back(edit, cases);
        assertEquals("ログインできない", ((EditText) edit.findViewById(R.id.sfa_report_edit_custcase_subject)).getText().toString());
        edit.findViewById(R.id.sfa_report_edit_solution_select).performClick();
        Activity solutions = next(edit, SfaReportSolutionSelect.class);
        ((ListView) solutions.findViewById(R.id.sfa_report_solution_select)).performItemClick(null, 0, 0);
        back(edit, solutions);
        assertEquals("管理画面からパスワードを再設定する", ((EditText) edit.findViewById(R.id.sfa_report_edit_solution_detail)).getText().toString());
        edit.findViewById(R.id.sfa_report_edit_temporary).performClick();
        StandIn.settle();
        Map<String, String> row = server.find("sfa_reports", "daily_report_id", "4");
        // Both links are stored by id, 1 each, and the detail then shows the inquiry's subject.
        assertEquals(ShadowToast.getTextOfLatestToast(), "1", row.get("case_id"));
        assertEquals("1", row.get("solution_id"));
        Activity view = open(SfaReportView.class, new Intent().putExtra("ReportId", "4"));
        assertTrue(ScreenText.of(view).contains("ログインできない"));
    }

    @Test
    public void linkAContract() throws Exception {
        Activity edit = editReport4();
        // Contracts of the report's customer (大阪みなと物産, id 3: C-0003 終了, C-0006 契約中), searched by keyword.
        edit.findViewById(R.id.sfa_report_edit_contract_select).performClick();
        // The contract picker is limited to the report's customer and searched by keyword before a
        // row is taken.
        Activity contracts = next(edit, SfaReportContractSelect.class);
        ((EditText) contracts.findViewById(R.id.sfa_report_contract_select_keyword)).setText("C-0006");
        contracts.findViewById(R.id.sfa_report_contract_select_search).performClick();
        StandIn.settle();
        ((ListView) contracts.findViewById(R.id.sfa_report_contract_select)).performItemClick(null, 0, 0);
        back(edit, contracts);
        // Picking the contract sets the status spinner from it.
        assertEquals("契約中", ((Spinner) edit.findViewById(R.id.sfa_report_edit_contract_status)).getSelectedItem());
        edit.findViewById(R.id.sfa_report_edit_temporary).performClick();
        StandIn.settle();
        // The report stores contract 6, and the detail shows its text.
        assertEquals(ShadowToast.getTextOfLatestToast(), "6", server.find("sfa_reports", "daily_report_id", "4").get("contract_id"));
        assertTrue(ScreenText.of(open(SfaReportView.class, new Intent().putExtra("ReportId", "4"))).contains("保守"));
    }

    @Test
    public void setTheNextScheduleAndAToDo() throws Exception {
        Activity edit = editReport4();
        edit.findViewById(R.id.sfa_report_edit_fs_select).performClick();
        Activity fs = next(edit, SfaReportEditFs.class);
        ((EditText) fs.findViewById(R.id.sfa_report_edit_fs_title_text)).setText("見積提示");
        // Registering the next schedule writes it to the server at once, before the form returns.
        fs.findViewById(R.id.button_register).performClick();
        StandIn.settle();
        Map<String, String> schedule = server.find("schedules", "title", "見積提示");
        assertNotNull(ShadowToast.getTextOfLatestToast(), schedule);
        back(edit, fs);
        assertTrue(ScreenText.of(edit).contains("見積提示"));

        edit.findViewById(R.id.sfa_report_edit_todo_select).performClick();
        Activity todo = next(edit, SfaReportEditTodo.class);
        ((EditText) todo.findViewById(R.id.sfa_report_edit_todo_todoname)).setText("資料送付");
        ((EditText) todo.findViewById(R.id.sfa_report_edit_todo_body)).setText("カタログを送る");
        todo.findViewById(R.id.button_register).performClick();
        back(edit, todo);
        assertTrue(ScreenText.of(edit).contains("資料送付"));

        edit.findViewById(R.id.sfa_report_edit_temporary).performClick();
        StandIn.settle();
        Map<String, String> row = server.find("sfa_reports", "daily_report_id", "4");
        assertEquals(ShadowToast.getTextOfLatestToast(), schedule.get("schedule_id"), row.get("fs_schedule_id"));
        Map<String, String> saved = server.find("gw_todo", "name", "資料送付");
        assertEquals(saved.get("todo_id"), row.get("todos"));
        assertEquals("カタログを送る", saved.get("body"));
        Activity view = open(SfaReportView.class, new Intent().putExtra("ReportId", "4"));
        assertTrue(ScreenText.of(view).contains("見積提示"));
        assertTrue(ScreenText.of(view).contains("資料送付"));
    }

    /** Picks 営業会議 (schedule 1, today 10:00) through スケジュールから選択. */
    private void pickSchedule1(Activity edit) throws Exception {
        // The schedule picker lists schedules grouped by day in an expandable list.
        edit.findViewById(R.id.sfa_report_edit_select_schedule).performClick();
        Activity pick = next(edit, SfaReportSchedule.class);
        android.widget.ExpandableListView days = pick.findViewById(R.id.sfa_report_schedule_list);
        int flat = 0;
        // Groups are searched for the child whose ID is 1; the outer loop stops once a flat
        // position has been found.
        for (int g = 0; g < days.getExpandableListAdapter().getGroupCount() && flat == 0; g++) {
            for (int c = 0; c < days.getExpandableListAdapter().getChildrenCount(g); c++) {
                if ("1".equals(((Map<?, ?>) days.getExpandableListAdapter().getChild(g, c)).get("ID"))) {
                    // The group is expanded first, because flat positions count only visible rows.
                    days.expandGroup(g);
                    flat = days.getFlatListPosition(android.widget.ExpandableListView.getPackedPositionForChild(g, c));
                }
            }
        }
        // performItemClick on an ExpandableListView takes the flat position, not the packed one.
        days.performItemClick(null, flat, 0);
        StandIn.settle();
        back(edit, pick);
    }

    @Test
    public void fillTheVisitFromASchedule() throws Exception {
        Activity edit = editReport4();
        pickSchedule1(edit);
        assertEquals("営業会議", ((EditText) edit.findViewById(R.id.sfa_report_edit_title)).getText().toString());
        // 解除 undoes the link: empty title, 08:00-09:00, the select button back; saved without schedule 1.
        edit.findViewById(R.id.sfa_report_edit_cancel_schedule).performClick();
        assertEquals("", ((EditText) edit.findViewById(R.id.sfa_report_edit_title)).getText().toString());
        assertEquals("08:00", ScreenText.text(edit, R.id.sfa_report_edit_start_time));
        assertEquals("09:00", ScreenText.text(edit, R.id.sfa_report_edit_end_time));
        assertEquals(View.VISIBLE, edit.findViewById(R.id.sfa_report_edit_select_schedule).getVisibility());
        assertEquals(View.GONE, edit.findViewById(R.id.sfa_report_edit_cancel_schedule).getVisibility());
        // Saved after the undo, the report must not link schedule 1.
        edit.findViewById(R.id.sfa_report_edit_temporary).performClick();
        StandIn.settle();
        Map<String, String> row = server.find("sfa_reports", "daily_report_id", "4");
        assertFalse(row.get("past_schedule_id").equals("1"));
        // The stored start is the server's date string followed by the time as four digits, here
        // 0800.
        assertEquals(StandInServer.today() + "0800", row.get("ps_event_start"));

        // A fresh form picks schedule 1 and keeps it, so the saved report links schedule 1 and
        // takes its title and 1000 start.
        edit = editReport4();
        pickSchedule1(edit);
        edit.findViewById(R.id.sfa_report_edit_temporary).performClick();
        StandIn.settle();
        row = server.find("sfa_reports", "daily_report_id", "4");
        assertEquals(ShadowToast.getTextOfLatestToast(), "1", row.get("past_schedule_id"));
        assertEquals("営業会議", row.get("ps_title"));
        assertEquals(StandInServer.today() + "1000", row.get("ps_event_start"));
    }

    @Test
    public void pickTheContactPersonAndTheDeal() throws Exception {
        Activity edit = editReport4();
        // the first customer, whose first deal has persons and goods
        edit.findViewById(R.id.sfa_report_edit_search_customer).performClick();
        Activity picker = next(edit, SfaCmnSelectEntityActivity.class);
        ((ListView) picker.findViewById(R.id.sfa_common_select_entity_list)).performItemClick(null, 0, 0);
        // Each picker takes its first row; the person and deal pickers follow the customer chosen
        // here.
        StandIn.settle();
        back(edit, picker);
        edit.findViewById(R.id.sfa_report_edit_select_manager).performClick();
        picker = next(edit, SfaCmnSelectEntityActivity.class);
        ListView rows = picker.findViewById(R.id.sfa_common_select_entity_list);
        rows.performItemClick(null, 0, 0);
        StandIn.settle();
        back(edit, picker);
        String manager = ((android.widget.TextView) edit.findViewById(R.id.sfa_report_edit_manager)).getText().toString();
        assertFalse(manager.isEmpty());
        edit.findViewById(R.id.sfa_report_edit_negotiation_select).performClick();
        picker = next(edit, SfaCmnSelectEntityActivity.class);
        rows = picker.findViewById(R.id.sfa_common_select_entity_list);
        rows.performItemClick(null, 0, 0);
        StandIn.settle();
        back(edit, picker);
        // the picked deal shows its person, division, goods labels and prices as the deal detail does
        StringBuilder deal = new StringBuilder();
        // Labels and values are compared as label, newline, value in the text collected from the
        // deal area.
        ScreenText.collect(edit.findViewById(R.id.sfa_report_edit_negotiation_items_area), deal);
        assertTrue(deal.toString(), deal.toString().contains("担当者\n山田 太郎") && deal.toString().contains("部署\n営業一部")
                && deal.toString().contains("標準価格\n¥1,000,000") && deal.toString().contains("粗利率\n33%"));
        edit.findViewById(R.id.sfa_report_edit_temporary).performClick();
        StandIn.settle();
        Map<String, String> row = server.find("sfa_reports", "daily_report_id", "4");
        // The saved manager id resolves in the managers table to the name shown on the form.
        assertEquals(ShadowToast.getTextOfLatestToast(), manager, server.find("managers", "cmn_m_manager_id", row.get("cmn_m_manager_id")).get("manager_name"));
        // getOrDefault turns a missing key into an empty string, so an absent or empty negotiation
        // id fails the check alike.
        assertFalse(ShadowToast.getTextOfLatestToast(), row.getOrDefault("negotiation_id", "").isEmpty());
    }

    @Test
    public void removeACheckedParticipant() throws Exception {
        // Report 1 has the writer yamada and suzuki; the table lists suzuki only.
        server.find("sfa_reports", "daily_report_id", "1").put("lock_user_id", "");
        // Report 1's lock was cleared just before; held, it opens with the dialog the last test
        // checks.
        Activity edit = open(SfaReportEdit.class, new Intent().putExtra("ReportId", "1"));
        android.widget.TableLayout table = edit.findViewById(R.id.sfa_report_edit_ps_table);
        // The writer is not listed, so the table has one row.
        assertEquals(1, table.getChildCount());
        ((android.widget.CheckBox) table.getChildAt(0)).setChecked(true);
        edit.findViewById(R.id.sfa_report_edit_ps_delete).performClick();
        edit.findViewById(R.id.sfa_report_edit_temporary).performClick();
        StandIn.settle();
        // After deleting the checked row and saving, only the writer, 1, remains.
        assertEquals(ShadowToast.getTextOfLatestToast(), "1", server.find("sfa_reports", "daily_report_id", "1").get("ps_members"));
    }

    @Test
    public void aReportHeldByAnotherShowsTheServerMessage() throws Exception {
        // Report 1 is being edited by suzuki.
        Activity edit = open(SfaReportEdit.class, new Intent().putExtra("ReportId", "1"));
        // The server's message names who holds the report.
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("鈴木 花子さんが編集中です", shadowOf(dialog).getMessage().toString());
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        StandIn.settle();
        // Confirming closes the form and leaves the other user's lock, 2, in place.
        assertTrue(edit.isFinishing());
        assertEquals("2", server.find("sfa_reports", "daily_report_id", "1").get("lock_user_id"));
    }
}
