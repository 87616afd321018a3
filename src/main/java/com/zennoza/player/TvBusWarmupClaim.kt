/*
 * Immutable pair of flags: startService and broken.
 */
package com.zennoza.player

internal data class TvBusWarmupClaim(val startService: Boolean, val broken: Boolean)
