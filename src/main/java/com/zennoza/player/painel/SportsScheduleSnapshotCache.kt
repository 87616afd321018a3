/*
 * Keeps a bounded cache of sports fixture lists keyed by account, profile, date and sport, and
 * merges concurrent loads for the same key into one. get labels an entry fresh or stale by its age
 * and drops it once both windows have passed. loadFresh returns a fresh hit, or else runs or joins
 * a single FutureTask per generation and key. It caches the result only if clear or removeAccount
 * has not bumped the generation in the meantime. Maps and generation are guarded by the instance
 * monitor, but the loader runs outside it.
 */
package com.zennoza.player.painel

import java.util.Locale
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask

internal class SportsScheduleSnapshotCache(
    private val maxEntries: Int = 12,
    private val freshTtlMs: Long = 2L * 60L * 1000L,
    private val staleTtlMs: Long = 15L * 60L * 1000L,
    private val nowMs: () -> Long = System::currentTimeMillis,
) {
    init {
        require(maxEntries > 0) { "maxEntries must be positive." }
        require(freshTtlMs > 0L) { "freshTtlMs must be positive." }
        require(staleTtlMs >= 0L) { "staleTtlMs cannot be negative." }
        // Ensures that freshTtlMs + staleTtlMs in get cannot overflow.
        require(freshTtlMs <= Long.MAX_VALUE - staleTtlMs) {
            "Snapshot TTL is too large."
        }
    }

    data class Key(
        val accountKey: String,
        val profileId: String,
        val date: String,
        val sport: String,
    ) {
        init {
            require(accountKey.isNotBlank()) { "accountKey cannot be blank." }
            require(profileId.isNotBlank()) { "profileId cannot be blank." }
            require(DATE.matches(date)) { "date must use YYYY-MM-DD." }
            require(sport.isNotBlank()) { "sport cannot be blank." }
        }

        companion object {
            /**
             * Checks only the shape of the date, so day 31 passes for any month.
             */
            private val DATE = Regex("\\d{4}-(?:0[1-9]|1[0-2])-(?:0[1-9]|[12]\\d|3[01])")

            // Trims every part and lower-cases the sport so equal requests share a key.
            fun of(
                accountKey: String,
                profileId: String,
                date: String,
                sport: String,
            ): Key =
                Key(
                    accountKey.trim(),
                    profileId.trim(),
                    date.trim(),
                    sport.trim().lowercase(Locale.ROOT),
                )
        }
    }

    enum class Freshness {
        FRESH,
        STALE,
    }

    data class Snapshot(
        val fixtures: List<SportsFixture>,
        val storedAtMs: Long,
        val freshness: Freshness,
    )

    /**
     * Internal form of an entry; the freshness label is computed on each read instead of being
     * stored.
     */
    data class Stored(
        val fixtures: List<SportsFixture>,
        val storedAtMs: Long,
    )

    /**
     * Ties a pending load to the generation it began in, so a load started after clear never joins
     * one started before it.
     */
    data class RequestKey(
        val generation: Long,
        val key: Key,
    )

    // Bumped on clear/removeAccount so results of loads started earlier are not cached.
    private var generation: Long = 0L

    // Access-ordered map that evicts the least recently used entry beyond maxEntries.
    private val entries =
        object : LinkedHashMap<Key, Stored>(
            maxEntries,
            0.75f,
            true,
        ) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Key, Stored>?): Boolean =
                size > maxEntries
        }
    private val pending = LinkedHashMap<RequestKey, FutureTask<List<SportsFixture>>>()

    @Synchronized
    fun get(key: Key): Snapshot? {
        val stored = entries[key] ?: return null
        // A clock that moves backwards counts as age zero. With the defaults, an age of 5 minutes
        // gives STALE, while 18 minutes exceeds 2 + 15 and removes the entry.
        val age = (nowMs() - stored.storedAtMs).coerceAtLeast(0L)
        if (age <= freshTtlMs) {
            return snapshot(stored, Freshness.FRESH)
        }
        return if (age <= freshTtlMs + staleTtlMs) {
            snapshot(stored, Freshness.STALE)
        } else {
            entries.remove(key)
            null
        }
    }

    @Synchronized
    fun put(key: Key, fixtures: List<SportsFixture>): Snapshot {
        val stored = Stored(fixtures.toList(), nowMs())
        entries[key] = stored
        return snapshot(stored, Freshness.FRESH)
    }

    fun loadFresh(
        key: Key,
        loader: () -> List<SportsFixture>,
    ): Snapshot {
        val request: FutureTask<List<SportsFixture>>
        val requestKey: RequestKey
        val ownsRequest: Boolean
        synchronized(this) {
            get(key)?.takeIf { it.freshness == Freshness.FRESH }?.let { return it }
            requestKey = RequestKey(generation, key)
            val existing = pending[requestKey]
            ownsRequest = existing == null
            // The first caller creates the task, and later callers with the same RequestKey block
            // on get for the same result.
            request = existing ?: FutureTask(ResultCallable(loader, 1) as java.util.concurrent.Callable<List<SportsFixture>>)
            if (ownsRequest) {
                pending[requestKey] = request
            }
        }
        return try {
            // The owner runs the loader on its own thread outside the lock, so calls for other
            // keys are not held up.
            if (ownsRequest) request.run()
            val fixtures = request.get()
            synchronized(this) {
                // If the generation moved while loading, the caller still gets the fixtures but
                // nothing is cached.
                if (generation == requestKey.generation) return put(key, fixtures)
            }
            Snapshot(fixtures.toList(), nowMs(), Freshness.FRESH)
        } catch (failure: InterruptedException) {
            Thread.currentThread().interrupt()
            throw failure
        } catch (failure: ExecutionException) {
            // Unwraps the loader's own exception; checked exceptions are rewrapped as
            // RuntimeException.
            val cause = failure.cause ?: failure
            throw when (cause) {
                is RuntimeException -> cause
                is Error -> cause
                else -> RuntimeException(cause)
            }
        } finally {
            if (request.isDone) {
                synchronized(this) {
                    // Compares by identity so the task is removed only if it is still this exact
                    // one, not a later task stored under the same key.
                    if (pending[requestKey] === request) {
                        pending.remove(requestKey)
                    }
                }
            }
        }
    }

    @Synchronized
    fun clear() {
        // Makes any load already in flight skip caching its result.
        generation += 1L
        entries.clear()
        pending.clear()
    }

    @Synchronized
    fun removeAccount(accountKey: String) {
        generation += 1L
        entries.keys.removeAll { it.accountKey == accountKey }
        // Dropping pending tasks makes later callers start a new load rather than join an older
        // one.
        pending.keys.removeAll { it.key.accountKey == accountKey }
    }

    @Synchronized
    fun size(): Int = entries.size

    private fun snapshot(
        stored: Stored,
        freshness: Freshness,
    ): Snapshot =
        Snapshot(
            fixtures = stored.fixtures.toList(),
            storedAtMs = stored.storedAtMs,
            freshness = freshness,
        )

    companion object {
        /** ResultCallable's load: [loader]'s fixtures, copied. */
        @JvmStatic
        fun loadFixtures(loader: () -> List<SportsFixture>): List<SportsFixture> = loader().toList()
    }
}
