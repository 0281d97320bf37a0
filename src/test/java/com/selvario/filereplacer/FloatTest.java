package com.selvario.filereplacer;

import static com.selvario.filereplacer.Jobs.read;
import static com.selvario.filereplacer.Jobs.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;


@RunWith(RobolectricTestRunner.class)
public class FloatTest {

    private File target;

    /** A Root preset is stored; the app starts and the user taps its float action. */
    private MainActivity tapFloat() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        target = Files.createTempDirectory("float").toFile();
        PresetManager.Preset p = new PresetManager.Preset("浮标预设");
        p.mode = Engines.MODE_ROOT;
        p.targetPath = target.getPath();
        p.sourceUris.add(android.net.Uri.fromFile(write(Files.createTempDirectory("src").toFile(), "a.txt", "new a")).toString());
        p.floatText = "替换A";
        p.floatColor = "#2196F3";
        p.activeColor = "#FF9800";
        new PresetManager(app).add(p);
        MainActivity a = Jobs.start();
        ViewGroup row = (ViewGroup) ((ViewGroup) a.findViewById(R.id.layoutPresetList)).getChildAt(1);
        row.getChildAt(3).performClick();
        return a;
    }

    private static int colour(View v) {
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    @Test
    public void floatButtonShowsRunsThePresetAndReports() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        Intent started = shadowOf(tapFloat()).getNextStartedService();
        FloatService service = Robolectric.buildService(FloatService.class, started).create().startCommand(0, 1).get();
        ShadowWindowManagerImpl wm = Shadow.extract(service.getSystemService(WindowManager.class));
        Button b = (Button) wm.getViews().get(wm.getViews().size() - 1);
        assertEquals("替换A", b.getText().toString());
        assertEquals(0xFF2196F3, colour(b));

        b.performClick();
        assertEquals(0xFFFF9800, colour(b));
        Jobs.waitUntil(() -> colour(b) == 0xFF2196F3);
        assertEquals("new a", read(new File(target, "a.txt")));
        assertTrue(ShadowToast.getTextOfLatestToast(),
                ShadowToast.getTextOfLatestToast().endsWith("[完成] 成功 1（新增 1）  失败 0  跳过 0"));

        b.performLongClick();
        assertFalse(wm.getViews().contains(b));
    }

    @Test
    public void withoutOverlayPermissionTheFloatActionAsksForIt() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity a = tapFloat();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(a).getNextStartedActivity().getAction());
        assertNull(shadowOf(a).getNextStartedService());
    }
}
