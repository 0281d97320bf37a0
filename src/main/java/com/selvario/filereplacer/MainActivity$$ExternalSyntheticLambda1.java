/*
 * Adapts a dialog button click into a call to MainActivity.onSettingsOk. It forwards the activity
 * and the four settings widgets captured at construction, then the dialog and the index of the
 * clicked button.
 */
package com.selvario.filereplacer;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

public final class MainActivity$$ExternalSyntheticLambda1 implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final CheckBox backup;
    public final EditText path;
    public final EditText quickPaths;
    public final RadioGroup modeGroup;

    public MainActivity$$ExternalSyntheticLambda1(MainActivity activity, CheckBox backup, EditText path, EditText quickPaths, RadioGroup modeGroup) {
        this.activity = activity;
        this.backup = backup;
        this.path = path;
        this.quickPaths = quickPaths;
        this.modeGroup = modeGroup;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The captured widgets go first, in constructor order, then the click arguments unchanged,
        // so reordering the fields here changes which widget each parameter receives.
        MainActivity.onSettingsOk(this.activity, this.backup, this.path, this.quickPaths, this.modeGroup, dialog, which);
    }
}
