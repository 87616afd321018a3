/*
 * Holds the id that identifies one service start.
 */
package com.zennoza.player

internal data class TvBusServiceStartTicket(val id: Long)
