/*
 * The alert service: a foreground service that MainActivity starts while the app is paired. On a
 * thread of its own it asks Api.events for what is newer than the stored cursors, posts each new
 * listing hit, reminder, purchase reminder and receiver probe through NotificationReceipts on its
 * kind's channel, stores the cursors that come back and flushes the receipts. It stops on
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

    /** Posts every new item of the answer, then stores the cursors that it gives. */
    private void post(JSONObject events) throws Exception {
        JSONArray hits = events.optJSONArray("items");
        for (int i = 0; hits != null && i < hits.length(); i++) {
            JSONObject raw = hits.getJSONObject(i);
            DataModel.Item item = DataModel.parseItem(raw);
            String id = raw.getString("event_id");
            NotificationReceipts.post(this, "新发现", "发现低价：" + DataModel.skinNames(item),
                    item.platform + " · " + HomeSort.displayValue(item, 1) + " · 较 7 日最低 "
                            + HomeSort.displayValue(item, 2), "hit", id, "hit", id.hashCode());
        }
        JSONArray reminders = events.optJSONArray("reminders");
        for (int i = 0; reminders != null && i < reminders.length(); i++) {
            JSONObject raw = reminders.getJSONObject(i);
            DataModel.Item item = DataModel.parseItem(raw);
            String id = raw.getString("reminder_id");
            NotificationReceipts.post(this, "公示提醒", "关注的商品公示结束：" + DataModel.skinNames(item),
                    "公示结束 " + DataModel.formatDateTime(item.publicityEndMillis), "reminder", id,
                    "reminder", id.hashCode());
        }
        JSONArray purchases = events.optJSONArray("purchase_reminders");
        for (int i = 0; purchases != null && i < purchases.length(); i++) {
            JSONObject record = purchases.getJSONObject(i);
            String id = record.getString("reminder_id");
            NotificationReceipts.post(this, "转售提醒", "可以转售：" + record.optString("skin"),
                    "转售日 " + DataModel.formatHealthTime(DataModel.millisOrNull(record.opt("resale_due_at"))),
                    "purchase", id, "purchase", id.hashCode());
        }
        JSONArray probes = events.optJSONArray("probes");
        for (int i = 0; probes != null && i < probes.length(); i++) {
            String id = probes.getJSONObject(i).getString("probe_id");
            NotificationReceipts.post(this, "接收测试", "测试通知", "手机收到了服务器的测试通知",
                    "probe", id, "probe", id.hashCode());
        }
        SharedPreferences.Editor cursors = Api.prefs(this).edit();
        for (String key : CURSORS) cursors.putLong(key, events.optLong(key, Api.prefs(this).getLong(key, 0)));
        cursors.putString("last_receiver_probe", events.optString("last_receiver_probe",
                Api.prefs(this).getString("last_receiver_probe", "")));
        cursors.commit();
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
