/*
 * Tags a library read with its owner, lane and request number.
 */
package com.zennoza.player.painel

data class ProfileLibraryReadTicket(
    val owner: ProfileLibraryReadOwner,
    val lane: ProfileLibraryReadLane,
    val request: Long
)
