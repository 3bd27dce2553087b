/*
 * Plays a video link from the launching Intent in a full-screen WebView that is driven by a D-pad
 * through an overlaid PlayerCursorView. onCreate stacks three layers in one FrameLayout: the web
 * page, the cursor, and a container for fullscreen video. It then takes the first usable URL among
 * three extras, records that URL's host in allowedPlayerHost, and loads it in one of three ways:
 * an iframe wrapper, an inline video page, or a direct load with a Referer header. The
 * WebViewClient keeps main-frame navigation within that host, a fixed host list and the app's
 * domain. Key events move the cursor and turn center presses into synthetic taps. While a
 * fullscreen view is showing, the container replaces the web layer until back or onHideCustomView
 * restores it.
 */
package com.bravavex.tv;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlayerActivity extends Activity {
    private WebView web;
    private PlayerCursorView cursor;
    private FrameLayout full;
    /**
     * Non-null only while the page shows a fullscreen custom view. dispatchKeyEvent and
     * onBackPressed use it to tell fullscreen mode from cursor mode, and hideCustom clears it
     * together with callback.
     */
    private View custom;
    private WebChromeClient.CustomViewCallback callback;
    /**
     * Lower-cased host of the resolved player URL, set in onCreate before any page load. It stays
     * empty when no URL resolved, and isAllowedPlayerHost then checks only its fixed list.
     */
    private String allowedPlayerHost = "";
    private static final String UA = "Mozilla/5.0 (Linux; Android 13; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36";

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        applyFullscreen();

        // Child order sets the drawing order: web is at the bottom, cursor draws over it, and full
        // is on top so fullscreen video covers both.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        web = new WebView(this);
        web.setBackgroundColor(Color.BLACK);
        web.setFocusable(true);
        web.setFocusableInTouchMode(true);
        root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        cursor = new PlayerCursorView(this);
        root.addView(cursor, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        full = new FrameLayout(this);
        full.setBackgroundColor(Color.BLACK);
        full.setVisibility(View.GONE);
        root.addView(full, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        setContentView(root);
        // Posted with a delay rather than called directly, because center does nothing while the
        // view still has zero width or height.
        cursor.postDelayed(cursor::center, 180);
        String movieTitle = orEmpty(getIntent().getStringExtra("title"));
        // Uses "Player" as the label when the title extra is missing or empty.
        OnlinePresence.update("Menonton", movieTitle.isEmpty() ? "Player" : movieTitle);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        // Lets media start without a user gesture, so the autoplay attribute in the loadMp4 page
        // can begin playback on load.
        s.setMediaPlaybackRequiresUserGesture(false);
        // With both window options off, scripts cannot open new windows. The window.open stub
        // injected in onPageFinished adds to this.
        s.setSupportMultipleWindows(false);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setUserAgentString(UA);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(web, true);

        String playerUrl = orEmpty(getIntent().getStringExtra("player_url"));
        String playSource = orEmpty(getIntent().getStringExtra("player_source"));
        String pageUrl = orEmpty(getIntent().getStringExtra("page_url"));
        String type = orEmpty(getIntent().getStringExtra("player_type"));
        String playerName = orEmpty(getIntent().getStringExtra("player_name"));
        String url = resolvePlayableUrl(playerUrl, playSource, pageUrl);
        // Must be set before any load so that blockMain accepts navigation within the player's own
        // host and its subdomains.
        allowedPlayerHost = hostOf(url);

        web.setWebViewClient(new WebViewClient() {
            // Blocks main-frame navigation to hosts other than the player hosts and the app's own domain
            private boolean blockMain(String target) {
                // A target with no host, such as a data: URL, yields an empty host and is blocked,
                // as is any parse failure.
                try {
                    String h = hostOf(target);
                    if (h.isEmpty()) return true;
                    if (isAllowedPlayerHost(h)) return false;
                    return !h.equals("novaplay.example") && !h.endsWith(".novaplay.example");
                } catch (Exception e) { return true; }
            }
            // This older callback has no main-frame flag, so every navigation it reports is
            // checked.
            @Override public boolean shouldOverrideUrlLoading(WebView view, String nextUrl) {
                if (blockMain(nextUrl)) {
                    Toast.makeText(PlayerActivity.this, "🛡️ Perlindungan NOVAPLAY aktif", Toast.LENGTH_SHORT).show();
                    return true;
                }
                return false;
            }
            // Only main-frame navigations are filtered, so frames inside the wrapper pages can
            // navigate freely. Returning true cancels the load after showing the toast.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (request.isForMainFrame() && blockMain(request.getUrl().toString())) {
                    Toast.makeText(PlayerActivity.this, "🛡️ Perlindungan NOVAPLAY aktif", Toast.LENGTH_SHORT).show();
                    return true;
                }
                return false;
            }
            @Override public void onPageFinished(WebView view, String finishedUrl) {
                super.onPageFinished(view, finishedUrl);
                // Runs in the top document only, after each page load. It replaces window.open
                // with a stub that returns null and strips target=_blank from the links present at
                // that moment; links added later keep their target.
                view.evaluateJavascript("(function(){try{window.open=function(){return null};document.querySelectorAll('a[target=_blank]').forEach(function(a){a.removeAttribute('target')});}catch(e){}})();", null);
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Subresource failures are ignored; only a main-frame failure replaces the page
                // with the error message.
                if (request.isForMainFrame()) showError("Player tidak dapat dimuat. Coba server lain.");
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            // Returning false refuses the new window, so a popup request only shows the toast.
            @Override public boolean onCreateWindow(WebView view, boolean dialog, boolean gesture, Message resultMsg) {
                Toast.makeText(PlayerActivity.this, "🛡️ Perlindungan NOVAPLAY aktif", Toast.LENGTH_SHORT).show();
                return false;
            }
            // Moves the video's fullscreen view into full and hides web and cursor. custom and
            // callback are kept so that hideCustom can undo this and notify WebView.
            @Override public void onShowCustomView(View view, CustomViewCallback cb) {
                custom = view;
                callback = cb;
                full.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                full.setVisibility(View.VISIBLE);
                web.setVisibility(View.GONE);
                cursor.setVisibility(View.GONE);
                applyFullscreen();
            }
            @Override public void onHideCustomView() { hideCustom(); }
        });

        // An empty url means that none of the three extras normalized to an http(s) link, or that
        // each one was a site root according to isAbyssLandingUrl.
        if (url.isEmpty()) {
            Toast.makeText(this, "Link player tidak valid / masih menuju halaman utama host", Toast.LENGTH_LONG).show();
            showError("Link player tidak valid. Coba server lain.");
            return;
        } else if (isAbyssUrl(url)) {
            loadAbyssWrapped(web, url);
        } else if (isTurboPlayer(playerName, type, url)) {
            loadTurboWrapped(web, url);
        } else if ("mp4".equalsIgnoreCase(type)) {
            loadMp4(url, orEmpty(getIntent().getStringExtra("subtitle_url")));
        } else {
            // Other links load directly, with the app domain as Referer on this first request.
            Map<String, String> h = new HashMap<>();
            h.put("Referer", "https://novaplay.example/");
            web.loadUrl(url, h);
        }
        // The WebView gets focus, but the activity's dispatchKeyEvent sees D-pad keys before the
        // page does.
        web.requestFocus();
    }

    private String orEmpty(String s) { return s == null ? "" : s; }
    private String resolvePlayableUrl(String playerUrl, String playSource, String pageUrl) {
        String[] urls = new String[]{playerUrl, playSource, pageUrl};
        for (String raw : urls) {
            String u = normalizePlayerUrl(raw);
            if (!u.isEmpty() && !isAbyssLandingUrl(u)) return u;
        }
        return "";
    }

    private String normalizePlayerUrl(String raw) {
        if (raw == null) return "";
        String u = raw.trim();
        if (u.isEmpty()) return "";
        Matcher m = Pattern.compile("(?i)<iframe[^>]+src\\s*=\\s*[\\\"']([^\\\"']+)[\\\"']").matcher(u);
        if (m.find()) u = m.group(1);
        u = u.replace("&amp;", "&").trim();
        if (u.startsWith("//")) u = "https:" + u;
        // Anything still lacking an http or https scheme, such as a relative path, is rejected as
        // empty.
        if (!u.startsWith("http://") && !u.startsWith("https://")) return "";
        try {
            Uri uri = Uri.parse(u);
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.US);
            String path = uri.getEncodedPath() == null ? "" : uri.getEncodedPath();
            String query = uri.getEncodedQuery();
            if ((host.equals("play.abyssplayer.com") || host.equals("player.abyssplayer.com")) && path != null && path.length() > 1) {
                String target = "https://abyssplayer.com" + path;
                if (query != null && !query.isEmpty()) target += "?" + query;
                return target;
            }
        } catch (Exception ignored) {}
        return u;
    }

    /**
     * True only for the listed domains when the path is empty or "/" and there is no query,
     * meaning the link points at the site root. resolvePlayableUrl skips such links.
     */
    private boolean isAbyssLandingUrl(String url) {
        try {
            Uri uri = Uri.parse(url);
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.US);
            if (!(host.equals("abyssplayer.com") || host.endsWith(".abyssplayer.com") || host.equals("abyss.to") || host.endsWith(".abyss.to"))) return false;
            String path = uri.getPath() == null ? "" : uri.getPath().trim();
            String query = uri.getQuery() == null ? "" : uri.getQuery().trim();
            return (path.isEmpty() || path.equals("/")) && query.isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Matches "turbo" case-insensitively in the name, type or host, or as "/turbo" or "turbo."
     * anywhere in the URL. A name such as "TurboHD" is enough on its own.
     */
    private boolean isTurboPlayer(String name, String type, String url) {
        String n = name == null ? "" : name.toLowerCase(Locale.US);
        String t = type == null ? "" : type.toLowerCase(Locale.US);
        String h = hostOf(url);
        String u = url == null ? "" : url.toLowerCase(Locale.US);
        return n.contains("turbo") || t.contains("turbo") || h.contains("turbo") || u.contains("/turbo") || u.contains("turbo.");
    }

    /**
     * Puts the player URL in a full-size iframe inside a local page whose base URL is the app
     * domain, so the top frame stays on a host that blockMain allows. The URL is escaped because
     * it sits inside the double-quoted src attribute.
     */
    private void loadTurboWrapped(WebView view, String url) {
        String safe = htmlEscape(url);
        String html = "<!doctype html><html><head><meta name='viewport' content='width=device-width,initial-scale=1,maximum-scale=1,user-scalable=no'><style>html,body{margin:0;padding:0;width:100%;height:100%;background:#000;overflow:hidden}iframe{border:0;width:100%;height:100%;display:block;background:#000}</style></head><body><iframe src=\"" + safe + "\" allow=\"autoplay; fullscreen; picture-in-picture; encrypted-media\" allowfullscreen></iframe></body></html>";
        view.loadDataWithBaseURL("https://novaplay.example/", html, "text/html", "UTF-8", null);
    }

    private boolean isAbyssUrl(String url) {
        String h = hostOf(url);
        return h.equals("abyssplayer.com") || h.endsWith(".abyssplayer.com") || h.equals("abyss.to") || h.endsWith(".abyss.to");
    }

    /**
     * "&" is replaced first so that the entities added afterwards are not escaped twice. Example:
     * a"b&c becomes a&quot;b&amp;c.
     */
    private String htmlEscape(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&#39;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Builds the same iframe page as loadTurboWrapped, with the same base URL.
     */
    private void loadAbyssWrapped(WebView view, String url) {
        String safe = htmlEscape(url);
        String html = "<!doctype html><html><head><meta name='viewport' content='width=device-width,initial-scale=1,maximum-scale=1,user-scalable=no'><style>html,body{margin:0;padding:0;width:100%;height:100%;background:#000;overflow:hidden}iframe{border:0;width:100%;height:100%;display:block;background:#000}</style></head><body><iframe src=\"" + safe + "\" allow=\"autoplay; fullscreen; picture-in-picture; encrypted-media\" allowfullscreen></iframe></body></html>";
        view.loadDataWithBaseURL("https://novaplay.example/", html, "text/html", "UTF-8", null);
    }

    /**
     * Returns the lower-cased host, or empty for null or host-less input, so callers can compare
     * strings without null checks.
     */
    private String hostOf(String url) {
        try { Uri u = Uri.parse(url == null ? "" : url); String h = u.getHost(); return h == null ? "" : h.toLowerCase(Locale.US); } catch (Exception e) { return ""; }
    }
    /**
     * Accepts the host itself or any of its subdomains; the suffix must begin with a dot. Example:
     * with allowed "cdn.x.com", the host "a.cdn.x.com" passes but "xcdn.x.com" does not.
     */
    private boolean isAllowedPlayerHost(String host) {
        if (host == null || host.isEmpty()) return false;
        String allowed = allowedPlayerHost == null ? "" : allowedPlayerHost;
        if (!allowed.isEmpty() && (host.equals(allowed) || host.endsWith("." + allowed))) return true;
        String[] fixed = new String[]{
                "abyssplayer.com", "abyss.to",
                "hydrax.net",
                "vidhide.com", "vidhidepro.com",
                "videonode.com",
                "putarin.com"
        };
        for (String h : fixed) if (host.equals(h) || host.endsWith("." + h)) return true;
        return false;
    }

    /**
     * Builds an inline page with an HTML5 video element. The subtitle track is added only when a
     * subtitle URL was passed, and both URLs are escaped for their single-quoted attributes.
     */
    private void loadMp4(String video, String subtitle) {
        if (video == null || video.isEmpty()) { showError("Video tidak tersedia."); return; }
        String track = (subtitle != null && !subtitle.isEmpty()) ? "<track kind='subtitles' src='" + htmlEscape(subtitle) + "' srclang='id' label='Subtitle' default>" : "";
        String html = "<!doctype html><html><head><meta name='viewport' content='width=device-width,initial-scale=1'><style>html,body{margin:0;background:#000;width:100%;height:100%;overflow:hidden}video{width:100%;height:100%;background:#000}</style></head><body><video controls autoplay playsinline preload='auto' src='" + htmlEscape(video) + "'>" + track + "</video></body></html>";
        web.loadDataWithBaseURL("https://novaplay.example/", html, "text/html", "UTF-8", null);
    }

    /**
     * Replaces the page content with a centered message, escaping the message before it is
     * inserted.
     */
    private void showError(String message) {
        String html = "<html><body style='margin:0;background:#000;color:#fff;display:grid;place-items:center;height:100%;font-family:sans-serif'><div style='text-align:center'><h2>NOVAPLAY TV</h2><p>" + htmlEscape(message) + "</p></div></body></html>";
        web.loadDataWithBaseURL("https://novaplay.example/", html, "text/html", "UTF-8", null);
    }

    /**
     * Even with no custom view showing, this still restores layer visibility and reapplies
     * fullscreen. callback is notified and then cleared, so it fires at most once per show.
     */
    private void hideCustom() {
        if (custom != null) {
            full.removeView(custom);
            custom = null;
        }
        full.setVisibility(View.GONE);
        web.setVisibility(View.VISIBLE);
        cursor.setVisibility(View.VISIBLE);
        if (callback != null) { callback.onCustomViewHidden(); callback = null; }
        applyFullscreen();
    }

    /**
     * Sends a down event and then an up event to the WebView at the cursor tip. The up event is
     * stamped 70 ms later, but both are dispatched at once. The coordinates need no conversion
     * because the cursor and web both fill the same parent.
     */
    private void tapCursor() {
        long t = SystemClock.uptimeMillis();
        float x = cursor.cx(), y = cursor.cy();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 70, MotionEvent.ACTION_UP, x, y, 0);
        web.dispatchTouchEvent(down);
        web.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }

    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        // While fullscreen video shows, keys pass through untouched to the video view.
        if (custom != null) return super.dispatchKeyEvent(e);
        if (e.getAction() != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(e);
        int repeat = e.getRepeatCount();
        // The step grows with key repeat: 42 px on the first press and the first two repeats, 58
        // px from the third repeat, and 78 px from the eighth, so holding a direction speeds the
        // cursor up.
        float s = repeat >= 8 ? 78 : (repeat >= 3 ? 58 : 42);
        switch (e.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_LEFT: cursor.move(-s, 0); return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT: cursor.move(s, 0); return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                // Near the top or bottom edge, the page scrolls by 280 px instead of the cursor
                // moving.
                if (cursor.nearTop()) web.scrollBy(0, -280); else cursor.move(0, -s);
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (cursor.nearBottom()) web.scrollBy(0, 280); else cursor.move(0, s);
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER: tapCursor(); return true;
            default: return super.dispatchKeyEvent(e);
        }
    }

    /**
     * Back first leaves fullscreen video; it closes the player only when no fullscreen view is
     * showing.
     */
    @Override public void onBackPressed() {
        if (custom != null) hideCustom();
        else finish();
    }

    /**
     * Sets immersive sticky flags that hide the status and navigation bars. It is called again on
     * focus gain, resume and each custom view change.
     */
    private void applyFullscreen() {
        getWindow().setStatusBarColor(Color.BLACK);
        getWindow().setNavigationBarColor(Color.BLACK);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) { super.onWindowFocusChanged(hasFocus); if (hasFocus) applyFullscreen(); }
    @Override protected void onPause() { if (web != null) web.onPause(); super.onPause(); }
    @Override protected void onResume() { super.onResume(); if (web != null) web.onResume(); applyFullscreen(); }
    /**
     * Navigates to a blank page and stops loading before destroy, so the player page is left
     * before the WebView is torn down.
     */
    @Override protected void onDestroy() { if (web != null) { web.loadUrl("about:blank"); web.stopLoading(); web.destroy(); } super.onDestroy(); }
}
