package com.zennoza.player

/**
 * Holds an optional callback inspection to deliver and a buffered flag.
 */
data class TvBusPreparedRoute(
    val deliver: TvBusCallbackInspection? = null,
    val buffered: Boolean = false,
)
