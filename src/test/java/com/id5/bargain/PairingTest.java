/*
 * Drives the pairing screen against the stub server: a code of the wrong length is refused on the
 * device, a wrong twelve-digit code is refused by the server, and the stub's own code pairs the
 * app and stores a token.
 */
package com.id5.bargain;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    @Test
    public void refusesABadCodeThenPairsWithThePrintedOne() throws Exception {
        StubServer stub = StubServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText code = Ui.views(activity.getWindow().getDecorView(), EditText.class).get(0);

        // Five digits fail the local length check before any request is sent.
        code.setText("12345");
        Ui.click(activity, "配对");
        Ui.waitFor(() -> Ui.withText(activity, "配对码应为 12 位数字") != null);

        // Whichever of the two twelve-digit strings differs from the stub's code is sent, so the
        // server answers 403 and the app stays unpaired.
        code.setText(stub.code.equals("000000000000") ? "111111111111" : "000000000000");
        Ui.click(activity, "配对");
        Ui.waitFor(() -> Ui.withText(activity, "配对失败：HTTP 403") != null);
        assertFalse(Api.isPaired(activity));

        code.setText(stub.code);
        Ui.click(activity, "配对");
        Ui.waitFor(() -> Api.isPaired(activity) && Ui.withText(activity, "设置") != null);
        // Pairing stores a token of at least 32 characters.
        assertTrue(Api.prefs(activity).getString("token", "").length() >= 32);
    }
}
