/*
 * Prepares a Robolectric run before the app starts: it adds an external dir, sets the all-files
 * app op to its default mode, registers a documents provider over a new temporary folder, and
 * passes a new Shizuku service to Shizuku.onBinderReceived.
 */
package standin;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.pm.ProviderInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

import rikka.shizuku.Shizuku;

/**
 * Puts the stand-ins in place under Robolectric, as a device has them, before the app starts:
 * shared storage, the storage documents provider over a fresh folder, and a running Shizuku
 * service handed to the app the way the Shizuku app does (its binder reaches
 * Shizuku.onBinderReceived). su and run-as are the scripts in stubs/, found first on PATH (the
 * build sets it).
 */
public final class StandIns {

    /** The folder behind the storage provider, and the running Shizuku service. */
    public static File storage;
    public static ShizukuServiceStandIn shizuku;

    private StandIns() {}

    public static void device() throws Exception {
        ShadowEnvironment.addExternalDir("emulated/0");
        // As on a new device, all-files access is off until the user allows it.
        Application app = RuntimeEnvironment.getApplication();
        ((ShadowAppOpsManager) Shadow.extract(app.getSystemService(AppOpsManager.class))).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid, app.getPackageName(),
                AppOpsManager.MODE_DEFAULT);
        storage = storage();
        shizuku = shizuku(app.getPackageName());
    }

    /** Registers the storage provider over a new folder and returns that folder. */
    private static File storage() throws Exception {
        StorageProviderStandIn.folder = Files.createTempDirectory("storage").toFile();
        ProviderInfo info = new ProviderInfo();
        info.authority = StorageProviderStandIn.AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(StorageProviderStandIn.class).create(info);
        return StorageProviderStandIn.folder;
    }

    /** Starts a new Shizuku service stand-in (permission not yet granted) and hands it to the app. */
    private static ShizukuServiceStandIn shizuku(String packageName) {
        ShizukuServiceStandIn service = new ShizukuServiceStandIn();
        Shizuku.onBinderReceived(service, packageName);
        return service;
    }

    /** The Shizuku service stops: the app loses its binder. */
    public static void shizukuGone() {
        Shizuku.onBinderReceived(null, null);
    }
}
