/*
 * Result of a release: whether the caller held ownership and whether the stream should stop.
 */
package com.zennoza.player

internal data class TvBusOwnershipRelease(
    val owned: Boolean,
    val stopStream: Boolean
)
