/*
 * Keeps the source settings and per-file reading progress as JSON strings in one private
 * SharedPreferences file. The readers reparse on each call and return an empty object when the
 * text is missing or unparseable. The synchronized writers rewrite the whole string.
 */
package cn.brivorio.tv;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/** 配置 + 阅读进度持久化（SharedPreferences, JSON 文本；纯 org.json，零依赖）。*/
public final class Cfg {
    private Cfg(){}

    public static SharedPreferences sp(Context c) {
        return c.getSharedPreferences("brivorio_tv", Context.MODE_PRIVATE);
    }

    /** 读取当前 NAS 配置。*/
    public static JSONObject get(Context c) {
        try { return new JSONObject(sp(c).getString("cfg", "{}")); }
        catch (Exception e) { return new JSONObject(); }
    }

    public static synchronized void set(Context c, JSONObject cfg) {
        sp(c).edit().putString("cfg", cfg.toString()).apply();
    }

    /** 按文件路径读取阅读进度，无则返回空对象。*/
    public static JSONObject progress(Context c, String path) {
        if (path == null) return new JSONObject();
        try {
            JSONObject all = new JSONObject(sp(c).getString("progress", "{}"));
            JSONObject v = all.optJSONObject(path);
            return v != null ? v : new JSONObject();
        } catch (Exception e) { return new JSONObject(); }
    }

    /**
     * Reads, modifies and rewrites the whole progress map; synchronized so two saves through this
     * method cannot drop each other's entry.
     */
    public static synchronized void setProgress(Context c, String path, JSONObject v) {
        if (path == null) return;
        try {
            JSONObject all = new JSONObject(sp(c).getString("progress", "{}"));
            all.put(path, v);
            sp(c).edit().putString("progress", all.toString()).apply();
        } catch (Exception ignore) {}
    }
}
