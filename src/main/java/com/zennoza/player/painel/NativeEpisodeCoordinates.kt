/*
 * Pairs a season number with an episode number to locate one episode.
 */
package com.zennoza.player.painel

data class NativeEpisodeCoordinates(val season: Int, val episode: Int)
