/*
 * Drives the sales report screens under Robolectric: the paged list and each screen that opens it,
 * the filter screen and its saved condition, the detail screen's links, confirming a report,
 * releasing an edit lock, and logout once the session is gone. Every screen is opened through
 * open, which attaches the shared session, and results are read back through rows, position,
 * started intents, view visibility, toasts and the server's tables. StandIn.settle is called after
 * clicks whose effects must land before rows or tables are read. Tests that change data reopen the
 * screens afterwards, so they check what was stored and not only what the open screen shows.
 */
package jp.ne.lanretix.ks.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.list.CardItem;

/** SFA sales reports: list page by page, filter, detail, confirm, edit lock. */
@RunWith(RobolectricTestRunner.class)
public class SfaReportTest extends StandInTest {

    /**
     * Sets the component to the screen class itself, so callers pass a bare Intent carrying only
     * their extras; the session goes along as the "LibCommon" extra on every screen opened this
     * way.
     */
    private Activity open(Class<? extends Activity> screen, Intent intent) throws Exception {
        return StandIn.open(screen, intent.setClass(context, screen).putExtra("LibCommon", session));
    }

    /** Report ids of the list's rows, in order. */
    static List<String> rows(Activity list) {
        // The adapter can be null before the list has loaded; the loop guard then yields an empty
        // list instead of throwing.
        ListAdapter adapter = ((ListView) list.findViewById(R.id.sfa_report_list)).getAdapter();
        List<String> ids = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Only CardItem rows are reports; header and footer rows fail this check and are
            // skipped, so the result holds report ids alone, taken from each card's tag.
            if (adapter.getItem(i) instanceof CardItem) {
                ids.add(((CardItem) adapter.getItem(i)).getTag());
            }
        }
        return ids;
    }

    /**
     * Returns the adapter index, which counts header rows, because performItemClick needs that
     * index and not the report's place among the cards.
     */
    private static int position(Activity list, String reportId) {
        ListView view = list.findViewById(R.id.sfa_report_list);
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            Object item = view.getAdapter().getItem(i);
            if (item instanceof CardItem && reportId.equals(((CardItem) item).getTag())) {
                return i;
            }
        }
        // A missing report fails the test with its id named instead of clicking a wrong row.
        throw new AssertionError("no row " + reportId);
    }

    @Test
    public void listPagesAndOpensFromHomeNoticeCustomerAndCockpit() throws Exception {
        // From SfaHome: every report yamada may see (his own and the submitted ones), newest first, 5 a page.
        Activity list = open(SfaReportList.class, new Intent());
        // Six reports in all at five a page: page 1 holds "4", "1", "2", "3", "5" and page 2 holds
        // only "6".
        assertEquals(List.of("4", "1", "2", "3", "5"), rows(list));
        assertTrue(ScreenText.of(list).contains("基幹システム更改の打合せ"));
        ListView view = list.findViewById(R.id.sfa_report_list);
        // The last adapter item is the paging footer; its btn_footer loads the next page.
        View footer = view.getAdapter().getView(view.getAdapter().getCount() - 1, null, view);
        footer.findViewById(R.id.btn_footer).performClick();
        StandIn.settle();
        assertEquals(List.of("6"), rows(list));
        // Back to page 1: the detail gets that page's ids once, not the pages seen before too.
        view = list.findViewById(R.id.sfa_report_list);
        // On page 2 the first adapter item is the header, and its btn_header goes back to page 1.
        view.getAdapter().getView(0, null, view).findViewById(R.id.btn_header).performClick();
        StandIn.settle();
        view = list.findViewById(R.id.sfa_report_list);
        view.performItemClick(null, position(list, "2"), 0);
        // ReportIds is the current page's ids joined by commas in list order; a list that kept
        // earlier pages would send "6" as well, or repeat ids.
        assertEquals("4,1,2,3,5", shadowOf(list).getNextStartedActivity().getStringExtra("ReportIds"));

        // CommonHome's notices: draft, not submitted (own, temporary), unconfirmed.
        assertEquals(List.of("4"), rows(open(SfaReportList.class, new Intent().putExtra("isTarget", true).putExtra("target", "0"))));
        assertEquals(List.of("5"), rows(open(SfaReportList.class, new Intent().putExtra("isTarget", true).putExtra("target", "2"))));
        assertEquals(List.of("2", "3"), rows(open(SfaReportList.class, new Intent().putExtra("isTarget", true).putExtra("target", "1"))));
        // A customer's and a contact person's detail.
        assertEquals(List.of("1", "6"), rows(open(SfaReportList.class, new Intent().putExtra("isCustomer", true).putExtra("customerId", "1"))));
        assertEquals(List.of("3"), rows(open(SfaReportList.class, new Intent().putExtra("isManager", true).putExtra("managerId", "5"))));
        // The cockpit's evaluation drill-down.
        assertEquals(List.of("3"), rows(open(SfaReportList.class, new Intent().putExtra("SfaCockpit", true)
                .putExtra("Keys", new String[] {"call_module", "not_close", "status", "evaluation"})
                .putExtra("Values", new String[] {"sfa_cockpit", "1", "1", "3"}))));
    }

    @Test
    public void filterShowsOnlyMatchesIsSavedAndResets() throws Exception {
        Activity list = open(SfaReportList.class, new Intent());
        list.findViewById(R.id.sfa_report_list_fc).performClick();
        Intent request = shadowOf(list).getNextStartedActivity();
        assertEquals(SfaReportFilterCondition.class.getName(), request.getComponent().getClassName());
        // The filter is built from the exact intent the list started, so the receiveResult call
        // further down matches the list's pending request.
        Activity filter = Robolectric.buildActivity(SfaReportFilterCondition.class, request).setup().get();
        StandIn.settle();
        ((CheckBox) filter.findViewById(R.id.sfa_report_fc_self)).setChecked(true);
        // The customer comes back from the entity picker (SelectType 3).
        filter.findViewById(R.id.sfa_report_fc_select_customer).performClick();
        Intent pick = shadowOf(filter).getNextStartedActivity();
        assertEquals(SfaCmnSelectEntityActivity.class.getName(), pick.getComponent().getClassName());
        // SelectType 3 asks the picker for a customer; the faked result then returns its
        // CustomerId and CustomerName extras.
        assertEquals(3, pick.getIntExtra("SelectType", -1));
        shadowOf(filter).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("CustomerId", "2").putExtra("CustomerName", "緑山工業株式会社"));
        filter.findViewById(R.id.button_set).performClick();
        // button_set must finish the screen with RESULT_OK; its result intent is then passed to
        // the list as if it had come back normally.
        assertTrue(filter.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
        shadowOf(list).receiveResult(request, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
        StandIn.settle();
        // Only yamada's own reports on that customer.
        assertEquals(List.of("5"), rows(list));
        // Saved: a list opened later applies it too; the filter screen shows it again.
        assertEquals(List.of("5"), rows(open(SfaReportList.class, new Intent())));
        Activity again = open(SfaReportFilterCondition.class, new Intent());
        assertTrue(ScreenText.of(again).contains("緑山工業株式会社"));
        // Reset also ends with RESULT_OK, and the next fresh list shows all five first-page
        // reports again, so the stored condition was cleared.
        again.findViewById(R.id.button_reset).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        assertEquals(List.of("4", "1", "2", "3", "5"), rows(open(SfaReportList.class, new Intent())));
    }

    @Test
    public void detailShowsTheReportAndItsLinks() throws Exception {
        Activity list = open(SfaReportList.class, new Intent());
        ListView view = list.findViewById(R.id.sfa_report_list);
        // Report 2 is suzuki's: not editable, so the tap opens the detail directly.
        view.performItemClick(null, position(list, "2"), 0);
        Intent request = shadowOf(list).getNextStartedActivity();
        assertEquals(SfaReportView.class.getName(), request.getComponent().getClassName());
        Activity detail = Robolectric.buildActivity(SfaReportView.class, request).setup().get();
        StandIn.settle();
        String shown = ScreenText.of(detail);
        // Each text is checked on its own, and the whole screen text goes into the failure
        // message.
        for (String text : new String[] {"保守契約の更新のご挨拶", "緑山工業株式会社", "伊藤 健", "更新条件を説明した。", "普通", "鈴木", "未確認"}) {
            assertTrue(text + " in " + shown, shown.contains(text));
        }
        assertEquals(View.GONE, detail.findViewById(R.id.button_edit).getVisibility());

        // Report 1 (yamada's own): deal, contract, inquiry, ToDo and next schedule; recipients with their state.
        Activity own = open(SfaReportView.class, new Intent().putExtra("ReportId", "1"));
        shown = ScreenText.of(own);
        // the customer's district and the ToDo's limit (in three days) as the screen shows them
        String limit = java.time.LocalDate.now().plusDays(3).toString().replace('-', '/');
        for (String text : new String[] {"基幹システム更改", "保守", "ログインできない", "パスワード再設定の手順を案内", "見積書の作成", "週次定例",
                "関東 東京都 千代田区", limit}) {
            assertTrue(text + " in " + shown, shown.contains(text));
        }
        // The customer row opens that customer's screen with its id, and the contact row below
        // sends that person's ManagerId.
        own.findViewById(R.id.sfa_report_view_list_customer).performClick();
        Intent customer = shadowOf(own).getNextStartedActivity();
        assertEquals(SfaCustomerView.class.getName(), customer.getComponent().getClassName());
        assertEquals("1", customer.getStringExtra("CustomerId"));
        own.findViewById(R.id.sfa_report_view_list_customer_charge).performClick();
        assertEquals("1", shadowOf(own).getNextStartedActivity().getStringExtra("ManagerId"));
        own.findViewById(R.id.button_comment).performClick();
        Intent thread = shadowOf(own).getNextStartedActivity();
        assertEquals(GwMessageView.class.getName(), thread.getComponent().getClassName());
        assertEquals("1", thread.getStringExtra("ReportId"));
    }

    @Test
    public void confirmMarksTheReportConfirmed() throws Exception {
        Activity detail = open(SfaReportView.class, new Intent().putExtra("ReportId", "2"));
        Button commit = detail.findViewById(R.id.button_commit);
        assertEquals(View.VISIBLE, commit.getVisibility());
        commit.performClick();
        StandIn.settle();
        // Looks for a confirm row pairing report 2 with user_id "1"; orElse(null) turns "no such
        // row" into a failed assertNotNull.
        assertNotNull(server.tables.get("sfa_report_confirms").stream()
                .filter(c -> "2".equals(c.get("daily_report_id")) && "1".equals(c.get("user_id"))).findFirst().orElse(null));
        assertEquals("確認しました", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        // Opened again: confirmed, nothing left to confirm; no longer among the unconfirmed.
        Activity again = open(SfaReportView.class, new Intent().putExtra("ReportId", "2"));
        assertEquals(View.GONE, again.findViewById(R.id.button_commit).getVisibility());
        assertFalse(ScreenText.of(again).contains("未確認"));
        // With report 2 confirmed, the unconfirmed notice list keeps only report 3.
        assertEquals(List.of("3"), rows(open(SfaReportList.class, new Intent().putExtra("isTarget", true).putExtra("target", "1"))));
    }

    @Test
    public void editLockIsReleased() throws Exception {
        // Report 1 is yamada's, held for editing by suzuki.
        Activity detail = open(SfaReportView.class, new Intent().putExtra("ReportId", "1"));
        Button release = detail.findViewById(R.id.cancel_report_lock);
        assertEquals(View.VISIBLE, release.getVisibility());
        release.performClick();
        StandIn.settle();
        // Releasing sets lock_user_id to an empty string rather than removing the field.
        assertEquals("", server.find("sfa_reports", "daily_report_id", "1").get("lock_user_id"));
        // The open screen hides the release button at once, without being reopened.
        assertEquals(View.GONE, detail.findViewById(R.id.cancel_report_lock).getVisibility());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        // Nobody holds it now: the button is gone, editing is offered.
        Activity again = open(SfaReportView.class, new Intent().putExtra("ReportId", "1"));
        assertEquals(View.GONE, again.findViewById(R.id.cancel_report_lock).getVisibility());
        // The edit button is shown only once no other user holds the lock; clicking it starts the
        // edit screen with the same ReportId.
        assertEquals(View.VISIBLE, again.findViewById(R.id.button_edit).getVisibility());
        again.findViewById(R.id.button_edit).performClick();
        Intent edit = shadowOf(again).getNextStartedActivity();
        assertEquals(SfaReportEdit.class.getName(), edit.getComponent().getClassName());
        assertEquals("1", edit.getStringExtra("ReportId"));
    }

    @Test
    public void sessionEndedLogsOut() throws Exception {
        // Clears the session before the list opens, so the list's own check finds no session and
        // finishes with LogoutFlag set in its result.
        session.clearAllSessionData(context);
        Activity list = open(SfaReportList.class, new Intent());
        assertTrue(shadowOf(list).getResultIntent().getBooleanExtra("LogoutFlag", false));
    }
}
