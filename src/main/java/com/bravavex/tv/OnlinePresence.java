/*
 * Reports the device's presence and current screen to a heartbeat endpoint as a JSON POST. It
 * sends one ping on start and then one every 60 seconds until stop. All network work runs on one
 * shared single-thread scheduler, so pings go out one at a time in submission order. ping does
 * nothing until start has stored an application context, so update has no effect before then.
 */
package com.bravavex.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class OnlinePresence {
    private static final String ENDPOINT = "https://streaming-app.example/api/online/heartbeat";
    private static final ScheduledExecutorService EX = Executors.newSingleThreadScheduledExecutor();
    private static Context app;
    private static ScheduledFuture<?> task;
    private static volatile String page = "Browsing";
    private static volatile String title = "Beranda";

    /**
     * Storing the application context rather than c keeps a passed Activity from being retained.
     * Cancelling any earlier schedule stops a repeated start from running two timers.
     */
    public static synchronized void start(Context c, String p, String t) {
        app = c.getApplicationContext();
        page = p;
        title = t;
        if (task != null) task.cancel(false);
        ping();
        task = EX.scheduleAtFixedRate(OnlinePresence::ping, 60, 60, TimeUnit.SECONDS);
    }

    /**
     * Null arguments become empty strings. This sends one extra ping and leaves the 60-second
     * schedule as it is.
     */
    public static void update(String p, String t) {
        page = p == null ? "" : p;
        title = t == null ? "" : t;
        ping();
    }

    /**
     * Only future scheduled pings stop. A ping already queued still runs, and the stored context
     * stays set, so update keeps sending.
     */
    public static synchronized void stop() {
        if (task != null) {
            task.cancel(false);
            task = null;
        }
    }

    /**
     * The id is created once and then persisted, so later pings reuse it. It is ANDROID_ID
     * prefixed with "tv-", or a random UUID when ANDROID_ID is missing or empty.
     */
    private static String clientId() {
        SharedPreferences prefs = app.getSharedPreferences("bravavex_online", Context.MODE_PRIVATE);
        String id = prefs.getString("client_id", "");
        if (id.isEmpty()) {
            String aid = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
            id = "tv-" + (aid == null || aid.isEmpty() ? UUID.randomUUID().toString() : aid);
            prefs.edit().putString("client_id", id).apply();
        }
        return id;
    }

    private static void ping() {
        if (app == null) return;
        // The request runs on the executor thread, so callers on the UI thread never block on the
        // network.
        EX.execute(() -> {
            HttpURLConnection c = null;
            try {
                JSONObject payload = new JSONObject();
                payload.put("source", "android-tv");
                payload.put("client_id", clientId());
                payload.put("device_name", (Build.MANUFACTURER + " " + Build.MODEL).trim());
                payload.put("page", page);
                payload.put("title", title);
                byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
                URL url = new URL(ENDPOINT);
                c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setConnectTimeout(8000);
                c.setReadTimeout(8000);
                c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body);
                }
                // Reading the response code completes the exchange; the body is never read. Any
                // failure is dropped, and the next ping simply tries again.
                c.getResponseCode();
            } catch (Exception ignored) {
            } finally {
                if (c != null) c.disconnect();
            }
        });
    }
}
