package jp.ne.lanretix.ks.android;

import static jp.ne.lanretix.ks.android.StandIn.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Map;


@RunWith(RobolectricTestRunner.class)
public class SfaCockpitTest extends StandInTest {

    /** The "amount / count / title" texts of the figure titled childTitle in the group groupTitle. */
    private static String figure(Activity cockpit, String groupTitle, String childTitle) {
        // Scans every group whose G_TEXT equals groupTitle and takes the first child that matches
        // on C_TEXT3 or C_TEXT1. It returns C_TEXT1 and C_TEXT2 joined by a space, so a phase row
        // gives "¥5,000,000 1件". The type and importance rows are matched on C_TEXT1, so their
        // result starts with the label.
        ExpandableListAdapter a = ((ExpandableListView) cockpit.findViewById(R.id.sfa_cockpit_list_list)).getExpandableListAdapter();
        for (int g = 0; g < a.getGroupCount(); g++) {
            if (groupTitle.equals(((Map<?, ?>) a.getGroup(g)).get("G_TEXT"))) {
                for (int c = 0; c < a.getChildrenCount(g); c++) {
                    Map<?, ?> child = (Map<?, ?>) a.getChild(g, c);
                    if (childTitle.equals(child.get("C_TEXT3")) || childTitle.equals(child.get("C_TEXT1"))) {
                        return child.get("C_TEXT1") + " " + child.get("C_TEXT2");
                    }
                }
            }
        }
        // A missing row fails the test with the group and child named, instead of returning null.
        throw new AssertionError(groupTitle + " / " + childTitle + " not shown");
    }

    private static void clickFigure(Activity cockpit, String groupTitle, String childTitle) {
        ExpandableListView list = cockpit.findViewById(R.id.sfa_cockpit_list_list);
        ExpandableListAdapter a = list.getExpandableListAdapter();
        for (int g = 0; g < a.getGroupCount(); g++) {
            if (groupTitle.equals(((Map<?, ?>) a.getGroup(g)).get("G_TEXT"))) {
                for (int c = 0; c < a.getChildrenCount(g); c++) {
                    Map<?, ?> child = (Map<?, ?>) a.getChild(g, c);
                    if (childTitle.equals(child.get("C_TEXT3")) || childTitle.equals(child.get("C_TEXT1"))) {
                        // The group is expanded first so that the child has a place in the flat
                        // list that getFlatListPosition can report.
                        list.expandGroup(g);
                        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                        // The child view is built fresh from the adapter rather than taken from
                        // the screen. Passing the flat position routes the click to the list's
                        // child handling.
                        list.performItemClick(a.getChildView(g, c, false, null, list), flat, 0);
                        return;
                    }
                }
            }
        }
        throw new AssertionError(childTitle);
    }

    private static void pickDate(LocalDate d) {
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months count from 0 while getMonthValue counts from 1, so month 3 from
        // LocalDate is passed as 2.
        dialog.updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the posted date-set work before the caller reads the button
        // text.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void figuresForFilterThenDrillDownToDealsAndReset() throws Exception {
        SfaCockpitList cockpit = open(SfaCockpitList.class, StandIn.intent(context, SfaCockpitList.class, session));
        assertEquals("¥5,000,000 1件", figure(cockpit, "フェーズ別の商談", "見積"));
        assertEquals("¥3,600,000 2件", figure(cockpit, "フェーズ別の商談", "提案"));
        // the type and importance rows carry their labels
        assertTrue(figure(cockpit, "種別別の商談", "新規").startsWith("新規"));
        assertTrue(figure(cockpit, "重要度別の商談", "重要").startsWith("重要"));

        // filter: 営業一部, 山田, expected from today to 30 days later
        cockpit.findViewById(R.id.button_filter).performClick();
        // The filter screen is opened from the captured intent, and its result is handed back by
        // hand further on.
        Intent toFilter = shadowOf(cockpit).getNextStartedActivity();
        SfaCockpitFilterCondition filter = open(SfaCockpitFilterCondition.class, toFilter);
        ((Spinner) filter.findViewById(R.id.sfa_cockpit_fc_project)).setSelection(1);
        // Runs the work posted by the project selection before the owner spinner is set.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((Spinner) filter.findViewById(R.id.sfa_cockpit_fc_owner)).setSelection(1);
        filter.findViewById(R.id.sfa_cockpit_fc_start).performClick();
        pickDate(LocalDate.now());
        filter.findViewById(R.id.sfa_cockpit_fc_end).performClick();
        pickDate(LocalDate.now().plusDays(30));
        // The end button shows the picked date in ISO form with '-' replaced by '/', giving
        // yyyy/MM/dd.
        assertEquals(LocalDate.now().plusDays(30).toString().replace('-', '/'),
                ((android.widget.Button) filter.findViewById(R.id.sfa_cockpit_fc_end)).getText().toString());
        filter.findViewById(R.id.button_set).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
        // The filter's own result intent is delivered to the cockpit under the original request.
        shadowOf(cockpit).receiveResult(toFilter, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
        StandIn.settle();
        assertEquals("¥5,000,000 1件", figure(cockpit, "フェーズ別の商談", "見積"));
        // The filtered-out phase still has a row reading ¥0 0件, so figure finds it instead of
        // throwing.
        assertEquals("¥0 0件", figure(cockpit, "フェーズ別の商談", "提案"));

        // the figure opens the deal list with the same conditions
        clickFigure(cockpit, "フェーズ別の商談", "見積");
        Intent toList = shadowOf(cockpit).getNextStartedActivity();
        assertEquals(SfaNegotiationList.class.getName(), toList.getComponent().getClassName());
        // The failure message joins the Keys and Values arrays so that the passed conditions can
        // be seen. The deal list has to receive estimated_date[t] among its keys.
        assertTrue(Arrays.toString(toList.getStringArrayExtra("Keys")) + Arrays.toString(toList.getStringArrayExtra("Values")), Arrays.asList(toList.getStringArrayExtra("Keys")).contains("estimated_date[t]"));
        SfaNegotiationList deals = open(SfaNegotiationList.class, toList);
        String shown = ScreenText.of(deals);
        assertTrue(shown, shown.contains("基幹システム更改"));
        // Only the deal inside the filtered range is listed; the other two deals are not.
        assertFalse(shown, shown.contains("保守契約の更新") || shown.contains("ネットワーク更新"));

        // reset: all figures again
        cockpit.findViewById(R.id.button_filter).performClick();
        toFilter = shadowOf(cockpit).getNextStartedActivity();
        filter = open(SfaCockpitFilterCondition.class, toFilter);
        filter.findViewById(R.id.button_reset).performClick();
        // Reset is handed back as RESULT_OK just like set, which restores the unfiltered 提案
        // figure.
        shadowOf(cockpit).receiveResult(toFilter, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
        StandIn.settle();
        assertEquals("¥3,600,000 2件", figure(cockpit, "フェーズ別の商談", "提案"));

        // the report and customer figures open those lists
        clickFigure(cockpit, "直近14日の営業日報", "営業日報");
        // Each click is read right away with getNextStartedActivity, so every intent is checked
        // against the click that started it.
        Intent toReports = shadowOf(cockpit).getNextStartedActivity();
        assertEquals(SfaReportList.class.getName(), toReports.getComponent().getClassName());
        shown = ScreenText.of(open(SfaReportList.class, toReports));
        assertTrue(shown, shown.contains("基幹システム更改の打合せ"));
        clickFigure(cockpit, "商談中の顧客", "商談中");
        Intent toCustomers = shadowOf(cockpit).getNextStartedActivity();
        assertEquals(SfaCustomerList.class.getName(), toCustomers.getComponent().getClassName());
        shown = ScreenText.of(open(SfaCustomerList.class, toCustomers));
        assertTrue(shown, shown.contains("株式会社青空商事"));
    }
}
