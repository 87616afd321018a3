/*
 * Playback (painel MainActivity, signed in as ana with a profile): a direct https source and a
 * tvbus:// source, given to playItem as the details panel gives them, reach the player's ready
 * state on the player screen; Back leaves the player, the profile's position reaches the profile
 * service and the home's "Continuar assistindo" row offers the title; a title with a saved
 * position asks to resume or start over and resumes there, one without plays. Under the title the
 * speed line shows the rate the player receives; the screen ending releases the player and its engine. A P2P engine
 * refusing an account that expired ends in the expired-account dialog; a source this app can't
 * play falls back to its alternate address. OK shows the player's controller with the position and
 * duration; its pause holds the position and its rewind moves it; Back hides it, then leaves. The
 * rules beneath: the controller's reveal gate and Back.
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
import com.zennoza.player.painel.PlayerControllerBackAction;
import com.zennoza.player.painel.PlayerControllerRevealGate;
import com.zennoza.player.painel.PlayerMenuNavigationKt;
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
        StandInServer.state("ana").remove("expires");
    }

    /** Signs in as ana and opens her profile, which loads the home. */
    private static Device signedIn() {
        return Device.openHome("ana", "ana12345");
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

    /** Waits at most two seconds for the speed line under the title to show a rate above zero. */
    private static boolean showsARate(Device device) {
        for (int i = 0; i < 40 && !device.screen().matches("(?s).*[1-9]\\d*(\\.\\d)? [kM]bps.*"); i++) device.waitMs(50);
        return device.screen().matches("(?s).*[1-9]\\d*(\\.\\d)? [kM]bps.*");
    }

    private static com.zennoza.player.painel.AppSession sessionOf(MainActivity activity) {
        return activity.getSessionStore().load();
    }


    @Test
    public void directAndP2pSourcesPlayAndTheProgressIsSaved() {
        Device device = signedIn();
        MainActivity activity = play(device, "101", "vod");
        assertTrue(device.screen(), showsARate(device));
        for (int i = 0; i < 300 && activity.getPlayer().getCurrentPosition() < 5_000; i++) device.waitMs(50);
        long saved = received("/progress/vod/101");
        device.key("BACK");
        assertEquals(null, activity.getPlayer());
        for (int i = 0; i < 100 && received("/progress/vod/101") == saved; i++) device.waitMs(50);
        assertTrue(String.join("\n", StandInServer.received()), received("PUT") > 0 && received("/progress/vod/101") > saved);
        device.click("Filmes");
        assertTrue(device.screen(), device.waitFor("Continuar assistindo", 10_000));
        play(device, "301", "live");
        assertTrue(device.screen(), showsARate(device));
        device.key("BACK"); // a live player's Back opens its channel panel first
        device.key("BACK");
        assertEquals(null, activity.getPlayer());
    }

    @Test
    public void theScreenEndingWhileAChannelPlaysReleasesThePlayerAndItsEngine() {
        Device device = signedIn();
        MainActivity activity = play(device, "301", "live");
        assertNotNull(activity.getP2pEngine());
        device.restart();
        assertEquals(null, activity.getPlayer());
        assertEquals(null, activity.getP2pEngine());
    }

    @Test
    public void theControllerShowsThePositionPausesSeeksAndBackHidesItBeforeLeaving() {
        Device device = signedIn();
        MainActivity activity = play(device, "101", "vod");
        device.waitMs(1_500);
        device.key("DPAD_CENTER");
        device.key("DPAD_CENTER");
        long paused = activity.getPlayer().getCurrentPosition();
        assertTrue(device.screen(), device.shows("Play") && device.shows("00:10") && device.shows(String.format("00:%02d", (paused + 500) / 1000)));
        device.waitMs(1_000);
        assertEquals(paused, activity.getPlayer().getCurrentPosition());
        device.key("DPAD_LEFT");
        device.key("DPAD_CENTER");
        assertTrue(device.screen(), activity.getPlayer().getCurrentPosition() < paused);
        device.key("BACK");
        assertTrue(device.screen(), !device.shows("00:10") && activity.getPlayer() != null);
        device.key("BACK");
        assertEquals(null, activity.getPlayer());
    }

    @Test
    public void theRevealGateTakesAVisibleCallbackOnlyWhileItsWindowLasts() {
        PlayerControllerRevealGate gate = new PlayerControllerRevealGate(3_500);
        gate.authorize(1_000);
        assertTrue(gate.acceptsVisibleCallback(4_499) && !gate.acceptsVisibleCallback(4_500));
        gate.revoke();
        assertTrue(!gate.acceptsVisibleCallback(1_000));
    }

    @Test
    public void backHidesAVisibleController() {
        assertEquals(PlayerControllerBackAction.HIDE, PlayerMenuNavigationKt.playerControllerBackAction(true));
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
        device.click("Continuar");
        for (int i = 0; i < 300 && (activity.getPlayer() == null || activity.getPlayer().getCurrentPosition() < 1_000
                || activity.getPlayer().getPlaybackState() != Player.STATE_READY); i++) device.waitMs(50);
        assertEquals(device.screen(), null, activity.getPlayer().getPlayerError());
        assertEquals(device.screen(), Player.STATE_READY, activity.getPlayer().getPlaybackState());
        device.key("BACK");
    }

    @Test
    public void anEngineRefusingAnExpiredAccountEndsInTheExpiredDialog() {
        Device device = signedIn();
        StandInServer.state("ana").put("expires", "2024-01-31");
        MainActivity activity = (MainActivity) device.activity();
        activity.playItem(sessionOf(activity), CatalogApiClient.Companion.cached("301", "live"), null);
        assertTrue(device.screen(), device.waitFor("Assinatura expirada", 15_000));
        assertEquals(null, activity.getPlayer());
    }

    @Test
    public void aSourceThatCannotPlayFallsBackToItsAlternateAddress() {
        Device device = signedIn();
        device.click("Filmes");
        assertTrue(device.screen(), device.waitFor("Noite na Serra", 10_000));
        MainActivity activity = (MainActivity) device.activity();
        activity.openCatalogTile(sessionOf(activity), activity.getCurrentHome().getCategories().get(0));
        assertTrue(device.screen(), device.waitFor("Cais do Porto", 10_000));
        play(device, "104", "vod");
        assertTrue(String.join("\n", StandInServer.received()), received("/media/104.ts") > 0);
    }
}
