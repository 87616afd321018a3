/*
 * Automatic trial state: either pending, or ready with credentials, an expiry and a duration in
 * minutes.
 */
package com.zennoza.player.painel

sealed class AutomaticTrialResult {
    object Pending : AutomaticTrialResult()

    class Ready(
        val username: String,
        val password: String,
        val expiresAt: String,
        val durationMinutes: Int
    ) : AutomaticTrialResult() {
        /**
         * Keeps the username and password out of logs and string output.
         */
        override fun toString(): String = "AutomaticTrialResult.Ready([protected])"
    }
}
