package com.bravavex.tv;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What was played last, newest first, one entry per title: an episode replaces the earlier entry
 * of its series (same contentId). Kept as a JSON array in SharedPreferences, at most MAX entries.
 */
public final class LastWatchedStore {
    private static final String PREFS = "bravavex_last_watched";
    private static final int MAX = 20;

    private static SharedPreferences prefs(Context c) { return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }

    private static JSONArray read(Context c) {
        try { return new JSONArray(prefs(c).getString("items", "[]")); } catch (Exception e) { return new JSONArray(); }
    }

    /**
     * An episode is keyed by its series, anything else by its own id.
     */
    private static int key(int id, int contentId) { return contentId > 0 ? contentId : id; }

    public static void remember(Context c, MediaItem m) {
        if (m == null) return;
        try {
            JSONObject o = new JSONObject();
            o.put("id", m.id); o.put("type", m.type); o.put("title", m.title); o.put("poster", m.poster);
            o.put("year", m.year); o.put("rating", m.rating);
            if (m.episodeId > 0) o.put("episode_id", m.episodeId);
            if (m.contentId > 0) o.put("content_id", m.contentId);
            // MediaItem.fromJson reads any season or episode key as episode data, so they are
            // written only when set.
            if (!m.season.isEmpty()) o.put("season", m.season);
            if (!m.episode.isEmpty()) o.put("episode", m.episode);
            JSONArray old = read(c), out = new JSONArray();
            out.put(o);
            int k = key(m.id, m.contentId);
            for (int i = 0; i < old.length() && out.length() < MAX; i++) {
                JSONObject e = old.optJSONObject(i);
                if (e != null && key(e.optInt("id"), e.optInt("content_id")) != k) out.put(e);
            }
            prefs(c).edit().putString("items", out.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    public static List<MediaItem> list(Context c) { return ApiClient.parseItems(read(c)); }
}
