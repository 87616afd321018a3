/*
 * Defers MainActivity.renderCategory by holding its twenty arguments and handing them over in
 * constructor order when run. The views, the map and the reference holders are kept by reference,
 * not copied, so any change they undergo between construction and run is what renderCategory sees.
 */
package com.zennoza.player.painel

import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Renders a catalog category with the captured views and state.
 */
class CategoryRenderRunnable(
    val category: CatalogCategory,
    val session: AppSession,
    val tile: CatalogTile,
    val activity: MainActivity,
    val list: LinearLayout,
    val tab: String,
    val countRef: Ref.IntRef,
    val position: Int,
    val selectedRef: Ref.ObjectRef<*>,
    val loadingRef: Ref.BooleanRef,
    val builderRef: Ref.ObjectRef<*>,
    val rowsByKey: LinkedHashMap<*, *>,
    val focusRef: Ref.ObjectRef<*>,
    val labelRef: Ref.ObjectRef<*>,
    val titleView: TextView,
    val frame: FrameLayout,
    val sideList: LinearLayout,
    val metaView: View,
    val groupView: View,
    val scrollView: ScrollView,
) : Runnable {
    /**
     * position is an Int copied at construction, unlike the reference arguments, so later changes
     * to the caller's own variable do not reach this call.
     */
    override fun run() {
        MainActivity.renderCategory(
            category, session, tile, activity, list, tab, countRef, position,
            selectedRef, loadingRef, builderRef, rowsByKey, focusRef, labelRef,
            titleView, frame, sideList, metaView, groupView, scrollView,
        )
    }
}
