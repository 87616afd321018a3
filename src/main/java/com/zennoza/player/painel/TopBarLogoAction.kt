/*
 * Applies a loaded logo to a top bar tab. Either the logo image shows alone with the text cleared,
 * or the drawable sits left of the text.
 */
package com.zennoza.player.painel

import android.view.View
import android.widget.ImageView
import android.widget.TextView

internal class TopBarLogoAction(
    private val logoImage: ImageView,
    private val logoOnly: Boolean,
    private val tab: TextView,
    private val activity: MainActivity,
    private val logoSize: MenuLogoSize
) : () -> Unit {

    override fun invoke() {
        // Does nothing until the image view holds a drawable.
        val drawable = logoImage.drawable ?: return
        if (logoOnly) {
            tab.text = ""
            logoImage.visibility = View.VISIBLE
        } else {
            // setCompoundDrawables uses the drawable's bounds, so the size is set explicitly from
            // logoSize.
            drawable.setBounds(0, 0, activity.dp(logoSize.widthDp), activity.dp(logoSize.heightDp))
            tab.setCompoundDrawables(drawable, null, null, null)
            tab.compoundDrawablePadding = activity.dp(6)
        }
    }
}
