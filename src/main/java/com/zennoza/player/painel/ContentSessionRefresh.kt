/*
 * Deferred action that refreshes the content session with the captured token pair.
 */
package com.zennoza.player.painel

internal class ContentSessionRefresh(private val token: String, private val providerToken: String) : () -> Unit {
    override fun invoke() {
        P2Runtime.refreshContentSession(token, providerToken)
    }
}
