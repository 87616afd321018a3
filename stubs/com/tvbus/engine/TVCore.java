/*
 * Stand-in for the vendor P2P engine (TVBus): the process's core, with the members the app calls
 * by reflection. Callbacks come from the core's own thread in the vendor's order: onInited once
 * TVService starts it; for start(address) onStart, then onPrepared with the loopback address the
 * stream is relayed on (or a negative errno when the account service refuses the account or the
 * channel), then onInfo. The system property standin.tvbus.broken=true makes the init fail
 * (tvcore -1); standin.tvbus.broken=quit makes the core quit after preparing a stream.
 */
package com.tvbus.engine;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public class TVCore {
    private static final TVCore INSTANCE = new TVCore();
    private final ExecutorService thread = Executors.newSingleThreadExecutor(Relay::daemon);
    private volatile TVListener listener;
    private volatile String authUrl = "", username = "", password = "";

    private interface Event { void send(TVListener l) throws Exception; }

    public static TVCore getInstance() {
        return INSTANCE;
    }

    public void setTVListener(TVListener listener) {
        this.listener = listener;
    }

    public void setAuthUrl(String value) {
        authUrl = value;
    }

    public void setUsername(String value) {
        username = value;
    }

    public void setPassword(String value) {
        password = value;
    }

    public void setMKBroker(String value) {
    }

    public void setOption(String name, String value) {
    }

    public void start(String address) {
        post(l -> {
            JSONObject auth = Relay.authorize(authUrl, username, password, address);
            l.onStart(new JSONObject().put("address", address).toString());
            if (auth.optInt("auth", -1) != 0 || !auth.has("stream")) {
                l.onPrepared(new JSONObject().put("errno", auth.optInt("auth", -1)).toString());
                return;
            }
            l.onPrepared(new JSONObject().put("hls", Relay.serve(auth.getString("stream"))).toString());
            l.onInfo("{\"buffer\":100,\"download_rate\":" + Relay.size() + ",\"hls_last_conn\":0}");
            if ("quit".equals(System.getProperty("standin.tvbus.broken"))) l.onQuit("{}");
        });
    }

    public void stop() {
        post(l -> Relay.stop());
    }

    void init() {
        boolean broken = "true".equals(System.getProperty("standin.tvbus.broken"));
        post(l -> l.onInited(broken ? "{\"auth\":0,\"tvcore\":-1}" : "{\"auth\":0,\"tvcore\":0}"));
    }

    private void post(Event event) {
        thread.execute(() -> {
            TVListener l = listener;
            try {
                if (l != null) event.send(l);
            } catch (Exception e) {
                System.err.println("TVCore stand-in: " + e);
            }
        });
    }
}
