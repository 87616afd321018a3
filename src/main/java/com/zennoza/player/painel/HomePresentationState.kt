/*
 * Pairs a scope with saved scroll offsets keyed by string, plus focus and hero-item identifiers.
 */
package com.zennoza.player.painel

data class HomePresentationState(
    val scope: HomePresentationScope,
    val scrolls: Map<String, HomeScrollPosition>,
    val focusIdentity: String?,
    val focusRow: String?,
    val heroItem: String?,
)
