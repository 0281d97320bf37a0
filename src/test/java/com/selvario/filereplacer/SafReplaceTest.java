package com.selvario.filereplacer;

import static com.selvario.filereplacer.Jobs.read;
import static com.selvario.filereplacer.Jobs.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import standin.StandIns;
import standin.StorageProviderStandIn;

@RunWith(RobolectricTestRunner.class)
public class SafReplaceTest {

    @Test
    public void safReplaceFromTheAppOverwritesOneAddsOneAndBacksUp() throws Exception {
        MainActivity a = Jobs.start();
        File src = new File(StandIns.storage, "Download");
        File target = new File(StandIns.storage, "game");
        write(target, "a.txt", "old a");
        Jobs.pick(a, a.findViewById(R.id.btnPickSource),
                StorageProviderStandIn.documentUri(write(src, "a.txt", "new a")),
                StorageProviderStandIn.documentUri(write(src, "b.txt", "new b")));
        Jobs.pick(a, a.findViewById(R.id.btnPickTarget), StorageProviderStandIn.treeUri(target));
        // The source count label follows the multi-pick.
        assertEquals("已选 2 个文件", ((TextView) a.findViewById(R.id.tvSourceCount)).getText().toString());

        String log = Jobs.replace(a);

        assertEquals("new a", read(new File(target, "a.txt")));
        assertEquals("new b", read(new File(target, "b.txt")));
        // Only the overwritten file is backed up, with its old content.
        assertEquals("old a", read(new File(a.getExternalFilesDir("backups"), "a.txt")));
        assertTrue(log, log.contains("[覆盖成功] a.txt（原文件已备份）") && log.contains("[新增成功] b.txt"));
        assertEquals("成功 2（新增 1）  失败 0  跳过 0", ((TextView) a.findViewById(R.id.tvStats)).getText().toString());
    }

    @Test
    public void sameNameSourcesLeaveTheOriginalInTheBackup() throws Exception {
        Context c = Jobs.start();
        File target = new File(StandIns.storage, "same");
        write(target, "a.txt", "old a");
        // Both sources are named a.txt. The later one ends up in the target, while the backup
        // holds the target's original rather than the first source.
        ReplaceResult r = FileReplacerCore.replace(c, Arrays.asList(
                StorageProviderStandIn.documentUri(write(new File(StandIns.storage, "d1"), "a.txt", "first")).toString(),
                StorageProviderStandIn.documentUri(write(new File(StandIns.storage, "d2"), "a.txt", "second")).toString()),
                StorageProviderStandIn.treeUri(target).toString(), true);

        assertEquals(2, r.success);
        assertEquals("second", read(new File(target, "a.txt")));
        assertEquals("old a", read(new File(c.getExternalFilesDir("backups"), "a.txt")));
    }

    @Test
    public void safErrorPathsAreLoggedAndCounted() throws Exception {
        Context c = Jobs.start();
        File target = new File(StandIns.storage, "t");
        target.mkdirs();
        String tree = StorageProviderStandIn.treeUri(target).toString();
        String good = StorageProviderStandIn.documentUri(write(StandIns.storage, "x.bin", "x")).toString();

        // no sources, no folder: an error line and nothing written
        assertEquals("[错误] 没有源文件\n", FileReplacerCore.replace(c, Collections.emptyList(), tree, true).log.toString());
        // A null tree gives its own error line, and neither call writes to the target, as the next
        // line checks.
        assertEquals("[错误] 没有目标目录\n",
                FileReplacerCore.replace(c, Collections.singletonList(good), null, true).log.toString());
        assertArrayEquals(new String[0], target.list());

        // unreadable source fails, a source without a name is skipped, the good one still lands
        String missing = StorageProviderStandIn.documentUri(new File(StandIns.storage, "gone.bin")).toString();
        // The document Uri of a missing file fails when read, a content Uri with no path has no
        // name and is skipped, and the good source still counts as one new file.
        ReplaceResult r = FileReplacerCore.replace(c, Arrays.asList(missing, "content://nowhere/", good), tree, false);
        assertEquals(1, r.fail);
        assertEquals(1, r.skipped);
        assertEquals(1, r.news);
        // The last log line is the summary with the same counts.
        assertTrue(r.log.toString().endsWith("[完成] 成功 1（新增 1）  失败 1  跳过 1\n"));
        assertEquals("x", read(new File(target, "x.bin")));
        // Backup was off and the file was new, so nothing is in the backups folder.
        assertFalse(new File(c.getExternalFilesDir("backups"), "x.bin").exists());
    }

    @Test
    public void fileNameComesFromTheProviderElseTheLastSegment() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        StandIns.device();
        Uri doc = StorageProviderStandIn.documentUri(write(new File(StandIns.storage, "d"), "名字.txt", ""));
        // The display name comes from the provider, with non-ASCII characters intact.
        assertEquals("名字.txt", FileNameUtils.getFileName(c, doc));
        // A file Uri uses its last path segment.
        assertEquals("f.so", FileNameUtils.getFileName(c, Uri.parse("file:///sdcard/lib/f.so")));
        // A content Uri with no path and no provider answer gives null.
        assertEquals(null, FileNameUtils.getFileName(c, Uri.parse("content://nowhere")));
    }
}
