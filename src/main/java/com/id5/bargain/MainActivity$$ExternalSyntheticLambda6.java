/*
 * Holds fourteen values fixed when the listener is built and, on each click, passes them unchanged
 * with the clicked View to MainActivity's editPurchase handler numbered 28. There is no other
 * state, so every click of the same view sends the same captured objects.
 */
package com.id5.bargain;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda6 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ JSONObject f$3;
    public final /* synthetic */ EditText f$4;
    public final /* synthetic */ EditText f$5;
    public final /* synthetic */ EditText f$6;
    public final /* synthetic */ EditText f$7;
    public final /* synthetic */ EditText f$8;
    public final /* synthetic */ EditText f$9;
    public final /* synthetic */ EditText f$10;
    public final /* synthetic */ EditText f$11;
    public final /* synthetic */ DataModel.Item f$12;
    public final /* synthetic */ AlertDialog f$13;

    /**
     * The arguments are stored in the same order as fields f$0 to f$13, and onClick passes them on
     * in that order. The eight EditText values have one type, so a wrong order still compiles and
     * sends one field's input where another is expected.
     */
    public /* synthetic */ MainActivity$$ExternalSyntheticLambda6(MainActivity mainActivity, String str, String str2, JSONObject jSONObject, EditText editText, EditText editText2, EditText editText3, EditText editText4, EditText editText5, EditText editText6, EditText editText7, EditText editText8, DataModel.Item item, AlertDialog alertDialog) {
        this.f$0 = mainActivity;
        this.f$1 = str;
        this.f$2 = str2;
        this.f$3 = jSONObject;
        this.f$4 = editText;
        this.f$5 = editText2;
        this.f$6 = editText3;
        this.f$7 = editText4;
        this.f$8 = editText5;
        this.f$9 = editText6;
        this.f$10 = editText7;
        this.f$11 = editText8;
        this.f$12 = item;
        this.f$13 = alertDialog;
    }

    @Override
    public final void onClick(View view) {
        // The View is added as the last argument, after the captured AlertDialog.
        this.f$0._lambda$editPurchase$28$com_id5_bargain_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, this.f$13, view);
    }
}
