/*
 * Receives the live guide's content-ready state, stores it in the shared cell, then re-runs the
 * transient guide hook if set.
 */
package com.zennoza.player.painel

import kotlin.jvm.internal.Ref

class LiveGuideContentCallback(
    private val liveGuideContentReady: Ref.BooleanRef,
    private val showTransientLiveGuide: Ref.ObjectRef<(() -> Unit)?>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        liveGuideContentReady.element = value
        showTransientLiveGuide.element?.invoke()
    }
}
