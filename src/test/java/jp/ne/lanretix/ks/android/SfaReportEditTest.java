package jp.ne.lanretix.ks.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import app.form.LoginSession;
import standin.StandInServer;

/** SFA sales report editing (issue 21): write, change, pickers, next schedule, ToDo. */
@RunWith(RobolectricTestRunner.class)
public class SfaReportEditTest {

    private Application context;
    private StandInServer server;
    private LoginSession session;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = StandIn.start(context);
        session = StandIn.signIn(context, "yamada", "yamada123");
    }

    @After
    public void tearDown() throws Exception {
        StandIn.stop(server);
    }

    private Activity open(Class<? extends Activity> screen, Intent intent) throws Exception {
        Activity a = Robolectric.buildActivity(screen, intent.setClass(context, screen).putExtra("LibCommon", session)).setup().get();
        StandIn.settle();
        return a;
    }

    /** Starts the screen the activity asked for, as the system would. */
    private Activity next(Activity from, Class<? extends Activity> expected) throws Exception {
        Intent request = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, request);
        assertEquals(expected.getName(), request.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(expected, request).setup().get();
        StandIn.settle();
        return a;
    }

    /** Hands the child's result back to the parent for the request it was started with. */
    private void back(Activity parent, Activity child) throws Exception {
        Intent request = shadowOf(parent).getNextStartedActivityForResult().intent;
        shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        StandIn.settle();
    }

    private Map<String, String> newest() {
        List<Map<String, String>> rows = server.tables.get("sfa_reports");
        return rows.get(rows.size() - 1);
    }

    @Test
    public void writeANewReportAndSubmitIt() throws Exception {
        Activity list = open(SfaReportList.class, new Intent());
        list.findViewById(R.id.sfa_report_list_new).performClick();
        Activity edit = next(list, SfaReportEdit.class);
        assertNotNull(edit.findViewById(R.id.sfa_report_edit_complete));
        ((EditText) edit.findViewById(R.id.sfa_report_edit_title)).setText("新規訪問");
        ((EditText) edit.findViewById(R.id.sfa_report_edit_memo)).setText("提案書を説明した。");
        ((Spinner) edit.findViewById(R.id.sfa_report_edit_evaluation)).setSelection(0);
        // Customer through the entity picker.
        edit.findViewById(R.id.sfa_report_edit_search_customer).performClick();
        Activity picker = next(edit, SfaCmnSelectEntityActivity.class);
        ListView customers = picker.findViewById(R.id.sfa_common_select_entity_list);
        customers.performItemClick(null, 0, 0);
        StandIn.settle();
        back(edit, picker);
        String customerName = ((android.widget.TextView) edit.findViewById(R.id.sfa_report_edit_customer)).getText().toString();
        assertFalse(customerName.isEmpty());
        // Participants: the writer is listed; tapped, confirmed, completed.
        edit.findViewById(R.id.sfa_report_edit_ps_select).performClick();
        Activity select = next(edit, SfaReportSelectPsMember.class);
        ((ListView) select.findViewById(R.id.sfa_report_selectpsmember_entrylist)).performItemClick(null, 0, 0);
        Activity confirm = next(select, SfaReportConfirmPsMember.class);
        assertTrue(ScreenText.of(confirm).contains("山田"));
        confirm.findViewById(R.id.sfa_report_confirmpsmember_complete).performClick();
        back(select, confirm);
        back(edit, select);
        // Recipients: everyone of the group.
        edit.findViewById(R.id.sfa_report_edit_r_select).performClick();
        select = next(edit, SfaReportSelectRMember.class);
        select.findViewById(R.id.sfa_report_selectrmember_whole).performClick();
        StandIn.settle();
        back(edit, select);
        assertTrue(ScreenText.of(edit).contains("鈴木"));

        edit.findViewById(R.id.sfa_report_edit_complete).performClick();
        StandIn.settle();
        Map<String, String> saved = newest();
        assertEquals("7", saved.get("daily_report_id"));
        assertEquals("1", saved.get("status_id"));
        assertEquals("新規訪問", saved.get("ps_title"));
        assertEquals("提案書を説明した。", saved.get("memo"));
        assertEquals("1,2,3", saved.get("r_members"));
        assertEquals("1", saved.get("ps_members"));
        assertEquals("1", saved.get("evaluation_id"));
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertTrue(edit.isFinishing());
        // The list, reloaded on RESULT_OK, shows it submitted.
        back(list, edit);
        assertEquals("7", SfaReportTest.rows(list).get(0));
        assertTrue(ScreenText.of(list).contains("提出済"));
    }

    @Test
    public void changeAReportFromItsDetail() throws Exception {
        Activity view = open(SfaReportView.class, new Intent().putExtra("ReportId", "4"));
        view.findViewById(R.id.button_edit).performClick();
        Activity edit = next(view, SfaReportEdit.class);
        // The form is filled from url_sfa_report_edit, and the report is held for editing.
        assertEquals("書きかけ", ((EditText) edit.findViewById(R.id.sfa_report_edit_memo)).getText().toString());
        assertTrue(ScreenText.of(edit).contains("大阪みなと物産"));
        assertEquals("1", server.find("sfa_reports", "daily_report_id", "4").get("lock_user_id"));
        ((EditText) edit.findViewById(R.id.sfa_report_edit_memo)).setText("訪問結果をまとめた。");
        edit.findViewById(R.id.sfa_report_edit_temporary).performClick();
        StandIn.settle();
        Map<String, String> row = server.find("sfa_reports", "daily_report_id", "4");
        assertEquals(ShadowToast.getTextOfLatestToast(), "訪問結果をまとめた。", row.get("memo"));
        assertEquals("2", row.get("status_id"));
        assertEquals("", row.get("lock_user_id"));
        assertEquals(7, server.tables.get("sfa_reports").size() + 1);
        back(view, edit);
        assertTrue(ScreenText.of(view).contains("訪問結果をまとめた。"));
        assertTrue(ScreenText.of(view).contains("一時保存"));
    }

    @Test
    public void aReportWithoutRecipientsIsRefused() throws Exception {
        Activity edit = open(SfaReportEdit.class, new Intent().putExtra("Type", "New"));
        edit.findViewById(R.id.sfa_report_edit_complete).performClick();
        StandIn.settle();
        assertEquals("報告先：報告先を指定してください。", ShadowToast.getTextOfLatestToast());
        assertEquals(6, server.tables.get("sfa_reports").size());
        assertFalse(edit.isFinishing());
    }
}
