package com.bravavex.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Future;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Stubs;

/**
 * The home screen (a try behind the licence gate), continue watching, the app update and the
 * online presence.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The Robolectric application context, used to build intents and to reach the shared store and
     * the shadowed package manager.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before public void stubs() throws Exception { Stubs.start(); }

    /**
     * System properties outlive a single test in the same JVM, so both are cleared here to stop an
     * update offer from reaching later tests.
     */
    @After public void noUpdate() { System.clearProperty("stubs.update.offer"); System.clearProperty("stubs.update.apk"); }

    private static View screen(Activity a) { return a.getWindow().getDecorView(); }

    /**
     * Runs the activity through setup, then waits for the "Populer" heading as the sign that home
     * data is on screen; waitFor fails the test after 800 steps if it never appears.
     */
    private static Activity home(ActivityController<MainActivity> c) throws Exception {
        Activity a = c.setup().get();
        Host.waitFor(() -> Host.find(screen(a), "Populer") != null);
        return a;
    }

    /** The cards under a row's heading. */
    private static ViewGroup row(Activity a, String heading) {
        // Throws NullPointerException when the heading is not visible, so callers must have waited
        // for it first.
        View h = Host.find(screen(a), heading);
        ViewGroup rows = (ViewGroup) h.getParent();
        // The card row is taken to be the sibling right after the heading in the same parent, with
        // the cards inside its first child; another layout gives a ClassCastException or a wrong
        // row.
        return (ViewGroup) ((ViewGroup) rows.getChildAt(rows.indexOfChild(h) + 1)).getChildAt(0);
    }

    /**
     * getNextStartedActivity hands back and consumes the next queued intent, so each click is read
     * exactly once, and null comes back when the click started nothing.
     */
    private static Intent click(Activity a, View v) { v.performClick(); return shadowOf(a).getNextStartedActivity(); }

    @Test public void homeShowsTheServersListsAndNavigates() throws Exception {
        Activity a = home(Robolectric.buildActivity(MainActivity.class));
        List<String> texts = Host.texts(screen(a));
        // With nothing watched yet, the first five texts are the four navigation buttons followed
        // by the first row heading.
        assertEquals(List.of("CARI", "FILM", "SERIES", "GENRE", "Populer"), texts.subList(0, 5));
        assertFalse(texts.contains("Lanjutkan Menonton"));
        assertTrue(texts.containsAll(List.of("Rekomendasi", "Film", "Series")));
        assertEquals("Rumah Kenangan", Host.texts(row(a, "Populer").getChildAt(0)).get(0));
        assertEquals("Surat untuk Ayah", Host.texts(row(a, "Rekomendasi").getChildAt(1)).get(0));
        assertEquals(14, row(a, "Film").getChildCount());
        assertEquals(2, row(a, "Series").getChildCount());
        assertEquals(SearchActivity.class.getName(), click(a, Host.find(screen(a), "CARI")).getComponent().getClassName());
        Intent movies = click(a, Host.find(screen(a), "FILM"));
        assertEquals(CategoryActivity.class.getName(), movies.getComponent().getClassName());
        assertEquals("movies", movies.getStringExtra("type"));
        assertEquals("series", click(a, Host.find(screen(a), "SERIES")).getStringExtra("type"));
        Intent genre = click(a, Host.find(screen(a), "GENRE"));
        assertEquals(TaxonomyActivity.class.getName(), genre.getComponent().getClassName());
        assertEquals("genre", genre.getStringExtra("taxonomy"));
        Intent details = click(a, row(a, "Series").getChildAt(1));
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        // The card's item id travels as the "id" extra.
        assertEquals(202, details.getIntExtra("id", 0));
    }

    @Test public void playedItemsComeFirstOnHomeAndReopen() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class);
        home(c);
        // One movie opened by id and one episode opened by episode_id, so the row must hold both
        // kinds.
        for (Intent open : new Intent[] {new Intent(app, DetailsActivity.class).putExtra("id", 101), new Intent(app, DetailsActivity.class).putExtra("episode_id", 2012)}) {
            Activity d = Robolectric.buildActivity(DetailsActivity.class, open).setup().get();
            Host.waitFor(() -> Host.find(screen(d), "SERVER STREAMING") != null);
            // The first visible Button on the details screen is taken to be the one that starts
            // playback.
            assertEquals(PlayerActivity.class.getName(), click(d, Host.views(screen(d), android.widget.Button.class).get(0)).getComponent().getClassName());
        }
        // No new home activity is built, so the pause and resume must be what refreshes the rows.
        c.pause().resume();
        // Both headings are awaited so that the row lookups below see a complete screen.
        Host.waitFor(() -> Host.find(screen(c.get()), "Lanjutkan Menonton") != null && Host.find(screen(c.get()), "Populer") != null);
        ViewGroup last = row(c.get(), "Lanjutkan Menonton");
        assertEquals(2, last.getChildCount());
        // Newest first: the episode, played last, leads, and its title carries the season and the
        // episode number.
        assertEquals("Rumah Kenangan S1 Episode 2", Host.texts(last.getChildAt(0)).get(0));
        assertEquals("Kota Hujan", Host.texts(last.getChildAt(1)).get(0));
        Intent again = click(c.get(), last.getChildAt(0));
        assertEquals(2012, again.getIntExtra("episode_id", 0));
        // Reopening an episode also passes its parent content id, 201 here, as
        // expected_content_id.
        assertEquals(201, again.getIntExtra("expected_content_id", 0));
        Activity d = Robolectric.buildActivity(DetailsActivity.class, again).setup().get();
        Host.waitFor(() -> Host.find(screen(d), "EPISODE BERIKUTNYA") != null);
        assertEquals("Rumah Kenangan S1 Episode 2", Host.texts(screen(d)).get(0));
    }

    /**
     * A positive contentId makes an episode whose episodeId equals its id; otherwise the item is a
     * movie.
     */
    private static MediaItem item(int id, int contentId) {
        MediaItem m = new MediaItem();
        m.id = id; m.contentId = contentId; m.title = "T" + id;
        if (contentId > 0) { m.type = "episode"; m.episodeId = id; m.season = "1"; m.episode = "2"; } else m.type = "movie";
        return m;
    }

    @Test public void lastWatchedRules() {
        // The rules checked: a null item is ignored, a later episode of the same content replaces
        // the earlier one, the newest entry comes first, and the list keeps at most 20 entries.
        LastWatchedStore.remember(app, item(1, 0));
        LastWatchedStore.remember(app, item(91, 9));
        LastWatchedStore.remember(app, item(2, 0));
        LastWatchedStore.remember(app, item(92, 9));
        LastWatchedStore.remember(app, null);
        List<MediaItem> list = LastWatchedStore.list(app);
        assertEquals(3, list.size());
        // Traced: after 1, 91, 2 and 92, the entry for 91 is gone because 92 shares contentId 9,
        // which leaves 92, 2, 1.
        assertArrayEquals(new int[] {92, 2, 1}, list.stream().mapToInt(m -> m.id).toArray());
        assertEquals(92, list.get(0).episodeId);
        assertEquals(9, list.get(0).contentId);
        assertEquals(0, list.get(1).episodeId);
        // Twenty-five more movies bring the total to 28, so the cap keeps the newest 20, led by
        // 124.
        for (int i = 100; i < 125; i++) LastWatchedStore.remember(app, item(i, 0));
        list = LastWatchedStore.list(app);
        assertEquals(20, list.size());
        assertEquals(124, list.get(0).id);
    }

    private static AlertDialog offered(Activity a) throws Exception {
        // Waits until an AlertDialog is showing and returns the latest one, which the tests treat
        // as the update offer.
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test public void updateDownloadsThroughTheRedirectAndOpensTheInstaller() throws Exception {
        System.setProperty("stubs.update.offer", "9999");
        // The apk link goes through a redirect; the test later expects exactly one request to it
        // and a saved file identical to what the final address serves.
        System.setProperty("stubs.update.apk", "https://streaming.example/download/latest");
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        int mark = Host.mark();
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = offered(a);
        // The update check sends the TV type and the running version code, 4341, as its query,
        // below the offered 9999.
        assertEquals("type=tv&version_code=4341", Host.sent(mark, "/update.php").get(0).getString("query"));
        assertTrue(Host.texts(dialog.getWindow().getDecorView()).contains("Update BRAVAVEX TV 9999"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The installer intent is started only after the download ends, so its arrival marks that
        // the download is finished.
        Host.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        // Index 1 is the progress dialog shown after the offer dialog at index 0.
        List<String> progress = Host.texts(ShadowDialog.getShownDialogs().get(1).getWindow().getDecorView());
        assertEquals("Mengunduh Update BRAVAVEX TV", progress.get(0));
        assertTrue(progress.contains("100%"));
        Intent install = shadowOf(a).getNextStartedActivity();
        // The file is handed over through a content URI of the app's provider, and the intent
        // grants read access to it.
        assertEquals("content://com.bravavex.tv.updatefiles/BRAVAVEX-TV-update.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(1, Host.sent(mark, "/download/latest").size());
        byte[] served;
        try (InputStream in = new URL("https://streaming.example/download/BRAVAVEX-Android-TV.apk").openStream()) { served = in.readAllBytes(); }
        try (InputStream in = app.getContentResolver().openInputStream(install.getData())) { assertArrayEquals(served, in.readAllBytes()); }
    }

    @Test public void updateAsksForInstallPermissionAndRefusesASmallFile() throws Exception {
        System.setProperty("stubs.update.offer", "9999");
        System.setProperty("stubs.update.apk", "https://streaming.example/posters/red.png");
        // Without install permission, accepting the offer must open the settings screen instead of
        // downloading.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        offered(a).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle(1);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Aktifkan 'Izinkan dari sumber ini'"));
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.bravavex.tv", settings.getDataString());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // Clears the dialog record so that offered(b) waits for the new activity's dialog and not
        // the one from the first activity.
        ShadowAlertDialog.reset();
        Activity b = Robolectric.buildActivity(MainActivity.class).setup().get();
        offered(b).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The link now points at a 186-byte image, which the app rejects as too small with a
        // failure dialog and no installer intent.
        Host.waitFor(() -> "Update gagal".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertTrue(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("File update terlalu kecil (186 byte)."));
        assertNull(shadowOf(b).getNextStartedActivity());
    }

    @Test public void presencePingsAtStartAndOnEachScreenAndStopsWithHome() throws Exception {
        int mark = Host.mark();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // A second screen is started so that its own ping follows those of the home.
        Robolectric.buildActivity(SearchActivity.class).setup();
        // sent throws checked exceptions, so the lambda turns a failure into false and keeps
        // waiting for at least three pings.
        Host.waitFor(() -> { try { return Host.sent(mark, "/heartbeat").size() >= 3; } catch (Exception e) { return false; } });
        List<JSONObject> pings = Host.sent(mark, "/heartbeat");
        JSONObject first = new JSONObject(pings.get(0).getString("body"));
        assertEquals("android-tv", first.getString("source"));
        assertTrue(first.getString("client_id").startsWith("tv-"));
        assertEquals("Browsing Beranda", first.getString("page") + " " + first.getString("title"));
        JSONObject last = new JSONObject(pings.get(2).getString("body"));
        assertEquals("Browsing Search", last.getString("page") + " " + last.getString("title"));
        // The scheduled Future sits in OnlinePresence's private static field, reachable only
        // through reflection.
        Field task = OnlinePresence.class.getDeclaredField("task");
        task.setAccessible(true);
        Future<?> schedule = (Future<?>) task.get(null);
        assertFalse(schedule.isCancelled());
        // Destroying the home must cancel the schedule and clear the field back to null.
        c.pause().stop().destroy();
        assertTrue(schedule.isCancelled());
        assertNull(task.get(null));
    }
}
