/*
 * Message and retry action label for a failed automatic trial login.
 */
package com.zennoza.player.painel

data class AutomaticTrialLoginFailurePresentation(
    val message: String,
    val actionLabel: String = "Tentar entrar novamente"
)
