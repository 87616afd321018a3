/*
 * Hides the search keyboard, then focuses the search icon.
 */
package com.zennoza.player.painel

import android.widget.ImageButton

internal class SearchIconFocusAction(
    private val activity: MainActivity,
    private val input: MainActivity.SearchEditText,
    private val searchIcon: ImageButton
) : () -> Unit {

    override fun invoke() {
        activity.dismissSearchKeyboard(input)
        // Posting delays the focus request until after the current message finishes.
        searchIcon.post(Runnable { searchIcon.requestFocus() })
    }
}
