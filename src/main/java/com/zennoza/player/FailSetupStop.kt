/*
 * Passes its fixed stop plan to TvBusProcessRuntime.executeStop on every invocation.
 */
package com.zennoza.player

import com.zennoza.player.TvBusProcessRuntime.StopPlan

    internal class FailSetupStop(
        private val plan: StopPlan,
    ) : () -> Unit {

        override fun invoke() {
            TvBusProcessRuntime.executeStop(plan)
        }
    }
