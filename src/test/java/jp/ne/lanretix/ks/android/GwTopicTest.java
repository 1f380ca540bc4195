/*
 * Exercises the topic screens under Robolectric. Covered are the paged list and its search dialog,
 * the detail with previous/next navigation, attachments and comments, posting topics from the list
 * and the detail, server refusals, session loss, and the separate filter screen that stores its
 * choices in preferences. Each check pairs what a screen shows with the rows the inherited server
 * holds afterwards. Helpers find rows by the summary text the list adapter holds, post topics
 * through the dialog the New button opens, and call StandIn.settle after actions whose outcome is
 * read next. A child's result reaches the parent by calling onActivityResult directly.
 */
package jp.ne.lanretix.ks.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TableLayout;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import app.list.TopicItem;

/** Topics list and search, detail with comments, posting, deleting and the filter screen. */
@RunWith(RobolectricTestRunner.class)
public class GwTopicTest extends StandInTest {

    /** The list as GwHome's topic row opens it. */
    private GwTopicList openList() throws Exception {
        // Opened with the inherited context and session. The first page shows five topics, and the
        // footer brings up the sixth.
        return StandIn.open(GwTopicList.class, StandIn.intent(context, GwTopicList.class, session));
    }

    private static List<String> titles(Activity list) {
        return ScreenText.rows(list.findViewById(R.id.gw_topic_list), TopicItem.class, TopicItem::getSummary);
    }

    private static void clickFooter(Activity list) throws Exception {
        // Clicks the footer and settles, so callers can read the next page right away.
        StandIn.clickFooter(list.findViewById(R.id.gw_topic_list));
        StandIn.settle();
    }

    /** Taps the row showing the title and opens GwTopicView with the intent the list built. */
    private GwTopicView openTopic(GwTopicList list, String title) throws Exception {
        ListView view = list.findViewById(R.id.gw_topic_list);
        int i = ScreenText.position(view, TopicItem.class, TopicItem::getSummary, title);
        // A title not on the current page skips the click, and openNext is still called.
        if (i >= 0) {
            view.performItemClick(null, i, i);
        }
        // Opens the activity the list started, so the detail receives the list's own extras.
        return StandIn.openNext(list, GwTopicView.class);
    }

    private List<String> commentBodies(Activity topic) {
        // Comment bodies in the order of the comment table's rows.
        return ScreenText.comments(topic, R.id.gw_topic_view_comment);
    }

    private Map<String, String> row(String table, String field, String value) {
        // Shorthand for server.find. A missing row gives null, which the delete checks rely on.
        return server.find(table, field, value);
    }

    /** Fills the "新規トピック" dialog the New button opens and presses OK. */
    private static void postNewTopic(Activity screen, String text) throws Exception {
        screen.findViewById(R.id.button_new).performClick();
        // Takes the latest dialog shown, so nothing else may open a dialog between the click and
        // this read.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("新規トピック", shadowOf(dialog).getTitle().toString());
        // The dialog's view is a single EditText. Its first line becomes the title and the rest
        // the body, as newTopicFromListAndDetail shows.
        EditText input = (EditText) shadowOf(dialog).getView();
        input.setText(text);
        // OK posts the text, and settle follows so callers can read the toast, dialog or server
        // row next.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.settle();
    }

    @Test
    public void listPagesAndSearchDialog() throws Exception {
        GwTopicList list = openList();
        // Five per page in this order; the sixth topic is on the next page.
        assertEquals(List.of("見積書の書式について", "展示会の案内", "障害対応の報告", "新システムの導入時期", "年末年始の営業日"),
                titles(list));
        clickFooter(list);
        // The footer replaces the rows with the next page rather than appending to them.
        assertEquals(List.of("11月の売上報告"), titles(list));

        // search: project 営業部, type 報告, keyword 売上
        list.findViewById(R.id.gw_topic_list_fc).performClick();
        StandIn.settle();
        // The search opens as a DialogFragment tagged GwTopicDialog, so its views are read from
        // the fragment's dialog, not from the activity.
        DialogFragment fragment = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag("GwTopicDialog");
        Dialog search = fragment.getDialog();
        Button department = search.findViewById(R.id.gw_topic_fc_department);
        assertEquals("すべて", department.getText().toString());
        department.performClick();
        // The department is chosen in a separate AlertDialog opened by the button. Picking item 1
        // sets the button text checked next.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("営業部", department.getText().toString());
        ((RadioButton) search.findViewById(R.id.gw_topic_fc_report)).performClick();
        ((EditText) search.findViewById(R.id.gw_topic_fc_edittext)).setText("売上");
        search.findViewById(R.id.gw_topic_fc_positive_button).performClick();
        StandIn.settle();
        // Project, type and keyword together leave one topic.
        assertEquals(List.of("11月の売上報告"), titles(list));

        // the same search with type 相談 finds nothing
        list.findViewById(R.id.gw_topic_list_fc).performClick();
        StandIn.settle();
        search = ((DialogFragment) list.getSupportFragmentManager().findFragmentByTag("GwTopicDialog")).getDialog();
        // Reopening keeps the last department, so this search is still limited to that project.
        // The keyword is then cleared to widen it.
        assertEquals("営業部", ((Button) search.findViewById(R.id.gw_topic_fc_department)).getText().toString());
        ((EditText) search.findViewById(R.id.gw_topic_fc_edittext)).setText("");
        ((RadioButton) search.findViewById(R.id.gw_topic_fc_consult)).performClick();
        search.findViewById(R.id.gw_topic_fc_positive_button).performClick();
        StandIn.settle();
        // The consult type with no keyword matches one topic.
        assertEquals(List.of("見積書の書式について"), titles(list));
    }

    @Test
    public void readTopicWithAttachmentsCommentsAndNeighbours() throws Exception {
        GwTopicList list = openList();
        GwTopicView topic = openTopic(list, "展示会の案内");
        assertEquals("展示会の案内", ScreenText.text(topic, R.id.gw_topic_view_title));
        assertEquals("連絡", ScreenText.text(topic, R.id.gw_topic_view_type_name));
        assertEquals("営業部", ScreenText.text(topic, R.id.gw_topic_view_project_name));
        assertEquals("鈴木 花子", ScreenText.text(topic, R.id.gw_topic_view_updated_by));

        // Next and prev move through the list's topics from within the detail, reloading the same
        // activity in place.
        topic.findViewById(R.id.common_next_text).performClick();
        StandIn.settle();
        assertEquals("障害対応の報告", ScreenText.text(topic, R.id.gw_topic_view_title));
        topic.findViewById(R.id.common_prev_text).performClick();
        StandIn.settle();
        // Starting on the second topic, next went to the third, and two prev steps reach the
        // first, where prev is GONE.
        topic.findViewById(R.id.common_prev_text).performClick();
        StandIn.settle();
        assertEquals("見積書の書式について", ScreenText.text(topic, R.id.gw_topic_view_title));
        assertEquals(android.view.View.GONE, topic.findViewById(R.id.common_prev_text).getVisibility());

        // The footer moves the list to the page with the topic that has attachments and comments.
        clickFooter(list);
        topic = openTopic(list, "11月の売上報告");
        assertTrue(ScreenText.text(topic, R.id.gw_topic_view_body).startsWith("11月の売上は前年比110%でした。"));
        // The attachment label shows the file name followed by its size in parentheses.
        assertEquals("売上集計.xlsx (12KB)", ScreenText.text(topic, R.id.gw_topic_view_list_attach1));
        assertEquals(List.of("お疲れさまです。", "ありがとうございます。"), commentBodies(topic));
        assertEquals(android.view.View.VISIBLE, topic.findViewById(R.id.button_commit_anonymous).getVisibility());
    }

    @Test
    public void postAndDeleteComment() throws Exception {
        GwTopicList list = openList();
        GwTopicView topic = openTopic(list, "新システムの導入時期");
        LinearLayout form = topic.findViewById(R.id.gw_topic_view_comment_layout);
        EditText edit = form.findViewById(R.id.common_my_comment_edit);

        // over the stand-in's limit: refused on the screen, nothing sent
        edit.setText("あ".repeat(201));
        topic.findViewById(R.id.button_commit).performClick();
        assertEquals("メッセージを200文字以内で入力してください。", ShadowToast.getTextOfLatestToast());
        // The refused text sent no request, so topic 3 still has one comment.
        assertEquals(1, server.table("topic_comments").stream().filter(c -> c.get("topic_id").equals("3")).count());

        edit.setText("資料を用意します。");
        topic.findViewById(R.id.button_commit).performClick();
        StandIn.settle();
        assertEquals("コメントを投稿しました", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("来期で賛成です。", "資料を用意します。"), commentBodies(topic));
        Map<String, String> posted = row("topic_comments", "body", "資料を用意します。");
        // The comment is saved as user 1, the same id saved as created_by for topics posted in
        // these tests.
        assertEquals("1", posted.get("user_id"));
        // Posting a comment sets RESULT_OK on the detail, the result the list reloads on.
        assertEquals(Activity.RESULT_OK, shadowOf(topic).getResultCode());

        // delete the new comment: confirm dialog, then OK
        TableLayout table = topic.findViewById(R.id.gw_topic_view_comment);
        // Child 1 is the row of the new comment, after the existing one. Its remove button opens
        // the confirm dialog.
        table.getChildAt(1).findViewById(R.id.common_others_comment_remove).performClick();
        assertEquals("削除してよろしいですか？", ScreenText.dialogMessage());
        StandIn.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("コメントを削除しました", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("来期で賛成です。"), commentBodies(topic));
        assertNull(row("topic_comments", "body", "資料を用意します。"));
    }

    @Test
    public void newTopicFromListAndDetail() throws Exception {
        GwTopicList list = openList();
        // a blank first line is refused with the server's message
        postNewTopic(list, "\n本文だけ");
        // The refusal comes back in a dialog, and no topic with that body is stored.
        assertEquals("1行目にタイトルを入力してください", ScreenText.dialogMessage());
        assertNull(row("topics", "body", "本文だけ"));

        postNewTopic(list, "来週の会議室\n第2会議室を使います。");
        Map<String, String> created = row("topics", "title", "来週の会議室");
        assertEquals("第2会議室を使います。", created.get("body"));
        assertEquals("1", created.get("created_by"));
        // The new topic heads the list straight after posting.
        assertEquals("来週の会議室", titles(list).get(0));

        GwTopicView topic = openTopic(list, "来週の会議室");
        assertEquals("第2会議室を使います。", ScreenText.text(topic, R.id.gw_topic_view_body));
        // A topic can also be posted from the detail with the same dialog.
        postNewTopic(topic, "備品の購入");
        assertEquals("トピックを登録しました", ShadowToast.getTextOfLatestToast());
        assertNotNull(row("topics", "title", "備品の購入"));
        assertEquals(Activity.RESULT_OK, shadowOf(topic).getResultCode());

        // the list reloads when the detail returns RESULT_OK
        list.onActivityResult(0, Activity.RESULT_OK, shadowOf(topic).getResultIntent());
        StandIn.settle();
        assertEquals("備品の購入", titles(list).get(0));
    }

    @Test
    public void newTopicRefusedInDetailShowsServerMessage() throws Exception {
        GwTopicView topic = openTopic(openList(), "展示会の案内");
        postNewTopic(topic, "");
        // In the detail, the server's refusal of an empty text shows as a toast, while the list
        // showed its refusal in a dialog.
        assertEquals("本文を入力してください", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingTopicShowsServerMessageAndEndedSessionLogsOut() throws Exception {
        // Built by hand with the LibCommon session and a TopicId the server does not have, so the
        // detail's first load fails.
        Intent intent = new Intent(context, GwTopicView.class);
        intent.putExtra("LibCommon", session);
        intent.putExtra("TopicId", "99");
        // setup drives the activity through create, start and resume, which starts that load.
        Robolectric.buildActivity(GwTopicView.class, intent).setup();
        StandIn.settle();
        assertEquals("トピックが見つかりません", ScreenText.dialogMessage());

        // a restarted server knows no session: the list shows the no-reply page and the session
        // is wiped, so the next screen hands back the logout result
        StandIn.stop(server);
        // Assigned back to the inherited field, so later checks in this test read the restarted
        // server.
        server = StandIn.start(context);
        openList();
        // Compared with the app's own string resource rather than literal text.
        assertEquals(context.getString(R.string.emsg_1001),
                ScreenText.dialogMessage());
        assertEquals(1, session.isLoggedOut(context));
        // The same intent, now for a topic that exists, still hands back LogoutFlag because the
        // stored session was wiped.
        intent.putExtra("TopicId", "1");
        GwTopicView topic = StandIn.open(GwTopicView.class, intent);
        assertTrue(shadowOf(topic).getResultIntent().getBooleanExtra("LogoutFlag", false));
    }

    @Test
    public void filterScreenSavesAndResets() throws Exception {
        // The filter screen is opened on its own, with only the session extra.
        Intent intent = new Intent(context, GwTopicFilterCondition.class);
        intent.putExtra("LibCommon", session);
        GwTopicFilterCondition screen = StandIn.open(GwTopicFilterCondition.class, intent);
        Spinner department = screen.findViewById(R.id.gw_topic_fc_department);
        assertEquals("開発部", department.getAdapter().getItem(2));
        // Spinner position 2 is stored as project id "2" below.
        department.setSelection(2);
        ((Spinner) screen.findViewById(R.id.gw_topic_fc_type)).setSelection(3);
        ((EditText) screen.findViewById(R.id.gw_topic_fc_edittext)).setText("導入");
        screen.findViewById(R.id.gw_topic_fc_set).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
        // Type position 3 was stored as GWTOPIC_TYPE "2", so type positions and stored values
        // differ by one.
        assertEquals("2", session.getPreference(context, "gw_topic_filter", "GWTOPIC_PJID"));
        assertEquals("2", session.getPreference(context, "gw_topic_filter", "GWTOPIC_TYPE"));
        assertEquals("導入", session.getPreference(context, "gw_topic_filter", "GWTOPIC_KEYWORD"));

        // Opened again with the same intent, the screen reads the saved values back into its
        // spinner and field.
        screen = StandIn.open(GwTopicFilterCondition.class, intent);
        assertEquals(2, ((Spinner) screen.findViewById(R.id.gw_topic_fc_department)).getSelectedItemPosition());
        assertEquals("導入", ((EditText) screen.findViewById(R.id.gw_topic_fc_edittext)).getText().toString());
        screen.findViewById(R.id.gw_topic_fc_reset).performClick();
        // After reset, the stored project and keyword read back as empty strings.
        assertEquals("", session.getPreference(context, "gw_topic_filter", "GWTOPIC_PJID"));
        assertEquals("", session.getPreference(context, "gw_topic_filter", "GWTOPIC_KEYWORD"));
    }
}
