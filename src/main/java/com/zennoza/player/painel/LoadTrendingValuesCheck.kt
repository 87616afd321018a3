/*
 * Tells whether trending suggestions are still wanted: the ticket must be current for the trending
 * policy and the search suggestion scope must be current.
 */
package com.zennoza.player.painel

internal class LoadTrendingValuesCheck(
    private val activity: MainActivity,
    private val ticket: SearchSuggestionTicket,
    private val scope: SearchSuggestionScope
) : () -> Boolean {
    override fun invoke(): Boolean {
        return activity.trendingPolicy.current(ticket) &&
            activity.isSearchSuggestionScopeCurrent(scope)
    }
}
