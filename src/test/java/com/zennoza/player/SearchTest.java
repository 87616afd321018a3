/*
 * Search (painel MainActivity): "Buscar" opens the panel, showing the trending searches
 * while the query is empty; a query typed lists what the provider's search found and a result opens
 * its details. A title chosen is recorded and trends first; a channel found plays. The rule
 * beneath: a newer query supersedes an older one's results.
 */
package com.zennoza.player;

import static com.zennoza.player.Device.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.inputmethod.InputMethodManager;
import androidx.media3.common.Player;
import com.zennoza.player.painel.LatestCatalogSearch;
import com.zennoza.player.painel.MainActivity;
import com.zennoza.player.painel.P2Runtime;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import kotlin.Unit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @After
    public void forgetTheSession() {
        P2Runtime.INSTANCE.setCurrent(null);
        StandInServer.state("ana").remove("profiles");
    }

    @Test
    public void typesAQueryAndOpensAResult() {
        Device device = Device.openHome("ana", "ana12345");
        // The series menu: another test counts the movie menu's pages.
        device.click("Series");
        assertTrue(device.screen(), device.waitFor("Vale Encantado", 10_000));
        assertTrue(device.click("Buscar"));
        assertTrue(device.screen(), device.waitFor("Digite pelo menos 2 letras para buscar.", 2_000));
        // With the query empty, the menu's trending searches from the catalog gateway.
        assertTrue(device.screen(), device.waitFor("Em alta", 10_000) && device.shows("Vale Encantado"));
        long searches = received("/provider/search/series/encan 200");
        device.type("encan");
        assertTrue(device.screen(), device.waitFor("Vale Encantado", 10_000) && !device.shows("Em alta"));
        assertTrue(received("/provider/search/series/encan 200") > searches);
        device.type("xyz");
        assertTrue(device.screen(), device.waitFor("Nenhum resultado para \"encanxyz\".", 10_000));
        device.key("BACK");
        assertTrue(device.screen(), device.waitFor("Vale Encantado", 5_000) && !device.shows("encanxyz"));
        assertTrue(device.click("Buscar"));
        device.type("vale");
        for (int i = 0; i < 200 && !device.shows("Vale Encantado"); i++) device.waitMs(50);
        assertTrue(device.click("Vale Encantado"));
        assertTrue(device.screen(), device.waitFor("Temporada 2", 10_000));
    }

    @Test
    public void aChosenTitleTrendsAndAChannelFoundPlays() {
        Device device = Device.openHome("ana", "ana12345");
        device.click("Filmes");
        assertTrue(device.screen(), device.waitFor("Noite na Serra", 10_000));
        assertTrue(device.click("Buscar"));
        // The field focused opens the on-screen keyboard.
        assertTrue(shadowOf(device.activity().getSystemService(InputMethodManager.class)).isSoftInputVisible());
        device.type("noite");
        assertTrue(device.screen(), device.waitFor("Noite na Serra", 10_000));
        long chosen = received("/v1/discovery/search-selection 200");
        assertTrue(device.click("Noite na Serra"));
        for (int i = 0; i < 100 && received("/v1/discovery/search-selection 200") == chosen; i++) device.waitMs(50);
        assertTrue(received("/v1/discovery/search-selection 200") > chosen);
        assertTrue(device.screen(), device.waitFor("Assistir", 10_000));
        assertTrue(device.click("Voltar"));
        // The menu's trending searches load again 5 s after the last load.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        assertTrue(device.click("Buscar"));
        // The title chosen trends first in the menu's trending searches.
        assertTrue(device.screen(), device.waitFor("Em alta", 10_000));
        String trending = device.screen();
        assertTrue(trending, trending.indexOf("Noite na Serra") > 0 && trending.indexOf("Noite na Serra") < trending.indexOf("Rota do Litoral"));
        // Channels, sports channels included, are found too; a channel found plays.
        device.type("esporte");
        assertTrue(device.screen(), device.waitFor("Esporte Total", 10_000));
        assertTrue(device.click("Esporte Total"));
        MainActivity activity = (MainActivity) device.activity();
        for (int i = 0; i < 300 && (activity.getPlayer() == null || activity.getPlayer().getPlaybackState() != Player.STATE_READY); i++) device.waitMs(50);
        assertTrue(device.screen(), activity.getPlayer() != null && activity.getPlayer().getPlaybackState() == Player.STATE_READY);
    }

    @Test
    public void aNewerQuerySupersedesAnOlderOnesResults() {
        List<Runnable> queued = new ArrayList<>();
        List<String> applied = new ArrayList<>();
        LatestCatalogSearch search = new LatestCatalogSearch(queued::add);
        // Two queries before the executor runs: only the newer one runs.
        search.submit(current -> { applied.add("no"); return Unit.INSTANCE; });
        search.submit(current -> { applied.add("noite:" + current.invoke()); return Unit.INSTANCE; });
        assertEquals(1, queued.size());
        queued.remove(0).run();
        assertEquals(List.of("noite:true"), applied);
        // A query typed while one runs makes the running one stale; the newer one runs next.
        applied.clear();
        search.submit(current -> {
            search.submit(newer -> { applied.add("vale:" + newer.invoke()); return Unit.INSTANCE; });
            applied.add("val:" + current.invoke());
            return Unit.INSTANCE;
        });
        queued.remove(0).run();
        assertEquals(List.of("val:false", "vale:true"), applied);
        assertTrue(queued.isEmpty());
        // Leaving the panel drops the running search's results too.
        applied.clear();
        search.submit(current -> { search.invalidate(); applied.add("x:" + current.invoke()); return Unit.INSTANCE; });
        queued.remove(0).run();
        assertEquals(List.of("x:false"), applied);
    }
}
