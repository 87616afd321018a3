/*
 * Runs the captured stop plan through the runtime each time it is invoked.
 */
package com.zennoza.player

import com.zennoza.player.TvBusProcessRuntime.StopPlan

    internal class FailOwnerStop(
        private val plan: StopPlan,
    ) : () -> Unit {

        override fun invoke() {
            TvBusProcessRuntime.executeStop(plan)
        }
    }
