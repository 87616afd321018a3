/*
 * Settings and leaving the app (painel MainActivity.showSettings and back): a PIN created in
 * "Ajustes" keeps a PIN menu closed until it is typed, a wrong one showing the code's message;
 * back on another menu returns to the first, and on the first one leaves only when pressed again;
 * where no home shows, back asks before closing the app.
 */
package com.zennoza.player;

import static com.zennoza.player.Device.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AdapterView;
import com.zennoza.player.painel.AppSession;
import com.zennoza.player.painel.MainActivity;
import com.zennoza.player.painel.P2Runtime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Set by home() or by a test's own launch; choose() reads it too, so a test must set it before
     * calling choose().
     */
    private Device device;

    /** Signs in as ana and opens the home as opening a profile does. */
    private MainActivity home() {
        device = Device.launch();
        device.type("ana");
        device.key("DPAD_DOWN");
        device.type("ana12345");
        device.click("Entrar");
        assertTrue(device.screen(), device.waitFor("Sair da conta", 10_000));
        // Takes the count of requests to "/v1/profiles/" so far, so the loop below can tell when a
        // new one arrives after signing in.
        long profiles = received("/v1/profiles/");
        // Polls every 50 ms until that count grows, giving up after 60 rounds (about 3 s) without
        // failing; the 200 ms after it leaves time for the response to be handled.
        for (int i = 0; i < 60 && received("/v1/profiles/") == profiles; i++) device.waitMs(50);
        device.waitMs(200);
        MainActivity activity = (MainActivity) device.activity();
        // Loads the session the sign-in stored and shows the home with it directly, skipping the
        // profile chooser.
        AppSession session = activity.getSessionStore().load();
        activity.showHome(session);
        assertTrue(device.screen(), device.waitFor("Rota do Litoral", 10_000));
        return activity;
    }


    /** Chooses the item of the shown list dialog that reads [text]. */
    private void choose(String text) {
        // Only the latest list dialog is searched, so the dialog must already be open, as the
        // waitFor before each call makes sure.
        AdapterView<?> list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (text.equals(String.valueOf(list.getItemAtPosition(i)))) {
                // getChildAt counts from the first visible row, so the adapter position is
                // shifted: position 5 with row 3 first visible is child 2.
                View item = list.getChildAt(i - list.getFirstVisiblePosition());
                list.performItemClick(item, i, list.getItemIdAtPosition(i));
                // Lets the click's work on the main looper run before the caller checks the
                // screen.
                device.idle();
                return;
            }
        }
        // Fails with the sought text and the screen dump when no item matches exactly.
        throw new AssertionError(text + "\n" + device.screen());
    }

    @After
    public void forgetTheSession() {
        P2Runtime.INSTANCE.setCurrent(null);
        // Also clears the runtime's unlocked collection, so a menu opened with the PIN in one test
        // does not start open in the next.
        P2Runtime.INSTANCE.getUnlocked().clear();
    }

    @Test
    public void aPinCreatedInSettingsKeepsThePinMenuClosedUntilTyped() {
        MainActivity activity = home();
        assertTrue(device.screen(), device.click("Ajustes"));
        assertTrue(device.screen(), device.waitFor("Criar PIN do conteudo adulto", 2_000));
        choose("Criar PIN do conteudo adulto");
        assertTrue(device.screen(), device.waitFor("Defina o novo PIN", 2_000));
        device.type("2468");
        device.click("Salvar");
        assertFalse(device.screen(), device.shows("Defina o novo PIN"));
        device.click("Reservado");
        assertTrue(device.screen(), device.waitFor("Confirme o PIN para abrir este menu.", 2_000));
        device.type("1111");
        device.click("Confirmar");
        // Gives the toast time to post before its text is read.
        device.waitMs(300);
        assertEquals("PIN incorreto.", ShadowToast.getTextOfLatestToast());
        // A wrong PIN leaves the first menu selected rather than opening the PIN menu.
        assertEquals("group:inicio", activity.getSelectedCategoryKey());
        device.click("Reservado");
        assertTrue(device.screen(), device.waitFor("Confirme o PIN para abrir este menu.", 2_000));
        device.type("2468");
        device.click("Confirmar");
        assertTrue(device.screen(), device.waitFor("Categorias", 10_000));
        // Only the right PIN switches the selection to the PIN menu's key.
        assertEquals("group:reservado", activity.getSelectedCategoryKey());
    }

    @Test
    public void backReturnsToTheFirstMenuAndLeavesOnlyWhenPressedAgain() {
        MainActivity activity = home();
        device.click("Filmes");
        assertTrue(device.screen(), device.waitFor("Noite na Serra", 10_000));
        device.key("BACK");
        assertTrue(device.screen(), device.waitFor("Rota do Litoral", 10_000));
        assertEquals("group:inicio", activity.getSelectedCategoryKey());
        // On the first menu, this first back only shows the toast and keeps the activity open.
        device.key("BACK");
        assertFalse(activity.isFinishing());
        assertEquals("Pressione voltar novamente para sair.", ShadowToast.getTextOfLatestToast());
        device.key("BACK");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWhereNoHomeShowsAsksBeforeClosingTheApp() {
        // Launched without signing in, so the login screen shows and no home exists.
        device = Device.launch();
        device.key("BACK");
        assertTrue(device.screen(), device.waitFor("Sair do aplicativo?", 2_000));
        assertTrue(device.click("Sair"));
        assertTrue(device.activity().isFinishing());
    }
}
