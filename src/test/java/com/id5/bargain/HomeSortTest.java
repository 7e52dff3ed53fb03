/*
 * Checks HomeSort's ordering of all items across runs by time, price, drop against the trend
 * minimum and profit against the monthly reference, along with the column text and the exclusion
 * of hidden listings. Item c has no price, and d has no monthly reference, so they show where
 * unknown values sort.
 */
package com.id5.bargain;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeSortTest {
    /**
     * Reduces HomeSort.items to listing ids so whole orders compare with one assertion.
     */
    static List<String> order(List<DataModel.Run> runs, String key) {
        List<String> ids = new ArrayList<>();
        for (DataModel.Item item : HomeSort.items(runs, key)) ids.add(item.listingId);
        return ids;
    }

    @Test
    public void ordersByEachKeyWithUnknownValuesLastAndTiesByTimeThenId() throws Exception {
        DataModel.State state = DataModel.parse(DataModelTest.json("{'runs': [{'run_id': 'r1'}, {'run_id': 'r2'}],"
                + "'items': ["
                + "{'listing_id': 'a', 'run_id': 'r1', 'observed_at': 1000000000, 'price_cents': 8000,"
                + " 'monthly_reference': {'x': {'mean_30_cents': 10000}},"
                + " 'hits': [{'skin': 'x', 'trend': [{'cents': 10000}]}]},"
                + "{'listing_id': 'b', 'run_id': 'r2', 'observed_at': 1000000500, 'price_cents': 9500,"
                + " 'monthly_reference': {'x': {'mean_30_cents': 12000}},"
                + " 'hits': [{'skin': 'x', 'trend': [{'cents': 10000}]}]},"
                + "{'listing_id': 'c', 'run_id': 'r2', 'observed_at': 1000000500},"
                + "{'listing_id': 'd', 'run_id': 'r1', 'observed_at': 1000000200, 'price_cents': 9500,"
                + " 'hits': [{'skin': 'x', 'trend': [{'cents': 9000}]}]}]}"));
        // Time sorts newest first; b and c share an observed time, and b comes first by id.
        assertEquals(Arrays.asList("b", "c", "d", "a"), order(state.runs, "time"));
        // Price sorts highest first, 9500 before 8000. b and d tie, and b wins as newer, while
        // unpriced c is last.
        assertEquals(Arrays.asList("b", "d", "a", "c"), order(state.runs, "price"));
        // Drop sorts most negative first: a is 8000 against 10000 (-20%), b is 9500 against 10000
        // (-5%), d is 9500 against 9000 (above its minimum), and c is unknown.
        assertEquals(Arrays.asList("a", "b", "d", "c"), order(state.runs, "drop"));
        // b, with the higher reference of 12000, comes before a. c and d, both without a profit,
        // follow by time.
        assertEquals(Arrays.asList("b", "a", "c", "d"), order(state.runs, "profit"));
        // An unrecognised key sorts the same way as time.
        assertEquals(order(state.runs, "time"), order(state.runs, "unknown"));

        DataModel.Item a = state.items.get(0);
        // Column 1 is price, 2 is the drop and 3 is profit; a missing value shows "--".
        assertEquals("¥80.00", HomeSort.displayValue(a, 1));
        assertEquals("-20.00%", HomeSort.displayValue(a, 2));
        assertEquals("+¥12.00", HomeSort.displayValue(a, 3));
        assertEquals("--", HomeSort.displayValue(state.items.get(2), 2));
        // excluding drops b from the runs before sorting, so the drop order closes up around it.
        assertEquals(Arrays.asList("a", "d", "c"),
                order(HomeSort.excluding(state.runs, Collections.singleton("b")), "drop"));
    }
}
