/*
 * Caches loaded values per key for a fixed time and makes concurrent callers for the same missing
 * key share one load. A caller that finds no live entry either creates a FutureTask and runs it on
 * its own thread, or joins the one already pending. Every caller then stores the result under the
 * lock, and the access-ordered map drops its least recently used entries beyond the limit. clear
 * bumps a generation counter, so loads begun before it are neither shared with later callers nor
 * written back.
 */
package com.zennoza.player

import java.net.SocketTimeoutException
import java.util.LinkedHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

internal class ExpiringSingleFlight<K : Any, V>(
    private val ttlMillis: Long,
    private val maximumEntries: Int,
    private val clock: () -> Long = { System.nanoTime() / 1_000_000L },
) {
    init {
        require(ttlMillis > 0)
        require(maximumEntries > 0)
    }

    data class RequestKey<K>(
        val generation: Long,
        val key: K,
    )

    data class Cached<V>(
        val value: V,
        val expiresAt: Long,
    )

    private val lock = Any()
    private var generation = 0L
    // Access order is true, so both peek and load hits move an entry to the tail and iteration
    // starts at the least recently used one.
    private val values = LinkedHashMap<K, Cached<V>>(16, 0.75f, true)
    // Keying by generation plus key lets a load started after clear run beside one started before
    // it.
    private val pending = LinkedHashMap<RequestKey<K>, FutureTask<V>>()

    fun peek(key: K): V? = synchronized(lock) {
        val cached = values[key] ?: return null
        // An entry whose expiresAt equals now counts as expired here and in load.
        if (cached.expiresAt <= clock()) {
            values.remove(key)
            null
        } else {
            cached.value
        }
    }

    fun get(key: K, loader: () -> V): V = load(key, null, loader)

    fun getWithWaitLimit(key: K, timeoutMillis: Long, loader: () -> V): V {
        require(timeoutMillis > 0)
        return load(key, timeoutMillis, loader)
    }

    // The wait limit only applies to callers joining a load already started by another caller.
    private fun load(key: K, waitLimitMillis: Long?, loader: () -> V): V {
        val task: FutureTask<V>
        val requestKey: RequestKey<K>
        val owner: Boolean
        synchronized(lock) {
            val now = clock()
            values[key]?.takeIf { it.expiresAt > now }?.let { return it.value }
            values.remove(key)
            requestKey = RequestKey(generation, key)
            val active = pending[requestKey]
            if (active == null) {
                task = FutureTask<V> { loader() }
                pending[requestKey] = task
                owner = true
            } else {
                task = active
                owner = false
            }
        }
        return try {
            // The owner runs the loader on its own thread, so its get below returns at once
            // without any wait limit.
            if (owner) task.run()
            (if (!owner && waitLimitMillis != null) {
                task.get(waitLimitMillis, TimeUnit.MILLISECONDS)
            } else {
                task.get()
            }).also { value ->
                synchronized(lock) {
                    // A load started at generation 0 that finishes after clear has moved the
                    // generation to 1 is returned but not cached.
                    if (generation == requestKey.generation) {
                        values[key] = Cached(value, clock() + ttlMillis)
                        // With maximumEntries 2 and a third value stored, the head, which is the
                        // least recently accessed entry, is removed.
                        while (values.size > maximumEntries) {
                            val iterator = values.entries.iterator()
                            if (iterator.hasNext()) {
                                iterator.next()
                                iterator.remove()
                            }
                        }
                    }
                }
            }
        } catch (interrupted: InterruptedException) {
            Thread.currentThread().interrupt()
            throw interrupted
        } catch (failure: ExecutionException) {
            // Unwraps the loader's own exception so every caller sees it rather than the wrapper.
            throw failure.cause ?: failure
        } catch (timeout: TimeoutException) {
            // Only joiners time out; the shared load keeps running for its owner.
            throw SocketTimeoutException("Tempo limite ao aguardar catalogo compartilhado.")
        } finally {
            // A joiner that timed out leaves the unfinished task pending, and the identity check
            // keeps a newer task under the same key from being removed.
            if (task.isDone) synchronized(lock) {
                if (pending[requestKey] === task) pending.remove(requestKey)
            }
        }
    }

    fun clear() = synchronized(lock) {
        generation += 1L
        values.clear()
    }
}
