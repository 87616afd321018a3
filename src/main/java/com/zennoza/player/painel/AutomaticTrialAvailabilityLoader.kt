/*
 * Reads trial availability on an executor while the screen is in the foreground, reports each
 * result on the UI thread through onChanged, and retries unavailable results with growing delays.
 * resume starts a round, pause stops it, checkForOpen asks for one fresh check that also goes to a
 * one-shot callback, and close ends everything for good. A generation counter marks which results
 * are still current, and the running flag keeps at most one read in flight.
 */
package com.zennoza.player.painel

import java.util.concurrent.Executor

class AutomaticTrialAvailabilityLoader(
    private val executor: Executor,
    private val dispatchUi: (Runnable) -> Unit,
    private val postDelayed: (Runnable, Long) -> Unit,
    private val removeCallbacks: (Runnable) -> Unit,
    private val readAvailability: () -> AutomaticTrialEntryAvailability?,
    private val onChanged: (AutomaticTrialEntryAvailability?) -> Unit,
) {
    // Bumped on every state change so results of older requests are ignored.
    @Volatile private var generation = 0L
    @Volatile private var closed = false
    @Volatile private var foreground = false
    /**
     * These fields are not volatile. They are touched only from the public methods and from
     * callbacks sent through dispatchUi and postDelayed, never from the executor.
     */
    private var running = false
    private var attempts = 0
    private var retry: Runnable? = null
    private var openResult: ((AutomaticTrialEntryAvailability?) -> Unit)? = null

    fun resume() {
        if (closed || foreground) return
        foreground = true
        generation++
        attempts = 0
        // Clears any earlier result so that listeners show nothing until the new read finishes.
        onChanged(null)
        request()
    }

    fun pause() {
        if (!foreground) return
        foreground = false
        generation++
        cancelRetry()
        openResult = null
    }

    fun checkForOpen(onResult: (AutomaticTrialEntryAvailability?) -> Unit) {
        // If a read is already in flight, request returns early, and that read's result is handed
        // to onResult.
        if (closed || !foreground || openResult != null) return
        cancelRetry()
        attempts = 0
        openResult = onResult
        request()
    }

    fun close() {
        if (closed) return
        pause()
        closed = true
        generation++
        cancelRetry()
        openResult = null
    }

    private fun request() {
        if (closed || !foreground || running) return
        cancelRetry()
        running = true
        attempts++
        val requestGeneration = generation
        executor.execute(TrialAvailabilityRunnable(this, requestGeneration, 1))
    }

    private fun finishRequest(
        requestGeneration: Long,
        value: AutomaticTrialEntryAvailability?,
    ) {
        running = false
        if (closed || !foreground) return
        // The state changed while this read ran, so its value is dropped and a fresh read starts.
        // running was cleared first so that request is not blocked.
        if (requestGeneration != generation) {
            request()
            return
        }
        val available = value?.takeIf { it.availability.available }
        val onResult = openResult
        openResult = null
        onChanged(available)
        // Checked again because onChanged may have called pause or close.
        if (!closed && foreground && requestGeneration == generation) {
            onResult?.invoke(available)
        }
        if (available == null && !closed && foreground && requestGeneration == generation) {
            scheduleRetry()
        }
    }

    private fun scheduleRetry() {
        // attempts counts reads since the last reset. After the 1st, 2nd and 3rd unavailable read,
        // the next read waits 2, 5 and 15 seconds; after the 4th, no retry is scheduled.
        val delay = RETRY_DELAYS_MS.getOrNull(attempts - 1) ?: return
        val requestGeneration = generation
        val retry = TrialAvailabilityRunnable(this, requestGeneration, 0)
        this.retry = retry
        postDelayed(retry, delay)
    }

    private fun cancelRetry() {
        retry?.let(removeCallbacks)
        retry = null
    }

    companion object {
        // Delay before each retry after an unavailable result, indexed by attempt.
        private val RETRY_DELAYS_MS = listOf(2_000L, 5_000L, 15_000L)

        /** A scheduled retry: reads again only if nothing changed since it was scheduled. */
        @JvmStatic
        fun runScheduledRetry(loader: AutomaticTrialAvailabilityLoader, requestGeneration: Long) = with(loader) {
            retry = null
            if (!closed && foreground && requestGeneration == generation) request()
        }

        /** The executor's part of a read: reads while still current, then finishes on the UI thread. */
        @JvmStatic
        fun readAvailabilityAndDispatch(loader: AutomaticTrialAvailabilityLoader, requestGeneration: Long) = with(loader) {
            val availability = if (!closed && foreground && requestGeneration == generation) {
                runCatching { readAvailability() }.getOrNull()
            } else {
                null
            }
            dispatchUi { finishRequest(requestGeneration, availability) }
        }
    }
}
