/*
 * Executes the stop plan it was built with through TvBusProcessRuntime.executeStop whenever it is
 * invoked.
 */
package com.zennoza.player

import com.zennoza.player.TvBusProcessRuntime.StopPlan

    internal class FailServiceStartStop(
        private val plan: StopPlan,
    ) : () -> Unit {

        override fun invoke() {
            TvBusProcessRuntime.executeStop(plan)
        }
    }
