/*
 * Exercises the message screens under Robolectric: the paged list with its filter dialog, a thread
 * where comments are quoted, posted and deleted, its members and next message, a link to a report,
 * composing a new message through the member picker, and server errors. setUp records every intent
 * as it is started, and lastSent reads those copies when a screen must be built from an intent
 * exactly as it was sent. Screens are chained by hand: each child is built from its started
 * intent, and its result goes back with receiveResult, child to parent. Checks read the server
 * tables gw_message and gw_message_comments as well as the screens.
 */
package jp.ne.lanretix.ks.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.list.PhotoItem;

@RunWith(RobolectricTestRunner.class)
public class GwMessageTest extends StandInTest {

    /**
     * setUp runs before each test, so both the spinner property and the start hook are in place
     * before any screen opens.
     */
    @Before
    public void setUp() throws Exception {
        // Spinners report a selection after layout, as on a device (the pom sets it too; other
        // tests clear it after them).
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // Each started intent as the system hands it over: copied when it is started.
        StandIn.onEachStart(sent::add);
    }

    /**
     * JUnit makes one instance per test, and this initializer runs for each instance, so the list
     * starts empty every time and the hook in setUp fills it.
     */
    private final List<Intent> sent = new ArrayList<>();

    /** The last started intent, as it was when started. */
    private Intent lastSent() {
        // The last entry is the most recent start; if nothing has been started yet, this throws
        // IndexOutOfBoundsException.
        return sent.get(sent.size() - 1);
    }

    /** The list as GwHome opens it. */
    private GwMessageList openList() throws Exception {
        return StandIn.open(GwMessageList.class, StandIn.intent(context, GwMessageList.class, session));
    }

    private static List<String> titles(Activity a) {
        return ScreenText.rows(a.findViewById(R.id.gw_message_list), PhotoItem.class, PhotoItem::getTitle);
    }

    /** Opens the row with the title: the screen the row starts, built with that intent. */
    private GwMessageView openRow(GwMessageList list, String title) throws Exception {
        ListView lv = list.findViewById(R.id.gw_message_list);
        // position is negative when no row has the title; then no click happens, and the screen is
        // built from whatever start was queued last.
        int i = ScreenText.position(lv, PhotoItem.class, PhotoItem::getTitle, title);
        if (i >= 0) {
            // A real row view from the adapter is passed with the click, so a listener that reads
            // the clicked view finds one.
            lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
        }
        // getNextStartedActivity takes the queued intent off the queue, so each row open uses its
        // own start.
        return StandIn.open(GwMessageView.class, shadowOf(list).getNextStartedActivity());
    }

    private static List<String> comments(Activity view) {
        return ScreenText.comments(view, R.id.gw_message_view_comment);
    }

    private List<Map<String, String>> commentsOf(String messageId) {
        // Collects one message's comments in table order, matched on the message_id string.
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> c : server.tables.get("gw_message_comments")) {
            if (c.get("message_id").equals(messageId)) {
                rows.add(c);
            }
        }
        return rows;
    }

    @Test
    public void listPagesAndFilters() throws Exception {
        GwMessageList list = openList();
        // strip() drops the whitespace around the title text before comparing.
        assertEquals("伝言・メッセージ", ((TextView) list.findViewById(R.id.navi_contents_txt)).getText().toString().strip());
        // The first page holds these five titles in this order.
        assertEquals(List.of("週次定例の資料", "見積書の確認依頼", "来週の出張について", "新製品説明会の議事録", "日報へのコメント"),
                titles(list));

        ListView lv = list.findViewById(R.id.gw_message_list);
        // The footer replaces the rows with the second page's two titles.
        StandIn.clickFooter(lv);
        StandIn.settle();
        assertEquals(List.of("備品の発注", "社内勉強会のお知らせ"), titles(list));

        // Unread only: the filter dialog's choice goes to the server as status=0.
        list.findViewById(R.id.gw_messsage_list_fc).performClick();
        // Settling lets the filter dialog fragment appear, so it can be found by its
        // "GwMessageDialog" tag.
        StandIn.settle();
        DialogFragment dialog = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag("GwMessageDialog");
        dialog.getDialog().findViewById(R.id.unread_button).performClick();
        dialog.getDialog().findViewById(R.id.positive_button).performClick();
        StandIn.settle();
        assertEquals(List.of("週次定例の資料"), titles(list));

        // Flagged only (read state back to all).
        list.findViewById(R.id.gw_messsage_list_fc).performClick();
        StandIn.settle();
        dialog = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag("GwMessageDialog");
        dialog.getDialog().findViewById(R.id.all_read_button).performClick();
        dialog.getDialog().findViewById(R.id.flag_button).performClick();
        dialog.getDialog().findViewById(R.id.positive_button).performClick();
        StandIn.settle();
        assertEquals(List.of("見積書の確認依頼", "日報へのコメント"), titles(list));
    }

    @Test
    public void commentAttachmentIsDownloadedAndHandedToViewer() throws Exception {
        // the device's storage and permission are the host's part
        shadowOf((android.app.Application) context).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        GwMessageView view = openRow(openList(), "週次定例の資料");
        TableLayout table = view.findViewById(R.id.gw_message_view_comment);
        // The first comment row's attachment list holds its file at child 1.
        android.view.ViewGroup attachments = table.getChildAt(0).findViewById(R.id.common_others_comment_attachlist);
        attachments.getChildAt(1).performClick();
        // The download starts only on the dialog's positive button; the viewer intent is read from
        // sent, as it was when started.
        StandIn.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_VIEW, lastSent().getAction());
        // The saved file's text equals the message title, which is the attachment content.
        assertEquals("週次定例の資料", new String(Files.readAllBytes(new File(view.filePath).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void readThreadReplyWithQuoteAndDeleteComment() throws Exception {
        GwMessageList list = openList();
        GwMessageView view = openRow(list, "週次定例の資料");
        assertEquals("週次定例の資料", ((TextView) view.findViewById(R.id.gw_message_view_list_title)).getText().toString());
        // The thread's single comment keeps its line break.
        assertEquals(List.of("週次定例の資料を共有します。\nご確認ください。"), comments(view));
        TableLayout table = view.findViewById(R.id.gw_message_view_comment);
        View attachments = table.getChildAt(0).findViewById(R.id.common_others_comment_attachlist);
        // 21B is the UTF-8 length of the seven-character text saved above, three bytes per
        // character: 7 × 3 = 21.
        assertEquals("週次定例資料.txt (21B)", ((TextView) ((android.view.ViewGroup) attachments).getChildAt(1)).getText().toString());
        // Reading it took yamada off the message's unread list.
        assertEquals("", server.find("gw_message", "message_id", "1").get("unread"));

        // Reply, quoting the comment.
        table.getChildAt(0).findViewById(R.id.common_others_comment_quote).performClick();
        EditText edit = view.findViewById(R.id.common_my_comment_edit);
        // Quoting prefixes each line of the comment with ">", so a two-line comment becomes two
        // quoted lines.
        assertEquals(">週次定例の資料を共有します。\n>ご確認ください。", edit.getText().toString());
        edit.append("\n確認しました。");
        view.findViewById(R.id.button_commit).performClick();
        StandIn.settle();
        // The server now holds two comments for message "1", and the screen shows the reply first.
        assertEquals(2, commentsOf("1").size());
        assertEquals(">週次定例の資料を共有します。\n>ご確認ください。\n確認しました。", comments(view).get(0));
        assertEquals(2, comments(view).size());

        // Delete the own comment after the confirm dialog.
        table = view.findViewById(R.id.gw_message_view_comment);
        Button remove = table.getChildAt(0).findViewById(R.id.common_others_comment_remove);
        assertEquals(View.VISIBLE, remove.getVisibility());
        assertEquals(View.GONE, table.getChildAt(1).findViewById(R.id.common_others_comment_remove).getVisibility());
        remove.performClick();
        StandIn.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // After the confirmation, both the server and the screen are back to the one original
        // comment.
        assertEquals(1, commentsOf("1").size());
        assertEquals(List.of("週次定例の資料を共有します。\nご確認ください。"), comments(view));
        assertEquals("コメントを削除しました", ShadowToast.getTextOfLatestToast());

        // Its members, with their read state.
        view.findViewById(R.id.button_members).performClick();
        // The member list is built from the intent that button_members started, as it was when
        // started.
        GwMessageMemberList members = StandIn.open(GwMessageMemberList.class, lastSent());
        // Two members are counted, and the first is shown with the unread label.
        assertEquals("2人", ((TextView) members.findViewById(R.id.gw_message_memberlist_num)).getText().toString());
        ListView memberList = members.findViewById(R.id.gw_message_memberlist);
        assertEquals("鈴木 花子", ((app.list.TitledMessageItem) memberList.getAdapter().getItem(0)).getTitle());
        assertEquals(context.getString(R.string.gw_message_member_unread),
                ((app.list.TitledMessageItem) memberList.getAdapter().getItem(0)).getMessage());

        // The next message of the list page.
        view.findViewById(R.id.common_next_text).performClick();
        StandIn.settle();
        assertEquals("見積書の確認依頼", ((TextView) view.findViewById(R.id.gw_message_view_list_title)).getText().toString());

        // Deleting its only comment leaves a thread of no comments, shown without comments.
        ((TableLayout) view.findViewById(R.id.gw_message_view_comment)).getChildAt(0)
                .findViewById(R.id.common_others_comment_remove).performClick();
        StandIn.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, commentsOf("2").size());
        assertEquals(List.of(), comments(view));
        assertEquals("見積書の確認依頼", ((TextView) view.findViewById(R.id.gw_message_view_list_title)).getText().toString());
    }

    @Test
    public void reportThreadLeadsToReport() throws Exception {
        GwMessageView view = openRow(openList(), "日報へのコメント");
        // The report button is visible on this message, and its click starts SfaReportView with
        // report id "1" as a String extra.
        Button report = view.findViewById(R.id.button_sfareport);
        assertEquals(View.VISIBLE, report.getVisibility());
        report.performClick();
        Intent next = shadowOf(view).getNextStartedActivity();
        assertEquals(SfaReportView.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("ReportId"));
    }

    @Test
    public void writeNewMessageToChosenMembers() throws Exception {
        GwMessageList list = openList();
        list.findViewById(R.id.button_message_new).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        // The form is built from the list's started intent; that same intent is later the key for
        // returning the form's result.
        GwMessageNew form = StandIn.open(GwMessageNew.class, next);

        // Nothing chosen and no title: refused on the screen, nothing posted.
        int before = server.tables.get("gw_message").size();
        form.findViewById(R.id.gw_message_new_register).performClick();
        StandIn.settle();
        // Only the title problem is matched, so the toast may also carry other complaints.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("タイトルを入力してください。"));
        assertEquals(before, server.tables.get("gw_message").size());
        // A title over the limit the stand-in sent (50) is refused too.
        ((EditText) form.findViewById(R.id.gw_message_new_title_text)).setText("あ".repeat(51));
        form.findViewById(R.id.gw_message_new_register).performClick();
        // There is no settle here: the length check is made on the device, and the unchanged table
        // size shows nothing was stored.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("タイトルを50文字以内で入力してください。"));
        assertEquals(before, server.tables.get("gw_message").size());

        // Choose suzuki from "my groups" and confirm (the form laid out first, as the user sees it).
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        ((android.widget.Spinner) form.findViewById(R.id.gw_message_new_group_type_spinner)).setSelection(2);
        StandIn.settle();
        // Group type position 2 fills the item spinner, whose selected item is the group choice
        // checked here.
        assertEquals("マイグループ", ((android.widget.Spinner) form.findViewById(R.id.gw_message_new_group_item_spinner))
                .getSelectedItem());
        form.findViewById(R.id.gw_message_new_select_member).performClick();
        Intent selectIntent = shadowOf(form).getNextStartedActivity();
        // The picker is built from the form's started intent after it passes through
        // StandIn.parceled.
        GwMessageSelectMember select = StandIn.open(GwMessageSelectMember.class, StandIn.parceled(selectIntent));
        ListView users = select.findViewById(R.id.gw_message_selectmember_entrylist);
        int suzuki = ScreenText.position(users, app.list.TitledMessageItem.class, app.list.TitledMessageItem::getTitle, "鈴木 花子");
        // Clicking the member starts the confirm screen. confirmIntent is kept as the key for
        // receiveResult, while the screen itself is built from lastSent().
        users.performItemClick(users.getAdapter().getView(suzuki, null, users), suzuki, suzuki);
        Intent confirmIntent = shadowOf(select).getNextStartedActivity();
        GwMessageConfirmMember confirm = Robolectric.buildActivity(GwMessageConfirmMember.class, lastSent()).setup().get();
        // Complete ends the confirm screen. Its result goes to the picker, which then finishes,
        // and the picker's result goes to the form, in that order.
        confirm.findViewById(R.id.gw_message_confirmmember_complete).performClick();
        shadowOf(select).receiveResult(confirmIntent, shadowOf(confirm).getResultCode(), StandIn.parceled(shadowOf(confirm).getResultIntent()));
        assertTrue(select.isFinishing());
        shadowOf(form).receiveResult(selectIntent, shadowOf(select).getResultCode(), StandIn.parceled(shadowOf(select).getResultIntent()));

        ((EditText) form.findViewById(R.id.gw_message_new_title_text)).setText("打合せのお願い");
        ((EditText) form.findViewById(R.id.gw_message_new_message_text)).setText("来週お時間をください。");
        form.findViewById(R.id.gw_message_new_register).performClick();
        StandIn.settle();
        // This local named sent hides the field from here to the end of the test; lastSent() still
        // reads the field.
        Map<String, String> sent = server.find("gw_message", "title", "打合せのお願い");
        assertNotNull(sent);

        // Both members are stored as comma-joined ids, and only "2" starts unread; the message
        // text becomes the thread's first comment.
        assertEquals("1,2", sent.get("members"));
        assertEquals("2", sent.get("unread"));
        assertEquals("来週お時間をください。", commentsOf(sent.get("message_id")).get(0).get("body"));
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

        // The form's result reaches the list through the intent that started the form; the list
        // then shows a toast and puts the new message at the top.
        shadowOf(list).receiveResult(next, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        StandIn.settle();
        assertEquals("メッセージを送信しました", ShadowToast.getTextOfLatestToast());
        assertEquals("打合せのお願い", titles(list).get(0));
    }

    @Test
    public void serverErrorAndEndedSession() throws Exception {
        // Message id "8" is not on the server, so the detail shows the server's message in a
        // dialog.
        GwMessageView view = StandIn.open(GwMessageView.class,
                StandIn.intent(context, GwMessageView.class, session).putExtra("MessageId", "8"));
        assertEquals("メッセージが見つかりません", ScreenText.dialogMessage());

        // Select-all answered "no data" (2001): the server's message instead of a crash.
        GwMessageSelectMember select = StandIn.open(GwMessageSelectMember.class,
                StandIn.intent(context, GwMessageSelectMember.class, session));
        // The handler is replaced after the picker has opened, so only the select-all request gets
        // the 2001 error, and it is shown as a dialog.
        server.on("url_gw_user_list", r -> standin.StandInServer.Reply.error("2001", "該当するユーザーがいません"));
        select.findViewById(R.id.gw_message_selectmember_whole).performClick();
        StandIn.settle();
        assertEquals("該当するユーザーがいません", ScreenText.dialogMessage());

        // A session the server no longer knows: the stored session is dropped, and the next screen
        // opened logs out.
        session.saveSessionId(context, "ended");
        // The list is built and set up directly, then settled, so its first request meets the
        // unknown session id and the stored session is dropped; isLoggedOut then returns 1.
        Robolectric.buildActivity(GwMessageList.class, StandIn.intent(context, GwMessageList.class, session)).setup();
        StandIn.settle();
        assertEquals(1, session.isLoggedOut(context));
        // The next list finishes at once and returns LogoutFlag true.
        GwMessageList list = openList();
        assertTrue(list.isFinishing());
        assertTrue(shadowOf(list).getResultIntent().getBooleanExtra("LogoutFlag", false));
    }
}
