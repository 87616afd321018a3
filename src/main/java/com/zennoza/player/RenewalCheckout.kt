/*
 * Holds one payment order for a chosen renewal offer, with local and remote ids, status and PIX
 * payment data.
 */
package com.zennoza.player

/**
 * Only the last four fields have defaults; qrType falls back to "pix".
 */
data class RenewalCheckout(
    val orderId: String,
    val remotePaymentId: String,
    val status: String,
    val plan: RenewalOffer,
    val pixCode: String,
    val qrCodeBase64: String,
    val checkoutUrl: String,
    val qrType: String = "pix",
    val reason: String = "",
    val replacementAfter: String = "",
    val replaceAllowed: Boolean = false,
)
