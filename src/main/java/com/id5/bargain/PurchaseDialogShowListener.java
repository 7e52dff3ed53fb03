/*
 * Holds fifteen values fixed when the listener is built and, once the dialog is shown, passes them
 * all unchanged to MainActivity's onPurchaseDialogShown. The shown DialogInterface is added as the
 * last argument. There is no other state, so each instance belongs to the single dialog setup it
 * was built for.
 */
package com.id5.bargain;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.json.JSONObject;

/**
 * Implements DialogInterface.OnShowListener, so it runs when the dialog is shown and never on a
 * click.
 */
public final class PurchaseDialogShowListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final boolean editing;
    public final EditText soldAt;
    public final AlertDialog dialog;
    public final String id;
    public final String listingId;
    public final JSONObject base;
    public final EditText skin;
    public final EditText boughtAt;
    public final EditText boughtPrice;
    public final EditText soldPrice;
    public final EditText profit;
    public final EditText minutes;
    public final EditText note;
    public final DataModel.Item item;

    /**
     * The arguments are stored in the order of the fields, and onShow passes them on in that
     * order. Since eight of them are EditText values, changing the order here or in the handler's
     * signature swaps fields without any compile error.
     */
    public PurchaseDialogShowListener(MainActivity activity, boolean editing, EditText soldAt, AlertDialog dialog, String id, String listingId, JSONObject base, EditText skin, EditText boughtAt, EditText boughtPrice, EditText soldPrice, EditText profit, EditText minutes, EditText note, DataModel.Item item) {
        this.activity = activity;
        this.editing = editing;
        this.soldAt = soldAt;
        this.dialog = dialog;
        this.id = id;
        this.listingId = listingId;
        this.base = base;
        this.skin = skin;
        this.boughtAt = boughtAt;
        this.boughtPrice = boughtPrice;
        this.soldPrice = soldPrice;
        this.profit = profit;
        this.minutes = minutes;
        this.note = note;
        this.item = item;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // Each field is read fresh on every call but is final, so repeated shows of the same
        // dialog pass the same objects.
        this.activity.onPurchaseDialogShown(this.editing, this.soldAt, this.dialog, this.id, this.listingId, this.base, this.skin, this.boughtAt, this.boughtPrice, this.soldPrice, this.profit, this.minutes, this.note, this.item, dialogInterface);
    }
}
