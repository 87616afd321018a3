/*
 * Identifies a library read's owner by account, profile and selection epoch.
 */
package com.zennoza.player.painel

data class ProfileLibraryReadOwner(
    val account: String,
    val profileId: String,
    val selectionEpoch: Long
)
