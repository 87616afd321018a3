/*
 * Wraps one deferred configuration as a no-argument action that hands it to the runtime for
 * execution when invoked.
 */
package com.zennoza.player

import com.zennoza.player.TvBusProcessRuntime.DeferredConfiguration

    internal class DeferredConfigurationAction(
        private val configuration: DeferredConfiguration,
    ) : () -> Unit {

        override fun invoke() {
            TvBusProcessRuntime.executeDeferredConfiguration(configuration)
        }
    }
