/*
 * Exercises the preset tab end to end through the real dialogs. Adding a preset checks each field
 * in turn; saved presets show in the list and can be run, edited and deleted from their rows. They
 * are mirrored as JSON files in the backup folder and come back in a fresh activity. Other tests
 * cover importing backup files once all-files access is granted, the colour picker, the settings
 * dialog's defaults for the replace tab, and how older stored JSON is read. The helpers keep the
 * last opened dialog in a field, so field and save always act on it.
 */
package com.selvario.filereplacer;

import static com.selvario.filereplacer.Jobs.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import standin.StandIns;
import standin.StorageProviderStandIn;

@RunWith(RobolectricTestRunner.class)
public class PresetTest {

    /**
     * Activity under test; it is replaced when a test rebuilds it to check what was persisted.
     */
    private MainActivity a;
    /**
     * Dialog last opened through open; field and save act on it.
     */
    private AlertDialog dialog;

    private static void grantAllFilesAccess() {
        // Grants MANAGE_EXTERNAL_STORAGE through the shadow application; the backup folder stays
        // unauthorised and unsynced until this is done.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
    }

    private AlertDialog open(View button) {
        button.performClick();
        // The click only posts the dialog's show, so the looper is idled before the latest dialog
        // is fetched.
        Jobs.idle();
        return dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private void save() {
        // A failed check keeps the dialog open and shows a toast, so callers then look at
        // isShowing or the latest toast.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private EditText field(int id) {
        return dialog.findViewById(id);
    }

    private String list() {
        StringBuilder sb = new StringBuilder();
        ViewGroup box = a.findViewById(R.id.layoutPresetList);
        // The list alternates a title TextView and a row of action buttons for each preset, so
        // only even children are read. Each title holds two lines: the name, then the mode and
        // target.
        for (int i = 0; i < box.getChildCount(); i += 2) sb.append(((TextView) box.getChildAt(i)).getText()).append('\n');
        return sb.toString();
    }

    /** The action button with this label in the row of the preset at this index. */
    private Button action(int index, String label) {
        // Preset n's button row is child 2n+1; for example, index 1 is child 3.
        ViewGroup row = (ViewGroup) ((ViewGroup) a.findViewById(R.id.layoutPresetList)).getChildAt(index * 2 + 1);
        for (int i = 0; i < row.getChildCount(); i++) {
            if (label.equals(((Button) row.getChildAt(i)).getText().toString())) return (Button) row.getChildAt(i);
        }
        throw new AssertionError(label);
    }

    @Test
    public void presetsAreCheckedSavedEditedRunDeletedAndKept() throws Exception {
        // Granted before start so that presets are also written to the backup folder, which the
        // end of this test lists.
        grantAllFilesAccess();
        a = Jobs.start();
        a.findViewById(R.id.tvTabPreset).performClick();
        File target = Files.createTempDirectory("preset").toFile();
        File src = write(new File(StandIns.storage, "Download"), "a.txt", "new a");

        open(a.findViewById(R.id.btnAddPreset));
        // Checks run in this order: name, then sources and target, then colour. Each save here
        // fixes only the field the last toast named.
        save();
        assertTrue(dialog.isShowing());
        assertEquals("请填写预设名称", ShadowToast.getTextOfLatestToast());
        field(R.id.etPresetName).setText("SAF 预设");
        save();
        assertEquals("请选择源文件并设置目标", ShadowToast.getTextOfLatestToast());
        Jobs.pick(a, dialog.findViewById(R.id.btnPresetPickFiles), StorageProviderStandIn.documentUri(src));
        Jobs.pick(a, dialog.findViewById(R.id.btnPresetPickDir), StorageProviderStandIn.treeUri(target));
        // Five hex digits fail the #RRGGBB check; six pass and the dialog closes.
        field(R.id.etFloatColor).setText("#12345");
        save();
        assertEquals("颜色格式无效，应为 #RRGGBB", ShadowToast.getTextOfLatestToast());
        field(R.id.etFloatColor).setText("#123456");
        save();
        assertFalse(dialog.isShowing());

        open(a.findViewById(R.id.btnAddPreset));
        field(R.id.etPresetName).setText("Root 预设");
        ((RadioGroup) dialog.findViewById(R.id.rgPresetMode)).getChildAt(1).performClick();
        // Child 1 of the mode group selects Root, which takes a typed path instead of a picked
        // tree.
        field(R.id.etPresetTargetPath).setText(target.getPath());
        Jobs.pick(a, dialog.findViewById(R.id.btnPresetPickFiles), StorageProviderStandIn.documentUri(src));
        save();
        // The second line shows the tree Uri for a SAF preset and the plain path for a Root
        // preset.
        assertEquals("SAF 预设\nSAF · " + StorageProviderStandIn.treeUri(target) + "\nRoot 预设\nRoot · " + target + "\n", list());

        action(1, "运行").performClick();
        // Waits for both the new file and Replace being enabled again, so the run has finished and
        // written its log.
        Jobs.waitUntil(() -> new File(target, "a.txt").exists() && a.findViewById(R.id.btnReplace).isEnabled());
        assertTrue(((TextView) a.findViewById(R.id.tvLog)).getText().toString().contains("[新增成功] a.txt"));

        open(action(0, "编辑"));
        // The edit dialog is filled from the stored preset, colour included.
        assertEquals("#123456", field(R.id.etFloatColor).getText().toString());
        field(R.id.etPresetName).setText("SAF 改");
        save();
        action(1, "删除").performClick();
        // Renaming the SAF preset and deleting the Root one leave a single backup file under the
        // new name, so both actions update the folder rather than only add to it.
        assertArrayEquals(new String[]{"SAF 改.json"}, PresetBackup.backupDir().list());

        // A new activity reads the presets back from storage, which shows that the edit and the
        // delete were saved.
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("SAF 改\nSAF · " + StorageProviderStandIn.treeUri(target) + "\n", list());
    }

    @Test
    public void presetFolderAsksForAccessThenImportsWhatIsMissing() throws Exception {
        // Started without all-files access, so the backup files are not read yet.
        a = Jobs.start();
        File dir = PresetBackup.backupDir();
        write(dir, "导入.json", "{\"name\":\"导入\",\"mode\":1,\"targetPath\":\"/tmp/x\",\"sourceUris\":[\"file:///tmp/a\"]}");
        // This preset has no sourceUris, so the import must skip it.
        write(dir, "空.json", "{\"name\":\"空\",\"mode\":1,\"targetPath\":\"/tmp/x\"}");
        TextView folder = a.findViewById(R.id.tvPresetDir);
        assertTrue(folder.getText().toString().endsWith("（未授权，点击授权）"));

        folder.performClick();
        Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, ask.getAction());
        // Access is granted before the result arrives and the result is RESULT_CANCELED, so the
        // app checks the permission itself rather than the result code.
        grantAllFilesAccess();
        shadowOf(a).receiveResult(ask, Activity.RESULT_CANCELED, null);

        // Only the preset that has sources is imported.
        assertEquals("导入\nRoot · /tmp/x\n", list());
        assertTrue(folder.getText().toString().endsWith("（已同步）"));
        // A second import finds nothing missing and returns 0.
        assertEquals(0, PresetBackup.importMissing(a));
    }

    @Test
    public void colourButtonWritesThePickedColourIntoItsField() throws Exception {
        a = Jobs.start();
        open(a.findViewById(R.id.btnAddPreset));
        AlertDialog preset = dialog;
        preset.findViewById(R.id.btnPickActiveColor).performClick();
        Jobs.idle();
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The picker's hex field is the second child of the first child of its content view.
        EditText hex = (EditText) ((ViewGroup) ((ViewGroup) shadowOf(picker).getView()).getChildAt(0)).getChildAt(1);
        // With the field empty, the picker opens on #FF9800.
        assertEquals("#FF9800", hex.getText().toString());
        hex.setText("#00aa11");
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.idle();
        // Lower-case input comes back upper-cased in the preset's field.
        assertEquals("#00AA11", ((EditText) preset.findViewById(R.id.etFloatActiveColor)).getText().toString());
    }

    @Test
    public void settingsAreSavedAndTheReplaceTabStartsWithThem() throws Exception {
        a = Jobs.start();
        a.findViewById(R.id.btnSettings).performClick();
        AlertDialog settings = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Form children by position: the mode group, the backup checkbox, the default target path,
        // and quick paths one per line.
        ViewGroup form = (ViewGroup) shadowOf(settings).getView();
        ((RadioGroup) form.getChildAt(0)).getChildAt(Engines.MODE_ROOT).performClick();
        ((CheckBox) form.getChildAt(1)).setChecked(false);
        ((EditText) form.getChildAt(2)).setText("/data/local/tmp");
        ((EditText) form.getChildAt(3)).setText("/sdcard/A\n\n/sdcard/B\n");
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.idle();

        // A fresh activity must take its first state from the saved settings.
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(((RadioButton) a.findViewById(R.id.rbModeRoot)).isChecked());
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutTargetPath).getVisibility());
        assertFalse(((CheckBox) a.findViewById(R.id.cbBackup)).isChecked());
        EditText path = a.findViewById(R.id.etTargetPath);
        assertEquals("/data/local/tmp", path.getText().toString());
        ViewGroup chips = a.findViewById(R.id.layoutQuickPaths);
        // The blank line and the trailing newline are dropped, so two quick-path chips remain.
        assertEquals(2, chips.getChildCount());
        // Tapping a chip copies its path into the target field.
        chips.getChildAt(1).performClick();
        assertEquals("/sdcard/B", path.getText().toString());
    }

    @Test
    public void storedPresetRules() throws Exception {
        StandIns.device();
        android.content.Context c = RuntimeEnvironment.getApplication();
        // Writes old-form JSON straight into the presets store. The first entry has useRoot
        // instead of mode and no name.
        c.getSharedPreferences("filereplacer_presets", 0).edit()
                .putString("presets", "[{\"useRoot\":true,\"sourceUris\":[\"u\"]},{\"name\":\"a/b\",\"sourceUris\":[\"u\"]}]").commit();
        List<PresetManager.Preset> stored = new PresetManager(c).loadAll();
        PresetManager.Preset legacy = stored.get(0);
        // A missing name becomes 预设 plus its 1-based position, and useRoot true maps to mode 1.
        assertEquals("预设1", legacy.name);
        assertEquals(1, legacy.mode);
        // Root mode needs a target path and is valid once it has one. Mode 0 is invalid again,
        // since no tree Uri is set here.
        assertFalse(legacy.isValid());
        legacy.targetPath = "/x";
        assertTrue(legacy.isValid());
        legacy.mode = 0;
        assertFalse(legacy.isValid());

        grantAllFilesAccess();
        // The slash in a/b is replaced, so the backup is the single file name a_b.json.
        PresetBackup.sync(c, stored);
        // Sorted through a TreeSet because File.list returns names in no set order.
        assertArrayEquals(new String[]{"a_b.json", "预设1.json"}, new java.util.TreeSet<>(java.util.Arrays.asList(
                PresetBackup.backupDir().list())).toArray());
    }
}
