/*
 * A stand-in for the app's servers (sign-in, gateway with billing, catalog gateway, sports,
 * updates, diagnostics, trials, images, trailers and the provider's content): one JDK HTTPS
 * server on 127.0.0.1:443 that answers for all of their host names. At start it makes, under
 * target/stubs/, a local CA, a server certificate signed by it whose subjectAltName lists every
 * host name, the trust store truststore.jks (password changeit) holding the CA, and the hosts file
 * that points every name at 127.0.0.1. Answers are computed from data.json and the request; what
 * the app writes is kept in memory per account for as long as the server runs.
 *
 * Endpoints are added with route(host, pathPrefix, handler); the longest matching prefix wins.
 * Robolectric loads this class again in every sandbox class loader, so the public statics hand
 * over to one home copy (the topmost loader on the class path), which alone runs the server and
 * keeps its state: values kept in state(...) must be JDK types (String, Number, Map, List).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServer {
    /** Every host name the app talks to; the certificate and the hosts file list all of them. */
    public static final List<String> HOSTS = List.of("login.service.example", "gateway.example",
            "catalog-gateway.example", "player.example", "updates.example", "diagnostics.example",
            "api.example", "images.example", "catalog.example", "trailers.media.example",
            "content.provider.example");
    public static final Path DIR = Paths.get("target", "stubs");
    public static final String PASSWORD = "changeit";
    /** The loopback address it listens on and the hosts file names: 127.0.0.1 unless -Dstandin.address says another. */
    public static final String ADDRESS = System.getProperty("standin.address", "127.0.0.1");
    static final Path DATA = Paths.get("stubs", "standin", "data.json");

    /** One handler per endpoint; it reads the request and computes the answer. */
    public interface Handler { Answer handle(Call call) throws Exception; }

    private static final Map<String, Handler> ROUTES = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, Object>> STATE = new ConcurrentHashMap<>();
    private static final List<String> RECEIVED = new CopyOnWriteArrayList<>();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static HttpsServer server;
    private static JSONObject data;

    static {
        Accounts.register();
        Provider.register();
        Renewal.register();
        Updates.register();
        Sdk.register();
        Support.register();
        Trials.register();
        Profiles.register();
        Catalog.register();
        Trailers.register();
        Sports.register();
    }

    private StandInServer() {}

    /** Adds an endpoint: requests to https://host + a path starting with pathPrefix go to handler. */
    public static void route(String host, String pathPrefix, Handler handler) {
        ROUTES.put(host + pathPrefix, handler);
    }

    /** Makes the TLS material and the hosts file if missing, then listens (once per JVM). */
    public static synchronized void ensureStarted() {
        if (homeClass() != StandInServer.class) {
            home(new Class<?>[0], "ensureStarted");
            return;
        }
        if (server != null) return;
        prepare();
        if (answering()) return; // already served by another process
        try {
            // The first TLS provider serves: Conscrypt under Robolectric, the JDK's TLS elsewhere.
            // The JDK's TLS builds its curve tables on first use, which fails once Robolectric has
            // put Conscrypt first, so createSSLEngine below builds them at once.
            SSLContext tls = SSLContext.getInstance("TLS");
            KeyStore keys = KeyStore.getInstance("JKS", "SUN");
            try (InputStream in = new FileInputStream(DIR.resolve("server.jks").toFile())) {
                keys.load(in, PASSWORD.toCharArray());
            }
            KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            managers.init(keys, PASSWORD.toCharArray());
            tls.init(managers.getKeyManagers(), null, null);
            tls.createSSLEngine();
            HttpsServer https = HttpsServer.create(new InetSocketAddress(ADDRESS, 443), 64);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            https.createContext("/", StandInServer::exchange);
            https.setExecutor(Executors.newCachedThreadPool(r -> daemon(r, "standin-request")));
            // Threads inherit the daemon flag, so the server's own dispatcher never holds the JVM.
            Thread starter = daemon(https::start, "standin-start");
            starter.start();
            starter.join();
            server = https;
            System.setProperty("standin.started", "true");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new IllegalStateException("Stand-in server did not start", e);
        }
    }

    /** Writes the CA, the server certificate, the trust store and the hosts file under target/stubs. */
    public static synchronized void prepare() {
        try {
            Files.createDirectories(DIR);
            StringBuilder hosts = new StringBuilder();
            HOSTS.forEach(h -> hosts.append(ADDRESS + " ").append(h).append('\n'));
            Path hostsFile = DIR.resolve("hosts");
            if (Files.exists(DIR.resolve("server.jks")) && Files.exists(DIR.resolve("truststore.jks"))
                    && Files.exists(hostsFile) && Files.readString(hostsFile).contentEquals(hosts)) return;
            for (String f : List.of("ca.jks", "ca.pem", "server.jks", "server.csr", "server.pem", "truststore.jks", "hosts")) {
                Files.deleteIfExists(DIR.resolve(f));
            }
            StringBuilder san = new StringBuilder("SAN=");
            HOSTS.forEach(h -> san.append("dns:").append(h).append(','));
            san.append("ip:127.0.0.1");
            keytool("-genkeypair", "-alias", "ca", "-keystore", "ca.jks", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=Stand-in CA", "-ext", "bc:c");
            keytool("-exportcert", "-rfc", "-alias", "ca", "-keystore", "ca.jks", "-file", "ca.pem");
            keytool("-genkeypair", "-alias", "server", "-keystore", "server.jks", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "365", "-dname", "CN=Stand-in server");
            keytool("-certreq", "-alias", "server", "-keystore", "server.jks", "-file", "server.csr");
            keytool("-gencert", "-rfc", "-alias", "ca", "-keystore", "ca.jks", "-infile", "server.csr",
                    "-outfile", "server.pem", "-validity", "365", "-ext", san.toString(), "-ext", "eku=serverAuth");
            keytool("-importcert", "-noprompt", "-alias", "ca", "-keystore", "server.jks", "-file", "ca.pem");
            keytool("-importcert", "-alias", "server", "-keystore", "server.jks", "-file", "server.pem");
            keytool("-importcert", "-noprompt", "-alias", "ca", "-keystore", "truststore.jks", "-file", "ca.pem");
            Files.writeString(hostsFile, hosts); // written last: its presence marks the set complete
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    /** The in-memory store of one account (plain username, any case); lives as long as the server. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> state(String username) {
        Object home = home(new Class<?>[] {String.class}, "state", username);
        if (home != null) return (Map<String, Object>) home;
        return STATE.computeIfAbsent(username.trim().toLowerCase(), k -> new ConcurrentHashMap<>());
    }

    /** The request lines received so far, as "METHOD https://host/path?query status". */
    @SuppressWarnings("unchecked")
    public static List<String> received() {
        Object home = home(new Class<?>[0], "received");
        return home != null ? (List<String>) home : Collections.unmodifiableList(RECEIVED);
    }

    /** "prepare" writes the files and ends; no argument runs the server until the process is ended. */
    public static void main(String[] args) throws InterruptedException {
        if (args.length > 0 && args[0].equals("prepare")) {
            prepare();
            return;
        }
        System.setProperty("standin.log", "true");
        ensureStarted();
        System.out.println("Stand-in server on https://" + ADDRESS + ":443 for " + HOSTS);
        Thread.currentThread().join();
    }

    /** The data file, read once from stubs/standin/data.json, else from the class path. */
    static synchronized JSONObject data() throws IOException, JSONException {
        if (data == null) {
            if (Files.exists(DATA)) {
                data = new JSONObject(Files.readString(DATA));
            } else try (InputStream in = StandInServer.class.getResourceAsStream("data.json")) {
                if (in == null) throw new IOException("No " + DATA);
                data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return data;
    }

    /** A random token of the given number of hex characters. */
    static String token(int chars) {
        StringBuilder out = new StringBuilder();
        while (out.length() < chars) out.append(Integer.toHexString(RANDOM.nextInt(16)));
        return out.toString();
    }

    private static void exchange(HttpExchange ex) throws IOException {
        Answer answer;
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
        String path = ex.getRequestURI().getRawPath();
        String query = ex.getRequestURI().getRawQuery();
        Call call = new Call(ex.getRequestMethod(), host, path, query, ex.getRequestHeaders(), ex.getRequestBody().readAllBytes());
        String best = null;
        for (String key : ROUTES.keySet()) {
            if ((host + path).startsWith(key) && (best == null || key.length() > best.length())) best = key;
        }
        try {
            answer = best == null ? Answer.error(404, "Recurso nao encontrado: " + path) : ROUTES.get(best).handle(call);
        } catch (JSONException e) {
            answer = Answer.error(400, "Pedido invalido: " + e.getMessage());
        } catch (Exception e) {
            answer = Answer.error(500, "Falha no servidor: " + e);
        }
        String line = call.method + " https://" + host + path + (query == null ? "" : "?" + query) + " " + answer.status;
        RECEIVED.add(line);
        if (Boolean.getBoolean("standin.log")) System.out.println(line);
        answer.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        ex.getResponseHeaders().set("Content-Type", answer.type);
        ex.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
        if (answer.body.length > 0) ex.getResponseBody().write(answer.body);
        ex.close();
    }

    static void keytool(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of(
                Paths.get(System.getProperty("java.home"), "bin", "keytool").toString()));
        command.addAll(List.of(args));
        command.addAll(List.of("-storetype", "JKS", "-storepass", PASSWORD));
        if (args[0].equals("-genkeypair")) command.addAll(List.of("-keypass", PASSWORD));
        Process p = new ProcessBuilder(command).directory(DIR.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool " + args[0] + " failed: " + out);
    }

    private static boolean answering() {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(ADDRESS, 443), 300);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    /** Calls the method on the home copy and returns its result, or null when this is the home copy. */
    private static Object home(Class<?>[] types, String method, Object... args) {
        Class<?> home = homeClass();
        if (home == StandInServer.class) return null;
        try {
            return home.getMethod(method, types).invoke(null, args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Class<?> homeClass() {
        ClassLoader best = StandInServer.class.getClassLoader();
        for (ClassLoader l = best == null ? null : best.getParent(); l != null; l = l.getParent()) {
            if (l.getResource("standin/StandInServer.class") != null) best = l;
        }
        try {
            return Class.forName(StandInServer.class.getName(), true, best);
        } catch (ClassNotFoundException e) {
            return StandInServer.class;
        }
    }

    /** One request as received. Header names are matched without regard to case. */
    public static final class Call {
        public final String method, host, path, query;
        public final Map<String, List<String>> headers;
        public final byte[] body;

        Call(String method, String host, String path, String query, Map<String, List<String>> headers, byte[] body) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) return e.getValue().get(0);
            }
            return null;
        }

        /** The decoded value of a query parameter, or null. */
        public String param(String name) {
            if (query == null) return null;
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                if (URLDecoder.decode(kv[0], StandardCharsets.UTF_8).equals(name)) {
                    return kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
                }
            }
            return null;
        }

        /** The body as a JSON object; an empty body reads as {}. */
        public JSONObject json() throws JSONException {
            String text = new String(body, StandardCharsets.UTF_8);
            return new JSONObject(text.isBlank() ? "{}" : text);
        }
    }

    /** One answer: status, content type, body and extra headers. */
    public static final class Answer {
        public final int status;
        public final String type;
        public final byte[] body;
        public final Map<String, String> headers = new ConcurrentHashMap<>();

        public Answer(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public static Answer json(int status, Object json) {
            return new Answer(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        public static Answer error(int status, String message) {
            return json(status, new JSONObject(Map.of("error", message, "status", status)));
        }
    }
}
