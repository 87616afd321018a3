/*
 * Loads hero trailers for an editorial carousel on the activity's trailer executor and applies
 * them on the UI thread. An accepted batch is cached under key and handed to the hero view.
 * trailerRequest is compared with the activity's current request id before loading and again
 * before applying, so a superseded request does nothing. A first load, as opposed to a refresh,
 * also starts the schedule refresh and passes fetch along so that later refreshes can reuse it.
 */
package com.zennoza.player.painel

import kotlin.jvm.internal.Ref

internal class EditorialCarouselTrailerFetchHandler(
    private val activity: MainActivity,
    private val trailerRequest: Long,
    private val token: String,
    private val home: GroupHome,
    private val items: List<CatalogItem>,
    private val snapshot: CatalogUiSnapshot?,
    private val current: () -> Boolean,
    private val key: String,
    private val hero: MainActivity.EditorialHeroView,
    private val fetch: Ref.ObjectRef<Runnable>
) : (Boolean) -> Unit {
    override operator fun invoke(refresh: Boolean) {
        activity.heroTrailerExecutor.execute(Runnable {
            // Skip the load when a newer trailer request has replaced this one.
            if (trailerRequest != activity.heroTrailerRequestId || Thread.currentThread().isInterrupted) return@Runnable
            val result = try {
                CatalogApiClient().loadHeroTrailers(token, home, items, snapshot)
            } catch (error: Exception) {
                // Catching InterruptedException clears the thread's interrupt flag, so the flag is
                // set again; any failure falls back to a default-constructed result.
                if (error is InterruptedException) Thread.currentThread().interrupt()
                HeroTrailerBatchResult()
            }
            activity.runOnUiThread {
                if (trailerRequest != activity.heroTrailerRequestId || !current()) return@runOnUiThread
                if (result.accepted) {
                    activity.heroTrailerBatches.put(
                        key,
                        result.trailers,
                        System.currentTimeMillis(),
                        !refresh && result.refreshEligible
                    )
                    hero.updateTrailers(result.trailers)
                    if (!refresh) {
                        startEditorialCarouselScheduleRefresh(
                            activity,
                            key,
                            trailerRequest,
                            current,
                            fetch
                        )
                    }
                }
            }
        })
    }
}
