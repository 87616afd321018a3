/*
 * Keeps up to 20 search suggestion hints for each account and group in private shared preferences,
 * stored as a JSON array under the key account:group. Both methods run under one lock. Each checks
 * the scope's account and selection epoch with P2Runtime before and after touching storage, so a
 * stale scope fails instead of reading or writing.
 */
package com.zennoza.player.painel

import android.content.Context
import org.json.JSONArray
import org.json.JSONException
import com.zennoza.player.painel.SearchSuggestionsKt.searchSuggestionHints

internal object SearchSuggestionStore {
    private val lock = Any()

    fun read(scope: SearchSuggestionScope): List<SearchSuggestionHint> = synchronized(lock) {
        P2Runtime.requireSelection(scope.account, scope.selectionEpoch)
        val raw = P2Runtime.context.getSharedPreferences("p2play_search_native_v1", Context.MODE_PRIVATE)
            .getString("${scope.account}:${scope.group}", "[]").orEmpty()
        // Oversized payloads are ignored instead of parsed.
        (if (raw.length > 60_000) emptyList() else runCatching { searchSuggestionHints(JSONArray(raw), 20) }.getOrDefault(emptyList())).also {
            P2Runtime.requireSelection(scope.account, scope.selectionEpoch)
        }
    }

    @Throws(JSONException::class)
    fun remember(scope: SearchSuggestionScope, hint: SearchSuggestionHint) = synchronized(lock) {
        // Stored hints come first, so an existing hint wins over a new one with the same key, and
        // a full list of 20 drops the new hint.
        val merged = (read(scope) + listOf(hint)).distinctBy { it.key }.take(20)
        P2Runtime.requireSelection(scope.account, scope.selectionEpoch)
        P2Runtime.context.getSharedPreferences("p2play_search_native_v1", Context.MODE_PRIVATE)
            .edit()
            .putString("${scope.account}:${scope.group}", JSONArray(merged.map { it.json() }).toString())
            .apply()
    }
}
