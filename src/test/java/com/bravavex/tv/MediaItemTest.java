/*
 * Parses JSON through MediaItem.fromJson and checks which of the alias keys wins for ids and
 * numbers, and when an entry becomes an episode.
 */
package com.bravavex.tv;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MediaItem's key aliases and episode rules. */
@RunWith(RobolectricTestRunner.class)
public class MediaItemTest {
    private static MediaItem parse(String json) throws Exception { return MediaItem.fromJson(new JSONObject(json)); }

    @Test public void aliasesAndEpisodeRules() throws Exception {
        // id 0 falls back to post_id "12", and the type EPISODE, whatever its case, makes ID 5 the
        // episode id; numeric strings are trimmed and accepted.
        MediaItem e = parse("{\"id\":0,\"post_id\":\"12\",\"ID\":5,\"type\":\"EPISODE\",\"parent_id\":3,\"number\":4,\"seasonNumber\":\" 2 \",\"nextEpisodeId\":\"13\"}");
        assertEquals(12, e.id);
        assertEquals(5, e.episodeId);
        assertEquals(3, e.contentId);
        assertEquals("2 4 13", e.season + " " + e.episode + " " + e.nextEpisodeId);
        // A negative id without episodeId is read as episode 42 with no item id, while an explicit
        // episodeId wins, as the next check shows.
        MediaItem negative = parse("{\"id\":-42,\"season\":1}");
        assertEquals(0, negative.id);
        assertEquals(42, negative.episodeId);
        assertEquals(7, parse("{\"id\":-42,\"episodeId\":7,\"episode\":1}").episodeId);
        // The id 9.8 is truncated to 9, nested episodes become items of their own, and absent text
        // fields are empty rather than null.
        MediaItem movie = parse("{\"id\":9.8,\"title\":\"Film\",\"episodes\":[{\"id\":91,\"episode_number\":1}]}");
        assertEquals(9, movie.id);
        assertEquals(0, movie.episodeId);
        assertEquals(91, movie.episodes.get(0).episodeId);
        assertEquals("", movie.season + movie.year + movie.poster);
    }
}
