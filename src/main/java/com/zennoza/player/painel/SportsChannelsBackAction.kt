/*
 * Back row action on the sports quality list: it calls the channel-list renderer held in
 * renderChannels with false, and throws if nothing was stored yet.
 */
package com.zennoza.player.painel

import kotlin.jvm.internal.Ref

internal class SportsChannelsBackAction(
    private val renderChannels: Ref.ObjectRef<((Boolean) -> Unit)?>,
) : () -> Unit {
    override fun invoke() {
        val render = renderChannels.element
            ?: throw UninitializedPropertyAccessException("lateinit property renderChannels has not been initialized")
        render(false)
    }
}
