/*
 * Holds a header label, its content description and a confirmed flag.
 */
package com.zennoza.player.painel

internal data class RenewalHeaderPresentation(
    val label: String,
    val contentDescription: String,
    val confirmed: Boolean,
)
