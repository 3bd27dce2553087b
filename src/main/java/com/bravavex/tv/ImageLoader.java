package com.bravavex.tv;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches posters off the UI thread and sets them on the UI thread. An empty URL, a failed fetch
 * or a body that does not decode leaves the view's placeholder colour.
 */
public final class ImageLoader {
    private static final ExecutorService EX = Executors.newFixedThreadPool(3);

    public static void load(String url, ImageView view) {
        if (url == null || url.isEmpty()) return;
        EX.execute(() -> {
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(12000); c.setReadTimeout(12000);
                if (c.getResponseCode() != 200) return;
                Bitmap bmp;
                try (InputStream in = c.getInputStream()) { bmp = BitmapFactory.decodeStream(in); }
                if (bmp != null) new Handler(Looper.getMainLooper()).post(() -> view.setImageBitmap(bmp));
            } catch (Exception ignored) {
            } finally {
                if (c != null) c.disconnect();
            }
        });
    }
}
