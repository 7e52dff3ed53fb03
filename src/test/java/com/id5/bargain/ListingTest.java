/*
 * Opens listing A from the paired home screen and checks its detail page. The checks cover the
 * chart's description for seven and then thirty days, the drop and profit line, the official-app
 * link and the wardrobe cards with their images.
 */
package com.id5.bargain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListingTest {
    @Test
    public void opensAListingWithItsChartDropProfitAndWardrobe() throws Exception {
        MainActivity activity = Ui.paired();
        Ui.waitFor(() -> Ui.withText(activity, HomeTest.A) != null);
        ((View) Ui.withText(activity, HomeTest.A).getParent()).performClick();

        View root = activity.getWindow().getDecorView();
        TrendView chart = Ui.views(root, TrendView.class).get(0);
        String description = chart.getContentDescription().toString();
        // The seven-day chart covers all seven days and ends with the collected series legend and
        // the current price of ¥105.00.
        assertTrue(description, description.startsWith("七日价格折线图，有效7天，最低¥116.30，最高¥125.90"));
        assertTrue(description, description.endsWith("点线为自采最低挂牌价，当前价¥105.00"));
        // The drop is measured against the seven-day minimum, shown beside the expected profit.
        assertNotNull(Ui.withText(activity, "较 7 日最低 -9.72% · 预计收益 +¥5.83"));

        Ui.click(activity, "看 30 天");
        description = Ui.views(root, TrendView.class).get(0).getContentDescription().toString();
        assertTrue(description, description.startsWith("30日价格折线图，有效30天"));

        // The button starts an activity whose data is a deep link carrying the server id and order
        // serial.
        Ui.click(activity, "在官方 App 打开");
        assertEquals("netease-cbgplatform://show_equip_detail?cbg_product=id5&serverid=12&game_ordersn=a-1005",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // The card images load asynchronously, so the wait covers both the card text and every
        // ImageView having a drawable.
        Ui.waitFor(() -> Ui.withText(activity, "星尘·流光") != null && Ui.views(root, ImageView.class)
                .stream().allMatch(card -> card.getDrawable() != null));
        assertNotNull(Ui.withText(activity, "月下独行"));
        assertEquals(2, Ui.views(root, ImageView.class).size());
        TextView days = Ui.withText(activity, "看 7 天");
        // The last button in the row must be at least its minimum width so its label is not cut
        // off.
        assertTrue("the row's last button shows its whole word", days.getWidth() >= days.getMinWidth());
    }
}
