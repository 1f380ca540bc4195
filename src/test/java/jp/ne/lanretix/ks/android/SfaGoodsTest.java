/*
 * Tests the goods list, filter and detail screens using the customer test's helpers. Native
 * graphics mode gives the image views real pixels, which ScreenText.centreColour reads. The list
 * pages from 5 rows to 1 and is narrowed by a family condition, then reset. The detail's items sit
 * at fixed positions, its image opens a full-image screen, and the next link moves on. Error tests
 * cover an unknown goods id and a default search that the server answers with error 2001.
 */
package jp.ne.lanretix.ks.android;

import static jp.ne.lanretix.ks.android.SfaCustomerTest.clickRow;
import static jp.ne.lanretix.ks.android.SfaCustomerTest.giveBack;
import static jp.ne.lanretix.ks.android.SfaCustomerTest.open;
import static jp.ne.lanretix.ks.android.SfaCustomerTest.rowTitles;
import static jp.ne.lanretix.ks.android.SfaCustomerTest.settle;
import static jp.ne.lanretix.ks.android.SfaCustomerTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SfaGoodsTest extends StandInTest {

    @Test
    public void listPagesAndSearchByFamilyThenReset() throws Exception {
        SfaGoodsList list = open(SfaGoodsList.class, StandIn.intent(context, SfaGoodsList.class, session));
        // Six goods with a page size of five: the first page lists 5, and the footer leaves the
        // single remaining one.
        assertEquals(5, rowTitles(list.findViewById(R.id.sfa_goods_list_list)).size());
        list.findViewById(R.id.btn_footer).performClick();
        settle();
        assertEquals(List.of("コピー用紙 A4 5000枚"), rowTitles(list.findViewById(R.id.sfa_goods_list_list)));

        list.findViewById(R.id.button_filter).performClick();
        Intent request = shadowOf(list).getNextStartedActivity();
        SfaGoodsFilterCondition filter = open(SfaGoodsFilterCondition.class, request);
        assertTrue(texts(filter).contains("商品分類"));
        EditText family = filter.findViewById(R.id.sfa_goods_filter_value_family);
        family.setText("事務機器");
        // Calls the field's focus listener as if the field were left, so that whatever the screen
        // does on losing focus runs before button_set.
        family.getOnFocusChangeListener().onFocusChange(family, false);
        filter.findViewById(R.id.button_set).performClick();
        giveBack(list, request, filter);
        // The family 事務機器 leaves two goods.
        assertEquals(List.of("業務用プリンタ LX-100", "複合機 MX-500"), rowTitles(list.findViewById(R.id.sfa_goods_list_list)));

        list.findViewById(R.id.button_filter).performClick();
        request = shadowOf(list).getNextStartedActivity();
        filter = open(SfaGoodsFilterCondition.class, request);
        // The reopened filter keeps the family text until reset is pressed.
        assertEquals("事務機器", ((EditText) filter.findViewById(R.id.sfa_goods_filter_value_family)).getText().toString());
        filter.findViewById(R.id.button_reset).performClick();
        giveBack(list, request, filter);
        assertEquals(5, rowTitles(list.findViewById(R.id.sfa_goods_list_list)).size());
    }

    @Test
    public void detailWithImageHistoryAndNext() throws Exception {
        SfaGoodsList list = open(SfaGoodsList.class, StandIn.intent(context, SfaGoodsList.class, session));
        clickRow(list.findViewById(R.id.sfa_goods_list_list), "業務用プリンタ LX-100");
        SfaGoodsView view = open(SfaGoodsView.class, shadowOf(list).getNextStartedActivity());
        String shown = texts(view);
        assertTrue(shown, shown.contains("PR-100"));
        assertTrue(shown, shown.contains("株式会社青空商事"));
        assertTrue(shown, shown.contains("価格改定"));
        // 商品名 and 顧客 show their values; the image is an item of its own, the last (before its divider)
        android.view.ViewGroup items = view.findViewById(R.id.sfa_goods_view_items_layout);
        assertEquals("業務用プリンタ LX-100", ((android.widget.TextView) items.getChildAt(0).findViewById(R.id.custom_value)).getText().toString());
        // Child 0 is 商品名 and child 9 is 顧客. The image is read from childCount-2 because the last
        // child is its divider.
        assertEquals("株式会社青空商事", ((android.widget.TextView) items.getChildAt(9).findViewById(R.id.custom_value)).getText().toString());
        ImageView image = items.getChildAt(items.getChildCount() - 2).findViewById(R.id.custom_img);
        assertEquals(0xcc6633, ScreenText.centreColour(image));

        image.performClick();
        Intent full = shadowOf(view).getNextStartedActivity();
        // The image click passes the shown goods id, 1 for the first row.
        assertEquals("1", full.getStringExtra("GoodsId"));
        SfaGoodsViewImage whole = open(SfaGoodsViewImage.class, full);
        // The full-image screen has to show the same centre colour as the detail's image.
        assertEquals(0xcc6633, ScreenText.centreColour(whole.findViewById(R.id.sfa_goods_view_head)));

        view.findViewById(R.id.common_next_text).performClick();
        settle();
        shown = texts(view);
        assertTrue(shown, shown.contains("TN-010"));
        items = view.findViewById(R.id.sfa_goods_view_items_layout);
        // After next, the first item holds the second goods' name.
        assertEquals("トナーカートリッジ T-10", ((android.widget.TextView) items.getChildAt(0).findViewById(R.id.custom_value)).getText().toString());
    }

    @Test
    public void unknownGoodsShowsServerMessage() throws Exception {
        // Opens the detail directly for id 99, which the server does not hold, so the server's
        // message appears in a dialog.
        open(SfaGoodsView.class, StandIn.intent(context, SfaGoodsView.class, session).putExtra("GoodsId", "99").putExtra("GoodsIds", "99"));
        assertEquals("商品が見つかりません", ScreenText.dialogMessage());
    }

    @Test
    public void conditionsOpenWhenServerHasNoDefaultSearch() throws Exception {
        // "no valid data" (2001) for the default search: the chain goes on to the condition form
        int[] asked = {0};
        server.on("url_sfa_customer_getsearchdefault", r -> {
            // The count is kept in a one-element array because a lambda cannot assign a local
            // variable.
            asked[0]++;
            return StandInServer.Reply.error("2001", "初期検索条件が設定されていません");
        });
        SfaGoodsFilterCondition filter = open(SfaGoodsFilterCondition.class,
                StandIn.intent(context, SfaGoodsFilterCondition.class, session).putExtra("Mode", 0).putExtra("Filter", new app.xml.SearchCondition()));
        // The default search is asked for exactly once, and after the 2001 error the condition
        // form shows 商品コード.
        assertEquals(1, asked[0]);
        assertTrue(texts(filter).contains("商品コード"));
    }
}
