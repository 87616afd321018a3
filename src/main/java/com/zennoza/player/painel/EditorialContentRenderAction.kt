/*
 * Rebuilds the editorial content area from the home held in the shared reference. It first clears
 * the shared hero, rows and previous-row references, so only the scroll layout built here fills
 * them again. The search and preparation bodies leave those references null, which makes the
 * showcase updater fall back to a full render. Whichever body is chosen then replaces everything
 * contentHost held.
 */
package com.zennoza.player.painel

import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import kotlin.jvm.internal.Ref

internal class EditorialContentRenderAction(
    private val displayedHome: Ref.ObjectRef<GroupHome>,
    private val displayedHero: Ref.ObjectRef<MainActivity.EditorialHeroView?>,
    private val displayedRows: Ref.ObjectRef<LinearLayout?>,
    private val previousRows: Ref.ObjectRef<Map<Pair<String, String>, Pair<CatalogRow, View>>?>,
    private val activity: MainActivity,
    private val session: AppSession,
    private val accent: Int,
    private val contentHost: FrameLayout,
) : () -> Unit {
    override fun invoke() {
        val current = displayedHome.element
        displayedHero.element = null
        displayedRows.element = null
        previousRows.element = null
        // Search takes priority over preparation. Both stop the hero carousel because neither
        // shows a hero.
        val body = when {
            activity.searchActive -> {
                activity.cancelCarousel()
                activity.createSearchContent(session, current, accent)
            }

            editorialHomeShowsPreparation(current) -> {
                activity.cancelCarousel()
                activity.createEditorialPreparationView()
            }

            else -> ScrollView(activity).apply {
                isFillViewport = true
                overScrollMode = View.OVER_SCROLL_NEVER
                val layout = LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(0, activity.dp(6), 0, activity.dp(22))
                }
                val metrics = activity.editorialMetrics()
                val heroItems = activity.editorialHeroItems(current)
                // An empty hero list adds no hero, so displayedHero stays null and later updates
                // go through a full render.
                if (heroItems.isNotEmpty()) {
                    // Keeps the shared index inside the list; for example, index 4 with 2 items
                    // becomes 1, and a negative index becomes 0.
                    activity.heroIndex = activity.heroIndex.coerceIn(0, heroItems.lastIndex)
                    val hero = MainActivity.EditorialHeroView(
                        activity,
                        session,
                        metrics,
                        heroItems.size,
                    ).apply {
                        bind(heroItems[activity.heroIndex], activity.heroIndex, session.token)
                    }
                    displayedHero.element = hero
                    layout.addView(
                        hero,
                        activity.linearParams(MATCH_PARENT, WRAP_CONTENT).apply {
                            bottomMargin = activity.dp(if (activity.isCompactLandscape()) 10 else 16)
                        },
                    )
                    // Starts the carousel only after the hero is bound and added to the layout.
                    activity.startEditorialCarousel(current, heroItems, hero, session.token)
                }
                val rowsContainer = LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                }
                // Publishing the container before filling it lets the showcase updater refresh
                // this same container later.
                displayedRows.element = rowsContainer
                // previousRows was nulled above, so this call starts with no earlier row map.
                MainActivity.updateEditorialRows(
                    activity, session, previousRows, accent, rowsContainer, current,
                )
                layout.addView(
                    rowsContainer,
                    activity.linearParams(MATCH_PARENT, WRAP_CONTENT),
                )
                addView(layout, ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            }
        }
        // The old body is removed only after the new one is fully built.
        contentHost.removeAllViews()
        contentHost.addView(
            body,
            FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT),
        )
    }
}
