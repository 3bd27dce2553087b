/*
 * Stand-in for the licence API https://license.example/license/api/ (ActivationActivity.post).
 * It always refuses: check.php and activate.php answer success false with a message, trial.php
 * answers that no trial is active. No key or setting passes it.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

final class LicenseServer {
    static void register(HttpServer server) {
        Stubs.route(server, "/license.example/license/api/", (x, q, body) -> {
            String path = x.getRequestURI().getPath();
            JSONObject sent = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            JSONObject answer = new JSONObject().put("success", false);
            if (path.endsWith("/trial.php")) answer.put("success", true).put("trial_active", false).put("days_remaining", 0).put("message", "Masa trial perangkat ini sudah habis. Silakan beli lisensi.");
            else if (path.endsWith("/activate.php")) answer.put("message", "Kode lisensi " + sent.optString("license_key") + " tidak terdaftar.");
            else if (path.endsWith("/check.php")) answer.put("message", "Lisensi tidak berlaku untuk perangkat ini.");
            else { Stubs.send(x, 404, "application/json", answer.put("message", "Tidak ditemukan.").toString()); return; }
            Stubs.send(x, 200, "application/json", answer.toString());
        });
    }
}
