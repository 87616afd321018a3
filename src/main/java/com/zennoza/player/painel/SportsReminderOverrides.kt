/*
 * Stores local reminder on/off toggles per scope and lays them over a remote id set, with local
 * choices winning. Once there are more than maxScopes scopes, the least recently used one is
 * dropped first. A version counter rises on every change.
 */
package com.zennoza.player.painel

/** Keeps local reminder toggles per scope and applies them on top of remote reminder ids. */
internal class SportsReminderOverrides(
    private val maxScopes: Int = 12
) {
    private var version = 0L
    private val scopes = object : LinkedHashMap<String, MutableMap<String, Mutation>>(
        maxScopes, 0.75f, true
    ) {
        override fun removeEldestEntry(
            eldest: MutableMap.MutableEntry<String, MutableMap<String, Mutation>>?
        ): Boolean = size > maxScopes
    }

    init {
        require(maxScopes > 0) { "maxScopes must be positive." }
    }

    @Synchronized
    fun clear() {
        // Clearing also bumps the version, so callers can tell that the state changed.
        version++
        scopes.clear()
    }

    @Synchronized
    fun currentVersion(): Long = version

    @Synchronized
    fun merge(scope: String, remoteIds: Set<String>): Set<String> {
        val merged = remoteIds.toMutableSet()
        // For example, remote ids {a, b} with toggles a=off and c=on merge to {b, c}.
        scopes[scope]?.forEach { (fixtureId, mutation) ->
            if (mutation.enabled) merged += fixtureId else merged -= fixtureId
        }
        return merged
    }

    @Synchronized
    fun record(scope: String, fixtureId: String, enabled: Boolean): Long {
        require(scope.isNotBlank()) { "scope cannot be blank." }
        require(fixtureId.isNotBlank()) { "fixtureId cannot be blank." }
        // The counter is bumped before storing, so each mutation gets a new, strictly increasing
        // version, which is also returned.
        version++
        scopes.getOrPut(scope, ::LinkedHashMap)[fixtureId] = Mutation(version, enabled)
        return version
    }

    data class Mutation(val version: Long, val enabled: Boolean)
}
