/*
 * Pairs a provider's id, display name and caption with a list of integer drawable ids.
 */
package com.zennoza.player.painel

internal data class StreamingProviderLogo(
    val id: String,
    val displayName: String,
    val caption: String,
    val drawableIds: List<Int>
)
