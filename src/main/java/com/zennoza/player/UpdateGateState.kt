/*
 * Callers claim the single operation slot with beginCheck or beginDownload, which return false
 * when it is already taken. checked() or operationFinished() release the slot, and awaitExternal()
 * together with returnedFromExternal() bracket a trip to a permission screen or the installer.
 */
package com.zennoza.player

/**
 * Small state machine for the updater: it holds the pending offer, allows one operation at a time
 * and enforces the cooldown between checks.
 */
internal class UpdateGateState(
    private val installedVersion: Int,
    offer: PlayerUpdate? = null,
) {
    enum class Operation { IDLE, CHECKING, DOWNLOADING, PERMISSION, INSTALLER }

    private var lastCheckAt: Long? = null

    /**
     * Example: with version 10 installed, an offer of 12 with minimum 11 is kept and is required;
     * with minimum 5 it is optional; with minimum 13 it is dropped.
     */
    var offer: PlayerUpdate? = offer?.takeIf {
        it.versionCode > installedVersion &&
            it.minimumVersionCode in 0..it.versionCode
    }
        private set

    var operation: Operation = Operation.IDLE
        private set

    val busy: Boolean get() = operation != Operation.IDLE
    val required: Boolean get() = offer?.let { it.minimumVersionCode > installedVersion } ?: false

    /**
     * Returns true when no check has run yet, when 900,000 ms have passed, or when the clock has
     * moved backwards.
     */
    fun checkDue(nowMillis: Long): Boolean =
        lastCheckAt?.let { nowMillis < it || nowMillis - it >= CHECK_INTERVAL_MS } != false

    /** Records the check time and starts a check unless another operation is running. */
    fun beginCheck(nowMillis: Long): Boolean {
        if (busy) return false
        lastCheckAt = nowMillis
        operation = Operation.CHECKING
        return true
    }

    fun checked(offer: PlayerUpdate?) {
        require(operation == Operation.CHECKING)
        require(
            offer == null ||
                (offer.versionCode > installedVersion &&
                    offer.minimumVersionCode in 0..offer.versionCode),
        )
        this.offer = offer
        operation = Operation.IDLE
    }

    fun beginDownload(): Boolean {
        if (busy || offer == null) return false
        operation = Operation.DOWNLOADING
        return true
    }

    /**
     * Requires IDLE, so a download must be closed with operationFinished() first; otherwise the
     * require throws.
     */
    fun awaitExternal(permission: Boolean) {
        require(operation == Operation.IDLE)
        operation = if (permission) Operation.PERMISSION else Operation.INSTALLER
    }

    /**
     * Returns the external step being waited on and resets the state to IDLE, or returns null and
     * changes nothing.
     */
    fun returnedFromExternal(): Operation? =
        operation.takeIf { it == Operation.PERMISSION || it == Operation.INSTALLER }
            ?.also { operation = Operation.IDLE }

    fun operationFinished() {
        operation = Operation.IDLE
    }

    companion object {
        const val CHECK_INTERVAL_MS = 15 * 60_000L
    }
}
