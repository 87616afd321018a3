/*
 * Groups sizing values for a provider logo card: a phone-card flag, insets and divider height in
 * dp, and caption text size in sp.
 */
package com.zennoza.player.painel

internal data class StreamingProviderLogoLayout(
    val phoneCard: Boolean,
    val outerHorizontalInsetDp: Int,
    val outerTopInsetDp: Int,
    val outerBottomInsetDp: Int,
    val imageHorizontalInsetDp: Int,
    val imageVerticalInsetDp: Int,
    val dividerHeightDp: Int,
    val captionTextSizeSp: Float
)
