/*
 * Tracks one shared runtime through the COLD, STARTING, READY and BROKEN phases, along with which
 * caller owns it and whether that owner holds the stream. Callers take an id from claim and start
 * the service through a single outstanding ticket. They report progress with
 * markServiceStartAttempted and initialized, and give ownership back through release, fail,
 * startupFailed or the shutdown methods. A newer claim replaces the older owner, so methods that
 * take an id first check that it is still current.
 */
package com.zennoza.player

internal class TvBusLifecycleOwnership {
    private var phase = TvBusRuntimePhase.COLD
    private var nextOwnerId = 0L
    private var nextServiceStartId = 0L
    private var ownerId: Long? = null
    private var serviceStartTicket: TvBusServiceStartTicket? = null
    /**
     * When set with a live ticket in STARTING, this makes fail mark the runtime BROKEN and makes
     * accountBoundary treat the runtime as active.
     */
    private var serviceStartAttempted = false
    private var streamOwnerId: Long? = null
    /**
     * Stays true after the stream owner is released; only fail on an attempted start, markBroken
     * and an inactive accountBoundary clear it.
     */
    private var streamStartedInProcess = false

    @Synchronized
    fun currentPhase(): TvBusRuntimePhase = phase

    @Synchronized
    fun prewarm(): TvBusWarmupClaim {
        // Warmup may move COLD to STARTING, or join a STARTING phase that has no ticket; it never
        // records an owner.
        val canStart = phase == TvBusRuntimePhase.COLD || phase == TvBusRuntimePhase.STARTING && serviceStartTicket == null
        if (canStart) phase = TvBusRuntimePhase.STARTING
        return TvBusWarmupClaim(
            startService = canStart,
            broken = phase == TvBusRuntimePhase.BROKEN,
        )
    }

    @Synchronized
    fun claim(): TvBusOwnershipClaim {
        val previous = ownerId
        // The outgoing owner and its stream flag are reported because the assignment below
        // replaces ownerId without clearing streamOwnerId.
        val hadStream = streamOwnerId != null
        val id = ++nextOwnerId
        val canStart = phase == TvBusRuntimePhase.COLD || phase == TvBusRuntimePhase.STARTING && serviceStartTicket == null
        // canStart and READY never both hold, so a claim on a READY runtime reports complete and
        // never starts anything.
        val complete = phase == TvBusRuntimePhase.READY
        if (canStart) phase = TvBusRuntimePhase.STARTING
        ownerId = id
        return TvBusOwnershipClaim(
            ownerId = id,
            replacedOwnerId = previous,
            hasPreviousStream = hadStream,
            requiresStartAck = streamStartedInProcess,
            startService = canStart,
            startStream = complete,
            broken = phase == TvBusRuntimePhase.BROKEN,
        )
    }

    @Synchronized
    fun canStartStream(id: Long): Boolean =
        ownerId == id && phase == TvBusRuntimePhase.READY

    @Synchronized
    fun isCurrent(id: Long): Boolean = ownerId == id

    @Synchronized
    fun isStreamOwner(id: Long): Boolean = ownerId == id && streamOwnerId == id

    @Synchronized
    fun claimStreamStart(id: Long): Boolean {
        // Only the current owner of a READY runtime can take the stream, and doing so replaces any
        // earlier streamOwnerId.
        if (ownerId != id || phase != TvBusRuntimePhase.READY) return false
        streamOwnerId = id
        streamStartedInProcess = true
        return true
    }

    @Synchronized
    fun claimServiceStart(id: Long): TvBusServiceStartTicket? {
        // At most one ticket is outstanding, and a new one goes only to the current owner while
        // the phase is COLD or STARTING.
        if (ownerId != id ||
            phase == TvBusRuntimePhase.BROKEN ||
            phase == TvBusRuntimePhase.READY ||
            serviceStartTicket != null
        ) return null
        phase = TvBusRuntimePhase.STARTING
        serviceStartAttempted = false
        return TvBusServiceStartTicket(++nextServiceStartId).also { serviceStartTicket = it }
    }

    @Synchronized
    fun claimWarmServiceStart(): TvBusServiceStartTicket? {
        if (ownerId != null ||
            phase == TvBusRuntimePhase.BROKEN ||
            phase == TvBusRuntimePhase.READY ||
            serviceStartTicket != null
        ) return null
        phase = TvBusRuntimePhase.STARTING
        serviceStartAttempted = false
        return TvBusServiceStartTicket(++nextServiceStartId).also { serviceStartTicket = it }
    }

    @Synchronized
    fun isServiceStartPending(ticket: TvBusServiceStartTicket): Boolean =
        phase == TvBusRuntimePhase.STARTING && serviceStartTicket == ticket

    @Synchronized
    fun markServiceStartAttempted(ticket: TvBusServiceStartTicket): Boolean {
        if (phase != TvBusRuntimePhase.STARTING || serviceStartTicket != ticket) return false
        serviceStartAttempted = true
        return true
    }

    @Synchronized
    fun shouldDeferAccountConfiguration(): Boolean =
        phase == TvBusRuntimePhase.STARTING && serviceStartTicket != null && serviceStartAttempted

    @Synchronized
    fun serviceStartFailed(
        ticket: TvBusServiceStartTicket,
        expectedOwnerId: Long? = null,
    ): TvBusOwnershipRelease? {
        // A stale or already finished ticket is ignored. Otherwise the phase always rolls back to
        // COLD, but ownership is dropped only when expectedOwnerId names the current owner. A null
        // id, or an owner already replaced by a newer claim, returns null.
        if (phase != TvBusRuntimePhase.STARTING || serviceStartTicket != ticket) return null
        serviceStartTicket = null
        serviceStartAttempted = false
        phase = TvBusRuntimePhase.COLD
        if (expectedOwnerId == null || ownerId != expectedOwnerId) return null
        return TvBusOwnershipRelease(
            owned = true,
            stopStream = streamOwnerId != null,
        ).also {
            ownerId = null
            streamOwnerId = null
        }
    }

    @Synchronized
    fun warmupSetupFailed() {
        // Rolls back only a STARTING phase that warmup entered without a ticket and that no owner
        // has claimed since.
        if (ownerId == null && phase == TvBusRuntimePhase.STARTING && serviceStartTicket == null) {
            phase = TvBusRuntimePhase.COLD
        }
    }

    @Synchronized
    fun startupFailed(id: Long): TvBusOwnershipRelease? {
        if (ownerId != id) return null
        val released = TvBusOwnershipRelease(owned = true, stopStream = streamOwnerId != null)
        ownerId = null
        streamOwnerId = null
        // A ticketed start is left for serviceStartFailed or initialized to settle; only a start
        // without a ticket returns to COLD here.
        if (phase == TvBusRuntimePhase.STARTING && serviceStartTicket == null) {
            phase = TvBusRuntimePhase.COLD
            serviceStartAttempted = false
        }
        return released
    }

    @Synchronized
    fun initialized(): Long? {
        // Accepted from STARTING even without a ticket and can be repeated from READY; returns the
        // current owner, which may be null.
        if (phase != TvBusRuntimePhase.STARTING && phase != TvBusRuntimePhase.READY) return null
        serviceStartTicket = null
        serviceStartAttempted = false
        phase = TvBusRuntimePhase.READY
        return ownerId
    }

    @Synchronized
    fun fail(id: Long): TvBusOwnershipRelease? {
        if (ownerId != id) return null
        // The runtime becomes BROKEN only when the owner's start had a ticket and was attempted;
        // otherwise fail acts as a plain release and keeps the phase.
        val broken = phase == TvBusRuntimePhase.STARTING &&
            serviceStartTicket != null &&
            serviceStartAttempted
        val released = release(id)
        if (broken) {
            phase = TvBusRuntimePhase.BROKEN
            serviceStartTicket = null
            serviceStartAttempted = false
            streamStartedInProcess = false
        }
        return released
    }

    @Synchronized
    fun markBroken(): TvBusOwnershipShutdown {
        val active = TvBusOwnershipShutdown(stopStream = false)
        ownerId = null
        streamOwnerId = null
        phase = TvBusRuntimePhase.BROKEN
        serviceStartTicket = null
        serviceStartAttempted = false
        streamStartedInProcess = false
        return active
    }

    @Synchronized
    fun shutdown(): TvBusOwnershipShutdown {
        // Drops both owners but leaves the phase, ticket and streamStartedInProcess unchanged, so
        // a READY runtime stays READY.
        val result = TvBusOwnershipShutdown(stopStream = streamOwnerId != null)
        ownerId = null
        streamOwnerId = null
        return result
    }

    @Synchronized
    fun release(id: Long): TvBusOwnershipRelease {
        // A mismatched id changes nothing, so a replaced owner cannot release the owner that
        // succeeded it.
        if (ownerId != id) return TvBusOwnershipRelease(owned = false, stopStream = false)
        val result = TvBusOwnershipRelease(owned = true, stopStream = streamOwnerId != null)
        ownerId = null
        streamOwnerId = null
        return result
    }

    @Synchronized
    fun accountBoundary(): TvBusOwnershipShutdown {
        // The runtime counts as active once ready or once a service start was actually attempted.
        val active = phase == TvBusRuntimePhase.READY ||
            (phase == TvBusRuntimePhase.STARTING && serviceStartTicket != null && serviceStartAttempted)
        val result = TvBusOwnershipShutdown(
            stopStream = streamOwnerId != null,
            processRestartRequired = active,
        )
        ownerId = null
        streamOwnerId = null
        // A start that was never attempted, with or without a ticket, is rolled back to COLD.
        if (phase == TvBusRuntimePhase.STARTING && !active) {
            phase = TvBusRuntimePhase.COLD
            serviceStartTicket = null
            serviceStartAttempted = false
        }
        if (!active) streamStartedInProcess = false
        return result
    }
}
