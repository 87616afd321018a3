/*
 * Caches loader results per credential scope, one ExpiringSingleFlight each, in an access-ordered
 * map guarded by lock. read either calls load directly, clearing the scope's cache before and
 * after, or goes through the scope's flight; refresh clears the scope first, then reads through
 * the flight so the new result can be cached.
 */
package com.zennoza.player.painel

import com.zennoza.player.ExpiringSingleFlight
import java.util.LinkedHashMap

/**
 * Coalesces reads per credential scope.  Entries expire after [PAGE_CACHE_TTL_MS] and
 * only the [MAX_SCOPES] most recently used scopes are kept.  A result that is not
 * [cacheable] is dropped from the cache once it has been loaded.
 */
internal class RenewalReadCoordinator<T>(
    private val clock: () -> Long = { System.nanoTime() / 1_000_000L },
    private val cacheable: (T?) -> Boolean,
) {
    private val lock = Any()
    // Access order: every get or put moves the entry last, so iteration starts at the least
    // recently used scope.
    private val scopes = LinkedHashMap<String, ExpiringSingleFlight<String, T?>>(
        MAX_SCOPES,
        0.75f,
        true,
    )

    fun invalidate() {
        synchronized(lock) {
            scopes.values.forEach { it.clear() }
            scopes.clear()
        }
    }

    fun invalidate(credentialScope: String) {
        synchronized(lock) { scopes.remove(credentialScope)?.clear() }
    }

    private fun scope(credentialScope: String): ExpiringSingleFlight<String, T?> = synchronized(lock) {
        scopes[credentialScope] ?: ExpiringSingleFlight<String, T?>(PAGE_CACHE_TTL_MS, 1, clock).also { flight ->
            scopes[credentialScope] = flight
            // Evict the least recently used scopes.
            while (scopes.size > MAX_SCOPES) {
                // The first entry is the least recently used, and its flight is cleared before it
                // is removed.
                val iterator = scopes.entries.iterator()
                iterator.next().value.clear()
                iterator.remove()
            }
        }
    }

    fun read(
        credentialScope: String,
        bypassCache: Boolean,
        load: () -> T?,
    ): T? {
        if (bypassCache) {
            invalidate(credentialScope)
            return try {
                load()
            } finally {
                // The fresh result goes only to this caller; drop anything cached
                // for this scope while the load ran.
                invalidate(credentialScope)
            }
        }
        // The flight is fetched under lock but get runs outside it, so one scope's slow load never
        // holds the lock.
        val flight = scope(credentialScope)
        return flight.get(credentialScope) {
            load().also { result ->
                if (!cacheable(result)) flight.clear()
            }
        }
    }

    fun refresh(credentialScope: String, load: () -> T?): T? {
        invalidate(credentialScope)
        return read(credentialScope, bypassCache = false, load = load)
    }

    private companion object {
        /**
         * 10 × 60 × 1000 = 600,000 ms, which is ten minutes.
         */
        const val PAGE_CACHE_TTL_MS = 10L * 60L * 1_000L
        const val MAX_SCOPES = 4
    }
}
