/*
 * Checks the price arithmetic and chart scaling on plain JUnit, without an activity: signed
 * percents, estimated profit, signed money and chart bounds, including their results on invalid or
 * overflowing input.
 */
package com.id5.bargain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PriceMetricsTest {
    @Test
    public void percentsAndMoneyAreSignedRoundedAndUnknownWhenInvalid() {
        // The change is shown relative to the second argument: 9000 against 10000 is −10.00%, and
        // 4000 against 3000 is +33.33%. A difference that rounds to zero shows no sign. A zero
        // price, a NaN reference or a negative reference all give "--".
        assertEquals("-10.00%", PriceMetrics.signedPercent(9000, 10000));
        assertEquals("+33.33%", PriceMetrics.signedPercent(4000, 3000));
        assertEquals("0.00%", PriceMetrics.signedPercent(100000, 100000.4));
        assertEquals("--", PriceMetrics.signedPercent(0, 10000));
        assertEquals("--", PriceMetrics.signedPercent(9000, Double.NaN));
        assertEquals("--", PriceMetrics.signedPercent(9000, -1));

        // Both values match rounding 92% of the reference and subtracting the price: 9200 − 8000 =
        // 1200, and round(6.9) − 10 = 7 − 10 = −3. An infinite reference, or one too large for a
        // long result, gives null.
        assertEquals(1200L, (long) PriceMetrics.estimatedProfitCents(8000, 10000));
        assertEquals(-3L, (long) PriceMetrics.estimatedProfitCents(10, 7.5));
        assertNull(PriceMetrics.estimatedProfitCents(8000, Double.POSITIVE_INFINITY));
        assertNull(PriceMetrics.estimatedProfitCents(1, Double.MAX_VALUE));

        // Cents become yuan with two decimals. The sign is shown except on zero, and a null amount
        // prints "--".
        assertEquals("+¥12.34", PriceMetrics.signedMoney(1234L));
        assertEquals("-¥0.50", PriceMetrics.signedMoney(-50L));
        assertEquals("¥0.00", PriceMetrics.signedMoney(0L));
        assertEquals("--", PriceMetrics.signedMoney(null));
    }

    @Test
    public void chartBoundsPadTheTrendAndTheLatestPrice() {
        // For the first case the range 1000..2500 spans 1500, and padding it by 10% (150) gives
        // 850..2650. With no trend, or an inverted low and high, only the latest price counts and
        // is padded by 5%. A negative low gives null. A huge high must still give finite bounds in
        // order.
        assertArrayEquals(new double[]{850, 2650}, ChartScale.bounds(1000.0, 2000.0, 2500), 1e-9);
        assertArrayEquals(new double[]{475, 525}, ChartScale.bounds(null, null, 500), 1e-9);
        assertArrayEquals(new double[]{475, 525}, ChartScale.bounds(2000.0, 1000.0, 500), 1e-9);
        assertArrayEquals(new double[]{0, 2.5}, ChartScale.bounds(0.5, 1.5, 0), 1e-9);
        assertNull(ChartScale.bounds(-5.0, 10.0, 0));
        double[] huge = ChartScale.bounds(1.0, Double.MAX_VALUE, 0);
        assertTrue(Double.isFinite(huge[1]) && huge[1] > huge[0]);
    }
}
