package jp.ne.lanretix.ks.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.list.ThumbnailItem;
import app.list.TitledMessageItem;

@RunWith(RobolectricTestRunner.class)
public class GwMinutesPhoneMemoTest extends StandInTest {

    /**
     * Collects the adapter's non-null items in order, so entries whose item is null (such as
     * header or footer views added without data) are not counted as rows.
     */
    private static List<Object> rows(Activity a, int listId) {
        ListView lv = a.findViewById(listId);
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Object item = lv.getAdapter().getItem(i);
            if (item != null) {
                rows.add(item);
            }
        }
        return rows;
    }

    private static Intent clickRow(Activity a, int listId, int row) {
        ListView lv = a.findViewById(listId);
        // Adapter positions include header views, so data row 0 sits at position
        // getHeaderViewsCount(); with one header, row 0 is clicked at position 1.
        int position = lv.getHeaderViewsCount() + row;
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
        // Returns the intent the click started, or null if it started nothing.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void minutesListSearchViewAndParticipants() throws Exception {
        GwMinutesList list = StandIn.open(GwMinutesList.class, StandIn.intent(context, GwMinutesList.class, session));
        // yamada takes part in six minutes: five on page 1, the sixth on page 2.
        assertEquals(5, rows(list, R.id.gw_minutes_list).size());
        // Paging replaces the rows rather than appending: page 2 shows one row, not six.
        StandIn.clickFooter(list.findViewById(R.id.gw_minutes_list));
        StandIn.settle();
        assertEquals(1, rows(list, R.id.gw_minutes_list).size());

        ((EditText) list.findViewById(R.id.gw_minutes_list_keyword)).setText("新製品");
        list.findViewById(R.id.gw_minutes_list_search).performClick();
        StandIn.settle();
        assertEquals(1, rows(list, R.id.gw_minutes_list).size());

        Intent next = clickRow(list, R.id.gw_minutes_list, 0);
        assertEquals("1", next.getStringExtra("MinutesId"));
        GwMinutesView view = StandIn.open(GwMinutesView.class, next);
        assertEquals("新製品説明会", ScreenText.text(view, R.id.gw_minutes_view_title));
        assertEquals("新製品の仕様と販売計画を説明した。\n次回は来月。", ScreenText.text(view, R.id.gw_minutes_view_description));
        assertEquals("開発部", ScreenText.text(view, R.id.gw_minutes_view_group_name));
        assertEquals("田中 一郎", ScreenText.text(view, R.id.gw_minutes_view_user_name));
        assertTrue(ScreenText.text(view, R.id.gw_minutes_view_schedule).endsWith("週次定例"));
        android.view.ViewGroup attachments = view.findViewById(R.id.gw_minutes_view_table_attachment);
        // The attachment label is the last child of the table and joins the file name with its
        // size in brackets.
        assertEquals("説明会資料.txt (27B)", ((TextView) attachments.getChildAt(attachments.getChildCount() - 1)).getText().toString());
        // Opening the minutes clears the server row's unread field to an empty string.
        assertEquals("", server.find("gw_minutes", "minutes_id", "1").get("unread"));

        // The linked schedule opens the schedule screen.
        view.findViewById(R.id.gw_minutes_view_schedule).performClick();
        Intent schedule = shadowOf(view).getNextStartedActivity();
        assertEquals(GwScheduleView.class.getName(), schedule.getComponent().getClassName());
        assertEquals("11", schedule.getStringExtra("ScheduleId"));
        assertTrue(schedule.getBooleanExtra("isMinutes", false));

        view.findViewById(R.id.button_members).performClick();
        // The member list is opened from the intent the view started, not built from a new intent.
        GwMinutesMemberList members = StandIn.open(GwMinutesMemberList.class, shadowOf(view).getNextStartedActivity());
        assertEquals("3人", ScreenText.text(members, R.id.gw_minutes_memberlist_num));
        List<Object> names = rows(members, R.id.gw_minutes_memberlist);
        assertEquals("山田 太郎", ((TitledMessageItem) names.get(0)).getTitle());
        assertEquals(3, names.size());
    }

    @Test
    public void minutesOfOthersAreRefused() throws Exception {
        // Minutes 7 is one the user does not take part in, so the view shows the not-found dialog
        // instead of its content.
        GwMinutesView view = StandIn.open(GwMinutesView.class, StandIn.intent(context, GwMinutesView.class, session)
                .putExtra("MinutesId", "7").putExtra("MinutesIds", ""));
        assertEquals("議事録が見つかりません", ScreenText.dialogMessage());
    }

    @Test
    public void phoneMemoConfirmThenDelete() throws Exception {
        GwPhoneMemoList list = StandIn.open(GwPhoneMemoList.class, StandIn.intent(context, GwPhoneMemoList.class, session));
        List<Object> memos = rows(list, R.id.gw_phonememo_list);
        assertEquals(3, memos.size());
        assertEquals("A商事 佐藤様", ((ThumbnailItem) memos.get(0)).getTitle());

        Intent next = clickRow(list, R.id.gw_phonememo_list, 0);
        assertEquals("1", next.getStringExtra("MemoId"));
        GwPhoneMemoView view = StandIn.open(GwPhoneMemoView.class, next);
        assertEquals("見積の件でお電話がありました。", ScreenText.text(view, R.id.gw_phonememo_view_list_body));
        // An unconfirmed memo offers only the confirm button; delete stays hidden until it is
        // confirmed.
        assertEquals(View.VISIBLE, view.findViewById(R.id.button_commit).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.button_delete).getVisibility());

        view.findViewById(R.id.button_commit).performClick();
        StandIn.settle();
        assertEquals("確認済みにしました", ShadowToast.getTextOfLatestToast());
        // Confirming writes "1" into the memo's confirm field on the server and swaps which button
        // is visible.
        assertEquals("1", server.find("gw_phonememo", "memo_id", "1").get("confirm"));
        assertEquals(View.GONE, view.findViewById(R.id.button_commit).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.button_delete).getVisibility());

        view.findViewById(R.id.button_delete).performClick();
        // Delete asks first; only the positive button removes the memo.
        StandIn.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertNull(server.find("gw_phonememo", "memo_id", "1"));
        assertTrue(view.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(view).getResultCode());

        // Back on the list, which reloads.
        shadowOf(list).receiveResult(next, shadowOf(view).getResultCode(), shadowOf(view).getResultIntent());
        StandIn.settle();
        memos = rows(list, R.id.gw_phonememo_list);
        assertEquals(2, memos.size());
        assertEquals("B工業 高橋様", ((ThumbnailItem) memos.get(0)).getTitle());
    }
}
