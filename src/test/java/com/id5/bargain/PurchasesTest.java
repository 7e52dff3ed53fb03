/*
 * Records a purchase from a listing's detail screen, then reopens it from the Purchases tab to add
 * a sale. A sale dated before the buy is refused inside the dialog. A valid sale shows its profit
 * and time held. A listing without a price leaves the price field empty in a new purchase dialog.
 */
package com.id5.bargain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {
    /** The dialog's eight fields: skin, bought at, bought price, sold at, sold price, profit, minutes, note. */
    static List<EditText> fields(AlertDialog dialog) {
        return Ui.views(dialog.getWindow().getDecorView(), EditText.class);
    }

    @Test
    public void recordsAPurchaseThenAddsItsSale() throws Exception {
        MainActivity activity = Ui.paired();
        Ui.waitFor(() -> Ui.withText(activity, HomeTest.D) != null);
        ((View) Ui.withText(activity, HomeTest.D).getParent()).performClick();
        Ui.click(activity, "记录购买");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog opens prefilled with the listing's title as the skin and its price in yuan
        // with two decimals.
        assertEquals(HomeTest.D, fields(dialog).get(0).getText().toString());
        assertEquals("43.00", fields(dialog).get(2).getText().toString());
        // A buy time is set here so that the later sale times have something to be compared
        // against.
        fields(dialog).get(1).setText("2026-12-01 10:00");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.waitFor(() -> !dialog.isShowing());

        Ui.click(activity, "返回");
        Ui.click(activity, "购买");
        Ui.waitFor(() -> Ui.withText(activity, "加载中…") == null);
        // With no sale yet the profit is unknown and shown as "--", while the time held is already
        // counted.
        assertTrue(Ui.views(activity.getWindow().getDecorView(), TextView.class).stream()
                .anyMatch(v -> v.getText().toString().startsWith("利润 -- · 持有 ")));
        ((View) Ui.withText(activity, HomeTest.D).getParent()).performClick();
        AlertDialog edit = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        // Reopening the record must bring back the bought time that was saved.
        assertEquals("2026-12-01 10:00", fields(edit).get(1).getText().toString());
        fields(edit).get(3).setText("2026-11-30 10:00");
        fields(edit).get(4).setText("60");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The order of the two times is checked in the dialog itself: the error lands on the
        // sold-at field and the dialog stays open, so nothing is sent.
        assertEquals("卖出时间早于买入时间", fields(edit).get(3).getError().toString());
        assertTrue(edit.isShowing());

        // Selling at 60 after buying at 43 gives +¥17.00, and the held time of 2 days, 6 hours and
        // 30 minutes is shown without its minutes.
        fields(edit).get(3).setText("2026-12-03 16:30");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.waitFor(() -> Ui.withText(activity, "利润 +¥17.00 · 持有 2 天 6 小时") != null);
        assertTrue(!edit.isShowing());

        // A listing without a price leaves the bought price for the user to fill in.
        activity.editPurchase(null, DataModel.parseItem(new JSONObject().put("listing_id", "12:x")));
        shadowOf(Looper.getMainLooper()).idle();
        // With no price on the listing the bought-price field stays empty rather than showing a
        // zero.
        assertEquals("", fields((AlertDialog) ShadowAlertDialog.getLatestDialog()).get(2).getText().toString());
    }
}
