/*
 * Mirrors the preset list as one JSON file per preset in the DIR_NAME folder at the external
 * storage root, and reads those files back to restore presets that are missing locally. sync
 * writes every named preset and deletes any other .json file there. importMissing parses each file
 * and adds, through PresetManager, the presets whose name is not yet stored. Both do nothing
 * unless hasAccess holds. Errors are swallowed: sync stops silently and importMissing returns 0.
 */
package com.selvario.filereplacer;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class PresetBackup {

    private static final String DIR_NAME = "预设";

    /**
     * True below Android 11 (R) without further checks. From R on, it is true only while the app
     * holds all-files access. The Context argument is not read.
     */
    public static boolean hasAccess(Context c) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager();
    }

    public static boolean dirExists() {
        File dir = backupDir();
        return dir != null && dir.isDirectory();
    }

    /**
     * True if the folder exists or could be created. The result of mkdirs is not trusted; the
     * folder is checked again afterwards.
     */
    public static boolean ensureDir() {
        File dir = backupDir();
        if (dir == null) return false;
        if (dir.isDirectory()) return true;
        dir.mkdirs();
        return dir.isDirectory();
    }

    /**
     * presets must be the complete current list, because backup files for presets not in it are
     * deleted.
     */
    public static void sync(Context c, List<PresetManager.Preset> presets) {
        if (!hasAccess(c)) return;
        try {
            File dir = backupDir();
            if (dir == null) return;
            dir.mkdirs();

            Set<String> keep = new HashSet<>();
            for (PresetManager.Preset p : presets) {
                // A blank name would sanitize to an empty base, giving a file called just ".json",
                // so such presets are not written.
                if (p == null || p.name == null || p.name.trim().isEmpty()) continue;
                // Names that sanitize alike share one file, and the later preset overwrites it:
                // "a/b" and "a:b" both become "a_b.json".
                String fn = sanitize(p.name) + ".json";
                keep.add(fn);
                writePreset(new File(dir, fn), p);
            }

            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) {
                    // Only names ending in ".json" are pruned. Leftover "x.json.tmp" files and
                    // other files are left alone.
                    if (f.getName().endsWith(".json") && !keep.contains(f.getName())) f.delete();
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Returns how many presets were added, or 0 when there is no access, no folder or an error.
     */
    public static int importMissing(Context c) {
        if (!hasAccess(c)) return 0;
        try {
            File dir = backupDir();
            if (dir == null || !dir.isDirectory()) return 0;

            PresetManager pm = new PresetManager(c);
            List<PresetManager.Preset> local = pm.loadAll();
            Set<String> existing = new HashSet<>();
            // Matching is on the exact stored name, not the sanitized file name.
            for (PresetManager.Preset p : local) existing.add(p.name);

            int added = 0;
            File[] files = dir.listFiles();
            if (files == null) return 0;
            for (File f : files) {
                if (!f.getName().endsWith(".json")) continue;
                PresetManager.Preset p = readPreset(f);
                // A null result means the file could not be read or parsed. Presets without
                // sources are not imported either.
                if (p == null || p.sourceUris.isEmpty()) continue;
                if (existing.contains(p.name)) continue;
                pm.add(p);
                // Recording the name here stops two backup files with the same name field from
                // both being imported.
                existing.add(p.name);
                added++;
            }
            return added;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns null when the platform reports no external storage directory.
     */
    static File backupDir() {
        File ext = Environment.getExternalStorageDirectory();
        return ext == null ? null : new File(ext, DIR_NAME);
    }

    private static String sanitize(String name) {
        // Each of the characters \ / : * ? " < > | becomes an underscore after trimming, and the
        // result is cut to 50 chars: "  a/b:c  " becomes "a_b_c".
        String s = name.trim().replaceAll("[\\\\/:*?\"<>|]", "_");
        return s.length() > 50 ? s.substring(0, 50) : s;
    }

    /**
     * Uses the same keys as PresetManager.saveAll, so readPreset can rebuild the preset with
     * matching field names.
     */
    private static void writePreset(File f, PresetManager.Preset p) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("name", p.name);
        jo.put("mode", p.mode);
        jo.put("targetPath", p.targetPath);
        jo.put("targetTreeUri", p.targetTreeUri);
        jo.put("floatText", p.floatText);
        jo.put("floatColor", p.floatColor);
        jo.put("activeColor", p.activeColor);
        JSONArray arr = new JSONArray();
        for (String u : p.sourceUris) arr.put(u);
        jo.put("sourceUris", arr);

        // write to a temp file first, then swap it in
        String tmp = f.getAbsolutePath() + ".tmp";
        try (FileOutputStream fos = new FileOutputStream(tmp)) {
            fos.write(jo.toString().getBytes(StandardCharsets.UTF_8));
        }
        File t = new File(tmp);
        f.delete();
        t.renameTo(f);
    }

    private static PresetManager.Preset readPreset(File f) {
        try (InputStream in = new FileInputStream(f)) {
            // The buffer has the file's length, capped at 1 << 20 = 1,048,576 bytes. An empty file
            // gives a zero-length buffer, n is 0, and null is returned.
            byte[] buf = new byte[(int) Math.min(f.length(), 1 << 20)];
            int n = in.read(buf);
            if (n <= 0) return null;
            JSONObject jo = new JSONObject(new String(buf, 0, n, StandardCharsets.UTF_8));
            // Without a name key, the file name is used minus ".json": "foo.json" gives "foo".
            PresetManager.Preset p = new PresetManager.Preset(jo.optString("name", f.getName().replace(".json", "")));
            // The defaults equal the Preset field initializers, so a missing key yields the same
            // value a new Preset has.
            p.mode = jo.optInt("mode", Engines.MODE_SAF);
            p.targetPath = jo.optString("targetPath", "");
            p.targetTreeUri = jo.optString("targetTreeUri", "");
            p.floatText = jo.optString("floatText", "替换");
            p.floatColor = jo.optString("floatColor", "#2196F3");
            p.activeColor = jo.optString("activeColor", "#FF9800");
            JSONArray arr = jo.optJSONArray("sourceUris");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) p.sourceUris.add(arr.optString(i));
            }
            return p;
        } catch (Exception e) {
            return null;
        }
    }
}
