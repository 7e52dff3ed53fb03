/*
 * Checks PreviewLocal: savePurchase works out profit, time held and the resale due time, refuses a
 * sale before the purchase, and replaces a record with the same id. qualifies() accepts a listing
 * when any one hit meets either the discount or the profit threshold.
 */
package com.id5.bargain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreviewLocalTest {
    @Test
    public void savePurchaseWorksOutProfitTimeHeldAndTheDueDateAndReplacesById() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Record 1 is open and uses Z time, while record 2 is sold; record 3 says it was sold
        // before it was bought and is refused with false.
        assertTrue(PreviewLocal.savePurchase(context, DataModelTest.json("{'id': '1',"
                + " 'bought_at': '2026-03-01T20:00Z', 'sold_at': null, 'bought_cents': 10000}")));
        assertTrue(PreviewLocal.savePurchase(context, DataModelTest.json("{'id': '2',"
                + " 'bought_at': '2026-03-01T10:00+08:00', 'sold_at': '2026-03-02T12:30+08:00',"
                + " 'bought_cents': 10000, 'sold_cents': 12500}")));
        assertFalse(PreviewLocal.savePurchase(context, DataModelTest.json("{'id': '3',"
                + " 'bought_at': '2026-03-02T10:00+08:00', 'sold_at': '2026-03-01T10:00+08:00'}")));

        JSONArray records = PreviewLocal.records(context);
        assertEquals(2, records.length());
        JSONObject sold = records.getJSONObject(0), open = records.getJSONObject(1);
        // Profit is 12500 - 10000 = 2500 cents, and 10:00 to 12:30 the next day is 26.5 hours, or
        // 1590 minutes.
        assertEquals(2500, sold.getLong("profit_cents"));
        assertEquals(1590, sold.getLong("elapsed_minutes"));
        // An open record has a null profit, and its time held runs up to the present.
        assertTrue(open.isNull("profit_cents"));
        // The due time is shown in UTC+8 and is thirty days after the purchase time converted to
        // UTC+8. By the time the test runs it has passed, so the record is ready.
        assertEquals("2026-04-01T04:00+08:00", open.getString("resale_due_at"));
        assertTrue(open.getBoolean("resale_ready"));
        assertTrue(open.getLong("elapsed_minutes") > 1590);

        // Saving id 1 again replaces the record instead of adding one, and the override fields win
        // over the computed -1000 cents profit and the computed minutes.
        assertTrue(PreviewLocal.savePurchase(context, open.put("sold_at", "2026-03-03T20:00Z")
                .put("sold_cents", 9000).put("profit_cents_override", 77).put("elapsed_minutes_override", 5)));
        records = PreviewLocal.records(context);
        assertEquals(2, records.length());
        assertEquals("1", records.getJSONObject(0).getString("id"));
        assertEquals(77, records.getJSONObject(0).getLong("profit_cents"));
        assertEquals(5, records.getJSONObject(0).getLong("elapsed_minutes"));
    }

    @Test
    public void aListingQualifiesWhenOneHitMeetsEitherThreshold() throws Exception {
        JSONObject item = DataModelTest.json("{'price_cents': 8000, 'monthly_reference': {'y': {'mean_30_cents': 12000}},"
                + " 'hits': [3, {'skin': 'x', 'discount_percent': 7}, {'skin': 'y', 'discount_percent': 1}]}");
        // Hit x's discount of 7 meets a 7.0 threshold, and the non-object hit is skipped.
        assertTrue(PreviewLocal.qualifies(item, 7.0, 100));
        // No discount reaches 7.5, so the profit decides: y's 12000 reference against the 8000
        // price passes a profit threshold of 30 but not 31.
        assertFalse(PreviewLocal.qualifies(item, 7.5, 31));
        assertTrue(PreviewLocal.qualifies(item, 7.5, 30));
        // An empty item qualifies under no thresholds, and the stored discount setting defaults to
        // 7.0.
        assertFalse(PreviewLocal.qualifies(new JSONObject(), 0, 0));
        assertEquals(7.0, PreviewLocal.discount(RuntimeEnvironment.getApplication()), 0);
    }
}
