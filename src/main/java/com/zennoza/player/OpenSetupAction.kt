/*
 * Executes a setup plan that is read from a shared reference at call time rather than at
 * construction, so the reference can be filled after the action is created; a reference that is
 * still unset throws.
 */
package com.zennoza.player

import com.zennoza.player.TvBusProcessRuntime.SetupPlan
import kotlin.jvm.internal.Ref

    internal class OpenSetupAction(
        private val setup: Ref.ObjectRef<SetupPlan?>,
    ) : () -> Unit {

        override fun invoke() {
            // The captured setup is a lateinit local of the enclosing function.
            val plan = setup.element
                ?: throw UninitializedPropertyAccessException("lateinit property setup has not been initialized")
            TvBusProcessRuntime.executeSetup(plan)
        }
    }
