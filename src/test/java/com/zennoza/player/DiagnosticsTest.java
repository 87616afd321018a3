/*
 * Diagnostics: after sign-in, the update dialog's "ENVIAR DIAGNÓSTICO" sends the
 * account's report to the stand-in's support service, which keeps it, and the receipt shows (the
 * settings' report with the catalog carries the channels of the menus open without a PIN); before
 * sign-in, a chunk the service refuses ends in the code's error with "Tentar novamente", not in a
 * receipt, and the retry then sends the report.
 */
package com.zennoza.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;
import com.zennoza.player.painel.MainActivity;
import com.zennoza.player.painel.P2Runtime;
import java.nio.file.Files;
import java.nio.file.Path;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
    @After
    public void reset() {
        StandInServer.state("support").remove("refuse");
        StandInServer.state("updates").remove("latest");
        P2Runtime.INSTANCE.setCurrent(null);
    }

    /** Waits for a new receipt at the stand-in and for the screen to show it; returns it. */
    private static String receipt(Device device, Object before) {
        for (int t = 0; t < 20_000 && before == StandInServer.state("support").get("last"); t += 100) device.waitMs(100);
        Object id = StandInServer.state("support").get("last");
        assertTrue(device.screen(), id != before && device.waitFor("Diagnostico enviado ao suporte.\nComprovante: " + id, 5_000));
        return (String) id;
    }

    @Test
    public void aReportSentAfterSignInShowsTheReceipt() throws Exception {
        Device device = Device.signIn("ana", "ana12345");
        assertTrue(device.screen(), device.waitFor("Sair da conta", 10_000));
        // A release is published; the app starts again from the remembered session and offers it.
        StandInServer.state("updates").put("latest", 70);
        device.restart();
        assertTrue(device.screen(), device.waitFor("ENVIAR DIAGNÓSTICO", 15_000));
        Object before = StandInServer.state("support").get("last");
        assertTrue(device.click("ENVIAR DIAGNÓSTICO"));
        assertTrue(device.screen(), device.click("Enviar"));
        String id = receipt(device, before);
        JSONObject kept = new JSONObject(Files.readString(Path.of("target", "stubs", "support", id + ".json")));
        assertEquals("ana@accounts.example", kept.getJSONObject("request").getString("username"));
        assertTrue(kept.getJSONArray("events").length() > 0);
        // Closing the receipt brings the offer back.
        assertTrue(device.click("Fechar"));
        assertTrue(device.screen(), device.waitFor("BAIXAR E INSTALAR", 5_000));
        // The settings' report with the catalog carries the channels of the menus open without a PIN.
        MainActivity activity = (MainActivity) device.activity();
        String withCatalog = activity.submitCatalogUpload(activity.getSessionStore().load(), new TextView(activity));
        String channels = new JSONObject(Files.readString(Path.of("target", "stubs", "support", withCatalog + ".json"))).getJSONArray("channels").toString();
        assertTrue(channels, channels.contains("Canal Noticias 24h"));
    }

    @Test
    public void aRefusedChunkEndsInTheErrorNotAReceipt() {
        StandInServer.state("support").put("refuse", "events:0");
        Device device = Device.launch();
        device.type("ana");
        assertTrue(device.click("Enviar diagnostico"));
        Object before = StandInServer.state("support").get("last");
        assertTrue(device.screen(), device.click("Enviar"));
        assertTrue(device.screen(), device.waitFor("O servidor recusou os dados do diagnostico (HTTP 400). Etapa: envio dos eventos.", 20_000));
        assertTrue(device.shows("Tentar novamente"));
        assertFalse(device.screen(), device.screen().contains("Comprovante"));
        assertEquals(before, StandInServer.state("support").get("last"));
        StandInServer.state("support").remove("refuse");
        assertTrue(device.click("Tentar novamente"));
        receipt(device, before);
    }
}
