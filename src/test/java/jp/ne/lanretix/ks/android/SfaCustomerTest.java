/*
 * Tests the customer screens and provides helpers that SfaGoodsTest imports statically. open
 * builds an activity and settles twice with a pause between. texts gathers the visible TextView
 * texts depth-first. clickRow and rowTitles work on rows through a reflective getTitle. pick
 * drives a SfaCmnSelectEntityActivity in single or multi mode and delivers its result, and
 * giveBack hands a finished child's result to its parent. The tests cover paging and detail, a
 * filter with picked owner and project, adding and editing through server-defined forms checked in
 * the server's tables, reload after network loss, delete after confirm, and error and
 * ended-session paths.
 */
package jp.ne.lanretix.ks.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;


@RunWith(RobolectricTestRunner.class)
public class SfaCustomerTest extends StandInTest {

    /** StandIn.settle, once more after a pause: a task whose thread had not started yet is waited for too. */
    static void settle() throws InterruptedException {
        StandIn.settle();
        // The fixed 150 ms pause is the only allowance for late threads; a task that starts after
        // it is not waited for.
        Thread.sleep(150);
        StandIn.settle();
    }

    /** The texts a screen shows, in view order. */
    static String texts(Activity activity) {
        StringBuilder sb = new StringBuilder();
        collect(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        // A view that is not VISIBLE, whether INVISIBLE or GONE, is skipped together with its
        // whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextView subclasses such as Button and EditText add their text too, each text followed
        // by a newline, parents before children.
        if (view instanceof TextView) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), sb);
            }
        }
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) throws InterruptedException {
        // setup() takes the activity through create, start and resume to visible, and settle then
        // lets the server replies reach the screen.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** Clicks the list row (adapter position, headers included) showing the title. */
    static void clickRow(ListView list, String title) {
        int i = ScreenText.position(list, Object.class, SfaCustomerTest::titleOf, title);
        // A negative position from ScreenText.position means that no row carries the title.
        if (i < 0) {
            throw new AssertionError("no row " + title);
        }
        // No row view is built; the position is also passed as the row id.
        list.performItemClick(null, i, i);
    }

    static String titleOf(Object item) {
        try {
            // Calls a public getTitle on whatever type the row item has. An item without that
            // method gives an empty string, which never equals a non-empty title. A null item is
            // not caught here; tick checks for null before calling.
            return String.valueOf(item.getClass().getMethod("getTitle").invoke(item));
        } catch (ReflectiveOperationException e) {
            return "";
        }
    }

    static List<String> rowTitles(ListView list) {
        return ScreenText.rows(list, Object.class, SfaCustomerTest::titleOf);
    }

    @Test
    public void listPagesAndOpensDetail() throws Exception {
        SfaCustomerList list = open(SfaCustomerList.class, StandIn.intent(context, SfaCustomerList.class, session));
        ListView rows = list.findViewById(R.id.sfa_customer_list);
        // Seven customers with a page size of five: the first page lists 5, and the footer moves
        // to the remaining 2. The header then returns to the first page.
        assertEquals(5, rowTitles(rows).size());
        assertTrue(rowTitles(rows).contains("株式会社青空商事"));
        list.findViewById(R.id.btn_footer).performClick();
        settle();
        rows = list.findViewById(R.id.sfa_customer_list);
        assertEquals(List.of("北斗精機株式会社", "みなみ建設株式会社"), rowTitles(rows));
        list.findViewById(R.id.btn_header).performClick();
        settle();
        // The list view is looked up again after paging before its row is clicked.
        clickRow(list.findViewById(R.id.sfa_customer_list), "株式会社青空商事");
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals("1", next.getStringExtra("CustomerId"));
        SfaCustomerView view = open(SfaCustomerView.class, next);
        String shown = texts(view);
        assertTrue(shown, shown.contains("東京都千代田区丸の内1-1"));
        assertTrue(shown, shown.contains("営業一部"));
        assertTrue(shown, shown.contains("製造業"));
        // 取引区分 names the checked options above the toggles
        assertTrue(shown, shown.contains("直販、代理店"));
        assertTrue(shown, shown.contains("佐藤 一郎"));
        assertTrue(shown, shown.contains("高橋 花子"));
        // the contact person's link opens his detail, which shows his customer
        ScreenText.textView(view, "佐藤 一郎").performClick();
        Intent person = shadowOf(view).getNextStartedActivity();
        assertEquals(SfaManagerView.class.getName(), person.getComponent().getClassName());
        assertEquals("1", person.getStringExtra("ManagerId"));
        assertTrue(texts(open(SfaManagerView.class, person)).contains("株式会社青空商事"));
    }

    /** Ticks the rows with these titles in a multi-select list (the row's select mark). */
    static void tick(ListView list, String... titles) {
        // Every row matching a title is ticked, duplicates included. A title with no row is passed
        // over silently, unlike clickRow.
        for (String title : titles) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (item != null && title.equals(titleOf(item))) {
                    // The row view is built fresh through getView, so the click reaches whatever
                    // listener the adapter puts on item_select.
                    list.getAdapter().getView(i, null, list).findViewById(R.id.item_select).performClick();
                }
            }
        }
    }

    /** Runs the picker the screen started and hands its result back to the screen. */
    static Intent pick(Activity from, int clickId, String... titles) throws Exception {
        from.findViewById(clickId).performClick();
        Intent request = shadowOf(from).getNextStartedActivity();
        assertEquals(SfaCmnSelectEntityActivity.class.getName(), request.getComponent().getClassName());
        SfaCmnSelectEntityActivity picker = open(SfaCmnSelectEntityActivity.class, request);
        ListView rows = picker.findViewById(R.id.sfa_common_select_entity_list);
        // Without a SingleSelect extra the picker counts as single-select and only titles[0] is
        // clicked. In multi mode every title is ticked and then button_select is pressed.
        if (request.getBooleanExtra("SingleSelect", true)) {
            clickRow(rows, titles[0]);
        } else {
            tick(rows, titles);
            picker.findViewById(R.id.button_select).performClick();
        }
        settle();
        // The picker has to have finished itself after the choice, otherwise there is no result to
        // hand back.
        assertTrue(picker.isFinishing());
        Intent result = shadowOf(picker).getResultIntent();
        // The picker's own result code and intent are delivered to the starting screen under the
        // original request.
        shadowOf(from).receiveResult(request, shadowOf(picker).getResultCode(), result);
        settle();
        return result;
    }

    /** Opens the screen the activity started, and hands its result back once the test finished it. */
    static void giveBack(Activity from, Intent request, Activity child) throws Exception {
        // Nothing is opened here; the child must already have set its result, for example through
        // button_set or button_register.
        shadowOf(from).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        settle();
    }

    @Test
    public void searchConditionsWithPickedOwnerAndDivisionThenReset() throws Exception {
        SfaCustomerList list = open(SfaCustomerList.class, StandIn.intent(context, SfaCustomerList.class, session));
        list.findViewById(R.id.button_filter).performClick();
        Intent request = shadowOf(list).getNextStartedActivity();
        SfaCustomerFilterCondition filter = open(SfaCustomerFilterCondition.class, request);
        assertTrue(texts(filter).contains("電話番号"));
        pick(filter, R.id.sfa_customer_filter_select_owner, "山田 太郎");
        assertEquals("山田 太郎", ((TextView) filter.findViewById(R.id.sfa_customer_filter_value_owner)).getText().toString());
        pick(filter, R.id.sfa_customer_filter_select_project, "営業一部");
        assertEquals("営業一部", ((TextView) filter.findViewById(R.id.sfa_customer_filter_value_project)).getText().toString());
        filter.findViewById(R.id.button_set).performClick();
        giveBack(list, request, filter);
        // Owner 山田 太郎 together with project 営業一部 leaves two customers.
        assertEquals(List.of("株式会社青空商事", "緑山工業株式会社"), rowTitles(list.findViewById(R.id.sfa_customer_list)));

        list.findViewById(R.id.button_filter).performClick();
        request = shadowOf(list).getNextStartedActivity();
        filter = open(SfaCustomerFilterCondition.class, request);
        // The reopened filter still shows the owner chosen before; reset then brings back the full
        // first page of 5.
        assertEquals("山田 太郎", ((TextView) filter.findViewById(R.id.sfa_customer_filter_value_owner)).getText().toString());
        filter.findViewById(R.id.button_reset).performClick();
        giveBack(list, request, filter);
        assertEquals(5, rowTitles(list.findViewById(R.id.sfa_customer_list)).size());
    }

    /** The form view of the server-defined item with this label. */
    static View item(Activity activity, int layoutId, String label) {
        // Only direct children of the layout are checked, by the FormItem label in their tag, and
        // the first match is returned.
        ViewGroup items = activity.findViewById(layoutId);
        for (int i = 0; i < items.getChildCount(); i++) {
            Object tag = items.getChildAt(i).getTag();
            if (tag instanceof app.form.FormViewBuilder.FormItem && label.equals(((app.form.FormViewBuilder.FormItem) tag).getLabel())) {
                return items.getChildAt(i);
            }
        }
        throw new AssertionError("no item " + label);
    }

    /** Chooses the entry with this text in the latest list dialog. */
    static void chooseInDialog(String text) throws Exception {
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        android.widget.ListView items = dialog.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Compares each dialog entry's String.valueOf with the text, then clicks by index and
            // settles so that any resulting update lands before the next step.
            if (text.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                shadowOf(dialog).clickOnItem(i);
                settle();
                return;
            }
        }
        throw new AssertionError("no choice " + text);
    }

    @Test
    public void addCustomerThroughServerForm() throws Exception {
        SfaCustomerList list = open(SfaCustomerList.class, StandIn.intent(context, SfaCustomerList.class, session));
        list.findViewById(R.id.button_new).performClick();
        Intent request = shadowOf(list).getNextStartedActivity();
        SfaCustomerEdit edit = open(SfaCustomerEdit.class, request);
        int items = R.id.sfa_customer_edit_items_layout;

        edit.findViewById(R.id.button_register).performClick();
        String refused = org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
        // An empty form is refused with a toast naming both required fields.
        assertTrue(refused, refused.contains("顧客名を入力してください"));
        assertTrue(refused, refused.contains("業種を指定してください"));
        // The customers table still holds 7 rows, so nothing was added.
        assertEquals(7, server.table("customers").size());

        ((android.widget.EditText) item(edit, items, "顧客名").findViewById(R.id.custom_value)).setText("若葉商会株式会社");
        ((android.widget.EditText) item(edit, items, "住所").findViewById(R.id.custom_value)).setText("東京都港区青山1-1");
        ((android.widget.Spinner) item(edit, items, "業種").findViewById(R.id.custom_value)).setSelection(2);
        // custom_ksuser_select is found anywhere in the activity, not within a particular item.
        pick(edit, R.id.custom_ksuser_select, "鈴木 花子");
        List<android.widget.ToggleButton> toggles = new ArrayList<>();
        findToggles(item(edit, items, "取引区分"), toggles);
        // Toggles are collected depth-first, so index 1 is the second option, which is stored as
        // deal_kind 2.
        toggles.get(1).performClick();
        View area = item(edit, items, "地域");
        // 地域 is chosen in three levels, one list dialog per button, and saved as three codes
        // joined by '|'.
        area.findViewById(R.id.tp_button_1).performClick();
        chooseInDialog("関東");
        area.findViewById(R.id.tp_button_2).performClick();
        chooseInDialog("東京都");
        area.findViewById(R.id.tp_button_3).performClick();
        chooseInDialog("港区");
        edit.findViewById(R.id.button_register).performClick();
        settle();

        // The new customer takes id 8 after the 7 existing rows.
        Map<String, String> added = server.find("customers", "cmn_m_customer_id", "8");
        assertNotNull(added);
        assertEquals("若葉商会株式会社", added.get("customer_name"));
        assertEquals("2", added.get("industry"));
        assertEquals("2", added.get("owner_user_id"));
        assertEquals("2", added.get("deal_kind"));
        assertEquals("11|21|32", added.get("area"));
        assertEquals("10", added.get("project_id"));
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        giveBack(list, request, edit);
        // The new customer falls on the second page, so the footer is pressed before looking for
        // it.
        list.findViewById(R.id.btn_footer).performClick();
        settle();
        assertTrue(rowTitles(list.findViewById(R.id.sfa_customer_list)).contains("若葉商会株式会社"));
    }

    static void findToggles(View view, List<android.widget.ToggleButton> into) {
        // A ToggleButton is collected and not looked into; other groups are searched recursively
        // in child order.
        if (view instanceof android.widget.ToggleButton) {
            into.add((android.widget.ToggleButton) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findToggles(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }

    private SfaCustomerView detail(String customerId) throws Exception {
        // Opens the customer detail directly by id, without going through the list.
        return open(SfaCustomerView.class, StandIn.intent(context, SfaCustomerView.class, session).putExtra("CustomerId", customerId));
    }

    @Test
    public void editCustomerFromDetail() throws Exception {
        SfaCustomerView view = detail("2");
        view.findViewById(R.id.button_edit).performClick();
        Intent request = shadowOf(view).getNextStartedActivity();
        SfaCustomerEdit edit = open(SfaCustomerEdit.class, request);
        int items = R.id.sfa_customer_edit_items_layout;
        android.widget.EditText address = item(edit, items, "住所").findViewById(R.id.custom_value);
        // The form is prefilled with the stored address before it is changed.
        assertEquals("神奈川県横浜市中区1-2", address.getText().toString());
        address.setText("神奈川県横浜市中区山下町5");
        pick(edit, R.id.custom_manager_select, "伊藤 健");
        assertEquals("伊藤 健", ((TextView) item(edit, items, "主担当者").findViewById(R.id.custom_value)).getText().toString());
        edit.findViewById(R.id.button_register).performClick();
        settle();
        Map<String, String> row = server.find("customers", "cmn_m_customer_id", "2");
        assertEquals("神奈川県横浜市中区山下町5", row.get("addr1"));
        assertEquals("緑山工業株式会社", row.get("customer_name"));
        // Fields that were not touched keep their stored values, and lock_version is 2 after this
        // save.
        assertEquals("11|22|33", row.get("area"));
        assertEquals("1", row.get("deal_kind"));
        assertEquals("2", row.get("lock_version"));
        assertEquals("3", row.get("main_manager_id"));
        giveBack(view, request, edit);
        // When the edit result comes back the detail finishes with RESULT_OK, and a fresh detail
        // shows the new values.
        assertTrue(view.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(view).getResultCode());
        String shown = texts(detail("2"));
        assertTrue(shown, shown.contains("神奈川県横浜市中区山下町5"));
        assertTrue(shown, shown.contains("伊藤 健"));
        assertTrue(shown, shown.contains("更新"));
    }

    @Test
    public void reloadAfterNoReplyShowsTheDetailAgain() throws Exception {
        SfaCustomerView view = detail("2");
        android.net.ConnectivityManager cm = context.getSystemService(android.net.ConnectivityManager.class);
        // Replaces the capabilities of every network with empty ones, so the reload meets no
        // usable network and shows emsg_1001.
        for (android.net.Network network : cm.getAllNetworks()) {
            shadowOf(cm).setNetworkCapabilities(network, org.robolectric.shadows.ShadowNetworkCapabilities.newInstance());
        }
        shadowOf(view).clickMenuItem(R.id.menu_reload);
        StandIn.settle();
        assertEquals(context.getString(R.string.emsg_1001), ScreenText.dialogMessage());
        // After StandIn.validateNetwork restores the network, the same menu reload fills the
        // detail again.
        StandIn.validateNetwork(context);
        shadowOf(view).clickMenuItem(R.id.menu_reload);
        StandIn.settle();
        assertTrue(texts(view).contains("緑山工業株式会社"));
    }

    @Test
    public void deleteCustomerAfterConfirm() throws Exception {
        SfaCustomerView view = detail("3");
        view.findViewById(R.id.button_delete).performClick();
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // After the delete, the customers table no longer holds id 3.
        assertEquals(null, server.find("customers", "cmn_m_customer_id", "3"));
        assertTrue(view.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(view).getResultCode());
    }

    @Test
    public void serverErrorAndEndedSession() throws Exception {
        // Customer 99 is unknown to the server, so the server's message is shown.
        detail("99");
        assertEquals("顧客が見つかりません", ScreenText.dialogMessage());
        // a detail reply cut off partway: the no-reply error, not a half-filled detail
        server.on("url_sfa_customer_detail", r -> standin.StandInServer.Reply.xml(
                "<result><display_title>顧客</display_title><customer><customer_na"));
        detail("2");
        assertEquals(context.getString(R.string.emsg_1001), ScreenText.dialogMessage());
        session.saveSessionId(context, "ended");
        SfaCustomerList list = open(SfaCustomerList.class, StandIn.intent(context, SfaCustomerList.class, session));
        // the ended session gets no reply stream: the no-response page, whose button leaves the
        // screen; the wiped session makes the next screen log out
        assertEquals("サーバーに接続できません", ScreenText.dialogMessage());
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The list finishes after the dialog button, and the session is marked as logged out.
        assertTrue(list.isFinishing());
        assertEquals(1, session.isLoggedOut(context));
    }
}
