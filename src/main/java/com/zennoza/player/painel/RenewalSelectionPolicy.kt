/*
 * Decides how the renewal panel handles plan choices from a RenewalDiscovery: whether prices show,
 * whether payments are blocked, and whether picking an offer creates, resumes, replaces or waits
 * on a checkout. renewalSelection is the central step. It checks renewalPlansAreReadOnly first,
 * then inspects the active checkout. It parses that checkout's replacementAfter with
 * renewalReplacementTimestamp to work out waits.
 */
package com.zennoza.player.painel

import com.zennoza.player.canonicalRenewalUuid
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

const val RENEWAL_REPLACEMENT_WARNING = "O link anterior não será cancelado. Use somente o novo pagamento."

/**
 * True only when every check holds; a null accountRef fails, as does one longer than 128
 * characters or using anything besides letters, digits, underscore and hyphen.
 */
fun renewalCanConvertTrial(discovery: RenewalDiscovery): Boolean =
    discovery.state == "trial" &&
        discovery.isTrial == true &&
        discovery.provider == "p2server" &&
        discovery.accountRef?.let { Regex("[A-Za-z0-9_-]{1,128}").matches(it) } == true

/**
 * Accepts only timestamps with seconds, an optional 1–6 digit fraction and a Z or ±hh:mm offset;
 * anything else, including null, yields null rather than epoch millis.
 */
fun renewalReplacementTimestamp(value: String?): Long? {
    val parsed = Regex(
        "^(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2})(?:\\.(\\d{1,6}))?(Z|[+-]\\d{2}:\\d{2})$"
    ).matchEntire(value ?: "")?.groupValues ?: return null
    // The date format expects exactly three fraction digits
    val fraction = parsed[2].padEnd(3, '0').take(3)
    // The colon is dropped to suit the Z pattern letter and Z becomes +0000; e.g. fraction 5
    // becomes 500, 123456 is cut to 123, +02:00 becomes +0200.
    val offset = parsed[3].replace(":", "").takeUnless { it == "Z" } ?: "+0000"
    val text = "${parsed[1]}.$fraction$offset"
    // Non-lenient parsing rejects out-of-range fields, the index check rejects leftover text, and
    // any exception also gives null.
    return runCatching {
        val position = ParsePosition(0)
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).apply {
            isLenient = false
            timeZone = TimeZone.getTimeZone("UTC")
        }.parse(text, position)?.time?.takeIf { position.index == text.length }
    }.getOrElse { null }
}

fun renewalActionLabel(trial: Boolean?): String = when (trial) {
    true -> "ASSINAR"
    false, null -> "RENOVAR"
}

fun renewalBlocksPayments(discovery: RenewalDiscovery): Boolean =
    discovery.isTrial == true || discovery.state in listOf("trial", "conversion_pending")

/**
 * A discovery carrying a commercial failure never overwrites the known flag; otherwise its isTrial
 * wins unless null.
 */
fun renewalKnownTrial(current: Boolean?, discovery: RenewalDiscovery): Boolean? =
    if (discovery.commercialFailureType == null) discovery.isTrial ?: current else current

/**
 * No checkout means a null status, which does not force read-only; any status other than pending
 * does.
 */
fun renewalPlansAreReadOnly(discovery: RenewalDiscovery): Boolean =
    renewalBlocksPayments(discovery) ||
        discovery.state != "eligible" ||
        discovery.activeCheckout?.status.let { it != null && it != "pending" }

/**
 * Minutes round up: 61 seconds shows 2 min; null or zero asks to re-check plans instead.
 */
fun renewalReplacementWaitMessage(seconds: Long?): String =
    if (seconds != null && seconds > 0L) {
        "Aguarde cerca de ${(seconds + 59) / 60} min para escolher outro plano. Voce pode retomar o pagamento pendente."
    } else {
        "Consulte os planos novamente para verificar a liberacao de outro pagamento. Voce pode retomar o pagamento pendente."
    }

fun renewalSelection(
    discovery: RenewalDiscovery,
    selected: RenewalOffer,
    nowMs: Long = System.currentTimeMillis()
): RenewalSelectionDecision {
    // Offers absent from the discovery's list, and non-finite, non-positive amounts or billing
    // units, are read-only.
    if (renewalPlansAreReadOnly(discovery) || selected !in discovery.offers) {
        return RenewalSelectionDecision(RenewalSelectionAction.READ_ONLY)
    }
    if (!selected.amount.isFinite() || selected.amount <= 0.0 || selected.billingUnits <= 0) {
        return RenewalSelectionDecision(RenewalSelectionAction.READ_ONLY)
    }
    val checkout = discovery.activeCheckout ?: return RenewalSelectionDecision(RenewalSelectionAction.CREATE)
    val differentPlan = selected.paymentType != checkout.plan.paymentType ||
        selected.billingUnits != checkout.plan.billingUnits
    if (renewalDisplayCanResume(discovery, checkout)) {
        return if (differentPlan) {
            RenewalSelectionDecision(RenewalSelectionAction.WAIT)
        } else {
            RenewalSelectionDecision(RenewalSelectionAction.RESUME)
        }
    }
    if (!renewalCheckoutCanDisplayInstructions(checkout) || !checkout.reason.isBlank()) {
        return RenewalSelectionDecision(RenewalSelectionAction.READ_ONLY)
    }
    // Unparseable or null replacementAfter leaves waitSeconds null; 1500 ms remaining gives
    // (1500+999)/1000 = 2, a past time gives 0.
    val replacementAt = renewalReplacementTimestamp(checkout.replacementAfter)
    // Remaining time until replacement, rounded up to whole seconds
    val waitSeconds = replacementAt?.let { ((it - nowMs).coerceAtLeast(0L) + 999) / 1000 }
    if (!differentPlan) {
        return RenewalSelectionDecision(RenewalSelectionAction.RESUME, waitSeconds = waitSeconds)
    }
    // Replacement applies only to a link checkout with no PIX code or remote payment id and a
    // canonical order UUID, once allowed and due; otherwise wait.
    if (checkout.pixCode == null &&
        !checkout.hasRemotePaymentId &&
        checkout.checkoutUrl != null &&
        canonicalRenewalUuid(checkout.orderId)
    ) {
        if (checkout.replaceAllowed && replacementAt != null && replacementAt <= nowMs) {
            return RenewalSelectionDecision(RenewalSelectionAction.REPLACE, checkout.orderId)
        }
        return RenewalSelectionDecision(RenewalSelectionAction.WAIT, waitSeconds = waitSeconds)
    }
    return RenewalSelectionDecision(RenewalSelectionAction.READ_ONLY)
}

fun renewalShowsPlans(discovery: RenewalDiscovery): Boolean =
    !renewalBlocksPayments(discovery) &&
        discovery.offers.isNotEmpty() &&
        (discovery.state == "eligible" || renewalHasReadOnlyPrices(discovery))
