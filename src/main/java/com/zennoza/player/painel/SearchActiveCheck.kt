/*
 * Treats a search suggestion request as current only if the wrapped check passes, the search
 * request id matches and the scope is still current.
 */
package com.zennoza.player.painel

class SearchActiveCheck(
    private val current: () -> Boolean,
    private val requestId: Int,
    private val activity: MainActivity,
    private val scope: SearchSuggestionScope
) : () -> Boolean {

    override fun invoke(): Boolean =
        current() &&
            requestId == activity.searchRequestId &&
            activity.isSearchSuggestionScopeCurrent(scope)
}
