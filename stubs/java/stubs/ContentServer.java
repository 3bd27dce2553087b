/*
 * Stand-in for the content API https://streaming.example/api/mobile-v3.php (ApiClient) and the
 * poster images its items name. It answers every query ApiClient sends from the catalogue in
 * stubs/data/catalogue.json: home and popular (most viewed), recommended (best rated), search,
 * a section page filtered by type and optionally by a taxonomy term, the terms of a taxonomy with
 * counts, one item by id, and one episode by episode_id or a negative id.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

final class ContentServer {
    private static final Path DATA = Paths.get("stubs", "data");

    static void register(HttpServer server) {
        Stubs.route(server, "/streaming.example/api/mobile-v3.php", (x, q, body) -> Stubs.send(x, 200, "application/json", answer(q).toString()));
        Stubs.route(server, "/streaming.example/posters/", (x, q, body) -> {
            Path file = DATA.resolve("posters").resolve(Paths.get(x.getRequestURI().getPath()).getFileName().toString());
            if (Files.isRegularFile(file)) Stubs.send(x, 200, "image/png", Files.readAllBytes(file));
            else Stubs.send(x, 404, "text/plain", "not found");
        });
    }

    static JSONObject answer(Map<String, String> q) throws Exception {
        JSONObject catalogue = new JSONObject(new String(Files.readAllBytes(DATA.resolve("catalogue.json")), "UTF-8"));
        List<JSONObject> items = new ArrayList<>();
        JSONArray all = catalogue.getJSONArray("items");
        for (int i = 0; i < all.length(); i++) items.add(all.getJSONObject(i));
        JSONObject ok = new JSONObject().put("success", true);

        String id = q.containsKey("episode_id") ? "-" + q.get("episode_id") : q.get("id");
        if (id != null) {
            JSONObject found = null;
            int n = Integer.parseInt(id);
            for (JSONObject o : items) {
                if (n > 0 && o.getInt("id") == n) found = o;
                JSONArray eps = o.optJSONArray("episodes");
                for (int i = 0; n < 0 && eps != null && i < eps.length(); i++) if (eps.getJSONObject(i).getInt("id") == -n) found = eps.getJSONObject(i);
            }
            if (found == null) return new JSONObject().put("success", false).put("message", "Konten tidak ditemukan.");
            return ok.put("item", found);
        }
        if (q.containsKey("search")) {
            String s = q.get("search").toLowerCase(Locale.ROOT);
            return ok.put("items", list(items, o -> o.optString("title").toLowerCase(Locale.ROOT).contains(s), null, 0, 1000));
        }
        if (q.containsKey("terms")) {
            String taxonomy = q.get("terms");
            JSONObject labels = catalogue.getJSONObject("terms").optJSONObject(taxonomy);
            JSONArray terms = new JSONArray();
            for (Iterator<String> it = labels == null ? new ArrayList<String>().iterator() : labels.keys(); it.hasNext(); ) {
                String value = it.next();
                int count = 0;
                for (JSONObject o : items) if (hasTerm(o, taxonomy, value)) count++;
                terms.put(new JSONObject().put("label", labels.getString(value)).put("value", value).put("count", count));
            }
            return ok.put("terms", terms);
        }
        String section = q.getOrDefault("section", "home");
        Comparator<JSONObject> byViews = Comparator.comparingInt(o -> -o.optInt("views"));
        if (section.equals("home")) return ok.put("popular", list(items, o -> true, byViews, 0, 20));
        if (section.equals("popular")) return ok.put("items", list(items, o -> true, byViews, 0, 20));
        if (section.equals("recommended")) return ok.put("items", list(items, o -> true, Comparator.comparingDouble(o -> -o.optDouble("rating", 0)), 0, 20));
        int page = Math.max(1, Integer.parseInt(q.getOrDefault("page", "1")));
        int perPage = Math.max(1, Integer.parseInt(q.getOrDefault("per_page", "20")));
        String taxonomy = q.getOrDefault("taxonomy", ""), term = q.getOrDefault("term", "");
        Predicate<JSONObject> match = o -> (section.equals("catalog") || section.equals(o.optString("type")))
                && (taxonomy.isEmpty() || hasTerm(o, taxonomy, term));
        int total = list(items, match, null, 0, Integer.MAX_VALUE).length();
        return ok.put("items", list(items, match, null, (page - 1) * perPage, perPage)).put("page", page).put("per_page", perPage).put("total", total);
    }

    private static boolean hasTerm(JSONObject o, String taxonomy, String value) {
        JSONArray a = o.optJSONArray(taxonomy);
        for (int i = 0; a != null && i < a.length(); i++) if (value.equals(a.optString(i))) return true;
        return false;
    }

    /** The matching items, sorted, from offset on, at most limit, without players and episodes. */
    private static JSONArray list(List<JSONObject> items, Predicate<JSONObject> match, Comparator<JSONObject> order, int offset, int limit) throws Exception {
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject o : items) if (match.test(o)) hits.add(o);
        if (order != null) hits.sort(order);
        JSONArray out = new JSONArray();
        for (int i = offset; i < hits.size() && out.length() < limit; i++) {
            JSONObject card = new JSONObject(hits.get(i).toString());
            card.remove("players"); card.remove("episodes");
            out.put(card);
        }
        return out;
    }
}
