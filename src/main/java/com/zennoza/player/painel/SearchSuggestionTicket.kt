/*
 * Pairs a suggestion scope with a generation counter, with no behaviour.
 */
package com.zennoza.player.painel

internal data class SearchSuggestionTicket(val scope: SearchSuggestionScope, val generation: Long)
