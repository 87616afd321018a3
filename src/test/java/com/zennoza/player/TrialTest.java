/*
 * Free trial (painel MainActivity, "Teste grátis"): the trial dialog sends name, phone, e-mail and
 * seller code, the stand-in's 6-digit code (read from its log state) creates the trial account, and
 * the app signs in with it; a phone that had a trial gets no second one, a wrong code, an empty
 * field and closed trials each show the code's message.
 */
package com.zennoza.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennoza.player.painel.P2Runtime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TrialTest {
    /** Opens the trial dialog from the login screen, fills its form and asks for the code. */
    private static void requestCode(Device device, String name, String phone, String email) {
        assertTrue(device.click("Teste grátis"));
        assertTrue(device.screen(), device.waitFor("País", 10_000));
        device.type(name);
        device.key("DPAD_DOWN");
        device.key("DPAD_DOWN");
        device.type(phone);
        device.key("DPAD_DOWN");
        device.type(email);
        device.key("DPAD_DOWN");
        device.type("loja10");
        assertTrue(device.screen(), device.click("ENVIAR CÓDIGO POR SMS"));
    }

    /** The code the stand-in "sent" to the phone, as its log shows it. */
    private static String code(String phone) {
        return (String) StandInServer.state("trial " + phone).get("code");
    }

    /** Types the code sent to the phone and confirms; the app then signs in. */
    private static void confirm(Device device, String phone) {
        assertTrue(device.screen(), device.waitFor("CONFIRMAR E CRIAR TESTE", 10_000));
        device.type(code(phone));
        device.click("CONFIRMAR E CRIAR TESTE");
        assertTrue(device.screen(), device.waitFor("Sair da conta", 10_000));
    }

    @After
    public void forgetTheSession() {
        P2Runtime.INSTANCE.setCurrent(null);
        StandInServer.state("trials").remove("available");
    }

    @Test
    public void aTrialFromTheLoginScreenSignsIn() {
        Device device = Device.launch();
        requestCode(device, "Maria Teste", "(11) 98765-0001", "maria@exemplo.com");
        confirm(device, "+5511987650001");
        String account = (String) StandInServer.state("trial +5511987650001").get("username");
        assertEquals(account + "@accounts.example", P2Runtime.INSTANCE.getCurrent().getUsername());
    }

    @Test
    public void aPhoneThatHadATrialGetsNoSecond() {
        Device device = Device.launch();
        requestCode(device, "Joao Teste", "11987650002", "");
        confirm(device, "+5511987650002");
        assertTrue(device.click("Sair da conta"));
        // Another device: a new install id, the same phone.
        device.activity().getSharedPreferences("automatic_trial_install", 0).edit().clear().commit();
        requestCode(device, "Joao Teste", "11987650002", "joao@exemplo.com");
        assertTrue(device.screen(), device.waitFor("Este telefone ou aparelho ja utilizou ou solicitou o teste gratuito.", 10_000));
    }

    @Test
    public void aWrongCodeShowsTheMessageAndTheRightOneStillWorks() {
        Device device = Device.launch();
        requestCode(device, "Clara Teste", "11987650003", "");
        assertTrue(device.screen(), device.waitFor("CONFIRMAR E CRIAR TESTE", 10_000));
        device.type(String.format("%06d", (Integer.parseInt(code("+5511987650003")) + 1) % 1_000_000));
        device.click("CONFIRMAR E CRIAR TESTE");
        assertTrue(device.screen(), device.waitFor("Codigo incorreto. Confira e tente novamente.", 10_000));
        confirm(device, "+5511987650003");
    }

    @Test
    public void anEmptyNameShowsTheMessage() {
        Device device = Device.launch();
        requestCode(device, "", "11987650004", "");
        assertTrue(device.screen(), device.waitFor("Confira seu nome, telefone e e-mail.", 10_000));
    }

    @Test
    public void closedTrialsShowTheMessage() {
        StandInServer.ensureStarted();
        StandInServer.state("trials").put("available", false);
        Device device = Device.launch();
        assertTrue(device.click("Teste grátis"));
        assertTrue(device.screen(), device.waitFor("O teste gratuito nao esta disponivel no momento.", 10_000));
    }
}
