/*
 * Runs the stop part of an account boundary plan. The plan is read from a shared reference when
 * the action is invoked, not when it is built, so the reference may be filled later.
 */
package com.zennoza.player

import com.zennoza.player.TvBusProcessRuntime.AccountBoundaryPlan
import kotlin.jvm.internal.Ref

    internal class DetachAccountStop(
        private val boundary: Ref.ObjectRef<AccountBoundaryPlan?>,
    ) : () -> Unit {

        override fun invoke() {
            // The captured boundary is a lateinit local of the enclosing function.
            val plan = boundary.element
                ?: throw UninitializedPropertyAccessException("lateinit property boundary has not been initialized")
            // Only the boundary's stop plan is executed here.
            TvBusProcessRuntime.executeStop(plan.stop)
        }
    }
