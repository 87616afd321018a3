/*
 * Adapts the shared renewal client for the panel. Each public call fixes a selection identity and
 * gets a gateway token from the billing session through billingRequest, which checks the selection
 * before and after every attempt. If the first token is rejected, the refresh callback obtains a
 * new one. Offer lookups go through a display-read coordinator shared by all instances; checkout
 * and trial conversion invalidate it around their requests. Latency for the gateway, offers and
 * total stages is recorded through recordRenewalLookup on both success and failure.
 *
 * Classifies commercial renewal failures into a short, bounded type and code for diagnostics,
 * converts the player's renewal models into panel models, and decides which renewal results can be
 * shown again without a new lookup. safeCommercialFailure is the single classifier: the logging
 * helpers, the lookup record and the unavailable fallback all go through it, so logged types stay
 * within a small fixed set. Display reuse runs through renewalDisplayCandidate, then
 * renewalDisplayReadCacheable, then renewalDisplayValue, which clears payment details on a
 * candidate that is not yet cacheable. retryBillingRequestOnce refreshes the token at most once,
 * after a 401.
 */
package com.zennoza.player.painel

import com.zennoza.player.ApiException
import com.zennoza.player.AppSession
import java.util.UUID
import com.zennoza.player.painel.RenewalInstructionPolicyKt.revalidateRenewalInstructions
import com.zennoza.player.canonicalRenewalUuid
import java.io.IOException
import java.net.SocketTimeoutException
import org.json.JSONObject

/**
 * Panel-side adapter over the shared renewal client.
 *
 * Billing calls run with the gateway token of the billing session and check the
 * current selection before and after each request.
 */
class RenewalApiClient {

    /**
     * Every network call goes through this shared client using a gateway token, never the panel
     * token.
     */
    private val client = com.zennoza.player.RenewalApiClient(P2Runtime.context)

    fun offers(
        token: String,
        force: Boolean = false,
        expectedSelection: Long? = null,
        refreshDisplay: Boolean = false
    ): RenewalDiscovery {
        // A caller-supplied expectedSelection pins the lookup to a selection already seen;
        // otherwise the current one is read, and every later requireSelection call compares
        // against it.
        val selection = expectedSelection ?: P2Runtime.selectionIdentity(token)
        val lookupStart = renewalClockMs()
        try {
            // The key joins panel token, selection and gateway token, so a refreshed gateway token
            // or a different selection gets its own entry rather than reusing an earlier read.
            val discovery = billingRequest(token, selection) { gatewayToken ->
                val key = "$token:$selection:$gatewayToken"
                val fetchDiscovery = {
                    val fetchStart = renewalClockMs()
                    try {
                        val discovered = client.offers(gatewayToken, force).toPanelDiscovery()
                        recordRenewalLookup(
                            stage = "offers",
                            elapsedMs = renewalClockMs() - fetchStart,
                            force = force,
                            state = discovered.state
                        )
                        // Forced lookups return the raw discovery; unforced ones pass through
                        // renewalDisplayValue first.
                        if (force) discovered else renewalDisplayValue(discovered)
                    } catch (error: Exception) {
                        recordRenewalLookup("offers", renewalClockMs() - fetchStart, force, error = error)
                        throw error
                    }
                }
                // Refresh is used only for a display refresh that is not forced; every other
                // lookup goes through read with the force flag.
                if (refreshDisplay && !force) displayReads.refresh(key, fetchDiscovery)!!
                else displayReads.read(key, force, fetchDiscovery)!!
            }
            // The selection is checked again after the request, before the total-stage latency is
            // recorded and the discovery returned.
            P2Runtime.requireSelection(token, selection)
            recordRenewalLookup(
                stage = "total",
                elapsedMs = renewalClockMs() - lookupStart,
                force = force,
                state = discovery.state
            )
            return discovery
        } catch (error: Exception) {
            recordRenewalLookup("total", renewalClockMs() - lookupStart, force, error = error)
            // The selection is still checked on failure, and the session it returns builds the
            // unavailable fallback. Non-temporary ApiExceptions are rethrown through
            // billingFailure; other exceptions are rethrown unchanged.
            val session = P2Runtime.requireSelection(token, selection)
            return if (isTemporaryCommercialFailure(error)) {
                // Temporary failures fall back to an unavailable discovery for the session.
                unavailableCommercialDiscovery(session, error)
            } else {
                throw if (error is ApiException) billingFailure(error) else error
            }
        }
    }

    fun checkout(
        token: String,
        provider: String,
        offer: RenewalOffer,
        replaceOrderId: String? = null,
        expectedSelection: Long? = null
    ): RenewalCheckout {
        val selection = expectedSelection ?: P2Runtime.selectionIdentity(token)
        // The key is created once per call, outside the operation lambda, so an attempt repeated
        // with a refreshed token sends the same key.
        val idempotencyKey = UUID.randomUUID().toString()
        // The coordinator is invalidated before the request and again on success, on ApiException
        // and on any other Throwable, so no stored offer read outlives a checkout attempt.
        displayReads.invalidate()
        return try {
            val checkout = billingRequest(token, selection) { gatewayToken ->
                client.checkout(
                    token = gatewayToken,
                    offer = com.zennoza.player.RenewalOffer(
                        id = offer.paymentType,
                        label = offer.label,
                        credits = offer.billingUnits,
                        amount = offer.amount
                    ),
                    replaceOrderId = replaceOrderId,
                    idempotencyKey = idempotencyKey
                )
            }.toPanelCheckout()
            displayReads.invalidate()
            checkout
        } catch (error: ApiException) {
            displayReads.invalidate()
            throw billingFailure(error)
        } catch (error: Throwable) {
            displayReads.invalidate()
            throw error
        }
    }

    /**
     * Converts a trial for the given account. A temporary commercial failure
     * returns the account as pending.
     */
    fun convertTrial(
        token: String,
        provider: String,
        accountRef: String,
        confirmed: Boolean,
        expectedSelection: Long
    ): RenewalDiscovery {
        // Fails with IllegalArgumentException when confirmed is false, before any selection check
        // or request.
        require(confirmed)
        P2Runtime.requireSelection(token, expectedSelection)
        val idempotencyKey = UUID.randomUUID().toString()
        return try {
            billingRequest(token, expectedSelection) { gatewayToken ->
                // Drop the cached display read for this selection around the conversion.
                val displayKey = "$token:$expectedSelection:$gatewayToken"
                // Invalidated before and, through finally, after the conversion, including when it
                // throws.
                displayReads.invalidate(displayKey)
                try {
                    client.convertTrial(
                        gatewayToken,
                        provider,
                        accountRef,
                        confirmed,
                        idempotencyKey
                    ).toPanelDiscovery()
                } finally {
                    displayReads.invalidate(displayKey)
                }
            }
        } catch (error: Exception) {
            P2Runtime.requireSelection(token, expectedSelection)
            if (!isTemporaryCommercialFailure(error)) {
                throw if (error is ApiException) billingFailure(error) else error
            }
            // Only temporary commercial failures reach here, after the selection has been
            // rechecked.
            trialConversionPending(provider, accountRef)
        }
    }

    /** Re-reads the offers with a forced lookup to revalidate the expected checkout. */
    fun revalidateCheckout(
        token: String,
        expected: RenewalCheckout,
        expectedSelection: Long? = null
    ): RenewalCheckout =
        revalidateRenewalInstructions(
            expected,
            { offers(token, force = true, expectedSelection = expectedSelection) }
        )

    /** The gateway's account answer (its expiresAt), read as the other billing calls are. */
    fun account(token: String, expectedSelection: Long): org.json.JSONObject =
        billingRequest(token, expectedSelection) { client.accountStatus(it) }

    /** The status of a renewal order, read as the other billing calls are. */
    fun order(token: String, orderId: String, expectedSelection: Long): org.json.JSONObject =
        billingRequest(token, expectedSelection) { client.orderStatus(it, orderId) }

    private fun <T : Any> billingRequest(
        panelToken: String,
        expectedSelection: Long,
        operation: (String) -> T
    ): T {
        // The selection is checked before a billing session is ensured. Gateway latency is
        // recorded whether ensureBillingSession succeeds or throws, and the error is then
        // rethrown.
        P2Runtime.requireSelection(panelToken, expectedSelection)
        val fetchStart = renewalClockMs()
        val billingSession: AppSession = try {
            P2Runtime.ensureBillingSession(panelToken).also {
                recordRenewalLookup(
                    stage = "gateway",
                    elapsedMs = renewalClockMs() - fetchStart,
                    force = false
                )
            }
        } catch (error: Exception) {
            recordRenewalLookup(
                stage = "gateway",
                elapsedMs = renewalClockMs() - fetchStart,
                force = false,
                error = error
            )
            throw error
        }
        // The refresh callback rechecks the selection and passes the rejected token to
        // ensureBillingSession. Each operation attempt is bracketed by requireSelection calls that
        // include the gateway token in use.
        return retryBillingRequestOnce(
            initialToken = billingSession.gatewayToken,
            refresh = { rejectedToken ->
                P2Runtime.requireSelection(panelToken, expectedSelection)
                P2Runtime.ensureBillingSession(panelToken, rejectedToken).gatewayToken
            },
            request = { gatewayToken ->
                P2Runtime.requireSelection(panelToken, expectedSelection, gatewayToken)
                operation(gatewayToken).also {
                    P2Runtime.requireSelection(panelToken, expectedSelection, gatewayToken)
                }
            }
        )
    }

    companion object {
        /**
         * Held in the companion object, so every RenewalApiClient instance shares these reads;
         * renewalDisplayReadCacheable decides which results are stored.
         */
        private val displayReads = RenewalReadCoordinator<RenewalDiscovery>(
            cacheable = { it != null && renewalDisplayReadCacheable(it) }
        )
    }
}

/**
 * Successful discoveries carry no failure type, so they produce no record.
 */
internal fun recordCommercialFailure(event: String, discovery: RenewalDiscovery) {
    val type = discovery.commercialFailureType ?: return
    recordCommercialFailure(event, type, discovery.commercialFailureCode)
}

/**
 * SocketTimeoutException is an IOException, so its branch must come before the IOException branch
 * or timeouts would be logged as "network". For catalog failures a positive status code wins over
 * the string code: statusCode 0 with code "X" gives "X". For diagnostics, a message containing
 * "HTTP 503" yields code "503", and a message without that pattern yields null.
 */
internal fun safeCommercialFailure(failure: Throwable): SafeCommercialFailure = when (failure) {
    is SocketTimeoutException -> SafeCommercialFailure("timeout", null)
    is ApiException -> SafeCommercialFailure("http", failure.code?.toString())
    is CatalogException ->
        SafeCommercialFailure(
            "catalog",
            failure.statusCode?.takeIf { it > 0 }?.toString() ?: failure.code.takeUnless { it.isNullOrBlank() },
        )
    is DiagnosticsException ->
        SafeCommercialFailure(
            "diagnostics",
            Regex("""HTTP\s+(\d{3})""", RegexOption.IGNORE_CASE)
                .find(failure.message.orEmpty())
                ?.groupValues
                ?.get(1),
        )
    is LoginException -> SafeCommercialFailure("session", failure.code.takeUnless { it.isNullOrBlank() })
    is IOException -> SafeCommercialFailure("network", null)
    else -> SafeCommercialFailure("unexpected", null)
}

/**
 * The type is cut to 24 characters and the code to 32, and a missing code is written as JSON null
 * so the key is always present.
 */
private fun recordCommercialFailure(event: String, type: String, code: String?) {
    DiagnosticLog.record(
        level = "error",
        event = event,
        details =
            JSONObject()
                .put("type", type.take(24))
                .put("code", code?.take(32) ?: JSONObject.NULL),
    )
}

internal fun recordCommercialFailure(event: String, failure: Throwable) {
    val safe = safeCommercialFailure(failure)
    recordCommercialFailure(event, safe.type, safe.code)
}

/**
 * A missing HTTP code becomes 0, which safeCommercialFailure later drops because it keeps only
 * positive catalog status codes. A blank message is replaced by the fixed Portuguese text.
 */
internal fun billingFailure(exception: ApiException): CatalogException = CatalogException(
    exception.message?.takeUnless { it.isNullOrBlank() }
        ?: "Nao foi possivel consultar a renovacao.",
    "BILLING_UNAVAILABLE",
    exception.code ?: 0,
)

// A snapshot is reused only for the same selection, when not forced, and while it is less than an hour old.
internal fun immediateRenewalDisplay(
    snapshot: RenewalDisplaySnapshot?,
    selection: CommercialUiSelection,
    force: Boolean,
    nowMs: Long,
): RenewalDiscovery? =
    snapshot
        ?.takeIf {
            // A snapshot stamped later than nowMs is rejected, so a negative age never counts as
            // fresh. Created at 1_000 and checked at 3_601_000 gives an age of exactly 3_600_000,
            // which is not below the limit, so the snapshot is rejected.
            !force &&
                it.selection == selection &&
                nowMs >= it.createdAtMs &&
                nowMs - it.createdAtMs < 3_600_000L &&
                renewalDisplayReadCacheable(it.discovery)
        }
        ?.discovery
        ?.let(::renewalDisplayValue)

/**
 * Only 5xx responses, timeouts and IO errors count as temporary; a 401 or 404 ApiException does
 * not.
 */
internal fun isTemporaryCommercialFailure(exception: Throwable): Boolean = when (exception) {
    is ApiException -> exception.code in 500..599
    is SocketTimeoutException, is IOException -> true
    else -> false
}

internal fun recordRenewalLookup(
    stage: String,
    elapsedMs: Long,
    force: Boolean,
    state: String? = null,
    error: Throwable? = null,
) {
    // The record keeps the vocabulary small. elapsedMs is clamped to 0..300000, an unknown state
    // becomes "other", and only the http, timeout, network and session types pass through. A
    // CatalogException classifies as "catalog" and is reported as "unexpected", while no error at
    // all gives "none".
    val failure = error?.let(::safeCommercialFailure)
    DiagnosticLog.record(
        "info",
        "renewal_lookup",
        JSONObject()
            .put("stage", stage)
            .put("elapsedMs", elapsedMs.coerceIn(0L, 5 * 60 * 1000L))
            .put("force", force)
            .put("state", if (state in listOf("eligible", "trial", "conversion_pending", "unavailable")) state else "other")
            .put("error", failure?.type?.takeIf { it in listOf("http", "timeout", "network", "session") } ?: if (error == null) "none" else "unexpected"),
    )
}

/**
 * A QR image alone is not enough; the checkout needs a Pix code or a checkout URL, must be pending
 * and must carry no reason.
 */
internal fun renewalCheckoutCanDisplayInstructions(checkout: RenewalCheckout): Boolean {
    return checkout.status == "pending" &&
        checkout.reason.isNullOrBlank() &&
        (checkout.pixCode != null || checkout.checkoutUrl != null)
}

// Monotonic clock in milliseconds.
internal fun renewalClockMs(): Long = System.nanoTime() / 1_000_000L

/**
 * Resuming needs both sides to agree: an eligible, display-only discovery that does not block
 * payments, and a pending checkout with no reason and a canonical order id.
 */
internal fun renewalDisplayCanResume(value: RenewalDiscovery, checkout: RenewalCheckout): Boolean =
    checkout.status == "pending" &&
        value.displayOnly &&
        !renewalBlocksPayments(value) &&
        value.state == "eligible" &&
        checkout.reason.isNullOrBlank() &&
        canonicalRenewalUuid(checkout.orderId)

/**
 * An eligible discovery with offers, no recorded failure and no payment block qualifies. Without
 * an active checkout it qualifies at once; with one, the checkout must be pending, have no reason
 * and have a canonical order id.
 */
private fun renewalDisplayCandidate(discovery: RenewalDiscovery): Boolean {
    if (discovery.commercialFailureType != null || renewalBlocksPayments(discovery) ||
        discovery.state != "eligible" || discovery.offers.isEmpty()
    ) {
        return false
    }
    val checkout = discovery.activeCheckout ?: return true
    return checkout.status == "pending" &&
        checkout.reason.isNullOrBlank() &&
        canonicalRenewalUuid(checkout.orderId)
}

/**
 * A checkout-free candidate is cacheable as it is. With a checkout, the value must already be
 * display-only, carry no Pix code, QR or URL, and not allow replacement.
 */
internal fun renewalDisplayReadCacheable(value: RenewalDiscovery): Boolean {
    if (!renewalDisplayCandidate(value)) return false
    val checkout = value.activeCheckout ?: return true
    return value.displayOnly &&
        checkout.pixCode == null &&
        checkout.qrCodeBase64 == null &&
        checkout.checkoutUrl == null &&
        !checkout.replaceAllowed
}

// Strips the payment details from a candidate that cannot be cached as it is.
internal fun renewalDisplayValue(value: RenewalDiscovery): RenewalDiscovery {
    // Non-candidates and values that are already cacheable come back unchanged. Any other
    // candidate gets a copy with its payment fields cleared and displayOnly set, and that copy
    // then passes renewalDisplayReadCacheable.
    if (!renewalDisplayCandidate(value) || renewalDisplayReadCacheable(value)) {
        return value
    }
    return value.copy(
        activeCheckout = value.activeCheckout?.copy(
            pixCode = null,
            qrCodeBase64 = null,
            checkoutUrl = null,
            replaceAllowed = false,
        ),
        displayOnly = true,
    )
}

/**
 * Prices are read-only when the active checkout is under review but offers still exist to show.
 */
internal fun renewalHasReadOnlyPrices(discovery: RenewalDiscovery): Boolean =
    discovery.activeCheckout?.status == "review" && discovery.offers.isNotEmpty()

/**
 * Only the "quote_changed" reason gets its own text; any other reason, including null, gets the
 * generic verification message.
 */
internal fun renewalReviewMessage(checkout: RenewalCheckout): String =
    if (checkout.reason == "quote_changed") {
        "O valor do pedido anterior mudou. Precos apenas para consulta. Nao pague o link anterior; fale com seu atendimento."
    } else {
        "Pedido em verificacao. Precos apenas para consulta. Nao gere outra cobranca nem pague o link anterior; fale com seu atendimento."
    }

/**
 * The combined case must come first, because each single-flag branch would also match when both
 * flags are true.
 */
internal fun renewalPaymentInstructions(hasPix: Boolean, hasQr: Boolean): String = when {
    hasPix && hasQr ->
        "Escaneie o QR Code ou copie o codigo Pix. Depois consulte a validade da assinatura."
    hasPix ->
        "Copie o codigo Pix para pagar. Depois consulte a validade da assinatura."
    hasQr ->
        "Escaneie o QR Code ou abra a pagina segura de pagamento. Depois consulte a validade da assinatura."
    else ->
        "Abra a pagina segura de pagamento. Depois consulte a validade da assinatura."
}

internal fun renewalValidityIncreased(oldDate: String?, newDate: String?): Boolean {
    // If either date fails to normalize, the result is false, so a missing old date never counts
    // as an increase.
    val oldKey = AccountStatusPolicy.normalizedDate(oldDate) ?: return false
    val newKey = AccountStatusPolicy.normalizedDate(newDate) ?: return false
    return newKey > oldKey && AccountStatusPolicy.evaluate(newKey).state == AccountValidityState.ACTIVE
}

internal fun <T> retryBillingRequestOnce(
    initialToken: String,
    refresh: (String) -> String,
    request: (String) -> T,
): T {
    // A retry happens only on a 401, and only once. refresh receives the rejected token, and a
    // second failure, or any failure from refresh, propagates to the caller.
    return try {
        request(initialToken)
    } catch (exception: ApiException) {
        if (exception.code != 401) throw exception
        request(refresh(initialToken))
    }
}

internal fun com.zennoza.player.RenewalCheckout.toPanelCheckout(): RenewalCheckout {
    // Credits are raised to at least 1 so the unit amount never divides by zero. For example,
    // amount 3000 with 3 credits gives a unit amount of 1000.
    val credits = plan.credits.coerceAtLeast(1)
    // Blank strings become null, so later checks such as pixCode != null mean the field is present
    // and non-blank. remotePaymentId is kept only as a flag.
    return RenewalCheckout(
        orderId = orderId,
        status = status,
        plan = RenewalOffer(
            label = plan.label,
            paymentType = plan.id,
            amount = plan.amount,
            unitAmount = plan.amount / credits,
            billingUnits = credits,
        ),
        pixCode = pixCode.takeUnless { it.isNullOrBlank() },
        qrCodeBase64 = qrCodeBase64.takeUnless { it.isNullOrBlank() },
        checkoutUrl = checkoutUrl.takeUnless { it.isNullOrBlank() },
        reason = reason,
        replacementAfter = replacementAfter.takeUnless { it.isNullOrBlank() },
        replaceAllowed = replaceAllowed,
        hasRemotePaymentId = !remotePaymentId.isNullOrBlank(),
    )
}

/**
 * A null connection count becomes 0, and offers follow the same credits floor as the checkout
 * plan.
 */
internal fun com.zennoza.player.RenewalDiscovery.toPanelDiscovery(): RenewalDiscovery =
    RenewalDiscovery(
        state = state,
        provider = provider,
        providerLabel = providerLabel,
        accountRef = accountRef,
        accountType = accountType,
        accountExpiresAt = accountExpiresAt.takeUnless { it.isNullOrBlank() },
        currentPlan = currentPlan.takeUnless { it.isNullOrBlank() },
        connectionCount = connectionCount ?: 0,
        offers = offers.map { offer ->
            val credits = offer.credits.coerceAtLeast(1)
            RenewalOffer(offer.label, offer.id, offer.amount, offer.amount / credits, credits)
        },
        message = message,
        activeCheckout = activeCheckout?.toPanelCheckout(),
        isTrial = isTrial,
    )

/**
 * Builds a placeholder with no offers and no checkout, so renewalDisplayCandidate rejects it and
 * it is never reused as a cached display.
 */
internal fun trialConversionPending(
    provider: String,
    accountRef: String,
): RenewalDiscovery = RenewalDiscovery(
    state = "conversion_pending",
    provider = provider,
    providerLabel = "ExampleStream",
    accountRef = accountRef,
    message =
        "Estamos verificando a ativacao da sua conta. Consulte novamente em instantes. Nenhum pagamento foi gerado por esta etapa.",
)

internal fun unavailableCommercialDiscovery(
    session: com.zennoza.player.AppSession,
    failure: Throwable,
): RenewalDiscovery {
    // The session's end time is shown only if it normalizes, and that choice also picks which of
    // the two messages the user sees.
    val safe = safeCommercialFailure(failure)
    val fallbackExpiresAt = AccountStatusPolicy.normalizedDate(session.user.endTime)
    return RenewalDiscovery(
        state = "unavailable",
        accountExpiresAt = fallbackExpiresAt,
        message =
            if (fallbackExpiresAt != null) {
                "A validade exibida vem da sessao de video. Plano, conexoes e renovacao nao puderam ser consultados agora."
            } else {
                "A consulta comercial esta temporariamente indisponivel. Plano, conexoes e validade nao foram informados."
            },
        commercialFailureType = safe.type,
        commercialFailureCode = safe.code,
    )
}
