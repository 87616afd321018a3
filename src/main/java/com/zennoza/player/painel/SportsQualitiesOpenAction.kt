/*
 * Opens one sports channel group's quality list by handing the group to the renderer held in
 * renderSportsQualities. It throws if that renderer was not set before the tap.
 */
package com.zennoza.player.painel

import kotlin.jvm.internal.Ref

internal class SportsQualitiesOpenAction(
    private val renderSportsQualities: Ref.ObjectRef<((MainActivity.ChannelVariantGroup) -> Unit)?>,
    private val group: MainActivity.ChannelVariantGroup,
) : () -> Unit {
    override fun invoke() {
        val render = renderSportsQualities.element
            ?: throw UninitializedPropertyAccessException("lateinit property renderSportsQualities has not been initialized")
        render(group)
    }
}
