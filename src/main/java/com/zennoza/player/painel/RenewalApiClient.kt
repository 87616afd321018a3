/*
 * Adapts the shared renewal client for the panel. Each public call fixes a selection identity and
 * gets a gateway token from the billing session through billingRequest, which checks the selection
 * before and after every attempt. If the first token is rejected, the refresh callback obtains a
 * new one. Offer lookups go through a display-read coordinator shared by all instances; checkout
 * and trial conversion invalidate it around their requests. Latency for the gateway, offers and
 * total stages is recorded through recordRenewalLookup on both success and failure.
 */
package com.zennoza.player.painel

import com.zennoza.player.ApiException
import com.zennoza.player.AppSession
import java.util.UUID
import com.zennoza.player.painel.RenewalInstructionPolicyKt.revalidateRenewalInstructions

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
