package jp.ne.lanretix.ks.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.list.ThumbnailItem;
import app.list.TitledMessageItem;

/** Daily reports: list and filter, write to chosen members, read and confirm. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GwReportTest.ParcelingInstrumentation.class)
public class GwReportTest extends StandInTest {

    /**
     * On a device the extras of a started screen cross a Binder, so the new screen gets a copy as
     * of the start; Robolectric hands over the very objects. GwReportSelectMember changes its
     * EntryList right after starting GwReportConfirmMember, so the copy is made here.
     */
    @Implements(Instrumentation.class)
    public static class ParcelingInstrumentation extends ShadowInstrumentation {
        @Implementation
        @Override
        protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token,
                Activity target, Intent intent, int requestCode, Bundle options) {
            // The original intent object gets the copied extras, so the intent that super starts
            // and getNextStartedActivity returns carries the copy, not the picker's live objects.
            Intent copy = StandIn.parceled(intent);
            // The test's class loader is set so the app's parcelable classes in the extras can be
            // rebuilt.
            copy.setExtrasClassLoader(GwReportTest.class.getClassLoader());
            intent.replaceExtras(copy.getExtras());
            return super.execStartActivity(who, contextThread, token, target, intent, requestCode, options);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Spinners report the selection once, after layout, as on a device (not also inside setSelection).
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void tearDown() throws Exception {
        // Cleared so the real spinner selection setting does not leak into other tests in the same
        // JVM.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    private static List<String> subtitles(Activity list) {
        // Subtitles of the report rows in list order.
        return ScreenText.rows(list.findViewById(R.id.gw_report_list), ThumbnailItem.class, ThumbnailItem::getSubtitle);
    }

    @Test
    public void listsPageByPageAndFiltersByConfirmedState() throws Exception {
        // Eleven more reports to yamada, older than the seeded ones: 14 in all, 10 a page.
        for (int i = 1; i <= 11; i++) {
            // A mutable map, since Map.of is immutable and the server may change rows. The date
            // cycles through January 1 to 9, 2020: i=1 gives "20200102090000", and i=9 gives
            // "20200101090000" because 9 % 9 is 0.
            Map<String, String> r = new ConcurrentHashMap<>(Map.of("report_id", String.valueOf(100 + i),
                    "project_id", "1", "subject", "日報", "subtitle", "過去の報告" + i, "body", "",
                    "important_id", "1", "created_by", "2", "created_at", "2020010" + (i % 9 + 1) + "090000",
                    "members", "1", "unread", "1"));
            server.table("gw_report").add(r);
        }
        Activity list = StandIn.open(GwReportList.class, StandIn.intent(context, GwReportList.class, session));
        List<String> first = subtitles(list);
        // The first page holds 10 rows, starting with the newest seeded report.
        assertEquals(10, first.size());
        assertEquals("A社訪問の報告", first.get(0));
        ListView view = list.findViewById(R.id.gw_report_list);
        // The footer button loads page 2, which replaces the rows: 14 - 10 = 4.
        view.findViewById(R.id.btn_footer).performClick();
        StandIn.settle();
        assertEquals(4, subtitles(list).size());

        // Filter: unconfirmed only. Report 2 (confirmed by yamada) drops out.
        list.findViewById(R.id.gw_report_list_fc).performClick();
        StandIn.settle();
        // The filter dialog is a fragment found by its tag.
        DialogFragment dialog = (DialogFragment) ((GwReportList) list).getSupportFragmentManager()
                .findFragmentByTag("GwReportDialog");
        dialog.getDialog().findViewById(R.id.unconfirmed_button).performClick();
        dialog.getDialog().findViewById(R.id.positive_button).performClick();
        StandIn.settle();
        List<String> unconfirmed = subtitles(list);
        // After filtering the list is back on page 1, again 10 rows.
        assertEquals(10, unconfirmed.size());
        assertTrue(unconfirmed.contains("A社訪問の報告"));
        assertFalse(unconfirmed.contains("第50週の活動"));

        // CommonHome's notice opens the list filtered to the unconfirmed ones.
        Activity notice = StandIn.open(GwReportList.class,
                StandIn.intent(context, GwReportList.class, session).putExtra("isReportStatus", true));
        assertFalse(subtitles(notice).contains("第50週の活動"));
        assertTrue(subtitles(notice).contains("A社訪問の報告"));

        // A reply cut off inside the list is the no-reply error, not a shorter list.
        server.on("url_gw_report_list", r -> standin.StandInServer.Reply.xml(
                "<result><display_title>日報</display_title><report_list><report_head><index>0</index><subj"));
        StandIn.open(GwReportList.class, StandIn.intent(context, GwReportList.class, session));
        assertEquals(context.getString(R.string.emsg_1001), ScreenText.dialogMessage());
    }

    /** From the list's New: form, recipients picked and reviewed, then back to the list. */
    private GwReportNew writeForm(Activity list, String subtitle) throws Exception {
        list.findViewById(R.id.button_report_new).performClick();
        Intent toNew = shadowOf(list).getNextStartedActivity();
        GwReportNew form = StandIn.open(GwReportNew.class, toNew);

        form.findViewById(R.id.gw_report_new_select_member).performClick();
        Intent toSelect = shadowOf(form).getNextStartedActivity();
        // The form passes its project to the picker as a string extra.
        assertEquals("1", toSelect.getStringExtra("ProjectId"));
        Activity select = StandIn.open(GwReportSelectMember.class, toSelect);
        ListView users = select.findViewById(R.id.gw_report_selectmember_entrylist);
        // Finds the member by row title; -1 means absent, hence the check.
        int suzuki = ScreenText.position(users, TitledMessageItem.class, TitledMessageItem::getTitle, "鈴木 花子");
        assertTrue(suzuki >= 0);
        users.performItemClick(users.getChildAt(suzuki), suzuki, suzuki);
        Intent toConfirm = shadowOf(select).getNextStartedActivity();
        // Built directly with setup, so the extras it reads are the parceled copy from the shadow
        // Instrumentation.
        Activity confirm = Robolectric.buildActivity(GwReportConfirmMember.class, toConfirm).setup().get();
        ListView chosen = confirm.findViewById(R.id.gw_report_confirmmember_entrylist);
        assertEquals(1, chosen.getAdapter().getCount());
        confirm.findViewById(R.id.gw_report_confirmmember_complete).performClick();
        // Completing the confirmation is fed back to the picker, which finishes and passes its
        // result to the form in turn.
        shadowOf(select).receiveResult(toConfirm, shadowOf(confirm).getResultCode(), shadowOf(confirm).getResultIntent());
        assertTrue(select.isFinishing());
        shadowOf(form).receiveResult(toSelect, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        TableLayout members = form.findViewById(R.id.gw_report_new_selected_member);
        // The chosen member appears as the first checkbox in the form's member table.
        assertEquals("鈴木 花子", ((CheckBox) members.getChildAt(0)).getText().toString());

        ((EditText) form.findViewById(R.id.gw_report_new_caption_text)).setText(subtitle);
        ((EditText) form.findViewById(R.id.gw_report_new_report_text)).setText("B社との打合せ内容です。");
        return form;
    }

    @Test
    public void writesReportToChosenMembersAndListShowsIt() throws Exception {
        Activity list = StandIn.open(GwReportList.class, StandIn.intent(context, GwReportList.class, session));
        GwReportNew form = writeForm(list, "B社打合せ");
        Intent toNew = shadowOf(list).getNextStartedActivity();
        form.findViewById(R.id.gw_report_new_register).performClick();
        StandIn.settle();
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

        Map<String, String> saved = server.find("gw_report", "subtitle", "B社打合せ");
        assertNotNull(saved);
        // members holds the chosen member's id and created_by the signed-in user's, both as
        // strings.
        assertEquals("2", saved.get("members"));
        assertEquals("1", saved.get("created_by"));
        assertEquals("1", saved.get("project_id"));
        assertEquals("日報", saved.get("subject"));

        // The form's result is delivered to the list by hand; the list reloads and shows a toast
        // naming the new subtitle.
        shadowOf(list).receiveResult(new Intent(list, GwReportNew.class), shadowOf(form).getResultCode(),
                shadowOf(form).getResultIntent());
        StandIn.settle();
        assertEquals("B社打合せ", subtitles(list).get(0));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("B社打合せ"));
    }

    @Test
    public void serverErrorOnRegisterIsShownAsError() throws Exception {
        Activity list = StandIn.open(GwReportList.class, StandIn.intent(context, GwReportList.class, session));
        GwReportNew form = writeForm(list, "長い表題の日報です");
        // The server's limit is now tighter than the one the form was given.
        server.table("gw_report_limits").get(0).put("subtitle_limit", "5");
        form.findViewById(R.id.gw_report_new_register).performClick();
        StandIn.settle();
        assertNull(server.find("gw_report", "subtitle", "長い表題の日報です"));
        assertFalse(form.isFinishing());
        // On rejection nothing is stored, the form stays open, its result intent holds an empty
        // resultMessage, and the server's message is shown in a dialog.
        assertEquals("", shadowOf(form).getResultIntent().getStringExtra("resultMessage"));
        assertEquals("表題を5文字以内で入力してください", ScreenText.dialogMessage());
    }

    @Test
    public void opensReportAndConfirmsItWithComment() throws Exception {
        Activity list = StandIn.open(GwReportList.class, StandIn.intent(context, GwReportList.class, session));
        ListView rows = list.findViewById(R.id.gw_report_list);
        // Row 0 is clicked by child index and opens report 1.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        Intent toView = shadowOf(list).getNextStartedActivity();
        assertEquals("1", toView.getStringExtra("ReportId"));
        GwReportView view = StandIn.open(GwReportView.class, toView);

        assertEquals("A社訪問の報告", ScreenText.text(view, R.id.gw_report_view_list_title));
        assertTrue(ScreenText.text(view, R.id.gw_report_view_list_text)
                .startsWith("A社を訪問し"));
        assertEquals("A社提案書.pdf (120KB)",
                ScreenText.text(view, R.id.gw_report_view_list_attach1));
        assertEquals("未確認", ScreenText.text(view, R.id.gw_report_view_list_status));
        // Other members' comments table shows a member with no confirmation yet, in the date
        // column.
        TableLayout others = view.findViewById(R.id.gw_report_view_comment);
        assertEquals("田中 一郎", ((TextView) others.findViewById(R.id.common_others_comment_name)).getText().toString());
        assertEquals("未確認", ((TextView) others.findViewById(R.id.common_others_comment_date)).getText().toString());

        ((EditText) view.findViewById(R.id.common_my_comment_edit)).setText("承知しました。");
        // Confirming sends the typed comment with the confirmation and sets RESULT_OK.
        view.findViewById(R.id.button_commit).performClick();
        StandIn.settle();
        assertEquals("確認済にしました", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(view).getResultCode());

        Map<String, String> confirmed = null;
        // Scans every confirmation row; if several match report 1 and user 1, the last one is
        // kept.
        for (Map<String, String> c : server.table("gw_report_confirms")) {
            if ("1".equals(c.get("report_id")) && "1".equals(c.get("user_id"))) {
                confirmed = c;
            }
        }
        assertNotNull(confirmed);
        assertEquals("承知しました。", confirmed.get("comment"));
        // The report's unread field on the server becomes "3" after the confirmation.
        assertEquals("3", server.find("gw_report", "report_id", "1").get("unread"));

        // Shown again from the server: confirmed, with the comment, and the button now updates it.
        shadowOf(view).clickMenuItem(R.id.menu_reload);
        StandIn.settle();
        assertEquals("確認済み", ScreenText.text(view, R.id.gw_report_view_list_status));
        assertEquals("承知しました。", ((EditText) view.findViewById(R.id.common_my_comment_edit)).getText().toString());
        assertEquals("コメント更新", ((Button) view.findViewById(R.id.button_commit)).getText().toString());
    }
}
