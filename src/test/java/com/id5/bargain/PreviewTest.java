/*
 * Runs the preview build end to end against the stub server without pairing. The home list still
 * fills, and the summary line shows a dash for every count. Saving a lower discount threshold adds
 * a row. A listing that is followed and given a purchase is still under Follow and Purchases when
 * a second activity is started. The purchase dialog is confirmed with its prefilled values.
 */
package com.id5.bargain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.StubServer;

/** Runs in the preview build: surefire's preview execution starts it with id5.preview=true. */
@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
    /**
     * Waiting for the Settings label means callers only act once the home screen has drawn;
     * waitFor fails the test after its time limit instead of returning a half-built screen.
     */
    static MainActivity start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.waitFor(() -> Ui.withText(activity, "设置") != null);
        return activity;
    }

    @Test
    public void listsWhatPassesTheLocalThresholdsAndKeepsFavouritesAndPurchases() throws Exception {
        StubServer.start();
        // The test fails at once if the preview flag is off, so a run outside the preview build
        // can't pass by accident.
        assertTrue(BuildVariant.PUBLIC_PREVIEW);
        MainActivity activity = start();
        // Neither the pairing prompt nor any call to pair is made here, yet the list below is
        // filled.
        assertNull(Ui.withText(activity, "输入服务器给出的 12 位配对码"));
        assertNotNull(Ui.withText(activity, "最新 — · 今日 — · 前日 — · 服务器时间 —"));
        assertEquals(Arrays.asList(HomeTest.A, HomeTest.B, HomeTest.C, HomeTest.D), HomeTest.titles(activity));

        Ui.click(activity, "设置");
        // Lowering the threshold to 0.1 lets one more entry pass locally, so the list grows from
        // four rows to five and the fifth row's title equals the first.
        SettingsTest.save(activity, "折扣阈值（%）", "0.1");
        // Reading the list only after the saved value shows keeps it from being read before the
        // new threshold takes hold.
        Ui.waitFor(() -> Ui.withText(activity, "0.1") != null);
        Ui.click(activity, "返回");
        assertEquals(Arrays.asList(HomeTest.A, HomeTest.B, HomeTest.C, HomeTest.D, HomeTest.A),
                HomeTest.titles(activity));

        ((View) Ui.withText(activity, HomeTest.C).getParent()).performClick();
        // The tap above goes to the row's parent, which opens the listing. Follow is then pressed,
        // and the wait lasts until its button reads Unfollow, so the follow has been applied
        // before the purchase is recorded.
        Ui.click(activity, "关注");
        Ui.waitFor(() -> Ui.withText(activity, "取消关注") != null);
        Ui.click(activity, "记录购买");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Idling the main looper runs the dialog's pending work before its positive button is
        // taken and pressed.
        shadowOf(Looper.getMainLooper()).idle();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.waitFor(() -> !dialog.isShowing());

        // A fresh activity must find both the follow and the purchase, so they are kept by the app
        // rather than by the first activity's views.
        MainActivity restarted = start();
        Ui.click(restarted, "关注");
        // The follow tab lists only the one followed listing.
        assertEquals(Collections.singletonList(HomeTest.C), HomeTest.titles(restarted));
        Ui.click(restarted, "返回");
        Ui.click(restarted, "购买");
        // The Purchases tab loads in the background, so its rows are only checked once the loading
        // text is gone.
        Ui.waitFor(() -> Ui.withText(restarted, "加载中…") == null);
        assertNotNull(Ui.withText(restarted, HomeTest.C));
    }
}
