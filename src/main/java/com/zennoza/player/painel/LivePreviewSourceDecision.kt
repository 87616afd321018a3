/*
 * Records a preview source outcome that counts as accepted only when a transport is set and no
 * rejection is.
 */
package com.zennoza.player.painel

data class LivePreviewSourceDecision(
    val transport: LivePreviewTransport? = null,
    val rejection: LivePreviewSourceRejection? = null
) {
    val accepted: Boolean
        get() = transport != null && rejection == null
}
