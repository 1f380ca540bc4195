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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import app.list.TitledMessageItem;
import standin.StandInServer;
import todo.TodoItem;

/** ToDo: list, view, add, edit, complete and delete. */
@RunWith(RobolectricTestRunner.class)
public class GwTodoTest extends StandInTest {

    /**
     * Runs before any test body opens a screen, so the property is already set for every spinner
     * the test creates.
     */
    @Before
    public void setUp() throws Exception {
        // Spinners report the selection once, after layout, as on a device (not also inside setSelection).
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void tearDown() throws Exception {
        // System properties are shared by the whole JVM, so the property is cleared after each
        // test rather than left for other test classes.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    private Activity openList() throws Exception {
        return StandIn.open(GwTodoList.class, StandIn.intent(context, GwTodoList.class, session));
    }

    /**
     * Reads the names in the adapter's order, so the assertEquals checks compare order as well as
     * membership.
     */
    private static List<String> names(Activity list) {
        return ScreenText.rows(list.findViewById(R.id.gw_todo_list), TodoItem.class, TodoItem::getTodoName);
    }

    /** The row view the list's adapter makes for the ToDo of that name. */
    private static View row(Activity list, String name) {
        ListView view = list.findViewById(R.id.gw_todo_list);
        // The position comes from names(), which reads the same ListView's adapter, so it is also
        // the adapter position. A missing name fails the assertion below, with the name as its
        // message.
        int at = names(list).indexOf(name);
        assertTrue(name, at >= 0);
        // Asks the adapter for a fresh view with no convertView, so a click goes through the
        // listeners the adapter attaches without the row being laid out on screen.
        return view.getAdapter().getView(at, null, view);
    }

    /**
     * The row click is expected to start GwTodoView. getNextStartedActivity returns that intent,
     * which is opened as-is, so the detail gets exactly the extras the list put in.
     */
    private GwTodoView openView(Activity list, String name) throws Exception {
        row(list, name).performClick();
        return StandIn.open(GwTodoView.class, shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void listsOpenAndCompletedTicksOneCompleteAndOpensOne() throws Exception {
        Activity list = openList();
        assertEquals(List.of("見積書の作成", "経費精算"), names(list));

        // Presses the complete button inside that row's view rather than opening the detail.
        row(list, "経費精算").findViewById(R.id.gw_todo_list_complete_button).performClick();
        StandIn.settle();
        assertEquals("ToDo「経費精算」を完了にしました", ShadowToast.getTextOfLatestToast());
        // The server stores the flag as the string "true", not a boolean.
        assertEquals("true", server.find("gw_todo", "todo_id", "2").get("complete"));
        // The completed row drops out of the open list without a manual reload.
        assertEquals(List.of("見積書の作成"), names(list));

        list.findViewById(R.id.button_complete).performClick();
        StandIn.settle();
        assertTrue(names(list).containsAll(List.of("議事録の共有", "経費精算")));
        // In the completed list the per-row complete button is GONE.
        assertEquals(View.GONE, row(list, "経費精算").findViewById(R.id.gw_todo_list_complete_button).getVisibility());

        // Rows in the completed list open the detail in the same way as open ones.
        GwTodoView view = openView(list, "議事録の共有");
        assertEquals("議事録の共有", ScreenText.text(view, R.id.gw_todo_view_todoname));
    }

    @Test
    public void viewsCompletesAndDeletesAfterConfirm() throws Exception {
        Activity list = openList();
        GwTodoView view = openView(list, "見積書の作成");
        assertEquals("見積書の作成", ScreenText.text(view, R.id.gw_todo_view_todoname));
        assertEquals("営業", ScreenText.text(view, R.id.gw_todo_view_category));
        assertEquals("営業部", ScreenText.text(view, R.id.gw_todo_view_projectname));
        assertEquals("山田 太郎", ScreenText.text(view, R.id.gw_todo_view_username));
        assertEquals("高", ScreenText.text(view, R.id.gw_todo_view_rank));
        // The expected date is computed at run time from today plus three days, so the check holds
        // on any day.
        assertEquals(LocalDate.now().plusDays(3).format(DateTimeFormatter.ofPattern("yyyy/MM/dd")),
                ScreenText.text(view, R.id.gw_todo_view_timelimit));
        assertEquals(View.GONE, view.findViewById(R.id.button_delete).getVisibility());

        view.findViewById(R.id.button_complete).performClick();
        StandIn.settle();
        // Completing from the detail finishes it with RESULT_OK, which is the result handed to the
        // list below.
        assertTrue(view.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(view).getResultCode());
        assertEquals("true", server.find("gw_todo", "todo_id", "1").get("complete"));

        // The list reloads; the completed one is deleted from the completed list after the confirm.
        shadowOf(list).receiveResult(new Intent(list, GwTodoView.class), Activity.RESULT_OK, shadowOf(view).getResultIntent());
        StandIn.settle();
        list.findViewById(R.id.button_complete).performClick();
        StandIn.settle();
        GwTodoView done = openView(list, "見積書の作成");
        assertEquals(View.GONE, done.findViewById(R.id.button_complete).getVisibility());
        done.findViewById(R.id.button_delete).performClick();
        // Delete first shows a confirm dialog with this message. The server row is checked only
        // after its positive button.
        assertEquals("削除してよろしいですか？", ScreenText.dialogMessage());
        StandIn.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(done.isFinishing());
        // find returns null once the row is gone.
        assertNull(server.find("gw_todo", "todo_id", "1"));
    }

    @Test
    public void addsTodoWithAssigneeAndListShowsIt() throws Exception {
        Activity list = openList();
        list.findViewById(R.id.button_new).performClick();
        // Kept so the edit's result can later be delivered to the list with the same request
        // intent.
        Intent toEdit = shadowOf(list).getNextStartedActivity();
        GwTodoEdit edit = StandIn.open(GwTodoEdit.class, toEdit);

        // The name is required: refused before anything is posted.
        edit.findViewById(R.id.button_register).performClick();
        // Checked with contains, so the test still passes if the toast carries other text along
        // with this message.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("ToDo名を入力してください。"));

        ((EditText) edit.findViewById(R.id.gw_todo_edit_todoname)).setText("提案資料の準備");
        ((Spinner) edit.findViewById(R.id.gw_todo_edit_category)).setSelection(2);
        ((CheckBox) edit.findViewById(R.id.gw_todo_edit_timelimitflag)).setChecked(false);
        ((Spinner) edit.findViewById(R.id.gw_todo_edit_rank)).setSelection(0);
        ((EditText) edit.findViewById(R.id.gw_todo_edit_body)).setText("B社向けの提案資料を準備する。");

        edit.findViewById(R.id.gw_todo_edit_select_member).performClick();
        Intent toSelect = shadowOf(edit).getNextStartedActivity();
        // The member picker gets the ProjectId extra 1, which is also saved as project_id below.
        assertEquals("1", toSelect.getStringExtra("ProjectId"));
        Activity select = StandIn.open(GwTodoSelectMember.class, toSelect);
        ListView users = select.findViewById(R.id.gw_todo_selmem_list);
        // Finds the member by title rather than a fixed index, so the check does not depend on the
        // picker's row order.
        int suzuki = ScreenText.position(users, TitledMessageItem.class, TitledMessageItem::getTitle, "鈴木 花子");
        // One item click picks the member and finishes the picker. Its result is then handed to
        // the edit with receiveResult.
        users.performItemClick(null, suzuki, suzuki);
        assertTrue(select.isFinishing());
        shadowOf(edit).receiveResult(toSelect, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        assertEquals("鈴木 花子", ScreenText.text(edit, R.id.gw_todo_edit_entry));

        edit.findViewById(R.id.button_register).performClick();
        StandIn.settle();
        assertTrue(edit.isFinishing());
        Map<String, String> saved = server.find("gw_todo", "name", "提案資料の準備");
        assertNotNull(saved);
        // user_id 2 is the member picked above.
        assertEquals("2", saved.get("user_id"));
        assertEquals("1", saved.get("project_id"));
        assertEquals("2", saved.get("todo_category_id"));
        assertEquals("1", saved.get("rank_id"));
        // With the time-limit box unchecked, the flag is saved as "false" but the date still
        // carries StandInServer.today().
        assertEquals("false", saved.get("timelimit_flag"));
        assertEquals(StandInServer.today(), saved.get("timelimit_date"));

        shadowOf(list).receiveResult(toEdit, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        StandIn.settle();
        assertTrue(names(list).contains("提案資料の準備"));
    }

    @Test
    public void editsFromDetailAndDetailShowsChange() throws Exception {
        Activity list = openList();
        GwTodoView view = openView(list, "経費精算");
        view.findViewById(R.id.button_edit).performClick();
        Intent toEdit = shadowOf(view).getNextStartedActivity();
        assertEquals("2", toEdit.getStringExtra("TodoId"));
        GwTodoEdit edit = StandIn.open(GwTodoEdit.class, toEdit);
        assertEquals("経費精算", ((EditText) edit.findViewById(R.id.gw_todo_edit_todoname)).getText().toString());
        assertEquals("山田 太郎", ScreenText.text(edit, R.id.gw_todo_edit_entry));

        ((EditText) edit.findViewById(R.id.gw_todo_edit_todoname)).setText("12月分の経費精算");
        edit.findViewById(R.id.button_register).performClick();
        StandIn.settle();
        assertTrue(edit.isFinishing());
        assertEquals("12月分の経費精算", server.find("gw_todo", "todo_id", "2").get("name"));
        // Only the name was edited, and rank_id keeps its stored value 2.
        assertEquals("2", server.find("gw_todo", "todo_id", "2").get("rank_id"));

        // The result is passed up two levels by hand, edit to detail and then detail to list,
        // before the list is searched for the new name.
        shadowOf(view).receiveResult(toEdit, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        shadowOf(list).receiveResult(new Intent(list, GwTodoView.class), shadowOf(view).getResultCode(),
                shadowOf(view).getResultIntent());
        StandIn.settle();
        GwTodoView again = openView(list, "12月分の経費精算");
        assertEquals("12月分の経費精算", ScreenText.text(again, R.id.gw_todo_view_todoname));
    }

    @Test
    public void serverErrorsShowMessageOrLogOut() throws Exception {
        Activity list = openList();
        GwTodoView view = openView(list, "見積書の作成");
        server.table("gw_todo").remove(server.find("gw_todo", "todo_id", "1"));
        view.findViewById(R.id.button_complete).performClick();
        StandIn.settle();
        // The server's refusal is shown in a dialog, and the detail does not set RESULT_OK.
        assertEquals("ToDoが見つかりません", ScreenText.dialogMessage());
        assertFalse(shadowOf(view).getResultCode() == Activity.RESULT_OK);

        // A session the server no longer knows: the stored session is dropped, and the list opened
        // next hands back a logout.
        session.saveSessionId(context, "ended");
        // The first open meets the refused session and clears the stored one, after which
        // isLoggedOut returns 1.
        openList();
        assertEquals(1, session.isLoggedOut(context));
        // The second open has no session and finishes at once, with LogoutFlag true in its result
        // intent.
        Activity again = openList();
        assertTrue(again.isFinishing());
        assertTrue(shadowOf(again).getResultIntent().getBooleanExtra("LogoutFlag", false));
    }
}
