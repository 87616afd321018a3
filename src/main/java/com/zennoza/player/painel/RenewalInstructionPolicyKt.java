/*
 * Reloads renewal state through the supplied callback and confirms that the checkout about to be
 * paid is still the one the server has active, before its payment instructions are shown. Any
 * mismatch throws CatalogException with code PAYMENT_INSTRUCTIONS_UNCONFIRMED, and otherwise the
 * fresh active checkout is returned.
 */
package com.zennoza.player.painel;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlin.jvm.functions.Function0;

public final class RenewalInstructionPolicyKt {
    public static final RenewalCheckout revalidateRenewalInstructions(RenewalCheckout expected, Function0 loadFresh) throws CatalogException {
        boolean valid = true;
        Intrinsics.checkNotNullParameter(expected, "expected");
        Intrinsics.checkNotNullParameter(loadFresh, "loadFresh");
        // The callback result is cast to RenewalDiscovery, so any other type fails with
        // ClassCastException, and exceptions from loadFresh propagate.
        RenewalDiscovery fresh = (RenewalDiscovery) loadFresh.invoke();
        RenewalCheckout active = fresh.getActiveCheckout();
        // To pass, payments must not be blocked and there must be no commercial failure. The state
        // must be "eligible" and an active checkout must exist. Both order ids must be canonical
        // UUIDs naming the same order, and the instructions must be displayable. The amount must
        // be finite and positive, billing units must be positive and the expected payment type
        // non-blank. Payment type, units and amount must match, with amounts compared by exact
        // double equality.
        if (RenewalSelectionPolicyKt.renewalBlocksPayments(fresh) || fresh.getCommercialFailureType() != null || !Intrinsics.areEqual(fresh.getState(), "eligible") || active == null || !com.zennoza.player.RenewalApiClientKt.canonicalRenewalUuid(expected.getOrderId()) || !com.zennoza.player.RenewalApiClientKt.canonicalRenewalUuid(active.getOrderId()) || !StringsKt.equals(expected.getOrderId(), active.getOrderId(), true) || !RenewalApiClientKt.renewalCheckoutCanDisplayInstructions(active) || !Double.isFinite(active.getPlan().getAmount()) || !(active.getPlan().getAmount() > 0.0) || !(active.getPlan().getBillingUnits() > 0) || StringsKt.isBlank(expected.getPlan().getPaymentType()) || !Intrinsics.areEqual(active.getPlan().getPaymentType(), expected.getPlan().getPaymentType()) || active.getPlan().getBillingUnits() != expected.getPlan().getBillingUnits() || active.getPlan().getAmount() != expected.getPlan().getAmount()) {
            valid = false;
        }
        if (valid) {
            // The active checkout must still match one of the offers currently on sale.
            boolean offerMatches = false;
            // For example, an active plan of amount 29.9 with 1 billing unit needs an offer with
            // that same payment type, 1 unit and 29.9.
            for (RenewalOffer offer : fresh.getOffers()) {
                if (!(Intrinsics.areEqual(offer.getPaymentType(), active.getPlan().getPaymentType()) && offer.getBillingUnits() == active.getPlan().getBillingUnits() && offer.getAmount() == active.getPlan().getAmount())) continue;
                offerMatches = true;
                break;
            }
            valid = offerMatches;
        }
        if (!valid) {
            throw new CatalogException("Este pedido mudou ou nao pode ser confirmado agora. Nao use o link anterior. Consulte novamente a renovacao.", "PAYMENT_INSTRUCTIONS_UNCONFIRMED", 0);
        }
        // valid can only be true when active is non-null, so this check always passes here.
        Intrinsics.checkNotNull(active);
        return active;
    }
}
