/*
 * Hides the given fallback view when invoked, removing it from layout.
 */
package com.zennoza.player.painel

import android.view.View

class HideLiveRowFallbackAction(
    private val fallback: View
) : () -> Unit {

    override fun invoke() {
        fallback.visibility = View.GONE
    }
}
