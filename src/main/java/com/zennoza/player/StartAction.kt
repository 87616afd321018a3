/*
 * Hands the captured start plan to TvBusProcessRuntime.executeStart whenever the action is
 * invoked.
 */
package com.zennoza.player

import com.zennoza.player.TvBusProcessRuntime.StartPlan

    internal class StartAction(
        private val plan: StartPlan,
    ) : () -> Unit {

        override fun invoke() {
            TvBusProcessRuntime.executeStart(plan)
        }
    }
