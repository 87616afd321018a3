/*
 * Runs catalog searches one at a time on the given executor. submit raises a generation counter
 * and starts a drain loop only if none is running. invalidate and close also raise the counter, so
 * a running action's staleness check turns false. Every field is read and written under lock.
 */
package com.zennoza.player.painel

import java.util.concurrent.Executor

internal class LatestCatalogSearch(
    private val executor: Executor,
) {
    private val lock = Any()
    private var closed = false
    private var generation = 0L
    private var pending: Pair<Long, (() -> Boolean) -> Unit>? = null
    private var running = false

    // Only the newest submitted search is kept; an older pending one is replaced.
    fun submit(action: (() -> Boolean) -> Unit) {
        synchronized(lock) {
            if (closed) return
            val nextGeneration = generation + 1L
            generation = nextGeneration
            pending = Pair(nextGeneration, action)
            // A drain loop that is already running will take this pending job, so no second task
            // is queued.
            if (running) return
            running = true
        }
        executor.execute { drain() }
    }

    fun invalidate() {
        synchronized(lock) {
            generation += 1L
            pending = null
        }
    }

    fun close() {
        synchronized(lock) {
            closed = true
            generation += 1L
            pending = null
        }
    }

    private fun drain() {
        while (true) {
            val job = synchronized(lock) {
                val next = pending
                pending = null
                // Clearing running under the lock means the next submit starts a fresh drain.
                if (next == null || closed) {
                    running = false
                    null
                } else {
                    next
                }
            } ?: return
            try {
                // The callback tells the search whether it is still the latest one.
                job.second {
                    synchronized(lock) { !closed && generation == job.first }
                }
            } catch (e: CatalogSearchSuperseded) {
                // A newer search superseded this one.
            } catch (e: Exception) {
                // Failures of a single search are ignored.
            }
        }
    }
}
