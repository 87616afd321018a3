/*
 * Holds one renewal order's state and payment data: the chosen offer, plus an optional Pix code,
 * QR image and checkout link.
 */
package com.zennoza.player.painel

data class RenewalCheckout(
    val orderId: String,
    val status: String,
    val plan: RenewalOffer,
    val pixCode: String?,
    val qrCodeBase64: String?,
    val checkoutUrl: String?,
    val reason: String = "",
    val replacementAfter: String? = null,
    val replaceAllowed: Boolean = false,
    val hasRemotePaymentId: Boolean = false
)
