/*
 * The sections and blocks screen (com.zennoza.player.MainActivity), started by its name with the
 * process's signed-in session: a section's block opens its category page from the stand-in (an
 * item's details that come after the user moved on are dropped), and a block load that fails shows
 * the error with "Tentar novamente", which loads again.
 */
package com.zennoza.player;

import static com.zennoza.player.Device.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import com.zennoza.player.painel.P2Runtime;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.StandInServer;
import standin.keystore.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class SectionsScreenTest {
    private static final String BLOCKS = "https://content.provider.example/provider/blocks/1000";

    private static Device start() {
        Intent byName = new Intent().setClassName(RuntimeEnvironment.getApplication(), "com.zennoza.player.MainActivity");
        return Device.launch(byName);
    }


    /** The session set here must not reach the next test, which may start with none. */
    @After
    public void forgetTheSession() {
        P2Runtime.INSTANCE.setCurrent(null);
    }

    @Test
    public void opensTheBlockOfASection() {
        AndroidKeyStoreProvider.install();
        StandInServer.ensureStarted();
        P2Runtime.INSTANCE.setCurrent(new BinstreamApiClient(RuntimeEnvironment.getApplication(), "https://gateway.example", null).login("ana", "ana12345"));
        Device device = start();
        assertTrue(device.screen(), device.waitFor("Destaques", 10_000));
        assertTrue(device.click("Filmes"));
        assertTrue(device.screen(), device.waitFor("Ver todos", 10_000));
        long before = received("/provider/category/31?page=1&page_size=50 200");
        assertTrue(device.click("Ver todos"));
        assertTrue(device.screen(), device.waitFor("O Ultimo Trem", 10_000));
        assertTrue(device.screen().contains("Pagina 1"));
        assertEquals(before + 1, received("/provider/category/31?page=1&page_size=50 200"));
        // An item opened, then its section again before the details come: they don't replace the section.
        assertTrue(device.click("O Ultimo Trem"));
        assertTrue(device.click("Filmes"));
        assertTrue(device.screen(), device.waitFor("Ver todos", 10_000));
        device.waitMs(1_000);
        assertTrue(device.screen(), device.shows("Ver todos"));
        assertFalse(device.screen(), device.shows("O maquinista da linha faz a sua ultima viagem."));
    }

    @Test
    public void aFailedBlockLoadShowsTheErrorWithRetry() {
        ServiceConfig service = new ServiceConfig("token-desconhecido", List.of(new ServiceBlock(1000, BLOCKS)),
                "", "", "", "", "", "", "", "", "", "", "", "", "");
        P2Runtime.INSTANCE.setCurrent(new AppSession(new AppUser(1, "Ana Souza", ""), service, "", "ana@accounts.example", "x", false));
        Device device = start();
        assertTrue(device.screen(), device.waitFor("Tentar novamente", 10_000));
        assertTrue(device.screen(), device.screen().contains("HTTP 401"));
        long failed = received("/provider/blocks/1000 401");
        assertTrue(device.click("Tentar novamente"));
        assertTrue(device.screen(), device.waitFor("Tentar novamente", 10_000));
        assertEquals(failed + 1, received("/provider/blocks/1000 401"));
    }
}
