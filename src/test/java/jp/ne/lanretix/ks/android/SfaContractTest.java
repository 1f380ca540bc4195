package jp.ne.lanretix.ks.android;

import static jp.ne.lanretix.ks.android.StandIn.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class SfaContractTest extends StandInTest {

    @Test
    public void listDetailWithNextPagingAndFilter() throws Exception {
        SfaContractList list = open(SfaContractList.class, StandIn.intent(context, SfaContractList.class, session));
        String shown = ScreenText.of(list);
        assertTrue(shown, shown.contains("契約ID : C-0001"));
        assertTrue(shown, shown.contains("契約期間 : 2026/04/01～2027/03/31"));
        assertFalse(shown, shown.contains("C-0006"));

        // detail of the first row, then the next one of the page; the customer link opens the customer
        ListView lv = list.findViewById(R.id.sfa_contract_list);
        // Builds the first row's view and clicks position 0, which opens the detail of C-0001.
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        SfaContractView view = open(SfaContractView.class, shadowOf(list).getNextStartedActivity());
        shown = ScreenText.of(view);
        assertTrue(shown, shown.contains("C-0001") && shown.contains("年間保守契約") && shown.contains("営業一部"));
        assertTrue(shown, shown.contains("契約を更新しました"));
        // The next link moves the open detail to C-0002; settle lets the reload land before the
        // text is read.
        view.findViewById(R.id.common_next_text).performClick();
        StandIn.settle();
        shown = ScreenText.of(view);
        assertTrue(shown, shown.contains("C-0002") && shown.contains("機器販売"));
        view.findViewById(R.id.sfa_contract_view_customer).performClick();
        Intent customer = shadowOf(view).getNextStartedActivity();
        assertEquals(SfaCustomerView.class.getName(), customer.getComponent().getClassName());
        // The customer link passes the id as a String extra.
        assertEquals("2", customer.getStringExtra("CustomerId"));

        lv = list.findViewById(R.id.sfa_contract_list);
        // The paging button sits in the adapter's last row, so that row's view is built to reach
        // btn_footer. After paging, C-0006 is shown and first-page rows such as C-0001 are gone.
        lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv).findViewById(R.id.btn_footer).performClick();
        StandIn.settle();
        shown = ScreenText.of(list);
        assertTrue(shown, shown.contains("C-0006"));
        assertFalse(shown, shown.contains("C-0001"));

        // filter: project 首都圏営業, owner 山田, customer picked as customer 2
        list.findViewById(R.id.button_filter).performClick();
        Intent toFilter = shadowOf(list).getNextStartedActivity();
        SfaContractFilterCondition filter = open(SfaContractFilterCondition.class, toFilter);
        ((Spinner) filter.findViewById(R.id.sfa_contract_fc_project)).setSelection(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((Spinner) filter.findViewById(R.id.sfa_contract_fc_owner)).setSelection(1);
        filter.findViewById(R.id.sfa_contract_fc_select_customer).performClick();
        Intent picker = shadowOf(filter).getNextStartedActivity();
        assertEquals(SfaCmnSelectEntityActivity.class.getName(), picker.getComponent().getClassName());
        // The customer picker is not run; its result is supplied directly as CustomerId 2 with a
        // name.
        shadowOf(filter).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("CustomerId", "2").putExtra("CustomerName", "顧客2"));
        filter.findViewById(R.id.button_set).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
        shadowOf(list).receiveResult(toFilter, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
        StandIn.settle();
        shown = ScreenText.of(list);
        // Project, owner and customer 2 together leave C-0005 and drop C-0001 and C-0002.
        assertTrue(shown, shown.contains("C-0005"));
        assertFalse(shown, shown.contains("C-0001"));
        assertFalse(shown, shown.contains("C-0002"));
    }

    @Test
    public void missingContractShowsServerMessageAndEndedSessionLogsOut() throws Exception {
        // Opens the detail directly for id 99, which the server does not hold, so the server's
        // message appears in a dialog.
        open(SfaContractView.class, StandIn.intent(context, SfaContractView.class, session).putExtra("ContractId", "99").putExtra("ContractIds", ",99"));
        assertEquals("契約が見つかりません",
                ScreenText.dialogMessage());

        session.saveSessionId(context, "ended");
        // With the session id set to "ended", the first list open marks the session logged out.
        open(SfaContractList.class, StandIn.intent(context, SfaContractList.class, session));
        assertEquals(1, session.isLoggedOut(context));
        // The next list opens, finishes at once and reports LogoutFlag true in its result.
        SfaContractList stale = open(SfaContractList.class, StandIn.intent(context, SfaContractList.class, session));
        assertTrue(stale.isFinishing());
        assertTrue(shadowOf(stale).getResultIntent().getBooleanExtra("LogoutFlag", false));
    }
}
