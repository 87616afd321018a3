/*
 * When invoked, runs only the stop part of the captured account boundary plan.
 */
package com.zennoza.player

import com.zennoza.player.TvBusProcessRuntime.AccountBoundaryPlan

    internal class OpenBoundaryStop(
        private val plan: AccountBoundaryPlan,
    ) : () -> Unit {

        override fun invoke() {
            TvBusProcessRuntime.executeStop(plan.stop)
        }
    }
