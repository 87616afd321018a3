/*
 * Decides whether a channel name matches any query, either by having the same group key or by
 * containing a query's normalized search text. Each instance caches its answers per name, and
 * computed identities sit in a size-limited cache shared by all instances.
 */
package com.zennoza.player.painel

/** Reuses canonical keys and reduces query matching to group and substring checks. */
internal class SportsNativeCandidateMatcher(queries: List<String>) {
    private val needles = queries.map(::normalizedChannelSearch)
    private val groups = queries.map(SportsChannelPolicy::groupKey).toSet()
    private val decisions = HashMap<String, Boolean>()

    fun matches(name: String): Boolean = decisions.getOrPut(name) {
        // Very long names are not cached in the shared identity cache.
        val channelIdentity = if (name.length > 256) {
            identity(name)
        } else {
            // The lock is needed because the map is shared, and even a lookup reorders an
            // access-ordered map.
            synchronized(identities) {
                identities.getOrPut(name) { identity(name) }
            }
        }
        channelIdentity.first in groups ||
            needles.any { it in channelIdentity.second }
    }

    companion object {
        /**
         * Access order plus removeEldestEntry keep at most 4096 names, dropping the least recently
         * used name on each insert.
         */
        private val identities = object : LinkedHashMap<String, Pair<String, String>>(128, 0.75f, true) {
            override fun removeEldestEntry(
                eldest: MutableMap.MutableEntry<String, Pair<String, String>>?
            ): Boolean = size > 4096
        }

        /** Returns the group key and the search key of a channel name. */
        private fun identity(name: String): Pair<String, String> {
            val decoded = normalizeLiveChannelTitle(name)
            return Pair(
                SportsChannelPolicy.groupKey(decoded),
                normalizedChannelSearch(decoded)
            )
        }
    }
}
