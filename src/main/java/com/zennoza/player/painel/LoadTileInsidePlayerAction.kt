/*
 * Delays loading a catalog tile's channels inside the player panel until the action is invoked. It
 * holds the tile, the live category, the shared Ref holders and the panel views, then passes them
 * all to loadTileInsidePlayer. The holders are Ref objects, so anything the load writes into them
 * is seen by the channel and category renderers that share them.
 */
package com.zennoza.player.painel

import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.jvm.internal.Ref
import java.util.LinkedHashMap

internal class LoadTileInsidePlayerAction(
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
    /**
     * The holders are passed as objects rather than read here, so loadTileInsidePlayer sees their
     * contents at the moment it uses them; the tile goes last in the argument list.
     */
    override fun invoke() {
        loadTileInsidePlayer(playerHome, session, panelCache, activity, renderGeneration, activeTile, activeFavorites, activeChannels, renderChannels, renderCategories, heading, pinnedNavigation, rows, globalBack, favoriteAction, panel, scroll, liveCategory, tile)
    }
}
