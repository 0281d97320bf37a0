/*
 * Stores the whole preset list as one JSON array string under a single key in private
 * SharedPreferences. loadAll parses it into Preset objects and fills missing keys with defaults.
 * saveAll serializes a list back. add, update and remove each load the full list, change it and
 * save all of it, so an index is a position in the stored array. Failures are swallowed: a parse
 * error returns the presets read before it, and a failed save leaves the stored value unchanged.
 */
package com.selvario.filereplacer;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 预设管理：保存/读取 预设列表（每个预设含名称、源文件列表、目标设置、浮标文字/配色）
 */
public class PresetManager {

    private static final String PREFS = "filereplacer_presets";
    private static final String KEY = "presets";
    private final SharedPreferences sp;

    public PresetManager(Context ctx) {
        // Uses the application context, so the manager does not keep the passed Context, such as
        // an Activity, alive.
        this.sp = ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public List<Preset> loadAll() {
        List<Preset> list = new ArrayList<>();
        try {
            // A missing key reads as "[]", which gives an empty list.
            JSONArray arr = new JSONArray(sp.getString(KEY, "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                // An entry without a name gets its position plus one as a suffix, so the third
                // entry ends in 3.
                Preset p = new Preset(o.optString("name", "预设" + (i + 1)));
                p.targetTreeUri = o.optString("targetTreeUri", "");
                p.targetPath = o.optString("targetPath", "");
                p.mode = o.optInt("mode", Engines.MODE_SAF);
                // legacy "useRoot" flag maps to MODE_ROOT
                if (o.optBoolean("useRoot", false) && p.mode == Engines.MODE_SAF) {
                    p.mode = Engines.MODE_ROOT;
                }
                p.floatText = o.optString("floatText", "替换");
                p.floatColor = o.optString("floatColor", "#2196F3");
                p.activeColor = o.optString("activeColor", "#FF9800");
                JSONArray farr = o.optJSONArray("sourceUris");
                if (farr != null) {
                    // getString throws on a non-string entry. The catch below then ends loading,
                    // dropping this preset and all later ones.
                    for (int j = 0; j < farr.length(); j++) p.sourceUris.add(farr.getString(j));
                }
                list.add(p);
            }
        } catch (Exception ignored) {}
        return list;
    }

    /**
     * useRoot is never written, so once a list has been saved, legacy entries carry only mode.
     */
    public void saveAll(List<Preset> list) {
        try {
            JSONArray arr = new JSONArray();
            for (Preset p : list) {
                JSONObject o = new JSONObject();
                o.put("name", p.name);
                o.put("targetTreeUri", p.targetTreeUri);
                o.put("targetPath", p.targetPath);
                o.put("mode", p.mode);
                o.put("floatText", p.floatText);
                o.put("floatColor", p.floatColor);
                o.put("activeColor", p.activeColor);
                JSONArray farr = new JSONArray();
                for (String u : p.sourceUris) farr.put(u);
                o.put("sourceUris", farr);
                arr.put(o);
            }
            // apply persists asynchronously, but a later loadAll in the same process already sees
            // the new string.
            sp.edit().putString(KEY, arr.toString()).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Names are not checked for duplicates here. PresetBackup.importMissing does that before
     * calling add.
     */
    public void add(Preset p) {
        List<Preset> list = loadAll();
        list.add(p);
        saveAll(list);
    }

    /**
     * An out-of-range index changes nothing and saves nothing.
     */
    public void update(int index, Preset p) {
        List<Preset> list = loadAll();
        if (index >= 0 && index < list.size()) {
            list.set(index, p);
            saveAll(list);
        }
    }

    public void remove(int index) {
        List<Preset> list = loadAll();
        if (index >= 0 && index < list.size()) {
            list.remove(index);
            saveAll(list);
        }
    }

    /** 单个预设 */
    public static class Preset {
        public String name;
        public List<String> sourceUris = new ArrayList<>();
        public String targetTreeUri = "";
        public String targetPath = "";
        public int mode = Engines.MODE_SAF;
        public String floatText = "替换";
        public String floatColor = "#2196F3";
        public String activeColor = "#FF9800";

        public Preset(String name) { this.name = name; }

        /**
         * Needs at least one source and a target for the mode. MODE_SAF uses the tree URI. Any other
         * mode uses the path, which must not be blank.
         */
        public boolean isValid() {
            return !sourceUris.isEmpty()
                    && (mode == Engines.MODE_SAF
                        ? (targetTreeUri != null && !targetTreeUri.isEmpty())
                        : (targetPath != null && !targetPath.trim().isEmpty()));
        }

        /**
         * In MODE_SAF, targetTreeUri must be non-null here, although isValid tolerates null.
         */
        public String targetSummary() {
            if (mode == Engines.MODE_SAF) {
                return targetTreeUri.isEmpty() ? "未选择" : targetTreeUri;
            }
            return targetPath == null || targetPath.isEmpty() ? "未填写" : targetPath;
        }
    }
}
