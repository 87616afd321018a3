/*
 * Holds the display text for an update offer, with its version and individual note items.
 */
package com.zennoza.player

internal data class UpdateOfferPresentation(
    val heading: String,
    val summary: String,
    val versionAndSize: String,
    val notes: String,
    val version: String,
    val noteItems: List<String>,
)
