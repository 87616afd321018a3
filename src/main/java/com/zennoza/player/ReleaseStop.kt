/*
 * Runs the stop plan given at construction through TvBusProcessRuntime on invocation.
 */
package com.zennoza.player

import com.zennoza.player.TvBusProcessRuntime.StopPlan

    internal class ReleaseStop(
        private val plan: StopPlan,
    ) : () -> Unit {

        override fun invoke() {
            TvBusProcessRuntime.executeStop(plan)
        }
    }
