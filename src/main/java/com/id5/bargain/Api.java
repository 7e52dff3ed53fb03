/*
 * Client for the app's JSON HTTP service: every call builds a path and optional body and funnels
 * through request, which adds a bearer token from the private id5 preferences when auth is set and
 * turns any reply other than 200 into an exception. pair trades a 12-digit code for that token and
 * zeroes the stored event cursors, isPaired checks for the token, and unpair wipes the whole
 * preference file. Authenticated calls read the token on each request, so they send an empty
 * bearer until pair has stored one.
 */
package com.id5.bargain;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Api {
    /**
     * Every request path is appended directly to this base, so each path starts with a slash.
     */
    public static final String SERVER_URL = BuildVariant.SERVER_URL;

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("id5", Context.MODE_PRIVATE);
    }

    public static boolean isPaired(Context c) {
        // getString falls back to empty, so this stays false until pair stores a token and turns
        // false again after unpair.
        return !prefs(c).getString("token", "").isEmpty();
    }

    public static void unpair(Context c) {
        // clear drops the token together with every cursor and probe value; commit writes
        // synchronously, so isPaired is false as soon as this returns.
        prefs(c).edit().clear().commit();
    }

    /**
     * Makes one exchange and returns the parsed object body; throws PairingRequired for a 401 on
     * an authenticated call, HttpFailure for any other status but 200, and IOException once the
     * body passes 12,000,000 bytes.
     */
    static JSONObject request(Context c, String method, String path,
                              JSONObject body, boolean auth) throws Exception {
        URL url = new URL(SERVER_URL + path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(15_000);
        // The 55-second read timeout is longer than the wait=40 that events puts in its query.
        conn.setReadTimeout(55_000);
        // Redirects are not followed, so a 3xx reply surfaces as HttpFailure.
        conn.setInstanceFollowRedirects(false);
        conn.setRequestMethod(method);
        conn.setRequestProperty("Accept", "application/json");
        if (auth) {
            conn.setRequestProperty("Authorization",
                    "Bearer " + prefs(c).getString("token", ""));
        }
        try {
            if (body != null) {
                byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                conn.setDoOutput(true);
                // Fixed-length mode sends a Content-Length equal to the UTF-8 byte count.
                conn.setFixedLengthStreamingMode(data.length);
                conn.setRequestProperty("Content-Type",
                        "application/json; charset=utf-8");
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(data);
                }
            }
            int code = conn.getResponseCode();
            // Only authenticated calls map 401 to PairingRequired; a 401 on pair or appUpdate
            // becomes HttpFailure(401).
            if (code == 401 && auth) throw new PairingRequired();
            if (code != 200) throw new HttpFailure(code);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (InputStream is = conn.getInputStream()) {
                byte[] chunk = new byte[8192];
                int read;
                while ((read = is.read(chunk)) != -1) {
                    // Checked before each write, so the buffer never exceeds the limit; for
                    // example, 11,995,000 bytes buffered plus a full 8,192-byte read is rejected.
                    if (buffer.size() + read > 12_000_000) {
                        throw new IOException("Response too large");
                    }
                    buffer.write(chunk, 0, read);
                }
            }
            // The body must be a JSON object; a top-level array or non-JSON text makes the
            // constructor throw.
            return new JSONObject(buffer.toString("UTF-8"));
        } finally {
            conn.disconnect();
        }
    }

    public static JSONObject state(Context c) throws Exception {
        return request(c, "GET", "/v1/state", null, true);
    }

    static AppUpdate appUpdate(Context c) throws Exception {
        // Sent without a token so it works before pairing; returns null when the server reports no
        // update.
        return AppUpdate.parse(request(c, "GET", "/v1/app-update", null, false));
    }

    public static JSONObject saleTracking(Context c) throws Exception {
        return request(c, "GET", "/v1/sale-tracking", null, true);
    }

    public static JSONObject savePurchase(Context c, JSONObject body) throws Exception {
        return request(c, "POST", "/v1/purchases", body, true);
    }

    public static JSONObject minima(Context c) throws Exception {
        return request(c, "GET", "/v1/minima", null, true);
    }

    public static JSONObject wardrobe(Context c, String listingId) throws Exception {
        String path = "/v1/wardrobe?listing_id="
                + URLEncoder.encode(listingId, "UTF-8");
        return request(c, "GET", path, null, true);
    }

    public static JSONObject priceHistory(Context c, String skin) throws Exception {
        // Null and whitespace-only names both end up empty and are rejected; the trimmed length
        // must be 1 to 120.
        String clean = skin == null ? "" : skin.trim();
        if (clean.length() == 0 || clean.length() > 120) {
            throw new IllegalArgumentException();
        }
        String path = "/v1/price-history?skin=" + URLEncoder.encode(clean, "UTF-8");
        return request(c, "GET", path, null, true);
    }

    /**
     * Posts only the fields given. For example, saveSettings(c, 15.0, null) sends
     * {"discount_percent":15.0}, while a discount of 0, 100 or NaN, or an interval outside 20 to
     * 1440, throws IllegalArgumentException before any request.
     */
    public static JSONObject saveSettings(Context c, Double discountPercent, Integer intervalMinutes)
            throws Exception {
        JSONObject body = new JSONObject();
        if (discountPercent != null) {
            double discount = discountPercent;
            if (!Double.isFinite(discount) || discount <= 0 || discount >= 100) {
                throw new IllegalArgumentException();
            }
            body.put("discount_percent", discount);
        }
        if (intervalMinutes != null) {
            int interval = intervalMinutes;
            if (interval < 20 || interval > 1440) {
                throw new IllegalArgumentException();
            }
            body.put("collection_interval_minutes", interval);
        }
        // Both arguments null leaves the body empty, which is rejected instead of being posted.
        if (body.length() == 0) {
            throw new IllegalArgumentException();
        }
        return request(c, "POST", "/v1/settings", body, true);
    }

    public static JSONObject saveDiscount(Context c, double discountPercent) throws Exception {
        return saveSettings(c, discountPercent, null);
    }

    public static JSONObject saveInterval(Context c, int minutes) throws Exception {
        return saveSettings(c, null, minutes);
    }

    public static JSONObject saveProfit(Context c, int minimumProfitYuan) throws Exception {
        // Accepts 0 to 100,000 inclusive and posts to the same settings endpoint with its own
        // single field.
        if (minimumProfitYuan < 0 || minimumProfitYuan > 100000) {
            throw new IllegalArgumentException();
        }
        return request(c, "POST", "/v1/settings",
                new JSONObject().put("min_profit_yuan", minimumProfitYuan), true);
    }

    public static JSONObject setFavorite(Context c, String listingId, boolean favorite) throws Exception {
        // The trimmed ID must be 1 to 200 characters, and the trimmed form is what gets sent.
        String clean = listingId == null ? "" : listingId.trim();
        if (clean.length() == 0 || clean.length() > 200) {
            throw new IllegalArgumentException();
        }
        JSONObject body = new JSONObject()
                .put("listing_id", clean)
                .put("favorite", favorite)
                .put("sync_official", true);
        return request(c, "POST", "/v1/favorites", body, true);
    }

    public static void pair(Context c, String code) throws Exception {
        // Exactly twelve ASCII digits are accepted; anything else fails before any network call.
        if (!code.matches("[0-9]{12}")) throw new IllegalArgumentException();
        JSONObject body = new JSONObject().put("code", code);
        JSONObject response = request(c, "POST", "/v1/pair", body, false);
        String token = response.getString("token");
        // A token outside 32 to 128 characters throws before anything is stored, so an earlier
        // pairing is left untouched.
        if (token.length() < 32 || token.length() > 128) {
            throw new IOException("Invalid pairing response");
        }
        // The token and all three cursors are written in one commit, so after pairing every event
        // stream restarts from 0.
        prefs(c).edit()
                .putString("token", token)
                .putLong("cursor", 0)
                .putLong("reminder_cursor", 0)
                .putLong("purchase_reminder_cursor", 0)
                .commit();
    }

    static JSONObject events(Context c, long after) throws Exception {
        // after comes from the caller, while the reminder cursor, the purchase cursor and the
        // probe marker are reread from preferences on each call; the marker is URL-encoded because
        // it is a free-form string.
        String path = "/v1/events?after=" + after
                + "&reminder_after=" + prefs(c).getLong("reminder_cursor", 0)
                + "&purchase_after=" + prefs(c).getLong("purchase_reminder_cursor", 0)
                + "&probe_after="
                + URLEncoder.encode(prefs(c).getString("last_receiver_probe", ""), "UTF-8")
                + "&wait=40";
        return request(c, "GET", path, null, true);
    }

    static JSONObject receiverTest(Context c) throws Exception {
        // An empty JSON object is still sent as a body, with its JSON Content-Type.
        return request(c, "POST", "/v1/receiver-test", new JSONObject(), true);
    }

    static JSONObject notificationReceipts(Context c, JSONArray receipts) throws Exception {
        JSONObject body = new JSONObject().put("receipts", receipts);
        return request(c, "POST", "/v1/notification-receipts", body, true);
    }

    /**
     * Thrown only by request; as an IOException it is also caught by any handler for IOException.
     */
    static final class PairingRequired extends IOException {}
    static final class HttpFailure extends IOException {
        final int status;

        HttpFailure(int status) {
            super("HTTP failure");
            this.status = status;
        }
    }
}
