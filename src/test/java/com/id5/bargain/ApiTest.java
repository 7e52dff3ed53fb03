/*
 * Checks Api's argument checks and its handling of failed answers against a StubServer. One test
 * checks that bad arguments throw IllegalArgumentException while the policy on the stub stays as
 * it was. The other test maps non-200 answers to HttpFailure with their status and an unknown
 * token to PairingRequired, and refuses an oversized response.
 */
package com.id5.bargain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    final Context context = RuntimeEnvironment.getApplication();

    interface Call {
        void run() throws Exception;
    }

    /**
     * Returns the exception the call throws; a call that completes normally fails the test
     * instead.
     */
    static Exception failure(Call call) {
        try {
            call.run();
        } catch (Exception failed) {
            return failed;
        }
        throw new AssertionError("no failure");
    }

    @Test
    public void refusesBadArgumentsBeforeAnyRequest() throws Exception {
        // Pairing first means a refusal can only come from the argument checks, not from a missing
        // pairing.
        Api.pair(context, StubServer.start().code);
        // Each value sits just past a limit: an 11-digit code and one with a letter, a blank or
        // 121-character name, discount 100 or NaN, interval 19 or 1441, profit 100001, a blank or
        // 201-character favorite.
        Call[] refused = {
            () -> Api.pair(context, "12345678901"),
            () -> Api.pair(context, "12345678901a"),
            () -> Api.priceHistory(context, "   "),
            () -> Api.priceHistory(context, "x".repeat(121)),
            () -> Api.saveSettings(context, null, null),
            () -> Api.saveDiscount(context, 100),
            () -> Api.saveDiscount(context, Double.NaN),
            () -> Api.saveInterval(context, 19),
            () -> Api.saveInterval(context, 1441),
            () -> Api.saveProfit(context, 100001),
            () -> Api.setFavorite(context, " ", true),
            () -> Api.setFavorite(context, "x".repeat(201), true),
        };
        for (Call call : refused) assertEquals(IllegalArgumentException.class, failure(call).getClass());
        // The discount still reads 7.0, so none of the refused calls changed the policy.
        assertEquals(7.0, Api.state(context).getJSONObject("policy").getDouble("discount_percent"), 0);
    }

    @Test
    public void answersOtherThan200BecomeFailuresAndAnOversizedBodyIsRefused() throws Exception {
        StubServer stub = StubServer.start();
        // Picking whichever of two codes differs from the stub's code makes sure the wrong code
        // never matches it.
        assertEquals(403, ((Api.HttpFailure) failure(() -> Api.pair(context, "000000000000".equals(stub.code)
                ? "111111111111" : "000000000000"))).status);
        assertFalse(Api.isPaired(context));
        Api.prefs(context).edit().putString("token", "f".repeat(48)).commit();
        // An unknown 48-character token in the prefs makes state fail with PairingRequired instead
        // of a plain HTTP failure.
        assertEquals(Api.PairingRequired.class, failure(() -> Api.state(context)).getClass());

        Api.pair(context, stub.code);
        assertEquals(404, ((Api.HttpFailure) failure(() -> Api.wardrobe(context, "none"))).status);
        JSONObject big = new JSONObject().put("id", "oversized").put("note", "x".repeat(12_000_000));
        // The 12,000,000-character note makes the answer to this save too large, and Api refuses
        // it.
        Exception tooLarge = failure(() -> Api.savePurchase(context, big));
        assertEquals(IOException.class, tooLarge.getClass());
        assertEquals("Response too large", tooLarge.getMessage());
        // The same object with an empty note saves normally, so the size alone caused the failure.
        Api.savePurchase(context, big.put("note", ""));
    }
}
