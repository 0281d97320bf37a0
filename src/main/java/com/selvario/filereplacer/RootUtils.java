/*
 * Runs shell scripts by streaming commands into a process's stdin while collecting stdout and
 * stderr into one buffer. The process is su as root, su as uid 2000, or any Process a caller
 * starts. Every exec and runStreaming overload ends in the ProcessStarter variant, which uses one
 * writer thread, two reader threads and a timeout. hasRoot and canRunAsShell cache their probe
 * results in volatile fields until invalidateRootCache clears them both.
 */
package com.selvario.filereplacer;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Root / Shell 执行工具：
 *  - Root 权限探测（带缓存）
 *  - 流式执行（stdin + inline 脚本，高效写出）
 *  - 统一超时控制
 *  - su / su 2000 上下文
 */
public class RootUtils {

    /**
     * null means not yet probed. volatile makes a result stored by one thread visible to the
     * others.
     */
    private static volatile Boolean cachedRoot = null;
    private static volatile Boolean cachedShellUid = null;

    /* ─── Root ─── */

    public static boolean hasRoot() {
        if (cachedRoot != null) return cachedRoot;
        ShellResult r = runStreaming(os -> {
            os.write("id\nexit\n".getBytes());
            os.flush();
        }, 10_000);
        // Root is judged by the id output containing "uid=0". A failed start or timeout produces
        // no such text, and that false result is cached too.
        boolean ok = r.out.toString().contains("uid=0");
        cachedRoot = ok;
        return ok;
    }

    public static void invalidateRootCache() {
        cachedRoot = null;
        cachedShellUid = null;
    }

    public static boolean canRunAsShell() {
        if (cachedShellUid != null) return cachedShellUid;
        boolean ok = false;
        try {
            // Unlike hasRoot, this runs the command directly with -c, reading stdout on the
            // calling thread.
            Process p = Runtime.getRuntime().exec(new String[]{"su", "2000", "-c", "id"});
            StringBuilder sb = new StringBuilder();
            try (BufferedReader rd = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String line;
                while ((line = rd.readLine()) != null) sb.append(line).append('\n');
            }
            // Waits at most 8 s after stdout closes. The answer comes from the output, not from
            // the exit code.
            p.waitFor(8000, TimeUnit.MILLISECONDS);
            ok = sb.toString().contains("uid=2000");
        } catch (Exception ignored) {}
        cachedShellUid = ok;
        return ok;
    }

    /* ─── Shell 执行（通过 stdin，适合大批量命令） ─── */

    public static ShellResult exec(String... commands) {
        // Uses a default timeout of 60 s.
        return exec(60_000, commands);
    }

    public static ShellResult exec(long timeoutMs, String... commands) {
        return runStreaming(os -> {
            // Each command gets its own line. The trailing exit ends the shell, so waitFor returns
            // instead of running until the timeout.
            for (String c : commands) os.write((c + "\n").getBytes());
            os.write("exit\n".getBytes());
            os.flush();
        }, timeoutMs);
    }

    /* ─── 流式执行（动态写出任意数量的命令，用于大批量任务） ─── */

    public interface ScriptWriter {
        void write(OutputStream os) throws Exception;
    }

    public static class ShellResult {
        /**
         * Stays -1 after a timeout or a failed start, so ok() is false in those cases.
         */
        public int exitCode = -1;
        public final StringBuilder out = new StringBuilder();
        public boolean ok() { return exitCode == 0; }
    }

    public static ShellResult runStreaming(ScriptWriter writer, long timeoutMs) {
        return runStreaming(new String[]{"su"}, writer, timeoutMs);
    }

    public static ShellResult runStreamingAsShell(ScriptWriter writer, long timeoutMs) {
        return runStreaming(new String[]{"su", "2000", "-c", "sh"}, writer, timeoutMs);
    }

    public static ShellResult runStreaming(String[] argv, ScriptWriter writer, long timeoutMs) {
        return runStreaming(() -> Runtime.getRuntime().exec(argv), writer, timeoutMs);
    }

    /** 启动要喂脚本的进程（su，或 Shizuku 的远程进程）。 */
    public interface ProcessStarter {
        Process start() throws Exception;
    }

    public static ShellResult runStreaming(ProcessStarter starter, ScriptWriter writer, long timeoutMs) {
        ShellResult result = new ShellResult();
        Process p = null;
        // Three threads let stdin writing and both output reads proceed at once. Otherwise a
        // process blocked on a full output pipe could never exit.
        ExecutorService pool = Executors.newFixedThreadPool(3);
        try {
            p = starter.start();
            final Process proc = p;

            // 写命令
            pool.submit(() -> {
                try {
                    // The buffer is 256 KiB (262,144 bytes). The stream is flushed but never
                    // closed, so the script itself must end the shell, as exec does with exit.
                    OutputStream bos = new BufferedOutputStream(proc.getOutputStream(), 256 * 1024);
                    writer.write(bos);
                    bos.flush();
                } catch (Exception e) {
                    // The three threads share result.out, so every append synchronizes on it.
                    synchronized (result.out) { result.out.append("\n[写脚本错误] ").append(e.getMessage()); }
                }
            });

            pool.submit(() -> readAll(proc.getInputStream(), result.out));
            pool.submit(() -> readAll(proc.getErrorStream(), result.out));

            boolean finished = p.waitFor(timeoutMs, TimeUnit.MILLISECONDS);
            if (!finished) {
                // On timeout, exitCode stays -1 and the early return still passes through finally,
                // which shuts down the pool.
                p.destroy();
                synchronized (result.out) {
                    result.out.append("\n[错误] 命令执行超时（").append(timeoutMs / 1000).append("s）");
                }
                return result;
            }
            // The readers may still be draining output after the process ends: let them finish
            // before the result is used.
            pool.shutdown();
            // The readers get up to timeoutMs more, so a call can wait about twice its timeout: up
            // to 120 s at the 60 s default.
            pool.awaitTermination(timeoutMs, TimeUnit.MILLISECONDS);
            result.exitCode = p.exitValue();
        } catch (Exception e) {
            synchronized (result.out) {
                result.out.append("\n[错误] ").append(e.getMessage());
            }
        } finally {
            // shutdown does not interrupt running tasks. destroy ends any process still alive on
            // every path.
            pool.shutdown();
            if (p != null) p.destroy();
        }
        return result;
    }

    /**
     * Reads lines until EOF, which comes when the process closes the stream. Line endings are
     * normalized to '\n'.
     */
    private static void readAll(InputStream is, StringBuilder sb) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
            String line;
            while ((line = reader.readLine()) != null) {
                synchronized (sb) { sb.append(line).append('\n'); }
            }
        } catch (Exception ignored) {}
    }

    /* ─── 便捷工具 ─── */

    public static String shellQuote(String s) {
        // Wraps the string in single quotes and turns each embedded ' into '\'' (close the quote,
        // add an escaped quote, reopen), so it's becomes 'it'\''s'.
        return "'" + s.replace("'", "'\\''") + "'";
    }
}
