/*
 * Pairs a channel's content id with its display name.
 */
package com.zennoza.player.painel

internal data class SupportChannel(val contentId: String, val name: String)
