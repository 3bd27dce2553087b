/*
 * Fetches catalog data from one JSON endpoint by building query strings and turns the responses
 * into MediaItem lists or single items. Every request goes through getJson, which reads the whole
 * body, parses it and throws unless the root object has a true "success" flag. List calls then
 * hand the "items" array to parseItems. categoryPage maps section aliases before encoding them,
 * and detailEpisode tries several query forms in turn until one yields the requested episode.
 */
package com.bravavex.tv;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiClient {
    public static final String API = "https://streaming.example/api/mobile-v3.php";

    public static JSONObject getHome() throws Exception { return getJson(API + "?section=home"); }
    /**
     * optJSONArray returns null when "items" is missing, so parseItems turns that into an empty
     * list rather than an error.
     */
    public static List<MediaItem> popular() throws Exception { return parseItems(getJson(API + "?section=popular").optJSONArray("items")); }
    public static List<MediaItem> recommended() throws Exception { return parseItems(getJson(API + "?section=recommended").optJSONArray("items")); }
    public static List<MediaItem> search(String q) throws Exception { return parseItems(getJson(API + "?search=" + URLEncoder.encode(q, "UTF-8")).optJSONArray("items")); }

    public static JSONObject categoryPage(String section, int page, int perPage) throws Exception {
        return categoryPage(section, page, perPage, "", "");
    }

    public static JSONObject categoryPage(String section, int page, int perPage, String taxonomy, String term) throws Exception {
        // Section aliases are mapped first: "movies" becomes "movie" and null becomes "catalog";
        // any other value is sent as given.
        String url = API + "?section=" + URLEncoder.encode(normalizeSection(section), "UTF-8")
                + "&page=" + page + "&per_page=" + perPage;
        // The filter is added only when both parts are non-empty; a taxonomy without a term, or a
        // term without a taxonomy, is dropped without notice.
        if (taxonomy != null && !taxonomy.isEmpty() && term != null && !term.isEmpty()) {
            url += "&taxonomy=" + URLEncoder.encode(taxonomy, "UTF-8")
                    + "&term=" + URLEncoder.encode(term, "UTF-8");
        }
        return getJson(url);
    }

    private static String normalizeSection(String section) {
        if (section == null) return "catalog";
        if ("movies".equals(section)) return "movie";
        if ("series".equals(section)) return "series";
        return section;
    }

    public static JSONObject taxonomyTerms(String taxonomy) throws Exception {
        return getJson(API + "?terms=" + URLEncoder.encode(taxonomy, "UTF-8"));
    }

    public static List<MediaItem> category(String section) throws Exception {
        // Returns only the first page of 30 entries; callers that need more must page through
        // categoryPage themselves.
        return parseItems(categoryPage(section, 1, 30).optJSONArray("items"));
    }

    /**
     * getJSONObject throws if "item" is absent, unlike the list calls, which tolerate a missing
     * array.
     */
    public static MediaItem detail(int id) throws Exception { return MediaItem.fromJson(getJson(API + "?id=" + id).getJSONObject("item")); }

    public static MediaItem detailEpisode(int episodeId) throws Exception {
        if (episodeId <= 0) throw new IllegalArgumentException("Invalid episode id");
        // Coba beberapa format endpoint episode secara berurutan.
        String[] urls = new String[] {
                API + "?episode_id=" + episodeId,
                API + "?id=-" + episodeId,
                API + "?id=" + episodeId + "&type=episode",
                API + "?id=" + episodeId + "&scope=episode"
        };
        // Holds the most recent failure, so the exception thrown at the end comes from the last
        // URL tried.
        Exception last = null;
        for (String url : urls) {
            try {
                MediaItem item = MediaItem.fromJson(getJson(url).getJSONObject("item"));
                // A successful reply that carries some other item, such as a show instead of the
                // requested episode, is treated as a miss and the loop moves on to the next URL.
                if (isEpisodeResult(item, episodeId)) return item;
                last = new IllegalStateException("API returned non-episode item");
            } catch (Exception e) {
                last = e;
            }
        }
        throw last == null ? new IllegalStateException("Episode not found") : last;
    }

    private static boolean isEpisodeResult(MediaItem item, int episodeId) {
        if (item == null) return false;
        return item.episodeId > 0 && item.episodeId == episodeId;
    }

    public static List<MediaItem> parseItems(JSONArray a) {
        ArrayList<MediaItem> out = new ArrayList<>();
        if (a == null) return out;
        for (int i=0;i<a.length();i++) {
            // Entries that are not JSON objects are skipped, so the result can be shorter than the
            // array.
            JSONObject o = a.optJSONObject(i);
            if (o != null) out.add(MediaItem.fromJson(o));
        }
        return out;
    }

    private static JSONObject getJson(String u) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
        c.setConnectTimeout(12000); c.setReadTimeout(12000); c.setRequestProperty("Accept", "application/json"); c.setUseCaches(false);
        int code = c.getResponseCode();
        StringBuilder sb = new StringBuilder(); String line;
        // Responses outside 200–399 are read from the error stream, so a JSON error body can still
        // reach the "message" check below. Lines are joined without separators, which is harmless
        // for JSON.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(code >= 200 && code < 400 ? c.getInputStream() : c.getErrorStream(), StandardCharsets.UTF_8))) { while ((line=r.readLine()) != null) sb.append(line); } finally { c.disconnect(); }
        JSONObject root = new JSONObject(sb.toString());
        // A missing "success" key counts as failure, and the server's "message" becomes the
        // exception text.
        if (!root.optBoolean("success", false)) throw new IllegalStateException(root.optString("message", "API error"));
        return root;
    }
}
