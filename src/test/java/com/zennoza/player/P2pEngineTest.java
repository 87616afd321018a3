/*
 * The P2P engines through the app's own classes against the vendor engine's stand-in: a tvbus://
 * source started by P2pPlaybackEngineFactory's engine reports its callbacks in the vendor's order
 * and hands back a loopback address that serves the stand-in's media; an account that has expired
 * is refused by the engine with the subscription message, on TVBus and on TVCar.
 */
package com.zennoza.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import com.tvbus.engine.TVService;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class P2pEngineTest {
    private static final String REFUSED = "SDK recusou a assinatura (-120). E necessario validar a licenca com o fornecedor.";

    /** Records the callbacks as "kind:value", in the order they arrive. */
    static final class Recorder implements P2pPlaybackCallback {
        /**
         * Every method that touches this list is synchronized. Engine callbacks from other threads
         * and the polling loop's last() therefore see one order of arrival.
         */
        final List<String> events = new ArrayList<>();
        public synchronized void onStatus(String s) { events.add("status:" + s); }
        public synchronized void onReady(String s) { events.add("ready:" + s); }
        public synchronized void onError(String s) { events.add("error:" + s); }
        public synchronized void onSdkAcknowledged() { events.add("ack"); }
        public synchronized void onSdkPrepared(boolean p) { events.add("prepared:" + p); }
        public synchronized void onSdkStarted(String dns) { events.add("started"); }
        /**
         * Returns an empty string before any event arrives, so the polling loop's startsWith
         * checks simply fail instead of throwing.
         */
        synchronized String last() { return events.isEmpty() ? "" : events.get(events.size() - 1); }
    }

    @Test
    public void tvBusSourcePlaysOnLoopbackAndAnExpiredAccountIsRefused() throws Exception {
        StandInServer.ensureStarted();
        Application app = RuntimeEnvironment.getApplication();
        AppSession ana = new BinstreamApiClient(app, "https://gateway.example", null).login("ana", "ana12345");
        Recorder played = new Recorder();
        P2pPlaybackEngine engine = start(app, PlaybackProtocol.TVBUS, "tvbus://noticias24h", ana, played);
        // The ready event's value is the playback URL. If the loop ended on an error instead, the
        // sequence assertion below still reports the recorded events.
        String url = played.last().substring("ready:".length());
        assertEquals(List.of("status:Inicializando TVBus...", "status:Conectando a rede P2P...", "started", "ack",
                "status:Preparando canal ao vivo...", "prepared:true", "ready:" + url), played.events);
        // The port is picked at run time, so only the loopback host and the path are pinned.
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/noticias24h"));
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(Files.readAllBytes(Path.of("stubs/standin/media/live.ts")), in.readAllBytes());
        }
        // Released before the next start so the refusal is observed on a fresh engine.
        engine.release();
        StandInServer.state("ana").put("expires", "2024-01-31");
        try {
            Recorder refused = new Recorder();
            start(app, PlaybackProtocol.TVBUS, "tvbus://noticias24h", ana, refused).release();
            assertEquals("error:" + REFUSED, refused.last());
        } finally {
            StandInServer.state("ana").remove("expires");
        }
        // Reuses the first session's user, service and gateway token but swaps the vendor
        // credentials and the last flag. The TVCar refusal below happens without any expiry being
        // set.
        AppSession bruno = new AppSession(ana.getUser(), ana.getService(), ana.getGatewayToken(), "bruno", "bruno123", false);
        Recorder tvCar = new Recorder();
        start(app, PlaybackProtocol.TVCAR, "tvcar://noticias24h", bruno, tvCar).release();
        assertEquals("error:" + REFUSED, tvCar.last());
    }

    /** Starts an engine and plays the device: runs the services the app starts, until ready or error. */
    private static P2pPlaybackEngine start(Application app, PlaybackProtocol protocol, String address, AppSession session,
            Recorder recorder) throws Exception {
        // A new engine is made on every call, from the shared factory.
        P2pPlaybackEngine engine = P2pPlaybackEngineFactory.INSTANCE.create(protocol, app);
        engine.start(address, session, recorder);
        // At most 1500 rounds of about 20 ms each (a 10 ms sleep plus 10 ms of main-looper time),
        // roughly 30 s. The loop stops at the first ready or error, and on timeout the engine is
        // returned anyway.
        for (int i = 0; i < 1500 && !recorder.last().startsWith("ready:") && !recorder.last().startsWith("error:"); i++) {
            // Robolectric only records the service Intents the app starts, so each one is taken
            // once and run by hand through create and startCommand, with flags 0 and startId 1.
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) Robolectric.buildService(TVService.class, service).create().startCommand(0, 1);
            // The real sleep lets the engine's own threads advance; idling the main looper then
            // delivers the callbacks posted to it.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        return engine;
    }
}
