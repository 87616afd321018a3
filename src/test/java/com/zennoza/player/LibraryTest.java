/*
 * The profile library (painel MainActivity): a title added to "Minha lista" from its
 * details is in the library view after it is read again from the stand-in's profile service, and
 * opens from there; the rule beneath: a sync answer older than a change does not undo it. Also an
 * entry removed, the history cleared after confirming, and a failed sync's message.
 */
package com.zennoza.player;

import static com.zennoza.player.Device.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import com.zennoza.player.painel.AppSession;
import com.zennoza.player.painel.CatalogApiClient;
import com.zennoza.player.painel.MainActivity;
import com.zennoza.player.painel.P2Runtime;
import com.zennoza.player.painel.ProfileFavoriteSyncEngine;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import kotlin.Unit;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    @After
    public void forgetTheSession() {
        P2Runtime.INSTANCE.setCurrent(null);
        StandInServer.state("ana").remove("profiles");
        StandInServer.state("ana").remove("refuseLibrary");
    }

    /** The stand-in's one profile of ana, as Device.openHome made it. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> serverProfile() {
        return ((Map<String, Map<String, Object>>) StandInServer.state("ana").get("profiles")).values().iterator().next();
    }

    @Test
    public void addsATitleToMyListFromItsDetailsAndOpensItFromTheLibrary() {
        Device device = Device.openHome("ana", "ana12345");
        MainActivity activity = (MainActivity) device.activity();
        AppSession session = activity.getSessionStore().load();
        // Opens the details of title "101" from the client's cache; a bare View stands in for the
        // clicked tile.
        MainActivity.onItemInfoClick(activity, session, CatalogApiClient.Companion.cached("101", "vod"), new View(activity));
        assertTrue(device.screen(), device.waitFor("Adicionar a minha lista", 10_000));
        assertTrue(device.click("Adicionar a minha lista"));
        assertTrue(device.screen(), device.waitFor("Remover da minha lista", 10_000));
        assertEquals(1, ((List<?>) serverProfile().get("saved")).size());

        // As after a restart: the device's copy is gone, so the library comes from the stand-in.
        RuntimeEnvironment.getApplication().getSharedPreferences("p2play_profile_favorites_sync_v1", 0).edit().clear().commit();
        activity.setProfileLibrary(null);
        // Counts library reads so far; the later check needs a count above this one, not just any
        // read.
        long reads = received("/library 200");
        assertTrue(device.click("Voltar"));
        assertTrue(device.screen(), device.waitFor("Minha lista", 10_000));
        assertTrue(device.click("Minha lista"));
        assertTrue(device.screen(), device.waitFor("Remover", 10_000));
        assertTrue(received("GET https://gateway.example/v1/profiles/") > 0 && received("/library 200") > reads);
        // Polls up to 200 times 50 ms, about ten seconds, so the title is clicked in the loaded
        // list.
        for (int i = 0; i < 200 && activity.getLibraryLoading(); i++) device.waitMs(50);
        assertTrue(device.click("Rota do Litoral"));
        assertTrue(device.screen(), device.waitFor("Remover da minha lista", 10_000));
        assertTrue(device.screen(), device.shows("Assistir"));
    }

    /**
     * Builds a library answer: each id becomes a saved entry {item: {id, kind "vod", name "Filme
     * id"}}, with no recent entries and generation 1; library("101", "102") gives two saved
     * entries.
     */
    private static JSONObject library(String... ids) throws Exception {
        JSONArray saved = new JSONArray();
        for (String id : ids) saved.put(new JSONObject().put("item", new JSONObject().put("id", id).put("kind", "vod").put("name", "Filme " + id)));
        return new JSONObject().put("saved", saved).put("recent", new JSONArray()).put("generation", 1);
    }

    @Test
    public void aSyncAnswerOlderThanAChangeDoesNotUndoIt() throws Exception {
        String profile = UUID.randomUUID().toString();
        // One-element arrays let the lambdas below replace the stored value and reach the engine
        // that is still being constructed.
        JSONObject[] stored = {new JSONObject()};
        ProfileFavoriteSyncEngine[] engine = new ProfileFavoriteSyncEngine[1];
        JSONObject older = library("101"), newer = library("101", "102");
        // Arguments in order: read the stored JSON, replace it, perform the remote call (method,
        // path, body), and make a new id.
        engine[0] = new ProfileFavoriteSyncEngine(() -> stored[0], value -> {
            stored[0] = value;
            return Unit.INSTANCE;
        }, (method, path, body) -> {
            // While the read is on its way, a change is answered with the newer library.
            engine[0].acceptRemote(profile, newer);
            return older;
        }, () -> UUID.randomUUID().toString());
        // Both the refresh result and the cached copy keep the two entries accepted during the
        // call, so the one-entry answer returned afterwards did not overwrite them.
        assertEquals(2, engine[0].refresh(profile).getLibrary().getSaved().size());
        assertEquals(2, engine[0].cached(profile).getLibrary().getSaved().size());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void removesAnEntryClearsTheHistoryAndSaysWhenASyncFails() {
        Device device = Device.openHome("ana", "ana12345");
        Map<String, Object> profile = serverProfile();
        // List.of is immutable, so each list is wrapped in an ArrayList that can later be emptied.
        profile.put("saved", new ArrayList<>(List.of(row("101", "Rota do Litoral"))));
        profile.put("recent", new ArrayList<>(List.of(row("102", "Noite na Serra"))));
        assertTrue(device.click("Minha lista"));
        assertTrue(device.screen(), device.waitFor("Remover", 10_000));

        // While refuseLibrary is set, the removal's sync fails: the toast text is checked and the
        // entry stays on screen.
        StandInServer.state("ana").put("refuseLibrary", true);
        assertTrue(device.click("Remover"));
        // Polls up to about ten seconds for any toast to appear before reading its text.
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) device.waitMs(50);
        assertEquals("Nao foi possivel sincronizar os perfis. Tente novamente.", ShadowToast.getTextOfLatestToast());
        assertTrue(device.screen(), device.shows("Rota do Litoral"));

        // With the flag gone, the same removal goes through and the profile's saved list ends
        // empty.
        StandInServer.state("ana").remove("refuseLibrary");
        assertTrue(device.click("Remover"));
        assertTrue(device.screen(), device.waitFor("Nada por aqui ainda.", 10_000));
        assertTrue(((List<?>) profile.get("saved")).isEmpty());

        assertTrue(device.click("Assistidos recentemente"));
        assertTrue(device.screen(), device.waitFor("Limpar historico", 10_000));
        assertTrue(device.click("Limpar historico"));
        // Clearing the history goes through a confirmation dialog; only "Limpar" in it clears.
        assertTrue(device.screen(), device.waitFor("Limpar historico?", 2_000));
        assertTrue(device.click("Limpar"));
        assertTrue(device.screen(), device.waitFor("Nada por aqui ainda.", 10_000));
        assertTrue(((List<?>) profile.get("recent")).isEmpty());
        // After the accepted removal and the cleared history, the profile's generation reads 2.
        assertEquals(2L, ((Number) profile.get("generation")).longValue());
    }

    /**
     * Same row shape as library(), built as maps; LinkedHashMap keeps the keys in insertion order.
     */
    private static Map<String, Object> row(String id, String name) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("id", id);
        item.put("kind", "vod");
        item.put("name", name);
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("item", item);
        return row;
    }
}
