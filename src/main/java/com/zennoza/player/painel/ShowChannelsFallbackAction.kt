/*
 * Reruns the shared channel renderer with a scroll reset, exactly as ShowChannelsAction does.
 */
package com.zennoza.player.painel

import kotlin.jvm.internal.Ref

internal class ShowChannelsFallbackAction(private val renderChannels: Ref.ObjectRef<((Boolean) -> Unit)?>) : () -> Unit {
    override fun invoke() { renderChannels.element!!.invoke(true) }
}
