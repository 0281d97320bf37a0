package com.selvario.filereplacer;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

/**
 * Dialog click listener holding the activity, a checkbox, two text fields and a radio group, all
 * captured when it is built.
 */
public final class MainActivity$$ExternalSyntheticLambda1 implements DialogInterface.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ CheckBox f$1;
    public final /* synthetic */ EditText f$2;
    public final /* synthetic */ EditText f$3;
    public final /* synthetic */ RadioGroup f$4;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda1(MainActivity mainActivity, CheckBox checkBox, EditText editText, EditText editText2, RadioGroup radioGroup) {
        this.f$0 = mainActivity;
        this.f$1 = checkBox;
        this.f$2 = editText;
        this.f$3 = editText2;
        this.f$4 = radioGroup;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Forwards the captured values in constructor order, then the dialog and the clicked
        // button index, to one static MainActivity method.
        MainActivity.$r8$lambda$jQoxBMGDjge_ye300ijMH7xcaJE(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, dialogInterface, i);
    }
}
