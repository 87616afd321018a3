/*
 * Puts authorizeTile in front of loading a tile. When invoked, it builds a
 * LoadTileInsidePlayerAction from the same tile, category, Ref holders and views, and passes it to
 * authorizeTile as the continuation. Loading therefore happens only if and when authorizeTile
 * calls that action.
 */
package com.zennoza.player.painel

import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.jvm.internal.Ref
import java.util.LinkedHashMap

internal class AuthorizeTileAction(
    private val tile: CatalogTile,
    private val playerHome: Ref.ObjectRef<CatalogNavigationSnapshot?>,
    private val session: AppSession,
    private val panelCache: LinkedHashMap<String, MainActivity.LiveCategoryCacheEntry>,
    private val activity: MainActivity,
    private val renderGeneration: Ref.IntRef,
    private val activeTile: Ref.ObjectRef<CatalogTile?>,
    private val activeFavorites: Ref.BooleanRef,
    private val activeChannels: Ref.ObjectRef<List<CatalogItem>>,
    private val renderChannels: Ref.ObjectRef<((Boolean) -> Unit)?>,
    private val renderCategories: Ref.ObjectRef<(() -> Unit)?>,
    private val heading: TextView,
    private val pinnedNavigation: FrameLayout,
    private val rows: LinearLayout,
    private val globalBack: View,
    private val favoriteAction: View,
    private val panel: LinearLayout,
    private val scroll: ScrollView,
    private val liveCategory: CatalogCategory
) : () -> Unit {
    override fun invoke() {
        // A new load action is built on every call, but it wraps the same holder objects, so
        // whatever state they hold when authorizeTile runs the continuation is what gets used.
        authorizeTile(activity, tile, LoadTileInsidePlayerAction(tile, playerHome, session, panelCache, activity, renderGeneration, activeTile, activeFavorites, activeChannels, renderChannels, renderCategories, heading, pinnedNavigation, rows, globalBack, favoriteAction, panel, scroll, liveCategory))
    }
}
