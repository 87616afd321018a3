/*
 * Holds the validity state, headline and detail text built by AccountStatusPolicy.
 */
package com.zennoza.player.painel

internal data class AccountStatusPresentation(
    val state: AccountValidityState,
    val title: String,
    val detail: String,
)
