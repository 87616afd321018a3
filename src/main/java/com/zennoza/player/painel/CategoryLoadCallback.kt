/*
 * Applies a loaded home to the activity on the UI thread. It first drops stale requests and defers
 * to a policy refresh when the snapshot calls for one. Otherwise it stores the snapshot, caches
 * editorial homes and sets the accent. When another screen is up and z is false, it only remembers
 * the home. Otherwise it updates loading, error and continue-watching state and shows or
 * republishes the home. It then reloads the profile library and continue-watching. When z is true
 * it also schedules a policy refresh.
 */
package com.zennoza.player.painel

import android.os.SystemClock
import java.util.concurrent.atomic.AtomicBoolean
import com.zennoza.player.painel.CatalogNavigationRefreshKt.catalogHomeSnapshotAction

internal class CategoryLoadCallback(
    private val activity: MainActivity,
    private val client: CatalogApiClient,
    private val session: AppSession,
    private val requestedProfileId: String?,
    private val category: CatalogCategory,
    private val cachedHome: GroupHome?,
    private val selection: CatalogHomeRequestSelection,
    private val refreshScheduled: AtomicBoolean,
    private val navigationSelection: CatalogNavigationRefreshSelection,
) : (CatalogUiResult<GroupHome>, Boolean) -> Unit {
    override fun invoke(loadedHome: CatalogUiResult<GroupHome>, z: Boolean) {
            val value = loadedHome.value
            val snapshot = loadedHome.snapshot
            activity.runOnUiThread {
                // Requests that are no longer the current category selection are ignored.
                if (!selectCategoryRequestCurrent(selection, activity, session)) return@runOnUiThread
                // A snapshot needing a policy refresh is not applied. Only the refresh is
                // scheduled.
                if (catalogHomeSnapshotAction(client.uiSnapshotMatches(session.token, snapshot)) == CatalogHomeSnapshotAction.REFRESH_POLICY) {
                    selectCategorySchedulePolicyRefresh(
                        refreshScheduled, activity, session, navigationSelection,
                        activity.currentHome == null, true,
                    )
                    return@runOnUiThread
                }
                // When z is false, the same home is already current and continue-watching is not
                // deferred, there is nothing new to show.
                if (!z && activity.currentHome == value && !activity.continueWatchingDeferred) return@runOnUiThread
                // This must be read before the snapshot is overwritten on the next line, or it
                // would always be false.
                val snapshotChanged = activity.catalogUiSnapshot != snapshot
                activity.catalogUiSnapshot = snapshot
                if (!value.previewPending && activity.isEditorialHome(value)) {
                    // Only settled (non-preview) editorial homes are cached, keyed by snapshot and
                    // profile. A null requestedProfileId throws IllegalStateException here. The
                    // time stored is elapsed realtime, not wall-clock time.
                    activity.editorialHomeCache.put(snapshot, requestedProfileId ?: error("Required value was null."), value, SystemClock.elapsedRealtime())
                }
                // The accent changes even when the home is only remembered below.
                MainActivity.Colors.useAccent(category.appearance.accentColor)
                // While something else is on screen, only remember the new home
                if (!z && (activity.currentTile != null || activity.player != null || activity.searchActive || activity.selectedVodItem != null || activity.selectedSeriesItem != null)) {
                    activity.currentHome = value; return@runOnUiThread
                }
                activity.liveMode = activity.isLiveCategory(category) || activity.isLiveHome(value)
                activity.catalogLoading = false
                // A home with no hero and no categories shows an empty-showcase message instead of
                // an error-free blank screen.
                activity.catalogError = if (value.hero.isEmpty() && value.categories.isEmpty()) "Esta vitrine ainda nao possui conteudo." else null
                // A new snapshot or deferred continue-watching resets the policy and clears the
                // remembered profile id.
                if (snapshotChanged || activity.continueWatchingDeferred) {
                    activity.continueWatchingPolicy.catalogReady()
                    activity.continueWatchingProfileId = null
                }
                // Parsed as (z && cachedHome == null) || snapshotChanged. For example, z true, a
                // cached home and an unchanged snapshot republish the presentation instead of
                // rebuilding it.
                if (z && cachedHome == null || snapshotChanged) {
                    activity.currentHome = value; activity.showHome(session)
                } else activity.publishHomePresentation(session, value)
                activity.resolveHomeProfileLibrary(session)
                activity.loadContinueWatching(session)
                // Uses the scheduler's default arguments, unlike the call above.
                if (z) {
                    selectCategorySchedulePolicyRefresh(
                        refreshScheduled, activity, session, navigationSelection,
                    )
                }
            }
    }
}
