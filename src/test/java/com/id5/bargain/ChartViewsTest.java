/*
 * Checks the content description that TrendView and MonthlyTrendView build from JSON price points.
 * The description names the window, counts the valid days, gives the minimum and maximum in yuan,
 * and can add the current price and a legend for the second and collected series. days() makes a
 * strictly rising series, so the minimum and maximum show which points a window kept.
 */
package com.id5.bargain;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChartViewsTest {
    final Context context = RuntimeEnvironment.getApplication();

    /** count daily points from 2026-03-01, the nth worth 1000 + 100n cents. */
    static JSONArray days(int count) throws Exception {
        JSONArray points = new JSONArray();
        for (int i = 0; i < count; i++) {
            points.put(new JSONObject().put("date", LocalDate.of(2026, 3, 1).plusDays(i).toString())
                    .put("cents", 1000 + 100 * i));
        }
        return points;
    }

    /**
     * a is the main series, b the second series and collected the collected one; current is in
     * cents, and both -1 and 0 leave the current price out of the description.
     */
    String trend(JSONArray a, JSONArray b, JSONArray collected, int days, long current) {
        return new TrendView(context, a, b, collected, days, current).getContentDescription().toString();
    }

    @Test
    public void trendViewKeepsTheNewestWindowAndOnlySeriesOnTheSameDates() throws Exception {
        // A 14-day request over ten points is described as a seven-day chart of the newest seven,
        // indices 3 to 9, so 1300 to 1900 cents.
        assertEquals("七日价格折线图，有效7天，最低¥13.00，最高¥19.00", trend(days(10), null, null, 14, -1));
        JSONArray lenient = days(7);
        // In a seven-day window an unreadable date does not drop the point, and the string "900.6"
        // is read as 901 cents (¥9.01), while the non-object entry is dropped: 6 valid days.
        lenient.getJSONObject(0).put("date", "yesterday").put("cents", "900.6");
        lenient.put(1, "gap");
        assertEquals("七日价格折线图，有效6天，最低¥9.01，最高¥16.00，当前价¥5.00",
                trend(lenient, null, null, 7, 500));

        JSONArray strict = days(30);
        // The 30-day window drops an impossible date, a fractional cents value and an exponent
        // string, leaving 27 points whose minimum is index 3 (1300 cents).
        strict.getJSONObject(0).put("date", "2026-02-30");
        strict.getJSONObject(1).put("cents", 1100.5);
        strict.getJSONObject(2).put("cents", "12e2");
        assertEquals("30日价格折线图，有效27天，最低¥13.00，最高¥39.00", trend(strict, null, null, 30, 0));

        JSONArray week = days(7), second = days(7), collected = days(7);
        // The second and collected legends appear only while each series has a point on every date
        // of the main series.
        assertEquals("七日价格折线图，有效7天，最低¥10.00，最高¥16.00，实线为含金售价，虚线为单金参考价，点线为自采最低挂牌价",
                trend(week, second, collected, 7, 0));
        // Moving one date of the second series drops its legend, and removing the last collected
        // point drops the collected legend.
        second.getJSONObject(3).put("date", "2026-03-05");
        assertEquals("七日价格折线图，有效7天，最低¥10.00，最高¥16.00，点线为自采最低挂牌价",
                trend(week, second, collected, 7, 0));
        collected.remove(6);
        assertEquals("七日价格折线图，有效7天，最低¥10.00，最高¥16.00", trend(week, null, collected, 7, 0));
        // A main series with no prices is described as having no WIKI data, with only the
        // collected series shown.
        assertEquals("七日价格折线图，暂无WIKI数据，仅有自采最低挂牌价，点线为自采最低挂牌价",
                trend(new JSONArray().put(new JSONObject().put("date", "2026-03-01")), null, days(1), 7, 0));
    }

    @Test
    public void monthlyTrendViewReadsTheLastThirtyWholePositivePrices() throws Exception {
        // Of 45 points the last 30 are indices 15 to 44; the four broken ones (impossible date,
        // negative string, more than 100,000,000 cents, non-object) leave 26, with a minimum of
        // 2500 at index 15 and a maximum of 5400 at index 44.
        JSONArray points = days(45);
        points.getJSONObject(20).put("date", "2026-02-30");
        points.getJSONObject(21).put("cents", "-5");
        points.getJSONObject(22).put("cents", 100_000_001);
        points.put(23, "gap");
        String description = new MonthlyTrendView(context, new JSONObject().put("trend_30", points))
                .getContentDescription().toString();
        assertEquals("近30日含金售价折线图，有效26天，最低¥25.00，最高¥54.00", description);
        assertEquals("近30日含金售价折线图，暂无数据",
                new MonthlyTrendView(context, new JSONObject()).getContentDescription().toString());
        // safeIsoDate trims surrounding spaces and returns an empty string for a February 29 in a
        // non-leap year.
        assertEquals("2024-03-07", MonthlyTrendView.safeIsoDate(" 2024-03-07 "));
        assertEquals("", MonthlyTrendView.safeIsoDate("2023-02-29"));
    }
}
