/*
 * Live TV (painel MainActivity, signed in as ana with the profile "Sala"): the live menu "Canais"
 * opens the live view with the provider's channels, a channel's variants in one row and what it
 * airs now and next from the provider's guide, the focused one in the preview; a channel chosen
 * plays, the remote zaps to the next channel with its guide and opens the channel panel over the
 * player, whose qualities play; Back walks the panel back to its channels, then leaves; a protected
 * category of the panel or of the live view asks the PIN; a recorded program of a channel plays from its day. The
 * rules below it: guide rows map to a channel by its epg_id and are read in the provider's zone; a
 * channel's variants group under its name. A channel added to the favorites from the live view is in its
 * favorites-only view.
 */
package com.zennoza.player;

import static com.zennoza.player.Device.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import androidx.media3.common.Player;
import com.zennoza.player.painel.AppSession;
import com.zennoza.player.painel.CatalogApiClient;
import com.zennoza.player.painel.CatalogItem;
import com.zennoza.player.painel.LocalProfileStore;
import com.zennoza.player.painel.MainActivity;
import com.zennoza.player.painel.P2Runtime;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class LiveTest {
    private Device device;

    @After
    public void forgetTheSession() {
        P2Runtime.INSTANCE.setCurrent(null);
        P2Runtime.INSTANCE.getUnlocked().clear();
        StandInServer.state("ana").remove("profiles");
    }

    /** Waits until the player plays [title], ready. */
    private void playing(MainActivity activity, String title) {
        for (int i = 0; i < 300 && (activity.getPlayer() == null || activity.getPlayer().getPlaybackState() != Player.STATE_READY
                || !activity.getActivePlayback().getItem().getTitle().startsWith(title)); i++) device.waitMs(50);
        assertEquals(device.screen(), Player.STATE_READY, activity.getPlayer().getPlaybackState());
        assertTrue(device.screen(), activity.getActivePlayback().getItem().getTitle().startsWith(title));
    }

    /** Waits until a line of the screen contains the text. */
    private boolean shows(String text) {
        for (int i = 0; i < 200 && !device.screen().contains(text); i++) device.waitMs(50);
        return device.screen().contains(text);
    }

    @Test
    public void theLiveViewShowsNowAndNextPlaysAChannelAndZapsToTheNext() throws ReflectiveOperationException {
        device = Device.openHome("ana", "ana12345");
        MainActivity activity = (MainActivity) device.activity();
        // The display shows the activity's window (the preview plays only in a visible one).
        Object window = activity.getWindow().getDecorView().getParent();
        window.getClass().getMethod("dispatchAppVisibility", boolean.class).invoke(window, true);
        device.click("Canais");
        assertTrue(device.screen(), device.waitFor("Canal Noticias 24h  HD / FHD", 10_000));
        assertTrue(device.screen(), shows("Agora: Jornal da Manha"));
        assertTrue(device.screen(), device.screen().contains("A seguir: Giro de Noticias"));
        assertTrue(device.screen(), device.waitFor("Programacao indisponivel", 5_000));
        assertTrue(received("/provider/epg 200") > 0);
        // The focused channel plays muted in the preview.
        activity.getWindow().getDecorView().findViewWithTag("channel:Esporte Total").requestFocus();
        for (int i = 0; i < 200 && received("/sdk/stream/esportetotal") == 0; i++) device.waitMs(50);
        assertTrue(received("/sdk/stream/esportetotal") > 0);
        device.click("Canal Noticias 24h");
        playing(activity, "Canal Noticias 24h");
        device.key("DPAD_RIGHT");
        playing(activity, "Esporte Total");
        assertTrue(device.screen(), shows("Esporte Total Agora: Futebol ao Vivo"));
        // Up opens the channel panel over the player, the one playing marked and focused: a channel, then a quality.
        device.key("DPAD_UP");
        assertTrue(device.screen(), device.screen().contains("> (Canal atual: Esporte Total)"));
        device.click("Canal Noticias 24h");
        device.click("FHD");
        playing(activity, "Canal Noticias 24h FHD");
    }

    /** Signed in, the live view of "Canais" open and its first channel playing. */
    private MainActivity watchTheNews() {
        device = Device.openHome("ana", "ana12345");
        device.click("Canais");
        assertTrue(device.screen(), device.waitFor("Canal Noticias 24h  HD / FHD", 10_000));
        device.click("Canal Noticias 24h");
        playing((MainActivity) device.activity(), "Canal Noticias 24h");
        return (MainActivity) device.activity();
    }

    @Test
    public void backOpensTheChannelPanelReturnsToItsChannelsAndThenLeavesThePlayer() {
        MainActivity activity = watchTheNews();
        device.key("BACK");
        assertTrue(device.screen(), device.screen().contains("> (Canal atual: Canal Noticias 24h)"));
        device.click("Canais");
        assertTrue(device.screen(), device.shows("CATEGORIAS"));
        device.key("BACK");
        assertTrue(device.screen(), device.shows("CANAIS") && activity.getPlayer() != null);
        device.key("BACK");
        assertNull(activity.getPlayer());
        assertTrue(device.screen(), device.waitFor("Canal Noticias 24h  HD / FHD", 10_000));
    }

    @Test
    public void aProtectedCategoryOfThePanelAndOfTheLiveViewOpensWithThePinOnly() {
        MainActivity activity = watchTheNews();
        LocalProfileStore store = new LocalProfileStore(activity);
        store.activate(activity.getSessionStore().load().getUsername() + ":" + activity.getSelectedProfile().getId());
        store.setPin("4321");
        device.key("DPAD_UP");
        device.click("Canais");
        for (String pin : new String[] {"1111", "4321"}) {
            device.click("Restrito");
            assertTrue(device.screen(), device.waitFor("Confirme o PIN para abrir esta categoria.", 2_000));
            device.type(pin);
            device.click("Confirmar");
            device.waitMs(500);
            assertEquals(pin.equals("4321"), P2Runtime.INSTANCE.getUnlocked().contains("source:canais:2000:22"));
        }
        assertEquals("PIN incorreto.", ShadowToast.getTextOfLatestToast());
        assertTrue(device.screen(), device.waitFor("Canal Musica", 10_000));
        // The home's live view asks it too, once the session has forgotten it.
        P2Runtime.INSTANCE.getUnlocked().clear();
        for (int i = 0; i < 5 && activity.getPlayer() != null; i++) device.key("BACK");
        assertTrue(device.screen(), device.waitFor("Canal Noticias 24h  HD / FHD", 10_000));
        for (String pin : new String[] {"", "9999", "4321"}) {
            device.click("Restrito");
            assertTrue(device.screen(), device.waitFor("Confirme o PIN para abrir esta categoria.", 2_000));
            device.type(pin);
            device.click(pin.isEmpty() ? "Cancelar" : "Confirmar");
            // Restrito lists Canal Musica alone; Canais lists Esporte Total too.
            for (int i = 0; i < 200 && pin.equals("4321") && device.shows("Esporte Total"); i++) device.waitMs(50);
            assertEquals(device.screen(), !pin.equals("4321"), device.shows("Esporte Total"));
        }
        assertTrue(device.screen(), device.waitFor("Canal Musica", 10_000));
    }

    @Test
    public void aChannelAddedToTheFavoritesFromTheLiveViewShowsInTheFavoritesOnlyView() {
        device = Device.openHome("ana", "ana12345");
        device.click("Canais");
        assertTrue(device.screen(), device.waitFor("Adicionar aos favoritos: Esporte Total", 10_000));
        device.click("Adicionar aos favoritos: Esporte Total");
        assertTrue(device.screen(), device.waitFor("Remover dos favoritos: Esporte Total", 10_000));
        assertTrue(device.screen(), device.click("★  FAVORITOS  (1)"));
        assertTrue(device.screen(), device.waitFor("FAVORITOS", 5_000));
        assertTrue(device.screen(), device.shows("Esporte Total") && !device.shows("Canal Noticias 24h  HD / FHD"));
    }

    /** Chooses the entry of the shown dialog's list that shows the text (or begins with it). */
    private void choose(String text) {
        for (int t = 0; t < 200 && ShadowAlertDialog.getLatestAlertDialog().getListView() == null; t++) device.waitMs(50);
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; list != null && i < list.getCount(); i++) {
            if (String.valueOf(list.getItemAtPosition(i)).contains(text)) {
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
                device.idle();
                return;
            }
        }
        throw new AssertionError(text + "\n" + device.screen());
    }

    @Test
    public void aRecordedProgramOfAChannelPlaysFromItsDay() {
        device = Device.openHome("ana", "ana12345");
        MainActivity activity = (MainActivity) device.activity();
        device.click("Canais");
        assertTrue(device.screen(), device.waitFor("Programas gravados", 10_000));
        device.click("Programas gravados");
        for (int i = 0; i < 200 && !device.screen().contains("  ---"); i++) device.waitMs(50);
        // The dialog, the screen's last window, lists the channel; Esporte Total has no recording.
        String dialog = device.screen().substring(Math.max(device.screen().lastIndexOf("  ---"), 0));
        assertTrue(dialog, dialog.contains("Canal Noticias 24h") && !dialog.contains("Esporte Total"));
        choose("Canal Noticias 24h");
        device.waitMs(500);
        choose(""); // its one day
        device.waitMs(200);
        choose("Jornal da Noite");
        for (int i = 0; i < 300 && (activity.getPlayer() == null || activity.getPlayer().getPlaybackState() != Player.STATE_READY); i++) device.waitMs(50);
        assertEquals(device.screen(), Player.STATE_READY, activity.getPlayer().getPlaybackState());
        assertEquals("recording", activity.getActivePlayback().getItem().getKind());
        assertTrue(received("/media/gravacoes/n301r.ts") > 0);
    }

    @Test
    public void guideRowsMapToTheChannelsEpgIdInTheProvidersZone() {
        device = Device.openHome("ana", "ana12345");
        AppSession session = ((MainActivity) device.activity()).getSessionStore().load();
        long now = System.currentTimeMillis();
        // Esporte Total's guide is under its epg_id 9302, not its chid 302 (another channel's row).
        CatalogItem sports = new CatalogApiClient().loadLiveItem(session.getToken(), "302", true);
        assertEquals("Futebol ao Vivo", sports.getCurrentProgram());
        assertEquals("Resenha Esportiva", sports.getNextProgram());
        // Written without an offset in America/Sao_Paulo: read in that zone, now falls inside the
        // program that started an hour ago (before this minute) and lasts two hours.
        long start = sports.getCurrentProgramStartMs(), end = sports.getCurrentProgramEndMs();
        assertEquals(120 * 60_000L, end - start);
        assertTrue(start + " " + now, start <= now && now - start <= 61 * 60_000L);
    }

    @Test
    public void aChannelsVariantsGroupUnderItsName() {
        device = Device.openHome("ana", "ana12345");
        MainActivity activity = (MainActivity) device.activity();
        device.click("Canais");
        for (int i = 0; i < 200 && activity.getTileItems().isEmpty(); i++) device.waitMs(50);
        // The provider's channel in HD (301) and the same in FHD (304): two items, one group.
        List<CatalogItem> channels = activity.getTileItems();
        List<MainActivity.LiveChannelGroup> groups = activity.groupLiveChannels(channels);
        MainActivity.LiveChannelGroup news = groups.get(0);
        assertEquals("Canal Noticias 24h", news.getTitle());
        assertEquals(List.of("301", "304"), news.getChannels().stream().map(CatalogItem::getId).toList());
        assertEquals("HD / FHD", activity.liveChannelGroupSummary(news.getChannels()));
        assertEquals(channels.size() - 1, groups.size());
        assertEquals("Esporte Total", groups.get(1).getTitle());
    }
}
