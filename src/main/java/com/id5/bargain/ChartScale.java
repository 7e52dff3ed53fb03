/*
 * Computes padded y-axis bounds for price charts from an optional trend range and the latest
 * price.
 */
package com.id5.bargain;

/** Y-axis bounds for price charts, in cents. */
public final class ChartScale {
    private static final double SPAN_PADDING_RATIO = 0.10;
    private static final double FLAT_PADDING_RATIO = 0.05;
    private static final double MIN_PADDING_CENTS = 1.0;
    private static final double FLAT_EPSILON_CENTS = 1e-9;

    private ChartScale() {
    }

    /** Returns [lowerBound, upperBound] in cents, or null when there is no valid value. */
    public static double[] bounds(Double trendMinimum, Double trendMaximum, long latestCents) {
        // The trend counts only if both ends are positive, finite and in order; otherwise it is
        // ignored entirely.
        boolean hasTrend = trendMinimum != null && trendMaximum != null
                && isPositiveFinite(trendMinimum) && isPositiveFinite(trendMaximum)
                && trendMinimum <= trendMaximum;
        double low = hasTrend ? trendMinimum : 0.0;
        double high = hasTrend ? trendMaximum : 0.0;
        boolean hasValue = hasTrend;
        // A latest price of zero or less is ignored.
        if (latestCents > 0) {
            if (hasTrend) {
                low = Math.min(low, latestCents);
                high = Math.max(high, latestCents);
            } else {
                low = latestCents;
                high = latestCents;
                hasValue = true;
            }
        }
        if (!hasValue) return null;

        double span = high - low;
        // For example, a trend of 1000 to 2000 with a latest price of 2500 gives a span of 1500
        // and padding of 150, so [850, 2650]; a lone 500 gets padding of 25, so [475, 525].
        double padding = span > FLAT_EPSILON_CENTS
                ? Math.max(MIN_PADDING_CENTS, span * SPAN_PADDING_RATIO)
                : Math.max(MIN_PADDING_CENTS, Math.abs(high) * FLAT_PADDING_RATIO);
        double lowerBound = Math.max(0.0, low - padding);
        double upperBound = high + padding;
        // Close to Double.MAX_VALUE the sum can overflow; this step and the two below keep the
        // upper bound finite and above the lower bound.
        if (!Double.isFinite(upperBound) || upperBound <= lowerBound) {
            upperBound = lowerBound + padding;
        }
        if (!Double.isFinite(upperBound)) upperBound = Double.MAX_VALUE;
        if (!(upperBound > lowerBound)) upperBound = lowerBound + MIN_PADDING_CENTS;
        return new double[] {lowerBound, upperBound};
    }

    private static boolean isPositiveFinite(double value) {
        return Double.isFinite(value) && value > 0.0;
    }
}
