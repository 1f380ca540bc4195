package jp.ne.lanretix.ks.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.event.SearchListFragment;
import app.form.LoginSession;
import standin.StandInServer;

/** SFA saved searches: the two tabs of saved conditions and the lists they open. */
@RunWith(RobolectricTestRunner.class)
public class SfaSearchListTest {

    private Application context;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // StandIn.start also installs a counting AsyncTask executor, clears FileProvider's root
        // cache and takes a per-port file lock; StandIn.stop waits for pending tasks before
        // stopping the server and releasing that lock, so every test that starts it must reach
        // tearDown.
        server = StandIn.start(context);
    }

    @After
    public void tearDown() throws Exception {
        StandIn.stop(server);
    }

    private FragmentActivity open(LoginSession session) throws Exception {
        // setup() takes the activity through create, start, resume and visible; the server replies
        // arrive later on the AsyncTask worker, which is why settle follows.
        FragmentActivity a = Robolectric.buildActivity(SfaSearchList.class,
                new Intent(context, SfaSearchList.class).putExtra("LibCommon", session)).setup().get();
        // Waits until no AsyncTask is pending and the main looper has been idle three times in a
        // row, so the fetched conditions are bound to the lists before the test reads them.
        StandIn.settle();
        return a;
    }

    /** The rows of the tab's list as shown. */
    private static List<TextView> rows(FragmentActivity activity, int tab) {
        ((ViewPager2) activity.findViewById(R.id.view_pager)).setCurrentItem(tab, false);
        // The page change and the new page's fragment transaction are posted to the main looper;
        // without idling, the chosen tab's fragment may not be resumed yet and the old tab would
        // be read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // The fragment manager can hold more than one SearchListFragment, so only the resumed
            // one is taken as the tab on screen; if none is resumed, list stays null and the loop
            // below throws a NullPointerException.
            if (f instanceof SearchListFragment && f.isResumed()) {
                list = f.requireView().findViewById(R.id.recycler_view);
            }
        }
        List<TextView> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // findViewHolderForAdapterPosition gives null for a position that has no bound view
            // holder, so this helper relies on every row of the list being laid out.
            rows.add(list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.sfa_search_list_item_title));
        }
        return rows;
    }

    private static List<String> titles(List<TextView> rows) {
        List<String> out = new ArrayList<>();
        // Takes the text exactly as shown, so the message row of an empty tab is returned as one
        // title (see anEmptyTabShowsItsMessage).
        rows.forEach(r -> out.add(r.getText().toString()));
        return out;
    }

    @Test
    public void tabsListSharedAndOwnConditionsAndOpenTheMatchingList() throws Exception {
        FragmentActivity search = open(StandIn.signIn(context, "yamada", "yamada123"));
        TabLayout tabs = search.findViewById(R.id.tabs);
        // Tab 0 holds the shared conditions and tab 1 the signed-in user's own ones; the order of
        // both lists is checked, not just their content.
        assertEquals("共有絞り込み条件", tabs.getTabAt(0).getText().toString());
        assertEquals("絞り込み条件", tabs.getTabAt(1).getText().toString());
        assertEquals(List.of("営業一部の顧客", "好感触の報告"), titles(rows(search, 0)));
        List<TextView> own = rows(search, 1);
        assertEquals(List.of("青空商事の報告", "青空商事の商談"), titles(own));

        // A saved report condition opens the report list with it: only yamada's reports on 青空商事.
        ((android.view.View) own.get(0).getParent()).performClick();
        // getNextStartedActivity removes and returns the oldest recorded intent; Robolectric does
        // not launch it, so the test builds SfaReportList itself from it.
        Intent request = shadowOf(search).getNextStartedActivity();
        assertEquals(SfaReportList.class.getName(), request.getComponent().getClassName());
        // The report list must be told it was opened from a saved condition; false is the default
        // when the extra is absent.
        assertTrue(request.getBooleanExtra("is_search_list", false));
        Activity list = Robolectric.buildActivity(SfaReportList.class, request).setup().get();
        StandIn.settle();
        // SfaReportTest.rows reads the ids of the reports shown; the saved condition narrows the
        // seeded reports to ids 1 and 6.
        assertEquals(List.of("1", "6"), SfaReportTest.rows(list));
        // The shared one of the first tab: reports rated 好感触.
        ((android.view.View) rows(search, 0).get(1).getParent()).performClick();
        // The intent from the second click is used as started, without checking its target class
        // again.
        list = Robolectric.buildActivity(SfaReportList.class, shadowOf(search).getNextStartedActivity()).setup().get();
        StandIn.settle();
        assertEquals(List.of("1"), SfaReportTest.rows(list));
    }

    @Test
    public void aSavedCustomerConditionListsOnlyItsCustomers() throws Exception {
        FragmentActivity search = open(StandIn.signIn(context, "yamada", "yamada123"));
        // 営業一部の顧客 (shared): the customers of division 10.
        ((android.view.View) rows(search, 0).get(0).getParent()).performClick();
        Intent request = shadowOf(search).getNextStartedActivity();
        assertEquals(SfaCustomerList.class.getName(), request.getComponent().getClassName());
        // The customer list is built from the intent the click started, so the saved condition
        // arrives only through its extras.
        Activity list = Robolectric.buildActivity(SfaCustomerList.class, request).setup().get();
        StandIn.settle();
        // The three seeded customers of division 10, in the order the list shows them.
        assertEquals(List.of("株式会社青空商事", "緑山工業株式会社", "大阪みなと物産"),
                SfaCustomerTest.rowTitles(list.findViewById(R.id.sfa_customer_list)));
    }

    @Test
    public void anEmptyTabShowsItsMessage() throws Exception {
        // tanaka is a seeded user with no conditions of his own, so tab 1 holds only the message
        // row.
        FragmentActivity search = open(StandIn.signIn(context, "tanaka", "tanaka123"));
        List<TextView> own = rows(search, 1);
        // An empty tab still has one row in its adapter, holding the message, which is why rows
        // finds a title.
        assertEquals(List.of("絞り込み条件が登録されていません"), titles(own));
        ((android.view.View) own.get(0).getParent()).performClick();
        // Clicking the message row must start nothing, so the queue of started intents is empty
        // and gives null.
        assertEquals(null, shadowOf(search).getNextStartedActivity());
    }
}
