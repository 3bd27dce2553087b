/*
 * Stand-in for the online-presence heartbeat https://streaming-app.example/api/online/heartbeat
 * (OnlinePresence). It takes each POSTed JSON ping, which the stand-ins' request log keeps (GET
 * /_log, Stubs.log()), and answers success; a body that is not JSON gets an error.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

final class HeartbeatServer {
    static void register(HttpServer server) {
        Stubs.route(server, "/streaming-app.example/api/online/heartbeat", (x, q, body) -> {
            new JSONObject(body);
            Stubs.send(x, 200, "application/json", "{\"success\":true}");
        });
    }
}
