/*
 * Searches a skin's price history on a paired app. An empty query is refused with a length hint,
 * and a known skin draws a 30-day chart whose content description sums it up. The Trend screen
 * then shows a one-line summary for that skin.
 */
package com.id5.bargain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PriceHistoryTest {
    @Test
    public void searchesASkinsHistoryAndShowsTheDailyMinima() throws Exception {
        MainActivity activity = Ui.paired();
        Ui.waitFor(() -> Ui.withText(activity, "搜索") != null);
        Ui.click(activity, "搜索");
        // Pressing Query with the field still empty gives the 1 to 120 character hint instead of a
        // chart.
        Ui.click(activity, "查询");
        Ui.waitFor(() -> Ui.withText(activity, "请输入 1 到 120 个字的皮肤名称") != null);

        Ui.views(activity.getWindow().getDecorView(), EditText.class).get(0).setText(HomeTest.A);
        Ui.click(activity, "查询");
        Ui.waitFor(() -> !Ui.views(activity.getWindow().getDecorView(), MonthlyTrendView.class).isEmpty());
        // The chart's content description carries its day count, low and high, so the chart is
        // checked through that text rather than by its drawing.
        assertEquals("近30日含金售价折线图，有效30天，最低¥112.80，最高¥127.10",
                Ui.views(activity.getWindow().getDecorView(), MonthlyTrendView.class).get(0)
                        .getContentDescription());

        Ui.click(activity, "返回");
        // Two days with a low of ¥105.00 and a mean of ¥107.50 imply the other day at ¥110.00, and
        // the median of two values is also their mean, ¥107.50.
        Ui.click(activity, "走势");
        Ui.waitFor(() -> Ui.withText(activity, "加载中…") == null);
        assertTrue(Ui.withText(activity,
                HomeTest.A + " · 2 天 · 最低 ¥105.00 · 均值 ¥107.50 · 中位 ¥107.50") != null);
    }
}
