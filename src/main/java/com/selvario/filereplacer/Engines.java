/*
 * Sends a replace request to one of three back ends chosen by mode number and returns that back
 * end's ReplaceResult, sometimes with an info line added to its log. Root mode first rewrites
 * emulated-storage paths to /data/media; if nothing succeeds there, it retries the original path
 * with a second runner. Shizuku mode sends /data/data paths of other packages through a
 * per-package runner with backup turned off. Any mode other than 1 or 2 takes the SAF route, which
 * is also how modeName labels it.
 */
package com.selvario.filereplacer;

import android.content.Context;

import java.util.List;

/** 引擎分发：按模式调用对应的替换实现并返回 ReplaceResult。 */
public class Engines {

    /**
     * Values other than these three constants fall into the SAF case both in replace and in
     * modeName.
     */
    public static final int MODE_SAF = 0;
    public static final int MODE_ROOT = 1;
    public static final int MODE_SHIZUKU = 2;

    /**
     * @param mode       选定模式
     * @param sourceUris SAF 源文件 uri 列表
     * @param treeUri    SAF 目录树 uri（仅 SAF 模式用）
     * @param path       shell 模式的目标路径
     * @param backup     是否备份
     */
    public static ReplaceResult replace(Context ctx, int mode, List<String> sourceUris,
                                        String treeUri, String path, boolean backup) {
        switch (mode) {
            case MODE_ROOT: {
                // Root：虚拟路径先翻译到 /data/media 底层路径，绕开 FUSE。
                String dataMedia = translateEmulatedToDataMedia(path);
                // Null means the path is not under /sdcard or /storage/emulated/N/, so the path
                // goes unchanged to ROOT_RUNNER below.
                if (dataMedia != null) {
                    ReplaceResult r = ShellEngine.replace(ctx, sourceUris, dataMedia, backup,
                            ShellEngine.ROOT_RUNNER);
                    // A single succeeded file is enough to accept the translated-path result.
                    if (r.success > 0) {
                        r.log.insert(0, "[信息] 已映射到底层路径 " + dataMedia + "（绕过 FUSE 限制）\n");
                        return r;
                    }
                    // 底层路径失败，改以 shell 身份尝试写原路径
                    ReplaceResult r2 = ShellEngine.replace(ctx, sourceUris, path, backup,
                            ShellEngine.ROOT_AS_SHELL_RUNNER);
                    // The retry wins if anything succeeded or if it had fewer failures than the
                    // first try; otherwise the first result is returned with a note appended.
                    if (r2.success > 0 || r2.fail < r.fail) {
                        r2.log.insert(0, "[信息] 底层路径不可用，已改用 shell 身份执行\n");
                        return r2;
                    }
                    r.log.append("\n[信息] 已尝试 shell 身份访问原路径，同样失败\n");
                    return r;
                }
                return ShellEngine.replace(ctx, sourceUris, path, backup, ShellEngine.ROOT_RUNNER);
            }
            case MODE_SHIZUKU: {
                // 其他包的 /data/data 目录用 run-as 访问，此时无法备份
                String pkg = extractDataDataPkg(path);
                // A path inside this app's own data directory uses the normal runner and keeps the
                // requested backup setting.
                if (pkg != null && !pkg.equals(ctx.getPackageName())) {
                    ReplaceResult r = ShellEngine.replace(ctx, sourceUris, path, false,
                            ShizukuHelper.runAsRunner(pkg));
                    r.log.insert(0, "[警告] run-as 模式无法访问外部备份目录，已跳过备份\n");
                    return r;
                }
                return ShellEngine.replace(ctx, sourceUris, path, backup, ShizukuHelper.RUNNER);
            }
            case MODE_SAF:
            default: {
                // SAF：交给 FileReplacerCore 处理
                return FileReplacerCore.replace(ctx, sourceUris, treeUri, backup);
            }
        }
    }

    /** /sdcard/xxx 或 /storage/emulated/N/xxx → /data/media/N/xxx。 */
    static String translateEmulatedToDataMedia(String path) {
        // For example, "/sdcard" gives "/data/media/0/", "/sdcard/Download/a.txt" gives
        // "/data/media/0/Download/a.txt", and "/storage/emulated/10/x" gives "/data/media/10/x".
        if (path == null) return null;
        String rest, n;
        path = path.trim();
        if (path.equals("/sdcard") || path.startsWith("/sdcard/")) {
            n = "0";
            rest = path.substring("/sdcard".length());
        } else if (path.startsWith("/storage/emulated/")) {
            String s = path.substring("/storage/emulated/".length());
            int i = s.indexOf('/');
            // "/storage/emulated/0" with no slash after the user number returns null, unlike a
            // bare "/sdcard"; a user part that is not all digits returns null too.
            if (i < 0) return null;
            n = s.substring(0, i);
            if (!n.matches("\\d+")) return null;
            rest = s.substring(i);
        } else {
            return null;
        }
        // rest can be empty only for a bare "/sdcard".
        if (rest.isEmpty()) rest = "/";
        return "/data/media/" + n + rest;
    }

    /** 从 /data/data/com.xxx/... 这种路径里抠出包名；不是这种形式返回 null。 */
    private static String extractDataDataPkg(String path) {
        if (path == null) return null;
        path = path.trim();
        String prefix = "/data/data/";
        if (!path.startsWith(prefix)) return null;
        String rest = path.substring(prefix.length());
        int slash = rest.indexOf('/');
        // Rejects an empty package segment such as "/data/data//x", and a path with no slash after
        // the package, such as "/data/data/com.a.b".
        if (slash <= 0) return null;
        String pkg = rest.substring(0, slash);
        // 简单包名校验：必须形如 a.b.c
        if (!pkg.matches("[a-zA-Z0-9_]+(\\.[a-zA-Z0-9_]+)+")) return null;
        return pkg;
    }

    public static String modeName(int mode) {
        switch (mode) {
            case MODE_ROOT: return "Root";
            case MODE_SHIZUKU: return "Shizuku";
            default: return "SAF";
        }
    }
}
