/*
 * Drives MainActivity and AlertService under Robolectric against a StubServer paired at the start
 * of each test. Notifications are found by title prefix through the shadow NotificationManager,
 * and delivery counts are read back from the stub's state. The first test checks that a receiver
 * test posts a notification whose tap the stub counts only once. The second checks that tapping a
 * hits notification opens that listing with all card images loaded, and that going back returns to
 * settings.
 */
package com.id5.bargain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
    /** The notification posted whose title starts so, or null. */
    static Notification posted(NotificationManager manager, String title) {
        // Returns the first match in the shadow's list, so with two posts sharing a prefix the
        // earlier one wins.
        for (Notification posted : shadowOf(manager).getAllNotifications()) {
            if (posted.extras.getString(Notification.EXTRA_TITLE).startsWith(title)) return posted;
        }
        return null;
    }

    /** How many receipts of the receiver probe in that phase reached the stub. */
    static int probes(MainActivity activity, String phase) {
        try {
            // Follows notification_delivery, then by_kind, then probe, then the phase in the
            // stub's state; a missing probe entry or phase both give 0.
            JSONObject kinds = Api.state(activity).getJSONObject("notification_delivery")
                    .getJSONObject("by_kind");
            return kinds.has("probe") ? kinds.getJSONObject("probe").optInt(phase) : 0;
        } catch (Exception failed) {
            // Wrapping the checked failure lets this be called inside a waitFor lambda, and a
            // broken state fails the test outright.
            throw new AssertionError(failed);
        }
    }

    @Test
    public void aReceiverTestComesBackAsANotificationWhoseTapCountsOnce() throws Exception {
        Api.pair(RuntimeEnvironment.getApplication(), StubServer.start().code);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals(AlertService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        ServiceController<AlertService> service = Robolectric.buildService(AlertService.class).create().startCommand(0, 1);
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        Ui.waitFor(() -> Ui.withText(activity, "设置") != null);
        // Baselines are taken first so the later checks count only the receipts caused by this
        // test.
        int posted = probes(activity, "posted"), clicked = probes(activity, "clicked");

        Ui.click(activity, "设置");
        Ui.click(activity, "测试通知");
        Ui.waitFor(() -> posted(manager, "测试通知") != null && Ui.withText(activity, "测试通知已发出") != null);
        Ui.waitFor(() -> probes(activity, "posted") == posted + 1);

        Intent tap = shadowOf(posted(manager, "测试通知").contentIntent).getSavedIntent();
        // Delivering the same tap intent twice checks that a repeated tap is not recorded a second
        // time.
        controller.newIntent(tap);
        controller.newIntent(tap);
        Ui.waitFor(() -> probes(activity, "clicked") == clicked + 1);
        // The wait only proves one click arrived; the pause gives a second, late receipt time to
        // show up before the count is checked again.
        Thread.sleep(300);
        assertEquals(clicked + 1, probes(activity, "clicked"));
        service.destroy();
    }

    @Test
    public void tappingAHitsNotificationShowsThatListing() throws Exception {
        Api.pair(RuntimeEnvironment.getApplication(), StubServer.start().code);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ServiceController<AlertService> service = Robolectric.buildService(AlertService.class).create().startCommand(0, 1);
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        Ui.waitFor(() -> posted(manager, "发现低价：") != null && Ui.withText(activity, "设置") != null);

        Notification hit = posted(manager, "发现低价：");
        controller.newIntent(shadowOf(hit.contentIntent).getSavedIntent());
        // The wait holds until the listing screen is up, its loading text is gone and every
        // ImageView has a drawable, so image loads cannot outlast the test.
        Ui.waitFor(() -> Ui.withText(activity, "记录购买") != null && Ui.withText(activity, "时装加载中…") == null
                && Ui.views(activity.getWindow().getDecorView(), ImageView.class).stream()
                .allMatch(card -> card.getDrawable() != null));
        // The prefix 发现低价： is five characters long, so substring(5) leaves the listing's name,
        // which the opened screen must show.
        assertNotNull(Ui.withText(activity, hit.extras.getString(Notification.EXTRA_TITLE).substring(5)));
        Ui.click(activity, "返回");
        assertNotNull(Ui.withText(activity, "设置"));
        service.destroy();
    }
}
