/*
 * Account status and renewal (painel MainActivity): signed in as ana, the account panel lists the
 * offers, one chosen gets a Pix checkout whose code shows, and checking the payment shows that it
 * has not arrived (the stand-in's orders stay pending); the header reads the validity from the
 * gateway. Rules: validity by the day in Sao Paulo, a trial account is offered its conversion,
 * never a payment, and a pending checkout is resumed for its own plan only.
 */
package com.zennoza.player;

import static com.zennoza.player.Device.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;
import com.zennoza.player.painel.AccountStatusPolicy;
import com.zennoza.player.painel.AccountValidityState;
import com.zennoza.player.painel.AppSession;
import com.zennoza.player.painel.MainActivity;
import com.zennoza.player.painel.P2Runtime;
import com.zennoza.player.painel.RenewalCheckout;
import com.zennoza.player.painel.RenewalDiscovery;
import com.zennoza.player.painel.RenewalOffer;
import com.zennoza.player.painel.RenewalSelectionAction;
import com.zennoza.player.painel.RenewalSelectionPolicyKt;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RenewalTest {
    /** Signs in as [user] and opens the account panel, as the header's click does. */
    private static Device openPanel(String user, String password) {
        Device device = Device.signIn(user, password);
        assertTrue(device.screen(), device.waitFor("Sair da conta", 10_000));
        MainActivity activity = (MainActivity) device.activity();
        AppSession session = activity.getSessionStore().load();
        MainActivity.showAccountInformationPanel(session, activity.commercialSelection(session), activity, null);
        device.idle();
        return device;
    }


    @After
    public void forgetTheSession() {
        P2Runtime.INSTANCE.setCurrent(null);
    }

    @Test
    public void choosesAnOfferGetsItsPixAndTheUnpaidOrderStaysPending() {
        Device device = openPanel("ana", "ana12345");
        String until = LocalDate.now(ZoneId.of("America/Sao_Paulo")).plusDays(180).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        assertTrue(device.screen(), device.waitFor("1 mes - R$ 35,00", 10_000));
        assertTrue(device.screen(), device.shows("ATIVO · Vence em " + until));
        assertTrue(device.click("3 meses - R$ 95,00"));
        assertTrue(device.screen(), device.waitFor("Copiar codigo Pix", 10_000));
        assertTrue(device.screen(), device.screen().contains("00020126360014BR.GOV.BCB.PIX0114STANDIN"));
        assertTrue(device.screen(), device.shows("Escaneie o QR Code ou copie o codigo Pix. Depois consulte a validade da assinatura."));
        long checks = received("/v1/renewal/orders/");
        assertTrue(device.click("Consultar pagamento"));
        for (int i = 0; i < 100 && !device.screen().contains("pagamento ainda nao confirmado (pending)."); i++) device.waitMs(50);
        assertTrue(device.screen(), device.screen().contains("pagamento ainda nao confirmado (pending)."));
        assertEquals(checks + 1, received("/v1/renewal/orders/"));

        // The header: the validity the gateway's /v1/account gives.
        MainActivity activity = (MainActivity) device.activity();
        TextView header = new TextView(activity);
        long accounts = received("/v1/account 200");
        activity.setAccountHeader(header);
        activity.refreshAccountExpiration(activity.getSessionStore().load(), false);
        for (int i = 0; i < 100 && received("/v1/account 200") == accounts; i++) device.waitMs(50);
        device.waitMs(300);
        assertEquals("ATIVO · Vence em " + until, header.getText().toString());
    }

    @Test
    public void validityIsJudgedByTheDayInSaoPaulo() {
        // 02:30 UTC on the 16th is still the 15th in Sao Paulo: that day's expiry is active.
        Date now = Date.from(Instant.parse("2026-12-16T02:30:00Z"));
        assertEquals(AccountValidityState.ACTIVE, AccountStatusPolicy.INSTANCE.evaluate("2026-12-15 23:59:59", now).getState());
        assertEquals("Vence em 15/12/2026", AccountStatusPolicy.INSTANCE.evaluate("15/12/2026", now).getDetail());
        assertEquals(AccountValidityState.EXPIRED, AccountStatusPolicy.INSTANCE.evaluate("2026-12-14", now).getState());
        assertEquals("VENCIDO", AccountStatusPolicy.INSTANCE.evaluate("2026-12-14", now).getTitle());
        assertEquals(AccountValidityState.UNKNOWN, AccountStatusPolicy.INSTANCE.evaluate("2026-13-01", now).getState());
    }

    @Test
    public void aTrialAccountIsOfferedItsConversionNotAPayment() {
        RenewalOffer offer = new RenewalOffer("1 mes", "mensal", 35.0, 35.0, 1);
        RenewalDiscovery trial = new RenewalDiscovery("trial", "p2server", "Example Player", "carla", null, null, null, 0,
                List.of(offer), "Teste", null, null, null, true, false);
        assertTrue(RenewalSelectionPolicyKt.renewalCanConvertTrial(trial));
        assertTrue(RenewalSelectionPolicyKt.renewalBlocksPayments(trial));
        assertEquals(RenewalSelectionAction.READ_ONLY, RenewalSelectionPolicyKt.renewalSelection(trial, offer, 0L).getAction());

        long checkouts = received("/v1/renewal/checkout");
        long conversions = received("/v1/renewal/convert-trial 200");
        Device device = openPanel("carla", "carla123");
        assertTrue(device.screen(), device.waitFor("ASSINAR", 10_000));
        assertFalse(device.screen(), device.shows("1 mes - R$ 35,00"));
        assertTrue(device.click("ASSINAR"));
        assertTrue(device.screen(), device.waitFor("Confirmar", 5_000));
        assertTrue(device.click("Confirmar"));
        assertTrue(device.screen(), device.waitFor(
                "Estamos verificando a ativacao da sua conta. Consulte novamente em instantes. Nenhum pagamento foi gerado por esta etapa.", 10_000));
        assertEquals(conversions + 1, received("/v1/renewal/convert-trial 200"));
        assertEquals(checkouts, received("/v1/renewal/checkout"));
    }

    @Test
    public void aPendingCheckoutIsResumedForItsOwnPlanOnly() {
        RenewalOffer month = new RenewalOffer("1 mes", "pix", 35.0, 35.0, 1);
        RenewalOffer quarter = new RenewalOffer("3 meses", "pix", 95.0, 31.67, 3);
        RenewalCheckout pending = new RenewalCheckout("8f14e45f-ceea-467f-a9f4-3d2b1c0a9e11", "pending", month, "000201", null, null, "", null, false, false);
        RenewalDiscovery eligible = new RenewalDiscovery("eligible", "p2server", "Example Player", "ana", null, null, null, 0,
                List.of(month, quarter), "Planos", null, null, pending, false, false);
        assertEquals(RenewalSelectionAction.RESUME, RenewalSelectionPolicyKt.renewalSelection(eligible, month, 0L).getAction());
        // The same payment type for a longer plan is another plan: its Pix is not the pending one.
        assertEquals(RenewalSelectionAction.READ_ONLY, RenewalSelectionPolicyKt.renewalSelection(eligible, quarter, 0L).getAction());
    }
}
