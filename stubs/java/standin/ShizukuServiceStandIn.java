/*
 * Imitates Shizuku's server binder on the test host. attachApplication keeps the app's callback
 * and reports the current grant, requestPermission grants and answers through that callback, and
 * newProcess starts a local process behind FIFOs.
 */
package standin;

import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import moe.shizuku.server.IRemoteProcess;
import moe.shizuku.server.IShizukuApplication;
import moe.shizuku.server.IShizukuService;
import moe.shizuku.server.IShizukuServiceConnection;

/**
 * Stand-in for the Shizuku service (the server of the Shizuku app on a device). newProcess really
 * starts the command on this machine; its stdin, stdout and stderr are FIFOs handed back as
 * ParcelFileDescriptors. Permission starts refused and is granted when the app asks, and the app
 * is told, as the Shizuku app does once the user allows it. Members the app never calls throw.
 */
public class ShizukuServiceStandIn extends IShizukuService.Stub {

    private static final int VERSION = 13;
    private boolean granted;
    private IShizukuApplication app;

    @Override
    public void attachApplication(IShizukuApplication application, Bundle args) {
        app = application;
        Bundle reply = new Bundle();
        reply.putInt("shizuku:attach-reply-uid", android.os.Process.myUid());
        reply.putInt("shizuku:attach-reply-version", VERSION);
        reply.putBoolean("shizuku:attach-reply-permission-granted", granted);
        try {
            application.bindApplication(reply);
        } catch (android.os.RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void requestPermission(int requestCode) throws android.os.RemoteException {
        granted = true;
        Bundle reply = new Bundle();
        reply.putBoolean("shizuku:request-permission-reply-allowed", true);
        app.dispatchRequestPermissionResult(requestCode, reply);
    }

    @Override
    public boolean checkSelfPermission() {
        return granted;
    }

    @Override
    public IRemoteProcess newProcess(String[] cmd, String[] env, String dir) {
        if (!granted) throw new SecurityException("Shizuku permission not granted");
        try {
            // Runs the command as the test process's own user, unlike the real Shizuku server,
            // which runs it as root or the shell user.
            return new RemoteProcess(cmd, env, dir);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A process on this machine whose standard streams go through FIFOs. */
    private static class RemoteProcess extends IRemoteProcess.Stub {
        private final Process process;
        private final ParcelFileDescriptor in, out, err;

        RemoteProcess(String[] cmd, String[] env, String dir) throws Exception {
            File fifos = Files.createTempDirectory("shizuku").toFile();
            File fin = new File(fifos, "in"), fout = new File(fifos, "out"), ferr = new File(fifos, "err");
            new ProcessBuilder("mkfifo", fin.getPath(), fout.getPath(), ferr.getPath()).start().waitFor();
            List<String> argv = new ArrayList<>(Arrays.asList("sh", "-c",
                    "exec \"$@\" <\"$0/in\" >\"$0/out\" 2>\"$0/err\"", fifos.getPath()));
            argv.addAll(Arrays.asList(cmd));
            ProcessBuilder pb = new ProcessBuilder(argv);
            if (dir != null) pb.directory(new File(dir));
            if (env != null) {
                for (String kv : env) pb.environment().put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
            }
            process = pb.start();
            // Opened in the order the shell opens them, so neither side waits for ever.
            in = ParcelFileDescriptor.open(fin, ParcelFileDescriptor.MODE_WRITE_ONLY);
            out = ParcelFileDescriptor.open(fout, ParcelFileDescriptor.MODE_READ_ONLY);
            err = ParcelFileDescriptor.open(ferr, ParcelFileDescriptor.MODE_READ_ONLY);
            for (File f : new File[]{fin, fout, ferr, fifos}) f.delete();
        }

        @Override public ParcelFileDescriptor getOutputStream() { return in; }
        @Override public ParcelFileDescriptor getInputStream() { return out; }
        @Override public ParcelFileDescriptor getErrorStream() { return err; }
        @Override public int waitFor() {
            try { return process.waitFor(); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        }
        @Override public int exitValue() { return process.exitValue(); }
        @Override public void destroy() { process.destroy(); }
        @Override public boolean alive() { return process.isAlive(); }
        @Override public boolean waitForTimeout(long timeout, String unit) {
            try { return process.waitFor(timeout, TimeUnit.valueOf(unit)); }
            catch (InterruptedException e) { throw new IllegalStateException(e); }
        }
    }

    @Override public int getVersion() { return VERSION; }
    /**
     * Returns the caller's own uid, whereas the real server returns its own uid, root or shell.
     */
    @Override public int getUid() { return android.os.Process.myUid(); }
    @Override public int checkPermission(String permission) { throw new UnsupportedOperationException(); }
    @Override public String getSELinuxContext() { throw new UnsupportedOperationException(); }
    @Override public String getSystemProperty(String name, String defaultValue) { throw new UnsupportedOperationException(); }
    @Override public void setSystemProperty(String name, String value) { throw new UnsupportedOperationException(); }
    @Override public int addUserService(IShizukuServiceConnection conn, Bundle args) { throw new UnsupportedOperationException(); }
    @Override public int removeUserService(IShizukuServiceConnection conn, Bundle args) { throw new UnsupportedOperationException(); }
    @Override public boolean shouldShowRequestPermissionRationale() { return false; }
    @Override public void exit() { throw new UnsupportedOperationException(); }
    @Override public void attachUserService(IBinder binder, Bundle options) { throw new UnsupportedOperationException(); }
    @Override public void dispatchPackageChanged(android.content.Intent intent) { throw new UnsupportedOperationException(); }
    @Override public boolean isHidden(int uid) { throw new UnsupportedOperationException(); }
    @Override public void dispatchPermissionConfirmationResult(int requestUid, int requestPid, int requestCode, Bundle data) { throw new UnsupportedOperationException(); }
    @Override public int getFlagsForUid(int uid, int mask) { throw new UnsupportedOperationException(); }
    @Override public void updateFlagsForUid(int uid, int mask, int value) { throw new UnsupportedOperationException(); }
}
