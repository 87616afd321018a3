/*
 * What the episode snapshot store keeps per series key: the highest and the currently available
 * episode, when it was seen, and the novelty mark (when, which episode, episode or season) with the
 * native added time.
 */
package com.zennoza.player.painel

internal data class EpisodeSnapshot(
    val highest: NativeEpisodeCoordinates,
    val available: NativeEpisodeCoordinates,
    val observedAt: Long,
    val newAt: Long? = null,
    val newEpisode: NativeEpisodeCoordinates? = null,
    val newKind: EpisodeNovelty = EpisodeNovelty.EPISODE,
    val nativeAddedAtMs: Long? = null,
)
