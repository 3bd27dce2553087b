/*
 * Builds a media entry from a JSON object whose field names vary, trying several alternative keys
 * for each value and defaulting missing text to empty strings and missing ids to 0. Nested player
 * objects go through PlayerSource.fromJson, and nested episode objects recurse into fromJson, so a
 * show and its episodes form a tree. Ids count only when positive and within int range. For
 * entries that look like episodes, a plain id is reused as the episode id with its sign dropped.
 */
package com.bravavex.tv;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MediaItem {
    public int id;
    public int episodeId = 0;
    public String type = "";
    public String title = "";
    public String poster = "";
    public String backdrop = "";
    public String year = "";
    public String rating = "";
    public String overview = "";
    public String playerUrl = "";
    public String pageUrl = "";
    public String season = "";
    public String episode = "";
    public int contentId = 0;
    public int nextEpisodeId = 0;
    public String nextEpisodeTitle = "";
    public final List<PlayerSource> players = new ArrayList<>();
    public final List<MediaItem> episodes = new ArrayList<>();

    public static MediaItem fromJson(JSONObject item) {
        MediaItem m = new MediaItem();
        // Keys are tried in order and the first positive int wins, so {"id": 0, "post_id": 42}
        // gives 42.
        m.id = flexibleInt(item, "id", "post_id", "ID");
        m.episodeId = flexibleInt(item, "episode_id", "episodeId", "episode_post_id", "episodePostId");
        boolean episodeType = "episode".equalsIgnoreCase(item.optString("type", ""));
        // Entries carrying season/episode data are treated as episodes even without an explicit id field
        boolean episodeMeta = episodeType
                || item.has("episode") || item.has("episode_number") || item.has("episodeNumber")
                || item.has("season") || item.has("season_number") || item.has("seasonNumber");
        // This runs only when no episode key gave a positive value, and it accepts negative ids,
        // so {"type":"episode","id":-15} gets episodeId 15 while id stays 0.
        if (m.episodeId <= 0 && episodeMeta) {
            m.episodeId = flexibleAbsInt(item, "id", "ID", "post_id");
        }
        m.type = item.optString("type", "");
        m.title = item.optString("title", "");
        m.poster = item.optString("poster", "");
        m.backdrop = item.optString("backdrop", "");
        m.year = item.optString("year", "");
        m.rating = item.optString("rating", "");
        m.overview = item.optString("overview", "");
        m.playerUrl = item.optString("player_url", "");
        m.pageUrl = item.optString("page_url", "");
        // Season and episode stay strings, so a numeric 3 becomes "3"; a JSON null or blank value
        // moves on to the next key.
        m.season = flexibleString(item, "season", "season_number", "seasonNumber");
        m.episode = flexibleString(item, "episode", "episode_number", "episodeNumber", "number");
        m.contentId = flexibleInt(item, "content_id", "contentId", "parent_id", "parentId");
        m.nextEpisodeId = flexibleInt(item, "next_episode_id", "nextEpisodeId");
        m.nextEpisodeTitle = item.optString("next_episode_title", "");
        JSONArray players = item.optJSONArray("players");
        if (players != null) {
            for (int i = 0; i < players.length(); i++) {
                // Non-object array elements are skipped instead of failing the whole item.
                JSONObject p = players.optJSONObject(i);
                if (p != null) m.players.add(PlayerSource.fromJson(p));
            }
        }
        JSONArray episodes = item.optJSONArray("episodes");
        if (episodes != null) {
            for (int i = 0; i < episodes.length(); i++) {
                JSONObject ep = episodes.optJSONObject(i);
                // Each nested episode gets the same key fallbacks and may itself carry episodes,
                // with no depth limit.
                if (ep != null) m.episodes.add(MediaItem.fromJson(ep));
            }
        }
        return m;
    }

    /**
     * Returns the first present, non-null value with surrounding whitespace trimmed, or the empty
     * string if every key is absent or blank.
     */
    private static String flexibleString(JSONObject item, String... keys) {
        for (String key : keys) {
            if (key == null || key.isEmpty() || !item.has(key)) continue;
            Object value = item.opt(key);
            if (value == null || value == JSONObject.NULL) continue;
            String text = String.valueOf(value).trim();
            if (!text.isEmpty()) return text;
        }
        return "";
    }

    /**
     * Accepts a JSON number or numeric text such as " 12 ". Fractional numbers are truncated by
     * longValue, so 7.9 gives 7, while the text "7.9" fails to parse and is skipped. Values
     * outside 1..Integer.MAX_VALUE are passed over, and 0 means nothing usable was found.
     */
    private static int flexibleInt(JSONObject item, String... keys) {
        for (String key : keys) {
            if (key == null || key.isEmpty() || !item.has(key)) continue;
            Object value = item.opt(key);
            if (value instanceof Number) {
                long n = ((Number) value).longValue();
                if (n > 0L && n <= Integer.MAX_VALUE) return (int) n;
            }
            if (value != null) {
                try {
                    long n = Long.parseLong(String.valueOf(value).trim());
                    if (n > 0L && n <= Integer.MAX_VALUE) return (int) n;
                } catch (Exception ignored) {
                }
            }
        }
        return 0;
    }

    /**
     * Works like flexibleInt but takes the absolute value first, so -15 yields 15; Long.MIN_VALUE
     * stays negative under Math.abs and is rejected by the range check.
     */
    private static int flexibleAbsInt(JSONObject item, String... keys) {
        for (String key : keys) {
            if (key == null || key.isEmpty() || !item.has(key)) continue;
            Object value = item.opt(key);
            if (value instanceof Number) {
                long n = Math.abs(((Number) value).longValue());
                if (n > 0L && n <= Integer.MAX_VALUE) return (int) n;
            }
            if (value != null) {
                try {
                    long n = Math.abs(Long.parseLong(String.valueOf(value).trim()));
                    if (n > 0L && n <= Integer.MAX_VALUE) return (int) n;
                } catch (Exception ignored) {
                }
            }
        }
        return 0;
    }
}
