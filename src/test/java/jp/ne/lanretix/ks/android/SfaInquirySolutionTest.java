/*
 * Drives the inquiry and solution screens under Robolectric: each test opens a list, pages it with
 * the footer button, narrows it through the filter screen, then opens a row's detail and follows
 * its link to the other kind of record. Screens are chained by hand: the intent a screen asks to
 * start is taken from its shadow and opened with StandIn.open, and the child's result intent is
 * passed back with receiveResult on that same request intent, so these calls must run in that
 * order. Screen contents are read as one string from ScreenText.of, so every check is a substring
 * test on the seeded records.
 */
package jp.ne.lanretix.ks.android;

import static jp.ne.lanretix.ks.android.StandIn.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class SfaInquirySolutionTest extends StandInTest {

    @Test
    public void inquiryListPagesFiltersAndDetailLinksToSolution() throws Exception {
        // The first page must hold the login inquiry but not the data-migration one, which is what
        // lets the footer check below prove that paging happened.
        SfaCustCaseList list = open(SfaCustCaseList.class, StandIn.intent(context, SfaCustCaseList.class, session));
        String shown = ScreenText.of(list);
        assertTrue(shown, shown.contains("ログインできない") && shown.contains("2026/12/01"));
        assertFalse(shown, shown.contains("データ移行の相談"));
        ListView lv = list.findViewById(R.id.sfa_custcase_list);
        // The footer button lives in the adapter's last row, so that row's view is built with
        // getView and its button clicked; the check after settle expects the first page's rows
        // gone, so the next page replaces the list rather than adding to it.
        lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv).findViewById(R.id.btn_footer).performClick();
        StandIn.settle();
        shown = ScreenText.of(list);
        assertTrue(shown, shown.contains("データ移行の相談") && !shown.contains("ログインできない"));

        // filter: project 首都圏営業, contact person 1 (of customer 1), keyword ログイン
        list.findViewById(R.id.button_filter).performClick();
        // getNextStartedActivity takes the filter request off the list's queue; the same intent is
        // handed to receiveResult below so the list can match the result to its request.
        Intent toFilter = shadowOf(list).getNextStartedActivity();
        SfaCustCaseFilterCondition filter = open(SfaCustCaseFilterCondition.class, toFilter);
        ((Spinner) filter.findViewById(R.id.sfa_custcase_fc_project)).setSelection(1);
        filter.findViewById(R.id.sfa_custcase_fc_select_manager).performClick();
        Intent picker = shadowOf(filter).getNextStartedActivity();
        // The contact picker must be started with SelectType 4; the result built here carries both
        // the person and the customer that person belongs to, so the filter receives both at once.
        assertEquals(4, picker.getIntExtra("SelectType", 0));
        shadowOf(filter).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("ManagerId", "1")
                .putExtra("ManagerName", "担当者1").putExtra("CustomerId", "1").putExtra("CustomerName", "顧客1"));
        ((EditText) filter.findViewById(R.id.sfa_custcase_fc_name)).setText("ログイン");
        filter.findViewById(R.id.button_set).performClick();
        // The set button has to finish the filter with RESULT_OK before its result intent is read
        // and handed to the list.
        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
        shadowOf(list).receiveResult(toFilter, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
        StandIn.settle();
        shown = ScreenText.of(list);
        assertTrue(shown, shown.contains("ログインできない") && shown.contains("ログイン画面が表示されない"));
        // Project, person and keyword together must leave only the login-related inquiries,
        // dropping the billing and migration ones.
        assertFalse(shown, shown.contains("請求書") || shown.contains("データ移行"));

        // detail: its related solution, its history, next record; the solution link opens the solution
        StandIn.clickRow(list.findViewById(R.id.sfa_custcase_list), 0);
        // Row 0 of the filtered list is the login inquiry, so its detail shows the linked solution
        // and the history entry; the opened-at field is compared exactly, including the two spaces
        // between date and time.
        SfaCustCaseView view = open(SfaCustCaseView.class, shadowOf(list).getNextStartedActivity());
        shown = ScreenText.of(view);
        assertTrue(shown, shown.contains("パスワード変更後にログインできない") && shown.contains("パスワード再設定の手順")
                && shown.contains("問合せを受け付けました") && shown.contains("2026/11/02 10:00:00")
                && ScreenText.text(view, R.id.sfa_custcase_view_opened_at).equals("2026/12/01  10:00"));
        // The next link moves this same view to the following record instead of starting a new
        // screen, so the same activity is read again.
        view.findViewById(R.id.common_next_text).performClick();
        StandIn.settle();
        assertTrue(ScreenText.of(view).contains("ブラウザを更新しても表示されない"));
        ScreenText.viewWithText(view.findViewById(R.id.sfa_custcase_view_layout_solutionlist), "パスワード再設定の手順").performClick();
        Intent solution = shadowOf(view).getNextStartedActivity();
        // The solution row must start SfaSolutionView, checked by class name before the intent is
        // opened.
        assertEquals(SfaSolutionView.class.getName(), solution.getComponent().getClassName());
        SfaSolutionView solutionView = open(SfaSolutionView.class, solution);
        shown = ScreenText.of(solutionView);
        assertTrue(shown, shown.contains("管理画面からパスワードを再設定する") && shown.contains("ログインできない"));
    }

    @Test
    public void solutionListPagesFiltersAndDetailLinksToInquiry() throws Exception {
        SfaSolutionList list = open(SfaSolutionList.class, StandIn.intent(context, SfaSolutionList.class, session));
        String shown = ScreenText.of(list);
        assertTrue(shown, shown.contains("パスワード再設定の手順") && !shown.contains("データ移行の手順"));
        assertTrue(shown, shown.contains("最終更新日時 : 2026/11/02 10:00:00"));
        ListView lv = list.findViewById(R.id.sfa_solution_list);
        lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv).findViewById(R.id.btn_footer).performClick();
        StandIn.settle();
        assertTrue(ScreenText.of(list).contains("データ移行の手順"));

        list.findViewById(R.id.button_filter).performClick();
        Intent toFilter = shadowOf(list).getNextStartedActivity();
        SfaSolutionFilterCondition filter = open(SfaSolutionFilterCondition.class, toFilter);
        ((Spinner) filter.findViewById(R.id.sfa_solution_fc_project)).setSelection(2);
        ((EditText) filter.findViewById(R.id.sfa_solution_fc_name)).setText("印刷");
        filter.findViewById(R.id.button_set).performClick();
        shadowOf(list).receiveResult(toFilter, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
        StandIn.settle();
        shown = ScreenText.of(list);
        // Spinner position 2 together with the keyword must leave the printing solution and no
        // password solution.
        assertTrue(shown, shown.contains("印刷速度の改善") && !shown.contains("パスワード"));

        StandIn.clickRow(list.findViewById(R.id.sfa_solution_list), 0);
        SfaSolutionView view = open(SfaSolutionView.class, shadowOf(list).getNextStartedActivity());
        shown = ScreenText.of(view);
        assertTrue(shown, shown.contains("プリンタドライバを更新する") && shown.contains("営業二部") && shown.contains("印刷が遅い"));
        ScreenText.viewWithText(view.findViewById(R.id.sfa_solution_view_layout_custcaselist), "印刷が遅い").performClick();
        Intent inquiry = shadowOf(view).getNextStartedActivity();
        // The inquiry link passes its id as the string extra CustCaseId.
        assertEquals("3", inquiry.getStringExtra("CustCaseId"));

        // reset shows all again
        list.findViewById(R.id.button_filter).performClick();
        toFilter = shadowOf(list).getNextStartedActivity();
        filter = open(SfaSolutionFilterCondition.class, toFilter);
        filter.findViewById(R.id.button_reset).performClick();
        shadowOf(list).receiveResult(toFilter, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
        StandIn.settle();
        // After reset a solution the filter had removed is listed again.
        assertTrue(ScreenText.of(list).contains("パスワード再設定の手順"));
    }
}
