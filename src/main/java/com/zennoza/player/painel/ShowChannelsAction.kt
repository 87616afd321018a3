/*
 * Reruns the shared channel renderer with a scroll reset; the renderer must already be assigned.
 */
package com.zennoza.player.painel

import kotlin.jvm.internal.Ref

internal class ShowChannelsAction(private val renderChannels: Ref.ObjectRef<((Boolean) -> Unit)?>) : () -> Unit {
    override fun invoke() { renderChannels.element!!.invoke(true) }
}
