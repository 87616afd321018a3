/*
 * Shutdown outcome, where initialization is kept and a process restart is required only when the
 * flags are set.
 */
package com.zennoza.player

internal data class TvBusOwnershipShutdown(
    val stopStream: Boolean,
    val preserveInitialization: Boolean = false,
    val processRestartRequired: Boolean = false
)
