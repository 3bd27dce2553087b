/*
 * Runs the browse screens under Robolectric, with Stubs.start before each test. One test follows a
 * taxonomy's terms to one term's items, one loads a section page by page with its posters, and one
 * covers search. cards takes every clickable LinearLayout as a card and its first text as the
 * title. open clicks the card that holds a title and returns the Intent it started.
 */
package com.bravavex.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Stubs;

/** A category page by page, a taxonomy term's items, and search. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    @Before public void stubs() throws Exception { Stubs.start(); }

    private static View screen(Activity a) { return a.getWindow().getDecorView(); }

    private static Activity category(Intent extras) {
        // setClass fills in the component, so callers can pass an Intent with only extras, such as
        // one another screen started.
        return Robolectric.buildActivity(CategoryActivity.class, extras.setClass(RuntimeEnvironment.getApplication(), CategoryActivity.class)).setup().get();
    }

    /** The titles of the cards on screen. */
    private static List<String> cards(Activity a) {
        List<String> out = new ArrayList<>();
        // The first text inside a card is taken as its title, in the order the views are found.
        for (LinearLayout card : Host.views(screen(a), LinearLayout.class)) if (card.isClickable()) out.add(Host.texts(card).get(0));
        return out;
    }

    private static Intent open(Activity a, String title) {
        ((View) Host.find(screen(a), title).getParent()).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    @Test public void genreTermListsOnlyItsItems() throws Exception {
        Activity t = Robolectric.buildActivity(TaxonomyActivity.class, new Intent().putExtra("taxonomy", "genre").putExtra("title", "Genre")).setup().get();
        Host.waitFor(() -> Host.find(screen(t), "Drama  (9)") != null);
        // Each term shows its name and item count after the heading.
        assertEquals(List.of("Pilih Genre", "Drama  (9)", "Aksi  (7)"), Host.texts(screen(t)));
        // Both term buttons sit in one row.
        assertEquals(Host.find(screen(t), "Drama").getParent(), Host.find(screen(t), "Aksi").getParent());
        Host.find(screen(t), "Drama").performClick();
        Intent drama = shadowOf(t).getNextStartedActivity();
        assertEquals(CategoryActivity.class.getName(), drama.getComponent().getClassName());
        // The term screen opens the category screen with the catalog type plus the taxonomy and
        // term, which limits it to that term's items.
        assertEquals("catalog genre drama", drama.getStringExtra("type") + " " + drama.getStringExtra("taxonomy") + " " + drama.getStringExtra("term"));
        Activity c = category(drama);
        Host.waitFor(() -> !cards(c).isEmpty());
        assertEquals("Genre: Drama", Host.texts(screen(c)).get(0));
        assertEquals(List.of("Kota Hujan", "Bayangan Senja", "Surat untuk Ayah", "Hening di Ujung Jalan", "Lagu Terakhir", "Rindu Kampung", "Di Balik Jendela", "Kabut Pagi", "Rumah Kenangan"), cards(c));
        // Nine items are fewer than the page size of 12, so no load-more button appears.
        assertNull(Host.find(screen(c), "MUAT LAGI"));
        Activity none = category(new Intent().putExtra("type", "catalog").putExtra("taxonomy", "genre").putExtra("term", "horor"));
        // A term with no items shows the empty message on its first page.
        Host.waitFor(() -> Host.find(screen(none), "Belum ada data.") != null);
    }

    @Test public void moviesComePageByPageWithTheirPosters() throws Exception {
        int mark = Host.mark();
        Activity c = category(new Intent().putExtra("type", "movies").putExtra("title", "Film"));
        Host.waitFor(() -> Host.find(screen(c), "MUAT LAGI") != null);
        // The first page is full at 12 items, which adds the load-more button.
        assertEquals(12, cards(c).size());
        Host.find(screen(c), "MUAT LAGI").performClick();
        // Page two brings 2 more, 14 in all; being short of 12, it adds no button.
        Host.waitFor(() -> cards(c).size() == 14);
        assertNull(Host.find(screen(c), "MUAT LAGI"));
        // The second recorded request is for page 2, and the movies type is sent as section=movie.
        assertEquals("section=movie&page=2&per_page=12", Host.sent(mark, "mobile-v3.php").get(1).getString("query"));
        ImageView poster = Host.views((View) Host.find(screen(c), "Di Balik Jendela").getParent(), ImageView.class).get(0);
        Host.waitFor(() -> Host.shown(poster) != 0);
        assertEquals(0xff6a1b9a, Host.shown(poster));
        // The poster of this card is never set, so its value stays 0.
        assertEquals(0, Host.shown(Host.views((View) Host.find(screen(c), "Kabut Pagi").getParent(), ImageView.class).get(0)));
        // Opening a card passes its id to the details screen.
        assertEquals(114, open(c, "Kabut Pagi").getIntExtra("id", 0));
    }

    @Test public void searchListsMatchesIgnoresBlankAndReportsFailure() throws Exception {
        Activity s = Robolectric.buildActivity(SearchActivity.class).setup().get();
        EditText query = Host.views(screen(s), EditText.class).get(0);
        int mark = Host.mark();
        query.setText("   ");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // settle lets pending work run; a blank query sends no request.
        Host.settle(5);
        assertTrue(Host.sent(mark, "mobile-v3.php").isEmpty());
        query.setText("hujan");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Host.waitFor(() -> !cards(s).isEmpty());
        // Only the one matching title comes back.
        assertEquals(List.of("Kota Hujan"), cards(s));
        Intent details = open(s, "Kota Hujan");
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(101, details.getIntExtra("id", 0));
        String port = System.getProperty("stubs.port");
        // Pointing requests at port 1 makes the next search fail. The finally block restores the
        // old port for later tests.
        System.setProperty("stubs.port", "1");
        try {
            query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            Host.waitFor(() -> Host.find(screen(s), "Pencarian gagal. Periksa koneksi lalu coba lagi.") != null);
        } finally {
            System.setProperty("stubs.port", port);
        }
    }
}
