/*
 * Returns true only while TvBusProcessRuntime reports the captured generation and account as
 * current, and checks again on every call.
 */
package com.zennoza.player

    internal class ConfigureNativeDnsCheck(
        private val expectedGeneration: Long,
        private val expectedAccount: String,
    ) : () -> Boolean {

        override fun invoke(): Boolean =
            TvBusProcessRuntime.isCurrentAccount(
                expectedGeneration,
                expectedAccount,
            )
    }
