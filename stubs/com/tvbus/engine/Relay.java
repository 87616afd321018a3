/*
 * Stand-in for the vendor P2P engines (TVBus and TVCar), shared by both: asks the account service
 * at the sign-in answer's auth_url_sdk whether the account may watch, and relays the stream it
 * names on a loopback HTTP address of its own (127.0.0.1, a free port).
 */
package com.tvbus.engine;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;

public final class Relay {
    private static HttpServer server;
    private static volatile byte[] media;

    private Relay() {}

    /** The service's answer: {"auth":0,"stream":url} when allowed, else a negative auth (-1 unreachable). */
    public static JSONObject authorize(String authUrl, String username, String password, String address) throws Exception {
        try {
            return post(authUrl, new JSONObject().put("username", username).put("password", password).put("address", address));
        } catch (IOException e) {
            return new JSONObject().put("auth", -1);
        }
    }

    private static JSONObject post(String url, JSONObject body) throws Exception {
        HttpURLConnection c = open(url);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Fetches the stream and serves it at http://127.0.0.1:port/name; returns that address. */
    public static synchronized String serve(String stream) throws IOException {
        try (InputStream in = open(stream).getInputStream()) {
            media = in.readAllBytes();
        }
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 8);
            server.createContext("/", ex -> {
                byte[] body = media;
                ex.getResponseHeaders().set("Content-Type", "video/mp2t");
                ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) ex.getResponseBody().write(body);
                ex.close();
            });
            server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(Relay::daemon));
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + stream.substring(stream.lastIndexOf('/') + 1);
    }

    public static int size() {
        byte[] body = media;
        return body == null ? 0 : body.length;
    }

    /** Ends the relay: the loopback address answers 404 until the next serve. */
    public static void stop() {
        media = null;
    }

    static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "p2p-engine-standin");
        t.setDaemon(true);
        return t;
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(5000);
        return c;
    }
}
