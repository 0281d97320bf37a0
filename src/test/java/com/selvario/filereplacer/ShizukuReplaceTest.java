package com.selvario.filereplacer;

import static com.selvario.filereplacer.Jobs.read;
import static com.selvario.filereplacer.Jobs.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import standin.StandIns;
import standin.StorageProviderStandIn;

@RunWith(RobolectricTestRunner.class)
public class ShizukuReplaceTest {

    private static final File OTHER_APP = new File("/data/data/com.example.other");
    private static final File OWN_APP = new File("/data/data/com.selvario.filereplacer");

    private MainActivity a;

    /** Starts the app, picks two sources and chooses Shizuku, which asks for and gets permission. */
    private void startGranted() throws Exception {
        a = Jobs.start();
        TextView status = a.findViewById(R.id.tvModeShizukuStatus);
        assertEquals("未授权", status.getText().toString());
        a.findViewById(R.id.cardModeShizuku).performClick();
        assertEquals("已授权", status.getText().toString());
        File src = new File(StandIns.storage, "Download");
        Jobs.pick(a, a.findViewById(R.id.btnPickSource),
                StorageProviderStandIn.documentUri(write(src, "a.txt", "new a")),
                StorageProviderStandIn.documentUri(write(src, "b.txt", "new b")));
    }

    @After
    public void removeDataFolders() throws Exception {
        new ProcessBuilder("rm", "-rf", OTHER_APP.getPath(), OWN_APP.getPath()).start().waitFor();
    }

    @Test
    public void shizukuReplaceAfterGrantAndRunAsForAnotherApp() throws Exception {
        startGranted();
        File target = Files.createTempDirectory("shizuku").toFile();
        write(target, "a.txt", "old a");
        EditText path = a.findViewById(R.id.etTargetPath);
        path.setText(target.getPath());
        String log = Jobs.replace(a);
        assertEquals("new a", read(new File(target, "a.txt")));
        assertEquals("new b", read(new File(target, "b.txt")));
        assertTrue(log, log.contains("[覆盖成功] a.txt") && log.contains("[新增成功] b.txt"));

        File files = new File(OTHER_APP, "files");
        files.mkdirs();
        // Owner 10123 marks the folder as another app's, which makes the run go through run-as.
        Files.setAttribute(OTHER_APP.toPath(), "unix:uid", 10123);
        Files.setAttribute(files.toPath(), "unix:uid", 10123);
        path.setText(files.getPath());
        log = Jobs.replace(a);
        assertTrue(log, log.startsWith("[警告] run-as 模式无法访问外部备份目录，已跳过备份\n"));
        assertEquals("new b", read(new File(files, "b.txt")));
        // The new file takes that app's uid.
        assertEquals(10123, Files.getAttribute(new File(files, "b.txt").toPath(), "unix:uid"));
    }

    @Test
    public void ownDataFolderSkipsRunAsAndAMissingServiceEndsInAMessage() throws Exception {
        startGranted();
        EditText path = a.findViewById(R.id.etTargetPath);
        path.setText(OWN_APP.getPath() + "/files");
        String log = Jobs.replace(a);
        // The app's own folder is written without run-as, so no run-as warning appears.
        assertFalse(log, log.contains("run-as"));
        assertEquals("new a", read(new File(OWN_APP, "files/a.txt")));

        // From here the service cannot be reached, so both sources fail.
        StandIns.shizukuGone();
        log = Jobs.replace(a);
        assertTrue(log, log.contains("Shizuku 服务未运行"));
        assertTrue(log, log.endsWith("[完成] 成功 0（新增 0）  失败 2  跳过 0\n"));
    }
}
