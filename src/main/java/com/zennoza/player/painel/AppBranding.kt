/*
 * Pairs the app's display name with an optional logo path.
 */
package com.zennoza.player.painel

data class AppBranding(
    val appName: String,
    val logoPath: String?,
)
