/*
 * Checks NotificationReceipts, which records notification events as kind, id and phase rows in an
 * outbox table of notification-receipts.db. add() stores a repeated row once, and flush() keeps
 * every row until the app is paired, then deletes the rows the server acknowledged. post() gives
 * each notification a tap intent carrying a nonce, and clicked() records one click only for the
 * latest nonce.
 */
package com.id5.bargain;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationReceiptsTest {
    final Context context = RuntimeEnvironment.getApplication();

    /** The outbox rows, as kind:id:phase. */
    List<String> outbox() {
        List<String> rows = new ArrayList<>();
        try (SQLiteDatabase database = SQLiteDatabase.openDatabase(
                context.getDatabasePath("notification-receipts.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = database.rawQuery("SELECT kind,id,phase FROM outbox ORDER BY kind,id,phase", null)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0) + ":" + cursor.getString(1) + ":" + cursor.getString(2));
            }
        }
        return rows;
    }

    /**
     * The shadow returns the intent saved inside the notification's PendingIntent.
     */
    Intent tapOf(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void aRepeatIsKeptOnceAndFlushDeletesOnlyWhatWasAcknowledged() throws Exception {
        NotificationReceipts.add(context, "hit", "1", "posted");
        // Repeating the same posted row leaves one row, while another phase for the same id is a
        // separate row.
        NotificationReceipts.add(context, "hit", "1", "posted");
        NotificationReceipts.add(context, "hit", "1", "dismissed");
        // Before pairing, flush removes nothing.
        NotificationReceipts.flush(context);
        assertEquals(List.of("hit:1:dismissed", "hit:1:posted"), outbox());

        // After pairing with the stub, flush deletes the posted row but leaves the dismissed one.
        Api.pair(context, StubServer.start().code);
        NotificationReceipts.flush(context);
        assertEquals(List.of("hit:1:dismissed"), outbox());
    }

    @Test
    public void onlyTheLatestNonceCountsOnceAndABlockedPostIsRecorded() {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The notification is fetched below by tag "probe" and id 1.
        NotificationReceipts.post(context, "c", "t", "x", "probe", "p", "probe", 1);
        Intent tap = tapOf(shadowOf(manager).getNotification("probe", 1));
        // An intent with a nonce other than the latest one records no click.
        NotificationReceipts.clicked(context, new Intent(tap).putExtra("receipt_nonce", "forged"));
        assertEquals(List.of("probe:p:posted"), outbox());
        Intent again = new Intent(tap);
        // The real tap records one click, and a copy carrying the same nonce adds nothing.
        NotificationReceipts.clicked(context, tap);
        NotificationReceipts.clicked(context, again);
        assertEquals(List.of("probe:p:clicked", "probe:p:posted"), outbox());

        // With notifications disabled the post is recorded with phase "blocked" instead.
        shadowOf(manager).setNotificationsEnabled(false);
        NotificationReceipts.post(context, "c", "t", "x", "hit", "9", "hit", 2);
        assertEquals(List.of("hit:9:blocked", "probe:p:clicked", "probe:p:posted"), outbox());
    }
}
