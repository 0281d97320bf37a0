/*
 * Runs MainActivity.onPresetDialogShown when the preset dialog appears. It passes the activity,
 * the concrete AlertDialog and its four text fields, all captured at construction, plus the
 * DialogInterface reported at show time.
 */
package com.selvario.filereplacer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

public final class MainActivity$$ExternalSyntheticLambda27 implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final EditText name;
    public final EditText targetPath;
    public final EditText floatText;
    public final EditText floatColor;
    public final EditText activeColor;

    public MainActivity$$ExternalSyntheticLambda27(MainActivity activity, AlertDialog dialog, EditText name, EditText targetPath, EditText floatText, EditText floatColor, EditText activeColor) {
        this.activity = activity;
        this.dialog = dialog;
        this.name = name;
        this.targetPath = targetPath;
        this.floatText = floatText;
        this.floatColor = floatColor;
        this.activeColor = activeColor;
    }

    @Override
    public final void onShow(DialogInterface shown) {
        MainActivity.onPresetDialogShown(this.activity, this.dialog, this.name, this.targetPath, this.floatText, this.floatColor, this.activeColor, shown);
    }
}
