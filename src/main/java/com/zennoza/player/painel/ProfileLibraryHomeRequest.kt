/*
 * Requests resolution of a list of item keys within one cache scope.
 */
package com.zennoza.player.painel

data class ProfileLibraryHomeRequest(
    val scope: ProfileLibraryHomeCacheScope,
    val itemKeys: List<String>
)
