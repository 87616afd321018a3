/*
 * Sets the given fallback view to GONE when invoked, freeing its layout space.
 */
package com.zennoza.player.painel

import android.view.View

class HideLiveRowFallbackNestedAction(
    private val fallback: View
) : () -> Unit {

    override fun invoke() {
        fallback.visibility = View.GONE
    }
}
