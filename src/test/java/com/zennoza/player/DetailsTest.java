/*
 * Details (painel MainActivity): a series opened from the home shows its seasons from the
 * provider's search_id and, a season chosen, that season's episodes, one of which plays beside its
 * season's list; Back on a movie's details returns to the home's tab it came from; the rule beneath: episode
 * coordinates and the "new episode" badge come from the sources' short titles.
 */
package com.zennoza.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import com.zennoza.player.painel.AppSession;
import androidx.media3.common.Player;
import com.zennoza.player.painel.CatalogEpisodeBadgeKt;
import com.zennoza.player.painel.CatalogItem;
import com.zennoza.player.painel.CatalogSeriesEpisodesKt;
import com.zennoza.player.painel.GroupHome;
import com.zennoza.player.painel.MainActivity;
import com.zennoza.player.painel.NativeEpisodeCoordinates;
import com.zennoza.player.painel.P2Runtime;
import com.zennoza.player.painel.SeriesSeason;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DetailsTest {
    /**
     * Runs after each test: it clears the runtime's current session and drops the "profiles" entry
     * from the server state of account "ana", so the next test does not start already signed in or
     * with profiles left over.
     */
    @After
    public void forgetTheSession() {
        P2Runtime.INSTANCE.setCurrent(null);
        StandInServer.state("ana").remove("profiles");
    }

    @Test
    public void opensASeriesPicksASeasonAndSeesItsEpisodes() {
        // The server has to be running before the sign-in; the test then waits up to 10 s for
        // "Sair da conta", which marks the signed-in screen.
        StandInServer.ensureStarted();
        Device device = Device.signIn("ana", "ana12345");
        assertTrue(device.screen(), device.waitFor("Sair da conta", 10_000));
        device.waitMs(500);
        MainActivity activity = (MainActivity) device.activity();
        AppSession session = activity.getSessionStore().load();
        activity.showHome(session);
        assertTrue(device.screen(), device.waitFor("Rota do Litoral", 10_000));
        GroupHome home = activity.getCurrentHome();
        // Candidates are taken from the hero, featured and recent rows in that order; the first
        // series among them is used, and orElseThrow fails the test if none is shown.
        List<CatalogItem> shown = new ArrayList<>(home.getHero());
        shown.addAll(home.getFeatured());
        shown.addAll(home.getRecent());
        CatalogItem series = shown.stream().filter(i -> i.getKind().equals("series")).findFirst().orElseThrow();
        // Counts the 200 answers for item 201 before the click, so the check after it proves that
        // opening the details made a new request.
        long details = Device.received("/provider/item/201 200");
        // The home's cards open the details through this entry.
        MainActivity.onItemInfoClick(activity, session, series, new View(activity));
        assertTrue(device.screen(), device.waitFor("Temporada 2", 10_000));
        assertTrue(Device.received("/provider/item/201 200") > details);
        assertTrue(device.screen(), device.shows("Vale Encantado") && device.shows("Temporada 1"));
        assertTrue(device.screen(), device.shows("EP 1  O chamado") && device.shows("EP 2  A ponte"));
        // Choosing season 2 replaces the episode list: its episodes appear and season 1's "O
        // chamado" is no longer shown.
        assertTrue(device.click("Temporada 2"));
        assertTrue(device.screen(), device.waitFor("EP 1  O retorno", 5_000));
        assertTrue(device.screen(), device.shows("EP 2  A travessia"));
        assertFalse(device.screen(), device.shows("O chamado"));
        // An episode plays, with its season's episodes beside the player.
        device.key("DPAD_DOWN");
        device.key("DPAD_CENTER");
        // Polls up to 200 times at 50 ms, about 10 s, until a player exists and reports
        // STATE_READY; the null test comes first because the player may not have been created yet.
        for (int i = 0; i < 200 && (activity.getPlayer() == null || activity.getPlayer().getPlaybackState() != Player.STATE_READY); i++) device.waitMs(50);
        assertEquals(device.screen(), Player.STATE_READY, activity.getPlayer().getPlaybackState());
        assertTrue(device.screen(), device.shows("T1") && device.shows("EP 2  A travessia"));
    }

    @Test
    public void backOnAMoviesDetailsReturnsToTheTabItCameFrom() {
        Device device = Device.openHome("ana", "ana12345");
        device.click("Filmes");
        assertTrue(device.screen(), device.waitFor("Noite na Serra", 10_000));
        // The remote goes down to a card of "Novidades" and opens its details.
        device.key("DPAD_DOWN");
        device.key("DPAD_DOWN");
        device.key("DPAD_CENTER");
        assertTrue(device.screen(), device.waitFor("Assistir", 10_000));
        device.key("BACK");
        // Back has to close the details without raising the exit prompt.
        assertFalse(device.screen(), device.shows("Sair do aplicativo?") || device.shows("Assistir"));
        assertTrue(device.screen(), device.screen().contains("> Filmes") && device.waitFor("Categorias", 5_000));
        // The selected category key is still "group:filmes", so Back kept the tab the details were
        // opened from.
        assertEquals("group:filmes", ((MainActivity) device.activity()).getSelectedCategoryKey());
    }

    /**
     * Builds a source whose URL comes from its id; shortTitle is the field the episode parsing
     * reads.
     */
    private static PlaybackSource source(long id, String name, String shortTitle) {
        return new PlaybackSource(id, name, "https://content.provider.example/media/" + id + ".m3u8", "", shortTitle,
                Collections.emptyList(), true, null);
    }

    /**
     * A series with id 201 and the given sources; the last argument, the episode update time,
     * drives the recent-episode badge, and null means none.
     */
    private static ContentItem series(Long episodeUpdatedAtMs, PlaybackSource... sources) {
        return new ContentItem(201L, "Vale Encantado", "series", "", "", "", 2024, null, "", null, "", "", "", "",
                false, null, Arrays.asList(sources), Collections.emptyList(), null, episodeUpdatedAtMs);
    }

    @Test
    public void episodeCoordinatesAndBadgesComeFromTheShortTitles() {
        // Padding, lower case and a space between the parts are accepted, giving season 2, episode
        // 10; episode 0 and a title without a season both give null.
        assertEquals(new NativeEpisodeCoordinates(2, 10), CatalogEpisodeBadgeKt.explicitNativeEpisode(source(1, "x", " s2 e10 ")));
        assertNull(CatalogEpisodeBadgeKt.explicitNativeEpisode(source(1, "x", "S01E00")));
        assertNull(CatalogEpisodeBadgeKt.explicitNativeEpisode(source(1, "x", "Episodio 3")));

        // Two sources sharing an id are both dropped; one without coordinates goes to "Outros episodios".
        ContentItem item = series(null, source(2021, "O retorno", "S02E01"), source(2011, "O chamado", "S01E01"),
                source(2012, "A ponte", "S01E02"), source(2013, "Repetido", "S01E03"), source(2013, "Repetido", "S01E04"),
                source(2099, "Extra", "bonus"));
        // Both sources with id 2013 are dropped, so season 1 keeps two episodes, and the
        // uncoordinated "bonus" source lands in "Outros episodios" after the numbered seasons.
        List<SeriesSeason> seasons = CatalogSeriesEpisodesKt.nativeSeriesSeasons(item);
        assertEquals(Arrays.asList("Temporada 1", "Temporada 2", "Outros episodios"),
                Arrays.asList(seasons.get(0).getName(), seasons.get(1).getName(), seasons.get(2).getName()));
        assertEquals(2, seasons.get(0).getEpisodes().size());
        assertEquals("EP 2  A ponte", CatalogSeriesEpisodesKt.episodeRowLabel(seasons.get(0).getEpisodes().get(1)));
        assertEquals("Episodio  Extra", CatalogSeriesEpisodesKt.episodeRowLabel(seasons.get(2).getEpisodes().get(0)));

        // The badge names the latest episode while the series was updated in the last 30 days.
        long now = System.currentTimeMillis();
        // S02E01 is the latest even though it is listed first, so the latest episode is chosen by
        // its coordinates rather than by list position.
        assertEquals(new NativeEpisodeCoordinates(2, 1), CatalogEpisodeBadgeKt.latestNativeEpisode(item));
        // Updated one day (86,400,000 ms) ago, within 30 days, so the subtitle names T2 E1; at 31
        // days the next line expects null.
        assertEquals("Novo episodio - T2 E1", CatalogEpisodeBadgeKt.nativeRecentEpisodeSubtitle(series(now - 86_400_000L,
                source(2011, "O chamado", "S01E01"), source(2021, "O retorno", "S02E01")), now));
        assertNull(CatalogEpisodeBadgeKt.nativeRecentEpisodeSubtitle(series(now - 31L * 86_400_000L, source(2011, "O chamado", "S01E01")), now));
        assertEquals("NOVO EP \u2022 T2 E1", CatalogEpisodeBadgeKt.validEpisodeBadge("NOVO EP \u2022 T2 E1"));
        // A zero-padded episode number such as E01 is rejected, while the valid badge above is
        // returned unchanged.
        assertNull(CatalogEpisodeBadgeKt.validEpisodeBadge("NOVO EP \u2022 T2 E01"));
    }
}
