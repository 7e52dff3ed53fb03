/*
 * Saves policy values through the settings screen and checks their effects. A higher discount
 * threshold leaves fewer rows on the home list. A value the server refuses shows an error and
 * leaves the stored policy as it was. Unpairing while a refresh is still pending ends on the
 * pairing screen.
 */
package com.id5.bargain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Each setting is taken to be laid out as a label followed, in the same parent, by a view
     * holding its text field and Save button; save fills the first field and presses the first
     * button there, so it breaks if that order changes.
     */
    static void save(MainActivity activity, String label, String value) {
        ViewGroup screen = (ViewGroup) Ui.withText(activity, label).getParent();
        View fields = screen.getChildAt(screen.indexOfChild(Ui.withText(activity, label)) + 1);
        Ui.views(fields, EditText.class).get(0).setText(value);
        Ui.views(fields, Button.class).get(0).performClick();
    }

    @Test
    public void aHigherDiscountShowsFewerListingsARefusedValueIsShownAndUnpairingEnds() throws Exception {
        MainActivity activity = Ui.paired();
        Ui.waitFor(() -> HomeTest.titles(activity).size() == 4);
        Ui.click(activity, "设置");
        // The last-collection line is expected to use the scan's finished time as Api.state
        // returns it, formatted by DataModel, followed by the scan state.
        assertNotNull(Ui.withText(activity, "最近采集 " + DataModel.formatHealthTime(
                DataModel.millisOrNull(Api.state(activity).getJSONObject("scan").get("finished_at"))) + " ok"));

        save(activity, "折扣阈值（%）", "15");
        Ui.waitFor(() -> Ui.withText(activity, "15.0") != null);
        Ui.click(activity, "返回");
        // At 15% only two of the four rows pass.
        assertEquals(Arrays.asList(HomeTest.B, HomeTest.D), HomeTest.titles(activity));

        Ui.click(activity, "设置");
        // The stub refuses any discount at or above 100, so the error text shows and the policy
        // read back still holds 15.
        save(activity, "折扣阈值（%）", "100");
        Ui.waitFor(() -> Ui.withText(activity, "折扣阈值（%）不在允许范围内") != null);
        assertEquals(15.0, Api.state(activity).getJSONObject("policy").getDouble("discount_percent"), 0);

        save(activity, "折扣阈值（%）", "7");
        Ui.waitFor(() -> Ui.withText(activity, "7.0") != null);
        // A refresh whose answer is still on its way when the user unpairs leaves the pairing screen.
        activity.refresh();
        while (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(10);
        // The loop above spins until the main looper has work queued, so this click lands while
        // the refresh's answer is waiting to be delivered.
        Ui.click(activity, "取消配对");
        shadowOf(Looper.getMainLooper()).idle();
        // After the pending answer runs, the app must still be unpaired and back on the pairing
        // prompt.
        assertFalse(Api.isPaired(activity));
        assertNotNull(Ui.withText(activity, "输入服务器给出的 12 位配对码"));
    }
}
