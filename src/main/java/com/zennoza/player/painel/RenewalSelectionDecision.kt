/*
 * Pairs a selection action with an order id and a wait time, both null by default.
 */
package com.zennoza.player.painel

data class RenewalSelectionDecision(
    val action: RenewalSelectionAction,
    val replaceOrderId: String? = null,
    val waitSeconds: Long? = null,
)
