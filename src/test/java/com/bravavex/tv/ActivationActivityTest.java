/*
 * Drives ActivationActivity under Robolectric and checks what it shows, what it sends and what it
 * stores. Stubs.start runs before each test. Tests that call Host.online get answers from the
 * server, while the offline test, which does not call it, finds the server unreachable. Host.mark
 * takes a position in the recorded requests, so Host.sent returns only the requests made after it,
 * each with its path and JSON body.
 */
package com.bravavex.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Stubs;

/** The licence and trial gate, and the Top 20 preview, on the launcher screen. */
@RunWith(RobolectricTestRunner.class)
public class ActivationActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before public void stubs() throws Exception { Stubs.start(); }

    private static View screen(Activity a) { return a.getWindow().getDecorView(); }

    /**
     * Builds and starts the activity, then waits until a view with the given text appears, since
     * the screen fills in after launch.
     */
    private static Activity launch(String waitFor) throws Exception {
        Activity a = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        Host.waitFor(() -> Host.find(screen(a), waitFor) != null);
        return a;
    }

    /**
     * Each recorded request holds its body as a JSON string, which is parsed again here.
     */
    private static JSONObject body(JSONObject request) throws Exception { return new JSONObject(request.getString("body")); }

    @Test public void launchShowsTop20AndTheRefusedTrial() throws Exception {
        Host.online();
        int mark = Host.mark();
        Activity a = launch("Preview konten populer");
        Host.waitFor(() -> Host.find(screen(a), "TRIAL 3 HARI TELAH BERAKHIR") != null);
        // The preview title also carries the number of cards, here 16.
        assertEquals("Preview konten populer • 16 judul", Host.find(screen(a), "Preview konten populer").getText().toString());
        assertTrue(Host.texts(screen(a)).contains("Masa trial perangkat ini sudah habis. Silakan beli lisensi."));
        assertNull(Host.find(screen(a), "MASUK APLIKASI"));
        // The trial request carries the same device id that LicenseManager keeps.
        assertEquals(LicenseManager.getDeviceId(app), body(Host.sent(mark, "/trial.php").get(0)).getString("device_id"));
        // Most viewed first, with its rank, each card linked to its neighbours for the D-pad.
        LinearLayout row = (LinearLayout) Host.find(screen(a), "Rumah Kenangan").getParent().getParent().getParent();
        assertEquals(16, row.getChildCount());
        // A card's second text is its rank, so the first card reads 1.
        assertEquals("1", Host.texts(row.getChildAt(0)).get(1));
        assertEquals("Kota Hujan", Host.texts(row.getChildAt(1)).get(0));
        // Neighbouring cards name each other's ids as their right and left focus targets.
        assertEquals(row.getChildAt(1).getId(), row.getChildAt(0).getNextFocusRightId());
        assertEquals(row.getChildAt(0).getId(), row.getChildAt(1).getNextFocusLeftId());
        ImageView poster = Host.views(row.getChildAt(1), ImageView.class).get(0);
        // Host.shown stays 0 until the poster is set, so the wait ends once the image arrives.
        Host.waitFor(() -> Host.shown(poster) != 0);
        assertEquals(0xff1565c0, Host.shown(poster));
    }

    @Test public void typedKeyIsNormalizedAndSentButAShortOneIsNot() throws Exception {
        Host.online();
        Activity a = launch("TRIAL 3 HARI TELAH BERAKHIR");
        EditText field = Host.views(screen(a), EditText.class).get(0);
        int mark = Host.mark();
        // " ab cd1 " normalizes to ABCD1, which is too short to send. Only the second key reaches
        // the server, which is why one activate request is counted below.
        field.setText(" ab cd1 ");
        Host.find(screen(a), "AKTIFKAN LISENSI").performClick();
        assertTrue(Host.texts(screen(a)).contains("Masukkan kode lisensi yang benar."));
        field.setText(" abcd 1234 efgh ");
        Host.find(screen(a), "AKTIFKAN LISENSI").performClick();
        // The refusal message quotes the normalized key.
        Host.waitFor(() -> Host.find(screen(a), "Kode lisensi ABCD1234EFGH tidak terdaftar.") != null);
        assertEquals(1, Host.sent(mark, "/activate.php").size());
        assertEquals("ABCD1234EFGH", body(Host.sent(mark, "/activate.php").get(0)).getString("license_key"));
        // A refused key is not saved.
        assertEquals("", LicenseManager.getLicense(app));
    }

    @Test public void savedKeyRefusedByCheckIsClearedAndTheTrialFollows() throws Exception {
        Host.online();
        LicenseManager.saveLicense(app, "ABCDE-12345");
        int mark = Host.mark();
        Activity a = launch("TRIAL 3 HARI TELAH BERAKHIR");
        // The saved key is checked first; after the refusal the trial is requested exactly once.
        assertEquals("ABCDE-12345", body(Host.sent(mark, "/check.php").get(0)).getString("license_key"));
        assertEquals(1, Host.sent(mark, "/trial.php").size());
        // The refusal clears the saved key, yet the key field is not left empty.
        assertEquals("", LicenseManager.getLicense(app));
        assertFalse(((EditText) Host.views(screen(a), EditText.class).get(0)).getText().toString().isEmpty());
    }

    @Test public void offlineSendsNothingAndOpensOnlyWithinTheGrace() throws Exception {
        // Host.online is not called here, so every launch in this test finds the server
        // unreachable.
        int mark = Host.mark();
        launch("SERVER LISENSI TIDAK TERHUBUNG");
        LicenseManager.saveLicense(app, "ABCDE-12345");
        LicenseManager.markValid(app);
        // A key confirmed just now opens the app in offline mode.
        Activity grace = launch("LISENSI TERSIMPAN • MODE OFFLINE");
        Host.find(screen(grace), "MASUK APLIKASI").performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(grace).getNextStartedActivity().getComponent().getClassName());
        // Entering the app starts the home screen and finishes this one.
        assertTrue(grace.isFinishing());
        // Four days is past the three-day grace, so the saved key no longer opens the app.
        confirmedDaysAgo(4);
        Activity expired = launch("SERVER LISENSI TIDAK TERHUBUNG");
        assertTrue(Host.texts(screen(expired)).contains("Internet diperlukan untuk memeriksa lisensi."));
        // None of the recorded requests went to the licence server's path.
        assertTrue(Host.sent(mark, ".php").stream().noneMatch(r -> r.optString("path").startsWith("/license.example")));
    }

    /** Ages the server's last confirmation, as on a device that has been offline that long. */
    private void confirmedDaysAgo(double days) {
        // 2.9 days gives 250,560,000 ms before now, inside the 259,200,000 ms grace. 3.1 days
        // gives 267,840,000 ms, outside it. -1 puts the time a day ahead. commit writes at once,
        // so the next read sees the new value.
        app.getSharedPreferences("bravavex_license", Context.MODE_PRIVATE).edit().putLong("valid_at", System.currentTimeMillis() - (long) (days * 86400000L)).commit();
    }

    @Test public void licenceRules() {
        assertEquals("ABCD12EF", LicenseManager.normalize("  ab cd\t12 ef "));
        LicenseManager.markValid(app);
        // A confirmation time without a saved key gives no grace.
        assertFalse(LicenseManager.canUseOfflineGrace(app));
        LicenseManager.saveLicense(app, "ABCDE-12345");
        assertTrue(LicenseManager.canUseOfflineGrace(app));
        confirmedDaysAgo(2.9);
        assertTrue(LicenseManager.canUseOfflineGrace(app));
        confirmedDaysAgo(3.1);
        assertFalse(LicenseManager.canUseOfflineGrace(app));
        confirmedDaysAgo(-1);
        // A confirmation in the future makes the age negative, which gives no grace.
        assertFalse(LicenseManager.canUseOfflineGrace(app));
        LicenseManager.markValid(app);
        LicenseManager.clear(app);
        assertEquals("", LicenseManager.getLicense(app));
        // clear removes both the key and the confirmation time.
        assertFalse(LicenseManager.canUseOfflineGrace(app));
    }

    @Test public void buyOpensTheBuyPage() throws Exception {
        Activity a = launch("BELI LISENSI");
        Host.find(screen(a), "BELI LISENSI").performClick();
        Intent buy = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, buy.getAction());
        // Buying opens the purchase page with a view intent.
        assertEquals("https://license.example/license/buy.php", buy.getDataString());
    }
}
