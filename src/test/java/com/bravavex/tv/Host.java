package com.bravavex.tv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import stubs.Stubs;

/** The Robolectric host's side of a run: stand-ins, network, waiting, and reading the screen. */
final class Host {
    /** Starts the stand-ins and gives the active network the internet capability. */
    static void online() throws Exception {
        Stubs.start();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Runs the main looper, and lets the app's worker threads run, until done holds. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 800 && !done.getAsBoolean(); i++) step();
        assertTrue("timed out", done.getAsBoolean());
    }

    static void settle(int steps) throws InterruptedException { for (int i = 0; i < steps; i++) step(); }

    private static void step() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        Thread.sleep(10);
    }

    /** The texts of the visible TextViews under v, in layout order. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        for (TextView t : views(v, TextView.class)) out.add(t.getText().toString());
        return out;
    }

    /** The visible views of a type under v, in layout order. */
    static <T extends View> List<T> views(View v, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return out;
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(views(((ViewGroup) v).getChildAt(i), type));
        return out;
    }

    /** The colour of the image v shows, or 0 while it keeps its placeholder. */
    static int shown(ImageView v) { return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap().getPixel(0, 0) : 0; }

    /** The requests that reached the stand-ins whose path ends with path, from index from of the log on. */
    static List<JSONObject> sent(int from, String path) throws Exception {
        List<JSONObject> log = Stubs.log(), out = new ArrayList<>();
        for (JSONObject o : log.subList(from, log.size())) if (o.getString("path").endsWith(path)) out.add(o);
        return out;
    }

    static int mark() throws Exception { return Stubs.log().size(); }

    /** The first visible view under v whose text contains text, or null. */
    static TextView find(View v, String text) {
        for (TextView t : views(v, TextView.class)) if (t.getText().toString().contains(text)) return t;
        return null;
    }
}
