/*
 * Pairs a profile library snapshot with whether its favorite sync is pending.
 */
package com.zennoza.player.painel

data class ProfileFavoriteSyncState(
    val library: ProfileLibrary,
    val pending: Boolean
)
