/*
 * Builds the live favorites button and holds its click handler, reached through
 * ActionClickListener with code 0. A click first makes sure the profile library is loaded. If it
 * is missing, the click starts loading, shows a toast and stops, so the user must tap again.
 * Otherwise it switches to favorites only, drops any queued or running search, and resets all
 * search state and the live scroll position.
 */
package com.zennoza.player.painel

import android.view.Gravity
import android.view.View
import android.widget.Toast

internal class LiveFavoritesButtonProvider(
    private val activity: MainActivity,
    private val denseLandscape: Boolean,
    private val session: AppSession,
) : () -> View {
    override fun invoke(): View =
        activity.actionButton(liveFavoritesLabel(activity.profileLibrary), true).apply {
            textSize = if (denseLandscape) 11f else 12f
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            setPadding(activity.dp(12), 0, activity.dp(8), 0)
            setOnClickListener(ActionClickListener(session, activity, 0))
        }

    companion object {
        fun onClick(
            activity: MainActivity,
            session: AppSession,
            view: View,
        ) {
            // Only starts loading here; nothing switches to favorites until a later click finds
            // the library present.
            if (activity.profileLibrary == null) {
                activity.loadProfileLibrary(session)
                Toast.makeText(activity, "Sincronizando seus favoritos...", Toast.LENGTH_SHORT)
                    .show()
                return
            }
            activity.resetRecordedChannels()
            activity.favoritesOnly = true
            // Removing the queued task before clearing the reference stops it from running later.
            activity.searchTask?.let { activity.searchHandler.removeCallbacks(it) }
            activity.searchTask = null
            activity.latestSearch.invalidate()
            activity.searchRequestId += 1
            activity.searchActive = false
            activity.searchQuery = ""
            activity.searchResults = emptyList()
            activity.searchLoading = false
            activity.searchError = null
            activity.liveScrollY = 0
            val favorites = activity.initialLiveCategoryPreview(activity.liveFavoriteItems())
            // A null preview means there is no favorite to open, so the selected channel and group
            // list are cleared before returning home.
            if (favorites == null) {
                activity.selectedLiveChannel = null
                activity.livePlaybackGroupItems = emptyList()
                activity.showHome(session)
            } else {
                activity.selectLiveChannel(session, favorites)
            }
        }
    }
}
