/*
 * Drives the address book screens under Robolectric and checks each step both on screen and in the
 * server's gw_address table. A test opens GwAddressList with an intent carrying the shared
 * session, taps a row or button, and builds the screen that tap started through StandIn. deliver
 * then hands a finished child's result to its parent, which reloads before the next assertion. The
 * context, session and server fields come from StandInTest, and every row lookup goes through the
 * first text of each TextRowItem.
 */
package jp.ne.lanretix.ks.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import app.list.TextRowItem;

/** The address book list, detail, add, edit and delete against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GwAddressTest extends StandInTest {

    /** The list as GwHome's address-book row opens it. */
    private GwAddressList openList() throws Exception {
        // The intent is built from the test's session, so the list starts with the test's sign-in
        // rather than asking for one.
        return StandIn.open(GwAddressList.class, StandIn.intent(context, GwAddressList.class, session));
    }

    private static List<String> names(Activity list) {
        // Row texts come back in adapter order, so a whole page compares as one List; the same
        // call also feeds the failure message in position.
        return ScreenText.rows(list.findViewById(R.id.gw_address_list), TextRowItem.class, TextRowItem::getFirstText);
    }

    private static int position(Activity list, String name) {
        // ScreenText.position gives a negative index when no row's first text matches. Failing
        // here with the current names shows which page was on screen, instead of clicking a row
        // that does not exist.
        int at = ScreenText.position(list.findViewById(R.id.gw_address_list), TextRowItem.class, TextRowItem::getFirstText, name);
        if (at < 0) {
            throw new AssertionError(name + " not in " + names(list));
        }
        return at;
    }

    /** Taps a list row and starts the screen the list opened with the intent it built. */
    private <T extends Activity> T openRow(Activity list, String name, Class<T> screen) throws Exception {
        ListView view = list.findViewById(R.id.gw_address_list);
        // Clicks by adapter position with no row view and id 0; StandIn.openNext then builds the
        // target screen from the intent that the click started.
        view.performItemClick(null, position(list, name), 0);
        return StandIn.openNext(list, screen);
    }

    /** Hands a finished child's result back to the screen that started it. */
    private static void deliver(Activity parent, Activity child, Class<?> screen) throws Exception {
        // Guards the handover: a child that never finished would otherwise pass its default result
        // code to the parent unnoticed.
        assertTrue(child.isFinishing());
        // Robolectric matches this fresh Intent to the parent's earlier startActivityForResult
        // call with Intent.filterEquals, which compares the target component but not extras, so
        // the original request intent is not needed.
        shadowOf(parent).receiveResult(new Intent(parent, screen), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        // Settling lets the reload that the parent starts on receiving the result reach the server
        // and redraw before the caller asserts.
        StandIn.settle();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void listPagesAndFiltersByCategoryAndKeyword() throws Exception {
        GwAddressList list = openList();
        List<String> page1 = names(list);
        // The first page holds ten rows, so the single name on the footer page below makes eleven
        // visible entries in all.
        assertEquals(10, page1.size());
        assertEquals("伊藤 直樹", page1.get(0));
        assertFalse(page1.contains("井上 聡"));   // project 2: yamada is not a member
        assertFalse(page1.contains("木村 拓"));   // tanaka's own entry

        ListView view = list.findViewById(R.id.gw_address_list);
        // The footer row loads the next page in place of the first rather than appending to it.
        StandIn.clickFooter(view);
        StandIn.settle();
        assertEquals(List.of("渡辺 翔"), names(list));
        // The ListView is looked up again after the reload. On the second page, row 0 carries a
        // btn_header control that goes back, and it must bring back exactly the first page's names
        // in the same order.
        view = list.findViewById(R.id.gw_address_list);
        StandIn.clickInRow(view, 0, R.id.btn_header);
        StandIn.settle();
        assertEquals(page1, names(list));

        Spinner category = list.findViewById(R.id.gw_address_list_category);
        // Position 2 is checked by name before it is chosen; the choice takes effect with the
        // search button, and this project holds a single entry.
        assertEquals("新製品プロジェクト", category.getAdapter().getItem(2));
        category.setSelection(2);
        list.findViewById(R.id.gw_address_list_search).performClick();
        StandIn.settle();
        assertEquals(List.of("伊藤 直樹"), names(list));

        category = list.findViewById(R.id.gw_address_list_category);
        // Category position 1 and a keyword go with one search, and the two matches must come back
        // in the asserted order.
        category.setSelection(1);
        type(list, R.id.gw_address_list_keyword, "浪速");
        list.findViewById(R.id.gw_address_list_search).performClick();
        StandIn.settle();
        assertEquals(List.of("高橋 美咲", "吉田 拓也"), names(list));
    }

    @Test
    public void entryShowsAllFieldsAndOnlyPermittedButtons() throws Exception {
        GwAddressList list = openList();
        GwAddressView own = openRow(list, "佐藤 健一", GwAddressView.class);
        // ScreenText.of collects all of the screen's text, so each field is checked by substring
        // rather than by view id.
        String shown = ScreenText.of(own);
        for (String field : new String[] {"佐藤 健一", "さとう けんいち", "sato@example.jp", "03-1234-5678",
                "03-1234-5679", "090-1111-2222", "東都システム株式会社", "営業部", "課長", "100-0001",
                "東京都千代田区千代田1-1", "https://toto.example.jp", "年末に訪問予定", "個人"}) {
            // The full screen text is the failure message, so a missing field shows what was
            // rendered in its place.
            assertTrue(field + " in " + shown, shown.contains(field));
        }
        // Both buttons show on the user's own entry.
        assertEquals(View.VISIBLE, own.findViewById(R.id.button_edit).getVisibility());
        assertEquals(View.VISIBLE, own.findViewById(R.id.button_delete).getVisibility());

        // suzuki's entry in a shared project: members may edit, only its owner deletes
        GwAddressView shared = openRow(list, "伊藤 直樹", GwAddressView.class);
        assertTrue(ScreenText.of(shared).contains("新製品プロジェクト"));
        assertEquals(View.VISIBLE, shared.findViewById(R.id.button_edit).getVisibility());
        assertEquals(View.GONE, shared.findViewById(R.id.button_delete).getVisibility());
    }

    @Test
    public void newEntryNeedsNameAndThenShowsInList() throws Exception {
        GwAddressList list = openList();
        list.findViewById(R.id.button_new).performClick();
        GwAddressEdit edit = StandIn.openNext(list, GwAddressEdit.class);
        // The row count is taken before any register, so the refused attempt can be shown to add
        // nothing.
        int before = server.tables.get("gw_address").size();

        // An empty form is refused on the device with a toast asking for the last name, and the
        // table size stays unchanged.
        edit.findViewById(R.id.button_register).performClick();
        StandIn.settle();
        assertEquals("姓を入力してください。", ShadowToast.getTextOfLatestToast());
        assertEquals(before, server.tables.get("gw_address").size());

        type(edit, R.id.gw_address_edit_lastname, "森");
        type(edit, R.id.gw_address_edit_firstname, "太一");
        type(edit, R.id.gw_address_edit_lastkana, "もり");
        type(edit, R.id.gw_address_edit_mailaddress1, "mori@example.jp");
        Spinner project = edit.findViewById(R.id.gw_address_edit_category);
        // The project sits at position 1 on this spinner, while the list's category spinner had it
        // at 2, so each spinner's own adapter is checked by name before selecting.
        assertEquals("新製品プロジェクト", project.getAdapter().getItem(1));
        project.setSelection(1);
        edit.findViewById(R.id.button_register).performClick();
        StandIn.settle();

        // The new row is found by its last name. Its fields are stored as strings, and spinner
        // position 1 became project_id "1".
        Map<String, String> row = server.find("gw_address", "last_name", "森");
        assertNotNull(row);
        assertEquals("1", row.get("owner"));
        assertEquals("1", row.get("project_id"));
        assertEquals("mori@example.jp", row.get("mail_address_1"));
        // After the RESULT_OK is delivered, the list reloads and shows the new entry as last name,
        // a space, then first name.
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        deliver(list, edit, GwAddressEdit.class);
        assertTrue(names(list).contains("森 太一"));
    }

    @Test
    public void editFromDetailChangesListAndDetail() throws Exception {
        GwAddressList list = openList();
        GwAddressView view = openRow(list, "佐藤 健一", GwAddressView.class);
        view.findViewById(R.id.button_edit).performClick();
        GwAddressEdit edit = StandIn.openNext(view, GwAddressEdit.class);
        // The edit screen opens filled from the entry it was started for.
        assertEquals("東都システム株式会社",
                ((EditText) edit.findViewById(R.id.gw_address_edit_companyname)).getText().toString());

        type(edit, R.id.gw_address_edit_companyname, "東都ソリューションズ");
        edit.findViewById(R.id.button_register).performClick();
        StandIn.settle();
        // address_id 1 is the entry opened above, so the server row itself changed, not just the
        // form.
        assertEquals("東都ソリューションズ", server.find("gw_address", "address_id", "1").get("company_name"));

        // Results go back innermost first: the edit's result to the detail, then the detail's
        // result to the list, which then shows the new company as the row's second text.
        deliver(view, edit, GwAddressEdit.class);
        deliver(list, view, GwAddressView.class);
        ListView rows = list.findViewById(R.id.gw_address_list);
        assertEquals("東都ソリューションズ",
                ((TextRowItem) rows.getItemAtPosition(position(list, "佐藤 健一"))).getSecondText());
        GwAddressView again = openRow(list, "佐藤 健一", GwAddressView.class);
        assertTrue(ScreenText.of(again).contains("東都ソリューションズ"));
    }

    @Test
    public void deleteAfterConfirmRemovesEntry() throws Exception {
        GwAddressList list = openList();
        GwAddressView view = openRow(list, "佐藤 健一", GwAddressView.class);
        // Delete asks for confirmation first; only the positive button removes the row.
        view.findViewById(R.id.button_delete).performClick();
        StandIn.pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        assertNull(server.find("gw_address", "address_id", "1"));
        // The detail ends with RESULT_OK, and once that is delivered the list no longer holds the
        // name; the toast is checked after delivery.
        assertEquals(Activity.RESULT_OK, shadowOf(view).getResultCode());
        deliver(list, view, GwAddressView.class);
        assertFalse(names(list).contains("佐藤 健一"));
        assertEquals("アドレス帳を削除しました", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverRefusalIsToldAndEndedSessionLogsOut() throws Exception {
        GwAddressList list = openList();
        GwAddressView view = openRow(list, "佐藤 健一", GwAddressView.class);
        view.findViewById(R.id.button_edit).performClick();
        GwAddressEdit edit = StandIn.openNext(view, GwAddressEdit.class);
        // The row is removed from the table behind the open edit screen, so the server refuses the
        // update and its message becomes the toast.
        server.tables.get("gw_address").remove(server.find("gw_address", "address_id", "1"));
        edit.findViewById(R.id.button_register).performClick();
        StandIn.settle();
        assertEquals("指定されたアドレスは存在しません", ShadowToast.getTextOfLatestToast());
        // After the refusal, the edit screen stays open and register is enabled again, so the user
        // can retry.
        assertFalse(edit.isFinishing());
        assertTrue(edit.findViewById(R.id.button_register).isEnabled());

        // A session the server no longer knows: the stored session is dropped, and the list
        // opened next hands back a logout.
        session.saveSessionId(context, "ended");
        openList();
        assertEquals(1, session.isLoggedOut(context));
        // The list opened after that finishes at once and returns LogoutFlag true for its caller.
        GwAddressList stale = openList();
        assertTrue(stale.isFinishing());
        Intent result = shadowOf(stale).getResultIntent();
        assertTrue(result.getBooleanExtra("LogoutFlag", false));
    }
}
