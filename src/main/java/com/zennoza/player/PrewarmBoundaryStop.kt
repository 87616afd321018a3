/*
 * When invoked, executes the stop plan held inside the captured account boundary plan.
 */
package com.zennoza.player

import com.zennoza.player.TvBusProcessRuntime.AccountBoundaryPlan

    internal class PrewarmBoundaryStop(
        private val plan: AccountBoundaryPlan,
    ) : () -> Unit {

        override fun invoke() {
            TvBusProcessRuntime.executeStop(plan.stop)
        }
    }
