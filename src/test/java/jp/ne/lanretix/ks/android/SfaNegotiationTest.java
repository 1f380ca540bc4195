/*
 * Covers the deal screens: the paged list with its phase and expected-date filter, the detail with
 * its customer, person and next links, creating a deal with person and goods rows, editing from
 * the detail, and the refusals for an unknown id, a blank required field and a stale copy. The
 * edit form is built from server-defined items, so fields are found by item id through the item
 * helper rather than by a fixed view id. Child screens are chained by taking the started intent
 * from a shadow and returning the child's result on that same intent, and each save is checked
 * against the rows the server holds.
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
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import android.view.View;
import android.view.ViewGroup;

import app.form.FormViewBuilder;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SfaNegotiationTest extends StandInTest {

    private SfaNegotiationList openList() throws Exception {
        // Opens the unfiltered deal list with the session, the starting point of most tests here.
        return open(SfaNegotiationList.class, StandIn.intent(context, SfaNegotiationList.class, session));
    }

    @Test
    public void listPagesFiltersByConditionsAndExpectedDateAndResets() throws Exception {
        SfaNegotiationList list = openList();
        // Overview mode is switched on before reading, and the shown text must then include the
        // phase and the yen-formatted amount.
        list.findViewById(R.id.button_overview).performClick();
        String shown = ScreenText.of(list);
        assertTrue(shown, shown.contains("基幹システム更改") && shown.contains("見積") && shown.contains("¥5,000,000"));
        assertFalse(shown, shown.contains("セキュリティ診断"));
        ListView lv = list.findViewById(R.id.sfa_negotiation_list_list);
        // As in the other lists, the footer is built from the adapter's last row; afterwards the
        // first deal is gone and a later one shown, so the page replaces the rows.
        lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv).findViewById(R.id.btn_footer).performClick();
        StandIn.settle();
        shown = ScreenText.of(list);
        assertTrue(shown, shown.contains("セキュリティ診断") && !shown.contains("基幹システム更改"));

        // conditions: phases 提案 and 見積 (picked), expected within the next 30 days
        list.findViewById(R.id.button_filter).performClick();
        Intent toFilter = shadowOf(list).getNextStartedActivity();
        SfaNegotiationFilterCondition filter = open(SfaNegotiationFilterCondition.class, toFilter);
        filter.findViewById(R.id.sfa_negotiation_filter_select_phase).performClick();
        Intent picker = shadowOf(filter).getNextStartedActivity();
        // The phase picker is started with SelectType 7.
        assertEquals(7, picker.getIntExtra("SelectType", 0));
        ArrayList<HashMap<Integer, String>> phases = new ArrayList<>();
        // Each picked phase is a map from column index to value with the phase name at index 2;
        // the maps are copied into HashMap because the list is typed to HashMap, which Map.of does
        // not return, and it travels as a Serializable extra.
        phases.add(new HashMap<>(Map.of(0, "1", 1, "2", 2, "提案")));
        phases.add(new HashMap<>(Map.of(0, "2", 1, "3", 2, "見積")));
        shadowOf(filter).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("Entities", phases));
        Spinner kind = filter.findViewById(R.id.sfa_negotiation_filter_value_estimated_date);
        // Position 2 of the expected-date spinner is the condition that needs a number of days.
        kind.setSelection(2);
        // The spinner's selection listener is delivered through the main looper, so the looper is
        // idled before set is pressed.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        filter.findViewById(R.id.button_set).performClick();
        // With the day condition chosen but no number entered, set is refused with a toast and no
        // result is set.
        assertEquals("日数指定がされていません。", ShadowToast.getTextOfLatestToast());
        ((EditText) filter.findViewById(R.id.estimated_date_type1_value)).setText("30");
        // With 30 days entered the filter finishes with RESULT_OK.
        filter.findViewById(R.id.button_set).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
        shadowOf(list).receiveResult(toFilter, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
        StandIn.settle();
        shown = ScreenText.of(list);
        assertTrue(shown, shown.contains("基幹システム更改"));
        // Only the deal expected within 30 days and in a picked phase remains listed.
        assertFalse(shown, shown.contains("帳票システム導入") || shown.contains("保守契約の更新") || shown.contains("ネットワーク更新"));

        // reset shows every deal again
        list.findViewById(R.id.button_filter).performClick();
        toFilter = shadowOf(list).getNextStartedActivity();
        filter = open(SfaNegotiationFilterCondition.class, toFilter);
        filter.findViewById(R.id.button_reset).performClick();
        shadowOf(list).receiveResult(toFilter, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
        StandIn.settle();
        // After reset a deal that the filter had removed is listed again.
        assertTrue(ScreenText.of(list).contains("保守契約の更新"));
    }

    @Test
    public void detailShowsFieldsPersonsGoodsHistoryAndLinks() throws Exception {
        SfaNegotiationList list = openList();
        // Row 0 is the first deal; its detail shows the customer, the amount, the person with
        // their role and the goods row with its prices.
        StandIn.clickRow(list.findViewById(R.id.sfa_negotiation_list_list), 0);
        SfaNegotiationView view = open(SfaNegotiationView.class, shadowOf(list).getNextStartedActivity());
        String shown = ScreenText.of(view);
        assertTrue(shown, shown.contains("基幹システム更改") && shown.contains("株式会社青空商事") && shown.contains("¥5,000,000"));
        assertTrue(shown, shown.contains("佐藤 一郎") && shown.contains("決裁者"));
        // The expected date is seeded 20 days after the run date, so it is computed the same way
        // and formatted with slashes.
        assertTrue(shown, shown.contains(java.time.LocalDate.now().plusDays(20).toString().replace('-', '/')));
        assertTrue(shown, shown.contains("業務用プリンタ LX-100") && shown.contains("¥3,000,000") && shown.contains("¥1,000,000"));
        // The history check accepts either the entry's title or its phase name.
        assertTrue(shown, shown.contains("初回提案") || shown.contains("提案"));
        // Each link is found by its text inside its own layout, so the same name elsewhere on the
        // screen is not the one clicked.
        ScreenText.viewWithText(view.findViewById(R.id.sfa_negotiation_view_items_layout), "株式会社青空商事").performClick();
        Intent customer = shadowOf(view).getNextStartedActivity();
        assertEquals(SfaCustomerView.class.getName(), customer.getComponent().getClassName());
        assertEquals("1", customer.getStringExtra("CustomerId"));
        ScreenText.viewWithText(view.findViewById(R.id.sfa_negotiation_view_manager_list), "佐藤 一郎").performClick();
        Intent person = shadowOf(view).getNextStartedActivity();
        assertEquals(SfaManagerView.class.getName(), person.getComponent().getClassName());
        // The person link opens SfaManagerView with ManagerId 1 as a string extra.
        assertEquals("1", person.getStringExtra("ManagerId"));
        // The next link reloads this view with the following deal.
        view.findViewById(R.id.common_next_text).performClick();
        StandIn.settle();
        assertTrue(ScreenText.of(view).contains("保守契約の更新"));
        // another deal's detail opened over this one (through the customer screen) leaves this one
        // on its own deal
        open(SfaNegotiationView.class, StandIn.intent(context, SfaNegotiationView.class, session).putExtra("NegotiationId", "3"));
        // The reload must still show the deal reached with the next link; it fails if opening deal
        // 3 changed what this instance holds.
        shadowOf(view).clickMenuItem(R.id.menu_reload);
        StandIn.settle();
        assertTrue(ScreenText.of(view).contains("保守契約の更新"));

        // a contact person's deals (SfaManagerView's link) and a customer's deals (SfaCustomerView's link)
        SfaNegotiationList ofPerson = open(SfaNegotiationList.class, StandIn.intent(context, SfaNegotiationList.class, session).putExtra("isManager", true).putExtra("managerId", "2"));
        shown = ScreenText.of(ofPerson);
        assertTrue(shown, shown.contains("保守契約の更新") && !shown.contains("基幹システム更改"));
        SfaNegotiationList ofCustomer = open(SfaNegotiationList.class, StandIn.intent(context, SfaNegotiationList.class, session).putExtra("isCustomer", true).putExtra("customerId", "3"));
        shown = ScreenText.of(ofCustomer);
        assertTrue(shown, shown.contains("帳票システム導入") && shown.contains("サーバ移行") && !shown.contains("保守契約の更新"));
    }

    /** The form row of the server-defined item (item_id) in the edit screen. */
    private static View item(Activity edit, String itemId) {
        // Rows of the edit form are matched by the FormItem stored as their tag, comparing its
        // group type with the item id; rows without such a tag are skipped.
        ViewGroup items = edit.findViewById(R.id.sfa_negotiation_edit_items_layout);
        for (int i = 0; i < items.getChildCount(); i++) {
            Object tag = items.getChildAt(i).getTag();
            if (tag instanceof FormViewBuilder.FormItem && itemId.equals(((FormViewBuilder.FormItem) tag).getGroupType())) {
                return items.getChildAt(i);
            }
        }
        // A missing item fails the test with its id instead of a later null pointer.
        throw new AssertionError("no item " + itemId);
    }

    private static View lastRow(Activity edit, int layoutId) {
        // Called right after an add button, when the new row is the last child; on an empty layout
        // getChildAt(-1) returns null.
        ViewGroup rows = edit.findViewById(layoutId);
        return rows.getChildAt(rows.getChildCount() - 1);
    }

    private static Map<String, String> row(StandInServer server, String table, String field, String value) {
        // A thin wrapper so checks read as table, field and value against the test server.
        return server.find(table, field, value);
    }

    @Test
    public void addDealWithPersonAndGoodsRowsThenListAndDetailShowIt() throws Exception {
        SfaNegotiationList list = openList();
        list.findViewById(R.id.button_new).performClick();
        Intent toEdit = shadowOf(list).getNextStartedActivity();
        SfaNegotiationEdit edit = open(SfaNegotiationEdit.class, toEdit);

        ((EditText) item(edit, "101").findViewById(R.id.custom_value)).setText("倉庫管理システム導入");
        // Item 101 holds the deal name; the customer button of item 102 starts the customer
        // picker.
        item(edit, "102").findViewById(R.id.custom_customer_select).performClick();
        Intent picker = shadowOf(edit).getNextStartedActivity();
        // The customer picker is started with SelectType 3, and its DispSort extra is handed back
        // unchanged in the result.
        assertEquals(3, picker.getIntExtra("SelectType", 0));
        shadowOf(edit).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("CustomerId", "2")
                .putExtra("CustomerName", "緑山工業株式会社").putExtra("DispSort", picker.getStringExtra("DispSort")));
        ((Spinner) item(edit, "105").findViewById(R.id.custom_value)).setSelection(2);
        ((EditText) item(edit, "106").findViewById(R.id.custom_value)).setText("360000");

        // Add appends a person row; its select button starts the person picker, expected with
        // SelectType 4.
        edit.findViewById(R.id.sfa_negotiation_edit_addmanager).performClick();
        lastRow(edit, R.id.sfa_negotiation_edit_manager_layout).findViewById(R.id.sfa_report_edit_manager_list_select).performClick();
        picker = shadowOf(edit).getNextStartedActivity();
        assertEquals(4, picker.getIntExtra("SelectType", 0));
        shadowOf(edit).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("ManagerId", "2")
                .putExtra("ManagerName", "担当者").putExtra("HistoryId", "0"));

        edit.findViewById(R.id.sfa_negotiation_edit_addgoods).performClick();
        // The new goods row is kept so its quantity can be set once the picker has returned.
        View goodsRow = lastRow(edit, R.id.sfa_negotiation_edit_goods_layout);
        goodsRow.findViewById(R.id.sfa_report_edit_goods_list_select).performClick();
        picker = shadowOf(edit).getNextStartedActivity();
        assertEquals(5, picker.getIntExtra("SelectType", 0));
        // the goods picker hands back the prices of 業務用プリンタ LX-100 (120,000円 / 85,000円)
        SfaCmnSelectEntityActivity goodsPicker = open(SfaCmnSelectEntityActivity.class, picker);
        ((ListView) goodsPicker.findViewById(R.id.sfa_common_select_entity_list)).performItemClick(null, 0, 0);
        // The real goods picker is opened and its first row clicked, so the prices come from the
        // picker's result rather than being typed.
        StandIn.settle();
        // The picker's result reaches the edit screen on the request intent, and the quantity is
        // set only after that.
        shadowOf(edit).receiveResult(picker, Activity.RESULT_OK, shadowOf(goodsPicker).getResultIntent());
        ((EditText) goodsRow.findViewById(R.id.sfa_report_edit_goods_list_quantity)).setText("3");

        edit.findViewById(R.id.button_register).performClick();
        StandIn.settle();
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        Map<String, String> deal = row(server, "negotiations", "negotiation_name", "倉庫管理システム導入");
        // The new deal gets id 8 and stores the picked customer and phase 2, the value spinner
        // position 2 of item 105 produced.
        assertEquals("8", deal.get("negotiation_id"));
        assertEquals("2", deal.get("cmn_m_customer_id"));
        assertEquals("2", deal.get("phase"));
        Map<String, String> goods = row(server, "negotiation_goods", "negotiation_id", "8");
        assertEquals("1", goods.get("goods_id"));
        assertEquals("3", goods.get("quantity"));
        // Both prices are stored per goods row: 120000 sales and 85000 standard, for quantity 3.
        assertEquals("120000", goods.get("sales_price"));
        assertEquals("85000", goods.get("standard_price"));
        // The person row links person 2 to deal 8.
        assertEquals("2", row(server, "negotiation_managers", "negotiation_id", "8").get("cmn_m_manager_id"));

        shadowOf(list).receiveResult(toEdit, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        StandIn.settle();
        ListView lv = list.findViewById(R.id.sfa_negotiation_list_list);
        // The new deal appears on the following page of the reloaded list.
        lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv).findViewById(R.id.btn_footer).performClick();
        StandIn.settle();
        assertTrue(ScreenText.of(list).contains("倉庫管理システム導入"));
        SfaNegotiationView view = open(SfaNegotiationView.class, StandIn.intent(context, SfaNegotiationView.class, session).putExtra("NegotiationId", "8"));
        String shown = ScreenText.of(view);
        // The amount entered, 360000, equals 3 × 120,000, the goods row's quantity times its sales
        // price, so ¥360,000 on the detail is expected either way.
        assertTrue(shown, shown.contains("緑山工業株式会社") && shown.contains("業務用プリンタ LX-100") && shown.contains("¥360,000"));
    }

    @Test
    public void editFromDetailSavesAndDetailReturnsOk() throws Exception {
        SfaNegotiationView view = open(SfaNegotiationView.class, StandIn.intent(context, SfaNegotiationView.class, session).putExtra("NegotiationId", "1"));
        view.findViewById(R.id.button_edit).performClick();
        Intent toEdit = shadowOf(view).getNextStartedActivity();
        SfaNegotiationEdit edit = open(SfaNegotiationEdit.class, toEdit);
        EditText name = item(edit, "101").findViewById(R.id.custom_value);
        assertEquals("基幹システム更改", name.getText().toString());
        // Item 1 is the division spinner, which opens on the stored division.
        assertEquals("営業一部", ((Spinner) item(edit, "1").findViewById(R.id.custom_value)).getSelectedItem());
        ViewGroup goodsRows = edit.findViewById(R.id.sfa_negotiation_edit_goods_layout);
        // Deal 1 is seeded with two goods rows.
        assertEquals(2, goodsRows.getChildCount());
        View first = goodsRows.getChildAt(0);
        assertEquals("業務用プリンタ LX-100", ((android.widget.TextView) first.findViewById(R.id.sfa_report_edit_goods_list_name)).getText().toString());
        // Each goods row labels its price field.
        assertEquals("販売価格", ((android.widget.TextView) first.findViewById(R.id.sfa_report_edit_goods_list_title_salesprice)).getText().toString());
        name.setText("基幹システム全面更改");
        edit.findViewById(R.id.button_register).performClick();
        StandIn.settle();
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals("基幹システム全面更改", row(server, "negotiations", "negotiation_id", "1").get("negotiation_name"));
        // The project stays 10 after saving.
        assertEquals("10", row(server, "negotiations", "negotiation_id", "1").get("project_id"));
        // Saving keeps two goods rows for deal 1 instead of adding copies of them.
        assertEquals(2, server.table("negotiation_goods").stream().filter(g -> "1".equals(g.get("negotiation_id"))).count());
        // the rows keep their prices
        assertEquals("1000000", row(server, "negotiation_goods", "goods_id", "1").get("standard_price"));
        assertEquals("1500000", row(server, "negotiation_goods", "goods_id", "1").get("sales_price"));
        // Three history rows belong to deal 1 after the save.
        assertEquals(3, server.table("negotiation_history").stream().filter(g -> "1".equals(g.get("negotiation_id"))).count());
        shadowOf(view).receiveResult(toEdit, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        // Once the edit returns RESULT_OK, the detail finishes and passes RESULT_OK on to its
        // caller.
        assertTrue(view.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(view).getResultCode());
    }

    @Test
    public void errorReplyRequiredFieldAndStaleEditAreRefused() throws Exception {
        SfaNegotiationView missing = open(SfaNegotiationView.class, StandIn.intent(context, SfaNegotiationView.class, session).putExtra("NegotiationId", "99"));
        // An unknown id shows the server's error as a dialog message.
        assertEquals("商談が見つかりません", ScreenText.dialogMessage());

        SfaNegotiationEdit edit = open(SfaNegotiationEdit.class, StandIn.intent(context, SfaNegotiationEdit.class, session).putExtra("NegotiationId", "2"));
        EditText name = item(edit, "101").findViewById(R.id.custom_value);
        name.setText("");
        edit.findViewById(R.id.button_register).performClick();
        StandIn.settle();
        // A blank name is refused with a toast naming the field, and the stored name stays
        // unchanged.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("商談名"));
        assertEquals("保守契約の更新", row(server, "negotiations", "negotiation_id", "2").get("negotiation_name"));

        name.setText("保守契約の更新（3年）");
        // Raising the server's lock_version after the form loaded makes the form's copy stale.
        row(server, "negotiations", "negotiation_id", "2").put("lock_version", "5");
        edit.findViewById(R.id.button_register).performClick();
        StandIn.settle();
        assertEquals("他のユーザにより更新されています", ShadowToast.getTextOfLatestToast());
        // After the refusal the register button is enabled again so the user can retry.
        assertTrue(edit.findViewById(R.id.button_register).isEnabled());
        assertEquals("保守契約の更新", row(server, "negotiations", "negotiation_id", "2").get("negotiation_name"));
    }
}
