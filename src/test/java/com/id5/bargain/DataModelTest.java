/*
 * Exercises DataModel's reading of the state JSON into runs and items, the favourite mirror,
 * grouping by day in UTC+8, timestamp parsing and the price statistics. json() lets the test text
 * use single quotes, and trend() builds date and cents points for the statistics cases. Other test
 * classes call json() too.
 */
package com.id5.bargain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataModelTest {
    static final LocalDate DAY = LocalDate.of(2026, 3, 10);

    /**
     * Every apostrophe becomes a double quote, so the test JSON cannot contain a literal
     * apostrophe.
     */
    static JSONObject json(String text) throws Exception {
        return new JSONObject(text.replace('\'', '"'));
    }

    /**
     * Each argument is "date=cents"; the cents part goes through Long.parseLong, so a malformed
     * argument throws.
     */
    static JSONArray trend(String... dateAndCents) throws Exception {
        JSONArray points = new JSONArray();
        for (String point : dateAndCents) {
            String[] parts = point.split("=");
            points.put(new JSONObject().put("date", parts[0]).put("cents", Long.parseLong(parts[1])));
        }
        return points;
    }

    @Test
    public void parseGivesItemsToRunsByIdMergesRepeatsAndSharesOneRunForItemsWithoutOne() throws Exception {
        DataModel.State state = DataModel.parse(json("{'runs': ["
                + "{'run_id': 'r1', 'started_at': '2026-03-10 08:00', 'state': 'ok', 'published_items': 2},"
                + "{'run_id': 'r1', 'started_at': '2026-03-10 09:00'}],"
                + "'items': ["
                + "{'listing_id': 'a', 'run_id': 'r1', 'observed_at': '2026-03-10 08:05',"
                + " 'hits': [{'skin': 'x', 'discount_percent': 5}]},"
                + "{'listing_id': 'a', 'run_id': 'r1', 'price_cents': 900,"
                + " 'hits': [{'skin': 'x', 'discount_percent': 50}, {'skin': 'y'}]},"
                + "{'listing_id': 'b', 'run_id': 'r9', 'observed_at': 1773100000},"
                + "{'listing_id': 'c'}, {'listing_id': 'd'}]}"));
        // state.items keeps all five entries, including both copies of 'a'. There are four runs:
        // the first r1, the second r1 entry as an empty run, r9 created from item b, and one run
        // with an empty id that holds the two items without a run_id.
        assertEquals(5, state.items.size());
        assertEquals(4, state.runs.size());
        DataModel.Run first = state.runs.get(0);
        assertEquals(1, first.items.size());
        DataModel.Item merged = first.items.get(0);
        // Both copies of 'a' in r1 become one item in the run, the same object as the first entry
        // in state.items. It carries price 900 and two hits, and hit x keeps discount 5 rather
        // than 50.
        assertSame(state.items.get(0), merged);
        assertEquals(900, merged.priceCents);
        assertEquals(2, merged.hits.size());
        // skinNames lists each distinct skin once, in first-seen order, joined by "、"; a name that
        // itself contains "·" stays whole.
        assertEquals("x·y、x", DataModel.skinNames(DataModel.parseItem(json(
                "{'hits': [{'skin': 'x·y'}, {'skin': 'x'}, {'skin': 'x·y'}]}"))));
        assertEquals(5.0, merged.hits.get(0).discountPercent, 0);
        assertTrue(state.runs.get(1).items.isEmpty());
        assertEquals("r9", state.runs.get(2).runId);
        // The run created for item b has no start time, so its sort time is b's observed_at in
        // seconds multiplied by 1000.
        assertEquals(1773100000000L, state.runs.get(2).sortTime());
        assertEquals("", state.runs.get(3).runId);
        assertEquals(2, state.runs.get(3).items.size());
        // The body sets no thresholds, so minProfitYuan is 30 and intervalMinutes is null.
        assertEquals(30, (int) state.minProfitYuan);
        assertNull(state.intervalMinutes);
    }

    @Test
    public void theFavouriteMirrorRulesOverEveryCopy() throws Exception {
        DataModel.State state = DataModel.parse(json("{'items': [{'listing_id': 'a', 'run_id': 'r'},"
                + "{'listing_id': 'a', 'run_id': 'r'}, {'listing_id': 'b'}],"
                + "'favorite_states': {'a': {'favorite': true, 'official_state': 'ok', 'version': 3},"
                + " 'c': {'version': 4}},"
                + "'favorites': [{'listing_id': 'c', 'favorite': true}, {'listing_id': 'd'},"
                + " {'listing_id': 'd'}, {'listing_id': 'e', 'favorite': false}]}"));
        // The favorite_states entry for 'a' gives both copies favorite and version 3. Of the
        // favorites entries, 'c' is left out although it says favorite, because its state entry
        // lacks the flag. The two 'd' entries collapse to one, and 'e' is left out as favorite
        // false, so only 'd' remains.
        assertTrue(state.items.get(0).favorite && state.items.get(1).favorite);
        assertEquals(3, state.items.get(1).version);
        assertEquals(1, state.favorites.size());
        assertEquals("d", state.favorites.get(0).listingId);

        DataModel.Item b = state.items.get(2);
        // Unfollowing one copy updates every copy, including the one held by the run: favorite
        // false, version 5, and a null official state stored as "".
        DataModel.applyFavoriteState(state, state.items.get(0), false, null, 5);
        for (DataModel.Item item : state.items.subList(0, 2)) {
            assertFalse(item.favorite);
            assertEquals(5, item.version);
            assertEquals("", item.officialState);
        }
        assertFalse(state.runs.get(0).items.get(0).favorite);
        // Following b appends b itself to the favorites list, after 'd'.
        DataModel.applyFavoriteState(state, b, true, "synced", 6);
        assertSame(b, state.favorites.get(1));
        assertTrue(b.favorite);
        // Unfollowing 'd', found through the favorites list, removes it, and findItem still
        // returns b as the same object.
        DataModel.applyFavoriteState(state, DataModel.findItem(state, "d"), false, "", 7);
        assertEquals(1, state.favorites.size());
        assertSame(b, DataModel.findItem(state, "b"));
    }

    @Test
    public void dayQueriesNumberRunsOldestFirstAndListThemNewestFirst() throws Exception {
        DataModel.State state = DataModel.parse(json("{'runs': ["
                + "{'run_id': 'noon', 'started_at': '2026-03-10T12:00:00+08:00'},"
                + "{'run_id': 'morning', 'started_at': '2026-03-10 08:00:00'},"
                + "{'run_id': 'evening', 'started_at': '2026-03-10 18:00'},"
                + "{'run_id': 'before', 'started_at': '2026-03-08'}],"
                + "'items': [{'listing_id': 'a', 'run_id': 'noon', 'observed_at': '2026-03-10T04:00:00Z',"
                + " 'hits': [{'discount_percent': 5}]},"
                + "{'listing_id': 'b', 'run_id': 'noon', 'observed_at': '2026-03-09T16:30:00Z',"
                + " 'hits': [{'discount_percent': 9}]},"
                + "{'listing_id': 'c', 'run_id': 'noon', 'observed_at': '2026-03-09T15:59:00Z'}]}"));
        // The run from two days earlier is excluded. The other three are numbered by start time
        // oldest first (morning 1, noon 2, evening 3) and returned newest first, whether the start
        // was written with an offset or as local time.
        List<DataModel.Run> day = DataModel.runsForDay(state, DAY);
        assertEquals(3, day.size());
        assertEquals("evening", day.get(0).runId);
        assertEquals(3, day.get(0).sequenceNumber);
        assertEquals("noon", day.get(1).runId);
        assertEquals(2, day.get(1).sequenceNumber);
        // Items are kept by their observed time in UTC+8: 04:00Z and 16:30Z fall on the day, but
        // 15:59Z is still the previous evening. b, with discount 9, comes before a, with discount
        // 5.
        assertEquals("b", day.get(1).items.get(0).listingId);
        assertEquals(2, day.get(1).items.size());
        assertEquals(1, day.get(2).sequenceNumber);
        assertEquals(2, DataModel.countItemsOnDay(state, DAY));

        // With 3 days the run from two days earlier is included, but with 2 days it is not, so the
        // span counts the given day. Over the wider span the noon run keeps all three items.
        List<DataModel.Run> recent = DataModel.runsForRecentDays(state, DAY, 3);
        assertEquals(4, recent.size());
        assertEquals("before", recent.get(3).runId);
        assertEquals(3, recent.get(1).items.size());
        assertEquals(3, DataModel.runsForRecentDays(state, DAY, 2).size());
    }

    @Test
    public void quietRunsAreHiddenOnlyWhenFailedOrEmptyAfterSuccess() {
        DataModel.Run run = new DataModel.Run();
        // A state that is neither a success nor "running" hides the run. "DONE" shows it while
        // publishedItems is unset. A published count of 0 hides it unless the run holds an item,
        // and "running" is shown even with no items.
        run.state = "Blocked by captcha";
        assertTrue(DataModel.hideQuietRun(run));
        run.state = "DONE";
        assertFalse(DataModel.hideQuietRun(run));
        run.publishedItems = 0;
        assertTrue(DataModel.hideQuietRun(run));
        run.items.add(new DataModel.Item());
        assertFalse(DataModel.hideQuietRun(run));
        run.items.clear();
        run.state = "running";
        assertFalse(DataModel.hideQuietRun(run));
    }

    @Test
    public void millisOrNullReadsEachTimeFormInBeijingTime() {
        // Seconds, milliseconds, a numeric string of seconds, ISO times with an offset or Z, and
        // local times written with T or a space (surrounding spaces trimmed, read in UTC+8) all
        // give the same instant.
        long eight = 1773100800000L;
        assertEquals(eight, (long) DataModel.millisOrNull(1773100800));
        assertEquals(eight, (long) DataModel.millisOrNull(1773100800000L));
        assertEquals(eight, (long) DataModel.millisOrNull("1773100800"));
        assertEquals(eight, (long) DataModel.millisOrNull("2026-03-10T08:00:00+08:00"));
        assertEquals(eight, (long) DataModel.millisOrNull("2026-03-10T00:00:00Z"));
        assertEquals(eight, (long) DataModel.millisOrNull("2026-03-10T08:00"));
        assertEquals(eight, (long) DataModel.millisOrNull(" 2026-03-10 08:00:00 "));
        assertEquals(eight, (long) DataModel.millisOrNull("2026-03-10 08:00"));
        // A bare date means midnight in UTC+8, eight hours before the 08:00 value; fractional
        // seconds become milliseconds.
        assertEquals(eight - 8 * 3600_000L, (long) DataModel.millisOrNull("2026-03-10"));
        assertEquals(1700000000500L, (long) DataModel.millisOrNull(1700000000.5));
        // An eight-digit number string, zero, free text and JSON null all give null.
        assertNull(DataModel.millisOrNull("12345678"));
        assertNull(DataModel.millisOrNull(0));
        assertNull(DataModel.millisOrNull("10 March"));
        assertNull(DataModel.millisOrNull(JSONObject.NULL));
    }

    @Test
    public void theSevenDayMedianNeedsSevenConsecutiveCompleteDays() throws Exception {
        JSONArray week = trend("2026-03-01=5", "2026-03-02=1", "2026-03-03=9", "2026-03-04=3",
                "2026-03-05=7", "2026-03-06=2", "2026-03-07=8");
        // The seven consecutive positive days sorted are 1,2,3,5,7,8,9, so the median is the
        // middle value 5. A skipped day, a zero price, a date without zero padding or only six
        // points give -1.
        assertEquals(5, DataModel.medianFromTrend(week));
        assertEquals(-1, DataModel.medianFromTrend(trend("2026-03-01=5", "2026-03-02=1", "2026-03-04=9",
                "2026-03-05=3", "2026-03-06=7", "2026-03-07=2", "2026-03-08=8")));
        assertEquals(-1, DataModel.medianFromTrend(trend("2026-03-01=5", "2026-03-02=1", "2026-03-03=9",
                "2026-03-04=3", "2026-03-05=0", "2026-03-06=2", "2026-03-07=8")));
        week.getJSONObject(0).put("date", "2026-3-01");
        assertEquals(-1, DataModel.medianFromTrend(week));
        week.remove(0);
        assertEquals(-1, DataModel.medianFromTrend(week));

        DataModel.Hit hit = DataModel.parseItem(new JSONObject().put("hits", new JSONArray()
                .put(new JSONObject().put("trend", trend("2026-02-27=1", "2026-02-28=400",
                        "2026-03-01=100", "2026-03-02=200", "2026-03-03=300", "2026-03-04=700",
                        "2026-03-05=500", "2026-03-06=600", "2026-03-07=650"))))).hits.get(0);
        // The minimum and mean use the last seven points only: the minimum is 100 rather than the
        // earlier 1, and the mean is 3050/7 = 435.7, rounded to 436. A hit without a skin gets the
        // default name.
        assertEquals(100, hit.minCents);
        assertEquals(436, hit.meanCents);
        assertEquals(-1, hit.medianCents);
        assertEquals("未命名皮肤", hit.skin);
    }

    @Test
    public void dailyStatsCountsPositivePointsAndAveragesTheMiddlePair() throws Exception {
        DataModel.DailyStats even = DataModel.dailyStats(new JSONArray("[{'cents': 300}, {'cents': 100},"
                + " {'cents': 0}, 7, {'cents': 'x'}, {'cents': 500}, {'cents': 200}]"));
        // Only object points with a positive numeric cents value count: 300, 100, 500 and 200. The
        // mean is 1100/4 = 275, and the median averages the middle pair, (200+300)/2 = 250.
        assertEquals(4, even.count);
        assertEquals(100, even.minCents);
        assertEquals(275, even.meanCents);
        assertEquals(250, even.medianCents);
        DataModel.DailyStats odd = DataModel.dailyStats(new JSONArray("[{'cents': 3}, {'cents': 1}, {'cents': 2}]"));
        assertEquals(2, odd.medianCents);
        // A null array gives count 0 and -1 for the median.
        DataModel.DailyStats none = DataModel.dailyStats(null);
        assertEquals(0, none.count);
        assertEquals(-1, none.medianCents);
    }
}
