/*
 * Bundles an account's renewal state, expiry, current plan and message with its offers.
 */
package com.zennoza.player

/**
 * The checkout and account details are nullable and default to null, so each may be absent.
 */
data class RenewalDiscovery(
    val state: String,
    val accountExpiresAt: String,
    val currentPlan: String,
    val message: String,
    val offers: List<RenewalOffer>,
    val activeCheckout: RenewalCheckout? = null,
    val provider: String? = null,
    val providerLabel: String? = null,
    val accountRef: String? = null,
    val accountType: String? = null,
    val connectionCount: Int? = null,
    val isTrial: Boolean? = null,
)
