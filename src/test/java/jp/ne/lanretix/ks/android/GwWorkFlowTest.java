/*
 * Tests the workflow list and detail under Robolectric as several signed-in users, against a
 * server this class starts and stops around each test itself instead of inheriting one. openList
 * signs in a login and opens the list for that session, so switching users mid-test is another
 * openList call. The list has a first duty plus two more reached with two buttons. act types a
 * comment, presses an action button and confirms, after which the route steps in workflow_routes
 * and the status in workflows are read from the server to check each decision.
 */
package jp.ne.lanretix.ks.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.form.LoginSession;
import app.list.WorkFlowItem;
import standin.StandInServer;

/** The workflow list in its three duties, and approve / pass back a request. */
@RunWith(RobolectricTestRunner.class)
public class GwWorkFlowTest {

    private Context context;
    /**
     * Fresh for each test: setUp starts it on the application context, and tearDown stops it.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = StandIn.start(context);
    }

    @After
    public void tearDown() throws Exception {
        StandIn.stop(server);
    }

    /** The list as GwHome's workflow row opens it, signed in as the user. */
    private GwWorkFlowList openList(String login) throws Exception {
        // Signs in with the login followed by "123" as the password.
        LoginSession session = StandIn.signIn(context, login, login + "123");
        return StandIn.open(GwWorkFlowList.class, StandIn.intent(context, GwWorkFlowList.class, session));
    }

    /** Rows as "status subject". */
    private static List<String> rows(Activity list) {
        ListView view = list.findViewById(R.id.gw_workflow_list);
        // A hidden list reads as empty, so a duty with nothing to show compares equal to
        // List.of().
        return view.getVisibility() == View.VISIBLE
                ? ScreenText.rows(view, WorkFlowItem.class, item -> item.getTitle() + " " + item.getSubtitle())
                : new ArrayList<>();
    }

    private GwWorkFlowView openRow(GwWorkFlowList list, int position) throws Exception {
        ((ListView) list.findViewById(R.id.gw_workflow_list)).performItemClick(null, position, position);
        return StandIn.open(GwWorkFlowView.class, shadowOf(list).getNextStartedActivity());
    }

    /** Types the comment, presses the button and OK in the confirm dialog; returns the dialog's message. */
    private static String act(GwWorkFlowView view, int button, String comment) throws Exception {
        ((EditText) view.findViewById(R.id.common_my_comment_edit)).setText(comment);
        view.findViewById(button).performClick();
        // The message is read before OK is pressed, while the confirm dialog is still the latest
        // one.
        String message = ScreenText.dialogMessage();
        StandIn.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        return message;
    }

    private Map<String, String> step(String formId, String index) {
        // Scans the route rows for the step of a form with that index, returning null if none
        // match. Index 0 is the first approver and 1 the next, as approveThenPassBackWithComments
        // shows.
        for (Map<String, String> row : server.table("workflow_routes")) {
            if (row.get("form_id").equals(formId) && row.get("index").equals(index)) {
                return row;
            }
        }
        return null;
    }

    @Test
    public void listInItsThreeDuties() throws Exception {
        GwWorkFlowList list = openList("yamada");
        // The list opens on its first duty.
        assertEquals(List.of("承認待ち 大阪出張の申請"), rows(list));
        // change1 and change2 switch to the other two duties, each loading its own rows.
        list.findViewById(R.id.gw_workflow_list_type_change1).performClick();
        StandIn.settle();
        assertEquals(List.of("承認待ち ノートPCの購入"), rows(list));
        list.findViewById(R.id.gw_workflow_list_type_change2).performClick();
        StandIn.settle();
        assertEquals(List.of("決裁済 年末の休暇"), rows(list));
    }

    @Test
    public void approveThenPassBackWithComments() throws Exception {
        GwWorkFlowList list = openList("yamada");
        GwWorkFlowView view = openRow(list, 0);
        String screen = ScreenText.of(view);
        for (String shown : new String[] {"大阪出張の申請", "鈴木 花子", "行き先", "大阪支店", "45,000円", "旅程表.pdf (80KB)",
                "山田 太郎", "田中 一郎", "【決裁】"}) {
            // Checked with contains on the whole screen text, so the layout order of the fields
            // does not matter.
            assertTrue(shown + " in " + screen, screen.contains(shown));
        }

        // a comment over the limit is refused before the confirm dialog
        ((EditText) view.findViewById(R.id.common_my_comment_edit)).setText("あ".repeat(201));
        view.findViewById(R.id.button_approve).performClick();
        // The over-long comment is refused with a toast before any confirm dialog opens.
        assertEquals("メッセージを200文字以内で入力してください。", ShadowToast.getTextOfLatestToast());

        assertEquals("承認処理を実行しますか？", act(view, R.id.button_approve, "問題ありません"));
        assertEquals("承認しました", ShadowToast.getTextOfLatestToast());
        assertTrue(view.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(view).getResultCode());
        // Route step 0 of form 1 now holds the decision and comment, and the form's status moves
        // on to 決裁待ち.
        assertEquals("承認", step("1", "0").get("decision"));
        assertEquals("問題ありません", step("1", "0").get("comment"));
        assertEquals("決裁待ち", server.find("workflows", "form_id", "1").get("status"));
        list.onActivityResult(0, Activity.RESULT_OK, shadowOf(view).getResultIntent());
        StandIn.settle();
        // After approving, this user's first duty is empty.
        assertEquals(List.of(), rows(list));

        // the next approver passes it back; the applicant's results then show it
        list = openList("tanaka");
        // The next user now has form 1 waiting on them, above a pending request of their own.
        assertEquals(List.of("決裁待ち 大阪出張の申請", "承認待ち ノートPCの購入"), rows(list));
        view = openRow(list, 0);
        // The earlier approver's comment is shown to the next one.
        assertTrue(ScreenText.of(view).contains("問題ありません"));
        assertEquals("差戻し処理を実行しますか？", act(view, R.id.button_passback, "日程を見直してください"));
        assertEquals("差し戻ししました", ShadowToast.getTextOfLatestToast());
        // Step 1 holds this approver's decision. The applicant then finds the request under the
        // third duty.
        assertEquals("差し戻し", step("1", "1").get("decision"));
        list = openList("suzuki");
        list.findViewById(R.id.gw_workflow_list_type_change2).performClick();
        StandIn.settle();
        assertEquals(List.of("差し戻し 大阪出張の申請"), rows(list));
    }

    @Test
    public void sentRequestOffersNoActionsAndRejectEndsIt() throws Exception {
        GwWorkFlowList list = openList("yamada");
        list.findViewById(R.id.gw_workflow_list_type_change1).performClick();
        StandIn.settle();
        GwWorkFlowView view = openRow(list, 0);
        // On a request the user sent, the approve button and comment form are both GONE.
        assertEquals(View.GONE, view.findViewById(R.id.button_approve).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.gw_workflow_view_comment_layout).getVisibility());

        list = openList("tanaka");
        view = openRow(list, 0);
        // An empty comment is accepted for rejection, and rejecting sets form 2's status to 却下.
        assertEquals("却下処理を実行しますか？", act(view, R.id.button_reject, ""));
        assertEquals("却下", server.find("workflows", "form_id", "2").get("status"));
    }
}
