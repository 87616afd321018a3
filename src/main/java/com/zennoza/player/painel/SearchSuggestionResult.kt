/*
 * Carries suggestion items and a flag marking the load deferred.
 */
package com.zennoza.player.painel

internal data class SearchSuggestionResult(
    val items: List<CatalogItem>,
    val deferred: Boolean = false
)
