/*
 * P2P recovery (painel MainActivity, signed in as ana without "remember"): the vendor engine's
 * runtime quits while a tvbus:// channel plays; the restart activity gets the old pid, a token and
 * the old process's binder, has that process killed and relaunches MainActivity with the token,
 * which takes the handed-over session to the home without a sign-in. A stale token starts as
 * usual: the login. Under Robolectric the old and new process are one; the test passes another
 * old_pid and a binder that dies when the old process is killed.
 */
package com.zennoza.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;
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

    /** The old process's binder as the restart activity holds it: dead once that process is killed. */
    static final class OldProcess extends Binder {
        final IBinder binder;
        OldProcess(IBinder binder) { this.binder = binder; }
        @Override public boolean isBinderAlive() { return !ShadowProcess.wasKilled(Process.myPid()); }
        @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            return binder.transact(code, data, reply, flags);
        }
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

    /** The next activity [device]'s activity started, waiting up to 5 s. */
    private static Intent started(Device device) {
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            device.waitMs(50);
            next = shadowOf(device.activity()).getNextStartedActivity();
        }
        assertNotNull(device.screen(), next);
        return next;
    }

    @Test
    public void aBrokenRuntimeRestartsAndTheRelaunchKeepsTheSession() {
        Device device = signedIn();
        MainActivity activity = (MainActivity) device.activity();
        System.setProperty("standin.tvbus.broken", "quit");
        activity.playItem(activity.getSessionStore().load(), CatalogApiClient.Companion.cached("301", "live"), null);
        Intent restart = started(device);
        assertEquals(TvBusRestartActivity.class.getName(), restart.getComponent().getClassName());
        String token = restart.getStringExtra(TvBusRestartActivity.EXTRA_RESTART_TOKEN);
        assertEquals(token, UUID.fromString(token).toString());
        assertEquals(Process.myPid(), restart.getIntExtra(TvBusRestartActivity.EXTRA_OLD_PID, -1));
        IBinder liveness = restart.getExtras().getBinder(TvBusRestartActivity.EXTRA_LIVENESS_BINDER);
        restart.putExtra(TvBusRestartActivity.EXTRA_OLD_PID, Process.myPid() + 1);
        Bundle binder = new Bundle();
        binder.putBinder(TvBusRestartActivity.EXTRA_LIVENESS_BINDER, new OldProcess(liveness));
        restart.putExtras(binder);

        Device helper = Device.launch(TvBusRestartActivity.class, restart);
        assertTrue(helper.screen(), helper.shows("Preparando os canais..."));
        Intent relaunch = started(helper);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        assertEquals(token, relaunch.getStringExtra(TvBusRestartActivity.EXTRA_RESTART_TOKEN));

        P2Runtime.INSTANCE.setCurrent(null); // the old process's memory went with it
        Device relaunched = Device.launch(relaunch);
        assertTrue(relaunched.screen(), relaunched.waitFor("Rota do Litoral", 15_000));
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
