/*
 * Back action from the sports channel list. With a playback context it redisplays the sports
 * channel groups for that context's title. Without one it calls the stored category renderer.
 */
package com.zennoza.player.painel

import kotlin.jvm.internal.Ref

internal class SportsCategoryBackAction(
    private val sportsContext: MainActivity.SportsPlaybackContext?,
    private val activity: MainActivity,
    private val session: AppSession,
    private val sportsNames: List<String>,
    private val renderCategories: Ref.ObjectRef<(() -> Unit)?>,
) : () -> Unit {
    override fun invoke() {
        val context = sportsContext
        if (context != null) {
            activity.showSportsChannelGroups(session, sportsNames, context.title, context)
        } else {
            // This path throws if renderCategories was never assigned.
            val render = renderCategories.element
                ?: throw UninitializedPropertyAccessException("lateinit property renderCategories has not been initialized")
            render()
        }
    }
}
