/*
 * Exercises the contact-person screens: the paged list and its customer filter, the detail with
 * its customer link and business-card images, and adding, editing and deleting a person. Screen
 * helpers are shared with SfaCustomerTest, among them giveBack, called with the parent, the
 * request the parent started and the finished child, and pick, called with a screen, a button id
 * and an entry's name. Saved data is checked directly in the managers table of the shared server,
 * so the edit screen is judged by what it stored and not only by what it shows.
 */
package jp.ne.lanretix.ks.android;

import static jp.ne.lanretix.ks.android.SfaCustomerTest.giveBack;
import static jp.ne.lanretix.ks.android.SfaCustomerTest.item;
import static jp.ne.lanretix.ks.android.SfaCustomerTest.open;
import static jp.ne.lanretix.ks.android.SfaCustomerTest.pick;
import static jp.ne.lanretix.ks.android.SfaCustomerTest.clickRow;
import static jp.ne.lanretix.ks.android.SfaCustomerTest.rowTitles;
import static jp.ne.lanretix.ks.android.SfaCustomerTest.settle;
import static jp.ne.lanretix.ks.android.SfaCustomerTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;


/**
 * NATIVE graphics mode has Robolectric decode and draw real bitmaps, which the centre-colour
 * checks on the business-card images need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SfaManagerTest extends StandInTest {

    @Test
    public void listPagesAndSearchByPickedCustomerThenReset() throws Exception {
        SfaManagerList list = open(SfaManagerList.class, StandIn.intent(context, SfaManagerList.class, session));
        // Five persons fill the first page; after the footer click only one remains, so the second
        // page replaces the rows rather than adding to them.
        assertEquals(5, rowTitles(list.findViewById(R.id.sfa_manager_list_list)).size());
        // Here the footer button is found on the activity directly, unlike the lists that build it
        // from the adapter's last row.
        list.findViewById(R.id.btn_footer).performClick();
        settle();
        assertEquals(List.of("小林 由美"), rowTitles(list.findViewById(R.id.sfa_manager_list_list)));

        list.findViewById(R.id.button_filter).performClick();
        Intent request = shadowOf(list).getNextStartedActivity();
        SfaManagerFilterCondition filter = open(SfaManagerFilterCondition.class, request);
        pick(filter, R.id.sfa_manager_filter_select_customer, "株式会社青空商事");
        filter.findViewById(R.id.button_set).performClick();
        giveBack(list, request, filter);
        // List equality checks order as well as content: the customer filter must leave exactly
        // these two persons in this order.
        assertEquals(List.of("佐藤 一郎", "高橋 花子"), rowTitles(list.findViewById(R.id.sfa_manager_list_list)));

        list.findViewById(R.id.button_filter).performClick();
        request = shadowOf(list).getNextStartedActivity();
        filter = open(SfaManagerFilterCondition.class, request);
        filter.findViewById(R.id.button_reset).performClick();
        giveBack(list, request, filter);
        assertEquals(5, rowTitles(list.findViewById(R.id.sfa_manager_list_list)).size());
    }

    @Test
    public void detailAndBusinessCardImages() throws Exception {
        SfaManagerList list = open(SfaManagerList.class, StandIn.intent(context, SfaManagerList.class, session));
        clickRow(list.findViewById(R.id.sfa_manager_list_list), "佐藤 一郎");
        SfaManagerView view = open(SfaManagerView.class, shadowOf(list).getNextStartedActivity());
        String shown = texts(view);
        assertTrue(shown, shown.contains("株式会社青空商事"));
        assertTrue(shown, shown.contains("総務部"));
        assertTrue(shown, shown.contains("sato@aozora.example"));
        assertTrue(shown, shown.contains("基幹システム更改の打合せ"));
        // the report's date and time (yesterday 18:00)
        assertTrue(shown, shown.contains(java.time.LocalDate.now().minusDays(1).toString().replace('-', '/') + " 18:00"));
        ScreenText.textView(view, "株式会社青空商事").performClick();
        Intent customer = shadowOf(view).getNextStartedActivity();
        assertEquals(SfaCustomerView.class.getName(), customer.getComponent().getClassName());
        // The customer link passes the id as the string extra CustomerId.
        assertEquals("1", customer.getStringExtra("CustomerId"));

        view.findViewById(R.id.custom_img).performClick();
        Intent card = shadowOf(view).getNextStartedActivity();
        // The card image starts SfaManagerViewMeishi with HeadId naming the front image, m1f.
        assertEquals("m1f", card.getStringExtra("HeadId"));
        SfaManagerViewMeishi meishi = open(SfaManagerViewMeishi.class, card);
        ImageView head = meishi.findViewById(R.id.sfa_manager_view_meishi_head);
        // Colours are compared as 24-bit RGB values; tapping the head image then has the tail view
        // show the back image in its own colour.
        assertEquals(0x3366cc, ScreenText.centreColour(head));
        head.performClick();
        settle();
        assertEquals(0x99bbee, ScreenText.centreColour(meishi.findViewById(R.id.sfa_manager_view_meishi_tail)));
    }

    @Test
    public void addWithPickedCustomerThenEditAndDelete() throws Exception {
        SfaManagerList list = open(SfaManagerList.class, StandIn.intent(context, SfaManagerList.class, session));
        list.findViewById(R.id.button_new).performClick();
        Intent request = shadowOf(list).getNextStartedActivity();
        SfaManagerEdit edit = open(SfaManagerEdit.class, request);
        int items = R.id.sfa_manager_edit_items_layout;
        edit.findViewById(R.id.button_register).performClick();
        String refused = ShadowToast.getTextOfLatestToast();
        // A form with no name is refused with a toast, and the check relies on it being the latest
        // toast shown.
        assertTrue(refused, refused.contains("氏名を入力してください"));
        ((EditText) item(edit, items, "氏名").findViewById(R.id.custom_value)).setText("加藤 真一");
        pick(edit, R.id.custom_customer_select, "緑山工業株式会社");
        // Picking a customer fills the division field by itself, without the user typing it.
        assertEquals("営業一部", ((TextView) item(edit, items, "部署").findViewById(R.id.custom_value)).getText().toString());
        edit.findViewById(R.id.button_register).performClick();
        settle();
        // The new person gets id 7, and project 10 is stored although no form field sets it.
        Map<String, String> added = server.find("managers", "cmn_m_manager_id", "7");
        assertNotNull(added);
        assertEquals("加藤 真一", added.get("manager_name"));
        assertEquals("2", added.get("cmn_m_customer_id"));
        assertEquals("10", added.get("project_id"));
        giveBack(list, request, edit);
        list.findViewById(R.id.btn_footer).performClick();
        settle();
        // The new person shows up only after the following page is loaded with the footer button.
        assertTrue(rowTitles(list.findViewById(R.id.sfa_manager_list_list)).contains("加藤 真一"));

        SfaManagerView view = open(SfaManagerView.class, StandIn.intent(context, SfaManagerView.class, session).putExtra("ManagerId", "7"));
        view.findViewById(R.id.button_edit).performClick();
        request = shadowOf(view).getNextStartedActivity();
        edit = open(SfaManagerEdit.class, request);
        ((EditText) item(edit, items, "役職").findViewById(R.id.custom_value)).setText("課長代理");
        edit.findViewById(R.id.button_register).performClick();
        settle();
        assertEquals("課長代理", server.find("managers", "cmn_m_manager_id", "7").get("position"));
        giveBack(view, request, edit);
        // Once the edit returns, the detail finishes itself, so a fresh detail is opened to read
        // the change.
        assertTrue(view.isFinishing());
        view = open(SfaManagerView.class, StandIn.intent(context, SfaManagerView.class, session).putExtra("ManagerId", "7"));
        assertTrue(texts(view).contains("課長代理"));

        view.findViewById(R.id.button_delete).performClick();
        // Delete asks first; only the dialog's positive button removes the row.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertNull(server.find("managers", "cmn_m_manager_id", "7"));
        // After deleting, the detail ends with RESULT_OK so its caller can reload.
        assertEquals(Activity.RESULT_OK, shadowOf(view).getResultCode());
    }
}
