/*
 * Stand-in for the update API https://streaming.example/license/api/update.php and the APK it
 * points at (AppUpdateChecker). It offers the version code in the system property
 * stubs.update.offer (none by default) to any app whose version_code is below it. The APK is a
 * ZIP it builds, over 10 KB; /streaming.example/download/latest redirects to it. The property
 * stubs.update.apk, where set, replaces the apk_url it answers with.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

final class UpdateServer {
    static final String APK = "https://streaming.example/download/BRAVAVEX-Android-TV.apk";

    static void register(HttpServer server) {
        Stubs.route(server, "/streaming.example/license/api/update.php", (x, q, body) -> {
            int offer = Integer.getInteger("stubs.update.offer", 0);
            int current = Integer.parseInt(q.getOrDefault("version_code", "0"));
            JSONObject answer = new JSONObject().put("success", true).put("update_available", current < offer);
            if (current < offer) answer.put("version_code", offer).put("force", false).put("title", "Update BRAVAVEX TV " + offer)
                    .put("message", "Versi " + offer + " sudah tersedia.").put("apk_url", System.getProperty("stubs.update.apk", APK));
            Stubs.send(x, 200, "application/json", answer.toString());
        });
        Stubs.route(server, "/streaming.example/download/", (x, q, body) -> {
            String path = x.getRequestURI().getPath();
            if (path.endsWith("/latest")) {
                x.getResponseHeaders().set("Location", APK);
                Stubs.send(x, 302, "text/plain", new byte[0]);
            } else if (path.endsWith("/BRAVAVEX-Android-TV.apk")) {
                Stubs.send(x, 200, "application/vnd.android.package-archive", apk(Integer.getInteger("stubs.update.offer", 0)));
            } else Stubs.send(x, 404, "text/plain", "not found");
        });
    }

    /** A ZIP with a manifest line and 16 KB of incompressible padding, so the size check passes. */
    static byte[] apk(int version) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(entry("AndroidManifest.xml"));
            zip.write(("versionCode=" + version + "\n").getBytes("UTF-8"));
            zip.putNextEntry(entry("classes.dex"));
            byte[] pad = new byte[16384];
            new Random(version).nextBytes(pad);
            zip.write(pad);
        }
        return bytes.toByteArray();
    }

    /** Entries carry a fixed time, so the same version always gives the same bytes. */
    private static ZipEntry entry(String name) {
        ZipEntry e = new ZipEntry(name);
        e.setTime(0);
        return e;
    }
}
