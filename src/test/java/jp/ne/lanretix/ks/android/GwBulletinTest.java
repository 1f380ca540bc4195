/*
 * Covers the bulletin board screens under Robolectric: the paged list and its search dialog, the
 * detail screen with its comment table, the readers list, attachment download and the separate
 * filter-condition screen. Each test opens GwBulletinList with the shared session, then builds
 * GwBulletinView from the intent the list started when a row was clicked. Comment rows are found
 * by their body text inside the gw_bulletin_view_comment table, whose last child is the paging
 * footer. Results are checked on screen, in the server tables gw_bulletin, bulletin_comments,
 * bulletin_reads and bulletin_attachments, and in the gw_bulletin_filter preferences.
 */
package jp.ne.lanretix.ks.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import app.list.ThumbnailItem;
import standin.StandInServer;

/** The bulletin board list, filter, detail with comments, readers and attachments. */
@RunWith(RobolectricTestRunner.class)
public class GwBulletinTest extends StandInTest {

    /** The list as GwHome's bulletin row opens it. */
    private GwBulletinList openList() throws Exception {
        return StandIn.open(GwBulletinList.class, StandIn.intent(context, GwBulletinList.class, session));
    }

    private static List<String> titles(Activity list) {
        ListView view = list.findViewById(R.id.gw_bulletin_list);
        // An empty search hides the ListView and shows gw_bulletin_list_empty instead, so a hidden
        // list reads as no titles rather than as stale rows.
        return view.getVisibility() == View.VISIBLE ? ScreenText.rows(view, ThumbnailItem.class, ThumbnailItem::getTitle) : List.of();
    }

    private GwBulletinView openBulletin(Activity list, String title) throws Exception {
        ListView view = list.findViewById(R.id.gw_bulletin_list);
        // ListView positions count header views, so the title's index is shifted by them; with one
        // header, the third title (index 2) is clicked at position 3.
        view.performItemClick(null, titles(list).indexOf(title) + view.getHeaderViewsCount(), 0);
        // The detail is built from the list's next started intent, so the extras set by the list
        // arrive just as the screen would get them.
        return StandIn.open(GwBulletinView.class, shadowOf(list).getNextStartedActivity());
    }

    /** Comment rows (not the footer) of the detail screen, as the body texts they show. */
    private static List<String> comments(Activity view) {
        return ScreenText.comments(view, R.id.gw_bulletin_view_comment);
    }

    private static View commentRow(Activity view, String body) {
        TableLayout table = view.findViewById(R.id.gw_bulletin_view_comment);
        // Rows without a comment body view, such as the footer, are skipped by the null check, and
        // the first row whose body equals the text wins.
        for (int i = 0; i < table.getChildCount(); i++) {
            TextView text = table.getChildAt(i).findViewById(R.id.common_others_comment_body);
            if (text != null && text.getText().toString().equals(body)) {
                return table.getChildAt(i);
            }
        }
        throw new AssertionError(body + " not in " + comments(view));
    }

    /** Opens the search dialog, lets the caller set it, and submits it. */
    private Dialog searchDialog(GwBulletinList list) throws Exception {
        list.findViewById(R.id.button_bulletin_filter).performClick();
        // Idling runs the fragment transaction that the click posted; without it,
        // findFragmentByTag would not find the dialog yet.
        ShadowLooper.idleMainLooper();
        BulletinSearchDialog fragment =
                (BulletinSearchDialog) list.getSupportFragmentManager().findFragmentByTag("GwBulletinDialog");
        // The caller sets the controls on this Dialog and then passes it to submit.
        return fragment.getDialog();
    }

    private void submit(Dialog dialog) throws Exception {
        dialog.findViewById(R.id.gw_bulletin_fc_positive_button).performClick();
        // Settling lets the list reload with the new condition before the titles are read.
        StandIn.settle();
    }

    @Test
    public void listPagesAndFiltersInSearchDialog() throws Exception {
        GwBulletinList list = openList();
        List<String> page1 = titles(list);
        // The first page holds ten titles, with the first three in the order shown. The restricted
        // board is left out for this user, and the first row shows its last commenter's name.
        assertEquals(10, page1.size());
        assertEquals(List.of("新オフィスへの移転", "健康診断のお知らせ", "年末年始の営業について"), page1.subList(0, 3));
        assertFalse(page1.contains("役員会議事録（役員のみ）"));
        assertTrue(ScreenText.of(list).contains("山田 太郎"));   // last commenter of the first bulletin

        ListView view = list.findViewById(R.id.gw_bulletin_list);
        // The footer loads the second page, holding two titles, in place of the first.
        StandIn.clickFooter(view);
        StandIn.settle();
        assertEquals(List.of("社内報 第8号", "社内報 第9号"), titles(list));

        // folder 全社連絡
        Dialog dialog = searchDialog(list);
        dialog.findViewById(R.id.gw_bulletin_fc_folder_select_sample).performClick();
        AlertDialog folders = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The folder chooser is an AlertDialog list: item 1 is the named folder, and item 0,
        // picked below, clears the folder.
        assertEquals("全社連絡", folders.getListView().getAdapter().getItem(1));
        folders.getListView().performItemClick(null, 1, 1);
        submit(dialog);
        assertEquals(List.of("新オフィスへの移転", "年末年始の営業について"), titles(list));

        // no folder, keyword in title and comments, then in titles only
        dialog = searchDialog(list);
        dialog.findViewById(R.id.gw_bulletin_fc_folder_select_sample).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView().performItemClick(null, 0, 0);
        dialog.findViewById(R.id.gw_bulletin_fc_title_and_body).performClick();
        ((EditText) dialog.findViewById(R.id.gw_bulletin_fc_edittext)).setText("通常営業");
        submit(dialog);
        assertEquals(List.of("年末年始の営業について"), titles(list));

        // The keyword is not retyped here, yet with titles only the search matches nothing and the
        // empty view shows, so the earlier keyword still applies.
        dialog = searchDialog(list);
        dialog.findViewById(R.id.gw_bulletin_fc_title).performClick();
        submit(dialog);
        assertEquals(List.of(), titles(list));
        assertEquals(View.VISIBLE, list.findViewById(R.id.gw_bulletin_list_empty).getVisibility());

        // unread only
        dialog = searchDialog(list);
        ((EditText) dialog.findViewById(R.id.gw_bulletin_fc_edittext)).setText("");
        dialog.findViewById(R.id.gw_bulletin_fc_unread).performClick();
        submit(dialog);
        assertEquals(List.of("健康診断のお知らせ"), titles(list));

        // CommonHome's notice row asks for the unread ones from the start
        Intent fromNotice = StandIn.intent(context, GwBulletinList.class, session).putExtra("isBulletinStatus", true);
        GwBulletinList unread = StandIn.open(GwBulletinList.class, fromNotice);
        assertEquals(List.of("健康診断のお知らせ"), titles(unread));
    }

    @Test
    public void bulletinShowsBodyAttachmentsPagedCommentsAndNeighbours() throws Exception {
        GwBulletinList list = openList();
        GwBulletinView view = openBulletin(list, "年末年始の営業について");
        assertEquals("年末年始の営業について", ScreenText.text(view, R.id.gw_bulletin_view_title));
        assertEquals("全社連絡", ScreenText.text(view, R.id.gw_bulletin_view_folder_name));
        assertEquals("鈴木 花子", ScreenText.text(view, R.id.gw_bulletin_view_created_by));
        // The body is checked by its first sentence only, so later text may change without
        // breaking the test.
        assertTrue(ScreenText.text(view, R.id.gw_bulletin_view_body).startsWith("12月29日から1月3日まで休業します。"));
        // An attachment line shows the file name followed by " (" and its size; the second slot is
        // GONE because this bulletin has one file.
        assertTrue(ScreenText.text(view, R.id.gw_bulletin_view_attach1).startsWith("休業日程.txt ("));
        assertEquals(View.GONE, view.findViewById(R.id.gw_bulletin_view_attach2).getVisibility());
        // The first load shows five comments in this order.
        assertEquals(List.of("よろしくお願いします。", "承知しました。", "ありがとうございます。",
                "はい、通常営業です。", "1月4日は通常営業ですか？"), comments(view));
        TextView commentFile = (TextView) ((ViewGroup) commentRow(view, "はい、通常営業です。")
                .findViewById(R.id.common_others_comment_attachlist)).getChildAt(1);
        assertTrue(commentFile.getText().toString().startsWith("営業カレンダー.txt ("));

        TableLayout table = view.findViewById(R.id.gw_bulletin_view_comment);
        // The footer is the table's last child. Its button appends the next comment page, so the
        // sixth comment lands at index 5, after the first five.
        table.getChildAt(table.getChildCount() - 1).findViewById(R.id.btn_footer).performClick();
        StandIn.settle();
        assertEquals(6, comments(view).size());
        assertEquals("了解しました。", comments(view).get(5));

        // Prev and next walk the list's order: from the third row, prev gives the second, and two
        // nexts pass the third and land on the row after it.
        view.findViewById(R.id.common_prev_text).performClick();
        StandIn.settle();
        assertEquals("健康診断のお知らせ", ScreenText.text(view, R.id.gw_bulletin_view_title));
        // Opening the second bulletin through prev marked it read: its unread field no longer
        // contains "1", the user id under which the comment test posts.
        assertFalse(server.find("gw_bulletin", "bulletin_id", "2").get("unread").contains("1"));
        view.findViewById(R.id.common_next_text).performClick();
        StandIn.settle();
        view.findViewById(R.id.common_next_text).performClick();
        StandIn.settle();
        assertEquals("社内報 第1号", ScreenText.text(view, R.id.gw_bulletin_view_title));
    }

    @Test
    public void commentIsCheckedQuotedPostedAndShown() throws Exception {
        GwBulletinList list = openList();
        GwBulletinView health = openBulletin(list, "健康診断のお知らせ");
        EditText box = health.findViewById(R.id.common_my_comment_edit);
        // The text is longer than the 20 characters this bulletin allows, so the screen refuses it
        // with a toast.
        box.setText("二十文字を超えるコメントはこの掲示では受け付けられません");
        health.findViewById(R.id.button_commit).performClick();
        StandIn.settle();
        assertEquals("コメントを20文字以内で入力してください。", ShadowToast.getTextOfLatestToast());
        // No comment row exists for bulletin 2, so nothing was sent to the server.
        assertNull(server.find("bulletin_comments", "bulletin_id", "2"));

        GwBulletinView view = openBulletin(list, "年末年始の営業について");
        // Quote copies the comment's body into the box behind a ">" prefix, and the reply is
        // appended on a new line.
        commentRow(view, "はい、通常営業です。").findViewById(R.id.common_others_comment_quote).performClick();
        box = view.findViewById(R.id.common_my_comment_edit);
        assertEquals(">はい、通常営業です。", box.getText().toString());
        box.append("\n承知しました、ありがとうございます。");
        view.findViewById(R.id.button_commit).performClick();
        StandIn.settle();

        String posted = ">はい、通常営業です。\n承知しました、ありがとうございます。";
        // The server stores the exact quoted text under user "1", and the detail reloads with it
        // as the first row.
        Map<String, String> row = server.find("bulletin_comments", "body", posted);
        assertNotNull(row);
        assertEquals("1", row.get("user_id"));
        assertEquals(posted, comments(view).get(0));
        assertEquals("コメントを登録しました", ShadowToast.getTextOfLatestToast());
        // After posting, the detail's result code is RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(view).getResultCode());
    }

    @Test
    public void ownCommentIsDeletedAfterConfirm() throws Exception {
        GwBulletinView view = openBulletin(openList(), "年末年始の営業について");
        // The remove control is GONE on another user's comment and can be clicked on the user's
        // own comment.
        assertEquals(View.GONE, commentRow(view, "よろしくお願いします。")
                .findViewById(R.id.common_others_comment_remove).getVisibility());
        commentRow(view, "承知しました。").findViewById(R.id.common_others_comment_remove).performClick();
        StandIn.pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        // comment_id 5 is the row deleted after the confirmation; the screen drops it and shows a
        // toast.
        assertNull(server.find("bulletin_comments", "comment_id", "5"));
        assertFalse(comments(view).contains("承知しました。"));
        assertEquals("コメントを削除しました", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void readersListShowsWhoReadAndWhen() throws Exception {
        GwBulletinView view = openBulletin(openList(), "年末年始の営業について");
        view.findViewById(R.id.button_member_list).performClick();
        Intent next = shadowOf(view).getNextStartedActivity();
        // The detail hands the bulletin id to the readers screen as the String extra "BulletinId".
        assertEquals("1", next.getStringExtra("BulletinId"));
        GwBulletinMemberList readers = StandIn.open(GwBulletinMemberList.class, next);

        // The header counts three target readers.
        assertEquals("3人", ScreenText.text(readers, R.id.gw_bulletin_browse_target));
        String shown = ScreenText.of(readers);
        assertTrue(shown, shown.contains("山田 太郎"));
        // The writer's name carries a trailing "*", and a member who has not read has the unread
        // label on the line after the name.
        assertTrue(shown, shown.contains("鈴木 花子*"));    // the writer, marked
        assertTrue(shown, shown.contains("田中 一郎\n未読"));
        // The expected read time is built by session.insertSeparators from the stored time with
        // "090000" appended, so the check follows that formatter's output rather than a fixed
        // string.
        assertTrue(shown, shown.contains(session.insertSeparators(
                server.find("bulletin_reads", "user_id", "1").get("time") + "090000", "/", "/", " ", ":", ":", "")));
    }

    @Test
    public void attachmentIsDownloadedAndHandedToViewer() throws Exception {
        // the device's storage and permission are the host's part
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // registerStats gives the data directory 100000 total, free and available blocks, so a
        // free-space query on it sees room for the file.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        GwBulletinView view = openBulletin(openList(), "年末年始の営業について");
        view.findViewById(R.id.gw_bulletin_view_attach1).performClick();
        // The download waits for the confirm dialog's positive button.
        StandIn.pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        Intent viewer = shadowOf(view).getNextStartedActivity();
        assertNotNull(viewer);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("text/plain", viewer.getType());
        // The file goes out as a content URI under the "<package>.provider" authority with a read
        // grant, rather than as a file path.
        assertEquals("content", viewer.getData().getScheme());
        assertEquals(context.getPackageName() + ".provider", viewer.getData().getAuthority());
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // view.filePath is where the screen saved the download; its bytes, read as UTF-8, must
        // match the attachment content held by the server.
        File saved = new File(view.filePath);
        assertEquals(server.find("bulletin_attachments", "attachment_id", "1").get("content"),
                new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void filterConditionSavesAndResetsFolderTypeAndKeyword() throws Exception {
        Intent intent = StandIn.intent(context, GwBulletinFilterCondition.class, session);
        // The filter screen is opened directly with a session intent rather than from the list.
        GwBulletinFilterCondition filter = StandIn.open(GwBulletinFilterCondition.class, intent);
        Spinner folder = filter.findViewById(R.id.gw_bulletin_fc_folder_select);
        assertEquals("総務・人事", folder.getAdapter().getItem(2));
        folder.setSelection(2);
        filter.findViewById(R.id.gw_bulletin_fc_title_and_body).performClick();
        ((EditText) filter.findViewById(R.id.gw_bulletin_fc_edittext)).setText("健康");
        // Set stores the folder, search type and keyword, then finishes with RESULT_OK and returns
        // in the "Today" extra the same value that StandInServer.today() gives.
        filter.findViewById(R.id.gw_bulletin_fc_set).performClick();
        assertTrue(filter.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
        assertEquals(StandInServer.today(), shadowOf(filter).getResultIntent().getStringExtra("Today"));
        // The folder is stored by id: spinner position 2 is the folder with id "2".
        assertEquals("2", session.getPreference(context, "gw_bulletin_filter", "GW_BULLETIN_FOLDER_ID"));

        // Reopening with the same intent restores all three settings from the preferences.
        filter = StandIn.open(GwBulletinFilterCondition.class, intent);
        assertEquals(2, ((Spinner) filter.findViewById(R.id.gw_bulletin_fc_folder_select)).getSelectedItemPosition());
        assertTrue(((android.widget.RadioButton) filter.findViewById(R.id.gw_bulletin_fc_title_and_body)).isChecked());
        assertEquals("健康", ScreenText.text(filter, R.id.gw_bulletin_fc_edittext));
        // Reset also finishes with RESULT_OK and clears the stored keyword to an empty string.
        filter.findViewById(R.id.gw_bulletin_fc_reset).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
        assertEquals("", session.getPreference(context, "gw_bulletin_filter", "GW_BULLETIN_KEYWORD"));
    }

    @Test
    public void serverRefusalsAreShown() throws Exception {
        GwBulletinList list = openList();
        GwBulletinView view = openBulletin(list, "年末年始の営業について");
        // the limit changed on the server after the page was read: the server's message is told
        server.find("gw_bulletin", "bulletin_id", "1").put("limit", "5");
        ((EditText) view.findViewById(R.id.common_my_comment_edit)).setText("承知いたしました");
        // The eight-character comment passes the 20-character limit read with the page, so the
        // request is sent; the server refuses it with its own 5-character message and no row is
        // stored.
        view.findViewById(R.id.button_commit).performClick();
        StandIn.settle();
        assertEquals("コメントを5文字以内で入力してください。", ShadowToast.getTextOfLatestToast());
        assertNull(server.find("bulletin_comments", "body", "承知いたしました"));

        // a bulletin taken away meanwhile: the error page with the server's message
        server.tables.get("gw_bulletin").remove(server.find("gw_bulletin", "bulletin_id", "2"));
        // The list still shows the removed bulletin, so the click opens a detail whose load fails:
        // the error dialog carries the server's message, and the screen ends with result code 9.
        GwBulletinView gone = openBulletin(list, "健康診断のお知らせ");
        assertEquals("指定された掲示は存在しません", ScreenText.dialogMessage());
        assertEquals(9, shadowOf(gone).getResultCode());

        // a list reply cut off inside a bulletin: the no-reply error, not a shorter list
        server.on("url_gw_bulletin_list", r -> StandInServer.Reply.xml(
                "<result><page>1</page><bulletin_list><bulletin_head><index>0</index><tit"));
        openList();
        assertEquals(context.getString(R.string.emsg_1001), ScreenText.dialogMessage());
    }
}
