/*
 * Reply of the challenge call, as checked by AutomaticTrialApiClient.challenge.
 */
package com.zennoza.player.painel

data class AutomaticTrialChallenge(
    val id: String,
    val maskedPhone: String,
    val expiresAt: String,
    val resendAfterSeconds: Int,
)
