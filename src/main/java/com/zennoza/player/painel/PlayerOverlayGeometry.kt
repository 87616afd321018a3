/*
 * Dp bounds for the channel list, EPG and favorite action, plus the EPG placement flag.
 */
package com.zennoza.player.painel

data class PlayerOverlayGeometry(
    val channelList: DpBounds,
    val epg: DpBounds,
    val favoriteAction: DpBounds,
    val epgBesideList: Boolean,
)
