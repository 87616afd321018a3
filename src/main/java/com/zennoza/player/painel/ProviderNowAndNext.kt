/*
 * Holds the current and next program, either of which may be null.
 */
package com.zennoza.player.painel

import com.zennoza.player.ProviderEpgProgram

data class ProviderNowAndNext(
    val current: ProviderEpgProgram?,
    val next: ProviderEpgProgram?
)
