/*
 * The alert service: a foreground service that MainActivity starts while the app is paired. On a
 * thread of its own it asks Api.events for what is newer than the stored cursors, posts each new
 * listing hit, reminder, purchase reminder and receiver probe through NotificationReceipts on its
 * kind's channel (a hit's and a reminder's receipt named by its listing, so that a tap opens it),
 * stores the cursors that come back and flushes the receipts. It stops on
 * Api.PairingRequired and once the app is unpaired; other failures wait and try again. builder
 * makes every notification the app posts: a small icon from R, the given title and text,
 * auto-cancel, on a channel that is created before anything is posted.
 */
package com.id5.bargain;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AlertService extends Service {
    private static final String[] CURSORS = {"cursor", "reminder_cursor", "purchase_reminder_cursor"};
    private volatile boolean stopped;
    private Thread worker;

    static Notification.Builder builder(Context context, String channel, String title, String text) {
        context.getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_DEFAULT));
        return new Notification.Builder(context, channel)
                .setSmallIcon(R.drawable.ic_launcher_monochrome)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(1, builder(this, "后台接收", "白菜捡漏", "正在接收提醒").build());
        if (worker == null) {
            worker = new Thread(this::poll, "id5-alerts");
            worker.start();
        }
        return START_STICKY;
    }

    private void poll() {
        while (!stopped && Api.isPaired(this)) {
            try {
                JSONObject events = Api.events(this, Api.prefs(this).getLong("cursor", 0));
                // A poll that comes back after the service stopped posts nothing.
                if (stopped) break;
                post(events);
                NotificationReceipts.flush(this);
            } catch (Api.PairingRequired unpaired) {
                break;
            } catch (Exception failed) {
                try {
                    Thread.sleep(30_000);
                } catch (InterruptedException interrupted) {
                    break;
                }
            }
        }
        stopSelf();
    }

    /** A notification's title and text for one new entry of the answer. */
    interface Notice {
        String[] of(JSONObject entry) throws Exception;
    }

    /** Posts every new item of the answer, then stores the cursors that it gives. */
    private void post(JSONObject events) throws Exception {
        post(events.optJSONArray("items"), "listing_id", "新发现", "hit", raw -> {
            DataModel.Item item = DataModel.parseItem(raw);
            return new String[]{"发现低价：" + DataModel.skinNames(item), item.platform + " · "
                    + HomeSort.displayValue(item, 1) + " · 较 7 日最低 " + HomeSort.displayValue(item, 2)};
        });
        post(events.optJSONArray("reminders"), "listing_id", "公示提醒", "reminder", raw -> {
            DataModel.Item item = DataModel.parseItem(raw);
            return new String[]{"关注的商品公示结束：" + DataModel.skinNames(item),
                    "公示结束 " + DataModel.formatDateTime(item.publicityEndMillis)};
        });
        post(events.optJSONArray("purchase_reminders"), "reminder_id", "转售提醒", "purchase",
                record -> new String[]{"可以转售：" + record.optString("skin"), "转售日 "
                        + DataModel.formatHealthTime(DataModel.millisOrNull(record.opt("resale_due_at")))});
        post(events.optJSONArray("probes"), "probe_id", "接收测试", "probe",
                probe -> new String[]{"测试通知", "手机收到了服务器的测试通知"});
        SharedPreferences.Editor cursors = Api.prefs(this).edit();
        for (String key : CURSORS) {
            cursors.putLong(key, events.optLong(key, Api.prefs(this).getLong(key, 0)));
        }
        cursors.putString("last_receiver_probe", events.optString("last_receiver_probe",
                Api.prefs(this).getString("last_receiver_probe", "")));
        cursors.commit();
    }

    /** Posts each entry on the kind's channel, its receipt named by the kind and the entry's id. */
    private void post(JSONArray entries, String idKey, String channel, String kind, Notice notice)
            throws Exception {
        for (int i = 0; entries != null && i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            String id = entry.getString(idKey);
            String[] words = notice.of(entry);
            NotificationReceipts.post(this, channel, words[0], words[1], kind, id, kind, id.hashCode());
        }
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
