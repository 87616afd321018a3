/*
 * On each call, reports whether TvBusProcessRuntime still treats the captured generation and
 * account as current.
 */
package com.zennoza.player

    internal class NativeDnsAccountCheck(
        private val expectedGeneration: Long,
        private val expectedAccount: String,
    ) : () -> Boolean {

        override fun invoke(): Boolean =
            TvBusProcessRuntime.isCurrentAccount(
                expectedGeneration,
                expectedAccount,
            )
    }
