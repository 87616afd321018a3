/*
 * Returns true for a label not attached to a window; otherwise sets the label's text to the brand
 * name and returns false.
 */
package com.zennoza.player.painel

import android.widget.TextView

internal class LoadBrandingLabelCheck(private val activity: MainActivity) : (TextView) -> Boolean {
    override fun invoke(label: TextView): Boolean {
        if (!label.isAttachedToWindow) return true
        label.text = activity.brandName
        return false
    }
}
