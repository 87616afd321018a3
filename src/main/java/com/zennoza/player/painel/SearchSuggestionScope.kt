/*
 * Identifies a suggestion context; any changed field resets the load state.
 */
package com.zennoza.player.painel

data class SearchSuggestionScope(
    val account: String,
    val selectionEpoch: Long,
    val group: String,
    val kinds: String
)
