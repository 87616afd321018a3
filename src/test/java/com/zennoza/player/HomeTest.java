/*
 * The home catalog (painel MainActivity.showHome): opening a profile shows the top bar with
 * the stand-in's menus as tabs and the first menu's titles and tiles from the provider; the remote
 * moves to another tab, which loads its own content; a menu opened again shows its home at once,
 * from the cache, while it loads. A PIN menu stays closed until its PIN is
 * confirmed, and another account signed in after a sign-out starts from its own menus; a tile's grid asks the provider for no page after a short one, and the remote walks
 * a full one from its first title, row by row, to "Carregar mais", which loads the next; a menu
 * whose provider call fails shows the code's message with a retry. The hero of a curated menu plays the catalog gateway's trailer, muted when "Som dos
 * trailers" says so, and its button turns the sound on.
 */
package com.zennoza.player;

import static com.zennoza.player.Device.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import com.zennoza.player.painel.AppSession;
import com.zennoza.player.painel.CatalogApiClient;
import com.zennoza.player.painel.MainActivity;
import com.zennoza.player.painel.P2Runtime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private Device device;
    private AppSession session;

    private MainActivity home() {
        return home("ana", "ana12345");
    }

    /** Signs in, then opens the account's profile "Sala" from the chooser: the home shows. */
    private MainActivity home(String user, String password) {
        device = Device.openHome(user, password);
        MainActivity activity = (MainActivity) device.activity();
        session = activity.getSessionStore().load();
        return activity;
    }


    @After
    public void forgetTheSession() {
        P2Runtime.INSTANCE.setCurrent(null);
        P2Runtime.INSTANCE.getUnlocked().clear();
        StandInServer.state("ana").remove("profiles");
        StandInServer.state("davi").remove("profiles");
    }

    @Test
    public void showsTheMenusRowsAndMovesToAnotherTab() {
        MainActivity activity = home();
        for (String shown : new String[] {"Inicio", "Filmes", "Series", "Canais", "Reservado", "Novidades", "Categorias", "Destaques", "Ao vivo agora"}) {
            assertTrue(shown + "\n" + device.screen(), device.shows(shown));
        }
        assertTrue(received("GET https://updates.example/v1/player/navigation 200") > 0);
        assertTrue(received("/provider/blocks/1000 200") > 0);
        // The hero turns to its next title after five seconds.
        int hero = activity.getHeroIndex();
        device.waitMs(5_300);
        assertEquals(hero + 1, activity.getHeroIndex());
        assertTrue(device.screen(), device.screen().contains("Inicio") && device.activity().getWindow().getDecorView().findFocus() != null);
        device.key("DPAD_RIGHT");
        device.key("DPAD_CENTER");
        for (int i = 0; i < 200 && device.shows("Ao vivo agora"); i++) device.waitMs(50);
        assertTrue(device.screen(), device.waitFor("Noite na Serra", 10_000));
        assertFalse(device.screen(), device.shows("Ao vivo agora") || device.shows("Destaques"));
        assertEquals("group:filmes", activity.getSelectedCategoryKey());
        assertTrue(device.screen(), device.screen().contains("> Filmes"));
        device.key("DPAD_RIGHT");
        assertTrue(device.screen(), device.screen().contains("> Series"));
    }

    @Test
    public void aMenuOpenedAgainShowsItsHomeAtOnce() {
        MainActivity activity = home();
        device.click("Filmes");
        assertTrue(device.screen(), device.waitFor("Noite na Serra", 10_000));
        MainActivity.onCategoryClick(false, activity, session, activity.getCatalogCategories().get(0), activity.getWindow().getDecorView());
        assertEquals("inicio", activity.getCurrentHome().getGroupId());
        assertFalse(activity.getCatalogLoading());
    }

    @Test
    public void aPinMenuStaysClosedUntilItsPinIsConfirmed() {
        MainActivity activity = home();
        long tilePages = received("/provider/category/32");
        // The first time, the profile has no PIN yet: the one typed becomes its PIN.
        device.click("Reservado");
        assertTrue(device.screen(), device.waitFor("Defina o novo PIN", 2_000));
        device.type("4321");
        device.click("Confirmar");
        assertTrue(device.screen(), device.waitFor("Categorias", 10_000));
        assertEquals("group:reservado", activity.getSelectedCategoryKey());
        // Locked again, a wrong PIN leaves it closed and the right one opens it.
        P2Runtime.INSTANCE.getUnlocked().clear();
        device.click("Inicio");
        assertTrue(device.screen(), device.waitFor("Rota do Litoral", 10_000));
        device.click("Reservado");
        assertTrue(device.screen(), device.waitFor("Confirme o PIN para abrir este menu.", 2_000));
        device.type("1111");
        device.click("Confirmar");
        device.waitMs(500);
        assertEquals("group:inicio", activity.getSelectedCategoryKey());
        assertFalse(P2Runtime.INSTANCE.getUnlocked().contains("group:reservado"));
        device.click("Reservado");
        assertTrue(device.screen(), device.waitFor("Confirme o PIN para abrir este menu.", 2_000));
        device.type("4321");
        device.click("Confirmar");
        assertTrue(device.screen(), device.waitFor("Categorias", 10_000));
        assertEquals("group:reservado", activity.getSelectedCategoryKey());
        assertEquals(tilePages, received("/provider/category/32"));
        MainActivity.onCatalogTileClicked(activity, session, activity.getCurrentHome().getCategories().get(0), activity.getWindow().getDecorView());
        assertTrue(device.screen(), device.waitFor("O Ultimo Trem", 10_000));
        assertEquals(tilePages + 1, received("/provider/category/32?page=1"));
    }

    @Test
    public void anotherAccountSignedInOnTheSameScreenStartsFromItsOwnMenus() {
        MainActivity activity = home();
        device.click("Reservado");
        assertTrue(device.screen(), device.waitFor("Defina o novo PIN", 2_000));
        device.type("4321");
        device.click("Confirmar");
        assertTrue(device.screen(), device.waitFor("Categorias", 10_000));
        // A game notification for another profile leads to the chooser, where the account signs out.
        device.start(new Intent(activity, MainActivity.class).putExtra("openSports", true).putExtra("favoriteProfileId", "outro"));
        assertTrue(device.screen(), device.waitFor("Sair da conta", 10_000));
        assertTrue(device.click("Sair da conta"));
        device.type("davi");
        device.key("DPAD_DOWN");
        device.type("davi1234");
        device.click("Entrar");
        assertTrue(device.screen(), device.waitFor("Adicionar perfil", 10_000));
        device.key("DPAD_CENTER");
        device.type("Sala");
        device.click("Criar");
        for (int i = 0; i < 200 && activity.getCurrentHome() == null; i++) device.waitMs(50);
        assertEquals("group:inicio", activity.getSelectedCategoryKey());
        assertEquals("inicio", activity.getCurrentHome().getGroupId());
        assertTrue(device.screen(), device.waitFor("Leoes da Serra x Uniao Litoral", 10_000));
    }

    @Test
    public void aTilesGridStopsAtAShortPage() {
        MainActivity activity = home();
        long pages = received("/provider/category/11?page=1&page_size=50 200");
        assertTrue(device.click("Destaques"));
        assertTrue(device.screen(), device.waitFor("Noite na Serra", 10_000));
        device.waitMs(300);
        assertEquals(pages + 1, received("/provider/category/11?page=1&page_size=50 200"));
        assertEquals(0, received("/provider/category/11?page=2"));
        assertEquals(1, activity.getCurrentPage());
        assertFalse(activity.getTileHasMore());
        assertFalse(device.screen(), device.shows("Carregar mais"));
    }

    @Test
    public void carregarMaisLoadsTheNextPage() {
        MainActivity activity = home();
        device.click("Series");
        assertTrue(device.screen(), device.waitFor("Curtas", 10_000));
        assertTrue(device.click("Curtas"));
        assertTrue(device.screen(), device.waitFor("Curta 1", 10_000));
        assertTrue(activity.getTileHasMore());
        // The grid opens on its first title; the remote goes down it row by row to the button below its fifty titles.
        for (int row = 0; row < 10; row++) {
            assertTrue(device.screen(), device.screen().contains("> (Curta " + (row * 5 + 1) + ")"));
            device.key("DPAD_DOWN");
        }
        assertTrue(device.screen(), device.screen().contains("> Carregar mais"));
        device.key("DPAD_CENTER");
        for (int i = 0; i < 200 && activity.getCurrentPage() < 2; i++) device.waitMs(50);
        assertEquals(1, received("/provider/category/42?page=2&page_size=50 200"));
        assertEquals(60, activity.getTileItems().size());
        assertFalse(activity.getTileHasMore());
    }

    @Test
    public void aFilmsHeroPlaysTheStandInsTrailerMutedAsSettingsAsk() {
        MainActivity activity = home();
        // Ajustes > Som dos trailers > Sem som.
        device.click("Ajustes");
        for (String key : new String[] {"DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER", "DPAD_DOWN", "DPAD_CENTER"}) device.key(key);
        activity.setHeroIndex(0);
        long trailers = received("GET https://trailers.media.example/v1/movie-5101/");
        device.click("Filmes");
        assertTrue(device.screen(), device.waitFor("Ativar som", 15_000));
        assertTrue(received("GET https://trailers.media.example/v1/movie-5101/") > trailers);
        device.click("Ativar som");
        assertTrue(device.screen(), device.shows("Silenciar"));
    }

    @Test
    public void aMenuWhoseProviderCallFailsShowsTheMessageAndARetry() {
        home("davi", "davi1234");
        device.click("Series");
        assertTrue(device.screen(), device.waitFor("Tentar novamente", 10_000));
        assertTrue(device.screen(), device.shows("Nao foi possivel atualizar o catalogo. Tente novamente em instantes."));
        long calls = received("/provider/blocks/4900 404");
        // A catalog warmup's provider call still under way would answer the retry (its loads share one call): it ends first.
        for (int t = 0; t < 200 && CatalogApiClient.Companion.getBaselineWarmExecutor$player().getActiveCount() > 0; t++) device.waitMs(50);
        device.click("Tentar novamente");
        assertTrue(device.screen(), device.waitFor("Tentar novamente", 10_000));
        assertTrue(received("/provider/blocks/4900 404") > calls);
    }
}
