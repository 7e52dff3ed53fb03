/*
 * Keeps a local SQLite outbox of notification receipts, one row per kind, id and phase, and
 * uploads them once the device is paired. post shows a notification and queues a posted or blocked
 * receipt, clicked checks the one-time nonce of a tapped notification before queuing a click, and
 * flush sends the oldest rows and deletes only those the server acknowledges. Unacknowledged rows
 * stay queued across failures and restarts.
 */
package com.id5.bargain;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.time.Instant;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class NotificationReceipts {
    /**
     * WRITE_LOCK serialises inserts made by add, while LOCK makes concurrent flush passes run one
     * at a time.
     */
    private static final Object WRITE_LOCK = new Object(), LOCK = new Object();

    // 记录待确认的通知动作；同一动作只保留第一条。
    static void add(Context context, String kind, String id, String phase) {
        synchronized (WRITE_LOCK) {
            try (Store store = new Store(context)) {
                ContentValues values = new ContentValues();
                values.put("kind", kind); values.put("id", id); values.put("phase", phase);
                values.put("at", Instant.now().toString());
                // The primary key on kind, id and phase plus CONFLICT_IGNORE turns a repeat insert
                // into a no-op, so a second posted receipt for the same kind and id keeps the
                // first row and its original timestamp.
                store.getWritableDatabase().insertWithOnConflict(
                        "outbox", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
        }
    }

    // 未配对时不上传回执，记录留在本地等配对后补发。
    static void flush(Context context) {
        if (!Api.isPaired(context)) return;
        synchronized (LOCK) { try (Store store = new Store(context)) {
            SQLiteDatabase database = store.getWritableDatabase();
            JSONArray receipts = new JSONArray();
            // At most 50 rows go per pass, ordered by the stored timestamp text; the rest wait for
            // a later call.
            try (Cursor cursor = database.rawQuery(
                    "SELECT kind,id,phase,at FROM outbox ORDER BY at LIMIT 50", null)) {
                while (cursor.moveToNext()) receipts.put(new JSONObject()
                        .put("kind", cursor.getString(0)).put("id", cursor.getString(1))
                        .put("phase", cursor.getString(2)).put("at", cursor.getString(3)));
            }
            if (receipts.length() == 0) return;
            // The server answers with keys shaped kind:id:phase; any exception here or below is
            // swallowed by the outer catch, so every row of this batch stays queued for the next
            // flush.
            JSONArray accepted = Api.notificationReceipts(context, receipts)
                    .getJSONArray("acknowledged");
            Set<String> ids = new HashSet<>();
            for (int i = 0; i < accepted.length(); i++) ids.add(accepted.getString(i));
            database.beginTransaction();
            try {
                for (int i = 0; i < receipts.length(); i++) {
                    JSONObject receipt = receipts.getJSONObject(i);
                    String kind = receipt.getString("kind"),
                            id = receipt.getString("id"),
                            phase = receipt.getString("phase");
                    if (ids.contains(kind + ":" + id + ":" + phase)) {
                        database.delete("outbox", "kind=? AND id=? AND phase=?",
                                new String[]{kind, id, phase});
                    }
                }
                database.setTransactionSuccessful();
            } finally { database.endTransaction(); }
        } catch (Exception ignored) {} }
    }

    // 在后台线程上传回执。
    static void flushAsync(Context context) {
        // The application context lets the background thread avoid holding on to an activity.
        Context appContext = context.getApplicationContext();
        new Thread(() -> flush(appContext), "notification-receipts").start();
    }

    // 发布通知并记录回执；点击载荷带一次性 nonce。
    static void post(Context context, String channel, String title, String text,
            String kind, String id, String tag, int notificationId) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        Notification.Builder builder = AlertService.builder(context, channel, title, text);
        NotificationChannel info = manager.getNotificationChannel(channel);
        // When notifications are off for the app or the channel's importance is none, nothing is
        // shown and only a blocked receipt is queued.
        if (!manager.areNotificationsEnabled() ||
                (info != null && info.getImportance() == NotificationManager.IMPORTANCE_NONE)) {
            add(context, kind, id, "blocked");
            return;
        }
        String nonce = UUID.randomUUID().toString();
        // The nonce is committed under kind:id before the intent is built and replaces any earlier
        // one, so only a tap on the latest notification for that pair is counted.
        context.getSharedPreferences("notification_clicks", Context.MODE_PRIVATE)
                .edit().putString(kind + ":" + id, nonce).commit();
        // Request code 0 is shared, but the data URI differs per kind and id, so each pair gets
        // its own PendingIntent and FLAG_UPDATE_CURRENT refreshes its extras with the new nonce.
        builder.setContentIntent(PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class)
                        .setData(Uri.parse("cabbage://notification/" + kind + "/" + id))
                        .putExtra("receipt_kind", kind).putExtra("receipt_id", id)
                        .putExtra("receipt_nonce", nonce)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        try {
            // A SecurityException from the system is recorded as blocked instead of posted.
            manager.notify(tag, notificationId, builder.build());
            add(context, kind, id, "posted");
        } catch (SecurityException denied) { add(context, kind, id, "blocked"); }
    }

    // 校验一次性 nonce 后记录点击，并移除 nonce 以免重复计数。
    static void clicked(Context context, Intent intent) {
        if (intent == null) return;
        String kind = intent.getStringExtra("receipt_kind"),
                id = intent.getStringExtra("receipt_id"),
                nonce = intent.getStringExtra("receipt_nonce");
        if (kind == null || id == null || nonce == null) return;
        SharedPreferences prefs = context.getSharedPreferences(
                "notification_clicks", Context.MODE_PRIVATE);
        String key = kind + ":" + id;
        // Returns when the nonce differs from the stored one, which covers a stale notification,
        // an already counted click or a missing entry.
        if (!nonce.equals(prefs.getString(key, ""))) return;
        prefs.edit().remove(key).commit();
        add(context, kind, id, "clicked");
        flushAsync(context);
        // Dropping the extra as well means a later pass over this same intent object stops at the
        // null check.
        intent.removeExtra("receipt_nonce");
    }

    private static final class Store extends SQLiteOpenHelper {
        Store(Context context) { super(context, "notification-receipts.db", null, 1); }
        @Override public void onCreate(SQLiteDatabase database) {
            database.execSQL("CREATE TABLE outbox(kind TEXT,id TEXT,phase TEXT," +
                    "at TEXT,PRIMARY KEY(kind,id,phase))");
        }
        @Override public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {}
    }
}
