/*
 * Stand-in for the vendor P2P engine (TVCar): the static bindings the app calls by reflection.
 * init answers 0; run asks the account service at the auth URL and reports onInited with its
 * status as errno, then blocks until release; start(address) reports onStart, then onPrepared with
 * the loopback address the stream is relayed on (or a negative errno).
 */
package com.libtvcar;

import com.tvbus.engine.Relay;
import java.util.concurrent.CountDownLatch;
import org.json.JSONObject;

public final class Libtvcar {
    private static volatile Listener listener;
    private static volatile String authUrl = "", username = "", password = "";
    private static volatile CountDownLatch running = new CountDownLatch(1);

    private Libtvcar() {}

    public static void setListener(Listener value) {
        listener = value;
    }

    public static void setAuthURL(String value) {
        authUrl = value;
    }

    public static void setUsername(String value) {
        username = value;
    }

    public static void setPassword(String value) {
        password = value;
    }

    public static void setOption(String name, String value) {
    }

    public static long init() {
        running = new CountDownLatch(1);
        return 0;
    }

    public static void run() throws Exception {
        CountDownLatch latch = running;
        int auth = Relay.authorize(authUrl, username, password, "").optInt("auth", -1);
        listener.onInited(new JSONObject().put("errno", auth).toString());
        latch.await();
    }

    public static void start(String address) throws Exception {
        JSONObject auth = Relay.authorize(authUrl, username, password, address);
        listener.onStart("{}");
        if (auth.optInt("auth", -1) != 0 || !auth.has("stream")) {
            listener.onPrepared(new JSONObject().put("errno", auth.optInt("auth", -1)).toString());
        } else {
            listener.onPrepared(new JSONObject().put("errno", 0).put("url", Relay.serve(auth.getString("stream"))).toString());
        }
    }

    public static void release() {
        Relay.stop();
        running.countDown();
    }
}
