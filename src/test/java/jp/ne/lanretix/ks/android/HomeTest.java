/*
 * Drives the home screens through Robolectric against the server and session that the StandInTest
 * base class provides, checking what they show and where their clicks lead. Tests open CommonHome
 * with an intent built for the current session. They follow started intents with
 * StandIn.nextStarted into GwHome, SfaHome, GwHomeSort and the list screens, and read the screens
 * back as text. Server tables are changed before a screen opens or before a reload click, and
 * StandIn.settle then lets the reload finish before the asserts. Several tests store the session
 * id "ended" to check that a screen whose session no longer holds reports emsg_0002 or returns to
 * Login.
 */
package jp.ne.lanretix.ks.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.list.PhotoItem;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends StandInTest {

    /**
     * Each call opens a new CommonHome for the current session, so a test that also calls gwHome
     * holds more than one home instance.
     */
    private CommonHome commonHome() throws Exception {
        return StandIn.open(CommonHome.class, StandIn.intent(context, CommonHome.class, session));
    }

    /**
     * Walks depth first, parent before children, and hidden TextViews are included, so a contains
     * check can also match text that is not shown.
     */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    @Test
    public void commonHomeShowsNoticesAndTodaysScheduleAndReloads() throws Exception {
        // The facilities column of schedule 1 is set before the home opens, so today's list shows
        // "第1会議室" next to the meeting title.
        server.find("schedules", "schedule_id", "1").put("facilities", "1");
        CommonHome home = commonHome();
        List<String> shown = texts(home.findViewById(R.id.home_note_items));
        // The whole list is the failure message, so a failed check prints every collected text.
        assertTrue(shown.toString(), shown.contains("伝言・メッセージ") && shown.contains("1件"));
        List<String> today = texts(home.findViewById(R.id.home_schedule_list));
        assertTrue(today.toString(), today.contains("営業会議") && today.contains("第1会議室"));

        // One more unread message followed by a reload must raise the notice count from "1件" to
        // "2件", which shows the reload reads the server again.
        server.table("gw_message").add(Map.of("message_id", "9", "title", "追加", "unread", "1"));
        home.findViewById(R.id.navi_reload).performClick();
        // Settle lets the reload's work and the redraw finish before the count is read.
        StandIn.settle();
        assertTrue(texts(home.findViewById(R.id.home_note_items)).contains("2件"));
    }

    @Test
    public void homesCountSalesReportsAndToDosFromRecords() throws Exception {
        // yamada: one draft, one not submitted, two reports waiting for his confirmation; two open ToDos
        CommonHome home = commonHome();
        // spaced puts a space before each visible text, so a notice row's label, status and count
        // read as one phrase such as "営業日報 未提出 1件".
        String notes = ScreenText.spaced(home.findViewById(R.id.home_note_items));
        assertTrue(notes, notes.contains("営業日報 未提出 1件") && notes.contains("営業日報 下書き 1件")
                && notes.contains("営業日報 未確認 2件"));
        ListView gw = gwHome().findViewById(R.id.gw_home_list);
        assertEquals("2", ScreenText.rows(gw, PhotoItem.class, PhotoItem::getFooter).get(rowTitles(gw).indexOf("ToDo")));
        home.findViewById(R.id.common_home_sfa).performClick();
        ListView sfa = StandIn.open(SfaHome.class, StandIn.nextStarted(home)).findViewById(R.id.sfa_home_list);
        // In the SFA home the report footer is in brackets, "(2)", unlike the bare count in the GW
        // home.
        assertEquals("(2)", ScreenText.rows(sfa, PhotoItem.class, PhotoItem::getFooter).get(rowTitles(sfa).indexOf("営業日報")));
    }

    @Test
    public void commonHomeLeadsToHomesAndLists() throws Exception {
        CommonHome home = commonHome();
        home.findViewById(R.id.common_home_groupware).performClick();
        Intent gw = StandIn.nextStarted(home);
        assertEquals(GwHome.class.getName(), gw.getComponent().getClassName());
        // The GW home intent must carry an "Xml" extra that mentions gw_schedule.
        assertTrue(gw.getStringExtra("Xml").contains("gw_schedule"));
        home.findViewById(R.id.common_home_sfa).performClick();
        assertEquals(SfaHome.class.getName(), StandIn.nextStarted(home).getComponent().getClassName());
        ViewGroup notes = home.findViewById(R.id.home_note_items);
        // The first notice row must be the message notice, since its click has to open
        // GwMessageList.
        notes.getChildAt(0).findViewById(R.id.common_home_list_layout).performClick();
        assertEquals(GwMessageList.class.getName(), StandIn.nextStarted(home).getComponent().getClassName());
    }

    /**
     * Reaches GwHome the way a user does: a new CommonHome, a click on the groupware button, then
     * the intent that click started.
     */
    private GwHome gwHome() throws Exception {
        CommonHome home = commonHome();
        home.findViewById(R.id.common_home_groupware).performClick();
        return StandIn.open(GwHome.class, StandIn.nextStarted(home));
    }

    /**
     * Only PhotoItem rows are kept. Using an index from here as an adapter position is correct
     * only while every adapter item is a PhotoItem.
     */
    private static List<String> rowTitles(ListView list) {
        return ScreenText.rows(list, PhotoItem.class, PhotoItem::getTitle);
    }

    @Test
    public void gwHomeRowsOpenScreens() throws Exception {
        GwHome home = gwHome();
        ListView list = home.findViewById(R.id.gw_home_list);
        assertEquals("スケジュール", rowTitles(list).get(0));
        // getView builds a fresh row view for position 0, and clicking its inner layout fires the
        // row's listener even though the list has not been laid out.
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.gw_home_list_layout).performClick();
        assertEquals(GwScheduleList.class.getName(), StandIn.nextStarted(home).getComponent().getClassName());
        int config = rowTitles(list).indexOf("設定");
        list.getAdapter().getView(config, null, list).findViewById(R.id.gw_home_list_layout).performClick();
        assertEquals(GwHomeSort.class.getName(), StandIn.nextStarted(home).getComponent().getClassName());
    }

    @Test
    public void sortedOrderIsShownByHome() throws Exception {
        GwHome home = gwHome();
        shadowOf(home).clickMenuItem(R.id.menu_sort);
        GwHomeSort sort = StandIn.open(GwHomeSort.class, StandIn.nextStarted(home));
        View root = sort.getWindow().getDecorView();
        // The decor view is measured and laid out at 480 by 1600 so the sort list gets child views
        // with real top positions for the touches to hit.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
        sort.findViewById(R.id.check_dd).performClick();
        ListView list = sort.findViewById(R.id.menuitem_list);
        View first = list.getChildAt(0);
        View third = list.getChildAt(2);
        // Down on the first row, move to the third and up there drag "スケジュール" from position 0 to
        // position 2. The 5 pixel offset keeps each touch inside its row.
        touch(list, MotionEvent.ACTION_DOWN, first.getTop() + 5);
        touch(list, MotionEvent.ACTION_MOVE, third.getTop() + 5);
        touch(list, MotionEvent.ACTION_UP, third.getTop() + 5);
        sort.findViewById(R.id.button_set).performClick();
        assertTrue(sort.isFinishing());

        // A new GwHome from a fresh intent, not a result from the sort screen, must show the new
        // order, so the order set in GwHomeSort has to be stored.
        GwHome again = StandIn.open(GwHome.class, StandIn.intent(context, GwHome.class, session));
        List<String> titles = rowTitles(again.findViewById(R.id.gw_home_list));
        assertEquals("伝言・メッセージ", titles.get(0));
        assertEquals("スケジュール", titles.get(2));
    }

    private static void touch(View view, int action, int y) {
        // Down time and event time are both now, x is fixed at 20 and the meta state is 0. The
        // event is recycled after dispatch.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 20, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void sfaHomeCardRowOffersStoreWithoutCardApp() throws Exception {
        CommonHome home = commonHome();
        home.findViewById(R.id.common_home_sfa).performClick();
        SfaHome sfa = StandIn.open(SfaHome.class, StandIn.nextStarted(home));
        ListView list = sfa.findViewById(R.id.sfa_home_list);
        int card = rowTitles(list).indexOf("名刺");
        list.getAdapter().getView(card, null, list).findViewById(R.id.sfa_home_list_layout).performClick();
        Intent cardApp = StandIn.nextStarted(sfa);
        // The started intent's data must begin with the meishi_urlscheme string followed by
        // top?user_id=1.
        assertTrue(cardApp.getDataString().startsWith(context.getString(R.string.meishi_urlscheme) + "top?user_id=1"));
    }

    @Test
    public void logoutReturnsToLoginAndForgetsSession() throws Exception {
        CommonHome home = commonHome();
        home.findViewById(R.id.navi_logout).performClick();
        assertEquals(Login.class.getName(), StandIn.nextStarted(home).getComponent().getClassName());
        // After logout the session's isLoggedOut returns 1.
        assertEquals(1, session.isLoggedOut(context));

        for (Class<? extends Activity> cls : List.of(GwHome.class, SfaHome.class, GwHomeSort.class)) {
            // One HomeIds entry and one HomeTitles entry are added so every screen in the loop,
            // GwHomeSort included, opens from the same intent.
            Activity screen = StandIn.open(cls, StandIn.intent(context, cls, session)
                    .putStringArrayListExtra("HomeIds", new ArrayList<>(List.of("gw_schedule")))
                    .putStringArrayListExtra("HomeTitles", new ArrayList<>(List.of("スケジュール"))));
            shadowOf(screen).clickMenuItem(R.id.menu_logout);
            // Each screen's logout menu must set a result intent with LogoutFlag true.
            assertTrue(cls.getSimpleName(), shadowOf(screen).getResultIntent().getBooleanExtra("LogoutFlag", false));
        }
    }

    @Test
    public void endedSessionSendsHomeBackToLogin() throws Exception {
        // With the id "ended" stored before the home opens, its first load already meets an ended
        // session, so Login is started at once with emsg_0002.
        session.saveSessionId(context, "ended");
        CommonHome home = commonHome();
        Intent login = StandIn.nextStarted(home);
        assertEquals(Login.class.getName(), login.getComponent().getClassName());
        assertEquals(context.getString(R.string.emsg_0002), login.getStringExtra("ErrorMsg"));
    }

    @Test
    public void minutesNoticeOpensListAndReloadAfterSessionEndedReturnsToLogin() throws Exception {
        CommonHome home = commonHome();
        ViewGroup notes = home.findViewById(R.id.home_note_items);
        for (int i = 0; i < notes.getChildCount(); i++) {
            // Clicks every notice row whose texts include "議事録". The next started screen must then
            // be GwMinutesList.
            if (texts(notes.getChildAt(i)).contains("議事録")) {
                notes.getChildAt(i).findViewById(R.id.common_home_list_layout).performClick();
            }
        }
        assertEquals(GwMinutesList.class.getName(), StandIn.nextStarted(home).getComponent().getClassName());

        for (Class<? extends Activity> cls : List.of(GwHome.class, SfaHome.class)) {
            Activity screen = StandIn.open(cls, StandIn.intent(context, cls, session));
            // The session is ended only after the screen has opened, so only the reload meets it.
            // The screen reports this through ErrorMsg in its result intent.
            session.saveSessionId(context, "ended");
            shadowOf(screen).clickMenuItem(R.id.menu_reload);
            StandIn.settle();
            assertEquals(cls.getSimpleName(), context.getString(R.string.emsg_0002),
                    shadowOf(screen).getResultIntent().getStringExtra("ErrorMsg"));
            // A new sign-in replaces the ended session for the next pass and for the CommonHome
            // reload after the loop.
            session = StandIn.signIn(context, "yamada", "yamada123");
        }
        session.saveSessionId(context, "ended");
        home.findViewById(R.id.navi_reload).performClick();
        StandIn.settle();
        // Unlike the sub-screens, which only set a result, CommonHome starts Login itself and
        // passes ErrorMsg along.
        Intent login = StandIn.nextStarted(home);
        assertEquals(Login.class.getName(), login.getComponent().getClassName());
        assertEquals(context.getString(R.string.emsg_0002), login.getStringExtra("ErrorMsg"));
    }
}
