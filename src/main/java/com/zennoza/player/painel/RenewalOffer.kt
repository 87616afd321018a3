/*
 * Holds an offer's label, payment type, amounts and billing unit count.
 */
package com.zennoza.player.painel

data class RenewalOffer(
    val label: String,
    val paymentType: String,
    val amount: Double,
    val unitAmount: Double,
    val billingUnits: Int,
)
