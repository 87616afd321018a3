/*
 * The first press arms the gate. A later press at or after the armed time and within windowMs
 * confirms and disarms; any other press re-arms.
 */
package com.zennoza.player.painel

/**
 * Confirm root-back only after a second press within the configured window.
 */
class DashboardBackGate(private val windowMs: Long = 2_000L) {
    private var armedAtMs: Long? = null

    init {
        require(windowMs > 0)
    }

    fun press(nowMs: Long): DashboardBackAction {
        val armedAt = armedAtMs
        // With a 2,000 ms window, presses at 1,000 and 3,000 confirm, while 1,000 then 3,001
        // re-arms.
        return if (armedAt != null && nowMs >= armedAt && nowMs - armedAt <= windowMs) {
            armedAtMs = null
            DashboardBackAction.CONFIRM
        } else {
            armedAtMs = nowMs
            DashboardBackAction.ARM
        }
    }

    fun reset() {
        armedAtMs = null
    }
}
