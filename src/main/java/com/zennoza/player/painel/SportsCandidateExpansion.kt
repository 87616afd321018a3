/*
 * Turns matching authorized scopes into catalog items, caching each scope's expansion by object
 * identity, dropping repeated ids and stopping at 300.
 */
package com.zennoza.player.painel

import java.util.IdentityHashMap

internal class SportsCandidateExpansion<T>(
    private val expand: (T) -> List<CatalogItem>
) {
    private val values = IdentityHashMap<T, List<CatalogItem>>()

    fun select(
        authorized: List<T>,
        matches: (T) -> Boolean
    ): List<CatalogItem> = authorized
        .asSequence()
        .filter(matches)
        .flatMap { scope -> values.getOrPut(scope) { expand(scope) }.asSequence() }
        .distinctBy(CatalogItem::id)
        .take(300)
        .toList()
}
