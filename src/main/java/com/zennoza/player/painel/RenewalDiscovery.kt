/*
 * Gathers a renewal lookup result: its state, optional provider and account details, offers and a
 * message. Failure fields, the trial flag and the active checkout default to null, and displayOnly
 * defaults to false.
 */
package com.zennoza.player.painel

data class RenewalDiscovery(
    val state: String,
    val provider: String?,
    val providerLabel: String?,
    val accountRef: String?,
    val accountType: String?,
    val accountExpiresAt: String?,
    val currentPlan: String?,
    val connectionCount: Int,
    val offers: List<RenewalOffer>,
    val message: String,
    val commercialFailureType: String? = null,
    val commercialFailureCode: String? = null,
    val activeCheckout: RenewalCheckout? = null,
    val isTrial: Boolean? = null,
    val displayOnly: Boolean = false
)
