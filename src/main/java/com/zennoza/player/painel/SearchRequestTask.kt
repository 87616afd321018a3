/*
 * Runs one catalog search off the UI thread and hands the outcome back to the activity on the UI
 * thread. A single active check is built per request and asked three times: before the network
 * call, inside the search client, and again in each UI callback. Only the callback that still
 * passes the check changes the activity's search results, loading flag or error. After changing
 * them it runs the activity's refresh action. Superseded or interrupted searches leave all of that
 * state untouched. The channels whose names match, sports channels included, follow the titles.
 */
package com.zennoza.player.painel

internal class SearchRequestTask(
    private val session: AppSession,
    private val home: GroupHome,
    private val term: String,
    private val kinds: String,
    private val activity: MainActivity,
    private val requestId: Int,
    private val scope: SearchSuggestionScope,
    private val allowedKinds: Set<String>,
) : (() -> Boolean) -> Unit {
    override fun invoke(current: () -> Boolean) {
        // Built once from the request id, so results from an older request can be told apart from
        // newer ones.
        val active = SearchActiveCheck(current, requestId, activity, scope)
        if (!active()) return
        try {
            // The check is passed into the client so it can stop a search that has been superseded
            // partway through.
            val found = CatalogApiClient().search(session.token, home.groupId, term, kinds, active)
            // The channels, sports channels included, whose names hold the query follow the titles.
            val channels = CatalogApiClient().searchSportsChannels(session.token, term)
            val result = found.copy(items = (found.items + channels).distinctBy { it.kind to it.id })
            activity.runOnUiThread { applySearchResult(active, activity, term, result, allowedKinds) }
        } catch (error: Exception) {
            // Superseded or interrupted searches are dropped silently
            if (error !is CatalogSearchSuperseded && error !is InterruptedException) {
                activity.runOnUiThread { applySearchFailure(active, activity, error) }
            }
        }
    }
    private fun applySearchResult(
        active: () -> Boolean,
        activity: MainActivity,
        term: String,
        result: CatalogSearchResult,
        allowedKinds: Set<String>,
    ) {
        // Ignore results for a stale request or a query the user has since changed
        if (!active() || activity.searchQuery.trim() != term) return
        // An empty allowedKinds keeps every item. With {"movie"}, only items whose kind is "movie"
        // survive.
        activity.searchResults = result.items.filter { allowedKinds.isEmpty() || it.kind in allowedKinds }
        activity.searchLoading = false
        // A partial result still shows its items, along with a message asking the user to retry.
        activity.searchError = if (result.partial) "Busca incompleta. Tente novamente para atualizar." else null
        // If no refresh action is set, the state changes but nothing redraws.
        activity.searchRefreshAction?.invoke()
    }
    private fun applySearchFailure(active: () -> Boolean, activity: MainActivity, failure: Exception) {
        if (!active()) return
        activity.searchLoading = false
        activity.searchError = UserFacingErrors.INSTANCE.message(failure, "Nao foi possivel buscar. Tente novamente.")
        activity.searchRefreshAction?.invoke()
    }
}
