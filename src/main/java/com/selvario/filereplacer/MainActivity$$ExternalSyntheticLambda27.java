package com.selvario.filereplacer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Show listener holding the activity, the dialog and five text fields. It runs once the dialog is
 * on screen, not when it is built.
 */
public final class MainActivity$$ExternalSyntheticLambda27 implements DialogInterface.OnShowListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ AlertDialog f$1;
    public final /* synthetic */ EditText f$2;
    public final /* synthetic */ EditText f$3;
    public final /* synthetic */ EditText f$4;
    public final /* synthetic */ EditText f$5;
    public final /* synthetic */ EditText f$6;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda27(MainActivity mainActivity, AlertDialog alertDialog, EditText editText, EditText editText2, EditText editText3, EditText editText4, EditText editText5) {
        this.f$0 = mainActivity;
        this.f$1 = alertDialog;
        this.f$2 = editText;
        this.f$3 = editText2;
        this.f$4 = editText3;
        this.f$5 = editText4;
        this.f$6 = editText5;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // Passes the captured values in constructor order, then the shown dialog, to one static
        // MainActivity method.
        MainActivity.$r8$lambda$WjCUpuUiwunk2MQRvSFrn41_nS4(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, dialogInterface);
    }
}
