/*
 * Rations artwork requests for visible targets. next issues at most one outstanding batch of up to
 * four targets, finish clears it, and isCurrent checks that a batch is still the live one. Limits
 * apply per visit and snapshot (three batches and a 25_000 deadline), per hourly window (24
 * requests) and per target (a 60_000 cooldown). cancel drops the current visit and any pending
 * batch.
 */
package com.zennoza.player.painel

internal class VisibleArtworkBudget(private val now: () -> Long) {
    private var visit = -1L
    private var snapshot = ""
    private var deadline = 0L
    private var batches = 0
    private var serial = 0L
    private var pending: Long? = null
    private var stopped = false
    private var pauseUntil = 0L
    private var hourStarted = now()
    private var hourRequests = 0
    private val attempted = mutableSetOf<String>()
    private val cooldowns = linkedMapOf<String, Long>()

    @Synchronized
    fun next(visit: Long, candidates: List<VisibleArtworkTarget>): VisibleArtworkBatch? {
        val head = candidates.firstOrNull() ?: return null
        val moment = now()
        // A new visit or snapshot restarts the per-visit limits and forgets attempts, but keeps
        // cooldowns, the hourly count and any pause.
        if (visit != this.visit || head.snapshot != snapshot) {
            this.visit = visit
            snapshot = head.snapshot
            deadline = moment + 25_000
            batches = 0
            pending = null
            stopped = false
            attempted.clear()
        }
        if (moment - hourStarted >= 3_600_000) {
            hourStarted = moment
            hourRequests = 0
        }
        if (pending != null || stopped || batches >= 3 || moment >= deadline || moment < pauseUntil || hourRequests >= 24) return null
        cooldowns.entries.removeAll { it.value <= moment }
        val window = candidates.distinctBy { it.identity }
        // The batch takes the group of the first eligible target, then up to four eligible targets
        // of that same group in candidate order.
        val group = window
            .firstOrNull { it.snapshot == snapshot && it.identity !in attempted && it.identity !in cooldowns }
            ?.group ?: return null
        val targets = window
            .filter { it.snapshot == snapshot && it.identity !in attempted && it.identity !in cooldowns && it.group == group }
            .take(4)
        targets.forEach {
            attempted += it.identity
            cooldowns[it.identity] = moment + 60_000
        }
        // Evicts the oldest-inserted cooldowns beyond 256.
        while (cooldowns.size > 256) cooldowns.remove(cooldowns.keys.first())
        batches += 1
        hourRequests += 1
        serial += 1
        pending = serial
        return VisibleArtworkBatch(serial, this.visit, snapshot, targets)
    }

    @Synchronized
    fun cancel() {
        visit = -1L
        snapshot = ""
        pending = null
        stopped = true
    }

    @Synchronized
    fun finish(batch: VisibleArtworkBatch, code: Int? = null) {
        // Stale batches are ignored. A non-null code stops this visit and pauses all issuing for
        // 3_600_000 on 401 or 429, otherwise for 60_000.
        if (batch.visit != visit || batch.snapshot != snapshot || batch.serial != pending) return
        pending = null
        if (code != null) {
            stopped = true
            pauseUntil = now() + if (code == 401 || code == 429) 3_600_000 else 60_000
        }
    }

    @Synchronized
    fun isCurrent(batch: VisibleArtworkBatch): Boolean =
        batch.visit == visit && batch.snapshot == snapshot && batch.serial == pending && now() < deadline
}
