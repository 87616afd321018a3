/*
 * Holds a warmup plan and passes it to TvBusProcessRuntime.executeWarmup each time it runs.
 */
package com.zennoza.player

import com.zennoza.player.TvBusProcessRuntime.WarmupPlan

    internal class WarmupAction(
        private val plan: WarmupPlan,
    ) : () -> Unit {

        override fun invoke() {
            TvBusProcessRuntime.executeWarmup(plan)
        }
    }
