/*
 * Sign-in (painel MainActivity): the login screen signs in against the stand-in and goes on to the
 * profile chooser; a wrong password, an expired account and an empty field show the code's message
 * on the login screen; a remembered session is used at the next start; "Sair da conta" returns to
 * the login screen and forgets the stored session.
 */
package com.zennoza.player;

import static com.zennoza.player.Device.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennoza.player.painel.P2Runtime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /** Types the username and the password, leaves "remember" as asked, and presses "Entrar". */
    private static Device signIn(String user, String password, boolean remember) {
        Device device = Device.launch();
        device.type(user);
        device.key("DPAD_DOWN");
        device.type(password);
        if (!remember) device.click("Lembrar meus dados");
        device.click("Entrar");
        return device;
    }

    @After
    public void forgetTheSession() {
        P2Runtime.INSTANCE.setCurrent(null);
    }

    @Test
    public void signsInAndReachesTheProfileChooser() {
        StandInServer.ensureStarted();
        long signIns = received("/api/v3/auth 200");
        long billing = received("/v1/account/session 200");
        Device device = signIn("ana", "ana12345", true);
        assertTrue(device.screen(), device.waitFor("Sair da conta", 10_000));
        assertTrue(device.screen(), device.shows("Adicionar perfil"));
        assertEquals(signIns + 1, received("/api/v3/auth 200"));
        for (int i = 0; i < 100 && received("/v1/account/session 200") == billing; i++) device.waitMs(50);
        assertTrue("billing session", received("/v1/account/session 200") > billing);
        assertEquals("ana@accounts.example", P2Runtime.INSTANCE.getCurrent().getUsername());
    }

    @Test
    public void aWrongPasswordShowsTheMessage() {
        Device device = signIn("ana", "errada", true);
        assertTrue(device.screen(), device.waitFor("Senha incorreta", 10_000));
        assertTrue(device.shows("Entrar"));
    }

    @Test
    public void anExpiredAccountShowsTheMessage() {
        Device device = signIn("bruno", "bruno123", true);
        assertTrue(device.screen(), device.waitFor("A assinatura desta conta expirou", 10_000));
        assertTrue(device.shows("Entrar"));
    }

    @Test
    public void anEmptyFieldShowsTheMessage() {
        Device device = signIn("", "", true);
        assertTrue(device.screen(), device.waitFor("Conta nao encontrada", 10_000));
    }

    @Test
    public void aRememberedSessionIsUsedAtTheNextStart() {
        Device device = signIn("ana", "ana12345", true);
        assertTrue(device.screen(), device.waitFor("Sair da conta", 10_000));
        device.restart();
        assertTrue(device.screen(), device.waitFor("Sair da conta", 5_000));
    }

    @Test
    public void aSessionNotRememberedAsksAgainAtTheNextStart() {
        Device device = signIn("ana", "ana12345", false);
        assertTrue(device.screen(), device.waitFor("Sair da conta", 10_000));
        device.restart();
        assertTrue(device.screen(), device.shows("Entrar") && !device.shows("Sair da conta"));
    }

    @Test
    public void signingOutReturnsToLoginAndForgetsTheSession() {
        Device device = signIn("ana", "ana12345", true);
        assertTrue(device.screen(), device.waitFor("Sair da conta", 10_000));
        assertTrue(device.click("Sair da conta"));
        assertTrue(device.screen(), device.screen().contains("[Usuario]"));
        device.restart();
        assertTrue(device.screen(), device.shows("Entrar") && !device.shows("Sair da conta"));
    }
}
