/*
 * Holds the claiming owner id, the owner it replaced if any, and flags for starting the service
 * and the stream.
 */
package com.zennoza.player

internal data class TvBusOwnershipClaim(
    val ownerId: Long,
    val replacedOwnerId: Long?,
    val hasPreviousStream: Boolean,
    val requiresStartAck: Boolean,
    val startService: Boolean,
    val startStream: Boolean,
    val broken: Boolean
)
