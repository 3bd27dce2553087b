/*
 * Starts PlayerActivity with the extras a details screen sends and inspects its WebView through
 * the Robolectric shadow. The checks cover the URL or generated HTML that is loaded for each
 * source kind, which navigations the WebViewClient lets through, how D-pad keys move the on-screen
 * cursor and turn into touches, and how HTML5 fullscreen and Back interact. Each test builds a
 * fresh activity through play, which keeps it in the player field for the key and Back checks.
 */
package com.bravavex.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** What the player loads for each kind of source, its guards, its cursor and fullscreen. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * The activity from the latest play call; each call replaces it.
     */
    private Activity player;

    /** Starts the player with the extras DetailsActivity.openPlayer sends, and returns its WebView. */
    private WebView play(String type, String name, String url, String source, String subtitle, String pageUrl) {
        // Every extra is always set, with an empty string standing for an absent value.
        Intent in = new Intent().putExtra("title", "Kota Hujan").putExtra("page_url", pageUrl).putExtra("player_type", type)
                .putExtra("player_name", name).putExtra("player_url", url).putExtra("player_source", source).putExtra("subtitle_url", subtitle);
        player = Robolectric.buildActivity(PlayerActivity.class, in).setup().get();
        // The first visible WebView is taken to be the player.
        return Host.views(player.getWindow().getDecorView(), WebView.class).get(0);
    }

    /**
     * The HTML last given to loadDataWithBaseURL; throws NullPointerException when only loadUrl
     * was used.
     */
    private static String page(WebView web) { return shadowOf(web).getLastLoadDataWithBaseURL().data; }

    @Test public void loadsEachKindOfSource() {
        // A direct link is loaded as a URL with a fixed Referer header.
        WebView direct = play("direct", "", "https://putarin.com/v/kh101", "", "", "");
        assertEquals("https://putarin.com/v/kh101", shadowOf(direct).getLastLoadedUrl());
        assertEquals("https://novaplay.example/", shadowOf(direct).getLastAdditionalHttpHeaders().get("Referer"));
        // For an iframe source, the src is pulled out of the markup and its &amp; entities are
        // decoded before loading.
        WebView embed = play("iframe", "VidHide", "", "<iframe src=\"https://vidhide.com/embed/kota-hujan?autoplay=1&amp;lang=id\" allowfullscreen></iframe>", "", "");
        assertEquals("https://vidhide.com/embed/kota-hujan?autoplay=1&lang=id", shadowOf(embed).getLastLoadedUrl());
        // Some hosts are not loaded directly but wrapped in a generated iframe page whose base URL
        // is the Referer origin, with the subdomain dropped from the link.
        WebView abyss = play("iframe", "Abyss", "https://play.abyssplayer.com/Xk29aQ", "", "", "");
        assertNull(shadowOf(abyss).getLastLoadedUrl());
        assertEquals("https://novaplay.example/", shadowOf(abyss).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(page(abyss).contains("<iframe src=\"https://abyssplayer.com/Xk29aQ\""));
        assertTrue(page(play("iframe", "Turbo", "https://turbovid.example/e/kh101", "", "", "")).contains("<iframe src=\"https://turbovid.example/e/kh101\""));
        // An mp4 becomes an HTML5 video element, with the subtitle URL as its track.
        String mp4 = page(play("mp4", "MP4", "https://streaming.example/media/kota-hujan.mp4", "", "https://streaming.example/media/kota-hujan.vtt", ""));
        assertTrue(mp4.contains("<video controls autoplay playsinline preload='auto' src='https://streaming.example/media/kota-hujan.mp4'><track kind='subtitles' src='https://streaming.example/media/kota-hujan.vtt'"));
    }

    @Test public void rejectsLandingPagesAndOtherSchemes() {
        // A link without a path and a non-http scheme both give the error page, but a given
        // page_url is loaded in place of that page.
        assertTrue(page(play("iframe", "Abyss", "https://abyssplayer.com/", "", "", "")).contains("Link player tidak valid. Coba server lain."));
        assertTrue(page(play("direct", "", "ftp://putarin.com/v/1", "", "", "")).contains("Link player tidak valid. Coba server lain."));
        assertEquals("https://putarin.com/v/page", shadowOf(play("iframe", "Abyss", "https://abyssplayer.com/", "", "", "https://putarin.com/v/page")).getLastLoadedUrl());
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // A dynamic proxy that answers only isForMainFrame and getUrl; any other method returns
        // null, which throws if that method returns a primitive.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(), new Class<?>[] {WebResourceRequest.class},
                (p, m, args) -> m.getName().equals("isForMainFrame") ? (Object) mainFrame : m.getName().equals("getUrl") ? Uri.parse(url) : null);
    }

    @Test public void blocksForeignPagesAndPopups() {
        // Besides the page's own host, some other player hosts pass together with their
        // subdomains, while a lookalike that merely ends in the same letters is refused.
        WebView web = play("direct", "", "https://cdn.example.net/v/kh101", "", "", "");
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://ads.example/win", true)));
        // Loads in a sub-frame are not blocked here, only top-level navigations.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://ads.example/win", false)));
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://cdn.example.net/v/next", true)));
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://a.vidhide.com/e/1", true)));
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://notvidhide.com/e/1", true)));
        // The string overload blocks about:blank as well.
        assertTrue(client.shouldOverrideUrlLoading(web, "about:blank"));
        // Returning false from onCreateWindow refuses popup windows.
        assertFalse(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, null));
    }

    @Test public void dpadMovesTheCursorAndCentreTaps() throws Exception {
        WebView web = play("direct", "", "https://putarin.com/v/kh101", "", "", "");
        PlayerCursorView cursor = Host.views(player.getWindow().getDecorView(), PlayerCursorView.class).get(0);
        // Settling lets layout run so that the cursor has a size and starts at the centre.
        Host.settle(25);
        assertEquals(cursor.getWidth() / 2f, cursor.cx(), 0.5f);
        float y = cursor.cy();
        // Each D-pad press moves the cursor 42 pixels along its axis.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals(cursor.getWidth() / 2f + 42, cursor.cx(), 0.5f);
        assertEquals(y + 42, cursor.cy(), 0.5f);
        List<MotionEvent> taps = new ArrayList<>();
        // Copies are kept because MotionEvents can be recycled, and false is returned so the
        // WebView still handles each touch.
        web.setOnTouchListener((v, e) -> taps.add(MotionEvent.obtain(e)) && false);
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        // The centre key sends a down and an up at the cursor's position.
        assertEquals(2, taps.size());
        assertEquals(MotionEvent.ACTION_DOWN, taps.get(0).getAction());
        assertEquals(cursor.cx(), taps.get(1).getX(), 0.5f);
        assertEquals(cursor.cy(), taps.get(1).getY(), 0.5f);
    }

    @Test public void html5FullscreenAndBack() {
        WebView web = play("direct", "", "https://putarin.com/v/kh101", "", "", "");
        boolean[] hidden = {false};
        View video = new View(player);
        // Entering fullscreen hides the WebView and attaches the video view.
        shadowOf(web).getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
        assertEquals(View.GONE, web.getVisibility());
        assertTrue(video.isAttachedToWindow());
        // The first Back only leaves fullscreen and runs the hide callback; the second one
        // finishes the activity.
        player.onBackPressed();
        assertEquals(View.VISIBLE, web.getVisibility());
        assertTrue(hidden[0]);
        assertFalse(player.isFinishing());
        player.onBackPressed();
        assertTrue(player.isFinishing());
    }
}
