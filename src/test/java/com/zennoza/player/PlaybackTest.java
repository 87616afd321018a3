/*
 * Playback (painel MainActivity, signed in as ana with a profile): a direct https source and a
 * tvbus:// source, given to playItem as the details panel gives them, reach the player's ready
 * state on the player screen; Back leaves the player and the profile's position reaches the
 * profile service; a title with a saved position asks to resume or start over, one without plays.
 */
package com.zennoza.player;

import static com.zennoza.player.Device.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.Player;
import com.zennoza.player.painel.CatalogApiClient;
import com.zennoza.player.painel.CatalogItem;
import com.zennoza.player.painel.MainActivity;
import com.zennoza.player.painel.P2Runtime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    @After
    public void forgetTheSession() {
        P2Runtime.INSTANCE.setCurrent(null);
    }

    /** Signs in as ana and opens a new profile, which loads the home. */
    private static Device signedIn() {
        Device device = Device.signIn("ana", "ana12345");
        assertTrue(device.screen(), device.waitFor("Adicionar perfil", 10_000));
        device.click("Adicionar perfil");
        device.type("Ana");
        device.click("Criar");
        assertTrue(device.screen(), device.waitFor("Rota do Litoral", 15_000));
        return device;
    }

    /** Plays the catalog's item as the details panel does and waits for the player to be ready. */
    private static MainActivity play(Device device, String id, String kind) {
        MainActivity activity = (MainActivity) device.activity();
        CatalogItem item = CatalogApiClient.Companion.cached(id, kind);
        assertNotNull(id, item);
        activity.playItem(activity.getActivePlayback() == null ? sessionOf(activity) : activity.getActivePlayback().getSession(), item, null);
        for (int i = 0; i < 300 && (activity.getPlayer() == null || activity.getPlayer().getPlaybackState() != Player.STATE_READY); i++) device.waitMs(50);
        assertNotNull(device.screen(), activity.getPlayer());
        assertEquals(device.screen(), Player.STATE_READY, activity.getPlayer().getPlaybackState());
        assertTrue(device.screen(), device.shows(item.getTitle()));
        return activity;
    }

    private static com.zennoza.player.painel.AppSession sessionOf(MainActivity activity) {
        return activity.getSessionStore().load();
    }


    @Test
    public void directAndP2pSourcesPlayAndTheProgressIsSaved() {
        Device device = signedIn();
        MainActivity activity = play(device, "101", "vod");
        long saved = received("/progress/vod/101");
        device.key("BACK");
        assertEquals(null, activity.getPlayer());
        for (int i = 0; i < 100 && received("/progress/vod/101") == saved; i++) device.waitMs(50);
        assertTrue(String.join("\n", StandInServer.received()), received("PUT") > 0 && received("/progress/vod/101") > saved);
        play(device, "301", "live");
        device.key("BACK");
        assertEquals(null, activity.getPlayer());
    }

    @Test
    public void aSavedPositionIsOfferedToResumeOnlyWhenThereIsOne() {
        Device device = signedIn();
        MainActivity activity = play(device, "102", "vod");
        assertTrue(device.screen(), !device.shows("Continuar"));
        device.waitMs(1_000);
        long saved = received("/progress/vod/102");
        device.key("BACK");
        for (int i = 0; i < 100 && received("/progress/vod/102") == saved; i++) device.waitMs(50);
        activity.playItem(sessionOf(activity), CatalogApiClient.Companion.cached("102", "vod"), null);
        assertTrue(device.screen(), device.waitFor("Continuar", 10_000));
        assertTrue(device.screen(), device.shows("Comecar do inicio"));
        device.click("Comecar do inicio");
        for (int i = 0; i < 300 && (activity.getPlayer() == null || activity.getPlayer().getPlaybackState() != Player.STATE_READY); i++) device.waitMs(50);
        assertEquals(device.screen(), Player.STATE_READY, activity.getPlayer().getPlaybackState());
        device.key("BACK");
    }
}
