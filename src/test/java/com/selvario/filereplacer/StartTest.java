/*
 * Launches the app the way the launcher does and checks its first screen. The activity class is
 * read from the manifest's launch intent, and the background root check is awaited. The window is
 * then laid out, drawn to a PNG and walked for its visible texts. The asserts check the title,
 * that the first tab is shown, and each mode card's status.
 */
package com.selvario.filereplacer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.StandIns;

/**
 * The app's start (README): with the stand-ins in place, launches the manifest's launcher activity,
 * saves target/start.png and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void startOpensReplaceTabWithModeCards() throws Exception {
        StandIns.device();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.selvario.filereplacer");
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(cls, launch).setup().get();
        TextView root = a.findViewById(R.id.tvModeRootStatus);
        // The root status shows a text starting with 检测 while the background check runs; waiting
        // for it to change keeps the later assert stable.
        Jobs.waitUntil(() -> !root.getText().toString().startsWith("检测"));

        View decor = a.getWindow().getDecorView();
        // Exact specs and a layout call are needed because no real window measures the views;
        // drawing pixels relies on the native graphics mode set on the class.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        Bitmap bmp = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        // Relative to the working directory.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder texts = new StringBuilder();
        collect(decor, texts);
        System.out.println(texts);

        assertTrue(texts.toString().contains("文件替换"));
        assertEquals(0, ((android.widget.ViewFlipper) a.findViewById(R.id.viewFlipper)).getDisplayedChild());
        assertEquals("就绪", ((TextView) a.findViewById(R.id.tvModeSafStatus)).getText().toString());
        assertEquals("已获取", root.getText().toString());
        assertEquals("未授权", ((TextView) a.findViewById(R.id.tvModeShizukuStatus)).getText().toString());
    }

    private static void collect(View v, StringBuilder out) {
        // Views that are not VISIBLE are skipped with their whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            if (g instanceof android.widget.ViewFlipper) {
                // Only the page a ViewFlipper currently shows is walked.
                collect(g.getChildAt(((android.widget.ViewFlipper) g).getDisplayedChild()), out);
                return;
            }
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }
}
