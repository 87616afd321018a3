/*
 * Describes one renewal option: id, label, credit count and price.
 */
package com.zennoza.player

data class RenewalOffer(
    val id: String,
    val label: String,
    val credits: Int,
    val amount: Double,
)
