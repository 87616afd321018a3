/*
 * Holds the gathered channels plus an optional failure message, which defaults to null.
 */
package com.zennoza.player.painel

internal data class SupportChannelCollection(val channels: List<SupportChannel>, val failure: String? = null)
