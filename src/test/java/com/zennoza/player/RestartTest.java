/*
 * P2P recovery (painel MainActivity, signed in as ana without "remember"): the vendor engine's
 * runtime quits while a tvbus:// channel plays; the restart activity, in its own process (Device
 * plays it), gets the old pid, a token and the old process's binder, has that process killed and
 * relaunches MainActivity with the token, which takes the handed-over session to the home without
 * a sign-in. A stale token starts as usual: the login.
 */
package com.zennoza.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Process;
import com.zennoza.player.painel.CatalogApiClient;
import com.zennoza.player.painel.MainActivity;
import com.zennoza.player.painel.P2Runtime;
import com.zennoza.player.painel.SecureSessionStore;
import com.zennoza.player.painel.TvBusRestartActivity;
import java.util.UUID;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowProcess;

// A sandbox of its own, as the restart runner's: the runtime broken here stays broken in it, as in a process.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RestartTest {
    @After
    public void mendTheEngine() {
        System.clearProperty("standin.tvbus.broken");
        P2Runtime.INSTANCE.setCurrent(null);
    }

    /** Signs in as ana without remembering the account and opens a new profile, which loads the home. */
    private static Device signedIn() {
        Device device = Device.launch();
        device.type("ana");
        device.key("DPAD_DOWN");
        device.type("ana12345");
        device.click("Lembrar meus dados");
        device.click("Entrar");
        assertTrue(device.screen(), device.waitFor("Adicionar perfil", 10_000));
        device.click("Adicionar perfil");
        device.type("Ana");
        device.click("Criar");
        assertTrue(device.screen(), device.waitFor("Rota do Litoral", 15_000));
        return device;
    }

    @Test
    public void aBrokenRuntimeRestartsAndTheRelaunchKeepsTheSession() {
        Device device = signedIn();
        MainActivity activity = (MainActivity) device.activity();
        System.setProperty("standin.tvbus.broken", "quit");
        activity.playItem(activity.getSessionStore().load(), CatalogApiClient.Companion.cached("301", "live"), null);
        int oldPid = Process.myPid();
        assertTrue(device.screen(), device.waitFor("Preparando os canais...", 5_000));
        assertTrue(device.screen(), device.waitFor("Rota do Litoral", 15_000));
        assertTrue(ShadowProcess.wasKilled(oldPid));
        String token = device.activity().getIntent().getStringExtra(TvBusRestartActivity.EXTRA_RESTART_TOKEN);
        assertEquals(token, UUID.fromString(token).toString());
        assertEquals("ana", P2Runtime.INSTANCE.getCurrent().getUsername().substring(0, 3));
    }

    @Test
    public void aStaleTokenStartsAsUsual() throws InterruptedException {
        signedIn();
        String token = UUID.randomUUID().toString();
        assertTrue(new SecureSessionStore(RuntimeEnvironment.getApplication()).prepareTvBusRestart(token, System.currentTimeMillis() + 100));
        Thread.sleep(200);
        P2Runtime.INSTANCE.setCurrent(null);
        Device relaunched = Device.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(TvBusRestartActivity.EXTRA_RESTART_TOKEN, token));
        assertTrue(relaunched.screen(), relaunched.shows("Entrar"));
        assertEquals(null, P2Runtime.INSTANCE.getCurrent());
    }
}
