/*
 * Opens DetailsActivity under Robolectric with an id or an episode_id extra, then checks its
 * texts, its buttons and the Intents those buttons start. Stubs.start runs before each test.
 * details waits for a given text before it returns, since the screen fills in after launch.
 * buttons lists the text of every Button in view order, and click returns the Intent a press
 * started.
 */
package com.bravavex.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.Stubs;

/** The details of a movie, a series and an episode, and the error report. */
@RunWith(RobolectricTestRunner.class)
public class DetailsActivityTest {
    @Before public void stubs() throws Exception { Stubs.start(); }

    private static View screen(Activity a) { return a.getWindow().getDecorView(); }

    private static Activity details(Intent extras, String waitFor) throws Exception {
        Activity d = Robolectric.buildActivity(DetailsActivity.class, extras).setup().get();
        Host.waitFor(() -> Host.find(screen(d), waitFor) != null);
        return d;
    }

    private static List<String> buttons(Activity d) {
        List<String> out = new ArrayList<>();
        for (Button b : Host.views(screen(d), Button.class)) out.add(b.getText().toString());
        return out;
    }

    private static Intent click(Activity d, String text) {
        Host.find(screen(d), text).performClick();
        return shadowOf(d).getNextStartedActivity();
    }

    @Test public void movieShowsItsServersOrOnePlayButton() throws Exception {
        Activity d = details(new Intent().putExtra("id", 101), "SERVER STREAMING");
        // The first two texts are the title and a line with type, year and rating.
        assertEquals(List.of("Kota Hujan", "Film  •  2021  •  ★ 8.1"), Host.texts(screen(d)).subList(0, 2));
        // Server buttons show the name, and the quality and subtitle where given; the report
        // button comes after them.
        assertEquals(List.of("VidHide\n1080p • Sub Indo", "Abyss\n720p • Sub Indo", "Turbo\n720p", "MP4\n480p • Sub Indo", "SERVER 5", "⚠ LAPORKAN ERROR"), buttons(d));
        Intent play = click(d, "MP4");
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        // A direct file passes its type, name, URL, subtitle URL and title to the player.
        assertEquals("mp4 MP4 https://streaming.example/media/kota-hujan.mp4 https://streaming.example/media/kota-hujan.vtt Kota Hujan",
                play.getStringExtra("player_type") + " " + play.getStringExtra("player_name") + " " + play.getStringExtra("player_url") + " " + play.getStringExtra("subtitle_url") + " " + play.getStringExtra("title"));
        // The first server passes iframe markup as player_source instead of a URL.
        assertTrue(click(d, "VidHide").getStringExtra("player_source").startsWith("<iframe src="));
        ImageView poster = Host.views(screen(d), ImageView.class).get(0);
        Host.waitFor(() -> Host.shown(poster) != 0);
        // A movie with a single source shows one play button instead of a server list.
        Activity single = details(new Intent().putExtra("id", 102), "▶ PUTAR SEKARANG");
        Intent direct = click(single, "▶ PUTAR SEKARANG");
        assertEquals("iframe https://putarin.com/v/lt102", direct.getStringExtra("player_type") + " " + direct.getStringExtra("player_url"));
        // With no source at all, the screen says so.
        details(new Intent().putExtra("id", 114), "Sumber video belum tersedia untuk konten ini.");
    }

    @Test public void seriesGroupsItsEpisodesBySeason() throws Exception {
        Activity d = details(new Intent().putExtra("id", 201), "PILIH SEASON");
        // Season 1 shows first with its three episodes, and the report button comes before the
        // season buttons.
        assertEquals(List.of("⚠ LAPORKAN ERROR", "SEASON 1", "SEASON 2", "E1", "E2", "E3"), buttons(d));
        Host.find(screen(d), "SEASON 2").performClick();
        // Choosing season 2 replaces the episode buttons with its two episodes.
        assertEquals(List.of("⚠ LAPORKAN ERROR", "SEASON 1", "SEASON 2", "E1", "E2"), buttons(d));
        // E2 of season 2 opens episode 2022.
        assertEquals(2022, click(d, "E2").getIntExtra("episode_id", 0));
    }

    @Test public void episodeLeadsToTheNextAndStaleHistoryShowsTheExpectedSeries() throws Exception {
        Activity e = details(new Intent().putExtra("episode_id", 2012), "EPISODE BERIKUTNYA");
        // An episode's title names the series, season and episode, and its meta line reads S1 E2.
        assertEquals(List.of("Rumah Kenangan S1 Episode 2", "Episode  •  S1 E2"), Host.texts(screen(e)).subList(0, 2));
        // The next-episode button opens 2013 and closes this screen.
        assertEquals(2013, click(e, "EPISODE BERIKUTNYA").getIntExtra("episode_id", 0));
        assertTrue(e.isFinishing());
        // Episode 2201 sent with expected series 201 lands on the series page, and a toast reports
        // the update.
        Activity stale = details(new Intent().putExtra("episode_id", 2201).putExtra("expected_content_id", 201), "PILIH SEASON");
        assertEquals("Rumah Kenangan", Host.texts(screen(stale)).get(0));
        assertEquals("Riwayat episode lama diperbarui.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void reportOpensWhatsAppWithTheEncodedMessage() throws Exception {
        Activity d = details(new Intent().putExtra("id", 101), "LAPORKAN ERROR");
        Uri link = click(d, "LAPORKAN ERROR").getData();
        // The report link carries its text percent-encoded in the raw query. Decoded, that text
        // holds the title, year and page link, each on its own line.
        assertEquals("wa.me", link.getHost());
        assertTrue(link.getEncodedQuery().startsWith("text=Halo%20Admin"));
        assertTrue(link.getQueryParameter("text").contains("\nJudul: Kota Hujan\nTahun: 2021\nLink: https://streaming.example/film/kota-hujan\n"));
    }

    @Test public void invalidOrUnknownContentSaysSo() throws Exception {
        // No id at all is invalid, while the id 999, which the server cannot serve, shows the load
        // failure.
        details(new Intent(), "Konten tidak valid.");
        details(new Intent().putExtra("id", 999), "Konten tidak dapat dimuat. Periksa koneksi lalu coba lagi.");
    }
}
