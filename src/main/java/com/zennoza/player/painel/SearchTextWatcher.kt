/*
 * Turns each edit into a search: it stores the text, marks search active and schedules a search
 * for home.
 */
package com.zennoza.player.painel

import android.text.Editable
import android.text.TextWatcher

internal class SearchTextWatcher(
    private val initializing: BooleanArray,
    private val activity: MainActivity,
    private val session: AppSession,
    private val home: GroupHome,
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // The one-element array is shared with the creator, who can set it to suppress searches.
        if (initializing[0]) return
        // Null text is stored as an empty string.
        activity.searchQuery = s?.toString().orEmpty()
        activity.searchActive = true
        activity.scheduleSearch(session, home)
    }

    override fun afterTextChanged(s: Editable?) = Unit
}
