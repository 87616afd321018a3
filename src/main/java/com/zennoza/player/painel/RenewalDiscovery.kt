/*
 * Gathers a renewal lookup result: its state, optional provider and account details, offers and a
 * message. Failure fields, the trial flag and the active checkout default to null, and displayOnly
 * defaults to false.
 */
package com.zennoza.player.painel

data class RenewalDiscovery(
    val state: String,
    val provider: String? = null,
    val providerLabel: String? = null,
    val accountRef: String? = null,
    val accountType: String? = null,
    val accountExpiresAt: String? = null,
    val currentPlan: String? = null,
    val connectionCount: Int = 0,
    val offers: List<RenewalOffer> = emptyList(),
    val message: String,
    val commercialFailureType: String? = null,
    val commercialFailureCode: String? = null,
    val activeCheckout: RenewalCheckout? = null,
    val isTrial: Boolean? = null,
    val displayOnly: Boolean = false
)
