package com.selvario.filereplacer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import standin.StandIns;

/** Test helpers: start the app as a user does, answer its pickers, wait for background work. */
final class Jobs {

    static MainActivity start() throws Exception {
        StandIns.device();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs what the main thread has queued (dialogs post their show and click messages). */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Polls up to 1500 times with a 20 ms sleep each, about 30 seconds. It idles the main
        // looper every time so that results posted from worker threads arrive before the check.
        for (int i = 0; i < 1500; i++) {
            idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Taps a picker button and answers the picker with the given Uris. */
    static void pick(Activity a, View button, Uri... uris) {
        button.performClick();
        // Takes the request the click just started. If the button started no activity for result,
        // this is null and this line throws.
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        // The first Uri always goes in as data, so at least one must be given; a single Uri gets
        // no ClipData.
        Intent data = new Intent().setData(uris[0]);
        if (uris.length > 1) {
            // For several Uris the ClipData starts with the first one and adds the rest, so it
            // holds all of them in order, as a multi-select picker returns them.
            ClipData clip = ClipData.newRawUri("", uris[0]);
            for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(uris[i]));
            data.setClipData(clip);
        }
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, data);
    }

    /** Taps Replace, waits for the run to end and returns the log. */
    static String replace(Activity a) throws InterruptedException {
        View button = a.findViewById(R.id.btnReplace);
        button.performClick();
        // Returns once Replace is enabled again, so it relies on the click having disabled it for
        // the run; a run that never re-enables it ends in the timeout.
        waitUntil(button::isEnabled);
        return ((TextView) a.findViewById(R.id.tvLog)).getText().toString();
    }

    /**
     * Creates missing parent folders and overwrites any existing file of that name.
     */
    static File write(File dir, String name, String text) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
