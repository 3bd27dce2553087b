/*
 * Asks an update server whether a newer build exists and, if one does, guides the user through
 * permission, download, validation and installation. check fetches the answer on a background
 * thread and builds the offer dialog on the UI thread. Its update button calls prepareUpdate,
 * which confirms install permission before calling download. download streams the APK into the
 * app's external Downloads folder with live progress, checks its size and ZIP signature, and gives
 * it a fixed name. install then opens that file through a content URI. open follows redirects by
 * hand so that each hop can be checked.
 */
package com.bravavex.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class AppUpdateChecker {
    private static final String API = "https://streaming.example/license/api/update.php?type=tv&version_code=";
    private static final String UA = "Mozilla/5.0 (Linux; Android TV) AppleWebKit/537.36 Chrome/124.0 Safari/537.36";

    public static void check(Activity activity, int currentCode) {
        // Each call creates its own one-thread executor. The shutdown at the end lets the queued
        // task finish and then frees the thread.
        ExecutorService pool = Executors.newSingleThreadExecutor();
        pool.execute(() -> {
            JSONObject result = null;
            try {
                result = getJson(API + currentCode);
            } catch (Exception ignored) {}
            JSONObject finalResult = result;
            activity.runOnUiThread(() -> {
                // The response arrives later, so the activity may already be closing; no dialog is
                // built in that case.
                if (finalResult == null || activity.isFinishing()) return;
                if (!finalResult.optBoolean("update_available", false)) return;
                String apkUrl = finalResult.optString("apk_url", "");
                boolean force = finalResult.optBoolean("force", false);

                LinearLayout box = new LinearLayout(activity);
                box.setOrientation(LinearLayout.VERTICAL);
                int p = Ui.dp(activity, 24);
                box.setPadding(p, p, p, p);
                box.setBackgroundColor(0xFF18181D);
                TextView title = Ui.text(activity, finalResult.optString("title", "Update BRAVAVEX TV tersedia"), 22, 0xFFFFFFFF, true);
                TextView msg = Ui.text(activity, finalResult.optString("message", "Versi baru tersedia."), 16, 0xFFE0E0E5, false);
                msg.setPadding(0, p / 2, 0, 0);
                box.addView(title); box.addView(msg);

                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setView(box)
                        .setPositiveButton("UPDATE SEKARANG", (d, w) -> prepareUpdate(activity, apkUrl));
                // For a forced update there is no "later" button, and the dialog cannot be
                // cancelled with back, so updating is the only choice offered.
                if (!force) builder.setNegativeButton("NANTI", null);
                builder.setCancelable(!force);
                AlertDialog dialog = builder.create();
                // Buttons exist only once the dialog is shown. Focus goes to the update button so
                // a remote's select key lands on it.
                dialog.setOnShowListener(d -> {
                    Button btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    if (btn != null) { btn.setTextColor(0xFFFF3142); btn.requestFocus(); }
                    Button btn2 = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    if (btn2 != null) btn2.setTextColor(0xFFFFFFFF);
                });
                dialog.show();
            });
        });
        pool.shutdown();
    }

    private static JSONObject getJson(String u) throws Exception {
        HttpURLConnection c = open(u);
        int code = c.getResponseCode();
        // Unlike the catalog client, only 2xx responses are accepted here, and there is no
        // "success" flag check; the raw object is returned.
        if (code < 200 || code >= 300) throw new IOException("HTTP " + code);
        StringBuilder sb = new StringBuilder(); String line;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
            while ((line = br.readLine()) != null) sb.append(line);
        } finally { c.disconnect(); }
        return new JSONObject(sb.toString());
    }

    private static void prepareUpdate(Activity activity, String apkUrl) {
        if (apkUrl == null || apkUrl.trim().isEmpty()) {
            Toast.makeText(activity, "URL APK update kosong.", Toast.LENGTH_LONG).show();
            return;
        }
        // From Android O onward the user must allow installs from this app. Without that
        // permission the settings screen opens and the user has to press update again afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
            Toast.makeText(activity, "Aktifkan 'Izinkan dari sumber ini', lalu kembali dan tekan Update lagi.", Toast.LENGTH_LONG).show();
            Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(settings);
            return;
        }
        download(activity, apkUrl);
    }


    private static void download(Activity activity, String apkUrl) {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(activity, 28);
        box.setPadding(pad, Ui.dp(activity, 24), pad, Ui.dp(activity, 22));
        box.setBackgroundColor(0xFF18181D);

        TextView title = Ui.text(activity, "Mengunduh Update BRAVAVEX TV", 21, 0xFFFFFFFF, true);
        TextView msg = Ui.text(activity, "Menghubungkan ke server...", 15, 0xFFDDDDE5, false);
        msg.setPadding(0, Ui.dp(activity, 12), 0, Ui.dp(activity, 12));
        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100); bar.setProgress(0);
        TextView percent = Ui.text(activity, "0%", 17, 0xFFFF5160, true);
        percent.setGravity(Gravity.CENTER); percent.setPadding(0, Ui.dp(activity, 10), 0, 0);
        box.addView(title); box.addView(msg); box.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(activity, 18))); box.addView(percent);

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(box).setCancelable(false).create();
        dialog.show();

        ExecutorService pool = Executors.newSingleThreadExecutor();
        pool.execute(() -> {
            File target = null;
            File temp = null;
            try {
                File dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                if (dir == null) throw new IOException("Folder download tidak tersedia.");
                if (!dir.exists() && !dir.mkdirs()) throw new IOException("Folder download tidak dapat dibuat.");
                // Bytes go to a ".part" file first, so a partial download never sits under the
                // name that install opens. Leftovers from earlier attempts are deleted first.
                temp = new File(dir, "BRAVAVEX-TV-update.apk.part");
                target = new File(dir, "BRAVAVEX-TV-update.apk");
                if (temp.exists()) temp.delete();
                if (target.exists()) target.delete();

                HttpURLConnection c = open(apkUrl);
                int code = c.getResponseCode();
                if (code < 200 || code >= 300) throw new IOException("Server APK HTTP " + code);
                String contentType = c.getContentType();
                // The length is -1 when the server sends no Content-Length; updateProgress then
                // switches to an indeterminate bar.
                long total = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? c.getContentLengthLong() : c.getContentLength();
                // This rejects an HTML page served with a 2xx status, such as an error or login
                // page, before any bytes are written.
                if (contentType != null && contentType.toLowerCase(Locale.US).contains("text/html")) {
                    throw new IOException("URL update mengembalikan halaman HTML, bukan APK.");
                }
                long read = 0;
                try (InputStream in = new BufferedInputStream(c.getInputStream(), 65536);
                     OutputStream out = new BufferedOutputStream(new FileOutputStream(temp), 65536)) {
                    byte[] buffer = new byte[65536]; int n; long lastUi = 0;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n); read += n;
                        long now = System.currentTimeMillis();
                        // UI updates are limited to one every 250 ms. Because lastUi starts at 0,
                        // the first chunk posts at once. shownRead freezes the count for the
                        // lambda.
                        if (now - lastUi >= 250) {
                            long shownRead = read;
                            activity.runOnUiThread(() -> updateProgress(msg, bar, percent, shownRead, total));
                            lastUi = now;
                        }
                    }
                    out.flush();
                } finally { c.disconnect(); }
                // Anything under 10240 bytes is rejected as too small to be an APK.
                if (read < 10240) throw new IOException("File update terlalu kecil (" + read + " byte).");
                // Verifikasi header ZIP/APK sebelum dibuka.
                try (InputStream check = new BufferedInputStream(new FileInputStream(temp))) {
                    // read() returns -1 at end of file, so a file shorter than four bytes also
                    // fails the signature test.
                    int s1 = check.read(), s2 = check.read(), s3 = check.read(), s4 = check.read();
                    if (s1 != 'P' || s2 != 'K' || !((s3 == 3 && s4 == 4) || (s3 == 5 && s4 == 6) || (s3 == 7 && s4 == 8))) {
                        throw new IOException("File update bukan APK/ZIP yang valid.");
                    }
                }
                // If the rename fails, the file is copied to the target and the temporary file is
                // deleted.
                if (!temp.renameTo(target)) { copy(temp, target); temp.delete(); }
                long finalSize = target.length();
                activity.runOnUiThread(() -> { bar.setProgress(100); percent.setText("100%"); msg.setText(String.format(Locale.US, "Selesai %.1f MB. Membuka installer...", finalSize / 1048576f)); });
                // The 700 ms pause keeps the "100%" message visible before the installer takes
                // over the screen.
                SystemClock.sleep(700);
                activity.runOnUiThread(() -> { if (dialog.isShowing()) dialog.dismiss(); install(activity); });
            } catch (Exception e) {
                // On any failure the partial file is removed. The target was deleted earlier, so
                // no stale APK is left for install.
                if (temp != null && temp.exists()) temp.delete();
                // Some exceptions carry no message, so the class name is shown instead.
                String detail = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                activity.runOnUiThread(() -> {
                    if (dialog.isShowing()) dialog.dismiss();
                    new AlertDialog.Builder(activity)
                            .setTitle("Update gagal")
                            .setMessage(detail + "\n\nPastikan file BRAVAVEX-Android-TV.apk sudah ada di folder /download/ server.")
                            .setPositiveButton("OK", null).show();
                });
            } finally { pool.shutdown(); }
        });
    }

    private static void updateProgress(TextView msg, ProgressBar bar, TextView percent, long read, long total) {
        if (total > 0) {
            // Progress is capped at 99 so that 100 appears only after validation. For example, 5
            // MB read of 10 MB gives 500000000·100/1000000000 = 50. The multiplication is done in
            // long, so large files do not overflow.
            int p = (int) Math.min(99, read * 100 / total);
            bar.setIndeterminate(false); bar.setProgress(p);
            percent.setText(p + "%");
            msg.setText(String.format(Locale.US, "%.1f MB / %.1f MB", read / 1048576f, total / 1048576f));
        } else {
            bar.setIndeterminate(true); percent.setText("..."); msg.setText(String.format(Locale.US, "%.1f MB telah didownload", read / 1048576f));
        }
    }

    private static HttpURLConnection open(String url) throws Exception {
        URL u = new URL(url);
        // Allows six requests, so at most five redirects are followed; a sixth redirect response
        // ends in the exception below.
        for (int i = 0; i < 6; i++) {
            HttpURLConnection c = (HttpURLConnection) u.openConnection();
            // Automatic redirects are off so each Location can be checked for a protocol
            // downgrade.
            c.setInstanceFollowRedirects(false); c.setConnectTimeout(15000); c.setReadTimeout(30000); c.setUseCaches(false);
            c.setRequestProperty("User-Agent", UA); c.setRequestProperty("Accept", "*/*"); c.setRequestProperty("Referer", "https://streaming.example/");
            int code = c.getResponseCode();
            if (code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP || code == HttpURLConnection.HTTP_SEE_OTHER || code == 307 || code == 308) {
                String loc = c.getHeaderField("Location"); c.disconnect();
                if (loc == null || loc.isEmpty()) throw new IOException("Redirect tanpa lokasi.");
                // A relative Location is resolved against the current URL.
                URL next = new URL(u, loc);
                // Moving from https to http is refused, while http to https is allowed.
                if ("https".equalsIgnoreCase(u.getProtocol()) && !"https".equalsIgnoreCase(next.getProtocol())) {
                    throw new IOException("Redirect ke koneksi tanpa HTTPS ditolak.");
                }
                u = next; continue;
            }
            // The returned connection has already read its status, so callers that call
            // getResponseCode again get the same code without a new request.
            return c;
        }
        throw new IOException("Terlalu banyak redirect.");
    }

    private static void install(Activity activity) {
        try {
            // The authority is the package name plus ".updatefiles", and the path names the same
            // file that download writes. Renaming the file in one place requires the same change
            // in the other.
            Uri apkUri = new Uri.Builder()
                    .scheme(ContentResolver.SCHEME_CONTENT)
                    .authority(activity.getPackageName() + ".updatefiles")
                    .path("/BRAVAVEX-TV-update.apk")
                    .build();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            // The installer needs read access to the content URI, and this flag grants it for this
            // intent only.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(activity, "Installer gagal dibuka: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private static void copy(File src, File dst) throws IOException {
        // Plain buffered byte copy, used only when renaming the temporary file fails.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) { byte[] b = new byte[65536]; int n;
        while ((n = in.read(b)) != -1) out.write(b, 0, n); }
    }
}
