/*
 * Rebuilds a public feed response into the listing shape the rest of the app reads, skipping
 * entries that are not objects or whose address is not an official listing page. A missing
 * top-level items array throws JSONException.
 */
package com.id5.bargain;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 把公开 feed 的条目转换为统一结构。
final class PublicFeed {
    private PublicFeed() {}

    static JSONObject adapt(JSONObject response) throws JSONException {
        JSONArray source = response.getJSONArray("items"), items = new JSONArray();
        for (int index = 0; index < source.length(); index++) {
            JSONObject item = source.optJSONObject(index);
            if (item == null) continue;
            String url = item.optString("url");
            if (!url.startsWith("https://id5.cbg.163.com/cgi/mweb/equip/")) continue;
            String suffix = url.substring("https://id5.cbg.163.com/cgi/mweb/equip/".length());
            // This is the same suffix pattern OfficialLinks.product accepts.
            if (!suffix.matches("[0-9]{1,8}/[A-Za-z0-9-]{1,100}")) continue;
            JSONArray hits = item.optJSONArray("hits");
            if (hits == null) {
                // 没有 hits 时由 skins 列表生成。
                JSONArray legacySkins = item.optJSONArray("skins");
                hits = new JSONArray();
                if (legacySkins != null) for (int skin = 0; skin < legacySkins.length(); skin++) {
                    String skinName = legacySkins.optString(skin, "");
                    if (!skinName.isEmpty()) hits.put(new JSONObject().put("skin", skinName));
                }
            }
            JSONObject adapted = new JSONObject()
                    // 路径分隔符换成冒号作为列表 ID。
                    .put("listing_id", suffix.replace('/', ':'))
                    .put("observed_at", item.optString("listed_at"))
                    .put("created_at", item.optString("listed_at"))
                    .put("price_cents", item.optLong("price_cents", -1))
                    .put("platform", item.optString("platform"))
                    .put("url", url).put("hits", hits);
            for (String nullable : new String[]{"event_id", "bargain", "publicity_end_at",
                    "publicity_passed", "experimental", "account_value",
                    "reference_status", "monthly_reference", "wardrobe", "wardrobe_count"}) {
                // Optional fields are copied only when the key exists, so an explicit JSON null is
                // kept and an absent key stays absent.
                if (item.has(nullable)) adapted.put(nullable, item.get(nullable));
            }
            items.put(adapted);
        }
        // With org.json, putting the null that optJSONObject returns for a missing object leaves
        // the key out, so absent references or minima stay absent.
        return new JSONObject().put("items", items)
                .put("sale_references", response.optJSONObject("sale_references"))
                .put("daily_minima", response.optJSONObject("daily_minima"));
    }
}
