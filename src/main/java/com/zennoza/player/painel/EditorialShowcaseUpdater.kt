/*
 * Applies a newly arrived home for the same group to an editorial screen already on display. It
 * returns false without changes when that is not possible. It merges the incoming home into a
 * stable one and publishes it both in the shared reference and on the activity. It then either
 * triggers a full render, or rebinds the hero carousel only when its items or trailer readiness
 * changed, and finally refreshes the rows in place.
 */
package com.zennoza.player.painel

import android.view.View
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

internal class EditorialShowcaseUpdater(
    private val root: LinearLayout,
    private val activity: MainActivity,
    private val displayedHome: Ref.ObjectRef<GroupHome>,
    private val displayedHero: Ref.ObjectRef<MainActivity.EditorialHeroView?>,
    private val displayedRows: Ref.ObjectRef<LinearLayout?>,
    private val renderContent: () -> Unit,
    private val session: AppSession,
    private val previousRows: Ref.ObjectRef<Map<Pair<String, String>, Pair<CatalogRow, View>>?>,
    private val accent: Int,
) : (GroupHome) -> Boolean {
    override fun invoke(incoming: GroupHome): Boolean {
        if (!root.isAttachedToWindow || activity.searchActive) return false
        val current = displayedHome.element
        if (incoming.groupId != current.groupId) return false
        val stable = stableEditorialHome(current, incoming)
        displayedHome.element = stable
        activity.currentHome = stable
        val hero = displayedHero.element
        val rowsContainer = displayedRows.element
        // Without a displayed hero and rows container there is nothing to update in place, so the
        // whole content is rebuilt.
        if (hero == null || rowsContainer == null) {
            renderContent.invoke()
            return true
        }
        val items = activity.editorialHeroItems(stable)
        if (items.isEmpty()) {
            renderContent.invoke()
            return true
        }
        if (items != activity.editorialHeroItems(current) ||
            stable.heroTrailerSelectionReady != current.heroTrailerSelectionReady
        ) {
            // Clamps the index in case the new list is shorter; for example, index 5 with 3 items
            // becomes 2.
            activity.heroIndex = activity.heroIndex.coerceIn(0, items.lastIndex)
            hero.bind(items[activity.heroIndex], activity.heroIndex, session.token)
            activity.startEditorialCarousel(stable, items, hero, session.token, true)
        }
        MainActivity.updateEditorialRows(
            activity, session, previousRows, accent, rowsContainer, stable,
        )
        return true
    }
}
