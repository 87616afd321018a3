/*
 * Hides the fallback text when invoked; a view that is GONE takes no layout space.
 */
package com.zennoza.player.painel

import android.view.View
import android.widget.TextView

internal class ChannelGroupArtworkHideAction(private val logoFallback: TextView) : () -> Unit {
    override fun invoke() {
        logoFallback.visibility = View.GONE
    }
}
