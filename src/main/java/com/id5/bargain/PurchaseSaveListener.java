/*
 * Holds fourteen values fixed when the listener is built and, on each click, passes them unchanged
 * with the clicked View to MainActivity's onPurchaseSaveClicked. There is no other state, so every
 * click of the same view sends the same captured objects.
 */
package com.id5.bargain;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;

public final class PurchaseSaveListener implements View.OnClickListener {
    public final MainActivity activity;
    public final String id;
    public final String listingId;
    public final JSONObject base;
    public final EditText skin;
    public final EditText boughtAt;
    public final EditText boughtPrice;
    public final EditText soldAt;
    public final EditText soldPrice;
    public final EditText profit;
    public final EditText minutes;
    public final EditText note;
    public final DataModel.Item item;
    public final AlertDialog dialog;

    /**
     * The arguments are stored in the order of the fields, and onClick passes them on in that
     * order. The eight EditText values have one type, so a wrong order still compiles and sends
     * one field's input where another is expected.
     */
    public PurchaseSaveListener(MainActivity activity, String id, String listingId, JSONObject base, EditText skin, EditText boughtAt, EditText boughtPrice, EditText soldAt, EditText soldPrice, EditText profit, EditText minutes, EditText note, DataModel.Item item, AlertDialog dialog) {
        this.activity = activity;
        this.id = id;
        this.listingId = listingId;
        this.base = base;
        this.skin = skin;
        this.boughtAt = boughtAt;
        this.boughtPrice = boughtPrice;
        this.soldAt = soldAt;
        this.soldPrice = soldPrice;
        this.profit = profit;
        this.minutes = minutes;
        this.note = note;
        this.item = item;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        // The View is added as the last argument, after the captured AlertDialog.
        this.activity.onPurchaseSaveClicked(this.id, this.listingId, this.base, this.skin, this.boughtAt, this.boughtPrice, this.soldAt, this.soldPrice, this.profit, this.minutes, this.note, this.item, this.dialog, view);
    }
}
