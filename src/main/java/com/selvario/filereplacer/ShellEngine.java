/*
 * Copies user-picked content Uris into an absolute target directory through one streamed root
 * shell script, optionally backing up each file it overwrites. replace() checks its inputs, then
 * stages each source: it is either copied into the app's "staging" folder for the script to cp, or
 * read into memory and sent inline as base64 heredoc chunks. A ShellRunner runs the script built
 * by buildScript and writeTail. The Java side then counts the echoed OK, OLD and BKOK tags per
 * file name to fill a ReplaceResult. The staging folder must be filled before the runner starts,
 * and it is deleted on both sides afterwards.
 */
package com.selvario.filereplacer;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Root 替换引擎。所有源文件通过单个 shell 会话一次写入：
 *
 *   - 支持暂存时，源文件先拷到暂存目录，脚本里用 cp 取出
 *   - 否则把原始字节 base64 编码后以 heredoc 写进脚本，shell 端用 `base64 -d` 还原到临时文件
 *   - 用 wc -c 校验大小一致后再 mv 替换目标
 *   - 每个文件输出 <<<OLD/NEW/OK/FAIL/BKOK/BKFAIL:名称>>> 标签，供结果解析
 */
public class ShellEngine {

    /** 执行 shell 脚本的渠道。 */
    public interface ShellRunner {
        /**
         * Runs the script produced by the writer and returns its collected output, which replace()
         * scans for tags.
         */
        RootUtils.ShellResult runStreaming(RootUtils.ScriptWriter writer, long timeoutMs);
        String name();

        /**
         * 该引擎是否支持"暂存直拷"——把源文件先拷到暂存目录，
         * 脚本里 cp 而非 heredoc。
         */
        default boolean supportsStaging() { return false; }

        /**
         * 暂存目录在 shell 侧的路径；不支持时返回 null。
         */
        default String stageRoot(Context ctx) { return null; }
    }

    /**
     * 通过 RootUtils.runStreaming 执行的 Root 渠道，支持暂存直拷。
     */
    public static final ShellRunner ROOT_RUNNER = new ShellRunner() {
        @Override public RootUtils.ShellResult runStreaming(RootUtils.ScriptWriter writer, long timeoutMs) {
            return RootUtils.runStreaming(writer, timeoutMs);
        }
        @Override public String name() { return "Root"; }
        @Override public boolean supportsStaging() { return true; }
        // Resolves the same getExternalFilesDir("staging") folder that replace() fills, so the
        // script's cp reads exactly the files Java copied there.
        @Override public String stageRoot(Context ctx) {
            File staging = ctx.getExternalFilesDir("staging");
            if (staging == null) return null;
            // 转换为 shell 侧可访问的 /data/media 路径，转换失败则用原路径。
            String real = Engines.translateEmulatedToDataMedia(staging.getAbsolutePath());
            return real != null ? real : staging.getAbsolutePath();
        }
    };

    /**
     * 通过 RootUtils.runStreamingAsShell 执行的 Root 渠道。
     */
    public static final ShellRunner ROOT_AS_SHELL_RUNNER = new ShellRunner() {
        @Override public RootUtils.ShellResult runStreaming(RootUtils.ScriptWriter writer, long timeoutMs) {
            return RootUtils.runStreamingAsShell(writer, timeoutMs);
        }
        @Override public String name() { return "Root(shell)"; }
    };

    /**
     * Raw bytes per heredoc. A 7 MiB file is sent as three chunks of 3, 3 and 1 MiB, each
     * base64-encoded separately.
     */
    private static final int CHUNK = 3 * 1024 * 1024;

    public static ReplaceResult replace(Context context, List<String> sourceUris,
            String targetDir, boolean bak, ShellRunner runner) {
        ReplaceResult r = new ReplaceResult();
        if (sourceUris == null || sourceUris.isEmpty()) {
            r.logLine("[错误]", "没有源文件"); return r;
        }
        if (targetDir == null || targetDir.trim().isEmpty()) {
            r.logLine("[错误]", "没有目标路径"); return r;
        }
        String target = targetDir.trim();
        if (!target.startsWith("/")) {
            r.logLine("[错误]", "目标路径必须是绝对路径（以 / 开头）");
            return r;
        }
        // Trailing slashes are stripped but a lone "/" is kept, so "/data/x//" becomes "/data/x"
        // before names are appended with "/".
        while (target.endsWith("/") && target.length() > 1) {
            target = target.substring(0, target.length() - 1);
        }

        // 暂存直拷：把源文件拷到暂存目录，脚本里 cp。
        File stagingDir = null;
        String stagingShellDir = null;
        // Staging is enabled only when the folder exists, the runner gives a shell path, and
        // mkdirs succeeds after the old contents are wiped. Any other outcome leaves both values
        // null and every file goes inline.
        if (runner.supportsStaging()) {
            try {
                File staging = context.getExternalFilesDir("staging");
                String shellPath = runner.stageRoot(context);
                if (staging != null && shellPath != null) {
                    deleteRecursively(staging);
                    if (staging.mkdirs()) {
                        stagingDir = staging;
                        stagingShellDir = shellPath;
                    }
                }
            } catch (Exception ignored) {}
        }

        List<Staged> files = new ArrayList<>();
        long totalBytes = 0;
        for (String uriStr : sourceUris) {
            Uri sourceUri;
            try { sourceUri = Uri.parse(uriStr); } catch (Exception e) {
                r.logLine("[跳过]", "无效的 Uri：" + uriStr);
                r.skipped++;
                continue;
            }
            String name = FileNameUtils.getFileName(context, sourceUri);
            if (name == null || name.isEmpty()) {
                r.logLine("[跳过]", "无法获取文件名：" + uriStr);
                r.skipped++;
                continue;
            }
            // Rejecting "/", NUL, "." and ".." keeps target + "/" + name and the staging path at
            // one level below their directories.
            if (!isPlainFileName(name)) {
                r.logLine("[跳过]", "文件名无效：" + name);
                r.skipped++;
                continue;
            }
            long size;
            if (stagingDir != null) {
                // copyToFile returns -1 on failure, so that file falls through to the in-memory
                // read below. A Staged with null data marks a staged copy.
                long n = copyToFile(context, sourceUri, new File(stagingDir, name));
                if (n >= 0) { size = n; totalBytes += size; files.add(new Staged(null, name, size)); continue; }
            }
            // 不支持暂存或暂存失败：走 heredoc 兜底
            byte[] data = readAll(context, sourceUri);
            if (data == null) { r.logLine("[失败]", "读取源文件失败：" + name); r.fail++; continue; }
            size = data.length;
            totalBytes += size;
            files.add(new Staged(data, name, size));
        }
        if (files.isEmpty()) {
            r.logLine("[错误]", "没有可用的源文件");
            return r;
        }
        if (totalBytes > 200L * 1024 * 1024) {
            r.logLine("[警告]", "文件总量超过 200MB，请耐心等待");
        }

        r.logLine("[信息]", "模式：" + runner.name() + "  目标：" + target);
        r.logLine("[信息]", "源文件数：" + files.size() + "（共 " + totalBytes / 1024 + " KB）"
                + (bak ? "  已开启备份" : ""));
        if (stagingShellDir != null) r.logLine("[信息]", "暂存直拷模式（高速）");
        // Matches only ROOT_RUNNER by name, so the "Root(shell)" runner never gets this warning.
        if (isSdcardAndroid(target) && "Root".equals(runner.name())) {
            r.logLine("[警告]", "Root 直接访问 /sdcard/Android 可能被系统 FUSE 拦截，若失败请改用 Shizuku 模式");
        }
        r.log.append('\n');

        String bakDir = null;
        if (bak) {
            // With no external files dir, bakDir stays null and no backup commands are emitted.
            BackupDir dir = externalDir(context);
            if (dir != null) bakDir = dir.path;
            // Root 模式下把 App 外部目录转换为 shell 侧的 /data/media 路径
            if (bakDir != null && "Root".equals(runner.name())) {
                String alias = Engines.translateEmulatedToDataMedia(bakDir);
                if (alias != null) bakDir = alias;
            }
        }

        final String finalTarget = target;
        final String finalStagingDir = stagingShellDir;
        final String finalBakDir = bakDir;
        final String[] header = buildScript(finalTarget, finalBakDir);

        // Called by the runner with the shell's stdin. For each file it sets $f, echoes OLD or NEW
        // depending on whether the target exists, clears a stale $f.tmp, fills $f.tmp, and then
        // appends the verify-and-move tail.
        RootUtils.ScriptWriter writer = out -> {
            for (String line : header) out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            // Only a name's first segment backs up, so a later source of that name cannot
            // overwrite the original's backup.
            Set<String> backedUp = new HashSet<>();
            for (int fi = 0; fi < files.size(); fi++) {
                Staged file = files.get(fi);
                String name = file.name;
                out.write(("f=" + RootUtils.shellQuote(finalTarget + "/" + name) + "\n")
                        .getBytes(StandardCharsets.UTF_8));
                out.write(("if [ -e \"$f\" ]; then echo " + RootUtils.shellQuote("<<<OLD:" + name + ">>>")
                        + "; else echo " + RootUtils.shellQuote("<<<NEW:" + name + ">>>")
                        + "; fi\n").getBytes(StandardCharsets.UTF_8));
                out.write("rm -f \"$f.tmp\" 2>/dev/null\n".getBytes(StandardCharsets.UTF_8));
                out.flush();
                // Null data only occurs when staging was active, so the staged file under the
                // shell path is copied into $f.tmp.
                if (file.data == null && finalStagingDir != null) {
                    out.write(("cp " + RootUtils.shellQuote(finalStagingDir + "/" + name)
                            + " \"$f.tmp\" 2>/dev/null\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                } else {
                    byte[] data = file.data;
                    // Ceiling division with a floor of one. A 0-byte file still gets one empty
                    // heredoc, and its ">" creates an empty $f.tmp whose size check against 0
                    // passes.
                    int chunks = Math.max(1, (data.length + CHUNK - 1) / CHUNK);
                    for (int ci = 0; ci < chunks; ci++) {
                        // The delimiter is unique per file and chunk and contains "_", which the
                        // base64 alphabet never produces. The quoted 'delim' also stops the shell
                        // from expanding the body.
                        String delim = "FREOF_" + fi + "_" + ci + "_END";
                        int start = ci * CHUNK;
                        int take = Math.min(CHUNK, data.length - start);
                        byte[] slice = start == 0 && take == data.length ? data : slice(data, start, take);
                        String b64 = Base64.getEncoder().encodeToString(slice);
                        // The first chunk truncates $f.tmp and later chunks append, so the pieces
                        // join in order.
                        String redir = ci == 0 ? ">" : ">>";
                        out.write((("base64 -d " + redir + " \"$f.tmp\" 2>/dev/null <<'" + delim + "'\n")
                                .getBytes(StandardCharsets.UTF_8)));
                        writeB64(out, b64);
                        out.write((delim + "\n").getBytes(StandardCharsets.UTF_8));
                        out.flush();
                    }
                }
                // HashSet.add returns false for a repeated name, so later sources with that name
                // receive a null backup dir.
                writeTail(out, file, finalTarget, backedUp.add(name) ? finalBakDir : null);
            }
            // Clears the staging folder from the shell side as well; the finally block below also
            // deletes it from Java.
            if (finalStagingDir != null) {
                out.write(("rm -rf " + RootUtils.shellQuote(finalStagingDir) + " 2>/dev/null\n")
                        .getBytes(StandardCharsets.UTF_8));
            }
            out.write("exit\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
        };

        // 超时随数据量增长，至少 120 秒。
        long timeout = Math.max(120_000L, totalBytes);
        RootUtils.ShellResult sr;
        try {
            // If the runner throws, every prepared file counts as failed. The finally block
            // removes staged copies either way.
            sr = runner.runStreaming(writer, timeout);
        } catch (Exception e) {
            r.logLine("[错误]", runner.name() + " 执行异常：" + e.getMessage());
            r.fail += files.size();
            return r;
        } finally {
            if (stagingDir != null) deleteRecursively(stagingDir);
        }
        String out = sr.out.toString();

        Map<String, Integer> seen = new HashMap<>();
        for (Staged f : files) {
            String name = f.name;
            // Results come only from tags echoed by the script, matched by file name; the trailing
            // ">>>" keeps "a" from matching "ab". The k-th source of a name needs k+1 OK tags.
            int k = seen.merge(name, 1, Integer::sum) - 1;
            if (count(out, "<<<OK:" + name + ">>>") > k) {
                // OLD and BKOK are checked by any occurrence of the name, not per occurrence the
                // way OK is counted.
                boolean wasOld = out.contains("<<<OLD:" + name + ">>>");
                boolean bkOk = out.contains("<<<BKOK:" + name + ">>>");
                if (wasOld) {
                    r.logLine("[覆盖成功]", name + (bkOk ? "（原文件已备份）" : ""));
                } else {
                    r.logLine("[新增成功]", name); r.news++;
                }
                r.success++;
            } else {
                r.logLine("[失败]", name); r.fail++;
            }
        }
        r.log.append('\n');
        if (finalBakDir != null) r.logLine("[信息]", "备份目录：" + finalBakDir);
        if (out.contains("<<<BKFAIL:")) {
            r.logLine("[警告]", "部分文件备份失败（原文件可能被占用或已不存在）");
        }

        // 有失败时附上设备输出的诊断信息。
        if (r.fail > 0) {
            // With no DIAG blocks and no OK tag at all, the first 400 characters of raw output are
            // shown instead, since the script likely never reached the tails.
            String diag = extractDiag(out);
            if (diag.isEmpty() && !out.contains("<<<OK:")) {
                String h = out.trim();
                if (h.length() > 400) h = h.substring(0, 400) + "…";
                if (!h.isEmpty()) diag = h + "\n";
            }
            if (!diag.isEmpty()) {
                r.logLine("[诊断]", "（来自设备的错误信息）");
                r.log.append(diag);
                if (diag.charAt(diag.length() - 1) != '\n') r.log.append('\n');
            }
        }
        r.logLine("[完成]", "成功 " + r.success + "（新增 " + r.news + "）  失败 " + r.fail + "  跳过 " + r.skipped);
        return r;
    }

    /** 脚本开头的命令：必要时重新挂载 system 类分区为可写，并创建目标/备份目录。 */
    private static String[] buildScript(String target, String bakDir) {
        List<String> lines = new ArrayList<>();
        String tq = RootUtils.shellQuote(target);
        // "/system/app".split("/") gives ["", "system", "app"], so index 1 is the mount point. The
        // root mount is remounted too.
        if (isSystemPartition(target)) {
            String partition = target.split("/")[1];
            lines.add("mount -o rw,remount /" + partition + " 2>/dev/null");
            lines.add("mount -o rw,remount / 2>/dev/null");
        }
        lines.add("mkdir -p " + tq + " 2>/dev/null");
        if (bakDir != null) lines.add("mkdir -p " + RootUtils.shellQuote(bakDir) + " 2>/dev/null");
        return lines.toArray(new String[0]);
    }

    /**
     * 每个文件的尾段脚本。$f 已在该文件的脚本段开头设定。
     * 同时捕获 `$f` 的原属主/权限供 $f.tmp 沿用。
     */
    private static void writeTail(OutputStream out, Staged f, String target, String bakDir) throws Exception {
        String name = f.name;
        long size = f.size;
        String tq = RootUtils.shellQuote(target);

        StringBuilder tail = new StringBuilder();
        // Produces "uid:gid:mode" such as "1000:1000:644", or an empty string when $f does not yet
        // exist, which marks a new file below.
        tail.append("perm=$(stat -c '%u:%g:%a' \"$f\" 2>/dev/null)\n");
        if (bakDir != null) {
            // Backup runs only when the original exists, and it echoes BKOK or BKFAIL depending on
            // whether cp succeeded.
            tail.append("if [ -n \"$perm\" ]; then cp -f \"$f\" ")
                .append(RootUtils.shellQuote(bakDir + "/" + name))
                .append(" 2>/dev/null && echo ").append(RootUtils.shellQuote("<<<BKOK:" + name + ">>>"))
                .append(" || echo ").append(RootUtils.shellQuote("<<<BKFAIL:" + name + ">>>"))
                .append("; fi\n");
        }
        // 大小一致才替换；沿用原文件属主与权限，/data/data 下借用包目录的属主。
        tail.append("if [ \"$(wc -c < \"$f.tmp\" 2>/dev/null | tr -d ' ')\" = \"")
            .append(size).append("\" ]; then\n");
        // A default mode for new files; it is replaced below when the original's permissions were
        // captured.
        tail.append("  chmod 644 \"$f.tmp\" 2>/dev/null\n");
        tail.append("  if [ -n \"$perm\" ]; then\n");
        // Splits "1000:1000:644" with parameter expansion: u=1000, r="1000:644", g=1000, m=644.
        tail.append("    u=${perm%%:*}; r=${perm#*:}; g=${r%%:*}; m=${r##*:}\n");
        tail.append("    chown $u:$g \"$f.tmp\" 2>/dev/null\n");
        tail.append("    chmod $m \"$f.tmp\" 2>/dev/null\n");
        tail.append("  fi\n");
        // For "/data/data/com.x/files", split gives ["", "data", "data", "com.x", "files"], so
        // parts[3] is the package directory whose owner is copied.
        if (target.startsWith("/data/data/")) {
            String[] parts = target.split("/");
            if (parts.length >= 4) {
                String pkg = parts[3];
                String pkgDir = "/data/data/" + pkg;
                tail.append("  owner=$(stat -c '%u:%g' ").append(RootUtils.shellQuote(pkgDir))
                    .append(" 2>/dev/null)\n");
                tail.append("  [ -n \"$owner\" ] && chown $owner \"$f.tmp\" 2>/dev/null\n");
                // A new file under /data/data has no captured mode, so it gets 660.
                tail.append("  [ -z \"$perm\" ] && chmod 660 \"$f.tmp\" 2>/dev/null\n");
            }
        }
        // mv replaces the target in one step. On failure the temp file is removed, FAIL is echoed
        // and the target directory is described.
        tail.append("  if mv -f \"$f.tmp\" \"$f\" 2>/dev/null; then echo ")
            .append(RootUtils.shellQuote("<<<OK:" + name + ">>>")).append("; else rm -f \"$f.tmp\"; echo ")
            .append(RootUtils.shellQuote("<<<FAIL:" + name + ">>>")).append("; diag ").append(tq).append("; fi\n");
        tail.append("else\n");
        tail.append("  rm -f \"$f.tmp\" 2>/dev/null\n");
        tail.append("  echo ").append(RootUtils.shellQuote("<<<FAIL:" + name + ">>>")).append("\n");
        tail.append("  diag ").append(tq).append("\n");
        tail.append("fi\n");

        // diag 函数一次性出 ls -ld + 环境，串流输出给用户日志。
        out.write(("diag() {\n"
                + "  echo '<<<DIAG>>>'\n"
                + "  ls -ld \"$1\" 2>&1 | head -c 300; echo\n"
                + "  ls -ld \"$(dirname \"$1\")\" 2>&1 | head -c 300; echo\n"
                + "  id 2>&1 | head -c 200; echo\n"
                + "}\n").getBytes(StandardCharsets.UTF_8));
        // The diag function written just above is redefined before every file's tail, so it exists
        // whenever the tail calls it.
        out.write(tail.toString().getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static int count(String s, String tag) {
        int n = 0;
        // Counts non-overlapping occurrences by resuming the search after each match.
        for (int i = s.indexOf(tag); i >= 0; i = s.indexOf(tag, i + tag.length())) n++;
        return n;
    }

    private static void writeB64(OutputStream out, String b64) throws Exception {
        // Splits the encoded text into 76-character lines inside the heredoc; base64 -d joins them
        // while decoding.
        int lineLen = 76;
        for (int i = 0; i < b64.length(); i += lineLen) {
            int e = Math.min(i + lineLen, b64.length());
            out.write(b64.substring(i, e).getBytes(StandardCharsets.US_ASCII));
            out.write('\n');
        }
    }

    /** 把脚本输出里所有 `<<<DIAG>>>\n…块…<<<` 抽出来合并。 */
    private static String extractDiag(String out) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        // Each block runs from a DIAG marker to the next "<<<", which is usually the following
        // tag. Collection stops once more than 1500 characters are gathered.
        while ((from = out.indexOf("<<<DIAG>>>", from)) >= 0) {
            from += "<<<DIAG>>>".length();
            int end = out.indexOf("<<<", from);
            String chunk = (end >= 0) ? out.substring(from, end) : out.substring(from);
            chunk = chunk.trim();
            if (!chunk.isEmpty()) sb.append(chunk).append('\n');
            if (sb.length() > 1500) break;
        }
        return sb.toString();
    }

    /** 文件名只能是单级名称，不含路径分隔符，也不能是 . 或 ..。 */
    private static boolean isPlainFileName(String name) {
        // Empty names never reach this check because replace() rejects them first.
        return !name.equals(".") && !name.equals("..")
            && name.indexOf('/') < 0 && name.indexOf('\0') < 0;
    }

    /**
     * "/sdcard/Android/data/x" matches, but "/sdcard/Android" does not, because it lacks the
     * "/Android/" segment with a trailing slash.
     */
    static boolean isSdcardAndroid(String path) {
        return (path.startsWith("/sdcard/") || path.startsWith("/storage/emulated/"))
            && path.contains("/Android/");
    }

    private static boolean isSystemPartition(String target) {
        return target.startsWith("/system/") || target.equals("/system")
            || target.startsWith("/vendor/") || target.equals("/vendor")
            || target.startsWith("/product/") || target.equals("/product")
            || target.startsWith("/system_ext/");
    }

    /** 读完 Uri 全字节。返回 null 表示读取失败。 */
    private static byte[] readAll(Context context, Uri uri) {
        // Buffers the whole stream in memory. A null stream from the resolver or any exception
        // yields null, which replace() counts as a failure.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) return null;
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] tmp = new byte[65536];
            int n;
            while ((n = in.read(tmp)) > 0) buf.write(tmp, 0, n);
            return buf.toByteArray();
        } catch (Exception e) { return null; }
    }

    /** 流式拷贝 Uri → File。返回写入字节数；失败返回 -1，出错时清理半成品。 */
    private static long copyToFile(Context context, Uri uri, File out) {
        // Streams in 256 KiB blocks and returns the byte count, which becomes the size the script
        // checks with wc -c.
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream os = new FileOutputStream(out)) {
            if (in == null) return -1;
            byte[] buf = new byte[262144];
            long total = 0;
            int n;
            while ((n = in.read(buf)) > 0) { os.write(buf, 0, n); total += n; }
            os.flush();
            return total;
        } catch (Exception e) { out.delete(); return -1; }
    }

    /**
     * Children are removed first because File.delete only removes empty directories.
     */
    private static void deleteRecursively(File f) {
        try {
            File[] kids = f.listFiles();
            if (kids != null) for (File k : kids) deleteRecursively(k);
            f.delete();
        } catch (Exception ignored) {}
    }

    private static byte[] slice(byte[] data, int offset, int len) {
        byte[] r = new byte[len];
        System.arraycopy(data, offset, r, 0, len);
        return r;
    }

    /**
     * Returns null when external storage is unavailable, which disables backup.
     */
    private static BackupDir externalDir(Context context) {
        File ext = context.getExternalFilesDir("backups");
        if (ext == null) return null;
        return new BackupDir(ext.getAbsolutePath());
    }

    /**
     * One prepared source. Data is null when the file was copied to staging, and size is the byte
     * count the tail compares with wc -c.
     */
    private static class Staged {
        byte[] data;
        String name;
        long size;
        Staged(byte[] d, String n, long s) { data = d; name = n; size = s; }
    }

    private static class BackupDir {
        final String path;
        BackupDir(String p) { path = p; }
    }
}
