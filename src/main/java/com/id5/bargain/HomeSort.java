/*
 * Flattens the runs of the home list into one list ordered by a chosen key and formats each item's
 * value for that key. index maps a key to column 0 to 3, and value and displayValue branch on the
 * same column, so the text shown follows the sort in use.
 */
package com.id5.bargain;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/** Sort options for the home list. */
final class HomeSort {
    static final String[] KEYS = {"time", "price", "drop", "profit"};
    /**
     * Labels match KEYS by position.
     */
    static final String[] LABELS = {"发现时间", "商品价格", "降价幅度", "预计收益"};

    static int index(String key) {
        for (int i = 0; i < KEYS.length; i++) if (KEYS[i].equals(key)) return i;
        return 0; // Unknown keys fall back to time order.
    }

    static Long expectedProfit(DataModel.Item item, DataModel.Hit hit) {
        return expectedProfit(item.raw, item.priceCents, hit == null ? "" : hit.skin);
    }

    static Long expectedProfit(JSONObject raw, long priceCents, String skinName) {
        // Each lookup tolerates a missing object, so a missing raw object, reference or skin entry
        // all end as a null mean.
        JSONObject exact = raw == null ? null : raw.optJSONObject("monthly_reference");
        JSONObject base = exact == null ? null : exact.optJSONObject(skinName);
        Double base30 = base == null ? null : DataModel.numberOrNull(base.opt("mean_30_cents"));
        // A missing 30-day mean is passed as -1.
        return PriceMetrics.estimatedProfitCents(priceCents, base30 == null ? -1.0 : base30);
    }

    /** Display text for the item's value under the given sort. */
    static String displayValue(DataModel.Item item, int sortIndex) {
        if (sortIndex == 0) {
            return item.timeMillis == null ? "--" : DataModel.formatDateTime(item.timeMillis);
        }
        if (sortIndex == 1) {
            return PriceMetrics.isValidPrice(item.priceCents)
                    ? String.format(Locale.CHINA, "¥%,.2f", item.priceCents / 100.0) : "--";
        }
        DataModel.Hit hit = DataModel.primaryHit(item);
        if (sortIndex == 3) return PriceMetrics.signedMoney(expectedProfit(item, hit));
        // Index 2, and any index not handled above, shows the drop relative to the hit's minimum.
        return PriceMetrics.signedPercent(item.priceCents, hit == null ? -1.0 : hit.minCents);
    }

    /** All items of all runs, sorted descending by the chosen key. */
    static List<DataModel.Item> items(List<DataModel.Run> log, String sortKey) {
        List<DataModel.Item> all = new ArrayList<>();
        for (DataModel.Run run : log) all.addAll(run.items);
        int column = index(sortKey);
        // Ties fall back to the newer time, then to listing ID and run ID in ascending order, so
        // equal keys come out in the same order on every call.
        all.sort((left, right) -> {
            int order = descending(value(left, column), value(right, column));
            if (order == 0) order = descending(left.timeMillis, right.timeMillis);
            if (order == 0) order = left.listingId.compareTo(right.listingId);
            if (order == 0) order = left.runId.compareTo(right.runId);
            return order;
        });
        return all;
    }

    /** Copies the runs without the items whose listing ID is hidden. */
    static List<DataModel.Run> excluding(List<DataModel.Run> log, Set<String> hidden) {
        List<DataModel.Run> out = new ArrayList<>();
        for (DataModel.Run run : log) {
            DataModel.Run next = run.copyMetadata();
            // sequenceNumber is set here as well as the metadata copied by copyMetadata.
            next.sequenceNumber = run.sequenceNumber;
            for (DataModel.Item item : run.items) {
                // The item objects themselves are reused, and a run whose items are all hidden is
                // still kept, with no items.
                if (!hidden.contains(item.listingId)) next.items.add(item);
            }
            out.add(next);
        }
        return out;
    }

    private static Number value(DataModel.Item item, int column) {
        if (column == 0) return item.timeMillis;
        if (column == 1) return PriceMetrics.isValidPrice(item.priceCents) ? item.priceCents : null;
        DataModel.Hit hit = DataModel.primaryHit(item);
        if (column == 3) return expectedProfit(item, hit);
        // For example, a price of 8000 against a minimum of 10000 gives a drop of 20.0.
        return hit == null || !PriceMetrics.isValidPrice(item.priceCents)
                || !PriceMetrics.isValidBaseline(hit.minCents)
                ? null : (1.0 - (double) item.priceCents / hit.minCents) * 100;
    }

    private static int descending(Number left, Number right) {
        // Null values sort after all real values.
        if (left == null) return right == null ? 0 : 1;
        if (right == null) return -1;
        // Two Longs are compared exactly; any other pair is compared as doubles.
        if (left instanceof Long && right instanceof Long) {
            return Long.compare(right.longValue(), left.longValue());
        }
        return Double.compare(right.doubleValue(), left.doubleValue());
    }
}
