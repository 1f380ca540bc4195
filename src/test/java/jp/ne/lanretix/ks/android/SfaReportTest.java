package jp.ne.lanretix.ks.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.form.LoginSession;
import app.list.CardItem;
import standin.StandInServer;

/** SFA sales reports (issue 20): list page by page, filter, detail, confirm, edit lock. */
@RunWith(RobolectricTestRunner.class)
public class SfaReportTest {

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

    /** Report ids of the list's rows, in order. */
    static List<String> rows(Activity list) {
        ListAdapter adapter = ((ListView) list.findViewById(R.id.sfa_report_list)).getAdapter();
        List<String> ids = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof CardItem) {
                ids.add(((CardItem) adapter.getItem(i)).getTag());
            }
        }
        return ids;
    }

    private static int position(Activity list, String reportId) {
        ListView view = list.findViewById(R.id.sfa_report_list);
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            Object item = view.getAdapter().getItem(i);
            if (item instanceof CardItem && reportId.equals(((CardItem) item).getTag())) {
                return i;
            }
        }
        throw new AssertionError("no row " + reportId);
    }

    @Test
    public void listPagesAndOpensFromHomeNoticeCustomerAndCockpit() throws Exception {
        // From SfaHome: every report yamada may see (his own and the submitted ones), newest first, 5 a page.
        Activity list = open(SfaReportList.class, new Intent());
        assertEquals(List.of("4", "1", "2", "3", "5"), rows(list));
        assertTrue(ScreenText.of(list).contains("基幹システム更改の打合せ"));
        ListView view = list.findViewById(R.id.sfa_report_list);
        View footer = view.getAdapter().getView(view.getAdapter().getCount() - 1, null, view);
        footer.findViewById(R.id.btn_footer).performClick();
        StandIn.settle();
        assertEquals(List.of("6"), rows(list));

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
}
