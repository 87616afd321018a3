/*
 * Calls the channel list renderer stored in the shared reference with false, and throws if the
 * renderer was never set.
 */
package com.zennoza.player.painel

import kotlin.jvm.internal.Ref

internal class PlayerChannelListRenderAction(
    private val renderChannels: Ref.ObjectRef<((Boolean) -> Unit)?>,
) : () -> Unit {
    override fun invoke() {
        val render = renderChannels.element
            ?: throw UninitializedPropertyAccessException("lateinit property renderChannels has not been initialized")
        render.invoke(false)
    }
}
