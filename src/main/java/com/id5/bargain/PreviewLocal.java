/*
 * Reads and writes preview data kept in SharedPreferences: purchase records stored as one JSON
 * array string, favorites from a separate preferences file, and the discount and profit thresholds
 * that decide whether a listing qualifies. Profit, elapsed minutes and resale readiness are
 * derived when a purchase is saved and refreshed when records are read.
 */
package com.id5.bargain;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 预览用的本机数据读写。
final class PreviewLocal {
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("preview_local_data", Context.MODE_PRIVATE);
    }
    static JSONObject favorites(Context context) {
        try { return new JSONObject(context.getSharedPreferences("id5_ui_prefs", Context.MODE_PRIVATE).getString("public_local_favorites", "{}")); }
        catch (JSONException ignored) { return new JSONObject(); }
    }
    static JSONArray records(Context context) {
        try {
            // The recomputed fields below change only the returned array; they reach storage only
            // when savePurchase writes the list again.
            JSONArray records = new JSONArray(prefs(context).getString("purchases", "[]"));
            OffsetDateTime now = OffsetDateTime.now();
            for (int index = 0; index < records.length(); index++) {
                JSONObject record = records.getJSONObject(index);
                OffsetDateTime bought = time(record, "bought_at"), due = time(record, "resale_due_at");
                // Elapsed minutes keep counting only for unsold records without a manual override,
                // and negative gaps are clamped to 0.
                if (bought != null && record.isNull("sold_at") && record.isNull("elapsed_minutes_override")) {
                    record.put("elapsed_minutes", Math.max(0, Duration.between(bought, now).toMinutes()));
                }
                record.put("resale_ready", due != null && !due.isAfter(now));
            }
            return records;
        } catch (JSONException ignored) { return new JSONArray(); }
    }
    static boolean savePurchase(Context context, JSONObject object) throws JSONException {
        OffsetDateTime bought = time(object, "bought_at"), sold = time(object, "sold_at");
        if (bought != null && sold != null && sold.isBefore(bought)) return false;
        Long boughtCents = DataModel.centsOrNull(object.opt("bought_cents")),
                soldCents = DataModel.centsOrNull(object.opt("sold_cents")),
                override = DataModel.centsOrNull(object.opt("profit_cents_override"));
        // A profit override wins; otherwise profit is sold minus bought, so 12500 and 10000 give
        // 2500, and it stays null if either amount is missing.
        object.put("profit_cents", override != null ? override :
                boughtCents == null || soldCents == null ? null : soldCents - boughtCents);
        Long elapsedOverride = DataModel.centsOrNull(object.opt("elapsed_minutes_override"));
        object.put("elapsed_minutes", elapsedOverride != null ? elapsedOverride :
                bought == null ? null : Math.max(0, Duration.between(bought,
                        sold == null ? OffsetDateTime.now() : sold).toMinutes()));
        if (bought != null && sold == null) {
            // Unsold purchases become ready for resale 30 calendar days after purchase, counted on
            // the Shanghai calendar and stored with that zone's offset.
            ZonedDateTime due = bought.atZoneSameInstant(ZoneId.of("Asia/Shanghai")).plusDays(30);
            object.put("resale_due_at", due.toOffsetDateTime().toString());
            object.put("resale_ready", !due.isAfter(ZonedDateTime.now()));
        }
        // The saved record goes first and any older record with the same id is dropped, so saving
        // is an upsert and the list runs from most recently saved.
        JSONArray old = records(context), updated = new JSONArray().put(object);
        for (int index = 0; index < old.length(); index++) {
            JSONObject record = old.optJSONObject(index);
            if (record != null && !record.optString("id").equals(object.optString("id"))) updated.put(record);
        }
        return prefs(context).edit().putString("purchases", updated.toString()).commit();
    }
    private static OffsetDateTime time(JSONObject object, String field) {
        return object.isNull(field) ? null : OffsetDateTime.parse(object.optString(field));
    }
    static double discount(Context context) {
        // The discount is kept as the raw bits of a double in a long preference, defaulting to
        // 7.0.
        return Double.longBitsToDouble(prefs(context).getLong("discount", Double.doubleToLongBits(7.0)));
    }
    static int profit(Context context) { return prefs(context).getInt("profit", 30); }
    static boolean qualifies(JSONObject item, double discount, int profit) {
        JSONArray hits = item.optJSONArray("hits");
        if (hits == null) return false;
        for (int index = 0; index < hits.length(); index++) {
            JSONObject hit = hits.optJSONObject(index);
            if (hit == null) continue;
            Double value = DataModel.numberOrNull(hit.opt("discount_percent"));
            Long cents = HomeSort.expectedProfit(
                    item, item.optLong("price_cents", -1L), hit.optString("skin"));
            // One hit meeting either threshold is enough; profit is in whole units scaled to
            // cents, so 30 requires at least 3000.
            if ((value != null && value >= discount) || (cents != null && cents >= profit * 100L)) {
                return true;
            }
        }
        return false;
    }
}
