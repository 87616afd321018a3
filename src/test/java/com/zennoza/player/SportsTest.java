/*
 * Sports (painel MainActivity, signed in as ana with the profile "Sala"): "Jogos" opens the day's
 * fixtures from the stand-in's sports service; a fixture chosen plays the channel that carries it,
 * and a channel that fails gives way to the fixture's next one. A reminder set on a coming fixture
 * fires its notification through GameReminderReceiver, the daily check names the favorite team
 * that plays today, and a notification tapped once the app closed opens the sports screen after
 * the chooser. A sport without fixtures today says so. The chooser's "Definir meu time" edits a
 * profile's favorite teams through the team search; the profile opened then tells once that its
 * team plays today.
 */
package com.zennoza.player;

import static com.zennoza.player.Device.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import androidx.media3.common.Player;
import com.zennoza.player.painel.FavoriteTeamNotificationReceiver;
import com.zennoza.player.painel.FavoriteTeamNotificationScheduler;
import com.zennoza.player.painel.MainActivity;
import com.zennoza.player.painel.P2Runtime;
import com.zennoza.player.painel.ProfileSyncData;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SportsTest {
    private Device device;

    /** As in a new process: the profile service's sync engines of an earlier test wrote to that test's app. */
    @Before
    public void newProcess() throws ReflectiveOperationException {
        for (String name : new String[] {"engines", "favoriteEngines"}) {
            Field engines = ProfileSyncData.class.getDeclaredField(name);
            engines.setAccessible(true);
            ((Map<?, ?>) engines.get(ProfileSyncData.INSTANCE)).clear();
        }
    }

    @After
    public void forgetTheSession() {
        P2Runtime.INSTANCE.setCurrent(null);
        StandInServer.state("ana").remove("profiles");
    }

    /** Signs in as ana, opens "Sala" and then "Jogos": today's football fixtures show. */
    private MainActivity sports() {
        device = Device.openHome("ana", "ana12345");
        assertTrue(device.click("Jogos"));
        assertTrue(device.screen(), device.waitFor("Leoes da Serra x Uniao Litoral", 10_000));
        return (MainActivity) device.activity();
    }

    /** Waits until the player plays, and gives the sports channel playing. */
    private String playing(MainActivity activity) {
        for (int i = 0; i < 400 && (activity.getPlayer() == null || activity.getPlayer().getPlaybackState() != Player.STATE_READY); i++) device.waitMs(50);
        assertNotNull(device.screen(), activity.getPlayer());
        assertEquals(device.screen(), Player.STATE_READY, activity.getPlayer().getPlaybackState());
        return activity.getSportsPlaybackChannelName();
    }

    @Test
    public void aFixtureChosenPlaysItsChannel() {
        MainActivity activity = sports();
        assertTrue(received("GET https://player.example/v1/sports/fixtures?date=") > 0);
        device.click("Leoes da Serra x Uniao Litoral");
        String channel = playing(activity);
        assertTrue(channel, channel.startsWith("Esporte Total"));
        assertTrue(device.screen(), device.shows(channel));
        device.key("BACK"); // the channel panel, then out of the player
        device.key("BACK");
        assertTrue(device.screen(), device.waitFor("Atletico Vale x Real Planalto", 2_000));
        device.click("Volei");
        assertTrue(device.screen(), device.waitFor("Nenhum jogo hoje. Escolha outro esporte.", 10_000));
    }

    @Test
    public void aChannelThatFailsGivesWayToTheNextOne() {
        MainActivity activity = sports();
        device.click("Atletico Vale x Real Planalto");
        assertTrue(playing(activity).startsWith("Esporte Total"));
        assertTrue(received("GET https://content.provider.example/live/arenasports.ts 404") > 0);
    }

    @Test
    public void notificationsOfAReminderAndOfTheFavoriteTeamOpenTheSportsScreen() {
        sports();
        Map<String, Object> sala = profile();
        sala.put("favoriteTeams", List.of(Map.of("id", "503", "name", "Atletico Vale", "sport", "football")));
        assertTrue(device.click("Lembrar"));
        assertTrue(device.shows("Lembrete ativo"));
        // The user leaves the app (Back to the home, then twice); the reminder is due at once.
        for (int i = 0; i < 3; i++) device.key("BACK");
        for (int i = 0; i < 200 && find("Jogo comecando em 10 minutos") == null; i++) device.waitMs(50);
        assertEquals("Atletico Vale x Real Planalto. Toque para escolher o canal.", posted("Jogo comecando em 10 minutos").extras.getString(Notification.EXTRA_TEXT));

        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(app, FavoriteTeamNotificationReceiver.class).setAction(FavoriteTeamNotificationScheduler.ACTION));
        for (int i = 0; i < 200 && find("Sala: jogo hoje") == null; i++) device.waitMs(50);
        Notification team = posted("Sala: jogo hoje");
        assertEquals("Hoje o seu time favorito joga: Atletico Vale.", team.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(sala.get("id"), shadowOf(team.contentIntent).getSavedIntent().getStringExtra("favoriteProfileId"));

        assertTrue(device.notification("Atletico Vale x Real Planalto. Toque para escolher o canal."));
        assertTrue(device.screen(), device.waitFor("Abrir perfil Sala", 10_000));
        device.click("Abrir perfil Sala");
        assertTrue(device.screen(), device.waitFor("Atletico Vale x Real Planalto", 10_000));
    }

    @Test
    public void theFavoriteTeamsChosenReachTheProfileServiceAndTheirGameIsTold() {
        device = Device.openHome("ana", "ana12345");
        MainActivity activity = (MainActivity) device.activity();
        activity.showProfileSelection(activity.getSessionStore().load(), null);
        assertTrue(device.screen(), device.waitFor("Definir meu time", 10_000));
        device.click("Definir meu time");
        device.click("Futebol");
        device.type("vale");
        device.click("Buscar");
        assertTrue(device.screen(), device.waitFor("Atletico Vale  |  Brasil", 10_000));
        device.click("Adicionar");
        assertTrue(device.screen(), device.shows("Escolhidos (1/3)"));
        device.click("Concluir");
        assertTrue(device.screen(), device.waitFor("Futebol (1)", 2_000));
        device.click("Salvar");
        for (int i = 0; i < 100 && ((List<?>) profile().get("favoriteTeams")).isEmpty(); i++) device.waitMs(50);
        assertEquals("Atletico Vale", ((Map<?, ?>) ((List<?>) profile().get("favoriteTeams")).get(0)).get("name"));
        // The profile opened again: its team plays today, which a prompt says once a day.
        for (int i = 0; i < 200 && (device.shows("Definir meu time") || !device.shows("Abrir perfil Sala")); i++) device.waitMs(50);
        device.click("Abrir perfil Sala");
        assertTrue(device.screen(), device.waitFor("Hoje o seu time favorito joga: Atletico Vale.", 10_000));
        device.click("Ver jogos");
        assertTrue(device.screen(), device.waitFor("Atletico Vale x Real Planalto", 10_000));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> profile() {
        return (Map<String, Object>) ((Map<String, Object>) StandInServer.state("ana").get("profiles")).values().iterator().next();
    }

    private static Notification find(String title) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications().stream()
                .filter(n -> title.equals(n.extras.getString(Notification.EXTRA_TITLE))).findFirst().orElse(null);
    }

    private Notification posted(String title) {
        Notification found = find(title);
        assertNotNull(device.screen(), found);
        return found;
    }
}
