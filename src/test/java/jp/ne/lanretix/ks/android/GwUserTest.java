/*
 * Checks the user directory and a user's profile under Robolectric, including photos that load
 * into ImageViews after the screen opens. The directory is paged through a footer button inside a
 * HeaderViewListAdapter and filtered by a group spinner and keyword. The profile reloads from the
 * server on demand and starts the new-message screen with the user's id and name. Photo checks
 * first lay out the whole window at a fixed size, then idle the main looper with short sleeps
 * until the image view holds a drawable.
 */
package jp.ne.lanretix.ks.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import app.list.ImageListItem;

/** The user directory with photos, and a user's profile. */
@RunWith(RobolectricTestRunner.class)
public class GwUserTest extends StandInTest {

    /** The directory as GwHome's user row opens it. */
    private GwUserList openList() throws Exception {
        // Opens with the inherited context and session; the first page shows two users.
        return StandIn.open(GwUserList.class, StandIn.intent(context, GwUserList.class, session));
    }

    private static List<String> names(Activity list) {
        // Each row as title/subtitle, which here reads as name/group.
        return ScreenText.rows(list.findViewById(R.id.gw_user_list), ImageListItem.class,
                item -> item.getTitle() + "/" + item.getSubtitle());
    }

    /**
     * Lays the screen out (so Glide knows the image sizes) and waits for the photo in the view.
     * The fetched photo is fitted to the view; the error image (member_noimage) stays 16 px.
     */
    private static Drawable awaitPhoto(Activity activity, int imageId) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A fixed 480 by 1600 pixel measure and layout gives every view a size before any photo is
        // fetched.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
        ImageView image = root.findViewById(imageId);
        // Polls at most 100 times with 50 ms sleeps, about five seconds, idling the main looper
        // each round so posted work reaches the view. If nothing arrives, null is returned and the
        // caller's getIntrinsicWidth call throws.
        for (int i = 0; i < 100 && image.getDrawable() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        return image.getDrawable();
    }

    @Test
    public void directoryByGroupPageByPageWithPhotos() throws Exception {
        GwUserList list = openList();
        assertEquals(List.of("山田 太郎/営業部", "鈴木 花子/営業部"), names(list));
        // the seeded photo from url_common_getuserimage (with the session headers), fitted to 48dp
        assertEquals(48, awaitPhoto(list, R.id.gw_user_list_img).getIntrinsicWidth());

        ListView view = list.findViewById(R.id.gw_user_list);
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) view.getAdapter();
        // The footer is the adapter's last item, after the data rows, so its view is made at
        // getCount() - 1 and its button clicked.
        adapter.getView(adapter.getCount() - 1, null, view).findViewById(R.id.btn_footer).performClick();
        StandIn.settle();
        // Page two replaces page one.
        assertEquals(List.of("田中 一郎/開発部"), names(list));

        Spinner group = list.findViewById(R.id.gw_user_list_project);
        assertEquals("開発部", group.getAdapter().getItem(2));
        group.setSelection(1);
        ((EditText) list.findViewById(R.id.gw_user_list_keyword)).setText("すずき");
        list.findViewById(R.id.gw_user_list_search).performClick();
        StandIn.settle();
        // The hiragana keyword, together with the chosen group, finds the one user whose name is
        // written in kanji.
        assertEquals(List.of("鈴木 花子/営業部"), names(list));
    }

    @Test
    public void profileReloadAndNewMessage() throws Exception {
        GwUserList list = openList();
        ListView view = list.findViewById(R.id.gw_user_list);
        view.performItemClick(null, 0, 0);
        Intent next = shadowOf(list).getNextStartedActivity();
        // Row 0's user is passed as UserId "1".
        assertEquals("1", next.getStringExtra("UserId"));
        GwUserView user = StandIn.open(GwUserView.class, next);
        assertEquals("山田 太郎", ((TextView) user.findViewById(R.id.gw_user_view_name)).getText().toString());
        assertEquals("やまだ たろう", ((TextView) user.findViewById(R.id.gw_user_view_kana)).getText().toString());
        assertEquals("03-1234-5678", ((TextView) user.findViewById(R.id.gw_user_view_phone_number)).getText().toString());
        assertEquals("ラネティクス商事", ((TextView) user.findViewById(R.id.gw_user_view_company_name)).getText().toString());
        assertEquals(View.VISIBLE, user.findViewById(R.id.gw_user_view_mobile_mail_address_layout).getVisibility());
        // The profile photo is fitted to 64 px, against 48 in the list.
        assertEquals(64, awaitPhoto(user, R.id.gw_user_view_img).getIntrinsicWidth());

        // reload reads url_gw_user_detail: a changed profile shows
        server.find("user_profiles", "user_id", "1").put("position", "部長");
        // navi_reload fetches the profile again, so the position changed on the server shows
        // without reopening the screen.
        user.findViewById(R.id.navi_reload).performClick();
        StandIn.settle();
        assertEquals("部長", ((TextView) user.findViewById(R.id.gw_user_view_position)).getText().toString());

        user.findViewById(R.id.gw_user_view_icon_message).performClick();
        Intent message = shadowOf(user).getNextStartedActivity();
        // The message screen gets the profile's id and name as SelectId and SelectName, plus the
        // LibCommon session.
        assertEquals(GwMessageNew.class.getName(), message.getComponent().getClassName());
        assertEquals("1", message.getStringExtra("SelectId"));
        assertEquals("山田 太郎", message.getStringExtra("SelectName"));
        assertNotNull(message.getSerializableExtra("LibCommon"));

        // a user without mobile mail has that row hidden
        view.performItemClick(null, 1, 1);
        // Opened from the list's next started intent; the list still responds after the first
        // profile was opened.
        user = StandIn.open(GwUserView.class, shadowOf(list).getNextStartedActivity());
        assertEquals(View.GONE, user.findViewById(R.id.gw_user_view_mobile_mail_address_layout).getVisibility());
        assertTrue(((TextView) user.findViewById(R.id.gw_user_view_name)).getText().toString().startsWith("鈴木"));
    }
}
