/*
 * Covers the Root and shell paths of the replace engine on the host. A run from the UI must keep
 * the target file's owner and mode and back up what it overwrites, and a relative target path is
 * refused. Direct calls to ShellEngine.replace check same-name sources, the runner that carries
 * file bytes inside the script, and bad names. RootUtils.exec is run repeatedly to catch cut-off
 * output, and the /sdcard to /data/media mapping is checked on edge cases.
 */
package com.selvario.filereplacer;

import static com.selvario.filereplacer.Jobs.read;
import static com.selvario.filereplacer.Jobs.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.Collections;

import standin.StandIns;
import standin.StorageProviderStandIn;

@RunWith(RobolectricTestRunner.class)
public class RootReplaceTest {

    @Test
    public void rootReplaceFromTheAppKeepsOwnerAndModeAndBacksUp() throws Exception {
        MainActivity a = Jobs.start();
        // Nested one level, so the target already exists inside a fresh temp folder.
        File target = new File(Files.createTempDirectory("root").toFile(), "lib");
        Path old = write(target, "a.so", "old a").toPath();
        // Gives the old file another owner and mode 600, so the test can tell whether overwriting
        // kept them.
        Files.setAttribute(old, "unix:uid", 1234);
        Files.setAttribute(old, "unix:gid", 1234);
        Files.setPosixFilePermissions(old, PosixFilePermissions.fromString("rw-------"));
        File src = new File(StandIns.storage, "Download");

        a.findViewById(R.id.cardModeRoot).performClick();
        EditText path = a.findViewById(R.id.etTargetPath);
        path.setText(target.getPath());
        Jobs.pick(a, a.findViewById(R.id.btnPickSource),
                StorageProviderStandIn.documentUri(write(src, "a.so", "new a")),
                StorageProviderStandIn.documentUri(write(src, "b.so", "new b")));
        ((CheckBox) a.findViewById(R.id.cbBackup)).setChecked(true);
        String log = Jobs.replace(a);

        assertEquals("new a", read(old.toFile()));
        assertEquals("new b", read(new File(target, "b.so")));
        // The owner and mode set above survive the overwrite.
        assertEquals(1234, Files.getAttribute(old, "unix:uid"));
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(old)));
        // Backups go under the app's external files folder, named after the file.
        assertEquals("old a", read(new File(a.getExternalFilesDir("backups"), "a.so")));
        assertTrue(log, log.contains("[覆盖成功] a.so（原文件已备份）") && log.contains("[新增成功] b.so"));
        // Overwritten and new files both count as successes; the new ones are also shown in
        // brackets.
        assertEquals("成功 2（新增 1）  失败 0  跳过 0", ((TextView) a.findViewById(R.id.tvStats)).getText().toString());

        path.setText("relative/lib");
        // A path that does not start with / stops the run with only this error line.
        assertEquals("[错误] 目标路径必须是绝对路径（以 / 开头）\n", Jobs.replace(a));
        // Nothing was created relative to the working directory.
        assertTrue(!new File("relative").exists());
    }

    @Test
    public void sameNameSourcesLeaveTheOriginalInTheBackup() throws Exception {
        Context c = Jobs.start();
        File target = Files.createTempDirectory("same").toFile();
        write(target, "a.so", "old a");
        // Both sources are named a.so. With backup on, the second one is written last and wins.
        ReplaceResult r = ShellEngine.replace(c, Arrays.asList(
                Uri.fromFile(write(new File(target.getParent(), "d1"), "a.so", "new a1")).toString(),
                Uri.fromFile(write(new File(target.getParent(), "d2"), "a.so", "new a2")).toString()),
                target.getPath(), true, ShellEngine.ROOT_RUNNER);

        assertEquals(r.log.toString(), 2, r.success);
        assertEquals("new a2", read(new File(target, "a.so")));
        // The backup keeps the target's original, not the first source that was written over it.
        assertEquals("old a", read(new File(c.getExternalFilesDir("backups"), "a.so")));
    }

    @Test
    public void shellIdentityRunWritesExactBytesThroughTheScriptAndSkipsBadNames() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        File dir = Files.createTempDirectory("src").toFile();
        // Checks that a zero-byte source still creates the target file.
        File empty = write(dir, "empty.bin", "");
        File bin = new File(dir, "data.bin");
        // Over 65536 bytes with varied values (i*31 cut to 8 bits), so a truncated or altered copy
        // shows up.
        byte[] bytes = new byte[70000];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 31);
        Files.write(bin.toPath(), bytes);
        File target = Files.createTempDirectory("shell").toFile();
        // The target folder is owned by 2000, and the written file is expected to take that owner,
        // as checked below.
        Files.setAttribute(target.toPath(), "unix:uid", 2000);

        // the shell runner cannot stage, so each file travels as base64 inside the script
        ReplaceResult r = ShellEngine.replace(c, Arrays.asList(Uri.fromFile(empty).toString(),
                Uri.fromFile(bin).toString(), "file:///tmp/.."), target.getPath() + "/", false,
                ShellEngine.ROOT_AS_SHELL_RUNNER);

        assertEquals(r.log.toString(), 2, r.success);
        assertEquals(1, r.skipped);
        assertEquals(0, new File(target, "empty.bin").length());
        assertTrue(Arrays.equals(bytes, Files.readAllBytes(new File(target, "data.bin").toPath())));
        assertEquals(2000, Files.getAttribute(new File(target, "data.bin").toPath(), "unix:uid"));
        // With no sources the run stops with a single error line.
        assertEquals("[错误] 没有源文件\n",
                ShellEngine.replace(c, Collections.emptyList(), "/tmp", false, ShellEngine.ROOT_RUNNER).log.toString());
    }

    @Test
    public void streamingReturnsOnlyAfterAllOutputIsRead() {
        // Repeated 100 times because cut-off output may show only on some runs. The 200 lines come
        // first, so the marker ends a long stream.
        for (int run = 0; run < 100; run++) {
            RootUtils.ShellResult r = RootUtils.exec("i=0; while [ $i -lt 200 ]; do echo line $i; i=$((i+1)); done",
                    "echo '<<<OK:x>>>'");
            assertTrue("run " + run, r.out.toString().endsWith("<<<OK:x>>>\n"));
            assertEquals(0, r.exitCode);
        }
    }

    @Test
    public void emulatedPathsMapToDataMedia() {
        // A leading space is trimmed, and /sdcard maps to user 0.
        assertEquals("/data/media/0/Download/a", Engines.translateEmulatedToDataMedia(" /sdcard/Download/a"));
        // Bare /sdcard maps to the user's folder with a trailing slash.
        assertEquals("/data/media/0/", Engines.translateEmulatedToDataMedia("/sdcard"));
        assertEquals("/data/media/10/x", Engines.translateEmulatedToDataMedia("/storage/emulated/10/x"));
        // A user number with nothing after it gives null, as do a non-numeric user and a prefix
        // like /sdcardx that only looks alike.
        assertNull(Engines.translateEmulatedToDataMedia("/storage/emulated/0"));
        assertNull(Engines.translateEmulatedToDataMedia("/storage/emulated/abc/x"));
        assertNull(Engines.translateEmulatedToDataMedia("/sdcardx/a"));
    }
}
