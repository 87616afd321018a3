/*
 * Profiles (painel MainActivity, ProfileChooserView): after sign-in the chooser lists the account's
 * profiles from the stand-in's profile service; "Adicionar perfil" creates one there and opens it;
 * an empty name shows the code's message; a PIN set through "Gerenciar perfis" refuses a wrong PIN
 * and opens with the right one; a deleted profile is gone from the service and after a restart.
 */
package com.zennoza.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zennoza.player.painel.AppProfile;
import com.zennoza.player.painel.MainActivity;
import com.zennoza.player.painel.P2Runtime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {
    /**
     * Runs both before and after each test. It clears the runtime session and the account's stored
     * profiles, so each test starts at the chooser with only the profiles it seeds. ensureStarted
     * comes first so the server state exists before it is touched.
     */
    @Before
    @After
    public void noProfiles() {
        P2Runtime.INSTANCE.setCurrent(null);
        StandInServer.ensureStarted();
        StandInServer.state("ana").remove("profiles");
    }

    /** Signs in as ana and waits for the chooser. */
    private static Device signIn() {
        Device device = Device.signIn("ana", "ana12345");
        // The sign-out entry is taken as the sign that the chooser is up.
        assertTrue(device.screen(), device.waitFor("Sair da conta", 10_000));
        return device;
    }

    /** A profile kept by the stand-in's profile service for ana. */
    @SuppressWarnings("unchecked")
    private static void serverProfile(String name) {
        // Each call gets a fresh random id, so seeding the same name twice gives two profiles. The
        // profiles map, keyed by id, is created on first use.
        Map<String, Object> profile = new LinkedHashMap<>();
        String id = UUID.randomUUID().toString();
        profile.put("id", id);
        profile.put("name", name);
        profile.put("color", "#1E88E5");
        profile.put("favoriteTeams", new ArrayList<>());
        profile.put("generation", 1L);
        profile.put("revision", 1L);
        profile.put("progress", new ArrayList<>());
        ((Map<String, Object>) StandInServer.state("ana").computeIfAbsent("profiles", k -> new LinkedHashMap<>())).put(id, profile);
    }

    @SuppressWarnings("unchecked")
    private static boolean onServer(String name) {
        // The map is null until something is seeded or created, and null counts as no match.
        Object profiles = StandInServer.state("ana").get("profiles");
        // Matches by name across all stored profiles; the cast assumes values shaped as
        // serverProfile stores them.
        return profiles != null && ((Map<String, Map<String, Object>>) profiles).values().stream().anyMatch(p -> name.equals(p.get("name")));
    }

    private static AppProfile opened(Device device) {
        // Null until a profile is opened, which the polling loops and assertNull checks rely on.
        return ((MainActivity) device.activity()).getSelectedProfile();
    }

    @Test
    public void createsAProfileInTheChooserAndOpensIt() {
        Device device = signIn();
        assertTrue(device.click("Adicionar perfil"));
        assertTrue(device.screen(), device.waitFor("Novo perfil", 2_000));
        device.type("Kids");
        assertTrue(device.click("Criar"));
        // Polls up to 200 × 50 ms = 10 s for the new profile to open.
        for (int i = 0; i < 200 && opened(device) == null; i++) device.waitMs(50);
        assertEquals(device.screen(), "Kids", opened(device).getName());
        assertTrue("on the profile service", onServer("Kids"));
        assertTrue(StandInServer.received().stream().anyMatch(l -> l.startsWith("POST https://gateway.example/v1/profiles/import 200")));
        // Once the profile opens, neither the new-profile dialog nor the chooser heading may
        // remain.
        assertFalse(device.screen(), device.shows("Novo perfil") || device.shows("Quem está assistindo?"));
    }

    @Test
    public void anEmptyNameShowsTheMessage() {
        Device device = signIn();
        device.click("Adicionar perfil");
        // Nothing is typed here, and the refusal shows the sync error text; the dialog stays open
        // and no profile opens.
        assertTrue(device.click("Criar"));
        assertTrue(device.screen(), device.waitFor("Nao foi possivel sincronizar os perfis. Tente novamente.", 10_000));
        assertTrue(device.shows("Novo perfil"));
        assertNull(opened(device));
    }

    @Test
    public void aProtectedProfileRefusesAWrongPin() {
        // Seeded before sign-in so the chooser lists it on its first load.
        serverProfile("Carla");
        Device device = signIn();
        assertTrue(device.screen(), device.waitFor("Abrir perfil Carla", 10_000));
        device.click("Gerenciar perfis");
        assertTrue(device.screen(), device.click("Carla"));
        assertTrue(device.screen(), device.click("Proteger com PIN"));
        assertTrue(device.screen(), device.waitFor("Defina o PIN de Carla", 2_000));
        device.type("1234");
        device.click("Salvar");

        device.click("Abrir perfil Carla");
        // After the PIN is saved, opening the profile asks for it.
        assertTrue(device.screen(), device.waitFor("Digite o PIN deste perfil.", 2_000));
        device.type("9999");
        device.click("Entrar");
        assertTrue(device.screen(), device.waitFor("PIN incorreto. Tente novamente.", 5_000));
        assertNull(opened(device));

        // Cancel closes the prompt so the profile can be opened again with a fresh entry.
        device.click("Cancelar");
        device.click("Abrir perfil Carla");
        device.type("1234");
        device.click("Entrar");
        // Waits up to 100 × 50 ms = 5 s for the right PIN to open the profile.
        for (int i = 0; i < 100 && opened(device) == null; i++) device.waitMs(50);
        assertEquals(device.screen(), "Carla", opened(device).getName());
    }

    @Test
    public void aDeletedProfileIsGoneAfterReload() {
        // Two profiles are seeded so one remains after the delete; its entry after the restart
        // shows the chooser reloaded.
        serverProfile("Davi");
        serverProfile("Elisa");
        Device device = signIn();
        assertTrue(device.screen(), device.waitFor("Abrir perfil Davi", 10_000));
        device.click("Gerenciar perfis");
        device.click("Davi");
        assertTrue(device.screen(), device.click("Excluir perfil"));
        // The first click opens the confirmation and this one confirms it.
        assertTrue(device.screen(), device.click("Excluir"));
        for (int i = 0; i < 200 && device.shows("Abrir perfil Davi"); i++) device.waitMs(50);
        assertFalse(device.screen(), device.shows("Abrir perfil Davi") || onServer("Davi"));

        // The restart reloads the chooser from the profile service, so the deleted profile must
        // not come back.
        device.restart();
        assertTrue(device.screen(), device.waitFor("Abrir perfil Elisa", 10_000));
        assertFalse(device.screen(), device.shows("Abrir perfil Davi"));
    }
}
