/*
 * Executes the stop plan captured at construction each time this action is called.
 */
package com.zennoza.player

import com.zennoza.player.TvBusProcessRuntime.StopPlan

    internal class MarkBrokenStop(
        private val plan: StopPlan,
    ) : () -> Unit {

        override fun invoke() {
            TvBusProcessRuntime.executeStop(plan)
        }
    }
