/*
 * Holds fifteen values fixed when the listener is built and, once the dialog is shown, passes them
 * all unchanged to MainActivity's editPurchase handler numbered 29. The shown DialogInterface is
 * added as the last argument. There is no other state, so each instance belongs to the single
 * dialog setup it was built for.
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
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda22 implements DialogInterface.OnShowListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ boolean f$1;
    public final /* synthetic */ EditText f$2;
    public final /* synthetic */ AlertDialog f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ String f$5;
    public final /* synthetic */ JSONObject f$6;
    public final /* synthetic */ EditText f$7;
    public final /* synthetic */ EditText f$8;
    public final /* synthetic */ EditText f$9;
    public final /* synthetic */ EditText f$10;
    public final /* synthetic */ EditText f$11;
    public final /* synthetic */ EditText f$12;
    public final /* synthetic */ EditText f$13;
    public final /* synthetic */ DataModel.Item f$14;

    /**
     * The arguments are stored in the same order as fields f$0 to f$14, and onShow passes them on
     * in that order. Since eight of them are EditText values, changing the order here or in the
     * handler's signature swaps fields without any compile error.
     */
    public /* synthetic */ MainActivity$$ExternalSyntheticLambda22(MainActivity mainActivity, boolean flag, EditText editText, AlertDialog alertDialog, String str, String str2, JSONObject jSONObject, EditText editText2, EditText editText3, EditText editText4, EditText editText5, EditText editText6, EditText editText7, EditText editText8, DataModel.Item item) {
        this.f$0 = mainActivity;
        this.f$1 = flag;
        this.f$2 = editText;
        this.f$3 = alertDialog;
        this.f$4 = str;
        this.f$5 = str2;
        this.f$6 = jSONObject;
        this.f$7 = editText2;
        this.f$8 = editText3;
        this.f$9 = editText4;
        this.f$10 = editText5;
        this.f$11 = editText6;
        this.f$12 = editText7;
        this.f$13 = editText8;
        this.f$14 = item;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // Each field is read fresh on every call but is final, so repeated shows of the same
        // dialog pass the same objects.
        this.f$0._lambda$editPurchase$29$com_id5_bargain_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, this.f$13, this.f$14, dialogInterface);
    }
}
