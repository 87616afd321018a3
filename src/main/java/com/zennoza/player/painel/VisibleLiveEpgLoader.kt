/*
 * Loads refreshed live catalog items on a background executor and keeps a short-lived cache of the
 * results. It merges requests for the same id, limits how many loads run at once and how many wait
 * in the queue. A caller gets a cancellable Request from get. drain moves Work from pending to
 * running, the executor calls load, and finish comes back through dispatchUi. finish caches the
 * result, delivers it to every subscriber and drains again. The maps have no locking; they are
 * touched only from get, close and blocks posted through dispatchUi, while executor tasks only
 * read the volatile closed flag.
 */
package com.zennoza.player.painel

import android.os.SystemClock
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException

internal class VisibleLiveEpgLoader(
    private val executor: Executor,
    private val dispatchUi: (() -> Unit) -> Unit,
    private val load: (CatalogItem) -> CatalogItem,
    private val nowMs: () -> Long = SystemClock::elapsedRealtime,
) {
    interface Request {
        fun cancel()
    }

    /**
     * Delivers at most once, because both cancel and deliver clear the callback so later calls do
     * nothing; cancel also runs onCancel a single time so the owning Work can drop this
     * subscriber.
     */
    internal class Subscription(private var callback: ((CatalogItem) -> Unit)?) : Request {
        var onCancel: (() -> Unit)? = null

        override fun cancel() {
            callback = null
            val cleanup = onCancel
            onCancel = null
            cleanup?.invoke()
        }

        val active: Boolean
            get() = callback != null

        fun deliver(item: CatalogItem) {
            val target = callback ?: return
            callback = null
            onCancel = null
            try {
                target(item)
            } catch (e: Exception) {
                // Callback failures must not break delivery to the other subscribers.
            }
        }
    }

    class Work(val item: CatalogItem) {
        val subscribers = mutableListOf<Subscription>()
    }

    data class Cached(val storedAtMs: Long, val item: CatalogItem)

    @Volatile private var closed = false
    /**
     * Access-ordered (third argument true), so reads move an entry to the end and keys.first() in
     * finish is the least recently used entry.
     */
    private val cache = LinkedHashMap<String, Cached>(64, 0.75f, true)
    internal val pending = LinkedHashMap<String, Work>()
    private val running = LinkedHashMap<String, Work>()

    fun get(item: CatalogItem, callback: (CatalogItem) -> Unit): Request {
        val subscription = Subscription(callback)
        // Non-live items, blank ids and a closed loader get an already cancelled request, and
        // their callback is never called.
        if (closed || item.kind != "live" || item.id.isBlank()) {
            subscription.cancel()
            return subscription
        }

        cache[item.id]?.let { cached ->
            val age = nowMs() - cached.storedAtMs
            // A negative age counts as stale; stored at 10_000 with now 69_999 gives age 59_999
            // and is served, while now 70_000 expires it. Hits are still posted through
            // dispatchUi, so the callback never runs inside get.
            if (age in 0 until CACHE_TTL_MS) {
                dispatchUi {
                    if (closed) subscription.cancel() else subscription.deliver(cached.item)
                }
                return subscription
            }
            cache.remove(item.id)
        }

        val work = running[item.id] ?: pending[item.id]
        if (work != null) {
            subscribe(work, subscription)
            return subscription
        }

        // Only new ids count against the queue; with 16 ids pending a 17th distinct id gets a
        // cancelled request, while repeats of queued or running ids joined above.
        if (pending.size >= QUEUE_LIMIT) {
            subscription.cancel()
            return subscription
        }

        val newWork = Work(item)
        pending[item.id] = newWork
        subscribe(newWork, subscription)
        drain()
        return subscription
    }

    fun close() {
        if (closed) return
        closed = true
        // Subscribers are copied before the maps are cleared because cancel runs onCancel, which
        // changes work.subscribers and pending.
        val abandoned = (running.values + pending.values).flatMap { it.subscribers.toList() }
        pending.clear()
        running.clear()
        cache.clear()
        abandoned.forEach { it.cancel() }
    }

    private fun subscribe(work: Work, subscription: Subscription) {
        work.subscribers += subscription
        // Dropping the last subscriber of work that is still pending removes that work so it never
        // loads; running work carries on and still fills the cache.
        subscription.onCancel = {
            work.subscribers.remove(subscription)
            if (work.subscribers.isEmpty() && pending[work.item.id] === work) {
                pending.remove(work.item.id)
            }
        }
    }

    private fun drain() {
        if (closed) return
        while (running.size < CONCURRENCY_LIMIT && pending.isNotEmpty()) {
            val first = pending.entries.first()
            pending.remove(first.key)
            val work = first.value
            // Work whose subscribers all cancelled is dropped without loading.
            if (work.subscribers.none(Subscription::active)) continue

            val id = first.key
            running[id] = work
            try {
                executor.execute {
                    if (closed) return@execute
                    val refreshed = try {
                        load(work.item)
                    } catch (e: Exception) {
                        work.item
                    }.takeIf { it.id == id && it.kind == "live" } ?: work.item
                    dispatchUi { finish(work, refreshed) }
                }
            } catch (e: RejectedExecutionException) {
                // If the executor refuses the task, the work finishes with the unchanged item so
                // it leaves running and drain can move on.
                dispatchUi { finish(work, work.item) }
            }
        }
    }

    private fun finish(work: Work, item: CatalogItem) {
        // Ignores results that arrive after close or for work that is no longer the running entry
        // for its id.
        if (closed || running[work.item.id] !== work) return
        running.remove(work.item.id)
        cache[work.item.id] = Cached(nowMs(), item)
        // Evicts least recently used entries until at most 64 remain.
        while (cache.size > CACHE_LIMIT) cache.remove(cache.keys.first())
        val subscribers = work.subscribers.toList()
        work.subscribers.clear()
        subscribers.forEach { subscription ->
            if (closed) subscription.cancel() else subscription.deliver(item)
        }
        // Fills the running slot freed by this work from the pending queue.
        drain()
    }

    private companion object {
        const val CONCURRENCY_LIMIT = 2
        const val QUEUE_LIMIT = 16
        const val CACHE_LIMIT = 64
        const val CACHE_TTL_MS = 60_000L
    }
}
