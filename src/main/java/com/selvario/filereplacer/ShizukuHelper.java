package com.selvario.filereplacer;

import android.content.pm.PackageManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import rikka.shizuku.Shizuku;

/**
 * Shizuku 渠道：脚本在 Shizuku 远程进程里的 sh（或 run-as 包名 sh）中执行，
 * 流式读写与超时沿用 RootUtils.runStreaming。
 */
public class ShizukuHelper {

    public static final ShellEngine.ShellRunner RUNNER = runner("Shizuku", "sh");

    /** 以 run-as 进入其他包的 /data/data 目录。 */
    public static ShellEngine.ShellRunner runAsRunner(String pkg) {
        return runner("Shizuku(run-as)", "run-as", pkg, "sh");
    }

    public static boolean isRunning() {
        return Shizuku.pingBinder();
    }

    public static boolean isGranted() {
        return isRunning() && Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED;
    }

    private static ShellEngine.ShellRunner runner(String name, String... argv) {
        return new ShellEngine.ShellRunner() {
            @Override public RootUtils.ShellResult runStreaming(RootUtils.ScriptWriter writer, long timeoutMs) {
                return RootUtils.runStreaming(() -> newProcess(argv), writer, timeoutMs);
            }
            @Override public String name() { return name; }
        };
    }

    /** Shizuku 13.x 的 newProcess 是私有方法，只能反射调用。 */
    private static Process newProcess(String[] argv) throws Exception {
        if (!isRunning()) throw new IllegalStateException("Shizuku 服务未运行");
        Method m = Shizuku.class.getDeclaredMethod("newProcess", String[].class, String[].class, String.class);
        m.setAccessible(true);
        try {
            return (Process) m.invoke(null, argv, null, null);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }
}
