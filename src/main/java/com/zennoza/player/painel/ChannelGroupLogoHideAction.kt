/*
 * A callback that hides the logo fallback text by setting it to GONE.
 */
package com.zennoza.player.painel

import android.view.View
import android.widget.TextView

internal class ChannelGroupLogoHideAction(private val logoFallback: TextView) : () -> Unit {
    override fun invoke() {
        logoFallback.visibility = View.GONE
    }
}
